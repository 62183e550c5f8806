/*
 * Passes on the web address scheme that ServiceDeskUtil holds for this server.
 */
package com.adventnet.servicedesk.server.utils;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * How browsers reach this server.
 */
public class SDClientUtil
{
	/** The scheme (http or https) of this server's web address. */
	public static String getRequestScheme()
	{
		return ServiceDeskUtil.getInstance().getScheme();
	}
}
