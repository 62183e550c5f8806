package com.adventnet.servicedesk.common;

public class LocaleUtil
{
	private static final LocaleUtil INSTANCE = new LocaleUtil();

	public static LocaleUtil getInstance()
	{
		return INSTANCE;
	}
}
