/*
 * Reads the security.fips.mode flag once, when the class loads, from servicedesk.properties on the
 * classpath. A missing file or a read error leaves the flag false, so FIPS checks are skipped.
 * isFIPSModeEnabled only reports the stored flag, while validateFIPSMode throws to stop start-up
 * when the first security provider's name lacks "FIPS".
 */
package com.calvodex.servicedesk.utils;

import java.io.InputStream;
import java.security.Provider;
import java.security.Security;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * FIPS mode: the setting security.fips.mode=true (servicedesk.properties) asks that only FIPS validated
 * cryptography is used; the server must then run with a FIPS security provider installed.
 */
public class FIPSUtil
{
	private static final Logger logger = Logger.getLogger(FIPSUtil.class.getName());
	private static final FIPSUtil INSTANCE = new FIPSUtil();
	private static final boolean FIPS_MODE = readSetting();

	public static FIPSUtil getInstance()
	{
		return INSTANCE;
	}

	private static boolean readSetting()
	{
		Properties props = new Properties();
		try (InputStream in = FIPSUtil.class.getResourceAsStream("/servicedesk.properties")) {
			if (in != null) {
				props.load(in);
			}
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "Cannot read servicedesk.properties", e);
		}
		// Parsing ignores case after trimming, so " TRUE " turns FIPS mode on, while "yes" or an
		// absent key leaves it off.
		return Boolean.parseBoolean(props.getProperty("security.fips.mode", "false").trim());
	}

	public static boolean isFIPSModeEnabled()
	{
		return FIPS_MODE;
	}

	/** In FIPS mode the first security provider must be a FIPS one; otherwise the start stops. */
	public void validateFIPSMode() throws Exception
	{
		if (!FIPS_MODE) {
			return;
		}
		Provider[] providers = Security.getProviders();
		if (providers.length == 0 || !providers[0].getName().toUpperCase().contains("FIPS")) {
			throw new IllegalStateException("FIPS mode is set but the first security provider is not a FIPS provider: " + (providers.length > 0 ? providers[0].getName() : "none"));
		}
		logger.log(Level.INFO, "FIPS mode with provider {0}", providers[0].getName());
	}
}
