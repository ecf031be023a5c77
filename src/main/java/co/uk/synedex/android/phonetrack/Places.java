/*
 * Lets the user list, add, edit and remove places, each a name with latitude, longitude, radius
 * and an optional type, stored through DatabaseAccessor and PlaceHelper. The inner
 * PlaceListAdapter builds the list, and each row switches between a short and an extended layout;
 * extended rows carry edit and delete buttons, and every row has a map button. One collapsible
 * input box serves both adding and editing. When adding, it is prefilled from the first recent
 * position that has no place name, or from coordinates in the launching intent. Each add, update
 * or remove sets the activity result to CHANGES_MADE_RESULT. The result, expanded rows, input box
 * state and pending removal go through the saved-instance bundle, and initLayout rebuilds the
 * screen from them.
 */
package co.uk.synedex.android.phonetrack;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;

public class Places extends AppCompatActivity
{
    /**
     * Radius in the same units as the radius field, used until the "defaultPlaceRadius" preference
     * gives another value, and also when that preference does not parse.
     */
    protected static final float DEFAULT_RADIUS = 100.0f;

    /**
     * Values for _inputBoxState: hidden shows the New button instead of the form.
     */
    protected static final int INPUT_BOX_HIDDEN = 1, INPUT_BOX_VISIBLE = 2;
    /**
     * Values for _inputBoxMode, which picks whether the form's confirm action adds a new place or
     * saves changes to _placeId.
     */
    protected static final int INPUT_BOX_ADD = 1, INPUT_BOX_EDIT = 2;
    /**
     * Request code for ManageAttrValues; onActivityResult refreshes the type spinner only for this
     * code.
     */
    protected static final int MANAGE_ATTR_VALUES_REQUEST_CODE = 1;
    protected static final int MAP_REQUEST_CODE = 2;
    protected static final int UPGRADE_PROMPT_REQUEST_CODE = 1;

    /**
     * Result codes this activity reports to its caller, and also the code expected back from
     * ManageAttrValues when its values changed.
     */
    public static final int NO_CHANGES_RESULT = 2, CHANGES_MADE_RESULT = 3;

    /**
     * Built again on each initLayout; the click handlers reach it through this field.
     */
    protected PlaceListAdapter _adapter;
    protected ListView _listView;
    protected Context _context;

    /**
     * Radius is shown with at most one decimal (100.0 gives "100", 12.34 gives "12.3"),
     * coordinates with at most four (51.507351 gives "51.5074"); both also parse user text.
     */
    protected DecimalFormat _radiusFormat, _latLongFormat;
    /**
     * Prefills the radius field in initLayout; refreshPreferences may change it at any time, but
     * the field only picks the change up the next time initLayout runs.
     */
    protected float _defaultRadius;
    /**
     * Ids of places whose rows show the extended layout, kept in ascending order because lookups
     * and insertions use binary search.
     */
    protected ArrayList<Integer> _extendedPlaceIds;

    /**
     * Both are saved across recreation, so an open add or edit form survives rotation.
     */
    protected int _inputBoxState, _inputBoxMode;

    /**
     * Mirrors the value passed to setResult, so a recreated activity can report it again.
     */
    protected int _result;

    /**
     * True while the remove confirmation should be on screen; it is not cleared when onPause
     * dismisses the dialog, which is how initLayout knows to show it again.
     */
    protected boolean _alertDialogIsActive;
    /**
     * Place being edited; updatePlace writes to this id when the form is in edit mode.
     */
    protected int _placeId;
    // The place the remove confirmation is for, apart from _placeId, the place being edited.
    protected int _removePlaceId;

    /**
     * Built in getPreferences; initLayout and addOrSavePlace read boolean preferences through it.
     */
    protected PreferencesAccessor _preferencesAccessor;

    /**
     * The open remove confirmation, or null; onPause dismisses it and each dialog button clears
     * it.
     */
    protected AlertDialog _alertDialog;

