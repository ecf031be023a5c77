/*
 * Checks the app's SQL queries and exports against rows written the way the app writes them: fixes
 * fed to a PositionLog, expenses and stops saved through their entry forms, and positions tagged
 * by a running GeocoderProcess. Each test writes through the helpers, then reads back with read,
 * records, count or dump, which open one DatabaseAccessor per call and close it in a finally
 * block. setUp sets Java's default zone to London and checks that SQLite agrees; tearDown stops
 * the app's geocoder and distance processes, waits for them, and restores the zone. Fixture times
 * are London local, while the database and exports hold UTC, so the boundary cases sit just after
 * local midnight.
 */
package co.uk.synedex.android.phonetrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import servers.DistanceMatrixServer;

/**
 * The SQL assets run through their callers on the database the Application made, with rows written
 * by the app's own writers: GPS fixes fed to a PositionLog as the Recorder feeds them, and the
 * expense and stop entry forms. The clock is London's in summer, so an entry just after local
 * midnight is stored (in UTC) under the day before.
 */
@RunWith(RobolectricTestRunner.class)
public class SqlAssetsTest
{
	/**
	 * Fixture times are read in this zone, an hour ahead of UTC in July and August: 00:20 on 10
	 * July is 23:20 on 9 July in UTC.
	 */
	private static final TimeZone LONDON = TimeZone.getTimeZone("Europe/London");

	/** One recording: "local date, time, latitude, longitude, metres since the last fix" (a leg's are 5 minutes apart). */
	private static final String[] DAY = {
		"2023-07-10 00:20 51.50 -0.12 0",      // leg 1, journey 1: 10 July (in UTC 9 July)
		"2023-07-10 00:25 51.505 -0.12 550",
		"2023-07-10 00:30 51.51 -0.12 550",
		"2023-07-10 08:00 51.51 -0.115 350",   // after the gap: leg 1 saved, stop 1, leg 2
		"2023-07-10 08:05 51.52 -0.115 1100",
		"2023-07-10 08:10 51.53 -0.115 1100",
		"2023-08-01 00:10 51.53 -0.10 1050",   // leg 3, journey 2: 1 August (in UTC 31 July)
		"2023-08-01 00:15 51.54 -0.10 1100"};

	/**
	 * Never cancels and drops progress, so a removal runs to its end.
	 */
	private static final PositionAndExpenseLogs.RemoveCallbacks NO_CANCEL = new PositionAndExpenseLogs.RemoveCallbacks()
	{
		public boolean isCancelled() { return false; }
		public void notifyProgress(int increment) {}
	};

	/**
	 * Answers cancelled on every check, so a removal stops at its first check.
	 */
	private static final PositionAndExpenseLogs.RemoveCallbacks CANCEL = new PositionAndExpenseLogs.RemoveCallbacks()
	{
		public boolean isCancelled() { return true; }
		public void notifyProgress(int increment) {}
	};

	/**
	 * The JVM's default zone before the test, put back in tearDown.
	 */
	private TimeZone _zone;
	private PhoneTrack _app;

	@Before
	public void setUp()
	{
		_zone = TimeZone.getDefault();
		// The default zone governs the Calendar and DateFormat calls in the app and in these
		// helpers.
		TimeZone.setDefault(LONDON);
		// The Application Robolectric made for this test, which owns the database and the
		// background processes.
		_app = (PhoneTrack) RuntimeEnvironment.getApplication();
		// SQLite's 'localtime' follows the process's TZ (the pom sets it), not Java's default zone.
		assertEquals("SQLite's local time is not London's: run with TZ=Europe/London", "[[13]]",
				records("select strftime('%H', '2023-07-10 12:00:00', 'localtime')").toString());
	}

	@After
	public void tearDown() throws Exception
	{
		try
		{
			// Stops both background processes the tests may start, the geocoder and the distance
			// estimator.
			_app.stopGeocoderProcess();
			_app.stopEstimatedDistanceProcess();
			// Both count as ended only once their statics are null; waitFor allows about 10
			// seconds.
			waitFor(() -> PhoneTrack._geocoderProcess == null && PhoneTrack._estimatedDistanceProcess == null);
		}
		finally
		{
			// In finally, so the zone is restored even when a process fails to stop in time.
			TimeZone.setDefault(_zone);
		}
	}

