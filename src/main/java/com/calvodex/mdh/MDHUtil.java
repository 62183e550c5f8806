package com.calvodex.mdh;

public class MDHUtil
{
	private static final MDHUtil INSTANCE = new MDHUtil();

	public static MDHUtil getInstance()
	{
		return INSTANCE;
	}
}
