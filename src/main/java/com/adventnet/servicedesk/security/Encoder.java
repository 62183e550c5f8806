/*
 * Turns a plain password into the encrypted form kept in storage, using CryptoUtil.encrypt as the
 * report and backup passwords here do.
 */
package com.adventnet.servicedesk.security;

import com.zoho.framework.utils.crypto.CryptoUtil;

/**
 * Stored credential passwords: the plain password in the stored (encrypted) form.
 */
public class Encoder
{
	public static String convertToNewBase(String password)
	{
		return CryptoUtil.encrypt(password);
	}
}
