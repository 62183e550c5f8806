/*
 * Loads workflow settings from JSON files under a configuration directory and keeps them in static
 * concurrent maps, one entity-level config per module and one config per (module, workflow type)
 * or (module, action type). initialize must run first, because it sets the directory path and
 * builds defaultWorkFlowConf, which loadEntityWorkflow clones for every module. A module's config
 * is filled from its JSON by reflection: keys are matched to fields of the same name. Then each
 * entry in its "workflows" array gets its own subclass instance, seeded with the module's values
 * before its own rule file is applied. Lookups fall back to a base entity name and can load a
 * default file on demand. A copy with per-module user settings merged in is then returned. The
 * nested enums name the action, workflow, criteria and notification kinds that those files refer
 * to.
 */
package com.calvodex.sdpod.v3api.workflow.config;

import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.rule.ActionDispatcher;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.WorkFlow;
import com.calvodex.sdpod.v3api.workflow.WorkFlowException;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutor;
import com.calvodex.sdpod.v3api.workflow.WorkFlowFactory;
import com.calvodex.sdpod.v3api.workflow.WorkFlowList;
import com.calvodex.sdpod.v3api.workflow.event.WorkFlowEvent;
import com.calvodex.sdpod.v3api.workflow.event.WorkFlowEventFactory;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowHistory;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.JSONUtil;
import com.calvodex.servicedesk.utils.SDFeatureEnum;
import com.calvodex.servicedesk.utils.SDSubEntityEnum;
import com.calvodex.servicedesk.v3api.entity.SDFeature;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import java.io.File;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Abstract base for every workflow and action configuration. Concrete subclasses are created
 * reflectively from class names given in JSON, and each supplies initWorkFlowConfig and the
 * dispatcher lookups. Cloneable, because cached configs are copied before callers get them.
 */
public abstract class WorkFlowConfig implements Cloneable {
	private static final WFLogger WF_LOGGER = WFLogger.getLogger(WorkFlowConfig.class.getSimpleName());
	/**
	 * Set by initialize to the conf directory plus "workflow". getMergedBaseWorkFlowJSON and
	 * getDefaultConfig resolve every file against it, so nothing can be loaded before initialize
	 * runs.
	 */
	protected static String workFlowConfDirPath;
	
	/**
	 * Template cloned by loadEntityWorkflow for every module. It holds only the WorkFlowConfig
	 * fields found in workflow_default_conf.json and is null until initialize has run.
	 */
	protected static WorkFlowConfig defaultWorkFlowConf = null;
	/**
	 * Module name to entity-level config, filled by loadEntityWorkflow. getEntityDefaultConf also
	 * stores the base entity's instance under extended entity names, so one instance can appear
	 * under several keys.
	 */
	protected static ConcurrentHashMap<String, WorkFlowConfig> entityConfigMap = new ConcurrentHashMap<>();
	/**
	 * (module, workflow type) to per-type config, filled by initializeEntityWorkFlows.
	 * getWorkflowConf adds clones of a base entity's config under extended entity names.
	 */
	protected static ConcurrentHashMap<Pair<String,WorkFlowType>, WorkFlowConfig> entityWorkFlowConfigMap = new ConcurrentHashMap<>();
	/**
	 * Module name to the class named by workflow_util_class_name. validateEntityWorkFlowsConf
	 * rejects a module with no entry here, so loadEntityWorkflow fills it before validating.
	 */
	protected static ConcurrentHashMap<String, Class> entityWorkFlowRuleUtilMap = new ConcurrentHashMap<>();
	protected static ConcurrentHashMap<String, Class> entityFlowBuilderUtilMap = new ConcurrentHashMap<>();
	
	/**
	 * Name of the file currently being read, kept only for the failure log in initialize.
	 * getMergedBaseWorkFlowJSON overwrites it too, so after an extends_base_file chain it names
	 * the deepest file opened, not the entry file.
	 */
	private static String currentConfFileToBeLoaded = null;

	/**
	 * No-argument constructor that initializeEntityWorkFlows relies on when it calls newInstance
	 * on subclasses named in JSON.
	 */
	protected WorkFlowConfig(){

	}

	/**
	 * The snake_case fields are filled by copyFromJSON and initializeDefaultConfigurations, which
	 * match JSON keys to declared field names exactly. Renaming such a field stops its key from
	 * being read, with no error. This flag comes from the workflow entry through
	 * checkifWorkFlowEnabled, and getWorkflowConf returns nothing while it is false.
	 */
	protected Boolean is_workflow_enabled = false;

	protected String entity_holder_class_name;

	/**
	 * Filled lazily from entity_holder_class_name by getEntityHolderClass. copyField shares the
	 * resolved Class reference, so clones see whatever was cached when they were copied.
	 */
	protected Class entityHolderClass;

	/**
	 * Has no default, so filterByExtendedEntities returns null unless the JSON sets it, and
	 * unboxing that result throws.
	 */
	protected Boolean filter_by_extended_entities;
	
	protected Boolean apply_for_base_entity = false;
	
	protected Boolean has_sgt = false;
	protected Boolean has_csi = false;
	
	/**
	 * Path that getSite_field resolves with APIFrameworkUtil.getFieldForXPath. The other
	 * *_field_name values below are resolved by plain name through EntityFields.getFieldByName.
	 */
	protected String site_field_name;

	protected Field site_field;

	protected String group_field_name;

	protected Field group_field;

	protected String technician_field_name;

	protected Field technician_field;

	protected String category_field_name;

	protected Field category_field;

	protected String subcategory_field_name;

	protected Field subcategory_field;

	protected String item_field_name;

	protected Field item_field;

	protected String template_field_name;

	protected Field template_field;
	
	protected String department_field_name;
	
	protected String region_field_name;
	
	protected String requester_field_name;

	/**
	 * Defaults to an empty string rather than null, so callers of getStatusFieldName get "" when
	 * no status field is configured.
	 */
	protected String status_field_name = "";

	protected String overdue_field_name = "overdue";

	protected String created_by_field_name;

	protected Field created_by_field;
	
	/**
	 * JSON array of entity names. isWorkFlowConfigured checks membership in it, and
	 * getApplyForExtendedEntities turns it into strings.
	 */
	protected JSONArray apply_for_extended_entities;
	
	/**
	 * Raw JSON arrays of workflow type names. getAuthWorkFlows, getPreWorkFlows and
	 * getPostWorkFlows convert them once into the matching *_list fields below.
	 */
	protected JSONArray auth_workflows_execution_order;

	protected JSONArray pre_workflows_execution_order;

	protected JSONArray post_workflows_execution_order;
	
	protected List<WorkFlowType> auth_workflows_execution_order_list;

	protected List<WorkFlowType> pre_workflows_execution_order_list;

	protected List<WorkFlowType> post_workflows_execution_order_list;
	
	protected String workflow_history_class_name;
	
	protected Class workFLowHistoryClass;
	
	protected String workflow_executor_class_name;
	
	protected Class workFlowExecutorClass;
	
	protected String workflow_rule_class_name;
	
	protected Class workFlowRuleClass;
	
	protected String workflow_list_class_name;
	
	protected Class workFlowListClass;
	
	protected String workflow_event_factory_name;

	protected Class workflowEventFactoryClass;
	
	protected String mandatory_field_condition_class_name;
	
	protected Class mandatoryFieldConditionClass;
	
	protected String default_notification_action;
	
	protected Class defaultNotificationActionClass;
	
	protected String default_external_action;
	
	protected Class defaultExternalActionClass;
	
	protected String default_negate_action;
	
	protected Class defaultNegateActionClass;
	
	protected String default_field_update_action;
	
	protected Class defaultFieldUpdateActionClass;

	protected String workflow_metadetails_class_name;
	
	protected Class workFlowMetaDetailsClass;
	
	protected String default_webhook_action;

	protected Class defaultWebhookActionClass;
	
	protected String workflow_criteria_validator_class_name;
	
	protected Class workFlowCriteriaValidatorClass;

	protected String workflow_util_class_name;

	protected String flow_builder_util_class_name;

	/**
	 * Canonical file path to the config built from that file. initialize checks it so that no file
	 * is loaded twice in one run.
	 */
	protected static Map confFileMap;
	
	/**
	 * Module name. It is the key in every static map and the text substituted for "$(module)" by
	 * replacePlaceHolders.
	 */
	protected String module;

	protected String parent_entity;
	
	protected String base_entity;

	protected JSONObject allowed_sub_fields_for_notification;
	
	protected JSONArray additional_notification_dollar_variables;

	protected JSONArray attachment_dollar_variables;

	protected JSONObject modify_dollar_variable_for_notification;

	protected String entity_for_history_persistence;

	protected String entity_for_notification_persistence;

	/**
	 * Workflow type this config serves. ActionConfig fixes it to INDEPENDENT_ACTION.
	 * getClientConfiguration calls name() on it, so it must be set before that is used.
	 */
	protected WorkFlowType workFlowType;

	/**
	 * May contain "$(module)", which replacePlaceHolders substitutes. getRuleEntity looks the
	 * entity up once and caches it, so the substitution must happen before the first call.
	 */
	protected String rule_entity_name;
	
	protected Entity ruleEntity;
	
	protected String workflow_factory_name;
	
	protected Class workflowFactoryClass;
	
	protected String instance_cache_key;
	
	protected List<WorkFlowEvent> supportedWorkflowEvents;
	
	protected Boolean has_timer = false;
	
	protected String api_security_template_name;
	
	protected Boolean use_current_entity_name_as_key = false;
	
	public Boolean getUse_current_entity_name_as_key() {
		return use_current_entity_name_as_key;
	}

