/*
 * Removes all ModuleLayout rows that belong to one module, using a single criteria delete on
 * MODULE_ID that matches the module bean's id. A log line follows only once the delete has
 * returned.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Layouts (canvas) of the modules' forms, kept in ModuleLayout.
 */
public class CanvasUtil
{
	private static final Logger logger = Logger.getLogger(CanvasUtil.class.getName());

	/** Deletes every layout of the module (the bean of the module being deleted). */
	public static void deleteModuleLayouts(EntityBeanObject module) throws Exception
	{
		// One delete removes every row whose MODULE_ID equals the bean's id, and matching no rows
		// is not an error. A null bean fails here with a NullPointerException before anything is
		// deleted.
		DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("ModuleLayout", "MODULE_ID"), module.getId(), QueryConstants.EQUAL));
		logger.log(Level.INFO, "Deleted layouts of module {0}", module.getId());
	}
}
