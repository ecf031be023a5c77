/*
 * Runs a background thread that fills in address names for stored positions, in cycles of at most
 * 20 lookups. Each cycle reads id and coordinate rows from the untaggedPositions query,
 * reverse-geocodes them one by one, writes each non-empty address as a position tag, then waits 30
 * seconds. It ends when a cycle finds no rows or when stop interrupts the wait, and
 * Callbacks.onExit then runs on the worker thread.
 */
package co.uk.synedex.android.phonetrack;

import android.content.Context;
import android.database.Cursor;
import android.location.Geocoder;

import java.io.IOException;
import java.util.ArrayList;

/**************************************************************************
 * GeocoderProcess
 **************************************************************************/
public class GeocoderProcess {
	private static final int MAX_REQUESTS_PER_CYCLE = 20;
	private static final int CYCLE_PERIOD = 30; // Seconds

	public interface Callbacks {
		public void onExit();
	}
	
	private Callbacks _callbacks = null;
	private Context _context = null;
	private Thread _thread = null;
	private Geocoder _geocoder = null;
	
	public GeocoderProcess(Callbacks callbacks, Context context) {
		_callbacks = callbacks;
		_context = context.getApplicationContext();
		_geocoder = new Geocoder(_context);
	}
	
	public void start() {
		// Fail if we could not initialise geocoder
		if(_geocoder == null) return;
		
		_thread = new Thread() {
			public void run() {
				UncaughtExceptionLogger.use();
				GeocoderProcess.this.main();
				// Cleared before onExit so that a later stop finds null and does not interrupt a
				// finished thread.
				_thread = null;
				_callbacks.onExit();
			}
		};
		
		_thread.start();
	}
	
	public void stop() {
		if(_thread != null) _thread.interrupt();
	}	

	/**
	 * synchronized is required because wait needs this object's monitor to be held.
	 */
	private synchronized void main() {
		while(true) { // This will exit once there are no untagged positions left
			DatabaseAccessor fetcher = new DatabaseAccessor(_context);
			PropertySet properties = new PropertySet();
			properties.set("limit", MAX_REQUESTS_PER_CYCLE);
			Cursor cursor = fetcher.getCursor("untaggedPositions", properties);
			ArrayList<Integer> idList = new ArrayList<Integer>();
			ArrayList<CoordPair> coordPairs = new ArrayList<CoordPair>();
			if(cursor.moveToFirst()) {
				do {
					idList.add(cursor.getInt(0));
					// Column 0 is the row id; columns 1 and 2 are passed to getFromLocation as
					// latitude and longitude.
					coordPairs.add(new CoordPair(cursor.getDouble(1), cursor.getDouble(2)));
				}
				while(cursor.moveToNext());
			}
			fetcher.closeCursor(cursor);
			fetcher.close();
			
			// Exit if nothing to tag
			if(idList.size() == 0) return;
			
			// Process untagged entries
			for(int i = 0; i < idList.size(); i++) {
				Integer id = idList.get(i);
				
				CoordPair coordPair = coordPairs.get(i);
				String name = null;
				// An I/O failure or out-of-range coordinate abandons the rest of this cycle's rows
				// and goes straight to the wait.
				try {
					name = Nav.addressLine(
						_geocoder.getFromLocation(coordPair.x(), coordPair.y(), 1));
				}
				catch(IOException | IllegalArgumentException e) {
					// Not much we can do here, end this cycle
					break;
				}
				if(name != null && name.length() > 0) {
					// Write to database
					DatabaseAccessor writer = new DatabaseAccessor(_context);
					writer.setTransaction(true);
					writer.addPositionTag(name, id);
					writer.close();
				}
			}
			
			// Yield
			try {
				// 30 times 1000 gives a 30000 ms wait; an interrupt from stop ends it early with
				// InterruptedException.
				wait(CYCLE_PERIOD * 1000);
			}
			catch(InterruptedException e) {
				return; // No problem
			}
		}
	}
}
