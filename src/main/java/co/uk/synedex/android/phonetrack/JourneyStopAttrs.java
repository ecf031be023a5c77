/*
 * Shows the current journey stop's default type, notes and time rate, which are stored in
 * preferences under keys beginning "journeyStop". Every user change is written straight to
 * preferences through updateState(), which then reloads the three fields. A spinner change also
 * sets CHANGES_MADE_RESULT in place of the NO_CHANGES_RESULT set at creation. While resumed, a
 * broadcast receiver listens for NEW_JOURNEY_STOP and reloads the fields and spinners from
 * preferences. The manage buttons open the value-list pages, and the spinners are refilled when a
 * page reports a change.
 */
package co.uk.synedex.android.phonetrack;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Edits the current journey stop's default attributes held in preferences: the stop counterpart of
 * JourneyLegAttrs. PositionLog applies them to the next stop it records.
 */
public class JourneyStopAttrs extends AppCompatActivity
{
	/**
	 * Two request codes let onActivityResult accept a result from either manage page.
	 */
	private static final int MANAGE_ATTR_VALUES_REQUEST_CODE = 1;
	private static final int MANAGE_ATTR_PAIR_VALUES_REQUEST_CODE = 2;
	
	// Main refreshes its attribute sliders only on CHANGES_MADE_RESULT.
	public static final int NO_CHANGES_RESULT = 2;
	public static final int CHANGES_MADE_RESULT = 3;
	
	/**
	 * Set to this activity in onCreate and passed to the UI spinner helpers.
	 */
	private Context _context = null;

    /**
     * One instance per spinner, holding the preference key it writes.
     */
    public class SelectListener implements AdapterView.OnItemSelectedListener
    {
        private String _name;
        private TextView _textView;         // the time-rate description next to its spinner, or null
        /**
         * Starts true, so the selection event fired when the spinner is filled is skipped and only
         * later, user-made selections are stored.
         */
        private boolean _ignore;

        public SelectListener(String name, TextView textView)
        {
            super();
            _name = name;
            _textView = textView;
            // The first selection event comes from filling the spinner, not from the user.
            _ignore = true;
        }

        public void onItemSelected(AdapterView<?> parent, View view, int pos, long rowID)
        {
            if (!_ignore)
            {
    			// "Unspecified" becomes null, so the stored preference is cleared rather than set
    			// to that label.
    			String text = parent.getItemAtPosition(pos).toString();
                if (text.equals("Unspecified"))
                    text = null;

                updateState(_name, text);
                
                if (_textView != null)
                {
                	// Only the time-rate spinner passes a text view. Its adapter is an
                	// AttrPairArrayAdapter, whose second string for the chosen row is the rate
                	// description; with no choice the description is null.
                	String description = (text != null? ((AttrPairArrayAdapter)parent.getAdapter()).getSndString(pos) : null);
                    _textView.setText(UI.timeRateText(description));
                }
                
                ((ArrayAdapter)parent.getAdapter()).notifyDataSetChanged();
                
                // Any user selection marks the page as changed for the caller.
                setResult(CHANGES_MADE_RESULT);
            }
            else
                _ignore = false;
        }

        public void onNothingSelected(AdapterView<?> parent)
        {
        }
    }

	private PreferencesAccessor _preferencesAccessor = null;
	/**
	 * Guards onPause so it unregisters only a receiver that onResume registered.
	 */
	private boolean _serviceEventReceiverRegistered = false;

	private String _type = null;
	private String _description = null;
	private String _timeRate = null;
	
	// handler for receiving intents from the logger service
	private BroadcastReceiver _serviceEventReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String eventType = intent.getStringExtra("eventType");

