package co.uk.synedex.android.phonetrack;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import co.uk.synedex.android.phonetrack.InAppBilling.BillingCallbacks;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Application subclass that holds process-wide state as statics: locks, activity flags, background
 * processes and the current UI pages and tasks. The statics are set in onCreate, so the lock-based
 * accessors must not be called before it has run.
 */
public class PhoneTrack extends Application {

    public static final String TAG = "PhoneTrack";

    // The global context
    private static Context _context;

    // Notification builders for the recorder, uploader and GPS notifications
    public NotificationCompat.Builder recorderNotificationBuilder = null;
    public NotificationCompat.Builder uploaderNotificationBuilder = null;
    public NotificationCompat.Builder gpsNotificationBuilder = null;

    // The process that reverse geocodes waypoints
    public static GeocoderProcess _geocoderProcess;

    // The process that calculates estimated distances travelled
    public static EstimatedDistanceProcess _estimatedDistanceProcess;
    public static boolean _distanceCounterChangeFlag;

    // The process that uploads software diagnostics
    public static volatile DiagnosticsUploadProcess _diagnosticsUploadProcess;

    // Lock for accessing the database
    private static ReentrantReadWriteLock _databaseLock;

    // Lock for accessing any of the logs
    private static ReentrantLock _activeLogLock;

    // Lock for accessing _recorderIsActive
    private static ReentrantLock _recorderLock;

    // Recorder is active
    public static boolean _recorderIsActive;

    // The current active journey leg is in progress
    public static boolean _journeyLegInProgress;

    // An uploader is running
    public static boolean _uploaderExists;

    // Lock for accessing _uploaderIsActive
    private static ReentrantLock _uploaderLock;

    // Uploader is active
    private static boolean _uploaderIsActive;

    // Preferences have changed
    protected static boolean _preferencesChangedFlag;

    // The registration page
    protected static RegistrationPage _registrationPage;

    // The current registration task
    protected static RegistrationPage.RegistrationTask _registrationTask;

    // The log in page
    protected static LogInPage _logInPage;

    // The current log in task
    protected static LogInPage.LogInTask _logInTask;

    // The upgrade page
    protected static UpgradePage _upgradePage;

    // The current fetch licence task
    protected static UpgradePage.FetchLicenceTask _fetchLicenceTask;

    // Text colour
    protected static String _textColour;

    // Lock for accessing the geocoder process
    private static ReentrantLock _geocoderProcessLock;

    // A geocoder process stop is requested
    public static boolean _geocoderProcessStopRequested;

    // Lock for accessing the estimated distance process
    private static ReentrantLock _estimatedDistanceProcessLock;

    // An estimated distance process stop requested
    public static boolean _estimatedDistanceProcessStopRequested;

    // In app billing callbacks
    private BillingCallbacks _billingCallbacks = null;

    // Condition on the active log lock for no journey leg being in progress
    private static Condition _notJourneyLegInProgressCondition;

