package co.uk.synedex.android.phonetrack;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**************************************************************************
 * FileUtils
 **************************************************************************/
public class FileUtils
{
	public static final String extPathName =
		"/Android/data/co.uk.synedex.android.phonetrack/files";

	/**
	 * Before Lollipop this returns the fixed path under the external storage root without checking
	 * that it exists. From Lollipop it uses getExternalFilesDir if that volume is mounted.
	 * Otherwise it falls back to internal storage.
	 */
	public static String applicationDirectory(Context context)
	{
		// Below Lollipop use the fixed path on external storage, otherwise
		// use the external files directory if it is mounted
		boolean isExternalStorageAvailable = false;
		String extStoreState = Environment.getExternalStorageState();
		if (extStoreState.equals(Environment.MEDIA_MOUNTED))
		{
			File filesDir = context.getExternalFilesDir(null);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			{
				File extStorageDirectory = Environment.getExternalStorageDirectory();
				return extStorageDirectory.getAbsolutePath() + extPathName;
			}
			else
			{
				if (Environment.getExternalStorageState(filesDir).equals(Environment.MEDIA_MOUNTED))
				{
					isExternalStorageAvailable = true;
				}
			}
			if(isExternalStorageAvailable)
			{
				return filesDir.getAbsolutePath();
			}
		}
		return context.getFilesDir().getAbsolutePath();
	}
	/**
	 * Creates the file and its parents only if the first path component already exists, e.g.
	 * "/sdcard" for "/sdcard/a/b.txt". A relative path or one without a second slash gives false.
	 */
	public static boolean ensureFileExists(String filePath) {
		File file = new File(filePath);
		if(file.exists()) return true;

		// Check that the directory structure above the file exists
		int slashIdx = filePath.indexOf('/', 1);
		if(slashIdx < 1) return false;

		String prefix = filePath.substring(0, slashIdx); // e.g. /Android or whatever
		File prefixFile = new File(prefix);
		if(!prefixFile.exists()) return false;

		File dir = file.getParentFile();
		dir.mkdirs(); // Fairly innocuous so ignore return value

		try {
			return file.createNewFile();
		}
		catch(IOException e)
		{
			Log.w("PhoneTrack", "File creation failed", e);
			return false;
		}
	}
}
