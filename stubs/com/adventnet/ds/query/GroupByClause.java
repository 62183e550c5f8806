// Stand-in for the query framework's GroupByClause: group-by columns (Column or GroupByColumn) and an optional HAVING criteria.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class GroupByClause implements java.io.Serializable
{
    private final List<GroupByColumn> groupByColumns = new ArrayList<>();
    private final Criteria havingCriteria;

    public GroupByClause(List columns)
    {
        this(columns, null);
    }

    public GroupByClause(List columns, Criteria havingCriteria)
    {
        for (Object o : columns) {
            groupByColumns.add(o instanceof GroupByColumn ? (GroupByColumn) o : new GroupByColumn((Column) o, true));
        }
        this.havingCriteria = havingCriteria;
    }

    public List<GroupByColumn> getGroupByColumns()
    {
        return groupByColumns;
    }

    public Criteria getCriteria()
    {
        return havingCriteria;
    }
}
