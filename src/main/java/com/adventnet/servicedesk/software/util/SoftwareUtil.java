package com.adventnet.servicedesk.software.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SoftwareUtil
{
	private static final Logger LOGGER = Logger.getLogger(SoftwareUtil.class.getName());
	private static SoftwareUtil instance = null;

	public static synchronized SoftwareUtil getInstance()
	{
		if (instance == null) {
			instance = new SoftwareUtil();
		}
		return instance;
	}
}
