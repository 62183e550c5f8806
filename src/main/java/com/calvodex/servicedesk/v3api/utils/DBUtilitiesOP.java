/*
 * Holds one shared instance with a helper that runs a count query and returns its number.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.ds.query.SelectQuery;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

/**
 * Database helpers for the v3 API.
 */
public class DBUtilitiesOP
{
	private static final DBUtilitiesOP INSTANCE = new DBUtilitiesOP();

	public static DBUtilitiesOP getInstance()
	{
		return INSTANCE;
	}

	/** The number in the given (1-based) column of the query's first row; 0 when there is no row or value. */
	public Long executeAndGetCountFromDB(SelectQuery query, int column) throws Exception
	{
		// Only the first row is read, and the value is converted through its text: 5 gives 5,
		// while a value whose text is not a whole number, such as 5.0, throws
		// NumberFormatException.
		return SDQueryExecutor.execQuery(query, ds -> ds.next() && ds.getValue(column) != null ? Long.valueOf(String.valueOf(ds.getValue(column))) : 0L);
	}
}
