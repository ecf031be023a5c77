/*
 * Wraps one SQLite database file behind a read/write lock shared through
 * PhoneTrack.databaseLock(). The handle opens lazily: queryDB opens it under the read lock,
 * invokeDB and setTransaction(true) under the write lock, and it stays open until close(),
 * setTransaction(false), abortTransaction() or an SQL error. SQL text is built inline, with
 * TABLE_PREFIX on each table name and escapeQuotes on string literals, or read from .sql assets
 * whose {prefix} and {name} placeholders getSQL_Asset fills. Domain rows take ids from a per-type
 * counter in ObjectType through genObjectId. DatabaseOpenHelper builds and migrates the schema,
 * and createOrUpgrade runs it once before legacyUpgrade; callers close their cursors and then call
 * close() so the held lock is released.
 */
package co.uk.synedex.android.phonetrack;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Each instance keeps its own handle, held lock and transaction flag, while the lock is shared by
 * all instances. ReentrantReadWriteLock locks belong to the thread that took them, so open, use
 * and close() must all happen on one thread.
 */
public class DatabaseAccessor {
    /**
     * Appended to asset names, so "journeys" loads the asset "journeys.sql".
     */
    public static final String SQL_EXTENSION = ".sql";

    /**
     * File name handed to SQLiteOpenHelper; every helper built here opens this same file.
     */
    private static final String DATABASE_NAME = "syneDex_dataset.db";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file and calls onUpgrade when
     * the file is older, so raising it needs a matching step in onUpgrade.
     */
    private static final int DATABASE_VERSION = 4;
    /**
     * Chunk size for reading .sql assets; the whole asset is still gathered in memory, whatever
     * its size.
     */
    private static final int ASSET_BUFFER_LENGTH = 1024;
    /**
     * Put before every table name. Methods taking a table argument add it themselves, so callers
     * pass bare names such as "Place", and assets write {prefix}Place.
     */
    private static final String TABLE_PREFIX = "JLD_";

    /**
     * The application context outlives any single Activity, so holding it here keeps no screen
     * alive. It is used for assets, preferences and the open helper.
     */
    private Context _context = null;
    // Don't have any cursors or anything open at the end of a transaction
    private SQLiteDatabase _database = null;
    /**
     * Read and write views of one shared ReentrantReadWriteLock: many readers may hold the read
     * lock together, while the write lock excludes everyone.
     */
    private ReentrantReadWriteLock.ReadLock _readLock = null;
    /**
     * Held for the whole of a transaction and for any write made outside one.
     */
    private ReentrantReadWriteLock.WriteLock _writeLock = null;
    // The lock taken when the database was opened: a write made outside a transaction opens it
    // under the write lock, so the lock to release can't be told from _transactionState alone.
    private Lock _heldLock = null;
    /**
     * True from a successful setTransaction(true) until commit, abort or an SQL error; while it is
     * true the handle is the transaction's write handle.
     */
    private boolean _transactionState = false;

    /**
     * Opens nothing; the first query or statement opens the database and takes the lock.
     */
    public DatabaseAccessor(Context context) {
        _context = context.getApplicationContext();

        // Both views come from the same shared lock object, so every instance competes for the
        // same database.
        _readLock = PhoneTrack.databaseLock().readLock();
        _writeLock = PhoneTrack.databaseLock().writeLock();
        _database = null;
        _transactionState = false;
    }

    /**
     * On success the read lock stays held and _database is set; on failure the lock is released
     * and _database stays null, which queryDB checks for. tryLock returns at once when the lock is
     * free, and lock() then waits until no writer holds it.
     */
    protected void openForRead() {
        // Had to acquire the lock here so that we know we aren't going
        // to open the database while another operation is in progress over on
        // the UI/main thread
     	if (!_readLock.tryLock()) {
     		_readLock.lock();
    	}
     	// Kept so close() and the error paths release whichever lock actually opened the handle.
     	_heldLock = _readLock;

        try {
            // A fresh helper per open; getReadableDatabase runs onCreate or onUpgrade first if the
            // file is missing or old.
            DatabaseOpenHelper dbHelper = new DatabaseOpenHelper(_context);
            _database = dbHelper.getReadableDatabase();
            // Turns off SQLiteDatabase's own internal locking, leaving calls to be serialised by
            // the shared read/write lock taken above.
            _database.setLockingEnabled(false);
        } catch (SQLiteException e) {
            Logger.log(e.getMessage(), Logger.ERROR);
            // The open threw, so no handle was assigned here; closing covers a handle left over
            // from before.
            if (_database != null) {
                _database.close();
                _database = null;
            }
            _readLock.unlock();
        }
    }

    /**
     * Same shape as openForRead, but the write lock waits until no other thread holds either the
     * read or the write lock. A thread that still holds its own read lock cannot get the write
     * lock, because ReentrantReadWriteLock does not upgrade read to write.
     */
    protected void openForWrite() {
        // Had to acquire the lock here so that we know we aren't going
        // to open the database while another operation is in progress over on
        // the UI/main thread
     	if (!_writeLock.tryLock()) {
     		_writeLock.lock();
    	}
     	// Recorded so a write opened outside a transaction is later released through _heldLock.
     	_heldLock = _writeLock;

        try {
            DatabaseOpenHelper dbHelper = new DatabaseOpenHelper(_context);
            // Runs any pending create or upgrade before returning the handle.
            _database = dbHelper.getWritableDatabase();
            _database.setLockingEnabled(false);
        } catch (SQLiteException e) {
            Logger.log(e.getMessage(), Logger.ERROR);
            if (_database != null) {
                _database.close();
                _database = null;
            }
            // On failure nothing stays held, and callers see _database == null.
            _writeLock.unlock();
        }
    }

    /**
     * Switching on opens the database for writing under the write lock and begins
     * a transaction; switching off commits the transaction, closes the database
     * and releases the write lock.
     */
    public void setTransaction(boolean onOrOff) {
    	// Switching on
    	if (!_transactionState) {
        	// Calling with true while a transaction is open, or with false while none is, does
        	// nothing. For example, a second setTransaction(true) keeps the first transaction
        	// running.
        	if (onOrOff) {
                // Transition to write lock
                if (_database != null) {
                    _database.close();
                    _database = null;
                    _heldLock.unlock();
                }
                openForWrite();
                // The write open failed; the flag stays false, so later calls open their own
                // handles outside any transaction.
                if (_database == null) {
                    return;
                }
                
                // Sets SQLite's auto_vacuum mode on this handle before the transaction starts.
                _database.execSQL("PRAGMA auto_vacuum=full");
                // Once this happens, we need to remember to call endTransaction and setTransactionSuccessful
                _database.beginTransaction();
                // From here, reads through queryDB reuse this write handle and so see the
                // transaction's uncommitted rows.
                _transactionState = true;
        	}
    	} else if (!onOrOff) {
            _database.setTransactionSuccessful();
            _database.endTransaction();
    		_database.close();
    		_database = null;
    		// Inside a transaction the held lock is the write lock, so it is released directly.
    		_writeLock.unlock();
    		_transactionState = false;
    	}
    }
    
    /**
     * Rolls back an in-progress transaction.
     */
    public void abortTransaction() {
        // endTransaction without setTransactionSuccessful rolls back every statement since
        // setTransaction(true); the handle is then closed and the write lock freed.
        if (_transactionState) {
            _database.endTransaction();
            _database.close();
            _database = null;
            _writeLock.unlock();
            _transactionState = false;
        }
    }
    
    public void close() {
    	// Commits any open transaction first; that also nulls _database, so the block below then
    	// only closes a handle opened outside a transaction.
    	setTransaction(false);
    	
        if (_database != null) {
            _database.close();
            _database = null;
            // Releases the read or write lock that opened this handle, as recorded in _heldLock.
            _heldLock.unlock();
        }
    }

    /**
     * Returns false when the database cannot be opened or the statement fails, and true once
     * execSQL completes. It reuses any open handle and otherwise opens one under the write lock,
     * which stays held until close().
     */
    public boolean invokeDB(String sql) {
        try {
            if (_database == null) {
                openForWrite();
                if (_database  == null) {
                    return false;
                }
            }
            
            // execSQL runs one statement and returns no rows; queries go through queryDB.
            _database.execSQL(sql);
            return true;
        } catch (SQLiteException e) {
            // An error ends whatever was open: the lock is released, the transaction flag is
            // cleared and the handle is closed. The next call starts again from a fresh open.
            if (!_transactionState) {
                _heldLock.unlock();
            } else {
                _writeLock.unlock();
                _transactionState = false;
            }
            _database.close();
            _database = null;
            Logger.log(e.getMessage(), Logger.ERROR);
            return false;
        }
    }

    /**
     * Runs an SQL query and returns a result set in the form of a Cursor
     * @param sql a string containing an SQL select statement.
     * @return a Cursor entity which can be used to navigate the result set,
     * or null if the query failed.
     */
    public Cursor queryDB(String sql) {
        try {
            // Opens under the read lock only when nothing is open. Inside a transaction the write
            // handle is reused, so its uncommitted rows are visible.
            if (_database == null) {
                openForRead();
                if (_database == null) {
                    return null;
                }
            }

            return _database.rawQuery(sql, null);
        } catch (SQLiteException e) {
            // Same clean-up as in invokeDB: the handle and lock are dropped and any transaction
            // state is cleared.
            if (!_transactionState) {
                _heldLock.unlock();
            } else {
                _writeLock.unlock();
                _transactionState = false;
            }
            _database.close();
            _database = null;
            Logger.log(e.getMessage(), Logger.ERROR);
            return null;
        }
    }

    /**
     * Close a database cursor if it is not null and still open.
     * @param curs
     */
    public void closeCursor(Cursor curs) {
    	// Safe to call with null or with a cursor that is already closed.
    	if (curs != null) {
    		if (!curs.isClosed()) {
    			curs.close();
    		}
    	}
    }
    
    /**
     * Check whether a column exists in a table
     * @param table name of the table, exclude the table prefix.
     * @param column name of the column.
     * @return true iff the column exists, otherwise false
     */
    public boolean columnExists(String table, String column) {
    	Cursor curs = queryDB("PRAGMA table_info("+TABLE_PREFIX+table+")");
    	
    	if (curs.moveToFirst()) {
    		do {
    			for (int i = 0; i < curs.getColumnCount(); i++) {
    				if (curs.getColumnName(i).equalsIgnoreCase("name")) {
    					if (curs.getString(i).equalsIgnoreCase(column)) {
    						closeCursor(curs);
    						return true;
    					}
    				}
    			}
    		} while(curs.moveToNext());
    	}
    	
    	closeCursor(curs);
    	return false;
    }

    public void truncate(String table) {
        // SQLite has no TRUNCATE; a delete without a where clause removes every row and keeps the
        // table.
        invokeDB("delete from "+TABLE_PREFIX+table);
    }

