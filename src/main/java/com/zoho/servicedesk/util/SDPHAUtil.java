/*
 * Reads and writes the fail-over settings held as parameter/value rows in HAConfig, and keeps a
 * log of set-up events in HAHistory. haSetupProcess maps each submitted key to a parameter name
 * with parameterOf, so form keys line up with the stored names. It then updates or adds every row
 * in one write and appends a history entry; a licence without the "Fos" module stops it before
 * anything is stored. getHAConfAsJSON returns the parameters lower-cased, and
 * updateScheduleTimePeriod copies REPLICATION_INTERVAL into the FOSSDPSchedule periodic row. The
 * class keeps no state of its own; the tables are the shared state.
 */
package com.zoho.servicedesk.util;

import java.util.Iterator;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * High availability (fail-over server) settings: HAConfig (PARAMETER, PARAMVALUE: HAMODE,
 * PRIMARY_IP, SECONDARY_IP, COMMON_ALIAS_NAME, EMAIL_ID, REPLICATION_INTERVAL ...) and the history
 * of set-up operations (HAHistory). Setting it up needs the fail-over module in the licence.
 */
public class SDPHAUtil
{
	private static final Logger LOGGER = Logger.getLogger(SDPHAUtil.class.getName());
	private static final SDPHAUtil INSTANCE = new SDPHAUtil();

	public static SDPHAUtil getInstance()
	{
		return INSTANCE;
	}

	public String getHAConfigValue(String parameter) throws Exception
	{
		// When no row has the parameter, getFirstRow gives null and so does this method. With
		// several rows of the same name, only the first is read.
		Row row = DataAccessUtil.getInstance().get("HAConfig", new Criteria(Column.getColumn("HAConfig", "PARAMETER"), parameter, QueryConstants.EQUAL)).getFirstRow("HAConfig");
		return row == null ? null : (String) row.get("PARAMVALUE");
	}

	/** The settings, parameter (lower case) to value; the replication view gets only the server addresses and interval. */
	public JSONObject getHAConfAsJSON(String action) throws Exception
	{
		JSONObject config = new JSONObject();
		// A null criteria reads every HAConfig row.
		Iterator it = DataAccessUtil.getInstance().get("HAConfig", (Criteria) null).getRows("HAConfig");
		while(it.hasNext())
		{
			Row row = (Row) it.next();
			String parameter = (String) row.get("PARAMETER");
			// For the action "getHAConfigrepl", only parameters ending in "_IP" (such as
			// PRIMARY_IP and SECONDARY_IP) and REPLICATION_INTERVAL pass. Any other action, null
			// included, gets all of them.
			if(!"getHAConfigrepl".equals(action) || parameter.endsWith("_IP") || "REPLICATION_INTERVAL".equals(parameter))
			{
				// A null value is stored as "" because org.json drops keys put with null, and this
				// keeps every parameter present in the answer.
				config.put(parameter.toLowerCase(), row.get("PARAMVALUE") == null ? "" : row.get("PARAMVALUE"));
			}
		}
		return config;
	}

	/**
	 * Maps a submitted key to its HAConfig parameter: "primary_server_IP" becomes "PRIMARY_IP",
	 * "secondary_server_IP" becomes "SECONDARY_IP", and anything else is upper-cased, so
	 * "email_id" becomes "EMAIL_ID".
	 */
	private static String parameterOf(String key)
	{
		switch(key)
		{
			case "primary_server_IP": return "PRIMARY_IP";
			case "secondary_server_IP": return "SECONDARY_IP";
			default: return key.toUpperCase();
		}
	}

