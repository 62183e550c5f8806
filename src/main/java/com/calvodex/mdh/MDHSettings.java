package com.calvodex.mdh;

public class MDHSettings
{
	private static final MDHSettings INSTANCE = new MDHSettings();

	public static MDHSettings getInstance()
	{
		return INSTANCE;
	}
}
