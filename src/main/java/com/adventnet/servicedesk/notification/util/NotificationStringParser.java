package com.adventnet.servicedesk.notification.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public class NotificationStringParser
{
	private static final Logger LOGGER = Logger.getLogger(NotificationStringParser.class.getName());
	private static NotificationStringParser instance = null;

	public static synchronized NotificationStringParser getInstance()
	{
		if (instance == null) {
			instance = new NotificationStringParser();
		}
		return instance;
	}
}
