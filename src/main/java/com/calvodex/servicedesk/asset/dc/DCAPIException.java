package com.calvodex.servicedesk.asset.dc;

/**
 * Failure reported by a call to the DC endpoint-management server; the error code is the one the
 * server or the caller attached to it (-1 or 1 when the caller has none of its own).
 */
public class DCAPIException extends Exception
{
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
