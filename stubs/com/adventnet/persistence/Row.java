// Stand-in for the persistence framework's Row: the column values of one table row, names matched case-insensitively.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.internal.UniqueValueHolder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

public class Row implements java.io.Serializable, Cloneable
{
    private final String tableName;
    /** The schema table behind tableName, which may be an alias given in a query. */
    private final String realTableName;
    /** Values by upper-case column name, in the order columns were set. */
    private LinkedHashMap<String, Object> values = new LinkedHashMap<>();
    /** Upper-case column name to the spelling the value was given with. */
    private HashMap<String, String> names = new HashMap<>();
    /** The values as last read from or written to the database; null for a row not stored yet. */
    private HashMap<String, Object> originalValues;

    /** A new row; a generated key column starts with a UniqueValueHolder that the add replaces with the key. */
    public Row(String tableName)
    {
        this(tableName, tableName);
        TableDefinition td = getTableDefinition();
        if (td != null) {
            for (String pk : td.getPrimaryKey().getColumnList()) {
                if (td.isAutoIncrement(pk)) {
                    values.put(pk.toUpperCase(), new UniqueValueHolder(tableName, pk));
                    names.put(pk.toUpperCase(), pk);
                }
            }
        }
    }

    Row(String tableName, String realTableName)
    {
        this.tableName = tableName;
        this.realTableName = realTableName;
    }

    TableDefinition getTableDefinition()
    {
        return MetaDataUtil.getTableDefinitionByName(realTableName);
    }

    String getRealTableName()
    {
        return realTableName;
    }

    public String getTableName()
    {
        return tableName;
    }

    public Object get(String columnName)
    {
        return values.get(columnName.toUpperCase());
    }

    /** The value of the 1-based column position in {@link #getColumns()}. */
    public Object get(int columnIndex)
    {
        return get(getColumns().get(columnIndex - 1));
    }

    public Long getLong(String columnName)
    {
        Object v = get(columnName);
        return v == null || v instanceof Long ? (Long) v : v instanceof Number ? Long.valueOf(((Number) v).longValue()) : Long.valueOf(v.toString().trim());
    }

    public Double getDouble(String columnName)
    {
        Object v = get(columnName);
        return v == null || v instanceof Double ? (Double) v : v instanceof Number ? Double.valueOf(((Number) v).doubleValue()) : Double.valueOf(v.toString().trim());
    }

    public String getString(String columnName)
    {
        Object v = get(columnName);
        return v == null ? null : v.toString();
    }

    public Boolean getBoolean(String columnName)
    {
        Object v = get(columnName);
        return v == null || v instanceof Boolean ? (Boolean) v : v instanceof Number ? Boolean.valueOf(((Number) v).intValue() != 0) : Boolean.valueOf(v.toString().trim());
    }

    /** Sets a value, turned into the column's type when the schema knows the column. */
    public void set(String columnName, Object value)
    {
        TableDefinition td = getTableDefinition();
        String key = columnName.toUpperCase();
        values.put(key, td == null ? value : td.convert(columnName, value));
        names.putIfAbsent(key, columnName);
    }

    /** Sets a value exactly as the database gave it. */
    void setRaw(String columnName, Object value)
    {
        values.put(columnName.toUpperCase(), value);
        names.putIfAbsent(columnName.toUpperCase(), columnName);
    }

    /** The table's columns as the schema names them; for a table the schema lacks, the columns set so far. */
    public List<String> getColumns()
    {
        TableDefinition td = getTableDefinition();
        if (td != null) {
            return new ArrayList<>(td.getColumnList());
        }
        List<String> cols = new ArrayList<>();
        values.keySet().forEach(k -> cols.add(names.get(k)));
        return cols;
    }

    public List<String> getPKColumns()
    {
        TableDefinition td = getTableDefinition();
        return td == null ? new ArrayList<>() : new ArrayList<>(td.getPrimaryKey().getColumnList());
    }

    /** The value as the database last held it (the current value for a row not stored yet). */
    public Object getOriginalValue(String columnName)
    {
        return originalValues == null ? get(columnName) : originalValues.get(columnName.toUpperCase());
    }

    /** Columns whose value differs from the stored one. */
    List<String> getChangedColumns()
    {
        List<String> changed = new ArrayList<>();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (originalValues == null || !java.util.Objects.equals(e.getValue(), originalValues.get(e.getKey()))) {
                changed.add(names.get(e.getKey()));
            }
        }
        return changed;
    }

    Map<String, Object> getValues()
    {
        return values;
    }

    boolean isStored()
    {
        return originalValues != null;
    }

    /** Marks the current values as the stored ones. */
    void markStored()
    {
        originalValues = new HashMap<>(values);
    }

    /** The primary key values, or null when the table has no primary key or a key value is missing. */
    List<Object> getPKValues()
    {
        List<String> pk = getPKColumns();
        if (pk.isEmpty()) {
            return null;
        }
        List<Object> key = new ArrayList<>();
        for (String col : pk) {
            Object v = get(col);
            if (v == null) {
                return null;
            }
            key.add(v instanceof UniqueValueHolder && ((UniqueValueHolder) v).getValue() != null ? ((UniqueValueHolder) v).getValue() : v);
        }
        return key;
    }

    /** The values as JSON with lower-case column names; null values are left out. */
    public JSONObject getAsJSON()
    {
        JSONObject json = new JSONObject();
        values.forEach((k, v) -> json.put(k.toLowerCase(), v));
        return json;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object clone()
    {
        try {
            Row copy = (Row) super.clone();
            copy.values = (LinkedHashMap<String, Object>) values.clone();
            copy.names = (HashMap<String, String>) names.clone();
            copy.originalValues = originalValues == null ? null : (HashMap<String, Object>) originalValues.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder("<").append(tableName);
        values.forEach((k, v) -> sb.append(' ').append(names.get(k)).append("=\"").append(v).append('"'));
        return sb.append("/>").toString();
    }
}
