package com.adventnet.servicedesk.software.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ComplianceCalculationUtil
{
	private static final Logger LOGGER = Logger.getLogger(ComplianceCalculationUtil.class.getName());
	private static ComplianceCalculationUtil instance = null;

	public static synchronized ComplianceCalculationUtil getInstance()
	{
		if (instance == null) {
			instance = new ComplianceCalculationUtil();
		}
		return instance;
	}
}
