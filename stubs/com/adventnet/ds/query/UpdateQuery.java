// Stand-in for the outside library class com.adventnet.ds.query.UpdateQuery.
package com.adventnet.ds.query;

public class UpdateQuery
{
}
