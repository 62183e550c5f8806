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

/**
 * Client for the remote server's settings, inventory and device calls. Every request carries the
 * caller's api key as the Authorization header and the shared DC_USER_AGENT. Paths are relative
 * and are passed to the performHttp helpers without a base URL.
 */
public class DCAPIChannel {

    private static Logger logger = Logger.getLogger(DCAPIChannel.class.getName());
    private static DCAPIChannel dcapiChannel = null;
    public static String desktopCentralAPIVersion = "1.3";
    public static boolean isAdminSynched = false;

    /**
     * Protected so that getInstance can hand back a subclass. The cast in getInstance only accepts
     * DCAPIChannel or a subclass of it.
     */
    protected DCAPIChannel() {

    }

    /**
     * Lazily creates the shared instance on first call, and later calls return the same object.
     */
    public static DCAPIChannel getInstance() {
        if (dcapiChannel == null) {
            try {
                // Any exception from the lookup is logged at INFO and not rethrown, so the default
                // instance below is used instead.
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
     * Returns null if the lookup throws. The stack trace is printed rather than rethrown, so
     * callers must handle a null URL.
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
     * Sends updJSON as the body of a PUT. The update methods below follow the same pattern and
     * differ only in path and media types.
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

    public JSONObject updateNATSettings(JSONObject updJSON, String apiKey) throws Exception {
        String apiUrl = "";
        // Servers at or above this build number take the emsapi path, and older ones take the
        // dcapi path. getNATSettings uses the same value, so change both together.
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
        headers.put("Content-Type", "application/natSettingsParameters.v1+json");
        headers.put("Accept", "application/natSettingsSaveStatus.v1+json");
        headers.put("Authorization", apiKey);
        headers.put("User-Agent", DCBundlingUtil.DC_USER_AGENT);
        JSONObject response = performHttpPut(apiUrl, headers, null,
                new StringEntity(updJSON.toString(), ContentType.APPLICATION_JSON));
        return response;
    }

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
     * The newer server expects a POST with the securitySettings type, and older ones expect a PUT
     * with securitySettingsDetails. Neither branch sends an Accept header.
     */
    public JSONObject updateSecuritySettings(JSONObject updJSON, String apiKey) throws Exception {
        // Same cutoff as getSecuritySettings, so keep the two in step or reads and writes will hit
        // different endpoints.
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
            // The result is cast to JSONObject. A response of any other type throws
            // ClassCastException here.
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

    public JSONObject getGeneralAgentSettings(String apiKey) throws Exception {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/agentSettings.v1+json");
        headers.put("Authorization", apiKey);
        headers.put("User-Agent", DCBundlingUtil.DC_USER_AGENT);
        JSONObject response = (JSONObject) performHttpGet("/dcapi/som/agents/settings", headers, null);
        return response;
    }

    public JSONObject getNATSettings(String apiKey) throws Exception {
        String apiUrl = "";
        // Must match the cutoff in updateNATSettings so that reads and writes use the same
        // endpoint family.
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
        // Content-Type is sent on a GET with no body, with the same type as Accept.
        headers.put("Content-Type", "application/natSettingsDetails.v1+json");
        JSONObject response = (JSONObject) performHttpGet(apiUrl, headers, null);
        return response;
    }

    /**
     * No Accept or Content-Type is sent. The raw response is logged at INFO, and
     * getRemoteControlSettings does the same.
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

    public JSONObject getRemoteControlSettings(String apiKey) throws Exception {
        String apiUrl = "/dcapi/tools/remoteControl/rdsSettings";
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", apiKey);
        headers.put("User-Agent", DCBundlingUtil.DC_USER_AGENT);
        JSONObject response = (JSONObject) performHttpGet(apiUrl, headers, null);
        logger.log(Level.INFO, "Remotecontrol Settings :: {0}", new Object[]{response});
        return response;
    }

    public JSONObject getMACAgentSettings(String apiKey) throws Exception {
        String apiUrl = "/dcapi/som/agents/macSettings";
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/macAgentSettings.v1+json");
        headers.put("Authorization", apiKey);
        headers.put("User-Agent", DCBundlingUtil.DC_USER_AGENT);
        JSONObject response = (JSONObject) performHttpGet(apiUrl, headers, null);
        return response;
    }

    public JSONObject getLinuxAgentSettings(String apiKey) throws Exception {
        String apiUrl = "/dcapi/som/agents/linuxSettings";
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/linuxAgentSettings.v1+json");
        headers.put("Authorization", apiKey);
        headers.put("User-Agent", DCBundlingUtil.DC_USER_AGENT);
        JSONObject response = (JSONObject) performHttpGet(apiUrl, headers, null);
        return response;
    }

    public JSONObject getSecuritySettings(String apiKey) throws Exception {
        // Picks the path and content type by build number, with the same cutoff as
        // updateSecuritySettings. Only Content-Type is set here; no Accept is sent.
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
     * Uses the key from getAPIKeyOfDCForUser, not one passed by the caller. A null id becomes the
     * text "null" in the path.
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
     * With a null apiKey, the user's key from getAPIKeyOfDCForUser is used.
     */
    public JSONObject initiateBulkWorkstationScan(List<Long> dcResourceIds, String apiKey) throws Exception {
        String apiUrl = "/dcapi/inventory/computers/scan";
        StringBuilder sb = new StringBuilder();
        JSONObject requestBody = new JSONObject();
        // A null list leaves resourceIDs out of the body, but scanType is always sent.
        if (dcResourceIds != null) {
            // Comma-separated ids, trailing comma removed
            for (Long id : dcResourceIds) {
                sb.append(id).append(",");
            }
            // For ids [5, 7] the builder holds "5,7," and this gives "5,7". A non-null list must
            // hold at least one id, because on an empty one the builder has length 0 and
            // deleteCharAt(-1) throws StringIndexOutOfBoundsException.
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
     * An empty list returns null and makes no request. A null list throws NullPointerException at
     * isEmpty.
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
            // deviceIDs is filled from element 0 of the list.
            deviceIds.put(resIdsInDC.get(0));
            workstationBody.put("deviceIDs", deviceIds);
            workstationBody.put("isSDPRequest", true);
            reqBody.put("workstation", workstationBody);

            // The id list travels in the body of the DELETE, wrapped under the "workstation" key.
            JSONObject response = performHttpDelete(apiUrl, headers, new StringEntity(reqBody.toString(), ContentType.APPLICATION_JSON));
            return response;
        }
        return null;
    }

    public JSONObject initiateImmediateScan(Long dcResId, Long dcCusId, String apiKey) throws Exception {
        String apiUrl = "/dcapi/inventory/computers/" + dcResId + "/scanComputer";
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/scanComputer.v1+json");
        // dcCusId must be non-null, or toString throws NullPointerException before any request is
        // made.
        headers.put("X-customer", dcCusId.toString());
        headers.put("Authorization", apiKey);
        headers.put("User-Agent", DCBundlingUtil.DC_USER_AGENT);
        JSONObject response = (JSONObject) performHttpGet(apiUrl, headers, null);
        return response;
    }

    /**
     * Delegates to the overload with true.
     */
    public String getAPIKeyOfDCForUser() throws Exception {
        return this.getAPIKeyOfDCForUser(true);
    }
}
