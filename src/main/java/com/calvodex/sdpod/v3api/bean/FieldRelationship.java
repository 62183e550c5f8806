package com.calvodex.sdpod.v3api.bean;

/** A relationship a sync rule creates from a source field through a module relationship. */
public class FieldRelationship extends EntityBeanObject
{
	public String getSourceField() {
		return optString("source_field", null);
	}

	public Long getRelationshipID() {
		return refId("relationship");
	}

	public Long getRelationshipTypeID() {
		return refId("relationship_type");
	}

	public Object getRelationshipType() {
		return opt("relationship_type");
	}

	public void setRelationshipType(Long id) {
		put("relationship_type", id);
	}

	public Long getDestinationModuleID() {
		return refId("destination_module");
	}

	public Long getFieldMappingDestinationModuleID() {
		return refId("destination_ci_type");
	}

	public void setDestinationModule(Long id) {
		put("destination_module", id);
	}

	public Boolean getIsInverse() {
		return bool("is_inverse");
	}

	public void setIsInverse(boolean inverse) {
		put("is_inverse", inverse);
	}
}
