/*
 * Tells whether an asset category is IT or non-IT by reading its CATEGORY text from
 * ResourceCategory. Both public checks go through getCategory.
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
 * Asset categories (ResourceCategory): "IT" and the non-IT ones.
 */
public class AssetCategoryEntityUtil {
	private static final Logger LOGGER = Logger.getLogger(AssetCategoryEntityUtil.class.getName());
	private static AssetCategoryEntityUtil util = null;

	public static AssetCategoryEntityUtil getInstance() {
		if (util == null) {
			util = new AssetCategoryEntityUtil();
		}
		return util;
	}

	/**
	 * A null id, a missing row or a failed read all give null. Read errors are logged, not thrown,
	 * so callers only see false from the checks.
	 */
	private String getCategory(Long assetCategoryID) {
		if (assetCategoryID == null) {
			return null;
		}
		try {
			DataObject dataObject = DataAccess.get("ResourceCategory", new Criteria(Column.getColumn("ResourceCategory", "RESOURCECATEGORYID"), assetCategoryID, QueryConstants.EQUAL));
			if (dataObject != null && dataObject.containsTable("ResourceCategory")) {
				return (String) dataObject.getFirstValue("ResourceCategory", "CATEGORY");
			}
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Unable to read asset category " + assetCategoryID, e);
		}
		return null;
	}

	public boolean isIT(Long assetCategoryID) {
		// The match is exact and case-sensitive against "IT".
		return "IT".equals(getCategory(assetCategoryID));
	}

	public boolean isNONIT(Long assetCategoryID) {
		String category = getCategory(assetCategoryID);
		// This is not the opposite of isIT. An unknown id or a failed read makes both checks
		// false.
		return category != null && !"IT".equals(category);
	}
}
