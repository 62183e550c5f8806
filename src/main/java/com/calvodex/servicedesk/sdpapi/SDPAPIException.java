/*
 * Exception carrying a numeric error code next to its message. Every constructor chains into the
 * two-argument one, so errorCode is always set.
 */
package com.calvodex.servicedesk.sdpapi;

/**
 * A failure of the older (XML) API with its error code (3000 no rows, 3001 internal, 3013-3026
 * request errors ...; 0 when none given).
 */
public class SDPAPIException extends Exception
{
	private final int errorCode;

	public SDPAPIException(String message)
	{
		this(message, 0);
	}

	public SDPAPIException(int errorCode)
	{
		// Without a message, one is built from the code, e.g. 3026 gives "Error 3026".
		this("Error " + errorCode, errorCode);
	}

	public SDPAPIException(String message, int errorCode)
	{
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode()
	{
		return errorCode;
	}
}
