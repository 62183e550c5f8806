package com.adventnet.servicedesk.notification.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public class NotificationFactory
{
	private static final Logger LOGGER = Logger.getLogger(NotificationFactory.class.getName());
	private static NotificationFactory instance = null;

	public static synchronized NotificationFactory getInstance()
	{
		if (instance == null) {
			instance = new NotificationFactory();
		}
		return instance;
	}
}
