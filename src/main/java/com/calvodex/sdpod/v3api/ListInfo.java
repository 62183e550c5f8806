/*
 * Keeps a list call's paging, sorting and field selection in one JSON object that the getters and
 * setters read and write directly. Reads fall back to defaults when a key is missing.
 * has_more_rows is kept in a separate field and is merged in only when toResponseJSON builds the
 * list_info that goes back to the client.
 */
package com.calvodex.sdpod.v3api;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/** The list_info of a list call: row_count, start_index (1-based), sort_field/sort_order, search_criteria, fields_required. */
public class ListInfo
{
	/**
	 * getRowCount falls back to this when row_count is missing or cannot be read as an int.
	 */
	public static final int DEFAULT_ROW_COUNT = 10;
	private final JSONObject listInfo;
	/**
	 * This flag is never written into listInfo, so it appears only in the object built by
	 * toResponseJSON.
	 */
	private boolean hasMoreRows;

	public ListInfo() {
		this(new JSONObject());
	}

	public ListInfo(JSONObject listInfo) {
		// The object is wrapped, not copied, so every setter changes the caller's JSONObject too.
		this.listInfo = listInfo;
	}

	public JSONObject getListInfo() {
		return listInfo;
	}

	public int getRowCount() {
		return listInfo.optInt("row_count", DEFAULT_ROW_COUNT);
	}

	public void setRowCount(int rowCount) {
		listInfo.put("row_count", rowCount);
	}

	public int getStartIndex() {
		// A start_index below 1 is raised to 1. For example, 0 or -5 gives 1, and a missing key
		// also gives 1.
		return Math.max(1, listInfo.optInt("start_index", 1));
	}

	public void setStartIndex(int startIndex) {
		listInfo.put("start_index", startIndex);
	}

	public String getSortField() {
		// Returns null, not an empty string, when sort_field is absent.
		return listInfo.optString("sort_field", null);
	}

	public void setSortField(String sortField) {
		listInfo.put("sort_field", sortField);
	}

	public boolean isAscending() {
		// Only "desc" (in any case) gives false. A missing sort_order, or any other text, counts
		// as ascending.
		return !"desc".equalsIgnoreCase(listInfo.optString("sort_order"));
	}

	public void setAscending(boolean ascending) {
		listInfo.put("sort_order", ascending ? "asc" : "desc");
	}

	public Object getSearchRule() {
		return listInfo.opt("search_criteria");
	}

	public String getFilterBy() {
		Object f = listInfo.opt("filter_by");
		// filter_by may be stored as any JSON type. It is returned as its text, so an object comes
		// back as its JSON string.
		return f == null ? null : f.toString();
	}

	public List<String> getRequiredFields() {
		return strings("fields_required");
	}

	public void setFieldsRequired(List<String> fields) {
		listInfo.put("fields_required", new JSONArray(fields));
	}

	public List<String> getGroupByFields() {
		return strings("group_by");
	}

	public boolean hasMoreRows() {
		return hasMoreRows;
	}

	public void setHasMoreRows(boolean hasMoreRows) {
		this.hasMoreRows = hasMoreRows;
	}

	/** The list_info sent back: the request's values plus has_more_rows. */
	public JSONObject toResponseJSON() {
		// The copy goes through toMap, so adding has_more_rows here leaves the request's own
		// list_info untouched.
		JSONObject json = new JSONObject(listInfo.toMap());
		json.put("has_more_rows", hasMoreRows);
		// The normalised values overwrite the raw ones. For example, start_index 0 is sent back as
		// 1, and a missing row_count is sent back as 10.
		json.put("start_index", getStartIndex());
		json.put("row_count", getRowCount());
		return json;
	}

	private List<String> strings(String key) {
		// Returns null when the key is missing or is not an array, but an empty list for [].
		JSONArray arr = listInfo.optJSONArray(key);
		if (arr == null) {
			return null;
		}
		List<String> list = new ArrayList<>();
		for (int i = 0; i < arr.length(); i++) {
			list.add(arr.getString(i));
		}
		return list;
	}
}
