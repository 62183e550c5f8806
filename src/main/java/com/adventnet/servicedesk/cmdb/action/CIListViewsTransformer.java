package com.adventnet.servicedesk.cmdb.action;

import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;

/**
 * Transformer of the columns of the CI list views (named in their column configuration); the columns render as
 * the default list view transformer renders them.
 */
public class CIListViewsTransformer extends SDDefaultTransformer
{
}
