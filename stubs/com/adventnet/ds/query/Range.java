// Stand-in for the outside library class com.adventnet.ds.query.Range.
package com.adventnet.ds.query;

public class Range
{
}
