/*
 * Singleton of security helpers. Browsers encrypt secrets with a server RSA key pair that
 * getRSAPrivateKey creates on first use, stores Base64 in GlobalConfig and caches. getRSAPublicKey
 * calls it first so the public key exists before it is read, and decryptAES unwraps an
 * RSA-encrypted AES key and IV before decrypting the payload. The remaining helpers stand alone: a
 * CSP nonce per request, the SameSite value, log masking, host and file-name clean-up, a
 * restricted DocumentBuilder, request path extraction and a command audit log.
 */
package com.calvodex.servicedesk.security;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Security helpers of the product: the server's RSA key pair with which browsers encrypt secrets they send
 * (passwords, keys), XML parsing without outside entities, masking of personal data in logs, clean-up of
 * host names and file names taken from requests, and the audit log of commands run on this machine.
 */
public class SecurityUtil
{
	private static final Logger logger = Logger.getLogger(SecurityUtil.class.getName());
	/**
	 * A separate named logger, so command audit lines can be routed apart from this class's log.
	 */
	private static final Logger commandLogger = Logger.getLogger("RemoteCommandAudit");
	private static final SecurityUtil INSTANCE = new SecurityUtil();
	/**
	 * One shared SecureRandom, used for CSP nonces.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();
	/**
	 * Cached after the first load, and guarded by getRSAPrivateKey's synchronisation.
	 */
	private PrivateKey rsaPrivateKey;

	/** Which part of a value getMaskedContent hides. */
	public enum MASKING_TYPE
	{
		PREFIX, SUFFIX, MIDDLE
	}

	public static SecurityUtil getInstance()
	{
		return INSTANCE;
	}

