/*
 * Drives Main, the leg and stop attribute pages and the value-list pages they open, under
 * Robolectric with the en-GB locale. Each test checks that a choice lands in the default shared
 * preferences, that the page's result flows back to the page that opened it, and that edits to a
 * value list reach the JLD_ tables and the JLD_Transaction log. setUp seeds one rate pair for legs
 * and one for stops before Main is built. The private helpers open a page from Main's button,
 * select spinner items by text, commit notes with Enter and drag list rows with synthetic touches.
 * After each UI step the main looper is idled so that anything posted to it runs before the
 * assertions.
 */
package co.uk.synedex.android.phonetrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * The attribute pages Main opens for the next leg and stop (J10, J11) and the value lists they
 * open in turn (J13), each change of a list also logged as a Transaction row.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rGB")
public class AttributePagesTest
{
	/**
	 * The store the attribute pages write the next leg's and stop's choices to; it is read back
	 * directly in the assertions.
	 */
	private SharedPreferences _prefs;
	/**
	 * Built fresh in setUp for every test, after the rate rows exist.
	 */
	private Main _main;

	@Before
	public void setUp()
	{
		_prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		DatabaseAccessor db = new DatabaseAccessor(RuntimeEnvironment.getApplication());
		// Set before the inserts, in the same order addType in EntryFormsTest uses.
		db.setTransaction(true);
		// Seeds a leg distance rate "Standard" of 0.45 at enum position 0; the pair test later
		// appends "Reduced" after it.
		db.addAttrPairEnum("Standard", "0.45", "distanceRate", "journey leg", 0);
		// Seeds a stop time rate "Site" of 12.5, which the stop page shows as "£12.500/hour".
		db.addAttrPairEnum("Site", "12.5", "timeRate", "journey stop", 0);
		db.close();
		// setup() takes Main through create, start and resume, so its buttons can be clicked
		// straight away.
		_main = Robolectric.buildActivity(Main.class).setup().get();
	}

	@Test
	public void legPageSetsTheNextLegsAttributes()
	{
		// The leg page is opened for result with request code 2; the stop page uses 3.
		IntentForResult opened = open(R.id.JourneyLegAttrsButton, JourneyLegAttrs.class, 2);
		// The page is built from the intent Main actually started, so it sees the same extras.
		JourneyLegAttrs page = Robolectric.buildActivity(JourneyLegAttrs.class, opened.intent).setup().get();
		select(page, R.id.typeSpinner, "Customer visit");
		select(page, R.id.distanceRateSpinner, "Standard");
		enterNotes(page, "Acme");
		// Type and rate are stored as soon as they are selected, and the notes once Enter is
		// pressed.
		assertEquals("Customer visit", _prefs.getString("journeyLegType", null));
		assertEquals("Standard", _prefs.getString("journeyLegDistanceRate", null));
		assertEquals("Acme", _prefs.getString("journeyLegDescription", null));
		// The stored 0.45 is shown with three decimals and the pound sign of the en-GB locale.
		assertEquals("£0.450/mile", ((TextView) page.findViewById(R.id.distanceRateText)).getText().toString());

		// After a choice the page's result code is 3; the stop test shows it is 2 before any
		// choice.
		assertEquals(3, shadowOf(page).getResultCode());
		// Hands the page's result back to Main with the request intent, as the framework would on
		// return.
		shadowOf(_main).receiveResult(opened.intent, 3, null);
		idle();
		Gallery rhs = _main.findViewById(R.id.RHS_AttrSliderGallery);
		// Main's right-hand gallery now selects the leg type just chosen.
		assertEquals("Customer visit", ((Main.GalleryAdapter) rhs.getAdapter()).getString(rhs.getSelectedItemPosition()));

		// The leg ends: PositionLog has taken and cleared the choices.
		_prefs.edit().clear().commit();
		// Preferences are cleared first, so the page's reset on this recorder event leaves every
		// field at its empty state.
		page.sendBroadcast(new Intent(Recorder.RECORDER_EVENT).putExtra("eventType", "NEW_JOURNEY_LEG"));
		idle();
		// Both the spinner's "Unspecified" entry and the empty notes confirm the reset.
		assertEquals("Unspecified", ((Spinner) page.findViewById(R.id.typeSpinner)).getSelectedItem().toString());
		assertEquals("", ((EditText) page.findViewById(R.id.notesEdit)).getText().toString());
	}

