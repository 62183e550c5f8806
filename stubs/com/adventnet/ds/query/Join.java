// Stand-in for the query framework's Join: joins a referenced table to a base table on column pairs or on a Criteria.
package com.adventnet.ds.query;

public class Join implements java.io.Serializable, Cloneable
{
    public static final int LEFT_JOIN = 1;
    public static final int INNER_JOIN = 2;

    private final Table baseTable;
    private final Table referencedTable;
    private final String[] baseColumns;
    private final String[] referencedColumns;
    private final Criteria criteria;
    private final int joinType;

    public Join(Table baseTable, Table referencedTable, String[] baseColumns, String[] referencedColumns, int joinType)
    {
        this(baseTable, referencedTable, baseColumns, referencedColumns, null, joinType);
    }

    public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns, int joinType)
    {
        this(new Table(baseTable), new Table(referencedTable), baseColumns, referencedColumns, null, joinType);
    }

    public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns, String baseTableAlias, String referencedTableAlias, int joinType)
    {
        this(new Table(baseTable, baseTableAlias), new Table(referencedTable, referencedTableAlias), baseColumns, referencedColumns, null, joinType);
    }

    public Join(String baseTable, String referencedTable, Criteria criteria, int joinType)
    {
        this(new Table(baseTable), new Table(referencedTable), new String[0], new String[0], criteria, joinType);
    }

    private Join(Table baseTable, Table referencedTable, String[] baseColumns, String[] referencedColumns, Criteria criteria, int joinType)
    {
        this.baseTable = baseTable;
        this.referencedTable = referencedTable;
        this.baseColumns = baseColumns;
        this.referencedColumns = referencedColumns;
        this.criteria = criteria;
        this.joinType = joinType;
    }

    public Table getBaseTable()
    {
        return baseTable;
    }

    public Table getReferencedTable()
    {
        return referencedTable;
    }

    public String[] getBaseColumns()
    {
        return baseColumns;
    }

    public String[] getReferencedColumns()
    {
        return referencedColumns;
    }

    public Criteria getCriteria()
    {
        return criteria;
    }

    public int getJoinType()
    {
        return joinType;
    }
}
