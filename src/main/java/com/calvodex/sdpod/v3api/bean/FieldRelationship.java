/*
 * Gives typed access to one sync-rule relationship: source field, relationship, relationship type,
 * destination module and the inverse flag. The getters use refId and refName, so they read bare
 * ids as well as objects.
 */
package com.calvodex.sdpod.v3api.bean;

/** A relationship a sync rule creates from a source field through a module relationship. */
public class FieldRelationship extends EntityBeanObject
{
	/** The source field's name, given as the name or as {"name": ...}. */
	public String getSourceField() {
		return refName("source_field");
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
		// Stores a bare id. getRelationshipTypeID still reads it, because refId accepts both
		// forms.
		put("relationship_type", id);
	}

	public Long getDestinationModuleID() {
		return refId("destination_module");
	}

	/** The destination module the request gives (the validator checks it when destination_module changes). */
	public Long getFieldMappingDestinationModuleID() {
		// Reads the same key as getDestinationModuleID, so both always return the same value.
		return refId("destination_module");
	}

	public void setDestinationModule(Long id) {
		put("destination_module", id);
	}

	public Boolean getIsInverse() {
		// Returns null when is_inverse is missing, unlike setIsInverse, which always stores a
		// boolean.
		return bool("is_inverse");
	}

	public void setIsInverse(boolean inverse) {
		put("is_inverse", inverse);
	}
}
