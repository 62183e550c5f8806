/*
 * Returns the pre-authentication callback address from the mobile app's SECURITY_SETTINGS, or the
 * built-in app scheme when that setting is absent.
 */
package com.calvodex.servicedesk.utils;

/**
 * The mobile app's own addresses.
 */
public class MobileAppUtil
{
	/**
	 * Where the pre-authentication result is sent back to the app: the setting pre_auth_endpoint of the
	 * mobile app's SECURITY_SETTINGS, else the app's URL scheme.
	 */
	public static String getAppPreAuthEndpoint() throws Exception
	{
		return MobileAppConfigUtil.getMobileAppConfigurationsAsJson("SECURITY_SETTINGS").optString("pre_auth_endpoint", "sdpmobileapp://preauth");
	}
}
