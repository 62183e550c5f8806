/*
 * Builds entity beans that carry only an id, for pointing at existing records, and compares two
 * beans field by field into FieldDiff entries. getDiff reads the new bean's keys, turns JSON nulls
 * into null, and hands each pair of values to isSame, which picks a comparison by value type.
 */
package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Small helpers on entity beans: reference beans holding only an id, and field differences.
 */
public class EntityBeanUtil {

	/**
	 * A bean of the entity holding only the id, used to refer to an existing record (for example
	 * a role added to associated_roles).
	 */
	public static EntityBeanObject getTempObject(Entity entity, Long id) throws Exception {
		EntityBeanObject bean = EntityBeanObject.getNewBeanObject(entity);
		bean.setId(id);
		return bean;
	}

	public static EntityBeanObject getTempObject(String entityName, Long id) throws Exception {
		// The entity is looked up by name first; the bean is then built the same way as in the
		// Entity overload.
		return getTempObject(Entity.getByName(entityName), id);
	}

	/**
	 * The fields of newBean whose value differs from oldBean, by field name. A field missing from
	 * oldBean counts as null there; fields newBean does not carry are not compared. References are
	 * compared by id, lists and objects by content.
	 */
	public static Map<String, FieldDiff> getDiff(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		// A LinkedHashMap keeps the differing fields in the order in which newBean lists its keys.
		Map<String, FieldDiff> diff = new LinkedHashMap<String, FieldDiff>();
		if (newBean == null) {
			return diff;
		}
		for (String key : newBean.keySet()) {
			Object newValue = valueOf(newBean.opt(key));
			Object oldValue = oldBean == null ? null : valueOf(oldBean.opt(key));
			if (!isSame(oldValue, newValue)) {
				diff.put(key, new FieldDiff(key, oldValue, newValue));
			}
		}
		return diff;
	}

	private static Object valueOf(Object value) {
		// JSONObject.NULL becomes null, so an explicit JSON null and a missing field compare as
		// equal.
		return value == JSONObject.NULL ? null : value;
	}

	private static boolean isSame(Object oldValue, Object newValue) {
		if (oldValue == null || newValue == null) {
			// Both null is a match; exactly one null is a change.
			return oldValue == newValue;
		}
		if (oldValue instanceof JSONObject && newValue instanceof JSONObject) {
			JSONObject oldObject = (JSONObject) oldValue, newObject = (JSONObject) newValue;
			if (oldObject.has("id") && newObject.has("id")) {
				// Ids are compared as text, so {"id":5} and {"id":"5"} match even when their other
				// fields differ.
				return String.valueOf(oldObject.get("id")).equals(String.valueOf(newObject.get("id")));
			}
			return oldObject.similar(newObject);
		}
		if (oldValue instanceof JSONArray && newValue instanceof JSONArray) {
			return ((JSONArray) oldValue).similar(newValue);
		}
		// Other values, including a JSONObject paired with a String, are compared as text: 5 and
		// "5" match, but 5 and 5.0 do not, since they print differently.
		return String.valueOf(oldValue).equals(String.valueOf(newValue));
	}
}
