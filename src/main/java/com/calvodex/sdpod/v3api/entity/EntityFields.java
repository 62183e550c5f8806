/*
 * Static lookups over an entity's fields. Only getFieldByName accepts a null entity or name; the
 * others call straight into the Entity.
 */
package com.calvodex.sdpod.v3api.entity;

import java.util.ArrayList;
import java.util.List;

public class EntityFields
{
	public static Field getFieldByName(Entity entity, String fieldName) {
		return entity == null || fieldName == null ? null : entity.getFieldByName(fieldName);
	}

	public static List<Field> getFields(Entity entity) {
		return entity.getFields();
	}

	public static Field getIdentifierField(Entity entity) {
		return entity.getIdentifierField();
	}

	public static List<Field> getTranslationHolderFields(Entity entity) {
		List<Field> holders = new ArrayList<>();
		// Holders come back in the metadata's field order; the list is empty when there are none.
		for (Field f : entity.getFields()) {
			if (f.isTranslationHolder()) {
				holders.add(f);
			}
		}
		return holders;
	}

	public static List<Field> getUDFHolderFields(Entity entity) {
		List<Field> holders = new ArrayList<>();
		for (Field f : entity.getFields()) {
			if (f.isUDFFieldHolder()) {
				holders.add(f);
			}
		}
		return holders;
	}
}
