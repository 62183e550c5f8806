// Stand-in for the custom-function (deluge) integration: keeps in memory the integration function metadata loaded from the directory named by the setting deluge.integration.dir (none: no functions).
package com.calvodex.deluge.integration;

import java.io.File;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CFIntegTaskConfigProvider
{
	private static final Logger LOGGER = Logger.getLogger(CFIntegTaskConfigProvider.class.getName());
	/** Function name to its metadata file. */
	private static final Map<String, File> FUNCTIONS = new ConcurrentHashMap<>();
	private static volatile boolean loaded;

	/** Loads the function metadata; with reload, again even when it was loaded before. */
	public static synchronized void loadIntegrationFunctionMeta(boolean reload)
	{
		if(loaded && !reload)
		{
			return;
		}
		FUNCTIONS.clear();
		Properties settings = new Properties();
		try(InputStream in = CFIntegTaskConfigProvider.class.getResourceAsStream("/servicedesk.properties"))
		{
			if(in != null)
			{
				settings.load(in);
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.WARNING, "Settings not read", e);
		}
		File[] files = new File(settings.getProperty("deluge.integration.dir", "")).listFiles((d, n) -> n.endsWith(".json"));
		for(File f : files == null ? new File[0] : files)
		{
			FUNCTIONS.put(f.getName().substring(0, f.getName().length() - 5), f);
		}
		loaded = true;
		LOGGER.log(Level.INFO, "Integration functions loaded: {0}", FUNCTIONS.keySet());
	}
}
