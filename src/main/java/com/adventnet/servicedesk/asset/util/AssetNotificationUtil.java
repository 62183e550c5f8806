package com.adventnet.servicedesk.asset.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AssetNotificationUtil
{
	private static final Logger LOGGER = Logger.getLogger(AssetNotificationUtil.class.getName());
	private static AssetNotificationUtil instance = null;

	public static synchronized AssetNotificationUtil getInstance()
	{
		if (instance == null) {
			instance = new AssetNotificationUtil();
		}
		return instance;
	}
}
