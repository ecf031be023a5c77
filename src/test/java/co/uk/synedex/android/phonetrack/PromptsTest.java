/*
 * Tests Main's registration and update prompts and its usage-feedback consent under Robolectric,
 * steering them through default shared preferences that carry over from one Main instance to the
 * next within a test. Each test seeds preference keys, builds a fresh Main and checks which
 * activity it started for a result. It then answers through answer(), which runs the prompt
 * activity itself and hands its result code back to Main. The consent test points the server at a
 * local port with nothing listening, then waits for the diagnostics upload to end before going on.
 */
package co.uk.synedex.android.phonetrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * The registration and update prompts as Main opens them and handles their results (J34, J41),
 * and the usage-feedback consent on Main's first resume (J42).
 */
@RunWith(RobolectricTestRunner.class)
public class PromptsTest
{
	/**
	 * The application's default preferences, which the tests both seed before building Main and
	 * read back after a prompt is answered.
	 */
	private static SharedPreferences prefs()
	{
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * Seconds, not milliseconds, because the prompt timestamps are stored and compared in seconds.
	 */
	private static long now()
	{
		return System.currentTimeMillis() / 1000L;
	}

	/** The activity Main opened last for a result (null if none), checked to be cls. */
	private static IntentForResult prompt(Main main, Class<?> cls)
	{
		// Consumes the entry, so a second call on the same Main returns the activity started after
		// it, as the Register now case relies on.
		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		// Checked only when something was started, so callers can assertNull to show that no
		// prompt opened.
		if (started != null)
			assertEquals(cls.getName(), started.intent.getComponent().getClassName());
		return started;
	}

	/** Presses the prompt's button and hands its result to Main as Android does. */
	private static void answer(Main main, IntentForResult started, Class<? extends Activity> cls, int button)
	{
		// setup() takes the prompt through create and resume so its buttons exist before the
		// click.
		Activity page = Robolectric.buildActivity(cls, started.intent).setup().get();
		page.findViewById(button).performClick();
		assertTrue(page.isFinishing());
		// No data comes back; the tests show Main acting on the result code alone.
		shadowOf(main).receiveResult(started.intent, shadowOf(page).getResultCode(), null);
	}

	@Test
	public void registrationPromptResults()
	{
		// A due time one second in the past makes the prompt due on the next start.
		prefs().edit().putBoolean("promptForRegistration", true).putLong("registrationPromptTimestamp", now() - 1).commit();
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		IntentForResult started = prompt(main, RegistrationPrompt.class);

		answer(main, started, RegistrationPrompt.class, R.id.RegisterLaterButton);
		long due = prefs().getLong("registrationPromptTimestamp", 0);
		// Three days is 259200 s from now; the 5 s slack covers the time the test itself takes.
		assertTrue(Math.abs(due - (now() + 3 * 24 * 3600)) <= 5);
		assertTrue(prefs().getBoolean("promptForRegistration", false));
		assertFalse(main._registrationPromptActive);
		// Not due yet: the next start does not prompt.
		assertNull(prompt(Robolectric.buildActivity(Main.class).setup().get(), RegistrationPrompt.class));

		// Makes the prompt due again; Remind later left promptForRegistration true.
		prefs().edit().putLong("registrationPromptTimestamp", now() - 1).commit();
		main = Robolectric.buildActivity(Main.class).setup().get();
		started = prompt(main, RegistrationPrompt.class);
		answer(main, started, RegistrationPrompt.class, R.id.RegisterNowButton);
		// Register now makes Main go on to the registration page, again for a result.
		assertNotNull(prompt(main, RegistrationPage.class));

		// No reset of the due time here: the prompt on this new Main shows that Register now left
		// it due.
		main = Robolectric.buildActivity(Main.class).setup().get();
		started = prompt(main, RegistrationPrompt.class);
		answer(main, started, RegistrationPrompt.class, R.id.AlreadyRegisteredButton);
		assertFalse(prefs().getBoolean("promptForRegistration", true));
		assertNull(prompt(Robolectric.buildActivity(Main.class).setup().get(), RegistrationPrompt.class));
	}

	@Test
	public void updatePromptOpensForANewerVersionAndRemindsLater()
	{
		assertEquals("3.28", Info.packageVersion);
		// Versions compare as numbers: 3.9 is older than 3.28.
		prefs().edit().putString("packageVersionUpdate", "3.9").commit();
		// Compared part by part, 9 is less than 28, so no update prompt opens.
		assertNull(prompt(Robolectric.buildActivity(Main.class).setup().get(), UpdatePrompt.class));

		prefs().edit().putString("packageVersionUpdate", "3.30").commit();
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		IntentForResult started = prompt(main, UpdatePrompt.class);
		// The update prompt's later button carries the same id as the registration prompt's.
		answer(main, started, UpdatePrompt.class, R.id.RegisterLaterButton);
		assertTrue(prefs().getBoolean("promptForUpdate", false));
		// Two days ahead: 172800 s, with the same 5 s slack.
		assertTrue(Math.abs(prefs().getLong("updatePromptTimestamp", 0) - (now() + 2 * 24 * 3600)) <= 5);
		assertNull(prompt(Robolectric.buildActivity(Main.class).setup().get(), UpdatePrompt.class));

		prefs().edit().putLong("updatePromptTimestamp", now() - 1).commit();
		main = Robolectric.buildActivity(Main.class).setup().get();
		started = prompt(main, UpdatePrompt.class);
		answer(main, started, UpdatePrompt.class, R.id.RegisterNowButton);
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The view intent's URI is PackageURI with {version} replaced by the offered version.
		assertEquals(Main.PackageURI.replace("{version}", "3.30"), view.getDataString());
		// The key is removed outright rather than set to false.
		assertFalse(prefs().contains("promptForUpdate"));
	}

	@Test
	public void usageFeedbackConsentIsAskedOnceAndStored() throws Exception
	{
		int port;
		// Binding port 0 picks a free port, and closing the socket leaves nothing listening there,
		// so the upload fails.
		try (ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
		prefs().edit().putString("serverName", "127.0.0.1:" + port).commit();
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// The consent dialog is created on Main's first resume.
		Dialog dialog = shadowOf(main).getDialogById(Main.USAGE_FEEDBACK_ALERT_DIALOG);
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.YesButton).performClick();
		assertFalse(dialog.isShowing());
		assertTrue(prefs().getBoolean("usageFeedbackEnabled", false));
		awaitDiagnostics();

		main = Robolectric.buildActivity(Main.class).setup().get();
		// Null means the dialog was never created, since consent is already stored.
		assertNull(shadowOf(main).getDialogById(Main.USAGE_FEEDBACK_ALERT_DIALOG));
		awaitDiagnostics();
	}

	/** Consent starts the diagnostics upload (here to a closed local port, so it gives up). */
	private static void awaitDiagnostics() throws InterruptedException
	{
		// Polls every 10 ms for at most 1000 rounds, about 10 s.
		for (int i = 0; i < 1000 && PhoneTrack._diagnosticsUploadProcess != null; i++)
			Thread.sleep(10);
		assertNull(PhoneTrack._diagnosticsUploadProcess);
	}
}
