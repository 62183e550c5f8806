/*
 * Wraps the HTTP traffic between the service desk and a remote endpoint-management server: agent,
 * NAT, remote-control and security settings, computer lookups and scans, device deletion, remote
 * tools, schedules, time zones and log collection. Public helpers build a relative path and a
 * header map, then hand them to performHttpGet, performHttpPut, performHttpPost or
 * performHttpDelete. These prefix getDCBaseURL, add query parameters and call the matching
 * sendAPICall overload. Each overload builds a fresh client, configures TLS through
 * setSSLHandshakeToHttpClient for https, parses the body as JSON, reports connection health
 * through UEMMetaDataUtil, and retries once after a trust-manager refresh on PKIX failures.
 * execute dispatches UI tool actions on top of these helpers and shares the static API version and
 * isAdminSynched flag with them.
 */
package com.calvodex.servicedesk.asset.dc;

import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.helpdesk.util.UEMMetaDataUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;
import com.adventnet.servicedesk.asset.discovery.IpUtil;
import com.calvodex.servicedesk.ssl.util.common.PKIXPathUtil;
import com.calvodex.servicedesk.utils.FIPSUtil;
import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.Base64;
import javax.net.ssl.SSLHandshakeException;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import com.calvodex.servicedesk.helpdesk.util.UEMMetaDataUtil.DCConnectionStatus;
import com.calvodex.servicedesk.setup.util.HttpDeleteWithBody;
import com.calvodex.servicedesk.ssl.util.common.PKIXPathUtil.ErrorCode;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpPut;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.discovery.NodeDiscovery;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;
import com.calvodex.servicedesk.asset.util.ScanUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import com.adventnet.servicedesk.utils.AccountUtilStub;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.setup.util.SDPTrustManager;
import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import com.adventnet.iam.security.IAMSecurityException;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * Client for the remote server's settings, inventory and device calls. Every request carries the
 * caller's api key as the Authorization header and the shared DC_USER_AGENT. Paths are relative
 * and are passed to the performHttp helpers without a base URL.
 *
 * Handles the Desktop Central actions requested from the service desk: chat, remote control,
 * system manager, wake-on-LAN, shutdown-style tools, and computer and user lookups.
 */
public class DCAPIChannel {

    private static Logger logger = Logger.getLogger(DCAPIChannel.class.getName());
    /**
     * Lazily filled by getInstance and then returned to every caller; it holds either the
     * implementation registered under the name DCAPIChannel or a plain instance of this class.
     */
    private static DCAPIChannel dcapiChannel = null;
    /**
     * Version segment placed into every /api/<version>/ path built below. It is static and
     * mutable, so a call to getDesktopCentralAPIVersion changes it for all later requests in the
     * process, not just the current one.
     */
    public static String desktopCentralAPIVersion = "1.3";
    /**
     * Set to true only inside getAPIKeyOfDCForUser, once the local administrator's key is seen
     * holding all three integration roles. After that the role check is skipped for the rest of
     * the process. While it is false, any MESSAGE reply in the key lookup also triggers a
     * technician resync.
     */
    public static boolean isAdminSynched = false;

    /**
     * Protected so that ServiceDeskUtil.getUtilClassInstance can return a subclass registered
     * under this class's name; other code obtains the object through getInstance.
     */
    protected DCAPIChannel() {

    }

    /**
     * Returns the shared channel, creating it on the first call. A registered implementation wins;
     * if the lookup throws or yields null, a plain DCAPIChannel is built, so the result is never
     * null.
     */
    public static DCAPIChannel getInstance() {
        if (dcapiChannel == null) {
            try {
                // The cast requires any registered implementation to extend this class; anything
                // else raises ClassCastException, which the catch below turns into a log line
                // before the fallback runs.
                dcapiChannel = (DCAPIChannel) ServiceDeskUtil.getUtilClassInstance("DCAPIChannel", (String) null);
            } catch (Exception e) {
                logger.log(Level.INFO, "Error in DCAPIChannel getInstance() :: {0}", e.getMessage());
            }

            // Fall back to the default implementation when no custom one is configured
            if (dcapiChannel == null) {
                dcapiChannel = new DCAPIChannel();
            }
        }
        return dcapiChannel;
    }

