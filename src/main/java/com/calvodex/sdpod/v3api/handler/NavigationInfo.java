/*
 * Describes one level of a sub-entity path. The grandParentInfo link chains the levels up to the
 * top. The parent row is read lazily through the parent entity's handler and then kept on this
 * object.
 */
package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;

/** Where a sub-entity path points: parent entity, parent id, the parent's field and the level above. */
public class NavigationInfo
{
	private final Entity parentEntity;
	private final Long parentId;
	private final Field refField;
	/**
	 * Null at the top level; following it walks the path upward one level at a time.
	 */
	private final NavigationInfo grandParentInfo;
	/**
	 * The only mutable state; it is filled by the first successful getParentBean call.
	 */
	private EntityBeanObject parentBean;

	public NavigationInfo(Entity parentEntity, Long parentId, Field refField, NavigationInfo grandParentInfo) {
		this.parentEntity = parentEntity;
		this.parentId = parentId;
		this.refField = refField;
		this.grandParentInfo = grandParentInfo;
	}

	public Entity getParentEntity() {
		return parentEntity;
	}

	public Long getParentId() {
		return parentId;
	}

	public Field getRefField() {
		return refField;
	}

	/** The parent row's bean (read once through the parent entity's handler, then kept with this navigation). */
	public synchronized EntityBeanObject getParentBean() {
		// With no parent id, nothing is read and null is returned. A read that returns null is
		// tried again on the next call, because only a non-null bean is kept.
		if (parentBean == null && parentId != null) {
			try {
				// Any failure here, including a ClassCastException when the handler is not a
				// DefaultEntityHandler, is wrapped unchecked with the entity name and id. The
				// method is synchronized, so concurrent callers trigger at most one successful
				// read.
				parentBean = ((DefaultEntityHandler) parentEntity.getHandlerInstance()).get(parentId);
			} catch (Exception e) {
				throw new IllegalStateException("Cannot read " + parentEntity.getName() + " " + parentId, e);
			}
		}
		return parentBean;
	}

	public NavigationInfo getGrandParentInfo() {
		return grandParentInfo;
	}
}
