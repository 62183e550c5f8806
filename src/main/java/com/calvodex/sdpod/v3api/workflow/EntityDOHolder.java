/*
 * Holds an entity with its stored DataObject and its JSON bean, all fixed by the constructor, so
 * rule evaluation can read a field value by a dotted path.
 */
package com.calvodex.sdpod.v3api.workflow;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.adventnet.persistence.DataObject;

/** The row a rule is evaluated against: the entity, its stored rows (may be null) and the bean. */
public class EntityDOHolder
{
	private final Entity entity;
	private final DataObject dataObject;
	private final org.json.JSONObject bean;

	public EntityDOHolder(Entity entity, DataObject dataObject, org.json.JSONObject bean) {
		this.entity = entity;
		this.dataObject = dataObject;
		this.bean = bean;
	}

	public Entity getEntity() {
		return entity;
	}

	public DataObject getDataObject() {
		return dataObject;
	}

	/** A field's value; "a.b" reads b inside the object a. */
	public Object getValue(String fieldPath) {
		// Each segment steps one object deeper. A null bean, a missing key or a non-object partway
		// down gives null; for example, "site.name" on {"site":"x"} gives null.
		Object v = bean;
		for (String part : fieldPath.split("\\.")) {
			if (!(v instanceof org.json.JSONObject)) {
				return null;
			}
			v = ((org.json.JSONObject) v).opt(part);
		}
		return v;
	}
}
