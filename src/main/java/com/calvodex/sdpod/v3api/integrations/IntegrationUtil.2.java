package com.calvodex.sdpod.v3api.integrations;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.util.GlobalVariablesUtil;
import com.calvodex.servicedesk.utils.SDTxHandler;
import java.util.Iterator;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class IntegrationUtil {

    private static Logger logger = Logger.getLogger(IntegrationUtil.class.getName());

    /**
     * Entries with an id update an existing field, and the rest are inserted for this action. Each
     * field is written in its own transaction, and a failure is logged and skipped, so fields
     * saved earlier in the array stay saved.
     */
    public void saveServiceActionFieldsDetails(Long actionID, JSONArray fieldDetails, Boolean isResponseField) throws Exception {
        int fieldDetailsLength = fieldDetails.length();
        for(int i=0; i<fieldDetailsLength ; i++) {
            JSONObject fieldObject = fieldDetails.getJSONObject(i);
            if(fieldObject.has("id")) {
                Long id = fieldObject.getLong("id");
                Criteria crit = new Criteria(Column.getColumn("ServiceActionFields", "SERVICEACTIONFIELDID"), id, 0);
                DataObject dObj = DBUtilities.getInstance().getRows("ServiceActionFields", crit);
                Row row = dObj.getRow("ServiceActionFields", crit);

                // On update, only the keys present are changed, and absent keys keep their stored
                // values.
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
                final DataObject dObj = ResourcesUtil.getInstance().constructDataObject();
                Row integrationFieldRow = new Row("ServiceActionFields");
                // New fields require label and default_value, and getString throws when either is
                // missing. The type defaults to "String".
                integrationFieldRow.set("FIELDLABEL", fieldObject.getString("label"));
                integrationFieldRow.set("DEFAULTVALUE", fieldObject.getString("default_value"));
                integrationFieldRow.set("FIELDTYPE", fieldObject.has("type") ? fieldObject.getString("type") : "String");
                integrationFieldRow.set("SERVICEACTIONID", actionID);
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

    public void deleteResponseScript(Long actionID) {
        try{
            Criteria crit = new Criteria(Column.getColumn("ServiceResponseScript", "SERVICEACTIONID"), actionID, 0);
            ResourcesUtil.getInstance().delete(crit);
        }
        catch (Exception e){
            logger.log(Level.SEVERE, "Exception while deleting response script for action with ID {0} ", new Object[]{actionID});
            e.printStackTrace();
        }
    }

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

    public void saveResponseScript(Long actionID, String script){
        // Deleting first keeps a single script row per action, so saving always replaces rather
        // than appends.
        deleteResponseScript(actionID);
        addResponsScript(actionID, script);
    }

    public Long saveServiceActionDetails(JSONObject action, Long serviceID, Long actionID) throws Exception {
        logger.log(Level.FINE, "saveServiceActionDetails()");
        if(actionID==null) {
            String actionName = action.getString("name");
            // Action names must be unique within a service. A clash goes to
            // handleDuplicateActionNameException instead of creating a row.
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
                // The id is read back from the same Row that was added. The fields and script
                // below are keyed to that id.
                actionID = (Long)row.get("SERVICEACTIONID");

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
                // On update, a name that already belongs to this same action is accepted, and only
                // another action's use of it counts as a duplicate.
                if (getActionID(actionName, serviceID) != null && getActionID(actionName, serviceID).compareTo(actionID) != 0) {
                    handleDuplicateActionNameException(actionName, serviceID);
                }
            }
            // The ServiceAction row is loaded and written only when name or description is sent.
            // Configs, fields and script are handled independently.
            if(action.has("name") || action.has("description")) {
                Criteria crit = new Criteria(Column.getColumn("ServiceAction", "SERVICEACTIONID"), actionID, 0);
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

    public Long saveServiceDetails(JSONObject inputJson, Long serviceID) throws Exception {
        logger.log(Level.FINE, "Saving service details.");
        String serviceName = null;

        if(serviceID==null) {
            serviceName = inputJson.getString("name");

            if (getServiceID(serviceName) == null) {
                String serviceDescription = (inputJson.has("description")) ? inputJson.getString("description") : "";
                // optBoolean falls back to true, so a new service is enabled unless the input says
                // otherwise.
                String serviceConfiguration = inputJson.optString("configuration",(String) null);
                Boolean isEnabled = inputJson.optBoolean("isEnabled",true);
                final DataObject dObj = ResourcesUtil.getInstance().constructDataObject();
                Row row = new Row("Services");
                row.set("SERVICENAME", serviceName);
                row.set("DESCRIPTION", serviceDescription);
                if(serviceConfiguration != null) {
                    JSONObject configObject = new JSONObject(serviceConfiguration);
                    // On create, a blank hostedDomain means the server fills it in. It gets
                    // "<scheme>://<web url>" along with a fresh uppercase random UUID as appKey.
                    if(configObject.has("hostedDomain") && configObject.getString("hostedDomain").equals("")) {
                        configObject.put("appKey",UUID.randomUUID().toString().toUpperCase());
                        configObject.put("hostedDomain",ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl());
                    }

                    // The Outlook service gets its key pair generated only here, at creation.
                    if("outlookOffice".equals(serviceName))
                        configObject = generatePublicAndPrivateKeysForOutlookOffice(configObject);

                    serviceConfiguration = configObject.toString();
                }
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
                serviceID = row.getLong("SERVICEID");
                // Creating Key Manager Plus records a status history entry, for example
                // "status_enabled_edit". UEM Products records nothing on create, and every other
                // service records "add".
                if( isEnabled != null && "Key Manager Plus".equals(serviceName)) {
                    addHistory("status_"+(isEnabled?"enabled_":"disabled_")+"edit", serviceName, serviceID);
                } else if(!"UEM Products".equals(serviceName)) {
                    addHistory("add", serviceName, serviceID);
                }
                // Runs after the service row is added, so the new SERVICEID is available.
                if("outlookOffice".equals(serviceName))
                    populateActionableCardNotifications(serviceID);

                if(inputJson.has("actions")) {
                    JSONArray allActions = inputJson.getJSONArray("actions");
                    int allActionsLength = allActions.length();
                    for (int j = 0; j < allActionsLength; j++) {
                        JSONObject perAction = allActions.getJSONObject(j);
                        saveServiceActionDetails(perAction, serviceID, null);
                    }
                }

            } else {
                handleDuplicateServiceNameException(serviceName);
            }
        }
        else {
            boolean skipHistory = false;
            if(inputJson.has("name")) {
                serviceName = inputJson.getString("name");
                // The same rule applies to service names: a match on this service's own id is not
                // a duplicate.
                if (getServiceID(serviceName) != null && getServiceID(serviceName).compareTo(serviceID) != 0) {
                    handleDuplicateServiceNameException(serviceName);
                }
            }
            if(inputJson.has("name") || inputJson.has("description") || inputJson.has("isEnabled") || inputJson.has("configuration")) {
                Criteria crit = new Criteria(Column.getColumn("Services", "SERVICEID"), serviceID, 0);
                DataObject dObj = DBUtilities.getInstance().getRows("Services", crit);
                Row row = dObj.getRow("Services", crit);

                if(inputJson.has("name")) {
                    row.set("SERVICENAME", getIntegrationServiceName(serviceID));
                }
                if(inputJson.has("description")) {
                    row.set("DESCRIPTION", inputJson.getString("description"));
                }
                if(inputJson.has("configuration")) {
                    String serviceConfiguration = inputJson.optString("configuration",(String) null);
                    JSONObject configObject = new JSONObject(serviceConfiguration);
                    // On update, a blank hostedDomain is refilled, but no new appKey is issued, so
                    // the existing appKey in the stored configuration is not regenerated by this
                    // path.
                    if(configObject.has("hostedDomain") && configObject.getString("hostedDomain").equals("")) {
                        configObject.put("hostedDomain",ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl());
                    }
                    // Configurations carrying selected_logs are saved without a history entry.
                    if(configObject.has("selected_logs")) {
                        skipHistory = true;
                    }
                    // Keep the stored key material when the Outlook configuration is edited
                    if(inputJson.has("name") && "outlookOffice".equals(inputJson.getString("name"))) {
                        JSONObject serviceConfigObj = getIntegrationServiceConfiguration(serviceID);
                        configObject.put("exponent",serviceConfigObj.getString("exponent"));
                        configObject.put("modulus",serviceConfigObj.getString("modulus"));
                        configObject.put("privateKey",serviceConfigObj.getString("privateKey"));
                        configObject.put("publicKey",serviceConfigObj.getString("publicKey"));
                    }
                    row.set("CONFIGURATION", configObject.toString());
                }
                String operation = "edit";
                // The name is resolved here when the input has none, because the history and skip
                // rules below depend on it.
                if(serviceName == null) {
                    serviceName = getIntegrationServiceName(serviceID);
                }

                // The status only counts as changed when the requested value differs from the
                // stored one. Disabling an enabled service, for example, turns "edit" into
                // "status_disabled_edit".
                if(inputJson.has("isEnabled") && inputJson.getBoolean("isEnabled") != row.getBoolean("ISENABLED")) {
                    row.set("ISENABLED",Boolean.valueOf(inputJson.getBoolean("isEnabled")));
                    operation =(inputJson.getBoolean("isEnabled")?"status_enabled_":"status_disabled_")+operation;
                }
                // History is skipped for a plain edit of UEM Products and for solarwinds when no
                // user is in context. The solarwinds match ignores case.
                if("UEM Products".equals(serviceName) && "edit".equals(operation)) {
                    skipHistory = true;
                } else if (serviceName.equalsIgnoreCase("solarwinds") && ServiceDeskUtil.getInstance().getUserId() == null) {
                    skipHistory = true;
                }
                // ADSelfService Plus edits that carry globalConfig are also saved without history.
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
                if(!skipHistory) addHistory(operation, serviceName, serviceID);
            }
            if(inputJson.has("actions")) {
                JSONArray allActions = inputJson.getJSONArray("actions");
                int allActionsLength = allActions.length();
                for (int j = 0; j < allActionsLength; j++) {
                    JSONObject perAction = allActions.getJSONObject(j);
                    // Actions with an id are updated, and those without one are created under this
                    // service.
                    Long actionID = (perAction.has("id"))?perAction.getLong("id"):null;
                    saveServiceActionDetails(perAction, serviceID, actionID);
                }
                // Site24x7 Integration logs one extra "edit" after its actions are saved, using
                // the name stored for the service.
                String actionServiceName = getServicName(serviceID);
                if("Site24x7 Integration".equals(actionServiceName)) {
                    addHistory("edit", actionServiceName, serviceID);
                }
            }
        }

        return serviceID;
    }

    /**
     * Returns an empty string when the lookup fails.
     */
    public String getActionName(Long actionID) {
        String actionName = "";
        try {
            Criteria crit = new Criteria(Column.getColumn("ServiceAction", "SERVICEACTIONID"), actionID, 0);
            actionName = DBUtilities.getInstance().getResultObject("ServiceAction", crit, "ACTIONNAME").toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return actionName;
    }

    /**
     * Builds placeholders from the response fields of every action of the service only. Each key
     * is "<action name>.<field label>" with spaces turned into underscores. For example, action
     * "Create Ticket" and label "Ticket Id" give the key "Create_Ticket.Ticket_Id". Any mode other
     * than "labels" or "values" returns null.
     */
    public JSONObject getServiceSpecificFields(Long serviceId, String mode) throws Exception {
        JSONObject field_labels = new JSONObject();
        JSONObject field_values = new JSONObject();
        JSONObject servicePlaceHolderValues = new JSONObject();
        JSONObject servicePlaceHolderLabels = new JSONObject();
        SelectQueryImpl sq1 = new SelectQueryImpl(new Table("Services"));

        String[] joinCol1 = {"SERVICEID"};
        String[] joinCol2 = {"SERVICEID"};
        Join join1 = new Join("Services","ServiceAction",joinCol1,joinCol2,2);
        sq1.addJoin(join1);

        Criteria allActionsForThisService = new Criteria(Column.getColumn("Services","SERVICEID"),serviceId,0);
        sq1.addSelectColumn(Column.getColumn("Services","*"));
        sq1.addSelectColumn(Column.getColumn("ServiceAction","*"));
        String[] joinCol3 = {"SERVICEACTIONID"};
        String[] joinCol4 = {"SERVICEACTIONID"};
        Join join2 = new Join("ServiceAction","ServiceActionFields",joinCol3,joinCol4,2);
        new Join("ServiceAction","ServiceActionFields",joinCol3,joinCol4,2);
        sq1.addJoin(join2);

        Criteria responseFields = new Criteria(Column.getColumn("ServiceActionFields","ISRESPONSEFIELD"),Boolean.TRUE,0);

        sq1.setCriteria(allActionsForThisService.and(responseFields));

        sq1.addSelectColumn(Column.getColumn("ServiceActionFields","*"));
        String[] joinCol5 = {"SERVICEACTIONFIELDID"};
        String[] joinCol6 = {"SERVICEACTIONFIELDID"};
        Join join3 = new Join("ServiceActionFields","ServiceActionFieldsData",joinCol5,joinCol6,2);
        sq1.addJoin(join3);
        sq1.addSelectColumn(Column.getColumn("ServiceActionFields","*"));
        sq1.addSelectColumn(Column.getColumn("ServiceActionFieldsData","*"));
        DataObject dobj = DataAccessUtil.getInstance().get(sq1);
        Iterator iterator = dobj.getRows("ServiceActionFields");
        Row row;
        while (iterator.hasNext()){
            row= (Row) iterator.next();
            // Entries are keyed by field id, which pairs each label with its stored value below.
            // Each row costs one extra action-name lookup.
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
            // Two fields whose action and label produce the same placeholder collapse into one
            // entry, and the later one wins.
            servicePlaceHolderValues.put( field_labels.getString(key).replaceAll(" ", "_"), field_values.getString(key));
            servicePlaceHolderLabels.put( field_labels.getString(key).replaceAll(" ", "_"), field_labels.getString(key).replaceAll("\0", "_"));
        }
        logger.log(Level.FINE,"Printing the servicePlaceHolderLabels {0}",new Object[]{servicePlaceHolderLabels});
        if(mode.equalsIgnoreCase("labels")){
            return servicePlaceHolderLabels;
        }else if(mode.equalsIgnoreCase("values")){
            return servicePlaceHolderValues;
        }
        return null;
    }

    /**
     * Substitution runs in a fixed order: global variables first, then for each key the plain
     * "${{key}}", then "${{module.key}}", then the whole-module forms. Any "${{...}}" still left
     * afterwards is removed, so unknown placeholders become empty text rather than staying in the
     * output. If an exception occurs, the string is returned as far as it had been replaced.
     */
    public String replacedString(String placeHolderString,JSONObject placeHolderValues, String module) {
        try {
            placeHolderString = GlobalVariablesUtil.replace(placeHolderString, true, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            String key;
            Iterator<String> itr = placeHolderValues.keys();
            while (itr.hasNext()) {
                key = (String) itr.next();
                Object value = placeHolderValues.get(key);
                String valueString = value.toString();
                if (value instanceof JSONObject || value instanceof JSONArray) {
                    valueString = StringEscapeUtils.escapeJava(valueString);
                }
                // Plain "${{key}}" gets the raw string form, and only JSON objects and arrays are
                // Java-escaped. For module "request" and key "id" = 5, "${{id}}" becomes "5".
                placeHolderString = placeHolderString.replace("${{"+key+"}}",valueString);

                String moduleKey = module + "." + key;
                if (placeHolderString.contains("${{"+moduleKey+"}}")) {
                    String moduleKeyPlaceholder = "${{" + moduleKey + "}}";
                    // The module-qualified form is always Java-escaped, even for scalars, so a
                    // value with quotes stays valid inside a JSON string. For example,
                    // "${{request.subject}}" with value a"b becomes a\"b.
                    String moduleValueString = StringEscapeUtils.escapeJava(value.toString());
                    placeHolderString = placeHolderString.replace(moduleKeyPlaceholder, moduleValueString);
                }
                if (placeHolderString.contains("${{"+module+"}}") ){
                    // The check looks for the bare "${{module}}", but only the quoted form
                    // "\"${{module}}\"" is replaced, with the escaped JSON of every value. An
                    // unquoted "${{module}}" is left for the final strip to remove.
                    placeHolderString = placeHolderString.replace("\"${{"+module+"}}\"",StringEscapeUtils.escapeJava(placeHolderValues.toString()));
                }
                // The single-brace "${module}" is a separate form that also receives the escaped
                // JSON of all values.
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
     * Only module and moduleID are optional. A missing serviceActionId, userId, timeStamp,
     * requestData or responseData throws before anything is added, and add failures propagate to
     * the caller.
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
        row.set("SERVICEACTIONID",Long.valueOf(actionDetails.getLong("serviceActionId")));
        row.set("USERID",Long.valueOf(actionDetails.getLong("userId")));
        row.set("TIMESTAMP", Long.valueOf(actionDetails.getLong("timeStamp")));
        row.set("REQUESTDATA",actionDetails.getString("requestData"));
        row.set("RESPONSEDATA",actionDetails.getString("responseData"));
        dObj.addRow(row);

        ResourcesUtil.getInstance().add(dObj);
    }
}
