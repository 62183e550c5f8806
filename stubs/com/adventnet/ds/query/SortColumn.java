// Stand-in for the query framework's SortColumn: a column with its sort direction.
package com.adventnet.ds.query;

public class SortColumn implements java.io.Serializable
{
    private final Column column;
    private final boolean ascending;

    public SortColumn(Column column, boolean ascending)
    {
        this.column = column;
        this.ascending = ascending;
    }

    public SortColumn(String tableAlias, String columnName, boolean ascending)
    {
        this(new Column(tableAlias, columnName), ascending);
    }

    public Column getColumn()
    {
        return column;
    }

    public boolean isAscending()
    {
        return ascending;
    }
}
