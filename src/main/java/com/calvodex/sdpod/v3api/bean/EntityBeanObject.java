/*
 * One record as a JSONObject that also remembers its entity, a read-only flag and two state flags.
 * Its factories create the entity's own bean class and copy data into it. put and remove throw
 * once the bean is marked read-only, and clone gives a writable copy. The protected refId, refName
 * and bool helpers let subclasses read values that may arrive either bare or as nested objects.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import org.json.JSONObject;

/** One entity row as JSON, with the entity it belongs to; entities name a subclass in their metadata ("bean"). */
public class EntityBeanObject extends JSONObject
{
	private Entity entity;
	/**
	 * Once true, every put and remove through this class throws IllegalStateException.
	 */
	private boolean readonly;
	private Boolean partialObject = Boolean.FALSE;
	private Boolean notFilled = Boolean.FALSE;

	public static EntityBeanObject getNewBeanObject(Entity entity) {
		// Without an entity a plain EntityBeanObject is returned.
		return entity != null ? entity.getNewBeanObject() : new EntityBeanObject();
	}

	public static EntityBeanObject getNewBeanObject(Entity entity, JSONObject data) {
		EntityBeanObject bean = getNewBeanObject(entity);
		if (data != null) {
			for (String key : data.keySet()) {
				// Keys are copied shallowly, so nested objects are shared with data.
				bean.put(key, data.get(key));
			}
		}
		return bean;
	}

	public void setEntity(Entity entity) {
		this.entity = entity;
	}

	public Entity getEntity() {
		return entity;
	}

	public String getEntityOrRelationName() {
		return entity != null ? entity.getName() : null;
	}

	public Long getId() {
		// Accepts a numeric or string id. For example, "12" gives 12, while a missing or JSON-null
		// id gives null.
		return has("id") && !isNull("id") ? Long.valueOf(get("id").toString()) : null;
	}

	public void setId(Long id) {
		put("id", id);
	}

	public JSONObject put(String key, Object value) {
		if (readonly) {
			throw new IllegalStateException("read only bean of " + getEntityOrRelationName());
		}
		return super.put(key, value);
	}

	public JSONObject put(Field field, Object value) {
		return put(field.getName(), value);
	}

	public Object remove(String key) {
		if (readonly) {
			throw new IllegalStateException("read only bean of " + getEntityOrRelationName());
		}
		return super.remove(key);
	}

	/** The object under key as a bean of the field's referred entity (a plain object is copied into one). */
	public EntityBeanObject getEntityBeanObject(String key) {
		Object value = opt(key);
		if (value == null || value == JSONObject.NULL) {
			return null;
		}
		if (value instanceof EntityBeanObject) {
			// An existing bean is returned as it is, not copied.
			return (EntityBeanObject) value;
		}
		Field f = entity != null ? entity.getFieldByName(key) : null;
		// A bare value becomes an id object. For example, 42 becomes {"id": 42}, and it is typed
		// by the field's referred entity when the field is known.
		JSONObject data = value instanceof JSONObject ? (JSONObject) value : new JSONObject().put("id", value);
		return getNewBeanObject(f != null ? f.getRefEntity() : null, data);
	}

	public void merge(EntityBeanObject changes) {
		for (String key : changes.keySet()) {
			// Each key of changes replaces the whole value, with no deep merge of nested objects.
			// A read-only bean throws here.
			put(key, changes.get(key));
		}
	}

	public void markreadonly(boolean readonly) {
		this.readonly = readonly;
	}

	public void setPartialObject(Boolean partialObject) {
		this.partialObject = partialObject;
	}

	public Boolean isPartialObject() {
		return partialObject;
	}

	public void setNotFilled(Boolean notFilled) {
		this.notFilled = notFilled;
	}

	public Boolean isNotFilled() {
		return notFilled;
	}

	/** A writable copy of the same bean class and entity (nested objects are shared). */
	public Object clone() {
		EntityBeanObject copy;
		try {
			// The copy is created from the subclass's no-argument constructor, falling back to the
			// base class if that fails.
			copy = getClass().getConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			copy = new EntityBeanObject();
		}
		// readonly is not copied, so the clone can always be written to.
		copy.entity = entity;
		copy.partialObject = partialObject;
		copy.notFilled = notFilled;
		for (String key : keySet()) {
			copy.put(key, get(key));
		}
		return copy;
	}

	protected Long refId(String key) {
		Object v = opt(key);
		if (v instanceof JSONObject) {
			// An object without id gives null. For example, {"id": 5} gives 5.
			return ((JSONObject) v).has("id") ? ((JSONObject) v).optLong("id") : null;
		}
		// For example, "5" gives 5, while "", JSON null or a missing key gives null.
		return v == null || v == JSONObject.NULL || v.toString().isEmpty() ? null : Long.valueOf(v.toString());
	}

	/** A field's name, given as the name or as {"name": ...}. */
	protected String refName(String key) {
		JSONObject field = optJSONObject(key);
		// For example, both {"name": "status"} and "status" give "status".
		return field != null ? field.optString("name", null) : optString(key, null);
	}

	protected Boolean bool(String key) {
		// Gives null for a missing or JSON-null key, which keeps unset apart from false.
		return has(key) && !isNull(key) ? optBoolean(key) : null;
	}
}
