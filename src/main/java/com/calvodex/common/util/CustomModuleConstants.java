/*
 * Holds the module display kinds and the additional-field types. Each CustomFieldType constant
 * carries its stored name, API prefix, API value type and whether values come from options. It
 * also holds a constraint map built once from name/default pairs. getFieldType turns stored text,
 * or a constant name, back into a constant.
 */
package com.calvodex.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Kinds of custom modules and of additional (user-defined) fields.
 */
public class CustomModuleConstants
{
	/** How a module is shown: its own tab, a configuration list, a sub form, a sub entity, hidden, an association, or a built-in (system) module. */
	public enum CustomEntityType
	{
		WEB_TAB, CONFIGURATION, SUB_FORM, SUB_ENTITY, HIDDEN, ASSOCIATION, SYSTEM
	}

	/**
	 * Field types of additional fields: the stored field_type text, the API name prefix of such
	 * fields, the API value type, whether the value is picked from options, and the constraints
	 * with their defaults ($(name) placeholders are filled from the category's configuration).
	 */
	public enum CustomFieldType
	{
		SINGLE_LINE("Single Line", "udf_sline", "string", false, "max_length", "$(sline_char_limit)"),
		MULTI_LINE("Multi Line", "udf_mline", "string", false, "max_length", "$(mline_char_limit)"),
		PICK_LIST("Pick List", "udf_pick", "string", true, "max_options", "$(picklist_options_limit)"),
		RADIO_BUTTON("Radio Button", "udf_radio", "string", true, "max_options", "$(radio_options_limit)"),
		/**
		 * Check Box and Multi Select share the udf_multiselect prefix and the array type, so
		 * getApiName alone does not tell them apart.
		 */
		CHECK_BOX("Check Box", "udf_multiselect", "array", true, "max_options", "$(checkbox_options_limit)"),
		MULTI_SELECT("Multi Select", "udf_multiselect", "array", true, "max_options", "$(multi_select_options_limit)"),
		NUMERIC("Numeric", "udf_long", "long", false),
		DECIMAL("Decimal", "udf_double", "double", false),
		CURRENCY("Currency", "udf_double", "double", false),
		PERCENTAGE("Percentage", "udf_double", "double", false),
		DATE_TIME("Date/Time", "udf_date", "datetime", false),
		DATE("Date", "udf_date", "date", false),
		EMAIL("Email", "udf_sline", "email", false, "max_length", "$(sline_char_limit)"),
		PHONE("Phone", "udf_sline", "phone", false, "max_length", "$(sline_char_limit)"),
		URL("URL", "udf_sline", "url", false, "max_length", "$(sline_char_limit)"),
		BOOLEAN("Boolean", "udf_boolean", "boolean", false);

		private final String fieldType;
		private final String apiName;
		private final String apiType;
		private final boolean selectable;
		private final Map<String, String> constraints;

		CustomFieldType(String fieldType, String apiName, String apiType, boolean selectable, String... constraintPairs)
		{
			this.fieldType = fieldType;
			this.apiName = apiName;
			this.apiType = apiType;
			this.selectable = selectable;
			Map<String, String> map = null;
			// Pairs are read two at a time, and a trailing name with no value is skipped because i
			// + 1 must stay in range. Example: (max_length, $(sline_char_limit)) gives one entry.
			for(int i = 0; i + 1 < constraintPairs.length; i += 2)
			{
				if(map == null)
				{
					// The map is made only when a pair exists, so types given no pairs keep null
					// rather than an empty map.
					map = new LinkedHashMap<>();
				}
				map.put(constraintPairs[i], constraintPairs[i + 1]);
			}
			this.constraints = map;
		}

		public String getFieldType()
		{
			return fieldType;
		}

		public String getApiName()
		{
			return apiName;
		}

		public String getApiType()
		{
			return apiType;
		}

		public boolean isSelectable()
		{
			return selectable;
		}

		/** Constraint name to default value; null when the type has none. */
		public Map<String, String> getConstraints()
		{
			// A copy is returned, so callers may fill the $(name) placeholders in it without
			// changing the constant's own map.
			return constraints == null ? null : new LinkedHashMap<>(constraints);
		}

		/** The type of a stored field_type text (or of a constant name), ignoring case. */
		public static CustomFieldType getFieldType(String fieldType)
		{
			for(CustomFieldType type : values())
			{
				// Matches either the stored text or the constant name, so both date/time and
				// DATE_TIME give DATE_TIME. The first match in declaration order wins.
				if(type.fieldType.equalsIgnoreCase(fieldType) || type.name().equalsIgnoreCase(fieldType))
				{
					return type;
				}
			}
			// A null or unknown text is an error and never falls back to a default type.
			throw new IllegalArgumentException("Unknown field type: " + fieldType);
		}
	}
}
