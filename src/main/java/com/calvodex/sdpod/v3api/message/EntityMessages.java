/*
 * Collects the status messages of one entity while an API operation runs and renders them as a
 * response_status JSON object. Callers add failures, coded failures or localized messages; each
 * becomes a Message whose JSON already carries its type and status_code. getMessagesJSON then
 * derives one overall status from them. Message text goes through getI18NString, which looks a key
 * up in the ApplicationResources bundle and falls back to the key itself. getMessageForCode maps a
 * numeric code to its apicodes text.
 */
package com.calvodex.sdpod.v3api.message;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

/** The messages of one entity in a response; rendered as response_status. */
public class EntityMessages
{
	private static final Logger LOGGER = Logger.getLogger(EntityMessages.class.getName());
	private final Long entityId;
	private final List<Message> messages = new ArrayList<>();

	public EntityMessages() {
		this(null);
	}

	public EntityMessages(Long entityId) {
		this.entityId = entityId;
	}

	public static String getI18NString(String key, Object... params) {
		String pattern = key;
		try {
			pattern = ResourceBundle.getBundle("ApplicationResources").getString(key);
		} catch (MissingResourceException | NullPointerException e) {
			// not a key: the text is used as it is
		}
		// MessageFormat runs only when params are given, so text with braces and no params comes
		// back untouched. For example, "x {0}" with param 5 gives "x 5" when "x {0}" is not a
		// bundle key.
		return params == null || params.length == 0 ? pattern : MessageFormat.format(pattern, params);
	}

	public static String getMessageForCode(int code) {
		String msg = getI18NString("apicodes." + code);
		// A code without its own bundle entry comes back as its key, such as "apicodes.4123". The
		// prefix test catches that and falls back to the generic 4000 text.
		return msg.startsWith("apicodes.") ? getI18NString("apicodes.4000") : msg;
	}

	public void addFailure(Exception ex) {
		if (ex instanceof SDPAPIException) {
			SDPAPIException se = (SDPAPIException) ex;
			messages.add(new Message(MessageType.FAILED, se.getErrorCode(), se.getMessageJSON()));
		} else {
			// Exceptions other than SDPAPIException are only logged and are reported as code 4004
			// with the generic text, so their own message never reaches the response.
			LOGGER.log(Level.SEVERE, "API failure", ex);
			messages.add(new Message(MessageType.FAILED, 4004, new JSONObject().put("message", getMessageForCode(4004))));
		}
	}

	public void addFailure(int code, String field) {
		JSONObject json = new JSONObject().put("message", getMessageForCode(code));
		if (field != null) {
			json.put("field", field);
		}
		messages.add(new Message(MessageType.FAILED, code, json));
	}

	public void addLocalizedMesasge(MessageType type, String i18nKey) {
		messages.add(new Message(type, type.getStatusCode(), new JSONObject().put("message", getI18NString(i18nKey))));
	}

	public void addLocalizedMesasge(MessageType type, String i18nKey, Object[] params) {
		messages.add(new Message(type, type.getStatusCode(), new JSONObject().put("message", getI18NString(i18nKey, params))));
	}

	public void addLocalizedSuccessMessage(String i18nKey) {
		addLocalizedMesasge(MessageType.SUCCESS, i18nKey);
	}

	public void addMessageObject(MessageType type, int code, JSONObject messageJSON) {
		messages.add(new Message(type, code, messageJSON));
	}

	public List<Message> getMessages() {
		return messages;
	}

	public Long getEntityId() {
		return entityId;
	}

	public MessageType getFinalStatus() {
		// A single FAILED message makes the whole entity failed. Only INFO and SUCCESS messages,
		// or no messages at all, give SUCCESS.
		for (Message m : messages) {
			if (m.getType() == MessageType.FAILED) {
				return MessageType.FAILED;
			}
		}
		return MessageType.SUCCESS;
	}

	/** response_status of this entity (for the operation); with withId, the entity's id too. */
	public JSONObject getMessagesJSON(EntityOperation operation, boolean withId) {
		MessageType status = getFinalStatus();
		JSONObject json = new JSONObject();
		json.put("status", status.name().toLowerCase());
		json.put("status_code", status.getStatusCode());
		// JSONObject.append creates the messages array on first use, so with no messages the key
		// is absent rather than an empty array.
		if (!messages.isEmpty()) {
			for (Message m : messages) {
				json.append("messages", m.getMessageJSON());
			}
		}
		// The id is added only when the caller asks for it and the entity was constructed with
		// one.
		if (withId && entityId != null) {
			json.put("id", entityId);
		}
		return json;
	}
}
