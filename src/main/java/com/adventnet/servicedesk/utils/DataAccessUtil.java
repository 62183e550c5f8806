/*
 * Forwards reads, adds, updates and deletes to the static DataAccess calls, and returns the
 * DataObject it was given so calls can be chained. The one method with its own logic turns the
 * values of a Row into an equality query. delete(Row) builds on it: it reads every matching row
 * and removes them all in one update. Other utilities in this package reach persistence through
 * getInstance().
 */
package com.adventnet.servicedesk.utils;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

/**
 * The product's single door to the persistence layer: reads, adds, updates and deletes
 * DataObjects and queries through DataAccess.
 */
public class DataAccessUtil
{
	private static final Logger LOGGER = Logger.getLogger(DataAccessUtil.class.getName());
	private static final DataAccessUtil INSTANCE = new DataAccessUtil();

	public static DataAccessUtil getInstance()
	{
		return INSTANCE;
	}

	public DataObject constructDataObject()
	{
		return new WritableDataObject();
	}

	public DataObject get(SelectQuery query) throws DataAccessException
	{
		return DataAccess.get(query);
	}

	public DataObject get(String tableName, Criteria criteria) throws DataAccessException
	{
		return DataAccess.get(tableName, criteria);
	}

	public DataObject get(List<String> tableNames, Criteria criteria) throws DataAccessException
	{
		return DataAccess.get(tableNames, criteria);
	}

	/** Reads the rows of the table that match every value set in the given row (a key still to be generated is skipped). */
	public DataObject get(String tableName, Row row) throws DataAccessException
	{
		Criteria criteria = null;
		for(Object col : row.getColumns())
		{
			Object value = row.get((String) col);
			// Only strings, numbers, booleans and dates become conditions; any other value, such
			// as a placeholder for a key not yet generated, is skipped, and null matches none of
			// these types, so unset columns are skipped too.
			if(!(value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof java.util.Date))
			{
				continue;
			}
			// Conditions are joined with AND. Example: a row with NAME "x", SITEID 5 and an
			// ungenerated key gives NAME = 'x' AND SITEID = 5.
			Criteria c = new Criteria(Column.getColumn(tableName, (String) col), value, QueryConstants.EQUAL);
			criteria = criteria == null ? c : criteria.and(c);
		}
		if(criteria == null)
		{
			// With no usable value an empty DataObject is returned instead of querying without
			// criteria, so the whole table is never read here.
			return constructDataObject();
		}
		return DataAccess.get(tableName, criteria);
	}

	public DataObject getForPersonality(String personalityTable, Row row) throws DataAccessException
	{
		return get(personalityTable, row);
	}

	public DataObject add(DataObject dataObject) throws DataAccessException
	{
		DataAccess.add(dataObject);
		return dataObject;
	}

	public DataObject update(DataObject dataObject) throws DataAccessException
	{
		DataAccess.update(dataObject);
		return dataObject;
	}

	public void update(UpdateQuery query) throws DataAccessException
	{
		DataAccess.update(query);
	}

	public void delete(Criteria criteria) throws DataAccessException
	{
		DataAccess.delete(criteria);
	}

	public void delete(Row row) throws DataAccessException
	{
		// Every row equal to this one on its plain columns is deleted, not just one; a row with no
		// usable values matches nothing, and the update then writes nothing.
		DataObject dataObject = get(row.getTableName(), row);
		Iterator it = dataObject.getRows(row.getTableName());
		while(it.hasNext())
		{
			dataObject.deleteRow((Row) it.next());
		}
		DataAccess.update(dataObject);
	}

	public DataObject fillGeneratedValues(DataObject dataObject) throws DataAccessException
	{
		DataAccess.fillGeneratedValues(dataObject);
		return dataObject;
	}
}
