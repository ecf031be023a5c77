/*
 * Runs a form screen where a stop is entered by hand: a start and end date and time, one position,
 * an optional type, time rate, odometer reading and notes, which are then stored through
 * DatabaseAccessor. Picker dialogs and the position dialog write into two PositionRecord objects.
 * Every position route (address lookup, typed coordinates, the map screen, saved places) ends in
 * setPosition(), which gives both records the same coordinates. refresh() redraws the fields from
 * those records after each change. save() checks the entries and writes the position records, the
 * stop and its attributes while holding the active log lock, and onSaveInstanceState() with
 * onCreate() carry the form state across activity recreation.
 */
package co.uk.synedex.android.phonetrack;

import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class JourneyStopEntryForm extends AppCompatActivity {

    /**
     * Request codes for startActivityForResult(), which onActivityResult() switches on. They are a
     * separate number space from the dialog ids below, so the repeated values do not clash.
     */
    protected static final int MAP_REQUEST_CODE = 1;
    protected static final int MANAGE_ATTR_VALUES_REQUEST_CODE = 2;
    protected static final int MANAGE_ATTR_PAIR_VALUES_REQUEST_CODE = 3;
    /**
     * Size of the window of place rows that PlaceListAdapter loads at once. Half of it is taken on
     * each side of the requested row.
     */
    protected static final int NOMINAL_LEN_VISIBLE = 16;
    /**
     * Ids passed to showDialog() and resolved in onCreateDialog(). Each id maps to exactly one
     * dialog builder there.
     */
    protected static final int START_DATE_DIALOG_ID = 1;
    protected static final int START_TIME_DIALOG_ID = 2;
    protected static final int POS_DIALOG_ID = 3;
    protected static final int END_DATE_DIALOG_ID = 4;
    protected static final int END_TIME_DIALOG_ID = 5;
    protected static final int CONFIRM_DISCARD_DIALOG_ID = 6;

    /**
     * Holds "24" or "12", set in onCreate() from the device clock setting. It drives the time
     * picker mode and formatHourMinute().
     */
    protected String time_12_24;
    protected Context _context;
    /**
     * The position dialog most recently built by createSelectPosDialog(). The address, coordinate
     * and place handlers and onActivityResult() close the dialog through this field.
     */
    protected Dialog _selectPosDialog;
    protected PreferencesAccessor _preferencesAccessor;
    protected DecimalFormat _latLongFormat;
    protected DecimalFormat _distanceFormat;
    // The leg form, a subclass, sets these before onCreate() to use its own layout and qualifier.
    protected int _layoutId = R.layout.journey_stop_entry_form;
    protected String _qualifier = "journey stop";

    // Form state
    protected PositionRecord _startPosRec = new PositionRecord();
    /**
     * For a stop, the end record gets the same coordinates and tag as the start through
     * setPosition(), and the same distance through checkDistanceField(). Only its date and time
     * are set on their own.
     */
    protected PositionRecord _endPosRec = new PositionRecord();
    /**
     * _type and _timeRate hold the chosen spinner values, or null for "Unspecified". They are set
     * by updateState() and saved with the instance state.
     */
    protected String _type;
    protected String _timeRate;
    /**
     * Each listener is bound to one record object when the field is initialised, before onCreate()
     * runs. That is why onCreate() clears or restores the records in place instead of replacing
     * them.
     */
    protected DateSetListener _startDateSetListener = new DateSetListener(_startPosRec);
    protected TimeSetListener _startTimeSetListener = new TimeSetListener(_startPosRec);
    protected DateSetListener _endDateSetListener = new DateSetListener(_endPosRec);
    protected TimeSetListener _endTimeSetListener = new TimeSetListener(_endPosRec);


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A fresh start clears the records. A recreation reloads them from the keys written by
        // onSaveInstanceState(), and any missing key comes back as null.
        if(savedInstanceState == null) {
            _startPosRec.setNull();
            _endPosRec.setNull();
            _type = null;
            _timeRate = null;
        }
        else {
            _startPosRec.restore(savedInstanceState, "start");
            _endPosRec.restore(savedInstanceState, "end");
            _type = savedInstanceState.containsKey("type") ? savedInstanceState.getString("type") : null;
            _timeRate = savedInstanceState.containsKey("timeRate") ? savedInstanceState.getString("timeRate") : null;
        }
        time_12_24 = DateTime.is24HourFormat(this) ? "24" : "12";
        _context = this;
        _preferencesAccessor = new PreferencesAccessor(this);
        _latLongFormat = new DecimalFormat("0.####");
        _distanceFormat = new DecimalFormat("0.#");
        // initLayout() runs after the records are restored and the formats are built, because it
        // ends with refresh(), which draws the restored values.
        initLayout();
        // The hint toast appears only on first creation, not after a rotation or other recreation,
        // and only in this stop form, not in a subclass.
        if((savedInstanceState == null) && (getClass() == JourneyStopEntryForm.class))
        {
            Toast.makeText(
                    getApplicationContext(),
                    "To insert a stop between two existing legs, it is easier to use Journey Details.",
                    Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only non-null values are written. restore() and onCreate() read an absent key back as
        // null, so the two sides stay in step.
        if(outState != null) {
            _startPosRec.save(outState, "start");
            _endPosRec.save(outState, "end");
            if(_type != null)
                outState.putString("type", _type);
            if(_timeRate != null)
                outState.putString("timeRate", _timeRate);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back asks for confirmation only when something has been entered. An empty form is closed
        // by the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && !entryIsNull())
        {
            showDialog(CONFIRM_DISCARD_DIALOG_ID);
            return true;
        }
        else
            return super.onKeyDown(keyCode, event);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main, menu);
        // Each menu item handles its own click and returns true, which consumes the click, so
        // these items need no onOptionsItemSelected() handling.
        menu.findItem(R.id.GettingStartedMenuItem).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                BrowserPage.open("file:///android_asset/gettingStarted.html#journeyStopEntryForm", JourneyStopEntryForm.this);
                return true;
            }
        });
        menu.findItem(R.id.FAQ_MenuItem).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                BrowserPage.open("file:///android_asset/commonTasksAndQuestions.html#journeyStopEntryForm", JourneyStopEntryForm.this);
                return true;
            }
        });
        menu.findItem(R.id.RateMenuItem).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                openMarket();
                return true;
            }
        });
        menu.findItem(R.id.ContactUsMenuItem).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                sendEmail();
                return true;
            }
        });
        return result;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode)
        {
            case MAP_REQUEST_CODE:
            {
                // The position is taken only when the map screen reports a position result
                // carrying both extras. Because hasExtra() is checked first, the 0.0 defaults are
                // never used.
                if((resultCode == MapPage.POSITION_RESULT_CODE) && (data != null) && data.hasExtra("latitude") && data.hasExtra("longitude"))
                {
                    double latitude  = data.getDoubleExtra("latitude" , 0.0);
                    double longitude = data.getDoubleExtra("longitude", 0.0);
                    // Coordinates are applied first with no tag, so the position is set even if
                    // the geocoder lookup then throws. The second call adds the tag when one is
                    // found, and a null tag keeps any earlier tag.
                    setPosition(latitude, longitude, null);
                    Geocoder geocoder = new Geocoder(this);
                    String tag;
                    try
                    {
                        // Only the first geocoder match is requested. When the lookup fails, the
                        // position is kept without a new tag.
                        tag = Nav.addressLine(geocoder.getFromLocation(latitude, longitude, 1));
                    }
                    catch (IOException e)
                    {
                        tag = null;
                    }
                    setPosition(latitude, longitude, tag);
                    refresh();
                }
                // The position dialog is closed whatever the map screen returned. Its cancel
                // listener then puts the method list back for the next time the dialog opens.
                if(_selectPosDialog != null)
                    _selectPosDialog.cancel();
                break;
            }
            case MANAGE_ATTR_VALUES_REQUEST_CODE:
            {
                // Notice: lack of 'break' statement intentional
                if(resultCode == ManageAttrValues.CHANGES_MADE_RESULT)
                    refreshSpinners();
            }
            // Returning from either manage screen reloads the spinners only when that screen
            // reports that changes were made.
            case MANAGE_ATTR_PAIR_VALUES_REQUEST_CODE:
            {
                if(resultCode == ManageAttrPairValues.CHANGES_MADE_RESULT)
                    refreshSpinners();
            }
        }
    }


    /**
     * Opens on the record's date, or on today when none is set. YearMonthDay months run from 1 to
     * 12 while DatePickerDialog uses 0 to 11, hence the +1 and -1 around it.
     */
    protected Dialog createDatePickerDialog(final PositionRecord posRec, final DateSetListener posListener, final int requestId)
    {
        YearMonthDay date;
        if(posRec.getYearMonthDay() != null)
            date = posRec.getYearMonthDay();
        else
        {
            Calendar currentDateTime = Calendar.getInstance();
            date = new YearMonthDay(
                    currentDateTime.get(Calendar.YEAR),
                    currentDateTime.get(Calendar.MONTH) + 1,
                    currentDateTime.get(Calendar.DAY_OF_MONTH));
        }

        DatePickerDialog datePickerDialog = new DatePickerDialog(
            this,
            posListener,
            date.year(),
            date.month() - 1,
            date.day());
        // The dialog is removed on dismiss so that the next showDialog() builds a new one from the
        // record's current date instead of reusing the cached dialog.
        datePickerDialog.setOnDismissListener(new DateDialogDismisssListener(requestId));
        return datePickerDialog;
    }


    /**
     * Opens on the record's time, or on the current hour and minute when none is set. The picker
     * is in 24-hour mode only when time_12_24 is "24".
     */
    protected Dialog createTimePickerDialog(final PositionRecord posRec, final TimeSetListener posListener, final int requestId)
    {
        HourMinute time;
        if(posRec.getHourMinute() != null)
            time = posRec.getHourMinute();
        else
        {
            Calendar currentDateTime = Calendar.getInstance();
            time = new HourMinute(currentDateTime.get(Calendar.HOUR_OF_DAY),
                                  currentDateTime.get(Calendar.MINUTE));
        }

        TimePickerDialog timePickerDialog = new TimePickerDialog(
            this,
            posListener,
            time.hour(),
            time.minute(),
            time_12_24.equalsIgnoreCase("24"));
        // As with the date picker, removal on dismiss makes the next opening start from the
        // record's current time.
        timePickerDialog.setOnDismissListener(new TimeDialogDismisssListener(requestId));
        return timePickerDialog;
    }


    /**
     * Opens the map screen. The chosen point comes back in onActivityResult() under
     * MAP_REQUEST_CODE, which sets it and closes the position dialog.
     */
    public void showMap(int dialogId)
    {
        Intent intent = new Intent();
        intent = intent.setClass(this, MapPage.class);
        intent.putExtra("segmentType", "Position");
        startActivityForResult(intent, MAP_REQUEST_CODE);
    }


    /**
     * Resets the position dialog to its method list when it is cancelled. Each handler in this
     * class that finishes a choice cancels the dialog, and the managed dialog itself is kept and
     * shown again, so this reset makes the next showing start from the list.
     */
    protected class SelectPosCancelListener implements DialogInterface.OnCancelListener
    {
        protected Dialog _dialog;

        public SelectPosCancelListener(Dialog dialog)
        {
            _dialog = dialog;
        }

        public void onCancel(DialogInterface dialog)
        {
            _dialog.findViewById(R.id.PlaceList).setVisibility(View.GONE);
            _dialog.findViewById(R.id.CoordinateFields).setVisibility(View.GONE);
            _dialog.findViewById(R.id.AddressFields).setVisibility(View.GONE);
            _dialog.findViewById(R.id.PositionMethodList).setVisibility(View.VISIBLE);
        }
    }


    /**
     * Swaps the method list for the coordinate fields and wires their buttons. OK needs both
     * fields and parses them with _latLongFormat, accepting only latitude -90 to 90 and longitude
     * -180 to 180. For example, 51.5 and -0.12 pass, while 95 and 10 are refused with a toast.
     */
    public void showCoordinateFields(final Dialog dialog, LinearLayout root)
    {
        View methodListTable = root.findViewById(R.id.PositionMethodList);
        methodListTable.setVisibility(View.GONE);
        View coords = root.findViewById(R.id.CoordinateFields);
        coords.setVisibility(View.VISIBLE);
        root.findViewById(R.id.CoordsCancelButton).setOnClickListener(
            new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    _selectPosDialog.cancel();
                }
            }
        );
        root.findViewById(R.id.CoordsOKButton).setOnClickListener(
            new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    EditText latitudeEditText = _selectPosDialog.findViewById(R.id.LatitudeEditText);
                    EditText longitudeEditText = _selectPosDialog.findViewById(R.id.LongitudeEditText);
                    String latitudeText = latitudeEditText.getText().toString().trim();
                    String longitudeText = longitudeEditText.getText().toString().trim();
                    if((latitudeText == null) || (latitudeText.length() <= 0) || (longitudeText == null) || (longitudeText.length() <= 0))
                    {
                        Toast.makeText(getApplicationContext(), "Please specify latitude and longitude...", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    boolean valid = true;
                    double latitude = 0.0;
                    double longitude = 0.0;
                    try
                    {
                        latitude = _latLongFormat.parse(latitudeText).doubleValue();
                        longitude = _latLongFormat.parse(longitudeText).doubleValue();
                    }
                    catch(ParseException e)
                    {
                        valid = false;
                    }
                    if((latitude < -90.0) || (latitude > 90.0) || (longitude < -180.0) || (longitude > 180.0))
                    {
                        Toast.makeText(getApplicationContext(), "Latitude or longitude invalid or out of range...", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // A parse failure leaves valid false, so nothing is applied and the dialog
                    // stays open.
                    if(valid)
                    {
                        setPosition(latitude, longitude, null);
                        _selectPosDialog.cancel();
                        refresh();
                    }
                }
            }
        );
    }


    /**
     * Swaps the method list for the address field. Look Up asks the geocoder for one match for the
     * typed text. An I/O failure closes the dialog with a toast. No match keeps it open for
     * another try. A match sets both records' coordinates and a tag built from the result list.
     */
    public void showAddressField(LinearLayout root)
    {
        View methodListTable = root.findViewById(R.id.PositionMethodList);
        methodListTable.setVisibility(View.GONE);
        View address = root.findViewById(R.id.AddressFields);
        address.setVisibility(View.VISIBLE);
        root.findViewById(R.id.AddressCancelButton).setOnClickListener(
            new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    _selectPosDialog.cancel();
                }
            }
        );
        root.findViewById(R.id.AddressLookUpButton).setOnClickListener(
            new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    EditText addressEditText = _selectPosDialog.findViewById(R.id.AddressEditText);
                    String addressText = addressEditText.getText().toString().trim();
                    if((addressText == null) || (addressText.length() <= 0))
                    {
                        Toast.makeText(getApplicationContext(), "Please specify an address...", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Geocoder geocoder = new Geocoder(_context);
                    List<Address> addresses;
                    try
                    {
                        addresses = geocoder.getFromLocationName(addressText, 1);
                    }
                    catch (IOException e)
                    {
                        Toast.makeText(getApplicationContext(), "Unable to look up address at this time...", Toast.LENGTH_SHORT).show();
                        _selectPosDialog.cancel();
                        return;
                    }
                    if((addresses == null) || (addresses.size() < 1))
                    {
                        Toast.makeText(getApplicationContext(), "Address not found...", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Address firstAddress = addresses.get(0);
                    // The dialog closes and the form redraws only when the first result is
                    // non-null.
                    if(firstAddress != null)
                    {
                            setPosition(firstAddress.getLatitude(), firstAddress.getLongitude(), Nav.addressLine(addresses));
                            _selectPosDialog.cancel();
                            refresh();
                    }
                }
            }
        );
    }


    /**
     * Backs the saved-place list without loading every place. getCount() asks the database once
     * for the total, and getView() keeps only a window of rows around the last requested position,
     * reloading it when a row outside the window is needed.
     */
    protected class PlaceListAdapter extends BaseAdapter
    {
        protected PositionRecord _posRec = null;
        protected Dialog _dialog = null;
        protected Context _context = null;
        protected Integer _count = null;
        protected Integer _low = null;
        protected Integer _high = null;
        ArrayList<ArrayList<String>> _records = null;
        protected LayoutInflater _inflater;


        public PlaceListAdapter(Dialog dialog, Context context)
        {
            _dialog = dialog;
            _context = context;
            _count = null;
            _low = null;
            _high = null;
            _records = null;
            _inflater = LayoutInflater.from(_context);
        }


        /**
         * Loads the rows from _low to _high, clamped to the table and ordered by place name,
         * ignoring case. For example, with 20 places and pos 3 the window is 3-8=-5 clamped to 0,
         * up to 11. With pos 15 it is 7 up to 23, clamped to 19.
         */
        protected void replenish(int pos)
        {
            _low = pos - (NOMINAL_LEN_VISIBLE / 2);
            _high = pos + (NOMINAL_LEN_VISIBLE / 2);
            int count = getCount();
            if(_low < 0)
                _low = 0;
            if(_high >= count)
                _high = count - 1;
            PropertySet properties = new PropertySet();
            properties.set("low", _low);
            properties.set("high", _high);
            properties.set("orderingTerm", "order by upper(placeName) ASC");
            DatabaseAccessor db = new DatabaseAccessor(_context);
            _records = db.getRecords("places", properties);
            db.close();
        }


        /**
         * The count is cached after the first query, so it stays fixed for the life of this
         * adapter. showPlaceList() creates a new adapter each time the list is opened.
         */
        public int getCount()
        {
            if(_count != null)
                return _count.intValue();
            DatabaseAccessor db = new DatabaseAccessor(_context);
            PropertySet properties = new PropertySet();
            properties.set("table", "Place");
            _count = db.getInt("count", properties);
            db.close();
            return _count.intValue();
        }


        /**
         * Items are identified by position alone, and the row data lives in _records.
         */
        public Object getItem(int pos)
        {
            return Integer.valueOf(pos);
        }


        public long getItemId(int pos)
        {
            return pos;
        }


        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Reloads the window when nothing is loaded yet or when the position falls outside it.
            // This keeps the index below, position minus _low, inside _records.
            if(
                ((_records == null) || (_low == null) || (_high == null)) ||
                ((position < _low.intValue()) || (position > _high.intValue()))
            )
                replenish(position);
            ArrayList<String> place = _records.get(position - _low.intValue());
            // Columns are read by index: 1 is the place name, 3 the latitude and 4 the longitude,
            // the last two parsed as doubles.
            final String name = place.get(1);
            final double latitude = Double.parseDouble(place.get(3));
            final double longitude = Double.parseDouble(place.get(4));

            ViewHolder holder;

            // Rows are recycled. A new view is inflated only when none is offered, and its
            // TextViews are kept in a ViewHolder tag so later binds skip the lookups.
            if(convertView == null)
            {
                convertView = _inflater.inflate(R.layout.place_select_list_item, null);

                holder = new ViewHolder();
                holder.name = (TextView)convertView.findViewById(R.id.NameText);
                holder.latitude = (TextView)convertView.findViewById(R.id.LatitudeText);
                holder.longitude = (TextView)convertView.findViewById(R.id.LongitudeText);

                convertView.setTag(holder);
            }
            else
                holder = (ViewHolder)convertView.getTag();

            holder.name.setText(name);
            holder.latitude.setText(Nav.formatLatLong(latitude, true));
            holder.longitude.setText(Nav.formatLatLong(longitude, false));

            // The click listener is replaced on every bind, because a recycled view may have shown
            // a different place before.
            convertView.setOnClickListener(
                new PlaceClickListener(name, latitude, longitude, _startPosRec, _endPosRec, _dialog)
            );

            return convertView;
        }


        class ViewHolder
        {
            TextView name;
            TextView latitude;
            TextView longitude;
        }
    }


    /**
     * Applies a saved place's name and coordinates through setPosition() and closes the dialog.
     */
    protected class PlaceClickListener implements View.OnClickListener
    {
        protected PositionRecord _posRec;
        protected String _name;
        protected double _lat;
        protected double _lon;
        protected Dialog _dialog;


        PlaceClickListener(String name, double lat, double lon, PositionRecord startRec, PositionRecord endRec, Dialog dialog)
        {
            _name = name;
            _lat = lat;
            _lon = lon;
            _startPosRec = startRec;
            _endPosRec = endRec;
            _dialog = dialog;
        }


        public void onClick(View v)
        {
            // The place name becomes the tag. The form is redrawn before the position dialog
            // closes.
            setPosition(_lat, _lon, _name);
            refresh();
            _dialog.cancel();
        }
    }


    /**
     * A chosen position is applied to both the start and the end record, because a stop stays in
     * one place. A null tag leaves the tags as they are.
     */
    protected void setPosition(double latitude, double longitude, String tag)
    {
        _startPosRec.setCoords(new CoordPair(latitude, longitude));
        _endPosRec.setCoords(new CoordPair(latitude, longitude));
        if(tag != null)
        {
            _startPosRec.setTag(tag);
            _endPosRec.setTag(tag);
        }
    }


    /**
     * Shows the saved places in place of the method list. Clicking a row sets the position and
     * closes the dialog.
     */
    protected void showPlaceList(Dialog dialog, LinearLayout root)
    {
        View methodListTable = root.findViewById(R.id.PositionMethodList);
        methodListTable.setVisibility(View.GONE);
        ListView placeList = (ListView)root.findViewById(R.id.PlaceList);
        placeList.setAdapter(new PlaceListAdapter(dialog, _context));
        placeList.setVisibility(View.VISIBLE);
    }


    /**
     * Builds the position dialog and records it in _selectPosDialog for the handlers that close
     * it. The click switch depends on the list order: 0 Address, 1 Coordinates, 2 Map, 3 Saved
     * Place. Saved Place is added only when the place count is non-zero, so position 3 can only be
     * clicked in that case.
     */
    protected Dialog createSelectPosDialog(final int dialogId)
    {
        Dialog dialog = new Dialog(this);
        _selectPosDialog = dialog;
        dialog.setContentView(R.layout.select_pos_dialog);
        dialog.setTitle("Choose position by...");
        ArrayList<String> pairs = new ArrayList<String>();
        pairs.add("Address");
        pairs.add("Coordinates");
        pairs.add("Map");
        DatabaseAccessor db = new DatabaseAccessor(_context);
        if(db.placeCount().intValue() != 0)
            pairs.add("Saved Place");
        db.close();
        ListView methodList = (ListView)dialog.findViewById(R.id.PositionMethodList);
        methodList.setOnItemClickListener(
            new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
                {
                    switch(position)
                    {
                        case 0:
                            // The handlers receive the list's parent layout, which holds the other
                            // field groups they switch to.
                            showAddressField((LinearLayout)adapterView.getParent());
                        break;
                        case 1:
                            showCoordinateFields(dialog, (LinearLayout)adapterView.getParent());
                        break;
                        case 2:
                            showMap(dialogId);
                        break;
                        case 3:
                            showPlaceList(dialog, (LinearLayout)adapterView.getParent());
                        break;
                    }
                }
            }
        );
        ArrayAdapter<String> adapter =
            new ArrayAdapter<String>(this, R.layout.position_method_list_item, pairs);
        methodList.setAdapter(adapter);
        dialog.setOnCancelListener(new SelectPosCancelListener(dialog));
        return dialog;
    }


    /**
     * The activity calls this on the first showDialog() for an id and caches the result until
     * removeDialog(). Unknown ids return null.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch(id)
        {
            case START_DATE_DIALOG_ID:
                return createDatePickerDialog(_startPosRec, _startDateSetListener, START_DATE_DIALOG_ID);
            case START_TIME_DIALOG_ID:
                return createTimePickerDialog(_startPosRec, _startTimeSetListener, START_TIME_DIALOG_ID);
            case POS_DIALOG_ID:
                return createSelectPosDialog(POS_DIALOG_ID);
            case END_DATE_DIALOG_ID:
                return createDatePickerDialog(_endPosRec, _endDateSetListener, END_DATE_DIALOG_ID);
            case END_TIME_DIALOG_ID:
                return createTimePickerDialog(_endPosRec, _endTimeSetListener, END_TIME_DIALOG_ID);
            case CONFIRM_DISCARD_DIALOG_ID:
                return createConfirmDiscardAlert();
            default:
                return null;
        }
    }


    /**
     * In 12-hour mode, hours from 12 up lose 12 and gain " PM", and hour 0 or 12 is shown as 12.
     * For example, hour 15 and minute 5 give "03:05 PM", and hour 12 gives "12:05 PM". In 24-hour
     * mode the hour is shown as is.
     */
    protected String formatHourMinute(int hour, int minute)
    {
        // (hour + 11) % 12 + 1 maps 0 to 12, 13 to 1 and 23 to 11. For example, 13 gives (24 % 12)
        // + 1 = 1.
        String time = String.format(
            "%02d:%02d",
            time_12_24.equalsIgnoreCase("24") ? hour : (hour + 11) % 12 + 1,
            minute);
        return time_12_24.equalsIgnoreCase("12") ?
            time + (hour < 12 ? " AM" : " PM") :
            time;
    }


    /**
     * Writes the date, time, coordinates and tag of one record into the given views. A view is
     * written only when its value is set, so an unset value leaves whatever the view already
     * shows. A null coordinate or tag id skips that part.
     */
    protected void refreshPosRecFields(int startDateTitleId, int startDateId, int startTimeTitleId, int startTimeId, Integer coordsId, Integer tagId, PositionRecord posRec)
    {
        if(posRec.getYearMonthDay() != null)
        {
            YearMonthDay date = posRec.getYearMonthDay();
            // The month is turned back to 0-based for GregorianCalendar, and the date is shown in
            // the locale's long date format.
            Calendar calendar = new GregorianCalendar(date.year(), date.month() - 1, date.day());
            Date d = new Date(calendar.getTimeInMillis());
            TextView dateText = (TextView)findViewById(startDateId);
            dateText.setText(java.text.DateFormat.getDateInstance(java.text.DateFormat.LONG).format(d));
        }
        if(posRec.getHourMinute() != null)
        {
            HourMinute time = posRec.getHourMinute();
            TextView timeText = (TextView)findViewById(startTimeId);
            timeText.setText(formatHourMinute(time.hour(), time.minute()));
        }
        if((coordsId != null) && (posRec.getCoords() != null))
        {
            TextView coordsText = (TextView)findViewById(coordsId);
            // x is shown as latitude and y as longitude, matching how setPosition() builds the
            // CoordPair.
            coordsText.setText(
                Nav.formatLatLong(posRec.getCoords().x(), true) + ", " +
                Nav.formatLatLong(posRec.getCoords().y(), false));
        }
        if((tagId != null) && (posRec.getTag() != null))
        {
            TextView tagText = (TextView)findViewById(tagId);
            tagText.setText(posRec.getTag());
        }
    }


    protected void refresh()
    {
        refreshPosRecFields(
            R.id.StartDateTitleText,
            R.id.StartDateText,
            R.id.StartTimeTitleText,
            R.id.StartTimeText,
            R.id.CoordsText,
            R.id.TagText,
            _startPosRec);
        // The end record fills only the date and time views, since a stop's position and tag are
        // set on both records together.
        refreshPosRecFields(
            R.id.EndDateTitleText,
            R.id.EndDateText,
            R.id.EndTimeTitleText,
            R.id.EndTimeText,
            null,
            null,
            _endPosRec);
    }


    /**
     * Rebuilds the type and time-rate spinners through the UI helpers with the current _type and
     * _timeRate. It is called while laying out and again after a manage screen reports changes.
     */
    public void refreshSpinners()
    {
        UI.setAttrSpinner(_type, "type", _qualifier, (Spinner)findViewById(R.id.typeSpinner), _context);
        UI.setAttrPairSpinnerAndText(
            _timeRate,
            null,
            "timeRate",
            _qualifier,
            (Spinner)findViewById(R.id.timeRateSpinner),
            (TextView)findViewById(R.id.timeRateText),
            2,
            _preferencesAccessor,
            _context);
    }


    public void setListener(int viewId, OnClickListener listener)
    {
        findViewById(viewId).setOnClickListener(listener);
    }


    public void setListener(int viewId, SelectListener listener)
    {
        ((Spinner)findViewById(viewId)).setOnItemSelectedListener(listener);
    }


    /**
     * Sets the content view from _layoutId, so a subclass layout must provide every view id looked
     * up here. The spinners are filled before their SelectListeners are attached, and refresh()
     * comes last so that any restored state is shown.
     */
    public void initLayout()
    {
        setContentView(_layoutId);
        findViewById(R.id.PickStartDateButton).setOnClickListener(new PickDateListener(START_DATE_DIALOG_ID));
        findViewById(R.id.PickStartTimeButton).setOnClickListener(new PickTimeListener(START_TIME_DIALOG_ID));
        findViewById(R.id.PosButton).setOnClickListener(new SelectPosListener(POS_DIALOG_ID));
        // When the odometer is mandatory the distance field shows a hint, and checkDistanceField()
        // enforces the rule on save.
        if(_preferencesAccessor.getBoolean("startOdometerMandatory"))
            ((EditText)findViewById(R.id.DistanceEdit)).setHint("Please enter...");
        findViewById(R.id.PickEndDateButton).setOnClickListener(new PickDateListener(END_DATE_DIALOG_ID));
        findViewById(R.id.PickEndTimeButton).setOnClickListener(new PickTimeListener(END_TIME_DIALOG_ID));
        findViewById(R.id.SaveButton).setOnClickListener(
            new OnClickListener()
            {
                public void onClick(View v)
                {
                    save();
                }
            }
        );
        findViewById(R.id.CancelButton).setOnClickListener(
            new OnClickListener()
            {
                public void onClick(View v)
                {
                    // Cancel behaves like Back: it asks for confirmation only when something has
                    // been entered, and otherwise closes at once.
                    if(!entryIsNull())
                        showDialog(CONFIRM_DISCARD_DIALOG_ID);
                    else
                        finish();
                }
            }
        );
        refreshSpinners();
        // Text view type 0 means the listener only updates state. Type 2 makes the time-rate
        // description follow the selection.
        setListener(R.id.typeSpinner, new SelectListener("type", null, 0));
        setListener(R.id.timeRateSpinner, new SelectListener("timeRate", (TextView)findViewById(R.id.timeRateText), 2));
        // When the preference is set, the manage buttons are hidden and get no listeners.
        if(!_preferencesAccessor.getBoolean("disableAttrChangeButtons"))
        {
            setListener(R.id.manageTypesButton,
                new OnClickListener()
                {
                    public void onClick(View v)
                    {
                        openManageValues("type");
                }
              }
            );
            setListener(R.id.manageTimeRatesButton,
                new OnClickListener()
                {
                    public void onClick(View v)
                    {
                        openManagePairValues("timeRate", LocaleSpecific.getTimeRate(false, JourneyStopEntryForm.this));
                    }
                }
            );
        }
        else
        {
            findViewById(R.id.manageTypesButton).setVisibility(View.GONE);
            findViewById(R.id.manageTimeRatesButton).setVisibility(View.GONE);
        }
        findViewById(R.id.NotesEdit).setOnKeyListener(new OnKeyListener()
        {
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // Enter on key down hides the keyboard and is consumed, so the notes field gets no
                // new line.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))
                {
                    UI.hideSoftKeyboard((EditText)v, JourneyStopEntryForm.this);
                    return true;
                }
                return false;
            }
        });
        refresh();
    }


    /**
     * These checks read the record fields directly and show a toast naming what is missing. save()
     * chains them with &&, so only the first missing item is reported.
     */
    protected boolean dateIsPresent(PositionRecord posRec, String when)
    {
            if(posRec._yearMonthDay != null)
                    return true;
            Toast.makeText(getApplicationContext(), "Please enter a " + when + " date...", Toast.LENGTH_SHORT).show();
            return false;
    }


    protected boolean timeIsPresent(PositionRecord posRec, String when)
    {
            if(posRec._hourMinute != null)
                    return true;
            Toast.makeText(getApplicationContext(), "Please enter a " + when + " time...", Toast.LENGTH_SHORT).show();
            return false;
    }


    protected boolean positionIsPresent(PositionRecord posRec)
    {
            if(posRec._coords != null)
                    return true;
            Toast.makeText(getApplicationContext(), "Please enter a position, At...", Toast.LENGTH_SHORT).show();
            return false;
    }


    /**
     * Stores the one distance reading on both records, using the start odometer preference as the
     * mandatory flag.
     */
    protected boolean checkDistanceField()
    {
        return checkDistanceField(R.id.DistanceEdit, _preferencesAccessor.getBoolean("startOdometerMandatory"), _startPosRec, _endPosRec);
    }


    /**
     * Blank input is allowed unless the odometer is mandatory, and is then stored as 0. Negative
     * or unparseable text fails. The value is divided by the factor for the chosen units to give
     * metres, and the same value is set on each record given.
     */
    protected boolean checkDistanceField(int editId, boolean mandatory, PositionRecord... posRecs)
    {
        EditText et = (EditText)findViewById(editId);
        String distanceString = et.getText().toString().trim();
        float distance = 0.0F;
        if((distanceString != null) && (distanceString.length() > 0))
        {
            boolean valid = true;
            try
            {
                distance = _distanceFormat.parse(distanceString).floatValue();
                if(distance < 0.0)
                    valid = false;
            }
            catch(ParseException e)
            {
                valid = false;
            }
            if(!valid)
            {
                Toast.makeText(getApplicationContext(), "Odometer not valid, please re-enter...", Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        else
        {
            if(mandatory)
            {
                Toast.makeText(getApplicationContext(), "Please enter odometer reading", Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        // A blank, non-mandatory reading keeps distance at 0, so 0 metres is stored. As an
        // illustration, a reading of 12.5 with a factor of 0.001 would give 12500 metres.
        float distanceMetres = distance / Units.distanceConversionFactor(_preferencesAccessor.getString("distanceUnits"));
        for(PositionRecord posRec : posRecs)
            posRec.setDistance(distanceMetres);
        return true;
    }


    /**
     * Validates the form, writes the stop in one database session and closes the screen. The
     * position is checked on the start record only, since setPosition() always sets both.
     */
    protected void save()
    {
        if(
            dateIsPresent(_startPosRec, "from")   &&
            timeIsPresent(_startPosRec, "from")   &&
            positionIsPresent(_startPosRec) &&
            dateIsPresent(_endPosRec, "until") &&
            timeIsPresent(_endPosRec, "until")
        )
        {
            // Both calendars are built in the default time zone with zero seconds.
            Calendar startCalendar = new GregorianCalendar(
                    _startPosRec._yearMonthDay.year(),
                _startPosRec._yearMonthDay.month() - 1,
                _startPosRec._yearMonthDay.day(),
                _startPosRec._hourMinute.hour(),
                _startPosRec._hourMinute.minute(),
                0);
            Calendar endCalendar = new GregorianCalendar(
                    _endPosRec._yearMonthDay.year(),
                _endPosRec._yearMonthDay.month() - 1,
                _endPosRec._yearMonthDay.day(),
                _endPosRec._hourMinute.hour(),
                _endPosRec._hourMinute.minute(),
                0);
            // The comparison is in whole seconds. An end equal to the start is refused as well as
            // an earlier one, so 10:00 to 10:00 on the same day fails.
            long startTime = startCalendar.getTimeInMillis() / 1000;
            long stopTime = endCalendar.getTimeInMillis() / 1000;
            if(stopTime <= startTime)
            {
                Toast.makeText(
                        getApplicationContext(),
                        "The end date and time is not later than the start.",
                        Toast.LENGTH_SHORT).show();
                return;
            }

            // The odometer is checked only after the dates and times pass, so its toast appears
            // only for an otherwise complete form.
            if(!checkDistanceField())
                return;

            DatabaseAccessor db = new DatabaseAccessor(_context);
            // The active log lock is taken after the transaction flag is set and released in
            // finally, so it is freed even if a write throws.
            db.setTransaction(true);
            PhoneTrack.activeLogLock().lock();
            try
            {
                // Manual entries share one position log, which is created the first time it is
                // missing.
                Integer positionLogId = db.getActivePositionLog("ManualEntry");
                if(positionLogId == null)
                    positionLogId = db.addPositionLog("ManualEntry");

                // The journey name is built from the start date: a two-digit day (day 5 gives
                // "05"), the month name and a four-digit year. A journey with that name is reused,
                // so stops that start on the same day join one journey.
                String journeyName = String.format("%02d", _startPosRec._yearMonthDay.day()) +
                    " " +
                    DateNames.monthName(_startPosRec._yearMonthDay.month(), false) +
                    " " +
                    String.format("%04d", _startPosRec._yearMonthDay.year());
                Integer journeyId = db.getJourney(journeyName);
                if(journeyId == null)
                    journeyId = db.addJourney(journeyName);
                // The log-journey link is added only when absent, so repeated stops on one day do
                // not duplicate it.
                if(!db.hasAssoc(
                    "posLogId",
                    positionLogId,
                    "journeyId",
                    journeyId,
                    "PositionLogJourney"))
                    db.addPositionLogJourney(positionLogId, journeyId);

                // Calendar times are formatted in GMT+0, so the stored strings are the UTC
                // equivalent of the local times entered. The device zone id is stored further down
                // as an attribute of the stop.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));

                int startPositionRecordId = db.addLatLongPositionRecord(
                        dateFormat.format(startCalendar.getTime()),
                        _startPosRec._coords.x(),
                        _startPosRec._coords.y(),
                        null,
                        _startPosRec.getDistance(),
                        null,
                        null,
                        positionLogId);
                // A non-empty tag is attached to the position id read back from the new record,
                // not to the record id itself.
                if((_startPosRec._tag != null) && (_startPosRec._tag.length() > 0))
                {
                    int posId = db.getIntFieldById("positionId", startPositionRecordId, "PositionRecord");
                    db.addPositionTag(_startPosRec._tag, posId);
                }

                int endPositionRecordId = db.addLatLongPositionRecord(
                        dateFormat.format(endCalendar.getTime()),
                        _startPosRec._coords.x(),
                        _endPosRec._coords.y(),
                        null,
                        _endPosRec.getDistance(),
                        null,
                        null,
                        positionLogId);
                if((_endPosRec._tag != null) && (_endPosRec._tag.length() > 0))
                {
                    int posId = db.getIntFieldById("positionId", endPositionRecordId, "PositionRecord");
                    db.addPositionTag(_endPosRec._tag, posId);
                }

                // The stop links the two new position records and then joins the journey found or
                // created above.
                int journeyStopId = db.addJourneyStop(
                    startPositionRecordId,
                    endPositionRecordId,
                    false);
                db.addJourneyJourneyStop(journeyId, journeyStopId);

                // Null or empty attribute values are not written, and the same rule applies to the
                // time rate, notes and zone id below.
                if((_type != null) && (_type.length() > 0))
                    db.updateAttr(
                        "type",
                        _type,
                        "journeyStopId",
                        journeyStopId,
                        "JourneyStopAttribute");

                if((_timeRate != null) && (_timeRate.length() > 0))
                {
                    // The time rate's second value is looked up by name under the "journey stop"
                    // qualifier and stored together with the name.
                    String value = db.getAttrPairSndValue(
                        "timeRate",
                        "journey stop",
                        _timeRate);
                    db.updateAttrPair(
                        "timeRate",
                        _timeRate,
                        value,
                        "journeyStopId",
                        journeyStopId,
                        "JourneyStopAttributePair");
                }

                String notes = ((EditText)findViewById(R.id.NotesEdit)).getText().toString().trim();
                if((notes != null) && (notes.length() > 0))
                        db.updateAttr(
                        "description",
                        notes,
                        "journeyStopId",
                        journeyStopId,
                        "JourneyStopAttribute");

                String timeZoneId = TimeZone.getDefault().getID();
                if((timeZoneId != null) && (timeZoneId.length() > 0))
                        db.updateAttr(
                        "timeZone",
                        timeZoneId,
                        "journeyStopId",
                        journeyStopId,
                        "JourneyStopAttribute");
                db.close();
            }
            finally
            {
                PhoneTrack.activeLogLock().unlock();
            }
            // Logging and finish() happen only after the lock is released.
            Logger.log("Added journey stop", Logger.USAGE);
            finish();
        }
    }


    /**
     * Opens this app's store page through a market URI in a view intent.
     */
    public void openMarket()
    {
        final String MARKET_SCHEME = "market://details?id=";
        Uri marketUri = Uri.parse(MARKET_SCHEME + "co.uk.synedex.android.phonetrack");
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
        startActivity(marketIntent);
    }


    /**
     * Offers a mail chooser pre-filled with a fixed recipient and subject.
     */
    protected void sendEmail()
    {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        final String[] TO = {"mail@contact.example"};
        emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "SyneDex Contact Message");
        startActivity(Intent.createChooser(emailIntent, "Send mail..."));
   }


    /**
     * Yes closes the dialog and finishes the activity without saving. No only closes the dialog,
     * leaving the form as it was.
     */
    protected Dialog createConfirmDiscardAlert()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.ConfirmDiscardTitle).
            setMessage(R.string.ConfirmDiscardMessage).
            setIcon(R.drawable.alert_dialog_icon).
            setCancelable(true).
            setPositiveButton(
                "Yes - Discard",
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                        finish();
                    }
                }
            ).
            setNegativeButton(
                "No - Cancel",
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                }
            );
        return builder.create();
    }


    /**
     * Opens the value manager for one attribute with this form's qualifier. The result returns
     * under MANAGE_ATTR_VALUES_REQUEST_CODE.
     */
    public void openManageValues(String type)
    {
        Intent intent = new Intent();
        intent = intent.setClass(this, ManageAttrValues.class);
        intent.putExtra("name", type);
        intent.putExtra("qualifier", _qualifier);
        startActivityForResult(intent, MANAGE_ATTR_VALUES_REQUEST_CODE );
    }


    /**
     * Works like openManageValues() for paired values and also passes the rate units. The result
     * returns under MANAGE_ATTR_PAIR_VALUES_REQUEST_CODE.
     */
    public void openManagePairValues(String type, String rateUnits)
    {
        Intent intent = new Intent();
        intent = intent.setClass(this, ManageAttrPairValues.class);
        intent.putExtra("name", type);
        intent.putExtra("qualifier", _qualifier);
        intent.putExtra("rateUnits", rateUnits);
        startActivityForResult(intent, MANAGE_ATTR_PAIR_VALUES_REQUEST_CODE );
    }


    /**
     * Names are matched ignoring case, and any other name leaves the state unchanged.
     */
    public void updateState(String name, String value)
    {
        if (name.equalsIgnoreCase("type"))
        {
            _type = value;
        }
        else if (name.equalsIgnoreCase("timeRate"))
        {
            _timeRate = value;
        }
    }


    /**
     * True when neither record has a date, time, position or tag, no spinner value is chosen and
     * the notes are empty. Distance is not checked because it is set only during save.
     */
    protected boolean entryIsNull()
    {
        return
            _startPosRec.isNull() &&
            _endPosRec.isNull() &&
            (_type == null) &&
            (_timeRate == null) &&
            UI.editTextIsEmpty((EditText)findViewById(R.id.NotesEdit));
    }


    /**
     * Removes the managed dialog on dismiss so it is rebuilt from current values the next time it
     * opens. The date version below does the same.
     */
    protected class TimeDialogDismisssListener implements OnDismissListener
    {
        int _dialogId;

        public TimeDialogDismisssListener(int dialogId)
        {
            _dialogId = dialogId;
        }

        public void onDismiss(DialogInterface dialog)
        {
            removeDialog(_dialogId);
        }
    }


    protected class DateDialogDismisssListener implements OnDismissListener
    {
        int _dialogId;

        public DateDialogDismisssListener(int dialogId)
        {
            _dialogId = dialogId;
        }

        public void onDismiss(DialogInterface dialog)
        {
            removeDialog(_dialogId);
        }
    }


    /**
     * Opens the position dialog. No removeDialog() call is made for it, so the same dialog
     * instance is shown again and relies on its cancel listener to reset.
     */
    protected class SelectPosListener implements OnClickListener
    {
        protected int _dialogId;

        public SelectPosListener(int dialogId)
        {
            _dialogId = dialogId;
        }

        public void onClick(View v)
        {
            showDialog(_dialogId);
        }
    }


    /**
     * Copies spinner choices into form state through updateState(), and can keep a description
     * text view in step.
     */
    public class SelectListener implements AdapterView.OnItemSelectedListener
    {
        protected String _name = null;
        protected TextView _textView = null;
        protected int _textViewType = 0;
        /**
         * The first callback is skipped because a spinner reports its initial selection once it is
         * laid out. Only later choices change the state.
         */
        protected boolean _ignore = true;

        public SelectListener(String name, TextView textView, int textViewType)
        {
            _name = name;
            _textView = textView;
            _textViewType = textViewType;
            _ignore = true;
        }

        public void onItemSelected(AdapterView parent, View view, int pos, long id)
        {
            if(!_ignore)
            {
                String value = parent.getItemAtPosition(pos).toString();
                // The "Unspecified" entry is stored as null, which entryIsNull() and save() treat
                // as no choice.
                if(value.equals("Unspecified"))
                    value = null;
                updateState(_name, value);
                if(_textView != null)
                {
                    // The description is the pair adapter's second string for the row, or null for
                    // Unspecified. Type 1 formats it as a distance rate and type 2 as a time rate.
                    String description = (value != null) ? ((AttrPairArrayAdapter)parent.getAdapter()).getSndString(pos) : null;
                    if(_textViewType == 1)
                        _textView.setText(UI.distanceRateText(description, _preferencesAccessor));
                    else if(_textViewType == 2)
                        _textView.setText(UI.timeRateText(description));
                }
                ((ArrayAdapter)parent.getAdapter()).notifyDataSetChanged();
            }
            else
                _ignore = false;
        }

        public void onNothingSelected(AdapterView parent)
        {
        }
    }


    protected class PickDateListener implements OnClickListener
    {
        protected int _dialogId;

        public PickDateListener(int dialogId)
        {
            _dialogId = dialogId;
        }

        public void onClick(View v)
        {
            showDialog(_dialogId);
        }
    }


    protected class PickTimeListener implements OnClickListener
    {
        protected int _dialogId;

        public PickTimeListener(int dialogId)
        {
            _dialogId = dialogId;
        }

        public void onClick(View v)
        {
            showDialog(_dialogId);
        }
    }


    /**
     * The month is 1-based here, from 1 to 12. Conversions to and from Calendar subtract or add
     * one.
     */
    protected class YearMonthDay
    {
        public int _year;
        public int _month;
        public int _day;

        public YearMonthDay(int year, int month, int day)
        {
            _year = year;
            _month = month;
            _day = day;
        }

        public int year()
        {
            return _year;
        }

        public int month()
        {
            return _month;
        }

        public int day()
        {
            return _day;
        }
    }


    /**
     * The hour is 0 to 23, as given by the time picker and by Calendar.HOUR_OF_DAY.
     */
    protected class HourMinute
    {
        public int _hour;
        public int _minute;

        public HourMinute(int hour, int minute)
        {
            _hour = hour;
            _minute = minute;
        }

        public int hour()
        {
            return _hour;
        }

        public int minute()
        {
            return _minute;
        }
    }


    /**
     * Mutable state for one end of the stop. The fields are package-private and are read directly
     * by save() and the presence checks.
     */
    protected class PositionRecord
    {
        YearMonthDay _yearMonthDay;
        HourMinute _hourMinute;
        CoordPair _coords;
        Float _distance;
        String _tag;

        PositionRecord()
        {
            _yearMonthDay = null;
            _hourMinute = null;
            _coords = null;
            _distance = null;
            _tag = null;
        }

        /**
         * Clears everything except _distance, which only checkDistanceField() sets.
         */
        public void setNull()
        {
            _yearMonthDay = null;
            _hourMinute = null;
            _coords = null;
            _tag = null;
        }

        public boolean isNull()
        {
            return
                (_yearMonthDay == null) &&
                (_hourMinute == null) &&
                (_coords == null) &&
                (_tag == null);
        }

        public YearMonthDay getYearMonthDay()
        {
            return _yearMonthDay;
        }

        public void setYearMonthDay(YearMonthDay yearMonthDay)
        {
            _yearMonthDay = yearMonthDay;
        }

        public HourMinute getHourMinute()
        {
            return _hourMinute;
        }

        public void setHourMinute(HourMinute hourMinute)
        {
            _hourMinute = hourMinute;
        }

        public CoordPair getCoords()
        {
            return _coords;
        }

        public void setCoords(CoordPair coords)
        {
            _coords = coords;
        }

        public Float getDistance()
        {
            return _distance;
        }

        public void setDistance(Float distance)
        {
            _distance = distance;
        }

        public String getTag()
        {
            return _tag;
        }

        public void setTag(String tag)
        {
            _tag = tag;
        }


        /**
         * Keys are the prefix plus a fixed suffix, so the "start" and "end" records share one
         * bundle without clashing. For the date, month 3 and day 15 add 3 * 32 + 15 = 111 to the
         * year part. The parts never overlap because the day is below 32 and the month below 13.
         */
        public void save(Bundle outState, String idPrefix)
        {
            // Date is packed into one int as year * 416 + month * 32 + day
            if (_yearMonthDay != null)
                outState.putInt(idPrefix + "YearMonthDay", _yearMonthDay.year() * 32 * 13 + _yearMonthDay.month() * 32 + _yearMonthDay.day());
            // The time packs to minutes since midnight: 14:30 gives 870, which restores as 870 /
            // 60 = 14 and 870 % 60 = 30.
            if (_hourMinute != null)
                outState.putInt(idPrefix + "HourMinute", _hourMinute.hour() * 60 + _hourMinute.minute());
            if (_coords != null)
            {
                outState.putDouble(idPrefix + "Latitude", _coords.x());
                outState.putDouble(idPrefix + "Longitude", _coords.y());
            }
            if (_tag != null)
                outState.putString(idPrefix + "Tag", _tag);
        }


        /**
         * Reverses save(). Each value is either set or cleared, so the record object reused after
         * recreation holds nothing from before.
         */
        public void restore(Bundle savedInstanceState, String idPrefix)
        {
            if(savedInstanceState.containsKey(idPrefix + "YearMonthDay"))
            {
                int encoded = savedInstanceState.getInt(idPrefix + "YearMonthDay");
                // The year is encoded / 416, the month is (encoded % 416) / 32 and the day is
                // encoded % 32. For the earlier example, 111 gives 111 / 32 = 3 and 111 % 32 = 15.
                _yearMonthDay = new YearMonthDay(encoded / (32 * 13), (encoded % (32 * 13)) / 32, encoded % 32);
            }
            else
                _yearMonthDay = null;
            if(savedInstanceState.containsKey(idPrefix + "HourMinute"))
            {
                int encoded = savedInstanceState.getInt(idPrefix + "HourMinute");
                _hourMinute = new HourMinute(encoded / 60, encoded % 60);
            }
            else
                _hourMinute = null;
            if (savedInstanceState.containsKey(idPrefix + "Latitude") && savedInstanceState.containsKey(idPrefix + "Longitude"))
            {
                _coords = new CoordPair(savedInstanceState.getDouble(idPrefix + "Latitude"), savedInstanceState.getDouble(idPrefix + "Longitude"));
            }
            else
            {
                _coords = null;
            }
            _tag = savedInstanceState.containsKey(idPrefix + "Tag") ? savedInstanceState.getString(idPrefix + "Tag") : null;
        }
    }


    /**
     * Sets the date on its own record, then copies it into whichever of the two records still has
     * none, so picking one date pre-fills the other.
     */
    protected class DateSetListener implements OnDateSetListener
    {
        protected PositionRecord _posRec = null;

        public DateSetListener(PositionRecord posRec)
        {
            _posRec = posRec;
        }

        public void onDateSet(DatePicker view, int year, int month, int day)
        { 
            // DatePicker months are 0-based. The copy shares this YearMonthDay object, but each
            // later pick creates a new one, so changing one record's date leaves the other
            // unchanged.
            _posRec.setYearMonthDay(new YearMonthDay(year, month + 1, day));
            if(_startPosRec.getYearMonthDay() == null)
                _startPosRec.setYearMonthDay(_posRec.getYearMonthDay());
            if(_endPosRec.getYearMonthDay() == null)
                _endPosRec.setYearMonthDay(_posRec.getYearMonthDay());
            refresh();
        }
    };


    /**
     * Follows the same pattern for times: the chosen time fills any record that has no time yet,
     * then the form is redrawn.
     */
    protected class TimeSetListener implements OnTimeSetListener
    {
        protected PositionRecord _posRec = null;

        public TimeSetListener(PositionRecord posRec)
        {
            _posRec = posRec;
        }

        public void onTimeSet(TimePicker view, int hour, int minute)
        {
            _posRec.setHourMinute(new HourMinute(hour, minute));
            if(_startPosRec.getHourMinute() == null)
                _startPosRec.setHourMinute(_posRec.getHourMinute());
            if(_endPosRec.getHourMinute() == null)
                _endPosRec.setHourMinute(_posRec.getHourMinute());
            refresh();
        }
    };

    
}