	/**
	 * Reads "<assetName>.sql" from the app assets, then swaps each {prefix} for TABLE_PREFIX, so
	 * "select id from {prefix}Journey" becomes "select id from JLD_Journey". A missing or
	 * unreadable asset is logged and gives null.
	 */
	public String getSQL_Asset(String assetName) {
        String fname = assetName + SQL_EXTENSION;

        AssetManager assets = _context.getAssets();
        String sql = null;
        ByteArrayOutputStream contentBS = null;
        byte[] buf = null;
        int len = 0;
        InputStream inp = null;

        try {
            inp = assets.open(fname);
            contentBS = new ByteArrayOutputStream();
            buf = new byte[ASSET_BUFFER_LENGTH];

            // read returns -1 at end of stream, and any shorter chunk is written with its own
            // length.
            while ((len = inp.read(buf)) != -1) {
                contentBS.write(buf, 0, len);
            }
            contentBS.close();
            inp.close();
            
            // Bytes become text with the platform default charset.
            sql = contentBS.toString(); 
            // Replace the table prefix placeholders
            sql = sql.replaceAll("\\{prefix\\}", TABLE_PREFIX);
        } catch (IOException e) {
            Log.e("PhoneTrack", e.getMessage());
        }

        return sql;	
	}
	
	/**
	 * Fills {name} placeholders after {prefix}, one per key, using each value's toString. Values
	 * go in unquoted and unescaped, so with sortOrder set to "desc" an asset text "order by id
	 * {sortOrder}" becomes "order by id desc".
	 */
	public String getSQL_Asset(String assetName, PropertySet params) {
		String sql = getSQL_Asset(assetName);
		
		Enumeration<String> keys = params.keys();
		while (keys.hasMoreElements()) {
			String name = keys.nextElement();
			// Braces are escaped because replaceAll takes a regular expression.
			sql = sql.replaceAll("\\{" + name + "\\}", params.get(name).toString());
		}
		
		return sql;
	}
	
	/**
	 * Convenience method for returning an array of fields.
	 * This hides the details of Cursor iteration and state management.
	 * @param sql SQL query
	 * @return An array of fields for each record in the resultset of the form:
	 *         [record1] => [field1, field2, field3]
	 *         [record2] => [field1, field2, field3]
	 *         [record3] => [field1, field2, field3]
	 */
	public ArrayList<ArrayList<String>> getRecords(String sql) {
		// One inner list per row, holding every column as text in select order; NULL fields come
		// back as null and an empty result gives an empty list.
		ArrayList<ArrayList<String>> records = new ArrayList<ArrayList<String>>();
		
		Cursor curs = queryDB(sql);
		if (curs.moveToFirst()) {
			do {
				ArrayList<String> record = new ArrayList<String>();
				for (int i = 0; i < curs.getColumnCount(); i++) {
					record.add(curs.getString(i));
				}
				records.add(record);
			} while (curs.moveToNext());
		}
		closeCursor(curs);
		
		return records;
	}

	/**
	 * Loads the named asset and runs it as a statement; the boolean result from invokeDB is
	 * dropped.
	 */
	public void invoke(String sqlAsset) {
		this.invokeDB(this.getSQL_Asset(sqlAsset));
	}
	
	public void invoke(String sqlAsset, PropertySet params) {
		this.invokeDB(this.getSQL_Asset(sqlAsset, params));
	}
	
	/**
	 * Loads the named asset and runs it as a query; the caller owns the cursor and must close it.
	 */
	public Cursor getCursor(String sqlAsset) {
		return this.queryDB(this.getSQL_Asset(sqlAsset));
	}
	
	public Cursor getCursor(String sqlAsset, PropertySet params) {
		return this.queryDB(this.getSQL_Asset(sqlAsset, params));
	}
	
	/**
	 * Convenience method for returning an array of fields.
	 * This hides the details of Cursor iteration and state management.
	 * @param sqlAsset SQL query as asset file descriptor
	 * @param params Collection of property name, value pairs to be used as parameters to the SQL.
	 * @return An array of fields for each record in the resultset of the form:
	 *         [record1] => [field1, field2, field3]
	 *         [record2] => [field1, field2, field3]
	 *         [record3] => [field1, field2, field3]
	 */
	public ArrayList<ArrayList<String>> getRecords(String sqlAsset, PropertySet params) {
		return getRecords(getSQL_Asset(sqlAsset, params));
	}
	
	/**
	 * Return the result of a select which returns a single integer value.
	 * @param sqlAsset SQL query as asset file descriptor
	 * @return integer result if any. 
	 */
	public Integer getInt(String sqlAsset) {
		// The result is null unless the query returns exactly one row with a non-NULL first
		// column. A count query returning one row of 5 gives 5, while two rows give null.
		Integer ret = null;
		
		Cursor curs = getCursor(sqlAsset);
		if (curs.getCount() == 1) {
    		curs.moveToFirst();
    		if (!curs.isNull(0)) {
    			ret = curs.getInt(0);
    		}
		}
		closeCursor(curs);
		
		return ret;
	}
	
	/**
	 * Return the result of a select which returns a single integer value.
	 * @param sqlAsset SQL query as asset file descriptor
	 * @param params parameters to the SQL, may be null
	 * @return integer result if any. 
	 */
	public Integer getInt(String sqlAsset, PropertySet params) {
		// Null params means the asset is used with only {prefix} filled in.
		Integer ret = null;
		Cursor curs = null;
	
		if (params != null) {
			curs = getCursor(sqlAsset, params);
		} else {
			curs = getCursor(sqlAsset);
		}
		
		if (curs.getCount() == 1) {
    		curs.moveToFirst();
    		if (!curs.isNull(0)) {
    			ret = curs.getInt(0);
    		}
		}
		closeCursor(curs);
		
		return ret;
	}
	
	/**
	 * Return the result of a select which returns a single integer value at the top of the result set.
	 * @param sqlAsset SQL query as asset file descriptor
	 * @param params parameters to the SQL, may be null
	 * @return integer result if any. 
	 */
	public Integer getFirstInt(String sqlAsset, PropertySet params) {
		// Unlike getInt, any non-empty result is accepted and only the first row is read. The
		// asset's ordering therefore decides the pick, which is how the sortOrder "asc" and "desc"
		// callers get the oldest or newest log.
		Integer ret = null;
		Cursor curs = null;
		
		if (params != null) {
			curs = getCursor(sqlAsset, params);
		} else {
			curs = getCursor(sqlAsset);
		}

        if (curs.getCount() > 0) {
            curs.moveToFirst();
            if (!curs.isNull(0)) {
                ret = curs.getInt(0);
            }
        }
        closeCursor(curs);

        return ret;
	}

    /**
     * Return the result of a select which returns a single String value.
     * @param sqlAsset SQL query as asset file descriptor
     * @param params parameters to the SQL, may be null
     * @return string result if any.
     */
    public String getString(String sqlAsset, PropertySet params) {
        // Same rule as getInt: exactly one row and a non-NULL first field, else null.
        String ret = null;
        Cursor curs = null;

        if (params != null) {
            curs = getCursor(sqlAsset, params);
        } else {
            curs = getCursor(sqlAsset);
        }

        if (curs.getCount() == 1) {
            curs.moveToFirst();
            if (!curs.isNull(0)) {
                ret = curs.getString(0);
            }
        }
        closeCursor(curs);

        return ret;
    }

	/**
	 * Returns the ObjectType id for objName and creates the row when it is missing. A new row
	 * starts with nextObjId 1 and the nextObjId argument is not used; an existing row has its
	 * counter overwritten with nextObjId.
	 */
	public Integer genObjTypeId(String objName, Integer nextObjId) {
		Integer objTypeId = null;
		Cursor curs = queryDB("select id from "+TABLE_PREFIX+"ObjectType where name = "+escapeQuotes(objName));
    	
    	if (curs.getCount() == 0) {
    		// The id column is autoincrement, so the new id is only known by reading it back.
    		invokeDB("insert into "+TABLE_PREFIX+"ObjectType(name, nextObjId) values ("+escapeQuotes(objName)+", '1')");
    		closeCursor(curs);
    		curs = queryDB("select id from "+TABLE_PREFIX+"ObjectType where name = "+escapeQuotes(objName));
        	curs.moveToFirst();
    		objTypeId = curs.getInt(0);
    	} else {
        	curs.moveToFirst();
    		objTypeId = curs.getInt(0);
    		// Overwrites this type's counter with the given value rather than advancing it.
    		// addPlace passes the id drawn from the Point counter, so the Place row ends up
    		// recording the latest place's id.
    		invokeDB("update "+TABLE_PREFIX+"ObjectType set nextObjId = '"+nextObjId+"' where id = '"+objTypeId+"'");
		}
		closeCursor(curs);
		return objTypeId;
	}

	/**
	 * Advances a per-name counter and returns {new object id, type id}. A name seen for the first
	 * time gets a new row and id 1; otherwise the stored nextObjId plus one is written back and
	 * returned. A row holding 7 gives 8 and stores 8.
	 */
	public Integer[] genObjectId(String objName) {
		Integer objTypeId = null;
		Integer objId = null;
		Cursor curs = queryDB("select id, nextObjId from "+TABLE_PREFIX+"ObjectType where name = "+escapeQuotes(objName));
    	
    	// No row yet: the first object of this type gets id 1, which is also stored as the
    	// counter.
    	if (curs.getCount() == 0) {
    		objId = 1;
    		invokeDB("insert into "+TABLE_PREFIX+"ObjectType(name, nextObjId) values ("+escapeQuotes(objName)+", '"+objId+"')");
    		closeCursor(curs);
    		curs = queryDB("select id from "+TABLE_PREFIX+"ObjectType where name = "+escapeQuotes(objName));
        	curs.moveToFirst();
    		objTypeId = curs.getInt(0);
    	} else {
        	curs.moveToFirst();
    		objTypeId = curs.getInt(0);
    		objId = 1 + curs.getInt(1);
    		invokeDB("update "+TABLE_PREFIX+"ObjectType set nextObjId = '"+objId+"' where id = '"+objTypeId+"'");
		}
		
		closeCursor(curs);
    	return new Integer[]{objId, objTypeId};
	}
	
	public void insertObject(Integer objId, Integer objTypeId) {
		return;
	}
	
	/**
	 * Null when no ObjectType row has this name.
	 */
	public Integer getObjTypeId(String name) {
		Integer objTypeId = null;
		Cursor curs = queryDB("select id from "+TABLE_PREFIX+"ObjectType where name = "+escapeQuotes(name));
		if (curs.getCount() == 1) {
	    	curs.moveToFirst();
	    	objTypeId = curs.getInt(0);
		}
		closeCursor(curs);
		return objTypeId;
	}
	
    /**
     * Ids are unique only within one type name: a Transaction and a JourneyLeg can both get id 3.
     */
    public Integer addObject(String objName) {
    	Integer[] objInfo = genObjectId(objName);
		insertObject(objInfo[0], objInfo[1]);
    	return objInfo[0];
    }
    
    public void removeObject(int objectId, String objectType) {
    	return;
    }
    
    /**
     * Logs a change with its own id from the Transaction counter. The before and after columns are
     * listed only when given, so with before null the column list is "(id, dateTime, type,
     * objectType, after)" and before keeps its null default.
     */
    public Integer addTransaction(String dateTime, String type, String objectType, String before, String after) {
		Integer id = addObject("Transaction");
		invokeDB("insert into "+TABLE_PREFIX+"Transaction"+ 
				" (id, dateTime, type, objectType"+
				  ((before != null) ? ", before" : "")+
				  ((after != null) ? ", after" : "")+")"+
				" values ("+
				"'"+id+"'"+
				", "+escapeQuotes(dateTime)+
				", "+escapeQuotes(type)+
				", "+escapeQuotes(objectType)+
				((before != null) ? ", "+escapeQuotes(before) : "")+
				((after != null) ? ", "+escapeQuotes(after) : "")+")");
		return id;
    }
    
