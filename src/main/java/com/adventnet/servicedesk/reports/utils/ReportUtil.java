/*
 * Serves the report module. It keeps a read-only database user whose random password is stored
 * encrypted in global config, and it reads single report properties from ReportDetails. It also
 * turns named periods into millisecond ranges and uses those ranges to count or list requests for
 * the drill down report. getData4DrillDownRpt calls getFromToDate and then one of the fixed
 * category queries, while getTicketDetails builds its filter from the same category names and
 * joins. Every database method opens and closes its own connection.
 */
package com.adventnet.servicedesk.reports.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.servicedesk.reports.utils.ReportUtilities;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.io.File;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Reports: the read-only database user that report queries run as, request counts for the drill
 * down report, date ranges of the named periods, export content types and report properties
 * (ReportDetails).
 */
public class ReportUtil
{
	private static final Logger LOGGER = Logger.getLogger(ReportUtil.class.getName());
	private static final String READ_ONLY_USER = "SDREPORTUSER";
	private static ReportUtil instance = null;

	// Drill down category to the query of its name for each request
	private static final Map<String, String> CATEGORY_QUERIES = new HashMap<String, String>();
	static {
		// Each query yields one row per request with the category's name in column 1. The caller
		// appends the WHERE clause, so these strings must stop before any WHERE and keep the alias
		// w for WorkOrder.
		CATEGORY_QUERIES.put("Mode", "SELECT m.MODENAME FROM WorkOrder w LEFT JOIN RequestMode m ON m.MODEID = w.MODEID");
		CATEGORY_QUERIES.put("Stat", "SELECT s.STATUSNAME FROM WorkOrder w LEFT JOIN WorkOrderStates ws ON ws.WORKORDERID = w.WORKORDERID LEFT JOIN StatusDefinition s ON s.STATUSID = ws.STATUSID");
		CATEGORY_QUERIES.put("Technician", "SELECT u.FIRST_NAME FROM WorkOrder w LEFT JOIN WorkOrderStates ws ON ws.WORKORDERID = w.WORKORDERID LEFT JOIN AaaUser u ON u.USER_ID = ws.OWNERID");
		CATEGORY_QUERIES.put("SLA", "SELECT sla.SLANAME FROM WorkOrder w LEFT JOIN WorkOrder_SLA wsla ON wsla.WORKORDERID = w.WORKORDERID LEFT JOIN SLADefinition sla ON sla.SLAID = wsla.SLAID");
	}

	/**
	 * Synchronized lazy creation, so all callers share one ReportUtil.
	 */
	public static synchronized ReportUtil getInstance()
	{
		if (instance == null) {
			instance = new ReportUtil();
		}
		return instance;
	}