	@Test
	public void logBookkeepingFollowsUploadsAndRemoval() throws Exception
	{
		// DAY gives GPS log 1 with three legs, one stop and two journeys.
		record(DAY);
		enterExpense("2023-07-10 13:05", "3", "toll", "");
		// The manual stop opens the ManualEntry log, id 2.
		enterStop("Client");
		assertEquals(Integer.valueOf(1), read(db -> db.getActivePositionLog("GPS")));
		assertEquals(Integer.valueOf(2), read(db -> db.getActivePositionLog("ManualEntry")));
		assertEquals(Integer.valueOf(1), read(db -> db.getNextPositionLogToUpload()));
		assertEquals(Integer.valueOf(1), read(db -> db.getActiveExpenseLog()));
		assertEquals(Integer.valueOf(1), read(db -> db.getNextExpenseLogToUpload()));
		// Nothing is pending until the Uploader adds a request.
		assertNull(read(db -> db.getFirstInt("pendingUploadRequests", null)));

		// The Uploader's request for the oldest logs, pending until they are marked uploaded
		write(db -> db.addUploadRequest(utc(System.currentTimeMillis()), 1, 1));
		Integer request = read(db -> db.getFirstInt("pendingUploadRequests", null));
		assertEquals("[[" + request + ", 1, 1]]", records("select id, posLogId, expenseLogId from JLD_UploadRequest").toString());
		// The two logs named in the request show as pending and the third as active.
		assertEquals(Arrays.asList("Upload pending", "Upload pending", "Active"), logList(null));

		// Uploaded: the GPS log on 11 July 2023 at 00:30 local time (10 July in UTC), the expense log now
		long longAgo = millis("2023-07-11 00:30"), now = System.currentTimeMillis();
		write(db ->
		{
			db.updateStringFieldById("uploadDatetime", utc(longAgo), 1, "PositionLog");
			db.updateStringFieldById("uploadDatetime", utc(now), 1, "ExpenseLog");
			// Removing the request completes the upload, after both logs are marked.
			db.removeById(request, "UploadRequest");
		});
		assertEquals(Integer.valueOf(1), read(db -> db.uploadedPositionLogCount()));
		assertEquals(Integer.valueOf(1), read(db -> db.uploadedExpenseLogCount()));
		assertNull(read(db -> db.getFirstInt("pendingUploadRequests", null)));
		// Log 1 is uploaded, so no GPS log is active until the next recording opens one.
		assertNull(read(db -> db.getActivePositionLog("GPS")));
		// The ManualEntry log is now the oldest not yet uploaded.
		assertEquals(Integer.valueOf(2), read(db -> db.getNextPositionLogToUpload()));
		// The only expense log has been uploaded.
		assertNull(read(db -> db.getNextExpenseLogToUpload()));

		// A recording after the upload goes to a new log, id 3, not to the uploaded one.
		record("2023-08-02 09:00 51.54 -0.10 0", "2023-08-02 09:05 51.55 -0.10 1100");
		assertEquals(Integer.valueOf(3), read(db -> db.getActivePositionLog("GPS")));
		DateFormat day = DateFormat.getDateInstance(DateFormat.LONG);
		// The day name is formatted in US English, the date in the default locale's long form,
		// matching the row text.
		String uploadedNow = "Uploaded " + new SimpleDateFormat("EEEE", Locale.US).format(new Date(now)) + ", "
				+ day.format(new Date(now));
		PositionAndExpenseLogs logs = Robolectric.buildActivity(PositionAndExpenseLogs.class).setup().get();
		// The literal Tuesday holds because 11 July 2023 fell on a Tuesday.
		assertEquals(Arrays.asList("Uploaded Tuesday, " + day.format(new Date(longAgo)), uploadedNow,
				"Active", "Active"), logList(logs));
		// The GPS log opened: its records and their span
		logs._adapter.getView(0, null, logs._listView).performClick();
		// Fetched again after the click, so the opened row's details are read.
		View row = logs._adapter.getView(0, null, logs._listView);
		DateFormat span = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
		// All eight DAY fixes belong to log 1.
		assertEquals("8", text(row, R.id.RecordCountText));
		// The span runs from the first fix, 00:20 on 10 July, to the last, 00:15 on 1 August.
		assertEquals(span.format(new Date(millis("2023-07-10 00:20"))), text(row, R.id.RecordsFromText));
		assertEquals(span.format(new Date(millis("2023-08-01 00:15"))), text(row, R.id.RecordsToText));

		// Logs uploaded more than the set days ago go, the others stay
		prefs().putBoolean("autoRemoveUploadedLogs", true).putString("removeUploadedLogsInterval", "14").commit();
		// With a 14-day limit, log 1, uploaded in July 2023, goes; the expense log, uploaded
		// moments ago, stays.
		PositionAndExpenseLogs.autoRemove(_app, NO_CANCEL);
		// Only the manual log 2 and the new GPS log 3 remain.
		assertEquals("[[2], [3]]", records("select id from JLD_PositionLog order by id").toString());
		assertEquals(Arrays.asList(uploadedNow, "Active", "Active"), logList(null));
	}

