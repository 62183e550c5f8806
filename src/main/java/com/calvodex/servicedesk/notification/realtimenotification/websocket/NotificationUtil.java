package com.calvodex.servicedesk.notification.realtimenotification.websocket;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * In-memory state of the real-time notifications: the users whose browsers are connected (with
 * whether they are SDAdmins and when they last fetched) and the messages waiting for each user.
 */
public class NotificationUtil
{
	/** A browser that has not fetched for this long counts as gone. */
	private static final long CONNECTION_TIMEOUT = 5 * 60 * 1000L;
	private static NotificationUtil instance = null;

	private final Map<String, long[]> connectedUsers = new ConcurrentHashMap<String, long[]>();
	private final Map<String, List<Message>> pendingMessages = new ConcurrentHashMap<String, List<Message>>();

	public static synchronized NotificationUtil getInstance()
	{
		if (instance == null) {
			instance = new NotificationUtil();
		}
		return instance;
	}

	/** Ids of the connected users who are SDAdmins. */
	public ArrayList<String> getLoggedInSDAdmins()
	{
		ArrayList<String> admins = new ArrayList<String>();
		long now = System.currentTimeMillis();
		for (Map.Entry<String, long[]> entry : connectedUsers.entrySet()) {
			if (entry.getValue()[1] == 1 && now - entry.getValue()[0] < CONNECTION_TIMEOUT) {
				admins.add(entry.getKey());
			}
		}
		return admins;
	}

	/** Chat messages waiting for the user. */
	public List<Message> getUserChatMemoryMessages(String userId)
	{
		List<Message> chats = new ArrayList<Message>();
		for (Message message : pendingMessages.getOrDefault(userId, new ArrayList<Message>())) {
			if ("Chat".equals(message.getType())) {
				chats.add(message);
			}
		}
		return chats;
	}

	void userConnected(String userId, boolean isSDAdmin)
	{
		connectedUsers.put(userId, new long[]{System.currentTimeMillis(), isSDAdmin ? 1 : 0});
	}

	void addMessage(String userId, Message message)
	{
		pendingMessages.computeIfAbsent(userId, id -> new CopyOnWriteArrayList<Message>()).add(message);
	}

	List<Message> takeMessages(String userId)
	{
		List<Message> messages = pendingMessages.remove(userId);
		return messages == null ? new ArrayList<Message>() : messages;
	}
}
