// Stand-in for the outside library class com.adventnet.ds.query.DeleteQueryImpl.
package com.adventnet.ds.query;

public class DeleteQueryImpl
{
}
