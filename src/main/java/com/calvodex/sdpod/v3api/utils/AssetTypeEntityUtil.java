/*
 * Classifies asset types by reading the TYPE column of the ResourceType row for an id. isAsset and
 * isComponent compare that text exactly with "Asset" and "Component", so spelling and case must
 * match, and each call queries the database again.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Asset types (ResourceType.TYPE): "Asset", "Component", "Consumable".
 */
public class AssetTypeEntityUtil {
	private static final Logger LOGGER = Logger.getLogger(AssetTypeEntityUtil.class.getName());
	private static AssetTypeEntityUtil util = null;

	public static AssetTypeEntityUtil getInstance() {
		if (util == null) {
			util = new AssetTypeEntityUtil();
		}
		return util;
	}

	/**
	 * A null id, a missing row and a failed read all give null, which both checks treat as false.
	 * Failures are logged at severe level.
	 */
	private String getType(Long assetTypeID) {
		if (assetTypeID == null) {
			return null;
		}
		try {
			DataObject dataObject = DataAccess.get("ResourceType", new Criteria(Column.getColumn("ResourceType", "RESOURCETYPEID"), assetTypeID, QueryConstants.EQUAL));
			if (dataObject != null && dataObject.containsTable("ResourceType")) {
				return (String) dataObject.getFirstValue("ResourceType", "TYPE");
			}
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Unable to read asset type " + assetTypeID, e);
		}
		return null;
	}

	public boolean isAsset(Long assetTypeID) {
		return "Asset".equals(getType(assetTypeID));
	}

	public boolean isComponent(Long assetTypeID) {
		return "Component".equals(getType(assetTypeID));
	}
}
