/*
 * Migrates CMDB CI types into asset product types as a scheduled task, run for each IT helpdesk
 * under the System user. For every pending migration config it mirrors the source CI type, or its
 * whole subtree, as product types; creates or reuses matching asset-category fields and picklist
 * options; attaches them; and creates an asset-to-CI and a CI-to-asset sync rule per pair,
 * recording each pair in CMDBModifyCiType. After all configs, those rows drive moving existing
 * assets into the new product types and then starting the CI-to-asset sync run-through. Each of
 * these steps flags its rows, so a later run picks up only rows not yet done. Progress is
 * published through a global config status, system logs and bell notifications.
 */
package com.calvodex.servicedesk.asset.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.DataSyncUtil;
import com.calvodex.servicedesk.asset.util.ScanUtil;
import com.calvodex.servicedesk.notification.plugin.NotificationActionInvoker;
import com.calvodex.servicedesk.notification.util.NotificationOperationHandler;
import com.calvodex.servicedesk.utils.CustomModuleCategoryUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps no instance state beyond the static logger, so per-run data travels through method
 * parameters and through the CMDBMigrationConfig and CMDBModifyCiType tables.
 */
public class CMDBPostMigrationSchedule implements Task
{
    private static final Logger LOGGER = Logger.getLogger(CMDBPostMigrationSchedule.class.getName());
    /**
     * Runs the migration for every IT helpdesk in turn, moving the status value from inprogress to
     * success, or to failed on any exception. The try wraps the whole helpdesk loop, so a failure
     * in one helpdesk also skips every helpdesk after it.
     */
    public void executeTask(TaskContext context) throws TaskExecutionException
    {
        // The caller's helpdesk and user are saved because the loop overwrites both thread-locals;
        // the finally block puts them back on success and on failure.
        Long currentHelpdeskID = MDHThreadLocal.getHelpdesk();
        Long currentUserID = MDHThreadLocal.getUserId();
        try 
        {
            // Scheduled work is done as the System user, who then starts the queued sync rule runs.
            MDHThreadLocal.setUserId(ServiceDeskUtil.getInstance().getSystemUser());
            // Each helpdesk is made current in the thread-local before the IT check and before
            // every call made for it, so the queries and API calls below run in that helpdesk's
            // context.
            for (Entry<Long, String> entry : MDHSettings.getInstance().getHelpdeskDetails().entrySet()) 
            {
                MDHThreadLocal.setHelpdeskId(entry.getKey());
                if (MDHSettings.getInstance().isITHelpdesk()) 
                {
                    // The recipient of the bell notifications is the CONFIGED_BY user of one
                    // migration config row; it is null when no config rows exist.
                    Long configedBy = getConfigedBy();
                    Long logId = ErrorLogUtil.getInstance().populateSystemLogRetID("Schedule", "CMDBPostMigrationSchedule", "CMDBPostMigrationSchedule schedule is initiated", null,
                            2, 2, configedBy);
                    sendBellNotification(logId, "cmdb-post-migration-started", configedBy);
                    // The status is set to inprogress only after the start log and notification
                    // are written; success is written only when schedule returns without throwing.
                    GlobalConfigUtil.getInstance().updateGlobalConfigValue("CMDB_POST_MIGRATION_SCHEDULE_STATUS", "CMDB", "inprogress");
                    schedule();
                    logId = ErrorLogUtil.getInstance().populateSystemLogRetID("Schedule", "CMDBPostMigrationSchedule", "CMDBPostMigrationSchedule schedule is completed", null,
                            2, 2, configedBy);
                    sendBellNotification(logId, "cmdb-post-migration-completed", configedBy);
                    GlobalConfigUtil.getInstance().updateGlobalConfigValue("CMDB_POST_MIGRATION_SCHEDULE_STATUS", "CMDB", "success");
                }
            }
        } 
        catch(Exception e)
        {
            // Builds a failure log from the exception message plus every stack frame, one per
            // line, then notifies and sets the status to failed. Any error inside this block is
            // swallowed so that the original exception is still the one rethrown.
            try
            {
                Long configedBy = getConfigedBy();
                StringBuilder message = new StringBuilder("CMDB Post Migration Schedule is failed\n");
                message.append("at ").append(e.getMessage()).append("\n");
                StackTraceElement[] stackTraceElements = e.getStackTrace();
                for (StackTraceElement stackTraceElement : stackTraceElements) 
                {
                    message.append("\t").append(stackTraceElement.toString()).append("\n");
                }
                Long logId = ErrorLogUtil.getInstance().populateSystemLogRetID("Schedule", "CMDBPostMigrationSchedule", message.toString(), null,
                        1, 1);
                sendBellNotification(logId,"cmdb-post-migration-failed", configedBy);
                GlobalConfigUtil.getInstance().updateGlobalConfigValue("CMDB_POST_MIGRATION_SCHEDULE_STATUS", "CMDB", "failed");
            }
            catch (Exception e2) {}
            e.printStackTrace();
            // Rethrown unchecked so the task engine sees the run fail; the finally block still
            // restores the saved thread-local context first.
            throw new RuntimeException(e);
        } finally {
            MDHThreadLocal.setHelpdeskId(currentHelpdeskID);
            MDHThreadLocal.setUserId(currentUserID);
        }
    }

    /**
     * Does nothing, so a run in progress continues until it finishes or throws.
     */
    @Override
    public void stopTask() throws TaskExecutionException {}
    
    /**
     * Processes every pending config, then performs the follow-up steps that depend on all of
     * them. A config is marked completed only after its fields, sync rules and CMDBModifyCiType
     * rows are stored. A failure therefore leaves that config pending for the next run, while
     * configs finished earlier stay completed.
     */
    private void schedule() throws Exception 
    {
        LOGGER.log(Level.INFO, "CMDB Post Migration Schedule Started");
        SelectQuery sql = new SelectQueryImpl(Table.getTable("CMDBMigrationConfig"));
        sql.addSelectColumn(Column.getColumn("CMDBMigrationConfig", "*"));
        sql.addSelectColumn(Column.getColumn("CMDBConfigAttributes", "*"));
        sql.addJoin(new Join("CMDBMigrationConfig","CMDBConfigAttributes",new String[]{"CONFIG_ID"},new String[]{"CONFIG_ID"},Join.LEFT_JOIN));
        sql.addSortColumn(new SortColumn(Column.getColumn("CMDBConfigAttributes", "CONFIG_ID"), true));
        // Only configs whose STATUS is false are pending; markCMDBConfigAsCompleted sets it to
        // true, so a later run does not process the same config twice.
        sql.setCriteria(new Criteria(Column.getColumn("CMDBMigrationConfig", "STATUS"), false, QueryConstants.EQUAL));
        DataObject dataObject = DataAccessUtil.getInstance().get(sql);
        // Only the CMDBMigrationConfig rows are walked here; each config's attribute list is read
        // again by populateCiTypeToFieldMapBasedOnConfig when it is needed.
        Iterator iterator = dataObject.getRows("CMDBMigrationConfig");
        while(iterator.hasNext())
        {
            Row currRow = (Row) iterator.next();
            Long configId = currRow.getLong("CONFIG_ID");
            Long sourceCITypeID = currRow.getLong("SOURCE_CITYPE_ID"); 
            Long productTypeID = currRow.getLong("TARGET_PRODUCT_TYPE");
            Boolean copyWholeHierarchy = currRow.getBoolean("COPY_WHOLE_HIERARCHY");
            // Per-config state filled by the branch below and read by field creation and sync-rule
            // creation: CI type to product type, CI type to the fields to copy, and a list of
            // created field table and column pairs.
            HashMap<Long,Long> ciTypeIDToProductTypeID = new HashMap();
            HashMap<Long, List<Field>> ciTypeToFieldsList = new HashMap();
            List<String[]> tableColumnNames = new ArrayList();	//[table name, column name]
            try 
            { 
                LOGGER.log(Level.INFO, "CMDB Post Migration Schedule Started for configId : " + configId);
                // In the whole-hierarchy branch only the descendants of the source CI type get
                // entries; the source CI type itself is not mapped, so no fields or sync rules are
                // made for it in this branch.
                if(copyWholeHierarchy)
                {
                    LOGGER.log(Level.INFO, "Creating Product type in hierarchy equal to CI Type");
                    createProductTypeWithSameHierarchy(sourceCITypeID,productTypeID,ciTypeIDToProductTypeID,ciTypeToFieldsList);
                }
                else
                {
                    // Without the hierarchy copy the source CI type maps straight to the
                    // configured target product type, and only the config's listed dynamic fields
                    // are copied.
                    ciTypeIDToProductTypeID.put(sourceCITypeID,productTypeID);
                    populateCiTypeToFieldMapBasedOnConfig(configId,sourceCITypeID,ciTypeToFieldsList);
                }
                
                // Create the CI type fields in the asset category and add them to the product types
                HashMap<String, String> fieldMapping = createFieldsAndUpdateFieldsForProductType(ciTypeIDToProductTypeID,ciTypeToFieldsList,tableColumnNames);
                
                // Collects one CMDBModifyCiType row per CI type and product type pair, so that all
                // of a config's rows are inserted in a single add after the loop.
                DataObject modifyProductTypeDataObject = ResourcesUtil.getInstance().constructDataObject();
                for (Entry<Long, Long> entry : ciTypeIDToProductTypeID.entrySet()) 
                {
                    Long ciTypeID = entry.getKey();
                    Long equivalentProductTypeID = entry.getValue();
                    createSyncRuleForCITypeAndProductType(equivalentProductTypeID,ciTypeID,ciTypeToFieldsList.get(ciTypeID),fieldMapping,modifyProductTypeDataObject,copyWholeHierarchy);
                }
                ResourcesUtil.getInstance().add(modifyProductTypeDataObject); 
                // Runs after the rows are stored, so a completed config always has its
                // CMDBModifyCiType rows for modifyProductType and scheduleReverseSyncRules to use.
                markCMDBConfigAsCompleted(configId);
                LOGGER.log(Level.INFO, "CMDB Post Migration Schedule Completed for configId : " + configId);
            } 
            catch(Exception exception) 
            {
                LOGGER.log(Level.SEVERE, "Error while processing configId : " + configId);
                exception.printStackTrace();
                // Rethrowing stops the loop, so later configs remain pending and the follow-up
                // steps below are not reached in this run.
                throw exception;
            }
        }
        // Order matters: assets are moved into the new product types before the CI-to-asset
        // run-throughs start, and the completion flag is set only after both steps succeed.
        modifyProductType();
        scheduleReverseSyncRules();
        updateGlobalConfiguration();
        ScanUtil.getInstance().implyCIDiscoveryRule();
        LOGGER.log(Level.INFO, "CMDB Post Migration Schedule Completed");    
    }
    
