/*
 * Exercises places end to end under Robolectric: the Places list and input form, PlaceHelper's
 * place rows, transaction log and spatial index, and the place names that then appear for recorded
 * legs, stops and expenses. Data is seeded through the user interface, through recordLegs feeding
 * PositionLog as the recorder would, or through PlaceHelper directly, and results are checked with
 * raw SQL on the JLD_ tables through row and value. nameAt opens a new accessor and helper for
 * every look-up, so each name is read back from what was stored. After every test the geocoder and
 * estimated-distance threads are stopped and awaited so none runs on into the next test.
 */
package co.uk.synedex.android.phonetrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.GoogleMap;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Places: the list and form reached from Main's Places button, the rows and index pages PlaceHelper
 * writes, and the place names given to recorded legs, stops and expenses.
 */
@RunWith(RobolectricTestRunner.class)
public class PlacesTest
{
	/**
	 * In seconds; recordLegs multiplies by 1000 for millisecond record times.
	 */
	static final long MORNING = 1709625600L; // 2024-03-05 08:00:00 UTC
	/**
	 * recordLegs pairs these as two legs, A to B and C to D, so D is the newest leg end and B the
	 * earlier one.
	 */
	static final double[] A = { 51.5074, -0.1278 }, B = { 51.5010, -0.1420 }, C = { 51.5011, -0.1421 }, D = { 51.4700, -0.4543 };

	@After
	public void stopProcesses()
	{
		// Runs after every test, even a failing one, so background threads never outlive the test
		// that started them.
		stopBackgroundProcesses();
	}

	@Test
	public void placesFromMain() throws Exception
	{
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		PhoneTrack app = (PhoneTrack) main.getApplication();
		// The shared Places helpers are used from Main's test so the legs exist before the Places
		// page queries leg ends.
		recordLegs(app, A, B, C, D);

		main.findViewById(R.id.PlacesButton).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(Places.class.getName(), intent.getComponent().getClassName());
		Places places = Robolectric.buildActivity(Places.class, intent).setup().get();
		ListView list = places.findViewById(R.id.PlacesListView);
		assertEquals(0, list.getAdapter().getCount());

		// New offers the latest leg end that no place names yet.
		places.findViewById(R.id.NewButton).performClick();
		assertEquals(View.VISIBLE, places.findViewById(R.id.InputBoxLayout).getVisibility());
		// D's latitude 51.4700 is shown as 51.47, and 100 is the radius offered for a new place.
		assertEquals("51.47", text(places, R.id.LatitudeEditText));
		assertEquals("-0.4543", text(places, R.id.LongitudeEditText));
		assertEquals("100", text(places, R.id.RadiusEditText));
		((EditText) places.findViewById(R.id.NameEditText)).setText("Depot");

		// With the type mandatory, the add is refused while the type spinner is still on its first
		// entry, and no place row is written.
		new PreferencesAccessor(app).putBoolean("placeTypeMandatory", true);
		places.findViewById(R.id.AddButton).performClick();
		assertEquals("Please specify the place type...", ShadowToast.getTextOfLatestToast());
		assertEquals("0", value(app, "select count(*) from JLD_Place"));

		((Spinner) places.findViewById(R.id.TypeSpinner)).setSelection(1);
		places.findViewById(R.id.AddButton).performClick();
		// One add writes the place row, its coordinates keyed by the place id as pointId, a type
		// attribute, an Insert transaction holding the place as JSON, and one PlaceIndex entry.
		String id = value(app, "select id from JLD_Place where name = 'Depot' and radius = 100");
		assertEquals("51.47 -0.4543", value(app, "select latitude || ' ' || longitude from JLD_LatLongCoords where pointId = " + id));
		assertEquals("Work", value(app, "select value from JLD_PlaceAttribute where name = 'type' and placeId = " + id));
		assertTrue(value(app, "select after from JLD_Transaction where type = 'Insert' and objectType = 'Place'").contains("\"name\":\"Depot\""));
		assertEquals("1", value(app, "select count(*) from JLD_SpatialIndex where name = 'PlaceIndex'"));
		// The probe is some 25 metres from Depot's centre, inside its 100 m radius, so the index
		// finds it at once.
		assertEquals("Depot", nameAt(app, 51.4702, -0.4541));
		// The box closes and the next New offers the earlier leg end, the first not yet named.
		assertEquals(View.GONE, places.findViewById(R.id.InputBoxLayout).getVisibility());
		assertEquals("51.501", text(places, R.id.LatitudeEditText));
		// The result code tells the caller that places changed.
		assertEquals(Places.CHANGES_MADE_RESULT, shadowOf(places).getResultCode());

		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Depot", text(row, R.id.NameText));
		assertEquals("Work", text(row, R.id.TypeText));
		// Tapping expands the row; the radius only appears in the expanded view, hence the fresh
		// getView.
		row.performClick();
		row = list.getAdapter().getView(0, null, list);
		assertEquals("100", text(row, R.id.RadiusText));

		row.findViewById(R.id.MapButton).performClick();
		Intent mapIntent = shadowOf(places).getNextStartedActivity();
		assertEquals(MapPage.class.getName(), mapIntent.getComponent().getClassName());
		MapPage mapPage = Robolectric.buildActivity(MapPage.class, mapIntent).setup().get();
		// Idling lets MapPage's map become ready and draw the marker and circle; the private _map
		// is then read by reflection.
		ShadowLooper.idleMainLooper();
		GoogleMap map = (GoogleMap) field(mapPage, "_map");
		assertEquals("Depot", map.getMarkers().get(0).getTitle());
		assertEquals(100.0, map.getCircles().get(0).getRadius(), 0.001);

		// Edit stays behind the licence check: without a licence it opens the upgrade page.
		row.findViewById(R.id.EditButton).performClick();
		assertEquals(UpgradePage.class.getName(), shadowOf(places).getNextStartedActivity().getComponent().getClassName());
		assertEquals(View.GONE, places.findViewById(R.id.InputBoxLayout).getVisibility());

		// Delete asks first; "No" keeps the place, "Yes" removes it.
		row.findViewById(R.id.DeleteButton).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The dialog's button handler runs only once the looper is drained.
		ShadowLooper.idleMainLooper();
		assertEquals("1", value(app, "select count(*) from JLD_Place"));
		row.findViewById(R.id.DeleteButton).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("0", value(app, "select count(*) from JLD_Place"));
		assertEquals("0", value(app, "select count(*) from JLD_PlaceAttribute"));
		// A delete keeps the removed place as JSON in the transaction's before column.
		assertTrue(value(app, "select before from JLD_Transaction where type = 'Delete' and objectType = 'Place'").contains("\"name\":\"Depot\""));
		assertEquals(0, list.getAdapter().getCount());
		// The index entry goes with the row, so the same point now names nothing.
		assertNull(nameAt(app, 51.4702, -0.4541));
	}

