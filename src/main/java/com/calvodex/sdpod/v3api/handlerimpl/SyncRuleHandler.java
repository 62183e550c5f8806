/*
 * Specializes the admin entity handler for data sync rules. Adding a rule sets its INDEX to one
 * past the highest INDEX among rules of the same source module. The custom run_through_filter and
 * reorder operations are handled here, and any other operation goes to the parent handler.
 * Allowed-value lookups for the source_module, sub_module and destination_module fields get extra
 * criteria on EntityDefinition. History lists leave out field relationship and field mapping audit
 * entries, and internal calls skip the license check.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.SyncRule;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.DataSyncUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SyncRuleHandler extends AdminEntityHandler 
{
	public SyncRuleHandler(Entity entity) 
	{
		super(entity);
	}
	
	@Override
	public Criteria getHistoryFilterCriteria(ListInfo input, Long entityId, NavigationInfo navigationInfo) throws Exception 
	{
		Criteria baseCri = super.getHistoryFilterCriteria(input, entityId, navigationInfo);
		
		// exclude field relationship / field mapping operations
		Criteria moduleCri = new Criteria(Column.getColumn("AdminAuditHistory", "OPERATION"), 
				new String[] { "field_relationship_add", "field_relationship_delete", "field_mapping_add", "field_mapping_delete" },
				QueryConstants.NOT_IN);
		
		// Merging keeps whatever the parent filters on and adds the NOT_IN exclusion on OPERATION.
		return SDPAPIUtil.mergeCriteria(baseCri, moduleCri);
	}
	
	@Override
	protected String getPrimaryFieldValue(Entity entityObj, DataObject dataObject, List<FieldDiff> historyDiffValues) throws Exception
	{
		// Only entity names containing sync_rule get a primary field value from the parent; any
		// other entity gets an empty string.
		if (entityObj.getName().contains("sync_rule")) 
		{
			return super.getPrimaryFieldValue(entityObj, dataObject, historyDiffValues);
		}
		return "";
	}
	
	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception
	{
		DataObject dataObject = super.convertToDO(apiRequest);
		// Only ADD assigns a priority; for every other operation the parent's DataObject is
		// returned unchanged.
		if(EntityOperation.ADD.equals(apiRequest.operation))
		{
			SyncRule inputData = (SyncRule) apiRequest.inputData.getCurrentBeanObject();
			Long srcModuleId = inputData.getSourceModuleID();
			// fetch row
			Row newAddRow = dataObject.getFirstRow("DataSync");
			// get source module's max priority
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DataSync"));
			Column maxPriorityColumn = Column.getColumn("DataSync", "INDEX");
			// DATASYNC_ID and INDEX are both selected as MAX aggregates over rules of the same
			// source module, so the first row holds the highest values among them.
			selectQuery.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("DataSync", "DATASYNC_ID")));
			selectQuery.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(maxPriorityColumn));
			selectQuery.setCriteria(new Criteria(Column.getColumn("DataSync", "SOURCE_ENTITY_ID"), srcModuleId, QueryConstants.EQUAL));
			DataObject syncRuleDO = DataAccessUtil.getInstance().get(selectQuery);
			Long currMaxpriority=null;
			// When the query returns nothing, currMaxpriority stays null and INDEX is left as the
			// parent conversion set it. Example: existing rules with INDEX 1, 2 and 3 give 3 + 1 =
			// 4 for the new rule.
			if(!syncRuleDO.isEmpty())
			{
				Row row = syncRuleDO.getFirstRow("DataSync");
				// + 1 to get next available priority
				currMaxpriority = (row.getLong("INDEX")) + 1l;
			}
			if (currMaxpriority != null) 
			{
				newAddRow.set("INDEX", currMaxpriority);
			}
			// The row is written back into the DataObject even when INDEX was not changed.
			dataObject.updateRow(newAddRow);
		}
		return dataObject;
	}
	
    /**
     * Routes by convenience operation name. run_through_filter (ADD only) queues a job, reorder
     * applies the posted ordering, and every other name falls through to the parent handler.
     */
    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
	String operationName = apiRequest.convenienceOperationName;
	EntityOperation operation = apiRequest.operation;
	
	if ("run_through_filter".equalsIgnoreCase(operationName)) 
	{
	    if (EntityOperation.ADD == operation) 
	    {
		InputData inputdata = apiRequest.inputData;
		Long ruleID = inputdata.getEntityId();
		// A rule that is already running is rejected before any other check, so no second job is
		// queued for it.
		if (DataSyncUtil.getInstance().isSyncRuleRunning(ruleID)) 
		{
		    throw new SDPAPIException("sdp.admin.cmdb.datasync.syncjob.error", 4001);
		}

		// The map is keyed by rule id, and each value maps property names such as is_enabled to
		// numbers; an id missing from it is reported as an invalid id.
		HashMap<Long, HashMap<String, Long>> syncRulesData = DataSyncUtil.getInstance().getAllSyncRuleData();
		if (!syncRulesData.containsKey(ruleID)) 
		{
		    throw new SDPAPIException(4001, "id");
		}
		// A disabled rule, with is_enabled 0, cannot be run.
		if (syncRulesData.get(ruleID).get("is_enabled") == 0l) 
		{
		    throw new SDPAPIException("sdp.admin.sync.rule.not.enabled", 4001, "is_enabled");
		}
		// The job is queued for the requesting user. The response carries only an empty message
		// set, not the job's outcome.
		DataSyncUtil.getInstance().addJobForRunThroughFilter(apiRequest.userId, ruleID, 1);

		EntityOrRelationshipResponse tempER = new EntityOrRelationshipResponse(apiRequest.convenienceOperationName);
		EntityMessages em = new EntityMessages();
		tempER.addMessages(em);
		return new APIResult(tempER);
	    }
	    else
	    {
		// Any HTTP operation other than ADD on run_through_filter is refused with 4020.
		throw new SDPAPIException(4020, "run_through_filter");
	    }
	}
	if ("reorder".equals(operationName))
	{
	    // A missing body and a body without the reorder key both give 4012, each naming the
	    // missing piece.
	    if (apiRequest.inputData == null)
		throw new SDPAPIException("apicodes.4012", 4012, "input_data");
	    if (!apiRequest.inputData.getInputJSON().has("reorder")) 
	    {
		throw new SDPAPIException("apicodes.4012", 4012, "reorder");
	    }
	    // The reorder object is passed as it stands to DataSyncUtil, which applies it; nothing is
	    // checked here beyond its presence.
	    DataSyncUtil.getInstance().applyReorder(apiRequest.inputData.getInputJSON().getJSONObject("reorder"));

	    EntityOrRelationshipResponse tempER = new EntityOrRelationshipResponse(apiRequest.convenienceOperationName);
	    EntityMessages em = new EntityMessages();
	    tempER.addMessages(em);
	    return new APIResult(tempER);
	}
	
	return super.handleOperation(apiRequest);
    }
    
    /**
     * Resolves the entity a rule refers to: the sub module when it carries an id or a name,
     * otherwise the source module. A name is looked up directly, and an id is first mapped to an
     * entity name through SDModuleUtil. A null bean falls back to the parent.
     */
    @Override
	public Entity getRefferedEntity(EntityBeanObject beanObj) 
	{
	    if (beanObj == null) 
	    {
		return super.getRefferedEntity(beanObj);
	    }
	    SyncRule syncObj = (SyncRule) beanObj;
	    EntityBeanObject subModule = syncObj.getSubModule();
	    EntityBeanObject module = null;
	    if(subModule != null && (subModule.has("id") ||  subModule.has("name")))
	    {
	    	module = subModule;
	    }
	    else
	    {
	    	module = syncObj.getSourceModule();
	    }
		if (module.has("name")) 
		{
			return Entity.getByName(module.getString("name"));
		}
		return Entity.getByName(SDModuleUtil.getEntityName(module.getLong("id")));
	}
    

	/**
	 * Narrows the allowed values offered for the three module reference fields. Any other field
	 * gets no extra criteria, so baseCrit is returned as it was.
	 */
	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id,
			Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins,
			APIRequest apiRequest) throws Exception {

		Criteria cri = null;
		Long parentID = null;
		if(apiRequest.navigationInfo!=null)
		{
			parentID = apiRequest.navigationInfo.getParentId();
		}
		
		// compute parent id using grandparentInfo in case of nested navigation.
		if (parentID == null && apiRequest.navigationInfo != null
				&& apiRequest.navigationInfo.getGrandParentInfo() != null) {
			parentID = apiRequest.navigationInfo.getGrandParentInfo().getParentId();
		}
		
		if ("source_module".equals(referringField.getName())) {
			cri = getCriteriaForSourceModule();
		} else if ("sub_module".equals(referringField.getName())) {
			cri = getCriteriaForSubModule(apiRequest);
		} else if ("destination_module".equals(referringField.getName())) {
			cri = getCriteriaForDestinationModule(apiRequest);
		}
		
		// The extra criteria is ANDed onto baseCrit when both exist. If only one exists, that one
		// is returned, and with neither the result is null.
		if (baseCrit != null && cri != null) {
			baseCrit = baseCrit.and(cri);
		} else if (baseCrit == null && cri != null) {
			baseCrit = cri;
		}
		return baseCrit;
	}

	
	/**
	 * For GET the source module comes from the request's filter and must map to a base-entity
	 * category, else 4012 (no filter) or 4001 (no category). For other operations the category
	 * comes from the source module in the input bean. Sub modules are then limited to
	 * EntityDefinition rows in that category.
	 */
	protected Criteria getCriteriaForSubModule(APIRequest apiRequest) throws Exception {
		Long categoryId = null;
		if (apiRequest.operation == EntityOperation.GET) {
		    Long sourceModuleID = DataSyncUtil.getInstance().getFilterID(apiRequest);
		    if (sourceModuleID == null) {
			throw new SDPAPIException("apicodes.4012", 4012, "filter_by");
		    }
		    categoryId = DataSyncUtil.getInstance().getCategoryIDForBaseEntity(sourceModuleID);
		    if (categoryId == null) {
			throw new SDPAPIException("apicodes.4001", 4001, "filter_by");
		    }
		}
		else {
			SyncRule syncRule = (SyncRule) apiRequest.inputData.getCurrentBeanObject();
			categoryId = SDModuleUtil.getModuleDetails(syncRule.getSourceModuleID()).getCategoryId();
		}
		return new Criteria(Column.getColumn("EntityDefinition", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL);
	}
	
	/**
	 * Returns null, meaning no extra restriction, for non-GET requests and for GET requests
	 * without a filter.
	 */
	protected Criteria getCriteriaForDestinationModule(APIRequest apiRequest) throws Exception {
		Long sourceModuleID = null;
		if (apiRequest.operation == EntityOperation.GET) {
			sourceModuleID = DataSyncUtil.getInstance().getFilterID(apiRequest);
			if (sourceModuleID == null) {
				return null;
			}
			
			Long categoryId = DataSyncUtil.getInstance().getCategoryIDForBaseEntity(sourceModuleID);
		    // A source that has a base-entity category is rejected here. Otherwise destinations
		    // it already has a rule into are left out.
		    if(categoryId!=null) {
			throw new SDPAPIException("apicodes.4001", 4001, "filter_by");
		    }
		    else {
	        	ArrayList<Long> destinationModuleIDs = DataSyncUtil.getInstance().getAssociatedDestinationModuleIDs(sourceModuleID);
	            // Example: if the source already has rules into modules 10 and 12, those two
	            // ENTITY_IDs are excluded; an empty list adds no criteria.
	            if(destinationModuleIDs.size()!=0)
	            {
	          	  return new Criteria(Column.getColumn("EntityDefinition", "ENTITY_ID"), destinationModuleIDs.toArray(), QueryConstants.NOT_IN);
	            }
		    }
		}
		return null;
	}
	
	/**
	 * Source modules are limited to entities whose API_NAME is in DataSyncUtil's allowed list.
	 */
	protected Criteria getCriteriaForSourceModule() throws Exception {
		return new Criteria(Column.getColumn("EntityDefinition", "API_NAME"), DataSyncUtil.getInstance().getAllowedEntites().toArray() , QueryConstants.IN);
	}
	
	@Override
	public boolean isApiAllowedForCurrentLicense(APIRequest apiRequest) 
	{
		// Internal calls are allowed whatever the license; only external calls go through the
		// parent's license check.
		if(apiRequest.isInternalCall()) {
			return true;
		}
	    return super.isApiAllowedForCurrentLicense(apiRequest);
	}
}
