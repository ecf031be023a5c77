package co.uk.synedex.android.phonetrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.zip.Deflater;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import servers.StandInServer;

/**
 * Fixture and helpers of the server job tests: the stand-in server on a free port, the app pointed at
 * it through its serverName setting (127.0.0.1:port).
 */
public abstract class ServerTestCase
{
	static final String USER = "alice";
	static final String PASSWORD = "secret1";

	StandInServer _server;
	Application _app;
	SharedPreferences _prefs;
	ServiceController<Uploader> _uploader;
	UploadMonitor _monitor;
	List<String> _stages;

	@Before
	public void startServer() throws Exception
	{
		// Port 0 lets the system pick a free port. The port actually bound is read back into
		// serverName.
		_server = StandInServer.start(0);
		_app = RuntimeEnvironment.getApplication();
		_prefs = PreferenceManager.getDefaultSharedPreferences(_app);
		// commit writes at once, so the app sees this server from the first test step.
		_prefs.edit().putString("serverName", "127.0.0.1:" + _server.getPort()).commit();
	}

	@After
	public void stopServer() throws Exception
	{
		// Android destroys a stopped service, which interrupts a waiting upload thread
		if (_uploader != null)
			_uploader.destroy();
		// The upload thread is allowed to finish before the server stops, so its last requests do
		// not go to a stopped server.
		waitFor(() -> !PhoneTrack.uploaderIsActive());
		_server.stop();
	}

	// ---------------------------------------------------------------------------------------
	// Helpers

	interface Condition
	{
		boolean holds() throws Exception;
	}

	/**
	 * Runs the main looper until the condition holds (background threads do the server work).
	 */
	static void waitFor(Condition condition) throws Exception
	{
		long end = System.currentTimeMillis() + 30000;
		for (;;)
		{
			// Robolectric's main looper runs posted work only when idled. Without this, results
			// that background tasks post to the main thread never arrive and the condition never
			// holds.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.holds())
				return;
			if (System.currentTimeMillis() > end)
				fail("Timed out");
			// The deadline is checked after the condition, so a condition that holds on the last
			// pass still passes. fail throws, which ends the loop.
			Thread.sleep(10);
		}
	}

	/**
	 * Lets UploadMonitor bind to the Uploader as Android would.
	 */
	void bindUploader()
	{
		// Robolectric hands this binder to any bindService for the Uploader. It is set before a
		// monitor is built so the monitor's bind finds it.
		shadowOf(_app).setComponentNameAndServiceForBindService(new ComponentName(_app, Uploader.class), _uploader.get().onBind(null));
	}

	/**
	 * Starts the Uploader with the intent given, with an UploadMonitor bound to it from the start.
	 */
	void startUploader(Intent intent)
	{
		_uploader = Robolectric.buildService(Uploader.class, intent).create();
		bindUploader();
		_monitor = Robolectric.buildActivity(UploadMonitor.class, new Intent(_app, UploadMonitor.class)).setup().get();
		_stages = stages(_monitor);
		// The command starts only after the stage watcher is attached, so the first stage is
		// recorded.
		_uploader.startCommand(0, 1);
	}

	/**
	 * The next service intent started with this action (binding a monitor records one too).
	 */
	Intent startedService(String action)
	{
		Intent intent;
		// Intents with other actions are consumed on the way, so a later call cannot find them.
		// Returns null when none match.
		while ((intent = shadowOf(_app).getNextStartedService()) != null && !action.equals(intent.getAction()))
			;
		return intent;
	}

	SyneDexServer loggedIn()
	{
		SyneDexServer server = new SyneDexServer(_app);
		assertEquals(SyneDexServer.LoggedIn, server.logIn(USER, PASSWORD));
		return server;
	}

