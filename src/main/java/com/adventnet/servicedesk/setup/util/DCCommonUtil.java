package com.adventnet.servicedesk.setup.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DCCommonUtil
{
	private static final Logger LOGGER = Logger.getLogger(DCCommonUtil.class.getName());
	private static DCCommonUtil instance = null;

	public static synchronized DCCommonUtil getInstance()
	{
		if (instance == null) {
			instance = new DCCommonUtil();
		}
		return instance;
	}
}
