/*
 * Defines the comparison conditions of rules and search criteria and evaluates one of them against
 * a value. Each Conditions constant joins a text key, a short symbol and a QueryConstants
 * comparator. getConditions turns request text into a constant, getComparator feeds database
 * criteria, and fromComparator maps a comparator back. An Operation wraps one constant, and its
 * matches method compares values in memory: text ignoring case, numbers as BigDecimal.
 */
package com.calvodex.sdpod.v3api.rule;

import com.adventnet.ds.query.QueryConstants;
import java.math.BigDecimal;
import org.json.JSONArray;
import org.json.JSONObject;

/** A comparison of a rule or search condition ("is", "starts with", ...), with its symbol and query comparator. */
public class Operation
{
	public enum Conditions
	{
		IS("is", "=", QueryConstants.EQUAL), IS_NOT("is not", "!=", QueryConstants.NOT_EQUAL), LIKE("contains", "like", QueryConstants.CONTAINS),
		NOT_LIKE("not contains", "nl", QueryConstants.NOT_CONTAINS), SW("starts with", "sw", QueryConstants.STARTS_WITH), EW("ends with", "ew", QueryConstants.ENDS_WITH),
		GT("greater than", "gt", QueryConstants.GREATER_THAN), LT("lesser than", "lt", QueryConstants.LESS_THAN), GE("greater or equal", ">=", QueryConstants.GREATER_EQUAL),
		LE("lesser or equal", "<=", QueryConstants.LESS_EQUAL), BETWEEN("between", "between", QueryConstants.BETWEEN), NOT_BETWEEN("not between", "not between", QueryConstants.NOT_BETWEEN),
		IN("in", "in", QueryConstants.IN), NOT_IN("not in", "not in", QueryConstants.NOT_IN);

		private final String key;
		private final String symbol;
		private final int comparator;

		Conditions(String key, String symbol, int comparator) {
			this.key = key;
			this.symbol = symbol;
			this.comparator = comparator;
		}

		public String getKey() {
			return key;
		}

		public int getComparator() {
			return comparator;
		}

		/** By key ("starts with"), symbol ("sw") or name ("SW"), "eq" being "is"; unknown text is an IllegalArgumentException. */
		public static Conditions getConditions(String text) {
			// "eq" is checked first because no constant carries it as key, symbol or name.
			if ("eq".equalsIgnoreCase(text)) {
				return IS;
			}
			for (Conditions c : values()) {
				// Text is compared ignoring case against key, symbol and enum name, and the first
				// constant in declaration order wins.
				if (c.key.equalsIgnoreCase(text) || c.symbol.equalsIgnoreCase(text) || c.name().equalsIgnoreCase(text)) {
					return c;
				}
			}
			throw new IllegalArgumentException("Unknown condition " + text);
		}

		public static Conditions fromComparator(int comparator) {
			for (Conditions c : values()) {
				if (c.comparator == comparator) {
					return c;
				}
			}
			// A comparator that no constant carries falls back: QueryConstants.LIKE maps to
			// contains, anything else to is.
			return comparator == QueryConstants.LIKE ? LIKE : IS;
		}

		public Operation createNewInstance() {
			return new Operation(this);
		}
	}

	private final Conditions condition;

	public Operation(Conditions condition) {
		this.condition = condition;
	}

	public Conditions getCondition() {
		return condition;
	}

	public String getSymbol() {
		return condition.symbol;
	}

	/** Whether actual satisfies the condition against expected (a list for in/between). */
	public boolean matches(Object actual, Object expected) {
		if (actual instanceof JSONObject) {
			JSONObject a = (JSONObject) actual;
			// For a JSONObject actual, the id is compared unless expected is a non-numeric string,
			// in which case the name is compared. For example, {"id":3,"name":"High"} checked
			// against "High" compares "High", and checked against "3" compares 3. When the chosen
			// key is absent, value is used.
			Object inner = a.has("id") && !(expected instanceof String && !expected.toString().matches("-?\\d+")) ? a.opt("id") : a.opt("name");
			return matches(inner != null ? inner : a.opt("value"), expected);
		}
		// JSON null counts as Java null on both sides.
		String a = actual == null || actual == JSONObject.NULL ? null : actual.toString();
		if (expected instanceof JSONObject) {
			JSONObject e = (JSONObject) expected;
			// A JSONObject expected is reduced to its id, else its name, else its value.
			expected = e.has("id") ? e.opt("id") : e.has("name") ? e.opt("name") : e.opt("value");
		}
		JSONArray list = expected instanceof JSONArray ? (JSONArray) expected : null;
		String e = expected == null || expected == JSONObject.NULL ? null : expected.toString();
		switch (condition) {
			// Two nulls count as equal for is; otherwise the texts are compared ignoring case.
			case IS: return a == null ? e == null : a.equalsIgnoreCase(String.valueOf(e));
			case IS_NOT: return a == null ? e != null : !a.equalsIgnoreCase(String.valueOf(e));
			// The text conditions are false when either side is null, except not contains, which
			// is then true.
			case LIKE: return a != null && e != null && a.toLowerCase().contains(e.toLowerCase());
			case NOT_LIKE: return a == null || e == null || !a.toLowerCase().contains(e.toLowerCase());
			case SW: return a != null && e != null && a.toLowerCase().startsWith(e.toLowerCase());
			case EW: return a != null && e != null && a.toLowerCase().endsWith(e.toLowerCase());
			case IN: case NOT_IN:
				boolean found = false;
				for (int i = 0; list != null && i < list.length(); i++) {
					// Each list element is tested with is against the original actual, so a
					// JSONObject actual makes the id-or-name choice per element. A non-array
					// expected leaves found false, which makes in false and not in true.
					found |= new Operation(Conditions.IS).matches(actual, list.get(i));
				}
				return condition == Conditions.IN ? found : !found;
			default:
				// Numeric conditions are false when actual is null or when there is neither a
				// single expected value nor a list.
				if (a == null || e == null && list == null) {
					return false;
				}
				// A non-numeric actual makes the BigDecimal constructor throw
				// NumberFormatException, which propagates to the caller.
				BigDecimal n = new BigDecimal(a);
				if (condition == Conditions.BETWEEN || condition == Conditions.NOT_BETWEEN) {
					// Between is inclusive at both ends and reads the first two list elements: 5
					// is between [1,5] because comparing 5 with 5 gives 0.
					boolean in = n.compareTo(new BigDecimal(list.get(0).toString())) >= 0 && n.compareTo(new BigDecimal(list.get(1).toString())) <= 0;
					return condition == Conditions.BETWEEN ? in : !in;
				}
				int cmp = n.compareTo(new BigDecimal(e));
				// Only GT, LT, GE and LE reach this line, so the last branch is LE. Values compare
				// numerically, so 2.0 and 2 are equal.
				return condition == Conditions.GT ? cmp > 0 : condition == Conditions.LT ? cmp < 0 : condition == Conditions.GE ? cmp >= 0 : cmp <= 0;
		}
	}
}
