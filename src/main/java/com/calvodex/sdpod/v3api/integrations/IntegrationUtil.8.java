package com.calvodex.sdpod.v3api.integrations;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.ads.fw.api.RestAPIUtil;
import com.calvodex.ads.fw.logforward.LogForwardUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.utils.AssetStateDOUtil;
import com.calvodex.sdpod.v3api.utils.IntegrationDataSyncUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.utils.FeatureConfigurator;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class IntegrationUtil {

    private static Logger logger = Logger.getLogger(IntegrationUtil.class.getName());
    protected MessageUtil messageUtil = MessageUtil.getInstance();

    public void updateADMPBuildNumber() throws Exception {
        // The bridge is loaded by name only on a service desk build. A null build number leaves
        // the stored value untouched.
        if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
            AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
            Integer buildNumber = sdpBridge.getADMPBuildNumber();
            if (buildNumber != null) {
                GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("BUILD_NUMBER", "ADMP_INTEGRATION", buildNumber.toString());
            }
        }
    }

    /**
     * Returns null if the lookup fails.
     */
    public String getDefaultTelephonyServiceName() {
        String service = null;
        try {
            service = GlobalConfigUtil.getInstance().getGlobalConfigValue("defaultService", "TELEPHONY");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return service;
    }

    public Boolean isZohoTelephonyIntegrated() {
        // The caller's helpdesk is saved so the finally block can restore it after switching to
        // the default helpdesk on MDH setups.
        Long current_portal = MDHThreadLocal.getHelpdesk();
        String service = null;
        Boolean isintegrated = false;
        try {
            ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
            if (MDHSettings.getInstance().isMDHSetup()) {
                MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
            }
            JSONObject integ = getIntegrationService("ZohoTelephony");
            // Only a service desk build can report true; any exception yields false.
            if (integ != null && sdUtil.isServiceDeskBuild()) {
                service = integ.getJSONObject("configuration").getString("name");
                isintegrated = "ZohoTelephony".equals(service);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (MDHSettings.getInstance().isMDHSetup()) {
                MDHThreadLocal.setHelpdeskId(current_portal);
            }
        }
        return isintegrated;
    }

    public String saveSIEMDetails(Long serviceId, JSONObject inputJson) throws Exception {
        JSONObject reqConfigs = new JSONObject();
        JSONObject requestObj = new JSONObject();
        String result = "success"; // No I18N
        if (inputJson.has("actions")) {
            // Only the first action's request_configs is used.
            JSONObject actionObject = inputJson.getJSONArray("actions").getJSONObject(0);
            reqConfigs = actionObject.getJSONObject("request_configs");
        } else if (inputJson.has("request_configs")) {
            reqConfigs = inputJson.getJSONObject("request_configs");
        }
        // With no request_configs in either place, nothing is configured and "success" is
        // returned.
        if (reqConfigs.length() == 0) {
            return result;
        }
        JSONObject requestParams = reqConfigs.getJSONObject("request_params");
        URL url = new URL(requestParams.getString("url")); // No I18N
        // URL.getPort returns -1 when the URL has no explicit port, so PORT is -1 rather than the
        // protocol default.
        Long port = new Long(url.getPort());
        String host = url.getHost();
        String protocol = url.getProtocol();
        host = SecurityUtil.getInstance().removeURLCharacters(host);
        protocol = SecurityUtil.getInstance().removeURLCharacters(protocol);
        if (reqConfigs.has("auth_details")) {
            JSONObject authDetails = reqConfigs.getJSONObject("auth_details");
            String userName = authDetails.getString("username"); // No I18N
            String password = "";
            // A literal "null" string is treated like a missing password, leaving it empty.
            if (authDetails.has("password") && !"null".equals(authDetails.get("password").toString())) {
                password = SecurityUtil.getInstance().decryptDataWithRSA(authDetails.getString("password"));
            }
            requestObj.put("USERNAME", userName); // No I18N
            requestObj.put("PASSWORD", password); // No I18N
        }
        requestObj.put("PROTOCOL", protocol); // No I18N
        requestObj.put("HOST", host); // No I18N
        requestObj.put("PORT", port); // No I18N
        requestObj.put("API_URL", "ELAExternalApplicationAPI"); // No I18N
        requestObj.put("CONTEXT", "/RestAPI"); // No I18N
        requestObj.put("TAGNAME", "ELA"); // No I18N
        requestObj.put("PRODUCT_NAME", "SDP"); // No I18N
        requestObj.put("CATEGORIES", getSIEMSelectedLogs()); // No I18N
        requestObj.put("FORWARDER_CLASS", "com.calvodex.ads.fw.onpremise.logging.logforwarder.impl.SyslogForwarder"); // No I18N
        requestObj.put("severity", "7"); // No I18N
        requestObj.put("SAVE_AS_FILE", true); // No I18N
        requestObj.put("SAVE_AS_PROP", true); // No I18N
        requestObj.put("IS_UPDATE", inputJson.optBoolean("IS_UPDATE")); // No I18N
        JSONObject paramsObj = new JSONObject();
        paramsObj.put("APP_NAME", "SDP");
        paramsObj.put("mTCall", "addMeApplicationByAuthCheck"); // No I18N
        paramsObj.put("DEVICE_NAME", InetAddress.getLocalHost().getHostName());
        paramsObj.put("GET_SYSLOG_PORT", true);
        paramsObj.put("RESPONSE_TYPE", "json");
        paramsObj.put("ASYNC_DEVICE_ADDITION", true);
        requestObj.put("REQUEST_PARAMS", paramsObj);
        try {
            // A SIEM that reports itself as EventLog Analyzer with a build below 12522 is refused
            // before forwarding is configured.
            checkSIEMVersion(requestObj,12522L);
            LogForwardUtil.addSyslogForwardConfigurations(requestObj);
        } catch (Exception e) {
            // The message is lowercased before matching, so the keys below are all lowercase. The
            // version-check key ela.min.buildno is already lowercase and survives. Any failure
            // also clears selected_logs on the stored service.
            result = getSIEMErrorMessage(e.getMessage().toLowerCase());
            removeSIEMSelectedLogs(serviceId);
            e.printStackTrace();
        }
        return result;
    }

    private static void checkSIEMVersion(JSONObject requestObj,Long minBuild) throws Exception {
        // The version check runs only for a new setup; updates skip it.
        if (!requestObj.optBoolean("IS_UPDATE")) {
            String url = String.format("%s://%s:%s/servlet/GetProductVersion", requestObj.optString("PROTOCOL"), requestObj.optString("HOST"), requestObj.optString("PORT")); // No I18N
            String params = "";

            // Credentials go in the query only when both username and password are non-empty.
            if (!requestObj.optString("USERNAME").isEmpty() && !requestObj.optString("PASSWORD").isEmpty()) {
                params = "USERNAME=" + URLEncoder.encode(requestObj.getString("USERNAME"), StandardCharsets.UTF_8.name()) + "&PASSWORD=" + URLEncoder.encode(requestObj.getString("PASSWORD"), StandardCharsets.UTF_8.name()); // No I18N
            }

            JSONObject testConnectionJSON = new JSONObject();
            testConnectionJSON.put("PROTOCOL", requestObj.optString("PROTOCOL").toLowerCase()); // No I18N
            testConnectionJSON.put("HOST", requestObj.optString("HOST")); // No I18N
            testConnectionJSON.put("PORT", requestObj.optString("PORT")); // No I18N

            // If the test connection fails, nothing is thrown and forwarding setup goes ahead
            // unchecked.
            if (JumpToHandler.testConnection(testConnectionJSON, false)) {
                String response = RestAPIUtil.getConnectionResult(url, params);
                JSONObject versionDetails = new JSONObject(response);

                // A response is only treated as an error when it has both ERROR_CODE and
                // STATUS_MESSAGE.
                if (versionDetails.has("ERROR_CODE") && versionDetails.has("STATUS_MESSAGE")) {
                    throw new Exception(versionDetails.optString("STATUS_MESSAGE"));
                }

                // The product name is compared ignoring case. Other products, or a missing
                // BUILD_NUMBER read as 0 for that product, follow this same rule: only the named
                // product is held to the minimum build.
                if (versionDetails.optString("PRODUCT_NAME", "").equalsIgnoreCase("CalvoDex EventLog Analyzer") && versionDetails.optLong("BUILD_NUMBER") < minBuild) {
                    logger.log(Level.INFO, "SDP-SIEM integration is denied due to the SIEM's earlier version.", new Object[]{versionDetails.optLong("BUILD_NUMBER")});
                    throw new Exception("ela.min.buildno"); // No I18N
                }
            }
        }
    }

    private JSONObject getSIEMSelectedLogs() throws Exception {
        JSONObject selectedLogs = new JSONObject();
        JSONObject serviceDetails = getIntegrationService("Eventlog Analyzer"); // No I18N
        JSONObject configObj = serviceDetails.optJSONObject("configuration");
        JSONArray logsArray = configObj.getJSONArray("selected_logs");
        int len = logsArray.length();
        // Both flags default to false. Unknown or repeated entries in selected_logs change
        // nothing.
        selectedLogs.put("DEBUG_LOGS", false).put("ACCESS_LOGS", false); // No I18N
        for (int i = 0; i < len; i++) {
            String log = logsArray.getString(i);
            if ("debugLogs".equals(log)) { // No I18N
                selectedLogs.put("DEBUG_LOGS", true); // No I18N
            }
            if ("accessLogs".equals(log)) { // No I18N
                selectedLogs.put("ACCESS_LOGS", true); // No I18N
            }
        }
        return selectedLogs;
    }

    /**
     * The checks are not exclusive, so the last matching key wins. A message containing both
     * "context" and "url_error" maps to ela.url_error, and anything unmatched maps to
     * ela.access_denied.
     */
    private String getSIEMErrorMessage(String errorMessage) {
        String message = "ela.access_denied"; // No I18N
        if (errorMessage.contains("server_up_running")) {
            message = "ela.server_up_running"; // No I18N
        }
        if (errorMessage.contains("connect_refused")) {
            message = "ela.connect_refused"; // No I18N
        }
        if (errorMessage.contains("context")) {
            message = "ela.context";
        }
        if (errorMessage.contains("url_error")) {
            message = "ela.url_error";
        }
        if (errorMessage.contains("unknown_host")) {
            message = "ela.unknown_host";
        }
        if (errorMessage.contains("unsupported_protocol")) {
            message = "ela.unsupported_protocol";
        }
        if (errorMessage.contains("socket_exception")) {
            message = "ela.socket_exception";
        }
        if (errorMessage.contains("invalid_params")) {
            message = "ela.invalid_params";
        }
        if (errorMessage.contains("ela.min.buildno")) {
            message = "ela.min.buildno"; // No I18N
        }
        return message;
    }

    public void removeSIEMSelectedLogs(Long servieId) throws Exception {
        JSONObject serviceDetails = IntegrationUtil.getInstance().getIntegrationService("Eventlog Analyzer"); // No I18N
        JSONObject configObj = serviceDetails.optJSONObject("configuration");
        // The whole CONFIGURATION column is rewritten with selected_logs removed; other
        // configuration keys are kept.
        configObj.remove("selected_logs"); // No I18N
        UpdateQuery updateQuery = new UpdateQueryImpl("Services");
        updateQuery.setUpdateColumn("CONFIGURATION", configObj.toString()); // No I18N
        Criteria crit = new Criteria(new Column("Services", "SERVICEID"), servieId, 0); // No I18N
        updateQuery.setCriteria(crit);
        ResourcesUtil.getInstance().update(updateQuery);
    }

    /**
     * If the body does not parse as JSON, all backslashes are stripped and parsing is retried. If
     * that also fails, the raw string is stored as data.
     */
    private void processResponseData(JSONObject resultJson, String responseData, int responseCode, String responseMessage, Header contentTypeHeader, String contentEncodingType) {
        try {
            resultJson.put("data", new JSONObject(responseData)); // No I18N
        } catch (Exception e) {
            try {
                responseData = responseData.replaceAll("\\\\", "");
                resultJson.put("data", new JSONObject(responseData)); // No I18N
            } catch (Exception je) {
                resultJson.put("data", responseData); // No I18N
            }
        }
        // statusCode/code and statusMessage/message carry the same values under two names.
        resultJson.put("statusCode", responseCode); // No I18N
        resultJson.put("statusMessage", responseMessage); // No I18N
        resultJson.put("code", responseCode); // No I18N
        resultJson.put("message", responseMessage); // No I18N
        if (contentTypeHeader != null) {
            String contentType = contentTypeHeader.getValue();
            if (contentType != null) {
                resultJson.put("type", contentType); // No I18N
            }
        }
        if (contentEncodingType != null) {
            resultJson.put("encoding", contentEncodingType); // No I18N
        }
    }

    /**
     * Returns false when there is no Basic action for the service, or on any error.
     */
    public boolean isSIEMServerReachable() {
        boolean isSIEMreachable = false;
        try {
            Long ELAServiceID = getServiceID("Eventlog Analyzer"); // No I18N
            Long actionID = getActionID("Basic", ELAServiceID); // No I18N
            if (actionID != null) {
                JSONObject reqConfig = getServiceActionReqConfigDetails(actionID);
                URL url = new URL(reqConfig.getJSONObject("request_params").getString("url")); // No I18N
                Long port = new Long(url.getPort());
                String host = url.getHost();
                String protocol = url.getProtocol();
                host = SecurityUtil.getInstance().removeURLCharacters(host);
                protocol = SecurityUtil.getInstance().removeURLCharacters(protocol);
                JSONObject testConnectionJSON = new JSONObject();
                testConnectionJSON.put("PROTOCOL", protocol); // No I18N
                testConnectionJSON.put("HOST", host); // No I18N
                testConnectionJSON.put("PORT", port); // No I18N
                isSIEMreachable = JumpToHandler.testConnection(testConnectionJSON, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isSIEMreachable;
    }

    public void validateActionJSON(JSONArray inputArray, String operation, Long serviceId) throws Exception{
        final String ADD_ACTION = "addaction"; // No I18N
        final String UPDATE_ACTION = "updateaction"; // No I18N
        final String ADD_SERVICE = "addservice"; // No I18N
        final String UPDATE_SERVICE = "updateservice"; // No I18N
        String serviceName = getServicName(serviceId);
        // On MSP or SCP, OpManager input is reshaped before validation when the older integration
        // path is in use, so the loop below sees the converted array.
        if (ServiceDeskUtil.isMSPOrSCP() && "OpManager".equals(serviceName) && !FeatureConfigurator.IS_OPM_INTEGRATION_OVER_NEW_FW) {
            inputArray = MSPFactory.getMSPDeskUtil().modifyJsonForOPMIntegrationForMSP(inputArray, operation);
        }
        for (Object input : inputArray ) {

            JSONObject  inputJson = (JSONObject)input;
            // Only OpManager and Applications Manager input is checked; actions of any other
            // service pass through unvalidated.
            if(serviceName != null && (serviceName.equals("OpManager") || serviceName.equals("Applications Manager")) ){
                Long loggerInUser = ServiceDeskUtil.getInstance().getUserId();
                if ( loggerInUser != null && !loggerInUser.equals(ServiceDeskUtil.getInstance().getSystemUser()) && !MDHSettings.getInstance().isITHelpdesk()){
                    throw messageUtil.constructSDException("integration.configuration.nonit.auth"); // No I18N
                }
                if(!ServiceDeskUtil.getInstance().isServiceDeskBuild()){
                    throw messageUtil.constructSDException("integration.configuration.notae.auth."); // No I18N
                }
                // The whole input array is parsed here, not just the current element, so each
                // element passes through parseActionJSON once for every element in the array.
                if(ADD_ACTION.equals(operation) || UPDATE_ACTION.equals(operation)){
                    int allActionsLength = inputArray.length();
                    for (int j = 0; j < allActionsLength; j++) {
                        JSONObject perAction = inputArray.getJSONObject(j);
                        parseActionJSON(perAction, operation,serviceName);
                    }
                }
                if (ADD_SERVICE.equals(operation)||UPDATE_SERVICE.equals(operation)) {
                    if(inputJson.optJSONArray("actions") == null){
                        continue;
                    }
                    JSONArray allActions = inputJson.getJSONArray("actions");
                    // For an update, every stored action other than the first input action is
                    // appended to allActions. Each copy gets the first action's delete_instance,
                    // add_attribute_if_not_exists, enable_debug_prints, asset_state and
                    // auth_details, so all of the service's actions are validated with the same
                    // values. This changes the caller's inputJson in place.
                    if(UPDATE_SERVICE.equals(operation) && allActions.length() > 0 ) {
                        JSONObject firstAction = allActions.getJSONObject(0);
                        JSONObject reqConfig = firstAction.getJSONObject("request_configs"); //no i18n
                        JSONObject reqParams = reqConfig.getJSONObject("request_params"); //no i18n

                        Boolean deleteInstace = reqParams.optBoolean("delete_instance");
                        Boolean addAttributeIfNotExists = reqParams.optBoolean("add_attribute_if_not_exists");
                        Boolean enableDebugPrints = reqParams.optBoolean("enable_debug_prints");

                        JSONObject assetState = reqParams.has("asset_state") ? reqParams.optJSONObject("asset_state") : null;

                        Long actionId = firstAction.getLong("id");

                        JSONObject serviceData = IntegrationUtil.getInstance().getFullServiceData(serviceId);
                        JSONArray actionArray = serviceData.optJSONArray("actions");
                        for(int k = 0;k < actionArray.length(); k++){
                            JSONObject currentAction =  actionArray.getJSONObject(k);
                            // The action being edited is skipped so it is not added to the list a
                            // second time.
                            if(actionId.equals(currentAction.getLong("id"))){
                                continue;
                            }
                            // response_configs is dropped and request_configs is rebuilt from only
                            // request_params and auth_details, so the copy carries just what
                            // parseActionJSON reads.
                            currentAction.remove("response_configs");
                            JSONObject requestConfig = currentAction.getJSONObject("request_configs");
                            JSONObject authDetails = reqConfig.getJSONObject("auth_details");
                            JSONObject requestParams = requestConfig.optJSONObject("request_params");
                            requestParams.put("delete_instance",deleteInstace);
                            requestParams.put("add_attribute_if_not_exists",addAttributeIfNotExists);
                            requestParams.put("enable_debug_prints",enableDebugPrints);
                            if(assetState != null) {
                                requestParams.put("asset_state", assetState);
                            }
                            JSONObject requestConfUpdated = new JSONObject().put("request_params",requestParams).put("auth_details",authDetails);
                            currentAction.put("request_configs",requestConfUpdated);
                            allActions.put(currentAction);
                        }
                    }
                    // The length is read after the sibling actions are appended, so the copies are
                    // validated too.
                    int allActionsLength = allActions.length();
                    for (int j = 0; j < allActionsLength; j++) {
                        JSONObject perAction = allActions.getJSONObject(j);
                        parseActionJSON(perAction,operation,serviceName);
                    }
                }
            }

      }
    }

    private void parseActionJSON(JSONObject perAction,String operation,String serviceName) throws Exception {
        final String ADD_ACTION = "addaction"; // No I18N
        final String UPDATE_ACTION = "updateaction"; // No I18N
        final String ADD_SERVICE = "addservice"; // No I18N
        final String UPDATE_SERVICE = "updateservice"; // No I18N
        String syncTo = "";

        JSONObject reqConfig = perAction.getJSONObject("request_configs"); //no i18n
        JSONObject reqParams = reqConfig.getJSONObject("request_params"); //no i18n

        // On add, the three flags are mandatory and must be booleans. sync_to is mandatory except
        // for Applications Manager.
        if(ADD_ACTION.equals(operation) || ADD_SERVICE.equals(operation)){
            validateData(reqParams,"delete_instance");
            validateDataType(reqParams,"delete_instance",Boolean.class);

            validateData(reqParams,"add_attribute_if_not_exists");
            validateDataType(reqParams,"add_attribute_if_not_exists",Boolean.class);

            validateData(reqParams,"enable_debug_prints");
            validateDataType(reqParams,"enable_debug_prints",Boolean.class);

            syncTo = "";
            // Applications Manager is forced to sync to cmdb whatever the request sent, and the
            // input JSON is rewritten to match.
            if("Applications Manager".equalsIgnoreCase(serviceName)){
                reqParams.put("sync_to", new JSONObject().put("name", "cmdb")); // No I18N
                perAction.getJSONObject("request_configs").put("request_params", reqParams); // No I18N
                syncTo = "cmdb";
            } else {
                validateData(reqParams,"sync_to");
                syncTo = reqParams.getJSONObject("sync_to").getString("name");
            }

            if("Applications Manager".equals(serviceName) && ! "cmdb".equals(syncTo)){
                throw messageUtil.constructSDException("sdp.api.validation.invalid", Arrays.asList("sync_to")); // no i18n
            }
            if("OpManager".equals(serviceName) && !"cmdb".equals(syncTo) && !"asset".equals(syncTo)){
                throw messageUtil.constructSDException("sdp.api.validation.invalid", Arrays.asList("sync_to")); // no i18n
            }

            if("asset".equals(syncTo) && !ServiceDeskUtil.getInstance().isModuleEnabled("Assets")){
                throw messageUtil.constructSDException("apicodes.7001");
            }
            if("cmdb".equals(syncTo) && !ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule")){
                throw messageUtil.constructSDException("apicodes.7001");
            }
            IntegrationDataSyncUtil.getInstance().validateSyncTo(syncTo, serviceName);
            Boolean deleteInstance = reqParams.optBoolean("delete_instance");
            // Keeping instances in assets (delete_instance false) needs a valid asset_state
            // object. A missing id reads as 0 and is checked like any other id.
            if("asset".equals(syncTo) && !deleteInstance) {
                validateDataType(reqParams, "asset_state", JSONObject.class);
                Long assetState = reqParams.optJSONObject("asset_state").optLong("id");
                isValidState(assetState);
            }
        }
        if (UPDATE_ACTION.equals(operation) || UPDATE_SERVICE.equals(operation)) {
            Long actionID = perAction.has("id") ? perAction.getLong("id") : null;
            JSONObject currentAction = getServiceActionDetails(actionID);
            JSONObject currentReqConfig = currentAction.getJSONObject("request_configs");
            JSONObject currentReqParams = currentReqConfig.getJSONObject("request_params");
             syncTo = "";
            // Applications Manager always syncs to cmdb, so its stored sync_to is not compared.
            if ("Applications Manager".equalsIgnoreCase(serviceName)) {
                syncTo = "cmdb";
            } else {
                syncTo = reqParams.optJSONObject("sync_to") != null ? reqParams.getJSONObject("sync_to").getString("name") : "";
                String oldSyncTo = currentReqParams.getJSONObject("sync_to").getString("name");
                // sync_to cannot change on update. Leaving it out is allowed and leaves syncTo
                // empty, which also skips the asset_state check below.
                if (!syncTo.equals("") && !oldSyncTo.equals(syncTo)) {
                    throw messageUtil.constructSDException("sdp.api.validation.invalid", Arrays.asList("sync_to", "delete_instance"));
                }

            }

            String deleteInstance = reqParams.optString("delete_instance");
                validateDataType(reqParams, "delete_instance", Boolean.class);

                validateDataType(reqParams, "add_attribute_if_not_exists", Boolean.class);

                validateDataType(reqParams, "enable_debug_prints", Boolean.class);

            if ("asset".equals(syncTo)){
                // asset_state is only required when delete_instance is sent and is false; an
                // absent delete_instance gives an empty string and skips the check.
                if(!"".equals(deleteInstance) && !Boolean.parseBoolean(deleteInstance)) {
                    validateDataType(reqParams, "asset_state", JSONObject.class);
                    Long assetState = reqParams.optJSONObject("asset_state").optLong("id");
                    isValidState(assetState);
                }
            }
        }
    }

    private void isValidState(Long stateId) throws Exception{
        // A state is rejected if it is unknown or if it allows ownership.
        if(!AssetStateDOUtil.getInstance().getAllResourceStateIDs().contains(stateId) || AssetStateDOUtil.getInstance().getIsOwnershipAllowed(stateId)){
            throw messageUtil.constructSDException("sdp.api.validation.invalid",Arrays.asList(SDPAPIUtil.getI18NString("sdp.inventory.detailAsset.AssetState")));
        }
    }
}
