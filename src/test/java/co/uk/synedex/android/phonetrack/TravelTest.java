/*
 * Drives the Travel tab screens and the add-record page through Robolectric as a user would: rows
 * are saved by building the entry-form activities, working their pickers and pressing Save, and
 * the screens are then read back as "|"-joined texts or checked by querying the database directly.
 * Robolectric gives each test a fresh app database and preferences, so each test builds its own
 * data first. Every click is followed by idle() so posted work, dialogs and list layouts are
 * finished before the next step reads them.
 */
package co.uk.synedex.android.phonetrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The Travel screens (jobs J15-J18, J23, J25 of the gaps notes): the tabs reached from Main's Travel
 * button, the daily summary, the journey tree and the expense tree, over rows saved through the
 * app's own entry forms. The static helpers fill and save those forms as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public class TravelTest
{
	@Test
	public void travelButtonOpensTabsAndKeepsTheActiveTab()
	{
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		main.findViewById(R.id.TravelButton).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(Travel.class.getName(), intent.getComponent().getClassName());

		Travel travel = Robolectric.buildActivity(Travel.class, intent).setup().get();
		assertEquals(DailyJourneySummary.class.getName(), tabIntent(travel, 0).getComponent().getClassName());
		assertEquals(JourneyDetails.class.getName(), tabIntent(travel, 1).getComponent().getClassName());
		assertEquals(ExpenseDetails.class.getName(), tabIntent(travel, 2).getComponent().getClassName());
		assertEquals(0, travel.getTabHost().getCurrentTab());
		travel.getTabHost().setCurrentTab(2);
		// Switching tabs stores the index in the travelActiveTab preference, and the Travel built
		// again below reads it back as its opening tab.
		assertEquals(Integer.valueOf(2), new PreferencesAccessor(travel).getInteger("travelActiveTab"));

		travel = Robolectric.buildActivity(Travel.class, intent).setup().get();
		assertEquals(2, travel.getTabHost().getCurrentTab());

		// Once expenseManagement is "Disabled", the rebuilt Travel still has the journey tab but
		// no expense tab.
		new PreferencesAccessor(travel).getEditor().putString("expenseManagement", "Disabled").commit();
		travel = Robolectric.buildActivity(Travel.class, intent).setup().get();
		assertNotNull(shadowOf(travel.getTabHost()).getSpecByTag("tab_1"));
		assertNull(shadowOf(travel.getTabHost()).getSpecByTag("tab_2"));
	}

	@Test
	public void dailySummaryShowsTheDaysFiguresAndRefreshesOnNewLegs()
	{
		// Rates used for the worked charges below: 0.45 per mile for Business legs and 12 per hour
		// for Waiting stops.
		addRate("distanceRate", "journey leg", "Business", "0.45");
		addRate("timeRate", "journey stop", "Waiting", "12");
		// Months here are 1-based; 7 March 2024 is a Thursday and 5 March a Tuesday. Odometer 100
		// to 130 gives a 30 mi leg.
		enterLeg(2024, 3, 7, 9, 10, A, B, "100", "130", "Business");
		enterStop(2024, 3, 7, 10, 12, B[0], B[1], "Waiting", null);
		enterExpense(2024, 3, 7, 13, "5.25", "Parking", B[0], B[1]);
		enterStop(2024, 3, 5, 10, 11, A[0], A[1], null, null);
		String c = LocaleSpecific.getCurrencySymbol();

		ActivityController<DailyJourneySummary> controller = Robolectric.buildActivity(DailyJourneySummary.class,
				tabIntent(Robolectric.buildActivity(Travel.class).setup().get(), 0)).setup();
		DailyJourneySummary summary = controller.get();
		// The summary opens on today, which has no rows, so every figure is zero and Plus is
		// disabled because no later day can be shown.
		assertEquals("Today", texts(summary.findViewById(R.id.DayNameText)));
		assertEquals("Distance travelled:|0 mi|Time travelling:|0h 0min|Time stopped:|0h 0min",
				texts(summary.findViewById(R.id.DailyJourneySummaryMainTableView)));
		assertFalse(summary.findViewById(R.id.PlusButton).isEnabled());

		// One click lands on Thursday 7 March, so Minus steps back to the previous day that has
		// records, not to the calendar day before.
		summary.findViewById(R.id.MinusButton).performClick();
		assertEquals("Thursday", texts(summary.findViewById(R.id.DayNameText)));
		assertEquals("Distance travelled:|30 mi|Time travelling:|1h 0min|Time stopped:|2h 0min",
				texts(summary.findViewById(R.id.DailyJourneySummaryMainTableView)));
		// Worked charges: 30 mi x 0.45 = 13.50, 2 h x 12 = 24.00, plus the 5.25 expense, for a
		// total of 42.75.
		assertEquals("Distance charge:|" + c + "13.50|Time stopped charge:|" + c + "24.00|Other expenses:|"
				+ c + "5.25|Total:|" + c + "42.75", texts(summary.findViewById(R.id.DailyJourneySummaryChargeableTableView)));
		assertEquals("Journey|Legs|Stops|Chargeable|1|1|Total|1|1",
				texts(summary.findViewById(R.id.DailyJourneySummaryLegsAndStopsTableView)));
		assertEquals("Chargeable distance:|30 mi|Chargeable time stopped:|2h 0min",
				texts(summary.findViewById(R.id.DailyJourneySummaryChargeableDetailsTableView)));

		// Tuesday has only a one-hour stop with no rate, so the chargeable table is empty and
		// Minus is disabled because no earlier day holds records.
		summary.findViewById(R.id.MinusButton).performClick();
		assertEquals("Tuesday", texts(summary.findViewById(R.id.DayNameText)));
		assertEquals("Distance travelled:|0 mi|Time travelling:|0h 0min|Time stopped:|1h 0min",
				texts(summary.findViewById(R.id.DailyJourneySummaryMainTableView)));
		assertEquals("", texts(summary.findViewById(R.id.DailyJourneySummaryChargeableTableView)));
		assertEquals("Journey|Legs|Stops|Total|0|1", texts(summary.findViewById(R.id.DailyJourneySummaryLegsAndStopsTableView)));
		assertFalse(summary.findViewById(R.id.MinusButton).isEnabled());
		// Recreating the activity keeps the chosen day instead of going back to today.
		summary = controller.recreate().get();
		assertEquals("Tuesday", texts(summary.findViewById(R.id.DayNameText)));
		assertEquals("Journey|Legs|Stops|Total|0|1", texts(summary.findViewById(R.id.DailyJourneySummaryLegsAndStopsTableView)));

		summary.findViewById(R.id.PickDateButton).performClick();
		idle();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePickerDialog months are 0-based, so 2 is March, unlike the 1-based months the
		// helpers take.
		picker.updateDate(2024, 2, 7);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Thursday", texts(summary.findViewById(R.id.DayNameText)));

		// A leg the recorder adds is announced by broadcast; only leg and stop events refresh.
		enterLeg(2024, 3, 7, 14, 15, B, A, "130", "140", null);
		summary.sendBroadcast(new Intent(RECORDER_EVENT).putExtra("eventType", "BEGIN_JOURNEY_LEG"));
		idle();
		// The figure is still 30 mi after BEGIN_JOURNEY_LEG, so that event leaves the screen as it
		// was; the leg saved above appears only after NEW_JOURNEY_LEG.
		assertTrue(texts(summary.findViewById(R.id.DailyJourneySummaryMainTableView)).contains("|30 mi|"));
		summary.sendBroadcast(new Intent(RECORDER_EVENT).putExtra("eventType", "NEW_JOURNEY_LEG"));
		idle();
		// With the new leg 130 to 140 added: 30 + 10 = 40 mi, and 1 h + 1 h of travelling.
		assertEquals("Distance travelled:|40 mi|Time travelling:|2h 0min|Time stopped:|2h 0min",
				texts(summary.findViewById(R.id.DailyJourneySummaryMainTableView)));
		// Two legs in total now, of which only the Business leg counts as chargeable.
		assertEquals("Journey|Legs|Stops|Chargeable|1|1|Total|2|1",
				texts(summary.findViewById(R.id.DailyJourneySummaryLegsAndStopsTableView)));
	}

	@Test
	public void journeyTreeKeepsItsOpenStateAndSavesInlineEdits()
	{
		addRate("distanceRate", "journey leg", "Business", "0.45");
		addRate("distanceRate", "journey leg", "Mileage", "0.25");
		enterLeg(2024, 3, 7, 9, 10, A, B, "100", "130", "Business");
		enterStop(2024, 3, 7, 10, 12, B[0], B[1], null, null);
		addPlace("Head Office", A);
		Intent intent = tabIntent(Robolectric.buildActivity(Travel.class).setup().get(), 1);

		ListView tree = journeyTree(intent);
		assertEquals("March 2024", texts(tree));
		click(tree, "March 2024");
		click(tree, "Thu");
		// Four rows: the month, the day, the leg and the stop.
		assertEquals(4, tree.getCount());
		// A fresh JourneyDetails built from the same intent still shows four rows, so the open
		// state outlives the activity instance.
		tree = journeyTree(intent);
		assertEquals(4, tree.getCount());
		assertTrue(texts(tree).contains("|Leg  09:00-10:00, 30mi|Stop 10:00-12:00, 2h 0min"));

		click(tree, "Leg");
		// Only an opened leg row contains the rate spinner, so finding that spinner finds the
		// leg's detail row.
		View leg = rowWith(tree, R.id.journeyLegDistanceRateSelect);
		// The start point A lies at the place added above, so its name shows; the end point B
		// matches no place, so its tag is gone.
		assertEquals("Head Office", texts(leg.findViewById(R.id.journeyLegStartTagText)));
		assertEquals(View.GONE, leg.findViewById(R.id.journeyLegEndTagText).getVisibility());
		Spinner rate = leg.findViewById(R.id.journeyLegDistanceRateSelect);
		assertEquals("Business", rate.getSelectedItem().toString());
		// Index 2 is Mileage, as the stored row checked next confirms; the selection alone writes
		// the pair to the database, with no Save step.
		rate.setSelection(2);
		idle();
		assertEquals("distanceRate|Mileage|0.25", row("select name, fstValue, sndValue from JLD_JourneyLegAttributePair"));
		EditText description = leg.findViewById(R.id.journeyLegDescriptionEdit);
		description.setText("Site visit");
		// Pressing Enter on the field is what commits the description to the database.
		description.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals("Site visit", row("select value from JLD_JourneyLegAttribute where name = 'description'"));

		// The row is bound again (as on scrolling) from the tree's own copy of the attributes.
		((BaseAdapter) tree.getAdapter()).notifyDataSetChanged();
		idle();
		leg = rowWith(tree, R.id.journeyLegDistanceRateSelect);
		assertEquals("Mileage", ((Spinner) leg.findViewById(R.id.journeyLegDistanceRateSelect)).getSelectedItem().toString());
		// The 0.25 rate is shown with three decimals and the unit, as 0.250/mile.
		assertEquals(LocaleSpecific.getCurrencySymbol() + "0.250/mile", texts(leg.findViewById(R.id.journeyLegDistanceRateText)));
		assertEquals("Site visit", ((EditText) leg.findViewById(R.id.journeyLegDescriptionEdit)).getText().toString());

		// row() searches only the laid-out children, so the list is scrolled back to the top to
		// bring the month row into reach.
		tree.setSelection(0);
		idle();
		click(tree, "March 2024");
		// Closing the month collapses the tree to one row, and a fresh tree remembers that too.
		assertEquals(1, tree.getCount());
		assertEquals(1, journeyTree(intent).getCount());
	}

	@Test
	public void expenseTreeOpensByMonthAndDayAndDeletes()
	{
		enterExpense(2024, 3, 7, 9, "5.25", "Parking", A[0], A[1]);
		enterExpense(2024, 3, 7, 13, "3.1", "Lunch", B[0], B[1]);
		enterExpense(2024, 3, 5, 12, "8", "Taxi", B[0], B[1]);
		addPlace("Head Office", A);
		String c = LocaleSpecific.getCurrencySymbol();
		ExpenseDetails details = Robolectric.buildActivity(ExpenseDetails.class,
				tabIntent(Robolectric.buildActivity(Travel.class).setup().get(), 2)).setup().get();
		idle();
		ListView tree = details.findViewById(R.id.expenseDetailsTreeView);
		assertEquals("March 2024", texts(tree));
		click(tree, "March 2024");
		// Day rows carry their expense count in brackets, with Tuesday listed before Thursday.
		assertTrue(texts(tree).matches("March 2024\\|Tue .* \\(1\\)\\|Thu .* \\(2\\)"));
		click(tree, "Thu");
		// Amounts are shown with two decimals, so the "3.1" typed earlier appears as 3.10.
		assertTrue(texts(tree).endsWith("(2)|09:00|" + c + "5.25|13:00|" + c + "3.10"));
		click(tree, "09:00");
		View expense = rowWith(tree, R.id.descriptionText);
		assertEquals("Parking", texts(expense.findViewById(R.id.descriptionText)));
		assertEquals(Nav.formatLatLong(A[0], true), texts(expense.findViewById(R.id.latitudeText)));
		assertEquals("Head Office", texts(expense.findViewById(R.id.tagText)));

		// Delete asks for confirmation; the positive button of the dialog that opens carries it
		// out.
		contextMenu(row(tree, "13:00"), R.id.Delete);
		((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The 3.10 expense is gone, and the log records drop to two as well, so the deletion also
		// removes its log row.
		assertEquals("[5.25, 8]", rows("select amount from JLD_ExpenseRecord order by amount").toString());
		assertEquals(2, rows("select * from JLD_ExpenseLogRecord").size());
		assertFalse(texts(tree).contains("13:00"));
		assertEquals(4, tree.getCount());
		// The tree is reloaded when the entry form returns.
		enterExpense(2024, 3, 7, 18, "2", "Toll", B[0], B[1]);
		// The entry form was not started by this screen, so its return is simulated by calling
		// onActivityResult directly with request code 2 and RESULT_OK.
		details.onActivityResult(2, Activity.RESULT_OK, null);
		idle();
		assertTrue(texts(tree).endsWith("|18:00|" + c + "2.00"));
	}

	@Test
	public void manualEntryAndEditsNeedALicence()
	{
		// Here no licence is set up, so every manual entry or edit below is refused with the
		// upgrade page instead of being carried out.
		enterLeg(2024, 3, 7, 9, 10, A, B, "100", "130", null);
		JourneyDetails details = Robolectric.buildActivity(JourneyDetails.class).setup().get();
		idle();
		details.findViewById(R.id.EnterJourneyLegButton).performClick();
		assertUpgradePrompt(details);
		details.findViewById(R.id.EnterJourneyStopButton).performClick();
		assertUpgradePrompt(details);
		ListView tree = details.findViewById(R.id.journeyDetailsTreeView);
		click(tree, "March 2024");
		click(tree, "Thu");
		contextMenu(row(tree, "Leg"), R.id.Delete);
		assertUpgradePrompt(details);
		contextMenu(row(tree, "Leg"), R.id.EstimateDistance);
		assertUpgradePrompt(details);
		// The refused EstimateDistance leaves the leg's flag at 0.
		assertEquals("0", row("select estimateDistanceFlag from JLD_JourneyLeg"));

		ExpenseDetails expenses = Robolectric.buildActivity(ExpenseDetails.class).setup().get();
		expenses.findViewById(R.id.EnterExpenseButton).performClick();
		assertUpgradePrompt(expenses);
	}

	@Test
	public void journeyStructureEditsBehindTheLicenceCheck()
	{
		enterLeg(2024, 3, 7, 9, 10, A, B, "100", "130", null);
		JourneyDetails details = Robolectric.buildActivity(JourneyDetails.class).setup().get();
		idle();
		ListView tree = details.findViewById(R.id.journeyDetailsTreeView);
		click(tree, "March 2024");
		click(tree, "Thu");
		// Three rows: the month, the day and the single leg.
		assertEquals(3, tree.getCount());
		enterLeg(2024, 3, 7, 11, 12, B, C, "130", "150", null);
		enterStop(2024, 3, 7, 12, 13, C[0], C[1], null, null);
		enterStop(2024, 3, 7, 13, 14, C[0], C[1], null, null);
		// The one NEW_JOURNEY_STOP broadcast reloads the tree with both the new leg and the two
		// new stops, giving six rows.
		details.sendBroadcast(new Intent(RECORDER_EVENT).putExtra("eventType", "NEW_JOURNEY_STOP"));
		idle();
		assertEquals(6, tree.getCount());

		// The inserted stop becomes id 3, spanning position records 2 to 3 between the two legs,
		// and is linked to journey 1.
		details.insertJourneyStop(1, 2, 1);
		assertEquals("3|2|3", row("select id, startPosRecId, endPosRecId from JLD_JourneyStop where id = 3"));
		assertEquals("1|3", row("select journeyId, journeyStopId from JLD_JourneyJourneyStop where journeyStopId = 3"));
		// The two legs merge into leg 1, running from position record 1 to 4, with a single link
		// left in JLD_JourneyJourneyLeg.
		details.combineJourneyLegs(1, 2, 1);
		assertEquals("1|1|4", row("select id, startPosRecId, endPosRecId from JLD_JourneyLeg"));
		assertEquals("1", row("select count(*) from JLD_JourneyJourneyLeg"));
		// Distance is stored in metres: 30 + 20 = 50 mi, divided by the miles in one metre, gives
		// about 80467 m.
		assertEquals(50f / Units.m_to_mi(1f), Float.parseFloat(row("select distance from JLD_JourneyLeg")), 1f);
		// Average speed is metres per second over the merged span 09:00 to 12:00, that is 10800 s,
		// or about 7.45.
		assertEquals(50f / Units.m_to_mi(1f) / 10800, Float.parseFloat(row("select averageSpeed from JLD_JourneyLeg")), 0.01f);
		details.combineJourneyStops(1, 2, 1);
		// The 12-13 and 13-14 stops merge into stop 1 over records 5 to 8; the inserted stop 3 is
		// untouched.
		assertEquals("[1|5|8, 3|2|3]", rows("select id, startPosRecId, endPosRecId from JLD_JourneyStop order by id").toString());
		details.deleteJourneyStop(3);
		details.deleteJourneyLeg(1);
		assertEquals("[]", rows("select * from JLD_JourneyLeg").toString());
		assertEquals("[1|1]", rows("select journeyId, journeyStopId from JLD_JourneyJourneyStop").toString());
		idle();
		// After both deletions one journey remains, running 12:00 to 14:00 with the merged stop.
		// The tree texts are passed as the failure message.
		assertTrue(texts(tree), texts(tree).endsWith("(12:00 - 14:00)|Stop 12:00-14:00, 2h 0min"));
	}

	@Test
	public void addRecordPageHoldsTheThreeFormsAndKeepsItsTab()
	{
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		main.openAddRecordPage();
		Intent intent = shadowOf(main).getNextStartedActivity();
		AddRecordPage page = Robolectric.buildActivity(AddRecordPage.class, intent).setup().get();
		// The add-record page numbers its tabs from 1, while Travel numbers its tabs from 0.
		assertEquals(JourneyLegEntryForm.class.getName(), tabIntent(page, 1).getComponent().getClassName());
		assertEquals(JourneyStopEntryForm.class.getName(), tabIntent(page, 2).getComponent().getClassName());
		assertEquals(ExpenseEntryForm.class.getName(), tabIntent(page, 3).getComponent().getClassName());
		page.getTabHost().setCurrentTab(2);
		// A new page built from the same intent opens on the tab chosen last.
		assertEquals(2, Robolectric.buildActivity(AddRecordPage.class, intent).setup().get().getTabHost().getCurrentTab());
	}

	// ------------------------------------------------------------------------------------------
	// Helpers shared with EntryFormsTest.

	static final String RECORDER_EVENT = "co.uk.synedex.android.phonetrack.RECORDER_EVENT";
	/**
	 * Three latitude/longitude pairs, each about 0.1 degree from the next, used as distinct trip
	 * points.
	 */
	static final double[] A = {51.5, -0.12};
	static final double[] B = {51.6, -0.2};
	static final double[] C = {51.7, -0.3};

	/**
	 * Exactly one activity must have been started, the upgrade page with action "Prompted"; a
	 * second started intent fails the check.
	 */
	static void assertUpgradePrompt(Activity activity)
	{
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(UpgradePage.class.getName(), intent.getComponent().getClassName());
		assertEquals("Prompted", intent.getAction());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	/** Adds a place as the Places screen does. */
	static int addPlace(String name, double[] position)
	{
		DatabaseAccessor db = new DatabaseAccessor(RuntimeEnvironment.getApplication());
		// Transaction mode is switched on before PlaceHelper writes, as addRate does before its
		// write; the helper is closed before the accessor.
		db.setTransaction(true);
		PlaceHelper helper = new PlaceHelper(db);
		int id = helper.addPlace(name, null, position[0], position[1], 100f, true);
		helper.close();
		db.close();
		return id;
	}

	static ListView journeyTree(Intent intent)
	{
		JourneyDetails details = Robolectric.buildActivity(JourneyDetails.class, intent).setup().get();
		// The tree is filled through posted work, so the looper is run before the list is
		// returned.
		idle();
		return details.findViewById(R.id.journeyDetailsTreeView);
	}

	/** The texts a view shows, joined by "|". */
	static String texts(View view)
	{
		StringBuilder texts = new StringBuilder();
		collectTexts(view, texts);
		// substring(1) drops the leading "|", and a view with no text gives "".
		return texts.length() == 0 ? "" : texts.substring(1);
	}

	private static void collectTexts(View view, StringBuilder texts)
	{
		if (view.getVisibility() != View.VISIBLE)
			return;
		// EditText contents are left out, so typed input never mixes with the labels; those fields
		// are read through getText where a test needs them.
		if (view instanceof TextView && !(view instanceof EditText) && ((TextView) view).getText().length() > 0)
			texts.append('|').append(((TextView) view).getText());
		// A Spinner's children are not walked, so its selected label stays out of the texts; tests
		// read it through getSelectedItem instead.
		if (view instanceof ViewGroup && !(view instanceof Spinner))
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
	}

	/** The list row whose texts start with the given text. */
	static View row(ListView list, String start)
	{
		// Only children that are laid out are searched, so a row scrolled out of view cannot be
		// found.
		for (int i = 0; i < list.getChildCount(); i++)
			if (texts(list.getChildAt(i)).startsWith(start))
				return list.getChildAt(i);
		throw new AssertionError("No row " + start + " in " + texts(list));
	}

	static View rowWith(ListView list, int id)
	{
		// Returns the first laid-out row containing the given view id, which is how an opened
		// detail row is found.
		for (int i = 0; i < list.getChildCount(); i++)
			if (list.getChildAt(i).findViewById(id) != null)
				return list.getChildAt(i);
		throw new AssertionError("No open row in " + texts(list));
	}

	static void click(ListView list, String start)
	{
		row(list, start).performClick();
		idle();
	}

	/** Long-presses a row and picks an item from the context menu that opens. */
	static void contextMenu(View row, int itemId)
	{
		// Fails unless the long press is consumed. The context menu then shows as a framework
		// AlertDialog whose list holds MenuItems.
		assertTrue(row.performLongClick());
		idle();
		android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = menu.getListView();
		// Items are matched by id; if none matches, nothing is clicked and no error is raised.
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId)
				items.performItemClick(null, i, i);
		idle();
	}

	static Intent tabIntent(Activity tabActivity, int tab)
	{
		TabHost tabHost = ((android.app.TabActivity) tabActivity).getTabHost();
		// Tabs are tagged "tab_" plus their index, and the spec's content intent names the
		// activity the tab shows.
		return shadowOf(shadowOf(tabHost).getSpecByTag("tab_" + tab)).getContentAsIntent();
	}

	static void idle()
	{
		// Runs every task queued on the main looper, so posted callbacks, dialog shows and list
		// layouts have happened before the next step reads the screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void pickDate(Activity form, int buttonId, int year, int month, int day)
	{
		form.findViewById(buttonId).performClick();
		idle();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Turns the 1-based month into DatePicker's 0-based month, so 3 becomes 2 for March.
		dialog.updateDate(year, month - 1, day);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	static void pickTime(Activity form, int buttonId, int hour, int minute)
	{
		form.findViewById(buttonId).performClick();
		idle();
		TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateTime(hour, minute);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Opens a form's position dialog and chooses a method: 0 Address, 1 Coordinates, 2 Map, 3 Saved Place. */
	static Dialog choosePositionMethod(Activity form, int buttonId, int method)
	{
		form.findViewById(buttonId).performClick();
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView methods = dialog.findViewById(R.id.PositionMethodList);
		// The click is passed no view, and the position doubles as the item id.
		methods.performItemClick(null, method, method);
		idle();
		return dialog;
	}

	static void pickCoordinates(Activity form, int buttonId, double latitude, double longitude)
	{
		Dialog dialog = choosePositionMethod(form, buttonId, 1);
		((EditText) dialog.findViewById(R.id.LatitudeEditText)).setText(String.valueOf(latitude));
		((EditText) dialog.findViewById(R.id.LongitudeEditText)).setText(String.valueOf(longitude));
		dialog.findViewById(R.id.CoordsOKButton).performClick();
		idle();
	}

	static void choose(Activity form, int spinnerId, String label)
	{
		Spinner spinner = form.findViewById(spinnerId);
		// If several items share the label, the last match wins; if none matches, the selection is
		// left as it was.
		for (int i = 0; i < spinner.getCount(); i++)
			if (spinner.getItemAtPosition(i).toString().equals(label))
				spinner.setSelection(i);
		idle();
	}

	static void type(Activity form, int editId, String text)
	{
		((EditText) form.findViewById(editId)).setText(text);
	}

	/** Adds a rate to the value list as ManageAttrPairValues does. */
	static void addRate(String name, String qualifier, String label, String value)
	{
		DatabaseAccessor db = new DatabaseAccessor(RuntimeEnvironment.getApplication());
		// The new rate takes the next enum index after the current highest for this name and
		// qualifier, so it is placed after any existing entries.
		int next = db.maxAttrPairEnum(name, qualifier) + 1;
		db.setTransaction(true);
		db.addAttrPairEnum(label, value, name, qualifier, next);
		db.close();
	}

	/** Saves a stop through JourneyStopEntryForm; hours are local times on the given day. */
	static JourneyStopEntryForm enterStop(int year, int month, int day, int fromHour, int untilHour,
			double latitude, double longitude, String timeRate, String notes)
	{
		JourneyStopEntryForm form = Robolectric.buildActivity(JourneyStopEntryForm.class).setup().get();
		idle();
		pickDate(form, R.id.PickStartDateButton, year, month, day);
		pickTime(form, R.id.PickStartTimeButton, fromHour, 0);
		pickTime(form, R.id.PickEndTimeButton, untilHour, 0);
		pickCoordinates(form, R.id.PosButton, latitude, longitude);
		// A null rate or note leaves the form's default in place.
		if (timeRate != null)
			choose(form, R.id.timeRateSpinner, timeRate);
		if (notes != null)
			type(form, R.id.NotesEdit, notes);
		form.findViewById(R.id.SaveButton).performClick();
		idle();
		return form;
	}

	/** Saves a leg through JourneyLegEntryForm; a null odometer is left blank. */
	static JourneyLegEntryForm enterLeg(int year, int month, int day, int fromHour, int untilHour,
			double[] from, double[] to, String startOdometer, String endOdometer, String distanceRate)
	{
		JourneyLegEntryForm form = Robolectric.buildActivity(JourneyLegEntryForm.class).setup().get();
		idle();
		pickDate(form, R.id.PickStartDateButton, year, month, day);
		pickTime(form, R.id.PickStartTimeButton, fromHour, 0);
		pickTime(form, R.id.PickEndTimeButton, untilHour, 0);
		pickCoordinates(form, R.id.PosButton, from[0], from[1]);
		pickCoordinates(form, R.id.EndPosButton, to[0], to[1]);
		if (startOdometer != null)
			type(form, R.id.DistanceEdit, startOdometer);
		if (endOdometer != null)
			type(form, R.id.EndDistanceEdit, endOdometer);
		if (distanceRate != null)
			choose(form, R.id.distanceRateSpinner, distanceRate);
		form.findViewById(R.id.SaveButton).performClick();
		idle();
		return form;
	}

	/** Saves an expense through ExpenseEntryForm. */
	static ExpenseEntryForm enterExpense(int year, int month, int day, int hour, String amount,
			String notes, double latitude, double longitude)
	{
		ExpenseEntryForm form = Robolectric.buildActivity(ExpenseEntryForm.class).setup().get();
		idle();
		pickDate(form, R.id.PickDateButton, year, month, day);
		pickTime(form, R.id.PickTimeButton, hour, 0);
		type(form, R.id.AmountEdit, amount);
		// The expense form takes its coordinates typed into edit fields rather than through the
		// position dialog the leg and stop forms use.
		type(form, R.id.NotesEdit, notes);
		type(form, R.id.LatitudeEditText, String.valueOf(latitude));
		type(form, R.id.LongitudeEditText, String.valueOf(longitude));
		form.findViewById(R.id.SaveButton).performClick();
		idle();
		return form;
	}

	/** Rows of a query, each row's columns joined by "|". */
	static List<String> rows(String sql)
	{
		DatabaseAccessor db = new DatabaseAccessor(RuntimeEnvironment.getApplication());
		Cursor cursor = db.queryDB(sql);
		List<String> rows = new ArrayList<String>();
		// Every column is read as a string; a SQL NULL comes out as "null" because
		// StringBuilder.append writes a null String that way.
		while (cursor.moveToNext())
		{
			StringBuilder row = new StringBuilder();
			for (int i = 0; i < cursor.getColumnCount(); i++)
				row.append(i > 0 ? "|" : "").append(cursor.getString(i));
			rows.add(row.toString());
		}
		db.closeCursor(cursor);
		db.close();
		return rows;
	}

	static String row(String sql)
	{
		List<String> rows = rows(sql);
		// The query itself is the failure message when the result is not exactly one row.
		assertEquals(sql, 1, rows.size());
		return rows.get(0);
	}
}