	@Test
	public void journeyTreeListsMonthsJourneysAndParts() throws Exception
	{
		// Rates and choices are set first, so every recorded leg and stop takes them.
		chooseAttributes();
		// The second preset of Main's menu (enum 7, after a gap) sets the leg type and use
		write(db ->
		{
			// Enum values 3 and 7 leave a gap; the preset is picked by its place in the list, not
			// by its enum.
			db.addAttrPreset("journey leg", 3, "Sales", "{\"type\":\"Customer visit\"}");
			db.addAttrPreset("journey leg", 7, "Commute", "{\"type\":\"From home to place of work\",\"use\":\"Private\"}");
		});
		prefs().putString("journeyPartAttrPresets", "Enabled").commit();
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// Index 1 is the second preset, Commute, which is why leg 1 shows its type and use instead
		// of Customer visit.
		main.setJourneyPartPresetAttrs("journey leg", 1);
		record(DAY);

		// A personal detour, replaced by an estimated leg whose distance the process asks for
		int port = DistanceMatrixServer.start(0);
		try
		{
			prefs().putString("distanceMatrixServer", "127.0.0.1:" + port).putString("journeyLegType", "Personal detour").commit();
			// The 2500 m leg is recorded as the personal detour and becomes leg 4.
			record("2023-08-01 12:00 51.54 -0.10 0", "2023-08-01 12:05 51.56 -0.10 2500");
			// Adds leg 5, an estimated leg flagged for a distance lookup.
			PositionLog.addPersonalDetour(_app, _app);
			// The flag clears once the background process has stored the server's answer.
			waitFor(() -> "[[0]]".equals(records("select estimateDistanceFlag from JLD_JourneyLeg where id = 5").toString()));
		}
		finally
		{
			// In finally, so the port is freed even when the wait fails.
			DistanceMatrixServer.stop();
		}

		ArrayList<Map<String, String>> months = read(db -> db.getJourneyMonths());
		// July and August, from the two journeys' local start days.
		assertEquals(2, months.size());
		assertMap(months.get(0), "name", "2023-07", "month", "7", "year", "2023");
		assertMap(months.get(1), "name", "2023-08", "month", "8", "year", "2023");
		ArrayList<Map<String, String>> journeys = read(db -> db.getMonthJourneys("2023-07"));
		assertEquals(1, journeys.size());
		// Weekday numbers with Sunday as 0: 10 July 2023 was a Monday and 1 August a Tuesday.
		assertMap(journeys.get(0), "name", "journey_1", "startDateTime", seconds("2023-07-10 00:20"), "dayName", "1",
				"startTime", "00:20", "endTime", "08:10");
		journeys = read(db -> db.getMonthJourneys("2023-08"));
		assertEquals(1, journeys.size());
		// Journey 2 ends at 12:05, with the detour and the estimated leg.
		assertMap(journeys.get(0), "name", "journey_2", "startDateTime", seconds("2023-08-01 00:10"), "dayName", "2",
				"startTime", "00:10", "endTime", "12:05");

		float mile = Units.distanceConversionFactor("mile");
		ArrayList<Map<String, String>> parts = read(db -> db.getJourneyParts("1"));
		assertEquals(3, parts.size());
		Map<String, String> leg = parts.get(0);
		// endOdometer: 1100 m is about 0.68 miles, shown as 0.7; averageSpeed: 1100 m in 600 s is
		// 1.83 m/s, about 4.1 miles an hour.
		assertMap(leg, "name", "journeyLeg_1", "id", "1", "startDateTime", seconds("2023-07-10 00:20"),
				"endDateTime", seconds("2023-07-10 00:30"), "startTime", "00:20", "endTime", "00:30",
				"startLat", "51.5", "startLong", "-0.12", "endLat", "51.51", "endLong", "-0.12",
				"startOdometer", "0.0", "endOdometer", "0.7", "averageSpeed", "4.1",
				"type", "From home to place of work", "use", "Private", "description", "Site visit",
				"distanceRateName", "Standard", "distanceRateValue", "0.45", "timeRateName", null);
		assertEquals(1100 * mile, Float.parseFloat(leg.get("distance")), 1e-4);
		assertMap(parts.get(1), "name", "journeyStop_1", "id", "1", "startTime", "00:30", "endTime", "08:00",
				"startLat", "51.51", "startLong", "-0.12", "endLat", "51.51", "endLong", "-0.115",
				"type", "Lunch break", "description", "Parked", "timeRateName", "Waiting", "timeRateValue", "12.00");
		// Leg 2 runs from 08:00 to 08:10, after the 7.5-hour stop.
		assertMap(parts.get(2), "name", "journeyLeg_2", "startTime", "08:00", "endTime", "08:10");

		parts = read(db -> db.getJourneyParts("2"));
		// Leg 3, the stop between 00:15 and 12:00, the detour leg 4 and the estimated leg 5.
		assertEquals(Arrays.asList("journeyLeg_3", "journeyStop_2", "journeyLeg_4", "journeyLeg_5"), names(parts));
		assertMap(parts.get(2), "type", "Personal detour", "startTime", "12:00", "endTime", "12:05");
		leg = parts.get(3);
		assertMap(leg, "type", "Estimated", "use", "Business", "startTime", "12:00", "endTime", "12:05");
		// The stand-in answers the great-circle distance; the speed is over the leg's 5 minutes
		assertEquals(2223.9 * mile, Float.parseFloat(leg.get("distance")), 1e-3);
		// 2223.9 m is 0.02° of latitude at about 111.2 km a degree; over the leg's 300 s that is
		// 7.41 m/s, about 16.6 miles an hour.
		assertEquals("16.6", leg.get("averageSpeed"));
	}

	@Test
	public void expenseTreeListsMonthsDaysAndExpenses() throws Exception
	{
		enterExpense("2023-07-10 00:15", "12.5", "meal", "Breakfast");
		enterExpense("2023-07-10 13:05", "3", "toll", "");
		// 00:30 on 1 August is 23:30 on 31 July in UTC, yet it must still list under August.
		enterExpense("2023-08-01 00:30", "40.25", "hotel", "Inn");
		// All three expenses carry a position, so three tags.
		geocode(3);
		ArrayList<Map<String, String>> months = read(db -> db.getExpenseMonths());
		assertEquals(2, months.size());
		assertMap(months.get(0), "name", "2023-07", "month", "7", "year", "2023");
		assertMap(months.get(1), "name", "2023-08", "month", "8", "year", "2023");
		ArrayList<Map<String, String>> days = read(db -> db.getMonthExpenseDays("2023-07"));
		assertEquals(1, days.size());
		// Two expenses on the local day of 10 July, though the 00:15 one is 9 July in UTC;
		// dateTime is the earlier one.
		assertMap(days.get(0), "name", "2023-07-10", "dateTime", seconds("2023-07-10 00:15"), "day", "1", "count", "2");
		days = read(db -> db.getMonthExpenseDays("2023-08"));
		assertEquals(1, days.size());
		assertMap(days.get(0), "name", "2023-08-01", "day", "2", "count", "1");
		ArrayList<Map<String, String>> expenses = read(db -> db.getDayExpenses("2023-07-10"));
		assertEquals(2, expenses.size());
		// An amount typed as 12.5 reads back with two decimals; the tag is the geocoder's single
		// address.
		assertMap(expenses.get(0), "name", "expense_1", "id", "1", "time", "00:15", "amount", "12.50", "type", "meal",
				"description", "Breakfast", "latitude", "51.52", "longitude", "-0.11", "posTag", "1 High Street");
		assertMap(expenses.get(1), "name", "expense_2", "id", "2", "time", "13:05", "amount", "3.00", "type", "toll",
				"description", null);
		// Empty notes read back as null.
		assertEquals("40.25", read(db -> db.getDayExpenses("2023-08-01")).get(0).get("amount"));
	}

