/*
 * Drives the main screen of a location-recording app. It starts and stops a background Recorder
 * service, binds to it through a pair of Messenger objects, and listens for its broadcast events
 * to show live journey figures in two configurable meters. Two attribute sliders and two preset
 * buttons let the user set journey leg and stop attributes, which are all stored in shared
 * preferences. Every change goes through updateState, whose commit fires the preference listener
 * and comes back into refreshPreferences on the UI thread. onCreate decides on registration and
 * update prompts from stored timestamps, onResume reloads preferences and binds, and onPause
 * undoes the binding and the listeners.
 */
package co.uk.synedex.android.phonetrack;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import co.uk.synedex.android.phonetrack.InAppBilling.BillingCallbacks;
import co.uk.synedex.android.phonetrack.InAppBilling.BillingRequest;
import co.uk.synedex.android.phonetrack.InAppBilling.model.Transaction;
import co.uk.synedex.android.phonetrack.InAppBilling.model.TransactionManager;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public 	class 			Main
extends					AppCompatActivity
{
	/**
	 * Set only while the broadcast receiver registered in onResume is live, so onPause unregisters
	 * it at most once.
	 */
	protected boolean                                   _serviceEventReceiverRegistered;
	/**
	 * Guards openRegistrationPrompt so a second prompt is not stacked over one already open. It is
	 * saved in the instance state, so it survives the activity being recreated, for example on
	 * rotation.
	 */
	protected boolean 									_registrationPromptActive			= false;

	/**
	 * True when the registration prompt was opened from the upload button, so an "already
	 * registered" answer goes on to start the uploader.
	 */
	protected boolean 									_uploadRequestFlag					= false;

	/**
	 * Same guard as the registration flag, applied to the update prompt; it is reset when the
	 * prompt returns a result.
	 */
	protected boolean									_updatePromptActive;
	/**
	 * Download address template for an update; openUpdatePage replaces the {version} token with
	 * the stored update version.
	 */
	protected static String PackageURI = "https://www.app-vendor.example/PhoneTrack/package/{version}/PhoneTrack.apk";

	/**
	 * Messenger for the bound Recorder. It is set in onServiceConnected and cleared on disconnect,
	 * so it is null whenever no connection is live, and every sender checks it first.
	 */
	protected Messenger									_remoteMessenger					= null;
	/**
	 * Wraps IncomingHandler and is sent as replyTo, so the recorder can message this activity.
	 */
	protected Messenger									_localMessenger						= null;
	/**
	 * True from a successful bindService until unbindFromRecorder runs.
	 */
	protected boolean									_isBound;

	protected PreferencesAccessor 							_preferencesAccessor 				= null;
	protected OnSharedPreferenceChangeListener				_preferencesChangeListener 			= null;
	
	/**
	 * Loaded by a full preference refresh; while it is false, onResume shows the usage feedback
	 * dialog.
	 */
	protected boolean									_shownUsageFeedbackDialog			= false;
	/**
	 * While false, starting a recording first shows the location recording dialog; it is set once
	 * the user continues past that dialog.
	 */
	protected boolean									_shownLocationRecordingDialog		= false;

	/**
	 * When set, the BEGIN_JOURNEY_LEG and NEW_JOURNEY_LEG broadcasts open the leg or stop
	 * attribute page.
	 */
	protected boolean									_promptForJourneyLegAttrs			= false;
	protected boolean									_promptForJourneyStopAttrs			= false;

	/**
	 * True only when the "journeyPartAttrPresets" preference equals "Enabled". It switches the
	 * screen from attribute sliders to preset menus and a type label.
	 */
	protected boolean									_journeyPartAttrPresetsEnabled		= false;

	/**
	 * Cached copies of the journey leg attribute preferences. refreshPreferences reloads them, and
	 * getAttrValue and the charge meters read them.
	 */
	protected String									_journeyLegType						= null;
	protected String									_journeyLegUse						= null;
	protected String									_journeyLegDistanceRate				= null;
	protected String									_journeyLegTimeRate					= null;
	protected String									_journeyLegAttrsPreset				= null;

	/**
	 * ButtonWithContext lets the context menu callbacks tell which button raised a menu from its
	 * ContextMenuInfo.
	 */
	protected ButtonWithContext							_journeyLegAttrsButton;


	protected String									_journeyStopType					= null;
	protected String									_journeyStopTimeRate				= null;
	protected String									_journeyStopAttrsPreset				= null;

	protected ButtonWithContext							_journeyStopAttrsButton;

	/**
	 * Holds DISPLAY_JOURNEY_LEG_TYPE or DISPLAY_JOURNEY_STOP_TYPE.
	 * toggleJourneyPartTypeDisplayMode persists it, and a full refresh restores it, defaulting to
	 * the leg type.
	 */
	protected int										_journeyPartTypeDisplayMode;
	/**
	 * True while the recorder reports a journey leg in progress. onResume resets it, and the
	 * recorder's reply or a later broadcast sets it again.
	 */
	protected boolean									_journeyLegIsActive					= false;
	
	/**
	 * Index 0 is the left and index 1 the right meter or slider; every loop over these arrays
	 * assumes exactly two entries.
	 */
	protected Meter[]									_meters;
	protected AttrSlider[]								_attrSliders;

	protected LocationManager               			_locationManager					= null;
	
	protected DecimalFormat								_distanceFormat						= null;
	protected DecimalFormat								_speedFormat						= null;
	protected DecimalFormat								_headingFormat						= null;
	protected DecimalFormat								_altitudeFormat						= null;
	protected DecimalFormat								_amountFormat						= null;
	
	protected 			BillingCallbacks 				_billingCallbacks;
			 
	
	/**
	 * Request codes for startActivityForResult, dispatched in onActivityResult.
	 */
	protected static final int							ENABLE_GPS_REQUEST_CODE						= 1;
	protected static final int							JOURNEY_LEG_ATTRS_REQUEST_CODE				= 2;
	protected static final int							JOURNEY_STOP_ATTRS_REQUEST_CODE				= 3;
	protected static final int							REGISTRATION_PROMPT_REQUEST_CODE			= 4;
	protected static final int							REGISTRATION_REQUEST_CODE					= 5;
	protected static final int							UPLOAD_MONITOR_REQUEST_CODE					= 6;
	protected static final int							PREFERENCES_REQUEST_CODE				    = 7;
	protected static final int							JOURNEYS_REQUEST_CODE				        = 8;
	protected static final int							PLACES_REQUEST_CODE				            = 9;
	protected static final int							UPDATE_PROMPT_REQUEST_CODE					= 10;
	protected static final int							UPGRADE_REQUEST_CODE						= 11;

	/**
	 * Used only with requestPermissions, so it is matched in onRequestPermissionsResult and never
	 * reaches onActivityResult, even though its value equals ENABLE_GPS_REQUEST_CODE.
	 */
	protected static final int LOCATION_PERMISSION_REQUEST_CODE = 1;

	/**
	 * Periods in seconds, added to currentTimeMillis()/1000. The update reminder is 2*24*60*60 =
	 * 172800 seconds and the registration reminder is 259200 seconds.
	 */
	protected static final int							UPDATE_PROMPT_PERIOD						= (2 * 24 * 60 * 60);
	protected static final int 							REGISTRATION_PROMPT_PERIOD					= (3 * 24 * 60 * 60);

	protected static final String						REMOTE_PATHNAME						    = "/remote";
	protected static final String						PACKAGE_FILENAME						    = "PhoneTrack-release.apk";

	/**
	 * The two values of _journeyPartTypeDisplayMode.
	 */
	protected static final int							DISPLAY_JOURNEY_LEG_TYPE					= 1;
	protected static final int							DISPLAY_JOURNEY_STOP_TYPE					= 2;


	/**
	 * Ids of managed dialogs passed to showDialog. onCreateDialog builds each dialog once, and
	 * onPrepareDialog wires the buttons of the custom layouts each time one is shown.
	 */
	protected static final int							USAGE_FEEDBACK_ALERT_DIALOG					= 1;
	protected static final int							GPS_DISABLED_ALERT_DIALOG					= 2;
	protected static final int							STOP_RECORDING_ALERT_DIALOG					= 3;
	protected static final int							STOP_ALERT_DIALOG							= 4;
	protected static final int							UPLOAD_CONFIRMATION_ALERT_DIALOG			= 5;
	protected static final int							LOCATION_RECORDING_ALERT_DIALOG				= 6;

	/**
	 * Compares dotted versions by their first two numeric parts only: if the majors are equal the
	 * minors decide, otherwise the majors do. "2.3" against "2.5" gives 5 > 3, so true; "2.9"
	 * against "3.0" gives 3 > 2, so true; "3.1" against "2.9" is false. Each string needs at least
	 * two dot-separated integers, or the indexing or parseInt throws.
	 */
	private boolean isPackageUpdate(String currentVersion, String updateVersion) {
		String[] substrings = currentVersion.split("\\.");
		String[] updateSubstrings = updateVersion.split("\\.");

		Integer major = Integer.parseInt(substrings[0]);
		Integer minor = Integer.parseInt(substrings[1]);
		Integer updateMajor = Integer.parseInt(updateSubstrings[0]);
		Integer updateMinor = Integer.parseInt(updateSubstrings[1]);

		return (major == updateMajor) ? updateMinor > minor : updateMajor > major;
	}

	@Override
	public void 		onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		_serviceEventReceiverRegistered = false;

		// A fresh start clears the prompt flags. A recreated activity restores them, so prompts
		// that are already open are not launched again.
		if (savedInstanceState == null) {
			_registrationPromptActive = false;
			_updatePromptActive = false;
			_uploadRequestFlag = false;
		} else {
			_registrationPromptActive = savedInstanceState.getBoolean("registrationPromptActive");
			_updatePromptActive = savedInstanceState.getBoolean("updatePromptActive");
			_uploadRequestFlag = savedInstanceState.getBoolean("uploadRequestFlag");
		}

		// Register the handler for uncaught exceptions...
		UncaughtExceptionLogger.use();

		// Each meter and slider name doubles as the preference key that stores its chosen quantity
		// or attribute.
		_meters = new Meter[2];
		_meters[0] = new Meter("lhs_Meter");
		_meters[1] = new Meter("rhs_Meter");

		_attrSliders = new AttrSlider[2];
		_attrSliders[0] = new AttrSlider("lhs_AttrSlider");
		_attrSliders[1] = new AttrSlider("rhs_AttrSlider");

		// Must run before the prompt checks below, because they read preferences through the
		// accessor it creates.
		initPreferences();

		// With no registration decision stored yet, prompting is turned on only when there is no
		// stored username and no uploaded position or expense log. The first prompt is then
		// scheduled REGISTRATION_PROMPT_PERIOD seconds ahead, three days from now.
		if (!_preferencesAccessor.hasKey("promptForRegistration"))
		{
			String username = _preferencesAccessor.getString("username");

			DatabaseAccessor databaseAccessor = new DatabaseAccessor(this);
			Integer uploads = databaseAccessor.uploadedPositionLogCount() + databaseAccessor.uploadedExpenseLogCount();
			databaseAccessor.close();

			boolean promptForRegistration = (username != null && username.length() > 0) || (uploads > 0) ? false : true;

			SharedPreferences.Editor editor = _preferencesAccessor.getEditor();
			editor.putBoolean("promptForRegistration", promptForRegistration);
			if (promptForRegistration) {
				editor.putLong("registrationPromptTimestamp",
						(System.currentTimeMillis() / 1000L) + REGISTRATION_PROMPT_PERIOD);
			}
			editor.commit();
		} else if (_preferencesAccessor.getBoolean("promptForRegistration")) {
			Long timestamp = _preferencesAccessor.getLong("registrationPromptTimestamp");
			if (timestamp != null && (System.currentTimeMillis() / 1000L) >= timestamp) {
				openRegistrationPrompt(false);
			}
		}

		// Without a promptForUpdate key, the prompt opens at once when a newer version has been
		// recorded. After the user chooses "later", the key exists and the prompt waits for
		// updatePromptTimestamp instead.
		if (!_preferencesAccessor.hasKey("promptForUpdate")) {
			if (_preferencesAccessor.hasKey("packageVersionUpdate") &&
					isPackageUpdate(Info.packageVersion, _preferencesAccessor.getString("packageVersionUpdate")))
			{
				openUpdatePrompt();
			}
		} else if (_preferencesAccessor.getBoolean("promptForUpdate")) {
			Long timestamp = _preferencesAccessor.getLong("updatePromptTimestamp");
			if (timestamp != null && (System.currentTimeMillis() / 1000L) >= timestamp) {
				openUpdatePrompt();
			}
		}

		_locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);

		// Pattern examples: a distance of 12.345 shows as "12.3", a speed of 12.6 as "13" and an
		// amount of 4.5 as "4.50".
		_distanceFormat			= new DecimalFormat("0.0");
		_speedFormat			= new DecimalFormat("0");
		_headingFormat			= new DecimalFormat("0°");
		_altitudeFormat			= new DecimalFormat("0");
		_amountFormat			= new DecimalFormat("0.00");

		// Builds the views, meters and sliders. The sliders have no value yet, so their galleries
		// stay empty until onResume's full preference refresh.
		initLayout();

		// Created after the layout and before any binding, so it exists when onServiceConnected
		// sends it as replyTo.
		_localMessenger = new Messenger(new IncomingHandler());

		if (_preferencesAccessor.getBoolean("usageFeedbackEnabled")) {
			PhoneTrack.startDiagnosticsUploadProcess();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Stores the prompt flags that the else branch of onCreate reads back.
		if (savedInstanceState != null) {
			savedInstanceState.putBoolean("registrationPromptActive", _registrationPromptActive);
			savedInstanceState.putBoolean("updatePromptActive", _updatePromptActive);
			savedInstanceState.putBoolean("uploadRequestFlag",_uploadRequestFlag);
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	/**
	 * The managed dialog mechanism calls this once per id; an unknown id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog 					dialog;
		
		dialog = null;
		
		switch (id)
		{
			case USAGE_FEEDBACK_ALERT_DIALOG:
				dialog = createUsageFeedbackAlert();
				break;
				
			case GPS_DISABLED_ALERT_DIALOG:
		        dialog = createGPSDisabledAlert();
		        break;
				 
			case STOP_RECORDING_ALERT_DIALOG:
			    dialog = createStopRecordingAlert();
			    break;
				
			case STOP_ALERT_DIALOG:
			    dialog = createStopAlert();
			    break;
				
			case UPLOAD_CONFIRMATION_ALERT_DIALOG:
			    dialog = createUploadConfirmationAlert();
			    break;
				
			case LOCATION_RECORDING_ALERT_DIALOG:
				dialog = createLocationRecordingAlert();
				break;
		}
		
		return dialog;
    }
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Delegates to the three-argument form, which does the wiring.
		onPrepareDialog(id, dialog, null);
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle bundle)
	{
		// The custom-layout dialogs have no builder buttons, so their button listeners are
		// attached here each time the dialog is prepared. Builder-made dialogs need nothing here.
		switch (id)
		{
			case USAGE_FEEDBACK_ALERT_DIALOG:
				dialog.findViewById(R.id.YesButton).setOnClickListener (new View.OnClickListener()
	                {
	                    public void onClick(View view)
	                    {
	                    	enableUsageFeedback(true);
	                    	
	                        dismissDialog(USAGE_FEEDBACK_ALERT_DIALOG);
	                    }
	                });
				
				dialog.findViewById(R.id.NoButton).setOnClickListener (new View.OnClickListener()
	                {
	                    public void onClick(View view)
	                    {
	                    	enableUsageFeedback(false);
	                    	
	                        dismissDialog(USAGE_FEEDBACK_ALERT_DIALOG);
	                    }
	                });
				
				break;

			case STOP_ALERT_DIALOG:				
				dialog.findViewById(R.id.EndJourneyLegButton).setOnClickListener (new View.OnClickListener()
	                {
	                    public void onClick(View view)
	                    {
	            			endJourneyLeg();
	            			
	                        dismissDialog(STOP_ALERT_DIALOG);
	                    }
	                });
				
				dialog.findViewById(R.id.StopRecordingButton).setOnClickListener (new View.OnClickListener()
	                {
	                    public void onClick(View view)
	                    {
	            			stopRecording();
	            			
	                        dismissDialog(STOP_ALERT_DIALOG);
	                    }
	                });
				
				dialog.findViewById(R.id.CancelButton).setOnClickListener (new View.OnClickListener()
	                {
	                    public void onClick(View view)
	                    {
	            			dismissDialog(STOP_ALERT_DIALOG);
	                    }
	                });
				
				break;
				
			case LOCATION_RECORDING_ALERT_DIALOG:
				dialog.findViewById(R.id.ContinueButton).setOnClickListener (new View.OnClickListener()
				{
					public void onClick(View view)
					{
						// Dismisses the dialog and records that it was shown before asking to
						// start, so later starts skip it.
						dismissDialog(LOCATION_RECORDING_ALERT_DIALOG);
						setShownLocationRecordingDialog();
						requestRecorderStateChange(true);
					}
				});
				break;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean			result = super.onCreateOptionsMenu(menu);
		
		// Inflates the menu and wires its items. The toggle item exists only while presets are
		// enabled, and its click flips the displayed type. The other items open bundled help
		// pages, the store page or an email chooser.
		getMenuInflater().inflate(R.menu.main_, menu);
		
		if (!_journeyPartAttrPresetsEnabled) {
			menu.removeItem(R.id.ToggleJourneyPartTypeDisplayMode);
		} else {
			menu.findItem(R.id.ToggleJourneyPartTypeDisplayMode).setOnMenuItemClickListener(new OnMenuItemClickListener() {
	            public 		boolean onMenuItemClick(MenuItem item)
	            {
	            	toggleJourneyPartTypeDisplayMode();
					
	                return true;
	            }
	        });
		}
		
		menu.findItem(R.id.GettingStartedMenuItem).setOnMenuItemClickListener(new OnMenuItemClickListener() {
            public 		boolean onMenuItemClick(MenuItem item)
            {
            	BrowserPage.open("file:///android_asset/gettingStarted.html", Main.this);
				
                return true;
            }
        });
		
		menu.findItem(R.id.FAQ_MenuItem).setOnMenuItemClickListener(new OnMenuItemClickListener() {
            public 		boolean onMenuItemClick(MenuItem item)
            {
            	BrowserPage.open("file:///android_asset/commonTasksAndQuestions.html", Main.this);
				
                return true;
            }
        });
		
		menu.findItem(R.id.PrivacyMenuItem).setOnMenuItemClickListener(new OnMenuItemClickListener() {
            public 		boolean onMenuItemClick(MenuItem item)
            {
            	BrowserPage.open("file:///android_asset/privacyPolicy.html", Main.this);
				
                return true;
            }
        });
		
		menu.findItem(R.id.RateMenuItem).setOnMenuItemClickListener(new OnMenuItemClickListener() {
            public 		boolean onMenuItemClick(MenuItem item)
            {
            	openMarket();
				
                return true;
            }
        });
		
		menu.findItem(R.id.ContactUsMenuItem).setOnMenuItemClickListener(new OnMenuItemClickListener() {
            public 		boolean onMenuItemClick(MenuItem item)
            {
            	sendEmail();
				
                return true;
            }
        });
		
		return result;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		boolean			result = super.onPrepareOptionsMenu(menu);
		// Titles the toggle after the type that is not currently shown. The item is null when the
		// menu was built without it.
		MenuItem		item = menu.findItem(R.id.ToggleJourneyPartTypeDisplayMode);
		
		if (item != null)
		{
			item.setTitle((_journeyPartTypeDisplayMode == DISPLAY_JOURNEY_LEG_TYPE) ? "Show Journey Stop Type" : "Show Journey Leg Type");
		}
		
		return result;
	}
	
	@Override
	public void 			onResume()
	{
		super.onResume();
		
		// Registers the listener and then runs a full refresh with key null, so values changed
		// while the activity was paused are picked up.
		_preferencesAccessor.registerOnChangeListener(_preferencesChangeListener);
		refreshPreferences(_preferencesAccessor, null);
		
		registerReceiver(_serviceEventReceiver, new IntentFilter("co.uk.synedex.android.phonetrack.RECORDER_EVENT"));
		_serviceEventReceiverRegistered = true;
		
		// Reset on every resume. The recorder's JOURNEY_LEG_IS_ACTIVE reply after binding, or a
		// later broadcast, sets it again.
		_journeyLegIsActive = false;

		// Binds only while recording, because only then is there a recorder to message.
		if (PhoneTrack.recorderIsActive()) {
			bindToRecorder();
		}

		setVisibilityOfRecorderViews();
			
		for (int i = 0; i < 2; ++i) {
			_meters[i].refresh();
		}

		refreshJourneyPartType();

		// The full refresh above has already stored the "shown" flag, so this dialog appears on
		// one resume only.
		if (!_shownUsageFeedbackDialog) {
			showDialog(USAGE_FEEDBACK_ALERT_DIALOG);
		}

		View upgradeView = findViewById(R.id.UpgradeLayout);
		// The upgrade panel is hidden only when both WEBSITE_SYNC and MANUAL_ENTRY_EDIT are
		// available.
		upgradeView.setVisibility(FeatureSet.hasFeatures(new String[]{"WEBSITE_SYNC", "MANUAL_ENTRY_EDIT"}, this) ? View.GONE : View.VISIBLE);
	}
	
	@Override
	public void 			onPause()
	{
		// Reverses onResume, so a paused activity gets no broadcasts or preference callbacks and
		// the recorder stops messaging it.
		super.onPause();

		if (_serviceEventReceiverRegistered) {
			unregisterReceiver(_serviceEventReceiver);
			_serviceEventReceiverRegistered = false;
		}

		_preferencesAccessor.unregisterOnChangeListener(_preferencesChangeListener);

		unbindFromRecorder();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		// Handles the answer to the location request made in requestRecorderStateChange. A
		// fine-location result below zero (denied) shows a toast and leaves the loop with
		// permitted still false, so the generic toast follows too. A granted result starts
		// recording. An empty result array also ends with the generic toast.
		boolean permitted = false;

		switch (requestCode) {
			case LOCATION_PERMISSION_REQUEST_CODE: {
				for (int i=0; i<permissions.length; i++) {
					if (permissions[i].equalsIgnoreCase(Manifest.permission.ACCESS_FINE_LOCATION)) {
						if (grantResults[i] < 0) {
							Toast.makeText(getApplicationContext(), "Fine Location Permission denied", Toast.LENGTH_SHORT).show();
							break;
						} else {
							permitted = true;
						}
					}
				}
				if (permitted) {
					startRecording();
				} else {
					Toast.makeText(getApplicationContext(), "Permission denied...", Toast.LENGTH_SHORT).show();
				}
			}
				break;

		}
	}

	@Override
	public void 			onCreateContextMenu(ContextMenu menu, View view, ContextMenuInfo contextMenuInfo)
	{
		super.onCreateContextMenu(menu, view, contextMenuInfo);
		// Chooses the menu from the view that was pressed. The preset buttons get the preset list;
		// otherwise each meter and then each slider checks whether the view is its own, and
		// setting i to 3 ends the loop at the first match.
		if (_journeyLegAttrsButton.isContextView(contextMenuInfo))
		{
			showAttrsPresetContextMenu(_journeyLegAttrsPreset, "journey leg", menu, view);
		}
		else if (_journeyStopAttrsButton.isContextView(contextMenuInfo))
		{
			showAttrsPresetContextMenu(_journeyStopAttrsPreset, "journey stop", menu, view);
		}
		else
		{
			for (int i = 0; i < 2; ++i)
			{
				if (_meters[i].showContextMenu(menu, view))
				{
					i = 3;
				}
				else if (_attrSliders[i].showContextMenu(menu, view))
				{
					i = 3;
				}
			}
		}
	}
	
	/**
	 * Lists the presets for the qualifier ("journey leg" or "journey stop") as checkable items in
	 * group 1, taking each title from column 1. Each item id and order is the row index, and the
	 * item whose title equals the current preset is checked. That index is later passed to
	 * setJourneyPartPresetAttrs as the preset's "enum", so it relies on the cursor returning rows
	 * in the same order. Always returns true.
	 */
	protected boolean 		showAttrsPresetContextMenu(String preset, String qualifier, Menu menu, View view)
	{
		MenuInflater 		menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.empty, menu);
        
        DatabaseAccessor 	databaseAccessor = new DatabaseAccessor(this);     		
		Cursor 				cursor = databaseAccessor.getAttrPresetCursor(qualifier);
		int					id = -1;
		
		if (cursor.moveToFirst())
		{
			int i = 0;
			
			do
			{
				String title = cursor.getString(1);
				
				menu.add(1, i, i, title);
				
				if (preset != null && title.equals(preset))
				{
					id = i;
				}
				
				++i;
			}
			while (cursor.moveToNext());
		}
		
		// Exclusive checking, so checking one preset unchecks the others.
		menu.setGroupCheckable(1, true, true);
		
		if (id >= 0)
		{
			menu.findItem(id).setChecked(true);
		}

		databaseAccessor.closeCursor(cursor);
		databaseAccessor.close();
		
		return true;
	}

	@Override
	public boolean 			onContextItemSelected(MenuItem item)
	{
		ContextMenuInfo	contextMenuInfo = item.getMenuInfo();
		
		// Routes the choice the same way as onCreateContextMenu. A preset choice writes each of
		// the preset's attributes and then stores its title as the current preset. Meters and
		// sliders claim the item only when their own view raised the menu; the slider check casts
		// the menu info to AdapterContextMenuInfo, so it expects menus from adapter views once the
		// meters have declined.
		if (_journeyLegAttrsButton.isContextView(contextMenuInfo))
		{
			setJourneyPartPresetAttrs("journey leg", item.getItemId());
			updateState("journeyLegAttrsPreset", (String)item.getTitle());
			refreshJourneyPartType();
			return true;
		}
		else if (_journeyStopAttrsButton.isContextView(contextMenuInfo))
		{
			setJourneyPartPresetAttrs("journey stop", item.getItemId());
			updateState("journeyStopAttrsPreset", (String)item.getTitle());
			refreshJourneyPartType();
			return true;
		}
		else
		{	
			for (int i = 0; i < 2; ++i)
			{
				if (_meters[i].onContextItemSelected(item, contextMenuInfo))
				{
					return true;
				}
			}
			
			for (int i = 0; i < 2; ++i)
			{
				if (_attrSliders[i].onContextItemSelected(item, contextMenuInfo))
				{
					return true;
				}
			}
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		switch (requestCode) {
			// The settings page returns no useful result code, so the GPS provider state is
			// checked directly before recording starts.
			case ENABLE_GPS_REQUEST_CODE:
				// Check if user enabled GPS and if so start recording...
				if (_locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					startRecording();
				}
				break;
			
			// The sliders reload so they show the attributes just edited.
			case JOURNEY_LEG_ATTRS_REQUEST_CODE:
				// Attributes updated
				if (resultCode == JourneyLegAttrs.CHANGES_MADE_RESULT) {
					for (int i = 0; i < 2; ++i) {
						_attrSliders[i].refresh();
					}
				}
				break;
			
			case JOURNEY_STOP_ATTRS_REQUEST_CODE:
				// Attributes updated
				if (resultCode == JourneyStopAttrs.CHANGES_MADE_RESULT) {
					for (int i = 0; i < 2; ++i) {
						_attrSliders[i].refresh();
					}
				}
				break;
				
			case REGISTRATION_PROMPT_REQUEST_CODE:
				// Whatever the answer, the prompt is no longer open and any upload request is used
				// up once the switch ends.
				switch (resultCode)
				{
					// Any other result code only clears the prompt flags.
					case RegistrationPrompt.REGISTER_NOW_RESULT:	// open the registration page
						openRegistrationPage();
						break;
						
					case RegistrationPrompt.ALREADY_REGISTERED_RESULT:	// already registered: the prompt is closed
						if (_uploadRequestFlag)	{
							startUploader();
						}
						
						SharedPreferences.Editor editor = _preferencesAccessor.getEditor();
						editor.putBoolean("promptForRegistration", false);
						editor.commit();
						break;
						
					case RegistrationPrompt.REGISTER_LATER_RESULT:	// remind later
						editor = _preferencesAccessor.getEditor();
						editor.putLong("registrationPromptTimestamp",
								       (System.currentTimeMillis() / 1000L) + Main.REGISTRATION_PROMPT_PERIOD);
						editor.commit();
						break;
				}
				_registrationPromptActive = false;
				_uploadRequestFlag = false;
				break;
				
			// Only an acknowledged registration stops future prompts.
			case REGISTRATION_REQUEST_CODE:
				// Registration page closed
				if (resultCode == RegistrationPage.REGISTRATION_ACK_RESULT) {
					SharedPreferences.Editor editor = _preferencesAccessor.getEditor();
					editor.putBoolean("promptForRegistration", false);
					editor.commit();
				}
				break;
				
			case UPLOAD_MONITOR_REQUEST_CODE:
				break;
			
			case UPDATE_PROMPT_REQUEST_CODE:
				_updatePromptActive = false;
				// UPDATE_LATER sets promptForUpdate, so onCreate stops comparing versions and
				// waits for a timestamp 172800 seconds ahead. UPDATE_NOW removes the key again in
				// openUpdatePage.
				switch (resultCode) {
					case UpdatePrompt.UPDATE_NOW_RESULT:	// open the update page
						openUpdatePage();
						break;

					case UpdatePrompt.UPDATE_LATER_RESULT:	// remind later
						SharedPreferences.Editor editor = _preferencesAccessor.getEditor();
						editor.putBoolean("promptForUpdate", true);
						editor.putLong("updatePromptTimestamp", (System.currentTimeMillis() / 1000L) + Main.UPDATE_PROMPT_PERIOD);
						editor.commit();
						break;
				}
				break;

			// A result code of 3 from the upgrade page also stops the registration prompt.
			case UPGRADE_REQUEST_CODE:
				// Upgrade page closed
				if (resultCode == 3) {
							SharedPreferences.Editor editor = _preferencesAccessor.getEditor();
							editor.putBoolean("promptForRegistration", false);
							editor.commit();
				}
				break;

			default:
				break;
				
		}
	}

	/**
	 * Binding completes asynchronously: onServiceConnected later registers this activity with the
	 * recorder. A failed bind is only logged and leaves _isBound false, so unbindFromRecorder does
	 * nothing.
	 */
	void 			bindToRecorder() {
		Intent intent = new Intent(this, Recorder.class);
		if(bindService(intent, _serviceConnection, Context.BIND_NOT_FOREGROUND)) {
			_isBound = true;
		} else {
			Logger.log("Main::bindToRecorder: Failed to bind to service", Logger.ERROR);
		}

	}

	/**
	 * First sends UNREGISTER with the same replyTo messenger, so the recorder can drop it, and
	 * then unbinds. A failed send is ignored and the unbind still happens.
	 */
	void 			unbindFromRecorder() {
		if (_isBound) {
			if (_remoteMessenger != null) {
				try {
					Message msg = Message.obtain(null, Recorder.UNREGISTER_MESSAGE_TYPE);
					msg.replyTo = _localMessenger;
					_remoteMessenger.send(msg);
				} catch (RemoteException e) {
				}
			}

			unbindService(_serviceConnection);
			_isBound = false;
		}
	}

	/**
	 * A key of null reloads every setting without the per-key view refreshes; onResume uses this
	 * form. A non-null key comes from the change listener and reloads only that setting, then
	 * refreshes the views that depend on it.
	 */
	protected void	refreshPreferences(PreferencesAccessor preferencesAccessor, String key)
    {
		if (key == null) {
			_shownUsageFeedbackDialog 		= preferencesAccessor.getBoolean("shownUsageFeedbackDialog");
			// Storing the flag while leaving the field false makes onResume show the usage dialog
			// on this pass and never again.
			if (!_shownUsageFeedbackDialog) {
				SharedPreferences.Editor editor = preferencesAccessor.getEditor();
				editor.putBoolean("shownUsageFeedbackDialog", true);
				editor.commit();
			}

			_shownLocationRecordingDialog	= preferencesAccessor.getBoolean("shownLocationRecordingDialog");
		}
		
		// Turning feedback on at runtime starts the diagnostics upload, as onCreate does at
		// startup.
		if (key != null && key.equals("usageFeedbackEnabled") && preferencesAccessor.getBoolean("usageFeedbackEnabled")) {
			PhoneTrack.startDiagnosticsUploadProcess();
		}

		if (key == null || key.equals("journeyPartAttrPresets"))	{
			_journeyPartAttrPresetsEnabled = preferencesAccessor.hasKey("journeyPartAttrPresets") &&
					 						 preferencesAccessor.getString("journeyPartAttrPresets").equals("Enabled");
			if (key != null)
			{
				refreshJourneyPartType();
			}
		}
		
		if (key == null || key.equals("promptForJourneyLegAttrs")) {
			_promptForJourneyLegAttrs	= preferencesAccessor.getBoolean("promptForJourneyLegAttrs");
		}
		
		if (key == null || key.equals("promptForJourneyStopAttrs"))	{
			_promptForJourneyStopAttrs	= preferencesAccessor.getBoolean("promptForJourneyStopAttrs");
		}

		// Unset meter quantities default to leg distance on the left and HH:MM:SS leg time on the
		// right. In a full refresh the meters are redrawn by onResume rather than here.
		for (int i = 0; i < 2; ++i) {
			if (key == null || key.equals(_meters[i].getName())) {
				String quantity = preferencesAccessor.getString(_meters[i].getName());
				if (quantity == null) {
					if (i == 0) {
						quantity = "JourneyLegDistance";
					} else {
						quantity = "JourneyLegTime_HH_MM_SS";
					}
				}
				
				_meters[i].setQuantity(quantity);
				if (key != null) {
					_meters[i].refresh();
				}
			}
		}
		
		// refresh marks a change to an attribute that a slider may be showing; recalculate marks a
		// rate change that alters the charge meters. Both stay false in a full refresh.
		boolean refresh = false;
		boolean recalculate = false;

		if (key == null || key.equals("journeyLegType")) {
			_journeyLegType	= preferencesAccessor.getString("journeyLegType");
			
			if (key != null) {
				refreshJourneyPartType();
				refresh = true;
			}
		}
		
		if (key == null || key.equals("journeyLegUse")) {
			_journeyLegUse	= preferencesAccessor.getString("journeyLegUse");
			
			if (key != null) {
				refresh = true;
			}
		}
		
		if (key == null || key.equals("journeyLegDistanceRate")) {
			_journeyLegDistanceRate	= preferencesAccessor.getString("journeyLegDistanceRate");
			
			if (key != null) {
				refresh = true;
				recalculate = true;
			}
		}
		
		if (key == null || key.equals("journeyLegTimeRate")) {
			_journeyLegTimeRate	= preferencesAccessor.getString("journeyLegTimeRate");
			
			if (key != null) {
				refresh = true;
				recalculate = true;
			}
		}
		
		if (key == null || key.equals("journeyLegAttrsPreset")) {
			_journeyLegAttrsPreset	= preferencesAccessor.getString("journeyLegAttrsPreset");
		}
		
		if (key == null || key.equals("journeyStopType")) {
			_journeyStopType	= preferencesAccessor.getString("journeyStopType");
			
			if (key != null) {
				refreshJourneyPartType();
				refresh = true;
			}
		}
		
		if (key == null || key.equals("journeyStopTimeRate")) {
			_journeyStopTimeRate	= preferencesAccessor.getString("journeyStopTimeRate");
			
			if (key != null) {
				refresh = true;
			}
		}
		
		if (key == null || key.equals("journeyStopAttrsPreset")) {
			_journeyStopAttrsPreset	= preferencesAccessor.getString("journeyStopAttrsPreset");
		}
		
		// Only the three charge quantities depend on rates, so only meters showing them are
		// redrawn.
		if (recalculate) {
			for (int i = 0; i < 2; ++i) {
				String quantity = _meters[i].getQuantity();
				if (quantity.equals("JourneyLegDistanceCharge") || quantity.equals("JourneyLegTimeCharge") || quantity.equals("JourneyLegCharge")) {
					_meters[i].refresh();
				}
			}
		}

		if (key == null) {
			Integer displayMode = preferencesAccessor.getInteger("journeyPartTypeDisplayMode");
			
			if (displayMode != null) {
				_journeyPartTypeDisplayMode = displayMode;
			} else {
				_journeyPartTypeDisplayMode = DISPLAY_JOURNEY_LEG_TYPE;
			}
		}

		// Only reached with a non-null key; sliders whose shown attribute equals the changed key
		// reload their choices and selection.
		if (refresh)
		{
			for (int i = 0; i < 2; ++i)
			{
				if (_attrSliders[i].getValue().equals(key))
				{
					_attrSliders[i].refresh();
				}
			}
		}
		
		// A slider's own key stores which attribute it shows; the left one defaults to leg use and
		// the right one to leg type. A full refresh reloads every slider.
		for (int i = 0; i < 2; ++i)
		{
			if (key == null || key.equals(_attrSliders[i].getName()))
			{
				String value = preferencesAccessor.getString(_attrSliders[i].getName());
				
				if (value == null)
				{
					value = (i == 0) ? "journeyLegUse" : "journeyLegType"; 
				}
				
				_attrSliders[i].setValue(value);
				_attrSliders[i].refresh();
			}
		}
    }
	
	/**
	 * Each change is passed through runOnUiThread, which runs at once when already on the UI
	 * thread, so refreshPreferences always touches views from that thread.
	 */
	protected void 	initPreferences()
	{
		_preferencesAccessor = new PreferencesAccessor(this);
		
		_preferencesChangeListener = new OnSharedPreferenceChangeListener() {
		    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				runOnUiThread( new RefreshPreferencesRunnable(sharedPreferences, key) );
		    }
		};
	}
	
	/**
	 * Wraps the changed SharedPreferences in a fresh accessor, so the refresh reads through the
	 * same interface as the activity's own accessor.
	 */
	protected class RefreshPreferencesRunnable implements Runnable {
		SharedPreferences _preferences = null;
		String 				_key = null;
		
		RefreshPreferencesRunnable(SharedPreferences preferences, String key) {
			_preferences = preferences;
			_key = key;
		}
		
		public void run() {
			PreferencesAccessor preferencesAccessor = new PreferencesAccessor(_preferences);
			
			refreshPreferences(preferencesAccessor, _key);
		}
	}
	
	protected void 	initLayout()
	{		
		setContentView(R.layout.main);
		
		// One listener serves both recording buttons, since only one is visible at a time; it
		// decides by the recorder's current state.
		OnClickListener recordingClickListener = new OnClickListener() {
            public void onClick(View view) {
                if (!PhoneTrack.recorderIsActive()) {
                	if (!_shownLocationRecordingDialog) {
                		showDialog(LOCATION_RECORDING_ALERT_DIALOG);
					} else {
						requestRecorderStateChange(true);
					}
                } else {
                	requestRecorderStateChange(false);
                }
            }
        };
		
		// With presets enabled, a tap opens the preset context menu registered below instead of
		// the full attribute page.
		OnClickListener journeyLegAttrsClickListener = new OnClickListener() {
            public void onClick(View view) {
            	if (!_journeyPartAttrPresetsEnabled)
            	{
            		openJourneyLegAttrs();
            	}
            	else
            	{
            		openContextMenu(view);
            	}
            }
        };
		
		OnClickListener journeyStopAttrsClickListener = new OnClickListener() {
            public void onClick(View view) {
            	if (!_journeyPartAttrPresetsEnabled)
            	{
            		openJourneyStopAttrs();
            	}
            	else
            	{
            		openContextMenu(view);
            	}
            }
        };
        
        // When an uploader already exists, the tap opens its monitor instead of starting another.
        OnClickListener uploadClickListener = new OnClickListener() {
            public void onClick(View view) {
            	if (!PhoneTrack._uploaderExists)
            	{
            		onUploadClicked();
            	}
            	else
            	{
            		openUploadMonitor();
            	}
            }
        };
        
        OnClickListener travelClickListener = new OnClickListener() {
            public void onClick(View view) {
            	openTravel();
            }
        };
		
        OnClickListener placesClickListener = new OnClickListener() {
            public void onClick(View view) {
            	openPlaces();
            }
        };

		OnClickListener settingsClickListener = new OnClickListener() {
			public void onClick(View view) {
				openSettings();
			}
		};
        
        Button startRecordingButton = (Button)findViewById(R.id.StartRecordingButton);

        startRecordingButton.setOnClickListener(recordingClickListener);
		
		Button stopRecordingButton = (Button)findViewById(R.id.StopRecordingButton);
		
		stopRecordingButton.setOnClickListener(recordingClickListener);
		
		// The left index takes the LHS frame or gallery and the right the RHS one, matching the
		// array order.
		for (int i = 0; i < 2; ++i)
		{
			_meters[i].initLayout((i == 0) ? R.id.LHS_MeterFrame : R.id.RHS_MeterFrame);
		}
		
		for (int i = 0; i < 2; ++i)
		{
			_attrSliders[i].initLayout((i == 0) ? R.id.LHS_AttrSliderGallery : R.id.RHS_AttrSliderGallery, this);
		}
        
        // The layout must declare these views as ButtonWithContext, or the casts fail.
        _journeyLegAttrsButton = (ButtonWithContext)findViewById(R.id.JourneyLegAttrsButton);
        _journeyStopAttrsButton = (ButtonWithContext)findViewById(R.id.JourneyStopAttrsButton);

        registerForContextMenu(_journeyLegAttrsButton);
        registerForContextMenu(_journeyStopAttrsButton);

        _journeyLegAttrsButton.setOnClickListener(journeyLegAttrsClickListener);
        _journeyStopAttrsButton.setOnClickListener(journeyStopAttrsClickListener);
        
        View uploadButton = findViewById(R.id.UploadButton);
        
        uploadButton.setOnClickListener(uploadClickListener);
        
        View travelButton = findViewById(R.id.TravelButton);
        
        travelButton.setOnClickListener(travelClickListener);
        
        View placesButton = findViewById(R.id.PlacesButton);

		placesButton.setOnClickListener(placesClickListener);

		View settingsButton = findViewById(R.id.SettingsButton);
		
		settingsButton.setOnClickListener(settingsClickListener);

		Button subscriberUpgradeButton = (Button)findViewById(R.id.SubscriberUpgradeButton);

		subscriberUpgradeButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				openUpgradePage();
			}
		});

		// The market upgrade button stays disabled, with a click listener that does nothing, until
		// onBillingChecked reports billing support.
		Button marketUpgradeButton = (Button)findViewById(R.id.MarketUpgradeButton);

		marketUpgradeButton.setEnabled(false);
		marketUpgradeButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) { }
		});

    }
	
	/**
	 * Shows either the start or the stop button according to the recorder state. While recording
	 * without a leg, the stop button reads "Stop Recording", the meters are hidden, and the image
	 * and padding views are shown; during a leg it reads "Stop" and the meters replace them.
	 */
	public void		setVisibilityOfRecorderViews()
	{
		Boolean recorderIsActive = PhoneTrack.recorderIsActive();
		Button startRecordingButton = (Button)findViewById(R.id.StartRecordingButton);
		
		startRecordingButton.setVisibility(recorderIsActive ? View.GONE : View.VISIBLE);
		
		Button stopRecordingButton = (Button)findViewById(R.id.StopRecordingButton);
		
		stopRecordingButton.setVisibility(recorderIsActive ? View.VISIBLE : View.GONE);
		
		if (recorderIsActive)
		{
			stopRecordingButton.setText(_journeyLegIsActive ? "Stop" : "Stop Recording");
		}
		
		ImageView satTapeImage = (ImageView)findViewById(R.id.SatTapeImage);
		
		satTapeImage.setVisibility(_journeyLegIsActive ? View.GONE : View.VISIBLE);
		
		findViewById(R.id.LHS_PaddingView).setVisibility(_journeyLegIsActive ? View.GONE : View.VISIBLE);
		
		findViewById(R.id.RHS_PaddingView).setVisibility(_journeyLegIsActive ? View.GONE : View.VISIBLE);
		
		for (int i = 0; i < 2; ++i)
		{
			_meters[i].setVisibility(_journeyLegIsActive ? View.VISIBLE : View.GONE);
		}

		// Keeps the screen on only while recording with the preference set. Every other state
		// clears the flag, so stopping releases it.
		if (_preferencesAccessor.getBoolean("keepMainScreenOnWhenRecording") && recorderIsActive) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}
	
	protected void	refreshJourneyPartType()
	{
		// With presets disabled the sliders are shown. With presets enabled they are replaced by a
		// label holding the leg type or the stop type, according to the display mode.
		if (!_journeyPartAttrPresetsEnabled)
		{
			findViewById(R.id.JourneyPartAttrSlidersLayout).setVisibility(View.VISIBLE);
			findViewById(R.id.JourneyPartTypeLayout).setVisibility(View.GONE);
		}
		else
		{
			findViewById(R.id.JourneyPartAttrSlidersLayout).setVisibility(View.GONE);
			findViewById(R.id.JourneyPartTypeLayout).setVisibility(View.VISIBLE);
			
			String 	journeyPartType = (_journeyPartTypeDisplayMode == DISPLAY_JOURNEY_LEG_TYPE) ? _journeyLegType : _journeyStopType;
			TextView journeyPartTypeText = (TextView)findViewById(R.id.JourneyPartTypeText);
			
			journeyPartTypeText.setText(journeyPartType);
		}
	}
	
	/**
	 * Flips the mode and persists it. Both the menu and the receiver call this; the receiver uses
	 * it to follow the recorder between legs and stops.
	 */
	protected void	toggleJourneyPartTypeDisplayMode()
	{
		_journeyPartTypeDisplayMode = ((_journeyPartTypeDisplayMode == DISPLAY_JOURNEY_LEG_TYPE) ? DISPLAY_JOURNEY_STOP_TYPE : DISPLAY_JOURNEY_LEG_TYPE);
		
		SharedPreferences.Editor editor = _preferencesAccessor.getEditor();
        editor.putInt("journeyPartTypeDisplayMode", _journeyPartTypeDisplayMode);
        editor.commit();
        
        refreshJourneyPartType();
	}
	
	/**
	 * The commit fires the listener with key "usageFeedbackEnabled", which starts the diagnostics
	 * upload when the value is true.
	 */
	public void 		enableUsageFeedback(boolean enabled) {
		SharedPreferences.Editor editor = _preferencesAccessor.getEditor();
        editor.putBoolean("usageFeedbackEnabled", enabled);
        editor.commit();
	}
	
	/**
	 * Builds the dialog from a layout; its Yes and No buttons are wired in onPrepareDialog.
	 */
	protected Dialog 	createUsageFeedbackAlert() {
		LayoutInflater 	layoutInflater = (LayoutInflater)getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
		View 			view = layoutInflater.inflate(R.layout.enable_usage_collection_dialog, null);
		AlertDialog.Builder 			alertDialogBuilder = new AlertDialog.Builder(this);
		
		alertDialogBuilder.setIcon(R.drawable.icon);
		alertDialogBuilder.setTitle(R.string.EnableUsageCollectionDialogTitle);
		alertDialogBuilder.setView(view);
		
		return alertDialogBuilder.create();
	}
	
	protected Dialog 	createLocationRecordingAlert() {
		LayoutInflater 	layoutInflater = (LayoutInflater)getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
		View 			view = layoutInflater.inflate(R.layout.location_recording_dialog, null);
		AlertDialog.Builder 			alertDialogBuilder = new AlertDialog.Builder(this);
		
		alertDialogBuilder.setIcon(R.drawable.alert_dialog_icon);
		alertDialogBuilder.setTitle(R.string.LocationRecordingDialogTitle);
		alertDialogBuilder.setView(view);
		
		return alertDialogBuilder.create();
	}
	
	public void 		setShownLocationRecordingDialog() {
		_shownLocationRecordingDialog = true;
		SharedPreferences.Editor editor = _preferencesAccessor.getEditor();
        editor.putBoolean("shownLocationRecordingDialog", true);
        editor.commit();
	}
	
	/**
	 * Marks the recorder for restart on boot and starts it. From Android O a service started from
	 * here must go through startForegroundService. The receiver binds once a STARTED_RECORDING
	 * event arrives.
	 */
	protected void		startRecording()
	{
		_preferencesAccessor.putBoolean("startRecorderOnBoot", true);
		
		Logger.log("Started recording", Logger.USAGE);
		
 		Intent serviceIntent = new Intent("co.uk.synedex.android.phonetrack.START_RECORDING");
		serviceIntent.setClass(this, Recorder.class);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startForegroundService(serviceIntent);
		} else {
			startService(serviceIntent);
		}
    }
	
	/**
	 * Stops the service and clears the boot-restart flag.
	 */
	protected void 		stopRecording()
	{
		Logger.log("Ended recording", Logger.USAGE);
		stopService(new Intent(this, Recorder.class));
		_preferencesAccessor.putBoolean("startRecorderOnBoot", false);
    }
	
	/**
	 * Asks the bound recorder to end the current leg. It does nothing when there is no connection.
	 */
	protected void		endJourneyLeg()
	{
		Logger.log("Ended journey leg", Logger.USAGE);

		if (_localMessenger != null && _remoteMessenger != null) {
			try {
				Message msg = Message.obtain(null, Recorder.END_JOURNEY_LEG_MESSAGE_TYPE);
				msg.replyTo = _localMessenger;
				_remoteMessenger.send(msg);
			} catch (RemoteException e) {
				Logger.log("endJourneyLeg: Failed to send message, reason "+e.getMessage(), Logger.ERROR);
			}
		}
	}
	
	/**
	 * "Yes" opens the location settings with ENABLE_GPS_REQUEST_CODE, so onActivityResult can
	 * start recording once GPS is on. The dialog cannot be cancelled by the back key.
	 */
	protected Dialog 	createGPSDisabledAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    
		builder.setTitle(R.string.EnableGPSDialogTitle)
	    	   .setMessage(R.string.EnableGPSDialogMessage)
	           .setIcon(R.drawable.alert_dialog_icon)
	           .setCancelable(false)
	           .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	            	   showGpsOptions();
	               }
	           })
	           .setNegativeButton("No", new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	                    dialog.cancel();
	               }
	           });
	    
		return builder.create();
	}
	
	/**
	 * Yes/No confirmation, used when no leg is active.
	 */
	protected Dialog	createStopRecordingAlert()
	{
		AlertDialog.Builder 			alertDialogBuilder = new AlertDialog.Builder(this);
	    
		alertDialogBuilder.setTitle(R.string.StopRecordingDialogTitle)
					  .setMessage(R.string.ConfirmationMessage)
					  .setIcon(R.drawable.alert_dialog_icon)
					  .setCancelable(true)
					  .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					      public void onClick(DialogInterface dialog, int id)
					      {
					    	  dialog.cancel();
					    	  stopRecording();
					      }
					})
					.setNegativeButton("No", new DialogInterface.OnClickListener() {
					      public void onClick(DialogInterface dialog, int id)
					      {
					        dialog.cancel();
					      }
					});
		
		return alertDialogBuilder.create();
	}
	
	/**
	 * Three-choice version, which offers to end only the leg; its buttons are wired in
	 * onPrepareDialog.
	 */
	protected Dialog	createStopAlert()
	{
		LayoutInflater 	layoutInflater = (LayoutInflater)getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
		View 			view = layoutInflater.inflate(R.layout.stop_alert_dialog, null);
		AlertDialog.Builder 			alertDialogBuilder = new AlertDialog.Builder(this);
		
		alertDialogBuilder.setIcon(R.drawable.alert_dialog_icon);
		alertDialogBuilder.setTitle(R.string.StopDialogTitle);
		alertDialogBuilder.setView(view);
		
		return alertDialogBuilder.create();
	}

	protected void 	showGpsOptions() {
		startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), ENABLE_GPS_REQUEST_CODE);
	}
	
	protected void 	requestRecorderStateChange(boolean startRecording)
	{
		// Without fine-location permission, the request goes out and recording starts later in
		// onRequestPermissionsResult; otherwise it starts now.
		if (startRecording)
		{
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
					!= PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST_CODE);
			} else {
				startRecording();
			}

            // Checks the GPS provider, which the recorder uses. It runs whether or not permission
            // was just requested.
            if (!_locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                showDialog(GPS_DISABLED_ALERT_DIALOG);
            }
		}
		else
		{
        	// During a leg the user may end just the leg; otherwise the only choice is to confirm
        	// stopping.
        	showDialog(_journeyLegIsActive ? STOP_ALERT_DIALOG : STOP_RECORDING_ALERT_DIALOG);
		}
    }
	
	public void 	openJourneyLegAttrs()
	{
		Intent intent = new Intent().setClass(this, JourneyLegAttrs.class);
		
		startActivityForResult(intent, JOURNEY_LEG_ATTRS_REQUEST_CODE);
	}
	
	public void 	openJourneyStopAttrs()
	{
		Intent intent = new Intent().setClass(this, JourneyStopAttrs.class);
		
		startActivityForResult(intent, JOURNEY_STOP_ATTRS_REQUEST_CODE);
	}

	/**
	 * Uploading needs a registration decision first. The prompt opens with the upload flag set, so
	 * an "already registered" answer continues to the uploader.
	 */
	public void 	onUploadClicked() {
		if (_preferencesAccessor.getBoolean("promptForRegistration")) {
			openRegistrationPrompt(true);
		} else {
			showDialog(UPLOAD_CONFIRMATION_ALERT_DIALOG);
		}
	}
	
	/**
	 * Ignored while a prompt is already open.
	 */
	public void 	openRegistrationPrompt(boolean uploaderFlag) {
		if (!_registrationPromptActive) {
			_registrationPromptActive = true;

			_uploadRequestFlag = uploaderFlag;
			startActivityForResult(new Intent().setClass(this, RegistrationPrompt.class), REGISTRATION_PROMPT_REQUEST_CODE);
		}
	}

	public void 	openRegistrationPage() {
		startActivityForResult(new Intent().setClass(this, RegistrationPage.class), REGISTRATION_REQUEST_CODE);
	}

	public void	openUpdatePrompt() {
		if (!_updatePromptActive) {
			startActivityForResult(new Intent().setClass(this, UpdatePrompt.class), UPDATE_PROMPT_REQUEST_CODE);
			_updatePromptActive = true;
		}
	}

	/**
	 * Removing the key sends onCreate back to comparing versions. With no stored update version,
	 * nothing is opened.
	 */
	public void openUpdatePage() {
		// Clear the prompt
		SharedPreferences.Editor editor = _preferencesAccessor.getEditor();
		editor.remove("promptForUpdate");
		editor.commit();

		// Download the update
		String version = _preferencesAccessor.getString("packageVersionUpdate");
		if (version != null) {
			Intent viewIntent = new Intent(Intent.ACTION_VIEW);
			viewIntent.setData(Uri.parse(PackageURI.replace("{version}", version)));
			startActivity(viewIntent);
		}
	}

	protected Dialog	createUploadConfirmationAlert()
	{
		AlertDialog.Builder 			alertDialogBuilder = new AlertDialog.Builder(this);
	    
		alertDialogBuilder.setTitle(R.string.UploadConfirmationDialogTitle)
					  .setMessage(R.string.UploadConfirmationDialogMessage)
					  .setIcon(R.drawable.alert_dialog_icon)
					  .setCancelable(true)
					  .setPositiveButton("Yes", new DialogInterface.OnClickListener()
					  {
					      public void onClick(DialogInterface dialog, int id)
					      {
					    	  dialog.cancel();
					    	  startUploader();
					      }
					  })
					  .setNegativeButton("No", new DialogInterface.OnClickListener()
					  {
					      public void onClick(DialogInterface dialog, int id)
					      {
					        dialog.cancel();
					      }
					  });
		
		return alertDialogBuilder.create();
	}
	
	/**
	 * Without a username, opens LogInPage and passes the Uploader class name as "resultService".
	 * With one, flags the uploader for restart on boot and starts it.
	 */
	public void		startUploader()
	{
		String username = _preferencesAccessor.getString("username");
		if (username == null || username.length() == 0) {
			Intent intent = new Intent().setClass(this, LogInPage.class);
			intent.putExtra("resultService", Uploader.class.getCanonicalName());
			startActivity(intent);
		} else {
			_preferencesAccessor.putBoolean("startUploaderOnBoot", true);

			Logger.log("Started uploading", Logger.USAGE);

			Intent serviceIntent = new Intent("co.uk.synedex.android.phonetrack.START_UPLOADING");
			serviceIntent.setClass(this, Uploader.class);
			startService(serviceIntent);
		}
	}
	
	public void		openUploadMonitor()
	{
		startActivityForResult(new Intent().setClass(this, UploadMonitor.class), UPLOAD_MONITOR_REQUEST_CODE);
	}

	public void      openAddRecordPage()
	{
		startActivityForResult(new Intent().setClass(this, AddRecordPage.class), PREFERENCES_REQUEST_CODE);
	}

	public void      openTravel()
	{
		startActivityForResult(new Intent().setClass(this, Travel.class), JOURNEYS_REQUEST_CODE);
	}

	public void       openSettings()
	{
		startActivityForResult(new Intent().setClass(this, PreferencesPage.class), PREFERENCES_REQUEST_CODE);
	}
	
	
	public void openPlaces()
	{
		startActivityForResult(new Intent().setClass(this, Places.class), PLACES_REQUEST_CODE);
	}
	
	public void		openMarket()
	{
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=co.uk.synedex.android.phonetrack")));
	}
	
	protected void 	sendEmail()
	{
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("text/plain");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "contact@app-vendor.example" });
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "SyneDex Contact Message");
		
		startActivity(Intent.createChooser(emailIntent, "Send mail..."));  
    }
	
	public void		openBrowserPage(String url)
	{
		Intent intent = new Intent().setClass(this, BrowserPage.class);
		intent.putExtra("url", url);
		
		startActivity(intent);
	}
	
	/**
	 * Turns the qualifier into a camel-case prefix: for "journey leg" the space is at index 7, so
	 * the prefix is "journey" + "L" + "eg" = "journeyLeg". It then loads the preset's JSON by
	 * qualifier and enum (the menu index) and stores each key under prefix + capitalised key, so
	 * "type" becomes "journeyLegType". The qualifier needs a space followed by at least one
	 * character.
	 */
	protected void	setJourneyPartPresetAttrs(String qualifier, int presetId)
	{
		int 				i = qualifier.indexOf(' ');
		String 				prefix = qualifier.substring(0, i) + qualifier.toUpperCase().charAt(i + 1) + qualifier.substring(i + 2);
		DatabaseAccessor 	databaseAccessor = new DatabaseAccessor(this);     		
		
		PropertySet props = new PropertySet();
		props.set("qualifier", qualifier);
		props.set("enum", Integer.toString(presetId));

		String jsonStr = databaseAccessor.getString("journeyPartPresetAttrs", props);
		databaseAccessor.close();
		if (jsonStr != null) {
			try {
				JSONObject json = new JSONObject(databaseAccessor.getString("journeyPartPresetAttrs", props));
				databaseAccessor.close();

				@SuppressWarnings("unchecked")
				Iterator<String> iter = json.keys();
				while (iter.hasNext()) {
					String key = iter.next();
					// A JSON null becomes a null value, which updateState turns into removing the
					// key.
					String value = json.isNull(key) ? null : json.getString(key);
					// Each updateState commit fires the listener, so the cached fields and sliders
					// refresh attribute by attribute.
					updateState(prefix + key.toUpperCase().charAt(0) + key.substring(1), value);
				}
			} catch (JSONException e) {
				Logger.log("Main::setJourneyPartPresetAttrs: JSON exception", Logger.ERROR);
			}
		}
	}
	
	/**
	 * Leaving the "Personal detour" leg type, whether by choosing another type or clearing it,
	 * records a personal detour before the new value is stored. A null or empty value removes the
	 * key rather than storing an empty string. The commit notifies the preference listener.
	 */
	public void 	updateState(String name, String value)
	{
		if (name.equals("journeyLegType")) {
			String legType = _preferencesAccessor.getString("journeyLegType");
			
			if (legType != null && legType.equals("Personal detour")) {
				if (value == null || !value.equals(legType)) {
					PositionLog.addPersonalDetour(this, (PhoneTrack)this.getApplication());
				}
			}
		}
		
		SharedPreferences.Editor editor = _preferencesAccessor.getEditor();
		
		if (value != null && value.length() > 0) {
			editor.putString(name, value);
		} else {
			editor.remove(name);
		}
		
		editor.commit();
	}
	
	/**
	 * Strips the prefix and lowercases the next letter. "journeyLegType" takes index 10 onward,
	 * giving "type"; "journeyStopTimeRate" takes index 11 onward, giving "timeRate".
	 */
	public String	getAttrName(String name)
	{
		return (name.indexOf("journeyLeg") >= 0) ? (name.substring(10, 11).toLowerCase() + name.substring(11)) :
												    name.substring(11, 12).toLowerCase() + name.substring(12);
	}
	
	public String	getAttrQualifier(String name)
	{
		// Any name without "journeyLeg" counts as a stop attribute.
		return (name.indexOf("journeyLeg") >= 0) ? "journey leg" : "journey stop";
	}
	
	/**
	 * Gives the label for the gallery's first, unspecified item, such as "Leg Use ..." or "Site
	 * Rate ...".
	 */
	public String	getUnspecifiedAttrText(String attr, String qualifier)
	{
		String text = null;
		
		if (qualifier.equals("journey leg")) {
			if (attr.equals("type")) {
				text = "Leg Type";
			} else if (attr.equals("use")) {
				text = "Leg Use";
			} else if (attr.equals("distanceRate")) {
				text = "Distance Rate";
			} else if (attr.equals("timeRate")) {
				text = "Travelling Time Rate";
			}
		} else {
			if (attr.equals("type")) {
				text = "Stop Type";
			} else if (attr.equals("timeRate")) {
				text = "Site Rate";
			}
		}
		
		return text + " ...";
	}
	
	/**
	 * Returns the cached value for the attribute, or null when it is unset or the attribute is not
	 * listed.
	 */
	public String	getAttrValue(String attr, String qualifier)
	{
		String value = null;
		
		if (qualifier.equals("journey leg")) {
			if (attr.equals("type")) {
				value = _journeyLegType;
			} else if (attr.equals("use")) {
				value = _journeyLegUse;
			} else if (attr.equals("distanceRate")) {
				value = _journeyLegDistanceRate;
			} else if (attr.equals("timeRate")) {
				value = _journeyLegTimeRate;
			}
		} else {
			if (attr.equals("type")) {
				value = _journeyStopType;
			} else if (attr.equals("timeRate")) {
				value = _journeyStopTimeRate;
			}
		}
		
		return value;
	}

	/**
	 * The action "Requested" marks the launch; the result is handled under UPGRADE_REQUEST_CODE.
	 */
	protected void	openUpgradePage()
	{
		Intent intent = new Intent().setClass(this, UpgradePage.class);
		intent.setAction("Requested");
		
		startActivityForResult(intent, UPGRADE_REQUEST_CODE);
	}

	protected void	restoreTransactions()
	{
		// Only logs when the transaction manager reports that no restore has happened yet.
		if (!TransactionManager.haveRestoredTransactions(this)) {
			Log.i("PhoneTrack", "Checking purchase history");
		}
	}

	/**
	 * Billing support enables the market upgrade button after a restore check.
	 */
	public void		onBillingChecked(boolean supported)
	{
		if (supported) {
			restoreTransactions();
			findViewById(R.id.MarketUpgradeButton).setEnabled(true);
		}
	}

	public void		onPurchaseStateChanged(String itemId, Transaction.PurchaseState state)
	{
		Log.i("PhoneTrack", "onPurchaseStateChanged() itemId: " + itemId);
	}

	public void		onRequestPurchaseResponse(String itemId, BillingRequest.ResponseCode response)
	{}

	/**
	 * On connect, registers the local messenger with the recorder; its replies arrive in
	 * IncomingHandler. A disconnect clears only the remote messenger and leaves _isBound set, so
	 * onPause still unbinds.
	 */
	protected ServiceConnection _serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			_remoteMessenger = new Messenger(service);
			try {
				Message msg = Message.obtain(null, Recorder.REGISTER_MESSAGE_TYPE);
				msg.replyTo = _localMessenger;
				_remoteMessenger.send(msg);
			} catch (RemoteException e) {}
		}

		public void onServiceDisconnected(ComponentName className) {
			_remoteMessenger = null;
		}
	};

	protected BroadcastReceiver _serviceEventReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Recorder broadcasts carry their kind in "eventType"; an intent without it is
			// ignored.
			String event = intent.getStringExtra("eventType");
			if (event != null) {
				if (event.equals("STARTED_RECORDING")) {
					// Binds only when the recorder reports itself active; the view refresh then
					// shows the stop button.
					if (PhoneTrack.recorderIsActive()) {
						bindToRecorder();
						setVisibilityOfRecorderViews();
					}
				} else if (event.equals("STOPPED_RECORDING")) {
					setVisibilityOfRecorderViews();
				} else if (event.equals("BEGIN_JOURNEY_LEG")) {
					_journeyLegIsActive = true;
					setVisibilityOfRecorderViews();

					// When a leg begins, the shown type follows it; the toggle also persists the
					// mode.
					if (_journeyPartTypeDisplayMode != DISPLAY_JOURNEY_LEG_TYPE) {
						toggleJourneyPartTypeDisplayMode();
					}

					if (_promptForJourneyLegAttrs) {
						openJourneyLegAttrs();
					}
				} else if (event.equals("NEW_JOURNEY_LEG")) {
					_journeyLegIsActive = false;
					setVisibilityOfRecorderViews();

					// A new leg means a stop has started, so the stop type is shown and the stop
					// attribute page optionally opens.
					if (_journeyPartTypeDisplayMode != DISPLAY_JOURNEY_STOP_TYPE) {
						toggleJourneyPartTypeDisplayMode();
					}

					if (_promptForJourneyStopAttrs) {
						openJourneyStopAttrs();
					}
				} else if (event.equals("JOURNEY_PROGRESS")) {
					// A progress event implies a leg in progress, which also covers a resume that
					// missed the begin event.
					if (!_journeyLegIsActive) {
						_journeyLegIsActive = true;
						setVisibilityOfRecorderViews();
					}

					// Copies the figures into the shared static JourneyProgress before the meters
					// read them.
					JourneyProgress.extract(intent.getExtras());
					for (int i = 0; i < 2; ++i) {
						_meters[i].refresh();
					}
				}
			}
		}
	};

	/**
	 * Handles direct replies from the bound recorder; any other message goes to the default
	 * handler.
	 */
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Journey leg begun
			if (msg.what == Recorder.JOURNEY_LEG_IS_ACTIVE) {
				_journeyLegIsActive = true;
				setVisibilityOfRecorderViews();
			} else {
				super.handleMessage(msg);
			}
		}
	}

	/**
	 * A text display bound to one preference key that names the quantity it shows. Its context
	 * menu chooses among the quantities in the id map, and refresh formats the current
	 * JourneyProgress figure for that quantity.
	 */
	protected class Meter
	{
		protected String						_name							= null;
		protected String						_quantity						= null;
		protected TreeMap<Integer, String>		_menuIdQuantityMap				= null;
		
		protected FrameLayout					_frameLayout					= null;
		protected TextViewWithContext			_textView						= null;
		
		protected Meter(String name)
		{
			super();
			
			_name = name;
			
			// Sorted by resource id; showContextMenu scans it for the entry whose quantity matches
			// the current one.
			_menuIdQuantityMap = new TreeMap< Integer, String >();
			_menuIdQuantityMap.put(R.id.JourneyLegTime_HH_MM_SS_MenuItem,		"JourneyLegTime_HH_MM_SS");
			_menuIdQuantityMap.put(R.id.JourneyLegTime_h_mMenuItem,				"JourneyLegTime_h_m");
			_menuIdQuantityMap.put(R.id.JourneyLegDistanceMenuItem,				"JourneyLegDistance");
			_menuIdQuantityMap.put(R.id.OdometerMenuItem, 						"Odometer");
			_menuIdQuantityMap.put(R.id.SpeedMenuItem, 							"Speed");
			_menuIdQuantityMap.put(R.id.AverageSpeedMenuItem, 					"AverageSpeed");
			_menuIdQuantityMap.put(R.id.JourneyLegDistanceChargeMenuItem,		"JourneyLegDistanceCharge");
			_menuIdQuantityMap.put(R.id.JourneyLegTimeChargeMenuItem,			"JourneyLegTimeCharge");
			_menuIdQuantityMap.put(R.id.JourneyLegChargeMenuItem,				"JourneyLegCharge");
			_menuIdQuantityMap.put(R.id.LatitudeMenuItem, 						"Latitude");
			_menuIdQuantityMap.put(R.id.LongitudeMenuItem, 						"Longitude");
			_menuIdQuantityMap.put(R.id.AltitudeMenuItem, 						"Altitude");
			_menuIdQuantityMap.put(R.id.HeadingMenuItem, 						"Heading");
		}
		
		protected String		getName()
		{
			return _name;
		}
		
		protected String 		getQuantity()
		{
			return _quantity;
		}
		
		protected void 			setQuantity(String quantity)
		{
			_quantity = quantity;
		}

		protected void          initLayout(int aMeterId)
		{
			_frameLayout = (FrameLayout)findViewById(aMeterId);
			_textView = (TextViewWithContext)_frameLayout.findViewById(R.id.MeterText);
			
			// Registered so a long press on the text raises the quantity menu.
			Main.this.registerForContextMenu(_textView);
		}
		
		protected void 			setVisibility(int value)
		{
			_frameLayout.setVisibility(value);
		}

		protected boolean 		showContextMenu(Menu menu, View view)
		{
			if (view == _textView)
			{
				getMenuInflater().inflate(R.menu.meter_context, menu);
				
				Integer selectedItem = null;
				
				for (Map.Entry<Integer, String> entry : _menuIdQuantityMap.entrySet())
				{
					if (entry.getValue().equals(_quantity))
					{
						selectedItem = entry.getKey();
						break;
					}
				}
				
				if (selectedItem != null)
				{
					menu.findItem(selectedItem).setChecked(true);
				}
				
				return true;
			}
			
			return false;
		}
		
		/**
		 * Claims the item only when its own text view raised the menu and the id maps to a
		 * quantity. Storing under the meter's name fires the listener, which sets the same
		 * quantity again.
		 */
		protected boolean 		onContextItemSelected(MenuItem item, ContextMenuInfo contextMenuInfo)
		{
			if (_textView.isContextView(contextMenuInfo))
			{
				String quantity = _menuIdQuantityMap.get(item.getItemId());
				
				if (quantity != null)
				{	
					item.setChecked(item.isChecked());
					_quantity = quantity;
					
					updateState(_name, quantity);
					
					for (int i = 0; i < 2; ++i)
					{
						_meters[i].refresh();
					}
					
					return true;
				}
			}
			
			return false;
		}
		
		/**
		 * _quantity must be set first; refreshPreferences always supplies a default. Null speed,
		 * altitude or bearing show as 0, and an unknown quantity leaves the text empty.
		 */
		public void refresh()
		{
			Float		speed = JourneyProgress._speed != null ? JourneyProgress._speed : 0.0f;
			Float 		altitude = JourneyProgress._altitude != null ? JourneyProgress._altitude : 0.0f;
			Float		heading = JourneyProgress._bearing != null ? JourneyProgress._bearing : 0.0f;
			String 		text = null;
			
			if (_quantity.equals("JourneyLegTime_HH_MM_SS"))
			{
				// _time counts seconds: 3725 gives 1, 2 and 5, shown as "1:02:05".
				int hours = (int)(JourneyProgress._time / 3600L);
				int minutes = (int)((JourneyProgress._time % 3600L) / 60L);
				int seconds = (int)(JourneyProgress._time % 60L);
				
				text = String.format("%d:%02d:%02d", hours, minutes, seconds); 
			}
			else if (_quantity.equals("JourneyLegTime_h_m"))
			{
				// Adding 30 seconds rounds to the nearest minute: 3599 becomes 3629, giving "1h
				// 0min", and 89 becomes 119, giving "0h 1min".
				int hours = (int)((JourneyProgress._time + 30L) / 3600L);
				int minutes = (int)(((JourneyProgress._time + 30L) % 3600L) / 60L);
				
				text = String.format("%dh %dmin", hours, minutes); 
			}
			else if (_quantity.equals("JourneyLegDistance"))
			{
				// Converted by the factor for the chosen distance unit, with the unit suffix
				// appended; the odometer below gets no suffix.
				float conversionFactor = Units.distanceConversionFactor(_preferencesAccessor.getDistanceUnits(false));

				text = _distanceFormat.format(JourneyProgress._distance * conversionFactor) + _preferencesAccessor.getDistanceUnits(true);
			}
			else if (_quantity.equals("Odometer"))
			{
				float conversionFactor = Units.distanceConversionFactor(_preferencesAccessor.getDistanceUnits(false));

				text = _distanceFormat.format(JourneyProgress._odometer * conversionFactor);
			}
			else if (_quantity.equals("Speed"))
			{
				float conversionFactor = Units.speedConversionFactor(_preferencesAccessor.getDistanceUnits(false));
				
				text = _speedFormat.format(speed * conversionFactor) + Units.speedUnit(_preferencesAccessor.getDistanceUnits(false));
			}
			else if (_quantity.equals("AverageSpeed"))
			{			
				float conversionFactor = Units.speedConversionFactor(_preferencesAccessor.getDistanceUnits(false));
				// A zero time gives 0, which avoids a division by zero.
				float averageSpeed = (JourneyProgress._time > 0) ? JourneyProgress._distance / JourneyProgress._time : 0;
				
				text = _speedFormat.format(averageSpeed * conversionFactor) + Units.speedUnit(_preferencesAccessor.getDistanceUnits(false));
			}
			else if (_quantity.equals("JourneyLegDistanceCharge"))
			{
				float charge = 0;
				
				// Looks up the pair for the selected rate label and parses its second value, which
				// must be a number. For example 10 converted units at a rate of 0.45 gives 4.5,
				// shown as "4.50" after the currency symbol.
				if (_journeyLegDistanceRate != null && _journeyLegDistanceRate.length() > 0)
				{
					float conversionFactor = Units.distanceConversionFactor(_preferencesAccessor.getDistanceUnits(false));
					
					DatabaseAccessor 	databaseAccessor = new DatabaseAccessor(Main.this);     		
					
					String 				money = databaseAccessor.getAttrPairSndValue("distanceRate",
																					 "journey leg",
																		    		 _journeyLegDistanceRate);
					// The rate is stored as a string in the database and parsed here. A rate whose
					// pair has gone charges nothing.
					if (money != null)
						charge = JourneyProgress._distance * conversionFactor * Float.parseFloat(money);

					databaseAccessor.close();
				}

				text = LocaleSpecific.getCurrencySymbol() + _amountFormat.format(charge);
			}
			else if (_quantity.equals("JourneyLegTimeCharge"))
			{
				float charge = 0;
				
				if (_journeyLegTimeRate != null && _journeyLegTimeRate.length() > 0)
				{
					DatabaseAccessor 	databaseAccessor = new DatabaseAccessor(Main.this);     		
					
					String 				money = databaseAccessor.getAttrPairSndValue("timeRate",
																					 "journey leg",
																		    		 _journeyLegTimeRate);
					if (money != null)
						charge = (JourneyProgress._time / 3600.0f) * Float.parseFloat(money);

					databaseAccessor.close();
				}
				
				text = LocaleSpecific.getCurrencySymbol() + _amountFormat.format(charge);
			}
			else if (_quantity.equals("JourneyLegCharge"))
			{
				// Sums both charges with one accessor; a missing rate adds 0.
				float charge = 0;
				DatabaseAccessor 	databaseAccessor = new DatabaseAccessor(Main.this);     		
					
				if (_journeyLegDistanceRate != null && _journeyLegDistanceRate.length() > 0)
				{
					float conversionFactor = Units.distanceConversionFactor(_preferencesAccessor.getDistanceUnits(false));
					
					String 				money = databaseAccessor.getAttrPairSndValue("distanceRate",
																					 "journey leg",
																		    		 _journeyLegDistanceRate);
					if (money != null)
						charge = charge + (JourneyProgress._distance * conversionFactor * Float.parseFloat(money));
				}
				
				if (_journeyLegTimeRate != null && _journeyLegTimeRate.length() > 0)
				{
					String 				money = databaseAccessor.getAttrPairSndValue("timeRate",
																					 "journey leg",
																		    		 _journeyLegTimeRate);
					if (money != null)
						charge = charge + ((JourneyProgress._time / 3600.0f) * Float.parseFloat(money));
				}
				
				databaseAccessor.close();
				
				text = LocaleSpecific.getCurrencySymbol() + _amountFormat.format(charge);
			}
			else if (_quantity.equals("Altitude"))
			{
				float conversionFactor = Units.elevationConversionFactor(_preferencesAccessor.getDistanceUnits(false));
				
				text = _altitudeFormat.format(altitude * conversionFactor) + Units.elevationUnit(_preferencesAccessor.getDistanceUnits(false));
			}
			else if (_quantity.equals("Latitude"))
			{
				text = Nav.formatLatLong(JourneyProgress._lat, true);
			}
			else if (_quantity.equals("Longitude"))
			{
				text = Nav.formatLatLong(JourneyProgress._long, false);
			}
			else if (_quantity.equals("Heading"))
			{
				// The pattern rounds and appends a degree sign: 87.6 shows as "88°".
				text = _headingFormat.format(heading);
			}
			
			_textView.setText((text != null) ? text : "");
		}
	}
	
	// Journey progress information broadcast by the recorder, shared by all meters.
	public static class JourneyProgress
	{
		/**
		 * The meters treat _time as seconds. The boxed Float fields are null when a broadcast
		 * lacked them, and every meter and activity instance reads these same static values.
		 */
		public static double _lat = 0.0;
		public static double _long = 0.0;
		public static long _time = 0;
		public static Float _altitude = 0.0f;
		public static float _distance = 0.0f;
		public static float _odometer = 0.0f;
		public static Float _speed = 0.0f;
		public static Float _bearing = 0.0f;

		// Helper to insert the fields into a Bundle...
		public static void insert(Bundle bundle) {
			// Nullable fields are written only when present, so extract can restore them as null.
			bundle.putLong("time", _time);
			bundle.putDouble("latitude", _lat);
			bundle.putDouble("longitude", _long);
			if (_altitude != null) {
				bundle.putFloat("altitude", _altitude);
			}
			bundle.putFloat("distance", _distance);
			bundle.putFloat("odometer", _odometer);
			if (_speed != null) {
				bundle.putFloat("speed", _speed);
			}
			if (_bearing != null) {
				bundle.putFloat("bearing", _bearing);
			}
		}

		/**
		 * Missing primitive keys become 0 and missing nullable ones become null, mirroring insert.
		 */
		public static void extract(Bundle bundle) {
			_time = bundle.getLong("time", 0);
			_lat = bundle.getDouble("latitude", 0);
			_long = bundle.getDouble("longitude", 0);
			_altitude = bundle.containsKey("altitude") ? bundle.getFloat("altitude", 0) : null;
			_distance = bundle.getFloat("distance", 0);
			_odometer = bundle.getFloat("odometer", 0);
			_speed = bundle.containsKey("speed") ? bundle.getFloat("speed", 0) : null;
			_bearing = bundle.containsKey("bearing") ? bundle.getFloat("bearing", 0) : null;
		}
	}
		
	/**
	 * A gallery of choices for one journey attribute, the one named by _value such as
	 * "journeyLegUse". The slider's own _name is the preference key that stores which attribute it
	 * shows.
	 */
	protected class AttrSlider
	{
		protected String				_name								= null;
		protected String				_value								= null;
		
		protected Gallery            	_gallery							= null;
		protected GalleryAdapter        _galleryAdapter						= null;
		protected GalleryListener       _galleryListener					= null;
		
		protected AttrSlider(String name)
		{
			super();
			
			_name = name;
		}
		
		protected String getName()
		{
			return _name;
		}
		
		protected String getValue()
		{
			return _value;
		}
		
		/**
		 * Renaming the adapter makes its next refresh load choices for the new attribute; before
		 * initLayout there is no adapter to rename.
		 */
		protected void setValue(String value)
		{
			_value = value;
			
			if (_galleryAdapter != null)
			{
				_galleryAdapter.setName(value);
			}
		}
		
		/**
		 * _value is still null when this first runs, so the adapter starts empty.
		 */
		protected void 	initLayout(int aGalleryId, Context context)
		{
	        _gallery = (Gallery)findViewById(aGalleryId);

	        _galleryListener = new GalleryListener();
	        
		    _gallery.setOnItemSelectedListener(_galleryListener);

	        _galleryAdapter = new GalleryAdapter(_value, context);

		    _gallery.setAdapter(_galleryAdapter);
		    
		    registerForContextMenu(_gallery);
		}
		
		protected boolean showContextMenu(Menu menu, View view)
		{
			if (view == _gallery)
			{
				getMenuInflater().inflate(R.menu.attr_slider_context, menu);
				
				Integer selectedItem = null;
				
				// Checks the menu item for the attribute currently shown; an unlisted value leaves
				// none checked.
				if (_value.equals("journeyLegType"))
				{
					selectedItem = R.id.JourneyLegTypeMenuItem;
				}
				else if (_value.equals("journeyLegUse"))
				{
					selectedItem = R.id.JourneyLegUseMenuItem;
				}
				else if (_value.equals("journeyLegDistanceRate"))
				{
					selectedItem = R.id.JourneyLegDistanceRateMenuItem;
				}
				else if (_value.equals("journeyLegTimeRate"))
				{
					selectedItem = R.id.JourneyLegTimeRateMenuItem;
				}
				else if (_value.equals("journeyStopType"))
				{
					selectedItem = R.id.JourneyStopTypeMenuItem;
				}
				else if (_value.equals("journeyStopTimeRate"))
				{
					selectedItem = R.id.JourneyStopTimeRateMenuItem;
				}
				
				if (selectedItem != null)
				{
					menu.findItem(selectedItem).setChecked(true);
				}
				
				return true;
			}
			
			return false;
		}
		
		protected boolean onContextItemSelected(MenuItem item, ContextMenuInfo contextMenuInfo)
		{
			// Claims the item only when the long-pressed view belongs to its own gallery.
			AdapterContextMenuInfo adapterContextMenuInfo = (AdapterContextMenuInfo)contextMenuInfo;
			View targetView = adapterContextMenuInfo.targetView;
			
			if (targetView.getParent() == _gallery)
			{
				String name = null;
				
				switch (item.getItemId())
				{
					case R.id.JourneyLegTypeMenuItem:
						name = "journeyLegType";
						break;	
					
					case R.id.JourneyLegUseMenuItem:
						name = "journeyLegUse";
						break;
					
					case R.id.JourneyLegDistanceRateMenuItem:
						name = "journeyLegDistanceRate";
						break;
					
					case R.id.JourneyLegTimeRateMenuItem:
						name = "journeyLegTimeRate";
						break;
					
					case R.id.JourneyStopTypeMenuItem:
						name = "journeyStopType";
						break;
							
					case R.id.JourneyStopTimeRateMenuItem:
						name = "journeyStopTimeRate";
						break;
				}
				
				if (name != null)
				{
					item.setChecked(item.isChecked());
					
					// Storing under the slider's key fires the listener, which calls setValue and
					// refresh, reloading the gallery.
					setValue(name);
					updateState(_name, _value);
					
					return true;
				}
			}
			
			return false;
		}
		
		/**
		 * Reloads the choices and reselects the current value; the selection is null only while
		 * the adapter has never had a name.
		 */
		protected void		refresh()
		{
			_galleryAdapter.refresh();
			_galleryAdapter.notifyDataSetChanged();

			if (_galleryAdapter.getSelection() != null) {
				_gallery.setSelection(_galleryAdapter.getSelection().intValue());
			}
		}
	}
	
	/**
	 * _ignore skips the first onItemSelected callback, so the initial selection does not write
	 * back. After that, each selection stores the chosen label under the attribute key.
	 */
	public class GalleryListener implements AdapterView.OnItemSelectedListener    	
	{
	    protected boolean _ignore 	= true;
	    
	    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	    {
	        GalleryAdapter 	adapter = (GalleryAdapter)parent.getAdapter();
	        
	        if (!_ignore)
	        {
	        	// Position 0 is the unspecified label; it is stored as null, which updateState
	        	// turns into removing the key.
	        	updateState(adapter.getName(), (position != 0) ? adapter.getString(position) : null);
	        }
	        else
	        {
	        	_ignore = false;
	        }
	    }

	    public void onNothingSelected(AdapterView<?> parent)
	    {}
	}
	
	/**
	 * Supplies gallery items for the attribute named by _name, with the unspecified label first
	 * and the current value's position as the selection.
	 */
	protected class GalleryAdapter extends BaseAdapter
	{
		String			       _name			= null;
		Context				   _context			= null;
		protected LayoutInflater _inflater     			= null;
		protected ArrayList<String> _choices 		   	= null;
		protected Integer       _selectedItem   		= null;
		
		protected GalleryAdapter(String name, Context context)
		{
			super();

			_name = name;
			_context = context;

			_inflater = LayoutInflater.from(context);
			
			getItems(context);
		}
		
		protected String getName() { return _name; }
		protected void setName(String name) {_name = name; }
		
		public void refresh()
		{
			getItems(_context);
		}
	
		/**
		 * For "journeyLegUse", the attribute is "use" and the qualifier "journey leg". Rates take
		 * column 1 of each pair, and other attributes take their stored range. The unspecified
		 * label goes first, then the current value is looked up: with choices [A, B] and value "C"
		 * the list becomes [label, A, B, C] and the selection is 3. A null or empty value selects
		 * 0, and a null name leaves everything unchanged.
		 */
		protected void getItems(Context context)
		{
			if (_name != null) {
				String attr = getAttrName(_name);
				String qualifier = getAttrQualifier(_name);
				
				DatabaseAccessor databaseAccessor = new DatabaseAccessor(context);     		

				if (attr.equals("distanceRate") || attr.equals("timeRate")) {
					_choices = new ArrayList<String>();

					Cursor cursor = databaseAccessor.getAttrPairRangeCursor(attr, qualifier);

					if (cursor.moveToFirst()) {
						do {
							_choices.add(cursor.getString(1));
						} while (cursor.moveToNext());
					}

					databaseAccessor.closeCursor(cursor);
				} else {
					_choices = databaseAccessor.getAttrRange(attr, qualifier);
				}

				databaseAccessor.close();

				_choices.add(0, getUnspecifiedAttrText(attr, qualifier));

				String value = getAttrValue(attr, qualifier);
				if (value != null && value.length() == 0) {
					value = null;
				}

				Integer selectedItem = null;
				boolean  found = false;

				// The loop does not break, so a repeated label selects its last occurrence.
				for (int i = 0; i < _choices.size(); ++i) {
					String str = _choices.get(i);
					if (value != null && value.equals(str)) {
						selectedItem = i;
						found = true;
					}
				}

				if (value != null && !found) {
					_choices.add(value);
				}

				if (value != null) {
					_selectedItem = (found != false) ? selectedItem : _choices.size() - 1;
				} else {
					_selectedItem = 0;
				}
			}
		}

		public Integer		getSelection() {
			return _selectedItem;
		}
		
		@Override
		public int 			getCount()
		{
			return (_choices != null) ? _choices.size() : 0;
		}
	
		@Override
		public Object 		getItem(int position)
		{
			// The item is just its position; getString returns the label.
			return position;
		}
		
		public String 		getString(int position)
		{
			return (_choices != null) ? _choices.get(position) : null;
		}
	
		@Override
		public long 		getItemId(int position)
		{
			return position;
		}
	
		@Override
		public View 		getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder		viewHolder;
			
			if (convertView == null)
			{
				// With three items, position 0 uses 'L', 1 uses 'M' and 2 uses 'R'.
				int galleryItemId =getCount() > 1
						? position == 0
							? UI.getGalleryItemId('L')
							: position == getCount() - 1
								? UI.getGalleryItemId('R')
								: UI.getGalleryItemId('M')
						: UI.getGalleryItemId('N');
				
				convertView = _inflater.inflate(galleryItemId, null);
				
				viewHolder = new ViewHolder();	            
				viewHolder.text = (TextView)convertView.findViewById(R.id.text1);
	            
				convertView.setTag(viewHolder);
			}
			else
			{
				viewHolder = (ViewHolder)convertView.getTag();
			}
			
			viewHolder.text.setText(_choices.get(position));
			
			return convertView;
		}
		
	    final class ViewHolder
	    {
	    	TextView text;
	    }
	}

}
