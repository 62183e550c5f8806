/*
 * Runs a select query on a fresh connection and lets the caller's transformer turn the rows into a
 * result before both are closed.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Runs a select query and hands its rows (a DataSet) to a transformer that turns them into the result; the
 * connection and rows are closed afterwards.
 */
public class SDQueryExecutor
{
	public interface SDDataSetTransformer<T>
	{
		T transform(DataSet ds) throws SQLException;
	}

	public static <T> T execQuery(SelectQuery query, SDDataSetTransformer<T> transformer) throws Exception
	{
		// Resources close in reverse order, the DataSet first and then the connection, even when
		// the transformer throws, so a transformer must read everything it needs and must not hand
		// back the DataSet.
		try (Connection conn = RelationalAPI.getInstance().getConnection(); DataSet ds = RelationalAPI.getInstance().executeQuery(query, conn)) {
			return transformer.transform(ds);
		}
	}
}
