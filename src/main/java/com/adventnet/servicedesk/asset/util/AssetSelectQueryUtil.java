package com.adventnet.servicedesk.asset.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AssetSelectQueryUtil
{
	private static final Logger LOGGER = Logger.getLogger(AssetSelectQueryUtil.class.getName());
	private static AssetSelectQueryUtil instance = null;

	public static synchronized AssetSelectQueryUtil getInstance()
	{
		if (instance == null) {
			instance = new AssetSelectQueryUtil();
		}
		return instance;
	}
}
