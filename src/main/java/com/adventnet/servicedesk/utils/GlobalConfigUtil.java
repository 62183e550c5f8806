package com.adventnet.servicedesk.utils;

public class GlobalConfigUtil
{
	private static final GlobalConfigUtil INSTANCE = new GlobalConfigUtil();

	public static GlobalConfigUtil getInstance()
	{
		return INSTANCE;
	}
}
