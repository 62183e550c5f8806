package com.adventnet.servicedesk.utils;

public class ErrorLogUtil
{
	private static final ErrorLogUtil INSTANCE = new ErrorLogUtil();

	public static ErrorLogUtil getInstance()
	{
		return INSTANCE;
	}
}
