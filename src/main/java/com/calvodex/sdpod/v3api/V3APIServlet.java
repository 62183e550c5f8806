/*
 * Serves every /api/v3 HTTP call. service maps the method to an operation, rejects calls without a
 * signed-in user, parses the path and records the client in APIContext. It then reads ids and
 * input_data, turns uploads into attachment input and hands everything to invoke. invoke builds
 * the InputData and the APIRequest, or a sub-request of a parent edit for writes under a parent.
 * It copies the policy flags and transient values onto the request, checks the parent's
 * authorisation and runs the entity handler. service finally writes a file or JSON with the status
 * taken from the outcome, and it always clears APIContext.
 */
package com.calvodex.sdpod.v3api;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.UploadedFileItem;
import com.calvodex.sdpod.v3api.api.validator.APIRequestValidator;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The /api/v3/* entry point: parses the path into entity, id, parent navigation and operation, runs the entity's
 * handler for the signed-in user with the input_data (parameter or JSON body) and writes the JSON result (or the
 * file of a download). invoke() is the one path of every API call, also of calls made inside the server.
 */
public class V3APIServlet extends HttpServlet
{
	private static final Logger LOGGER = Logger.getLogger(V3APIServlet.class.getName());

	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Parameters, headers and the body are all read through the wrapper, never through the raw
		// request.
		HttpServletRequest req = new SecurityRequestWrapper(request);
		// A method with no matching operation gives null here, which leads to 4007 and an HTTP
		// 404.
		EntityOperation operation = EntityOperation.fromHttpMethod(req.getMethod());
		// When the request hits the servlet mapping itself, getPathInfo is null and an empty path
		// is used instead.
		String path = req.getPathInfo() == null ? "" : req.getPathInfo();
		try {
			if (operation == null) {
				throw new SDPAPIException(4007);
			}
			Credential cred = AuthUtil.getUserCredential();
			if (cred == null) {
				// This is answered directly with 401, because throwing an SDPAPIException would
				// end as 400.
				writeJSON(response, 401, failure(4002, null));
				return;
			}
			URIParseResult uri = EntityLocator.getURIParseResult(path);
			String client = req.getHeader("X-Forwarded-For");
			// Only the first comma-separated entry of X-Forwarded-For is kept. Without the header
			// the socket's remote address is used.
			APIContext.init(uri, client != null ? client.split(",")[0] : req.getRemoteAddr(), req.getHeader("User-Agent"));
			// An id in the path takes precedence over the ids query parameter.
			Long[] ids = uri.entityId != null ? new Long[]{uri.entityId} : parseIds(req.getParameter("ids"));
			Object input = readInput(req);
			// The upload list comes from the MULTIPART_FORM_REQUEST attribute. A null or empty
			// list means there were no uploads.
			List<UploadedFileItem> files = (List<UploadedFileItem>) req.getAttribute("MULTIPART_FORM_REQUEST");
			// Uploads become the input only for the attachment entity. For other entities the
			// files are ignored.
			if (files != null && !files.isEmpty() && "attachment".equals(uri.entity.getName())) {
				// each uploaded file is a new attachment
				input = AttachmentAPIUtil.getInstance().getUploadedAttachments(files, input instanceof JSONObject ? (JSONObject) input : null, uri.navigationInfo, cred.getUserId());
			}
			// The flags passed are: authorization and basic validation not skipped, fromClient
			// true, no key tracking, not an import, and no extra validation. The call is also
			// marked as coming from the web client.
			APIRequest apiRequest = invoke(uri.entity.getName(), ids, operation, input, uri.navigationInfo, path, uri.convenienceOperationName, uri.convenienceOperationParam,
					cred.getUserId(), false, false, true, false, false, false, Map.of("fromWebClient", Boolean.TRUE), req.getParameterMap());
			// A handler that leaves result null still has its er wrapped, so the code below always
			// has a result.
			APIResult result = apiRequest.result != null ? apiRequest.result : new APIResult(apiRequest.er);
			// A download is streamed only when it succeeded. A failed FileResponse falls through
			// and is written as JSON.
			if (result.er instanceof FileResponse && result.er.getFinalStatus() == com.calvodex.sdpod.v3api.message.MessageType.SUCCESS) {
				writeFile(response, (FileResponse) result.er);
				return;
			}
			if (apiRequest.convenienceOperationName == null) {
				// Internal fields are stripped for plain entity calls, but not for named
				// convenience operations.
				result.removeInternalFields(apiRequest.entity);
			}
			if (result.er.getETag() != null) {
				response.setHeader("ETag", result.er.getETag());
			}
			writeJSON(response, result.er.getFinalHttpStatusCode(operation), result.getResultJSON(operation));
		} catch (SDPAPIException e) {
			// Code 4007 maps to 404 and every other API error to 400. The body carries the
			// exception's own message and field.
			writeJSON(response, e.getErrorCode() == 4007 ? 404 : 400, failure(e.getErrorCode(), e));
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "API call " + path + " failed", e);
			// Unexpected errors are logged with the path, and the client sees only the generic
			// 4004.
			writeJSON(response, 500, failure(4004, null));
		} finally {
			// This runs on every exit, including the early 401, so the context set for one call
			// never outlives it.
			APIContext.clear();
		}
	}

	/**
	 * Runs one API call: builds the request (input_data for the entity, the ids, navigation from reqPath when none
	 * is given) and lets the entity's handler serve it. The outcome is in the request's er and result.
	 */
	public static APIRequest invoke(String entityName, Long[] entityIds, EntityOperation operation, Object inputData, NavigationInfo navInfo, String reqPath,
			String convenienceOperation, String convenienceOperationParam, Long userId, boolean skipAuthorization, boolean skipBasicValidation,
			boolean fromClient, boolean trackKeys, boolean isImport, boolean validationNeeded, Map<?, ?> transientObj, Map<String, String[]> params) throws Exception {
		// An unknown entity name ends as 4007, the same as an unknown path.
		Entity entity = Entity.getByName(entityName);
		if (entity == null) {
			throw new SDPAPIException(4007);
		}
		String firstToken = null;
		// Values given by the caller win. navInfo and the convenience operation come from the path
		// only when none were passed, and the operation parameter is taken only together with its
		// name.
		if (reqPath != null && !reqPath.isEmpty()) {
			URIParseResult uri = EntityLocator.getURIParseResult(reqPath);
			navInfo = navInfo != null ? navInfo : uri.navigationInfo;
			if (convenienceOperation == null) {
				convenienceOperation = uri.convenienceOperationName;
				convenienceOperationParam = uri.convenienceOperationParam;
			}
			firstToken = uri.firstTokenInPath;
		}
		InputData input;
		// An array input is handled as a bulk call, with one entry per record.
		if (inputData instanceof JSONArray) {
			input = new InputData((JSONArray) inputData, entity, entityIds, trackKeys);
		} else if (entityIds != null && entityIds.length > 1) {
			// With several ids the input must be null or a JSONObject, otherwise the cast fails.
			JSONObject json = inputData == null ? new JSONObject() : (JSONObject) inputData;
			Object one = json.opt(entity.getName());
			// calls made inside the server pass the record itself, as for one id
			one = one == null && !json.isEmpty() && !json.has("list_info") ? json : one;
			input = new InputData(one == null ? null : new JSONArray().put(one), entity, entityIds, trackKeys);
		} else {
			// An empty ids array is treated like no id at all.
			input = new InputData(inputData == null ? new JSONObject() : (JSONObject) inputData, entity, entityIds == null || entityIds.length == 0 ? null : entityIds[0]);
		}
		input.setParams(params);
		// Only writes under a parent id run as a sub-request of a parent edit. A GET under a
		// parent gets a plain request carrying the navigation.
		APIRequest request = navInfo != null && navInfo.getParentId() != null && operation != EntityOperation.GET ? getRequestUnderParent(input, navInfo, skipBasicValidation, operation, fromClient, userId)
				: APIRequest.getInstance(input, navInfo, skipBasicValidation, operation, fromClient, userId);
		request.reqPath = reqPath;
		request.firstTokenInPath = firstToken;
		request.convenienceOperationName = convenienceOperation;
		request.convenienceOperationParam = convenienceOperationParam;
		request.requestPolicy.skipAuthorization = skipAuthorization;
		request.requestPolicy.fromClient = fromClient;
		request.requestPolicy.trackInputKeys = trackKeys;
		request.requestPolicy.isImport = isImport;
		if (validationNeeded) {
			// validationNeeded always switches on both checks together.
			request.requestPolicy.includeValidation(APIRequestValidator.ValidationType.INPUT_VALIDATION);
			request.requestPolicy.includeValidation(APIRequestValidator.ValidationType.ROLE_CHECK);
		}
		APIRequest outer = APIContext.getAPIRequest();
		// A call made while a web-client request is being served inherits that marker, provided it
		// is flagged fromClient.
		if (fromClient && outer != null && outer.isFromWebClient()) {
			// made for the web client whose request is being served
			request.setTransientValue("fromWebClient", Boolean.TRUE);
		}
		// Caller-supplied transient values are applied last, so they override the inherited
		// marker. Their keys are stored as strings.
		if (transientObj != null) {
			for (Map.Entry<?, ?> e : transientObj.entrySet()) {
				request.setTransientValue(e.getKey().toString(), e.getValue());
			}
		}
		if (request.isSubRequest()) {
			// the user must be allowed to edit the parent
			APIRequest parent = ((APIRequest.SubApiRequest) request).getParentRequest();
			// A sub-request proceeds only if the user may update the parent, checked with the
			// authInfo that getRequestUnderParent built. Otherwise the call fails with 4002.
			if (!((DefaultEntityHandler) parent.entity.getHandlerInstance()).isAuthorized(parent.authInfo, null, parent.authInfo.oldBean, parent)) {
				throw new SDPAPIException(4002);
			}
		}
		// The handler records the outcome on request.er and request.result, which the caller
		// reads.
		entity.getHandlerInstance().handleAPICall(request);
		return request;
	}

	/**
	 * A write on a child path (e.g. sync_rules/5/field_relationship) runs as a sub-request of an edit of the parent:
	 * the parent request holds the stored parent row.
	 */
	private static APIRequest getRequestUnderParent(InputData input, NavigationInfo navInfo, boolean skipBasicValidation, EntityOperation operation, boolean fromClient, Long userId) throws Exception {
		Entity parentEntity = navInfo.getParentEntity();
		DefaultEntityHandler parentHandler = (DefaultEntityHandler) parentEntity.getHandlerInstance();
		// The parent request is an UPDATE with empty input on the parent id. Its own navigation
		// points at the grandparent.
		APIRequest parent = APIRequest.getInstance(new InputData(new JSONObject(), parentEntity, navInfo.getParentId()), navInfo.getGrandParentInfo(), skipBasicValidation, EntityOperation.UPDATE, fromClient, userId);
		// The stored parent row is loaded before the child runs. It serves as both the current
		// bean and the basis of the authInfo that invoke checks.
		EntityBeanObject parentBean = parentHandler.get(navInfo.getParentId());
		parent.inputData.setCurrentBeanObject(parentBean);
		parent.authInfo = new AuthInfo(parentEntity, EntityOperation.UPDATE, parentBean);
		parent.authInfo.parentInfo = navInfo.getGrandParentInfo();
		APIRequest.SubApiRequest request = new APIRequest.SubApiRequest(parent, navInfo.getRefField(), input);
		// The child carries the real operation and navigation, while the parent always stays an
		// UPDATE.
		request.operation = operation;
		request.navigationInfo = navInfo;
		// isInternalCall is true exactly when the call did not come from a client.
		request.setTransientValue("isInternalCall", !fromClient);
		return request;
	}

	private static Long[] parseIds(String ids) throws SDPAPIException {
		// A missing or blank ids parameter means no ids, not an error.
		if (ids == null || ids.trim().isEmpty()) {
			return null;
		}
		String[] parts = ids.split(",");
		Long[] list = new Long[parts.length];
		try {
			for (int i = 0; i < parts.length; i++) {
				// For example, "5, 7" gives [5, 7]. Any part that is not a number, including the
				// empty part in "5,,7", fails with 4001 on ids.
				list[i] = Long.valueOf(parts[i].trim());
			}
		} catch (NumberFormatException e) {
			throw new SDPAPIException(4001, "ids");
		}
		return list;
	}

	/** input_data from the parameter, else from a JSON body ({"input_data": ...} or the data itself). */
	private static Object readInput(HttpServletRequest req) throws IOException, SDPAPIException {
		String text = req.getParameter("input_data");
		// The body is read only when there is no input_data parameter and the content type
		// mentions json. The stream can be consumed only once.
		if (text == null && req.getContentType() != null && req.getContentType().toLowerCase().contains("json")) {
			text = new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			// A JSON object body that contains input_data is unwrapped, so {"input_data": {...}}
			// and the bare object give the same input.
			if (!text.trim().isEmpty() && text.trim().startsWith("{") && new JSONObject(text).has("input_data")) {
				text = new JSONObject(text).get("input_data").toString();
			}
		}
		if (text == null || text.trim().isEmpty()) {
			return null;
		}
		try {
			// A leading "[" selects an array, and anything else is parsed as an object. Text that
			// does not parse fails with 4000 on input_data.
			return text.trim().startsWith("[") ? new JSONArray(text) : new JSONObject(text);
		} catch (org.json.JSONException e) {
			throw new SDPAPIException(4000, "input_data");
		}
	}

	private static JSONObject failure(int code, SDPAPIException e) {
		EntityMessages messages = new EntityMessages();
		if (e != null) {
			// With an exception the failure keeps its message and field. Otherwise only the code's
			// text is used.
			messages.addFailure(e);
		} else {
			messages.addFailure(code, null);
		}
		return new JSONObject().put("response_status", messages.getMessagesJSON(null, false));
	}

	private static void writeJSON(HttpServletResponse response, int status, JSONObject json) throws IOException {
		response.setStatus(status);
		response.setContentType("application/json;charset=UTF-8");
		response.getWriter().write(json.toString());
	}

	private static void writeFile(HttpServletResponse response, FileResponse fr) throws IOException {
		File file = new File(fr.getFilePath());
		try {
			// A missing file is answered with a JSON 404 (4007) instead of an empty download.
			if (!file.isFile()) {
				writeJSON(response, 404, failure(4007, null));
				return;
			}
			response.setContentType(fr.getContentType() != null ? fr.getContentType() : "application/octet-stream");
			// Double quotes are removed from the file name so the quoted filename value stays well
			// formed. Preview files are sent inline, others as attachments.
			response.setHeader("Content-Disposition", (fr.isPreview() ? "inline" : "attachment") + "; filename=\"" + fr.getFileName().replace("\"", "") + "\"");
			response.setContentLengthLong(file.length());
			try (OutputStream out = response.getOutputStream()) {
				Files.copy(file.toPath(), out);
			}
		} finally {
			if (fr.isToDelete()) {
				// The finally block removes a file marked for deletion even when it was missing or
				// the copy failed.
				Files.deleteIfExists(file.toPath());
			}
		}
	}
}
