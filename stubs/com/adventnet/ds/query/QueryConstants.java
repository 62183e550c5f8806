// Stand-in for the outside library class com.adventnet.ds.query.QueryConstants.
package com.adventnet.ds.query;

public class QueryConstants
{
}
