/*
 * Stateless string helpers shared through one instance; only isNumeric is static. Delimited text
 * is split into a Vector and joined back, HTML is either cleaned by regex removal or flattened to
 * plain text, and $-prefixed placeholders are filled with values that are optionally HTML-escaped.
 */
package com.adventnet.servicedesk.common;

import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * String helpers: delimited lists to and from Vectors, HTML stripping and cleaning, and
 * notification variable replacement.
 */
public class StringUtil
{
	private static final StringUtil INSTANCE = new StringUtil();
	/**
	 * Case-insensitive and dot-all, so bodies spanning lines match; \1 makes the closing tag
	 * repeat the opening name, and the lazy body stops at the first such closing tag.
	 */
	private static final Pattern UNSAFE_BLOCKS = Pattern.compile("(?is)<(script|style|iframe|object|embed)[^>]*>.*?</\\1\\s*>");
	private static final Pattern UNSAFE_ATTRS = Pattern.compile("(?i)\\s+on\\w+\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]+)|(?i)(href|src)\\s*=\\s*([\"']?)\\s*javascript:[^\"'>\\s]*\\3");

	public static StringUtil getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Each character of delimiter is a separator, and empty tokens are skipped: "a,,b" with ","
	 * gives [a, b]; null text gives an empty Vector.
	 */
	public Vector makeVector(String text, String delimiter)
	{
		Vector v = new Vector();
		if(text != null)
		{
			StringTokenizer st = new StringTokenizer(text, delimiter);
			while(st.hasMoreTokens())
			{
				v.add(st.nextToken());
			}
		}
		return v;
	}

	public String makeString(Vector values, String delimiter)
	{
		StringBuilder sb = new StringBuilder();
		for(Object value : values)
		{
			// A delimiter goes in only once something has been written: [a, b] with "," gives
			// "a,b".
			if(sb.length() > 0)
			{
				sb.append(delimiter);
			}
			sb.append(value);
		}
		return sb.toString();
	}

	public String makeSeparatedString(Vector values, String delimiter)
	{
		return makeString(values, delimiter);
	}

	public boolean containsCaseInsensitive(String value, List<String> list)
	{
		if(value == null || list == null)
		{
			return false;
		}
		for(String item : list)
		{
			if(value.equalsIgnoreCase(item))
			{
				return true;
			}
		}
		return false;
	}

	public static boolean isNumeric(String value)
	{
		// The value is trimmed, then must be an optional minus sign followed by digits: " 42 "
		// passes, "+1" and "1.5" fail.
		return value != null && value.trim().matches("-?\\d+");
	}

	/** The HTML with script/style/frame blocks, event handler attributes and javascript: links removed. */
	public String getCleanHTML(String html)
	{
		if(html == null)
		{
			return null;
		}
		String clean = UNSAFE_BLOCKS.matcher(html).replaceAll("");
		return UNSAFE_ATTRS.matcher(clean).replaceAll("");
	}

	/** The text of the HTML (tags dropped, entities decoded, spaces collapsed), cut to maxLength. */
	public String getUnHTMLTrimmedString(String html, int maxLength)
	{
		// Script and style bodies are dropped first so their code is not kept as text, and tags
		// become spaces so words do not merge: "<p>a&amp;b</p><p>c</p>" ends as "a&b c".
		String text = StringEscapeUtils.unescapeHtml4(html.replaceAll("(?is)<(script|style)[^>]*>.*?</\\1\\s*>", " ").replaceAll("<[^>]*>", " ")).replaceAll("\\s+", " ").trim();
		return text.length() > maxLength ? text.substring(0, maxLength) : text;
	}

	public String replaceNotificationVariable(String text, String value, String variable)
	{
		return replaceNotificationVariable(text, value, variable, true);
	}

	/** Replaces $variable in the text with the value, HTML-encoded when encode is true. */
	public String replaceNotificationVariable(String text, String value, String variable, boolean encode)
	{
		if(text == null)
		{
			return null;
		}
		String replacement = value == null ? "" : (encode ? StringEscapeUtils.escapeHtml4(value) : value);
		// \b stops $req from matching inside $request; the quoting makes dots in the name, and $
		// or \ in the value, literal.
		return text.replaceAll("\\$" + Pattern.quote(variable) + "\\b", Matcher.quoteReplacement(replacement));
	}
}
