/*
 * Serves the v2 REST calls for integration services and their actions. performOperation sends the
 * execute_actions entity to executeActionHandler for any caller. It sends everything else, for
 * admins only, to integrationHandler. That handler branches on operation, entity, parent entity
 * and IDs, and validates input through IntegrationUtil. For names in TEST_CONNECTION_SERVICELIST
 * it runs a connection test, and only then saves, reads or deletes records. A successful save
 * brings trust-store setup, menu refresh, history and system-log entries, and sometimes a copy of
 * an action onto the MDMP service. Nothing is returned; all JSON output and status messages are
 * written into apiForm.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.integrations;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.ads.fw.logforward.LogForwardHandler;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.sdpod.v3api.utils.IntegrationDataSyncUtil;
import com.calvodex.servicedesk.asset.dc.DCAPIChannel;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.asset.util.ScanUtil;
import com.calvodex.servicedesk.helpdesk.util.UEMMetaDataUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIFieldTypeConstants;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.ssl.util.common.PKIXPathUtil;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance serves one form. Every handler reads its input from the inherited apiForm and
 * builds errors with messageUtil. Results go out through apiForm.addOutput and addOperationStatus,
 * never through return values, so callers must read the form after performOperation.
 */
public class SDPAPIIntegrationExecutor extends SDPAPIV2ModuleExecutor {

    private static Logger logger = Logger.getLogger(SDPAPIIntegrationExecutor.class.getName());
    /**
     * Field-name-to-type table that getFieldTypeMap hands to the framework. Plain fields are typed
     * Integer, String or Boolean. Nested blocks (actions, request_configs, response_configs,
     * configuration, globalConfig) are typed OBJECT so the framework treats them as JSON objects
     * rather than scalars.
     */
    public static final Map ATTRIBUTETOTYPE = new HashMap();
    /**
     * Fields returned by getDefaultFields when a request names no fields. The same shared array is
     * returned on every call.
     */
    public static final String[] DEFAULTFIELDS = {"id", "name", "description", "actions", "configuration"};
    /**
     * Service names that get a live connection test before an add or update is saved. Membership
     * is an exact, case-sensitive String.equals match through ArrayList.contains. Names outside
     * the list skip the test: the add-service path keeps its default "success" status, and the
     * update-service path skips URL parsing entirely.
     */
    public static final ArrayList TEST_CONNECTION_SERVICELIST = new ArrayList();
    static
    {
        ATTRIBUTETOTYPE.put("id", "Integer");
        ATTRIBUTETOTYPE.put("name","String");
        ATTRIBUTETOTYPE.put("description","String");
        ATTRIBUTETOTYPE.put("actions", SDPAPIFieldTypeConstants.OBJECT);
        ATTRIBUTETOTYPE.put("id","Integer");
        ATTRIBUTETOTYPE.put("name","String");
        ATTRIBUTETOTYPE.put("description","String");
        ATTRIBUTETOTYPE.put("request_configs", SDPAPIFieldTypeConstants.OBJECT);
        ATTRIBUTETOTYPE.put("response_configs", SDPAPIFieldTypeConstants.OBJECT);
        ATTRIBUTETOTYPE.put("isEnabled", "Boolean");
        ATTRIBUTETOTYPE.put("configuration" , SDPAPIFieldTypeConstants.OBJECT);
        ATTRIBUTETOTYPE.put("globalConfig", SDPAPIFieldTypeConstants.OBJECT);

        // Only membership matters, not order. The UEM entry is further special-cased in the action
        // add and update paths, where its test goes through DCAPIChannel.checkTestConnection
        // instead of IntegrationUtil.testConnection.
        TEST_CONNECTION_SERVICELIST.add("UEM Products");
        TEST_CONNECTION_SERVICELIST.add("Mobile Device Manager Plus");
        TEST_CONNECTION_SERVICELIST.add("Password Manager Pro");
        TEST_CONNECTION_SERVICELIST.add("ADManager Plus");
        TEST_CONNECTION_SERVICELIST.add("ADSelfService Plus");
        TEST_CONNECTION_SERVICELIST.add("OpManager");
        TEST_CONNECTION_SERVICELIST.add("PAM360");
        TEST_CONNECTION_SERVICELIST.add("Applications Manager");
    }

    public SDPAPIIntegrationExecutor(SDPAPIForm apiForm) {
        super(apiForm);
    }

