package co.uk.synedex.android.phonetrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The branches the server jobs rest on: refusals, a wrong password, a lost session, a refused chunk
 * and the server down.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerBranchesTest extends ServerTestCase
{
	@Test
	public void registrationShowsTheServersRefusalAndValidationStopsBadFields() throws Exception
	{
		register(USER);
		RegistrationPage page = Robolectric.buildActivity(RegistrationPage.class).setup().get();
		fillRegistration(page, USER, "other@example.com");
		waitFor(() -> PhoneTrack.getRegistrationTask() == null);
		TextView failure = (TextView) page.findViewById(R.id.RegistrationFailureMessageText);
		assertEquals(View.VISIBLE, failure.getVisibility());
		assertEquals("Username already taken", failure.getText().toString());
		assertEquals(RegistrationPage.REGISTRATION_FAIL_RESULT, shadowOf(page).getResultCode());
		assertNull(_prefs.getString("username", null));
		// Back returns to the form
		page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(page.findViewById(R.id.SubmitButton).isEnabled());

		// Fields Validation refuses never reach the server
		fillRegistration(page, "da\u0007ve", "dave@example.com");
		assertEquals(View.VISIBLE, page.findViewById(R.id.UsernameErrorText).getVisibility());
		assertNull(PhoneTrack.getRegistrationTask());
		fillRegistration(page, "erin", "erin@example");
		assertEquals(View.VISIBLE, page.findViewById(R.id.EmailAddressErrorText).getVisibility());
		assertNull(PhoneTrack.getRegistrationTask());
		assertEquals(SyneDexServer.RegistrationAcknowledged, new SyneDexServer(_app).register("da\u0007ve", PASSWORD, PASSWORD, "dave@example.com"));
	}

	@Test
	public void wrongPasswordIsRefusedAndTheUploaderAsksForTheLogInAgain() throws Exception
	{
		register(USER);
		LogInPage page = Robolectric.buildActivity(LogInPage.class).setup().get();
		logIn(page, USER, "wrong1", true);
		assertEquals(LogInPage.FAILED_RESULT_CODE, shadowOf(page).getResultCode());
		assertEquals("Please check the user name and password and try again.",
				((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
		assertNull(_prefs.getString("username", null));
		assertNull(startedService(Uploader.LOGGED_IN));

		// The Uploader with a wrong stored password ends its run and its monitor opens the log in page
		_prefs.edit().putString("username", USER).putString("password", "wrong1").commit();
		recordFixes(3, 1);
		startUploader(new Intent(Uploader.START_UPLOADING).setClass(_app, Uploader.class));
		waitFor(() -> !PhoneTrack.uploaderIsActive() && shadowOf(_app).peekNextStartedActivity() != null);
		Intent logInIntent = shadowOf(_app).getNextStartedActivity();
		assertEquals(LogInPage.class.getName(), logInIntent.getComponent().getClassName());
		page = Robolectric.buildActivity(LogInPage.class, logInIntent).setup().get();
		logIn(page, USER, PASSWORD, false);
		assertNull(_prefs.getString("password", null));
		assertFalse(_prefs.getBoolean("rememberPassword", true));

		_uploader.withIntent(startedService(Uploader.LOGGED_IN)).startCommand(0, 2);
		waitFor(() -> !PhoneTrack.uploaderIsActive());
		assertEquals(1, _server.getUploadedFiles(USER).size());
	}

	@Test
	public void lostSessionLeadsBackToLogIn() throws Exception
	{
		register(USER);
		// Sync: the server's redirect for an unknown session is reported as NoSession, the Uploader's cue to log in
		SyneDexServer expired = new SyneDexServer(_app);
		expired.setSessionId("SID=expired; Path=/");
		TransactionLog.SyncProcess sync = new TransactionLog.SyncProcess(percent -> {}, percent -> {}, _app);
		assertTrue(sync.init());
		assertFalse(sync.proceed(expired));
		assertEquals(SyneDexServer.NoSession, expired.getErrorCode().intValue());
		assertTrue(sync.proceed(loggedIn()));

		// Upload: the Uploader given a session that has since expired logs in again
		_prefs.edit().putString("username", USER).putString("password", PASSWORD).commit();
		recordFixes(3, 1);
		startUploader(new Intent(Uploader.LOGGED_IN).setClass(_app, Uploader.class).putExtra("username", USER)
				.putExtra("password", PASSWORD).putExtra("sessionId", "SID=expired; Path=/"));
		waitFor(() -> _stages.contains("Upload failed, retrying later..."));
		// The retry interval has passed
		synchronized (_uploader.get())
		{
			_uploader.get().notifyAll();
		}
		waitFor(() -> !PhoneTrack.uploaderIsActive());
		assertEquals(1, _server.getUploadedFiles(USER).size());
	}

	@Test
	public void aRefusedChunkIsResentAndTheUploadCompletes() throws Exception
	{
		register(USER);
		recordFixes(3, 1);
		SyneDexServer server = loggedIn();
		String session = server.getSessionId();
		// The session is lost whenever transfer progress is reported, first as the transfer starts
		SyneDexDataUploader uploader = new SyneDexDataUploader(percent -> {}, percent -> server.setSessionId("SID=expired"), _app);
		assertTrue(uploader.init(1, null));
		// So the only chunk is refused; with the session back the same chunk is sent again
		assertFalse(uploader.proceed(server));
		assertEquals(0, _server.getUploadedFiles(USER).size());
		server.setSessionId(session);
		assertTrue(uploader.proceed(server));
		assertEquals(exported(), _server.getUploadedFiles(USER).get(0));
	}

	@Test
	public void aLocaleWithNoCountryIsExportedWithNoCurrency() throws Exception
	{
		recordFixes(3, 1);
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.ENGLISH);
		try
		{
			assertTrue(new SyneDexDataUploader(percent -> {}, percent -> {}, _app).init(1, null));
		}
		finally
		{
			Locale.setDefault(locale);
		}
		assertTrue(exported().contains("<currencyCode>XXX</currencyCode>"));
	}

	@Test
	public void serverDownIsReportedAndNothingIsLost() throws Exception
	{
		_prefs.edit().putString("username", USER).putString("password", PASSWORD).putBoolean("usageFeedbackEnabled", true).commit();
		recordFixes(3, 1);
		writeLogs();
		// A sync's commit that gets no answer fails, though the call before it got a 200
		register(USER);
		SyneDexServer server = loggedIn();
		assertNotNull(server.beginSync(null));
		_server.stop();
		assertFalse(server.commitSync(1));

		LogInPage page = Robolectric.buildActivity(LogInPage.class).setup().get();
		logIn(page, USER, PASSWORD, true);
		assertEquals(LogInPage.FAILED_RESULT_CODE, shadowOf(page).getResultCode());
		assertEquals("No response", ((TextView) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());

		// The diagnostics stay for the next try
		Robolectric.buildActivity(Main.class).setup();
		waitFor(() -> PhoneTrack._diagnosticsUploadProcess == null);
		assertTrue(new File(Logger.logFilename(null, Logger.ERROR)).exists());

		// The Uploader waits to retry until the user cancels it from the monitor
		startUploader(new Intent(Uploader.START_UPLOADING).setClass(_app, Uploader.class));
		waitFor(() -> _stages.contains("SyneDex server busy or unavailable at this time"));
		_monitor.findViewById(R.id.cancelButton).performClick();
		waitFor(() -> shadowOf(_uploader.get()).isStoppedBySelf());
		assertTrue(_monitor.isFinishing());
		assertFalse(_prefs.getBoolean("startUploaderOnBoot", true));
		DatabaseAccessor db = new DatabaseAccessor(_app);
		assertNull(db.getStringFieldById("uploadDatetime", 1, "PositionLog"));
		db.close();
	}
}
