/*
 * Groups shared helpers used through one instance or through static methods. File readers return
 * UTF-8 text or parse it as org.json objects. Entity flags are stored in and read from
 * GlobalConfig under keys of the form entity.subEntity.name. Outgoing calls take a loosely typed
 * details map and can go two ways: HttpURLConnection through getResponseAsConnection and
 * getResponseFromConnection, or the shared HttpClient through getResponseAsHttpConnection. Both
 * ways apply headers with the same forEachHeader rules.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Small shared helpers: reading configuration files, value checks, per-entity configuration flags
 * (GlobalConfig category EntityConfiguration) and outgoing HTTP calls described by a map of connection
 * details (url, requestType, headers, content, Content-Type, authorization, accessToken).
 */
public class CommonUtil
{
	private static final Logger logger = Logger.getLogger(CommonUtil.class.getName());
	private static final CommonUtil INSTANCE = new CommonUtil();
	/**
	 * One client is built once and shared by every call. It follows the JVM's proxy and TLS system
	 * properties and keeps no cookie store, so no cookies carry over between callers.
	 */
	private static final CloseableHttpClient HTTP_CLIENT = HttpClients.custom().useSystemProperties().disableCookieManagement().build();

	public static CommonUtil getInstance()
	{
		return INSTANCE;
	}

	public String readFile(String filePath) throws Exception
	{
		return readFile(filePath, true);
	}

	/** The file's text (UTF-8); without keepNewLines the lines are joined with nothing between them. */
	public String readFile(String filePath, boolean keepNewLines) throws Exception
	{
		// readAllLines strips line endings, so CRLF becomes LF and a final newline is dropped; for
		// example "a\r\nb\n" becomes "a\nb".
		List<String> lines = Files.readAllLines(new File(filePath).toPath(), StandardCharsets.UTF_8);
		return String.join(keepNewLines ? "\n" : "", lines);
	}

	/** The file's JSON object; null when there is no such file. */
	public JSONObject readJSONFile(String filePath) throws Exception
	{
		// The isFile check turns a missing file into null, whereas readJSONArrayFile throws for a
		// missing file.
		return new File(filePath).isFile() ? new JSONObject(readFile(filePath)) : null;
	}

	public JSONArray readJSONArrayFile(String filePath) throws Exception
	{
		return new JSONArray(readFile(filePath));
	}

	/** Whether the file exists directly inside the directory (a name that leaves the directory does not count). */
	public boolean isFileExist(String fileName, String directory) throws Exception
	{
		File dir = new File(directory).getCanonicalFile();
		// Canonical paths resolve ".." and symlinks. For example, "../x.json" resolves outside the
		// directory and "sub/x.json" has sub as its parent, so both give false.
		File file = new File(dir, fileName).getCanonicalFile();
		return file.isFile() && dir.equals(file.getParentFile());
	}