	@Test
	public void dailySummaryTotalsTheLocalDay() throws Exception
	{
		chooseAttributes();
		// DAY's legs 1 and 2 and stop 1 fall on 10 July, local time.
		record(DAY);
		enterExpense("2023-07-10 00:15", "12.5", "meal", "Breakfast");
		enterExpense("2023-07-10 13:05", "3", "toll", "");
		// 11 July lies outside the page's day, so this expense is left out of its totals.
		enterExpense("2023-07-11 09:00", "7", "fuel", "");
		float mile = Units.distanceConversionFactor("mile");
		DailyJourneySummary page = Robolectric.buildActivity(DailyJourneySummary.class).setup().get();
		// The month here counts from 1, so 7 is July.
		page.setPageDate(2023, 7, 10);
		// Legs 1 and 2 (600 s each, 3300 m at 0.45 a mile), the stop between them (7.5 h at 12.00 an hour)
		assertMap(page._journeyLegData, "n", "2", "totalSeconds", "1200", "nChargeable", "2",
				"nChargeableDistance", "2", "nChargeableTime", "0", "chargeableTime", "0");
		// Leg 1's 1100 m plus leg 2's 2200 m; the 350 m of the 08:00 fix comes before leg 2 starts
		// and does not count.
		assertEquals(3300 * mile, Float.parseFloat(page._journeyLegData.get("distance")), 1e-3);
		assertEquals(3300 * mile, Float.parseFloat(page._journeyLegData.get("chargeableDistance")), 1e-3);
		assertEquals(3300 * mile * 0.45, Float.parseFloat(page._journeyLegData.get("distanceCharge")), 1e-3);
		assertEquals(0, Float.parseFloat(page._journeyLegData.get("timeCharge")), 0);
		assertMap(page._journeyStopData, "n", "1", "totalSeconds", "27000", "nChargeable", "1",
				"nChargeableTime", "1", "chargeableTime", "27000");
		// 27000 s is 7.5 hours, at 12.00 an hour = 90.
		assertEquals(90, Float.parseFloat(page._journeyStopData.get("timeCharge")), 1e-3);
		assertEquals("2", page._expenseData.get("n"));
		// 12.5 + 3; the fuel of 11 July is left out.
		assertEquals(15.5, Float.parseFloat(page._expenseData.get("otherExpenses")), 1e-3);

		// The nearest journey days before and after the page
		assertFalse(page.findViewById(R.id.MinusButton).isEnabled());
		// Minus is off because no journey day comes before 10 July; plus moves to the next journey
		// day.
		page.findViewById(R.id.PlusButton).performClick();
		// The time 12:00 only picks a moment inside 1 August.
		assertEquals(DateFormat.getDateInstance(DateFormat.LONG).format(new Date(millis("2023-08-01 12:00"))),
				text(page.getWindow().getDecorView(), R.id.DateText));
		// Only leg 3 falls on 1 August.
		assertEquals("1", page._journeyLegData.get("n"));
		// No journey day comes after 1 August.
		assertFalse(page.findViewById(R.id.PlusButton).isEnabled());
		page.findViewById(R.id.MinusButton).performClick();
		assertEquals("2", page._journeyLegData.get("n"));
		// Journey days are local dates; in UTC the first would be 9 July.
		assertEquals(Arrays.asList("2023-07-10", "2023-08-01"), read(db -> db.getJourneyDays()));

		// A day without journeys or expenses: zeros the page can parse
		page.setPageDate(2023, 7, 20);
		assertMap(page._journeyLegData, "n", "0", "totalSeconds", "0", "nChargeable", "0", "chargeableTime", "0");
		assertMap(page._journeyStopData, "n", "0", "totalSeconds", "0", "chargeableTime", "0");
		assertEquals(0, Float.parseFloat(page._journeyLegData.get("distance")), 0);
		assertEquals(0, Float.parseFloat(page._expenseData.get("otherExpenses")), 0);
		// 20 July lies between the two journey days, so both buttons are on.
		assertTrue(page.findViewById(R.id.MinusButton).isEnabled());
		assertTrue(page.findViewById(R.id.PlusButton).isEnabled());
	}

