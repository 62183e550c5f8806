// Stand-in for the query framework's SelectQuery: tables, joins, select columns, criteria, sorting, grouping and range of a select.
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery extends Query
{
    List<Table> getTableList();

    void addJoin(Join join);

    List<Join> getJoins();

    void addSelectColumn(Column column);

    void addSelectColumns(List columns);

    List<Column> getSelectColumns();

    void removeSelectColumn(int index);

    Criteria getCriteria();

    void setCriteria(Criteria criteria);

    void addSortColumn(SortColumn sortColumn);

    List<SortColumn> getSortColumns();

    void removeSortColumn(int index);

    void setGroupByClause(GroupByClause groupByClause);

    GroupByClause getGroupByClause();

    /** The group-by columns (GroupByColumn), empty without a group-by clause. */
    List<GroupByColumn> getGroupByColumns();

    void removeGroupByColumn(int index);

    void setRange(Range range);

    Range getRange();
}
