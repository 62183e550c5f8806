/*
 * Looks up, sets, adds and removes GlobalConfig rows, each found by an equality criteria on
 * PARAMETER and CATEGORY built in getGlobalConfigCriteria. Reads take the first matching row and
 * return its PARAMVALUE as a String. Writes first read the row, change it inside the fetched
 * DataObject, and then add or update that DataObject through DataAccessUtil. Most public methods
 * take the parameter before the category; getGlobalConfigRow takes them the other way round and
 * swaps them back when it builds the criteria.
 */
package com.adventnet.servicedesk.utils;

import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * Reads and writes the GlobalConfig table: one row per (PARAMETER, CATEGORY) holding PARAMVALUE.
 */
public class GlobalConfigUtil
{
	private static final Logger LOGGER = Logger.getLogger(GlobalConfigUtil.class.getName());
	private static final GlobalConfigUtil INSTANCE = new GlobalConfigUtil();

	public static GlobalConfigUtil getInstance()
	{
		return INSTANCE;
	}

	public Criteria getGlobalConfigCriteria(String parameter, String category)
	{
		// Both conditions are ANDed, so a parameter of the same name in another category is a
		// different row.
		return new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, QueryConstants.EQUAL));
	}

	/** The row of the given category and parameter (note the order), or null. */
	public Row getGlobalConfigRow(String category, String parameter) throws DataAccessException
	{
		DataObject dataObject = DataAccessUtil.getInstance().get("GlobalConfig", getGlobalConfigCriteria(parameter, category));
		return dataObject.getFirstRow("GlobalConfig");
	}

	public String getGlobalConfigValue(String parameter, String category) throws DataAccessException
	{
		Row row = getGlobalConfigRow(category, parameter);
		// PARAMVALUE is cast to String, so the column must hold text; a missing row gives null.
		return row == null ? null : (String) row.get("PARAMVALUE");
	}

	public String getGlobalConfigValue(String parameter, String category, String defaultValue) throws DataAccessException
	{
		String value = getGlobalConfigValue(parameter, category);
		// Only null is replaced by the default; any stored value is returned as it is.
		return value == null ? defaultValue : value;
	}

	/** Sets the value of an existing row; nothing happens when the row is missing. */
	public void updateGlobalConfigValue(String parameter, String category, String value) throws DataAccessException
	{
		DataObject dataObject = DataAccessUtil.getInstance().get("GlobalConfig", getGlobalConfigCriteria(parameter, category));
		// The first matching row is the one changed; if several rows share parameter and category,
		// the others are left alone.
		Row row = dataObject.getFirstRow("GlobalConfig");
		if(row != null)
		{
			row.set("PARAMVALUE", value);
			dataObject.updateRow(row);
			DataAccessUtil.getInstance().update(dataObject);
		}
	}

	/** Sets the value of an existing row and records the helpdesk it belongs to. */
	public void updateGlobalConfigValue(String parameter, String category, String value, Long helpdeskId) throws DataAccessException
	{
		DataObject dataObject = DataAccessUtil.getInstance().get("GlobalConfig", getGlobalConfigCriteria(parameter, category));
		Row row = dataObject.getFirstRow("GlobalConfig");
		if(row != null)
		{
			row.set("PARAMVALUE", value);
			// HELPDESKID is set even when helpdeskId is null, which clears it on the row.
			row.set("HELPDESKID", helpdeskId);
			dataObject.updateRow(row);
			DataAccessUtil.getInstance().update(dataObject);
		}
	}

	public void addOrUpdateGlobalConfig(String parameter, String category, String value) throws DataAccessException
	{
		addOrUpdateGlobalConfig(parameter, category, value, null, null);
	}

	public void addOrUpdateGlobalConfig(String parameter, String category, String value, String description) throws DataAccessException
	{
		addOrUpdateGlobalConfig(parameter, category, value, description, null);
	}

	public void addOrUpdateGlobalConfig(String parameter, String category, String value, String description, Long helpdeskId) throws DataAccessException
	{
		DataObject dataObject = DataAccessUtil.getInstance().get("GlobalConfig", getGlobalConfigCriteria(parameter, category));
		Row row = dataObject.getFirstRow("GlobalConfig");
		// Decided once here, so the later steps add a new row and update an existing one.
		boolean isNew = row == null;
		if(isNew)
		{
			row = new Row("GlobalConfig");
			row.set("PARAMETER", parameter);
			row.set("CATEGORY", category);
		}
		row.set("PARAMVALUE", value);
		// Description and helpdesk are written only when given, so an update with nulls keeps the
		// stored ones; PARAMVALUE is always overwritten, null included.
		if(description != null)
		{
			row.set("DESCRIPTION", description);
		}
		if(helpdeskId != null)
		{
			row.set("HELPDESKID", helpdeskId);
		}
		if(isNew)
		{
			dataObject.addRow(row);
			DataAccessUtil.getInstance().add(dataObject);
		}
		else
		{
			dataObject.updateRow(row);
			DataAccessUtil.getInstance().update(dataObject);
		}
	}

	public void deleteGlobalconfigRow(String parameter, String category) throws DataAccessException
	{
		// Removes every row matching parameter and category in one delete without reading them
		// first; no match deletes nothing.
		DataAccessUtil.getInstance().delete(getGlobalConfigCriteria(parameter, category));
	}
}