    /**
     * The numbers go in as quoted text; the double columns' numeric affinity stores them as
     * numbers.
     */
    public void addLatLongCoords(Integer pointId, double latitude, double longitude) {
    	invokeDB("insert into "+TABLE_PREFIX+"LatLongCoords "
    			+"(pointId, latitude, longitude) "
    			+"values ('"+pointId+"', '"+latitude+"', '"+longitude+"')");
    }
    
    /**
     * Place ids come from the shared Point counter, so a place and a position never share an id.
     * The Place type row then records that id through genObjTypeId. radius goes in unquoted, so a
     * null Float becomes SQL NULL and fails the not-null column.
     */
    public Integer addPlace(String name, Float radius) {
    	Integer objectId = addObject("Point");
    	insertObject(objectId, genObjTypeId("Place", objectId));
    	invokeDB("insert into "+TABLE_PREFIX+"Place (id, name, radius) values("+objectId+", "+escapeQuotes(name)+", "+radius+")");
    	return objectId;
    }
    
    /**
     * Deletes only the Place row; its PlaceAttribute rows are left in place.
     */
    public void removePlace(int id) {
    	removeObject(id, "Place");
    	removeObject(id, "Point");
    	invokeDB("delete from "+TABLE_PREFIX+"Place where id = "+id);
    }
    
    /**
     * count(*) without GROUP BY returns one row, so an empty table gives 0 rather than null. Null
     * comes back only when the single row is missing or NULL.
     */
    public Integer placeCount() {
    	Integer recCount = null;
    	Cursor curs = queryDB("select count(*) from "+TABLE_PREFIX+"Place");
    	if (curs.getCount() == 1) {
    		curs.moveToFirst();
    		if (!curs.isNull(0)) {
    			recCount = curs.getInt(0);
    		}
    	}
    	closeCursor(curs);
    	return recCount;
    }
    
    /**
     * Draws from the same Point counter as addPlace; the returned id keys both the Position row
     * and its LatLongCoords row.
     */
    public Integer addPosition(Float elevation) {
    	Integer objectId = addObject("Point");
    	insertObject(objectId, genObjTypeId("Position", objectId));
    	invokeDB("insert into "+TABLE_PREFIX+"Position"
    			+" (id, elevation)"
    			+" values ('"+objectId+"', '"+elevation+"')");
		return objectId;
    }

    /**
     * The position is created first because its id is needed both as the LatLongCoords key and as
     * positionId in the record. The record then takes its own id from the PositionRecord counter.
     * The three inserts share a transaction only if the caller opened one.
     */
    public Integer addLatLongPositionRecord(String dateTime, double latitude, double longitude, Float elevation, Float distance, Float speed, Float heading, Integer logId) {
    	// First, create the position and its coordinates.
    	Integer pointId = addPosition(elevation);
    	addLatLongCoords(pointId, latitude, longitude);
    	
    	// Finally, insert the position record into the JLD_PositionRecord table 
    	Integer id = addObject("PositionRecord");
    	invokeDB("insert into "+TABLE_PREFIX+"PositionRecord "
    			+"(id, logId, dateTime, positionId, distance, speed, heading) "
    			+"values ('"+id+"', '"+logId+"', "+escapeQuotes(dateTime)+", '"+pointId+"', '"
    			+distance+"', '"+speed+"', '"+heading+"')");
    	return id;
    }
    
    /**
     * posRecId goes into the positionId column. That column is the primary key, so a second tag
     * for the same record fails and invokeDB returns false.
     */
    public void addPositionTag(String tag, Integer posRecId) {
    	invokeDB("insert into "+TABLE_PREFIX+"PositionTag (positionId, value) values ('"+posRecId+"', "+escapeQuotes(tag)+")");
    }
    
    /**
     * posRecId is the primary key, so each position record holds at most one fix row.
     */
    public void addGPSPositionFix(Integer posRecId, Integer quality, Integer nSatellites, Integer GDOP) {
    	invokeDB("insert into "+TABLE_PREFIX+"GPSPositionFix "
    			+"(posRecId, quality, nSatellites, GDOP) "
    			+"values ('"+posRecId+"', '"+quality+"', '"+nSatellites+"', '"+GDOP+"')");
    }
    
    /**
     * The source column is not in onCreate's PositionLog; legacyUpgrade adds it.
     */
    public Integer addPositionLog(String source) {
    	Integer id = addObject("PositionLog");
		invokeDB("insert into "+TABLE_PREFIX+"PositionLog (id, source) values ("+id+","+escapeQuotes(source)+")");
		return id;
    }

    /**
     * Booleans become 1 or 0 for the tinyint columns. estimatedDistanceFlag fills
     * estimateDistanceFlag, which the version 4 upgrade step adds.
     */
    public Integer addJourneyLeg(Integer startPosRecId, Integer endPosRecId, boolean reviewed, double distance, float averageSpeed, boolean estimatedDistanceFlag) {
    	Integer id = addObject("JourneyLeg");
        int i_reviewed = 0;
        int i_estimated = 0;

        if (reviewed) {
            i_reviewed = 1;
        } else {
            i_reviewed = 0;
        }

        if (estimatedDistanceFlag) {
            i_estimated = 1;
        } else {
            i_estimated = 0;
        }

    	invokeDB("insert into "+TABLE_PREFIX+"JourneyLeg "
    			+"(id, startPosRecId, endPosRecId, reviewed, distance, averageSpeed, estimateDistanceFlag) "
    			+"values ("+id+", "+startPosRecId+", "+endPosRecId+", "+i_reviewed+", "+distance+", "+averageSpeed+", "+i_estimated+")");
		return id;
    }
    
    /**
     * Removes the leg row and then both of its attribute tables, matching on journeyLegId.
     */
    public void removeJourneyLeg(int id) {
    	invokeDB("delete from "+TABLE_PREFIX+"JourneyLeg where id = "+id);
    	invokeDB("delete from "+TABLE_PREFIX+"JourneyLegAttribute where journeyLegId = "+id);
    	invokeDB("delete from "+TABLE_PREFIX+"JourneyLegAttributePair where journeyLegId = "+id);
    	removeObject(id, "JourneyLeg");
    }
    
    /**
     * Same 1 or 0 mapping for reviewed as in addJourneyLeg, written inline.
     */
    public Integer addJourneyStop(Integer startPosRecId, Integer endPosRecId, boolean reviewed) {
    	Integer id = addObject("JourneyStop");
    	invokeDB("insert into "+TABLE_PREFIX+"JourneyStop "
    			+"(id, startPosRecId, endPosRecId, reviewed) "
    			+"values ('"+id+"', '"+startPosRecId+"', '"+endPosRecId+"', '"+((reviewed) ? 1 : 0)+"')");
		return id;
    }
    
    public void removeJourneyStop(int id) {
    	invokeDB("delete from "+TABLE_PREFIX+"JourneyStop where id = "+id);
    	invokeDB("delete from "+TABLE_PREFIX+"JourneyStopAttribute where journeyStopId = "+id);
    	invokeDB("delete from "+TABLE_PREFIX+"JourneyStopAttributePair where journeyStopId = "+id);
    	removeObject(id, "JourneyStop");
    }
    
    public Integer addJourney(String journeyName) {
    	Integer id = addObject("Journey");
    	invokeDB("insert into "+TABLE_PREFIX+"Journey "
    			+"(id, description) "
    			+"values ('"+id+"', "+escapeQuotes(journeyName)+")");
		return id;
    }

    /**
     * Looks the journey up by its description; null when no journey or several journeys share it.
     */
    public Integer getJourney(String journeyName) {
    	Integer id = null;
    	
    	Cursor curs = queryDB("select id from "+TABLE_PREFIX+"Journey where description = "+escapeQuotes(journeyName));
    	if (curs.getCount() == 1) {
        	curs.moveToFirst();
    		id = curs.getInt(0);
    	}
    	closeCursor(curs);
    	
		return id;
    }

    /**
     * Both keys together form the primary key, so linking the same pair twice fails in invokeDB.
     */
    public void addPositionLogJourney(Integer id, Integer journeyId) {
    	invokeDB(
    			"insert into "+TABLE_PREFIX+"PositionLogJourney (posLogId, journeyId)"
    			+" values ('"+id+"', '"+journeyId+"')");
    }
    
    /**
     * Same composite-key rule as the other link tables: one row per journey and leg pair.
     */
    public void addJourneyJourneyLeg(Integer id, Integer journeyLegId) {
    	invokeDB(
    			"insert into "+TABLE_PREFIX+"JourneyJourneyLeg (journeyId, journeyLegId)"
    			+" values ('"+id+"', '"+journeyLegId+"')");
    }
    
    /**
     * One row per journey and stop pair.
     */
    public void addJourneyJourneyStop(Integer id, Integer journeyStopId) {
    	invokeDB(
    			"insert into "+TABLE_PREFIX+"JourneyJourneyStop (journeyId, journeyStopId)"
    			+" values ('"+id+"', '"+journeyStopId+"')");
    }

    /**
     * An expense log row holds only its id when created; uploadDatetime starts out NULL.
     */
    public Integer addExpenseLog() {
    	Integer id = addObject("ExpenseLog");
		invokeDB("insert into "+TABLE_PREFIX+"ExpenseLog (id) values ("+id+")");
		return id;
    }

    /**
     * amount goes in quoted; the decimal column stores it as a number.
     */
    public Integer addExpenseRecord(String dateTime, String currencyCode, float amount) {
    	Integer id = addObject("ExpenseRecord");
    	invokeDB("insert into "+TABLE_PREFIX+"ExpenseRecord "
    			+"(id, dateTime, currencyCode, amount) "
    			+"values ('"+id+"', "+escapeQuotes(dateTime)+", "+escapeQuotes(currencyCode)+", '"+amount+"')");
		return id;
    }
    
    /**
     * Removes the record and its attributes; ExpenseLogRecord links are not touched here.
     */
    public void removeExpenseRecord(int id) {
    	invokeDB("delete from "+TABLE_PREFIX+"ExpenseRecord where id = "+id);
    	invokeDB("delete from "+TABLE_PREFIX+"ExpenseRecordAttribute where expenseRecId = "+id);
    	removeObject(id, "ExpenseRecord");
    }
    
    /**
     * Same asset as getNextExpenseLogToUpload with the opposite sort order, and getFirstInt keeps
     * the first row. "desc" picks the highest-sorted live log, "asc" the lowest.
     */
    public Integer getActiveExpenseLog() {
    	PropertySet params = new PropertySet();
    	params.set("sortOrder", "desc");
    	return getFirstInt("liveExpenseLogs", params);
    }
    
    public Integer getNextExpenseLogToUpload() {
    	PropertySet params = new PropertySet();
    	params.set("sortOrder", "asc");
    	return getFirstInt("liveExpenseLogs", params);
    }
    
    public Integer uploadedExpenseLogCount() {
    	// A null params argument makes getInt run the asset with only {prefix} filled in.
    	return getInt("uploadedExpenseLogCount", null);
    }
    
