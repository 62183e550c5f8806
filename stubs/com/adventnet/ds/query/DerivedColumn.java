// Stand-in for the query framework's DerivedColumn: a sub-query used where a column goes (select list or IN/compare value).
package com.adventnet.ds.query;

public class DerivedColumn extends Column
{
    private final Query subQuery;

    public DerivedColumn(String columnAlias, Query subQuery)
    {
        super(null, columnAlias, columnAlias);
        this.subQuery = subQuery;
    }

    public Query getSubQuery()
    {
        return subQuery;
    }
}
