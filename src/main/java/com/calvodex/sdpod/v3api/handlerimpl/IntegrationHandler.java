/*
 * Serves the integration (service action) admin API: lists which modules a user may bind actions
 * to, lists the dollar variables each module offers, runs an action, and reports configured size
 * limits. Several custom operations are routed in handleOperation, and any other operation goes to
 * the parent handler. Module access is decided in one place, isModuleEnabled plus isUserPermitted.
 * That pair is reused by isAuthorized for single actions and list searches, and by
 * applyScopingRulesForSelectQuery to hide actions of forbidden modules from queries. History rows
 * and history queries also carry the action's MODULE, so audit entries can be filtered per module.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class IntegrationHandler extends AdminEntityHandler {

    public IntegrationHandler(Entity entity) {
        super(entity);
    }

    private static Logger logger = Logger.getLogger(IntegrationHandler.class.getName());

    /**
     * Builds the module list in the order request, problem, change, project, task, release.
     * Request is always present, and each other module appears only if its module switch and,
     * where checked, a role or the projects-tab permission allow it. The keys it returns also
     * drive the dollar_variables operation.
     */
    protected JSONArray getMetainfo() throws Exception {
        ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
        AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class
                    .forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl")
                    .newInstance();    
        JSONArray metainfo = new JSONArray();
        JSONObject modules = new JSONObject();
        JSONArray events = new JSONArray();
        modules=new JSONObject();
        modules.put("key","request");
        modules.put("name", SDPAPIUtil.getI18NString("sdp.requests.common.requests"));
        // The same modules object is reused and its key and name are overwritten for each module.
        // The entry is therefore stored as a copy made from its string form, so a later put cannot
        // change entries already added.
        metainfo.put(new JSONObject(modules.toString()));
        
        
        if(ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule")){
            
            modules.put("key", "problem");
            modules.put("name", SDPAPIUtil.getI18NString("common.problem"));
            metainfo.put(new JSONObject(modules.toString()));
        }
        if(ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")){

            modules.put("key", "change");
            modules.put("name", SDPAPIUtil.getI18NString("common.change"));
            metainfo.put(new JSONObject(modules.toString()));
        }
        if (ServiceDeskUtil.getInstance().isModuleEnabled("Projects")
                && sdpBridge.isUserAllowedToViewProjectsTab()) {
            
            modules.put("key", "project");
            modules.put("name", SDPAPIUtil.getI18NString("common.project"));
            metainfo.put(new JSONObject(modules.toString()));
        }
        if(ServiceDeskUtil.getInstance().isUserContainsRole("TaskConfig")){
            

            modules.put("key", "task");
            modules.put("name", SDPAPIUtil.getI18NString("common.task"));
            metainfo.put(new JSONObject(modules.toString()));
        }

        // Release hangs on the change module switch and needs no role here. It is built as a fresh
        // object carrying an empty events array, and it is added directly rather than copied.
        if (ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
            modules = new JSONObject();
            events = new JSONArray();
            modules.put("key", "release");
            modules.put("name", SDPAPIUtil.getI18NString("admin.module.releases"));
            modules.put("events", events);
            metainfo.put(modules);
        }

        return metainfo;
    }


/**
 * Decides access by module name; an empty name means the caller had only a webhook id. In that
 * case the module comes from the stored ServiceAction for that id, or from the request's old bean
 * when no action is found. Either way the answer comes from isModuleEnabled.
 */
