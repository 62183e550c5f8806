/*
 * Listens on custom module records before and after the database write. Before a delete it records
 * the module name on the request and removes the module's relationships in bulk deletes of up to
 * 100 ids each. Before an add it fills in the handler, history tables, validator, transformer,
 * listeners and error codes on the new bean, and adds a sub request that creates the module's
 * default operations. After a delete it clears audit history, drops the module's dynamic tables
 * and custom filters and updates backward-compatibility data. After every event it calls the
 * custom widget cleanup, passes status changes on and evicts the module bean from the CM_BEAN
 * cache.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.AssociationUtil;
import com.calvodex.sdpod.v3api.utils.CustomWidgetUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.CMApiBackwardCompatibilityUtil;
import com.calvodex.servicedesk.v3api.utils.DynamicMetaDataUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomModuleListener implements EntityListener
{
	private static final Logger LOGGER = Logger.getLogger(CustomModuleListener.class.getName());
	
	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception
	{
		// For a DELETE request the module name is stored as the transient value module unless the
		// module is HIDDEN. entity_type must match an enum constant once upper-cased, otherwise
		// valueOf throws.
		if (event.request.operation.equals(EntityOperation.DELETE))
		{
			EntityBeanObject entityJSON = event.old_ro_beanobj;
			CustomModuleConstants.CustomEntityType entityType = CustomModuleConstants.CustomEntityType.valueOf(entityJSON.getString("entity_type").toUpperCase());
			if(entityType != CustomModuleConstants.CustomEntityType.HIDDEN)
			{
				event.request.setTransientValue("module", entityJSON.getString("name"));
			}
		}
		if(event.getType().equals(EventType.DELETE)){
			List<Long> modRelIds = AssociationUtil.getInstance().getModRelIdForModule(event.old_ro_beanobj.optLong("id"));
			int size = modRelIds.size();
			// Example: 250 relationship ids give three bulk deletes covering 0-100, 100-200 and
			// 200-250. end is clamped to size so subList stays in range.
			int limit = 100;
			// delete module relationships in batches
			for(int count = 0; count < size; count = count + limit) 
			{
				int end = count + limit;
				if(end > size) {
					end = size;
				}
				List<Long> subList = modRelIds.subList(count, end);
				APIRequest apiRequest = SDPAPIUtil.invokeBulkDelete("module_relationship", subList.toArray(new Long[0]), null,
			                                                     null, false, true, false, null, false);
				// A failed batch stops the delete with 4004.
				if (!SDPAPIUtil.isAPICallSuccessfull(apiRequest)) 
			        {
			            throw new SDPAPIException(4004, "Exception while deleting Association");
			        }
			}
		}
		if(event.getType()==EventType.ADD)
		{
			EntityBeanObject bean = event.new_beanobj;
			String entityName = bean.getString("name");
			// Table names derive from the camel-cased module name. For a helpdesk with a positive
			// id that is not the default one, both history tables get the suffix _ plus that id,
			// so id 7 gives the History_7 and HistoryDiff_7 forms.
			String pkTable = CustomModuleUtil.toCamelCase(entityName);
			String historyTable = pkTable+"History";
			String historyDiffTable = pkTable+"HistoryDiff";
			Long helpDeskId = MDHThreadLocal.getHelpdesk();
			if(helpDeskId!=null && helpDeskId>0 && !MDHSettings.getInstance().isDefaultHelpdesk(helpDeskId)) {
				historyTable = historyTable+"_"+helpDeskId;
				historyDiffTable = historyDiffTable+"_"+helpDeskId;
			}
			CustomModuleConstants.CustomEntityType entityType = CustomModuleConstants.CustomEntityType.valueOf(bean.getString("entity_type").toUpperCase());
			// CONFIGURATION modules share the admin audit tables keyed by ENTITYID; every other
			// type uses its own history tables keyed by INSTANCE_ID.
			if(entityType != CustomModuleConstants.CustomEntityType.CONFIGURATION) {
				bean.put("handler", "InstanceHandler");
				bean.put("history_table", historyTable);
				bean.put("history_diff_table", historyDiffTable);
				bean.put("history_fkcolumn", "INSTANCE_ID");
			}
			else {
				bean.put("handler", "AdminInstanceHandler");
				bean.put("history_table", "AdminAuditHistory");
				bean.put("history_diff_table", "AdminAuditHistoryDiff");
				bean.put("history_fkcolumn", "ENTITYID");
			}
			bean.put("validator", "InstanceValidator");
			// MSP or SCP setups get a separate transformer.
			if(ServiceDeskUtil.isMSPOrSCP())
			{
				bean.put("transformer", "MSPInstanceTransformer");
			}
			else
			{
				bean.put("transformer", "InstanceTransformer");
			}
			// SUB_ENTITY, CONFIGURATION and WEB_TAB modules also get UserAuditListener. Listeners
			// and error codes are stored as JSON-like strings.
			if(entityType == CustomModuleConstants.CustomEntityType.SUB_ENTITY || entityType == CustomModuleConstants.CustomEntityType.CONFIGURATION || entityType == CustomModuleConstants.CustomEntityType.WEB_TAB) {
				bean.put("listeners", "['WorkFlowListener','UserAuditListener']");				
			}
			else {
				bean.put("listeners", "['WorkFlowListener']");
			}
			if(entityType == CustomModuleConstants.CustomEntityType.SUB_ENTITY) {
				bean.put("error_codes", "[{'name':'tuple_properties', 'error_code':22002}]");
			}
			// The default operations go into an ADD sub request on the operations field, built
			// against that field's reference entity.
			JSONArray toAdd = getOperations(entityType);
			Field field = event.getEntity().getFieldByName("operations");
			InputData refEntityData = new InputData(toAdd, field.getRefEntity(), null, event.request.requestPolicy.trackInputKeys);
			APIRequest subReq = event.request.addSubRequest(field, refEntityData, false);
			subReq.operation = EntityOperation.ADD;
		}
	}
	
	/**
	 * Builds the default operation list. Every type gets the five CRUD and list operations, and
	 * every type except SUB_FORM also gets history and metadata. CONFIGURATION adds
	 * mark_as_inactive, mark_as_active and export, and WEB_TAB adds conversations, default
	 * notification content and export. Each type matches at most one of those last two branches,
	 * so the shared export object is added at most once.
	 */
	private static JSONArray getOperations(CustomModuleConstants.CustomEntityType entityType) {
		JSONArray toAdd = new JSONArray();
		toAdd.put(SDModuleUtil.createOperation("add", "post" , true, true, true, null));
		toAdd.put(SDModuleUtil.createOperation("edit", "put", true, true, false, null));
		toAdd.put(SDModuleUtil.createOperation("delete", "delete", true, true, false, null));
		toAdd.put(SDModuleUtil.createOperation("get", "get", true, true, false, null));
		toAdd.put(SDModuleUtil.createOperation("get_list", "get", true, true, true, null));
		if (entityType != CustomModuleConstants.CustomEntityType.SUB_FORM) 
		{
			toAdd.put(SDModuleUtil.createOperation("history", "get", true, true, false, null));
			toAdd.put(SDModuleUtil.createOperation("metadata", "get", true, true, false, null));
		}
		JSONObject exportOperation = SDModuleUtil.createOperation("export", "get", false, true, true, "[{\"name\":\"input_data\",\"type\":\"JSONObject\",\"template\":\"export_info\"}]");
		if(entityType == CustomModuleConstants.CustomEntityType.CONFIGURATION)
		{
			toAdd.put(SDModuleUtil.createOperation("mark_as_inactive", "delete", true, true, false, null));
			toAdd.put(SDModuleUtil.createOperation("mark_as_active", "put", true, true, false, null));
			toAdd.put(exportOperation);
		}
		if(entityType == CustomModuleConstants.CustomEntityType.WEB_TAB)
		{
			toAdd.put(SDModuleUtil.createOperation("conversations", "get", false, true, false, null));
			toAdd.put(SDModuleUtil.createOperation("get_default_notification_content", "get", false, true, false, null));
			toAdd.put(exportOperation);			
		}
		return toAdd;
	}
	
	
	@Override
	public void afterDBEvent(EntityEvent event) throws Exception
	{
		if(event.getType()==EventType.DELETE)
		{
			// Audit history rows for this module name are removed first, before its tables and
			// custom filters.
			Criteria crit = new Criteria(Column.getColumn("AdminAuditHistory", "MODULE"), event.old_ro_beanobj.getString("name"), QueryConstants.EQUAL);
			DataAccessUtil.getInstance().delete(crit);
			EntityBeanObject bean = event.old_ro_beanobj;
			// categoryConfigBean must already be on the request as a transient value. It names the
			// current main table and multi-select table that are dropped below.
			EntityBeanObject configBean = (EntityBeanObject)event.request.getTransientValue("categoryConfigBean");
			String pkTable = configBean.optString("current_table");
			String udfMultiSelect = configBean.optString("current_multiselect_table");
			String historyTable = bean.getString("history_table");
			String historyDiffTable = bean.getString("history_diff_table");
			CustomModuleConstants.CustomEntityType entityType = CustomModuleConstants.CustomEntityType.valueOf(bean.getString("entity_type").toUpperCase());
			// History tables are dropped only for non-CONFIGURATION modules, because CONFIGURATION
			// modules use the shared admin audit tables.
			if(entityType != CustomModuleConstants.CustomEntityType.CONFIGURATION) {
				DynamicMetaDataUtil.dropTable(historyDiffTable);
				DynamicMetaDataUtil.dropTable(historyTable);
			}
			DynamicMetaDataUtil.dropTable(udfMultiSelect);
			DynamicMetaDataUtil.dropTable(pkTable);
			DeleteQuery deletequery = new DeleteQueryImpl("CustomFilterDetails");
			deletequery.setCriteria(new Criteria(new Column("CustomFilterDetails", "FILTERMODULE"),
								event.old_ro_beanobj.getString("name"), QueryConstants.EQUAL));
			DataAccessUtil.getInstance().delete(deletequery);
			
		}
		
		if(EventType.DELETE ==event.getType())
		{
			CMApiBackwardCompatibilityUtil.updateBackwardCompatibilityInDB(event.old_ro_beanobj.getString("name"));
		}
		try
		{
			// Runs for every event type. Failures are printed and swallowed so the steps after it
			// still run.
			CustomWidgetUtil.getInstance().handleCustomModuleDeletion(event);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		// Only an update whose differing values include status is passed on to AssociationUtil.
		if(EntityOperation.UPDATE.equals(event.request.operation) && event.differingValues.containsKey("status")) {
			AssociationUtil.getInstance().handleStatusUpdate(event.new_beanobj);
		}
		// The cache key is the bean's id, taken from the old bean for a delete and from the new
		// bean otherwise.
		EntityBeanObject bean = event.getType() == EventType.DELETE ? event.old_ro_beanobj : event.new_beanobj;
		CacheUtil.removeFromLRUCache("CM_BEAN", bean.getId());
	}
	
	
}
