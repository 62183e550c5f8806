// Stand-in for the outside library class com.calvodex.framework.sqlbuilder.DOManager.
package com.calvodex.framework.sqlbuilder;

public class DOManager
{
}
