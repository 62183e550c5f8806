// Stand-in for the request-security library's exception: an error code and the parameter/rule that failed.
package com.adventnet.iam.security;

public class IAMSecurityException extends RuntimeException
{
	private final String errorCode;
	String parameterName;
	String fieldName;
	ParameterRule parameterRule;

	public IAMSecurityException(String errorCode)
	{
		super(errorCode);
		this.errorCode = errorCode;
	}

	public String getErrorCode()
	{
		return errorCode;
	}

	public String getParameterName()
	{
		return parameterName;
	}

	/** The name of a parameter embedded in a JSON parameter, when the failure is inside one. */
	public String getEmbedParameterName()
	{
		return parameterRule != null && fieldName != null ? parameterRule.getParamName() + "." + fieldName : null;
	}

	public String getFieldName()
	{
		return fieldName;
	}

	public ParameterRule getParameterRule()
	{
		return parameterRule;
	}
}
