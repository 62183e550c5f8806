package com.adventnet.servicedesk.asset.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ExportImportUtil
{
	private static final Logger LOGGER = Logger.getLogger(ExportImportUtil.class.getName());
	private static ExportImportUtil instance = null;

	public static synchronized ExportImportUtil getInstance()
	{
		if (instance == null) {
			instance = new ExportImportUtil();
		}
		return instance;
	}
}
