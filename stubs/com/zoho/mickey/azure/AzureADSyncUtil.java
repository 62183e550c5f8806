// Stand-in for the Azure AD (Microsoft Entra ID) sync framework: gets a client-credentials token from the login server (setting azure.login.url) and reads users from the domain's Graph endpoint.
package com.zoho.mickey.azure;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

public class AzureADSyncUtil
{
	private static final Logger LOGGER = Logger.getLogger(AzureADSyncUtil.class.getName());
	private static final AzureADSyncUtil INSTANCE = new AzureADSyncUtil();
	/** Graph user attributes this framework can sync, by field id. */
	private static final List<String> SUPPORTED_FIELDS = List.of("displayName", "givenName", "surname", "mail", "userPrincipalName", "jobTitle",
		"department", "mobilePhone", "businessPhones", "officeLocation", "employeeId", "companyName", "city", "country", "state",
		"streetAddress", "postalCode", "manager", "userType", "accountEnabled", "onPremisesSamAccountName");
	/** Domain id to the Graph delta link of its last finished sync. */
	private static final Map<Long, String> DELTA_LINKS = new ConcurrentHashMap<>();

	public static AzureADSyncUtil getInstance()
	{
		return INSTANCE;
	}

	public HashMap<Long, String> getSupportedFieldList()
	{
		HashMap<Long, String> fields = new HashMap<>();
		for(int i = 0; i < SUPPORTED_FIELDS.size(); i++)
		{
			fields.put((long) (i + 1), SUPPORTED_FIELDS.get(i));
		}
		return fields;
	}

	public String getCommaSeparatedSelectedFields(ArrayList<String> fields)
	{
		return String.join(",", new LinkedHashSet<>(fields));
	}

	/** Called first in each sync; subclasses reset their per-sync state here. */
	public void initialize(String domainName, Long domainID, Boolean isFullSync) throws Exception
	{
		LOGGER.log(Level.INFO, "Azure sync of {0} ({1}) starts", new Object[]{domainName, isFullSync ? "full" : "delta"});
	}

	/** "domainConfig": tenantId, clientId, clientSecret (as stored) and graphEndPoint of the AzureDomain row. */
	public HashMap getDomainDetails(Long domainID) throws Exception
	{
		DataObject dobj = DataAccess.get("AzureDomain", new Criteria(Column.getColumn("AzureDomain", "DOMAINID"), domainID, QueryConstants.EQUAL));
		if(!dobj.containsTable("AzureDomain"))
		{
			throw new Exception("No Azure domain " + domainID);
		}
		Row row = dobj.getFirstRow("AzureDomain");
		JSONObject config = new JSONObject();
		config.put("domainName", row.get("DOMAINNAME"));
		config.put("tenantId", row.get("TENANT_ID"));
		config.put("clientId", row.get("CLIENT_ID"));
		config.put("clientSecret", row.get("CLIENT_SECRET"));
		config.put("graphEndPoint", row.get("GRAPH_ENDPOINT"));
		HashMap details = new HashMap();
		details.put("domainConfig", config);
		return details;
	}

