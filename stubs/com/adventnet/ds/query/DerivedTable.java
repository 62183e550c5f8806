// Stand-in for the outside library class com.adventnet.ds.query.DerivedTable.
package com.adventnet.ds.query;

public class DerivedTable
{
}
