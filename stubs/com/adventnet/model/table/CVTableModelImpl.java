// Stand-in for the custom-view framework's table model: query rows in memory, shown a range at a time (1-based start and end index).
package com.adventnet.model.table;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CVTableModelImpl implements CVTableModel
{
	private final List<? extends Map> rows;
	private long startIndex = 1;
	private long endIndex;

	public CVTableModelImpl(List<? extends Map> rows)
	{
		this.rows = rows;
		this.endIndex = rows.size();
	}

	/** Shows rows start..end (1-based, inclusive), clipped to the rows there are. */
	public void showRange(Long start, Long end)
	{
		startIndex = Math.max(1, start);
		endIndex = Math.min(rows.size(), Math.max(startIndex - 1, end));
	}

	public Long getStartIndex()
	{
		return startIndex;
	}

	public Long getEndIndex()
	{
		return endIndex;
	}

	@Override
	public int getRowCount()
	{
		return (int) Math.max(0, endIndex - startIndex + 1);
	}

	@Override
	public Map getRow(int index)
	{
		return rows.get((int) (startIndex - 1) + index);
	}

	@Override
	public Object getValueAt(int row, int column)
	{
		return new ArrayList<>(getRow(row).values()).get(column);
	}
}
