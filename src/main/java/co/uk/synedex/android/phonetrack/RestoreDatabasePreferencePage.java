/*
 * A settings screen that restores the database using the stored password. The restore button reads
 * the password, passes it to Database.restore, shows the outcome in a toast and closes. Cancel
 * just closes.
 */
package co.uk.synedex.android.phonetrack;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.IOException;

public class RestoreDatabasePreferencePage extends PreferenceActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.restore_database_preference);

		setContentView(R.layout.restore_database_preference);
		
		// initLayout looks up its buttons in this layout, so it has to run after setContentView.
		initLayout();
	}
	
	protected void initLayout()
	{
		View.OnClickListener restoreDatabase = new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// On any false return the failure toast shows, even when restoreDatabase has
				// already shown its own no-password toast.
				String msg = restoreDatabase() ? "Database restored from SD card" : "Failed to restore database\nCheck SD card mounted and correct password";
				Toast.makeText(RestoreDatabasePreferencePage.this, msg, Toast.LENGTH_SHORT).show();
				finish();
			}
		};

		View.OnClickListener cancel = new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				finish();
			}
		};

		Button restoreNowButton = (Button)findViewById(R.id.RestoreNowButton);
		restoreNowButton.setOnClickListener(restoreDatabase);
		
		Button cancelButton = (Button)findViewById(R.id.CancelButton);
		cancelButton.setOnClickListener(cancel);
	}
	
	/**
	 * Returns true only when a non-blank password is stored and Database.restore succeeds. A blank
	 * password, a false restore or an IOException gives false, and the IOException is logged.
	 */
	protected boolean restoreDatabase()
	{
		PreferencesAccessor preferencesAccessor = new PreferencesAccessor(this);
		
		try
		{
			String passwordString = preferencesAccessor.getString("databasePassword");
			
			if (passwordString == null || passwordString.trim().length() == 0)
			{
				Toast.makeText(RestoreDatabasePreferencePage.this, "No password set, please go back and set the password", Toast.LENGTH_SHORT).show();
				return false;
			}

			// The password is trimmed first, so spaces around the stored value are not passed on.
			if (!Database.restore(passwordString.trim(), this)) return false;
		}
		
		catch (IOException e)
		{
			Logger.log(e.getMessage(), Logger.ERROR);
			return false;
		}
		
		return true;
	}
}
