/*
 * Reads the key store path, password and type from servicedesk.properties on the classpath, opens
 * that store and reports how many whole days remain before its first X.509 certificate expires. A
 * second getter reads from the global settings how early the renewal notice should start. Both
 * methods run on one shared instance and keep no state between calls, so every call reloads the
 * properties and the store.
 */
package com.calvodex.servicedesk.ssl.util;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The server's own SSL certificate: the key store named by the settings ssl.keystore.path,
 * ssl.keystore.password and ssl.keystore.type (servicedesk.properties), and the renewal notice before it
 * expires.
 */
public class ImportSSLUtil
{
	private static final Logger logger = Logger.getLogger(ImportSSLUtil.class.getName());
	private static final ImportSSLUtil INSTANCE = new ImportSSLUtil();

	public static ImportSSLUtil getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Days until the first certificate of the server's key store expires (negative once expired); without a
	 * key store (plain http) nothing expires and Integer.MAX_VALUE is returned.
	 */
	public int fetchNumberofDaysToExpiry() throws Exception
	{
		Properties props = new Properties();
		// A missing resource is not an error: the properties stay empty, the path setting is
		// absent, and the method returns Integer.MAX_VALUE below.
		try (InputStream in = ImportSSLUtil.class.getResourceAsStream("/servicedesk.properties")) {
			if (in != null) {
				props.load(in);
			}
		}
		String path = props.getProperty("ssl.keystore.path", "").trim();
		if (path.isEmpty()) {
			return Integer.MAX_VALUE;
		}
		// The type defaults to PKCS12; an unknown type, a wrong password or an unreadable file
		// makes these calls throw to the caller.
		KeyStore store = KeyStore.getInstance(props.getProperty("ssl.keystore.type", "PKCS12").trim());
		try (InputStream in = new FileInputStream(path)) {
			store.load(in, props.getProperty("ssl.keystore.password", "").toCharArray());
		}
		// Only the first alias that holds an X.509 certificate counts, in the order the store
		// enumerates its aliases, so with several entries the answer depends on that order.
		for (Enumeration<String> aliases = store.aliases(); aliases.hasMoreElements();) {
			Certificate cert = store.getCertificate(aliases.nextElement());
			if (cert instanceof X509Certificate) {
				long left = ((X509Certificate) cert).getNotAfter().getTime() - System.currentTimeMillis();
				// toDays truncates toward zero: 36 hours left gives 1, and 12 hours past expiry
				// gives 0 rather than -1.
				return (int) TimeUnit.MILLISECONDS.toDays(left);
			}
		}
		logger.log(Level.WARNING, "No certificate in {0}", path);
		return Integer.MAX_VALUE;
	}

	/** The renewal notice starts this many days before expiry: setting SSL_RENEWAL_THRESHOLD_DAYS (category SSL), 30 when unset. */
	public int getSSLRenewalThresholdInDays() throws Exception
	{
		String value = GlobalConfigUtil.getInstance().getGlobalConfigValue("SSL_RENEWAL_THRESHOLD_DAYS", "SSL");
		// Blanks around the number are trimmed, but a non-numeric value makes parseInt throw
		// NumberFormatException instead of falling back to 30.
		return value == null || value.trim().isEmpty() ? 30 : Integer.parseInt(value.trim());
	}
}
