/*
 * Settings screen with one button that backs up the database and one that cancels. backupDatabase
 * first makes sure a non-empty database password is stored. If none is stored, it generates one
 * with genDatabasePassword and raises the preferences-changed flag, then passes the stored
 * password to the backup call. The outcome is shown as a toast and the page closes either way.
 */
package co.uk.synedex.android.phonetrack;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.IOException;
import java.security.SecureRandom;

public class BackupDatabasePreferencePage extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.backup_database_preference);

		// Set up layout
		setContentView(R.layout.backup_database_preference);
		initLayout();		
	}

	protected void initLayout() {
		View.OnClickListener backupNowButtonListener = new View.OnClickListener() {
			public void onClick(View v) {
				String msg = backupDatabase() ? "Database backed up to SD card" : "Failed to backup database\nCheck SD card mounted";
				Toast.makeText(BackupDatabasePreferencePage.this, msg, Toast.LENGTH_SHORT).show();
				finish();
			}
		};
		
		View.OnClickListener cancelButtonListener = new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		};
		
		Button backupNowButton = (Button) findViewById(R.id.BackupNowButton);
		backupNowButton.setOnClickListener(backupNowButtonListener);
		
		Button cancelButton = (Button) findViewById(R.id.CancelButton);
		cancelButton.setOnClickListener(cancelButtonListener);
	}
	
	protected boolean backupDatabase() {
		PreferencesAccessor preferencesAccessor = new PreferencesAccessor(this);
		if (!preferencesAccessor.hasKey("databasePassword") || preferencesAccessor.getString("databasePassword").length() == 0) {
			SharedPreferences.Editor e = preferencesAccessor.getEditor();
			e.putString("databasePassword", genDatabasePassword());
			e.commit();
			PhoneTrack.setPreferencesChangedFlag(true);
		}
		try {
			// An IOException is logged and reported as a failure, which the button shows as the SD
			// card message.
			Database.backUp(preferencesAccessor.getString("databasePassword"), this);
		} catch (IOException e) {
			Logger.log(e.getMessage(), Logger.ERROR);
			return false;
		}
		return true;
	}
	
	protected String genDatabasePassword() {
		// Get a random seed value for the password
		SecureRandom secureRandom = null;
		long seed = 0;
		// If the named generator can't be obtained, a default SecureRandom supplies the seed
		// instead.
		try {
			secureRandom = SecureRandom.getInstance("SHA1PRNG");
			seed = secureRandom.nextLong();
		} catch (Exception e) {
			Logger.log("SecureRandom exception: " + e.getMessage(), Logger.ERROR);
			seed = new SecureRandom().nextLong();
		}
		
		// Convert to base-62
		byte[] str = new byte[8];
		// Eight base-62 digits are taken least significant first and written from the right. For
		// seed 62 the first digit is 0 and the seed drops to 1; the next digit is 1 and the rest
		// are 0, giving 00000010.
		for (int i = 0; i < 8; i++) {
			if (seed < 0) {
				seed = -seed;
			}
			int v = (int) (seed % 62);
			seed /= 62;
			if (v < 10) {
				v += 48; // 0-9
			} else if (v < 36) {
				v -= 10;
				v += 65; // A-Z
			} else {
				v -= 36;
				v += 97; // a-z
			}
			str[7 - i] = (byte) v;
		}
		// If the ASCII decoding throws, the error is logged and null is returned.
		String ret = null;
		try {
			ret = new String(str, 0, 8, "ASCII");
		} catch (Exception e) {
			Logger.log("String exception: " + e.getMessage(), Logger.ERROR);
		}
		return ret;
	}
}
