/*
 * Single entry point for the v3 layer's database calls. Reads, adds, updates and deletes by
 * Criteria go to the servicedesk DataAccessUtil, fetched fresh on every call; deletes by
 * DeleteQuery go to DeleteUtil, and table alterations go to ResourcesUtil. Callers need one import
 * while the work happens in those classes.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DeleteUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;

/**
 * The v3 layer's data access: the same operations as com.adventnet.servicedesk.utils.DataAccessUtil,
 * to which it hands every call.
 */
public class DataAccessUtil {
	private static DataAccessUtil util = null;

	public static DataAccessUtil getInstance() {
		if (util == null) {
			util = new DataAccessUtil();
		}
		return util;
	}

	/**
	 * The delegate is looked up on each call rather than stored in a field.
	 */
	private com.adventnet.servicedesk.utils.DataAccessUtil dataAccess() {
		return com.adventnet.servicedesk.utils.DataAccessUtil.getInstance();
	}

	public DataObject get(SelectQuery selectQuery) throws DataAccessException {
		return dataAccess().get(selectQuery);
	}

	public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
		return dataAccess().get(tableName, criteria);
	}

	public DataObject constructDataObject() {
		return dataAccess().constructDataObject();
	}

	public DataObject add(DataObject dataObject) throws DataAccessException {
		return dataAccess().add(dataObject);
	}

	/**
	 * Returns the same DataObject it was given, whatever the delegate does with its own result.
	 */
	public DataObject update(DataObject dataObject) throws DataAccessException {
		dataAccess().update(dataObject);
		return dataObject;
	}

	public void update(UpdateQuery updateQuery) throws DataAccessException {
		dataAccess().update(updateQuery);
	}

	public void delete(Criteria criteria) throws DataAccessException {
		dataAccess().delete(criteria);
	}

	public void delete(DeleteQuery deleteQuery) throws DataAccessException {
		// Unlike delete(Criteria), this goes to DeleteUtil rather than the servicedesk
		// DataAccessUtil.
		DeleteUtil.executeDelete(deleteQuery);
	}

	public void alterTable(AlterTableQuery alterTableQuery) throws DataAccessException {
		// Schema changes go to ResourcesUtil, not to the servicedesk DataAccessUtil.
		ResourcesUtil.getInstance().alterTable(alterTableQuery);
	}
}
