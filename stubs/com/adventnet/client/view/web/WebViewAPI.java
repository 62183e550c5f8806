// Stand-in for the web client's view API: maps a view's name to its number and back through the ViewConfiguration table.
package com.adventnet.client.view.web;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

public class WebViewAPI
{
	/** The view's number (ViewConfiguration.VIEWNAME_NO); null for an unknown view. */
	public static Long getViewNameNo(String viewName) throws Exception
	{
		DataObject dobj = DataAccess.get("ViewConfiguration", new Criteria(Column.getColumn("ViewConfiguration", "VIEWNAME"), viewName, QueryConstants.EQUAL));
		return dobj.containsTable("ViewConfiguration") ? (Long) dobj.getFirstRow("ViewConfiguration").get("VIEWNAME_NO") : null;
	}

	public static String getViewName(Long viewNameNo) throws Exception
	{
		DataObject dobj = DataAccess.get("ViewConfiguration", new Criteria(Column.getColumn("ViewConfiguration", "VIEWNAME_NO"), viewNameNo, QueryConstants.EQUAL));
		return dobj.containsTable("ViewConfiguration") ? (String) dobj.getFirstRow("ViewConfiguration").get("VIEWNAME") : null;
	}
}
