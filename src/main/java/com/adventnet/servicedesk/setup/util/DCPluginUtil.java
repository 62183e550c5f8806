package com.adventnet.servicedesk.setup.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DCPluginUtil
{
	private static final Logger LOGGER = Logger.getLogger(DCPluginUtil.class.getName());
	private static DCPluginUtil instance = null;

	public static synchronized DCPluginUtil getInstance()
	{
		if (instance == null) {
			instance = new DCPluginUtil();
		}
		return instance;
	}
}
