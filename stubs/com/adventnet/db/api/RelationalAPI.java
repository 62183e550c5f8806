// Stand-in for the persistence framework's RelationalAPI: the embedded H2 database (connections) and the query-to-SQL translation.
package com.adventnet.db.api;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.GroupByColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.internal.UniqueValueHolder;
import java.lang.reflect.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.h2.jdbcx.JdbcConnectionPool;

public class RelationalAPI
{
    private static final Logger LOGGER = Logger.getLogger(RelationalAPI.class.getName());
    /** Used when the system property sd.db.url is not set; the database stays open until close(), not closed by H2 when the JVM exits. */
    private static final String DEFAULT_URL = "jdbc:h2:./target/sd-db/servicedesk;DB_CLOSE_ON_EXIT=FALSE";
    /** Product column names that H2 would otherwise read as keywords (FROM cannot be one: generated SQL quotes every name). */
    private static final String NON_KEYWORDS = ";NON_KEYWORDS=VALUE,KEY,YEAR,MONTH,DAY,HOUR,MINUTE,SECOND";
    private static RelationalAPI instance;
    /** The connection of the thread's open transaction (beginTransaction); none when no transaction is open. */
    private static final ThreadLocal<Connection> TRANSACTION = new ThreadLocal<>();

    private String url;
    private JdbcConnectionPool pool;
    private boolean coldStart;

    public static synchronized RelationalAPI getInstance()
    {
        if (instance == null) {
            instance = new RelationalAPI();
        }
        return instance;
    }

    /** A pooled connection to the database named by sd.db.url (a new URL there opens the new database). Close it after use. */
    public synchronized Connection getConnection() throws SQLException
    {
        Connection tx = TRANSACTION.get();
        if (tx != null) {
            return inTransaction(tx);
        }
        String wanted = System.getProperty("sd.db.url", DEFAULT_URL);
        if (pool == null || !wanted.equals(url)) {
            if (pool != null) {
                pool.dispose();
            }
            url = wanted;
            pool = JdbcConnectionPool.create(url.toUpperCase().contains("NON_KEYWORDS") ? url : url + NON_KEYWORDS, System.getProperty("sd.db.user", "sa"), System.getProperty("sd.db.password", ""));
            pool.setMaxConnections(64);
            MetaDataUtil.removeAllTableDefinitions();
            try (Connection c = pool.getConnection(); ResultSet rs = c.getMetaData().getTables(null, "PUBLIC", null, new String[]{"TABLE"})) {
                coldStart = !rs.next();
            }
            LOGGER.log(Level.INFO, "Database {0} opened, cold start: {1}", new Object[]{url, coldStart});
        }
        return pool.getConnection();
    }

    /** Closes the pooled connections, so the database closes once the last connection in use is given back; the next getConnection() opens it again. */
    public synchronized void close()
    {
        if (pool != null) {
            pool.dispose();
            pool = null;
            LOGGER.log(Level.INFO, "Database {0} closed", url);
        }
    }

    /**
     * Opens a transaction on this thread: until it ends, getConnection() gives its one connection, on
     * which commit, rollback and close wait for the end of the transaction.
     */
    public void beginTransaction() throws SQLException
    {
        Connection con = getConnection();
        con.setAutoCommit(false);
        TRANSACTION.set(con);
    }

    /** Ends the thread's transaction, keeping (commit) or undoing its changes. */
    public void endTransaction(boolean commit) throws SQLException
    {
        Connection con = TRANSACTION.get();
        TRANSACTION.remove();
        if (con == null) {
            return;
        }
        try {
            if (commit) {
                con.commit();
            } else {
                con.rollback();
            }
        } finally {
            con.setAutoCommit(true);
            con.close();
        }
    }

    /** Takes the thread's transaction off it, to be resumed later; null when none is open. */
    public Connection suspendTransaction()
    {
        Connection con = TRANSACTION.get();
        TRANSACTION.remove();
        return con;
    }

    public void resumeTransaction(Connection con)
    {
        if (con == null) {
            TRANSACTION.remove();
        } else {
            TRANSACTION.set(con);
        }
    }

