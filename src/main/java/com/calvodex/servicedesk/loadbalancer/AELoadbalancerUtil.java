/*
 * Answers questions about the load-balanced cluster from two sources: settings in the LOADBALANCER
 * category, read through getLoadbalancerConfigValue, and the LoadbalancerServer table, read whole
 * by getServers on each call. This server is the row whose host name matches the local host name,
 * which is how the primary, file-sync and member checks tell it apart from the others. A server
 * counts as alive when its heartbeat is newer than HEARTBEAT_TIMEOUT.
 */
package com.calvodex.servicedesk.loadbalancer;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Several application servers behind a load balancer. The settings are in GlobalConfig (category
 * LOADBALANCER: ENABLED, PAGE_VISIBLE, multicast_address, external_cache_host, external_cache_port,
 * attachment_path, loadbalancer_scheme, ...); the servers in LoadbalancerServer (host, primary or not,
 * last heartbeat, file sync status). Without the load balancer this server is the only, primary one.
 */
public class AELoadbalancerUtil
{
	private static final Logger logger = Logger.getLogger(AELoadbalancerUtil.class.getName());
	private static final AELoadbalancerUtil INSTANCE = new AELoadbalancerUtil();
	private static final long HEARTBEAT_TIMEOUT = TimeUnit.MINUTES.toMillis(2);

	public static AELoadbalancerUtil getInstance()
	{
		return INSTANCE;
	}

	public String getLoadbalancerConfigValue(String name)
	{
		try {
			return GlobalConfigUtil.getInstance().getGlobalConfigValue(name, "LOADBALANCER");
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "Cannot read load balancer setting " + name, e);
			// A read failure gives null, which every flag below treats as off.
			return null;
		}
	}

	public boolean isEnabled()
	{
		return "true".equalsIgnoreCase(getLoadbalancerConfigValue("ENABLED"));
	}

	public boolean isLoadbalancerPageVisible()
	{
		return isEnabled() || "true".equalsIgnoreCase(getLoadbalancerConfigValue("PAGE_VISIBLE"));
	}

	private String getHostName()
	{
		try {
			return InetAddress.getLocalHost().getHostName();
		}
		catch (Exception e) {
			// If the local name cannot be resolved, "localhost" is matched against the table.
			return "localhost";
		}
	}

	private JSONArray getServers()
	{
		JSONArray servers = new JSONArray();
		try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement("SELECT SERVER_ID, HOST_NAME, IS_PRIMARY, LAST_HEARTBEAT, FILE_SYNC_STATUS FROM LoadbalancerServer"); ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				servers.put(new JSONObject().put("id", rs.getLong(1)).put("host", rs.getString(2)).put("is_primary", rs.getBoolean(3))
						.put("last_heartbeat", rs.getLong(4)).put("file_sync_status", rs.getString(5) == null ? "" : rs.getString(5)));
			}
		}
		catch (Exception e) {
			// On a read failure the servers read so far are returned, possibly none, so the checks
			// treat the cluster as empty.
			logger.log(Level.SEVERE, "Cannot read the load balanced servers", e);
		}
		return servers;
	}

	private JSONObject getCurrentServer()
	{
		JSONArray servers = getServers();
		for (int i = 0; i < servers.length(); i++) {
			// Matching ignores case; with several rows for the same host, the first wins.
			if (getHostName().equalsIgnoreCase(servers.getJSONObject(i).getString("host"))) {
				return servers.getJSONObject(i);
			}
		}
		return null;
	}

	/** This server's id in LoadbalancerServer, -1 when it is not listed. */
	public long getCurrentServerID()
	{
		JSONObject server = getCurrentServer();
		return server == null ? -1L : server.getLong("id");
	}

	public boolean isPrimary()
	{
		if (!isEnabled()) {
			// Without the load balancer this server counts as primary; with it, a server missing
			// from the table is not primary.
			return true;
		}
		JSONObject server = getCurrentServer();
		return server != null && server.getBoolean("is_primary");
	}

	private boolean isAlive(JSONObject server)
	{
		// With the two-minute timeout, a heartbeat 90 s old is alive and one 150 s old is not.
		return System.currentTimeMillis() - server.getLong("last_heartbeat") < HEARTBEAT_TIMEOUT;
	}

	/** Whether another server of the cluster has sent its heartbeat lately. */
	public boolean isOtherMembersAliveInMulticasting()
	{
		JSONArray servers = getServers();
		long current = getCurrentServerID();
		for (int i = 0; i < servers.length(); i++) {
			// When this server is not listed its id is -1, so every live server counts as another
			// member.
			if (servers.getJSONObject(i).getLong("id") != current && isAlive(servers.getJSONObject(i))) {
				return true;
			}
		}
		return false;
	}

	public boolean isAnySecondaryServerDown()
	{
		JSONArray servers = getServers();
		for (int i = 0; i < servers.length(); i++) {
			// Only non-primary rows are checked, so a down primary does not count.
			if (!servers.getJSONObject(i).getBoolean("is_primary") && !isAlive(servers.getJSONObject(i))) {
				return true;
			}
		}
		return false;
	}

	/** The multicast address and the servers of the cluster. */
	public JSONObject getClusterDetails()
	{
		String address = getLoadbalancerConfigValue("multicast_address");
		return new JSONObject().put("address", address == null ? "" : address).put("servers", getServers());
	}

	/** Whether the external cache server (external_cache_host, default 127.0.0.1, and external_cache_port) accepts a connection. */
	public boolean isExternalCacheServerRunning()
	{
		String host = getLoadbalancerConfigValue("external_cache_host");
		String port = getLoadbalancerConfigValue("external_cache_port");
		if (port == null || port.trim().isEmpty()) {
			// Without a port no connection is tried; an unparsable port, a refused connection or
			// no answer within 3000 ms also gives false.
			return false;
		}
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(host == null || host.isEmpty() ? "127.0.0.1" : host, Integer.parseInt(port.trim())), 3000);
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}

	/** The shared attachment folder of the cluster cannot be written. */
	public boolean isAttachmentPathDown()
	{
		String path = getLoadbalancerConfigValue("attachment_path");
		// An unset path counts as not down; a set path is down unless it is an existing, writable
		// folder.
		return path != null && !path.isEmpty() && !(new File(path).isDirectory() && new File(path).canWrite());
	}

	public boolean isFileSyncFailed()
	{
		JSONObject server = getCurrentServer();
		// A server missing from the table never reports a sync failure or a sync in progress.
		return server != null && "failed".equals(server.getString("file_sync_status"));
	}

	public boolean isFileSyncInProgress()
	{
		JSONObject server = getCurrentServer();
		return server != null && "in_progress".equals(server.getString("file_sync_status"));
	}

	/** The address users reach the cluster at, kept in the cache as LOADBALANCER_SERVER_URL. */
	public void updateLoadbalanerServerURLInCache(String scheme, String dnsName)
	{
		// An empty or missing scheme gives https.
		String url = (scheme == null || scheme.isEmpty() ? "https" : scheme) + "://" + dnsName;
		CacheUtil.addToCache("LOADBALANCER_SERVER_URL", url, null);
		logger.log(Level.INFO, "Load balancer URL set to {0}", url);
	}
}
