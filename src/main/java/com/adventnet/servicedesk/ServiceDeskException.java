/*
 * Checked exception holding a message, an optional cause and an integer error code, which callers
 * set after construction.
 */
package com.adventnet.servicedesk;

/**
 * The product's checked exception, carrying an error code from the error-code table
 * (ServiceDeskUtil.getAdventNetErrorCode) besides its message.
 */
public class ServiceDeskException extends Exception
{
	/**
	 * Stays -1 unless setErrorCode is called, since no constructor takes a code.
	 */
	private int errorCode = -1;

	public ServiceDeskException()
	{
		super();
	}

	public ServiceDeskException(String message)
	{
		super(message);
	}

	public ServiceDeskException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public int getErrorCode()
	{
		return errorCode;
	}

	public void setErrorCode(int errorCode)
	{
		this.errorCode = errorCode;
	}
}
