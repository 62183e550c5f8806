/*
 * Copies records from a source module into a linked destination module according to enabled sync
 * rules, and keeps the EntityInstanceAssociation rows that pair each source instance with its
 * destination instance. Entity events enter through handleModuleCRUDListener, which gathers
 * sub-request events under their parent, turns each event that a rule covers into a JSON message
 * and publishes the batch on a queue. consumeMQueueData later replays each message as an add,
 * update or delete on the destination through the internal API, then reconciles field
 * relationships between destination instances. Bulk runs page through a source module 100 records
 * at a time and hand the rest to a new job every six pages. Error-log context is kept per thread
 * in two JSON maps keyed by thread ID, so a thread's entry must be initialised before its setters
 * run and removed after its work.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.message.Messenger;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.FieldMapping;
import com.calvodex.sdpod.v3api.bean.FieldRelationship;
import com.calvodex.sdpod.v3api.bean.ModuleRelationship;
import com.calvodex.sdpod.v3api.bean.SyncRule;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.servicedesk.loadbalancer.LoadbalancerSynchronized;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Callers reach the shared object through getInstance. Its two JSON fields hold per-thread
 * context, so every thread using that instance shares those maps and is kept apart only by its
 * thread ID key.
 */
public class DataSyncUtil {
	private static final Logger LOGGER = Logger.getLogger("SyncRule");
	/**
	 * Set on the first getInstance call and returned unchanged after that.
	 */
	private static DataSyncUtil util = null;
	/**
	 * Maps a thread ID, as a string, to a JSON object holding that thread's current sync rule,
	 * operation, instance, source, helpdesk, user and destination module. populateErrorLog and
	 * getDestinationModuleID read it back. Every accessor locks this object.
	 */
	private JSONObject currentSyncObject = new JSONObject();
	/**
	 * Uses the same per-thread layout for field-relationship work and is read by
	 * populateRelationshipErrorLog. Its accessors take no lock.
	 */
	private JSONObject currentRelationshipObject = new JSONObject();

	/**
	 * Prefers the instance that ServiceDeskUtil's util-class lookup returns under the name
	 * DataSyncUtil, which may be a subclass. It falls back to a plain instance when that lookup
	 * returns null or throws.
	 */
	public static DataSyncUtil getInstance() {
		try {
			if (util == null) {
				// The return value is discarded; the call runs ahead of the static lookup on the
				// next line.
				ServiceDeskUtil.getInstance();
				util = (DataSyncUtil) ServiceDeskUtil.getUtilClassInstance("DataSyncUtil",null);
				if (util == null) {
					util = new DataSyncUtil();
				}
			}
		} catch (Exception e) {
			// On any failure the error is logged and a plain instance replaces whatever util held,
			// so callers still get a non-null result.
			LOGGER.log(Level.SEVERE, "Exception while getting UtilClassInstance in DataSyncUtil : {0}", e.getMessage());
			util = new DataSyncUtil();
		}
		return util;
	}

	/**
	 * Starts a bulk run. It loads the rule, resolves the module whose records are listed, turns
	 * the rule condition into list search criteria and begins the paged walk at startIndex under
	 * jobId. currentUserID is not read here.
	 */
	public void handleRunThroughFilter(Long currentUserID, Long ruleID, int startIndex, Long jobId) throws Exception {
		SyncRule syncRule = getSyncRuleBean(ruleID);

		Long destinationModuleID = syncRule.getDestinationModuleID();
		SDModule destinationModule = SDModuleUtil.getModuleDetails(destinationModuleID);

		Long sourceModuleID = syncRule.getSourceModuleID();
		SDModule sourceModule = SDModuleUtil.getModuleDetails(sourceModuleID);
		// Asset and CMDB rules name the category's base entity as their source, so the listing
		// runs against the rule's sub module instead. For example, a rule on the asset base with a
		// product type as sub module lists that product type's records.
		Long baseEntityID = getCategoryBaseEntityID(sourceModule);
		if (baseEntityID != null) {
			sourceModuleID = syncRule.getSubModuleId();
			sourceModule = SDModuleUtil.getModuleDetails(sourceModuleID);
		}
		Entity sourceEntity = Entity.getByName(sourceModule.getName());

		JSONArray jsonArray = (JSONArray) syncRule.getCondition();

		// Each criterion loses its display_value key before the array is used as search criteria,
		// and the edited object is written back at the same index.
		for (int index = 0; index < jsonArray.length(); index++) {
			JSONObject jObj = jsonArray.getJSONObject(index);
			jObj.remove("display_value");
			jsonArray.put(index, jObj);
		}

		// sourceModuleID already points at the sub module in the asset and CMDB case. Its category
		// decides whether a module criterion is needed.
		Boolean isAssetCMDB = isAssetOrCMDB(sourceModuleID);
		if (isAssetCMDB) {
			JSONObject moduleCriteria = new JSONObject();
			moduleCriteria.put("field", "module");
			moduleCriteria.put("value", syncRule.getSubModuleId());
			moduleCriteria.put("condition", "is");
			moduleCriteria.put("logical_operator", "AND");
			// Appended last with AND, so it narrows whatever the rule condition already matches to
			// records of the sub module.
			jsonArray.put(moduleCriteria);
		}
		this.executeRunThroughFilter(syncRule, sourceModule, sourceEntity, destinationModule, startIndex, jsonArray,
				jobId);
	}

	/**
	 * Lists one page of up to 100 matching source records and fetches each full record. A record
	 * already linked to the destination module gets its linked destination instance updated, and
	 * an unlinked record gets a new destination instance. The method then recurses for the next
	 * page, or on every sixth page deletes its job row and queues a fresh job that resumes at the
	 * next start index.
	 */
	private void executeRunThroughFilter(SyncRule syncRule, SDModule sourceModule, Entity sourceEntity,
			SDModule destinationModule, int start_index, JSONArray searchCriteria, Long jobId) throws Exception {
		// Only IDs are requested, sorted by id ascending, so successive start indexes walk the
		// records in a fixed order.
		JSONObject listInfo = this.getSearchCriteriaForSourceModule(searchCriteria, start_index);
		APIResult apiResult = SDPAPIUtil.invokeListAPICall(sourceEntity.getName(), listInfo, null, null,
				Boolean.valueOf(true), Boolean.valueOf(false)).result;
		// has_more_rows decides whether another page follows. The records themselves sit under the
		// entity's plural name.
		JSONObject resultJSON = apiResult.getResultJSON(EntityOperation.GET);
		Boolean hasMoreRow = resultJSON.getJSONObject("list_info").getBoolean("has_more_rows");
		JSONArray sourceArray = (JSONArray) resultJSON.get(sourceEntity.getPluralName());
		for (int index = 0; index < sourceArray.length(); ++index) {
			// A list entry carries only the id, so a full GET as the system user follows to supply
			// every field that the mappings may read.
			EntityBeanObject sourceObj = (EntityBeanObject) sourceArray.getJSONObject(index);
			APIResult getResult = SDPAPIUtil
					.invokeGetAPI(sourceEntity.getName(), sourceObj.getId(), null,
							ServiceDeskUtil.getInstance().getSystemUser(), Boolean.valueOf(true), Boolean.valueOf(false),
							Boolean.valueOf(false), null).result;
			EntityBeanObject sourceBean = (EntityBeanObject) getResult.getResultJSON(EntityOperation.GET)
					.getJSONObject(sourceEntity.getName());
			// The thread's context is set before any API call, because populateErrorLog, reached
			// from invokeAPICall on failure, reads the rule, operation and instance from it.
			initCurrentSyncObject();
			setSourceModuleID(sourceModule.getId());
			setHelpdeskID(MDHThreadLocal.getHelpdesk());
			setUserID(MDHThreadLocal.getUserId());
			setInstanceID(sourceBean.getId());
			setSyncRuleID(syncRule.getId());
			// A record linked to this destination module is updated through its association row. A
			// record linked to some other module is logged and skipped. A record with no link gets
			// a new destination instance.
			if (sourceBean.optJSONObject("linked_entity") != null) {
				if (destinationModule.getId() == sourceBean.getJSONObject("linked_entity").getLong("id")) {
					Long linkedInstanceID = getLinkedInstance(destinationModule.getId(), sourceModule.getId(),
							sourceBean.getId());
					setOperation(EventType.UPDATE.name());
					updateInstance(syncRule, sourceModule, sourceBean, linkedInstanceID, null);
				} else {
					LOGGER.log(Level.INFO,
							"Destination entity and source bean linked entity is not matched. Hence skipped the record : {0} SyncRule ID : {1}",
							new Object[] { String.valueOf(sourceBean.getId()), String.valueOf(syncRule.getId()) });
				}
			} else {
				setOperation(EventType.ADD.name());
				createInstance(syncRule, sourceModule, sourceBean);
			}
			// Removes this thread's entry so the next record starts from an empty context.
			this.resetCurrentSyncObject();
		}
		if (hasMoreRow == true) {
			// Advances by the row_count of 100 set in getSearchCriteriaForSourceModule.
			start_index += 100;
			// Every 600 records the remaining work is handed over to a new job
			if ((start_index % 600) == 1) {
				// For a job started at 1, pages start at 1, 101, 201, 301, 401 and 501. After the
				// sixth page start_index becomes 601, and 601 % 600 == 1. The job's tracking row
				// is then deleted and a new job is queued that begins at 601.
				ResourcesUtil.getInstance().delete(
						new Criteria(Column.getColumn("SyncRunThroughJobDetails", "JOBID"), jobId, QueryConstants.EQUAL));
				// The new job's initiator is ServiceDeskUtil's current user ID, and
				// addJobForRunThroughFilter inserts the new tracking row before queueing.
				getInstance().addJobForRunThroughFilter(ServiceDeskUtil.getInstance().getUserId(), syncRule.getId(),
						start_index);
			} else {
				// Otherwise the next page runs by recursion inside the same job, adding one stack
				// frame per page, so a job started at 1 goes at most six deep.
				executeRunThroughFilter(syncRule, sourceModule, sourceEntity, destinationModule, start_index,
						searchCriteria, jobId);
			}
		}
	}

