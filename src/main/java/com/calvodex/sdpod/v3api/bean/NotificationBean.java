/*
 * Gives typed access to a mail notification: subject, body, flags, sender, sent time and the to,
 * cc and bcc lists. The lists can also be read as comma-joined strings, where each entry gives its
 * email_id or its text.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONArray;
import org.json.JSONObject;

/** A notification (mail) of an entity: recipients, subject, description, attachments. */
public class NotificationBean extends EntityBeanObject
{
	public void setValue(String key, boolean value) {
		// Writes any key as a boolean. It is not limited to the named flags.
		put(key, value);
	}

	public Long getNotificationID() {
		return getId();
	}

	public String getSubject() {
		return optString("subject", null);
	}

	public void setSubject(String subject) {
		put("subject", subject);
	}

	public String getDescription() {
		return optString("description", null);
	}

	public void setDescription(String description) {
		put("description", description);
	}

	public String getContentType() {
		return optString("content_type", null);
	}

	public void setContentType(String contentType) {
		put("content_type", contentType);
	}

	public void setMode(String mode) {
		put("mode", mode);
	}

	public void setNotificationType(String type) {
		put("type", type);
	}

	public void setMessageID(String messageId) {
		put("message_id", messageId);
	}

	public Boolean getIsSystemNotification() {
		return bool("is_system_notification");
	}

	public void setIsSystemNotification(Boolean value) {
		put("is_system_notification", value);
	}

	public void setIsPublic(Boolean value) {
		put("is_public", value);
	}

	public Boolean getIsDraft() {
		// Unlike getIsSystemNotification, a missing value reads as false, not null.
		return optBoolean("is_draft");
	}

	public Long getSenderID() {
		return refId("sender");
	}

	public Long getSentTimeAsLongValue() {
		Object t = opt("sent_time");
		// Reads the "value" of a {"value": ...} object, or a bare number or string. For example,
		// {"value": "12345"} gives 12345, an object without value gives 0, and a missing key gives
		// null.
		return t instanceof JSONObject ? Long.valueOf(((JSONObject) t).optString("value", "0")) : (t == null ? null : Long.valueOf(t.toString()));
	}

	public JSONArray getAttachments() {
		return optJSONArray("attachments");
	}

	public void setAttachments(JSONArray attachments) {
		put("attachments", attachments);
	}

	public JSONArray getEmailTO() {
		return optJSONArray("to");
	}

	public void setEmailTO(JSONArray to) {
		put("to", to);
	}

	public JSONArray getEmailCC() {
		return optJSONArray("cc");
	}

	public void setEmailCC(JSONArray cc) {
		put("cc", cc);
	}

	public JSONArray getEmailBCC() {
		return optJSONArray("bcc");
	}

	public void setEmailBCC(JSONArray bcc) {
		put("bcc", bcc);
	}

	public String getEmailTOAsString() {
		return join(getEmailTO());
	}

	public String getEmailCCAsString() {
		return join(getEmailCC());
	}

	public String getEmailBCCAsString() {
		return join(getEmailBCC());
	}

	private static String join(JSONArray list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; list != null && i < list.length(); i++) {
			Object o = list.get(i);
			// Object entries contribute their email_id and other entries their text, joined by
			// commas without spaces. A missing email_id adds "", so [{"email_id":"A"},{}] gives
			// "A,", while a null list gives "".
			sb.append(sb.length() > 0 ? "," : "").append(o instanceof JSONObject ? ((JSONObject) o).optString("email_id") : o.toString());
		}
		return sb.toString();
	}
}
