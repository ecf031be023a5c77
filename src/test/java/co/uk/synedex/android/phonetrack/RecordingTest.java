/*
 * Tests recording from the user's and the system's side: Main's buttons and dialogs, the Recorder
 * service fed with simulated GPS fixes, its notification and speech, and the restart on boot.
 * startRecording() clicks through the start button, the disclosure and the permission grant, then
 * runRecorder() builds the Recorder from the intent Main started and binds it so Main gets its
 * messenger. fix() moves the latitude, stamps each location with the test's clock and then
 * advances the main looper by the same seconds, so the Recorder's timers run between fixes.
 * Results are read from recorder broadcasts, the notification manager, the location listeners and
 * SQL over the JLD_ tables; RecordingRulesTest reuses count() and text().
 */
package co.uk.synedex.android.phonetrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Recording journeys as the user and the system start them: Main's start and stop buttons, the
 * Recorder service fed by fixes from the GPS provider, its status notifications and speech, and the
 * restart after boot (jobs J2-J5, J7, J8).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingTest.TargetSdk30LocationManager.class)
public class RecordingTest
{
	/**
	 * The app targets API 30, where the GpsStatus API still works; Robolectric's location shadow
	 * refuses it above API 30 whatever the target.
	 */
	@Implements(LocationManager.class)
	public static class TargetSdk30LocationManager extends ShadowLocationManager
	{
		/**
		 * Listeners in the order they were added; the GPS status test fires the first one by hand.
		 */
		final List<GpsStatus.Listener> _gpsListeners = new ArrayList<>();

		@Implementation
		protected boolean addGpsStatusListener(GpsStatus.Listener listener)
		{
			return _gpsListeners.add(listener);
		}

		@Implementation
		protected void removeGpsStatusListener(GpsStatus.Listener listener)
		{
			_gpsListeners.remove(listener);
		}

		@Implementation
		protected GpsStatus getGpsStatus(GpsStatus status)
		{
			// Returns the caller's status object when given one, and otherwise a new one built by
			// reflection, so the result is never null.
			return (status != null) ? status : ReflectionHelpers.callConstructor(GpsStatus.class);
		}
	}

	private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;

	private Application _app;
	private SharedPreferences _prefs;
	private LocationManager _lm;
	private NotificationManager _nm;
	private ActivityController<Main> _mainController;
	private Main _main;
	private ServiceController<Recorder> _recorder;
	/**
	 * Milliseconds; fix() advances it by the same seconds it runs the looper.
	 */
	private long _time = 1709287200000L;	// 1 March 2024 10:00 UTC
	/**
	 * Each fix() moves this north, so positions are relative to the previous fix.
	 */
	private double _lat = 51.5;

