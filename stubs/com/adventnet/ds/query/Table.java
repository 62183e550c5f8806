// Stand-in for the outside library class com.adventnet.ds.query.Table.
package com.adventnet.ds.query;

public class Table
{
}
