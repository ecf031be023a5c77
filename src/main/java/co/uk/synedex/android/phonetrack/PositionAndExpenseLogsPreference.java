/*
 * A settings entry that, when clicked, opens the log list activity using the context it was
 * created with.
 */
package co.uk.synedex.android.phonetrack;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.util.AttributeSet;

public class PositionAndExpenseLogsPreference extends Preference
{
	private Context _context;
	
	public PositionAndExpenseLogsPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		_context = context;
	}
	
    protected void onClick()
    {
		Intent intent = new Intent().setClass(_context, PositionAndExpenseLogs.class);
        _context.startActivity(intent);
    }
}
