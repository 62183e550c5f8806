package com.adventnet.servicedesk.asset.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public class XMLUtil
{
	private static final Logger LOGGER = Logger.getLogger(XMLUtil.class.getName());
	private static XMLUtil instance = null;

	public static synchronized XMLUtil getInstance()
	{
		if (instance == null) {
			instance = new XMLUtil();
		}
		return instance;
	}
}
