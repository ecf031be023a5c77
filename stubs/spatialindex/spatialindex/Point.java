// Stand-in for part of a Java spatial-index library (spatialindex.*) that is not served by any
// repository. Written from the callers.
package spatialindex.spatialindex;

/**
 * A point given by one coordinate per dimension.
 */
public class Point implements IShape
{
	private double[] _coords;

	public Point(double[] coords)
	{
		_coords = coords.clone();
	}

	public int getDimension()
	{
		return _coords.length;
	}

	public Region getMBR()
	{
		return new Region(_coords, _coords);
	}
}
