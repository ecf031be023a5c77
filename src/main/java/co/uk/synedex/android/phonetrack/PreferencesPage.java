package co.uk.synedex.android.phonetrack;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import java.text.DecimalFormat;

/**
* Contains the implementation of the PreferencesPage class, which is a UI component
* that displays and enables modification of all the preferences specified for the application.
* 
*
*/
public class PreferencesPage extends  PreferenceActivity {

	/**
	 * Set false in onCreate and never read or written elsewhere in this class.
	 */
	boolean _modified;
	private SharedPreferences _preferences = null;
	private SharedPreferences.OnSharedPreferenceChangeListener _preferencesChangeListener = null;
	/**
	 * Guards onPause so it only unregisters a listener that onResume actually registered.
	 */
	private boolean _preferencesChangeListenerRegistered = false;


	/** Render the given preferences page. */
	@Override protected void onCreate(Bundle savedInstanceState) {
		
		// Let the parent class take care of business.
		super.onCreate(savedInstanceState);
		
		PreferencesAccessor sp = new PreferencesAccessor(this);
		boolean isMinimal = sp.getBoolean("disableSettingsButton");	
		// The "disableSettingsButton" flag picks the reduced preference layout instead of the full
		// one.
		int id = (!isMinimal)?R.xml.preferences:R.xml.min_preferences;
		// Load either the full or the minimal preferences resource.
		addPreferencesFromResource(id);
		_modified = false;
	}

    @Override
	public void onResume() {		

		/* If the preferences have changed while the settings was
		 * open, recreate the activity.
		 */		
		super.onResume();
		// The flag is cleared before restarting, so the new instance's onResume does not restart
		// again.
		if(PhoneTrack.getPreferencesChangedFlag()){
			PhoneTrack.setPreferencesChangedFlag(false);
		
			// Recreate the activity.
			this.finish();
			Intent intent = new Intent().setClass(this, PreferencesPage.class);		
			this.startActivity(intent);
		}
		
		// Registered on every resume and removed in onPause, so at most one listener is active
		// while the page is visible.
		registerDependentPreferencesListener();
	}

    @Override
	public void onPause(){
		super.onPause();
	    if(this._preferencesChangeListenerRegistered){
	    	this._preferences.unregisterOnSharedPreferenceChangeListener(this._preferencesChangeListener);
	    	this._preferencesChangeListenerRegistered = false;
	    }
	}
		
    private void updateDependentPreferences(SharedPreferences prefs, String key){
		// The odometer is only recomputed from the counter when
		// PhoneTrack._distanceCounterChangeFlag is clear.
		if(key != null && key.equals("distanceCounter") && !PhoneTrack._distanceCounterChangeFlag){
			// Convert the distance counter from current units to metres.
			float factor = Units.distanceConversionFactor(prefs.getString("distanceUnits", ""));
			Float currentDistance = LocaleSpecific.parseFloat(prefs.getString("distanceCounter", "0"));  
			// Divides by the factor to get metres, e.g. 5.0 with a factor of 0.001 stores 5000
			// metres; an unparsable counter stores 0.
			float currentDistanceInMetres = (currentDistance != null) ? (currentDistance / factor) : 0;
		
			// Save the current value.
			SharedPreferences.Editor editor = prefs.edit();
			editor.putFloat("odometer", currentDistanceInMetres);
			editor.commit();
		}
		// The odometer in metres is the source of truth; the displayed counter is rebuilt from it
		// in the new units.
		if(key != null && key.equals("distanceUnits")){
			// Determine the new factor and convert the distance counter and persist.
			float factor = Units.distanceConversionFactor(prefs.getString("distanceUnits", ""));
			// Formats to one decimal place, e.g. 5000 metres times a factor of 0.000621 gives
			// "3.1".
			DecimalFormat df = new DecimalFormat("0.0"); 
		
			float currentDistanceInMetres = prefs.getFloat("odometer", 0);
			float distanceInNewUnits = factor * currentDistanceInMetres;

			SharedPreferences.Editor editor = prefs.edit();
			// This write fires the listener again with key "distanceCounter"; the flag stops it
			// recomputing the odometer from the rounded value.
			editor.putString("distanceCounter", df.format(distanceInNewUnits));
			PhoneTrack._distanceCounterChangeFlag = true;
			editor.commit();
			PhoneTrack._distanceCounterChangeFlag = false;

			// Recreate the activity.
			this.finish();
			Intent intent = new Intent().setClass(this, PreferencesPage.class);		
			// The page is restarted so the preference screen shows the rewritten counter text.
			this.startActivity(intent);			}
    }
    
	private void registerDependentPreferencesListener(){
		this._preferences = PreferenceManager.getDefaultSharedPreferences(this);
		this._preferencesChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener(){
			public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
				// Text colour is pushed to PhoneTrack as soon as it changes; every key then goes
				// on to the distance handling.
				if(key != null && key.equalsIgnoreCase("textColour"))
					PhoneTrack.setTextColour(prefs.getString("textColour", null));
				PreferencesPage.this.updateDependentPreferences(prefs, key);
			}
		};
			
		this._preferences.registerOnSharedPreferenceChangeListener(this._preferencesChangeListener);
		this._preferencesChangeListenerRegistered = true;	
	}
}
