/*
 * Checks that a value for a reference field points at an existing record of the referred entity.
 * When both handlers are DefaultEntityHandler and an API request is active, it also checks that
 * the referring handler allows that record for the current bean. Every rejection is an
 * SDPAPIException naming the field.
 */
package com.calvodex.sdpod.v3api.rulevalidator;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import org.json.JSONObject;

/** Checks a reference field's value: it must name a row of the referred entity that the field's allowed values hold. */
public class RuleValidator
{
	private final Entity entity;
	private final Field field;
	private final EntityBeanObject currentBean;

	public RuleValidator(Entity entity, Field field, EntityBeanObject currentBean, String ruleContext) {
		this.entity = entity;
		this.field = field;
		this.currentBean = currentBean;
	}

	public void validate(Object value) throws SDPAPIException {
		// Null or JSON null values pass without any check, as do values without an id and fields
		// without a referred entity.
		if (value == null || value == JSONObject.NULL) {
			return;
		}
		Object id = value instanceof JSONObject ? ((JSONObject) value).opt("id") : value;
		Entity ref = field.getRefEntity();
		if (id == null || ref == null) {
			return;
		}
		APIHandler h = ref.getHandlerInstance();
		APIHandler referring = entity != null ? entity.getHandlerInstance() : null;
		try {
			// A non-numeric id such as "abc" fails here and becomes 4001 on the field.
			Long refId = Long.valueOf(id.toString());
			if (h instanceof DefaultEntityHandler && ((DefaultEntityHandler) h).getEntityDO(refId).isEmpty()) {
				throw new SDPAPIException(4001, field.getName());
			}
			APIRequest apiRequest = APIContext.getAPIRequest();
			if (h instanceof DefaultEntityHandler && referring instanceof DefaultEntityHandler && apiRequest != null
					&& !((DefaultEntityHandler) referring).isAllowedValue(field, currentBean != null ? currentBean.getId() : null, refId, apiRequest)) {
				throw new SDPAPIException(4001, field.getName());
			}
		} catch (NumberFormatException e) {
			throw new SDPAPIException(4001, field.getName());
		} catch (SDPAPIException e) {
			// Rethrown as is, so that a 4001 is not turned into 4004 by the generic catch below.
			throw e;
		} catch (Exception e) {
			// Any other failure during the lookups is reported as 4004 on the field.
			throw new SDPAPIException(4004, field.getName());
		}
	}
}
