package com.calvodex.servicedesk.reports.data;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Report settings (ReportConfigParams: category, parameter, value) and report column checks.
 */
public class ReportDataUtil
{
	private static final Logger logger = Logger.getLogger(ReportDataUtil.class.getName());
	private static final int DEFAULT_REQUEST_UDF_COLUMN_LIMIT = 50;
	private static ReportDataUtil instance = null;

	public static synchronized ReportDataUtil getInstance()
	{
		if (instance == null) {
			instance = new ReportDataUtil();
		}
		return instance;
	}

	/** The value of the report setting, or null when it is not set. */
	public String getReportConfigParamValue(String category, String parameter) throws Exception
	{
		DataObject dObj = DataAccessUtil.getInstance().get("ReportConfigParams", criteria(category, parameter));
		return dObj.containsTable("ReportConfigParams") ? (String) dObj.getFirstRow("ReportConfigParams").get("PARAMVALUE") : null;
	}

	public void updateReportConfigParamValue(String category, String parameter, String value) throws Exception
	{
		DataObject dObj = DataAccessUtil.getInstance().get("ReportConfigParams", criteria(category, parameter));
		if (dObj.containsTable("ReportConfigParams")) {
			Row row = dObj.getFirstRow("ReportConfigParams");
			row.set("PARAMVALUE", value);
			dObj.updateRow(row);
			DataAccessUtil.getInstance().update(dObj);
		}
		else {
			Row row = new Row("ReportConfigParams");
			row.set("CATEGORY", category);
			row.set("PARAMETER", parameter);
			row.set("PARAMVALUE", value);
			DataObject newDO = DataAccessUtil.getInstance().constructDataObject();
			newDO.addRow(row);
			DataAccessUtil.getInstance().add(newDO);
		}
		logger.log(Level.INFO, "Report setting {0}/{1} set to {2}", new Object[]{category, parameter, value});
	}

	/**
	 * How many of the selected report columns (comma separated ids) are request additional
	 * fields, against the allowed number (Request_UDF_Columns / Allowed_Limit):
	 * {"udf_columns_count", "allowed_limit", "is_allowed"}.
	 */
	public JSONObject getRequestUDFColumnsCount(String selectedIds) throws Exception
	{
		int count = 0;
		if (selectedIds != null && !selectedIds.trim().isEmpty()) {
			String sql = "SELECT COUNT(*) FROM ReportColumnDetails c JOIN ReportSubModules s ON s.SUBMODULE_ID = c.SUBMODULE_ID WHERE c.COLUMN_ID = ? AND c.IS_UDF = TRUE AND s.SUBMODULE_NAME = ?";
			try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
				for (String id : selectedIds.split(",")) {
					if (id.trim().matches("\\d+")) {
						ps.setLong(1, Long.parseLong(id.trim()));
						ps.setString(2, "Request");
						try (ResultSet rs = ps.executeQuery()) {
							count += rs.next() ? rs.getInt(1) : 0;
						}
					}
				}
			}
		}
		String limitValue = getReportConfigParamValue("Request_UDF_Columns", "Allowed_Limit");
		int limit = limitValue == null ? DEFAULT_REQUEST_UDF_COLUMN_LIMIT : Integer.parseInt(limitValue.trim());
		return new JSONObject().put("udf_columns_count", count).put("allowed_limit", limit).put("is_allowed", count <= limit);
	}

	private Criteria criteria(String category, String parameter)
	{
		return new Criteria(Column.getColumn("ReportConfigParams", "CATEGORY"), category, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("ReportConfigParams", "PARAMETER"), parameter, QueryConstants.EQUAL));
	}
}
