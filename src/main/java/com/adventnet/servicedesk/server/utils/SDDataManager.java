package com.adventnet.servicedesk.server.utils;

public class SDDataManager
{
	private static final SDDataManager INSTANCE = new SDDataManager();

	public static SDDataManager getInstance()
	{
		return INSTANCE;
	}
}
