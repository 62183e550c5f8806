package com.adventnet.servicedesk.server.utils;

public class PortCheckerUtil
{
	private static final PortCheckerUtil INSTANCE = new PortCheckerUtil();

	public static PortCheckerUtil getInstance()
	{
		return INSTANCE;
	}
}
