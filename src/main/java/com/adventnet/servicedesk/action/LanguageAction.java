/*
 * Validates date and time display patterns entered by an administrator. Each pattern is trimmed
 * and must parse as a SimpleDateFormat pattern. It must also hold the letters of its own kind and
 * none of the other kind. The lazily created singleton keeps no state.
 */
package com.adventnet.servicedesk.action;

import java.text.SimpleDateFormat;

/**
 * Language and regional settings: the date and time display formats an administrator may set.
 */
public class LanguageAction
{
	private static LanguageAction instance = null;

	public static synchronized LanguageAction getInstance()
	{
		if (instance == null) {
			instance = new LanguageAction();
		}
		return instance;
	}

	// A pattern with day, month and year and no time of day, e.g. "dd/MM/yyyy"
	public String getValidDateFormat(String format)
	{
		String pattern = check(format);
		// Case matters: "MMM d, y" passes, but "dd/MM/yyyy HH:mm" fails because of the H.
		if (!pattern.contains("d") || !pattern.contains("M") || !pattern.contains("y") || pattern.matches(".*[HhmsKka].*")) {
			throw new IllegalArgumentException("Not a date format: " + format);
		}
		return pattern;
	}

	// A pattern with hours and minutes and no date, e.g. "hh:mm a"
	public String getValidTimeFormat(String format)
	{
		String pattern = check(format);
		// Seconds are allowed, so "HH:mm:ss" passes, while "mm:ss" fails for having no hour
		// letter.
		if (!pattern.matches(".*[HhKk].*") || !pattern.contains("m") || pattern.matches(".*[dMyEwWDF].*")) {
			throw new IllegalArgumentException("Not a time format: " + format);
		}
		return pattern;
	}

	// SimpleDateFormat throws IllegalArgumentException for a pattern it cannot read
	private static String check(String format)
	{
		String pattern = format.trim();
		new SimpleDateFormat(pattern);
		return pattern;
	}
}
