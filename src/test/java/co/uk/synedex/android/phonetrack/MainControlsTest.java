/*
 * Drives the Main activity under Robolectric with British English resources, seeding preferences
 * and database rows before building it, then acting as a user does through long presses, list
 * dialogs, gallery selections and options-menu items. Each test checks both the text on screen and
 * the keys written to the default shared preferences, the same store Main reads. The helpers
 * choose and idle drain the main looper after each action, because broadcasts, dialog display and
 * item clicks are posted rather than run at once, and an assertion made before draining would see
 * the old state.
 */
package co.uk.synedex.android.phonetrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Main's live meters, its attribute sliders and the attribute presets with the leg/stop type
 * display (jobs J6, J9, J12), worked through the long-press menus as a user does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rGB")
public class MainControlsTest
{
	/**
	 * The application's default shared preferences, read by the tests to see what Main stored for
	 * meters, sliders and presets.
	 */
	private SharedPreferences _prefs;

	@Before
	public void setUp()
	{
		_prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	@Test
	public void meterMenuPicksTheQuantityAndChargesUseTheCurrencySymbol()
	{
		// A named distance rate, "Standard" at 0.45 for journey legs, is stored at index 0 and
		// then chosen by name through the journeyLegDistanceRate preference.
		DatabaseAccessor db = new DatabaseAccessor(RuntimeEnvironment.getApplication());
		db.setTransaction(true);
		db.addAttrPairEnum("Standard", "0.45", "distanceRate", "journey leg", 0);
		db.close();
		_prefs.edit().putString("journeyLegDistanceRate", "Standard").commit();
		Main main = Robolectric.buildActivity(Main.class).setup().get();

		// Worked values: 16093.44 m is exactly 10 miles, 5400 s is 1:30:00, and 8.9408 m/s is 20
		// mph.
		Intent progress = new Intent(Recorder.RECORDER_EVENT).putExtra("eventType", "JOURNEY_PROGRESS")
				.putExtra("time", 5400L).putExtra("latitude", 51.5).putExtra("longitude", -0.12)
				.putExtra("distance", 16093.44f).putExtra("odometer", 20000f).putExtra("speed", 8.9408f);
		main.sendBroadcast(progress);
		// The broadcast reaches Main's receiver only when the main looper runs.
		idle();
		View lhsFrame = main.findViewById(R.id.LHS_MeterFrame);
		TextView lhs = lhsFrame.findViewById(R.id.MeterText);
		TextView rhs = main.findViewById(R.id.RHS_MeterFrame).findViewById(R.id.MeterText);
		assertEquals(View.VISIBLE, lhsFrame.getVisibility());
		assertEquals("10.0mi", lhs.getText().toString());
		assertEquals("1:30:00", rhs.getText().toString());

		// With the meter switched to the charge, 10 miles at the 0.45 rate gives 4.50, shown with
		// the pound sign under the en-GB qualifiers.
		chooseFromContextMenu(lhs, "Distance charge");
		assertEquals("JourneyLegDistanceCharge", _prefs.getString("lhs_Meter", null));
		assertEquals("£4.50", lhs.getText().toString());
		chooseFromContextMenu(rhs, "Speed");
		assertEquals("Speed", _prefs.getString("rhs_Meter", null));
		assertEquals("20mph", rhs.getText().toString());

		// The chosen rate is then taken off the value list: it charges nothing
		db = new DatabaseAccessor(RuntimeEnvironment.getApplication());
		db.setTransaction(true);
		// Index 0 removes the single rate added above.
		db.removeAttrPairEnum(0, "distanceRate", "journey leg");
		db.close();
		// The same progress intent is resent so the meter recomputes without the rate.
		main.sendBroadcast(progress);
		idle();
		assertEquals("£0.00", lhs.getText().toString());
	}

	@Test
	public void sliderMenuPicksTheAttributeAndAChoiceSetsIt()
	{
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// Presets are not enabled here, so the type-display toggle is absent from the options
		// menu; the presets test enables them and uses it.
		assertNull(shadowOf(main).getOptionsMenu().findItem(R.id.ToggleJourneyPartTypeDisplayMode));
		Gallery rhs = main.findViewById(R.id.RHS_AttrSliderGallery);
		assertEquals("Leg Type ...", item(rhs, 0));

		// The long press on the selected gallery item opens the menu that picks which attribute
		// the slider edits.
		chooseFromContextMenu(rhs.getSelectedView(), "Stop type");
		assertEquals("journeyStopType", _prefs.getString("rhs_AttrSlider", null));
		assertEquals("Stop Type ...", item(rhs, 0));
		assertEquals("Lunch break", item(rhs, 2));

		rhs.setSelection(2);
		idle();
		assertEquals("Lunch break", _prefs.getString("journeyStopType", null));
		// Selecting position 0, the heading entry, removes the preference key instead of storing a
		// value.
		rhs.setSelection(0);
		idle();
		assertFalse(_prefs.contains("journeyStopType"));
	}

	@Test
	public void presetsSetSeveralAttributesAtOnceAndTheMenuTogglesTheTypeShown()
	{
		_prefs.edit().putString("journeyPartAttrPresets", "Enabled").commit();
		DatabaseAccessor db = new DatabaseAccessor(RuntimeEnvironment.getApplication());
		db.setTransaction(true);
		db.addAttrPreset("journey leg", 0, "Commute", "{\"type\":\"From home to place of work\",\"use\":\"Private\"}");
		db.addAttrPreset("journey leg", 1, "Client", "{\"type\":\"Customer visit\",\"use\":\"Business\",\"description\":\"Acme\"}");
		db.addAttrPreset("journey stop", 0, "Lunch", "{\"type\":\"Lunch break\"}");
		db.close();
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// With presets enabled the attribute sliders layout is hidden and the attribute buttons
		// open a preset list.
		assertEquals(View.GONE, main.findViewById(R.id.JourneyPartAttrSlidersLayout).getVisibility());
		TextView typeShown = main.findViewById(R.id.JourneyPartTypeText);

		main.findViewById(R.id.JourneyLegAttrsButton).performClick();
		choose("Client");
		// Choosing a preset starts no activity; its JSON keys land in journeyLeg-prefixed
		// preferences and the preset name is remembered.
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals("Customer visit", _prefs.getString("journeyLegType", null));
		assertEquals("Business", _prefs.getString("journeyLegUse", null));
		assertEquals("Acme", _prefs.getString("journeyLegDescription", null));
		assertEquals("Client", _prefs.getString("journeyLegAttrsPreset", null));
		assertEquals("Customer visit", typeShown.getText().toString());

		main.findViewById(R.id.JourneyStopAttrsButton).performClick();
		choose("Lunch");
		assertEquals("Lunch break", _prefs.getString("journeyStopType", null));

		Menu menu = shadowOf(main).getOptionsMenu();
		// The first toggle stores 2 and shows the stop type; the second stores 1 and shows the leg
		// type again.
		menu.performIdentifierAction(R.id.ToggleJourneyPartTypeDisplayMode, 0);
		assertEquals(2, _prefs.getInt("journeyPartTypeDisplayMode", 0));
		assertEquals("Lunch break", typeShown.getText().toString());
		menu.performIdentifierAction(R.id.ToggleJourneyPartTypeDisplayMode, 0);
		assertEquals(1, _prefs.getInt("journeyPartTypeDisplayMode", 0));
		assertEquals("Customer visit", typeShown.getText().toString());
	}

	private static String item(Gallery gallery, int position)
	{
		// The adapter cast lets the test read an entry's text by position without building its
		// view.
		return ((Main.GalleryAdapter) gallery.getAdapter()).getString(position);
	}

	/** A long press on the view, then the item with the given title in the menu that opens. */
	private static void chooseFromContextMenu(View view, String title)
	{
		view.performLongClick();
		choose(title);
	}

	private static void choose(String title)
	{
		// Idling first lets the dialog opened by the preceding click or long press be shown, so it
		// is the latest dialog.
		idle();
		ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			// Items are matched by their toString text; the first equal title is clicked and the
			// looper drained so its handler runs.
			if (list.getAdapter().getItem(i).toString().equals(title))
			{
				list.performItemClick(null, i, i);
				idle();
				return;
			}
		}
		fail("no menu item " + title);
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}
}