    /**
     * Reads the configured server base URL from DCCommonUtil. Any exception is printed and null is
     * returned. The four performHttp helpers concatenate this value with their relative path, so a
     * null base becomes the literal text null at the start of the URL string.
     */
    public String getDCBaseURL() {
        String url = null;
        try {
            url = DCCommonUtil.getInstance().getDCAppURL();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return url;
    }

    /**
     * Sends the given JSON as the new general agent settings with a PUT. Content-Type and Accept
     * carry versioned vendor media types; the header set here is kept because HttpClient adds the
     * entity's own type only when no Content-Type header exists. Returns the parsed JSONObject, or
     * null when sendAPICall gets no JSON object or hits a handled connection error.
     */
    public JSONObject updateGeneralAgentSettings(JSONObject updJSON, String apiKey) throws Exception {
        String apiUrl = "/dcapi/som/agents/settings";
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/agentSettings.v1+json");
        headers.put("Accept", "application/agentSettingsUpdateStatus.v1+json");
        headers.put("Authorization", apiKey);
        headers.put("User-Agent", DCBundlingUtil.DC_USER_AGENT);
        JSONObject response = performHttpPut(apiUrl, headers, null,
                new StringEntity(updJSON.toString(), ContentType.APPLICATION_JSON));
        return response;
    }

    /**
     * Saves NAT settings with a PUT. The endpoint depends on the server build: at or above the
     * threshold the newer emsapi path is used, otherwise the older dcapi path. Example: build
     * 112230300 is at least 112230201, so the request goes to /emsapi/nat/details.
     */
    public JSONObject updateNATSettings(JSONObject updJSON, String apiKey) throws Exception {
        String apiUrl = "";
        int compDcBuildId = 112230201;
        // Build number reported by UEMMetaDataUtil; the comparison below picks the path, while the
        // headers stay the same for both paths.
        int dcBuildId = UEMMetaDataUtil.getBuildNumber();

        if (dcBuildId >= compDcBuildId) {
            apiUrl = "/emsapi/nat/details";
            logger.log(Level.INFO, "emsapi nat :: ");
        } else {
            apiUrl = "/dcapi/nat/settings";
            logger.log(Level.INFO, "dcapi nat :: ");
        }

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/natSettingsParameters.v1+json");
        headers.put("Accept", "application/natSettingsSaveStatus.v1+json");
        headers.put("Authorization", apiKey);
        headers.put("User-Agent", DCBundlingUtil.DC_USER_AGENT);
        JSONObject response = performHttpPut(apiUrl, headers, null,
                new StringEntity(updJSON.toString(), ContentType.APPLICATION_JSON));
        return response;
    }

    /**
     * PUTs remote-control prompt settings; the result follows the PUT rules of sendAPICall, so
     * only a JSON object reply is returned and anything else yields null.
     */
    public JSONObject updatePromptSettings(JSONObject updJSON, String apiKey) throws Exception {
        String apiUrl = "/dcapi/tools/remoteControl/rdsPromptSettings";
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/rdsPromptSettingsInfo.v1+json");

        headers.put("Accept", "application/rdsPromptSettingsStatus.v1+json");
        headers.put("Authorization", apiKey);
        headers.put("User-Agent", DCBundlingUtil.DC_USER_AGENT);
        JSONObject response = performHttpPut(apiUrl, headers, null,
                new StringEntity(updJSON.toString(), ContentType.APPLICATION_JSON));
        return response;
    }

    /**
     * PUTs the remote-control session settings, using the same header pattern and null-on-failure
     * result as the other settings writers.
     */
    public JSONObject updateRemoteControlSettings(JSONObject updJSON, String apiKey) throws Exception {
        String apiUrl = "/dcapi/tools/remoteControl/rdsSettings";
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/remoteSettingsInfo.v1+json");
        headers.put("Accept", "application/remoteSettingsStatus.v1+json");
        headers.put("Authorization", apiKey);
        headers.put("User-Agent", DCBundlingUtil.DC_USER_AGENT);
        JSONObject response = performHttpPut(apiUrl, headers, null,
                new StringEntity(updJSON.toString(), ContentType.APPLICATION_JSON));
        return response;
    }

    /**
     * PUTs the agent settings for macOS machines; the body is the caller's JSON unchanged.
     */
    public JSONObject updateMACAgentSettings(JSONObject updJSON, String apiKey) throws Exception {
        String apiUrl = "/dcapi/som/agents/macSettings";
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/macAgentSettings.v1+json");
        headers.put("Accept", "application/macSettingsUpdateStatus.v1+json");
        headers.put("Authorization", apiKey);
        headers.put("User-Agent", DCBundlingUtil.DC_USER_AGENT);
        JSONObject response = performHttpPut(apiUrl, headers, null,
                new StringEntity(updJSON.toString(), ContentType.APPLICATION_JSON));
        return response;
    }

    /**
     * PUTs the agent settings for Linux machines; the body is the caller's JSON unchanged.
     */
    public JSONObject updateLinuxAgentSettings(JSONObject updJSON, String apiKey) throws Exception {
        String apiUrl = "/dcapi/som/agents/linuxSettings";
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/linuxAgentSettings.v1+json");
        headers.put("Accept", "application/linuxSettingsUpdateStatus.v1+json");
        headers.put("Authorization", apiKey);
        headers.put("User-Agent", DCBundlingUtil.DC_USER_AGENT);
        JSONObject response = performHttpPut(apiUrl, headers, null,
                new StringEntity(updJSON.toString(), ContentType.APPLICATION_JSON));
        return response;
    }

    /**
     * Saves security settings. From build 101214501 up, the newer endpoint takes a POST with its
     * own media type; older builds take a PUT on the dcapi path. The POST result is cast to
     * JSONObject, so this method expects an object reply from the server in that case.
     */
    public JSONObject updateSecuritySettings(JSONObject updJSON, String apiKey) throws Exception {
        int compDcBuildId = 101214501;
        int dcBuildId = UEMMetaDataUtil.getBuildNumber();
        String apiUrl = null;
        JSONObject response = null;
        URIBuilder uriBuilder = null;
        if (dcBuildId >= compDcBuildId) {
            apiUrl = "/emsapi/security/settings";
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/securitySettings.v1+json");
            headers.put("Authorization", apiKey);
            headers.put("User-Agent", DCBundlingUtil.DC_USER_AGENT);
            // performHttpPost returns Object: a JSONObject, a JSONArray (the POST path turns
            // non-JSON text into an empty array) or null. Only the object and null cases pass this
            // cast; an array reply throws ClassCastException to the caller.
            response = (JSONObject) performHttpPost(apiUrl, headers, null,
                new StringEntity(updJSON.toString(), ContentType.APPLICATION_JSON));
        } else {
            apiUrl = "/dcapi/security/settings";
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/securitySettingsDetails.v1+json");
            headers.put("Authorization", apiKey);
            headers.put("User-Agent", DCBundlingUtil.DC_USER_AGENT);
            response = performHttpPut(apiUrl, headers, null,
                    new StringEntity(updJSON.toString(), ContentType.APPLICATION_JSON));
        }
        return response;
    }

    /**
     * GETs the general agent settings. The cast assumes an object reply; null comes back on
     * handled connection errors or when the GET path finds no valid JSON.
     */
    public JSONObject getGeneralAgentSettings(String apiKey) throws Exception {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/agentSettings.v1+json");
        headers.put("Authorization", apiKey);
        headers.put("User-Agent", DCBundlingUtil.DC_USER_AGENT);
        JSONObject response = (JSONObject) performHttpGet("/dcapi/som/agents/settings", headers, null);
        return response;
    }

    /**
     * Reads NAT settings from the same build-dependent endpoint that updateNATSettings writes to,
     * so both stay on matching paths for a given server build.
     */
    public JSONObject getNATSettings(String apiKey) throws Exception {
        String apiUrl = "";
        int compDcBuildId = 112230201;
        int dcBuildId = UEMMetaDataUtil.getBuildNumber();

        if (dcBuildId >= compDcBuildId) {
            apiUrl = "/emsapi/nat/details";
            logger.log(Level.INFO, "emsapi nat :: ");
        } else {
            apiUrl = "/dcapi/nat/settings";
            logger.log(Level.INFO, "dcapi nat :: ");
        }

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/natSettingsDetails.v1+json");
        headers.put("Authorization", apiKey);
        headers.put("User-Agent", DCBundlingUtil.DC_USER_AGENT);
        // A Content-Type header is sent on this GET alongside Accept; both name the same versioned
        // media type.
        headers.put("Content-Type", "application/natSettingsDetails.v1+json");
        JSONObject response = (JSONObject) performHttpGet(apiUrl, headers, null);
        return response;
    }

    /**
     * GETs the prompt settings without Accept or Content-Type and logs the whole reply at INFO
     * level before returning it.
     */
    public JSONObject getPromptSettings(String apiKey) throws Exception {
        String apiUrl = "/dcapi/tools/remoteControl/rdsPromptSettings";
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", apiKey);
        headers.put("User-Agent", DCBundlingUtil.DC_USER_AGENT);
        JSONObject response = (JSONObject) performHttpGet(apiUrl, headers, null);
        logger.log(Level.INFO, "Prompt Settings :: {0}", new Object[]{response});
        return response;
    }

    /**
     * GETs the remote-control settings without media-type headers and logs the reply before
     * returning it.
     */
    public JSONObject getRemoteControlSettings(String apiKey) throws Exception {
        String apiUrl = "/dcapi/tools/remoteControl/rdsSettings";
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", apiKey);
        headers.put("User-Agent", DCBundlingUtil.DC_USER_AGENT);
        JSONObject response = (JSONObject) performHttpGet(apiUrl, headers, null);
        logger.log(Level.INFO, "Remotecontrol Settings :: {0}", new Object[]{response});
        return response;
    }

    /**
     * GETs the agent settings for macOS machines using the versioned Accept header.
     */
    public JSONObject getMACAgentSettings(String apiKey) throws Exception {
        String apiUrl = "/dcapi/som/agents/macSettings";
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/macAgentSettings.v1+json");
        headers.put("Authorization", apiKey);
        headers.put("User-Agent", DCBundlingUtil.DC_USER_AGENT);
        JSONObject response = (JSONObject) performHttpGet(apiUrl, headers, null);
        return response;
    }

    /**
     * GETs the agent settings for Linux machines using the versioned Accept header.
     */
    public JSONObject getLinuxAgentSettings(String apiKey) throws Exception {
        String apiUrl = "/dcapi/som/agents/linuxSettings";
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/linuxAgentSettings.v1+json");
        headers.put("Authorization", apiKey);
        headers.put("User-Agent", DCBundlingUtil.DC_USER_AGENT);
        JSONObject response = (JSONObject) performHttpGet(apiUrl, headers, null);
        return response;
    }

    /**
     * Reads security settings using the same build threshold as updateSecuritySettings, so reads
     * and writes stay on matching endpoints; here both builds use GET and only the path and
     * Content-Type differ.
     */
    public JSONObject getSecuritySettings(String apiKey) throws Exception {
        int compDcBuildId = 101214501;
        int dcBuildId = UEMMetaDataUtil.getBuildNumber();
        String apiUrl = null;
        String contentType = null;
        if (dcBuildId >= compDcBuildId) {
            apiUrl = "/emsapi/security/settings";
            contentType = "application/securitySettingsInfo.v1+json";
        } else {
            apiUrl = "/dcapi/security/settings";
            contentType = "application/securitySettingsDetails.v1+json";
        }
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", contentType);
        headers.put("Authorization", apiKey);
        headers.put("User-Agent", DCBundlingUtil.DC_USER_AGENT);
        JSONObject response = (JSONObject) performHttpGet(apiUrl, headers, null);

        return response;
    }

    /**
     * Asks the server to scan warranty data for one computer by its remote resource id. The key
     * comes from getAPIKeyOfDCForUser, so this call may sync the current technician first and
     * throws DCAPIException when no key can be obtained.
     */
    public JSONObject scanSystemWarranty(Long dcResourceId) throws Exception {
        String methodName = "scanSystemWarranty";
        logger.log(Level.INFO, "Entered into {0} for dcResourceId {1}", new Object[]{methodName, dcResourceId});
        String apiUrl = "/dcapi/inventory/computers/" + dcResourceId + "/scanWarranty";
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/scanWarranty.v1+json");
        headers.put("Accept", "application/scanWarranty.v1+json");
        headers.put("Authorization", getAPIKeyOfDCForUser());
        headers.put("User-Agent", DCBundlingUtil.DC_USER_AGENT);
        JSONObject response = (JSONObject) performHttpGet(apiUrl, headers, null);
        return response;
    }

    /**
     * Starts a network-type inventory scan for the given remote resource ids with a POST. A null
     * apiKey falls back to the current user's key. A null id list sends a body holding only
     * scanType.
     */
    public JSONObject initiateBulkWorkstationScan(List<Long> dcResourceIds, String apiKey) throws Exception {
        String apiUrl = "/dcapi/inventory/computers/scan";
        StringBuilder sb = new StringBuilder();
        JSONObject requestBody = new JSONObject();
        if (dcResourceIds != null) {
            // Comma-separated ids, trailing comma removed
            for (Long id : dcResourceIds) {
                sb.append(id).append(",");
            }
            // Requires a non-empty list: with no ids the builder is empty and deleteCharAt(-1)
            // throws. Example: ids 11, 12 and 13 give 11,12,13, (trailing comma) and then
            // 11,12,13.
            String dcResIds = sb.deleteCharAt(sb.length() - 1).toString();
            requestBody.put("resourceIDs", dcResIds);
        }

        requestBody.put("scanType", "networkScan");
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/inventoryScan.v1+json");
        headers.put("Accept", "application/scanStatus.v1+json");
        if (apiKey == null) {
            apiKey = getAPIKeyOfDCForUser();
        }
        headers.put("Authorization", apiKey);
        headers.put("User-Agent", DCBundlingUtil.DC_USER_AGENT);
        JSONObject response = (JSONObject) performHttpPost(apiUrl, headers, null,
                new StringEntity(requestBody.toString(), ContentType.APPLICATION_JSON));
        return response;
    }

    /**
     * Sends a DELETE with a JSON body describing the devices to remove. An empty list returns null
     * without any request; a null list throws NullPointerException at isEmpty.
     */
    public JSONObject deleteWorkstationinDC(ArrayList<Long> resIdsInDC, String apiKey) throws Exception {
        if (!resIdsInDC.isEmpty()) {
            String apiUrl = "/dcapi/devices";
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/devicesIDs.v1+json");
            headers.put("Accept", "application/devicesDeletedStatus.v1+json");
            headers.put("Accept", "application/devicesDeletedStatus.v1+json");
            headers.put("Authorization", apiKey);
            headers.put("User-Agent", DCBundlingUtil.DC_USER_AGENT);
            JSONObject reqBody = new JSONObject();
            JSONObject workstationBody = new JSONObject();
            workstationBody.put("inverse", false);
            JSONArray deviceIds = new JSONArray();
            // deviceIDs is filled from the list's first element only, so one device id is sent per
            // call.
            deviceIds.put(resIdsInDC.get(0));
            workstationBody.put("deviceIDs", deviceIds);
            // inverse false and isSDPRequest true are sent as fixed flags inside the workstation
            // object of the body.
            workstationBody.put("isSDPRequest", true);
            reqBody.put("workstation", workstationBody);

            // Through the DELETE overload of sendAPICall, only a JSON object reply is returned;
            // other bodies and handled failures yield null.
            JSONObject response = performHttpDelete(apiUrl, headers, new StringEntity(reqBody.toString(), ContentType.APPLICATION_JSON));
            return response;
        }
        return null;
    }

    /**
     * GETs an immediate inventory scan for one computer. dcCusId is sent in the X-customer header,
     * so it must not be null; toString on null throws before any request is made.
     */
    public JSONObject initiateImmediateScan(Long dcResId, Long dcCusId, String apiKey) throws Exception {
        String apiUrl = "/dcapi/inventory/computers/" + dcResId + "/scanComputer";
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/scanComputer.v1+json");
        headers.put("X-customer", dcCusId.toString());
        headers.put("Authorization", apiKey);
        headers.put("User-Agent", DCBundlingUtil.DC_USER_AGENT);
        JSONObject response = (JSONObject) performHttpGet(apiUrl, headers, null);
        return response;
    }

    /**
     * Convenience overload that allows one resync-and-retry when the user is missing on the server
     * or lacks roles.
     */
    public String getAPIKeyOfDCForUser() throws Exception {
        return this.getAPIKeyOfDCForUser(true);
    }

    /**
     * Resolves the API key of the logged-in technician. With no user id the configured global key
     * is returned. Otherwise it POSTs the login name (and domain when set) using the global key,
     * Base64-decodes the returned key, and for the local administrator checks integration roles.
     * Missing users or roles trigger one syncTechToDC call and a single recursive retry with
     * tryAgain false. Anything left unresolved ends in DCAPIException.
     */
    public String getAPIKeyOfDCForUser(boolean tryAgain) throws Exception {
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        logger.log(Level.INFO, "userId :: {0}", new Object[]{userId});
        if (userId == null) {
            logger.log(Level.INFO, "No user ID so returning configured api Key");
            return DCBundlingUtil.getDCAPIKey();
        }
        String userName = ServiceDeskUtil.getInstance().getLoginNameFor(userId);
        String userDomain = ServiceDeskUtil.getInstance().getDomainNameForUserId(userId);

        String apiUrl = null;
        // A null domain or the placeholders _ and - mean a local account, so the domain parameter
        // is left out. Names and domains are URL-encoded; for example a login name with a space is
        // sent with a plus sign.
        if (userDomain == null || userDomain.equalsIgnoreCase("_") || userDomain.equalsIgnoreCase("-")) {
            apiUrl = "/api/" + desktopCentralAPIVersion + "/userManagement/users/getAPIKeyForSDPUser?user=" + URLEncoder.encode(userName, "UTF-8");
        } else {
            apiUrl = "/api/" + desktopCentralAPIVersion + "/userManagement/users/getAPIKeyForSDPUser?user=" + URLEncoder.encode(userName, "UTF-8") + "&domain=" + URLEncoder.encode(userDomain, "UTF-8");
        }

        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("fromSDP", "true");

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Authorization", DCBundlingUtil.getDCAPIKey());
        headers.put("User-Agent", DCBundlingUtil.DC_USER_AGENT);
        // The cast and the getString call assume an object reply; a null reply from sendAPICall
        // makes getString throw NullPointerException, which reaches the caller as an exception.
        JSONObject response = (JSONObject) performHttpPost(apiUrl, headers, parameters, null);
        String status = response.getString("status");
        logger.log(Level.INFO, "status of api key api : {0}", new Object[]{status});
        if (status.equalsIgnoreCase("success")) {
            JSONObject message = response.getJSONObject("message_response");
            JSONObject users = message.getJSONObject("users");
            if (users.has("APIKEY")) {
                String apikey = users.getString("APIKEY");
                // The key arrives Base64-encoded and is decoded with the platform default charset;
                // for example YWJj becomes abc.
                byte[] decodedBytes = Base64.getDecoder().decode(apikey);
                String decodedAPIKey = new String(decodedBytes);
                logger.log(Level.INFO, "isAdminSynched {0}", new Object[]{Boolean.valueOf(isAdminSynched)});
                // The role check runs only for the login name administrator with a null or -
                // domain, and only until isAdminSynched becomes true; every other user gets the
                // decoded key at once.
                if (!isAdminSynched && "administrator".equals(userName) && (userDomain == null || "-".equals(userDomain))) {
                    // Admin role checking: the local administrator needs all integration roles
                    JSONObject userMeta = getUserMeta(decodedAPIKey);
                    if (userMeta != null && userMeta.has("allRoles")) {
                        JSONArray allRoles = userMeta.getJSONArray("allRoles");
                        boolean hasAssetRole = false;
                        boolean hasFullRole = false;
                        boolean hasRMC = false;

                        int length = allRoles.length();
                        // Returns as soon as all three roles have been seen, whatever their order.
                        // Example: roles Integ_Asset, Other, Integ_Full, Integ_RMC set the last
                        // flag at index 3 and return there, and isAdminSynched stays true from
                        // then on.
                        for (int i = 0; i < length; i++) {
                            String role = allRoles.getString(i);
                            if ("Integ_Asset".equals(role)) {
                                hasAssetRole = true;
                            } else if ("Integ_Full".equals(role)) {
                                hasFullRole = true;
                            } else if ("Integ_RMC".equals(role)) {
                                hasRMC = true;
                            }
                            if (hasAssetRole && hasFullRole && hasRMC) {
                                isAdminSynched = true;
                                return decodedAPIKey;
                            }
                        }
                    }

                    // Reached when user meta could not be read or some role is missing. With
                    // tryAgain true and a successful sync the lookup runs once more with retries
                    // off; otherwise an error log entry is written and DCAPIException is thrown.
                    if (!isAdminSynched) {
                        logger.log(Level.INFO, "Admin not synched");
                        if (tryAgain && DCBundlingUtil.getInstance().syncTechToDC(userId)) {
                            return getAPIKeyOfDCForUser(false);
                        }
                        logger.log(Level.INFO, "Try again failed");
                        ServiceDeskUtil.getInstance().populateErrorLog("Inventory", "Administrator roles could not be synched to the UEM Product", "");
                        throw new DCAPIException("Administrator roles could not be synched to the UEM Product", 1l);
                    }
                } else {
                    return decodedAPIKey;
                }
            }

            // A MESSAGE entry means the server could not return a key. Before the admin flag is
            // set any message qualifies; after that only messages starting with the not-in-product
            // text do. The sync is attempted whatever its outcome, then the lookup repeats once;
            // on the second pass tryAgain is false, so the exception is thrown.
            if (users.has("MESSAGE")) {
                String errorMessage = users.optString("MESSAGE");
                if (!isAdminSynched || errorMessage.toUpperCase().startsWith("REQUESTED USER IS NOT IN") //No i18n
                        ) {
                    if (tryAgain) {
                        logger.log(Level.INFO, "Technician not found in UEM Product, trying to sync again.");
                        ServiceDeskUtil.getInstance().populateErrorLog("Inventory", "Technician not found in UEM Product, trying to sync again. Userid " + userId, "");
                        if (DCBundlingUtil.getInstance().syncTechToDC(userId)) {
                            ServiceDeskUtil.getInstance().populateErrorLog("Inventory", "Technician synched to UEM Product: Userid " + userId, "");
                            logger.log(Level.INFO, "Technician synched to UEM Product, trying to sync again. UserID : {0}", new Object[]{userId});
                        } else {
                            logger.log(Level.INFO, "Technician could not be synched.Check backlog");
                            ServiceDeskUtil.getInstance().populateErrorLog("Inventory", "Technician could not be synched.Check backlog: Userid " + userId, "");
                        }
                        logger.log(Level.INFO, "Trying again");
                        return getAPIKeyOfDCForUser(false);
                    }
                    throw new DCAPIException("Requested user is not present in UEM Product", 1l);
                }
            } else {
                logger.log(Level.INFO, "response to get API KEY :: {0}", new Object[]{response});
            }

        }
        // Reached for any non-success status, or a success reply with neither APIKEY nor a
        // qualifying MESSAGE.
        throw new DCAPIException();
    }

    /**
     * Get workstation details from DC in bulk, based on different
     * identifiers(resource name, resource ip or computer Id).
     *
     * @param identifiers List of identifiers based on which we will query the
     * details of the systems
     * @param domainName Domain name of the resources. If domainName is not
     * specified and identifier is computer names, we will consider the given
     * computer names as fully qualified computer names
     * @param identifierType Type of the identifiers. Possibles values:
     * [resource_ips, resuorce_names, resource_ids]
     * @param apiKey API key to use; when null, the key of the current user is fetched
     * @return Details of the computers
     * @throws Exception if the API call fails
     */
    public JSONArray getWorkstationDetailsInBulk(List identifiers, String domainName, String identifierType, String apiKey) throws Exception {
        // Chooses the filter from identifierType. Only the three listed values are handled; any
        // other value leaves filter null, and filter.toString() below throws NullPointerException.
        JSONArray responseArray = null;
        String apiUrl = "/dcapi/som/computersInfo"; //No i18n
        JSONObject filter = null;

        if ("resuorce_names".equals(identifierType)) {
            filter = prepareFilterForBulkData(identifiers, null, null, domainName);
        } else if ("resource_ips".equals(identifierType)) {
            filter = prepareFilterForBulkData(null, null, identifiers, null);
        } else if ("resource_ids".equals(identifierType)) {
            filter = prepareFilterForBulkData(null, identifiers, null, null);
        }
        logger.log(Level.INFO, "DC bulk filter: {0}", new Object[]{filter});

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/somComputersInfo.v1+json;charset=UTF-8"); //No i18n
        headers.put("Accept", "application/somComputersInfo.v1+json"); //No i18n
        headers.put("User-Agent", DCBundlingUtil.DC_USER_AGENT); //No i18n
        // A null apiKey falls back to the current technician's key, which can trigger a resync or
        // throw DCAPIException.
        if (apiKey == null) {
            apiKey = getAPIKeyOfDCForUser();
        }
        headers.put("Authorization", apiKey); //No i18n
        // Body is the filterBy JSON built by prepareFilterForBulkData, sent with a versioned media
        // type in the Content-Type header.
        Object response = performHttpPost(apiUrl, headers, null, new StringEntity(filter.toString(), ContentType.APPLICATION_JSON));
        // An empty String reply becomes an empty array. A JSONArray is returned as is, and a null
        // reply stays null. A JSONObject reply, such as an error object, fails the cast below with
        // ClassCastException.
        if (response instanceof String) {
            String responseString = (String) response;
            if (responseString.equals("")) {
                responseString = "[]";
            }
            responseArray = new JSONArray(responseString);
        } else {
            responseArray = (JSONArray) response;
        }
        return responseArray;
    }

    /**
     * Builds {"filterBy":[...]} with one condition object per non-null list: names (plus
     * domainName when given), computer ids (plus domainName when given) and IP addresses. Passing
     * several lists yields several conditions in that fixed order.
     */
    private JSONObject prepareFilterForBulkData(List<String> names, List<Long> computerIDs, List<Long> ips, String domainName) {

        JSONObject filter = new JSONObject();
        JSONArray filterCondition = new JSONArray();

        if (names != null) {
            JSONObject obj = new JSONObject();
            if (domainName != null) {
                obj.put("domainName", domainName); //No i18n
            }
            JSONArray nameArray = new JSONArray();
            // Each name is trimmed and trailing dots are removed; for example host.corp. with
            // surrounding spaces becomes host.corp.
            names.forEach((n) -> nameArray.put(n.toString().trim().replaceAll("\\.+$", "")));
            obj.put("computerNames", nameArray); //No i18n
            filterCondition.put(obj);
        }
        if (computerIDs != null) {
            JSONObject obj = new JSONObject();
            if (domainName != null) {
                obj.put("domainName", domainName); //No i18n
            }
            JSONArray idArray = new JSONArray();
            // Ids are sent as strings, so 42 becomes "42" in the computerIDs array.
            computerIDs.forEach((n) -> idArray.put(n.toString()));
            obj.put("computerIDs", idArray); //No i18n
            filterCondition.put(obj);
        }

        if (ips != null) {
            JSONObject obj = new JSONObject();
            JSONArray ipArray = new JSONArray();
            ips.forEach((n) -> {
                try {
                    // IPs arrive as long values and are converted to address text by IpUtil. A
                    // value that fails conversion is logged and left out, so the array can be
                    // shorter than the input list.
                    ipArray.put(IpUtil.convertAddr(n.longValue()));
                } catch (Exception e) {
                    logger.log(Level.WARNING, "Failed to convert lonng ip to ip: {0}", new Object[]{n.toString()});
                    e.printStackTrace();
                }
            });
            obj.put("ipAddress", ipArray); //No i18n
            filterCondition.put(obj);
        }

        filter.put("filterBy", filterCondition); //No i18n
        return filter;
    }

    /**
     * Asks the server to store this desk's customer details by POSTing action=updateSDPDetails and
     * isOldSDPCustomer=yes as query parameters. A null key falls back to the configured global
     * key.
     */
    public boolean updateSDPCustomerDetailsToDC(String dcApiKey) throws Exception {
        String apiUrl = "/DCRequestServlet";

        if (dcApiKey == null) {
            dcApiKey = DCBundlingUtil.getDCAPIKey();
        }

        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("action", "updateSDPDetails");
        parameters.put("isOldSDPCustomer", "yes");

        HashMap<String, String> headers = new HashMap<>();

        headers.put("Authorization", dcApiKey); //No i18n
        headers.put("User-Agent", DCBundlingUtil.DC_USER_AGENT); //No i18n

        // String.valueOf turns a null reply into null text, so the check below returns false; any
        // reply whose text contains success in any letter case returns true, for example
        // {"status":"SUCCESS"}.
        String responseString = String.valueOf(performHttpPost(apiUrl, headers, parameters, null));
        logger.log(Level.INFO, "Attempt made to update customer details to DC. Detail ---> {0}", new Object[]{responseString});
        if (responseString.toLowerCase().contains("success")) {
            return true;
        }
        return false;
    }

    public boolean updateSDPCustomerDetailsToDC() throws Exception {
        return updateSDPCustomerDetailsToDC(null);
    }

    /**
     * Entry point used by performHttpPost; starts with a retry count of zero so one PKIX recovery
     * attempt is allowed.
     */
    private Object sendAPICall(HttpPost post) throws Exception {
        return sendAPICall(post, 0);
    }

    /**
     * Executes a POST and turns the body into JSON. Unlike the GET, PUT and DELETE versions, a
     * reply that is not valid JSON becomes an empty JSONArray. A JSON object marks the service up,
     * unless its errorCode is IAM0001, which records an invalid API key. Connection failures
     * record a status and usually return null; under FIPS mode some TLS errors are rethrown.
     * tryAgain counts PKIX retries and stops after one.
     */
    protected Object sendAPICall(HttpPost post, int tryAgain) throws Exception {
        try {

            HttpClientBuilder builder = HttpClients.custom();
            // Only https URLs get the custom TLS setup; plain http uses the client defaults.
            String protocol = post.getURI().toURL().getProtocol();
            if (protocol.equalsIgnoreCase("https")) {
                setSSLHandshakeToHttpClient(builder, "DCAPIChannel");
            }

            // Redirects are disabled and connect, pool-lease and socket timeouts are 60000 ms
            // each, so one call can wait up to about a minute per phase before failing.
            RequestConfig requestConfig = RequestConfig.custom()
                    .setRedirectsEnabled(false)
                    .setConnectTimeout(60000)
                    .setConnectionRequestTimeout(60000)
                    .setSocketTimeout(60000)
                    .build();

            builder.setDefaultRequestConfig(requestConfig);
            CloseableHttpClient client = builder.build();

            HttpResponse response = client.execute(post);
            String responseString = "";
            if (response != null && response.getEntity() != null) {
                responseString = EntityUtils.toString(response.getEntity());
            }

            // This text in the body means plain http was sent to a TLS port. The protocol status
            // is recorded and null is returned before the connection is released.
            if (responseString.contains("The plain HTTP request was sent to HTTPS port")) { //No i18n
                UEMMetaDataUtil.notifyUEMServiceDown(false, UEMMetaDataUtil.DCConnectionStatus.DC_INVALID_PROTOCOL);
                return null;
            }
            post.releaseConnection();

            // An empty or non-JSON body is replaced with [], so callers of the POST path get an
            // empty array rather than null for blank or HTML replies.
            if (!DCCommonUtil.getInstance().isValidJSONObject(responseString) && !DCCommonUtil.getInstance().isValidJSONArray(responseString)) {
                responseString = "[]"; //NO I18N
            }

            if (DCCommonUtil.getInstance().isValidJSONObject(responseString)) {
                JSONObject respObj = new JSONObject(responseString);
                // IAM0001 marks the key as invalid but the object is still returned, so callers
                // can read errorCode themselves.
                if (respObj != null && "IAM0001".equals(respObj.optString("errorCode"))) { //NO I18N
                    UEMMetaDataUtil.notifyUEMServiceDown(false, UEMMetaDataUtil.DCConnectionStatus.DC_INVALID_APIKEY);
                    return respObj;
                }
                // Any other JSON object resets the connection status to up; array replies leave
                // the status unchanged.
                UEMMetaDataUtil.notifyUEMServiceUp();
                return respObj;
            } else if (DCCommonUtil.getInstance().isValidJSONArray(responseString)) {
                JSONArray respObj = new JSONArray(responseString);
                return respObj;
            } else {
                return null;
            }
        } catch (SSLHandshakeException hex) {
            hex.printStackTrace();
            final String isCustomTrusted = DCBundlingUtil.getInstance().getDCParameter("IS_CUSTOM_TRUSTSTORE"); //NO I18N
            if (hex.getMessage().contains("PKIX path building failed") && isCustomTrusted != null && isCustomTrusted.equalsIgnoreCase("true")) { //No I18N
                UEMMetaDataUtil.notifyUEMServiceDown(false, UEMMetaDataUtil.DCConnectionStatus.DC_INVALID_PKIX_PATH);
                if (tryAgain == 0) {
                    DCBundlingUtil.getInstance().updatePKIXTrustManager();
                    return sendAPICall(post, ++tryAgain);
                } else {
                    return null;
                }
            } else {
                UEMMetaDataUtil.notifyUEMServiceDown(true, UEMMetaDataUtil.DCConnectionStatus.DC_SSL_HANDSHAKE_NOT_ESTABLISHED);
            }
            return null;
        } catch (MalformedURLException malEx) {
            UEMMetaDataUtil.notifyUEMServiceDown(true, UEMMetaDataUtil.DCConnectionStatus.DC_NOT_RUNNING);
            return null;
        } catch (FileNotFoundException fnfEx) {
            UEMMetaDataUtil.notifyUEMServiceDown(true, UEMMetaDataUtil.DCConnectionStatus.DC_NOT_RUNNING);
            return null;
        } catch (Exception ex) {
            ex.printStackTrace();
            if (FIPSUtil.isFIPSModeEnabled()) {
                final String isCustomTrusted = DCBundlingUtil.getInstance().getDCParameter("IS_CUSTOM_TRUSTSTORE"); //NO I18N
                PKIXPathUtil.ErrorCode errorCode = PKIXPathUtil.getInstance().checkForSSLHandshakeExceptionInFIPSMode(ex);
                if (PKIXPathUtil.ErrorCode.PKIX_FAILED.equals(errorCode) && isCustomTrusted != null && isCustomTrusted.equalsIgnoreCase("true")) { //No I18N
                    UEMMetaDataUtil.notifyUEMServiceDown(false, UEMMetaDataUtil.DCConnectionStatus.DC_INVALID_PKIX_PATH);
                    if (tryAgain == 0) {
                        DCBundlingUtil.getInstance().updatePKIXTrustManager();
                        return sendAPICall(post, ++tryAgain);
                    } else {
                        return null;
                    }
                } else if (!PKIXPathUtil.ErrorCode.UNKNOWN_ERROR.equals(errorCode)) {
                    UEMMetaDataUtil.notifyUEMServiceDown(true, UEMMetaDataUtil.DCConnectionStatus.DC_SSL_HANDSHAKE_NOT_ESTABLISHED);
                    throw ex;
                }

                return null;
            }
            UEMMetaDataUtil.notifyUEMServiceDown(true, UEMMetaDataUtil.DCConnectionStatus.DC_NOT_RUNNING);
            logger.log(Level.WARNING, "DC Service is not reachable");
            return null;
        }
    }

    /**
     * Entry point used by performHttpGet; starts with a retry count of zero.
     */
    private Object sendAPICall(HttpGet get) throws Exception {
        return sendAPICall(get, 0);
    }

	/**
	 * <p>
	 * Main sender for DC actions
	 * </p>
	 * 
	 * @param get The HTTP request
	 * @return JSON Object returned from the Service
	 */
	protected Object sendAPICall(HttpGet get, int tryAgain) throws Exception {
		// GET version of the sender. It differs from the POST one in three ways: a body that is
		// not valid JSON yields null instead of an empty array; under an MSP license a bracketed
		// customers reply is wrapped into an object; and in FIPS mode no exception is rethrown.
		try {
			String responseString = "";
			HttpClientBuilder builder = HttpClients.custom();
			String protocol = get.getURI().toURL().getProtocol();
			if (protocol.equalsIgnoreCase("https")) {
				setSSLHandshakeToHttpClient(builder, "DCAPIChannel");
			}
			RequestConfig requestConfig = RequestConfig.custom()
					 .setRedirectsEnabled(false)
					 .setConnectTimeout(60000)
					 .setConnectionRequestTimeout(60000)
					 .setSocketTimeout(60000)
				     .build();
			builder.setDefaultRequestConfig(requestConfig);
			CloseableHttpClient client = builder.build();
			HttpResponse response = client.execute(get);
			HttpEntity httpEntity = response.getEntity();
			if(response != null && httpEntity != null){
				responseString = EntityUtils.toString(httpEntity);
			}
			if(responseString.contains("The plain HTTP request was sent to HTTPS port")) {
				UEMMetaDataUtil.notifyUEMServiceDown(false, DCConnectionStatus.DC_INVALID_PROTOCOL);
				return null;
			}
			get.releaseConnection();
			if(DCCommonUtil.getInstance().isValidJSONObject(responseString)) {
				JSONObject respObj = null;
				// get.toString() is the request line, method plus URI plus protocol, so
				// contains("customers") matches the customers endpoint path. The wrapped form
				// {"customers":[...]} is what getDCCustomerID reads.
				if (ServiceDeskUtil.isMSPLicense() && get.toString().contains("customers") && responseString.startsWith("[") && responseString.endsWith("]")) {
					JSONArray custArr = new JSONArray(responseString);
					respObj = new JSONObject().put("customers", custArr);
				}
				if(respObj == null) {
					respObj = new JSONObject(responseString);
				}
				if (respObj != null && "IAM0001".equals(respObj.optString("errorCode"))) {
					UEMMetaDataUtil.notifyUEMServiceDown(false, DCConnectionStatus.DC_INVALID_APIKEY);
					return respObj;
				}
				UEMMetaDataUtil.notifyUEMServiceUp();
				return respObj;
			} else if(DCCommonUtil.getInstance().isValidJSONArray(responseString)) {
				// Same wrapping for replies that pass as an array: under an MSP license the array
				// is returned as {"customers":[...]}; otherwise it is returned as a JSONArray
				// unchanged.
				if (ServiceDeskUtil.isMSPLicense() && get.toString().contains("customers") && responseString.startsWith("[") && responseString.endsWith("]")) {
					JSONArray custArr = new JSONArray(responseString);
					return new JSONObject().put("customers", custArr);
				} else {
					JSONArray respObj = new JSONArray(responseString);
					return respObj;
				}
			}
		} catch(SSLHandshakeException hex) {
			hex.printStackTrace();
			String isCustomTrusted = DCBundlingUtil.getInstance().getDCParameter("IS_CUSTOM_TRUSTSTORE");
			if(hex.getMessage().contains("PKIX path building failed") && isCustomTrusted != null && isCustomTrusted.equalsIgnoreCase("true")) {
				// The PKIX branch here records the invalid-path status with true as the first
				// argument, where the POST version passes false; the single retry runs with the
				// count set to 1.
				UEMMetaDataUtil.notifyUEMServiceDown(true, DCConnectionStatus.DC_INVALID_PKIX_PATH);
				if(tryAgain == 0) {
					DCBundlingUtil.getInstance();
					DCBundlingUtil.updatePKIXTrustManager();
					return sendAPICall(get, 1);
				}
				return null;
			} else {
				UEMMetaDataUtil.notifyUEMServiceDown(true, DCConnectionStatus.DC_SSL_HANDSHAKE_NOT_ESTABLISHED);
			}
		} catch(MalformedURLException malEx) {
			UEMMetaDataUtil.notifyUEMServiceDown(true, DCConnectionStatus.DC_NOT_RUNNING);
		} catch(FileNotFoundException fnfEx) {
			UEMMetaDataUtil.notifyUEMServiceDown(true, DCConnectionStatus.DC_NOT_RUNNING);
		} catch(Exception ex) {
			ex.printStackTrace();
			// Under FIPS mode every outcome returns null from this branch; only PKIX_FAILED with
			// the custom store enabled retries once first.
			if (FIPSUtil.isFIPSModeEnabled()) {
				String isCustomTrusted = DCBundlingUtil.getInstance().getDCParameter("IS_CUSTOM_TRUSTSTORE");
				ErrorCode errorCode = PKIXPathUtil.getInstance().checkForSSLHandshakeExceptionInFIPSMode(ex);
				if (ErrorCode.PKIX_FAILED.equals(errorCode) && isCustomTrusted != null
						&& isCustomTrusted.equalsIgnoreCase("true")) {
					UEMMetaDataUtil.notifyUEMServiceDown(false, DCConnectionStatus.DC_INVALID_PKIX_PATH);
					if (tryAgain == 0) {
						DCBundlingUtil.getInstance().updatePKIXTrustManager();
						return sendAPICall(get, 1);
					}
					return null;
				} else if(!ErrorCode.UNKNOWN_ERROR.equals(errorCode)) {
					UEMMetaDataUtil.notifyUEMServiceDown(true, DCConnectionStatus.DC_SSL_HANDSHAKE_NOT_ESTABLISHED);
				}
				return null;
			} else {
				UEMMetaDataUtil.notifyUEMServiceDown(true, DCConnectionStatus.DC_NOT_RUNNING);
				logger.log(Level.WARNING, "DC Service is not reachable");
			}
		}
		// Reached for a valid reply that is neither an object nor an array, and after the handled
		// non-FIPS failures.
		return null;
	}

	
	/**
	 * <p>
	 * Main sender for DC actions
	 * </p>
	 * 
	 * @param put The HTTP request
	 * @return JSON Object returned from the Service
	 */
	private JSONObject sendAPICall(HttpPut put) throws Exception {
		return sendAPICall(put, 0);
	}

	
	/**
	 * <p>
	 * Main sender for DC actions
	 * </p>
	 * 
	 * @param put The HTTP request
	 * @return JSON Object returned from the Service
	 */
	protected JSONObject sendAPICall(HttpPut put, int tryAgain) throws Exception {
		// PUT version of the sender: only a valid JSON object is returned. Arrays, other text and
		// handled failures yield null, and the PKIX, FIPS and status rules match the GET version.
		try {
			HttpClientBuilder builder = HttpClients.custom();
			String protocol = put.getURI().toURL().getProtocol();
			if (protocol.equalsIgnoreCase("https")) {
				setSSLHandshakeToHttpClient(builder, "DCAPIChannel");
			}
			RequestConfig requestConfig = RequestConfig.custom()
					 .setRedirectsEnabled(false)
					 .setConnectTimeout(60000)
			 		 .setConnectionRequestTimeout(60000)
			 		 .setSocketTimeout(60000)
				     .build();
			builder.setDefaultRequestConfig(requestConfig);
			CloseableHttpClient client = builder.build();
			HttpResponse response = client.execute(put);
			String responseString = "";
			if(response != null && response.getEntity() != null) {
				responseString = EntityUtils.toString(response.getEntity());
			}
			if(responseString.contains("The plain HTTP request was sent to HTTPS port")) {
				UEMMetaDataUtil.notifyUEMServiceDown(false, DCConnectionStatus.DC_INVALID_PROTOCOL);
				return null;
			}
			put.releaseConnection();
			// There is no array branch here, so an array reply from a settings PUT comes back to
			// the caller as null.
			if(DCCommonUtil.getInstance().isValidJSONObject(responseString)) {
				JSONObject respObj = new JSONObject(responseString);
				if (respObj != null && "IAM0001".equals(respObj.optString("errorCode"))) {
					UEMMetaDataUtil.notifyUEMServiceDown(false, DCConnectionStatus.DC_INVALID_APIKEY);
					return respObj;
				}
				UEMMetaDataUtil.notifyUEMServiceUp();
				return respObj;
			}
		} catch(SSLHandshakeException hex) {
			hex.printStackTrace();
			String isCustomTrusted = DCBundlingUtil.getInstance().getDCParameter("IS_CUSTOM_TRUSTSTORE");
			if(hex.getMessage().contains("PKIX path building failed") && isCustomTrusted != null && isCustomTrusted.equalsIgnoreCase("true")) {
				UEMMetaDataUtil.notifyUEMServiceDown(true, DCConnectionStatus.DC_INVALID_PKIX_PATH);
				if(tryAgain == 0) {
					DCBundlingUtil.getInstance();
					DCBundlingUtil.updatePKIXTrustManager();
					return sendAPICall(put, 1);
				}
				return null;
			} else {
				UEMMetaDataUtil.notifyUEMServiceDown(true, DCConnectionStatus.DC_SSL_HANDSHAKE_NOT_ESTABLISHED);
			}
		} catch(MalformedURLException malEx) {
			UEMMetaDataUtil.notifyUEMServiceDown(true, DCConnectionStatus.DC_NOT_RUNNING);
		} catch(FileNotFoundException fnfEx) {
			UEMMetaDataUtil.notifyUEMServiceDown(true, DCConnectionStatus.DC_NOT_RUNNING);
		} catch(Exception ex) {
			ex.printStackTrace();
			if (FIPSUtil.isFIPSModeEnabled()) {
				String isCustomTrusted = DCBundlingUtil.getInstance().getDCParameter("IS_CUSTOM_TRUSTSTORE");
				ErrorCode errorCode = PKIXPathUtil.getInstance().checkForSSLHandshakeExceptionInFIPSMode(ex);
				if (ErrorCode.PKIX_FAILED.equals(errorCode) && isCustomTrusted != null
						&& isCustomTrusted.equalsIgnoreCase("true")) {
					UEMMetaDataUtil.notifyUEMServiceDown(false, DCConnectionStatus.DC_INVALID_PKIX_PATH);
					if (tryAgain == 0) {
						DCBundlingUtil.getInstance().updatePKIXTrustManager();
						return sendAPICall(put, 1);
					}
					return null;
				} else if(!ErrorCode.UNKNOWN_ERROR.equals(errorCode)) {
					UEMMetaDataUtil.notifyUEMServiceDown(true, DCConnectionStatus.DC_SSL_HANDSHAKE_NOT_ESTABLISHED);
				}
				return null;
			} else {
				UEMMetaDataUtil.notifyUEMServiceDown(true, DCConnectionStatus.DC_NOT_RUNNING);
				logger.log(Level.WARNING, "DC Service is not reachable");
			}
		}
		return null;
	}

	
	/**
	 * <p>
	 * Main sender for DC actions
	 * </p>
	 * 
	 * @param delete The HTTP request
	 * @return JSON Object returned from the Service
	 */
	private JSONObject sendAPICall(HttpDeleteWithBody delete) throws Exception {
		return sendAPICall(delete, 0);
	}

	
	/**
	 * <p>
	 * Main sender for DC actions
	 * </p>
	 * 
	 * @param get The HTTP request
	 * @return JSON Object returned from the Service
	 */
	private JSONObject sendAPICall(HttpDeleteWithBody get, int tryAgain) throws Exception {
		// DELETE-with-body version of the sender; it returns a JSON object or null and follows the
		// same PKIX single-retry and status rules as the PUT version.
		try {
			HttpClientBuilder builder = HttpClients.custom();
			String protocol = get.getURI().toURL().getProtocol();
			if (protocol.equalsIgnoreCase("https")) {
				setSSLHandshakeToHttpClient(builder, "DCAPIChannel");
			}
			RequestConfig requestConfig = RequestConfig.custom()
					 .setRedirectsEnabled(false)
					 .setConnectTimeout(60000)
			 		 .setConnectionRequestTimeout(60000)
			 		 .setSocketTimeout(60000)
				     .build();
			builder.setDefaultRequestConfig(requestConfig);
			CloseableHttpClient client = builder.build();
			HttpResponse response = client.execute(get);
			String responseString = "";
			if(response != null && response.getEntity() != null) {
				responseString = EntityUtils.toString(response.getEntity());
			}
			if(responseString.contains("The plain HTTP request was sent to HTTPS port")) {
				UEMMetaDataUtil.notifyUEMServiceDown(false, DCConnectionStatus.DC_INVALID_PROTOCOL);
				return null;
			}
			get.releaseConnection();
			if(DCCommonUtil.getInstance().isValidJSONObject(responseString)) {
				JSONObject respObj = new JSONObject(responseString);
				if (respObj != null && "IAM0001".equals(respObj.optString("errorCode"))) {
					UEMMetaDataUtil.notifyUEMServiceDown(false, DCConnectionStatus.DC_INVALID_APIKEY);
					return respObj;
				}
				UEMMetaDataUtil.notifyUEMServiceUp();
				return respObj;
			}
		} catch(SSLHandshakeException hex) {
			hex.printStackTrace();
			String isCustomTrusted = DCBundlingUtil.getInstance().getDCParameter("IS_CUSTOM_TRUSTSTORE");
			if(hex.getMessage().contains("PKIX path building failed") && isCustomTrusted != null && isCustomTrusted.equalsIgnoreCase("true")) {
				UEMMetaDataUtil.notifyUEMServiceDown(true, DCConnectionStatus.DC_INVALID_PKIX_PATH);
				if(tryAgain == 0) {
					DCBundlingUtil.getInstance();
					DCBundlingUtil.updatePKIXTrustManager();
					return sendAPICall(get, 1);
				}
				return null;
			} else {
				UEMMetaDataUtil.notifyUEMServiceDown(true, DCConnectionStatus.DC_SSL_HANDSHAKE_NOT_ESTABLISHED);
			}
		} catch(MalformedURLException malEx) {
			UEMMetaDataUtil.notifyUEMServiceDown(true, DCConnectionStatus.DC_NOT_RUNNING);
		} catch(FileNotFoundException fnfEx) {
			UEMMetaDataUtil.notifyUEMServiceDown(true, DCConnectionStatus.DC_NOT_RUNNING);
		} catch(Exception ex) {
			ex.printStackTrace();
			if (FIPSUtil.isFIPSModeEnabled()) {
				String isCustomTrusted = DCBundlingUtil.getInstance().getDCParameter("IS_CUSTOM_TRUSTSTORE");
				ErrorCode errorCode = PKIXPathUtil.getInstance().checkForSSLHandshakeExceptionInFIPSMode(ex);
				if (ErrorCode.PKIX_FAILED.equals(errorCode) && isCustomTrusted != null
						&& isCustomTrusted.equalsIgnoreCase("true")) {
					UEMMetaDataUtil.notifyUEMServiceDown(false, DCConnectionStatus.DC_INVALID_PKIX_PATH);
					if (tryAgain == 0) {
						DCBundlingUtil.getInstance().updatePKIXTrustManager();
						return sendAPICall(get, 1);
					}
					return null;
				} else if(!ErrorCode.UNKNOWN_ERROR.equals(errorCode)) {
					UEMMetaDataUtil.notifyUEMServiceDown(true, DCConnectionStatus.DC_SSL_HANDSHAKE_NOT_ESTABLISHED);
				}
			} else {
				UEMMetaDataUtil.notifyUEMServiceDown(true, DCConnectionStatus.DC_NOT_RUNNING);
				logger.log(Level.WARNING, "DC Service is not reachable");
			}
		}
		return null;
	}

    /**
     * Handles one tool action from the UI payload and always returns a JSON result, normally
     * carrying an sdp_status code. It first sets MSP account context, reads license, user and
     * build details, and resolves the technician's API key. It then runs the branch whose name
     * matches action, ignoring case. Any exception after that is logged and the partly filled
     * result is returned, so callers never see an exception from here.
     */
    public JSONObject execute(ExecutorData data) throws Exception {
        JSONObject resultJson = new JSONObject();
        try {
            // action must be present; a missing key makes getString throw, and the outer catch
            // returns an empty result.
            JSONObject dataJson = data.getHtmlDataJson();
            String action = dataJson.getString("action");
            String licenseType = null;
            Long userIdforSDP = null;
            String userNameforSDP = null;
            String domainNameforSDP = null;
            String URL = null;
            String requestId = null;
            int compatablity = 0;
            String apiKey = null;
            // Admin users get admin_ variants of the status codes so the UI can show configuration
            // hints instead of generic errors.
            boolean isAdmin = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
            String accountName = null;
            Long dcCustomerId = null;
            // Under an MSP license the account id is placed in MSPThreadLocal under key 1, and the
            // remote customer id is resolved. Builds below 100699 use customer 0. A missing
            // accountId makes Long.valueOf fail, which the outer catch turns into an empty result.
            if (ServiceDeskUtil.isMSPLicense()) {
                try {
                    HashMap accMap = new HashMap();
                    accMap.put("1", String.valueOf(dataJson.get("accountId")));
                    MSPThreadLocal.set(accMap);
                }
                catch (Exception e) {
                    logger.log(Level.SEVERE, "Error while setting accountid in mspthreadlocal {0}", e.getMessage());
                }
                compatablity = UEMMetaDataUtil.getBuildNumber();
                accountName = dataJson.optString("accountName", "All Customer");
                Long accountId = Long.valueOf(dataJson.optString("accountId"));
                dcCustomerId = compatablity < 100699 ? 0L : MSPFactory.getAccountUtil().getCustomerIdForRequiredAccount(accountId).longValue();
            }
            // Errors while reading these details are only logged, so fields such as licenseType or
            // domainNameforSDP may stay null for the branches below. An unconfigured server
            // returns server_down before any key lookup.
            try {
                licenseType = ServiceDeskUtil.getInstance().getLicenseType();
                userIdforSDP = ServiceDeskUtil.getInstance().getUserId();
                userNameforSDP = ServiceDeskUtil.getInstance().getUserName(userIdforSDP);
                domainNameforSDP = ServiceDeskUtil.getInstance().getDomainNameForUserId(userIdforSDP);
                URL = this.getDCBaseURL();
                if (!DCBundlingUtil.getInstance().isDCConfigured()) {
                    if (isAdmin) {
                        resultJson.put("sdp_status", (Object)"admin_server_down");
                        return resultJson;
                    }
                    resultJson.put("sdp_status", (Object)"server_down");
                    return resultJson;
                }
                compatablity = UEMMetaDataUtil.getBuildNumber();
            }
            catch (Exception e) {
                logger.log(Level.SEVERE, "Error while getting the Basic details {0}", new Object[]{e});
            }
            try {
                // The key lookup may sync the technician and retry; any failure ends the call with
                // usernot available, plus the user name and domain for display, and the - domain
                // is shown as Local Authentication.
                apiKey = this.getAPIKeyOfDCForUser();
            }
            catch (Exception e) {
                logger.log(Level.SEVERE, "Exception in getting user API Key : {0}", e.getMessage());
                resultJson.put("userName", (Object)userNameforSDP);
                if (domainNameforSDP.equalsIgnoreCase("-")) {
                    domainNameforSDP = "Local Authentication";
                }
                resultJson.put("domainName", (Object)domainNameforSDP);
                if (isAdmin) {
                    resultJson.put("sdp_status", (Object)"adminusernot available");
                    return resultJson;
                }
                resultJson.put("sdp_status", (Object)"usernot available");
                return resultJson;
            }
            // The chat action only records a note on the request; it does not return, and since no
            // later branch matches, the empty result is returned at the end.
            if (action.equalsIgnoreCase("chat")) {
                String workstationNameforDC = dataJson.getString("computerName");
                if (dataJson.has("requestId")) {
                    requestId = dataJson.getString("requestId");
                }
                String notesText = action;
                // The computer name is HTML-encoded inside the note while the product name is
                // inserted as returned by DCBundlingUtil.
                notesText = notesText + " action has been successfully initiated for <b>" + XSSEncoder.getInstance().encodeHTML(workstationNameforDC) + "</b>" + " using " + DCBundlingUtil.getInstance().getIntegProdName();
                if (requestId != null && workstationNameforDC != null && ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
                    // The bridge that writes request notes is loaded by class name at runtime, and
                    // only when a request id and computer name exist on a service desk build.
                    AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                    sdpBridge.addWorkOrderNotes(Long.parseLong(requestId), notesText, userIdforSDP, "true", "no", false);
                }
            }
            // Lists users logged on to a live computer for chat. The computer is found through
            // getComputerAvailabeStatus. Builds below 100677 use the older users endpoint; newer
            // builds use resourceUsers. The user count sets sdp_status, and on newer builds a
            // chat_uri is added that ends with an empty loggedOnUserName for the UI to complete.
            if (action.equalsIgnoreCase("getChatUsers")) {
                String workstationNameforDC = dataJson.getString("computerName");
                JSONObject computerStatus = new JSONObject();
                computerStatus = ServiceDeskUtil.isMSPLicense() ? this.getComputerAvailabeStatus(workstationNameforDC, apiKey, accountName) : this.getComputerAvailabeStatus(workstationNameforDC, apiKey);
                String response = null;
                String resource_id = null;
                String computerLiveStatus = null;
                if (computerStatus.has("resource_id") && computerStatus.has("computer_live_status")) {
                    resource_id = String.valueOf(computerStatus.get("resource_id"));
                    computerLiveStatus = computerStatus.getString("computer_live_status");
                    // computer_live_status is compared as the string 1, because
                    // getComputerAvailabeStatus stores the number converted with Long.toString.
                    if (computerLiveStatus != null && computerLiveStatus.equalsIgnoreCase("1")) {
                        HashMap map = new HashMap();
                        JSONObject userJSON = null;
                        JSONArray userArray = null;
                        JSONObject resuljs = new JSONObject();
                        if (compatablity < 100677) {
                            String servletURL = "/api/" + desktopCentralAPIVersion + "/userManagement/users/getUsersforComputer?resourceId=" + resource_id;
                            response = ServiceDeskUtil.isMSPLicense() ? this.getResponseFromDC(servletURL, dcCustomerId) : this.getResponseFromDC(servletURL);
                            JSONObject responsefromDC = new JSONObject(response);
                            if (responsefromDC.has("error_code")) {
                                resultJson.put("sdp_status", (Object)"failed");
                                resultJson.put("error_code", (Object)String.valueOf(responsefromDC.get("error_code")));
                                resultJson.put("error_description", (Object)String.valueOf(responsefromDC.get("error_description")));
                                return resultJson;
                            }
                            JSONObject responseJSON = responsefromDC.getJSONObject("message_response");
                            userJSON = responseJSON.getJSONObject("users");
                            if (userJSON.has("MESSAGE")) {
                                String errorMessage = userJSON.getString("MESSAGE");
                                if (errorMessage.equalsIgnoreCase("User is not available for that computer")) {
                                    resultJson.put("sdp_status", (Object)"User not available");
                                    return resultJson;
                                }
                            }
                            // The user array is keyed by the resource id string under
                            // message_response.users.
                            userArray = userJSON.getJSONArray(resource_id);
                            if (userArray.length() > 0) {
                                try {
                                    int i = 0;
                                    // The loop ends when getJSONObject throws past the last index;
                                    // that exception is caught and logged. JSONObject.put copies
                                    // the map's current entries, so reusing one map still stores
                                    // each user's values, keyed by user name, and duplicate names
                                    // keep the last one.
                                    while (userArray.getJSONObject(i) != null) {
                                        JSONObject value = userArray.getJSONObject(i);
                                        String userId = value.getString("resourceID");
                                        String userName = value.getString("name");
                                        map.put("userresourceId", userId);
                                        map.put("username", userName);
                                        resuljs.put(userName, map);
                                        ++i;
                                    }
                                }
                                catch (Exception e) {
                                    logger.log(Level.SEVERE, "Error while getting the chat users for particular computer from SDP {0}", new Object[]{e});
                                }
                            }
                        } else {
                            String servletURL = "/dcapi/tools/" + resource_id + "/resourceUsers?";
                            response = ServiceDeskUtil.isMSPLicense() ? this.getResponseFromDCGet(servletURL, null, dcCustomerId) : this.getResponseFromDCGet(servletURL);
                            new JSONArray();
                            // A null or empty reply skips parsing, leaving resuljs empty, which is
                            // reported as No users below.
                            if (response != null && !response.isEmpty()) {
                                JSONObject responsefromDC = new JSONObject(response);
                                JSONObject resourceUsers = responsefromDC.optJSONObject("resourceUsers");
                                if (resourceUsers == null) {
                                    resultJson.put("sdp_status", (Object)"No users");
                                    return resultJson;
                                }
                                resuljs = this.getDatafromResponse(resourceUsers);
                            }
                        }
                        // The status is chosen from the number of users found: exactly one gives
                        // onlyoneuser, none gives No users, two or more give success.
                        if (resuljs.length() == 1) {
                            resultJson.put("sdp_status", (Object)"onlyoneuser");
                        } else if (resuljs.length() == 0) {
                            resultJson.put("sdp_status", (Object)"No users");
                        } else {
                            resultJson.put("sdp_status", (Object)"success");
                        }
                        if (compatablity >= 100677) {
                            String chat_uri;
                            if (ServiceDeskUtil.isMSPLicense()) {
                                // Under an MSP license the chat link carries the customer id as a
                                // query parameter before the fragment; otherwise the plain web
                                // client fragment is used.
                                chat_uri = this.getToolBaseUrl(dcCustomerId) + "/webclient?sdp&customerID=" + dcCustomerId + "#/uems/tools/chat/" + resource_id + "/text-chat?chatInitiatedFrom=ChatHome&loggedOnUserName=";
                            } else {
                                chat_uri = this.getToolBaseUrl() + "/webclient#/uems/tools/chat/" + resource_id + "/text-chat?chatInitiatedFrom=ChatHome&loggedOnUserName=";
                            }
                            resultJson.put("chat_uri", (Object)chat_uri);
                        }
                        resultJson.put("computerList", (Object)resuljs);
                    } else {
                        resultJson.put("sdp_status", (Object)"computerisnotlive");
                    }
                } else if (computerStatus.has("sdp_status")) {
                    String sdpStatus = computerStatus.getString("sdp_status");
                    if (sdpStatus.equalsIgnoreCase("adminusernot available")) {
                        resultJson.put("sdp_status", (Object)"adminusernot available");
                    } else {
                        resultJson.put("sdp_status", (Object)"usernot available");
                    }
                } else {
                    resultJson.put("sdp_status", (Object)"computernotavailable");
                }
                return resultJson;
            }
            // Finds computers where a given requester is logged in, for chat. The domain and login
            // name are placed in the query without encoding. A zero userResourceID (optLong's
            // default) means the user is unknown on the server. Builds below 100677 get build
            // below together with the requester name.
            if (action.equalsIgnoreCase("getLoggedInComp")) {
                String userId = String.valueOf(dataJson.get("userId"));
                String loginName = ServiceDeskUtil.getInstance().getLoginNameFor(userId);
                String requesterDomainName = ServiceDeskUtil.getInstance().getDomainNameForUserId(new Long(userId));
                if (loginName == null) {
                    resultJson.put("sdp_status", (Object)"No loginName");
                    return resultJson;
                }
                if (compatablity >= 100677) {
                    String response;
                    String servletURL = "/dcapi/tools/chat/computerNames?domainName=" + requesterDomainName + "&loginName=" + loginName;
                    response = null;
                    JSONObject resuljs = new JSONObject();
                    response = ServiceDeskUtil.isMSPLicense() ? this.getResponseFromDCGet(servletURL, null, dcCustomerId) : this.getResponseFromDCGet(servletURL);
                    if (response != null) {
                        JSONObject responseJson = new JSONObject(response);
                        Long userResourceID = responseJson.optLong("userResourceID");
                        // userResourceID is a boxed Long; comparing with 0L unboxes it, and
                        // optLong never returns null, so this check does not throw.
                        if (userResourceID == 0L) {
                            resultJson.put("sdp_status", (Object)"User not in product");
                            return resultJson;
                        }
                        JSONObject loggedInComp = responseJson.optJSONObject("loggedInComputers");
                        if (loggedInComp != null) {
                            resuljs = this.getDatafromResponse(loggedInComp);
                            if (resuljs.length() == 1) {
                                resultJson.put("sdp_status", (Object)"onlyoneuser");
                            } else {
                                resultJson.put("sdp_status", (Object)"success");
                            }
                            // The chat link keeps the literal segment resource_id in its path and
                            // puts the login name in loggedOnUserName.
                            String chat_uri = "";
                            if (ServiceDeskUtil.isMSPLicense()) {
                                chat_uri = this.getToolBaseUrl(dcCustomerId) + "/webclient?sdp&customerID=" + dcCustomerId + "#/uems/tools/chat/resource_id/text-chat?chatInitiatedFrom=ChatHome&loggedOnUserName=" + loginName;
                            } else {
                                chat_uri = this.getToolBaseUrl() + "/webclient#/uems/tools/chat/resource_id/text-chat?chatInitiatedFrom=ChatHome&loggedOnUserName=" + loginName;
                            }
                            resultJson.put("chat_uri", (Object)chat_uri);
                        } else {
                            resultJson.put("sdp_status", (Object)"User not available");
                        }
                        resultJson.put("computerList", (Object)resuljs);
                        return resultJson;
                    }
                    // A null reply from the computer-names lookup returns the still-empty result.
                    return resultJson;
                }
                resultJson.put("sdp_status", (Object)"build below");
                resultJson.put("requesterName", (Object)loginName);
                return resultJson;
            }
            // Starts a remote-control session. The configuration check repeats here because the
            // earlier one can be skipped when reading basic details throws. A live computer is
            // required. Older builds use the /api connect call; newer builds POST an initiate
            // request and then GET connect details to build a browser viewer URL.
            if (action.equalsIgnoreCase("remotecontrol")) {
                if (!DCBundlingUtil.getInstance().isDCConfigured()) {
                    if (isAdmin) {
                        resultJson.put("sdp_status", (Object)"admin_server_down");
                        return resultJson;
                    }
                    resultJson.put("sdp_status", (Object)"server_down");
                    return resultJson;
                }
                String workstationNameforDC = dataJson.getString("computerName");
                String rmcRequestId = dataJson.optString("rmcRequestId");
                String userName = dataJson.optString("userName");
                JSONObject computerStatus = new JSONObject();
                computerStatus = ServiceDeskUtil.isMSPLicense() ? this.getComputerAvailabeStatus(workstationNameforDC, apiKey, accountName) : this.getComputerAvailabeStatus(workstationNameforDC, apiKey);
                String resource_id = null;
                String computerLiveStatus = null;
                if (computerStatus.has("resource_id") && computerStatus.has("computer_live_status")) {
                    resource_id = String.valueOf(computerStatus.get("resource_id"));
                    computerLiveStatus = computerStatus.getString("computer_live_status");
                    // requestId is read only when present and not JSON null; isNull alone would
                    // also be true for a missing key, hence both checks.
                    if (dataJson.has("requestId") && !dataJson.isNull("requestId")) {
                        requestId = dataJson.getString("requestId");
                    }
                    if (computerLiveStatus.equalsIgnoreCase("1")) {
                        if (compatablity < 100677) {
                            // The ticket id is appended even when requestId is null, in which case
                            // the query carries the text null.
                            String servletURL = "/api/" + desktopCentralAPIVersion + "/remotecontrol/computers/connect?resource_id=" + resource_id + "&sdp_ticket_id=" + requestId;
                            String response = "";
                            response = ServiceDeskUtil.isMSPLicense() ? this.getResponseFromDC(servletURL, dcCustomerId) : this.getResponseFromDC(servletURL);
                            JSONObject responsefromDC = new JSONObject(response);
                            String success = responsefromDC.getString("status");
                            if (success.equalsIgnoreCase("success")) {
                                JSONObject responseJSON = responsefromDC.getJSONObject("message_response");
                                JSONObject remoteControlJSON = responseJSON.getJSONObject("computers");
                                if (remoteControlJSON != null) {
                                    String url = remoteControlJSON.getString("connection_uri");
                                    String connectionid = String.valueOf(remoteControlJSON.get("connection_id"));
                                    resultJson.put("sdp_status", (Object)"success");
                                    resultJson.put("rds_uri", (Object)url);
                                    resultJson.put("connection_id", (Object)connectionid);
                                    if (rmcRequestId != null && !rmcRequestId.equalsIgnoreCase("")) {
                                        String viewerkey = "viewerkey";
                                        String useTcp = "useTcp";
                                        String clientId = "clientId";
                                        String useMyComputerGateway = "useMyComputerGateway";
                                        String displayname = "displayname";
                                        // The work-log link reuses values from the returned
                                        // connection URI, each pulled out by getParamValue, so
                                        // that URI must contain every named parameter followed by
                                        // an ampersand.
                                        String WorkLogUrl = DCCommonUtil.getInstance().getDCAppURL() + "/jsp/tools/worklog.jsp?viewerkey=" + this.getParamValue(url, viewerkey) + "&connectionId=" + this.getParamValue(url, clientId) + "&useTcp=" + this.getParamValue(url, useTcp) + "&useMyComputerGateway=" + this.getParamValue(url, useMyComputerGateway) + "&displayname=" + this.getParamValue(url, displayname) + "&ticketId=" + rmcRequestId + "&resourceID=" + resource_id + "&domainName=" + XSSEncoder.getInstance().encodeHTML(domainNameforSDP);
                                        resultJson.put("WorkLogUrl", (Object)WorkLogUrl);
                                    }
                                }
                                return resultJson;
                            }
                            resultJson.put("sdp_status", (Object)"failed");
                            String errorDesc = responsefromDC.getString("error_description");
                            resultJson.put("errorDesc", (Object)errorDesc);
                            return resultJson;
                        }
                        String servletURL = "/dcapi/tools/remoteControl/" + resource_id + "/initiate";
                        String reasonMsg = dataJson.getString("reasonMessage");
                        String response = null;
                        // A user name of UserMissing is replaced with Desktop as the session to
                        // shadow, and newlines in the reason are turned into spaces before the
                        // JSON body is built.
                        userName = "UserMissing".equals(userName) ? "Desktop" : userName;
                        String requestEntity = new JSONObject().put("shadowUserSessionName", (Object)userName).put("reasonMessage", (Object)reasonMsg.replaceAll("\n", " ")).toString();
                        response = ServiceDeskUtil.isMSPLicense() ? this.getRemoteControlInitiationResponse(servletURL, requestEntity, null, accountName) : this.getRemoteControlInitiationResponse(servletURL, requestEntity);
                        if (response != null) {
                            JSONObject responseJson = new JSONObject(response);
                            // optBoolean defaults to false, so a reply without isSuccess goes to
                            // the failure path and reports its errorCode.
                            boolean status = responseJson.optBoolean("isSuccess");
                            if (status) {
                                Long connectionId = responseJson.getJSONObject("connectionDetails").getLong("connectionId");
                                // The ticket id comes from requestId when present, otherwise from
                                // rmcRequestId when non-empty; with neither, the connect URL has
                                // no ticket parameter.
                                servletURL = "/dcapi/tools/remoteControl/" + resource_id + "/connect?isAlreadyConnectTech=" + false;
                                if (requestId != null) {
                                    servletURL = servletURL + ("&sdpTicketID=" + requestId);
                                } else if (rmcRequestId != null && !rmcRequestId.equalsIgnoreCase("")) {
                                    servletURL = servletURL + ("&sdpTicketID=" + rmcRequestId);
                                }
                                String connectResponse = "";
                                connectResponse = ServiceDeskUtil.isMSPLicense() ? this.getResponseFromDCGet(servletURL, null, dcCustomerId) : this.getResponseFromDCGet(servletURL);
                                JSONObject connectJSON = new JSONObject(connectResponse);
                                try {
                                    JSONObject fileTransferSetting = connectJSON.getJSONObject("fileTransferSettings");
                                    String clientIP = connectJSON.getString("clientIp");
                                    // The viewer URI is built from the connect reply by plain
                                    // concatenation, without encoding. Any missing required field
                                    // makes get or getString throw; the catch below then returns
                                    // the result without an sdp_status.
                                    String remoteControlURI = "/htmlViewer?resourceId=" + resource_id + "&connectReason=" + reasonMsg + "&connectTo=Desktop&displayname=" + connectJSON.getString("computerName") + "&viewerkey=" + connectJSON.get("meetingKey") + "&clientId=" + connectJSON.get("clientId") + "&isUserHasCallAccess=" + connectJSON.getBoolean("isUserHasCallAccess") + "&gatewayname=" + connectJSON.get("serverName") + "&email=" + connectJSON.getString("email") + "&viewOnlyMode=" + connectJSON.get("viewOnlyMode") + "&showQuickLaunch=" + connectJSON.get("showQuickLaunch") + "&osName=" + connectJSON.getString("osName") + "&hideCursor=" + connectJSON.get("isHideCursor") + "&clientIp=" + clientIP + "&defBlankScreen=" + connectJSON.get("isDefaultBlankScreen") + "&defBlockInput=" + connectJSON.get("isDefaultBlockInput") + "&showMMMsg=" + connectJSON.getBoolean("showMultiMonitorMsg") + "&serverLogLevel=" + connectJSON.getString("serverLogLevel") + "&isRtcEnabled=" + connectJSON.getBoolean("isRtcEnabled") + "&isFTDisabled=" + connectJSON.getBoolean("isFTDisabled") + "&relayIp=" + connectJSON.optString("relayIp") + "&isMSP=" + ServiceDeskUtil.getInstance().isMSPBuild() + "&loginID=" + connectJSON.get("loginID") + "&wsSecurePort=" + connectJSON.get("wsSecurePort") + "&wsNonSecurePort=" + connectJSON.get("wsNonSecurePort") + "&wsSecurePortStatus=" + connectJSON.get("wsSecurePortStatus") + "&wsNonSecurePortStatus=" + connectJSON.get("wsNonSecurePortStatus") + "&natPort=" + connectJSON.opt("natPort") + "&enableSSL=" + connectJSON.getBoolean("useSSL") + "&turnPortStatus=" + connectJSON.optInt("turnPortStatus", 0) + "&FtpPort=" + connectJSON.get("ftpPort") + "&agent_ipaddress=" + connectJSON.get("ipAddress") + "&webServerPort=" + connectJSON.get("webserverport") + "&lanNumofThreads=" + fileTransferSetting.get("lanThreadCount") + "&compressionEnabled=" + fileTransferSetting.get("isCompressionEnabled") + "&wanCompressionType=" + fileTransferSetting.get("wanCompressionType") + "&checksumEnabled=" + fileTransferSetting.get("isChecksumEnabled") + "&lanChunkSize=" + fileTransferSetting.get("lanChunkSize");
                                    String auth = connectJSON.optString("ticket");
                                    // An authentication ticket is appended only when the reply has
                                    // a non-blank ticket value.
                                    if (auth != null && !"".equals(auth.trim())) {
                                        remoteControlURI = remoteControlURI + "&authticket=" + auth;
                                    }
                                    resultJson.put("sdp_status", (Object)"success");
                                    if (ServiceDeskUtil.isMSPLicense()) {
                                        // rds_uri is the tool base URL from getToolBaseUrl plus
                                        // the viewer path; MSP licenses resolve the base with the
                                        // customer id.
                                        resultJson.put("rds_uri", (Object)(this.getToolBaseUrl(dcCustomerId) + remoteControlURI));
                                    } else {
                                        resultJson.put("rds_uri", (Object)(this.getToolBaseUrl() + remoteControlURI));
                                    }
                                    resultJson.put("connection_id", (Object)connectionId);
                                    boolean worklog = connectJSON.optBoolean("isWorklogSupported");
                                    // A work-log link is added only for RMC requests and only when
                                    // the connect reply marks work logs as supported.
                                    if (rmcRequestId != null && !rmcRequestId.equalsIgnoreCase("") && worklog) {
                                        String WorkLogUrl = DCCommonUtil.getInstance().getDCAppURL() + "/jsp/tools/worklog.jsp?viewerkey=" + connectJSON.get("meetingKey") + "&connectionId=" + connectJSON.get("clientId") + "&displayname=" + connectJSON.getString("computerName") + "&ticketId=" + rmcRequestId + "&resourceID=" + resource_id + "&domainName=" + XSSEncoder.getInstance().encodeHTML(domainNameforSDP);
                                        resultJson.put("WorkLogUrl", (Object)WorkLogUrl);
                                    }
                                    return resultJson;
                                }
                                catch (Exception e) {
                                    logger.log(Level.SEVERE, "Error while forming htmlviewer url {0}", new Object[]{e});
                                    return resultJson;
                                }
                            }
                            String errorCode = String.valueOf(responseJson.get("errorCode"));
                            resultJson.put("sdp_status", (Object)"failed");
                            resultJson.put("errorDesc", (Object)errorCode);
                            logger.log(Level.WARNING, "RemoteControl Status failed {0}", String.valueOf(responseJson.opt("errorMsg")));
                        }
                        // Reached when the initiation reply is null, or after a failure was filled
                        // in above.
                        return resultJson;
                    }
                    resultJson.put("sdp_status", (Object)"computerisnotlive");
                    return resultJson;
                }
                // No resource id was found: a status passed up from the lookup is mapped to the
                // user-not-available codes, anything else to computernotavailable.
                if (computerStatus.has("sdp_status")) {
                    String sdpStatus = computerStatus.getString("sdp_status");
                    if (sdpStatus.equalsIgnoreCase("adminusernot available")) {
                        resultJson.put("sdp_status", (Object)"adminusernot available");
                    } else {
                        resultJson.put("sdp_status", (Object)"usernot available");
                    }
                } else {
                    resultJson.put("sdp_status", (Object)"computernotavailable");
                }
                return resultJson;
            }
            // Opens the system manager for a live computer through the /api sysmanager call. Under
            // an MSP license the customer id is added as a query parameter via getDCMSPParam. On
            // success, sdp_status holds the returned URL itself rather than a status word.
            if (action.equalsIgnoreCase("system manager")) {
                String workstationNameforDC = dataJson.getString("computerName");
                if (dataJson.has("requestId") && !dataJson.isNull("requestId")) {
                    requestId = dataJson.getString("requestId");
                }
                JSONObject computerStatus = new JSONObject();
                computerStatus = ServiceDeskUtil.isMSPLicense() ? this.getComputerAvailabeStatus(workstationNameforDC, apiKey, accountName) : this.getComputerAvailabeStatus(workstationNameforDC, apiKey);
                String resource_id = null;
                String computerLiveStatus = null;
                if (computerStatus.has("resource_id") && computerStatus.has("computer_live_status")) {
                    resource_id = String.valueOf(computerStatus.get("resource_id"));
                    computerLiveStatus = computerStatus.getString("computer_live_status");
                    if (computerLiveStatus.equalsIgnoreCase("1")) {
                        String servletURL = "/api/" + desktopCentralAPIVersion + "/sysmanager/computers/connect?resource_id=" + resource_id;
                        String response = "";
                        if (ServiceDeskUtil.isMSPLicense()) {
                            servletURL = servletURL + this.getDCMSPParam("&", accountName);
                            response = this.getResponseFromDC(servletURL);
                        } else {
                            response = this.getResponseFromDC(servletURL);
                        }
                        JSONObject responsefromDC = new JSONObject(response);
                        String success = responsefromDC.getString("status");
                        if (success.equalsIgnoreCase("success")) {
                            JSONObject responseJSON = responsefromDC.getJSONObject("message_response");
                            JSONObject systemManagerJSON = responseJSON.getJSONObject("computers");
                            if (systemManagerJSON != null) {
                                String notesText;
                                String url = systemManagerJSON.getString("system_manager_uri");
                                if (ServiceDeskUtil.isMSPLicense()) {
                                    // Under MSP the URL gets customerID= plus the id appended
                                    // directly, or &isPlugInMode=true when no customer id is
                                    // known.
                                    url = dcCustomerId != null ? url + "customerID=" + dcCustomerId : url + "&isPlugInMode=true";
                                }
                                resultJson.put("sdp_status", (Object)url);
                                notesText = action;
                                notesText = notesText + " action has been successfully initiated for <b>" + XSSEncoder.getInstance().encodeHTML(workstationNameforDC) + " </b>" + "using " + XSSEncoder.getInstance().encodeHTML(DCBundlingUtil.getInstance().getIntegProdName());
                                if (requestId != null && ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
                                    AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                                    sdpBridge.addWorkOrderNotes(Long.parseLong(requestId), notesText, userIdforSDP, "true", "no", false);
                                }
                                resultJson.put("notesText", (Object)notesText);
                            }
                            return resultJson;
                        }
                        if (responsefromDC.has("error_code")) {
                            resultJson.put("error_code", (Object)String.valueOf(responsefromDC.get("error_code")));
                        }
                        resultJson.put("sdp_status", (Object)"failed");
                        String errorDesc = responsefromDC.getString("error_description");
                        resultJson.put("errorDesc", (Object)errorDesc);
                        return resultJson;
                    }
                    resultJson.put("sdp_status", (Object)"computerisnotlive");
                    return resultJson;
                }
                if (computerStatus.has("sdp_status")) {
                    String sdpStatus = computerStatus.getString("sdp_status");
                    if (sdpStatus.equalsIgnoreCase("adminusernot available")) {
                        resultJson.put("sdp_status", (Object)"adminusernot available");
                    } else {
                        resultJson.put("sdp_status", (Object)"usernot available");
                    }
                } else {
                    resultJson.put("sdp_status", (Object)"computernotavailable");
                }
                return resultJson;
            }
            // Runs a power action (lock, shutdown, restart, standby or Hibernate) on a live
            // computer. The action is lower-cased into the path, so Hibernate posts to
            // /remoteshutdown/computers/hibernate/. The body is a JSON list holding the one
            // resource id. The not-found branch does not return, but no later branch matches these
            // actions.
            if (action.equalsIgnoreCase("lock") || action.equalsIgnoreCase("shutdown") || action.equalsIgnoreCase("restart") || action.equalsIgnoreCase("standby") || action.equalsIgnoreCase("Hibernate")) {
                String workstationNameforDC = dataJson.getString("computerName");
                JSONObject computerStatus = new JSONObject();
                computerStatus = ServiceDeskUtil.isMSPLicense() ? this.getComputerAvailabeStatus(workstationNameforDC, apiKey, accountName) : this.getComputerAvailabeStatus(workstationNameforDC, apiKey);
                String resource_id = null;
                String computerLiveStatus = null;
                if (dataJson.has("requestId")) {
                    requestId = dataJson.getString("requestId");
                }
                if (computerStatus.has("resource_id") && computerStatus.has("computer_live_status")) {
                    resource_id = computerStatus.getString("resource_id");
                    computerLiveStatus = computerStatus.getString("computer_live_status");
                    String requestBody = "    {\"resource_ids\": [" + resource_id + "] }";
                    if (computerLiveStatus.equalsIgnoreCase("1")) {
                        action = action.toLowerCase();
                        String servletURL = "/api/" + desktopCentralAPIVersion + "/remoteshutdown/computers/" + action + "/";
                        if (ServiceDeskUtil.isMSPLicense()) {
                            servletURL = servletURL + this.getDCMSPParam("?", accountName);
                        }
                        HashMap<String, String> headers = new HashMap<String, String>();
                        headers.put("Authorization", apiKey);
                        headers.put("DC-Integ-Param", "ServiceDeskPlus");
                        // withCharset(null) sends application/json with no charset parameter.
                        StringEntity body = new StringEntity(requestBody, ContentType.APPLICATION_JSON.withCharset((Charset)null));
                        // The POST reply is cast to JSONObject; a null reply makes getString
                        // throw, which the outer catch turns into the partial result.
                        JSONObject toolsJSON = (JSONObject)this.performHttpPost(servletURL, headers, null, body);
                        String status = toolsJSON.getString("status");
                        String notesText;
                        String errorDesc;
                        if (status.equalsIgnoreCase("success")) {
                            resultJson.put("sdp_status", (Object)"success");
                            notesText = action;
                            notesText = notesText + " action has been successfully initiated for <b>" + XSSEncoder.getInstance().encodeHTML(workstationNameforDC) + "</b> using " + DCBundlingUtil.getInstance().getIntegProdName();
                            if (requestId != null && ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
                                AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                                sdpBridge.addWorkOrderNotes(Long.parseLong(requestId), notesText, userIdforSDP, "true", "no", false);
                            }
                            resultJson.put("notesText", (Object)notesText);
                        } else {
                            if (toolsJSON.has("error_code")) {
                                resultJson.put("error_code", (Object)String.valueOf(toolsJSON.get("error_code")));
                            }
                            resultJson.put("sdp_status", (Object)"failed");
                            errorDesc = toolsJSON.getString("error_description");
                            resultJson.put("errorDesc", (Object)errorDesc);
                        }
                        return resultJson;
                    }
                    resultJson.put("sdp_status", (Object)"computerisnotlive");
                    return resultJson;
                }
                if (computerStatus.has("sdp_status")) {
                    String sdpStatus = computerStatus.getString("sdp_status");
                    if (sdpStatus.equalsIgnoreCase("adminusernot available")) {
                        resultJson.put("sdp_status", (Object)"adminusernot available");
                    } else {
                        resultJson.put("sdp_status", (Object)"usernot available");
                    }
                } else {
                    resultJson.put("sdp_status", (Object)"computernotavailable");
                }
            }
            // Sends a wake-on-LAN request for the computer, following the same lookup, live check,
            // POST and note steps as the power actions.
            if (action.equalsIgnoreCase("wakeonlan") || action.equalsIgnoreCase("wake on lan")) {
                String id = null;
                String workstationNameforDC = dataJson.getString("computerName");
                if (dataJson.has("resourceId")) {
                    id = dataJson.getString("resourceId");
                }
                JSONObject computerStatus = new JSONObject();
                computerStatus = ServiceDeskUtil.isMSPLicense() ? this.getComputerAvailabeStatus(workstationNameforDC, apiKey, accountName) : this.getComputerAvailabeStatus(workstationNameforDC, apiKey);
                String resource_id = null;
                String computerLiveStatus = null;
                if (computerStatus.has("resource_id") && computerStatus.has("computer_live_status")) {
                    resource_id = computerStatus.getString("resource_id");
                    computerLiveStatus = computerStatus.getString("computer_live_status");
                    if (dataJson.has("requestId")) {
                        requestId = dataJson.getString("requestId");
                    }
                    String requestBody = "    {\"resource_ids\": [" + resource_id + "] }";
                    if (computerLiveStatus.equalsIgnoreCase("1")) {
                        String servletURL = "/api/" + desktopCentralAPIVersion + "/wakeonlan/computers/wake/";
                        if (ServiceDeskUtil.isMSPLicense()) {
                            servletURL = servletURL + this.getDCMSPParam("?", accountName);
                        }
                        HashMap<String, String> headers = new HashMap<String, String>();
                        headers.put("Authorization", apiKey);
                        headers.put("DC-Integ-Param", "ServiceDeskPlus");
                        StringEntity body = new StringEntity(requestBody, ContentType.APPLICATION_JSON.withCharset((Charset)null));
                        JSONObject wolJSON = (JSONObject)this.performHttpPost(servletURL, headers, null, body);
                        String status2 = wolJSON.getString("status");
                        if (status2.equalsIgnoreCase("success")) {
                            resultJson.put("sdp_status", (Object)"success");
                            String notesText = action;
                            notesText = notesText + " action has been successfully initiated for <b>" + XSSEncoder.getInstance().encodeHTML(workstationNameforDC) + "</b>  using " + DCBundlingUtil.getInstance().getIntegProdName();
                            if (requestId != null && ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
                                AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                                sdpBridge.addWorkOrderNotes(Long.parseLong(requestId), notesText, userIdforSDP, "true", "no", false);
                            }
                            resultJson.put("notesText", (Object)notesText);
                            return resultJson;
                        }
                        if (wolJSON.has("error_code")) {
                            resultJson.put("error_code", (Object)String.valueOf(wolJSON.get("error_code")));
                        }
                        resultJson.put("sdp_status", (Object)"failed");
                        String errorDesc = wolJSON.getString("error_description");
                        resultJson.put("errorDesc", (Object)errorDesc);
                        return resultJson;
                    }
                    resultJson.put("sdp_status", (Object)"computerisnotlive");
                    return resultJson;
                }
                if (computerStatus.has("sdp_status")) {
                    String sdpStatus = computerStatus.getString("sdp_status");
                    if (sdpStatus.equalsIgnoreCase("adminusernot available")) {
                        resultJson.put("sdp_status", (Object)"adminusernot available");
                    } else {
                        resultJson.put("sdp_status", (Object)"usernot available");
                    }
                } else {
                    resultJson.put("sdp_status", (Object)"computernotavailable");
                }
                return resultJson;
            }
            // Lists the computers linked to a request that suit the chosen tool. It tests the
            // connection and sets the /api version from the build. It then reports failures in
            // this order: invalid key, server down, build below 100211, standard or unknown
            // license. The remaining assets are filtered by operating system and reported as
            // onlyone or morethanone.
            if (action.equalsIgnoreCase("getComputersforId")) {
                boolean isServerRunning = false;
                try {
                    isServerRunning = DCBundlingUtil.getInstance().testDCConnection();
                    // Sets the shared desktopCentralAPIVersion from the build number, so this
                    // action changes the /api paths used by every later request.
                    this.getDesktopCentralAPIVersion(compatablity);
                }
                catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception while getting the DC server details", e);
                }
                String isValidAPIKey = DCBundlingUtil.getInstance().requestValidateAPIKey();
                if (isValidAPIKey != null && isValidAPIKey.equals("false")) {
                    if (isAdmin) {
                        resultJson.put("sdp_status", (Object)"admin_auth_failed");
                        return resultJson;
                    }
                    resultJson.put("sdp_status", (Object)"auth_failed");
                    return resultJson;
                }
                if (!isServerRunning) {
                    if (isAdmin) {
                        resultJson.put("sdp_status", (Object)"admin_server_down");
                        return resultJson;
                    }
                    resultJson.put("sdp_status", (Object)"server_down");
                    return resultJson;
                }
                if (compatablity < 100211) {
                    if (isAdmin) {
                        resultJson.put("sdp_status", (Object)"admin_incompatiable");
                        return resultJson;
                    }
                    resultJson.put("sdp_status", (Object)"incompatiable");
                    return resultJson;
                }
                if (licenseType == null || licenseType.equalsIgnoreCase("standard")) {
                    resultJson.put("sdp_status", (Object)"uemproducts");
                    return resultJson;
                }
                HashMap workstationmap = new HashMap();
                JSONArray assetList = new JSONArray();
                JSONObject citoWorkorderID = new JSONObject();
                // On a service desk build with both wsName and requestId set, the assets linked to
                // the request are used; otherwise the single wsName given is used. isNull is also
                // true for a missing key.
                if (ServiceDeskUtil.getInstance().isServiceDeskBuild() && !dataJson.isNull("wsName") && !dataJson.isNull("requestId")) {
                    AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                    requestId = dataJson.getString("requestId");
                    assetList = sdpBridge.getAssociatedASSETsAsJSON(Long.valueOf(requestId));
                } else {
                    JSONObject wsName = new JSONObject();
                    wsName.put("text", dataJson.getString("wsName"));
                    assetList.put(wsName);
                }
                JSONArray computerList = new JSONArray();
                int size = assetList.length();
                String toolsAction = dataJson.getString("toolAction");
                if (size > 0) {
                    for (int i = 0; i < size; ++i) {
                        JSONObject assetJSON = assetList.getJSONObject(i);
                        String workstationName = assetJSON.getString("text");
                        Long workstationID = AssetUtil.getInstance().getWorkstationId(workstationName);
                        String osName = ScanUtil.getInstance().getOSName(workstationID.longValue());
                        String os = "notaccepted";
                        // Remotecontrol accepts any OS; Wakeonlan, Chat and System Manager need
                        // Windows; every other tool accepts Windows or macOS. Matching is a
                        // case-insensitive substring test on the stored OS name.
                        if (toolsAction.equalsIgnoreCase("Remotecontrol")) {
                            os = "accepted";
                        } else if (toolsAction.equalsIgnoreCase("Wakeonlan") || toolsAction.equalsIgnoreCase("Chat") || toolsAction.equalsIgnoreCase("System Manager")) {
                            if (osName != null && osName.toLowerCase().contains("windows")) {
                                os = "accepted";
                            }
                        } else if (osName != null && (osName.toLowerCase().contains("windows") || osName.toLowerCase().contains("mac"))) {
                            os = "accepted";
                        }
                        if (!os.equalsIgnoreCase("accepted")) continue;
                        JSONObject jobj = new JSONObject();
                        jobj.put("id", (Object)workstationID);
                        jobj.put("text", (Object)workstationName);
                        jobj.put("isWindows", osName.toLowerCase().contains("windows"));
                        computerList.put(jobj);
                    }
                }
                // size now counts the filtered computers. One match is keyed by the workstation id
                // and reported as onlyone. Several are each added under their id and reported as
                // morethanone. None leaves sdp_status unset and workstationnames empty.
                if ((size = computerList.length()) == 1) {
                    JSONObject ciJSON = computerList.getJSONObject(0);
                    String.valueOf(ciJSON.get("id"));
                    String workstationName = ciJSON.getString("text");
                    Boolean isWindows = ciJSON.getBoolean("isWindows");
                    Long workstationID = AssetUtil.getInstance().getWorkstationId(workstationName);
                    workstationmap.put("workstationID", String.valueOf(workstationID));
                    workstationmap.put("ComputerName", workstationName);
                    workstationmap.put("isWindows", isWindows);
                    citoWorkorderID.put(String.valueOf(workstationID), workstationmap);
                    resultJson.put("sdp_status", (Object)"onlyone");
                } else if (size > 1) {
                    for (int i = 0; i < size; ++i) {
                        JSONObject ciJSON = computerList.getJSONObject(i);
                        String workstationId = String.valueOf(ciJSON.get("id"));
                        String workstationName = ciJSON.getString("text");
                        Boolean isWindows = ciJSON.getBoolean("isWindows");
                        Long workstationID = AssetUtil.getInstance().getWorkstationId(workstationName);
                        // workstationmap is reused on each pass; JSONObject.put copies its current
                        // entries, so every id keeps its own name and flag.
                        workstationmap.put("ComputerName", workstationName);
                        workstationmap.put("resourceId", workstationID);
                        workstationmap.put("isWindows", isWindows);
                        citoWorkorderID.put(String.valueOf(workstationId), workstationmap);
                        resultJson.put("sdp_status", (Object)"morethanone");
                    }
                }
                resultJson.put("workstationnames", (Object)citoWorkorderID);
            }
            // Searches computers for the tool picker. When the license is not standard (or
            // unknown) it queries the local inventory tables. Otherwise it calls the remote /api
            // som list with the configured global key. Either way computerList maps a resource id
            // to a name, id and, in some cases, an isWindows flag.
            if (action.equalsIgnoreCase("getComputers")) {
                String searchString = dataJson.getString("searchString");
                String toolsAction = dataJson.getString("toolAction");
                if (licenseType == null || !licenseType.equalsIgnoreCase("standard")) {
                    SelectQueryImpl workstationQuery = new SelectQueryImpl(new Table("SystemInfo"));
                    workstationQuery.addJoin(new Join("SystemInfo", "OsInfo", new String[]{"WORKSTATIONID"}, new String[]{"WORKSTATIONID"}, Join.INNER_JOIN));
                    workstationQuery.addSelectColumn(Column.getColumn("SystemInfo", "*"));
                    workstationQuery.addSelectColumn(Column.getColumn("OsInfo", "*"));
                    Criteria searchCrit = new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONNAME"), searchString, QueryConstants.CONTAINS, Boolean.FALSE.booleanValue());
                    Criteria osCrit = null;
                    // The OS condition follows the same tool rules as getComputersforId: none for
                    // Remotecontrol, Windows for the three Windows-only tools, Windows or macOS
                    // otherwise.
                    if (toolsAction.equalsIgnoreCase("Remotecontrol")) {
                        osCrit = null;
                    } else if (toolsAction.equalsIgnoreCase("Wakeonlan") || toolsAction.equalsIgnoreCase("Chat") || toolsAction.equalsIgnoreCase("System Manager")) {
                        osCrit = new Criteria(Column.getColumn("OsInfo", "OSNAME"), "windows", QueryConstants.CONTAINS, false);
                    } else {
                        osCrit = new Criteria(Column.getColumn("OsInfo", "OSNAME"), "windows", QueryConstants.CONTAINS, false);
                        Criteria macCrit = new Criteria(Column.getColumn("OsInfo", "OSNAME"), "mac", QueryConstants.CONTAINS, false);
                        osCrit = osCrit.or(macCrit);
                    }
                    searchCrit = searchCrit.and(osCrit);
                    workstationQuery.setCriteria(searchCrit);
                    workstationQuery.addSortColumn(new SortColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"), true));
                    DataObject resultDO = DataAccessUtil.getInstance().get(workstationQuery);
                    LinkedHashMap map = new LinkedHashMap();
                    Iterator iter = resultDO.getRows("SystemInfo");
                    JSONObject resuljs = new JSONObject();
                    while (iter.hasNext()) {
                        Row softwareRow = (Row)iter.next();
                        map.put("ComputerName", (String)softwareRow.get("WORKSTATIONNAME"));
                        map.put("resourceId", (Long)softwareRow.get("WORKSTATIONID"));
                        // Finds the OsInfo row joined to this SystemInfo row to read its OS name.
                        Row OsInfoRow = resultDO.getRow("OsInfo", softwareRow);
                        boolean isWindows = OsInfoRow.getString("OSNAME").toLowerCase().contains("windows");
                        map.put("isWindows", String.valueOf(isWindows));
                        // The map is reused across rows; JSONObject.put copies it, so each id
                        // keeps its own values.
                        resuljs.put(((Long)softwareRow.get("WORKSTATIONID")).toString(), map);
                    }
                    resultJson.put("computerList", (Object)resuljs);
                } else {
                    String servletURL = null;
                    if (toolsAction.equalsIgnoreCase("Remotecontrol")) {
                        // The search text goes into the query unencoded; platformfilter=1 limits
                        // the Windows-only tools to that platform on the server side.
                        servletURL = "/api/" + desktopCentralAPIVersion + "/som/computers?searchcomputerfilter=" + searchString;
                    } else if (toolsAction.equalsIgnoreCase("Wakeonlan") || toolsAction.equalsIgnoreCase("Chat") || toolsAction.equalsIgnoreCase("System Manager")) {
                        servletURL = "/api/" + desktopCentralAPIVersion + "/som/computers?platformfilter=1&searchcomputerfilter=" + searchString;
                    } else {
                        servletURL = "/api/" + desktopCentralAPIVersion + "/som/computers?searchcomputerfilter=" + searchString;
                    }
                    if (ServiceDeskUtil.isMSPLicense()) {
                        servletURL = servletURL + this.getDCMSPParam("&", accountName);
                    }
                    String response = this.commonAPICallDC(servletURL, true, DCBundlingUtil.getDCAPIKey());
                    JSONObject responsefromDC = new JSONObject(response);
                    JSONObject responseJSON = responsefromDC.getJSONObject("message_response");
                    JSONArray responseArray = responseJSON.getJSONArray("computers");
                    JSONObject workstationJson = new JSONObject();
                    for (int i = 0; i < responseArray.length(); ++i) {
                        JSONObject objects = responseArray.getJSONObject(i);
                        HashMap<String, String> workstationmap = new HashMap<String, String>();
                        String osPlatform = objects.getString("os_platform_name");
                        String computerName = null;
                        String resourceid = null;
                        Boolean isWindows = false;
                        // For the four named tools every returned platform is kept and no
                        // isWindows flag is added; other tools keep only Windows or macOS entries
                        // and add the flag. Entries whose FQDN is -- are skipped.
                        if (toolsAction.equalsIgnoreCase("Remotecontrol") || toolsAction.equalsIgnoreCase("Wakeonlan") || toolsAction.equalsIgnoreCase("Chat") || toolsAction.equalsIgnoreCase("System Manager")) {
                            computerName = objects.getString("fqdn_name");
                            resourceid = String.valueOf(objects.get("resource_id"));
                            if (computerName.equalsIgnoreCase("--")) continue;
                            workstationmap.put("ComputerName", computerName);
                            workstationmap.put("resourceId", resourceid);
                            workstationJson.put(resourceid, workstationmap);
                            continue;
                        }
                        if (!osPlatform.contains("Windows") && !osPlatform.contains("Mac")) continue;
                        computerName = objects.getString("fqdn_name");
                        resourceid = String.valueOf(objects.get("resource_id"));
                        isWindows = osPlatform.contains("Windows");
                        if (computerName.equalsIgnoreCase("--")) continue;
                        workstationmap.put("ComputerName", computerName);
                        workstationmap.put("resourceId", resourceid);
                        workstationmap.put("isWindows", String.valueOf((boolean)isWindows));
                        workstationJson.put(resourceid, workstationmap);
                    }
                    resultJson.put("computerList", (Object)workstationJson);
                }
            }
            // Lists user names logged on to a computer. The local asset is mapped to its remote id
            // through NodeDiscovery. Liveness is checked by name without an MSP account, and the
            // user names are the keys of the resourceUsers object. An empty key is dropped.
            if (action.equalsIgnoreCase("getLoggedOnUsers")) {
                if (!DCBundlingUtil.getInstance().isDCConfigured()) {
                    if (isAdmin) {
                        resultJson.put("sdp_status", (Object)"admin_server_down");
                        return resultJson;
                    }
                    resultJson.put("sdp_status", (Object)"server_down");
                    return resultJson;
                }
                String resourceName = dataJson.getString("resourceName");
                Long wsId = AssetUtil.getInstance().getResourceID(resourceName);
                Long dcResId = NodeDiscovery.getInstance().getOtherAppIdForAsset(wsId, "UEM Agent");
                JSONObject computerStatus = new JSONObject();
                String computerLiveStatus = null;
                computerStatus = this.getComputerAvailabeStatus(resourceName, apiKey);
                if (computerStatus.has("resource_id") && computerStatus.has("computer_live_status")) {
                    computerLiveStatus = computerStatus.getString("computer_live_status");
                    if (computerLiveStatus.equalsIgnoreCase("1")) {
                        String servletURL = "/dcapi/tools/" + dcResId + "/resourceUsers";
                        String response = this.getResponseFromDCGet(servletURL);
                        JSONObject responsefromDC = new JSONObject(response);
                        JSONObject responseJSON = responsefromDC.getJSONObject("resourceUsers");
                        JSONArray userJson = new JSONArray();
                        for (String users : responseJSON.keySet()) {
                            if (users.equalsIgnoreCase("")) continue;
                            userJson.put(users);
                        }
                        resultJson.put("sdp_status", (Object)"success");
                        resultJson.put("userList", (Object)userJson);
                    } else {
                        resultJson.put("sdp_status", (Object)"computerisnotlive");
                    }
                } else if (computerStatus.has("sdp_status")) {
                    String sdpStatus = computerStatus.getString("sdp_status");
                    if (sdpStatus.equalsIgnoreCase("adminusernot available")) {
                        resultJson.put("sdp_status", (Object)"adminusernot available");
                    } else {
                        resultJson.put("sdp_status", (Object)"usernot available");
                    }
                } else {
                    resultJson.put("sdp_status", (Object)"computernotavailable");
                }
            }
            // Two-step user refresh. When the server reports no refresh started, one is initiated
            // and userRefreshInitiated becomes true. Otherwise the list is returned once
            // refreshStatus is 1. The caller is expected to repeat the action until the list
            // arrives.
            if (action.equalsIgnoreCase("refreshUsers")) {
                if (!DCBundlingUtil.getInstance().isDCConfigured()) {
                    if (isAdmin) {
                        resultJson.put("sdp_status", (Object)"admin_server_down");
                        return resultJson;
                    }
                    resultJson.put("sdp_status", (Object)"server_down");
                    return resultJson;
                }
                String resourceName = dataJson.getString("resourceName");
                Long wsId = AssetUtil.getInstance().getResourceID(resourceName);
                Long dcResId = NodeDiscovery.getInstance().getOtherAppIdForAsset(wsId, "UEM Agent");
                JSONObject computerStatus = new JSONObject();
                String computerLiveStatus = null;
                computerStatus = this.getComputerAvailabeStatus(resourceName, apiKey);
                if (computerStatus.has("resource_id") && computerStatus.has("computer_live_status")) {
                    computerLiveStatus = computerStatus.getString("computer_live_status");
                    if (computerLiveStatus.equalsIgnoreCase("1")) {
                        String initiateRefreshURL = "/dcapi/tools/" + dcResId + "/users";
                        String userStatusURL = "/dcapi/tools/" + dcResId + "/userStatus";
                        String response = this.getResponseFromDCGet(userStatusURL);
                        JSONObject responsefromDC = new JSONObject(response);
                        // getBoolean throws when startUserRefresh is absent, which ends the call
                        // through the outer catch.
                        Boolean userRefreshInitiated = responsefromDC.getBoolean("startUserRefresh");
                        if (!userRefreshInitiated.booleanValue()) {
                            response = this.getResponseFromDCGet(initiateRefreshURL);
                            userRefreshInitiated = true;
                        } else {
                            Long status2 = responsefromDC.getLong("refreshStatus");
                            if (status2 == 1L) {
                                JSONArray users = responsefromDC.getJSONArray("usersList");
                                resultJson.put("userList", (Object)users);
                            }
                        }
                        resultJson.put("sdp_status", (Object)"success");
                        resultJson.put("userRefreshInitiated", (Object)userRefreshInitiated);
                    } else {
                        resultJson.put("sdp_status", (Object)"computerisnotlive");
                    }
                } else if (computerStatus.has("sdp_status")) {
                    String sdpStatus = computerStatus.getString("sdp_status");
                    if (sdpStatus.equalsIgnoreCase("adminusernot available")) {
                        resultJson.put("sdp_status", (Object)"adminusernot available");
                    } else {
                        resultJson.put("sdp_status", (Object)"usernot available");
                    }
                } else {
                    resultJson.put("sdp_status", (Object)"computernotavailable");
                }
            }
            // Reads the history of one remote-control session and adds a summary note with
            // computer name, start, end and duration to the request. The first history entry is
            // used. Which note template applies depends on the recorded file path.
            if (action.equalsIgnoreCase("getRemoteControlHistory")) {
                String connectionid = String.valueOf(dataJson.get("connectionid"));
                String servletURL = "/api/" + desktopCentralAPIVersion + "/remotecontrol/history?connidfilter=" + connectionid;
                String response = "";
                if (ServiceDeskUtil.isMSPLicense()) {
                    servletURL = servletURL + this.getDCMSPParam("&", accountName);
                    response = this.getResponseFromDCGet(servletURL, null, dcCustomerId);
                } else {
                    response = this.getResponseFromDCGet(servletURL);
                }
                JSONObject responsefromDC = new JSONObject(response);
                JSONObject responseJSON = responsefromDC.getJSONObject("message_response");
                JSONArray historyArray = responseJSON.getJSONArray("history");
                JSONObject value = historyArray.getJSONObject(0);
                String computer_name = value.getString("computer_name");
                String endTime = value.optString("end_time");
                String startingTime = value.optString("start_time");
                String time_duration = value.optString("time_duration");
                // A duration of 0 is shown as 1, so even a short session reads as 1 mins in the
                // note.
                if (time_duration != null && !time_duration.equalsIgnoreCase("") && time_duration.equalsIgnoreCase("0")) {
                    time_duration = "1";
                }
                // Start and end are epoch milliseconds; missing values become -, and present ones
                // are formatted with the current user's time format.
                Long startTime = startingTime != null && !startingTime.equalsIgnoreCase("") ? Long.valueOf(startingTime) : null;
                Long endingTime = endTime != null && !endTime.equalsIgnoreCase("") ? Long.valueOf(endTime) : null;
                String timeZoneCode = ServiceDeskUtil.getTimeFormatForUser(ServiceDeskUtil.getInstance().getUserId());
                startingTime = startTime != null ? new SimpleDateFormat(timeZoneCode).format(new Date(startTime)) : "-";
                endTime = endingTime != null ? new SimpleDateFormat(timeZoneCode).format(new Date(endingTime)) : "-";
                // The file path is URL-encoded before the checks below, so the substring search
                // runs on the encoded text.
                String filePath = XSSEncoder.getInstance().encodeURL(value.getString("file_path"));
                // Paths under server-data are cut from that segment and prefixed with the base
                // URL; paths containing actionToCall are joined to the base URL with a backslash;
                // any other path gives a note without a download link.
                if (filePath.contains("server-data")) {
                    String indexdata = "\\server-data";
                    int value1 = filePath.indexOf(indexdata);
                    filePath = filePath.substring(value1);
                    filePath = URL + filePath;
                    String notestext = "Remote Control Successfully Initiated using " + XSSEncoder.getInstance().encodeHTML(DCBundlingUtil.getInstance().getIntegProdName()) + ".</br> " + "<table><tr><td><b>ComputerName </b></td><td>: " + XSSEncoder.getInstance().encodeHTML(computer_name) + "</td></tr>" + "<tr><td><b>StartingTime </b></td><td>: " + startingTime + "</td></tr>" + "<tr><td><b>EndingTime </b></td><td>: " + endTime + "</td></tr>" + "<tr><td><b>TotalTime </b></td><td>: " + time_duration + "mins</td></tr></br>" + "<tr><td>Session Video <a href=" + filePath + ">click here</a> to download</td></tr></table>";
                    requestId = dataJson.getString("requestId");
                    if (requestId != null && ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
                        AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                        sdpBridge.addWorkOrderNotes(Long.parseLong(requestId), notestext, userIdforSDP, "true", "no", false);
                    }
                } else if (filePath.contains("actionToCall")) {
                    filePath = URL + "\\" + filePath;
                    String notestext = "Remote Control Successfully Initiated using " + XSSEncoder.getInstance().encodeHTML(DCBundlingUtil.getInstance().getIntegProdName()) + ".</br> " + "<table><tr><td><b>ComputerName </b></td><td>: " + XSSEncoder.getInstance().encodeHTML(computer_name) + "</td></tr>" + "<tr><td><b>StartingTime </b></td><td>: " + startingTime + "</td></tr>" + "<tr><td><b>EndingTime </b></td><td>: " + endTime + "</td></tr>" + "<tr><td><b>TotalTime </b></td><td>: " + time_duration + "mins</td></tr></br>" + "<tr><td>Session Video <a href=" + filePath + " target=\"_blank\">click here</a> to download</td></tr></table>";
                    requestId = dataJson.getString("requestId");
                    if (requestId != null && ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
                        AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                        sdpBridge.addWorkOrderNotes(Long.parseLong(requestId), notestext, userIdforSDP, "true", "no", false);
                    }
                } else {
                    String notestext = "Remote Control Successfully Initiated using " + XSSEncoder.getInstance().encodeHTML(DCBundlingUtil.getInstance().getIntegProdName()) + ".</br> " + " <table><tr><td><b>ComputerName </b></td><td>: " + XSSEncoder.getInstance().encodeHTML(computer_name) + "</td></tr>" + "<tr><td><b>StartingTime </b></td><td>: " + startingTime + "</td></tr>" + "<tr><td><b>EndingTime </b></td><td>: " + endTime + "</td></tr>" + "<tr><td><b>TotalTime </b></td><td>: " + time_duration + "mins</td></tr></table>";
                    requestId = dataJson.getString("requestId");
                    if (requestId != null && ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
                        AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                        sdpBridge.addWorkOrderNotes(Long.parseLong(requestId), notestext, userIdforSDP, "true", "no", false);
                    }
                }
            }
            // Lists login accounts from non-local domains (domain not -) whose name starts with
            // the search text, sorted by domain and keyed by login id.
            if (action.equalsIgnoreCase("getUserList")) {
                String searchString = dataJson.getString("searchString");
                SelectQueryImpl userQuery = new SelectQueryImpl(new Table("AaaLogin"));
                userQuery.addSelectColumn(Column.getColumn("AaaLogin", "*"));
                Criteria domainCrit = new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), "-", QueryConstants.NOT_EQUAL);
                Criteria searchCrit = new Criteria(Column.getColumn("AaaLogin", "NAME"), searchString, QueryConstants.STARTS_WITH, false);
                domainCrit = domainCrit.and(searchCrit);
                userQuery.setCriteria(domainCrit);
                userQuery.addSortColumn(new SortColumn(Column.getColumn("AaaLogin", "DOMAINNAME"), true));
                DataObject userDO = DataAccessUtil.getInstance().get(userQuery);
                Iterator userIter = userDO.getRows("AaaLogin");
                JSONObject userNameJson = new JSONObject();
                while (userIter.hasNext()) {
                    Row userNameRow = (Row)userIter.next();
                    HashMap<String, String> usernameMap = new HashMap<String, String>();
                    String userName = (String)userNameRow.get("NAME");
                    Long userID = (Long)userNameRow.get("LOGIN_ID");
                    usernameMap.put("userName", userName);
                    usernameMap.put("userNameid", String.valueOf(userID));
                    userNameJson.put(String.valueOf(userID), usernameMap);
                }
                resultJson.put("usernamelist", (Object)userNameJson);
            } else if (action.equalsIgnoreCase("getWorkstationlist")) {
                String searchString = dataJson.getString("searchString");
                String osType = dataJson.getString("ostype");
                int os = Integer.parseInt(osType);
                if (osType.equalsIgnoreCase("1")) {
                    osType = "windows";
                } else if (osType.equalsIgnoreCase("2")) {
                    osType = "mac";
                } else if (osType.equalsIgnoreCase("3")) {
                    osType = "Ubuntu";
                }
                JSONObject workstationJson = new JSONObject();
                if (licenseType != null && licenseType.equalsIgnoreCase("Standard")) {
                    // The standard license path always uses the 1.0 API segment rather than
                    // desktopCentralAPIVersion.
                    String servletURL = "/api/1.0/som/computers?platformfilter=" + os + "&searchcomputerfilter=" + searchString;
                    String response = this.commonAPICallDC(servletURL, true, DCBundlingUtil.getDCAPIKey());
                    JSONObject responsefromDC = new JSONObject(response);
                    JSONObject responseJSON = responsefromDC.getJSONObject("message_response");
                    JSONArray responseArray = responseJSON.getJSONArray("computers");
                    for (int i = 0; i < responseArray.length(); ++i) {
                        JSONObject objects = responseArray.getJSONObject(i);
                        HashMap<String, String> workstationmap = new HashMap<String, String>();
                        String computerName = objects.getString("fqdn_name");
                        String resourceid = String.valueOf(objects.get("resource_id"));
                        if (computerName.equalsIgnoreCase("--")) continue;
                        workstationmap.put("WorkstationName", computerName);
                        workstationmap.put("Workstationid", resourceid);
                        workstationJson.put(resourceid, workstationmap);
                    }
                    resultJson.put("workstationlist", (Object)workstationJson);
                } else {
                    SelectQueryImpl workstationQuery = new SelectQueryImpl(new Table("SystemInfo"));
                    workstationQuery.addJoin(new Join("SystemInfo", "OsInfo", new String[]{"WORKSTATIONID"}, new String[]{"WORKSTATIONID"}, Join.INNER_JOIN));
                    workstationQuery.addSelectColumn(Column.getColumn("SystemInfo", "*"));
                    workstationQuery.addSelectColumn(Column.getColumn("OsInfo", "*"));
                    Criteria osCrit = new Criteria(Column.getColumn("OsInfo", "OSNAME"), osType, QueryConstants.CONTAINS, false);
                    Criteria searchCrit = new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONNAME"), searchString, QueryConstants.STARTS_WITH, false);
                    searchCrit = searchCrit.and(osCrit);
                    workstationQuery.setCriteria(searchCrit);
                    workstationQuery.addSortColumn(new SortColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"), true));
                    DataObject result = DataAccessUtil.getInstance().get(workstationQuery);
                    Iterator workstationIter = result.getRows("SystemInfo");
                    while (workstationIter.hasNext()) {
                        Row workstationRow = (Row)workstationIter.next();
                        HashMap<String, String> workstationmap = new HashMap<String, String>();
                        String workstationName = (String)workstationRow.get("WORKSTATIONNAME");
                        Long workstationid = (Long)workstationRow.get("WORKSTATIONID");
                        workstationmap.put("WorkstationName", workstationName);
                        workstationmap.put("Workstationid", String.valueOf(workstationid));
                        workstationJson.put(String.valueOf(workstationid), workstationmap);
                    }
                    resultJson.put("workstationlist", (Object)workstationJson);
                }
            }
            // Returns the agent's live status for a local resource. The current user must be
            // allowed on that resource. The local id is mapped to the remote id, and the first
            // entry of the bulk details gives liveStatus. Without a remote id or details, the
            // result stays empty.
            if (action.equalsIgnoreCase("getAgentStatus")) {
                Long resourceId = dataJson.getLong("resourceId");
                if (resourceId != null && !"".equals(resourceId)) {
                    boolean isUserAllowed = AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), new Long(resourceId.longValue()));
                    if (!isUserAllowed) {
                        resultJson.put("errMsg", (Object)"user does not have permission to perform this operation");
                        return resultJson;
                    }
                    Long rsIdFromDC = NodeDiscovery.getInstance().getOtherAppIdForAsset(resourceId, "UEM Agent");
                    JSONArray response = null;
                    if (rsIdFromDC != null) {
                        response = this.getWorkstationDetailsInBulk(Arrays.asList(new Long[]{rsIdFromDC}), null, "resource_ids", apiKey);
                    }
                    if (response != null && response.length() > 0) {
                        JSONObject obj = response.getJSONObject(0);
                        JSONObject dcObj = new JSONObject().put("liveStatus", obj.getString("liveStatus"));
                        resultJson.put("agentStatus", (Object)dcObj);
                    }
                    return resultJson;
                }
            }
        }
        catch (Exception e) {
            // Any exception from a branch lands here; the result keeps whatever fields were set
            // before the failure.
            logger.log(Level.SEVERE, "Error in Deploy template configuration");
            e.printStackTrace();
        }
        return resultJson;
    }

    	
	/**
	 * Overload for non-MSP callers; the account name is passed as null.
	 */
	public org.json.JSONObject getComputerAvailabeStatus(String workstationNameforDC, String api) {
		return getComputerAvailabeStatus(workstationNameforDC, api, null);
	}

	
	/**
	 * Finds the computer on the server and returns resource_id, computer_live_status and
	 * domainName. It first looks up the local inventory for the name and domain. It then queries
	 * by mapped remote id, or by FQDN when no mapping exists. When nothing matches it retries with
	 * a domain plus short-name filter. A blank name, or any exception, returns an empty object.
	 */
	public org.json.JSONObject getComputerAvailabeStatus(String workstationNameforDC, String api, String accountName) {

		String computerLiveStatus = null;
		String resource_id = null;
		String domainName = null;
		String response = null;
		JSONObject computerStatus = new JSONObject(); 
		try {
			if (workstationNameforDC != null && !workstationNameforDC.equalsIgnoreCase("")) {
				SelectQueryImpl sqlImpl = new SelectQueryImpl(new Table("SystemInfo"));
				sqlImpl.addSelectColumn(Column.getColumn("SystemInfo", "*"));
				sqlImpl.addSelectColumn(Column.getColumn("SystemInfoDomain", "*"));
				sqlImpl.addSelectColumn(Column.getColumn("DomainInfo", "*"));
				sqlImpl.addJoin(new Join("SystemInfo", "SystemInfoDomain", new String[]{"WORKSTATIONID"}, new String[]{"WORKSTATIONID"}, Join.INNER_JOIN));
				sqlImpl.addJoin(new Join("SystemInfoDomain", "DomainInfo", new String[]{"DOMAINID"}, new String[]{"DOMAINID"}, Join.INNER_JOIN));
				// The lookup uses LIKE with the name as given; when several rows match, the loops
				// below keep the last domain and the last workstation id seen.
				sqlImpl.setCriteria(new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONNAME"), workstationNameforDC, QueryConstants.LIKE, false));
				DataObject domainObject = DataAccessUtil.getInstance().get(sqlImpl);
				Long wsId = null;
				Long dcResIdTemp = null;
				Iterator it;
				if (domainObject != null) {
					it = domainObject.getRows("DomainInfo");
					while (it.hasNext()) {
						Row domain = (Row) it.next();
						domainName = (String) domain.get("DOMAINNAME");
					}
					it = domainObject.getRows("SystemInfo");
					while (it.hasNext()) {
						Row sysRow = (Row) it.next();
						wsId = (Long) sysRow.get("WORKSTATIONID");
					}
				}
				if (wsId != null) {
					dcResIdTemp = NodeDiscovery.getInstance().getOtherAppIdForAsset(wsId, "UEM Agent");
				}
				if (dcResIdTemp != null) {
					if(ServiceDeskUtil.isMSPLicense()){
						response = getComputerStatusfromResourceId(String.valueOf(dcResIdTemp), accountName);				
					}else{
						response = getComputerStatusfromResourceId(String.valueOf(dcResIdTemp));
					}
				} else { //Failure case where resource id is not found in DB then...
					// When no remote id is known, a name with a dot after its first character is
					// treated as an FQDN; otherwise the domain is appended. Example: pc01 in
					// domain corp becomes pc01.corp. With no domain row found, the suffix is the
					// text null.
					int index = workstationNameforDC.toLowerCase().indexOf(".");
					if (index > 0) {
						if(ServiceDeskUtil.isMSPLicense()){
							response = getComputerStatus(domainName, workstationNameforDC, api, accountName);
						}else{
							response = getComputerStatus(domainName, workstationNameforDC, api);
						}
					} else{
						if(ServiceDeskUtil.isMSPLicense()){
							response = getComputerStatus(domainName, workstationNameforDC + "." + domainName, api, accountName);
						}else{
							response = getComputerStatus(domainName, workstationNameforDC + "." + domainName, api);
						}	
					}
				}
				// A null response makes this constructor throw, so the catch below returns the
				// empty status object.
				JSONObject responsefromDC = new JSONObject(response);
				// An error_code reply repeats the entire lookup with the same arguments and
				// returns that result.
				if(responsefromDC.has("error_code"))
				{
					if(ServiceDeskUtil.isMSPLicense()){
						computerStatus = getComputerAvailabeStatus(workstationNameforDC,api, accountName);
					} else{
						computerStatus = getComputerAvailabeStatus(workstationNameforDC,api);
					}					    
					return computerStatus;
				}
				JSONObject responseJSON = responsefromDC.getJSONObject("message_response");
				JSONArray responseArray = responseJSON.getJSONArray("computers");
				if (responseArray.length() > 0) {
					JSONObject value = responseArray.getJSONObject(0);
					// Only the first match is used; the live status is stored as text, such as 1,
					// which the execute branches compare against.
					domainName = value.getString("domain_netbios_name");
					resource_id = Long.toString(value.getLong("resource_id"));
					computerLiveStatus = Long.toString(value.getLong("computer_live_status"));
					computerStatus.put("resource_id", resource_id);
					computerStatus.put("computer_live_status", computerLiveStatus);
					computerStatus.put("domainName", domainName);
					return computerStatus;
				} else {
					// Partial-match fallback: an unknown domain becomes -, and the name is
					// lower-cased and cut at its first dot. Example: PC01.corp.local becomes pc01.
					if (domainName == null) {
						domainName = "-";
					}
					int index = workstationNameforDC.toLowerCase().indexOf(".");
					if (index > 0) {
						workstationNameforDC = workstationNameforDC.toLowerCase().substring(0, index);
					}
					if(ServiceDeskUtil.isMSPLicense()){
						response = getComputerStatusfromdomain(domainName, workstationNameforDC, api, accountName);
					}
					else{
						response = getComputerStatusfromdomain(domainName, workstationNameforDC, api);
					}
					responsefromDC = new JSONObject(response);
					responseJSON = responsefromDC.getJSONObject("message_response");
					responseArray = responseJSON.getJSONArray("computers");
					if (responseArray.length() > 0) {
						JSONObject value = responseArray.getJSONObject(0);
						domainName = value.getString("domain_netbios_name");
						resource_id = Long.toString(value.getLong("resource_id"));
						computerLiveStatus = Long.toString(value.getLong("computer_live_status"));
						computerStatus.put("resource_id", resource_id);
						computerStatus.put("computer_live_status", computerLiveStatus);
						computerStatus.put("domainName", domainName);
						return computerStatus;
					} else {
						// This object has no resource_id, so execute's branches report
						// computernotavailable for it.
						String status= "computernotavailable";
						computerStatus.put("status", status);
						return computerStatus;
					}
				}
			}		
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while validating the computer in DC", e);
		}
		return computerStatus; 
	}

	

	/**
	 * Overload without an MSP account name.
	 */
	private String getComputerStatusfromResourceId(String resourceId){
		return getComputerStatusfromResourceId(resourceId, null);
	}

	
	/**
	 * POSTs the /api computer list filtered by resource id, using the configured global key rather
	 * than the user's key. An exception, including a null reply hitting toString, is logged and
	 * null is returned.
	 */
	private String getComputerStatusfromResourceId(String resourceId, String accountName) {
		try {
			String servletURL = "/api/" + desktopCentralAPIVersion + "/som/computers?residfilter=" + resourceId;
			if (ServiceDeskUtil.isMSPLicense()) {
				servletURL = servletURL + getDCMSPParam("&", accountName);
			}
			HashMap<String, String> parameters = new HashMap<String, String>();
			parameters.put("fromSDP", "true");
			HashMap<String, String> headers =  new HashMap<String, String>();
			headers.put("Authorization", DCBundlingUtil.getDCAPIKey());
			headers.put("User-Agent",DCBundlingUtil.DC_USER_AGENT);
			JSONObject response = (JSONObject) performHttpPost(servletURL,headers, parameters, null);
			return response.toString();
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error while getting response from desktop central {0}",new Object[]{e});
		}
		return null;
	}

	public String getComputerStatus(String domainName, String workstationNameforDC, String api){
		return getComputerStatus(domainName, workstationNameforDC,api, null);
	}

	/**
	 * POSTs the /api computer list filtered by the given FQDN with the caller's key. No User-Agent
	 * header is added, and the name is not encoded. Failures are logged and return null.
	 */
	public String getComputerStatus(String domainName, String workstationNameforDC, String api, String accountName) {
		try {
			String servletURL = "/api/" + desktopCentralAPIVersion + "/som/computers?fqdnfilter=" + workstationNameforDC;
			if (ServiceDeskUtil.isMSPLicense()) {
				servletURL = servletURL + getDCMSPParam("&", accountName);
			}
			HashMap<String, String> parameters = new HashMap<String, String>();
			parameters.put("fromSDP", "true");
			HashMap<String, String> headers =  new HashMap<String, String>();
			headers.put("Authorization", api);
			JSONObject response = (JSONObject) performHttpPost(servletURL,headers, parameters, null);
			return response.toString();
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error while getting response from desktop central {0}",new Object[]{e});
		}
		return null;
	}

	//Represents partial match case
	public String getComputerStatusfromdomain(String domainName, String workstationNameforDC, String api) {
		return getComputerStatusfromdomain(domainName, workstationNameforDC,api, null);
	}

	
	/**
	 * POSTs the /api computer list filtered by domain and computer name with the caller's key;
	 * used as the partial-match fallback after an FQDN lookup finds nothing.
	 */
	public String getComputerStatusfromdomain(String domainName, String workstationNameforDC, String api, String accountName) {
		try {
			String servletURL = "/api/" + desktopCentralAPIVersion + "/som/computers?domainfilter=" + domainName + "&computernamefilter=" + workstationNameforDC;
			if (ServiceDeskUtil.isMSPLicense()) {
				servletURL = servletURL + getDCMSPParam("&", accountName);
			}
			HashMap<String, String> parameters = new HashMap<String, String>();
			parameters.put("fromSDP", "true");
			HashMap<String, String> headers =  new HashMap<String, String>();
			headers.put("Authorization", api);
			JSONObject response = (JSONObject) performHttpPost(servletURL,headers, parameters, null);
			return response.toString();
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error while getting response from desktop central {0}",new Object[]{e});
		}
		return null;
	}

	/**
	 * Returns the customer query fragment for MSP licenses, for example &customerid=5 when symbol
	 * is & and the account maps to customer 5. Without MSP, or when the lookup fails, it returns
	 * an empty string.
	 */
	private String getDCMSPParam(String symbol, String accountName) {
		String servletURL = "";
		try {
			if (ServiceDeskUtil.isMSPLicense()) {
				AccountUtilStub accountUtil = MSPFactory.getAccountUtil();
				servletURL += (symbol + "customerid=" + accountUtil.getCustomerIdForRequiredAccount(accountUtil.getMSPAccountId(accountName)));
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in appendDCMSPParam {0}", new Object[]{e});
		}
		return servletURL;
	}


	public String getResponseFromDC(String servletURL){
		return getResponseFromDC(servletURL, (Long)null);
	}

	public String getResponseFromDC(String servletURL, Long dcCustomerId) {
		return getResponseFromDC(servletURL, null, dcCustomerId);
	}

	/**
	 * POSTs a request with no body, using the integration header and, when given, an X-Customer
	 * header. A null key falls back to the current user's key. Any failure, including a null
	 * reply, returns an empty string; callers that parse it then fail.
	 */
	public String getResponseFromDC(String servletURL,String apiKey, Long dcCustomerId) {
		String responseString="";
		try {
			if(apiKey == null){
				apiKey = getAPIKeyOfDCForUser();
			}
			HashMap<String,String> headers = new HashMap<String, String>();
			headers.put("Authorization", apiKey);
			headers.put("DC-Integ-Param", "ServiceDeskPlus");
			headers.put("User-Agent",DCBundlingUtil.DC_USER_AGENT);
			if(dcCustomerId != null){
				headers.put("X-Customer",String.valueOf(dcCustomerId));
			}
			responseString = (performHttpPost(servletURL, headers, null, null)).toString();
		} catch(Exception ex) {
			logger.log(Level.SEVERE, "Exception while validating the computer in DC",ex);
		}
		return responseString;
	}


	/**
	 * Overload that uses the current user's key and no customer id.
	 */
	private String getResponseFromDCGet(String servletURL){
		return getResponseFromDCGet(servletURL, (String)null);
	}

	private String getResponseFromDCGet(String servletURL, String apiKey){
		return getResponseFromDCGet(servletURL, apiKey, null);
	}

	/**
	 * GETs the URL and returns the object reply as text; a null key falls back to the current
	 * user's key. A null or array reply fails the cast or toString, so null is returned. The
	 * customer id argument is not placed in the headers built here.
	 */
	private String getResponseFromDCGet(String servletURL, String apiKey, Long dcCustomerId) {
		JSONObject response;
		try {
			if(apiKey == null){
				apiKey = getAPIKeyOfDCForUser();
			}
			HashMap<String,String> headers = new HashMap<String, String>();
			headers.put("Authorization", apiKey);
			headers.put("User-Agent",DCBundlingUtil.DC_USER_AGENT);
			headers.put("DC-Integ-Param", "ServiceDeskPlus");
			response = (JSONObject) performHttpGet(servletURL, headers, null);
			return response.toString();
		}catch (Exception e) {
			logger.log(Level.SEVERE, "Error while getting response from desktop central {0}",new Object[]{e});
		}
		return null;
	}

    
	
	/**
	 * POSTs with no body. The key and integration header are added only when isAPIKeyNeeded is
	 * true. Unlike the other wrappers, a null reply makes toString throw to the caller.
	 */
	public String commonAPICallDC(String url,boolean isAPIKeyNeeded,String apiKey) throws Exception
    {
        HashMap<String, String> headers = new HashMap<String, String>();
        if(isAPIKeyNeeded)
        {
            headers.put("Authorization", apiKey);
            headers.put("DC-Integ-Param","ServiceDeskPlus");
        }
        headers.put("User-Agent", DCBundlingUtil.DC_USER_AGENT);
        return (performHttpPost(url, headers, null,null)).toString();
    }

	

	/**
	 * Extracts the value of queryParam from a URL string. Example: for
	 * ...?viewerkey=abc&clientId=9&... and viewerkey, the index moves past viewerkey= and the text
	 * up to the next ampersand, abc, is returned. It returns empty when the name is absent or at
	 * index 0. The value must be followed by an ampersand, or substring throws.
	 */
	private String getParamValue(String url,String queryParam){
		int index=url.indexOf(queryParam);
		if(index<=0){
			return "";
		}
		index+=queryParam.length()+1;
		String paramValue=url.substring(index,url.indexOf("&",index));
		return paramValue;
	}

	/**
	 * Sets the shared API segment: builds above 100370 use 1.3, others 1.0. Example: 100371 gives
	 * 1.3, 100370 gives 1.0.
	 */
	public static void getDesktopCentralAPIVersion(int compatableBuildNumber){
		if(compatableBuildNumber > 100370){
			desktopCentralAPIVersion = "1.3";
		}else{
			desktopCentralAPIVersion = "1.0";
		}
	}

	private String getToolBaseUrl() {
		return getToolBaseUrl(null);
	}

	private String getToolBaseUrl(Long dcCustomerId) {
		String proto="";
		String host="";
		String port="";
		JSONObject dcAppJSON;
		try {
			dcAppJSON = IntegrationUtil.getInstance().getIntegrationServiceConfiguration("UEM Products");
			proto = dcAppJSON.get("protocol").toString();
			host = dcAppJSON.get("server").toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		String response="";
		if(ServiceDeskUtil.isMSPLicense()) {
			response=getResponseFromDCGet("/dcapi/tools/ws/wsProperties", null, dcCustomerId);
		}
		else {
			response=getResponseFromDCGet("/dcapi/tools/ws/wsProperties");
		}
		if(response != null){
			JSONObject result=new JSONObject(response);
			JSONObject portDetails=result.getJSONObject("portDetails");
			if(proto.equalsIgnoreCase("https")) {
				 port=String.valueOf(portDetails.get("gwSecurePort"));
			}
			else {
				 port=String.valueOf(portDetails.get("gwNonSecurePort"));
			}

		}
		StringBuffer url = new StringBuffer();
		if(proto != null && host != null && !proto.equals("") && !host.equals("")){
			url = url.append(proto);
			url = url.append("://");
			url = url.append(host);
		}
		if(port != null && !port.equals("")){
			url = url.append(":");
			url = url.append(port);
		}
		return url.toString();
	}

	
	private String getRemoteControlInitiationResponse(String servletURL,String requestBody){
		return getRemoteControlInitiationResponse(servletURL, requestBody, null, null);
	}

	
	/**
	 * POSTs the remote-control initiate request with the connect media types and returns the reply
	 * text. A null key falls back to the current user's key, and any failure returns null.
	 */
	private String getRemoteControlInitiationResponse(String servletURL,String requestBody, String apiKey, String accountName) {
		try {
			if (apiKey == null) {
				apiKey = getAPIKeyOfDCForUser();
			}
			HashMap<String, String> headers =  new HashMap<String, String>();
			headers.put("Content-Type", "application/rdsConnectComputer.v1+json");
			headers.put("Accept", "application/rdsConnectionInfo.v1+json");
			headers.put("Authorization", apiKey);
			headers.put("User-Agent", DCBundlingUtil.DC_USER_AGENT);
			return performHttpPost(servletURL,headers,null,new StringEntity(requestBody,ContentType.create("application/rdsConnectComputer.v1+json"))).toString();
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Exception while initiating Remote control in DC",e);
			return null;
		}
	}

	/**
	 * Turns a user-name-to-id object into entries keyed by id. Example: {"alice":101} becomes
	 * {"101":{"username":"alice","userresourceId":"101"}}. Two names sharing an id leave only the
	 * later one.
	 */
	private JSONObject getDatafromResponse(JSONObject response)
	{
		JSONObject resuljs = new JSONObject();
		Iterator responseIterator = response.keys();
		while (responseIterator.hasNext())
		{
			try {
				HashMap map = new HashMap<>();
				String userName = String.valueOf(responseIterator.next()) ;
				map.put("username",userName);
				map.put("userresourceId",String.valueOf(response.get(userName)));
				resuljs.put( String.valueOf(response.get(userName)),map);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Error while getting the chat users for particular computer from SDP {0}",new Object[]{e});
			}
		}
		return resuljs;
	}

	/**
	 * GETs the server update check with the caller's key; returns null when the request throws or
	 * the reply is not an object.
	 */
	public JSONObject getDCUpgradeMessage(String apikey){
		JSONObject response;
		try{
			logger.log(Level.INFO,"getDCUpgradeMessage :: Entry");
			String url = "/dcapi/serverUpdates/check";
			HashMap<String, String> headers = new HashMap<String, String>();
			headers.put("Accept", "application/checkForUpdates.v1+json");
			headers.put("Authorization", apikey);
			response = (JSONObject) performHttpGet(url, headers, null);
			logger.log(Level.INFO,"getDCUpgradeMessage :: Response : {0}",new Object[] {response});
			return response;
		} catch (Exception e) {
			logger.log(Level.INFO,"Error in getDCUpgradeMessage");
			e.printStackTrace();
		}
		logger.log(Level.INFO,"getDCUpgradeMessage :: Exit");
		return null;
	}

	/**
	 * GETs the security enforcement details and returns them as text; a null reply makes toString
	 * throw inside the try, so null is returned.
	 */
	public String getHttpsResponse(String apikey){
		JSONObject response;
		try{
			logger.log(Level.INFO,"getDcHttpsMsg :: Entry");
			String url = "/emsapi/security/settings/securityEnforceDetails";
			HashMap<String, String> headers = new HashMap<String, String>();
			headers.put("Content-Type", "application/securitySecurityEnforceDetails.v1+json");
			headers.put("Authorization", apikey);
			headers.put("User-Agent",DCBundlingUtil.DC_USER_AGENT);
			response = (JSONObject) performHttpGet(url, headers, null);
			logger.log(Level.INFO,"getDcHttpsMsg :: Response : {0}",new Object[] {response});

			return response.toString();
		} catch (Exception e) {
			logger.log(Level.INFO,"Error in getDcHttpsMsg");
			e.printStackTrace();
		}
		logger.log(Level.INFO,"getDcHttpsMsg :: Exit");
		return null;
	}

	/**
	 * It fetches the details of the DC product from Product Meta API
	 * @return : JSONObject of the fetched data from the api
	 */
	public JSONObject getProductMeta(String apikey){
		// Returns null for a null, empty or error reply. A usable reply also stores the server's
		// FIPS flag in UEMMetaDataUtil; if that field is missing, getBoolean throws and null is
		// returned without storing it.
		try{
			logger.log(Level.INFO,"getDCProductMeta :: Entry");
			String url = "/dcapi/productMeta";
			HashMap<String, String> headers = new HashMap<String, String>();
			headers.put("Accept","application/productMeta.v1+json");
			headers.put("Authorization", apikey);
			headers.put("User-Agent", DCBundlingUtil.DC_USER_AGENT);
			JSONObject response = (JSONObject)performHttpGet(url,headers,null);
			if(response==null || response.isEmpty()){
				logger.log(Level.INFO,"getDCProductMeta :: no response received: {0}",new Object[]{response});
				return null;
			}
			if (response.has("errorCode") || response.has("errorMsg")){
				logger.log(Level.INFO,"getDCProductMeta :: error Response : {0}",new Object[]{response});
				return null;
			}
			UEMMetaDataUtil.setIsFIPSEnabled(response.getBoolean("isFIPSModeEnabled"));
			return response;
		}
		catch(Exception e){
			logger.log(Level.INFO,"Error in getProductMeta");
			e.printStackTrace();
		}
		finally {
			logger.log(Level.INFO,"getDCProductMeta :: Exit");
		}
		return null;
	}

	
	/**
	 * It fetches the details of the user from DC User Meta API
	 * @return : JSONObject of the fetched data from the api
	 */
	public JSONObject getUserMeta(String apikey){
		// Used by getAPIKeyOfDCForUser to read the administrator's roles; returns null when the
		// request fails or the reply is not an object.
		JSONObject response =  null;
		try{
			logger.log(Level.INFO,"getDCUserMeta :: Entry");
			String url = "/dcapi/uac/userMeta";
			HashMap<String, String> headers = new HashMap<String, String>();
			headers.put("Authorization", apikey);
			headers.put("User-Agent", DCBundlingUtil.DC_USER_AGENT);
			response = (JSONObject)performHttpGet(url,headers,null);
		}
		catch(Exception e){
			logger.log(Level.INFO,"Error in getUserMeta");
			e.printStackTrace();
		}
		finally {
			logger.log(Level.INFO,"getDCUserMeta :: Exit");
		}
		return response;
	}

	
	/**
	 * Finds the remote customer id whose name matches, ignoring case. The reply may be an object
	 * holding customers (the form the GET sender wraps under MSP) or a bare array. On build
	 * 113240105 and up, an IAM0002 error repeats the request with a freshly read key. A null
	 * reply, no match, or a parse error returns null.
	 */
	public Long getDCCustomerID(String customerName) throws Exception {
		String servletURL = "/dcapi/customers?fields=customerName%2CcustomerID"; //NO I18n
		String response=getResponseFromDCGet(servletURL, DCCommonUtil.getInstance().getDCApiKey());
		try {
	    	int dcBuild = UEMMetaDataUtil.getBuildNumber();
	    	JSONArray customerJson=null;
	        if(response.contains("errorCode") && response.contains("IAM0002") && dcBuild >= 113240105) {
	        	String apiKey = DCCommonUtil.getInstance().getDCApiKey();
	        	response = this.getResponseFromDCGet(servletURL, apiKey);
	        }
	        if(response.startsWith("{") && response.endsWith("}")) {
	        	JSONObject customerObj = new JSONObject(response);
	        	customerJson = (JSONArray) customerObj.get("customers");
	        }
	        else {
	        	customerJson = new JSONArray(response);
	        }

    		for (int i = 0; i < customerJson.length(); i++) {
    			JSONObject customerData = customerJson.getJSONObject(i);
    			if(customerData.getString("customerName").equalsIgnoreCase(customerName)) {
    				String customerID=String.valueOf(customerData.get("customerID"));
    				Long id= new Long(customerID);
    				return id;
    			}
    		}
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Error while getting the CustoemrID {0}", new Object[]{e});
		}
		return null;
	}

	
	/**
	 * It gets the details of EOS message from UEM Server
	 * @param apikey : API Key to authenticate the user
	 * @return : JSONObject of the fetched data from the api
	 */
	public JSONObject getDCEOSMessage(String apikey) {
		// GETs end-of-support details with the caller's key and no User-Agent; returns null when
		// the request throws or the reply is not an object.
		try{
			logger.log(Level.INFO,"getDCEOSMessage :: inside");
			String url = "/dcapi/serverUpdates/eosVersion/details";
			HashMap<String, String> headers = new HashMap<String, String>();
			headers.put("Authorization", apikey);
			JSONObject response = (JSONObject)performHttpGet(url,headers,null);
			logger.log(Level.INFO,"getDCEOSMessage :: Response : {0}",new Object[]{response});
			return response;
		}
		catch(Exception e){
			logger.log(Level.INFO,"Error in getDCEOSMessage");
			e.printStackTrace();
			logger.log(Level.INFO,"getDCEOSMessage:: out");
		}
		return null;
	}

	
	/**
	 * It fetches the schedule details from API
	 * @return : JSONObject of the fetched data from the api
	 */
	public JSONObject getScheduleInfo(){
		// GETs the inventory scan schedules with the configured global key; returns null on any
		// failure.
		try{
			String url = "/dcapi/inventory/scheduleScan";
			HashMap<String, String> headers = new HashMap<String, String>();
			headers.put("Authorization", DCBundlingUtil.getDCAPIKey());
			headers.put("User-Agent", DCBundlingUtil.DC_USER_AGENT);
			headers.put("Content-Type", "application/getScheduleScan.v1+json");
			JSONObject response = (JSONObject)performHttpGet(url, headers, null);
			return response;
		}
		catch(Exception ex){
			logger.log(Level.INFO,"Error in getScheduleInfoForJobID");
			ex.printStackTrace();
		}
		return null;
	}

	
	/**
	 * Returns the job id of a schedule; a missing jobID or a value of 0 both give null.
	 */
	public Long getJobIDForSchedule(Long scheduleID) {
		try {
			String url = "/dcapi/inventory/scheduleScan/jobID/"+scheduleID; // No I18n
			HashMap<String, String> headers = new HashMap<>();
			headers.put("Authorization", DCBundlingUtil.getDCAPIKey());
			headers.put("User-Agent", DCBundlingUtil.DC_USER_AGENT);
			headers.put("Content-Type", "application/getScheduleScan.v1+json"); // No I18N
			JSONObject response = (JSONObject)performHttpGet(url, headers, null);
			logger.log(Level.INFO,"jobObj : {0}",new Object[]{response});
			if (response != null && response.has("jobID")) { //No I18N
				Long jobID = response.getLong("jobID"); //No I18N
				if (jobID.equals(0L)) {
					return null;
				}
				return jobID;
			}
			logger.log(Level.INFO,"job obj for schedule ID : {0}",new Object[]{response});
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	
	/**
	 * It creates the schedule scan from UEM server
	 * @param scheduleInfo : JSONObject of new value to be added
	 * @return : JSONObject of the fetched data from the api
	 */
	public JSONObject createUEMSchedule(JSONObject scheduleInfo){
		// POSTs a new inventory scan schedule with the global key; returns null on failure or when
		// the reply is not an object.
		try{
			String url = "/dcapi/inventory/scheduleScan?scanType=inventoryscan";
			HashMap<String, String> headers = new HashMap<String, String>();
			headers.put("Content-Type", "application/addScheduleValues.v1+json");
			headers.put("Authorization", DCBundlingUtil.getDCAPIKey());
			headers.put("User-Agent", DCBundlingUtil.DC_USER_AGENT);
			return (JSONObject)performHttpPost(url, headers, null, new StringEntity(scheduleInfo.toString(), ContentType.APPLICATION_JSON));
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * It disables or enable the schedule scan values
	 * @param id : Schedule id to be updated
	 * @param isDisable : true to disable, false to enable
	 * @return : JSONObject of success message
	 */
	public JSONObject disableEnableUEMSchedule(Long id, boolean isDisable) {
		// Enables or disables a schedule by id with an empty POST; the path and Content-Type
		// depend on isDisable. A null id returns null without a request.
		try{
			if (id == null) {
				return null;
			}
			String url = isDisable?"/dcapi/inventory/scheduleScan/"+id+"/disable":"/dcapi/inventory/scheduleScan/"+id+"/enable"; //NO I18N
			HashMap<String, String> headers = new HashMap<>();
			headers.put("Authorization", DCBundlingUtil.getDCAPIKey()); //NO I18N
			headers.put("User-Agent", DCBundlingUtil.DC_USER_AGENT); //NO I18N
			String contentType = isDisable? "application/disableSchedule.v1+json":"application/enableSchedulev1+json"; //NO I18N
			headers.put("Content-Type", contentType); //NO I18N
			return (JSONObject)performHttpPost(url, headers, null, null);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * It fetches the available time zone data from the API
	 * @return : JSONArray of the fetched data from the api
	 */
	public JSONArray getTimeZones() throws Exception {
		// Tries the emsapi time-zone list first. If it answers with error IAM0027, the dcapi path
		// is asked instead. Any other error object returns null, and an array reply is returned as
		// is. All exceptions are caught and give null.
		try{
			JSONArray responseArray = null;
			String url = "/emsapi/timezones";
			HashMap<String, String> headers = new HashMap<String, String>();
			headers.put("Authorization", DCBundlingUtil.getDCAPIKey());
			headers.put("User-Agent", DCBundlingUtil.DC_USER_AGENT);
			Object responseObject = performHttpGet(url, headers, null);
			if (responseObject instanceof JSONObject) {
				JSONObject response = (JSONObject) responseObject;
				if (response != null && response.has("errorCode")) {
					logger.log(Level.INFO, "Error Response : {0}",new Object[]{response});
					if ("IAM0027".equals(response.getString("errorCode"))) {
						url = "/dcapi/timezones";
						responseArray = (JSONArray) performHttpGet(url, headers, null);
					}
				}
			} else {
				responseArray=(JSONArray)responseObject;
			}
			if(responseArray==null){
				return null;
			}
			return responseArray;
		}
		catch(Exception ex){
			logger.log(Level.INFO,"Exception while getting timezonesL {0}",new Object[]{ex.getMessage()});
		}
		return null;
	}

	/**
	 * Sends a GET to the base URL plus apiURL, which must start with a slash; any other value
	 * throws. Parameters are added and encoded by URIBuilder, and setHeader replaces any earlier
	 * header of the same name. Example: /dcapi/x with page=2 becomes base/dcapi/x?page=2.
	 */
	public Object performHttpGet(String apiURL, HashMap<String, String> httpHeaders, HashMap<String, String> parameters) throws Exception {
		String baseUrl = getDCBaseURL();
		if (apiURL.startsWith("/")) {
			URIBuilder uriBuilder = new URIBuilder(baseUrl+apiURL);
			if (parameters != null) {
				for (String key : parameters.keySet()) {
					uriBuilder.addParameter(key, parameters.get(key));
				}
			}
			HttpGet method = new HttpGet(uriBuilder.build());
			if (httpHeaders != null) {
				for (String key : httpHeaders.keySet()) {
					method.setHeader(key, httpHeaders.get(key));
				}
			}
			return sendAPICall(method);
		}	
		else throw new Exception("Invalid URL while performing HTTP GET");
	}

	/**
	 * Same URL and header rules as performHttpGet; a non-null body is attached as the request
	 * entity and the reply follows the PUT sender's object-or-null rule.
	 */
	public JSONObject performHttpPut(String apiURL, HashMap<String, String> httpHeaders, HashMap<String, String> parameters, StringEntity body) throws Exception {
		String baseUrl = getDCBaseURL(); //No I18N
		if (apiURL.startsWith("/")) { //No I18N
			URIBuilder uriBuilder = new URIBuilder(baseUrl+apiURL);
			if (parameters != null) {
				for (String key : parameters.keySet()) {
					uriBuilder.addParameter(key, parameters.get(key));
				}
			}
			HttpPut method = new HttpPut(uriBuilder.build());
			if (httpHeaders != null) {
				for (String key : httpHeaders.keySet()) {
					method.setHeader(key, httpHeaders.get(key));
				}
			}
			if (body != null) {
				method.setEntity(body);
			}
			return sendAPICall(method);
		}
		else throw new Exception("Invalid URL while performing HTTP GET");
	}

	/**
	 * Same URL and header rules as performHttpGet; a null body sends an empty POST. The result may
	 * be a JSONObject, a JSONArray or null, so callers cast it.
	 */
	public Object performHttpPost(String apiURL, HashMap<String, String> httpHeaders, HashMap<String, String> parameters, StringEntity body) throws Exception {
		String baseURL = getDCBaseURL(); //No I18N
		if (apiURL.startsWith("/")) { //No I18N
			URIBuilder uriBuilder = new URIBuilder(baseURL+apiURL);
			if (parameters != null) {
				for (String key : parameters.keySet()) {
					uriBuilder.addParameter(key, parameters.get(key));
				}
			}
			HttpPost method = new HttpPost(uriBuilder.build());
			if (httpHeaders != null) {
				for (String key : httpHeaders.keySet()) {
					method.setHeader(key, httpHeaders.get(key));
				}
			}
			if (body != null) {
				method.setEntity(body);
			}
			return sendAPICall(method);
		}
		else throw new Exception("Invalid URL while performing HTTP GET");
	}

	/**
	 * Builds a DELETE that can carry a body; it takes no query parameters, so any filter must be
	 * in the path or the body.
	 */
	public JSONObject performHttpDelete(String apiURL, HashMap<String, String> httpHeaders, StringEntity body) throws Exception {
		String baseURL = getDCBaseURL(); // No I18N
		if (apiURL.startsWith("/")) { // No I18N
			URIBuilder uriBuilder = new URIBuilder(baseURL+apiURL);
			HttpDeleteWithBody method = new HttpDeleteWithBody(uriBuilder.build());
			if (httpHeaders != null) {
				for (String key : httpHeaders.keySet()) {
					method.setHeader(key, httpHeaders.get(key));
				}
			}
			if (body != null) {
				method.setEntity(body);
			}
			return sendAPICall(method);
		}
		else throw new Exception("Invalid URL while performing HTTP GET"); //No I18N
	}

	/**
	 * Configures TLS for a client builder. It uses the module's custom trust store when one is
	 * configured and the stored flag is true. Otherwise it uses the runtime's bundled CA store
	 * wrapped in SDPTrustManager. The thread's helpdesk id is switched to the default while
	 * parameters are read, and restored afterwards. Any failure is only logged, leaving the
	 * builder's default TLS setup.
	 */
	public void setSSLHandshakeToHttpClient(HttpClientBuilder builder, String moduleName) { // No I18N
		Long currHelpdeskId = MDHThreadLocal.getHelpdesk();
	    try {
	    	// Parameter reads need a helpdesk context; the id saved above is put back in the
	    	// finally block even when it was null.
	    	if(currHelpdeskId==null){
	    		MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
	    	}
	    	String isCustomTruststore = DCBundlingUtil.getInstance().getDCParameter("IS_CUSTOM_TRUSTSTORE");
	    	// The temporary test-connection module always counts as custom-trusted, matching the
	    	// module name checkTestConnection registers.
	    	if(moduleName.equals("DCAPIChannel-testAndSaveConnection")){
	    		isCustomTruststore = "true";
	    	}
	        if(PKIXPathUtil.getInstance().isCustomTrustStoreConfigured(moduleName) && isCustomTruststore.equals("true")) {
				builder.setSSLSocketFactory(new SSLConnectionSocketFactory(PKIXPathUtil.getInstance().getSocketFactoryForModule(moduleName), null));
			} else {
				logger.log(Level.INFO,"https mode - using standard");
				// Uses jssecacerts under the install's jre/lib/security when that file exists,
				// otherwise cacerts in the same folder.
				String keyStoreFilePath = SDDataManager.getInstance().getRootDir() + File.separator + "jre" + File.separator + "lib" + File.separator + "security" + File.separator;
				File file = new File(keyStoreFilePath + "jssecacerts");
				if (file.exists()) {
					keyStoreFilePath = keyStoreFilePath + "jssecacerts";
				} else {
					keyStoreFilePath = keyStoreFilePath + "cacerts";
				}
				try (FileInputStream fin = new FileInputStream(keyStoreFilePath)) {
					KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
					keyStore.load(fin, "changeit".toCharArray());
					SSLContext sc = SSLContext.getInstance("TLS");
					TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
					tmf.init(keyStore);

					// The first trust manager from the factory is wrapped by SDPTrustManager and
					// becomes the only trust manager of the TLS context.
					X509TrustManager defaultTrustManager = (X509TrustManager) tmf.getTrustManagers()[0];
					SDPTrustManager tm = new SDPTrustManager(defaultTrustManager);
					sc.init(null, new TrustManager[]{tm}, null);
					builder.setSSLSocketFactory(new SSLConnectionSocketFactory(sc.getSocketFactory(), null));
				} catch (Exception ex) {
					ex.printStackTrace();
					throw ex;
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO,"Exception while setting SSL Handshake to HttpClient : {0}",new Object[]{e.getMessage()});
	    }
	    finally {
	    	MDHThreadLocal.setHelpdeskId(currHelpdeskId);
		}
	}

	public void setTrustStoreForUEM(String protocol, String serverName, Long serverPort, boolean isCustomTrustStoreConfigured, String moduleName, JSONObject paramMap) throws Exception { //No I18N
		setTrustStoreForUEM(protocol, serverName, serverPort, isCustomTrustStoreConfigured, moduleName, paramMap, false);
	}

	/**
	 * Decides whether a custom trust store is needed for the server and records the result in the
	 * stored flag unless skipDCParamUpdate is true. For https, a handshake warning with code 4001
	 * and custom trust enabled adds or updates the module's store and sets the flag true. Any
	 * other https outcome removes the store and sets false. For http, an existing store is
	 * removed. Errors are only logged.
	 */
	public void setTrustStoreForUEM(String protocol, String serverName, Long serverPort, boolean isCustomTrustStoreConfigured, String moduleName, JSONObject paramMap, boolean skipDCParamUpdate) throws Exception { //No I18N
		try {
			if (protocol.equals("https")) {
				protocol = "https"; //No I18N
			} else {
				protocol = "http"; //No I18N
			}
			// Parsing the port's text makes a null port throw NullPointerException here, which the
			// catch below logs.
			Long.parseLong(serverPort.toString());
			serverName = SecurityUtil.getInstance().removeURLCharacters(serverName);
			String isCustomTrustStoreDCParam = DCBundlingUtil.getInstance().getDCParameter("IS_CUSTOM_TRUSTSTORE"); //No I18N
			if ("https".equals(protocol)) { //No I18N
				if (!isCustomTrustStoreConfigured) {
					// When the caller did not request custom trust, it stays on only if the server
					// matches the saved configuration and the stored flag is already true.
					isCustomTrustStoreConfigured = DCCommonUtil.getInstance().isSameUEMConfiguration(protocol,serverName,serverPort.toString()) && isCustomTrustStoreDCParam.equals("true");
				}
				JSONObject hStatusResponse = PKIXPathUtil.getInstance().getHandshakeStatus(serverName, serverPort.intValue(), null);
				if (hStatusResponse.has("status") && "failed".equals(hStatusResponse.optString("status")) && hStatusResponse.has("type") && "warning".equals(hStatusResponse.optString("type")) && hStatusResponse.has("code") && 4001l == Long.parseLong(hStatusResponse.optString("code")) && isCustomTrustStoreConfigured) {
					if (!PKIXPathUtil.getInstance().isCustomTrustStoreConfigured(moduleName)) {
						// The boolean passed is true the first time a store is created for the
						// module and false when an existing store is updated.
						PKIXPathUtil.getInstance().addorUpdateCustomTrustStoreForModule(moduleName, serverName, serverPort.intValue(), true, null, paramMap);
					} else {
						PKIXPathUtil.getInstance().addorUpdateCustomTrustStoreForModule(moduleName, serverName, serverPort.intValue(), false, null, paramMap);
					}
					isCustomTrustStoreDCParam = "true";
				} else {
					if (PKIXPathUtil.getInstance().isCustomTrustStoreConfigured(moduleName)) {
						PKIXPathUtil.getInstance().removeCustomTrustStore(moduleName, null, paramMap);
					}
					isCustomTrustStoreDCParam = "false";
				}
			} else {
				if(PKIXPathUtil.getInstance().isCustomTrustStoreConfigured(moduleName)) {
					PKIXPathUtil.getInstance().removeCustomTrustStore(moduleName, null, paramMap);
					isCustomTrustStoreDCParam = "false";
				}
			}
			if (!skipDCParamUpdate) {
				DCBundlingUtil.getInstance().setDCParameter("IS_CUSTOM_TRUSTSTORE", isCustomTrustStoreDCParam);
			}
		} catch(Exception e) {
			logger.log(Level.WARNING,"Exception while setting SSL Handshake : {0}",new Object[]{e.getMessage()});
		}
	}

    
    /**
     * Tests a connection under the temporary module name: the trust store is set without touching
     * the stored flag, the test runs through IntegrationUtil, and the temporary store is removed
     * in finally whether the test passes or throws.
     */
    public String checkTestConnection(String protocol, String server, Long port, String name, String apiKey,String uemProductName,boolean isUEMCustomTrustStoreEnabled, JSONObject paramMap) throws Exception {
		try{
		 getInstance().setTrustStoreForUEM(protocol, server, port, isUEMCustomTrustStoreEnabled, "DCAPIChannel-testAndSaveConnection", paramMap, true);
		 String status =  IntegrationUtil.getInstance().testConnection(name, server, port, protocol, apiKey,uemProductName);  // No I18N
		 return status;
		}catch(Exception e){
			logger.log(Level.INFO,"Exception while checking test connection : "+e.getMessage()); 
			throw e;
		}finally{
            if(PKIXPathUtil.getInstance().isCustomTrustStoreConfigured("DCAPIChannel-testAndSaveConnection")){ // No I18N
                PKIXPathUtil.getInstance().removeCustomTrustStore("DCAPIChannel-testAndSaveConnection",paramMap);                    // No I18N
            }
		}
	}

    
    /**
     * POSTs to a URL built from properties protocol, hostName, port and servlet. Only for https
     * with the generate-API module does it run the handshake check and add or update a custom
     * store. Headers are added with addHeader, so duplicates are kept. No RequestConfig is set, so
     * library default timeouts apply. The reply must be a JSON object, or JSONException reaches
     * the caller.
     */
    public JSONObject sendAPICallForGenerateAPI(Properties properties, String body, HashMap<String, String> headers, String moduleName, boolean isCustomTrustStore) throws Exception {
        String protocol = properties.getProperty("protocol"); //No I18N
        String hostName = properties.getProperty("hostName"); //No I18N
        String port = properties.getProperty("port"); //No I18N
        String servlet = properties.getProperty("servlet"); //No I18N
        if (protocol.equals("https") && moduleName.equals("DCAPIChannel-generateAPI")){  //No I18N
            org.json.JSONObject hStatusResponse = PKIXPathUtil.getInstance().getHandshakeStatus(hostName,Integer.parseInt(port),null);
            // Uses the same handshake rule as setTrustStoreForUEM: a failed warning with code 4001
            // and custom trust requested adds or updates the store, and any other outcome turns
            // custom trust off for this call.
            if(hStatusResponse.has("status") && "failed".equals(hStatusResponse.optString("status")) && hStatusResponse.has("type") && "warning".equals(hStatusResponse.optString("type")) && hStatusResponse.has("code") && 4001L == Long.parseLong(hStatusResponse.optString("code")) && isCustomTrustStore){ //No I18N
                if(!PKIXPathUtil.getInstance().isCustomTrustStoreConfigured(moduleName)){
                    PKIXPathUtil.getInstance().addorUpdateCustomTrustStoreForModule(moduleName, hostName, Integer.parseInt(port), true, null, null);
                }
                else{
                    PKIXPathUtil.getInstance().addorUpdateCustomTrustStoreForModule(moduleName, hostName, Integer.parseInt(port), false, null, null);
                }
            }
            else{
                isCustomTrustStore = false;
            }
        }
        StringBuffer urlString = new StringBuffer();
        if(protocol != null && hostName != null && !protocol.equals("") && !hostName.equals("")) { //No I18N
            // Any protocol text containing https is kept as given; everything else becomes http.
            // The host has URL characters removed, and the port is parsed as a number, so
            // non-numeric text throws NumberFormatException.
            if(protocol.contains("https")) {
                urlString = urlString.append(protocol);
            }
            else {
                urlString = urlString.append("http");
            }
            urlString = urlString.append("://"); //No I18N
            urlString = urlString.append(SecurityUtil.getInstance().removeURLCharacters(hostName));
        }
        if(port != null && !port.equals("")) { //No I18N
            urlString = urlString.append(":"); //No I18N
            urlString = urlString.append(Long.parseLong(port));
        }
        if(!urlString.toString().equalsIgnoreCase("")) { //No I18N
            // The servlet path must start with a slash once a scheme and host exist; otherwise the
            // call stops with an IAMSecurityException.
            if(!servlet.startsWith("/")) { //No I18N
                logger.log(Level.INFO, "Servlet url is not valid"); //No I18N
                throw new IAMSecurityException("EMPTY_VALUE_NOT_ALLOWED"); //No I18N
            }
            urlString.append(servlet);
        }
        JSONObject responseJSON = new JSONObject();
        URIBuilder uriBuilder = new URIBuilder(urlString.toString());
        HttpPost method = new HttpPost(uriBuilder.build());
        if (headers!=null && !headers.isEmpty()) {
            for (Map.Entry<String, String> entry : headers.entrySet())
            {
                method.addHeader(entry.getKey(), entry.getValue());
            }
        }
        if(body != null){
            // StringEntity built from a plain string defaults to text/plain with ISO-8859-1,
            // unless the caller's headers set a different Content-Type.
            StringEntity entity = new StringEntity(body);
            method.setEntity(entity);
        }
        try {
            HttpClientBuilder builder = HttpClients.custom();
            if(protocol.equalsIgnoreCase("https")){ //No I18N
                try {
                    // Same trust choice as setSSLHandshakeToHttpClient but without switching the
                    // helpdesk context; a setup failure is logged and the request still goes out
                    // with default TLS.
                    if(PKIXPathUtil.getInstance().isCustomTrustStoreConfigured(moduleName) && isCustomTrustStore){
                        builder.setSSLSocketFactory(new SSLConnectionSocketFactory(PKIXPathUtil.getInstance().getSocketFactoryForModule(moduleName), null));
                    } else{
                        logger.log(Level.INFO, "https mode - using standard");
                         String keyStoreFilePath = SDDataManager.getInstance().getRootDir()+File.separator+"jre"+File.separator+"lib"+File.separator+"security"+File.separator; // No I18N
                         File file = new File(keyStoreFilePath + "jssecacerts");  //No I18N
                         if(file.exists()){
                             keyStoreFilePath = keyStoreFilePath + "jssecacerts";  //No I18N
                         }
                         else{
                             keyStoreFilePath = keyStoreFilePath + "cacerts";  //No I18N
                         }
                         try (FileInputStream fin = new FileInputStream(keyStoreFilePath)) {
                             KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                             keyStore.load(fin, "changeit".toCharArray());  //No I18N
                             SSLContext sc = SSLContext.getInstance("TLS");  //No I18N
                             TrustManagerFactory tmf =  TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                             tmf.init(keyStore);
                             X509TrustManager defaultTrustManager = (X509TrustManager) tmf.getTrustManagers()[0];
                             SDPTrustManager tm = new SDPTrustManager(defaultTrustManager);
                             sc.init(null, new TrustManager[]{tm}, null);
                             builder.setSSLSocketFactory(new SSLConnectionSocketFactory(sc.getSocketFactory(), null));
                         } catch (Exception ex) {
                             ex.printStackTrace();
                             throw ex;
                         }             
                    }
                } catch (Exception e) {
                	logger.log(Level.INFO, "Exception while setting SSL Handshake to HttpClient : {0}",new Object[]{e.getMessage()});
                }
            }
            CloseableHttpClient client = builder.build();
            HttpResponse response = client.execute(method);
            String responseString = EntityUtils.toString(response.getEntity());
            method.releaseConnection();
            responseJSON = new JSONObject(responseString);
            return responseJSON;
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while sending API call : {0}", new Object[]{e.getMessage()});
            throw e;
        }

    }

    /**
     * Builds the log archive name from the current time with US month names, the server build and
     * the thread's helpdesk id. Parts are not zero-padded, so minute 7 appears as 7. The
     * _logs_<helpdeskId>.zip ending is what clearDCLogsFile matches.
     */
    public String getDCLogsFileName() {
        String Months[] = {"Jan", "Feb", "Mar", "Apr",
                "May", "Jun", "Jul", "Aug", "Sep",
                "Oct", "Nov", "Dec"};

        Calendar rightNow = Calendar.getInstance(Locale.US);
        String uniqueTimeStr = Months[rightNow.get(Calendar.MONTH)] + "_"
                + rightNow.get(Calendar.DATE) + "_"
                + rightNow.get(Calendar.YEAR) + "_"
                + rightNow.get(Calendar.HOUR_OF_DAY) + "_"
                + rightNow.get(Calendar.MINUTE) + "_"
                + rightNow.get(Calendar.SECOND);
        String buildno = String.valueOf(UEMMetaDataUtil.getBuildNumber());
        Long helpdeskId = MDHThreadLocal.getHelpdesk();
        String fileName = uniqueTimeStr + "_uem_" + buildno + "_logs_" + helpdeskId + ".zip";

        return fileName;
    }

    /**
     * Deletes regular files in fileDir whose names end with _logs_<helpdeskId> and a zip suffix,
     * so only this helpdesk's archives are removed. A missing directory or unreadable listing is
     * only logged.
     */
    public void clearDCLogsFile(String fileDir) {
        Long helpdeskId = MDHThreadLocal.getHelpdesk();
        // In the regex the dot before zip matches any character, and a null helpdesk id becomes
        // the text null in the pattern.
        Pattern pattern = Pattern.compile(".*_logs_" + helpdeskId + ".zip");
        File dir = new File(fileDir);

        if (dir.exists() && dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isFile() && pattern.matcher(file.getName()).matches()) {
                        if (file.delete()) {
                            logger.log(Level.INFO, "UEM Logs download:Deleted the file {0} in the directory.", new Object[]{file.getName()});
                        }
                    }
                }
            } else {
                logger.log(Level.INFO, "UEM Logs download:files does not exist in the directory.");
            }
        } else {
            logger.log(Level.INFO, "UEM Logs download:Directory does not exist or is not a directory.");
        }
    }

    /**
     * Asks the server to start building its integration log archive. The product path segment
     * depends on whether this is an asset build. On a success status it writes a system log entry
     * for the user stored in the ongoing download details and records initiatedTime, which
     * isLogDownloadInProgress measures against. Returns false on any other reply or failure.
     */
    public Boolean initiateECLogsZipFromEC(){
        logger.log(Level.INFO, "inside initiateECLogsZipFromEC()");
        try {
            int minBound = 10000000;
            int maxBound = 99999999;
            SecureRandom random = new SecureRandom();
            String product = ServiceDeskUtil.getInstance().isAssetBuild() ? "AssetExplorer" : "HelpDesk";
            String apiUrl = "/dcapi/integrations/" +product+ "/getIntegLogs";
            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("Authorization", DCBundlingUtil.getDCAPIKey()); // NO I18N
            headers.put("Accept", "application/sdpIntegrationlogs.v1+json");

            // The template value is passed through unchanged as a query parameter along with
            // isRetryDownload=false.
            String template = "46442000398603491";
            HashMap<String, String> parameters = new HashMap<String, String>();
            parameters.put("template", template); // NO I18N
            parameters.put("isRetryDownload","false");
            JSONObject response = (JSONObject) performHttpGet(apiUrl, headers, parameters );
            if (response != null && response.has("status") && "success".equals(response.get("status"))){
                logger.log(Level.INFO, "{0} Logs download initiated successfully", new Object[]{DCBundlingUtil.getInstance().getIntegProdName()});
                Long userId = (Long) UEMMetaDataUtil.getOngoingLogsDownloadDetails().get("userId");
                ServiceDeskUtil.getInstance().populateSystemLog("UEM PRODUCT", "UEM LOGS DOWNLOAD", DCBundlingUtil.getInstance().getIntegProdName()+" Logs download initiated successfully", " ", 2, 4, userId);
                UEMMetaDataUtil.setOngoingLogsDownloadDetails("initiatedTime",System.currentTimeMillis());
                return true;
            }else{
                logger.log(Level.INFO,"Failed while initiating Download EC Logs");
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.INFO,"There was a problem while initiating EC logs download. Please zip it manually.");
        }
        return false;
    }

    /**
     * Returns the archive file under <root>/logs/UEM logs named by the ongoing details, but only
     * after fileWrittenTime has been recorded; the file's existence is not checked here.
     */
    public File fetchECLogsFromSDP(){
        logger.log(Level.INFO, "fetchECLogsFromSDP operation started");
        String directoryPath = SDDataManager.getInstance().getRootDir() + File.separator + "logs" + File.separator + "UEM logs";
        File dir = new File(directoryPath);
        HashMap<String,Object> ongoingLogsDownloadDetails = UEMMetaDataUtil.getOngoingLogsDownloadDetails();
        if(ongoingLogsDownloadDetails != null && ongoingLogsDownloadDetails.containsKey("fileWrittenTime")){
            return new File(dir,(String)ongoingLogsDownloadDetails.get("fileName"));
        }else{
            return null;
        }
    }

    /**
     * Reports whether a log download started within the time limit. The limit in minutes is read
     * from global configuration and defaults to 30 when that read fails; 30 minutes is 1800000 ms.
     * When no download is in progress, the ongoing download details are flushed as a side effect.
     */
    public Boolean isLogDownloadInProgress(){
        logger.log(Level.INFO, "inside isLogDownloadInProgress()");
        HashMap<String,Object> ongoingLogsDownloadDetails = UEMMetaDataUtil.getOngoingLogsDownloadDetails();
        DataObject gcDO = null;
        Long downloadingTimeLimit =30L;
        try {
            gcDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
            Criteria cri = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "UEMPRODUCTS", QueryConstants.LIKE, false);
            cri = cri.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "LOGS_DOWNLOADING_TIME_LIMIT " , QueryConstants.LIKE, false));
            downloadingTimeLimit = Long.parseLong((String) gcDO.getValue("GlobalConfig", "PARAMVALUE", cri));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(ongoingLogsDownloadDetails != null && ongoingLogsDownloadDetails.containsKey("initiatedTime") && (System.currentTimeMillis()-(Long) ongoingLogsDownloadDetails.get("initiatedTime")) < (downloadingTimeLimit*60*1000L)){
            logger.log(Level.INFO, "Log download is in-progress");
            return true;
        }else{
            UEMMetaDataUtil.flushOngoingLogsDownloadDetails();
            logger.log(Level.INFO, "Log download is not in-progress");
            return false;
        }
    }

    /**
     * POSTs the optional filter to list users with roles using the global key. Any exception,
     * including a non-array reply failing the cast, returns an empty array; a null reply returns
     * null.
     */
    public JSONArray getUsersWithRoles(JSONObject inputData) throws Exception {

        try {
            String url = "/dcapi/integrations/getUsersWithRoles";

            HashMap<String, String> headers = new HashMap<>();
            headers.put("Authorization", DCBundlingUtil.getDCAPIKey());
            headers.put("User-Agent", DCBundlingUtil.DC_USER_AGENT);
            headers.put("Content-Type", "application/userParams.v1+json");
            StringEntity body = null;
            if (inputData != null) {
                body = new StringEntity(inputData.toString(), ContentType.APPLICATION_JSON);
            }
            JSONArray response = (JSONArray) performHttpPost(url, headers, null, body);
            return response;
        } catch(Exception e) {
            logger.log(Level.INFO, "Exception while getting users with roles: {0}", new Object[]{e.getMessage()});
            return new JSONArray();
        }
    }

    
    /**
     * Fetches one page of up to 500 computers. When lastContacttime is given, only computers
     * contacted after that value are requested. Returns a map from computerId to last contact time
     * in epoch milliseconds, as text. An empty page returns null, and so does any error, including
     * one entry whose time cannot be parsed.
     */
    public HashMap<Long,String> getLastContactTime(String lastContacttime, Integer pageNo){
        try {
            logger.log(Level.INFO,"getLastContactTime :: lastContacttime : " + lastContacttime +" pageNo : "+pageNo);

            Integer patchSize = 500;
            String url = "/dcapi/som/computersInfo";
            JSONArray responseObj = null;
            HashMap<String, String> headers = new HashMap<>();
            HashMap<String, String> parameters = new HashMap<>();
            HashMap<Long, String> comIdLastContactTimeMap = new HashMap<>();
            headers.put("Authorization", DCBundlingUtil.getDCAPIKey());
            headers.put("User-Agent", DCBundlingUtil.DC_USER_AGENT);
            headers.put("Content-Type", "application/somComputersInfo.v1+json;charset=UTF-8");
            headers.put("Accept", "application/somComputersInfo.v1+json");
            JSONObject requestBody = new JSONObject();

            if(lastContacttime != null && !lastContacttime.equals("")){
                JSONObject lastContactObj = new JSONObject();
                lastContactObj.put("lastContactTime", lastContacttime);
                lastContactObj.put("lastContactOperator", "gt");
                requestBody.put("filterBy", new JSONArray().put(lastContactObj));
                logger.log(Level.INFO,"getLastContactTime :: get computerinfo with lastSyncTime filter");
            }
            // Page size and page number are sent as query parameters; the filter, when present, is
            // in the JSON body.
            parameters.put("size", patchSize.toString());
            parameters.put("page", pageNo.toString());
            responseObj = (JSONArray) performHttpPost(url, headers, parameters, new StringEntity(requestBody.toString(), ContentType.APPLICATION_JSON));
            if(responseObj == null || responseObj.isEmpty()){
                logger.log(Level.INFO, "getLastContactTime :: No Devices returned from DC with lastSyncTime filter");
                return null;
            }

            for(int i = 0; i < responseObj.length(); i++) {
                JSONObject obj = responseObj.getJSONObject(i);
                String lastdate = null;
                try{
                    lastdate = obj.getString("lastContactTime");
                }catch (Exception e){
                    logger.log(Level.FINE,"No last contact time for computer id : "+obj.getLong("computerId"));
                    continue;
                }

                // Times are parsed as month name, day, year, 12-hour clock and an AM or PM marker
                // in the default locale; entries without lastContactTime are skipped with a FINE
                // log line.
                SimpleDateFormat  format = new SimpleDateFormat("MMM dd, yyyy hh:mm a");
                Date date = format.parse(lastdate);
                long millisecond = date.getTime();
                comIdLastContactTimeMap.put(obj.getLong("computerId"), ""+millisecond);
            }
            return comIdLastContactTimeMap;
        }catch (Exception e){
            logger.log(Level.INFO,"Error in getLastContactTime :: "+e.getMessage());
            e.printStackTrace();
            return null;
        }
    }
}
