package co.uk.synedex.android.phonetrack;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The rules the recording jobs rest on: JourneyState's leg start and end on speed, distance and
 * stationary time (driven through PositionLog as the Recorder drives it), and LocationMonitor's
 * minimum time and distance between logged fixes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingTest.TargetSdk30LocationManager.class)
public class RecordingRulesTest
{
	/**
	 * These must equal the numbers JourneyState saves under "state" in its JSON.
	 */
	private static final int INIT = 1, NO_JOURNEY = 2, MID_JOURNEY = 3, MID_JOURNEY_STOPPED = 4;

	private SharedPreferences _prefs;
	private PositionLog _log;
	/**
	 * The log's clock. record() moves it and the main looper's clock on by the same seconds.
	 */
	private long _time = 1709287200000L;
	private double _lat = 51.5;

	@Before
	public void setUp()
	{
		_prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	@Test
	public void legBeginsWhenTheFilteredSpeedOrTheDistancePassesTheStartThresholds() throws Exception
	{
		// A short interval keeps the return-to-start case below at 20 ticks instead of 300.
		_prefs.edit().putString("maxPositionRecordInterval", "20").commit();
		startLog();
		record(0, 0, 5);
		assertEquals(NO_JOURNEY, state());
		record(0, 0, 5);		// still standing: the candidate leg starts here instead
		record(20, 8, 0);
		assertEquals(NO_JOURNEY, state());
		idleFor(1);				// one tick of the speed filter: 0.25 x 8 m/s reaches the 2 m/s start speed
		assertEquals(MID_JOURNEY, state());
		_log.endJourneyLeg();
		// The query yields the leg's start record id. It is 2, the second standing record, not the
		// first.
		assertEquals(2, RecordingTest.count("select startPosRecId from JLD_JourneyLeg"));

		record(0, 0.5f, 5);		// slow, but 120 m from the reference point
		record(60, 0.5f, 5);
		assertEquals(NO_JOURNEY, state());
		record(60, 0.5f, 0);
		assertEquals(MID_JOURNEY, state());
		_log.endJourneyLeg();

		record(0, 0.5f, 0);		// slow and near: back to the start after maxPositionRecordInterval ticks
		idleFor(19);
		assertEquals(NO_JOURNEY, state());
		idleFor(1);
		assertEquals(INIT, state());
		// Only the two legs that were ended are written. The candidate given up at the start
		// leaves no row.
		assertEquals(2, RecordingTest.count("JourneyLeg"));
	}

	@Test
	public void legEndsAfterTheStationaryTimeAndNotAtAShortStop() throws Exception
	{
		_prefs.edit().putBoolean("beginJourneyLegOnFirstFix", true).putString("stationaryTimeThreshold", "60").commit();
		startLog();
		record(0, 0, 0);
		assertEquals(MID_JOURNEY, state());
		for (int i = 0; i < 3; i++)
			record(50, 10, 5);
		idleFor(20);			// the filtered speed falls under the 1 m/s stop speed
		assertEquals(MID_JOURNEY_STOPPED, state());
		record(60, 10, 5);		// moving again before the stationary time is up: the same leg goes on
		assertEquals(MID_JOURNEY, state());
		assertEquals(0, RecordingTest.count("JourneyLeg"));

		idleFor(30);
		assertEquals(MID_JOURNEY_STOPPED, state());
		idleFor(60);
		assertEquals(INIT, state());
		assertEquals(1, RecordingTest.count("JourneyLeg"));
		// The leg runs from record 1 to record 5: one standing, three moving, and the one that
		// moved on after the short stop.
		assertEquals("1-5", RecordingTest.text("select startPosRecId || '-' || endPosRecId from JLD_JourneyLeg"));
	}

	@Test
	public void legEndsAtAGapInTheRecordsButNotByStandingWhenDetectionIsOff() throws Exception
	{
		_prefs.edit().putBoolean("beginJourneyLegOnFirstFix", true).putString("stationaryTimeThreshold", "1000").commit();
		startLog();
		record(0, 0, 5);
		record(50, 10, 301);	// no record for more than maxPositionRecordInterval (300 s)
		record(50, 10, 5);
		// The gap closes the leg at record 2, the last record before the 301 s without records.
		assertEquals("1-2", RecordingTest.text("select startPosRecId || '-' || endPosRecId from JLD_JourneyLeg"));
		assertEquals(NO_JOURNEY, state());
		_log.close();

		_prefs.edit().putBoolean("beginJourneyLegOnFirstFix", true).putBoolean("journeyLegAutomaticDeterminationIsEnabled", false).commit();
		startLog();
		record(0, 0, 5);
		idleFor(600);
		assertEquals(MID_JOURNEY, state());
		assertEquals(1, RecordingTest.count("JourneyLeg"));
	}

	@Test
	public void aFixWithoutSpeedAtTheTimeOfTheLastKeepsTheStateSaved() throws Exception
	{
		_prefs.edit().putBoolean("beginJourneyLegOnFirstFix", true).commit();
		startLog();
		record(0, 0, 5);
		// Two fixes in the same second without a measured speed, as the Recorder hands them on
		for (int i = 0; i < 2; i++)
			_log.addRecord(_time, _lat += 0.0001, -0.12, null, 11f, null, null, null, 8);
		// Two records in one second leave no time to derive a speed. The saved state must still
		// parse and hold a previous speed of 0.
		assertEquals(0, new JSONObject(_prefs.getString("journeyState", null)).getDouble("prevSpeed"), 0);
	}

	@Test
	public void fixesAreLoggedOnlyPastTheMinimumTimeAndDistance()
	{
		// Defaults: 5 seconds and 10 metres between logged fixes.
		List<String> logged = new ArrayList<>();
		LocationMonitor monitor = monitor(logged);
		gps(0, 0);
		gps(50, 4);			// 5 s but 4 m: kept as a candidate
		gps(70, 4);			// too soon after the candidate to replace it
		gps(109, 6);		// 10.9 s and 14 m: the candidate is logged first, then this fix
		gps(158, 50);		// 4.9 s counts as 4 s: not logged
		// Distances are measured from the last logged position. The candidate at 50 is 4 + 6 = 10
		// m from the position at 109.
		assertEquals(List.of("0ds 0m", "50ds 4m", "109ds 10m"), logged);

		monitor.deactivate();
		monitor(logged);	// after a stop, a new recorder measures afresh
		gps(300, 20);
		// The first position after restarting is logged at 0 m, although it lies 20 m from the
		// last one.
		assertEquals("300ds 0m", logged.get(3));
	}

	private static LocationMonitor monitor(List<String> logged)
	{
		LocationMonitor monitor = new LocationMonitor(new LocationMonitor.Callbacks()
		{
			public void notifyStatus(CharSequence status, boolean audible)
			{
			}

			public void onUpdateLocation(long time, double latitude, double longitude, Float altitude, float distance,
					Float speed, Float bearing, Float accuracy, int nSatellites, boolean newFix)
			{
				if (newFix)
					logged.add((time - 1709287200000L) / 100 + "ds " + Math.round(distance) + "m");
			}

			public void onDisabled()
			{
			}
		}, RuntimeEnvironment.getApplication());
		monitor.activate();
		return monitor;
	}

	private void startLog()
	{
		// The test application is the app's own PhoneTrack class, which the log also takes as its
		// second argument.
		_log = new PositionLog(RuntimeEnvironment.getApplication(), (PhoneTrack) RuntimeEnvironment.getApplication());
	}

	/** A fix as the Recorder hands it to the log, then the clock runs on for the given seconds. */
	private void record(double metresNorth, float speed, int seconds)
	{
		// 111195 m per degree of latitude (Earth radius 6371 km × π / 180). For example, 50 m is
		// about 0.00045°.
		_lat += metresNorth / 111195.0;
		_log.addRecord(_time, _lat, -0.12, null, (float) metresNorth, speed, null, null, 8);
		// The clock moves after the record is added, so the seconds count as time spent at that
		// record.
		_time += seconds * 1000L;
		idleFor(seconds);
	}

	/** A fix from the GPS provider at the given tenths of a second, the given metres north of the last. */
	private void gps(int deciseconds, double metresNorth)
	{
		_lat += metresNorth / 111195.0;
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(_lat);
		location.setLongitude(-0.12);
		location.setTime(1709287200000L + deciseconds * 100L);
		// 1 ds = 100,000,000 ns. This keeps elapsed realtime in step with the position's time.
		location.setElapsedRealtimeNanos(deciseconds * 100_000_000L);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(location);
		// Delivers the simulated position, which is posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int state() throws Exception
	{
		return new JSONObject(_prefs.getString("journeyState", null)).getInt("state");
	}

	private static void idleFor(int seconds)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}
}
