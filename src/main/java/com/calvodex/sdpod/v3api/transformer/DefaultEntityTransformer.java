/*
 * Converts an incoming value to the Java type stored for the field's type: " 42 " becomes Long 42
 * for an INT field. Null, JSON null and blank text all become null.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import org.json.JSONObject;

/** Stores values as their type needs: numbers and booleans parsed, text trimmed, empty text as null. */
public class DefaultEntityTransformer implements EntityTransformer
{
	public Object getValueToStore(Field field, Object value) throws Exception {
		if (value == null || value == JSONObject.NULL) {
			return null;
		}
		String s = value.toString().trim();
		if (s.isEmpty()) {
			return null;
		}
		switch (field.getFieldType()) {
			// Dates are stored as Long, so they must arrive as numbers; other text makes
			// Long.valueOf throw NumberFormatException, which propagates.
			case INT: case LONG: case SEQUENCE_NUMBER: case DATE: case DATETIME: return Long.valueOf(s);
			case FLOAT: case DOUBLE: case COST: return Double.valueOf(s);
			case BOOLEAN: return Boolean.valueOf(s);
			// A non-string value of another type keeps its original object, untrimmed.
			default: return value instanceof String ? s : value;
		}
	}
}
