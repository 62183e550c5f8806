package com.adventnet.servicedesk.cmdb.action;

import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;

/**
 * Transformer of the columns of the CI relationship views (named in their column configuration); the columns render as
 * the default list view transformer renders them.
 */
public class CIRelationshipViewsTransformer extends SDDefaultTransformer
{
}
