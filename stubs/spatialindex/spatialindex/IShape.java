// Stand-in for part of a Java spatial-index library (spatialindex.*) that is not served by any
// repository. Written from the callers.
package spatialindex.spatialindex;

/**
 * A shape that can be indexed or queried through its minimum bounding region.
 */
public interface IShape
{
	int getDimension();

	Region getMBR();
}
