/*
 * Turns a CIAttribute into input for the udf_field add API, runs the call as the technician and
 * reports the outcome as a small JSON object.
 */
package com.calvodex.servicedesk.api.cmdb.citype;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

/**
 * Adds CI type attributes for a technician: each becomes an additional field of the CMDB
 * category, which CI types can then take into their fields.
 */
public class CITypeAttributeExecutor
{
	private static final Logger logger = Logger.getLogger(CITypeAttributeExecutor.class.getName());
	private final Long technicianId;

	public CITypeAttributeExecutor(Long technicianId)
	{
		this.technicianId = technicianId;
	}

	/** {"status":"success","name":field key} or {"status":"failure","message":..}. */
	public JSONObject addCITypeAttribute(CIAttribute attribute) throws Exception
	{
		JSONObject inputData = new JSONObject();
		// Lowercases the name and replaces each run of non-alphanumeric characters with one
		// underscore, then drops one leading and one trailing underscore: " Serial No. " gives
		// "serial_no".
		inputData.put("name", attribute.attribute.trim().toLowerCase().replaceAll("[^a-z0-9]+", "_").replaceAll("^_|_$", ""));
		inputData.put("display_name", attribute.attribute.trim());
		// Hyphens become spaces, so "Single-Line" is sent as "Single Line".
		inputData.put("field_type", attribute.dataType.replace('-', ' '));
		inputData.put("category", new JSONObject().put("name", "cmdb"));
		APIRequest request = SDPAPIUtil.invokeAddAPI("udf_field", null, inputData, technicianId, false, false, false, false, null, false, false);
		if (!SDPAPIUtil.isAPICallSuccessfull(request)) {
			// The whole failed result JSON is passed on as the message text.
			String error = request.er.getResultJSON(EntityOperation.ADD).toString();
			logger.log(Level.INFO, "CI type attribute {0} not added : {1}", new Object[]{attribute.attribute, error});
			return new JSONObject().put("status", "failure").put("message", error);
		}
		JSONObject field = request.er.getResultJSON(EntityOperation.ADD).getJSONObject("udf_field");
		// The name returned is the one in the API's answer, not the one sent.
		return new JSONObject().put("status", "success").put("name", field.getString("name"));
	}
}
