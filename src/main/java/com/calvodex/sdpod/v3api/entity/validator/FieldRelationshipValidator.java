/*
 * Validates a field relationship that arrives as a sub-request of a sync rule save, reading the
 * parent SyncRule from the parent request to learn the rule's source and destination modules.
 * validate first checks the source field and the relationship/type combination through
 * validateFieldRelationship. On add, or when the relevant key changes, it then checks the chosen
 * modules against the ModuleRelationship table and fills derived values into the bean before
 * calling the base validator. preProcess uses the stored ModuleRelationship row to derive the
 * relationship type, the destination module and the inverse flag for a non-custom relationship.
 * Both methods cast the request to APIRequest.SubApiRequest, so they only work when a parent sync
 * rule request exists.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.AssociationTypeBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.FieldRelationship;
import com.calvodex.sdpod.v3api.bean.ModuleRelationship;
import com.calvodex.sdpod.v3api.bean.SyncRule;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.AssociationUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.DataSyncUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

/**
 * Used to validate FieldRelationship
 *
 */
public class FieldRelationshipValidator extends DefaultEntityValidator{

    public FieldRelationshipValidator(Entity entity) {
        super(entity);
    }

    /**
     * This method is used to validate FieldRelationship bean based on different conditions
     */
    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        // Operations other than ADD and UPDATE leave both flags false, so only the checks in
        // validateFieldRelationship and the base validator apply to them.
        boolean isAdd = apiRequest.operation == EntityOperation.ADD;
        boolean isEdit = apiRequest.operation == EntityOperation.UPDATE ;
        FieldRelationship fieldRelationship = (FieldRelationship) currentBean;
        APIRequest parentRequest = ((APIRequest.SubApiRequest) apiRequest).getParentRequest();
        SyncRule syncRule = (SyncRule) parentRequest.inputData.getCurrentBeanObject();
        currentBean.put("sync_rule",syncRule);
        Long sourceModuleID =  syncRule.getSourceModuleID();
        // A sub-module ID overrides the source module, so the source field is resolved on the
        // sub-module's entity; with source module 5 and sub-module 9, the field is looked up on
        // module 9's entity.
        if(syncRule.getSubModuleId() != null){
            sourceModuleID = syncRule.getSubModuleId();
        }
        Entity sourceEntity = Entity.getByName(SDModuleUtil.getEntityName(sourceModuleID));
        Field sourceField = EntityFields.getFieldByName(sourceEntity, fieldRelationship.getSourceField());
        Long relationshipTypeID = fieldRelationship.getRelationshipTypeID();
        Long moduleRelationshipID = fieldRelationship.getRelationshipID();
        Long destinationRelModuleID = fieldRelationship.getFieldMappingDestinationModuleID();
        // The relationship bean is looked up once and shared by validateFieldRelationship and the
        // custom-association test below.
        ModuleRelationship moduleRelationshipBean = AssociationUtil.getInstance().getModuleRelationshipBean(moduleRelationshipID);
        validateFieldRelationship(sourceField,relationshipTypeID,moduleRelationshipID,destinationRelModuleID,moduleRelationshipBean);
        // The destination module is only re-checked on add or when an update changes
        // destination_module; a module with no parent module is rejected with 4012.
        if(destinationRelModuleID != null && (isAdd || (isEdit && diff.containsKey("destination_module")))) {
            if(SDModuleUtil.getParentModule(destinationRelModuleID) == null) {
                throw new SDPAPIException("sdp.cmdb.datasync.destinationcitype.error", 4012, "destination_module");
            }
        }
        // Custom associations skip this block, and so does an update that leaves relationship
        // unchanged.
        if(moduleRelationshipID != null && !DataSyncUtil.getInstance().isCustomAssociation(moduleRelationshipBean) && (isAdd || (isEdit && diff.containsKey("relationship")))){
            SDModule parentModule = SDModuleUtil.getModuleDetails(syncRule.getDestinationModuleID());
            Criteria cri = DataSyncUtil.getInstance().getModuleRelationshipCriteria(parentModule);
            // Narrows the module's relationship criteria to this relationship ID; an empty result
            // means the relationship does not apply to the rule's destination module, which is
            // rejected with 4001.
            cri = cri.and(new Criteria(Column.getColumn("ModuleRelationship", "ENTITY_ID"), moduleRelationshipID, QueryConstants.EQUAL));
            DataObject dObj = DataAccessUtil.getInstance().get("ModuleRelationship", cri);
            if(!dObj.containsTable("ModuleRelationship")) {
                throw new SDPAPIException("sdp.cmdb.datasync.modulerelationshiptype.error", 4001, "relationship");
            }
            AssociationTypeBean associationType = moduleRelationshipBean.getAssociationType();
            ArrayList<Long> parentModulesList = SDModuleUtil.getParentModules(parentModule.getId());
            // The rule's module is added to its own parent chain so that a match on either counts
            // as "this end".
            parentModulesList.add(parentModule.getId());
            // When the relationship's destination is in the chain, the rule's module sits at the
            // destination end, so the far end is the source; with module 10 under parent 3, a
            // 10→20 relationship gives 20, and a 20→3 relationship also gives 20.
            JSONObject destinationModule =  parentModulesList.contains(moduleRelationshipBean.getDestinationModuleID()) ? moduleRelationshipBean.getSourceModule() : moduleRelationshipBean.getDestinationModule();
            // The derived destination is only filled in when the caller gave none, so an explicit
            // destination module is kept.
            if(destinationRelModuleID == null) {
                currentBean.put("destination_module",destinationModule);
            }

            currentBean.put("association_type",associationType);
        }
        // Base validation runs last, after the derived sync_rule, destination_module and
        // association_type values are on the bean.
        return super.validate(diff,currentBean,apiRequest);
    }

    /**
     * This method is used to check that while creating the field Relationship,either relationship type or relationship should be given.
     * Also when destination module is Ci to check the association condition.
     */
    private void validateFieldRelationship(Field sourceField,Long relationshipTypeID, Long moduleRelationshipID, Long destinationModuleID, ModuleRelationship moduleRelationshipBean) throws Exception {
        if(sourceField == null){
            throw new SDPAPIException("sdp.cmdb.datasync.sourcefield.error",4001,"source_field");
        }
        // The referenced entity must be in DataSyncUtil's allowed list or one of the five names
        // added here; a field with no referenced entity fails with the same error as a missing
        // field.
        Entity refEntity = sourceField.getRefEntity();
        ArrayList<String> allowedEntity = DataSyncUtil.getInstance().getAllowedEntites();
        allowedEntity.add("asset_computer");
        allowedEntity.add("orguser");
        allowedEntity.add("technician");
        allowedEntity.add("asset_switch");
        allowedEntity.add("asset_sub_virtual_machine");
        if(refEntity != null && allowedEntity.contains(refEntity.getName())){
            // At least one of relationship type or module relationship is required.
            if(relationshipTypeID == null && moduleRelationshipID == null){
                throw new SDPAPIException("sdp.cmdb.datasync.relationactionfield.error",4012);
            }
            // A custom association needs both a relationship type and a destination module.
            if((relationshipTypeID == null || destinationModuleID == null) && DataSyncUtil.getInstance().isCustomAssociation(moduleRelationshipBean)){
                   throw new SDPAPIException("sdp.cmdb.datasync.relationactiontype.error",4001);
            }

            // A relationship type without a destination module is rejected with 4012 naming
            // destination_ci_type.
            if(destinationModuleID == null && relationshipTypeID != null){
                throw new SDPAPIException("sdp.cmdb.citypes.listview.markasci.destinationmodule",4012,"destination_ci_type");
            }
        }
        else {
            throw new SDPAPIException("sdp.cmdb.datasync.sourcefield.error",4001,"source_field");
        }
    }

    /**
     * Runs for non-custom relationships on add or on a relationship change, and overwrites the
     * bean's relationship type, destination module and inverse flag with values from the stored
     * row.
     */
    @Override
    public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
        // The request comes from APIContext here, not from a parameter as in validate.
        APIRequest apiRequest = APIContext.getAPIRequest();
        Boolean isAdd = apiRequest.operation == EntityOperation.ADD;
        Boolean isEdit = apiRequest.operation == EntityOperation.UPDATE ;
        APIRequest parentRequest = ((APIRequest.SubApiRequest) apiRequest).getParentRequest();
        FieldRelationship fieldRelationship = (FieldRelationship) currentBean;
        Long modulerelationshipID = fieldRelationship.getRelationshipID();
        SyncRule syncRule = (SyncRule) parentRequest.inputData.getCurrentBeanObject();
        Long parentModuleID = syncRule.getDestinationModuleID();
        Long destinationModuleID = fieldRelationship.getDestinationModuleID();
        ModuleRelationship moduleRelationship = AssociationUtil.getInstance().getModuleRelationshipBean(modulerelationshipID);
        if(modulerelationshipID != null && !DataSyncUtil.getInstance().isCustomAssociation(moduleRelationship) && (isAdd || (isEdit && diff.containsKey("relationship")))){
            SDModule parentModule = SDModuleUtil.getModuleDetails(parentModuleID);
            Criteria cri = DataSyncUtil.getInstance().getModuleRelationshipCriteria(parentModule);
            cri = cri.and(new Criteria(Column.getColumn("ModuleRelationship", "ENTITY_ID"), modulerelationshipID, QueryConstants.EQUAL));
            DataObject dObj = DataAccessUtil.getInstance().get("ModuleRelationship", cri);
            Long existingModule = (Long) dObj.getFirstValue("ModuleRelationship","DESTINATION_MODULEID");
            ArrayList<Long> parentModules = SDModuleUtil.getParentModules(parentModuleID);
            // Same "this end" chain as in validate: the sync rule's destination module plus all
            // its parents.
            parentModules.add(parentModuleID);
            fieldRelationship.setRelationshipType((Long) dObj.getFirstValue("ModuleRelationship","ASSOCIATION_TYPEID"));
            // For a non-self association, the destination is whichever end lies outside the chain.
            // With rule module 10, a row 10→20 gives destination 20 and isInverse false, and a row
            // 20→10 gives destination 20 and isInverse true.
            if(!AssociationUtil.getInstance().isSelfAssociation(moduleRelationship)) {
                if (!parentModules.contains(existingModule)) {
                    destinationModuleID = existingModule;
                } else {
                    destinationModuleID = (Long) dObj.getFirstValue("ModuleRelationship","SOURCE_MODULEID");
                }
                fieldRelationship.setDestinationModule(destinationModuleID);
                Long temp = (Long) dObj.getFirstValue("ModuleRelationship","SOURCE_MODULEID");
                if (parentModules.contains(temp.longValue())) {
                    fieldRelationship.setIsInverse(false);
                } else {
                    fieldRelationship.setIsInverse(true);
                }
            }
            // For self associations the destination is left as given, and isInverse is only
            // derived, by the same source-module test, when the caller did not set it.
            if(fieldRelationship.getIsInverse() ==null){
                Long temp = (Long) dObj.getFirstValue("ModuleRelationship","SOURCE_MODULEID");
                if (parentModules.contains(temp)) {
                    fieldRelationship.setIsInverse(false);
                } else {
                    fieldRelationship.setIsInverse(true);
                }
            }
        }
    }
}
