package com.calvodex.mdh;

public class MDHLicense
{
	private static final MDHLicense INSTANCE = new MDHLicense();

	public static MDHLicense getInstance()
	{
		return INSTANCE;
	}
}
