package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import org.json.JSONObject;

/** Handler of configuration items (CI entities); rows are read as Ci beans. */
public class CIHandler extends DefaultEntityHandler
{
	public CIHandler(Entity entity) {
		super(entity);
	}

	/** Site and linked instance refer to rows of no fixed entity; they read back as {"id": ...}, as Ci reads them. */
	protected Object toJSONValue(Field f, Object value) throws Exception {
		if (value != null && f.getFieldType() == FieldType.REFERED_FIELD && f.getRefEntity() == null) {
			return new JSONObject().put("id", value);
		}
		return super.toJSONValue(f, value);
	}
}