	/**
	 * Builds the JSON handed to the client: the workflow type's constant name plus each key from
	 * getAllowedKeysForClient that toJSONObject produced. For example, with the default key list
	 * and validations present, it yields
	 * {"workflowType":"BUSINESS_RULES","api_validations":{...}}. Keys absent from the serialized
	 * config are left out rather than sent as null.
	 */
	public JSONObject getClientConfiguration() {
		JSONObject clientConfig = new JSONObject();
		clientConfig.put("workflowType", workFlowType.name());
		List<String> allowedKeys = getAllowedKeysForClient();
		JSONObject workflowConfig = toJSONObject();
		for(String key : allowedKeys) {
			if(workflowConfig.has(key)) {
				Object configKeyValue = workflowConfig.get(key);
				// Any "dummy_key" entry is stripped from object values before they are sent.
				if(configKeyValue instanceof JSONObject) {
					((JSONObject) configKeyValue).remove("dummy_key");
				}
				// Looked up for each key, so a module's WorkFlowRuleUtil can rewrite any allowed
				// value for this workflow type before it is added.
				Optional<WorkFlowRuleUtil> workFlowRuleUtil = WorkFlowRuleUtil.getInstance(module);
				if(workFlowRuleUtil.isPresent()) {
					configKeyValue = workFlowRuleUtil.get().modifyClientConfigurationValues(key, configKeyValue, workFlowType);
				}
				clientConfig.put(key, configKeyValue);
			}
		}
		return clientConfig;
	}

	/**
	 * Subclasses widen this list. appendUserConfig uses the same list to decide which
	 * user-configuration keys may be merged in.
	 */
	public List<String> getAllowedKeysForClient() {
		return Arrays.asList(new String[]{"api_validations"});
	}
	
	/**
	 * Combined at several levels: default, entity and per-type. loadEntityWorkflow and
	 * initializeEntityWorkFlows combine them, and appendUserConfig merges user settings into it
	 * key by key.
	 */
	protected  JSONObject api_validations =null;
	
	protected JSONObject custom_function_options;

	protected Boolean use_default_rule_urls;

	//Used for criteria
	protected JSONArray criteria_ignore_none_fields;

	protected JSONArray criteria_sub_field_list;

	protected JSONObject criteria_field_type_conditions;

	protected JSONObject criteria_type_override;

	protected JSONObject criteria_meta_override; 

	protected JSONArray criteria_special_formats;

	protected JSONArray criteria_def_sub_fields;

	protected String account_field_name;

	protected Field account_field;

	public Boolean has_sgt() {
		return has_sgt;
	}

	public Boolean has_csi() {
		return has_csi;
	}

	/**
	 * Re-resolves the field on every call while a name is configured. Otherwise it returns
	 * whatever account_field already holds, which may be null.
	 */
	public Field getAccount_field() {
		if(account_field_name != null){
			account_field = APIFrameworkUtil.getFieldForXPath(Entity.getByName(module),account_field_name);
		}
		return account_field;
	}

	public String getAccountFieldName(){
		return account_field_name;
	}
	
	/**
	 * Resolves the site path against the module's entity on every call, so changes to the entity's
	 * field metadata are picked up without reloading the config.
	 */
	public Field getSite_field() {
		if(site_field_name != null) {
			site_field = APIFrameworkUtil.getFieldForXPath(Entity.getByName(module),site_field_name);
		}
		return site_field;
	}
	
	public String getSiteFieldName() {
		return site_field_name;
	}
	
	public String getGroupFieldName() {
		return group_field_name;
	}
	
	public String getDepartment_field_name() {
		return department_field_name;
	}
	
	public String getRegion_field_name() {
		return region_field_name;
	}
	
	public String getRequester_field_name() {
		return requester_field_name;
	}

	/**
	 * Like the other *_field getters below, it looks the field up by name on the module's entity
	 * each time a name is set, and falls back to the stored Field otherwise.
	 */
	public Field getGroup_field() {
		if(group_field_name != null) {
			group_field = EntityFields.getFieldByName(Entity.getByName(module), group_field_name);
		}
		return group_field;
	}

	public String getStatusFieldName() {
		return status_field_name;
	}
	
	public String getOverDueFieldName(){
		return overdue_field_name;
	}

	public Field getTechnician_field() {
		if(technician_field_name != null) {
			technician_field = EntityFields.getFieldByName(Entity.getByName(module), technician_field_name);
		}
		return technician_field;
	}

	public Field getCategory_field() {
		if(category_field_name != null) {
			category_field = EntityFields.getFieldByName(Entity.getByName(module), category_field_name);
		}
		return category_field;
	}

	public Field getSubcategory_field() {
		if(subcategory_field_name != null) {
			subcategory_field = EntityFields.getFieldByName(Entity.getByName(module), subcategory_field_name);
		}
		return subcategory_field;
	}

	public Field getItem_field() {
		if(item_field_name != null) {
			item_field = EntityFields.getFieldByName(Entity.getByName(module), item_field_name);
		}
		return item_field;
	}

	public Field getTemplate_field() {
		if(template_field_name != null) {
			template_field = EntityFields.getFieldByName(Entity.getByName(module), template_field_name);
		}
		return template_field;
	}

	public Field getCreatedBy_field() {
		if(created_by_field_name != null) {
			created_by_field = EntityFields.getFieldByName(Entity.getByName(module), created_by_field_name);
		}
		return created_by_field;
	}
	
	public String getModule() {
		return module;
	}

	public String getParentEntity() {
		return parent_entity;
	}

	public String getBaseEntity() {
		return base_entity;
	}
	
	public JSONObject getAllowed_sub_fields_for_notification() {
		return allowed_sub_fields_for_notification;
	}

	/**
	 * Returns null both when no sub-field map is configured and when the field has no entry, so
	 * callers cannot tell the two cases apart.
	 */
	public JSONArray getAllowedSubFieldsForField(String fieldName) {
		if(allowed_sub_fields_for_notification != null && allowed_sub_fields_for_notification.has(fieldName)){
			return allowed_sub_fields_for_notification.optJSONArray(fieldName);
		}
		return null;
	}
	
	/**
	 * Resolves and caches the holder class on first use. It has no null guard, so the name must be
	 * set; validateEntityWorkFlowsConf enforces this for entity configs.
	 */
	public Class<EntityDOHolder> getEntityHolderClass() throws ClassNotFoundException {
		if(entityHolderClass == null) {
			entityHolderClass = Class.forName(entity_holder_class_name);
		}
		return entityHolderClass;
	}

	/**
	 * The history class is optional: with no name configured this returns null instead of
	 * throwing.
	 */
	public Class<WorkFlowHistory> getWorkFlowHistoryClass() throws ClassNotFoundException {
		if(workFLowHistoryClass == null && workflow_history_class_name != null) {
			workFLowHistoryClass = Class.forName(workflow_history_class_name);
		}
		return workFLowHistoryClass;
	}
	
	/**
	 * Like the rule, meta-details, criteria-validator and list getters below, it has no null guard
	 * on the name, so an unset name makes Class.forName fail on first use.
	 */
	public Class<WorkFlowExecutor> getWorkFlowExecutorClass() throws ClassNotFoundException {
		if(workFlowExecutorClass == null) {
			workFlowExecutorClass = Class.forName(workflow_executor_class_name);
		}
		return workFlowExecutorClass;
	}

	public Class<WorkFlow> getWorkFlowRuleClass() throws ClassNotFoundException {
		if(workFlowRuleClass == null) {
			workFlowRuleClass = Class.forName(workflow_rule_class_name);
		}
		return workFlowRuleClass;
	}
	
	public Class<WorkFlow> getWorkFlowMetaDetailsClass() throws ClassNotFoundException {
		if(workFlowMetaDetailsClass == null) {
			workFlowMetaDetailsClass = Class.forName(workflow_metadetails_class_name);
		}
		return workFlowMetaDetailsClass;
	}

	public Class<WorkFlow> getWorkFlowCriteriaValidatorClass() throws ClassNotFoundException {
		if(workFlowCriteriaValidatorClass == null) {
			workFlowCriteriaValidatorClass = Class.forName(workflow_criteria_validator_class_name);
		}
		return workFlowCriteriaValidatorClass;
	}

	public Class<WorkFlowList> getWorkFlowListClass() throws ClassNotFoundException {
		if(workFlowListClass == null) {
			workFlowListClass = Class.forName(workflow_list_class_name);
		}
		return workFlowListClass;
	}

	public Boolean filterByExtendedEntities() {
		return filter_by_extended_entities;
	}
	
	public Boolean getApplyForBaseEntity() {
		return apply_for_base_entity;
	}
	
	/**
	 * Never returns null: an absent or empty array gives a new empty list, and every element is
	 * turned into a string with toString.
	 */
	public List<String> getApplyForExtendedEntities(){
		if (apply_for_extended_entities!=null&&!apply_for_extended_entities.isEmpty()){
			return apply_for_extended_entities.toList().stream().map(entity -> entity.toString()).collect(Collectors.toList());
		}
		return new ArrayList<>();
	}
	
	public Boolean hasExtendedEntities() {
		return (apply_for_extended_entities != null && !apply_for_extended_entities.isEmpty());
	}
	
	/**
	 * Built once from the JSON array and then cached, so later edits to
	 * auth_workflows_execution_order have no effect. An unknown type name becomes a null entry,
	 * which WorkFlowType.getValueForString also logs. Returns null when no order is configured.
	 */
	public List<WorkFlowType> getAuthWorkFlows() {
		if(auth_workflows_execution_order_list == null && auth_workflows_execution_order !=null) {
			auth_workflows_execution_order_list = new ArrayList<>();
			for(int i = 0; i < auth_workflows_execution_order.length(); i++) {
				auth_workflows_execution_order_list.add(WorkFlowType.getValueForString(auth_workflows_execution_order.getString(i)));
			}
		}
		
		return auth_workflows_execution_order_list;
	}
	
	public List<WorkFlowType> getPreWorkFlows() {
		if(pre_workflows_execution_order_list == null && pre_workflows_execution_order !=null) {
			pre_workflows_execution_order_list = new ArrayList<>();
			for(int i = 0; i < pre_workflows_execution_order.length(); i++) {
				pre_workflows_execution_order_list.add(WorkFlowType.getValueForString(pre_workflows_execution_order.getString(i)));
			}
		}
		
		return pre_workflows_execution_order_list;
	}
	
	public List<WorkFlowType> getPostWorkFlows() {
		if(post_workflows_execution_order_list == null && post_workflows_execution_order !=null) {
			post_workflows_execution_order_list = new ArrayList<>();
			for(int i = 0; i < post_workflows_execution_order.length(); i++) {
				post_workflows_execution_order_list.add(WorkFlowType.getValueForString(post_workflows_execution_order.getString(i)));
			}
		}
		
		return post_workflows_execution_order_list;
	}