	/** Stores the submitted settings when the licence holds the fail-over module; "success" or the reason it failed. */
	public String haSetupProcess(JSONObject settings) throws Exception
	{
		// The licence check comes first, so a refused set-up changes no setting, though it still
		// writes a history entry.
		if(!ServiceDeskUtil.getInstance().isModuleEnabled("Fos"))
		{
			addHistory("setup", "Fail-over set-up refused: the licence does not include it");
			return "The licence does not include the fail-over service";
		}
		// All rows are loaded once and looked up in memory, so each key costs no extra query, and
		// the single update below stores both new and changed rows.
		DataObject config = DataAccessUtil.getInstance().get("HAConfig", (Criteria) null);
		for(String key : settings.keySet())
		{
			String parameter = parameterOf(key);
			Row row = config.getRow("HAConfig", new Criteria(Column.getColumn("HAConfig", "PARAMETER"), parameter, QueryConstants.EQUAL));
			if(row == null)
			{
				row = new Row("HAConfig");
				row.set("PARAMETER", parameter);
				// Values are stored as text, so a submitted number 15 becomes "15".
				row.set("PARAMVALUE", String.valueOf(settings.get(key)));
				config.addRow(row);
			}
			else
			{
				row.set("PARAMVALUE", String.valueOf(settings.get(key)));
				config.updateRow(row);
			}
		}
		// The history entry is written only after the update returns, so a failed save throws
		// before any "saved" entry is logged.
		DataAccessUtil.getInstance().update(config);
		addHistory("setup", "Fail-over settings saved by " + ServiceDeskUtil.getInstance().getUserName());
		return "success";
	}

	private void addHistory(String mode, String message) throws Exception
	{
		// Each entry is its own data object, added at once and independent of any HAConfig update.
		DataObject history = DataAccessUtil.getInstance().constructDataObject();
		Row row = new Row("HAHistory");
		row.set("OPERATIONMODE", mode);
		row.set("MESSAGE", message);
		row.set("CREATEDTIME", System.currentTimeMillis());
		history.addRow(row);
		DataAccessUtil.getInstance().add(history);
	}

	/** The history of the operation mode (all modes for null), in time order ("desc": newest first). */
	public JSONArray getHistoryForModule(String operationMode, String order) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("HAHistory"));
		query.addSelectColumn(Column.getColumn("HAHistory", "*"));
		if(operationMode != null)
		{
			query.setCriteria(new Criteria(Column.getColumn("HAHistory", "OPERATIONMODE"), operationMode, QueryConstants.EQUAL));
		}
		// Ascending by creation time unless order is "desc" in any case; a null order also sorts
		// ascending.
		query.addSortColumn(new SortColumn(Column.getColumn("HAHistory", "CREATEDTIME"), !"desc".equalsIgnoreCase(order)));
		JSONArray history = new JSONArray();
		Iterator it = DataAccessUtil.getInstance().get(query).getRows("HAHistory");
		while(it.hasNext())
		{
			Row row = (Row) it.next();
			history.put(new JSONObject().put("mode", row.get("OPERATIONMODE")).put("message", row.get("MESSAGE")).put("time", row.get("CREATEDTIME")));
		}
		return history;
	}

	/** Sets the replication schedule (FOSSDPSchedule) to run every REPLICATION_INTERVAL minutes. */
	public void updateScheduleTimePeriod() throws Exception
	{
		String interval = getHAConfigValue("REPLICATION_INTERVAL");
		Row schedule = DataAccessUtil.getInstance().get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "FOSSDPSchedule", QueryConstants.EQUAL)).getFirstRow("Schedule");
		// When either the interval or the schedule is missing, the method leaves everything as it
		// is.
		if(interval == null || schedule == null)
		{
			return;
		}
		DataObject periodic = DataAccessUtil.getInstance().get("Periodic", new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"), schedule.get("SCHEDULE_ID"), QueryConstants.EQUAL));
		Row row = periodic.getFirstRow("Periodic");
		if(row != null)
		{
			// The stored text is trimmed before parsing, so "15 " gives 15; text that is not a
			// number makes Integer.valueOf throw.
			row.set("TIME_PERIOD", Integer.valueOf(interval.trim()));
			row.set("UNIT_OF_TIME", "minutes");
			periodic.updateRow(row);
			DataAccessUtil.getInstance().update(periodic);
		}
	}
}