    /**
     * Long.toString unboxes the Integer, so expenseLogId must not be null.
     */
    public Cursor getExpenseRecordCursor(Integer expenseLogId) {
    	return queryDB(getSQL_Asset("expense_records").replaceAll("\\{expenseLogId\\}", Long.toString(expenseLogId)));
    }
    
    /**
     * Filters the live logs by source and picks the first in descending order, the same way
     * getActiveExpenseLog does.
     */
    public Integer getActivePositionLog(String source) {
    	PropertySet params = new PropertySet();
    	params.set("source", source); 
		params.set("sortOrder", "desc");
		return getFirstInt("livePositionLogsBySource", params);
    }

    public Integer getNextPositionLogToUpload() {
    	PropertySet params = new PropertySet();
    	params.set("sortOrder", "asc");
    	return getFirstInt("livePositionLogs", params);
    }
    
    public Integer uploadedPositionLogCount() {
    	return getInt("uploadedPositionLogCount", null);
    }
    
    /**
     * Each cursor method below fills one {posLogId} placeholder in its asset and hands back the
     * open cursor. posLogId must not be null because it is unboxed.
     */
    public Cursor getPositionRecordCursor(Integer posLogId) {
    	return queryDB(getSQL_Asset("position_records").replaceAll("\\{posLogId\\}", Long.toString(posLogId))); 
    }
    
    /**
     * Same pattern with the journey_legs asset.
     */
    public Cursor getJourneyLegCursor(Integer posLogId) {
    	return queryDB(getSQL_Asset("journey_legs").replaceAll("\\{posLogId\\}", Long.toString(posLogId))); 
    }
    
    /**
     * Same pattern with the journey_stops asset.
     */
    public Cursor getJourneyStopCursor(Integer posLogId) {
    	return queryDB(getSQL_Asset("journey_stops").replaceAll("\\{posLogId\\}", Long.toString(posLogId))); 
    }
    
    /**
     * Same pattern with the journeys asset.
     */
    public Cursor getJourneyCursor(Integer posLogId) {
    	return queryDB(getSQL_Asset("journeys").replaceAll("\\{posLogId\\}", Long.toString(posLogId)));
    }
    
    /**
     * Same pattern with the journey_journey_legs asset.
     */
    public Cursor getJourneyJourneyLegCursor(Integer posLogId) {
    	return queryDB(getSQL_Asset("journey_journey_legs").replaceAll("\\{posLogId\\}", Long.toString(posLogId)));
    }
    
    /**
     * Same pattern with the journey_journey_stops asset.
     */
    public Cursor getJourneyJourneyStopCursor(Integer posLogId) {
    	return queryDB(getSQL_Asset("journey_journey_stops").replaceAll("\\{posLogId\\}", Long.toString(posLogId)));
    }
    
    /**
     * No placeholders other than {prefix}.
     */
    public Cursor getTransactionLogCursor() {
    	return queryDB(getSQL_Asset("transactionLog"));
    }
    
    public String getPositionRecordDate(Integer posRecId) {
    	String posRecDate = null;
    	// Extract the formatted date parts in one query
    	Cursor curs = queryDB("select strftime('%d', dateTime, 'localTime') as day,"+
    			" strftime('%m', dateTime, 'localTime') as month,"+
    			" strftime('%Y', dateTime, 'localTime') as year"+
    			" from "+TABLE_PREFIX+"PositionRecord where id = '"+posRecId+"'");
		curs.moveToFirst();
		// The month comes back as two digits, so "03" parses to 3 before DateNames turns it into a
		// name.
		posRecDate = curs.getString(0)+" "+DateNames.monthName(Integer.parseInt(curs.getString(1)), false)+" "+curs.getString(2);
		
		closeCursor(curs);
		return posRecDate;
    }

    /**
     * Returns a cursor object initialised to iterate through those positions that fall
     * between the start and end time specified.  The positions are returned ordered by
     * timestamp.
     * @param startTimestampStr At or after this date time
     * @param endTimestampStr Before or at this date time
     * @param inclusive whether the start and end are exclusive or inclusive
     * @param logId the id of the Position Log containing the position records we want to retrieve.
     * @return a cursor object initialised to iterate through the position records.
     */
    public Cursor getPositionRecordCursor(String startTimestampStr, String endTimestampStr, Integer logId, boolean inclusive) {
        String sql = "select latitude, longitude, dateTime from "+TABLE_PREFIX+"PositionRecord, "+TABLE_PREFIX+"LatLongCoords"+
        		" where "+TABLE_PREFIX+"PositionRecord.logId = '"+logId+"'";

        if (startTimestampStr != null) {
            // Both sides go through strftime('%s'), so record and bound are compared as
            // epoch-second values rather than as raw date strings.
            sql += " and strftime('%s', " + TABLE_PREFIX+"PositionRecord.dateTime) >"+(inclusive ? "=" : "")+" strftime('%s', " + escapeQuotes(startTimestampStr) + ")";
        }
        
        if (endTimestampStr != null) {
            sql += " and strftime('%s', " + TABLE_PREFIX+"PositionRecord.dateTime) <"+(inclusive ? "=" : "")+" strftime('%s', " + escapeQuotes(endTimestampStr) + ")";
        }

        // Join condition tying each position record to its single LatLongCoords row.
        sql += " and "+TABLE_PREFIX+"PositionRecord.positionId = "+TABLE_PREFIX+"LatLongCoords.pointId"; 
        sql += " order by " + TABLE_PREFIX+"PositionRecord.dateTime";

        return queryDB(sql);
    }

    /**
     * Null when the point has no coordinates; pointId is the primary key, so there is at most one
     * row.
     */
    public CoordPair getLatLongCoords(Integer positionId) {
    	CoordPair latLong = null;
		Cursor curs = queryDB("select latitude, longitude from "+TABLE_PREFIX+"LatLongCoords where pointId = '"+positionId+"'");
		if (curs.getCount() == 1) {
			curs.moveToFirst();
			latLong = new CoordPair(curs.getDouble(0), curs.getDouble(1));
		}
		closeCursor(curs);
		return latLong;
    }

    /**
     * The log ids go in unquoted, so a null Integer becomes SQL NULL. An upload request can then
     * name a position log, an expense log or both.
     */
    public Integer addUploadRequest(String dateTime, Integer posLogId, Integer expenseLogId) {
    	Integer id = addObject("UploadRequest");
    	invokeDB("insert into "+TABLE_PREFIX+"UploadRequest " +
    			"(id, dateTime, posLogId, expenseLogId) " +
    			"values('"+id+"', "+escapeQuotes(dateTime)+", "+posLogId+", "+expenseLogId+")"); 
    	return id;
    }

    /**
     * The field and table names are pasted in as identifiers and the id is quoted. Null means no
     * row with that id; the field getters below follow the same shape.
     */
    public Double getDoubleFieldById(String name, Integer id, String table) {  	
    	table = TABLE_PREFIX+table;
    	Double ret = null;
    	Cursor curs = queryDB("select "+name+" from "+table+" where id = '"+id+"'");
    	if (curs.getCount() == 1) {
        	curs.moveToFirst();
        	ret = curs.getDouble(0);
    	}
    	closeCursor(curs);
    	return ret;
    }
    
    /**
     * The only field getter here that checks isNull, so a NULL field gives null rather than a
     * number.
     */
    public Integer getIntFieldById(String name, Integer id, String table) {
    	table = TABLE_PREFIX+table;
    	Integer ret = null;
    	Cursor curs = queryDB("select "+name+" from "+table+" where id = '"+id+"'");
    	if (curs.getCount() == 1) {
        	curs.moveToFirst();
        	if (!curs.isNull(0)) {
        		ret = curs.getInt(0);
        	}
    	}
    	closeCursor(curs);
    	return ret;
    }
    
    public String getStringFieldById(String name, Integer id, String table) {
    	table = TABLE_PREFIX+table;
    	String ret = null;
    	Cursor curs = queryDB("select "+name+" from "+table+" where id = '"+id+"'");
    	if (curs.getCount() == 1) { 
        	curs.moveToFirst();
        	ret = curs.getString(0);
    	}
    	closeCursor(curs);
    	return ret;
    }
    
    public Float getFloatFieldById(String name, Integer id, String table) {
    	table = TABLE_PREFIX+table;
    	Float ret = null;
    	Cursor curs = queryDB("select "+name+" from "+table+" where id = '"+id+"'");
    	if (curs.getCount() == 1) {
        	curs.moveToFirst();
        	ret = curs.getFloat(0);
    	}
    	closeCursor(curs);
    	return ret;
    }
    
    /**
     * strftime('%s') turns the stored datetime into seconds since the epoch, which getLong then
     * reads.
     */
    public Long getTimestampFieldById(String name, Integer id, String table) {
    	
    	table = TABLE_PREFIX+table;
    	Long ret = null;
    	
    	Cursor curs = queryDB("select strftime('%s', "+name+") from "+table+" where id = '"+id+"'");
    	if (curs.getCount() == 1) {
    		curs.moveToFirst();
    		ret = curs.getLong(0);
    	}
    	closeCursor(curs);
    	return ret;
    }

    /**
     * Argument order is id, name, table, unlike the other field getters.
     */
    public byte[] getBlobFieldById(Integer id, String name, String table) {
    	table = TABLE_PREFIX+table;
    	byte[] data = null;
    	
    	Cursor curs = queryDB("select "+name+" from "+table+" where id = '"+id+"'");
    	if (curs.getCount() == 1) {
        	curs.moveToFirst();
        	data = curs.getBlob(0);
    	}
    	closeCursor(curs);
    	
    	return data;
    }

    /**
     * Works as an upsert: if no row with this id exists, it inserts (id, field); otherwise it
     * updates the field. The bytes are bound as a parameter, since binary data cannot be spliced
     * into the SQL text. The statement runs on the handle that the preceding query opened.
     */
    public void updateBlobFieldById(byte[] data, Integer id, String name, String table) {

    	table = TABLE_PREFIX+table;
    	String sql = null;
    	Cursor curs = queryDB("select "+name+" from "+table+" where id = '"+id+"'");
    	
    	if (curs.getCount() == 0) {
    		sql = "insert into "+table+" (id, "+name+") values ('"+id+"', ?)";
    	} else {
    		sql = "update "+table+" set "+name+" = ?  where id = '"+id+"'";
    	}
    	closeCursor(curs);
    	
		// The single ? placeholder is parameter 1 in either form of the statement.
		SQLiteStatement prep = _database.compileStatement(sql);
		prep.bindBlob(1, data);
		prep.execute();
		prep.close();
    }
    
    /**
     * True only when exactly one row holds both values; zero matches or duplicate matches give
     * false.
     */
    public boolean hasAssoc(String name1, Integer val1, String name2, Integer val2, String table) {
    	boolean ret = false;
    	table = TABLE_PREFIX+table;
    	Cursor curs = queryDB("select "+name1+", "+name2+" from "+table+" where "+name1+" = '"+val1+"' and   "+name2+" = '"+val2+"'");
    	ret = curs.getCount() == 1;
    	closeCursor(curs);
    	return ret;
    }
    
    /**
     * Numbers are written as quoted text through updateStringFieldById. An Integer val must not be
     * null, since Integer.toString unboxes it.
     */
    public void updateIntFieldById(String name, Integer val, int id, String table) {
    	updateStringFieldById(name, Integer.toString(val), id, table);
    }
    