    /**
     * The order matters: _context and the formats must be set before getPreferences, which reads
     * the radius preference through _radiusFormat, and _preferencesAccessor must exist before
     * initLayout reads from it. On first creation the result is NO_CHANGES_RESULT and no place is
     * chosen (-1). On recreation all state comes back from the bundle. setResult is called either
     * way, so a restored CHANGES_MADE_RESULT is reported again.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        _context = this;

        _radiusFormat = new DecimalFormat("0.#");
        _latLongFormat = new DecimalFormat("0.####");

        _defaultRadius = DEFAULT_RADIUS;
        getPreferences();
        _extendedPlaceIds = new ArrayList<Integer>();

        if (savedInstanceState == null)
        {
            _result = NO_CHANGES_RESULT;
            _alertDialogIsActive = false;
            _placeId = -1;
            _removePlaceId = -1;
            // Opened at once for a caller that passes coordinates to add.
            _inputBoxState = getIntent().hasExtra("addCoords") ? INPUT_BOX_VISIBLE : INPUT_BOX_HIDDEN;
            _inputBoxMode = INPUT_BOX_ADD;

        }
        else
        {
            _result = savedInstanceState.getInt("result");
            int[] placeIds = savedInstanceState.getIntArray("extendedPlaceIds");
            for (int i = 0; i < placeIds.length; i++)
                _extendedPlaceIds.add(placeIds[i]);
            _alertDialogIsActive = savedInstanceState.getBoolean("alertDialogIsActive");
            _placeId = savedInstanceState.getInt("placeId");
            _removePlaceId = savedInstanceState.getInt("removePlaceId");
            _inputBoxState = savedInstanceState.getInt("inputBoxState");
            _inputBoxMode = savedInstanceState.getInt("inputBoxMode");
        }
        setResult(_result);

        _alertDialog = null;

        initLayout(getIntent());
    }

    /**
     * Keys here must match those read in onCreate. The expanded ids go into an int array in list
     * order, so the restored list stays sorted.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        savedInstanceState.putInt("result", _result);
        int[] placeIds = new int[_extendedPlaceIds.size()];
        for (int i = 0; i < _extendedPlaceIds.size(); i++)
            placeIds[i] = _extendedPlaceIds.get(i);
        savedInstanceState.putIntArray("extendedPlaceIds", placeIds);
        savedInstanceState.putBoolean("alertDialogIsActive", _alertDialogIsActive);
        savedInstanceState.putInt("placeId", _placeId);
        savedInstanceState.putInt("removePlaceId", _removePlaceId);
        savedInstanceState.putInt("inputBoxState", _inputBoxState);
        savedInstanceState.putInt("inputBoxMode", _inputBoxMode);
        super.onSaveInstanceState(savedInstanceState);
    }

    /*
     * Dismiss any open dialog on pause so its window is not leaked when the
     * activity ends. If the dialog was active, initLayout shows it again.
     */
    @Override
    public void onPause()
    {
        if (_alertDialog != null)
        {
            _alertDialog.dismiss();
            _alertDialog = null;
        }
        super.onPause();
    }

