/*
 * Reads an asset row's udf_fields object, which is null when absent or not an object.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

public class AllAssetBean extends EntityBeanObject
{
	public JSONObject getUdfFields() {
		return optJSONObject("udf_fields");
	}
}
