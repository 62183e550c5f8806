/*
 * Keeps one handshake key for the whole server. The first getInstance call reads the stored
 * setting and, when it is missing or empty, makes and stores a new key. Later calls return the
 * same object.
 */
package com.calvodex.servicedesk.actionplugin.util;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The handshake key this server gives the products it calls (action plugins such as AD management) so
 * that they can check the call comes from here: made once (32 random bytes, hex) and kept in the setting
 * HANDSHAKE_KEY (category ACTIONPLUGIN).
 */
public class HSKeyGenerator
{
	private static final Logger logger = Logger.getLogger(HSKeyGenerator.class.getName());
	private static HSKeyGenerator instance;
	private final String key;

	private HSKeyGenerator() throws Exception
	{
		String stored = GlobalConfigUtil.getInstance().getGlobalConfigValue("HANDSHAKE_KEY", "ACTIONPLUGIN");
		if (stored == null || stored.isEmpty()) {
			byte[] bytes = new byte[32];
			new SecureRandom().nextBytes(bytes);
			// The 32 bytes give 64 lowercase hex characters.
			stored = HexFormat.of().formatHex(bytes);
			GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("HANDSHAKE_KEY", "ACTIONPLUGIN", stored);
			logger.log(Level.INFO, "Handshake key created");
		}
		// A stored key is reused, so the key stays the same across restarts.
		key = stored;
	}

	public static synchronized HSKeyGenerator getInstance() throws Exception
	{
		// If the constructor throws, instance stays null and the next call tries again.
		if (instance == null) {
			instance = new HSKeyGenerator();
		}
		return instance;
	}

	public static String getKey() throws Exception
	{
		return getInstance().key;
	}
}
