package com.adventnet.servicedesk.setup.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ADUtil
{
	private static final Logger LOGGER = Logger.getLogger(ADUtil.class.getName());
	private static ADUtil instance = null;

	public static synchronized ADUtil getInstance()
	{
		if (instance == null) {
			instance = new ADUtil();
		}
		return instance;
	}
}
