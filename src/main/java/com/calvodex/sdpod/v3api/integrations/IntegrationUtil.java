/*
 * Stores, reads, validates and runs integration services and their actions. A service row in
 * Services owns ServiceAction rows, and each action has rows in ServiceActionConfig (one per
 * section and key), field rows, a request payload and a response script. Saving runs from the
 * validators to saveServiceDetails, which calls saveServiceActionDetails for each action; that
 * method flattens request_configs into entries gathered in the shared configArray field before
 * writing them. Readers rebuild the same nested JSON from those rows and mostly work through
 * cached views, each stored with the table names it was built from. executeAction fills
 * placeholders from ticket values, sends the HTTP call, normalises the reply and writes an audit
 * row; the remaining methods cover per-entity field data, enable flags, admin audit history,
 * connection tests and log-forwarding setup.
 */
package com.calvodex.sdpod.v3api.integrations;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.utils.SDTxHandler;
import com.zoho.framework.utils.crypto.CryptoUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.common.util.GlobalVariablesUtil;
import java.util.UUID;
import org.apache.commons.lang3.StringEscapeUtils;
import com.calvodex.sdpod.v3api.utils.customfunction.CustomFunctionUtil;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.Date;
import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.EntityUtils;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.calvodex.mdh.CustomList;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import java.net.URL;
import com.adventnet.start.TrayIconInfoParser;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.Properties;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.servicedesk.actionplugin.util.HSKeyGenerator;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.ssl.util.common.PKIXPathUtil;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import java.io.FileNotFoundException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URLConnection;
import javax.net.ssl.SSLHandshakeException;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;
import com.calvodex.ads.fw.api.RestAPIUtil;
import com.calvodex.ads.fw.logforward.LogForwardUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;
import com.calvodex.sdpod.v3api.utils.AssetStateDOUtil;
import com.calvodex.sdpod.v3api.utils.IntegrationDataSyncUtil;
import com.calvodex.servicedesk.utils.FeatureConfigurator;
import java.util.Arrays;

/**
 * Callers reach it through getInstance, so all callers work on one object. The instance carries
 * configArray, which is why the request-config save is synchronized.
 */
public class IntegrationUtil {

    /**
     * Set on the first getInstance call and reused afterwards. handleEntityForIntegration reads
     * this field directly instead of calling getInstance, so it needs getInstance to have run at
     * least once.
     */
    private static IntegrationUtil integUtil;    // Shared instance of the class

    private static Logger logger = Logger.getLogger(IntegrationUtil.class.getName());

    /**
     * Per-thread marker that is non-null only while executeAction is re-running an action after
     * storing a fresh access token. The nested run sees it and skips the token refresh, so one
     * token error leads to at most one retry in a call chain.
     */
    private static final ThreadLocal<Boolean> tokenRetry = new ThreadLocal<Boolean>();

    /**
     * Replaced with a new bundle on each getInstance call. executeServiceAction reads its success
     * and failure texts from it, so it is null until getInstance has run once.
     */
    public static SDResourceBundle bnd = null;
    protected MessageUtil messageUtil = MessageUtil.getInstance();
    /**
     * Maps the product code returned by the remote product-meta endpoint to the display name that
     * testConnection compares with the selected product. It is a raw HashMap, so get returns
     * Object and callers cast it.
     */
    public static final HashMap PRODUCT_CODE_TO_NAME = new HashMap<String, String>();

    // Collects the expanded request config entries of the action being saved
    private JSONArray configArray;

    static{
        // Filled once when the class loads. The license check decides which of two codes maps to
        // the same display name, so for one installation only one of those codes resolves.
        PRODUCT_CODE_TO_NAME.put("RAP","Remote Access Plus");
        PRODUCT_CODE_TO_NAME.put("PMP","Patch Manager Plus");
        if (ServiceDeskUtil.isMSPLicense()) {
            PRODUCT_CODE_TO_NAME.put("DCMSP", "Endpoint Central");
        } else {
            PRODUCT_CODE_TO_NAME.put("DCEE","Endpoint Central");
        }
        PRODUCT_CODE_TO_NAME.put("DCP","Device Control Plus");
        PRODUCT_CODE_TO_NAME.put("ACP","Application Control Plus");
        PRODUCT_CODE_TO_NAME.put("VMP","Vulnerability Manager Plus");
    }

    // Returns the shared instance and reloads the resource bundle for the default locale
    public static IntegrationUtil getInstance() throws Exception {
        // Lazy creation with a plain null check. The object is then kept for the life of the
        // class.
        if (integUtil == null) {
            integUtil = new IntegrationUtil();
        }
        Locale locale = Locale.getDefault();

        // A new bundle object is built on every call, even when the locale is unchanged. bnd
        // therefore follows the JVM default locale at the time of the latest call, not the
        // caller's locale.
        bnd = new SDResourceBundle(locale);

        return integUtil;
    }

    /**
     * Type-checks only the keys that are present at the top level of the action. Each listed key
     * must hold a JSON object, so, for example, request_fields sent there as an array is rejected
     * with the invalid-value error naming request_fields. Keys that are absent are not required by
     * this method.
     */
    private void checkActionKeyTypes(JSONObject perAction) throws Exception{
        if (perAction.has("request_configs")){
            checkType(perAction, "request_configs", JSONObject.class);
        }
        if (perAction.has("request_params")){
            checkType(perAction, "request_params", JSONObject.class);
        }
        if (perAction.has("auth_details")){
            checkType(perAction, "auth_details", JSONObject.class);
        }
        if (perAction.has("url_params")){
            checkType(perAction, "url_params", JSONObject.class);
        }
        if (perAction.has("request_headers")){
            checkType(perAction, "request_headers", JSONObject.class);
        }
        if (perAction.has("request_payload")){
            checkType(perAction, "request_payload", JSONObject.class);
        }
        if (perAction.has("request_fields")){
            checkType(perAction, "request_fields", JSONObject.class);
        }
        if (perAction.has("response_configs")){
            checkType(perAction, "response_configs", JSONObject.class);
        }
        if (perAction.has("response_fields")){
            checkType(perAction, "response_fields", JSONObject.class);
        }
        if (perAction.has("response_script")){
            checkType(perAction, "response_script", JSONObject.class);
        }
    }

    // check mandatory key available in json
    private void checkExistence(JSONObject input, String key) throws Exception {
        List paramsList = new LinkedList();
        paramsList.add(key);
        // The missing key is passed as the message parameter, so the error text names it.
        if (!input.has(key)) {
            throw messageUtil.constructSDException("sdp.api.validation.mandatory.notfound", paramsList);
        }
    }

    // check whether mandatory key empty or not
    private void checkEmpty(JSONObject input, String key) throws Exception {
        List paramsList = new LinkedList();
        // A value whose string form is blank after trimming is rejected, e.g. "" or "   ". Unlike
        // the other two checks, the error carries no parameter. get throws when the key is absent,
        // which is why validateData checks existence first.
        if (input.get(key) == null || input.get(key).toString().trim().length() == 0) {
            throw messageUtil.constructSDException("sdp.api.validation.mandatory.update.empty", paramsList);
        }
    }

    // check JSON datatype validation
    private void checkType(JSONObject input, String key, Class type) throws Exception {
        List paramsList = new LinkedList();
        paramsList.add(key);
        // Class.isInstance runs on the parsed value. For Boolean.class a JSON true passes while
        // the string "true" fails, and for JSONObject.class only a nested object passes.
        if (!type.isInstance(input.get(key))) {
            throw messageUtil.constructSDException("sdp.api.validation.invalid", paramsList);
        }
    }

    // method for checking datatype and its existence of a key in a json
    private void validateDataType(JSONObject input, String key, Class type) throws Exception {
        // Existence first, because checkType's get would throw a plain JSONException on a missing
        // key instead of the mandatory-field error.
        checkExistence(input,key);
        checkType(input,key,type);
    }

    // method for checking existence and its value of a key in a json
    private void validateData(JSONObject input, String key) throws Exception {
        // Same order as validateDataType: the existence check has to run before checkEmpty calls
        // get.
        checkExistence(input,key);
        checkEmpty(input,key);
    }

    /**
     * A new action needs a non-blank name and request_configs as an object. That object must hold
     * request_params, with non-blank http_method and url, and auth_details, with a non-blank
     * auth_mechanism. The checks run in that order, so the first missing piece decides which error
     * the caller sees.
     */
    public void parseActionJsonForAdd(JSONObject perAction) throws Exception{
        validateData(perAction, "name");

        // validation for request params
        validateDataType(perAction, "request_configs", JSONObject.class);

        // Read only after validateDataType has confirmed the key exists and is an object, so this
        // get cannot fail on type.
        JSONObject reqConfig = perAction.getJSONObject("request_configs");
        validateDataType(reqConfig, "request_params", JSONObject.class);

        JSONObject reqParams = reqConfig.getJSONObject("request_params");
        validateData(reqParams, "http_method");
        validateData(reqParams, "url");

        validateDataType(reqConfig, "auth_details", JSONObject.class);
        JSONObject authDetails = reqConfig.getJSONObject("auth_details");
        validateData(authDetails, "auth_mechanism");

        // After the required parts, the optional top-level keys are type-checked.
        checkActionKeyTypes(perAction);
    }

    /**
     * An update needs only the id. name may be left out but may not be sent blank.
     */
    public void parseActionJsonForUpdate(JSONObject perAction) throws Exception{
        // id must be present and non-blank; its numeric form is not checked here.
        validateData(perAction, "id");
        if( perAction.has("name")) {
            checkEmpty(perAction, "name");
        }
        checkActionKeyTypes(perAction);
    }

    /**
     * Dispatches on the operation name, compared without case. An operation that matches none of
     * the four names passes with no checks. For addservice, updateservice and updateaction only
     * the first element of the array is read.
     */
    public void parseInputJson(JSONArray inputArray, String operation) throws Exception{
        int j, inputArrayLength;
        JSONObject perAction;

        // The comparison is on the serialised text, so only the exact form [{}] is caught here.
        if( inputArray.toString().equals("[{}]")) {
            throw messageUtil.constructSDException("sdp.api.errormessage.inputdata.entitykeynotfound");
        }

        // For a new service, the nested actions are validated as new actions.
        if ( operation.equalsIgnoreCase("addservice")){

            JSONObject inputJson = inputArray.getJSONObject(0);
            if ( inputJson.has("actions")){
                // actions is read as a string and parsed, so after this line it holds a JSONArray
                // for the type check below.
                inputJson.put("actions", new JSONArray(inputJson.getString("actions")));
            }
            validateData(inputJson, "name");
            // actions is mandatory when adding a service. If it is missing, the conversion above
            // is skipped and this check raises the not-found error naming actions.
            validateDataType(inputJson, "actions", JSONArray.class);

            JSONArray allActions = inputJson.getJSONArray("actions");
            int allActionsLength= allActions.length();
            for ( j=0; j < allActionsLength; j++){
                perAction = allActions.getJSONObject(j);
                parseActionJsonForAdd(perAction);
            }
        }

        if ( operation.equalsIgnoreCase("addaction")){

            // Here the input array itself is the list of actions, and each element is validated as
            // a new action.
            inputArrayLength = inputArray.length();
            for( j=0; j < inputArrayLength; j++){
                perAction = inputArray.getJSONObject(j);
                parseActionJsonForAdd(perAction);
            }
        }

        if ( operation.equalsIgnoreCase("updateservice")){
            JSONObject inputJson = inputArray.getJSONObject(0);
            if ( inputJson.has("actions")){
                // get(...).toString() accepts a string or an existing array, and both are
                // re-parsed into a JSONArray.
                inputJson.put("actions", new JSONArray(inputJson.get("actions").toString()));
            }
            validateData(inputJson, "id");
            // A rename is allowed, but the name may not be blank.
            if( inputJson.has("name"))
                checkEmpty(inputJson, "name");

            // actions is optional on a service update; when present, every element must carry an
            // id.
            if ( inputJson.has("actions")) {
                checkType(inputJson, "actions", JSONArray.class);

                JSONArray allActions = inputJson.getJSONArray("actions");
                int allActionsLength= allActions.length();
                for ( j=0; j < allActionsLength; j++){
                    perAction = allActions.getJSONObject(j);
                    parseActionJsonForUpdate(perAction);
                }
            }
        }

        if( operation.equalsIgnoreCase("updateaction")){

            // Only the first element is validated for a single-action update.
            perAction = inputArray.getJSONObject(0);
            parseActionJsonForUpdate(perAction);
        }
    }

    /**
     * Always throws. The ID of the service that already uses the name is looked up in the cache
     * and passed as the second message parameter, so the error can point at the clashing service.
     */
    private void handleDuplicateServiceNameException(String serviceName) throws Exception{

        List paramsList = new LinkedList();
        // getInstance is called again here, which also rebuilds bnd.
        Long serviceID = getInstance().getServiceID(serviceName);
        logger.log(Level.INFO, "DuplicateServiceNameException: Service name [{0}] already exists with ID {1}", new Object[]{serviceName, serviceID});
        paramsList.add(serviceName);
        paramsList.add(serviceID);
        throw MessageUtil.getInstance().constructSDException("api.integ.dupservicename", paramsList);
    }

    /**
     * Always throws, with the clashing action's ID taken from the cache for the same service as
     * the second message parameter.
     */
    private void handleDuplicateActionNameException(String actionName, Long serviceID) throws Exception{

        List paramsList = new LinkedList();
        Long actionID = getInstance().getActionID(actionName, serviceID);
        logger.log(Level.INFO, "DuplicateServiceNameException: Service name [{0}] already exists with ID {1}", new Object[]{actionName, actionID});
        paramsList.add(actionName);
        paramsList.add(actionID);
        throw MessageUtil.getInstance().constructSDException("api.integ.dupactionname", paramsList);
    }

    /**
     * Linear scan of the cache's actionID array, whose entries each hold one key: the action ID as
     * text, mapped to its service ID. Keys are compared as strings, e.g. actionID 42 matches
     * {"42": 7} and 7 is returned. The result is null when nothing matches or when the cache lacks
     * the array; that JSONException is logged, not thrown.
     */
    public Long getServiceID(Long actionID) throws Exception {

        // Populate The Properties Of The Object From JSON Cache
        JSONObject cacheObject = getIntegrationDetailsFromCache();

        // Declare A Variable To Hold The Service ID
        Long serviceID = null;

        // Flag To Indicate If The Service ID Is Found
        boolean serviceIDFound = false;

        // Parsing errors inside the cache object are logged and end the search, leaving whatever
        // was found so far.
        try {
            // Retrieve The Action ID Array From The Cache Object
            JSONArray actionIDArray = cacheObject.getJSONArray("actionID");

            // Iterate Through The Action ID Array
            int arrayLength = actionIDArray.length();
            for (int i = 0; i < arrayLength; i++) {

                // Retrieve The Action ID Object At Each Index
                JSONObject actionIDObject = actionIDArray.getJSONObject(i);

                // Iterate Through The Keys In The Action ID Object
                Iterator<String> keys = actionIDObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();

                    // If The Key Matches The Action ID, Assign The Corresponding Service ID
                    if (key.equals(String.valueOf(actionID))) {
                        serviceID = actionIDObject.getLong(key);
                        serviceIDFound = true;
                        break;
                    }
                }

                // If Service ID Is Found, Break Out Of The Loop
                if (serviceIDFound) {
                    break;
                }
            }
        } catch (JSONException e) {
            logger.log(Level.SEVERE, "Error occurred while retrieving serviceID for actionID {0}: {1}", new Object[]{actionID, e.getMessage()});
        }

