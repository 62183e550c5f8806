/*
 * Finds the column of a mapping table that refers to an entity, by returning the column name of
 * that entity's identifier field.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

public class SDPMetaDataUtil
{
	/** The column of a mapping table that holds the referring entity's id: the key column of its main table. */
	public static String getReferringColumnName(String referringMainTable, String mappingTable, Entity referringEntity) {
		Field id = referringEntity.getIdentifierField();
		// Returns null when the entity has no identifier field.
		return id != null ? id.getColumnName() : null;
	}
}
