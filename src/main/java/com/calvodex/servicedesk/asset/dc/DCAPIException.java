/*
 * Checked exception with an optional Long error code; the no-argument constructor leaves the code
 * null.
 */
package com.calvodex.servicedesk.asset.dc;

/**
 * Failure reported by a call to the DC endpoint-management server, with the error code the server
 * or the caller attached (-1 or 1 when the caller has none of its own).
 */
public class DCAPIException extends Exception
{
	/**
	 * Stays null unless the two-argument constructor sets it.
	 */
	private Long errorCode = null;

	public DCAPIException()
	{
		super();
	}

	public DCAPIException(String message, Long errorCode)
	{
		super(message);
		this.errorCode = errorCode;
	}

	public Long getErrorCode()
	{
		return errorCode;
	}
}
