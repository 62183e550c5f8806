// Stand-in for the persistence framework's TableDefinition: columns, types, primary key and foreign keys of a table in the live schema.
package com.adventnet.db.persistence.metadata;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TableDefinition implements java.io.Serializable
{
    private final String tableName;
    private final List<String> columnList = new ArrayList<>();
    private final Map<String, Integer> columnTypes = new HashMap<>();
    private final Set<String> autoIncrementColumns = new HashSet<>();
    private PrimaryKeyDefinition primaryKey = new PrimaryKeyDefinition(new ArrayList<>());
    private final List<ForeignKeyDefinition> foreignKeyList = new ArrayList<>();

    public TableDefinition(String tableName)
    {
        this.tableName = tableName;
    }

    public String getTableName()
    {
        return tableName;
    }

    public void addColumn(String columnName, int sqlType, boolean autoIncrement)
    {
        columnList.add(columnName);
        columnTypes.put(columnName.toUpperCase(), sqlType);
        if (autoIncrement) {
            autoIncrementColumns.add(columnName.toUpperCase());
        }
    }

    public List<String> getColumnList()
    {
        return columnList;
    }

    public int columnCount()
    {
        return columnList.size();
    }

    public boolean hasColumn(String columnName)
    {
        return columnTypes.containsKey(columnName.toUpperCase());
    }

    /** The column's java.sql.Types code, or Types.OTHER for an unknown column. */
    public int getColumnType(String columnName)
    {
        return columnTypes.getOrDefault(columnName.toUpperCase(), Types.OTHER);
    }

    public boolean isAutoIncrement(String columnName)
    {
        return autoIncrementColumns.contains(columnName.toUpperCase());
    }

    public PrimaryKeyDefinition getPrimaryKey()
    {
        return primaryKey;
    }

    public void setPrimaryKey(PrimaryKeyDefinition primaryKey)
    {
        this.primaryKey = primaryKey;
    }

    public List<ForeignKeyDefinition> getForeignKeyList()
    {
        return foreignKeyList;
    }

    public ForeignKeyDefinition getForeignKeyDefinitionByName(String name)
    {
        for (ForeignKeyDefinition fk : foreignKeyList) {
            if (fk.getName().equalsIgnoreCase(name)) {
                return fk;
            }
        }
        return null;
    }

    /** Turns a value given for a column into the column's Java type (numbers, booleans and their text forms). */
    public Object convert(String columnName, Object value)
    {
        if (value == null || !(value instanceof Number || value instanceof String || value instanceof Boolean)) {
            return value;
        }
        String text = value.toString().trim();
        try {
            switch (getColumnType(columnName)) {
                case Types.BIGINT:
                    return value instanceof Long ? value : value instanceof Number ? ((Number) value).longValue() : text.isEmpty() ? null : Long.valueOf(new BigDecimal(text).longValueExact());
                case Types.INTEGER:
                case Types.SMALLINT:
                case Types.TINYINT:
                    return value instanceof Integer ? value : value instanceof Number ? ((Number) value).intValue() : text.isEmpty() ? null : Integer.valueOf(text);
                case Types.BOOLEAN:
                case Types.BIT:
                    return value instanceof Boolean ? value : value instanceof Number ? ((Number) value).intValue() != 0 : text.isEmpty() ? null : Boolean.valueOf(text.equals("1") || text.equalsIgnoreCase("true"));
                case Types.DOUBLE:
                case Types.FLOAT:
                case Types.REAL:
                    return value instanceof Double ? value : text.isEmpty() ? null : Double.valueOf(text);
                case Types.DECIMAL:
                case Types.NUMERIC:
                    return value instanceof BigDecimal ? value : text.isEmpty() ? null : new BigDecimal(text);
                case Types.VARCHAR:
                case Types.CHAR:
                case Types.CLOB:
                case Types.LONGVARCHAR:
                case Types.NVARCHAR:
                    return value instanceof String ? value : text;
                default:
                    return value;
            }
        } catch (RuntimeException e) {
            return value; // not convertible: the database reports the type mismatch on write
        }
    }

    @Override
    public String toString()
    {
        return tableName + columnList + " pk=" + primaryKey.getColumnList();
    }
}
