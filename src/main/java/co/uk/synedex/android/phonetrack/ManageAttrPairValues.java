package co.uk.synedex.android.phonetrack;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONObject;

import spatialindex.storagemanager.PropertySet;

/** 
 * Provides a user interface to manage a single pair of attributes for SyneDex.
 *
 * This class provides a UI that allows the user to add and remove attribute values for
 * the given attribute pair.
 *
 */
public class ManageAttrPairValues extends Activity
{
	/**
	 * Result codes returned to the caller; any add, remove or reorder replaces NO_CHANGES_RESULT
	 * with CHANGES_MADE_RESULT.
	 */
	public static  final int			NO_CHANGES_RESULT		= 2;
	public static  final int			CHANGES_MADE_RESULT		= 3;
	
	/**
	 * Formats the second value with exactly two decimals, so 2.5 is shown as "2.50".
	 */
	private DecimalFormat			_amountFormat = null;
	
	private String					_name = null;
	private String					_qualifier = null;
	private String					_rateUnits = null;
	private IconicAdapter			adapter = null;
	/**
	 * These three lists are parallel: index i in each describes the same row. _enumRange keeps one
	 * enum per list position, while a reorder moves the values between those enums.
	 */
	private ArrayList<Integer>		_enumRange = null;
	/**
	 * This is the adapter's backing list, so adapter.remove/insert edits it directly.
	 */
	private ArrayList<String>		_fstAttrRange = null;
	private ArrayList<String>		_sndAttrRange = null;
	private TouchListView			_touchListView = null;
	
	// Event Handlers
	private TouchListView.DropListener onDrop=new TouchListView.DropListener()
	{
		@Override
		public void drop(int from, int to)
		{
    		// The item is read before reorderAttrPair runs, and the adapter is updated only
    		// afterwards, because reorderAttrPair reads _fstAttrRange at the old positions.
    		String item=adapter.getItem(from);
    		
    		reorderAttrPair(from, to);
    		adapter.remove(item);
    		// Removing and then inserting at "to" leaves the moved item at index "to" of the
    		// backing list, matching the order reorderAttrPair wrote to the database.
    		adapter.insert(item, to);
		}
	};

	private TouchListView.RemoveListener onRemove=new TouchListView.RemoveListener()
	{
		@Override
		public void remove(int which)
		{
    		adapter.remove(adapter.getItem(which));
		}
	};

	/**
	 * Touch Listener for Attribute Remove buttons.
	 * 
	 * Register this as the touch listener for any widget that is associated with a given
	 * ManageAttrPairValues row.  Upon touch, this listener will initiate removal of
	 * the row from the displayed attributes.
	 */
	private class RemoveAttrListener implements View.OnClickListener
	{
		/**
		 * This is the row position when the row was bound. It stays current only because each add
		 * or remove calls invalidateViews, which rebinds every row with fresh listeners.
		 */
		int			_index;
		
		RemoveAttrListener(int index)
		{
			_index = index;
		}

		@Override
		public void onClick(View v)
		{
			removeAttr(_index);
		}
	}
	
	@Override
	// Service onCreate event.  Initialize the activity state.
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		_amountFormat = new DecimalFormat("0.00");
		
		// Get the name of the attribute pair that is being managed from the extra data...
		Intent i = getIntent();
		// The name and qualifier together select the attribute pair for every later database call.
		_name = i.getStringExtra("name");
		_qualifier = i.getStringExtra("qualifier");
		_rateUnits = i.getStringExtra("rateUnits");
		DatabaseAccessor dbActr = new DatabaseAccessor(this);
		
		// Fetch the current set of attribute values for the pair...
		Cursor c = dbActr.getAttrPairRangeCursor(_name, _qualifier);
		_enumRange = new ArrayList<Integer>();
		_fstAttrRange = new ArrayList<String>();
		_sndAttrRange = new ArrayList<String>();
		
