/*
 * Turns a Base64 X.509 SubjectPublicKeyInfo string into an RSA PublicKey.
 */
package com.calvodex.servicedesk.authentication.util;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * RSA keys handed over by clients (the mobile app's public key), as Base64 of the X.509 encoded
 * key, with or without PEM armour.
 */
public class RSAUtil
{
	public static PublicKey getPublicKey(String base64PublicKey) throws Exception
	{
		// Armour lines and all whitespace are removed first, so single-line and PEM-wrapped keys
		// decode alike; bad Base64 fails in the decoder.
		String key = base64PublicKey.replace("-----BEGIN PUBLIC KEY-----", "").replace("-----END PUBLIC KEY-----", "").replaceAll("\\s", "");
		return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(key)));
	}
}
