/*
 * Applies the admin role fallback to custom module records, then defers to the instance handler's
 * own check.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import org.json.JSONArray;

/** Serves the records of a configuration custom module (the handler CustomModuleListener names, "AdminInstanceHandler"): an administration setting, so only SDAdmin may use them unless the module names roles. */
public class AdminInstanceHandler extends InstanceHandler
{
	public AdminInstanceHandler(Entity entity) {
		super(entity);
	}

	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject beanObj, APIRequest apiRequest) throws Exception {
		// Uses the same rule as AdminEntityHandler, so instance records and entity settings fall
		// back identically.
		return super.isAuthorized(info, AdminEntityHandler.getAdminRoles(info, definedRoles, apiRequest), beanObj, apiRequest);
	}
}
