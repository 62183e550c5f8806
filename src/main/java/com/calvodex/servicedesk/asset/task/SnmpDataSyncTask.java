/*
 * Fetches a JSON list of SNMP OID definitions from a central server and inserts into OIDType each
 * OID this database does not yet hold. For each one it resolves the product type and manufacturer
 * names to local ComponentType and VendorDefinition ids, and finds or creates the matching SNMP
 * inventory type. The task engine calls executeTask, which runs syncSNMPCentralData and only logs
 * a failure; the central URL is read from servicedesk.properties on every run. A completed run
 * stamps the Last_SNMP_SYNC global setting with the current time, and getNextScheduleForSNMPSync
 * reports when the named schedule fires next.
 */
package com.calvodex.servicedesk.asset.task;

import java.io.InputStream;
import java.sql.Timestamp;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.servicedesk.setup.util.SnmpConfigurationUtil;

/**
 * Pulls the SNMP device definitions (OID types with their product type and manufacturer) from the
 * central server whose address is in the settings (snmp.central.server.url) and adds the ones
 * this server lacks. Runs on the SnmpDataSyncSchedule and on demand.
 */
public class SnmpDataSyncTask implements Task
{
	private static final Logger logger = Logger.getLogger(SnmpDataSyncTask.class.getName());
	/**
	 * Name of the Schedule row that getNextScheduleForSNMPSync queries; it must equal the name the
	 * schedule is registered under.
	 */
	private static final String SCHEDULE_NAME = "SnmpDataSyncSchedule";

	/**
	 * Any exception from the sync is logged at WARNING with its message only and is not rethrown,
	 * so the task engine never sees a failed run and no stack trace is kept.
	 */
	@Override
	public void executeTask(TaskContext taskContext) throws TaskExecutionException
	{
		try {
			syncSNMPCentralData();
		}
		catch (Exception ex) {
			logger.log(Level.WARNING, "SNMP data sync failed : {0}", ex.getMessage());
		}
	}

	/**
	 * Empty, so a stop request does not interrupt a sync that is already running.
	 */
	@Override
	public void stopTask() throws TaskExecutionException
	{
	}

	/**
	 * Can also be called directly for an on-demand run; unlike executeTask, it lets every failure
	 * reach the caller.
	 */
	public void syncSNMPCentralData() throws Exception
	{
		String url = getCentralServerURL();
		JSONArray oidTypes;
		// The client is closed when the block ends, after the body has already been read into
		// oidTypes.
		try (CloseableHttpClient client = HttpClients.createDefault()) {
			HttpResponse response = client.execute(new HttpGet(url));
			// Any status other than 200 aborts the whole run before the database is touched.
			if (response.getStatusLine().getStatusCode() != 200) {
				throw new Exception("Unable to connect the central server : HTTP " + response.getStatusLine().getStatusCode());
			}
			// The body must be a JSON object with an oid_types array; otherwise org.json throws a
			// JSONException, which is not an IOException and so reaches the caller unwrapped.
			oidTypes = new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8")).getJSONArray("oid_types");
		}
		catch (java.io.IOException ex) {
			// Network failures are rewrapped with the same message prefix as the status check, and
			// the cause is kept.
			throw new Exception("Unable to connect the central server : " + ex.getMessage(), ex);
		}
		// Counts only rows actually inserted, so the final log reads e.g. 3 of 40 when the other
		// 37 were already present or were skipped.
		int added = 0;
		for (int i = 0; i < oidTypes.length(); i++) {
			JSONObject oidType = oidTypes.getJSONObject(i);
			// Every entry must carry an oid string; a missing one throws and ends the run, with
			// earlier entries already inserted.
			String oid = oidType.getString("oid");
			// An OID already in OIDType is left as it is, so re-running the sync never adds a row
			// twice and never changes existing mappings.
			if (DataAccessUtil.getInstance().get("OIDType", new Criteria(Column.getColumn("OIDType", "OID"), oid, QueryConstants.EQUAL)).containsTable("OIDType")) {
				continue;
			}
			// Names are resolved to local ids by getId; a name with no local row gives null.
			Long productTypeId = getId("ComponentType", "COMPONENTTYPEID", "COMPONENTTYPENAME", oidType.optString("product_type"));
			Long vendorId = getId("VendorDefinition", "VENDORID", "NAME", oidType.optString("manufacturer"));
			// Entries whose product type or manufacturer is unknown here are logged and skipped,
			// not created.
			if (productTypeId == null || vendorId == null) {
				logger.log(Level.INFO, "SNMP data sync : skipped OID {0}, unknown product type or manufacturer", oid);
				continue;
			}
			// There is one inventory type per product type and manufacturer pair: the first OID of
			// a new pair creates it, and later OIDs of the same pair reuse it.
			Long invTypeId = SnmpConfigurationUtil.getInstance().getSnmpInventoryTypeId(productTypeId, vendorId);
			if (invTypeId == null) {
				invTypeId = SnmpConfigurationUtil.getInstance().addSnmpInvType(productTypeId, vendorId);
			}
			Row row = new Row("OIDType");
			row.set("OID", oid);
			row.set("COMPONENTTYPEID", productTypeId);
			row.set("VENDORID", vendorId);
			row.set("SNMPINVENTORYTYPEID", invTypeId);
			// Each OID is inserted in its own data object, so a failure later in the loop does not
			// undo rows already added.
			DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
			dObj.addRow(row);
			DataAccessUtil.getInstance().add(dObj);
			added++;
		}
		// Reached only when the loop finishes, so a failed run leaves the previous sync time in
		// place.
		GlobalConfigUtil.getInstance().updateGlobalConfigValue("Last_SNMP_SYNC", "SNMP_SYNC", String.valueOf(System.currentTimeMillis()));
		logger.log(Level.INFO, "SNMP data sync : {0} of {1} OID type(s) added", new Object[]{added, oidTypes.length()});
	}

