// Stand-in for part of a Java spatial-index library (spatialindex.*) that is not served by any
// repository. Written from the callers.
package spatialindex.spatialindex;

/**
 * A node read by a query.
 */
public interface INode
{
	boolean isLeaf();
}
