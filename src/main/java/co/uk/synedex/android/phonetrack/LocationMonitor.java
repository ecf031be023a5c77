/*
 * Follows the device's GPS position through Android's LocationManager, passes every fix to a
 * Callbacks receiver, and picks which fixes count as recorded points using minimum time and
 * distance intervals taken from shared preferences. activate registers a location listener and a
 * GPS status listener and starts a no-fix timer on a Handler. Gaining or losing a fix goes through
 * setFixState, which posts status text and starts or stops that timer. Each location goes through
 * updateLocation, which adds up distance, decides about recording, stores the latest position as
 * JSON under "currentLocation", and stamps the clock that the satellite-status handler checks for
 * timeouts. deactivate depends on the manager and listeners that activate sets up.
 */
package co.uk.synedex.android.phonetrack;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationMonitor
{
/**
 * Receiver of status text, of every location with its recording decision, and of the GPS provider
 * being disabled.
 */
public interface Callbacks
{
	/**
	 * audible is true only when both the audible preference and the runtime switch set through
	 * setAudibleStatusIsEnabled are on.
	 */
	void notifyStatus(CharSequence status, boolean audible);
	/**
	 * Altitude, speed, bearing and accuracy are null when the Location lacks them; distance is in
	 * metres since the last recorded point; isRecording marks a point to be recorded.
	 */
	void onUpdateLocation(long time, double latitude, double longitude, Float altitude,
		float distance, Float speed, Float bearing, Float accuracy, int nSatellites, boolean isRecording);
	/**
	 * Called only when the disabled provider is the GPS provider.
	 */
	void onDisabled();
}
	
/**
 * Index of the matching string in R.array.awaitingPositionFixNotificationRepeatIntervals; the
 * index, not the text, selects the number of seconds.
 */
private static final int AWAITING_POSITION_FIX_REPEAT_INTERVAL_OFF = 0;
private static final int AWAITING_POSITION_FIX_REPEAT_INTERVAL_5_S = 1;
private static final int AWAITING_POSITION_FIX_REPEAT_INTERVAL_15_S = 2;
private static final int AWAITING_POSITION_FIX_REPEAT_INTERVAL_30_S = 3;
private static final int AWAITING_POSITION_FIX_REPEAT_INTERVAL_1_M = 4;
private static final int AWAITING_POSITION_FIX_REPEAT_INTERVAL_5_M = 5;
private static final int AWAITING_POSITION_FIX_REPEAT_INTERVAL_15_M = 6;

/**
 * Indexes into R.array.minRecordingTimeIntervals; getMinRecordingTimeInterval turns a matched
 * index into seconds.
 */
private static final int MIN_RECORDING_TIME_INTERVAL_1_S  = 0;
private static final int MIN_RECORDING_TIME_INTERVAL_5_S  = 1;
private static final int MIN_RECORDING_TIME_INTERVAL_15_S = 2;
private static final int MIN_RECORDING_TIME_INTERVAL_1_M  = 3;
private static final int MIN_RECORDING_TIME_INTERVAL_5_M  = 4;
private static final int MIN_RECORDING_TIME_INTERVAL_15_M = 5;

/**
 * Indexes into R.array.minRecordingDistanceIntervals; getMinRecordingDistanceInterval turns a
 * matched index into metres.
 */
private static final int MIN_RECORDING_DISTANCE_INTERVAL_0   = 0;
private static final int MIN_RECORDING_DISTANCE_INTERVAL_1   = 1;
private static final int MIN_RECORDING_DISTANCE_INTERVAL_5   = 2;
private static final int MIN_RECORDING_DISTANCE_INTERVAL_10  = 3;
private static final int MIN_RECORDING_DISTANCE_INTERVAL_50  = 4;
private static final int MIN_RECORDING_DISTANCE_INTERVAL_100 = 5;
private static final int MIN_RECORDING_DISTANCE_INTERVAL_500 = 6;

private static final int NO_FIX_TIMER_INITIAL_DELAY = 5; // 5 seconds
private static final int LOCATION_CLOCK_TIMEOUT = 10; // 10 seconds

/**
 * Passed to requestLocationUpdates in milliseconds, with a minimum distance of 0, so updates are
 * limited by time alone.
 */
private static final int LOC_UPDATES_MIN_TIME = 1; // seconds

/////////////////////////////////////////////////////////////////////////////
// Member variables:
/////////////////////////////////////////////////////////////////////////////
private Context _context = null;
private Callbacks _callbacks = null;

private PreferencesAccessor _preferencesAccessor = null;
private SharedPreferences.OnSharedPreferenceChangeListener _preferencesChangeListener = null;

/**
 * These fields mirror shared preferences and are reloaded by refreshPreferences whenever any
 * preference changes.
 */
private boolean _audiblePositionFixStatusNotification = false;
private String _awaitingPositionFixMessage = null;
private String _awaitingPositionFixNotificationRepeatInterval = null;
private String _positionLoggingInProgressMessage = null;
private String _lostPositionFixMessage = null;
private String _minRecordingTimeInterval = null;
private String _minRecordingDistanceInterval = null;
private String _minA_GPS_Interval = null;

private LocationManager _locManager = null;
private LocationListener _locListener = null;
/**
 * Read only to decide whether a status change is worth logging.
 */
private boolean _locAvailable = false;
private GpsStatus.Listener _gpsListener = null;

private boolean _hasFix = false;
private Handler _handler = null;
/**
 * Non-null from startNoFixTimer until stopNoFixTimer; setFixState checks it so that a loss of fix
 * does not start a second timer.
 */
private Runnable _noFixTimerTask = null;

/**
 * Null until the first location after construction; updateLocation uses that to tell the first fix
 * from later ones.
 */
private Location _prevLoc = null;
/**
 * SystemClock.elapsedRealtime() when the last location arrived, compared against
 * LOCATION_CLOCK_TIMEOUT by the satellite-status handler.
 */
private long _prevLocClockTime;
/**
 * Latest location that passed the time condition but not the distance condition, stored with the
 * distance and satellite count it had then.
 */
private Location _prevLocByTimeCond = null;
private float _prevLocByTimeCondDistance;
private int _prevLocByTimeCondN_Satellites;
/**
 * The candidate that _prevLocByTimeCond replaced, used when the newer candidate is too close in
 * time to the point being recorded.
 */
private Location _predPrevLocByTimeCond = null;
private float _predPrevLocByTimeCondDistance;
private int _predPrevLocByTimeCondN_Satellites;
/**
 * Fix time in milliseconds of the last recorded point; it starts at 0 and changes only when a
 * point is recorded.
 */
private long _prevUTC_time = 0;
/**
 * Metres covered since the last recorded point.
 */
private float _distance;
// Whether the run before this activation ended without being deactivated.
private boolean _previousRunActive;
private boolean _loggingIsEnabled;
private boolean _audibleStatusIsEnabled;
private boolean _requestA_GPS_enabled;

/**
 * Loads preferences and registers the change listener right away; the Handler is bound to the
 * calling thread's Looper, so the no-fix timer runs on that thread.
 */
public LocationMonitor(Callbacks callbacks, Context context)
{
	_callbacks = callbacks;
	_context = context;
	getPreferences();

	_loggingIsEnabled = Logger.isEnabled(Logger.LOCATION_EVENTS_MASK, _context);
	_audibleStatusIsEnabled = true;
	// A-GPS requests stay off until the no-fix timer fires for the first time.
	_requestA_GPS_enabled = false;

	_handler = new Handler();

	_prevLoc = null;
	_prevLocByTimeCond = null;
	_predPrevLocByTimeCond = null;
}

public void setAudibleStatusIsEnabled(boolean audibleStatusIsEnabled) { _audibleStatusIsEnabled = audibleStatusIsEnabled; }

public void notifyStatus(CharSequence status)
{
	_callbacks.notifyStatus(status, _audiblePositionFixStatusNotification && _audibleStatusIsEnabled);
}

private void log(String msg)
{
	if (_loggingIsEnabled) Logger.log(msg, Logger.USAGE);
	else Log.i("PhoneTrack", msg);
}

/**
 * Defaults are audible on and empty strings; an interval string that matches no array entry makes
 * the interval getters return -1.
 */
private void refreshPreferences(SharedPreferences sharedPreferences)
{
	_audiblePositionFixStatusNotification = sharedPreferences.getBoolean("audiblePositionFixStatusNotification", true);
	_awaitingPositionFixMessage = sharedPreferences.getString("awaitingPositionFixMessage", "");
	_awaitingPositionFixNotificationRepeatInterval = sharedPreferences.getString("awaitingPositionFixNotificationRepeatInterval", "");
	_positionLoggingInProgressMessage = sharedPreferences.getString("positionLoggingInProgressMessage", "");
	_lostPositionFixMessage = sharedPreferences.getString("lostPositionFixMessage", "");
	_minRecordingTimeInterval = sharedPreferences.getString("minRecordingTimeInterval", "");
	_minRecordingDistanceInterval = sharedPreferences.getString("minRecordingDistanceInterval", "");
	_minA_GPS_Interval = sharedPreferences.getString("minA_GPS_requestInterval", "");
}

/**
 * The listener reloads every field on any key change, not only the changed key.
 */
private void getPreferences()
{
	_preferencesAccessor = new PreferencesAccessor(_context);

	_preferencesChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener()
		{
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
			{
				refreshPreferences(sharedPreferences);
			}
		};
	_preferencesAccessor.registerOnChangeListener(_preferencesChangeListener);
	
	refreshPreferences(_preferencesAccessor.preferences());
}

// Returns the repeat interval in seconds
private int getAwaitingPositionFixNotificationRepeatInterval()
{
	// The preference holds the displayed string, and its position in the array gives the seconds;
	// for example, a match at index 3 returns 30. The result is -1 when nothing matches.
	String [] intervals = _context.getResources().getStringArray(R.array.awaitingPositionFixNotificationRepeatIntervals);
	for (int i = 0; i < intervals.length; i++)
		if (intervals[i].equals(_awaitingPositionFixNotificationRepeatInterval))
			switch (i)
			{
			case AWAITING_POSITION_FIX_REPEAT_INTERVAL_OFF: return 0;
			case AWAITING_POSITION_FIX_REPEAT_INTERVAL_5_S: return 5;
			case AWAITING_POSITION_FIX_REPEAT_INTERVAL_15_S: return 15;
			case AWAITING_POSITION_FIX_REPEAT_INTERVAL_30_S: return 30;
			case AWAITING_POSITION_FIX_REPEAT_INTERVAL_1_M: return 60;
			case AWAITING_POSITION_FIX_REPEAT_INTERVAL_5_M: return 300;
			case AWAITING_POSITION_FIX_REPEAT_INTERVAL_15_M: return 900;
			}

	return -1;
}

/**
 * Returns seconds, or -1 when nothing matches, in which case the time condition in updateLocation
 * holds for any non-negative elapsed time. For example, a match at index 3 returns 60.
 */
public int getMinRecordingTimeInterval()
{
	String [] intervals = _context.getResources().getStringArray(R.array.minRecordingTimeIntervals);
	for (int i = 0; i < intervals.length; i++)
		if (intervals[i].equals(_minRecordingTimeInterval))
		{
			if (i == MIN_RECORDING_TIME_INTERVAL_1_S) return 1;
			if (i == MIN_RECORDING_TIME_INTERVAL_5_S) return 5;
			if (i == MIN_RECORDING_TIME_INTERVAL_15_S) return 15;
			if (i == MIN_RECORDING_TIME_INTERVAL_1_M) return 60;
			if (i == MIN_RECORDING_TIME_INTERVAL_5_M) return 300;
			if (i == MIN_RECORDING_TIME_INTERVAL_15_M) return 900;
		}

	return -1;
}

/**
 * Returns metres, or -1 when nothing matches, in which case any non-negative accumulated distance
 * meets the distance condition.
 */
private int getMinRecordingDistanceInterval()
{
	String [] intervals = _context.getResources().getStringArray(R.array.minRecordingDistanceIntervals);
	for (int i = 0; i < intervals.length; i++)
		if (intervals[i].equals(_minRecordingDistanceInterval))
			switch (i)
			{
			case MIN_RECORDING_DISTANCE_INTERVAL_0: return 0;
			case MIN_RECORDING_DISTANCE_INTERVAL_1: return 1;
			case MIN_RECORDING_DISTANCE_INTERVAL_5: return 5;
			case MIN_RECORDING_DISTANCE_INTERVAL_10: return 10;
			case MIN_RECORDING_DISTANCE_INTERVAL_50: return 50;
			case MIN_RECORDING_DISTANCE_INTERVAL_100: return 100;
			case MIN_RECORDING_DISTANCE_INTERVAL_500: return 500;
			}

	return -1;
}

/**
 * Messages are sent only on transitions, so repeated calls with the same value stay silent. A loss
 * starts the no-fix timer even when there was no earlier fix, unless a timer is already pending.
 */
private void setFixState(boolean hasFix)
{
	if (hasFix == true)
	{
		if (_hasFix == false)
		{
			log("GPS lock acquired");
			stopNoFixTimer();
			notifyStatus(_positionLoggingInProgressMessage);
		}
	}
	else
	{
		if (_hasFix == true)
		{
			log("GPS lock lost");
			notifyStatus(_lostPositionFixMessage);
		}
		if (_noFixTimerTask == null)
			startNoFixTimer();
	}
	_hasFix = hasFix;
}

public boolean hasFix() { return _hasFix; }

/**
 * The timer first fires after NO_FIX_TIMER_INITIAL_DELAY seconds. If it does not repost itself,
 * _noFixTimerTask stays non-null, so later losses of fix do not restart it until stopNoFixTimer
 * clears it.
 */
private void startNoFixTimer()
{
	_noFixTimerTask = new Runnable()
		{
			public void run()
			{
				_requestA_GPS_enabled = true;
				requestA_GPS();
				notifyStatus(_awaitingPositionFixMessage);
				// The task reposts itself, so notifications repeat until stopNoFixTimer removes
				// it. An interval of 0 ("Continuously") or an unmatched preference (-1) posts the
				// status once and does not repeat it.
				int repeatInterval = getAwaitingPositionFixNotificationRepeatInterval();
				if (repeatInterval > 0)
					_handler.postDelayed(this, repeatInterval*1000);
            	}
		};
	_handler.postDelayed(_noFixTimerTask, NO_FIX_TIMER_INITIAL_DELAY*1000L);
}

/**
 * removeCallbacks works because the task reposts the same Runnable object that is held in
 * _noFixTimerTask.
 */
private void stopNoFixTimer()
{
	if (_noFixTimerTask != null)
	{
		_handler.removeCallbacks(_noFixTimerTask);
		_noFixTimerTask = null;
	}
}

private void updateLocation(Location loc)
{
	long time = loc.getTime();

	// On the first fix after activation, distance is resumed from the location persisted by a
	// previous run, but only if that run was not deactivated; otherwise it starts at zero. A
	// malformed stored value is logged and leaves the distance unchanged.
	if (_prevLoc == null)
	{
		String currentLocation = null;
		if (_previousRunActive)
			currentLocation = _preferencesAccessor.getString("currentLocation");

		if (currentLocation == null)
			_distance = 0f;
		else
		{
			try
			{
				JSONObject jCurrentLocation = new JSONObject(currentLocation);
				double lat = jCurrentLocation.getDouble("latitude");
				double lng = jCurrentLocation.getDouble("longitude");

				float[] result = new float[3];
				// The distance is set, not added, to the gap in metres between the stored position
				// and this first fix.
				Location.distanceBetween(lat, lng, loc.getLatitude(), loc.getLongitude(), result);
				_distance = result[0];
			}
			catch (JSONException e)
			{
				Logger.log("LocationMonitor::updateLocation: JSONException", Logger.ERROR);
			}
		}
	}
	else _distance += loc.distanceTo(_prevLoc);

	// If the location source provides a value for the number of satellites, use that.
	int nSatellites;
	// The extras count is preferred over getNSatellites, which counts satellites from the GPS
	// status.
	Bundle extras = loc.getExtras();
	if ((extras != null) && extras.containsKey("satellites"))
		nSatellites = extras.getInt("satellites");
	else
		nSatellites = getNSatellites();

	// Integer division truncates, so with a 15 s minimum, 14.9 s elapsed gives 14 and fails. The
	// first location always passes both conditions.
	boolean timeCond = ((_prevLoc == null) || ((time - _prevUTC_time)/1000 >= getMinRecordingTimeInterval()));
	// Because && binds tighter than ||, distCond is true after the first fix only when timeCond is
	// too. For example, with a 10 m minimum and 7 m covered, only timeCond holds and the location
	// becomes a candidate.
	boolean distCond = ((_prevLoc == null) || timeCond && (_distance >= getMinRecordingDistanceInterval()));

	if (timeCond && distCond)
	{
		/**
		 * When both conditions are satisfied, the pending 'prevLocByTimeCond' location is recorded first,
		 * or its predecessor if 'prevLocByTimeCond' is less than the minimum recording time interval
		 * before the current location.
		 **/ 
		Location pred0 = _prevLocByTimeCond;
		// Defaults to the latest candidate together with its distance and satellite count.
		float pred0_distance = _prevLocByTimeCondDistance;
		int pred0_nSatellites = _prevLocByTimeCondN_Satellites;
		if (_prevLocByTimeCond != null)
		{
			// For example, with a 15 s minimum, a candidate at t=100 s and the current fix at
			// t=110 s gives 10 < 15, so the older predecessor is recorded instead.
			if ((time - _prevLocByTimeCond.getTime())/1000 < getMinRecordingTimeInterval())
			{
				pred0 = _predPrevLocByTimeCond;
				pred0_distance = _predPrevLocByTimeCondDistance;
				pred0_nSatellites = _predPrevLocByTimeCondN_Satellites;
			}

			if (pred0 != null)
			{
				// The earlier point is sent as recorded before the current location, with its own
				// accumulated distance.
				_callbacks.onUpdateLocation
					(
						pred0.getTime(),
						pred0.getLatitude(),
						pred0.getLongitude(),
						pred0.hasAltitude() ? Float.valueOf((float)pred0.getAltitude()) : null,
						pred0_distance,
						pred0.hasSpeed()    ? Float.valueOf(pred0.getSpeed()) : null,
						pred0.hasBearing()  ? Float.valueOf(pred0.getBearing()) : null,
						pred0.hasAccuracy() ? Float.valueOf(pred0.getAccuracy()) : null,
						pred0_nSatellites,
						true
					);
		
				// Leaves only the leg after the earlier point for the current location. For
				// example, 55 m minus a candidate at 40 m reports 15 m.
				_distance -= pred0_distance;
			}
		}

		// The next time condition is measured from this fix time, and both candidate slots are
		// emptied so no stale point is recorded later.
		_prevUTC_time = time;
		_prevLocByTimeCond = null;
		_predPrevLocByTimeCond = null;
	}
	else if (timeCond)
	{
		// The location meets the time interval constraint but not the distance condition,
		// so it is kept here as a candidate for later recording
		/**
		 * Update 'prevLocByTimeCond' with current location *ONLY* if:
		 *	- If 'prevLocByTimeCond' is null or:
		 *	- If 'prevLocByTimeCond' is not null and the time interval between that location and the current one is at least the minimum recording time interval.
		 */
		if ((_prevLocByTimeCond == null) || ((time - _prevLocByTimeCond.getTime())/1000 >= getMinRecordingTimeInterval()))
		{
			// Shifts the old candidate into the predecessor slot before storing the current
			// location.
			_predPrevLocByTimeCond = _prevLocByTimeCond;
			_predPrevLocByTimeCondDistance = _prevLocByTimeCondDistance;
			_predPrevLocByTimeCondN_Satellites = _prevLocByTimeCondN_Satellites;
			_prevLocByTimeCond = loc;
			_prevLocByTimeCondDistance = _distance;
			_prevLocByTimeCondN_Satellites = nSatellites;
		}
	}

	// Every location is reported; only those meeting both conditions are flagged for recording.
	_callbacks.onUpdateLocation
		(
			time,
			loc.getLatitude(),
			loc.getLongitude(),
			loc.hasAltitude() ? Float.valueOf((float)loc.getAltitude()) : null,
			_distance,
			loc.hasSpeed()    ? Float.valueOf(loc.getSpeed()) : null,
			loc.hasBearing()  ? Float.valueOf(loc.getBearing()) : null,
			loc.hasAccuracy() ? Float.valueOf(loc.getAccuracy()) : null,
			nSatellites,
			timeCond && distCond
		);

	// Cleared after reporting, so the next leg starts at this recorded point.
	if (timeCond && distCond) _distance = 0;

	// latitude and longitude are read back by updateLocation on the first fix of a later
	// activation when the run before it was not deactivated.
	PropertySet props = new PropertySet();
	props.set("prevTime", time);
	props.set("latitude",  loc.getLatitude());
	props.set("longitude", loc.getLongitude());
	JSONObject jCurrentLocation = new JSONObject(props.asMap());
	_preferencesAccessor.putString("currentLocation", jCurrentLocation.toString());

	_prevLoc = loc;
	// Clock time rather than fix time, so the timeout check does not depend on the GPS clock.
	_prevLocClockTime = SystemClock.elapsedRealtime();
}

/**
 * Counts only satellites used in the fix; returns 0 without a manager or GPS status.
 */
private int getNSatellites()
{
	int nSatellites = 0;
	if (_locManager != null)
	{
		GpsStatus status = _locManager.getGpsStatus(null);
		if (status != null)
		{
			for (Iterator<GpsSatellite> it = status.getSatellites().iterator(); it.hasNext();)
				if (it.next().usedInFix()) nSatellites++;
		}
	}
	return nSatellites;
}

/**
 * True only when at least one satellite has an almanac and every listed satellite has ephemeris,
 * so an empty satellite list gives false. It calls _locManager directly, which is why requestA_GPS
 * checks _locManager before calling it.
 */
private boolean hasGPSAlmanacAndEphemeris()
{
	boolean hasAlmanac = false;
	int nWithEphemeris = 0;
	int nSatellites = 0;
	for (GpsSatellite s : _locManager.getGpsStatus(null).getSatellites())
		{
			if (!hasAlmanac && s.hasAlmanac()) hasAlmanac = true;
			if (s.hasEphemeris()) nWithEphemeris++;
			nSatellites++;
		}
	return hasAlmanac && (nWithEphemeris == nSatellites);
}


/**
 * The preference is in minutes; for example, "30" gives 1,800,000 ms between requests. An empty
 * value leaves it at 0, which disables requests.
 */
public synchronized void requestA_GPS()
{
	Long timeOfLastGPS_A_Request = _preferencesAccessor.getLong("timeOfLastGPS_A_Request");
	long minA_GPS_RequestMS = 0;
	if ((_minA_GPS_Interval != null) && (_minA_GPS_Interval.length() > 0))
		minA_GPS_RequestMS = Long.parseLong(_minA_GPS_Interval)*60*1000;
	if (
		(minA_GPS_RequestMS > 0) && _requestA_GPS_enabled && (_locManager != null) && !hasGPSAlmanacAndEphemeris() &&
		((timeOfLastGPS_A_Request == null) || (System.currentTimeMillis() >= (timeOfLastGPS_A_Request + minA_GPS_RequestMS)))
	)
	{
		Bundle bundle = new Bundle();
		try
		{
			log("Force A-GPS");
			// Sends the extra command to the GPS provider with an empty Bundle; a failure is only
			// logged.
			_locManager.sendExtraCommand(LocationManager.GPS_PROVIDER, "force_xtra_injection", bundle);
		}
		catch (Exception ex)
		{
			log("Unable to request A-GPS");
		}
		Log.i("PhoneTrack", "Forced A-GPS");
		// The toast and the stored request time follow even when the command threw, so the minimum
		// interval is counted from this attempt.
		Toast.makeText(_context.getApplicationContext(), "GPS Assistance Requested...", Toast.LENGTH_SHORT).show();

		_preferencesAccessor.putLong("timeOfLastGPS_A_Request", System.currentTimeMillis());
	}
}


/**
 * Requests GPS updates every LOC_UPDATES_MIN_TIME seconds with no distance minimum, and clears the
 * fix state so the awaiting message appears after the timer's initial delay unless a fix arrives
 * first.
 */
public void activate()
{
	_locManager = (LocationManager)_context.getSystemService(Context.LOCATION_SERVICE);

	_locListener = new LocationListener()
	{
		public void onLocationChanged(Location location)
		{
			if (location != null)
			{
				try
				{
					// The fix state is set first, so the logging-in-progress status comes before
					// the location callback. _locAvailable is set only if updateLocation does not
					// throw.
					setFixState(true);
					updateLocation(location);
					_locAvailable = true;
				}
				catch (NullPointerException ex)
				{
					log("onLocationChanged: Null pointer exception");
					Logger.log("onLocationChanged: Null pointer exception", Logger.ERROR);
					// A NullPointerException from either step is logged with its stack trace
					// instead of reaching the location manager.
					String msg = null;
					try
					{
						Writer writer = new StringWriter();
						PrintWriter printWriter = new PrintWriter(writer);
						ex.printStackTrace(printWriter);
						printWriter.flush();
						msg = writer.toString();
						writer.close();
					}
					catch (IOException e) {}
					Logger.log(msg, Logger.ERROR);
				}
			}
		}

		public void onProviderDisabled(String provider)
		{
			if (LocationManager.GPS_PROVIDER.equals(provider)) _callbacks.onDisabled();
			_locAvailable = false;
		}

		// An enabled provider is not yet treated as available; a later status or location sets
		// that.
		public void onProviderEnabled(String provider)
		{
			_locAvailable = false;
		}

		// AVAILABLE counts as gaining a fix and the other two known states as losing it. The first
		// and third log only when availability changes.
		public void onStatusChanged(String provider, int status, Bundle extras)
		{
			switch (status)
			{
			case LocationProvider.AVAILABLE:
				setFixState(true);
				if (!_locAvailable) log("LocationListener:onStatusChanged: Available");
				_locAvailable = true;
				break;
			case LocationProvider.OUT_OF_SERVICE:
				setFixState(false);
				log("LocationListener:onStatusChanged: Out of service");
				_locAvailable = false;
				break;
			case LocationProvider.TEMPORARILY_UNAVAILABLE:
				setFixState(false);
				if (_locAvailable) log("LocationListener:onStatusChanged: Temporarily unavailable");
				_locAvailable = false;
				break;
			default:
				log("LocationListener:onStatusChanged: unknown: " + status);
				break;
			}
		}
	};

	_locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOC_UPDATES_MIN_TIME*1000L, 0, _locListener);
	Log.i("PhoneTrack", "Request location updates, min time = " + LOC_UPDATES_MIN_TIME*1000 + ", min distance = " + 0);

	_gpsListener = new GpsStatus.Listener()
	{
		public void onGpsStatusChanged(int event)
		{
			// _locManager is null after deactivate, so late callbacks do nothing.
			if (_locManager != null)
			{
				GpsStatus status = _locManager.getGpsStatus(null);

				switch (event)
				{
					case GpsStatus.GPS_EVENT_STARTED:
						log("onGpsStatusChanged(): Started");
						break;
					case GpsStatus.GPS_EVENT_FIRST_FIX:
						// getTimeToFirstFix reports milliseconds from GPS start to the first fix.
						log("onGpsStatusChanged(): time to first fix in ms = " + status.getTimeToFirstFix());
						break;
					case GpsStatus.GPS_EVENT_STOPPED:
						setFixState(false);
						log("onGpsStatusChanged(): Stopped");
						break;
					// Satellite status is delivered repeatedly while GPS runs; it declares the fix lost
					// when no location has arrived for LOCATION_CLOCK_TIMEOUT seconds.
					case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
						if ((_prevLoc != null) && (SystemClock.elapsedRealtime() - _prevLocClockTime >= LOCATION_CLOCK_TIMEOUT*1000L))
							setFixState(false);
						break;
					default:
						log("onGpsStatusChanged(): Unexpected");
						break;
				}
			}
		}
	};
	// Reset before the timer starts so the first location counts as acquiring a fix.
	_hasFix = false;
	startNoFixTimer();
	_locManager.addGpsStatusListener(_gpsListener);

	// Marks the monitor as active, so that if this run is never deactivated the next one resumes
	// distance from the stored current location; deactivate removes the flag.
	_previousRunActive = _preferencesAccessor.getBoolean("locationMonitorActive");
	_preferencesAccessor.putBoolean("locationMonitorActive", true);
}

/**
 * Stops the timer and removes both listeners and the preference listener before clearing the
 * manager. Removing the flag makes the next activation start distance at zero.
 */
public void deactivate()
{
	stopNoFixTimer();
	_locManager.removeUpdates(_locListener);
	_locManager.removeGpsStatusListener(_gpsListener);

	if (_preferencesAccessor != null)
		_preferencesAccessor.unregisterOnChangeListener(_preferencesChangeListener);
	_locManager = null;

	_preferencesAccessor.remove("locationMonitorActive");
}

}