	/**
	 * Resolves workflow_factory_name once and caches it. Returns null when no factory is named,
	 * whatever type is passed.
	 */
	public Class<WorkFlowFactory> getWorkFlowFactory(WorkFlowType workflowType) throws Exception {
		if(workflowFactoryClass == null && workflow_factory_name != null){
			workflowFactoryClass = Class.forName(workflow_factory_name);
		}
		return  workflowFactoryClass;
	}

	public Class<WorkFlowEventFactory> getWorkFlowEventFactoryClass() throws Exception {
		if(workflowEventFactoryClass == null && workflow_event_factory_name != null){
			workflowEventFactoryClass = Class.forName(workflow_event_factory_name);
		}
		return  workflowEventFactoryClass;
	}
	
	public Class getMandatoryFieldConditionClass() throws Exception {
		if(mandatoryFieldConditionClass == null && mandatory_field_condition_class_name != null){
			mandatoryFieldConditionClass = Class.forName(mandatory_field_condition_class_name);
		}
		return  mandatoryFieldConditionClass;
	}

	/**
	 * The default action class getters below share one rule: each resolves its configured name
	 * once and returns null when no name is set.
	 */
	public Class<ActionDispatcher> getDefaultNotificationActionClass() throws Exception {
		if(defaultNotificationActionClass == null && default_notification_action != null) {
			defaultNotificationActionClass = Class.forName(default_notification_action);
		}
		return defaultNotificationActionClass;
	}
	
	public Class<ActionDispatcher> getDefaultFieldUpdateActionClass() throws Exception {
		if(defaultFieldUpdateActionClass == null && default_field_update_action != null) {
			defaultFieldUpdateActionClass = Class.forName(default_field_update_action);
		}
		return defaultFieldUpdateActionClass;
	}

	public Class<ActionDispatcher> defaultWebhookActionClass() throws Exception {
		if(defaultWebhookActionClass == null && default_webhook_action != null) {
			defaultWebhookActionClass = Class.forName(default_webhook_action);
		}
		return defaultWebhookActionClass;
	}

	public Class<ActionDispatcher> getDefaultNegateActionClass() throws Exception {
		if(defaultNegateActionClass == null && default_negate_action != null) {
			defaultNegateActionClass = Class.forName(default_negate_action);
		}
		return defaultNegateActionClass;
	}

	public Class<ActionDispatcher> getDefaultExternalActionClass() throws Exception {
		if(defaultExternalActionClass == null && default_external_action != null) {
			defaultExternalActionClass = Class.forName(default_external_action);
		}
		return defaultExternalActionClass;
	}
	
	public List<WorkFlowEvent> getSupportedWorkflowEvents() {
		return supportedWorkflowEvents;
	}
	
	/**
	 * Base answer is false; subclasses that need workflow events override it.
	 */
	public boolean isWorkflowEventsRequired() {
		return false;
	}
	
	public String getInstanceCacheKey() {
		return instance_cache_key;
	}
	
	/**
	 * Looked up once and cached. clone copies the cached Entity along with the name, so
	 * placeholders must already be substituted before the first call.
	 */
	public Entity getRuleEntity() {
		if(ruleEntity == null) {
			ruleEntity = Entity.getByName(rule_entity_name);
		}
		return ruleEntity;
	}
	
	/**
	 * Base version returns the same entity for every invocation type; subclasses can override it
	 * to vary by phase.
	 */
	public Entity getRuleEntity(WorkFlowInvocationType invocationType) {
		if(ruleEntity == null) {
			ruleEntity = Entity.getByName(rule_entity_name);
		}
		return ruleEntity;
	}
	
	public Boolean hasTimer() {
		return has_timer;
	}
	
	public WorkFlowType getWorkFlowType() {
		return workFlowType;
	}
	
	public JSONArray getAdditionalNotificationDollarVariables() {
		return additional_notification_dollar_variables;
	}

	public JSONArray getAttachmentDollarVariables() {
		return attachment_dollar_variables;
	}
	
	public JSONObject getModify_dollar_variable_for_notification() {
		return modify_dollar_variable_for_notification;
	}
	
	public String getApi_security_template_name() {
		return api_security_template_name;
	}

	/**
	 * Reflective serialization through JSONUtil. Both toString and getClientConfiguration build on
	 * it.
	 */
	public JSONObject toJSONObject() {
		return JSONUtil.getInstance().toJSONObject(this);
	}
	
	public String getEntity_for_history_persistence(){ return entity_for_history_persistence; }

	public String getEntity_for_notification_persistence(){ return entity_for_notification_persistence; }

	public JSONObject getAPIValidationJSON(){
		return api_validations;
	}
	
	@Override
	public String toString() {
		return "Module : "+module + ". Config JSON : "+toJSONObject().toString();
	}
	
	/**
	 * Subclasses map an action type to its dispatcher class for a given phase (authorization,
	 * pre-DB, post-DB or view).
	 */
	public abstract Class<ActionDispatcher> getActionDispatcherClass(ActionType actionType, WorkFlowInvocationType invocationType);
	
	public abstract Class<ActionDispatcher> getExternalActionReturnOperationDispatcherClass(ExternalActionReturnOperationType scriptActionType, WorkFlowInvocationType invocationType);

	public abstract Set<ExternalActionReturnOperationType> getSupportedExternalReturnOperations(WorkFlowInvocationType invocationType);
	
	/**
	 * Action kinds that may appear in workflow JSON. Each carries the JSON key it is written under
	 * and the sub-action kinds allowed beneath it, and some also carry a feature or sub-entity.
	 * SCRIPT and EXECUTE_CLASS share the key "script_action", so key-based lookups can match both.
	 */
	public enum ActionType {
		NEGATE("negate_action"),
		SCRIPT("script_action"),
		EXECUTE_CLASS("script_action"),
		FIELD_UPDATE("field_update"),
		/**
		 * The only constant built with a sub-entity; getSubEntityNameInMCP returns null for every
		 * other constant.
		 */
		NOTIFICATION("notification_action", SDSubEntityEnum.CM_NOTIFICATION),
		WEBHOOK("webhook"),
		CUSTOM_FUNCTION("custom_function"),
		/**
		 * The only constant whose allowed sub-action kinds are IF_IF, IF_ELSE and
		 * CONDITIONAL_ACTION instead of the usual ACTION.
		 */
		SUB_RULES("sub_rules", subTypeListForSubRules()),
		INTERNAL_API_CALL_ACTION("internal_api_call_action"),
		RULE("rule_action"),
		RULE_LIST("rule_list_action"),
		SET_SLA("set_sla"),
		/**
		 * Allows only MANUAL as its sub-action kind.
		 */
		SDP_ACTION("sdp_action", SubActionType.MANUAL),
		FLOW_BUILDER("workflow"),
		FLOW_STATEMENT("flow_statement"),
		/**
		 * The only constant built with a feature, so FEATURE_NAME_TO_TYPE_MAP ends up with exactly
		 * one entry, the lowercased name of TIMER_ACTION.
		 */
		TIMER("timer_action", SDFeatureEnum.TIMER_ACTION),
		APPROVAL_ACTION("approval_action"),
		/**
		 * Overrides the license check. Outside a service desk build it answers false. Inside one,
		 * it loads the bridge implementation by class name on every call and returns that bridge's
		 * agent-enabled flag.
		 */
		AIAGENT("aiagent") {
			@Override
			public boolean isActionAllowedByLicense() throws Exception {
				if(ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
					AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
					return  sdpBridge.isZiaAgentEnabled();
				}
				return false;
			}
		}
		;

		final String actionAPIName;
		
		/**
		 * Exact, case-sensitive match on the JSON key, returning the first constant in declaration
		 * order. "script_action" therefore gives SCRIPT, never EXECUTE_CLASS. Null or unmatched
		 * input gives null.
		 */
		public static ActionType getActionTypeForField(String fieldName) {
			if(fieldName != null) {
				ActionType[] types = ActionType.values();
				for(int i = 0; i < types.length; i++) {
					if(fieldName.equals(types[i].getActionAPIName())) {
						return types[i];
					}
				}
			}
			return null;
		}
		
		/**
		 * Every action is allowed by default; only AIAGENT overrides this.
		 */
		public boolean isActionAllowedByLicense() throws Exception{
			return true;
		}
		public static enum SubActionType {
			CONDITIONAL_ACTION,IF_ELSE,IF_IF,ACTION ,MANUAL
			;
			/**
			 * Case-insensitive match on the constant name. Null or unknown input throws inside the
			 * try, and null is returned.
			 */
			public static SubActionType getValueForString(String type) {
				try {
					return valueOf(type.toUpperCase());
				} catch(Exception e) {
					return null;
				}
			}
		}
		SDFeatureEnum featureNameInMCP = null;

		public SDSubEntityEnum getSubEntityNameInMCP() {
			return subEntityNameInMCP;
		}

		SDSubEntityEnum subEntityNameInMCP = null;

		/**
		 * An enum's static initializer runs after all its constants are built, so each constant's
		 * feature is already set when this loop reads it.
		 */
		private static final Map<String, ActionType> FEATURE_NAME_TO_TYPE_MAP;
		static {
			Map<String, ActionType> tempFeatureNameMap = new HashMap<>();
			for (ActionType type : values()) {
				if (type.featureNameInMCP != null) {
					tempFeatureNameMap.put(type.featureNameInMCP.name().toLowerCase(), type);
				}
			}
			FEATURE_NAME_TO_TYPE_MAP = Collections.unmodifiableMap(tempFeatureNameMap);
		}

		/**
		 * getAllowedSubActionTypes returns this list itself, so a change made by one caller is
		 * seen by every later caller of that constant.
		 */
		protected final ArrayList<SubActionType> subActionTypeList;
		
		public String getActionAPIName() {
			return actionAPIName;
		}

		public SDFeatureEnum getFeatureNameInMCP() {
			return featureNameInMCP;
		}

		/**
		 * Lowercases the argument, so "TIMER_ACTION" and "timer_action" both find TIMER. A null
		 * argument throws NullPointerException, and unknown names give null.
		 */
		public static ActionType getActionTypeByFeatureNameInMCP(String featureNameInMCP) {
			return FEATURE_NAME_TO_TYPE_MAP.get(featureNameInMCP.toLowerCase());
		}