    /**
     * Limits the query to a single config row with no sort, so the user returned comes from
     * whichever row the database yields first. It returns null when the table is empty.
     */
    private Long getConfigedBy() throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("CMDBMigrationConfig"));
        sql.addSelectColumn(Column.getColumn("CMDBMigrationConfig", "CONFIG_ID"));
        sql.addSelectColumn(Column.getColumn("CMDBMigrationConfig", "CONFIGED_BY"));
        Range range=new Range(0, 1);
        sql.setRange(range);
        DataObject dataObject = DataAccessUtil.getInstance().get(sql);
        if(dataObject.isEmpty())
        {
            return null;
        }
        return dataObject.getFirstRow("CMDBMigrationConfig").getLong("CONFIGED_BY");
    }
    
    /**
     * This method will create Product type which are equal to CI Type's hierarchy
     * @param sourceCITypeID
     * @param productTypeID
     * @param ciTypeIDToProductTypeID
     * @throws Exception 
     */
    private void createProductTypeWithSameHierarchy(Long sourceCITypeID, Long productTypeID, HashMap<Long, Long> ciTypeIDToProductTypeID, HashMap<Long, List<Field>> ciTypeToFieldsList) throws Exception 
    {
        // Matches cmdb-category modules whose parent entity resolves to the given CI type id,
        // which gives only the direct children; deeper levels are reached through the recursion
        // below.
        Predicate<SDModule> directChildrenOfCITypepredicate = m-> sourceCITypeID.equals(m.getParentEntityName() != null ? SDModuleUtil.getEntityID(m.getParentEntityName()): null) && "cmdb".equals(m.getCategoryName());
        List<SDModule> directChildrenOfCIType = SDModuleUtil.getAllModuleListByPredicate(directChildrenOfCITypepredicate);
        for(SDModule child : directChildrenOfCIType)
        {
            // A child CI type named Cisco IP Phone is not created again. It is pointed at the
            // existing asset module of that name, and it gets no entry in either map, so no fields
            // or sync rules are made for it.
            boolean isCISCOIPPhone =  "Cisco IP Phone".equals(child.getDisplayValue());
            Long newProductTypeID = null;
            if(isCISCOIPPhone)
            {
                Predicate<SDModule> ciscoIPPhonePredicate = m-> "Cisco IP Phone".equals(m.getDisplayValue()) && "asset".equals(m.getCategoryName());
                // Takes the first asset-category module with that display name; if none exists,
                // get(0) throws and the whole config fails.
                SDModule ciscoIPPhone = SDModuleUtil.getAllModuleListByPredicate(ciscoIPPhonePredicate).get(0);
                newProductTypeID = ciscoIPPhone.getId();
            }
            else
            {
                // Creates the product type under the product type mirroring the parent CI type, or
                // reuses an existing one, and records its id together with the child's
                // CMDB-category fields.
                JSONObject responseJSON = createProductType(productTypeID, child);
                newProductTypeID = responseJSON.getLong("id");
                ciTypeIDToProductTypeID.put(child.getId(),newProductTypeID);
                List<Field> additionalFields = getCMDBFieldsForCIType(child.getId());
                ciTypeToFieldsList.put(child.getId(),additionalFields);
            }
            // Depth-first recursion with the child as the new source and its product type as the
            // new parent. For example, CI type A with child B and grandchild C gives product type
            // B under the target, then C under B.
            createProductTypeWithSameHierarchy(child.getId(),newProductTypeID,ciTypeIDToProductTypeID,ciTypeToFieldsList);
        }
    }
    
    // Returns an existing product type with the CI type's display name under the parent, otherwise creates one.
    private JSONObject createProductType(Long parentProductTypeId, SDModule ciTypeData) throws Exception
    {
        // The new product type takes its asset category and asset type from the parent product
        // type's ComponentType row; if that row is missing, getFirstRow returns null and the next
        // line throws.
        Row parentComponentTypeRow = DataAccessUtil.getInstance().get("ComponentType", new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"), parentProductTypeId, QueryConstants.EQUAL)).getFirstRow("ComponentType");//NO I18N
        Long assetCategoryId = parentComponentTypeRow.getLong("RESOURCECATEGORYID");//NO I18N
        Long assetTypeId = parentComponentTypeRow.getLong("RESOURCETYPEID");//NO I18N
        
        SDModule parentProductType = SDModuleUtil.getModuleDetails(parentProductTypeId);
        Long iconId = parentProductType.getIcon();
        JSONObject iconObj = iconId != null? new JSONObject().put("id", iconId) : null;//NO I18N
        
        // Replaces the first five characters, the length of the cmdb_ prefix, with custom_asset_,
        // whatever they are. For example, cmdb_router becomes custom_asset_router.
        String apiName = new StringBuilder(ciTypeData.getName()).replace(0, "cmdb_".length(), "custom_asset_").toString();//NO I18N
        String apiPluralName = new StringBuilder(ciTypeData.getApiPluralName()).replace(0, "cmdb_".length(), "custom_asset_").toString();//NO I18N
        // Equal singular and plural API names get an s appended to the plural, for example
        // custom_asset_sheep and custom_asset_sheeps.
        if(apiName.equals(apiPluralName)){
            apiPluralName = apiPluralName+"s";
        }
        
      // to avoid unique constraint violation as they are system created module
        Set<String> newProductTypes = new HashSet<>(Arrays.asList("Computer", "Laptop", "Mobile Device", "Desktop", "Laptop", "2in1tablet", "Virtual Host", "Virtual Machine","Cisco IP Phone"));//NO I18N

        String displaySingularName = ciTypeData.getDisplayValue();
        String displayPluralName = ciTypeData.getDisplayPluralName();
      // Reuse a product type under the parent that has the same display name as the CI type
        Predicate<SDModule> productTypeSearchPredict = m-> parentProductTypeId.equals(m.getParentEntityName() != null ? SDModuleUtil.getEntityID(m.getParentEntityName()) : null) && "asset".equals(m.getCategoryName()) && ciTypeData.getDisplayValue().equals(m.getDisplayValue());//NO I18N
        List<SDModule> searchedProductTypes  = SDModuleUtil.getAllModuleListByPredicate(productTypeSearchPredict);
        // An existing product type under the same parent with the same display name is returned as
        // a JSON object holding only its id, so the caller reads the id the same way as for a
        // newly created one.
        if(searchedProductTypes != null && !searchedProductTypes.isEmpty()){
            Long productTypeID = searchedProductTypes.get(0).getId();
            return new JSONObject().put("id", productTypeID);//No I18N
        }
        if(newProductTypes.contains(displaySingularName)){
            displaySingularName +=  System.currentTimeMillis();
            displayPluralName += System.currentTimeMillis();
        }
        
        JSONObject assetModule = new JSONObject();
        assetModule.put("display_name", displaySingularName);//No I18N
        assetModule.put("display_plural_name", displayPluralName);//No I18N
        assetModule.put("name", apiName);//No I18N
        assetModule.put("api_plural_name", apiPluralName);//No I18N
        assetModule.put("parent_product_visibility", true);//No I18N
        assetModule.put("parent", new JSONObject().put("id", parentProductTypeId));//No I18N
        assetModule.put("asset_category", new JSONObject().put("id", assetCategoryId));//No I18N
        assetModule.put("asset_type", new JSONObject().put("id", assetTypeId));//No I18N
        assetModule.put("icon", iconObj);//No I18N
        LOGGER.log(Level.INFO, "Creating Product Type : " + displaySingularName);
        // Creates the product type through the asset_modules add API as the current user, taking
        // the id of the new module from the response data.
        APIRequest apiRequest = SDPAPIUtil.invokeAddAPI("asset_module", "/asset_modules", assetModule,  ServiceDeskUtil.getInstance().getUserId(), true, true, false, false, null, false, false);//No I18N
        if(SDPAPIUtil.isAPICallSuccessfull(apiRequest))
        {
            LOGGER.log(Level.INFO, "Product Type Created : " + displaySingularName);
            return (JSONObject) apiRequest.result.er.getData();
        }
        else
        {
            // On failure the first error message from the API response becomes the exception text,
            // after the full result JSON is logged.
            String message = apiRequest.er.getMessages().get(0).getMessagesJSON(null, false).optJSONArray("messages").getJSONObject(0).getString("message");//No I18N
            LOGGER.log(Level.SEVERE, "Error while creating Product Type : " + displaySingularName);
            LOGGER.log(Level.SEVERE, apiRequest.er.getResultJSON(EntityOperation.ADD).toString());
            throw new Exception(message);
        }
    }
    
    /**
     * Returns the fields mapped to the CI type in EntityFieldMapping whose column alias belongs to
     * the cmdb category, resolved by API name on the CI type entity. Names that do not resolve are
     * skipped, and no matches gives an empty list.
     */
    private List<Field> getCMDBFieldsForCIType(Long ciTypeId) throws Exception 
    {
        Entity ciTypeEntity = Entity.getByName(SDModuleUtil.getEntityName(ciTypeId));
        
        SelectQuery sql = new SelectQueryImpl(Table.getTable("EntityFieldMapping"));
        sql.addSelectColumn(Column.getColumn("EntityFieldMapping", "*"));
        sql.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
        // The inner join keeps only mappings that have a ColumnAliases row, whose CATEGORY_ID and
        // API_NAME the criteria and the loop need.
        sql.addJoin(new Join("EntityFieldMapping","ColumnAliases",new String[]{"FIELD_ID"},new String[]{"COLUMNALIASESID"},Join.INNER_JOIN));
        Criteria criteria = new Criteria(Column.getColumn("EntityFieldMapping", "ENTITY_ID"), ciTypeId, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("ColumnAliases", "CATEGORY_ID"), CustomModuleCategoryUtil.getEntityCategoryID("cmdb"), QueryConstants.EQUAL));
        sql.setCriteria(criteria);
        List<Field> cmdbFields = new ArrayList();
        DataObject dataObject = DataAccessUtil.getInstance().get(sql);
        dataObject.getRowsAsStream("ColumnAliases").forEach(row -> {
            String fieldName = row.getString("API_NAME");
            Field field = EntityFields.getFieldByName(ciTypeEntity, fieldName);
            if(field != null)
            {
                cmdbFields.add(field);
            }
        });
        
        return cmdbFields;
    }

    /**
     * Builds the field list for a single configured CI type from the config's attribute names. The
     * list is stored even when empty, so later steps always find a list for the mapped CI type.
     */
    private void populateCiTypeToFieldMapBasedOnConfig(Long configId, Long sourceCITypeID, HashMap<Long, List<Field>> ciTypeToFieldList) throws Exception
    {
        SDModule moduleDetail = SDModuleUtil.getModuleDetails(sourceCITypeID);
        Entity entity = Entity.getByName(moduleDetail.getName());
        
        SelectQuery sql = new SelectQueryImpl(Table.getTable("CMDBConfigAttributes"));
        sql.addSelectColumn(Column.getColumn("CMDBConfigAttributes", "CONFIG_ID"));
        sql.addSelectColumn(Column.getColumn("CMDBConfigAttributes", "FIELD_NAME"));
        sql.setCriteria(new Criteria(Column.getColumn("CMDBConfigAttributes", "CONFIG_ID"), configId, QueryConstants.EQUAL));
        DataObject dataObject = DataAccessUtil.getInstance().get(sql);
        Iterator iterator = dataObject.getRows("CMDBConfigAttributes");
        List<Field> additionalFields = new ArrayList();
        while(iterator.hasNext())
        {
            Row currRow = (Row) iterator.next();
            String fieldName = currRow.getString("FIELD_NAME");
            Field field = EntityFields.getFieldByName(entity, fieldName);
            // Only dynamic fields are copied; names that are unknown on the CI type entity, or
            // that name built-in fields, are dropped.
            if(field != null && field.isDynamicField())
            {
                additionalFields.add(field);
            }
        }
        ciTypeToFieldList.put(sourceCITypeID, additionalFields);
    }

    /**
     * First resolves every CI field to an asset-category field, reusing or creating one, and
     * collects the names each product type still needs. It then creates the pending picklist
     * options and finally attaches the fields. Options are created after all fields because they
     * are keyed by the ids that field creation returns.
     */
    private HashMap<String,String> createFieldsAndUpdateFieldsForProductType(HashMap<Long, Long> ciTypeIDToProductTypeID,HashMap<Long, List<Field>> ciTypeToFieldsList, List<String[]> tableColumnNames) throws Exception 
    {
        HashMap<String,String> ciTypeFieldToAssetField = new HashMap();
        HashMap<String,String> oldNameVsNewName = new HashMap(); 
        HashMap<Long, List<String>> productTypeToFieldList = new HashMap();
        
        //Creating Option to be created for field
        HashMap<Long, JSONArray> fieldToOptions = new HashMap();
        for(Entry<Long, Long> entry : ciTypeIDToProductTypeID.entrySet())
        {            
            Long sourceCITypeID = entry.getKey();
            Long productTypeID = entry.getValue();
            List<Field> fields = ciTypeToFieldsList.get(sourceCITypeID);
            if(fields  != null && !fields.isEmpty())
            {
                for(Field field : fields)
                {
                    // A null result means the product type already has the field, so there is
                    // nothing to attach, though the CI-to-asset name mapping may still have been
                    // recorded.
                    String assetFieldName = checkIfFieldExistsInCategory(field,productTypeID,ciTypeFieldToAssetField,fieldToOptions,tableColumnNames,oldNameVsNewName);
                    if( assetFieldName != null)
                    {
                        // getOrDefault does not store the new list, so the put is needed the first
                        // time a product type is seen.
                        List<String> fieldList = productTypeToFieldList.getOrDefault(productTypeID,new ArrayList());
                        fieldList.add(assetFieldName);
                        productTypeToFieldList.put(productTypeID,fieldList);
                    }
                }
            }
        }
        //Creating Options for UDF PickList
        for(Entry<Long, JSONArray> entry : fieldToOptions.entrySet())
        {
            // Adds each created field's option values in one bulk call to that field's options
            // endpoint, and throws on the first call whose final status is not success.
            String urlPath = "/udf_fields/"+entry.getKey()+"/options";
            APIRequest apiRequest = SDPAPIUtil.invokeBulkAddAPI("option", urlPath, entry.getValue(), MDHThreadLocal.getUserId(), true, true, false, false, null, false, false);
            if(!apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS))
            {
                LOGGER.log(Level.SEVERE, "Error while creating options for field");
                LOGGER.log(Level.SEVERE, apiRequest.er.getResultJSON(EntityOperation.ADD).toString());
                throw new Exception("Error while creating options for field");
            }
        }
        // Attaches fields only after the options exist, so a picklist field is complete when it is
        // added to a product type.
        updateFieldsForProductType(productTypeToFieldList);
        return ciTypeFieldToAssetField;
    }
    
    //Checked same display name exists in each asset category if not create a new one 
    private String checkIfFieldExistsInCategory(Field field, Long productTypeID, HashMap<String, String> fieldMapping, HashMap<Long, JSONArray> fieldToOptions, List<String[]> tableColumnNames, HashMap<String, String> oldNameVsNewName) throws Exception 
    {
        String displayValue = field.getDisplayValue();
        // A display name that was renamed to avoid a clash, for example Serial to Serial_1, is
        // searched under its new name. Later product types then find and reuse the field already
        // created instead of creating another copy such as Serial_2.
        displayValue = oldNameVsNewName.getOrDefault(displayValue, displayValue);

        Entity productTypeEntity = Entity.getByName(SDModuleUtil.getEntityName(productTypeID));

        JSONObject nameCriteria = new JSONObject();
        nameCriteria.put("field", "display_name");
        nameCriteria.put("value", displayValue);
        nameCriteria.put("condition", "is");
        nameCriteria.put("logical_operator", "AND");

        JSONObject typeCriteria = new JSONObject();
        typeCriteria.put("field", "field_type");
        typeCriteria.put("value", field.getDisplayType());
        typeCriteria.put("condition", "is");
        typeCriteria.put("logical_operator", "AND");

        JSONArray searchCriteria = new JSONArray();
        searchCriteria.put(nameCriteria);
        searchCriteria.put(typeCriteria);

        Boolean canCheckUDFAvaialability = true;
        
        // Picklists backed by option values are never searched for, so each one always gets a new
        // field with its own options. Picklists that reference another entity add that entity to
        // the search instead.
        if ("Pick List".equals(field.getDisplayType())) 
        {
            Entity optionEntity = Entity.getByName("option");
            Entity referEntity = field.getRefEntity();
            // option type
            if (referEntity.isDescendantOf(optionEntity)) 
            {
                canCheckUDFAvaialability = false;
            } 
            else 
            {
                // Reference picklists must point to the same entity to count as a match, on top of
                // the same display name and field type.
                Long referEntityId = SDModuleUtil.getEntityID(referEntity.getName());
                JSONObject referCriteria = new JSONObject();
                referCriteria.put("field", "reference_entity");
                referCriteria.put("value", referEntityId);
                referCriteria.put("condition", "is");
                referCriteria.put("logical_operator", "AND");

                searchCriteria.put(referCriteria);
            }
        }
        if(canCheckUDFAvaialability){
            JSONObject listInfo = new JSONObject();
            listInfo.put("search_criteria", searchCriteria);

            JSONObject inputData = new JSONObject();
            inputData.put("list_info", listInfo);
            inputData.put("category", new JSONObject().put("name", "asset"));

            // Lists asset-category custom fields that match on name, type and, for reference
            // picklists, the referenced entity.
            APIResult udfResult = SDPAPIUtil.invokeListAPICall("udf_field", inputData, null, null, null, MDHThreadLocal.getUserId(), true, false, null, null, null, true).result;

            JSONObject resultJSON = udfResult.getResultJSON(EntityOperation.GET);
            JSONArray udfArray = (JSONArray) resultJSON.get("udf_fields");
            // Only the first match is considered. It is reused only when the product type's parent
            // entity has no field of that name; otherwise the code falls through and creates a new
            // field.
            if (udfArray.length() > 0) 
            {
                JSONObject jObj = udfArray.getJSONObject(0);
                String udfFieldName = jObj.getString("name");
                Entity parentEntity = SDModuleUtil.getModuleDetails(productTypeEntity.getName()).getParentEntity();
                if (EntityFields.getFieldByName(parentEntity, udfFieldName) == null)
                {
                    fieldMapping.put(field.getName(), udfFieldName);
                    // The mapping is recorded before this check, so a field the product type
                    // already has still takes part in the sync rules even though nothing is
                    // attached.
                    if(EntityFields.getFieldByName(productTypeEntity, udfFieldName) != null)
                    {
                        return null;
                    }
                    return udfFieldName;
                }
            }
        }
        
        // Reached when nothing reusable was found, including every option-backed picklist.
        String fieldName = createFieldInCategory(field, fieldToOptions, tableColumnNames,oldNameVsNewName);
        // When the product type already has the created field's name, the method returns null
        // without adding it to the mapping.
        if(EntityFields.getFieldByName(productTypeEntity, fieldName) != null)
        {
            return null;
        }
        fieldMapping.put(field.getName(),fieldName);
        return fieldName;
    }

    private String createFieldInCategory(Field field, HashMap<Long, JSONArray> fieldToOptions, List<String[]> tableColumnNames,HashMap<String, String> oldNameVsNewName) throws Exception  
    {
        // The rename from the CI field's display name to the unique one chosen is recorded so that
        // later lookups use the new name.
        JSONObject inputData = constructInputDataForUDFField(field);
        oldNameVsNewName.put(field.getDisplayValue(), inputData.optString("display_name"));
        JSONArray options = inputData.optJSONArray("options");
        
        // Options are taken out of the field request and queued in fieldToOptions, to be added in
        // bulk once every field exists.
        inputData.remove("options");
        APIRequest udfRequest = SDPAPIUtil.invokeAddAPI("udf_field", null, inputData, MDHThreadLocal.getUserId(), true, true, false, false, null, false, false);
        if(!SDPAPIUtil.isAPICallSuccessfull(udfRequest)) 
        {
            LOGGER.log(Level.SEVERE, "Error while creating field in category : " + field.getName());
            LOGGER.log(Level.SEVERE, udfRequest.er.getResultJSON(EntityOperation.ADD).toString());
            throw new Exception("Error while creating field in category");        
        }
        // The response supplies the generated id, table name, column name and API name of the new
        // field; the id keys the queued options.
        JSONObject resultJSON = udfRequest.result.getResultJSON(EntityOperation.ADD);
        JSONObject response = resultJSON.getJSONObject("udf_field");
        String tableName = response.getString("table_name");
        String columnName = response.getString("column_name");
        if(options != null)
        {
            fieldToOptions.put(response.getLong("id"),options);
        }
        tableColumnNames.add(new String[]{tableName,columnName});
        return response.getString("name");
    }

    /**
     * Builds the custom-field request with a display name and API name that are unused in the
     * asset category, the CI field's type and the asset category.
     */
    private JSONObject constructInputDataForUDFField(Field field) throws Exception
    {
        JSONObject inputData = new JSONObject();
        String fieldType = field.getDisplayType();
        
        String displayName = getAvailableNameValue(field.getDisplayValue(),true,1);
        String udfFieldName = getAvailableNameValue(field.getName(),false,1);
        
        inputData.put("name", udfFieldName);
        inputData.put("display_name", displayName);
        inputData.put("field_type", fieldType);
        inputData.put("category",new JSONObject().put("name", "asset"));
        
        if("Pick List".equals(field.getDisplayType()))
        {
            Entity optionEntity = Entity.getByName("option");
            Entity referEntity = field.getRefEntity();
            // Every copied picklist gets a restrict foreign-key constraint, whether it holds
            // option values or references another entity.
            inputData.put("fk_constraint", "restrict");
            // option type
            if(referEntity.isDescendantOf(optionEntity))
            {
                // Option-backed picklists copy the CI field's stored option values, which assumes
                // the field is a DynamicField.
                JSONArray options = getUDFOptionsForFieldId(((DynamicField)field).getId());
                inputData.put("options",options);
            }
            else
            {
                // Reference picklists keep pointing at the same entity, given by its module id.
                inputData.put("reference_entity", new JSONObject().put("id", SDModuleUtil.getEntityID(referEntity.getName())));
            }
        }
        
        return inputData;
    }

    /**
     * Reads every stored option value of a field as a JSON object with a name key; a field without
     * stored values gives an empty array.
     */
    private JSONArray getUDFOptionsForFieldId(Long fieldId) throws Exception 
    {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UDF_PickListValues"));
        selectQuery.addSelectColumn(Column.getColumn("UDF_PickListValues", "PickListID"));
        selectQuery.addSelectColumn(Column.getColumn("UDF_PickListValues", "FIELD_ID"));
        selectQuery.addSelectColumn(Column.getColumn("UDF_PickListValues", "VALUE"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("UDF_PickListValues", "FIELD_ID"), fieldId, QueryConstants.EQUAL));
        
        DataObject dataObject =  DataAccessUtil.getInstance().get(selectQuery);
        JSONArray options = new JSONArray();
        dataObject.getRowsAsStream("UDF_PickListValues").forEach(row -> options.put(new JSONObject().put("name", row.getString("VALUE"))));
        return options;
    }

    // Appends or increments a numeric suffix until the name is unused in the asset category
    private String getAvailableNameValue(String fieldName, boolean forDisplayName, int fieldNumber) throws Exception 
    {
        // Searches the asset category by API name, or by display name when forDisplayName is true,
        // and recurses with a numeric suffix until no row matches.
        String columnToBeSearched = "API_NAME";
        if(forDisplayName){
            columnToBeSearched = "ALIASNAME";
        }
        Long categoryId = CustomModuleUtil.getCategoryId("asset"); //NO I18N
        SelectQuery sql=new SelectQueryImpl(Table.getTable("ColumnAliases"));
		sql.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
		sql.addSelectColumn(Column.getColumn("ColumnAliases", "ALIASNAME"));
		sql.addSelectColumn(Column.getColumn("ColumnAliases", "API_NAME"));
		sql.addSelectColumn(Column.getColumn("ColumnAliases", "FIELD_TYPE"));
        sql.setCriteria(new Criteria(Column.getColumn("ColumnAliases", columnToBeSearched), fieldName, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ColumnAliases", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL)));
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        // containsTable is true only when at least one row matched, meaning the name is taken in
        // the asset category.
        if(dObj!=null&&dObj.containsTable("ColumnAliases"))
        {
	        // Replaces the suffix that was added last, or appends a new one. For example, with
	        // Serial and Serial_1 taken, call 1 yields Serial_1, call 2 sees the _1 ending and
	        // yields Serial_2. A name that already ends in _0 has that suffix swapped to _1 on the
	        // first call.
	        int lastNumberAppended = fieldNumber-1;
	        if(fieldName.endsWith("_"+(lastNumberAppended)))
	        {
		        fieldName = fieldName.substring(0, fieldName.lastIndexOf('_'))+"_"+fieldNumber;
				fieldNumber++;
	        }else
	        {
		        fieldName = fieldName+"_"+fieldNumber;
				fieldNumber++;
	        }
        	return getAvailableNameValue(fieldName, forDisplayName, fieldNumber);
        }
        return fieldName;
    }
    
    // Adds the fields to each product type
    private void updateFieldsForProductType(HashMap<Long, List<String>> productTypeToFieldList) throws Exception 
    {
        // Sends one update per product type listing the API names of the fields to add to it; the
        // first failed update throws.
        for(Entry<Long,List<String>> entry : productTypeToFieldList.entrySet())
        {
            Long productTypeID = entry.getKey();
            List<String> fieldList = entry.getValue();
            JSONArray fieldsArray = new JSONArray();
            for(String fieldName : fieldList)
            {
                fieldsArray.put(new JSONObject().put("name", fieldName));//NO I18N
            }
            if(!fieldsArray.isEmpty())
            {
                JSONObject inputData = new JSONObject();
                inputData.put("fields", fieldsArray);
                APIRequest apiRequest = SDPAPIUtil.invokeUpdateAPI("asset_module", productTypeID, null, inputData,MDHThreadLocal.getUserId(), true, true, false, false, null, false, false);
                if(!SDPAPIUtil.isAPICallSuccessfull(apiRequest))
                {
                    LOGGER.log(Level.SEVERE, "Error while updating module with fields");
                    LOGGER.log(Level.SEVERE, apiRequest.er.getResultJSON(EntityOperation.UPDATE).toString());
                    throw new Exception("Error while updating module with fields");        
                }
            }
        }
    }
 
    /**
     * Creates an asset-to-CI sync rule, unless one already exists, and a CI-to-asset sync rule,
     * reusing an existing one. It then queues the CMDBModifyCiType row for the pair, which stores
     * the CI-to-asset rule id for the later run-through.
     */
    private void createSyncRuleForCITypeAndProductType(Long productTypeId, Long ciTypeId, List<Field> ciTypeFields,HashMap<String, String> fieldMapping, DataObject modifyProductTypeDO, Boolean copyWholeHierarchy) throws Exception 
    {
        String cmdbProductFieldName = getCMDBProductFieldApiName();
        Field cmdbProductField = EntityFields.getFieldByName(Entity.getByName(SDModuleUtil.getEntityName(ciTypeId)), cmdbProductFieldName);
        // Mutates the list stored in ciTypeToFieldsList. Both branches of schedule store a list
        // for every CI type they map, so it is never null here.
        ciTypeFields.add(cmdbProductField);
        // Maps the CI type's CMDB product field to the asset product field. The map is shared
        // across pairs, so repeating this put for each pair stores the same value again.
        fieldMapping.put(cmdbProductFieldName,"product");
        
        JSONObject fieldRelationship = new JSONObject();
        JSONObject sourceFieldJson = new JSONObject();
        sourceFieldJson.put("name", "user");
        fieldRelationship.put("source_field", sourceFieldJson);
        // The field relationship links the asset's user field, through the default CI association
        // relationship with the Uses/Used by type, to the cmdb_people module. Only the asset-to-CI
        // rule receives it.
        Long defaultModuleRelationshipId = SDModuleUtil.getEntityID("association_ci_relationship");
        JSONObject relationshipJson = new JSONObject();
        relationshipJson.put("id", defaultModuleRelationshipId);
        fieldRelationship.put("relationship", relationshipJson);
        
        Long associationType_Uses_UsedBy =  getAssociationType("Uses","Used by");
        JSONObject associationTypeJson = new JSONObject();
        associationTypeJson.put("id", associationType_Uses_UsedBy);
        fieldRelationship.put("association_type", associationTypeJson);
        
        Long destinationModuleId = SDModuleUtil.getEntityID("cmdb_people");
        JSONObject destinationModuleJson = new JSONObject();
        destinationModuleJson.put("id", destinationModuleId);
        fieldRelationship.put("destination_module", destinationModuleJson);
        
        fieldRelationship.put("is_inverse", false);
        
        JSONArray fieldRelationshipArray = new JSONArray();
        fieldRelationshipArray.put(fieldRelationship);
        
        SDModule sourceProductType = SDModuleUtil.getModuleDetails(productTypeId);
        SDModule destinationCiType = SDModuleUtil.getModuleDetails(ciTypeId);
        
        // The asset-to-CI rule is looked up by product type and CI type; when one exists it is
        // left as it is and not recreated.
        Long ciSyncRuleID = DataSyncUtil.getInstance().getSyncRuleID(sourceProductType,destinationCiType.getId());
        if(ciSyncRuleID == null)
        {
            JSONObject ciSyncRuleInputData = getSyncRuleInputData(SDModuleUtil.getEntityID("asset_asset"),productTypeId,ciTypeId,ciTypeFields, fieldMapping,fieldRelationshipArray);
            createSyncRule("ci_sync_rule", ciSyncRuleInputData); 
        }
        // The CI-to-asset rule is looked up in the opposite direction; an existing rule's id is
        // reused for the CMDBModifyCiType row.
        Long assetSyncRuleId= DataSyncUtil.getInstance().getSyncRuleID(destinationCiType,sourceProductType.getId());
        if(assetSyncRuleId == null)
        {
            HashMap<String, String> assetFieldMapping = new HashMap(fieldMapping);
            List<Field> assetciTypeFields = new ArrayList(ciTypeFields);
            // Under an MSP license the site field is also synced from CI to asset. It is added
            // only to copies of the shared field list and map, so the other rule and later pairs
            // are not affected.
            if(ServiceDeskUtil.isMSPLicense())
            {
                assetFieldMapping.put("site","site");
                Field siteField = EntityFields.getFieldByName(Entity.getByName(SDModuleUtil.getEntityName(ciTypeId)), "site");
                assetciTypeFields.add(siteField);
            }
            JSONObject assetSyncRuleInputData = getSyncRuleInputData(SDModuleUtil.getEntityID("cmdb"),ciTypeId,productTypeId,assetciTypeFields, assetFieldMapping,null);
            JSONObject assetSyncRule = createSyncRule("asset_sync_rule", assetSyncRuleInputData);
            assetSyncRuleId = assetSyncRule.getLong("id");
        }
        
        Boolean isAssetNeedToModified = !copyWholeHierarchy; // Stored as Asset_ProductTypeModified: only when the whole hierarchy is copied do the assets still sit under the parent product type, so only those rows are left for modifyProductType to move
        // The row is only added to the shared data object here; schedule inserts all of a config's
        // rows together.
        Row row = getCiTypeToProductTypeRow(ciTypeId, productTypeId, assetSyncRuleId, isAssetNeedToModified);
        modifyProductTypeDO.addRow(row);
    }

    /**
     * Finds the CMDB product field through its AliasChanges row marked CMDB_PRODUCT_FIELD, then
     * reads that column alias's API name.
     */
    private String getCMDBProductFieldApiName() throws Exception 
    {
        //select * from AliasChanges where AliasChanges.COMMENT = 'CMDB_PRODUCT_FIELD';
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AliasChanges"));
        selectQuery.addSelectColumn(Column.getColumn("AliasChanges", "*"));
        
        selectQuery.setCriteria(new Criteria(Column.getColumn("AliasChanges", "COMMENT"), "CMDB_PRODUCT_FIELD", QueryConstants.EQUAL));
        
        Long columnAliasesId = ResourcesUtil.getInstance().get(selectQuery).getRow("AliasChanges").getLong("COLUMNALIASESID");
        selectQuery = new SelectQueryImpl(Table.getTable("ColumnAliases"));
        selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
        
        selectQuery.setCriteria(new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"),columnAliasesId, QueryConstants.EQUAL));
        
        return ResourcesUtil.getInstance().get(selectQuery).getRow("ColumnAliases").getString("API_NAME");
    }
    
    /**
     * Returns the id of the association type matching both the name and the inverse name, or null
     * when there is none.
     */
    Long getAssociationType(String typeName, String inverseTypeName) throws Exception
	{
		SelectQuery selectQuery=new SelectQueryImpl(Table.getTable("AssociationType"));
		selectQuery.addSelectColumn(Column.getColumn("AssociationType", "*"));
		Criteria criteria = new Criteria(Column.getColumn("AssociationType", "TYPE_NAME"), typeName, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("AssociationType", "INVERSE_TYPE_NAME"), inverseTypeName, QueryConstants.EQUAL));
		selectQuery.setCriteria(criteria);

		DataObject dataObject=DataAccessUtil.getInstance().get(selectQuery);
		return (Long) dataObject.getFirstValue("AssociationType", "ASSOCIATION_TYPEID");
	}

    /**
     * Builds the sync rule request: enabled, no conditions, linked instances deleted with their
     * source, and new referenced entities allowed. Field pairs come from the CI-field-keyed map,
     * so the asset-to-CI rule must swap each pair.
     */
    private JSONObject getSyncRuleInputData(Long sourceEntityId, Long subModuleId, Long destinationEntityId, List<Field> sourceFields, HashMap<String, String> sourceFieldToDestinationField, JSONArray fieldRelationship) 
    {
        JSONObject syncRuleInputData = new JSONObject();
        syncRuleInputData.put("description","");
        syncRuleInputData.put("is_enabled",true);
        syncRuleInputData.put("delete_linked_instance",true);
        syncRuleInputData.put("allow_to_create_new_refer_entity",true);
        
        syncRuleInputData.put("field_relationship",fieldRelationship);
        
        JSONArray condition = new JSONArray();
        syncRuleInputData.put("condition",condition);
        
        JSONObject sourceModuleObj = new JSONObject();
        sourceModuleObj.put("id",sourceEntityId);
        syncRuleInputData.put("source_module", sourceModuleObj);
        
        JSONObject subModuleObj = new JSONObject();
        subModuleObj.put("id",subModuleId);
        syncRuleInputData.put("sub_module", subModuleObj);
        
        JSONObject destinationModuleObj = new JSONObject();
        destinationModuleObj.put("id",destinationEntityId);
        syncRuleInputData.put("destination_module", destinationModuleObj);
        
        // A non-null field relationship marks the asset-to-CI rule. There the map's value, an
        // asset field, is the source and its key, the CI field, is the destination; the
        // CI-to-asset rule uses them the other way round.
        boolean isCMDBSyncRule = fieldRelationship != null;
        JSONArray fieldMappingArray = new JSONArray();
        for(Field sourceField : sourceFields)
        {
            // A null field, from a name that does not resolve, yields a null name, and so matches
            // only if the map holds a null key.
            String sourceFieldName = sourceField != null ? sourceField.getName() : null; //NO I18N
            if(sourceFieldToDestinationField.containsKey(sourceFieldName))
            {
                String destinationFieldName = sourceFieldToDestinationField.get(sourceFieldName);
                JSONObject fieldMappingObj = new JSONObject();
                
                if(isCMDBSyncRule)
                {
                    fieldMappingObj.put("source_field",new JSONObject().put("name",destinationFieldName)); //NO I18N
                    fieldMappingObj.put("destination_field",new JSONObject().put("name",sourceFieldName)); //NO I18N
                }
                else
                {
                    fieldMappingObj.put("source_field",new JSONObject().put("name",sourceFieldName)); //NO I18N
                    fieldMappingObj.put("destination_field",new JSONObject().put("name",destinationFieldName)); //NO I18N
                }
                
                fieldMappingArray.put(fieldMappingObj);
            }
        }
        // Fields without a mapping entry are left out, so a CI field that got no asset field is
        // not synced.
        syncRuleInputData.put("field_mapping", fieldMappingArray);
        
        return syncRuleInputData;
    }

    /**
     * Adds a sync rule of the given entity and returns the created rule's response data; on
     * failure it throws with the first API error message.
     */
    private JSONObject createSyncRule(String entityName, JSONObject syncRuleInputData) throws Exception {
        APIRequest apiRequest = SDPAPIUtil.invokeAddAPI(entityName, null, syncRuleInputData,  ServiceDeskUtil.getInstance().getUserId(), true, true, false, false, null, false, false);
        if(SDPAPIUtil.isAPICallSuccessfull(apiRequest))
        {
            JSONObject responseJSON = (JSONObject) apiRequest.result.er.getData();
            return responseJSON;
        }
        else
        {
            String message = apiRequest.er.getMessages().get(0).getMessagesJSON(null, false).optJSONArray("messages").getJSONObject(0).getString("message");
            LOGGER.log(Level.SEVERE, "Error while creating sync rule : " + entityName);
            LOGGER.log(Level.SEVERE, apiRequest.er.getResultJSON(EntityOperation.ADD).toString());
            throw new Exception(message);
        }
    }

    /**
     * After this update the config no longer matches the STATUS false query in schedule.
     */
    private void markCMDBConfigAsCompleted(Long configId) throws Exception 
    {
        //UpdateQuery CMDBMigrationConfig set STATUS = true where CONFIG_ID = ?
        UpdateQuery updateQuery = new UpdateQueryImpl("CMDBMigrationConfig");
        updateQuery.setUpdateColumn("STATUS", true);
        updateQuery.setCriteria(new Criteria(Column.getColumn("CMDBMigrationConfig", "CONFIG_ID"), configId, QueryConstants.EQUAL));
        ResourcesUtil.getInstance().update(updateQuery);
    }

    /**
     * Rows of configs that did not copy the whole hierarchy are written as already modified, so
     * modifyProductType skips them.
     */
    private Row getCiTypeToProductTypeRow(Long ciType, Long productType, Long reverseSyncId, Boolean isAssetModified) 
    {
        Row row = new Row("CMDBModifyCiType");
        row.set("CiType", ciType);
        row.set("ProductType", productType);
        row.set("Reverse_Sync_Id", reverseSyncId);
        row.set("Asset_ProductTypeModified", isAssetModified);
        // The row records the helpdesk that is current in the thread-local, which executeTask sets
        // for each helpdesk before calling schedule.
        row.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
        return row;
    }

    /**
     * Moves the existing assets of each pending CI type and product type pair into the new product
     * type. Each pair runs in its own transaction that also flags the row, so a failure rolls back
     * only that pair and leaves it pending. The exception also stops the rows that follow.
     */
    private void modifyProductType() throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("CMDBModifyCiType"));
        sql.addSelectColumn(Column.getColumn("CMDBModifyCiType", "*"));
        sql.setCriteria(new Criteria(Column.getColumn("CMDBModifyCiType", "Asset_ProductTypeModified"), false, QueryConstants.EQUAL));
        DataObject cmdbModifyTypeDataObj = DataAccessUtil.getInstance().get(sql);
        cmdbModifyTypeDataObj.getRowsAsStream("CMDBModifyCiType").forEach(row -> {
            try 
            {
                Long sourceCIType = row.getLong("CiType");        //No I18N
                Long destinationProductType = row.getLong("ProductType"); //No I18N
                JSONObject destinationProductTypeJson = new JSONObject();     //No I18N
                destinationProductTypeJson.put("id", destinationProductType); //No I18N
                LOGGER.log(Level.INFO, "Modifying Product Type Equivalent to " + sourceCIType + " CI Type ");
                
                // The API name used for the move is that of the top-level product type directly
                // under the asset module that contains the destination product type.
                Long currentProductTypeId = findParentMostModuleIdNextToAsset(destinationProductType);
                String currentProductTypeApiName = SDModuleUtil.getEntityName(currentProductTypeId);
                
                // source CiType will not be the direct children of product type  if we create only hierarchy in parent side (product type is not created as same as ci type hierarchy)
                Entity ciTypeParentModule = SDModuleUtil.getModuleDetails(sourceCIType); // will be in some CI type hierarchy
                Entity cmdbEntityID = Entity.getByName("cmdb");  //No I18N
                // Climbs from the CI type to its ancestor directly under cmdb, or to the top when
                // there is no cmdb ancestor. For example, C under B under cmdb ends at B.
                while(!cmdbEntityID.equals(ciTypeParentModule.getParentEntity()) && ciTypeParentModule.getParentEntity() != null) 
                {
                    ciTypeParentModule = ciTypeParentModule.getParentEntity();
                }
                
                // The top-level CI type's config gives the product type its assets currently sit
                // under; it is null when that CI type has no config.
                Long parentProductTypeID = getProductTypeEquivalentToCIType(SDModuleUtil.getModuleDetails(ciTypeParentModule.getName()).getId()); // getting product type from the top most CI type under cmdb
                SelectQuery assetIdsSql = new SelectQueryImpl(Table.getTable("EntityInstanceAssociation"));
                assetIdsSql.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "*"));
                
                Criteria entityCriteria = new Criteria(Column.getColumn("EntityInstanceAssociation", "ENTITY_ID"), sourceCIType, QueryConstants.EQUAL);
                // Selects associations between instances of this CI type and assets of that
                // product type, which are the assets to move.
                entityCriteria = entityCriteria.and(new Criteria(Column.getColumn("EntityInstanceAssociation", "ASSOCIATED_ENTITY_ID"), parentProductTypeID, QueryConstants.EQUAL));
                assetIdsSql.setCriteria(entityCriteria);

                try 
                {
                    // A timeout of 1800 seconds is set before begin so that it applies to this
                    // pair's transaction, which can include many API calls.
                    ResourcesUtil.getInstance().getUserTransaction().setTransactionTimeout(1800);
                    ResourcesUtil.getInstance().getUserTransaction().begin();
                    
                    DataObject assetIdsDataObj = DataAccessUtil.getInstance().get(assetIdsSql);
                    
                    // Maps each associated asset id to its CI instance id, keeping the first CI
                    // when an asset appears twice, so each asset is moved only once.
                    HashMap<Long, Long> assetIdToCiId = (HashMap) assetIdsDataObj.getRowsAsStream("EntityInstanceAssociation").collect(Collectors.toMap(assetRow -> assetRow.getLong("ASSOCIATED_INSTANCE_ID"), assetRow -> assetRow.getLong("INSTANCE_ID"), (existing, replacement) -> existing, HashMap::new)); //No I18N

                    // Asset details are read in batches of 50, and the move calls then use batches
                    // twice that size.
                    modifyCiToProductTypeByBatch(assetIdToCiId.keySet(), currentProductTypeApiName, destinationProductTypeJson, 50);

                    // Flags every row for this CI type and product type pair inside the same
                    // transaction, so the flag is committed only if every batch succeeded.
                    UpdateQuery updateQuery = new UpdateQueryImpl("CMDBModifyCiType");
                    updateQuery.setUpdateColumn("Asset_ProductTypeModified", true);
                    Criteria criteria = new Criteria(Column.getColumn("CMDBModifyCiType", "CiType"), sourceCIType, QueryConstants.EQUAL);
                    criteria = criteria.and(new Criteria(Column.getColumn("CMDBModifyCiType", "ProductType"), destinationProductType, QueryConstants.EQUAL));
                    updateQuery.setCriteria(criteria);
                    ResourcesUtil.getInstance().update(updateQuery);
                    ResourcesUtil.getInstance().getUserTransaction().commit();
                } 
                catch (Exception e) 
                {
                    // Rollback undoes the flag update; asset moves done through API calls inside
                    // the transaction are expected to roll back with it.
                    ResourcesUtil.getInstance().getUserTransaction().rollback();
                    e.printStackTrace();
                    throw new RuntimeException(e);
                }

            } 
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        });
    }
    
    /**
     * Walks up the parent chain until a module's parent is the asset module and returns that
     * module. For example, C under B under the asset module returns B's id; a null id returns
     * null.
     */
    private Long findParentMostModuleIdNextToAsset(Long moduleId) throws Exception
    {
        Long assetModuleID = SDModuleUtil.getEntityID("asset_asset"); //No I18N
        Long parentEntityId = SDModuleUtil.getParentModule(moduleId) != null ? SDModuleUtil.getParentModule(moduleId).getId() : null;
        if(!assetModuleID.equals(parentEntityId) && moduleId != null){
            return findParentMostModuleIdNextToAsset(((SDModule)SDModuleUtil.getModuleDetails(moduleId).getParentEntity()).getId());
        }
        return moduleId;
    }

    /**
     * First groups the asset ids by their current product through lookups of batchSize ids, then
     * issues the move calls per product in batches of twice that size. For example, 230 assets
     * mean lookups of 50, 50, 50, 50 and 30, and a product holding 150 of them gets calls of 100
     * and 50.
     */
    private void modifyCiToProductTypeByBatch(Set<Long> assetIds, String currentProductTypeName, JSONObject childProductTypeJson, int batchSize) throws Exception 
    {
        ArrayList<Long> idsInCurrentBatch = new ArrayList();
        HashMap<Long, ArrayList<Long>> productIdToAssetIds = new HashMap();
        for(Long assetId : assetIds)
        {
            idsInCurrentBatch.add(assetId);
            if(idsInCurrentBatch.size() == batchSize)
            {
                updateProductIdToAssetIdsMap(idsInCurrentBatch, productIdToAssetIds);
                idsInCurrentBatch = new ArrayList();
            }
        }
        if(!idsInCurrentBatch.isEmpty())
        {
            updateProductIdToAssetIdsMap(idsInCurrentBatch, productIdToAssetIds);
        }
        // Doubles the batch size only for the move calls that follow; the lookups above have
        // already used the original size.
        batchSize *= 2;
        for(Long productId : productIdToAssetIds.keySet())
        {
            LOGGER.log(Level.INFO, "Modifying assets for product : " + productId);
            ArrayList<Long> currentAssetIds = productIdToAssetIds.get(productId);
            idsInCurrentBatch = new ArrayList();
            for(Long assetId : currentAssetIds)
            {
                idsInCurrentBatch.add(assetId);
                // Batches never mix products, because each move call carries a single product id.
                if(idsInCurrentBatch.size() == batchSize)
                {
                    modifyCiToProductType(idsInCurrentBatch, currentProductTypeName, childProductTypeJson, productId);
                    idsInCurrentBatch = new ArrayList();
                }
            }
            if(!idsInCurrentBatch.isEmpty())
            {
                modifyCiToProductType(idsInCurrentBatch, currentProductTypeName, childProductTypeJson, productId);
            }
        }
    }

    /**
     * Adds each asset id to the list of its product, read from the asset's COMPONENTID; ids
     * without a Resources row are left out.
     */
    private void updateProductIdToAssetIdsMap(ArrayList<Long> assetIds, HashMap<Long, ArrayList<Long>> productIdToAssetIds) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("Resources"));
        sql.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
        sql.addSelectColumn(Column.getColumn("Resources", "COMPONENTID"));
        sql.setCriteria(new Criteria(Column.getColumn("Resources", "RESOURCEID"), assetIds.toArray(new Long[0]), QueryConstants.IN));
        DataObject dataObject = DataAccessUtil.getInstance().get(sql);
        dataObject.getRowsAsStream("Resources").forEach(row -> {
            Long assetId = row.getLong("RESOURCEID");
            Long productId = row.getLong("COMPONENTID");
            // getOrDefault does not store the new list, so the put is needed the first time a
            // product is seen.
            ArrayList<Long> currentAssetIds = productIdToAssetIds.getOrDefault(productId, new ArrayList<>());
            currentAssetIds.add(assetId);
            productIdToAssetIds.put(productId, currentAssetIds);
        });
    }

    /**
     * Moves the given assets to the target product type through the modify_type operation on the
     * current top-level product type, keeping them on the given product; it throws if the call
     * fails.
     */
    private void modifyCiToProductType(ArrayList<Long> assetIds, String currentProductTypeName,JSONObject childProductTypeJson, Long productId) throws Exception
    {
        JSONObject inputData = new JSONObject();
        inputData.put("module", childProductTypeJson); //No I18N
        
        JSONObject productJson = new JSONObject();
        productJson.put("id", productId); //No I18N
        inputData.put("product", productJson); //No I18N
        LOGGER.log(Level.INFO, "Modifying assets (" + assetIds + ") from  " + currentProductTypeName + " to " + childProductTypeJson.toString() + " for product : " + productId);
        APIRequest apiRequest = SDPAPIUtil.invokeConvenienceOperation(currentProductTypeName, assetIds.toArray(new Long[0]), null, EntityOperation.UPDATE, inputData, ServiceDeskUtil.getInstance().getUserId(), true, true, "modify_type", null, false, false, null, false);
        if(!SDPAPIUtil.isAPICallSuccessfull(apiRequest)){
            LOGGER.log(Level.SEVERE, "Error in API call while modifying product type.");
            LOGGER.log(Level.SEVERE, apiRequest.er.getResultJSON(EntityOperation.UPDATE).toString());
            throw new Exception("Error in API call while modifying product type.");
        }
    }

    /**
     * Starts the CI-to-asset run-through for every row whose assets have been moved and whose rule
     * has not been scheduled yet. Each start and its flag share a transaction, so a failure leaves
     * the row to be scheduled again on the next run.
     */
    private void scheduleReverseSyncRules() throws Exception{
        SelectQuery sql = new SelectQueryImpl(Table.getTable("CMDBModifyCiType"));
        sql.addSelectColumn(Column.getColumn("CMDBModifyCiType", "*"));
        Criteria criteria = new Criteria(Column.getColumn("CMDBModifyCiType", "Asset_ProductTypeModified"), true, QueryConstants.EQUAL);
        // Rows still waiting for their asset move are excluded, so the run-through never starts
        // before the assets are in the new product type.
        criteria = criteria.and(new Criteria(Column.getColumn("CMDBModifyCiType", "Scheduled_Reverse_Sync_Id"),false, QueryConstants.EQUAL));
        sql.setCriteria(criteria);
        DataObject cmdbModifyTypeDataObj = DataAccessUtil.getInstance().get(sql);
        cmdbModifyTypeDataObj.getRowsAsStream("CMDBModifyCiType").forEach(row -> {
            Long syncId = row.getLong("Reverse_Sync_Id"); //No I18N
            try 
            {
                ResourcesUtil.getInstance().getUserTransaction().begin();
                scheduleRunThrough(syncId, "asset_sync_rule");
                UpdateQuery updateQuery = new UpdateQueryImpl("CMDBModifyCiType");
                updateQuery.setUpdateColumn("Scheduled_Reverse_Sync_Id", true);
                // Flags every row that shares this sync rule id, not only the current row.
                Criteria updateCriteria = new Criteria(Column.getColumn("CMDBModifyCiType", "Reverse_Sync_Id"), syncId, QueryConstants.EQUAL);
                updateQuery.setCriteria(updateCriteria);
                ResourcesUtil.getInstance().update(updateQuery);
                ResourcesUtil.getInstance().getUserTransaction().commit();
            } 
            catch (Exception e) 
            {
                try {
                    ResourcesUtil.getInstance().getUserTransaction().rollback();
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
                throw new RuntimeException(e);
            }
        });
    }
    
    /**
     * Queues a run-through-filter execution of the given sync rule as the current user; on failure
     * it throws with the first API error message.
     */
    private void scheduleRunThrough(Long syncId, String entityName) throws Exception{
        APIRequest apiRequest = SDPAPIUtil.invokeConvenienceOperation(entityName, syncId, null, EntityOperation.ADD, null, ServiceDeskUtil.getInstance().getUserId(), "run_through_filter", null, true, true, true, false, null, false);
        if(!SDPAPIUtil.isAPICallSuccessfull(apiRequest)){
            LOGGER.log(Level.SEVERE, "Error in API call while scheduling run through.");
            LOGGER.log(Level.SEVERE, apiRequest.er.getResultJSON(EntityOperation.ADD).toString());
            String message = apiRequest.er.getMessages().get(0).getMessagesJSON(null, false).optJSONArray("messages").getJSONObject(0).getString("message");
            throw new Exception(message);
        }
    }

    /**
     * Written only after assets are moved and the run-throughs are scheduled, so the flag marks
     * that the whole follow-up finished.
     */
    private void updateGlobalConfiguration() throws Exception
    {
        GlobalConfigUtil.getInstance().updateGlobalConfigValue("CMDB_POST_MIGRATION_SCHEDULE_COMPLETED", "CMDB", "true");
    }

    /**
     * Builds a notification row and a user notification row for the given user, stores both, then
     * pushes the notification and refreshes the users' notification cache.
     */
    private void sendBellNotification(final Long moduleId,String status,final Long configedBy) throws Exception {
        try {
            DataObject dObject=ResourcesUtil.getInstance().constructDataObject();
            Row notifyRow = new Row("DynamicNotifications");
            notifyRow.set("MODULEID", moduleId);//NO I18N
            notifyRow.set("MODULE", "cmdb");//NO I18N
            notifyRow.set("NOTIFY_TIME", System.currentTimeMillis());//NO I18N
            notifyRow.set("NOTIFY_TYPE", status);//NO I18N
            // The System user is the owner of the notification, and the configuring user is its
            // recipient.
            notifyRow.set("OWNERID",ServiceDeskUtil.getInstance().getSystemUser()); //NO I18N
            dObject.addRow(notifyRow);
            Row users_notifyRow = new Row("UserNotifications");
            // The user row takes its DYNAMICNOTIFICATIONID value from the notification row before
            // the add, so both rows are inserted and linked in the one call.
            users_notifyRow.set("DYNAMICNOTIFICATIONID", notifyRow.get("DYNAMICNOTIFICATIONID")); //NO I18N
            users_notifyRow.set("USERID", configedBy);//NO I18N
            users_notifyRow.set("ISREAD", false);//NO I18N
            dObject.addRow(users_notifyRow);
            dObject = ResourcesUtil.getInstance().add(dObject);
            NotificationActionInvoker.getInstance().pushNotification(dObject);
            if (dObject.containsTable("DynamicNotifications")) {//NO I18N
                NotificationOperationHandler.getInstance().updateUserNotificationsCache(dObject);
            }
        } catch (final Exception e) {
            // Errors are only printed, so a failed notification never stops or fails the migration
            // itself.
            e.printStackTrace();
        }
    }

    /**
     * Returns the target product type of a config whose source is the given CI type, taking the
     * first when several match, or null when no config exists.
     */
    private Long getProductTypeEquivalentToCIType(Long sourceCIType) throws Exception
    {
        /*
        SELECT CONFIG_ID,TARGET_PRODUCT_TYPE FROM CMDBMigrationConfig WHERE SOURCE_CITYPE_ID = sourceCITypeID
        */
        SelectQuery sql = new SelectQueryImpl(Table.getTable("CMDBMigrationConfig"));
        sql.addSelectColumn(Column.getColumn("CMDBMigrationConfig", "CONFIG_ID"));
        sql.addSelectColumn(Column.getColumn("CMDBMigrationConfig", "TARGET_PRODUCT_TYPE"));
        sql.setCriteria(new Criteria(Column.getColumn("CMDBMigrationConfig", "SOURCE_CITYPE_ID"), sourceCIType, QueryConstants.EQUAL));
        DataObject dataObject = DataAccessUtil.getInstance().get(sql);
        if(!dataObject.isEmpty())
        {
            return (Long) dataObject.getFirstValue("CMDBMigrationConfig", "TARGET_PRODUCT_TYPE");
        }
        return null;
    }
}
