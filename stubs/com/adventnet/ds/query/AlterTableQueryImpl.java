// Stand-in for the outside library class com.adventnet.ds.query.AlterTableQueryImpl.
package com.adventnet.ds.query;

public class AlterTableQueryImpl
{
}
