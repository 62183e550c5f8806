/*
 * Maps mail server authentication kinds between the form value ("basic", "oauth") and the stored
 * AUTHTYPEID (1, 2), in both directions.
 */
package com.calvodex.servicedesk.mailutils;

/**
 * How a mail server authenticates: with a login and password (basic) or with OAuth tokens. The id
 * is the AUTHTYPEID stored with the mail server rows, the value the one the mail settings form
 * sends.
 */
public enum MailAuthType
{
	BASIC("basic", 1L),
	OAUTH("oauth", 2L);

	private final String value;
	private final Long id;

	MailAuthType(String value, Long id)
	{
		this.value = value;
		this.id = id;
	}

	public static MailAuthType fromValue(String value)
	{
		// Matches case-insensitively; null or an unknown value throws IllegalArgumentException.
		for (MailAuthType type : values()) {
			if (type.value.equalsIgnoreCase(value)) {
				return type;
			}
		}
		throw new IllegalArgumentException("Unknown mail authentication type : " + value);
	}

	public static MailAuthType fromId(Long id)
	{
		for (MailAuthType type : values()) {
			// Compared with equals, so a null id finds no match and throws like an unknown one.
			if (type.id.equals(id)) {
				return type;
			}
		}
		throw new IllegalArgumentException("Unknown mail authentication type id : " + id);
	}

	public static Long getId(MailAuthType type)
	{
		return type.id;
	}

	public static Long basicId()
	{
		return BASIC.id;
	}

	public static Long oauthId()
	{
		return OAUTH.id;
	}
}
