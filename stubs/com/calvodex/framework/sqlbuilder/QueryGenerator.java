// Stand-in for the outside library class com.calvodex.framework.sqlbuilder.QueryGenerator.
package com.calvodex.framework.sqlbuilder;

public class QueryGenerator
{
}
