// Stand-in for the custom-view framework's table model: rows of a view, each a map from Column to value.
package com.adventnet.model.table;

import java.util.Map;

public interface CVTableModel
{
	int getRowCount();

	Map getRow(int index);

	Object getValueAt(int row, int column);
}
