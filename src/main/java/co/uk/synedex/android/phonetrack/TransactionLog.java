package co.uk.synedex.android.phonetrack;

import android.content.Context;
import android.database.Cursor;
import android.util.Xml;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The transaction log (JLD_Transaction) records changes to places and attribute values so that
 * they can be synchronised with the server.
 */
public class TransactionLog
{
	/**
	 * Synchronises the transaction log with the server: the local log is exported, a sync is
	 * begun, the local log is uploaded, the server's log (its transactions from other devices
	 * since the last sync) is downloaded, the sync is committed, and only then is the downloaded
	 * log applied locally (without logging) and the local log emptied. Applying after the commit
	 * means a failed commit never leaves server changes applied twice.
	 *
	 * A state machine like SyneDexDataUploader: proceed is called again on the same object after a
	 * failure. Every failure starts again from the export and BEGIN, because the server may have
	 * dropped the open sync (a newer beginSync replaces it) and the loaders belong to the
	 * SyneDexServer that made them. So each call of proceed makes a server call before it can
	 * return false.
	 */
	public static class SyncProcess
	{
		public static final String UPLOAD_FILENAME = "transactionLog.xml";
		public static final String DOWNLOAD_FILENAME = "serverTransactionLog.xml";
		// Server time of the last completed sync, sent with the next beginSync
		private static final String SYNC_DATE_TIME_KEY = "syncDateTime";
		private static final int BEGIN_STATE = 1;
		private static final int UPLOAD_STATE = 2;
		private static final int DOWNLOAD_STATE = 3;
		private static final int COMMIT_STATE = 4;

		private TransactionLogWriter.Callbacks _preparationCallbacks;
		private SyneDexServer.Callbacks _transferCallbacks;
		private Context _context;
		private int _state = 0;

		private String _pathname = null;
		private int _userId;
		private int _nBytes;
		private String _syncDateTime = null;

		private SyneDexServer.FileLoader _fileLoader = null;
		private PlaceHelper _placeHelper = null;

		public SyncProcess(TransactionLogWriter.Callbacks preparationCallbacks, SyneDexServer.Callbacks transferCallbacks, Context context)
		{
			_preparationCallbacks = preparationCallbacks;
			_transferCallbacks = transferCallbacks;
			_context = context;
		}

		/**
		 * Exports the local transaction log to UPLOAD_FILENAME and starts at BEGIN.
		 */
		public boolean init()
		{
			_state = BEGIN_STATE;
			_fileLoader = null;
			_pathname = FileUtils.applicationDirectory(_context);
			if (!FileUtils.ensureFileExists(_pathname + "/" + UPLOAD_FILENAME))
				return false;

			DatabaseAccessor db = new DatabaseAccessor(_context);
			try
			{
				// The false argument overwrites rather than appends, so a re-export replaces the
				// file from an earlier try.
				BufferedWriter fileWriter = new BufferedWriter(new FileWriter(new File(_pathname, UPLOAD_FILENAME), false));
				new TransactionLogWriter(fileWriter, _preparationCallbacks).export(db);
				fileWriter.close();
			}
			catch (IOException ex)
			{
				db.close();
				Logger.log("TransactionLog: error writing " + UPLOAD_FILENAME + ": " + ex.getMessage(), Logger.ERROR);
				return false;
			}
			db.close();
			return true;
		}

		public boolean proceed(SyneDexServer server)
		{
			// Each state falls through to the next on success. The loop ends only at commit, at a
			// failure, or in state 0.
			for (;;)
			{
				switch (_state)
				{
				case BEGIN_STATE:
					if (!begin(server))
						return restart();
					_fileLoader = server.uploadTransactionLog(_pathname + "/" + UPLOAD_FILENAME, _userId, _transferCallbacks);
					if (!_fileLoader.init())
						return restart();
					_state = UPLOAD_STATE;
					break;
				case UPLOAD_STATE:
					if (!_fileLoader.proceed(server))
						return restart();
					// Dropping the finished loader makes getProgress show 0 between the upload and
					// the download.
					_fileLoader = null;
					// COMMIT is set first, so when the server's log is empty (nBytes 0) the loop
					// goes straight from upload to commit.
					_state = COMMIT_STATE;
					// The server sends a zero size only if it has no log to send at all
					if (_nBytes > 0)
					{
						_fileLoader = server.downloadTransactionLog(_pathname + "/" + DOWNLOAD_FILENAME, _nBytes, _userId, _transferCallbacks);
						if (!_fileLoader.init())
							return restart();
						_state = DOWNLOAD_STATE;
					}
					break;
				case DOWNLOAD_STATE:
					if (!_fileLoader.proceed(server))
						return restart();
					_state = COMMIT_STATE;
					break;
				case COMMIT_STATE:
					// Commit comes before apply. A failed commit leaves nothing applied and
					// nothing emptied, so the retry downloads the same log again.
					if (!server.commitSync(_userId))
						return restart();
					apply();
					_state = 0;
					return true;
				// State 0 occurs before init and after a completed sync. proceed then does nothing
				// until init is called again.
				default:
					return false;
				}
			}
		}

