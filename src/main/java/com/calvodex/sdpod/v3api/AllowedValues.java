/*
 * Collects allowed values as maps that callers add through get(). It renders them under the
 * response name, with list_info and a one-entry response_status array.
 */
package com.calvodex.sdpod.v3api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/** The values a reference field may take, as a list of {id, name, ...} maps. */
public class AllowedValues extends EntityOrRelationshipResponse
{
	private final List<HashMap<String, Object>> values = new ArrayList<>();
	private final ListInfo listInfo;

	public AllowedValues(String name, ListInfo listInfo) {
		super(name);
		// A missing listInfo is replaced by an empty one, so getResultJSON can always write
		// list_info.
		this.listInfo = listInfo != null ? listInfo : new ListInfo();
	}

	public List<HashMap<String, Object>> get() {
		return values;
	}

	public Object getData() {
		// An empty list gives null data rather than an empty array.
		return values.isEmpty() ? null : values.stream().map(JSONObject::new).toArray(JSONObject[]::new);
	}

	public JSONObject getResultJSON(EntityOperation operation) {
		JSONArray arr = new JSONArray();
		values.forEach(v -> arr.put(new JSONObject(v)));
		JSONObject json = new JSONObject().put(name, arr);
		json.put("list_info", listInfo.toResponseJSON());
		json.put("response_status", new JSONArray().put(getResponseStatus(false)));
		return json;
	}
}
