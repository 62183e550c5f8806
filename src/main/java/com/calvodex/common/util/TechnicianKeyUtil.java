package com.calvodex.common.util;

public class TechnicianKeyUtil
{
	private static final TechnicianKeyUtil INSTANCE = new TechnicianKeyUtil();

	public static TechnicianKeyUtil getInstance()
	{
		return INSTANCE;
	}
}