    private static Connection inTransaction(Connection con)
    {
        return (Connection) java.lang.reflect.Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[]{Connection.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "close":
                case "commit":
                case "rollback":
                case "setAutoCommit":
                    return null;
                default:
                    try {
                        return method.invoke(con, args);
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        throw e.getCause();
                    }
            }
        });
    }

    /** True when the database held no table when this process first opened it. */
    public boolean isColdStart() throws SQLException
    {
        getConnection().close();
        return coldStart;
    }

    public DBAdapter getDBAdapter() throws SQLException
    {
        getConnection().close();
        return new DBAdapter(url);
    }

    /** The SQL text (values as '?' parameters) that the query runs as. */
    public String getSelectSQL(Query query)
    {
        Sql sql = new Sql();
        build(query, sql);
        return sql.text.toString();
    }

    /** A copy of the select query with every "*" column replaced by the table's columns in the live schema. */
    public Query getModifiedQuery(Query query)
    {
        if (!(query instanceof SelectQuery)) {
            return query;
        }
        SelectQuery copy = (SelectQuery) query.clone();
        List<Column> columns = getSelectColumns(copy);
        copy.getSelectColumns().clear();
        copy.addSelectColumns(columns);
        return copy;
    }

    public DataSet executeQuery(Query query, Connection connection) throws SQLException
    {
        return new DataSet(prepareStatement(connection, query));
    }

    /** The query as a prepared statement with its values bound. */
    public PreparedStatement prepareStatement(Connection connection, Query query) throws SQLException
    {
        Sql sql = new Sql();
        build(query, sql);
        LOGGER.log(Level.FINE, "SQL: {0} {1}", new Object[]{sql.text, sql.params});
        PreparedStatement ps = connection.prepareStatement(sql.text.toString());
        for (int i = 0; i < sql.params.size(); i++) {
            ps.setObject(i + 1, sql.params.get(i));
        }
        return ps;
    }

    /** The select columns in result order, each "*" replaced by the columns the table has. */
    public List<Column> getSelectColumns(SelectQuery query)
    {
        List<Column> result = new ArrayList<>();
        for (Column col : query.getSelectColumns()) {
            if (!"*".equals(col.getColumnName()) || col.getFunction() != null || col instanceof DerivedColumn) {
                result.add(col);
                continue;
            }
            boolean expanded = false;
            for (Table t : query.getTableList()) {
                if (col.getTableAlias() != null && !col.getTableAlias().equalsIgnoreCase(t.getTableAlias())) {
                    continue;
                }
                List<String> names = columnNames(t);
                if (names != null) {
                    names.forEach(n -> result.add(new Column(t.getTableAlias(), n)));
                    expanded = true;
                }
            }
            if (!expanded) {
                result.add(col);
            }
        }
        return result;
    }

    private List<String> columnNames(Table t)
    {
        if (t instanceof DerivedTable) {
            List<String> names = new ArrayList<>();
            getSelectColumns((SelectQuery) ((DerivedTable) t).getSubQuery()).forEach(c -> names.add(c.getColumnAlias()));
            return names;
        }
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(t.getTableName());
        return td == null ? null : td.getColumnList();
    }

    /** SQL text with its parameter values. */
    private static class Sql
    {
        final StringBuilder text = new StringBuilder();
        final List<Object> params = new ArrayList<>();

        Sql add(String s)
        {
            text.append(s);
            return this;
        }

        Sql param(Object value)
        {
            text.append('?');
            params.add(value instanceof UniqueValueHolder ? ((UniqueValueHolder) value).getValue()
                    : value instanceof Character || value instanceof Enum ? value.toString()
                    : value instanceof java.util.Date && !(value instanceof java.sql.Timestamp) ? new java.sql.Timestamp(((java.util.Date) value).getTime()) : value);
            return this;
        }
    }

    /** Names are quoted in upper case: the same as the unquoted names of the schema, and safe for names that are keywords. */
    private static String q(String name)
    {
        return "\"" + name.toUpperCase() + "\"";
    }

    private void build(Query query, Sql sql)
    {
        if (query instanceof SelectQuery) {
            select((SelectQuery) query, sql);
        } else if (query instanceof UpdateQuery) {
            UpdateQuery uq = (UpdateQuery) query;
            sql.add("UPDATE ").add(q(uq.getTableName())).add(" SET ");
            String sep = "";
            for (Map.Entry<String, Object> e : uq.getUpdateColumns().entrySet()) {
                sql.add(sep).add(q(e.getKey())).add(" = ");
                value(e.getValue(), sql);
                sep = ", ";
            }
            where(uq.getCriteria(), sql);
        } else if (query instanceof DeleteQuery) {
            DeleteQuery dq = (DeleteQuery) query;
            sql.add("DELETE FROM ").add(q(dq.getTableName()));
            where(dq.getCriteria(), sql);
        } else {
            throw new IllegalArgumentException("Unsupported query " + query);
        }
    }

    private void select(SelectQuery query, Sql sql)
    {
        List<Column> columns = getSelectColumns(query);
        sql.add(columns.stream().anyMatch(Column::isDistinct) ? "SELECT DISTINCT " : "SELECT ");
        if (columns.isEmpty()) {
            sql.add("*");
        }
        for (int i = 0; i < columns.size(); i++) {
            Column c = columns.get(i);
            sql.add(i > 0 ? ", " : "");
            expr(c, sql);
            if (c.getFunction() != null || c instanceof DerivedColumn || !c.getColumnAlias().equalsIgnoreCase(c.getColumnName())) {
                sql.add(" AS ").add(q(c.getColumnAlias()));
            }
        }
        sql.add(" FROM ");
        tableRef(query.getTableList().get(0), sql);
        for (Join join : query.getJoins()) {
            sql.add(join.getJoinType() == Join.INNER_JOIN ? " INNER JOIN " : " LEFT JOIN ");
            tableRef(join.getReferencedTable(), sql);
            sql.add(" ON ");
            String sep = "";
            for (int i = 0; i < join.getBaseColumns().length; i++) {
                sql.add(sep).add(q(join.getBaseTable().getTableAlias())).add(".").add(q(join.getBaseColumns()[i]))
                   .add(" = ").add(q(join.getReferencedTable().getTableAlias())).add(".").add(q(join.getReferencedColumns()[i]));
                sep = " AND ";
            }
            if (join.getCriteria() != null) {
                sql.add(sep);
                criteria(join.getCriteria(), sql);
            } else if (sep.isEmpty()) {
                sql.add("1=1");
            }
        }
        where(query.getCriteria(), sql);
        GroupByClause group = query.getGroupByClause();
        if (group != null && !group.getGroupByColumns().isEmpty()) {
            sql.add(" GROUP BY ");
            String sep = "";
            for (GroupByColumn gc : group.getGroupByColumns()) {
                sql.add(sep);
                expr(gc.getColumn(), sql);
                sep = ", ";
            }
            if (group.getCriteria() != null) {
                sql.add(" HAVING ");
                criteria(group.getCriteria(), sql);
            }
        }
        String sep = " ORDER BY ";
        for (SortColumn sc : query.getSortColumns()) {
            sql.add(sep);
            Column c = sc.getColumn();
            if (c.getTableAlias() == null) {
                sql.add(q(c.getColumnName())); // a select column alias
            } else {
                expr(c, sql);
            }
            sql.add(sc.isAscending() ? " ASC" : " DESC");
            sep = ", ";
        }
        Range range = query.getRange();
        if (range != null) {
            if (range.getStartIndex() > 1) {
                sql.add(" OFFSET ").add(String.valueOf(range.getStartIndex() - 1)).add(" ROWS");
            }
            if (range.getNumberOfObjects() > 0) {
                sql.add(" FETCH FIRST ").add(String.valueOf(range.getNumberOfObjects())).add(" ROWS ONLY");
            }
        }
    }

    private void tableRef(Table t, Sql sql)
    {
        if (t instanceof DerivedTable) {
            sql.add("(");
            build(((DerivedTable) t).getSubQuery(), sql);
            sql.add(") ").add(q(t.getTableAlias()));
        } else {
            sql.add(q(t.getTableName()));
            if (!t.getTableAlias().equalsIgnoreCase(t.getTableName())) {
                sql.add(" ").add(q(t.getTableAlias()));
            }
        }
    }

    private void expr(Column c, Sql sql)
    {
        if (c instanceof DerivedColumn) {
            sql.add("(");
            build(((DerivedColumn) c).getSubQuery(), sql);
            sql.add(")");
        } else if (c.getFunction() != null) {
            Column in = c.getInnerColumn();
            sql.add(c.getFunction()).add("(");
            if (in.isDistinct()) {
                sql.add("DISTINCT ");
                in = in.getInnerColumn();
            }
            if ("*".equals(in.getColumnName())) {
                sql.add("*");
            } else {
                expr(in, sql);
            }
            sql.add(")");
        } else if (c.isDistinct()) {
            expr(c.getInnerColumn(), sql);
        } else {
            if (c.getTableAlias() != null) {
                sql.add(q(c.getTableAlias())).add(".");
            }
            sql.add("*".equals(c.getColumnName()) ? "*" : q(c.getColumnName()));
        }
    }

    private void value(Object value, Sql sql)
    {
        if (value instanceof Column) {
            expr((Column) value, sql);
        } else {
            sql.param(value);
        }
    }

    private void where(Criteria criteria, Sql sql)
    {
        if (criteria != null) {
            sql.add(" WHERE ");
            criteria(criteria, sql);
        }
    }

    private void criteria(Criteria c, Sql sql)
    {
        if (c.isNegate()) {
            sql.add("NOT ");
        }
        sql.add("(");
        if (c.getOperator() != null) {
            criteria(c.getLeftCriteria(), sql);
            sql.add(c.getOperator());
            criteria(c.getRightCriteria(), sql);
        } else {
            condition(c, sql);
        }
        sql.add(")");
    }

    private void condition(Criteria c, Sql sql)
    {
        Object value = c.getValue();
        int comp = c.getComparator();
        if (value instanceof DerivedColumn) {
            expr(c.getColumn(), sql);
            boolean not = comp == QueryConstants.NOT_EQUAL || comp == QueryConstants.NOT_IN;
            sql.add(comp == QueryConstants.EQUAL || comp == QueryConstants.IN || not ? (not ? " NOT IN " : " IN ") : " " + operator(comp) + " ");
            expr((Column) value, sql);
            return;
        }
        if (value instanceof Column) {
            expr(c.getColumn(), sql);
            sql.add(" ").add(operator(comp)).add(" ");
            expr((Column) value, sql);
            return;
        }
        List<Object> values = new ArrayList<>();
        if (value instanceof Collection) {
            values.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                values.add(Array.get(value, i));
            }
        } else {
            values.add(value);
        }
        boolean lower = !c.isCaseSensitive() && values.stream().anyMatch(v -> v instanceof String);
        if (lower) {
            values.replaceAll(v -> v instanceof String ? ((String) v).toLowerCase() : v);
            sql.add("LOWER(");
            expr(c.getColumn(), sql);
            sql.add(")");
        } else {
            expr(c.getColumn(), sql);
        }
        boolean many = values.size() != 1 || value instanceof Collection || value != null && value.getClass().isArray();
        switch (comp) {
            case QueryConstants.EQUAL:
            case QueryConstants.NOT_EQUAL:
                if (value == null) {
                    sql.add(comp == QueryConstants.EQUAL ? " IS NULL" : " IS NOT NULL");
                } else if (many) {
                    inList(values, comp == QueryConstants.NOT_EQUAL, sql);
                } else {
                    sql.add(comp == QueryConstants.EQUAL ? " = " : " <> ").param(values.get(0));
                }
                break;
            case QueryConstants.IN:
            case QueryConstants.NOT_IN:
                inList(values, comp == QueryConstants.NOT_IN, sql);
                break;
            case QueryConstants.BETWEEN:
            case QueryConstants.NOT_BETWEEN:
                sql.add(comp == QueryConstants.BETWEEN ? " BETWEEN " : " NOT BETWEEN ").param(values.get(0)).add(" AND ").param(values.get(1));
                break;
            case QueryConstants.GREATER_EQUAL:
            case QueryConstants.GREATER_THAN:
            case QueryConstants.LESS_EQUAL:
            case QueryConstants.LESS_THAN:
                sql.add(" ").add(operator(comp)).add(" ").param(values.get(0));
                break;
            default:
                String text = String.valueOf(values.get(0)).replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
                String pattern;
                switch (comp) {
                    case QueryConstants.LIKE:
                    case QueryConstants.NOT_LIKE:
                        pattern = text.replace('*', '%');
                        break;
                    case QueryConstants.STARTS_WITH:
                        pattern = text + "%";
                        break;
                    case QueryConstants.ENDS_WITH:
                        pattern = "%" + text;
                        break;
                    default:
                        pattern = "%" + text + "%";
                }
                boolean not = comp == QueryConstants.NOT_LIKE || comp == QueryConstants.NOT_CONTAINS || comp == QueryConstants.NOT_CONTAINS_TEXT;
                if (comp == QueryConstants.NOT_CONTAINS_TEXT) {
                    sql.add(" IS NULL OR ");
                    if (lower) {
                        sql.add("LOWER(");
                    }
                    expr(c.getColumn(), sql);
                    sql.add(lower ? ")" : "");
                }
                sql.add(not ? " NOT LIKE " : " LIKE ").param(pattern).add(" ESCAPE '\\'");
        }
    }

    private static void inList(List<Object> values, boolean not, Sql sql)
    {
        if (values.isEmpty()) {
            sql.add(not ? " IS NOT NULL OR 1=1" : " IS NULL AND 1=0");
            return;
        }
        sql.add(not ? " NOT IN (" : " IN (");
        for (int i = 0; i < values.size(); i++) {
            sql.add(i > 0 ? ", " : "").param(values.get(i));
        }
        sql.add(")");
    }

    private static String operator(int comparator)
    {
        switch (comparator) {
            case QueryConstants.NOT_EQUAL:
                return "<>";
            case QueryConstants.GREATER_EQUAL:
                return ">=";
            case QueryConstants.GREATER_THAN:
                return ">";
            case QueryConstants.LESS_EQUAL:
                return "<=";
            case QueryConstants.LESS_THAN:
                return "<";
            default:
                return "=";
        }
    }
}
