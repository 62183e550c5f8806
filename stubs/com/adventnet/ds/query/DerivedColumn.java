// Stand-in for the outside library class com.adventnet.ds.query.DerivedColumn.
package com.adventnet.ds.query;

public class DerivedColumn
{
}
