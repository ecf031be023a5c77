// Stand-in for part of a Java spatial-index library (spatialindex.*) that is not served by any
// repository. Written from the callers.
package spatialindex.spatialindex;

/**
 * An axis-aligned box given by its low and high corners. Bounds are inclusive.
 */
public class Region implements IShape
{
	private double[] _low;
	private double[] _high;

	public Region(double[] low, double[] high)
	{
		// Unlike the library's Region, this stub does not reject low and high arrays of different
		// lengths.
		_low = low.clone();
		_high = high.clone();
	}

	public double getLow(int dimension)
	{
		return _low[dimension];
	}

	public double getHigh(int dimension)
	{
		return _high[dimension];
	}

	public int getDimension()
	{
		return _low.length;
	}

	public Region getMBR()
	{
		return this;
	}
}
