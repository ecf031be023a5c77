/*
 * Screen that shows and edits the attributes of the current journey leg: type, use, distance rate,
 * time rate and notes. Stored preferences are read into five fields, shown in spinners and a notes
 * box, and each user change is written back through updateState, which reloads all five fields. A
 * broadcast receiver, registered only while the screen is resumed, resets the controls when a new
 * leg starts. Buttons open other activities that manage the lists of values, and a changed result
 * from them triggers a spinner refresh.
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

public class JourneyLegAttrs extends AppCompatActivity
{
	/**
	 * Request codes let onActivityResult tell which manager activity has returned.
	 */
	private static final int MANAGE_ATTR_VALUES_REQUEST_CODE = 1;
	private static final int MANAGE_ATTR_PAIR_VALUES_REQUEST_CODE = 2;
	
	/**
	 * Result codes passed back to whoever started this screen; onCreate sets 2 and the first
	 * stored spinner selection raises it to 3.
	 */
	public static final int NO_CHANGES_RESULT = 2;
	public static final int CHANGES_MADE_RESULT = 3;
	
	private Context _context = null;

    /**
     * One listener per spinner; it stores the chosen value under its preference name and, for the
     * rate spinners, updates the text next to the spinner.
     */
    public class SelectListener implements AdapterView.OnItemSelectedListener
    {
        private String _name;
        private TextView _textView;         // this is a reference to the TextView next to the spinner, for notifying it of a change in the spinner (i.e. when the TextView shows the attribute description for the current selection)
        private int _textViewType;          // 0 -> no update for TextView, 1 -> distance-rate TextView, 2 -> time-rate TextView
        /**
         * Starts true so the first selection callback is skipped, since a spinner reports its
         * initial selection when laid out and that is not a user change.
         */
        private boolean _ignore;

        public SelectListener(String name, TextView textView, int textViewType)
        {
            super();
            _name = name;
            _textView = textView;
            _textViewType = textViewType;
            _ignore = true;
        }

        public void onItemSelected(AdapterView<?> parent, View view, int pos, long rowID)
        {
            // Only callbacks after the first reach this branch; the first one just clears _ignore.
            if (!_ignore)
            {
    			String text = parent.getItemAtPosition(pos).toString();
                // The "Unspecified" entry is stored as null rather than as its label text.
                if (text.equals("Unspecified"))
                    text = null;

                updateState(_name, text);
                
                if (_textView != null)
                {
                	// Only the rate spinners pass a TextView, so the cast to AttrPairArrayAdapter
                	// is reached only for pair spinners; the description is the second string of
                	// the selected pair.
                	String description = (text != null? ((AttrPairArrayAdapter)parent.getAdapter()).getSndString(pos) : null);
                	if (_textViewType == UI.DISTANCE_RATE_TEXT)
                        _textView.setText(UI.distanceRateText(description, _preferencesAccessor));
                    else if (_textViewType == UI.TIME_RATE_TEXT)
                        _textView.setText(UI.timeRateText(description));
                }
                
                // force the spinner itself to refresh (else e.g. the description won't change if an attribute is added)
                ((ArrayAdapter)parent.getAdapter()).notifyDataSetChanged();
                
                // Any stored selection marks the result as changed for the calling activity.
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
	private boolean _serviceEventReceiverRegistered = false;

	private String _type = null;
	private String _use = null;
	private String _description = null;
	private String _distanceRate = null;
	private String _timeRate = null;
	
	// handler for receiving intents from the logger service
	private BroadcastReceiver _serviceEventReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Events without an eventType extra, or with any type other than NEW_JOURNEY_LEG, are
			// ignored.
			String eventType = intent.getStringExtra("eventType");

			if (eventType != null)
			{
				if (eventType.equals("NEW_JOURNEY_LEG"))
				// the current journey leg has ended
				{
	       			 // The reload touches views, so it runs on the UI thread; preferences must be
	       			 // reloaded before the spinners read the fields.
	       			 runOnUiThread(new Runnable()
	       			 {
	       				 public void run()
	       				 {
	       	        		refreshPreferences();					// refresh the default attribute values
	       				 	refreshSpinners();						// visually update the attribute spinners to show the newly-loaded defaults
	       				 	((EditText) findViewById(R.id.notesEdit)).setText("");		// clear the text input for the journey description (notes)
	       				 }
	       			 });
				}
			}
		}
	};

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Kept for refreshSpinners, which passes it on when building the spinners.
        _context = this;
        _serviceEventReceiverRegistered = false;
        // Must come before initLayout, which reads _description and the other fields and needs
        // _preferencesAccessor.
        getPreferences();
        initLayout();

    	// Stays as the result unless a spinner selection is later stored.
    	setResult(NO_CHANGES_RESULT);
    }

	//////////////////////////////////////////////////////////////////////////////////////////////////
	// Activity overrides

	public void onResume()
	{
	    super.onResume();

	    // Registered here and unregistered in onPause, so leg events are handled only while this
	    // screen is in the foreground.
	    registerReceiver(_serviceEventReceiver, new IntentFilter("co.uk.synedex.android.phonetrack.RECORDER_EVENT"));		// handle events from the recorder service
	    _serviceEventReceiverRegistered = true;
	}
	
	public void onPause()
	{
	    super.onPause();
	    
	    // The flag keeps unregisterReceiver from being called for a receiver that was never
	    // registered.
	    if (_serviceEventReceiverRegistered)
	    {
	    	unregisterReceiver(_serviceEventReceiver);
	    	_serviceEventReceiverRegistered = false;
	    }
	}
	
	 public boolean onCreateOptionsMenu(Menu menu)
	    {
	    	boolean result = super.onCreateOptionsMenu(menu);
	    	
	        getMenuInflater().inflate(R.menu.main, menu);
	    
	        MenuItem helpMenuItem = menu.findItem(R.id.GettingStartedMenuItem);
	        // Each menu listener returns true to mark the click as handled.
	        helpMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
	        {
	            public boolean onMenuItemClick(MenuItem item)
	            {
	            	BrowserPage.open("file:///android_asset/gettingStarted.html#journeyLegAttrs", JourneyLegAttrs.this);
	            	return true;
	            }
	        });
	        
	        helpMenuItem = menu.findItem(R.id.FAQ_MenuItem);
	        helpMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
	        {
	            public boolean onMenuItemClick(MenuItem item)
	            {
	            	BrowserPage.open("file:///android_asset/commonTasksAndQuestions.html#journeyLegAttrs", JourneyLegAttrs.this);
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
		// Reloads all five attribute fields from stored preferences; called after every write so
		// the fields match what is stored.
		_type = _preferencesAccessor.getString("journeyLegType");
		_use = _preferencesAccessor.getString("journeyLegUse");
		_description = _preferencesAccessor.getString("journeyLegDescription");
		_distanceRate = _preferencesAccessor.getString("journeyLegDistanceRate");
		_timeRate = _preferencesAccessor.getString("journeyLegTimeRate");
	}
	
	private void getPreferences()
	{
		// The single accessor shared by every read and write in this activity.
		_preferencesAccessor = new PreferencesAccessor(this);
		
		refreshPreferences();
	}

    public void setListener(int id, View.OnClickListener listener)
    {
        findViewById(id).setOnClickListener(listener);
    }

    public void setListener(int id, SelectListener listener)
    {
    	Spinner spinner = (Spinner) findViewById(id);
        spinner.setOnItemSelectedListener(listener);
    }

    public void initLayout()
    {
        setContentView(R.layout.journey_leg_attrs);
        // Spinners are filled before their listeners are attached below.
        refreshSpinners();
        
        if (_description != null)
            ((EditText) findViewById(R.id.notesEdit)).setText(_description);

        // Type and use spinners get no TextView and type 0, so selecting in them only stores the
        // value.
        setListener(R.id.typeSpinner, new SelectListener("journeyLegType", null, 0));
        setListener(R.id.useSpinner, new SelectListener("journeyLegUse", null, 0));
        setListener(R.id.distanceRateSpinner, new SelectListener("journeyLegDistanceRate", (TextView) findViewById(R.id.distanceRateText), UI.DISTANCE_RATE_TEXT));
        setListener(R.id.timeRateSpinner, new SelectListener("journeyLegTimeRate", (TextView) findViewById(R.id.timeRateText), UI.TIME_RATE_TEXT));

        // When this preference is set, all four manage buttons are hidden and none of them gets a
        // click listener.
        if (!_preferencesAccessor.getBoolean("disableAttrChangeButtons"))
        {
	        setListener(R.id.manageTypesButton, new View.OnClickListener()
	        {
	            public void onClick(View view)
	            {
	            	openManageValues("type");
	            }
	        });
	
	        setListener(R.id.manageUsesButton, new View.OnClickListener()
	        {
	            public void onClick(View view)
	            {
	            	openManageValues("use");
	            }
	        });
	        
            setListener(R.id.manageDistanceRatesButton, new View.OnClickListener()
            {
                public void onClick(View view)
                {
                	// The rate units shown by the manager come from LocaleSpecific; a fresh
                	// PreferencesAccessor is made for each click.
                	openManagePairValues("distanceRate", LocaleSpecific.getDistanceRate(false, new PreferencesAccessor(JourneyLegAttrs.this)));
                }
            });

        }
        else
        {
        	findViewById(R.id.manageTypesButton).setVisibility(View.GONE);
        	findViewById(R.id.manageUsesButton).setVisibility(View.GONE);
        	findViewById(R.id.manageDistanceRatesButton).setVisibility(View.GONE);
        	findViewById(R.id.manageTimeRatesButton).setVisibility(View.GONE);
        }
    	
        // When time-rate fields are disabled, the whole time-rate layout is hidden instead of just
        // its button.
        if (!_preferencesAccessor.getBoolean("disableLegTimeRateFields"))
        {
	        setListener(R.id.manageTimeRatesButton, new View.OnClickListener()
	        {
	            public void onClick(View view)
	            {
	            	openManagePairValues("timeRate", LocaleSpecific.getTimeRate(false, JourneyLegAttrs.this));
	            }
	        });
        }
        else
        	findViewById(R.id.timeRateLayout).setVisibility(View.GONE);
        
        findViewById(R.id.notesEdit).setOnKeyListener(new View.OnKeyListener()
        {
          public boolean onKey(View view, int keyCode, KeyEvent keyEvent)
          {
              // Enter is acted on only on key down, so one press stores the notes once rather than
              // again on key up.
              if ((keyEvent.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))
              {
                  updateState("journeyLegDescription", ((EditText)view).getText().toString());
                  UI.hideSoftKeyboard((EditText)view, JourneyLegAttrs.this);
                  // Consuming the key keeps Enter from inserting a newline into the notes.
                  return true;
              }

              return false;
          }
        });
    }

    public void refreshSpinners()
    {
        // Reads _type, _use, _distanceRate and _timeRate, so callers reload those fields first
        // when the stored values may have changed.
        UI.setAttrSpinner(_type, "type", "journey leg", (Spinner) findViewById(R.id.typeSpinner), _context);
        UI.setAttrSpinner(_use, "use", "journey leg", (Spinner) findViewById(R.id.useSpinner), _context);
        UI.setAttrPairSpinnerAndText(_distanceRate, null, "distanceRate", "journey leg", (Spinner) findViewById(R.id.distanceRateSpinner), (TextView) findViewById(R.id.distanceRateText), UI.DISTANCE_RATE_TEXT, _preferencesAccessor, _context);
        UI.setAttrPairSpinnerAndText(_timeRate, null, "timeRate", "journey leg", (Spinner) findViewById(R.id.timeRateSpinner), (TextView) findViewById(R.id.timeRateText), UI.TIME_RATE_TEXT, _preferencesAccessor, _context);
    }

	public void openMarket()
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=co.uk.synedex.android.phonetrack"));
    	startActivity(intent);
	}

	protected void sendEmail()
	{
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "contact@app-support.example" });
	 	intent.putExtra(Intent.EXTRA_SUBJECT, "SyneDex Contact Message");
        startActivity(Intent.createChooser(intent, "Send mail..."));
	}

    public void openManageValues(String name)
    {
		// The manager is told which attribute list to edit and that it belongs to a journey leg;
		// its result returns under MANAGE_ATTR_VALUES_REQUEST_CODE.
		Intent intent = new Intent().setClass(this, ManageAttrValues.class);
		intent.putExtra("name", name);
		intent.putExtra("qualifier", "journey leg");
		startActivityForResult(intent, MANAGE_ATTR_VALUES_REQUEST_CODE);
    }
    
    public void openManagePairValues(String name, String rateUnits)
    {
		// Same as openManageValues, plus the rate units to show beside each value.
		Intent intent = new Intent().setClass(this, ManageAttrPairValues.class);
		intent.putExtra("name", name);
		intent.putExtra("qualifier", "journey leg");
		intent.putExtra("rateUnits", rateUnits);
		startActivityForResult(intent, MANAGE_ATTR_PAIR_VALUES_REQUEST_CODE);
    }
    
    /**
     * Spinners are rebuilt only when a manager reports CHANGES_MADE_RESULT; any other result or
     * request code leaves the screen as it is.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	switch (requestCode)
    	{
    	case MANAGE_ATTR_VALUES_REQUEST_CODE:
	        if (resultCode == CHANGES_MADE_RESULT)
	        	// changes to attribute values were made; refresh the attribute spinners here
	        	refreshSpinners();
	        // falls through
    	case MANAGE_ATTR_PAIR_VALUES_REQUEST_CODE:
	        if (resultCode == CHANGES_MADE_RESULT)
	        	refreshSpinners();
	        break;
    	default:
    		break;
    	}
    }

	public void updateState(String name, String value)
	{
		// Writes the single value, then reloads all fields so the in-memory copies stay in step
		// with storage.
		_preferencesAccessor.putString(name, value);
        
        refreshPreferences();
	}

}
