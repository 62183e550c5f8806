// Stand-in for the query framework's UpdateQueryImpl: the update that DataAccess runs as SQL.
package com.adventnet.ds.query;

import java.util.LinkedHashMap;
import java.util.Map;

public class UpdateQueryImpl implements UpdateQuery
{
    private final String tableName;
    private LinkedHashMap<String, Object> updateColumns = new LinkedHashMap<>();
    private Criteria criteria;

    public UpdateQueryImpl(String tableName)
    {
        this.tableName = tableName;
    }

    public String getTableName()
    {
        return tableName;
    }

    public void setUpdateColumn(String columnName, Object value)
    {
        updateColumns.put(columnName, value);
    }

    public Map<String, Object> getUpdateColumns()
    {
        return updateColumns;
    }

    public void setCriteria(Criteria criteria)
    {
        this.criteria = criteria;
    }

    public Criteria getCriteria()
    {
        return criteria;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object clone()
    {
        try {
            UpdateQueryImpl copy = (UpdateQueryImpl) super.clone();
            copy.updateColumns = (LinkedHashMap<String, Object>) updateColumns.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString()
    {
        return "UPDATE " + tableName + " SET " + updateColumns + " WHERE " + criteria;
    }
}
