/*
 * Grants or refuses an operation on an entity by role. It also names the column that links a
 * mapped field's rows to the entity, which defaults to the entity's identifier column and which
 * subclasses such as IntegrationKeyHandler override.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.api.validator.APIRequestValidator;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import org.json.JSONArray;

/** Authorization by role and the mapping columns of an entity's handler. */
public abstract class PreDefaultEntityHandler extends EntityHandler
{
	protected PreDefaultEntityHandler(Entity entity) {
		super(entity);
	}

	/**
	 * Allowed when the request skips authorization (and asks for no ROLE_CHECK), or the user holds one of the roles given (else the roles the
	 * metadata names for the operation); an operation without roles is open to every signed-in user.
	 */
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject bean, APIRequest apiRequest) throws Exception {
		if (Boolean.TRUE.equals(apiRequest.requestPolicy.skipAuthorization) && !apiRequest.requestPolicy.getValidations().contains(APIRequestValidator.ValidationType.ROLE_CHECK)) {
			return true;
		}
		// Roles given by the caller win. Otherwise the entity's metadata supplies the roles, for
		// originalEntityOperation when it is set and else for the request's own operation.
		JSONArray roles = definedRoles != null ? definedRoles : info.entity.getRoles(info.originalEntityOperation != null ? info.originalEntityOperation : apiRequest.operation);
		if (roles == null || roles.isEmpty()) {
			// With no roles defined, a request passes if it carries a user id or is an internal
			// call; a request with neither is refused.
			return apiRequest.userId != null || apiRequest.isInternalCall();
		}
		for (int i = 0; i < roles.length(); i++) {
			if (apiRequest.isUserInRole(roles.getString(i))) {
				return true;
			}
		}
		return false;
	}

	/** The column of field's mapping table that holds this entity's id. */
	public String getReferringColumnName(Field field) {
		return entity.getIdentifierField().getColumnName();
	}
}
