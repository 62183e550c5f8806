package com.adventnet.servicedesk.setup.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public class UserAdminUtil
{
	private static final Logger LOGGER = Logger.getLogger(UserAdminUtil.class.getName());
	private static UserAdminUtil instance = null;

	public static synchronized UserAdminUtil getInstance()
	{
		if (instance == null) {
			instance = new UserAdminUtil();
		}
		return instance;
	}
}
