/*
 * Seeds a helpdesk portal with sample records read from JSON files, and later deletes them,
 * through one shared instance. addSampleData reads a manifest for the portal and the chosen
 * industry, and builds a table of placeholder values from times, users, technicians and localized
 * strings. It then adds admin entities, module entities, associations, sub-entities, updates and
 * request dependencies, in that order, through the internal API. Each step replaces ${{key}}
 * placeholders with values and ids gathered by the earlier steps. The ids it creates are recorded
 * per file through the sample_entry API, and deleteSampleEntriesData reads them back from the
 * SAMPLE_ENTRIES table to delete them. Both operations set a shared running flag, write global
 * config keys and notify logged-in admins.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.RegExUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds one eagerly created instance behind a private constructor, so every caller shares the
 * instance fields below, including the counters and last-response holders that addSampleData
 * writes during a run.
 */
public class SampleEntriesUtil {

	private static final SampleEntriesUtil SAMPLE_UTIL = new SampleEntriesUtil();

	/**
	 * Returns the eagerly built instance; nothing in this body throws, despite the declared
	 * Exception.
	 */
	public static SampleEntriesUtil getInstance() throws Exception {
		return SAMPLE_UTIL;
	}

	private SampleEntriesUtil() {}

	/**
	 * Static flag set true near the start of addSampleData and deleteSampleEntriesData and set
	 * false after their main work; other code reads it through getSampleSchedulerStatus.
	 */
	private static boolean isSampleJobSchedulerRunning = false;
	
	/**
	 * Returns true while sample data is being added or deleted.
	 * The status is kept as a plain value, not as a lock.
	 * @return boolean
	 */
	public boolean getSampleSchedulerStatus() {
		return isSampleJobSchedulerRunning;
	}
	
	/**
	 * Use this method when the sample job starts and completes. 
	 * @param value
	 */
	public void setSampleSchedulerStatus(boolean value) {
		isSampleJobSchedulerRunning = value;
	}
														
	private static final Logger LOGGER = Logger.getLogger(SampleEntriesUtil.class.getName());
	/**
	 * This field and the ones after it hold the latest API status, entity name and result.
	 * addSampleData assigns them inside forEach lambdas, which Java allows for fields but not for
	 * captured local variables. Their values therefore carry over between entries and between
	 * calls on the shared instance.
	 */
	String entityName = null;
	String apiResponse = null;
	JSONObject responseObj = null;
	String response = null;
	/**
	 * Counts successful adds and is only ever incremented in this class; a value above zero is the
	 * gate for the association, sub-entity, update and dependency phases of addSampleData.
	 */
	int successCount = 0;
	/**
	 * Overwritten for every sample file in addSampleData and for every SAMPLE_ENTRIES row in
	 * deleteSampleEntriesData, from the module name that getModuleName maps the file or entity
	 * name to.
	 */
	boolean isModuleEnabled = true;
	/**
	 * API entity name of the entry being added. After an admin file's loop it still holds the last
	 * entry's entity, and that value is written as ENTITY on the file's sample_entry row.
	 * deleteSampleEntriesData sets it to request or solution before its trash calls.
	 */
	private String entity = null;
	/**
	 * Maps an admin entity name to the list path used by checkIfAdminEntityExists. The path
	 * without its leading slash is also the key of the result array, so priority is listed under
	 * /priorities and read from the priorities array. Any name missing from this map gives a null
	 * path.
	 */
	private static final Map<String, String> ENTITY_PATH_MAP = new HashMap<>();
	static {
		ENTITY_PATH_MAP.put("priority", "/priorities");
		ENTITY_PATH_MAP.put("category", "/categories");
		ENTITY_PATH_MAP.put("subcategory", "/subcategories");
		ENTITY_PATH_MAP.put("item", "/items");
		ENTITY_PATH_MAP.put("impact", "/impacts");
		ENTITY_PATH_MAP.put("project_status", "/project_statuses");
		ENTITY_PATH_MAP.put("task_type", "/task_types");
		ENTITY_PATH_MAP.put("worklog_type", "/worklog_types");
		ENTITY_PATH_MAP.put("reason_for_change", "/reasons_for_change");
		ENTITY_PATH_MAP.put("project_type", "/project_types");
		ENTITY_PATH_MAP.put("request_type", "/request_types");
		ENTITY_PATH_MAP.put("vendor", "/vendors");
		ENTITY_PATH_MAP.put("product_type", "/product_types");
		ENTITY_PATH_MAP.put("product", "/products");
		ENTITY_PATH_MAP.put("product_vendor_association", "/product_vendor_associations");
		ENTITY_PATH_MAP.put("asset", "/assets");
		ENTITY_PATH_MAP.put("urgency", "/urgencies");
		ENTITY_PATH_MAP.put("cost_center", "/cost_centers");
		ENTITY_PATH_MAP.put("gl_code", "/gl_codes");
		ENTITY_PATH_MAP.put("status", "/statuses");
		ENTITY_PATH_MAP.put("problem_template","/problem_templates");
		ENTITY_PATH_MAP.put("task_template","/task_templates");
		ENTITY_PATH_MAP.put("contract_type","/contract_types");
		ENTITY_PATH_MAP.put("downtime_type","/downtime_types");
		ENTITY_PATH_MAP.put("service_category","/service_categories");
		ENTITY_PATH_MAP.put("support_group","/support_groups");
		ENTITY_PATH_MAP.put("asset_module","/asset_modules");
	}

	/**
	 * Maps a sample file name or entity name to the module name checked with isModuleEnabled.
	 * Several names share one module; for example, release and reason_for_change both follow
	 * ChangeModule. Names that are not listed map to null.
	 */
	private static final Map<String, String> IS_ENTITY_ENABLED = new HashMap<>();
	static {
		IS_ENTITY_ENABLED.put("service_request", "ServiceCatalog");
		IS_ENTITY_ENABLED.put("incident_request", "Requests");
		IS_ENTITY_ENABLED.put("project","Projects");
		IS_ENTITY_ENABLED.put("solution","Solutions");
		IS_ENTITY_ENABLED.put("problem","ProblemModule");
		IS_ENTITY_ENABLED.put("change","ChangeModule");
		IS_ENTITY_ENABLED.put("contract", "Contracts");
		IS_ENTITY_ENABLED.put("purchase_order", "Purchase");
		IS_ENTITY_ENABLED.put("release", "ChangeModule");
		IS_ENTITY_ENABLED.put("vendor", "Assets");
		IS_ENTITY_ENABLED.put("project_status", "Projects");
		IS_ENTITY_ENABLED.put("reason_for_change", "ChangeModule");
		IS_ENTITY_ENABLED.put("project_type", "Projects");
		IS_ENTITY_ENABLED.put("asset", "Assets");
		IS_ENTITY_ENABLED.put("product_type", "Assets");
		IS_ENTITY_ENABLED.put("product", "Assets");
		IS_ENTITY_ENABLED.put("product_vendor_association", "Assets");
		IS_ENTITY_ENABLED.put("incident_template", "Requests");
		IS_ENTITY_ENABLED.put("service_template", "ServiceCatalog");
		IS_ENTITY_ENABLED.put("resource_questions", "ServiceCatalog");
		IS_ENTITY_ENABLED.put("resource_sections", "ServiceCatalog");
		IS_ENTITY_ENABLED.put("maintenance", "Maintenance");
	}

	/**
	 * Collects key-to-id pairs for the admin file being processed. It is sent as ENTITY_MAPPER on
	 * that file's sample_entry row, then replaced with a new empty object before the next admin
	 * file.
	 */
	JSONObject admin_mapper = new JSONObject();
	/**
	 * Number of entries whose add failed and was written to the error log. Any value above zero
	 * makes the run report FAILED, and the field is reset to zero near the end of each
	 * addSampleData call.
	 */
	int failedEntities = 0;