	// The user exists with a fresh password and may read every table; the password is kept encrypted
	public void configureReadOnlyUser() throws Exception
	{
		// 18 random bytes encode to exactly 24 URL-safe Base64 characters. That alphabet has no
		// quote, so the password sits inside the SQL string literals below unchanged.
		byte[] bytes = new byte[18];
		new SecureRandom().nextBytes(bytes);
		String password = java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			// CREATE only acts when the user is absent. The ALTER that follows also gives an
			// existing user the new password, so the database and the stored copy always agree.
			st.execute("CREATE USER IF NOT EXISTS " + READ_ONLY_USER + " PASSWORD '" + password + "'");
			st.execute("ALTER USER " + READ_ONLY_USER + " SET PASSWORD '" + password + "'");
			st.execute("GRANT SELECT ON SCHEMA PUBLIC TO " + READ_ONLY_USER);
		}
		// Saved only after all three statements succeed; if one throws, the stored password and
		// the created flag stay as they were.
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("READ_ONLY_USER_PASSWORD", "Reports", CryptoUtil.encrypt(password));
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("READ_ONLY_USER_CREATED", "Reports", "true");
	}

	/**
	 * Removes the read-only user's right to read the PUBLIC schema. The user is created first when
	 * absent so that REVOKE has a target; that new user's password is random and not stored, and
	 * an existing user keeps its password. READ_ONLY_USER_CREATED is not changed here.
	 */
	public void revokeTableAccessPermissions() throws Exception
	{
		byte[] bytes = new byte[18];
		new SecureRandom().nextBytes(bytes);
		String password = java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			st.execute("CREATE USER IF NOT EXISTS " + READ_ONLY_USER + " PASSWORD '" + password + "'");
			st.execute("REVOKE SELECT ON SCHEMA PUBLIC FROM " + READ_ONLY_USER);
		}
	}

	// action (e.g. Suspended), module (e.g. schedule_report) and, when given, the record and its name
	public void populateUserAuditLog(String action, Long moduleId, String module, HttpServletRequest request, String name)
	{
		// module_id and name are added only when not null, so the audit entry leaves those keys
		// out rather than carrying empty values.
		JSONObject audit = new JSONObject().put("action", action).put("module", module);
		if (moduleId != null) {
			audit.put("module_id", moduleId);
		}
		if (name != null) {
			audit.put("name", name);
		}
		UserAuditUtil.getInstance().addUserAuditLogs(audit, request);
	}

	// The report's own list view settings with the chart segment's filters
	public JSONObject getListViewJSON(Long reportId, Map<String, String> chartColumnDetails) throws Exception
	{
		// A report with no row, or a null list view config, passes null to getAPIListViewJSON.
		String config = (String) getReportValue(reportId, "LISTVIEWCONFIG");
		return ReportUtilities.getInstance().getAPIListViewJSON(reportId, chartColumnDetails, config == null ? null : new JSONObject(config));
	}

	/**
	 * Reads one column of the report's ReportDetails row, giving null when the report has no row
	 * or the column is null. Only the report id is bound; the column name goes into the SQL text,
	 * so callers pass fixed column names.
	 */
	private Object getReportValue(Long reportId, String column) throws Exception
	{
		try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement("SELECT " + column + " FROM ReportDetails WHERE REPORTID = ?")) {
			ps.setLong(1, reportId);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getObject(1) : null;
			}
		}
	}

	// Tabular and summary reports export as XML; charts and matrices do not
	public boolean isXMLExportSupported(Long reportId) throws Exception
	{
		// The match ignores case, and a report with no row gives null and so false.
		String type = (String) getReportValue(reportId, "REPORTTYPE");
		return "Tabular".equalsIgnoreCase(type) || "Summary".equalsIgnoreCase(type);
	}

	// A folder reports can be saved in
	public boolean isPathAccessible(String path)
	{
		// False for a path that does not exist, for a plain file, or for a folder this process
		// cannot write to.
		File dir = new File(path);
		return dir.isDirectory() && dir.canWrite();
	}

	/**
	 * Maps a file extension, in any case, to its content type; e.g. "XLSX" gives the spreadsheetml
	 * type and anything not listed gives application/octet-stream. A null extension throws
	 * NullPointerException.
	 */
	public String getAttachmentType(String extension)
	{
		switch (extension.toLowerCase()) {
			case "pdf": return "application/pdf";
			case "xls": return "application/vnd.ms-excel";
			case "xlsx": return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
			case "csv": return "text/csv";
			case "html": case "htm": return "text/html";
			case "xml": return "text/xml";
			default: return "application/octet-stream";
		}
	}

	// [start, end] in milliseconds of today, yesterday, this_week, last_week, this_month, last_month or this_year
	public ArrayList getFromToDate(String period)
	{
		// Start is midnight today in the default time zone. Each case then moves it to the start
		// of the period and picks the field that sets the period's length.
		Calendar start = Calendar.getInstance();
		start.set(Calendar.HOUR_OF_DAY, 0);
		start.set(Calendar.MINUTE, 0);
		start.set(Calendar.SECOND, 0);
		start.set(Calendar.MILLISECOND, 0);
		int field = Calendar.DAY_OF_MONTH;
		int back = 0;
		// A null period throws NullPointerException; any unknown text falls to default and gives
		// today's range.
		switch (period) {
			case "yesterday": back = 1; break;
			case "this_week": start.set(Calendar.DAY_OF_WEEK, start.getFirstDayOfWeek()); field = Calendar.WEEK_OF_YEAR; break;
			case "last_week": start.set(Calendar.DAY_OF_WEEK, start.getFirstDayOfWeek()); field = Calendar.WEEK_OF_YEAR; back = 1; break;
			case "this_month": start.set(Calendar.DAY_OF_MONTH, 1); field = Calendar.MONTH; break;
			case "last_month": start.set(Calendar.DAY_OF_MONTH, 1); field = Calendar.MONTH; back = 1; break;
			case "this_year": start.set(Calendar.DAY_OF_YEAR, 1); field = Calendar.YEAR; break;
			default: break;
		}
		// The range is [start, start + one unit − 1 ms]. For last_month, start goes to day 1 of
		// this month, then back one month to day 1 of last month; end is day 1 of this month minus
		// 1 ms, the last millisecond of last month. For today, end is 23:59:59.999 today.
		start.add(field, -back);
		Calendar end = (Calendar) start.clone();
		end.add(field, 1);
		ArrayList range = new ArrayList();
		range.add(start.getTimeInMillis());
		range.add(end.getTimeInMillis() - 1);
		return range;
	}

	// Requests created in the period, counted by mode, status (Stat), technician or SLA
	public LinkedHashMap getData4DrillDownRpt(String category, String period) throws Exception
	{
		// A period unknown to getFromToDate counts today's requests.
		ArrayList range = getFromToDate(period);
		LinkedHashMap counts = new LinkedHashMap();
		String sql = CATEGORY_QUERIES.get(category);
		// An unknown category gives an empty map without touching the database.
		if (sql == null) {
			return counts;
		}
		// The bounds are Long milliseconds, and BETWEEN includes both ends, matching the inclusive
		// end from getFromToDate.
		try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql + " WHERE w.CREATEDTIME BETWEEN ? AND ?")) {
			ps.setObject(1, range.get(0));
			ps.setObject(2, range.get(1));
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					// A request with no name through the left joins is counted under "-". Keys
					// keep the order in which names first appear; e.g. names A, B, A give {A=2,
					// B=1}.
					String name = rs.getString(1) == null ? "-" : rs.getString(1);
					counts.put(name, ((Integer) counts.getOrDefault(name, 0)) + 1);
				}
			}
		}
		return counts;
	}

	// Requests matching every given category value (Mode, Stat, Technician, SLA), as [id, title]
	public ArrayList getTicketDetails(LinkedHashMap filters) throws Exception
	{
		// All five joins are always present so that any filter column is available, and WHERE 1 =
		// 1 lets every filter start with AND.
		StringBuilder sql = new StringBuilder("SELECT w.WORKORDERID, w.TITLE FROM WorkOrder w LEFT JOIN RequestMode m ON m.MODEID = w.MODEID LEFT JOIN WorkOrderStates ws ON ws.WORKORDERID = w.WORKORDERID"
				+ " LEFT JOIN StatusDefinition s ON s.STATUSID = ws.STATUSID LEFT JOIN AaaUser u ON u.USER_ID = ws.OWNERID LEFT JOIN WorkOrder_SLA wsla ON wsla.WORKORDERID = w.WORKORDERID LEFT JOIN SLADefinition sla ON sla.SLAID = wsla.SLAID WHERE 1 = 1");
		Map<String, String> columns = new HashMap<String, String>();
		columns.put("Mode", "m.MODENAME");
		columns.put("Stat", "s.STATUSNAME");
		columns.put("Technician", "u.FIRST_NAME");
		columns.put("SLA", "sla.SLANAME");
		List<Object> values = new ArrayList<Object>();
		// Filter keys not in the column map are skipped. Values are added in the same order as
		// their placeholders, so the binding loop below lines up. With no known keys, every
		// request is returned.
		for (Object key : filters.keySet()) {
			String column = columns.get(String.valueOf(key));
			if (column != null) {
				sql.append(" AND ").append(column).append(" = ?");
				values.add(filters.get(key));
			}
		}
		ArrayList tickets = new ArrayList();
		// ORDER BY is appended only after all filters, giving tickets in ascending WORKORDERID
		// order.
		try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql.append(" ORDER BY w.WORKORDERID").toString())) {
			for (int i = 0; i < values.size(); i++) {
				ps.setObject(i + 1, values.get(i));
			}
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					ArrayList ticket = new ArrayList();
					// Each ticket is a two-element list: the id as Long and the title as String.
					ticket.add(rs.getLong(1));
					ticket.add(rs.getString(2));
					tickets.add(ticket);
				}
			}
		}
		LOGGER.log(Level.FINE, "{0} requests match {1}", new Object[]{tickets.size(), filters});
		return tickets;
	}
}