	/**
	 * Finds the destination instance paired with a source instance in EntityInstanceAssociation.
	 * When the destination is a CMDB module, the destination sits on the ENTITY_ID and INSTANCE_ID
	 * side and the source on the ASSOCIATED side; otherwise the two sides swap. The method returns
	 * the destination instance ID, or null when no row matches.
	 */
	public Long getLinkedInstance(Long destinationModuleID, Long sourceModuleID, Long sourceInstanceID)
			throws Exception {
		Boolean isCMDB = "cmdb".equals(SDModuleUtil.getModuleDetails(destinationModuleID).getCategoryName());
		String entityColumn = isCMDB ? "ENTITY_ID" : "ASSOCIATED_ENTITY_ID";
		String instanceColumn = isCMDB ? "INSTANCE_ID" : "ASSOCIATED_INSTANCE_ID";
		String associatedEntityColumn = isCMDB ? "ASSOCIATED_ENTITY_ID" : "ENTITY_ID";
		String associatedInstanceColumn = isCMDB ? "ASSOCIATED_INSTANCE_ID" : "INSTANCE_ID";
		SelectQuery sql = new SelectQueryImpl(Table.getTable("EntityInstanceAssociation"));
		sql.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "INSTANCEMAPPINGID"));
		sql.addSelectColumn(Column.getColumn("EntityInstanceAssociation", instanceColumn));
		Criteria cri = new Criteria(Column.getColumn("EntityInstanceAssociation", entityColumn), destinationModuleID, QueryConstants.EQUAL);
		cri = cri.and(new Criteria(Column.getColumn("EntityInstanceAssociation", associatedEntityColumn),
				sourceModuleID, QueryConstants.EQUAL));
		cri = cri.and(new Criteria(Column.getColumn("EntityInstanceAssociation", associatedInstanceColumn),
				sourceInstanceID, QueryConstants.EQUAL));
		sql.setCriteria(cri);
		DataObject dObj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sql);
		// Only the first row is read when several mappings match.
		if ((dObj != null) && dObj.containsTable("EntityInstanceAssociation")) {
			return dObj.getFirstRow("EntityInstanceAssociation").getLong(instanceColumn);
		}
		return null;
	}

	/**
	 * Builds list_info for one page: 100 rows from start_index, only the id field, sorted by id
	 * ascending, filtered by the given criteria.
	 */
	private JSONObject getSearchCriteriaForSourceModule(JSONArray searchCriteria, int start_index) throws Exception {
		JSONObject searchObj = new JSONObject();
		searchObj.put("row_count", 100);
		searchObj.put("fields_required", (new JSONArray()).put("id"));
		searchObj.put("sort_field", "id");
		searchObj.put("sort_order", "asc");
		searchObj.put("start_index", start_index);
		searchObj.put("search_criteria", searchCriteria);
		return searchObj;
	}

	/**
	 * handleModuleCRUDListener uses this list of entity names to decide when sub-request events
	 * wait for their parent request. Each call builds a new list.
	 */
	public ArrayList getAllowedEntites() throws Exception {
		ArrayList<String> allowedModules = new ArrayList();
		allowedModules.add("support_group");
		allowedModules.add("service_category");
		allowedModules.add("department");
		allowedModules.add("software_installation");
		allowedModules.add("user");
		allowedModules.add("cmdb");
		allowedModules.add("asset_asset");
		allowedModules.add("asset_sub_switch_port");
		return allowedModules;
	}

	/**
	 * Returns the destination module of every cached rule whose source matches sourceModuleID. For
	 * asset or CMDB category modules the match is made on the rule's sub module instead. Disabled
	 * rules are included, and duplicate destinations are kept.
	 */
	public ArrayList<Long> getAssociatedDestinationModuleIDs(Long sourceModuleID) throws Exception {
		ArrayList<Long> toReturnIDs = new ArrayList<Long>();
		HashMap<Long, HashMap<String, Long>> syncRulesData = getAllSyncRuleData();

		SDModule moduleDetail = SDModuleUtil.getModuleDetails(sourceModuleID);
		String toCheckColumn = "source_module";
		if (getCategoryBaseEntityID(moduleDetail) != null) {
			toCheckColumn = "sub_module";
		}
		for (Map.Entry<Long, HashMap<String, Long>> entry : syncRulesData.entrySet()) {
			HashMap<String, Long> syncRule = entry.getValue();
			if (sourceModuleID.equals(syncRule.get(toCheckColumn))) {
				toReturnIDs.add(syncRule.get("destination_module"));
			}
		}
		return toReturnIDs;
	}

	/**
	 * Returns a map from DATASYNC_ID to an inner map with source_module, destination_module,
	 * sub_module and is_enabled, read from the DataSync table. A map found in the cache under
	 * SYNC_RULE_DATA is returned as is. Otherwise the map is built from the table and added to the
	 * cache, registered against the DataSync table name.
	 */
	public HashMap<Long, HashMap<String, Long>> getAllSyncRuleData() throws Exception {
		HashMap<Long, HashMap<String, Long>> syncRuleData = (HashMap<Long, HashMap<String, Long>>) CacheUtil
				.getFromCache("SYNC_RULE_DATA");
		if (syncRuleData == null) {
			syncRuleData = new HashMap<Long, HashMap<String, Long>>();
			SelectQuery sql = new SelectQueryImpl(Table.getTable("DataSync"));
			sql.addSelectColumn(Column.getColumn("DataSync", "DATASYNC_ID"));
			sql.addSelectColumn(Column.getColumn("DataSync", "SOURCE_ENTITY_ID"));
			sql.addSelectColumn(Column.getColumn("DataSync", "DESTINATION_ENTITY_ID"));
			sql.addSelectColumn(Column.getColumn("DataSync", "SUB_MODULE"));
			sql.addSelectColumn(Column.getColumn("DataSync", "IS_ENABLED"));
			DataObject syncDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sql);
			Iterator iterator = syncDO.getRows("DataSync");
			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				Long sourceEntityID = row.getLong("SOURCE_ENTITY_ID");
				Long destinationEntityID = row.getLong("DESTINATION_ENTITY_ID");
				Long subModuleID = row.getLong("SUB_MODULE");
				Long dataSyncId = row.getLong("DATASYNC_ID");
				Boolean isEnabled = row.getBoolean("IS_ENABLED");
				HashMap<String, Long> syncRule = new HashMap<String, Long>();
				syncRule.put("source_module", sourceEntityID);
				syncRule.put("destination_module", destinationEntityID);
				syncRule.put("sub_module", subModuleID);
				// Stored as 1L or 0L so every inner value is a Long; getSyncRuleID skips rules
				// whose value is 0.
				syncRule.put("is_enabled", isEnabled == true ? 1L : 0L);
				syncRuleData.put(dataSyncId, syncRule);
			}
			ArrayList<String> tableNames = new ArrayList<String>();
			tableNames.add("DataSync");
			CacheUtil.addToCache("SYNC_RULE_DATA", syncRuleData, tableNames);

		}
		return syncRuleData;
	}

	/**
	 * Reads list_info.filter_by.id from the request input. It returns null when there is no input
	 * JSON or no filter id. An input that lacks list_info throws from getJSONObject.
	 */
	public Long getFilterID(APIRequest apiRequest) throws Exception {
		if (apiRequest.inputData != null && apiRequest.inputData.getInputJSON() != null) {
			JSONObject inputJSON = apiRequest.inputData.getInputJSON().getJSONObject("list_info");
			if (inputJSON.has("filter_by") && inputJSON.getJSONObject("filter_by").has("id")) {
				return inputJSON.getJSONObject("filter_by").getLong("id");
			}
		}
		return null;
	}

	/**
	 * Builds a module bean with id, display names, API plural name and name. When isParentCall is
	 * false, it nests the parent module under parent by calling itself once with isParentCall
	 * true, so only one level of parent is added.
	 */
	private EntityBeanObject getModuleObj(Long moduleID, Boolean isParentCall) throws Exception {
		EntityBeanObject moduleObj = EntityBeanObject.getNewBeanObject(Entity.getByName("module"));
		SDModule submoduleData = SDModuleUtil.getModuleDetails(moduleID);
		moduleObj.put("id", submoduleData.getId().toString());
		moduleObj.put("display_name", submoduleData.getDisplayValue());
		if (!isParentCall) {
			SDModule parentModuleData = SDModuleUtil.getParentModule(submoduleData.getId());
			moduleObj.put("parent", getModuleObj(parentModuleData.getId(), true));
		}
		moduleObj.put("display_plural_name", submoduleData.getDisplayPluralName());
		moduleObj.put("api_plural_name", submoduleData.getApiPluralName());
		moduleObj.put("name", submoduleData.getName());
		return moduleObj;
	}

	/**
	 * A rule counts as running while any SyncRunThroughJobDetails row exists for it.
	 * addJobForSyncRule adds these rows, and executeRunThroughFilter deletes one when it hands
	 * over to a new job.
	 */
	public Boolean isSyncRuleRunning(Long ruleID) throws Exception {
		SelectQuery sql = new SelectQueryImpl(Table.getTable("SyncRunThroughJobDetails"));
		sql.addSelectColumn(Column.getColumn("SyncRunThroughJobDetails", "JOBID"));
		sql.setCriteria(new Criteria(Column.getColumn("SyncRunThroughJobDetails", "DATASYNC_ID"), ruleID, QueryConstants.EQUAL));
		DataObject dataObject = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sql);
		if ((dataObject != null) && dataObject.containsTable("SyncRunThroughJobDetails")) {
			return true;
		}
		return false;
	}

	/**
	 * Inserts the job tracking row, then queues a one-time SYNC_RUN_THROUGH job whose input is the
	 * JSON from addJobForSyncRule: job_id, rule_id, initated_user and start_index.
	 */
	public void addJobForRunThroughFilter(Long userId, Long ruleID, int startIndex) throws Exception {
		LOGGER.log(Level.INFO, " Invoking Job sync rule JOB", "Run through filter");
		JSONObject inputJSON = this.addJobForSyncRule(userId, ruleID, startIndex);
		JobInput jobInput = new JobInput(inputJSON);
		JobQueue.addOneTimeJobToQueue(jobInput, null, JobExecutorEnum.SYNC_RUN_THROUGH);

	}

	/**
	 * The persistence layer fills in JOBID on add, and the code reads it back from the returned
	 * data object to tie the queued job to its tracking row.
	 */
	public JSONObject addJobForSyncRule(Long userID, Long ruleID, int startIndex) throws Exception {
		JSONObject toReturnJSON = new JSONObject();
		DataObject dObj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().constructDataObject();
		Row row = new Row("SyncRunThroughJobDetails");
		row.set("DATASYNC_ID", ruleID);
		row.set("INITIATED_BY", userID);
		dObj.addRow(row);
		dObj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().add(dObj);
		toReturnJSON.put("job_id", dObj.getFirstValue("SyncRunThroughJobDetails", "JOBID"));
		toReturnJSON.put("rule_id", ruleID);
		toReturnJSON.put("initated_user", userID);
		toReturnJSON.put("start_index", startIndex);
		return toReturnJSON;
	}

	/**
	 * Rewrites the INDEX of every sync rule for one source module, and for one sub module when
	 * given, from an ordered list of rule IDs. The ID at position 0 gets index 1, the next gets 2,
	 * and so on; for example, [42, 17] gives rule 42 index 1 and rule 17 index 2. An existing rule
	 * missing from the list, or a listed ID with no rule, throws 4001 before anything is written.
	 */
	public void applyReorder(JSONObject inputData) throws Exception {

		Long srcEntId = inputData.getJSONObject("source_module").getLong("id");
		Long subModuleId = null;
		if (inputData.has("sub_module")) {
			subModuleId = inputData.getJSONObject("sub_module").getLong("id");
		}
		// For the asset base entity a sub module is required; error 4012 names sub_module as the
		// missing field.
		if (SDModuleUtil.getEntityID("asset_asset").equals(srcEntId) && subModuleId == null) {
			throw new SDPAPIException(4012, "sub_module");
		}
		JSONArray index = inputData.getJSONArray("index");
		HashMap<Long, Long> indexMap = new HashMap<>();
		for (int i = 0; i < index.length(); i++) {
			// A duplicate ID keeps its later position, because put replaces the earlier value.
			indexMap.put(index.getLong(i), i + 1L);
		}

		Criteria searchCriteria = new Criteria(Column.getColumn("DataSync", "SOURCE_ENTITY_ID"), srcEntId, QueryConstants.EQUAL);
		searchCriteria = subModuleId != null
				? searchCriteria.and(Column.getColumn("DataSync", "SUB_MODULE"), subModuleId, 0)
				: searchCriteria;
		DataObject dataObject = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("DataSync",
				searchCriteria);
		Iterator iterator = dataObject.getRows("DataSync");
		while (iterator.hasNext()) {
			Row currRow = (Row) iterator.next();
			Long ciDataSyncId = currRow.getLong("DATASYNC_ID");
			if (!indexMap.containsKey(ciDataSyncId)) {
				throw new SDPAPIException(4001);
			}
			currRow.set("INDEX", indexMap.get(ciDataSyncId));
			dataObject.updateRow(currRow);
			// Matched IDs are removed, so whatever remains afterwards names no existing rule and
			// is rejected below.
			indexMap.remove(ciDataSyncId);
		}
		if (!indexMap.isEmpty()) {
			throw new SDPAPIException(4001);
		}
		// One write stores all new indexes, and it runs only after every check has passed.
		com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().update(dataObject);
	}

	/**
	 * invokeAPICall (unless skipFromSyncRule is true) and invokeAPIForInstanceRelationship mark
	 * their requests with fromSyncRule. handleModuleCRUDListener uses this check to keep changes
	 * made by a sync from being queued again.
	 */
	public boolean isReqFromDataSync(final APIRequest req) throws Exception {
		if (req.getTransientValue("fromSyncRule") != null) {
			return true;
		}
		return false;
	}

	/**
	 * Turns an entity event, plus any events parked by its sub requests, into sync messages. A sub
	 * request whose parent is an allowed entity or belongs to the asset or CMDB category only
	 * stores the collected events on the parent under subEvents and returns. The parent's own
	 * event later publishes them together. Messages from requests marked fromSyncRule are dropped,
	 * and nothing is sent when no message remains.
	 */
	public void handleModuleCRUDListener(final EntityEvent event) throws Exception {
		final APIRequest request = event.request;
		// A request can opt out of syncing by setting the SKIP_SYNC_RULE_EXECUTION transient value
		// to true.
		if ((request.getTransientValue("SKIP_SYNC_RULE_EXECUTION") != null)
				&& (boolean) request.getTransientValue("SKIP_SYNC_RULE_EXECUTION")) {
			return;
		}
		final List<EntityEvent> subEvents = new ArrayList<EntityEvent>();
		subEvents.add(event);

		if (request.isSubRequest()) {
			APIRequest parentReq = ((APIRequest.SubApiRequest) request).getParentRequest();
			if (parentReq.getTransientValue("subEvents") != null) {
				// Events that earlier sibling sub requests parked on the parent are carried
				// forward together with this one.
				subEvents.addAll((List<EntityEvent>) parentReq.getTransientValue("subEvents"));
			}
			Entity parentEntity = parentReq.entity;
			String parentCategoryName = SDModuleUtil.getModuleDetails(parentEntity.getName()).getCategoryName();
			// The parent's category comes from its module details, so asset and CMDB parents defer
			// their sub-request events even when their names are not in the allowed list.
			if (this.getAllowedEntites().contains(parentEntity.getName()) || "cmdb".equals(parentCategoryName)
					|| "asset".equals(parentCategoryName)) {
				parentReq.setTransientValue("subEvents", subEvents);
				return;
			}
		}
		// For a top-level request, this picks up the events its sub requests parked here.
		if (request.getTransientValue("subEvents") != null) {
			subEvents.addAll((List<EntityEvent>) request.getTransientValue("subEvents"));
		}

		final JSONArray toBeSyncObjects = new JSONArray();
		for (EntityEvent entityEvent : subEvents) {
			JSONObject syncObject = null;
			APIRequest req = entityEvent.request;
			if ((req.getTransientValue("SKIP_SYNC_RULE_EXECUTION") != null)
					&& (boolean) req.getTransientValue("SKIP_SYNC_RULE_EXECUTION")) {
				return;
			}
			String entityName = req.entity.getName();
			// orguser and technician events are looked up under the user module.
			if ("orguser".equals(entityName) || "technician".equals(entityName)) {
				entityName = "user";
			}
			SDModule moduleDetails = SDModuleUtil.getModuleDetails(entityName);
			// A plain change queues the event itself. When the event links the record to an
			// instance of another module, the record named by linked_entity and linked_instance is
			// fetched and queued as an UPDATE, with that record as both new and old bean. This
			// happens only when isRuleConfigured finds a rule.
			String isMarkasInstance = isMarkAsInstance(entityEvent);
			if ("no".equals(isMarkasInstance)) {
				syncObject = addSynctoMQueue(entityEvent, moduleDetails);
			} else if ("yes".equals(isMarkasInstance)) {
				EntityBeanObject newBean = entityEvent.new_beanobj;
				Long linked_entity = newBean.getJSONObject("linked_entity").getLong("id");
				SDModule moduleDetail = SDModuleUtil.getModuleDetails(linked_entity);
				if (this.isRuleConfigured(moduleDetail, linked_entity)) {
					EntityBeanObject sourceBean = getBeanForSource(
							newBean.getJSONObject("linked_instance").getLong("id"), moduleDetail);
					syncObject = addSynctoMQueue(EventType.UPDATE.name(), sourceBean, sourceBean, moduleDetail, false);
				}
			} else if ("restrict".equals(isMarkasInstance)) {
				// Removing a link, where linked_instance goes from a value to null, queues nothing
				// for this event.
				LOGGER.log(Level.INFO, "Linked instance is removed. Hence no need to proceed sync rule for it");
				continue;
			}
			if (syncObject != null && !isReqFromDataSync(req)) {
				toBeSyncObjects.put(syncObject);
			}
		}
		if (toBeSyncObjects.length() > 0) {
			send(toBeSyncObjects);
		}
	}

	/**
	 * Fetches the full record by ID as the system user and returns the bean stored under the
	 * entity's name.
	 */
	private EntityBeanObject getBeanForSource(Long linked_instance, SDModule moduleDetail) throws Exception {
		Entity sourceEntity = Entity.getByName(moduleDetail.getName());
		APIResult getResult = SDPAPIUtil
				.invokeGetAPI(sourceEntity.getName(), linked_instance, null,
						ServiceDeskUtil.getInstance().getSystemUser(), Boolean.valueOf(true), Boolean.valueOf(false),
						Boolean.valueOf(false), null).result;
		return (EntityBeanObject) getResult.getResultJSON(EntityOperation.GET)
				.getJSONObject(sourceEntity.getName());
	}

	/**
	 * Classifies an event by its linked_instance field. It returns yes when an add carries a
	 * non-null link or an update sets a link that was null. It returns restrict when an update
	 * clears an existing link. It returns no otherwise, which covers deletes and updates that
	 * switch from one link to another.
	 */
	private String isMarkAsInstance(final EntityEvent event) throws Exception {
		String toReturn = "no";
		if (EventType.ADD.name() == event.getType().name()) {
			EntityBeanObject newBean = event.new_beanobj;
			if (newBean.has("linked_instance") && !newBean.isNull("linked_instance")) {
				toReturn = "yes";
			}
		} else if (EventType.UPDATE.name() == event.getType().name()) {
			Map<String, FieldDiff> fieldDiffMap = event.differingValues;
			if ((fieldDiffMap != null) && fieldDiffMap.containsKey("linked_instance")) {
				FieldDiff fieldDiff = fieldDiffMap.get("linked_instance");
				if ((fieldDiff.getOldValue() == null) && (fieldDiff.getNewValue() != null)) {
					toReturn = "yes";
				} else if ((fieldDiff.getOldValue() != null) && (fieldDiff.getNewValue() == null)) {
					toReturn = "restrict";
				}
			}
		}
		return toReturn;
	}

	/**
	 * True when getSyncRuleID finds an enabled rule. A null destination ID matches a rule with any
	 * destination.
	 */
	public Boolean isRuleConfigured(SDModule moduleDetail, Long destinationEntityID) throws Exception {
		if (this.getSyncRuleID(moduleDetail, destinationEntityID) != null) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the ID of an enabled cached rule whose source matches the module and, when
	 * destinationEntityID is not null, whose destination equals it. For asset or CMDB category
	 * modules the rule needs the category base entity as source and this module as sub module;
	 * otherwise the rule's source must equal the module, with technician mapped to user. When
	 * several rules match, HashMap iteration order decides which one is returned.
	 */
	public Long getSyncRuleID(SDModule moduleDetail, Long destinationEntityID) throws Exception {
		HashMap<Long, HashMap<String, Long>> syncRulesData = getAllSyncRuleData();
		Long baseEntityID = getCategoryBaseEntityID(moduleDetail);
		Long sourceEntityID = this.getEntityId(moduleDetail);
		for (Map.Entry<Long, HashMap<String, Long>> entry : syncRulesData.entrySet()) {
			HashMap<String, Long> syncRule = entry.getValue();
			// is_enabled holds 1 or 0, as written by getAllSyncRuleData.
			if (syncRule.get("is_enabled") == 0) {
				continue;
			}
			Long dataSyncID = entry.getKey();
			Long sourceModuleID = syncRule.get("source_module");
			Long subModuleID = syncRule.get("sub_module");
			Long destinationModuleID = syncRule.get("destination_module");
			boolean subModuleCheck = false;

			// For example, if CI type module 500 has base entity 10, a rule with source_module 10
			// and sub_module 500 matches, while a rule with source_module 500 does not.
			subModuleCheck = ((baseEntityID != null) ? (sourceModuleID.equals(baseEntityID) && subModuleID.equals(sourceEntityID))
					: sourceModuleID.equals(sourceEntityID));
			subModuleCheck &= destinationEntityID != null ? destinationModuleID.equals(destinationEntityID) : true;
			if (subModuleCheck) {
				return dataSyncID;
			}
		}
		return null;
	}

	private JSONObject addSynctoMQueue(EntityEvent event, SDModule moduleDetail) throws Exception {
		String operation = event.getType().name();
		// A delete has no new bean, so the old read-only bean stands in as the current bean.
		EntityBeanObject newBean = operation == EventType.DELETE.name() ? event.old_ro_beanobj : event.new_beanobj;
		EntityBeanObject oldBean = event.old_ro_beanobj != null ? event.old_ro_beanobj : null;
		boolean isMergeOperation = event.request.getTransientValue("isMergeOperation") != null;
		return addSynctoMQueue(operation, newBean, oldBean, moduleDetail, isMergeOperation);
	}

	/**
	 * Builds the queue message for one change, or returns null when no rule applies. Before that,
	 * it keeps links consistent in three cases. Deleted asset and CMDB records have their link
	 * dropped through IntegrationDataSyncUtil. A product type change moves the link to the new
	 * module. Deleting a linked record that no rule covers, or that is part of a merge, clears the
	 * link on the other side, or deletes the linked record when the source is the user module.
	 */
	private JSONObject addSynctoMQueue(String operation, EntityBeanObject newBean, EntityBeanObject oldBean,
			SDModule moduleDetail, boolean isMergeOperation) throws Exception {
		Boolean isSyncRuleConfigured = false;
		Long linked_entity;
		// For asset and CMDB records, the specific product type or CI type named in the bean's
		// module field replaces the category module. Rules are matched on that module from here
		// on.
		if ("cmdb".equals(moduleDetail.getCategoryName()) || "asset".equals(moduleDetail.getCategoryName())) {
			if (newBean.optJSONObject("module") != null) {
				moduleDetail = SDModuleUtil.getModuleDetails(Long.valueOf(newBean.getJSONObject("module").getLong("id")));
			}
			if (operation == EventType.DELETE.name()) {
				IntegrationDataSyncUtil.getInstance().deleteLink(newBean.getId(), moduleDetail.getId());
			}
		}
		// On a product type change, the association is moved from the old module to the new one
		// before any rule check.
		if (isModifyProductType(moduleDetail, newBean, oldBean)) {
			Long oldEntityID = oldBean.getEntityBeanObject("module").getId();
			Long newEntityID = newBean.getEntityBeanObject("module").getId();
			IntegrationDataSyncUtil.getInstance().updateLink(oldBean.getId(), oldEntityID, newEntityID);
		}

		if (operation == EventType.DELETE.name()) {
			// Only a linked record needs delete handling. An unlinked delete leaves
			// isSyncRuleConfigured false, so no message is built.
			if (newBean.has("linked_instance") && !newBean.isNull("linked_instance")) {
				isSyncRuleConfigured = this.isRuleConfigured(moduleDetail,
						newBean.getEntityBeanObject("linked_entity").getId());
				if ("user".equals(moduleDetail.getName()) && !isSyncRuleConfigured) {
					linked_entity = newBean.getEntityBeanObject("linked_entity").getId();
					Entity destinationEntity = Entity.getByName(SDModuleUtil.getEntityName(linked_entity));
					Long linked_instance = newBean.getJSONObject("linked_instance").getLong("id");
					invokeAPICall(destinationEntity, null, EntityOperation.DELETE, linked_instance, false);
				} else if (!isSyncRuleConfigured || isMergeOperation) {
					isSyncRuleConfigured = false;
					// For non-CMDB sources, the linked record's link fields are cleared through an
					// update. For CMDB sources, this instance's association rows are deleted.
					if (!"cmdb".equals(moduleDetail.getCategoryName())) {
						Long ciTypeID = newBean.getEntityBeanObject("linked_entity").getId();
						Long ciid = newBean.getJSONObject("linked_instance").getLong("id");
						deleteMapping(ciid, ciTypeID);
					} else {
						CMDBApiUtil.getInstance().deleteEntityInstanceAssociation(
								new Long[] { newBean.getId() }, moduleDetail.getId(), true);
					}
				}
			}
		} else if (operation == EventType.UPDATE.name() && !oldBean.isNull("linked_entity")) {
			isSyncRuleConfigured = this.isRuleConfigured(moduleDetail,
					oldBean.getEntityBeanObject("linked_entity").getId());
		} else {
			isSyncRuleConfigured = this.isRuleConfigured(moduleDetail, null);
		}
		if (isSyncRuleConfigured) {
			// The message carries the source module, the current bean, the helpdesk and the user
			// from the thread, and the operation. The user is JSON null when the thread has none.
			JSONObject json = new JSONObject();
			json.put("source_module", moduleDetail.getId());
			json.put("currentbean", newBean);
			json.put("helpdesk", MDHThreadLocal.getHelpdesk());
			json.put("userid", MDHThreadLocal.getUserId() != null ? MDHThreadLocal.getUserId() : JSONObject.NULL);
			// oldbean is omitted when there is no old bean, as on an add.
			if (oldBean != null && oldBean != JSONObject.NULL) {
				json.put("oldbean", oldBean);
			}
			json.put("operation", operation);
			return json;
		}
		return null;
	}

	/**
	 * All messages from one listener call are published as a single array on Sync_Queue.
	 */
	private void send(final JSONArray json) throws Exception {
		Messenger.publish("Sync_Queue", json);
	}

	/**
	 * Applies one queued message by routing it on its operation to the add, update or delete
	 * trigger; any other operation does nothing. The method is synchronized on this instance and
	 * also holds a LoadbalancerSynchronized resource, which try-with-resources closes when the
	 * work ends.
	 */
	public synchronized void consumeMQueueData(JSONObject syncObject) throws Exception {
		try (LoadbalancerSynchronized sync = new LoadbalancerSynchronized();) {
			Long sourceModuleID = syncObject.getLong("source_module");
			SDModule moduleDetail = SDModuleUtil.getModuleDetails(sourceModuleID);
			if (EventType.ADD.name().equals(syncObject.getString("operation"))) {
				executeTriggerForAdd(moduleDetail, (EntityBeanObject) syncObject.getJSONObject("currentbean"));
			} else if (EventType.UPDATE.name().equals(syncObject.getString("operation"))) {
				// An UPDATE message must carry oldbean, or getJSONObject throws.
				executeTriggerForUpdate(moduleDetail, (EntityBeanObject) syncObject.getJSONObject("currentbean"),
						(EntityBeanObject) syncObject.getJSONObject("oldbean"));
			} else if (EventType.DELETE.name().equals(syncObject.getString("operation"))) {
				executeTriggerForDelete(moduleDetail, (EntityBeanObject) syncObject.getJSONObject("currentbean"));
			}
		}
	}

	/**
	 * Handles deletion of a linked source record. When the rule says to delete the linked
	 * instance, the destination record is deleted; otherwise only the link is removed. For user
	 * records on a retired or license-expired helpdesk, the thread's org-admin flag is raised for
	 * the duration of the work.
	 */
	private void executeTriggerForDelete(SDModule moduleDetail, EntityBeanObject currentBean) throws Exception {
		Long linked_instance = currentBean.getJSONObject("linked_instance").getLong("id");
		EntityBeanObject linked_entity = currentBean.getEntityBeanObject("linked_entity");
		// The rule is found from the source module together with the module the record is linked
		// to, and getSyncRuleBean then loads its full bean.
		Long syncRuleID = this.getSyncRuleID(moduleDetail, linked_entity.getId());
		SyncRule syncRule = getSyncRuleBean(syncRuleID);
		setOperation(EventType.DELETE.name());
		setSyncRuleID(syncRule.getId());
		Boolean isOrgAdminOperation = MDHThreadLocal.isOrgAdminOperationEnabled();
		try {
			if ("user".equals(moduleDetail.getName()) && MDHSettings.getInstance()
					.isRetiredOrLicenseExpiredHelpdesk(MDHThreadLocal.getHelpdesk())) {
				MDHThreadLocal.setOrgAdminOperation(true);
			}
			if (syncRule.getDeleteLinkedInstance()) {
				Entity destinationEntity = Entity
						.getByName(SDModuleUtil.getModuleDetails(syncRule.getDestinationModuleID()).getName());
				invokeAPICall(destinationEntity, null, EntityOperation.DELETE, linked_instance, false);
			} else {
				if (!"cmdb".equals(moduleDetail.getCategoryName())) {
					deleteMapping(linked_instance, linked_entity.getId());
				} else {
					CMDBApiUtil.getInstance().deleteEntityInstanceAssociation(new Long[] { currentBean.getId() },
							moduleDetail.getId(), true);
				}
				deleteMapping(linked_instance, linked_entity.getId());
			}
		} catch (Exception e) {
			throw e;
		} finally {
			// Restores the value captured before the try, so the raised flag does not outlive this
			// call on the thread.
			MDHThreadLocal.setOrgAdminOperation(isOrgAdminOperation);
		}
	}

	/**
	 * Unlinks a record without deleting it, by sending an update that sets linked_instance and
	 * linked_entity to JSON null, marked as a sync request.
	 */
	private void deleteMapping(Long instanceId, Long entityId) throws Exception {
		JSONObject inputData = new JSONObject();
		inputData.put("linked_instance", JSONObject.NULL);
		inputData.put("linked_entity", JSONObject.NULL);
		String entityName = SDModuleUtil.getEntityName(entityId);
		Entity entity = Entity.getByName(entityName);
		EntityBeanObject inputBean = EntityBeanObject.getNewBeanObject(entity, inputData);
		invokeAPICall(entity, inputBean, EntityOperation.UPDATE, instanceId, false);
	}

	/**
	 * Updates the destination instance linked in the old bean. If the old bean had no link, the
	 * change is handled as an add, so a matching rule can create the destination now.
	 */
	private void executeTriggerForUpdate(SDModule moduleDetail, EntityBeanObject currentBean, EntityBeanObject oldBean)
			throws Exception {
		Long linked_instance = null;
		if (!oldBean.isNull("linked_instance")) {
			linked_instance = oldBean.getJSONObject("linked_instance").getLong("id");
		}
		EntityBeanObject linked_entity = null;
		Long syncRuleID = null;
		SyncRule syncRule = SyncRule.getNewBeanObject();
		if (linked_instance != null) {
			// The rule is chosen by the module the record was linked to before this change.
			linked_entity = (EntityBeanObject) oldBean.getJSONObject("linked_entity");
			syncRuleID = this.getSyncRuleID(moduleDetail, linked_entity.getId());
			syncRule = getSyncRuleBean(syncRuleID);
			setOperation(EventType.UPDATE.name());
			setSyncRuleID(syncRule.getId());
			updateInstance(syncRule, moduleDetail, currentBean, linked_instance, oldBean);
		} else {
			executeTriggerForAdd(moduleDetail, currentBean);
		}
	}

	/**
	 * Copies the mapped source fields into a new destination bean and updates the linked
	 * destination instance with it. It then reconciles field relationships, using the old bean to
	 * find references that were removed.
	 */
	private void updateInstance(SyncRule syncRule, SDModule moduleDetail, EntityBeanObject currentBean,
			Long linked_instance, EntityBeanObject oldBean) throws Exception {
		SDModule currentModule = SDModuleUtil.getModuleDetails(syncRule.getDestinationModuleID());
		Entity destinationEntity = Entity.getByName(currentModule.getName());
		EntityBeanObject toReturnBean = copyDataForFieldMapping(destinationEntity.getNewBeanObject(), destinationEntity,
				Entity.getByName(moduleDetail.getName()), currentBean, syncRule);
		EntityBeanObject responseJSON = invokeAPICall(destinationEntity, toReturnBean, EntityOperation.UPDATE,
				linked_instance, false);
		handleFieldRelationship(syncRule, moduleDetail, currentBean, responseJSON, oldBean, currentModule);
	}

	/**
	 * Loads the full rule through the sync_rule GET API as the system user; the result JSON holds
	 * the bean under sync_rule.
	 */
	private SyncRule getSyncRuleBean(Long syncRuleID) throws Exception {
		APIRequest apiRequest = SDPAPIUtil.invokeGetAPI("sync_rule", syncRuleID, null,
				ServiceDeskUtil.getInstance().getSystemUser(), Boolean.valueOf(true), Boolean.valueOf(false),
				Boolean.valueOf(false), null);
		JSONObject jObj = apiRequest.result.er.getResultJSON(apiRequest.operation);
		return (SyncRule) jObj.get("sync_rule");
	}

	/**
	 * Creates a destination instance from the first enabled rule, in index order, whose condition
	 * the new record meets. With no match it only logs.
	 */
	private void executeTriggerForAdd(SDModule moduleDetail, EntityBeanObject currentBean) throws Exception {
		SyncRule syncRule = getMatchingSyncRule(moduleDetail, currentBean);
		if (syncRule != null) {
			setOperation(EventType.ADD.name());
			setSyncRuleID(syncRule.getId());
			this.createInstance(syncRule, moduleDetail, currentBean);
		} else {
			LOGGER.log(Level.INFO, "No sync rule is matched for add record under source module : {0}", new Object[] { String.valueOf(moduleDetail.getId()) });
		}
	}

	/**
	 * Builds the add payload, which holds the name, the link back to the source and the mapped
	 * fields. It adds the destination record and then sets up field relationships. When the add
	 * fails, invokeAPICall returns null and handleFieldRelationship does nothing.
	 */
	private void createInstance(SyncRule syncRule, SDModule moduleDetail, EntityBeanObject currentBean)
			throws Exception {
		EntityBeanObject inputData = constructInputData(syncRule, moduleDetail, currentBean);
		SDModule currentModule = SDModuleUtil.getModuleDetails(syncRule.getDestinationModuleID());
		// Set before the add call, so code reached during that add can read getDestinationModuleID
		// on this thread.
		setDestinationModuleID(currentModule.getId());
		EntityBeanObject responseJSON = invokeAPICall(Entity.getByName(currentModule.getName()), inputData,
				EntityOperation.ADD, null, false);
		handleFieldRelationship(syncRule, moduleDetail, currentBean, responseJSON, null, currentModule);
	}

	/**
	 * For each field relationship of the rule, compares the reference IDs that the source field
	 * holds in the old and current beans. Relationships for references that disappeared are
	 * removed, and relationships for new ones are added, between the destination instance and the
	 * destination instances linked to each referenced record. Nothing happens when the destination
	 * call failed or the rule has no field relationships.
	 */
	private void handleFieldRelationship(SyncRule syncRule, SDModule moduleDetail, EntityBeanObject currentBean,
			EntityBeanObject responseJSON, EntityBeanObject oldBean, SDModule currentModule) throws Exception {
		List<FieldRelationship> fieldRelationshipList = syncRule.getFieldRelationshipList();
		if ((responseJSON != null) && (fieldRelationshipList != null) && (fieldRelationshipList.size() > 0)) {
			Entity sourceEntity = Entity.getByName(moduleDetail.getName());
			// responseJSON is the destination record, so its ID forms the source side of every
			// relationship handled below.
			Long sourceInstanceID = responseJSON.getId();
			Long destinationInstanceID = null;
			Field sourceField = null;
			Long refInstanceId;
			for (FieldRelationship fieldRelationship : fieldRelationshipList) {
				sourceField = EntityFields.getFieldByName(sourceEntity, fieldRelationship.getSourceField());
				if (sourceField == null) {
					LOGGER.log(Level.INFO, "Source field is not available in source entity : {0}", fieldRelationship.getSourceField());
					continue;
				}
				JSONObject oldValueObj = oldBean;
				JSONObject currentValueObj = currentBean;
				Set<Long> oldReferFieldIDs = new HashSet<Long>();
				Set<Long> referFieldIDs = new HashSet<Long>();
				Entity refEntity = sourceField.getRefEntity();

				// Dynamic fields are read from their UDF holder object in each bean rather than
				// from the top level.
				if (sourceField.isDynamicField()) {
					oldValueObj = oldBean != null
							? oldBean.optJSONObject(((DynamicField) sourceField).getUdfHolder().getName())
							: null;
					currentValueObj = currentBean
							.optJSONObject(((DynamicField) sourceField).getUdfHolder().getName());
				}
				// A collection holds several references. With no old bean, the old set stays
				// empty, as on an add.
				if (sourceField.isCollection()) {
					JSONArray valueArray = oldValueObj != null ? oldValueObj.getJSONArray(sourceField.getName())
							: new JSONArray();
					for (int i = 0; i < valueArray.length(); i++) {
						refInstanceId = valueArray.getJSONObject(i).getLong("id");
						// A virtual machine entry carries its machine under virtual_machine, and
						// that ID is used instead. Entries without one get -1 and are left out of
						// the set.
						if ("asset_sub_virtual_machine".equals(refEntity.getName())) {
							refInstanceId = valueArray.getJSONObject(i).optJSONObject("virtual_machine",
									new JSONObject()).optLong("id", -1L);
						}
						if (refInstanceId != -1L)
							oldReferFieldIDs.add(refInstanceId);
					}
					valueArray = currentValueObj.optJSONArray(sourceField.getName(), new JSONArray());
					for (int i = 0; i < valueArray.length(); i++) {
						refInstanceId = valueArray.getJSONObject(i).getLong("id");
						if ("asset_sub_virtual_machine".equals(refEntity.getName())) {
							refInstanceId = valueArray.getJSONObject(i).optJSONObject("virtual_machine",
									new JSONObject()).optLong("id", -1L);
						}
						if (refInstanceId != -1L)
							referFieldIDs.add(refInstanceId);
					}
				} else {
					// A single reference counts only when the current value is a non-empty object.
					if (currentValueObj.optJSONObject(sourceField.getName()) != null && !currentValueObj.optJSONObject(sourceField.getName()).isEmpty()) {
						referFieldIDs.add(currentValueObj.getJSONObject(sourceField.getName()).getLong("id"));
					}
					if (oldValueObj != null && oldValueObj.optJSONObject(sourceField.getName()) != null) {
						oldReferFieldIDs.add(oldValueObj.optJSONObject(sourceField.getName()).getLong("id"));
					}
				}
				// Relationship context for the error log is started fresh for each field
				// relationship and cleared at the end of the loop body.
				ModuleRelationship moduleRelationship = AssociationUtil.getInstance()
						.getModuleRelationshipBean(fieldRelationship.getRelationshipID());
				this.initCurrentRelationshipObject();
				setSyncRuleIDForRelationship(syncRule.getId());
				setSourceInstanceID(currentBean.getId());
				setFieldRelationshipID(fieldRelationship.getId());
				// From here on, virtual machine references are resolved as computers when looking
				// up destinations.
				if ("asset_sub_virtual_machine".equals(refEntity.getName())) {
					refEntity = Entity.getByName("asset_computer");
				}
				// For references present before but gone now, the relationship is deleted only if
				// it has this field relationship's type.
				for (Long oldRefId : oldReferFieldIDs) {
					if (!referFieldIDs.contains(oldRefId)) {
						Long oldDestinationInstanceID = getDestinationInstanceID(fieldRelationship, oldBean,
								oldRefId, refEntity, false);
						this.deleteRelationship(fieldRelationship.getRelationshipTypeID(), sourceInstanceID,
								oldDestinationInstanceID, currentModule, moduleRelationship, true,
								fieldRelationship);
					}
				}
				// Every current reference resolves its destination instance, creating one if
				// needed. Only references missing from the old set get a relationship added.
				for (Long referFieldID : referFieldIDs) {
					setDestinationInstanceID(referFieldID);
					destinationInstanceID = getDestinationInstanceID(fieldRelationship, currentBean,
							referFieldID, refEntity, true);
					if ((destinationInstanceID != null) && !oldReferFieldIDs.contains(referFieldID)) {
						addOrDeleteRelationship(currentModule, sourceInstanceID, destinationInstanceID,
								fieldRelationship, moduleRelationship);
					}
				}
				this.resetCurrentRelationshipObject();
			}
		}
	}

	/**
	 * Adds a relationship between two destination instances unless one of the same type already
	 * exists. deleteRelationship first removes an existing relationship of another type.
	 */
	private void addOrDeleteRelationship(SDModule currentModule, Long sourceInstanceID, Long destinationInstanceID,
			FieldRelationship fieldRelationship, ModuleRelationship moduleRelationship) throws Exception {
		Long relationshipTypeID = fieldRelationship.getRelationshipTypeID();
		Boolean canAdd = deleteRelationship(relationshipTypeID, sourceInstanceID, destinationInstanceID,
				currentModule, moduleRelationship, false, fieldRelationship);
		if (canAdd) {
			EntityBeanObject inputBean = constructInputDataForRelationship(destinationInstanceID,
					moduleRelationship, fieldRelationship);
			invokeAPIForInstanceRelationship(null, sourceInstanceID, currentModule, fieldRelationship,
					EntityOperation.ADD, inputBean);
		}
	}

	/**
	 * Looks for a relationship row between the two instances in either direction; with no row it
	 * returns true. With isOldDelete, it deletes the row only when its type matches and returns
	 * true either way. Otherwise, it deletes a row of another type and returns true, or returns
	 * false when a row of the same type already exists, which tells the caller to skip the add.
	 */
	private Boolean deleteRelationship(Long relationshipTypeID, Long sourceInstanceID, Long destinationInstanceID,
			SDModule destinationModule, ModuleRelationship moduleRelationship, Boolean isOldDelete,
			FieldRelationship fieldRelationship) throws Exception {
		String tableName = moduleRelationship.getTableName();
		DataObject dObj = this.getInstanceRelationshipDO(tableName, sourceInstanceID, destinationInstanceID);
		if ((dObj != null) && dObj.containsTable(tableName)) {
			// Only the first row is checked when several exist.
			Row row = dObj.getFirstRow(tableName);
			if (isOldDelete) {
				if (relationshipTypeID.equals(row.getLong("ASSOCIATION_TYPEID"))) {
					invokeAPIForInstanceRelationship(row.getLong("INSTANCE_ID"), sourceInstanceID,
							destinationModule, fieldRelationship, EntityOperation.DELETE, null);
				}
			} else {
				if (!relationshipTypeID.equals(row.getLong("ASSOCIATION_TYPEID"))) {
					invokeAPIForInstanceRelationship(row.getLong("INSTANCE_ID"), sourceInstanceID,
							destinationModule, fieldRelationship, EntityOperation.DELETE, null);
				} else {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Adds or deletes one instance relationship through a nested API path as the system user,
	 * marked fromSyncRule. On failure it writes a FieldRelationshipErrorLog row and returns null.
	 * On success it returns the bean found under the relationship plural name, or null if there is
	 * none.
	 */
	private synchronized EntityBeanObject invokeAPIForInstanceRelationship(Long instanceID, Long sourceInstanceID,
			SDModule sourceModule, FieldRelationship fieldRelationship, EntityOperation operation,
			EntityBeanObject inputBean) throws Exception {
		try (LoadbalancerSynchronized relationshipsync = new LoadbalancerSynchronized();) {
			HashMap transMap = new HashMap();
			transMap.put("fromSyncRule", "true");
			transMap.put("data_from", "ae.cmdb.sync.rule");
			Long moduleRelationshipID = fieldRelationship.getRelationshipID();
			ModuleRelationship moduleRelationship = AssociationUtil.getInstance()
					.getModuleRelationshipBean(moduleRelationshipID);

			Long sourceModuleId = sourceModule.getId();
			List<Long> destinationModuleParents = SDModuleUtil.getParentModules(sourceModuleId);
			destinationModuleParents.add(sourceModuleId);
			String apiPluralName = null;
			// Custom associations always use the source API plural name
			if (AssociationUtil.getInstance().isCustomAssociation(moduleRelationship)) {
				apiPluralName = moduleRelationship.getSourceApiPluralName();
			} else {
				// For built-in associations, the URL side follows the field relationship's
				// direction: inverse relationships use the destination plural name.
				apiPluralName = fieldRelationship.getIsInverse()
						? moduleRelationship.getDestinationApiPluralName()
						: moduleRelationship.getSourceApiPluralName();
			}
			// For example, module plural name servers, instance 12 and relationship plural name
			// relations give servers/12/relations.
			String navigationUrl = sourceModule.getApiPluralName() + "/" + sourceInstanceID + "/" + apiPluralName;
			APIRequest request = null;

			// Recorded before the call, so a failure log names the operation.
			setOperationForRelationship(operation.name());
			if (operation == EntityOperation.ADD) {
				request = SDPAPIUtil.invokeAddAPI(moduleRelationship.getName(), navigationUrl, inputBean,
						ServiceDeskUtil.getInstance().getSystemUser(), Boolean.valueOf(true), Boolean.valueOf(false),
						Boolean.valueOf(false), Boolean.valueOf(false), transMap, Boolean.valueOf(false), false);
			} else {
				request = SDPAPIUtil.invokeDeleteAPI(moduleRelationship.getName(), instanceID, navigationUrl,
						ServiceDeskUtil.getInstance().getSystemUser(), Boolean.valueOf(true), Boolean.valueOf(false),
						Boolean.valueOf(false), transMap);
			}
			if (request.er.getFinalStatus() != MessageType.SUCCESS) {
				JSONObject response = request.er.getResultJSON(request.operation);
				JSONObject responseStatus = response.optJSONObject("response_status");
				String errormessage = null;
				List<EntityMessages> ems = request.er.getMessages();
				// Only the first message of the first entity message is used for the logged text.
				if (ems != null && ems.get(0) != null) {
					EntityMessages em = ems.get(0);
					List<Message> msgList = em.getMessages();
					if (msgList != null && msgList.get(0) != null) {
						Message emsg = msgList.get(0);
						JSONObject msg = emsg.getMessageJSON();
						errormessage = "Field - " + msg.optString("field") + " :  Message - "
								+ msg.optString("message") + " " + msg.optString("status_code");
					}
				}
				String errorMessage = "Unable to add instance for entity :" + moduleRelationship.getName()
						+ " : Message : - " + errormessage;
				// The stored log keeps the response_status JSON, while the logger gets the
				// extracted field, message and status code.
				populateRelationshipErrorLog(responseStatus.toString());
				LOGGER.log(Level.INFO, errorMessage);
				return null;
			}
			JSONObject obj = request.result.er.getResultJSON(request.operation);
			JSONObject responseObj = obj.optJSONObject(apiPluralName);
			if (responseObj == null) {
				return null;
			}
			return (EntityBeanObject) responseObj;
		}
	}

	/**
	 * Builds the body for adding a relationship. Custom associations send the relationship type,
	 * the direction and the destination. Built-in ones put the other instance under source for
	 * inverse relationships, or under destination otherwise. In both branches the other instance
	 * is a cmdb bean holding only its ID.
	 */
	private EntityBeanObject constructInputDataForRelationship(Long destinationInstanceID,
			ModuleRelationship moduleRelationship, FieldRelationship fieldRelationship) throws Exception {
		EntityBeanObject inputBean = EntityBeanObject
				.getNewBeanObject(Entity.getByName(moduleRelationship.getName()));
		if (isCustomAssociation(moduleRelationship)) {
			inputBean.put("relationship_type", fieldRelationship.getRelationshipType());
			inputBean.put("is_inverse", fieldRelationship.getIsInverse());
			inputBean.put("destination",
					EntityBeanObject.getNewBeanObject(Entity.getByName("cmdb")).put("id", destinationInstanceID));
		} else {
			inputBean.put(fieldRelationship.getIsInverse() ? "source" : "destination",
					EntityBeanObject.getNewBeanObject(Entity.getByName("cmdb")).put("id", destinationInstanceID));
		}
		return inputBean;
	}

	/**
	 * Matches rows holding the two instance IDs in either order, so both A to B and B to A are
	 * found.
	 */
	private DataObject getInstanceRelationshipDO(String tableName, Long sourceInstanceID, Long destinationInstanceID)
			throws Exception {
		Criteria cri = new Criteria(Column.getColumn(tableName, "SOURCE_INSTANCE_ID"), sourceInstanceID, QueryConstants.EQUAL);
		cri = cri.and(
				new Criteria(Column.getColumn(tableName, "DESTINATION_INSTANCE_ID"), destinationInstanceID, QueryConstants.EQUAL));
		Criteria criteria = new Criteria(Column.getColumn(tableName, "SOURCE_INSTANCE_ID"), destinationInstanceID,
				QueryConstants.EQUAL);
		criteria = criteria.and(
				new Criteria(Column.getColumn(tableName, "DESTINATION_INSTANCE_ID"), sourceInstanceID, QueryConstants.EQUAL));
		cri = cri.or(criteria);
		return com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(tableName, cri);
	}

	/**
	 * Maps a referenced record to the destination instance linked to it. orguser and technician
	 * references are looked up as user, and asset references by their actual product type module.
	 * With canAdd and no link, a destination instance is created from the referenced record's
	 * partial data. A link that points to a module other than the field relationship's destination
	 * module yields null.
	 */
	private Long getDestinationInstanceID(FieldRelationship fieldRelationship, EntityBeanObject currentBean,
			Long referFieldID, Entity referEntity, Boolean canAdd) throws Exception {
		Long destinationInstanceID = null;
		Long linkedEntityID = null;
		if (referFieldID != null) {
			if ("orguser".equals(referEntity.getName()) || "technician".equals(referEntity.getName())) {
				referEntity = Entity.getByName("user");
			}
			SDModule referModule = SDModuleUtil.getModuleDetails(referEntity.getName());

			if ("asset".equals(referModule.getCategoryName())) {
				Long productTypeId = AssetDOUtil.getInstance().getEntityID(referFieldID);
				referModule = SDModuleUtil.getModuleDetails(productTypeId);
			}
			Long destinationModuleID = fieldRelationship.getDestinationModuleID();
			JSONObject linkedInstanceData = getLinkedInstanceData(referFieldID, referModule.getId());
			if (linkedInstanceData != null) {
				destinationInstanceID = linkedInstanceData.getLong("linked_instance");
				linkedEntityID = linkedInstanceData.getLong("linked_entity");
			}
			if ((destinationInstanceID == null) && canAdd) {
				EntityBeanObject referBean = (EntityBeanObject) SDPAPIUtil.getRefEntityPartialData(referEntity,
						referFieldID);
				EntityBeanObject responseBean = createInstance(destinationModuleID, referModule, referBean);
				if (responseBean != null) {
					destinationInstanceID = responseBean.getId();
				} else {
					// After a failed add, the association is read once more and its instance is
					// used if present.
					linkedInstanceData = getLinkedInstanceData(referFieldID, referModule.getId());
					if (linkedInstanceData != null) {
						destinationInstanceID = linkedInstanceData.getLong("linked_instance");
					}
				}
			} else if ((destinationInstanceID != null) && !linkedEntityID.equals(destinationModuleID)) {
				destinationInstanceID = null;
			}
		}
		return destinationInstanceID;
	}

	/**
	 * Creates a destination record for a referenced record with only its name and its link back
	 * set, applying no field mappings. The destination module is recorded for this thread before
	 * the add.
	 */
	private EntityBeanObject createInstance(Long destinationModuleID, SDModule moduleDetail,
			EntityBeanObject currentBean) throws Exception {
		Entity destinationEntity = Entity
				.getByName(SDModuleUtil.getModuleDetails(destinationModuleID).getName());
		EntityBeanObject inputData = constructInputData(destinationEntity,
				Entity.getByName(moduleDetail.getName()), currentBean, moduleDetail);
		setDestinationModuleID(destinationModuleID);
		return invokeAPICall(destinationEntity, inputData, EntityOperation.ADD, null, false);
	}

	/**
	 * Runs one add, update or delete on an entity as the system user and returns the resulting
	 * bean. Requests carry data_from and skip layout validation, and they are marked fromSyncRule
	 * unless skipFromSyncRule is true. Asset targets also get a history note and skip mandatory
	 * field checks. A failed response writes a SyncRuleErrorLog row, and any exception is logged
	 * and swallowed; both return null.
	 */
	private EntityBeanObject invokeAPICall(Entity entity, EntityBeanObject beanObj, EntityOperation operation,
			Long entityID, Boolean skipFromSyncRule) {
		try {
			HashMap transientMap = new HashMap();
			if (!skipFromSyncRule) {
				transientMap.put("fromSyncRule", "true");
			}
			transientMap.put("skip_layout_validation", true);
			transientMap.put("data_from", "ae.cmdb.sync.rule");

			if ("asset".equals(SDModuleUtil.getModuleDetails(entity.getName()).getCategoryName())) {
				if (beanObj != null) {
					beanObj.put("history_description", "Operation done via Sync Rule");
					beanObj.put("operation_triggered_by", new JSONObject().put("name", "sync_rule"));
				}
				JSONObject transientObj = new JSONObject();
				transientObj.put("from", "sync_rule");
				transientObj.put("skip_validation", new JSONArray().put("mandatory"));
				transientMap.put("request_attributes", transientObj);
			}
			APIRequest request = null;
			if (operation == EntityOperation.ADD) {
				request = SDPAPIUtil.invokeAddAPI(entity.getName(), null, beanObj,
						ServiceDeskUtil.getInstance().getSystemUser(), Boolean.valueOf(true), Boolean.valueOf(false),
						Boolean.valueOf(true), Boolean.valueOf(false), transientMap, Boolean.valueOf(true), false);
			} else if (operation == EntityOperation.UPDATE) {
				request = SDPAPIUtil.invokeUpdateAPI(entity.getName(), entityID, null, beanObj,
						ServiceDeskUtil.getInstance().getSystemUser(), Boolean.valueOf(true), Boolean.valueOf(false),
						Boolean.valueOf(true), Boolean.valueOf(false), transientMap, Boolean.valueOf(true), false);
			} else if (operation == EntityOperation.DELETE) {
				request = SDPAPIUtil.invokeDeleteAPI(entity.getName(), entityID, null,
						ServiceDeskUtil.getInstance().getSystemUser(), Boolean.valueOf(true), Boolean.valueOf(false),
						Boolean.valueOf(false), transientMap);
			}
			if (request.er.getFinalStatus() != MessageType.SUCCESS) {
				JSONObject response = request.result.er.getResultJSON(request.operation);
				JSONObject responseStatus = response.optJSONObject("response_status");
				String errormessage = null;
				List<EntityMessages> ems = request.er.getMessages();
				if (ems != null && ems.get(0) != null) {
					EntityMessages em = ems.get(0);
					List<Message> msgList = em.getMessages();
					if (msgList != null && msgList.get(0) != null) {
						Message emsg = msgList.get(0);
						JSONObject msg = emsg.getMessageJSON();
						errormessage = "Field - " + msg.optString("field") + " :  Message - "
								+ msg.optString("message") + " " + msg.optString("status_code");
					}
				}
				String errorMessage = "Unable to " + operation.name() + " instance for entity :" + entity.getName()
						+ " : Message : - " + errormessage;
				// populateErrorLog reads this thread's sync context, so the caller must have set
				// the rule, instance and operation first.
				populateErrorLog(responseStatus.toString());
				LOGGER.log(Level.INFO, errorMessage);
				return null;
			}
			// Null is also returned after a success when no bean sits under the entity name, so
			// null does not by itself mean the call failed.
			JSONObject obj = request.result.er.getResultJSON(request.operation);
			JSONObject responseObj = obj.optJSONObject(entity.getName());
			if (responseObj == null) {
				return null;
			}
			return (EntityBeanObject) responseObj;
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Unable to add/update/delete instance for entity :" + entity.getName()
					+ " : Message :  " + e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Starts a destination bean whose primary field, name or else title, is copied from the
	 * source's primary field. linked_instance and linked_entity point back to the source record.
	 */
	private EntityBeanObject constructInputData(Entity destinationEntity, Entity sourceEntity,
			EntityBeanObject currentBean, SDModule sourceModule) throws Exception {
		EntityBeanObject toReturnBean = destinationEntity.getNewBeanObject();
		Field destinationPrimaryField = destinationEntity.getFieldByName("name");
		if (destinationPrimaryField == null) {
			destinationPrimaryField = destinationEntity.getFieldByName("title");
		}
		// A software installation is named from its software and workstation: software Editor on
		// workstation PC-1 gives Editor (PC-1).
		if ("software_installation".equals(sourceEntity.getName())) {
			String name = currentBean.optJSONObject("software").getString("name");
			name = name + " (" + currentBean.optJSONObject("workstation").getString("name") + ")";
			toReturnBean.put(destinationPrimaryField.getName(), name);
		} else {
			Field sourcePrimaryField = sourceEntity.getFieldByName("name");
			if (sourcePrimaryField == null) {
				sourcePrimaryField = sourceEntity.getFieldByName("title");
			}
			toReturnBean.put(destinationPrimaryField.getName(), currentBean.getString(sourcePrimaryField.getName()));
		}

		Long linkedEntity = sourceModule.getId();
		// orguser and technician sources are linked under the user module's ID.
		if (sourceModule.getName().equals("orguser") || sourceModule.getName().equals("technician")) {
			linkedEntity = SDModuleUtil.getEntityID("user");
		}
		toReturnBean.put("linked_instance",
				EntityBeanObject.getNewBeanObject(sourceEntity).put("id", currentBean.getId()));
		toReturnBean.put("linked_entity", EntityBeanObject.getNewBeanObject(sourceEntity).put("id", linkedEntity));
		return toReturnBean;
	}

	/**
	 * Builds the full add payload: the base name and links first, then the rule's field mappings
	 * on top of them.
	 */
	private EntityBeanObject constructInputData(final SyncRule syncRule, final SDModule sourceModule,
			final EntityBeanObject currentBean) throws Exception {
		Long destinationModuleID = syncRule.getDestinationModuleID();
		final SDModule destinationModule = SDModuleUtil.getModuleDetails(destinationModuleID);
		final Entity destinationEntity = Entity.getByName(destinationModule.getName());
		final Entity sourceEntity = Entity.getByName(sourceModule.getName());
		EntityBeanObject toReturnBean = constructInputData(destinationEntity, sourceEntity, currentBean,
				sourceModule);
		toReturnBean = copyDataForFieldMapping(toReturnBean, destinationEntity, sourceEntity, currentBean, syncRule);
		return toReturnBean;
	}

	/**
	 * Writes each mapped source value into the destination bean, placing dynamic fields inside
	 * their UDF holder object. Mappings whose destination or source field does not exist are
	 * logged and skipped. The name key is then set from the source, replacing any value a mapping
	 * wrote to name.
	 */
	private EntityBeanObject copyDataForFieldMapping(EntityBeanObject inputData, Entity destinationEntity,
			Entity sourceEntity, EntityBeanObject currentBean, SyncRule syncRule) throws Exception {
		List<FieldMapping> fieldMappingList = syncRule.getFieldMappingList();
		if ((fieldMappingList != null) && (fieldMappingList.size() > 0)) {
			Field destinationField = null;
			String destinationHolderName = null;
			Object sourceValue = null;
			JSONObject sourceDataObj = null;
			for (FieldMapping fieldMapping : fieldMappingList) {
				destinationField = EntityFields.getFieldByName(destinationEntity,
						fieldMapping.getDestinationField());
				if (destinationField == null) {
					LOGGER.log(Level.INFO, "Destination field is not available in destination entity : {0}", fieldMapping.getDestinationField());
					continue;
				}
				// The value comes back wrapped with isFieldAvailable, which is false only when the
				// first path segment is not a source field.
				sourceDataObj = getSourceFieldValue(currentBean, sourceEntity, fieldMapping.getSourceField(), 0,
						destinationField, syncRule.getAllowToCreateNewReferEntity());
				if (!sourceDataObj.getBoolean("isFieldAvailable")) {
					LOGGER.log(Level.INFO, "Source field is not available in source entity : {0}", fieldMapping.getSourceField());
					continue;
				}
				sourceValue = sourceDataObj.get("value");
				if (destinationField.isDynamicField()) {
					destinationHolderName = ((DynamicField) destinationField).getUdfHolder().getName();
					// The holder object is created once and shared by every dynamic field that
					// uses the same holder.
					if (!inputData.has(destinationHolderName)) {
						inputData.put(destinationHolderName, new JSONObject());
					}
					JSONObject jObj = inputData.getJSONObject(destinationHolderName);
					jObj.put(destinationField.getName(), sourceValue);
					inputData.put(destinationHolderName, jObj);
				} else {
					inputData.put(destinationField.getName(), sourceValue);
				}
			}
		}
		// Software installations get the combined software and workstation name. Others copy the
		// source name, and getString throws when the source has none.
		if ("software_installation".equals(sourceEntity.getName()) && currentBean.has("software")
				&& currentBean.has("workstation")) {
			String name = currentBean.optJSONObject("software").optString("name");
			name = name + " (" + currentBean.optJSONObject("workstation").optString("name") + ")";
			inputData.put("name", name);
		} else {
			inputData.put("name", currentBean.getString("name"));
		}
		return inputData;
	}

	/**
	 * Resolves a dotted source path one segment per recursive call. For example, with site.name,
	 * index 0 reads site from the bean, and since that is an object and not the last segment,
	 * index 1 reads name from it. The first segment is looked up as a field of the source entity,
	 * inside its UDF holder when dynamic. Later segments are plain keys.
	 */
	private JSONObject getSourceFieldValue(JSONObject currentBean, Entity sourceEntity, String sourceFieldName,
			int index, Field field, Boolean canAddReferEntity) throws Exception {
		String[] sourceKeys = sourceFieldName.split("\\.");
		String key = sourceKeys[index];
		Object sourceValue = null;
		JSONObject toReturn = new JSONObject();
		if (index == 0) {
			Field sourceField = EntityFields.getFieldByName(sourceEntity, key);
			if (sourceField == null) {
				toReturn.put("isFieldAvailable", false);
				return toReturn;
			}
			if (sourceField.isDynamicField()) {
				sourceValue = currentBean
						.getJSONObject(((DynamicField) sourceField).getUdfHolder().getName()).get(key);
			} else {
				sourceValue = currentBean.get(key);
			}
		} else {
			sourceValue = currentBean.get(key);
		}
		// Recursion stops early at a null value, whose JSON null form prints as "null", and the
		// value reached so far is returned.
		if ((index != (sourceKeys.length - 1)) && (sourceValue != null) && !"null".equals(sourceValue.toString())) {
			return getSourceFieldValue((JSONObject) sourceValue, sourceEntity, sourceFieldName, index + 1, field,
					canAddReferEntity);
		}
		if ((field.getRefEntity() != null) && !field.isCollection() && (sourceValue != null)
				&& (sourceValue != JSONObject.NULL)) {
			// For a single-reference destination field, an object value is reduced to its name,
			// and the name is then looked up to get an id.
			if (sourceValue instanceof JSONObject) {
				sourceValue = ((JSONObject) sourceValue).get("name");
			}
			Long refEntityId = this.getRefEntityId(field, sourceValue.toString());
			if (refEntityId == null && canAddReferEntity) {
				Long entityID = SDModuleUtil.getEntityID(field.getEntity().getName());
				JSONObject referEntityJSON = new JSONObject().put("name", sourceValue.toString());
				// A new product is created with the destination field's entity as its product
				// type.
				if ("product".equals(field.getRefEntity().getName())) {
					referEntityJSON.put("all_product_type", new JSONObject().put("id", entityID));
				}
				refEntityId = createRefEntityAndGetId(field.getRefEntity(), field, referEntityJSON);
			}
			// An unmatched value is sent as a name object, except for user and orguser references,
			// which are cleared to JSON null.
			if (refEntityId == null) {
				if (!"orguser".equals(field.getRefEntity().getName())
						&& !"user".equals(field.getRefEntity().getName())) {
					sourceValue = new JSONObject().put("name", sourceValue.toString());
				} else {
					sourceValue = JSONObject.NULL;
				}
			} else {
				sourceValue = new JSONObject().put("id", refEntityId);
			}

		}
		toReturn.put("isFieldAvailable", true);
		toReturn.put("value", sourceValue);
		return toReturn;
	}

	/**
	 * Pages through enabled sync rules for this module, 100 at a time in index order. It returns
	 * the first rule whose condition is empty or evaluates true for the record, or null when none
	 * does.
	 */
	private SyncRule getMatchingSyncRule(SDModule moduleDetail, EntityBeanObject currentBean) throws Exception {
		Long baseEntityID = getCategoryBaseEntityID(moduleDetail);
		Long sourceModuleID = moduleDetail.getId();
		Entity entity = Entity.getByName(moduleDetail.getName());
		SyncRule toReturnRule = null;
		int start_index = 1;
		Boolean valid = false;
		Boolean hasMoreRow = false;
		// A bean with an empty name is replaced by a full GET of the record before any condition
		// is evaluated.
		if (currentBean.optString("name").isEmpty()) {
			Long instanceID = currentBean.getLong("id");
			APIResult result = SDPAPIUtil.invokeGetAPI(moduleDetail.getName(), instanceID, null,
					ServiceDeskUtil.getInstance().getSystemUser(), Boolean.valueOf(true), Boolean.valueOf(false),
					Boolean.valueOf(false), null).result;
			currentBean = (EntityBeanObject) result.getResultJSON(EntityOperation.GET).get(moduleDetail.getName());
		}
		do {
			JSONObject listInfo = this.getSearchCriteriaForSyncRule(baseEntityID, sourceModuleID, start_index);
			APIResult apiResult = SDPAPIUtil.invokeListAPICall("sync_rule", listInfo, null, null,
					Boolean.valueOf(false), Boolean.valueOf(false)).result;
			JSONObject resultJSON = apiResult.getResultJSON(EntityOperation.GET);
			hasMoreRow = resultJSON.getJSONObject("list_info").getBoolean("has_more_rows");
			JSONArray syncRuleArray = (JSONArray) resultJSON.get("sync_rules");
			for (int index = 0; index < syncRuleArray.length(); index++) {
				SyncRule syncRule = (SyncRule) syncRuleArray.getJSONObject(index);
				EntityDOHolder holder = new EntityDOHolder(entity, null, currentBean);
				Rule rule = RuleParser.getRule((JSONArray) syncRule.getCondition());
				if ((syncRule.getCondition() == null) || ((JSONArray) syncRule.getCondition()).isEmpty()
						|| rule.eval(holder)) {
					valid = true;
					toReturnRule = syncRule;
					break;
				}

			}
			// Stops at a match or on the last page; otherwise start_index moves on by 100.
			if (valid == true || (hasMoreRow == false)) {
				break;
			}
			start_index += 100;

		} while (true);

		return toReturnRule;
	}

	/**
	 * Requires is_enabled to be true, with child criteria on source_module.id. That value is the
	 * base entity, or the module itself when there is no base entity. Asset and CMDB modules also
	 * need sub_module.id equal to the module.
	 */
	private JSONObject getSearchCriteriaForSyncRule(Long baseEntityID, Long sourceModuleID, int start_index) {
		JSONArray searchArray = new JSONArray();
		JSONObject jObj = new JSONObject();
		jObj.put("field", "source_module.id");
		jObj.put("condition", "is");
		if (baseEntityID != null) {
			jObj.put("value", baseEntityID);
		} else {
			jObj.put("value", sourceModuleID);
		}
		jObj.put("logical_operator", "and");
		searchArray.put(jObj);
		if (baseEntityID != null) {
			jObj = new JSONObject();
			jObj.put("field", "sub_module.id");
			jObj.put("condition", "is");
			jObj.put("value", sourceModuleID);
			jObj.put("logical_operator", "and");
			searchArray.put(jObj);
		}
		JSONObject searchObj = new JSONObject();
		searchObj.put("row_count", 100);
		searchObj.put("sort_field", "index");
		searchObj.put("sort_order", "asc");
		searchObj.put("start_index", start_index);
		searchObj.put("search_criteria",
				new JSONObject().put("field", "is_enabled").put("condition", "is").put("value", "true")
						.put("children", searchArray));
		return searchObj;
	}

	/**
	 * Returns the base entity ID shared by modules of the asset or cmdb category, or null for any
	 * other category. Callers treat a non-null result as meaning that rules are keyed by sub
	 * module.
	 */
	public Long getCategoryBaseEntityID(SDModule moduleDetail) throws Exception {
		String categoryName = CustomModuleUtil.getCategoryName(moduleDetail.getCategoryId());
		if ("asset".equals(categoryName)) {
			return SDModuleUtil.getEntityID("asset_asset");
		} else if ("cmdb".equals(categoryName)) {
			return SDModuleUtil.getEntityID("cmdb");
		}
		return null;
	}

	/**
	 * Returns the category ID only when the module is itself the asset_asset or cmdb base entity.
	 */
	public Long getCategoryIDForBaseEntity(Long sourceModuleID) throws Exception {
		SDModule sourceModule = SDModuleUtil.getModuleDetails(sourceModuleID);
		if ("asset_asset".equals(sourceModule.getName()) || "cmdb".equals(sourceModule.getName())) {
			return sourceModule.getCategoryId();
		}
		return null;
	}

	public Boolean isAssetOrCMDB(Long moduleID) throws Exception {
		String categoryName = CustomModuleUtil
				.getCategoryName(SDModuleUtil.getModuleDetails(moduleID).getCategoryId());
		if ("asset".equals(categoryName) || "cmdb".equals(categoryName)) {
			return true;
		}
		return false;
	}

	/**
	 * A relationship with no association type ID counts as custom.
	 */
	public Boolean isCustomAssociation(ModuleRelationship bean) throws Exception {
		if (bean.getAssociationTypeID() == null) {
			return true;
		}
		return false;
	}

	/**
	 * Matches ModuleRelationship rows where the module is the source or the destination. For CMDB
	 * modules, relationships defined on any parent module are matched too.
	 */
	public Criteria getModuleRelationshipCriteria(SDModule parentModule) throws Exception {
		Criteria cri = new Criteria(Column.getColumn("ModuleRelationship", "SOURCE_MODULEID"),
				parentModule.getId(), QueryConstants.EQUAL)
						.or(new Criteria(Column.getColumn("ModuleRelationship", "DESTINATION_MODULEID"),
								parentModule.getId(), QueryConstants.EQUAL));
		Boolean isCMDB = parentModule.getCategoryId().equals(CustomModuleUtil.getCategoryId("cmdb"));
		if (isCMDB) {
			ArrayList<Long> parentModules = SDModuleUtil.getParentModules(parentModule.getId());
			cri = cri
					.or(new Criteria(Column.getColumn("ModuleRelationship", "SOURCE_MODULEID"),
							parentModules.toArray(), QueryConstants.IN))
					.or(new Criteria(Column.getColumn("ModuleRelationship", "DESTINATION_MODULEID"),
							parentModules.toArray(), QueryConstants.IN));
		}
		return cri;
	}

	/**
	 * technician maps to the user entity ID, so rules whose source is user match technicians in
	 * getSyncRuleID.
	 */
	private Long getEntityId(SDModule moduleDetail) throws Exception {
		if ("technician".equals(moduleDetail.getName())) {
			return SDModuleUtil.getEntityID("user");
		} else {
			return moduleDetail.getId();
		}
	}

	/**
	 * Searches the referenced entity by name through the field's list path, which is the parent
	 * entity path plus the field name, as the system user. It returns the ID of the first match,
	 * or null when there are no results.
	 */
	private Long getRefEntityId(Field field, String value) throws Exception {
		Entity parentEntity = field.getEntity();
		Entity referEntity = field.getRefEntity();
		String refFieldName = field.getName();
		Long refEntityId = null;
		JSONObject criteriaObject = getRuleToSearchReferEntity(parentEntity, referEntity, "name", value, field);
		JSONObject inputData = new JSONObject();
		inputData.put("list_info", new JSONObject().put("search_criteria", criteriaObject));
		String reqPath = parentEntity.getPath() + "/" + refFieldName;
		APIResult result = SDPAPIUtil
				.invokeListAPICall(referEntity.getName(), new JSONObject().put("search_criteria", criteriaObject),
						reqPath, ServiceDeskUtil.getInstance().getSystemUser(), Boolean.valueOf(false),
						Boolean.valueOf(false)).result;
		JSONObject resultJSON = result.getResultJSON(EntityOperation.GET);
		JSONArray resultArray = (JSONArray) resultJSON.get(refFieldName);
		// Only the first match by name is used; its ID, a string or a number, is parsed.
		if (resultArray.length() > 0) {
			refEntityId = Long.parseLong(String.valueOf(resultArray.getJSONObject(0).get("id")));
		}
		return refEntityId;
	}

	private JSONObject getRuleToSearchReferEntity(Entity parentEntity, Entity referEntity, String fieldName,
			String value, Field field) {
		// An empty name gives no criteria object at all.
		if (value.isEmpty()) {
			return null;
		}
		JSONObject search = RuleParser.getCriteriaObject(fieldName, value, 0);
		// User references add a status RESIGNED criterion to the name criterion.
		if ("user".equals(referEntity.getName())) {
			RuleParser.combine(search, RuleParser.getCriteriaObject("status", "RESIGNED", 1), " AND ".trim());
		}
		try {
			// Option references are limited by the UDF field ID. Any failure while finding that
			// field leaves the plain name criteria in place.
			if (referEntity.getName().equals("option") || referEntity.isDescendantOf(Entity.getByName("option"))) {
				Long selectableFieldId = ((DynamicField) EntityFields.getFieldByName(parentEntity, field.getName()))
						.getId();
				RuleParser.combine(search, RuleParser.getCriteriaObject("field", selectableFieldId, 0), " AND ".trim());
			}
		} catch (Exception e) {
			// The option filter is optional; failures here are ignored
		}

		return search;
	}

	/**
	 * Adds an option, through the field's udf_fields options path, or a product. It returns the
	 * new record's ID when the add answers 200 or 201. Any other referenced entity returns null
	 * without making a call.
	 */
	public Long createRefEntityAndGetId(Entity referEntity, Field field, JSONObject referEntityJSON) throws Exception {
		Long refEntityId = null;
		String reqPath = null;
		Entity optionEntity = Entity.getByName("option");

		// Only options and products can be created here
		if (referEntity.getName().equals("option") || referEntity.isDescendantOf(optionEntity)) {
			reqPath = "udf_fields/" + ((DynamicField) field).getId() + "/options";
		} else if (!"product".equals(referEntity.getName())) {
			return null;
		}

		APIRequest apiRequest = SDPAPIUtil.invokeAddAPI(referEntity.getName(), reqPath, referEntityJSON,
				ServiceDeskUtil.getInstance().getSystemUser(), Boolean.valueOf(true), Boolean.valueOf(false),
				Boolean.valueOf(true), Boolean.valueOf(false), null, Boolean.valueOf(false), Boolean.valueOf(false));
		APIResult result = new APIResult(apiRequest.er);
		JSONObject response = result.getResultJSON(EntityOperation.ADD);
		if ((result.getFinalHttpStatusCode(EntityOperation.ADD) == 200)
				|| (result.getFinalHttpStatusCode(EntityOperation.ADD) == 201)) {

			// Drop the status so the only remaining key is the created entity
			response.remove("response_status");

			// After response_status is removed, the first remaining key holds the created record,
			// and its id is parsed whether it is a string or a number.
			refEntityId = Long.parseLong(
					String.valueOf(response.getJSONObject(response.keys().next()).get("id")));
		}

		return refEntityId;
	}

	/**
	 * Deletes each rule that writes into moduleID as an asset sync rule, and each rule that uses
	 * moduleID as its sub module as a CI sync rule. A rule matching both is deleted once, as an
	 * asset rule.
	 */
	public void deleteSyncRules(Long moduleID) throws Exception {
		ArrayList<Long> ciSyncRuleIDs = new ArrayList<Long>();
		ArrayList<Long> assetSyncRuleIDs = new ArrayList<Long>();
		HashMap<Long, HashMap<String, Long>> syncRulesData = getAllSyncRuleData();
		for (Map.Entry<Long, HashMap<String, Long>> entry : syncRulesData.entrySet()) {
			Long syncRuleID = entry.getKey();
			HashMap<String, Long> syncRuleMap = entry.getValue();
			Long subModuleId = syncRuleMap.get("sub_module");
			Long destinationModuleID = syncRuleMap.get("destination_module");
			if (moduleID.equals(destinationModuleID)) {
				assetSyncRuleIDs.add(syncRuleID);
			} else if (moduleID.equals(subModuleId)) {
				ciSyncRuleIDs.add(syncRuleID);
			}
		}
		this.bulkDeleteSyncRule(ciSyncRuleIDs, "ci_sync_rule");
		this.bulkDeleteSyncRule(assetSyncRuleIDs, "asset_sync_rule");
	}

	/**
	 * Deletes in batches of 100; 250 IDs give batches from 0 to 100, 100 to 200 and 200 to 250. An
	 * empty list makes no calls. A failed batch throws 4004, and batches already sent stay
	 * deleted.
	 */
	private void bulkDeleteSyncRule(List<Long> syncRuleIds, String entityName) throws Exception {
		int size = syncRuleIds.size();
		for (int count = 0; count < size; count += 100) {
			int end = count + 100 > size ? size : count + 100;
			final List<Long> subList = syncRuleIds.subList(count, end);

			APIRequest apiRequest = SDPAPIUtil.invokeBulkDelete(entityName, subList.toArray(new Long[0]), null,
					ServiceDeskUtil.getInstance().getUserId(), false, false, false, null, false);
			if (!SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
				throw new SDPAPIException(4004, "Exception while deleting " + entityName);
			}
		}
	}

	/**
	 * True if any cached rule, enabled or not, has this module as its source or sub module.
	 * orguser is checked as user.
	 */
	public Boolean isSyncRuleExistsForEntity(String entityName) throws Exception {
		if ("orguser".equals(entityName)) {
			entityName = "user";
		}
		SDModule moduleDetail = SDModuleUtil.getModuleDetails(entityName);
		HashMap<Long, HashMap<String, Long>> syncRulesData = getAllSyncRuleData();
		for (Map.Entry<Long, HashMap<String, Long>> entry : syncRulesData.entrySet()) {
			HashMap<String, Long> syncRuleMap = entry.getValue();
			Long sourceModuleID = syncRuleMap.get("source_module");
			Long subModuleId = syncRuleMap.get("sub_module");
			if (moduleDetail.getId().equals(sourceModuleID) || moduleDetail.getId().equals(subModuleId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Writes a SyncRuleErrorLog row from this thread's sync context, stamped with the current
	 * time. The thread needs sync_rule, INSTANCE_ID and operation set, because getLong and
	 * getString throw when a key is missing.
	 */
	public void populateErrorLog(String message) throws Exception {
		DataObject dObj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().constructDataObject();
		Row errorRow = new Row("SyncRuleErrorLog");
		errorRow.set("DATASYNC_ID", this.getSyncRuleID());
		errorRow.set("INSTANCE_ID", this.getInstanceID());
		errorRow.set("MESSAGE", message);
		errorRow.set("OPERATION", this.getOperation());
		errorRow.set("OCCURRED_TIME", Long.valueOf(System.currentTimeMillis()));
		dObj.addRow(errorRow);
		ResourcesUtil.getInstance().add(dObj);
	}

	/**
	 * Writes a FieldRelationshipErrorLog row from this thread's relationship context, which must
	 * hold the rule, field relationship, both instance IDs and the operation.
	 */
	private void populateRelationshipErrorLog(String message) throws Exception {
		DataObject dataObject = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().constructDataObject();
		Row errorRow = new Row("FieldRelationshipErrorLog");
		errorRow.set("DATASYNC_ID", this.getSyncRuleIDForRelationship());
		errorRow.set("FIELD_RELATIONSHIP_ID", this.getFieldRelationshipID());
		errorRow.set("SOURCE_INSTANCE_ID", this.getSourceInstanceID());
		errorRow.set("DESTINATION_INSTANCE_ID", this.getDestinationInstanceID());
		errorRow.set("OPERATION", this.getOperationForRelationship());
		errorRow.set("MESSAGE", message);
		errorRow.set("OCCURRED_TIME", Long.valueOf(System.currentTimeMillis()));
		dataObject.addRow(errorRow);
		ResourcesUtil.getInstance().add(dataObject);
	}

	/**
	 * Starts a fresh context for the calling thread, replacing any entry left by earlier work. The
	 * setters write into this entry and throw when it is missing.
	 */
	public void initCurrentSyncObject() throws Exception {
		synchronized (currentSyncObject) {
			currentSyncObject.put(String.valueOf(Thread.currentThread().getId()), new JSONObject());
		}
	}

	/**
	 * A pooled thread keeps its ID, so without this removal its next task would see stale values.
	 */
	public void resetCurrentSyncObject() {
		synchronized (currentSyncObject) {
			currentSyncObject.remove(String.valueOf(Thread.currentThread().getId()));
		}
	}

	/**
	 * Like every setter here, this writes one key into the calling thread's entry while holding
	 * the shared lock.
	 */
	public void setSourceModuleID(Long sourceModuleID) {
		synchronized (currentSyncObject) {
			currentSyncObject.optJSONObject(String.valueOf(Thread.currentThread().getId())).put("source_module",
					sourceModuleID);
		}
	}

	public void setHelpdeskID(Long helpdeskID) {
		synchronized (currentSyncObject) {
			currentSyncObject.optJSONObject(String.valueOf(Thread.currentThread().getId())).put("helpdesk", helpdeskID);
		}
	}

	public void setUserID(Long userID) {
		synchronized (currentSyncObject) {
			currentSyncObject.optJSONObject(String.valueOf(Thread.currentThread().getId())).put("userid", userID);
		}
	}

	public void setInstanceID(Long instanceID) {
		synchronized (currentSyncObject) {
			currentSyncObject.optJSONObject(String.valueOf(Thread.currentThread().getId())).put("INSTANCE_ID", instanceID);
		}
	}

	private void setSyncRuleID(Long syncRuleID) {
		synchronized (currentSyncObject) {
			currentSyncObject.optJSONObject(String.valueOf(Thread.currentThread().getId())).put("sync_rule", syncRuleID);
		}
	}

	private void setOperation(String operation) {
		synchronized (currentSyncObject) {
			currentSyncObject.optJSONObject(String.valueOf(Thread.currentThread().getId())).put("operation", operation);
		}
	}

	/** The module a rule's add on this thread writes into, which tells the CI types of one API name apart. */
	private void setDestinationModuleID(Long destinationModuleID) {
		synchronized (currentSyncObject) {
			currentSyncObject.optJSONObject(String.valueOf(Thread.currentThread().getId())).put("destination_module",
					destinationModuleID);
		}
	}

	/** The module the current add of a sync rule on this thread writes into, null outside such an add. */
	public Long getDestinationModuleID() {
		synchronized (currentSyncObject) {
			JSONObject current = currentSyncObject.optJSONObject(String.valueOf(Thread.currentThread().getId()));
			// Returns null when the thread has no context or no destination was set, whereas the
			// other getters throw in those cases.
			return current != null && current.has("destination_module") ? current.getLong("destination_module") : null;
		}
	}

	private Long getSyncRuleID() {
		synchronized (currentSyncObject) {
			// Throws when the thread has no entry, since optJSONObject then returns null, or when
			// the key was never set.
			return currentSyncObject.optJSONObject(String.valueOf(Thread.currentThread().getId())).getLong("sync_rule");
		}
	}

	private Long getInstanceID() {
		synchronized (currentSyncObject) {
			return currentSyncObject.optJSONObject(String.valueOf(Thread.currentThread().getId())).getLong("INSTANCE_ID");
		}
	}

	private String getOperation() {
		synchronized (currentSyncObject) {
			return currentSyncObject.optJSONObject(String.valueOf(Thread.currentThread().getId())).getString("operation");
		}
	}

	/**
	 * Uses the same thread-ID keying as the sync context, but these accessors take no lock.
	 */
	private void initCurrentRelationshipObject() throws Exception {
		currentRelationshipObject.put(String.valueOf(Thread.currentThread().getId()), new JSONObject());
	}

	private void setSyncRuleIDForRelationship(Long syncRuleID) {
		currentRelationshipObject.optJSONObject(String.valueOf(Thread.currentThread().getId())).put("sync_rule",
				syncRuleID);
	}

	private Long getSyncRuleIDForRelationship() {
		return currentRelationshipObject
				.optJSONObject(String.valueOf(Thread.currentThread().getId()))
				.getLong("sync_rule");
	}

	private void setFieldRelationshipID(Long fieldRelationshipID) {
		currentRelationshipObject.optJSONObject(String.valueOf(Thread.currentThread().getId())).put("field_relationship",
				fieldRelationshipID);
	}

	private Long getFieldRelationshipID() {
		return currentRelationshipObject.optJSONObject(String.valueOf(Thread.currentThread().getId()))
				.getLong("field_relationship");
	}

	private void setSourceInstanceID(Long sourceInstanceID) {
		currentRelationshipObject.optJSONObject(String.valueOf(Thread.currentThread().getId())).put("SOURCE_INSTANCE_ID",
				sourceInstanceID);
	}

	private Long getSourceInstanceID() {
		return currentRelationshipObject.optJSONObject(String.valueOf(Thread.currentThread().getId()))
				.getLong("SOURCE_INSTANCE_ID");
	}

	private void setDestinationInstanceID(Long destinationInstanceID) {
		currentRelationshipObject.optJSONObject(String.valueOf(Thread.currentThread().getId())).put("DESTINATION_INSTANCE_ID",
				destinationInstanceID);
	}

	private Long getDestinationInstanceID() {
		return currentRelationshipObject.optJSONObject(String.valueOf(Thread.currentThread().getId()))
				.getLong("DESTINATION_INSTANCE_ID");
	}

	private void setOperationForRelationship(String operation) {
		currentRelationshipObject.optJSONObject(String.valueOf(Thread.currentThread().getId())).put("operation",
				operation);
	}

	private String getOperationForRelationship() {
		return currentRelationshipObject.optJSONObject(String.valueOf(Thread.currentThread().getId()))
				.getString("operation");
	}

	/**
	 * Called once per field relationship, at the end of each loop pass in handleFieldRelationship.
	 */
	private void resetCurrentRelationshipObject() {
		currentRelationshipObject.remove(String.valueOf(Thread.currentThread().getId()));
	}

	/**
	 * Finds the association row for an instance of entityID or of any of its child modules. CMDB
	 * entities sit on the INSTANCE_ID and ENTITY_ID side, and other entities on the ASSOCIATED
	 * side. Only the first row is returned.
	 */
	public Row getEntityInstanceAssociationRow(Long instanceID, Long entityID) throws Exception {
		Boolean isCMDBEntity = "cmdb".equals(SDModuleUtil.getModuleDetails(entityID).getCategoryName());
		Column instanceColumn = isCMDBEntity
				? Column.getColumn("EntityInstanceAssociation", "INSTANCE_ID")
				: Column.getColumn("EntityInstanceAssociation", "ASSOCIATED_INSTANCE_ID");
		Column entityColumn = isCMDBEntity
				? Column.getColumn("EntityInstanceAssociation", "ENTITY_ID")
				: Column.getColumn("EntityInstanceAssociation", "ASSOCIATED_ENTITY_ID");
		ArrayList<Long> childEntityIDs = SDModuleUtil.getChildModules(entityID);
		// The module itself is added to its child list, so a row on the module directly also
		// matches.
		childEntityIDs.add(entityID);
		Criteria cri = new Criteria(instanceColumn, instanceID, QueryConstants.EQUAL)
				.and(new Criteria(entityColumn, childEntityIDs.toArray(), QueryConstants.IN));
		DataObject dObj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("EntityInstanceAssociation",
				cri);
		if ((dObj != null) && dObj.containsTable("EntityInstanceAssociation")) {
			return dObj.getFirstRow("EntityInstanceAssociation");
		}
		return null;
	}

	/**
	 * Returns the other side of the association as linked_instance and linked_entity, or null when
	 * the instance has no association.
	 */
	public JSONObject getLinkedInstanceData(Long instanceID, Long entityID) throws Exception {
		Row linkedEntityRow = getEntityInstanceAssociationRow(instanceID, entityID);
		if (linkedEntityRow != null) {
			Boolean isCMDBEntity = "cmdb".equals(SDModuleUtil.getModuleDetails(entityID).getCategoryName());
			String linkedInstanceColumn = isCMDBEntity ? "ASSOCIATED_INSTANCE_ID" : "INSTANCE_ID";
			String linkedEntityColumn = isCMDBEntity ? "ASSOCIATED_ENTITY_ID" : "ENTITY_ID";
			Long linkedInstanceID = linkedEntityRow.getLong(linkedInstanceColumn);
			Long linkedEntityID = linkedEntityRow.getLong(linkedEntityColumn);
			JSONObject linkedInstanceData = new JSONObject();
			linkedInstanceData.put("linked_instance", linkedInstanceID);
			linkedInstanceData.put("linked_entity", linkedEntityID);
			return linkedInstanceData;
		}
		return null;
	}

	public void updateEntityInstanceAssociation(Long instanceID, Long oldEntityID, Long newEntityID) throws Exception {
		Row entityInstanceAssociationRow = getEntityInstanceAssociationRow(instanceID, oldEntityID);
		Boolean isCMDBEntity = "cmdb".equals(SDModuleUtil.getModuleDetails(oldEntityID).getCategoryName());
		// The column that holds this instance's module is ENTITY_ID for CMDB and
		// ASSOCIATED_ENTITY_ID otherwise, matching the side used by
		// getEntityInstanceAssociationRow.
		String linkedEntityColumn = isCMDBEntity ? "ENTITY_ID" : "ASSOCIATED_ENTITY_ID";
		if (entityInstanceAssociationRow != null) {
			Long instanceMappingId = entityInstanceAssociationRow.getLong("INSTANCEMAPPINGID");
			UpdateQuery updateQuery = new UpdateQueryImpl("EntityInstanceAssociation");
			updateQuery.setUpdateColumn(linkedEntityColumn, newEntityID);
			updateQuery.setCriteria(new Criteria(Column.getColumn("EntityInstanceAssociation", "INSTANCEMAPPINGID"),
					instanceMappingId, QueryConstants.EQUAL));
			com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().update(updateQuery);
		}
	}

	/**
	 * Collects, across all helpdesks, the instance and entity on the INSTANCE_ID side associated
	 * with the given instance, keyed by HELPDESKID. A later row for the same helpdesk replaces an
	 * earlier one.
	 */
	public HashMap getLinkedInstanceDataAcrossAllPortal(Long instanceID, Long entityID) throws Exception {
		HashMap map = new HashMap();
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("EntityInstanceAssociation"));
		selectQuery.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "INSTANCEMAPPINGID"));
		selectQuery.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "INSTANCE_ID"));
		selectQuery.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "ENTITY_ID"));
		selectQuery.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "HELPDESKID"));
		Criteria cri = new Criteria(Column.getColumn("EntityInstanceAssociation", "ASSOCIATED_INSTANCE_ID"),
				instanceID, QueryConstants.EQUAL)
						.and(new Criteria(Column.getColumn("EntityInstanceAssociation", "ASSOCIATED_ENTITY_ID"),
								entityID, QueryConstants.EQUAL));
		selectQuery.setCriteria(cri);
		DataObject dObj = MDHSettings.getInstance().getAllHelpdeskData(selectQuery);
		if ((dObj != null) && dObj.containsTable("EntityInstanceAssociation")) {
			Iterator iter = dObj.getRows("EntityInstanceAssociation");
			while ((iter.hasNext())) {
				Row row = (Row) iter.next();
				Long helpdeskId = row.getLong("HELPDESKID");
				Long ciid = row.getLong("INSTANCE_ID");
				Long ciEntityID = row.getLong("ENTITY_ID");
				HashMap<String, Long> data = new HashMap<String, Long>();
				data.put("linked_instance", ciid);
				data.put("linked_entity", ciEntityID);
				map.put(helpdeskId, data);
			}
		}
		return map;
	}

	/**
	 * On merge, moves the child's link to the parent only when the parent has no link of its own.
	 * For example, with parent 5 unlinked and child 9 linked to CI 30, the row with INSTANCE_ID 30
	 * and ASSOCIATED_INSTANCE_ID 9 gets ASSOCIATED_INSTANCE_ID 5.
	 */
	public void updateEntityInstanceAssociationOnMerge(Long parentId, Long childId, Long parentEntityId,
			Long childEntityId) throws Exception {
		Row parentRow = getEntityInstanceAssociationRow(parentId, parentEntityId);
		Row childRow = getEntityInstanceAssociationRow(childId, childEntityId);
		Long parentLinkedCIID = parentRow != null ? parentRow.getLong("INSTANCE_ID") : null;
		Long childLinkedCIID = childRow != null ? childRow.getLong("INSTANCE_ID") : null;
		if ((parentLinkedCIID == null) && (childLinkedCIID != null)) {
			UpdateQuery updateQuery = new UpdateQueryImpl("EntityInstanceAssociation");
			updateQuery.setUpdateColumn("ASSOCIATED_INSTANCE_ID", parentId);
			Criteria cri = new Criteria(Column.getColumn("EntityInstanceAssociation", "INSTANCE_ID"), childLinkedCIID,
					QueryConstants.EQUAL).and(new Criteria(Column.getColumn("EntityInstanceAssociation", "ASSOCIATED_INSTANCE_ID"),
							childId, QueryConstants.EQUAL));
			updateQuery.setCriteria(cri);
			com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().update(updateQuery);
		}
	}

	/**
	 * True only for asset category modules whose module ID differs between the old and current
	 * beans. With no old bean, as on an add, it returns false.
	 */
	private boolean isModifyProductType(SDModule moduleDetail, EntityBeanObject currentBean, EntityBeanObject oldBean)
			throws Exception {
		if ("asset".equals(moduleDetail.getCategoryName())) {
			return oldBean != null
					&& !oldBean.getEntityBeanObject("module").getId()
							.equals(currentBean.getEntityBeanObject("module").getId());
		}
		return false;
	}

}
