/*
 * Carries an API failure as an exception: its status code, an optional field name and a message
 * already localised when the exception is built. Every constructor ends in the four-argument one,
 * which sets the message, code and field. getMessageJSON turns the exception into the failure
 * entry of response_status.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.message.EntityMessages;
import java.util.List;
import org.json.JSONObject;

/**
 * An API failure with its status code (4000 generic, 4001 invalid value, 4002 not allowed, 4004 internal,
 * 4007 invalid URL, 4012 mandatory, 4510 aborted...), the field it concerns and a readable message.
 */
public class SDPAPIException extends Exception
{
	private final int errorCode;
	private String fieldName;
	/**
	 * This holds the structured message given by the caller. getMessageJSON starts from a copy of
	 * it.
	 */
	private JSONObject messageJSON;

	public SDPAPIException(int errorCode) {
		// The message is looked up from the code and is already localised, so true is passed.
		this(EntityMessages.getMessageForCode(errorCode), errorCode, null, true);
	}

	public SDPAPIException(int errorCode, String fieldName) {
		// The field is set after delegating, because the one-argument chain passes null for it.
		this(errorCode);
		this.fieldName = fieldName;
	}

	public SDPAPIException(int errorCode, JSONObject messageJSON) {
		// The "message" of messageJSON wins over the code's text when present. The field is taken
		// from its "field" key.
		this(messageJSON != null && messageJSON.has("message") ? messageJSON.optString("message") : EntityMessages.getMessageForCode(errorCode), errorCode, messageJSON != null ? messageJSON.optString("field", null) : null, true);
		this.messageJSON = messageJSON;
	}

	public SDPAPIException(String i18nKey) {
		// Without a code, 4000 is used.
		this(i18nKey, 4000, null);
	}

	public SDPAPIException(String i18nKey, int errorCode) {
		this(i18nKey, errorCode, null);
	}

	public SDPAPIException(String i18nKey, int errorCode, String fieldName) {
		this(EntityMessages.getI18NString(i18nKey), errorCode, fieldName, true);
	}

	public SDPAPIException(String i18nKey, Object[] params, int errorCode, String fieldName) {
		this(EntityMessages.getI18NString(i18nKey, params), errorCode, fieldName, true);
	}

	public SDPAPIException(String i18nKey, Object[] params, int errorCode, JSONObject messageJSON) {
		this(EntityMessages.getI18NString(i18nKey, params), errorCode, messageJSON != null ? messageJSON.optString("field", null) : null, true);
		this.messageJSON = messageJSON;
	}

	public SDPAPIException(String i18nKey, Object param, int errorCode, String fieldName) {
		this(i18nKey, new Object[]{param}, errorCode, fieldName);
	}

	public SDPAPIException(String i18nKey, List<?> params, int errorCode, String fieldName) {
		// The whole list becomes a single parameter joined with ", ". For example, [3, 7] gives
		// "3, 7", and an empty list gives "".
		this(i18nKey, new Object[]{String.join(", ", params.stream().map(String::valueOf).toArray(String[]::new))}, errorCode, fieldName);
	}

	public SDPAPIException(String message, int errorCode, String fieldName, boolean isLocalized) {
		// When isLocalized is false the text is treated as an i18n key and translated. All other
		// constructors translate first and pass true.
		super(isLocalized ? message : EntityMessages.getI18NString(message));
		this.errorCode = errorCode;
		this.fieldName = fieldName;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getFieldName() {
		return fieldName;
	}

	public JSONObject getMessageJSON() {
		// The caller's messageJSON is copied, so filling it in here never changes the original.
		JSONObject json = messageJSON != null ? new JSONObject(messageJSON.toMap()) : new JSONObject();
		// status_code and type always replace any value in messageJSON. message and field are
		// added only when missing. For example, {"message":"m","status_code":1} with code 4001
		// gives status_code 4001 and message "m".
		json.put("status_code", errorCode);
		json.put("type", "failed");
		if (!json.has("message")) {
			json.put("message", getMessage());
		}
		if (fieldName != null && !json.has("field")) {
			json.put("field", fieldName);
		}
		return json;
	}
}
