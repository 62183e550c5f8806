// Stand-in for the outside library class com.adventnet.ds.query.DeleteQuery.
package com.adventnet.ds.query;

public class DeleteQuery
{
}
