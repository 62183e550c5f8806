package com.adventnet.servicedesk.utils;

public class StabilityGlobalConfigUtil
{
	private static final StabilityGlobalConfigUtil INSTANCE = new StabilityGlobalConfigUtil();

	public static StabilityGlobalConfigUtil getInstance()
	{
		return INSTANCE;
	}
}
