/*
 * Builds an API call inside the server and runs it through V3APIServlet.invoke. A static
 * getBuilder method fixes the entity, operation and input, and the setters add the optional URL,
 * transient map, user id and flags. buildAndInvoke then runs the call and wraps the resulting
 * APIRequest in an InternalAPICallResult, whose checks read the request's er response.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.V3APIServlet;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.MessageType;
import java.util.Map;
import org.json.JSONObject;

/** An API call made inside the server (by a workflow action or a utility), built step by step. */
public class InternalAPICallDetail
{
	public static class InternalAPICallBuilder
	{
		private final Entity entity;
		private final EntityOperation operation;
		private final JSONObject input;
		private String apiURL;
		private Map<?, ?> transientObj;
		private Long userId;
		private boolean skipAuthorization;
		private boolean trackKeys;

		private InternalAPICallBuilder(Entity entity, EntityOperation operation, JSONObject input) {
			this.entity = entity;
			this.operation = operation;
			this.input = input;
		}

		public static InternalAPICallBuilder getBuilderForAddAPI(Entity entity, JSONObject data) {
			// The record data is wrapped under the entity's name, so for an entity named request
			// the input is {"request": data}.
			return new InternalAPICallBuilder(entity, EntityOperation.ADD, new JSONObject().put(entity.getName(), data));
		}

		public static InternalAPICallBuilder getBuilderForGetListAPI(Entity entity, JSONObject listInfo) {
			// A list read is a GET whose input holds only list_info.
			return new InternalAPICallBuilder(entity, EntityOperation.GET, new JSONObject().put("list_info", listInfo));
		}

		public InternalAPICallBuilder setAPIURL(String apiURL) {
			this.apiURL = apiURL;
			return this;
		}

		public InternalAPICallBuilder setTransientObj(Map<?, ?> transientObj) {
			this.transientObj = transientObj;
			return this;
		}

		public InternalAPICallBuilder setUserId(Long userId) {
			this.userId = userId;
			return this;
		}

		public InternalAPICallBuilder setSkipAuthorization(boolean skipAuthorization) {
			this.skipAuthorization = skipAuthorization;
			return this;
		}

		public InternalAPICallBuilder setTrackKeys(Boolean trackKeys) {
			// A null Boolean counts as false.
			this.trackKeys = Boolean.TRUE.equals(trackKeys);
			return this;
		}

		public InternalAPICallResult buildAndInvoke() throws Exception {
			// Only the builder's fields vary here; every other invoke argument is fixed at null or
			// false, and any builder field never set stays null or false.
			return new InternalAPICallResult(V3APIServlet.invoke(entity.getName(), null, operation, input, null, apiURL, null, null, userId, skipAuthorization, false, false, trackKeys, false, false, transientObj, null));
		}
	}

	public static class InternalAPICallResult
	{
		private final APIRequest apiRequest;

		InternalAPICallResult(APIRequest apiRequest) {
			this.apiRequest = apiRequest;
		}

		public APIRequest getApiRequest() {
			return apiRequest;
		}

		public boolean isAPICallSuccessfull() {
			// The call counts as successful only when the final status is MessageType.SUCCESS.
			return apiRequest.er.getFinalStatus() == MessageType.SUCCESS;
		}

		/** The call's response as the API would send it (data and response_status). */
		public JSONObject getResultJSON() {
			return apiRequest.er.getResultJSON(apiRequest.operation);
		}
	}
}
