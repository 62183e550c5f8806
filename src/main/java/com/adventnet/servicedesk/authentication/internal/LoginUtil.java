/*
 * getUserAuditKeys decides where the pending audit map lives, and the add methods write into that
 * map. addUserAuditRecord turns the map's message and status_code into one UserAuditUtil entry and
 * then empties it. Keys must therefore be added on the same request or thread before the record is
 * written.
 */
package com.adventnet.servicedesk.authentication.internal;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Sign-in auditing: details of a sign-in or sign-out (message, status_code...) are collected
 * while it is handled and then written as one user audit entry. Without a request (sign-out)
 * they are kept on the request being served, where the servlet's check finds them, else for the
 * current thread.
 */
public class LoginUtil
{
	private static final String AUDIT_KEYS = "USER_AUDIT_KEYS";
	/**
	 * Insertion-ordered map per thread, used only when no request is known; addUserAuditRecord
	 * empties it, but it is never removed from the thread.
	 */
	private static final ThreadLocal<Map<String, String>> THREAD_KEYS = ThreadLocal.withInitial(LinkedHashMap::new);
	private static LoginUtil instance = null;

	public static synchronized LoginUtil getInstance()
	{
		if (instance == null) {
			instance = new LoginUtil();
		}
		return instance;
	}

	public Map<String, String> getUserAuditKeys(HttpServletRequest request)
	{
		if (request == null) {
			request = SecurityUtil.getCurrentRequest();
		}
		if (request == null) {
			return THREAD_KEYS.get();
		}
		Map<String, String> keys = (Map<String, String>) request.getAttribute(AUDIT_KEYS);
		// Created once and stored on the request, so later calls during the same request share one
		// map.
		if (keys == null) {
			keys = new LinkedHashMap<String, String>();
			request.setAttribute(AUDIT_KEYS, keys);
		}
		return keys;
	}

	public void addUserAuditKeys(HttpServletRequest request, String key, String value)
	{
		getUserAuditKeys(request).put(key, value);
	}

	// An earlier value, e.g. the real failure reason, is kept
	public void addUserAuditKeysIfNotExist(HttpServletRequest request, String key, String value)
	{
		// E.g. a message of "Invalid password" added first stays when "Login failed" is offered
		// later.
		getUserAuditKeys(request).putIfAbsent(key, value);
	}

	// Writes the collected details (a sign-in with a request, a sign-out without) and clears them
	public void addUserAuditRecord(HttpServletRequest request)
	{
		Map<String, String> keys = getUserAuditKeys(request);
		JSONObject audit = new JSONObject();
		// The action follows the argument, not where the keys came from: a null request whose keys
		// sit on the current request is still written as logout.
		audit.put("action", request == null ? "logout" : "login");
		audit.put("module", "authentication");
		audit.put("name", keys.get("message"));
		audit.put("mode", keys.get("status_code"));
		UserAuditUtil.getInstance().addUserAuditLogs(audit, request);
		// Emptied only after the audit call returns; if that call throws, the keys stay for the
		// next record.
		keys.clear();
	}

	// Whether sign-in passwords are sent encrypted from the browser
	public boolean isPasswordEncryptEnabled() throws Exception
	{
		// Only the text "true", in any case, turns encryption on; an absent setting reads as
		// "false".
		return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("PASSWORD_ENCRYPTION", "Security", "false"));
	}
}
