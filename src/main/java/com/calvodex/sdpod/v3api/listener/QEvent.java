/*
 * Holds one row change: the entity plus the bean before and after, kept for work done after the
 * request. The fields are final, but the beans are the caller's own objects, stored by reference.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

/** A queued change of a row (entity, old and new bean) kept on the request for work done after it. */
public class QEvent
{
	private final Entity entity;
	private final EntityBeanObject oldBean;
	private final EntityBeanObject bean;

	public QEvent(Entity entity, EntityBeanObject oldBean, EntityBeanObject bean) {
		this.entity = entity;
		this.oldBean = oldBean;
		this.bean = bean;
	}

	public Entity getEntity() {
		return entity;
	}

	public EntityBeanObject getOldBean() {
		return oldBean;
	}

	public EntityBeanObject getBean() {
		return bean;
	}
}
