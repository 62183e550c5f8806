// Stand-in for the custom-view framework's request: the select query whose data a view shows.
package com.adventnet.customview;

import com.adventnet.ds.query.SelectQuery;

public class CustomViewRequest
{
	final SelectQuery query;

	public CustomViewRequest(SelectQuery query)
	{
		this.query = query;
	}
}
