/*
 * Answers whether custom widgets are switched on, from one global setting, and reacts to custom
 * module deletion events by removing every CustomAppLocation row for that module.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Custom widgets (custom_app): whether they are offered, and their placements in custom modules
 * (CustomAppLocation rows, one per widget and module).
 */
public class CustomWidgetUtil {
	private static final Logger LOGGER = Logger.getLogger(CustomWidgetUtil.class.getName());
	private static CustomWidgetUtil util = null;

	public static CustomWidgetUtil getInstance() {
		if (util == null) {
			util = new CustomWidgetUtil();
		}
		return util;
	}

	/**
	 * On unless the global setting CustomWidget/ENABLED is "false".
	 */
	public boolean isCustomWidgetEnabled() throws Exception {
		Object value = ServiceDeskUtil.getInstance().getGlobalConfigParamValue("CustomWidget", "ENABLED");
		// Only the exact text "false", in any letter case, turns widgets off. A missing value or
		// "no" leaves them on, and so does " false" with spaces, since the value is not trimmed.
		return value == null || !"false".equalsIgnoreCase(value.toString());
	}

	/**
	 * When a custom module is deleted, the widgets placed in it lose that placement.
	 */
	public void handleCustomModuleDeletion(EntityEvent event) throws Exception {
		// Other event types, and deletions that carry no old bean, are ignored, so callers may
		// pass every event on custom modules.
		if (event.getType() != EventType.DELETE || event.old_ro_beanobj == null) {
			return;
		}
		Long moduleID = event.old_ro_beanobj.getId();
		// The criteria names only the module, so the rows of every widget placed in it are removed
		// in one delete.
		com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("CustomAppLocation", "MODULE_ID"), moduleID, QueryConstants.EQUAL));
		LOGGER.log(Level.INFO, "Custom widget placements of module {0} removed", moduleID);
	}
}
