package com.adventnet.servicedesk.asset.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public class VendorServicesUtil
{
	private static final Logger LOGGER = Logger.getLogger(VendorServicesUtil.class.getName());
	private static VendorServicesUtil instance = null;

	public static synchronized VendorServicesUtil getInstance()
	{
		if (instance == null) {
			instance = new VendorServicesUtil();
		}
		return instance;
	}
}
