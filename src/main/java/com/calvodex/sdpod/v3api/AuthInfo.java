/*
 * Bundles what an authorization check needs: the entity and operation, a stored bean, the
 * referring field, parent navigation, an operation name, and whether the entity was reached
 * through links. Only entity and fromLinks are fixed at construction; callers may set the rest
 * afterwards.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

/** What an authorization check is about: entity, operation, the stored bean and the path it came through. */
public class AuthInfo
{
	public final Entity entity;
	public EntityOperation originalEntityOperation;
	public String operationName;
	public EntityBeanObject oldBean;
	public Field referringField;
	public NavigationInfo parentInfo;
	public boolean childOperation;
	private final boolean fromLinks;

	public AuthInfo(Entity entity, EntityOperation operation, EntityBeanObject oldBean) {
		this.entity = entity;
		this.originalEntityOperation = operation;
		this.oldBean = oldBean;
		this.fromLinks = false;
	}

	public AuthInfo(Entity entity, EntityOperation operation, boolean fromLinks) {
		this.entity = entity;
		this.originalEntityOperation = operation;
		// This form leaves oldBean null.
		this.fromLinks = fromLinks;
	}

	public boolean isFromLinks() {
		return fromLinks;
	}
}
