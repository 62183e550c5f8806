// Stand-in for the request-security library's parameter rule: the parameter's name, allowed-value regex and JSON template.
package com.adventnet.iam.security;

public class ParameterRule
{
	private final String paramName;
	private final String allowedValueRegex;
	private String jsonTemplate;

	public ParameterRule(String paramName, String allowedValueRegex)
	{
		this.paramName = paramName;
		this.allowedValueRegex = allowedValueRegex;
	}

	public String getParamName()
	{
		return paramName;
	}

	public String getAllowedValueRegex()
	{
		return allowedValueRegex;
	}

	public String getJSONTemplate()
	{
		return jsonTemplate;
	}

	public void setJSONTemplate(String jsonTemplate)
	{
		this.jsonTemplate = jsonTemplate;
	}
}
