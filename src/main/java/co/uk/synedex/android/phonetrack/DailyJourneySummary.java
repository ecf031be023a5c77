/*
 * Shows one day's journey summary, built from the leg, stop and expense summaries that getData
 * reads for the page date into string maps. Four table views get their cells through inner
 * adapters, which call the activity's row title and row value methods on those maps. The page date
 * changes through the previous and next buttons, which jump to the nearest earlier or later
 * journey date, or through a date picker. Each change runs refresh, which redraws the date text,
 * reloads the maps, redraws the tables and sets the buttons. Recorder broadcasts about new legs or
 * stops also trigger refresh while the activity is resumed.
 */
package co.uk.synedex.android.phonetrack;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;

/** This activity displays a daily journey summary.
 */
public class DailyJourneySummary extends Activity {

	/**
	 * Id passed to showDialog and matched in onCreateDialog for the date picker.
	 */
	private static final int DATE_DIALOG_ID = 1;
	
	/** Whether the service event receiver is registered. */
	private boolean _serviceEventReceiverRegistered = false;
		    
//*****************************************************************************************************
// Configurable items
//*****************************************************************************************************

	/** Distance units string. */
	private String _distanceUnits = null;

	/** Abbreviated distance units string. */
	private String _abbrevDistanceUnits = null;
	
	/** Currency symbol. */
	private String _currencySymbol = null;
	
	/** Distance format. */
	private DecimalFormat _distanceFormat = null;		

	/** Amount format. */
	private DecimalFormat _amountFormat = null;
	
//*****************************************************************************************************	

	/** Date/time of journey in the table. */
	private Date _date = null;
	
	/** Latest journey date before the page date. */
	private String _predDate = null;
	
	/** Earliest journey date after the page date. */
	private String _succDate = null;
	
	/** Main table view. */
	private TableView _mainTableView = null; 
	
	/** Chargeable table view. */
	private TableView _chargeableTableView = null;
	
	/** Legs and stops table view. */
	private TableView _legsAndStopsTableView = null; 
	
	/** Breakdown of chargeable items. */
	private TableView _chargeableDetailsTableView = null;
	
	ArrayList<String> _journeyDays = null;
	
	/** Data for leg segments. */
	Map<String, String> _journeyLegData = null;
	
	/** Data for stop segments. */
	Map<String, String> _journeyStopData = null;

	/** Expense data. */
	Map<String, String> _expenseData = null;
			
