package com.calvodex.servicedesk.reports.apifw.migrate;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;

/**
 * Migrates older custom reports (module id to report ids, given as the task's user object) to
 * API framework reports: each report's columns (comma separated display names) become the API
 * report configuration's columns where the report columns of its module still know them; a report
 * that loses a column is flagged for the post migration listing.
 */
public class APIReportMigrator implements Task
{
	private static final Logger logger = Logger.getLogger(APIReportMigrator.class.getName());

	@Override
	public void executeTask(TaskContext context) throws TaskExecutionException
	{
		try {
			Map<Long, List<Long>> modules = (Map<Long, List<Long>>) context.getUserObject();
			int migrated = 0;
			try (Connection con = RelationalAPI.getInstance().getConnection()) {
				for (Map.Entry<Long, List<Long>> module : modules.entrySet()) {
					for (Long reportId : module.getValue()) {
						migrate(con, module.getKey(), reportId);
						migrated++;
					}
				}
			}
			if (migrated > 0) {
				ReportDataUtil.getInstance().updateReportConfigParamValue(APIReportMigratorUtil.CATEGORY, APIReportMigratorUtil.POST_MIGRATION, "true");
			}
			logger.log(Level.INFO, "API Reports Migration :: {0} report(s) migrated", migrated);
		}
		catch (Exception ex) {
			logger.log(Level.SEVERE, "API Reports Migration :: migration failed", ex);
			TaskExecutionException tee = new TaskExecutionException();
			tee.initCause(ex);
			throw tee;
		}
	}

	@Override
	public void stopTask() throws TaskExecutionException
	{
	}

	private void migrate(Connection con, Long moduleId, Long reportId) throws Exception
	{
		String name = null, columns = null;
		try (PreparedStatement ps = con.prepareStatement("SELECT REPORTNAME, COLUMNS FROM CustomReports WHERE REPORTID = ?")) {
			ps.setLong(1, reportId);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) {
					return;
				}
				name = rs.getString(1);
				columns = rs.getString(2);
			}
		}
		JSONArray apiColumns = new JSONArray();
		boolean dataLoss = false;
		for (String column : columns == null ? new String[0] : columns.split(",")) {
			if (column.trim().isEmpty()) {
				continue;
			}
			try (PreparedStatement ps = con.prepareStatement("SELECT c.COLUMN_ID FROM ReportColumnDetails c JOIN ReportSubModules s ON s.SUBMODULE_ID = c.SUBMODULE_ID WHERE s.MODULEID = ? AND c.DISPLAY_NAME = ?")) {
				ps.setLong(1, moduleId);
				ps.setString(2, column.trim());
				try (ResultSet rs = ps.executeQuery()) {
					if (rs.next()) {
						apiColumns.put(new JSONObject().put("id", rs.getLong(1)).put("display_name", column.trim()));
					}
					else {
						dataLoss = true;
					}
				}
			}
		}
		JSONObject config = new JSONObject().put("name", name).put("module_id", moduleId).put("columns", apiColumns).put("filters", new JSONArray());
		try (PreparedStatement ps = con.prepareStatement("MERGE INTO APIReportConfig (REPORTID, CONFIG) KEY (REPORTID) VALUES (?, ?)")) {
			ps.setLong(1, reportId);
			ps.setString(2, config.toString());
			ps.executeUpdate();
		}
		try (PreparedStatement ps = con.prepareStatement("UPDATE CustomReports SET ISMIGRATED = TRUE, DATALOSS = ? WHERE REPORTID = ?")) {
			ps.setBoolean(1, dataLoss);
			ps.setLong(2, reportId);
			ps.executeUpdate();
		}
	}
}
