package com.calvodex.sdpod.v3api.rulevalidator;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import org.json.JSONObject;

/** Checks a reference field's value: it must name an existing row of the referred entity. */
public class RuleValidator
{
	private final Field field;

	public RuleValidator(Entity entity, Field field, EntityBeanObject currentBean, String ruleContext) {
		this.field = field;
	}

	public void validate(Object value) throws SDPAPIException {
		if (value == null || value == JSONObject.NULL) {
			return;
		}
		Object id = value instanceof JSONObject ? ((JSONObject) value).opt("id") : value;
		Entity ref = field.getRefEntity();
		if (id == null || ref == null) {
			return;
		}
		APIHandler h = ref.getHandlerInstance();
		try {
			if (h instanceof DefaultEntityHandler && ((DefaultEntityHandler) h).getEntityDO(Long.valueOf(id.toString())).isEmpty()) {
				throw new SDPAPIException(4001, field.getName());
			}
		} catch (NumberFormatException e) {
			throw new SDPAPIException(4001, field.getName());
		} catch (SDPAPIException e) {
			throw e;
		} catch (Exception e) {
			throw new SDPAPIException(4004, field.getName());
		}
	}
}
