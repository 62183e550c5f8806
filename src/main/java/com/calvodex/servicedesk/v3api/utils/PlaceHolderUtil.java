/*
 * Recognises $(name) placeholders with one anchored pattern and extracts the name inside.
 */
package com.calvodex.servicedesk.v3api.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Placeholders in field settings and default values, written $(name): the value is taken from the
 * configuration or the current record at use.
 */
public class PlaceHolderUtil
{
	/**
	 * The whole trimmed value must be the placeholder: $(request.id) gives request.id, while text
	 * around it or a space inside, as in x$(a) or $(a b), does not match.
	 */
	private static final Pattern PLACEHOLDER = Pattern.compile("^\\$\\((\\w+(?:\\.\\w+)*)\\)$");

	public static boolean isPlaceholder(String value)
	{
		return value != null && PLACEHOLDER.matcher(value.trim()).matches();
	}

	/** The name inside $(...), or null when the value is no placeholder. */
	public static String getPlaceholderVariable(String value)
	{
		if (value == null) {
			return null;
		}
		Matcher m = PLACEHOLDER.matcher(value.trim());
		return m.matches() ? m.group(1) : null;
	}
}
