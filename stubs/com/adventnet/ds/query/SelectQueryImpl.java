// Stand-in for the outside library class com.adventnet.ds.query.SelectQueryImpl.
package com.adventnet.ds.query;

public class SelectQueryImpl
{
}