    /**
     * Double.toString gives text such as "51.5", which the column's affinity turns back into a
     * number.
     */
    public void updateDoubleFieldById(String name, double val, int id, String table) {
    	updateStringFieldById(name, Double.toString(val), id, table);
    }

    public void updateFloatFieldById(String name, float val, int id, String table) {
    	updateStringFieldById(name, Float.toString(val), id, table);
    }

    /**
     * escapeQuotes of a null val yields null, which concatenates as the word null and sets the
     * field to SQL NULL.
     */
    public void updateStringFieldById(String name, String val, int id, String table) {
    	table = TABLE_PREFIX+table;
    	invokeDB("update "+table+" set "+name+" = "+escapeQuotes(val)+" where id = '"+id+"'");
    }
    
    /**
     * Overload with no value: it sets the field to SQL NULL.
     */
    public void updateStringFieldById(String name, int id, String table) {
    	table = TABLE_PREFIX+table;
    	invokeDB("update "+table+" set "+name+" = null where id = '"+id+"'");
    }
    
    public void removeById(Integer id, String table) {
    	table = TABLE_PREFIX+table;
    	invokeDB("delete from "+table+" where id = '"+id+"'");
    }
    
    /**
     * String.valueOf turns any value into text, and the comparison uses that quoted text.
     */
    public void removeByField(String field, Object value, String table) {
    	table = TABLE_PREFIX+table;
    	invokeDB("delete from "+table+" where "+field+" = "+escapeQuotes(String.valueOf(value)));
    }

    /**
     * Both values are written as quoted text via String.valueOf.
     */
    public void addAssoc(String name1, Object val1, String name2, Object val2, String table) {
    	table = TABLE_PREFIX+table;
    	invokeDB("insert into "+table+" ("+name1+", "+name2+") values ("+escapeQuotes(String.valueOf(val1))+", "+escapeQuotes(String.valueOf(val2))+")");
    }

    /**
     * A pair is used only when both its name and value are non-null, so at least one full pair
     * must be given. With only the second pair the SQL reads "delete from JLD_Table where
     * childNodeId= '7'", and with neither the statement ends after "where" and invokeDB returns
     * false.
     */
    public void removeAssoc(String name1, Object val1, String name2, Object val2, String table) {
    	table = TABLE_PREFIX+table;
		String sql = "delete from "+table+" where ";
		boolean needAnd = false;
		if ((name1 != null) && (val1 != null)) {
			needAnd = true;
			sql += name1+"= "+escapeQuotes(String.valueOf(val1));
		}
		if ((name2 != null) && (val2 != null)) {
			if (needAnd) {
				sql += " and ";
			}
			sql += name2+"= "+escapeQuotes(String.valueOf(val2));
		}
		invokeDB(sql);
    }
    
    /**
     * Null unless exactly one row matches key; the key value is compared as quoted text.
     */
    public Integer getIntAssoc(String name, String key, Object id, String table) {
    	Integer ret = null;
    	table = TABLE_PREFIX+table;
    	
    	Cursor curs = queryDB("select "+name+" from "+table+" where "+key+" = "+escapeQuotes(String.valueOf(id)));
    	if (curs.getCount() == 1) {
    		curs.moveToFirst();
    		ret = curs.getInt(0);
    	}
    	closeCursor(curs);
    	return ret;
    }
    
    /**
     * Updates every row whose key matches, not just one.
     */
    public void updateAssoc(String name, String val, String key, String id, String table) {
    	table = TABLE_PREFIX+table;
    	invokeDB("update "+table+" set "+name+" = "+escapeQuotes(val)+" where "+key+" = "+escapeQuotes(String.valueOf(id)));
    }

    /**
     * setId is fixed at 1. The primary key is (setId, name, qualifier, enum), so adding an enum
     * number that already exists for this name and qualifier fails.
     */
    public void addAttrEnum(String strValue, String attrName, String qualifier, int attrEnum) {
    	invokeDB("insert into "+TABLE_PREFIX+"AttributeEnum (setId, name, qualifier, enum, value)"+
    			" values ('1', "+escapeQuotes(attrName)+", "+escapeQuotes(qualifier)+", '"+attrEnum+"', "+escapeQuotes(strValue)+")");
    }
    
    /**
     * Matches on name, qualifier and enum only, so rows of any setId are changed.
     */
    public void updateAttrEnum(String attrName, String qualifier, int attrEnum, String strValue) {
    	invokeDB("update "+TABLE_PREFIX+"AttributeEnum set value = "+escapeQuotes(strValue)+
    			" where name = "+escapeQuotes(attrName)+" and qualifier = "+escapeQuotes(qualifier)+" and enum = '"+attrEnum+"'");
    }
    
    public void removeAttrEnum(int attrEnum, String attrName, String qualifier) {
    	invokeDB("delete from "+TABLE_PREFIX+"AttributeEnum"+
    			" where setId = '1' and name = "+escapeQuotes(attrName)+" and qualifier = "+escapeQuotes(qualifier)+" and enum = '"+attrEnum+"'");
    }
    
    /**
     * With the seeded 'use'/'journey leg' values 0 and 1, the result is 1.
     */
    public int maxAttrEnum(String attrName, String qualifier) {
    	int ret = -1;
    	// max() without GROUP BY always returns exactly one row; it holds NULL when no enums exist
    	// yet, which leaves -1.
    	Cursor curs = queryDB("select max(enum) from "+TABLE_PREFIX+"AttributeEnum"+
    			" where name = "+escapeQuotes(attrName)+" and qualifier = "+escapeQuotes(qualifier));
    	if (curs.getCount() == 1) {
    		curs.moveToFirst();
    		if (!curs.isNull(0))
    			ret = curs.getInt(0);
    	}
    	closeCursor(curs);
    	return ret;
    }
    
    /**
     * Values come back in enum order; list positions are not enum numbers, so enums 0 and 2 give a
     * list whose index 1 holds enum 2.
     */
    public ArrayList<String> getAttrRange(String name, String qualifier) {
		Cursor curs = queryDB("select value from "+TABLE_PREFIX+"AttributeEnum where name = "+escapeQuotes(name)+" and qualifier = "+escapeQuotes(qualifier)+" order by enum");
		ArrayList<String> range = new ArrayList<String>();
		if (curs.moveToFirst()) {
	    	do {
	    		range.add(curs.getString(0));
	    	} while (curs.moveToNext());
		}
		closeCursor(curs);
		return range;
    }
    
    
    /**
     * The enum numbers in ascending order, matching the order of getAttrRange for the same name
     * and qualifier.
     */
    public ArrayList<Integer> getAttrEnumRange(String name, String qualifier) {
    	Cursor curs = queryDB("select enum from "+TABLE_PREFIX+"AttributeEnum where name = "+escapeQuotes(name)+" and qualifier = "+escapeQuotes(qualifier)+" order by enum");
		ArrayList<Integer> range = new ArrayList<Integer>();
		if (curs.moveToFirst()) {
	    	do {
	    		range.add(curs.getInt(0));
	    	} while (curs.moveToNext());
		}
		closeCursor(curs);
		return range;
    }

    /**
     * Same fixed setId 1 and primary-key rule as addAttrEnum, with two values per enum.
     */
    public void addAttrPairEnum(String fstValue, String sndValue, String attrName, String qualifier, int attrEnum) {
    	invokeDB("insert into "+TABLE_PREFIX+"AttributePairEnum (setId, name, qualifier, enum, fstValue, sndValue)"+
    			" values ('1', "+escapeQuotes(attrName)+", "+escapeQuotes(qualifier)+", '"+attrEnum+"', "+escapeQuotes(fstValue)+", "+escapeQuotes(sndValue)+")");
    }
    
    /**
     * Matches on name, qualifier and enum without setId, as updateAttrEnum does.
     */
    public void updateAttrPairEnum(String attrName, String qualifier, int attrEnum, String fstValue, String sndValue) {
    	invokeDB("update "+TABLE_PREFIX+"AttributePairEnum set fstValue = "+escapeQuotes(fstValue)+", sndValue = "+escapeQuotes(sndValue)+
    			" where name = "+escapeQuotes(attrName)+" and qualifier = "+escapeQuotes(qualifier)+" and enum = '"+attrEnum+"'");
    }
    
    public void removeAttrPairEnum(int attrEnum, String attrName, String qualifier) {
    	invokeDB("delete from "+TABLE_PREFIX+"AttributePairEnum"+
    			" where setId = '1' and name = "+escapeQuotes(attrName)+" and qualifier = "+escapeQuotes(qualifier)+" and enum = '"+attrEnum+"'");
    }
    
    /**
     * With no matching rows, max() still returns one NULL row; the result then comes from
     * Cursor.getInt on that NULL rather than the -1 default, because there is no isNull check
     * here.
     */
    public int maxAttrPairEnum(String attrName, String qualifier) {
    	int ret = -1;
    	Cursor curs = queryDB("select max(enum) from "+TABLE_PREFIX+"AttributePairEnum"+
    			" where name = "+escapeQuotes(attrName)+" and qualifier = "+escapeQuotes(qualifier));
    	if (curs.getCount() == 1) {
    		curs.moveToFirst();
    		ret = curs.getInt(0);
    	}
    	closeCursor(curs);
    	return ret;
    }
    
    /**
     * Columns come back as enum, fstValue, sndValue, ordered by enum.
     */
    public Cursor getAttrPairRangeCursor(String name, String qualifier) {
    	return queryDB("select enum, fstValue, sndValue from "+TABLE_PREFIX+"AttributePairEnum where name = "+escapeQuotes(name)+" and qualifier = "+escapeQuotes(qualifier)+" order by enum");
    }
    
    /**
     * Reverse lookup from a first value to its second; null when none or several rows share that
     * fstValue.
     */
    public String getAttrPairSndValue(String name, String qualifier, String fstValue) {
    	String ret = null;
    	Cursor curs = queryDB("select sndValue from "+TABLE_PREFIX+"AttributePairEnum where name = "+escapeQuotes(name)+" and qualifier = "+escapeQuotes(qualifier)+" and fstValue = "+escapeQuotes(fstValue));
    	if (curs.getCount() == 1) {
    		curs.moveToFirst();
    		ret = curs.getString(0);
    	}
    	closeCursor(curs);
    	return ret;
    }
    
    /**
     * Reads one named attribute of an owner row, for example table "PlaceAttribute" with idField
     * "placeId". Null when the attribute is absent.
     */
    public String getAttr(String name, String idField, int id, String table) {
    	table = TABLE_PREFIX+table;
    	String ret = null;
    	Cursor curs = queryDB("select value from "+table+" where "+idField+" = "+id+" and name = "+escapeQuotes(name));
    	if (curs.getCount() == 1) {
    		curs.moveToFirst();
    		ret = curs.getString(0);
    	}
    	closeCursor(curs);
    	return ret;
    }
    