	@Test
	public void placesNameRecentPositionsAndList() throws Exception
	{
		record(DAY);
		// Waits for six tagged positions.
		geocode(6);
		// New place suggested from the latest leg end without a place
		Places places = Robolectric.buildActivity(Places.class).setup().get();
		// The latest leg end without a place is leg 3's, 51.54,-0.10; the double prints as -0.1.
		assertEquals(Arrays.asList("1 High Street", "51.54", "-0.1"), placeForm(places));
		// Office covers that point within 50 m, so the suggestion moves to leg 2's end.
		addPlace(places, "Office", "51.54", "-0.1", "50", "Work");
		assertEquals(Arrays.asList("1 High Street", "51.53", "-0.115"), placeForm(places));
		// Town, 2000 m around the same centre, covers leg 2's end about 1.5 km away; leg 1's end,
		// about 3.6 km away, is suggested next.
		addPlace(places, "Town", "51.54", "-0.1", "2000", "Unspecified");
		assertEquals(Arrays.asList("1 High Street", "51.51", "-0.12"), placeForm(places));

		// The smallest place around a point names it
		assertEquals(Arrays.asList("Office", "Town", null), read(db ->
		{
			PlaceHelper helper = new PlaceHelper(db);
			try
			{
				// The first point lies in both places and gets the smaller, Office; the last lies
				// in neither and gets null.
				return Arrays.asList(helper.placeName(51.54, -0.10), helper.placeName(51.53, -0.115), helper.placeName(51.51, -0.12));
			}
			finally
			{
				helper.close();
			}
		}));

		// Name and type are joined by a space; Town's type shows as empty text, leaving a trailing
		// space.
		assertEquals(Arrays.asList("Office Work", "Town "), rows(places._adapter, places._listView, R.id.NameText, R.id.TypeText));
		// Tapping the name column reverses the list order.
		places.findViewById(R.id.NameText).performClick();
		assertEquals(Arrays.asList("Town ", "Office Work"), rows(places._adapter, places._listView, R.id.NameText, R.id.TypeText));

		// The features legacyUpgrade put in at the first start, none licensed
		PremiumFeatures features = Robolectric.buildActivity(PremiumFeatures.class).setup().get();
		assertEquals(Arrays.asList("Manual Entry/Edit", "Website Sync."),
				rows(features._adapter, features._listView, R.id.DescriptionText));
		// The cross shows on the first row, since no feature is licensed.
		assertEquals(View.VISIBLE, features._adapter.getView(0, null, features._listView).findViewById(R.id.CrossImage).getVisibility());
	}

	@Test
	public void uploadExportHoldsTheLogsRows() throws Exception
	{
		chooseAttributes();
		// The expense first: its point id comes before the fixes', so position and record ids differ
		enterExpense("2023-07-10 00:15", "12.5", "meal", "Breakfast");
		record(DAY);
		// Seven tags: the expense's position plus six of the fixes.
		geocode(7);
		write(db ->
		{
			PlaceHelper helper = new PlaceHelper(db);
			helper.addPlace("Office", "Work", 51.54, -0.10, 50f, true);
			helper.close();
		});

		// Progress is ignored; init builds the export file read next for the given logs.
		SyneDexDataUploader uploader = new SyneDexDataUploader(percent -> {}, null, _app);
		assertTrue(uploader.init(read(db -> db.getNextPositionLogToUpload()), read(db -> db.getNextExpenseLogToUpload())));
		String xml = read(PositionLog.JOURNEY_LOG_DATA_FILENAME);
		// All eight DAY fixes are exported; only six carry a tag.
		assertEquals(8, occurrences(xml, "<PositionRecord>"));
		assertEquals(6, occurrences(xml, "<tag>1 High Street</tag>"));
		// The 00:20 fix is written in UTC as 23:20 on 9 July; elevation, speed, heading and
		// satellites are record()'s fixed values.
		assertContains(xml, "<PositionRecord>", "<id>1</id>", "<logId>1</logId>", "<dateTime>2023-07-09 23:20:00</dateTime>",
				"<coords>51.50000,-0.12000</coords>", "<elevation>12.0</elevation>", "<distance>0.0</distance>",
				"<speed>10.0</speed>", "<heading>90.0</heading>", "<nSatellites>7</nSatellites>", "<tag>1 High Street</tag>",
				"</PositionRecord>", "<PositionRecord>", "<id>2</id>");
		assertContains(xml, "<distance>550.0</distance>", "<speed>10.0</speed>", "<heading>90.0</heading>",
				"<nSatellites>7</nSatellites>", "</PositionRecord>");
		assertContains(xml, "<Journey>", "<id>1</id>", "<description>10 July 2023</description>", "</Journey>",
				"<Journey>", "<id>2</id>", "<description>01 August 2023</description>", "</Journey>",
				"<PositionLogJourney>", "<posLogId>1</posLogId>", "<journeyId>1</journeyId>", "</PositionLogJourney>",
				"<PositionLogJourney>", "<posLogId>1</posLogId>", "<journeyId>2</journeyId>", "</PositionLogJourney>");
		// averageSpeed here is in metres a second: 1100 m over 600 s gives 1.8.
		assertContains(xml, "<JourneyLeg>", "<id>1</id>", "<startPosRecId>1</startPosRecId>", "<endPosRecId>3</endPosRecId>",
				"<distance>1100.0</distance>", "<averageSpeed>1.8</averageSpeed>", "<type>Customer visit</type>",
				"<use>Business</use>", "<description>Site visit</description>", "<distanceRate>Standard,0.45</distanceRate>",
				"<timeZone>Europe/London</timeZone>", "</JourneyLeg>");
		// Legs 1, 2 and 3 of log 1.
		assertEquals(3, occurrences(xml, "<JourneyLeg>"));
		assertContains(xml, "<JourneyStop>", "<id>1</id>", "<startPosRecId>3</startPosRecId>", "<endPosRecId>4</endPosRecId>",
				"<type>Lunch break</type>", "<description>Parked</description>", "<timeRate>Waiting,12.00</timeRate>",
				"<timeZone>Europe/London</timeZone>", "</JourneyStop>");
		// Leg 3 belongs to journey 2 and stop 1 to journey 1.
		assertContains(xml, "<JourneyJourneyLeg>", "<journeyId>2</journeyId>", "<journeyLegId>3</journeyLegId>",
				"</JourneyJourneyLeg>", "<JourneyJourneyStop>", "<journeyId>1</journeyId>", "<journeyStopId>1</journeyStopId>",
				"</JourneyJourneyStop>");
		assertEquals(3, occurrences(xml, "<JourneyJourneyLeg>"));
		// The expense entered at 00:15 local is 23:15 on 9 July in UTC.
		assertContains(xml, "<ExpenseRecord>", "<id>1</id>", "<dateTime>2023-07-09 23:15:00</dateTime>",
				"<currencyCode>USD</currencyCode>", "<amount>12.50</amount>", "<coords>51.52000,-0.11000</coords>",
				"<positionTag>1 High Street</positionTag>", "<type>meal</type>", "<description>Breakfast</description>",
				"<timeZone>Europe/London</timeZone>", "</ExpenseRecord>", "<ExpenseLogRecord>", "<expenseLogId>1</expenseLogId>",
				"<expenseRecId>1</expenseRecId>", "</ExpenseLogRecord>");

		// After the upload a later leg of 10 July goes to a new log: its stop begins in the uploaded one
		write(db -> db.updateStringFieldById("uploadDatetime", utc(System.currentTimeMillis()), 1, "PositionLog"));
		// The 18:00 fix begins a leg after the gap; stop 2 runs from leg 2's end up to it.
		record("2023-07-10 18:00 51.53 -0.115 0", "2023-07-10 18:05 51.50 -0.12 3500");
		// A null expense log: only the position log is exported.
		assertTrue(uploader.init(read(db -> db.getNextPositionLogToUpload()), null));
		xml = read(PositionLog.JOURNEY_LOG_DATA_FILENAME);
		// 07:10 UTC is 08:10 local, the end of leg 2 in the uploaded log 1; record 9 is the first
		// fix of the new log.
		assertContains(xml, "<JourneyStop>", "<id>2</id>", "<startDateTime>2023-07-10 07:10:00</startDateTime>",
				"<endPosRecId>9</endPosRecId>");
		// The new log joins journey 1, the same local day.
		assertContains(xml, "<PositionLogJourney>", "<posLogId>2</posLogId>", "<journeyId>1</journeyId>");
		// Only the 18:00 leg is in log 2.
		assertEquals(1, occurrences(xml, "<JourneyLeg>"));

		// The place sync's export of the transaction log
		assertTrue(new TransactionLog.SyncProcess(percent -> {}, null, _app).init());
		// The place added above was logged as a transaction, which the sync exports.
		String log = read(TransactionLog.SyncProcess.UPLOAD_FILENAME);
		assertContains(log, "<Transaction>", "<id>1</id>", "<dateTime>");
		assertContains(log, "</dateTime>", "<type>Insert</type>", "<objectType>Place</objectType>", "<after>{");
		// The place's JSON is XML-escaped inside the after element.
		assertTrue(log.contains("&quot;name&quot;:&quot;Office&quot;"));
		// An insert has no earlier state, so there is no before element.
		assertFalse(log.contains("<before>"));
	}

