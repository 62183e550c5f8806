// Stand-in for the outside library class com.calvodex.framework.sqlbuilder.Compare.
package com.calvodex.framework.sqlbuilder;

public class Compare
{
}
