/*
 * Spinner adapter holding the strings read from the database for an entity and attribute type,
 * with Unspecified put first at index 0, plus a remembered index that select sets and getSelection
 * returns.
 */
package co.uk.synedex.android.phonetrack;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

public class AttrArrayAdapter extends ArrayAdapter<String> {
	private Integer _selection = null;
	
	public AttrArrayAdapter(String entityType, String attrType, Context context) {
		super(context,
			  UI.getSpinnerItemId(),
			  getItems(entityType, attrType, context));
		setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
	}
	
	private static ArrayList<String> getItems(String entityType, String attrType, Context context) {
		DatabaseAccessor dbAccessor = new DatabaseAccessor(context);
		ArrayList<String> items = dbAccessor.getAttrRange(entityType, attrType);
		dbAccessor.close();

		// Add default option
		items.add(0, "Unspecified");

		return items;
	}
	
	/**
	 * An empty or null option matches nothing and leaves the selection null. With duplicates the
	 * last match wins, so for items [Unspecified, Car, Car] select("Car") gives 2.
	 */
	public void select(String option) {
		Integer selection = null;
		boolean matched = false;
		
		if (option != null && option.length() == 0) {
			option = null;
		}
		
		for (int i = 0; i < getCount(); i++) {
			String currentItem = getItem(i);
			
			if ((option != null) && option.equals(currentItem)) {
				selection = i;
				matched = true;
			}
		}
		
		_selection = matched ? selection : null;
	}
	
	public Integer getSelection() {
		return _selection;
	}
}
