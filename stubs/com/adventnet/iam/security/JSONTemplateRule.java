// Stand-in for the request-security library's JSON template check: a JSON value may hold only its template's keys, each of the key's type.
package com.adventnet.iam.security;

import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class JSONTemplateRule
{
	/** Template name to (key to pattern the key's value must match). */
	private static final Map<String, Map<String, Pattern>> TEMPLATES = Map.of(
		"IDNameJson", Map.of("id", Pattern.compile("-?\\d{1,19}"), "name", Pattern.compile("(?s).{0,250}")));

	public static void validateJSONObject(JSONObject value, ParameterRule rule) throws IAMSecurityException
	{
		Map<String, Pattern> template = TEMPLATES.get(rule.getJSONTemplate());
		if(template == null)
		{
			throw error("JSON_TEMPLATE_NOT_CONFIGURED", rule, null);
		}
		for(String key : value.keySet())
		{
			Pattern pattern = template.get(key);
			if(pattern == null)
			{
				throw error("EXTRA_KEY_FOUND_IN_JSON", rule, key);
			}
			Object v = value.get(key);
			if(v == JSONObject.NULL || v instanceof JSONObject || v instanceof org.json.JSONArray || !pattern.matcher(String.valueOf(v)).matches())
			{
				throw error("DATATYPE_NOT_MATCHED", rule, key);
			}
		}
	}

	private static IAMSecurityException error(String code, ParameterRule rule, String key)
	{
		IAMSecurityException e = new IAMSecurityException(code);
		e.parameterName = rule.getParamName();
		e.fieldName = key;
		e.parameterRule = rule;
		return e;
	}
}
