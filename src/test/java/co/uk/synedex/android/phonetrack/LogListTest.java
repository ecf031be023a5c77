package co.uk.synedex.android.phonetrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The position and expense log list (J40) from the settings row: statuses, paging, sorting,
 * deletion with confirmation and progress, and the refusal of the active GPS log.
 */
@RunWith(RobolectricTestRunner.class)
public class LogListTest
{
	/**
	 * Id of the one older GPS log given records, a journey leg and a pending upload request; the
	 * removal test checks that all of these go with it.
	 */
	private int _pendingLogId;

	/**
	 * Writes, through the accessor the recorder and the uploader use, an uploaded GPS log, 18
	 * older GPS logs not yet uploaded (the first with a pending upload request, two records and a
	 * leg in a journey), the active GPS log and the active expense log; then opens the list from
	 * the settings.
	 */
	private PositionAndExpenseLogs openList()
	{
		PreferencesPage settings = SettingsTest.openSettings().get();
		DatabaseAccessor db = new DatabaseAccessor(settings);
		int uploaded = db.addPositionLog("GPS");
		// Only this log gets an upload time, so it alone reads "Uploaded ..." in the list.
		db.updateStringFieldById("uploadDatetime", "2024-03-05 10:00:00", uploaded, "PositionLog");
		_pendingLogId = db.addPositionLog("GPS");
		// Two fixes 30 minutes apart, odometer 0 then 9000 m; the leg below runs between them with
		// the same 9000 m.
		int start = db.addLatLongPositionRecord("2024-03-06 09:00:00", 51.5, -0.1, null, 0f, null, null, _pendingLogId);
		int end = db.addLatLongPositionRecord("2024-03-06 09:30:00", 51.6, -0.1, null, 9000f, null, null, _pendingLogId);
		db.addGPSPositionFix(start, null, 7, null);
		int journey = db.addJourney("Wednesday");
		db.addPositionLogJourney(_pendingLogId, journey);
		db.addJourneyJourneyLeg(journey, db.addJourneyLeg(start, end, false, 9000, 5f, false));
		db.addUploadRequest("2024-03-06 10:00:00", _pendingLogId, null);
		// 1 uploaded + 1 pending + 18 = 20 GPS logs; with the expense log the list holds 21 rows.
		for (int i = 0; i < 18; i++)	// the last is the active one
			db.addPositionLog("GPS");
		// An expense as ExpenseEntryForm writes one.
		int expenseLogId = db.addExpenseLog();
		int expenseRecId = db.addExpenseRecord("2024-03-06 12:00:00", "GBP", 4.5f);
		db.addAssoc("expenseLogId", expenseLogId, "expenseRecId", expenseRecId, "ExpenseLogRecord");
		// This position belongs to the expense, so it outlives the GPS log's removal in the first
		// test.
		Integer positionId = db.addPosition(null);
		db.addLatLongCoords(positionId, 51.5, -0.1);
		db.addAssoc("expenseRecId", expenseRecId, "positionId", positionId, "ExpenseRecordPosition");
		db.updateAttr("type", "Parking", "expenseRecId", expenseRecId, "ExpenseRecordAttribute");
		db.close();

		// Opening through the settings row gives the list the intent that settings would send.
		SettingsTest.clickRow(settings, PositionAndExpenseLogsPreference.class);
		return Robolectric.buildActivity(PositionAndExpenseLogs.class,
				SettingsTest.next(settings, PositionAndExpenseLogs.class)).setup().get();
	}

	private static String status(PositionAndExpenseLogs page, int position)
	{
		// A null convertView builds a fresh row, so the text reflects the adapter's current state,
		// not a recycled view.
		return ((TextView) page._adapter.getView(position, null, page._listView)
				.findViewById(R.id.UploadDateTimeText)).getText().toString();
	}

