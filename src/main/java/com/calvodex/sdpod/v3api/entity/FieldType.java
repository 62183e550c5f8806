/*
 * Lists the field types the metadata may name, parses their names and shapes values for display.
 */
package com.calvodex.sdpod.v3api.entity;

public enum FieldType
{
	INT, LONG, FLOAT, DOUBLE, COST, MEMORY, SEQUENCE_NUMBER, BOOLEAN, STRING, I18N_STRING, EMAIL, MULTI_SELECT, COLOR, HTML,
	PASSWORD, IP_ADDRESS, DATE, DATETIME, TIMEDIFF, REFERED_FIELD;

	/** The value as sent back: memory (bytes) in the largest whole unit, others with their text as display_value. */
	public Object getValueToDisplay(Object value, Field field) {
		org.json.JSONObject json = new org.json.JSONObject();
		if (this == MEMORY && value instanceof Number) {
			long bytes = ((Number) value).longValue();
			String[] units = {"B", "KB", "MB", "GB", "TB"};
			int u = 0;
			// Divides while the count is a whole multiple of 1024. 3145728 bytes gives 3 MB, 1536
			// stays 1536 B, and zero stays 0 B.
			while (u < units.length - 1 && bytes != 0 && bytes % 1024 == 0) {
				bytes /= 1024;
				u++;
			}
			return json.put("value", bytes).put("unit", units[u]).put("display_value", bytes + " " + units[u]);
		}
		return json.put("value", value).put("display_value", String.valueOf(value));
	}

	/** "refered_field", "string" ... as the metadata spells them; unknown or missing types read as STRING. */
	public static FieldType fromName(String name) {
		try {
			// Upper-cases first, so "refered_field" maps to REFERED_FIELD.
			return name == null ? STRING : valueOf(name.toUpperCase());
		} catch (IllegalArgumentException e) {
			return STRING;
		}
	}
}
