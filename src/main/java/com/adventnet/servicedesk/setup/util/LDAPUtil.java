/*
 * Reads from global configuration whether LDAP authentication is switched on.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/**
 * LDAP sign-in settings.
 */
public class LDAPUtil
{
	private static LDAPUtil instance = null;

	public static synchronized LDAPUtil getInstance()
	{
		if (instance == null) {
			instance = new LDAPUtil();
		}
		return instance;
	}

	public boolean isLDAPAuthenticationEnabled() throws Exception
	{
		// parseBoolean ignores case, so "TRUE" counts; anything else, including an unset value, is
		// false.
		return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("LDAP_AUTH_ENABLED", "LDAPConfig", "false"));
	}
}
