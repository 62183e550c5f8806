/*
 * Turns a call's input into entity beans once, at construction, and keeps the ids, parameters and
 * list settings beside them. Handlers then step through the beans, moving currentBean and
 * currentEntityId as they go, and read getCurrentBeanObject, which falls back to the first parsed
 * bean. The JSONObject constructor accepts a single record, a plural array or a bare record. The
 * JSONArray constructor wraps the rows under the plural name, so getInputJSON has the same shape
 * either way.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The input_data of a call: {"entity_name": {...}} for one row, {"plural_name": [...]} or an array for many,
 * {"list_info": {...}} for a list; parsed into beans of the entity.
 */
public class InputData
{
	private final Entity entity;
	private final JSONObject inputJSON;
	private final Long entityId;
	private final Long[] entityIds;
	private EntityBeanObject[] beans;
	private EntityBeanObject currentBean;
	private Long currentEntityId;
	private Map<String, String[]> params;
	private boolean bulk;
	public ListInfo listInfoObj;

	public InputData(JSONObject input, Entity entity, Long entityId) {
		this.entity = entity;
		this.inputJSON = input;
		this.entityId = entityId;
		// A single id is also held as a one-element array, so getEntityIDs works for both forms.
		this.entityIds = entityId != null ? new Long[]{entityId} : null;
		this.currentEntityId = entityId;
		if (input != null && entity != null) {
			// Lookup order is the singular name, then the plural name, then the whole object.
			// Example for request: {"request":{...}} and {"requests":[...]} are found by name,
			// while {"subject":"x"} is taken as the record itself.
			Object data = input.opt(entity.getName());
			if (data == null) {
				data = input.opt(entity.getPluralName());
			}
			// calls made inside the server pass the record itself, not wrapped in the entity's name
			if (data == null && !input.isEmpty() && !(input.length() == 1 && input.has("list_info"))) {
				data = input;
			}
			if (data instanceof JSONObject) {
				beans = new EntityBeanObject[]{EntityBeanObject.getNewBeanObject(entity, (JSONObject) data)};
			} else if (data instanceof JSONArray) {
				beans = toBeans((JSONArray) data);
				// A JSON array counts as bulk even when it holds one row.
				bulk = true;
			}
		}
		if (input != null && input.optJSONObject("list_info") != null) {
			listInfoObj = new ListInfo(input.getJSONObject("list_info"));
		}
	}

	public InputData(JSONArray input, Entity entity, Long[] entityIds) {
		this(input, entity, entityIds, false);
	}

	public InputData(JSONArray input, Entity entity, Long[] entityIds, boolean trackKeys) {
		this.entity = entity;
		this.entityIds = entityIds;
		// entityId is set only when there is exactly one id.
		this.entityId = entityIds != null && entityIds.length == 1 ? entityIds[0] : null;
		this.currentEntityId = entityId;
		this.inputJSON = new JSONObject();
		if (input != null && entity != null) {
			inputJSON.put(entity.getPluralName(), input);
			beans = toBeans(input);
		}
		// Bulk needs more than one id or more than one row. Example: two ids with one row is bulk,
		// while one id with one row is not.
		bulk = entityIds != null && entityIds.length > 1 || beans != null && beans.length > 1;
	}

	public static InputData getInputDataForCustomOperation(JSONObject input, Entity entity, Long entityId) {
		// A null input becomes an empty object, which yields no beans.
		return new InputData(input == null ? new JSONObject() : input, entity, entityId);
	}

	private EntityBeanObject[] toBeans(JSONArray arr) {
		EntityBeanObject[] list = new EntityBeanObject[arr.length()];
		for (int i = 0; i < arr.length(); i++) {
			// optJSONObject gives null for elements that are not objects.
			list[i] = EntityBeanObject.getNewBeanObject(entity, arr.optJSONObject(i));
		}
		return list;
	}

	public Entity getEntity() {
		return entity;
	}

	public JSONObject getInputJSON() {
		return inputJSON;
	}

	public Long getEntityId() {
		return entityId;
	}

	public Long[] getEntityIDs() {
		return entityIds;
	}

	public Long getCurrentEntityID() {
		return currentEntityId;
	}

	public void setCurrentEntityID(Long id) {
		this.currentEntityId = id;
	}

	public boolean isBulk() {
		return bulk;
	}

	public EntityBeanObject getBeanObjectInInput() {
		return beans != null && beans.length > 0 ? beans[0] : null;
	}

	public EntityBeanObject[] getBeanObjectArrayInInput() {
		return beans;
	}

	public EntityBeanObject getCurrentBeanObject() {
		// Until a bean is set, the first parsed bean stands in, and null is returned when nothing
		// was parsed.
		return currentBean != null ? currentBean : getBeanObjectInInput();
	}

	public void setCurrentBeanObject(EntityBeanObject bean) {
		this.currentBean = bean;
	}

	public ListInfo getListInfo() {
		return listInfoObj;
	}

	public void setListInfo(ListInfo listInfo) {
		this.listInfoObj = listInfo;
	}

	public JSONObject getListInfoJSON() {
		return listInfoObj == null ? null : listInfoObj.getListInfo();
	}

	public Map<String, String[]> getParams() {
		return params;
	}

	public void setParams(Map<String, String[]> params) {
		this.params = params;
	}

	public String getContextParam() {
		// Only the first value of the context parameter is returned; the result is null when there
		// are no params or no such key.
		return params != null && params.containsKey("context") ? params.get("context")[0] : null;
	}
}
