/*
 * Loads servicedesk.properties from the class path once, when the shared instance is built, and
 * answers installation facts from it. Each getter goes through getProperty, where a system
 * property of the same key wins over the file; the rebrand methods read only the file's keys.
 * Folder getters always return paths ending with a separator.
 */
package com.adventnet.servicedesk.server.utils;

import java.io.File;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The build facts and folders of this installation, from servicedesk.properties on the class path:
 * product name, build and release numbers, server home and conf folder, demo and rebrand settings
 * ("rebrand.NAME.attribute=value" lines).
 */
public class SDDataManager
{
	private static final Logger LOGGER = Logger.getLogger(SDDataManager.class.getName());
	private static final SDDataManager INSTANCE = new SDDataManager();
	private final Properties props = new Properties();

	private SDDataManager()
	{
		// An absent file leaves the properties empty, and a read error is logged, not thrown.
		// Every later lookup then relies on system properties alone.
		try(InputStream in = SDDataManager.class.getClassLoader().getResourceAsStream("servicedesk.properties"))
		{
			if(in != null)
			{
				props.load(in);
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Unable to read servicedesk.properties", e);
		}
	}

	public static SDDataManager getInstance()
	{
		return INSTANCE;
	}

	public String getProperty(String key)
	{
		// The file's value is only the default; e.g. a build.number system property given at
		// start-up replaces the file's build.number.
		return System.getProperty(key, props.getProperty(key));
	}

	public String getProductName()
	{
		return getProperty("product.name");
	}

	public String getBuildNumber()
	{
		return getProperty("build.number");
	}

	public String getReleaseNumber()
	{
		return getProperty("release.number");
	}

	/** The server home folder, ending with a separator. */
	public String getRootDir()
	{
		String home = getProperty("server.home");
		if(home == null || home.trim().isEmpty())
		{
			// A blank or unset server.home falls back to the process's working folder.
			home = System.getProperty("user.dir");
		}
		return home.endsWith(File.separator) ? home : home + File.separator;
	}

	public String getConfDir()
	{
		String conf = getProperty("conf.dir");
		if(conf == null || conf.trim().isEmpty())
		{
			return getRootDir() + "conf" + File.separator;
		}
		// e.g. conf.dir "/data/conf" becomes "/data/conf/"; when unset, the root folder plus
		// "conf" is used.
		return conf.endsWith(File.separator) ? conf : conf + File.separator;
	}

	public boolean isDemoBuild()
	{
		// True only for "true" in any case; unset gives false.
		return Boolean.parseBoolean(getProperty("demo.build"));
	}

	public boolean isRebranded()
	{
		// Looks at file keys only, so a rebrand system property does not count.
		return props.stringPropertyNames().stream().anyMatch(k -> k.startsWith("rebrand."));
	}

	/** The attributes of one rebrand entry (e.g. HEADERLOGO: value), or null when it is not set. */
	public Hashtable getRebrandProperties(String name)
	{
		Hashtable values = new Hashtable();
		String prefix = "rebrand." + name + ".";
		for(String key : props.stringPropertyNames())
		{
			if(key.startsWith(prefix))
			{
				// The prefix is cut off, so with name Login the key rebrand.Login.HEADERLOGO is
				// stored as HEADERLOGO.
				values.put(key.substring(prefix.length()), props.getProperty(key));
			}
		}
		return values.isEmpty() ? null : values;
	}
}
