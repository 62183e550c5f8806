package com.calvodex.mdh;

public class MDHUsers
{
	private static final MDHUsers INSTANCE = new MDHUsers();

	public static MDHUsers getInstance()
	{
		return INSTANCE;
	}
}
