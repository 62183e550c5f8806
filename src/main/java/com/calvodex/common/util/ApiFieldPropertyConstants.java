/*
 * Maps each additional-field property between its API key and its ColumnAliases column. Each
 * constant also carries the default that lets a value be left out, and the type the value is read
 * and written as. Constants are reached only through their getters; no lookup by API name or
 * column is declared here.
 */
package com.calvodex.common.util;

/**
 * The field properties an additional field carries in the API: the API name, the ColumnAliases
 * column it is stored in, its default (left out of the API when equal), and its value type.
 */
public enum ApiFieldPropertyConstants
{
	DISPLAY_NAME("display_name", "ALIASNAME", null, "string"),
	DESCRIPTION("description", "DESCRIPTION", null, "string"),
	DEFAULT_VALUE("default_value", "DEFAULT_VALUE", null, "string"),
	/**
	 * Boolean properties default to Boolean.FALSE, so a false value equals the default and can be
	 * left out. For the null-default properties, only a missing value matches the default.
	 */
	MANDATORY("mandatory", "IS_MANDATORY", Boolean.FALSE, "boolean"),
	UNIQUE("unique", "IS_UNIQUE", Boolean.FALSE, "boolean"),
	ENCRYPTED("encrypted", "IS_ENCRYPTED", Boolean.FALSE, "boolean"),
	OPTIONS_HAS_IMAGE("options_has_image", "OPTIONS_HAS_IMAGE", Boolean.FALSE, "boolean"),
	OPTIONS_ADDITIONAL_ATTRIBUTES("options_additional_attributes", "OPTIONS_ADDITIONAL_ATTRIBUTES", null, "json_array"),
	CONSTRAINTS("constraints", "CONSTRAINTS", null, "json_object");

	private final String name;
	private final String columnName;
	private final Object defaultValue;
	private final String valueType;

	ApiFieldPropertyConstants(String name, String columnName, Object defaultValue, String valueType)
	{
		this.name = name;
		this.columnName = columnName;
		this.defaultValue = defaultValue;
		this.valueType = valueType;
	}

	public String getName()
	{
		return name;
	}

	public String getColumnName()
	{
		return columnName;
	}

	public Object getDefaultValue()
	{
		return defaultValue;
	}

	public String getValueType()
	{
		return valueType;
	}
}
