/*
 * Runs a journey-detection state machine over incoming position fixes and a one-second timer,
 * deciding when journey legs and stops begin and end and recording them in the database. Each fix
 * enters through posRecEvent, which measures distance and speed from a reference point and moves
 * between the four JSM states. timerEvent smooths speed through tickSpeedFilter and counts down
 * the start and stop timers. All working fields are saved as JSON in the "journeyState" preference
 * after every fix and tick, and restored on construction. Legs, stops and state changes are
 * reported to the Callbacks owner.
 */
package co.uk.synedex.android.phonetrack;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.os.Handler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance is live from construction until stop(); thresholds come from preferences and are
 * kept current by a change listener.
 */
public class JourneyState {
    /**
     * States in order of progress: no fix yet, waiting to see sustained movement, moving within a
     * leg, and halted within a leg while the stop countdown runs.
     */
    public static final int JSM_INIT = 1;
    public static final int JSM_NO_JOURNEY = 2;
    public static final int JSM_MID_JOURNEY = 3;
    public static final int JSM_MID_JOURNEY_STOPPED = 4;

    private static final int TIMER_INTERVAL = 1;    // (seconds)

    /**
     * Implemented by the owner to learn of state changes and stored legs and stops, and to load or
     * save an odometer reading at leg boundaries.
     */
    public interface Callbacks {
        void onStateChange(int oldState, int newState);

        void onNewJourneyLeg(int journeyLegId, int posRecStartId, int posRecEndId, DatabaseAccessor databaseAccessor);

        void onNewJourneyStop(int journeyStopId, DatabaseAccessor databaseAccessor);

        void loadOdometer(int startPosRecId, DatabaseAccessor databaseAccessor);
        void saveOdometer();
    }

    private Context _context = null;
    private Callbacks _callbacks = null;
    private PreferencesAccessor _preferencesAccessor = null;
    private SharedPreferences.OnSharedPreferenceChangeListener _preferencesChangeListener = null;

    /**
     * Tuning values copied from preferences by refreshPreferences; they may change between any two
     * fixes or ticks.
     */
    private boolean _beginJourneyLegOnFirstFix;
    private boolean _journeyLegAutomaticDeterminationIsEnabled;
    private boolean _journeyStopInsertionIsEnabled;
    private boolean _loggingIsEnabled;
    private float _noJourneySpeedFilter_K_Factor;
    private float _midJourneySpeedFilter_K_Factor;
    private float _midJourneySpeedThreshold;
    private float _noJourneySpeedThreshold;
    private float _midJourneyDistanceThreshold;
    private float _noJourneyDistanceThreshold;
    private int _maxPositionRecordInterval;
    private int _stationaryTimeThreshold;

    // State variables saved to prefs
    private int _state;
    private int _posLogId;            // current position log
    private double _refLat;            // reference point for distance calculation
    private double _refLong;
    /**
     * Null until a speed is known; in the INIT state a fix without a measured speed leaves it
     * null, and tickSpeedFilter then does nothing.
     */
    private Float _prevSpeed;

    // Speed filter variables
    private float _filteredSpeed;      // last calculated average speed
    private int _speedFilterTimeAcc; // remaining ticks for which the last speed is accumulated

    // Timer variables
    private int _startTimer;
    private int _stopTimer;

    // Prev position
    private float _prevDistance;
    private int _prevId;
    private long _prevTime;

    // Start position
    private int _startId;
    private long _startTime;
    private float _distance;

    // End position
    private int _endId;
    private long _endTime;

    /**
     * Drives the repeating timer task posted by startTimer.
     */
    private Handler _handler;
    private Runnable _timerTask;

    public JourneyState(Context context, Callbacks callbacks) {
        _context = context;
        _callbacks = callbacks;

        // Preferences must be set up before restoreState, which reads the saved JSON through
        // _preferencesAccessor.
        initPreferences();
        _loggingIsEnabled = Logger.isEnabled(Logger.JOURNEY_STATE_MASK, context);

        restoreState();
        // A Handler built with no arguments binds to the constructing thread's Looper, so every
        // timer tick runs on that thread.
        _handler = new Handler();

        startTimer();
    }

