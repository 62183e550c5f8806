// Stand-in for the outside library class com.adventnet.ds.query.UpdateQueryImpl.
package com.adventnet.ds.query;

public class UpdateQueryImpl
{
}
