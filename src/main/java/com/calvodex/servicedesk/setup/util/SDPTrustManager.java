/*
 * Delegates every trust decision to a wrapped X509TrustManager and adds only a warning naming the
 * leaf certificate's subject when a server chain is refused.
 */
package com.calvodex.servicedesk.setup.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.X509TrustManager;

/**
 * Trust manager that checks server certificates against the key store's trust manager it wraps,
 * and logs the subject of a certificate chain it refuses.
 */
public class SDPTrustManager implements X509TrustManager
{
	private static final Logger logger = Logger.getLogger(SDPTrustManager.class.getName());
	private final X509TrustManager defaultTrustManager;

	public SDPTrustManager(X509TrustManager defaultTrustManager)
	{
		this.defaultTrustManager = defaultTrustManager;
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
	{
		// Client chains are passed straight through without logging.
		defaultTrustManager.checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
	{
		try {
			defaultTrustManager.checkServerTrusted(chain, authType);
		}
		catch (CertificateException ex) {
			// chain[0] is the server's own certificate; a null or empty chain logs null instead of
			// failing on the index.
			logger.log(Level.WARNING, "Server certificate not trusted : {0}", new Object[]{chain != null && chain.length > 0 ? chain[0].getSubjectX500Principal().getName() : null});
			// The same exception is rethrown, so the handshake fails exactly as it would without
			// the wrapper.
			throw ex;
		}
	}

	@Override
	public X509Certificate[] getAcceptedIssuers()
	{
		return defaultTrustManager.getAcceptedIssuers();
	}
}
