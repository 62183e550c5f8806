/*
 * Reads an integration mapping's source and destination fields as plain strings, with no {"name":
 * ...} unwrapping.
 */
package com.calvodex.sdpod.v3api.bean;

public class IntegrationFieldMapping extends EntityBeanObject
{
	public String getSourceField() {
		return optString("source_field", null);
	}

	public String getDestinationField() {
		return optString("destination_field", null);
	}
}
