/*
 * Reads and writes StabilityGlobalConfig rows matched by parameter and category through
 * DataAccessUtil, keeping one shared cache of values keyed "category/parameter". The direct read
 * always queries the table and refreshes the cache. The cached read falls back to it on a miss.
 * The update inserts or updates the row, then caches the new value.
 */
package com.adventnet.servicedesk.utils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * The stability settings (StabilityGlobalConfig: PARAMETER, CATEGORY, PARAMVALUE) such as the DB
 * connection check and statistics schedules, with a read-through cache.
 */
public class StabilityGlobalConfigUtil
{
	private static final Logger LOGGER = Logger.getLogger(StabilityGlobalConfigUtil.class.getName());
	private static final StabilityGlobalConfigUtil INSTANCE = new StabilityGlobalConfigUtil();
	/**
	 * Keyed as category + "/" + parameter, so parameter "X" in category "Y" is stored under "Y/X".
	 */
	private final ConcurrentHashMap<String, String> cache = new ConcurrentHashMap<>();

	public static StabilityGlobalConfigUtil getInstance()
	{
		return INSTANCE;
	}

	private Criteria criteria(String parameter, String category)
	{
		return new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), parameter, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("StabilityGlobalConfig", "CATEGORY"), category, QueryConstants.EQUAL));
	}

	public String getStabilityConfigValue(String parameter, String category) throws DataAccessException
	{
		DataObject dataObject = DataAccessUtil.getInstance().get("StabilityGlobalConfig", criteria(parameter, category));
		Row row = dataObject.getFirstRow("StabilityGlobalConfig");
		String value = row == null ? null : (String) row.get("PARAMVALUE");
		// ConcurrentHashMap rejects null values, so a missing row is never cached and is queried
		// again on each call.
		if(value != null)
		{
			cache.put(category + "/" + parameter, value);
		}
		return value;
	}

	public String getStabilityConfigValueFromCache(String parameter, String category) throws DataAccessException
	{
		String value = cache.get(category + "/" + parameter);
		// On a miss, the direct read also fills the cache, so later calls skip the query.
		return value != null ? value : getStabilityConfigValue(parameter, category);
	}

	public void updateStabilityGlobalConfigValue(String parameter, String category, String value) throws DataAccessException
	{
		DataObject dataObject = DataAccessUtil.getInstance().get("StabilityGlobalConfig", criteria(parameter, category));
		Row row = dataObject.getFirstRow("StabilityGlobalConfig");
		// No matching row exists yet, so a new one is inserted with all three columns.
		if(row == null)
		{
			row = new Row("StabilityGlobalConfig");
			row.set("PARAMETER", parameter);
			row.set("CATEGORY", category);
			row.set("PARAMVALUE", value);
			dataObject.addRow(row);
			DataAccessUtil.getInstance().add(dataObject);
		}
		else
		{
			row.set("PARAMVALUE", value);
			dataObject.updateRow(row);
			DataAccessUtil.getInstance().update(dataObject);
		}
		// ConcurrentHashMap rejects null, so value must be non-null here.
		cache.put(category + "/" + parameter, value);
	}
}
