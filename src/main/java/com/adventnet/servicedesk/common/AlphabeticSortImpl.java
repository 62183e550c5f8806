/*
 * Comparator that orders any objects by their String.valueOf text, ignoring case first.
 */
package com.adventnet.servicedesk.common;

import java.util.Comparator;

/**
 * Orders names alphabetically ignoring case; names that differ only in case keep a fixed order.
 */
public class AlphabeticSortImpl implements Comparator<Object>
{
	public int compare(Object a, Object b)
	{
		String s1 = String.valueOf(a);
		String s2 = String.valueOf(b);
		int c = s1.compareToIgnoreCase(s2);
		// Ties fall to the case-sensitive order, so "Apple" comes before "apple".
		return c != 0 ? c : s1.compareTo(s2);
	}
}
