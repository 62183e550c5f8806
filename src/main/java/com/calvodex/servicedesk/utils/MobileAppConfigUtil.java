/*
 * Reads mobile app settings as a JSON section fetched from GlobalConfig on every call. The
 * security helpers all read SECURITY_SETTINGS with opt getters, so a missing key gives false or
 * zero rather than an error. getSecurityPropsForMobileApp assembles the subset the app may see
 * before login.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import org.json.JSONObject;

/**
 * Settings of the mobile app, kept as one JSON object per section in GlobalConfig (category MOBILE_APP,
 * parameter = section name, e.g. SECURITY_SETTINGS).
 */
public class MobileAppConfigUtil
{
	public static JSONObject getMobileAppConfigurationsAsJson(String section) throws Exception
	{
		String value = GlobalConfigUtil.getInstance().getGlobalConfigValue(section, "MOBILE_APP");
		// A missing or blank value becomes an empty object, so callers' opt lookups fall back to
		// their defaults instead of failing to parse.
		return value == null || value.trim().isEmpty() ? new JSONObject() : new JSONObject(value);
	}

	/** Sign-in through the identity provider before the app's login (pre-authentication) needs an OAuth credential. */
	public static boolean isPreAuthEnabled() throws Exception
	{
		JSONObject security = getMobileAppConfigurationsAsJson("SECURITY_SETTINGS");
		// The flag alone is not enough: pre-auth counts as on only when a pre_auth_cred_id is also
		// stored.
		return security.optBoolean("pre_auth_enabled") && security.has("pre_auth_cred_id");
	}

	public static boolean isMobileAppSessionTimeoutEnabled() throws Exception
	{
		return getMobileAppConfigurationsAsJson("SECURITY_SETTINGS").optBoolean("session_timeout_enabled");
	}

	public static long mobileAppSessionTimeoutInMins() throws Exception
	{
		return getMobileAppConfigurationsAsJson("SECURITY_SETTINGS").optLong("session_timeout_in_mins", 0L);
	}

	/** What the app must know of the security settings before login (no credential ids). */
	public static JSONObject getSecurityPropsForMobileApp() throws Exception
	{
		JSONObject security = getMobileAppConfigurationsAsJson("SECURITY_SETTINGS");
		JSONObject props = new JSONObject();
		props.put("pre_auth_enabled", isPreAuthEnabled());
		props.put("session_timeout_enabled", security.optBoolean("session_timeout_enabled"));
		props.put("session_timeout_in_mins", security.optLong("session_timeout_in_mins", 0L));
		props.put("two_factor_auth_enabled", security.optBoolean("two_factor_auth_enabled"));
		return props;
	}
}
