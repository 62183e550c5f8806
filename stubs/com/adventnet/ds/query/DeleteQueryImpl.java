// Stand-in for the query framework's DeleteQueryImpl: the delete that DataAccess runs as SQL.
package com.adventnet.ds.query;

public class DeleteQueryImpl implements DeleteQuery
{
    private final String tableName;
    private Criteria criteria;

    public DeleteQueryImpl(String tableName)
    {
        this.tableName = tableName;
    }

    public String getTableName()
    {
        return tableName;
    }

    public void setCriteria(Criteria criteria)
    {
        this.criteria = criteria;
    }

    public Criteria getCriteria()
    {
        return criteria;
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
    public String toString()
    {
        return "DELETE FROM " + tableName + " WHERE " + criteria;
    }
}
