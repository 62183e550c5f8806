/*
 * Lists module features with an i18n display key and an internal flag, and finds which features
 * enabled on a module mention a given field in their configuration. getFeatureWithFieldUsage walks
 * the module's feature map and searches each configuration with the recursive usesField. It then
 * maps every matching feature key onto the constants by name, ignoring case.
 */
package com.calvodex.servicedesk.utils;

import com.calvodex.servicedesk.v3api.entity.SDFeature;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import java.util.EnumSet;
import java.util.Map;
import java.util.Optional;
import org.json.JSONObject;

/**
 * The features a module can have enabled; the feature name stored in the database is the lower-cased
 * constant name. Internal features are not shown in the module's history.
 */
public enum SDFeatureEnum
{
	UDF("sdp.feature.udf", true),
	LUCENE("sdp.feature.lucene", true),
	CUSTOM_FUNCTION("sdp.feature.custom_function", false),
	PRE_HOOK("sdp.feature.pre_hook", false),
	POST_HOOK("sdp.feature.post_hook", false),
	PRE_RULE("sdp.feature.pre_rule", false),
	POST_RULE("sdp.feature.post_rule", false),
	FLOW_BUILDER("sdp.feature.flow_builder", false),
	SIMPLE_TIMERS("sdp.feature.simple_timers", false),
	TIMER_ACTION("sdp.feature.timer_action", false),
	TIMER_ACTION_PRE_RULE("sdp.feature.timer_action_pre_rule", false),
	TIMER_ACTION_POST_RULE("sdp.feature.timer_action_post_rule", false);

	private final String displayName;
	private final boolean internal;

	SDFeatureEnum(String displayName, boolean internal)
	{
		this.displayName = displayName;
		this.internal = internal;
	}

	/** The i18n key of the feature's name. */
	public String getDisplayName()
	{
		return displayName;
	}

	public boolean isInternal()
	{
		return internal;
	}

	/**
	 * The features enabled on the module whose configuration names the field (as a value anywhere in it);
	 * empty when none does.
	 */
	public static Optional<EnumSet<SDFeatureEnum>> getFeatureWithFieldUsage(String fieldName, SDModule module)
	{
		// EnumSet keeps the result in declaration order and holds each constant once, even when
		// two map keys differ only in case.
		EnumSet<SDFeatureEnum> used = EnumSet.noneOf(SDFeatureEnum.class);
		for (Map.Entry<String, SDFeature> entry : module.getFeatureMap().entrySet()) {
			JSONObject config = entry.getValue().getConfigurations();
			// A feature with no configuration cannot use the field and is skipped; keys that match
			// no constant add nothing.
			if (config != null && usesField(config, fieldName)) {
				for (SDFeatureEnum feature : values()) {
					if (feature.name().equalsIgnoreCase(entry.getKey())) {
						used.add(feature);
					}
				}
			}
		}
		return used.isEmpty() ? Optional.empty() : Optional.of(used);
	}

	/**
	 * Searches values only, never keys: objects and arrays are walked depth first and stop at the
	 * first hit, and any other value is compared by its string form, so a numeric 5 matches "5".
	 * Example: {"actions":[{"field":"udf_char1"}]} with udf_char1 returns true.
	 */
	private static boolean usesField(Object value, String fieldName)
	{
		if (value instanceof JSONObject) {
			JSONObject json = (JSONObject) value;
			for (String key : json.keySet()) {
				if (usesField(json.get(key), fieldName)) {
					return true;
				}
			}
			return false;
		}
		if (value instanceof org.json.JSONArray) {
			for (Object item : (org.json.JSONArray) value) {
				if (usesField(item, fieldName)) {
					return true;
				}
			}
			return false;
		}
		return fieldName.equals(String.valueOf(value));
	}
}
