/*
 * Rewrites old asset API field names in list requests and data. modifyListInfo inverts a refer
 * entity map from BCAssetConstant and renames old names to new ones in fields_required,
 * sort_field, search_criteria and search_fields. renameCriteriaFields recurses through nested
 * criteria, and postProcessData moves data keys according to a mapping the caller supplies. Every
 * method changes its argument in place and returns nothing.
 */
package com.calvodex.sdpod.v3api.utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Renames the keys of refer entity lists between the old asset API and /api/v3 with the maps in
 * BCAssetConstant.ASSET_BC_REFER_ENTITY_FIELD (new key to old key).
 */
public class BCUtil {
	private static BCUtil util = null;

	public static BCUtil getInstance() {
		if (util == null) {
			util = new BCUtil();
		}
		return util;
	}

	/**
	 * Old names in fields_required, sort_field and search_criteria of an old list_info become the
	 * new names of the given refer field.
	 */
	public void modifyListInfo(JSONObject listInfo, String referField) throws Exception {
		HashMap<String, String> newVsOld = BCAssetConstant.ASSET_BC_REFER_ENTITY_FIELD.get(referField);
		// An unknown refer field or a null listInfo leaves the request unchanged.
		if (listInfo == null || newVsOld == null) {
			return;
		}
		Map<String, String> oldVsNew = new HashMap<String, String>();
		// Swaps values and keys, so for state a name of state_name maps to internal_name. Two
		// entries with the same value would keep only one of them.
		for (Map.Entry<String, String> entry : newVsOld.entrySet()) {
			oldVsNew.put(entry.getValue(), entry.getKey());
		}
		JSONArray fields = listInfo.optJSONArray("fields_required");
		if (fields != null) {
			JSONArray newFields = new JSONArray();
			for (int i = 0; i < fields.length(); i++) {
				String field = fields.optString(i);
				// A name with no mapping is kept as it is.
				newFields.put(oldVsNew.getOrDefault(field, field));
			}
			listInfo.put("fields_required", newFields);
		}
		String sortField = listInfo.optString("sort_field", null);
		if (sortField != null && oldVsNew.containsKey(sortField)) {
			listInfo.put("sort_field", oldVsNew.get(sortField));
		}
		Object searchCriteria = listInfo.opt("search_criteria");
		if (searchCriteria != null) {
			renameCriteriaFields(searchCriteria, oldVsNew);
		}
		JSONObject search = listInfo.optJSONObject("search_fields");
		if (search != null) {
			JSONObject newSearch = new JSONObject();
			for (String key : search.keySet()) {
				// Rebuilt as a new object. If an old key and its new name are both present,
				// whichever is put last wins.
				newSearch.put(oldVsNew.getOrDefault(key, key), search.get(key));
			}
			listInfo.put("search_fields", newSearch);
		}
	}

	/**
	 * Walks arrays and each object's children, renaming only the field key of every criteria
	 * object; values of any other type are ignored.
	 */
	private void renameCriteriaFields(Object criteria, Map<String, String> oldVsNew) {
		if (criteria instanceof JSONArray) {
			JSONArray array = (JSONArray) criteria;
			for (int i = 0; i < array.length(); i++) {
				renameCriteriaFields(array.opt(i), oldVsNew);
			}
		}
		else if (criteria instanceof JSONObject) {
			JSONObject object = (JSONObject) criteria;
			String field = object.optString("field", null);
			if (field != null && oldVsNew.containsKey(field)) {
				object.put("field", oldVsNew.get(field));
			}
			if (object.has("children")) {
				renameCriteriaFields(object.opt("children"), oldVsNew);
			}
		}
	}

	/**
	 * Each key of the mapping found in data is moved to its mapped (old) name.
	 */
	public void postProcessData(JSONObject data, HashMap<String, String> fieldMapping) throws Exception {
		// Copies each mapped key's value to its new name and then removes the old key, so
		// {"part_no": "X"} with part_no -> part_number becomes {"part_number": "X"}.
		for (Map.Entry<String, String> entry : fieldMapping.entrySet()) {
			if (data.has(entry.getKey())) {
				data.put(entry.getValue(), data.opt(entry.getKey()));
				data.remove(entry.getKey());
			}
		}
	}
}
