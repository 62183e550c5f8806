/*
 * Deletes one dashboard widget after checking that the widget and report pair exists. The same
 * criteria serve the lookup and the delete, and each removal is logged.
 */
package com.calvodex.servicedesk.reports.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Report widgets shown on dashboards (DashboardWidgets: widget, report).
 */
public class WidgetUtil
{
	private static final Logger logger = Logger.getLogger(WidgetUtil.class.getName());
	private static WidgetUtil instance = null;

	public static synchronized WidgetUtil getInstance()
	{
		if (instance == null) {
			instance = new WidgetUtil();
		}
		return instance;
	}

	/** Removes the widget of the report from the dashboards; fails when there is no such widget. */
	public void deleteWidget(Long widgetId, Long reportId) throws Exception
	{
		// Both ids must match, so a widget id paired with another report's id counts as not found
		// and nothing is deleted.
		Criteria cri = new Criteria(Column.getColumn("DashboardWidgets", "WIDGETID"), widgetId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("DashboardWidgets", "REPORTID"), reportId, QueryConstants.EQUAL));
		DataObject dObj = DataAccessUtil.getInstance().get("DashboardWidgets", cri);
		if (!dObj.containsTable("DashboardWidgets")) {
			throw new Exception("Widget " + widgetId + " of report " + reportId + " not found");
		}
		// Reuses cri, so the delete targets exactly the rows found above; the check before it
		// turns a wrong pair into an exception for the caller.
		DataAccessUtil.getInstance().delete(cri);
		logger.log(Level.INFO, "Widget {0} of report {1} deleted", new Object[]{widgetId, reportId});
	}
}
