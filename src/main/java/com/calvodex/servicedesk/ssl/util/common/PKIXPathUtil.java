/*
 * Keeps one PKCS12 trust store file per module and builds TLS socket factories from it. Every
 * method finds the file through getTrustStoreFile, so all of them agree on its location.
 * addorUpdateCustomTrustStoreForModule reads a server's chain through a recording trust manager
 * and writes it into the store. getHandshakeStatus then tests a connection with that store or with
 * the JDK defaults, and the classifier turns a failure's cause chain into an ErrorCode. Each call
 * reads or rewrites the whole store file, and there is no locking between callers.
 */
package com.calvodex.servicedesk.ssl.util.common;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.servicedesk.utils.FIPSUtil;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.cert.CertPathValidatorException;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import org.json.JSONObject;

/**
 * Trust for servers whose certificate the JDK's trusted roots do not vouch for (self-signed or private CA):
 * per module (e.g. DCAPIChannel) a trust store conf/truststores/MODULE.p12 under the server folder holds
 * the certificates the administrator accepted from that server.
 */
public class PKIXPathUtil
{
	private static final Logger logger = Logger.getLogger(PKIXPathUtil.class.getName());
	private static final PKIXPathUtil INSTANCE = new PKIXPathUtil();
	/**
	 * Every module's store is protected by this same fixed password; loading and saving must use
	 * it alike, or existing files can no longer be opened.
	 */
	private static final char[] STORE_PASSWORD = "truststore".toCharArray();

	/**
	 * Result of checkForSSLHandshakeExceptionInFIPSMode: PKIX_FAILED for an untrusted certificate
	 * path, HANDSHAKE_FAILED for any other handshake sign, UNKNOWN_ERROR for everything else.
	 */
	public enum ErrorCode
	{
		PKIX_FAILED, HANDSHAKE_FAILED, UNKNOWN_ERROR
	}

	public static PKIXPathUtil getInstance()
	{
		return INSTANCE;
	}

	private File getTrustStoreFile(String module)
	{
		// Any character other than a letter, digit, underscore or hyphen becomes an underscore, so
		// "DC API/1" maps to DC_API_1.p12 and stays inside the truststores folder; distinct names
		// can map to the same file. The root directory is concatenated as is, so it has to end
		// with a separator.
		return new File(SDDataManager.getInstance().getRootDir() + "conf" + File.separator + "truststores" + File.separator + module.replaceAll("[^A-Za-z0-9_-]", "_") + ".p12");
	}

	public boolean isCustomTrustStoreConfigured(String module)
	{
		return getTrustStoreFile(module).isFile();
	}

