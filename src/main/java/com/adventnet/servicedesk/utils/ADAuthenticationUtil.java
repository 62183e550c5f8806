package com.adventnet.servicedesk.utils;

public class ADAuthenticationUtil
{
	private static final ADAuthenticationUtil INSTANCE = new ADAuthenticationUtil();

	public static ADAuthenticationUtil getInstance()
	{
		return INSTANCE;
	}
}
