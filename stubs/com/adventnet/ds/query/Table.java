// Stand-in for the query framework's Table: a table name with the alias a query refers to it by.
package com.adventnet.ds.query;

public class Table implements java.io.Serializable, Cloneable
{
    private final String tableName;
    private final String tableAlias;

    public Table(String tableName)
    {
        this(tableName, tableName);
    }

    public Table(String tableName, String tableAlias)
    {
        this.tableName = tableName;
        this.tableAlias = tableAlias == null ? tableName : tableAlias;
    }

    public static Table getTable(String tableName)
    {
        return new Table(tableName);
    }

    public static Table getTable(String tableName, String tableAlias)
    {
        return new Table(tableName, tableAlias);
    }

    public String getTableName()
    {
        return tableName;
    }

    public String getTableAlias()
    {
        return tableAlias;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof Table && ((Table) o).tableAlias.equalsIgnoreCase(tableAlias) && ((Table) o).tableName.equalsIgnoreCase(tableName);
    }

    @Override
    public int hashCode()
    {
        return tableAlias.toUpperCase().hashCode();
    }

    @Override
    public String toString()
    {
        return tableName.equals(tableAlias) ? tableName : tableName + " " + tableAlias;
    }
}
