package com.adventnet.servicedesk.util;

public class TimeZoneUtil
{
	private static final TimeZoneUtil INSTANCE = new TimeZoneUtil();

	public static TimeZoneUtil getInstance()
	{
		return INSTANCE;
	}
}
