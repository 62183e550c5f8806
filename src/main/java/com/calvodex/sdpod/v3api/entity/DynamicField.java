/*
 * Describes a run-time field from its JSON metadata, attached either to an entity directly or to a
 * UDF holder field. The holder constructor gives the field the holder's table unless it names its
 * own. It then registers the new field by name in the holder's map kept by UDFValueHandler, so
 * building one has that side effect.
 */
package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import org.json.JSONObject;

/** A field added at run time (user defined), either directly on an entity or under a UDF holder field. */
public class DynamicField extends Field
{
	private final Long id;
	private Field udfHolder;

	public DynamicField(Entity entity, JSONObject fieldJson) {
		super(fieldJson);
		this.entity = entity;
		// An absent id stays null rather than optLong's 0.
		this.id = fieldJson.has("id") ? fieldJson.optLong("id") : null;
	}

	public DynamicField(Field udfHolder, JSONObject fieldJson, Long id) {
		super(fieldJson);
		this.entity = udfHolder.getEntity();
		this.id = id;
		this.udfHolder = udfHolder;
		if (!fieldJson.has("table")) {
			fieldJson.put("table", udfHolder.getTableName());
		}
		UDFValueHandler.getDynamicFields(udfHolder).put(getName(), this);
	}

	public Long getId() {
		return id;
	}

	public Field getUdfHolder() {
		return udfHolder;
	}

	/** "active" or "inactive" (the field's status in its metadata). */
	public String getStatus() {
		return meta.optString("status", "active");
	}

	public JSONObject getAdditionalAttributes() {
		return meta.optJSONObject("attributes") != null ? meta.optJSONObject("attributes") : new JSONObject();
	}

	public boolean isSelectable() {
		return meta.has("options") || getFieldType() == FieldType.MULTI_SELECT;
	}

	public boolean isDynamicField() {
		return true;
	}
}
