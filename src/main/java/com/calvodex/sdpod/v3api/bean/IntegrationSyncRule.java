/*
 * Gives typed access to an integration sync rule: source and destination module ids, the condition
 * and identifier rule as raw JSON, and the field mappings as IntegrationFieldMapping beans.
 */
package com.calvodex.sdpod.v3api.bean;

/** A sync rule of an integration: device type (source), destination module, data filter and identifier rule. */
public class IntegrationSyncRule extends EntityBeanObject
{
	public Long getSourceModuleID() {
		return refId("source_module");
	}

	public Long getDestinationModuleID() {
		return refId("destination_module");
	}

	public Object getCondition() {
		// A missing key and JSON null both give null. Any other value is returned in its raw JSON
		// form.
		return isNull("condition") ? null : get("condition");
	}

	/**
	 * Returns an empty list, never null, when field_mapping is missing. A new list is built on
	 * each call.
	 */
	public java.util.List<IntegrationFieldMapping> getFieldMappingList() {
		java.util.List<IntegrationFieldMapping> list = new java.util.ArrayList<>();
		org.json.JSONArray arr = optJSONArray("field_mapping");
		for (int i = 0; arr != null && i < arr.length(); i++) {
			Object o = arr.get(i);
			IntegrationFieldMapping m = o instanceof IntegrationFieldMapping ? (IntegrationFieldMapping) o : new IntegrationFieldMapping();
			// Plain objects are copied shallowly into a new bean, and changes to that copy are not
			// written back to field_mapping. An element that is not an object makes getJSONObject
			// throw.
			if (m != o) {
				org.json.JSONObject src = arr.getJSONObject(i);
				for (String k : src.keySet()) {
					m.put(k, src.get(k));
				}
			}
			list.add(m);
		}
		return list;
	}

	public Object getIdentifierRule() {
		return isNull("identifier_rule") ? null : get("identifier_rule");
	}
}
