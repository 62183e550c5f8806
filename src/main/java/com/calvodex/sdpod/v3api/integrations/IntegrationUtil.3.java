/*
 * Runs configured outbound HTTP actions for integrated services, with optional scripts before and
 * after each call. executeServiceAction looks up an active action and checks its module. It then
 * lets a pre-script rewrite the field values or skip the call, passes the field values to
 * executeAction, and lets a post-script adjust the message. executeAction flattens field values
 * into placeholder properties and fills the action's URL, header, auth and payload templates from
 * them. It sends the request, retries once after a token refresh for two named actions, and writes
 * an audit entry. The remaining methods read service and action data from the Services and
 * ServiceAction tables or from the integration details list.
 */
package com.calvodex.sdpod.v3api.integrations;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.utils.customfunction.CustomFunctionUtil;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class IntegrationUtil {
	private static Logger logger = Logger.getLogger(IntegrationUtil.class.getName());

	/**
	 * Per-thread flag that is set only while a token-refresh rerun of executeAction is in
	 * progress; while it is set, a second token error does not start another refresh, which limits
	 * the rerun to one level.
	 */
	private static final ThreadLocal<Boolean> tokenRetry = new ThreadLocal<Boolean>();

	/**
	 * Shared message bundle; it must be assigned before executeServiceAction runs, because each of
	 * its result messages is read from it.
	 */
	public static SDResourceBundle bnd = null;

	/**
	 * Returns the first app_service_action whose id equals actionID and that is active, or null
	 * when the search finds none; both criteria are ANDed, so an inactive action also yields null.
	 */
	public JSONObject getServiceAction(Long actionID) throws Exception {
		JSONObject list_info = new JSONObject();
		JSONObject search_value = new JSONObject().put("field", "id").put("condition", "=").put("values", actionID).put("logical_operator", "AND");
		JSONObject search_enabled = new JSONObject().put("field", "is_active").put("condition", "=").put("values", "true").put("logical_operator", "AND");
		list_info.put("search_criteria", new JSONArray().put(search_value).put(search_enabled));
		JSONArray response = SDPAPIUtil.getJSONArrayForEntity("app_service_action", list_info, null, true, false);
		if (response.length() == 0) {
			return null;
		}
		return response.getJSONObject(0);
	}
	
	public JSONObject executeServiceAction(JSONObject metadata) throws Exception {
		// actionID, fieldValues and module are read before the try, so a missing key throws to the
		// caller instead of producing the failure message.
		Long actionID = metadata.getLong("actionID");
		JSONObject webhook_data = getServiceAction(actionID);
		JSONObject resultJson = new JSONObject();
		
		// An unknown or inactive action ends with the failure message, and no request is sent.
		if (webhook_data == null) {
			resultJson.put("response", new JSONObject().put("message", bnd.getString("sdp.admin.scriptaction.failure")));
			return resultJson;
		}
		JSONObject fieldValues = metadata.getJSONObject("fieldValues");
		String module = webhook_data.optString("module");
		// The action runs only for the module it was configured for; the comparison ignores case,
		// so Requests matches requests.
		if(!module.equalsIgnoreCase(metadata.getString("module"))) {
			resultJson.put("response", new JSONObject().put("message", bnd.getString("sdp.admin.scriptaction.failure")));
			return resultJson;
		}
		// Adds the configured module to the same fieldValues object that the pre-script and the
		// request later receive.
		fieldValues.put("module", module);
		
		JSONObject pre_payload = null;
		
		try {
			if(webhook_data.optJSONObject("pre_deluge") != null) {
				Long customFunctionID = webhook_data.getJSONObject("pre_deluge").getLong("id");
				// The pre-script receives the field values wrapped in a metadata string, not as a
				// nested object.
				pre_payload = CustomFunctionUtil.executeScript(customFunctionID,new JSONObject().put("metadata", new JSONObject().put("fieldValues", metadata.getJSONObject("fieldValues")).toString()));
				resultJson.put("pre_deluge", pre_payload);
				// Only a successful run with an output can change the flow, and output.fieldValues
				// replaces the field values used from here on.
				if("success".equals(pre_payload.getString("result")) && pre_payload.has("output")) {
					if(pre_payload.getJSONObject("output").optJSONObject("fieldValues") != null) {
						metadata.put("fieldValues", pre_payload.getJSONObject("output").getJSONObject("fieldValues"));
					}
					if(pre_payload.getJSONObject("output").optBoolean("skipWebhook", false)) {
						// Skipping returns a fresh object that holds only the pre-script result
						// under its own key and has no response.
						return new JSONObject().put("pre_deulge", pre_payload);
					}
				}
			}
			// moduleID and userID are passed as null, so executeAction skips the service-specific
			// fields and audits without a user.
			resultJson.put("response", executeAction(actionID,metadata.getJSONObject("fieldValues"),module,null,null));
			if(webhook_data.optJSONObject("post_deluge") != null) {
				Long customFunctionID = webhook_data.getJSONObject("post_deluge").getLong("id");
				JSONObject post_deluge = new JSONObject().put("metadata", new JSONObject().put("response", resultJson.get("response")).put("fieldValues", metadata.getJSONObject("fieldValues")).toString());
				post_deluge = CustomFunctionUtil.executeScript(customFunctionID, post_deluge);
				resultJson.put("post_deluge", post_deluge);
				// A successful post-script with output.message replaces the response message; the
				// finally block still overwrites it with the failure text when the code is 400 or
				// more.
				if("success".equals(post_deluge.getString("result")) && post_deluge.has("output") && post_deluge.getJSONObject("output").has("message")) {
					resultJson.getJSONObject("response").put("message",post_deluge.getJSONObject("output").getString("message"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		// Any exception from a script or from executeAction is reported only as the failure
		// message; the finally block still runs before this return.
		resultJson.put("response", new JSONObject().put("message", bnd.getString("sdp.admin.scriptaction.failure")));
		return resultJson;
		} finally {
			// The three checks run in order on every exit path. A response without a message gets
			// the success text, the internal-error marker set by executeAction becomes the failure
			// text, and a numeric code of 400 or more forces the failure text last, so it wins.
			if (resultJson.has("response") && !resultJson.getJSONObject("response").has("message")) {
				resultJson.getJSONObject("response").put("message", bnd.getString("sdp.admin.scriptaction.success"));
			}
			if (resultJson.has("response") && "InternalServerErrorInSDP".equals(resultJson.getJSONObject("response").optString("message"))) {
				resultJson.getJSONObject("response").put("message", bnd.getString("sdp.admin.scriptaction.failure"));
			}
			if(resultJson.has("response") && resultJson.getJSONObject("response").optLong("code") >= 400) {
				resultJson.getJSONObject("response").put("message", bnd.getString("sdp.admin.scriptaction.failure"));
			}
		}
		return resultJson;
	}
	

	/**
	 * Flattens fieldValues into string properties keyed by dotted paths. Example:
	 * {priority:{name:High,id:5}} with an empty prefix yields priority as the whole object text,
	 * then priority.name=High and priority.id=5. prefix must not be null, since isEmpty is called
	 * on it; null or empty fieldValues add nothing.
	 */
	public void updateTicketProperties(JSONObject fieldValues, JSONObject ticketProperties, String prefix) {
		if (fieldValues != null && !fieldValues.isEmpty()) {
			Iterator<String> itr = fieldValues.keys();
			while (itr.hasNext()) {
				String key = itr.next();
				String fullKey = (prefix.isEmpty() ? "" : prefix + ".") + key;
				if (fieldValues.get(key) instanceof JSONObject) {
					// Pick-list and multi-select custom fields keep only their name and are not
					// descended into; a missing name puts null, which org.json treats as removing
					// the key.
					if (key.startsWith("udf_pick_") || key.startsWith("udf_multiselect_")) {
						JSONObject udfField = fieldValues.getJSONObject(key);
						String nameValue = udfField.optString("name", null);
						ticketProperties.put(fullKey, nameValue);
						continue;
					}
					ticketProperties.put(fullKey, fieldValues.get(key).toString());
					updateTicketProperties(fieldValues.getJSONObject(key), ticketProperties, fullKey);
				} else if (fieldValues.get(key) instanceof JSONArray) {
					// Array elements become their names when an object has one; other objects stay
					// as they are and scalars become strings. For example, [{name:a},{id:1},3] is
					// stored as the text ["a",{"id":1},"3"].
					JSONArray jsonArray = fieldValues.getJSONArray(key);
					JSONArray updatedArray = new JSONArray();
					for (int i = 0; i < jsonArray.length(); i++) {
						Object arrayElement = jsonArray.get(i);
						if (arrayElement instanceof JSONObject) {
							JSONObject jsonObject = (JSONObject) arrayElement;
							if (jsonObject.has("name")) {
								updatedArray.put(jsonObject.getString("name"));
							} else {
								updatedArray.put(jsonObject);
							}
						} else {
							updatedArray.put(arrayElement.toString());
						}
					}
					ticketProperties.put(fullKey, updatedArray.toString());
				} else {
					ticketProperties.put(fullKey, fieldValues.get(key).toString());
				}
			}
		}
	}
	
	/**
	 * Returns the parsed response in resultJson, or resultJson with message
	 * InternalServerErrorInSDP when any step inside the try fails; every call, including the token
	 * fetch and the rerun, writes its own audit entry.
	 */
	public JSONObject executeAction(Long actionID, JSONObject fieldValues, String module, Long moduleID, Long userID) throws Exception {
		logger.log(Level.FINE, "Executing action with ID {0}", new Object[] { actionID });
		JSONObject resultJson = new JSONObject();
		// These lookups run before the try. An unknown action makes getFullActionDetails return
		// null, and the resulting exception reaches the caller instead of becoming the
		// internal-error marker.
		JSONObject actionDetails = getFullActionDetails(actionID);
		Long serviceID = getServiceID(actionID);
		JSONObject apiConfig = actionDetails.getJSONObject("request_configs");
		String requestDetails = null;
		JSONObject ticketProperties = new JSONObject();
		try {
			// Service-specific values are exposed as Service.<key> properties only when a moduleID
			// is given.
			if (moduleID != null) {
				JSONObject serviceSpecificFields = getServiceSpecificFields(serviceID, "values");
				Iterator<String> iterator = serviceSpecificFields.keys();
				while (iterator.hasNext()) {
					String key = iterator.next();
					String value = serviceSpecificFields.getString(key);
					ticketProperties.put(key.replace(key, "Service." + key), value);
				}
			}
			// Field values are added after the service values, so a field whose flattened key
			// starts with Service. replaces the service value of the same name.
			updateTicketProperties(fieldValues, ticketProperties, "");
			JSONObject url_params = new JSONObject();
			JSONObject auth_details = new JSONObject();
			JSONObject request_headers = new JSONObject();
			// url_params, request_headers and auth_details are read with get, which throws when
			// the key is absent, while request_params is optional. Each template is filled by
			// passing its JSON text through replacedString with the ticket properties and then
			// parsing the result again.
			if (apiConfig.get("url_params") instanceof JSONObject) {
				url_params = new JSONObject(
						replacedString(apiConfig.getJSONObject("url_params").toString(), ticketProperties, module));
			}
			JSONObject request_params = new JSONObject();
			if (apiConfig.optJSONObject("request_params") instanceof JSONObject) {
				request_params = new JSONObject(
						replacedString(apiConfig.getJSONObject("request_params").toString(), ticketProperties, module));
			}
			if (apiConfig.get("request_headers") instanceof JSONObject) {
				request_headers = new JSONObject(replacedString(apiConfig.getJSONObject("request_headers").toString(),
						ticketProperties, module));
			}
			if (apiConfig.get("auth_details") instanceof JSONObject) {
				auth_details = new JSONObject(
						replacedString(apiConfig.getJSONObject("auth_details").toString(), ticketProperties, module));
			}
			// request_params must carry url, and a missing http_method means GET.
			String url = request_params.getString("url");
			String requestType = request_params.has("http_method") ? request_params.getString("http_method") : "GET";
			Iterator<String> urlParamItr = url_params.keys();
			int i = 0;
			while (urlParamItr.hasNext()) {
				String key = urlParamItr.next();
				String value = url_params.getString(key);
				if (i == 0) {
					url = url + "?" + key + "=" + URLEncoder.encode(value, "UTF-8");
					i++;
				} else {
					url = url + "&" + key + "=" + URLEncoder.encode(value, "UTF-8");
				}
			}
			HashMap connectionDetails = new HashMap<>();
			connectionDetails.put("url", url);
			connectionDetails.put("requestType", requestType);
			connectionDetails.put("headers", request_headers);
			boolean isHttps = false;
			if (url.toLowerCase().startsWith("https:")) {
				isHttps = true;
    		}
			// Only POST, PUT and PATCH, in any letter case, send a body.
			if (requestType.equalsIgnoreCase("post") || requestType.equalsIgnoreCase("put")
					|| requestType.equalsIgnoreCase("patch")) {
				if (apiConfig.has("request_payload") && apiConfig.get("request_payload") instanceof JSONObject) {
					JSONObject request_payload = new JSONObject(replacedString(
							apiConfig.getJSONObject("request_payload").toString(), ticketProperties, module));
					String type = request_payload.has("type") ? request_payload.get("type").toString() : "";
					String postData = request_payload.has("data") ? request_payload.get("data").toString() : "";
					// raw_json sets a JSON content type and sends the text of data unchanged. Any
					// other type sends the text of data without a content type, except
					// form_encode, which replaces it below.
					if (type.equals("raw_json")) {
						connectionDetails.put("Content-Type", "application/json;charset=UTF-8");
					}
					connectionDetails.put("content", postData);
					// data must be a JSON object here or getJSONObject throws. Every pair, the
					// first included, is prefixed with &, so {a:x,b:y} becomes &a=x&b=y.
					if (type.equals("form_encode")) {
						String content = "";
						urlParamItr = request_payload.getJSONObject("data").keys();
						i = 0;
						while (urlParamItr.hasNext()) {
							String key = urlParamItr.next();
							String value = request_payload.getJSONObject("data").get(key).toString();
							content = content + "&" + key + "=" + URLEncoder.encode(value, "UTF-8");
						}
						connectionDetails.put("content", content);
					}
				}
               // With is_override true, the whole fieldValues object is sent as JSON and replaces
               // any body built from the payload template, even when no template exists.
               if (fieldValues != null && fieldValues.optBoolean("is_override", false)) {
                    connectionDetails.put("content", fieldValues.toString());
                    connectionDetails.put("Content-Type", "application/json;charset=UTF-8");
                }
            }
			// The request text kept for the audit is captured here, before the authorization entry
			// is added, so it holds no authorization value.
			requestDetails = connectionDetails.toString();
			// auth_details must name a mechanism or getString throws into the outer catch; an
			// empty auth_details from a missing template does the same.
			String authMechanism = auth_details.getString("auth_mechanism");
			if (authMechanism.equalsIgnoreCase("Basic")) {
				String userName = auth_details.getString("username");
				String passWord = auth_details.getString("password");
				// Example: username u and password p encode u:p as dTpw, which gives Basic dTpw.
				String userpassword = userName + ":" + passWord;
				String encodedAuthorization = Base64.getEncoder().encodeToString(userpassword.getBytes());
				String authorizationData = "Basic " + encodedAuthorization;
				connectionDetails.put("authorization", authorizationData);
			} else if (authMechanism.equalsIgnoreCase("Zoho-oauthtoken")) {
				String accessToken = auth_details.getString("accessToken");
				String authorizationData = "Zoho-oauthtoken " + accessToken;
				connectionDetails.put("authorization", authorizationData);
			} else {
				logger.log(Level.FINE, "Auth mechanism other than 'Basic' and 'Zoho-oauthtoken' yet to be handled");
			}
			// A relative url sends no request and skips the token check, so resultJson stays empty
			// and only the audit entry is written.
			if (url.startsWith("/")) {
				logger.log(Level.FINE, "url.startsWith('/') yet to be handled");
            } else {
                final boolean isPatch = "PATCH".equalsIgnoreCase((String) connectionDetails.get("requestType"));
                try {
                	// PATCH goes through the response-based client because HttpURLConnection does
                	// not accept PATCH as a request method; the other methods use the connection.
                	if(isPatch) {
                		CloseableHttpResponse httpResponse = CommonUtil.getInstance().getResponseAsHttpConnection(connectionDetails,
                				isHttps);
                		try {
                			int responseCode = httpResponse.getStatusLine().getStatusCode();
                			String responseMessage = httpResponse.getStatusLine().getReasonPhrase();
                			HttpEntity entity = httpResponse.getEntity();
                			String responseData = EntityUtils.toString(entity);
                			Header contentEncoding = entity.getContentEncoding();
                			String encoding = contentEncoding != null ? contentEncoding.getValue() : null;
                			processResponseData(resultJson, responseData, responseCode, responseMessage,
                					entity.getContentType(), encoding);
                			// The entity is consumed here, and the response is closed in finally,
                			// so the response is released even when processResponseData throws.
                			EntityUtils.consume(entity);
                		} finally {
                			httpResponse.close();
                		}
                	}else {
                		HttpURLConnection connection = CommonUtil.getInstance().getResponseAsConnection(connectionDetails,
                				isHttps);
                		try {
                			String responseData = CommonUtil.getInstance().getResponseFromConnection(connection);
                			String responseMessage = connection.getResponseMessage();
                			int responseCode = connection.getResponseCode();
                			String contentEncodingType = connection.getContentEncoding();
                			String contentType = connection.getContentType();
                			// The connection's content type is wrapped in a minimal Header with no
                			// elements, so processResponseData receives the same argument types on
                			// both paths.
                			processResponseData(resultJson, responseData, responseCode, responseMessage, new Header() {
								
								@Override
								public HeaderElement[] getElements() {
									return new HeaderElement[0];
								}
								
								@Override
								public String getValue() {
									return contentType;
								}
								
								@Override
								public String getName() {
									return "Content-Type";
								}
							}, contentEncodingType);
                		} finally {
                			// Disconnects in every case, including when reading the response
                			// fails.
                			if (connection != null) {
                				connection.disconnect();
                			}
                		}
                	}
                	
                } catch (Exception e) {
                	// Send errors are rethrown, so the outer catch sets the internal-error marker.
                	throw e;
                }
				
				// Site24x7 token errors: fetch a new access token, store it for both actions and retry
				if((getActionName(actionID).equals("Get Available credits") || getActionName(actionID).equals("send_sms")) && getServiceDetails(getServiceID(actionID)).getString("name").equalsIgnoreCase("Site24x7")) {
					// The refresh runs only when no rerun is already in progress on this thread
					// and the response data is an object whose error_code equals either listed
					// code. The token fetch itself runs with null field values, module and
					// moduleID.
					if(tokenRetry.get() == null && resultJson.has("data") && resultJson.get("data") instanceof JSONObject && resultJson.getJSONObject("data").has("error_code") && (resultJson.getJSONObject("data").getInt("error_code") == 1120 || resultJson.getJSONObject("data").getInt("error_code") == 1102)) {
						JSONObject responseJSON = executeAction(getActionID("getAccessToken",getServiceID(actionID)), null, null,
								null, userID);
						if(responseJSON.has("data") && responseJSON.getJSONObject("data").has("access_token")) {
							String accessToken = responseJSON.getJSONObject("data").getString("access_token");

							Long getCreditID = getActionID("Get Available credits",serviceID);
							// getCredit and sendSMS are both this action's request_configs object,
							// the same one read as apiConfig. Both saves therefore store one
							// config, stripped down to its auth details with the new token and
							// listing the token path under encrypt_me.
							JSONObject getCredit = actionDetails.getJSONObject("request_configs");
							JSONObject authDetails = getCredit.getJSONObject("auth_details");
							authDetails.put("accessToken", accessToken);
							getCredit.put("auth_details", authDetails);
							getCredit.put("encrypt_me", new JSONArray().put("auth_details.accessToken"));
							getCredit.remove("url_params");
							getCredit.remove("request_params");
							getCredit.remove("request_headers");
							getCredit.remove("response_format");
							getCredit.remove("request_payload");
							getInstance().saveServiceActionReqConfigDetails(getCreditID, getCredit);

							Long sendSMSID = getInstance().getActionID("send_sms",serviceID);
							JSONObject sendSMS = actionDetails.getJSONObject("request_configs");
							sendSMS.put("auth_details", authDetails);
							sendSMS.put("encrypt_me", new JSONArray().put("auth_details.accessToken"));
							sendSMS.remove("url_params");
							sendSMS.remove("request_params");
							sendSMS.remove("request_headers");
							sendSMS.remove("response_format");
							sendSMS.remove("request_payload");
							getInstance().saveServiceActionReqConfigDetails(sendSMSID, sendSMS);
							// This runs the original action again once with its original arguments
							// after the token is stored.
							tokenRetry.set(Boolean.TRUE);
							try {
								// The rerun's result replaces resultJson, so the caller and this
								// call's audit entry both see the retried response.
								resultJson = getInstance().executeAction(actionID, fieldValues, module, moduleID, userID);
							} finally {
								tokenRetry.remove();
							}
						}
						
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while executing action with ID [{0}] : {1}",
					new Object[] { actionID, e.getMessage() });
			// executeServiceAction turns this marker into its failure message; anything already
			// placed in resultJson is kept.
			resultJson.put("message", "InternalServerErrorInSDP");
			e.printStackTrace();
		}
		try {
			Date date = new Date();
			String responseData = resultJson.toString();
			JSONObject historyObject = new JSONObject();
			historyObject.put("moduleID", moduleID);
			historyObject.put("module", module);
			historyObject.put("timeStamp", date.getTime());
			historyObject.put("userId", userID);
			historyObject.put("serviceActionId", actionID);
			historyObject.put("requestData", requestDetails);
			historyObject.put("responseData", responseData);
			// Audit failures are logged and swallowed, so they never change the returned result;
			// the stack trace is printed only when a userID was given.
			addServiceIntegrationAuditDetails(historyObject);
		} catch (Exception e) {
			logger.log(Level.SEVERE,
					"Exception while adding entries to the table SERVICEINTEGAUDIT for action with ID [{0}] : {1}",
					new Object[] { actionID, e.getMessage() });
			if (userID != null) {
				e.printStackTrace();
			}
		}
		return resultJson;
	}
	
	/**
	 * Returns every SERVICEID in Services as read from the row, in row order; an empty table
	 * yields an empty list.
	 */
	public ArrayList getAllServiceIDs() throws Exception
	{
		ArrayList allServiceIDs = new ArrayList();
		SelectQueryImpl sq = new SelectQueryImpl(new Table("Services"));
		sq.addSelectColumn(Column.getColumn("Services", "SERVICEID"));
		DataObject dObj = DataAccessUtil.getInstance().get(sq);
		Iterator iter = dObj.getRows("Services");
		while(iter.hasNext())
		{
			Row row = (Row) iter.next();
			allServiceIDs.add(row.get("SERVICEID"));
		}
		return allServiceIDs;
	}


	/**
	 * Resolves the name with getServiceID and delegates to the overload that takes an ID.
	 */
	public JSONObject getServiceDetails(String serviceName) throws Exception {
		return getServiceDetails(getServiceID(serviceName));
	}
	
	/**
	 * Returns id, name, description, the CONFIGURATION text parsed as JSON or null, and isEnabled.
	 * No matching row yields an empty object, and any failure is logged and rethrown.
	 */
	public JSONObject getServiceDetails(Long serviceID) throws Exception {
		JSONObject serviceDetails = new JSONObject();
		try {
			Criteria crit = new Criteria(Column.getColumn("Services", "SERVICEID"), serviceID, 0);
			DataObject dObj = DBUtilities.getInstance().getRows("Services", crit);
			if (dObj.containsTable("Services")) {
				Row row = dObj.getRow("Services");
				serviceDetails.put("id", row.get("SERVICEID"));
				serviceDetails.put("name", row.get("SERVICENAME"));
				serviceDetails.put("description", row.get("DESCRIPTION"));
				JSONObject configuration = (row.get("CONFIGURATION") != null)
						? new JSONObject(row.get("CONFIGURATION").toString())
						: null;
				serviceDetails.put("configuration", configuration);
				serviceDetails.put("isEnabled", row.get("ISENABLED"));

			}
			return serviceDetails;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while fetching details for service with ID [{0}] : {1}",
					new Object[] { serviceID, e.getMessage() });
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Joins Services to ServiceAction on SERVICEID, filtered to one service, and collects the
	 * action IDs cast to Long; a service with no actions yields an empty list.
	 */
	public ArrayList getAllActionIDsInAService(Long serviceID) throws Exception
	{
		ArrayList<Long> allActionIDs = new ArrayList<Long>();
		SelectQueryImpl sq = new SelectQueryImpl(new Table("Services"));
		String[] joinCol1 = {"SERVICEID"};
		String[] joinCol2 = {"SERVICEID"};
		Join join1 = new Join("Services", "ServiceAction", joinCol1, joinCol2, 2);
		sq.addJoin(join1);
		Criteria crit = new Criteria(Column.getColumn("Services", "SERVICEID"), serviceID, 0);
		sq.setCriteria(crit);
		sq.addSelectColumn(Column.getColumn("ServiceAction", "SERVICEACTIONID"));
		DataObject dObj = DataAccessUtil.getInstance().get(sq);
		Iterator iter = dObj.getRows("ServiceAction");
		while(iter.hasNext())
		{
			Row row = (Row)iter.next();
			allActionIDs.add((Long)row.get("SERVICEACTIONID"));
		}
		return allActionIDs;
	}

	/**
	 * Scans each integration's actions for the matching id and returns that action object itself,
	 * or null when none matches; actionID is unboxed in the comparison, so a null actionID throws.
	 */
	public JSONObject getFullActionDetails(Long actionID) throws Exception {
		JSONArray integration_details = getIntegrationServicesDetails();
		int integrationDetailsLength = integration_details.length();
		for (int i = 0; i < integrationDetailsLength; i++) {
			JSONObject integration = integration_details.getJSONObject(i);
			JSONArray actions = integration.optJSONArray("actions");
			if (actions != null && !actions.isEmpty()) {
				int actionsLength = actions.length();
				for (int j = 0; j < actionsLength; j++) {
					if (actions.getJSONObject(j).getLong("id") == actionID) {
						return actions.getJSONObject(j);
					}
				}
			} else {
				logger.log(Level.INFO, "actions not available for the service");
			}
		}
		return null;
	}
	
}