		public ArrayList<SubActionType> getAllowedSubActionTypes() {
			return subActionTypeList;
		}
		/**
		 * The plain constructor allows only the ACTION sub-action kind, as do the sub-entity and
		 * feature constructors below.
		 */
		ActionType(String actionAPIKey) {
			actionAPIName = actionAPIKey;
			subActionTypeList = new ArrayList<>();
			subActionTypeList.add(SubActionType.ACTION);
		}
		ActionType(String actionAPIKey, SubActionType subType) {
			actionAPIName = actionAPIKey;
			subActionTypeList = new ArrayList<>();
			subActionTypeList.add(subType);
		}
		ActionType(String actionAPIKey, SDSubEntityEnum subEntityNameInMCP) {
			actionAPIName = actionAPIKey;
			subActionTypeList = new ArrayList<>();
			subActionTypeList.add(SubActionType.ACTION);
			this.subEntityNameInMCP = subEntityNameInMCP;
		}
		ActionType(String actionAPIKey, SDFeatureEnum featureNameInMCP) {
			actionAPIName = actionAPIKey;
			subActionTypeList = new ArrayList<>();
			subActionTypeList.add(SubActionType.ACTION);
			this.featureNameInMCP = featureNameInMCP;
		}
		/**
		 * Keeps the given list as is rather than copying it; only SUB_RULES uses this constructor.
		 */
		ActionType(String actionAPIKey, ArrayList<SubActionType> subTypeList) {
			actionAPIName = actionAPIKey;
			subActionTypeList = subTypeList;
		}
		/**
		 * Matches the constant name, not the JSON key. "field_update" gives FIELD_UPDATE, but
		 * "notification_action" gives null, because the constant is NOTIFICATION. Use
		 * getActionTypeForField to look up by key.
		 */
		public static ActionType getValueForString(String type) {
			try {
				return valueOf(type.toUpperCase());
			} catch(Exception e) {
				return null;
			}
		}
		
		/**
		 * Case-insensitive match on the JSON key, returning every constant that uses it.
		 * "SCRIPT_ACTION" gives [SCRIPT, EXECUTE_CLASS]. Unmatched or null input gives an empty
		 * list.
		 */
		public static ArrayList<ActionType> getValuesForAPIName(String apiName){
			ArrayList<ActionType> actionList = new ArrayList<>();
			for(ActionType type : values()) {
				if(type.getActionAPIName().equalsIgnoreCase(apiName)) {
					actionList.add(type);
				}
			}
			return actionList;
		}

		/**
		 * Called while the SUB_RULES constant is being built. It returns a new list, which that
		 * constant then keeps.
		 */
		private static ArrayList<SubActionType> subTypeListForSubRules() {
			ArrayList<SubActionType> subActionTypes = new ArrayList<>();
			subActionTypes.add(SubActionType.IF_IF);
			subActionTypes.add(SubActionType.IF_ELSE);
			subActionTypes.add(SubActionType.CONDITIONAL_ACTION);
			return subActionTypes;
		}

		/**
		 * Returns a new list on each call; currently it holds only CUSTOM_FUNCTION.
		 */
		public static ArrayList<ActionType> getAssociationTypeActions(){
			ArrayList<ActionType> associationList = new ArrayList<>();
			associationList.add(ActionType.CUSTOM_FUNCTION);
			return associationList;
		}
	}

	/**
	 * Workflow kinds, each with a display name, a numeric id (1 to 11) and, for some, the feature
	 * that must be enabled on the module before getWorkflowConf returns the config.
	 */
	public enum WorkFlowType {
		BUSINESS_RULES("Business Rules", 1, SDFeatureEnum.PRE_HOOK),
		CUSTOM_TRIGGER("Custom Trigger", 2, SDFeatureEnum.POST_HOOK),
		/**
		 * Types without a feature, such as CUSTOM_MENU, always pass the feature check in
		 * getWorkflowConf and depend only on is_workflow_enabled.
		 */
		CUSTOM_MENU("Custom Menu", 3),
		INDEPENDENT_ACTION("Independent action", 4),
		FLOW_BUILDER("WorkFlow Builder", 5, SDFeatureEnum.FLOW_BUILDER),
		SUB_RULES("Sub Rules", 6),
		SIMPLE_TIMERS("Simple Timers", 7, SDFeatureEnum.SIMPLE_TIMERS),
		PRE_RULES("Pre rules", 8, SDFeatureEnum.PRE_RULE),
		POST_RULES("Post rules", 9, SDFeatureEnum.POST_RULE),
		TIMER_STAGE_PRE_RULES("Timer stage pre rules", 10, SDFeatureEnum.TIMER_ACTION_PRE_RULE),
		TIMER_STAGE_POST_RULES("Timer stage post rules", 11, SDFeatureEnum.TIMER_ACTION_POST_RULE);
		;

		boolean isEntitySpecificWorkFlow = false;

		/**
		 * Id to type, built once after the constants exist. getValueForId(9) gives POST_RULES, and
		 * an id with no type gives null.
		 */
		private static final Map<Integer, WorkFlowType> WORKFLOWTYPE_ID_MAP;
		static {
			Map<Integer, WorkFlowType> tempMap = new HashMap<>();
			for (WorkFlowType type : values()) {
				tempMap.put(type.workFlowTypeId, type);
			}
			WORKFLOWTYPE_ID_MAP = Collections.unmodifiableMap(tempMap);
		}
		/**
		 * Lowercased feature name to workflow type, for the types that carry a feature. For
		 * example, FLOW_BUILDER is stored under "flow_builder".
		 */
		private static final Map<String, WorkFlowType> FEATURE_NAME_TO_TYPE_MAP;
		static {
			Map<String, WorkFlowType> tempFeatureNameMap = new HashMap<>();
			for (WorkFlowType type : values()) {
				if (type.featureNameInMCP != null) {
					tempFeatureNameMap.put(type.featureNameInMCP.name().toLowerCase(), type);
				}
			}
			FEATURE_NAME_TO_TYPE_MAP = Collections.unmodifiableMap(tempFeatureNameMap);
		}

		/**
		 * Display name such as "Business Rules", returned by getWorkFlowName. The inherited name()
		 * still returns the constant name, "BUSINESS_RULES", which is what getClientConfiguration
		 * sends.
		 */
		final String name;
		int workFlowTypeId;

		SDFeatureEnum featureNameInMCP = null;

		public SDFeatureEnum getFeatureNameInMCP() {
			return featureNameInMCP;
		}

		WorkFlowType(String name) {
			this.name = name;
		}

		WorkFlowType(String name, boolean entitySpecificWorkFlow) {
			this.name = name;
			this.isEntitySpecificWorkFlow = entitySpecificWorkFlow;
		}
		WorkFlowType(String name, int workFlowTypeId) {
			this.name = name;
			this.workFlowTypeId = workFlowTypeId;
		}

		WorkFlowType(String name, int workFlowTypeId, SDFeatureEnum featureNameInMCP) {
			this.name = name;
			this.workFlowTypeId = workFlowTypeId;
			this.featureNameInMCP = featureNameInMCP;
		}

		public boolean isEntitySpecificWorkFlow() {
			return isEntitySpecificWorkFlow;
		}

		public String getWorkFlowName() {
			return this.name;
		}

		public int getWorkFlowTypeId() {
			return workFlowTypeId;
		}

		/**
		 * Case-insensitive match on the constant name, so "custom_trigger" gives CUSTOM_TRIGGER.
		 * Unknown or null input is logged as severe and gives null, which
		 * initializeEntityWorkFlows then reports as an invalid workflow type.
		 */
		public static WorkFlowType getValueForString(String type) {
			try {
				return valueOf(type.toUpperCase());
			} catch(Exception e) {
				WF_LOGGER.logSevere("Exception occurred while getting WorkFlow type.", e);
				return null;
			}
		}

		public static WorkFlowType getValueForId(int id) {
			return WORKFLOWTYPE_ID_MAP.get(id);
		}

		/**
		 * Lowercases its argument before the lookup, so a null argument throws
		 * NullPointerException instead of returning null.
		 */
		public static WorkFlowType getWFTypeByFeatureNameInMCP(String featureNameInMCP) {
			return FEATURE_NAME_TO_TYPE_MAP.get(featureNameInMCP.toLowerCase());
		}
	}
	
	/**
	 * Ways a field-update action can change a multi-valued field, each with the lowercase value
	 * used in configuration.
	 */
	public enum FieldUpdateConfigType {
		APPEND_VALUE("append_value"),
		REMOVE_VALUE("remove_value"),
		REMOVE_ALL("remove_all"),
		SET_VALUE("set_value")
		;
		
		final String updateConfigValue;

		FieldUpdateConfigType(String updateConfigValue) {
			this.updateConfigValue = updateConfigValue;
		}

		public String getUpdateConfigValue() {
			return updateConfigValue;
		}

		public static FieldUpdateConfigType getValueForString(String type) {
			try {
				return valueOf(type.toUpperCase());
			} catch(Exception e) {
				return null;
			}
		}

		/**
		 * Returns a new list of all four values in declaration order: append, remove, remove all,
		 * set.
		 */
		public static ArrayList<String> multiSelectConfig(){
			ArrayList<String> configValues = new ArrayList<String>();
			configValues.add(FieldUpdateConfigType.APPEND_VALUE.getUpdateConfigValue());
			configValues.add(FieldUpdateConfigType.REMOVE_VALUE.getUpdateConfigValue());
			configValues.add(FieldUpdateConfigType.REMOVE_ALL.getUpdateConfigValue());
			configValues.add(FieldUpdateConfigType.SET_VALUE.getUpdateConfigValue());
			return configValues;
		}
	}
	
	/**
	 * Request phases that the abstract dispatcher lookups receive, so a subclass can pick a
	 * different dispatcher per phase.
	 */
	public enum WorkFlowInvocationType {
		AUTHORIZATION,
		PRE_DB,
		POST_DB,
		VIEW
	}
	
	/**
	 * Operations that an external action's result may ask for. FIELD_UPDATE can also be named by
	 * its alias "UPDATE".
	 */
	public static enum ExternalActionReturnOperationType {
		FIELD_UPDATE("UPDATE"),
		NEGATE,
		ADD_NOTE,
		ADD_APPROVAL,
		SET_APPROVAL,
		ADD_APPROVAL_STAGE,
		SET_APPROVAL_STAGE,
		ADD_APPROVAL_LEVEL,
		SET_APPROVAL_LEVEL,
		NOTIFICATION,
		SDP_ACTION
		;
		
		protected String alias = null;

