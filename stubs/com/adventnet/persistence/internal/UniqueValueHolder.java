// Stand-in for the persistence framework's UniqueValueHolder: the placeholder for a generated key until the row is added.
package com.adventnet.persistence.internal;

public class UniqueValueHolder implements java.io.Serializable
{
    private final String tableName;
    private final String columnName;
    private Object value;

    public UniqueValueHolder(String tableName, String columnName)
    {
        this.tableName = tableName;
        this.columnName = columnName;
    }

    public Object getValue()
    {
        return value;
    }

    public void setValue(Object value)
    {
        this.value = value;
    }

    public String getTableName()
    {
        return tableName;
    }

    public String getColumnName()
    {
        return columnName;
    }

    @Override
    public String toString()
    {
        return value != null ? value.toString() : "UVH@" + tableName + ":" + columnName + ":" + Integer.toHexString(System.identityHashCode(this));
    }
}
