package com.adventnet.servicedesk.query.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AdminSelectQueryUtil
{
	private static final Logger LOGGER = Logger.getLogger(AdminSelectQueryUtil.class.getName());
	private static AdminSelectQueryUtil instance = null;

	public static synchronized AdminSelectQueryUtil getInstance()
	{
		if (instance == null) {
			instance = new AdminSelectQueryUtil();
		}
		return instance;
	}
}
