package com.adventnet.servicedesk.asset.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AuditUtil
{
	private static final Logger LOGGER = Logger.getLogger(AuditUtil.class.getName());
	private static AuditUtil instance = null;

	public static synchronized AuditUtil getInstance()
	{
		if (instance == null) {
			instance = new AuditUtil();
		}
		return instance;
	}
}
