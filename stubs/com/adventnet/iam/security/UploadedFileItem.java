// Stand-in for the request-security library's uploaded file: a multipart part saved to a temporary file, or the error that refused it.
package com.adventnet.iam.security;

import java.io.File;

public class UploadedFileItem
{
	private final String fieldName;
	private final File uploadedFile;
	private final String requestContentType;
	private final IAMSecurityException exception;

	public UploadedFileItem(String fieldName, File uploadedFile, String requestContentType, IAMSecurityException exception)
	{
		this.fieldName = fieldName;
		this.uploadedFile = uploadedFile;
		this.requestContentType = requestContentType;
		this.exception = exception;
	}

	public String getFieldName()
	{
		return fieldName;
	}

	public File getUploadedFile()
	{
		return uploadedFile;
	}

	public String getRequestContentType()
	{
		return requestContentType;
	}

	public IAMSecurityException getException()
	{
		return exception;
	}
}
