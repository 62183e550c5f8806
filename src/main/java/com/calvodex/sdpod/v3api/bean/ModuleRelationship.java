/*
 * Gives typed access to a module relationship row: name, table, cardinality, both modules with
 * their ids and plural names, and the association type. The association type is returned as an
 * AssociationTypeBean.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

/** A relationship between two modules (table ModuleRelationship). */
public class ModuleRelationship extends EntityBeanObject
{
	public String getName() {
		return optString("name", null);
	}

	public String getTableName() {
		return optString("table_name", null);
	}

	public Object getCardinality() {
		return opt("cardinality");
	}

	public JSONObject getSourceModule() {
		return optJSONObject("source_module");
	}

	public JSONObject getDestinationModule() {
		return optJSONObject("destination_module");
	}

	public Long getSourceModuleID() {
		return refId("source_module");
	}

	public Long getDestinationModuleID() {
		return refId("destination_module");
	}

	public String getSourceApiPluralName() {
		// Returns null when source_module is missing or is a bare id instead of an object.
		return getSourceModule() != null ? getSourceModule().optString("api_plural_name", null) : null;
	}

	public String getDestinationApiPluralName() {
		return getDestinationModule() != null ? getDestinationModule().optString("api_plural_name", null) : null;
	}

	public AssociationTypeBean getAssociationType() {
		JSONObject t = optJSONObject("association_type");
		if (t == null || t instanceof AssociationTypeBean) {
			// A stored bean, or a missing value, is returned as it is.
			return (AssociationTypeBean) t;
		}
		AssociationTypeBean b = new AssociationTypeBean();
		// A plain object is copied into a new bean each call, and the copy is not stored back.
		for (String k : t.keySet()) {
			b.put(k, t.get(k));
		}
		return b;
	}

	public Long getAssociationTypeID() {
		return refId("association_type");
	}
}