	@Test
	public void addChecksRefuseBadEntries()
	{
		Places places = Robolectric.buildActivity(Places.class).setup().get();
		places.findViewById(R.id.NewButton).performClick();
		// Each row holds name, latitude, longitude, radius and the expected toast: an empty name,
		// a latitude over 90, a longitude below -180, and a zero radius.
		String[][] entries = {
				{ "", "51.5", "-0.1", "100", "Please specify name, latitude and longitude..." },
				{ "Shop", "90.5", "-0.1", "100", "Latitude or longitude invalid or out of range..." },
				{ "Shop", "51.5", "-180.5", "100", "Latitude or longitude invalid or out of range..." },
				{ "Shop", "51.5", "-0.1", "0", "Radius may not be zero..." } };
		for (String[] entry : entries)
		{
			fill(places, entry[0], entry[1], entry[2], entry[3]);
			places.findViewById(R.id.AddButton).performClick();
			assertEquals(entry[4], ShadowToast.getTextOfLatestToast());
			// A refused entry keeps the box open, so the next row can be tried on the same form.
			assertEquals(View.VISIBLE, places.findViewById(R.id.InputBoxLayout).getVisibility());
		}
		assertEquals("0", value(places, "select count(*) from JLD_Place"));

		// Without placeTypeMandatory, "Unspecified" adds the place with no type.
		fill(places, "Shop", "51.5", "-0.1", "25");
		places.findViewById(R.id.AddButton).performClick();
		assertEquals("25", value(places, "select radius from JLD_Place where name = 'Shop'"));
		assertEquals("0", value(places, "select count(*) from JLD_PlaceAttribute"));
		// value asserts a single transaction row, so this also shows the refused entries wrote
		// none.
		assertTrue(!value(places, "select after from JLD_Transaction").contains("type"));
	}

