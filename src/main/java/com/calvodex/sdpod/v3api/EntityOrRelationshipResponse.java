/*
 * Builds the response of one call from the data the handler set, an optional ETag and second name,
 * and the message groups added along the way. The final status, the HTTP code and the
 * response_status JSON are all derived from these groups when asked, so messages added late still
 * count. The allowed-values and file responses reuse the name and the message handling.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/** The outcome of a call on one entity (or relationship): its data under the name, and response_status. */
public class EntityOrRelationshipResponse
{
	protected final String name;
	protected final boolean isEntity;
	protected Object data;
	private String eTag;
	/** A call on a list of ids: its response_status is given per entity, even for one. */
	private boolean bulk;
	/** A second name that one row's data is also given under (a product type's asset under asset_asset). */
	private String alsoNamed;
	/**
	 * Holds one group per entity handled; a failed final status in any group makes the whole
	 * response failed.
	 */
	protected final List<EntityMessages> messages = new ArrayList<>();

	public EntityOrRelationshipResponse(String name) {
		this(name, true);
	}

	public EntityOrRelationshipResponse(String name, boolean isEntity) {
		this.name = name;
		this.isEntity = isEntity;
	}

	public String getName() {
		return name;
	}

	public void setData(JSONObject data) {
		this.data = data;
	}

	public void setData(JSONObject[] data) {
		this.data = data;
	}

	public void setETag(String eTag) {
		this.eTag = eTag;
	}

	public void setBulk(boolean bulk) {
		this.bulk = bulk;
	}

	public void setAlsoNamed(String alsoNamed) {
		this.alsoNamed = alsoNamed;
	}

	public String getETag() {
		return eTag;
	}

	public Object getData() {
		return data;
	}

	public void addMessages(EntityMessages em) {
		if (em != null) {
			messages.add(em);
		}
	}

	public void addMessages(List<EntityMessages> ems) {
		if (ems != null) {
			messages.addAll(ems);
		}
	}

	public List<EntityMessages> getMessages() {
		return messages;
	}

	public MessageType getFinalStatus() {
		for (EntityMessages em : messages) {
			if (em.getFinalStatus() == MessageType.FAILED) {
				return MessageType.FAILED;
			}
		}
		return MessageType.SUCCESS;
	}

	/** 200 (201 for an add) on success; on failure the status the first failure code stands for. */
	public int getFinalHttpStatusCode(EntityOperation operation) {
		if (getFinalStatus() == MessageType.SUCCESS) {
			return operation == EntityOperation.ADD ? 201 : 200;
		}
		int code = getFailureCode();
		// Example: code 4002 gives 403 and 4007 gives 404; 4004, or no failed message at all (code
		// 0), gives 500; any other code gives 400.
		return code == 4002 ? 403 : code == 4007 ? 404 : code == 4004 || code == 0 ? 500 : 400;
	}

	/** The first failure message; null when nothing failed. */
	public Message getFailureMessage() {
		for (EntityMessages em : messages) {
			for (Message m : em.getMessages()) {
				if (m.getType() == MessageType.FAILED) {
					return m;
				}
			}
		}
		return null;
	}

	private int getFailureCode() {
		Message m = getFailureMessage();
		return m == null ? 0 : m.getErrorCode();
	}

	/** {"name": data, "response_status": {...}}; many rows, or a call on a list of ids, give an array of response_status. */
	public JSONObject getResultJSON(EntityOperation operation) {
		JSONObject json = new JSONObject();
		if (data instanceof JSONObject[]) {
			// An array of rows is written as a JSON array, and the second name is used only for a
			// single row.
			json.put(name, new JSONArray(data));
		} else if (data != null) {
			json.put(name, data);
			if (alsoNamed != null) {
				json.put(alsoNamed, data);
			}
		}
		// Example: three rows with three message groups give an array of three statuses. Three
		// rows with one group, or a single row, give one merged status unless bulk is set.
		json.put("response_status", getResponseStatus(bulk || (data instanceof JSONObject[] && messages.size() > 1)));
		return json;
	}

	protected Object getResponseStatus(boolean perEntity) {
		if (perEntity) {
			JSONArray arr = new JSONArray();
			for (EntityMessages em : messages) {
				arr.put(em.getMessagesJSON(null, true));
			}
			return arr;
		}
		// Merging copies every group's messages into one new group, which is used only for this
		// output.
		EntityMessages all = new EntityMessages();
		for (EntityMessages em : messages) {
			all.getMessages().addAll(em.getMessages());
		}
		return all.getMessagesJSON(null, false);
	}

	/** Drops fields the metadata marks internal from the data sent back. */
	public void removeInternalFields(Entity entity) {
		// Rows are edited in place. When there is no data there are no rows, so nothing happens.
		JSONObject[] rows = data instanceof JSONObject[] ? (JSONObject[]) data : data instanceof JSONObject ? new JSONObject[]{(JSONObject) data} : new JSONObject[0];
		for (JSONObject row : rows) {
			for (Field f : entity.getFields()) {
				if (f.isInternal()) {
					row.remove(f.getName());
				}
			}
		}
	}
}
