/*
 * Drives the settings page the way a user reaches it, from Main's Settings button, and checks what
 * each setting change does to state other pages read. The helpers chain together: openSettings
 * clicks the button, next takes the intent that click queued and checks its target class, and the
 * page is then built from that intent so it starts as Android would start it. Values live in the
 * default SharedPreferences, which every page built in a test reads, so a value set on one page is
 * seen by the next. When a page restarts itself, the test takes its queued intent and builds a
 * fresh page from it.
 */
package co.uk.synedex.android.phonetrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.FileInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Settings (J37) from Main's Settings button, and backup and restore of the database (J38, J39)
 * from the settings rows.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
	/** Main's Settings button, then the page it starts. */
	static ActivityController<PreferencesPage> openSettings()
	{
		// setup() runs create, start and resume, so the button and its listener exist before the
		// click.
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		main.findViewById(R.id.SettingsButton).performClick();
		// Built from the queued intent, so the page starts with whatever the button put in it.
		return Robolectric.buildActivity(PreferencesPage.class, next(main, PreferencesPage.class)).setup();
	}

	/** The activity intent the given activity started last, checked to be for cls. */
	static Intent next(Activity activity, Class<?> cls)
	{
		// Robolectric takes the intent off the activity's queue, so each call returns the next
		// one; with none queued it returns null and the following line throws.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Taps the settings row of the given preference class, as the list does. */
	static void clickRow(PreferenceActivity page, Class<?> cls)
	{
		ListView list = page.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			if (cls.isInstance(adapter.getItem(i)))
			{
				// The view may be null here; the page's item listener looks up the preference at
				// position i and runs its click.
				list.performItemClick(null, i, i);
				return;
			}
		throw new AssertionError(cls + " not in settings");
	}

	@Test
	public void settingsFromMainApplyTheirListeners()
	{
		ActivityController<PreferencesPage> controller = openSettings();
		PreferencesPage page = controller.get();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(page);
		assertNotNull(page.findPreference("serverName"));

		((ListPreference) page.findPreference("textColour")).setValue("yellow");
		// Setting the value fires the page's change listener, which is what updates the app-wide
		// text colour.
		assertEquals("yellow", PhoneTrack.getTextColour());

		// The default place radius shows in the form of a new place, Places from Main.
		((EditTextPreference) page.findPreference("defaultPlaceRadius")).setText("250");
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		main.findViewById(R.id.PlacesButton).performClick();
		Places places = Robolectric.buildActivity(Places.class, next(main, Places.class)).setup().get();
		places.findViewById(R.id.NewButton).performClick();
		assertEquals("250", PlacesTest.text(places, R.id.RadiusEditText));

		// The counter is in miles (the default units); the odometer is kept in metres.
		EditTextPreference counter = (EditTextPreference) page.findPreference("distanceCounter");
		// 5 miles × 1609.344 m a mile = 8046.72 m, stored as the odometer.
		counter.setText("5.0");
		assertEquals(8046.72f, prefs.getFloat("odometer", -1), 0.01f);
		// Text that does not parse as a number sets the odometer to 0.
		counter.setText("5.0x");
		assertEquals(0f, prefs.getFloat("odometer", -1), 0f);

		// Reduced settings: the page on min_preferences.
		controller.pause();
		// commit() writes at once, so the page built next reads the flag when it loads its layout.
		prefs.edit().putBoolean("disableSettingsButton", true).commit();
		page = Robolectric.buildActivity(PreferencesPage.class).setup().get();
		// serverName exists only in the full layout; distanceUnits is in both.
		assertNull(page.findPreference("serverName"));
		assertNotNull(page.findPreference("distanceUnits"));
	}

	@Test
	public void changingUnitsConvertsTheCounterBothWaysAndRestartsThePage()
	{
		ActivityController<PreferencesPage> controller = openSettings();
		PreferencesPage page = controller.get();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(page);
		((EditTextPreference) page.findPreference("distanceCounter")).setText("5.0");

		((ListPreference) page.findPreference("distanceUnits")).setValue("kilometre");
		// 8046.72 m ÷ 1000 = 8.04672 km, kept to one decimal as "8.0".
		assertEquals("8.0", prefs.getString("distanceCounter", null));
		// Only the counter is rounded: the odometer keeps its metres.
		assertEquals(8046.72f, prefs.getFloat("odometer", -1), 0.01f);
		// The units change finishes the page and queues its own restart, which the next line
		// takes.
		assertTrue(page.isFinishing());
		Intent restart = next(page, PreferencesPage.class);
		controller.pause().stop().destroy();

		page = Robolectric.buildActivity(PreferencesPage.class, restart).setup().get();
		assertEquals("8.0", ((EditTextPreference) page.findPreference("distanceCounter")).getText());
		((ListPreference) page.findPreference("distanceUnits")).setValue("mile");
		// Converted from the odometer: 8046.72 m ÷ 1609.344 = 5.0 miles, where the rounded 8.0 km
		// would have given 4.97.
		assertEquals("5.0", prefs.getString("distanceCounter", null));
		assertEquals(8046.72f, prefs.getFloat("odometer", -1), 0.01f);
		assertTrue(page.isFinishing());
	}

	@Test
	public void backUpThenRestoreReplacesTheDatabase() throws Exception
	{
		ActivityController<PreferencesPage> controller = openSettings();
		PreferencesPage settings = controller.get();
		PreferencesAccessor prefs = new PreferencesAccessor(settings);
		assertFalse(prefs.hasKey("databasePassword"));

		clickRow(settings, BackupDatabasePreference.class);
		BackupDatabasePreferencePage backup = Robolectric.buildActivity(BackupDatabasePreferencePage.class,
				next(settings, BackupDatabasePreferencePage.class)).setup().get();
		backup.findViewById(R.id.BackupNowButton).performClick();
		assertEquals("Database backed up to SD card", ShadowToast.getTextOfLatestToast());
		String password = prefs.getString("databasePassword");
		// The backup generated and stored an eight-character password of letters and digits.
		assertTrue(password.matches("[0-9A-Za-z]{8}"));
		File file = new File(Database.backUpFilename(backup));
		// The backup holds as many bytes as the live database file.
		assertEquals(new File(Database.filename(backup)).length(), file.length());
		// A plain SQLite file starts with the text "SQLite", which the backup's first six bytes
		// must not match.
		assertFalse(header(file).equals("SQLite"));

		// The new password restarts the settings page when it comes back.
		controller.pause().resume();
		// On resume the page sees that the stored password has changed, finishes and queues its
		// restart.
		assertTrue(settings.isFinishing());
		// Takes that restart intent, so the next call sees the restore page's.
		next(settings, PreferencesPage.class);

		DatabaseAccessor db = new DatabaseAccessor(settings);
		// Added after the backup, so this log is not in the backed-up file.
		db.addPositionLog("GPS");
		db.close();
		assertEquals(1, logCount(settings));

		// A wrong password typed on the restore page leaves the database as it is.
		clickRow(settings, RestoreDatabasePreference.class);
		Intent restoreIntent = next(settings, RestoreDatabasePreferencePage.class);
		RestoreDatabasePreferencePage restore = Robolectric.buildActivity(RestoreDatabasePreferencePage.class,
				restoreIntent).setup().get();
		((EditTextPreference) restore.findPreference("databasePassword")).setText("Wr0ngPwd");
		// A wrong password of the same form fails the restore and leaves the count at 1.
		restore.findViewById(R.id.RestoreNowButton).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed to restore database"));
		assertEquals(1, logCount(settings));

		restore = Robolectric.buildActivity(RestoreDatabasePreferencePage.class, restoreIntent).setup().get();
		((EditTextPreference) restore.findPreference("databasePassword")).setText(password);
		restore.findViewById(R.id.RestoreNowButton).performClick();
		assertEquals("Database restored from SD card", ShadowToast.getTextOfLatestToast());
		assertTrue(restore.isFinishing());
		// The restored file predates the added log, so the count falls back to 0.
		assertEquals(0, logCount(settings));
	}

	static String header(File file) throws Exception
	{
		// Six bytes, the length of "SQLite"; a shorter file fails the read check.
		byte[] buffer = new byte[6];
		try (FileInputStream in = new FileInputStream(file))
		{
			assertEquals(6, in.read(buffer));
		}
		return new String(buffer, "US-ASCII");
	}

	static int logCount(Activity activity)
	{
		DatabaseAccessor db = new DatabaseAccessor(activity);
		// Each count opens and closes its own accessor, so no connection stays open across the
		// restore.
		int count = db.getInt("positionAndExpenseLogCount", new PropertySet());
		db.close();
		return count;
	}
}
