/*
 * Works out where the DC server is and how to reach it, sends HTTP requests to it, and pushes
 * help-desk changes to it. getDCAppURL supplies the base address. fetchRemoteResponse and the
 * host-less fetchRemoteGetResponse add a relative path to that address and hand the request to
 * execute. execute applies headers and timeouts, builds a fresh client for each call and turns any
 * status of 400 or more into a DCAPIException. Site create, rename and delete reach sendCustomer
 * only when isSiteSyncNeeded holds, and deleteFromUEM drains the UEMDeleteQueue table in one POST.
 * Settings from servicedesk.properties are loaded once into the shared static settings by the
 * first getSetting call.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.asset.dc.DCAPIChannel;
import com.calvodex.servicedesk.asset.dc.DCAPIException;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.helpdesk.util.UEMMetaDataUtil;

import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Talks to the DC endpoint-management server: its address (the integration's URL, else the
 * dc.server.url setting), its API key, plain HTTP calls to it, and keeping its sites (customers)
 * in step with the help desk's sites.
 */
public class DCCommonUtil
{
	private static final Logger LOGGER = Logger.getLogger(DCCommonUtil.class.getName());
	/**
	 * Built once when the class loads, from the root directory SDDataManager reports at that
	 * moment.
	 */
	public static final String DC_LICENSE_FILE = SDDataManager.getInstance().getRootDir() + "DC" + File.separator + "license" + File.separator + "DCLicense.xml";
	private static final int DEFAULT_TIMEOUT = 30000;
	private static final long LOG_RETENTION_MILLIS = 7L * 24 * 60 * 60 * 1000;
	private static DCCommonUtil instance = null;
	/**
	 * Filled lazily by getSetting and kept for the life of the class; null means not yet loaded.
	 */
	private static Properties settings = null;

	public static synchronized DCCommonUtil getInstance()
	{
		if (instance == null) {
			instance = new DCCommonUtil();
		}
		return instance;
	}

