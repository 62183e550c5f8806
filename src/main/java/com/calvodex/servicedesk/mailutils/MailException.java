/*
 * Checked exception carrying a numeric error code next to its message so callers can tell failure
 * kinds apart; OutgoingMail raises 421, 417 and 422.
 */
package com.calvodex.servicedesk.mailutils;

/**
 * A mail settings or sending failure with its error code (e.g. 416 duplicate, 417 basic
 * authentication refused, 421/422 connectivity, 423/430/431 a required value empty).
 */
public class MailException extends Exception
{
	private final int errorCode;

	public MailException(int errorCode, String message)
	{
		super(message);
		this.errorCode = errorCode;
	}

	public MailException(int errorCode, String message, Throwable cause)
	{
		super(message, cause);
		this.errorCode = errorCode;
	}

	public int getErrorCode()
	{
		return errorCode;
	}
}