	@Test
	public void removedLogsLeaveNoRowsAndKeepTheOthers() throws Exception
	{
		chooseAttributes();
		// Kept: a manual stop making the journey of 10 July, and an uploaded expense log
		enterStop("Client");
		enterExpense("2023-07-10 13:05", "3", "toll", "");
		write(db -> db.updateStringFieldById("uploadDatetime", utc(System.currentTimeMillis()), 1, "ExpenseLog"));
		geocode(3);
		// A snapshot of every table holding only the rows to keep.
		String others = dump();

		// Removed: a GPS log sharing that journey, with one of its own, and a second expense log
		record(DAY);
		enterExpense("2023-07-10 00:15", "12.5", "meal", "Breakfast");
		geocode(10);
		// A pending request for the logs about to be removed, which the removal must clear too.
		write(db -> db.addUploadRequest(utc(System.currentTimeMillis()), 2, 2));
		assertNotEquals(others, dump());
		// Every row the GPS log 2 and the expense log 2 added must go, and the journey of 10 July
		// they share must stay.
		PositionLog.remove(2, _app, NO_CANCEL);
		ExpenseLog.remove(2, _app, NO_CANCEL);
		assertEquals(others, dump());

		// A removal cancelled after its first step changes nothing, the opened expense tree included
		ListView tree = Robolectric.buildActivity(ExpenseDetails.class).setup().get().findViewById(R.id.expenseDetailsTreeView);
		// Opening the first tree row runs the tree's queries before the snapshot is taken.
		tree.getAdapter().getView(0, null, tree).performClick();
		others = dump();
		// Cancels at its first check, so no table may change.
		ExpenseLog.remove(1, _app, CANCEL);
		assertEquals(others, dump());
	}

	@Test
	public void anAccessorReleasesTheLockItTookWhateverEndsIt()
	{
		// A write outside a transaction opens the database for writing
		DatabaseAccessor db = new DatabaseAccessor(_app);
		// A truncate outside a transaction writes straight away.
		db.truncate("Transaction");
		db.close();
		db = new DatabaseAccessor(_app);
		// A failing statement returns false rather than throwing.
		assertFalse(db.invokeDB("delete from JLD_NoSuchTable"));
		db.close();
		// A failed query ends the transaction it was in
		db = new DatabaseAccessor(_app);
		db.setTransaction(true);
		// A failing query returns null.
		assertNull(db.queryDB("select * from JLD_NoSuchTable"));
		db.close();
		// After each close, no write lock and no read locks remain.
		assertFalse(PhoneTrack.databaseLock().isWriteLocked());
		assertEquals(0, PhoneTrack.databaseLock().getReadLockCount());
	}