    /**
     * Three cases: no row and a value inserts it; a row and a value updates it; a row and null
     * deletes it. No row and null does nothing.
     */
    public void updateAttr(String name, String val, String idField, int id, String table) {
    	table = TABLE_PREFIX+table;
    	String sql = null;
    	Cursor curs = queryDB("select value from "+table+" where "+idField+" = '"+id+"' and name = "+escapeQuotes(name));
    	
    	if (curs.getCount() == 0) {
    		if (val != null) {
    			sql = "insert into "+table+" ("+idField+", name, value) values ('"+id+"', "+escapeQuotes(name)+", "+escapeQuotes(val)+")";
    		}
    	} else {
    		if (val != null) {
    			sql = "update "+table+" set value = "+escapeQuotes(val)+" where "+idField+" = '"+id+"' and name = "+escapeQuotes(name);
    		} else {
    			sql = "delete from "+table+" where "+idField+" = '"+id+"' and name = "+escapeQuotes(name);
    		}
    	}
    	closeCursor(curs);
    	
    	if (sql != null) {
    		invokeDB(sql);
    	}
    }

    
    /**
     * The row is deleted only when both values are null. If just one is null, that side is written
     * as SQL NULL, because escapeQuotes(null) concatenates as the word null.
     */
    public void updateAttrPair(String name, String fstVal, String sndVal, String idField, int id, String table) {
    	table = TABLE_PREFIX+table;
    	String sql = "select fstValue, sndValue from "+table+" where "+idField+" = '"+id+"' and name = "+escapeQuotes(name);
    	Cursor curs = queryDB(sql);
    	sql = null;
    	
    	if (curs.getCount() == 0) {
    		if ((fstVal != null) || (sndVal != null)) {
    			sql = "insert into "+table+" ("+idField+", name, fstValue, sndValue) values ('"+id+"', "+escapeQuotes(name)+", "+escapeQuotes(fstVal)+", "+escapeQuotes(sndVal)+")";
    		}
    	} else {
    		if ((fstVal != null) || (sndVal != null)) {
    			sql = "update "+table+" set fstValue = "+escapeQuotes(fstVal)+", sndValue = "+escapeQuotes(sndVal)+" where "+idField+" = '"+id+"' and name = "+escapeQuotes(name);
    		} else {
    			sql = "delete from "+table+" where "+idField+" = '"+id+"' and name = "+escapeQuotes(name);
    		}
    	}
    	closeCursor(curs);
    	
    	if (sql != null) {
    		invokeDB(sql);
    	}
    }
    
    /**
     * setId is fixed at 1; the primary key (setId, qualifier, enum) rejects a second preset with
     * the same number.
     */
    public void addAttrPreset(String qualifier, int presetNum, String presetName, String attrs) {
    	String sql = "insert into "+TABLE_PREFIX+"AttributePreset"
    			+" (setId, qualifier, enum, name, attrs)"
    			+" values (1, "+escapeQuotes(qualifier)+", "+presetNum+", "+escapeQuotes(presetName)+", "+escapeQuotes(attrs)+")";
    	invokeDB(sql);
    }
    
    /**
     * Rows are matched on qualifier and enum, so a preset keeps its place when it is renamed.
     */
    public void updateAttrPreset(String qualifier, int presetNum, String presetName, String attrs) {
    	invokeDB("update "+TABLE_PREFIX+"AttributePreset set name = "+escapeQuotes(presetName)+" , attrs = "+escapeQuotes(attrs)+
    			" where qualifier = "+escapeQuotes(qualifier)+" and enum = '"+presetNum+"'");
    }
    
    /**
     * Deletes only presets in setId 1.
     */
    public void removeAttrPreset(String qualifier, int presetNum) {
    	invokeDB("delete from "+TABLE_PREFIX+"AttributePreset"+
    			" where setId = '1' and qualifier = "+escapeQuotes(qualifier)+" and enum = '"+presetNum+"'");
    }
    
    /**
     * Columns come back as enum, name, attrs in enum order.
     */
    public Cursor getAttrPresetCursor(String qualifier) {
    	return queryDB("select enum, name, attrs from "+TABLE_PREFIX+"AttributePreset where qualifier = "+escapeQuotes(qualifier)+" order by enum");
    }

    /**
     * Each row becomes a TreeMap keyed by column name. Keys are iterated alphabetically, not in
     * select order, and every value is text.
     */
    public ArrayList<Map<String, String>> getJourneyMonths() {
    	ArrayList<Map<String, String>> monthList = new ArrayList<Map<String, String>>();
    	Cursor curs = queryDB(getSQL_Asset("journeyMonths"));
		if (curs.moveToFirst()) {
			do {
				Map<String, String> curMonth = new TreeMap<String, String>();
				for (int i = 0; i < curs.getColumnCount(); i++) {
					curMonth.put(curs.getColumnName(i), curs.getString(i));
				}
				
				monthList.add(curMonth);
			} while (curs.moveToNext());
		}
		closeCursor(curs);
    	return monthList;
    }
    
    public ArrayList<Map<String, String>> getMonthJourneys(String month) {
		ArrayList<Map<String, String>> journeyList = new ArrayList<Map<String, String>>();
		// The month string is substituted raw, so any quoting it needs must come from the asset.
		Cursor curs = queryDB(getSQL_Asset("monthJourneys").replaceAll("\\{monthName\\}", month));
		
		if (curs.moveToFirst()) {
			do {
				Map<String, String> curRec = new TreeMap<String, String>();
				for (int i = 0; i < curs.getColumnCount(); i++) {
					curRec.put(curs.getColumnName(i), curs.getString(i));
				}
				
				journeyList.add(curRec);
			} while (curs.moveToNext());
		}
		closeCursor(curs);
		
		return journeyList;
    }
    
    public ArrayList<Map<String, String>> getJourneyParts(String id) {
    	// The distance unit preference picks both conversion factors, which are substituted as
    	// text such as "1.0".
    	PreferencesAccessor prefs = new PreferencesAccessor(_context);
    	ArrayList<Map<String, String>> journeyParts = new ArrayList<Map<String, String>>();
    	Cursor curs =  queryDB(getSQL_Asset("journeyParts")
    			.replaceAll("\\{journeyId\\}", id)
    			.replaceAll("\\{distanceConversionFactor\\}", Float.toString(Units.distanceConversionFactor(prefs.getDistanceUnits(false))))
    			.replaceAll("\\{speedConversionFactor\\}", Float.toString(Units.speedConversionFactor(prefs.getDistanceUnits(false)))));

    	if (curs.moveToFirst()) {
    		do {
    			Map<String, String> curRec = new TreeMap<String, String>();
    			for (int i = 0; i < curs.getColumnCount(); i++) {
    				String curCol = curs.getColumnName(i);
					
					// 'use' is a reserved word and has trailing underscore
					if (curCol.equals("use_")) {
						curCol = "use";
					}
					curRec.put(curCol, curs.getString(i));
    			}
    			
				journeyParts.add(curRec);
    		} while (curs.moveToNext());
    	}
    	closeCursor(curs);
    	
    	return journeyParts;
    }
    
    /**
     * Same row-to-TreeMap shape as getJourneyMonths, from the expenseMonths asset.
     */
    public ArrayList<Map<String, String>> getExpenseMonths() {
    	ArrayList<Map<String, String>> monthList = new ArrayList<Map<String, String>>();
    	Cursor curs = queryDB(getSQL_Asset("expenseMonths"));
    	
    	if (curs.moveToFirst()) {
    		do {
    			Map<String, String> curMonth = new TreeMap<String, String>();
				for (int i = 0; i < curs.getColumnCount(); i++) {
					curMonth.put(curs.getColumnName(i), curs.getString(i));
				}
				monthList.add(curMonth);
    		} while (curs.moveToNext());
    	}
    	closeCursor(curs);
    	
    	return monthList;
    }

    /**
     * Same shape as getMonthJourneys, with {monthName} filled from month.
     */
    public ArrayList<Map<String, String>> getMonthExpenseDays(String month) {
		ArrayList<Map<String, String>> daysList = new ArrayList<Map<String, String>>();
		Cursor curs = queryDB(getSQL_Asset("monthExpenseDays").replaceAll("\\{monthName\\}", month));
		
		if (curs.moveToFirst()) {
			do {
				Map<String, String> curRec = new TreeMap<String, String>();
				for (int i = 0; i < curs.getColumnCount(); i++) {
					curRec.put(curs.getColumnName(i), curs.getString(i));
				}
				
				daysList.add(curRec);
			} while (curs.moveToNext());
		}
		closeCursor(curs);
		
		return daysList;
    }
    
    /**
     * Same shape with {dayName} filled raw from dayName.
     */
    public ArrayList<Map<String, String>> getDayExpenses(String dayName) {
		ArrayList<Map<String, String>> daysList = new ArrayList<Map<String, String>>();
		Cursor curs = queryDB(getSQL_Asset("dayExpenses").replaceAll("\\{dayName\\}", dayName));
		
		if (curs.moveToFirst()) {
			do {
				Map<String, String> curRec = new TreeMap<String, String>();
				for (int i = 0; i < curs.getColumnCount(); i++) {
					curRec.put(curs.getColumnName(i), curs.getString(i));
				}
				
				daysList.add(curRec);
			} while (curs.moveToNext());
		}
		closeCursor(curs);
		
		return daysList;
    }
    
    /**
     * The asset name is built from period, so "Week" would load dailyJourneyWeekSummary.sql. The
     * result is an empty map unless exactly one summary row comes back, and a HashMap has no key
     * order.
     */
    public Map<String, String> getJourneyDailySummary(String date, String period, String distanceFactor) {
    	Cursor curs = queryDB(getSQL_Asset("dailyJourney"+period+"Summary").replaceAll("\\{date\\}", date).replaceAll("\\{distanceConversionFactor\\}", distanceFactor));
    	Map<String, String> summary = new HashMap<String, String>();
    	if (curs.getCount() == 1) {
    		curs.moveToFirst();
			for (int i = 0; i < curs.getColumnCount(); i++) {
				summary.put(curs.getColumnName(i), curs.getString(i));
			}
    	}
    	closeCursor(curs);
		return summary;
    }
    
    /**
     * Same single-row rule, from the dailyExpenseSummary asset.
     */
    public Map<String, String> getDailyExpenseSummary(String date) {
    	Cursor curs =  queryDB(getSQL_Asset("dailyExpenseSummary").replaceAll("\\{date\\}", date));
    	
    	Map<String, String> summary = new HashMap<String, String>();
    	if (curs.getCount() == 1) {
    		curs.moveToFirst();
			for (int i = 0; i < curs.getColumnCount(); i++) {
				summary.put(curs.getColumnName(i), curs.getString(i));
			}
    	}
    	closeCursor(curs);
		return summary;
    }
    
    /**
     * Only the first column of each row is kept.
     */
    public ArrayList<String> getJourneyDays() {
    	Cursor curs =  queryDB(getSQL_Asset("journeyDays"));
    	ArrayList<String> days = new ArrayList<String>();
    	
    	if (curs.moveToFirst()) {
    		do {
    			days.add(curs.getString(0));
    		} while (curs.moveToNext());
    	}
    	closeCursor(curs);
    	return days;
    }
    
    /**
     * Null when the leg is linked to no journey or to several; the id comes back as text.
     */
    public String getJourneyIdFromJourneyLegId(String journeyLegId) {
    	Cursor curs = queryDB("select journeyId from "+TABLE_PREFIX+"JourneyJourneyLeg where journeyLegId = "+escapeQuotes(journeyLegId));
    	String journeyId = null;
    	if (curs.getCount() == 1) {
    		curs.moveToFirst();
    		journeyId = curs.getString(0);
    	}
    	closeCursor(curs);
    	return journeyId;
    }
    
