// Stand-in for the storage manager interface of a Java spatial-index library (spatialindex.*)
// that is not served by any repository. Written from the callers.
package spatialindex.storagemanager;

/**
 * A store of pages (byte arrays) addressed by integer ids.
 */
public interface IStorageManager
{
	/** Page id passed to storeByteArray to store a new page. */
	int NewPage = -1;

	/** Writes out anything held back. */
	void flush();

	byte[] loadByteArray(int id);

	/** Stores the page under id, or under a new id when id is NewPage. Returns the page id. */
	int storeByteArray(int id, byte[] data);

	void deleteByteArray(int id);
}
