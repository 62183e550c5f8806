/*
 * Turns an API path into a URIParseResult in one left-to-right pass over its tokens. The pass
 * tracks the current entity, the pending id and a NavigationInfo chain of the reference fields
 * crossed.
 */
package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

/** Finds the entity and handler for an /api/v3 path. */
public class EntityLocator
{
	public static APIHandler getEntityHandler(Entity entity) {
		return entity.getHandlerInstance();
	}

	/**
	 * Parses "requests/5/notes/7/_download" style paths (with or without a leading /api/v3/): an entity path, then
	 * ids and reference fields in turn (a field without an id before it, as in "requests/site/allowed_values",
	 * concerns a new row); the first other token names an operation and the token after it is its parameter. An
	 * unknown first token is error 4007.
	 */
	public static URIParseResult getURIParseResult(String path) throws SDPAPIException {
		// Strips one optional leading slash and an optional api/v3/ prefix, so
		// "/api/v3/requests/5" becomes "requests/5".
		String p = path.replaceFirst("^/?(api/v3/)?", "");
		String[] tokens = p.split("/");
		URIParseResult res = new URIParseResult();
		res.firstTokenInPath = tokens[0];
		Entity entity = Entity.getByPath(tokens[0]);
		if (entity == null) {
			entity = Entity.getByName(tokens[0]);
		}
		if (entity == null) {
			throw new SDPAPIException(4007);
		}
		Long id = null;
		NavigationInfo nav = null;
		for (int i = 1; i < tokens.length; i++) {
			String t = tokens[i];
			if (t.isEmpty()) {
				continue;
			}
			// Only the first numeric token after an entity or a reference field becomes its id.
			// Later numbers fall through to the operation name or parameter.
			if (id == null && res.convenienceOperationName == null && t.matches("\\d+")) {
				id = Long.valueOf(t);
				continue;
			}
			Field f = entity.getFieldByName(t);
			if (res.convenienceOperationName == null && f != null && f.getRefEntity() != null) {
				// Trace of "requests/5/notes/7", with notes a reference field: "5" is the request
				// id. "notes" pushes a navigation from request 5 and moves to the notes entity.
				// "7" becomes the note id.
				nav = new NavigationInfo(entity, id, f, nav);
				entity = f.getRefEntity();
				id = null;
				continue;
			}
			if (res.convenienceOperationName == null) {
				// A leading underscore is dropped, so "_download" and "download" name the same
				// operation; tokens after the parameter are ignored.
				res.convenienceOperationName = t.startsWith("_") ? t.substring(1) : t;
			} else if (res.convenienceOperationParam == null) {
				res.convenienceOperationParam = t;
			}
		}
		// A path that ends at a single reference field, as in "assets/5/product" or
		// "assets/5/product/7", concerns the values the field may take
		if (nav != null && !nav.getRefField().isCollection() && res.convenienceOperationName == null) {
			// The id after the field becomes the allowed_values parameter, not a row id.
			res.convenienceOperationName = "allowed_values";
			res.convenienceOperationParam = id == null ? null : id.toString();
			id = null;
		}
		res.entity = entity;
		res.entityId = id;
		// a row reached at the top level has a navigation without a parent
		res.navigationInfo = nav == null && id != null ? new NavigationInfo(null, null, null, null) : nav;
		return res;
	}
}
