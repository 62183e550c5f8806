// Stand-in for the query framework's GroupByColumn: a group-by column, optionally grouped case-insensitively.
package com.adventnet.ds.query;

public class GroupByColumn implements java.io.Serializable
{
    private final Column column;
    private final boolean caseSensitive;

    public GroupByColumn(Column column, boolean caseSensitive)
    {
        this.column = column;
        this.caseSensitive = caseSensitive;
    }

    public Column getColumn()
    {
        return column;
    }

    public boolean isCaseSensitive()
    {
        return caseSensitive;
    }
}
