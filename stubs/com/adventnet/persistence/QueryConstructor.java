// Stand-in for the outside library class com.adventnet.persistence.QueryConstructor.
package com.adventnet.persistence;

public class QueryConstructor
{
}
