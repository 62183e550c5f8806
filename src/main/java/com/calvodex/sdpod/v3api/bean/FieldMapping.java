package com.calvodex.sdpod.v3api.bean;

/** One field mapping of a sync rule: source field name to destination field name. */
public class FieldMapping extends EntityBeanObject
{
	public String getSourceField() {
		return optString("source_field", null);
	}

	public String getDestinationField() {
		return optString("destination_field", null);
	}
}
