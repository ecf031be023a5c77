/*
 * A settings entry that, when tapped, opens the database restore page as a new activity, started
 * from the context it was inflated with.
 */
package co.uk.synedex.android.phonetrack;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.util.AttributeSet;

public class RestoreDatabasePreference extends Preference
{
	private Context _context = null;
	
	public RestoreDatabasePreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		_context = context;
	}

	@Override
	protected void onClick()
	{
		openRestoreDatabasePreferencePage();
	}

	public void openRestoreDatabasePreferencePage()
	{
		Intent intent = new Intent().setClass(_context, RestoreDatabasePreferencePage.class);
		_context.startActivity(intent);
	}
}
