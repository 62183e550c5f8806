package com.calvodex.sdpod.v3api.integrations;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class IntegrationUtil {

private static Logger logger = Logger.getLogger(IntegrationUtil.class.getName());

	/**
	 * Both names match case-insensitively and the first match wins. Returns {"service": ...,
	 * "action": ...}, or null when either the service or the action is not found.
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
	
	
	private Object getJSONForServiceActionReqConfig(Iterator itr) throws Exception{
		return getJSONForServiceActionReqConfig(itr,false);
	}
	
	/**
	 * Builds one JSON object from ServiceActionConfig rows, keyed by PARAM_KEY. Encrypted values
	 * are decrypted, or left out entirely when removeEncryptedValues is set. An empty result
	 * becomes JSONObject.NULL, so the caller's key is still present with a null value.
	 */
	private Object getJSONForServiceActionReqConfig(Iterator itr,boolean removeEncryptedValues) throws Exception{
		JSONObject jsonObject = new JSONObject();
		while(itr.hasNext()){
			Row row = (Row) itr.next();
			Boolean isEncrypted = (Boolean) row.get("IS_ENCRYPTED");
			String paramValue = (String) row.get("PARAM_VALUE");
			if(isEncrypted && !removeEncryptedValues){
				paramValue = getDecryptedValue(paramValue);
				jsonObject.put((String)row.get("PARAM_KEY"), paramValue);
			}
			else if(!isEncrypted) {
				jsonObject.put((String)row.get("PARAM_KEY"), paramValue);
			}
			// These keys are rewritten after the plain put above, so their final value replaces
			// the stored text.
			if("asset_state".equals(row.get("PARAM_KEY"))){
				// asset_state holds JSON with an id. The value becomes the referenced entity's
				// partial data, or just {"id": 5} for a stored id of 5 if that lookup fails.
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
				// Only the name is read from the stored JSON; the id is looked up again from that
				// name on every call.
				String categoryName = new JSONObject(paramValue).getString("name");
				Long categoryID = CustomModuleUtil.getCategoryId(categoryName);
				JSONObject jObj = new JSONObject();
				jObj.put("name", categoryName);
				jObj.put("id", categoryID);
				jsonObject.put((String)row.get("PARAM_KEY"), jObj);
			}else if("delete_instance".equals(row.get("PARAM_KEY")) || "add_attribute_if_not_exists".equals(row.get("PARAM_KEY")) || "enable_debug_prints".equals(row.get("PARAM_KEY"))){
				// Stored text "true" in any case becomes true, and any other text becomes false.
				if(paramValue instanceof String){
					jsonObject.put((String)row.get("PARAM_KEY"), Boolean.parseBoolean(paramValue));
				}
			}
		}
		if(jsonObject.length() == 0){
			return JSONObject.NULL;
		}
		return jsonObject;
	}
	
	/**
	 * Null when the query throws.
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
	 * isResponseField separates request fields (false) from response fields (true). Always returns
	 * an array, empty when nothing matched, or holding what was collected before an error.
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
	 * All sections are filtered from a single fetch of the action's config rows. On any failure
	 * the partly filled object is returned instead of throwing.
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
			Criteria authDetails_Encrypt = new Criteria(Column.getColumn("ServiceActionConfig","PARAM_TYPE"), "AuthDetails_Encrypt", QueryConstants.EQUAL);
			Criteria bindAll = authDetailsCrit.or(authDetails_Encrypt);
			// auth_details merges rows of type auth_details and AuthDetails_Encrypt into one
			// object; a key present in both keeps the row iterated last.
			Iterator itr4 = dObj.getRows("ServiceActionConfig", bindAll);
			outputJson.put("auth_details", getJSONForServiceActionReqConfig(itr4,removeEncryptedValues));

			Criteria response_format = new Criteria(Column.getColumn("ServiceActionConfig","PARAM_TYPE"), "response_format", QueryConstants.EQUAL);
			if(response_format !=null) {
				Iterator itr5 = dObj.getRows("ServiceActionConfig", response_format);
				outputJson.put("response_format", getJSONForServiceActionReqConfig(itr5,removeEncryptedValues));
			}
			
			Criteria payloadParams = new Criteria(Column.getColumn("ServiceActionConfig","PARAM_TYPE"), "payload_params", QueryConstants.EQUAL);
			// The payload_params row only supplies the payload type. The body comes from
			// ServiceRequestData: missing data becomes {}, and data that is not a JSON object is
			// returned as a plain string.
			Row row = dObj.getRow("ServiceActionConfig", payloadParams);
			JSONObject request_payload = new JSONObject();
			if(row != null){
				String serviceRequestData = getServiceRequestData(actionID);
				if(serviceRequestData == null) {
					serviceRequestData = "{}";
				}
				try{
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
	 * Returns "" when the query throws.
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
	 * Unlike the helpers it calls, failures here are logged and then rethrown.
	 */
	public JSONObject getServiceActionDetails(Long actionID, boolean removeEncryptedValues) throws Exception{
		logger.log(Level.FINE,"Fetch action with ID [{0}]",new Object[]{actionID});
		JSONObject actionDetails = new JSONObject();
		try{
			Criteria crit =new Criteria(Column.getColumn("ServiceAction","SERVICEACTIONID"), actionID, QueryConstants.EQUAL);
			DataObject dObj = DBUtilities.getInstance().getRows("ServiceAction",crit);
			Row row = dObj.getRow("ServiceAction");
			
			actionDetails.put("id", row.get("SERVICEACTIONID"));
			actionDetails.put("name", row.get("ACTIONNAME"));
			actionDetails.put("isEnabled", row.get("ISENABLED"));
			Object desc = row.get("DESCRIPTION");
			// An empty description is sent as JSON null.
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
			// A null script is sent as JSON null.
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
	
	public JSONObject getFullServiceData(Long serviceID, boolean removeEncryptedValues) throws Exception{
		
		logger.log(Level.FINE,"Fetch service with ID [{0}]",new Object[]{serviceID});
		JSONObject integrations = getServiceDetails(serviceID);
		if(serviceID!=null && integrations.getString("name").equals("Site24x7 Integration")) {
			// For Site24x7 the enabled flag comes from the SITE24X7_TECH_MENU global config; a
			// missing value parses as false.
			integrations.put("isEnabled", Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("SITE24X7_TECH_MENU", "SITE24X7")));
		}
		try{
			if(integrations.has("configuration") && integrations.getJSONObject("configuration").has("globalConfig")){
				JSONArray globalConfig = integrations.getJSONObject("configuration").getJSONArray("globalConfig");
				// Each globalConfig entry names a parameter and category whose current value is
				// copied to the top level under the parameter name. Boolean.valueOf gives false
				// for anything but "true", including null. Errors here are printed and skipped so
				// the rest is still built.
				for(int i =globalConfig.length()-1;i>-1;i--){
					JSONObject fetchConfig = globalConfig.getJSONObject(i);
					String value = GlobalConfigUtil.getInstance().getGlobalConfigValue(fetchConfig.getString("parameter"),fetchConfig.getString("category"));
					// UEM_product stays a string and defaults to "Endpoint Central" when unset.
					if("UEM_product".equals(fetchConfig.getString("parameter"))){
						if(value != null){
							integrations.put(fetchConfig.getString("parameter"), value);
						}
						else{
							integrations.put(fetchConfig.getString("parameter"), "Endpoint Central");
						}
						continue;
					}
					integrations.put(fetchConfig.getString("parameter"), Boolean.valueOf(value));
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		if(ServiceDeskUtil.isMSPLicense()) {
			MSPFactory.getMSPDeskUtil().modifyIntegrationJSONForMSP(integrations.getString("name"), serviceID, integrations);
		}
		
		if(integrations.getString("name").equals("msTeams") && integrations.has("configuration")) {
			JSONObject config = integrations.getJSONObject("configuration");
			// The bridge class is loaded by name at runtime. supportGroups is added only when a
			// mapping exists, and an empty teams object is dropped.
			AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
			JSONArray supportGroups = sdpBridge.getSupportGroupsMapping("msTeams");
			if(supportGroups != null) {
				config.put("supportGroups", supportGroups);
			}
			if(config.has("teams")) {
				JSONObject teams = config.getJSONObject("teams");
				if(teams.isEmpty()) {
					config.remove("teams");
				}
			}
			integrations.put("configuration", config);
		}
		
		if(integrations.getString("name").equals("msCalendar") && integrations.has("configuration")) {
			JSONObject config = integrations.getJSONObject("configuration");
			ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
			config.put("isChangeModuleEnabled",sdUtil.isModuleEnabled("ChangeModule"));
			config.put("isReleaseModuleEnabled",sdUtil.isModuleEnabled("ChangeModule"));
			integrations.put("configuration", config);
		}
		
		// getServiceActionDetails rethrows, so one failing action fails this service and, through
		// it, getAllServicesData.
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
	 * False both when no row exists and when the query fails.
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
	
	public void deleteService(Long serviceID) throws Exception{
		logger.log(Level.FINE,"Deleting service with ID [{0}]",new Object[]{serviceID});
		try {
			Criteria crit = new Criteria(Column.getColumn("Services","SERVICEID"), serviceID, QueryConstants.EQUAL);
			// The name is read before the delete so the history entry can still carry it. History
			// is written only after the delete succeeds.
			String serviceName = getIntegrationServiceName(serviceID);
			ResourcesUtil.getInstance().delete(crit);
			addHistory("delete", serviceName, serviceID);
		}catch (Exception e) {
			logger.log(Level.SEVERE,"Exception while deleting service with ID [{0}] : {1}",new Object[]{serviceID, e.getMessage()});
			e.printStackTrace();	
			throw e;
		}
	}
	
	
	/**
	 * False both when no row exists and when the query fails.
	 */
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
	 * Failures are logged but not rethrown, unlike deleteService.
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
	 * Failures are logged but not rethrown.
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
		// Output follows the order of meList, not the cache. A product with no matching service is
		// skipped, and only the first match per name is taken. Names match case-sensitively.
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


	public JSONArray getIntegrationServicesDetails(){
		JSONArray serviceArray = (JSONArray) CacheUtil.getFromCache("INTEGRATION_SERVICES");
		try{
			if(serviceArray == null) {
				JSONArray allServicesData = getAllServicesData();
				serviceArray = new JSONArray();
				// Copies the services in reverse of the order getAllServicesData returned them, so
				// the cached array lists them back to front.
				for(int i =allServicesData.length()-1;i>-1;i--){
					JSONObject serviceObject = allServicesData.getJSONObject(i);
					serviceArray.put(serviceObject);
				}
				ArrayList list = new ArrayList();
				list.add("Services");
				list.add("ServiceAction");
				list.add("ServiceActionConfig");
				// The entry is tied to the Services, ServiceAction and ServiceActionConfig tables.
				// It is built only when the cache holds nothing under INTEGRATION_SERVICES, and
				// nothing is cached if loading throws.
				CacheUtil.addToCache("INTEGRATION_SERVICES", serviceArray,list);
			}
		}catch(Exception e){
			logger.log(Level.SEVERE,"Exception while getting service integration details");
			e.printStackTrace();
		}
		// Null when nothing was cached and loading failed, because the exception is logged and not
		// rethrown.
		return serviceArray;
	}
	
	
	

}
