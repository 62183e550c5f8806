// Stand-in for the outside library class com.adventnet.ds.query.Join.
package com.adventnet.ds.query;

public class Join
{
}
