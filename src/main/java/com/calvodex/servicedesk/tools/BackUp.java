/*
 * One shared instance whose only service is a random 16-character backup password, drawn with
 * SecureRandom from a fixed character set.
 */
package com.calvodex.servicedesk.tools;

import java.security.SecureRandom;
import java.util.logging.Logger;

/**
 * Backups of the product's data.
 */
public class BackUp
{
	private static final Logger logger = Logger.getLogger(BackUp.class.getName());
	private static final BackUp INSTANCE = new BackUp();
	/**
	 * 61 characters; the letters I, O and l and the digits 0 and 1 are not among them.
	 */
	private static final String CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789@#$%";

	public static BackUp getInstance()
	{
		return INSTANCE;
	}

	/** A new random password (16 characters) for scheduled backups, set when the administrator has set none. */
	public String getDefaultBackupPassword()
	{
		SecureRandom random = new SecureRandom();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 16; i++) {
			// Each character is picked independently and uniformly from CHARS.
			sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
		}
		return sb.toString();
	}
}
