// Stand-in for the outside library class com.adventnet.ds.query.Criteria.
package com.adventnet.ds.query;

public class Criteria
{
}
