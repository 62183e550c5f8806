/*
 * Tests a monitoring server's information service with a one-row query over HTTPS using Basic
 * authentication. It keeps the server's connection and schedule settings as the single row of
 * SolarwindsServerDetails, with the password encrypted through CryptoUtil. testSSLAndSave writes
 * only after the test passes, removeServerDetails deletes the row, and getServerDetails returns it
 * without the password. Saves and removals are written to the system log together with the client
 * address taken from the request parameters.
 */
package com.calvodex.servicedesk.asset.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;

/**
 * The Solarwinds (Orion) server the Solarwinds connector reads nodes from: test the connection
 * over its information service (HTTPS, port 17778) and keep, show or remove its details.
 */
public class SolarwindsUtil
{
	private static final Logger logger = Logger.getLogger(SolarwindsUtil.class.getName());
	private static final String TABLE = "SolarwindsServerDetails";
	/**
	 * Asks for at most one node id, so the test proves the credentials and the service without
	 * fetching much data.
	 */
	private static final String TEST_QUERY = "SELECT TOP 1 NodeID FROM Orion.Nodes";

	/** Tests the given server and saves it when the test passes; {"status":"Success"} or {"status":"Failure","msg":..}. */
	public JSONObject testSSLAndSave(JSONObject details, JSONObject paramMap) throws Exception
	{
		JSONObject result = new JSONObject();
		String serverName = details.optString("SERVER_NAME", null);
		String userName = details.optString("USER_NAME", null);
		// The table is treated as holding one server, so its first row, if any, is the one being
		// edited.
		Row existing = getServerRow();
		String password = details.optString("PASSWORD", null);
		// A request without a password reuses the stored one, so editing other fields does not
		// require retyping it; with nothing stored, it stays null and the check below fails.
		if (password == null && existing != null) {
			password = CryptoUtil.decrypt((String) existing.get("PASSWORD"));
		}
		// A blank server name fails, but the user name and password are only checked for presence.
		if (serverName == null || serverName.trim().isEmpty() || userName == null || password == null) {
			return result.put("status", "Failure").put("msg", "Server name, user name and password are required");
		}
		// Nothing is written when the test fails, so a saved row always held credentials that
		// worked at save time.
		String error = testConnection(serverName.trim(), userName, password);
		if (error != null) {
			return result.put("status", "Failure").put("msg", error);
		}
		// For an edit, the table is read again and its first row is updated in place; for a new
		// server, a fresh row is added.
		DataObject dObj = existing == null ? DataAccessUtil.getInstance().constructDataObject() : DataAccessUtil.getInstance().get(TABLE, (Criteria) null);
		Row row = existing == null ? new Row(TABLE) : dObj.getFirstRow(TABLE);
		row.set("SERVER_NAME", serverName.trim());
		row.set("USER_NAME", userName);
		// The password is encrypted again on every save, including a reused one.
		row.set("PASSWORD", CryptoUtil.encrypt(password));
		row.set("START_DATE", details.optString("start_date", null));
		row.set("REPEAT_FREQ", details.optString("repeat_freq", null));
		// Only the string true, in any case, enables the schedule; a missing flag means disabled.
		row.set("IS_SCHEDULE_ENABLED", Boolean.parseBoolean(details.optString("isCheckBoxEnable", "false")));
		if (existing == null) {
			dObj.addRow(row);
			DataAccessUtil.getInstance().add(dObj);
		}
		else {
			dObj.updateRow(row);
			DataAccessUtil.getInstance().update(dObj);
		}
		// Logged with the trimmed name, plus the client's address when the request carried one.
		ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Solarwinds", "Solarwinds server " + serverName.trim() + " saved" + clientInfo(paramMap), "", 2, 3);
		return result.put("status", "Success");
	}

