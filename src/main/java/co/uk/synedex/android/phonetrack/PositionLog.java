/*
 * Records GPS fixes as a position log with journey legs and stops. addRecord adds each fix's
 * distance to a running odometer and, if GPX output is on, appends a trackpoint to a file. Under
 * the application's active-log lock it then writes the fix to the database, opening a new position
 * log when none is active, and passes the fix to JourneyState. JourneyState calls back to load and
 * save the odometer, report state changes and report new legs and stops; those callbacks copy the
 * user's selections from shared preferences onto the new row and broadcast recorder events within
 * the app. A preference listener, registered by the constructor and removed by close, keeps the
 * odometer and reset flags current. Static helpers delete a whole log and turn a stored personal
 * detour into an estimated leg.
 */
package co.uk.synedex.android.phonetrack;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class PositionLog {
    /**
     * The file sits in the application directory and is opened in append mode, so each fix adds
     * one trackpoint to the end.
     */
    public static final String GPX_FILENAME = 
        "positionLog.gpx";
    public static final String JOURNEY_LOG_DATA_FILENAME =
        "syneDexData.xml";
    /**
     * The constructor sets this false; while it stays false, addRecord writes no GPX output.
     */
    private boolean _GPX_enabled;
    private String _pathname;
    private String _filename;
    private Context _context;
    private PhoneTrack _application;
    /**
     * Null until the first addRecord. It is looked up again from the database whenever no journey
     * leg is in progress, so a leg keeps writing to the log it started in.
     */
    private Integer _posLogId;
    // Flag to indicate we already hold the activeLog lock so don't need to 
    // get it ourselves when changing the journey leg state.
    private boolean _holdingActiveLogLock;
    private JourneyState _journeyState;
    private PreferencesAccessor _preferencesAccessor;
    private SharedPreferences.OnSharedPreferenceChangeListener
        _preferencesChangeListener;
    /**
     * A running total in stored units: it starts from the "odometer" preference and grows by each
     * fix's distance. saveOdometer writes it back to preferences.
     */
    private float _odometer;
    // Set while this class writes the odometer to the preferences so that
    // refreshPreferences does not re-read it.
    private boolean _odometerChangeFlag = false;

    /**
     * These reset flags default to true when their preference is missing. The background threads
     * started by setJourneyLegAttrs and setJourneyStopAttrs read them to decide which selections
     * to clear after a leg or stop is recorded.
     */
    private boolean _resetJourneyLegUse = false;
    private boolean _resetJourneyLegType = false;
    private boolean _resetJourneyLegDistanceRate = false;
    private boolean _resetJourneyLegTimeRate = false;
    private boolean _resetJourneyLegNotes = false;
    private boolean _resetJourneyStopType = false;
    private boolean _resetJourneyStopTimeRate = false;
    private boolean _resetJourneyStopNotes = false;

    /**
     * Gives one decimal place for the display string, for example 12.34 becomes "12.3".
     */
    private DecimalFormat _distanceFormat;

    public JourneyState journeyState() { return _journeyState; }
    public float odometer() { return _odometer; }

    /**
     * Each name is appended to "removePositionLog/" and run with a posLogId parameter, one query
     * per entry in array order.
     */
    public static final String[] RemovalQueries = {
        // *** Order is important here! ***
        // JourneyLeg attribute tables:
        "JourneyLegAttribute",
        "JourneyLegAttributePair",
        // Journey leg table:
        "JourneyLeg",
        // JourneyJourneyLeg association:
        "JourneyJourneyLeg",
        // JourneyStop attribute tables:
        "JourneyStopAttribute",
        "JourneyStopAttributePair",
        // Journey stop table:
        "JourneyStop",
        // JourneyJourneyStop association:
        "JourneyJourneyStop",
        // Journey table:
        "Journey",
        // PositionLogJourney association:
        "PositionLogJourney",
        // LatLongCoords table:
        "LatLongCoords",
        // PositionTag table:
        "PositionTag",
        // Position table:
        "Position",
        // GPSPositionFix table:
        "GPSPositionFix",
        // PositionRecord table:
        "PositionRecord",
        // PositionLog table:
        "PositionLog",
        // UploadRequest table.
        "UploadRequest",
    };

    /**
     * Deletes a position log and everything hanging off it in one transaction, reporting progress
     * from 0 to 100. On cancel the transaction is aborted and nothing else is changed.
     */
    public static void remove(
            int posLogId,
            Context context,
            PositionAndExpenseLogs.RemoveCallbacks callbacks) {
        final String QUERY_PREFIX = "removePositionLog/";
        DatabaseAccessor dba = new DatabaseAccessor(context);
        // Because all deletes share one transaction, aborting on cancel also undoes the tables
        // already cleared.
        dba.setTransaction(true);
        PropertySet parameters = new PropertySet();
        parameters.set("posLogId", posLogId);
        for (int i=0; i<RemovalQueries.length; i++) {
            dba.invoke(QUERY_PREFIX + RemovalQueries[i], parameters);
            // Integer division reports the share done before the current step. With 17 tables,
            // step 9 reports 100*9/17 = 52, so the last step reports 94 and 100 is only sent at
            // the end.
            callbacks.notifyProgress(100 * i / RemovalQueries.length);
            if (callbacks.isCancelled()) {
                dba.abortTransaction();
                return;
            }
        }
        // After the table deletes, every child branch under the "Journey Details" tree root is
        // removed. If that root does not exist, this step is skipped.
        Integer rootNodeId = dba.treeRootNode("Journey Details");
        if (rootNodeId!=null) {
            ArrayList<IntStringPair> rootNodeChildren =
                dba.treeChildNodes(rootNodeId);
            for (int i=0; i<rootNodeChildren.size(); i++) {
                dba.removeTreeBranch(rootNodeChildren.get(i).fst(), rootNodeId);
            }
        }
        PreferencesAccessor p = new PreferencesAccessor(context);
        // The stored "journeyState" preference is cleared along with the log's rows.
        p.remove("journeyState");
        callbacks.notifyProgress(100);
        dba.close();
        Logger.log("Removed position log: " + posLogId, Logger.USAGE);
    }

    /**
     * A null key reloads every cached value; otherwise only the value for the changed key is
     * re-read. For example, a change to "resetJourneyLegNotes" updates only _resetJourneyLegNotes.
     * Reset flags default to true, and the odometer defaults to 0.
     */
    private void refreshPreferences(
            SharedPreferences preferences,
            String key) {
        if (key==null || (key.equals("odometer") && !_odometerChangeFlag)) {
            _odometer = preferences.getFloat("odometer", (float)0.0);
        }
        if (key==null || key.equals("resetJourneyLegUse")) {
            _resetJourneyLegUse = 
                preferences.getBoolean("resetJourneyLegUse", true);
        }
        if (key==null || key.equals("resetJourneyLegType")) {
            _resetJourneyLegType = 
                preferences.getBoolean("resetJourneyLegType", true);
        }
        if (key==null || key.equals("resetJourneyLegDistanceRate")) {
            _resetJourneyLegDistanceRate = 
                preferences.getBoolean("resetJourneyLegDistanceRate", true);
        }
        if (key==null || key.equals("resetJourneyLegTimeRate")) {
            _resetJourneyLegTimeRate = 
                preferences.getBoolean("resetJourneyLegTimeRate", true);
        }
        if (key==null || key.equals("resetJourneyLegNotes")) {
            _resetJourneyLegNotes = 
                preferences.getBoolean("resetJourneyLegNotes", true);
        }
        if (key==null || key.equals("resetJourneyStopType")) {
            _resetJourneyStopType = 
                preferences.getBoolean("resetJourneyStopType", true);
        }
        if (key==null || key.equals("resetJourneyStopTimeRate")) {
            _resetJourneyStopTimeRate = 
                preferences.getBoolean("resetJourneyStopTimeRate", true);
        }
        if (key==null || key.equals("resetJourneyStopNotes")) {
            _resetJourneyStopNotes = 
                preferences.getBoolean("resetJourneyStopNotes", true);
        }
    }

    /**
     * The change listener is registered before the initial load, so the cached values follow every
     * later change to shared preferences until close unregisters it.
     */
    private void getPreferences() {
        _preferencesAccessor = new PreferencesAccessor(_context);
        _preferencesChangeListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                public void onSharedPreferenceChanged(
                        SharedPreferences sharedPreferences, 
                        String key) {
                    refreshPreferences(sharedPreferences, key);
                }
        };
        _preferencesAccessor.registerOnChangeListener(_preferencesChangeListener);
        // Load the initial preference values.
        refreshPreferences(_preferencesAccessor.preferences(), null);
    }

    /**
     * getPreferences runs first because the JourneyState callbacks created below read
     * _preferencesAccessor and the cached odometer and reset flags.
     */
    public PositionLog(
            Context context,
            PhoneTrack application) {
        _context = context;
        _application = application;
        getPreferences();
        _pathname = FileUtils.applicationDirectory(context);
        _filename = GPX_FILENAME;
        _GPX_enabled = false;
        _holdingActiveLogLock = false;
        _posLogId = null;
        _distanceFormat = new DecimalFormat("0.0");
        _journeyState =
            new JourneyState(
                _context,
                new JourneyState.Callbacks() {
                    // Reads the odometer straight from preferences rather than from the cache, and
                    // stores it as the distance of the given position record. The update goes into
                    // a transaction on the caller's accessor.
                    public void loadOdometer(int posRecId, DatabaseAccessor dba_) {
                        _odometer =
                            _preferencesAccessor.preferences().getFloat(
                                "odometer", 0.0f);
                        // Set the initial odometer reading.
                        dba_.setTransaction(true);
                        dba_.updateFloatFieldById(
                            "distance", _odometer, posRecId, "PositionRecord");
                    }

                    // Stores the raw odometer plus a display string converted to the user's
                    // distance units. For example, with a factor of 0.5, an odometer of 25.0 is
                    // stored as "12.5". The PhoneTrack flag is set around the display write in the
                    // same way that _odometerChangeFlag is set around the raw write.
                    public void saveOdometer() {
                        float distanceUnitFactor =
                            Units.distanceConversionFactor(
                                _preferencesAccessor.getDistanceUnits(false));
                        SharedPreferences.Editor prefEdit =
                            _preferencesAccessor.getEditor();
                        _odometerChangeFlag = true;
                        prefEdit.putFloat("odometer", _odometer);
                        _odometerChangeFlag = false;
                        PhoneTrack._distanceCounterChangeFlag = true;
                        String distanceStr =
                            _distanceFormat.format(
                                _odometer * distanceUnitFactor);
                        prefEdit.putString("distanceCounter", distanceStr);
                        PhoneTrack._distanceCounterChangeFlag = false;
                        prefEdit.commit();
                    }

                    // Leg-in-progress bookkeeping and the begin-leg broadcast are handled in
                    // onJourneyStateChange.
                    public void onStateChange(int from, int to) {
                        onJourneyStateChange(from, to);
                    }

                    public void onNewJourneyLeg(
                            int legId,
                            int startPosRecId,
                            int endPosRecId,
                            DatabaseAccessor dba) {
                        // The detour check reads the leg type before setJourneyLegAttrs starts
                        // the thread that may reset it.
                        checkPersonalDetour(startPosRecId, endPosRecId);
                        // Copies the user's leg selections into the caller's accessor, then starts
                        // a thread that clears the chosen preferences.
                        setJourneyLegAttrs(legId, dba);
                        // Broadcast an event that a journey leg has been
                        // added.
                        Intent eventIntent =
                            new Intent(
                                "co.uk.synedex.android.phonetrack." +
                                    "RECORDER_EVENT");
                        eventIntent.putExtra(
                            "eventType", "NEW_JOURNEY_LEG");
                        eventIntent.putExtra("journeyLegId", legId);
                        // Setting the package limits delivery to receivers inside this
                        // application.
                        eventIntent.setPackage(_context.getPackageName());
                        _context.sendBroadcast(eventIntent);
                        // Start the geocoder process.
                        _application.startGeocoderProcess();
                        Log.i("PhoneTrack", "New journey leg");
                    }

                    public void onNewJourneyStop(
                            int stopId,
                            DatabaseAccessor dba) {
                        // Copies the stop selections in the same way as for legs. A stop takes
                        // only type, time rate, description and time zone.
                        setJourneyStopAttrs(stopId, dba);
                        // Broadcast an event that a journey stop has been
                        // added.
                        Intent eventIntent =
                            new Intent(
                                "co.uk.synedex.android.phonetrack." +
                                    "RECORDER_EVENT");
                        eventIntent.putExtra(
                            "eventType", "NEW_JOURNEY_STOP");
                        eventIntent.putExtra("journeyStopId", stopId);
                        eventIntent.setPackage(_context.getPackageName());
                        _context.sendBroadcast(eventIntent);
                        // Start the geocoder process.
                        _application.startGeocoderProcess();
                        Log.i("PhoneTrack", "New journey stop");
                    }
                });
    }

    /**
     * Unregistering the listener stops the cached preference values from updating; the journey
     * state is then stopped.
     */
    public void close() {
        if (_preferencesAccessor!=null) {
            _preferencesAccessor.unregisterOnChangeListener(
                _preferencesChangeListener);
        }
        _journeyState.stop();
    }

    /**
     * Resets the journey state through a short-lived accessor of its own, outside the active-log
     * lock.
     */
    public void endJourneyLeg() {
        if (_journeyState!=null) {
            DatabaseAccessor dba = new DatabaseAccessor(_context);
            _journeyState.reset(dba);
            dba.close();
        }
    }

    /**
     * The timestamp is in milliseconds; journey processing receives it divided by 1000. The
     * distance is the increment since the previous fix and is added to the odometer before
     * anything else.
     */
    public void addRecord(
            long timestamp,
            double latitude,
            double longitude,
            Float altitude,
            float distance,
            Float speed,
            Float bearing,
            Float accuracy,
            int satCount) {

        // Formats the timestamp in UTC, for example 0 becomes "1970-01-01 00:00:00", and uses the
        // result for both the GPX trackpoint and the database row.
        SimpleDateFormat df =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        df.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        String posRecDate = df.format(new Date(timestamp));

        // Update odometer
        _odometer += distance;

        // Write out GPX file
        if (_GPX_enabled) {
            // If the file cannot be ensured, the method returns here. This skips the database
            // write for this fix, though the odometer has already been advanced.
            if (!FileUtils.ensureFileExists(_pathname + "/" + _filename)) {
                return;
            }
            File file = new File(_pathname, _filename);
            try {
                FileOutputStream fos = new FileOutputStream(file, true);
                GPXWriter writer = new GPXWriter(fos);
                writer.trkpt(posRecDate, latitude, longitude, altitude, bearing,
                    speed, satCount);
                writer.flush();
                fos.close();
            }
            catch (IOException e) {
                // A write error is only logged, and the database write still goes ahead.
                Log.w("ExternalStorage", "Error creating " + file, e);
            }
        }

        // The lock is held across the database writes and the journey-state processing. The flag
        // tells onJourneyStateChange, which runs inside posRecEvent, that the lock is already
        // held.
        PhoneTrack.activeLogLock().lock();
        _holdingActiveLogLock = true;
        // Write to database
        try {
            DatabaseAccessor dba = new DatabaseAccessor(_context);
            dba.setTransaction(true);

            // A cached log id is reused only while a leg is in progress. Otherwise the active GPS
            // log is fetched again, in case it has changed.
            if (_posLogId==null || !PhoneTrack._journeyLegInProgress) {
                // Look for an open position log in db.
                _posLogId = dba.getActivePositionLog("GPS");
                if (_posLogId == null)
                {
                    // If none was found then open a new log and reset the
                    // journey.
                    _posLogId = dba.addPositionLog("GPS");
                    // A new log has no journey history, so the journey state is reset within the
                    // same transaction.
                    _journeyState.reset(dba);
                }
            }

            // Add the position record to the db.
            int posRecId =
                dba.addLatLongPositionRecord(
                    posRecDate,
                    latitude, longitude,
                    altitude, _odometer,
                    speed, bearing, 
                    _posLogId);

            // Add the GPS specific position fix info.
            dba.addGPSPositionFix(
                posRecId, null, satCount, 
                null);

            // The first accessor is closed before journey processing, which runs on a fresh
            // accessor.
            dba.close();

            DatabaseAccessor dba_ = new DatabaseAccessor(_context);
            // Process position for journey leg (or estimated leg) starts.
            _journeyState.posRecEvent(
                posRecId,
                _posLogId,
                timestamp/1000,
                latitude,
                longitude,
                altitude,
                distance,
                speed,
                bearing,
                dba_);
            dba_.close();
        }
        finally {
            _holdingActiveLogLock = false;
            PhoneTrack.activeLogLock().unlock();
        }
    }

    /**
     * JSM_INIT is treated as "no leg in progress". Leaving it sets the in-progress flag, and
     * entering it clears the flag and signals waiters on the condition. The condition signal needs
     * the lock, which is taken here unless addRecord already holds it.
     */
    private void onJourneyStateChange(int from, int to) {
        if (from==JourneyState.JSM_INIT) {
            if (!_holdingActiveLogLock) PhoneTrack.activeLogLock().lock();
            PhoneTrack._journeyLegInProgress = true;
            // The flag is also saved as a preference so its value is kept outside this object.
            _preferencesAccessor.putBoolean("journeyLegInProgress", true);
            if (!_holdingActiveLogLock) PhoneTrack.activeLogLock().unlock();
        }
        else if (to==JourneyState.JSM_INIT) {
            if (!_holdingActiveLogLock) PhoneTrack.activeLogLock().lock();
            PhoneTrack._journeyLegInProgress = false;
            // Remove the preference just to keep it nice and clean.
            if (_preferencesAccessor.hasKey("journeyLegInProgress")) {
                _preferencesAccessor.remove("journeyLegInProgress");
            }
            PhoneTrack.notJourneyLegInProgressCondition_().signal();
            if (!_holdingActiveLogLock) PhoneTrack.activeLogLock().unlock();
        }
        // Only the JSM_NO_JOURNEY to JSM_MID_JOURNEY transition is announced as the start of a leg.
        if (from==JourneyState.JSM_NO_JOURNEY && to==JourneyState.JSM_MID_JOURNEY) {
            // Broadcast an event that a journey leg has begun.
            Intent eventIntent =
                new Intent(
                    "co.uk.synedex.android.phonetrack." +
                        "RECORDER_EVENT");
            eventIntent.putExtra(
                "eventType", "BEGIN_JOURNEY_LEG");
            eventIntent.setPackage(_context.getPackageName());
            _context.sendBroadcast(eventIntent);
        }
    }

    /**
     * Each non-empty leg selection in preferences is written as an attribute of the new leg. Rate
     * selections are stored as pairs, and the second value is looked up by rate kind, "journey
     * leg" and the selected name. The device's default time zone ID is always recorded when it is
     * non-empty.
     */
    private void setJourneyLegAttrs(int legId, DatabaseAccessor dba) {
        // Save the user's type and description selections to the object.
        final PreferencesAccessor p = new PreferencesAccessor(_context);
        dba.setTransaction(true);
        String journeyLegType = p.getString("journeyLegType");
        if (journeyLegType!=null && journeyLegType.length()>0) {
            dba.updateAttr(
                "type",
                journeyLegType,
                "journeyLegId",
                legId,
                "JourneyLegAttribute");
        }
        String journeyLegUse = p.getString("journeyLegUse");
        if (journeyLegUse!=null && journeyLegUse.length()>0) {
            dba.updateAttr(
                "use",
                journeyLegUse,
                "journeyLegId",
                legId,
                "JourneyLegAttribute");
        }
        String journeyLegDistanceRate = p.getString("journeyLegDistanceRate");
        if (journeyLegDistanceRate!=null && journeyLegDistanceRate.length()>0) {
            dba.updateAttrPair(
                "distanceRate",
                journeyLegDistanceRate,
                dba.getAttrPairSndValue(
                    "distanceRate", "journey leg", journeyLegDistanceRate),
                "journeyLegId",
                legId,
                "JourneyLegAttributePair");
        }
        String journeyLegTimeRate = p.getString("journeyLegTimeRate");
        if (journeyLegTimeRate!=null && journeyLegTimeRate.length()>0) {
            dba.updateAttrPair(
                "timeRate",
                journeyLegTimeRate,
                dba.getAttrPairSndValue(
                    "timeRate", "journey leg", journeyLegTimeRate),
                "journeyLegId",
                legId,
                "JourneyLegAttributePair");
        }
        String journeyLegDescription = p.getString("journeyLegDescription");
        if (journeyLegDescription!=null && journeyLegDescription.length()>0) {
            dba.updateAttr(
                "description",
                journeyLegDescription,
                "journeyLegId",
                legId,
                "JourneyLegAttribute");
        }
        String timeZone = java.util.TimeZone.getDefault().getID();
        if (timeZone!=null && timeZone.length()>0) {
            dba.updateAttr(
                "timeZone",
                timeZone,
                "journeyLegId",
                legId,
                "JourneyLegAttribute");
        }

        // Reset the selections on a separate thread.
        new Thread() {
            public void run() {
                UncaughtExceptionLogger.use();
                PreferencesAccessor p_ = new PreferencesAccessor(_context);
                SharedPreferences.Editor e = p_.getEditor();
                if (_resetJourneyLegType) {
                    e.remove("journeyLegType");
                }
                if (_resetJourneyLegUse) {
                    e.remove("journeyLegUse");
                }
                if (_resetJourneyLegDistanceRate) {
                    e.remove("journeyLegDistanceRate");
                }
                if (_resetJourneyLegTimeRate) {
                    e.remove("journeyLegTimeRate");
                }
                if (_resetJourneyLegNotes) {
                    e.remove("journeyLegDescription");
                }
                e.commit();
            }
        }.start();
    }

    /**
     * Works like setJourneyLegAttrs but for stops: type, time rate and description come from the
     * stop preferences, and time zone from the device.
     */
    public void setJourneyStopAttrs(int stopId, DatabaseAccessor dba) {
        // Save the user's type and description selections to the object.
        final PreferencesAccessor p = new PreferencesAccessor(_context);
        dba.setTransaction(true);
        String journeyStopType = p.getString("journeyStopType");
        if (journeyStopType!=null && journeyStopType.length()>0) {
            dba.updateAttr(
                "type",
                journeyStopType,
                "journeyStopId",
                stopId,
                "JourneyStopAttribute");
        }
        String journeyStopTimeRate = p.getString("journeyStopTimeRate");
        if (journeyStopTimeRate!=null && journeyStopTimeRate.length()>0) {
            dba.updateAttrPair(
                "timeRate",
                journeyStopTimeRate,
                dba.getAttrPairSndValue(
                    "timeRate", "journey stop", journeyStopTimeRate),
                "journeyStopId",
                stopId,
                "JourneyStopAttributePair");
        }
        String journeyStopDescription =
            p.getString("journeyStopDescription");
        if (journeyStopDescription!=null && journeyStopDescription.length()>0) {
            dba.updateAttr(
                "description",
                journeyStopDescription,
                "journeyStopId",
                stopId,
                "JourneyStopAttribute");
        }
        String timeZone = java.util.TimeZone.getDefault().getID();
        if (timeZone!=null && timeZone.length()>0) {
            dba.updateAttr(
                "timeZone",
                timeZone,
                "journeyStopId",
                stopId,
                "JourneyStopAttribute");
        }

        // Reset the selections on a separate thread.
        new Thread() {
            public void run() {
                UncaughtExceptionLogger.use();
                PreferencesAccessor p_ = new PreferencesAccessor(_context);
                SharedPreferences.Editor e = p_.getEditor();
                if (_resetJourneyStopType) {
                    e.remove("journeyStopType");
                }
                if (_resetJourneyStopTimeRate) {
                    e.remove("journeyStopTimeRate");
                }
                if (_resetJourneyStopNotes) {
                    e.remove("journeyStopDescription");
                }
                e.commit();
            }
        }.start();
    }

    /**
     * Acts only when the pending leg type is exactly "Personal detour". The start id is kept from
     * the first detour leg and the end id is overwritten each time, so consecutive detour legs
     * merge. For example, legs 5→9 then 9→14 store start 5 and end 14.
     */
    protected void checkPersonalDetour(int startPosRecId, int endPosRecId) {
        PreferencesAccessor p = new PreferencesAccessor(_context);

        // If this journey leg was personal then record its start and end
        // points as an estimate leg.
        String journeyLegType = p.getString("journeyLegType");
        if (journeyLegType!=null && journeyLegType.length()>0) {
            if (journeyLegType.equals("Personal detour")) {
                SharedPreferences.Editor e = p.getEditor();
                // Save the start and end of the detour for future
                // estimated leg calculations.
                if (p.getInteger("detourStartPosRecId")==null) {
                    // Don't overwrite this one.
                    e.putInt("detourStartPosRecId", startPosRecId);
                }
                e.putInt("detourEndPosRecId", endPosRecId);
                e.commit();
            }
        }
    }

    /**
     * Does nothing unless both detour ids are stored. The journey is found or created from the
     * date of the start record, and both position logs are linked to it. An estimated leg with
     * default type, use, distance rate and time zone is then added, and the estimated-distance
     * process is started.
     */
    public static void addPersonalDetour(
            Context context,
            PhoneTrack application) {
        PreferencesAccessor p = new PreferencesAccessor(context);
        Integer startPosRecId = p.getInteger("detourStartPosRecId");
        Integer endPosRecId = p.getInteger("detourEndPosRecId");
        if (startPosRecId!=null && endPosRecId!=null) {
            DatabaseAccessor dba = new DatabaseAccessor(context);
            dba.setTransaction(true);
            int startPosLogId =
                dba.getIntFieldById(
                    "logId", startPosRecId, "PositionRecord");
            int endPosLogId =
                dba.getIntFieldById(
                    "logId", endPosRecId, "PositionRecord");
            String journeyLegDate =
                dba.getPositionRecordDate(
                    startPosRecId);

            Integer journeyId = dba.getJourney(journeyLegDate);
            if (journeyId==null) {
                // There is no previous journey for this date; add one.
                journeyId = dba.addJourney(journeyLegDate);
            }
            if (!dba.hasAssoc(
                    "posLogId",
                    startPosLogId,
                    "journeyId",
                    journeyId,
                    "PositionLogJourney")) {
                // Also associate the start position log with the journey.
                dba.addPositionLogJourney(startPosLogId, journeyId);
            }
            // If the detour starts and ends in the same log, it was already linked above, so the
            // second check is skipped.
            if (endPosLogId != startPosLogId) {
                if (!dba.hasAssoc(
                        "posLogId",
                        endPosLogId,
                        "journeyId",
                        journeyId,
                        "PositionLogJourney")) {
                    // Also associate the end position log with the journey.
                    dba.addPositionLogJourney(endPosLogId, journeyId);
                }
            }
            // Create the journey leg record.
            int journeyLegId =
                dba.addJourneyLeg(
                    startPosRecId,
                    endPosRecId,
                    false,
                    0.0,
                    0.0f,
                    true);
            Logger.log(
                "Added implied journey leg on " + journeyLegDate,
                Logger.USAGE);
            // Associate the leg with the journey.
            dba.addJourneyJourneyLeg(journeyId, journeyLegId);

            // Set defaults for the user definable leg properties.
            dba.updateAttr(
                "type",
                "Estimated",
                "journeyLegId",
                journeyLegId,
                "JourneyLegAttribute");
            // Set defaults for the user definable leg properties.
            dba.updateAttr(
                "use",
                "Business",
                "journeyLegId",
                journeyLegId,
                "JourneyLegAttribute");
            // Set defaults for the user definable leg properties.
            dba.updateAttrPair(
                "distanceRate",
                "Standard",
                dba.getAttrPairSndValue(
                    "distanceRate", "journey leg", "Standard"),
                "journeyLegId",
                journeyLegId,
                "JourneyLegAttributePair");
            String timeZone = java.util.TimeZone.getDefault().getID();
            if (timeZone!=null && timeZone.length()>0) {
                dba.updateAttr(
                    "timeZone",
                    timeZone,
                    "journeyLegId",
                    journeyLegId,
                    "JourneyLegAttribute");
            }
            dba.close();

            // The detour preferences are cleared only after the leg is added, so the next detour
            // starts with a fresh start id.
            application.startEstimatedDistanceProcess();

            // Remove the detour preferences.
            SharedPreferences.Editor e = p.getEditor();
            e.remove("detourStartPosRecId");
            e.remove("detourEndPosRecId");
            e.commit();
        }
    }

}
