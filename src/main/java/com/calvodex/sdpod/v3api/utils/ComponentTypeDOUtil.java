/*
 * Maps a product type's internal name to its id by querying ComponentType through the shared
 * ComponentTypeDO helper.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;

/**
 * Look-ups on the ComponentType (product type) table.
 */
public class ComponentTypeDOUtil {
	private static ComponentTypeDOUtil util = null;

	public static ComponentTypeDOUtil getInstance() {
		if (util == null) {
			util = new ComponentTypeDOUtil();
		}
		return util;
	}

	/**
	 * Id of the product type with this internal name (case-insensitive), or null.
	 */
	public Long getComponentTypeIDFromInternalName(String internalName) throws Exception {
		// The criteria here is never null, so getDataObject always runs the query instead of
		// returning null.
		DataObject dataObject = ComponentTypeDO.getInstance().getDataObject(new Criteria(Column.getColumn("ComponentType", "INTERNALNAME"), internalName, QueryConstants.EQUAL, false));
		if (dataObject == null || !dataObject.containsTable("ComponentType")) {
			return null;
		}
		// If several types share the name in different letter case, the first row's id is
		// returned.
		return (Long) dataObject.getFirstValue("ComponentType", "COMPONENTTYPEID");
	}
}
