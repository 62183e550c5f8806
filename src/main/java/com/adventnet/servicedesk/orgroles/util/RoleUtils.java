package com.adventnet.servicedesk.orgroles.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public class RoleUtils
{
	private static final Logger LOGGER = Logger.getLogger(RoleUtils.class.getName());
	private static RoleUtils instance = null;

	public static synchronized RoleUtils getInstance()
	{
		if (instance == null) {
			instance = new RoleUtils();
		}
		return instance;
	}
}
