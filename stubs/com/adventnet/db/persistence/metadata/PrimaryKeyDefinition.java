// Stand-in for the persistence framework's PrimaryKeyDefinition: the primary key columns of a table, read from the live schema.
package com.adventnet.db.persistence.metadata;

import java.util.List;

public class PrimaryKeyDefinition implements java.io.Serializable
{
    private final List<String> columnList;

    public PrimaryKeyDefinition(List<String> columnList)
    {
        this.columnList = columnList;
    }

    public List<String> getColumnList()
    {
        return columnList;
    }
}