		// An empty cursor leaves all three lists empty, which shows an empty list.
		if (c.moveToFirst())
		{
			do
			{
				// Column 0 is the enum, and columns 1 and 2 are the paired values, added in the
				// same order to keep the lists parallel.
				_enumRange.add(c.getInt(0));
				_fstAttrRange.add(c.getString(1));
				_sndAttrRange.add(c.getString(2));
			} while (c.moveToNext());
		}
		
		dbActr.closeCursor(c);
		dbActr.close();
		
		initLayout();
		// This default result stands unless an edit later replaces it.
		setResult(NO_CHANGES_RESULT);
	}
	
	// Initialize the layout.  Called onCreate.
	private void initLayout()
	{
		// Render the fields...
		setContentView(R.layout.manage_attr_pair_values);
		
		// Setup the list adapter...
		_touchListView=(TouchListView)findViewById(R.id.managePairValues);
		adapter = new IconicAdapter();
		_touchListView.setAdapter(adapter);
		_touchListView.setTextFilterEnabled(false);
		_touchListView.setItemsCanFocus(true);
		_touchListView.setDropListener(onDrop);
		_touchListView.setRemoveListener(onRemove);
		
		// Set the units of measurement...
		TextView rateLabel = (TextView)findViewById(R.id.rateUnits);
		rateLabel.setText(_rateUnits);
		
		// Add a click handler for the 'Add' button in the header...
		View.OnClickListener click = new View.OnClickListener()
		{
			public void onClick(View view)
			{
				// Extract the attribute pair from the row from which the addButton was clicked...
				View addRow = (View)view.getParent();
				EditText fstInput = (EditText)addRow.findViewById(R.id.fstValueEditText);
				EditText sndInput = (EditText)addRow.findViewById(R.id.sndValueEditText);
				
				addAttr(fstInput, sndInput);
			}
		};

		View btn = findViewById(R.id.addButton);
		btn.setOnClickListener(click);
		
		// Add an onKeyListener to the first editText widget in the header: every time the
		// ENTER key is detected, move the focus on to the second one...
		View.OnKeyListener keyListener = new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View view, int key, KeyEvent event)
			{
				if (event.getAction() == KeyEvent.ACTION_DOWN)
				{
					switch (key)
					{
						// Send focus to sndValueEditText
						case KeyEvent.KEYCODE_ENTER:
							EditText sndInput = (EditText)findViewById(R.id.sndValueEditText);
							sndInput.requestFocus();
							return true;
						default:
							break;
					}
				}

				// Returning false for other keys and actions lets normal text entry proceed.
				return false;
			}
		};
			
		EditText fstInput = (EditText)findViewById(R.id.fstValueEditText);
		fstInput.setOnKeyListener(keyListener);

		keyListener = new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View view, int key, KeyEvent event)
			{
				if (event.getAction() == KeyEvent.ACTION_DOWN)
				{
					switch (key)
					{
						// If the user clicks ENTER, receive data from the last text widget,
						// and add the new attribute value...
						case KeyEvent.KEYCODE_ENTER:
							// Receive data from the header editText widgets...
							View addRow = (View)(view.getParent().getParent());
							EditText fstInput = (EditText)addRow.findViewById(R.id.fstValueEditText);
							EditText sndInput = (EditText)view;

							addAttr(fstInput, sndInput);
							return true;
						default:
							break;
					}
				}

				return false;
			}
		};
			
		EditText sndInput = (EditText)findViewById(R.id.sndValueEditText);
		sndInput.setOnKeyListener(keyListener);
	}
	
	// Add a new attribute to this instance of ManageAttrPairValues and to the underlying database.
	private void addAttr(EditText fstEditView, EditText sndEditView)
	{
		// Empty input is rejected below, so a blank row is never stored or logged.
		String fstValue = fstEditView.getText().toString();
		String sndValue = sndEditView.getText().toString();

		// Ensure that both fstValue and sndValue are valid...
		if ((fstValue != null) && (fstValue.length() > 0) &&
			(sndValue != null) && (sndValue.length() > 0))
		{
			DatabaseAccessor dbAccesor = new DatabaseAccessor(this);
			
			// Compute a new enum... it should be the 'max' enum + 1, since the enum ranges must
			// be contiguous...
			int enumAttr = dbAccesor.maxAttrPairEnum(_name, _qualifier) + 1;
			
			// Save this new attribute to the database...
			dbAccesor.setTransaction(true);				// Force these DB activities into a transaction...
			dbAccesor.addAttrPairEnum(fstValue, sndValue, _name, _qualifier, enumAttr);
			
			// Construct a newVal prop set for synchronization purposes...
			PropertySet newValProps = null;
			JSONObject newVal = null;
			
			newValProps = new spatialindex.storagemanager.PropertySet();
			newValProps.setProperty("name", _name);
			newValProps.setProperty("qualifier", _qualifier);
			newValProps.setProperty("enum", enumAttr);
			newValProps.setProperty("fstValue", fstValue);
			newValProps.setProperty("sndValue", sndValue);
			newVal = new JSONObject(newValProps.asMap());
			// This logs an insert with no old value and the full new row as JSON, for
			// synchronization.
			dbAccesor.addTransaction(DateTime.currentISO(), "Insert", "AttrPairEnum", null, newVal.toString());
			
			// Be Nice!
			dbAccesor.close();
			
			// Log it
			Logger.log("Added " + _qualifier + " " + _name + ": " + fstValue + ", " + sndValue, Logger.USAGE);

			// Update attrRange and attrEnumRange to reflect the new values...
			_enumRange.add(enumAttr);
			_fstAttrRange.add(fstValue);
			_sndAttrRange.add(sndValue);

			// Update the attribute list row adapter...
			_touchListView.invalidateViews();
			// Scrolls to the new last row.
			_touchListView.setSelection(_enumRange.size() - 1);

			// Indicate that the underlying data has been modified...
			setResult(CHANGES_MADE_RESULT);
			
			// Clear the addEditText input field, and set the focus on it again...
			fstEditView.setText("");
			sndEditView.setText("");
			fstEditView.requestFocus();
		}
		else
			Toast.makeText(getApplicationContext(), "Please provide a new rate and amount...", Toast.LENGTH_SHORT).show();
		
		// Hide the soft keyboard...
		UI.hideSoftKeyboard(fstEditView, this);
		UI.hideSoftKeyboard(sndEditView, this);
	}
	
	// Remove an attribute from this instance of ManageAttrPairValues and from the underlying database.
	private void removeAttr(int index)
	{
		// Get access to the database...
		DatabaseAccessor dbAccesor = new DatabaseAccessor(this);

		dbAccesor.setTransaction(true);
		
		// Delete the value from the database...
		int enumAttr = _enumRange.get(index);
		// The database row is deleted by the enum at this position, not by its value.
		dbAccesor.removeAttrPairEnum(_enumRange.get(index), _name, _qualifier);
		
		// Construct a propset having the property values of the table row deleted...
		PropertySet oldValProps = null;
		JSONObject oldVal = null;
		
		// The old values must be read before the lists are changed below; otherwise the log would
		// record the neighbouring row.
		oldValProps = new PropertySet();
		oldValProps.setProperty("name", _name);
		oldValProps.setProperty("qualifier", _qualifier);
		oldValProps.setProperty("enum", enumAttr);
		oldValProps.setProperty("fstValue", _fstAttrRange.get(index));
		oldValProps.setProperty("sndValue", _sndAttrRange.get(index));
		oldVal = new JSONObject(oldValProps.asMap());
		
		// And add the 'deleted' row to the transaction log...
		dbAccesor.addTransaction(DateTime.currentISO(), "Delete", "AttrPairEnum", oldVal.toString(), null);
		
		// Be Nice...
		dbAccesor.close();
		
		// Update attrRange to reflect the new values...
		_enumRange.remove(index);
		_fstAttrRange.remove(index);
		_sndAttrRange.remove(index);

		// Update the attribute list row adapter...
		_touchListView.invalidateViews();
		
		// Indicate that the underlying data has been modified...
		setResult(CHANGES_MADE_RESULT);
	}
	
	// Reorder a pair of attributes from this instance of the attribute list.  This
	// event is triggered in response to moving a row within the ListView (drag-drop).
	private void reorderAttrPair(int from, int to)
	{
		// Get the 'old' value...
		String rowValue = _fstAttrRange.get(from);
		String pairedRowValue = _sndAttrRange.get(from);
		
		// Determine which direction the neighboring rows slide...
		int dir = (to >= from) ? 1 : -1;
		
		// Get access to the database...
		DatabaseAccessor dbAccesor = new DatabaseAccessor(this);

		dbAccesor.setTransaction(true);
		
		// Propogate the reorder...
		for (int i = from+dir; ((dir > 0) ? (i <= to) : (i >= to)); i += dir)
		{
			// Move the values...
			dbAccesor.updateAttrPairEnum(_name, _qualifier, _enumRange.get(i-dir), _fstAttrRange.get(i), _sndAttrRange.get(i));
		}
		
		// Instantiate the 'target' row...
		dbAccesor.updateAttrPairEnum(_name, _qualifier, _enumRange.get(to), rowValue, pairedRowValue);
		
		// Construct a propset having the property values of the table row moved...
		PropertySet oldValProps = null;
		JSONObject oldVal = null;
		
		oldValProps = new PropertySet();
		oldValProps.setProperty("name", _name);
		oldValProps.setProperty("qualifier", _qualifier);
		// The log records the row under its original enum and its new enum, not the intermediate
		// shifts of the neighbouring rows.
		oldValProps.setProperty("enum", _enumRange.get(from));
		oldValProps.setProperty("fstValue", rowValue);
		oldValProps.setProperty("sndValue", pairedRowValue);
		oldVal = new JSONObject(oldValProps.asMap());
		
		// Construct a newVal prop set for synchronization purposes...
		PropertySet newValProps = null;
		JSONObject newVal = null;
		
		newValProps = new spatialindex.storagemanager.PropertySet();
		newValProps.setProperty("enum", _enumRange.get(to));
		newVal = new JSONObject(newValProps.asMap());

		// And add the update to the transaction log...
		dbAccesor.addTransaction(DateTime.currentISO(), "Update", "AttrPairEnum", oldVal.toString(), newVal.toString());
		
		// Be Nice...
		dbAccesor.close();
		
		// The adapter moves the first values; keep the paired values in step...
		_sndAttrRange.add(to, _sndAttrRange.remove(from));
		
		// Indicate that the underlying data has been modified...
		setResult(CHANGES_MADE_RESULT);
	}

	// Helper class for managing the attribute array.
	// This class wraps the array of attributes, allowing the array to be rendered to the
	// touchListView.
	class IconicAdapter extends ArrayAdapter<String>
	{
		IconicAdapter()
		{
			// The adapter shares _fstAttrRange itself, so the list and the display stay in step
			// without copying.
			super(ManageAttrPairValues.this, R.layout.manage_attr_pair_values_list_item, _fstAttrRange);
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			View row = convertView;
			
			// Inflate the row if necessary...
			if (row == null)
			{
				LayoutInflater inflater = getLayoutInflater();

				row = inflater.inflate(R.layout.manage_attr_pair_values_list_item, parent, false);
			}
			
			// Initialize the row...
			TextView label = (TextView)row.findViewById(R.id.fstLabel);
			label.setText(_fstAttrRange.get(position));

			label = (TextView)row.findViewById(R.id.sndLabel);
			
			// Construct the 'units' string by inserting the amount, run through _amountFormat,
			// just before the '/' in _rateUnits...
			int openPar = _rateUnits.indexOf("/");
			String units = _rateUnits.substring(0,openPar) + 
							_amountFormat.format(Float.parseFloat(_sndAttrRange.get(position))) +
				  			"/" + _rateUnits.substring(openPar+1);
			
			label.setText(units);
			
			View deleteButton = row.findViewById(R.id.deleteButton);
			// A new listener is set on each bind because recycled rows keep the listener from
			// their previous position.
			deleteButton.setOnClickListener(new RemoveAttrListener(position));

			return row;
		}
	}
}
