/*
 * Builds status messages for the v2 API. All text goes through getText, which looks the key up in
 * the ApplicationResources bundle and fills in parameters. The constructMSGForm and
 * constructSDException overloads only turn a List or missing parameters into an array before
 * calling it, and getStatusMessagesAsJson collects the form's operation statuses into one reply.
 */
package com.calvodex.servicedesk.framework.util;

import com.adventnet.servicedesk.ServiceDeskException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import java.text.MessageFormat;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Status messages of the v2 API operations: a message is {"status", "message"} with the i18n text of its key
 * (ApplicationResources, parameters filled in); failures are thrown as ServiceDeskException with that text.
 */
public class MessageUtil
{
	private static final Logger logger = Logger.getLogger(MessageUtil.class.getName());
	private static final MessageUtil INSTANCE = new MessageUtil();

	public static MessageUtil getInstance()
	{
		return INSTANCE;
	}

	private static String getText(String key, Object[] params)
	{
		String text;
		try {
			text = ResourceBundle.getBundle("ApplicationResources").getString(key);
		}
		catch (MissingResourceException e) {
			// A key missing from the bundle is used as the text itself.
			text = key;
		}
		// MessageFormat runs only when there are parameters, so the text "Saved {0}" with ["task"]
		// gives "Saved task", while text without parameters keeps its braces and apostrophes as
		// written.
		return params == null || params.length == 0 ? text : MessageFormat.format(text, params);
	}

	public JSONObject constructMSGForm(String status, String key)
	{
		// The cast selects the array overload, since a bare null would match both the List and the
		// array form.
		return constructMSGForm(status, key, (Object[]) null);
	}

	public JSONObject constructMSGForm(String status, String key, List params)
	{
		return constructMSGForm(status, key, params == null ? null : params.toArray());
	}

	public JSONObject constructMSGForm(String status, String key, Object[] params)
	{
		return new JSONObject().put("status", status).put("message", key == null || key.isEmpty() ? "" : getText(key, params));
	}

	public ServiceDeskException constructSDException(String key)
	{
		return constructSDException(key, null);
	}

	public ServiceDeskException constructSDException(String key, List params)
	{
		return new ServiceDeskException(getText(key, params == null ? null : params.toArray()));
	}

	/** {"status": "success" or "failed" (when any message is not a success), "messages": [...], "output": {...}}. */
	public Object getStatusMessagesAsJson(SDPAPIForm form)
	{
		JSONArray messages = new JSONArray();
		boolean failed = false;
		for (Object[] status : form.getOperationStatus()) {
			// Each status is [code, message]: a JSON message is kept and given the code, and any
			// other value becomes the status text of a new message.
			JSONObject message = status[1] instanceof JSONObject ? (JSONObject) status[1] : new JSONObject().put("status", String.valueOf(status[1]));
			message.put("code", status[0]);
			// A missing status counts as a failure; an empty status list yields success.
			failed |= !"success".equals(message.optString("status"));
			messages.put(message);
		}
		return new JSONObject().put("status", failed ? "failed" : "success").put("messages", messages).put("output", form.getOutput());
	}
}
