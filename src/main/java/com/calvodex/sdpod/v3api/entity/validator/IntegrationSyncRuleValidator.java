/*
 * Validates integration sync rules that copy records of an integration device type into a service
 * desk module. On creation, validateAndPreProcess names the rule after the source device type and
 * destination module, and rejects an inactive asset module before base processing. validate runs
 * base validation first, then checks identifier rules and data filter conditions against the
 * source's metadata. When mappings change or the rule is being enabled, it also checks that every
 * mandatory destination layout field is mapped and that no field is mapped twice. Failures are
 * thrown as SDPAPIException, and validate returns false only when the base validator does.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.IntegrationFieldMapping;
import com.calvodex.sdpod.v3api.bean.IntegrationSyncRule;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.rule.Operation;
import com.calvodex.sdpod.v3api.utils.AssetModuleEntityDOUtil;
import com.calvodex.sdpod.v3api.utils.IntegrationDataSyncUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class IntegrationSyncRuleValidator extends DefaultEntityValidator {

    public IntegrationSyncRuleValidator(Entity entity) {
        super(entity);
    }

    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        // Only creation (no old bean) is named and checked here; edits keep their name and skip
        // the active-module check.
        if(oldBean == null){
            IntegrationSyncRule newSyncRuleObj = (IntegrationSyncRule) newBean;
            Long sourceModuleID = newSyncRuleObj.getSourceModuleID();
            Long destinationModuleID = newSyncRuleObj.getDestinationModuleID();
            SDModule destinationModule = SDModuleUtil.getModuleDetails(destinationModuleID);
            String sourceModuleName = IntegrationDataSyncUtil.getInstance().getDeviceTypeName(sourceModuleID);
            String destinationModuleName = destinationModule.getDisplayValue();

            // Any name given in the request is overwritten; source "X" and destination module
            // shown as "Y" yield "X to Y".
            String name = sourceModuleName + " to " + destinationModuleName;
            newBean.put("name", name);

            // Only destination modules in the asset category must be active.
            if("asset".equals(destinationModule.getCategoryName())) {
                if (!AssetModuleEntityDOUtil.getInstance().isActive(destinationModuleID)) {
                    throw new SDPAPIException("sync.asset.module.inactive.error", 4001);
                }
            }
        }
        super.validateAndPreProcess(oldBean, newBean);
    }

    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        boolean isValid = super.validate(diff, currentBean, apiRequest);
        // A base validation failure stops processing before the rule-specific checks.
        if(!isValid) return false;

        // Identifier rules are checked on every call whatever the diff; conditions only on add or
        // when condition changes.
        validateIdentificationRuleField(diff, (IntegrationSyncRule) currentBean, apiRequest);
        validateConditionField(diff, (IntegrationSyncRule) currentBean, apiRequest);

        // A null diff means a full check. Enabling the rule re-checks mappings even if they are
        // unchanged, while disabling it does not.
        if(diff ==null || diff.containsKey("field_mapping") || (diff.containsKey("is_enabled") && currentBean.getBoolean("is_enabled"))) {
            isAllMandatoryFieldMapped(((IntegrationSyncRule) currentBean).getFieldMappingList(), ((IntegrationSyncRule) currentBean).getSourceModuleID(), ((IntegrationSyncRule) currentBean).getDestinationModuleID());
            checkIfDuplicateFieldExists(((IntegrationSyncRule) currentBean).getFieldMappingList());
        }
        return true;
    }

    private void validateIdentificationRuleField(Map<String, FieldDiff> diff, IntegrationSyncRule bean , APIRequest apiRequest) throws Exception {
        Long sourceModuleId  = bean.getSourceModuleID();
        Long destinationModuleId = bean.getDestinationModuleID();
        JSONObject metaInfo = IntegrationDataSyncUtil.getInstance().getMetaInfo(sourceModuleId);
        // A rule without identifier rules is treated as an empty list and passes.
        JSONArray identificationRules = bean.getIdentifierRule() != null ? (JSONArray)bean.getIdentifierRule() : new JSONArray();
        for(Object identificationRule : identificationRules){
            validateIdentifierRuleObject((JSONObject) identificationRule,metaInfo,destinationModuleId);

        }

    }

    private void validateIdentifierRuleObject(JSONObject identificationRule, JSONObject metaInfo, Long destinationModuleId) throws Exception {
        String sourceField = identificationRule.getString("source_field");
        // The source field must be a key under "fields" in the device type metadata; otherwise
        // 4001 on identifier_rule.
        if(!metaInfo.getJSONObject("fields").has(sourceField)){
            throw new SDPAPIException(4001,"identifier_rule");
        }
        String destinationField = identificationRule.getString("destination_field");
        String destinationModule = SDModuleUtil.getEntityName(destinationModuleId);
        // The destination field must exist on the entity of the rule's destination module.
        if(EntityFields.getFieldByName(Entity.getByName(destinationModule),destinationField) == null){
            throw new SDPAPIException(4001,"identifier_rule");
        }


        // Only the IS, SW, EW and LIKE condition keys are accepted for identifier rules.
        HashSet<String> allowedConditionsForIdentificationRule = new HashSet<>(Arrays.asList(Operation.Conditions.IS.getKey(),Operation.Conditions.SW.getKey(),Operation.Conditions.EW.getKey(),Operation.Conditions.LIKE.getKey()));
        String condition = identificationRule.getString("condition");
        if(!allowedConditionsForIdentificationRule.contains(condition)){
            throw new SDPAPIException(4001,"identifier_rule");
        }


        // Children are validated with the same rules to any depth; a missing or empty children
        // array ends the recursion.
        if(identificationRule.optJSONArray("children") != null && identificationRule.optJSONArray("children").length() > 0){
            JSONArray children =  identificationRule.getJSONArray("children");
            for(Object child : children){
                validateIdentifierRuleObject((JSONObject) child,metaInfo,destinationModuleId);
            }
        }
    }

    /**
     * This method is used to validate the condition field in the data filter rule
     */
    private void validateConditionField(Map<String, FieldDiff> diff, IntegrationSyncRule bean , APIRequest apiRequest) throws Exception {
        // Runs for every ADD, and for UPDATE only when the diff contains condition.
        if(EntityOperation.ADD.equals(apiRequest.operation) || EntityOperation.UPDATE.equals(apiRequest.operation) && diff.containsKey("condition")) {
            Long deviceTypeID = bean.getSourceModuleID();
            JSONObject metaInfo = IntegrationDataSyncUtil.getInstance().getMetaInfo(deviceTypeID);
            JSONArray condition = bean.getCondition()!= null ? (JSONArray) bean.getCondition() : new JSONArray();
            for(Object conditionObject : condition) {
                JSONObject conditionObjectJson = (JSONObject) conditionObject;
                String field = conditionObjectJson.getString("field");
                // Each filter field must be present in the device type metadata; otherwise 4001 on
                // condition.
                if(!metaInfo.getJSONObject("fields").has(field)){
                    throw new SDPAPIException(4001,"condition");
                }

                JSONObject fieldMeta = metaInfo.getJSONObject("fields").getJSONObject(field);
                // The field key is written into its metadata as name before the Field used by
                // isOperatorValid is built from it.
                fieldMeta.put("name",field);
                Operation conditions = Operation.Conditions.getConditions(conditionObjectJson.getString("condition")).createNewInstance();
                boolean isValidOp = isOperatorValid(conditions, fieldMeta);

                if (!isValidOp) {
                    throw new SDPAPIException(4001, "condition");
                }
            }
        }
    }

    /**
     * Picks the allowed operator symbols by the field's type. Numeric and date types share the
     * same ten symbols, boolean and reference fields allow only = and !=, text types add like, nl,
     * sw and ew, and any other type allows only "=". For example, "between" on a DATETIME passes
     * and "like" on an INT fails.
     */
    private boolean isOperatorValid(Operation operator, JSONObject fieldMeta) throws Exception {
        List<String> NUMERIC_SYMBOLS = Arrays.asList("=", "!=", ">", "<", "gt", "lt", "between", "not between", ">=", "<=");
        List<String> DATE_SYMBOLS = Arrays.asList("=", "!=", ">", "<", "between", "not between", ">=", "<=", "lt", "gt");
        List<String> BOOLEAN_SELECTION_SYMBOLS = Arrays.asList("=", "!=");
        List<String> TEXT_SYMBOLS = Arrays.asList("=", "!=", "like", "nl", "sw", "ew");
        List<String> BOOLEAN_SYMBOLS = Arrays.asList("=", "!=");
        List<String> REFERENCE_SYMBOLS = Arrays.asList("=", "!=");

        Field field =  new Field(fieldMeta);
        if(field == null) return false;
        FieldType fieldType = field.getFieldType();
        String opSymbol = operator.getSymbol();
        switch (fieldType){
            case INT:
            case FLOAT:
            case DOUBLE:
            case LONG:
            case SEQUENCE_NUMBER:
            case COST:
            case MEMORY:
                return NUMERIC_SYMBOLS.contains(opSymbol);
            case BOOLEAN:
                return BOOLEAN_SYMBOLS.contains(opSymbol);
            case I18N_STRING:
            case STRING:
            case EMAIL:
            case MULTI_SELECT:
            case COLOR:
            case HTML:
            case PASSWORD:
            case IP_ADDRESS:
                return TEXT_SYMBOLS.contains(opSymbol);
            case DATE:
            case DATETIME:
                return DATE_SYMBOLS.contains(opSymbol);
            case REFERED_FIELD:
                return REFERENCE_SYMBOLS.contains(opSymbol);
            default:
                return opSymbol.equals("=");
        }
    }


    /**
     * Builds the set of mandatory field names from the default layouts of the destination module
     * and each of its parents, then removes every mapped destination field; any name left over
     * fails with 4012.
     */
    private void isAllMandatoryFieldMapped(List<IntegrationFieldMapping> fieldMappingList, Long deviceTypeID, Long destinationEntityId) throws Exception {
        List<Long> parentModuleList = SDModuleUtil.getParentModules(destinationEntityId);
        parentModuleList.add(destinationEntityId);
        Entity destinationEntity = Entity.getByName(SDModuleUtil.getEntityName(destinationEntityId));
        String syncTo = IntegrationDataSyncUtil.getInstance().getSyncToByDeviceTypeID(deviceTypeID);
        // For asset sync the layouts come from all_product_type, otherwise from ci_type.
        Entity moduleEntity = "asset".equals(syncTo) ? Entity.getByName("all_product_type") : Entity.getByName("ci_type");
        // A set, so a field that appears in several layouts is counted once.
        Set<String> fieldNames = new HashSet<>();
        for(Long parentId: parentModuleList) {
            JSONObject parentLayout = SDModuleUtil.getDefaultLayout(moduleEntity, parentId);
            // Missing layouts, and layouts without sections, add no fields.
            if (parentLayout != null && !parentLayout.isNull("sections")) {
                for (Object section : parentLayout.getJSONArray("sections")) {
                    JSONObject secObj = (JSONObject) section;
                    JSONArray fields = secObj.getJSONArray("fields");
                    for (Object field : fields) {
                        JSONObject fieldObj = (JSONObject) field;
                        String fieldName = fieldObj.getString("name");
                        Field fieldProp = EntityFields.getFieldByName(destinationEntity, fieldName);
                        // mandatory layout fields, leaving out the account field on MSP and the state field for asset sync
                        if (fieldProp != null && !fieldProp.isNullable() && !"name".equals(fieldName) && (!ServiceDeskUtil.isMSPLicense() || !"account".equals(fieldName)) && (!"asset".equals(syncTo) || !"state".equals(fieldName))) {
                            fieldNames.add(fieldName);
                        }
                    }
                }
            }
        }

        // If layouts require a and b and only a is mapped, b remains and the check fails.
        for(IntegrationFieldMapping fieldMapping : fieldMappingList){
            String destinationField = fieldMapping.getDestinationField();
            if(fieldNames.contains(destinationField)){
                fieldNames.remove(destinationField);
            }
        }

        if(!fieldNames.isEmpty()) throw new SDPAPIException("sync.mandatory.field.map.error",4012);
    }

    /**
     * Fails on the first repeated field. For each mapping the destination is checked before the
     * source, so (s1→d1),(s2→d1) fails as a duplicate destination and (s1→d1),(s1→d2) as a
     * duplicate source; an empty list passes.
     */
    private void checkIfDuplicateFieldExists(List<IntegrationFieldMapping> fieldMappingList) throws Exception {
        Set<String> sourceFieldName = new HashSet<>();
        Set<String> destinationFieldName = new HashSet<>();
        for(IntegrationFieldMapping fieldMapping : fieldMappingList){
            String destinationField = fieldMapping.getDestinationField();
            String sourceField = fieldMapping.getSourceField();
            if(destinationFieldName.contains(destinationField)){
                throw new SDPAPIException("sync.duplicate.destination.field.error", 4001);
            }
            if(sourceFieldName.contains(sourceField)){
                throw new SDPAPIException("sync.duplicate.source.field.error", 4001);
            }
            // Names are recorded only after both checks, so a mapping is never compared with
            // itself.
            destinationFieldName.add(destinationField);
            sourceFieldName.add(sourceField);
        }
    }

}
