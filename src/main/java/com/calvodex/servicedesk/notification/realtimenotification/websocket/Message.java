package com.calvodex.servicedesk.notification.realtimenotification.websocket;

import org.json.JSONObject;

/**
 * One real-time notification pushed to a user's browser: its content (usually JSON text), an id,
 * a title, the notification type (GeneralNotifications, BellNotification, Chat ...), the sub type
 * (e.g. sample_data) and the user it comes from.
 */
public class Message
{
	private final String content;
	private final Long messageId;
	private final String title;
	private final String type;
	private final String subType;
	private final String fromUserId;
	private final long time = System.currentTimeMillis();

	public Message(String content, Long messageId, String title, String type, String subType, String fromUserId)
	{
		this.content = content;
		this.messageId = messageId;
		this.title = title;
		this.type = type;
		this.subType = subType;
		this.fromUserId = fromUserId;
	}

	public String getType()
	{
		return type;
	}

	public JSONObject toJSON()
	{
		return new JSONObject().put("content", content).put("id", messageId).put("title", title).put("type", type).put("sub_type", subType)
				.put("from", fromUserId).put("time", time);
	}
}
