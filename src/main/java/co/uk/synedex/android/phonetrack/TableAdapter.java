/*
 * Supplies the grid size and cell views that TableView builds its rows from.
 */
package co.uk.synedex.android.phonetrack;

import android.view.View;

public interface TableAdapter
{
	View getView(int row, int column);
	int getNRows();
	int getNColumns();
}
