// Stand-in for the query framework's Query: the common type of the select, update and delete queries.
package com.adventnet.ds.query;

public interface Query extends Cloneable, java.io.Serializable
{
    Object clone();
}
