/*
 * Holds, for the thread serving an API call, one map with the request, parsed URI, client IP, user
 * agent and portal. init and setAPIRequest fill it, the getters read it, and clear drops the whole
 * map. Because pool threads are reused, anything left uncleared is seen by the next call served on
 * that thread.
 */
package com.calvodex.sdpod.v3api;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import java.util.HashMap;
import java.util.Map;

/** Per-thread state of the API call being served: the request, the parsed path, client address and agent, portal. */
public class APIContext
{
	private static final ThreadLocal<Map<String, Object>> CONTEXT = ThreadLocal.withInitial(HashMap::new);

	public static Map<String, Object> getThreadLocal() {
		// The map is created empty on first use in each thread, so before init the getters return
		// null rather than fail.
		return CONTEXT.get();
	}

	public static APIRequest getAPIRequest() {
		return (APIRequest) CONTEXT.get().get("APIRequest");
	}

	public static void setAPIRequest(APIRequest request) {
		CONTEXT.get().put("APIRequest", request);
	}

	public static URIParseResult getURIContext() {
		return (URIParseResult) CONTEXT.get().get("URIContext");
	}

	/** Called by the servlet for each HTTP call; clear() ends it. */
	public static void init(URIParseResult uri, String clientIP, String userAgent) {
		CONTEXT.get().put("URIContext", uri);
		CONTEXT.get().put("clientIP", clientIP);
		CONTEXT.get().put("userAgent", userAgent);
	}

	public static void clear() {
		// Removing the thread-local drops every key at once, including the request and the portal.
		CONTEXT.remove();
	}

	public static String getClientIP() {
		return (String) CONTEXT.get().get("clientIP");
	}

	public static String getUserAgent() {
		return (String) CONTEXT.get().get("userAgent");
	}

	public static void storeCurrentPortal(String portal) {
		CONTEXT.get().put("portal", portal);
	}

	public static String getCurrentPortal() {
		return (String) CONTEXT.get().get("portal");
	}

	public static Long getLoggedInUserId() {
		APIRequest req = getAPIRequest();
		// The request's user takes precedence. Without a request or a user, the thread's login
		// credential is used, and null is returned when there is none.
		if (req != null && req.userId != null) {
			return req.userId;
		}
		Credential cred = AuthUtil.getUserCredential();
		return cred != null ? cred.getUserId() : null;
	}
}
