/*
 * Preference entry that, when clicked, starts the backup page activity through the context given
 * at construction, so the backup screen opens from a settings list.
 */
package co.uk.synedex.android.phonetrack;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.util.AttributeSet;

public class BackupDatabasePreference extends Preference {
	private Context _context = null;
	
	public BackupDatabasePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		_context = context;
	}
	
	@Override
	protected void onClick() {
		openBackupDatabasePreferencePage();
	}
	
	public void openBackupDatabasePreferencePage() {
		Intent i = new Intent().setClass(_context, BackupDatabasePreferencePage.class);
		_context.startActivity(i);
	}
}
