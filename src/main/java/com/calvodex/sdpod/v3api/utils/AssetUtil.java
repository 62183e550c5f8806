package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;

/**
 * Asset checks of the v3 layer.
 */
public class AssetUtil {
	private static AssetUtil util = null;

	public static AssetUtil getInstance() {
		if (util == null) {
			util = new AssetUtil();
		}
		return util;
	}

	/**
	 * True when the asset lies in a site the user may see (or the user is not site restricted).
	 */
	public boolean isUserAllowed(Long userID, Long resourceID) throws Exception {
		Criteria criteria = AssetDO.getInstance().getCriteria(resourceID);
		if (criteria == null) {
			return false;
		}
		Criteria siteCriteria = TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria(userID, "Resources", "SITEID");
		DataObject dataObject = AssetDO.getInstance().getDataObject(siteCriteria == null ? criteria : criteria.and(siteCriteria));
		return dataObject != null && dataObject.containsTable("Resources");
	}
}