	@Before
	public void setUp()
	{
		_app = RuntimeEnvironment.getApplication();
		_prefs = PreferenceManager.getDefaultSharedPreferences(_app);
		_lm = (LocationManager) _app.getSystemService(Context.LOCATION_SERVICE);
		_nm = (NotificationManager) _app.getSystemService(Context.NOTIFICATION_SERVICE);
		// GPS is on in every test unless the test turns it off.
		shadowOf(_lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	@Test
	public void startButtonStartsTheRecorderInTheForeground()
	{
		_mainController = Robolectric.buildActivity(Main.class).setup();
		_main = _mainController.get();
		_main.findViewById(R.id.StartRecordingButton).performClick();
		// The first Start click shows the disclosure dialog instead of asking for permission at
		// once.
		Dialog disclosure = ShadowDialog.getLatestDialog();
		assertTrue(disclosure.isShowing());
		disclosure.findViewById(R.id.ContinueButton).performClick();
		assertTrue(_prefs.getBoolean("shownLocationRecordingDialog", false));
		// The permission request comes only after Continue, and no service is started before the
		// grant.
		assertEquals(FINE, shadowOf(_main).getLastRequestedPermission().requestedPermissions[0]);
		assertNull(shadowOf(_app).peekNextStartedService());

		grantPermission();
		// The grant is what starts the Recorder and sets startRecorderOnBoot.
		Intent start = shadowOf(_app).getNextStartedService();
		assertEquals(Recorder.START_RECORDING, start.getAction());
		assertEquals(Recorder.class.getName(), start.getComponent().getClassName());
		assertTrue(_prefs.getBoolean("startRecorderOnBoot", false));

		runRecorder(start);
		Notification notification = shadowOf(_recorder.get()).getLastForegroundNotification();
		assertEquals("Recording started", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Exactly one notification: the foreground one.
		assertEquals(1, shadowOf(_nm).size());
		assertEquals(List.of("STARTED_RECORDING"), events());
		assertEquals(1, shadowOf(_lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
		assertEquals(View.GONE, _main.findViewById(R.id.StartRecordingButton).getVisibility());
		assertEquals(View.VISIBLE, _main.findViewById(R.id.StopRecordingButton).getVisibility());
		// Set once the bind registered in runRecorder() connects Main to the service.
		assertNotNull(_main._remoteMessenger);
	}

	@Test
	public void startAsksToTurnOnGpsWhenItIsOff()
	{
		shadowOf(_lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(_lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// Granted beforehand, so Continue leads straight to the GPS check rather than a permission
		// request.
		shadowOf(_app).grantPermissions(FINE);
		_main = Robolectric.buildActivity(Main.class).setup().get();
		_main.findViewById(R.id.StartRecordingButton).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ContinueButton).performClick();
		AlertDialog gpsOff = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(gpsOff.isShowing());
		gpsOff.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the click posted, including the settings activity start.
		idle();
		IntentForResult settings = shadowOf(_main).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());

		// The user turns GPS on and comes back: recording starts.
		int started = shadowOf(_app).getAllStartedServices().size();
		shadowOf(_lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// The settings screen returns RESULT_CANCELED; the started service shows that Main checks
		// the provider again on return.
		shadowOf(_main).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
		assertEquals(Recorder.START_RECORDING, shadowOf(_app).getAllStartedServices().get(started).getAction());
	}

	@Test
	public void stopButtonStopsRecordingAndSavesTheOpenLeg()
	{
		// Because nothing is requested, startRecording() skips grantPermission().
		shadowOf(_app).grantPermissions(FINE);		// location was allowed before, in the system settings
		startRecording();
		fix(0, 0, 5);		// the first session opens a leg on the first fix
		fix(50, 10, 5);
		fix(50, 10, 5);
		// The leg is open but not yet written to the database.
		assertEquals(0, count("JourneyLeg"));

		_main.findViewById(R.id.StopRecordingButton).performClick();
		// The stop dialog has its own button with the same id as Main's stop button.
		ShadowDialog.getLatestDialog().findViewById(R.id.StopRecordingButton).performClick();
		assertEquals(Recorder.class.getName(), shadowOf(_app).getNextStoppedService().getComponent().getClassName());
		assertFalse(_prefs.getBoolean("startRecorderOnBoot", true));
		// Destroys the service as the system would after the stop; the leg and notification checks
		// follow from this.
		_recorder.destroy();
		idle();

		assertEquals(0, shadowOf(_nm).size());
		assertEquals(1, count("JourneyLeg"));
		// Two 50 m steps after the first fix at the start point give 100 m.
		assertEquals(100, count("select round(distance) from JLD_JourneyLeg"));
		assertTrue(events().contains("STOPPED_RECORDING"));
		assertEquals(0, shadowOf(_lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
		assertEquals(View.VISIBLE, _main.findViewById(R.id.StartRecordingButton).getVisibility());

		// The disclosure is shown once: Start now goes straight to the recorder.
		List<Intent> started = shadowOf(_app).getAllStartedServices();
		_main.findViewById(R.id.StartRecordingButton).performClick();
		// Index started.size() is the first service started after this click.
		assertEquals(Recorder.START_RECORDING, shadowOf(_app).getAllStartedServices().get(started.size()).getAction());
	}

	@Test
	public void endLegButtonEndsTheLegAndRecordingGoesOn()
	{
		startRecording();
		fix(0, 0, 5);
		fix(50, 10, 5);
		fix(50, 10, 5);

		_main.findViewById(R.id.StopRecordingButton).performClick();
		// Ends the leg without stopping: the Recorder stays active and keeps its notification.
		ShadowDialog.getLatestDialog().findViewById(R.id.EndJourneyLegButton).performClick();
		idle();
		assertEquals(1, count("JourneyLeg"));
		assertTrue(events().contains("NEW_JOURNEY_LEG"));
		assertTrue(PhoneTrack.recorderIsActive());
		assertEquals(1, shadowOf(_nm).size());

		fix(50, 10, 5);
		// The three fixes before and the one after the leg ended, each 50 m and 5 s apart.
		assertEquals(4, count("PositionRecord"));
	}

	@Test
	public void movingAndStandingMakeLegsAndAStopWithTheChosenAttributes() throws Exception
	{
		// Enum attribute pairs: the leg's distance rate and the stop's time rate are later stored
		// as name with both values.
		DatabaseAccessor db = new DatabaseAccessor(_app);
		db.setTransaction(true);
		db.addAttrPairEnum("Standard", "0.45", "distanceRate", "journey leg", 0);
		db.addAttrPairEnum("Site", "12.5", "timeRate", "journey stop", 0);
		db.close();
		// With legs not beginning on the first fix, a leg must start on speed; the prompt flags
		// make the Recorder open the attribute activities.
		_prefs.edit().putBoolean("beginJourneyLegOnFirstFix", false)
				.putString("journeyLegType", "Customer visit").putString("journeyLegUse", "Business")
				.putString("journeyLegDescription", "Acme").putString("journeyLegDistanceRate", "Standard")
				.putString("journeyStopType", "Lunch break").putString("journeyStopDescription", "Cafe")
				.putString("journeyStopTimeRate", "Site").putBoolean("promptForJourneyLegAttrs", true)
				.putBoolean("promptForJourneyStopAttrs", true).commit();
		startRecording();
		fix(0, 0, 5);
		for (int i = 0; i < 6; i++)
			fix(50, 10, 5);		// 10 m/s: the filtered speed passes the 2 m/s start speed
		assertTrue(events().contains("BEGIN_JOURNEY_LEG"));
		assertTrue(events().contains("JOURNEY_PROGRESS"));
		assertEquals(0, count("JourneyLeg"));
		// The leg attribute activity opens when the leg begins, before any leg is written.
		assertEquals(JourneyLegAttrs.class.getName(), shadowOf(_main).getNextStartedActivity().getComponent().getClassName());

		for (int i = 0; i < 40; i++)
			fix(0, 0, 5);		// 200 s standing; fixes under 10 m from the last are not logged
		assertTrue(events().contains("NEW_JOURNEY_LEG"));
		assertEquals(JourneyStopAttrs.class.getName(), shadowOf(_main).getNextStartedActivity().getComponent().getClassName());
		// The leg, its journey link and the journey are written once the standing time has run.
		assertEquals(1, count("JourneyLeg"));
		assertEquals(1, count("JourneyJourneyLeg"));
		assertEquals(1, count("PositionLogJourney"));
		assertEquals("01 March 2024", text("select description from JLD_Journey"));
		// Six 50 m steps make 300 m.
		assertEquals(300, count("select round(distance) from JLD_JourneyLeg"));
		// A timeZone attribute with the device's default zone is added to the chosen ones.
		assertEquals("description=Acme|timeZone=" + TimeZone.getDefault().getID() + "|type=Customer visit|use=Business",
				attributes("JourneyLegAttribute"));
		assertEquals("distanceRate=Standard/0.45", text("select name || '=' || fstValue || '/' || sndValue from JLD_JourneyLegAttributePair"));
		// The chosen leg attributes are cleared once used, on another thread.
		waitForRemoval("journeyLegType");

		for (int i = 0; i < 3; i++)
			fix(50, 10, 5);		// moving again: a second leg begins and the stop between is written
		assertTrue(events().contains("NEW_JOURNEY_STOP"));
		assertEquals(1, count("JourneyStop"));
		// The stop begins at the position record where the leg ended.
		assertEquals(count("select endPosRecId from JLD_JourneyLeg"), count("select startPosRecId from JLD_JourneyStop"));
		assertEquals("description=Cafe|timeZone=" + TimeZone.getDefault().getID() + "|type=Lunch break", attributes("JourneyStopAttribute"));
		assertEquals("timeRate=Site/12.5", text("select name || '=' || fstValue || '/' || sndValue from JLD_JourneyStopAttributePair"));
		waitForRemoval("journeyStopType");

		// 7 fixes while starting and moving, then the last standing fix and 3 moving ones
		assertEquals(11, count("PositionRecord"));
		// Every position record has one row in each of these tables.
		assertEquals(11, count("Position"));
		assertEquals(11, count("LatLongCoords"));
		assertEquals(11, count("GPSPositionFix"));
		// The recorder's events, positions among them, are for this app only
		for (Intent intent : shadowOf(_app).getBroadcastIntents())
			if (Recorder.RECORDER_EVENT.equals(intent.getAction()))
				assertEquals(_app.getPackageName(), intent.getPackage());
	}

	@Test
	public void gpsStatusIsShownAndSpokenButNotDuringACall()
	{
		startRecording();
		// Speech works only after its init listener reports success, which the test fires by hand.
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);

		idleFor(5);			// no fix for 5 s
		assertEquals("Awaiting GPS position fix", notificationText());
		assertEquals(List.of("Awaiting GPS position fix"), shadowOf(tts).getSpokenTextList());
		assertEquals("GPS Assistance Requested...", ShadowToast.getTextOfLatestToast());
		// Records when assistance was asked for, which keeps it from being asked again within the
		// hour.
		assertTrue(_prefs.contains("timeOfLastGPS_A_Request"));

		ShadowToast.reset();
		idleFor(60);		// repeated a minute later; assistance is not asked again within the hour
		assertEquals(2, shadowOf(tts).getSpokenTextList().size());
		assertEquals(0, ShadowToast.shownToastCount());

		// The fix turns the status to Recording position, which is both shown and spoken.
		fix(0, 0, 1);
		assertEquals("Recording position", notificationText());
		assertEquals("Recording position", shadowOf(tts).getLastSpokenText());

		TelephonyManager tm = (TelephonyManager) _app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		// Lets the call state reach the Recorder's listener before the GPS event.
		idle();
		TargetSdk30LocationManager gps = Shadow.extract(_lm);
		// Fires the stop event straight through the listener the shadow recorded.
		gps._gpsListeners.get(0).onGpsStatusChanged(GpsStatus.GPS_EVENT_STOPPED);
		assertEquals("GPS position fix lost", notificationText());
		// Still 3: the lost-fix status is shown but not spoken during the call.
		assertEquals(3, shadowOf(tts).getSpokenTextList().size());

		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
		idleFor(5);
		// Once the call ends, the no-fix status is spoken again within 5 s.
		assertEquals("Awaiting GPS position fix", shadowOf(tts).getLastSpokenText());
	}

	@Test
	public void aContinuousNoFixStatusIsShownOnceAndNotRepostedAtOnce()
	{
		_prefs.edit().putString("awaitingPositionFixNotificationRepeatInterval", "Continuously").commit();
		startRecording();
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		for (int i = 0; i < 100; i++)		// the recorder's one-second ticks and the no-fix status
			shadowOf(Looper.getMainLooper()).runOneTask();
		assertEquals("Awaiting GPS position fix", notificationText());
		assertEquals(List.of("Awaiting GPS position fix"), shadowOf(tts).getSpokenTextList());
	}

	@Test
	public void bootRestartsTheRecorderAndUploaderWhenTheirPreferencesAreSet()
	{
		_app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		// Nothing starts on boot while both preferences are unset.
		assertNull(shadowOf(_app).peekNextStartedService());

		_prefs.edit().putBoolean("startRecorderOnBoot", true).putBoolean("startUploaderOnBoot", true).commit();
		_app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		// The recorder is started before the uploader.
		Intent recorder = shadowOf(_app).getNextStartedService();
		assertEquals(Recorder.START_RECORDING, recorder.getAction());
		assertEquals(Recorder.class.getName(), recorder.getComponent().getClassName());
		Intent uploader = shadowOf(_app).getNextStartedService();
		assertEquals(Uploader.START_UPLOADING, uploader.getAction());
		assertEquals(Uploader.class.getName(), uploader.getComponent().getClassName());

		// A Recorder started on boot behaves like one started from Main.
		runRecorder(recorder);
		assertNotNull(shadowOf(_recorder.get()).getLastForegroundNotification());
		assertEquals(List.of("STARTED_RECORDING"), events());
	}

	/** Main's start button, the one-time disclosure, the permission granted, then the service the app started. */
	private void startRecording()
	{
		_mainController = Robolectric.buildActivity(Main.class).setup();
		_main = _mainController.get();
		_main.findViewById(R.id.StartRecordingButton).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ContinueButton).performClick();
		// Asks for a grant only when Main requested the permission, that is when it was not
		// already held.
		if (shadowOf(_main).getLastRequestedPermission() != null)
			grantPermission();
		// Takes the next started service, which must be the Recorder's start intent.
		runRecorder(shadowOf(_app).getNextStartedService());
	}

	/** The user allows fine location in the system's permission dialog, which covers Main meanwhile. */
	private void grantPermission()
	{
		// Pauses Main as the system dialog would, grants, delivers the result, then resumes so
		// onResume sees the permission held.
		_mainController.pause();
		shadowOf(_app).grantPermissions(FINE);
		_main.onRequestPermissionsResult(1, new String[] {FINE}, new int[] {PackageManager.PERMISSION_GRANTED});
		_mainController.resume();
	}

	private void runRecorder(Intent start)
	{
		// Creates the service, registers its binder for Main's bind, then delivers the start
		// command with flags 0 and start id 1.
		_recorder = Robolectric.buildService(Recorder.class, start).create();
		shadowOf(_app).setComponentNameAndServiceForBindService(new ComponentName(_app, Recorder.class), _recorder.get().onBind(start));
		_recorder.startCommand(0, 1);
		idle();
	}

	/** A fix from the GPS provider the given metres north of the last one, then the clock runs on. */
	private void fix(double metresNorth, float speed, int seconds)
	{
		// Fixes of 0 m keep the last position; 50 m moves the latitude by about 0.00045 degrees.
		_lat += metresNorth / 111195.0;
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(_lat);
		location.setLongitude(-0.12);
		location.setTime(_time);
		location.setSpeed(speed);
		location.setAccuracy(5f);
		// Elapsed time comes from the shadow clock so the fix's age matches the looper's time.
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(_lm).simulateLocation(location);
		_time += seconds * 1000L;
		// The looper runs on by the same seconds as _time, so the Recorder's timers fire between
		// fixes.
		idleFor(seconds);
	}

	private static void idle()
	{
		// Runs the tasks already due without moving the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void idleFor(int seconds)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private List<String> events()
	{
		List<String> events = new ArrayList<>();
		// Keeps each event type once, in the order first broadcast, so list equality checks the
		// order of distinct events.
		for (Intent intent : shadowOf(_app).getBroadcastIntents())
			if (Recorder.RECORDER_EVENT.equals(intent.getAction()) && !events.contains(intent.getStringExtra("eventType")))
				events.add(intent.getStringExtra("eventType"));
		return events;
	}

	private String notificationText()
	{
		// The notification with id 1, whose text carries the recorder's status.
		return shadowOf(_nm).getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	/** The reset of the chosen attributes runs on a thread of its own. */
	private void waitForRemoval(String key) throws InterruptedException
	{
		// Up to 100 waits of 20 ms, about 2 s.
		for (int i = 0; i < 100 && _prefs.contains(key); i++)
			Thread.sleep(20);
		assertFalse(_prefs.contains(key));
	}

	/** A table's row count, or the integer a query gives. */
	static int count(String tableOrSql)
	{
		// Text starting with select runs as given; anything else counts the rows of the JLD_ table
		// of that name.
		String sql = tableOrSql.startsWith("select") ? tableOrSql : "select count(*) from JLD_" + tableOrSql;
		// Strips a trailing .0 so a real result such as 300.0 from round() parses as 300.
		return Integer.parseInt(text(sql).replaceAll("\\.0$", ""));
	}

	private static String attributes(String table)
	{
		// The subquery sorts by name, so the joined string lists attributes alphabetically.
		return text("select group_concat(name || '=' || value, '|') from (select name, value from JLD_" + table + " order by name)");
	}

	static String text(String sql)
	{
		// Opens and closes its own accessor per query and reads only the first column of the first
		// row.
		DatabaseAccessor db = new DatabaseAccessor(RuntimeEnvironment.getApplication());
		Cursor cursor = db.queryDB(sql);
		cursor.moveToFirst();
		String value = cursor.getString(0);
		cursor.close();
		db.close();
		return value;
	}
}
