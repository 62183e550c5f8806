/*
 * Reads the Azure AD settings by calling the list API for the azure_config entity as the current
 * thread's user. It folds the returned azure_configs records into one JSON object that maps each
 * parameter to its param_value.
 */
package com.calvodex.sdpod.v3api.utils;

import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Azure AD settings, kept as parameter/param_value records of the azure_config entity.
 */
public class AzureADUtil {
	private static AzureADUtil util = null;

	public static AzureADUtil getInstance() {
		if (util == null) {
			util = new AzureADUtil();
		}
		return util;
	}

	/**
	 * All Azure AD settings as one object, parameter to value.
	 */
	public JSONObject getAzureConfiguration() throws Exception {
		JSONObject configuration = new JSONObject();
		// Requests a single page of at most 100 records, and only that page is read.
		JSONObject listInfo = new JSONObject().put("row_count", 100);
		APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("azure_config", new JSONObject().put("list_info", listInfo), null, null, null, MDHThreadLocal.getUserId(), false, false, null, null, null, false);
		// A failed call yields an empty object rather than an error.
		if (SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
			JSONArray configs = apiRequest.er.getResultJSON(EntityOperation.GET).optJSONArray("azure_configs");
			for (int i = 0; configs != null && i < configs.length(); i++) {
				JSONObject config = configs.getJSONObject(i);
				// A repeated parameter keeps its last value. A record without param_value leaves
				// its parameter out, because org.json's put with null removes the key. getString
				// throws when a record has no parameter.
				configuration.put(config.getString("parameter"), config.opt("param_value"));
			}
		}
		return configuration;
	}
}