	@Test
	public void stopPageSetsTheNextStopsAttributes()
	{
		IntentForResult opened = open(R.id.JourneyStopAttrsButton, JourneyStopAttrs.class, 3);
		JourneyStopAttrs page = Robolectric.buildActivity(JourneyStopAttrs.class, opened.intent).setup().get();
		// Checked straight after setup, before anything is chosen, to contrast with the 3 asserted
		// below.
		assertEquals(2, shadowOf(page).getResultCode());
		select(page, R.id.typeSpinner, "Fuel stop");
		select(page, R.id.timeRateSpinner, "Site");
		enterNotes(page, "Services");
		assertEquals("Fuel stop", _prefs.getString("journeyStopType", null));
		assertEquals("Site", _prefs.getString("journeyStopTimeRate", null));
		assertEquals("Services", _prefs.getString("journeyStopDescription", null));
		assertEquals("£12.500/hour", ((TextView) page.findViewById(R.id.timeRateText)).getText().toString());
		assertEquals(3, shadowOf(page).getResultCode());

		// The manage button opens the value list for stop types, keyed by the qualifier extra.
		page.findViewById(R.id.manageTypesButton).performClick();
		Intent manage = shadowOf(page).getNextStartedActivityForResult().intent;
		assertEquals(ManageAttrValues.class.getName(), manage.getComponent().getClassName());
		assertEquals("journey stop", manage.getStringExtra("qualifier"));

		_prefs.edit().clear().commit();
		page.sendBroadcast(new Intent(Recorder.RECORDER_EVENT).putExtra("eventType", "NEW_JOURNEY_STOP"));
		idle();
		assertEquals("Unspecified", ((Spinner) page.findViewById(R.id.typeSpinner)).getSelectedItem().toString());
		assertEquals("Unspecified", ((Spinner) page.findViewById(R.id.timeRateSpinner)).getSelectedItem().toString());
		assertEquals("", ((EditText) page.findViewById(R.id.notesEdit)).getText().toString());
	}

	@Test
	public void valueListAddsDeletesAndReordersValues()
	{
		// The value list opened below inherits the leg page's qualifier, which the values helper
		// defaults to.
		JourneyLegAttrs page = Robolectric.buildActivity(JourneyLegAttrs.class,
				open(R.id.JourneyLegAttrsButton, JourneyLegAttrs.class, 2).intent).setup().get();
		page.findViewById(R.id.manageTypesButton).performClick();
		IntentForResult opened = shadowOf(page).getNextStartedActivityForResult();
		ManageAttrValues list = Robolectric.buildActivity(ManageAttrValues.class, opened.intent).setup().get();
		ListView rows = list.findViewById(R.id.manageValues);

		((EditText) list.findViewById(R.id.valueEditText)).setText("Site survey");
		list.findViewById(R.id.addButton).performClick();
		idle();
		assertEquals("From home to place of work|From place of work to home|Between home and place of work|Customer visit|School run|Site survey",
				values("AttributeEnum", "value"));
		// Deleting row 0 removes "From home to place of work"; the drag then moves "From place of
		// work to home" from position 0 to 2, giving the order asserted below.
		rows.getChildAt(0).findViewById(R.id.deleteButton).performClick();
		idle();
		drag(rows, 0, 2);
		assertEquals("Between home and place of work|Customer visit|From place of work to home|School run|Site survey",
				values("AttributeEnum", "value"));
		assertEquals("Between home and place of work", ((TextView) rows.getChildAt(0).findViewById(R.id.label)).getText().toString());
		// One Transaction row per action, in id order: the add, the delete, then the drag as a
		// single Update.
		assertEquals("Insert,Delete,Update", RecordingTest.text("select group_concat(type) from (select type from JLD_Transaction where objectType = 'AttrEnum' order by id)"));
		// The Insert row's after column holds the new row as JSON.
		assertTrue(RecordingTest.text("select after from JLD_Transaction where type = 'Insert'").contains("\"value\":\"Site survey\""));
		assertEquals(3, shadowOf(list).getResultCode());

		// Returning result 3 makes the leg page reload its type spinner, where the new value
		// appears last.
		shadowOf(page).receiveResult(opened.intent, 3, null);
		Spinner types = page.findViewById(R.id.typeSpinner);
		assertEquals("Site survey", types.getItemAtPosition(types.getCount() - 1).toString());
	}

