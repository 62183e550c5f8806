package com.adventnet.servicedesk.setup.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ResourceStateInfoUtil
{
	private static final Logger LOGGER = Logger.getLogger(ResourceStateInfoUtil.class.getName());
	private static ResourceStateInfoUtil instance = null;

	public static synchronized ResourceStateInfoUtil getInstance()
	{
		if (instance == null) {
			instance = new ResourceStateInfoUtil();
		}
		return instance;
	}
}
