// Stand-in for the query framework's Range: the 1-based first row and the row count (0 = all) of a select.
package com.adventnet.ds.query;

public class Range implements java.io.Serializable
{
    private final int startIndex;
    private final int numberOfObjects;

    public Range(int startIndex, int numberOfObjects)
    {
        this.startIndex = startIndex;
        this.numberOfObjects = numberOfObjects;
    }

    public int getStartIndex()
    {
        return startIndex;
    }

    public int getNumberOfObjects()
    {
        return numberOfObjects;
    }
}
