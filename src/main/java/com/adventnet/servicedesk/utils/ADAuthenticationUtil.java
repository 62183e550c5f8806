/*
 * Reads AD_AUTH_ENABLED from the ADConfig GlobalConfig category as a boolean. It gives false both
 * when the value is unset and when the read throws.
 */
package com.adventnet.servicedesk.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Whether users sign in against their Windows domain (AD authentication, GlobalConfig ADConfig/AD_AUTH_ENABLED,
 * saved with the AD settings).
 */
public class ADAuthenticationUtil
{
	private static final Logger LOGGER = Logger.getLogger(ADAuthenticationUtil.class.getName());
	private static final ADAuthenticationUtil INSTANCE = new ADAuthenticationUtil();

	public static ADAuthenticationUtil getInstance()
	{
		return INSTANCE;
	}

	public boolean isADAuthenticationEnabled()
	{
		try
		{
			// parseBoolean gives true only for "true" in any case, so any other stored text counts
			// as disabled.
			return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("AD_AUTH_ENABLED", "ADConfig", "false"));
		}
		catch(Exception e)
		{
			LOGGER.log(Level.WARNING, "Unable to read the AD authentication setting", e);
			return false;
		}
	}
}
