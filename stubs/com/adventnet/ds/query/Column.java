// Stand-in for the outside library class com.adventnet.ds.query.Column.
package com.adventnet.ds.query;

public class Column
{
}
