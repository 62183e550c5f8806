package com.calvodex.sdpod.v3api.integrations;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.CustomList;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class IntegrationUtil {
	private static Logger logger = Logger.getLogger(IntegrationUtil.class.getName());
	public void updateIntegrationServiceConfiguration(JSONObject serviceConfigObject, Long serviceID){
		JSONObject serviceObject = getIntegrationService(serviceID);
		// The saved object has no "actions" key, and its configuration is replaced whole by the
		// one passed in.
		serviceObject.remove("actions");
		serviceObject.put("configuration", serviceConfigObject);
		try {
			saveServiceDetails(serviceObject, serviceID);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while updating service integration details");
			e.printStackTrace();
		}
	}
	
	public void updateIntegrationServiceConfiguration(JSONObject serviceConfigObject, String serviceName){
		Long serviceID =  getIntegrationServiceID(serviceName);
		if(serviceID != null) {
			updateIntegrationServiceConfiguration(serviceConfigObject, serviceID);
		}
	}
	
	public Long getIntegrationServiceID(String serviceName){
		JSONArray serviceArray = getIntegrationServicesDetails(); 
		// Names match case-insensitively, and the first match wins. A null services array gives
		// null.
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
	
	public String getIntegrationServiceName(String appKey){
		JSONArray serviceArray = getIntegrationServicesDetails();
		// Matching is exact and case-sensitive. Every service is expected to carry
		// configuration.appKey; getJSONObject and getString throw when it is missing.
		for(int i =0; i < serviceArray.length(); i++) {
			JSONObject serviceObject = serviceArray.getJSONObject(i);
			if(serviceObject.getJSONObject("configuration").getString("appKey").equals(appKey)) {
				return serviceObject.getString("name");
			}
		}
		return null;
	}
	
	public JSONObject getIntegrationService(Long serviceID){
		if(serviceID != null) {
			JSONArray serviceArray = getIntegrationServicesDetails(); 
			for(int i =0; i < serviceArray.length(); i++) {
				JSONObject serviceObject = serviceArray.getJSONObject(i);
				// serviceID is unboxed here, so the IDs are compared by value.
				if(serviceObject.getLong("id") == serviceID) {
					return serviceObject;
				}
			}
		}
		return null;
	}
	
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
		// Values taken from the action URL only fill keys the stored configuration lacks; stored
		// values win. For example, a URL with scheme https, host h and port 8443 gives server "h",
		// port "8443" and protocol "https". java.net.URL returns -1 when no port is written, so
		// port becomes "-1".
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
	
	public String getIntegrationServiceAppID(String serviceName){
		JSONObject serviceObject = getIntegrationService(serviceName);
		return serviceObject != null ? serviceObject.getJSONObject("configuration").getString("appID") : null;
	}
	
	public void addAlert(String serviceName, String alert) {
		// The name must resolve to a service. The alert is added to the current configuration and
		// the whole configuration is written back.
		JSONObject configObject = getIntegrationServiceConfiguration(serviceName);
		updateIntegrationServiceConfiguration(configObject.put("alert", alert), serviceName);
	}
	
	public void removeAlert(String serviceName) {
		JSONObject configObject = getIntegrationServiceConfiguration(serviceName);
		// The configuration is written back only when an alert was actually present.
		if(configObject.has("alert")) {
			configObject.remove("alert");
			updateIntegrationServiceConfiguration(configObject, serviceName);
		}
	}
	
	public boolean isServiceEnabled(String serviceName) {
		// Services always report as disabled in an ESM directory, whatever the Services table
		// says.
		if(MDHThreadLocal.isESMDirectory()) {
			return false;
		}
		JSONObject services = serviceEnableDO();
		// A name missing from the map counts as disabled.
		return services.getJSONObject("nameMap").optBoolean(serviceName, false);
	}
	
	private JSONObject serviceEnableDO(){
		// The cached value has the shape {nameMap: {name: enabled}, idMap: {id as string:
		// enabled}}. It is registered against the Services table, so the cache layer can drop it
		// when that table changes.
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
	
	public JSONObject getUserDetails(String mobileNumber) throws Exception {
		Long currentUserID = MDHThreadLocal.getUserId();
		Long selectedPortalID = MDHThreadLocal.getHelpdesk();
		try {
			MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
			CustomList<Long> ITHelpDeskOwner = MDHSettings.getInstance().getHelpdeskOwnerIds(MDHSettings.getInstance().getDefaultHelpdeskId());
			MDHThreadLocal.setUserId(ITHelpDeskOwner.get(0));
			// Runs the user lookup as the first owner of the default helpdesk. The caller's user
			// and helpdesk are saved above and restored in the finally block, even when this
			// returns early or fails.
			JSONObject searchCriteria = new JSONObject().put("field", "mobile").put("value", mobileNumber).put("condition", "=");
			
			JSONArray fieldsRequired = new JSONArray().put("id").put("email_id");
			JSONObject list_info =new JSONObject();
			list_info.put("get_total_count",true);
			list_info.put("search_criteria",searchCriteria);
			list_info.put("fields_required",fieldsRequired);	
			APIResult result = SDPAPIUtil.invokeListAPICall("user", list_info, null, null,false,false).result;
			// Several users sharing the mobile number give a marker object rather than a user.
			// Callers tell it apart by the "more_than_one_user" key.
			if(result.getResultJSON(EntityOperation.GET).optJSONArray("users").length() > 1 ) {
			return new JSONObject().put("more_than_one_user", "true");
		}
		// No match gives null, and nothing is cached in that case.
		JSONObject userDetails = result.getResultJSON(EntityOperation.GET).optJSONArray("users").optJSONObject(0);
		if(userDetails == null) {
			return null;
		}
			// The USER_CONTACT cache maps mobile number to {id, email_id}. It is tied to these
			// tables, so the cache layer can drop it when they change.
			ArrayList<String> list = new ArrayList<>();
			list.add("AaaContactInfo");
			list.add("SDUser");
			list.add("AaaUserContactInfo");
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
	
	public boolean saveFieldsData(Long serviceID, String module, String moduleID, String value) throws Exception {
		// A null serviceID, for example an unknown service name, inserts nothing and returns
		// false.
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
	
	public void updateFieldsData(Long fieldsDataID, String value) throws Exception{
		UpdateQuery updateQuery = new UpdateQueryImpl("ServiceActionFieldsData");
		updateQuery.setUpdateColumn("VALUE",value);
		// Comparator 0 matches on equality, so exactly the row with this ID is updated.
		Criteria crit = new Criteria(new Column("ServiceActionFieldsData", "SERVICEACTIONFIELDSDATAID"), fieldsDataID, 0);
		updateQuery.setCriteria(crit);
		ResourcesUtil.getInstance().update(updateQuery);
	}
	
	public void updateFieldsData(String serviceName, String module, String moduleID, String value) throws Exception {
		// Upsert: the row found through the cached fields data is updated by its ID; otherwise a
		// new row is inserted.
		JSONObject fieldsData = getFieldsData(serviceName, module, moduleID);
		if(fieldsData != null) {
			Long fieldsDataID = fieldsData.getLong("fieldsDataID");
			updateFieldsData(fieldsDataID, value);
		} else {
			saveFieldsData(getIntegrationServiceID(serviceName), module, moduleID, value);
		}
	}
	
	public void deleteFieldsData(Long fieldsDataID){
		try {
			Criteria crit = new Criteria(new Column("ServiceActionFieldsData", "SERVICEACTIONFIELDSDATAID"), fieldsDataID, 0);
			ResourcesUtil.getInstance().delete(crit);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while deleting service action fields data with fieldsDataID [{0}] : {1}", new Object[]{fieldsDataID, e.getMessage()});
			e.printStackTrace();
		}
	}
	
	
	public void deleteFieldsData(String serviceName, String module, String moduleID) throws Exception {
		deleteFieldsData(getServiceID(serviceName), module, moduleID);
	}
	
	/**
	 * Deletes every row matching service, module and moduleID together.
	 */
	public void deleteFieldsData(Long serviceID, String module, String moduleID){
		try {
			Criteria crit = new Criteria(new Column("ServiceActionFieldsData", "SERVICEID"), serviceID, 0);
			crit = crit.and(new Criteria(new Column("ServiceActionFieldsData", "MODULE"), module, 0));
			crit = crit.and(new Criteria(new Column("ServiceActionFieldsData", "MODULEID"), moduleID, 0));
			ResourcesUtil.getInstance().delete(crit);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while deleting service action fields data with fieldsDataID [{0}] : {1}", new Object[]{moduleID, e.getMessage()});
			e.printStackTrace();
		}
	}
	
	public void deleteFieldsDataByValue(String serviceName, String key, String value) {
		Long serviceID = getIntegrationServiceID(serviceName);
		if(serviceID != null) {
			// Only the "support_group" module is searched. Every row whose value has the given key
			// equal to the given value is deleted.
			JSONArray fieldsDataArray =  getFieldsDataArray(serviceName, "support_group", key, value);
			for(int i=0; i<fieldsDataArray.length(); i++) {
				JSONObject fieldsDataObject = fieldsDataArray.getJSONObject(i);
				Long moduleID = fieldsDataObject.getLong("moduleID");
				deleteFieldsData(serviceID, "support_group", moduleID.toString());
			}
		}
	}
	
	public JSONObject getAllFieldsData() {
		// Cache shape: service name -> module -> moduleID -> {value: parsed VALUE, fieldsDataID}.
		// It is tied to ServiceActionFieldsData, so the cache layer can drop it when rows change.
		// VALUE must hold a JSON object string.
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
					selectQuery.setCriteria(new Criteria(new Column("ServiceActionFieldsData", "SERVICEID"), serviceID, 0));
					selectQuery.addSelectColumn(column);
					DataObject dObj = DBUtilities.getInstance().getRows(selectQuery);
					Iterator iter = dObj.getRows("ServiceActionFieldsData");
					while (iter.hasNext()) {
						Row row = (Row) iter.next();
						String module =  row.get("MODULE").toString();
						String moduleID = row.get("MODULEID").toString();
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
					// Services with no rows get no key. Lookups for them therefore return null,
					// not an empty object.
					if(serviceFieldData.length() > 0) {
						fieldsData.put(services.getString("name"), serviceFieldData);
					}
				}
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
	
	public JSONObject getFieldsData(String serviceName, String module, String moduleID) {
		JSONObject moduleObject = getFieldsData(serviceName, module);
		if(moduleObject != null) {
			return moduleObject.optJSONObject(moduleID.toString());
		}
		return null;
	}
	
	public JSONObject getFieldsData(String serviceName, String module, String key, String value) {
		JSONObject moduleObject = getFieldsData(serviceName, module);
		if(moduleObject != null) {
			// JSONObject keys have no defined order. When several moduleIDs match, any one of them
			// may be returned.
			Iterator i = moduleObject.keys();
			while(i.hasNext()) {
				String moduleID = i.next().toString();
				JSONObject moduleIDObject = moduleObject.getJSONObject(moduleID);
				JSONObject valueObject = moduleIDObject.getJSONObject("value");
				if(valueObject.has(key) && valueObject.getString(key).equals(value)) {
					// The moduleID key is stored on the returned entry object itself.
					return  moduleIDObject.put("moduleID", moduleID);
				}
			}
		}
		return null;
	}
   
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
	
	public JSONObject getReverseFieldData() {
		// Inverse index: service name -> module -> id taken from value.id -> array of {value,
		// fieldsDataID, moduleId}. An empty cached result is rebuilt as if absent.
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
					selectQuery.setCriteria(new Criteria(new Column("ServiceActionFieldsData", "SERVICEID"), serviceID, 0));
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
						// Rows whose value has no "id" are left out of the index.
						Object tempBoo = value.getJSONObject("value").opt("id");
						if(tempBoo == null) {
							continue;
						}
						JSONObject moduleValues = new JSONObject();
						JSONArray arrayOfIds;
						// value.id may be a single value or an array; each id in an array gets its
						// own key. For example, a row with moduleID 5 and id ["a","b"] yields
						// {"a":[row5], "b":[row5]}.
						if(tempBoo instanceof JSONArray){
							arrayOfIds = value.getJSONObject("value").getJSONArray("id");
							for(int j=0; j<arrayOfIds.length(); j++) {
						    	// Wrapping the serialized entry in brackets gives a one-element
						    	// array holding a copy of the entry.
						    	moduleValues.put(arrayOfIds.getString(j),new JSONArray("["+value.toString()+"]"));
						    }
						} else {
							moduleValues.put(tempBoo.toString(),new JSONArray("["+value.toString()+"]"));
						}
						// When the module already has keys, entries under the same id are
						// appended. For example, a later row 7 with id "a" turns "a" into [row5,
						// row7]; new ids are added as they are.
						if(serviceFieldData.has(module)) {
							JSONObject moduleData = serviceFieldData.getJSONObject(module);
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
	 * Unlike the per-service delete, this removes the module/moduleID rows for every service.
	 */
	public void handleEntityDelete(String module, String moduleID) {
		try {
			Criteria crit = new Criteria(new Column("ServiceActionFieldsData", "MODULE"), module, 0);
			crit = crit.and(new Criteria(new Column("ServiceActionFieldsData", "MODULEID"), moduleID, 0));
			ResourcesUtil.getInstance().delete(crit);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while deleting service action fields data with module[{0}] and moduleID [{1}] : {2}", new Object[]{module, moduleID, e.getMessage()});
			e.printStackTrace();
		}
	}
	public void handleUserEntity(String action, String userId, JSONObject oldObject, JSONObject newObject) {
	}
}