    /**
     * Transforms the supplied string into an SQL string encased in quotes which may contain
     * quotation marks.  It does this by doubling up the quote characters so as to escape those
     * quote characters within the string.
     * @param original String we wish to convert into an SQL string
     * @return SQL string representation of the original
     */
    protected String escapeQuotes(String original) {
    	String quotedString = null;
    	
    	if (original != null) {
    		// Doubling the quote is SQL's escape, so "it's" becomes "'it''s'". A null input
    		// returns null, which callers concatenate as the word null, meaning SQL NULL.
    		quotedString = "'"+original.replace("'", "''")+"'";
    	}
    	
    	return quotedString;
    }

    /**
     * Node ids come from the TreeNode counter, so every node gets a fresh id whatever its name.
     */
    public Integer addTreeNode(String name) {
    	Integer rootNodeId = addObject("TreeNode");
    	invokeDB("insert into "+TABLE_PREFIX+"TreeNode (id, name) values('"+rootNodeId+"', "+escapeQuotes(name)+")");
    	return rootNodeId;
    }
    
    /**
     * Deletes only the node row; parent and child links are removed by removeTreeBranch.
     */
    public void removeTreeNode(int id) {
    	removeObject(id, "TreeNode");
    	invokeDB("delete from "+TABLE_PREFIX+"TreeNode where id = '"+id+"'");
    }
    
    /**
     * rootNodeId is the Tree table's primary key, so a node can be the root of one tree at most.
     */
    public void addTree(int rootNodeId) {
    	invokeDB("insert into "+TABLE_PREFIX+"Tree (rootNodeId) values('"+rootNodeId+"')");
    }
    
    /**
     * Finds a tree by its root node's name; null when no tree or several trees have a root with
     * that name.
     */
    public Integer treeRootNode(String name) {
    	Integer rootNodeId = null;
    	Cursor curs = queryDB("select "+TABLE_PREFIX+"Tree.rootNodeId from "+TABLE_PREFIX+"Tree, "+TABLE_PREFIX+
    			"TreeNode"+
    			" where "+TABLE_PREFIX+"Tree.rootNodeId = "+
    			TABLE_PREFIX+"TreeNode.id and "+
    			TABLE_PREFIX+"TreeNode.name = "+escapeQuotes(name));
    	if (curs.getCount() == 1) {
    		curs.moveToFirst();
    		rootNodeId = curs.getInt(0);
    	}
    	closeCursor(curs);
    	return rootNodeId;
    }
    
    /**
     * Children come back in no declared order, since the query has no ORDER BY.
     */
    public ArrayList<IntStringPair> treeChildNodes(int parentNodeId) {
    	Cursor curs = queryDB("select "+TABLE_PREFIX+"TreeNode.id, "+TABLE_PREFIX+"TreeNode.name from "+
    			TABLE_PREFIX+"TreeParentChildNode, "+TABLE_PREFIX+"TreeNode"+
    			" where "+TABLE_PREFIX+"TreeParentChildNode.parentNodeId = '"+parentNodeId+"'"+
    			" and "+TABLE_PREFIX+"TreeParentChildNode.childNodeId = "+TABLE_PREFIX+"TreeNode.id");
    	ArrayList<IntStringPair> children = new ArrayList<IntStringPair>();
    	if (curs.moveToFirst()) {
    		do {
    			children.add(new IntStringPair(curs.getInt(0), curs.getString(1)));
    		} while (curs.moveToNext());
    	}
    	closeCursor(curs);
    	return children;
    }
    
    /**
     * Removes a subtree depth first: each child's branch goes before this node's own link and row.
     * For node 2 with children 5 and 6, the branches of 5 and 6 are removed, then link (parent,
     * 2), then node 2. Recursion depth equals the branch's depth, and the Tree row for a root is
     * not removed.
     */
    public void removeTreeBranch(int nodeId, int parentNodeId) {
    	
    	ArrayList<IntStringPair> children = treeChildNodes(nodeId);
    	
    	for (int i = 0; i < children.size(); i++) {
    		removeTreeBranch(children.get(i).fst(), nodeId);
    	}
    	removeAssoc("parentNodeId", parentNodeId, "childNodeId", nodeId, "TreeParentChildNode");
    	removeTreeNode(nodeId);
    }

	/**
	 * Opening the database writable runs onCreate or onUpgrade. Because onCreate itself calls
	 * onUpgrade from version 1, a brand-new file also reports upgraded() with oldVersion() 1.
	 * legacyUpgrade therefore runs for new files and for version-1 files, but not for files at
	 * versions 2 or 3.
	 */
	public static void createOrUpgrade(Context context) {
    	// SQLiteOpenHelper create and upgrade routines get called
    	// when we get the database
        try {
            DatabaseOpenHelper dbHelper = new DatabaseOpenHelper(context);
            // Null open is enough to trigger any upgrade code
            dbHelper.getWritableDatabase().close();
            if ((dbHelper.upgraded()) && (dbHelper.oldVersion() == 1)) {
            	DatabaseAccessor dbA = new DatabaseAccessor(context);
            	dbA.legacyUpgrade();
            	// close() commits the transaction that legacyUpgrade may have left open and
            	// releases its write lock.
            	dbA.close();
            }
        } catch (SQLiteException e) {
            Logger.log(e.getMessage(), Logger.ERROR);
        }
	}

	/**
	 * Adds PositionLog.source, filling existing rows with 'GPS', when the column is missing. It
	 * also creates and seeds PremiumFeature when the tableExists asset finds nothing. The
	 * transaction begun for the first change stays open, since a second setTransaction(true) does
	 * nothing, so both changes commit together when the caller calls close().
	 */
	public void legacyUpgrade() {

		// columnExists opens a read handle; setTransaction(true) then closes it and reopens under
		// the write lock.
		if (!columnExists("PositionLog", "source")) {
			setTransaction(true);
	
			// SQLite only lets an added NOT NULL column through when it has a non-null default,
			// here the empty string.
			invokeDB("alter table "+TABLE_PREFIX+"PositionLog add source varchar(255) default '' not null");
			invokeDB("update "+TABLE_PREFIX+"PositionLog set source='GPS'");
		}
		
		
		PropertySet tableProperty = new PropertySet();
		tableProperty.set("tableName", TABLE_PREFIX+"PremiumFeature");

		// Relies on the tableExists asset returning exactly one row when the table exists;
		// getString gives null otherwise.
		String tablePresent = getString("tableExists", tableProperty);
		if (tablePresent == null) {
			setTransaction(true);
			
			invokeDB("create table "+TABLE_PREFIX+"PremiumFeature (" +
					"id int not null, " +
					"name varchar(255) default null, " +
					"description varchar(255) default null, " +
					"primary key (id))");
	
	    	invokeDB("insert into `"+TABLE_PREFIX+"PremiumFeature` (`id`, `name`, `description`) values(1, 'WEBSITE_SYNC',      'Website Sync.')");
	    	invokeDB("insert into `"+TABLE_PREFIX+"PremiumFeature` (`id`, `name`, `description`) values(2, 'MANUAL_ENTRY_EDIT', 'Manual Entry/Edit')");
		}

    	
	}

    /**
     * Records whether onUpgrade ran and from which version, so createOrUpgrade can decide on
     * legacyUpgrade. The flags belong to one helper instance and are set only during its open.
     */
    private static class DatabaseOpenHelper extends SQLiteOpenHelper {

        protected boolean _upgraded = false;
        protected int _oldVersion;

        DatabaseOpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        public boolean upgraded() {
            return _upgraded;
        }

