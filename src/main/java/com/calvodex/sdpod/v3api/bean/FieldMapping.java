/*
 * Reads one sync-rule field mapping's source and destination names through refName, so either form
 * is accepted.
 */
package com.calvodex.sdpod.v3api.bean;

/** One field mapping of a sync rule: source field name to destination field name, each given as the name or as {"name": ...}. */
public class FieldMapping extends EntityBeanObject
{
	public String getSourceField() {
		return refName("source_field");
	}

	public String getDestinationField() {
		return refName("destination_field");
	}
}
