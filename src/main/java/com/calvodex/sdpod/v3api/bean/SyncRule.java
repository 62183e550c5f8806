/*
 * Exposes a sync rule's module references, condition, flags and mapping lists over the bean's
 * JSON. Both list getters share list(). It keeps elements that are already of the wanted bean
 * class as they are. It copies plain JSON objects into a new instance of that class through
 * getEntityBeanObjectFrom.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Entity;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;

/** A data sync rule (entity sync_rule): source module, optional sub module, destination module, condition, mappings. */
public class SyncRule extends EntityBeanObject
{
	public static SyncRule getNewBeanObject() {
		return (SyncRule) EntityBeanObject.getNewBeanObject(Entity.getByName("sync_rule"));
	}

	public Long getSourceModuleID() {
		return refId("source_module");
	}

	public EntityBeanObject getSourceModule() {
		return getEntityBeanObject("source_module");
	}

	public Long getSubModuleId() {
		return refId("sub_module");
	}

	public EntityBeanObject getSubModule() {
		return getEntityBeanObject("sub_module");
	}

	public Long getDestinationModuleID() {
		return refId("destination_module");
	}

	public Object getCondition() {
		return isNull("condition") ? null : get("condition");
	}

	public boolean getDeleteLinkedInstance() {
		return optBoolean("delete_linked_instance");
	}

	public boolean getAllowToCreateNewReferEntity() {
		return optBoolean("allow_to_create_new_refer_entity");
	}

	public List<FieldMapping> getFieldMappingList() {
		return list("field_mapping", FieldMapping.class);
	}

	public List<FieldRelationship> getFieldRelationshipList() {
		return list("field_relationship", FieldRelationship.class);
	}

	private <T extends EntityBeanObject> List<T> list(String key, Class<T> type) {
		List<T> list = new ArrayList<>();
		JSONArray arr = optJSONArray(key);
		// A missing array gives an empty list. The result is a new list on each call, so adding to
		// it leaves the bean's array unchanged.
		for (int i = 0; arr != null && i < arr.length(); i++) {
			Object o = arr.get(i);
			if (type.isInstance(o)) {
				list.add(type.cast(o));
			} else {
				// Any element not of the wanted type is read as a JSON object; any other value
				// makes getJSONObject throw.
				EntityBeanObject b = getEntityBeanObjectFrom(arr.getJSONObject(i), type);
				list.add(type.cast(b));
			}
		}
		return list;
	}

	private static EntityBeanObject getEntityBeanObjectFrom(org.json.JSONObject data, Class<? extends EntityBeanObject> type) {
		try {
			// The bean class needs a public no-argument constructor. Without one, the reflection
			// error comes out wrapped in an IllegalStateException. The copy gets every key of the
			// element but no entity.
			EntityBeanObject b = type.getConstructor().newInstance();
			for (String k : data.keySet()) {
				b.put(k, data.get(k));
			}
			return b;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
