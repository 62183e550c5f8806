/*
 * Decides whether a user may perform an operation on a module by looking for any matching grant in
 * CustomModulePermission.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.EntityOperation;

/**
 * Custom permissions on modules (CustomModulePermission): an operation on a module granted to a user, or to
 * everyone when the row names no user; a row may be limited to one record of the module.
 */
public class CustomPermissionUtil
{
	public static boolean isUserAllowed(String moduleName, EntityOperation operation, Long instanceId, Long userId) throws Exception
	{
		// The operation is matched by its enum constant name. The user clause accepts a row for
		// this user or a row naming no user, so one grant to everyone is enough.
		Criteria crit = new Criteria(Column.getColumn("CustomModulePermission", "MODULE_NAME"), moduleName, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("CustomModulePermission", "OPERATION"), operation.name(), QueryConstants.EQUAL))
				.and(new Criteria(Column.getColumn("CustomModulePermission", "USER_ID"), userId, QueryConstants.EQUAL).or(new Criteria(Column.getColumn("CustomModulePermission", "USER_ID"), null, QueryConstants.EQUAL)));
		if (instanceId != null) {
			// When a record is given, a grant limited to that record and a grant covering the
			// whole module both count.
			crit = crit.and(new Criteria(Column.getColumn("CustomModulePermission", "INSTANCE_ID"), instanceId, QueryConstants.EQUAL).or(new Criteria(Column.getColumn("CustomModulePermission", "INSTANCE_ID"), null, QueryConstants.EQUAL)));
		} else {
			// Without a record, only module-wide grants count; a grant limited to some record
			// never satisfies a module-level check.
			crit = crit.and(new Criteria(Column.getColumn("CustomModulePermission", "INSTANCE_ID"), null, QueryConstants.EQUAL));
		}
		DataObject dobj = DataAccessUtil.getInstance().get("CustomModulePermission", crit);
		// Only existence is checked: one matching row of any content allows the operation.
		return !dobj.isEmpty();
	}
}
