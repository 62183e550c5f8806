/*
 * Base for handlers bound to one entity, which subclasses read through the final field.
 */
package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.entity.Entity;

/** A handler bound to the entity it serves. */
public abstract class EntityHandler implements APIHandler
{
	protected final Entity entity;

	protected EntityHandler(Entity entity) {
		this.entity = entity;
	}
}