	/** Next run of the SNMP sync schedule: {"next_schedule_time": millis} ({} when not scheduled). */
	public static JSONObject getNextScheduleForSNMPSync() throws Exception
	{
		JSONObject details = new JSONObject();
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("Schedule"));
		sq.addSelectColumn(Column.getColumn("Schedule", "*"));
		sq.addSelectColumn(Column.getColumn("Task_Input", "*"));
		// Left join: a schedule without a Task_Input row still matches, but then no next time is
		// reported.
		sq.addJoin(new Join("Schedule", "Task_Input", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.LEFT_JOIN));
		sq.setCriteria(new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), SCHEDULE_NAME, QueryConstants.EQUAL));
		DataObject dObj = DataAccessUtil.getInstance().get(sq);
		// No matching schedule, no task input or a null SCHEDULE_TIME all give an empty object.
		if (dObj.containsTable("Task_Input")) {
			Timestamp time = (Timestamp) dObj.getFirstRow("Task_Input").get("SCHEDULE_TIME");
			if (time != null) {
				// Reported as epoch milliseconds.
				details.put("next_schedule_time", time.getTime());
			}
		}
		return details;
	}

	/**
	 * Looks a name up in the given table and returns the id column of the first match, or null
	 * when nothing matches; the query has no ordering, so when several rows share a name the
	 * chosen one is not fixed.
	 */
	private Long getId(String table, String idColumn, String nameColumn, String name) throws Exception
	{
		DataObject dObj = DataAccessUtil.getInstance().get(table, new Criteria(Column.getColumn(table, nameColumn), name, QueryConstants.EQUAL, false));
		return dObj.containsTable(table) ? (Long) dObj.getFirstRow(table).get(idColumn) : null;
	}

	private static String getCentralServerURL() throws Exception
	{
		Properties props = new Properties();
		// The file is read from the classpath on every call; a missing file leaves props empty and
		// leads to the unset error below.
		try (InputStream in = SnmpDataSyncTask.class.getClassLoader().getResourceAsStream("servicedesk.properties")) {
			if (in != null) {
				props.load(in);
			}
		}
		String url = props.getProperty("snmp.central.server.url");
		if (url == null) {
			throw new Exception("Unable to connect the central server : snmp.central.server.url is not set");
		}
		return url;
	}
}
