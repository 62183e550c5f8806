// Stand-in for the outside library class com.adventnet.ds.query.AlterTableQuery.
package com.adventnet.ds.query;

public class AlterTableQuery
{
}