		public int getProgress()
		{
			return (_fileLoader != null ? _fileLoader.getProgress() : 0);
		}

		/**
		 * Begins the sync; the reply carries userId, nBytes (compressed size of the server's log)
		 * and dateTime (to be sent with the next beginSync) as hidden inputs.
		 */
		private boolean begin(SyneDexServer server)
		{
			String page = server.beginSync(new PreferencesAccessor(_context).getString(SYNC_DATE_TIME_KEY));
			if (page == null)
				return false;
			String userId = server.parameter("userId", page);
			String nBytes = server.parameter("nBytes", page);
			_syncDateTime = server.parameter("dateTime", page);
			// All three values are needed. A missing one counts as a failed begin, and so does a
			// non-numeric userId or nBytes.
			if (userId == null || nBytes == null || _syncDateTime == null)
				return false;
			try
			{
				_userId = Integer.parseInt(userId);
				_nBytes = Integer.parseInt(nBytes);
			}
			catch (NumberFormatException e)
			{
				return false;
			}
			return true;
		}

		/**
		 * This re-exports the log and resets to BEGIN for the next call. It always reports failure
		 * to this call's caller.
		 */
		private boolean restart()
		{
			init();
			return false;
		}

		/**
		 * Applies the downloaded transactions without logging them, empties the local log (now
		 * held by the server) and keeps the server time of this sync, all in one database
		 * transaction. A transaction that cannot be read is logged and skipped.
		 */
		private void apply()
		{
			DatabaseAccessor db = new DatabaseAccessor(_context);
			db.setTransaction(true);
			if (_nBytes > 0)
			{
				InputStream in = null;
				try
				{
					in = new FileInputStream(new File(_pathname, DOWNLOAD_FILENAME));
					XmlPullParser parser = Xml.newPullParser();
					parser.setInput(in, "UTF-8");
					Map<String, String> transaction = null;
					// Each child element of a Transaction is stored under its tag name; a repeated
					// name keeps the last text. Elements outside a Transaction are ignored.
					// nextText leaves the parser on the child's end tag.
					for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
					{
						if (event == XmlPullParser.START_TAG)
						{
							if (parser.getName().equals("Transaction"))
								transaction = new HashMap<String, String>();
							else if (transaction != null)
								transaction.put(parser.getName(), parser.nextText());
						}
						else if (event == XmlPullParser.END_TAG && parser.getName().equals("Transaction"))
						{
							applyTransaction(db, transaction);
							transaction = null;
						}
					}
				}
				catch (IOException | XmlPullParserException e)
				{
					// A read error stops the parse. Transactions already applied stay applied, and
					// the local log is still emptied below.
					Logger.log("TransactionLog: cannot read " + DOWNLOAD_FILENAME + ": " + e.getMessage(), Logger.ERROR);
				}
				try
				{
					if (in != null)
						in.close();
				}
				catch (IOException e)
				{
				}
			}
			// The PlaceHelper is made lazily on this db by applyPlace, so it is closed before the
			// db.
			if (_placeHelper != null)
			{
				_placeHelper.close();
				_placeHelper = null;
			}
			db.truncate("Transaction");
			db.close();
			// The server time is stored only after the apply, so the next beginSync asks only for
			// later transactions.
			new PreferencesAccessor(_context).putString(SYNC_DATE_TIME_KEY, _syncDateTime);
		}

		private void applyTransaction(DatabaseAccessor db, Map<String, String> transaction)
		{
			String type = transaction.get("type");
			String objectType = transaction.get("objectType");
			try
			{
				// A missing "before" or "after" becomes null. Malformed JSON or a missing field
				// skips just this transaction.
				JSONObject before = (transaction.get("before") != null) ? new JSONObject(transaction.get("before")) : null;
				JSONObject after = (transaction.get("after") != null) ? new JSONObject(transaction.get("after")) : null;
				if ("Place".equals(objectType))
					applyPlace(db, type, before, after);
				else if ("AttrEnum".equals(objectType))
					applyAttr(db, false, type, before, after);
				else if ("AttrPairEnum".equals(objectType))
					applyAttr(db, true, type, before, after);
				else
					Logger.log("TransactionLog: unknown object type " + objectType, Logger.ERROR);
			}
			catch (JSONException e)
			{
				Logger.log("TransactionLog: skipped " + type + " " + objectType + ": " + e.getMessage(), Logger.ERROR);
			}
		}