    // ------------------------------------------------------------------------------------

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    // ------------------------------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Each menu listener returns true so the click counts as handled; the first two open
        // bundled help pages at their places sections.
        boolean result = super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main, menu);

        MenuItem gettingStartedMenuItem = menu.findItem(R.id.GettingStartedMenuItem);
        gettingStartedMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
            public boolean onMenuItemClick(MenuItem item)
            {
                BrowserPage.open("file:///android_asset/gettingStarted.html#places", Places.this);

                return true;
            }
        });

        MenuItem faqMenuItem = menu.findItem(R.id.FAQ_MenuItem);
        faqMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
            public boolean onMenuItemClick(MenuItem item)
            {
                BrowserPage.open("file:///android_asset/commonTasksAndQuestions.html#places", Places.this);

                return true;
            }
        });

        MenuItem rateMenuItem = menu.findItem(R.id.RateMenuItem);
        rateMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
            public boolean onMenuItemClick(MenuItem item)
            {
                openMarket();

                return true;
            }
        });

        MenuItem contactUsMenuItem = menu.findItem(R.id.ContactUsMenuItem);
        contactUsMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
            public boolean onMenuItemClick(MenuItem item)
            {
                sendEmail();

                return true;
            }
        });

        return result;
    }

    // ------------------------------------------------------------------------------------

    protected void refreshPreferences(SharedPreferences sharedPreferences)
    {
        // Runs at start and again on every preference change, whatever key changed. If the key is
        // absent, _defaultRadius keeps its last value. If the stored text fails to parse, it falls
        // back to DEFAULT_RADIUS and logs the exception.
        if (sharedPreferences.contains("defaultPlaceRadius"))
        {
            String defaultRadiusString = sharedPreferences.getString("defaultPlaceRadius", _radiusFormat.format(DEFAULT_RADIUS));
            float floatValue;
            try
            {
                floatValue = _radiusFormat.parse(defaultRadiusString).floatValue();
            }
            catch (ParseException e)
            {
                Logger.logException("Places::refreshPreferences", e);
                floatValue = DEFAULT_RADIUS;
            }
            _defaultRadius = floatValue;
        }
    }

    // ------------------------------------------------------------------------------------

    protected void getPreferences()
    {
        // Registers a change listener on the application's default preferences, reads the radius
        // once at once, and wraps the same preferences for later boolean reads.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(_context.getApplicationContext());

        sharedPreferences.registerOnSharedPreferenceChangeListener(new SharedPreferences.OnSharedPreferenceChangeListener()
        {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
            {
                refreshPreferences(sharedPreferences);
            }
        });

        refreshPreferences(sharedPreferences);

        _preferencesAccessor = new PreferencesAccessor(sharedPreferences);
    }

    // ------------------------------------------------------------------------------------

    public void setListener(int viewId, OnClickListener listener)
    {
        // Attaches a click listener to a view of the current layout, so it must be called after
        // setContentView.
        View view = findViewById(viewId);
        view.setOnClickListener(listener);
    }

    // ------------------------------------------------------------------------------------

    protected void initRecent()
    {
        // Prefills the add form with the first row of "recentPositions" whose coordinates
        // placeHelper.placeName does not resolve to a name. It reads latitude from column 1,
        // longitude from column 2 and the tag from column 3. If no such row exists, all three
        // fields are cleared. The cursor, helper and accessor are closed before the views are
        // touched.
        String tag = null;
        String latitudeString = null;
        String longitudeString = null;
        DatabaseAccessor dataAccessor = new DatabaseAccessor(_context);
        PlaceHelper placeHelper = new PlaceHelper(dataAccessor);

        Cursor cursor = dataAccessor.getCursor("recentPositions");
        if (cursor.moveToFirst())
        {
            do
            {
                double latitude = cursor.getDouble(1);
                double longitude = cursor.getDouble(2);

                if (placeHelper.placeName(latitude, longitude) == null)
                {
                    latitudeString = _latLongFormat.format(latitude);
                    longitudeString = _latLongFormat.format(longitude);
                    tag = cursor.getString(3);
                    break;
                }
            }
            while (cursor.moveToNext());
        }

        // Closing order is cursor, then helper, then the accessor they both use.
        dataAccessor.closeCursor(cursor);
        placeHelper.close();
        dataAccessor.close();

        ((EditText) findViewById(R.id.NameEditText)).setText(tag == null ? "" : tag);
        ((EditText) findViewById(R.id.LatitudeEditText)).setText(latitudeString == null ? "" : latitudeString);
        ((EditText) findViewById(R.id.LongitudeEditText)).setText(longitudeString == null ? "" : longitudeString);
    }

    // ------------------------------------------------------------------------------------

    protected void initLayout(Intent intent)
    {
        // Inflates the layout and wires every control, then applies the saved input box state. The
        // radius field is filled from _defaultRadius on every call, and the type spinner starts
        // with no value chosen.
        setContentView(R.layout.places);

        // Tapping the Name or Type header changes that column's sort state in the adapter.
        _listView = (ListView) findViewById(R.id.PlacesListView);
        _adapter = new PlaceListAdapter(this);
        _listView.setAdapter(_adapter);
        findViewById(R.id.NameText).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                _adapter.toggleSortState(v);
            }
        });
        findViewById(R.id.TypeText).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                _adapter.toggleSortState(v);
            }
        });
        // Tapping the input box area itself toggles it, which closes it since it is only tappable
        // while shown.
        findViewById(R.id.InputBoxLayout).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                toggleInputBoxState();
            }
        });

        // Enter on the name field submits only when latitude, longitude and radius are filled and
        // the type spinner has an item past the first selected; otherwise it only hides the
        // keyboard. Either way the key is consumed.
        findViewById(R.id.NameEditText).setOnKeyListener(new OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER)
                {
                    EditText latitudeEditText = (EditText) findViewById(R.id.LatitudeEditText);
                    EditText longitudeEditText = (EditText) findViewById(R.id.LongitudeEditText);
                    EditText radiusEditText = (EditText) findViewById(R.id.RadiusEditText);
                    Spinner typeSpinner = (Spinner) findViewById(R.id.TypeSpinner);
                    if (latitudeEditText.getText().length() > 0 && longitudeEditText.getText().length() > 0 && radiusEditText.getText().length() > 0
                            && typeSpinner.getSelectedItemPosition() > 0)
                        addOrSavePlace((EditText) v, latitudeEditText, longitudeEditText, radiusEditText, typeSpinner);
                    else
                        // Hide the Soft Keyboard.
                        UI.hideSoftKeyboard((EditText) v, _context);

                    return true;
                }
                return false;
            }
        });

        // A caller passing "addCoords" gets the form prefilled from its extras; onCreate opened it
        // on first creation. Missing coordinates fall back to 0.
        if (!intent.hasExtra("addCoords"))
            initRecent();
        else
        {
            ((EditText) findViewById(R.id.NameEditText)).setText(intent.getStringExtra("tag"));
            ((EditText) findViewById(R.id.LatitudeEditText)).setText(_latLongFormat.format(intent.getDoubleExtra("latitude", 0)));
            ((EditText) findViewById(R.id.LongitudeEditText)).setText(_latLongFormat.format(intent.getDoubleExtra("longitude", 0)));
        }

        // The Add and Save Changes buttons share one listener; addOrSavePlace decides between
        // adding and updating from _inputBoxMode.
        OnClickListener addOrSaveListener = new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                addOrSavePlace((EditText) findViewById(R.id.NameEditText), (EditText) findViewById(R.id.LatitudeEditText), (EditText) findViewById(R.id.LongitudeEditText),
                        (EditText) findViewById(R.id.RadiusEditText), (Spinner) findViewById(R.id.TypeSpinner));
            }
        };
        ((EditText) findViewById(R.id.RadiusEditText)).setText(_radiusFormat.format(_defaultRadius));
        findViewById(R.id.AddButton).setOnClickListener(addOrSaveListener);
        findViewById(R.id.SaveChangesButton).setOnClickListener(addOrSaveListener);
        refreshSpinner(null);
        // When the "disableAttrChangeButtons" preference is set, the Manage Types button is
        // removed from the layout instead of wired.
        if (!_preferencesAccessor.getBoolean("disableAttrChangeButtons"))
        {
            setListener(R.id.ManageTypesButton, new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    openManageValues();
                }
            });

        }
        else
        {
            View manageTypesButton = findViewById(R.id.ManageTypesButton);
            manageTypesButton.setVisibility(View.GONE);
        }

        Button newButton = (Button) findViewById(R.id.NewButton);
        newButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                toggleInputBoxState();
            }
        });

        refreshInputBox();

        // Shows the remove confirmation again after recreation. _removePlaceId was restored, so it
        // still targets the same place.
        if (_alertDialogIsActive)
            showRemovePlaceAlert();
    }

    // ------------------------------------------------------------------------------------

    protected void refreshInputBox()
    {
        // Shows either the New button or the form, never both; inside the form, _inputBoxMode
        // picks the Add or the Save Changes button.
        View newButton = findViewById(R.id.NewButton);
        View inputBoxLayout = findViewById(R.id.InputBoxLayout);

        if (_inputBoxState == INPUT_BOX_HIDDEN)
        {
            newButton.setVisibility(View.VISIBLE);
            inputBoxLayout.setVisibility(View.GONE);
        }
        else
        {
            newButton.setVisibility(View.GONE);
            inputBoxLayout.setVisibility(View.VISIBLE);

            View addButton = findViewById(R.id.AddButton);
            View saveChangesButton = findViewById(R.id.SaveChangesButton);

            if (_inputBoxMode == INPUT_BOX_ADD)
            {
                addButton.setVisibility(View.VISIBLE);
                saveChangesButton.setVisibility(View.GONE);
            }
            else
            {
                addButton.setVisibility(View.GONE);
                saveChangesButton.setVisibility(View.VISIBLE);
            }
        }
    }

    // ------------------------------------------------------------------------------------

    protected void refreshSpinner(String value)
    {
        // Fills the place type spinner through UI.setAttrSpinner, preselecting value; null leaves
        // no particular value chosen.
        UI.setAttrSpinner(value, "type", "place", (Spinner) findViewById(R.id.TypeSpinner), this);

    }

    // ------------------------------------------------------------------------------------

    public void openMarket()
    {
        // Opens the store page for this app's package.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=co.uk.synedex.android.phonetrack"));

        startActivity(intent);
    }

    // ------------------------------------------------------------------------------------

    protected void sendEmail()
    {
        // Opens a chooser for any app that handles a plain text send, with the contact address and
        // subject preset.
        Intent mailIntent = new Intent(Intent.ACTION_SEND);
        mailIntent.setType("text/plain");
        mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]
        { "contact@mail.example" });
        mailIntent.putExtra(Intent.EXTRA_SUBJECT, "SyneDex Contact Message");
        startActivity(Intent.createChooser(mailIntent, "Send mail..."));
    }

    // ------------------------------------------------------------------------------------

    public void openManageValues()
    {
        // Opens the editor for the "type" values with qualifier "place"; the result comes back to
        // onActivityResult.
        Intent getManageAttributeValuesIntent = new Intent().setClass(this, ManageAttrValues.class);
        getManageAttributeValuesIntent.putExtra("name", "type");
        getManageAttributeValuesIntent.putExtra("qualifier", "place");

        startActivityForResult(getManageAttributeValuesIntent, MANAGE_ATTR_VALUES_REQUEST_CODE);
    }

    // ------------------------------------------------------------------------------------

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Only a changed result from the type editor reloads the spinner, so the type list stays
        // current without a reload on every return.
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == MANAGE_ATTR_VALUES_REQUEST_CODE)
        {
            if (resultCode == CHANGES_MADE_RESULT)
                refreshSpinner(null);
        }
    }

    // ------------------------------------------------------------------------------------

    protected void toggleDisplayState(int position, int placeId)
    {
        // Flips one row between normal and extended. An index of -1 means the id is absent, and
        // then Collections.binarySearch gives minus the insertion point minus one, which is turned
        // back into the insertion point so the list stays sorted. For example, with [3, 7] and id
        // 5 the search returns -2, giving index 1 and the list [3, 5, 7]. setSelection keeps the
        // tapped row in view after the list refreshes.
        int index = BinarySearch.lookUp(placeId, _extendedPlaceIds);
        if (index == -1)
            _extendedPlaceIds.add(-Collections.binarySearch(_extendedPlaceIds, placeId) - 1, placeId);
        else
            _extendedPlaceIds.remove(index);

        _adapter.notifyDataSetChanged(false);

        _listView.setSelection(position);
    }

    // ------------------------------------------------------------------------------------

    protected void toggleInputBoxState()
    {
        // Opening always resets the form to add mode, so edit mode is reached only through
        // editPlace; closing keeps the mode as it was.
        if (_inputBoxState == INPUT_BOX_HIDDEN)
        {
            _inputBoxState = INPUT_BOX_VISIBLE;
            _inputBoxMode = INPUT_BOX_ADD;
        }
        else
            _inputBoxState = INPUT_BOX_HIDDEN;
        refreshInputBox();
    }

    // ------------------------------------------------------------------------------------

    protected void addPlace(String tag, String type, double latitude, double longitude, float radius)
    {
        // Writes the new place with the accessor in transaction mode, then reads the place count
        // for the usage log before closing. initRecent then prefills the next recent position that
        // still has no name. The list reloads, and the result is marked as changed.
        Integer count;
        DatabaseAccessor dataAccessor = new DatabaseAccessor(_context);

        dataAccessor.setTransaction(true);

        PlaceHelper placeHelper = new PlaceHelper(dataAccessor);
        placeHelper.addPlace(tag, type, latitude, longitude, radius, true);
        placeHelper.close();

        count = dataAccessor.placeCount();
        dataAccessor.close();

        Logger.log("Added place(" + count + ") " + tag + ", " + type + ", " + latitude + ", " + longitude + ", " + radius, Logger.USAGE);

        initRecent();

        _adapter.notifyDataSetChanged(true);

        _result = CHANGES_MADE_RESULT;
        setResult(_result);
    }

    // ------------------------------------------------------------------------------------

    protected void updatePlace(int placeId, String tag, String type, double latitude, double longitude, float radius)
    {
        // Same flow as addPlace but for an existing id; the caller passes _placeId, set by
        // editPlace.
        DatabaseAccessor dataAccessor = new DatabaseAccessor(_context);

        dataAccessor.setTransaction(true);

        PlaceHelper placeHelper = new PlaceHelper(dataAccessor);
        placeHelper.updatePlace(placeId, tag, type, latitude, longitude, radius, true);
        placeHelper.close();

        dataAccessor.close();

        initRecent();

        _adapter.notifyDataSetChanged(true);

        _result = CHANGES_MADE_RESULT;
        setResult(_result);
    }

    // ------------------------------------------------------------------------------------

    protected void addOrSavePlace(EditText nameEditText, EditText latitudeEditText, EditText longitudeEditText, EditText radiusEditText, Spinner typeSpinner)
    {
        // Checks in order that name, latitude and longitude are present, that both coordinates
        // parse and fall within range, that the radius parses and is above zero, and that a type
        // is set when "placeTypeMandatory" is on. The first failed check shows a toast and keeps
        // the form open. An empty radius leaves radius at 0, so it gets the zero-radius message,
        // as do a negative or unparsable radius. On success it adds or updates depending on the
        // mode, then closes the form.
        String tag = nameEditText.getText().toString().trim();
        String latitudeString = latitudeEditText.getText().toString().trim();
        String longitudeString = longitudeEditText.getText().toString().trim();
        String radiusString = radiusEditText.getText().toString().trim();
        double latitude = 0, longitude = 0;
        float radius = 0;
        boolean isValid = true;
        if (tag != null && tag.length() > 0 && latitudeString != null && latitudeString.length() > 0 && longitudeString != null && longitudeString.length() > 0)
        {
            try
            {
                // DecimalFormat.parse reads from the start of the text and ignores trailing
                // characters, so "51.5x" parses as 51.5; it uses the default locale's decimal
                // separator.
                latitude = _latLongFormat.parse(latitudeString).doubleValue();
                longitude = _latLongFormat.parse(longitudeString).doubleValue();
            }
            catch (ParseException e)
            {
                isValid = false;
            }
            // Bounds are inclusive: latitude -90..90 and longitude -180..180. Text that doesn't
            // parse is invalid too.
            if (isValid && latitude >= -90 && latitude <= 90 && longitude >= -180 && longitude <= 180)
            {
                if (radiusString != null && radiusString.length() > 0)
                    try
                    {
                        radius = _radiusFormat.parse(radiusString).floatValue();
                    }
                    catch (ParseException e)
                    {
                        isValid = false;
                    }
                if (isValid && radius > 0)
                {
                    // The spinner item "Unspecified", or no selection, is stored as a null type.
                    Object selectedItemObject = typeSpinner.getSelectedItem();
                    String type;
                    if (selectedItemObject != null && !selectedItemObject.toString().equals("Unspecified"))
                        type = selectedItemObject.toString();
                    else
                        type = null;
                    if (_preferencesAccessor.getBoolean("placeTypeMandatory") && type == null)
                        Toast.makeText(getApplicationContext(), "Please specify the place type...", Toast.LENGTH_SHORT).show();
                    else
                    {
                        if (_inputBoxMode == INPUT_BOX_ADD)
                            addPlace(tag, type, latitude, longitude, radius);
                        else
                            updatePlace(_placeId, tag, type, latitude, longitude, radius);
                        toggleInputBoxState();
                    }
                }
                else
                    Toast.makeText(getApplicationContext(), "Radius may not be zero...", Toast.LENGTH_SHORT).show();
            }
            else
                Toast.makeText(getApplicationContext(), "Latitude or longitude invalid or out of range...", Toast.LENGTH_SHORT).show();
        }
        else
            Toast.makeText(getApplicationContext(), "Please specify name, latitude and longitude...", Toast.LENGTH_SHORT).show();

        // Hide the Soft Keyboard.
        UI.hideSoftKeyboard(latitudeEditText, this);
        // The keyboard is hidden on every outcome, whether or not the place was saved.
        UI.hideSoftKeyboard(longitudeEditText, this);
        UI.hideSoftKeyboard(radiusEditText, this);
    }

    // ------------------------------------------------------------------------------------

    public void editPlace(int placeId, String tag, String type, double latitude, double longitude, float radius)
    {
        // Only activate if the MANUAL_ENTRY_EDIT feature is available.
        if (!FeatureSet.checkRightToAccess("MANUAL_ENTRY_EDIT", 1, this))
            return;

        // The id is kept so the Save Changes path in addOrSavePlace updates this place. The fields
        // are filled with the row's values, using the same formats as the add form, and the form
        // is then shown in edit mode, whatever its state was.
        _placeId = placeId;
        ((EditText) findViewById(R.id.NameEditText)).setText(tag);
        refreshSpinner(type);
        ((EditText) findViewById(R.id.LatitudeEditText)).setText(_latLongFormat.format(latitude));
        ((EditText) findViewById(R.id.LongitudeEditText)).setText(_latLongFormat.format(longitude));
        ((EditText) findViewById(R.id.RadiusEditText)).setText(_radiusFormat.format(radius));

        _inputBoxMode = INPUT_BOX_EDIT;
        _inputBoxState = INPUT_BOX_VISIBLE;

        refreshInputBox();
    }

    // ------------------------------------------------------------------------------------

    public void removePlace()
    {
        // Deletes the place chosen in the confirmation, not _placeId, so an edit in progress keeps
        // its target. The id is also dropped from the expanded list so it holds no stale ids. The
        // list reloads and the result is marked as changed.
        DatabaseAccessor dataAccessor = new DatabaseAccessor(_context);

        PlaceHelper placeHelper = new PlaceHelper(dataAccessor);
        placeHelper.removePlace(_removePlaceId, true);
        placeHelper.close();

        dataAccessor.close();

        int index = BinarySearch.lookUp(_removePlaceId, _extendedPlaceIds);
        if (index >= 0)
            _extendedPlaceIds.remove(index);

        _adapter.notifyDataSetChanged(true);

        _result = CHANGES_MADE_RESULT;
        setResult(_result);
    }

    // ------------------------------------------------------------------------------------

    public void showMap(int placeId)
    {
        // Opens the map for one place; the result is requested but not handled in
        // onActivityResult.
        Intent getIntent = new Intent().setClass(this, MapPage.class);
        getIntent.putExtra("segmentType", "Place");
        getIntent.putExtra("placeId", placeId);

        startActivityForResult(getIntent, Places.MAP_REQUEST_CODE);
    }

    // ------------------------------------------------------------------------------------

    protected void showRemovePlaceAlert()
    {
        // Builds and shows the remove confirmation for _removePlaceId. Yes, No and Back each clear
        // the active flag and the dialog reference, so a later onPause does not dismiss it again
        // and a recreation does not reopen it. Only Yes calls removePlace, after the dialog is
        // dismissed.
        _alertDialog = new AlertDialog.Builder(this).setTitle(R.string.RemovePlaceDialogTitle).setMessage(R.string.ConfirmationMessage)
                .setIcon(R.drawable.alert_dialog_icon).setCancelable(true).setPositiveButton("Yes", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        _alertDialogIsActive = false;
                        _alertDialog = null;
                        dialog.dismiss();
                        removePlace();
                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        _alertDialogIsActive = false;
                        _alertDialog = null;
                        dialog.dismiss();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    // Back cancels the dialog as No does.
                    public void onCancel(DialogInterface dialog)
                    {
                        _alertDialogIsActive = false;
                        _alertDialog = null;
                    }
                }).create();
        _alertDialog.show();
    }

    // ====================================================================================
    // ====================================================================================

    protected class PlaceListAdapter extends GeneralListAdapter
    {
        /**
         * The base adapter reads these through getObjectType and getRecordsAssetName.
         */
        protected static final String ObjectType = "Place";
        protected static final String RecordsAssetName = "places";

        // Sort states: 1 = unsorted, 2 = ascending, otherwise descending.
        protected int _nameSortState = SORT_ASC, _typeSortState = UNSORTED;

        /**
         * The latitude, longitude and radius views are looked up only for extended rows and stay
         * null otherwise; renderItem touches them only in the extended state.
         */
        class ItemViewHolder extends GeneralListAdapter.ItemViewHolder
        {
            TextView name, type, latitude, longitude, radius;
        }

        // ----------------------------------------------------------------------------

        public PlaceListAdapter(Context context)
        {
            // The adapter is an inner class, so it reads the activity's _extendedPlaceIds and
            // _radiusFormat directly.
            super(context);
        }

        // ----------------------------------------------------------------------------

        @Override
        protected int getSortState(int headerTextId)
        {
            // Any id other than the Name header maps to the type column.
            return headerTextId == R.id.NameText ? _nameSortState : _typeSortState;
        }

        // ----------------------------------------------------------------------------

        @Override
        protected void setSortState(int headerTextId, int sortState)
        {
            if (headerTextId == R.id.NameText)
                _nameSortState = sortState;
            else
                // R.id.TypeText
                _typeSortState = sortState;
        }

        // ----------------------------------------------------------------------------

        @Override
        protected String getOrderingTerm()
        {
            // Builds the ORDER BY clause, type first and then name, each compared in upper case.
            // With both ascending it gives "order by upper(placeType) ASC, upper(placeName) ASC".
            // With only the starting name sort it gives "order by upper(placeName) ASC". When both
            // are unsorted it is empty.
            String orderBy = "";
            if (_nameSortState != UNSORTED || _typeSortState != UNSORTED)
            {
                orderBy = "order by ";
                if (_typeSortState != UNSORTED)
                    orderBy += "upper(placeType) " + (_typeSortState == SORT_ASC ? "ASC" : "DESC");
                if (_nameSortState != UNSORTED)
                {
                    if (_typeSortState != UNSORTED)
                        orderBy += ", ";
                    orderBy += "upper(placeName) " + (_nameSortState == SORT_ASC ? "ASC" : "DESC");
                }
            }
            return orderBy;
        }

        // ----------------------------------------------------------------------------

        @Override
        protected String getObjectType()
        {
            return ObjectType;
        }

        // ----------------------------------------------------------------------------

        @Override
        protected String getRecordsAssetName()
        {
            return RecordsAssetName;
        }

        // ----------------------------------------------------------------------------

        @Override
        protected String getCountAssetName()
        {
            // No count asset is used for places.
            return null;
        }

        // ----------------------------------------------------------------------------

        @Override
        protected int getDisplayState(ArrayList<String> placeDetail)
        {
            // Column 0 of each row is the place id; a row is extended exactly when that id is in
            // _extendedPlaceIds.
            return BinarySearch.lookUp(Integer.parseInt(placeDetail.get(0)), _extendedPlaceIds) < 0 ? DISPLAY_NORMAL : DISPLAY_EXTENDED;
        }

        // ----------------------------------------------------------------------------

        @Override
        protected int getItemLayoutId(int displayState)
        {
            // Normal and extended rows use separate layouts, which is why initItemViewHolder binds
            // different views per state.
            return displayState == DISPLAY_NORMAL ? R.layout.normal_place_list_item : R.layout.extended_place_list_item;
        }

        // ----------------------------------------------------------------------------

        @Override
        protected GeneralListAdapter.ItemViewHolder initItemViewHolder(View view, int displayState)
        {
            PlaceListAdapter.ItemViewHolder itemViewHolder = new PlaceListAdapter.ItemViewHolder();

            itemViewHolder.name = (TextView) view.findViewById(R.id.NameText);
            itemViewHolder.type = (TextView) view.findViewById(R.id.TypeText);

            if (displayState == DISPLAY_EXTENDED)
            {
                itemViewHolder.latitude = (TextView) view.findViewById(R.id.LatitudeText);
                itemViewHolder.longitude = (TextView) view.findViewById(R.id.LongitudeText);
                itemViewHolder.radius = (TextView) view.findViewById(R.id.RadiusText);
            }
            return itemViewHolder;
        }

        // ----------------------------------------------------------------------------

        @Override
        protected void renderItem(View view, GeneralListAdapter.ItemViewHolder itemViewHolder, int position, int displayState, ArrayList<String> placeDetail)
        {
            // Row columns are read as id, name, type, latitude, longitude and radius, in that
            // order. The numeric ones are parsed from text. A null type shows as blank.
            ItemViewHolder holder = (ItemViewHolder) itemViewHolder;
            int id = Integer.parseInt(placeDetail.get(0));
            String name = placeDetail.get(1);
            String type = placeDetail.get(2);
            double latitude = Double.parseDouble(placeDetail.get(3));
            double longitude = Double.parseDouble(placeDetail.get(4));
            float radius = Float.parseFloat(placeDetail.get(5));

            holder.name.setText(name);
            holder.type.setText(type == null ? "" : type);

            if (displayState == DISPLAY_EXTENDED)
            {
                holder.latitude.setText(Nav.formatLatLong(latitude, true));
                holder.longitude.setText(Nav.formatLatLong(longitude, false));
                holder.radius.setText(_radiusFormat.format(radius));
            }
            // Listeners are set again on every render because a recycled view may now show a
            // different place and position.
            view.setOnClickListener(new ClickListener(position, id));

            view.findViewById(R.id.MapButton).setOnClickListener(new ShowMapListener(id));

            // Delete and Edit exist only in the extended layout, so they are wired only there. The
            // edit listener holds a snapshot of this row's values, which is what prefills the
            // form.
            if (displayState == DISPLAY_EXTENDED)
            {
                RemovePlaceListener removeListener = new RemovePlaceListener(id);
                view.findViewById(R.id.DeleteButton).setOnClickListener(removeListener);
                EditPlaceListener editListener = new EditPlaceListener(id, name, type, latitude, longitude, radius);
                view.findViewById(R.id.EditButton).setOnClickListener(editListener);
            }
        }
    }

    // ====================================================================================
    // ====================================================================================

    protected class ClickListener implements OnClickListener
    {
        /**
         * Holds the row position and place id taken when the row was rendered; a tap expands or
         * collapses that row.
         */
        protected int _position, _id;

        ClickListener(int position, int placeId)
        {
            _position = position;
            _id = placeId;
        }

        public void onClick(View v)
        {
            toggleDisplayState(_position, _id);
        }
    }

    // ====================================================================================
    // ====================================================================================

    protected class ShowMapListener implements OnClickListener
    {
        /**
         * Holds the place id for the row's map button.
         */
        int _placeId;

        ShowMapListener(int placeId)
        {
            _placeId = placeId;
        }

        public void onClick(View v)
        {
            showMap(_placeId);
        }
    }

    // ====================================================================================
    // ====================================================================================

    protected class EditPlaceListener implements OnClickListener
    {
        /**
         * Copies the row's values at render time; editPlace fills the form from these copies, not
         * from the database.
         */
        int _id;
        String _name, _type;
        double _lat, _lon;
        float _radius;

        EditPlaceListener(int id, String name, String type, double latitude, double longitude, float radius)
        {
            _id = id;
            _name = name;
            _type = type;
            _lat = latitude;
            _lon = longitude;
            _radius = radius;
        }

        public void onClick(View v)
        {
            editPlace(_id, _name, _type, _lat, _lon, _radius);
        }
    }

    // ====================================================================================
    // ====================================================================================

    protected class RemovePlaceListener implements OnClickListener
    {
        /**
         * Holds the id of the place that the confirmation will remove.
         */
        int _id;

        RemovePlaceListener(int id)
        {
            _id = id;
        }

        public void onClick(View v)
        {
            // The flag is set before the dialog is shown so that state saved while the dialog is
            // open brings it back. A place chosen for editing stays in _placeId.
            _alertDialogIsActive = true;
            _removePlaceId = _id;
            showRemovePlaceAlert();
        }
    }
}
