/*
 * Turns loosely typed values from rows and JSON into booleans, Longs and Strings, and checks
 * whether a value counts as set; every method accepts null and none throws.
 */
package com.calvodex.sdpod.v3api.utils;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Null-safe checks and conversions shared by the v3 asset helpers.
 */
public class CommonUtil {
	private static final Logger LOGGER = Logger.getLogger(CommonUtil.class.getName());

	public static boolean getBooleanValue(Object value) {
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		// Any other object goes through its trimmed text, so " TRUE " gives true while "yes" or
		// the number 1 give false.
		return value != null && Boolean.parseBoolean(value.toString().trim());
	}

	public static Long getLong(Object value) {
		if (value instanceof Long) {
			return (Long) value;
		}
		if (value instanceof Number) {
			// Other numbers are truncated, so a Double 3.9 gives 3.
			return ((Number) value).longValue();
		}
		if (value instanceof String) {
			try {
				return Long.valueOf(((String) value).trim());
			}
			catch (NumberFormatException e) {
				// Text that is not a whole number, such as "abc" or "1.5", falls through to null.
				LOGGER.fine("Not a number : " + value);
			}
		}
		return null;
	}

	public static String getString(Object value) {
		if (value instanceof String) {
			return (String) value;
		}
		// Any other type, such as a JSONObject, gives null rather than its text.
		if (value instanceof Number || value instanceof Boolean || value instanceof Character) {
			return value.toString();
		}
		return null;
	}

	public static boolean isValid(Object value) {
		if (value == null) {
			return false;
		}
		if (value instanceof String) {
			return !((String) value).trim().isEmpty();
		}
		if (value instanceof Number) {
			// Only positive values count, judged after truncation: 0.5 becomes 0 and is not valid,
			// and negatives never are.
			return ((Number) value).longValue() > 0;
		}
		return true;
	}

	public static boolean isValidLong(Long value) {
		return value != null && value > 0;
	}

	public static boolean isValidBoolean(Boolean value) {
		return value != null && value;
	}

	public static boolean isValidCollection(Collection collection) {
		return collection != null && !collection.isEmpty();
	}

	public static boolean isValidSet(Set set) {
		return set != null && !set.isEmpty();
	}

	public static boolean isValidMap(Map map) {
		return map != null && !map.isEmpty();
	}

	public static boolean isValidEntityBeanObject(Object beanObject) {
		return beanObject != null;
	}
}