	@Test
	public void anEditIsSavedToThePlaceEditedAndTellsTheCaller()
	{
		Context app = RuntimeEnvironment.getApplication();
		DatabaseAccessor db = new DatabaseAccessor(app);
		db.setTransaction(true);
		PlaceHelper helper = new PlaceHelper(db);
		int home = helper.addPlace("Home", null, 51.5, -0.1, 50f, false);
		helper.addPlace("Shop", null, 51.6, -0.1, 50f, false);
		helper.close();
		db.close();
		Places places = Robolectric.buildActivity(Places.class).setup().get();
		ListView list = places.findViewById(R.id.PlacesListView);

		// Home is being edited (as editPlace goes on once the licence check passes)
		places._placeId = home;
		places._inputBoxMode = Places.INPUT_BOX_EDIT;
		places._inputBoxState = Places.INPUT_BOX_VISIBLE;
		places.refreshInputBox();
		fill(places, "Home", "51.5", "-0.1", "75");
		// Shop's delete, answered No, leaves the edit on Home
		list.getAdapter().getView(1, null, list).performClick();
		list.getAdapter().getView(1, null, list).findViewById(R.id.DeleteButton).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		places.findViewById(R.id.SaveChangesButton).performClick();
		assertEquals("75", value(app, "select radius from JLD_Place where id = " + home));
		assertEquals("Shop 50.0", value(app, "select name || ' ' || radius from JLD_Place where id <> " + home));
		assertEquals(Places.CHANGES_MADE_RESULT, shadowOf(places).getResultCode());
	}

	@Test
	public void listSortsByNameThenTypeAndPages()
	{
		Context app = RuntimeEnvironment.getApplication();
		DatabaseAccessor db = new DatabaseAccessor(app);
		db.setTransaction(true);
		PlaceHelper helper = new PlaceHelper(db);
		// Twenty places P00 to P19; even indexes get type Work, odd ones Home.
		for (int i = 0; i < 20; i++)
			helper.addPlace(String.format("P%02d", i), i % 2 == 0 ? "Work" : "Home", 52.0 + i * 0.01, 1.0, 50f, false);
		helper.close();
		db.close();

		Places places = Robolectric.buildActivity(Places.class).setup().get();
		ListView list = places.findViewById(R.id.PlacesListView);
		Adapter adapter = list.getAdapter();
		assertEquals(20, adapter.getCount());
		assertEquals("P00", text(adapter.getView(0, null, list), R.id.NameText));
		assertEquals("P19", text(adapter.getView(19, null, list), R.id.NameText));
		assertEquals("P01", text(adapter.getView(1, null, list), R.id.NameText));

		// A click on the name header reverses the name order, putting P19 first.
		places.findViewById(R.id.NameText).performClick();
		assertEquals("P19", text(adapter.getView(0, null, list), R.id.NameText));
		// Sorting by type keeps names descending within each type: the ten Home places P19 down to
		// P01 take rows 0 to 9, then the Work places P18 down to P00.
		places.findViewById(R.id.TypeText).performClick();
		assertEquals("P19", text(adapter.getView(0, null, list), R.id.NameText));
		assertEquals("P18", text(adapter.getView(10, null, list), R.id.NameText));
		assertEquals("P00", text(adapter.getView(19, null, list), R.id.NameText));

		// Rows expand in any order: a lower place id after a higher one.
		adapter.getView(0, null, list).performClick();
		adapter.getView(19, null, list).performClick();
		assertEquals("50", text(adapter.getView(19, null, list), R.id.RadiusText));
		assertEquals("50", text(adapter.getView(0, null, list), R.id.RadiusText));
	}

