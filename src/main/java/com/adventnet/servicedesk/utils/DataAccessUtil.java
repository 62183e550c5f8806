package com.adventnet.servicedesk.utils;

public class DataAccessUtil
{
	private static final DataAccessUtil INSTANCE = new DataAccessUtil();

	public static DataAccessUtil getInstance()
	{
		return INSTANCE;
	}
}
