/*
 * Holds process-wide package and device details in static fields filled by fetch, which must run
 * before they are read; FeatureSet compares licences against deviceId. isValid reports whether the
 * package and device fields are set, without checking deviceId. logBatteryLevel reads the sticky
 * battery broadcast.
 */
package co.uk.synedex.android.phonetrack;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;

public class Info {
	
	public static String packageName = null;
	public static String packageVersion = null;
	public static String storagePath = null;
	public static String androidVersion = null;
	public static String deviceManufacturer = null;
	public static String deviceModel = null;
	public static String deviceId = null;
	
	
	public static void fetch(Context context) {
		// Snag the package name and version
		PackageManager pm = context.getPackageManager();
		// A failure here leaves the remaining fields null, so isValid returns false, but deviceId
		// is still read after the try.
		try {
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			packageName = pi.packageName;
			packageVersion = pi.versionName;
			storagePath = context.getFilesDir().getAbsolutePath();
			
			// Fetch device details
			androidVersion = Build.VERSION.RELEASE;
			deviceManufacturer = Build.MANUFACTURER;
			deviceModel = android.os.Build.MODEL;			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Device identifier
		deviceId = Settings.Secure.getString(
			context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	public static boolean isValid() {
		return packageName != null
			&& packageVersion != null
			&& storagePath != null
			&& androidVersion != null
			&& deviceManufacturer != null
			&& deviceModel != null;
	}
	
	public static void logBatteryLevel(Context context) {
		if(Logger.isEnabled(2, context)) {
			// Passing a null receiver just returns the current sticky ACTION_BATTERY_CHANGED
			// intent without registering anything.
			Intent batteryIntent =
				context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
			// Level over scale as a percentage: level 45 of scale 50 gives 90, truncated to an int
			// when logged.
			float batteryPct = (float)level / (float)scale * 100.0f;
			Logger.log("Battery level: " + (int)batteryPct + "%", Logger.USAGE);
		}
	}

}