		/**
		 * Places are matched by name, as the ids differ between devices.
		 */
		private void applyPlace(DatabaseAccessor db, String type, JSONObject before, JSONObject after) throws JSONException
		{
			if (_placeHelper == null)
				_placeHelper = new PlaceHelper(db);
			if (type.equals("Insert"))
			{
				JSONArray coords = after.getJSONArray("coords");
				_placeHelper.addPlace(after.getString("name"), placeType(after), coords.getDouble(0), coords.getDouble(1), (float) after.getDouble("radius"), false);
				return;
			}
			// Update and Delete find the place by its old name. A place not present here is
			// skipped.
			Integer placeId = db.getIntAssoc("id", "name", before.getString("name"), "Place");
			if (placeId == null)
				return;
			if (type.equals("Update"))
			{
				JSONArray coords = after.getJSONArray("coords");
				_placeHelper.updatePlace(placeId, after.getString("name"), placeType(after), coords.getDouble(0), coords.getDouble(1), (float) after.getDouble("radius"), false);
			}
			else if (type.equals("Delete"))
			{
				_placeHelper.removePlace(placeId, false);
			}
		}

		private static String placeType(JSONObject place) throws JSONException
		{
			// Both an absent key and a JSON null give null. getString on a JSON null would give
			// the text "null".
			return (place.has("type") && !place.isNull("type")) ? place.getString("type") : null;
		}

		/**
		 * Attribute values (AttrEnum: value; AttrPairEnum: fstValue and sndValue) are matched by
		 * value, as enums differ between devices. An insert takes the next local enum; an update
		 * is a reorder, moving the value to the position of the sender's target enum as
		 * ManageAttrValues/ManageAttrPairValues do.
		 */
		private void applyAttr(DatabaseAccessor db, boolean isPair, String type, JSONObject before, JSONObject after) throws JSONException
		{
			// Name and qualifier come from "before" when present, because only an Insert lacks it.
			String name = ((before != null) ? before : after).getString("name");
			String qualifier = ((before != null) ? before : after).getString("qualifier");
			if (type.equals("Insert"))
			{
				if (isPair)
					db.addAttrPairEnum(after.getString("fstValue"), after.getString("sndValue"), name, qualifier, db.maxAttrPairEnum(name, qualifier) + 1);
				else
					db.addAttrEnum(after.getString("value"), name, qualifier, db.maxAttrEnum(name, qualifier) + 1);
				return;
			}

			ArrayList<Integer> enums = new ArrayList<Integer>();
			ArrayList<String> fstValues = new ArrayList<String>();
			ArrayList<String> sndValues = new ArrayList<String>();
			if (isPair)
			{
				// Columns 0, 1 and 2 are the enum, first value and second value. The three lists
				// stay parallel by index, and the reorder below takes them in ascending enum
				// order.
				Cursor cursor = db.getAttrPairRangeCursor(name, qualifier);
				if (cursor.moveToFirst())
				{
					do
					{
						enums.add(cursor.getInt(0));
						fstValues.add(cursor.getString(1));
						sndValues.add(cursor.getString(2));
					}
					while (cursor.moveToNext());
				}
				db.closeCursor(cursor);
			}
			else
			{
				enums = db.getAttrEnumRange(name, qualifier);
				fstValues = db.getAttrRange(name, qualifier);
			}

			int from = -1;
			// Only the first matching value is used.
			for (int i = 0; i < enums.size() && from < 0; i++)
			{
				if (isPair ? (before.getString("fstValue").equals(fstValues.get(i)) && before.getString("sndValue").equals(sndValues.get(i)))
						: before.getString("value").equals(fstValues.get(i)))
					from = i;
			}
			if (from < 0)
				return;

			if (type.equals("Delete"))
			{
				if (isPair)
					db.removeAttrPairEnum(enums.get(from), name, qualifier);
				else
					db.removeAttrEnum(enums.get(from), name, qualifier);
			}
			else if (type.equals("Update"))
			{
				int toEnum = after.getInt("enum");
				// to is the first local position whose enum is at least the sender's target, or
				// else the last. With enums [1,2,4,5], a target of 3 gives position 2 and a target
				// of 9 gives position 3.
				int to = enums.size() - 1;
				for (int i = 0; i < enums.size(); i++)
				{
					if (enums.get(i) >= toEnum)
					{
						to = i;
						break;
					}
				}
				// The values between from and to each shift one step toward from, then the moved
				// value lands at to. Enums stay in place. With values [a,b,c,d], from 0 and to 2,
				// the result is [b,c,a,d]. With from 3 and to 1, it is [a,d,b,c]. When from equals
				// to, the value is rewritten unchanged.
				int dir = (to >= from) ? 1 : -1;
				for (int i = from + dir; ((dir > 0) ? (i <= to) : (i >= to)); i += dir)
					updateAttr(db, isPair, name, qualifier, enums.get(i - dir), fstValues.get(i), isPair ? sndValues.get(i) : null);
				updateAttr(db, isPair, name, qualifier, enums.get(to), fstValues.get(from), isPair ? sndValues.get(from) : null);
			}
		}

		private static void updateAttr(DatabaseAccessor db, boolean isPair, String name, String qualifier, int attrEnum, String fstValue, String sndValue)
		{
			if (isPair)
				db.updateAttrPairEnum(name, qualifier, attrEnum, fstValue, sndValue);
			else
				db.updateAttrEnum(name, qualifier, attrEnum, fstValue);
		}
	}
}
