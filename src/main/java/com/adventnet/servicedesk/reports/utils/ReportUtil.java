package com.adventnet.servicedesk.reports.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ReportUtil
{
	private static final Logger LOGGER = Logger.getLogger(ReportUtil.class.getName());
	private static ReportUtil instance = null;

	public static synchronized ReportUtil getInstance()
	{
		if (instance == null) {
			instance = new ReportUtil();
		}
		return instance;
	}
}
