package com.calvodex.servicedesk.reports.apifw.migrate;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;

/**
 * State of the migration of the older custom reports (CustomReports) to API framework reports:
 * which reports are still to migrate, and the follow-up that lists reports which lost columns.
 */
public class APIReportMigratorUtil
{
	private static final Logger logger = Logger.getLogger(APIReportMigratorUtil.class.getName());
	static final String CATEGORY = "API_Report_Migration";
	static final String POST_MIGRATION = "Post_Migration_Required";
	private static APIReportMigratorUtil instance = null;

	public static synchronized APIReportMigratorUtil getInstance()
	{
		if (instance == null) {
			instance = new APIReportMigratorUtil();
		}
		return instance;
	}

	/** Module id to the ids of its reports not yet migrated. */
	public HashMap<Long, List<Long>> getModuleIdToBeMigrated() throws Exception
	{
		HashMap<Long, List<Long>> modules = new HashMap<Long, List<Long>>();
		try (Connection con = RelationalAPI.getInstance().getConnection();
				PreparedStatement ps = con.prepareStatement("SELECT MODULEID, REPORTID FROM CustomReports WHERE ISMIGRATED = FALSE ORDER BY MODULEID, REPORTID");
				ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				modules.computeIfAbsent(rs.getLong(1), id -> new ArrayList<Long>()).add(rs.getLong(2));
			}
		}
		return modules;
	}

	public boolean isPostMigrationRequired() throws Exception
	{
		return Boolean.parseBoolean(ReportDataUtil.getInstance().getReportConfigParamValue(CATEGORY, POST_MIGRATION));
	}

	/** Logs the migrated reports that lost columns in the migration, and closes the post migration step. */
	public List<String> getDataLossReports() throws Exception
	{
		List<String> reports = new ArrayList<String>();
		try (Connection con = RelationalAPI.getInstance().getConnection();
				PreparedStatement ps = con.prepareStatement("SELECT REPORTID, REPORTNAME FROM CustomReports WHERE ISMIGRATED = TRUE AND DATALOSS = TRUE ORDER BY REPORTID");
				ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				reports.add(rs.getLong(1) + ":" + rs.getString(2));
			}
		}
		if (!reports.isEmpty()) {
			logger.log(Level.WARNING, "API Reports Migration :: reports migrated without some of their columns : {0}", reports);
		}
		ReportDataUtil.getInstance().updateReportConfigParamValue(CATEGORY, POST_MIGRATION, "false");
		return reports;
	}
}
