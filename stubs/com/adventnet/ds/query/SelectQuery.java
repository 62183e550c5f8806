// Stand-in for the outside library class com.adventnet.ds.query.SelectQuery.
package com.adventnet.ds.query;

public class SelectQuery
{
}
