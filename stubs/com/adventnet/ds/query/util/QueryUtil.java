// Stand-in for the outside library class com.adventnet.ds.query.util.QueryUtil.
package com.adventnet.ds.query.util;

public class QueryUtil
{
}
