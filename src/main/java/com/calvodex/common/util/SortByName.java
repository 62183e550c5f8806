/*
 * Comparator for tree-view maps: case-insensitive text first, then id as the tie-break.
 */
package com.calvodex.common.util;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders tree-view entries (maps) by their "text", ignoring case, then by "id" so that distinct
 * entries with the same text are all kept.
 */
public class SortByName implements Comparator<Map>
{
	public int compare(Map a, Map b)
	{
		// String.valueOf turns a missing text into the word null instead of throwing.
		int c = String.valueOf(a.get("text")).compareToIgnoreCase(String.valueOf(b.get("text")));
		return c != 0 ? c : String.valueOf(a.get("id")).compareTo(String.valueOf(b.get("id")));
	}
}