	/**
	 * The first call loads servicedesk.properties from the classpath. A missing resource leaves
	 * the properties empty and a read failure is only logged; in neither case is loading tried
	 * again, because settings is already non-null. Values are trimmed, and a missing or blank
	 * value gives defaultValue, so " x " yields "x" while "   " yields the default.
	 */
	private static synchronized String getSetting(String key, String defaultValue)
	{
		if (settings == null) {
			settings = new Properties();
			try (InputStream in = DCCommonUtil.class.getResourceAsStream("/servicedesk.properties")) {
				if (in != null) {
					settings.load(in);
				}
			}
			catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Unable to read servicedesk.properties", e);
			}
		}
		String value = settings.getProperty(key);
		return value == null || "".equals(value.trim()) ? defaultValue : value.trim();
	}

	public static boolean isWindows()
	{
		return System.getProperty("os.name").toLowerCase().contains("windows");
	}

	// The integrated server's address, else the configured one; no trailing slash
	public String getDCAppURL() throws Exception
	{
		String url = IntegrationUtil.getInstance().getMEAppURL(DCBundlingUtil.UEM_PRODUCTS);
		if (url == null || "".equals(url.trim())) {
			// Consulted only when the integration has no URL; a blank setting also counts as
			// unset, because getSetting returns the null default for it.
			url = getSetting("dc.server.url", null);
			if (url == null) {
				throw new DCAPIException("No DC server is integrated and dc.server.url is not set", -1L);
			}
		}
		return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
	}

	public String getDCApiKey() throws Exception
	{
		Long serviceId = IntegrationUtil.getInstance().getServiceID(DCBundlingUtil.UEM_PRODUCTS);
		// Gives null rather than throwing when no service is registered for the UEM products;
		// getDCApiKey(true) turns that null into an error.
		return serviceId == null ? null : IntegrationUtil.getInstance().getApiKey(serviceId);
	}

	// With isRequired a missing key is an error
	public String getDCApiKey(boolean isRequired) throws Exception
	{
		String apiKey = getDCApiKey();
		if (isRequired && apiKey == null) {
			throw new DCAPIException("The API key of the DC server is not configured", -1L);
		}
		return apiKey;
	}

	public String getDCPluginOption() throws Exception
	{
		// Returns the stored text, or "false" when none is set; DCPluginUtil compares it to "true"
		// exactly.
		return GlobalConfigUtil.getInstance().getGlobalConfigValue("DC_PLUGIN_MODE", "DESKTOPCENTRAL", "false");
	}

	// "/servlet" + ("action", "add user") gives "/servlet?action=add+user"
	public String addRequestParameter(String url, String name, String value)
	{
		// A null value is sent as an empty value, and a URL that already has a query gets "&":
		// "/c?a=1" with ("b", null) gives "/c?a=1&b=".
		return url + (url.contains("?") ? "&" : "?") + URLEncoder.encode(name, StandardCharsets.UTF_8) + "=" + URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
	}

	// url is relative to the server's address; method is GET, POST, PUT or DELETE
	public String fetchRemoteResponse(String url, HashMap<String, String> headers, StringEntity entity, String method) throws Exception
	{
		String fullUrl = getDCAppURL() + url;
		HttpRequestBase request;
		// Method names are matched ignoring case; null or any other name falls through to GET.
		if ("POST".equalsIgnoreCase(method)) {
			request = new HttpPost(fullUrl);
		}
		else if ("PUT".equalsIgnoreCase(method)) {
			request = new HttpPut(fullUrl);
		}
		else if ("DELETE".equalsIgnoreCase(method)) {
			request = new HttpDelete(fullUrl);
		}
		else {
			request = new HttpGet(fullUrl);
		}
		// GET and DELETE requests take no body here, so the entity is dropped for them;
		// sendCustomer's DELETE therefore reaches the server only through its customerID query
		// parameter.
		if (entity != null && request instanceof HttpEntityEnclosingRequestBase) {
			((HttpEntityEnclosingRequestBase) request).setEntity(entity);
		}
		return execute(request, headers, DEFAULT_TIMEOUT, null);
	}

	public String fetchRemoteGetResponse(String protocol, String host, String port, String url, HashMap<String, String> headers) throws Exception
	{
		return fetchRemoteGetResponse(protocol, host, port, url, headers, 0, null);
	}

	// A timeout of 0 takes the default; no host means the configured server; the failure reason also goes into exactError when given
	public String fetchRemoteGetResponse(String protocol, String host, String port, String url, HashMap<String, String> headers, int timeout, StringBuilder exactError) throws Exception
	{
		String base = host == null ? getDCAppURL() : protocol + "://" + host + ":" + port;
		return execute(new HttpGet(base + url), headers, timeout > 0 ? timeout : DEFAULT_TIMEOUT, exactError);
	}

	/**
	 * Every call builds and closes its own HttpClient, so no connection is kept between calls.
	 */
	private String execute(HttpRequestBase request, Map<String, String> headers, int timeout, StringBuilder exactError) throws Exception
	{
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				// setHeader replaces any header of the same name, so one value per name is sent.
				request.setHeader(header.getKey(), header.getValue());
			}
		}
		// The same timeout, in milliseconds, bounds both connecting and each wait for data.
		request.setConfig(RequestConfig.custom().setConnectTimeout(timeout).setSocketTimeout(timeout).build());
		HttpClientBuilder builder = HttpClientBuilder.create();
		if ("https".equalsIgnoreCase(request.getURI().getScheme())) {
			// HTTPS clients get their SSL set-up from DCAPIChannel; plain HTTP skips it.
			DCAPIChannel.getInstance().setSSLHandshakeToHttpClient(builder, "DCAPIChannel");
		}
		try (CloseableHttpClient client = builder.build()) {
			HttpResponse response = client.execute(request);
			// The body is read before the status check and is discarded on an error status; a
			// response without an entity yields an empty string.
			String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
			int status = response.getStatusLine().getStatusCode();
			if (status >= 400) {
				// The status becomes the exception's code: a 404 on /dcapi/customers raises "The
				// DC server answered 404 for /dcapi/customers" with code 404.
				throw new DCAPIException("The DC server answered " + status + " for " + request.getURI().getPath(), (long) status);
			}
			return body;
		}
		catch (Exception e) {
			// This catch also receives the DCAPIException thrown above, so exactError gets
			// error-status messages as well as connection failures.
			if (exactError != null) {
				exactError.append(e.getMessage());
			}
			// A refused or failed connection is thrown as it is, so callers can tell "not reachable" from an error answer
			throw e;
		}
	}

	public Document createDocument(String xml) throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// With DOCTYPE declarations disallowed, any input that contains one fails to parse with an
		// exception.
		factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	public boolean isValidJSONObject(String value)
	{
		// Any parse failure yields false instead of an exception; the parsed object is thrown
		// away.
		try {
			new JSONObject(value);
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}

	public boolean isValidJSONArray(String value)
	{
		// Same test as isValidJSONObject but for an array: "[1,2]" gives true, while "{}" gives
		// false.
		try {
			new JSONArray(value);
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}

	// The build the DC server reports now (else the one of the last contact) must be one this help desk works with
	public boolean checkDCBuildCompatability() throws Exception
	{
		// The live product meta is fetched with the current API key; a null reply, or one without
		// buildNumber, falls back to the build stored at the last contact.
		JSONObject productMeta = DCAPIChannel.getInstance().getProductMeta(getDCApiKey());
		if (productMeta != null && productMeta.has("buildNumber")) {
			// The reported build is stored first, so the fallback path can use it the next time
			// the server does not answer.
			UEMMetaDataUtil.setBuildNumber(productMeta.optInt("buildNumber"));
			return checkDCBuildCompatability(productMeta);
		}
		boolean compatible = UEMMetaDataUtil.isUEMCompatible();
		// Both paths record the outcome in the IS_DC_COMPATIBLE parameter.
		DCBundlingUtil.getInstance().setDCParameter("IS_DC_COMPATIBLE", String.valueOf(compatible));
		return compatible;
	}

	public boolean checkDCBuildCompatability(JSONObject productMeta) throws Exception
	{
		// optInt gives 0 for a missing or non-numeric buildNumber, so such meta counts as
		// incompatible unless the required build is 0 or less. A build of 110400 against a
		// required 110500 gives false and logs a warning.
		boolean compatible = productMeta.optInt("buildNumber") >= UEMMetaDataUtil.getCompatibleBuildNumber();
		DCBundlingUtil.getInstance().setDCParameter("IS_DC_COMPATIBLE", String.valueOf(compatible));
		if (!compatible) {
			LOGGER.log(Level.WARNING, "DC build {0} is older than the supported build {1}", new Object[]{productMeta.optString("buildNumber"), UEMMetaDataUtil.getCompatibleBuildNumber()});
		}
		return compatible;
	}

	// Assets deleted here that came from DC are removed there too; the queue is then cleared
	public void deleteFromUEM(String apiKey) throws Exception
	{
		DataObject queueDO = DataAccessUtil.getInstance().get("UEMDeleteQueue", (Criteria) null);
		// An empty queue returns before any request is made.
		if (!queueDO.containsTable("UEMDeleteQueue")) {
			return;
		}
		JSONArray ids = new JSONArray();
		for (Iterator it = queueDO.getRows("UEMDeleteQueue"); it.hasNext();) {
			ids.put(((Row) it.next()).get("DCRESOURCEID"));
		}
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Authorization", apiKey);
		headers.put("Content-Type", "application/json");
		// All queued ids go in one POST body such as {"resourceIds":[101,102]}. If the call
		// throws, nothing below runs and the queue keeps its rows for the next attempt.
		fetchRemoteResponse("/dcapi/inventory/computers/remove", headers, new StringEntity(new JSONObject().put("resourceIds", ids).toString(), StandardCharsets.UTF_8), "POST");
		// Only the ids that were sent are removed, so rows queued while the request was running
		// stay queued.
		DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("UEMDeleteQueue", "DCRESOURCEID"), toLongArray(ids), QueryConstants.IN));
	}

	private static Long[] toLongArray(JSONArray ids)
	{
		Long[] values = new Long[ids.length()];
		for (int i = 0; i < values.length; i++) {
			// getLong throws for an id that is not numeric.
			values[i] = ids.getLong(i);
		}
		return values;
	}

	// With two-way sync on, every site is sent to the DC server as a customer
	public void handleTwoWaySync() throws Exception
	{
		// The parameter must be exactly "true"; null or any other text skips the sync.
		if (!"true".equals(DCBundlingUtil.getInstance().getDCParameter("IS_TWO_WAY_SYNC_ENABLED"))) {
			return;
		}
		DataObject siteDO = DataAccessUtil.getInstance().get("SDOrganization", (Criteria) null);
		if (siteDO.containsTable("SDOrganization")) {
			for (Iterator it = siteDO.getRows("SDOrganization"); it.hasNext();) {
				Row site = (Row) it.next();
				// Each site goes through syncronizeSiteToDC, and sendCustomer only logs send
				// failures, so one failing site does not stop the loop.
				syncronizeSiteToDC((String) site.get("NAME"), (Long) site.get("ORG_ID"));
			}
		}
	}

	// DC call logs older than a week are removed
	public void deleteOldLogFiles()
	{
		// listFiles returns null when the directory does not exist, hence the null check.
		File[] logs = new File(SDDataManager.getInstance().getRootDir() + "logs" + File.separator + "dc").listFiles();
		if (logs != null) {
			for (File log : logs) {
				// Only plain files are removed, judged by last-modified time: a file last touched
				// 8 days ago goes and one touched 6 days ago stays. A failed delete is only
				// logged.
				if (log.isFile() && System.currentTimeMillis() - log.lastModified() > LOG_RETENTION_MILLIS && !log.delete()) {
					LOGGER.log(Level.WARNING, "Unable to delete {0}", log.getPath());
				}
			}
		}
	}

	// After the integration is removed nothing is left pending for the old server
	public void handleRemoveIntegration() throws Exception
	{
		DCBundlingUtil.getInstance().setDCParameter("IS_DC_COMPATIBLE", "false");
		DCBundlingUtil.getInstance().setDCParameter("IS_TWO_WAY_SYNC_ENABLED", "false");
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("DC_PLUGIN_MODE", "DESKTOPCENTRAL", "false");
		DataObject queueDO = DataAccessUtil.getInstance().get("UEMDeleteQueue", (Criteria) null);
		// Queued deletions are dropped row by row without being sent to the old server.
		for (Iterator it = queueDO.getRows("UEMDeleteQueue"); it.hasNext();) {
			DataAccessUtil.getInstance().delete((Row) it.next());
		}
	}

	// The server at protocol://host:port is the one now configured
	public boolean isSameUEMConfiguration(String protocol, String host, String port) throws Exception
	{
		URL url = new URL(getDCAppURL());
		int configuredPort = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
		// The port is compared as text, so "443" matches but "0443" does not; protocol and host
		// ignore case.
		return url.getProtocol().equalsIgnoreCase(protocol) && url.getHost().equalsIgnoreCase(host) && String.valueOf(configuredPort).equals(port);
	}

	// Sites are DC customers; only an integrated MSP desk keeps them
	public void syncronizeSiteToDC(String siteName, Long siteId) throws Exception
	{
		if (isSiteSyncNeeded()) {
			// The site id doubles as the DC customer id.
			sendCustomer(new JSONObject().put("customerName", siteName).put("customerID", siteId), "POST");
		}
	}

	public void updateSitesToDC(String siteName, String oldSiteName, Long siteId) throws Exception
	{
		// A save that keeps the same name sends nothing.
		if (isSiteSyncNeeded() && !siteName.equals(oldSiteName)) {
			sendCustomer(new JSONObject().put("customerName", siteName).put("oldCustomerName", oldSiteName).put("customerID", siteId), "PUT");
		}
	}

	// A deleted site's customer is removed from the DC server too
	public void deleteMappingDetailsToDC(Long accountId, Long siteId) throws Exception
	{
		if (isSiteSyncNeeded()) {
			sendCustomer(new JSONObject().put("customerID", siteId).put("accountID", accountId), "DELETE");
		}
	}

	private boolean isSiteSyncNeeded() throws Exception
	{
		// Both an MSP licence and a live UEM integration are needed; otherwise site changes stay
		// local.
		return ServiceDeskUtil.isMSPLicense() && IntegrationUtil.getInstance().isMEAppIntegrated(DCBundlingUtil.UEM_PRODUCTS);
	}

	/**
	 * Exceptions are logged and never thrown, so a site change in the help desk succeeds even when
	 * the DC server cannot be reached.
	 */
	private void sendCustomer(JSONObject customer, String method)
	{
		try {
			HashMap<String, String> headers = new HashMap<String, String>();
			// The raw API key is the whole Authorization value, with no scheme prefix.
			headers.put("Authorization", getDCApiKey());
			headers.put("Content-Type", "application/json");
			String url = "DELETE".equals(method) ? addRequestParameter("/dcapi/customers", "customerID", customer.optString("customerID")) : "/dcapi/customers";
			fetchRemoteResponse(url, headers, new StringEntity(customer.toString(), StandardCharsets.UTF_8), method);
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Site " + customer.optString("customerName") + " not sent to the DC server", e);
		}
	}
}