		ExternalActionReturnOperationType(){}

		ExternalActionReturnOperationType(String alias) {
			this.alias = alias;
		}

		/**
		 * Tries the constant name first, then the aliases, both ignoring case. "update" fails
		 * valueOf and then matches FIELD_UPDATE through its alias; unmatched names give null. Only
		 * IllegalArgumentException is caught, so a null argument throws NullPointerException.
		 */
		public static ExternalActionReturnOperationType getValueForString(String type){
			ExternalActionReturnOperationType externalActionReturnOperationType = null;
			try {
				externalActionReturnOperationType = valueOf(type.toUpperCase());
			}catch(IllegalArgumentException iae){
				ExternalActionReturnOperationType[] externalActionReturnOperationTypesArr = ExternalActionReturnOperationType.values();
				for(int i=0;i<externalActionReturnOperationTypesArr.length;i++){
					if(type.equalsIgnoreCase(externalActionReturnOperationTypesArr[i].alias)) {
						externalActionReturnOperationType = externalActionReturnOperationTypesArr[i];
						break;
					}
				}
			}
			return externalActionReturnOperationType;
		}

		public boolean hasAlias() {
			return this.alias != null;
		}

		public String getAlias() {
			return alias;
		}
	}
	
	public static enum CriteriaType {
		FIELD_CRITERIA,
		MANDATORY_FIELDS_CRITERIA,
		PLACEHOLDER_USER_ROLE_CRITERIA,
		ORG_ROLE_CRITERIA,
		USER_ROLE_CRITERIA,
		CRITERIA_CUSTOM_FUNCTION,
		ALLOWED_TEMPLATES,
		EMPTY_CRITERIA,
		;
		
		/**
		 * Case-insensitive match on the constant name; unknown or null input gives null.
		 */
		public static CriteriaType getValueForString(String type) {
			try {
				return valueOf(type.toUpperCase());
			} catch(Exception e) {
				return null;
			}
		}
	}
	
	public static enum PlaceHolderUserRole {
		GROUP_MEMBERS,
		TICKET_OWNER,
		SYSTEM,
		CREATED_BY,
		;
		
		public static PlaceHolderUserRole getValueForString(String type) {
			try {
				return valueOf(type.toUpperCase());
			} catch(Exception e) {
				return null;
			}
		}
	}
	
	/**
	 * Notification channels. E_MAIL also answers to its alias "E-Mail".
	 */
	public enum NotificationModeType {
		E_MAIL("E-Mail"),
		SMS,
		;
		NotificationModeType(){}
		
		String alias = null;
		
		NotificationModeType(String alias){
			this.alias = alias;
		}
		
		/**
		 * "E-Mail" fails valueOf, because the constant is E_MAIL, and is then matched by alias;
		 * "sms" matches SMS directly. A null argument throws again inside the catch block, because
		 * the alias loop calls equalsIgnoreCase on it.
		 */
		public static NotificationModeType getValueForString(String type) {
			try {
				return valueOf(type.toUpperCase());
			} catch(Exception e) {
				//Match the alias name, e.g. E-Mail
				for(NotificationModeType mode : NotificationModeType.values()) {
					if(type.equalsIgnoreCase(mode.getAliasName())) {
						return mode;
					}
				}
				return null;
			}
		}
		
		/**
		 * Falls back to the constant name, so SMS reports "SMS".
		 */
		public String getAliasName() {
			return alias != null ? alias : this.toString();
		}
	}

	/**
	 * Object.clone gives a shallow copy first. copy then overwrites each non-null instance field:
	 * JSON arrays and objects are rebuilt from their text so the clone can be changed on its own,
	 * and all other references, including cached Class objects and the *_list fields, are shared
	 * with the source.
	 */
	@Override
	public WorkFlowConfig clone() throws CloneNotSupportedException {
		WorkFlowConfig clonedWorkflowConfig = (WorkFlowConfig) super.clone();
		return copy(this,clonedWorkflowConfig);
	}

	protected WorkFlowConfig copyFromJSON(WorkFlowConfig workFlowConfig, JSONObject configObject) {
		return copyFromJSON(workFlowConfig, configObject, false);
	}
	/**
	 * Maps every declared field name from the runtime class up to and including WorkFlowConfig.
	 * Superclass fields are added last, so on a name clash the WorkFlowConfig field is the one
	 * set. JSON keys that match no field are ignored. Only IllegalAccessException is caught, so a
	 * value whose type does not fit its field, such as a string for a Boolean, throws out of this
	 * method.
	 */
	protected WorkFlowConfig copyFromJSON(WorkFlowConfig workFlowConfig, JSONObject configObject, boolean mergeJSONObjectFields) {
		HashMap<String, java.lang.reflect.Field> keyToFieldMap = new HashMap<>();
		Class objectClass = this.getClass();
		boolean continueLoop = true;
		do {
			if (objectClass.equals(WorkFlowConfig.class)) {
				continueLoop = false;
			}
			for (java.lang.reflect.Field field : objectClass.getDeclaredFields()) {
				keyToFieldMap.put(field.getName(), field);
			}
			objectClass = objectClass.getSuperclass();
		}while(continueLoop);

		//adding values from JSON to fields and need to ignore JSON values which are other than mapped.
		for(Object key : configObject.keySet()) {
			if (keyToFieldMap.containsKey((String) key)) {
				try {
					java.lang.reflect.Field field = keyToFieldMap.get((String) key);
					// An explicit JSON null clears the field. For example, {"site_field_name":
					// null} removes a value inherited from the default config instead of leaving
					// it in place.
					if (!JSONObject.NULL.equals(configObject.opt(((String) key)))) {
						Object valToCopy = configObject.opt(((String) key));
						// In merge mode an existing JSONObject value is merged with the incoming
						// object; all other field types are simply replaced. appendUserConfig uses
						// this so that user settings add to api_validations instead of replacing
						// it.
						if(mergeJSONObjectFields){
							Object val = field.get(workFlowConfig);
							if(val instanceof JSONObject){
								valToCopy = JSONUtil.getInstance().mergeJSONs((JSONObject)val, configObject.optJSONObject(((String) key)));
							}
						}
						field.set(workFlowConfig,valToCopy);
					} else {
						field.set(workFlowConfig, null);
					}
				} catch (IllegalAccessException e) {
					WF_LOGGER.logSevere("Exception occurred while copying the data from JSON.", e);
				}
			}
		}
		
		return workFlowConfig;
	}
	
	/**
	 * Copies fields declared from fromObj's runtime class up to WorkFlowConfig. When the source is
	 * an entity config cloned from the default, only WorkFlowConfig's own fields are copied onto
	 * the new per-type instance. The first failing field stops the walk; the error is logged, and
	 * toObj is returned partly filled.
	 */
	protected WorkFlowConfig copy(WorkFlowConfig fromObj, WorkFlowConfig toObj) {
		try {
			Class objectClass = fromObj.getClass();
			boolean continueLoop = true;
			do {
				if (objectClass.equals(WorkFlowConfig.class)) {
					continueLoop = false;
				}
				for(java.lang.reflect.Field field: objectClass.getDeclaredFields()) {
					copyField(fromObj, toObj, field);
				}
				objectClass= objectClass.getSuperclass();
			}while(continueLoop);
		} catch (IllegalAccessException | IllegalArgumentException | SecurityException e) {
			WF_LOGGER.logSevere("Exception occurred while duplicating object",e);
		}
		return toObj;
	}

	/**
	 * Static fields are skipped so shared maps are never touched. A null source value leaves the
	 * target's value in place, so copying cannot clear fields the target already set in its
	 * constructor.
	 */
	protected void copyField(WorkFlowConfig fromObj, WorkFlowConfig toObj, java.lang.reflect.Field field) throws IllegalArgumentException, IllegalAccessException {
		if(!Modifier.isStatic(field.getModifiers())) {
			if(field.get(fromObj) !=null) {
				Class fieldClass = field.getType();
				if(fieldClass.equals(JSONArray.class)) {
					field.set(toObj, new JSONArray(field.get(fromObj).toString()));
				} else if(fieldClass.equals(JSONObject.class)) {
					field.set(toObj, new JSONObject(field.get(fromObj).toString()));
				} else {
					field.set(toObj,field.get(fromObj));
				}
			}
		}
	}

	/**
	 * Builds the template as an anonymous subclass whose abstract methods do nothing. Only fields
	 * declared directly on WorkFlowConfig are looked up, and unknown keys are skipped silently.
	 * Unlike copyFromJSON, a JSON null leaves the field at its default instead of clearing it.
	 */
	protected static void initializeDefaultConfigurations(JSONObject defaultWorkFlowConfJSON) throws Exception {
		defaultWorkFlowConf = new WorkFlowConfig() {

			@Override
			public Class<ActionDispatcher> getActionDispatcherClass(ActionType actionType,
					WorkFlowInvocationType invocationType) {
				return null;
			}

			@Override
			public Class<ActionDispatcher> getExternalActionReturnOperationDispatcherClass(
					ExternalActionReturnOperationType scriptActionType, WorkFlowInvocationType invocationType) {
				return null;
			}

			@Override
			public Set<ExternalActionReturnOperationType> getSupportedExternalReturnOperations(
					WorkFlowInvocationType invocationType) {
				return null;
			}

			@Override
			protected void initWorkFlowConfig(WorkFlowConfig workflowConfig, JSONObject ruleConfigJSON,
					WorkFlowType workFlowType) throws Exception {

			}
		};
		
		for(Object key : defaultWorkFlowConfJSON.keySet()) {
			try {
				java.lang.reflect.Field field = WorkFlowConfig.class.getDeclaredField((String)key);
				if(!defaultWorkFlowConfJSON.get((String) key).equals(JSONObject.NULL)) {
					field.set(defaultWorkFlowConf, defaultWorkFlowConfJSON.get((String) key));
				}
			} catch (NoSuchFieldException e) {
			}
		}
	}
	
