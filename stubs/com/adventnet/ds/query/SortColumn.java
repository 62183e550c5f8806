// Stand-in for the outside library class com.adventnet.ds.query.SortColumn.
package com.adventnet.ds.query;

public class SortColumn
{
}
