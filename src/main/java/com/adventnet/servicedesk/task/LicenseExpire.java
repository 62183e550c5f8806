package com.adventnet.servicedesk.task;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LicenseExpire
{
	private static final Logger LOGGER = Logger.getLogger(LicenseExpire.class.getName());
	private static LicenseExpire instance = null;

	public static synchronized LicenseExpire getInstance()
	{
		if (instance == null) {
			instance = new LicenseExpire();
		}
		return instance;
	}
}
