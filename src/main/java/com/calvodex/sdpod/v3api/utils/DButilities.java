/*
 * Runs a SelectQuery through SDQueryExecutor and copies each result row into an Object array. The
 * count method builds on the row method by reading one column of its first row.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs a SelectQuery (through SDQueryExecutor) and hands back plain values (counts, value rows)
 * instead of a DataObject.
 */
public class DButilities {
	private static DButilities util = null;

	public static DButilities getInstance() {
		if (util == null) {
			util = new DButilities();
		}
		return util;
	}

	/**
	 * Value of the given (1-based) column of the first result row as a long; 0 when there is no row
	 * or the value is null.
	 */
	public long executeAndGetCountFromDB(SelectQuery selectQuery, int columnIndex) throws Exception {
		// Only the first row is fetched, since just one value is read.
		List<Object[]> rows = executeAndGetValueFromDB(selectQuery, true);
		// columnIndex must lie between 1 and the number of select columns; for example, with one
		// COUNT column, index 1 reads row[0].
		if (rows.isEmpty() || rows.get(0)[columnIndex - 1] == null) {
			return 0L;
		}
		// The value is parsed from its text, so it must print as a whole number such as "42".
		return Long.parseLong(rows.get(0)[columnIndex - 1].toString());
	}

	/**
	 * Each row is an array of its selected values in select order.
	 */
	public List<Object[]> executeAndGetValueFromDB(final SelectQuery selectQuery, final boolean firstRowOnly) throws Exception {
		// The array width is fixed from the query's select columns before the query runs, so every
		// row has one slot per select column, in select order.
		final int columnCount = selectQuery.getSelectColumns().size();
		return SDQueryExecutor.execQuery(selectQuery, new SDQueryExecutor.SDDataSetTransformer<List<Object[]>>() {
			public List<Object[]> transform(DataSet ds) throws SQLException {
				List<Object[]> result = new ArrayList<Object[]>();
				while (ds.next()) {
					Object[] row = new Object[columnCount];
					for (int i = 0; i < columnCount; i++) {
						// DataSet columns are 1-based while the array is 0-based.
						row[i] = ds.getValue(i + 1);
					}
					result.add(row);
					if (firstRowOnly) {
						break;
					}
				}
				return result;
			}
		});
	}
}
