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

public class IntegrationUtil {

    private static IntegrationUtil integUtil;    // Shared instance of the class

    private static Logger logger = Logger.getLogger(IntegrationUtil.class.getName());

    public static SDResourceBundle bnd = null;
    protected MessageUtil messageUtil = MessageUtil.getInstance();

    public static final HashMap PRODUCT_CODE_TO_NAME = new HashMap();

    // Collects the expanded request config entries of the action being saved
    private JSONArray configArray;

    static{
        PRODUCT_CODE_TO_NAME.put("RAP","Remote Access Plus");
        PRODUCT_CODE_TO_NAME.put("PMP","Patch Manager Plus");
        // The Endpoint Central code depends on the license type at class load. Only one of DCMSP
        // or DCEE is ever present.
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
        // The instance is created once. The resource bundle is rebuilt for the default locale on
        // every call, including calls that reuse the existing instance.
        if (integUtil == null) {
            integUtil = new IntegrationUtil();
        }
        Locale locale = Locale.getDefault();

        bnd = new SDResourceBundle(locale);

        return integUtil;
    }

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
        if (!input.has(key)) {
            throw messageUtil.constructSDException("sdp.api.validation.mandatory.notfound", paramsList);
        }
    }

    // check whether mandatory key empty or not
    private void checkEmpty(JSONObject input, String key) throws Exception {
        List paramsList = new LinkedList();
        // The key must exist before this call, because get throws on a missing key. A JSON null
        // reads as "null" and is not treated as empty. Whitespace-only values are rejected.
        if (input.get(key) == null || input.get(key).toString().trim().length() == 0) {
            throw messageUtil.constructSDException("sdp.api.validation.mandatory.update.empty", paramsList);
        }
    }

    // check JSON datatype validation
    private void checkType(JSONObject input, String key, Class type) throws Exception {
        List paramsList = new LinkedList();
        paramsList.add(key);
        // A JSON null is not an instance of the expected class, so it fails this check.
        if (!type.isInstance(input.get(key))) {
            throw messageUtil.constructSDException("sdp.api.validation.invalid", paramsList);
        }
    }

    // method for checking datatype and its existence of a key in a json
    private void validateDataType(JSONObject input, String key, Class type) throws Exception {
        checkExistence(input,key);
        checkType(input,key,type);
    }

    // method for checking existence and its value of a key in a json
    private void validateData(JSONObject input, String key) throws Exception {
        checkExistence(input,key);
        checkEmpty(input,key);
    }

    /**
     * Add requires name, request_configs.request_params with http_method and url, and
     * request_configs.auth_details with auth_mechanism. Optional top-level sections must be JSON
     * objects when present.
     */
    public void parseActionJsonForAdd(JSONObject perAction) throws Exception{
        validateData(perAction, "name");

        // validation for request params
        validateDataType(perAction, "request_configs", JSONObject.class);

        JSONObject reqConfig = perAction.getJSONObject("request_configs");
        validateDataType(reqConfig, "request_params", JSONObject.class);

        JSONObject reqParams = reqConfig.getJSONObject("request_params");
        validateData(reqParams, "http_method");
        validateData(reqParams, "url");

        validateDataType(reqConfig, "auth_details", JSONObject.class);
        JSONObject authDetails = reqConfig.getJSONObject("auth_details");
        validateData(authDetails, "auth_mechanism");

        checkActionKeyTypes(perAction);
    }

    /**
     * Update requires only id. Name, when sent, must not be blank, and the other sections are
     * checked only when present.
     */
    public void parseActionJsonForUpdate(JSONObject perAction) throws Exception{
        validateData(perAction, "id");
        if( perAction.has("name")) {
            checkEmpty(perAction, "name");
        }
        checkActionKeyTypes(perAction);
    }

    public void parseInputJson(JSONArray inputArray, String operation) throws Exception{
        int j, inputArrayLength;
        JSONObject perAction;

        // Only a single empty object is rejected here. An empty array "[]" passes, and its loops
        // below do nothing.
        if( inputArray.toString().equals("[{}]")) {
            throw messageUtil.constructSDException("sdp.api.errormessage.inputdata.entitykeynotfound");
        }

        // Operation names are compared ignoring case. An unknown operation validates nothing and
        // returns normally.
        if ( operation.equalsIgnoreCase("addservice")){

            JSONObject inputJson = inputArray.getJSONObject(0);
            if ( inputJson.has("actions")){
                // The actions value is re-parsed from a string. org.json getString throws if the
                // value is not a string, so addservice needs actions sent as JSON text.
                inputJson.put("actions", new JSONArray(inputJson.getString("actions")));
            }
            validateData(inputJson, "name");
            // After re-parsing, actions is always an array when present. This call mainly rejects
            // a missing actions key.
            validateDataType(inputJson, "actions", JSONArray.class);

            JSONArray allActions = inputJson.getJSONArray("actions");
            int allActionsLength= allActions.length();
            for ( j=0; j < allActionsLength; j++){
                perAction = allActions.getJSONObject(j);
                parseActionJsonForAdd(perAction);
            }
        }

        if ( operation.equalsIgnoreCase("addaction")){

            inputArrayLength = inputArray.length();
            for( j=0; j < inputArrayLength; j++){
                perAction = inputArray.getJSONObject(j);
                parseActionJsonForAdd(perAction);
            }
        }

        if ( operation.equalsIgnoreCase("updateservice")){
            JSONObject inputJson = inputArray.getJSONObject(0);
            if ( inputJson.has("actions")){
                // Unlike addservice, toString here accepts actions given either as a JSON array or
                // as JSON text.
                inputJson.put("actions", new JSONArray(inputJson.get("actions").toString()));
            }
            validateData(inputJson, "id");
            if( inputJson.has("name"))
                checkEmpty(inputJson, "name");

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

            perAction = inputArray.getJSONObject(0);
            parseActionJsonForUpdate(perAction);
        }
    }

    /**
     * Always throws. The message carries the name and the ID found in the cache, which is null if
     * the name is not cached.
     */
    private void handleDuplicateServiceNameException(String serviceName) throws Exception{

        List paramsList = new LinkedList();
        Long serviceID = getInstance().getServiceID(serviceName);
        logger.log(Level.INFO, "DuplicateServiceNameException: Service name [{0}] already exists with ID {1}", new Object[]{serviceName, serviceID});
        paramsList.add(serviceName);
        paramsList.add(serviceID);
        throw MessageUtil.getInstance().constructSDException("api.integ.dupservicename", paramsList);
    }

    private void handleDuplicateActionNameException(String actionName, Long serviceID) throws Exception{

        List paramsList = new LinkedList();
        Long actionID = getInstance().getActionID(actionName, serviceID);
        logger.log(Level.INFO, "DuplicateServiceNameException: Service name [{0}] already exists with ID {1}", new Object[]{actionName, actionID});
        paramsList.add(actionName);
        paramsList.add(actionID);
        throw MessageUtil.getInstance().constructSDException("api.integ.dupactionname", paramsList);
    }

    public Long getServiceID(Long actionID) throws Exception {

        // Populate The Properties Of The Object From JSON Cache
        JSONObject cacheObject = getIntegrationDetailsFromCache();

        // Declare A Variable To Hold The Service ID
        Long serviceID = null;

        // Flag To Indicate If The Service ID Is Found
        boolean serviceIDFound = false;

        try {
            // Retrieve The Action ID Array From The Cache Object
            JSONArray actionIDArray = cacheObject.getJSONArray("actionID");

            // Iterate Through The Action ID Array
            int arrayLength = actionIDArray.length();
            // Cache entries under "actionID" map an action ID string to its service ID. For
            // example, {"101": 5} gives service 5 for action 101. The result is null when the
            // action is not found or the cache read throws a JSONException, which is logged.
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
            // Reverse lookup: entries under "serviceName" map a name to an ID. The first name
            // whose ID equals serviceId is returned, or null if none matches.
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
            // There is no break, so if several entries hold the same name, the last one wins.
            // Names must match exactly, including case.
            for (int i = 0; i < arrayLength; i++) {

                // Retrieve The Service Name Object At Each Index
                JSONObject serviceNameObject = serviceNameArray.getJSONObject(i);

                // Check If The Service Name Exists In The Object
                if (serviceNameObject.has(serviceName)) {
                    serviceID = serviceNameObject.getLong(serviceName);
                }
            }
        } catch (JSONException e) {
            logger.log(Level.SEVERE, "Error occurred while retrieving serviceID for serviceName {0}: {1}", new Object[]{serviceName, e.getMessage()});
        }

        return serviceID;
    }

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
                // Only the first key of each entry is read, so each entry is expected to hold one
                // action.
                String actionIDKey = (String) actionIDObject.keys().next();
                Long serviceIDForAction = actionIDObject.getLong(actionIDKey);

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
     * Unlike decryption, a failure here is logged and rethrown to the caller.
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
     * A null input, or a value that fails to decrypt, is returned unchanged instead of throwing.
     */
    public String getDecryptedValue(String value) throws Exception{
        try {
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
     * Turns each key of one config section into a flat entry with param_key, param_value,
     * is_encrypted and param_type, and appends it to configArray. Keys listed in encryptMe get
     * their value encrypted before storing; all others are stored as plain text.
     */
    public void jsonObjectExpander(JSONObject jsonObject, String paramType, List encryptMe, Long actionID) throws Exception {

        String key, paramValue;
        Iterator itr = jsonObject.keys();
        while(itr.hasNext()){
            key = (String)itr.next();
            // toString stores nested objects and arrays as JSON text, and a JSON null as the text
            // "null". That is why the check below also matches "null".
            paramValue = jsonObject.get(key).toString();
            JSONObject template = new JSONObject();
            template.put("param_key",key);

            if( encryptMe.contains(key)) {

                // A null value for an encrypted key reuses the value from the stored request
                // config of this action. It becomes an empty string if there is no stored config
                // or it has no such section. Either way it is encrypted again below.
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
                        // If the section also carries "iv" and "key" entries, the value is
                        // decrypted with AES using them; otherwise RSA is used. Those two entries
                        // are themselves iterated as keys and stored like any other key.
                        if(jsonObject.has("iv") && jsonObject.has("key")) {
                            paramValue = SecurityUtil.getInstance().decryptAES(paramValue, jsonObject.getString("key"), jsonObject.getString("iv"));
                        }
                        else {
                            paramValue = SecurityUtil.getInstance().decryptDataWithRSA(paramValue);
                        }
                    }
                    catch(Exception e) {
                        logger.log(Level.SEVERE, "Catching exception if unable to decrypt value (When sent within backend, won't be able to encrypt)", e.getMessage());
                    }
                }

                template.put("param_value", getEncryptedValue(paramValue));
                template.put("is_encrypted", Boolean.TRUE);
                // Each listed key is consumed once. JSON object keys are unique, so this only
                // shrinks the list handed in for this section.
                encryptMe.remove(key);
            }
            else {
                template.put("param_value",paramValue);
                template.put("is_encrypted",Boolean.FALSE);
            }
            template.put("param_type",paramType);
            configArray.put(template);
        }
    }

    public void deleteServiceRequestDataDetails(Long actionID) {

        try {
            Criteria crit = new Criteria(Column.getColumn("ServiceRequestData", "SERVICEACTIONID"), actionID, 0); //No I18N
            ResourcesUtil.getInstance().delete(crit);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while deleting request data for action with ID {0} : {1}", new Object[]{actionID, e.getMessage()});
            e.printStackTrace();
        }
    }

    /**
     * Failures are logged and swallowed, so the caller continues even if the payload row was not
     * added.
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
                // Entries have the form "section.key". For example, "auth_details.password" adds
                // "password" to the auth_details list. With more dots only the second segment is
                // used: "a.b.c" gives "b". An entry without a dot throws on split[1] and is
                // skipped. Unknown sections are ignored.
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
                        // Keys named under response_format are passed as the encrypt list for that
                        // section, so their values are encrypted too.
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

        // Sections are expanded in this fixed order, which is the order of entries in the returned
        // array.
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

            // Stored payload data is removed whenever request_payload is present. An empty "{}"
            // therefore clears the payload without adding a new one or a payload_data_type entry.
            deleteServiceRequestDataDetails(actionID);

            String requestPayloadString = requestConfigs.get("request_payload").toString(); 
            if ( !requestPayloadString.equals("{}"))
            {
                JSONObject requestPayload = new JSONObject(requestPayloadString);
                // A missing type or data is stored as an empty string.
                String payLoadType = requestPayload.has("type")?requestPayload.get("type").toString():"";
                String payLoadData = requestPayload.has("data")?requestPayload.get("data").toString():"";
                addServiceRequestDataDetails(actionID,payLoadData);
                JSONObject payloadDataObj  = new JSONObject();
                payloadDataObj.put("param_key","payload_data_type");
                if(payLoadType.equalsIgnoreCase("form_url_encoded"))
                {
                    payloadDataObj.put("param_value","form_url_encoded");
                }else
                    payloadDataObj.put("param_value",payLoadType);
                payloadDataObj.put("param_type","payload_params");
                payloadDataObj.put("is_encrypted",Boolean.FALSE);
                configArray.put(payloadDataObj);
            }
        }

        return configArray;
    }

    public void saveServiceActionReqConfigDetails(Long actionID, JSONObject requestConfigs) throws Exception{

        // The shared instance collects entries in this field and getRequestConfigArray appends to
        // it and returns it. It must be reset first, or entries from an earlier save would be
        // written again for this action.
        configArray = new JSONArray();
        configArray = getRequestConfigArray(actionID, requestConfigs);
        DataObject dObj = ResourcesUtil.getInstance().constructDataObject();

        try {
            // For each entry, any stored row with the same action, param type and key is deleted
            // before the new row is queued, so each such triple keeps one row. Stored keys absent
            // from the input keep their old rows. The deletes run here, before the transaction;
            // only the add runs inside it.
            for(int i=0,len=configArray.length();i<len;i++) {

                JSONObject configObject = configArray.getJSONObject(i);

                Criteria crit = new Criteria(Column.getColumn("ServiceActionConfig", "SERVICEACTIONID"), actionID, 0); //No I18N
                crit = crit.and(new Criteria(Column.getColumn("ServiceActionConfig", "PARAM_TYPE"), configObject.getString("param_type"), 0)); //No I18N
                crit = crit.and(new Criteria(Column.getColumn("ServiceActionConfig", "PARAM_KEY"), configObject.getString("param_key"), 0)); //No I18N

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
                // Only the add of the collected rows runs in the transaction. A failure is logged,
                // not rethrown, so the caller sees a normal return.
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

}
