// Stand-in for the outside library class com.adventnet.ds.query.GroupByClause.
package com.adventnet.ds.query;

public class GroupByClause
{
}
