package com.calvodex.common.util;

public class IntegrationKeyUtil
{
	private static final IntegrationKeyUtil INSTANCE = new IntegrationKeyUtil();

	public static IntegrationKeyUtil getInstance()
	{
		return INSTANCE;
	}
}
