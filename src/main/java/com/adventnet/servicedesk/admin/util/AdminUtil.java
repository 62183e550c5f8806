package com.adventnet.servicedesk.admin.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AdminUtil
{
	private static final Logger LOGGER = Logger.getLogger(AdminUtil.class.getName());
	private static AdminUtil instance = null;

	public static synchronized AdminUtil getInstance()
	{
		if (instance == null) {
			instance = new AdminUtil();
		}
		return instance;
	}
}
