package com.calvodex.servicedesk.additionalfields;

import com.adventnet.client.cache.web.ClientDataObjectCache;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.GroupByColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.JSONTemplateRule;
import com.adventnet.iam.security.ParameterRule;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.ApiFieldPropertyConstants;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.EntityMetaDataHolder;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.CachedEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.EntityCategoryConfigHandler;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.translation.TranslationUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.SDConfigurationUtil;
import com.calvodex.servicedesk.utils.SDFeatureEnum;
import com.calvodex.servicedesk.v3api.entity.SDFeature;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.PlaceHolderUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.lang.reflect.Constructor;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.tika.utils.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class AdditionalFieldUtil {

    /**
     * Instance-style logger used by the view-configuration and column methods; LOGGER below is
     * used by the config and field methods, and both log under this class's name.
     */
    private static Logger logger = Logger.getLogger(AdditionalFieldUtil.class.getName());
	
	/**
	 * Private so the class is used only through its static members.
	 */
	private AdditionalFieldUtil() {
	}
	/**
	 * Agent per category name, filled lazily by getCategoryInstance; the synchronized wrapper
	 * makes each get and put atomic, but the check and the put are separate calls.
	 */
	private static final Map<String, AdditionalFieldAgent> UDF_AGENT_MAP = Collections.synchronizedMap(new HashMap<>());

    /**
     * Maps an option entity name to the category whose config named it. It is filled inside
     * loadUdfConfig while UDF_CONFIG is being initialized, so its initializer must stay textually
     * above UDF_CONFIG or the put would meet a null map.
     */
    private static final Map<String,String> OPTIONENTITYVSCATEGORY = new HashMap<>();

    /**
     * Rule used to validate object-valued option input against the "IDNameJson" template; it is
     * built in the second static block, after UDF_CONFIG has been loaded.
     */
    private static final ParameterRule PARAMETER_RULE;
    
    /**
     * Matches a dollar sign followed by a parenthesised run of letters and underscores, for
     * example "$(sline_char_limit)"; digits or spaces inside the parentheses do not match.
     */
    public static final Pattern PLACEHOLDER_REGEX = Pattern.compile("\\$\\([A-Za-z_]+\\)");

    /**
     * Predicate that keeps only dynamic fields; getDynamicFields combines it with a caller's
     * predicate when an entity has no UDF holder fields.
     */
    public static final Predicate<Field> DYNAMIC_FIELD_CONDITION =  Field::isDynamicField;


	/**
	 * Returns the config built at class initialization; every caller sees the same shared
	 * JSONObject, so changes made to it through getConfig results are visible to all later
	 * readers.
	 */
	private static JSONObject getUdfConfig() {
		return UDF_CONFIG;
	}

    private static final Logger LOGGER = Logger.getLogger(AdditionalFieldUtil.class.getName());

    /**
     * Keys are the display labels of field types and values are their lower-case,
     * underscore-joined type names, for example "Date/Time" to "date_time".
     */
    private static final Map<String, String> CLIENT_FIELDTYPE_MAP = new HashMap<>();

    static {
        CLIENT_FIELDTYPE_MAP.put("Single Line", "single_line");
        CLIENT_FIELDTYPE_MAP.put("Pick List", "pick_list");
        CLIENT_FIELDTYPE_MAP.put("Multi Line", "multi_line");
        CLIENT_FIELDTYPE_MAP.put("MultiSelect", "multi_select");
        CLIENT_FIELDTYPE_MAP.put("Date/Time", "date_time");
        CLIENT_FIELDTYPE_MAP.put("Date", "date");
        CLIENT_FIELDTYPE_MAP.put("Numeric", "numeric");
        CLIENT_FIELDTYPE_MAP.put("Decimal", "decimal");
        CLIENT_FIELDTYPE_MAP.put("CheckBox", "checkbox");
        CLIENT_FIELDTYPE_MAP.put("Radio", "radio");
        CLIENT_FIELDTYPE_MAP.put("Boolean", "boolean");
        CLIENT_FIELDTYPE_MAP.put("Percentage", "percentage");
        CLIENT_FIELDTYPE_MAP.put("Attachment", "attachment");
        CLIENT_FIELDTYPE_MAP.put("HTML", "html");
        CLIENT_FIELDTYPE_MAP.put("Phone", "phone");
        CLIENT_FIELDTYPE_MAP.put("Url", "url");
        CLIENT_FIELDTYPE_MAP.put("Email", "email");
        CLIENT_FIELDTYPE_MAP.put("Color", "color");
    }
    
    /**
     * Initialized in textual order after the field-type map block and before the PARAMETER_RULE
     * block; building it runs a database query, so any class use triggers that query once.
     */
    private static final JSONObject UDF_CONFIG = loadUdfConfig();

    static {
        // The parameter name "input" and the template name are what
        // JSONTemplateRule.validateJSONObject checks option objects against in
        // convertUdfOptionInputToIdNameJSON.
        PARAMETER_RULE = new ParameterRule("input", null);
        PARAMETER_RULE.setJSONTemplate("IDNameJson");
    }

    /**
     * Builds a JSON object whose "general" key holds the CONFIGURATIONS text of the
     * FeatureDefinition row named "udf", and whose other keys are category names holding each
     * category's own CONFIGURATIONS text. Any failure is logged and an empty object is returned
     * instead of throwing.
     */
    private static JSONObject constructUDFConfigJSON() {
        try {
            JSONObject udfConfigJSON = new JSONObject();
            SelectQuery query = new SelectQueryImpl(Table.getTable("FeatureDefinition"));
            query.addSelectColumn(Column.getColumn("FeatureDefinition", "FEATURE_ID"));
            query.addSelectColumn(Column.getColumn("FeatureDefinition", "CONFIGURATIONS"));
            query.addSelectColumn(Column.getColumn("FeatureConfigurations", "FEATURE_ID"));
            query.addSelectColumn(Column.getColumn("FeatureConfigurations", "ID"));
            query.addSelectColumn(Column.getColumn("FeatureConfigurations", "CATEGORY_ID"));
            query.addSelectColumn(Column.getColumn("FeatureConfigurations", "CONFIGURATIONS"));
            query.addSelectColumn(Column.getColumn("EntityCategories", "NAME"));
            query.addSelectColumn(Column.getColumn("EntityCategories", "CATEGORY_ID"));
            // Only the feature definition named "udf" is read; the left joins keep that definition
            // even when no category configurations exist, leaving "general" as the only key.
            query.setCriteria(new Criteria(Column.getColumn("FeatureDefinition", "NAME"),"udf", QueryConstants.EQUAL));
            query.addJoin(new Join("FeatureDefinition","FeatureConfigurations",new String[]{"FEATURE_ID"}, new String[]{"FEATURE_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("FeatureConfigurations","EntityCategories",new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, Join.LEFT_JOIN)); 
            DataObject dobj = DataAccess.get(query);
            // The definition row supplies the shared defaults; every category row read next is
            // stored beside it rather than merged here, since merging is done in loadUdfConfig.
            Row row = dobj.getFirstRow("FeatureDefinition");
            udfConfigJSON.put("general",new JSONObject(row.getString("CONFIGURATIONS")));
            for (Iterator<Row> rows = dobj.getRows("FeatureConfigurations"); rows.hasNext(); ) {
               row = rows.next();
               // Each configuration row's category name is resolved from the joined
               // EntityCategories rows in the same DataObject, so no extra query is run per
               // category.
               Row categoryRow = dobj.getRow("EntityCategories", new Criteria(Column.getColumn("EntityCategories","CATEGORY_ID"), row.getLong("CATEGORY_ID"),QueryConstants.EQUAL));
               String categoryName = categoryRow.getString("NAME");
               // Categories whose CONFIGURATIONS column is null get no key of their own, and
               // getConfig then answers for them from "general".
               if (row.getString("CONFIGURATIONS") != null) {
                  udfConfigJSON.put(categoryName, new JSONObject(row.getString("CONFIGURATIONS")));
               }
            }
            return udfConfigJSON;
        } catch (Exception ex) {
            // The error is logged at SEVERE and the method falls through to return an empty
            // object.
            LOGGER.log(Level.SEVERE, "Error while fetching udf_config details", ex);
        }
        return new JSONObject();
    }
	    /* Supported attributes in udf config include:

    agent - implementation of category.
	license_module - license version to check while doing operations.
    */
    private static JSONObject loadUdfConfig() {
        // Every category object, including "general" itself, is filled in place so later getConfig
        // calls find most keys directly without a second fallback. For "general" each check finds
        // its own value, so nothing changes for it except the option-entity map entry.
        JSONObject udfConfig = constructUDFConfigJSON(); 
        String[] categories = JSONObject.getNames(udfConfig);
        JSONObject generalConfig = udfConfig.getJSONObject("general");
        for (String category : categories) {
	        JSONObject categoryObj = udfConfig.getJSONObject(category);
            // opt returns null only for a missing key, so a category that sets a key to an
            // explicit JSON null keeps that null here; only is_field_group_editable below uses
            // isNull and so also replaces explicit nulls.
            if (categoryObj.opt("field_types") == null) {
                categoryObj.put("field_types", generalConfig.get("field_types"));
            }
            if (categoryObj.opt("agent") == null) {
                categoryObj.put("agent", generalConfig.get("agent"));
            }
            if (categoryObj.opt("roles") == null) {
                categoryObj.put("roles", generalConfig.get("roles"));
            }
            if (categoryObj.opt("max_option_name_char_limit") == null) {
                categoryObj.put("max_option_name_char_limit", generalConfig.get("max_option_name_char_limit"));
            }
            if (categoryObj.opt("sline_char_limit") == null) {
                categoryObj.put("sline_char_limit", generalConfig.get("sline_char_limit"));
            }
            if (categoryObj.opt("mline_char_limit") == null) {
                categoryObj.put("mline_char_limit", generalConfig.get("mline_char_limit"));
            }
            if (categoryObj.opt("picklist_options_limit") == null) {
                categoryObj.put("picklist_options_limit", generalConfig.get("picklist_options_limit"));
            }
            if (categoryObj.opt("radio_options_limit") == null) {
                categoryObj.put("radio_options_limit", generalConfig.get("radio_options_limit"));
            }
            if (categoryObj.opt("checkbox_options_limit") == null) {
                categoryObj.put("checkbox_options_limit", generalConfig.get("checkbox_options_limit"));
            }
            if (categoryObj.opt("multi_select_options_limit") == null) {
                categoryObj.put("multi_select_options_limit", generalConfig.get("multi_select_options_limit"));
            }
            if (categoryObj.opt("max_checkbox_options_allowed_to_select") == null) {
                categoryObj.put("max_checkbox_options_allowed_to_select", generalConfig.get("max_checkbox_options_allowed_to_select"));
            }
            if (categoryObj.opt("max_multi_select_options_allowed_to_select") == null) {
                categoryObj.put("max_multi_select_options_allowed_to_select", generalConfig.get("max_multi_select_options_allowed_to_select"));
            }
            if (categoryObj.opt("allow_options_additional_attribute") == null) {
                categoryObj.put("allow_options_additional_attribute", generalConfig.get("allow_options_additional_attribute"));
            }
            if (categoryObj.opt("display_name_char_limit") == null) {
                categoryObj.put("display_name_char_limit", generalConfig.get("display_name_char_limit"));
            }
            if (categoryObj.opt("add_field_to_mickey_list_view") == null) {
                categoryObj.put("add_field_to_mickey_list_view", generalConfig.get("add_field_to_mickey_list_view"));
            }
            if (categoryObj.opt("option_entity") == null) {
                // option_entity uses generalConfig.opt, so a missing general value leaves the
                // category without the key instead of throwing as get would.
                categoryObj.put("option_entity", generalConfig.opt("option_entity"));
            }
            // A category that inherits option_entity from "general" also registers itself under
            // that name. When several categories share one option entity, whichever is iterated
            // last owns the map entry, and JSONObject.getNames gives no fixed order.
            if(!"".equals(categoryObj.optString("option_entity"))) {
                OPTIONENTITYVSCATEGORY.put(categoryObj.getString("option_entity"),category);
            }
            if (categoryObj.opt("field_shareable") == null) {
                categoryObj.put("field_shareable", generalConfig.opt("field_shareable"));
            }
            if (categoryObj.opt("is_inline_image_supported") == null) {
                categoryObj.put("is_inline_image_supported", generalConfig.get("is_inline_image_supported"));
            }
            if (categoryObj.opt("is_udf_prefix_supported") == null) {
                categoryObj.put("is_udf_prefix_supported", generalConfig.get("is_udf_prefix_supported"));
            }
            if (categoryObj.opt("internal_api_name") == null) {
                categoryObj.put("internal_api_name", generalConfig.get("internal_api_name"));
            }
            // isNull is true both for a missing key and for a JSON null, so an explicit null in
            // the category is replaced by the general value.
            if (categoryObj.isNull("is_field_group_editable")) {
                categoryObj.put("is_field_group_editable", generalConfig.get("is_field_group_editable"));
            }
            if (categoryObj.opt("save_selectable_value_as_text") == null) {
                categoryObj.put("save_selectable_value_as_text", generalConfig.get("save_selectable_value_as_text"));
            }
        }
        return udfConfig;
    }
    
    /**
     * Returns null when no category named the given option entity. The map is complete by the time
     * any static method can run, since it is filled during class initialization.
     */
    public static String getCategoryForOptionEntity(String optionEntityName){
        getUdfConfig();
        return OPTIONENTITYVSCATEGORY.get(optionEntityName);
    }

    /**
     * The agent class is taken from the "agent" config, or DefaultUDFAgent when absent. It must
     * live in this package and have a public constructor taking the category name. Example: agent
     * "X" loads com.calvodex.servicedesk.additionalfields.X. Reflection failures are logged
     * and rethrown.
     */
    public static AdditionalFieldAgent getCategoryInstance(String category) throws Exception {
		// Agents are kept for the life of the class, so a changed "agent" setting takes effect
		// only for categories not yet instantiated.
		if (UDF_AGENT_MAP.containsKey(category)) {
			return UDF_AGENT_MAP.get(category);
		}

		// getConfig falls back to "general" for unknown categories, so an unknown name gets the
		// general agent class constructed with that unknown name.
		String agentName = (String)getConfig(category,"agent");
		if (agentName == null) {
			agentName = "DefaultUDFAgent";
		}

		// The agent name is used as a simple class name in this package, so it must not contain a
		// package prefix.
		String className = "com.calvodex.servicedesk.additionalfields." + agentName;
		try {
			Class handler = Class.forName(className);
			Constructor constructor = handler.getConstructor(String.class);
			AdditionalFieldAgent agent = (AdditionalFieldAgent) constructor.newInstance(category);
			// Only a successfully constructed agent is cached; a failed lookup is retried on the
			// next call.
			UDF_AGENT_MAP.put(category, agent);
			return agent;
		} catch (Exception e) {
			// The supplier form builds the message only if SEVERE is loggable; the exception is
			// then rethrown unchanged to the caller.
			LOGGER.log(Level.SEVERE, e, () -> String.format(
				"Additional Field Handler instantiation failed for the category : %s", category));
			throw e;
		}
	}
	
	/**
	 * Returns true when the category has no license_module. The "custom_module" value is special:
	 * it is always allowed inside an ESM directory and otherwise checked like any other module.
	 */
	public static boolean isModuleEnabled(String category) {
		String licenseModule = (String) getConfig(category,"license_module");
        // Must run before the general license check below, because in an ESM directory custom
        // modules pass without a license validation.
        if (licenseModule != null && licenseModule.equals("custom_module")) {
            if(MDHThreadLocal.isESMDirectory()) {
                return true;
            }
            return SDPAPIUtil.validateLicenseForEntity("custom_module");
        }
        // Any other configured module name passes only if the license validation for that name
        // succeeds.
        if (licenseModule != null && !SDPAPIUtil.validateLicenseForEntity(licenseModule)) {
            return false;
        }
		return true;
	}

	/**
	 * Fills resultJSON with per-group counts of existing UDFs, plus total_fields, max_fields and
	 * available_fields. The category comes from "category", and "module" when present narrows the
	 * count to fields mapped to that module or its parents.
	 */
	public static void getUDFTypeWiseCount(JSONObject inputJSON, JSONObject resultJSON) throws Exception {
        String category = inputJSON.getString("category");

        AdditionalFieldAgent additionalFieldAgent = getCategoryInstance(category);

	    // The category config bean provides the stored field total used for available_fields, and
	    // is passed to the agent to work out the maximum.
	    EntityBeanObject categoryConfigBean = ((EntityCategoryConfigHandler)Entity.getByName("entity_category_config").getHandlerInstance()).getEntityCategoryConfigBean(CustomModuleUtil.getCategoryId(category));

        // The optional "for" value is handed to the agent; entries may carry a "|limit" suffix,
        // which is stripped below.
        JSONArray supportedTypes = additionalFieldAgent.getSupportedFieldTypes(null, inputJSON.has("for") ? inputJSON.getString("for"): null);

	    SelectQuery query = new SelectQueryImpl(Table.getTable("ColumnAliases"));
		query.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID").count());
		query.addSelectColumn(Column.getColumn("ColumnAliases", "FIELD_TYPE"));
		Criteria criteria = new Criteria(Column.getColumn("ColumnAliases", "IS_UDF"),true,QueryConstants.EQUAL);
		SDModule sdModule;
        // With a module, fields are matched by their mapping to the module or any parent module;
        // without one, by CATEGORY_ID, so a module request can count fields from ancestor modules.
        if (!inputJSON.isNull("module")) {
			sdModule = SDModuleUtil.getModuleDetails(inputJSON.getString("module"));
            List<Long> moduleIds = SDModuleUtil.getParentModules(sdModule.getId());
			moduleIds.add(sdModule.getId());
            SelectQuery selectQueryForFieldId = new SelectQueryImpl(Table.getTable("EntityFieldMapping"));
            selectQueryForFieldId.addSelectColumn(Column.getColumn("EntityFieldMapping", "FIELD_ID"));
            selectQueryForFieldId.setCriteria(new Criteria(Column.getColumn("EntityFieldMapping", "ENTITY_ID"), moduleIds.toArray(), QueryConstants.IN));
            // The subquery selects FIELD_ID from EntityFieldMapping for those module ids and is
            // used as an IN list against COLUMNALIASESID.
            Column derviedColumn = new DerivedColumn("FIELD_ID", selectQueryForFieldId);
            criteria = APIFrameworkUtil.mergeCriteria(criteria,new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"),derviedColumn, QueryConstants.IN));
        } else {
            criteria = APIFrameworkUtil.mergeCriteria(criteria,new Criteria(Column.getColumn("ColumnAliases","CATEGORY_ID"), CustomModuleUtil.getCategoryId(category),QueryConstants.EQUAL));
        }
		// The agent may add its own criteria to narrow which fields count as used; a null from it
		// is passed straight to mergeCriteria.
		criteria = APIFrameworkUtil.mergeCriteria(criteria,additionalFieldAgent.getCriteriaForFieldTypeUsage(inputJSON));
		query.setCriteria(criteria);
		// Grouping by FIELD_TYPE yields one row per type, holding the count in position 0 and the
		// type in position 1, matching the reads below.
		query.setGroupByClause(new GroupByClause(Arrays.asList(new GroupByColumn(Column.getColumn("ColumnAliases", "FIELD_TYPE"), true))));

		List<Object[]> resultObj = DButilities.getInstance().executeAndGetValueFromDB(query, false);
		Iterator iterator = resultObj.iterator();
		int totalFields = 0;
        Map<String, Integer> countVsFieldType = new HashMap<>();
        // total_fields sums every returned type, including types the agent does not list as
        // supported. Example: rows (3, single_line) and (2, numeric) give totalFields 5.
        while (iterator.hasNext()) {
			Object[] obj = (Object[]) iterator.next();
			int count = (int) obj[0];
            countVsFieldType.put(obj[1].toString(), count);
            totalFields += count;
        }

        // Each supported entry adds its type's count to one group key. optInt starts a missing key
        // at 0, so repeated types or several types in one group add up.
        for (Object type : supportedTypes) {
			// Entries such as "attachment|2" carry a per-type limit; only the part before the bar
			// is the type name.
			final String fieldType = type.toString().split("\\|")[0];
            CustomModuleConstants.CustomFieldType customFieldType = CustomModuleConstants.CustomFieldType.getFieldType(fieldType);
            int count = countVsFieldType.getOrDefault(fieldType, 0);
            // The checks run in this order and only the first matching group is updated, so a type
            // present in two sets is counted once, under the earlier group.
            if(AdditionalFieldConstants.NUMERIC_FIELD_TYPES.contains(customFieldType)){
                resultJSON.put("numeric_fields",resultJSON.optInt("numeric_fields") + count);
			} else if (AdditionalFieldConstants.TEXT_FIELD_TYPES.contains(customFieldType)) {
                resultJSON.put("text_fields",resultJSON.optInt("text_fields") + count);
            } else if (AdditionalFieldConstants.DATE_FIELD_TYPES.contains(customFieldType)) {
                resultJSON.put("date_fields",resultJSON.optInt("date_fields") + count);
            } else if (AdditionalFieldConstants.ATTACHMENT_FIELD_TYPES.contains(customFieldType)) {
                resultJSON.put("attachment_fields",resultJSON.optInt("attachment_fields") + count);
            } else if (AdditionalFieldConstants.LARGE_TEXT_FIELD_TYPES.contains(customFieldType)) {
				resultJSON.put("large_text_fields",resultJSON.optInt("large_text_fields") + count);
			} else if (AdditionalFieldConstants.BOOLEAN_FIELD_TYPES.contains(customFieldType)) {
                resultJSON.put("boolean_fields",resultJSON.optInt("boolean_fields") + count);
            } else if (AdditionalFieldConstants.SINGLE_SELECT_FIELD_TYPES.contains(customFieldType)) {
                resultJSON.put("single_select_fields",resultJSON.optInt("single_select_fields") + count);
            } else if (AdditionalFieldConstants.MULTI_SELECT_FIELD_TYPES.contains(customFieldType)) {
                resultJSON.put("multi_select_fields",resultJSON.optInt("multi_select_fields") + count);
            }
		}
		// This is the live count from the query above, while available_fields below uses the
		// stored total_fields of the category config bean, so the two can differ if that stored
		// value is stale.
		resultJSON.put("total_fields", totalFields);
		int maxFields = additionalFieldAgent.getMaxFieldCount(categoryConfigBean, null);
        resultJSON.put("max_fields", maxFields);
        // Example: max 100 and a stored total of 40 gives available_fields 60; a stored total
        // above the maximum yields a negative number.
        resultJSON.put("available_fields", maxFields - categoryConfigBean.getInt("total_fields"));
    }

    /**
     * Falls back to "general" only when the whole category object is absent; a known category
     * missing the key returns null.
     */
    public static Object getConfig(String category, String config) {
        JSONObject configJson = getUdfConfig().optJSONObject(category);
        // Unknown category names, including null, take the general settings.
        if (configJson == null) {
            configJson = getUdfConfig().getJSONObject("general");
        }
        return configJson.opt(config);
    }

	/**
	 * The check is symmetric: if CHANGEABLE_FIELDS_MAP pairs A with B, then both (A, B) and (B, A)
	 * return true. Equal values return true only if the map pairs a type with itself.
	 */
	public static boolean canChangeFieldType(String oldValue, String newValue) {
        return (AdditionalFieldConstants.CHANGEABLE_FIELDS_MAP.get(oldValue) != null && AdditionalFieldConstants.CHANGEABLE_FIELDS_MAP.get(oldValue).equals(newValue))
            || (AdditionalFieldConstants.CHANGEABLE_FIELDS_MAP.get(newValue) != null && AdditionalFieldConstants.CHANGEABLE_FIELDS_MAP.get(newValue).equals(oldValue));
    }
    
    /**
     * Decides whether the bean's field_type may be created under its category. Agent entries are
     * either "type", which always passes, or "type|N", which passes only while fewer than N fields
     * of that type exist; reaching N throws UDF_TYPE_LIMIT_EXCEEDED instead of returning false.
     */
    public static boolean isSupportedFieldType(EntityBeanObject entityBeanObject, String context) throws Exception {

        String fieldTypeStr = entityBeanObject.getString("field_type");
        EntityBeanObject categoryBean = entityBeanObject.getEntityBeanObject("category");
        String category = categoryBean.getString("name");
        JSONArray fieldTypeArray = getCategoryInstance(category).getSupportedFieldTypes(entityBeanObject,context);
        // field_shareable decides whether the limit counts fields across the whole category or
        // only those mapped to this module.
        Boolean isFieldShareable = (Boolean)getConfig(category,"field_shareable");
        // A missing module leaves moduleId null, and then the count always covers the whole
        // category.
        Long moduleId = entityBeanObject.isNull("module") ? null : entityBeanObject.getJSONObject("module").getLong("id");
        // A null list from the agent means no types are supported.
        if(fieldTypeArray == null) {
            return false;
        }
        // Entries are scanned in order and the first exact match decides the outcome.
        for (int i = 0; i < fieldTypeArray.length(); i++) {
            String fieldType = fieldTypeArray.getString(i);
            // contains is only a cheap filter; the exact comparison of the name before the bar
            // below decides the match, so "date" does not match "date_time|5".
            if(fieldType.contains(fieldTypeStr)){
                String [] typeArr = fieldType.split("\\|");
                // A plain entry has no limit.
                if(typeArr.length == 1 && typeArr[0].equals(fieldTypeStr)){
                    return true;
                }else if(typeArr.length == 2 && typeArr[0].equals(fieldTypeStr)) {
                    int allowedFieldsCount = Integer.parseInt(typeArr[1]);
                    SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ColumnAliases"));
                    selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID").count());
                    Criteria criteria = new Criteria(Column.getColumn("ColumnAliases", "FIELD_TYPE"), typeArr[0], QueryConstants.EQUAL);
                    criteria = criteria.and(new Criteria(Column.getColumn("ColumnAliases", "CATEGORY_ID"), categoryBean.getId(), QueryConstants.EQUAL));
                    criteria = criteria.and(new Criteria(Column.getColumn("ColumnAliases", "IS_UDF"), true, QueryConstants.EQUAL));
                    // Only when sharing is explicitly false and a module is known is the count
                    // restricted through EntityFieldMapping to that module.
                    if (isFieldShareable != null && !isFieldShareable && moduleId != null) {
						Join join =  new Join("ColumnAliases", "EntityFieldMapping", new String[]{"COLUMNALIASESID"}, new String[]{"FIELD_ID"}, Join.LEFT_JOIN);
                        selectQuery.addJoin(join);
                        criteria = criteria.and(new Criteria(Column.getColumn("EntityFieldMapping", "ENTITY_ID"), moduleId, QueryConstants.EQUAL));
                    }
                    selectQuery.setCriteria(criteria);
                    long existingFieldsCount = DButilities.getInstance().executeAndGetCountFromDB(selectQuery, 1);
                    // The comparison is strict, so the count may reach N but a new field is
                    // refused once N fields already exist.
                    if (allowedFieldsCount > existingFieldsCount) {
                        return true;
                    } else {
                        throw new SDPAPIException(ApiInterfaceUtil.getApiInterfaceImpl().getMessageForErrorCode(APICodes.CodeEnum.UDF_TYPE_LIMIT_EXCEEDED.getCode()), new Object[]{typeArr[0]}, APICodes.CodeEnum.UDF_TYPE_LIMIT_EXCEEDED.getCode(), (JSONObject) null);
                    }
                }
            }
        }
        return false;
    }

    /**
     * Relies on the key being present; loadUdfConfig copies save_selectable_value_as_text from
     * "general" into each category, and unknown categories read "general" directly.
     */
    public static boolean saveSelectableValueAsText(String category) {
        return Boolean.parseBoolean(getConfig(category, "save_selectable_value_as_text").toString());
    }

    /**
     * Dynamic entities can always be referenced; for others the category agent supplies the list
     * of referable entity names, and a null list refuses every non-dynamic entity.
     */
    public static boolean isEntityAllowedToRefer(Entity entity, String category, EntityBeanObject entityBeanObject) throws Exception {

        if (entity.isDynamicEntity()) {
	        return true;
        }

        AdditionalFieldAgent udfAgent = getCategoryInstance(category);

        // The bean is passed so the agent can tailor the list to the field being configured.
        JSONArray refEntArray = udfAgent.getEntitiesToRefer(entityBeanObject, null);
        if(refEntArray == null){
            return false;
        }

        return refEntArray.toList().contains(entity.getName()) || entity.isDynamicEntity();
    }

    /**
     * Checks an option's additional_attributes against the per-field attribute config. Unknown
     * names, missing mandatory values, strings over 100 characters and values that fail
     * isValidDataType are rejected; HTML values are cleaned and written back into the option.
     */
    public static void validateAdditionalAttributes(JSONObject additionalAttributeConfig, JSONObject option) throws SDPAPIException {
        JSONObject attrObj = option.optJSONObject("additional_attributes");
        // JSONObject.getNames returns null for an empty object, so the config is expected to
        // define at least one attribute.
        List<String> configuredAttributeNames = Arrays.asList(JSONObject.getNames(additionalAttributeConfig));
        // Unknown names are found by removing every configured name from the input names. Example:
        // config {color} with input {color, size} leaves [size] and throws 4001 for
        // additional_attributes.
        if(attrObj != null && attrObj.length() > 0) {
            List<String> inputAttributeNames = new ArrayList<>();
            Collections.addAll(inputAttributeNames, JSONObject.getNames(attrObj));
            inputAttributeNames.removeAll(configuredAttributeNames);
            if (!inputAttributeNames.isEmpty()) {
                throw new SDPAPIException(4001, "additional_attributes");
            }
        }
        // Each configured attribute is checked even when the option sent no attributes, so
        // mandatory ones are enforced on empty input.
        for (String name : configuredAttributeNames) {
            JSONObject configObj = additionalAttributeConfig.getJSONObject(name);
            // A value that is present but JSON null counts as missing for mandatory attributes.
            if (configObj.optBoolean("mandatory") && (attrObj == null || attrObj.isNull(name))) {
                throw new SDPAPIException(APICodes.CodeEnum.OPTIONS_ADDITIONAL_ATTRIBUTE_VALUE_NOT_PROVIDED.getCode(), name);
            }
            if (attrObj != null && !attrObj.isNull(name) && !configObj.isNull("type")) {
                // HTML is replaced in the option by its cleaned form before the type check, so
                // callers see the sanitized text afterwards.
                if(configObj.getString("type").equals(("html"))) {
                    String sanitizedHTML = StringUtil.getInstance().getCleanHTML(attrObj.getString(name));
                    attrObj.put(name,sanitizedHTML);
                } else if (configObj.getString("type").equals("string") && attrObj.getString(name).length() > 100) {
                    throw new SDPAPIException(4001, name);
                }
                // The type check runs on the value after any HTML cleaning; for "string" and
                // "html" isValidDataType always passes.
                if (attrObj != null && !attrObj.isNull(name) && !configObj.isNull("type") && !isValidDataType(attrObj.get(name), configObj.getString("type"))) {
                    throw new SDPAPIException(APICodes.CodeEnum.OPTIONS_ADDITIONAL_ATTRIBUTE_TYPE_MISMATCH.getCode(), name);
                }
            }
        }
    }

    /**
     * Converts the udf selectable input values to IdNameJSON object format.
     * 
     * @param udfHolder
     * @param inputObject
     * @throws Exception
     */
    public static void convertUdfOptionInputToIdNameJSON(Field udfHolder,JSONObject inputObject) throws Exception{
        String[] keys = JSONObject.getNames(inputObject);

        // Each non-null value is rewritten in place; JSON nulls and keys that are not selectable
        // dynamic fields are left as they are.
        for(String key : keys){
            if(inputObject.isNull(key)){
                continue;
            }
            Object value = inputObject.get(key);
            // The key is resolved as a dynamic field name under the given holder field.
            DynamicField dynamicField = (DynamicField)UDFValueHandler.getDynamicField(udfHolder, key);
            if(dynamicField!=null && dynamicField.isSelectable()){
                JSONArray jsonArray;
                // Single values are wrapped in a one-element array so both shapes go through one
                // loop, and are unwrapped again when written back.
                if(dynamicField.isCollection()){
                    jsonArray = (JSONArray)value;
                }else{
                    jsonArray = new JSONArray();
                    jsonArray.put(value);
                }
                int len = jsonArray.length();

                for(int index=0; index<len; index++){
                   Object val =  jsonArray.get(index);
                   // A plain string is taken as an option name: it becomes a partial, unfilled
                   // bean holding only "name", so the option is resolved by name later.
                   if(val instanceof String){
                       EntityBeanObject entityBeanObject = EntityBeanObject.getNewBeanObject(udfHolder.getEntity());
                       entityBeanObject.put("name", val);
                       // Marking the bean partial and not filled tells later handling that only
                       // the name is known.
                       entityBeanObject.setPartialObject(true);
                       entityBeanObject.setNotFilled(true);
                       jsonArray.put(index,entityBeanObject);
                   }else{
                    try{
                        // Anything that is not a string is cast to JSONObject and checked against
                        // the IDNameJson template; a template violation becomes error 4001 naming
                        // the input key.
                        JSONTemplateRule.validateJSONObject((JSONObject)val, PARAMETER_RULE);
                    }catch(IAMSecurityException exception){
                        throw new SDPAPIException(4001, key);
                    }
                   }
                }
                // The value is written back under the field's own name, which is the same as the
                // input key when the lookup matched it.
                if(dynamicField.isCollection()){
                    inputObject.put(dynamicField.getName(),jsonArray);
                }else{
                    inputObject.put(dynamicField.getName(), jsonArray.get(0));
                }
            }
        }
    }

    /**
     * Inserts an option row that is already deleted, so a criteria value with no existing option
     * still gets an id to search on without showing up as an active choice. Returns the PickListID
     * the database assigned.
     */
    private static long addInactiveUdfOption(String picklistTable,Object value,DynamicField field) throws DataAccessException{
        Row missingOptionRow = new Row(picklistTable);
        missingOptionRow.set("TABLENAME", field.getTableName());
        missingOptionRow.set("COLUMNNAME", field.getColumnName());
        // IS_DELETED true keeps the row out of option counts and out of getIndexForOption, which
        // both read only rows that are not deleted.
        missingOptionRow.set("IS_DELETED", true);
        missingOptionRow.set("VALUE", value);
        // The index -1 keeps the row out of the normal ordering of active options.
        missingOptionRow.set("VALUE_INDEX", -1);
        missingOptionRow.set("FIELD_ID", field.getId());
        DataObject missingOptionDO = DataAccessUtil.getInstance().constructDataObject();
        missingOptionDO.addRow(missingOptionRow);
        DataAccessUtil.getInstance().update(missingOptionDO);
        // The generated id is read from the row after the update call, so the update must come
        // first.
        return (long)missingOptionRow.getLong("PickListID");
    }

    /**
     * This method sets the picklist id for udf values of option fields
     * @param entity   : either udf holder entity or module
     * @param criteria
     * @return
     * @throws DataAccessException
     */
    public static String transformUdfCriteria(Entity entity, String criteria) throws DataAccessException {
        // The option table comes from the module's category option_entity when the entity is a
        // module with one; otherwise the default "UDF_PickListValues" table is used.
        String picklistTable = null;
        SDModule module = SDModuleUtil.getModuleDetails(entity.getName());
        if(module != null){
            String category = module.getCategoryName();
            String optionEntityName = (String)getConfig(category,"option_entity");
            if(optionEntityName != null){
                Entity optionEntity = Entity.getByName(optionEntityName);
                picklistTable = optionEntity.getIdentifierField().getTableName();
            }
        }
        if(picklistTable == null){
            picklistTable = "UDF_PickListValues";
        }
        JSONArray jsonArray = null;
        // A null criteria returns null, after the option table has already been resolved.
        if(criteria == null){
            return null;
        }else if(criteria.startsWith("{")){
            jsonArray = new JSONArray().put((new JSONObject(criteria)));
        }else{
            jsonArray = new JSONArray(criteria);
        }

        for(Object object : jsonArray){
            JSONObject criteriaJSON = (JSONObject)object;

            DynamicField field = null;

            boolean isValidUDFField = false;
            // The field may be a direct dynamic field ("color") or a holder-qualified one
            // ("udf_fields.color"); the split limit of 2 keeps any further dots in the second
            // part.
            String[] fieldNameToken = criteriaJSON.optString("field").split("[.]", 2);
            // A plain name counts only if it resolves to a dynamic field on the entity.
            if (fieldNameToken.length == 1) {
                Field tmpField = EntityFields.getFieldByName(entity, fieldNameToken[0]);
                if (tmpField != null && tmpField.isDynamicField()) {
                    isValidUDFField = true;
                    field = (DynamicField) tmpField;
                }
            }
            else if (fieldNameToken.length == 2) {
                // For a dotted name the first part must be a UDF holder field on the entity, and
                // the second part is looked up among that holder's dynamic fields.
                String udfHolderName = fieldNameToken[0];
                Field udfHolder = EntityFields.getFieldByName(entity, udfHolderName);
                if (udfHolder.isUDFFieldHolder()) {
                    String fieldName = fieldNameToken[1];
                    field = (DynamicField) UDFValueHandler.getDynamicField(udfHolder, fieldName);
                    if (field != null) {
                        isValidUDFField = true;
                    }
                }
            }

            // Only fields that reference the "option" entity are rewritten; other references and
            // non-reference fields pass through unchanged.
            if (isValidUDFField &&  field.getRefEntity()!=null) { // udfReferenced Entity or single select
                if ( field.getRefEntity().getName().equals("option")) {
                    String condition = criteriaJSON.optString("condition");
                    // These text-match conditions compare option names, so the field path gets
                    // ".name" appended instead of having its values turned into ids. Example:
                    // "udf_fields.color" with "contains" becomes "udf_fields.color.name".
                    if(condition.equals("starts with") || condition.equals("ends with") || condition.equals("contains")
                            || condition.equals("not contains")) // changing field name to (field name).name
                    {
                        criteriaJSON.put("field", criteriaJSON.optString("field")+".name");
                    }
                    else {
                        // A "values" array is used as given; a single "value" is wrapped into an
                        // array, and an empty string leaves the array empty so nothing is
                        // rewritten.
                        JSONArray values = null;
                        if(criteriaJSON.has("values")){
                            values = criteriaJSON.optJSONArray("values");
                        }else if(criteriaJSON.has("value")){
                            String originalValue = criteriaJSON.optString("value");
                            values = new JSONArray();
                            if(originalValue!=null && !originalValue.isEmpty()){
                                values.put(originalValue);
                            }
                        }
                        if(values != null && !values.isEmpty()){
                            JSONArray transformedValues = new JSONArray();
                            // One query fetches every matching option of this field at once, and
                            // each value is then matched against that result in memory.
                            SelectQuery selectQuery = new SelectQueryImpl(Table
                                    .getTable(picklistTable));
                            selectQuery.addSelectColumn(Column.getColumn(picklistTable, "PickListID"));
                            selectQuery.addSelectColumn(Column.getColumn(picklistTable, "VALUE"));
                            Criteria baseCriteria = new Criteria(Column.getColumn(picklistTable, "FIELD_ID"), field.getId(),
                                    QueryConstants.EQUAL);
                            // The IN list is built from the raw values, so placeholder strings are
                            // included in the query but are skipped when matching below.
                            baseCriteria = baseCriteria.and(new Criteria(Column.getColumn(picklistTable, "VALUE"), values.toList().toArray(), QueryConstants.IN));
                            selectQuery.setCriteria(baseCriteria);
                            DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
                            for(Object value : values ){
                                // Values starting with "$" are kept as they are, leaving
                                // placeholders for later resolution.
                                if(value.toString().startsWith("$")){
                                    transformedValues.put(value);
                                    continue;
                                }
                                // Matching is by exact VALUE; a name differing only in case does
                                // not match and is treated as missing.
                                Row row = dataObject.getRow(picklistTable,new Criteria(Column.getColumn(picklistTable, "VALUE"), value, QueryConstants.EQUAL));
                                // A name with no option row gets a new deleted option so the
                                // criterion can still be written as an id. Example: value "Teal"
                                // with no row becomes {"id": <new id>}.
                                if (row == null) {
                                    JSONObject idNameJSON = new JSONObject();
                                    transformedValues.put(idNameJSON);
                                    idNameJSON.put("id",addInactiveUdfOption(picklistTable, value, field));
                                } else {
                                    JSONObject idNameJSON = new JSONObject();
                                    idNameJSON.put("id",(long)row.getLong("PickListID"));
                                    transformedValues.put(idNameJSON);
                                }
                            }
                            // A single "value" takes the first transformed entry, which keeps the
                            // input's single-value shape.
                            if(criteriaJSON.has("value")){
                                criteriaJSON.put("value", transformedValues.get(0));
                            }else{
                                criteriaJSON.put("values", transformedValues);
                            }
                        }
                    }
                }

            }
            // Nested children are serialized, transformed by a recursive call, and parsed back, so
            // nesting of any depth is handled with the same field rules.
            if(criteriaJSON.has("children")){
                criteriaJSON.put("children", new JSONArray(transformUdfCriteria(entity, criteriaJSON.getJSONArray("children").toString())));
            }
        }
        // The output shape follows the input: an object in gives an object back, an array in gives
        // an array back.
        if(criteria.startsWith("{")){
            return jsonArray.getJSONObject(0).toString();
        }else{
            return jsonArray.toString();
        }
    }

	/**
	 * Checks whether the value's string form parses as the named type. Examples: "12" is a valid
	 * long, "1.5" is not a valid int, "TRUE" is a valid boolean, and any unlisted type name gives
	 * false.
	 */
	public static boolean isValidDataType(Object val, String dataType) {
        boolean isValid = true;
        try {
            String value = val.toString();
            switch (dataType) {
                case "long":
                    Long.parseLong(value);
                    break;
                case "int":
                    Integer.parseInt(value);
                    break;
                case "float":
                    Float.parseFloat(value);
                    break;
                case "double":
                    Double.parseDouble(value);
                    break;
                case "boolean":
                    // Boolean accepts only "true" or "false" in any case; "1" and "yes" are
                    // rejected.
                    isValid = value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false");
                    break;
                case "string":
                case "html":
                    break;
                default:
                    isValid = false;
                    break;
            }
        } catch (NumberFormatException exception) {
            isValid = false;
        }
        return isValid;
    }

    /**
     * Picks the first configured table, regular or multi-select, that still has room for a column.
     * Names from config are turned into this helpdesk's dynamic table names before the metadata
     * lookup, and error 16000 is thrown when all tables are full.
     */
    public static String getNextUDFTableName (String currentTable, boolean isMultiSelect, String category, int maxColumns) throws  Exception {

        // The config arrays list tables in fill order, so earlier tables are always used up before
        // later ones.
        JSONArray jsonArray = (JSONArray)getConfig(category,isMultiSelect ? "current_multi_select_tables" : "current_tables");
        for (int index = 0; index < jsonArray.length(); index++) {
            // The column count read from the table metadata is what decides whether the table has
            // room.
            TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(MDHSettings.getInstance().getDynamicTableName(jsonArray.getString(index)));
            if (!isMaxColumnLimitReached(isMultiSelect, tableDef.columnCount(), maxColumns)) {
                return MDHSettings.getInstance().getDynamicTableName(jsonArray.getString(index));
            }
        }
        // Reached when every configured table is at its limit or the list is empty.
        throw new SDPAPIException(16000);
    }

    /**
     * Example with maxColumns 100: a regular table is full at 101 columns or more and a
     * multi-select table at 102 or more, so 100 columns leaves room in both.
     */
    public static boolean isMaxColumnLimitReached (boolean isMultiSelect, int currentTableColumnCount, int maxColumns)
    {
        if ((isMultiSelect && currentTableColumnCount >= maxColumns+2) || (!isMultiSelect && currentTableColumnCount >= maxColumns + 1))
        { // multi-select tables are allowed one more column than regular tables
            return true;
        }
        return false;
    }

    /**
     * Records which table new columns of the category go into next; the update matches every
     * EntityCategoryConfig row of the category.
     */
    public static void updateCategoryTableName(Long categoryId, String tableName, Boolean isMultiSelect) throws Exception {
        UpdateQuery updateQuery = new UpdateQueryImpl("EntityCategoryConfig");
        updateQuery.setCriteria(new Criteria(Column.getColumn("EntityCategoryConfig", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL));
        // Multi-select fields track their own current table, separate from other field types.
        String columnName = (isMultiSelect)?"CURRENT_MULTISELECT_TABLE":"CURRENT_TABLE";
        updateQuery.setUpdateColumn(columnName , tableName);
        DataAccessUtil.getInstance().update(updateQuery);
    }

    /**
     * For each template entity named in additional_entities_for_column_creation, collects the
     * template table paired with udfTable. If udfTable has no pair for a template, a null entry is
     * added to the list.
     */
    public static List<String> getExtraTablesForColumnCreation(String category, String udfTable){
        List<String> extraTableList = new ArrayList<>();
        Object additionalEntities = getConfig(category, "additional_entities_for_column_creation");
        if(additionalEntities != null){
            JSONArray additionalEntitiesArray = (JSONArray)additionalEntities;
            for(int index=0; index < additionalEntitiesArray.length(); index++){
                Map<String, String> udfTableVsTemplateTableMap = getUDFTableVsTemplateTableMap(category, additionalEntitiesArray.getString(index));
                // The lookup key is the helpdesk-specific table name, as built by
                // getUDFTableVsTemplateTableMap.
                extraTableList.add(udfTableVsTemplateTableMap.get(udfTable));
            }

        }
        return extraTableList;

    }

    /**
     * Pairs each UDF table with the template table at the same index of the
     * "<template>_current_tables" config, once per helpdesk. The template array must be at least
     * as long as current_tables.
     */
    public static Map<String, String> getUDFTableVsTemplateTableMap(String category, String template) {
        Map<String, String> map = new HashMap<>();
        JSONArray currentTables = (JSONArray) getConfig(category, "current_tables");
        // Example: current_tables ["T1"] and template tables ["P1"] with helpdesks 1 (default) and
        // 5 give {T1: P1, T1_5: P1_5}.
        JSONArray currentTemplateTables = (JSONArray) getConfig(category, template + "_current_tables");
        for (int index = 0; index < currentTables.length(); index++) {

            // Fetched inside the loop, once per table index; the result is the same each time.
            Map helpdeskDetails = MDHSettings.getInstance().getAllHelpdeskNames();
            for (Object keyObj : helpdeskDetails.keySet()) {
                Long helpdeskID = (Long) keyObj;
                // The default helpdesk uses bare names and every other helpdesk adds "_<id>" to
                // both sides, so either form can be used as the lookup key.
                if(MDHSettings.getInstance().isDefaultHelpdesk(helpdeskID)){
                    map.put(currentTables.getString(index), currentTemplateTables.getString(index));
                }else{
                    map.put(currentTables.getString(index) + "_" + helpdeskID, currentTemplateTables.getString(index) + "_" + helpdeskID);
                }
            }


        }
        // Multi-select tables are paired the same way only when the category configures them; then
        // the matching template multi-select array must also exist.
        JSONArray currentMultiSelectTables = (JSONArray) getConfig(category, "current_multi_select_tables");
        if (currentMultiSelectTables != null) {
            // The template key follows the pattern "<template>_current_multi_select_tables".
            JSONArray currentMultiSelectTemplateTables = (JSONArray) getConfig(category, template + "_current_multi_select_tables");
            for (int index = 0; index < currentMultiSelectTables.length(); index++) {

                Map helpdeskDetails = MDHSettings.getInstance().getAllHelpdeskNames();
                for (Object keyObj : helpdeskDetails.keySet()) {
                    Long helpdeskID = (Long) keyObj;

                    if(MDHSettings.getInstance().isDefaultHelpdesk(helpdeskID)){
                        map.put(currentMultiSelectTables.getString(index), currentMultiSelectTemplateTables.getString(index));
                    }else{
                        map.put(currentMultiSelectTables.getString(index) + "_" + helpdeskID, currentMultiSelectTemplateTables.getString(index) + "_" + helpdeskID);
                    }
                }
            }
        }
        return map;
    }

    /**
     * Returns the cached map from a parent field id to its direct child field ids, building both
     * hierarchy maps on the first miss.
     */
    public static Map<Long, List<Long>> getParentVsChildColumnsMap() throws Exception {
        Map<Long, List<Long>> parentVsChildColumnsMap = (Map<Long, List<Long>>) CacheUtil.getFromCache("PARENT_VS_CHILD_UDF_COLUMNS_MAP");
        // One miss rebuilds and caches both maps together, so the child-to-parent lookup is then
        // also served from cache.
        if (parentVsChildColumnsMap == null) {
            loadUDFFieldsHierarchy();
            parentVsChildColumnsMap = (Map<Long, List<Long>>) CacheUtil.getFromCache("PARENT_VS_CHILD_UDF_COLUMNS_MAP");
        }
        return parentVsChildColumnsMap;

    }

    /**
     * Same lazy pattern as getParentVsChildColumnsMap, for the child-to-parent direction.
     */
    public static Map<Long, Long> getChildVsParentColumnMap() throws Exception {
        Map<Long, Long> childVsParentColumnMap = (Map<Long, Long>) CacheUtil.getFromCache("CHILD_VS_PARENT_UDF_COLUMNS_MAP");
        if (childVsParentColumnMap == null) {
            loadUDFFieldsHierarchy();
            childVsParentColumnMap = (Map<Long, Long>) CacheUtil.getFromCache("CHILD_VS_PARENT_UDF_COLUMNS_MAP");
        }
        return childVsParentColumnMap;

    }

    /**
     * Follows parent links until one has no parent and returns that top ancestor. Example: links
     * 30→20 and 20→10 give 10 for 30; a field with no parent gives null.
     */
    public static Long getParentUDFColumnId(Long childUDFColumnId) throws Exception {
        Long parentColumnId = getChildVsParentColumnMap().get(childUDFColumnId);
        Long tempId;
        // The cached map is read again on each step, so a long chain does several cache reads.
        while ((tempId=getChildVsParentColumnMap().get(parentColumnId)) != null) {
            parentColumnId = tempId;
        }
        return parentColumnId;
    }

    /**
     * Returns only direct children; grandchildren are reached only through their own parents. A
     * missing entry gives a new empty list.
     */
    public static List<Long> getChildUDFColumnIds(Long parentUDFColumnId) throws Exception {
        List<Long> childIds = getParentVsChildColumnsMap().get(parentUDFColumnId);
        if (childIds == null) {
            return new ArrayList<>();
        }
        return childIds;
    }

    /**
     * Counts only options that are not deleted, so rows added by addInactiveUdfOption do not use
     * up the option limit.
     */
    public static long getOptionsCountForAField(String picklistTable, Long fieldId) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(new Table(picklistTable));
        selectQuery.addSelectColumn(Column.getColumn(picklistTable, "PickListID").count());
        Criteria criteria = new Criteria(Column.getColumn(picklistTable, "FIELD_ID"), fieldId, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn(picklistTable, "IS_DELETED"), false, QueryConstants.EQUAL));
        selectQuery.setCriteria(criteria);
        return DButilities.getInstance().executeAndGetCountFromDB(selectQuery, 1);
    }

    /**
     * Sets STATUS of the field and its direct child fields to the "draft" or "published" status
     * id, updates report column visibility, and records the new status for the current request.
     */
    public static void updateFieldStatus(Long fieldId, boolean inactive, EntityBeanObject udfBean) throws Exception
    {
        List<Long> childIds = getChildUDFColumnIds(fieldId);
        // The field itself is added to its children's list so one IN update changes all of them.
        childIds.add(fieldId);
        UpdateQuery updateQuery = new UpdateQueryImpl("ColumnAliases");
        // The status ids come from the cached status definitions; an unknown status name throws
        // 4001 before anything is written.
        updateQuery.setUpdateColumn("STATUS", inactive ? AdditionalFieldUtil.getFieldStatusId("draft") : AdditionalFieldUtil.getFieldStatusId("published"));

        updateQuery.setCriteria(new Criteria(Column.getColumn("ColumnAliases","COLUMNALIASESID"), childIds.toArray(), QueryConstants.IN));
        DataAccessUtil.getInstance().update(updateQuery);
        String key = "field_" + fieldId + "_status";
        // The category is checked after the status update has already run, so a missing category
        // throws 4012 with the status already changed within the current transaction.
        if (udfBean.isNull("category")) {
            throw new SDPAPIException(4012, "category");
        }
        // DISPLAY_STATUS is the inverse of inactive, so drafted fields are hidden in reports and
        // published fields shown.
        updateReportDetails("DISPLAY_STATUS", !inactive, udfBean);
        if(inactive){

            // The transient key "field_<id>_status" lets later steps of the same request see the
            // status just set.
            APIContext.getAPIRequest().setTransientValue(key,"draft");
        }else{
            APIContext.getAPIRequest().setTransientValue(key,"published");
        }

    }

    /**
     * Updates one column of the ReportColumnDetails rows for this field in every report module
     * that uses it. Rows are matched by the sub-module named "Report_<reportId>_<fieldId>" and the
     * field's display name.
     */
    public static void updateReportDetails(String columnName, Object value, EntityBeanObject udfBean) throws Exception {
        String displayName = udfBean.getString("display_name");
        long fieldId = udfBean.getId();
        CustomModuleConstants.CustomFieldType customFieldType = CustomModuleConstants.CustomFieldType.getFieldType(udfBean.getString("field_type"));
        String category;
        // The category name is used if present; otherwise it is looked up by category id.
        if (!udfBean.getEntityBeanObject("category").isNull("name")) {
            category = udfBean.getEntityBeanObject("category").getString("name");
        } else {
            category = CustomModuleUtil.getCategoryName(udfBean.getEntityBeanObject("category").getId());
        }

        AdditionalFieldAgent additionalFieldAgent = AdditionalFieldUtil.getCategoryInstance(category);
        // Each report module is checked on its own; the agent can skip reports that need no entry
        // for this field type.
        List<Long> reportModuleIds = CustomModuleUtil.getReportModulesForField(fieldId);
        for (Long reportId : reportModuleIds) {
            if (!additionalFieldAgent.isReportEntryNeededForReferEntityField(reportId, customFieldType)) continue;
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ReportSubModules"));
            sql.addSelectColumn(Column.getColumn("ReportSubModules", "SUBMODULE_ID"));
            // Example: report 7 and field 42 look up the sub-module "Report_7_42".
            sql.setCriteria(new Criteria(Column.getColumn("ReportSubModules", "SUBMODULE_NAME"), "Report_" + reportId + "_" + fieldId, QueryConstants.EQUAL));
            DataObject reportSubModuleDO = DataAccessUtil.getInstance().get(sql);
            // Reports without that sub-module are skipped quietly.
            if (reportSubModuleDO.containsTable("ReportSubModules") && reportSubModuleDO.getFirstRow("ReportSubModules") != null) {
                Long subModuleId = reportSubModuleDO.getFirstRow("ReportSubModules").getLong("SUBMODULE_ID");
                UpdateQueryImpl updateQuery = new UpdateQueryImpl("ReportColumnDetails");
                Criteria criteria = new Criteria(Column.getColumn("ReportColumnDetails", "SUBMODULE_ID"), subModuleId, QueryConstants.EQUAL);
                // Matching on display name means a report column whose display name no longer
                // equals the bean's display_name is not updated.
                criteria = criteria.and(new Criteria(Column.getColumn("ReportColumnDetails", "DISPLAY_NAME"), displayName, QueryConstants.EQUAL));
                updateQuery.setCriteria(criteria);
                updateQuery.setUpdateColumn(columnName, value);
                DataAccessUtil.getInstance().update(updateQuery);
            }
        }
    }

    /**
     * The stricter of the agent's per-type limit and the global "Max_Option_Limit" in
     * "UDF_Framework" applies. Example: agent 200 and global 1000 give 200.
     */
    public static int getMaxOptionLimit(AdditionalFieldAgent categoryInstance ,CustomModuleConstants.CustomFieldType fieldType) throws Exception {
        int optionsLimit = categoryInstance.getMaxOptionsAllowedLimit(fieldType);
        // A global value that is not an integer makes parseInt throw.
        int defaultOptionsLimit = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("Max_Option_Limit", "UDF_Framework"));
        return  Math.min(optionsLimit,defaultOptionsLimit);
    }

    /**
     * Rejects adding inputSize options when that would push active options past the limit.
     * Example: limit 200 with 195 existing passes 5 new options and rejects 6.
     */
    public static void checkOptionLimit(String category, String fieldType, long fieldId, String tableName, int inputSize) throws Exception {
        long existingOptionsCount = AdditionalFieldUtil.getOptionsCountForAField(tableName, fieldId);
        // Deleted options are not counted, so inactivating options frees room under the limit.
        if (existingOptionsCount + inputSize > getMaxOptionLimit(getCategoryInstance(category), CustomModuleConstants.CustomFieldType.getFieldType(fieldType)))  {
            throw new SDPAPIException(APICodes.CodeEnum.UDF_OPTIONS_LIMIT_EXCEEDED.getCode());
        }
    }

    /**
     * Memoizes the udf_field bean in the request under "field_<id>", so repeated lookups within
     * one request reuse the same object.
     */
    public static EntityBeanObject getUdfFieldBean(APIRequest apiRequest, long fieldId) throws Exception {


        EntityBeanObject fieldObj;
        // A bean cached earlier in the request is returned as is, including any changes made to it
        // since.
        fieldObj = (EntityBeanObject) apiRequest.getTransientValue("field_" + fieldId);
        if (fieldObj == null) {
            fieldObj = EntityBeanUtil.getTempObject(Entity.getByName("udf_field"), fieldId);
            apiRequest.setTransientValue("field_" + fieldId, fieldObj);
        }

        return fieldObj;
    }

    /**
     * Returns the next VALUE_INDEX for a new option: one more than the highest index among
     * non-deleted options, or 1 when there are none. Example: a maximum of 4 gives 5.
     */
    public static int getIndexForOption(String picklistTable, Long fieldId) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(new Table(picklistTable));
        selectQuery.addSelectColumn(Column.getColumn(picklistTable, "VALUE_INDEX").maximum());
        Criteria criteria = new Criteria(Column.getColumn(picklistTable, "FIELD_ID"), fieldId, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn(picklistTable, "IS_DELETED"), false, QueryConstants.EQUAL));
        selectQuery.setCriteria(criteria);
        List<Object[]> objectList = DButilities.getInstance().executeAndGetValueFromDB(selectQuery, false);
        // An empty result, an empty row or a null aggregate all mean the field has no active
        // options.
        if (objectList.isEmpty() || objectList.get(0) == null || objectList.get(0).length == 0 || objectList.get(0)[0] == null) {
            return 1;
        }
        // The aggregate is cast to int, so it must come back as an Integer.
        return ((int)objectList.get(0)[0])+1;
    }

    /**
     * Builds one option bean from a row: id, translation columns, name, deleted flag and field id,
     * plus additional_attributes when the field configures them and a pictures array when the
     * field's options carry images.
     */
    private static EntityBeanObject getUDFOptionBean(String entity, Row optionRow, Map<Long, JSONObject> fieldIdVsOptionsAttributeConfig, String imagesTable, Map<Long, String> imgFieldIdVsName, DataObject picklistImagesDO) throws Exception{
        Long fieldId = optionRow.getLong("FIELD_ID");
        EntityBeanObject entityBeanObject = EntityBeanObject.getNewBeanObject(Entity.getByName(entity));
        Long pickListId = optionRow.getLong("PickListID");
        entityBeanObject.setId(pickListId);
        // Translation fields are taken from the entity's first translation holder field and copied
        // by their column names from the row.
        Collection<Field> fields =  TranslationUtil.getInstance().getTranslationFields(EntityFields.getTranslationHolderFields(Entity.getByName(entity)).get(0)).values();

        for(Field field : fields){
            entityBeanObject.put(field,optionRow.get(field.getColumnName()));
        }
        entityBeanObject.put("name", optionRow.get("VALUE"));
        entityBeanObject.put("deleted", optionRow.getBoolean("IS_DELETED"));
        entityBeanObject.put("FIELD_ID", fieldId);
        // Each configured attribute is read from the column named in its "column_name", with a
        // JSON null when the column is empty.
        JSONObject optionsAttributeConfig = fieldIdVsOptionsAttributeConfig.get(fieldId);
        if (optionsAttributeConfig != null) {
            JSONObject attributes = new JSONObject();
            Iterator<String> iterator = optionsAttributeConfig.keys();
            while (iterator.hasNext()) {
                String attribute = iterator.next();
                JSONObject attributeConfig = optionsAttributeConfig.getJSONObject(attribute);
                String attributeColumn = attributeConfig.getString("column_name");
                attributes.put(attribute, optionRow.get(attributeColumn) != null ? optionRow.getString(attributeColumn) : JSONObject.NULL);
            }
            entityBeanObject.put("additional_attributes", attributes);
        }
        // Only fields present in imgFieldIdVsName get a pictures key, and then it is always
        // present, even as an empty array.
        String imgFieldName = imgFieldIdVsName.get(fieldId);
        if (imgFieldName != null) {
            JSONArray jsonArray = new JSONArray();

            // Images are filtered in memory from the DataObject preloaded by the caller, so there
            // is no query per option.
            DataObject imagesDO = picklistImagesDO.getDataObject(imagesTable, new Criteria(Column.getColumn(imagesTable,"PickListID"), pickListId, QueryConstants.EQUAL));

            if (imagesDO.containsTable(imagesTable)) {
                Entity entityObj = Entity.getById(CustomModuleUtil.getEntityIDForField(fieldId));
                // Example: entity path "/requests", field API name "udf_color", option 9 and image
                // 3 give "/api/v3/requests/udf_color/9/images/3".
                String imgContentUrl = "/api/v3" + entityObj.getPath() + "/";
                imgContentUrl += imgFieldName + "/" + pickListId + "/images/";
                for (Iterator<Row> iterator = imagesDO.getRows(imagesTable); iterator.hasNext(); ) {
                    Row row = iterator.next();
                    JSONObject pictureObj = new JSONObject();
                    Long imageId = row.getLong("MEDIAID");
                    pictureObj.put("id", imageId);
                    pictureObj.put("content-url", imgContentUrl + imageId);
                    jsonArray.put(pictureObj);
                }
            }

            entityBeanObject.put("pictures", jsonArray);
        }

        return entityBeanObject;
    }

    /**
     * Loads every option of the entity's category into a map keyed by PickListID and caches it
     * under "<ENTITY>_UDF_PARTIAL_DATA", registered against the option and image tables.
     * Field-level attribute and image settings are read first so each option bean can be built
     * without extra queries.
     */
    public static Map<Long, JSONObject> loadUDFOptionsPartialDataCache(String entityName) throws Exception {
        Entity entity = Entity.getByName(entityName);
        String identifierTable = entity.getIdentifierField().getTableName();
        String imagesTable = EntityFields.getFieldByName(entity, "pictures").getTableName();
        // The category is found through the option-entity map built from config, so the entity
        // must be named as some category's option_entity.
        Long categoryId = CustomModuleUtil.getCategoryId(AdditionalFieldUtil.getCategoryForOptionEntity(entityName));
        SelectQuery udfSelectQuery = new SelectQueryImpl(new Table("ColumnAliases"));
        udfSelectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
        udfSelectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "OPTIONS_ADDITIONAL_ATTRIBUTES"));
        udfSelectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "OPTIONS_HAS_IMAGE"));
        udfSelectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "API_NAME"));
        // Only selectable field types of this category are read for the attribute and image
        // settings.
        Criteria udfCriteria = new Criteria(Column.getColumn("ColumnAliases", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL);
        udfCriteria = udfCriteria.and(
                new Criteria(
                        Column.getColumn("ColumnAliases", "FIELD_TYPE"),
                        AdditionalFieldConstants.SELECTABLE_FIELD_TYPES.toArray(), QueryConstants.IN
                )
        );
        udfSelectQuery.setCriteria(udfCriteria);
        DataObject udfDO = DataAccessUtil.getInstance().get(udfSelectQuery);
        Iterator<Row> udfIterator = udfDO.getRows("ColumnAliases");
        Map<Long, JSONObject> fieldIdVsOptionsAttributeConfig = new HashMap<>();
        Map<Long, String> imgFieldIdVsName = new HashMap<>();
        while (udfIterator.hasNext()) {
            Row row = udfIterator.next();
            Long fieldId = row.getLong("COLUMNALIASESID");
            String optionsAttributeConfig = row.getString("OPTIONS_ADDITIONAL_ATTRIBUTES");
            Boolean optionHasImage = row.getBoolean("OPTIONS_HAS_IMAGE");
            if (optionsAttributeConfig != null) {
                fieldIdVsOptionsAttributeConfig.put(fieldId, new JSONObject(optionsAttributeConfig));
            }
            // OPTIONS_HAS_IMAGE is unboxed here, so a null value in that column throws.
            if (optionHasImage) {
                imgFieldIdVsName.put(fieldId, row.getString("API_NAME"));
            }
        }

        // An empty DataObject stands in when no field has images, so getUDFOptionBean can always
        // filter it.
        DataObject imagesDO = DataAccessUtil.getInstance().constructDataObject();

        // When any field has images, the whole images table is loaded with no criteria, and
        // options are matched to it in memory.
        if (!imgFieldIdVsName.isEmpty()) {
            SelectQuery imagesSelectQuery = new SelectQueryImpl(new Table(imagesTable));
            imagesSelectQuery.addSelectColumn(Column.getColumn(imagesTable, "PickListID"));
            imagesSelectQuery.addSelectColumn(Column.getColumn(imagesTable, "MEDIAID"));
            imagesDO = DataAccessUtil.getInstance().get(imagesSelectQuery);
        }

        // Rows are read in pages of 50000 ordered by PickListID. Example with 120000 options: the
        // first page returns 50001 rows, keeps 50000 and moves to start 50001; the second does the
        // same and moves to 100001; the third returns 20000 and the loop ends.
        int fetchLimit = 50000;
        int startIndex = 1;
        boolean hasMoreRows = false;
        Map<Long, JSONObject> partialDataMap = new HashMap<>();
        do{
            hasMoreRows = false; //This will reset the flag when the next fetch has started;
            // The query is rebuilt on every page; only the range start changes between pages.
            SelectQuery selectQuery = new SelectQueryImpl(new Table(identifierTable));
            selectQuery.addSelectColumn(Column.getColumn(identifierTable, "PickListID"));
            selectQuery.addSelectColumn(Column.getColumn(identifierTable, "VALUE"));
            TranslationUtil.getInstance().addTranslationColumns(selectQuery,Entity.getByName(entityName),false);
            selectQuery.addSelectColumn(Column.getColumn(identifierTable, "FIELD_ID"));
            selectQuery.addSelectColumn(Column.getColumn(identifierTable, "IS_DELETED"));
            selectQuery.addSelectColumn(Column.getColumn(identifierTable, "ATTRIBUTE_1"));
            selectQuery.addSelectColumn(Column.getColumn(identifierTable, "ATTRIBUTE_2"));
            selectQuery.addSelectColumn(Column.getColumn(identifierTable, "ATTRIBUTE_3"));
            selectQuery.addSelectColumn(Column.getColumn(identifierTable, "ATTRIBUTE_4"));
            selectQuery.addSelectColumn(Column.getColumn(identifierTable, "ATTRIBUTE_5"));
            SelectQuery subQuery = new SelectQueryImpl(new Table("ColumnAliases"));
            subQuery.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
            Criteria criteria = new Criteria(Column.getColumn("ColumnAliases", "FIELD_TYPE"), AdditionalFieldConstants.SELECTABLE_FIELD_TYPES.toArray(), QueryConstants.IN);
            criteria = criteria.and(new Criteria(Column.getColumn("ColumnAliases", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL));
            subQuery.setCriteria(criteria);
            DerivedColumn derivedColumn = new DerivedColumn("COLUMNALIASESID", subQuery);
            // Options of any selectable field in the category are included, whether or not they
            // are deleted.
            selectQuery.setCriteria(new Criteria(Column.getColumn(identifierTable, "FIELD_ID"), derivedColumn, QueryConstants.IN));

            Range range = new Range(startIndex, fetchLimit + 1); /*the extra row only tells whether another fetch is needed*/
            selectQuery.setRange(range);
            selectQuery.addSortColumn(new SortColumn(Column.getColumn(identifierTable, "PickListID"),true));

            DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
            Iterator<Row> iterator = dataObject.getRows(identifierTable);
            int index = 1;
            while (iterator.hasNext()) {
                Row row = iterator.next();
                if (index == fetchLimit+1) { //Another fetch is needed. The higher limit is added for the validation.
                    hasMoreRows = true;
                    startIndex += fetchLimit;
                } else {
                    Long pickListId = row.getLong("PickListID");
                    // index counts only kept rows, so the extra row that signals another page is
                    // never put into the map.
                    partialDataMap.put(pickListId, getUDFOptionBean(entityName, row, fieldIdVsOptionsAttributeConfig, imagesTable, imgFieldIdVsName, imagesDO));
                    index++;
                }
            }
        }while (hasMoreRows);

        // The key is upper-cased from the entity name, matching the lookup in getOptionsData.
        CacheUtil.addToCache(entityName.toUpperCase()+"_UDF_PARTIAL_DATA", partialDataMap, Arrays.asList(identifierTable, imagesTable));
        return partialDataMap;
    }

    /**
     * Returns a partial bean for one option from the cached map, loading the cache on a miss, or
     * null when the id is not in the category's options.
     */
    public static EntityBeanObject getOptionsData(Entity entity, Long picklistId) throws Exception{
        Map<Long, JSONObject> idVsPicklistData = (Map<Long, JSONObject>) CacheUtil.getFromCache(entity.getName().toUpperCase()+"_UDF_PARTIAL_DATA");
        // A miss reloads every option of the category, not just the requested one.
        if(idVsPicklistData == null){
            idVsPicklistData = loadUDFOptionsPartialDataCache(entity.getName());
        }
        JSONObject jsonObject = idVsPicklistData.get(picklistId);
        if(jsonObject == null){
            return null;
        }
        // A new bean is built from the cached JSON on every call, so callers do not share a bean
        // instance.
        EntityBeanObject partialObj = EntityBeanObject.getNewBeanObject(entity, jsonObject);
        partialObj.setPartialObject(Boolean.TRUE);
        partialObj.setNotFilled(Boolean.TRUE);
        // translated_name is added only when translation applies to the current base entity and
        // this option entity.
        if(TranslationUtil.getInstance().canPerformTranslation(APIFrameworkUtil.getBaseEntityForTranslation(),entity.getName())){
            partialObj.put("translated_name",TranslationUtil.getInstance().getTranslatedValueFormBean(null,partialObj, EntityFields.getFieldByName(entity,"name")));
        }
        return partialObj;

    }
    /**
     * Reads every UDF that has a REFERENCE_COLUMN_ID and builds two maps: parent id to the list of
     * direct child ids, and child id to parent id. Both are cached and registered against
     * ColumnAliases.
     */
    private static void loadUDFFieldsHierarchy() throws Exception{
        Map<Long, List<Long>> parentVsChildColumnsMap = new HashMap<>();
        Map<Long, Long> childVsParentColumnMap = new HashMap<>();
        SelectQuery selectQuery = new SelectQueryImpl(new Table("ColumnAliases"));
        selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
        selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "REFERENCE_COLUMN_ID"));
        Criteria criteria = new Criteria(Column.getColumn("ColumnAliases", "IS_UDF"), true, QueryConstants.EQUAL);
        // Fields without a reference column are left out, so they appear in neither map.
        criteria = criteria.and(new Criteria(Column.getColumn("ColumnAliases", "REFERENCE_COLUMN_ID"), null, QueryConstants.NOT_EQUAL));
        selectQuery.setCriteria(criteria);
        DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
        Iterator<Row> iterator = dataObject.getRows("ColumnAliases");
        while (iterator.hasNext()) {
            Row row = iterator.next();
            long columnAliasesId = row.getLong("COLUMNALIASESID");
            long parentId = row.getLong("REFERENCE_COLUMN_ID");
            // The first child of a parent creates its list; later children are appended in the
            // order the rows are returned.
            if (parentVsChildColumnsMap.get(parentId) == null) {
                List<Long> childIds = new ArrayList<>();
                childIds.add(columnAliasesId);
                parentVsChildColumnsMap.put(parentId, childIds);
            } else {
                List<Long> childIds = parentVsChildColumnsMap.get(parentId);
                childIds.add(columnAliasesId);
            }
            // Each child has exactly one parent, so a repeated child id would keep only its last
            // parent.
            childVsParentColumnMap.put(columnAliasesId, parentId);
        }
        CacheUtil.addToCache("PARENT_VS_CHILD_UDF_COLUMNS_MAP", parentVsChildColumnsMap, Collections.singletonList("ColumnAliases"));
        CacheUtil.addToCache("CHILD_VS_PARENT_UDF_COLUMNS_MAP", childVsParentColumnMap, Collections.singletonList("ColumnAliases"));
    }

    /**
     * Recomputes TOTAL_FIELDS in EntityCategoryConfig. With an entity id it counts the category's
     * fields mapped to that entity; without one it counts every UDF of the category across the
     * config.
     */
    public static void udfFieldsCountUpdate(Long categoryId, Long entityId) throws Exception {
        if (entityId != null) {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("EntityFieldMapping"));
            selectQuery.addSelectColumn(Column.getColumn("EntityFieldMapping", "FIELD_ID").count());
            Criteria criteria = new Criteria(Column.getColumn("EntityFieldMapping", "ENTITY_ID"), entityId, QueryConstants.EQUAL);
            Join join = new Join("EntityFieldMapping", "ColumnAliases", new String[]{"FIELD_ID"}, new String[]{"COLUMNALIASESID"}, Join.LEFT_JOIN);
            // NOT_EQUAL false together with the left join limits the count to fields whose IS_UDF
            // is not false.
            criteria = criteria.and(new Criteria(Column.getColumn("ColumnAliases", "IS_UDF"), false, QueryConstants.NOT_EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("ColumnAliases", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL));
            selectQuery.setCriteria(criteria);
            selectQuery.addJoin(join);
            // Only the config row for this category and entity is updated.
            long totalFields = DButilities.getInstance().executeAndGetCountFromDB(selectQuery, 1);
            UpdateQuery updateQuery = new UpdateQueryImpl("EntityCategoryConfig");
            updateQuery.setCriteria(new Criteria(Column.getColumn("EntityCategoryConfig", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("EntityCategoryConfig", "ENTITY_ID"), entityId, QueryConstants.EQUAL)));
            updateQuery.setUpdateColumn("TOTAL_FIELDS", totalFields);
            DataAccessUtil.getInstance().update(updateQuery);
        }
        else {
            // A config whose portal is null is not tied to one portal, and its count is then taken
            // with the helpdesk and user cleared.
            EntityBeanObject categoryConfigBean = ((EntityCategoryConfigHandler)Entity.getByName("entity_category_config").getHandlerInstance()).getEntityCategoryConfigBean(categoryId);
            boolean isNotPortalSpecific = categoryConfigBean.isNull("portal");

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ColumnAliases"));
            selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID").count());
            Criteria criteria = new Criteria(Column.getColumn("ColumnAliases", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("ColumnAliases", "IS_UDF"), true, QueryConstants.EQUAL));
            selectQuery.setCriteria(criteria);

            // The thread-local helpdesk and user are saved first so the finally block can put them
            // back.
            Long originalHelpDeskID = MDHThreadLocal.getHelpdesk();
            Long originalUserID = MDHThreadLocal.getUserId();
            try {
                // The thread-local values are cleared only for configs that are not
                // portal-specific; portal-specific ones count under the current helpdesk.
                if (isNotPortalSpecific) {
                    MDHThreadLocal.setHelpdeskId(null);
                    MDHThreadLocal.setUserId(null);
                }

                long totalFields = DButilities.getInstance().executeAndGetCountFromDB(selectQuery, 1);
                UpdateQuery updateQuery = new UpdateQueryImpl("EntityCategoryConfig");
                updateQuery.setCriteria(new Criteria(Column.getColumn("EntityCategoryConfig", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL));
                updateQuery.setUpdateColumn("TOTAL_FIELDS", totalFields);
                DataAccessUtil.getInstance().update(updateQuery);
            } finally {
                // Restored even when the count or update throws, so the thread does not keep the
                // cleared values.
                if (isNotPortalSpecific) {
                    MDHThreadLocal.setHelpdeskId(originalHelpDeskID);
                    MDHThreadLocal.setUserId(originalUserID);
                }
            }
        }
    }

    /**
     * Returns the category name of a field, or null when the field id has no row.
     */
    public static String getCategoryName(Long fieldId) throws Exception
    {
        SelectQuery selectQuery = new SelectQueryImpl(new Table("ColumnAliases"));
        selectQuery.addSelectColumn(Column.getColumn("EntityCategories", "CATEGORY_ID"));
        selectQuery.addSelectColumn(Column.getColumn("EntityCategories", "NAME"));
        selectQuery.addJoin(new Join("ColumnAliases", "EntityCategories", new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, Join.LEFT_JOIN));
        selectQuery.setCriteria(new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), fieldId, QueryConstants.EQUAL));
        DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
        // Because of the left join, a field whose category row is missing yields a null name
        // rather than an empty DataObject.
        if (!dataObject.isEmpty())
        {
            return (String) dataObject.getFirstValue("EntityCategories", "NAME");
        }
        return null;
    }
    
    /**
     * Resolves a category given by name or by id to its option entity, or to "option" when the
     * category configures none.
     */
    public static Entity getOptionEntityByCategory(JSONObject category) throws Exception {
        String categoryName;
        // The name is used when present; otherwise the category is loaded by id, so the JSON must
        // hold one of the two.
        if (!category.isNull("name")) {
            categoryName = category.getString("name");
        }
        else {
            EntityBeanObject categoryBean = EntityBeanUtil.getTempObject(Entity.getByName("entity_category"),category.getLong("id"));
            categoryName = categoryBean.getString("name");
        }
        Object optionEntityName = getConfig(categoryName,"option_entity");

        // Unknown category names read "general" through getConfig, so they get the general option
        // entity if one is set.
        return Entity.getByName(optionEntityName == null ? "option" : optionEntityName.toString());
    }

    /**
     * Returns the module's HTML UDFs that support inline images, or an empty list when the entity
     * is not a module or the category's is_inline_image_supported config is not "true".
     */
    public static List<Field> getHtmlUDFFieldsWhichSupportInlineImage(Entity entity) throws Exception{
        List<Field> inlineImageSupportedHTMLFields = new ArrayList<>();
        SDModule module = SDModuleUtil.getModuleDetails(entity.getName());
        if(module != null && Boolean.parseBoolean(String.valueOf(getConfig(module.getCategoryName(),"is_inline_image_supported")))){
            inlineImageSupportedHTMLFields.addAll(getDynamicFields(entity, AdditionalFieldConstants.INLINE_IMAGE_SUPPORTED_HTML_FIELDS, "INLINE_IMAGE_SUPPORTED_HTML_FIELDS_CACHE_KEY").values());
        }
        // A new list is returned each time, so callers may change it freely.
        return new ArrayList<>(inlineImageSupportedHTMLFields);
    }

    /**
     * Reads is_inline_image_supported from the field's own additional attributes; a missing
     * attribute object or key means false.
     */
    public static boolean isInlineImageSupportForField(DynamicField dynamicField){
        JSONObject additionalAttributes =  dynamicField.getAdditionalAttributes() == null ? new JSONObject() : dynamicField.getAdditionalAttributes();
        return additionalAttributes.optBoolean("is_inline_image_supported");
    }

    /**
     * Looks up a status id by internal name in the cached entity_status data; an unknown name
     * throws 4001.
     */
    public static long getFieldStatusId(String internalName) throws Exception {
        DataObject categoryDO = ((CachedEntityHandler)Entity.getByName("entity_status").getHandlerInstance()).getFromCache();
        Criteria criteria = new Criteria(Column.getColumn("EntityStatusDefinition","INTERNAL_NAME"), internalName,QueryConstants.EQUAL);
        Row status = categoryDO.getRow("EntityStatusDefinition",criteria);
        if (status == null) {
            throw new SDPAPIException(4001);
        }
        return status.getLong("STATUS_ID");
    }

    /**
     * Collects dynamic fields that pass the predicate, keyed by field name. Entities with UDF
     * holders take fields from each holder in holder order; entities without holders use their own
     * dynamic fields only when the "udf" feature is enabled, and otherwise the result is empty.
     */
    public static Map<String, Field> getDynamicFields(Entity entity, Predicate<? super Field> fieldPredicate) throws Exception {
        Map<String,Field> filteredMap = new LinkedHashMap<>();
        List<Field> udfHolders = EntityFields.getUDFHolderFields(entity);
        // Holders take priority; the feature flag is checked only when an entity has none.
        if(!udfHolders.isEmpty()){
            for(Field udfHolder : udfHolders){
                // Collectors.toMap throws on two fields with the same name within one holder;
                // across holders, a later holder's field replaces an earlier one of the same name.
                filteredMap.putAll((Map) UDFValueHandler.getDynamicFields(udfHolder).values().stream().map(DynamicField.class::cast).filter(fieldPredicate).collect(Collectors.toMap(Field::getName, field -> field)));
            }
        } else if (SDConfigurationUtil.isFeatureEnabled(entity.getName(),"udf")) {
            // Without holders, the dynamic-field test is added here so the caller's predicate only
            // has to describe the wanted subset.
            Predicate<? super Field> p = DYNAMIC_FIELD_CONDITION.and(fieldPredicate);
            filteredMap.putAll((Map) EntityFields.getFields(entity).stream().filter(p).collect(Collectors.toMap(Field::getName,field -> field)));
        }
        return filteredMap;
    }

    /**
     * Caches the result of the two-argument overload per entity under a caller-chosen key, inside
     * one per-entity map registered against ColumnAliases and EntityFieldMapping. The key must
     * always be used with the same predicate, because a hit returns the stored result without
     * looking at the predicate again.
     */
    public static Map<String, Field> getDynamicFields(Entity entity, Predicate<? super Field> fieldPredicate, String cacheKey) throws Exception {

        final String masterKey = entity.getName()+"_DYNAMIC_FIELD_FILTER_DATA";
        Map<String, Map<String, Field>> fieldMap = (Map<String, Map<String, Field>>) CacheUtil.getFromCache(masterKey);
        // Hits and misses both return a new HashMap, so caller changes do not reach the cached
        // map, though the copy loses the insertion order of the cached LinkedHashMap.
        if(fieldMap != null && fieldMap.containsKey(cacheKey)){
            return new HashMap<>(fieldMap.get(cacheKey));
        }
        Map<String, Field> filteredMap = getDynamicFields(entity, fieldPredicate);
        if(fieldMap == null){
            fieldMap = new HashMap<>();
        }
        // The per-entity map is updated and stored again as a whole, so entries for other keys
        // under the same entity are kept.
        fieldMap.put(cacheKey,filteredMap);
        CacheUtil.addToCache(masterKey,fieldMap, Arrays.asList("ColumnAliases", "EntityFieldMapping"));
        return new HashMap<>(filteredMap);
    }

    /**
     * Turns a ColumnAliases row into field JSON: each API property is copied from the row, or from
     * the entity-level EntityFieldMapping row when the alias still holds the default value,
     * followed by reference, status, constraint and table-mapping details. Field names and types
     * for UDFs depend on whether the row has a category.
     */
    public static JSONObject getFieldJSONFromRow(String entityName, Field udfHolder, Row udfRow, Row entityLevelFieldProperties) throws Exception {
        JSONObject fieldJSON = new JSONObject();
        JSONObject rowJSON = udfRow.getAsJSON();
        boolean isUdf =  rowJSON.getBoolean("is_udf");
        JSONObject entityLevelFieldPropertiesJSON = entityLevelFieldProperties != null ? entityLevelFieldProperties.getAsJSON() : new JSONObject();

        Long refEntId = udfRow.getLong("REFERENCE_ENTITY_ID");
        for (ApiFieldPropertyConstants property : ApiFieldPropertyConstants.values()) {
            String key = property.getColumnName().toLowerCase();
            Object columnAliasesValue = rowJSON.opt(key);
            // The entity-level value wins only when the alias value equals the property default
            // and the entity-level value is not null. Example: a default of false at alias level
            // with true at entity level gives true.
            JSONObject sourceJson = (Objects.equals(property.getDefaultValue(),columnAliasesValue) && !entityLevelFieldPropertiesJSON.isNull(key)) ? entityLevelFieldPropertiesJSON : rowJSON;

            // misc_properties is stored as JSON text and parsed, then read under the property's
            // name rather than the column key.
            if("misc_properties".equals(key) && !sourceJson.isNull(key)) {
                putValueInFieldJSON(property, fieldJSON, new JSONObject(sourceJson.getString(key)),property.getName());
            } else {
                putValueInFieldJSON(property, fieldJSON, sourceJson,key);
            }
        }

        // HOLDER_TYPE becomes a boolean flag named after its value, for example "udf_holder":
        // true.
        String holderType = udfRow.getString("HOLDER_TYPE");
        if(holderType!=null){
            fieldJSON.put(holderType, Boolean.TRUE);
        }
        // Reference fields get the referenced entity's name and, unless one was already set, its
        // primary field as reference_field.
        if(refEntId != null){
            fieldJSON.put("entity", SDModuleUtil.getEntityNameFromDB(refEntId));
            if (fieldJSON.isNull("reference_field")) {
                fieldJSON.put("reference_field",SDModuleUtil.getPrimaryFieldNameFromDB(refEntId));
            }
        }
        String tableName = udfRow.getString("TABLENAME");
        String columnName = udfRow.getString("COLUMNNAME");
        // Status, constraints and the selectable flag are set only for UDF rows.
        if (isUdf) {
            JSONObject constraints = new JSONObject();
            Long categoryId = udfRow.getLong("CATEGORY_ID");
            CustomModuleConstants.CustomFieldType cusFieldType = CustomModuleConstants.CustomFieldType.getFieldType(rowJSON.getString("field_type"));
            long status = udfRow.getLong("STATUS");
            fieldJSON.put("status", CustomModuleUtil.getStatusName(status));
            if(cusFieldType.isSelectable()) {
                fieldJSON.put("selectable",true);
            }

            // Rows without a category are named "<api name>_<id>" from the field type and the row
            // id, and take the holder's template table when one exists.
            if (categoryId == null) {
                Long id = udfRow.getLong("COLUMNALIASESID");
                fieldJSON.put("name", cusFieldType.getApiName()+"_"+id);
                if(udfHolder!=null && udfHolder.getUdfTemplateTableName()!=null){
                    tableName = udfHolder.getUdfTemplateTableName();
                }
                fieldJSON.put("type", cusFieldType.getApiType());
            } else {
                // Category rows record the category's partial data in additional_info; any failure
                // to load it is logged and turned into error 4004.
                JSONObject additionalInfo = new JSONObject();
                String defaultValue = (String) udfRow.get("DEFAULT_VALUE");
                JSONObject categoryObj;
                try {
                     categoryObj = APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("entity_category"), categoryId);
                     additionalInfo.put("category",categoryObj);
                } catch(Exception exception) {
                    LOGGER.log(Level.SEVERE, exception.getMessage(), exception);
                    throw new SDPAPIException(4004);
                }
                String category = categoryObj.getString("name");

                /*For Template Udf field*/
                if (udfHolder != null && udfHolder.getUdfTemplateTableName() != null) {
	                // For template holders the stored table name is swapped for its paired
	                // template table; a table with no pair becomes null, which drops
	                // relational_mapping below.
	                Map<String, String> udfTableVsTemplateTableMap = AdditionalFieldUtil.getUDFTableVsTemplateTableMap(category, entityName);
	                tableName = udfTableVsTemplateTableMap.get(tableName);
				}

	            // Selectable fields referencing another entity pass their stored criteria through;
	            // plain selectable fields get option handling instead.
	            if (cusFieldType.isSelectable() && refEntId != null) {
	                if( rowJSON.has("CRITERIA_JSON".toLowerCase())){
                        fieldJSON.put("criteria", rowJSON.getString("CRITERIA_JSON".toLowerCase()));
                    }
                }else if(cusFieldType.isSelectable()) {
                    // REFERENCE_COLUMN_ID links a dependent field to its parent field and is
                    // exposed as refer_field_id.
                    if(udfRow.get("REFERENCE_COLUMN_ID")!=null) {
                        fieldJSON.put("refer_field_id", udfRow.getLong("REFERENCE_COLUMN_ID")); 
                    }
                    Long defaultOption = null;
                    // The default is taken as an option id. "0" and non-numeric text both remove
                    // any default already put into the JSON, so a default of "0" means none.
                    if(!StringUtils.isEmpty(defaultValue)){
                        try {
                            defaultOption = Long.parseLong(defaultValue);
                            // Comparing with 0L unboxes the parsed Long.
                            if (defaultOption == 0L) {
                                defaultOption = null;
                                fieldJSON.remove("default");
                            }
                        }catch (Exception exception){
                             fieldJSON.remove("default");
                        }
                    }                  
                    // When the category saves selectable values as text, single-value fields show
                    // the default option's name instead of its id; otherwise the field's entity
                    // becomes the category's option entity.
                    if(AdditionalFieldUtil.saveSelectableValueAsText(category)){                         
                        // Multi-select and checkbox fields are skipped because they hold several
                        // values, so a single default name does not apply.
                        if (cusFieldType != CustomModuleConstants.CustomFieldType.MULTI_SELECT && cusFieldType != CustomModuleConstants.CustomFieldType.CHECK_BOX) {
                            if (defaultOption != null) {
                                try {
                                    JSONObject jsonObject = APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("option"),defaultOption);
                                    fieldJSON.put("default", jsonObject.getString("name"));
                                } catch (Exception exception) {
                                    fieldJSON.remove("default");
                                }
                            }
                        }                        
                    }else {                      
                        // A null option_entity makes put remove any "entity" key already set.
                        fieldJSON.put("entity", getConfig(category,"option_entity"));
                    }
                    if (udfRow.get("OPTIONS_ADDITIONAL_ATTRIBUTES") != null) {
                        fieldJSON.put("options_additional_attribute_config", new JSONObject(udfRow.getString("OPTIONS_ADDITIONAL_ATTRIBUTES")));
                    }
                    fieldJSON.put("options_has_image",udfRow.get("OPTIONS_HAS_IMAGE"));
                }
                JSONObject additionalAttributesObj;
                String additionalAttributeStr = udfRow.getString("CONFIG_JSON");
                additionalAttributesObj = org.apache.commons.lang3.StringUtils.isNotEmpty(additionalAttributeStr) ? new JSONObject(udfRow.getString("CONFIG_JSON")) : new JSONObject();
                // Constraints start from the field type's defaults, replaced by any CONFIG_JSON
                // attributes and resolved against the category config.
                constraints = loadDefaultConstraints(additionalAttributesObj, cusFieldType,category);
                fieldJSON.put("additional_attributes", additionalAttributeStr);
                fieldJSON.put("additional_info", additionalInfo);
                
                if (udfRow.getString("FIELD_GROUP") != null) {
                   fieldJSON.put("field_group", udfRow.getString("FIELD_GROUP"));
                }
            }

            // ONLY_NUMERIC adds "only-num" to whatever constraints exist, including for rows
            // without a category, where constraints start empty.
            if (udfRow.getBoolean("ONLY_NUMERIC")) {
                constraints.put("only-num", true);
            }
            fieldJSON.put("constraints", constraints);
        }
        CustomModuleConstants.CustomEntityType referEntityType = null;
        // For non-UDF reference fields the referenced entity type is taken from the loaded module
        // when available, else from the stored type name.
        if (refEntId != null && isUdf == false) {
            SDModule module = (SDModule) EntityMetaDataHolder.getHolderForPortal(APIFrameworkUtil.getCurrentPortal()).entityIdMap.get(refEntId);
            String entityType = SDModuleUtil.getEntityTypeFromDB(refEntId);
            if (entityType != null) {
                referEntityType = module != null ? module.getCustomEntityType()
                        : CustomModuleConstants.CustomEntityType.valueOf(entityType.toUpperCase());
            }
        }
        // Association references get no relational_mapping even when the table and column are
        // known.
        if (tableName != null && columnName != null && !CustomModuleConstants.CustomEntityType.ASSOCIATION.equals(referEntityType)) {
            fieldJSON.put("relational_mapping", tableName+"."+columnName);
        }

        return fieldJSON;
    }

    /**
     * Returns JSON for the published and suspended fields associated with the named entity,
     * optionally limited to one helpdesk, or null when none match.
     */
    public static JSONArray constructFieldsArray(String entityName, String portal, Long entityId, Long categoryId) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("ColumnAliases"));
		query.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
		query.addSelectColumn(Column.getColumn("EntityFieldMapping", "*"));
		Join columnAliasesToEntityFieldMapping = new Join("ColumnAliases", "EntityFieldMapping",
				new String[]{"COLUMNALIASESID"}, new String[]{"FIELD_ID"}, Join.LEFT_JOIN);
		Join entityFieldMappingToEntityDefinition = new Join("EntityFieldMapping", "EntityDefinition",
				new String[]{"ENTITY_ID"}, new String[]{"ENTITY_ID"}, Join.LEFT_JOIN);
		Criteria c = new Criteria(Column.getColumn("EntityDefinition", "API_NAME"), entityName, QueryConstants.EQUAL);
		// Two status ids are looked up first; an unknown name throws before the query is built.
		c = c.and(new Criteria(Column.getColumn("ColumnAliases", "STATUS"),
				new Long[]{getFieldStatusId("published"), getFieldStatusId("suspended")}, QueryConstants.IN));
		c = c.and(new Criteria(Column.getColumn("EntityFieldMapping", "ASSOCIATED"), true, QueryConstants.EQUAL));
		// "fw_default" means no helpdesk filter; any other value must parse as a helpdesk id.
		if (!portal.equals("fw_default")) {
			c = c.and(new Criteria(Column.getColumn("EntityFieldMapping", "HELPDESKID"), Long.parseLong(portal), QueryConstants.EQUAL));
		}
		query.addJoin(columnAliasesToEntityFieldMapping);
		query.addJoin(entityFieldMappingToEntityDefinition);
		query.setCriteria(c);
		query.addSortColumn(new SortColumn(Column.getColumn("ColumnAliases", "IDENTIFIER"), false)); // To bring id field at top.
		// Adds the UDF filtering rules; "fw_default" is passed as portal id -1.
		addUDFFieldCriteria(query, entityId, categoryId, portal.equals("fw_default")? -1L : Long.parseLong(portal));
		DataObject dobj = DataAccess.get(query);
		// null, not an empty array, signals that no fields matched.
		return dobj.isEmpty() ? null : getJSONArrayForField(entityName, dobj);
	}

    /**
     * For each field row, the EntityFieldMapping row with the same field id supplies entity-level
     * values.
     */
    private static JSONArray getJSONArrayForField(String entityName, DataObject dobj) throws Exception {
        Iterator<Row> rows = dobj.getRows("ColumnAliases");
        JSONArray fieldArray = new JSONArray();
        while(rows.hasNext()) {
            Row row = rows.next();
            // When several mapping rows share a field id, getRow picks one of them.
            JSONObject fieldJSON = getFieldJSONFromRow(entityName, null, row, dobj.getRow("EntityFieldMapping",new Criteria(Column.getColumn("EntityFieldMapping","FIELD_ID"), row.get("COLUMNALIASESID"),QueryConstants.EQUAL)));
            fieldArray.put(fieldJSON);
        }
        return fieldArray;
    }
    
    /**
     * Copies one property into fieldJSON under the property's name, skipping nulls and values
     * equal to the property default, and parsing string values for JSON-typed properties.
     */
    public static void putValueInFieldJSON(ApiFieldPropertyConstants property, JSONObject fieldJSON, JSONObject rowJSON,String key) {

        if(property != null && !rowJSON.isNull(key)) {
            String fieldType = property .getValueType();
            // Default values are left out, so a property is absent both when it holds its default
            // and when it is null.
            if (!rowJSON.get(key).equals(property .getDefaultValue())) {

                Object value = rowJSON.get(key);
                // Strings are parsed into JSON objects or arrays when the property declares that
                // type; a string that is not valid JSON throws.
                if ("json_object".equals(fieldType) && !(value instanceof JSONObject)) {
                    value = new JSONObject(rowJSON.getString(key));
                } else if ("json_array".equals(fieldType) && !(value instanceof JSONArray)) {
                    value = new JSONArray(rowJSON.getString(key));
                }
                fieldJSON.put(property.getName(), value);

            }
        }
    }

    /**
     * Builds a constraints object from the field type's default constraint keys. Each key uses the
     * attribute value when present, else the default; placeholders are resolved from the category
     * config, and a value of "null" drops the constraint.
     */
    public static JSONObject loadDefaultConstraints(JSONObject attributes, CustomModuleConstants.CustomFieldType fieldType,String category) {
        Map<String, String> fieldConstraints = fieldType.getConstraints() == null ? new HashMap<>() : fieldType.getConstraints();
        JSONObject constraints = new JSONObject();
        for(String key:fieldConstraints.keySet()) {
            // A missing attribute takes the field type's default, or the text "null" when the type
            // lists none.
            String value = attributes.isNull(key) ? fieldConstraints.getOrDefault(key, "null") : String.valueOf(attributes.get(key));
            // A placeholder is replaced by the category config value for the variable it names; a
            // missing config key becomes the text "null" through String.valueOf and is then
            // dropped.
            if(PlaceHolderUtil.isPlaceholder(value)) {
                value = String.valueOf(getConfig(category,PlaceHolderUtil.getPlaceholderVariable(value)));
            }
            // Kept values are renamed through PROPERTY_NAME_VS_FW_NAME, and keys without a mapping
            // keep their own name.
            if(value!=null && !value.equals("null")) {
                constraints.put(AdditionalFieldConstants.PROPERTY_NAME_VS_FW_NAME.getOrDefault(key,key), value);
            }          
        }
        return constraints;
    }
    /**
     * Loads published and suspended UDFs mapped to any of the given modules and groups them by
     * status, then by name in module order. When a name appears under several modules, the first
     * one met keeps its place.
     */
    public static Map<String, LinkedHashMap<String, Field>> getDynamicFields(Entity entity, Field udfHolder, Set<Long> moduleIds) throws Exception {
		Map<String, LinkedHashMap<String, Field>> fields = new HashMap<>();

		Criteria cond = new Criteria(Column.getColumn("ColumnAliases", "IS_UDF"), true, QueryConstants.EQUAL);
		cond = cond.and(new Criteria(Column.getColumn("ColumnAliases", "STATUS"),
				new Long[]{getFieldStatusId("published"), getFieldStatusId("suspended")}, QueryConstants.IN));
		cond = cond.and(new Criteria(Column.getColumn("EntityFieldMapping", "ENTITY_ID"), moduleIds.toArray(), QueryConstants.IN));

		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ColumnAliases"));
		selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
		selectQuery.addSelectColumn(Column.getColumn("EntityFieldMapping", "*"));
		selectQuery.setCriteria(cond);
		// The inner join keeps only fields that have a mapping row, matching the module filter on
		// EntityFieldMapping.
		selectQuery.addJoin(new Join("ColumnAliases", "EntityFieldMapping", new String[]{"COLUMNALIASESID"}, new String[]{"FIELD_ID"}, Join.INNER_JOIN));

		DataObject fieldDO = DataAccessUtil.getInstance().get(selectQuery);

		// Iteration follows the set's order, which decides which duplicate name wins.
		for (Long moduleId : moduleIds) {
			for (Iterator<Row> entityFieldMappingIterator = fieldDO.getRows("EntityFieldMapping", new Criteria(Column.getColumn("EntityFieldMapping", "ENTITY_ID"), moduleId, QueryConstants.EQUAL)); entityFieldMappingIterator.hasNext(); ) {
				Row entityFieldMapping = entityFieldMappingIterator.next();
				Long fieldId = entityFieldMapping.getLong("FIELD_ID");
				Criteria criteria = new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), fieldId, QueryConstants.EQUAL);
				Row udfRow = fieldDO.getRow("ColumnAliases", criteria);
				Field f = getDynamicField(entity, udfHolder, udfRow, entityFieldMapping);
				// putIfAbsent keeps the first field of each name within a status group, so later
				// modules cannot replace it.
				fields.computeIfAbsent(((DynamicField) f).getStatus(), status -> new LinkedHashMap<>()).putIfAbsent(f.getName(), f);
			}
		}
		return fields;
	}

    /**
     * Builds the field JSON and wraps it in a DynamicField: entity-level without a holder, or
     * holder-based with the field id.
     */
    public static Field getDynamicField(Entity entity, Field udfHolder, Row udfRow , Row entityLevelFieldProperties) throws Exception{
        JSONObject fieldJson = getFieldJSONFromRow(entity.getName(), udfHolder, udfRow, entityLevelFieldProperties);
        if(udfHolder == null) {
            return new DynamicField(entity, fieldJson);
        }
        return new DynamicField(udfHolder, fieldJson, udfRow.getLong("COLUMNALIASESID"));
    }

    /**
     * Adds UDF filtering to a field query. When the "udf" feature is on, translated-field aliases
     * are excluded and a probe checks for a UDF holder; when a holder exists, or the feature is
     * off, UDFs are excluded so only regular fields remain.
     */
    private static void addUDFFieldCriteria(SelectQuery query, Long entityId, Long categoryId, Long portalId) throws Exception {
        Map<String, SDFeature> featureMap = SDConfigurationUtil.getEntityFeatureMap(entityId, categoryId, portalId);
        boolean hasUDFHolder = true;
        if (featureMap != null && featureMap.containsKey("udf")) { // If udf feature is enabled
            // The probe runs on a clone so its holder filter does not change the caller's query.
            SelectQuery sq = (SelectQuery) query.clone();
            sq.setCriteria(sq.getCriteria().and(new Criteria(Column.getColumn("ColumnAliases", "HOLDER_TYPE"), "udf_holder", QueryConstants.EQUAL)));
            DataObject dobj = DataAccess.get(sq);
            Row row = dobj.getRow("ColumnAliases");
            // Aliases containing "translated_field" are excluded, while a null alias is kept
            // explicitly because a null would not pass the text test.
            Criteria crit = new Criteria(Column.getColumn("ColumnAliases", "ALIASNAME"), "translated_field", QueryConstants.NOT_CONTAINS_TEXT);
            crit = crit.or(new Criteria(Column.getColumn("ColumnAliases", "ALIASNAME"), null, QueryConstants.EQUAL));
            query.setCriteria(query.getCriteria().and(crit));
            if (row == null) { // No udf holder available in DB.
                hasUDFHolder = false;
            }
        }
        // With no holder found, UDF rows stay in the query and are returned as top-level fields.
        if (hasUDFHolder) {
            Criteria c = new Criteria(Column.getColumn("ColumnAliases", "IS_UDF"), false, QueryConstants.EQUAL);
            query.setCriteria(query.getCriteria().and(c));
        }
    }

    /**
     * Only dynamic entities with the "udf" feature qualify; the && stops before the SDModule cast
     * for other entities.
     */
    public static boolean isModuleAllowedToReload(Entity entity) {
        return entity.isDynamicEntity() && ((SDModule) entity).isFeatureEnabled("udf");
    }
    
    /**
     * Maps the ids of entities that use the field to entities, keeps those passing the filter, and
     * returns their names.
     */
    public static List<String> getModulesToReload(Predicate<? super Entity> filter, Long udfID) throws Exception {
        return (List) CustomModuleUtil.getEntitiesForField(udfID).stream()
                                    .map(Entity::getById)
                                    .filter(filter)
                                    .map(Entity::getName)
                                    .collect(Collectors.toList());
    }

    /**
     * Resets each named module in list order.
     */
    public static void reloadModules(List<String> modules) throws Exception {
        for (String m : modules) {
            SDModuleUtil.resetSDModule(m);
        }
    }

    /**
     * Reloads only modules that are dynamic and have the "udf" feature, and skips the reset call
     * when none qualify.
     */
    public static void reloadModules(Long fieldID) throws Exception {
        List<String> modules = getModulesToReload(AdditionalFieldUtil::isModuleAllowedToReload, fieldID);
        if (!modules.isEmpty()) {
            reloadModules(modules);
        }
    }

    /**
     * The status update runs before the reload so the reloaded modules see the new status.
     */
    public static void updateStatusAndReloadModule(EntityBeanObject udfBean, boolean inactive) throws Exception {
        updateFieldStatus(udfBean.getId(), inactive, udfBean);
        reloadModules(udfBean.getId());
    }

    /**
     * Unboxes the config value, so the key must be present; loadUdfConfig copies internal_api_name
     * from "general" into each category.
     */
    public static boolean isInternalAPIName(String category){
        return (Boolean)getConfig(category,"internal_api_name");
    }

    /**
     * Removes a column from a table, first removing a foreign key named "<column>_FK" if the table
     * definition has one. A DataAccessException is logged as the column already being gone and not
     * rethrown; other errors are logged and rethrown.
     */
    public static void deleteColumn(String tableName, String columnName) throws DataAccessException, Exception {
        try{
            // The foreign key is found only by this naming pattern; keys with other names are not
            // handled here.
            String fkName = columnName+"_FK";
            ForeignKeyDefinition fkd = MetaDataUtil.getTableDefinitionByName(tableName).getForeignKeyDefinitionByName(fkName);
            // The foreign key alter is built from the existing definition's columns and master
            // table and must run before the column alter.
            if(fkd!=null){
                AlterTableQueryImpl altForFK = new AlterTableQueryImpl(tableName, 7);
                altForFK.setFKConstraint(2);
                altForFK.setFKLocalColumns(fkd.getFkColumns());
                altForFK.setFKMasterTableName(fkd.getMasterTableName());
                altForFK.setFKReferenceColumns(fkd.getFkRefColumns());
                altForFK.setConstraintName(fkName);
                ResourcesUtil.getInstance().alterTable(altForFK);
            }
            AlterTableQueryImpl alt = new AlterTableQueryImpl(tableName, columnName, 3);
            ResourcesUtil.getInstance().alterTable(alt);

        }catch(DataAccessException e){
            // Swallowing this exception makes repeated deletes of the same column succeed quietly.
            logger.log(Level.INFO, "the column is already deleted="+e);
        }
        catch(Exception e){
            logger.log(Level.INFO, "Error occured while deleting column="+e);
            throw e;
        }
    }

    /**
     * Adds a column to a list view: one ACTableColumns row per view configuration, including
     * personalized ones, after each view's current highest index, and one ACColumnConfiguration
     * row whose display options depend on the view name prefix. Related views are then updated and
     * caches cleared; database errors are logged and rethrown.
     */
    public static void addColumnToViewConfig(String viewName,  String colAlias, String displayName, boolean sortEnable, boolean isDateTime, boolean forCIType) throws DataAccessException, Exception {
        try{
            logger.log(Level.FINE,"viewName=" + viewName + "=colAlias=" + colAlias + "=displayName=" + displayName + " sortEnable " + sortEnable + " isDateTime " + isDateTime + " forCIType "+forCIType);

            SelectQuery sq = new SelectQueryImpl(new Table("ACTableColumns"));
            viewName.split("_");
            logger.log(Level.FINE,"viewName changed="+viewName);

            // Grouping by VIEWNAME with max aggregates gives one row per view configuration,
            // holding its highest COLUMNINDEX.
            sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("ACTableColumns", "VIEWNAME")));
            sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("ACTableColumns", "COLUMNALIAS")));
            Column col = Column.getColumn("ACTableColumns", "COLUMNINDEX");
            col = col.maximum();
            col.setColumnName("COLUMNINDEX");
            col.setColumnAlias("COLUMNINDEX");
            col.setTableAlias("ACTableColumns");
            sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(col));

			// Personalized copies are included, so each user's copy of the view also receives the
			// column.
			HashMap<Long,String> viewConfIdMap = ServiceDeskUtil.getAllViewConfigurationMapIncludingPersonalized(viewName);
			ArrayList<Long> viewConfIds = new ArrayList<Long>();
			Set viewConfIdSet = viewConfIdMap.keySet();
			if(viewConfIdSet != null){
				Iterator<Long> viewConfIdIter = viewConfIdSet.iterator();
				while(viewConfIdIter.hasNext()){
					viewConfIds.add(viewConfIdIter.next());
				}
			}

            Criteria cr = new Criteria(Column.getColumn("ACTableColumns", "VIEWNAME"), viewConfIds.toArray(), QueryConstants.IN);
            sq.setCriteria(cr);

            List list = new ArrayList(1);
            list.add(Column.getColumn("ACTableColumns", "VIEWNAME"));
            GroupByClause gbc = new GroupByClause(list);
            sq.setGroupByClause(gbc);
            DataObject daob = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sq);

            logger.log(Level.FINE,"daob="+daob);
            logger.log(Level.FINE,"daob="+daob.isEmpty());

            Integer colIndex = new Integer(new SecureRandom().nextInt(10000000));
            DataObject daob1 = ResourcesUtil.getInstance().constructDataObject();
            // Columns for CI types and for the listed request and project views are added hidden.
            boolean isVisible = true;
            if(forCIType ||
                    viewName.startsWith("RequestsView") ||
                    viewName.startsWith("ArchiveRequestsView") ||
                    viewName.startsWith("AssociatedProjectRequests") ||
                    viewName.startsWith("AssociatedChangeIncidents") ||
                    viewName.startsWith("AssociatedIncidents") ||
                    viewName.startsWith("ProjectListView"))//Not visible for CI
            {
                isVisible = false;
            }
            // Each view gets the new column at its own maximum plus one. Example: a maximum of 12
            // places it at 13. After the loop, colIndex holds the last row's maximum, which the
            // configuration row below also uses.
            if (!daob.isEmpty()) {
                Iterator it = daob.getRows("ACTableColumns");
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    Long viewId = (Long) row.get("VIEWNAME");
                    colIndex = (Integer) row.get("COLUMNINDEX");
                    logger.log(Level.FINE,"colIndex==="+colIndex);
                    //insert row to tablecolumns table
                    Row addRow = new Row("ACTableColumns");
                    addRow.set("VIEWNAME",viewId);
                    // The index is one past the highest existing index, so existing columns are
                    // not shifted.
                    addRow.set("COLUMNINDEX",new Integer(colIndex.intValue()+1));
                    addRow.set("COLUMNALIAS",colAlias);
                    addRow.set("DISPLAYNAME",displayName);
                    addRow.set("VISIBLE",isVisible);
                    String viewNameFromViewConfiguration = viewConfIdMap.get(viewId);
                    ClientDataObjectCache.clearCacheForView(viewNameFromViewConfiguration);
                    daob1.addRow(addRow);
                }
            }
            else if(!forCIType){
                // When no view has table columns yet, the index comes from the column
                // configuration's own maximum, or 0 when none exists.
                colIndex = getColumnIndexforViewConfig(viewName);
            }

            //insert row to configcolumn table
            Row addRow = new Row("ACColumnConfiguration");
			// The configuration row is tied to the view's configuration list id, looked up by
			// name.
			Long viewNo = ServiceDeskUtil.getInstance().getIDFromParentTable("ACColumnConfigurationList", "NAME", "NAME_NO", viewName);
            addRow.set("CONFIGNAME",viewNo);
            addRow.set("COLUMNALIAS",colAlias);
            addRow.set("DISPLAYNAME",displayName);
            addRow.set("COLUMNINDEX",new Integer(colIndex.intValue()+1));
            addRow.set("SORTENABLED",sortEnable);
            addRow.set("SEARCHENABLED",sortEnable);
            addRow.set("VISIBLE",isVisible);
            // Sortable columns outside RequestsView trim long text at 22 characters.
            if(sortEnable && !viewName.startsWith("RequestsView")) {
                addRow.set("TRIM_MSG_LINK","showTrimmedMessage");
                addRow.set("TRIM_LENGTH",new Integer("22"));
            }else{
                addRow.set("TRIM_MSG_LINK","defaultTrimmedMessageDisplayer");
            }
            // The transformer set here may be replaced below for request and project views.
            if(forCIType)
            {
                addRow.set("TRANSFORMER","com.adventnet.servicedesk.cmdb.action.CIListViewsTransformer");
            }
            else{
                addRow.set("TRANSFORMER","com.adventnet.servicedesk.cmdb.action.CIRelationshipViewsTransformer");
            }
            if(isDateTime){
                addRow.set("DATE_FORMAT","MMM d, yyyy hh:mm a");
            }
            // Request-related views use their own transformer, keep the column hidden with its
            // header visible, show "-" for empty values, and turn off search for date-time
            // columns.
            if(viewName.startsWith("RequestsView") || viewName.startsWith("ArchiveRequestsView") || viewName.startsWith("AssociatedProjectRequests") || viewName.startsWith("AssociatedChangeIncidents") ||
                    viewName.startsWith("AssociatedIncidents")){
                addRow.set("TRANSFORMER","com.adventnet.servicedesk.helpdesk.workorder.action.WorkOrderColumnTransformer");
                addRow.set("VISIBLE",false);
                addRow.set("ISHEADERVISIBLE",true);
                addRow.set("DEFAULT_TEXT","-");
                if(isDateTime) {
                    addRow.set("SEARCHENABLED",false);
                }
                if(viewName.startsWith("AssociatedProjectRequests") || viewName.startsWith("AssociatedChangeIncidents") ||
                        viewName.startsWith("AssociatedIncidents")) {
                    addRow.set("TRIM_LENGTH",new Integer("20"));
                    addRow.set("TRIM_MSG_LINK","showTrimmedMessage");
                }
            }
            else if(isDateTime){
                // Date-time columns in other views get a renderer setting in
                // ACRendererConfiguration instead of request-view handling.
                Row acRenderConfigRow = new Row("ACRendererConfiguration");
                Long viewNameNo = ServiceDeskUtil.getInstance().getIDFromParentTable("ACColumnConfigurationList", "NAME", "NAME_NO", viewName);
                acRenderConfigRow.set("CONFIGNAME",viewNameNo);
                acRenderConfigRow.set("COLUMNALIAS",colAlias);
                acRenderConfigRow.set("PROPERTYNAME","DATE_TIME_FORMAT");
                acRenderConfigRow.set("PROPERTYVALUE","DATE");
                daob1.addRow(acRenderConfigRow);
            }
            // Project views use a project transformer, and template lists clear the date format
            // set earlier.
            if(viewName.startsWith("ProjectListView") || viewName.startsWith("ProjectTemplateListView")) {
                String transformer = "com.calvodex.servicedesk.project.action.ProjectTransformer";
                if(viewName.startsWith("ProjectTemplateListView")) {
                    transformer = "com.adventnet.servicedesk.common.listview.SDDefaultTransformer";
                    addRow.set("DATE_FORMAT",null);
                }
                addRow.set("TRANSFORMER", transformer);
                addRow.set("VISIBLE",false);
                addRow.set("ISHEADERVISIBLE",true);
                if(isDateTime){
                    addRow.set("SEARCHENABLED",false);
                }
            }
            // The configuration row and any table-column rows are added in one call.
            daob1.addRow(addRow);
            ResourcesUtil.getInstance().add(daob1);

            //Add and update the other mc view which connected with the current mc view
            updateRelatedViews(viewName,colAlias,colIndex);

            // The main view's cache is cleared after the related views, followed by the
            // table-level cached data.
            ClientDataObjectCache.clearCacheForView(viewName);
            clearMickeyCache();
        } catch (DataAccessException e) {
            e.printStackTrace();
            // Error code 1001 is logged as the config already existing; every DataAccessException
            // is still rethrown.
            if(e.getErrorCode() == 1001) {
                logger.log(Level.INFO, "The config is already added for view=" + displayName);
            }
            else {
                e.printStackTrace();
                logger.log(Level.INFO, "Cant able to add View Config for displayName=" + displayName+" code="+e.getErrorCode());
            }
            throw e;
        }catch (Exception e) {
            logger.log(Level.INFO, "Cant able to add View Config for displayName=" + displayName);
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Returns the highest COLUMNINDEX in the view's column configuration, or 0 when there is none
     * or the lookup fails, since errors are logged and not thrown.
     */
    public static int getColumnIndexforViewConfig(String viewName) throws Exception
    {
        int colIndex = 0;

        try{
        SelectQuery sq = new SelectQueryImpl(new Table("ACColumnConfiguration"));

        sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("ACColumnConfiguration", "CONFIGNAME")));
        sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("ACColumnConfiguration", "COLUMNALIAS")));
        Column col = Column.getColumn("ACColumnConfiguration", "COLUMNINDEX");
        col = col.maximum();
        col.setColumnName("COLUMNINDEX");
        col.setColumnAlias("COLUMNINDEX");
        col.setTableAlias("ACColumnConfiguration");
        sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(col));

		String vName = viewName;
		// The configuration list id is found by view name and used as CONFIGNAME.
		Long id = ServiceDeskUtil.getInstance().getIDFromParentTable("ACColumnConfigurationList", "NAME", "NAME_NO", vName);
        sq.setCriteria(new Criteria(Column.getColumn("ACColumnConfiguration", "CONFIGNAME"), id, QueryConstants.EQUAL));

        List list = new ArrayList(1);
        list.add(Column.getColumn("ACColumnConfiguration", "CONFIGNAME"));
        GroupByClause gbc = new GroupByClause(list);
        sq.setGroupByClause(gbc);
        DataObject daob = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sq);
        if (!daob.isEmpty()) {
            Iterator it = daob.getRows("ACColumnConfiguration");
            // Grouping by one CONFIGNAME gives at most one row, so the loop keeps that row's
            // maximum.
            while (it.hasNext()) {
                Row row = (Row) it.next();
                colIndex = (Integer) row.get("COLUMNINDEX");
            }
        }
        }catch (Exception e){
            // Any failure falls through to return 0, so the new column would be placed at index 1.
            logger.log(Level.INFO,"Exception ocurred while fetching the colIndex"+e);
        }
        return colIndex;
    }

    //For a Mickey view whose column configuration is shared by other views

    public static void updateRelatedViews(String viewName, String columnName,Integer colIndex)
    {
        logger.log(Level.INFO,"inside updateRelatedViews for view ;{0}",viewName);
        try
        {
            // Related views are those sharing the view's column configuration list.
            List relatedViews = getRelatedViews(viewName);
            logger.log(Level.INFO,"relatedViews : {0}",relatedViews);
            for (int i=0; i<relatedViews.size();i++)
            {
                String view = (String) relatedViews.get(i);
                // The view itself and its "<view>_" variants are skipped, because
                // addColumnToViewConfig already handled them.
                if (!view.equalsIgnoreCase(viewName) && !view.startsWith(viewName+"_"))
                {
                    Long viewNameNo = WebViewAPI.getViewNameNo(view);
                    Criteria ACTableCrit = new Criteria(new Column("ACTableColumns", "VIEWNAME"), viewNameNo, QueryConstants.EQUAL);
                    DataObject ACTableDO = (com.adventnet.servicedesk.utils.DataAccessUtil.getInstance()).get("ACTableColumns", ACTableCrit);
                    // Only views that already have table columns get the new hidden column, at the
                    // index passed in plus one.
                    if (!ACTableDO.isEmpty())
                    {
                        Row ACTableNewRow = new Row("ACTableColumns");
                        ACTableNewRow.set("VIEWNAME", viewNameNo);
                        ACTableNewRow.set("COLUMNINDEX", new Integer(colIndex.intValue() + 1));
                        ACTableNewRow.set("COLUMNALIAS", columnName);
                        ACTableNewRow.set("DISPLAYNAME", columnName);
                        ACTableNewRow.set("VISIBLE", false);
                        ACTableDO.addRow(ACTableNewRow);
                        (com.adventnet.servicedesk.utils.DataAccessUtil.getInstance()).update(ACTableDO);
                    }
                    // The view cache is cleared for every related view, whether or not a row was
                    // added.
                    ClientDataObjectCache.clearCacheForView(view);
                }
            }
        }catch(Exception ex){
          // Errors are logged at WARNING and not thrown, so a related-view failure does not undo
          // the main column addition.
          logger.log(Level.WARNING,"Exception in updating related views: {0}",ex);
        }
    }
    /**
     * Returns the distinct names of views whose ACTableViewConfig uses the same column
     * configuration list, or an empty list on any error.
     */
    public static List getRelatedViews(String viewName)
    {
        List relatedViews = new ArrayList();
        try
        {
            // The column configuration list id links views that share one column layout.
            Long viewNumber = ServiceDeskUtil.getInstance().getColumnConfigListId(viewName);
            Criteria ACTableViewCriteria = new Criteria(new Column("ACTableViewConfig", "COLUMNCONFIGLIST"), viewNumber,QueryConstants.EQUAL);
            DataObject ACTableViewDO = (com.adventnet.servicedesk.utils.DataAccessUtil.getInstance()).get("ACTableViewConfig", ACTableViewCriteria);
            logger.log(Level.FINE,"Views mapping this COLUMNCONFIGLIST--->"+ACTableViewDO);
            Iterator ACTableViewIterator = ACTableViewDO.getRows("ACTableViewConfig");
            while (ACTableViewIterator.hasNext())
            {
                Row row = (Row) ACTableViewIterator.next();
                Long viewLong = (Long) row.get("NAME");
                String viewStr = WebViewAPI.getViewName(viewLong);
                // contains keeps each view name once while keeping first-seen order.
                if (!relatedViews.contains(viewStr))
                {
                  relatedViews.add(viewStr);
                }
            }
            logger.log(Level.INFO,"related views in methos : {0}",relatedViews);
        }catch (Exception ex){
            // Errors are logged and the partly filled list is returned.
            logger.log(Level.WARNING,"Exception while getting relatedViews {0}",ex);
        }
      return relatedViews;
    }
    /**
     * Renames a column's display name in ACColumnConfiguration and ACTableColumns for the view and
     * its personalized copies, then clears the table-level caches. All errors are logged and
     * swallowed.
     */
    public static void updateMickeyColumnName(String viewName, String aliasName, String displayName) throws Exception
    {
        try{
            // Personalized configuration lists are included so users' copies show the new name
            // too.
            ArrayList<Long> persColumnIds = ServiceDeskUtil.getInstance().getAllColumnConfigListIdsIncludingPersonalized(viewName);
            UpdateQuery uquery = new UpdateQueryImpl("ACColumnConfiguration");
            Criteria cr = new Criteria(Column.getColumn("ACColumnConfiguration", "CONFIGNAME"), persColumnIds.toArray(), QueryConstants.IN);
            cr = cr.and(new Criteria(Column.getColumn("ACColumnConfiguration", "COLUMNALIAS"), aliasName, QueryConstants.EQUAL));
            uquery.setCriteria(cr);
            uquery.setUpdateColumn("DISPLAYNAME", displayName);
            ResourcesUtil.getInstance().update(uquery);

            // The table-column rows are matched by view configuration ids, a different id set from
            // the configuration list ids above.
            ArrayList<Long> persViewIds = ServiceDeskUtil.getInstance().getAllViewConfigurationIdsIncludingPersonalized(viewName);

            uquery = new UpdateQueryImpl("ACTableColumns");
            cr = new Criteria(Column.getColumn("ACTableColumns", "VIEWNAME"), persViewIds.toArray(), QueryConstants.IN);
            cr = cr.and(new Criteria(Column.getColumn("ACTableColumns", "COLUMNALIAS"), aliasName, QueryConstants.EQUAL));
            uquery.setCriteria(cr);
            uquery.setUpdateColumn("DISPLAYNAME", displayName);
            ResourcesUtil.getInstance().update(uquery);

            // Cleared only when both updates succeed; a failure skips it.
            clearMickeyCache();
        }catch(Exception e){

            // The exception itself is not logged, only the view and alias names.
            logger.log(Level.INFO,"error occured while updating MC viewName == "+viewName +" = aliaseName ="+aliasName );
        }
    }

    /**
     * Removes a column from the view and its personalized copies: configuration rows, table-column
     * rows, and any sort setting on it, then clears caches for matching view names. Errors are
     * logged and swallowed.
     */
    public static void deleteColumnInMCView(String viewName, String aliasName) throws Exception
    {
        try{
            // This pattern is used with LIKE to find view configurations whose names start with
            // the view name.
            String vName = viewName+"*";
            logger.log(Level.FINE,"viewName=="+viewName +"=aliaseName="+aliasName);
            Criteria cr = new Criteria(Column.getColumn("ACColumnConfiguration", "COLUMNALIAS"), aliasName, QueryConstants.EQUAL);
            ArrayList<Long> columnConfigListIds = ServiceDeskUtil.getInstance().getAllColumnConfigListIdsIncludingPersonalized(viewName);
            if(viewName != null){
                Criteria cr1 = new Criteria(Column.getColumn("ACColumnConfiguration", "CONFIGNAME"), columnConfigListIds.toArray(), QueryConstants.IN);
                cr = cr.and(cr1);
            }
            // The configuration rows are deleted before the table-column rows; both deletes are
            // limited by the same alias.
            ResourcesUtil.getInstance().delete(cr);

            ArrayList<Long> viewConfigIds = ServiceDeskUtil.getInstance().getAllViewConfigurationIdsIncludingPersonalized(viewName);
            cr = new Criteria(Column.getColumn("ACTableColumns", "COLUMNALIAS"), aliasName, QueryConstants.EQUAL);
            if(viewName != null){
                Criteria cr1 = new Criteria(Column.getColumn("ACTableColumns", "VIEWNAME"), viewConfigIds.toArray(), QueryConstants.IN);
                cr = cr.and(cr1);
            }
            ResourcesUtil.getInstance().delete(cr);

            // Views sorted by the removed column have SORTCOLUMN set to null, so they do not sort
            // by a missing column.
            UpdateQuery uquery = new UpdateQueryImpl("ACTableViewConfig");
            cr = new Criteria(Column.getColumn("ACTableViewConfig", "NAME"), viewConfigIds.toArray(), QueryConstants.IN);
            cr = cr.and(new Criteria(Column.getColumn("ACTableViewConfig", "SORTCOLUMN"), aliasName, QueryConstants.EQUAL));
            uquery.setCriteria(cr);
            uquery.setUpdateColumn("SORTCOLUMN", null);
            ResourcesUtil.getInstance().update(uquery);

            DataObject viewNameDo=null;
            SelectQueryImpl sq1 = new SelectQueryImpl(Table.getTable("ViewConfiguration"));
            // Every view configuration matching the pattern has its cache cleared, covering
            // variants of the view name.
            Criteria cr1 = new Criteria(Column.getColumn("ViewConfiguration","VIEWNAME"),vName,QueryConstants.LIKE);
            sq1.setCriteria(cr1);
            sq1.addSelectColumn(Column.getColumn("ViewConfiguration", "*"));
            viewNameDo = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sq1);
            if(viewNameDo!= null){
                Row viewNameRow = null;
                Iterator viewNameItr = viewNameDo.getRows("ViewConfiguration");
                while(viewNameItr.hasNext()){
                    viewNameRow = (Row)viewNameItr.next();
                    ClientDataObjectCache.clearCacheForView((String) viewNameRow.get("VIEWNAME"));
                }
            }
            // The view's own cache and the table-level caches are cleared last, after all changes.
            ClientDataObjectCache.clearCacheForView(viewName);
            clearMickeyCache();
        }catch(Exception e){

            // A failure at any step stops the remaining steps and is only logged.
            logger.log(Level.INFO,"can delete viewName == "+viewName +" = aliaseName ="+aliasName );
        }

    }
    /**
     * Removes cached data for the seven AC* and view tables changed by the column methods, so
     * later reads go to the database.
     */
    public static void clearMickeyCache() throws Exception {
        List ls = new ArrayList();
        ls.add("ACColumnConfiguration");
        ls.add("ACColumnConfigurationList");
        ls.add("ACTableColumns");
        ls.add("ACTableViewConfig");
        ls.add("WebViewConfig");
        ls.add("ViewConfiguration");
        ls.add("PersonalizedViewMap");

        logger.log(Level.FINE,"list = "+ls);
        logger.log(Level.FINE,"list = "+ls.size());
        CacheManager.getCacheRepository().removeCachedData(ls);
    }
    /**
     * Turns a stored field-group value into display data. Null or JSON null gives null; without a
     * field_group_allowed_values_href config the value is returned as is; otherwise the id is
     * looked up among allowed values or in the referenced entity.
     */
    public static Object getPartialDataForFieldGroup(String categoryName, Object fieldGroupValue) {
        if(fieldGroupValue == null || fieldGroupValue == JSONObject.NULL){
            return null;
        }
        // Categories that do not configure this href keep the raw stored value.
        String allowedValuesUrl = (String) getConfig(categoryName, "field_group_allowed_values_href");
        if(allowedValuesUrl == null){
            return fieldGroupValue;
        }
        try{
            // The configured href is resolved to a reference field, which decides where the group
            // id is looked up.
            Field refField = APIFrameworkUtil.getNavigationInfo(allowedValuesUrl).getRefField();
            Long fieldGroupID = Long.parseLong((String)fieldGroupValue);
            // Dummy columns list their allowed values in memory. Example: value "15" with allowed
            // values [{"id":15,...}] returns that element.
            if(refField.isDummyColumn()){
                for(Object element:refField.getAllowedValues()){
                    if(((JSONObject)element).optLong("id")==fieldGroupID){
                        return element;
                    }
                }
            }
            // Reached when the field is not a dummy column, or a dummy column has no match; the
            // referenced entity's partial data is then returned.
            return APIFrameworkUtil.getRefEntityPartialData(refField.getRefEntity(),fieldGroupID);
        }catch (Exception exception){
            LOGGER.log(Level.SEVERE,"Error while getting the partial data for field group - {0} with category - {1}",new Object[]{fieldGroupValue,categoryName});
            LOGGER.log(Level.SEVERE,"Unexpected error occurred while getting the field group: ",exception);

            // Any error, including a value that is not a numeric string, is logged and the raw
            // value is returned.
            return fieldGroupValue;

        }
    }
    
    /**
     * Throws UDF_REFERENCE_IN_FEATURE when a feature of the module uses the field, listing the
     * features; when none do, checks each child module recursively, stopping at the first module
     * with a match.
     */
    public static void checkFieldUsageInFeature(SDModule sdModule, String fieldName) throws SDPAPIException{

        Optional<EnumSet<SDFeatureEnum>> sdFeatureEnumOptional = SDFeatureEnum.getFeatureWithFieldUsage(fieldName,sdModule);

        // Only modules without usage recurse to their children, so the first module found with
        // usage determines the error.
        if(sdFeatureEnumOptional.isEmpty()){
            Set<SDModule> childModules = sdModule.getChildEntities();
            for(SDModule childModule : childModules){
                checkFieldUsageInFeature(childModule,fieldName);
            }
            return;
        }


        // Display names are localized and joined with ", ". Example: two features give "A, B".
        StringBuilder featuresUsed = new StringBuilder();
        Iterator<SDFeatureEnum> sdFeatureEnumIterator = sdFeatureEnumOptional.get().iterator();
        while(sdFeatureEnumIterator.hasNext()){
            SDFeatureEnum sdFeatureEnum = sdFeatureEnumIterator.next();
            featuresUsed.append(SDPAPIUtil.getI18NString(sdFeatureEnum.getDisplayName()));
            if(sdFeatureEnumIterator.hasNext()){
               featuresUsed.append(", ");
            }
        }

        // The field name and feature list fill the message arguments.
        throw new SDPAPIException("apicodes.17011", new Object[]{fieldName,featuresUsed}, APICodes.CodeEnum.UDF_REFERENCE_IN_FEATURE.getCode(), (String)null);
    }

    /**
     * Builds field objects for names requested in an "all_fields" request that are not fields of
     * the module itself, when the category shares fields. Matching selectable UDFs of the category
     * are returned as DynamicFields on the "admin" entity, keyed by name; every other case returns
     * an empty map.
     */
    public static Map<String,Field> getCategoryBasedFields(List<String> fieldsRequired) throws Exception {
        
        Map<String,Field> dummyFieldsMap = new HashMap<>();
        if(fieldsRequired == null || fieldsRequired.isEmpty()){
            return dummyFieldsMap;
        }
        APIRequest apiRequest = APIContext.getAPIRequest();
        // Only requests in the "all_fields" context on an SDModule are handled.
        if(apiRequest == null || apiRequest.inputData == null || !"all_fields".equals(apiRequest.inputData.getContextParam()) || !(apiRequest.entity instanceof SDModule)){
            return dummyFieldsMap;
        }
        SDModule sdModule = (SDModule) apiRequest.entity;
        String category = sdModule.getCategoryName();
        // Only categories whose field_shareable is exactly true take part; null or false return
        // empty.
        Boolean fieldShareable = (Boolean)getConfig(category,"field_shareable");
        if(!Boolean.TRUE.equals(fieldShareable)){
            return dummyFieldsMap;
        }

        // Names that already resolve on the module are dropped; only unknown names are looked up.
        List<String> categoryFields = fieldsRequired.stream().filter(fieldName -> EntityFields.getFieldByName(apiRequest.entity,fieldName)==null).collect(Collectors.toList());
        
        if(categoryFields.isEmpty()){
            return dummyFieldsMap;
        }

        SelectQuery selectQuery = new SelectQueryImpl(new Table("ColumnAliases"));
        selectQuery.addSelectColumn(Column.getColumn("ColumnAliases","COLUMNALIASESID"));
        selectQuery.addSelectColumn(Column.getColumn("ColumnAliases","API_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("ColumnAliases","CONFIG_JSON"));
        selectQuery.addSelectColumn(Column.getColumn("ColumnAliases","REFERENCE_ENTITY_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ColumnAliases","CRITERIA_JSON"));
        selectQuery.addSelectColumn(Column.getColumn("ColumnAliases","IS_UDF"));
        selectQuery.addSelectColumn(Column.getColumn("ColumnAliases","FIELD_TYPE"));
        selectQuery.addSelectColumn(Column.getColumn("ColumnAliases","STATUS"));
        selectQuery.addSelectColumn(Column.getColumn("ColumnAliases","DEFAULT_VALUE"));
        selectQuery.addSelectColumn(Column.getColumn("ColumnAliases","REFERENCE_COLUMN_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ColumnAliases","OPTIONS_ADDITIONAL_ATTRIBUTES"));
        selectQuery.addSelectColumn(Column.getColumn("ColumnAliases","ONLY_NUMERIC"));
        selectQuery.addSelectColumn(Column.getColumn("ColumnAliases","CATEGORY_ID"));
        // Rows are filtered by the requested API names, the selectable field types and the
        // module's category id.
        Criteria criteria = new Criteria(Column.getColumn("ColumnAliases","API_NAME"),categoryFields.toArray(),QueryConstants.IN)
                .and(Column.getColumn("ColumnAliases","FIELD_TYPE"), AdditionalFieldConstants.SELECTABLE_FIELD_TYPES.toArray(), 8)
                .and(Column.getColumn("ColumnAliases","CATEGORY_ID"),sdModule.getCategoryId(),0);
        selectQuery.setCriteria(criteria);
        DataObject dObj = DataAccessUtil.getInstance().get(selectQuery);
        if(dObj == null || dObj.isEmpty()){
            return dummyFieldsMap;
        }
        // The fields are attached to the "admin" entity rather than the module, since they are not
        // the module's own fields.
        Entity dummyEntity = Entity.getByName("admin");
        Iterator<Row> rowIterator = dObj.getRows("ColumnAliases");
        while(rowIterator.hasNext()){
            Row row = rowIterator.next();
            // No holder or entity-level row is passed, so property values come from the alias row
            // alone.
            JSONObject fieldJSON = getFieldJSONFromRow(dummyEntity.getName(),null,row,null);
            DynamicField dynamicField = new DynamicField(dummyEntity,fieldJSON);
            dummyFieldsMap.put(dynamicField.getName(), dynamicField);
        }

        return  dummyFieldsMap;
    }

    /**
     * Checks a user-chosen API name: 2 to 50 characters, no reserved prefix, and not a reserved
     * keyword. Categories using internal API names skip every check.
     */
    public static void validateFieldAPIName(String name, String category) throws Exception{
        // isInternalAPIName unboxes the config value, so the category config must hold
        // internal_api_name.
        if(!isInternalAPIName(category)){
            // Example: "a" fails the minimum of 2, and a 51-character name fails the maximum of
            // 50.
            if(name.length()<2){
                throw new SDPAPIException("sdp.api.error.constraint.min_length",new Object[]{null,2},4001, (String)null);
            }else if(name.length()>50){
                throw new SDPAPIException("sdp.api.error.constraint.max_length",new Object[]{null,50},4001, (String)null);
            }else if(AdditionalFieldConstants.RESERVED_STARTS_FOR_API_NAME.stream().anyMatch(name::startsWith)){
                throw new SDPAPIException("sdp.admin.additionalfields.apiname.starts.reserved", new Object[]{String.join(" , ", AdditionalFieldConstants.RESERVED_STARTS_FOR_API_NAME)}, 4001, (String)null);
            }
            // Runs after the length and prefix checks, so a name failing those is reported for
            // that reason first.
            if (AdditionalFieldAgent.RESERVED_KEY_WORDS.contains(name) ) {
                throw new SDPAPIException("custom.reserved.keyword", 4001);
            }
        }
    }
}
