package com.adventnet.servicedesk.common;

public class StringUtil
{
	private static final StringUtil INSTANCE = new StringUtil();

	public static StringUtil getInstance()
	{
		return INSTANCE;
	}
}
