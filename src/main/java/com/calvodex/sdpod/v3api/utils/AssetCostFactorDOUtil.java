/*
 * Converts between a cost factor's id and its name in ResourceCostFactor. Both lookups share
 * getValue, which runs the criterion and returns one column of the first matching row.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

/**
 * Asset cost factors (ResourceCostFactor: id and name).
 */
public class AssetCostFactorDOUtil {
	private static AssetCostFactorDOUtil util = null;

	public static AssetCostFactorDOUtil getInstance() {
		if (util == null) {
			util = new AssetCostFactorDOUtil();
		}
		return util;
	}

	/**
	 * The value comes from the first matching row only. Null is returned when no row matches,
	 * while read errors are thrown to the caller.
	 */
	private Object getValue(Criteria criteria, String columnName) throws Exception {
		DataObject dataObject = DataAccess.get("ResourceCostFactor", criteria);
		if (dataObject == null || !dataObject.containsTable("ResourceCostFactor")) {
			return null;
		}
		return dataObject.getFirstValue("ResourceCostFactor", columnName);
	}

	public String getAssetCostFactorName(Long costFactorID) throws Exception {
		// The COSTFACTOR column holds the name, so a matching id yields its name. An unknown id
		// yields null.
		return (String) getValue(new Criteria(Column.getColumn("ResourceCostFactor", "RESOURCECOSTFACTORID"), costFactorID, QueryConstants.EQUAL), "COSTFACTOR");
	}

	public Long getAssetCostFactorID(String costFactorName) throws Exception {
		// When several cost factors share a name, the id of the first row read is returned.
		return (Long) getValue(new Criteria(Column.getColumn("ResourceCostFactor", "COSTFACTOR"), costFactorName, QueryConstants.EQUAL, false), "RESOURCECOSTFACTORID");
	}
}