    /**
     * Order matters. The notification builders, default preferences and database must exist before
     * the background processes and services are started further down.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Kept so static code such as startDiagnosticsUploadProcess can reach a Context without
        // holding an Activity.
        _context = getApplicationContext();

        // Get information about the environment
        Info.fetch(this);

        // Create notification channels and builders for the recorder, uploader and GPS notifications
        createNotificationChannel();

        // Install the uncaught exception logger
        UncaughtExceptionLogger.use();

        // Load the default preference values (from preferences.xml)
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        // Retrieve the text colour
        PreferencesAccessor preferencesAccessor =
                new PreferencesAccessor(this);
        // This may still be null if the preference is absent; getTextColour maps null to
        // "default".
        _textColour = preferencesAccessor.getString("textColour");

        // If we do not already have the date/time of installation, record it
        if (!preferencesAccessor.hasKey("installDateTime")) {
            // Locale.US and UTC make the stored string stable across device settings, e.g.
            // "2020-01-31 14:05:09". The value is written only on the first run, since the hasKey
            // check guards it.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            long now = System.currentTimeMillis();
            String installDateTime = dateFormat.format(new Date(now));
            preferencesAccessor.putString("installDateTime", installDateTime);
        }

        // The schema must exist before the geocoder and distance processes start, since they are
        // created with this context straight after.
        DatabaseAccessor.createOrUpgrade(this);

        // Start the geocoder
        _geocoderProcessLock = new ReentrantLock();
        _geocoderProcessStopRequested = false;
        startGeocoderProcess();

        // Start the estimated distance calculator
        _estimatedDistanceProcessLock = new ReentrantLock();
        _estimatedDistanceProcessStopRequested = false;
        startEstimatedDistanceProcess();

        // The recorder and uploader locks must be assigned before the services are started below.
        // Otherwise recorderIsActive and the test-and-set methods would fail on a null lock.
        _recorderLock = new ReentrantLock();
        _recorderIsActive = false; // The recorder service is not active

        _uploaderExists = false;
        _uploaderLock = new ReentrantLock();
        _uploaderIsActive = false;

        // Restored from preferences so an in-progress leg survives a process restart. The other
        // flags always start false.
        _journeyLegInProgress = preferencesAccessor.getBoolean("journeyLegInProgress");

        // The process may be created in the background (after boot, say). From Android O the
        // Recorder, which goes foreground, is then started as a foreground service, and the
        // Uploader can't be started at all.
        if (preferencesAccessor.getBoolean("startRecorderOnBoot")) {
            Intent recordTracksIntent = new Intent("co.uk.synedex.android.phonetrack.START_RECORDING");
            recordTracksIntent.setClass(this, Recorder.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(recordTracksIntent);
            } else {
                startService(recordTracksIntent);
            }
        }
        if (preferencesAccessor.getBoolean("startUploaderOnBoot")) {
            Intent uploadTracksIntent = new Intent("co.uk.synedex.android.phonetrack.START_UPLOADING");
            uploadTracksIntent.setClass(this, Uploader.class);
            try {
                startService(uploadTracksIntent);
            } catch (IllegalStateException e) {
                Logger.log("PhoneTrack: Could not start uploader in the background", Logger.ERROR);
            }
        }
    }

    /**
     * Android normally does not call onTerminate on real devices, so this shutdown path cannot be
     * relied on. The estimated distance process is not stopped here.
     */
    @Override
    public void onTerminate() {
        stopGeocoderProcess();
        stopDiagnosticsUploadProcess();
        super.onTerminate();
    }

    // Return the global context
    public static Context context() { return _context; }

    /**
     * Create notification channels for the recorder, uploader and GPS notifications if
     * running Android 8 (API level 26) or above, and create the notification builders.
     */
    private void createNotificationChannel() {
        // Before API 26 there are no channels, so the builders are created without a channel ID in
        // the else branch.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager =
                    getSystemService(NotificationManager.class);

            String recorderNotificationChannelId =
                    getString(R.string.recorderNotificationChannelId);
            CharSequence recorderNotificationChannelName =
                    getString(R.string.recorderNotificationChannelName);
            // Low importance gives the ongoing recorder and uploader notifications no sound. The
            // GPS channel uses the default importance so it is more noticeable.
            int recorderImportance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel recorderNotificationChannel =
                    new NotificationChannel(recorderNotificationChannelId,
                            recorderNotificationChannelName, recorderImportance);

            String recorderNotificationChannelDescription =
                    getString(R.string.recorderNotificationChannelDescription);
            recorderNotificationChannel.setDescription(recorderNotificationChannelDescription);
            recorderNotificationChannel.enableVibration(false);
            recorderNotificationChannel.setLockscreenVisibility(
                    Notification.VISIBILITY_PUBLIC);

            // Creating a channel with an existing ID only updates its name and description.
            // Importance chosen here cannot be raised later by code.
            notificationManager.createNotificationChannel(recorderNotificationChannel);

            // The recorder notification
            recorderNotificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(),
                            recorderNotificationChannelId);

            String uploaderNotificationChannelId =
                        getString(R.string.uploaderNotificationChannelId);
            CharSequence uploaderNotificationChannelName =
                        getString(R.string.uploaderNotificationChannelName);
            int uploaderImportance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel uploaderNotificationChannel =
                        new NotificationChannel(uploaderNotificationChannelId,
                                uploaderNotificationChannelName, uploaderImportance);

            String uploaderNotificationChannelDescription =
                        getString(R.string.uploaderNotificationChannelDescription);
            uploaderNotificationChannel.setDescription(uploaderNotificationChannelDescription);
            uploaderNotificationChannel.enableVibration(false);
            uploaderNotificationChannel.setLockscreenVisibility(
                        Notification.VISIBILITY_PUBLIC);

            notificationManager.createNotificationChannel(uploaderNotificationChannel);

            // The uploader notification
            uploaderNotificationBuilder =
                        new NotificationCompat.Builder(getApplicationContext(),
                                uploaderNotificationChannelId);

            String gpsNotificationChannelId =
                    getString(R.string.gpsNotificationChannelId);
            CharSequence gpsNotificationChannelName =
                    getString(R.string.gpsNotificationChannelName);
            int gpsImportance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel gpsNotificationChannel =
                    new NotificationChannel(gpsNotificationChannelId,
                            gpsNotificationChannelName, gpsImportance);

