package com.calvodex.servicedesk.reports.apifw.config;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * The configuration of a report built on the API framework (module, columns, filters, chart ...),
 * kept as JSON in APIReportConfig.CONFIG.
 */
public class APIReportConfig
{
	private static final APIReportConfig LOADER = new APIReportConfig(new JSONObject());
	private final JSONObject config;

	private APIReportConfig(JSONObject config)
	{
		this.config = config;
	}

	public static APIReportConfig getInstance()
	{
		return LOADER;
	}

	/** The saved configuration of the report. */
	public APIReportConfig getAPIReportConfig(Long reportId) throws Exception
	{
		DataObject dObj = DataAccessUtil.getInstance().get("APIReportConfig", new Criteria(Column.getColumn("APIReportConfig", "REPORTID"), reportId, QueryConstants.EQUAL));
		if (!dObj.containsTable("APIReportConfig")) {
			throw new Exception("No API report configuration for report " + reportId);
		}
		return new APIReportConfig(new JSONObject((String) dObj.getFirstRow("APIReportConfig").get("CONFIG")));
	}

	public String getAsStr()
	{
		return config.toString();
	}
}
