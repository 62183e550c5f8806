/*
 * Reads single columns of ComponentDefinition: a product's id from its name, and a product's type
 * id from its id. Each look-up runs one query and takes the first matching row.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

/**
 * Look-ups on the ComponentDefinition (product) table.
 */
public class ComponentDOUtil {
	private static ComponentDOUtil util = null;

	public static ComponentDOUtil getInstance() {
		if (util == null) {
			util = new ComponentDOUtil();
		}
		return util;
	}

	/**
	 * Null when no row matches; when several rows match, the first row's value is returned.
	 */
	private Object getValue(Criteria criteria, String columnName) throws Exception {
		DataObject dataObject = DataAccess.get("ComponentDefinition", criteria);
		if (dataObject == null || !dataObject.containsTable("ComponentDefinition")) {
			return null;
		}
		return dataObject.getFirstValue("ComponentDefinition", columnName);
	}

	public Long getComponentID(String productName) throws Exception {
		// The trailing false makes the name match case-insensitive, so "pc" and "PC" find the same
		// row.
		return (Long) getValue(new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTNAME"), productName, QueryConstants.EQUAL, false), "COMPONENTID");
	}

	public Long getComponentTypeID(Long productID) throws Exception {
		return (Long) getValue(new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"), productID, QueryConstants.EQUAL), "COMPONENTTYPEID");
	}
}
