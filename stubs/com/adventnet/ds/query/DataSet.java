// Stand-in for the outside library class com.adventnet.ds.query.DataSet.
package com.adventnet.ds.query;

public class DataSet
{
}
