/*
 * Bridges the v2 API to the v3 implementation. makeInternalAPIV3Call turns a navigation list into
 * a v3 entity, id and parent path, dispatches to the matching SDPAPIUtil invoke method for the
 * current user, and returns the v3 result JSON.
 */
package com.calvodex.servicedesk.sdpapi.v2.util;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

/**
 * Helpers of the v2 API.
 */
public class SDPAPIV2Util
{
	private static SDPAPIV2Util instance = null;

	public static synchronized SDPAPIV2Util getInstance()
	{
		if (instance == null) {
			instance = new SDPAPIV2Util();
		}
		return instance;
	}

	/**
	 * Runs a v3 API operation (get, add, update, delete) in the server for the current user.
	 * navInfo lists the path from the outermost entity to the target, each {"entity", "id"}; the
	 * answer is the v3 result JSON.
	 */
	public JSONObject makeInternalAPIV3Call(String operation, List navInfo, JSONObject input) throws Exception
	{
		StringBuilder reqPath = new StringBuilder();
		String entity = null;
		Long entityId = null;
		// Each level except the last is appended to the parent path, and the last level becomes
		// the target. E.g. [{entity:request,id:5},{entity:notes,id:7}] gives path request/5,
		// entity notes and id 7.
		for (Object element : navInfo) {
			Map level = (Map) element;
			if (entity != null) {
				reqPath.append(reqPath.length() > 0 ? "/" : "").append(entity).append(entityId != null ? "/" + entityId : "");
			}
			entity = (String) level.get("entity");
			// id is parsed from its toString, so a Long, another number or a numeric string all
			// work; non-numeric text throws NumberFormatException.
			entityId = level.get("id") == null ? null : Long.valueOf(level.get("id").toString());
		}
		// A single-level list has no parent, so path is null; an empty list also leaves entity
		// null.
		String path = reqPath.length() == 0 ? null : reqPath.toString();
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		APIRequest apiRequest;
		EntityOperation entityOperation;
		// Operation names match regardless of case. add ignores entityId, while delete and get
		// take no input.
		if ("add".equalsIgnoreCase(operation)) {
			apiRequest = SDPAPIUtil.invokeAddAPI(entity, path, input, userId, false, false, false, false, null, false, false);
			entityOperation = EntityOperation.ADD;
		}
		else if ("update".equalsIgnoreCase(operation)) {
			apiRequest = SDPAPIUtil.invokeUpdateAPI(entity, entityId, path, input, userId, false, false, false, false, null, false, false);
			entityOperation = EntityOperation.UPDATE;
		}
		else if ("delete".equalsIgnoreCase(operation)) {
			apiRequest = SDPAPIUtil.invokeDeleteAPI(entity, entityId, path, userId, false, false, false, null);
			entityOperation = EntityOperation.DELETE;
		}
		else if ("get".equalsIgnoreCase(operation)) {
			apiRequest = SDPAPIUtil.invokeGetAPI(entity, entityId, path, userId, false, false, false, null);
			entityOperation = EntityOperation.GET;
		}
		else {
			// Any other operation, e.g. "patch", fails before a v3 call is made.
			throw new Exception("Unsupported operation : " + operation);
		}
		// The result JSON is read from the request's er field for the operation performed.
		return apiRequest.er.getResultJSON(entityOperation);
	}
}
