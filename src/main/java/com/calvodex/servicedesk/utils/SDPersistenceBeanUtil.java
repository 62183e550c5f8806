/*
 * Persists data objects for all portals by passing them to ResourcesUtil and logging each
 * successful add or update under the constant's name; with a single constant the enum acts as the
 * one shared instance.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Ways of persisting data. ALL_PORTAL_PERSISTENCE_WITH_NOTIFICATION reads and stores data shared by every
 * portal (helpdesk) and records each change in the log for the portals to pick up.
 */
public enum SDPersistenceBeanUtil
{
	ALL_PORTAL_PERSISTENCE_WITH_NOTIFICATION;

	private static final Logger logger = Logger.getLogger(SDPersistenceBeanUtil.class.getName());

	public DataObject get(String tableName, Criteria criteria) throws Exception
	{
		// Reads go straight through ResourcesUtil and are not logged.
		return ResourcesUtil.getInstance().get(tableName, criteria);
	}

	public DataObject add(DataObject dataObject) throws Exception
	{
		DataObject added = ResourcesUtil.getInstance().add(dataObject);
		// The log line is written only after the add returns, so a failing add throws without
		// logging; update works the same way.
		logger.log(Level.INFO, "{0}: added data for all portals", name());
		return added;
	}

	public DataObject update(DataObject dataObject) throws Exception
	{
		DataObject updated = ResourcesUtil.getInstance().update(dataObject);
		logger.log(Level.INFO, "{0}: updated data for all portals", name());
		return updated;
	}
}
