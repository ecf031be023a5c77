/*
 * Base for list adapters that page rows from the database on demand instead of holding them all.
 * getCount caches the row count, and getView keeps a window of records from _low to _high,
 * refetching a window of up to 17 rows around any position outside it. Subclasses supply the
 * queries, layouts, view holders and rendering, plus the per-column sort state that
 * toggleSortState cycles. notifyDataSetChanged(true) drops both caches so the next getCount and
 * getView read the database again.
 */
package co.uk.synedex.android.phonetrack;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**************************************************************************
 * GeneralListAdapter
 **************************************************************************/
public abstract class GeneralListAdapter
	extends BaseAdapter
{
	protected static final int NOMINAL_LEN_VISIBLE = 16;

	protected static final int DISPLAY_NORMAL = 1;
	protected static final int DISPLAY_EXTENDED = 2;

	protected static final int UNSORTED = 1;
	protected static final int SORT_ASC = 2;
	protected static final int SORT_DESC = 3;

	abstract class ItemViewHolder {}

	protected LayoutInflater _inflater;
	protected Context _context = null;
	protected Integer _count = null;
	protected Integer _low = null;
	protected Integer _high = null;
	/**
	 * Rows of the current window; index 0 corresponds to list position _low.
	 */
	protected ArrayList<ArrayList<String>> _records = null;

	/* Methods sub classes must implement */

	protected abstract String getCountAssetName();
	protected abstract String getOrderingTerm();
	protected abstract String getObjectType();
	protected abstract String getRecordsAssetName();
	protected abstract int getDisplayState(ArrayList<String> record);
	protected abstract int getItemLayoutId(int display);
	protected abstract int getSortState(int column);
	protected abstract void setSortState(int column, int sort);
	protected abstract ItemViewHolder initItemViewHolder(View view, int display);
	protected abstract void renderItem(View view, ItemViewHolder holder,
		int position, int display, ArrayList<String> record);

	public GeneralListAdapter(Context context)
	{
		_inflater = LayoutInflater.from(context);
		_context = context;
	}

	// Fetch a block of records around the given position, clipped to
	// the range of available records.
	protected void replenish(int pos)
	{
		final int fetchBlockSize = 8;

		// Window of pos plus or minus 8, clipped to valid positions: with 25 rows, pos 20 gives 12
		// to 24 and pos 3 gives 0 to 11.
		_low = pos - fetchBlockSize;
		_high = pos + fetchBlockSize;
		int count = getCount();
		if(_low < 0)
			_low = 0;
		if(_high >= count)
			_high = count - 1;

		PropertySet properties = new PropertySet();
		properties.set("low", _low);
		properties.set("high", _high);
		properties.set("orderingTerm", getOrderingTerm());
		DatabaseAccessor fetcher = new DatabaseAccessor(_context);
		_records = fetcher.getRecords(getRecordsAssetName(), properties);
		fetcher.close();
	}

	public int getCount()
	{
		// Cache for performance
		if(_count != null)
			return _count;

		DatabaseAccessor fetcher = new DatabaseAccessor(_context);
		PropertySet properties = new PropertySet();
		String table = getObjectType();
		// A non-null object type is counted with the shared count query on that table; null defers
		// to the subclass's own count query.
		if(table != null)
		{ // Count the rows of the object's table
			properties.set("table", table);
			_count = fetcher.getInt("count", properties);
		}
		else
		{ // Fall back to SQL asset query
			_count = fetcher.getInt(getCountAssetName(), properties);
		}
		fetcher.close();
		return _count;
	}

	public Object getItem(int pos)
	{
		return pos;
	}

	public long getItemId(int pos)
	{
		return pos;
	}

	public View getView(int pos, View view, ViewGroup parent)
	{
		// Replenish cache if necessary
		if(_records == null || _low == null || _high == null ||
				pos < _low || pos > _high)
		{
			replenish(pos);
		}

		// Get the record
		int recIdx = pos - _low;
		// replenish puts pos within _low to _high whenever 0 <= pos < count, so recIdx indexes the
		// window.
		ArrayList<String> record = _records.get(recIdx);

		// Obtain appropriate view
		int display = getDisplayState(record);
		int layoutId = display == DISPLAY_NORMAL ?
			R.id.NormalLayout : R.id.ExtendedLayout;
		int itemLayoutId = getItemLayoutId(display);
		ItemViewHolder holder = null;
		// A recycled view is reused only if its id matches the layout id for this row's display
		// state; otherwise the row layout is inflated and a fresh holder is stored in its tag,
		// which the reuse branch casts back.
		if(view == null || view.getId() != layoutId)
		{ // It's no good, throw it away
			view = _inflater.inflate(itemLayoutId, null);
			holder = initItemViewHolder(view, display);
			view.setTag(holder);
		}
		else
		{ // It's something we can re-use
			holder = (ItemViewHolder)view.getTag();
		}

		// Pass view, holder, etc to implementer
		renderItem(view, holder, pos, display, record);

		return view;
	}

	public void toggleSortState(View v)
	{
		int colId = v.getId();
		int oldState = getSortState(colId);
		// Cycles 1 to 2 to 3 and back to 1, that is unsorted, ascending, descending.
		int newState = 1 + oldState;
		if(newState > SORT_DESC)
			newState = UNSORTED;

		// Set sort state icon as appropriate
		Drawable sortIcon = null;
		// UNSORTED matches no case, so sortIcon stays null and the arrow is removed.
		switch(newState)
		{
		case SORT_ASC:
			sortIcon = _context.getResources().getDrawable(R.drawable.sort_arrow_up);
			break;
		case SORT_DESC:
			sortIcon = _context.getResources().getDrawable(R.drawable.sort_arrow_down);
			break;
		}
		((TextView)v).setCompoundDrawablesWithIntrinsicBounds(null, null, sortIcon, null);

		// Alter underlying record
		setSortState(colId, newState);

		// Re-render
		notifyDataSetChanged(true);
	}

	/**
	 * With false only the listeners are told; the cached count and window remain, so rows already
	 * cached are shown as they were.
	 */
	public void notifyDataSetChanged(boolean updateDatum)
	{
		if(updateDatum)
		{ // Force replenishment from database so that ListView sees new data
			_count = null;
			_low = null;
			_high = null;
			_records = null;
		}
		super.notifyDataSetChanged();
	}
}