	static void fillRegistration(RegistrationPage page, String username, String emailAddress)
	{
		((TextView) page.findViewById(R.id.UsernameEditText)).setText(username);
		((TextView) page.findViewById(R.id.PasswordEditText)).setText(PASSWORD);
		((TextView) page.findViewById(R.id.ConfirmedPasswordEditText)).setText(PASSWORD);
		((TextView) page.findViewById(R.id.EmailAddressEditText)).setText(emailAddress);
		page.findViewById(R.id.SubmitButton).performClick();
	}

	/**
	 * An error log line and a usage log over the 500 bytes DiagnosticsUploadProcess asks for.
	 */
	static void writeLogs()
	{
		Logger.log("Upload failed: no route", Logger.ERROR);
		for (int i = 0; i < 10; i++)
			Logger.log("Opened the places page " + i, Logger.USAGE);
	}

	String exported() throws Exception
	{
		return new String(Files.readAllBytes(new File(FileUtils.applicationDirectory(_app), SyneDexDataUploader.JOURNEY_LOG_DATA_FILENAME).toPath()), StandardCharsets.UTF_8);
	}

	static int deflatedLength(String text)
	{
		// nowrap set to true gives raw deflate, so the length counts no zlib header or checksum.
		Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION, true);
		deflater.setInput(text.getBytes(StandardCharsets.UTF_8));
		deflater.finish();
		int length = 0;
		byte[] buffer = new byte[8192];
		while (!deflater.finished())
			length += deflater.deflate(buffer);
		return length;
	}

	int transactionCount()
	{
		DatabaseAccessor db = new DatabaseAccessor(_app);
		Cursor cursor = db.getTransactionLogCursor();
		int count = cursor.getCount();
		db.closeCursor(cursor);
		db.close();
		return count;
	}

	void register(String username)
	{
		assertEquals(SyneDexServer.RegistrationAcknowledged, new SyneDexServer(_app).register(username, PASSWORD, PASSWORD, username + "@example.com"));
	}

	/**
	 * Feeds n fixes to a PositionLog as the Recorder does, scattered (so that they compress little)
	 * over a day two days ago (day 0) or yesterday (day 1); returns n.
	 */
	int recordFixes(int n, int day)
	{
		PositionLog log = new PositionLog(_app, (PhoneTrack) _app);
		// Seeded by day, so each day's fixes are the same on every run.
		Random random = new Random(day);
		// Day 0 starts 48 hours back and day 1 starts 24 hours back. Fixes are 5 s apart, so 360
		// of them span 30 minutes.
		long start = System.currentTimeMillis() - (2 - day) * 86400000L;
		for (int i = 0; i < n; i++)
			log.addRecord(start + i * 5000L, 51.5 + random.nextDouble() / 100, -0.12 + random.nextDouble() / 100, 20f + random.nextInt(300) / 10f, random.nextInt(100) / 10f, random.nextInt(200) / 10f, random.nextInt(360) * 1f, 8f, 8);
		log.close();
		return n;
	}

	static void confirmUpload(Main main)
	{
		main.findViewById(R.id.UploadButton).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void logIn(LogInPage page, String username, String password, boolean remember) throws Exception
	{
		((TextView) page.findViewById(R.id.usernameEditText)).setText(username);
		((TextView) page.findViewById(R.id.passwordEditText)).setText(password);
		((android.widget.CheckBox) page.findViewById(R.id.RememberCheckbox)).setChecked(remember);
		page.findViewById(R.id.LogInButton).performClick();
		waitFor(() -> PhoneTrack.getLogInTask() == null);
	}

	/**
	 * The stage texts the monitor shows, in order.
	 */
	static List<String> stages(UploadMonitor monitor)
	{
		List<String> stages = new ArrayList<>();
		((TextView) monitor.findViewById(R.id.stageText)).addTextChangedListener(new TextWatcher()
		{
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			// Every change is recorded, even one to the same text. Only changes after this
			// listener is added are seen.
			public void onTextChanged(CharSequence s, int start, int before, int count) { stages.add(s.toString()); }
			public void afterTextChanged(Editable s) {}
		});
		return stages;
	}
}
