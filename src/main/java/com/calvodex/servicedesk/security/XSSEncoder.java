/*
 * Escapes strings for one output context each: HTML text, HTML attribute values, XML and URL
 * parameters, all through one shared instance that holds no state. Each method returns null for
 * null input and otherwise walks the string once into a new string, so the encoders are
 * independent and may be called in any order or from many threads.
 */
package com.calvodex.servicedesk.security;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Encodes values for the place they are written to, so that text from users or scanned machines cannot
 * become markup: HTML element content, HTML attribute values, XML, and URL parameters. Null stays null.
 */
public class XSSEncoder
{
	private static final XSSEncoder INSTANCE = new XSSEncoder();

	public static XSSEncoder getInstance()
	{
		return INSTANCE;
	}

	/** For text between HTML tags: & < > " ' and / become entities. */
	public String encodeHTML(String value)
	{
		if (value == null) {
			return null;
		}
		// Capacity is the input length plus 16 because every replaced character makes the output
		// longer; the builder still grows past that when needed.
		StringBuilder sb = new StringBuilder(value.length() + 16);
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				// Both quote kinds and the slash are escaped, so the same output can sit inside a
				// single- or double-quoted attribute without closing it; a'b becomes a&#x27;b.
				case '\'': sb.append("&#x27;"); break;
				case '/': sb.append("&#x2F;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/** For an attribute value, quoted or not: every character but letters and digits becomes a numeric entity. */
	public String encodeHTMLAttribute(String value)
	{
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length() * 2);
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// Characters above 0xFF are kept as they are; everything else that is not a letter or
			// digit becomes a hex entity in lowercase without padding, so a space becomes &#x20;
			// and a comma &#x2c;.
			if (Character.isLetterOrDigit(c) || c > 0xFF) {
				sb.append(c);
			}
			else {
				sb.append("&#x").append(Integer.toHexString(c)).append(';');
			}
		}
		return sb.toString();
	}

	/** For XML text and attributes: the five predefined entities; control characters XML forbids are left out. */
	public String encodeXML(String value)
	{
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length() + 16);
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default:
					// Characters below 0x20 other than tab, line feed and carriage return are
					// dropped, so a character such as 0x01 simply vanishes from the output.
					if (c >= 0x20 || c == '\t' || c == '\n' || c == '\r') {
						sb.append(c);
					}
			}
		}
		return sb.toString();
	}

	/** For a URL parameter value: UTF-8 percent encoding, spaces as %20. */
	public String encodeURL(String value)
	{
		if (value == null) {
			return null;
		}
		// URLEncoder writes a space as + and a literal + as %2B, so replacing + afterwards only
		// touches former spaces: a+b c becomes a%2Bb%20c.
		return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
	}
}