	/**
	 * Resets every static map, including the action map, so calling it again rebuilds everything
	 * from disk. It then loads the default file and each regular file in entity_workflows. Any
	 * failure is caught, logged with the file name being read, and ends loading for the remaining
	 * files, so callers never see an exception. A missing entity_workflows folder fails the same
	 * way, because listFiles returns null.
	 */
	public static void initialize(String confDirStr) {
		try {
			WF_LOGGER.log("Initializing workflow configurations....",true);
			entityConfigMap = new ConcurrentHashMap<>();
			entityWorkFlowConfigMap = new ConcurrentHashMap<>();
			ActionConfig.entityActionConfigMap = new ConcurrentHashMap<>();
			entityWorkFlowRuleUtilMap = new ConcurrentHashMap<>();
			entityFlowBuilderUtilMap = new ConcurrentHashMap<>();
			confFileMap = new ConcurrentHashMap<>();
			workFlowConfDirPath = confDirStr+ File.separator+"workflow";
			File enitityWorkFlowsDir = new File(workFlowConfDirPath+File.separator+"entity_workflows");
			File defaultConfigFile = new File(workFlowConfDirPath+File.separator+"workflow_default_conf.json");
			JSONObject entityConfigJSON = CommonUtil.getInstance().readJSONFile(defaultConfigFile.getCanonicalPath());
			initializeDefaultConfigurations(entityConfigJSON);
			confFileMap.put(defaultConfigFile.getCanonicalPath(), defaultWorkFlowConf);
			for(File configFile:enitityWorkFlowsDir.listFiles()) {
				if(!configFile.isDirectory() && !confFileMap.containsKey(configFile.getCanonicalPath())) {
					currentConfFileToBeLoaded = configFile.getName();
					try {
						WF_LOGGER.log("Initializing module JSON : {0}", new Object[]{currentConfFileToBeLoaded});
						// Read through getMergedBaseWorkFlowJSON so that any extends_base_file
						// chain in a module file is merged before the module is loaded.
						entityConfigJSON = getMergedBaseWorkFlowJSON("", "entity_workflows" + File.separator + configFile.getName(), null);
					}catch (Exception e) {
						WF_LOGGER.log("Exception occurred while merging base workflow json - " + configFile.getName(), e);
						throw e;
					}
					// A file with the default file's name inside entity_workflows is read but
					// never loaded as a module.
					if(!"workflow_default_conf.json".equals(configFile.getName()) ) {
						WorkFlowConfig entityWorkFlowsConfig = loadEntityWorkflow(entityConfigJSON);
						confFileMap.put(configFile.getCanonicalPath(), entityWorkFlowsConfig);
					}
				}
			}
			currentConfFileToBeLoaded = null;
			WF_LOGGER.log("WorkFlow Configurations initialized",true);
		} catch (Throwable e) {
			WF_LOGGER.logSevere("WorkFlow Configurations initialization failed. File : "+currentConfFileToBeLoaded, e, true);
		}
	}
	/**
	 * Chooses the fallback file for a module that has no file of its own. Web-tab custom modules
	 * use custom_module_workflow_conf.json, configuration-type custom modules use
	 * config_type_custom_module_workflow_conf.json, and other modules use
	 * workflow_default_conf.json. An unknown module, a disabled feature or any type other than
	 * "workflow" gives an empty object. For any other custom entity type no file name is appended.
	 */
	private static JSONObject getDefaultConfig(String entityName, String workflow_type) throws Exception{
		JSONObject entityConfigJSON = new JSONObject();
		SDModule module =  SDModuleUtil.getModuleDetails(entityName);
		if(module !=  null){
			if(!SDModuleUtil.getModuleDetails(entityName).isFeatureEnabled(workflow_type)){
				return entityConfigJSON;
			}
			StringBuilder configFilePath = new StringBuilder();
			configFilePath.append(workFlowConfDirPath).append(File.separator);

			if(module.isCustomModule()) {
				switch (module.getCustomEntityType()) {
					case WEB_TAB -> configFilePath.append("custom_module_workflow_conf.json");
					case CONFIGURATION -> configFilePath.append("config_type_custom_module_workflow_conf.json");
					default -> {
					}
				}
			}else{
				configFilePath.append("workflow_default_conf.json");
			}
			if(workflow_type.equals("workflow")){
				entityConfigJSON = CommonUtil.getInstance().readJSONFile(configFilePath.toString());
			}
		}
		return entityConfigJSON;
	}

	/**
	 * Clones the template first, then returns the cached config if the module is already loaded.
	 * The module name is read from the JSON and is "" when absent. Class names that fail to
	 * resolve throw ClassNotFoundException to the caller.
	 */
	public static WorkFlowConfig loadEntityWorkflow(JSONObject entityConfigJSON) throws Exception {
		WorkFlowConfig entityWorkFlowsConfig = defaultWorkFlowConf.clone();
		if(entityConfigMap.containsKey(entityConfigJSON.optString("module"))){
			WF_LOGGER.log("Entity workflow config already loaded for module : {0}",new Object[]{entityConfigJSON.optString("module")});
			return entityConfigMap.get(entityConfigJSON.optString("module"));
		}
		// A snapshot of the template's validations is taken before copyFromJSON replaces the field
		// wholesale with the module's object. It is then combined back with the module's object
		// through overWriteJSONObject.
		JSONObject default_api_validations = null;
		if(entityConfigJSON.has("api_validations")) {
			if (entityWorkFlowsConfig.api_validations != null) {
				default_api_validations = new JSONObject(entityWorkFlowsConfig.api_validations.toString());
			}
		}
		entityWorkFlowsConfig.copyFromJSON(entityWorkFlowsConfig, entityConfigJSON);
		if(default_api_validations != null){
			entityWorkFlowsConfig.api_validations = JSONUtil.getInstance().overWriteJSONObject(entityWorkFlowsConfig.api_validations,default_api_validations);
		}

		// Cached before validation and before the per-type configs are built. If either of those
		// steps throws, the entity config stays in the map, and later calls return it from the
		// early check above.
		entityConfigMap.put(entityWorkFlowsConfig.module, entityWorkFlowsConfig);

		String utilClassName = entityWorkFlowsConfig.workflow_util_class_name;
		if(utilClassName != null && !utilClassName.isEmpty()) {
			entityWorkFlowRuleUtilMap.put(entityWorkFlowsConfig.module,Class.forName(utilClassName));
		}
		String flowBuilderUtilClassName = entityWorkFlowsConfig.flow_builder_util_class_name;
		if(flowBuilderUtilClassName != null && !flowBuilderUtilClassName.isEmpty()) {
			entityFlowBuilderUtilMap.put(entityWorkFlowsConfig.module, Class.forName(flowBuilderUtilClassName));
		}
		// Must follow the util-class registration above, because validation fails when the module
		// has no entry in entityWorkFlowRuleUtilMap.
		entityWorkFlowsConfig.validateEntityWorkFlowsConf(entityWorkFlowsConfig);

		initializeEntityWorkFlows(entityWorkFlowsConfig,entityConfigJSON);
		return entityWorkFlowsConfig;
	}

	/**
	 * Gathers every problem into one message and throws a single WorkFlowException, so one run
	 * reports all missing settings. It checks the argument, not this.
	 */
	protected void validateEntityWorkFlowsConf(WorkFlowConfig entityConfig) throws Exception {
		StringBuilder errorMessage = new StringBuilder();

		if(entityConfig.module == null || entityConfig.module.isEmpty()) {
			errorMessage.append("module value is null in entity workflow conf.").append(". ");
		}
		if(entityWorkFlowRuleUtilMap.containsKey(entityConfig.module) == false) {
			errorMessage.append("workflow_util_class_name is not configured in entity workflow conf.").append(". Module : ").append(entityConfig.module).append(". ");
		}
		if(entityConfig.entity_holder_class_name == null || entityConfig.entity_holder_class_name.isEmpty() == true) {
			errorMessage.append("entity_holder_class_name is not configured in workflow conf. WorkFlowType : ").append(". Module : ").append(entityConfig.module).append(". ");
		}
		if(!errorMessage.toString().isEmpty()) {
			throw new WorkFlowException(errorMessage.toString());
		}

	}