	@Test
	public void placeNameTakesTheSmallestEnclosingPlace()
	{
		Context app = RuntimeEnvironment.getApplication();
		DatabaseAccessor db = new DatabaseAccessor(app);
		db.setTransaction(true);
		PlaceHelper helper = new PlaceHelper(db);
		// Park is 1000 m at the centre; Cafe lies 0.002 degrees north with 100 m; Kiosk is 0.001
		// degrees east of Cafe; Yard is 0.004 degrees east of Park with 300 m.
		helper.addPlace("Park", null, 51.5000, -0.1000, 1000f, true);
		helper.addPlace("Cafe", null, 51.5020, -0.1000, 100f, true);
		int kioskId = helper.addPlace("Kiosk", null, 51.5020, -0.0990, 100f, true);
		int yardId = helper.addPlace("Yard", null, 51.5000, -0.0960, 300f, true);
		helper.addPlace("Date line", null, 0.0, 179.999, 1000f, true);
		// Sixty extra places push the index beyond a single node, which the node count checked
		// below shows.
		for (int i = 0; i < 60; i++)
			helper.addPlace("Grid" + i, null, 52.0 + i * 0.01, 1.0, 50f, false);
		helper.close();
		db.close();

		// Each look-up reopens the index from its stored root ("IndexIdentifier").
		assertEquals("Cafe", nameAt(app, 51.5020, -0.1000));
		// This point is 0.004 degrees, about 445 m, south of Park's centre, within its 1000 m.
		assertEquals("Park", nameAt(app, 51.4960, -0.1000));
		// Inside Park's bounding box but beyond its radius.
		assertNull(nameAt(app, 51.5080, -0.0880));
		// Yard (300 m) is chosen over Park (1000 m) even though Park's centre is nearer.
		assertEquals("Yard", nameAt(app, 51.5000, -0.0985));
		// Of two places of the same radius, the one whose centre is nearer.
		assertEquals("Kiosk", nameAt(app, 51.5020, -0.0993));
		// Date line's centre sits at 179.999, so the look-up must find it across the 180 degree
		// meridian.
		assertEquals("Date line", nameAt(app, 0.0, -179.9995));
		assertEquals("Grid37", nameAt(app, 52.37, 1.0002));
		assertTrue(Integer.parseInt(value(app, "select count(*) from JLD_SpatialIndexNode")) > 2);

		db = new DatabaseAccessor(app);
		db.setTransaction(true);
		helper = new PlaceHelper(db);
		// Removing Yard and moving Kiosk south as Stall of type Home must update both the index
		// and the transaction log.
		helper.removePlace(yardId, true);
		helper.updatePlace(kioskId, "Stall", "Home", 51.4900, -0.1000, 100f, true);
		helper.close();
		db.close();
		// Without Yard, the point falls back to the enclosing Park.
		assertEquals("Park", nameAt(app, 51.5000, -0.0985));
		// With Kiosk moved away, Cafe, 0.0007 degrees of longitude away, is the only 100 m place
		// left there.
		assertEquals("Cafe", nameAt(app, 51.5020, -0.0993));
		assertEquals("Stall", nameAt(app, 51.4900, -0.1000));
		assertEquals("Grid37", nameAt(app, 52.37, 1.0));
		assertTrue(value(app, "select before from JLD_Transaction where type = 'Delete' and objectType = 'Place'").contains("\"name\":\"Yard\""));
		String[] update = row(app, "select before, after from JLD_Transaction where type = 'Update' and objectType = 'Place'");
		assertTrue(update[0], update[0].contains("\"name\":\"Kiosk\"") && update[1].contains("\"name\":\"Stall\"") && update[1].contains("\"type\":\"Home\""));
		// The move rewrites the coordinates kept under the place id.
		assertEquals("51.49", value(app, "select latitude from JLD_LatLongCoords where pointId = " + kioskId));
	}

	@Test
	public void placeNamesShowInJourneyAndExpenseDetails()
	{
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		PhoneTrack app = (PhoneTrack) main.getApplication();
		// The expense below is placed a few metres from B, the first leg's end.
		recordLegs(app, A, B, C, D);
		ExpenseEntryForm form = Robolectric.buildActivity(ExpenseEntryForm.class).setup().get();
		((EditText) form.findViewById(R.id.AmountEdit)).setText("12.50");
		((EditText) form.findViewById(R.id.LatitudeEditText)).setText("51.5012");
		((EditText) form.findViewById(R.id.LongitudeEditText)).setText("-0.1419");
		form.findViewById(R.id.SaveButton).performClick();

		// Journey Details: month, journey, first leg, stop, second leg.
		JourneyDetails details = Robolectric.buildActivity(JourneyDetails.class).setup().get();
		ListView tree = details._treeView;
		open(tree, 0);
		open(tree, 1);
		View leg = open(tree, 2);
		assertEquals(View.GONE, leg.findViewById(R.id.journeyLegEndTagText).getVisibility());

		// Add-end starts Places with an intent that opens the form filled with the leg's end, B.
		leg.findViewById(R.id.addEndButton).performClick();
		Intent intent = shadowOf(details).getNextStartedActivity();
		ActivityController<Places> controller = Robolectric.buildActivity(Places.class, intent).setup();
		assertEquals(View.VISIBLE, controller.get().findViewById(R.id.InputBoxLayout).getVisibility());
		// The form stays open when the page is recreated, on rotation say
		Places places = controller.recreate().get();
		assertEquals(View.VISIBLE, places.findViewById(R.id.InputBoxLayout).getVisibility());
		assertEquals("51.501", text(places, R.id.LatitudeEditText));
		((EditText) places.findViewById(R.id.NameEditText)).setText("Office");
		places.findViewById(R.id.AddButton).performClick();
		// Handing Places' result back lets the details tree reload and show the new name.
		shadowOf(details).receiveResult(intent, shadowOf(places).getResultCode(), null);

		leg = tree.getAdapter().getView(2, null, tree);
		assertEquals("Office", text(leg, R.id.journeyLegEndTagText));
		// The leg's start, A, is still unnamed, so its tag stays hidden.
		assertEquals(View.GONE, leg.findViewById(R.id.journeyLegStartTagText).getVisibility());
		assertEquals("Office", text(open(tree, 3), R.id.journeyStopStartTagText));

		ExpenseDetails expenses = Robolectric.buildActivity(ExpenseDetails.class).setup().get();
		ListView expenseTree = expenses.findViewById(R.id.expenseDetailsTreeView);
		open(expenseTree, 0);
		open(expenseTree, 1);
		// The expense, near B, is named by the same new place.
		assertEquals("Office", text(open(expenseTree, 2), R.id.tagText));
	}

