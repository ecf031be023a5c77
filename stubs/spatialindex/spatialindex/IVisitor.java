// Stand-in for part of a Java spatial-index library (spatialindex.*) that is not served by any
// repository. Written from the callers.
package spatialindex.spatialindex;

/**
 * Receives the nodes read and the entries found by a query.
 */
public interface IVisitor
{
	void visitNode(INode n);

	void visitData(IData d);
}
