// Stand-in for the persistence framework's DataAccess: reads DataObjects with select queries and stores their row operations over JDBC.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.persistence.internal.UniqueValueHolder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DataAccess
{
    private static final Logger LOGGER = Logger.getLogger(DataAccess.class.getName());

    /** The table's rows that match the criteria (all rows for a null criteria). */
    public static DataObject get(String tableName, Criteria criteria) throws DataAccessException
    {
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        query.addSelectColumn(Column.getColumn(tableName, "*"));
        query.setCriteria(criteria);
        return get(query);
    }

    /** The rows of the tables, each joined (left join) to an earlier one through a foreign key, that match the criteria. */
    public static DataObject get(List<String> tableNames, Criteria criteria) throws DataAccessException
    {
        boolean[] leftJoins = new boolean[tableNames.size()];
        java.util.Arrays.fill(leftJoins, true);
        return get(QueryConstructor.get(tableNames, leftJoins, criteria));
    }

    /**
     * Gives the added rows of the DataObject their generated keys now, before they are stored: each
     * key is taken from the column's identity, which moves past it.
     */
    public static synchronized void fillGeneratedValues(DataObject dataObject) throws DataAccessException
    {
        for (Object o : dataObject.getOperations()) {
            ActionInfo action = (ActionInfo) o;
            Row row = action.getValue();
            TableDefinition td = row.getTableDefinition();
            if (action.getOperation() != ActionInfo.INSERT || td == null) {
                continue;
            }
            for (String pk : td.getPrimaryKey().getColumnList()) {
                Object v = row.get(pk);
                if (td.isAutoIncrement(pk) && (v == null || v instanceof UniqueValueHolder && ((UniqueValueHolder) v).getValue() == null)) {
                    Long key = reserveKey(row.getRealTableName(), pk);
                    if (v != null) {
                        ((UniqueValueHolder) v).setValue(key);
                    }
                    row.setRaw(pk, key);
                }
            }
        }
    }

    private static Long reserveKey(String tableName, String column) throws DataAccessException
    {
        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            long key = identityBase(con, tableName, column);
            restartIdentity(con, tableName, column, key + 1);
            return key;
        } catch (SQLException e) {
            throw new DataAccessException("Cannot generate a key for " + tableName + "." + column + ": " + e.getMessage(), e, tableName);
        }
    }

    /** Runs the select and splits each result row into one Row per table (by alias), without repeats. */
    public static DataObject get(SelectQuery query) throws DataAccessException
    {
        RelationalAPI api = RelationalAPI.getInstance();
        List<Column> columns = api.getSelectColumns(query);
        Map<String, Table> tables = new HashMap<>();
        query.getTableList().forEach(t -> tables.put(t.getTableAlias().toUpperCase(), t));
        DataObject result = new WritableDataObject();
        try (Connection con = api.getConnection(); PreparedStatement ps = api.prepareStatement(con, query); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            int count = md.getColumnCount();
            Set<String> seen = new HashSet<>();
            // grouped rows are told apart by all their values: a key column may hold an aggregate
            boolean grouped = query.getGroupByClause() != null || columns.stream().anyMatch(c -> c.getFunction() != null);
            while (rs.next()) {
                Map<String, Row> rows = new LinkedHashMap<>();
                for (int i = 1; i <= count; i++) {
                    Column col = count == columns.size() ? columns.get(i - 1) : null;
                    String alias = col != null ? col.getTableAlias() : md.getTableName(i);
                    String name = col != null ? col.getColumnName() : md.getColumnName(i);
                    if (alias == null) {
                        continue; // a sub-query column belongs to no table
                    }
                    Table t = tables.get(alias.toUpperCase());
                    Row row = rows.computeIfAbsent(alias.toUpperCase(), k -> t == null ? new Row(alias, alias) : new Row(t.getTableAlias(), t.getTableName()));
                    Object value = DataSet.plain(rs.getObject(i));
                    // a count comes back as the framework's INTEGER
                    row.setRaw(name, col != null && "COUNT".equals(col.getFunction()) && value instanceof Long ? Integer.valueOf(((Long) value).intValue()) : value);
                }
                for (Row row : rows.values()) {
                    if (row.getValues().values().stream().allMatch(v -> v == null)) {
                        continue; // no row on this side of a left join
                    }
                    List<Object> key = grouped ? null : row.getPKValues();
                    if (seen.add(row.getTableName().toUpperCase() + (key != null ? key : row.getValues().values()))) {
                        row.markStored();
                        result.addLoadedRow(row);
                    }
                }
            }
        } catch (SQLException e) {
            throw new DataAccessException("Select failed: " + e.getMessage() + " [" + api.getSelectSQL(query) + "]", e, query.getTableList().get(0).getTableName());
        }
        result.setQueryJoins(query.getJoins());
        return result;
    }

    /** Stores the DataObject's pending operations; generated keys come back into the added rows. */
    public static DataObject add(DataObject dataObject) throws DataAccessException
    {
        return update(dataObject);
    }

    /** Stores the DataObject's pending inserts, updates and deletes in one transaction. */
    public static DataObject update(DataObject dataObject) throws DataAccessException
    {
        List<ActionInfo> operations = dataObject.getOperations();
        if (operations.isEmpty()) {
            return dataObject;
        }
        Set<String> changed = new HashSet<>();
        String table = null;
        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            con.setAutoCommit(false);
            try {
                List<Row> waiting = new ArrayList<>();
                List<Row> explicitKeys = new ArrayList<>();
                for (ActionInfo action : operations) {
                    Row row = action.getValue();
                    table = row.getRealTableName();
                    changed.add(table);
                    if (action.getOperation() == ActionInfo.INSERT) {
                        waiting.add(row);
                        insertReady(con, waiting, explicitKeys);
                    } else if (action.getOperation() == ActionInfo.UPDATE) {
                        updateRow(con, row);
                    } else {
                        execute(con, deleteQuery(row));
                    }
                }
                if (!waiting.isEmpty()) {
                    throw new DataAccessException("Rows wait for keys that no added row generates: " + waiting);
                }
                con.commit();
                for (Row row : explicitKeys) {
                    moveIdentityPast(con, row);
                }
            } catch (SQLException | DataAccessException | RuntimeException e) {
                con.rollback();
                throw e;
            } finally {
                con.setAutoCommit(true);
            }
        } catch (SQLException e) {
            throw new DataAccessException("Storing " + table + " failed: " + e.getMessage(), e, table);
        }
        for (ActionInfo action : operations) {
            if (action.getOperation() != ActionInfo.DELETE) {
                action.getValue().markStored();
            }
        }
        dataObject.clearOperations();
        tablesChanged(changed);
        return dataObject;
    }

    public static int update(UpdateQuery query) throws DataAccessException
    {
        return run(query, query.getTableName());
    }

    public static int delete(DeleteQuery query) throws DataAccessException
    {
        return run(query, query.getTableName());
    }

    /** Deletes the rows that match the criteria from the table its (first) column names. */
    public static int delete(Criteria criteria) throws DataAccessException
    {
        Criteria leaf = criteria;
        while (leaf.getOperator() != null) {
            leaf = leaf.getLeftCriteria();
        }
        DeleteQuery query = new DeleteQueryImpl(leaf.getColumn().getTableAlias());
        query.setCriteria(criteria);
        return delete(query);
    }

    /** Deletes the stored row with the key (or, without a key, every value) of the given row. */
    public static int delete(Row row) throws DataAccessException
    {
        return run(deleteQuery(row), row.getRealTableName());
    }

    /** Runs the schema changes and forgets the table's cached definition. */
    public static void alterTable(AlterTableQuery query) throws DataAccessException
    {
        try (Connection con = RelationalAPI.getInstance().getConnection(); java.sql.Statement st = con.createStatement()) {
            for (String sql : query.getSQLStatements()) {
                LOGGER.log(Level.FINE, "SQL: {0}", sql);
                st.execute(sql);
            }
        } catch (SQLException e) {
            throw new DataAccessException("Altering " + query.getTableName() + " failed: " + e.getMessage(), e, query.getTableName());
        } finally {
            MetaDataUtil.removeTableDefinition(query.getTableName());
        }
    }

    private static int run(Query query, String tableName) throws DataAccessException
    {
        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            int count = execute(con, query);
            tablesChanged(Set.of(tableName));
            return count;
        } catch (SQLException e) {
            throw new DataAccessException(tableName + ": " + e.getMessage(), e, tableName);
        }
    }

    private static int execute(Connection con, Query query) throws SQLException
    {
        try (PreparedStatement ps = RelationalAPI.getInstance().prepareStatement(con, query)) {
            return ps.executeUpdate();
        }
    }

    /** Drops cached data built from the changed tables. */
    private static void tablesChanged(Set<String> tableNames)
    {
        CacheManager.getCacheRepository().removeCachedData(new ArrayList<>(tableNames));
    }

    /** Criteria on the row's stored key values (or, without a key, on all its stored values). */
    private static Criteria keyCriteria(Row row)
    {
        List<String> cols = row.getPKColumns();
        if (cols.isEmpty()) {
            cols = new ArrayList<>(row.getValues().keySet());
        }
        Criteria criteria = null;
        for (String col : cols) {
            Object v = row.getOriginalValue(col);
            if (v instanceof UniqueValueHolder) {
                v = ((UniqueValueHolder) v).getValue();
            }
            Criteria c = new Criteria(Column.getColumn(row.getRealTableName(), col), v, QueryConstants.EQUAL);
            criteria = criteria == null ? c : criteria.and(c);
        }
        return criteria;
    }

    private static DeleteQuery deleteQuery(Row row)
    {
        DeleteQuery query = new DeleteQueryImpl(row.getRealTableName());
        query.setCriteria(keyCriteria(row));
        return query;
    }

    private static void updateRow(Connection con, Row row) throws SQLException
    {
        UpdateQuery query = new UpdateQueryImpl(row.getRealTableName());
        for (String col : row.getChangedColumns()) {
            Object v = row.get(col);
            query.setUpdateColumn(col, v instanceof UniqueValueHolder ? ((UniqueValueHolder) v).getValue() : v);
        }
        if (!query.getUpdateColumns().isEmpty()) {
            query.setCriteria(keyCriteria(row));
            execute(con, query);
        }
    }

    /** Inserts the waiting rows whose referenced generated keys are known, until none is left that can go in; a failed insert names its row's table. */
    private static void insertReady(Connection con, List<Row> waiting, List<Row> explicitKeys) throws DataAccessException
    {
        boolean progress = true;
        while (progress) {
            progress = false;
            for (Row row : new ArrayList<>(waiting)) {
                if (ready(row)) {
                    try {
                        if (insert(con, row)) {
                            explicitKeys.add(row);
                        }
                    } catch (SQLException e) {
                        throw new DataAccessException("Storing " + row.getRealTableName() + " failed: " + e.getMessage(), e, row.getRealTableName());
                    }
                    waiting.remove(row);
                    progress = true;
                }
            }
        }
    }

    /** H2 does not move a column's identity past a key given explicitly (or filled in before): this does. */
    private static void moveIdentityPast(Connection con, Row row) throws SQLException
    {
        TableDefinition td = row.getTableDefinition();
        for (String pk : td == null ? List.<String>of() : td.getPrimaryKey().getColumnList()) {
            if (td.isAutoIncrement(pk) && row.get(pk) instanceof Number) {
                synchronized (DataAccess.class) {
                    long next = identityBase(con, row.getRealTableName(), pk);
                    long used = ((Number) row.get(pk)).longValue();
                    if (used >= next) {
                        restartIdentity(con, row.getRealTableName(), pk, used + 1);
                    }
                }
            }
        }
    }

    private static long identityBase(Connection con, String tableName, String column) throws SQLException
    {
        try (PreparedStatement ps = con.prepareStatement("SELECT IDENTITY_BASE FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = 'PUBLIC' AND TABLE_NAME = ? AND COLUMN_NAME = ?")) {
            ps.setString(1, tableName.toUpperCase());
            ps.setString(2, column.toUpperCase());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong(1) : Long.MAX_VALUE;
            }
        }
    }

    private static void restartIdentity(Connection con, String tableName, String column, long next) throws SQLException
    {
        try (java.sql.Statement st = con.createStatement()) {
            st.execute("ALTER TABLE \"" + tableName.toUpperCase() + "\" ALTER COLUMN \"" + column.toUpperCase() + "\" RESTART WITH " + next);
        }
    }

    private static boolean ready(Row row)
    {
        TableDefinition td = row.getTableDefinition();
        for (Map.Entry<String, Object> e : row.getValues().entrySet()) {
            if (e.getValue() instanceof UniqueValueHolder && ((UniqueValueHolder) e.getValue()).getValue() == null
                    && (td == null || !td.isAutoIncrement(e.getKey()))) {
                return false;
            }
        }
        return true;
    }

    /** Inserts the row; true when it gave its generated-key column a value itself. */
    private static boolean insert(Connection con, Row row) throws SQLException
    {
        TableDefinition td = row.getTableDefinition();
        String generated = null;
        List<String> cols = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (Map.Entry<String, Object> e : new ArrayList<>(row.getValues().entrySet())) {
            Object v = e.getValue();
            if (v instanceof UniqueValueHolder) {
                v = ((UniqueValueHolder) v).getValue();
                if (v != null) {
                    row.setRaw(e.getKey(), v);
                }
            }
            if (v != null) {
                cols.add("\"" + e.getKey() + "\"");
                values.add(v);
            }
        }
        boolean explicit = false;
        if (td != null) {
            for (String pk : td.getPrimaryKey().getColumnList()) {
                if (td.isAutoIncrement(pk)) {
                    explicit = cols.contains("\"" + pk.toUpperCase() + "\"");
                    generated = explicit ? null : pk;
                }
            }
        }
        String sql = "INSERT INTO \"" + row.getRealTableName().toUpperCase() + "\""
                + (cols.isEmpty() ? " DEFAULT VALUES" : " (" + String.join(", ", cols) + ") VALUES (" + "?, ".repeat(cols.size() - 1) + "?)");
        LOGGER.log(Level.FINE, "SQL: {0} {1}", new Object[]{sql, values});
        try (PreparedStatement ps = generated == null ? con.prepareStatement(sql) : con.prepareStatement(sql, new String[]{generated.toUpperCase()})) {
            for (int i = 0; i < values.size(); i++) {
                ps.setObject(i + 1, values.get(i));
            }
            ps.executeUpdate();
            if (generated != null) {
                try (ResultSet keys = ps.getGeneratedKeys()) {
                    if (keys.next()) {
                        Object key = keys.getObject(1);
                        Object holder = row.get(generated);
                        if (holder instanceof UniqueValueHolder) {
                            ((UniqueValueHolder) holder).setValue(key);
                        }
                        row.setRaw(generated, key);
                    }
                }
            }
        }
        return explicit;
    }
}
