// Stand-in for part of a Java spatial-index library (spatialindex.*) that is not served by any
// repository. Written from the callers.
package spatialindex.spatialindex;

/**
 * An entry found by a query.
 */
public interface IData
{
	/** The id the entry was inserted with. */
	int getIdentifier();
}
