/*
 * Answers whether a notification type is on by asking NotificationFactory, which reads the
 * NotificationContent flag; this class keeps no state of its own.
 */
package com.adventnet.servicedesk.notification.util;

/**
 * Notification settings read while composing notification text.
 */
public class NotificationStringParser
{
	private static NotificationStringParser instance = null;

	public static synchronized NotificationStringParser getInstance()
	{
		if (instance == null) {
			instance = new NotificationStringParser();
		}
		return instance;
	}

	public boolean isNotificationEnabled(String notificationType) throws Exception
	{
		return NotificationFactory.getInstance().isNotificationEnabled(notificationType);
	}
}