	/**
	 * Each entry in "workflows" is handled as a workflow type when it has workflow_type, otherwise
	 * as an action when it has action_type; entries with neither are skipped. Each entry must be a
	 * JSON object, and "module" is written into it. The first invalid entry throws and stops the
	 * rest, while entries already registered stay in the maps.
	 */
	protected static void initializeEntityWorkFlows(WorkFlowConfig entityConfig, JSONObject entityConfigJSON) throws Exception {
		JSONArray workflows = entityConfigJSON.optJSONArray("workflows");
		
		if(workflows == null || workflows.equals(JSONObject.NULL) || workflows.length() == 0) {
			throw new WorkFlowException("workflows not defined in workflow conf. Module : "+entityConfig.module);
		}
		
		for(int i = 0; i < workflows.length(); i++) {
			JSONObject workflowJSON = workflows.optJSONObject(i);
			workflowJSON.put("module", entityConfig.module);
			if(workflowJSON.has("workflow_type")){
				WorkFlowType workFlowType = WorkFlowType.getValueForString(workflowJSON.optString("workflow_type"));
				if(workFlowType == null) {
					throw new WorkFlowException("Given workFlowType in workflows array is not valid. Module : "+entityConfig.module);
				}
				
				String conf_file_path = workflowJSON.optString("conf_file_path");
				if(conf_file_path == null || conf_file_path.isEmpty()) {
					throw new WorkFlowException("conf_file_path not defined for the workflow : "+workFlowType +" in workflow conf. Module : "+entityConfig.module);	
				}
				// A rule file that reads as empty is logged as a warning and skipped instead of
				// failing the module.
				JSONObject ruleConfigJSON = getMergedBaseWorkFlowJSON(entityConfig.module, conf_file_path, null);
				if(ruleConfigJSON != null && !ruleConfigJSON.isEmpty()) {
					WF_LOGGER.log("Initializing ruleConfigJSON : {0}", new Object[]{conf_file_path});
					JSONObject default_api_validations = null;
					// Snapshot of the entity's validations; it is combined with the new instance's
					// object after the copy. The argument order here is the reverse of the one
					// used in loadEntityWorkflow.
					if(entityConfig.api_validations != null) {
						default_api_validations = new JSONObject(entityConfig.api_validations.toString());
					}
					// getString throws when workflow_config_class_name is missing, and newInstance
					// needs the no-argument constructor.
					Class workFlowConfigClass = Class.forName(workflowJSON.getString("workflow_config_class_name"));
					WorkFlowConfig workFlowConfig = (WorkFlowConfig) workFlowConfigClass.newInstance();
					// Entity-level values are copied in before initWorkFlowConfig, so the per-type
					// rule file can override them.
					entityConfig.copy(entityConfig, workFlowConfig);
					if(default_api_validations != null) {
						workFlowConfig.api_validations = JSONUtil.getInstance().overWriteJSONObject(default_api_validations,workFlowConfig.api_validations);
					}
					workFlowConfig.is_workflow_enabled = checkifWorkFlowEnabled(entityConfig.module, workflowJSON, workFlowType);
					// Order matters: initialize from the rule file, validate, substitute
					// placeholders, then register. A config that fails validation never reaches
					// the map. Validation runs on the raw names, so it checks only that they are
					// present.
					workFlowConfig.initWorkFlowConfig(workFlowConfig, ruleConfigJSON, workFlowType);
					workFlowConfig.validateWorkFlowConfig(workFlowConfig, workFlowType);
					workFlowConfig.replacePlaceHolders();
					entityWorkFlowConfigMap.put(Pair.of(entityConfig.module, workFlowType), workFlowConfig);
				} else {
					WF_LOGGER.logWarning("ruleConfigJSON is empty for {0}", new Object[]{conf_file_path});
				}
			}else if(workflowJSON.has("action_type")){
				ActionType actionType = ActionType.getValueForString(workflowJSON.optString("action_type"));
				if(actionType == null) {
					throw new WorkFlowException("Given action_type in workflows array is not valid. Module : "+entityConfig.module);
				}
				String conf_file_path = workflowJSON.optString("conf_file_path");
				if(conf_file_path == null || conf_file_path.isEmpty()) {
					throw new WorkFlowException("conf_file_path not defined for the action_type : "+actionType +" in workflow conf. Module : "+entityConfig.module);
				}
				String action_config_class_name = workflowJSON.optString("action_config_class_name");
				if(action_config_class_name == null || action_config_class_name.isEmpty()) {
					throw new WorkFlowException("workflow_config_class_name not defined for the action_type : "+actionType +" in workflow conf. Module : "+entityConfig.module);
				}

				JSONObject actionConfigJSON = getMergedBaseWorkFlowJSON(entityConfig.module, conf_file_path,null);
				if(actionConfigJSON != null && !actionConfigJSON.isEmpty()) {
					WF_LOGGER.log("Initializing actionConfigJSON : {0}", new Object[]{conf_file_path});
					Class actionConfigClass = Class.forName(workflowJSON.getString("action_config_class_name"));
					ActionConfig actionConfig = (ActionConfig) actionConfigClass.newInstance();
					// ActionConfig's initWorkFlowConfig does nothing, so all action-specific setup
					// happens in initActionConfig on the next line.
					entityConfig.copy(entityConfig, actionConfig);
					actionConfig.initActionConfig(actionConfig, actionConfigJSON, actionType);
					actionConfig.validateActionConfig(actionConfig, actionType);
					actionConfig.replacePlaceHolders();
					ActionConfig.entityActionConfigMap.put(Pair.of(entityConfig.module, actionType), actionConfig);
				}else{
					WF_LOGGER.logWarning("actionConfigJSON is empty for {0}", new Object[]{conf_file_path});
				}
			}
		}
	}

	/**
	 * A file path is resolved under workFlowConfDirPath, with ".json" added when missing. For
	 * example, "entity_workflows/request" reads .../workflow/entity_workflows/request.json. A null
	 * path uses getDefaultConfig instead. When the result names extends_base_file, that base is
	 * loaded recursively and merged with the current JSON passed second, so chains of any depth
	 * are flattened.
	 */
	public static JSONObject getMergedBaseWorkFlowJSON(String entityName, String filePath, String workflow_type) throws Exception {
		JSONObject entityConfigJSON = new JSONObject();

		if (filePath != null)  {
			String fileName = filePath.endsWith(".json") ? filePath : filePath + ".json";

			File baseConfigFile = new File(workFlowConfDirPath + File.separator + fileName);
			// Recorded before reading, so a failure logged by initialize names this file.
			currentConfFileToBeLoaded = baseConfigFile.getName();
			try {
				entityConfigJSON = CommonUtil.getInstance().readJSONFile(baseConfigFile.getCanonicalPath());
			} catch (Exception e) {
				WF_LOGGER.logSevere("Exception occurred while getting merged base workflow JSON.", e);
				throw e;
			}
		}else{
			//default configFiles
			entityConfigJSON = getDefaultConfig(entityName, workflow_type);
		}
		if(entityConfigJSON!=null&&entityConfigJSON.has("extends_base_file")){
			String extendsBaseFile = entityConfigJSON.getString("extends_base_file");
			entityConfigJSON = JSONUtil.getInstance().mergeJSONs(getMergedBaseWorkFlowJSON(entityName, extendsBaseFile, null), entityConfigJSON);
		}

		return entityConfigJSON;
	}

	/**
	 * Looks up the module's feature for this config's type and reads that feature's user
	 * configuration. It keeps only the keys getAllowedKeysForClient allows and merges them into
	 * this instance, with JSON objects merged key by key. A NullPointerException raised anywhere
	 * in the merge is swallowed, leaving the config as it was up to that point.
	 */
	protected void appendUserConfig(){
		WorkFlowConfig config = this;
		SDModule module = (SDModule) SDModule.getByName(config.module);
		if(module != null &&module.getFeatureMap() != null){
			String featureName = getFeatureName(config);
			if(featureName == null) return;
			SDFeature flowBuilderFeature = module.getFeatureMap().get(featureName);
			if(flowBuilderFeature != null) {
				try {
					JSONObject userConfig = flowBuilderFeature.getConfigurations();
					if (userConfig != null && !userConfig.isEmpty()) {
						List<String> clientConfigKeys = getAllowedKeysForClient();
						JSONObject filteredUserConfigJson = new JSONObject();
						for (String key : clientConfigKeys) {
							if (userConfig.has(key)) {
								filteredUserConfigJson.put(key, userConfig.get(key));
							}
						}
						if (!filteredUserConfigJson.isEmpty()) {
							config.copyFromJSON(config, filteredUserConfigJson, true);
						}
						// Compares key counts to spot unsupported keys. For example, user config
						// {api_validations, foo} filters down to one key, and the warning is
						// logged.
						if (userConfig.keySet().size() != filteredUserConfigJson.keySet().size()) {
							WF_LOGGER.logWarning("WARNING #### Module : {0}, Feature name : {1}. User config has extra keys which are not supported.", new Object[]{config.module, featureName});
						}
					}
				} catch (NullPointerException npe) {
				}
			}
		}
	}

	/**
	 * Action configs use their action type's feature, which only TIMER has, and others use their
	 * workflow type's feature, both lowercased. Null means no user config is merged.
	 */
	private static String getFeatureName(WorkFlowConfig config) {
		String featureName = null;
		if(config instanceof ActionConfig){
			ActionType actionType = ((ActionConfig) config).actionType;
			if(actionType != null){
				featureName = (actionType.featureNameInMCP != null) ? actionType.featureNameInMCP.name().toLowerCase() : null;
			}
		}else {
			WorkFlowType wfType = config.workFlowType;
			if (wfType != null) {
				featureName = wfType.featureNameInMCP != null ? wfType.featureNameInMCP.name().toLowerCase() : null;
			}
		}
		return featureName;
	}

	/**
	 * Initializes the given workflow config from the rule config JSON of the workflow type.
	 * @param workflowConfig : WorkflowConfig holding the values copied from the entity config
	 * @param ruleConfigJSON : RuleConfigJSON of given workflowType
	 * @param workFlowType
	 * @throws Exception
	 */
	protected abstract void initWorkFlowConfig(WorkFlowConfig workflowConfig, JSONObject ruleConfigJSON, WorkFlowType workFlowType) throws Exception;

	/**
	 * Substitutes the module name for "$(module)". With module "request", "$(module)_rule" becomes
	 * "request_rule", and a cache key "$(module)_BR" becomes "REQUEST_BR", because the key uses
	 * the upper-cased module name.
	 */
	protected void replacePlaceHolders() {
		if(rule_entity_name != null) {
			rule_entity_name = rule_entity_name.replaceAll("\\$\\(module\\)", module);
		}
		if(instance_cache_key != null) {
			instance_cache_key = instance_cache_key.replaceAll("\\$\\(module\\)", module.toUpperCase());
		}
	}

	/**
	 * Both values are required for every per-type config; missing ones are reported together in
	 * one WorkFlowException.
	 */
	protected void validateWorkFlowConfig(WorkFlowConfig workFlowConfig, WorkFlowType workFlowType) throws Exception {
		StringBuilder errorMessage = new StringBuilder();
		if(workFlowConfig.instance_cache_key == null || workFlowConfig.instance_cache_key.isEmpty()) {
			errorMessage.append("instance_cache_key value is null in workflow conf. WorkFlowType : ").append(workFlowType).append(". ");
		}
		if(workFlowConfig.rule_entity_name == null || workFlowConfig.rule_entity_name.isEmpty()) {
			errorMessage.append("rule_entity_name is not configured in workflow conf. WorkFlowType : ").append(workFlowType).append(". ");
		}
		if(!errorMessage.toString().isEmpty()) {
			throw new WorkFlowException(errorMessage.toString());
		}
	}

