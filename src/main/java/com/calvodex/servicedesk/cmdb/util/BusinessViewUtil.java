/*
 * Keeps per-view module counts in BusinessViewStats and deletes views. Both work through plain
 * JDBC, on one RelationalAPI connection for the whole batch of view ids. The lazily made singleton
 * holds no other state.
 */
package com.calvodex.servicedesk.cmdb.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.db.api.RelationalAPI;

/**
 * CMDB business views (RelationshipView with the CIs laid out in RelationshipViewData): their
 * request, problem and change counts (BusinessViewStats, summed over the view's CIs from
 * CIInfo_OtherApps) and their removal.
 */
public class BusinessViewUtil
{
	private static final Logger logger = Logger.getLogger(BusinessViewUtil.class.getName());
	private static BusinessViewUtil instance = null;

	public static synchronized BusinessViewUtil getInstance()
	{
		if (instance == null) {
			instance = new BusinessViewUtil();
		}
		return instance;
	}

	public void updateBusinessViewStats(Long[] viewIds) throws Exception
	{
		// A view's CIs are its RelationshipViewData rows plus the view's base CI, and UNION drops
		// a CI listed twice. For example, CIs 10 and 11 with base CI 12 and Request counts 3, 2
		// and 0 give Request 5.
		String countSql = "SELECT o.MODULE, SUM(o.COUNT) FROM CIInfo_OtherApps o WHERE o.CIID IN"
				+ " (SELECT d.CIID FROM RelationshipViewData d WHERE d.VIEWID = ? UNION SELECT v.BASECIID FROM RelationshipView v WHERE v.ID = ?) GROUP BY o.MODULE";
		try (Connection con = RelationalAPI.getInstance().getConnection()) {
			for (Long viewId : viewIds) {
				Map<String, Long> counts = new HashMap<String, Long>();
				try (PreparedStatement ps = con.prepareStatement(countSql)) {
					ps.setLong(1, viewId);
					ps.setLong(2, viewId);
					try (ResultSet rs = ps.executeQuery()) {
						while (rs.next()) {
							counts.put(rs.getString(1), rs.getLong(2));
						}
					}
				}
				// Inserts or replaces the stats row keyed by VIEWID; the Request sum is stored in
				// INCIDENT, and a module with no rows is stored as 0.
				try (PreparedStatement ps = con.prepareStatement("MERGE INTO BusinessViewStats (VIEWID, INCIDENT, PROBLEM, CHANGE, EMERGENCYCHANGE) KEY (VIEWID) VALUES (?, ?, ?, ?, ?)")) {
					ps.setLong(1, viewId);
					ps.setLong(2, counts.getOrDefault("Request", 0L));
					ps.setLong(3, counts.getOrDefault("Problem", 0L));
					ps.setLong(4, counts.getOrDefault("Change", 0L));
					ps.setLong(5, counts.getOrDefault("EmergencyChange", 0L));
					ps.executeUpdate();
				}
			}
		}
	}

	public void deleteViews(Long[] viewIds, Long userId) throws Exception
	{
		try (Connection con = RelationalAPI.getInstance().getConnection()) {
			for (Long viewId : viewIds) {
				// The view's stats and layout rows are deleted before the view row itself. Each
				// statement runs on its own, so a failure part way stops the loop after the
				// earlier statements have run.
				for (String sql : new String[]{"DELETE FROM BusinessViewStats WHERE VIEWID = ?", "DELETE FROM RelationshipViewData WHERE VIEWID = ?", "DELETE FROM RelationshipView WHERE ID = ?"}) {
					try (PreparedStatement ps = con.prepareStatement(sql)) {
						ps.setLong(1, viewId);
						ps.executeUpdate();
					}
				}
			}
		}
		logger.log(Level.INFO, "Business views {0} deleted by user {1}", new Object[]{java.util.Arrays.toString(viewIds), userId});
	}
}
