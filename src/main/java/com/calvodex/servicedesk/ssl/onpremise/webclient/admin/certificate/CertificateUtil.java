/*
 * Builds a self-signed X.509 v3 certificate in DER by hand with small helpers and returns it with
 * its private key as PEM text. generateSelfSignedCertificate makes an RSA key pair, assembles the
 * to-be-signed structure with tlv, seq, set, oid and time, signs it with SHA256withRSA, wraps it
 * with the algorithm and signature, then parses and verifies the result so a malformed encoding
 * fails here. Every helper returns a complete tag-length-value array, so nesting is done by
 * passing their results into seq and set.
 */
package com.calvodex.servicedesk.ssl.onpremise.webclient.admin.certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

/**
 * Certificates the server makes for itself. A self-signed X.509 v3 certificate (RSA 2048, SHA-256, CN =
 * this host, valid 10 years) is written in DER by hand, signed with java.security and checked by parsing
 * it back.
 */
public class CertificateUtil
{
	private static final Logger logger = Logger.getLogger(CertificateUtil.class.getName());
	private static final CertificateUtil INSTANCE = new CertificateUtil();
	private static final int[] SHA256_WITH_RSA = {1, 2, 840, 113549, 1, 1, 11};
	private static final int[] COMMON_NAME = {2, 5, 4, 3};

	public static CertificateUtil getInstance()
	{
		return INSTANCE;
	}

	/** {"pemCertString": the certificate in PEM, "privateString": its PKCS#8 private key in PEM}. */
	public JSONObject generateSelfSignedCertificate() throws Exception
	{
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair pair = generator.generateKeyPair();
		String host;
		try {
			// If the local name cannot be resolved, the certificate is issued for localhost.
			host = InetAddress.getLocalHost().getCanonicalHostName();
		}
		catch (Exception e) {
			host = "localhost";
		}
		// One UTF8String common name inside a set inside a sequence; the same bytes serve as
		// issuer and subject, which makes the certificate self-signed.
		byte[] name = seq(set(seq(oid(COMMON_NAME), tlv(0x0C, host.getBytes(StandardCharsets.UTF_8)))));
		// The 05 00 pair is the DER NULL parameters; this block appears both inside the signed
		// part and after it.
		byte[] algorithm = seq(oid(SHA256_WITH_RSA), new byte[]{0x05, 0x00});
		long now = System.currentTimeMillis();
		// Valid from one day before now to 3650 days after, so a clock slightly behind still
		// accepts it.
		byte[] validity = seq(time(new Date(now - TimeUnit.DAYS.toMillis(1))), time(new Date(now + TimeUnit.DAYS.toMillis(3650))));
		// Explicit tag [0] holding INTEGER 2, which is how X.509 marks version 3.
		byte[] version = tlv(0xA0, tlv(0x02, new byte[]{2}));
		// A random 64-bit value plus one is never zero, and toByteArray adds a leading zero byte
		// when the top bit is set, keeping the DER integer positive.
		byte[] serial = tlv(0x02, new BigInteger(64, new SecureRandom()).add(BigInteger.ONE).toByteArray());
		// Fields in certificate order; getEncoded of the RSA public key is already a complete
		// SubjectPublicKeyInfo.
		byte[] tbs = seq(version, serial, algorithm, name, validity, name, pair.getPublic().getEncoded());
		Signature signer = Signature.getInstance("SHA256withRSA");
		signer.initSign(pair.getPrivate());
		signer.update(tbs);
		byte[] signature = signer.sign();
		// A bit string starts with its count of unused bits, here 0, so the signature is shifted
		// one byte to the right.
		byte[] bitString = new byte[signature.length + 1];
		System.arraycopy(signature, 0, bitString, 1, signature.length);
		byte[] der = seq(tbs, algorithm, tlv(0x03, bitString));
		X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
		// verify throws if the signature does not match the public key, so a bad encoding never
		// reaches the caller.
		cert.verify(pair.getPublic());
		logger.log(Level.INFO, "Generated self-signed certificate for {0}, valid till {1}", new Object[]{host, cert.getNotAfter()});
		JSONObject result = new JSONObject();
		result.put("pemCertString", pem("CERTIFICATE", cert.getEncoded()));
		result.put("privateString", pem("PRIVATE KEY", pair.getPrivate().getEncoded()));
		return result;
	}

	private static String pem(String type, byte[] der)
	{
		// The MIME encoder breaks the Base64 text every 64 characters with a line feed, the line
		// length PEM uses.
		return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(der) + "\n-----END " + type + "-----\n";
	}

	private static byte[] time(Date date)
	{
		// A new formatter per call, fixed to UTC, gives a two-digit year, month, day, hour, minute
		// and second followed by Z.
		SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return tlv(0x17, format.format(date).getBytes(StandardCharsets.US_ASCII));
	}

	private static byte[] oid(int[] parts)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The first two arcs share one byte, first times 40 plus second: COMMON_NAME gives 2*40+5
		// = 85, then 4 and 3, so oid returns 06 03 55 04 03.
		out.write(parts[0] * 40 + parts[1]);
		for (int i = 2; i < parts.length; i++) {
			int value = parts[i];
			byte[] tmp = new byte[5];
			int n = 0;
			do {
				// Later arcs are written base 128, low group first into tmp and then reversed with
				// the high bit set on all but the last byte: 840 is 6*128+72, giving 0x86 0x48.
				tmp[n++] = (byte) (value & 0x7F);
				value >>>= 7;
			} while (value != 0);
			for (int j = n - 1; j >= 0; j--) {
				out.write(j > 0 ? (tmp[j] | 0x80) : tmp[j]);
			}
		}
		return tlv(0x06, out.toByteArray());
	}

	private static byte[] seq(byte[]... parts)
	{
		return tlv(0x30, concat(parts));
	}

	private static byte[] set(byte[]... parts)
	{
		return tlv(0x31, concat(parts));
	}

	private static byte[] concat(byte[]... parts)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			out.writeBytes(part);
		}
		return out.toByteArray();
	}

	private static byte[] tlv(int tag, byte[] value)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(tag);
		int length = value.length;
		// Lengths under 128 take a single byte.
		if (length < 0x80) {
			out.write(length);
		}
		else {
			// Longer lengths use 0x80 plus the count of length bytes; BigInteger may add a sign
			// byte, which start skips: 200 gives 0x81 0xC8 and 300 gives 0x82 0x01 0x2C.
			byte[] len = BigInteger.valueOf(length).toByteArray();
			int start = len[0] == 0 ? 1 : 0;
			out.write(0x80 | (len.length - start));
			out.write(len, start, len.length - start);
		}
		out.writeBytes(value);
		return out.toByteArray();
	}
}
