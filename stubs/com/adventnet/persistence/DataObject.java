// Stand-in for the persistence framework's DataObject: rows of several tables held in memory, with the pending row operations.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.internal.UniqueValueHolder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

public abstract class DataObject implements java.io.Serializable, Cloneable
{
    /** Rows by upper-case table name, tables in the order they were first added. */
    private LinkedHashMap<String, List<Row>> tables = new LinkedHashMap<>();
    /** Pending row operations (insert, update, delete) in the order they were made. */
    private ArrayList<ActionInfo> operations = new ArrayList<>();
    /** The joins of the select that read the rows (DataAccess.get). */
    private transient List<Join> queryJoins = new ArrayList<>();

    private List<Row> rows(String tableName)
    {
        List<Row> rows = tables.get(tableName.toUpperCase());
        return rows == null ? new ArrayList<>() : rows;
    }

    /** Puts a row in without recording an operation (rows read from the database). */
    void addLoadedRow(Row row)
    {
        tables.computeIfAbsent(row.getTableName().toUpperCase(), k -> new ArrayList<>()).add(row);
    }

    public void addRow(Row row) throws DataAccessException
    {
        addLoadedRow(row);
        operations.add(new ActionInfo(ActionInfo.INSERT, row));
    }

    /** Records the row as changed; a row of the same key held here is replaced by it. */
    public void updateRow(Row row) throws DataAccessException
    {
        Row existing = find(row);
        if (existing == null) {
            addLoadedRow(row);
        } else if (existing != row) {
            List<Row> list = rows(row.getTableName());
            list.set(list.indexOf(existing), row);
            operations.replaceAll(a -> a.getValue() == existing ? new ActionInfo(a.getOperation(), row) : a);
        }
        if (operationOf(row) == 0) {
            operations.add(new ActionInfo(ActionInfo.UPDATE, row));
        }
    }

    public void deleteRow(Row row) throws DataAccessException
    {
        Row existing = find(row);
        Row target = existing == null ? row : existing;
        if (existing != null) {
            rows(row.getTableName()).remove(existing);
        }
        int pending = operationOf(target);
        operations.removeIf(a -> a.getValue() == target);
        if (pending != ActionInfo.INSERT) {
            operations.add(new ActionInfo(ActionInfo.DELETE, target));
        }
        if (rows(row.getTableName()).isEmpty()) {
            tables.remove(row.getTableName().toUpperCase());
        }
    }

    public void deleteRows(String tableName, Criteria criteria) throws DataAccessException
    {
        for (Row row : matching(tableName, criteria)) {
            deleteRow(row);
        }
    }

    /** The pending operation recorded for this very row, or 0. */
    private int operationOf(Row row)
    {
        for (ActionInfo a : operations) {
            if (a.getValue() == row) {
                return a.getOperation();
            }
        }
        return 0;
    }

    /** The row held here that is this row or has its primary key. */
    private Row find(Row row)
    {
        List<Object> key = row.getPKValues();
        for (Row r : rows(row.getTableName())) {
            if (r == row || key != null && key.equals(r.getPKValues())) {
                return r;
            }
        }
        return null;
    }

    private List<Row> matching(String tableName, Criteria criteria)
    {
        // a criteria on another table held here picks the rows related or joined to that table's matching rows
        String other = criteria == null ? null : otherTable(tableName, criteria);
        List<Row> partners = other == null || !containsTable(other) ? null : matching(other, criteria);
        List<Row> result = new ArrayList<>();
        for (Row r : rows(tableName)) {
            if (partners == null ? criteria == null || criteria.matches(r) : partners.stream().anyMatch(p -> related(r, p) || joinedBy(r, p))) {
                result.add(r);
            }
        }
        return result;
    }

    /** The one table other than the given one that every column of the criteria names, else null. */
    private static String otherTable(String tableName, Criteria c)
    {
        if (c.getOperator() != null) {
            String left = otherTable(tableName, c.getLeftCriteria());
            return left != null && left.equalsIgnoreCase(otherTable(tableName, c.getRightCriteria())) ? left : null;
        }
        String table = c.getColumn() == null ? null : c.getColumn().getTableAlias();
        return table != null && !table.equalsIgnoreCase(tableName) ? table : null;
    }

