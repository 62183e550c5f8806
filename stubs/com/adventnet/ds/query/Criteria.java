// Stand-in for the query framework's Criteria: a column/comparator/value condition or an AND/OR of two, matched in SQL and in memory.
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Criteria implements java.io.Serializable, Cloneable
{
    private Column column;
    private Object value;
    private int comparator;
    private boolean caseSensitive = true;
    private Criteria left;
    private Criteria right;
    private String operator;
    private boolean negated;

    public Criteria(Column column, Object value, int comparator)
    {
        this(column, value, comparator, true);
    }

    public Criteria(Column column, Object value, int comparator, boolean caseSensitive)
    {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        this.caseSensitive = caseSensitive;
    }

    private Criteria(Criteria left, Criteria right, String operator)
    {
        this.left = left;
        this.right = right;
        this.operator = operator;
    }

    public Criteria and(Criteria other)
    {
        return other == null ? this : new Criteria(this, other, " AND ");
    }

    public Criteria or(Criteria other)
    {
        return other == null ? this : new Criteria(this, other, " OR ");
    }

    public Criteria and(Column column, Object value, int comparator)
    {
        return and(new Criteria(column, value, comparator));
    }

    public Criteria or(Column column, Object value, int comparator)
    {
        return or(new Criteria(column, value, comparator));
    }

    public Criteria negate()
    {
        Criteria c = (Criteria) clone();
        c.negated = !negated;
        return c;
    }

    public boolean isNegate()
    {
        return negated;
    }

    public Column getColumn()
    {
        return column;
    }

    public Object getValue()
    {
        return value;
    }

    public int getComparator()
    {
        return comparator;
    }

    public boolean isCaseSensitive()
    {
        return caseSensitive;
    }

    /** " AND " or " OR " for a compound criteria, null for a single condition. */
    public String getOperator()
    {
        return operator;
    }

    public Criteria getLeftCriteria()
    {
        return left;
    }

    public Criteria getRightCriteria()
    {
        return right;
    }

    /** Evaluates this criteria on a row held in memory; columns are looked up by name in the row. */
    public boolean matches(Row row)
    {
        boolean result;
        if (operator != null) {
            result = " AND ".equals(operator) ? left.matches(row) && right.matches(row) : left.matches(row) || right.matches(row);
        } else {
            Object actual = resolved(row.get(column.getColumnName()));
            Object expected = resolved(value instanceof Column ? row.get(((Column) value).getColumnName()) : value);
            result = compare(actual, expected);
        }
        return negated != result;
    }

    /** A generated key's value once known; until then the placeholder itself (equal only to itself). */
    private static Object resolved(Object v)
    {
        return v instanceof UniqueValueHolder && ((UniqueValueHolder) v).getValue() != null ? ((UniqueValueHolder) v).getValue() : v;
    }

    private boolean compare(Object actual, Object expected)
    {
        List<Object> values = toList(expected);
        switch (comparator) {
            case QueryConstants.EQUAL:
                return expected == null ? actual == null : anyEqual(actual, values);
            case QueryConstants.NOT_EQUAL:
                return expected == null ? actual != null : actual != null && !anyEqual(actual, values);
            case QueryConstants.IN:
                return anyEqual(actual, values);
            case QueryConstants.NOT_IN:
                return actual != null && !anyEqual(actual, values);
            case QueryConstants.GREATER_EQUAL:
                return actual != null && expected != null && compareValues(actual, expected) >= 0;
            case QueryConstants.GREATER_THAN:
                return actual != null && expected != null && compareValues(actual, expected) > 0;
            case QueryConstants.LESS_EQUAL:
                return actual != null && expected != null && compareValues(actual, expected) <= 0;
            case QueryConstants.LESS_THAN:
                return actual != null && expected != null && compareValues(actual, expected) < 0;
            case QueryConstants.BETWEEN:
            case QueryConstants.NOT_BETWEEN:
                boolean in = actual != null && values.size() == 2 && compareValues(actual, values.get(0)) >= 0 && compareValues(actual, values.get(1)) <= 0;
                return comparator == QueryConstants.BETWEEN ? in : actual != null && !in;
            case QueryConstants.NOT_CONTAINS_TEXT:
                return actual == null || !textMatches(actual, expected);
            default:
                boolean matched = actual != null && expected != null && textMatches(actual, expected);
                return isNegative(comparator) ? actual != null && !matched : matched;
        }
    }

    private static boolean isNegative(int comparator)
    {
        return comparator == QueryConstants.NOT_LIKE || comparator == QueryConstants.NOT_CONTAINS;
    }

    private boolean textMatches(Object actual, Object expected)
    {
        String a = String.valueOf(actual);
        String e = String.valueOf(expected);
        if (!caseSensitive) {
            a = a.toLowerCase();
            e = e.toLowerCase();
        }
        switch (comparator) {
            case QueryConstants.LIKE:
            case QueryConstants.NOT_LIKE:
                String[] parts = e.split("\\*", -1);
                StringBuilder regex = new StringBuilder("(?s)");
                for (int i = 0; i < parts.length; i++) {
                    regex.append(i > 0 ? ".*" : "").append(java.util.regex.Pattern.quote(parts[i]));
                }
                return a.matches(regex.toString());
            case QueryConstants.STARTS_WITH:
                return a.startsWith(e);
            case QueryConstants.ENDS_WITH:
                return a.endsWith(e);
            default:
                return a.contains(e);
        }
    }

    private boolean anyEqual(Object actual, List<Object> values)
    {
        for (Object v : values) {
            if (actual == null ? v == null : v != null && compareValues(actual, v) == 0) {
                return true;
            }
        }
        return false;
    }

    /** Numbers compare by value, anything else by its text (ignoring case unless case-sensitive). */
    int compareValues(Object a, Object b)
    {
        if (a instanceof UniqueValueHolder || b instanceof UniqueValueHolder) {
            return a == b ? 0 : 1;
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return new BigDecimal(a.toString().trim()).compareTo(new BigDecimal(b.toString().trim()));
            } catch (NumberFormatException e) {
                // not both numeric: compare as text
            }
        }
        String sa = String.valueOf(a);
        String sb = String.valueOf(b);
        return caseSensitive ? sa.compareTo(sb) : sa.compareToIgnoreCase(sb);
    }

    /** An array (object or primitive), a collection or a single value as a list of values. */
    static List<Object> toList(Object value)
    {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else {
            list.add(value);
        }
        return list;
    }

    @Override
    public Object clone()
    {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString()
    {
        String s = operator != null ? "(" + left + operator + right + ")"
                : "(" + column + " " + comparator + " " + (value != null && value.getClass().isArray() ? toList(value) : value) + (caseSensitive ? "" : " ci") + ")";
        return negated ? "NOT" + s : s;
    }
}
