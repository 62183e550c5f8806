/*
 * Holds one message of an entity response and writes its type (the lower-case enum name) and its
 * code into the given JSON at construction, changing that object in place, so messageJSON must not
 * be null.
 */
package com.calvodex.sdpod.v3api.message;

import org.json.JSONObject;

/** One entry of response_status.messages: type, status_code, message and field. */
public class Message
{
	private final MessageType type;
	private final int errorCode;
	private final JSONObject messageJSON;

	public Message(MessageType type, int errorCode, JSONObject messageJSON) {
		this.type = type;
		this.errorCode = errorCode;
		this.messageJSON = messageJSON;
		messageJSON.put("type", type.name().toLowerCase());
		messageJSON.put("status_code", errorCode);
	}

	public MessageType getType() {
		return type;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public JSONObject getMessageJSON() {
		return messageJSON;
	}
}