    /** The pending operations, then an update for each stored row held here that was changed with set alone. */
    public List getOperations()
    {
        List<ActionInfo> result = new ArrayList<>(operations);
        for (List<Row> rows : tables.values()) {
            for (Row r : rows) {
                if (r.isStored() && operationOf(r) == 0 && !r.getChangedColumns().isEmpty()) {
                    result.add(new ActionInfo(ActionInfo.UPDATE, r));
                }
            }
        }
        return result;
    }

    /** Forgets the pending operations once they are stored. */
    void clearOperations()
    {
        operations.clear();
    }

    public boolean containsTable(String tableName)
    {
        return !rows(tableName).isEmpty();
    }

    public boolean isEmpty()
    {
        return tables.values().stream().allMatch(List::isEmpty);
    }

    public int size(String tableName)
    {
        return rows(tableName).size();
    }

    public List<String> getTableNames()
    {
        List<String> names = new ArrayList<>();
        tables.values().stream().filter(l -> !l.isEmpty()).forEach(l -> names.add(l.get(0).getTableName()));
        return names;
    }

    public Iterator getRows(String tableName) throws DataAccessException
    {
        return new ArrayList<>(rows(tableName)).iterator();
    }

    public Iterator getRows(String tableName, Criteria criteria) throws DataAccessException
    {
        return matching(tableName, criteria).iterator();
    }

    public Stream<Row> getRowsAsStream(String tableName)
    {
        return new ArrayList<>(rows(tableName)).stream();
    }

