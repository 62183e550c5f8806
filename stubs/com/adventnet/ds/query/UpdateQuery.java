// Stand-in for the query framework's UpdateQuery: new column values for the rows of one table that match a criteria.
package com.adventnet.ds.query;

import java.util.Map;

public interface UpdateQuery extends Query
{
    String getTableName();

    void setUpdateColumn(String columnName, Object value);

    Map<String, Object> getUpdateColumns();

    void setCriteria(Criteria criteria);

    Criteria getCriteria();
}
