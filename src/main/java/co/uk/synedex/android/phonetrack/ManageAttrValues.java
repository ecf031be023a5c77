package co.uk.synedex.android.phonetrack;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONObject;

import spatialindex.storagemanager.PropertySet;

/** 
 * Provides a user interface to manage a single attribute for SyneDex.
 *
 * This class provides a UI that allows the user to add and remove attribute values for
 * a given attribute value.
 *
 */
public class ManageAttrValues extends Activity
{
	/**
	 * Result codes returned to the caller; any edit replaces NO_CHANGES_RESULT with
	 * CHANGES_MADE_RESULT.
	 */
	public  static  final int			NO_CHANGES_RESULT = 2;
	public  static  final int			CHANGES_MADE_RESULT = 3;
	
	private IconicAdapter				adapter = null;
	/**
	 * These two lists are parallel by index. _enumRange keeps one enum per position, while a
	 * reorder moves values between those enums.
	 */
	private ArrayList<Integer>			_enumRange = null;
	/**
	 * This is the adapter's backing list, so adapter.remove/insert edits it directly.
	 */
	private ArrayList<String>			_attrRange = null;
	private String						_name = null;
	private String						_qualifier = null;
	private TouchListView				_touchListView = null;
	
	// Event Handlers
	private TouchListView.DropListener onDrop=new TouchListView.DropListener()
	{
		@Override
		public void drop(int from, int to)
		{
    		// The database is reordered first, because reorderAttr reads _attrRange at the old
    		// positions before the adapter moves the item.
    		String item=adapter.getItem(from);
    		
    		reorderAttr(from, to);
    		adapter.remove(item);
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
	 * ManageAttrValue row.  Upon touch, this listener will initiate removal of the row from
	 * the displayed attributes.
	 */
	private class RemoveAttrListener implements View.OnClickListener
	{
		/**
		 * This is the position when the row was bound. It is refreshed through invalidateViews
		 * after each add or remove.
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
		
		// Get the name and qualifier of the attribute that is being managed from the extra data...
		Intent i = getIntent();
		_name = i.getStringExtra("name");
		_qualifier = i.getStringExtra("qualifier");
		DatabaseAccessor dbActr = new DatabaseAccessor(this);
		
		// Fetch the attribute's enum range...
		_enumRange = dbActr.getAttrEnumRange(_name, _qualifier);
		
		// Fetch the attribute's value range...
		_attrRange = dbActr.getAttrRange(_name, _qualifier);
		
		// Close the ORM...
		dbActr.close();

		initLayout();
		// This default result stands unless an edit later replaces it.
		setResult(NO_CHANGES_RESULT);
	}
	
	// Initialize the layout.  Called onCreate.
	private void initLayout()
	{
		// Render the fields...
		setContentView(R.layout.manage_attr_values);
		
		// Setup the list adapter...
		_touchListView=(TouchListView)findViewById(R.id.manageValues);
		adapter = new IconicAdapter();
		_touchListView.setAdapter(adapter);
		_touchListView.setTextFilterEnabled(false);
		_touchListView.setItemsCanFocus(true);
		_touchListView.setDropListener(onDrop);
		_touchListView.setRemoveListener(onRemove);
		
		// Add a click handler for the 'Add' button in the header...
		View.OnClickListener click = new View.OnClickListener()
		{
			public void onClick(View view)
			{
				// Extract the attribute from the row from which the addButton was clicked...
				View addRow = (View)view.getParent();
				EditText input = (EditText)addRow.findViewById(R.id.valueEditText);
				
				addAttr(input);
			}
		};

		View btn = findViewById(R.id.addButton);
		btn.setOnClickListener(click);
		
		// Add an onKeyListener to the editText widget in the header that will cause
		// the Done button to act as an Enter... Every time the ENTER key is detected,
		// add the current attribute...
		View.OnKeyListener keyListener = new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View view, int key, KeyEvent event)
			{
				if (event.getAction() == KeyEvent.ACTION_DOWN)
				{
					switch (key)
					{
						case KeyEvent.KEYCODE_ENTER:
							// Receive data from the header editText widget...
							EditText addEditView = (EditText)view;
							// Enter adds the value in the same way as the Add button.
							addAttr(addEditView);
							return true;
						default:
							break;
					}
				}

				return false;
			}
		};
			
		EditText input = (EditText)findViewById(R.id.valueEditText);
		input.setOnKeyListener(keyListener);
	}
	
	// Add a new attribute value to this instance of ManageAttrValues and to
	// the underlying database.
	private void addAttr(EditText editText)
	{
		// Empty input is rejected below, so a blank value is never stored or logged.
		String newAttr = editText.getText().toString();

		// Ensure that newAttr is valid...
		if ((newAttr != null) && (newAttr.length() > 0))
		{
			DatabaseAccessor dbAccesor = new DatabaseAccessor(this);
			
			// Compute a new enum... it should be the 'max' enum + 1, since the enum ranges must
			// be contiguous...
			int enumAttr = dbAccesor.maxAttrEnum(_name, _qualifier) + 1;
			
			// Save this new attribute to the database...
			dbAccesor.setTransaction(true);				// Force these DB activities into a transaction...
			dbAccesor.addAttrEnum(newAttr, _name, _qualifier, enumAttr);
			
			// Construct a newVal prop set for synchronization purposes...
			PropertySet newValProps = null;
			JSONObject newVal = null;
			
			newValProps = new spatialindex.storagemanager.PropertySet();
			newValProps.setProperty("name", _name);
			newValProps.setProperty("qualifier", _qualifier);
			newValProps.setProperty("enum", enumAttr);
			newValProps.setProperty("value", newAttr);
			newVal = new JSONObject(newValProps.asMap());
			// This logs an insert with no old value and the new row as JSON, for synchronization.
			dbAccesor.addTransaction(DateTime.currentISO(), "Insert", "AttrEnum", null, newVal.toString());
			
			// Be Nice!
			dbAccesor.close();
			
			// Log it
			Logger.log("Added " + _qualifier + " " + _name + ": " + newAttr, Logger.USAGE);

			// Update attrRange and attrEnumRange to reflect the new values...
			_enumRange.add(enumAttr);
			_attrRange.add(newAttr);

			// Update the attribute list row adapter...
			_touchListView.invalidateViews();
			_touchListView.setSelection(_enumRange.size() - 1);

			// Indicate that the underlying data has been modified...
			setResult(CHANGES_MADE_RESULT);
			
			// Clear the addEditText input field...
			editText.setText("");
		}
		else
			Toast.makeText(getApplicationContext(), "Please provide a new attribute...", Toast.LENGTH_SHORT).show();
		
		// Hide the soft keyboard...
		UI.hideSoftKeyboard(editText, this);
	}
	
	// Remove an attribute value from this instance of ManageAttrValues and from the underlying database.
	private void removeAttr(int index)
	{
		// Get access to the database...
		DatabaseAccessor dbAccesor = new DatabaseAccessor(this);

		dbAccesor.setTransaction(true);
		
		// Delete the value from the database...
		int enumAttr = _enumRange.get(index);
		// The database row is deleted by its enum.
		dbAccesor.removeAttrEnum(enumAttr, _name, _qualifier);
		
		// Construct a propset having the property values of the table row deleted...
		PropertySet oldValProps = null;
		JSONObject oldVal = null;
		
		oldValProps = new PropertySet();
		oldValProps.setProperty("name", _name);
		oldValProps.setProperty("qualifier", _qualifier);
		oldValProps.setProperty("enum", enumAttr);
		// The value is read before the lists change below, so the log records the deleted row.
		oldValProps.setProperty("value", _attrRange.get(index));
		oldVal = new JSONObject(oldValProps.asMap());
		
		// And add the 'deleted' row to the transaction log...
		dbAccesor.addTransaction(DateTime.currentISO(), "Delete", "AttrEnum", oldVal.toString(), null);
		
		// Be Nice...
		dbAccesor.close();
		
		// Update attrRange to reflect the new values...
		_enumRange.remove(index);
		_attrRange.remove(index);

		// Update the attribute list row adapter...
		_touchListView.invalidateViews();
		
		// Indicate that the underlying data has been modified...
		setResult(CHANGES_MADE_RESULT);
	}
	
	// Reorder an attribute value from this instance of the attribute list.  This
	// event is triggered in response to moving a row within the ListView (drag-drop).
	private void reorderAttr(int from, int to)
	{
		// Get the 'old' value...
		String rowValue = _attrRange.get(from);
		
		// Determine which direction the neighboring rows slide...
		int dir = (to >= from) ? 1 : -1;
		
		// Get access to the database...
		DatabaseAccessor dbAccesor = new DatabaseAccessor(this);

		dbAccesor.setTransaction(true);
		
		// Propogate the reorder...
		for (int i = from+dir; ((dir > 0) ? (i <= to) : (i >= to)); i += dir)
		{
			// Move the values...
			dbAccesor.updateAttrEnum(_name, _qualifier, _enumRange.get(i-dir), _attrRange.get(i));
		}
		
		// Instantiate the 'target' row...
		dbAccesor.updateAttrEnum(_name, _qualifier, _enumRange.get(to), rowValue);
		
		// Construct a propset having the property values of the table row moved...
		PropertySet oldValProps = null;
		JSONObject oldVal = null;
		
		oldValProps = new PropertySet();
		oldValProps.setProperty("name", _name);
		oldValProps.setProperty("qualifier", _qualifier);
		// The log records only the moved row, with its original enum and its new enum.
		oldValProps.setProperty("enum", _enumRange.get(from));
		oldValProps.setProperty("value", rowValue);
		oldVal = new JSONObject(oldValProps.asMap());
		
		// Construct a newVal prop set for synchronization purposes...
		PropertySet newValProps = null;
		JSONObject newVal = null;
		
		newValProps = new spatialindex.storagemanager.PropertySet();
		newValProps.setProperty("enum", _enumRange.get(to));
		newVal = new JSONObject(newValProps.asMap());

		// And add the update to the transaction log...
		dbAccesor.addTransaction(DateTime.currentISO(), "Update", "AttrEnum", oldVal.toString(), newVal.toString());
		
		// Be Nice...
		dbAccesor.close();
		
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
			// The adapter shares _attrRange, so list edits and the display stay in step.
			super(ManageAttrValues.this, R.layout.manage_values_list_item, _attrRange);
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			View row = convertView;
			
			// Inflate the row if necessary...
			if (row == null)
			{
				LayoutInflater inflater = getLayoutInflater();

				row = inflater.inflate(R.layout.manage_values_list_item, parent, false);
			}
			
			// Initialize the row...
			TextView label = (TextView)row.findViewById(R.id.label);
			label.setText(_attrRange.get(position));
			
			View deleteButton = row.findViewById(R.id.deleteButton);
			// A new listener is set on each bind because recycled rows keep the listener from
			// their previous position.
			deleteButton.setOnClickListener(new RemoveAttrListener(position));

			return row;
		}
	}
}
