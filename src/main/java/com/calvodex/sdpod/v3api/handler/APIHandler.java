/*
 * Contract for serving one API call; the outcome is left on the request rather than returned.
 */
package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.APIRequest;

/** Serves API calls on one entity; leaves the outcome in the request's er and result. */
public interface APIHandler
{
	void handleAPICall(APIRequest apiRequest) throws Exception;
}