        public int oldVersion() {
            return _oldVersion;
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            database.execSQL("create table "+TABLE_PREFIX+"ObjectType (" +
                    "id integer primary key autoincrement, " +
                    "name varchar(255), " +
                    "nextObjId int not null)");
            // Index on name for the ObjectType lookups made by genObjectId, genObjTypeId and
            // getObjTypeId.
            database.execSQL("create index name_index on "+TABLE_PREFIX+"ObjectType(name)");

            database.execSQL("create table "+TABLE_PREFIX+"Object (" +
                    "objTypeId int not null, " +
                    "objId int not null, " +
                    "primary key (objTypeId, objId))");

            database.execSQL("create table "+TABLE_PREFIX+"AttributeEnum (" +
                    "setId int not null, " +
                    "name varchar(255), " +
                    "qualifier varchar(255), " +
                    "enum int not null, " +
                    "value varchar(255), " +
                    "primary key (setId,name,qualifier,enum))");

            database.execSQL("create table "+TABLE_PREFIX+"AttributePairEnum (" +
                    "setId int not null, " +
                    "name varchar(255), " +
                    "qualifier varchar(255), " +
                    "enum int not null, " +
                    "fstValue varchar(255), " +
                    "sndValue varchar(255), " +
                    "primary key (setId,name,qualifier,enum))");

            database.execSQL("create table "+TABLE_PREFIX+"LatLongCoords (" +
                    "pointId int not null, " +
                    "latitude double not null, " +
                    "longitude double not null, " +
                    "primary key (pointId))");

            database.execSQL("create table "+TABLE_PREFIX+"Position (" +
                    "id int not null, " +
                    "elevation float not null, " +
                    "primary key (id))");

            database.execSQL("create table "+TABLE_PREFIX+"PositionRecord (" +
                    "id int not null, " +
                    "logId int not null, " +
                    "dateTime datetime not null, " +
                    "positionId int not null, " +
                    "distance float, " +
                    "speed float, " +
                    "heading float, " +
                    "primary key (id))");
            // Index on (logId, dateTime), which matches the time-range cursor: it filters by log
            // and orders by dateTime.
            database.execSQL("create index logId_dateTime_index on "+TABLE_PREFIX+"PositionRecord(logId, dateTime)");

            database.execSQL("create table "+TABLE_PREFIX+"GPSPositionFix (" +
                    "posRecId int not null, " +
                    "quality int, " +
                    "nSatellites int, " +
                    "GDOP int, " +
                    "primary key (posRecId))");

            // No source column here; legacyUpgrade adds it.
            database.execSQL("create table "+TABLE_PREFIX+"PositionLog (" +
                    "id int not null, " +
                    "uploadDatetime dateTime, " +
                    "primary key (id))");

            // No estimateDistanceFlag here; the version 4 step adds it.
            database.execSQL("create table "+TABLE_PREFIX+"JourneyLeg (" +
                    "id int not null, " +
                    "startPosRecId int, " +
                    "endPosRecId int, " +
                    "reviewed tinyint(1) not null, " +
                    "distance double, " +
                    "averageSpeed float, " +
                    "primary key(id))");

            database.execSQL("create table "+TABLE_PREFIX+"JourneyLegAttribute (" +
                    "journeyLegId int not null, " +
                    "name varchar(255), " +
                    "value varchar(255), " +
                    "primary key (journeyLegId, name))");

            database.execSQL("create table "+TABLE_PREFIX+"JourneyLegAttributePair (" +
                    "journeyLegId int not null, " +
                    "name varchar(255), " +
                    "fstValue varchar(255), " +
                    "sndValue varchar(255), " +
                    "primary key (journeyLegId, name))");

            database.execSQL("create table "+TABLE_PREFIX+"JourneyStop (" +
                    "id int not null, " +
                    "startPosRecId int, " +
                    "endPosRecId int, " +
                    "reviewed tinyint(1) not null, " +
                    "primary key(id))");

            database.execSQL("create table "+TABLE_PREFIX+"JourneyStopAttribute (" +
                    "journeyStopId int not null, " +
                    "name varchar(255), " +
                    "value varchar(255), " +
                    "primary key (journeyStopId, name))");

            database.execSQL("create table "+TABLE_PREFIX+"JourneyStopAttributePair (" +
                    "journeyStopId int not null, " +
                    "name varchar(255), " +
                    "fstValue varchar(255), " +
                    "sndValue varchar(255), " +
                    "primary key (journeyStopId, name))");

            database.execSQL("create table "+TABLE_PREFIX+"Journey (" +
                    "id int not null, " +
                    "description varchar(255), " +
                    "primary key (id))");

            database.execSQL("create table "+TABLE_PREFIX+"PositionLogJourney (" +
                    "posLogId int not null, " +
                    "journeyId int not null, " +
                    "primary key (posLogId, journeyId))");

            database.execSQL("create table "+TABLE_PREFIX+"JourneyJourneyLeg (" +
                    "journeyId int not null, " +
                    "journeyLegId int not null, " +
                    "primary key (journeyId, journeyLegId))");

            database.execSQL("create table "+TABLE_PREFIX+"JourneyJourneyStop (" +
                    "journeyId int not null, " +
                    "journeyStopId int not null, " +
                    "primary key (journeyId, journeyStopId))");

            // journey leg use types
            database.execSQL("INSERT INTO `"+TABLE_PREFIX+"AttributeEnum` (`setId`, `name`, `qualifier`, `enum`, `value`) VALUES(1, 'use', 'journey leg', 0, 'Business')");
            // Seed values per (name, qualifier): enum numbers start at 0 within each pair, and
            // setId is 1.
            database.execSQL("INSERT INTO `"+TABLE_PREFIX+"AttributeEnum` (`setId`, `name`, `qualifier`, `enum`, `value`) VALUES(1, 'use', 'journey leg', 1, 'Private')");
            
            // journey leg types
            database.execSQL("INSERT INTO `"+TABLE_PREFIX+"AttributeEnum` (`setId`, `name`, `qualifier`, `enum`, `value`) VALUES(1, 'type', 'journey leg', 0, 'From home to place of work')");
            database.execSQL("INSERT INTO `"+TABLE_PREFIX+"AttributeEnum` (`setId`, `name`, `qualifier`, `enum`, `value`) VALUES(1, 'type', 'journey leg', 1, 'From place of work to home')");
            database.execSQL("INSERT INTO `"+TABLE_PREFIX+"AttributeEnum` (`setId`, `name`, `qualifier`, `enum`, `value`) VALUES(1, 'type', 'journey leg', 2, 'Between home and place of work')");
            database.execSQL("INSERT INTO `"+TABLE_PREFIX+"AttributeEnum` (`setId`, `name`, `qualifier`, `enum`, `value`) VALUES(1, 'type', 'journey leg', 3, 'Customer visit')");
            database.execSQL("INSERT INTO `"+TABLE_PREFIX+"AttributeEnum` (`setId`, `name`, `qualifier`, `enum`, `value`) VALUES(1, 'type', 'journey leg', 4, 'School run')");
            
            // journey stop types
            database.execSQL("INSERT INTO `"+TABLE_PREFIX+"AttributeEnum` (`setId`, `name`, `qualifier`, `enum`, `value`) VALUES(1, 'type', 'journey stop', 0, 'Customer visit')");
            database.execSQL("INSERT INTO `"+TABLE_PREFIX+"AttributeEnum` (`setId`, `name`, `qualifier`, `enum`, `value`) VALUES(1, 'type', 'journey stop', 1, 'Lunch break')");
            database.execSQL("INSERT INTO `"+TABLE_PREFIX+"AttributeEnum` (`setId`, `name`, `qualifier`, `enum`, `value`) VALUES(1, 'type', 'journey stop', 2, 'Fuel stop')");
            
            // place types
            database.execSQL("INSERT INTO `"+TABLE_PREFIX+"AttributeEnum` (`setId`, `name`, `qualifier`, `enum`, `value`) VALUES(1, 'type', 'place', 0, 'Work')");
            database.execSQL("INSERT INTO `"+TABLE_PREFIX+"AttributeEnum` (`setId`, `name`, `qualifier`, `enum`, `value`) VALUES(1, 'type', 'place', 1, 'Customer site')");
            database.execSQL("INSERT INTO `"+TABLE_PREFIX+"AttributeEnum` (`setId`, `name`, `qualifier`, `enum`, `value`) VALUES(1, 'type', 'place', 2, 'Home')");
            
            // units
            database.execSQL("INSERT INTO `"+TABLE_PREFIX+"AttributeEnum` (`setId`, `name`, `qualifier`, `enum`, `value`) VALUES(1, 'units', 'mileage rate', 4, 'p/mile')");
            database.execSQL("INSERT INTO `"+TABLE_PREFIX+"AttributeEnum` (`setId`, `name`, `qualifier`, `enum`, `value`) VALUES(1, 'type', 'fuel consumption', 5, 'Normal')");
            database.execSQL("INSERT INTO `"+TABLE_PREFIX+"AttributeEnum` (`setId`, `name`, `qualifier`, `enum`, `value`) VALUES(1, 'units', 'fuel consumption', 2, 'mpg')");

            // Apply all upgrade steps from version 1
            onUpgrade(database, 1, DATABASE_VERSION);
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            _upgraded = true;
            _oldVersion = oldVersion;

            // Most creates here say "if not exists". ExpenseLog, the expense seed rows and the
            // UploadRequest column are added without such a guard, so this block expects them to
            // be absent.
            if (oldVersion == 1) {
                database.execSQL("create table if not exists "+TABLE_PREFIX+"PositionTag (" +
                		"positionId int not null, " +
                		"value varchar(255), " +
                		"primary key (positionId))");
                
                database.execSQL("create table if not exists "+TABLE_PREFIX+"Place (" +
                		"id int not null, " +
                		"name varchar(255), " +
                		"radius float not null, " +
                		"primary key (id))");
                
                database.execSQL("create table if not exists "+TABLE_PREFIX+"PlaceAttribute (" +
                		"placeId int not null, " +
                		"name varchar(255) not null, " +
                		"value varchar(255), " +
                		"primary key (placeId, name))");
                
                database.execSQL("create table if not exists "+TABLE_PREFIX+"SpatialIndexNode (" +
                		"id int not null, " +
                		"data blob , " +
                		"primary key (id))");
                
                database.execSQL("create table if not exists "+TABLE_PREFIX+"SpatialIndex (" +
                		"name varchar(255) not null, " +
                		"rootNodeId int not null , " +
                		"primary key (name))");
                
                database.execSQL("create table if not exists "+TABLE_PREFIX+"TreeNode (" +
                		"id int not null, " +
                		"name varchar(255), " +
                		"primary key (id))");
                
                database.execSQL("create table if not exists "+TABLE_PREFIX+"TreeParentChildNode (" +
                		"parentNodeId int not null, " +
                		"childNodeId int not null, " +
                		"primary key (parentNodeId, childNodeId))");
                
                database.execSQL("create table if not exists "+TABLE_PREFIX+"Tree (" +
                		"rootNodeId int not null, " +
                		"primary key (rootNodeId))");
                
                // UploadRequest has no primary key; its ids come from the UploadRequest counter.
                database.execSQL("create table if not exists "+TABLE_PREFIX+"UploadRequest (" +
                		"id int not null, " +
                		"dateTime datetime not null, " +
                		"posLogId int default null)");
                
                database.execSQL("create index if not exists UploadRequest_posLogId on "+TABLE_PREFIX+"UploadRequest(posLogId)");
                
                database.execSQL("create table if not exists "+TABLE_PREFIX+"Transaction (" +
                		"id int not null, " +
                		"dateTime datetime not null, " +
                		"type varchar(255) not null, " +
                		"objectType varchar(255) not null " +
                		", before varchar(4096) default null " +
                		", after varchar(4096) default null)");
                
        		// expense types
                database.execSQL("INSERT INTO `"+TABLE_PREFIX+"AttributeEnum` (`setId`, `name`, `qualifier`, `enum`, `value`) VALUES(1, 'type', 'expense', 0, 'meal')");
        		database.execSQL("INSERT INTO `"+TABLE_PREFIX+"AttributeEnum` (`setId`, `name`, `qualifier`, `enum`, `value`) VALUES(1, 'type', 'expense', 1, 'hotel')");
        		database.execSQL("INSERT INTO `"+TABLE_PREFIX+"AttributeEnum` (`setId`, `name`, `qualifier`, `enum`, `value`) VALUES(1, 'type', 'expense', 2, 'fuel')");
        		database.execSQL("INSERT INTO `"+TABLE_PREFIX+"AttributeEnum` (`setId`, `name`, `qualifier`, `enum`, `value`) VALUES(1, 'type', 'expense', 3, 'toll')");
        		database.execSQL("INSERT INTO `"+TABLE_PREFIX+"AttributeEnum` (`setId`, `name`, `qualifier`, `enum`, `value`) VALUES(1, 'type', 'expense', 4, 'miscellaneous')");
        		
        		database.execSQL("create table if not exists "+TABLE_PREFIX+"ExpenseRecord (" +
        				"id int not null, " +
        				"dateTime datetime not null, " +
        				"currencyCode varchar(255), " +
        				"amount decimal(30,2) not null default '0.00', " +
        				"primary key (id))");
        		
        		database.execSQL("create table if not exists "+TABLE_PREFIX+"ExpenseRecordAttribute (" +
        				"expenseRecId int not null, " +
        				"name varchar(255), " +
        				"value varchar(255), " +
        				"primary key (expenseRecId, name))");
        		
        		database.execSQL("create table if not exists "+TABLE_PREFIX+"ExpenseRecordPosition (" +
        				"expenseRecId int not null, " +
        				"positionId int not null, " +
        				"primary key (expenseRecId, positionId))");
        		
        		database.execSQL("create table "+TABLE_PREFIX+"ExpenseLog (" +
        				"id int not null, " +
        				"uploadDatetime dateTime, " +
        				"primary key (id))");
        		
        		database.execSQL("create table if not exists "+TABLE_PREFIX+"ExpenseLogRecord (" +
        				"expenseLogId int not null, " +
        				"expenseRecId int not null, " +
        				"primary key (expenseLogId, expenseRecId))");
        		
        		// Lets an upload request name an expense log as well as a position log, as
        		// addUploadRequest writes both.
        		database.execSQL("alter table "+TABLE_PREFIX+"UploadRequest add expenseLogId int default null");
            }

            if (oldVersion < 3) {
            	database.execSQL("create table "+TABLE_PREFIX+"AttributePreset (" +
            			"setId int not null, " +
            			"qualifier varchar(255), " +
            			"enum int not null, " +
            			"name varchar(255), " +
            			"attrs varchar(4096), " +
            			"primary key (setId, qualifier, enum))");
            }
            
            // Existing legs need a value for the new NOT NULL column, so the default 0 fills them.
            if (oldVersion < 4) {
            	database.execSQL("alter table "+TABLE_PREFIX+"JourneyLeg add estimateDistanceFlag tinyint(1) not null default 0");
            }
        }
    }
    
}
