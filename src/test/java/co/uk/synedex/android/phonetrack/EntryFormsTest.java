/*
 * Fills in the manual entry forms for stops, legs and expenses and checks the rows they write
 * across the JLD_ tables, including the position records, journey links and attributes. Leg
 * distance is checked two ways: from the odometer difference, or estimated by a background process
 * that asks a local distance-matrix server, polled until the leg row changes. MapPage is checked
 * for returning a tapped position, drawing a leg's track and a place's radius, and keeping the
 * satellite toggle in preferences. Estimate tests start the server and always stop the process and
 * server in a finally block. Many helpers (idle, choose, row, enterLeg, the points A, B and C)
 * come from the static import of TravelTest.
 */
package co.uk.synedex.android.phonetrack;

import static co.uk.synedex.android.phonetrack.TravelTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import servers.DistanceMatrixServer;

/**
 * The manual entry forms (J21, J22, J24), started directly as they sit behind the MANUAL_ENTRY_EDIT
 * check, the distance estimate (J19) and MapPage (J20).
 */
@RunWith(RobolectricTestRunner.class)
public class EntryFormsTest
{
	@Test
	public void stopFormSavesAStop()
	{
		// The type and rate are seeded before the form is built, so its spinners list them.
		addType("journey stop", "Client");
		addRate("timeRate", "journey stop", "Waiting", "12.5");
		JourneyStopEntryForm form = Robolectric.buildActivity(JourneyStopEntryForm.class).setup().get();
		idle();
		choose(form, R.id.timeRateSpinner, "Waiting");
		// No locale qualifier is set here, so the expected symbol comes from LocaleSpecific; 12.5
		// shows as 12.500.
		assertEquals(LocaleSpecific.getCurrencySymbol() + "12.500/hour", texts(form.findViewById(R.id.timeRateText)));
		choose(form, R.id.typeSpinner, "Client");
		// Months are given 1-based here: 3 is March, as the journey description "07 March 2024"
		// confirms.
		pickDate(form, R.id.PickStartDateButton, 2024, 3, 7);
		pickTime(form, R.id.PickStartTimeButton, 10, 0);
		pickTime(form, R.id.PickEndTimeButton, 11, 0);
		pickCoordinates(form, R.id.PosButton, A[0], A[1]);
		type(form, R.id.NotesEdit, "Met client");
		form.findViewById(R.id.SaveButton).performClick();
		assertTrue(form.isFinishing());
		// Entries made by hand are marked with the ManualEntry source.
		assertEquals("ManualEntry", row("select source from JLD_PositionLog"));
		assertEquals("1|07 March 2024", row("select id, description from JLD_Journey"));
		assertEquals("1|1", row("select posLogId, journeyId from JLD_PositionLogJourney"));
		// The stop gets two position records at the same point, one at its start and one at its
		// end, both in position log 1 and held as GMT times.
		assertEquals("[" + gmt(2024, 3, 7, 10) + "|51.5|-0.12|1, " + gmt(2024, 3, 7, 11) + "|51.5|-0.12|1]",
				rows("select r.dateTime, c.latitude, c.longitude, r.logId from JLD_PositionRecord r"
						+ " join JLD_LatLongCoords c on c.pointId = r.positionId order by r.id").toString());
		// The stop points at the records for its start (1) and its end (2).
		assertEquals("1|1|2", row("select id, startPosRecId, endPosRecId from JLD_JourneyStop"));
		assertEquals("1|1", row("select journeyId, journeyStopId from JLD_JourneyJourneyStop"));
		// Rows are ordered by name, so description, timeZone (the default zone's id) and type
		// appear in that order.
		assertEquals("[description|Met client, timeZone|" + TimeZone.getDefault().getID() + ", type|Client]",
				rows("select name, value from JLD_JourneyStopAttribute order by name").toString());
		assertEquals("timeRate|Waiting|12.5", row("select name, fstValue, sndValue from JLD_JourneyStopAttributePair"));
	}

