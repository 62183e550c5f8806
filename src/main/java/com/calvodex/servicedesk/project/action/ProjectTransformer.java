package com.calvodex.servicedesk.project.action;

import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;

/**
 * Transformer of the project list view columns (named in the views' column configuration); the
 * columns render as the default list view transformer renders them.
 */
public class ProjectTransformer extends SDDefaultTransformer
{
}
