/*
 * Decodes standard Base64 text to bytes with the JDK decoder; a null text throws.
 */
package com.adventnet.servicedesk.notification.util;

import java.util.Base64;

/**
 * Base64 text to bytes.
 */
public class Base64Coder
{
	// Strict: anything outside the Base64 alphabet is an IllegalArgumentException
	public static byte[] decode(String text)
	{
		return Base64.getDecoder().decode(text);
	}
}
