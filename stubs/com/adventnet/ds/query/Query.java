// Stand-in for the outside library class com.adventnet.ds.query.Query.
package com.adventnet.ds.query;

public class Query
{
}
