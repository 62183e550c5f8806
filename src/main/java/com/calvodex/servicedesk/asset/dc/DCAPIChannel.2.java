package com.calvodex.servicedesk.asset.dc;
import com.adventnet.servicedesk.asset.discovery.IpUtil;
import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.helpdesk.util.UEMMetaDataUtil;
import com.calvodex.servicedesk.ssl.util.common.PKIXPathUtil;
import com.calvodex.servicedesk.utils.FIPSUtil;
import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.net.ssl.SSLHandshakeException;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class DCAPIChannel {
    private static Logger logger = Logger.getLogger(DCAPIChannel.class.getName());
    public static String desktopCentralAPIVersion = "1.3";
    public static boolean isAdminSynched = false;

    /**
     * Returns the decoded UEM API key for the logged-in user. When tryAgain is true, a failed
     * lookup may trigger one technician sync and one recursive retry. The retry passes false, so
     * there are at most two round trips. Without a user ID, the configured bundle key is returned
     * instead.
     */
    public String getAPIKeyOfDCForUser(boolean tryAgain) throws Exception {
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        logger.log(Level.INFO, "userId :: {0}", new Object[]{userId});
        if (userId == null) {
            logger.log(Level.INFO, "No user ID so returning configured api Key");
            return DCBundlingUtil.getDCAPIKey();
        }
        String userName = (String) ServiceDeskUtil.getInstance().getLoginNameFor(userId);
        String userDomain = ServiceDeskUtil.getInstance().getDomainNameForUserId(userId);

        String apiUrl = null;
        // A null, "_" or "-" domain is treated as no domain, so the domain parameter is omitted
        // rather than sent with a placeholder value.
        if (userDomain == null || userDomain.equalsIgnoreCase("_") || userDomain.equalsIgnoreCase("-")) {
            apiUrl = "/api/" + desktopCentralAPIVersion + "/userManagement/users/getAPIKeyForSDPUser?user=" + URLEncoder.encode(userName, "UTF-8");
        } else {
            apiUrl = "/api/" + desktopCentralAPIVersion + "/userManagement/users/getAPIKeyForSDPUser?user=" + URLEncoder.encode(userName, "UTF-8") + "&domain=" + URLEncoder.encode(userDomain, "UTF-8");
        }

        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("fromSDP", "true");

        HashMap<String, String> headers = new HashMap<String, String>();
        // This lookup authenticates with the configured bundle key, not with any per-user key.
        headers.put("Authorization", DCBundlingUtil.getDCAPIKey());
        headers.put("User-Agent", DCBundlingUtil.DC_USER_AGENT);
        JSONObject response = (JSONObject) performHttpPost(apiUrl, headers, parameters, null);
        String status = response.getString("status");
        logger.log(Level.INFO, "status of api key api : {0}", new Object[]{status});
        if (status.equalsIgnoreCase("success")) {
            JSONObject message = response.getJSONObject("message_response");
            JSONObject users = message.getJSONObject("users");
            if (users.has("APIKEY")) {
                String apikey = users.getString("APIKEY");
                // APIKEY arrives Base64-encoded, and the decoded bytes are read with the platform
                // default charset.
                byte[] decodedBytes = Base64.getDecoder().decode(apikey);
                String decodedAPIKey = new String(decodedBytes);
                logger.log(Level.INFO, "isAdminSynched {0}", new Object[]{Boolean.valueOf(isAdminSynched)});
                // The role check runs only for the local "administrator" (null or "-" domain), and
                // only while the static isAdminSynched flag is false. Once it is set, every
                // instance in this JVM skips the check and returns the key directly.
                if (!isAdminSynched && "administrator".equals(userName) && (userDomain == null || "-".equals(userDomain))) {
                    // Admin role checking: the local administrator needs all integration roles
                    JSONObject userMeta = getUserMeta(decodedAPIKey);
                    if (userMeta != null && userMeta.has("allRoles")) {
                        JSONArray allRoles = userMeta.getJSONArray("allRoles");
                        boolean hasAssetRole = false;
                        boolean hasFullRole = false;
                        boolean hasRMC = false;

                        int length = allRoles.length();
                        for (int i = 0; i < length; i++) {
                            String role = allRoles.getString(i);
                            if ("Integ_Asset".equals(role)) {
                                hasAssetRole = true;
                            } else if ("Integ_Full".equals(role)) {
                                hasFullRole = true;
                            } else if ("Integ_RMC".equals(role)) {
                                hasRMC = true;
                            }
                            // This returns as soon as all three integration roles have been seen.
                            // Role order and duplicate entries do not matter.
                            if (hasAssetRole && hasFullRole && hasRMC) {
                                isAdminSynched = true;
                                return decodedAPIKey;
                            }
                        }
                    }

                    // Reached when roles are missing or no role list came back. The method syncs
                    // once and retries; otherwise it logs and throws DCAPIException with code 1.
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

            // While isAdminSynched is false, any MESSAGE triggers a sync-and-retry. Afterwards,
            // only a message starting with "REQUESTED USER IS NOT IN" (case-insensitive) does.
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
                        // The retry happens even when the sync failed; the second call then throws
                        // because tryAgain is false.
                        return getAPIKeyOfDCForUser(false);
                    }
                    throw new DCAPIException("Requested user is not present in UEM Product", 1l);
                }
            } else {
                logger.log(Level.INFO, "response to get API KEY :: {0}", new Object[]{response});
            }

        }
        // Reached on a non-success status, on a response with neither APIKEY nor MESSAGE, or on a
        // MESSAGE that does not qualify for a retry.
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
        // When no key is given, the current user's key is resolved first, which may itself sync
        // the technician.
        if (apiKey == null) {
            apiKey = getAPIKeyOfDCForUser();
        }
        headers.put("Authorization", apiKey); //No i18n
        Object response = performHttpPost(apiUrl, headers, null, new StringEntity(filter.toString(), ContentType.APPLICATION_JSON));
        // A String response is parsed as an array, and an empty string becomes an empty array.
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
     * Builds {"filterBy":[...]} with one condition object per non-null list, so several lists
     * produce several conditions. domainName is attached only to the name and ID conditions, never
     * to the IP one.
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
            // Names are trimmed and trailing dots removed, e.g. " pc1.corp.local.. " becomes
            // "pc1.corp.local".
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
            computerIDs.forEach((n) -> idArray.put(n.toString()));
            obj.put("computerIDs", idArray); //No i18n
            filterCondition.put(obj);
        }

        if (ips != null) {
            JSONObject obj = new JSONObject();
            JSONArray ipArray = new JSONArray();
            // IPs are held as longs and converted with IpUtil.convertAddr. An address that fails
            // to convert is logged and left out, while the rest are still sent.
            ips.forEach((n) -> {
                try {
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

    public boolean updateSDPCustomerDetailsToDC(String dcApiKey) throws Exception {
        String apiUrl = "/DCRequestServlet";

        if (dcApiKey == null) {
            // A null key falls back to the configured bundle key.
            dcApiKey = DCBundlingUtil.getDCAPIKey();
        }

        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("action", "updateSDPDetails");
        parameters.put("isOldSDPCustomer", "yes");

        HashMap<String, String> headers = new HashMap<>();

        headers.put("Authorization", dcApiKey); //No i18n
        headers.put("User-Agent", DCBundlingUtil.DC_USER_AGENT); //No i18n

        String responseString = (String) performHttpPost(apiUrl, headers, parameters, null);
        logger.log(Level.INFO, "Attempt made to update customer details to DC. Detail ---> {0}", new Object[]{responseString});
        // Success is any case-insensitive occurrence of "success" anywhere in the response text.
        if (responseString.toLowerCase().contains("success")) {
            return true;
        }
        return false;
    }

    public boolean updateSDPCustomerDetailsToDC() throws Exception {
        return updateSDPCustomerDetailsToDC(null);
    }

    private Object sendAPICall(HttpPost post) throws Exception {
        return sendAPICall(post, 0);
    }

    /**
     * Returns a JSONObject, a JSONArray or null, and updates the UEM connection status as a side
     * effect. tryAgain counts retries, and only one retry after a trust-manager refresh is
     * allowed.
     */
    protected Object sendAPICall(HttpPost post, int tryAgain) throws Exception {
        try {

            HttpClientBuilder builder = HttpClients.custom();
            String protocol = post.getURI().toURL().getProtocol();
            if (protocol.equalsIgnoreCase("https")) {
                setSSLHandshakeToHttpClient(builder, "DCAPIChannel");
            }

            // Connect, pool-lease and socket timeouts are each 60000 ms (60 s). Redirects are not
            // followed.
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

            // A plain HTTP request that reached an HTTPS port is reported as an invalid protocol
            // and yields null.
            if (responseString.contains("The plain HTTP request was sent to HTTPS port")) { //No i18n
                UEMMetaDataUtil.notifyUEMServiceDown(false, UEMMetaDataUtil.DCConnectionStatus.DC_INVALID_PROTOCOL);
                return null;
            }
            post.releaseConnection();

            // Bodies that are neither a JSON object nor a JSON array, including empty ones, are
            // turned into an empty array. Callers therefore get [] rather than null for them.
            if (!DCCommonUtil.getInstance().isValidJSONObject(responseString) && !DCCommonUtil.getInstance().isValidJSONArray(responseString)) {
                responseString = "[]"; //NO I18N
            }

            if (DCCommonUtil.getInstance().isValidJSONObject(responseString)) {
                JSONObject respObj = new JSONObject(responseString);
                // IAM0001 flags an invalid API key. The object is still returned so the caller can
                // read the error.
                if (respObj != null && "IAM0001".equals(respObj.optString("errorCode"))) { //NO I18N
                    UEMMetaDataUtil.notifyUEMServiceDown(false, UEMMetaDataUtil.DCConnectionStatus.DC_INVALID_APIKEY);
                    return respObj;
                }
                // Only a JSON object response marks the service as up; array responses leave the
                // status unchanged.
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
            // A PKIX failure with a custom truststore refreshes the trust manager and retries
            // once. The first call (0) retries with 1, and a second failure returns null.
            if (hex.getMessage().contains("PKIX path building failed") && isCustomTrusted != null && isCustomTrusted.equalsIgnoreCase("true")) { //No I18N
                UEMMetaDataUtil.notifyUEMServiceDown(false, UEMMetaDataUtil.DCConnectionStatus.DC_INVALID_PKIX_PATH);
                if (tryAgain == 0) {
                    DCBundlingUtil.getInstance().updatePKIXTrustManager();
                    return sendAPICall(post, ++tryAgain);
                } else {
                    return null;
                }
            } else {
                // Other handshake failures mark the service down and return null without a retry.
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
            // In FIPS mode, handshake failures can arrive as other exception types, so
            // PKIXPathUtil classifies them. PKIX failures follow the same single-retry rule. Other
            // recognised SSL errors mark the service down and are rethrown. UNKNOWN_ERROR returns
            // null without any status change.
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
            // Outside FIPS mode, any other failure is reported as the service not running.
            UEMMetaDataUtil.notifyUEMServiceDown(true, UEMMetaDataUtil.DCConnectionStatus.DC_NOT_RUNNING);
            logger.log(Level.WARNING, "DC Service is not reachable");
            return null;
        }
    }

    private Object sendAPICall(HttpGet get) throws Exception {
        return sendAPICall(get, 0);
    }
}
