/*
 * Validates sync-rule beans and prepares them before they are saved. validateAndPreProcess
 * resolves the source, destination and optional sub-module IDs, falling back to the module names
 * in the request JSON when an ID is absent. It then rejects invalid module combinations, and on
 * create it enforces a per-source rule limit and generates the rule name before deferring to the
 * parent validator. validate re-checks the field mappings only when the diff is null, the mappings
 * change or the rule is being enabled. Each mandatory destination field must be mapped, and no
 * source or destination field may be mapped twice.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.FieldMapping;
import com.calvodex.sdpod.v3api.bean.SyncRule;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncRuleValidator extends DefaultEntityValidator{

	public SyncRuleValidator(Entity entity) {
		super(entity);
	}
	
	@Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		// The cast requires every bean handled by this validator to be a SyncRule.
		SyncRule newSyncRuleObj  = (SyncRule) newBean;
		Long sourceModuleID = newSyncRuleObj.getSourceModuleID();
		Long destinationModuleID = newSyncRuleObj.getDestinationModuleID();
		Long subModuleID = newSyncRuleObj.getSubModuleId();

		// A missing ID is resolved from the module's name in the nested source_module object, so a
		// request may identify modules by name alone.
		if(sourceModuleID == null) {
			String sourceModuleName = newBean.optJSONObject("source_module").getString("name");
			sourceModuleID = SDModuleUtil.getEntityID(sourceModuleName);
		}
		if(destinationModuleID == null) {
			String destinationModuleName = newBean.optJSONObject("destination_module").getString("name");
			destinationModuleID = SDModuleUtil.getEntityID(destinationModuleName);
		}
		// Unlike source and destination, the sub-module is optional and is only resolved when a
		// sub_module object was sent.
		if(subModuleID == null && newBean.optJSONObject("sub_module")!=null) {
			String subModuleName = newBean.optJSONObject("sub_module").getString("name");
			subModuleID = SDModuleUtil.getEntityID(subModuleName);
		}
		
		SDModule sourceModule = SDModuleUtil.getModuleDetails(sourceModuleID);
		SDModule destinationModule = SDModuleUtil.getModuleDetails(destinationModuleID);

		
		// Each error carries code 4001 and the request field it is reported against.
		if(sourceModule.getCategoryId()==destinationModule.getCategoryId()) {
			throw new SDPAPIException("sdp.admin.sync.rule.source.destination.not.same.category",4001,"source_module");
		}
		if(Objects.equals(sourceModuleID, destinationModuleID)){
			throw new SDPAPIException("sdp.admin.sync.rule.source.destination.not.same",4001,"source_module");
		}
		// A sub-module is accepted only if it is one of the source module's child modules.
		if(subModuleID != null && !SDModuleUtil.getChildModules(sourceModuleID).contains(subModuleID)) {
			throw new SDPAPIException("sdp.admin.sync.rule.submodule.not.child",4001,"sub_module");
		}
		// Sources named asset_asset or cmdb cannot be synced as a whole and must name a
		// sub-module, otherwise error 4012 is raised.
		if(("asset_asset".equals(sourceModule.getName()) || "cmdb".equals(sourceModule.getName())) && subModuleID == null){
			throw new SDPAPIException(4012,"sub_module");
		}

		// A null old bean means the rule is being created, so the limit check and name generation
		// run only on create and an update keeps its existing name.
		if(oldBean == null) {
			//Max Tuple limit check

			checkTupleLimit(sourceModuleID,  subModuleID);
			// The name takes the form "<source> to <destination>" using translated display values,
			// with the sub-module's display value replacing the source's when present, and it is
			// cut to its first 250 characters.
			String sourceModuleName = sourceModule.getDisplayValue();
			if(subModuleID != null) {
				sourceModuleName = SDModuleUtil.getModuleDetails(subModuleID).getDisplayValue();
			}
			sourceModuleName = SDPAPIUtil.getI18NString(sourceModuleName);
			String destinationModuleName = SDPAPIUtil.getI18NString(destinationModule.getDisplayValue());
			String name = sourceModuleName+" to "+destinationModuleName;
			name = name.length()>250?name.substring(0,250):name;
			newBean.put("name",name);
		}
		// Rules whose source is the user module always get delete_linked_instance set to true, on
		// both create and update.
		if("user".equals(sourceModule.getName())){
			newBean.put("delete_linked_instance",true);
		}
		// The parent runs last so that it sees the generated name and flag.
		super.validateAndPreProcess(oldBean, newBean);
		
    }

	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
		// Mapping checks run when there is no diff, when field_mapping changed, or when is_enabled
		// changed to true; disabling a rule or editing other fields skips them.
		if(diff == null || diff.containsKey("field_mapping") || (diff.containsKey("is_enabled") && currentBean.getBoolean("is_enabled"))) {
			isAllMandatoryFieldMapped(((SyncRule) currentBean).getFieldMappingList(),((SyncRule) currentBean).getSourceModuleID(),((SyncRule) currentBean).getDestinationModuleID());
			checkIfDuplicateFieldExists(((SyncRule) currentBean).getFieldMappingList());
		}
		return super.validate(diff, currentBean, apiRequest);
	}

	/**
	 * Collects the mandatory fields from the default layouts of the destination module and each of
	 * its parent modules. The layout entity is ci_type for cmdb-category destinations and
	 * all_product_type otherwise. A field counts only if it exists on the destination entity, is
	 * neither dynamic nor nullable, is not name or account, and the MSP license is active, so
	 * without that license the set stays empty and the check passes. Any field left unmapped
	 * raises error 4012.
	 */
	private void isAllMandatoryFieldMapped(List<FieldMapping> fieldMappingList, Long sourceModuleId, Long destinationEntityId) throws Exception {
		List<Long> parentModuleList = SDModuleUtil.getParentModules(destinationEntityId);
		// The destination itself is added so that its own layout is scanned along with those of
		// its parents.
		parentModuleList.add(destinationEntityId);
		Entity destinationEntity = Entity.getByName(SDModuleUtil.getEntityName(destinationEntityId));
		Long categoryId = SDModuleUtil.getModuleDetails(destinationEntityId).getCategoryId();
		String categoryName = CustomModuleUtil.getCategoryName(categoryId);
		Entity moduleEntity = "cmdb".equals(categoryName) ? Entity.getByName("ci_type") : Entity.getByName("all_product_type");

		Set<String> fieldNames = new HashSet<>();
		for(Long parentId : parentModuleList){
			JSONObject parentLayout = SDModuleUtil.getDefaultLayout(moduleEntity,parentId);
			if(parentLayout!=null && !parentLayout.isNull("sections")){
				for (Object section: parentLayout.getJSONArray("sections") ) {
					JSONObject secObj = (JSONObject) section;
					JSONArray fields = secObj.getJSONArray("fields");
					for( Object field:fields) {
						JSONObject fieldObj = (JSONObject) field;
						String fieldName = fieldObj.getString("name");
						Field fieldProp = EntityFields.getFieldByName(destinationEntity, fieldName);
						if(fieldProp!=null && !fieldProp.isDynamicField() && !fieldProp.isNullable() && !"name".equals(fieldName) && ServiceDeskUtil.isMSPLicense() && !"account".equals(fieldName)){
							fieldNames.add(fieldName);
						}
					}
				}
			}
		}
		// Each mapped destination field is struck off the set, so whatever remains was never
		// mapped.
		for(FieldMapping fieldMapping : fieldMappingList){
			String destinationField = fieldMapping.getDestinationField();
			if(fieldNames.contains(destinationField)){
				fieldNames.remove(destinationField);	
			}
		}

		if(!fieldNames.isEmpty()) {
			throw new SDPAPIException("sync.mandatory.field.map.error", 4012);
		}
	}
	
	/**
	 * Throws on the first repeated destination or source field, with destination checked before
	 * source within each mapping; a null field name counts as a value, so two null entries also
	 * collide.
	 */
	private void checkIfDuplicateFieldExists(List<FieldMapping> fieldMappingList) throws Exception{
		Set<String> sourceFieldName= new HashSet<>();
		Set<String> destinationFieldName= new HashSet<>();
		for(FieldMapping fieldMapping : fieldMappingList){
			String destinationField = fieldMapping.getDestinationField();
			String sourceField = fieldMapping.getSourceField();
			if(destinationFieldName.contains(destinationField)){
				throw new SDPAPIException("sync.duplicate.destination.field.error",4001);		
			}
			if(sourceFieldName.contains(sourceField)){
				throw new SDPAPIException("sync.duplicate.source.field.error",4001);		
			}
			destinationFieldName.add(destinationField);
			sourceFieldName.add(sourceField);
		}
	}
	/**
	 * Counts the existing DataSync rows that have the same source entity and sub-module and
	 * rejects the new rule once 20 exist. For example, with 20 rows already present the count is
	 * 20, which is at least 20, so the 21st rule fails with error 4018 naming the sub-module's
	 * display value, or the source module's when there is no sub-module.
	 */
	private void checkTupleLimit(Long sourceModuleID, Long subModuleID) throws Exception{
		int maxSyncRuleLimit = 20;
		SelectQuery sq = new SelectQueryImpl(Table.getTable("DataSync"));
		sq.addSelectColumn(new Column("DataSync", "DATASYNC_ID").count());
		Criteria criteria =  new Criteria(new Column("DataSync","SOURCE_ENTITY_ID"), sourceModuleID, QueryConstants.EQUAL)
				.and(new Criteria(new Column("DataSync", "SUB_MODULE"), subModuleID, QueryConstants.EQUAL));
		sq.setCriteria(criteria);
		long count = DButilities.getInstance().executeAndGetCountFromDB(sq, 1);   
		String moduleName = subModuleID != null?SDModuleUtil.getModuleDetails(subModuleID).getDisplayValue():SDModuleUtil.getModuleDetails(sourceModuleID).getDisplayValue();
		if(count>=maxSyncRuleLimit){
        	throw new SDPAPIException("sync.rule.limit.exceeded", new Object[]{moduleName}, 4018,"sync_rule");
		}
	}
}
