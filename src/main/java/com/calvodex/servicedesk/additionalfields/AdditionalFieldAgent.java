/*
 * Answers questions about one category's additional fields by reading its UDF configuration
 * through getConfig, so a subclass can override single answers. Missing or wrongly typed settings
 * fall back to defaults: no type list, no extra criterion, zero or the category bean's max_fields,
 * report entries needed, and no option limit.
 */
package com.calvodex.servicedesk.additionalfields;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.v3api.utils.PlaceHolderUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The rules of additional fields (UDFs) for one field category, taken from the category's UDF
 * configuration (AdditionalFieldUtil.getConfig): field_types (entries "type" or "type|max";
 * field_types_for may give other lists per context), max_fields, the option limits that each
 * selectable type's max_options constraint names (e.g. $(picklist_options_limit)), entities_to_refer
 * and report_entry_for_refer_fields. The configuration's "agent" names a subclass for a category with
 * rules of its own.
 */
public class AdditionalFieldAgent
{
	/** API names of the fields every module has; no additional field may take them. */
	public static final Set<String> RESERVED_KEY_WORDS = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
			"id", "name", "created_by", "created_time", "updated_by", "updated_time", "deleted_time", "inactive", "udf_fields")));

	protected final String category;

	public AdditionalFieldAgent(String category)
	{
		this.category = category;
	}

	protected Object getConfig(String key)
	{
		Object value = AdditionalFieldUtil.getConfig(category, key);
		// JSONObject.NULL becomes null, so an explicit null in the configuration fails the
		// instanceof checks below just as a missing key does.
		return value == JSONObject.NULL ? null : value;
	}

	public JSONArray getSupportedFieldTypes(EntityBeanObject fieldBean, String context)
	{
		Object byContext = getConfig("field_types_for");
		// The context's own list is used only when field_types_for holds an array under that
		// context; otherwise the general field_types list applies.
		if (context != null && byContext instanceof JSONObject && ((JSONObject) byContext).optJSONArray(context) != null) {
			return ((JSONObject) byContext).getJSONArray(context);
		}
		Object types = getConfig("field_types");
		return types instanceof JSONArray ? (JSONArray) types : null;
	}

	/** Limits a count of fields to the field types this category supports (in the input's context "for"). */
	public Criteria getCriteriaForFieldTypeUsage(JSONObject input)
	{
		JSONArray types = getSupportedFieldTypes(null, input.has("for") ? input.getString("for") : null);
		if (types == null) {
			// When no types are configured the method returns null, so no criterion is added.
			return null;
		}
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < types.length(); i++) {
			// Keeps the part before the bar: "text|255" becomes "text", and an entry without a bar
			// stays whole.
			names.add(types.getString(i).split("\\|")[0]);
		}
		return new Criteria(Column.getColumn("ColumnAliases", "FIELD_TYPE"), names.toArray(), QueryConstants.IN);
	}

	/** The most additional fields of the category: max_fields, else the category configuration's max_fields. */
	public int getMaxFieldCount(EntityBeanObject categoryConfig, Long moduleId)
	{
		Object max = getConfig("max_fields");
		if (max instanceof Number) {
			return ((Number) max).intValue();
		}
		// With no number configured, the category bean's max_fields is used, and 0 when there is
		// no bean or no such setting.
		return categoryConfig == null ? 0 : categoryConfig.optInt("max_fields", 0);
	}

	public JSONArray getEntitiesToRefer(EntityBeanObject fieldBean, String context)
	{
		Object entities = getConfig("entities_to_refer");
		return entities instanceof JSONArray ? (JSONArray) entities : null;
	}

	public boolean isReportEntryNeededForReferEntityField(Long reportModuleId, CustomModuleConstants.CustomFieldType fieldType)
	{
		Object needed = getConfig("report_entry_for_refer_fields");
		// The result is true unless the setting is the Boolean false; a missing or non-Boolean
		// value counts as true.
		return !(needed instanceof Boolean) || (Boolean) needed;
	}

	/** The most options a field of the type may have: the configured limit that the type's max_options constraint names. */
	public int getMaxOptionsAllowedLimit(CustomModuleConstants.CustomFieldType fieldType)
	{
		Map<String, String> constraints = fieldType == null ? null : fieldType.getConstraints();
		String limit = constraints == null ? null : constraints.get("max_options");
		// A placeholder constraint is looked up as a configuration key, and a literal constraint
		// is used as it is. A type with no constraints or no max_options gives null.
		Object max = PlaceHolderUtil.isPlaceholder(limit) ? getConfig(PlaceHolderUtil.getPlaceholderVariable(limit)) : limit;
		// No limit gives Integer.MAX_VALUE; a non-numeric value throws NumberFormatException.
		return max == null ? Integer.MAX_VALUE : Integer.parseInt(max.toString());
	}
}