	@Test
	public void pairValueListAddsDeletesAndReordersPairs()
	{
		JourneyLegAttrs page = Robolectric.buildActivity(JourneyLegAttrs.class,
				open(R.id.JourneyLegAttrsButton, JourneyLegAttrs.class, 2).intent).setup().get();
		page.findViewById(R.id.manageDistanceRatesButton).performClick();
		IntentForResult opened = shadowOf(page).getNextStartedActivityForResult();
		// The list is told the rate units so its labels read as rates per mile.
		assertEquals("£/mile", opened.intent.getStringExtra("rateUnits"));
		ManageAttrPairValues list = Robolectric.buildActivity(ManageAttrPairValues.class, opened.intent).setup().get();
		ListView rows = list.findViewById(R.id.managePairValues);

		((EditText) list.findViewById(R.id.fstValueEditText)).setText("Reduced");
		((EditText) list.findViewById(R.id.sndValueEditText)).setText("0.25");
		// "Reduced" is appended after "Standard", so rows are [Standard, Reduced] until the drag
		// swaps them.
		list.findViewById(R.id.addButton).performClick();
		idle();
		drag(rows, 1, 0);
		assertEquals("Reduced|Standard", values("AttributePairEnum where name = 'distanceRate'", "fstValue"));
		assertEquals("0.25|0.45", values("AttributePairEnum where name = 'distanceRate'", "sndValue"));
		// The list label shows the value as typed, "0.25", unlike the page's three-decimal form.
		assertEquals("£0.25/mile", ((TextView) rows.getChildAt(0).findViewById(R.id.sndLabel)).getText().toString());
		// Row 1 is now "Standard", so only "Reduced" remains.
		rows.getChildAt(1).findViewById(R.id.deleteButton).performClick();
		idle();
		assertEquals("Reduced", values("AttributePairEnum where name = 'distanceRate'", "fstValue"));
		assertEquals(1, rows.getCount());
		assertEquals("Insert,Update,Delete", RecordingTest.text("select group_concat(type) from (select type from JLD_Transaction where objectType = 'AttrPairEnum' order by id)"));
		assertEquals(3, shadowOf(list).getResultCode());

		shadowOf(page).receiveResult(opened.intent, 3, null);
		Spinner rates = page.findViewById(R.id.distanceRateSpinner);
		// The spinner holds one entry ahead of the rates, so the single remaining rate sits at
		// position 1.
		assertEquals(2, rates.getCount());
		assertEquals("Reduced", rates.getItemAtPosition(1).toString());
	}

	/** Main's button opens the page for a result. */
	private IntentForResult open(int button, Class<? extends Activity> page, int requestCode)
	{
		// Clicks the button and checks both the activity class and the request code Main used.
		_main.findViewById(button).performClick();
		IntentForResult opened = shadowOf(_main).getNextStartedActivityForResult();
		assertEquals(page.getName(), opened.intent.getComponent().getClassName());
		assertEquals(requestCode, opened.requestCode);
		return opened;
	}

	private static void select(Activity page, int spinnerId, String value)
	{
		Spinner spinner = page.findViewById(spinnerId);
		// Every item is compared by its text; the last match wins, and no match leaves the
		// selection as it was.
		for (int i = 0; i < spinner.getCount(); i++)
			if (spinner.getItemAtPosition(i).toString().equals(value))
				spinner.setSelection(i);
		// Idled so that whatever the selection posts has run before the caller asserts on
		// preferences.
		idle();
	}

	private static void enterNotes(Activity page, String notes)
	{
		EditText edit = page.findViewById(R.id.notesEdit);
		edit.setText(notes);
		// Only a key-down is sent; the callers assert on the stored notes without idling the
		// looper.
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}

	/** A touch down on one row, moved and lifted over another. */
	private static void drag(ListView rows, int from, int to)
	{
		// Indices are child positions among the laid-out rows, so both rows must be on screen.
		View a = rows.getChildAt(from), b = rows.getChildAt(to);
		// Touches go through the vertical centre of each row at a fixed x of 10; a row with top 0
		// and height 48 gives y0 = 24.
		float x = 10, y0 = a.getTop() + a.getHeight() / 2f, y1 = b.getTop() + b.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		rows.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0));
		// A move to the midpoint first, then to the target, spaced 50 ms apart, so the list sees a
		// gradual drag before the lift.
		rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, (y0 + y1) / 2, 0));
		rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, y1, 0));
		rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x, y1, 0));
		idle();
	}

	/** The values of the leg types (or of the pairs chosen) in enum order. */
	private static String values(String table, String column)
	{
		// A table argument that already holds " where " is used as it is; otherwise the rows are
		// limited to leg types, e.g. values("AttributeEnum", "value") reads JLD_AttributeEnum
		// where name = 'type' and qualifier = 'journey leg'.
		String where = table.contains(" where ") ? "" : " where name = 'type' and qualifier = 'journey leg'";
		// The inner select orders rows by enum, and group_concat joins them with '|' into one
		// string for comparison.
		return RecordingTest.text("select group_concat(" + column + ", '|') from (select " + column + " from JLD_" + table + where + " order by enum)");
	}

	private static void idle()
	{
		// Runs every task queued on the main looper up to now.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
