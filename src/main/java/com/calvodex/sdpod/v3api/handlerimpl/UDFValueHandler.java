/*
 * Keeps, for each UDF holder field, a shared map from name to field of its dynamic fields, held
 * for the life of the class. A map is created on the first ask and is safe to share across
 * threads. Callers add fields to the map that getDynamicFields returns.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Handler of the user defined field values held under a UDF holder field; keeps the known fields of each holder. */
public class UDFValueHandler extends DefaultEntityHandler
{
	private static final Map<Field, Map<String, Field>> DYNAMIC_FIELDS = new ConcurrentHashMap<>();

	public UDFValueHandler(Entity entity) {
		super(entity);
	}

	public static Map<String, Field> getDynamicFields(Field udfHolder) {
		return DYNAMIC_FIELDS.computeIfAbsent(udfHolder, h -> new ConcurrentHashMap<>());
	}

	public static Field getDynamicField(Field udfHolder, String fieldName) {
		return getDynamicFields(udfHolder).get(fieldName);
	}
}
