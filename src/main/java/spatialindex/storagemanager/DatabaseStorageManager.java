package spatialindex.storagemanager;

import co.uk.synedex.android.phonetrack.DatabaseAccessor;

import java.io.IOException;

/**
 * <p>
 * Page store of the spatial index: one row per page in a table with columns id and data (blob).
 * </p><p>
 * Properties: "tableName", the table without its prefix (e.g. "SpatialIndexNode"), and
 * "databaseAccessor", an open DatabaseAccessor. The accessor stays the caller's to close; writes
 * join its transaction, if one is open. New page ids come from the accessor's object ids for the
 * table name.
 * </p>
 */
public class DatabaseStorageManager implements IStorageManager
{
	private DatabaseAccessor _databaseAccessor = null;
	private String _tableName = null;

	public DatabaseStorageManager(PropertySet ps) throws IOException
	{
		_tableName = (String) ps.getProperty("tableName");
		_databaseAccessor = (DatabaseAccessor) ps.getProperty("databaseAccessor");
		// Failing here catches a bad PropertySet at construction rather than at the first page
		// access.
		if (_tableName == null || _databaseAccessor == null)
		{
			throw new IOException("tableName and databaseAccessor are required");
		}
	}

	/** Every page is written when stored, so there is nothing to do. */
	public void flush()
	{
	}

	public byte[] loadByteArray(int id)
	{
		byte[] data = _databaseAccessor.getBlobFieldById(id, "data", _tableName);
		if (data == null)
		{
			// A missing page is an error rather than an empty page, so this never returns null.
			throw new IllegalArgumentException("No page " + id + " in " + _tableName);
		}
		return data;
	}

	public int storeByteArray(int id, byte[] data)
	{
		if (id == NewPage)
		{
			// A new page first gets a row, and its id, from addObject, then the blob is written
			// into it. Callers must keep the returned id.
			id = _databaseAccessor.addObject(_tableName);
		}
		_databaseAccessor.updateBlobFieldById(data, id, "data", _tableName);
		return id;
	}

	public void deleteByteArray(int id)
	{
		_databaseAccessor.removeById(id, _tableName);
	}
}
