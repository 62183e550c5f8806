// Stand-in for the query framework's DeleteQuery: deletes the rows of one table that match a criteria.
package com.adventnet.ds.query;

public interface DeleteQuery extends Query
{
    String getTableName();

    void setCriteria(Criteria criteria);

    Criteria getCriteria();
}
