package com.adventnet.servicedesk.admin.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public class CSVUtil
{
	private static final Logger LOGGER = Logger.getLogger(CSVUtil.class.getName());
	private static CSVUtil instance = null;

	public static synchronized CSVUtil getInstance()
	{
		if (instance == null) {
			instance = new CSVUtil();
		}
		return instance;
	}
}
