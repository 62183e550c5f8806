/*
 * Hands out one shared, stateless handler whose decryptPassword passes the RSA-encrypted text to
 * SecurityUtil and returns the plain password.
 */
package com.calvodex.servicedesk.authentication.util;

import com.calvodex.servicedesk.security.SecurityUtil;

/**
 * Authentication helpers of the product; the handler decrypts passwords that the browser sent
 * encrypted with the server's RSA public key.
 */
public class SDAuthUtil
{
	private static final SDAuthHandler HANDLER = new SDAuthHandler();

	public static SDAuthHandler getSDAuthHandler()
	{
		return HANDLER;
	}

	public static class SDAuthHandler
	{
		public String decryptPassword(String encryptedPassword) throws Exception
		{
			// Decryption errors propagate to the caller as the thrown exception.
			return SecurityUtil.getInstance().decryptDataWithRSA(encryptedPassword);
		}
	}
}