public boolean beanObjCheck(String moduleName, APIRequest apiRequest, Long webhookID) throws Exception{
    if(!moduleName.isEmpty() ){
        return isModuleEnabled(moduleName,apiRequest );
    } else{
        // only the webhook id is known; fall back to the old bean when the ServiceAction is gone
        JSONObject webhookData=IntegrationUtil.getInstance().getServiceAction(webhookID);
        String webhookModule;
        if(webhookData != null) {
            webhookModule=webhookData.getString("module");
        } else{
            webhookModule= apiRequest.authInfo.oldBean.getString("module");
        }
        return isModuleEnabled(webhookModule,apiRequest);
    }
}
    @Override
    protected void fillHistoryRow(Row historyRow, String operation, Long userId, String desc, DataObject currentOrChildEntityDO, EntityBeanObject partialChildObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
        // The parent fills the common history columns first. This method then adds the MODULE
        // column, so getHistoryScopeCriteria can later filter history by module.
        super.fillHistoryRow(historyRow, operation, userId, desc, currentOrChildEntityDO, partialChildObj, entityIDMap, additionalInfo);
        // On delete, the entity DO is loaded again by the current entity id instead of using the
        // object passed in. The module is then read from that loaded DO.
        if(operation.equals("delete")){
            currentOrChildEntityDO=getEntityDO(APIContext.getAPIRequest().inputData.getCurrentEntityID());
        }
        Object module =currentOrChildEntityDO.getFirstValue("ServiceAction","MODULE");
        historyRow.set("MODULE", module);
    }
    
    @Override
    protected  Criteria getHistoryScopeCriteria( NavigationInfo navigationInfo) throws Exception{
        Criteria crit =super.getHistoryScopeCriteria(navigationInfo);

        JSONObject inputData =APIContext.getAPIRequest().inputData.getInputJSON();
        if( inputData!=null && inputData.has("module") ){
            Criteria categoryCrit = new Criteria(Column.getColumn("AdminAuditHistory", "MODULE"), inputData.getString("module"), QueryConstants.EQUAL);
            return SDPAPIUtil.mergeCriteria(crit, categoryCrit);
        }
        
      return crit ;
    }
    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject beanObj, APIRequest apiRequest) throws Exception{
        Boolean isAuthorized= super.isAuthorized(info, definedRoles, beanObj, apiRequest);
        if( isAuthorized && apiRequest.entity.getName().equalsIgnoreCase("app_service_action")) {
        // A null bean means a list request, so the module is taken from the list search. If the
        // search has no module field, or there is no list info, the request is allowed.
        if(beanObj==null){ // in case of list info!
            ListInfo listInfo = apiRequest.inputData.getListInfo();
            if(listInfo != null){
                JSONObject listInfoJson=listInfo.getListInfo();
                if(!listInfoJson.isEmpty()){
                    if(listInfoJson.has("search_criteria")){
                        // A single search_criteria object is checked only when its field is
                        // "module". A module criterion with no value is refused, and one on any
                        // other field falls through to allow.
                        if(listInfoJson.get("search_criteria")  instanceof JSONObject){
                            String moduleName;
                            JSONObject searchCriteria= listInfoJson.getJSONObject("search_criteria");
                            if(searchCriteria.getString("field").equals("module")){
                                if(searchCriteria.has("value")){
                                    moduleName=searchCriteria.getString("value");
                                    return beanObjCheck(moduleName, apiRequest, null);
                                } else{
                                    return false;
                                }
                            }
                            
                        } else{
                            String moduleName;
                            JSONArray searchCriteria= listInfoJson.getJSONArray("search_criteria");
                            int n =searchCriteria.length();
                            // Only the first criterion whose field is "module" decides; later
                            // criteria are not examined. For example,
                            // [{field:"name"},{field:"module",value:"problem"}] is decided by the
                            // problem check.
                            for(int i=0;i<n;i++){
                                if(searchCriteria.getJSONObject(i).getString("field").equals("module")){
                                    if(searchCriteria.getJSONObject(i).has("value")){
                                        moduleName=searchCriteria.getJSONObject(i).getString("value");
                                        return beanObjCheck(moduleName, apiRequest, null);
                                    } else{
                                        return false;
                                    }
                                }
                            }
    
                        }
                    } else{
                        // With no search_criteria at all, a top-level "module" in the input JSON
                        // is used instead.
                        JSONObject inputJSON= apiRequest.inputData.getInputJSON();
                        if(inputJSON.has("module")){
                            String moduleName=inputJSON.getString("module");
                            return beanObjCheck(moduleName, apiRequest, null);
                        }
                        
                    }
                }
            }
            return true;
        }
        // For a single action, optString yields an empty name when "module" is absent.
        // beanObjCheck then resolves the module from the stored action by id. A bean with
        // "service" but no "id" keeps the parent's result.
        if(beanObj.has("service")|| beanObj.has("id")){
            String moduleName=beanObj.optString("module");
            if(beanObj.has("id")){
                Long webhookID=beanObj.getLong("id");
                return beanObjCheck(moduleName, apiRequest, webhookID);
            }
        }
    }
        return isAuthorized;
    }
    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException,Exception {

        // dollar_variables returns one array per allowed module key, for example
        // {"request":[...],"change":[...]}. Each array is built by handleDollarVariableOperation
        // and read back from its response data.
        if (apiRequest.convenienceOperationName != null && apiRequest.convenienceOperationName.equals("dollar_variables")) {
            APIResult response = null;
            JSONArray metainfoData = getMetainfo();
            JSONObject result = new JSONObject();
            for(int i= 0; i < metainfoData.length(); i++) {
                String module = metainfoData.getJSONObject(i).optString("key");
                response = handleDollarVariableOperation(apiRequest, apiRequest.convenienceOperationName, null, module);
                result.put(module, new JSONArray (response.er.getData()));
            }
            response = new APIResult(new EntityOrRelationshipResponse("dollar_variables"));
            response.er.setData(result);

            return response;
        }else if (apiRequest.convenienceOperationName != null && apiRequest.convenienceOperationName.equals("execute")) {

            InputData inputData = apiRequest.inputData;
            inputData.getBeanObjectInInput();
            JSONObject paramDetailsJson=new JSONObject();
            JSONObject result = new JSONObject();
            APIResult response = null;
            JSONObject dummyJSON = inputData.getInputJSON();
            try {
                // The payload arrives as a string at custom_function.param_details.payload and is
                // parsed into the field values for the action. Any missing level throws, and the
                // catch turns that into a failure message.
                if(dummyJSON != null){ 
                    dummyJSON = new JSONObject(dummyJSON.getJSONObject("custom_function").getJSONObject("param_details").optString("payload"));
                }
                if(dummyJSON != null){
                    paramDetailsJson=dummyJSON;
                }
                IntegrationUtil iUtil=IntegrationUtil.getInstance();
                JSONObject entityData=iUtil.getServiceAction(apiRequest.entityId);
                // The action is loaded by the request's entity id and executed as coming from
                // "api" with the caller's user id. A stored action without a module is sent with
                // "payload" as its module.
                result=iUtil.executeServiceAction(new JSONObject().put("module",entityData.optString("module","payload")).put("actionID",entityData.getLong("id")).put("fieldValues",paramDetailsJson).put("from","api").put("userID",apiRequest.userId));
                EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(apiRequest.convenienceOperationName, false);
                er.setData(result);
                er.addMessages(new EntityMessages());
                response = new APIResult(er);
                return response;
            }catch(Exception e) {
                e.printStackTrace();
                response = new APIResult(new EntityOrRelationshipResponse("execute"));
                response.er.setData(result);
                EntityMessages em = new EntityMessages();
                em.addFailure(e);
                response.er.addMessages(em);
                return response;
            }
           
        }else if (apiRequest.convenienceOperationName != null && apiRequest.convenienceOperationName.equals("metadata")) {
            APIResult response = null;
            JSONArray result = getMetainfo();
            response = new APIResult(new EntityOrRelationshipResponse("metadata"));
            response.er.setData(new JSONObject().put("result", result));
            return response;
        }
        else if (apiRequest.convenienceOperationName != null && apiRequest.convenienceOperationName.equals("metainfo")) {
            // metainfo takes the parent's data and adds a limitation block. Each limit has a
            // max_count and a count that starts at 0. Max counts for URL params and headers come
            // from the integration global config, while request_params, payload_params and
            // auth_details use the fixed 2, 1 and 3.
            APIResult response = super.handleOperation(apiRequest);
            JSONObject data = (JSONObject)response.er.getData();
            data.put("limitation", new JSONObject()
                    .put("url_params", new JSONObject()
                            .put("max_count",new Long(GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_PARAMS", "integration")))
                            .put("count",0))
                    .put("request_headers", new JSONObject()
                            .put("max_count", new Long(GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_HEADER", "integration")))
                            .put("count",0))
                    .put("request_params", new JSONObject()
                            .put("max_count",2)
                            .put("count",0))
                    .put("payload_params", new JSONObject()
                            .put("max_count",1)
                            .put("count",0))
                    .put("auth_details", new JSONObject()
                            .put("max_count",3)
                            .put("count",0))
                    .put("payload", new JSONObject()
                            // configured value is in MB
                            .put("max_count", new Long(GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_PAYLOAD", "integration","4")) * 1048576L)
                            .put("count",0))
                        );
            return response;
        } else{
            return super.handleOperation(apiRequest);
        }
    }    
      



    /**
     * Only change, release, problem, project and task can be refused here. Project checks that the
     * module is enabled and that the user is permitted. Request and any unknown name are always
     * allowed.
     */
    public static boolean isModuleEnabled(String moduleName, APIRequest apiRequest) throws Exception {
        // Each branch refuses only its own module, and only when the module switch is off or the
        // user lacks the role. Task has no module switch and is checked by role alone.
        if(moduleName.equalsIgnoreCase("change") && (!ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule") || !isUserPermitted("change",apiRequest))) {
            return false;
        } else if(moduleName.equalsIgnoreCase("release") && (!ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule") || !isUserPermitted("release",apiRequest))) {
            return false;
        } else if(moduleName.equalsIgnoreCase("problem") && (!ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule") || !isUserPermitted("problem",apiRequest))) {
            return false;
        }else if(moduleName.equalsIgnoreCase("project") && (!ServiceDeskUtil.getInstance().isModuleEnabled("Projects") || !isUserPermitted("project",apiRequest))) {
            return false;
        }else if(moduleName.equalsIgnoreCase("task") && !isUserPermitted("task",apiRequest)) {
            return false;
        }
        return true;
    } 
    /**
     * When the request policy skips authorization, every module is permitted. Otherwise change,
     * release and problem need SDAdmin, project needs SDAdmin plus the projects-tab permission,
     * task needs TaskConfig and request needs HelpdeskConfig. Any other name is permitted.
     */
    public static boolean isUserPermitted(String module, APIRequest apiRequest) throws Exception{
       if(! apiRequest.requestPolicy.skipAuthorization){ 
        if("change".equalsIgnoreCase(module) || "release".equalsIgnoreCase(module)){
            return apiRequest.isUserInRole("SDAdmin");
        }
        else if ("project".equalsIgnoreCase(module)){
            // The bridge is loaded by class name at call time, the same way getMetainfo loads it.
            AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
            return apiRequest.isUserInRole("SDAdmin") && sdpBridge.isUserAllowedToViewProjectsTab();
        }else if ("task".equalsIgnoreCase(module)){
            return apiRequest.isUserInRole("TaskConfig");
        }else if ("request".equalsIgnoreCase(module)){
            return apiRequest.isUserInRole("HelpdeskConfig");
        }else if(  "problem".equalsIgnoreCase(module)){
            return apiRequest.isUserInRole("SDAdmin");
        } else{
            return true;
        }
    }
       return true; 
    }   

    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
        Entity entity = apiRequest.entity;
        String entityName = entity.getName();
        ArrayList<String> skipModules = new ArrayList<>();
        Criteria criteria = null;
        if (entityName.equalsIgnoreCase("app_service_action")) {
            if(!ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule") || !isUserPermitted("change",apiRequest)) {
                skipModules.add("change");
            }
            if(!ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule") || !isUserPermitted("release",apiRequest)) {
                skipModules.add("release");
            }
            // Project and task are tested by permission alone here, unlike in isModuleEnabled.
            // Request is tested here, although isModuleEnabled always allows it.
            if( !isUserPermitted("project",apiRequest)) {
                skipModules.add("project");
            }
            if( !isUserPermitted("task",apiRequest)) {
                skipModules.add("task");
            }
            if(  !isUserPermitted("request",apiRequest)) {
                skipModules.add("request");
            }
            if(!ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule") || !isUserPermitted("problem",apiRequest)) {
                skipModules.add("problem");
            }
            // Actions with a null MODULE stay visible through the OR. For example, skipping change
            // and release gives MODULE NOT IN (change, release) OR MODULE = null. When nothing is
            // skipped, the query criteria are left as they are.
            if(!skipModules.isEmpty()){
                // module not in the skipped list, or no module at all
                criteria =  new Criteria(Column.getColumn("ServiceAction", "MODULE"), skipModules.toArray() , QueryConstants.NOT_IN );
                criteria=criteria.or( 
                    new Criteria(Column.getColumn("ServiceAction", "MODULE"), null, QueryConstants.EQUAL ));
            }
            if (criteria != null) {
                // setCriteria replaces whatever criteria the query already had, so this must run
                // before any other criteria are set on the query.
                query.setCriteria(criteria);
            }
        }
    }

    
    @Override
    protected JSONArray converToJSONArray (APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception {
        JSONArray list = super.converToJSONArray(apiRequest, query, listInfo);
        
        if("app_actions".equals(entity.getName())) {
            JSONArray array = list;
        }
        return list;
    }

    @Override
    protected boolean isHistoryToBeCapturedForDelete() {
        // Deleting an "sms" entity records no history; every other entity follows the parent rule.
        if(entity.getName().equals("sms")) {
            return false;
        }
        return super.isHistoryToBeCapturedForDelete();
    }
        
    /**
     * Adds one dollar-variable entry for a field to the response. Group holders and internal,
     * encrypted and standalone-CRUD fields are skipped. For request, the timer_name,
     * timer_stage_name and repeat_count fields are also skipped.
     */
    protected void setDollarVarJSONForField(Field field, Field udfFieldHolder, EntityOrRelationshipResponse response, String module) throws Exception{
        if(field.isGroupHolder() || field.isInternal() || field.isEncrypted() || field.isStandaloneCRUD()){
            return;
        } else if("request".equals(module)) {
            if("timer_name".equals(field.getName()) || "timer_stage_name".equals(field.getName()) || "repeat_count".equals(field.getName())) {
                return;
            }
        }
        // The name is built as module, then the UDF holder's name, then the field's group, then
        // the field name, joined by dots inside ${{ }}. For example, module "change" and field
        // "title" with no holder or group give "${{change.title}}".
        StringBuilder completeDollarVarName = new StringBuilder("${{");
        StringBuilder dollarVarName = new StringBuilder();
        String dollarVarDisplayName = field.getDisplayValue();
        if(udfFieldHolder != null) {
            dollarVarName.append(udfFieldHolder.getName()).append(".");
        }
        if(field.getGroup() != null) {
            dollarVarName.append(field.getGroup()).append(".");
        }
        dollarVarName.append(field.getName());
        completeDollarVarName.append(module);
        completeDollarVarName.append(".");
        completeDollarVarName.append(dollarVarName);
        completeDollarVarName.append("}}");
        
        // A field with no display value adds no entry.
        if(completeDollarVarName.length() > 0 && dollarVarDisplayName != null) {
            JSONObject dollarVarJSON = new JSONObject();
            dollarVarJSON.put("name", completeDollarVarName.toString());
            dollarVarJSON.put("display_name", dollarVarDisplayName);
            response.setData(dollarVarJSON);
        }

    }

	/**
	 * Lists dollar variables for one module by walking every field of the entity with that name. A
	 * UDF holder is expanded into its dynamic fields, each named under the holder. Any error is
	 * logged and recorded as a failure, and the response, with whatever entries were added, is
	 * still returned.
	 */
	public APIResult handleDollarVariableOperation(APIRequest request, String convenienceOpName, JSONObject inputJson, String module) throws Exception {
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse response = new EntityOrRelationshipResponse(convenienceOpName);
        try {
            Entity moduleEntity = Entity.getByName(module);
            List<Field> allFields = EntityFields.getFields(moduleEntity);
            for(Field field : allFields) {
                JSONObject dollarVarJSON = null;
                if(field.isUDFFieldHolder()){
                    Map<String,Field> udfFieldSet = UDFValueHandler.getDynamicFields(field);
                    if(udfFieldSet != null) {
                        for(Field udfField : udfFieldSet.values()) {
                            setDollarVarJSONForField(udfField, field, response, module);
                        }
                    }
                } 
                else {
                    setDollarVarJSONForField(field, null, response, module);
                }
                if(dollarVarJSON != null ){
                    response.setData(dollarVarJSON);
                } 
            }
        }catch(Exception e) {
            e.printStackTrace();
            em.addFailure(e);
        } finally {
			// Messages are attached in finally, so both successful and failed runs return them.
			response.addMessages(em);
        }
        return new APIResult(response);
    }
    /**
     * Always returns true, so every call on this handler reports that sub-request error messages
     * are needed.
     */
    public boolean isSubReqErrorMsgNeeded(){
        return true;
    }


}
