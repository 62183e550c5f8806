/*
 * Wraps a module's metadata JSON and reads its details from it, falling back to the inherited name
 * and plural name where keys are absent. Parent and child links are resolved through SDModuleUtil.
 * The enabled features are merged once from the metadata's features object and the database, then
 * cached for the object's life.
 */
package com.calvodex.servicedesk.v3api.entity;

import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.utils.SDConfigurationUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

/**
 * A module of the product (an /api/v3 entity with its module details): display names, category, status,
 * parent module, custom module type and the features enabled on it. Built from the entity metadata file or
 * from the module's EntityDefinition row (see SDModuleUtil).
 */
public class SDModule extends Entity
{
	private static final Logger logger = Logger.getLogger(SDModule.class.getName());
	/**
	 * Kept here as well as passed to Entity, so every getter below reads the same JSON.
	 */
	private final JSONObject meta;
	/**
	 * Null until first requested; getFeatureMap fills it under the object's lock.
	 */
	private Map<String, SDFeature> featureMap;

	public SDModule(String name, JSONObject meta)
	{
		super(name, meta);
		this.meta = meta;
	}

	/** Served through /api/v3 like the entities of the metadata file: its EntityDefinition row names a handler. */
	public boolean isServed()
	{
		return meta.has("handler");
	}

	public String getApiPluralName()
	{
		return meta.optString("api_plural_name", getPluralName());
	}

	public String getDisplayValue()
	{
		return meta.optString("display_name", getName());
	}

	public String getDisplayPluralName()
	{
		// Falls back in a chain: display_plural_name, then display_name, then the name.
		return meta.optString("display_plural_name", getDisplayValue());
	}

	public Long getCategoryId()
	{
		return meta.has("category_id") ? meta.getLong("category_id") : null;
	}

	public String getCategoryName()
	{
		return meta.optString("category_name", null);
	}

	public String getParentEntityName()
	{
		return meta.optString("parent", null);
	}

	/** The parent module, also when it is a module defined at run time. */
	@Override
	public Entity getParentEntity()
	{
		String parent = getParentEntityName();
		if (parent == null) {
			return null;
		}
		SDModule module = SDModuleUtil.getModuleDetails(parent);
		// A module known to SDModuleUtil wins; otherwise the entity of that name is looked up.
		return module != null ? module : Entity.getByName(parent);
	}

	public Set<SDModule> getChildEntities()
	{
		Set<SDModule> children = new LinkedHashSet<SDModule>();
		// Scans every module, so the cost grows with the module count; the result's order follows
		// that list.
		for (SDModule module : SDModuleUtil.getAllModuleListByPredicate(m -> getName().equals(m.getParentEntityName()))) {
			children.add(module);
		}
		return children;
	}

	public Long getIcon()
	{
		return meta.has("icon") ? meta.getLong("icon") : null;
	}

	/** The custom module type (entity_type), or null for a module that is not a custom one. */
	public CustomModuleConstants.CustomEntityType getCustomEntityType()
	{
		String type = meta.optString("entity_type", null);
		// The stored value is upper-cased to match the constant, and an unknown value makes
		// valueOf throw IllegalArgumentException.
		return type == null ? null : CustomModuleConstants.CustomEntityType.valueOf(type.toUpperCase());
	}

	public boolean isCustomModule()
	{
		return "custom_module".equals(getCategoryName());
	}

	public Long getStatusId()
	{
		return meta.has("status_id") ? meta.getLong("status_id") : null;
	}

	/** Modules without a status (built in ones) are always active; others when published. */
	public boolean isActive()
	{
		String status = meta.optString("status", null);
		// Example: no status gives true, "published" gives true and "draft" gives false.
		return status == null || "published".equals(status);
	}

	public boolean isDraft()
	{
		return "draft".equals(meta.optString("status", null));
	}

	public Long getCreatedBy()
	{
		return meta.has("created_by") ? meta.getLong("created_by") : null;
	}

	public String getModulePermission()
	{
		return meta.optString("module_permission", null);
	}

	public boolean isDefault()
	{
		// False when is_default is absent.
		return meta.optBoolean("is_default");
	}

	public Long getHelpdeskId()
	{
		return meta.has("helpdesk_id") ? meta.getLong("helpdesk_id") : null;
	}

	/** Features enabled on the module by name: those of the metadata file and those mapped in the database. */
	public synchronized Map<String, SDFeature> getFeatureMap()
	{
		if (featureMap == null) {
			Map<String, SDFeature> map = new LinkedHashMap<String, SDFeature>();
			JSONObject features = meta.optJSONObject("features");
			if (features != null) {
				for (String feature : features.keySet()) {
					// A feature given without a configuration object gets null configurations.
					map.put(feature, new SDFeature(feature, features.optJSONObject(feature)));
				}
			}
			if (getId() != null) {
				try {
					// Loaded after the metadata entries, so a database feature with the same name
					// replaces the one from the file; a module without an id uses only the file.
					map.putAll(SDConfigurationUtil.getEntityFeatureMap(getId(), getCategoryId(), getHelpdeskId()));
				}
				catch (Exception e) {
					// A failed load still caches the metadata-only map, and it is not loaded again
					// for this object.
					logger.log(Level.SEVERE, "Cannot load features of module " + getName(), e);
				}
			}
			featureMap = map;
		}
		return featureMap;
	}

	public boolean isFeatureEnabled(String featureName)
	{
		// Exact, case-sensitive key match on the stored feature name.
		return getFeatureMap().containsKey(featureName);
	}
}
