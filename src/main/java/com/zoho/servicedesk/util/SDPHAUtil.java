package com.zoho.servicedesk.util;

public class SDPHAUtil
{
	private static final SDPHAUtil INSTANCE = new SDPHAUtil();

	public static SDPHAUtil getInstance()
	{
		return INSTANCE;
	}
}
