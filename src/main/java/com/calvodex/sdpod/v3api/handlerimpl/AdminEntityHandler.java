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
		JSONArray roles = definedRoles != null ? definedRoles : info.entity.getRoles(info.originalEntityOperation != null ? info.originalEntityOperation : apiRequest.operation);
		return super.isAuthorized(info, roles != null ? roles : new JSONArray().put("SDAdmin"), beanObj, apiRequest);
	}
}