	// ------------------------------------------------------------------------------------

	/** Stops the geocoder and distance threads PhoneTrack or a test started, and waits for them. */
	static void stopBackgroundProcesses()
	{
		PhoneTrack app = (PhoneTrack) RuntimeEnvironment.getApplication();
		app.stopGeocoderProcess();
		app.stopEstimatedDistanceProcess();
		// Both static process references must be cleared before the next test may start.
		waitFor(() -> PhoneTrack._geocoderProcess == null && PhoneTrack._estimatedDistanceProcess == null);
	}

	/** Records a leg from each pair of points, ten minutes apart, as the recorder's fixes would. */
	static void recordLegs(PhoneTrack app, double[]... points)
	{
		// Automatic leg determination is turned off so legs end only through endJourneyLeg.
		new PreferencesAccessor(app).putBoolean("journeyLegAutomaticDeterminationIsEnabled", false);
		PositionLog log = new PositionLog(app, app);
		for (int i = 0; i < points.length; i += 2)
		{
			// i steps by 2, so with i = 0 and 2 the legs start 1200 s apart, each end fix 60 s
			// after its start.
			long start = MORNING + 600L * i;
			log.addRecord(start * 1000L, points[i][0], points[i][1], null, 0f, 5f, 10f, null, 8);
			log.addRecord((start + 60) * 1000L, points[i + 1][0], points[i + 1][1], null, 1000f, 5f, 10f, null, 8);
			// Ending the leg here makes the next pair of points a separate leg.
			log.endJourneyLeg();
		}
		log.close();
	}

	/** The place PlaceHelper names at a position, through a newly opened index. */
	static String nameAt(Context context, double latitude, double longitude)
	{
		// A new accessor and helper per call make the look-up read the index from storage.
		DatabaseAccessor db = new DatabaseAccessor(context);
		PlaceHelper helper = new PlaceHelper(db);
		String name = helper.placeName(latitude, longitude);
		helper.close();
		db.close();
		return name;
	}

	static void fill(Activity places, String name, String latitude, String longitude, String radius)
	{
		((EditText) places.findViewById(R.id.NameEditText)).setText(name);
		((EditText) places.findViewById(R.id.LatitudeEditText)).setText(latitude);
		((EditText) places.findViewById(R.id.LongitudeEditText)).setText(longitude);
		((EditText) places.findViewById(R.id.RadiusEditText)).setText(radius);
	}

	/** Clicks a tree row (opening it) and returns its new view. */
	static View open(ListView tree, int position)
	{
		tree.getAdapter().getView(position, null, tree).performClick();
		// The clicked row's view is rebuilt after the click, so it is fetched again.
		return tree.getAdapter().getView(position, null, tree);
	}

	static String text(Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static String text(View view, int id)
	{
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	static String[] row(Context context, String sql)
	{
		DatabaseAccessor db = new DatabaseAccessor(context);
		ArrayList<ArrayList<String>> rows = db.getRecords(sql);
		db.close();
		// Exactly one result row is required; the SQL is the failure message.
		assertEquals(sql, 1, rows.size());
		return rows.get(0).toArray(new String[0]);
	}

	static String value(Context context, String sql)
	{
		return row(context, sql)[0];
	}

	static Object field(Object object, String name) throws Exception
	{
		// getDeclaredField sees only fields declared in the object's own class, not inherited
		// ones.
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}

	static void waitFor(BooleanSupplier condition)
	{
		// Polls every 20 ms and fails the test after 20 seconds.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				// Wrapped unchecked so callers need no throws clause.
				throw new RuntimeException(e);
			}
		}
	}
}
