package co.uk.synedex.android.phonetrack;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Manual entry of a journey leg. It is the stop form with its own layout and qualifier, a position
 * and an odometer for each end, the use and distance-rate attributes, and its own save.
 */
public class JourneyLegEntryForm extends JourneyStopEntryForm {

    /**
     * Must differ from the stop form's POS_DIALOG_ID, because onPrepareDialog() tells the two ends
     * apart by id.
     */
    protected static final int END_POS_DIALOG_ID = 7;

    // The record that a position chosen in the open position dialog goes to.
    protected PositionRecord _posRec = _startPosRec;
    protected String _use;
    protected String _distanceRate;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Set before super.onCreate(), whose initLayout() builds the form from them.
        _layoutId = R.layout.journey_leg_entry_form;
        _qualifier = "journey leg";
        // The use and rate values are restored only when onSaveInstanceState() wrote them, and
        // stay null otherwise.
        if(savedInstanceState != null)
        {
            _use = savedInstanceState.getString("use");
            _distanceRate = savedInstanceState.getString("distanceRate");
            if(savedInstanceState.getBoolean("endPos"))
                _posRec = _endPosRec;
        }
        // Called last, because the superclass builds the form from the fields set above.
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // A null value is left out of the bundle, which restores it as null.
        if(_use != null)
            outState.putString("use", _use);
        if(_distanceRate != null)
            outState.putString("distanceRate", _distanceRate);
        // Kept so that a map result arriving after a recreation still goes to the right end.
        outState.putBoolean("endPos", _posRec == _endPosRec);
    }


    @Override
    protected Dialog onCreateDialog(int id)
    {
        // The end dialog is built by the same shared code as the start dialog.
        if(id == END_POS_DIALOG_ID)
            return createSelectPosDialog(END_POS_DIALOG_ID);
        return super.onCreateDialog(id);
    }


    /**
     * The start and end have a position dialog each. The shared dialog code works on
     * _selectPosDialog, and setPosition() on _posRec, so both are pointed at the one being shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if((id == POS_DIALOG_ID) || (id == END_POS_DIALOG_ID))
        {
            _selectPosDialog = dialog;
            _posRec = (id == POS_DIALOG_ID) ? _startPosRec : _endPosRec;
        }
    }


    /**
     * A chosen position goes to one end only. A null tag leaves its tag as it is.
     */
    @Override
    protected void setPosition(double latitude, double longitude, String tag)
    {
        // Only the coordinates are replaced here. Date, time and odometer stay as they were.
        _posRec.setCoords(new CoordPair(latitude, longitude));
        if(tag != null)
            _posRec.setTag(tag);
    }


    @Override
    protected void refresh()
    {
        // Start and end are shown in separate sets of views from the same helper.
        refreshPosRecFields(
            R.id.StartDateTitleText,
            R.id.StartDateText,
            R.id.StartTimeTitleText,
            R.id.StartTimeText,
            R.id.CoordsText,
            R.id.TagText,
            _startPosRec);
        refreshPosRecFields(
            R.id.EndDateTitleText,
            R.id.EndDateText,
            R.id.EndTimeTitleText,
            R.id.EndTimeText,
            R.id.EndCoordsText,
            R.id.EndTagText,
            _endPosRec);
    }


    @Override
    public void refreshSpinners()
    {
        super.refreshSpinners();
        UI.setAttrSpinner(_use, "use", _qualifier, (Spinner)findViewById(R.id.useSpinner), _context);
        UI.setAttrPairSpinnerAndText(
            _distanceRate,
            null,
            "distanceRate",
            _qualifier,
            (Spinner)findViewById(R.id.distanceRateSpinner),
            (TextView)findViewById(R.id.distanceRateText),
            1,
            _preferencesAccessor,
            _context);
    }


    /**
     * The stop form's layout code sets up the start, the dates and times, type, time rate, notes
     * and buttons. The end position, use and distance rate are added here.
     */
    @Override
    public void initLayout()
    {
        super.initLayout();
        findViewById(R.id.EndPosButton).setOnClickListener(new SelectPosListener(END_POS_DIALOG_ID));
        setListener(R.id.useSpinner, new SelectListener("use", null, 0));
        setListener(R.id.distanceRateSpinner, new SelectListener("distanceRate", (TextView)findViewById(R.id.distanceRateText), 1));
        if(!_preferencesAccessor.getBoolean("disableAttrChangeButtons"))
        {
            setListener(R.id.manageUsesButton,
                new OnClickListener()
                {
                    public void onClick(View v)
                    {
                        openManageValues("use");
                    }
                }
            );
            setListener(R.id.manageDistanceRatesButton,
                new OnClickListener()
                {
                    public void onClick(View v)
                    {
                        openManagePairValues("distanceRate", LocaleSpecific.getDistanceRate(false, _preferencesAccessor));
                    }
                }
            );
        }
        else
        {
            findViewById(R.id.manageUsesButton).setVisibility(View.GONE);
            findViewById(R.id.manageDistanceRatesButton).setVisibility(View.GONE);
        }
        // With this preference set, the time-rate row is hidden, but a rate held from earlier is
        // still saved.
        if(_preferencesAccessor.getBoolean("disableLegTimeRateFields"))
            findViewById(R.id.timeRateLayout).setVisibility(View.GONE);
    }


    @Override
    public void updateState(String name, String value)
    {
        if(name.equalsIgnoreCase("use"))
            _use = value;
        else if(name.equalsIgnoreCase("distanceRate"))
            _distanceRate = value;
        else
            super.updateState(name, value);
    }


    @Override
    protected boolean entryIsNull()
    {
        // The form counts as empty only if the stop form's fields, the use and the distance rate
        // are all unset.
        return super.entryIsNull() && (_use == null) && (_distanceRate == null);
    }


    protected boolean positionIsPresent(PositionRecord posRec, String when)
    {
        // Only the coordinates are required; a tag is optional.
        if(posRec._coords != null)
            return true;
        Toast.makeText(getApplicationContext(), "Please enter a " + when + " position...", Toast.LENGTH_SHORT).show();
        return false;
    }


    protected boolean odometerIsGiven(int editId)
    {
        // A reading of spaces only counts as not given.
        return ((EditText)findViewById(editId)).getText().toString().trim().length() > 0;
    }


    protected Calendar calendar(PositionRecord posRec)
    {
        // The stored month is 1-based and Calendar's month is 0-based, so 3 becomes 2. Seconds are
        // 0, and the device's default zone applies.
        return new GregorianCalendar(
            posRec._yearMonthDay.year(),
            posRec._yearMonthDay.month() - 1,
            posRec._yearMonthDay.day(),
            posRec._hourMinute.hour(),
            posRec._hourMinute.minute(),
            0);
    }


    protected int addPositionRecord(DatabaseAccessor db, SimpleDateFormat dateFormat, Calendar calendar, PositionRecord posRec, Integer positionLogId)
    {
        int positionRecordId = db.addLatLongPositionRecord(
            dateFormat.format(calendar.getTime()),
            posRec._coords.x(),
            posRec._coords.y(),
            null,
            posRec.getDistance(),
            null,
            null,
            positionLogId);
        // An empty tag adds no tag row. The tag goes on the position behind the record, not on the
        // record itself.
        if((posRec._tag != null) && (posRec._tag.length() > 0))
            db.addPositionTag(posRec._tag, db.getIntFieldById("positionId", positionRecordId, "PositionRecord"));
        return positionRecordId;
    }


    /**
     * Checks run in order, so only the first missing item is reported. The distance is the
     * odometer difference when both readings are given. Otherwise it is saved as 0 with the
     * estimate flag, and the estimated distance process fills it in later.
     */
    @Override
    protected void save()
    {
        if(!(
            dateIsPresent(_startPosRec, "start") &&
            timeIsPresent(_startPosRec, "start") &&
            positionIsPresent(_startPosRec, "start") &&
            dateIsPresent(_endPosRec, "end") &&
            timeIsPresent(_endPosRec, "end") &&
            positionIsPresent(_endPosRec, "end")
        ))
            return;
        Calendar startCalendar = calendar(_startPosRec);
        Calendar endCalendar = calendar(_endPosRec);
        // Whole seconds; the end must be strictly later than the start.
        long startTime = startCalendar.getTimeInMillis() / 1000;
        long endTime = endCalendar.getTimeInMillis() / 1000;
        // This also stops a zero duration from reaching the speed division below. Equal start and
        // end minutes are refused.
        if(endTime <= startTime)
        {
            Toast.makeText(getApplicationContext(), "The end date and time is not later than the start.", Toast.LENGTH_SHORT).show();
            return;
        }
        // Each odometer is stored in metres on its own record, a blank one as 0.
        if(!checkDistanceField(R.id.DistanceEdit, _preferencesAccessor.getBoolean("startOdometerMandatory"), _startPosRec) ||
           !checkDistanceField(R.id.EndDistanceEdit, false, _endPosRec))
            return;
        // One odometer reading alone is not enough; both must be given for the distance to be
        // counted rather than estimated.
        boolean estimate = !(odometerIsGiven(R.id.DistanceEdit) && odometerIsGiven(R.id.EndDistanceEdit));
        // For example, a start of 12,000 m and an end of 27,500 m give 15,500 m.
        float distance = estimate ? 0.0F : (_endPosRec.getDistance() - _startPosRec.getDistance());
        // This can only be true when both readings were given, since an estimate is 0.
        if(distance < 0.0F)
        {
            Toast.makeText(getApplicationContext(), "The end odometer is less than the start.", Toast.LENGTH_SHORT).show();
            return;
        }
        String notes = ((EditText)findViewById(R.id.NotesEdit)).getText().toString().trim();

        // The active-log lock is taken before the database write lock, in the order PositionLog
        // takes them.
        PhoneTrack.activeLogLock().lock();
        try
        {
            DatabaseAccessor db = new DatabaseAccessor(_context);
            db.setTransaction(true);
            // The first manual entry creates the "ManualEntry" log, and later entries reuse it
            // while it is active.
            Integer positionLogId = db.getActivePositionLog("ManualEntry");
            if(positionLogId == null)
                positionLogId = db.addPositionLog("ManualEntry");

            // The journey is named after the start date as in the stop form, so a day's legs and
            // stops share it.
            String journeyName = String.format("%02d", _startPosRec._yearMonthDay.day()) +
                " " +
                DateNames.monthName(_startPosRec._yearMonthDay.month(), false) +
                " " +
                String.format("%04d", _startPosRec._yearMonthDay.year());
            Integer journeyId = db.getJourney(journeyName);
            if(journeyId == null)
                journeyId = db.addJourney(journeyName);
            // The log is linked to the journey only once, however many legs it gets.
            if(!db.hasAssoc("posLogId", positionLogId, "journeyId", journeyId, "PositionLogJourney"))
                db.addPositionLogJourney(positionLogId, journeyId);

            // Stored in GMT; the device zone id is saved with the leg below.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
            int startPositionRecordId = addPositionRecord(db, dateFormat, startCalendar, _startPosRec, positionLogId);
            int endPositionRecordId = addPositionRecord(db, dateFormat, endCalendar, _endPosRec, positionLogId);

            // The speed is distance over whole seconds, for example 15,500 m over 1,800 s gives
            // about 8.61. An estimated leg stores 0 for both.
            int journeyLegId = db.addJourneyLeg(
                startPositionRecordId,
                endPositionRecordId,
                false,
                distance,
                distance / (endTime - startTime),
                estimate);
            db.addJourneyJourneyLeg(journeyId, journeyLegId);

            // Null or empty values are skipped, so blank notes write no description row.
            String[][] attrs = {{"type", _type}, {"use", _use}, {"description", notes}, {"timeZone", TimeZone.getDefault().getID()}};
            for(String[] attr : attrs)
                if((attr[1] != null) && (attr[1].length() > 0))
                    db.updateAttr(attr[0], attr[1], "journeyLegId", journeyLegId, "JourneyLegAttribute");
            // The second value of each rate pair is looked up from the saved attribute values.
            String[][] pairs = {{"distanceRate", _distanceRate}, {"timeRate", _timeRate}};
            for(String[] pair : pairs)
                if((pair[1] != null) && (pair[1].length() > 0))
                    db.updateAttrPair(
                        pair[0],
                        pair[1],
                        db.getAttrPairSndValue(pair[0], _qualifier, pair[1]),
                        "journeyLegId",
                        journeyLegId,
                        "JourneyLegAttributePair");
            // Closed inside the try; the lock is released in the finally whether or not this is
            // reached.
            db.close();
        }
        finally
        {
            PhoneTrack.activeLogLock().unlock();
        }
        // Started after close(), so the process sees the committed leg.
        if(estimate)
            ((PhoneTrack)getApplication()).startEstimatedDistanceProcess();
        Logger.log("Added journey leg", Logger.USAGE);
        finish();
    }
}