	// ---- the app's writers

	/** Feeds fixes to a new PositionLog as the Recorder does, then stops it as the Recorder's stop does. */
	private void record(String... fixes) throws ParseException
	{
		// Every fix after a gap begins a leg, without waiting for speed
		prefs().putBoolean("journeyLegAutomaticDeterminationIsEnabled", false).commit();
		PositionLog log = new PositionLog(_app, _app);
		for (String fix : fixes)
		{
			// Fields: date, time, latitude, longitude, metres since the last fix.
			String[] f = fix.split(" ");
			// altitude, metres, speed, bearing, accuracy, satellites, in the Recorder's order
			log.addRecord(millis(f[0] + " " + f[1]), Double.parseDouble(f[2]), Double.parseDouble(f[3]), 12f,
					Float.parseFloat(f[4]), 10f, 90f, 5f, 7);
		}
		log.close();
	}

	/** The rates and the leg and stop choices a user makes before recording, kept after each leg. */
	private void chooseAttributes()
	{
		write(db ->
		{
			// Each rate is enum 1 in its own list.
			db.addAttrPairEnum("Standard", "0.45", "distanceRate", "journey leg", 1);
			db.addAttrPairEnum("Waiting", "12.00", "timeRate", "journey stop", 1);
		});
		SharedPreferences.Editor e = prefs();
		// Each key is "resetJourney" plus the part, as in resetJourneyLegUse.
		for (String reset : new String[] {"LegUse", "LegType", "LegDistanceRate", "LegTimeRate", "LegNotes", "StopType",
				"StopTimeRate", "StopNotes"})
			e.putBoolean("resetJourney" + reset, false);
		e.putString("journeyLegType", "Customer visit").putString("journeyLegUse", "Business")
				.putString("journeyLegDistanceRate", "Standard").putString("journeyLegDescription", "Site visit")
				.putString("journeyStopType", "Lunch break").putString("journeyStopTimeRate", "Waiting")
				.putString("journeyStopDescription", "Parked").commit();
	}

	private void enterExpense(String local, String amount, String type, String notes) throws ParseException
	{
		ExpenseEntryForm form = Robolectric.buildActivity(ExpenseEntryForm.class).setup().get();
		// Calendar in the default zone, London since setUp, so its fields are the local date and
		// time.
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis(local));
		// MONTH counts from 0, as DatePickerDialog passes it to onDateSet.
		form.onDateSet(null, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		form.onTimeSet(null, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
		((EditText) form.findViewById(R.id.AmountEdit)).setText(amount);
		((EditText) form.findViewById(R.id.LatitudeEditText)).setText("51.52");
		((EditText) form.findViewById(R.id.LongitudeEditText)).setText("-0.11");
		((EditText) form.findViewById(R.id.NotesEdit)).setText(notes);
		// If type is not an item, the spinner keeps its current choice.
		select((Spinner) form.findViewById(R.id.typeSpinner), type);
		form.findViewById(R.id.SaveButton).performClick();
		assertTrue(form.isFinishing());
	}

	/** A stop of 10 July, 12:00 to 13:00, at a position chosen with a tag. */
	private void enterStop(String tag)
	{
		JourneyStopEntryForm form = Robolectric.buildActivity(JourneyStopEntryForm.class).setup().get();
		// Calendar.JULY is 6, the month counted from 0 as DatePickerDialog passes it.
		form._startDateSetListener.onDateSet(null, 2023, Calendar.JULY, 10);
		form._startTimeSetListener.onTimeSet(null, 12, 0);
		form._endTimeSetListener.onTimeSet(null, 13, 0);
		form.setPosition(51.52, -0.11, tag);
		form.findViewById(R.id.SaveButton).performClick();
		assertTrue(form.isFinishing());
	}

	private static void addPlace(Places places, String name, String latitude, String longitude, String radius, String type)
	{
		((EditText) places.findViewById(R.id.NameEditText)).setText(name);
		((EditText) places.findViewById(R.id.LatitudeEditText)).setText(latitude);
		((EditText) places.findViewById(R.id.LongitudeEditText)).setText(longitude);
		((EditText) places.findViewById(R.id.RadiusEditText)).setText(radius);
		select((Spinner) places.findViewById(R.id.TypeSpinner), type);
		places.findViewById(R.id.AddButton).performClick();
	}

	/** Runs the app's GeocoderProcess, its Geocoder answering one address, until that many positions are tagged. */
	private void geocode(int tags) throws Exception
	{
		// The app's own process is stopped first, so only this one, with its set answer, tags
		// positions.
		_app.stopGeocoderProcess();
		waitFor(() -> PhoneTrack._geocoderProcess == null);
		GeocoderProcess process = new GeocoderProcess(() -> {}, _app);
		// Reflection reaches the process's private Geocoder so its shadow can be given an answer.
		Field geocoder = GeocoderProcess.class.getDeclaredField("_geocoder");
		geocoder.setAccessible(true);
		Address address = new Address(Locale.UK);
		address.setAddressLine(0, "1 High Street");
		// Every lookup answers the one address.
		shadowOf((Geocoder) geocoder.get(process)).setFromLocation(Collections.singletonList(address));
		process.start();
		try
		{
			// Allows about 10 seconds for the expected number of tag rows.
			waitFor(() -> count("PositionTag") == tags);
		}
		finally
		{
			// In finally, so the process stops even when the wait fails.
			process.stop();
		}
	}

	// ---- reading

	/** Each upload-status text of the log list, with a new list when none is given. */
	private ArrayList<String> logList(PositionAndExpenseLogs logs)
	{
		if (logs == null)
			logs = Robolectric.buildActivity(PositionAndExpenseLogs.class).setup().get();
		// Each row's upload-status text, in list order.
		return rows(logs._adapter, logs._listView, R.id.UploadDateTimeText);
	}

	private static ArrayList<String> rows(GeneralListAdapter adapter, ListView list, int... ids)
	{
		ArrayList<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++)
		{
			View row = adapter.getView(i, null, list);
			String s = "";
			// The texts of the given ids are joined by single spaces; an empty text still adds its
			// space, as in "Town ".
			for (int id : ids)
				s += (s.length() > 0 ? " " : "") + text(row, id);
			rows.add(s);
		}
		return rows;
	}