    private void initPreferences() {
        _preferencesAccessor = new PreferencesAccessor(_context);
        // Each change arrives as a SharedPreferences object, so it is wrapped in a new accessor
        // and only the changed key is reloaded.
        _preferencesChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
                refreshPreferences(new PreferencesAccessor(preferences), key);
            }
        };
        _preferencesAccessor.registerOnChangeListener(_preferencesChangeListener);
        // A null key reloads every setting once at start-up.
        refreshPreferences(_preferencesAccessor, null);
    }

    /**
     * Reloads the one field whose preference key matches, or every field when key is null; keys
     * not listed here are ignored.
     */
    private void refreshPreferences(PreferencesAccessor preferencesAccessor, String key) {
        if (key == null || key.equals("beginJourneyLegOnFirstFix"))
            _beginJourneyLegOnFirstFix = preferencesAccessor.getBoolean("beginJourneyLegOnFirstFix");

        if (key == null || key.equals("journeyLegAutomaticDeterminationIsEnabled"))
            _journeyLegAutomaticDeterminationIsEnabled = preferencesAccessor.getBoolean("journeyLegAutomaticDeterminationIsEnabled");

        if (key == null || key.equals("journeyStopInsertionIsEnabled"))
            _journeyStopInsertionIsEnabled = preferencesAccessor.getBoolean("journeyStopInsertionIsEnabled");

        if (key == null || key.equals("noJourneySpeedFilter_K_Factor"))
            _noJourneySpeedFilter_K_Factor = preferencesAccessor.getFloat("noJourneySpeedFilter_K_Factor");

        if (key == null || key.equals("midJourneySpeedFilter_K_Factor"))
            _midJourneySpeedFilter_K_Factor = preferencesAccessor.getFloat("midJourneySpeedFilter_K_Factor");

        if (key == null || key.equals("noJourneySpeedThreshold"))
            _noJourneySpeedThreshold = preferencesAccessor.getFloat("noJourneySpeedThreshold");

        if (key == null || key.equals("midJourneySpeedThreshold"))
            _midJourneySpeedThreshold = preferencesAccessor.getFloat("midJourneySpeedThreshold");

        if (key == null || key.equals("noJourneyDistanceThreshold"))
            _noJourneyDistanceThreshold = preferencesAccessor.getFloat("noJourneyDistanceThreshold");

        if (key == null || key.equals("midJourneyDistanceThreshold"))
            _midJourneyDistanceThreshold = preferencesAccessor.getFloat("midJourneyDistanceThreshold");

        if (key == null || key.equals("maxPositionRecordInterval"))
            _maxPositionRecordInterval = preferencesAccessor.getInt("maxPositionRecordInterval");

        if (key == null || key.equals("stationaryTimeThreshold"))
            _stationaryTimeThreshold = preferencesAccessor.getInt("stationaryTimeThreshold");
    }

    public void stop() {
        // The timer is stopped first so no later tick can call saveState and write "journeyState"
        // back after it is removed.
        stopTimer();
        _preferencesAccessor.remove("journeyState");

        DatabaseAccessor databaseAccessor = new DatabaseAccessor(_context);
        // reset closes any open leg into the database; it does not save state, so nothing persists
        // after stop.
        reset(databaseAccessor);
        databaseAccessor.close();

        _preferencesAccessor.unregisterOnChangeListener(_preferencesChangeListener);
    }

    /**
     * Writes every working field as one JSON string; prevSpeed is left out when null so
     * restoreState can bring the null back.
     */
    public void saveState() {
        // Save parameters
        PropertySet propertySet = new PropertySet();
        propertySet.set("state", _state);
        propertySet.set("refLat", _refLat);
        propertySet.set("refLong", _refLong);
        if( _prevSpeed != null )
            propertySet.set("prevSpeed", _prevSpeed);
        propertySet.set("filteredSpeed", _filteredSpeed);
        propertySet.set("speedFilterTimeAcc", _speedFilterTimeAcc);
        propertySet.set("startTimer", _startTimer);
        propertySet.set("stopTimer", _stopTimer);
        propertySet.set("prevDistance", _prevDistance);
        propertySet.set("prevId", _prevId);
        propertySet.set("prevTime", _prevTime);
        propertySet.set("startId", _startId);
        propertySet.set("startTime", _startTime);
        propertySet.set("distance", _distance);
        propertySet.set("endId", _endId);
        propertySet.set("endTime", _endTime);
        propertySet.set("posLogId", _posLogId);

        JSONObject jsonObject = new JSONObject(propertySet.asMap());
        _preferencesAccessor.putString("journeyState", jsonObject.toString());
    }

    public void restoreState() {
        String jsonString = _preferencesAccessor.getString("journeyState");
        // No saved string means a fresh start in JSM_INIT with all other fields at their defaults.
        if (jsonString == null) {
            _state = JSM_INIT;
        } else {
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                // A missing or malformed key throws JSONException; fields read before it keep
                // their restored values while the state falls back to JSM_INIT.
                _state = jsonObject.getInt("state");
                _refLat = jsonObject.getDouble("refLat");
                _refLong = jsonObject.getDouble("refLong");
                _prevSpeed = jsonObject.has("prevSpeed") ? (float)jsonObject.getDouble("prevSpeed") : null;
                _filteredSpeed = (float)jsonObject.getDouble("filteredSpeed");
                _speedFilterTimeAcc = jsonObject.getInt("speedFilterTimeAcc");
                _startTimer = jsonObject.getInt("startTimer");
                _stopTimer = jsonObject.getInt("stopTimer");
                _prevDistance = (float)jsonObject.getDouble("prevDistance");
                _prevId = jsonObject.getInt("prevId");
                _prevTime = jsonObject.getLong("prevTime");
                _startId = jsonObject.getInt("startId");
                _startTime = jsonObject.getLong("startTime");
                _distance = (float)jsonObject.getDouble("distance");
                _endId = jsonObject.getInt("endId");
                _endTime = jsonObject.getLong("endTime");
                _posLogId = jsonObject.getInt("posLogId");
            } catch (JSONException ignored) {
                Logger.log("JourneyState::initState: JSONException", Logger.ERROR);
                _state = JSM_INIT;
            }
        }
    }

    /**
     * Runs once per timer tick as an exponential filter: each tick the value decays by (1 - k),
     * and while _speedFilterTimeAcc ticks remain the last fix speed is added with weight k. For
     * example with k = 0.5, speed 10 and two ticks remaining, the value goes 0 to 5 to 7.5, then
     * decays to 3.75.
     */
    public void tickSpeedFilter() {
        if (_state != JSM_INIT && _prevSpeed != null) {
            // The NO_JOURNEY state and the mid-journey states use different factors, so movement
            // can be smoothed faster or slower before a leg opens than during one.
            float k = _state == JSM_NO_JOURNEY ?
                    _noJourneySpeedFilter_K_Factor :
                    _midJourneySpeedFilter_K_Factor;

            _filteredSpeed *= (1 - k);
            if (_speedFilterTimeAcc > 0) {
                _filteredSpeed += (k * _prevSpeed);
                _speedFilterTimeAcc--;
            }
        }
    }

    /**
     * Finds the journey for the calendar date of the start record, creating it if needed, and
     * links the position log to it. On an existing journey it may also insert a stop that spans
     * from the previous leg's end to this start.
     */
    public void beginJourneyLeg(int startId, long startTime, int posLogId, DatabaseAccessor databaseAccessor) {
        String date = databaseAccessor.getPositionRecordDate(startId);
        Integer journeyId = databaseAccessor.getJourney(date);
        if (journeyId == null) {
            // Add a new journey for the date
            databaseAccessor.setTransaction(true);
            journeyId = databaseAccessor.addJourney(date);
            databaseAccessor.addPositionLogJourney(posLogId, journeyId);
            if (_loggingIsEnabled)
                Logger.log("Creating new journey, id = " + Integer.toString(journeyId), Logger.USAGE);
        } else {
            // Ensure PositionLog is linked to Journey
            boolean exists = databaseAccessor.hasAssoc("posLogId", posLogId, "journeyId", journeyId, "PositionLogJourney");
            if (!exists) {
                databaseAccessor.setTransaction(true);
                databaseAccessor.addPositionLogJourney(posLogId, journeyId);
            }

            // Add journey stop
            if (_journeyStopInsertionIsEnabled) {
                PropertySet conditions = new PropertySet();
                conditions.set("journeyId", journeyId);
                conditions.set("endDateTime", startTime);
                // Column 0 is read as the previous end record id and column 1 as its date-time.
                Cursor cursor = databaseAccessor.getCursor("prevJourneyEndId", conditions);
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    int prevEndId = cursor.getInt(0);
                    long prevEndDateTime = cursor.getLong(1);
                    // When the previous end time equals this start time no stop is inserted, so a
                    // leg that starts where the last one ended gets no zero-length stop.
                    if (prevEndDateTime != startTime) {
                        databaseAccessor.setTransaction(true);
                        int journeyStopId = databaseAccessor.addJourneyStop(prevEndId, startId, false);
                        databaseAccessor.addJourneyJourneyStop(journeyId, journeyStopId);

                        if (_loggingIsEnabled)
                            Logger.log("Adding journey stop = " + Integer.toString(journeyStopId) + " associated with " + Integer.toString(journeyId), Logger.USAGE);

                        _callbacks.onNewJourneyStop(journeyStopId, databaseAccessor);
                    }
                }
                cursor.close();
            }
        }

        Info.logBatteryLevel(_context);
    }

    /**
     * Stores a leg from startId to endId with its distance and average speed, attaches it to the
     * journey found from the start record's date, then notifies the owner.
     */
    public void endJourneyLeg(int startId, long startTime, float distance, int endId, long endTime, DatabaseAccessor databaseAccessor) {
        // Average speed is distance divided by elapsed time, such as 1200 over 300 giving 4; when
        // end is not after start it is 0 instead of a division by zero.
        float averageSpeed = endTime > startTime ? (distance / (float) (endTime - startTime)) : 0;

        String date = databaseAccessor.getPositionRecordDate(startId);
        Integer journeyId = databaseAccessor.getJourney(date);

        databaseAccessor.setTransaction(true);
        int journeyLegId = databaseAccessor.addJourneyLeg(startId, endId, false, distance, averageSpeed, false);
        if (_loggingIsEnabled)
            Logger.log("Adding journey leg = " + Integer.toString(journeyLegId) + " associated with " + Integer.toString(journeyId), Logger.USAGE);
        databaseAccessor.addJourneyJourneyLeg(journeyId, journeyLegId);

        _callbacks.onNewJourneyLeg(journeyLegId, startId, endId, databaseAccessor);
        Info.logBatteryLevel(_context);
    }

    /**
     * A gap since the previous fix longer than _maxPositionRecordInterval ends any leg in
     * progress, so the next fix starts a fresh one.
     */
    public void checkTimeSinceLastRecord(long currentTime, DatabaseAccessor databaseAccessor) {
        if (_state != JSM_INIT && (currentTime - _prevTime) > _maxPositionRecordInterval)
            reset(databaseAccessor);
    }

    /**
     * Returns to JSM_INIT from any state, storing the open leg first if one exists so a journey is
     * not left without its leg.
     */
    public void reset(DatabaseAccessor databaseAccessor) {
        switch (_state) {
            case JSM_INIT:
                break;

            case JSM_NO_JOURNEY:
                // Transition to initial state
                setState(JSM_INIT);
                break;

            case JSM_MID_JOURNEY: {
                // Save current leg (so journey isn't left open)
                _endId = _prevId;
                _endTime = _prevTime;
                endJourneyLeg(_startId, _startTime, _distance, _endId, _endTime, databaseAccessor);

                // Transition to initial state
                setState(JSM_INIT);
                break;
            }

            // The stopped state already holds an end position; default also closes a leg for any
            // unknown restored state value.
            case JSM_MID_JOURNEY_STOPPED:
            default:
                // Save current leg (so journey isn't left open)
                endJourneyLeg(_startId, _startTime, _distance, _endId, _endTime, databaseAccessor);

                // Transition to initial state
                setState(JSM_INIT);
                break;
        }
    }

    /**
     * True in either mid-journey state, where a leg is open but not yet stored.
     */
    public boolean journeyLegIsActive() {
        return _state == JSM_MID_JOURNEY || _state == JSM_MID_JOURNEY_STOPPED;
    }

    /**
     * The callback runs before _state changes, so it receives the old value both as argument and
     * in the field; it runs even when old and new states are equal.
     */
    public void setState(int state) {
        _callbacks.onStateChange(_state, state);
        _state = state;

        if (_loggingIsEnabled) {
            String label;
            switch (_state) {
                case JSM_INIT:
                    label = "Initial state";
                    break;
                case JSM_NO_JOURNEY:
                    label = "No journey state";
                    break;
                case JSM_MID_JOURNEY:
                    label = "Mid journey state";
                    break;
                case JSM_MID_JOURNEY_STOPPED:
                    label = "Mid journey stopped";
                    break;
                default:
                    label = "Unknown";
                    break;
            }
            Logger.log(label, Logger.USAGE);
        }
    }

    public boolean inProgress() {
        return (_state == JSM_MID_JOURNEY || _state == JSM_MID_JOURNEY_STOPPED);
    }

    public long startTime() {
        return _startTime;
    }

    public float distance() {
        return _distance;
    }

    /**
     * Handles one new fix: applies the time-gap reset, measures distance from the reference point,
     * runs the state machine, then moves the previous-fix fields forward and saves state. The
     * reference point moves only when the fix shows real movement, so slow drift builds up
     * distance against a fixed point.
     */
    public void posRecEvent(int posRecId, int posLogId, long posRecTime, double lat, double lon, Float altitude,
                            float odometerDistance, Float measuredSpeed, Float measuredBearing, DatabaseAccessor databaseAccessor) {
        _posLogId = posLogId;

        // check if time limit has been reached
        checkTimeSinceLastRecord(posRecTime, databaseAccessor);

        // calculate distance and speed from last reference point
        float distance = 0;
        Float speed = measuredSpeed;
        if (_state != JSM_INIT) {
            float[] results = new float[3];
            Location.distanceBetween(_refLat, _refLong, lat, lon, results);
            distance = results[0];
            // A fix no later than the last one gives no speed of its own: 0.
            if (measuredSpeed == null)
                speed = (posRecTime > _prevTime) ? distance / (float) (posRecTime - _prevTime) : 0f;
            // The new speed then feeds the filter for as many ticks as the gap between fixes.
            _speedFilterTimeAcc = (int)(posRecTime - _prevTime);
        }
        // Added before the switch; the INIT branch and the NO_JOURNEY restart then set it back to
        // 0.
        _distance += odometerDistance;

        // state machine
        boolean setPosAsReference = false;
        switch (_state) {
            case JSM_INIT: {
                // record the starting point of a potential journey leg
                _startId = posRecId;
                _startTime = posRecTime;
                _distance = 0;

                if (_journeyLegAutomaticDeterminationIsEnabled && !_beginJourneyLegOnFirstFix) {
                    // delay opening the journey until we have a sustained run of sufficient speed
                    _filteredSpeed = 0;
                    _speedFilterTimeAcc = 0;
                    // NO_JOURNEY waits this many ticks for enough movement before dropping back to
                    // INIT.
                    _startTimer = _maxPositionRecordInterval;
                    setState(JSM_NO_JOURNEY);
                } else {
                    // open journey leg immediately
                    beginJourneyLeg(_startId, _startTime, posLogId, databaseAccessor);
                    setState(JSM_MID_JOURNEY);
                    _beginJourneyLegOnFirstFix = false;     // reset only if it is true...
                }
                setPosAsReference = true;
                break;
            }

            case JSM_NO_JOURNEY:
                // Not moving further from the reference and slower than the threshold, so the
                // candidate leg start is moved to this fix.
                if (distance <= _prevDistance && speed < _noJourneySpeedThreshold) {
                    // Condition is no longer met, so update starting point
                    _startId = posRecId;
                    _startTime = posRecTime;
                    _distance = 0;

                    // Determine if we need to load a previous odometer reading.
                    _callbacks.loadOdometer(posRecId, databaseAccessor);
                } else if (distance >= _noJourneyDistanceThreshold || _filteredSpeed >= _noJourneySpeedThreshold) {
                    // Movement has passed the distance or speed threshold
                    beginJourneyLeg(_startId, _startTime, posLogId, databaseAccessor);
                    setState(JSM_MID_JOURNEY);
                    setPosAsReference = true;

                    // Ensure that we store our odometer reading at right point on journey.
                    _callbacks.saveOdometer();
                }
                break;

            case JSM_MID_JOURNEY:
                // With automatic determination off, a leg in progress never ends from this method;
                // only reset or the time-gap check closes it.
                if (!_journeyLegAutomaticDeterminationIsEnabled || distance >= _midJourneyDistanceThreshold || _filteredSpeed >= _midJourneySpeedThreshold) {
                    // journey is still moving
                    setPosAsReference = true;
                    _callbacks.saveOdometer();
                } else {
                    // journey leg has ended
                    _endId = _prevId;
                    _endTime = _prevTime;

                    // set timer for stationary condition
                    _stopTimer = _stationaryTimeThreshold;
                    setState(JSM_MID_JOURNEY_STOPPED);
                }
                break;

            case JSM_MID_JOURNEY_STOPPED:
                // The same mid-journey thresholds as in JSM_MID_JOURNEY decide that movement has
                // resumed; the leg keeps its start and the stop countdown stops mattering.
                if (distance >= _midJourneyDistanceThreshold || _filteredSpeed >= _midJourneySpeedThreshold) {
                    // we are moving again! Stop timer and go back to mid journey state
                    _callbacks.saveOdometer();
                    setState(JSM_MID_JOURNEY);
                    setPosAsReference = true;
                } else {
                    // update the end position if we have moved
                    if (distance > _prevDistance || speed >= _noJourneySpeedThreshold) {
                        _endId = posRecId;
                        _endTime = posRecTime;
                        _callbacks.saveOdometer();
                    }
                }
                break;
        }

        // update reference point
        if (setPosAsReference) {
            _refLat = lat;
            _refLong = lon;
        }
        _prevId = posRecId;
        _prevTime = posRecTime;
        _prevDistance = distance;
        _prevSpeed = speed;

        saveState();
    }

    /**
     * Runs once per timer tick: filters speed, then lets NO_JOURNEY open a leg on filtered speed
     * alone or time out, and lets a mid-journey leg stop and, once the stop countdown reaches
     * zero, be stored.
     */
    private void timerEvent() {
        // timer tick for speed filter
        tickSpeedFilter();

        // timer tick for other timers
        switch (_state) {
            case JSM_INIT:
                break;

            case JSM_NO_JOURNEY:
                if (_filteredSpeed >= _noJourneySpeedThreshold) {
                    // We reached minimum speed! Open up a journey immediately!
                    DatabaseAccessor databaseAccessor = new DatabaseAccessor(_context);
                    // Uses _posLogId from the most recent fix because no fix arrives with the
                    // tick.
                    beginJourneyLeg(_startId, _startTime, _posLogId, databaseAccessor);
                    databaseAccessor.close();
                    setState(JSM_MID_JOURNEY);
                } else if (--_startTimer <= 0) {
                    // condition failed! transition back to initial state
                    setState(JSM_INIT);
                }
                break;

            case JSM_MID_JOURNEY:
                // With no break after the state change, control falls through into the stopped
                // case, so the stop countdown takes its first decrement on this same tick.
                if (_journeyLegAutomaticDeterminationIsEnabled && _filteredSpeed < _midJourneySpeedThreshold) {
                    // journey is stationary; set timer and transition to stationary state
                    _endId = _prevId;
                    _endTime = _prevTime;
                    _stopTimer = _stationaryTimeThreshold;
                    setState(JSM_MID_JOURNEY_STOPPED);
                } else
                    break;

            case JSM_MID_JOURNEY_STOPPED:
                // The leg is stored only on the tick when the decrement lands exactly on zero.
                if (--_stopTimer != 0)
                    break;

                // journey leg has ended
                DatabaseAccessor databaseAccessor = new DatabaseAccessor(_context);
                // The stored leg ends at _endId, the point where movement stopped, not at the time
                // the countdown ran out.
                endJourneyLeg(_startId, _startTime, _distance, _endId, _endTime, databaseAccessor);
                databaseAccessor.close();

                // transition to initial state
                setState(JSM_INIT);
                break;
        }

        saveState();
    }

    /**
     * The task re-posts itself after each run, so ticks come one interval after the previous tick
     * finishes and continue until stopTimer.
     */
    private void startTimer() {
        _timerTask = new java.lang.Runnable() {
            public void run() {
                timerEvent();
                _handler.postDelayed(this, TIMER_INTERVAL * 1000);
            }
        };
        _handler.postDelayed(_timerTask, TIMER_INTERVAL * 1000);
    }

    private void stopTimer() {
        // Clearing _timerTask makes a second call do nothing.
        if (_timerTask != null) {
            _handler.removeCallbacks(_timerTask);
            _timerTask = null;
        }
    }

}
