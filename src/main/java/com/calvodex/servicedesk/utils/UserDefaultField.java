/*
 * Lists the standard user fields with their API name and label key, and looks a field up by API
 * name so callers can tell standard fields from user UDFs.
 */
package com.calvodex.servicedesk.utils;

/**
 * The standard user fields that user sources (SAML attributes, directory imports) can fill: API field name
 * and i18n key of its label.
 */
public enum UserDefaultField
{
	LOGIN_NAME("login_name", "sdp.user.field.login_name"),
	PASSWORD("password", "sdp.user.field.password"),
	FIRST_NAME("first_name", "sdp.user.field.first_name"),
	LAST_NAME("last_name", "sdp.user.field.last_name"),
	EMAIL_ID("email_id", "sdp.user.field.email_id"),
	PHONE("phone", "sdp.user.field.phone"),
	MOBILE("mobile", "sdp.user.field.mobile"),
	EMPLOYEE_ID("employee_id", "sdp.user.field.employee_id"),
	JOB_TITLE("job_title", "sdp.user.field.job_title"),
	DEPARTMENT("department", "sdp.user.field.department"),
	SITE("site", "sdp.user.field.site"),
	ACCOUNT("account", "sdp.user.field.account");

	private final String fieldName;
	private final String displayKey;

	UserDefaultField(String fieldName, String displayKey)
	{
		this.fieldName = fieldName;
		this.displayKey = displayKey;
	}

	public String fieldName()
	{
		return fieldName;
	}

	public String displayKey()
	{
		return displayKey;
	}

	/** The field of that API name, or null when it is not a standard field (a user UDF). */
	public static UserDefaultField getEnum(String fieldName)
	{
		// Linear, case-sensitive search on the API name, so "Login_Name" and a null name both
		// match nothing and return null.
		for (UserDefaultField field : values()) {
			if (field.fieldName.equals(fieldName)) {
				return field;
			}
		}
		return null;
	}
}