	/**
	 * Looks up (entity, type) exactly. If that is missing and the entity has a different base
	 * name, the base's config is cloned once and cached under the entity. If the entity is its own
	 * base, its default file is loaded on demand. A config is returned only when it is enabled and
	 * its feature check passes. Callers always get a fresh clone with user config merged in, so
	 * the cached instance is never changed. With no config at all, INDEPENDENT_ACTION falls back
	 * to the base entity's entity-level config.
	 */
	public static Optional<WorkFlowConfig> getWorkflowConf(String entityName,WorkFlowType workFlowType){
		if(entityName != null && workFlowType != null) {
			WorkFlowConfig config = entityWorkFlowConfigMap.get(Pair.of(entityName, workFlowType));
			String baseEntityName = WorkFlowRuleUtil.getBaseWorkFlowEntityName(entityName);
			if(config == null && !entityName.equals(baseEntityName)) {
				config = entityWorkFlowConfigMap.get(Pair.of(baseEntityName, workFlowType));
				if(config != null) {
					try {
						config = config.clone();
					} catch (CloneNotSupportedException e) {
						WF_LOGGER.logSevere("Exception occurred while cloning the WorkFlow Config.",e);
					}
					entityWorkFlowConfigMap.put(Pair.of(entityName, workFlowType), config);
				}
			//Load default flow builder triggers when config is null
			}else if(config == null ) {
				try {
					JSONObject wfJson = getMergedBaseWorkFlowJSON(entityName,null, "workflow");
					if(wfJson != null && !wfJson.isEmpty()){
						wfJson.put("module",entityName);
						loadEntityWorkflow(wfJson);
					}
				} catch (Exception e) {
					WF_LOGGER.logSevere("WorkFlow Configurations initialization failed. Entity : "+entityName, e);
				}
				config = entityWorkFlowConfigMap.get(Pair.of(entityName, workFlowType));
			}
			if(config != null) {
				try {
					// Sets the flag on the cached instance itself, so once the bundle is seen
					// enabled the custom trigger config stays enabled for every later call.
					if (ServiceDeskUtil.isSCPLicense() && workFlowType == WorkFlowType.CUSTOM_TRIGGER) {
						if (ServiceDeskUtil.getInstance().isModuleEnabled("AutomationBundle")) {
							config.is_workflow_enabled = true;
						}
					}
				} catch (Exception e) {
					WF_LOGGER.logSevere("Exception occurred while checking module availability for SCP.", e);
				}

				SDModule module =  SDModuleUtil.getModuleDetails(entityName);
				// The feature check is skipped when the type has no feature, the module is unknown
				// or no helpdesk is set on the current thread. For example, a FLOW_BUILDER config
				// on a known module with a helpdesk set is returned only if the module has
				// "flow_builder" enabled.
				if(config.is_workflow_enabled && (workFlowType.featureNameInMCP == null || module == null || MDHThreadLocal.getHelpdesk() == null ||
						(module.isFeatureEnabled(workFlowType.featureNameInMCP.name().toLowerCase())))) {
					// appendUserConfig merges into a copy of the cached instance, so each caller
					// gets the current user config without changing the cached one.
					try {
						WorkFlowConfig userConfig = config.clone();
						userConfig.appendUserConfig();
						return Optional.of(userConfig);
					} catch (CloneNotSupportedException e) {
						WF_LOGGER.logSevere("Exception occurred while cloning the WorkFlow Config.",e);
					}
					// Reached only if cloning fails; the cached instance is then returned without
					// user config.
					return Optional.of(config);
				}
			} else if(workFlowType == WorkFlowType.INDEPENDENT_ACTION) {
				return getEntityDefaultConf(baseEntityName);
			}
		}
		return Optional.empty();
	}
	
	/**
	 * Lowercases the name first, unlike getWorkflowConf, which uses the name as given. A base
	 * entity's config is stored under the extended name as the same instance, not a clone. An
	 * entity that is its own base gets its default file loaded on demand. Load failures are logged
	 * and give an empty result.
	 */
	public static Optional<WorkFlowConfig> getEntityDefaultConf(String entityName) {
		if(entityName != null ) {
			entityName = entityName.toLowerCase();
			WorkFlowConfig config = entityConfigMap.get(entityName);
			String baseEntityName = WorkFlowRuleUtil.getBaseWorkFlowEntityName(entityName);
			if(config == null && !entityName.equals(baseEntityName)) {
				config = entityConfigMap.get(baseEntityName);
				if(config != null) {
					entityConfigMap.put(entityName, config);
				}
			} else if (config == null) {
				try {
					JSONObject wfJson = getMergedBaseWorkFlowJSON(entityName, null, "workflow");
					if (wfJson != null && !wfJson.isEmpty()) {
						wfJson.put("module", entityName);
						config = loadEntityWorkflow(wfJson);
					}
				} catch (Exception e) {
					WF_LOGGER.logSevere("Entity Workflow configuration initialization failed. Entity : " + entityName, e);
				}
			}
			return Optional.ofNullable(config);
		}
		return Optional.empty();
	}
	
	/**
	 * True when a config exists for the exact name, or when the base entity's config lists this
	 * name in apply_for_extended_entities. Unlike the getters, it never loads anything.
	 */
	public static Boolean isWorkFlowConfigured(String entityName, WorkFlowType workFlowType) {
		if(entityName != null){
			WorkFlowConfig config = entityWorkFlowConfigMap.get(Pair.of(entityName, workFlowType));
			if(config == null){
				String baseEntityName = WorkFlowRuleUtil.getBaseWorkFlowEntityName(entityName);
				WorkFlowConfig baseConfig = entityWorkFlowConfigMap.get(Pair.of(baseEntityName, workFlowType));
				if(baseConfig != null && baseConfig.apply_for_extended_entities != null && baseConfig.apply_for_extended_entities.toList().contains(entityName)){
					return true;
				}else {
					return false;
				}
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Calls getEntityDefaultConf only so that a module with no file gets loaded. The lookup then
	 * uses the name as given, so it finds a class only when a config was loaded with exactly that
	 * module name.
	 */
	public static Class getWorkFlowRuleUtilClass(String entityName) {
		if(entityName != null) {
			getEntityDefaultConf(entityName);
			return entityWorkFlowRuleUtilMap.get(entityName);
		}
		return null;
	}

	public static Class getFlowBuilderUtilClass(String entityName) {
		if(entityName != null) {
			getEntityDefaultConf(entityName);
			return entityFlowBuilderUtilMap.get(entityName);
		}
		return null;
	}
	
	/**
	 * Configuration for standalone actions, always typed INDEPENDENT_ACTION. Instances are built
	 * by initializeEntityWorkFlows through initActionConfig and validateActionConfig, and are
	 * cached per (module, action type) in their own map.
	 */
	public static abstract class ActionConfig extends WorkFlowConfig{
		ActionConfig() {
			workFlowType = WorkFlowType.INDEPENDENT_ACTION;
		}

		/**
		 * Reset by WorkFlowConfig.initialize along with the other maps, and read through
		 * getActionConf.
		 */
		protected static ConcurrentHashMap<Pair<String,ActionType>, ActionConfig> entityActionConfigMap = new ConcurrentHashMap<>();

		protected String action_entity_name;

		protected String action_factory_name;

		protected Class actionFactoryClass;
		
		protected String action_dispatcher_name;
		
		protected Class actionDispatcherClass;
		
		protected ActionType actionType;


		@Override
		protected void initWorkFlowConfig(WorkFlowConfig workflowConfig, JSONObject ruleConfigJSON, WorkFlowType workFlowType) throws Exception{
			//not implementing the given method intentionally
		}
		
		protected abstract void validateActionConfig(WorkFlowConfig workFlowConfig, ActionType actionType) throws Exception;
		
		protected abstract void initActionConfig(WorkFlowConfig actionConfig, JSONObject actionConfigJSON, ActionType actionType) throws Exception;
		
		public ActionType getActionType() {
			return actionType;
		}
		
		/**
		 * Substitutes into action_entity_name instead of rule_entity_name, because action configs
		 * have no rule entity of their own.
		 */
		@Override
		protected void replacePlaceHolders() {
			if(action_entity_name != null) {
				action_entity_name = action_entity_name.replaceAll("\\$\\(module\\)", module);
			}
			if(instance_cache_key != null) {
				instance_cache_key = instance_cache_key.replaceAll("\\$\\(module\\)", module.toUpperCase());
			}
		}
		
		public String getActionEntityName() {
			return action_entity_name;
		}
		
		/**
		 * Falls back to the base entity's config and stores that same instance under the extended
		 * name. Unlike getWorkflowConf, no copy is made: appendUserConfig merges into the cached
		 * instance, which is also the one stored under the base name.
		 */
		public static Optional<ActionConfig> getActionConf(String entityName,ActionType actionType) {
			if(entityName != null && actionType != null) {
				ActionConfig config = entityActionConfigMap.get(Pair.of(entityName, actionType));
				if(config == null) {
					String baseEntityName = WorkFlowRuleUtil.getBaseWorkFlowEntityName(entityName);
					config = entityActionConfigMap.get(Pair.of(baseEntityName, actionType));
					if(config != null) {
						entityActionConfigMap.put(Pair.of(entityName, actionType), config);
					}
				}
				if(config != null) {
					config.appendUserConfig();
					return Optional.of(config);
				}
			}
			return Optional.empty();
		}
		
		public Class getActionFactory() throws Exception{
			if(actionFactoryClass == null && action_factory_name !=  null) {
				actionFactoryClass =  Class.forName(action_factory_name);
			}
			return actionFactoryClass;
		}
		
		/**
		 * Both arguments are ignored here. If the named class cannot be found, the result is null,
		 * and because the field stays null the lookup is tried again on the next call.
		 */
		@Override
		public Class<ActionDispatcher> getActionDispatcherClass(ActionType actionType, WorkFlowInvocationType invocationType) {
			if(actionDispatcherClass == null && action_dispatcher_name !=  null) {
				try {
					actionDispatcherClass =  Class.forName(action_dispatcher_name);
				} catch (ClassNotFoundException e) {
					//dispatcher class not found, null is returned
				}
			}
			return actionDispatcherClass;
		}
	}
	
	/**
	 * Under an SCP license, a custom_trigger entry counts as disabled unless the AutomationBundle
	 * module is enabled. Otherwise the entry's is_workflow_enabled decides, and it is false when
	 * the key is absent.
	 */
	public static boolean checkifWorkFlowEnabled(String entityName, JSONObject workflowJSON, WorkFlowType workFlowType) throws Exception{
		if(ServiceDeskUtil.isSCPLicense()){
			String workflowtype = workflowJSON.optString("workflow_type");
			if(workflowtype.equals("custom_trigger") && !ServiceDeskUtil.getInstance().isModuleEnabled("AutomationBundle")) {
				return false;
			}
		}
		SDModuleUtil.getModuleDetails(entityName);
		return workflowJSON.optBoolean("is_workflow_enabled");
	}

	/**
	 * Needs a configured workflow_factory_name and a public constructor on that class taking a
	 * WorkFlowExecutionIO. Each call creates a new factory for the given execution.
	 */
	public WorkFlowFactory getWorkFlowFactoryInstance(WorkFlowExecutionIO workFlowExecutionIO) throws Exception {
		return getWorkFlowFactory(workFlowExecutionIO.workFlowType).getConstructor(WorkFlowExecutionIO.class).newInstance(workFlowExecutionIO);
	}
}
