/*
 * Comparator for values of mixed types.
 */
package com.adventnet.servicedesk.common;

import java.util.Comparator;

/**
 * Orders keys of mixed kinds: numbers by value, anything else by its text; numbers first.
 */
public class CompareImpl implements Comparator<Object>
{
	public int compare(Object a, Object b)
	{
		if(a instanceof Number && b instanceof Number)
		{
			// Compared as doubles, so 2 and 2.0 are equal.
			return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
		}
		if(a instanceof Number || b instanceof Number)
		{
			return a instanceof Number ? -1 : 1;
		}
		// Non-numbers, null included as "null", compare by text, case-sensitively.
		return String.valueOf(a).compareTo(String.valueOf(b));
	}
}
