/*
 * A condition tree evaluated against an EntityDOHolder. Each node compares the holder's value of
 * its field with its value, and its children fold into that result from left to right.
 */
package com.calvodex.sdpod.v3api.rule;

import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import java.util.ArrayList;
import java.util.List;

/** A parsed condition tree: one comparison, or children joined by AND/OR (each child carries its operator). */
public class Rule
{
	final String field;
	final Operation operation;
	final Object value;
	final String logicalOperator;
	final List<Rule> children = new ArrayList<>();

	Rule(String field, Operation operation, Object value, String logicalOperator) {
		this.field = field;
		this.operation = operation;
		this.value = value;
		// A null operator defaults to AND; the text is trimmed and upper-cased, so " or " also
		// works.
		this.logicalOperator = logicalOperator == null ? "AND" : logicalOperator.trim().toUpperCase();
	}

	public boolean eval(EntityDOHolder holder) {
		// A node without a field, such as the root from RuleParser.getRule, starts as true.
		boolean result = field == null || operation.matches(holder.getValue(field), value);
		for (Rule child : children) {
			boolean r = child.eval(holder);
			// There is no precedence: a OR b AND c evaluates as (a OR b) AND c. Every child is
			// evaluated before combining, so nothing short-circuits.
			result = "OR".equals(child.logicalOperator) ? result || r : result && r;
		}
		return result;
	}
}
