package com.calvodex.servicedesk.notification.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * Cache of each user's unread bell notification count, refreshed from UserNotifications when a
 * notification for the user is saved.
 */
public class NotificationOperationHandler
{
	private static NotificationOperationHandler instance = null;
	private final ConcurrentHashMap<Long, Integer> unreadCounts = new ConcurrentHashMap<Long, Integer>();

	public static synchronized NotificationOperationHandler getInstance()
	{
		if (instance == null) {
			instance = new NotificationOperationHandler();
		}
		return instance;
	}

	/** Recounts the unread notifications of every user the saved notification is for. */
	public void updateUserNotificationsCache(DataObject notificationDO) throws Exception
	{
		if (!notificationDO.containsTable("UserNotifications")) {
			return;
		}
		Iterator it = notificationDO.getRows("UserNotifications");
		while (it.hasNext()) {
			Long userId = (Long) ((Row) it.next()).get("USERID");
			if (userId != null) {
				unreadCounts.put(userId, countUnread(userId));
			}
		}
	}

	int getUnreadCount(Long userId) throws Exception
	{
		Integer count = unreadCounts.get(userId);
		if (count == null) {
			count = countUnread(userId);
			unreadCounts.put(userId, count);
		}
		return count;
	}

	private int countUnread(Long userId) throws Exception
	{
		try (Connection con = RelationalAPI.getInstance().getConnection();
				PreparedStatement ps = con.prepareStatement("SELECT COUNT(*) FROM UserNotifications WHERE USERID = ? AND ISREAD = FALSE")) {
			ps.setLong(1, userId);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getInt(1) : 0;
			}
		}
	}
}
