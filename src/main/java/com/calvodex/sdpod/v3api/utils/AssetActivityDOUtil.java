package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

/**
 * Scan activity of an asset (AssetActivity: one row per asset).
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
		DataObject dataObject = DataAccess.get("AssetActivity", new Criteria(Column.getColumn("AssetActivity", "RESOURCEID"), resourceID, 0));
		if (dataObject == null || !dataObject.containsTable("AssetActivity")) {
			return null;
		}
		return (Long) dataObject.getFirstValue("AssetActivity", "LAST_SCAN_SUCCESS_TIME");
	}
}
