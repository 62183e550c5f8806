/*
 * Builds JSON from an object's fields by reflection and combines JSON objects, all through one
 * shared stateless instance. toJSONObject walks the class hierarchy. mergeJSONs merges nested
 * objects recursively, whereas overWriteJSONObject replaces values only at the top level. Both
 * combining methods start from a new object built from the first argument's map form, so the first
 * argument is left unchanged.
 */
package com.calvodex.servicedesk.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSON helpers: an object's fields as JSON, and merging of JSON objects.
 */
public class JSONUtil
{
	private static final Logger logger = Logger.getLogger(JSONUtil.class.getName());
	private static final JSONUtil INSTANCE = new JSONUtil();

	public static JSONUtil getInstance()
	{
		return INSTANCE;
	}

	/** The object's instance fields (its own and inherited) that hold plain values, by field name; null values are left out. */
	public JSONObject toJSONObject(Object object)
	{
		JSONObject json = new JSONObject();
		// Subclass fields are visited before superclass ones, and the has() check makes a subclass
		// field shadow an inherited field with the same name.
		for (Class<?> c = object.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers()) || json.has(field.getName())) {
					continue;
				}
				try {
					field.setAccessible(true);
					Object value = field.get(object);
					// Null values and values of other types, such as dates or nested beans, match
					// no branch and are left out. Enums are written by constant name.
					if (value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof JSONObject || value instanceof JSONArray || value instanceof Enum) {
						json.put(field.getName(), value instanceof Enum ? ((Enum) value).name() : value);
					}
					else if (value instanceof Collection) {
						json.put(field.getName(), new JSONArray((Collection) value));
					}
					else if (value instanceof Map) {
						json.put(field.getName(), new JSONObject((Map) value));
					}
				}
				catch (Exception e) {
					// A field that cannot be made accessible or read is only logged at FINE and
					// skipped, so the result may lack fields without any error reaching the
					// caller.
					logger.log(Level.FINE, "Field " + field.getName() + " left out", e);
				}
			}
		}
		return json;
	}

	/** A new object with base's keys and override's keys; where both hold objects they are merged the same way, else override wins. */
	public JSONObject mergeJSONs(JSONObject base, JSONObject override)
	{
		JSONObject merged = base == null ? new JSONObject() : new JSONObject(base.toMap());
		if (override == null) {
			return merged;
		}
		for (String key : override.keySet()) {
			Object value = override.get(key);
			// Recursion happens only when both sides hold objects. For example, base
			// {"a":{"x":1,"y":2}} with override {"a":{"y":3}} gives {"a":{"x":1,"y":3}}. An
			// override array or scalar replaces the base value whole.
			if (value instanceof JSONObject && merged.optJSONObject(key) != null) {
				merged.put(key, mergeJSONs(merged.getJSONObject(key), (JSONObject) value));
			}
			else {
				merged.put(key, value);
			}
		}
		return merged;
	}

	/** A new object with target's keys, each key of source replacing target's whole value. */
	public JSONObject overWriteJSONObject(JSONObject target, JSONObject source)
	{
		JSONObject result = target == null ? new JSONObject() : new JSONObject(target.toMap());
		if (source != null) {
			for (String key : source.keySet()) {
				result.put(key, source.get(key));
			}
		}
		return result;
	}
}