	/** Removes the saved server; "Success", or the reason nothing was removed. */
	public String removeServerDetails(JSONObject paramMap) throws Exception
	{
		Row existing = getServerRow();
		if (existing == null) {
			return "No Solarwinds server is configured";
		}
		// Deletes by the stored row's SERVERID, so only that one server is removed.
		DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn(TABLE, "SERVERID"), existing.get("SERVERID"), QueryConstants.EQUAL));
		ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Solarwinds", "Solarwinds server " + existing.get("SERVER_NAME") + " removed" + clientInfo(paramMap), "", 2, 3);
		return "Success";
	}

	/** The saved server without its password; {"configured":false} when none. */
	public JSONObject getServerDetails() throws Exception
	{
		JSONObject json = new JSONObject();
		Row row = getServerRow();
		json.put("configured", row != null);
		if (row != null) {
			json.put("serverName", row.get("SERVER_NAME"));
			json.put("userName", row.get("USER_NAME"));
			// A null date or frequency is written as JSON null, so the key is always present in
			// the answer.
			json.put("startDate", row.get("START_DATE") == null ? JSONObject.NULL : row.get("START_DATE"));
			json.put("repeatFreq", row.get("REPEAT_FREQ") == null ? JSONObject.NULL : row.get("REPEAT_FREQ"));
			// Only a stored Boolean true counts as enabled.
			json.put("isCheckBoxEnable", Boolean.TRUE.equals(row.get("IS_SCHEDULE_ENABLED")));
		}
		return json;
	}

	private Row getServerRow() throws Exception
	{
		DataObject dObj = DataAccessUtil.getInstance().get(TABLE, (Criteria) null);
		// Reads the whole table and returns its first row, or null when the table is empty.
		return dObj.containsTable(TABLE) ? dObj.getFirstRow(TABLE) : null;
	}

	/** null when the information service answers the test query, else the reason. */
	private String testConnection(String serverName, String userName, String password)
	{
		// The query text is URL-encoded; the server name is placed into the URL as given.
		String url = "https://" + serverName + ":17778/SolarWinds/InformationService/v3/Json/Query?query=" + URLEncoder.encode(TEST_QUERY, StandardCharsets.UTF_8);
		// Allows 15 seconds to connect and 30 seconds waiting for data, so an unreachable server
		// fails the test instead of holding the request.
		RequestConfig config = RequestConfig.custom().setConnectTimeout(15000).setSocketTimeout(30000).build();
		try (CloseableHttpClient client = HttpClients.custom().setDefaultRequestConfig(config).build()) {
			HttpGet get = new HttpGet(url);
			get.setHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString((userName + ":" + password).getBytes(StandardCharsets.UTF_8)));
			HttpResponse response = client.execute(get);
			int code = response.getStatusLine().getStatusCode();
			String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity());
			// Success needs both status 200 and a body that starts like a JSON object.
			if (code == 200 && body.trim().startsWith("{")) {
				return null;
			}
			// 401 and 403 are reported as bad credentials; any other status is reported with its
			// code.
			return code == 401 || code == 403 ? "Invalid user name or password" : "Solarwinds server answered HTTP " + code;
		}
		catch (javax.net.ssl.SSLException ex) {
			// TLS handshake and certificate failures get their own message, distinct from other
			// connection errors.
			logger.log(Level.INFO, "SSL failure with Solarwinds server {0} : {1}", new Object[]{serverName, ex.getMessage()});
			return "SSL connection failed : " + ex.getMessage();
		}
		catch (Exception ex) {
			// Every other failure, such as an unknown host or a timeout, is reported as
			// unreachable and is never thrown.
			logger.log(Level.INFO, "Solarwinds server {0} not reachable : {1}", new Object[]{serverName, ex.getMessage()});
			return "Unable to reach the Solarwinds server : " + ex.getMessage();
		}
	}

	private String clientInfo(JSONObject paramMap)
	{
		if (paramMap == null) {
			return "";
		}
		// Either key spelling is accepted, ip_Address first; with neither, no address is appended.
		String ip = paramMap.optString("ip_Address", paramMap.optString("ip_address", ""));
		return ip.isEmpty() ? "" : " from " + ip;
	}
}
