package com.adventnet.servicedesk.utils;

public class ResourcesUtil
{
	private static final ResourcesUtil INSTANCE = new ResourcesUtil();

	public static ResourcesUtil getInstance()
	{
		return INSTANCE;
	}
}