	/**
	 * Runs every phase in a fixed order so that later files can point to ids made by earlier ones
	 * through ${{key}} placeholders. Returns an object whose status is SUCCESS or FAILED.
	 */
	public JSONObject addSampleData(Long loggedInUserId, String industry) throws Exception {
		JSONObject mapperObj = new JSONObject();

		SecurityUtil secUtil = SecurityUtil.getInstance();
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		String portalShortName = MDHSettings.getInstance().getPortalShortNameForHelpdesk();
		String file_name = "sample-entries.json";
		// Sample files live under the working directory's parent, in conf/sample-entries/<portal
		// short name>. Industry "default" uses that folder directly; any other value adds a
		// subfolder named after it, once directory traversal characters are removed.
		String defaultPath = System.getProperty("user.dir") + File.separator + ".." + File.separator + "conf" + File.separator + "sample-entries" + File.separator + portalShortName;
		if (!"default".equals(industry)) {
			defaultPath = defaultPath + File.separator + secUtil.removeDirectoryTraversalChars(industry);
		}
		String file_path = defaultPath + File.separator + secUtil.removeDirectoryTraversalChars(file_name);
		
		StringBuilder errorMsgLog = new StringBuilder();
		
		JSONArray adminEntityArray = new JSONArray();
		JSONArray entityArray = new JSONArray();
		JSONArray associationArray = new JSONArray();
		JSONArray dependencyArray = new JSONArray();
		JSONArray updateArray = new JSONArray();
		JSONArray subEntityArray = new JSONArray();
		// The manifest may hold the arrays admin_entities, entities, associations, dependency,
		// update and sub_entity. Each array lists base names of JSON files in the same folder. A
		// missing or empty array leaves its phase with an empty array and nothing to do.
		JSONObject samplesObj = com.calvodex.servicedesk.utils.CommonUtil.getInstance().readJSONFile(file_path);
		JSONObject result = new JSONObject();

		if (samplesObj.has("admin_entities") && samplesObj.getJSONArray("admin_entities").length() > 0) {
			adminEntityArray = samplesObj.getJSONArray("admin_entities");
		}
		// The running flag is raised only after the manifest has been read, and lowered just
		// before the final notification.
		setSampleSchedulerStatus(true);
		Locale locale = ResourcesUtil.getInstance().getLocale(loggedInUserId);		
		// dates
		Date date = new Date();
		GregorianCalendar cal = new GregorianCalendar(Locale.US);
		cal.setTime(date);

		// mapperObj is the placeholder table: any key put here may appear as ${{key}} in a sample
		// file. current_date and current_time carry the same millisecond value. Ids of added
		// entries are put under their entry keys as the run proceeds.
		mapperObj.put("logged_in_user", loggedInUserId);
		Long currentTime = System.currentTimeMillis();
		mapperObj.put("current_date", currentTime);
		mapperObj.put("current_time", currentTime);
		//due_by_time plus 10 hours from now
		long nowPlus10Hours = currentTime + TimeUnit.HOURS.toMillis(10);
		//first_response_due_by_time plus 8 hours from now 
		long nowPlus8Hours = currentTime + TimeUnit.HOURS.toMillis(8);

		// TIME_PLUS_HOUR and Now_plus_one_hour both get now plus 3,600,000 ms. due_by_time is now
		// plus 36,000,000 ms, and first_response_due_by_time is now plus 28,800,000 ms.
		long nowplus1Hour = currentTime + TimeUnit.HOURS.toMillis(1);

		mapperObj.put("first_response_due_by_time", nowPlus8Hours);
		mapperObj.put("due_by_time", nowPlus10Hours);
		mapperObj.put("TIME_PLUS_HOUR", nowplus1Hour);
		mapperObj.put("Now_plus_one_hour", nowplus1Hour);
		// The order of these calls matters. Properties loaded last overwrite any date, user or
		// technician key with the same name, and ids put later in the run overwrite any earlier
		// key they share a name with.
		includeDateOptions(mapperObj);
		includeRandomUsersAndTechs(mapperObj,loggedInUserId, "user");
		includeRandomUsersAndTechs(mapperObj,loggedInUserId, "technician");

		populatePropertiesData(locale,mapperObj);

		com.calvodex.servicedesk.utils.CommonUtil commonUtil = com.calvodex.servicedesk.utils.CommonUtil.getInstance();
		// Ids added for the current file only. The list is cleared after each admin file that
		// passed the module and role checks, and after each module file, so every sample_entry row
		// lists its own file's ids.
		ArrayList<Long> success_keys = new ArrayList<>();
		int adminEntityArrayLength = adminEntityArray.length();
		for (int i = 0; i < adminEntityArrayLength; i++) {
			String adminEntityName = adminEntityArray.getString(i);
			String entity_path = defaultPath + File.separator + secUtil.removeDirectoryTraversalChars(adminEntityName) + ".json";
			JSONObject entityObj = commonUtil.readJSONFile(entity_path);
			// A file whose module is disabled is skipped as a whole, and so is a project file for
			// a user whose default project role is not Project Admin. Their keys never enter
			// mapperObj, so later placeholders that point at them stay unresolved.
			String moduleName = getModuleName(adminEntityName);
			isModuleEnabled = sdUtil.isModuleEnabled(moduleName);
			boolean isRoleExist = isRoleExist(adminEntityName,loggedInUserId);
			if(isModuleEnabled && isRoleExist){
				// Each top-level key of an admin file names one entry with entity, input_data and
				// optional options; the key becomes the placeholder name for the new id. An
				// exception inside an entry is printed, and the loop moves on to the next key.
				entityObj.keySet().forEach(keyStr -> {
					JSONObject entityJSONDetails = entityObj.getJSONObject(keyStr);

					JSONObject input_data_json = new JSONObject();
					input_data_json = entityJSONDetails.getJSONObject("input_data");

					entity = entityJSONDetails.getString("entity");
					Long checkIfEntityExists = null;

					String input_data_string = input_data_json.toString();

					// Placeholders are replaced in the serialized text, which is then parsed
					// again. A value put where the template has no quotes must therefore be valid
					// JSON at that spot.
					String returnJSONStr = replaceDollarVariables(input_data_string, mapperObj);
					try{
						input_data_json = new JSONObject(returnJSONStr);
						LOGGER.log(Level.FINE, "Adding the entity: ", entity);
						Long entityId = null;

						// Request templates go through the internal V3 call, wrapped under
						// request_templates. Success is read from response_status.status rather
						// than from the APIRequest final status used for other entities.
						if ("incident_template".equals(adminEntityName) || "service_template".equals(adminEntityName)) {
							JSONObject tempalteObj = new JSONObject();
							tempalteObj.put("request_templates", input_data_json);
							JSONObject response = invokeSDPOPV3API("request_templates", tempalteObj, "add", null);
							if (response != null && response.has("response_status") && response.getJSONObject("response_status").getString("status").equals("success")) {
								entityId = response.optJSONObject("request_template").optLong("id");
								admin_mapper.put(keyStr,entityId);
								successCount++;
								success_keys.add(entityId);
								mapperObj.put(keyStr, entityId.toString());
							} else if (response != null && response.has("response_status")) {
								JSONArray messageArray = response.optJSONObject("response_status").optJSONArray("messages");
								int messageLen = messageArray.length();
								for(int k1=0;k1<messageLen;k1++) {
									JSONObject messageObj = messageArray.optJSONObject(k1);
									String status_code = messageObj.optString("status_code");
									// A message with status code 4008 triggers one retry with the
									// name suffixed by an underscore and current_time, so "Laptop"
									// becomes "Laptop_<current_time>". A successful retry is
									// recorded like a first add. A failed template is never
									// counted in failedEntities.
									if ("4008".equals(status_code)) {
										response = reAddTemplate(input_data_json, mapperObj);
										if (response != null && response.has("response_status") && response.getJSONObject("response_status").getString("status").equals("success")) {
											entityId = response.optJSONObject("request_template").optLong("id");
											admin_mapper.put(keyStr, entityId);
											successCount++;
											success_keys.add(entityId);
											mapperObj.put(keyStr, entityId.toString());
										}
									}
								}
							}
						} else {
							// The result of isAuthorizationNeeded goes into the fifth argument,
							// the same position the sub-entity phase fills with its
							// skipAuthorization flag.
							boolean isAuthorized = isAuthorizationNeeded(entity);
							APIRequest apiReq1 = SDPAPIUtil.invokeAddAPI(entity, null, input_data_json, loggedInUserId, isAuthorized, false, true, false, null, false, Boolean.FALSE);                    
                        	apiResponse = apiReq1.er.getFinalStatus().toString();
							entityName = apiReq1.entity.getName();
							responseObj = apiReq1.er.getResultJSON(EntityOperation.ADD);
							// On success the id is read from the result object keyed by the
							// entity's API name, recorded for this file and stored as the
							// placeholder value. When the entry has options, picklist values are
							// added for the new field right away.
							if ("SUCCESS".equals(apiResponse)) {
								JSONObject JSONResponseResult = responseObj.getJSONObject(entityName);
								entityId = JSONResponseResult.getLong("id");
								admin_mapper.put(keyStr,entityId);
								successCount++;
								if (entityJSONDetails.has("options")) {
									JSONArray optionsArray = entityJSONDetails.optJSONArray("options");
									populateResourcePickListOptions(entityId, optionsArray, entity, loggedInUserId);
								}
								success_keys.add(entityId);
								mapperObj.put(keyStr, entityId.toString());
							} else {
								String failedEntityName = getFailedEntityName(input_data_json);
								// The error code comes from the first message of the first message
								// group. If either list is empty, the exception is caught below
								// and the entry is dropped without being counted.
								int errorCode = (apiReq1.er.getMessages().get(0)).getMessages().get(0).getErrorCode();
								// Codes 4008 and 4001 with a readable name are not counted as
								// failures. For most admin entities an existing record with that
								// name is looked up and reactivated if needed, and its id becomes
								// the placeholder. That id is not added to success_keys, so sample
								// deletion leaves the record in place. A lookup result of -1
								// leaves the placeholder unset.
								if ((errorCode == 4008 || errorCode == 4001) && failedEntityName != null) {
									if (!"resource_questions".equals(adminEntityName) && !"resource_sections".equals(adminEntityName)) {
										checkIfEntityExists = checkIfAdminEntityExists(entity, failedEntityName, loggedInUserId);
										if (checkIfEntityExists > -1) {
											mapperObj.put(keyStr, checkIfEntityExists);
										}
									} else {
										// Resource questions and sections are added again under a
										// time-suffixed name instead, and a success is then
										// handled like a normal add, options included.
										entityId = reAddResouce(adminEntityName, entity, input_data_json, loggedInUserId,mapperObj);
										if (entityId != null) {
											admin_mapper.put(keyStr, entityId);
											successCount++;
											if (entityJSONDetails.has("options")) {
												JSONArray optionsArray = entityJSONDetails.optJSONArray("options");
												populateResourcePickListOptions(entityId, optionsArray, entity, loggedInUserId);
											}
											success_keys.add(entityId);
											mapperObj.put(keyStr, entityId.toString());
										}
									}
								} else {
									// Failures on product_vendor_association are neither logged
									// nor counted. Any other failure appends the key and the
									// response to the error log and makes the result FAILED.
									if(!"product_vendor_association".equals(entityName)){
										errorMsgLog.append(keyStr).append(" ---> ").append(responseObj).append("\n\n");
										failedEntities++;
									}
								}
							}
						}
						LOGGER.log(Level.FINE, "Key: {0}, Entity ID: {1}", new Object[]{keyStr, entityId});
					}catch (Exception e1) {
						e1.printStackTrace();
					}
				});
				// One sample_entry row is written per admin file that added something. ENTITY is
				// the entity field left by the file's last entry, ENTITY_LIST is the list's text,
				// such as [12, 15], which parses back as a JSON array, and ENTITY_MAPPER holds the
				// key-to-id pairs.
				if (!success_keys.isEmpty()) {
					JSONObject inputData = new JSONObject();
					inputData.put("entity", entity);
					inputData.put("entity_list", success_keys.toString());
					inputData.put("entity_type", "Admin");
					inputData.put("entity_mapper", admin_mapper.toString());
					
					APIResult apiResult = SDPAPIUtil.invokeAddAPI("sample_entry", null, inputData, loggedInUserId, false, false, false, false, null, false, Boolean.FALSE).result;
					response = apiResult.er.getFinalStatus().toString();

					if ("SUCCESS".equals(response)) {
						LOGGER.log(Level.FINE, "Admin Sample Data added to database successfully ");
					}
				}
				admin_mapper = new JSONObject();
				success_keys.clear();
			}
		}

		// The module phase runs after every admin file, so module entries can refer to admin ids
		// such as categories or priorities through their keys.
		if (samplesObj.has("entities") && samplesObj.getJSONArray("entities").length() > 0) {
			entityArray = samplesObj.getJSONArray("entities");
		}
		
		int entityArrayLen = entityArray.length();
		for (int i = 0; i < entityArrayLen; i++) {
			String moduleEntityName = entityArray.getString(i);
			String entity_path = defaultPath + File.separator + secUtil.removeDirectoryTraversalChars(moduleEntityName) + ".json";
			JSONObject entityObj = commonUtil.readJSONFile(entity_path);
			String moduleName = getModuleName(moduleEntityName);
			isModuleEnabled = sdUtil.isModuleEnabled(moduleName);
			boolean isRoleExist = isRoleExist(moduleEntityName,loggedInUserId);
			if(isModuleEnabled && isRoleExist){
				// Module entries use the same key, entity and input_data layout as admin entries,
				// but an add that fails has no reuse or retry path.
				entityObj.keySet().forEach(keyStr -> {
					JSONObject entityJSONDetails = entityObj.getJSONObject(keyStr);

					JSONObject input_data_json = new JSONObject();
					input_data_json = entityJSONDetails.getJSONObject("input_data");

					entity = entityJSONDetails.getString("entity");

					String input_data_string = input_data_json.toString();

					String returnJSONStr = replaceDollarVariables(input_data_string, mapperObj);

					try{
						input_data_json = new JSONObject(returnJSONStr);

						// For service_request files, udf_fields keyed by field labels are
						// rewritten to the template's udf_ keys before the add; see
						// updateInputJSON.
						if(input_data_json.has("udf_fields")){
							updateInputJSON(input_data_json,moduleEntityName);
						}
						
						// For maintenance files, scheduler.start_time.value is read as text and
						// stored back as a Long. An empty value is left as it is. A value that is
						// not a number, or a missing scheduler object, throws, and the entry is
						// dropped.
						if("maintenance".equals(moduleEntityName) || ("request_maintenance").equalsIgnoreCase(moduleEntityName)){
							JSONObject schedulerObj = input_data_json.getJSONObject("scheduler");
							if(schedulerObj.has("start_time")){
								JSONObject timeObj = schedulerObj.getJSONObject("start_time");
								String value = timeObj.optString("value");
								if(!"".equals(value)){
									Long timeVal = new Long(value);
									timeObj.put("value", timeVal);
								}
							}
						}
						
						String reqPath = null;
						// These entities are added under a parent path. The whole entry, not only
						// input_data, is substituted so that its url can carry parent ids; for
						// example, a url holding ${{change1}} gets the id added earlier under
						// change1.
						if ("downtime".equals(entity) || "change_task".equals(entity) || "change".equals(entity) || "task".equals(entity)) {
							String currInputJSON = replaceDollarVariables(entityJSONDetails.toString(), mapperObj);
							JSONObject downTimeJSONObj = new JSONObject(currInputJSON);
							if (downTimeJSONObj.has("url")) {
								reqPath = downTimeJSONObj.getString("url");
							}
						}

						LOGGER.log(Level.FINE, "Adding the module entity: {0}", entity);
						APIRequest apiReq1 = SDPAPIUtil.invokeAddAPI(entity, reqPath, input_data_json, loggedInUserId, false, false, true, false, null, false, Boolean.FALSE);
						apiResponse = apiReq1.er.getFinalStatus().toString();
						entityName = apiReq1.entity.getName();
						responseObj = apiReq1.er.getResultJSON(EntityOperation.ADD);

						Long entityId = null;
						if ("SUCCESS".equals(apiResponse)) {
							JSONObject JSONResponseResult = responseObj.getJSONObject(entityName);
							entityId = JSONResponseResult.getLong("id");
							successCount++;

							// update data module entities
							if (input_data_json.has("due_by_time") || input_data_json.has("first_response_due_by_time")) {
								APIResult apiResult1 = SDPAPIUtil.invokeUpdateAPI(entity, entityId, null, input_data_json, loggedInUserId, false, false, false, false, null, false, Boolean.FALSE).result;
								response = apiResult1.er.getFinalStatus().toString();
								if (!"SUCCESS".equals(response)) {
									LOGGER.log(Level.INFO, "Error while updating {0}, Error: {1}", new Object[]{keyStr, responseObj});
								}
							}
							// For change and release results, the id of each plan section present
							// is stored as <key>_<section>_id, for example
							// change1_roll_out_plan_id, so later files can address those sections.
							if ("change".equals(entityName) || "release".equals(entityName)) {
								JSONObject changeObj = responseObj.getJSONObject(entityName);
								List<String> change_details_list_attributes = new ArrayList<String>();
								Collections.addAll(change_details_list_attributes, "impact_details", "roll_out_plan", "back_out_plan", "checklist", "review_details", "close_details");
								for (String ele : change_details_list_attributes) {
									if (changeObj.has(ele)) {
										JSONObject change_details = changeObj.getJSONObject(ele);
										String plan_id = change_details.getString("id");
										mapperObj.put(keyStr + "_" + ele + "_id", plan_id);
									}
								}
							}

							success_keys.add(entityId);
							mapperObj.put(keyStr, entityId.toString());
						} else {
							// A failure is logged and counted only when the input has a name,
							// title, subject or display_name; other failures pass silently.
							String failedEntityName = getFailedEntityName(input_data_json);
							if(failedEntityName != null) {
								errorMsgLog.append(keyStr).append(" ---> ").append(responseObj).append("\n\n");
								failedEntities++;
							} 
						}
						LOGGER.log(Level.FINE, "Key: {0}, Entity ID: {1}", new Object[]{keyStr, entityId});	
					}catch (Exception e1) {
						e1.printStackTrace();
					}
				});

				// Unlike the admin phase, a row is written for every module file that passed the
				// checks, even when nothing succeeded, in which case it holds an empty list.
				// ENTITY here is the file name, such as incident_request, not an API entity name.
				JSONObject inputData = new JSONObject();
				inputData.put("entity", moduleEntityName);
				inputData.put("entity_list", success_keys.toString());
				inputData.put("entity_type", "Module");
				
				APIResult apiResult = SDPAPIUtil.invokeAddAPI("sample_entry", null, inputData, loggedInUserId, false, false, false, false, null, false, Boolean.FALSE).result;
				response = apiResult.er.getFinalStatus().toString();
				if ("SUCCESS".equals(response)) {
					LOGGER.log(Level.FINE, "Data added to database successfully ");
				}
				success_keys.clear();
			}
		}

		if (samplesObj.has("associations") && samplesObj.getJSONArray("associations").length() > 0) {
			associationArray = samplesObj.getJSONArray("associations");
		}
		if (samplesObj.has("dependency") && samplesObj.getJSONArray("dependency").length() > 0) {
			dependencyArray = samplesObj.getJSONArray("dependency");
		}
		if (samplesObj.has("update") && samplesObj.getJSONArray("update").length() > 0) {
			updateArray = samplesObj.getJSONArray("update");
		}
		if (samplesObj.has("sub_entity") && samplesObj.getJSONArray("sub_entity").length() > 0) {
			subEntityArray = samplesObj.getJSONArray("sub_entity");
		}
		// Every later phase runs only when some add has succeeded, and the count includes adds
		// from earlier calls on this instance. The phases run as associations, sub-entities,
		// updates and then dependencies, whatever order the manifest keys were read in.
		if (successCount > 0) {
			int associationsArrayLen = associationArray.length();
			for (int i = 0; i < associationsArrayLen; i++) {
				
				String association = associationArray.getString(i);
				String entity_path = defaultPath + File.separator + secUtil.removeDirectoryTraversalChars(association) + ".json";
				// Each later-phase file is a JSON array. Every element is substituted as text
				// before its url, entity and input_data are read.
				JSONArray entityObj = commonUtil.readJSONArrayFile(entity_path);
				int entityObjLen = entityObj.length();
				for (int j = 0; j < entityObjLen; j++) {
					String currentDataString = entityObj.get(j).toString();
					String returnedJSONStr = replaceDollarVariables(currentDataString, mapperObj);
					JSONObject returnedJSON = new JSONObject(returnedJSONStr);
				
					String url = returnedJSON.getString("url");

					// skip URLs that still hold unresolved placeholders
					if (!url.contains("$")) {
						try {
							JSONObject input_data = returnedJSON.getJSONObject("input_data");
							entityName = returnedJSON.get("entity").toString();
							APIRequest apiReq =SDPAPIUtil.invokeAddAPI(entityName, url, input_data, loggedInUserId, false, false, false, true, null, false, Boolean.FALSE);
							responseObj = apiReq.er.getResultJSON(EntityOperation.ADD);
							apiResponse = apiReq.er.getFinalStatus().toString();

							if ("SUCCESS".equals(apiResponse)) {
								LOGGER.log(Level.FINE, "Entity Association successful");
								// A successful contract_relationship add appends the new record's
								// id to the contract module row, so the next sample deletion
								// removes it too.
								if("contract_relationship".equals(association)){
									Long contractId =((EntityBeanObject) apiReq.er.getData()).getId();
									updateContractModuleEntityList(contractId);	
								}
							} else {
								LOGGER.log(Level.INFO, "Failed to associate : {0}, responseObj : {1}", new Object[]{entityName, responseObj});
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						LOGGER.log(Level.INFO, "Failed URL : ", url);
					}
				}
			}
			
			int subEntityArrayLength = subEntityArray.length();
			for (int i = 0; i < subEntityArrayLength; i++) {
				
				String sub_entity = subEntityArray.getString(i);
				String entity_path = defaultPath + File.separator + secUtil.removeDirectoryTraversalChars(sub_entity) + ".json";
				JSONArray entityObj = commonUtil.readJSONArrayFile(entity_path);
				int entityObjLen = entityObj.length();
				for (int j = 0; j < entityObjLen; j++) {
					String currentDataString = entityObj.get(j).toString();
					String returnedJSONStr = replaceDollarVariables(currentDataString, mapperObj);
					JSONObject returnedJSON = new JSONObject(returnedJSONStr);
					String url = returnedJSON.getString("url");

					if (!url.contains("$")) {
						try {
							JSONObject input_data = returnedJSON.getJSONObject("input_data");
							entityName = returnedJSON.get("entity").toString();
							boolean skipAuthorization = false;
							// Worklog sub-entities pass true in the fifth argument; all other
							// sub-entities pass false.
							if ("change_worklog".equals(sub_entity) || "request_worklog".equals(sub_entity)) {
								skipAuthorization = true;
							}
							APIRequest apiReq =  SDPAPIUtil.invokeAddAPI(entityName, url, input_data, loggedInUserId, skipAuthorization, false, false, true, null, false, Boolean.FALSE);
							apiResponse = apiReq.er.getFinalStatus().toString();
							responseObj = apiReq.er.getResultJSON(EntityOperation.ADD);						
							if ("SUCCESS".equals(apiResponse)) {
								// An element with mapper_id stores the new id under that name, so
								// the update and dependency files can refer to it.
								if(returnedJSON.has("mapper_id")){
									String mapper_id = returnedJSON.getString("mapper_id");
									Long id =((EntityBeanObject) apiReq.er.getData()).getId();
									mapperObj.put(mapper_id,id);
								}
								//update the contract module entity list
								if ("contract_renewal".equals(sub_entity) || "contract_asset".equals(sub_entity)) {
									Long contractId =((EntityBeanObject) apiReq.er.getData()).getId();
									updateContractModuleEntityList(contractId);
								}
							} else {
								LOGGER.log(Level.INFO, "Failed to associate sub-entity: {0} , Response object : {1}", new Object[]{entityName, responseObj});
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						LOGGER.log(Level.INFO, "Failed URL: ", url);
					}
				}
			}
			
			int updateArrayLength = updateArray.length();
			for (int i = 0; i < updateArrayLength; i++) {
				String update = updateArray.getString(i);
				String entity_path = defaultPath + File.separator + secUtil.removeDirectoryTraversalChars(update) + ".json";
				JSONArray entityObj = commonUtil.readJSONArrayFile(entity_path);
				int entityObjLen = entityObj.length();
				for (int j = 0; j < entityObjLen; j++) {
					String currentDataString = entityObj.get(j).toString();
					String returnedJSONStr = replaceDollarVariables(currentDataString, mapperObj);
					JSONObject returnedJSON = new JSONObject(returnedJSONStr);

					String url = returnedJSON.getString("url");
					if (!url.contains("$")) {
						try {
							// entity_id must be a JSON string that holds a number, because it is
							// read with getString before parsing.
							Long entity_id = Long.valueOf(returnedJSON.getString("entity_id"));
							entityName = returnedJSON.get("entity").toString();
							String associatedEntity = returnedJSON.getString("associated_entity").toString();					
									JSONObject input_data = returnedJSON.getJSONObject("input_data");
							// Only three kinds of update are acted on. Descriptive fields of a
							// change or release, and any entry whose associated_entity is
							// solution, go through the update API, while solution_approve runs the
							// _approve operation. Entries of any other kind are read and skipped
							// without a log.
							if (("change_descriptive_field".equals(entityName) && "change".equals(associatedEntity)) || "solution".equals(associatedEntity) || ("release_descriptive_field".equals(entityName) && "release".equals(associatedEntity))) {
								APIRequest changeApiReq = SDPAPIUtil.invokeUpdateAPI(entityName, entity_id, url, input_data, loggedInUserId, false, false, false, true, null, false, Boolean.FALSE);
								apiResponse = changeApiReq.er.getFinalStatus().toString();
								responseObj = changeApiReq.er.getResultJSON(EntityOperation.ADD);
								if (apiResponse.equals("SUCCESS")) {
									LOGGER.log(Level.FINE, "Successfully updated {0}, Response object: {1}", new Object[]{entityName, responseObj});
								} else {
									LOGGER.log(Level.INFO, "Failed to update {0}, Response object: {1}", new Object[] {entityName, responseObj});
								}
							} else if ("solution_approve".equalsIgnoreCase(associatedEntity)) {								
								APIResult apiResult = SDPAPIUtil.invokeConvenienceOperation(entityName, entity_id, url, EntityOperation.UPDATE, null, loggedInUserId, "_approve", null, false, false, false, false, null, Boolean.FALSE).result;
								apiResponse = apiResult.er.getFinalStatus().toString();
								responseObj = apiResult.er.getResultJSON(EntityOperation.UPDATE);

								if (apiResponse.equals("SUCCESS")) {
									LOGGER.log(Level.FINE, "Successfully updated {0}, Response object: {1}", new Object[]{entityName, responseObj});
								} else {
									LOGGER.log(Level.INFO, "Failed to update {0}, Response object: {1}", new Object[] {entityName, responseObj});
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						LOGGER.log(Level.INFO, "Failed URL : ", url);
					}
				}
			}

			int dependencyArrayLen = dependencyArray.length();
			for (int i = 0; i < dependencyArrayLen; i++) {
				String dependency = dependencyArray.getString(i);
				String entity_path = defaultPath + File.separator + secUtil.removeDirectoryTraversalChars(dependency) + ".json";
				JSONArray entityObj = commonUtil.readJSONArrayFile(entity_path);
				int entityObjLen = entityObj.length();

				// Only a file named request_dependency is acted on; entries in any other
				// dependency file are read and ignored. parent_ticket is read as a long, and each
				// child_tickets element must be a string holding a number, so ["41","42"] becomes
				// {41, 42}. A non-string element throws, and that entry is skipped.
				if ("request_dependency".equals(dependency)) {
					for (int j = 0; j < entityObjLen; j++) {
						String currentDataString = entityObj.get(j).toString();
						String returnedJSONStr = replaceDollarVariables(currentDataString, mapperObj);
						JSONObject returnedJSON = new JSONObject(returnedJSONStr);
						try {
							long parentId = returnedJSON.getLong("parent_ticket");
							JSONArray childIds = (JSONArray) returnedJSON.get("child_tickets");
							int n = ((JSONArray) returnedJSON.get("child_tickets")).length();
							ArrayList<String> list = new ArrayList<>();
							Long[] childRequests = new Long[n];
							for (int k = 0; k < n; k++) {
								list.add((String) childIds.get(k));
								childRequests[k] = Long.valueOf(list.get(k));
							}
							// The bridge implementation is loaded by class name for every entry
							// and then links the child requests to the parent request.
							AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
							sdpBridge.assoDependentRequests(parentId, childRequests, null);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		// The global flags and the success system log are written whatever happened above. A
		// second log with the collected errors follows only when some entry failed.
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("SAMPLE_DATA","SAMPLE_ENTRIES","true");
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("SELECTED_INDUSTRY","SAMPLE_ENTRIES",industry);
        sdUtil.populateSystemLog("Admin", "Sample Data", "Sample Data added successfully", null, 2, 1);
		if(failedEntities>0){
			result.put("status", "FAILED");
            sdUtil.populateSystemLog("Admin", "Sample Data", "Failed Records \n\n"+errorMsgLog.toString(), null, 2, 1);
		}else{
			result.put("status", "SUCCESS"); 
		}
		failedEntities = 0;
		setSampleSchedulerStatus(false);

		// Every logged-in admin gets a websocket message with Operation ADD and the final status,
		// with SUCCESS as the fallback value.
		JSONObject notifObj = new JSONObject();
		notifObj.put("Operation", "ADD");
		String status = result.optString("status","SUCCESS");
		notifObj.put("RESULT", status);
		ArrayList sdAdminList = NotificationUtil.getInstance().getLoggedInSDAdmins();
		com.calvodex.servicedesk.notification.realtimenotification.websocket.Message notifCountMessage = new com.calvodex.servicedesk.notification.realtimenotification.websocket.Message(notifObj.toString(), 0L, "", "GeneralNotifications", "sample_data", loggedInUserId.toString());
		NotificationServlet.sendUserMessage(sdAdminList, notifCountMessage);

		return result;
	}

	/**
	 * Goes through every recorded sample_entry row and deletes the ids it lists, then removes the
	 * row or rewrites it with the ids that remain. An exception for one row is printed, and the
	 * next row follows.
	 */
	public void deleteSampleEntriesData(Long loggedInUserId) throws Exception {
		setSampleSchedulerStatus(true);
		
		// Rows are read in descending ID order, so the rows with the highest IDs are handled
		// first.
		SelectQueryImpl sql = new SelectQueryImpl(new Table("SAMPLE_ENTRIES"));
		formSelectCriteria(sql);
		SortColumn sortCol = new SortColumn("SAMPLE_ENTRIES","ID",false);
		sql.addSortColumn(sortCol);
		DataObject dObj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sql);
		// Row deletes and updates are applied to this clone, not to dObj, whose rows are being
		// iterated.
		DataObject cloneObj = (DataObject) dObj.clone();

		boolean allEntriesDeleted = true;
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		LOGGER.log(Level.FINE, "dObj before deleting the entries : ", dObj);
		String licenseType = Wield.getInstance().getUserType();
		try {
			// This thread-local marker is set for all delete calls made on this thread and removed
			// in the finally block, even when an exception escapes.
			MDHThreadLocal.setAdditionalInfo("SAMPLE_ENTRIES", "true");
			if (dObj.containsTable("SAMPLE_ENTRIES")) {
				Iterator iterator = dObj.getRows("SAMPLE_ENTRIES");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					Long sampleEntryId = row.getLong("ID");
					LOGGER.log(Level.FINE, "sampleEntryId: ", sampleEntryId);
					JSONArray entity_list = new JSONArray(row.getString("ENTITY_LIST"));
					String entityName = row.getString("ENTITY");
					String entityType = row.getString("ENTITY_TYPE");
					LOGGER.log(Level.FINE, "entityName: ", entityName);
					String moduleName = getModuleName(entityName);
					isModuleEnabled = sdUtil.isModuleEnabled(moduleName);
					int size = entity_list.length();
					try {
						if (size > 0) {
							// Iterating from the last index down means entity_list.remove(i)
							// shifts only elements already visited. For [10, 11, 12], 12 is
							// handled first, and removing it leaves indices 0 and 1 unchanged.
							for (int i = size - 1; i >= 0; i--) {
								Long entityId = entity_list.getLong(i);
								LOGGER.log(Level.FINE, "deleting the entity : {0} , entityId : {1}", new Object[]{entityName, entityId});
								// Request rows are recorded under their file names,
								// incident_request or service_request, and deleted as the request
								// entity, stored in the shared entity field.
								if ("service_request".equals(entityName) || "incident_request".equals(entityName)) {
									entity = "request";
								}
								if ("solution".equals(entityName)) {
									entity = "solution";
								}
								// Requests and solutions are first moved to trash, and only a
								// successful move is followed by a permanent delete. The id leaves
								// the list only when that delete succeeds.
								if ("service_request".equals(entityName) || "incident_request".equals(entityName) || "solution".equals(entityName)) {
									APIResult apiResult = SDPAPIUtil.invokeConvenienceOperation(entity, entityId, null, EntityOperation.DELETE, null, loggedInUserId, "move_to_trash", null, false, false, false, false, null, Boolean.FALSE).result;
									LOGGER.log(Level.FINE, "deleting the entity : {0} , entityId : {1} , responseJSON  {2}", new Object[]{entityName, entityId, apiResult.er.getResultJSON(EntityOperation.DELETE)});
									String response = apiResult.er.getFinalStatus().toString();
									LOGGER.log(Level.FINE, "deleting the entity::: {0} , response::: {1}", new Object[]{entityName, response});
									if ("SUCCESS".equals(response)) {
										APIResult apiResult1 = SDPAPIUtil.invokeDeleteAPI(entity, entityId, null, loggedInUserId, false, false, false, null).result;
										LOGGER.log(Level.FINE, "deleting  the entity::: {0} , entityId : {1} responseJSON::: {2}" + apiResult1.er.getResultJSON(EntityOperation.DELETE), new Object[]{entityName, entityId, apiResult1.er.getResultJSON(EntityOperation.DELETE)});
										response = apiResult1.er.getFinalStatus().toString();
										LOGGER.log(Level.FINE, "deleting the entity::: {0} , response::: {1}", new Object[]{entityName, response});
										if ("SUCCESS".equals(response)) {
											entity_list.remove(i);
										}
									} else {
										// When the move to trash fails, codes 4004 and 4001 drop
										// the id from the list without any further call.
										int errorCode = (apiResult.er.getMessages().get(0)).getMessages().get(0).getErrorCode();
										LOGGER.log(Level.INFO, "deleting the entity {0} , entityId {1} errorCode::: {2} ", new Object[]{entityName, entityId, errorCode});
										if (errorCode == 4004 || errorCode == 4001) {
											entity_list.remove(i);
										}
										// For code 4016 a direct delete is tried, and the id is
										// dropped from the list whether that delete succeeds or
										// not.
										if (errorCode == 4016) {
											APIResult apiDeleteResult = SDPAPIUtil.invokeDeleteAPI(entity, entityId, null, loggedInUserId, false, false, false, null).result;
											LOGGER.log(Level.FINE, "Going to delete the entity from trash::: {0} and the entityId::: {1} responseJSON::: {2} ", new Object[]{entityName, entityId, apiResult.er.getResultJSON(EntityOperation.DELETE)});
											String deleteResponse = apiDeleteResult.er.getFinalStatus().toString();
											LOGGER.log(Level.FINE, "deleting the entity {0} , response {1}", new Object[]{entityName, response});
											if ("SUCCESS".equals(deleteResponse)) {
												entity_list.remove(i);
											} else {
												entity_list.remove(i);
											}
										}
									}
								} else {
									// Entity names here come straight from the row: admin rows
									// hold API entity names and module rows hold file names.
									// change is always called with the fifth argument set to true.
									boolean skipAuthorization = isAuthorizationNeeded(entityName);
									if ("change".equalsIgnoreCase(entityName)) {
										skipAuthorization = true;
									}
									// Templates are deleted through the internal V3 call and
									// dropped from the list without checking the response. Their
									// audit rows are matched on module "incident" or "service",
									// the part before the first underscore.
									if ("incident_template".equals(entityName) || "service_template".equals(entityName)) {
										invokeSDPOPV3API("request_templates", null, "delete", entityId);
										entity_list.remove(i);
										deleteAdminAuditHistoryForTemplate("request_template", entityId, entityName.split("_")[0]);
									} else {
										// The transient map carries a SAMPLE_ENTRIES flag into the
										// delete call alongside the thread-local marker.
										HashMap<String, Boolean> transientObj = new HashMap<String, Boolean>();
										transientObj.put("SAMPLE_ENTRIES", true);
										APIResult apiResult = SDPAPIUtil.invokeDeleteAPI(entityName, entityId, null, loggedInUserId, skipAuthorization, false, false, transientObj).result;
										LOGGER.log(Level.FINE, "deleting the entity {0}, entityId {1} responseJSON : {2}", new Object[]{entityName, entityId, apiResult.er.getResultJSON(EntityOperation.DELETE)});
										String response = apiResult.er.getFinalStatus().toString();
										LOGGER.log(Level.FINE, "deleting the entity {0}, response {1}", new Object[]{entityName, response});
										if ("SUCCESS".equals(response)) {
											entity_list.remove(i);
											// For rows of type Admin, a successful delete also
											// removes the AdminAuditHistory rows for that entity
											// name and id.
											if ("Admin".equals(entityType)) {
												deleteAdminAuditHistory(entityName, entityId);
											}
										} else {
											int errorCode = (apiResult.er.getMessages().get(0)).getMessages().get(0).getErrorCode();
											LOGGER.log(Level.INFO, "deleting the entity {0}, entityId {1} errorCode : {2}", new Object[]{entityName, entityId, errorCode});
											// Codes 4001, 4002 and 4004 drop the id as well. Admin
											// rows other than backup_approver also lose their
											// audit history, while a backup_approver gets a
											// _cancel call with fixed comments, whose result is
											// only logged.
											if (errorCode == 4001 || errorCode == 4002 || errorCode == 4004) {
												entity_list.remove(i);
												if ("Admin".equals(entityType) && !("backup_approver").equals(entityName)) {
													deleteAdminAuditHistory(entityName, entityId);
												} else if ("backup_approver".equals(entityName)) {
													JSONObject sampleJSON = new JSONObject();
													JSONObject parentObj = new JSONObject();
													sampleJSON.put("cancel_comments", "Sample data removal");
													parentObj.put("backup_approver", sampleJSON);
													String reqPath = "backup_approvers/" + entityId + "/_cancel";
													APIResult apiRes = SDPAPIUtil.invokeConvenienceOperation(entityName, entityId, reqPath, EntityOperation.UPDATE, parentObj, loggedInUserId, "_cancel", null, false, false, false, false, null, Boolean.FALSE).result;
													String apiResp = apiRes.er.getFinalStatus().toString();
													LOGGER.log(Level.FINE, "deleting the entity {0}, response {1}", new Object[]{entityName, apiResp});
												}
											}
										}
									}
								}
							}
						}
						LOGGER.log(Level.FINE, "entityName :  ", entityName);
						LOGGER.log(Level.FINE, "entity_list after : ", entity_list);
						// An emptied list removes the row from the clone and deletes the
						// sample_entry record through the API.
						if (entity_list.length() == 0) {
							cloneObj.deleteRow(row);
							APIResult apiResult1 = SDPAPIUtil.invokeDeleteAPI("sample_entry", sampleEntryId,  null,loggedInUserId, false, false, false, null).result;
							String response = apiResult1.er.getFinalStatus().toString();
							LOGGER.log(Level.FINE, "Delete entry response : ", response);
						} else {
							// Ids that could not be deleted are written back only while the row's
							// module is enabled; when it is disabled, the stored row keeps its
							// original list. allEntriesDeleted is only logged.
							if(isModuleEnabled) {

								allEntriesDeleted = false;
								row.set("ENTITY_LIST", entity_list);
								cloneObj.updateRow(row);
								JSONObject inputData = new JSONObject();
								inputData.put("entity", entityName);
								inputData.put("entity_list", entity_list.toString());
								APIRequest apiRequest = SDPAPIUtil.invokeUpdateAPI("sample_entry", sampleEntryId, null, inputData, loggedInUserId, false, false, true, false, null, false, Boolean.FALSE);
								String response = apiRequest.er.getFinalStatus().toString();
								LOGGER.log(Level.FINE, "update entry response:::", response);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			// The notification, the reset of both global config keys and the success log run even
			// when some rows still hold ids.
			JSONObject notifObj = new JSONObject();
			notifObj.put("Operation", "DELETE");
			notifObj.put("License",licenseType);
			ArrayList sdAdminList = NotificationUtil.getInstance().getLoggedInSDAdmins();
			com.calvodex.servicedesk.notification.realtimenotification.websocket.Message notifCountMessage = new com.calvodex.servicedesk.notification.realtimenotification.websocket.Message(notifObj.toString(), 0L, "", "GeneralNotifications", "sample_data", loggedInUserId.toString());
			NotificationServlet.sendUserMessage(sdAdminList, notifCountMessage);

			LOGGER.log(Level.FINE, "allEntriesDeleted:::", allEntriesDeleted);
			GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("SAMPLE_DATA","SAMPLE_ENTRIES","false");
			GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("SELECTED_INDUSTRY","SAMPLE_ENTRIES","");
			setSampleSchedulerStatus(false);
			sdUtil.populateSystemLog("Admin", "Sample Data", "Sample Data deleted successfully", null, 2, 3);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			MDHThreadLocal.removeAdditionalInfo("SAMPLE_ENTRIES");
		}
	}

	/**
	 * Appends one id to the ENTITY_LIST of the contract module row, so it is deleted along with
	 * the other contract sample data. Only the first matching row is changed, and nothing happens
	 * when no such row exists. For example, "[101, 102]" plus 205 becomes "[101,102,205]".
	 */
	private void updateContractModuleEntityList(Long newEntityId) throws Exception {

		SelectQueryImpl sql = new SelectQueryImpl(new Table("SAMPLE_ENTRIES"));
		formSelectCriteria(sql);
		Criteria cr =new Criteria(new Column("SAMPLE_ENTRIES", "ENTITY"), "contract", QueryConstants.EQUAL);
		cr = cr.and(new Criteria(new Column("SAMPLE_ENTRIES", "ENTITY_TYPE"), "Module", QueryConstants.EQUAL));
		sql.setCriteria(cr);
		DataObject dObj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sql);
		if (dObj.containsTable("SAMPLE_ENTRIES")) {
			Row row = dObj.getRow("SAMPLE_ENTRIES");
			String entityListStr = row.getString("ENTITY_LIST");
			JSONArray entityArray = new JSONArray(entityListStr);
			entityArray.put(newEntityId);
			row.set("ENTITY_LIST", entityArray.toString());
			dObj.updateRow(row);
			com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().update(dObj);
		}
	}

	/**
	 * Replaces every ${{key}} for each key in mapperObj with the value's string form, one
	 * regular-expression pass per key; with logged_in_user set to 5, "${{logged_in_user}}" becomes
	 * "5". Placeholders that match no key stay in the text, which the later phases detect as a $
	 * left in a url.
	 */
	private String replaceDollarVariables(String jsonString, JSONObject mapperObj) {
		Iterator<String> keys = mapperObj.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			jsonString = RegExUtils.replaceAll(jsonString, "\\$\\{\\{"+ key + "\\}\\}", mapperObj.get(key).toString());
		}
		return jsonString;
	}

	/**
	 * Get name/title/subject/display_name value on add call failure.
	 * @param input_data
	 * @return String/null
	 */
	private String getFailedEntityName(JSONObject input_data) {
		// The first field present wins, in the order name, title, subject, display_name. A present
		// value that is not a string throws.
		if(input_data.has("name")) {
			return input_data.getString("name");
		}
		if(input_data.has("title")) {
			return input_data.getString("title");
		}
		if(input_data.has("subject")) {
			return input_data.getString("subject");
		}
		if(input_data.has("display_name")) {
			return input_data.getString("display_name");
		}
		return null;
	}

	/**
	 * Adds month offsets from now, plus day and year boundaries, as epoch milliseconds to the
	 * placeholder table.
	 */
	private void includeDateOptions(JSONObject mapperObj) {
		Date date = new Date();
		long timeMilli = date.getTime();
		HashMap<String, Integer> dates = new HashMap<String, Integer>();
		dates.put("one_month_date",1);
		dates.put("three_months_date",3);
		dates.put("six_months_date",6);
		dates.put("nine_months_date",9);
		dates.put("one_year_date",12);
		dates.put("five_year_date",60);

		for (Map.Entry<String, Integer> entry : dates.entrySet()) {
			long months = entry.getValue();
			// A month is taken as one twelfth of an average year. One month gives 2,629,746
			// seconds, about 30.44 days, and five_year_date with 60 months gives 157,784,760
			// seconds. The arithmetic is done in long.
			long seconds = (months * 31556952) / 12; // 31556952 is average number of seconds in a year.
			long milliseconds = seconds * 1000;
			Long reviewDate = timeMilli + milliseconds;
			mapperObj.put(entry.getKey(), reviewDate);
		}
		try {
			// getFromToDate("today") gives the start and end of today, in that order. If it
			// throws, the keys after this point are not set, but the month offsets above remain.
			ArrayList todayList = ReportUtil.getInstance().getFromToDate("today");
			mapperObj.put("today_start_time", todayList.get(0));
			mapperObj.put("today_end_time", todayList.get(1));
			// Tomorrow's bounds are today's bounds plus 86,400,000 ms, one day.
			mapperObj.put("tomorrow_start_time", ((Long) todayList.get(0)) + new Long(86400000L));
			mapperObj.put("tomorrow_end_time", ((Long) todayList.get(1)) + new Long(86400000L));
			 // Get Start time of the Current Year
		    Calendar calendar = Calendar.getInstance();
		    calendar.set(Calendar.MONTH, 0);
		    calendar.set(Calendar.DAY_OF_MONTH, 1);
		    calendar.set(Calendar.HOUR_OF_DAY, 0);
		    calendar.set(Calendar.MINUTE, 0);
		    calendar.set(Calendar.SECOND, 0);
		    calendar.set(Calendar.MILLISECOND, 0);
		    long currentYearStartTime = calendar.getTimeInMillis();
		    mapperObj.put("current_year_start_time", currentYearStartTime);
		 // Get end time for the year 2029
		    calendar.set(Calendar.YEAR, 2029);
		    calendar.set(Calendar.MONTH, 11);
		    calendar.set(Calendar.DAY_OF_MONTH, 31);
		    calendar.set(Calendar.HOUR_OF_DAY, 23);
		    calendar.set(Calendar.MINUTE, 59);
		    calendar.set(Calendar.SECOND, 59);
		    calendar.set(Calendar.MILLISECOND, 999);
		    long endOfYear2029 = calendar.getTimeInMillis();
		    mapperObj.put("year_2029_end_time", endOfYear2029);
		    // The same calendar is reused, and each set call overwrites every field it touches.
		    // Both year-end values use the default time zone and end at 23:59:59.999 on December
		    // 31.
		    calendar.set(Calendar.YEAR, 2027);
		    calendar.set(Calendar.MONTH, 11);
		    calendar.set(Calendar.DAY_OF_MONTH, 31);
		    calendar.set(Calendar.HOUR_OF_DAY, 23);
		    calendar.set(Calendar.MINUTE, 59);
		    calendar.set(Calendar.SECOND, 59);
		    calendar.set(Calendar.MILLISECOND, 999);
		    long endOfYear2027 = calendar.getTimeInMillis();
		    mapperObj.put("year_2027_end_time", endOfYear2027);

			// Calendar.add moves the current moment forward in whole days, so the time of day is
			// kept: 10 days and 12 days from now.
			Calendar plus10Days = Calendar.getInstance();
			plus10Days.add(Calendar.DAY_OF_YEAR, 10); 
			long plus10DaysTime = plus10Days.getTimeInMillis();
			mapperObj.put("current_date_plus_10_days", plus10DaysTime);

			Calendar plus12Days = Calendar.getInstance();
			plus12Days.add(Calendar.DAY_OF_YEAR, 12); 
			long plus12DaysTime = plus12Days.getTimeInMillis();
			mapperObj.put("current_date_plus_12_days", plus12DaysTime);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads localized strings as placeholders. A locale of fr_FR looks for
	 * sample_entries_fr_FR.properties under the root's conf/sample-entries/resources and falls
	 * back to sample_entries_en_US.properties when that file is missing. Every property key
	 * becomes a mapper key.
	 */
	public void populatePropertiesData(Locale locale,JSONObject mapperObj) throws Exception {

		String resourcesPath = SDDataManager.getInstance().getRootDir() + File.separator + "conf" + File.separator + "sample-entries" + File.separator + "resources";
		String filePath = resourcesPath + File.separator + "sample_entries_en_US.properties";
		boolean ifFileExist = com.calvodex.servicedesk.utils.CommonUtil.getInstance().isFileExist("sample_entries_"+locale+".properties", resourcesPath);
		if (ifFileExist) {
			filePath = resourcesPath + File.separator +  "sample_entries_"+locale+".properties";
		}
		Properties properties_file = readPropertiesFile(filePath);

		for (String key : properties_file.stringPropertyNames()) {
			String value = properties_file.getProperty(key);
			mapperObj.put(key, value);
		}
	}

	/**
	 * Returns null when the file cannot be opened, because the Properties object is created only
	 * after the stream opens. If loading fails part way, it returns what was loaded so far. The
	 * stream is closed in all cases.
	 */
	public Properties readPropertiesFile(String fileName) throws Exception {
		Properties xmlProp = null; 
		FileInputStream fis = null;
		try{
			fis = new FileInputStream(fileName);
			xmlProp = new Properties();
			xmlProp.load(fis);
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if (fis != null) {
				fis.close();
			}
		}
		return xmlProp;
	}

	/**
	 * To check whether the default admin entities available. If exists moved to active state from inactive state and returns the matching entity id.
	 * @param entity
	 * @param searchEntityName
	 * @param userId
	 * @return the entity id if already exists or -1 if search criteria fails.
	 */
	private Long checkIfAdminEntityExists(String entity, String searchEntityName, Long userId) {
		JSONObject listInfo = new JSONObject();
		JSONObject searchCriteria = new JSONObject();

		// asset_module records are matched on display_name; all other entities are matched on
		// name.
		String field_name = "asset_module".equalsIgnoreCase(entity) ? "display_name" : "name";

		searchCriteria.put("field", field_name);
		searchCriteria.put("condition", "is");
		// The search value is lowercased before the "is" condition is sent.
		searchCriteria.put("value", searchEntityName.toLowerCase());

		listInfo.put("search_criteria", searchCriteria);
		// The list path from ENTITY_PATH_MAP also gives the result key once its leading slash is
		// removed. A name not in the map gives a null path, and the exception raised later is
		// caught, so the method returns -1.
		String reqPath = getPathForEntity(entity);
		try {
			APIResult apiResult = SDPAPIUtil.invokeListAPICall(entity, listInfo, reqPath, null, false, false).result;			
			JSONArray resultJSON = null;
			// mode has no entry in the path map, so its results are read from the modes array.
			if(apiResult.er.getResultJSON(EntityOperation.GET) != null && !"mode".equals(entity)){
				resultJSON = apiResult.er.getResultJSON(EntityOperation.GET).getJSONArray(reqPath.substring(1));
			} else if("mode".equals(entity)){
				resultJSON = apiResult.er.getResultJSON(EntityOperation.GET).getJSONArray("modes");
			}
			// Only for vendor, an empty first search is repeated as an AND of the name match and
			// deleted = true, so vendors that were deleted can still be found and reused.
			if (resultJSON.length() == 0 && entity.equalsIgnoreCase("vendor")) {
				searchCriteria.put("logical_operator", "AND");
				JSONObject searchCriteria2 = new JSONObject(); 
				if(!"service_category".equalsIgnoreCase(entity)) {
					searchCriteria2.put("field", "deleted");
					searchCriteria2.put("condition", "eq");
					searchCriteria2.put("value", true);
					searchCriteria2.put("logical_operator", "AND");
				}				
				JSONArray andConditions = new JSONArray();
				andConditions.put(searchCriteria);
				if (!searchCriteria2.isEmpty()) {
					andConditions.put(searchCriteria2);
				}
				listInfo.put("search_criteria", andConditions);
				apiResult = SDPAPIUtil.invokeListAPICall(entity, listInfo, reqPath, null, false, false).result;	
				if(apiResult.er.getResultJSON(EntityOperation.GET) != null) {
					resultJSON = apiResult.er.getResultJSON(EntityOperation.GET).getJSONArray(reqPath.substring(1));
				}
			}
			LOGGER.log(Level.FINE, "resultJSON ::: ", resultJSON);
			// Only the first match is used, and its id is read as a string.
			if (resultJSON.length() > 0) {
				JSONObject resultObj = (JSONObject) resultJSON.get(0);
				String id = (String) resultObj.get("id");

				boolean isDeleted = false;
				// create a Set of entities that are stateless
				Set<String> statelessEntities = new HashSet<>(Arrays.asList("asset", "product", "asset_module", "reason_for_change", "cost_center", "gl_code"));

				if(!statelessEntities.contains(entity)){
					isDeleted = resultObj.getBoolean("deleted");
				}
				if("reason_for_change".equals(entity) || "asset_module".equalsIgnoreCase(entity)){
					isDeleted = resultObj.getBoolean("inactive");
				}
				// A product_type that is not a default one is returned at once. For a default one,
				// the condition below is true whether is_visible is true or false, so the update
				// always runs and sets is_visible to true.
				if("product_type".equals(entity)){
					boolean isDefault = resultObj.getBoolean("is_default");
					if(!isDefault){
					id = (String) resultObj.get("id");
					return Long.parseLong(id);}
					isDeleted = resultObj.getBoolean("is_visible");
				}
				// Reactivating sends deleted false, plus inactive false for reason_for_change, or
				// is_visible true for product_type. A failed update is ignored, and the found id
				// is returned anyway.
				if(isDeleted || ("product_type".equals(entity) && !isDeleted)){
					JSONObject jsonObj = new JSONObject();
					if(!"product_type".equals(entity)){
						jsonObj.put("deleted", false);
					} else {
						jsonObj.put("is_visible", true);
					}
					if("reason_for_change".equals(entity)) {
						jsonObj.put("inactive", false);
					}
					boolean isAuthorized = isAuthorizationNeeded(entity);
					APIResult apiResult1 = SDPAPIUtil.invokeUpdateAPI(entity, Long.parseLong(id), null, jsonObj, userId, isAuthorized, false, false, false, null, false, Boolean.FALSE).result;
					String result = apiResult1.er.getFinalStatus().toString();
					if ("SUCCESS".equals(result)) {
						LOGGER.log(Level.FINE, "{0} moved to active state from inactive", entity);
					}
				}
				return Long.parseLong(id);
			}
		}  catch (Exception e) {
			e.printStackTrace();
		}
		// -1 means nothing was found or an exception occurred; the caller maps a key only when the
		// value is above -1.
		return -1L;
	}

	private String getPathForEntity(String entity) {
		return ENTITY_PATH_MAP.get(entity);
	}

	/**
	 * Returns null for names not in IS_ENTITY_ENABLED, and that null is what gets passed on to
	 * isModuleEnabled.
	 */
	private String getModuleName(String entity) {
		return IS_ENTITY_ENABLED.get(entity);
	}

	/**
	 * Deletes every AdminAuditHistory row whose ENTITY and ENTITYID both match, so a removed
	 * sample admin record leaves no audit entries.
	 */
	private void deleteAdminAuditHistory(String entity, Long entityId) throws Exception {	
		Criteria crit = new Criteria(Column.getColumn("AdminAuditHistory", "ENTITY"), entity, QueryConstants.EQUAL);
		crit = crit.and(new Criteria(Column.getColumn("AdminAuditHistory", "ENTITYID"), entityId, QueryConstants.EQUAL));
		com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().delete(crit);
	}
	/**
	 * Same as deleteAdminAuditHistory, but the MODULE column must also match, which lets incident
	 * and service template rows be told apart.
	 */
	private void deleteAdminAuditHistoryForTemplate(String entity, Long entityId, String module) throws Exception {	
		Criteria crit = new Criteria(Column.getColumn("AdminAuditHistory", "ENTITY"), entity, QueryConstants.EQUAL);
		crit = crit.and(new Criteria(Column.getColumn("AdminAuditHistory", "ENTITYID"), entityId, QueryConstants.EQUAL));
		crit = crit.and(new Criteria(Column.getColumn("AdminAuditHistory", "MODULE"), module, QueryConstants.EQUAL));
		com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().delete(crit);
	}

	/**
	 * Selects the six SAMPLE_ENTRIES columns that both the delete walk and the contract list
	 * update read.
	 */
	private void formSelectCriteria(SelectQueryImpl sql) {
		String[] columnNames = new String[] { "ID", "ENTITY", "ENTITY_LIST", "HELPDESKID", "ENTITY_TYPE", "ENTITY_MAPPER" };
		for (String col : columnNames) {
			sql.addSelectColumn(new Column("SAMPLE_ENTRIES", col));
		}
	}

	/**
	 * Returns true only for task_type, worklog_type, project_type and project_status. Callers pass
	 * the result as the fifth argument of the API calls, the position the worklog sub-entities
	 * fill with their skipAuthorization flag.
	 */
	public boolean isAuthorizationNeeded(String entityName) {
		switch (entityName) {
			case "task_type":
			case "worklog_type":
			case "project_type":
			case "project_status":
				return true;
			default:
				return false;
		}
	}
	
	/**
	 * project_type, project_status and project files pass only when the user's default project
	 * role string is exactly "Project Admin". Every other name passes.
	 */
	public boolean isRoleExist(String entityName,Long userId) throws Exception {
		switch (entityName) {
			case "project_type":
			case "project_status":
			case "project":
				AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) (Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance());
				String projectRole = sdpBridge.getUserDefaultProjectRoleString(userId);
				return "Project Admin".equals(projectRole);
			default:
				return true;
		}
	}

	/**
	 * Only for service_request: the udf_fields keyed by labels are matched against the technician
	 * view of the named template. For example, a template field udf_sline_301 labelled "Employee
	 * ID" and an input of {"Employee ID":"E42"} become {"udf_sline_301":"E42"}. If nothing
	 * matches, the label-keyed object is kept. An input without a template object throws.
	 */
	private void updateInputJSON(JSONObject input_json, String entity) throws Exception
	{
		AeSdpBridgeInterface sdpBridge = null;
		if("service_request".equals(entity)) {
			sdpBridge = (AeSdpBridgeInterface) (Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance());
			String templateName = input_json.getJSONObject("template").optString("name");
			if (!"".equals(templateName)) {
				Long templateID = sdpBridge.getTemplateID(templateName);
				JSONObject udfFields = input_json.getJSONObject("udf_fields");
				if (templateID != null) {
					JSONObject templateFields = sdpBridge.getTemplateFieldsJSON(templateID, "view", "Technician");
					JSONObject udfFieldsObj = new JSONObject();
					for (String key : templateFields.keySet()) {
						if(key.startsWith("udf_")) {
							String currentFieldName = templateFields.getJSONObject(key).getString("label");
							if(udfFields.has(currentFieldName)){
								String value = udfFields.get(currentFieldName).toString();
								udfFieldsObj.put(key, value);
							}
						}
					}
					if (!udfFieldsObj.isEmpty()) {
						input_json.put("udf_fields", udfFieldsObj);
					}
				}
			}
		}
	}

	/**
	 * Make internal V3 API call for the given entity (used for request templates in sample entries)
	 * @param entityName
	 * @param inputObj
	 * @param operation
	 * @param entityId
	 * @return JSON_Object
	 * @throws Exception
	 */
	private JSONObject invokeSDPOPV3API(String entityName, JSONObject inputObj, String operation, Long entityId) throws Exception{
		LinkedList navInfo = new LinkedList();
		HashMap parent = new HashMap();
		parent.put("entity", entityName);
		// The navigation holds a single level naming the entity; an id is added only for delete,
		// and the input object is sent as the body.
		if ("delete".equals(operation)) {
			parent.put("id", entityId);
		}
		navInfo.add(parent);
		JSONObject response = SDPAPIV2Util.getInstance().makeInternalAPIV3Call(operation, navInfo, inputObj);
		return response;
	}

	/**
	 * Sends the options array in one bulk add as request_option to udf_fields/<id>/options, using
	 * the id returned by the admin add as the field id. The call's result is not checked.
	 */
	private void populateResourcePickListOptions(Long udfFieldId, JSONArray optionsArray, String entityStr, Long loggedInUserId) throws Exception {
		isAuthorizationNeeded(entityStr);
		String reqPath = "udf_fields/"+udfFieldId+"/options";
		JSONObject optiosnObj = new JSONObject();
		optiosnObj.put("options", optionsArray);
		SDPAPIUtil.invokeBulkAddAPI("request_option", reqPath, optionsArray, loggedInUserId, false,false,true, false, null,false, Boolean.FALSE);
	}

	/**
	 * Adds the resource again with its display_name (for questions) or name (for sections)
	 * suffixed by an underscore and current_time. Returns the new id, or null when the add fails
	 * or throws.
	 */
	private Long reAddResouce(String adminEntityName, String entity,JSONObject input_data_json, Long loggedInUserId,JSONObject mapperObj) throws Exception{
		Long resouceId = null;
		try{
			boolean isAuthorized = isAuthorizationNeeded(entity);
			if ("resource_questions".equals(adminEntityName)) {
				String name = input_data_json.optString("display_name");
				name = name+"_"+mapperObj.get("current_time").toString();
				input_data_json.put("display_name",name);
			}
			if ("resource_sections".equals(adminEntityName)) {
				String name = input_data_json.optString("name");
				name = name+"_"+mapperObj.get("current_time").toString();
				input_data_json.put("name",name);
			}
			
			APIRequest apiReq = SDPAPIUtil.invokeAddAPI(entity, null, input_data_json, loggedInUserId, isAuthorized, false, true, false, null, false, Boolean.FALSE);
			String response = apiReq.er.getFinalStatus().toString();
			String entityName = apiReq.entity.getName();
			JSONObject responseObj = apiReq.er.getResultJSON(EntityOperation.ADD);
			if ("SUCCESS".equals(response)) {
				JSONObject JSONResponseResult = responseObj.getJSONObject(entityName);
				resouceId = JSONResponseResult.getLong("id");
			}
		} catch (Exception e){
			e.printStackTrace();
		}
		return resouceId;
	}

	/**
	 * Adds the template again under "<name>_<current_time>". An input without a name throws, and
	 * the exception is caught, so an empty object is returned; the caller's response_status check
	 * then fails and nothing is recorded.
	 */
	private JSONObject reAddTemplate(JSONObject input_data_json, JSONObject mapperObj) throws Exception {
		JSONObject response = new JSONObject();
		try{
			String templateName = input_data_json.getString("name");
			templateName = templateName+"_"+mapperObj.get("current_time").toString();
			input_data_json.put("name",templateName);
			JSONObject tempalteObj = new JSONObject();
			tempalteObj.put("request_templates", input_data_json);
			response = invokeSDPOPV3API("request_templates", tempalteObj, "add", null);
		} catch (Exception e){
			e.printStackTrace();
		}
		return response;
	}

	/**
	 * Fills random_<entity>_1 to random_<entity>_5 with up to five ids other than the logged-in
	 * user's, where <entity> is user or technician. Users are listed with no request path and read
	 * from users; technicians use the technicians path and array.
	 */
	private void includeRandomUsersAndTechs(JSONObject mapperObj, Long loggedInUserId, String entityName) throws Exception {
		JSONArray fieldsReq = new JSONArray(Arrays.asList("id", "name"));
		JSONObject searchCriteria = new JSONObject();
		searchCriteria.put("field", "id");		
		searchCriteria.put("condition", "is not");
		searchCriteria.put("values", loggedInUserId);	

		JSONObject listInfo = new JSONObject();
		listInfo.put("row_count", "5");	
		listInfo.put("search_criteria", searchCriteria);
		listInfo.put("fields_required", fieldsReq);

		try{
			String reqPath = null;
			String keyName = "users";
			if("technician".equals(entityName)){
				keyName = "technicians";
				reqPath = "technicians";
			}
			APIResult apiResult = SDPAPIUtil.invokeListAPICall(entityName, listInfo, reqPath, null, false, false).result;
			JSONArray usersArray = apiResult.er.getResultJSON(EntityOperation.GET).getJSONArray(keyName);
			int len = usersArray.length();
			// Found ids are stored as strings in list order. If only three users come back,
			// random_user_1 to random_user_3 get their ids and random_user_4 and random_user_5 get
			// the logged-in user's id.
			for(int i=0; i < len ; i++){
				JSONObject userObj = usersArray.getJSONObject(i);
				String userId = userObj.optString("id");
				int temp = i+1;
				mapperObj.put("random_"+entityName+"_"+temp, userId);
			}
			if(len < 5){
				// fill the remaining slots up to 5 with the logged in user
				for(int k=len+1;k<6;k++){
					mapperObj.put("random_"+entityName+"_"+k, loggedInUserId);	
				}
			}
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
}
