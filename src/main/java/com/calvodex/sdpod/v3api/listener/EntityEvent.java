/*
 * Carries one entity change from the request to its listeners. The event type is derived from the
 * request's operation: DELETE and ADD map directly, and every other operation counts as UPDATE.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import java.util.HashMap;
import java.util.Map;

/** An add, update or delete of one row: the request, the stored bean (read only), the new bean and what changed. */
public class EntityEvent
{
	public final APIRequest request;
	public final EntityBeanObject old_ro_beanobj;
	public final EntityBeanObject new_beanobj;
	public final Map<String, FieldDiff> differingValues;
	/**
	 * The constructor leaves this null; EntityListenerUtil.getEntityEvent sets it.
	 */
	public EntityMessages messages;
	private final EventType type;

	public EntityEvent(APIRequest request, EntityBeanObject oldBean, EntityBeanObject newBean, Map<String, FieldDiff> differingValues) {
		this.request = request;
		this.old_ro_beanobj = oldBean;
		this.new_beanobj = newBean;
		// A null diff becomes an empty map, so listeners can call containsKey without a null
		// check.
		this.differingValues = differingValues != null ? differingValues : new HashMap<>();
		EntityOperation op = request.operation;
		this.type = op == EntityOperation.DELETE ? EventType.DELETE : (op == EntityOperation.ADD ? EventType.ADD : EventType.UPDATE);
	}

	public EventType getType() {
		return type;
	}

	public Entity getEntity() {
		return request.entity;
	}
}