	/** An app token for the domain's Graph endpoint: "accessToken" and "expiresIn" (seconds); a refusal throws with the login server's error body. */
	public HashMap getLatestAccessToken(JSONObject domainConfig) throws Exception
	{
		String graph = new URL(domainConfig.getString("graphEndPoint")).toURI().resolve("/").toString();
		String body = "grant_type=client_credentials&client_id=" + enc(domainConfig.getString("clientId")) + "&client_secret=" + enc(domainConfig.getString("clientSecret"))
			+ "&scope=" + enc(graph + ".default");
		HttpURLConnection con = (HttpURLConnection) new URL(setting("azure.login.url") + "/" + domainConfig.getString("tenantId") + "/oauth2/v2.0/token").openConnection(getProxy() == null ? Proxy.NO_PROXY : getProxy());
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try(OutputStream out = con.getOutputStream())
		{
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		JSONObject token = new JSONObject(read(con));
		if(con.getResponseCode() != 200)
		{
			throw new Exception(token.toString());
		}
		HashMap result = new HashMap();
		result.put("accessToken", token.getString("access_token"));
		result.put("expiresIn", token.optLong("expires_in"));
		return result;
	}

	/**
	 * GETs the Graph URL ($select=fields added unless url is a next/delta link, which carries it);
	 * gives "responseCode" and "responseJSON".
	 */
	public JSONObject getDataFromAzure(String accessToken, String url, String fields, Boolean isNextLink, Proxy proxy) throws Exception
	{
		String full = isNextLink || fields == null ? url : url + (url.contains("?") ? "&" : "?") + "$select=" + fields;
		HttpURLConnection con = (HttpURLConnection) new URL(full).openConnection(proxy == null ? Proxy.NO_PROXY : proxy);
		con.setRequestProperty("Authorization", "Bearer " + accessToken);
		con.setRequestProperty("Accept", "application/json");
		JSONObject response = new JSONObject();
		response.put("responseCode", con.getResponseCode());
		String body = read(con);
		response.put("responseJSON", body.trim().startsWith("{") ? new JSONObject(body) : new JSONObject().put("message", body));
		return response;
	}

	/**
	 * Reads the domain's users through Graph's users delta query (a full sync starts it afresh, a delta
	 * sync goes on from the last sync's delta link), hands each to processUserData, then reports
	 * the outcome to handlePostAzureFetch.
	 */
	public void syncAzureUsers(Long domainID, String domainName, Boolean isFullSync) throws Exception
	{
		initialize(domainName, domainID, isFullSync);
		JSONObject syncResponse = new JSONObject().put("status", "success");
		int processed = 0;
		try
		{
			JSONObject config = (JSONObject) getDomainDetails(domainID).get("domainConfig");
			String token = (String) getLatestAccessToken(config).get("accessToken");
			String url = isFullSync || !DELTA_LINKS.containsKey(domainID) ? config.getString("graphEndPoint") + "/users/delta" : DELTA_LINKS.get(domainID);
			boolean isLink = !url.endsWith("/users/delta");
			ArrayList<String> fields = new ArrayList<>(SUPPORTED_FIELDS);
			fields.add("id");
			while(url != null)
			{
				JSONObject response = getDataFromAzure(token, url, getCommaSeparatedSelectedFields(fields), isLink, getProxy());
				JSONObject json = response.getJSONObject("responseJSON");
				if(response.getInt("responseCode") != 200)
				{
					syncResponse = new JSONObject().put("status", "failure").put("responseCode", response.getInt("responseCode")).put("responseJSON", json);
					break;
				}
				JSONArray users = json.optJSONArray("value");
				for(int i = 0; users != null && i < users.length(); i++)
				{
					processUserData(users.getJSONObject(i));
					processed++;
				}
				url = json.optString("@odata.nextLink", null);
				isLink = true;
				if(url == null && json.has("@odata.deltaLink"))
				{
					DELTA_LINKS.put(domainID, json.getString("@odata.deltaLink"));
				}
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Azure sync of " + domainName + " failed", e);
			syncResponse = new JSONObject().put("status", "failure").put("message", String.valueOf(e.getMessage()));
		}
		handlePostAzureFetch(domainName, domainID, isFullSync, syncResponse, processed);
	}

	/** Handles one fetched user; subclasses import it. */
	public void processUserData(JSONObject userObject) throws Exception
	{
	}

	/** Called once the fetch ends; subclasses report it. */
	public void handlePostAzureFetch(String domainName, Long domainID, Boolean isFullSync, JSONObject syncResponse, int noOfUsersProcessed)
	{
		LOGGER.log(Level.INFO, "Azure sync of {0}: {1}, {2} users", new Object[]{domainName, syncResponse, noOfUsersProcessed});
	}

	/** The proxy for Azure calls; none by default. */
	protected Proxy getProxy()
	{
		return null;
	}

	private static String enc(String s) throws Exception
	{
		return URLEncoder.encode(s, StandardCharsets.UTF_8.name());
	}

	private static String read(HttpURLConnection con) throws Exception
	{
		try(InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream())
		{
			return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static String setting(String key) throws Exception
	{
		Properties settings = new Properties();
		try(InputStream in = AzureADSyncUtil.class.getResourceAsStream("/servicedesk.properties"))
		{
			if(in != null)
			{
				settings.load(in);
			}
		}
		String value = System.getProperty(key, settings.getProperty(key, "")).trim();
		if(value.isEmpty())
		{
			throw new Exception(key + " is not set in servicedesk.properties");
		}
		return value;
	}
}