	@Test
	public void legFormWithoutOdometersHasTheDistanceEstimated() throws Exception
	{
		// Started before the form, so the estimate process the save triggers finds the server
		// address in preferences.
		startDistanceServer();
		try
		{
			addRate("distanceRate", "journey leg", "Business", "0.45");
			// A leg from 9:00 to 10:00 between A and B with no odometer readings, so its stored
			// distance starts at 0.
			JourneyLegEntryForm form = enterLeg(2024, 3, 7, 9, 10, A, B, null, null, "Business");
			assertTrue(form.isFinishing());
			// With no odometers the distance is left at 0 until the estimate replaces it.
			assertEquals("1|2|0", row("select startPosRecId, endPosRecId, distance from JLD_JourneyLeg"));
			assertEquals("distanceRate|Business|0.45", row("select name, fstValue, sndValue from JLD_JourneyLegAttributePair"));
			assertEquals("1|1", row("select journeyId, journeyLegId from JLD_JourneyJourneyLeg"));
			// Saved with the estimate flag; the process it starts asks the distance service.
			awaitEstimate(1, distance(A, B), 3600);
		}
		finally
		{
			// Run in finally so a failing assertion still leaves no estimate process or server
			// behind for later tests.
			stopEstimates();
		}
	}

	@Test
	public void journeyDetailsEstimatesALegsDistanceBehindTheLicenceCheck() throws Exception
	{
		startDistanceServer();
		try
		{
			// Both odometers are given, so the leg is saved without the estimate flag; 9:00 to
			// 11:00 is the 7200 seconds passed below.
			enterLeg(2024, 3, 7, 9, 11, A, C, "100", "101", null);
			assertEquals("0", row("select estimateDistanceFlag from JLD_JourneyLeg"));
			JourneyDetails details = Robolectric.buildActivity(JourneyDetails.class).setup().get();
			// The estimate is asked for explicitly on leg id 1 instead of at save time.
			details.estimateJourneyLegDistance(1);
			awaitEstimate(1, distance(A, C), 7200);
		}
		finally
		{
			stopEstimates();
		}
	}

	@Test
	public void expenseFormSavesAnExpense()
	{
		addType("expense", "Parking");
		// Same pattern as the stop form: seed the type, build the form, idle so the spinner is
		// filled.
		ExpenseEntryForm form = Robolectric.buildActivity(ExpenseEntryForm.class).setup().get();
		idle();
		choose(form, R.id.typeSpinner, "Parking");
		pickDate(form, R.id.PickDateButton, 2024, 3, 7);
		pickTime(form, R.id.PickTimeButton, 9, 30);
		type(form, R.id.AmountEdit, "5.25");
		type(form, R.id.NotesEdit, "Car park");
		type(form, R.id.LatitudeEditText, "51.5");
		type(form, R.id.LongitudeEditText, "-0.12");
		form.findViewById(R.id.SaveButton).performClick();
		assertTrue(form.isFinishing());

		// The log id is read instead of assumed, then checked as the link to expense record 1.
		String log = row("select id from JLD_ExpenseLog");
		assertEquals(log + "|1", row("select expenseLogId, expenseRecId from JLD_ExpenseLogRecord"));
		// The 9:30 time is derived from the hour string, e.g. "2024-03-07 09:00:00" becomes
		// "2024-03-07 09:30:00".
		assertEquals(gmt(2024, 3, 7, 9).replace(":00:00", ":30:00") + "|5.25",
				row("select dateTime, amount from JLD_ExpenseRecord"));
		assertEquals("51.5|-0.12", row("select c.latitude, c.longitude from JLD_ExpenseRecordPosition p"
				+ " join JLD_LatLongCoords c on c.pointId = p.positionId where p.expenseRecId = 1"));
		assertEquals("[description|Car park, timeZone|" + TimeZone.getDefault().getID() + ", type|Parking]",
				rows("select name, value from JLD_ExpenseRecordAttribute order by name").toString());
	}

	@Test
	public void mapPositionModeReturnsTheTappedPointToTheStopForm()
	{
		JourneyStopEntryForm form = Robolectric.buildActivity(JourneyStopEntryForm.class).setup().get();
		idle();
		// Position method 2 sends the form to MapPage in "Position" mode, started as a plain
		// activity.
		choosePositionMethod(form, R.id.PosButton, 2);
		Intent intent = shadowOf(form).getNextStartedActivity();
		assertEquals("Position", intent.getStringExtra("segmentType"));

		MapPage page = Robolectric.buildActivity(MapPage.class, intent).setup().get();
		idle();
		View view = mapFragment(page).getView();
		// A single lift 40 px right of and 20 px above the centre stands for a tap; MapPage
		// finishes at once with result 2.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, view.getWidth() / 2f + 40, view.getHeight() / 2f - 20, 0));
		assertTrue(page.isFinishing());
		assertEquals(2, shadowOf(page).getResultCode());
		Intent result = shadowOf(page).getResultIntent();
		double latitude = result.getDoubleExtra("latitude", 0);
		double longitude = result.getDoubleExtra("longitude", 99);
		// Only the range is checked, since the exact point depends on where the camera sits.
		assertTrue(latitude > 0 && latitude < 90 && longitude > 0 && longitude < 180);

		// Feeding the result back makes the form show the point formatted by Nav.formatLatLong.
		shadowOf(form).receiveResult(intent, 2, result);
		idle();
		assertEquals(Nav.formatLatLong(latitude, true) + ", " + Nav.formatLatLong(longitude, false),
				texts(form.findViewById(R.id.CoordsText)));
	}

