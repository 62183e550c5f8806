package com.adventnet.servicedesk.helpdesk.workorder.action;

import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;

/**
 * Transformer of the columns of the request list views (named in their column configuration); the columns render as
 * the default list view transformer renders them.
 */
public class WorkOrderColumnTransformer extends SDDefaultTransformer
{
}
