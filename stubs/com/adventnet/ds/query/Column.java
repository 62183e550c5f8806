// Stand-in for the query framework's Column: a table column, possibly under an alias, distinct or inside an aggregate function.
package com.adventnet.ds.query;

public class Column implements java.io.Serializable, Cloneable
{
    private String tableAlias;
    private String columnName;
    private String columnAlias;
    /** Aggregate function (COUNT, MAX, MIN, SUM, AVG) applied to {@link #inner}, or null. */
    private String function;
    private boolean distinct;
    private Column inner;

    public Column(String tableAlias, String columnName)
    {
        this(tableAlias, columnName, null);
    }

    public Column(String tableAlias, String columnName, String columnAlias)
    {
        this.tableAlias = tableAlias;
        this.columnName = columnName;
        this.columnAlias = columnAlias;
    }

    public static Column getColumn(String tableAlias, String columnName)
    {
        return new Column(tableAlias, columnName);
    }

    public static Column getColumn(String tableAlias, String columnName, String columnAlias)
    {
        return new Column(tableAlias, columnName, columnAlias);
    }

    private Column wrap(String func, boolean dist)
    {
        Column c = new Column(tableAlias, columnName, columnAlias);
        c.function = func;
        c.distinct = dist;
        c.inner = this;
        return c;
    }

    public Column count()
    {
        return wrap("COUNT", false);
    }

    public Column maximum()
    {
        return wrap("MAX", false);
    }

    public Column minimum()
    {
        return wrap("MIN", false);
    }

    public Column distinct()
    {
        return wrap(null, true);
    }

    public String getTableAlias()
    {
        return tableAlias;
    }

    public void setTableAlias(String tableAlias)
    {
        this.tableAlias = tableAlias;
    }

    public String getColumnName()
    {
        return columnName;
    }

    public void setColumnName(String columnName)
    {
        this.columnName = columnName;
    }

    public String getColumnAlias()
    {
        return columnAlias != null ? columnAlias : columnName;
    }

    public void setColumnAlias(String columnAlias)
    {
        this.columnAlias = columnAlias;
    }

    public String getFunction()
    {
        return function;
    }

    public boolean isDistinct()
    {
        return distinct;
    }

    /** The column this aggregate or distinct column is computed from; null for a plain column. */
    public Column getInnerColumn()
    {
        return inner;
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
    public boolean equals(Object o)
    {
        if (!(o instanceof Column)) {
            return false;
        }
        Column c = (Column) o;
        return String.valueOf(tableAlias).equalsIgnoreCase(String.valueOf(c.tableAlias)) && String.valueOf(columnName).equalsIgnoreCase(String.valueOf(c.columnName))
                && java.util.Objects.equals(function, c.function) && distinct == c.distinct;
    }

    @Override
    public int hashCode()
    {
        return String.valueOf(columnName).toUpperCase().hashCode();
    }

    @Override
    public String toString()
    {
        String s = inner != null ? inner.toString() : (tableAlias == null ? "" : tableAlias + ".") + columnName;
        return function != null ? function + "(" + s + ")" : distinct ? "DISTINCT " + s : s;
    }
}
