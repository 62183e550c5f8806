/*
 * Reaches the central server of a distributed setup over HttpURLConnection. getCentralServerURL
 * reads its base address from servicedesk.properties on every call. getRemoteSites fetches one
 * page of the central server's sites as JSON, and testConnection reports the HTTP status of the
 * central server or of a server named in the request. Each call opens and disconnects its own
 * connection.
 */
package com.adventnet.servicedesk.asset.util;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Distributed asset scan: a remote server sends its scans to the central server, whose address
 * is the distributed.central.url setting.
 */
public class ExportImportUtil
{
	private static final Logger LOGGER = Logger.getLogger(ExportImportUtil.class.getName());
	private static final int TIMEOUT = 15000;
	private static ExportImportUtil instance = null;

	public static synchronized ExportImportUtil getInstance()
	{
		if (instance == null) {
			instance = new ExportImportUtil();
		}
		return instance;
	}

	private static String getCentralServerURL() throws Exception
	{
		Properties settings = new Properties();
		try (InputStream in = ExportImportUtil.class.getResourceAsStream("/servicedesk.properties")) {
			if (in != null) {
				settings.load(in);
			}
		}
		String url = settings.getProperty("distributed.central.url", "").trim();
		if ("".equals(url)) {
			throw new IllegalStateException("distributed.central.url is not set");
		}
		return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
	}

	// One page of the central server's sites; the caller's browser and address are passed on
	public JSONObject getRemoteSites(int page, JSONObject paramMap) throws Exception
	{
		// Page 2 gives input_data {"list_info":{"page":2,"row_count":100}}, URL-encoded into the
		// query string.
		String input = new JSONObject().put("list_info", new JSONObject().put("page", page).put("row_count", 100)).toString();
		HttpURLConnection con = (HttpURLConnection) new URL(getCentralServerURL() + "/api/v3/sites?input_data=" + URLEncoder.encode(input, StandardCharsets.UTF_8)).openConnection();
		con.setConnectTimeout(TIMEOUT);
		con.setReadTimeout(TIMEOUT);
		con.setRequestProperty("Accept", "application/json");
		if (paramMap.has("user_agent")) {
			con.setRequestProperty("User-Agent", paramMap.getString("user_agent"));
		}
		if (paramMap.has("ip_address")) {
			con.setRequestProperty("X-Forwarded-For", paramMap.getString("ip_address"));
		}
		// A status of 400 or above reads the error stream, which can be null; a null stream is
		// read as an empty body.
		try (InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream()) {
			String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
			// A body that is not a JSON object, such as an HTML error page, is replaced by
			// {"response_status":{"status_code":N}} carrying the HTTP status.
			return body.trim().startsWith("{") ? new JSONObject(body) : new JSONObject().put("response_status", new JSONObject().put("status_code", con.getResponseCode()));
		}
		finally {
			con.disconnect();
		}
	}

	// HTTP status of the server given by protocol, server_name and port (the central server
	// when none is given); null when it cannot be reached
	public Long testConnection(HttpServletRequest request) throws Exception
	{
		String server = request.getParameter("server_name");
		String url = server == null ? getCentralServerURL() : (request.getParameter("protocol") == null ? "http" : request.getParameter("protocol")) + "://" + server + ":" + request.getParameter("port");
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(url + "/").openConnection();
			con.setConnectTimeout(TIMEOUT);
			con.setReadTimeout(TIMEOUT);
			try {
				// Any status, 404 and 500 included, counts as an answer; only an exception while
				// connecting or reading yields null.
				return (long) con.getResponseCode();
			}
			finally {
				con.disconnect();
			}
		}
		catch (Exception e) {
			LOGGER.log(Level.INFO, "Server {0} not reachable: {1}", new Object[]{url, e.getMessage()});
			return null;
		}
	}
}
