package com.adventnet.servicedesk.setup.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LDAPUtil
{
	private static final Logger LOGGER = Logger.getLogger(LDAPUtil.class.getName());
	private static LDAPUtil instance = null;

	public static synchronized LDAPUtil getInstance()
	{
		if (instance == null) {
			instance = new LDAPUtil();
		}
		return instance;
	}
}