	/**
	 * The server's RSA private key; the pair is made on first use and kept in the settings RSA_PUBLIC_KEY and
	 * RSA_PRIVATE_KEY (category SECURITY), the public key Base64 X.509 encoded for the pages that encrypt.
	 */
	private synchronized PrivateKey getRSAPrivateKey() throws Exception
	{
		// Synchronized so that two first callers cannot each generate and store a different key
		// pair.
		if (rsaPrivateKey == null) {
			String stored = GlobalConfigUtil.getInstance().getGlobalConfigValue("RSA_PRIVATE_KEY", "SECURITY");
			if (stored == null || stored.isEmpty()) {
				KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
				generator.initialize(2048);
				KeyPair pair = generator.generateKeyPair();
				stored = Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded());
				// The presence of RSA_PRIVATE_KEY decides whether a pair exists. Writing the
				// public key first means that an interruption between the two writes leads to a
				// fresh pair next time, rather than a private key with no public key.
				GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("RSA_PUBLIC_KEY", "SECURITY", Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()));
				GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("RSA_PRIVATE_KEY", "SECURITY", stored);
			}
			// Also runs right after generation, so the cached key always comes from the stored
			// PKCS#8 text.
			rsaPrivateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(stored)));
		}
		return rsaPrivateKey;
	}

	/** The server's RSA public key, Base64 X.509 encoded, for the pages that encrypt secrets. */
	public String getRSAPublicKey() throws Exception
	{
		// Called for its side effect: it makes sure the pair exists before the public key is read.
		getRSAPrivateKey();
		return GlobalConfigUtil.getInstance().getGlobalConfigValue("RSA_PUBLIC_KEY", "SECURITY");
	}

	/** Decrypts a Base64 value encrypted with the server's RSA public key (PKCS#1 v1.5 padding). */
	public String decryptDataWithRSA(String encrypted) throws Exception
	{
		// Null or empty input passes through unchanged, so callers need no check for optional
		// fields.
		if (encrypted == null || encrypted.isEmpty()) {
			return encrypted;
		}
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, getRSAPrivateKey());
		// The plaintext is read as UTF-8. With a 2048-bit key, a PKCS#1 v1.5 block holds at most
		// 245 bytes, which is why longer secrets go through decryptAES.
		return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8);
	}

	/**
	 * Decrypts a Base64 AES/CBC value whose key and IV (Base64) came RSA encrypted with it, as browsers send
	 * secrets too long for RSA.
	 */
	public String decryptAES(String encrypted, String encryptedKey, String encryptedIV) throws Exception
	{
		// The RSA-decrypted key and IV are themselves Base64 text. A key of 16, 24 or 32 bytes
		// selects AES-128, 192 or 256, and the IV must be 16 bytes.
		byte[] key = Base64.getDecoder().decode(decryptDataWithRSA(encryptedKey));
		byte[] iv = Base64.getDecoder().decode(decryptDataWithRSA(encryptedIV));
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8);
	}

	/** The Content-Security-Policy nonce of the request, made once per request. */
	public String getCSPNonce(HttpServletRequest request)
	{
		// Kept as a request attribute, so every caller during one request gets the same nonce; 16
		// random bytes give a 24-character Base64 value.
		String nonce = (String) request.getAttribute("CSP_NONCE");
		if (nonce == null) {
			byte[] bytes = new byte[16];
			RANDOM.nextBytes(bytes);
			nonce = Base64.getEncoder().encodeToString(bytes);
			request.setAttribute("CSP_NONCE", nonce);
		}
		return nonce;
	}

	/**
	 * The SameSite attribute for the product's cookies: the setting SameSite (category SECURITY, default Lax);
	 * None needs a secure cookie, so cookies over plain http carry no SameSite attribute (null).
	 */
	public String getSameSiteValue(boolean isHttpRequest)
	{
		// Plain http returns null before any setting is read.
		if (isHttpRequest) {
			return null;
		}
		String value = null;
		try {
			value = GlobalConfigUtil.getInstance().getGlobalConfigValue("SameSite", "SECURITY");
		}
		catch (Exception e) {
			// A failed read is logged and falls through to the Lax default, so cookies still get a
			// value.
			logger.log(Level.SEVERE, "Cannot read the SameSite setting", e);
		}
		if (value == null || value.isEmpty()) {
			value = "Lax";
		}
		return value;
	}

	public String getMaskedContent(String content)
	{
		return getMaskedContent(content, MASKING_TYPE.MIDDLE);
	}

	/** Hides a part of a value for the logs: SUFFIX keeps the first third, PREFIX the last third, MIDDLE two characters at each end. */
	public String getMaskedContent(String content, MASKING_TYPE type)
	{
		// Null stays null, and values under three characters are hidden entirely as "***".
		if (content == null || content.length() < 3) {
			return content == null ? null : "***";
		}
		// At least one character is kept. E.g. for "abcdefghi" (length 9), keep is 3: SUFFIX gives
		// abc***, PREFIX gives ***ghi, and MIDDLE gives ab***hi.
		int keep = Math.max(1, content.length() / 3);
		switch (type) {
			case SUFFIX:
				return content.substring(0, keep) + "***";
			case PREFIX:
				return "***" + content.substring(content.length() - keep);
			default:
				// ends is capped by keep, so a 4-character value such as abcd shows only a***d.
				int ends = Math.min(2, keep);
				return content.substring(0, ends) + "***" + content.substring(content.length() - ends);
		}
	}

	/** Keeps only what a host name or address may hold (letters, digits, '.', '-', '_', ':' and IPv6 brackets). */
	public String removeURLCharacters(String host)
	{
		// Drops every other character instead of rejecting the value, e.g. "host/path?x" becomes
		// hostpathx.
		return host == null ? null : host.replaceAll("[^A-Za-z0-9.\\-_:\\[\\]]", "");
	}

	/** Makes a value from a request safe as one file or path component: no "..", no separators. */
	public String removeDirectoryTraversalChars(String value)
	{
		if (value == null) {
			return null;
		}
		// Separators and NUL are removed before the dots, so a slash cannot hide a pair, e.g.
		// "../a/..\\b" becomes "ab". The loop repeats until no ".." remains, so the result never
		// contains one.
		String cleaned = value.replace("\0", "").replace("/", "").replace("\\", "");
		while (cleaned.contains("..")) {
			cleaned = cleaned.replace("..", "");
		}
		return cleaned;
	}

	/** A namespace-aware document builder that reads no DTD or outside entity. */
	public static DocumentBuilder getDocumentBuilder() throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		// Rejecting any DOCTYPE rules out entity definitions altogether. The following settings
		// also switch off outside entities, DTD and schema access and XInclude. A parser that does
		// not know a feature throws ParserConfigurationException here.
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
		factory.setXIncludeAware(false);
		factory.setExpandEntityReferences(false);
		return factory.newDocumentBuilder();
	}

	/** The path of the request inside the application, without the context path and path parameters. */
	public static String getRequestPath(HttpServletRequest request)
	{
		String uri = request.getRequestURI();
		// Path parameters start at the first ';' and are cut off, e.g. "/ctx/api/v3;jsessionid=1"
		// with context "/ctx" gives "/api/v3".
		int semi = uri.indexOf(';');
		if (semi >= 0) {
			uri = uri.substring(0, semi);
		}
		String context = request.getContextPath();
		// An empty context path, as in a root deployment, leaves the URI whole.
		return context != null && !context.isEmpty() && uri.startsWith(context) ? uri.substring(context.length()) : uri;
	}

	/** Audit line for every command that the product runs on this machine. */
	public static void logRemoteCommand(String description, String command)
	{
		// Written at INFO to the RemoteCommandAudit logger, one line per call.
		commandLogger.log(Level.INFO, "{0} : command [{1}]", new Object[]{description, command});
	}
}
