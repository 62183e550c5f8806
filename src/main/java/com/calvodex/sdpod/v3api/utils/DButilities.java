package com.calvodex.sdpod.v3api.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.SelectQuery;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs a SelectQuery straight on the database and hands back plain values (counts, value rows)
 * instead of a DataObject.
 */
public class DButilities {
	private static final Logger LOGGER = Logger.getLogger(DButilities.class.getName());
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
		List<Object[]> rows = executeAndGetValueFromDB(selectQuery, true);
		if (rows.isEmpty() || rows.get(0)[columnIndex - 1] == null) {
			return 0L;
		}
		return ((Number) rows.get(0)[columnIndex - 1]).longValue();
	}

	/**
	 * Each row is an array of its selected values in select order.
	 */
	public List<Object[]> executeAndGetValueFromDB(SelectQuery selectQuery, boolean firstRowOnly) throws Exception {
		List<Object[]> result = new ArrayList<Object[]>();
		String sql = RelationalAPI.getInstance().getSelectSQL(selectQuery);
		LOGGER.log(Level.FINE, "Executing : {0}", sql);
		try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement(); ResultSet resultSet = statement.executeQuery(sql)) {
			int columnCount = resultSet.getMetaData().getColumnCount();
			while (resultSet.next()) {
				Object[] row = new Object[columnCount];
				for (int i = 0; i < columnCount; i++) {
					row[i] = resultSet.getObject(i + 1);
				}
				result.add(row);
				if (firstRowOnly) {
					break;
				}
			}
		}
		return result;
	}
}
