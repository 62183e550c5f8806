/*
 * Reports whether the DC integration is active and its plugin mode is on, by combining the
 * integration registry with the stored DC_PLUGIN_MODE value.
 */
package com.adventnet.servicedesk.setup.util;

import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;

/**
 * Whether the DC endpoint-management server is integrated and its plugin mode is on.
 */
public class DCPluginUtil
{
	private static DCPluginUtil instance = null;

	public static synchronized DCPluginUtil getInstance()
	{
		if (instance == null) {
			instance = new DCPluginUtil();
		}
		return instance;
	}

	public boolean isDCSeverAndPluginEnabled() throws Exception
	{
		// The mode must be exactly "true"; an unset mode reads as "false".
		return IntegrationUtil.getInstance().isMEAppIntegrated(DCBundlingUtil.UEM_PRODUCTS) && "true".equals(DCCommonUtil.getInstance().getDCPluginOption());
	}
}
