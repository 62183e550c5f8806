package com.adventnet.servicedesk.common.listview;

/**
 * Default transformer of list view columns, named in a view's column configuration (TRANSFORMER);
 * the columns are shown as stored.
 */
public class SDDefaultTransformer
{
}
