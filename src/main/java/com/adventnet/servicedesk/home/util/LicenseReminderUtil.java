package com.adventnet.servicedesk.home.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LicenseReminderUtil
{
	private static final Logger LOGGER = Logger.getLogger(LicenseReminderUtil.class.getName());
	private static LicenseReminderUtil instance = null;

	public static synchronized LicenseReminderUtil getInstance()
	{
		if (instance == null) {
			instance = new LicenseReminderUtil();
		}
		return instance;
	}
}