	@Test
	public void mapShowsALegsTrackAndTogglesSatellite()
	{
		// Odometers 100 and 130 give the leg a real track from A to B without needing the
		// estimate.
		enterLeg(2024, 3, 7, 9, 10, A, B, "100", "130", null);
		JourneyDetails details = Robolectric.buildActivity(JourneyDetails.class).setup().get();
		idle();
		ListView tree = details.findViewById(R.id.journeyDetailsTreeView);
		// Expands the tree by month, then day, then leg, so the leg's row with its map button
		// exists.
		click(tree, "March 2024");
		click(tree, "Thu");
		click(tree, "Leg");
		rowWith(tree, R.id.showMapButton).findViewById(R.id.showMapButton).performClick();
		Intent intent = shadowOf(details).getNextStartedActivity();

		ActivityController<MapPage> controller = Robolectric.buildActivity(MapPage.class, intent).setup();
		idle();
		GoogleMap map = map(controller.get());
		// One red polyline from A to B, with a start marker at A and a chequered flag at B.
		assertEquals(1, map.getPolylines().size());
		assertEquals(Color.RED, map.getPolylines().get(0).getColor());
		assertEquals("[" + new LatLng(A[0], A[1]) + ", " + new LatLng(B[0], B[1]) + "]", map.getPolylines().get(0).getPoints().toString());
		assertEquals(2, map.getMarkers().size());
		assertEquals(new LatLng(A[0], A[1]), map.getMarkers().get(0).getPosition());
		assertEquals(R.drawable.journey_start, map.getMarkers().get(0).getIcon().getResourceId());
		assertEquals(new LatLng(B[0], B[1]), map.getMarkers().get(1).getPosition());
		assertEquals(R.drawable.chequered_flag, map.getMarkers().get(1).getIcon().getResourceId());
		// The camera is fitted to the track: the middle of the map is the middle of the leg.
		LatLng centre = tapCentre(controller.get(), map);
		// The midpoint of A and B in each coordinate, within 1e-6 degrees.
		assertEquals((A[0] + B[0]) / 2, centre.latitude, 1e-6);
		assertEquals((A[1] + B[1]) / 2, centre.longitude, 1e-6);

		assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
		Menu menu = shadowOf(controller.get()).getOptionsMenu();
		assertNotNull(menu);
		// Picking the toggle item switches the map from normal to satellite.
		assertTrue(menu.performIdentifierAction(R.id.toggleView, 0));
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
		// Pausing stores the map type under mapPageViewType; 2 is the value of
		// GoogleMap.MAP_TYPE_SATELLITE.
		controller.pause();
		assertEquals(Integer.valueOf(2), new PreferencesAccessor(details).getInteger("mapPageViewType"));
		// A new MapPage for the same intent reads the preference and opens in satellite mode.
		MapPage again = Robolectric.buildActivity(MapPage.class, intent).setup().get();
		idle();
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map(again).getMapType());
	}

	@Test
	public void mapShowsAPlaceAndItsRadius()
	{
		int placeId = addPlace("Head Office", A);
		Places places = Robolectric.buildActivity(Places.class).setup().get();
		idle();
		ListView list = places.findViewById(R.id.PlacesListView);
		// The row is built through the adapter so its map button can be clicked whether or not the
		// list has laid it out.
		list.getAdapter().getView(0, null, list).findViewById(R.id.MapButton).performClick();
		Intent intent = shadowOf(places).getNextStartedActivity();
		assertEquals(placeId, intent.getIntExtra("placeId", 0));

		MapPage page = Robolectric.buildActivity(MapPage.class, intent).setup().get();
		idle();
		GoogleMap map = map(page);
		assertEquals(1, map.getMarkers().size());
		assertEquals("Head Office", map.getMarkers().get(0).getTitle());
		assertEquals(new LatLng(A[0], A[1]), map.getMarkers().get(0).getPosition());
		assertEquals(1, map.getCircles().size());
		// The circle is centred on the place with a radius of 100.0.
		assertEquals(100.0, map.getCircles().get(0).getRadius(), 1e-9);
		assertEquals(new LatLng(A[0], A[1]), map.getCircles().get(0).getCenter());
		LatLng centre = tapCentre(page, map);
		assertEquals(A[0], centre.latitude, 1e-6);
		assertEquals(A[1], centre.longitude, 1e-6);
	}

	@Test
	public void formsRefuseIncompleteEntries()
	{
		// Stop: nothing entered, then an end not after the start, then a missing mandatory odometer.
		JourneyStopEntryForm stop = Robolectric.buildActivity(JourneyStopEntryForm.class).setup().get();
		idle();
		stop.findViewById(R.id.SaveButton).performClick();
		assertEquals("Please enter a from date...", ShadowToast.getTextOfLatestToast());
		// Start 11:00, end 10:00, so the end is before the start.
		stop = enterStop(2024, 3, 7, 11, 10, A[0], A[1], null, null);
		assertEquals("The end date and time is not later than the start.", ShadowToast.getTextOfLatestToast());
		assertFalse(stop.isFinishing());
		// Making the start odometer mandatory turns a stop with no odometer into an error; it is
		// turned off again so the leg and expense checks are unaffected.
		new PreferencesAccessor(stop).putBoolean("startOdometerMandatory", true);
		stop = enterStop(2024, 3, 7, 10, 11, A[0], A[1], null, null);
		assertEquals("Please enter odometer reading", ShadowToast.getTextOfLatestToast());
		new PreferencesAccessor(stop).putBoolean("startOdometerMandatory", false);

		// Leg: no end position, then an end odometer below the start.
		JourneyLegEntryForm leg = Robolectric.buildActivity(JourneyLegEntryForm.class).setup().get();
		idle();
		pickDate(leg, R.id.PickStartDateButton, 2024, 3, 7);
		pickTime(leg, R.id.PickStartTimeButton, 9, 0);
		pickTime(leg, R.id.PickEndTimeButton, 10, 0);
		pickCoordinates(leg, R.id.PosButton, A[0], A[1]);
		leg.findViewById(R.id.SaveButton).performClick();
		assertEquals("Please enter a end position...", ShadowToast.getTextOfLatestToast());
		// End odometer 100 below start 130.
		leg = enterLeg(2024, 3, 7, 9, 10, A, B, "130", "100", null);
		assertEquals("The end odometer is less than the start.", ShadowToast.getTextOfLatestToast());
		assertFalse(leg.isFinishing());

		// Expense: no amount, then no position.
		ExpenseEntryForm expense = enterExpense(2024, 3, 7, 9, "", "Parking", A[0], A[1]);
		assertEquals("Please enter a valid amount...", ShadowToast.getTextOfLatestToast());
		type(expense, R.id.AmountEdit, "5");
		type(expense, R.id.LatitudeEditText, "");
		expense.findViewById(R.id.SaveButton).performClick();
		assertEquals("Please enter a valid latitude and longitude...", ShadowToast.getTextOfLatestToast());
		assertFalse(expense.isFinishing());

		// Every refused save must leave all four tables empty; the replace turns "[0|0|0|0]" into
		// "[0, 0, 0, 0]".
		assertEquals("[0, 0, 0, 0]", rows("select (select count(*) from JLD_PositionRecord), (select count(*) from JLD_JourneyStop),"
				+ " (select count(*) from JLD_JourneyLeg), (select count(*) from JLD_ExpenseRecord)").toString().replace("|", ", "));
	}

	@Test
	public void legFormWithOdometersStoresTheirDifference()
	{
		enterLeg(2024, 3, 7, 9, 11, A, B, "100", "130", null);
		// m_to_mi(1) is the miles in one metre, so 30 miles divided by it is the distance in
		// metres, about 48280.
		float metres = 30f / Units.m_to_mi(1f);
		assertEquals(metres, Float.parseFloat(row("select distance from JLD_JourneyLeg")), 1f);
		// Average speed is metres per second over the 7200 seconds from 9:00 to 11:00.
		assertEquals(metres / 7200, Float.parseFloat(row("select averageSpeed from JLD_JourneyLeg")), 0.001f);
		assertEquals("0", row("select estimateDistanceFlag from JLD_JourneyLeg"));
		// Record 1, the leg's start, holds the start odometer of 100 miles converted to metres.
		assertEquals(100f / Units.m_to_mi(1f), Float.parseFloat(row("select distance from JLD_PositionRecord where id = 1")), 1f);
	}

	// ------------------------------------------------------------------------------------------

	/** Adds a value to a value list as ManageAttrValues does. */
	static void addType(String qualifier, String value)
	{
		DatabaseAccessor db = new DatabaseAccessor(RuntimeEnvironment.getApplication());
		// The new value goes one past the highest enum for that qualifier, so it lists last.
		int next = db.maxAttrEnum("type", qualifier) + 1;
		db.setTransaction(true);
		db.addAttrEnum(value, "type", qualifier, next);
		db.close();
	}

	static double distance(double[] from, double[] to)
	{
		// Degrees are converted to radians before the great-circle call; awaitEstimate compares
		// the result with the leg's rounded distance.
		return Nav.greatCircleDistance(Math.toRadians(from[0]), Math.toRadians(from[1]), Math.toRadians(to[0]), Math.toRadians(to[1]));
	}

	static String gmt(int year, int month, int day, int hour)
	{
		Calendar calendar = Calendar.getInstance();
		// clear() zeroes every field, so seconds and milliseconds come out as 0.
		calendar.clear();
		// Calendar months are zero-based, hence month - 1; the time is taken in the default zone.
		calendar.set(year, month - 1, day, hour, 0);
		java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Formatting in GMT gives the string the database holds; in a zone one hour ahead of GMT,
		// 10:00 becomes "… 09:00:00".
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(calendar.getTime());
	}

	static SupportMapFragment mapFragment(MapPage page)
	{
		Fragment fragment = page.getSupportFragmentManager().findFragmentById(R.id.map);
		return (SupportMapFragment) fragment;
	}

	static GoogleMap map(MapPage page)
	{
		// A one-element array lets the anonymous callback hand the map back out.
		final GoogleMap[] map = new GoogleMap[1];
		mapFragment(page).getMapAsync(new OnMapReadyCallback()
		{
			@Override
			public void onMapReady(GoogleMap googleMap)
			{
				map[0] = googleMap;
			}
		});
		// The map is delivered through the callback; idling lets it run, and null is returned if
		// it did not.
		idle();
		return map[0];
	}

	/** The position a tap in the middle of the map gives. */
	static LatLng tapCentre(MapPage page, GoogleMap map)
	{
		// Holds the point the click listener reports; the listener replaces any other set on the
		// map.
		final LatLng[] tapped = new LatLng[1];
		map.setOnMapClickListener(new GoogleMap.OnMapClickListener()
		{
			@Override
			public void onMapClick(LatLng point)
			{
				tapped[0] = point;
			}
		});
		View view = mapFragment(page).getView();
		// The fragment's view must be laid out, or the centre would be at 0,0.
		assertTrue(view.getWidth() > 0);
		// A single lift at the exact centre of the map view is reported as a click at the camera's
		// target.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f, 0));
		return tapped[0];
	}

	static void startDistanceServer() throws Exception
	{
		// The process the application starts finds nothing to estimate and ends; a new one is started per request.
		for (int i = 0; i < 100 && PhoneTrack._estimatedDistanceProcess != null; i++)
			Thread.sleep(50);
		int port = DistanceMatrixServer.start(0);
		// The server's port is written as a loopback host:port under distanceMatrixServer, where
		// the estimate process reads it.
		new PreferencesAccessor(RuntimeEnvironment.getApplication()).getEditor()
				.putString("distanceMatrixServer", "127.0.0.1:" + port).commit();
	}

	/** Waits (bounded) until the estimate process has given the leg its road distance. */
	static void awaitEstimate(int legId, double metres, int seconds) throws InterruptedException
	{
		// The expected row: flag cleared to 0, distance rounded to metres, and speed times 1000
		// rounded; 1234.4 m over 3600 s gives "0|1234|343".
		String expected = "0|" + Math.round(metres) + "|" + Math.round(metres / seconds * 1000);
		String found = null;
		// Polls every 100 ms for at most 200 rounds, 20 seconds, then asserts the last row read.
		for (int i = 0; i < 200 && !expected.equals(found); i++)
		{
			Thread.sleep(100);
			found = row("select estimateDistanceFlag, round(distance), round(averageSpeed * 1000) from JLD_JourneyLeg where id = " + legId);
		}
		assertEquals(expected, found);
	}

	static void stopEstimates() throws InterruptedException
	{
		((PhoneTrack) RuntimeEnvironment.getApplication()).stopEstimatedDistanceProcess();
		// Waits up to five seconds for the process to clear its static field before the server is
		// stopped under it.
		for (int i = 0; i < 100 && PhoneTrack._estimatedDistanceProcess != null; i++)
			Thread.sleep(50);
		DistanceMatrixServer.stop();
	}
}
