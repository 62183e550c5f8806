/*
 * Wraps the response a handler produced and forwards the JSON body, the HTTP status and the
 * removal of internal fields to it, so each response type decides these for itself.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Entity;
import org.json.JSONObject;

/** What a handler returns: the response (entity, list, allowed values or file). */
public class APIResult
{
	public EntityOrRelationshipResponse er;

	public APIResult(EntityOrRelationshipResponse er) {
		this.er = er;
	}

	public JSONObject getResultJSON(EntityOperation operation) {
		return er.getResultJSON(operation);
	}

	public int getFinalHttpStatusCode(EntityOperation operation) {
		return er.getFinalHttpStatusCode(operation);
	}

	public void removeInternalFields(Entity entity) {
		er.removeInternalFields(entity);
	}
}
