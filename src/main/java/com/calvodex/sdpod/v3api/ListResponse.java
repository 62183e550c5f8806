/*
 * Builds the body of a list call from rows, paging info and messages. The constructor copies the
 * rows into the inherited data array and records the final row count and more-rows flag on the
 * ListInfo. getResultJSON then puts the rows under the entity's plural name next to list_info and
 * response_status.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.message.EntityMessages;
import org.json.JSONArray;
import org.json.JSONObject;

/** A list result: {"plural": [...], "list_info": {...}, "response_status": [...]}. */
public class ListResponse extends EntityOrRelationshipResponse
{
	protected final ListInfo listInfo;

	public ListResponse(String name, JSONArray rows, ListInfo listInfo, EntityMessages messages, int rowCount, boolean hasMoreRows) {
		super(name);
		JSONObject[] arr = new JSONObject[rows.length()];
		for (int i = 0; i < arr.length; i++) {
			// Each row must be a JSON object, because getJSONObject throws for any other element.
			arr[i] = rows.getJSONObject(i);
		}
		this.data = arr;
		this.listInfo = listInfo != null ? listInfo : new ListInfo();
		// This overwrites the row_count the caller asked for with the count actually served, and
		// it changes a passed-in ListInfo in place.
		this.listInfo.setRowCount(rowCount);
		this.listInfo.setHasMoreRows(hasMoreRows);
		// Even without messages an empty EntityMessages is added, so getResponseStatus always has
		// a source.
		addMessages(messages != null ? messages : new EntityMessages());
	}

	public JSONObject getResultJSON(EntityOperation operation) {
		JSONObject json = new JSONObject();
		json.put(name, new JSONArray(data));
		json.put("list_info", listInfo.toResponseJSON());
		// response_status is always a one-element array.
		json.put("response_status", new org.json.JSONArray().put(getResponseStatus(false)));
		return json;
	}
}