			// Other event types from the recorder are ignored.
			if ((eventType != null) && eventType.equals("NEW_JOURNEY_STOP"))
			// the current journey stop has ended and PositionLog has consumed its defaults
			{
       			 runOnUiThread(new Runnable()
       			 {
       				 public void run()
       				 {
       	        		// Preferences are reloaded before refilling the spinners, so the spinners
       	        		// show the defaults left after the stop was recorded; the notes field is
       	        		// cleared to match.
       	        		refreshPreferences();
       				 	refreshSpinners();
       				 	((EditText) findViewById(R.id.notesEdit)).setText("");
       				 }
       			 });
			}
		}
	};

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        _context = this;
        _serviceEventReceiverRegistered = false;
        // Preferences must be read before initLayout(), which fills the spinners and notes from
        // these fields.
        _preferencesAccessor = new PreferencesAccessor(this);
        refreshPreferences();
        initLayout();

    	// The default result, replaced only when the user picks a spinner value.
    	setResult(NO_CHANGES_RESULT);
    }

	//////////////////////////////////////////////////////////////////////////////////////////////////
	// Activity overrides

	public void onResume()
	{
	    super.onResume();

	    // Events are received only between onResume and onPause, so a stop recorded while this
	    // page is hidden is not seen by the receiver.
	    registerReceiver(_serviceEventReceiver, new IntentFilter("co.uk.synedex.android.phonetrack.RECORDER_EVENT"));		// handle events from the recorder service
	    _serviceEventReceiverRegistered = true;
	}
	
	public void onPause()
	{
	    super.onPause();
	    
	    if (_serviceEventReceiverRegistered)
	    {
	    	unregisterReceiver(_serviceEventReceiver);
	    	_serviceEventReceiverRegistered = false;
	    }
	}
	
	 public boolean onCreateOptionsMenu(Menu menu)
	    {
	    	boolean result = super.onCreateOptionsMenu(menu);
	    	
	        // Uses the main menu, whose help, rate and contact items are wired below.
	        getMenuInflater().inflate(R.menu.main, menu);
	    
	        MenuItem helpMenuItem = menu.findItem(R.id.GettingStartedMenuItem);
	        helpMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
	        {
	            public boolean onMenuItemClick(MenuItem item)
	            {
	            	// The anchor opens the getting-started page at this screen's section.
	            	BrowserPage.open("file:///android_asset/gettingStarted.html#journeyStopAttrs", JourneyStopAttrs.this);
	            	return true;
	            }
	        });
	        
	        helpMenuItem = menu.findItem(R.id.FAQ_MenuItem);
	        helpMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
	        {
	            public boolean onMenuItemClick(MenuItem item)
	            {
	            	BrowserPage.open("file:///android_asset/commonTasksAndQuestions.html#journeyStopAttrs", JourneyStopAttrs.this);
	            	return true;
	            }
	        });
	        
	        helpMenuItem = menu.findItem(R.id.RateMenuItem);
	        helpMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
	        {
	            public boolean onMenuItemClick(MenuItem item)
	            {
	            	openMarket();
	            	return true;
	            }
	        });
	        
	        helpMenuItem = menu.findItem(R.id.ContactUsMenuItem);
	        helpMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
	        {
	            public boolean onMenuItemClick(MenuItem item)
	            {
	            	sendEmail();
	            	return true;
	            }
	        });
	        
	        return result;
	    }
	    
	//////////////////////////////////////////////////////////////////////////////////////////////////
	// internal
	
	private void refreshPreferences()
	{
		_type = _preferencesAccessor.getString("journeyStopType");
		_description = _preferencesAccessor.getString("journeyStopDescription");
		_timeRate = _preferencesAccessor.getString("journeyStopTimeRate");
	}

    public void setListener(int id, View.OnClickListener listener)
    {
        findViewById(id).setOnClickListener(listener);
    }

    public void initLayout()
    {
        // The layout must be set before the spinners and views below are looked up.
        setContentView(R.layout.journey_stop_attrs);
        refreshSpinners();
        
        // Notes are filled only when a description is stored; otherwise the field keeps its layout
        // default.
        if (_description != null)
            ((EditText) findViewById(R.id.notesEdit)).setText(_description);

        ((Spinner) findViewById(R.id.typeSpinner)).setOnItemSelectedListener(new SelectListener("journeyStopType", null));
        ((Spinner) findViewById(R.id.timeRateSpinner)).setOnItemSelectedListener(new SelectListener("journeyStopTimeRate", (TextView) findViewById(R.id.timeRateText)));

        if (!_preferencesAccessor.getBoolean("disableAttrChangeButtons"))
        {
	        setListener(R.id.manageTypesButton, new View.OnClickListener()
	        {
	            public void onClick(View view)
	            {
	            	openManageValues("type");
	            }
	        });
	
	        setListener(R.id.manageTimeRatesButton, new View.OnClickListener()
	        {
	            public void onClick(View view)
	            {
	            	openManagePairValues("timeRate", LocaleSpecific.getTimeRate(false, JourneyStopAttrs.this));
	            }
	        });
        }
        else
        {
        	findViewById(R.id.manageTypesButton).setVisibility(View.GONE);
        	findViewById(R.id.manageTimeRatesButton).setVisibility(View.GONE);
        }
        
        findViewById(R.id.notesEdit).setOnKeyListener(new View.OnKeyListener()
        {
          public boolean onKey(View view, int keyCode, KeyEvent keyEvent)
          {
              // Only Enter saves the notes, as in JourneyLegAttrs.
              if ((keyEvent.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))
              {
                  // Stores the whole notes text and hides the keyboard. Returning true consumes
                  // Enter, so no line break is added to the field.
                  updateState("journeyStopDescription", ((EditText)view).getText().toString());
                  UI.hideSoftKeyboard((EditText)view, JourneyStopAttrs.this);
                  return true;
              }

              // Other keys fall through to normal editing, and their text is not saved.
              return false;
          }
        });
    }

    public void refreshSpinners()
    {
        UI.setAttrSpinner(_type, "type", "journey stop", (Spinner) findViewById(R.id.typeSpinner), _context);
        // UI.TIME_RATE_TEXT selects how the rate description beside the spinner is shown.
        UI.setAttrPairSpinnerAndText(_timeRate, null, "timeRate", "journey stop", (Spinner) findViewById(R.id.timeRateSpinner), (TextView) findViewById(R.id.timeRateText), UI.TIME_RATE_TEXT, _preferencesAccessor, _context);
    }

	public void openMarket()
	{
		// Opens the store listing for this package.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=co.uk.synedex.android.phonetrack"));
    	startActivity(intent);
	}

	protected void sendEmail()
	{
        // A plain-text send intent shown through a chooser, so the user picks the mail app.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "contact@app-support.example" });
	 	intent.putExtra(Intent.EXTRA_SUBJECT, "SyneDex Contact Message");
        startActivity(Intent.createChooser(intent, "Send mail..."));
	}

    public void openManageValues(String name)
    {
		Intent intent = new Intent().setClass(this, ManageAttrValues.class);
		intent.putExtra("name", name);
		// The "journey stop" qualifier makes the page edit the lists used by this screen's
		// spinners.
		intent.putExtra("qualifier", "journey stop");
		startActivityForResult(intent, MANAGE_ATTR_VALUES_REQUEST_CODE);
    }
    
    public void openManagePairValues(String name, String rateUnits)
    {
		Intent intent = new Intent().setClass(this, ManageAttrPairValues.class);
		intent.putExtra("name", name);
		intent.putExtra("qualifier", "journey stop");
		// The rate units come from LocaleSpecific and are shown on the pair page.
		intent.putExtra("rateUnits", rateUnits);
		startActivityForResult(intent, MANAGE_ATTR_PAIR_VALUES_REQUEST_CODE);
    }
    
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Either manage page returns CHANGES_MADE_RESULT when its value list changed.
    	if (((requestCode == MANAGE_ATTR_VALUES_REQUEST_CODE) || (requestCode == MANAGE_ATTR_PAIR_VALUES_REQUEST_CODE)) && (resultCode == CHANGES_MADE_RESULT))
    		refreshSpinners();
    }

	public void updateState(String name, String value)
	{
		// Writes the preference first, then reloads all three fields so they match what is stored;
		// the spinners are not refilled here.
		_preferencesAccessor.putString(name, value);
        
        refreshPreferences();
	}

}