	/** A flag of a sub entity of an entity, e.g. include_nonoperational_hours of base_task worklogs. */
	public boolean isConfigSupported(String configName, String entity, String subEntity) throws Exception
	{
		// parseBoolean yields false for a missing value or any text other than "true" in any case,
		// so an unset flag reads as false.
		return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue(entity + "." + subEntity + "." + configName, "EntityConfiguration"));
	}

	/** Stores the worklog flags (non-operational hours, start/end time filled from time spent) of the entities. */
	public void updateEntityConfiguration(String[] entities, boolean includeNonOperationalHours, Boolean autoFillStartEndTime) throws Exception
	{
		for (String entity : entities) {
			GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(entity + ".worklogs.include_nonoperational_hours", "EntityConfiguration", String.valueOf(includeNonOperationalHours));
			// A null autoFillStartEndTime is stored as "false".
			GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(entity + ".worklogs.autofill_startend_time", "EntityConfiguration", String.valueOf(Boolean.TRUE.equals(autoFillStartEndTime)));
		}
	}

	/**
	 * Headers are applied in this order: entries of "headers" (a JSONObject or a Map), then
	 * Content-Type, then Authorization. Both setters replace a same-named header, so the later
	 * values win. An explicit "authorization" takes precedence over "accessToken", which is sent
	 * as a Bearer value.
	 */
	private static void forEachHeader(Map details, java.util.function.BiConsumer<String, String> setter)
	{
		Object headers = details.get("headers");
		if (headers instanceof JSONObject) {
			for (String key : ((JSONObject) headers).keySet()) {
				setter.accept(key, String.valueOf(((JSONObject) headers).get(key)));
			}
		}
		else if (headers instanceof Map) {
			for (Object key : ((Map) headers).keySet()) {
				setter.accept(String.valueOf(key), String.valueOf(((Map) headers).get(key)));
			}
		}
		if (details.get("Content-Type") != null) {
			setter.accept("Content-Type", String.valueOf(details.get("Content-Type")));
		}
		if (details.get("authorization") != null) {
			setter.accept("Authorization", String.valueOf(details.get("authorization")));
		}
		else if (details.get("accessToken") != null) {
			setter.accept("Authorization", "Bearer " + details.get("accessToken"));
		}
	}

	/** Opens and sends the request of the connection details with HttpURLConnection; the caller reads and closes it. */
	public HttpURLConnection getResponseAsConnection(Map connectionDetails, boolean isHttps) throws Exception
	{
		HttpURLConnection connection = (HttpURLConnection) new URL((String) connectionDetails.get("url")).openConnection();
		// When no requestType is given the method defaults to GET, and names are upper-cased, so
		// "post" works.
		String method = connectionDetails.get("requestType") == null ? "GET" : String.valueOf(connectionDetails.get("requestType")).toUpperCase();
		connection.setRequestMethod(method);
		// The connect timeout is 30 seconds and the read timeout is 60 seconds.
		connection.setConnectTimeout(30000);
		connection.setReadTimeout(60000);
		forEachHeader(connectionDetails, connection::setRequestProperty);
		Object content = connectionDetails.get("content");
		// A body is never written for GET. Getting the output stream commits the request, so
		// headers must be set before this point.
		if (content != null && !"GET".equals(method)) {
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(String.valueOf(content).getBytes(StandardCharsets.UTF_8));
			}
		}
		return connection;
	}

	/** The body of the connection's reply, the error body for an error status. */
	public String getResponseFromConnection(HttpURLConnection connection) throws Exception
	{
		// Statuses of 400 and above are read from the error stream, which can be null, and that
		// case gives "".
		InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
		if (in == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				sb.append(line).append('\n');
			}
		}
		// Each line gets a '\n' appended, and trim removes the final one along with any
		// surrounding whitespace.
		return sb.toString().trim();
	}

	/** Sends the request with HttpClient (which also does PATCH); the caller closes the reply. */
	public CloseableHttpResponse getResponseAsHttpConnection(Map connectionDetails, boolean isHttps) throws Exception
	{
		String method = connectionDetails.get("requestType") == null ? "GET" : String.valueOf(connectionDetails.get("requestType")).toUpperCase();
		// RequestBuilder accepts any method name, including PATCH, which HttpURLConnection
		// refuses.
		RequestBuilder builder = RequestBuilder.create(method).setUri((String) connectionDetails.get("url"));
		forEachHeader(connectionDetails, builder::setHeader);
		// Unlike getResponseAsConnection, this path attaches the body for every method, GET
		// included.
		if (connectionDetails.get("content") != null) {
			builder.setEntity(new StringEntity(String.valueOf(connectionDetails.get("content")), StandardCharsets.UTF_8));
		}
		CloseableHttpClient client = HTTP_CLIENT;
		// The shared client is not closed here. The caller must close the response to release its
		// connection.
		return client.execute(builder.build());
	}

	/** The reply body of the request sent with HttpClient. */
	public Object getResponse(Map connectionDetails) throws Exception
	{
		// The response is always closed by try-with-resources, even when reading the body fails.
		try (CloseableHttpResponse response = getResponseAsHttpConnection(connectionDetails, Boolean.TRUE.equals(connectionDetails.get("ishttps")))) {
			return response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
		}
	}

	/** The reply body of the request sent with HttpURLConnection. */
	public Object getResponseObject(Map connectionDetails) throws Exception
	{
		HttpURLConnection connection = getResponseAsConnection(connectionDetails, Boolean.TRUE.equals(connectionDetails.get("ishttps")));
		try {
			return getResponseFromConnection(connection);
		}
		finally {
			// disconnect runs in finally, so the connection is dropped even when reading throws.
			connection.disconnect();
		}
	}

	public String getResponseObjectFromURL(String url, String method, String content) throws Exception
	{
		Map<String, Object> details = new java.util.HashMap<String, Object>();
		details.put("url", url);
		details.put("requestType", method);
		details.put("content", content);
		// The content is sent as given, with a form-encoded type; no encoding is applied here.
		details.put("Content-Type", "application/x-www-form-urlencoded");
		return (String) getResponseObject(details);
	}

	public static boolean isEmpty(String value)
	{
		// Strings that hold only whitespace count as empty.
		return value == null || value.trim().isEmpty();
	}

	public static boolean isValid(Object value)
	{
		// Rejects null, blank strings and JSONObject.NULL; every other object passes, empty
		// collections included.
		return value != null && !(value instanceof String && ((String) value).trim().isEmpty()) && !JSONObject.NULL.equals(value);
	}

	public static boolean isValidLong(Long value)
	{
		// Zero and negative numbers count as invalid.
		return value != null && value > 0;
	}

	public static boolean isValidBoolean(Boolean value)
	{
		return Boolean.TRUE.equals(value);
	}

	public static boolean getBooleanValue(Object value)
	{
		// Values that are not Boolean are parsed from their text, so "TRUE" gives true, while
		// "yes" and null give false.
		return value instanceof Boolean ? (Boolean) value : value != null && Boolean.parseBoolean(value.toString());
	}

	public static boolean isValidCollection(Collection collection)
	{
		return collection != null && !collection.isEmpty();
	}

	public static boolean isValidSet(Set set)
	{
		return isValidCollection(set);
	}

	public static boolean isValidMap(Map map)
	{
		return map != null && !map.isEmpty();
	}

	public static boolean isValidEntityBeanObject(EntityBeanObject bean)
	{
		return bean != null && !bean.isEmpty();
	}

	public static Long getLong(Object value)
	{
		if (!isValid(value)) {
			return null;
		}
		// A Number is truncated, so 3.9 gives 3. Text is trimmed first, so " 42 " gives 42, while
		// "4.2" throws NumberFormatException.
		return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
	}

	public static String getString(Object value)
	{
		// Blank strings and JSONObject.NULL become null.
		return isValid(value) ? value.toString() : null;
	}
}
