package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

/** One field mapping of a sync rule: source field name to destination field name, each given as the name or as {"name": ...}. */
public class FieldMapping extends EntityBeanObject
{
	public String getSourceField() {
		return name("source_field");
	}

	public String getDestinationField() {
		return name("destination_field");
	}

	private String name(String key) {
		JSONObject field = optJSONObject(key);
		return field != null ? field.optString("name", null) : optString(key, null);
	}
}
