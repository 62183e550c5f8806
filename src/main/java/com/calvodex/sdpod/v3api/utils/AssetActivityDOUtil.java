/*
 * Reads the time of an asset's last successful scan by joining its LastAuditInfo row to the
 * AssetHistory row that row points at, and returning that history row's OPERATIONTIME. One
 * instance is created on first use and shared by all callers.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

/**
 * Scan activity of an asset, as the scan path records it: LastAuditInfo.LAST_SUCCESS_AUDITID points at the AssetHistory row of the last successful scan.
 */
public class AssetActivityDOUtil {
	private static AssetActivityDOUtil util = null;

	public static AssetActivityDOUtil getInstance() {
		if (util == null) {
			util = new AssetActivityDOUtil();
		}
		return util;
	}

	/**
	 * Time (ms) of the asset's last successful scan, or null when it was never scanned.
	 */
	public Long getLastScanSuccessTime(Long resourceID) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("LastAuditInfo"));
		// The inner join drops the LastAuditInfo row when its success id matches no history row.
		// Such an asset then reads as never scanned, the same as an asset with no LastAuditInfo
		// row at all.
		query.addJoin(new Join("LastAuditInfo", "AssetHistory", new String[]{"LAST_SUCCESS_AUDITID"}, new String[]{"HISTORYID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("AssetHistory", "HISTORYID"));
		query.addSelectColumn(Column.getColumn("AssetHistory", "OPERATIONTIME"));
		query.setCriteria(new Criteria(Column.getColumn("LastAuditInfo", "WORKSTATIONID"), resourceID, QueryConstants.EQUAL));
		DataObject dataObject = DataAccess.get(query);
		// Both a null result and a result without AssetHistory rows mean no successful scan is on
		// record, so null is returned rather than a time.
		if (dataObject == null || !dataObject.containsTable("AssetHistory")) {
			return null;
		}
		// If more than one row matches, only the first row's time is returned.
		return (Long) dataObject.getFirstValue("AssetHistory", "OPERATIONTIME");
	}
}