    @Override
    public Object performOperation() throws SDPAPIException, Exception {
        String entity = apiForm.getEntity();
        if(entity.equals("execute_actions"))
        {
            executeActionHandler();
        }
        else if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || MDHSettings.getInstance().isOrganizationAdmin()) {
            integrationHandler();
        }
        else{
            throw messageUtil.constructSDException("sdp.common.operation.autherror");
        }
        // Always null. The response body and status live in apiForm, filled by whichever handler
        // ran.
        return null;
    }
    @Override
    public String[] getDefaultFields() throws Exception {
        return DEFAULTFIELDS;
    }

    @Override
    public Map getFieldTypeMap() throws Exception {
        return ATTRIBUTETOTYPE;
    }

    /**
     * Guard used before any read, update or delete that needs an existing service. When hasService
     * is false it logs the ID and throws the serviceid.notfound exception with the ID as its only
     * message parameter. The rest of integrationHandler never runs for that request.
     */
    private void checkServiceIDExistence(Long serviceID) throws Exception{
        if (!IntegrationUtil.getInstance().hasService(serviceID)) {
            logger.log(Level.INFO, "The service with ID [{0}] does not exist in the application.", serviceID);
            List paramsList = new LinkedList();
            paramsList.add(serviceID.toString());
            throw messageUtil.constructSDException("sdp.apiv2.integrations.serviceid.notfound", paramsList);
        }
    }

    /**
     * Same guard pattern as checkServiceIDExistence, but for a single action ID. It throws
     * actionid.notfound with the ID as its parameter.
     */
    private void checkActionIDExistence(Long actionID) throws Exception{
        if(!IntegrationUtil.getInstance().hasServiceAction(actionID)){
            logger.log(Level.INFO, "The action with ID [{0}] does not exist in the application.", actionID);
            List paramsList = new LinkedList();
            paramsList.add(actionID.toString());
            throw messageUtil.constructSDException("sdp.apiv2.integrations.actionid.notfound", paramsList);
        }
    }

    /**
     * Checks the action's existence first, so a missing action is reported as notfound rather than
     * as a conflict. It then requires the action ID to appear in the list of IDs belonging to
     * serviceID. If it doesn't, it throws actionservice.conflict with parameters in the order
     * action ID, then service ID. This guards a path like service 5, action 9 when action 9
     * belongs to service 7.
     */
    private void checkServiceActionAssociation(Long serviceID, Long actionID) throws Exception{
        checkActionIDExistence(actionID);
        ArrayList allActionIDs  = IntegrationUtil.getInstance().getAllActionIDsInAService(serviceID);
        if(!allActionIDs.contains(actionID)){
            logger.log(Level.INFO, "The action with ID [{0}] does not belong to the mentioned Service with ID [{1}]", new Object[]{actionID, serviceID});
            List paramsList = new LinkedList();
            paramsList.add(actionID.toString());
            paramsList.add(serviceID.toString());
            throw messageUtil.constructSDException("sdp.apiv2.integrations.actionservice.conflict", paramsList);
        }
    }

    /**
     * Dispatches on apiForm. With operation add: entity integrations and no parent or ID creates a
     * service; entity actions under parent integrations with no ID adds an action. Update needs an
     * ID in both shapes. GET and GET_ALL list, fetch one, or fetch actions. Delete needs an ID.
     * Any other shape throws invalid.url. Each branch records status via addOperationStatus and
     * output via addOutput.
     */
    public void integrationHandler() throws Exception
    {
        logger.log(Level.FINE, "integrationHandler");
        String operation = apiForm.getOperationName();
        String entity = apiForm.getEntity();
        String parentEntity = apiForm.getParentEntity();
        String sOp = apiForm.getSophisticatedOperation();
        Long entityID = apiForm.getEntityID();
        Long parentEntityID = apiForm.getParentEntityID();
        // Message parameters shared by every branch below. Success and failure paths append the
        // "common.services" bundle label or a product title before building their message, and the
        // message key consumes the list in that order.
        List paramsList = new LinkedList();
        JSONObject paramMap = new JSONObject();

        // Caller IP and User-Agent, forwarded to DCAPIChannel and PKIXPathUtil whenever a UEM
        // trust store is tested, set or removed. The map is built on every request even when no
        // such call happens.
        paramMap.put("ip-address", apiForm.getHttpRequest().getRemoteAddr());
        paramMap.put("user-agent", apiForm.getHttpRequest().getHeader("User-Agent"));

        // A non-null sophisticated operation is never handled here. It falls to the final else and
        // throws invalid.url.
        if(sOp == null)
        {
            if("add".equals(operation)) {
                // Demo builds refuse writes. They report the demoonline error as a status and
                // return normally rather than throwing. The same guard repeats for update and
                // delete, while GET stays allowed.
                if (SDDataManager.getInstance().isDemoBuild()) {
                    apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error","sdp.setup.orgdef.demoonline.jserror"));
                    return;
                }
                JSONArray inputArray = apiForm.getEntityInputArray();
                JSONObject outputJson = new JSONObject();
                // Adding a service requires no parent entity and no ID in the URL. entityID is
                // therefore known to be null for everything inside this block.
                if (entity.equals("integrations") && parentEntity == null && entityID == null) {
                    JSONObject inputJson = inputArray.getJSONObject(0);
                    // Input is parsed and validated before anything in this method is saved, so an
                    // exception from either call aborts the add with no record written here.
                    IntegrationUtil.getInstance().parseInputJson(inputArray, "addservice");
                    IntegrationUtil.getInstance().validateActionJSON(inputArray, "addservice", entityID);
                    // Three routes, chosen by name and actions. One service name is routed to
                    // AeSdpBridgeInterface (called the bridge service below); when its input has
                    // actions, the bridge tests, syncs menus and writes outputJson, paramsList and
                    // apiForm status itself, with FALSE marking an add. Any other service with a
                    // non-empty actions array is tested and then saved. Input without actions is
                    // saved directly.
                    if (inputJson.getString("name").equals("Site24x7 Integration") && inputJson.has("actions") && inputJson.getJSONArray("actions").length() > 0) {
                        AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                        sdpBridge.testConnectionAndSyncMenus(Boolean.FALSE, inputJson, outputJson, paramsList, apiForm, messageUtil, entityID);
                    } else if(inputJson.has("actions") && inputJson.getJSONArray("actions").length() > 0) {
                        // Only the first action feeds the connection test. The whole inputJson,
                        // including any further actions, is what saveServiceDetails stores.
                        JSONObject action = inputJson.getJSONArray("actions").getJSONObject(0);
                        String apiKey = null;
                        String server = null;
                        Long port = null;
                        String protocol = null;
                        // Each block is optional. When request_configs, request_params or
                        // url_params is missing, server, port, protocol or apiKey stays null and
                        // is passed to testConnection as null.
                        JSONObject requestConfigsObj = new JSONObject();
                        if (action.has("request_configs")) {
                            requestConfigsObj = action.getJSONObject("request_configs");
                            JSONObject requestParamsObj = new JSONObject();
                            JSONObject urlParamsObj = new JSONObject();
                            if (requestConfigsObj.has("request_params")) {
                                requestParamsObj = requestConfigsObj.getJSONObject("request_params");
                                if (requestParamsObj.has("server")) {
                                    server = requestParamsObj.getString("server");
                                }
                                if (requestParamsObj.has("port")) {
                                    // The port arrives as text. For example, "8443" becomes 8443L,
                                    // while non-numeric text throws NumberFormatException and
                                    // aborts the add before any save.
                                    port = Long.parseLong(requestParamsObj.getString("port"));
                                }
                                if (requestParamsObj.has("protocol")) {
                                    protocol = requestParamsObj.getString("protocol");
                                }
                            }
                            if (requestConfigsObj.has("url_params")) {
                                urlParamsObj = requestConfigsObj.getJSONObject("url_params");
                                if (urlParamsObj.has("api_key")) {
                                    apiKey = urlParamsObj.getString("api_key");
                                    // The key arrives RSA-encrypted, and SecurityUtil decrypts it
                                    // here. The plain value is used only for the connection test
                                    // below.
                                    apiKey = SecurityUtil.getInstance().decryptDataWithRSA(apiKey);
                                }
                            }
                        }
                        String name = inputJson.getString("name");
                        String uemProductName = null;
                        if (inputJson.has("globalConfig")) {
                            // Reading through toString lets globalConfig arrive either as a nested
                            // object or as a string holding JSON. Only parameter "UEM_product"
                            // supplies a product name; any other parameter leaves uemProductName
                            // null.
                            JSONObject gcObj = new JSONObject(inputJson.get("globalConfig").toString());
                            if ("UEM_product".equals(gcObj.getString("parameter"))) {
                                uemProductName = gcObj.getString("value");
                            }
                        }
                        if (uemProductName == null) {
                            // Falls back to the stored UEM_product value. Unlike the add-action
                            // path, no default is applied here, so the name may still be null when
                            // passed to testConnection.
                            uemProductName = GlobalConfigUtil.getInstance().getGlobalConfigValue("UEM_product", "UEMPRODUCTS");
                        }
                        // Defaults to success, so services outside TEST_CONNECTION_SERVICELIST are
                        // saved without a test. The call below has no try/catch, so a connection
                        // exception propagates out of integrationHandler instead of becoming a
                        // status.
                        String status = "success";
                        if (TEST_CONNECTION_SERVICELIST.contains(name)) {
                            status = IntegrationUtil.getInstance().testConnection(name, server, port, protocol, apiKey, uemProductName);
                        }
                        logger.log(Level.INFO, "status : {0}", status);
                        // Statuses from the test map to messages. "success" saves,
                        // "incorrect_product" and "invalid_apikey" get specific errors, and any
                        // other value gets the generic update failure with the services label.
                        // Only "success" writes anything.
                        if (status.equals("success")) {
                            // entityID is null in this branch, so a new service is created. Its
                            // returned ID is used to re-read the full stored record, so the output
                            // reflects what was saved rather than the raw input.
                            Long serviceID = IntegrationUtil.getInstance().saveServiceDetails(inputJson, entityID);
                            JSONObject integrations = new JSONObject();
                            integrations = IntegrationUtil.getInstance().getFullServiceData(serviceID, true);
                            outputJson.put("integrations", integrations);
                            paramsList.add(IntegrationUtil.bnd.getString("common.services"));
                            apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "api.added.success", paramsList));
                            // The system-log text uses the stored name, not the input name. When
                            // the stored data lacks a name, both the log entry and the bot setup
                            // are skipped.
                            String serviceName = integrations.has("name") ? integrations.getString("name") : null;
                            if (serviceName != null) {
                                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Integration Service", serviceName + " integration is added.", " ", 2, 1);
                                // For the bot service, matched ignoring case, bot commands are
                                // initialised only after the save, because initBotCommands needs
                                // the new serviceID.
                                if (serviceName.equalsIgnoreCase("msTeams")) {
                                    AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                                    sdpBridge.initBotCommands(serviceID);
                                }
                            }
                        } else if ("incorrect_product".equals(status)) {
                            apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error","api.associatedapplications.update.prodname.failure"));
                        } else if ("invalid_apikey".equals(status)) {
                            apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error","sdp.admin.DCServerSettingsAction.apifailure.message"));
                        } else {
                            paramsList.add(IntegrationUtil.bnd.getString("common.services"));
                            apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "api.updated.failure", paramsList));
                        }
                    } else {
                        // No actions means nothing to test, so the service is saved straight away.
                        // null is passed explicitly as the ID, which matches entityID here.
                        Long serviceID = IntegrationUtil.getInstance().saveServiceDetails(inputJson, null);
                        JSONObject integrations = IntegrationUtil.getInstance().getFullServiceData(serviceID, true);
                        outputJson.put("integrations", integrations);
                        paramsList.add(IntegrationUtil.bnd.getString("common.services"));
                        apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success","api.added.success", paramsList));
                        String serviceName = integrations.has("name") ? integrations.getString("name") : null;
                        if (serviceName != null) {
                            ServiceDeskUtil.getInstance().populateSystemLog("Admin","Integration Service", serviceName + " integration is added." , " ", 2, 1);
                            if(serviceName.equalsIgnoreCase("msTeams")){
                                AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                                sdpBridge.initBotCommands(serviceID);
                            }
                        }
                        // For the bridge service saved without actions, isEnabled is copied as
                        // text into the SITE24X7_TECH_MENU global config. A history entry is built
                        // from the same flag: true yields "status_enabled_edit" and false yields
                        // "status_disabled_edit", under the stored service name.
                        if(inputJson.getString("name").equals("Site24x7 Integration") && inputJson.has("isEnabled")) {
                            GlobalConfigUtil.getInstance().updateGlobalConfigValue("SITE24X7_TECH_MENU", "SITE24x7", inputJson.get("isEnabled").toString());
                            IntegrationUtil.getInstance().addHistory("status_" + (inputJson.getBoolean("isEnabled") ? "enabled_" : "disabled_") + "edit", serviceName,serviceID);
                        }
                    }
                } else if (parentEntity != null && parentEntity.equals("integrations") && entity.equals("actions") && entityID == null) {
                    // The parent service must exist before the input is parsed, so an unknown
                    // parent gives serviceid.notfound rather than a validation error.
                    checkServiceIDExistence(parentEntityID);
                    IntegrationUtil.getInstance().parseInputJson(inputArray, "addaction");
                    // The parent service ID is passed as the context ID here, whereas the
                    // add-service path passes null and the update-action path passes the action
                    // ID.
                    IntegrationUtil.getInstance().validateActionJSON(inputArray, "addaction", parentEntityID);
                    JSONObject inputJson = inputArray.getJSONObject(0);
                    JSONObject serviceDetails = IntegrationUtil.getInstance().getServiceDetails(parentEntityID);
                    // The routing check uses the stored parent name, not the input. For the bridge
                    // service, the whole input array is wrapped as {"actions": [...]} and handed
                    // to the bridge with FALSE, and the bridge does the testing, saving and status
                    // reporting.
                    if (serviceDetails.getString("name").equals("Site24x7 Integration")) {
                        JSONObject input = new JSONObject().put("actions", inputArray);
                        AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                        sdpBridge.testConnectionAndSyncMenus(Boolean.FALSE, input, outputJson, paramsList, apiForm, messageUtil, parentEntityID);
                    } else {
                        // perAction and inputJson are the same JSONObject, because org.json
                        // getJSONObject returns the stored element. The description and id edits
                        // made later for the MDMP copy therefore also change perAction, which is
                        // harmless only because perAction has already been saved by then.
                        JSONObject perAction = inputArray.getJSONObject(0);
                        String apiKey = null;
                        String server = null;
                        Long port = null;
                        String protocol = null;
                        // The name comes from the stored parent service. It decides test-list
                        // membership, the UEM routing and the follow-up steps after the save.
                        String name = IntegrationUtil.getInstance().getIntegrationServiceName(parentEntityID);
                        // Starts empty rather than "success". It is assigned only inside the
                        // server != null block below, and every later branch is compared against
                        // it.
                        String status = "";
                        JSONObject actionObject = perAction;
                        boolean isUEMCustomTrustStoreEnabled = false;
                        if (actionObject.has("request_configs")) {
                            JSONObject reqConfigs = actionObject.getJSONObject("request_configs");
                            if (reqConfigs.has("auth_details")) {
                                JSONObject authDetails = reqConfigs.getJSONObject("auth_details");
                                // A missing accesstoken, or one whose text is "null", means the
                                // caller did not resend the key. The key already stored for the
                                // parent service is reused, so an edit without the key still tests
                                // with the existing one. Without auth_details at all, apiKey stays
                                // null.
                                if (authDetails.has("accesstoken") && !"null".equals(authDetails.get("accesstoken").toString())) {
                                    apiKey = SecurityUtil.getInstance().decryptDataWithRSA(authDetails.getString("accesstoken"));
                                } else {
                                    apiKey = IntegrationUtil.getInstance().getApiKey(parentEntityID);
                                }
                            }
                            if (reqConfigs.has("request_params")) {
                                JSONObject requestParams = reqConfigs.getJSONObject("request_params");
                                if (requestParams.has("url")) {
                                    // Host, port and protocol come from the URL. For scheme https,
                                    // host h and port 8383, server is h, port 8383L and protocol
                                    // "https". A URL without an explicit port gives getPort() ==
                                    // -1, so port becomes -1L, never null. A malformed URL throws
                                    // MalformedURLException before any test.
                                    URL url = new URL(requestParams.getString("url"));
                                    port = new Long(url.getPort());
                                    server = url.getHost();
                                    protocol = url.getProtocol();
                                }
                                if ("UEM Products".equals(serviceDetails.getString("name"))) {
                                    // For the UEM service, request_params must carry
                                    // is_custom_truststore. getBoolean throws JSONException when
                                    // it is missing or not boolean-like.
                                    isUEMCustomTrustStoreEnabled = requestParams.getBoolean("is_custom_truststore");
                                }
                            }
                        }
                        String uemProductName = null;
                        // With no URL there is no server, so no test and no status is set.
                        if (server != null) {
                            try {
                                // Here globalConfig is read from the raw API input data, not from
                                // the entity array used everywhere else in this branch.
                                if (apiForm.getAPIInputData().has("globalConfig")){
                                	JSONObject gcObj = new JSONObject(apiForm.getAPIInputData().get("globalConfig").toString());
                                	if ("UEM_product".equals(gcObj.getString("parameter"))) {
                                    	uemProductName = gcObj.getString("value");
                                	}
                                }
                                if (uemProductName == null) {
                                    uemProductName = GlobalConfigUtil.getInstance().getGlobalConfigValue("UEM_product", "UEMPRODUCTS");
                                    if(uemProductName == null) {
                                        // The default name applies when neither the input nor the
                                        // stored config supplies one. The same value later decides
                                        // whether the action is copied onto the MDMP service.
                                        uemProductName = "Endpoint Central";
                                    }
                                }
                                if(TEST_CONNECTION_SERVICELIST.contains(name)) {
                                    // The UEM test goes through DCAPIChannel with the
                                    // custom-trust-store flag and paramMap. The other listed
                                    // services use IntegrationUtil.testConnection without
                                    // trust-store input.
                                    if ("UEM Products".equals(name)) {
                                        status = DCAPIChannel.getInstance().checkTestConnection(protocol, server, port, name, apiKey, uemProductName, isUEMCustomTrustStoreEnabled, paramMap);
                                    } else {
                                        status = IntegrationUtil.getInstance().testConnection(name, server, port, protocol, apiKey, uemProductName);
                                    }
                                } else if ("Eventlog Analyzer".equals(name)) {
                                    status = IntegrationUtil.getInstance().saveSIEMDetails(parentEntityID, inputJson);
                                    if(!"success".equals(status)) {
                                        logger.log(Level.INFO, "Error while saving eventlog analyzer details");
                                        apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error",status));
                                        return;
                                    }
                                } else {
                                    status = "success";
                                }
                                logger.log(Level.INFO, "status : {0}", status);
                            } catch (Exception e) {
                                logger.log(Level.FINE, "Exception occured while checking the server connection\n" + e.getMessage());
                                if (e.getMessage().indexOf("PKIX") >= 0 || e.getClass().getCanonicalName().endsWith("SSLHandshakeException") || e.getMessage().indexOf("Unrecognized SSL message") >= 0) {
                                    status = "Failure-HTTPS";
                                } else if(PKIXPathUtil.getInstance().detectSSLHandshakeErrorFIPS(PKIXPathUtil.ErrorCode.UNKNOWN_ERROR, false, e)) {
                                    status = "Failure-HTTPS";
                                } else {
                                    status = "failure";
                                }
                            }
                        }
                        if (status.equals("success")) {
                            // The action is saved before any follow-up, with a null action ID so a
                            // new row is created. The follow-up steps below all rely on actionID
                            // and the saved state.
                            Long actionID = IntegrationUtil.getInstance().saveServiceActionDetails(perAction, parentEntityID, null);
                            // All three values are set together when a URL was parsed, so this
                            // amounts to "a URL was supplied". Menus for the parent service are
                            // then refreshed.
                            if (port != null && protocol != null && server != null) {
                                IntegrationUtil.getInstance().updateMenusForMEApp(parentEntityID, true);
                                if("ADManager Plus".equals(name))
                                    IntegrationUtil.getInstance().updateADMPBuildNumber();
                                // UEM follow-up, in this order: mark the product running, persist
                                // UEM_product, and on ServiceDesk builds copy or drop the MDMP
                                // action. Then it records history, installs the trust store,
                                // notifies that the service is up, and reports the
                                // custom-trust-store flag.
                                if (name.equals("UEM Products")) {
                                    DCBundlingUtil.getInstance().markUEMProductAsRunning(uemProductName);
                                    IntegrationUtil.getInstance().updateUEMProduct((new JSONObject()).put("parameter", "UEM_product").put("category", "UEMPRODUCTS").put("value", uemProductName));
                                    if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
                                        boolean isMDMPIntegrated = IntegrationUtil.getInstance().isMEAppIntegrated("Mobile Device Manager Plus");
                                        Long mdmpServiceID = IntegrationUtil.getInstance().getIntegrationServiceID("Mobile Device Manager Plus");
                                        AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                                        boolean isDCMDMPSame = sdpBridge.isDCMDMPSame();
                                        if (uemProductName.equals("Endpoint Central")) {
                                            // The UEM action is copied onto the MDMP service only
                                            // for the default product name. This happens when the
                                            // MDMP service exists and is either not yet integrated
                                            // or already flagged as sharing UEM's connection.
                                            if ((!isMDMPIntegrated || isDCMDMPSame) && mdmpServiceID != null) {
                                                JSONObject mdmpServiceDetails = IntegrationUtil.getInstance().getServiceDetails(mdmpServiceID);
                                                if (!mdmpServiceDetails.has("actions")) {
                                                    mdmpServiceDetails.put("actions", new JSONArray());
                                                }
                                                inputJson.put("description", "Authentication Info for Mobile Device Manager Plus");
                                                // The UEM action's own id is removed first. The copy
                                                // then takes the id of the MDMP action with the same
                                                // name, or null when there is none, so
                                                // saveServiceActionDetails updates that action
                                                // instead of overwriting the UEM row.
                                                inputJson.remove("id");
                                                Long mdmActionId = IntegrationUtil.getInstance().getActionID(inputJson.getString("name"), mdmpServiceID);
                                                inputJson.put("id", mdmActionId);
                                                // This change to mdmpServiceDetails stays local,
                                                // because only inputJson is saved below. Index 0 of
                                                // the details' actions array is replaced rather than
                                                // appended.
                                                mdmpServiceDetails.getJSONArray("actions").put(0, inputJson);
                                                IntegrationUtil.getInstance().saveServiceActionDetails(inputJson, mdmpServiceID, null);
                                                IntegrationUtil.getInstance().updateMenusForMEApp(mdmpServiceID, true);
                                                sdpBridge.updateDCMDMPSameParam();
                                            }
                                        } else {
                                            // For a different product name, a previously copied
                                            // MDMP action named "Basic" is deleted, and
                                            // IS_DC_MDMP_SAME is set to "false" so later checks
                                            // treat the MDMP service as independent.
                                            if (mdmpServiceID != null && isMDMPIntegrated && isDCMDMPSame){
                                                Long mdmActionID = IntegrationUtil.getInstance().getActionID("Basic", mdmpServiceID);
                                                IntegrationUtil.getInstance().deleteServiceAction(mdmActionID);
                                                GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("IS_DC_MDMP_SAME","MOBILEDEVICEMANAGERPLUS", "false");
                                            }
                                        }
                                    }
                                    String prevUEMProduct = GlobalConfigUtil.getInstance().getGlobalConfigValue("UEM_product", "UEMPRODUCTS");
                                    IntegrationUtil.getInstance().addHistory("edit", name, prevUEMProduct, uemProductName, parentEntityID);
                                    // The trust store is installed only after a successful test
                                    // and save, and before notifyUEMServiceUp, so listeners that
                                    // react to the notification find it in place.
                                    DCAPIChannel.getInstance().setTrustStoreForUEM(protocol, server, port, isUEMCustomTrustStoreEnabled, "DCAPIChannel", paramMap);
                                    UEMMetaDataUtil.notifyUEMServiceUp();
                                    // The output flags a custom trust store only when PKIXPathUtil
                                    // has one for DCAPIChannel and the IS_CUSTOM_TRUSTSTORE
                                    // parameter is exactly "true".
                                    if(PKIXPathUtil.getInstance().isCustomTrustStoreConfigured("DCAPIChannel") && DCBundlingUtil.getInstance().getDCParameter("IS_CUSTOM_TRUSTSTORE").equals("true")){
                                        JSONObject isCustomTrustStore = new JSONObject();
                                        isCustomTrustStore.put("is_custom_truststore",true);
                                        outputJson.put("isCustomTrustStore",isCustomTrustStore);
                                    }
                                }
                                // When the parent is the MDMP service itself, its
                                // shared-connection parameter is refreshed after its action is
                                // saved.
                                if(ServiceDeskUtil.getInstance().isServiceDeskBuild() && IntegrationUtil.getInstance().getIntegrationServiceName(parentEntityID).equals("Mobile Device Manager Plus")){
                                    AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                                    sdpBridge.updateDCMDMPSameParam();
                                }
                            }
                            JSONObject integrations = new JSONObject();
                            integrations = IntegrationUtil.getInstance().getServiceActionDetails(actionID, true);
                            outputJson.put("actions", integrations);
                            paramsList.add(IntegrationUtil.bnd.getString("common.services"));
                            // The UEM history was already recorded above with its previous and new
                            // product, so only other services get this generic edit entry.
                            if (!"UEM Products".equals(name)) {
                                IntegrationUtil.getInstance().addHistory("edit", serviceDetails.getString("name"), parentEntityID);
                            }
                            // An incompatible UEM build still keeps the saved action. The status
                            // type becomes "failure-incompatible" with the success message,
                            // instead of "success".
                            if (server != null && IntegrationUtil.getInstance().getIntegrationServiceName(parentEntityID).equals("UEM Products")
                                    && !DCCommonUtil.getInstance().checkDCBuildCompatability()) {
                                apiForm.addOperationStatus("0", messageUtil.constructMSGForm("failure-incompatible","api.updated.success", paramsList));
                            } else {
                                apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success","api.updated.success", paramsList));
                            }
                            String serviceName = IntegrationUtil.getInstance().getIntegrationServiceName(parentEntityID);
                            if (serviceName != null) {
                                ServiceDeskUtil.getInstance().populateSystemLog("Admin","Integration Service", serviceName + " integration is updated." , " ", 2, 2);
                            }
                            if("UEM Products".equals(name)) {
                                int ecBuildNumber = UEMMetaDataUtil.getBuildNumber();
                                // configureSDPInEC runs only when the reported build number is at
                                // or above this constant. Lower builds just log "not supported".
                                boolean isSupported = ecBuildNumber >= 114254001;
                                logger.log(Level.INFO, "UEM Product Name : {0} {1} for UEM to SDP/AE configuration in this build {2}", new Object[]{uemProductName, isSupported ? "supported" : "not supported", ecBuildNumber});
                                if(isSupported) {
                                    configureSDPInEC();
                                }
                            }
                        } else if (server != null && status.equals("invalid_apikey")) {
                            apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error","sdp.admin.DCServerSettingsAction.apifailure.message"));
                        } else if (server != null && status.equals("invalid_mdmp_apikey")) {
                            apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error","mdm.api_key_invalid_error"));
                        } else if (server != null && status.equals("Failure-HTTPS")) {
                            // For these three names the message key is empty, and the output
                            // carries ERROR_DETAILS.TYPE = "Failure-HTTPS" in place of a text
                            // message.
                            if (name.equals("UEM Products")) {
                                apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", ""));
                                apiForm.addOutput(new JSONObject().put("ERROR_DETAILS", new JSONObject().put("TYPE", status)));
                            } else if (name.equals("ADSelfService Plus")) {
                                apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", ""));
                                apiForm.addOutput(new JSONObject().put("ERROR_DETAILS", new JSONObject().put("TYPE", status)));
                            } else if (name.equals("OpManager")) {
                                apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", ""));
                                apiForm.addOutput(new JSONObject().put("ERROR_DETAILS", new JSONObject().put("TYPE", status)));
                            } else if (name.equals("Mobile Device Manager Plus")) {
                                apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error","mdm.https_error_msg"));
                            } else if (name.equals("Password Manager Pro")) {
                                // The two services that use pam.security.error insert their own
                                // bundle title as the message parameter, rather than the generic
                                // services label.
                                paramsList.add(IntegrationUtil.bnd.getString("pmp.title"));
                                apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "pam.security.error", paramsList));
                            } else if (name.equals("PAM360")) {
                                paramsList.add(IntegrationUtil.bnd.getString("pam360.title"));
                                apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "pam.security.error", paramsList));
                            } else {
                                paramsList.add(IntegrationUtil.bnd.getString("common.services"));
                                apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "api.updated.failure", paramsList));
                            }
                        } else if (server != null && status.equals("failure")) {
                            paramsList.add(IntegrationUtil.bnd.getString("common.services"));
                            apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "api.updated.failure", paramsList));

                        } else if (server != null && status.equals("incorrect_product")) {
                            logger.log(Level.INFO, "incorrect product");
                            apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error","api.associatedapplications.update.prodname.failure"));
                        } else if (server != null && status.contains("UEM-failure")) {
                            // uemProductName goes in as the message parameter. A status may carry
                            // its message key after '@': "UEM-failure@k" yields "k" and then
                            // "alert.k". A status without '@' falls back to the DC_NOT_RUNNING
                            // message.
                            paramsList.add(uemProductName);
                            // Status may carry the i18n key after an '@' separator
                            String errorI18NKey = status.split("@").length > 1 ? status.split("@")[1] : UEMMetaDataUtil.DCConnectionStatus.DC_NOT_RUNNING.message;
                            // Certificate-path and handshake errors add is_custom_truststore false
                            // to the output. For any other UEM error no trust-store hint is given.
                            if (errorI18NKey.equals(UEMMetaDataUtil.DCConnectionStatus.DC_INVALID_PKIX_PATH.message) || errorI18NKey.equals(UEMMetaDataUtil.DCConnectionStatus.DC_SSL_HANDSHAKE_NOT_ESTABLISHED.message)) {
                                JSONObject isCustomTrustStore = new JSONObject();
                                isCustomTrustStore.put("is_custom_truststore", false);
                                outputJson.put("isCustomTrustStore", isCustomTrustStore);
                            }
                            errorI18NKey = "alert." + errorI18NKey;
                            apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", errorI18NKey, paramsList));
                        }
                    }
                } else {
                    // Any other add shape, such as an ID in the URL or an unexpected entity, is
                    // rejected as an invalid URL.
                    throw messageUtil.constructSDException("sdp.api.errormessage.invalid.url");
                }
                // Added even when only an error status was recorded, so the output can be an empty
                // object.
                apiForm.addOutput(outputJson);
            } else if ("update".equals(operation)) {
                if (SDDataManager.getInstance().isDemoBuild()) {
                    apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error","sdp.setup.orgdef.demoonline.jserror"));
                    return;
                }
                JSONArray inputArray = apiForm.getEntityInputArray();
                // Updates use only the first element of the input array.
                JSONObject inputJson = inputArray.getJSONObject(0);
                JSONObject outputJson = new JSONObject();
                // Starts as "success", so services that skip the test go straight to the save. The
                // value also gates the globalConfig step after this block.
                String status = "success";
                if (entity.equals("integrations") && parentEntity == null) {
                    if (entityID != null) {
                        checkServiceIDExistence(entityID);
                        IntegrationUtil.getInstance().parseInputJson(inputArray, "updateservice");
                        IntegrationUtil.getInstance().validateActionJSON(inputArray, "updateservice", entityID);
                        // Bridge-service updates take the first matching key only: isEnabled
                        // toggles the menu config and history, actions go through the bridge with
                        // TRUE, and globalConfig is stored directly. Input with none of these adds
                        // no status here.
                        if(inputJson.has("name") && inputJson.getString("name").equals("Site24x7 Integration"))
                        {
                            if(inputJson.has("isEnabled")) {
                                GlobalConfigUtil.getInstance().updateGlobalConfigValue("SITE24X7_TECH_MENU", "SITE24x7", inputJson.get("isEnabled").toString());
                                paramsList.add(IntegrationUtil.bnd.getString("common.services"));
                                IntegrationUtil.getInstance().addHistory("status_" + (inputJson.getBoolean("isEnabled") ? "enabled_" : "disabled_") + "edit", inputJson.getString("name"), entityID);
                                apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "api.updated.success", paramsList));
                            }
                            else if(inputJson.has("actions")) {
                                AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                                sdpBridge.testConnectionAndSyncMenus(Boolean.TRUE, inputJson, outputJson, paramsList, apiForm, messageUtil, entityID);
                            }
                            else if(inputJson.has("globalConfig")) {
                                JSONObject globalConfig = inputJson.getJSONObject("globalConfig");
                                GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(globalConfig.getString("parameter"), globalConfig.getString("category"), globalConfig.get("value").toString());
                                paramsList.add(IntegrationUtil.bnd.getString("common.services"));
                                apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "api.updated.success", paramsList));
                            }
                        } else {
                            String apiKey = null;
                            String server = null;
                            Long port = null;
                            String protocol = null;
                            // optString returns "" when name is absent, which fails the list check
                            // and skips the test.
                            String name = inputJson.optString("name");
                            boolean isUEMCustomTrustStoreEnabled = false;
                            String uemProductName = null;
                            // The test needs a listed name and a non-empty actions array, and it
                            // uses only the first action.
                            if(TEST_CONNECTION_SERVICELIST.contains(name) && inputJson.has("actions") && inputJson.getJSONArray("actions").length() > 0) {
                                JSONObject actionObject = inputJson.getJSONArray("actions").getJSONObject(0);
                                if (actionObject.has("request_configs")) {
                                    JSONObject reqConfigs = actionObject.getJSONObject("request_configs");
                                    if (reqConfigs.has("auth_details")) {
                                        JSONObject authDetails = reqConfigs.getJSONObject("auth_details");
                                        if (authDetails.has("accesstoken") && !"null".equals(authDetails.get("accesstoken").toString())) {
                                            apiKey = SecurityUtil.getInstance().decryptDataWithRSA(authDetails.getString("accesstoken"));
                                        } else {
                                            // With no key resent, the stored key is found by
                                            // looking up the service ID from the name. The
                                            // add-action path uses the parent ID directly instead.
                                            apiKey = IntegrationUtil.getInstance().getApiKey(IntegrationUtil.getInstance().getServiceID(name));
                                        }
                                    }
                                    if (reqConfigs.has("request_params")) {
                                        JSONObject requestParams = reqConfigs.getJSONObject("request_params");
                                        if(requestParams.has("url")) {
                                            URL url = new URL(requestParams.getString("url"));
                                            port = new Long(url.getPort());
                                            server = url.getHost();
                                            protocol = url.getProtocol();
                                        }
                                        if("UEM Products".equals(name)) {
                                            isUEMCustomTrustStoreEnabled = requestParams.getBoolean("is_custom_truststore");
                                        }
                                    }
                                }
                                if (server != null) {
                                    try {
                                        if (inputJson.has("globalConfig")){
                                        	JSONObject gcObj = new JSONObject(inputJson.get("globalConfig").toString());
                                        	if ("UEM_product".equals(gcObj.getString("parameter"))) {
                                            	uemProductName = gcObj.getString("value");
                                        	}
                                        }
                                        if (uemProductName == null) {
                                            uemProductName = GlobalConfigUtil.getInstance().getGlobalConfigValue("UEM_product", "UEMPRODUCTS");
                                        }
                                        // There is no default product name here, so uemProductName
                                        // may be null when passed to the test.
                                        if ("UEM Products".equals(name)) {
                                            status = DCAPIChannel.getInstance().checkTestConnection(protocol, server, port, name, apiKey, uemProductName, isUEMCustomTrustStoreEnabled, paramMap);
                                        } else {
                                            status = IntegrationUtil.getInstance().testConnection(name, server, port, protocol, apiKey, uemProductName);
                                        }
                                        logger.log(Level.INFO, "status : {0}", status);
                                    } catch (Exception e) {
                                        if (e.getMessage().indexOf("PKIX") >= 0 || e.getClass().getCanonicalName().endsWith("SSLHandshakeException") || e.getMessage().indexOf("Unrecognized SSL message") >= 0) {
                                            status = "Failure-HTTPS";
                                        } else if (PKIXPathUtil.getInstance().detectSSLHandshakeErrorFIPS(PKIXPathUtil.ErrorCode.UNKNOWN_ERROR, false, e)) {
                                            status = "Failure-HTTPS";
                                        } else {
                                            status = "failure";
                                        }
                                    }
                                }
                            }
                            // The SIEM service is flagged IS_UPDATE and saved through
                            // saveSIEMDetails. Its result replaces status, and a failure returns
                            // before addOutput.
                            if ("Eventlog Analyzer".equals(name)) {
                                inputJson.put("IS_UPDATE", true);
                                status = IntegrationUtil.getInstance().saveSIEMDetails(entityID, inputJson);
                                if(!"success".equals(status)) {
                                    logger.log(Level.INFO, "Error while saving eventlog analyzer details");
                                    apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error",status));
                                    return;
                                }
                            }
                            if(status.equals("success")) {
                                // The UEM trust store is reinstalled and the service marked up
                                // before the record is saved below. The same build-number gate
                                // then decides whether to call configureSDPInEC.
                                if("UEM Products".equals(name)) {
                                    DCAPIChannel.getInstance().setTrustStoreForUEM(protocol, server, port, isUEMCustomTrustStoreEnabled, "DCAPIChannel", paramMap);
                                    UEMMetaDataUtil.notifyUEMServiceUp();
                                    if(PKIXPathUtil.getInstance().isCustomTrustStoreConfigured("DCAPIChannel") && DCBundlingUtil.getInstance().getDCParameter("IS_CUSTOM_TRUSTSTORE").equals("true")){
                                        JSONObject isCustomTrustStore = new JSONObject();
                                        isCustomTrustStore.put("is_custom_truststore",true);
                                        outputJson.put("isCustomTrustStore",isCustomTrustStore);
                                    }
                                    logger.log(Level.INFO, "UEM Product Name : {0} successfully integrated with SDP/AE server", uemProductName);
                                    int ecBuildNumber = UEMMetaDataUtil.getBuildNumber();
                                    boolean isSupported = ecBuildNumber >= 114254001;
                                    logger.log(Level.INFO, "UEM Product Name : {0} {1} for UEM to SDP/AE configuration in this build {2}", new Object[]{uemProductName, isSupported ? "supported" : "not supported", ecBuildNumber});
                                    if(isSupported) {
                                        configureSDPInEC();
                                    }
                                }
                                JSONObject configObject=null;
                                // The bot service's configuration is read as text and parsed. An
                                // input configuration holding supportGroupAction maps support
                                // groups instead of saving the service, and no status is added in
                                // that case.
                                if(inputJson.has("name")) {
                                    if(inputJson.getString("name").equalsIgnoreCase("msTeams")){
                                        if(inputJson.has("configuration")) {
                                            configObject = new JSONObject(inputJson.getString("configuration"));
                                        }
                                    }
                                }
                                if(configObject != null && configObject.has("supportGroupAction")){
                                    AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                                    sdpBridge.mapSupportGroups("msTeams", configObject);
                                }
                                else {
                                    // entityID is set here, so the existing service is updated
                                    // rather than created. The returned ID drives the follow-up
                                    // steps.
                                    Long serviceID = IntegrationUtil.getInstance().saveServiceDetails(inputJson, entityID);
                                    if (port != null && protocol != null && server != null) {
                                        IntegrationUtil.getInstance().updateMenusForMEApp(serviceID, true);
                                        if (IntegrationUtil.getInstance().getIntegrationServiceName(serviceID).equals("UEM Products")) {
                                            // The previous product is read before this update
                                            // applies. Its value comes from the input globalConfig
                                            // value whatever the parameter name: stored X with
                                            // input value Y records history X to Y.
                                            String uemProduct = GlobalConfigUtil.getInstance().getGlobalConfigValue("UEM_product", "UEMPRODUCTS");
                                            String prevUEMProduct = uemProduct;
                                            if (inputJson.has("globalConfig")) {
                                                JSONObject globalConfig = new JSONObject(inputJson.get("globalConfig").toString());
                                                uemProduct = globalConfig.getString("value");
                                            }
                                            IntegrationUtil.getInstance().addHistory("edit", name, prevUEMProduct, uemProduct, serviceID);
                                            DCBundlingUtil.getInstance().markUEMProductAsRunning(uemProduct);
                                            if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
                                                boolean isMDMPIntegrated = IntegrationUtil.getInstance().isMEAppIntegrated("Mobile Device Manager Plus");
                                                Long mdmpServiceID = IntegrationUtil.getInstance().getIntegrationServiceID("Mobile Device Manager Plus");
                                                AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                                                boolean isDCMDMPSame = sdpBridge.isDCMDMPSame();
                                                if (uemProduct.equals("Endpoint Central")) {
                                                    if ((!isMDMPIntegrated || isDCMDMPSame) && mdmpServiceID != null) {
                                                        JSONObject mdmpServiceDetails = IntegrationUtil.getInstance().getServiceDetails(mdmpServiceID);
                                                        if (!mdmpServiceDetails.has("actions")) {
                                                            mdmpServiceDetails.put("actions", new JSONArray());
                                                        }
                                                        // Unlike the add-action path, this copies the first
                                                        // input action into the MDMP details and saves the
                                                        // whole MDMP service through saveServiceDetails.
                                                        JSONObject action = inputJson.getJSONArray("actions").getJSONObject(0);
                                                        action.put("description", "Authentication Info for Mobile Device Manager Plus");
                                                        action.remove("id");
                                                        Long mdmActionId = IntegrationUtil.getInstance().getActionID(action.getString("name"), mdmpServiceID);
                                                        action.put("id", mdmActionId);
                                                        mdmpServiceDetails.getJSONArray("actions").put(0, action);
                                                        IntegrationUtil.getInstance().saveServiceDetails(mdmpServiceDetails, mdmpServiceID);
                                                        IntegrationUtil.getInstance().updateMenusForMEApp(mdmpServiceID, true);
                                                        sdpBridge.updateDCMDMPSameParam();
                                                    }
                                                } else {
                                                    if (mdmpServiceID != null && isMDMPIntegrated && isDCMDMPSame) {
                                                        Long mdmActionID = IntegrationUtil.getInstance().getActionID("Basic", mdmpServiceID);
                                                        IntegrationUtil.getInstance().deleteServiceAction(mdmActionID);
                                                        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("IS_DC_MDMP_SAME", "MOBILEDEVICEMANAGERPLUS", "false");
                                                    }
                                                }
                                            }
                                        }
                                        if (ServiceDeskUtil.getInstance().isServiceDeskBuild() && IntegrationUtil.getInstance().getIntegrationServiceName(serviceID).equals("Mobile Device Manager Plus")) {
                                            AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                                            sdpBridge.updateDCMDMPSameParam();
                                        }
                                    }
                                    // ADSSP history follows the toggled parameter.
                                    // ADSSP_PLUGIN_TECH true gives "tech_status_enabled_edit", and
                                    // ADSSP_PLUGIN_REQ false gives "req_status_disabled_edit".
                                    // optBoolean reads a missing value as false.
                                    if ("ADSelfService Plus".equals(name) && inputJson.has("globalConfig")) {
                                        JSONObject globalConfig = new JSONObject(inputJson.get("globalConfig").toString());
                                        String parameter = globalConfig.optString("parameter");
                                        boolean value = globalConfig.optBoolean("value");
                                        if ("ADSSP_PLUGIN_TECH".equals(parameter)) {
                                            IntegrationUtil.getInstance().addHistory("tech_status_" + (value ? "enabled" : "disabled") + "_edit", name, serviceID);
                                        } else if ("ADSSP_PLUGIN_REQ".equals(parameter)) {
                                            IntegrationUtil.getInstance().addHistory("req_status_" + (value ? "enabled" : "disabled") + "_edit", name, serviceID);
                                        }
                                    }
                                    if ("ADManager Plus".equals(name))
                                        IntegrationUtil.getInstance().updateADMPBuildNumber();
                                    JSONObject integrations = new JSONObject();
                                    // Re-read after the save, so the output and the bot-service
                                    // check use the stored name and data.
                                    integrations = IntegrationUtil.getInstance().getFullServiceData(serviceID, true);
                                    String serviceName = integrations.has("name") ? integrations.getString("name") : null;
                                    if (serviceName != null && serviceName.equalsIgnoreCase("msTeams")) {
                                        AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                                        sdpBridge.initBotCommands(serviceID);
                                    }
                                    outputJson.put("integrations", integrations);
                                    paramsList.add(IntegrationUtil.bnd.getString("common.services"));
                                    // Same incompatibility rule as the add-action path: the save
                                    // stands, but the status type is "failure-incompatible".
                                    if (server != null && IntegrationUtil.getInstance().getIntegrationServiceName(serviceID).equals("UEM Products")
                                            && !DCCommonUtil.getInstance().checkDCBuildCompatability()) {
                                        apiForm.addOperationStatus("0", messageUtil.constructMSGForm("failure-incompatible", "api.updated.success", paramsList));
                                    } else {
                                        apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "api.updated.success", paramsList));
                                    }
                                    if (serviceName != null) {
                                        ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Integration Service", serviceName + " integration is updated.", " ", 2, 2);
                                    }
                                }
                            } else if (server != null && status.equals("invalid_apikey"))
                                apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "sdp.admin.DCServerSettingsAction.apifailure.message"));
                            else if (server != null && status.equals("invalid_mdmp_apikey"))
                                apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error","mdm.api_key_invalid_error"));
                            else if (server != null && status.equals("Failure-HTTPS")) {
                                if (name.equals("UEM Products")) {
                                    apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", ""));
                                    apiForm.addOutput(new JSONObject().put("ERROR_DETAILS",new JSONObject().put("TYPE", status)));
                                } else if (name.equals("ADSelfService Plus")) {
                                    apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", ""));
                                    apiForm.addOutput(new JSONObject().put("ERROR_DETAILS",new JSONObject().put("TYPE", status)));
                                } else if (name.equals("OpManager")) {
                                    apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", ""));
                                    apiForm.addOutput(new JSONObject().put("ERROR_DETAILS",new JSONObject().put("TYPE", status)));
                                } else if (name.equals("Mobile Device Manager Plus")) {
                                    apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "mdm.https_error_msg"));
                                } else if (name.equals("Password Manager Pro")) {
                                    // These two messages pass the bundle key names themselves as
                                    // parameters, rather than text looked up from
                                    // IntegrationUtil.bnd.
                                    apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "pam.security.error", new Object[]{"pmp.title"}));
                                } else if (name.equals("PAM360")) {
                                    apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "pam.security.error", new Object[]{"pam360.title"}));
                                } else {
                                    paramsList.add(IntegrationUtil.bnd.getString("common.services"));
                                    apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "api.updated.failure", paramsList));
                                }
                            } else if (server != null && status.equals("failure")) {
                                paramsList.add(IntegrationUtil.bnd.getString("common.services"));
                                apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "api.updated.failure", paramsList));
                            } else if (server != null && status.equals("incorrect_product")) {
                                logger.log(Level.INFO, "incorrect product");
                                paramsList.add(IntegrationUtil.bnd.getString("common.services"));
                                apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error","api.associatedapplications.update.prodname.failure"));
                            } else if (server != null && status.contains("UEM-failure")) {
                                paramsList.add(uemProductName);
                                String errorI18NKey = status.split("@").length > 1 ? status.split("@")[1] : UEMMetaDataUtil.DCConnectionStatus.DC_NOT_RUNNING.message;
                                if (errorI18NKey.equals(UEMMetaDataUtil.DCConnectionStatus.DC_INVALID_PKIX_PATH.message) || errorI18NKey.equals(UEMMetaDataUtil.DCConnectionStatus.DC_SSL_HANDSHAKE_NOT_ESTABLISHED.message)) {
                                    JSONObject isCustomTrustStore = new JSONObject();
                                    isCustomTrustStore.put("is_custom_truststore", false);
                                    outputJson.put("isCustomTrustStore", isCustomTrustStore);
                                }
                                errorI18NKey = "alert." + errorI18NKey;
                                apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", errorI18NKey, paramsList));
                            }
                        }
                    } else {
                        // Updating a service requires an ID in the URL.
                        throw messageUtil.constructSDException("sdp.apiv2.event.associated.id.not.found");
                    }                        
                    // Runs after any service-update route whenever status is still "success" and
                    // the input has globalConfig. This includes routes that already recorded a
                    // success status, which then gets a second one.
                    if(inputJson.has("globalConfig") && status.equals("success")) {
                        JSONObject globalConfig = new JSONObject(inputJson.get("globalConfig").toString());
                        IntegrationUtil.getInstance().updateUEMProduct(globalConfig);
                        paramsList.add(IntegrationUtil.bnd.getString("common.services"));
                        apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "api.updated.success", paramsList));
                    }
                } else if (parentEntity != null && parentEntity.equals("integrations") && entity.equals("actions")) {
                    if (entityID != null) {
                        checkServiceActionAssociation(parentEntityID, entityID);
                        IntegrationUtil.getInstance().parseInputJson(inputArray, "updateaction");
                        IntegrationUtil.getInstance().validateActionJSON(inputArray, "updateaction", entityID);
                        Long actionID = IntegrationUtil.getInstance().saveServiceActionDetails(inputJson, parentEntityID, entityID);
                        JSONObject integrations = new JSONObject();
                        integrations = IntegrationUtil.getInstance().getServiceActionDetails(actionID, true);
                        outputJson.put("actions", integrations);
                        paramsList.add(IntegrationUtil.bnd.getString("common.services"));
                        apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "api.updated.success", paramsList));
                    } else {
                        throw messageUtil.constructSDException("sdp.apiv2.event.associated.id.not.found");
                    }
                } else {
                    throw messageUtil.constructSDException("sdp.api.errormessage.invalid.url");
                }
                apiForm.addOutput(outputJson);
            } else if ("GET".equals(operation) || "GET_ALL".equals(operation)) {
                JSONObject outputJson = new JSONObject();
                if (entity.equals("integrations") && parentEntity == null) {
                    if (entityID == null) {
                        // The ID list is checked first, so having no services at all raises
                        // api.notfound with the services label instead of returning an empty
                        // array.
                        ArrayList allServiceIDs = IntegrationUtil.getInstance().getAllServiceIDs();
                        if (allServiceIDs.isEmpty()) {
                            paramsList.add(IntegrationUtil.bnd.getString("common.services"));
                            throw messageUtil.constructSDException("api.notfound", paramsList);
                        } else {
                            JSONArray integrationsArray = IntegrationUtil.getInstance().getAllServicesData(true);
                            // Only the first UEM entry is touched. testDCConnection refreshes the
                            // live status before output, and is_custom_truststore is set when a
                            // trust store exists and the parameter is "true". Elements are cast to
                            // JSONObject.
                            for(Object integration : integrationsArray) {
                                if(integration != null && "UEM Products".equals(((JSONObject)integration).getString("name"))) {
                                    DCBundlingUtil.getInstance().testDCConnection();
                                    JSONObject integrationJson = (JSONObject) integration;
                                    if(PKIXPathUtil.getInstance().isCustomTrustStoreConfigured("DCAPIChannel") && DCBundlingUtil.getInstance().getDCParameter("IS_CUSTOM_TRUSTSTORE").equals("true")){
                                        integrationJson.put("is_custom_truststore",true);
                                    }
                                    break;
                                }
                            }
                            outputJson.put("integrations", integrationsArray);
                            paramsList.add(IntegrationUtil.bnd.getString("common.services"));
                        }
                    } else {
                        checkServiceIDExistence(entityID);
                        JSONObject integrations;
                        integrations = IntegrationUtil.getInstance().getFullServiceData(entityID, true);
                        // A single UEM fetch refreshes the connection the same way but adds no
                        // trust-store flag.
                        if(integrations != null && "UEM Products".equals(integrations.getString("name"))) {
                            DCBundlingUtil.getInstance().testDCConnection();
                        }
                        outputJson.put("integrations", integrations);
                        paramsList.add(IntegrationUtil.bnd.getString("common.services"));
                    }
                } else if (parentEntity != null && parentEntity.equals("integrations") && entity.equals("actions")) {
                    if (entityID != null) {
                        checkServiceActionAssociation(parentEntityID, entityID);
                        JSONObject actions;
                        actions = IntegrationUtil.getInstance().getServiceActionDetails(entityID, true);
                        outputJson.put("actions", actions);
                        paramsList.add(IntegrationUtil.bnd.getString("common.services"));
                    } else {
                        // Without an action ID, the whole parent service is returned under
                        // "integrations", not under "actions".
                        checkServiceIDExistence(parentEntityID);
                        JSONObject integrations;
                        integrations = IntegrationUtil.getInstance().getFullServiceData(parentEntityID, true);
                        outputJson.put("integrations", integrations);
                        paramsList.add(IntegrationUtil.bnd.getString("common.services"));
                    }
                } else {
                    throw messageUtil.constructSDException("sdp.api.errormessage.invalid.url");
                }
                apiForm.addOutput(outputJson);
                // Every GET route that didn't throw ends with the same fetched-success status.
                apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "api.fetched.success", paramsList));
            }
            else if ("delete".equals(operation)) {
                if (SDDataManager.getInstance().isDemoBuild()) {
                    apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error","sdp.setup.orgdef.demoonline.jserror"));
                    return;
                }
                if (entity.equals("integrations") && parentEntity == null) {
                    if (entityID != null) {
                        checkServiceIDExistence(entityID);
                        JSONObject integrations;
                        integrations = IntegrationUtil.getInstance().getFullServiceData(entityID, true);
                        String serviceName = integrations.has("name") ? integrations.getString("name") : null;
                        // The bridge service is never deleted as a service. Its first action is
                        // removed, bridge menus are reset, configuration is reloaded and history
                        // recorded. getString("name") throws when name is absent, despite the
                        // guarded serviceName above.
                        if(integrations.getString("name").equals("Site24x7 Integration")) {
                            AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                            sdpBridge.SDPMenuAPIGetResponse(null);
                            if(integrations.getJSONArray("actions").length() > 0) {
                                IntegrationUtil.getInstance().deleteServiceAction(integrations.getJSONArray("actions").getJSONObject(0).getLong("id"));
                            }
                            sdpBridge.loadSite24x7Configuration();
                            IntegrationUtil.getInstance().addHistory("delete", serviceName, entityID);
                        } else {
                            // Other services are deleted outright. For UEM, the service is marked
                            // down, unconfigured, and given the placeholder product name.
                            IntegrationUtil.getInstance().deleteService(entityID);
                            if(integrations.getString("name").equals("UEM Products")) {
                                UEMMetaDataUtil.notifyUEMServiceDown(false, UEMMetaDataUtil.DCConnectionStatus.DC_NOT_RUNNING);
                                UEMMetaDataUtil.setIsConfigured(false);
                                UEMMetaDataUtil.setProductName("UEM Product");
                            }
                        }
                        paramsList.add(IntegrationUtil.bnd.getString("common.services"));
                        apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "api.deleted.success", paramsList));
                        if (serviceName != null) {
                            ServiceDeskUtil.getInstance().populateSystemLog("Admin","Integration Service", serviceName + " integration is removed." , " ", 2, 3);
                        }
                    } else {
                        throw messageUtil.constructSDException("sdp.apiv2.event.associated.id.not.found");
                    }
                } else if (parentEntity != null && parentEntity.equals("integrations") && entity.equals("actions")) {
                    if (entityID != null) {
                        checkServiceActionAssociation(parentEntityID, entityID);
                        IntegrationUtil.getInstance().getAllActionIDsInAService(parentEntityID);
                        // The service is resolved from the action. After the association check it
                        // matches parentEntityID, and it drives the cleanup below.
                        Long serviceID = IntegrationUtil.getInstance().getServiceID(entityID);
                        String serviceName = IntegrationUtil.getInstance().getIntegrationServiceName(serviceID);
                        // UEM cleanup runs before the action is deleted. It removes any custom
                        // trust store, sets IS_CUSTOM_TRUSTSTORE "false", marks the service down,
                        // runs DC removal handling and resets the metadata. MSP licenses also get
                        // their sync removal.
                        if(serviceName.equals("UEM Products")) {
                            if(PKIXPathUtil.getInstance().isCustomTrustStoreConfigured("DCAPIChannel")) {
                                PKIXPathUtil.getInstance().removeCustomTrustStore("DCAPIChannel", null, paramMap);
                            }
                            DCBundlingUtil.getInstance().setDCParameter("IS_CUSTOM_TRUSTSTORE", "false");
                            UEMMetaDataUtil.notifyUEMServiceDown(false, UEMMetaDataUtil.DCConnectionStatus.DC_NOT_RUNNING);
                            DCCommonUtil.getInstance().handleRemoveIntegration();
                            UEMMetaDataUtil.setIsConfigured(false);
                            UEMMetaDataUtil.setProductName("UEM Product");
                            if (ServiceDeskUtil.isMSPLicense()) {
                                MSPFactory.getMSPDeskUtil().handleECMSPSyncRemoval();
                            }
                            if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
                                boolean isMDMPIntegrated = IntegrationUtil.getInstance().isMEAppIntegrated("Mobile Device Manager Plus");
                                AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                                boolean isDCMDMPSame = sdpBridge.isDCMDMPSame();
                                // The copied MDMP "Basic" action is removed only when MDMP is
                                // integrated and flagged as sharing the connection. MDMP menus are
                                // then refreshed with false.
                                if (isMDMPIntegrated && isDCMDMPSame) {
                                    Long mdmpServiceID = IntegrationUtil.getInstance().getIntegrationServiceID("Mobile Device Manager Plus");
                                    if (mdmpServiceID != null) {
                                        Long mdmActionID = IntegrationUtil.getInstance().getActionID("Basic", mdmpServiceID);
                                        IntegrationUtil.getInstance().deleteServiceAction(mdmActionID);
                                        IntegrationUtil.getInstance().updateMenusForMEApp(mdmpServiceID, false);
                                    }
                                }
                            }
                        }
                        // preDeleteAction must run before deleteServiceAction, while the action
                        // record still exists for the two services it covers.
                        if("OpManager".equals(serviceName) || "Applications Manager".equals(serviceName))
                        {
                            IntegrationDataSyncUtil.getInstance().preDeleteAction(serviceID, entityID);
                        }
                            
                        IntegrationUtil.getInstance().deleteServiceAction(entityID);
                        // For the ADMP service, the action's field data and the BUILD_NUMBER row
                        // are removed after the action itself.
                        if ("ADManager Plus".equals(serviceName)) {
                            IntegrationUtil.getInstance().deleteServiceActionFieldsData(entityID);
                            GlobalConfigUtil.getInstance().deleteGlobalconfigRow("BUILD_NUMBER", "ADMP_INTEGRATION");
                        }
                        // Menus for the owning service are refreshed with false once its action is
                        // gone.
                        IntegrationUtil.getInstance().updateMenusForMEApp(serviceID, false);
                        if("Eventlog Analyzer".equals(serviceName)) {
                            HashMap configMap = LogForwardHandler.getInstance().getLogForwarderConfig("ELAForward");
                            try {
                                // CONFIG_ID is cast to String and parsed as a long. Any failure,
                                // such as a missing config or a non-numeric value, is caught and
                                // logged, so removeSIEMSelectedLogs and the history entry still
                                // run.
                                Long configId = Long.parseLong((String)configMap.get("CONFIG_ID"));
                                LogForwardHandler.getInstance().removeSyslogConfig(configId);
                            } catch(Exception e) {
                                logger.log(Level.INFO, "Exception while deleting SIEM Integration");
                            }
                            IntegrationUtil.getInstance().removeSIEMSelectedLogs(serviceID);
                        }
                        // Delete history is keyed by the parent service ID.
                        IntegrationUtil.getInstance().addHistory("delete", serviceName, parentEntityID);
                        paramsList.add(IntegrationUtil.bnd.getString("common.services"));
                        apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "api.deleted.success", paramsList));
                        if (serviceName != null) {
                            ServiceDeskUtil.getInstance().populateSystemLog("Admin","Integration Service", serviceName + " integration is removed." , " ", 2, 3);
                        }
                    } else {
                        throw messageUtil.constructSDException("sdp.apiv2.event.associated.id.not.found");
                    }
                } else {
                    throw messageUtil.constructSDException("sdp.api.errormessage.invalid.url");
                }
            }
        }
        else
        {
            // Reached only when a sophisticated operation is present.
            throw messageUtil.constructSDException("sdp.api.errormessage.invalid.url");
        }
    }

    /**
     * Pushes this server's address and an API key into EC when EC_SILENT_INTEGRATION is "true".
     * The null check makes a missing parameter mean "off". Called only after a UEM save on a
     * supported build.
     */
    public void configureSDPInEC() throws Exception {
        logger.log(Level.INFO, "Configuring SDP in EC");
        String isSilentIntegrationEnabled = DCBundlingUtil.getInstance().getDCParameter("EC_SILENT_INTEGRATION");
        if(isSilentIntegrationEnabled != null && isSilentIntegrationEnabled.equals("true")) {
            String sdpServer = ServiceDeskUtil.getInstance().getSDWebUrlWithProtocol();
            // The URL is sanitized before parsing. Protocol, host and port are taken from it; with
            // no explicit port, dbStoredPort is -1.
            sdpServer = ScanUtil.getInstance().sanitizeServerUrl(sdpServer);
            URL url = new URL(sdpServer);
            String dbStoredProtocol = url.getProtocol();
            String dbStoredHost = url.getHost();
            int dbStoredPort = url.getPort();
            String ecSilentInallationAPIKey = DCBundlingUtil.getInstance().getSDPAPIKeyforEC();
            JSONObject sdpConfigMap = new JSONObject();
            sdpConfigMap.put("serverProtocol", dbStoredProtocol);
            sdpConfigMap.put("serverName", dbStoredHost);
            sdpConfigMap.put("sdpAuthKey", ecSilentInallationAPIKey);
            sdpConfigMap.put("serverPort", dbStoredPort);
            sdpConfigMap.put("isPlugInMode", "true");
            // responseJSON is seeded with dcConfigured true and passed in. Afterwards it is read
            // for successMessage and errorMessage, so saveSDPConfigurationInEC is expected to
            // write those keys.
            JSONObject responseJSON = new JSONObject();
            responseJSON.put("dcConfigured", true);
            ScanUtil.getInstance();
            ScanUtil.saveSDPConfigurationInEC(responseJSON, sdpConfigMap);
            logger.log(Level.INFO, "SDP/AE server configuration in EC status {0}", responseJSON.optBoolean("responseJSON"));
            if (responseJSON.has("successMessage")) {
                logger.log(Level.INFO, "SDP/AE server configuration in EC response message {0}", responseJSON.optString("successMessage"));
            }
            // An errorMessage triggers handleSDPConfigurationInEC; a successMessage is only
            // logged.
            if (responseJSON.has("errorMessage")) {
                logger.log(Level.INFO, "SDP/AE server configuration in EC error message {0}", responseJSON.optString("errorMessage"));
                ScanUtil.getInstance().handleSDPConfigurationInEC();
            }
        }
    }
    
    /**
     * Runs an integration action for any caller, because performOperation skips the role check for
     * this entity. It accepts no parent entity and no sophisticated operation. With an action ID,
     * it executes that action; without one, it passes the execute_actions object from the raw
     * input to executeAction.
     */
    public void executeActionHandler() throws Exception{
        List paramsList = new LinkedList();
        logger.log(Level.FINE, "executeActionHandler");
        JSONArray servicesArray;
        String operation = apiForm.getOperationName();
        String parentEntity = apiForm.getParentEntity();
        String sOp = apiForm.getSophisticatedOperation();
        Long entityID = apiForm.getEntityID();
        if(sOp == null && parentEntity == null) {
            if (entityID != null) {
                // Existence is the only check; the action's service is not verified.
                checkActionIDExistence(entityID);
                Long userID = apiForm.getTechnicianID();
                JSONObject outputJson = new JSONObject();
                JSONObject response;
                if ("GET".equals(operation)) {
                    // GET runs the action with no field values. add passes the first input element
                    // as field values. Both pass the technician ID as the user.
                    response = IntegrationUtil.getInstance().executeAction(entityID, null, null, null, userID);
                } else if ("add".equals(operation)) {
                    servicesArray = apiForm.getEntityInputArray();
                    JSONObject fieldValues = servicesArray.getJSONObject(0);
                    response = IntegrationUtil.getInstance().executeAction(entityID, fieldValues, null, null, userID);
                } else {
                    throw messageUtil.constructSDException("sdp.api.errormessage.invalid.url");
                }
                // This sentinel message becomes the generic operation error. Any other response,
                // errors included, is returned to the caller under "response".
                if (response.has("message") && response.getString("message").equals("InternalServerErrorInSDP")) {
                    throw messageUtil.constructSDException("sdp.api.operation.error");
                }
                outputJson.put("response", response);
                apiForm.addOutput(outputJson);
                paramsList.add(IntegrationUtil.bnd.getString("common.services"));
                apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "api.executed.success", paramsList));
            } else {
                JSONObject jo = apiForm.getAPIInputData();
                JSONObject outputJson = new JSONObject();
                // getJSONObject throws JSONException when execute_actions is absent. The result is
                // wrapped once in outputJson and added under "response", so it sits at
                // response.response.
                outputJson.put("response", IntegrationUtil.getInstance().executeAction(jo.getJSONObject("execute_actions")));
                apiForm.addOutput("response", outputJson);
                paramsList.add(IntegrationUtil.bnd.getString("common.services"));
                apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "api.executed.success", paramsList));
            }
        }
        else{
            throw messageUtil.constructSDException("sdp.api.errormessage.invalid.url");
        }
    }
}
