// Stand-in for the outside library class com.adventnet.ds.query.GroupByColumn.
package com.adventnet.ds.query;

public class GroupByColumn
{
}
