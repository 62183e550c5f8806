/*
 * Narrows authorization of settings entities by rewriting the role list before the default check
 * runs. getAdminRoles is shared with AdminInstanceHandler, so both enforce the same fallback.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import org.json.JSONArray;

/** Handler of administration settings entities: without roles in the metadata, only SDAdmin may use them. */
public class AdminEntityHandler extends DefaultEntityHandler
{
	public AdminEntityHandler(Entity entity) {
		super(entity);
	}

	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject beanObj, APIRequest apiRequest) throws Exception {
		return super.isAuthorized(info, getAdminRoles(info, definedRoles, apiRequest), beanObj, apiRequest);
	}

	/** The roles given, else those of the metadata, else SDAdmin; none for an internal call with no user (work of the server itself), which passes as where no roles are named. */
	static JSONArray getAdminRoles(AuthInfo info, JSONArray definedRoles, APIRequest apiRequest) {
		// Metadata roles are looked up for the original entity operation when one is recorded,
		// otherwise for the request's own operation.
		JSONArray roles = definedRoles != null ? definedRoles : info.entity.getRoles(info.originalEntityOperation != null ? info.originalEntityOperation : apiRequest.operation);
		// && binds tighter than ||. Found roles pass through unchanged, and a missing list stays
		// null only for an internal call without a user. Otherwise it becomes ["SDAdmin"]: for
		// example, no defined or metadata roles with userId 42 gives ["SDAdmin"].
		return roles != null || apiRequest.userId == null && apiRequest.isInternalCall() ? roles : new JSONArray().put("SDAdmin");
	}
}
