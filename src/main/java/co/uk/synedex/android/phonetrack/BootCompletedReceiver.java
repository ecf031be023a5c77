package co.uk.synedex.android.phonetrack;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

/**
 * Starts the recorder and/or uploader after boot, each only if its own preference is set. The two
 * are independent.
 */
public class BootCompletedReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			PreferencesAccessor preferencesAccessor = new PreferencesAccessor(context);
			if (preferencesAccessor.getBoolean("startRecorderOnBoot")) {
				startRecorder(context);
			}
			if (preferencesAccessor.getBoolean("startUploaderOnBoot")) {
				startUploader(context);
			}
		} else {
			Log.e("PhoneTrack", "Unexpected intent " + intent.toString());
		}
	}
	
	private void startRecorder(Context context) {
		Intent i = new Intent("co.uk.synedex.android.phonetrack.START_RECORDING");
		// The explicit class name targets this app's service directly, and the custom action tells
		// it what to do.
		i.setClassName(context.getPackageName(), Recorder.class.getName());
		// startService returns null when no matching service exists. That case is logged rather
		// than thrown. From Android O the app is in the background here, so the Recorder, which
		// goes foreground, is started as a foreground service.
		if (((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? context.startForegroundService(i) : context.startService(i)) == null) {
			Logger.log("BootCompletedReceiver: Could not start recorder", Logger.ERROR);
		}
	}

	private void startUploader(Context context) {
		Intent i = new Intent("co.uk.synedex.android.phonetrack.START_UPLOADING");
		i.setClassName(context.getPackageName(), Uploader.class.getName());
		// From Android O a service can't be started from the background: the failure is logged.
		try {
			if (context.startService(i) == null) {
				Logger.log("BootCompletedReceiver: Could not start uploader", Logger.ERROR);
			}
		} catch (IllegalStateException e) {
			Logger.log("BootCompletedReceiver: Could not start uploader", Logger.ERROR);
		}
	}
}
