/*
 * Reads a notification template's fields from the bean's own JSON keys; each getter gives null
 * when its key is absent.
 */
package com.calvodex.sdpod.v3api.bean;

/** A notification template: type, subject, content and mode. */
public class NotificationTemplateBean extends EntityBeanObject
{
	public String getNotificationType() {
		return optString("notification_type", null);
	}

	public String getSubject() {
		return optString("subject", null);
	}

	public String getContent() {
		return optString("content", null);
	}

	public String getModeValue() {
		Object mode = opt("mode");
		// mode may arrive as an object, whose "name" is returned, or as a plain value, returned as
		// its text; an absent mode gives null.
		return mode instanceof org.json.JSONObject ? ((org.json.JSONObject) mode).optString("name", null) : (mode == null ? null : mode.toString());
	}
}
