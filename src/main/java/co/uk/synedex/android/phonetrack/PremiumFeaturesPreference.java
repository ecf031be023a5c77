package co.uk.synedex.android.phonetrack;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * This class is a preference wrapper around the premium features page.
 * 
 */
public class PremiumFeaturesPreference extends Preference {
	
	private Context _context;
	
	/** Constructor. */
	public PremiumFeaturesPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Kept so the click can start the activity from the context the preference was created
		// with.
		_context = context;		
	}
	/** Called when the preference is clicked. */
	@Override protected void onClick() {		
		openPremiumFeatures();
	}
	
	/** Open the premium features page. */
	public void openPremiumFeatures(){
	
		// Opens PremiumFeatures without waiting for a result, so its result code is not received
		// here.
		Intent intent = new Intent().setClass(_context, PremiumFeatures.class);
		_context.startActivity(intent);		
	}
}