    public Row getRow(String tableName) throws DataAccessException
    {
        List<Row> rows = rows(tableName);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public Row getRow(String tableName, Criteria criteria) throws DataAccessException
    {
        List<Row> rows = matching(tableName, criteria);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The first row of the table related to the given row (same key, or joined through a foreign key). */
    public Row getRow(String tableName, Row condition) throws DataAccessException
    {
        for (Row r : rows(tableName)) {
            if (related(r, condition) || joinedBy(r, condition)) {
                return r;
            }
        }
        return null;
    }

    void setQueryJoins(List<Join> joins)
    {
        queryJoins = joins == null ? new ArrayList<>() : new ArrayList<>(joins);
    }

    /** Rows of two tables that the select which read them joined on equal column values. */
    private boolean joinedBy(Row row, Row other)
    {
        for (Join join : queryJoins == null ? new ArrayList<Join>() : queryJoins) {
            String base = join.getBaseTable().getTableAlias();
            String ref = join.getReferencedTable().getTableAlias();
            Row b = base.equalsIgnoreCase(row.getTableName()) && ref.equalsIgnoreCase(other.getTableName()) ? row
                : base.equalsIgnoreCase(other.getTableName()) && ref.equalsIgnoreCase(row.getTableName()) ? other : null;
            if (b == null || join.getBaseColumns() == null) {
                continue;
            }
            Row r = b == row ? other : row;
            boolean match = true;
            for (int i = 0; i < join.getBaseColumns().length; i++) {
                match &= b.get(join.getBaseColumns()[i]) != null && same(b.get(join.getBaseColumns()[i]), r.get(join.getReferencedColumns()[i]));
            }
            if (match) {
                return true;
            }
        }
        return false;
    }

    /** The rows of the table joined (by the join's columns) to a row of the join's other table that matches the criteria. */
    public Iterator getRows(String tableName, Criteria criteria, Join join) throws DataAccessException
    {
        return joined(tableName, criteria, join).iterator();
    }

    public Row getRow(String tableName, Criteria criteria, Join join) throws DataAccessException
    {
        List<Row> rows = joined(tableName, criteria, join);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private List<Row> joined(String tableName, Criteria criteria, Join join)
    {
        boolean isBase = join.getBaseTable().getTableAlias().equalsIgnoreCase(tableName);
        String other = (isBase ? join.getReferencedTable() : join.getBaseTable()).getTableAlias();
        String[] mine = isBase ? join.getBaseColumns() : join.getReferencedColumns();
        String[] theirs = isBase ? join.getReferencedColumns() : join.getBaseColumns();
        List<Row> partners = matching(other, criteria);
        List<Row> result = new ArrayList<>();
        for (Row r : rows(tableName)) {
            for (Row p : partners) {
                boolean match = true;
                for (int i = 0; i < mine.length; i++) {
                    match &= r.get(mine[i]) != null && same(r.get(mine[i]), p.get(theirs[i]));
                }
                if (match) {
                    result.add(r);
                    break;
                }
            }
        }
        return result;
    }

    /** The row held here with the key of the given row, or null. */
    public Row findRow(Row row) throws DataAccessException
    {
        return find(row);
    }

    public Row getLastRow(String tableName) throws DataAccessException
    {
        List<Row> rows = rows(tableName);
        return rows.isEmpty() ? null : rows.get(rows.size() - 1);
    }

    public Row getFirstRow(String tableName) throws DataAccessException
    {
        return getRow(tableName);
    }

    public Row getFirstRow(String tableName, Row condition) throws DataAccessException
    {
        return getRow(tableName, condition);
    }

    public Object getFirstValue(String tableName, String columnName) throws DataAccessException
    {
        Row row = getRow(tableName);
        return row == null ? null : row.get(columnName);
    }

    public Object getValue(String tableName, String columnName, Criteria criteria) throws DataAccessException
    {
        Row row = getRow(tableName, criteria);
        return row == null ? null : row.get(columnName);
    }

    /** The values of one column over the table's rows. */
    public Iterator get(String tableName, String columnName) throws DataAccessException
    {
        List<Object> values = new ArrayList<>();
        rows(tableName).forEach(r -> values.add(r.get(columnName)));
        return values.iterator();
    }

    /** Sets the column of every row of the table. */
    public void set(String tableName, String columnName, Object value) throws DataAccessException
    {
        set(tableName, columnName, value, null);
    }

    /** Sets the column of every row of the table that matches the criteria. */
    public void set(String tableName, String columnName, Object value, Criteria criteria) throws DataAccessException
    {
        for (Row row : matching(tableName, criteria)) {
            row.set(columnName, value);
            updateRow(row);
        }
    }

    /** A new DataObject with the table's rows that match the criteria. */
    public DataObject getDataObject(String tableName, Criteria criteria) throws DataAccessException
    {
        DataObject result = new WritableDataObject();
        matching(tableName, criteria).forEach(result::addLoadedRow);
        return result;
    }

    /** A new DataObject with the rows matching the given row and the rows of the listed tables related to them. */
    public DataObject getDataObject(List tableNames, Row condition) throws DataAccessException
    {
        DataObject result = new WritableDataObject();
        if (condition == null) {
            return result;
        }
        List<Row> picked = new ArrayList<>();
        for (Row r : rows(condition.getTableName())) {
            if (related(r, condition)) {
                picked.add(r);
            }
        }
        for (Object t : tableNames) {
            String table = (String) t;
            if (table.equalsIgnoreCase(condition.getTableName())) {
                continue;
            }
            for (Row r : rows(table)) {
                if (picked.stream().anyMatch(p -> related(r, p))) {
                    picked.add(r);
                }
            }
        }
        picked.forEach(result::addLoadedRow);
        return result;
    }

    /**
     * Whether a row belongs with the condition row: for the same table the key (or every value the
     * condition sets) must match; between two tables a foreign key of either one must match.
     */
    private static boolean related(Row row, Row condition)
    {
        if (row.getTableName().equalsIgnoreCase(condition.getTableName())) {
            List<String> pk = condition.getPKColumns();
            List<String> cols = !pk.isEmpty() && pk.stream().allMatch(c -> condition.get(c) != null) ? pk : new ArrayList<>(condition.getValues().keySet());
            return cols.stream().allMatch(c -> condition.get(c) == null || same(row.get(c), condition.get(c)));
        }
        for (Row[] pair : new Row[][]{{row, condition}, {condition, row}}) {
            TableDefinition td = pair[0].getTableDefinition();
            if (td == null) {
                continue;
            }
            for (ForeignKeyDefinition fk : td.getForeignKeyList()) {
                if (fk.getMasterTableName().equalsIgnoreCase(pair[1].getRealTableName())) {
                    boolean match = true;
                    for (int i = 0; i < fk.getFkColumns().size(); i++) {
                        match &= pair[0].get(fk.getFkColumns().get(i)) != null && same(pair[0].get(fk.getFkColumns().get(i)), pair[1].get(fk.getFkRefColumns().get(i)));
                    }
                    if (match) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static boolean same(Object a, Object b)
    {
        if (a instanceof UniqueValueHolder && ((UniqueValueHolder) a).getValue() != null) {
            a = ((UniqueValueHolder) a).getValue();
        }
        if (b instanceof UniqueValueHolder && ((UniqueValueHolder) b).getValue() != null) {
            b = ((UniqueValueHolder) b).getValue();
        }
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).longValue() == ((Number) b).longValue() && ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        return Objects.equals(a, b) || a != null && b != null && !(a instanceof UniqueValueHolder) && !(b instanceof UniqueValueHolder) && a.toString().equals(b.toString());
    }

    /** Takes in the other DataObject's rows (replacing rows of the same key) and its pending operations. */
    public void merge(DataObject other) throws DataAccessException
    {
        for (List<Row> list : other.tables.values()) {
            for (Row row : list) {
                Row existing = find(row);
                if (existing == null) {
                    addLoadedRow(row);
                } else if (existing != row) {
                    List<Row> mine = rows(row.getTableName());
                    mine.set(mine.indexOf(existing), row);
                }
            }
        }
        for (ActionInfo a : other.operations) {
            if (operationOf(a.getValue()) == 0) {
                operations.add(a);
            }
        }
    }

    public void append(DataObject other) throws DataAccessException
    {
        merge(other);
    }

    /**
     * What changed from this DataObject to the other one: the other's rows that are new or hold
     * other values (as insert and update operations), and deletes for rows the other one lacks.
     * Only the new and changed rows count as its content.
     */
    public DataObject diff(DataObject other) throws DataAccessException
    {
        DataObject result = new WritableDataObject();
        for (List<Row> list : other.tables.values()) {
            for (Row row : list) {
                Row mine = find(row);
                if (mine == null) {
                    result.addRow(row);
                } else if (!mine.getValues().keySet().containsAll(row.getValues().keySet())
                        || row.getValues().entrySet().stream().anyMatch(e -> !same(e.getValue(), mine.getValues().get(e.getKey())))) {
                    result.addLoadedRow(row);
                    result.operations.add(new ActionInfo(ActionInfo.UPDATE, row));
                }
            }
        }
        for (List<Row> list : tables.values()) {
            for (Row row : list) {
                if (other.find(row) == null) {
                    result.operations.add(new ActionInfo(ActionInfo.DELETE, row));
                }
            }
        }
        return result;
    }

    public void sortRows(String tableName, SortColumn... sortColumns) throws DataAccessException
    {
        Comparator<Row> order = (a, b) -> 0;
        for (SortColumn sc : sortColumns) {
            String col = sc.getColumn().getColumnName();
            Comparator<Row> byCol = (a, b) -> compare(a.get(col), b.get(col));
            order = order.thenComparing(sc.isAscending() ? byCol : byCol.reversed());
        }
        rows(tableName).sort(order);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b)
    {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return a instanceof Comparable && a.getClass() == b.getClass() ? ((Comparable) a).compareTo(b) : a.toString().compareTo(b.toString());
    }

    /** A copy holding copies of the rows and of the pending operations. */
    @Override
    public Object clone()
    {
        try {
            DataObject copy = (DataObject) super.clone();
            Map<Row, Row> copies = new java.util.IdentityHashMap<>();
            copy.tables = new LinkedHashMap<>();
            tables.forEach((k, list) -> {
                List<Row> rows = new ArrayList<>();
                list.forEach(r -> rows.add(copies.computeIfAbsent(r, x -> (Row) x.clone())));
                copy.tables.put(k, rows);
            });
            copy.operations = new ArrayList<>();
            operations.forEach(a -> copy.operations.add(new ActionInfo(a.getOperation(), copies.computeIfAbsent(a.getValue(), x -> (Row) x.clone()))));
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder("<DataObject>");
        tables.values().forEach(list -> list.forEach(r -> sb.append("\n  ").append(r)));
        return sb.append("\n</DataObject>").toString();
    }
}
