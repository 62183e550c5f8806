// Stand-in for the high-availability framework: HA is on only when the setting ha.enabled is true.
package com.zoho.mickey.ha;

import java.io.InputStream;
import java.util.Properties;

public class HAUtil
{
	public static boolean isHAEnabled()
	{
		Properties settings = new Properties();
		try(InputStream in = HAUtil.class.getResourceAsStream("/servicedesk.properties"))
		{
			if(in != null)
			{
				settings.load(in);
			}
		}
		catch(Exception e)
		{
			throw new IllegalStateException("Settings not read", e);
		}
		return Boolean.parseBoolean(settings.getProperty("ha.enabled", "false").trim());
	}
}
