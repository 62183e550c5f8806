/*
 * Turns a predefined report id into runnable SQL. processReportRequest loads the report's stored
 * query through DataAccessUtil, and toMillis converts each period bound into epoch milliseconds
 * before both placeholders are replaced.
 */
package com.calvodex.servicedesk.reports.utils;

import java.text.SimpleDateFormat;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * The predefined reports: their query (DefaultReportQuery.QUERY, with <FROM_DATE> and <TO_DATE>
 * standing for the period) for a chosen period.
 */
public class DefaultReports
{
	/** The report's SQL with the period filled in (dates as epoch milliseconds); "" for an unknown report. */
	public String processReportRequest(String reportId, String fromDate, String toDate) throws Exception
	{
		// Looks the report up by REPORTID. An unknown id shows up as the DefaultReportQuery table
		// being absent from the result, hence the check below.
		DataObject dObj = DataAccessUtil.getInstance().get("DefaultReportQuery", new Criteria(Column.getColumn("DefaultReportQuery", "REPORTID"), reportId, QueryConstants.EQUAL));
		if (!dObj.containsTable("DefaultReportQuery")) {
			return "";
		}
		String query = (String) dObj.getFirstRow("DefaultReportQuery").get("QUERY");
		// replace swaps every occurrence, so a query may use each placeholder more than once. An
		// empty fromDate becomes 0 and an empty toDate becomes the current time, so an open period
		// covers everything up to now.
		return query.replace("<FROM_DATE>", String.valueOf(toMillis(fromDate, 0L))).replace("<TO_DATE>", String.valueOf(toMillis(toDate, System.currentTimeMillis())));
	}

	/** Epoch milliseconds of a date given as milliseconds or yyyy-MM-dd; the default when empty. */
	private long toMillis(String date, long defaultValue) throws Exception
	{
		if (date == null || date.trim().isEmpty()) {
			return defaultValue;
		}
		// Nine or more digits are taken as milliseconds already, e.g. 1700000000000 passes through
		// unchanged; shorter digit strings go to the date parser.
		if (date.trim().matches("\\d{9,}")) {
			return Long.parseLong(date.trim());
		}
		// Parsed in the JVM's default time zone, so a yyyy-MM-dd value becomes local midnight of
		// that day; text that does not parse throws ParseException.
		return new SimpleDateFormat("yyyy-MM-dd").parse(date.trim()).getTime();
	}
}