            String gpsNotificationChannelDescription =
                    getString(R.string.gpsNotificationChannelDescription);
            gpsNotificationChannel.setDescription(gpsNotificationChannelDescription);
            gpsNotificationChannel.enableVibration(false);
            gpsNotificationChannel.setLockscreenVisibility(
                    Notification.VISIBILITY_PUBLIC);

            notificationManager.createNotificationChannel(gpsNotificationChannel);

            // The GPS missing notification
            gpsNotificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(),
                            gpsNotificationChannelId);
        } else {
            recorderNotificationBuilder = new NotificationCompat.Builder(getApplicationContext());
            uploaderNotificationBuilder = new NotificationCompat.Builder(getApplicationContext());
            gpsNotificationBuilder = new NotificationCompat.Builder(getApplicationContext());
        }
    }

    // The database lock
    public synchronized static ReentrantReadWriteLock databaseLock() {
        if (_databaseLock == null) {
            _databaseLock = new ReentrantReadWriteLock();
        }
        return _databaseLock;
    }

    /**
     * Return the active log lock
     *
     * @return The lock
     */
    public synchronized static ReentrantLock activeLogLock() {
        // Lazily created for the same reason. notJourneyLegInProgressCondition_ binds its
        // Condition to this same instance, so the two must never be replaced separately.
        if (_activeLogLock == null) {
            _activeLogLock = new ReentrantLock();
        }
        return _activeLogLock;
    }

    // Access to _recorderIsActive
    public static boolean recorderIsActive() {
        _recorderLock.lock();
        boolean isActive = _recorderIsActive;
        _recorderLock.unlock();
        return isActive;
    }

    // Test _recorderIsActive and set it if it is currently not set
    public static boolean testAndSetRecorderIsActive() {
        _recorderLock.lock();
        if (_recorderIsActive) {
            _recorderLock.unlock();
            return false;
        }
        _recorderIsActive = true;
        _recorderLock.unlock();
        return true;
    }

    // Unset _recorderIsActive
    public static void setRecorderInactive() {
        _recorderLock.lock();
        _recorderIsActive = false;
        _recorderLock.unlock();
    }

    /**
     * Access to _uploaderIsActive
     *
     * @return True if _uploaderIsActive is set
     */
    public static boolean uploaderIsActive() {
        _uploaderLock.lock();
        boolean isActive = _uploaderIsActive;
        _uploaderLock.unlock();
        return isActive;
    }

    /**
     * Test _uploaderIsActive and set it if it is currently not set
     *
     * @return True if _uploaderIsActive was not set
     */
    public static boolean testAndSetUploaderIsActive() {
        _uploaderLock.lock();
        if (_uploaderIsActive) {
            _uploaderLock.unlock();
            return false;
        }
        _uploaderIsActive = true;
        _uploaderLock.unlock();
        return true;
    }

    /**
     * Clear _uploaderIsActive
     */
    public static void setUploaderInactive() {
        _uploaderLock.lock();
        _uploaderIsActive = false;
        _uploaderLock.unlock();
    }

    // Condition on the active log lock for no journey leg being in progress
    public synchronized static Condition notJourneyLegInProgressCondition_() {
        if (_notJourneyLegInProgressCondition == null) {
            _notJourneyLegInProgressCondition = activeLogLock().newCondition();
        }
        return _notJourneyLegInProgressCondition;
    }

    // Start the geocoder process if it is not already running
    protected void startGeocoderProcess() {
        // The lock is released before start() so the new process can call onExit, which takes the
        // same lock, without deadlock. The null check under the lock stops two processes being
        // created.
        _geocoderProcessLock.lock();
        if (_geocoderProcess == null) {
            _geocoderProcess = new GeocoderProcess(new GeocoderProcess.Callbacks() {

                @Override
                public void onExit() {
                    _geocoderProcessLock.lock();
                    _geocoderProcessStopRequested = false;
                    _geocoderProcess = null;
                    _geocoderProcessLock.unlock();
                }

            }, this);
            _geocoderProcessLock.unlock();
            _geocoderProcess.start();
        }
        else {
            _geocoderProcessLock.unlock();
        }
    }

    // Stop the geocoder process
    public void stopGeocoderProcess() {
        _geocoderProcessLock.lock();
        // The stop-requested flag makes repeated stop calls send stop() only once per running
        // process. Stop is called outside the lock because onExit may need it.
        if (_geocoderProcess != null && !_geocoderProcessStopRequested) {
            _geocoderProcessStopRequested = true;
            // Read under the lock: once it is released, onExit may clear the field.
            GeocoderProcess geocoderProcess = _geocoderProcess;
            _geocoderProcessLock.unlock();
            geocoderProcess.stop();
        }
        else {
            _geocoderProcessLock.unlock();
        }
    }

    // Start the estimated distance process if it is not alread running
    protected void startEstimatedDistanceProcess() {
        // Same locking pattern as the geocoder process: create under the lock, then start outside
        // it.
        _estimatedDistanceProcessLock.lock();
        if (_estimatedDistanceProcess == null) {
            _estimatedDistanceProcess = new EstimatedDistanceProcess(new EstimatedDistanceProcess.Callbacks() {

                @Override
                public void onExit() {
                    _estimatedDistanceProcessLock.lock();
                    _estimatedDistanceProcessStopRequested = false;
                    _estimatedDistanceProcess = null;
                    _estimatedDistanceProcessLock.unlock();
                }

            }, this);
            _estimatedDistanceProcessLock.unlock();
            _estimatedDistanceProcess.start();
        }
        else {
            _estimatedDistanceProcessLock.unlock();
        }
    }

    // Stop the estimated distance process
    public void stopEstimatedDistanceProcess() {
        _estimatedDistanceProcessLock.lock();
        if (_estimatedDistanceProcess != null && !_estimatedDistanceProcessStopRequested) {
            _estimatedDistanceProcessStopRequested = true;
            EstimatedDistanceProcess estimatedDistanceProcess = _estimatedDistanceProcess;
            _estimatedDistanceProcessLock.unlock();
            estimatedDistanceProcess.stop();
        }
        else {
            _estimatedDistanceProcessLock.unlock();
        }
    }

    // Start diagnostics upload process if it is not currently running
    public synchronized static void startDiagnosticsUploadProcess() {
        // Guarded by the class monitor instead of a dedicated lock. onExit clears the field
        // without taking that monitor.
        if (_diagnosticsUploadProcess == null) {
            _diagnosticsUploadProcess = new DiagnosticsUploadProcess(new DiagnosticsUploadProcess.Callbacks() {

                @Override
                public void onExit() {
                    _diagnosticsUploadProcess = null;
                }

            }, _context);
            _diagnosticsUploadProcess.start();
        }
    }

    // Stop the diagnostics upload process
    protected synchronized void stopDiagnosticsUploadProcess() {
        // A local copy is used because onExit may set the field to null at any moment on another
        // thread.
        DiagnosticsUploadProcess diagnosticsUploadProcess = _diagnosticsUploadProcess;
        if (diagnosticsUploadProcess != null) {
            diagnosticsUploadProcess.stop();
        }
    }

    // Access methods for the registration page
    public static RegistrationPage getRegistrationPage() {
        return _registrationPage;
    }

    public static void setRegistrationPage(RegistrationPage registrationPage) {
        _registrationPage = registrationPage;
    }

    public static RegistrationPage.RegistrationTask getRegistrationTask() {
        return _registrationTask;
    }

    public static void setRegistrationTask(RegistrationPage.RegistrationTask registrationTask) {
        _registrationTask = registrationTask;
    }

    // Access methods for the log in page
    public static LogInPage getLogInPage() {
        return _logInPage;
    }

    public static void setLogInPage(LogInPage logInPage) {
        _logInPage = logInPage;
    }

    public static LogInPage.LogInTask getLogInTask() {
        return _logInTask;
    }

    public static void setLogInTask(LogInPage.LogInTask logInTask) {
        _logInTask = logInTask;
    }

    // Access methods for the upgrade page
    public static UpgradePage getUpgradePage() {
        return _upgradePage;
    }

    public static void setUpgradePage(UpgradePage upgradePage) {
        _upgradePage = upgradePage;
    }

    // Access methods for the fetch licence task
    public static UpgradePage.FetchLicenceTask getFetchLicenceTask() {
        return _fetchLicenceTask;
    }

    public static void setFetchLicenceTask(UpgradePage.FetchLicenceTask fetchLicenceTask) {
        _fetchLicenceTask = fetchLicenceTask;
    }

    // Read the preferences changed flag
    public static boolean getPreferencesChangedFlag() {
        return _preferencesChangedFlag;
    }

    // Write the preferences changed flag
    public static void setPreferencesChangedFlag(boolean changed) {
        _preferencesChangedFlag = changed;
    }

    // Text colour
    public static String getTextColour() {
        // Callers always get a non-null string.
        if (_textColour == null) {
            return "default";
        }
        return _textColour;
    }

    public static void setTextColour(String textColour) {
        _textColour = textColour;
    }

}
