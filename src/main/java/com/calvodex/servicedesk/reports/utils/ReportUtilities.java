/*
 * Two independent report helpers behind a lazily created singleton. getAPIListViewJSON copies a
 * report's list view configuration and appends one filter per chart column of a clicked segment.
 * isUserLoginEnabled checks, with a direct SQL join, whether a user id has a login with an
 * account.
 */
package com.calvodex.servicedesk.reports.utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.db.api.RelationalAPI;

/**
 * Report helpers: the list view behind a chart segment of an API report, and whether a user can
 * sign in (to receive report links).
 */
public class ReportUtilities
{
	private static ReportUtilities instance = null;

	/**
	 * Created on the first call; synchronized so that concurrent first callers share one instance.
	 */
	public static synchronized ReportUtilities getInstance()
	{
		if (instance == null) {
			instance = new ReportUtilities();
		}
		return instance;
	}

	/**
	 * The list view configuration for a chart segment: the report's configuration with one more
	 * filter per chart column (column is value, or is not the value for the "Others" segment when
	 * otherNegate is set).
	 */
	public JSONObject getAPIListViewJSON(Long reportId, Map<String, String> chartColumnDetails, JSONObject previousConfig) throws Exception
	{
		// Copied through its string form, so adding filters never changes the caller's
		// previousConfig.
		JSONObject listView = previousConfig == null ? new JSONObject() : new JSONObject(previousConfig.toString());
		listView.put("report_id", reportId);
		JSONArray filters = listView.optJSONArray("filters") == null ? new JSONArray() : listView.getJSONArray("filters");
		// One flag covers all columns. With otherNegate true, every column gets "is not", e.g.
		// {status: Open, otherNegate: true} gives the filter status is not Open. A missing flag
		// parses as false.
		boolean negate = Boolean.parseBoolean(chartColumnDetails.get("otherNegate"));
		for (Map.Entry<String, String> entry : chartColumnDetails.entrySet()) {
			// The flag itself is not a column, and a null key cannot name one.
			if ("otherNegate".equals(entry.getKey()) || entry.getKey() == null) {
				continue;
			}
			// JSONObject.NULL keeps the value key present, because org.json drops a key that is
			// put with null.
			filters.put(new JSONObject().put("column", entry.getKey()).put("condition", negate ? "is not" : "is").put("value", entry.getValue() == null ? JSONObject.NULL : entry.getValue()));
		}
		listView.put("filters", filters);
		return listView;
	}

	/** Whether the user has a login account. */
	public boolean isUserLoginEnabled(Long userId) throws Exception
	{
		// True when at least one AaaLogin row of the user joins an AaaAccount; no login, or a
		// login without an account, gives false. userId must be non-null, since setLong unboxes
		// it. Connection, statement and result set close in reverse order.
		try (Connection con = RelationalAPI.getInstance().getConnection();
				PreparedStatement ps = con.prepareStatement("SELECT 1 FROM AaaLogin l JOIN AaaAccount a ON a.LOGIN_ID = l.LOGIN_ID WHERE l.USER_ID = ?")) {
			ps.setLong(1, userId);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next();
			}
		}
	}
}
