// Stand-in for part of a Java spatial-index library (spatialindex.*) that is not served by any
// repository. Written from the callers.
package spatialindex.spatialindex;

/**
 * An index of shapes, each stored under an integer id.
 */
public interface ISpatialIndex
{
	/** Writes every held back page to the storage manager. */
	void flush();

	void insertData(byte[] data, IShape shape, int id);

	/** Removes the entry with this exact bounding region and id. False if there is none. */
	boolean deleteData(IShape shape, int id);

	/** Visits every entry whose region contains the query's region. */
	void pointLocationQuery(IShape query, IVisitor v);
}
