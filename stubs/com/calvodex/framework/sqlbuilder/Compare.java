// Stand-in for the framework's query condition: field comparisons joined with AND, field names as QueryGenerator maps them.
package com.calvodex.framework.sqlbuilder;

import java.util.ArrayList;
import java.util.List;

public class Compare
{
	/** Each entry: field name, value, QueryConstants comparator. */
	final List<Object[]> terms = new ArrayList<>();

	public Compare(String field, Object value, int comparator)
	{
		terms.add(new Object[]{field, value, comparator});
	}

	public Compare and(String field, Object value, int comparator)
	{
		Compare c = new Compare(field, value, comparator);
		c.terms.addAll(0, terms);
		return c;
	}
}
