/*
 * Spinner adapter of string pairs read from a database cursor for an entity and attribute type,
 * led by an Unspecified pair whose second value is null. select records the matching index for
 * getSelection, and getSndString gives the second value at a position.
 */
package co.uk.synedex.android.phonetrack;

import android.content.Context;
import android.database.Cursor;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

public class AttrPairArrayAdapter extends ArrayAdapter<AttrPair> {
	private Integer _selection = null;
	
	public AttrPairArrayAdapter(String entityType, String attrType, Context context) {
		super(context,
			  R.layout.simple_spinner_item,
			  getPairItems(entityType, attrType, context));
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}
	
	private static ArrayList<AttrPair> getPairItems(String entityType, String attrType, Context context) {
		DatabaseAccessor dbAccessor = new DatabaseAccessor(context);
		Cursor cursor = dbAccessor.getAttrPairRangeCursor(entityType, attrType);
		ArrayList<AttrPair> items = new ArrayList<AttrPair>();
		// Add default option
		items.add(new AttrPair("Unspecified", null));
		if (cursor.moveToFirst()) {
			do {
				// Cursor columns 1 and 2 supply the pair; column 0 is not used.
				items.add(new AttrPair(cursor.getString(1),
						               cursor.getString(2)));
			} while (cursor.moveToNext());
		}
		dbAccessor.closeCursor(cursor);
		dbAccessor.close();

		return items;
	}
	
	public void select(String fst, String snd) {
		Integer selection = null;
		boolean matched = false;
		
		if (fst != null && fst.length() == 0) {
			fst = null;
		}
		
		for (int i = 0; i < getCount(); i++) {
			AttrPair currentItem = getItem(i);
			
			// A null snd matches on fst alone. With duplicates the last match wins, and an empty
			// fst matches nothing, leaving the selection null.
			if ((fst != null) && fst.equals(currentItem._fst) && ((snd == null) || snd.equals(currentItem._snd))) {
				selection = i;
				matched = true;
			}
		}
		
		_selection = matched ? selection : null;
	}
	
	public Integer getSelection() {
		return _selection;
	}
	
	public String getSndString(int index) {
		AttrPair pair = getItem(index);
		return pair.snd();
	}
}