        return serviceID;
    }

    /**
     * Reverse lookup in the serviceName array of {name: id} entries. The first entry whose ID
     * equals serviceId wins, e.g. ID 7 against {"Mail": 7} gives "Mail". equals on Long means a
     * null serviceId never matches and the result is null.
     */
    private String getServicName(Long serviceId) throws Exception {

        // Populate The Properties Of The Object From JSON Cache
        JSONObject cacheObject = getIntegrationDetailsFromCache();

        // Declare A Variable To Hold The Service Name
        String serviceName = null;

        try {
            // Retrieve The Service Name Array From The Cache Object
            JSONArray serviceNameArray = cacheObject.getJSONArray("serviceName");

            // Iterate Through The Service Name Array
            int arrayLength = serviceNameArray.length();
            for (int i = 0; i < arrayLength; i++) {

                // Retrieve The Service Name Object At Each Index
                JSONObject serviceNameObject = serviceNameArray.getJSONObject(i);

                // Iterate Through The Keys In The Service Name Object
                Iterator<String> keys = serviceNameObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    Long serviceObjectID = serviceNameObject.getLong(key);

                    // Check If The Current Service ID Matches The Provided Service ID
                    if (serviceObjectID.equals(serviceId)) {
                        // If Found, Retrieve The Corresponding Service Name
                        serviceName = key;
                        break;
                    }
                }

                // If Service Name Is Found, Break Out Of The Loop
                if (serviceName != null) {
                    break;
                }
            }
        } catch (JSONException e){
            logger.log(Level.SEVERE, "Error occurred while retrieving serviceName for serviceId {0}: {1}", new Object[]{serviceId, e.getMessage()});
        }
        return serviceName;
    }

    /**
     * Scans the whole array without stopping, so if two entries hold the same name, the later one
     * wins. The match uses has(), so it is exact and case-sensitive, unlike
     * getIntegrationServiceID.
     */
    public Long getServiceID(String serviceName) throws Exception {
        // populate The Properties Of The Object From JSON Cache
        JSONObject cacheObject = getIntegrationDetailsFromCache();

        // Declare A Variable To Hold The Service ID
        Long serviceID = null;

        try {
            // Retrieve The Service Name Array From The Cache Object
            JSONArray serviceNameArray = cacheObject.getJSONArray("serviceName");

            // Iterate Through The Service Name Array
            int arrayLength = serviceNameArray.length();
            for (int i = 0; i < arrayLength; i++) {

                // Retrieve The Service Name Object At Each Index
                JSONObject serviceNameObject = serviceNameArray.getJSONObject(i);

                // Check If The Service Name Exists In The Object
                if (serviceNameObject.has(serviceName)) {
                    // No break, so the loop keeps going after a match.
                    serviceID = serviceNameObject.getLong(serviceName);
                }
            }
        } catch (JSONException e) {
            logger.log(Level.SEVERE, "Error occurred while retrieving serviceID for serviceName {0}: {1}", new Object[]{serviceName, e.getMessage()});
        }

        return serviceID;
    }

    /**
     * Walks the actionID entries to find any action that belongs to serviceID, then looks the name
     * up in that service's actions map under the serviceID key, e.g. serviceID 7 with actions
     * {"Basic": 42} gives 42 for "Basic". A service with no actions has no entry in the actionID
     * array, so the result is null for it. When the name is absent, the same lookup repeats for
     * each further action of that service and the result stays null.
     */
    public Long getActionID(String actionName, Long serviceID) throws Exception {

        // Variable initialized to hold the output of the method
        Long actionID = null;

        try {
            // Populate The Properties Of The Object From JSON Cache
            JSONObject cacheObject = getIntegrationDetailsFromCache();
            JSONArray actionIDArray = cacheObject.getJSONArray("actionID");
            int arrayLength = actionIDArray.length();

            for (int i = 0; i < arrayLength; i++) {
                // Retrieve service ID for a particular index
                JSONObject actionIDObject = actionIDArray.getJSONObject(i);
                // Each entry is built with exactly one key in getIntegrationDetailsFromCache, so
                // the first key is the action ID.
                String actionIDKey = actionIDObject.keys().next();
                Long serviceIDForAction = actionIDObject.getLong(actionIDKey);

                // Long.equals, so a null serviceID never matches and the method returns null.
                if (serviceIDForAction.equals(serviceID)) {
                    // Retrieve the serviceID object from the cacheObject
                    JSONObject serviceActions = cacheObject.getJSONObject("serviceID").optJSONObject(String.valueOf(serviceID));

                    // Check if actionName exists for the specified serviceID
                    if (serviceActions.optJSONObject("actions").has(actionName)) {
                        actionID = serviceActions.optJSONObject("actions").getLong(actionName);
                        return actionID;
                    }
                }
            }
        } catch (JSONException e) {
            logger.log(Level.SEVERE, "Error occurred while retrieving actionID for actionName {0} and serviceID {1}: {2}", new Object[]{actionName, serviceID, e.getMessage()});
        }

        return actionID;
    }


    /**
     * Failures are logged and rethrown, so a value that cannot be encrypted stops the calling
     * save.
     */
    public String getEncryptedValue(String value) throws Exception{
        try {
            return CryptoUtil.encrypt(value);
        }
        catch(Exception e) {

            logger.log(Level.SEVERE, "Exception when encrypting value: {0}", e.getMessage());
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Unlike encryption, failures are swallowed and the input comes back unchanged, so a stored
     * value that does not decrypt is returned as stored.
     */
    public String getDecryptedValue(String value) throws Exception{
        try {
            // null passes through without calling the crypto library.
            if( value == null)
                return value;
            return CryptoUtil.decrypt(value);
        }
        catch(Exception e) {
            logger.log(Level.SEVERE, "Exception when decrypting value: {0}", e.getMessage());
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Turns each key of one config section into a flat entry {param_key, param_value,
     * is_encrypted, param_type} and appends it to configArray. Keys listed in encryptMe arrive
     * encrypted for transport: they are decrypted, then encrypted again for storage. All other
     * values are stored as their plain string form.
     */
    public void jsonObjectExpander(JSONObject jsonObject, String paramType, List encryptMe, Long actionID) throws Exception {

        String key, paramValue;
        Iterator itr = jsonObject.keys();
        while(itr.hasNext()){
            key = (String)itr.next();
            // toString flattens nested values, so an object value is stored as its JSON text and a
            // JSON null as the text "null".
            paramValue = jsonObject.get(key).toString();
            JSONObject template = new JSONObject();
            template.put("param_key",key);

            if( encryptMe.contains(key)) {

                // A null, or the text "null", for a secret key means the client did not resend the
                // secret. The stored value for the same section and key is reused instead;
                // getServiceActionReqConfigDetails returns it already decrypted, so it is
                // encrypted again below. For example, an update that sends password as null keeps
                // the stored password. If the stored section is JSON null, an empty string is
                // stored.
                if ( paramValue == null || "null".equalsIgnoreCase(paramValue)){
                    JSONObject reqConfig = getServiceActionReqConfigDetails(actionID);
                    if( reqConfig != null && !reqConfig.isNull(paramType)) {
                        JSONObject paramObject = reqConfig.getJSONObject(paramType);
                        paramValue = paramObject.getString(key);
                    }
                    else
                        paramValue = "";
                }
                else {
                    try {
                        // When the same section holds both iv and key, the value is treated as AES
                        // ciphertext under them; otherwise it is decrypted with the server's RSA
                        // key. The iv and key entries are themselves expanded as ordinary entries
                        // of this section unless they are also listed in encryptMe.
                        if(jsonObject.has("iv") && jsonObject.has("key")) {
                            paramValue = SecurityUtil.getInstance().decryptAES(paramValue, jsonObject.getString("key"), jsonObject.getString("iv"));
                        }
                        else {
                            paramValue = SecurityUtil.getInstance().decryptDataWithRSA(paramValue);
                        }
                    }
                    catch(Exception e) {
                        // If decryption fails, the value stays as received and is encrypted as it
                        // is. Values passed in from server-side callers that were never
                        // transport-encrypted take this path.
                        logger.log(Level.SEVERE, "Catching exception if unable to decrypt value (When sent within backend, won't be able to encrypt)", e.getMessage());
                    }
                }

                template.put("param_value", getEncryptedValue(paramValue));
                template.put("is_encrypted", Boolean.TRUE);
                // The caller's list is changed in place. After the loop it holds only the
                // encrypt_me keys that this section did not contain.
                encryptMe.remove(key);
            }
            else {
                template.put("param_value",paramValue);
                template.put("is_encrypted",Boolean.FALSE);
            }
            template.put("param_type",paramType);
            // Appends to the instance field, so configArray must already hold an array.
            // saveServiceActionReqConfigDetails resets it before each expansion.
            configArray.put(template);
        }
    }

    /**
     * Removes every stored payload row of the action. Failures are logged and printed only, so the
     * caller goes on to add the new payload.
     */
    public void deleteServiceRequestDataDetails(Long actionID) {

        try {
            Criteria crit = new Criteria(Column.getColumn("ServiceRequestData", "SERVICEACTIONID"), actionID, QueryConstants.EQUAL); //No I18N
            ResourcesUtil.getInstance().delete(crit);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while deleting request data for action with ID {0} : {1}", new Object[]{actionID, e.getMessage()});
            e.printStackTrace();
        }
    }

    /**
     * Inserts one payload row with a plain add, outside any explicit transaction. Failures are
     * logged at INFO level and swallowed.
     */
    public void addServiceRequestDataDetails(Long actionID, String data) {
        try {
            DataObject dObj = ResourcesUtil.getInstance().constructDataObject();
            Row row = new Row("ServiceRequestData"); //No I18N

            row.set("SERVICEACTIONID", actionID); //No I18N
            row.set("DATA", data); //No I18N

            dObj.addRow(row);
            ResourcesUtil.getInstance().add(dObj);

        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while adding request data for action with ID {0}.", new Object[]{actionID});
            e.printStackTrace();
        }
    }

    /**
     * Splits each encrypt_me path such as "auth_details.password" into a section and a key; that
     * path adds password to the auth_details list. Each section present in requestConfigs is then
     * expanded into configArray. The payload is handled apart: its data goes to ServiceRequestData
     * and only its type becomes a config entry. The returned array is the instance field itself.
     */
    public JSONArray getRequestConfigArray(Long actionID, JSONObject requestConfigs) throws Exception{

        JSONArray encryptMe = new JSONArray();
        if(requestConfigs.has("encrypt_me"))
            encryptMe = requestConfigs.getJSONArray("encrypt_me");

        List reqParmsEncryptMe = new ArrayList();
        List urlParmsEncryptMe = new ArrayList();
        List reqHeadersEncryptMe = new ArrayList();
        List authDetailsEncryptMe = new ArrayList();
        List responseFormatKeys = new ArrayList();
        int i, encryptMeLength = encryptMe.length();

        try {
            for( i=0; i < encryptMeLength; i++ ) {

                String keyMap = encryptMe.getString(i);
                // Splits on the literal dot. A path with no dot makes split[1] fail with an index
                // error; that error is caught and printed for that entry alone, so the remaining
                // paths are still collected. A path with more dots keeps only its second part,
                // e.g. "auth_details.a.b" marks a.
                String[] split = keyMap.split("\\.");
                try {
                    if (split[0].equals("request_params")) {
                        reqParmsEncryptMe.add(split[1]);
                    } else if (split[0].equals("url_params")) {
                        urlParmsEncryptMe.add(split[1]);
                    } else if (split[0].equals("request_headers")) {
                        reqHeadersEncryptMe.add(split[1]);
                    } else if (split[0].equals("auth_details")) {
                        authDetailsEncryptMe.add(split[1]);
                    } else if (split[0].equals("response_format")) {
                        // response_format keys are gathered like the others and passed to the
                        // expander as its encrypt list, so keys named there are also stored
                        // encrypted.
                        responseFormatKeys.add(split[1]);
                    }
                } catch(Exception e){
                    e.printStackTrace();
                }
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }

        // A section that is absent leaves its stored rows untouched, because the save deletes only
        // the keys it writes.
        if(requestConfigs.has("request_params")) {

            JSONObject requestParams = requestConfigs.getJSONObject("request_params");
            jsonObjectExpander(requestParams, "request_params", reqParmsEncryptMe, actionID);
        }
        if(requestConfigs.has("url_params")) {

            JSONObject urlParams = requestConfigs.getJSONObject("url_params");
            jsonObjectExpander(urlParams, "url_params", urlParmsEncryptMe, actionID);
        }
        if(requestConfigs.has("request_headers")) {

            JSONObject requestHeaders = requestConfigs.getJSONObject("request_headers");
            jsonObjectExpander(requestHeaders, "request_headers", reqHeadersEncryptMe, actionID);
        }
        if(requestConfigs.has("auth_details")) {

            JSONObject authDetails = requestConfigs.getJSONObject("auth_details");
            getServiceID(actionID);
            jsonObjectExpander(authDetails, "auth_details", authDetailsEncryptMe, actionID);
        }
        if(requestConfigs.has("response_format")) {

            JSONObject authDetails = requestConfigs.getJSONObject("response_format");
            jsonObjectExpander(authDetails, "response_format", responseFormatKeys, actionID);
        }
        if(requestConfigs.has("request_payload")) {

            // Any request_payload key, even an empty object, first deletes the stored payload
            // data. Sending {} therefore clears the data without adding new data or a new type
            // entry.
            deleteServiceRequestDataDetails(actionID);

            // The value's string form is re-parsed, so the payload may arrive as an object or as a
            // JSON string.
            String requestPayloadString = requestConfigs.get("request_payload").toString(); 
            if ( !requestPayloadString.equals("{}"))
            {
                JSONObject requestPayload = new JSONObject(requestPayloadString);
                // A missing type or data becomes an empty string. data is stored in its string
                // form, so an object is saved as its JSON text.
                String payLoadType = requestPayload.has("type")?requestPayload.get("type").toString():"";
                String payLoadData = requestPayload.has("data")?requestPayload.get("data").toString():"";
                addServiceRequestDataDetails(actionID,payLoadData);
                JSONObject payloadDataObj  = new JSONObject();
                payloadDataObj.put("param_key","payload_data_type");
                // The literal form_url_encoded is written in lower case whatever case it arrived
                // in; any other type is stored exactly as given.
                if(payLoadType.equalsIgnoreCase("form_url_encoded"))
                {
                    payloadDataObj.put("param_value","form_url_encoded");
                }else
                    payloadDataObj.put("param_value",payLoadType);
                // payload_params is the section that getServiceActionReqConfigDetails looks for to
                // decide whether a request_payload exists.
                payloadDataObj.put("param_type","payload_params");
                payloadDataObj.put("is_encrypted",Boolean.FALSE);
                configArray.put(payloadDataObj);
            }
        }

        // Returns the same array object that the field holds, with all entries from this call
        // appended.
        return configArray;
    }

    /**
     * synchronized on the shared instance because configArray is an instance field that this
     * method resets and then fills. Without it, two concurrent saves would mix their entries and
     * write rows for the wrong action.
     */
    public synchronized void saveServiceActionReqConfigDetails(Long actionID, JSONObject requestConfigs) throws Exception{

        // Reset before expansion, because jsonObjectExpander appends to whatever array the field
        // currently holds.
        configArray = new JSONArray();
        configArray = getRequestConfigArray(actionID, requestConfigs);
        DataObject dObj = ResourcesUtil.getInstance().constructDataObject();

        try {
            for(int i=0,len=configArray.length();i<len;i++) {

                JSONObject configObject = configArray.getJSONObject(i);

                // Each entry first deletes any stored row with the same action, section and key.
                // An update therefore replaces the keys it sends and leaves the keys it omits
                // alone, e.g. sending only auth_details.password keeps the stored username.
                Criteria crit = new Criteria(Column.getColumn("ServiceActionConfig", "SERVICEACTIONID"), actionID, QueryConstants.EQUAL); //No I18N
                crit = crit.and(new Criteria(Column.getColumn("ServiceActionConfig", "PARAM_TYPE"), configObject.getString("param_type"), QueryConstants.EQUAL)); //No I18N
                crit = crit.and(new Criteria(Column.getColumn("ServiceActionConfig", "PARAM_KEY"), configObject.getString("param_key"), QueryConstants.EQUAL)); //No I18N

                ResourcesUtil.getInstance().delete(crit);

                Row row = new Row("ServiceActionConfig"); //No I18N

                row.set("SERVICEACTIONID", actionID); //No I18N
                row.set("PARAM_KEY", configObject.getString("param_key")); //No I18N
                row.set("PARAM_TYPE", configObject.getString("param_type")); //No I18N
                row.set("PARAM_VALUE", configObject.getString("param_value")); //No I18N
                row.set("IS_ENCRYPTED", configObject.getBoolean("is_encrypted")); //No I18N

                dObj.addRow(row);
            }

            try {
                // All new rows are added in one add call inside a transaction. A failure is logged
                // and printed, not rethrown to the caller.
                SDTxHandler.runInTransaction(new SDTxHandler.Transaction() {
                    @Override
                    public void execute() throws Exception{
                        ResourcesUtil.getInstance().add(dObj);
                    }
                });
            }
            catch(Exception e) {
                logger.log(Level.SEVERE, "Exception at while saving request config details for action with ID {0}.", new Object[]{actionID});
                e.printStackTrace();
            }
        }
        catch(Exception e) {
            logger.log(Level.SEVERE, "Exception at while saving request config details for action with ID {0}.", new Object[]{actionID});
            e.printStackTrace();
        }
    }


    /**
     * An entry with an id updates that existing field row, changing only the label, default_value
     * and type that are given. An entry without an id inserts a new field for this action, flagged
     * by isResponseField. Each write runs in its own transaction, and failures are printed and the
     * loop goes on.
     */
    public void saveServiceActionFieldsDetails(Long actionID, JSONArray fieldDetails, Boolean isResponseField) throws Exception {
        int fieldDetailsLength = fieldDetails.length();
        for(int i=0; i<fieldDetailsLength ; i++) {
            JSONObject fieldObject = fieldDetails.getJSONObject(i);
            if(fieldObject.has("id")) {
                Long id = fieldObject.getLong("id");
                Criteria crit = new Criteria(Column.getColumn("ServiceActionFields", "SERVICEACTIONFIELDID"), id, QueryConstants.EQUAL);
                DataObject dObj = DBUtilities.getInstance().getRows("ServiceActionFields", crit);
                Row row = dObj.getRow("ServiceActionFields", crit);

                if(fieldObject.has("label")) {
                    row.set("FIELDLABEL",fieldObject.getString("label"));
                }
                if(fieldObject.has("default_value")) {
                    row.set("DEFAULTVALUE",fieldObject.getString("default_value"));
                }
                if(fieldObject.has("type")) {
                    row.set("FIELDTYPE",fieldObject.getString("type"));
                }
                dObj.updateRow(row);
                try {
                    SDTxHandler.runInTransaction(new SDTxHandler.Transaction() {
                        @Override
                        public void execute() throws Exception {
                            ResourcesUtil.getInstance().update(dObj);
                        }
                    });
                }
                catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception at saveServiceActionFieldsDetails() for actionID {0} ", new Object[]{actionID});
                    e.printStackTrace();
                }
            }
            else {
                // New field rows get their own DataObject, so one failing insert does not take
                // other entries with it.
                final DataObject dObj = ResourcesUtil.getInstance().constructDataObject();
                Row integrationFieldRow = new Row("ServiceActionFields");
                integrationFieldRow.set("FIELDLABEL", fieldObject.getString("label"));
                integrationFieldRow.set("DEFAULTVALUE", fieldObject.getString("default_value"));
                // type defaults to String. label and default_value are required here, because
                // getString throws when either is missing.
                integrationFieldRow.set("FIELDTYPE", fieldObject.has("type") ? fieldObject.getString("type") : "String");
                integrationFieldRow.set("SERVICEACTIONID", actionID);
                // The same method stores request fields (false) and response fields (true);
                // readers filter on this flag.
                integrationFieldRow.set("ISRESPONSEFIELD", isResponseField);
                dObj.addRow(integrationFieldRow);

                try {
                    SDTxHandler.runInTransaction(new SDTxHandler.Transaction() {
                        @Override
                        public void execute() throws Exception {
                            ResourcesUtil.getInstance().add(dObj);
                        }
                    });
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Removes every stored response script of the action. Errors are logged and printed only.
     */
    public void deleteResponseScript(Long actionID) {
        try{
            Criteria crit = new Criteria(Column.getColumn("ServiceResponseScript", "SERVICEACTIONID"), actionID, QueryConstants.EQUAL);
            ResourcesUtil.getInstance().delete(crit);
        }
        catch (Exception e){
            logger.log(Level.SEVERE, "Exception while deleting response script for action with ID {0} ", new Object[]{actionID});
            e.printStackTrace();
        }
    }

    /**
     * Inserts one script row outside an explicit transaction; errors are logged and printed only.
     */
    public void addResponsScript(Long actionID, String script) {
        try{
            DataObject dObj = ResourcesUtil.getInstance().constructDataObject();
            Row row = new Row("ServiceResponseScript");
            row.set("SERVICEACTIONID",actionID);
            row.set("SCRIPT",script);
            dObj.addRow(row);
            ResourcesUtil.getInstance().add(dObj);
        }
        catch (Exception e){
            logger.log(Level.SEVERE, "Exception while adding response script for action with ID {0} ", new Object[]{actionID});
            e.printStackTrace();
        }
    }

    /**
     * Replaces rather than edits: deleting first leaves the action with a single script row after
     * the add.
     */
    public void saveResponseScript(Long actionID, String script){
        deleteResponseScript(actionID);
        addResponsScript(actionID, script);
    }

    /**
     * A null actionID means create. The name must not already exist under serviceID, or the
     * duplicate error is thrown before anything is written. Otherwise the action row is renamed or
     * re-described only when those keys are present, and then the request configs, fields and
     * script that were sent are saved. Returns the action ID, which for a new action is taken from
     * the inserted row.
     */
    public Long saveServiceActionDetails(JSONObject action, Long serviceID, Long actionID) throws Exception {
        logger.log(Level.FINE, "saveServiceActionDetails()");
        if(actionID==null) {
            String actionName = action.getString("name");
            // The duplicate check uses the cached name map, so it sees only actions that are in
            // the cache.
            if (getActionID(actionName, serviceID) == null) {
                String actionDescription = (action.has("description")) ? action.getString("description") : "";
                DataObject dObj = ResourcesUtil.getInstance().constructDataObject();
                Row row = new Row("ServiceAction");
                row.set("SERVICEID", serviceID);
                row.set("ACTIONNAME", actionName);
                row.set("DESCRIPTION", actionDescription);
                dObj.addRow(row);

                try {
                    SDTxHandler.runInTransaction(new SDTxHandler.Transaction() {
                        @Override
                        public void execute() throws Exception {
                            ResourcesUtil.getInstance().add(dObj);
                        }
                    });
                }
                catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception while adding an action");
                    e.printStackTrace();
                }
                // The ID is read from the same row object after the add, where the generated key
                // is expected to have been set.
                actionID = (Long)row.get("SERVICEACTIONID");

                // request_fields is read from inside request_configs as an array, while
                // response_fields and response_script come from response_configs.
                if(action.has("request_configs")) {
                    JSONObject requestConfig = action.getJSONObject("request_configs");
                    saveServiceActionReqConfigDetails(actionID,requestConfig);

                    if(requestConfig.has("request_fields")) {
                        saveServiceActionFieldsDetails(actionID,requestConfig.getJSONArray("request_fields"),false);
                    }
                }
                if(action.has("response_configs")) {
                    JSONObject responseConfig = action.getJSONObject("response_configs");
                    if(responseConfig.has("response_fields")){
                        saveServiceActionFieldsDetails(actionID,responseConfig.getJSONArray("response_fields"),true);
                    }
                    if(responseConfig.has("response_script")){
                        saveResponseScript(actionID, responseConfig.getString("response_script"));
                    }
                }
            } else {
                handleDuplicateActionNameException(actionName, serviceID);
            }
        }
        else {
            if(action.has("name")) {
                String actionName = action.getString("name");
                // A rename counts as a duplicate only when the name already maps to a different
                // action of the same service. Re-sending the action's own name passes, since
                // compareTo returns 0 for equal IDs.
                if (getActionID(actionName, serviceID) != null && getActionID(actionName, serviceID).compareTo(actionID) != 0) {
                    handleDuplicateActionNameException(actionName, serviceID);
                }
            }
            // The action row is read and rewritten only when name or description is sent, so an
            // update carrying only configs skips this query.
            if(action.has("name") || action.has("description")) {
                Criteria crit = new Criteria(Column.getColumn("ServiceAction", "SERVICEACTIONID"), actionID, QueryConstants.EQUAL);
                DataObject dObj = DBUtilities.getInstance().getRows("ServiceAction", crit);
                Row row = dObj.getRow("ServiceAction", crit);
                if(action.has("name")) {
                    row.set("ACTIONNAME", action.getString("name"));
                }
                if(action.has("description")) {
                    row.set("DESCRIPTION", action.getString("description"));
                }
                dObj.updateRow(row);
                try {
                    SDTxHandler.runInTransaction(new SDTxHandler.Transaction() {
                        @Override
                        public void execute() throws Exception {
                            ResourcesUtil.getInstance().update(dObj);
                        }
                    });
                }
                catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception while updating an action");
                    e.printStackTrace();
                }
            }
            // Same save path as for a new action. saveServiceActionReqConfigDetails replaces only
            // the keys that are sent.
            if(action.has("request_configs")) {
                JSONObject requestConfig = action.getJSONObject("request_configs");
                saveServiceActionReqConfigDetails(actionID,requestConfig);

                if(requestConfig.has("request_fields")) {
                    saveServiceActionFieldsDetails(actionID,requestConfig.getJSONArray("request_fields"),false);
                }
            }

            if(action.has("response_configs")) {
                JSONObject responseConfig = action.getJSONObject("response_configs");
                if(responseConfig.has("response_fields")){
                    saveServiceActionFieldsDetails(actionID,responseConfig.getJSONArray("response_fields"),true);
                }
                if(responseConfig.has("response_script")){
                    saveResponseScript(actionID, responseConfig.getString("response_script"));
                }
            }
        }
        return actionID;
    }

    /**
     * A null serviceID means create, otherwise update. Create rejects a name that is already
     * taken, fills server details into the configuration, inserts the service row, writes an admin
     * audit entry and creates every action. Update checks renames, changes only the columns whose
     * keys are present, picks an audit operation, then saves each action with or without its id.
     * Returns the service ID.
     */
    public Long saveServiceDetails(JSONObject inputJson, Long serviceID) throws Exception {
        logger.log(Level.FINE, "Saving service details.");
        String serviceName = null;

        if(serviceID==null) {
            serviceName = inputJson.getString("name");

            if (getServiceID(serviceName) == null) {
                String serviceDescription = (inputJson.has("description")) ? inputJson.getString("description") : "";
                // optString with a null default: without a configuration, CONFIGURATION is stored
                // as null.
                String serviceConfiguration = inputJson.optString("configuration",(String) null);
                // isEnabled defaults to true, so a new service is enabled unless the input says
                // otherwise.
                Boolean isEnabled = inputJson.optBoolean("isEnabled",true);
                final DataObject dObj = ResourcesUtil.getInstance().constructDataObject();
                Row row = new Row("Services");
                row.set("SERVICENAME", serviceName);
                row.set("DESCRIPTION", serviceDescription);
                if(serviceConfiguration != null) {
                    JSONObject configObject = new JSONObject(serviceConfiguration);
                    // An empty hostedDomain marks a configuration that needs server details. A new
                    // random UUID in upper case becomes appKey, and hostedDomain becomes the
                    // scheme, "://" and the server's web URL joined together.
                    if(configObject.has("hostedDomain") && configObject.getString("hostedDomain").equals("")) {
                        configObject.put("appKey",UUID.randomUUID().toString().toUpperCase());
                        configObject.put("hostedDomain",ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl());
                    }

                    // For the service with this exact name, an RSA key pair is generated and
                    // stored in the configuration before the row is first saved.
                    if("outlookOffice".equals(serviceName))
                        configObject = generatePublicAndPrivateKeysForOutlookOffice(configObject);

                    serviceConfiguration = configObject.toString();
                }
                // The configuration is stored as JSON text and parsed again by getServiceDetails
                // on every read.
                row.set("CONFIGURATION", serviceConfiguration);
                if(isEnabled!=null) {
                    row.set("ISENABLED",isEnabled);
                }
                dObj.addRow(row);

                try {
                    SDTxHandler.runInTransaction(new SDTxHandler.Transaction() {
                        @Override
                        public void execute() throws Exception {
                            ResourcesUtil.getInstance().add(dObj);
                        }
                    });
                }
                catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception while adding a service.");
                    e.printStackTrace();
                }
                // Read from the row after the add. This ID is then used for history, notification
                // rows and the actions below.
                serviceID = row.getLong("SERVICEID");
                // Audit choice on create: one named service records a status_enabled_edit or
                // status_disabled_edit entry instead of add, the endpoint-products service records
                // nothing, and every other service records add. addHistory then drops a few more
                // names by itself.
                if( isEnabled != null && "Key Manager Plus".equals(serviceName)) {
                    addHistory("status_"+(isEnabled?"enabled_":"disabled_")+"edit", serviceName, serviceID);
                } else if(!"UEM Products".equals(serviceName)) {
                    addHistory("add", serviceName, serviceID);
                }
                // For that same service, four notification-type rows are created right after the
                // service row.
                if("outlookOffice".equals(serviceName))
                    populateActionableCardNotifications(serviceID);

                // Each action is created with a null ID, so each is checked against the existing
                // action names of this service.
                if(inputJson.has("actions")) {
                    JSONArray allActions = inputJson.getJSONArray("actions");
                    int allActionsLength = allActions.length();
                    for (int j = 0; j < allActionsLength; j++) {
                        JSONObject perAction = allActions.getJSONObject(j);
                        saveServiceActionDetails(perAction, serviceID, null);
                    }
                }

            } else {
                // Throws, so nothing is written when the name is already taken.
                handleDuplicateServiceNameException(serviceName);
            }
        }
        else {
            // Set by several cases below to suppress the audit entry for this update.
            boolean skipHistory = false;
            if(inputJson.has("name")) {
                serviceName = inputJson.getString("name");
                // Same rename rule as for actions: the name may stay the same, but it may not
                // belong to a different service.
                if (getServiceID(serviceName) != null && getServiceID(serviceName).compareTo(serviceID) != 0) {
                    handleDuplicateServiceNameException(serviceName);
                }
            }
            // Only these four keys touch the service row. An update that carries only actions
            // leaves the row and its audit history alone.
            if(inputJson.has("name") || inputJson.has("description") || inputJson.has("isEnabled") || inputJson.has("configuration")) {
                Criteria crit = new Criteria(Column.getColumn("Services", "SERVICEID"), serviceID, QueryConstants.EQUAL);
                DataObject dObj = DBUtilities.getInstance().getRows("Services", crit);
                Row row = dObj.getRow("Services", crit);

                if(inputJson.has("name")) {
                    row.set("SERVICENAME", serviceName);
                }
                if(inputJson.has("description")) {
                    row.set("DESCRIPTION", inputJson.getString("description"));
                }
                if(inputJson.has("configuration")) {
                    String serviceConfiguration = inputJson.optString("configuration",(String) null);
                    JSONObject configObject = new JSONObject(serviceConfiguration);
                    // On update hostedDomain is refilled the same way as on create, but appKey is
                    // not regenerated.
                    if(configObject.has("hostedDomain") && configObject.getString("hostedDomain").equals("")) {
                        configObject.put("hostedDomain",ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl());
                    }
                    // A configuration carrying selected_logs suppresses the audit entry for this
                    // save.
                    if(configObject.has("selected_logs")) {
                        skipHistory = true;
                    }
                    // Keep the stored key material when the Outlook configuration is edited
                    if(inputJson.has("name") && "outlookOffice".equals(inputJson.getString("name"))) {
                        // The key fields are copied from the configuration currently held in the
                        // services cache, so a client that does not send them cannot blank them.
                        // This only happens when the input also carries the name; getString throws
                        // if the stored configuration lacks any of the four keys.
                        JSONObject serviceConfigObj = getIntegrationServiceConfiguration(serviceID);
                        configObject.put("exponent",serviceConfigObj.getString("exponent"));
                        configObject.put("modulus",serviceConfigObj.getString("modulus"));
                        configObject.put("privateKey",serviceConfigObj.getString("privateKey"));
                        configObject.put("publicKey",serviceConfigObj.getString("publicKey"));
                    }
                    row.set("CONFIGURATION", configObject.toString());
                }
                // The audit operation starts as edit and gets a status_enabled_ or
                // status_disabled_ prefix only when isEnabled actually changes. For example,
                // sending isEnabled true for an already enabled service keeps plain edit.
                String operation = "edit";
                // Without a name in the input, the name comes from the services cache, so the
                // checks and history below still have one.
                if(serviceName == null) {
                    serviceName = getIntegrationServiceName(serviceID);
                }

                // ISENABLED is written only on a real change, so sending the current value leaves
                // the column as it is.
                if(inputJson.has("isEnabled") && inputJson.getBoolean("isEnabled") != row.getBoolean("ISENABLED")) {
                    row.set("ISENABLED",Boolean.valueOf(inputJson.getBoolean("isEnabled")));
                    operation =(inputJson.getBoolean("isEnabled")?"status_enabled_":"status_disabled_")+operation;
                }
                // Three cases skip the audit entry: a plain edit of the endpoint-products service,
                // and an edit of another named service made while getUserId returns null.
                if("UEM Products".equals(serviceName) && "edit".equals(operation)) {
                    skipHistory = true;
                } else if (serviceName.equalsIgnoreCase("solarwinds") && ServiceDeskUtil.getInstance().getUserId() == null) {
                    skipHistory = true;
                }
                // A third named service also skips the audit entry when the input carries
                // globalConfig.
                if("ADSelfService Plus".equals(serviceName) && inputJson.has("globalConfig")) {
                    skipHistory = true;
                }

                dObj.updateRow(row);
                try {
                    SDTxHandler.runInTransaction(new SDTxHandler.Transaction() {
                        @Override
                        public void execute() throws Exception {
                            ResourcesUtil.getInstance().update(dObj);
                        }
                    });
                }
                catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception while updating a service.");
                    e.printStackTrace();
                }
                // The entry is written after the update attempt, even if that update failed and
                // only logged its error.
                if(!skipHistory) addHistory(operation, serviceName, serviceID);
            }
            // Actions are saved after the service row, so a rename of the service is already
            // stored when the actions are checked.
            if(inputJson.has("actions")) {
                JSONArray allActions = inputJson.getJSONArray("actions");
                int allActionsLength = allActions.length();
                for (int j = 0; j < allActionsLength; j++) {
                    JSONObject perAction = allActions.getJSONObject(j);
                    // Actions with an id are updated in place; those without one are created under
                    // this service.
                    Long actionID = (perAction.has("id"))?perAction.getLong("id"):null;
                    saveServiceActionDetails(perAction, serviceID, actionID);
                }
                // After actions change, one named service gets an extra edit entry. Its name is
                // read from the cache by service ID.
                String actionServiceName = getServicName(serviceID);
                if("Site24x7 Integration".equals(actionServiceName)) {
                    addHistory("edit", actionServiceName, serviceID);
                }
            }
        }

        return serviceID;
    }

    /**
     * Returns an empty string when the query throws, because the error is printed and the initial
     * value is kept.
     */
    public String getActionName(Long actionID) {
        String actionName = "";
        try {
            Criteria crit = new Criteria(Column.getColumn("ServiceAction", "SERVICEACTIONID"), actionID, QueryConstants.EQUAL);
            actionName = DBUtilities.getInstance().getResultObject("ServiceAction", crit, "ACTIONNAME").toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return actionName;
    }

    /**
     * Builds placeholder names for the stored values of a service's response fields. It
     * inner-joins Services, ServiceAction, response-flagged ServiceActionFields and their
     * ServiceActionFieldsData rows. Each field becomes "<action name>.<field label>" with spaces
     * turned into underscores, e.g. action "Get Info" with label "Host Name" gives
     * Get_Info.Host_Name. Mode "labels" maps that key to the readable label, "values" maps it to
     * the stored value, and any other mode returns null.
     */
    public JSONObject getServiceSpecificFields(Long serviceId, String mode) throws Exception {
        JSONObject field_labels = new JSONObject();
        JSONObject field_values = new JSONObject();
        JSONObject servicePlaceHolderValues = new JSONObject();
        JSONObject servicePlaceHolderLabels = new JSONObject();
        SelectQueryImpl sq1 = new SelectQueryImpl(new Table("Services"));

        String[] joinCol1 = {"SERVICEID"};
        String[] joinCol2 = {"SERVICEID"};
        Join join1 = new Join("Services","ServiceAction",joinCol1,joinCol2,Join.INNER_JOIN);
        sq1.addJoin(join1);

        Criteria allActionsForThisService = new Criteria(Column.getColumn("Services","SERVICEID"),serviceId,QueryConstants.EQUAL);
        sq1.addSelectColumn(Column.getColumn("Services","*"));
        sq1.addSelectColumn(Column.getColumn("ServiceAction","*"));
        String[] joinCol3 = {"SERVICEACTIONID"};
        String[] joinCol4 = {"SERVICEACTIONID"};
        Join join2 = new Join("ServiceAction","ServiceActionFields",joinCol3,joinCol4,Join.INNER_JOIN);
        new Join("ServiceAction","ServiceActionFields",joinCol3,joinCol4,Join.INNER_JOIN);
        sq1.addJoin(join2);

        Criteria responseFields = new Criteria(Column.getColumn("ServiceActionFields","ISRESPONSEFIELD"),Boolean.TRUE,QueryConstants.EQUAL);

        sq1.setCriteria(allActionsForThisService.and(responseFields));

        sq1.addSelectColumn(Column.getColumn("ServiceActionFields","*"));
        String[] joinCol5 = {"SERVICEACTIONFIELDID"};
        String[] joinCol6 = {"SERVICEACTIONFIELDID"};
        Join join3 = new Join("ServiceActionFields","ServiceActionFieldsData",joinCol5,joinCol6,Join.INNER_JOIN);
        sq1.addJoin(join3);
        sq1.addSelectColumn(Column.getColumn("ServiceActionFields","*"));
        sq1.addSelectColumn(Column.getColumn("ServiceActionFieldsData","*"));
        DataObject dobj = DataAccessUtil.getInstance().get(sq1);
        Iterator iterator = dobj.getRows("ServiceActionFields");
        Row row;
        while (iterator.hasNext()){
            row= (Row) iterator.next();
            // The action name is fetched with one query per field row.
            field_labels.put( row.get("SERVICEACTIONFIELDID").toString() , getActionName((Long) row.get("SERVICEACTIONID"))+ "." + row.get("FIELDLABEL").toString());
        }
        iterator = dobj.getRows("ServiceActionFieldsData");
        while (iterator.hasNext()){
            row= (Row) iterator.next();
            field_values.put( row.get("SERVICEACTIONFIELDID").toString() , row.get("VALUE"));
        }
        iterator = field_labels.keys();
        while (iterator.hasNext()){
            String key = iterator.next().toString();
            // The joins are inner, so every field row read here has at least one data row. If a
            // field has several, field_values keeps the last one read.
            servicePlaceHolderValues.put( field_labels.getString(key).replaceAll(" ", "_"), field_values.getString(key));
            servicePlaceHolderLabels.put( field_labels.getString(key).replaceAll(" ", "_"), field_labels.getString(key).replaceAll("\0", "_"));
        }
        logger.log(Level.FINE,"Printing the servicePlaceHolderLabels {0}",new Object[]{servicePlaceHolderLabels});
        // Mode is compared without case.
        if(mode.equalsIgnoreCase("labels")){
            return servicePlaceHolderLabels;
        }else if(mode.equalsIgnoreCase("values")){
            return servicePlaceHolderValues;
        }
        return null;
    }

    /**
     * Fills ${{key}} placeholders in a JSON template text from placeHolderValues, after global
     * variables have been replaced. ${{module.key}} always gets a Java-escaped value. A quoted
     * "${{module}}" and a bare ${module} are both replaced by the whole escaped values map. Any
     * ${{...}} still left at the end is deleted, so an unknown key becomes an empty string.
     */
    public String replacedString(String placeHolderString,JSONObject placeHolderValues, String module) {
        try {
            // If global variable replacement fails, the error is printed and the text goes on
            // unchanged.
            placeHolderString = GlobalVariablesUtil.replace(placeHolderString, true, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            String key;
            Iterator<String> itr = placeHolderValues.keys();
            while (itr.hasNext()) {
                key = itr.next();
                Object value = placeHolderValues.get(key);
                String valueString = value.toString();
                // Object and array values are Java-escaped so their quotes survive inside a JSON
                // string, e.g. {"a":1} is inserted as {\"a\":1}. Plain values are inserted exactly
                // as their string form.
                if (value instanceof JSONObject || value instanceof JSONArray) {
                    valueString = StringEscapeUtils.escapeJava(valueString);
                }
                placeHolderString = placeHolderString.replace("${{"+key+"}}",valueString);

                // The module-prefixed form is escaped for every value type, unlike the bare key
                // above.
                String moduleKey = module + "." + key;
                if (placeHolderString.contains("${{"+moduleKey+"}}")) {
                    String moduleKeyPlaceholder = "${{" + moduleKey + "}}";
                    String moduleValueString = StringEscapeUtils.escapeJava(value.toString());
                    placeHolderString = placeHolderString.replace(moduleKeyPlaceholder, moduleValueString);
                }
                if (placeHolderString.contains("${{"+module+"}}") ){
                    // Only the quoted form "${{module}}" is replaced, quotes included. An unquoted
                    // ${{module}} is left for the final cleanup, which deletes it.
                    placeHolderString = placeHolderString.replace("\"${{"+module+"}}\"",StringEscapeUtils.escapeJava(placeHolderValues.toString()));
                }
                // The single-brace form is replaced wherever it appears, without quote handling.
                if (placeHolderString.contains("${"+module+"}") ){
                    placeHolderString = placeHolderString.replace("${"+module+"}",StringEscapeUtils.escapeJava(placeHolderValues.toString()));
                }
            }//while

            // Drop any placeholders that were left without a value
            placeHolderString = placeHolderString.replaceAll("\\$\\{\\{.*?\\}\\}", "");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return placeHolderString;
    }

    /**
     * serviceActionId, userId, timeStamp, requestData and responseData are required, because
     * getLong and getString throw when a key is missing. A key put with a null value is removed,
     * so a run with no user ID fails here. module and moduleID are written only when present.
     */
    public void addServiceIntegrationAuditDetails(JSONObject actionDetails) throws Exception {
        DataObject dObj = ResourcesUtil.getInstance().constructDataObject();
        Row row = new Row("ServiceIntegAudit");

        if(actionDetails.has("module")) {
            row.set("MODULE",actionDetails.getString("module"));
        }
        if(actionDetails.has("moduleID")) {
            row.set("MODULEID",Long.valueOf(actionDetails.getLong("moduleID")));
        }
        // Long.valueOf wraps the primitive, since Row values are stored as objects.
        row.set("SERVICEACTIONID",Long.valueOf(actionDetails.getLong("serviceActionId")));
        row.set("USERID",Long.valueOf(actionDetails.getLong("userId")));
        row.set("TIMESTAMP", Long.valueOf(actionDetails.getLong("timeStamp")));
        row.set("REQUESTDATA",actionDetails.getString("requestData"));
        row.set("RESPONSEDATA",actionDetails.getString("responseData"));
        dObj.addRow(row);

        ResourcesUtil.getInstance().add(dObj);
    }

	/**
	 * Reads the action through the API entity app_service_action, filtered on the id and on
	 * is_active being true. Returns the first match, or null when the action is missing or
	 * inactive.
	 */
	public JSONObject getServiceAction(Long actionID) throws Exception {
		JSONObject list_info = new JSONObject();
		JSONObject search_value = new JSONObject().put("field", "id").put("condition", "=").put("values", actionID).put("logical_operator", "AND");
		JSONObject search_enabled = new JSONObject().put("field", "is_active").put("condition", "=").put("values", "true").put("logical_operator", "AND");
		list_info.put("search_criteria", new JSONArray().put(search_value).put(search_enabled));
		JSONArray response = SDPAPIUtil.getJSONArrayForEntity("app_service_action", list_info, null, true, false);
		if (response.length() == 0) {
			return null;
		}
		return response.getJSONObject(0);
	}

	
	/**
	 * Runs an action for a module, with optional scripts before and after. If the action is absent
	 * or belongs to another module (compared ignoring case), the failure text is returned. The pre
	 * script may replace fieldValues or ask to skip the HTTP call, then executeAction runs, and
	 * the post script may replace the response message. The finally block then fixes the message:
	 * a missing one becomes the success text, while the internal-error marker or a code of 400 or
	 * more becomes the failure text.
	 */
	public JSONObject executeServiceAction(JSONObject metadata) throws Exception {
		Long actionID = metadata.getLong("actionID");
		JSONObject webhook_data = getServiceAction(actionID);
		JSONObject resultJson = new JSONObject();
		
		if (webhook_data == null) {
			resultJson.put("response", new JSONObject().put("message", bnd.getString("sdp.admin.scriptaction.failure")));
			return resultJson;
		}
		JSONObject fieldValues = metadata.getJSONObject("fieldValues");
		String module = webhook_data.optString("module");
		// The module stored on the action must match the caller's module, or nothing is executed.
		if(!module.equalsIgnoreCase(metadata.getString("module"))) {
			resultJson.put("response", new JSONObject().put("message", bnd.getString("sdp.admin.scriptaction.failure")));
			return resultJson;
		}
		// The module name is added into the field values that are passed on to the scripts and the
		// HTTP call.
		fieldValues.put("module", module);
		
		JSONObject pre_payload = null;
		
		try {
			if(webhook_data.optJSONObject("pre_deluge") != null) {
				Long customFunctionID = webhook_data.getJSONObject("pre_deluge").getLong("id");
				// The script receives the original fieldValues, wrapped as text inside metadata,
				// e.g. {"metadata":"{\"fieldValues\":{...}}"}.
				pre_payload = CustomFunctionUtil.executeScript(customFunctionID,new JSONObject().put("metadata", new JSONObject().put("fieldValues", metadata.getJSONObject("fieldValues")).toString()));
				resultJson.put("pre_deluge", pre_payload);
				// Only a successful script with output can change the field values or skip the
				// call.
				if("success".equals(pre_payload.getString("result")) && pre_payload.has("output")) {
					if(pre_payload.getJSONObject("output").optJSONObject("fieldValues") != null) {
						metadata.put("fieldValues", pre_payload.getJSONObject("output").getJSONObject("fieldValues"));
					}
					if(pre_payload.getJSONObject("output").optBoolean("skipWebhook", false)) {
						// Returning here skips the HTTP call. The finally block still runs, but
						// the returned object has no response key, so no message is added.
						return new JSONObject().put("pre_deulge", pre_payload);
					}
				}
			}
			// moduleID and userID are passed as null, so executeAction skips the service-specific
			// placeholders.
			resultJson.put("response", executeAction(actionID,metadata.getJSONObject("fieldValues"),module,null,null));
			if(webhook_data.optJSONObject("post_deluge") != null) {
				Long customFunctionID = webhook_data.getJSONObject("post_deluge").getLong("id");
				// The post script receives the response and the field values as they stand after
				// the pre script, again as metadata text.
				JSONObject post_deluge = new JSONObject().put("metadata", new JSONObject().put("response", resultJson.get("response")).put("fieldValues", metadata.getJSONObject("fieldValues")).toString());
				post_deluge = CustomFunctionUtil.executeScript(customFunctionID, post_deluge);
				resultJson.put("post_deluge", post_deluge);
				if("success".equals(post_deluge.getString("result")) && post_deluge.has("output") && post_deluge.getJSONObject("output").has("message")) {
					// A post-script message replaces the HTTP reason phrase, which the code check
					// in finally can still override.
					resultJson.getJSONObject("response").put("message",post_deluge.getJSONObject("output").getString("message"));
				}
			}
		} catch (Exception e) {
			// Any failure replaces the response with the failure text. This return still passes
			// through finally, which leaves that text in place.
			e.printStackTrace();
		resultJson.put("response", new JSONObject().put("message", bnd.getString("sdp.admin.scriptaction.failure")));
		return resultJson;
		} finally {
			// Message normalisation, e.g. a 200 reply whose reason phrase is OK keeps OK as its
			// message, while a 404 reply gets the failure text.
			if (resultJson.has("response") && !resultJson.getJSONObject("response").has("message")) {
				resultJson.getJSONObject("response").put("message", bnd.getString("sdp.admin.scriptaction.success"));
			}
			if (resultJson.has("response") && "InternalServerErrorInSDP".equals(resultJson.getJSONObject("response").optString("message"))) {
				resultJson.getJSONObject("response").put("message", bnd.getString("sdp.admin.scriptaction.failure"));
			}
			// optLong gives 0 when code is missing, so only a real code of 400 or more counts.
			if(resultJson.has("response") && resultJson.getJSONObject("response").optLong("code") >= 400) {
				resultJson.getJSONObject("response").put("message", bnd.getString("sdp.admin.scriptaction.failure"));
			}
		}
		return resultJson;
	}

	

	/**
	 * Flattens nested field values into dotted keys in ticketProperties. For example,
	 * {"requester":{"name":"A","site":{"name":"S"}}} yields requester and requester.site (each as
	 * its JSON text), plus requester.name = A and requester.site.name = S. Pick-list and
	 * multiselect UDF objects keep only their name, arrays of objects keep each element's name
	 * where present, and every other value is stored as its string form.
	 */
	public void updateTicketProperties(JSONObject fieldValues, JSONObject ticketProperties, String prefix) {
		if (fieldValues != null && !fieldValues.isEmpty()) {
			Iterator<String> itr = fieldValues.keys();
			while (itr.hasNext()) {
				String key = itr.next();
				String fullKey = (prefix.isEmpty() ? "" : prefix + ".") + key;
				if (fieldValues.get(key) instanceof JSONObject) {
					// These UDF objects are not descended into. A missing name stores null, and
					// put with null removes the key, so the property is absent.
					if (key.startsWith("udf_pick_") || key.startsWith("udf_multiselect_")) {
						JSONObject udfField = fieldValues.getJSONObject(key);
						String nameValue = udfField.optString("name", null);
						ticketProperties.put(fullKey, nameValue);
						continue;
					}
					// Both the object's text and its children are stored, so templates can use
					// either form.
					ticketProperties.put(fullKey, fieldValues.get(key).toString());
					updateTicketProperties(fieldValues.getJSONObject(key), ticketProperties, fullKey);
				} else if (fieldValues.get(key) instanceof JSONArray) {
					JSONArray jsonArray = fieldValues.getJSONArray(key);
					JSONArray updatedArray = new JSONArray();
					for (int i = 0; i < jsonArray.length(); i++) {
						Object arrayElement = jsonArray.get(i);
						if (arrayElement instanceof JSONObject) {
							JSONObject jsonObject = (JSONObject) arrayElement;
							if (jsonObject.has("name")) {
								updatedArray.put(jsonObject.getString("name"));
							} else {
								updatedArray.put(jsonObject);
							}
						} else {
							updatedArray.put(arrayElement.toString());
						}
					}
					// The array is stored as its JSON text, e.g. ["a","b"]. Objects without a name
					// stay whole inside that text.
					ticketProperties.put(fullKey, updatedArray.toString());
				} else {
					ticketProperties.put(fullKey, fieldValues.get(key).toString());
				}
			}
		}
	}

	
	/**
	 * Builds and sends one HTTP call from an action's stored configuration and records it.
	 * ticketProperties is built from the service's field values when moduleID is set and from the
	 * flattened fieldValues. Placeholders in each config section are then filled, url params
	 * appended, a body added for POST, PUT and PATCH, and basic or token authorization set. The
	 * reply is parsed into resultJson with data, code, message and content type. Errors become the
	 * message InternalServerErrorInSDP, and an audit row is attempted in every case.
	 */
	public JSONObject executeAction(Long actionID, JSONObject fieldValues, String module, Long moduleID, Long userID) throws Exception {
		logger.log(Level.FINE, "Executing action with ID {0}", new Object[] { actionID });
		JSONObject resultJson = new JSONObject();
		// Read from the services cache. This line and the next two sit outside the try, so an
		// unknown action ID throws to the caller instead of producing the error marker.
		JSONObject actionDetails = getFullActionDetails(actionID);
		Long serviceID = getServiceID(actionID);
		JSONObject apiConfig = actionDetails.getJSONObject("request_configs");
		String requestDetails = null;
		JSONObject ticketProperties = new JSONObject();
		try {
			// Service-wide field values are offered to templates only when the call concerns a
			// specific record.
			if (moduleID != null) {
				JSONObject serviceSpecificFields = getServiceSpecificFields(serviceID, "values");
				Iterator<String> iterator = serviceSpecificFields.keys();
				while (iterator.hasNext()) {
					String key = iterator.next();
					String value = serviceSpecificFields.getString(key);
					// key.replace(key, ...) yields "Service." plus the key, so a value named
					// Get_Info.Host_Name becomes Service.Get_Info.Host_Name.
					ticketProperties.put(key.replace(key, "Service." + key), value);
				}
			}
			// fieldValues are flattened after the service values, so a field key equal to a
			// Service.* key overwrites it.
			updateTicketProperties(fieldValues, ticketProperties, "");
			JSONObject url_params = new JSONObject();
			JSONObject auth_details = new JSONObject();
			JSONObject request_headers = new JSONObject();
			// get throws when a section is absent. getServiceActionReqConfigDetails always writes
			// url_params, request_headers and auth_details, as objects or JSON null, and the
			// instanceof check skips a null section.
			if (apiConfig.get("url_params") instanceof JSONObject) {
				url_params = new JSONObject(
						replacedString(apiConfig.getJSONObject("url_params").toString(), ticketProperties, module));
			}
			JSONObject request_params = new JSONObject();
			// optJSONObject returns null for a missing or JSON-null section, so request_params
			// stays empty and the getString on url below throws.
			if (apiConfig.optJSONObject("request_params") instanceof JSONObject) {
				request_params = new JSONObject(
						replacedString(apiConfig.getJSONObject("request_params").toString(), ticketProperties, module));
			}
			if (apiConfig.get("request_headers") instanceof JSONObject) {
				request_headers = new JSONObject(replacedString(apiConfig.getJSONObject("request_headers").toString(),
						ticketProperties, module));
			}
			if (apiConfig.get("auth_details") instanceof JSONObject) {
				auth_details = new JSONObject(
						replacedString(apiConfig.getJSONObject("auth_details").toString(), ticketProperties, module));
			}
			// url is required; http_method defaults to GET.
			String url = request_params.getString("url");
			String requestType = request_params.has("http_method") ? request_params.getString("http_method") : "GET";
			Iterator<String> urlParamItr = url_params.keys();
			int i = 0;
			while (urlParamItr.hasNext()) {
				String key = urlParamItr.next();
				String value = url_params.getString(key);
				if (i == 0) {
					url = url + "?" + key + "=" + URLEncoder.encode(value, "UTF-8");
					i++;
				} else {
					url = url + "&" + key + "=" + URLEncoder.encode(value, "UTF-8");
				}
			}
			HashMap connectionDetails = new HashMap<>();
			connectionDetails.put("url", url);
			connectionDetails.put("requestType", requestType);
			connectionDetails.put("headers", request_headers);
			boolean isHttps = false;
			// The scheme is checked without case and passed to CommonUtil to choose the connection
			// type.
			if (url.toLowerCase().startsWith("https:")) {
				isHttps = true;
    		}
			// A body is built only for these methods, compared without case.
			if (requestType.equalsIgnoreCase("post") || requestType.equalsIgnoreCase("put")
					|| requestType.equalsIgnoreCase("patch")) {
				if (apiConfig.has("request_payload") && apiConfig.get("request_payload") instanceof JSONObject) {
					JSONObject request_payload = new JSONObject(replacedString(
							apiConfig.getJSONObject("request_payload").toString(), ticketProperties, module));
					String type = request_payload.has("type") ? request_payload.get("type").toString() : "";
					String postData = request_payload.has("data") ? request_payload.get("data").toString() : "";
					// raw_json sets a JSON content type. For any type, content starts as data's
					// string form.
					if (type.equals("raw_json")) {
						connectionDetails.put("Content-Type", "application/json;charset=UTF-8");
					}
					connectionDetails.put("content", postData);
					// form_encode rebuilds the content from data's keys, and each pair gets a
					// leading &. For example, {"a":"1","b":"x y"} becomes &a=1&b=x+y.
					if (type.equals("form_encode")) {
						String content = "";
						urlParamItr = request_payload.getJSONObject("data").keys();
						i = 0;
						while (urlParamItr.hasNext()) {
							String key = urlParamItr.next();
							String value = request_payload.getJSONObject("data").get(key).toString();
							content = content + "&" + key + "=" + URLEncoder.encode(value, "UTF-8");
						}
						connectionDetails.put("content", content);
					}
				}
               // is_override sends all field values as a JSON body, replacing any stored payload.
               // Being inside the method check, it applies only to POST, PUT and PATCH.
               if (fieldValues != null && fieldValues.optBoolean("is_override", false)) {
                    connectionDetails.put("content", fieldValues.toString());
                    connectionDetails.put("Content-Type", "application/json;charset=UTF-8");
                }
            }
			// Captured before authorization is added, so the request text stored in the audit row
			// does not include the authorization value.
			requestDetails = connectionDetails.toString();
			// auth_mechanism is required. getString throws when it is missing, which lands in the
			// outer catch and gives the error marker.
			String authMechanism = auth_details.getString("auth_mechanism");
			if (authMechanism.equalsIgnoreCase("Basic")) {
				String userName = auth_details.getString("username");
				String passWord = auth_details.getString("password");
				String userpassword = userName + ":" + passWord;
				// getBytes uses the platform charset. For example, "u:p" encodes to dTpw, giving
				// the header "Basic dTpw".
				String encodedAuthorization = Base64.getEncoder().encodeToString(userpassword.getBytes());
				String authorizationData = "Basic " + encodedAuthorization;
				connectionDetails.put("authorization", authorizationData);
			} else if (authMechanism.equalsIgnoreCase("Zoho-oauthtoken")) {
				String accessToken = auth_details.getString("accessToken");
				String authorizationData = "Zoho-oauthtoken " + accessToken;
				connectionDetails.put("authorization", authorizationData);
			} else {
				logger.log(Level.FINE, "Auth mechanism other than 'Basic' and 'Zoho-oauthtoken' yet to be handled");
			}
			// Relative URLs are not sent. resultJson stays empty, and only the audit row is
			// written.
			if (url.startsWith("/")) {
				logger.log(Level.FINE, "url.startsWith('/') yet to be handled");
            } else {
                // PATCH goes through an HttpClient response object; every other method goes
                // through HttpURLConnection.
                final boolean isPatch = "PATCH".equalsIgnoreCase((String) connectionDetails.get("requestType"));
                try {
                	if(isPatch) {
                		CloseableHttpResponse httpResponse = CommonUtil.getInstance().getResponseAsHttpConnection(connectionDetails,
                				isHttps);
                		try {
                			int responseCode = httpResponse.getStatusLine().getStatusCode();
                			String responseMessage = httpResponse.getStatusLine().getReasonPhrase();
                			HttpEntity entity = httpResponse.getEntity();
                			// Reads the whole body as text using the entity's declared charset.
                			String responseData = EntityUtils.toString(entity);
                			Header contentEncoding = entity.getContentEncoding();
                			String encoding = contentEncoding != null ? contentEncoding.getValue() : null;
                			processResponseData(resultJson, responseData, responseCode, responseMessage,
                					entity.getContentType(), encoding);
                			// The entity is consumed before the response is closed in finally, so
                			// the connection can be released.
                			EntityUtils.consume(entity);
                		} finally {
                			httpResponse.close();
                		}
                	}else {
                		HttpURLConnection connection = CommonUtil.getInstance().getResponseAsConnection(connectionDetails,
                				isHttps);
                		try {
                			// The body is read through the CommonUtil helper before the status and
                			// headers are taken from the same connection.
                			String responseData = CommonUtil.getInstance().getResponseFromConnection(connection);
                			String responseMessage = connection.getResponseMessage();
                			int responseCode = connection.getResponseCode();
                			String contentEncodingType = connection.getContentEncoding();
                			String contentType = connection.getContentType();
                			// The plain connection's content type is wrapped in a minimal Header,
                			// so processResponseData takes one form for both paths.
                			processResponseData(resultJson, responseData, responseCode, responseMessage, new Header() {
								
								@Override
								public HeaderElement[] getElements() {
									return new HeaderElement[0];
								}
								
								@Override
								public String getValue() {
									return contentType;
								}
								
								@Override
								public String getName() {
									return "Content-Type";
								}
							}, contentEncodingType);
                		} finally {
                			// Disconnect runs in finally, so it happens whether or not parsing the
                			// reply succeeds.
                			if (connection != null) {
                				connection.disconnect();
                			}
                		}
                	}
                	
                } catch (Exception e) {
                	// Send errors are printed and marked with the internal-error marker. resultJson
                	// then has no "data", so the token check below does not match.
                	resultJson.put("message", "InternalServerErrorInSDP");
                	e.printStackTrace();
                }
				
				// Site24x7 token errors: fetch a new access token, store it for both actions and retry
				if((getActionName(actionID).equals("Get Available credits") || getActionName(actionID).equals("send_sms")) && getServiceDetails(getServiceID(actionID)).getString("name").equalsIgnoreCase("Site24x7")) {
					// The retry runs only on the first attempt, when tokenRetry is unset, and only
					// when the reply's data is an object with an error_code equal to one of the
					// two listed codes. Data that is text or has no error_code leaves the result
					// as it is.
					if(tokenRetry.get() == null && resultJson.has("data") && resultJson.get("data") instanceof JSONObject && resultJson.getJSONObject("data").has("error_code") && (resultJson.getJSONObject("data").getInt("error_code") == 1120 || resultJson.getJSONObject("data").getInt("error_code") == 1102)) {
						// Fetches a new token by running the service's getAccessToken action with
						// no field values and no module. That nested call reaches this same check,
						// but its action name matches neither name, so it does not retry.
						JSONObject responseJSON = executeAction(getActionID("getAccessToken",getServiceID(actionID)), null, null,
								null, userID);
						if(responseJSON.has("data") && responseJSON.getJSONObject("data").has("access_token")) {
							String accessToken = responseJSON.getJSONObject("data").getString("access_token");

							// The new token goes into the auth_details of this action's
							// request_configs, with encrypt_me pointing at it. Every other section
							// is removed, so the save rewrites only the access token entry, stored
							// encrypted.
							Long getCreditID = getActionID("Get Available credits",serviceID);
							JSONObject getCredit = actionDetails.getJSONObject("request_configs");
							JSONObject authDetails = getCredit.getJSONObject("auth_details");
							authDetails.put("accessToken", accessToken);
							getCredit.put("auth_details", authDetails);
							getCredit.put("encrypt_me", new JSONArray().put("auth_details.accessToken"));
							getCredit.remove("url_params");
							getCredit.remove("request_params");
							getCredit.remove("request_headers");
							getCredit.remove("response_format");
							getCredit.remove("request_payload");
							getInstance().saveServiceActionReqConfigDetails(getCreditID, getCredit);

							// The same auth details, holding the new token, are stored for the
							// second action, so both actions use the fresh token.
							Long sendSMSID = getInstance().getActionID("send_sms",serviceID);
							JSONObject sendSMS = actionDetails.getJSONObject("request_configs");
							sendSMS.put("auth_details", authDetails);
							sendSMS.put("encrypt_me", new JSONArray().put("auth_details.accessToken"));
							sendSMS.remove("url_params");
							sendSMS.remove("request_params");
							sendSMS.remove("request_headers");
							sendSMS.remove("response_format");
							sendSMS.remove("request_payload");
							getInstance().saveServiceActionReqConfigDetails(sendSMSID, sendSMS);
							// This runs the original action again once with its original arguments
							// after the token is stored.
							tokenRetry.set(Boolean.TRUE);
							// tokenRetry is set across the nested call so its own token check is
							// skipped. It is cleared in finally even if the call throws, so later
							// calls on this thread can retry again.
							try {
								// The nested call writes its own audit row, and this call writes
								// another afterwards holding the retried result.
								resultJson = getInstance().executeAction(actionID, fieldValues, module, moduleID, userID);
							} finally {
								tokenRetry.remove();
							}
						}
						
					}
				}
			}
		} catch (Exception e) {
			// Any failure outside the send block, e.g. a missing url or auth_mechanism, ends up
			// here with the internal-error marker.
			logger.log(Level.SEVERE, "Exception while executing action with ID [{0}] : {1}",
					new Object[] { actionID, e.getMessage() });
			resultJson.put("message", "InternalServerErrorInSDP");
			e.printStackTrace();
		}
		try {
			// The audit row is attempted for every outcome, including errors.
			Date date = new Date();
			String responseData = resultJson.toString();
			JSONObject historyObject = new JSONObject();
			historyObject.put("moduleID", moduleID);
			historyObject.put("module", module);
			historyObject.put("timeStamp", date.getTime());
			historyObject.put("userId", userID);
			historyObject.put("serviceActionId", actionID);
			historyObject.put("requestData", requestDetails);
			historyObject.put("responseData", responseData);
			addServiceIntegrationAuditDetails(historyObject);
		} catch (Exception e) {
			logger.log(Level.SEVERE,
					"Exception while adding entries to the table SERVICEINTEGAUDIT for action with ID [{0}] : {1}",
					new Object[] { actionID, e.getMessage() });
			// put with a null userID removes the key, so addServiceIntegrationAuditDetails always
			// throws for calls without a user. Only calls that have a user print the stack trace.
			if (userID != null) {
				e.printStackTrace();
			}
		}
		return resultJson;
	}

	
	/**
	 * Returns every SERVICEID in the order the query returns them, as a raw list of the column
	 * values.
	 */
	public ArrayList getAllServiceIDs() throws Exception
	{
		ArrayList allServiceIDs = new ArrayList();
		SelectQueryImpl sq = new SelectQueryImpl(new Table("Services"));
		sq.addSelectColumn(Column.getColumn("Services", "SERVICEID"));
		DataObject dObj = DataAccessUtil.getInstance().get(sq);
		Iterator iter = dObj.getRows("Services");
		while(iter.hasNext())
		{
			Row row = (Row) iter.next();
			allServiceIDs.add(row.get("SERVICEID"));
		}
		return allServiceIDs;
	}


	/**
	 * Resolves the name through the cached name map. An unknown name passes null on and yields an
	 * empty object.
	 */
	public JSONObject getServiceDetails(String serviceName) throws Exception {
		return getServiceDetails(getServiceID(serviceName));
	}

	
	/**
	 * Returns an empty object when no row matches. Errors are logged and rethrown.
	 */
	public JSONObject getServiceDetails(Long serviceID) throws Exception {
		JSONObject serviceDetails = new JSONObject();
		try {
			Criteria crit = new Criteria(Column.getColumn("Services", "SERVICEID"), serviceID, QueryConstants.EQUAL);
			DataObject dObj = DBUtilities.getInstance().getRows("Services", crit);
			if (dObj.containsTable("Services")) {
				Row row = dObj.getRow("Services");
				serviceDetails.put("id", row.get("SERVICEID"));
				serviceDetails.put("name", row.get("SERVICENAME"));
				serviceDetails.put("description", row.get("DESCRIPTION"));
				// The stored text is parsed into an object. A null configuration is put as null,
				// which removes the key from the result.
				JSONObject configuration = (row.get("CONFIGURATION") != null)
						? new JSONObject(row.get("CONFIGURATION").toString())
						: null;
				serviceDetails.put("configuration", configuration);
				serviceDetails.put("isEnabled", row.get("ISENABLED"));

			}
			return serviceDetails;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while fetching details for service with ID [{0}] : {1}",
					new Object[] { serviceID, e.getMessage() });
			e.printStackTrace();
			throw e;
		}
	}

	
	/**
	 * Inner join, so a service with no actions gives an empty list.
	 */
	public ArrayList getAllActionIDsInAService(Long serviceID) throws Exception
	{
		ArrayList<Long> allActionIDs = new ArrayList<Long>();
		SelectQueryImpl sq = new SelectQueryImpl(new Table("Services"));
		String[] joinCol1 = {"SERVICEID"};
		String[] joinCol2 = {"SERVICEID"};
		Join join1 = new Join("Services", "ServiceAction", joinCol1, joinCol2, Join.INNER_JOIN);
		sq.addJoin(join1);
		Criteria crit = new Criteria(Column.getColumn("Services", "SERVICEID"), serviceID, QueryConstants.EQUAL);
		sq.setCriteria(crit);
		sq.addSelectColumn(Column.getColumn("ServiceAction", "SERVICEACTIONID"));
		DataObject dObj = DataAccessUtil.getInstance().get(sq);
		Iterator iter = dObj.getRows("ServiceAction");
		while(iter.hasNext())
		{
			Row row = (Row)iter.next();
			allActionIDs.add((Long)row.get("SERVICEACTIONID"));
		}
		return allActionIDs;
	}

	/**
	 * Searches the cached services list, built by getAllServicesData, for the action with this ID.
	 * Returns the first match or null. Services without actions are logged and skipped.
	 */
	public JSONObject getFullActionDetails(Long actionID) throws Exception {
		JSONArray integration_details = getIntegrationServicesDetails();
		int integrationDetailsLength = integration_details.length();
		for (int i = 0; i < integrationDetailsLength; i++) {
			JSONObject integration = integration_details.getJSONObject(i);
			JSONArray actions = integration.optJSONArray("actions");
			if (actions != null && !actions.isEmpty()) {
				int actionsLength = actions.length();
				for (int j = 0; j < actionsLength; j++) {
					// getLong == actionID unboxes actionID, so actionID must not be null.
					if (actions.getJSONObject(j).getLong("id") == actionID) {
						return actions.getJSONObject(j);
					}
				}
			} else {
				logger.log(Level.INFO, "actions not available for the service");
			}
		}
		return null;
	}

	/**
	 * Both names are matched without case. Returns {service, action} for the first match, or null.
	 */
	public JSONObject getActionFromIntegrationServicesDetails(String serviceName, String actionName) throws Exception {
		
		JSONArray integrationDetails = getIntegrationServicesDetails();
		int integrationDetailsLength = integrationDetails.length();
		
		for(int i = 0 ; i < integrationDetailsLength; i++) {
			
			JSONObject integration = integrationDetails.getJSONObject(i);
			String intName = integration.getString("name");
			if(intName.equalsIgnoreCase(serviceName)) {
				
				JSONArray actions = integration.getJSONArray("actions");
				int actionsLength = actions.length();
				for(int j=0; j<actionsLength; j++) {
				
					if(actions.getJSONObject(j).getString("name").equalsIgnoreCase(actionName)) {
						
						return new JSONObject()
								.put("service", integration)
								.put("action", actions.getJSONObject(j));
					}
				}
			}	
		}		
		return null;
	}

	
	
	/**
	 * Keeps encrypted values, decrypted, in the result.
	 */
	private Object getJSONForServiceActionReqConfig(Iterator itr) throws Exception{
		return getJSONForServiceActionReqConfig(itr,false);
	}

	
	/**
	 * Turns the config rows of one section back into key-to-value pairs. Encrypted values are
	 * decrypted, unless removeEncryptedValues is set, in which case those keys are left out. Some
	 * keys are rebuilt as richer values: asset_state becomes the state's partial entity data,
	 * sync_to becomes {name, id}, and three flags become booleans. A section with no usable rows
	 * returns JSONObject.NULL, which callers store as a JSON null.
	 */
	private Object getJSONForServiceActionReqConfig(Iterator itr,boolean removeEncryptedValues) throws Exception{
		JSONObject jsonObject = new JSONObject();
		while(itr.hasNext()){
			Row row = (Row) itr.next();
			Boolean isEncrypted = (Boolean) row.get("IS_ENCRYPTED");
			String paramValue = (String) row.get("PARAM_VALUE");
			// isEncrypted is unboxed, so a row with a null IS_ENCRYPTED throws.
			if(isEncrypted && !removeEncryptedValues){
				paramValue = getDecryptedValue(paramValue);
				jsonObject.put((String)row.get("PARAM_KEY"), paramValue);
			}
			else if(!isEncrypted) {
				jsonObject.put((String)row.get("PARAM_KEY"), paramValue);
			}
			// The stored value is JSON text such as {"id":5}. If the entity lookup fails, only the
			// id is kept.
			if("asset_state".equals(row.get("PARAM_KEY"))){
				Long assetStateID = new JSONObject(paramValue).getLong("id");
				JSONObject assetState = new JSONObject().put("id", assetStateID);
				try{
					assetState = APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("asset_state"), assetStateID);
				}catch(Exception e){
					logger.log(Level.SEVERE,"Exception while fetching asset state details for ID [{0}] : {1}",new Object[]{assetStateID, e.getMessage()});
					e.printStackTrace();
				}
				jsonObject.put((String)row.get("PARAM_KEY"), assetState); 
			}else if("sync_to".equals(row.get("PARAM_KEY"))){
				String categoryName = new JSONObject(paramValue).getString("name");
				Long categoryID = CustomModuleUtil.getCategoryId(categoryName);
				JSONObject jObj = new JSONObject();
				jObj.put("name", categoryName);
				jObj.put("id", categoryID);
				jsonObject.put((String)row.get("PARAM_KEY"), jObj);
			}else if("delete_instance".equals(row.get("PARAM_KEY")) || "add_attribute_if_not_exists".equals(row.get("PARAM_KEY")) || "enable_debug_prints".equals(row.get("PARAM_KEY"))){
				// Boolean.parseBoolean gives true only for "true", ignoring case, e.g. "TRUE"
				// becomes true and "yes" becomes false.
				if(paramValue instanceof String){
					jsonObject.put((String)row.get("PARAM_KEY"), Boolean.parseBoolean(paramValue));
				}
			}
		}
		// An empty section reads as JSON null, so the API shows null instead of {}.
		if(jsonObject.length() == 0){
			return JSONObject.NULL;
		}
		return jsonObject;
	}

	
	/**
	 * Returns null when there is no payload data or the query fails; the failure is logged and
	 * printed.
	 */
	public String getServiceRequestData(Long actionID){
		String data = null;
		try{
			Criteria crit =new Criteria(Column.getColumn("ServiceRequestData","SERVICEACTIONID"), actionID, QueryConstants.EQUAL);
			data = (String) DBUtilities.getInstance().getResultObject("ServiceRequestData", crit, "DATA");
		}catch (Exception e) {
			logger.log(Level.SEVERE,"Exception while fetching request data for action with ID [{0}] : {1}",new Object[]{actionID, e.getMessage()});
			e.printStackTrace();
		}
		return data;
	}

	
	/**
	 * Returns [] when there are no matching rows or on error. Each element has id, label,
	 * default_value and type.
	 */
	public JSONArray getServiceActionFields(Long actionID, Boolean isResponseField) {
		JSONArray fieldDetails = new JSONArray();
		try {
			Criteria crit = new Criteria(Column.getColumn("ServiceActionFields","SERVICEACTIONID"), actionID, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ServiceActionFields","ISRESPONSEFIELD"), isResponseField, QueryConstants.EQUAL));
			DataObject dObj = DBUtilities.getInstance().getRows("ServiceActionFields",crit);
			
			if(dObj.containsTable("ServiceActionFields")){
				Iterator itr = dObj.getRows("ServiceActionFields");
				while(itr.hasNext()){
					JSONObject fieldObject = new JSONObject();
					Row integrationFieldRow = (Row) itr.next();
					fieldObject.put( "id" , integrationFieldRow.get("SERVICEACTIONFIELDID") );
					fieldObject.put( "label" , integrationFieldRow.get("FIELDLABEL") );
					fieldObject.put( "default_value" , integrationFieldRow.get("DEFAULTVALUE") );
					fieldObject.put( "type" , integrationFieldRow.get("FIELDTYPE") );
					fieldDetails.put(fieldObject);
				}
			}
		}catch (Exception e) {
			logger.log(Level.SEVERE,"Exception while fetching fields for action with ID [{0}], isResponseField - [{1}] : {2}",new Object[]{actionID, isResponseField, e.getMessage()});
			e.printStackTrace();
		}
		return fieldDetails;
	}

	
	public JSONObject getServiceActionReqConfigDetails(Long actionID) {
		return  getServiceActionReqConfigDetails(actionID,false);
	}

	
	/**
	 * Reads all config rows of the action once, then filters them in memory by section.
	 * auth_details also takes rows stored under AuthDetails_Encrypt. Sections with no rows, and
	 * empty request_fields, become JSON null. Errors are logged, and whatever was built so far is
	 * returned.
	 */
	public JSONObject getServiceActionReqConfigDetails(Long actionID ,boolean removeEncryptedValues) {
		JSONObject outputJson = new JSONObject();
		try {
			Criteria crit =new Criteria(Column.getColumn("ServiceActionConfig","SERVICEACTIONID"), actionID, QueryConstants.EQUAL);
			DataObject dObj = DBUtilities.getInstance().getRows("ServiceActionConfig",crit);
			
			Criteria urlParams = new Criteria(Column.getColumn("ServiceActionConfig","PARAM_TYPE"), "url_params", QueryConstants.EQUAL);
			Iterator itr1 = dObj.getRows("ServiceActionConfig", urlParams);
			outputJson.put("url_params", getJSONForServiceActionReqConfig(itr1,removeEncryptedValues));
			
			Criteria requestHeaders = new Criteria(Column.getColumn("ServiceActionConfig","PARAM_TYPE"), "request_headers", QueryConstants.EQUAL);
			Iterator itr2 = dObj.getRows("ServiceActionConfig", requestHeaders);
			outputJson.put("request_headers", getJSONForServiceActionReqConfig(itr2,removeEncryptedValues));
			
			Criteria requestParams = new Criteria(Column.getColumn("ServiceActionConfig","PARAM_TYPE"), "request_params", QueryConstants.EQUAL);
			Iterator itr3 = dObj.getRows("ServiceActionConfig", requestParams);
			outputJson.put("request_params", getJSONForServiceActionReqConfig(itr3,removeEncryptedValues));

			Criteria authDetailsCrit = new Criteria(Column.getColumn("ServiceActionConfig","PARAM_TYPE"), "auth_details", QueryConstants.EQUAL);
			// Rows under either section name are merged into one auth_details object. If both hold
			// the same key, the row read last wins.
			Criteria authDetails_Encrypt = new Criteria(Column.getColumn("ServiceActionConfig","PARAM_TYPE"), "AuthDetails_Encrypt", QueryConstants.EQUAL);
			Criteria bindAll = authDetailsCrit.or(authDetails_Encrypt);
			Iterator itr4 = dObj.getRows("ServiceActionConfig", bindAll);
			outputJson.put("auth_details", getJSONForServiceActionReqConfig(itr4,removeEncryptedValues));

			Criteria response_format = new Criteria(Column.getColumn("ServiceActionConfig","PARAM_TYPE"), "response_format", QueryConstants.EQUAL);
			if(response_format !=null) {
				Iterator itr5 = dObj.getRows("ServiceActionConfig", response_format);
				outputJson.put("response_format", getJSONForServiceActionReqConfig(itr5,removeEncryptedValues));
			}
			
			Criteria payloadParams = new Criteria(Column.getColumn("ServiceActionConfig","PARAM_TYPE"), "payload_params", QueryConstants.EQUAL);
			// request_payload exists only when a payload_params row exists, and that row supplies
			// the payload type.
			Row row = dObj.getRow("ServiceActionConfig", payloadParams);
			JSONObject request_payload = new JSONObject();
			if(row != null){
				String serviceRequestData = getServiceRequestData(actionID);
				if(serviceRequestData == null) {
					serviceRequestData = "{}";
				}
				try{
					// The stored data is parsed as a JSON object when it can be; otherwise it is
					// kept as text, e.g. data "a=1" stays a string.
					request_payload.put("data", new JSONObject(serviceRequestData));
				}catch (Exception e) {
					request_payload.put("data", serviceRequestData);
				}
				request_payload.put("type", row.get("PARAM_VALUE"));
				outputJson.put("request_payload", request_payload);
			}
			else{
				outputJson.put("request_payload", JSONObject.NULL);
			}
			// Only request fields here; response fields are added by getServiceActionDetails.
			JSONArray reqFields = getServiceActionFields(actionID, false);
			if(reqFields.length() == 0){
				outputJson.put("request_fields", JSONObject.NULL);
			}
			else{
				outputJson.put("request_fields", reqFields);
			}
		}catch(Exception e) {
			logger.log(Level.SEVERE,"Exception while fetching request_configs for action with ID [{0}] : {1}",new Object[]{actionID, e.getMessage()});
			e.printStackTrace();
		}
		
		return outputJson;
	}

	
	/**
	 * Starts as an empty string, which is what comes back if the query throws. A null result is
	 * turned into JSON null by getServiceActionDetails.
	 */
	public String getResponseScript(Long actionID){
		String script = "";
		try{
			Criteria crit =new Criteria(Column.getColumn("ServiceResponseScript","SERVICEACTIONID"), actionID, QueryConstants.EQUAL);
			script = (String) DBUtilities.getInstance().getResultObject("ServiceResponseScript", crit, "SCRIPT");
		}catch(Exception e) {
			logger.log(Level.SEVERE,"Exception while fetching response_script for action with ID [{0}] : {1}",new Object[]{actionID, e.getMessage()});
			e.printStackTrace();
		}
		return script;
	}

	
	
	
	public JSONObject getServiceActionDetails(Long actionID) throws Exception {
		return getServiceActionDetails(actionID, false);
	}

	
	/**
	 * Assembles the action as the API shows it: id, name, isEnabled, description, request_configs,
	 * and response_configs with fields and script. Unlike most readers here, it rethrows errors
	 * after logging.
	 */
	public JSONObject getServiceActionDetails(Long actionID, boolean removeEncryptedValues) throws Exception{
		logger.log(Level.FINE,"Fetch action with ID [{0}]",new Object[]{actionID});
		JSONObject actionDetails = new JSONObject();
		try{
			Criteria crit =new Criteria(Column.getColumn("ServiceAction","SERVICEACTIONID"), actionID, QueryConstants.EQUAL);
			DataObject dObj = DBUtilities.getInstance().getRows("ServiceAction",crit);
			// getRow gives null for an unknown ID, so the next line throws, and the error is
			// rethrown.
			Row row = dObj.getRow("ServiceAction");
			
			actionDetails.put("id", row.get("SERVICEACTIONID"));
			actionDetails.put("name", row.get("ACTIONNAME"));
			actionDetails.put("isEnabled", row.get("ISENABLED"));
			Object desc = row.get("DESCRIPTION");
			// An empty description is shown as JSON null; a null one stays null, and put then
			// removes the key.
			desc = desc != null && desc.toString().isEmpty() ? JSONObject.NULL : desc;
			actionDetails.put("description", desc);
			actionDetails.put("request_configs", getServiceActionReqConfigDetails(actionID,removeEncryptedValues));
			
			JSONObject response_configs = new JSONObject();
			JSONArray resFields = getServiceActionFields(actionID, Boolean.TRUE);
			if(resFields.length() == 0){
				response_configs.put("response_fields", JSONObject.NULL);
			}
			else{
				response_configs.put("response_fields", resFields);
			}
			
			String script = getResponseScript(actionID); 
			response_configs.put("response_script", script ==null ? JSONObject.NULL :script);
			actionDetails.put("response_configs", response_configs);
			
		}catch (Exception e) {
			logger.log(Level.SEVERE,"Exception while fetching action with ID [{0}] : {1}",new Object[]{actionID, e.getMessage()});
			e.printStackTrace();	
			throw e;
		}
		return actionDetails;
	}

	
	public JSONObject getFullServiceData(Long serviceID) throws Exception {
		return getFullServiceData(serviceID, false);
	}

	
	/**
	 * Starts from the service row, then adds values held outside it: global config flags listed
	 * under the configuration's globalConfig, MSP adjustments, support-group mapping for one chat
	 * service, module flags for one calendar service, and finally every action with its details.
	 */
	public JSONObject getFullServiceData(Long serviceID, boolean removeEncryptedValues) throws Exception{
		
		logger.log(Level.FINE,"Fetch service with ID [{0}]",new Object[]{serviceID});
		JSONObject integrations = getServiceDetails(serviceID);
		// For one named service, the enabled flag comes from a global config value instead of the
		// row.
		if(serviceID!=null && integrations.getString("name").equals("Site24x7 Integration")) {
			integrations.put("isEnabled", Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("SITE24X7_TECH_MENU", "SITE24X7")));
		}
		try{
			// Each globalConfig entry {parameter, category} names a global config value that is
			// copied to the top level of the service under the parameter name.
			if(integrations.has("configuration") && integrations.getJSONObject("configuration").has("globalConfig")){
				JSONArray globalConfig = integrations.getJSONObject("configuration").getJSONArray("globalConfig");
				// The loop runs backwards, so if two entries share a parameter, the earlier entry
				// is written last and wins.
				for(int i =globalConfig.length()-1;i>-1;i--){
					JSONObject fetchConfig = globalConfig.getJSONObject(i);
					String value = GlobalConfigUtil.getInstance().getGlobalConfigValue(fetchConfig.getString("parameter"),fetchConfig.getString("category"));
					// UEM_product keeps its text, with a default name when no value is stored.
					if("UEM_product".equals(fetchConfig.getString("parameter"))){
						if(value != null){
							integrations.put(fetchConfig.getString("parameter"), value);
						}
						else{
							integrations.put(fetchConfig.getString("parameter"), "Endpoint Central");
						}
						continue;
					}
					// Boolean.valueOf gives true only for "true" ignoring case, so a missing value
					// becomes false.
					integrations.put(fetchConfig.getString("parameter"), Boolean.valueOf(value));
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		// Under an MSP license the JSON is adjusted in place by the MSP helper.
		if(ServiceDeskUtil.isMSPLicense()) {
			MSPFactory.getMSPDeskUtil().modifyIntegrationJSONForMSP(integrations.getString("name"), serviceID, integrations);
		}
		
		// For this service, the support-group mapping from the bridge is added to the
		// configuration, and an empty teams object is dropped.
		if(integrations.getString("name").equals("msTeams") && integrations.has("configuration")) {
			JSONObject config = integrations.getJSONObject("configuration");
			AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
			JSONArray supportGroups = sdpBridge.getSupportGroupsMapping("msTeams");
			if(supportGroups != null) {
				config.put("supportGroups", supportGroups);
			}
			if(config.has("teams")) {
				JSONObject teams = config.getJSONObject("teams");
				// An empty teams object is removed rather than shown as {}.
				if(teams.isEmpty()) {
					config.remove("teams");
				}
			}
			integrations.put("configuration", config);
		}
		
		// For this service, module-enabled flags are added to the configuration for the client to
		// read.
		if(integrations.getString("name").equals("msCalendar") && integrations.has("configuration")) {
			JSONObject config = integrations.getJSONObject("configuration");
			ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
			config.put("isChangeModuleEnabled",sdUtil.isModuleEnabled("ChangeModule"));
			config.put("isReleaseModuleEnabled",sdUtil.isModuleEnabled("ChangeModule"));
			integrations.put("configuration", config);
		}
		
		// Every action is read with its own queries, so building a service costs several queries
		// per action.
		ArrayList allActionIDs = getAllActionIDsInAService(serviceID);
		Iterator iter = allActionIDs.iterator();
		JSONArray allActions = new JSONArray();
		while(iter.hasNext()){
			Long actionID = (Long)iter.next();
			JSONObject action_details = getServiceActionDetails(actionID,removeEncryptedValues);
			allActions.put(action_details);
		}
		integrations.put("actions", allActions);
		return integrations;
	}

	
	public JSONArray getAllServicesData() throws Exception{
		return getAllServicesData(false);
	}

	
	/**
	 * Builds the full data of every service, one getFullServiceData call per ID, in query order.
	 */
	public JSONArray getAllServicesData(boolean removeEncryptedValues) throws Exception {
		logger.log(Level.FINE,"Fetch all services");
		JSONArray integrations = new JSONArray();
		ArrayList allServiceIDs = getAllServiceIDs();
		Iterator iter = allServiceIDs.iterator();
		while(iter.hasNext()){
			Long serviceID = (Long)iter.next();
			JSONObject full_service_data = getFullServiceData(serviceID,removeEncryptedValues);
			integrations.put(full_service_data);
		}
		return integrations;
	}

	
	/**
	 * Returns false both for a missing service and on a query error.
	 */
	public Boolean hasService(Long serviceID) {
		try {
			Criteria crit =new Criteria(Column.getColumn("Services","SERVICEID"), serviceID, QueryConstants.EQUAL);
			DataObject dObj = DBUtilities.getInstance().getRows("Services",crit);
			return (dObj !=null && !dObj.isEmpty()) ? true : false;
		} 
		catch (Exception e) {
			logger.log(Level.SEVERE,"Exception while checking existence of service with ID [{0}] : {1}",new Object[]{serviceID, e.getMessage()});
			e.printStackTrace();
		}
		return false;
	}

	
	/**
	 * Deletes the service row; the name is read before the delete so the audit entry can still
	 * name it. Errors are rethrown.
	 */
	public void deleteService(Long serviceID) throws Exception{
		logger.log(Level.FINE,"Deleting service with ID [{0}]",new Object[]{serviceID});
		try {
			Criteria crit = new Criteria(Column.getColumn("Services","SERVICEID"), serviceID, QueryConstants.EQUAL);
			// Read from the cache, which still holds the service at this point.
			String serviceName = getIntegrationServiceName(serviceID);
			ResourcesUtil.getInstance().delete(crit);
			addHistory("delete", serviceName, serviceID);
		}catch (Exception e) {
			logger.log(Level.SEVERE,"Exception while deleting service with ID [{0}] : {1}",new Object[]{serviceID, e.getMessage()});
			e.printStackTrace();	
			throw e;
		}
	}

	
	
	public Boolean hasServiceAction(Long actionID) {
		try {
			Criteria crit =new Criteria(Column.getColumn("ServiceAction","SERVICEACTIONID"), actionID, QueryConstants.EQUAL);
			DataObject dObj = DBUtilities.getInstance().getRows("ServiceAction",crit);
			return (dObj !=null && !dObj.isEmpty()) ? true : false;
		} 
		catch (Exception e) {
			logger.log(Level.SEVERE,"Exception while checking existence of action with ID [{0}] : {1}",new Object[]{actionID, e.getMessage()});
			e.printStackTrace();
		}
		return false;
	}

	
	/**
	 * Unlike deleteService, errors are logged and printed but not rethrown, and no audit entry is
	 * written.
	 */
	public void deleteServiceAction(Long actionID) throws Exception{
		logger.log(Level.FINE,"Deleting action with ID [{0}]",new Object[]{actionID});
		try {
			Criteria crit = new Criteria(Column.getColumn("ServiceAction","SERVICEACTIONID"), actionID, QueryConstants.EQUAL);
			ResourcesUtil.getInstance().delete(crit);
		}
		catch (Exception e) {
			logger.log(Level.SEVERE,"Exception while deleting action with ID [{0}] : {1}",new Object[]{actionID, e.getMessage()});
			e.printStackTrace();
		}
	}

	/**
	 * Removes every field-data row stored for the service across all modules. Errors are logged
	 * only.
	 */
	public void deleteServiceActionFieldsData (Long serviceID) throws Exception{
		logger.log(Level.FINE,"Deleting deleteServiceActionFieldsData with ID [{0}]",new Object[]{serviceID});
		try {
			Criteria crit = new Criteria(Column.getColumn("ServiceActionFieldsData","SERVICEID"), serviceID, QueryConstants.EQUAL);
			ResourcesUtil.getInstance().delete(crit);
		}
		catch (Exception e) {
			logger.log(Level.SEVERE,"Exception while deleting deleteServiceActionFieldsData with ID [{0}] : {1}",new Object[]{serviceID, e.getMessage()});
			e.printStackTrace();
		}
	}

	
	/**
	 * Picks the services whose names are in the fixed list, in list order rather than cache order.
	 * Each name contributes at most its first match, and names with no service are skipped.
	 */
	public JSONArray getMEIntegrationServicesDetails() {
		
		JSONArray meServices = new JSONArray();
		JSONArray serviceDetails = getIntegrationServicesDetails();
		int len = serviceDetails.length();
		ArrayList meList = new ArrayList();
		meList.add("Mobile Device Manager Plus");
		meList.add("UEM Products");
		meList.add("Site24x7 Integration");
		meList.add("Key Manager Plus");
		meList.add("OpManager");
		meList.add("Password Manager Pro");
		meList.add("PAM360");
		meList.add("ADSelfService Plus");
		meList.add("ADManager Plus");
		meList.add("Eventlog Analyzer");
		meList.add("Applications Manager");
		for (Object meProduct : meList) {
			String productName = (String)meProduct;
			for(int j =0 ; j< len; j++) {
				JSONObject serviceDetail = serviceDetails.getJSONObject(j);
				String serviceName = serviceDetail.getString("name");
				if(serviceName.equals(productName)) {
					meServices.put(serviceDetail);
					break;
				}
			}
		}
		return meServices;
	}


	/**
	 * Cached under INTEGRATION_SERVICES together with the three table names. On a miss, all
	 * services are loaded and stored in reverse of their load order. If loading fails, the result
	 * can be null, which getIntegrationServiceID checks for.
	 */
	public JSONArray getIntegrationServicesDetails(){
		JSONArray serviceArray = (JSONArray) CacheUtil.getFromCache("INTEGRATION_SERVICES");
		try{
			// Built only on a cache miss; a cache hit returns the cached array as it is.
			if(serviceArray == null) {
				JSONArray allServicesData = getAllServicesData();
				serviceArray = new JSONArray();
				// Reverses the order returned by getAllServicesData.
				for(int i =allServicesData.length()-1;i>-1;i--){
					JSONObject serviceObject = allServicesData.getJSONObject(i);
					serviceArray.put(serviceObject);
				}
				ArrayList list = new ArrayList();
				list.add("Services");
				list.add("ServiceAction");
				list.add("ServiceActionConfig");
				// Tagged with the three tables it was built from.
				CacheUtil.addToCache("INTEGRATION_SERVICES", serviceArray,list);
			}
		}catch(Exception e){
			logger.log(Level.SEVERE,"Exception while getting service integration details");
			e.printStackTrace();
		}
		return serviceArray;
	}

	/**
	 * Reuses saveServiceDetails in update mode. The cached service object is sent back with the
	 * new configuration and without actions, so only the service row is rewritten, possibly with
	 * an audit entry. Errors are logged only.
	 */
	public void updateIntegrationServiceConfiguration(JSONObject serviceConfigObject, Long serviceID){
		JSONObject serviceObject = getIntegrationService(serviceID);
		// The object returned by getIntegrationService is changed in place by this removal and the
		// put below.
		serviceObject.remove("actions");
		serviceObject.put("configuration", serviceConfigObject);
		try {
			saveServiceDetails(serviceObject, serviceID);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while updating service integration details");
			e.printStackTrace();
		}
	}

	
	/**
	 * Does nothing when the name is not found, without error.
	 */
	public void updateIntegrationServiceConfiguration(JSONObject serviceConfigObject, String serviceName){
		Long serviceID =  getIntegrationServiceID(serviceName);
		if(serviceID != null) {
			updateIntegrationServiceConfiguration(serviceConfigObject, serviceID);
		}
	}

	
	/**
	 * Name matched without case, first match wins. Returns null when the list is null or nothing
	 * matches.
	 */
	public Long getIntegrationServiceID(String serviceName){
		JSONArray serviceArray = getIntegrationServicesDetails(); 
		for(int i =0; serviceArray != null && i < serviceArray.length(); i++) {
			JSONObject serviceObject = serviceArray.getJSONObject(i);
			if(serviceObject.getString("name").equalsIgnoreCase(serviceName)) {
				return serviceObject.getLong("id");
			}
		}
		return null;
	}

	
	public String getIntegrationServiceName(Long serviceID){
		JSONObject serviceObject = getIntegrationService(serviceID);
		return serviceObject != null ? serviceObject.getString("name") : null;
	}

	
	/**
	 * Finds the service whose configuration appKey equals the given key exactly.
	 */
	public String getIntegrationServiceName(String appKey){
		JSONArray serviceArray = getIntegrationServicesDetails();
		for(int i =0; i < serviceArray.length(); i++) {
			JSONObject serviceObject = serviceArray.getJSONObject(i);
			// Every service scanned before the match needs a configuration holding appKey, because
			// getJSONObject and getString throw otherwise.
			if(serviceObject.getJSONObject("configuration").getString("appKey").equals(appKey)) {
				return serviceObject.getString("name");
			}
		}
		return null;
	}

	
	/**
	 * Returns null for a null ID or no match. The comparison unboxes serviceID, which is safe only
	 * because of the null check above.
	 */
	public JSONObject getIntegrationService(Long serviceID){
		if(serviceID != null) {
			JSONArray serviceArray = getIntegrationServicesDetails(); 
			for(int i =0; i < serviceArray.length(); i++) {
				JSONObject serviceObject = serviceArray.getJSONObject(i);
				if(serviceObject.getLong("id") == serviceID) {
					return serviceObject;
				}
			}
		}
		return null;
	}

	
	/**
	 * Two cached lookups: name to ID, then ID to service.
	 */
	public JSONObject getIntegrationService(String serviceName){
		Long serviceID = getIntegrationServiceID(serviceName);
		return serviceID != null ? getIntegrationService(serviceID) : null;
	}

	public JSONObject getIntegrationServiceConfiguration(Long serviceID){
		String port = null;
		String server = null;
		String protocal = null;
		JSONObject serviceObj = getIntegrationService(serviceID);
		try {
			// Errors while reading or parsing the URL are printed, and the three values stay null.
			String url  = getBasicActionURL(serviceObj);
			if(url != null) {
				 URL conUrl = new URL(url); 
				 server = conUrl.getHost();
				 port = conUrl.getPort()+"";
				 protocal = conUrl.getProtocol();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		JSONObject config = new JSONObject();
		if(serviceObj != null && serviceObj.has("configuration") && serviceObj.getJSONObject("configuration") != null) {
			config = serviceObj.getJSONObject("configuration");
		}
		// Stored values win, so the URL only fills gaps.
		if(port != null && !(config.has("port"))) {
			config.put("port", port);
		}
		if(server != null && !(config.has("server"))) {
			config.put("server", server);
		}
		if(protocal != null && !(config.has("protocol"))) {
			config.put("protocol", protocal);
		}
		return config;
	}

	
	public JSONObject getIntegrationServiceConfiguration(String serviceName){
		Long serviceID = getIntegrationServiceID(serviceName);
		return serviceID != null ? getIntegrationServiceConfiguration(serviceID) : null;
	}

	
	/**
	 * getString throws when the configuration has no appID.
	 */
	public String getIntegrationServiceAppID(String serviceName){
		JSONObject serviceObject = getIntegrationService(serviceName);
		return serviceObject != null ? serviceObject.getJSONObject("configuration").getString("appID") : null;
	}

	
	/**
	 * put returns the same object, so the updated configuration is passed straight to the save.
	 */
	public void addAlert(String serviceName, String alert) {
		JSONObject configObject = getIntegrationServiceConfiguration(serviceName);
		updateIntegrationServiceConfiguration(configObject.put("alert", alert), serviceName);
	}

	
	/**
	 * Saves only when an alert exists, so an absent alert causes no write or audit entry.
	 */
	public void removeAlert(String serviceName) {
		JSONObject configObject = getIntegrationServiceConfiguration(serviceName);
		if(configObject.has("alert")) {
			configObject.remove("alert");
			updateIntegrationServiceConfiguration(configObject, serviceName);
		}
	}

	
	/**
	 * Always false for the ESM directory. Otherwise the cached name map is read with an exact
	 * name, and an unknown name gives false.
	 */
	public boolean isServiceEnabled(String serviceName) {
		if(MDHThreadLocal.isESMDirectory()) {
			return false;
		}
		JSONObject services = serviceEnableDO();
		return services.getJSONObject("nameMap").optBoolean(serviceName, false);
	}

	
	/**
	 * Builds nameMap (name to enabled) and idMap (ID as text to enabled) from one query, and
	 * caches them with the Services table. On error the result may be null.
	 */
	private JSONObject serviceEnableDO(){
		JSONObject services =(JSONObject)CacheUtil.getFromCache("INTEGRATION_ENABLE_DETAILS");
		try {
			if(services == null) {
				SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Services"));
				sql.addSelectColumn(Column.getColumn("Services", "SERVICENAME"));
				sql.addSelectColumn(Column.getColumn("Services", "ISENABLED"));
				sql.addSelectColumn(Column.getColumn("Services", "SERVICEID"));
				ArrayList list = new ArrayList();
				DataObject serviceDO = DataAccessUtil.getInstance().get(sql);
				Iterator iterator = serviceDO.getRows("Services");
				JSONObject serviceNameMap = new JSONObject();
				JSONObject serviceIDMap = new JSONObject();
				while(iterator.hasNext()) {
					Row row = (Row)iterator.next();
					// A null ISENABLED is put as null, which removes the key, so such a service
					// reads as disabled.
					serviceNameMap.put((String)row.get("SERVICENAME"), (Boolean)row.get("ISENABLED"));
					serviceIDMap.put(row.get("SERVICEID").toString(), (Boolean)row.get("ISENABLED"));
				}
				services = new JSONObject();
				services.put("nameMap", serviceNameMap);
				services.put("idMap", serviceIDMap);
				list.add("Services");
				CacheUtil.addToCache("INTEGRATION_ENABLE_DETAILS", services,list);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return services;
	}

	
	/**
	 * Temporarily switches the thread to the default helpdesk and to its first owner as user, so
	 * the user list API runs in that context. Returns {"more_than_one_user":"true"} when several
	 * users match, null when none match or on error, and otherwise the matched user with id and
	 * email_id. The match is also cached under USER_CONTACT, keyed by the mobile number.
	 */
	public JSONObject getUserDetails(String mobileNumber) throws Exception {
		Long currentUserID = MDHThreadLocal.getUserId();
		Long selectedPortalID = MDHThreadLocal.getHelpdesk();
		try {
			// The earlier helpdesk and user are saved above and put back in finally.
			MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
			CustomList<Long> ITHelpDeskOwner = MDHSettings.getInstance().getHelpdeskOwnerIds(MDHSettings.getInstance().getDefaultHelpdeskId());
			MDHThreadLocal.setUserId(ITHelpDeskOwner.get(0));
			JSONObject searchCriteria = new JSONObject().put("field", "mobile").put("value", mobileNumber).put("condition", "=");
			
			JSONArray fieldsRequired = new JSONArray().put("id").put("email_id");
			JSONObject list_info =new JSONObject();
			list_info.put("get_total_count",true);
			list_info.put("search_criteria",searchCriteria);
			list_info.put("fields_required",fieldsRequired);	
			APIResult result = SDPAPIUtil.invokeListAPICall("user", list_info, null, null,false,false).result;
			// get_total_count is requested, but the check uses the length of the returned list.
			if(result.getResultJSON(EntityOperation.GET).optJSONArray("users").length() > 1 ) {
			return new JSONObject().put("more_than_one_user", "true");
		}
		JSONObject userDetails = result.getResultJSON(EntityOperation.GET).optJSONArray("users").optJSONObject(0);
		if(userDetails == null) {
			return null;
		}
			ArrayList<String> list = new ArrayList<>();
			list.add("AaaContactInfo");
			list.add("SDUser");
			list.add("AaaUserContactInfo");
			// The cached map is merged, so earlier numbers stay cached beside the new one.
			JSONObject existingCache = (JSONObject) CacheUtil.getFromCache("USER_CONTACT");
			if(existingCache != null) {
				existingCache.put(mobileNumber, userDetails);
				CacheUtil.addToCache("USER_CONTACT", existingCache, list);
			} else {
				JSONObject userDetailsForCache = new JSONObject().put(mobileNumber, userDetails);
				CacheUtil.addToCache("USER_CONTACT", userDetailsForCache, list);
			}
		return userDetails;
		}
		catch(Exception e) {
			logger.log(Level.INFO,"Exception while fetching user details"+e.getLocalizedMessage());
			return null;
		}finally {
			MDHThreadLocal.setUserId(currentUserID);
			MDHThreadLocal.setHelpdeskId(selectedPortalID);
		}
	}

	
	/**
	 * Inserts one field-data row. Returns false when serviceID is null or the insert fails.
	 */
	public boolean saveFieldsData(Long serviceID, String module, String moduleID, String value) throws Exception {
		if(serviceID != null) {
			DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
			Row row = new Row("ServiceActionFieldsData");
			row.set("SERVICEID", serviceID);
			row.set("MODULE", module);
			row.set("MODULEID", moduleID);
			row.set("VALUE", value);
			dObj.addRow(row);
			try {
				ResourcesUtil.getInstance().add(dObj);
				return true;
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Exception while adding service action field data.");
				e.printStackTrace();
				return false;
			}
		}
		return false;
	}

	
	/**
	 * Overwrites VALUE for one row by its ID with a direct update query.
	 */
	public void updateFieldsData(Long fieldsDataID, String value) throws Exception{
		UpdateQuery updateQuery = new UpdateQueryImpl("ServiceActionFieldsData");
		updateQuery.setUpdateColumn("VALUE",value);
		Criteria crit = new Criteria(new Column("ServiceActionFieldsData", "SERVICEACTIONFIELDSDATAID"), fieldsDataID, QueryConstants.EQUAL);
		updateQuery.setCriteria(crit);
		ResourcesUtil.getInstance().update(updateQuery);
	}

	
	/**
	 * Upsert by service name, module and module ID: the existing row's VALUE is updated, or a new
	 * row is inserted. The lookup uses the cached field data.
	 */
	public void updateFieldsData(String serviceName, String module, String moduleID, String value) throws Exception {
		JSONObject fieldsData = getFieldsData(serviceName, module, moduleID);
		if(fieldsData != null) {
			Long fieldsDataID = fieldsData.getLong("fieldsDataID");
			updateFieldsData(fieldsDataID, value);
		} else {
			saveFieldsData(getIntegrationServiceID(serviceName), module, moduleID, value);
		}
	}

	
	/**
	 * Deletes one row by its ID; errors are logged only.
	 */
	public void deleteFieldsData(Long fieldsDataID){
		try {
			Criteria crit = new Criteria(new Column("ServiceActionFieldsData", "SERVICEACTIONFIELDSDATAID"), fieldsDataID, QueryConstants.EQUAL);
			ResourcesUtil.getInstance().delete(crit);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while deleting service action fields data with fieldsDataID [{0}] : {1}", new Object[]{fieldsDataID, e.getMessage()});
			e.printStackTrace();
		}
	}

	
	
	/**
	 * The service ID comes from the cached name map, compared exactly.
	 */
	public void deleteFieldsData(String serviceName, String module, String moduleID) throws Exception {
		deleteFieldsData(getServiceID(serviceName), module, moduleID);
	}

	
	/**
	 * Deletes the rows for one service, module and module ID. The log message reports the module
	 * ID.
	 */
	public void deleteFieldsData(Long serviceID, String module, String moduleID){
		try {
			Criteria crit = new Criteria(new Column("ServiceActionFieldsData", "SERVICEID"), serviceID, QueryConstants.EQUAL);
			crit = crit.and(new Criteria(new Column("ServiceActionFieldsData", "MODULE"), module, QueryConstants.EQUAL));
			crit = crit.and(new Criteria(new Column("ServiceActionFieldsData", "MODULEID"), moduleID, QueryConstants.EQUAL));
			ResourcesUtil.getInstance().delete(crit);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while deleting service action fields data with fieldsDataID [{0}] : {1}", new Object[]{moduleID, e.getMessage()});
			e.printStackTrace();
		}
	}

	
	/**
	 * Deletes every support_group row of the service whose stored value has key equal to value,
	 * one delete per matching module ID.
	 */
	public void deleteFieldsDataByValue(String serviceName, String key, String value) {
		Long serviceID = getIntegrationServiceID(serviceName);
		if(serviceID != null) {
			JSONArray fieldsDataArray =  getFieldsDataArray(serviceName, "support_group", key, value);
			for(int i=0; i<fieldsDataArray.length(); i++) {
				JSONObject fieldsDataObject = fieldsDataArray.getJSONObject(i);
				Long moduleID = fieldsDataObject.getLong("moduleID");
				deleteFieldsData(serviceID, "support_group", moduleID.toString());
			}
		}
	}

	
	/**
	 * Builds serviceName → module → moduleID → {value, fieldsDataID} and caches it with the
	 * ServiceActionFieldsData table. For example, a row with module support_group, moduleID 12 and
	 * VALUE {"team":"T1"} gives {"support_group":{"12":{"value":{"team":"T1"},"fieldsDataID":5}}}
	 * under the service name. VALUE must be JSON object text. A row that does not parse stops the
	 * build: the error is logged, and the partial result is returned without being cached.
	 */
	public JSONObject getAllFieldsData() {
		JSONObject fieldsData = (JSONObject) CacheUtil.getFromCache("SERVICE_ACTION_FIELDS_DATA");
		if(fieldsData == null) {
			fieldsData = new JSONObject();
			try {						
				ArrayList serviceIDs = getAllServiceIDs();
				for(int i =0; i < serviceIDs.size(); i++) {
					Long serviceID = (Long) serviceIDs.get(i);
					JSONObject services = getServiceDetails(serviceID);
					JSONObject serviceFieldData = new JSONObject();
					SelectQuery selectQuery = new SelectQueryImpl(new Table("ServiceActionFieldsData"));
					Column column = new Column("ServiceActionFieldsData", "*");
					selectQuery.setCriteria(new Criteria(new Column("ServiceActionFieldsData", "SERVICEID"), serviceID, QueryConstants.EQUAL));
					selectQuery.addSelectColumn(column);
					DataObject dObj = DBUtilities.getInstance().getRows(selectQuery);
					Iterator iter = dObj.getRows("ServiceActionFieldsData");
					while (iter.hasNext()) {
						Row row = (Row) iter.next();
						String module =  row.get("MODULE").toString();
						String moduleID = row.get("MODULEID").toString();
						// The stored text is parsed into an object, so values can be searched by
						// key below.
						JSONObject value = new JSONObject().put("value", new JSONObject(row.get("VALUE").toString()));
						value.put("fieldsDataID", new Long(row.get("SERVICEACTIONFIELDSDATAID").toString()));
						if(serviceFieldData.has(module)) {
							JSONObject moduleData = serviceFieldData.getJSONObject(module);
							moduleData.put(moduleID, value);
							serviceFieldData.put(module, moduleData);
						} else {
							serviceFieldData.put(module,	new JSONObject().put(moduleID, value));
						}
					}
					// Services with no rows are left out, so getFieldsData returns null for them.
					if(serviceFieldData.length() > 0) {
						fieldsData.put(services.getString("name"), serviceFieldData);
					}
				}
				// Cached with the one table it reads.
				ArrayList list = new ArrayList(1);
				list.add("ServiceActionFieldsData");
				CacheUtil.addToCache("SERVICE_ACTION_FIELDS_DATA", fieldsData, list);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Exception while fetching from SERVICEACTIONFIELDSDATA");
				e.printStackTrace();
			}
		} 
		
		return fieldsData;
	}

	
	/**
	 * null when the service has no field data.
	 */
	public JSONObject getFieldsData(String serviceName) {
		return getAllFieldsData().optJSONObject(serviceName);
	}

	
	public JSONObject getFieldsData(String serviceName, String module) {
		JSONObject serviceObject = getFieldsData(serviceName);
		if(serviceObject != null) {
			return serviceObject.optJSONObject(module);
		}
		return null;
	}

	
	/**
	 * null at any missing level. moduleID is used as text.
	 */
	public JSONObject getFieldsData(String serviceName, String module, String moduleID) {
		JSONObject moduleObject = getFieldsData(serviceName, module);
		if(moduleObject != null) {
			return moduleObject.optJSONObject(moduleID.toString());
		}
		return null;
	}

	
	/**
	 * Returns the first entry of the module whose value has key equal to value, or null. The order
	 * follows the object's keys.
	 */
	public JSONObject getFieldsData(String serviceName, String module, String key, String value) {
		JSONObject moduleObject = getFieldsData(serviceName, module);
		if(moduleObject != null) {
			Iterator i = moduleObject.keys();
			while(i.hasNext()) {
				String moduleID = i.next().toString();
				JSONObject moduleIDObject = moduleObject.getJSONObject(moduleID);
				JSONObject valueObject = moduleIDObject.getJSONObject("value");
				if(valueObject.has(key) && valueObject.getString(key).equals(value)) {
					// put adds moduleID to the entry taken from getAllFieldsData and returns that
					// entry. getString throws if the matched key holds a non-string value.
					return  moduleIDObject.put("moduleID", moduleID);
				}
			}
		}
		return null;
	}

   
	/**
	 * Same match as above but collects every matching entry, each with moduleID added.
	 */
	public JSONArray getFieldsDataArray(String serviceName, String module, String key, String value) {
		JSONObject moduleObject = getFieldsData(serviceName, module);
		JSONArray fieldsData = new JSONArray();
		if(moduleObject != null) {
			Iterator i = moduleObject.keys();
			while(i.hasNext()) {
				String moduleID = i.next().toString();
				JSONObject moduleIDObject = moduleObject.getJSONObject(moduleID);
				JSONObject valueObject = moduleIDObject.getJSONObject("value");
				if(valueObject.has(key) && valueObject.getString(key).equals(value)) {
					fieldsData.put(moduleIDObject.put("moduleID", moduleID));
				}
			}
		}
		return fieldsData;
	}

	
	/**
	 * Inverts field data per module. Each stored value's id, or each element when id is an array,
	 * becomes a key mapping to an array of entries {value, fieldsDataID, moduleId}. For example,
	 * moduleID 3 with {"id":"A"} and moduleID 4 with {"id":["A","B"]} give {"A":[entry3, entry4],
	 * "B":[entry4]}. Rows without an id are skipped. An empty cached object is rebuilt, not only a
	 * missing one.
	 */
	public JSONObject getReverseFieldData() {
		JSONObject fieldsData = (JSONObject) CacheUtil.getFromCache("REVERSE_SERVICE_ACTION_FIELDS_DATA");
		if(fieldsData == null  || fieldsData.length() == 0) {
			fieldsData = new JSONObject();
			try {						
				JSONArray services = getIntegrationServicesDetails();
				for(int i =0; i < services.length(); i++) {
					JSONObject service = services.getJSONObject(i);
					Long serviceID = service.getLong("id");
					JSONObject serviceFieldData = new JSONObject();
					SelectQuery selectQuery = new SelectQueryImpl(new Table("ServiceActionFieldsData"));
					Column column = new Column("ServiceActionFieldsData", "*");
					selectQuery.setCriteria(new Criteria(new Column("ServiceActionFieldsData", "SERVICEID"), serviceID, QueryConstants.EQUAL));
					selectQuery.addSelectColumn(column);
					DataObject dObj = DBUtilities.getInstance().getRows(selectQuery);
					Iterator iter = dObj.getRows("ServiceActionFieldsData");
					while (iter.hasNext()) {
						Row row = (Row) iter.next();
						String module =  row.get("MODULE").toString();
						String moduleID = row.get("MODULEID").toString();
						JSONObject value = new JSONObject().put("value", new JSONObject(row.get("VALUE").toString()));
						value.put("fieldsDataID", new Long(row.get("SERVICEACTIONFIELDSDATAID").toString()));
						value.put("moduleId", moduleID);
						Object tempBoo = value.getJSONObject("value").opt("id");
						// Rows whose value has no id cannot be indexed and are skipped.
						if(tempBoo == null) {
							continue;
						}
						JSONObject moduleValues = new JSONObject();
						JSONArray arrayOfIds;
						// Array ids must hold strings, because getString is used on each element.
						if(tempBoo instanceof JSONArray){
							arrayOfIds = value.getJSONObject("value").getJSONArray("id");
							for(int j=0; j<arrayOfIds.length(); j++) {
						    	// Each entry is wrapped as a one-element array parsed from its
						    	// text, so every key starts with its own copy of the entry.
						    	moduleValues.put(arrayOfIds.getString(j),new JSONArray("["+value.toString()+"]"));
						    }
						} else {
							moduleValues.put(tempBoo.toString(),new JSONArray("["+value.toString()+"]"));
						}
						if(serviceFieldData.has(module)) {
							JSONObject moduleData = serviceFieldData.getJSONObject(module);
							// Copies the module's top-level keys into a new object. The arrays
							// inside are the same objects, so appending to them also changes
							// moduleData.
							JSONObject mergedJSON = new JSONObject(moduleData, JSONObject.getNames(moduleData));
							for (String key : JSONObject.getNames(moduleValues)) {
								if(mergedJSON.has(key)) {
									mergedJSON.getJSONArray(key).put(moduleValues.getJSONArray(key).get(0));
								}
								else {
									mergedJSON.put(key, moduleValues.get(key));
								}
							}
							serviceFieldData.put(module, mergedJSON);
						} else {
							serviceFieldData.put(module,moduleValues);
						}
					}
					if(serviceFieldData.length() > 0) {
						fieldsData.put(service.getString("name"), serviceFieldData);
					}
				}
				ArrayList list = new ArrayList(1);
				list.add("ServiceActionFieldsData");
				CacheUtil.addToCache("REVERSE_SERVICE_ACTION_FIELDS_DATA", fieldsData, list);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Exception while fetching from SERVICEACTIONFIELDSDATA");
				e.printStackTrace();
			}
		} 
		
		return fieldsData;
	}

	
	/**
	 * Removes field data for the module record across all services, e.g. when that record is
	 * deleted. Errors are logged only.
	 */
	public void handleEntityDelete(String module, String moduleID) {
		try {
			Criteria crit = new Criteria(new Column("ServiceActionFieldsData", "MODULE"), module, QueryConstants.EQUAL);
			crit = crit.and(new Criteria(new Column("ServiceActionFieldsData", "MODULEID"), moduleID, QueryConstants.EQUAL));
			ResourcesUtil.getInstance().delete(crit);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while deleting service action fields data with module[{0}] and moduleID [{1}] : {2}", new Object[]{module, moduleID, e.getMessage()});
			e.printStackTrace();
		}
	}

	public void handleUserEntity(String action, String userId, JSONObject oldObject, JSONObject newObject) {
	}

	/**
	 * Runs a named action of a service, with optional overrides from payload.
	 * request_params.http_method and url replace the stored ones, request_configs.url fills ${key}
	 * placeholders in the URL, override_access_token replaces the stored Bearer token, and content
	 * becomes the body. Returns the response text from CommonUtil, or null when serviceID is null.
	 */
	public String executeIntegrationServiceAction(String actionName, Long serviceID, JSONObject payload) throws Exception
	{
		if(serviceID != null)
		{
			Long actionID = getActionID(actionName, serviceID);
			JSONObject actionDetails = getFullActionDetails(actionID);
			String serviceName = getIntegrationServiceName(serviceID);
			logger.log(Level.FINE, "Executing action: {0} for service: {1}", new Object[]{actionName, serviceName});
			String contentType = null;
			String accessToken = null;
			String urlParams = "";
			String requestType = null;
			String url = "";
			String authorization = null;
			Boolean ishttps = false;
			JSONObject request_headers_obj  = null;
			if(actionDetails.has("request_configs"))
			{
				JSONObject requestConfiguration = actionDetails.getJSONObject("request_configs");
				if (requestConfiguration.has("request_headers") && requestConfiguration.get("request_headers") instanceof JSONObject) 
				{
					request_headers_obj = requestConfiguration.getJSONObject("request_headers");
					if(request_headers_obj.has("contentType"))
					{
						contentType = request_headers_obj.getString("contentType");
					}
				}
				if(requestConfiguration.has("auth_details"))
				{
					JSONObject authDetails = requestConfiguration.getJSONObject("auth_details");
					// Bearer keeps the token for CommonUtil under accessToken. Basic here builds
					// the header from client_id and client_secret, unlike executeAction, which
					// uses username and password.
					if(authDetails.has("auth_mechanism") && authDetails.getString("auth_mechanism").equals("Bearer"))
					{
						accessToken = authDetails.getString("accessToken");
					}
					else if(authDetails.has("auth_mechanism") && authDetails.getString("auth_mechanism").equals("Basic"))
					{
						String clientID = authDetails.getString("client_id");
						String clientSecret = authDetails.getString("client_secret");
						String auth = clientID + ":" + clientSecret;
						String encodedAuth = Base64.getEncoder().encodeToString(auth.getBytes());
						authorization = "Basic " + encodedAuth;
					}
				}
				// url_params stored as JSON null reads as the text "null" and is skipped.
				if(requestConfiguration.has("url_params") && !requestConfiguration.get("url_params").toString().equals("null"))
				{
					JSONObject urlParamObj = requestConfiguration.getJSONObject("url_params");
					Iterator keyIterator = urlParamObj.keys();
					while(keyIterator.hasNext())
					{
						String key = keyIterator.next().toString();
						String value = urlParamObj.getString(key);
						// Pairs are joined as plain key=value text, each followed by &, and the
						// last & is cut below, e.g. {"a":"1","b":"2"} gives a=1&b=2.
						urlParams += key+"="+value+"&";
					}
					urlParams = urlParams.substring(0, urlParams.length() - 1);
				}
				if(requestConfiguration.has("request_params"))
				{
					JSONObject requestParamObject = requestConfiguration.getJSONObject("request_params");
					requestType = requestParamObject.getString("http_method");
					url = requestParamObject.getString("url");
					// The payload's request_params override the stored method and URL one by one.
					if(payload != null && payload.has("request_params") && payload.getJSONObject("request_params").has("http_method"))
					{
						requestType = payload.getJSONObject("request_params").getString("http_method");
					}
					if(payload != null && payload.has("request_params") && payload.getJSONObject("request_params").has("url"))
					{
						url = payload.getJSONObject("request_params").getString("url");
					}
				}			
				// Placeholders are filled after the URL override, so an overriding URL can also
				// contain ${key} fields.
				if(payload!= null && payload.has("request_configs"))
				{
					JSONObject payloadConfig = payload.getJSONObject("request_configs");
					if(payloadConfig.has("url"))
					{
						url = replaceTemplateFields(url,payloadConfig.getJSONObject("url"));
					}
				}
			}
			HashMap connectionDetails = new HashMap();
			String accessTokenOverride = null;
			// An empty override string is ignored, and the stored token is kept.
			if(payload != null && payload.has("override_access_token"))
			{
				accessTokenOverride = payload.getString("override_access_token");
			}
			if(accessTokenOverride != null && !accessTokenOverride.isEmpty())
			{
				accessToken = accessTokenOverride;
			}		
			// With a body, url params move onto the URL; without one, they are sent as the
			// content.
			if(payload != null && payload.has("content"))
			{
				connectionDetails.put("content", payload.getJSONObject("content").toString());
				if(!urlParams.isEmpty())
				{
					url += "?" + urlParams;
				}	
			}
			else if(!urlParams.isEmpty())
			{
				// Without a payload body, the url params become the request content.
				connectionDetails.put("content", urlParams);
			}
			if(request_headers_obj != null)
			{
				connectionDetails.put("headers", request_headers_obj);
			}
			if(requestType != null)
			{
				connectionDetails.put("requestType", requestType);
			}
			if(accessToken != null)
			{
				connectionDetails.put("accessToken", accessToken);
			}
			if(authorization != null)
			{
				connectionDetails.put("authorization", authorization);
			}
			if(contentType != null)
			{
				connectionDetails.put("Content-Type", contentType);
			}	
			connectionDetails.put("url", url);
			if(url.toLowerCase().startsWith("https:"))
			{
				ishttps = true;
			}
			connectionDetails.put("ishttps", ishttps);
			String response =null;
			// PATCH, matched case-sensitively, goes through getResponse; every other method goes
			// through getResponseObject.
			if(requestType.equals("PATCH"))
			{
				response = (String)CommonUtil.getInstance().getResponse(connectionDetails);
			}
			else
			{
				response = (String)CommonUtil.getInstance().getResponseObject(connectionDetails);
			}				
			return response;
		}
		return null;
	}

	/**
	 * Handles entity based integration action by queuing an external action job
	 */
	public void handleEntityForIntegration(String module, String action, Long userId, EntityBeanObject oldJSON, EntityBeanObject newJSON) throws Exception 
    {  	
        // Only user changes are handled, and only while the service looked up on the next line is
        // enabled.
        if(module.equals("user"))
        {
        	JSONObject serviceObject = integUtil.getIntegrationService("msCalendar");
        	if(serviceObject!=null && serviceObject.getBoolean("isEnabled"))
        	{
	       		// Do not trigger if the user in add/update is from LDAP or AD
	       		if(newJSON != null && ("LDAP".equals(newJSON.optString("isFrom")) || "AD".equals(newJSON.optString("isFrom")) ) )
	       		{
	       			// Users added or updated from either directory import source do not queue a
	       			// job.
	       			return;
	       		}
	       		// The job carries the user ID as moduleId, plus the service, the action and the
	       		// module, and it runs once through the external action executor.
	       		JSONObject jobInputJson = new JSONObject();
	       		jobInputJson.put("moduleId", userId);
	       		jobInputJson.put("EXECUTORTYPE", "external_integration");
	       		jobInputJson.put("service", "mscalendar");
	       		jobInputJson.put("action", action);
	       		jobInputJson.put("module", "user");
	       		// On delete newJSON is null. put with null removes the key, so the job then
	       		// carries no email_id.
	       		jobInputJson.put("email_id", (newJSON!=null) ? newJSON.optString("email_id") : null);
	       		JobQueue.addOneTimeJobToQueue(new JobInput(jobInputJson), new JobInputObjectStore(), JobExecutorEnum.EXTERNAL_ACTION_JOB);
        	}
        }
    }

	
	/**
	 * Replaces single-brace ${key} placeholders, e.g. /users/${id} with {"id":"7"} gives /users/7.
	 * Values must be strings because getString is used.
	 */
	private String replaceTemplateFields(String template, JSONObject fields)
	{
		Iterator fieldsIterator = fields.keys();
		while(fieldsIterator.hasNext())
		{
			String key = fieldsIterator.next().toString();
			template = template.replace("${"+key+"}", fields.getString(key));
		}
		return template;
	}

	
	/**
	 * Reads the cached idMap by the ID as text, with no ESM directory check unlike the name
	 * variant. An unknown ID gives false.
	 */
	public boolean isServiceEnabled(Long serviceID) {
		JSONObject services = serviceEnableDO();
		boolean isEnabled = services.getJSONObject("idMap").optBoolean(serviceID.toString(), false);
		return isEnabled;
	}

	
	/**
	 * Generates a 2048-bit RSA key pair and stores four values in the configuration: exponent,
	 * modulus, the private key as Base64 of its encoded form, and publicKey as RSAKeyValue XML
	 * built from modulus and exponent. On failure the error is printed and the configuration is
	 * returned without these keys.
	 */
	private JSONObject generatePublicAndPrivateKeysForOutlookOffice(JSONObject configObject) throws Exception
	{
		try
		{
			KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
			kpg.initialize(2048);
			KeyPair keyPair = kpg.generateKeyPair();
			Key publicKey = keyPair.getPublic();
			Key privateKey = keyPair.getPrivate();
			RSAPublicKey rsaPublicKey = (RSAPublicKey) publicKey;
			// encodeInteger Base64-encodes the big integer's bytes, giving the text form used
			// inside the XML below.
			String exponent = new String(org.apache.commons.codec.binary.Base64.encodeInteger(rsaPublicKey.getPublicExponent()), StandardCharsets.UTF_8);
			String modulus = new String(org.apache.commons.codec.binary.Base64.encodeInteger(rsaPublicKey.getModulus()), StandardCharsets.UTF_8);
			// The encoded private key is stored as plain Base64 text inside the configuration
			// JSON.
			String privateKeyStr = new String(org.apache.commons.codec.binary.Base64.encodeBase64(privateKey.getEncoded()), StandardCharsets.UTF_8);
			configObject.put("exponent", exponent);
			configObject.put("modulus", modulus);
			configObject.put("privateKey", privateKeyStr);
			// The XML holds only public parts, so it can be handed out while privateKey stays in
			// the configuration.
			String xmlVal = "<RSAKeyValue><Modulus>" + modulus + "</Modulus><Exponent>" + exponent + "</Exponent></RSAKeyValue>";
			configObject.put("publicKey", xmlVal);
		}	
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return configObject;
	}

	
	/**
	 * getString throws when the configuration lacks privateKey; an unknown service gives null.
	 */
	public String getIntegrationServicePrivateKey(String serviceName) {
		
		JSONObject serviceObject = getIntegrationService(serviceName);
		return serviceObject != null ? serviceObject.getJSONObject("configuration").getString("privateKey") : null;
	}

	
	public String getIntegrationServiceOriginator(String serviceName) {
		
		JSONObject serviceObject = getIntegrationService(serviceName);
		return serviceObject != null ? serviceObject.getJSONObject("configuration").getString("originator") : null;
	}

	
	public String getIntegrationServiceHostedDomain(String serviceName) throws Exception {
		
		JSONObject serviceObject = getIntegrationService(serviceName);
		return serviceObject != null ? serviceObject.getJSONObject("configuration").getString("hostedDomain") : null;
	}

	
	public boolean getIsIntegrationServiceEnabled(String serviceName) {
		
		JSONObject serviceObject = getIntegrationService(serviceName);
		return serviceObject != null ? serviceObject.getBoolean("isEnabled") : false;
	}

	
	/**
	 * Adds one row per notification type, four rows in a single add. Failures are printed only.
	 */
	private void populateActionableCardNotifications(Long serviceID) throws Exception 
	{
		try
		{	
			DataObject dObj = ResourcesUtil.getInstance().constructDataObject();
			String[] notify_types = {"RequesterAck_E-Mail","TechIntimation_E-Mail","Technician_E-Mail","Approval_Request"};
			int notify_types_len = notify_types.length;
			for(int count=0; count<notify_types_len; count++)
			{
				Row row = new Row("ACTIONABLECARD_NOTIFICATIONS");
				row.set("SERVICEID", serviceID);
				row.set("NOTIFY_TYPE", notify_types[count]);
				dObj.addRow(row);
			}
			ResourcesUtil.getInstance().add(dObj);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Sends a request described entirely by inputData.request_configs instead of a stored action.
	 * url_params values that exactly equal ${sdpHost}, ${sdpPort}, ${sdpProtocol} or ${userName}
	 * are replaced by this server's host name, web port, scheme and the login name.
	 * protected_params are passed to CommonUtil separately. Returns the response text, or null
	 * when request_configs is missing.
	 */
	public String executeAction(JSONObject inputData) throws Exception 
	{
		String contentType = null;
		String accessToken = null;
		String urlParams = "";
		String requestType = null;
		String url = "";
		String authorization = null;
		String protectedParams = "";
		JSONObject payload=null;
		Boolean ishttps = false;
		if(inputData.has("request_configs"))
		{
			JSONObject requestConfiguration = inputData.getJSONObject("request_configs");
			payload = requestConfiguration.optJSONObject("payload");
			if (requestConfiguration.has("request_headers") && requestConfiguration.get("request_headers") instanceof JSONObject) 
			{
				JSONObject request_headers_obj = requestConfiguration.getJSONObject("request_headers");
				// The Authorization header is read only when contentType is absent, and an
				// auth_details mechanism below overwrites it.
				if(request_headers_obj.has("contentType"))
				{
					contentType = request_headers_obj.getString("contentType");
				}
				else if(request_headers_obj.has("Authorization"))
				{
					// The header value is used as the whole authorization string.
					authorization = request_headers_obj.getString("Authorization");
				}
			}
			if(requestConfiguration.has("auth_details"))
			{
				JSONObject authDetails = requestConfiguration.getJSONObject("auth_details");
				if(authDetails.has("auth_mechanism") && authDetails.getString("auth_mechanism").equals("Bearer"))
				{
					accessToken = authDetails.getString("accessToken");
				}
				else if(authDetails.has("auth_mechanism") && authDetails.getString("auth_mechanism").equals("Basic"))
				{
					String clientID = authDetails.getString("client_id");
					String clientSecret = authDetails.getString("client_secret");
					String auth = clientID + ":" + clientSecret;
					String encodedAuth = Base64.getEncoder().encodeToString(auth.getBytes());
					authorization = "Basic " + encodedAuth;
				}
				else if(authDetails.has("auth_mechanism") && authDetails.getString("auth_mechanism").equals("apiKey"))
				{
					// apiKey is used as the whole authorization value, with no scheme prefix.
					authorization = authDetails.getString("apiKey");
				}
			}
			if(requestConfiguration.has("url_params") && !requestConfiguration.get("url_params").toString().equals("null"))
			{
				JSONObject urlParamObj = requestConfiguration.getJSONObject("url_params");
				Iterator keyIterator = urlParamObj.keys();
				// Server details are read from TrayIconInfo.xml under conf and from the local host
				// name, only when url params exist.
				String rootDir = ServiceDeskUtil.getInstance().getServerHomeDir();
				String trayIconFilePath = rootDir + File.separator + "conf" + File.separator + "TrayIconInfo.xml";
				TrayIconInfoParser trayIconInfoParser=new TrayIconInfoParser(trayIconFilePath);
				Properties sysProp = trayIconInfoParser.getSystemInfo();
				String sdpProtocol =(String)sysProp.get("RequestScheme");
				String sdpPort=(String)sysProp.get("WebPort");
				String sdpHost= InetAddress.getLocalHost().getHostName();
				// A host name holding a colon is split into host and port, and that port replaces
				// WebPort.
				if (sdpHost.lastIndexOf(":") > -1) {

					sdpPort=sdpHost.substring(sdpHost.lastIndexOf(":")+1);
					sdpHost=sdpHost.substring(0,sdpHost.lastIndexOf(":"));
				}
				while(keyIterator.hasNext())
				{
					String key = keyIterator.next().toString();
					String value = urlParamObj.getString(key);
					// Only values that equal a placeholder exactly are replaced. A placeholder
					// inside other text is sent unchanged.
					switch(value){
						case "${sdpHost}":
							value = sdpHost;
							break;
						case "${sdpPort}":
							value = sdpPort;
							break;
						case "${sdpProtocol}":
							value = sdpProtocol;
							break;
						case "${userName}":
							String userName = ServiceDeskUtil.getInstance().getLoginName();
							String domainName = ServiceDeskUtil.getInstance().getDomainNameForLogin(userName);
							if(domainName != null && !"-".equals(domainName) && !"_".equals(domainName))
							{
								// A domain is prefixed with an encoded backslash, e.g. domain CORP
								// and user user1 give CORP%5Cuser1. The values "-" and "_" count
								// as no domain.
								userName = domainName+URLEncoder.encode("\\","UTF-8")+userName;
							}
							value = userName;
							break;
					}
					urlParams += key+"="+value+"&";
				}
				urlParams = urlParams.substring(0, urlParams.length() - 1);
			}
			// Joined the same way as url params and passed under protected_param instead of on the
			// URL.
			if(requestConfiguration.has("protected_params"))
			{
				JSONObject protParamObject = requestConfiguration.getJSONObject("protected_params");
				Iterator keyIterator = protParamObject.keys();
				while(keyIterator.hasNext())
				{
					String key = keyIterator.next().toString();
					String value = protParamObject.getString(key);
					protectedParams += key+"="+value+"&";
				}
				protectedParams = protectedParams.substring(0, protectedParams.length() - 1);
			}
			if(requestConfiguration.has("request_params"))
			{
				JSONObject requestParamObject = requestConfiguration.getJSONObject("request_params");
				requestType = requestParamObject.getString("http_method");
				url = requestParamObject.getString("url");
			}			
			if(payload!= null && payload.has("request_configs"))
			{
				JSONObject payloadConfig = payload.getJSONObject("request_configs");
				if(payloadConfig.has("url"))
				{
					url = replaceTemplateFields(url,payloadConfig.getJSONObject("url"));
				}
			}
			HashMap connectionDetails = new HashMap();
			// Here url params always go on the URL.
			if(!urlParams.isEmpty())
			{
				url += "?" + urlParams;
			}	
			if(requestType != null)
			{
				connectionDetails.put("requestType", requestType);
			}
			if(accessToken != null)
			{
				connectionDetails.put("accessToken", accessToken);
			}
			if(authorization != null)
			{
				connectionDetails.put("authorization", authorization);
			}
			if(contentType != null)
			{
				connectionDetails.put("Content-Type", contentType);
			}	
			if(!protectedParams.isEmpty())
			{
				connectionDetails.put("protected_param", protectedParams);
			}
			connectionDetails.put("url", url);
			if(url.toLowerCase().startsWith("https:"))
			{
				ishttps = true;
			}
			connectionDetails.put("ishttps", ishttps);
			// PATCH, matched case-sensitively, takes getResponse; other methods take
			// getResponseObject.
			if(requestType.equals("PATCH"))
			{
				return (String) CommonUtil.getInstance().getResponse(connectionDetails);
			}
			else
			{
				return (String)CommonUtil.getInstance().getResponseObject(connectionDetails);
			}	
		}
		return null;
	}

	/**
	 * Counts as integrated when the cached service has an action named Basic. Returns false for
	 * the ESM directory or on error.
	 */
	public boolean isMEAppIntegrated(String serviceName)
	{
		if(MDHThreadLocal.isESMDirectory())
		{
			return false;
		}
		try
		{
			Long serviceID = getInstance().getServiceID(serviceName);
			Long actionID = getInstance().getActionID("Basic",serviceID);
			if(actionID == null )
			{
				return false;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * The global config value must be exactly "true". Under an MSP license the per-user
	 * applicability check must also pass.
	 */
	public boolean isMEAppEnabled(String appName, String plugin) throws Exception
	{
		boolean isEnabled = false;
		String enabledVal = GlobalConfigUtil.getInstance().getGlobalConfigValue(plugin, appName);
		if (enabledVal != null && enabledVal.equals("true")) {
			isEnabled = !ServiceDeskUtil.isMSPLicense() || MSPFactory.getMSPDeskUtil().is_AD_SSP_ApplicableForUser(appName,plugin);
		}
		return isEnabled;
	}

	public String getMEAppURL(String appName) throws Exception
	{
		if(isMEAppIntegrated(appName))
		{
			String port = null;
			String server = null;
			String protocal = null;
			JSONObject serviceObj = getIntegrationService(appName);
			String url =  getBasicActionURL(serviceObj);
			if(url != null)
			{
				URL conUrl = new URL(url);
				server = conUrl.getHost();
				port = conUrl.getPort()+"";
				protocal = conUrl.getProtocol();

				StringBuilder base = null;
				if(port != null && !port.equals(""))
				{
					Long.parseLong(port);
				}
				base = new StringBuilder();
				// The protocol is compared without case, and only https and http are produced.
				if("https".equalsIgnoreCase(protocal))
				{
					base.append("https");
				}
				else
				{
					base.append("http");
				}
				base.append("://");
				base.append(SecurityUtil.getInstance().removeURLCharacters(server));
				base.append(":");
				base.append(port);
				return base.toString();
			}
		}
		return null;
	}

	/**
	 * Sets ISENABLED on every menu action linked to the service and saves them in one update.
	 * Errors are printed only.
	 */
	public void updateMenusForMEApp(Long serviceID,Boolean status)
	{
		try {
			Criteria app_crit = new Criteria(Column.getColumn("MenuAction", "SERVICEID"), serviceID, QueryConstants.EQUAL);
			DataObject appMenuDO = DataAccessUtil.getInstance().get("MenuAction",app_crit);
			Iterator rowItr = appMenuDO.getRows("MenuAction");
			while (rowItr.hasNext()) {
				Row menuRow = (Row) rowItr.next();
				menuRow.set("ISENABLED", status);
				appMenuDO.updateRow(menuRow);
			}
			ResourcesUtil.getInstance().update(appMenuDO);
		}catch (Exception e)
		{
			e.printStackTrace();
		}
	}

    /**
     * Returns a status string per product family. Endpoint products test the server, then compare
     * the product it reports with the selected one. The device-management product opens a
     * connection and checks its API key through the bridge, and the password-manager products hand
     * the whole test to the bridge. The remaining products call a product servlet and look for a
     * success phrase. Results include "success", "failure", "incorrect_product",
     * "invalid_mdmp_apikey" and "UEM-failure@" followed by the detail.
     */
    public String testConnection(String appName, String appServerName, Long appServerPort, String appProtocol, String apiKey,String productSelected) throws Exception {
        boolean isServerRunning = false;

        String rootDir = ServiceDeskUtil.getInstance().getServerHomeDir();
        // Host and protocol are cleaned before being placed into any URL below.
        appServerName = SecurityUtil.getInstance().removeURLCharacters(appServerName);
        appProtocol = SecurityUtil.getInstance().removeURLCharacters(appProtocol);

        String trayIconFilePath = rootDir + File.separator + "conf" + File.separator + "TrayIconInfo.xml";
        TrayIconInfoParser trayIconInfoParser = new TrayIconInfoParser(trayIconFilePath);
        Properties sysProp = trayIconInfoParser.getSystemInfo();

        String sdpProtocol = (String) sysProp.get("RequestScheme");
        String sdpPort = (String) sysProp.get("WebPort");
        String sdpHost = InetAddress.getLocalHost().getHostName();

        String invokeServlet = "";

        if (appName.equalsIgnoreCase("UEM Products")) {
            StringBuilder exactError=new StringBuilder();
            // exactError is filled by the test and appended to the failure result.
            isServerRunning = DCBundlingUtil.getInstance().testDCConnection(appProtocol, appServerName, appServerPort.toString(), apiKey.trim(),exactError);
            if(!isServerRunning){
                return "UEM-failure@"+exactError;
            }
            String productCode= getProductNameFromProduct(appProtocol, appServerName, appServerPort, apiKey);
            // Maps the code reported by the server to a display name. The lookup gives null for an
            // unknown code or a failed fetch.
            String productNameFromProduct = (String) PRODUCT_CODE_TO_NAME.get(productCode);

            logger.log(Level.FINE, "productSelect : {0}" , new Object[]{productSelected});
            // startsWith lets a selection that begins with the reported name pass, e.g. reported
            // "X" accepts "X Cloud".
            if(!productSelected.startsWith(productNameFromProduct))
                return "incorrect_product";
            else
                return "success";
        } else if (appName.equalsIgnoreCase("Mobile Device Manager Plus")) {
            String appUrl = appProtocol+"://"+appServerName+":"+appServerPort;
            URL mdmpUrl = new URL(appUrl);
            URLConnection mdmpConnection = mdmpUrl.openConnection();
            mdmpConnection.setConnectTimeout(5000);
            mdmpConnection.setReadTimeout(5000);
            // connect throws when the server is unreachable within 5 seconds, and that exception
            // leaves the method. Reaching the next line means the connection was made.
            mdmpConnection.connect(); // Establishing connection to ensure server is running.
            isServerRunning = true;
            if (isServerRunning) {
                AeSdpBridgeInterface sdpBridge = null;
                if(ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
                    sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                }
                // The bridge is created only in a service desk build.
                boolean isMDMPKeyValid = sdpBridge.isMDMPKeyValid(appUrl,apiKey);
                if(isMDMPKeyValid) {
                    return "success";
                } else {
                    return "invalid_mdmp_apikey";
                }
            } else {
                return "failure";
            }
        } else if(appName.equalsIgnoreCase("PAM360") || appName.equalsIgnoreCase("Password Manager Pro")) {
            AeSdpBridgeInterface sdpBridge = null;
            if(ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
                sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
            }
            // The bridge's own result string is returned as is.
            return sdpBridge.testPamConnection(appName,appProtocol,appServerName,appServerPort,apiKey);
        } else {

            // localhost is replaced by this machine's cleaned host name before URLs are built.
            if (appServerName.equals("localhost")) {
                appServerName = SecurityUtil.getInstance().removeURLCharacters(InetAddress.getLocalHost().getHostName());
            }

            if (appName.equalsIgnoreCase("ADManager Plus") || appName.equalsIgnoreCase("ADSelfService Plus")) {
                String testedFor = "CalvoDex%20ADManager%20Plus";
                if(appName.equalsIgnoreCase("ADSelfService Plus")) {
                    testedFor = "CalvoDex%20ADSelfService%20Plus";
                }
                // The servlet URL carries this server's host, port and scheme as query parameters.
                invokeServlet = appProtocol + "://" + appServerName + ":" + appServerPort + "/servlet/ProductConfig?appName=" + testedFor + "&host=" + sdpHost + "&port=" + sdpPort + "&protocol=" + sdpProtocol + "&product=CalvoDex%20ServiceDesk%20Plus";
                logger.log(Level.FINE, "invoking servlet : {0} ", new Object[]{invokeServlet});
            }

            if (appName.equalsIgnoreCase("OpManager") || appName.equalsIgnoreCase("Applications Manager")) {
                invokeServlet = appProtocol + "://" + appServerName + ":" + appServerPort + "/unauthenticatedservlets/com.adventnet.nms.servlets.ConnectionCheckServlet";
                logger.log(Level.FINE, "invoking servlet for opmanager : {0} ", new Object[]{invokeServlet});
            }


            // For these two products over https, success is returned without sending any request.
            if (((appName.equalsIgnoreCase("OpManager") || appName.equalsIgnoreCase("Applications Manager")) && "https".equals(appProtocol))) {
                return "success";

            } else if (!"".equals(invokeServlet)) {

                // The client uses an SSL context built with default settings. Redirects are off,
                // and both timeouts are 20 seconds.
                HttpClient httpClient = HttpClients.custom().setSSLSocketFactory(new SSLConnectionSocketFactory(SSLContextBuilder.create().build())).build();
                HttpGet httpGet = new HttpGet(invokeServlet);

                try {
                    httpGet.setConfig(RequestConfig.custom().setRedirectsEnabled(false).setConnectTimeout(20000).setSocketTimeout(20000).build());
                    HttpResponse response = httpClient.execute(httpGet);
                    String outStr = EntityUtils.toString(response.getEntity());
                    // Success is judged only from these phrases in the body; the status code is
                    // not read.
                    if (outStr.contains("Successfully Configured.") || outStr.contains("Successfully connected to the server !!") || outStr.contains("Successfully connected to the OpManagerCentral server !!")) {
                        isServerRunning = true;
                    }
                } catch (SSLHandshakeException hex) {
                    hex.printStackTrace();
                    isServerRunning = false;
                    throw new Exception(hex.getMessage());
                } catch (MalformedURLException malEx) {
                    isServerRunning = false;
                } catch (ConnectException conEx) {
                    isServerRunning = false;
                } catch (FileNotFoundException fnfEx) {
                    isServerRunning = false;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    isServerRunning = false;
                    // Other errors become failure unless the helper reports a handshake problem,
                    // in which case the message is rethrown.
                    if(PKIXPathUtil.getInstance().detectSSLHandshakeErrorFIPS(PKIXPathUtil.ErrorCode.UNKNOWN_ERROR,false,ex)){
                        throw new Exception(ex.getMessage());
                    }
                } finally {
                    httpGet.releaseConnection();
                }
            }

            if (isServerRunning) {
                return "success";
            }

            return "failure";
        }
    }


    /**
     * Gets the Integration details from cache
     *
     * @return the cached details
     * @throws Exception
     */
    public JSONObject getIntegrationDetailsFromCache() throws Exception {
        // Cache layout, rebuilt from one left join of Services and ServiceAction. actionID is an
        // array of {"<actionID>": serviceID}, serviceName an array of {"<name>": serviceID}, and
        // serviceID maps "<serviceID>" to {"actions": {"<actionName>": actionID}}. For example,
        // service 7 named Mail with action 42 named Basic gives [{"42":7}], [{"Mail":7}] and
        // {"7":{"actions":{"Basic":42}}}.
        List<String> tableNames = new ArrayList<String>();
        tableNames.add("Services");
        tableNames.add("ServiceAction");

        JSONObject cacheObj = (JSONObject) CacheUtil.getFromCache("SERVICE_DETAILS");
        if (cacheObj == null) {
            cacheObj = new JSONObject();
            JSONArray actionIDArray = new JSONArray();
            JSONArray serviceNameArray = new JSONArray();
            JSONObject serviceIDObject = new JSONObject();

            SelectQueryImpl sq1 = new SelectQueryImpl(new Table("Services"));
            String[] joinCol1 = new String[]{"SERVICEID"};
            String[] joinCol2 = new String[]{"SERVICEID"};
            // The left join keeps services that have no actions, so they still appear in
            // serviceName and serviceID.
            Join join1 = new Join("Services", "ServiceAction", joinCol1, joinCol2, Join.LEFT_JOIN);
            sq1.addJoin(join1);

            sq1.addSelectColumn(Column.getColumn("Services", "SERVICEID"));
            sq1.addSelectColumn(Column.getColumn("Services", "SERVICENAME"));
            sq1.addSelectColumn(Column.getColumn("ServiceAction", "SERVICEID"));
            sq1.addSelectColumn(Column.getColumn("ServiceAction", "ACTIONNAME"));
            sq1.addSelectColumn(Column.getColumn("ServiceAction", "SERVICEACTIONID"));

            DataObject serviceDO = ResourcesUtil.getInstance().get(sq1);

            Iterator<Row> serviceIterator = serviceDO.getRows("Services");
            while (serviceIterator.hasNext()) {
                Row serviceRow = serviceIterator.next();
                Long serviceID = serviceRow.getLong("SERVICEID");
                String serviceName = serviceRow.getString("SERVICENAME");
                JSONObject serviceNameObject = new JSONObject();
                serviceNameObject.put(serviceName, serviceID);
                serviceNameArray.put(serviceNameObject);

                JSONObject serviceObject = new JSONObject();
                serviceObject.put("actions", new JSONObject());
                serviceIDObject.put(String.valueOf(serviceID), serviceObject);
            }
            Iterator<Row> actionIterator = serviceDO.getRows("ServiceAction");
            while (actionIterator.hasNext()) {
                Row actionRow = actionIterator.next();
                String actionName = actionRow.getString("ACTIONNAME");
                Long actionID = actionRow.getLong("SERVICEACTIONID");
                Long serviceIDForAction = actionRow.getLong("SERVICEID");
                JSONObject actionIDObject = new JSONObject();
                actionIDObject.put(String.valueOf(actionID), serviceIDForAction);
                actionIDArray.put(actionIDObject);

                // The service entry was created in the first loop. The null check covers an action
                // whose service is not in the result.
                JSONObject serviceObject = serviceIDObject.optJSONObject(String.valueOf(serviceIDForAction));
                if (serviceObject != null) {
                    JSONObject serviceActions = serviceObject.getJSONObject("actions");
                    serviceActions.put(actionName, actionID);
                }
            }

            cacheObj.put("actionID", actionIDArray);
            cacheObj.put("serviceName", serviceNameArray);
            cacheObj.put("serviceID", serviceIDObject);

            // Tagged with the two tables it was built from.
            CacheUtil.addToCache("SERVICE_DETAILS", cacheObj, tableNames);
        }

        return cacheObj;
    }


    /**
     * Reads the user's stored auth data for appName from the field data of module user. It counts
     * only if it has AuthTicket and, when ValidDate is present, that time in milliseconds is still
     * ahead. For one named app a missing or expired ticket is fetched again and stored encrypted;
     * if the fetch reports a status message, that is stored instead. The ticket is decrypted
     * before it is returned, and errors are printed with the current result returned.
     */
    public JSONObject getAuthToken(Long userId, String appName) {
        JSONObject authObject = null;
        try {
            authObject = IntegrationUtil.getInstance().getFieldsData(appName, "user", userId.toString());
            if (authObject != null) {
                authObject = authObject.getJSONObject("value");
                if (!authObject.has("AuthTicket")) {
                    authObject = null;
                } else if (authObject.has("ValidDate")) {
                    Long expiryDateTime = authObject.getLong("ValidDate");
                    // For example, ValidDate 1000 while the clock reads 2000 means expired, so the
                    // stored data is dropped.
                    if (expiryDateTime < System.currentTimeMillis()) {
                        authObject = null;
                    }
                }
            }

            // Only this app can fetch a new ticket; for other apps a missing ticket gives null.
            if (authObject == null && appName.equals("ADManager Plus")) {
                String domainName = ServiceDeskUtil.getInstance().getDomainNameForUserId(userId);
                JSONObject authDetails = getADAuthToken(userId, domainName);
                if (authDetails.has("AuthTicket")) {
                    String authToken = authDetails.get("AuthTicket").toString();
                    authToken = AuthUtil.encryptString(authToken);
                    authObject = new JSONObject();
                    authObject.put("AuthTicket", authToken);
                    authObject.put("ValidDate", authDetails.getLong("ValidDate"));
                    IntegrationUtil.getInstance().updateFieldsData("ADManager Plus", "user", userId.toString(), authObject.toString());
                } else if (authDetails.has("STATUS_MESSAGE")) {
                    authObject = new JSONObject();
                    authObject.put("STATUS_MESSAGE", authDetails.getString("STATUS_MESSAGE"));
                    IntegrationUtil.getInstance().updateFieldsData("ADManager Plus", "user", userId.toString(), authObject.toString());
                }
            }

            // Decrypts both a freshly fetched ticket and a cached one, so callers always get the
            // plain ticket.
            if (authObject != null && authObject.has("AuthTicket")) {
                String authToken = authObject.get("AuthTicket").toString();
                authToken = AuthUtil.decryptString(authToken);
                authObject.put("AuthTicket", authToken);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return authObject;
    }


    public JSONObject getADAuthToken(Long userId, String domainName) {
        JSONObject authObject = new JSONObject();
        String admpUrl = null;
        Long serviceID = getIntegrationServiceID("ADManager Plus");
        JSONObject admpConfig = getIntegrationServiceConfiguration(serviceID);
        if (admpConfig.has("server") && admpConfig.has("port") && admpConfig.has("protocol")) {
            admpUrl = admpConfig.getString("protocol") + "://" + admpConfig.getString("server") + ":" + admpConfig.get("port").toString();
        }
        try {
            HSKeyGenerator.getInstance();
            String handShakeKey = HSKeyGenerator.getKey();
            String loginName = ServiceDeskUtil.getInstance().getLoginNameFor(userId);

            // Parameters are joined without encoding, so login and domain names go into the body
            // as they are.
            String postContent = "PRODUCT_NAME=CalvoDex ServiceDesk Plus" + "&HANDSHAKE_KEY=" + handShakeKey + "&loginName=" + loginName + "&domainName=" + domainName;

            String response = CommonUtil.getInstance().getResponseObjectFromURL(admpUrl + "/RestAPI/GetAuthToken", "POST", postContent);
            authObject = new JSONObject(response);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return authObject;
    }

  /**
   * Calls /dcapi/productMeta with the API key as Authorization and returns productCode. Returns
   * null on any failure, which is printed.
   */
  private String getProductNameFromProduct(String protocol, String serverName, Long port, String apiKey) {
        String productCode = null;
        try {
            serverName = SecurityUtil.getInstance().removeURLCharacters(serverName);
            String url = "/dcapi/productMeta";
            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("Authorization", apiKey);
            headers.put("User-Agent", DCBundlingUtil.DC_USER_AGENT);

            String remoteResponse = DCCommonUtil.getInstance().fetchRemoteGetResponse(protocol, serverName, port.toString(), url, headers);
            JSONObject response = new JSONObject(remoteResponse);
            productCode = response.getString("productCode");
            logger.log(Level.FINE, "productCode : {0}" , new Object[]{productCode});
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        return productCode;
    }


    /**
     * Saves the global config value. When UEM_product is set to something other than the default
     * product name, the endpoint-products service's menu actions are disabled, except remote
     * control, matched by internal name or by name. For one other product the tools menu is also
     * kept. Errors are printed only.
     */
    public void updateUEMProduct(JSONObject globalConfig) {
        try {
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(globalConfig.getString("parameter"), globalConfig.getString("category"), globalConfig.get("value").toString());
            // The value is compared with equals on its JSON type, so only a string equal to the
            // default name skips the menu change.
            if (globalConfig.getString("parameter").equals("UEM_product") && !globalConfig.get("value").equals("Endpoint Central")) {
                Long serviceID = IntegrationUtil.getInstance().getIntegrationServiceID("UEM Products");

                Criteria app_crit = new Criteria(Column.getColumn("MenuAction", "SERVICEID"), serviceID, QueryConstants.EQUAL);
                app_crit = app_crit.and(new Criteria(Column.getColumn("MenuAction", "INTERNAL_NAME"), "dc_remote_control", QueryConstants.NOT_EQUAL));
                app_crit = app_crit.and(new Criteria(Column.getColumn("MenuAction", "NAME"), "Remote Control", QueryConstants.NOT_EQUAL));
                if (globalConfig.get("value").equals("Remote Access Plus")) {
                    app_crit = app_crit.and(new Criteria(Column.getColumn("MenuAction", "INTERNAL_NAME"), "dc_tools", QueryConstants.NOT_EQUAL));
                }
                DataObject appMenuDO = DataAccessUtil.getInstance().get("MenuAction", app_crit);
                Iterator rowItr = appMenuDO.getRows("MenuAction");
                while (rowItr.hasNext()) {
                    Row menuRow = (Row) rowItr.next();
                    menuRow.set("ISENABLED", false);
                    appMenuDO.updateRow(menuRow);
                }
                ResourcesUtil.getInstance().update(appMenuDO);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes an audit entry without endpoint-product names.
     */
    public void addHistory(String operation, String appName, Long serviceId) throws Exception{
        addHistory(operation, appName, null, null, serviceId);
    }

    /**
     * Writes an admin audit entry for an integration change, unless serviceId is null or the app
     * is one of four skipped names. Diffs: any edit records the name as a new value, and a status
     * edit also records status as the reverse and then the value taken from the operation, e.g.
     * status_enabled_edit gives false → true. add and delete record the name as the new or the old
     * value. An endpoint-product change records old and new names, with the old one blanked when
     * equal. Nothing is written when no diff was built, e.g. operation "sync".
     */
    public void addHistory(String operation, String appName, String prevUEMName, String currUEMName, Long serviceId) throws Exception {
        if(serviceId != null) {
            if (appName.equals("BulkSMS") || appName.equals("Clickatell") || appName.equals("Clickatell_Platform")
                    || appName.equals("Custom")) {
                return;
            }
            HashMap<String, Object> paramMap = new HashMap<>();
            ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<>();
            paramMap.put("module", "integration");
            paramMap.put("operation", operation);
            paramMap.put("entityId", serviceId);
            paramMap.put("name", appName);
            // contains, not equals, so status_enabled_edit and status_disabled_edit also get the
            // name diff.
            if(operation.contains("edit")) {
                fieldDiffArrayList.add(new FieldDiff("name", null, appName));
                if(operation.contains("status")) {
                    // The status diff is derived from the operation text alone, not from stored
                    // values.
                    fieldDiffArrayList.add(new FieldDiff("status",!operation.contains("enabled"),operation.contains("enabled")));
                }
            }
            if("add".equals(operation)) {	//No I18N
                fieldDiffArrayList.add(new FieldDiff("name", null, appName));
                paramMap.put("currentValue", appName);
            } else if("delete".equals(operation)) {	//No I18N
                fieldDiffArrayList.add(new FieldDiff("name", appName, null));
                paramMap.put("previousValue", appName);
            }
            // When the two names are equal, the old one is blanked, so the diff reads as a value
            // set rather than a change.
            if(prevUEMName != null && currUEMName != null) {
                if(prevUEMName.equals(currUEMName)) {
                    prevUEMName = null;
                }
                fieldDiffArrayList.add(new FieldDiff("uem_product", prevUEMName, currUEMName));
            }
            // Audit writer failures are printed and not rethrown.
            if(fieldDiffArrayList.size() > 0) {
                try {
                    AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null, paramMap);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    
    /**
     * Looks in the first action's auth_details for accesstoken (lower-case key), and otherwise in
     * configuration.apiKey. Returns null when the service has no actions.
     */
    public String getApiKey(Long serviceId) throws Exception {
		JSONObject serviceDetails = IntegrationUtil.getInstance().getIntegrationService(getIntegrationServiceName(serviceId));
		String apiKey = null;
		if (serviceDetails.has("actions") && serviceDetails.getJSONArray("actions").length() > 0) {
			JSONObject actions = serviceDetails.getJSONArray("actions").getJSONObject(0);
			JSONObject authdetails = actions.getJSONObject("request_configs").getJSONObject("auth_details");
			// The key name is matched case-sensitively, so accessToken with a capital T is not
			// found here.
			if (authdetails.has("accesstoken")) {
				apiKey = authdetails.getString("accesstoken");
			} else if(serviceDetails.has("configuration") && serviceDetails.getJSONObject("configuration").has("apiKey")){
				apiKey = serviceDetails.getJSONObject("configuration").getString("apiKey");
			}
		}
		return apiKey;
	}

    
    /**
     * Returns the url of the first action's request_params, or null when any level is missing. A
     * null serviceObj throws.
     */
    private String getBasicActionURL(JSONObject serviceObj) {
		String url = null;
		if(serviceObj.has("actions")) {
			JSONArray actionsArray = serviceObj.getJSONArray("actions");
			if(actionsArray.length() > 0) {
				JSONObject actionObject = actionsArray.getJSONObject(0);
				if(actionObject.has("request_configs")) {
					JSONObject reqConfigs = actionObject.getJSONObject("request_configs");
					if(reqConfigs.has("request_params")) {
						JSONObject requestParams = reqConfigs.getJSONObject("request_params");
						if(requestParams.has("url")) {
							url = requestParams.getString("url");
						}
					}
				}
			}
		}
		return url;
	}

    /**
     * Returns the configuration name of the service named Telephony, or null when that service is
     * absent.
     */
    public String getTelephonyServiceName(){
        String service = null;
        JSONObject integ = getIntegrationService("Telephony");
        if(integ != null){
            service = integ.getJSONObject("configuration").getString("name");
        }
        return service;
    }

    /**
     * True when the named provider class can be loaded from the classpath.
     */
    public Boolean isAvayaJarPresent(){
        Boolean isAvayaJar = false;
        try{
            Class.forName("com.avaya.jtapi.tsapi.TSProvider");
            isAvayaJar = true;
        }
        catch(Exception e){
            isAvayaJar = false;
        }
        return isAvayaJar;
    }

    /**
     * Stores the build number reported by the bridge as a global config value. Only in a service
     * desk build, and only when the bridge returns a number.
     */
    public void updateADMPBuildNumber() throws Exception {
        if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
            AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
            Integer buildNumber = sdpBridge.getADMPBuildNumber();
            if (buildNumber != null) {
                GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("BUILD_NUMBER", "ADMP_INTEGRATION", buildNumber.toString());
            }
        }
    }

    /**
     * Returns null when the global config read fails.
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

    /**
     * True only when the service exists, this is a service desk build and its configuration name
     * equals the same literal. In MDH setups the default helpdesk is used for the lookup and the
     * previous one is restored in finally.
     */
    public Boolean isZohoTelephonyIntegrated() {
        Long current_portal = MDHThreadLocal.getHelpdesk();
        String service = null;
        Boolean isintegrated = false;
        try {
            ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
            // The switch and the restore below use the same isMDHSetup check, so the helpdesk
            // changes only in MDH setups.
            if (MDHSettings.getInstance().isMDHSetup()) {
                MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
            }
            JSONObject integ = getIntegrationService("ZohoTelephony");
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

    /**
     * Registers this server with the SIEM service for log forwarding. Host, port and protocol come
     * from the request URL of the first action, or of request_configs. Credentials come from
     * auth_details with the password RSA-decrypted, and the log categories from the stored
     * configuration. On failure the error is mapped to a message key and selected_logs is removed
     * from the stored configuration. The key is returned, or "success".
     */
    public String saveSIEMDetails(Long serviceId, JSONObject inputJson) throws Exception {
        JSONObject reqConfigs = new JSONObject();
        JSONObject requestObj = new JSONObject();
        String result = "success"; // No I18N
        if (inputJson.has("actions")) {
            JSONObject actionObject = inputJson.getJSONArray("actions").getJSONObject(0);
            reqConfigs = actionObject.getJSONObject("request_configs");
        } else if (inputJson.has("request_configs")) {
            reqConfigs = inputJson.getJSONObject("request_configs");
        }
        // With no request config, "success" is returned without contacting anything.
        if (reqConfigs.length() == 0) {
            return result;
        }
        JSONObject requestParams = reqConfigs.getJSONObject("request_params");
        URL url = new URL(requestParams.getString("url")); // No I18N
        // getPort gives -1 when the URL has no explicit port.
        Long port = new Long(url.getPort());
        String host = url.getHost();
        String protocol = url.getProtocol();
        host = SecurityUtil.getInstance().removeURLCharacters(host);
        protocol = SecurityUtil.getInstance().removeURLCharacters(protocol);
        if (reqConfigs.has("auth_details")) {
            JSONObject authDetails = reqConfigs.getJSONObject("auth_details");
            String userName = authDetails.getString("username"); // No I18N
            String password = "";
            // The text "null" means no password was sent, so an empty password is used.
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
            // New registrations pass the version check first; a failure skips the forward setup.
            checkSIEMVersion(requestObj,12522L);
            LogForwardUtil.addSyslogForwardConfigurations(requestObj);
        } catch (Exception e) {
            // The exception text is lower-cased before the fragment checks.
            result = getSIEMErrorMessage(e.getMessage().toLowerCase());
            removeSIEMSelectedLogs(serviceId);
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Skipped for updates. Otherwise, when the server answers a connection test, its version
     * servlet is queried, with credentials as form parameters when both are set. An error reply is
     * thrown with its status message, and a matching product whose build number is below minBuild
     * throws ela.min.buildno. When the connection test fails, nothing is thrown here.
     */
    private static void checkSIEMVersion(JSONObject requestObj,Long minBuild) throws Exception {
        if (!requestObj.optBoolean("IS_UPDATE")) {
            String url = String.format("%s://%s:%s/servlet/GetProductVersion", requestObj.optString("PROTOCOL"), requestObj.optString("HOST"), requestObj.optString("PORT")); // No I18N
            String params = "";

            // Both values must be non-empty, or the query is sent with no parameters.
            if (!requestObj.optString("USERNAME").isEmpty() && !requestObj.optString("PASSWORD").isEmpty()) {
                params = "USERNAME=" + URLEncoder.encode(requestObj.getString("USERNAME"), StandardCharsets.UTF_8.name()) + "&PASSWORD=" + URLEncoder.encode(requestObj.getString("PASSWORD"), StandardCharsets.UTF_8.name()); // No I18N
            }

            JSONObject testConnectionJSON = new JSONObject();
            testConnectionJSON.put("PROTOCOL", requestObj.optString("PROTOCOL").toLowerCase()); // No I18N
            testConnectionJSON.put("HOST", requestObj.optString("HOST")); // No I18N
            testConnectionJSON.put("PORT", requestObj.optString("PORT")); // No I18N

            if (JumpToHandler.testConnection(testConnectionJSON, false)) {
                String response = RestAPIUtil.getConnectionResult(url, params);
                JSONObject versionDetails = new JSONObject(response);

                // A reply holding both keys counts as an error, and its status message becomes the
                // exception text.
                if (versionDetails.has("ERROR_CODE") && versionDetails.has("STATUS_MESSAGE")) {
                    throw new Exception(versionDetails.optString("STATUS_MESSAGE"));
                }

                // optLong gives 0 when BUILD_NUMBER is missing, so a matching product with no
                // build number is refused.
                if (versionDetails.optString("PRODUCT_NAME", "").equalsIgnoreCase("CalvoDex EventLog Analyzer") && versionDetails.optLong("BUILD_NUMBER") < minBuild) {
                    logger.log(Level.INFO, "SDP-SIEM integration is denied due to the SIEM's earlier version.", new Object[]{versionDetails.optLong("BUILD_NUMBER")});
                    throw new Exception("ela.min.buildno"); // No I18N
                }
            }
        }
    }

    /**
     * Both flags default to false, and entries in selected_logs turn them on, e.g. ["accessLogs"]
     * gives DEBUG_LOGS false and ACCESS_LOGS true. The stored configuration must hold
     * selected_logs, or getJSONArray throws.
     */
    private JSONObject getSIEMSelectedLogs() throws Exception {
        JSONObject selectedLogs = new JSONObject();
        JSONObject serviceDetails = getIntegrationService("Eventlog Analyzer"); // No I18N
        JSONObject configObj = serviceDetails.optJSONObject("configuration");
        JSONArray logsArray = configObj.getJSONArray("selected_logs");
        int len = logsArray.length();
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
     * Later checks override earlier ones, so with several fragments the last listed wins, e.g. a
     * text holding both connect_refused and unknown_host gives ela.unknown_host. A text with no
     * fragment gives ela.access_denied.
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

    /**
     * Writes the configuration directly with an update query, without going through
     * saveServiceDetails, so no audit entry is written. The removal changes the configuration
     * object taken from the cache lookup.
     */
    public void removeSIEMSelectedLogs(Long servieId) throws Exception {
        JSONObject serviceDetails = IntegrationUtil.getInstance().getIntegrationService("Eventlog Analyzer"); // No I18N
        JSONObject configObj = serviceDetails.optJSONObject("configuration");
        configObj.remove("selected_logs"); // No I18N
        UpdateQuery updateQuery = new UpdateQueryImpl("Services");
        updateQuery.setUpdateColumn("CONFIGURATION", configObj.toString()); // No I18N
        Criteria crit = new Criteria(new Column("Services", "SERVICEID"), servieId, QueryConstants.EQUAL); // No I18N
        updateQuery.setCriteria(crit);
        ResourcesUtil.getInstance().update(updateQuery);
    }

    /**
     * data holds the body parsed as a JSON object. If that fails, every backslash is removed and
     * parsing is tried again, e.g. {\"a\":1} becomes {"a":1}; if that also fails, the raw text is
     * kept. A body that is a JSON array is kept as text.
     */
    private void processResponseData(JSONObject resultJson, String responseData, int responseCode, String responseMessage, Header contentTypeHeader, String contentEncodingType) {
        try {
            resultJson.put("data", new JSONObject(responseData)); // No I18N
        } catch (Exception e) {
            try {
                // The text with backslashes removed is stored as data even when the second parse
                // also fails.
                responseData = responseData.replaceAll("\\\\", "");
                resultJson.put("data", new JSONObject(responseData)); // No I18N
            } catch (Exception je) {
                resultJson.put("data", responseData); // No I18N
            }
        }
        // code and statusCode hold the same number, and message and statusMessage the same phrase.
        // A null phrase removes both message keys, since put with null removes.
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
     * Tests the host, port and protocol of the SIEM service's Basic action URL. Returns false when
     * there is no such action or on any error.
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

    /**
     * Extra checks for the two monitoring services only; every other service passes. MSP or SCP
     * setups may first rewrite the input for one of them. A logged-in user other than the system
     * user is rejected outside the IT helpdesk, and a build that is not a service desk build is
     * rejected. Action operations validate each array element; service operations validate each
     * action, and for a service update the flags and asset state of the first action are first
     * copied into every other stored action, which are then validated as well.
     */
    public void validateActionJSON(JSONArray inputArray, String operation, Long serviceId) throws Exception{
        final String ADD_ACTION = "addaction"; // No I18N
        final String UPDATE_ACTION = "updateaction"; // No I18N
        final String ADD_SERVICE = "addservice"; // No I18N
        final String UPDATE_SERVICE = "updateservice"; // No I18N
        String serviceName = getServicName(serviceId);
        // The MSP rewrite runs before the loop, so the checks below see the rewritten input.
        if (ServiceDeskUtil.isMSPOrSCP() && "OpManager".equals(serviceName) && !FeatureConfigurator.IS_OPM_INTEGRATION_OVER_NEW_FW) {
            inputArray = MSPFactory.getMSPDeskUtil().modifyJsonForOPMIntegrationForMSP(inputArray, operation);
        }
        for (Object input : inputArray ) {

            JSONObject  inputJson = (JSONObject)input;
            if(serviceName != null && (serviceName.equals("OpManager") || serviceName.equals("Applications Manager")) ){
                Long loggerInUser = ServiceDeskUtil.getInstance().getUserId();
                // A null user passes, so calls made with no logged-in user skip this check.
                if ( loggerInUser != null && !loggerInUser.equals(ServiceDeskUtil.getInstance().getSystemUser()) && !MDHSettings.getInstance().isITHelpdesk()){
                    throw messageUtil.constructSDException("integration.configuration.nonit.auth"); // No I18N
                }
                if(!ServiceDeskUtil.getInstance().isServiceDeskBuild()){
                    throw messageUtil.constructSDException("integration.configuration.notae.auth."); // No I18N
                }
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
                    // The first action's flags and asset state are copied to the service's other
                    // stored actions, so all actions of the service keep the same settings.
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
                            if(actionId.equals(currentAction.getLong("id"))){
                                continue;
                            }
                            currentAction.remove("response_configs");
                            JSONObject requestConfig = currentAction.getJSONObject("request_configs");
                            // auth_details is taken from the incoming first action, not from the
                            // stored action.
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
                            // The stored action is appended to the input's own array, so the loop
                            // below validates it and it becomes part of the input that is later
                            // saved.
                            allActions.put(currentAction);
                        }
                    }
                    int allActionsLength = allActions.length();
                    for (int j = 0; j < allActionsLength; j++) {
                        JSONObject perAction = allActions.getJSONObject(j);
                        parseActionJSON(perAction,operation,serviceName);
                    }
                }
            }

      }
    }

    /**
     * For adds, the three flags must be present, non-blank booleans. sync_to must name a target
     * allowed for the service, with one service forced to cmdb and the other allowed cmdb or
     * asset, and the target's module must be enabled. An asset target without delete_instance then
     * needs a valid asset_state. For updates, sync_to may not change, the three flags must be
     * present booleans, and asset_state is checked when delete_instance is false.
     */
    private void parseActionJSON(JSONObject perAction,String operation,String serviceName) throws Exception {
        final String ADD_ACTION = "addaction"; // No I18N
        final String UPDATE_ACTION = "updateaction"; // No I18N
        final String ADD_SERVICE = "addservice"; // No I18N
        final String UPDATE_SERVICE = "updateservice"; // No I18N
        String syncTo = "";

        JSONObject reqConfig = perAction.getJSONObject("request_configs"); //no i18n
        JSONObject reqParams = reqConfig.getJSONObject("request_params"); //no i18n

        if(ADD_ACTION.equals(operation) || ADD_SERVICE.equals(operation)){
            validateData(reqParams,"delete_instance");
            // validateData has already shown the value is not blank, so this only adds the JSON
            // boolean type check.
            validateDataType(reqParams,"delete_instance",Boolean.class);

            validateData(reqParams,"add_attribute_if_not_exists");
            validateDataType(reqParams,"add_attribute_if_not_exists",Boolean.class);

            validateData(reqParams,"enable_debug_prints");
            validateDataType(reqParams,"enable_debug_prints",Boolean.class);

            syncTo = "";
            // For this service the target is forced to cmdb and written back into the action, so
            // the stored request always carries it.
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
            // The sync helper adds its own checks for the target and service pair.
            IntegrationDataSyncUtil.getInstance().validateSyncTo(syncTo, serviceName);
            Boolean deleteInstance = reqParams.optBoolean("delete_instance");
            // asset_state is needed only when records are kept rather than deleted.
            if("asset".equals(syncTo) && !deleteInstance) {
                validateDataType(reqParams, "asset_state", JSONObject.class);
                Long assetState = reqParams.optJSONObject("asset_state").optLong("id");
                isValidState(assetState);
            }
        }
        // Updates compare against the stored action, so the action ID must exist, or
        // getServiceActionDetails throws.
        if (UPDATE_ACTION.equals(operation) || UPDATE_SERVICE.equals(operation)) {
            Long actionID = perAction.has("id") ? perAction.getLong("id") : null;
            JSONObject currentAction = getServiceActionDetails(actionID);
            JSONObject currentReqConfig = currentAction.getJSONObject("request_configs");
            JSONObject currentReqParams = currentReqConfig.getJSONObject("request_params");
             syncTo = "";
            if ("Applications Manager".equalsIgnoreCase(serviceName)) {
                syncTo = "cmdb";
            } else {
                syncTo = reqParams.optJSONObject("sync_to") != null ? reqParams.getJSONObject("sync_to").getString("name") : "";
                String oldSyncTo = currentReqParams.getJSONObject("sync_to").getString("name");
                // A changed target is refused, e.g. stored cmdb with incoming asset. Sending no
                // sync_to keeps the stored target.
                if (!syncTo.equals("") && !oldSyncTo.equals(syncTo)) {
                    throw messageUtil.constructSDException("sdp.api.validation.invalid", Arrays.asList("sync_to", "delete_instance"));
                }

            }

            // optString gives "" when the key is absent. Only "false" or another non-true text
            // triggers the asset_state check below.
            String deleteInstance = reqParams.optString("delete_instance");
                validateDataType(reqParams, "delete_instance", Boolean.class);

                validateDataType(reqParams, "add_attribute_if_not_exists", Boolean.class);

                validateDataType(reqParams, "enable_debug_prints", Boolean.class);

            if ("asset".equals(syncTo)){
                // The text "false" means records are kept, so a valid asset_state is required.
                if(!"".equals(deleteInstance) && !Boolean.parseBoolean(deleteInstance)) {
                    validateDataType(reqParams, "asset_state", JSONObject.class);
                    Long assetState = reqParams.optJSONObject("asset_state").optLong("id");
                    isValidState(assetState);
                }
            }
        }
    }

    /**
     * A state is valid when it is among all resource state IDs and is not a state that allows
     * ownership. Otherwise the invalid-value error names the asset state field.
     */
    private void isValidState(Long stateId) throws Exception{
        if(!AssetStateDOUtil.getInstance().getAllResourceStateIDs().contains(stateId) || AssetStateDOUtil.getInstance().getIsOwnershipAllowed(stateId)){
            throw messageUtil.constructSDException("sdp.api.validation.invalid",Arrays.asList(SDPAPIUtil.getI18NString("sdp.inventory.detailAsset.AssetState")));
        }
    }
}
