/*
 * A table layout filled from a TableAdapter. setAdapter stores the adapter and builds the grid,
 * and refresh rebuilds it from the same adapter.
 */
package co.uk.synedex.android.phonetrack;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;

public class TableView extends TableLayout
{
	TableAdapter _adapter = null;
	Context _context = null;
	
	public TableView(Context context)
	{
		super(context);
		_context = context;
	}
	
	public TableView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		_context = context;
	}
	
	public void setAdapter(TableAdapter adapter)
	{
		_adapter = adapter;
		build();
	}
	
	/**
	 * Appends rows to whatever is already shown and needs an adapter set first. A null cell
	 * becomes an empty View, so every row keeps nColumns cells; for example, a 2 by 3 adapter
	 * gives two rows of three.
	 */
	public void build()
	{
		int nRows = _adapter.getNRows();
		int nColumns = _adapter.getNColumns();
		
		for (int rowIndex = 0 ; rowIndex < nRows ; rowIndex++)
		{
			TableRow row = new TableRow(_context);
			
			for (int columnIndex = 0 ; columnIndex < nColumns ; columnIndex++)
			{
				View view = _adapter.getView(rowIndex, columnIndex);
				if (view == null) view = new View(_context);
				row.addView(view);
			}
			
			this.addView(row);
		}
	}
	
	public void refresh()
	{
		// Clearing first stops build from adding a second copy of the rows.
		removeAllViews();
		build();
	}
}
