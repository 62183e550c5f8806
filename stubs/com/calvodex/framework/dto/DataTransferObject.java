// Stand-in for the framework's result carrier: a status code, a message and the native error of a failed call.
package com.calvodex.framework.dto;

public class DataTransferObject
{
	public int statusCode;
	public String message;
	public int nativeErrorCode;
	public String nativeErrorMessage;
}
