/*
 * Collects one expense's amount, date and time, latitude and longitude, type and notes. The date
 * and time live only in _dateTime: the pickers write into it and refresh() redraws it, and it is
 * saved across recreation by hand. save() checks the amount and then the position, stopping at the
 * first bad field. It then writes the record, its log link, position and attributes in one
 * DatabaseAccessor session while holding the active-log lock. Back and Cancel ask before
 * discarding only when entryIsNull() finds something typed or chosen.
 */
package co.uk.synedex.android.phonetrack;

import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Manual entry of one expense, and the only writer of expenses: the record, its link to the active
 * expense log, its position and its type/description/timeZone attributes. ExpenseDetails opens it
 * for result and reloads its tree on any result, so finishing is all it needs to do.
 */
public class ExpenseEntryForm extends AppCompatActivity implements OnDateSetListener, OnTimeSetListener
{
    /**
     * Tells a ManageAttrValues result apart in onActivityResult; no other activity is started for
     * a result here.
     */
    protected static final int MANAGE_ATTR_VALUES_REQUEST_CODE = 1;

    // Local date and time of the expense; a new form starts at the current minute.
    protected Calendar _dateTime;
    /**
     * Used only for parsing. parse() reads from the start of the text, so "12.5x" gives 12.5, and
     * a blank field throws ParseException.
     */
    protected DecimalFormat _latLongFormat = new DecimalFormat("0.####");


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A recreated form takes the saved instant back. A new one starts now, with seconds and
        // milliseconds zeroed, because the pickers set only hours and minutes and the stored
        // timestamp would otherwise carry stray seconds.
        _dateTime = Calendar.getInstance();
        if(savedInstanceState != null)
            _dateTime.setTimeInMillis(savedInstanceState.getLong("dateTime"));
        else
        {
            _dateTime.set(Calendar.SECOND, 0);
            _dateTime.set(Calendar.MILLISECOND, 0);
        }
        initLayout();
    }


    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Without this, a rotation would reset the chosen date and time to the current minute.
        outState.putLong("dateTime", _dateTime.getTimeInMillis());
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Returning true consumes the key, so the form stays open while the dialog asks.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && !entryIsNull())
        {
            confirmDiscard();
            return true;
        }
        else
            return super.onKeyDown(keyCode, event);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // ManageAttrValues returns CHANGES_MADE_RESULT when the value list changed.
        if((requestCode == MANAGE_ATTR_VALUES_REQUEST_CODE) && (resultCode == ManageAttrValues.CHANGES_MADE_RESULT))
            refreshSpinner();
    }


    public void initLayout()
    {
        // Must come first, since every findViewById below depends on this layout.
        setContentView(R.layout.expense_entry_form);
        ((TextView)findViewById(R.id.CurrencySymbolText)).setText(LocaleSpecific.getCurrencySymbol());
        findViewById(R.id.PickDateButton).setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                // Opens at the current values. Calendar.MONTH is zero-based, which is what
                // DatePickerDialog takes and returns.
                new DatePickerDialog(ExpenseEntryForm.this, ExpenseEntryForm.this,
                    _dateTime.get(Calendar.YEAR), _dateTime.get(Calendar.MONTH), _dateTime.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        findViewById(R.id.PickTimeButton).setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                new TimePickerDialog(ExpenseEntryForm.this, ExpenseEntryForm.this,
                    _dateTime.get(Calendar.HOUR_OF_DAY), _dateTime.get(Calendar.MINUTE),
                    android.text.format.DateFormat.is24HourFormat(ExpenseEntryForm.this)).show();
            }
        });
        // Nothing is selected yet, so selectedType() gives null and no earlier choice is passed.
        refreshSpinner();
        // The preference hides the manage button rather than leaving it without a listener.
        if(!new PreferencesAccessor(this).getBoolean("disableAttrChangeButtons"))
        {
            findViewById(R.id.manageTypesButton).setOnClickListener(new OnClickListener()
            {
                public void onClick(View v)
                {
                    Intent intent = new Intent().setClass(ExpenseEntryForm.this, ManageAttrValues.class);
                    intent.putExtra("name", "type");
                    intent.putExtra("qualifier", "expense");
                    startActivityForResult(intent, MANAGE_ATTR_VALUES_REQUEST_CODE);
                }
            });
        }
        else
            findViewById(R.id.manageTypesButton).setVisibility(View.GONE);
        findViewById(R.id.SaveButton).setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                save();
            }
        });
        findViewById(R.id.CancelButton).setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                if(!entryIsNull())
                    confirmDiscard();
                else
                    finish();
            }
        });
        // Fills the date and time texts once the layout exists.
        refresh();
    }


    public void onDateSet(DatePicker view, int year, int month, int day)
    {
        // Changes only the date part; the hour and minute already chosen are kept.
        _dateTime.set(year, month, day);
        refresh();
    }


    public void onTimeSet(TimePicker view, int hour, int minute)
    {
        _dateTime.set(Calendar.HOUR_OF_DAY, hour);
        _dateTime.set(Calendar.MINUTE, minute);
        refresh();
    }


    /**
     * Shows the date in the locale's long form and the time in the device's 12 or 24 hour form.
     */
    protected void refresh()
    {
        ((TextView)findViewById(R.id.DateText)).setText(
            java.text.DateFormat.getDateInstance(java.text.DateFormat.LONG).format(_dateTime.getTime()));
        ((TextView)findViewById(R.id.TimeText)).setText(
            android.text.format.DateFormat.getTimeFormat(this).format(_dateTime.getTime()));
    }


    /**
     * Refilling keeps the current choice, e.g. after the type list was edited.
     */
    public void refreshSpinner()
    {
        UI.setAttrSpinner(selectedType(), "type", "expense", (Spinner)findViewById(R.id.typeSpinner), this);
    }


    /**
     * The spinner's choice, with "Unspecified" (and no adapter yet) as null.
     */
    protected String selectedType()
    {
        Object item = ((Spinner)findViewById(R.id.typeSpinner)).getSelectedItem();
        return ((item == null) || item.toString().equals("Unspecified")) ? null : item.toString();
    }


    protected String text(int editTextId)
    {
        // Trimming makes a spaces-only field count as empty in entryIsNull() and blank in the
        // parsers.
        return ((EditText)findViewById(editTextId)).getText().toString().trim();
    }


    /**
     * Null when blank, unparseable or beyond +/- limit.
     */
    protected Double parseLatLong(int editTextId, double limit)
    {
        try
        {
            double value = _latLongFormat.parse(text(editTextId)).doubleValue();
            // Bounds are inclusive. With limit 90, "90" gives 90.0, while "-90.5" gives null.
            return ((value < -limit) || (value > limit)) ? null : value;
        }
        catch(ParseException e)
        {
            return null;
        }
    }


    /**
     * The position is required: ExpenseDetails parses the latitude and longitude of every expense
     * it opens.
     */
    protected void save()
    {
        Float amount = LocaleSpecific.parseFloat(text(R.id.AmountEdit));
        // Zero is accepted; only a missing or unparseable value or a negative one is refused.
        if((amount == null) || (amount < 0.0F))
        {
            Toast.makeText(getApplicationContext(), "Please enter a valid amount...", Toast.LENGTH_SHORT).show();
            return;
        }
        // Latitude is limited to plus or minus 90 and longitude to plus or minus 180.
        Double latitude = parseLatLong(R.id.LatitudeEditText, 90.0);
        Double longitude = parseLatLong(R.id.LongitudeEditText, 180.0);
        if((latitude == null) || (longitude == null))
        {
            Toast.makeText(getApplicationContext(), "Please enter a valid latitude and longitude...", Toast.LENGTH_SHORT).show();
            return;
        }
        String type = selectedType();
        String description = text(R.id.NotesEdit);
        // Stored in GMT like every other timestamp; the zone id is kept as the timeZone attribute.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        String currencyCode = LocaleSpecific.getCurrencyCode();

        // The lock is taken before the database, in the order PositionLog and Uploader use, so the
        // Uploader never snapshots the log mid-write.
        PhoneTrack.activeLogLock().lock();
        try
        {
            DatabaseAccessor db = new DatabaseAccessor(this);
            db.setTransaction(true);
            // Reuses the active expense log, or creates one when none is active, so the first
            // expense starts a log.
            Integer expenseLogId = db.getActiveExpenseLog();
            if(expenseLogId == null)
                expenseLogId = db.addExpenseLog();
            // The timestamp is the picked local time formatted in GMT, for example 14:30 in a zone
            // at UTC+1 is stored as 13:30:00.
            int expenseRecId = db.addExpenseRecord(dateFormat.format(_dateTime.getTime()), currencyCode, amount);
            db.addAssoc("expenseLogId", expenseLogId, "expenseRecId", expenseRecId, "ExpenseLogRecord");
            // A position row is created first and then given its coordinates, so its id exists
            // before the link to the expense is added.
            Integer positionId = db.addPosition(null);
            db.addLatLongCoords(positionId, latitude, longitude);
            db.addAssoc("expenseRecId", expenseRecId, "positionId", positionId, "ExpenseRecordPosition");
            // updateAttr writes no row for a null value.
            db.updateAttr("type", type, "expenseRecId", expenseRecId, "ExpenseRecordAttribute");
            db.updateAttr("description", (description.length() > 0) ? description : null, "expenseRecId", expenseRecId, "ExpenseRecordAttribute");
            db.updateAttr("timeZone", TimeZone.getDefault().getID(), "expenseRecId", expenseRecId, "ExpenseRecordAttribute");
            db.close();
        }
        finally
        {
            // Released in finally, so a failing write cannot leave the lock held.
            PhoneTrack.activeLogLock().unlock();
        }
        Logger.log("Added expense", Logger.USAGE);
        // No result is set; the caller's reload on any result is enough.
        finish();
    }


    /**
     * True when nothing has been typed or chosen; the date and time always hold a value.
     */
    protected boolean entryIsNull()
    {
        // Every field must be empty and no type chosen for the form to count as untouched.
        return
            (text(R.id.AmountEdit).length() == 0) &&
            (text(R.id.NotesEdit).length() == 0) &&
            (text(R.id.LatitudeEditText).length() == 0) &&
            (text(R.id.LongitudeEditText).length() == 0) &&
            (selectedType() == null);
    }


    protected void confirmDiscard()
    {
        // Cancelable, so tapping outside or pressing back dismisses the dialog and keeps the form;
        // the negative button only dismisses it.
        new AlertDialog.Builder(this).
            setTitle(R.string.ConfirmDiscardTitle).
            setMessage(R.string.ConfirmDiscardMessage).
            setIcon(R.drawable.alert_dialog_icon).
            setCancelable(true).
            setPositiveButton("Yes - Discard", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.cancel();
                    // Finishing after cancel closes the dialog before the activity goes, and no
                    // data is written.
                    finish();
                }
            }).
            setNegativeButton("No - Cancel", null).
            show();
    }
}