	/** Listener to handle events thrown by the location recorder service. */
	private BroadcastReceiver _serviceEventReceiver = new BroadcastReceiver() {
		// Only new leg and new stop events change the day's figures, so every other event type, or
		// a missing one, is ignored.
		@Override
		public void onReceive(Context context, Intent intent) {
			// Get the event type
			String eventName = intent.getStringExtra("eventType");												
			// The null check comes first, so an intent without an event type extra is skipped
			// instead of throwing.
			if (eventName != null &&
					(eventName.equals("NEW_JOURNEY_LEG") || eventName.equals("NEW_JOURNEY_STOP"))) {				
				// Run update on UI thread
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Reloads the data and redraws every table. Posting through runOnUiThread
						// keeps all view updates on the UI thread.
						refresh();
					}
					
				});
			}
		}	
	};

    /**
     * Picker callback. It routes the chosen date through setPageDate, so the tables and buttons
     * refresh for the new day.
     */
    private DatePickerDialog.OnDateSetListener _dateSetListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			// DatePicker months are zero-based, but setPageDate takes a one-based month, so the
			// picker's month 0 arrives as 1.
			setPageDate(year, monthOfYear + 1, dayOfMonth);
		}    	
    };
	
	// Event handlers
	
	/** Set up the activity. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PreferencesAccessor preferencesAccessor = new PreferencesAccessor(this);
		_serviceEventReceiverRegistered = false;
		// The full unit name is used to look up the distance conversion factor in getData; the
		// abbreviated one is appended to displayed distances.
		_distanceUnits = preferencesAccessor.getDistanceUnits(false);
		_abbrevDistanceUnits = preferencesAccessor.getDistanceUnits(true);
		_currencySymbol = LocaleSpecific.getCurrencySymbol();
		// Distances show at most one decimal, so 12.46 shows as "12.5" and 12.0 as "12".
		_distanceFormat = new DecimalFormat("0.#");
		// Amounts always show two decimals, so 3.5 shows as "3.50".
		_amountFormat = new DecimalFormat("0.00");
		// A fresh start shows the current day; a recreated activity returns to the page date it
		// saved as epoch milliseconds.
		if (savedInstanceState == null) {						
			// Display current date.
			_date = Calendar.getInstance().getTime();
		} else {
			_date = new Date(savedInstanceState.getLong("utcDate"));
			_predDate = savedInstanceState.getString("predDate");
			_succDate = savedInstanceState.getString("succDate");			
		}
		// Must run before initLayout, because the adapters set there read the maps and neighbour
		// dates that getData fills.
		getData();
		initLayout();
	}
	
	/** Update the display. */
	@Override
	public void onResume() {
		super.onResume();		
		// Refreshes before the receiver is registered, so the display is up to date even if no
		// recorder event follows.
		refresh();
		registerReceiver(_serviceEventReceiver, new IntentFilter("co.uk.synedex.android.phonetrack.RECORDER_EVENT"));								
		_serviceEventReceiverRegistered = true;												
	}
	
	/** Unregister the service event receiver. */
	@Override
	public void onPause() {		
		super.onPause();
		// The flag stops a second unregister call, which the platform rejects with an
		// IllegalArgumentException.
		if (_serviceEventReceiverRegistered) {
			unregisterReceiver(_serviceEventReceiver);
			_serviceEventReceiverRegistered = false;
		}		
	}
	
	/** Saves the page date and its neighbouring journey dates. */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (bundle != null) {
			// Stores the page date as epoch milliseconds, which onCreate turns back into a Date.
			bundle.putLong("utcDate", _date.getTime());
			bundle.putString("predDate", _predDate);
			bundle.putString("succDate", _succDate);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
			
	// Menu items.
	
	/** Create the options menu. */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);

		// Inflate the menu from the resource
		MenuInflater inflater = getMenuInflater();
		// Each findItem below expects its id in this menu resource; a missing id returns null and
		// the listener call throws.
		inflater.inflate(R.menu.main, menu);
		
		MenuItem menuItemGettingStarted = menu.findItem(R.id.GettingStartedMenuItem);							  
		menuItemGettingStarted.setOnMenuItemClickListener ( 
				new MenuItem.OnMenuItemClickListener() { 					
					@Override 
					public boolean onMenuItemClick(MenuItem item) {				   		
						// Opens the bundled help page at its daily summary section.
						BrowserPage.open("file:///android_asset/gettingStarted.html#dailySummary", DailyJourneySummary.this);						
						return true; 
					}														
				});
		
		MenuItem menuItemFAQs = menu.findItem(R.id.FAQ_MenuItem);							  
		menuItemFAQs.setOnMenuItemClickListener ( 
				new MenuItem.OnMenuItemClickListener() { 					
					@Override 
					public boolean onMenuItemClick(MenuItem item) {				   		
						BrowserPage.open("file:///android_asset/commonTasksAndQuestions.html#dailySummary",
								DailyJourneySummary.this);						
						return true; 
					}														
				});
		
		MenuItem menuRate = menu.findItem(R.id.RateMenuItem);							  
		menuRate.setOnMenuItemClickListener ( 
				new MenuItem.OnMenuItemClickListener() { 					
					@Override 
					public boolean onMenuItemClick(MenuItem item) {				   						
						// Shows the app's store listing.
						openMarket();
						return true; 
					}														
				});
		
		MenuItem menuContactUs = menu.findItem(R.id.ContactUsMenuItem);							  
		menuContactUs.setOnMenuItemClickListener ( 
				new MenuItem.OnMenuItemClickListener() { 					
					@Override 
					public boolean onMenuItemClick(MenuItem item) {				   		
						// Lets the user pick a mail app for a contact message.
						sendEmail();						
						return true; 
					}														
				});
								
		return result;
	}
		
	@Override
	protected Dialog onCreateDialog(int id) {
	    switch (id) {
        case DATE_DIALOG_ID:
        	// The picker starts on the current page date, not on today.
        	Calendar c = Calendar.getInstance();
            c.setTime(_date);
	        DatePickerDialog dialog = new DatePickerDialog(this,
	        		_dateSetListener,
	                c.get(Calendar.YEAR),
	                c.get(Calendar.MONTH),
	                c.get(Calendar.DAY_OF_MONTH));
	        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					// Removing the dialog on dismiss makes the next showDialog build a new picker
					// from the current _date. Otherwise the cached dialog would reopen on its old
					// date.
					removeDialog(DATE_DIALOG_ID);
				}	        	
	        });
            return dialog;
    }
    // Any id other than DATE_DIALOG_ID gets no dialog.
    return null;
}
	// UI functions.	
						     
	/** Update the display of journey data.
	 */
	public void refresh() {
		// The order matters: getData must refill the maps and neighbour dates before the tables
		// redraw and before the buttons read _predDate and _succDate.
		displayDate();
		getData();		
		_mainTableView.refresh();
		_chargeableTableView.refresh();	
		_legsAndStopsTableView.refresh();
		_chargeableDetailsTableView.refresh();
		dateShiftButtonState();
	}
			    
	/** Get the data for the selected date. 
	 */
	public void getData() {
		// The day is formatted as yyyy-MM-dd so SQLite's julianday can compare it with each stored
		// startDate.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		String sqlDate = df.format(_date);
		DatabaseAccessor database = new DatabaseAccessor(this);
		String juleanDateClause =" julianday('" + sqlDate + "')";
		PropertySet scratchSet = new PropertySet();
		// With limit 1, the descending order below returns only the latest journey day before the
		// page date.
		scratchSet.set("limitClause", "limit 1");
		scratchSet.set("whereClause", "where julianday(startDate) <" + juleanDateClause);			
		scratchSet.set("orderByClause", "order by julianday(startDate)" + " desc");		
		_predDate = database.getString("journeyDay", scratchSet);				
		// Reuses the same property set. The limit clause still applies, and the ascending order
		// now returns the earliest journey day after the page date. The buttons treat a null
		// result as no neighbour.
		scratchSet.set("whereClause", "where julianday(startDate) >" + juleanDateClause);			
		scratchSet.set("orderByClause", "order by julianday(startDate)");		
		_succDate = database.getString("journeyDay", scratchSet);									
		String thisDate = new SimpleDateFormat("yyyy-MM-dd").format(_date);
		// Leg and stop summaries are asked for in the user's distance units by passing the
		// conversion factor as a string.
		_journeyLegData = database.getJourneyDailySummary(thisDate, "Leg",
				Units.distanceConversionFactor(_distanceUnits).toString());
		_journeyStopData = database.getJourneyDailySummary(thisDate, "Stop",
				Units.distanceConversionFactor(_distanceUnits).toString());		
		_expenseData = database.getDailyExpenseSummary(thisDate);
		// The accessor is created and closed on each call, so no database handle stays open
		// between refreshes.
		database.close();
	}
	
	// UI initialistion.
	
	/** Initialise a new instance. */
	public void initLayout() {
		// The four table views below must exist in this layout, since each is cast and given its
		// adapter right away.
		setContentView(R.layout.daily_journey_summary);
		_mainTableView = (TableView) findViewById(R.id.DailyJourneySummaryMainTableView);
		_mainTableView.setAdapter(new DailyJourneySummaryMainAdapter());
		_chargeableTableView = (TableView) findViewById(R.id.DailyJourneySummaryChargeableTableView);
		_chargeableTableView.setAdapter(new DailyJourneySummaryChargeableAdapter());
		_legsAndStopsTableView = (TableView) findViewById(R.id.DailyJourneySummaryLegsAndStopsTableView);
		_legsAndStopsTableView.setAdapter(new DailyJourneySummaryLegsAndStopsAdapter());
		_chargeableDetailsTableView = (TableView) findViewById(R.id.DailyJourneySummaryChargeableDetailsTableView);
		_chargeableDetailsTableView.setAdapter(new DailyJourneySummaryChargeableDetailsAdapter());
		
		// Set up event handlers.
		View.OnClickListener minusListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The null check keeps a stale click from moving the page when no earlier journey
				// day exists; the button is also disabled in that case.
				if (_predDate != null) {
					setPageDate(_predDate);
				}
			}
    	};
    	
    	View.OnClickListener plusListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (_succDate != null) {
					setPageDate(_succDate);
				}
			}
    	};
    	
    	View.OnClickListener pickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Managed dialog call, answered by onCreateDialog with DATE_DIALOG_ID.
				showDialog(DATE_DIALOG_ID);
			}
    	};
    	
		findViewById(R.id.MinusButton).setOnClickListener(minusListener);
		findViewById(R.id.PlusButton).setOnClickListener(plusListener);
		findViewById(R.id.PickDateButton).setOnClickListener(pickListener);		
	}
		
	
	/** Display the page date. */
	public void displayDate() {
		// Uses day-of-year plus year so dates in different years with the same day number are not
		// taken as today.
		Calendar c = Calendar.getInstance();		
		c.setTime(new Date(System.currentTimeMillis()));
		int todayDay = c.get(Calendar.DAY_OF_YEAR);
		int todayYear = c.get(Calendar.YEAR);
		c.setTime(_date);
		int thisDay = c.get(Calendar.DAY_OF_YEAR);
		int thisYear = c.get(Calendar.YEAR);
		String text = null;
		if (thisDay == todayDay && thisYear == todayYear) {
			text = "Today"; 
		} else {
			// Calendar numbers weekdays from 1 (Sunday), so 1 is subtracted to get the zero-based
			// index passed to DateNames.dayName.
			text = DateNames.dayName(c.get(Calendar.DAY_OF_WEEK) - 1, false);
		}
		TextView dayText = (TextView) findViewById(R.id.DayNameText);
	    dayText.setText(text);
	    dayText = (TextView) findViewById(R.id.DateText);
	    // The long date format follows the device locale.
	    dayText.setText(DateFormat.getDateInstance(DateFormat.LONG).format(_date));							
	}

	/** Set up the date shift button state. */
	public void dateShiftButtonState() {
		// Each arrow button is enabled only when getData found a journey day on that side of the
		// page date.
		findViewById(R.id.MinusButton).setEnabled(_predDate != null);
		findViewById(R.id.PlusButton).setEnabled(_succDate != null);
	}	
	
	/**
	 * Takes a one-based month, as parsed from yyyy-MM-dd strings and as adjusted by the picker
	 * callback.
	 */
	public void setPageDate(int year, int month, int day) {
		// GregorianCalendar months are zero-based, so month 1 becomes 0. The time falls at local
		// midnight of that day.
		Calendar calendar = new GregorianCalendar(year, month - 1, day);
		_date = new Date(calendar.getTimeInMillis());
		refresh();
	}
	
	/** Set the page date from a yyyy-MM-dd string. */
	public void setPageDate(String date) {
	     // Expects the exact yyyy-MM-dd layout that the journey day query returns: the year at
	     // characters 0 to 3, the month at 5 and 6, the day at 8 and 9. A shorter string throws.
	     int year = Integer.parseInt(date.substring(0, 4));
	     int month = Integer.parseInt(date.substring(5, 7));
	     int day = Integer.parseInt(date.substring(8, 10));	
	     setPageDate(year, month, day);
	}	
	
	// Settings functions
				
	/** Open the Android market at the SyneDex site. */
	public void openMarket() {
		// Opens the app's listing through a view intent on a market URI.
		startActivity(new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://details?id=co.uk.synedex.android.phonetrack")));
	}
	
	protected void sendEmail() {
		// Plain text send, shown through a chooser so the user picks the mail app.
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(Intent.EXTRA_EMAIL, new String[] {"contact@mail.example"});
		i.putExtra(Intent.EXTRA_SUBJECT, "SyneDex Contact Message");
		startActivity(Intent.createChooser(i, "Send mail..."));
	}
	
	// Adapter functions.
	
	/** Get a field as a string.
	 * @param fieldName Name of pair.
	 * @param map Pair value.
	 * @return Field value.
	 */
	public String field(String fieldName, Map<String, String> map) {
		// A missing key gives "0", so the charges and counts read as zero on days without data.
		return map.containsKey(fieldName)? map.get(fieldName): "0";		
	}

	/** Get a field as an int.
	 * @param fieldName Name of pair.
	 * @param map Pair value.
	 * @return Field value.
	 */
	public int intField(String fieldName, Map<String, String> map) {
		// A missing key gives 0; a value that is present but not an integer throws
		// NumberFormatException.
		return map.containsKey(fieldName)? Integer.parseInt(map.get(fieldName)): 0;
	}

	/** Get a field as a float.
	 * @param fieldName Name of pair.
	 * @param map Pair value.
	 * @return Field value.
	 */
	public float floatField(String fieldName, Map<String, String> map) {
		// A missing key gives 0; a non-numeric value throws NumberFormatException.
		return map.containsKey(fieldName)? Float.parseFloat(map.get(fieldName)): 0;
	}
	
	/** Get a field as a time difference.
	 * @param fieldName Name of pair.
	 * @param map Pair value.
	 * @return Field value.
	 */
	public String timeDiffField(String fieldName, Map<String, String> map) {
		// Adding 30 seconds rounds to the nearest minute. For example, 3690 s becomes 3720, so the
		// result is 3720/3600 = 1 hour and (3720 mod 3600)/60 = 2 minutes, shown as "1h 2min".
		int t = intField(fieldName, map) + 30;
		return t / 3600 + "h " + (t % 3600) / 60 + "min";
	}
	
	public View getSimpleView(int viewId) {   
		// Inflates with no parent, so layout params come from the table view.
		return getLayoutInflater().inflate(viewId, null);
	}
	
	public View getItemView(String s, int viewId) {   
		// The root of the layout must be a TextView, or the cast throws.
		TextView item = (TextView) getLayoutInflater().inflate(viewId, null); 		
		item.setText(s);
		return item;
	}
	
	public View getTextView(String s) {   
        TextView item = new TextView(this);
        item.setText(s);
        return item;
	}
	
	/**
	 * Adds the leg distance and time charges, the stop time charge and other expenses. Missing
	 * keys count as zero, so 2.40 + 0 + 1.10 + 0 gives 3.50.
	 */
	public float totalCharge() {
		float result = 0;
		result += Float.parseFloat(field("distanceCharge", _journeyLegData));
		result += Float.parseFloat(field("timeCharge", _journeyLegData));
		result += Float.parseFloat(field("timeCharge", _journeyStopData));
		result += Float.parseFloat(field("otherExpenses", _expenseData));
		return result;
	}
	
	/** @return Title string for major table entry. */
	public String getMainTitle(int row) {
		// Rows 0 to 2 are the main table's measures. Rows 3 to 7 are the charge rows, which the
		// chargeable adapter reaches by adding 3 to its own row index.
		switch (row) {
		case 0:
			return getString(R.string.DistanceTravelled) + ":";

		case 1:
			return getString(R.string.TimeTravelling) + ":";

		case 2:
			return getString(R.string.TimeStopped) + ":";				
						
		case 3:
			return getString(R.string.TravelCharge) + ":";

		case 4:
			return getString(R.string.TravellingTimeCharge) + ":";
			
		case 5:
			return getString(R.string.TimeStoppedCharge) + ":";
			
		case 6:
			return getString(R.string.OtherExpenses) + ":";
			
		case 7:
			return getString(R.string.Total) + ":";
		
		default:
			return "???";			
		}
	}

	/** @return Text for the value in the major table. */
	public String getMainValue(int row) {
		switch (row) {
		case 0:
			// The distance is already converted to the user's units, because getData passed the
			// conversion factor to the query.
			return _distanceFormat.format(floatField("distance", _journeyLegData)) + " " + _abbrevDistanceUnits;

		case 1:
			return timeDiffField("totalSeconds", _journeyLegData);

		case 2:
			return timeDiffField("totalSeconds", _journeyStopData);										
						
		case 3:
			return _currencySymbol + _amountFormat.format(floatField("distanceCharge", _journeyLegData));

		case 4:
			return _currencySymbol + _amountFormat.format(floatField("timeCharge", _journeyLegData));
			
		case 5:
			return _currencySymbol + _amountFormat.format(floatField("timeCharge", _journeyStopData));
			
		case 6:
			return _currencySymbol + _amountFormat.format(floatField("otherExpenses", _expenseData));
			
		case 7:
			// The total is worked out here from the maps, not read from a stored total.
			return _currencySymbol + _amountFormat.format(totalCharge());
		
		default:
			return "???";			
		}
	}
			
	/** Get the title string for a row. */
	public String getLegsAndStopsTitle(int row) {
		switch (row) {
		case 0:
			return getString(R.string.Journey);
			
		case 1:
			return getString(R.string.Chargeable);
			
		case 2:
			return getString(R.string.Total);
		
		default:
			return "???";			
		}
	}		

	/** Get the value string for a row. */
	public String getLegsAndStopsValue(int row, int col) {
		switch (row) {
		case 0:
			// Column 1 holds legs and column 2 holds stops; the same column test picks the map in
			// the rows below.
			return col == 1? "Legs": "Stops";
			
		case 1:
			return field("nChargeable", col == 1? _journeyLegData: _journeyStopData);
			
		case 2:
			return field("n", col == 1? _journeyLegData: _journeyStopData);
		
		default:
			return "???";			
		}
	}		

	/** Get the title for a chargeable detail row. */
	public String getChargeableDetailsTitle(int row) {
		switch (row) {
		case 0:
			return getString(R.string.ChargeableDistance) + ":";
			
		case 1:
			return getString(R.string.ChargeableTravelTime) + ":";
			
		case 2:
			return getString(R.string.ChargeableTimeStopped) + ":";
		
		default:
			return "???";			
		}
	}		

	/** Get the value string for a row. */
	public String getChargeableDetailsValue(int row) {			
		switch (row) {
		case 0:
			return _distanceFormat.format(floatField("chargeableDistance", _journeyLegData)) + " " + _abbrevDistanceUnits;
			
		case 1:
			return timeDiffField("chargeableTime", _journeyLegData);
			
		case 2:
			return timeDiffField("chargeableTime", _journeyStopData);
		
		default:
			return "???";			
		}
	}		
	
	// Table adapters.
		
	/** Adapter for major table entries. */
	private class DailyJourneySummaryMainAdapter implements TableAdapter {

		@Override
		public int getNColumns() {
			// The three columns are title, divider and value.
			return 3;
		}

		@Override
		public int getNRows() {
			// Shows only main rows 0 to 2: distance, travel time and stopped time.
			return 3;
		}		

		@Override
		public View getView(int row, int col) {
			View v = null;
			switch (col) {
			case 0:				
				v = getItemView(getMainTitle(row), R.layout.daily_journey_summary_major_title);
				break;
			case 1:
				v = getSimpleView(R.layout.table_divider);
				break;
			case 2:
				v = getItemView(getMainValue(row), R.layout.daily_journey_summary_major_value);
				break;
			}
			return v;
		}
		
	}
			
	/** Adapter for chargeable detail entries. Distance and time. */
	private class DailyJourneySummaryChargeableDetailsAdapter implements TableAdapter {

		@Override
		public int getNColumns() {
			return 2;
		}

		@Override
		public int getNRows() {
			// One row for each chargeable category that has at least one item. Unlike the
			// chargeable table, there is no total row.
			int result = 0;
			if (intField("nChargeableDistance", _journeyLegData) > 0)
				result++; // Chargeable distances.
			if (intField("nChargeableTime", _journeyLegData) > 0)
				result++; // Chargeable travel time.
			if (intField("nChargeableTime", _journeyStopData) > 0)
				result++; // Chargeable stop time.
			return result;		
		}		

		@Override
		public View getView(int row, int col) {
			View v = null;
			// Walks the categories in fixed order, counting only those present, to find which
			// category the visible row stands for. With only leg time and stop time present, row 0
			// maps to detail 1 and row 1 to detail 2.
			int adjustedRow = -1;
			int outputRow = 0;
			if (intField("nChargeableDistance", _journeyLegData) > 0) {
				// outputRow is still 0 here, so only row 0 can claim the distance detail.
				adjustedRow = outputRow == row? 0: -1;
				outputRow++;
			}
			if (intField("nChargeableTime", _journeyLegData) > 0) {
				if (outputRow == row)
					adjustedRow = 1;
				outputRow++;
			}				
			if (intField("nChargeableTime", _journeyStopData) > 0) {
				if (outputRow == row)
					adjustedRow = 2;
				outputRow++;
			}
			switch (col) {
			case 0:				
				v = getItemView(getChargeableDetailsTitle(adjustedRow), R.layout.daily_journey_summary_left_cell);
				break;
			case 1:
				v = getItemView(getChargeableDetailsValue(adjustedRow), R.layout.daily_journey_summary_right_cell);
				break;
			}
			return v;
		}
		
	}
	
	/** Adapter for Legs and stops entries. */
	private class DailyJourneySummaryLegsAndStopsAdapter implements TableAdapter {

		@Override
		public int getNColumns() {
			return 3;
		}

		/** Count the number of rows. */
		@Override
		public int getNRows() {
			// 2 rows for legs and stops - heading and total.
			int result = 2;
			
			// If there are any chargeable items we add a row for those.
			if (intField("nChargeable", _journeyLegData) > 0 || 
					intField("nChargeable", _journeyStopData) > 0)
				result++;
			
			return result;		
		}		

		@Override
		public View getView(int row, int col) {
			View v = null;
			
			// Without chargeable items the second row shows the totals,
			// so skip the chargeable row.
			int rowOffset = 0;
			// When neither legs nor stops have chargeable items, the table has two rows, so
			// visible row 1 is shifted to the totals row.
			if (intField("nChargeable", _journeyLegData) <= 0 && 
					intField("nChargeable", _journeyStopData) <= 0 &&
					row == 1)
				rowOffset = 1;
			
			switch (col) {
			case 0:				
				// Column 0 holds the row title, and columns 1 and 2 take the leg and stop values
				// from getLegsAndStopsValue.
				v = getItemView(getLegsAndStopsTitle(row + rowOffset), R.layout.daily_journey_summary_left_cell);
				break;
			case 1:
				v = getItemView(getLegsAndStopsValue(row + rowOffset, col), R.layout.daily_journey_summary_mid_cell);
				break;
			case 2:
				v = getItemView(getLegsAndStopsValue(row + rowOffset, col), R.layout.daily_journey_summary_right_cell);
				break;
			}
			return v;
		}
		
	}
	
	/** Adapter for chargeable entries. Distance, time and expenses. */
	private class DailyJourneySummaryChargeableAdapter implements TableAdapter {

		@Override
		public int getNColumns() {
			return 3;
		}

		@Override
		public int getNRows() {
			// Counts the chargeable categories present, then adds a total row only when more than
			// one is present. A single charge needs no separate total.
			int result = 0;
			if (intField("nChargeableDistance", _journeyLegData) > 0)
				result++; // Chargeable distances.
			if (intField("nChargeableTime", _journeyLegData) > 0)
				result++; // Chargeable travel time.
			if (intField("nChargeableTime", _journeyStopData) > 0)
				result++; // Chargeable stop time.
			// Expenses count as present when their row count "n" is positive.
			if (intField("n", _expenseData) > 0)
				result++; // Chargeable expense.
			if (result > 1)
				result++; // Total row.
			return result;		
		}		

		@Override
		public View getView(int row, int col) {
			View v = null;
			// Maps the visible row to a charge index from 0 to 3 by skipping absent categories. A
			// row that no category claims is the total, index 4.
			int adjustedRow = -1;
			int outputRow = 0;
			if (intField("nChargeableDistance", _journeyLegData) > 0) {
				adjustedRow = outputRow == row? 0: -1;
				outputRow++;
			}
			if (intField("nChargeableTime", _journeyLegData) > 0) {
				if (outputRow == row)
					adjustedRow = 1;
				outputRow++;
			}				
			if (intField("nChargeableTime", _journeyStopData) > 0) {
				if (outputRow == row)
					adjustedRow = 2;
				outputRow++;
			}
			if (intField("n", _expenseData) > 0) {
				if (outputRow == row)
					adjustedRow = 3;
				outputRow++;
			}
			// For example, with leg distance and stop time present there are 3 rows. Row 0 maps to
			// 0, row 1 to 2, and row 2 is unclaimed and becomes 4.
			if (adjustedRow < 0)
				adjustedRow = 4;
			switch (col) {
			case 0:				
				// Adding 3 turns the charge index into a main row, so 0 becomes travel charge and
				// 4 becomes the total.
				v = getItemView(getMainTitle(adjustedRow + 3), R.layout.daily_journey_summary_major_title);
				break;
			case 1:
				v = getSimpleView(R.layout.table_divider);
				break;
			case 2:
				v = getItemView(getMainValue(adjustedRow + 3), R.layout.daily_journey_summary_major_value);
				break;
			}
			return v;
		}
		
	}
	
}
