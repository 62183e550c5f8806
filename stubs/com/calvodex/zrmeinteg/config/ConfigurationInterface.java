// Stand-in for the reports-integration settings: the integration's details (DBID, URL, EmailID, ZROP) kept in memory; none stored means not configured.
package com.calvodex.zrmeinteg.config;

import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class ConfigurationInterface
{
	private static final ConfigurationInterface INSTANCE = new ConfigurationInterface();
	static final Map<String, String> CONFIG = new ConcurrentHashMap<>();
	private final Properties properties = new Properties();

	private ConfigurationInterface()
	{
		try(InputStream in = ConfigurationInterface.class.getResourceAsStream("/servicedesk.properties"))
		{
			if(in != null)
			{
				properties.load(in);
			}
		}
		catch(Exception e)
		{
			throw new IllegalStateException("Settings not read", e);
		}
	}

	public static ConfigurationInterface getInstance()
	{
		return INSTANCE;
	}

	/** A stored detail of the integration; null when it is not configured. */
	public static String getConfigDetails(String key)
	{
		return CONFIG.get(key);
	}

	/** A reports-server property from the setting zrmeinteg.<name>; null when not set. */
	public String getPropertyValue(String name)
	{
		return properties.getProperty("zrmeinteg." + name);
	}

	/** The address users open for the given report server address (the same server here). */
	public String getZohoAnalyticsClientURL(String serverUrl)
	{
		return serverUrl;
	}

	public boolean getZRIntegrationStatus()
	{
		return getConfigDetails("DBID") != null;
	}
}
