package com.adventnet.servicedesk.authentication.internal;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LoginUtil
{
	private static final Logger LOGGER = Logger.getLogger(LoginUtil.class.getName());
	private static LoginUtil instance = null;

	public static synchronized LoginUtil getInstance()
	{
		if (instance == null) {
			instance = new LoginUtil();
		}
		return instance;
	}
}