	private KeyStore loadTrustStore(String module) throws Exception
	{
		KeyStore store = KeyStore.getInstance("PKCS12");
		File file = getTrustStoreFile(module);
		// With no file yet, an empty store is returned, so callers can add entries and save it as
		// a new file.
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				store.load(in, STORE_PASSWORD);
			}
		}
		else {
			store.load(null, STORE_PASSWORD);
		}
		return store;
	}

	/** A socket factory that trusts the certificates in the module's trust store. */
	public SSLSocketFactory getSocketFactoryForModule(String module) throws Exception
	{
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// Only the certificates in the module's store are trusted by this factory; the JDK's
		// default roots are not added to it.
		tmf.init(loadTrustStore(module));
		SSLContext context = SSLContext.getInstance("TLS");
		// Null key managers and a null random source leave those choices to the provider's
		// defaults.
		context.init(null, tmf.getTrustManagers(), null);
		return context.getSocketFactory();
	}

	/**
	 * Tries a TLS handshake with the server, trusting the module's store when one is given and configured,
	 * else the JDK's roots: {"status": "success"}, or failed with type warning and code 4001 when the
	 * certificate path is not trusted, or type failed and code 4000 for any other failure.
	 */
	public JSONObject getHandshakeStatus(String host, int port, String module)
	{
		JSONObject status = new JSONObject();
		try {
			// A module is used only when its store file exists; a module without a file falls back
			// to the JDK default factory instead of failing.
			SSLSocketFactory factory = module != null && isCustomTrustStoreConfigured(module) ? getSocketFactoryForModule(module) : (SSLSocketFactory) SSLSocketFactory.getDefault();
			try (SSLSocket socket = (SSLSocket) factory.createSocket(host, port)) {
				// The 15-second read timeout bounds the wait for the handshake; the connect done
				// inside createSocket is given no timeout here.
				socket.setSoTimeout(15000);
				socket.startHandshake();
			}
			status.put("status", "success");
		}
		catch (Exception e) {
			// Example: an exception caused by a CertPathValidatorException gives type warning and
			// code 4001, while a read timeout gives failed and 4000; the message becomes the text
			// "null" when the exception has none.
			boolean pkix = checkForSSLHandshakeExceptionInFIPSMode(e) == ErrorCode.PKIX_FAILED;
			status.put("status", "failed").put("type", pkix ? "warning" : "failed").put("code", pkix ? "4001" : "4000").put("message", String.valueOf(e.getMessage()));
		}
		return status;
	}

	/** The certificate chain the server presents, read without trusting it. */
	private X509Certificate[] fetchServerChain(String host, int port) throws Exception
	{
		// A one-element array lets the anonymous trust manager store the chain through a final
		// local variable.
		final X509Certificate[][] chain = new X509Certificate[1][];
		TrustManager recorder = new X509TrustManager()
		{
			public void checkClientTrusted(X509Certificate[] certs, String authType)
			{
			}

			// The chain is recorded and accepted without checks, so the handshake completes and
			// the certificates can be read whether or not they are trusted.
			public void checkServerTrusted(X509Certificate[] certs, String authType)
			{
				chain[0] = certs;
			}

			public X509Certificate[] getAcceptedIssuers()
			{
				return new X509Certificate[0];
			}
		};
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, new TrustManager[]{recorder}, null);
		try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket(host, port)) {
			socket.setSoTimeout(15000);
			socket.startHandshake();
		}
		// This covers a handshake that ends without ever calling checkServerTrusted.
		if (chain[0] == null || chain[0].length == 0) {
			throw new IllegalStateException("No certificate from " + host + ":" + port);
		}
		return chain[0];
	}

	/**
	 * Puts the server's certificates into the module's trust store (a new store when isNew, else added to
	 * the one there) under the alias given or host_port; the accepted subjects go into paramMap when given.
	 */
	public void addorUpdateCustomTrustStoreForModule(String module, String host, int port, boolean isNew, String alias, JSONObject paramMap) throws Exception
	{
		X509Certificate[] chain = fetchServerChain(host, port);
		// With isNew, the entries of any existing file are dropped, because the fresh store
		// replaces the file when it is saved.
		KeyStore store = isNew ? KeyStore.getInstance("PKCS12") : loadTrustStore(module);
		if (isNew) {
			store.load(null, STORE_PASSWORD);
		}
		// Entries are named prefix_index: host h on port 8443 gives h_8443_0 for the server's
		// certificate and h_8443_1, h_8443_2 for its issuers. The same prefix overwrites those
		// indices again, but higher indices left from a longer earlier chain remain.
		String prefix = alias != null ? alias : host + "_" + port;
		for (int i = 0; i < chain.length; i++) {
			store.setCertificateEntry(prefix + "_" + i, chain[i]);
		}
		File file = getTrustStoreFile(module);
		// Creates the truststores folder on first use; the write below truncates the file and
		// rewrites all of it.
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			store.store(out, STORE_PASSWORD);
		}
		if (paramMap != null) {
			// The subject and the expiry (epoch milliseconds) are taken from chain[0], the
			// server's own certificate.
			paramMap.put("certificate_subject", chain[0].getSubjectX500Principal().getName());
			paramMap.put("certificate_expiry", chain[0].getNotAfter().getTime());
		}
		logger.log(Level.INFO, "Trust store of {0} now trusts {1} from {2}:{3}", new Object[]{module, chain[0].getSubjectX500Principal(), host, port});
	}

	public void removeCustomTrustStore(String module, String alias, JSONObject paramMap) throws Exception
	{
		File file = getTrustStoreFile(module);
		// Without an alias the whole store file is deleted; a file that does not exist is not an
		// error.
		if (alias == null) {
			if (file.isFile() && !file.delete()) {
				throw new IllegalStateException("Cannot delete " + file);
			}
		}
		else {
			KeyStore store = loadTrustStore(module);
			for (java.util.Enumeration<String> e = store.aliases(); e.hasMoreElements();) {
				String name = e.nextElement();
				// Removes every entry written under this prefix (alias_0, alias_1, ...). An alias
				// that is a prefix of another, such as a and a_b, also removes the other's
				// entries, because a_b_0 starts with a_.
				if (name.startsWith(alias + "_")) {
					store.deleteEntry(name);
				}
			}
			// The store is rewritten even when no entry matched.
			try (OutputStream out = new FileOutputStream(file)) {
				store.store(out, STORE_PASSWORD);
			}
		}
		if (paramMap != null) {
			paramMap.put("truststore_removed", module);
		}
		logger.log(Level.INFO, "Trust store of {0} removed", module);
	}

	public void removeCustomTrustStore(String module, JSONObject paramMap) throws Exception
	{
		removeCustomTrustStore(module, null, paramMap);
	}

	/** What kind of TLS failure the exception (or one of its causes) is. */
	public ErrorCode checkForSSLHandshakeExceptionInFIPSMode(Exception exception)
	{
		boolean handshake = false;
		// Walks the cause chain from the outermost exception. A PKIX sign at any level wins over a
		// handshake sign, so an SSLHandshakeException that wraps a certificate path failure gives
		// PKIX_FAILED.
		for (Throwable t = exception; t != null; t = t.getCause()) {
			// String.valueOf turns a null message into "null", so the contains checks never see
			// null.
			String message = String.valueOf(t.getMessage());
			if (t instanceof CertPathValidatorException || t.getClass().getName().endsWith("SunCertPathBuilderException") || message.contains("PKIX") || message.contains("unable to find valid certification path")) {
				return ErrorCode.PKIX_FAILED;
			}
			if (t instanceof SSLHandshakeException || message.contains("handshake")) {
				handshake = true;
			}
			if (t.getCause() == t) {
				break;
			}
		}
		return handshake ? ErrorCode.HANDSHAKE_FAILED : ErrorCode.UNKNOWN_ERROR;
	}

	/** In FIPS mode, whether the exception is a TLS failure other than the code given; optionally logged. */
	public boolean detectSSLHandshakeErrorFIPS(ErrorCode notThis, boolean log, Exception exception)
	{
		// Outside FIPS mode the answer is always false, whatever the exception.
		if (!FIPSUtil.isFIPSModeEnabled()) {
			return false;
		}
		ErrorCode code = checkForSSLHandshakeExceptionInFIPSMode(exception);
		if (log) {
			logger.log(Level.INFO, "TLS failure in FIPS mode: {0}", code);
		}
		// Example: with notThis PKIX_FAILED, a handshake failure gives true and a PKIX failure
		// gives false; a non-TLS exception classifies as UNKNOWN_ERROR and so also gives true.
		return code != notThis;
	}
}
