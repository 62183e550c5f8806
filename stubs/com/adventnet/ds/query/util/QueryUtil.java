// Stand-in for the query framework's QueryUtil: stores select queries in the SelectQuery and RelationalCriteria tables and reads them back by QUERYID.
package com.adventnet.ds.query.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A stored query is one SelectQuery row (the query without its criteria, serialized, and the
 * criteria's shape such as "(0 AND !(1 OR 2))") and one RelationalCriteria row per condition
 * (column, comparator, value as text; lists as "!%%!a!%%!b"; a column as "${TABLE.COLUMN}").
 */
public class QueryUtil
{
    private static final String DELIMITER = "!%%!";

    /** Adds the query's rows to the DataObject and returns its SelectQuery row, whose QUERYID is set on add. */
    public static Row addSelectQueryIntoDO(SelectQuery query, DataObject dataObject) throws Exception
    {
        SelectQuery plain = (SelectQuery) query.clone();
        plain.setCriteria(null);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(plain);
        }
        List<Criteria> leaves = new ArrayList<>();
        Row queryRow = new Row("SelectQuery");
        queryRow.set("QUERYOBJECT", bytes.toByteArray());
        queryRow.set("CRITERIA", query.getCriteria() == null ? null : shape(query.getCriteria(), leaves));
        dataObject.addRow(queryRow);
        for (int i = 0; i < leaves.size(); i++) {
            Criteria c = leaves.get(i);
            Row row = new Row("RelationalCriteria");
            row.set("QUERYID", queryRow.get("QUERYID"));
            row.set("CRITERIAINDEX", i);
            row.set("TABLEALIAS", c.getColumn().getTableAlias());
            row.set("COLUMNNAME", c.getColumn().getColumnName());
            row.set("COMPARATOR", c.getComparator());
            row.set("VALUE", text(c.getValue()));
            row.set("CASESENSITIVE", c.isCaseSensitive());
            dataObject.addRow(row);
        }
        return queryRow;
    }

    public static SelectQuery getSelectQuery(Long queryId) throws Exception
    {
        DataObject stored = DataAccess.get("SelectQuery", new Criteria(Column.getColumn("SelectQuery", "QUERYID"), queryId, QueryConstants.EQUAL));
        Row queryRow = stored.getFirstRow("SelectQuery");
        if (queryRow == null) {
            throw new DataAccessException("No stored query with QUERYID " + queryId);
        }
        SelectQuery query;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream((byte[]) queryRow.get("QUERYOBJECT")))) {
            query = (SelectQuery) in.readObject();
        }
        String shape = (String) queryRow.get("CRITERIA");
        if (shape != null) {
            Map<Integer, Criteria> leaves = new HashMap<>();
            Iterator it = DataAccess.get("RelationalCriteria", new Criteria(Column.getColumn("RelationalCriteria", "QUERYID"), queryId, QueryConstants.EQUAL)).getRows("RelationalCriteria");
            while (it.hasNext()) {
                Row r = (Row) it.next();
                leaves.put(((Number) r.get("CRITERIAINDEX")).intValue(), new Criteria(Column.getColumn((String) r.get("TABLEALIAS"), (String) r.get("COLUMNNAME")),
                        value((String) r.get("VALUE")), ((Number) r.get("COMPARATOR")).intValue(), !Boolean.FALSE.equals(r.get("CASESENSITIVE"))));
            }
            query.setCriteria(parse(shape, new int[]{0}, leaves));
        }
        return query;
    }

    private static String shape(Criteria c, List<Criteria> leaves)
    {
        String s;
        if (c.getOperator() != null) {
            s = "(" + shape(c.getLeftCriteria(), leaves) + c.getOperator() + shape(c.getRightCriteria(), leaves) + ")";
        } else {
            leaves.add(c);
            s = String.valueOf(leaves.size() - 1);
        }
        return c.isNegate() ? "!" + s : s;
    }

    private static Criteria parse(String s, int[] pos, Map<Integer, Criteria> leaves)
    {
        boolean negate = s.charAt(pos[0]) == '!';
        if (negate) {
            pos[0]++;
        }
        Criteria c;
        if (s.charAt(pos[0]) == '(') {
            pos[0]++;
            Criteria left = parse(s, pos, leaves);
            boolean and = s.startsWith(" AND ", pos[0]);
            pos[0] += and ? 5 : 4;
            Criteria right = parse(s, pos, leaves);
            pos[0]++; // ')'
            c = and ? left.and(right) : left.or(right);
        } else {
            int start = pos[0];
            while (pos[0] < s.length() && Character.isDigit(s.charAt(pos[0]))) {
                pos[0]++;
            }
            c = leaves.get(Integer.parseInt(s.substring(start, pos[0])));
        }
        return negate ? c.negate() : c;
    }

    private static String text(Object value)
    {
        if (value == null) {
            return null;
        }
        if (value instanceof Column) {
            Column col = (Column) value;
            return "${" + col.getTableAlias() + "." + col.getColumnName() + "}";
        }
        if (value instanceof Collection || value.getClass().isArray()) {
            StringBuilder sb = new StringBuilder();
            Iterable<?> items = value instanceof Collection ? (Collection<?>) value : asList(value);
            items.forEach(v -> sb.append(DELIMITER).append(v));
            return sb.toString();
        }
        return value.toString();
    }

    private static List<Object> asList(Object array)
    {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < java.lang.reflect.Array.getLength(array); i++) {
            list.add(java.lang.reflect.Array.get(array, i));
        }
        return list;
    }

    private static Object value(String text)
    {
        if (text == null) {
            return null;
        }
        if (text.startsWith("${") && text.endsWith("}")) {
            String[] parts = text.substring(2, text.length() - 1).split("\\.", 2);
            return Column.getColumn(parts[0], parts[1]);
        }
        if (text.startsWith(DELIMITER)) {
            return text.substring(DELIMITER.length()).split(java.util.regex.Pattern.quote(DELIMITER), -1);
        }
        return text;
    }
}