	@Test
	public void listShowsStatusesAndDeletesALogAfterConfirmation() throws Exception
	{
		PositionAndExpenseLogs page = openList();
		// Set so the end of the test can show that deleting a log removes the saved journey state.
		new PreferencesAccessor(page).getEditor().putString("journeyState", "{}").commit();
		assertEquals(21, page._adapter.getCount());
		assertTrue(status(page, 0), status(page, 0).startsWith("Uploaded Tuesday, "));
		assertEquals("Active", status(page, 1));	// the expense log
		assertEquals("Upload pending", status(page, 2));
		assertEquals("Upload pending", status(page, 19));
		assertEquals("Active", status(page, 20));	// the GPS log, beyond the first page

		// The header sorts by upload time, now descending.
		page.findViewById(R.id.UploadDateTimeText).performClick();
		// Sorting descending puts the active rows first and the uploaded log last.
		assertEquals("Active", status(page, 0));
		assertTrue(status(page, 20).startsWith("Uploaded "));

		// Tapping rows extends them, in any order, and a second tap shrinks them again.
		page._adapter.getView(0, null, page._listView).performClick();
		// After the sort, row 18 is the pending log, the only one with records, hence a count of
		// 2.
		page._adapter.getView(18, null, page._listView).performClick();
		assertEquals("2", ((TextView) page._adapter.getView(18, null, page._listView)
				.findViewById(R.id.RecordCountText)).getText().toString());
		page._adapter.getView(0, null, page._listView).performClick();
		// A collapsed row has no record count view at all.
		assertNull(page._adapter.getView(0, null, page._listView).findViewById(R.id.RecordCountText));

		// Deletes row 18, the log whose id is in _pendingLogId.
		page._adapter.getView(18, null, page._listView).findViewById(R.id.DeleteButton).performClick();
		AlertDialog confirm = page._alertDialog;
		assertTrue(confirm.isShowing());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the confirmation's click handler run and the removal start.
		shadowOf(Looper.getMainLooper()).idle();
		// One progress step per removal query plus one more.
		assertEquals(PositionLog.RemovalQueries.length + 1, page._progressDialog.getMax());
		awaitRemoval(page);
		// Tells the settings page that logs changed.
		assertEquals(PositionAndExpenseLogs.CHANGES_MADE_RESULT, shadowOf(page).getResultCode());
		assertEquals(20, page._adapter.getCount());
		assertEquals(20, SettingsTest.logCount(page));
		DatabaseAccessor db = new DatabaseAccessor(page);
		// A null source means the PositionLog row itself is gone.
		assertNull(db.getStringFieldById("source", _pendingLogId, "PositionLog"));
		String[] tables = { "PositionRecord", "GPSPositionFix", "JourneyLeg", "JourneyJourneyLeg", "Journey",
				"PositionLogJourney", "UploadRequest" };
		for (String name : tables)
			assertEquals(name, 0, (int) db.getInt("count", table(name)));
		// Only the expense's position is left.
		assertEquals(1, (int) db.getInt("count", table("Position")));
		assertEquals(1, (int) db.getInt("count", table("LatLongCoords")));
		db.close();
		assertFalse(new PreferencesAccessor(page).hasKey("journeyState"));
	}

	/** Waits for the removal task to finish and checks its progress dialog offers to close. */
	private static void awaitRemoval(PositionAndExpenseLogs page) throws InterruptedException
	{
		ProgressDialog progress = page._progressDialog;
		// Polls up to 500 times at 10 ms; idling the main looper each time lets the task's
		// progress and finish updates reach the dialog.
		for (int i = 0; i < 500 && !"Delete finished".equals(progress.getButton(DialogInterface.BUTTON_POSITIVE).getText()); i++)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("Delete finished", progress.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals(progress.getMax(), progress.getProgress());
	}

	private static PropertySet table(String name)
	{
		// getInt("count", ...) counts the rows of the table named here.
		PropertySet properties = new PropertySet();
		properties.set("table", name);
		return properties;
	}

	@Test
	public void activeGpsLogIsRefusedWhileALegIsInProgress() throws Exception
	{
		PositionAndExpenseLogs page = openList();
		// A static flag, so it is reset in finally or it would leak into later tests in the same
		// process.
		PhoneTrack._journeyLegInProgress = true;
		try
		{
			// Row 20 is the active GPS log in the default order.
			page._adapter.getView(20, null, page._listView).findViewById(R.id.DeleteButton).performClick();
			page._alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("Can't delete active log", ShadowToast.getTextOfLatestToast());
			// No progress dialog means no removal was started.
			assertNull(page._progressDialog);
			assertEquals(PositionAndExpenseLogs.NO_CHANGES_RESULT, shadowOf(page).getResultCode());
			assertEquals(21, SettingsTest.logCount(page));

			// The active expense log is not held back.
			page._adapter.getView(1, null, page._listView).findViewById(R.id.DeleteButton).performClick();
			page._alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(ExpenseLog.RemovalQueries.length + 1, page._progressDialog.getMax());
			awaitRemoval(page);
			assertEquals(20, SettingsTest.logCount(page));
			DatabaseAccessor db = new DatabaseAccessor(page);
			String[] tables = { "ExpenseRecord", "ExpenseLogRecord", "ExpenseRecordPosition", "ExpenseRecordAttribute" };
			for (String name : tables)
				assertEquals(name, 0, (int) db.getInt("count", table(name)));
			// The expense's position went with it; the two left are the GPS records'.
			assertEquals(2, (int) db.getInt("count", table("Position")));
			db.close();
		}
		finally
		{
			PhoneTrack._journeyLegInProgress = false;
		}
	}
}
