/*
 * Robolectric tests that run each server job from the screen or service intent that starts it,
 * against a StandInServer the base class starts on a free port for every test. Each test sets up
 * preferences, database rows or server accounts, drives activities and the Uploader service, then
 * calls waitFor to idle the main looper until the background task ends. Results are checked in
 * three places: the shared preferences, the app database, and what the server recorded (uploaded
 * files, transactions, licence requests, diagnostics files). Activity results and started intents
 * are passed between activities by hand, through their shadows, since Robolectric does not route
 * them.
 */
package co.uk.synedex.android.phonetrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import servers.StandInServer;

/**
 * The server jobs (register, log in, upload, sync, licence fetch, diagnostics), each from where a user
 * or the system starts it, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest extends ServerTestCase
{
	@Test
	public void registrationFromThePromptStoresTheAccount() throws Exception
	{
		// The first run decides to prompt; three days later the next start opens the prompt
		Robolectric.buildActivity(Main.class).setup();
		// Overwrites what the first run stored with the current time in seconds, so the second
		// Main start treats the wait as over and opens the prompt.
		_prefs.edit().putLong("registrationPromptTimestamp", System.currentTimeMillis() / 1000L).commit();
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		Intent promptIntent = shadowOf(main).getNextStartedActivity();
		assertEquals(RegistrationPrompt.class.getName(), promptIntent.getComponent().getClassName());
		RegistrationPrompt prompt = Robolectric.buildActivity(RegistrationPrompt.class, promptIntent).setup().get();
		prompt.findViewById(R.id.RegisterNowButton).performClick();
		// Main only sees the prompt's answer when it is handed over through the shadow; Main then
		// starts the registration page, which is read next.
		shadowOf(main).receiveResult(promptIntent, shadowOf(prompt).getResultCode(), null);

		Intent pageIntent = shadowOf(main).getNextStartedActivity();
		RegistrationPage page = Robolectric.buildActivity(RegistrationPage.class, pageIntent).setup().get();
		// The padded name checks trimming: the stored username at the assert below is "bob".
		fillRegistration(page, " bob ", "bob@example.com");
		waitFor(() -> PhoneTrack.getRegistrationTask() == null);

		assertEquals(View.VISIBLE, page.findViewById(R.id.RegistrationAckMessageText).getVisibility());
		assertEquals("bob", _prefs.getString("username", null));
		assertEquals(PASSWORD, _prefs.getString("password", null));
		// A fresh server object logging in with the stored password shows the account really
		// exists on the server.
		assertEquals(SyneDexServer.LoggedIn, new SyneDexServer(_app).logIn("bob", PASSWORD));
		shadowOf(main).receiveResult(pageIntent, shadowOf(page).getResultCode(), null);
		assertFalse(_prefs.getBoolean("promptForRegistration", true));
	}

	@Test
	public void logInFromMainsUploadButtonKeepsCredentialsAndTellsTheUploader() throws Exception
	{
		register(USER);
		// Turning the prompt off leaves the log-in page as the next activity Main starts after the
		// upload is confirmed.
		_prefs.edit().putBoolean("promptForRegistration", false).commit();
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		confirmUpload(main);

		Intent logInIntent = shadowOf(main).getNextStartedActivity();
		assertEquals(LogInPage.class.getName(), logInIntent.getComponent().getClassName());
		LogInPage page = Robolectric.buildActivity(LogInPage.class, logInIntent).setup().get();
		logIn(page, USER, PASSWORD, true);

		assertEquals(USER, _prefs.getString("username", null));
		assertEquals(PASSWORD, _prefs.getString("password", null));
		assertTrue(_prefs.getBoolean("rememberPassword", false));
		// startedService skips earlier service intents, such as one recorded by binding, until it
		// finds the LOGGED_IN action.
		Intent loggedIn = startedService(Uploader.LOGGED_IN);
		assertEquals(Uploader.class.getName(), loggedIn.getComponent().getClassName());
		assertEquals(USER, loggedIn.getStringExtra("username"));
		assertEquals(PASSWORD, loggedIn.getStringExtra("password"));
		assertTrue(loggedIn.getStringExtra("sessionId").startsWith("SID="));
	}

	@Test
	public void uploadSendsTheExportedLogInChunksAndMarksItUploaded() throws Exception
	{
		register(USER);
		_prefs.edit().putBoolean("promptForRegistration", false).putString("username", USER).putString("password", PASSWORD)
				.putBoolean("autoRemoveUploadedLogs", true).commit();
		// A log uploaded long ago, then today's recording, big enough for two chunks
		recordFixes(5, 0);
		DatabaseAccessor db = new DatabaseAccessor(_app);
		db.setTransaction(true);
		db.updateStringFieldById("uploadDatetime", "2000-01-01 00:00:00", 1, "PositionLog");
		db.close();
		// At 5 seconds apart, 360 fixes span 30 minutes; random coordinates keep the deflated
		// export above CHUNK_SIZE, so it goes in more than one chunk.
		int nFixes = recordFixes(360, 1);

		Main main = Robolectric.buildActivity(Main.class).setup().get();
		confirmUpload(main);
		Intent startUploading = startedService(Uploader.START_UPLOADING);
		// The service is only created here. The start comes after the monitor exists, so the
		// listener below catches the first stage text.
		_uploader = Robolectric.buildService(Uploader.class, startUploading).create();
		bindUploader();
		// The Upload button of a running uploader opens its monitor
		main.findViewById(R.id.UploadButton).performClick();
		UploadMonitor monitor = Robolectric.buildActivity(UploadMonitor.class, shadowOf(main).getNextStartedActivity()).setup().get();
		List<String> stages = stages(monitor);
		_uploader.startCommand(0, 1);

		// The cancel button reading OK marks the monitor's end state; the uploader must also be
		// inactive before the database is read.
		waitFor(() -> "OK".equals(((Button) monitor.findViewById(R.id.cancelButton)).getText().toString()) && !PhoneTrack.uploaderIsActive());
		assertEquals(List.of("Preparing to upload...", "Logging in to SyneDex server...", "Uploading...", "Uploaded position log", "Deleting log..."), stages);
		List<String> uploaded = _server.getUploadedFiles(USER);
		assertEquals(1, uploaded.size());
		String exported = exported();
		assertEquals(exported, uploaded.get(0));
		// Splitting on the record tag gives one more piece than there are tags; for example 360
		// records give 361 pieces.
		assertEquals(nFixes, uploaded.get(0).split("<PositionRecord>").length - 1);
		assertTrue(deflatedLength(exported) > SyneDexServer.CHUNK_SIZE);
		db = new DatabaseAccessor(_app);
		assertNotNull(db.getStringFieldById("uploadDatetime", 2, "PositionLog"));
		assertNull(db.getFirstInt("pendingUploadRequests", null));
		// Log 1, uploaded earlier, is gone, while log 2 now has an upload time.
		assertNull(db.getIntFieldById("id", 1, "PositionLog"));
		db.close();
		assertFalse(_prefs.getBoolean("startUploaderOnBoot", true));
	}

	@Test
	public void syncUploadsLocalChangesAndAppliesTheOtherDevicesOnes() throws Exception
	{
		register(USER);
		// Another device of the same user has added a place since
		SyneDexServer other = loggedIn();
		// The userId the server reports in the beginSync answer is needed to address the other
		// device's transaction upload.
		int userId = Integer.parseInt(other.parameter("userId", other.beginSync(null)));
		File otherLog = new File(_app.getFilesDir(), "otherDevice.xml");
		// The JSON payload is written with &quot; entities because it sits inside XML text.
		Files.write(otherLog.toPath(), ("<?xml version=\"1.0\"?>\n<TransactionLog>\n<Transaction>\n<id>7</id>\n"
				+ "<dateTime>2024-05-01 10:00:00</dateTime>\n<type>Insert</type>\n<objectType>Place</objectType>\n"
				+ "<after>{&quot;name&quot;:&quot;Office&quot;,&quot;coords&quot;:[51.51,-0.09],&quot;radius&quot;:150.0}</after>\n"
				+ "</Transaction>\n</TransactionLog>\n").getBytes(StandardCharsets.UTF_8));
		SyneDexServer.FileLoader otherUpload = other.uploadTransactionLog(otherLog.getPath(), userId, percent -> {});
		// The && chain runs init, then the chunked upload, then the commit, and stops at the first
		// failure.
		assertTrue(otherUpload.init() && otherUpload.proceed(other) && other.commitSync(userId));

		// This device: a place type and a place added through Places
		Places places = Robolectric.buildActivity(Places.class).setup().get();
		places.findViewById(R.id.ManageTypesButton).performClick();
		ManageAttrValues types = Robolectric.buildActivity(ManageAttrValues.class, shadowOf(places).getNextStartedActivity()).setup().get();
		((TextView) types.findViewById(R.id.valueEditText)).setText("Depot");
		types.findViewById(R.id.addButton).performClick();
		places.findViewById(R.id.NewButton).performClick();
		((TextView) places.findViewById(R.id.NameEditText)).setText("Yard");
		((TextView) places.findViewById(R.id.LatitudeEditText)).setText("51.6");
		((TextView) places.findViewById(R.id.LongitudeEditText)).setText("-0.2");
		places.findViewById(R.id.AddButton).performClick();
		// Adding the place type and the place each logged one transaction.
		assertEquals(2, transactionCount());

		TransactionLog.SyncProcess sync = new TransactionLog.SyncProcess(percent -> {}, percent -> {}, _app);
		assertTrue(sync.init());
		assertTrue(sync.proceed(loggedIn()));

		List<StandInServer.Transaction> held = _server.getTransactions(USER);
		// Index 0 is the other device's Office insert; this device's two follow in the order they
		// were made.
		assertEquals(3, held.size());
		assertEquals("AttrEnum", held.get(1).objectType);
		assertTrue(held.get(1).after.contains("\"Depot\""));
		assertEquals("Place", held.get(2).objectType);
		assertTrue(held.get(2).after.contains("\"Yard\""));
		assertEquals(0, transactionCount());
		DatabaseAccessor db = new DatabaseAccessor(_app);
		assertNotNull(db.getIntAssoc("id", "name", "Office", "Place"));
		db.close();
		// Office from the other device plus the local Yard.
		assertEquals(2, placeCount());

		// The next sync sends nothing again and brings nothing back a second time
		assertTrue(sync.init());
		assertTrue(sync.proceed(loggedIn()));
		// The counts stay at three transactions and two places, so the second sync neither resends
		// local changes nor applies the Office insert again.
		assertEquals(3, _server.getTransactions(USER).size());
		assertEquals(2, placeCount());
	}

	/**
	 * Counts the rows of the Place table through the database's "count" query.
	 */
	int placeCount()
	{
		PropertySet table = new PropertySet();
		table.set("table", "Place");
		DatabaseAccessor db = new DatabaseAccessor(_app);
		int count = db.getInt("count", table);
		db.close();
		return count;
	}

	@Test
	public void syncConfirmationPageAnswersTheUploader() throws Exception
	{
		// RESULT_SERVICE names the service the page sends its answer to.
		Intent pageIntent = new Intent(_app, SyncConfirmationPage.class).putExtra(Uploader.RESULT_SERVICE, Uploader.class.getCanonicalName());
		SyncConfirmationPage page = Robolectric.buildActivity(SyncConfirmationPage.class, pageIntent).setup().get();
		page.findViewById(R.id.SyncYesButton).performClick();
		Intent yes = startedService(Uploader.SYNC_CONFIRMATION_RESULT);
		assertEquals(Uploader.class.getName(), yes.getComponent().getClassName());
		assertTrue(yes.getBooleanExtra("isConfirmed", false));
		assertTrue(page.isFinishing());
		// Confirmed, but without a WEBSITE_SYNC licence the Uploader does not even prepare a sync
		_uploader = Robolectric.buildService(Uploader.class, yes).create().startCommand(0, 1);
		waitFor(() -> !PhoneTrack.uploaderIsActive());
		assertFalse(new File(FileUtils.applicationDirectory(_app), TransactionLog.SyncProcess.UPLOAD_FILENAME).exists());

		// A new page is built because the first one finished; pressing back gives the refusal.
		page = Robolectric.buildActivity(SyncConfirmationPage.class, pageIntent).setup().get();
		page.onBackPressed();
		Intent no = startedService(Uploader.SYNC_CONFIRMATION_RESULT);
		assertFalse(no.getBooleanExtra("isConfirmed", true));
		// The same controller receives the refusal as a second start command, so start id 2.
		_uploader.withIntent(no).startCommand(0, 2);
		waitFor(() -> !PhoneTrack.uploaderIsActive());
		assertEquals("Sync. tags/places not confirmed", shadowOf(shadowOf((android.app.NotificationManager) _app.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getNotification(2)).getContentText());
	}

	@Test
	public void licenceFetchIsRefusedAndThePremiumFeaturesStayLocked() throws Exception
	{
		register(USER);
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		assertEquals(View.VISIBLE, main.findViewById(R.id.UpgradeLayout).getVisibility());
		main.findViewById(R.id.SubscriberUpgradeButton).performClick();
		ActivityController<UpgradePage> upgrade = Robolectric.buildActivity(UpgradePage.class, shadowOf(main).getNextStartedActivity()).setup();
		upgrade.get().findViewById(R.id.FetchLicenceButton).performClick();
		Intent logInIntent = shadowOf(upgrade.get()).getNextStartedActivity();
		// The upgrade page is paused while the log-in page is in front and resumed after its
		// result, following the activity order Android would use.
		upgrade.pause();
		LogInPage page = Robolectric.buildActivity(LogInPage.class, logInIntent).setup().get();
		logIn(page, USER, PASSWORD, true);
		shadowOf(upgrade.get()).receiveResult(logInIntent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
		upgrade.resume();
		waitFor(() -> PhoneTrack.getFetchLicenceTask() == null);

		// Exactly one licence request reached the server, so the refusal came after the request
		// was sent.
		assertEquals(1, _server.getLicenceRequests().size());
		assertNull(_prefs.getString("subscriberLicence", null));
		assertFalse(FeatureSet.hasFeature("WEBSITE_SYNC", _app) || FeatureSet.hasFeature("MANUAL_ENTRY_EDIT", _app));
		// The refusal is not taken for a fetched licence: the page stays and starts no sync
		assertFalse(upgrade.get().isFinishing());
		assertNull(startedService(Uploader.START_SYNC));
	}

	@Test
	public void diagnosticsUploadSendsTheLogsAndDeletesThem() throws Exception
	{
		writeLogs();
		_prefs.edit().putBoolean("usageFeedbackEnabled", true).commit();
		// Starting Main with usage feedback on launches the diagnostics upload; waitFor waits
		// until its process reference is cleared.
		Robolectric.buildActivity(Main.class).setup();
		waitFor(() -> PhoneTrack._diagnosticsUploadProcess == null);

		List<StandInServer.DiagnosticsFile> files = _server.getDiagnosticsFiles();
		// The error log is sent first, then the usage log; both are deleted locally after the
		// send.
		assertEquals(2, files.size());
		assertTrue(files.get(0).name.endsWith("_error.log"));
		assertTrue(new String(files.get(0).content, StandardCharsets.UTF_8).contains("Upload failed: no route"));
		assertTrue(files.get(1).name.endsWith("_usage.log"));
		assertTrue(new String(files.get(1).content, StandardCharsets.UTF_8).contains("Opened the places page 9"));
		assertFalse(new File(Logger.logFilename(null, Logger.ERROR)).exists());
		assertFalse(new File(Logger.logFilename(null, Logger.USAGE)).exists());
	}
}
