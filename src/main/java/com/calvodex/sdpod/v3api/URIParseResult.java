/*
 * A mutable holder that EntityLocator.getURIParseResult fills and the servlet reads field by
 * field. entityId is null when the path names no single record, and the servlet then uses the ids
 * parameter.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

/** A parsed /api/v3 path: the entity served, its id, the navigation from a parent and a named operation. */
public class URIParseResult
{
	public Entity entity;
	public Long entityId;
	public NavigationInfo navigationInfo;
	public String convenienceOperationName;
	public String convenienceOperationParam;
	public String firstTokenInPath;
}
