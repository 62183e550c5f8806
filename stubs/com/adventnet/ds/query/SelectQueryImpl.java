// Stand-in for the query framework's SelectQueryImpl: the select query that RelationalAPI turns into SQL.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery
{
    private ArrayList<Table> tables = new ArrayList<>();
    private ArrayList<Join> joins = new ArrayList<>();
    private ArrayList<Column> selectColumns = new ArrayList<>();
    private ArrayList<SortColumn> sortColumns = new ArrayList<>();
    private Criteria criteria;
    private GroupByClause groupByClause;
    private Range range;

    public SelectQueryImpl(Table table)
    {
        tables.add(table);
    }

    public List<Table> getTableList()
    {
        return tables;
    }

    public void addJoin(Join join)
    {
        joins.add(join);
        if (!tables.contains(join.getReferencedTable())) {
            tables.add(join.getReferencedTable());
        }
    }

    public List<Join> getJoins()
    {
        return joins;
    }

    public void addSelectColumn(Column column)
    {
        selectColumns.add(column);
    }

    public void addSelectColumns(List columns)
    {
        selectColumns.addAll(columns);
    }

    public List<Column> getSelectColumns()
    {
        return selectColumns;
    }

    public void removeSelectColumn(int index)
    {
        selectColumns.remove(index);
    }

    public Criteria getCriteria()
    {
        return criteria;
    }

    public void setCriteria(Criteria criteria)
    {
        this.criteria = criteria;
    }

    public void addSortColumn(SortColumn sortColumn)
    {
        sortColumns.add(sortColumn);
    }

    public List<SortColumn> getSortColumns()
    {
        return sortColumns;
    }

    public void removeSortColumn(int index)
    {
        sortColumns.remove(index);
    }

    public void setGroupByClause(GroupByClause groupByClause)
    {
        this.groupByClause = groupByClause;
    }

    public GroupByClause getGroupByClause()
    {
        return groupByClause;
    }

    public List<GroupByColumn> getGroupByColumns()
    {
        return groupByClause == null ? new ArrayList<>() : groupByClause.getGroupByColumns();
    }

    /** Drops one group-by column; the clause goes when none is left. */
    public void removeGroupByColumn(int index)
    {
        groupByClause.getGroupByColumns().remove(index);
        if (groupByClause.getGroupByColumns().isEmpty()) {
            groupByClause = null;
        }
    }

    public void setRange(Range range)
    {
        this.range = range;
    }

    public Range getRange()
    {
        return range;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object clone()
    {
        try {
            SelectQueryImpl copy = (SelectQueryImpl) super.clone();
            copy.tables = (ArrayList<Table>) tables.clone();
            copy.joins = (ArrayList<Join>) joins.clone();
            copy.selectColumns = (ArrayList<Column>) selectColumns.clone();
            copy.sortColumns = (ArrayList<SortColumn>) sortColumns.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString()
    {
        return com.adventnet.db.api.RelationalAPI.getInstance().getSelectSQL(this);
    }
}
