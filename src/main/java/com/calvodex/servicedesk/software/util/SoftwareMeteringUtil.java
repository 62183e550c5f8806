/*
 * Answers two software metering queries with plain JDBC over a connection from RelationalAPI: when
 * the metering calculator schedule next fires, and per-user usage figures for the components of a
 * software suite installed on one workstation. Each method opens, uses and closes its own
 * connection, statement and result set, and returns JSON built from the rows.
 */
package com.calvodex.servicedesk.software.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.db.api.RelationalAPI;

/**
 * Software metering: when the metering calculation runs next, and the usage of a suite's
 * component software on one workstation.
 */
public class SoftwareMeteringUtil
{
	private static final Logger logger = Logger.getLogger(SoftwareMeteringUtil.class.getName());
	private static SoftwareMeteringUtil instance = null;
	private static final String SCHEDULE_NAME = "SoftwareMeteringCalculatorSchedule";

	public static synchronized SoftwareMeteringUtil getInstance()
	{
		if (instance == null) {
			instance = new SoftwareMeteringUtil();
		}
		return instance;
	}

	/** {"next_schedule_time": millis} of the metering calculator schedule ({} when not scheduled). */
	public JSONObject getNextScheduleForSwMetering() throws Exception
	{
		JSONObject details = new JSONObject();
		// Only the first matching row is read; a missing schedule or a null time leaves the object
		// empty.
		String sql = "SELECT ti.SCHEDULE_TIME FROM Schedule s JOIN Task_Input ti ON s.SCHEDULE_ID = ti.SCHEDULE_ID WHERE s.SCHEDULE_NAME = ?";
		// try-with-resources closes the statement and connection even when the query throws.
		try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setString(1, SCHEDULE_NAME);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next() && rs.getTimestamp(1) != null) {
					details.put("next_schedule_time", rs.getTimestamp(1).getTime());
				}
			}
		}
		return details;
	}

	/**
	 * Usage of each component of the suite installed as swInfoId on workstation wsId: one entry per
	 * component installation and metered user, with run count, run time and first and last use.
	 */
	public JSONArray getUsageDetailsForSuiteInstallationTab(Long swInfoId, Long wsId) throws Exception
	{
		JSONArray usage = new JSONArray();
		// si is the suite's installation, ss maps the suite to each component, ci is that
		// component's installation on the same workstation and sl its name; the LEFT JOINs keep
		// components with no metering or usage data, and a component yields one row per metering
		// record, multiplied by any usage records.
		String sql = "SELECT sl.SOFTWAREID, sl.SOFTWARENAME, ci.SOFTWAREINFOID, md.USERID, md.STARTTIME, md.LASTUSED, md.RUNCOUNT, md.RUNTIME, ut.TYPENAME"
				+ " FROM SoftwareInfo si JOIN SuiteSoftwares ss ON ss.SUITESOFTWAREID = si.SOFTWAREID"
				+ " JOIN SoftwareInfo ci ON ci.SOFTWAREID = ss.SOFTWAREID AND ci.WORKSTATIONID = ?"
				+ " JOIN SoftwareList sl ON sl.SOFTWAREID = ci.SOFTWAREID"
				+ " LEFT JOIN SWMeteringData md ON md.SOFTWAREINFOID = ci.SOFTWAREINFOID"
				+ " LEFT JOIN SWUsageInfo ui ON ui.SOFTWAREINFOID = ci.SOFTWAREINFOID"
				+ " LEFT JOIN SWUsageTypes ut ON ut.TYPEID = ui.SOFTWAREUSAGETYPEID"
				+ " WHERE si.SOFTWAREINFOID = ? AND si.WORKSTATIONID = ? ORDER BY sl.SOFTWARENAME";
		try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
			// Parameters follow the ? order: the component's workstation, then the suite's
			// installation id, then the suite's workstation; a null id throws NullPointerException
			// on unboxing.
			ps.setLong(1, wsId);
			ps.setLong(2, swInfoId);
			ps.setLong(3, wsId);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					JSONObject entry = new JSONObject();
					entry.put("software_id", rs.getLong("SOFTWAREID"));
					entry.put("software_name", rs.getString("SOFTWARENAME"));
					entry.put("software_info_id", rs.getLong("SOFTWAREINFOID"));
					// JSONObject.NULL keeps the key present with a JSON null, where a plain null
					// would leave the key out.
					entry.put("usage", rs.getString("TYPENAME") == null ? JSONObject.NULL : rs.getString("TYPENAME"));
					entry.put("user_id", rs.getObject("USERID") == null ? JSONObject.NULL : rs.getObject("USERID"));
					entry.put("start_used_time", rs.getObject("STARTTIME") == null ? JSONObject.NULL : rs.getObject("STARTTIME"));
					entry.put("last_used", rs.getObject("LASTUSED") == null ? JSONObject.NULL : rs.getObject("LASTUSED"));
					// Missing counts and times become 0, so a component never run reports
					// run_count 0 and run_time 0 but null dates.
					entry.put("run_count", rs.getObject("RUNCOUNT") == null ? 0 : rs.getObject("RUNCOUNT"));
					entry.put("run_time", rs.getObject("RUNTIME") == null ? 0 : rs.getObject("RUNTIME"));
					usage.put(entry);
				}
			}
		}
		return usage;
	}
}