	private static ArrayList<String> placeForm(Places places)
	{
		// The decor view covers the whole window, the form included.
		View form = places.getWindow().getDecorView();
		return new ArrayList<String>(Arrays.asList(text(form, R.id.NameEditText), text(form, R.id.LatitudeEditText),
				text(form, R.id.LongitudeEditText)));
	}

	private static String text(View view, int id)
	{
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static void select(Spinner spinner, String item)
	{
		// Each match sets the selection, so the last equal item wins; with no match the selection
		// stays as it is.
		for (int i = 0; i < spinner.getCount(); i++)
			if (spinner.getItemAtPosition(i).toString().equals(item))
				spinner.setSelection(i);
	}

	/** A query on an accessor closed even when it throws, so no lock outlives the test. */
	private <T> T read(Function<DatabaseAccessor, T> query)
	{
		DatabaseAccessor db = new DatabaseAccessor(_app);
		try
		{
			return query.apply(db);
		}
		finally
		{
			db.close();
		}
	}

	private void write(Consumer<DatabaseAccessor> writer)
	{
		DatabaseAccessor db = new DatabaseAccessor(_app);
		// The writer's statements run inside one transaction on this accessor.
		db.setTransaction(true);
		try
		{
			writer.accept(db);
		}
		finally
		{
			db.close();
		}
	}

	private ArrayList<ArrayList<String>> records(String sql)
	{
		return read(db -> db.getRecords(sql));
	}

	private int count(String table)
	{
		// count(*) returns one row with one column.
		return Integer.parseInt(records("select count(*) from JLD_" + table).get(0).get(0));
	}

	/** Every row of every table but the id counters, sorted. */
	private String dump()
	{
		StringBuilder dump = new StringBuilder();
		// The app's tables by name, leaving out JLD_ObjectType; ordering by name fixes the dump's
		// table order.
		for (ArrayList<String> table : records("select name from sqlite_master where type = 'table'"
				+ " and name like 'JLD%' and name <> 'JLD_ObjectType' order by name"))
		{
			ArrayList<String> rows = new ArrayList<String>();
			for (ArrayList<String> row : records("select * from " + table.get(0)))
				rows.add(row.toString());
			// Sorted, so only the rows' content counts, not the order they were stored in.
			Collections.sort(rows);
			dump.append(table.get(0)).append(rows).append('\n');
		}
		return dump.toString();
	}

	private String read(String fileName) throws Exception
	{
		// The export files sit in the app's own directory.
		return new String(Files.readAllBytes(new File(FileUtils.applicationDirectory(_app), fileName).toPath()),
				StandardCharsets.UTF_8);
	}

	private static void assertContains(String xml, String... lines)
	{
		// Joined with newlines, so the lines must appear one after another in the file.
		String block = String.join("\n", lines);
		assertTrue("missing:\n" + block, xml.contains(block));
	}

	private static int occurrences(String text, String s)
	{
		// Limit -1 keeps trailing empty pieces, so a match at the very end still counts:
		// "a<x>b<x>" splits into three pieces, two matches.
		return text.split(java.util.regex.Pattern.quote(s), -1).length - 1;
	}

	private static void assertMap(Map<String, String> map, String... keyValues)
	{
		// Key and value pairs; the key is also the failure message, and a null expected value
		// needs the key absent or mapped to null.
		for (int i = 0; i < keyValues.length; i += 2)
			assertEquals(keyValues[i], keyValues[i + 1], map.get(keyValues[i]));
	}

	private static ArrayList<String> names(ArrayList<Map<String, String>> parts)
	{
		ArrayList<String> names = new ArrayList<String>();
		for (Map<String, String> part : parts)
			names.add(part.get("name"));
		return names;
	}

	// ---- time and settings

	private static long millis(String local) throws ParseException
	{
		// Parsed in London, so "2023-07-10 00:20" gives the instant 23:20 UTC on 9 July.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		format.setTimeZone(LONDON);
		return format.parse(local).getTime();
	}

	private static String seconds(String local) throws ParseException
	{
		// Epoch seconds, the form the journey and expense queries return.
		return Long.toString(millis(local) / 1000);
	}

	/** As the Uploader stamps its requests and uploads. */
	private static String utc(long millis)
	{
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// The same instant written in UTC.
		format.setTimeZone(TimeZone.getTimeZone("GMT+0"));
		return format.format(new Date(millis));
	}

	private SharedPreferences.Editor prefs()
	{
		// A new editor on each call; its changes count only after commit.
		return PreferenceManager.getDefaultSharedPreferences(_app).edit();
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		// At most 500 checks 20 ms apart, about 10 seconds.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
			Thread.sleep(20);
		// Checked once more, so a condition still false after the last sleep fails the test.
		assertTrue(condition.getAsBoolean());
	}
}
