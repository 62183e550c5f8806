/*
 * Wraps DataAccessUtil for common table reads: one value, a column's values as a Vector, or a
 * key-to-value Hashtable built from a query this class assembles. It also offers a bulk column
 * update and null-tolerant closing of JDBC resources. Every read goes through the one
 * DataAccessUtil instance, and DataAccessException reaches the caller unchanged. The class keeps
 * no state of its own beyond a logger and its shared instance.
 */
package com.adventnet.servicedesk.utils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * Small read helpers over one table: its rows, one column's values, key/value maps; and quiet
 * closing of JDBC resources.
 */
public class DBUtilities
{
	private static final Logger LOGGER = Logger.getLogger(DBUtilities.class.getName());
	/**
	 * One shared instance; the class has no mutable fields, so sharing it across threads carries
	 * no per-caller state.
	 */
	private static final DBUtilities INSTANCE = new DBUtilities();

	public static DBUtilities getInstance()
	{
		return INSTANCE;
	}

	public DataObject getRows(String tableName, Criteria criteria) throws DataAccessException
	{
		return DataAccessUtil.getInstance().get(tableName, criteria);
	}

	public DataObject getRows(SelectQuery query) throws DataAccessException
	{
		return DataAccessUtil.getInstance().get(query);
	}

	public void delete(Row row) throws DataAccessException
	{
		DataAccessUtil.getInstance().delete(row);
	}

	/** The column's value in the first matching row, or null. */
	public Object getResultObject(String tableName, Criteria criteria, String column) throws DataAccessException
	{
		DataObject dataObject = getRows(tableName, criteria);
		return dataObject.isEmpty() ? null : dataObject.getFirstValue(tableName, column);
	}

	/**
	 * Collects the column from every matching row in the order the DataObject returns them, one
	 * element per row, so null and repeated values stay in; no match gives an empty Vector, not
	 * null.
	 */
	public Vector getResultVector(String tableName, Criteria criteria, String column) throws DataAccessException
	{
		Vector values = new Vector();
		Iterator it = getRows(tableName, criteria).getRows(tableName);
		while(it.hasNext())
		{
			values.add(((Row) it.next()).get(column));
		}
		return values;
	}

	public Hashtable getKeyValueListAsHashtable(String tableName, Criteria criteria, String keyColumn, String valueColumn) throws DataAccessException
	{
		return getKeyValueListAsHashtable(tableName, null, criteria, keyColumn, valueColumn);
	}

	/** keyColumn to valueColumn of the matching rows, read in sortColumn order when one is given. */
	public Hashtable getKeyValueListAsHashtable(String tableName, String sortColumn, Criteria criteria, String keyColumn, String valueColumn) throws DataAccessException
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
		// The "*" column selects every column of the table, so keyColumn and valueColumn need not
		// be named in the query.
		query.addSelectColumn(Column.getColumn(tableName, "*"));
		if(criteria != null)
		{
			query.setCriteria(criteria);
		}
		if(sortColumn != null)
		{
			// Ascending order matters because later rows overwrite earlier ones with the same key;
			// when keys repeat, the value of the last row in sort order wins.
			query.addSortColumn(new SortColumn(Column.getColumn(tableName, sortColumn), true));
		}
		Hashtable result = new Hashtable();
		Iterator it = DataAccessUtil.getInstance().get(query).getRows(tableName);
		while(it.hasNext())
		{
			Row row = (Row) it.next();
			// Hashtable throws on a null key or value, so rows with either column null are
			// skipped. Example: rows (1, "a"), (2, null), (1, "b") give {1="b"}.
			if(row.get(keyColumn) != null && row.get(valueColumn) != null)
			{
				result.put(row.get(keyColumn), row.get(valueColumn));
			}
		}
		return result;
	}

	/** Sets column to value in every row of the table that matches. */
	public void updateColumnStatus(String tableName, String column, String value, Criteria criteria) throws DataAccessException
	{
		DataObject dataObject = getRows(tableName, criteria);
		Iterator it = dataObject.getRows(tableName);
		while(it.hasNext())
		{
			Row row = (Row) it.next();
			row.set(column, value);
			// Each changed row is marked in the same DataObject, so the single update below writes
			// all of them at once; with no matching rows the update is still called, on an empty
			// DataObject.
			dataObject.updateRow(row);
		}
		DataAccessUtil.getInstance().update(dataObject);
	}

	/**
	 * A null argument does nothing, and a failure to close is logged at FINE and swallowed, so
	 * these can run in finally blocks without hiding the first exception; the Statement and
	 * Connection overloads behave the same.
	 */
	public static void closeQuietly(ResultSet rs)
	{
		try
		{
			if(rs != null)
			{
				rs.close();
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.FINE, "close failed", e);
		}
	}

	public static void closeQuietly(Statement stmt)
	{
		try
		{
			if(stmt != null)
			{
				stmt.close();
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.FINE, "close failed", e);
		}
	}

	public static void closeQuietly(Connection conn)
	{
		try
		{
			if(conn != null)
			{
				conn.close();
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.FINE, "close failed", e);
		}
	}
}
