/*
 * Resolves module ids and names to SDModule objects from two sources. One source is modules built
 * from EntityDefinition rows, cached under one key tied to their tables; the other is the SDModule
 * entities in the current portal's metadata holder. getAllModules merges the two on every call,
 * and every lookup, parent walk and filtered listing goes through it. resetSDModule drops the
 * cached rows so the next call reloads them, while the FromDB readers query EntityDefinition
 * directly. The last helpers build parts of a new module's definition: operation JSON, and field
 * rows added to a caller's data object.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityMetaDataHolder;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Looks up the product's modules. A module is an SDModule from the entity metadata file, or one defined at
 * run time by its EntityDefinition row (custom modules, CI types, product types); the rows are read once and
 * kept until a module is reset or their tables change.
 */
public class SDModuleUtil
{
	private static final Logger logger = Logger.getLogger(SDModuleUtil.class.getName());
	/**
	 * One cache entry holds every database-defined module, and resetSDModule removes it.
	 */
	private static final String CACHE_KEY = "SD_MODULES";
	/**
	 * All six tables feed loadModulesFromDB, which is why the entry is registered against each of
	 * them.
	 */
	private static final List<String> MODULE_TABLES = Arrays.asList("EntityDefinition", "EntityCategories", "EntityStatusDefinition", "EntityCategoryConfig", "EntityFieldMapping", "ColumnAliases");

	private static Map<Long, SDModule> getAllModules()
	{
		// The cached map is shared between callers and is never modified here; only the copy below
		// is extended.
		Map<Long, SDModule> loaded = (Map<Long, SDModule>) CacheUtil.getFromCache(CACHE_KEY);
		if (loaded == null) {
			try {
				loaded = loadModulesFromDB();
			}
			catch (Exception e) {
				// A failed read is not cached, so the next call tries the database again.
				throw new IllegalStateException("Cannot read the module definitions", e);
			}
			CacheUtil.addToCache(CACHE_KEY, loaded, MODULE_TABLES);
		}
		// Database modules come first, in row order. A metadata module is added only when its id
		// is not already taken, so a database row wins over a metadata module with the same id.
		// The merge repeats on every call because the metadata holder depends on the current
		// portal.
		Map<Long, SDModule> all = new LinkedHashMap<Long, SDModule>(loaded);
		for (Map.Entry<Long, Entity> entry : EntityMetaDataHolder.getHolderForPortal(APIFrameworkUtil.getCurrentPortal()).entityIdMap.entrySet()) {
			if (entry.getValue() instanceof SDModule && !all.containsKey(entry.getKey())) {
				all.put(entry.getKey(), (SDModule) entry.getValue());
			}
		}
		return all;
	}

	private static Map<Long, SDModule> loadModulesFromDB() throws Exception
	{
		Map<Long, String> categories = new HashMap<Long, String>();
		DataObject catDO = DataAccessUtil.getInstance().get("EntityCategories", (Criteria) null);
		for (Iterator it = catDO.getRows("EntityCategories"); it.hasNext();) {
			Row row = (Row) it.next();
			categories.put(row.getLong("CATEGORY_ID"), row.getString("NAME"));
		}
		Map<Long, String> statuses = new HashMap<Long, String>();
		DataObject statusDO = DataAccessUtil.getInstance().get("EntityStatusDefinition", (Criteria) null);
		for (Iterator it = statusDO.getRows("EntityStatusDefinition"); it.hasNext();) {
			Row row = (Row) it.next();
			statuses.put(row.getLong("STATUS_ID"), row.getString("INTERNAL_NAME"));
		}
		DataObject dobj = DataAccessUtil.getInstance().get("EntityDefinition", (Criteria) null);
		Map<Long, String> names = new HashMap<Long, String>();
		List<Row> rows = new ArrayList<Row>();
		// This first pass collects every API name by id, so a parent is found whatever order the
		// rows arrive in.
		for (Iterator it = dobj.getRows("EntityDefinition"); it.hasNext();) {
			Row row = (Row) it.next();
			rows.add(row);
			names.put(row.getLong("ENTITY_ID"), row.getString("API_NAME"));
		}
		Map<Long, SDModule> modules = new LinkedHashMap<Long, SDModule>();
		for (Row row : rows) {
			JSONObject meta = new JSONObject();
			meta.put("id", row.getLong("ENTITY_ID"));
			meta.put("plural_name", row.getString("API_PLURAL_NAME"));
			meta.put("api_plural_name", row.getString("API_PLURAL_NAME"));
			meta.put("path", "/" + row.getString("API_PLURAL_NAME"));
			meta.put("display_name", row.getString("DISPLAY_NAME"));
			meta.put("display_plural_name", row.getString("DISPLAY_PLURAL_NAME"));
			meta.put("category_id", row.getLong("CATEGORY_ID"));
			// A null value makes JSONObject.put drop the key, so a module without a category,
			// status or parent has no such key rather than a null one.
			meta.put("category_name", categories.get(row.getLong("CATEGORY_ID")));
			meta.put("status_id", row.getLong("STATUS_ID"));
			meta.put("status", statuses.get(row.getLong("STATUS_ID")));
			meta.put("helpdesk_id", row.getLong("HELPDESKID"));
			// parent holds the parent's API name, not its id; the parent walks below look parents
			// up by that name.
			meta.put("parent", names.get(row.getLong("PARENT_ENTITY_ID")));
			meta.put("icon", row.getLong("ICON_ID"));
			meta.put("entity_type", row.getString("ENTITY_TYPE"));
			// Only a stored true counts; null gives false.
			meta.put("is_default", Boolean.TRUE.equals(row.get("IS_DEFAULT")));
			meta.put("created_by", row.getLong("CREATED_BY"));
			meta.put("module_permission", row.getString("MODULE_PERMISSION"));
			meta.put("primary_field", row.getString("PRIMARY_FIELD"));
			meta.put("table", row.getString("TABLE_NAME"));
			meta.put("history_table", row.getString("HISTORY_TABLE"));
			meta.put("dynamic", true);
			// Only rows that name a handler get the table fallback, the handler class and the
			// fields.
			if (row.getString("HANDLER") != null) {
				addServedMetaData(meta, row, names);
			}
			modules.put(row.getLong("ENTITY_ID"), new SDModule(row.getString("API_NAME"), meta));
		}
		return modules;
	}

	/**
	 * A module whose row names its handler (a custom module) is served through /api/v3: its table (the category
	 * configuration's current table), history tables, handler class and the fields mapped to it in ColumnAliases.
	 */
	private static void addServedMetaData(JSONObject meta, Row row, Map<Long, String> names) throws Exception
	{
		Long id = row.getLong("ENTITY_ID");
		DataObject config = DataAccessUtil.getInstance().get("EntityCategoryConfig", new Criteria(Column.getColumn("EntityCategoryConfig", "ENTITY_ID"), id, QueryConstants.EQUAL));
		// CURRENT_TABLE is used only when the row names no table; isNull sees the missing key that
		// a null TABLE_NAME left behind.
		if (meta.isNull("table") && config.containsTable("EntityCategoryConfig")) {
			meta.put("table", config.getFirstValue("EntityCategoryConfig", "CURRENT_TABLE"));
		}
		meta.put("history_diff_table", row.getString("HISTORY_DIFF_TABLE"));
		meta.put("history_fkcolumn", row.getString("HISTORY_FKCOLUMN"));
		String handler = row.getString("HANDLER");
		// A handler without a dot is taken as a simple class name in the default package, so
		// CustomModuleHandler becomes com.calvodex.sdpod.v3api.handlerimpl.CustomModuleHandler; a
		// dotted name is used as it is.
		meta.put("handler", handler.contains(".") ? handler : "com.calvodex.sdpod.v3api.handlerimpl." + handler);
		DataObject mappings = DataAccessUtil.getInstance().get("EntityFieldMapping", new Criteria(Column.getColumn("EntityFieldMapping", "ENTITY_ID"), id, QueryConstants.EQUAL));
		List<Object> fieldIds = new ArrayList<Object>();
		// The iterator is null when the result has no such table, and the loop condition then
		// stops at once.
		for (Iterator it = mappings.containsTable("EntityFieldMapping") ? mappings.getRows("EntityFieldMapping") : null; it != null && it.hasNext();) {
			fieldIds.add(((Row) it.next()).get("FIELD_ID"));
		}
		JSONObject fields = new JSONObject();
		// ColumnAliases is queried only when at least one field id is mapped, so an IN with no
		// values is never built; a module without mappings gets an empty fields object.
		DataObject aliases = fieldIds.isEmpty() ? null : DataAccessUtil.getInstance().get("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), fieldIds.toArray(), QueryConstants.IN));
		for (Iterator it = aliases != null && aliases.containsTable("ColumnAliases") ? aliases.getRows("ColumnAliases") : null; it != null && it.hasNext();) {
			Row alias = (Row) it.next();
			Long refId = alias.getLong("REFERENCE_ENTITY_ID");
			JSONObject field = new JSONObject().put("column", alias.getString("COLUMNNAME")).put("table", alias.getString("TABLENAME"))
					.put("nullable", !Boolean.TRUE.equals(alias.get("IS_MANDATORY"))).put("unique", Boolean.TRUE.equals(alias.get("IS_UNIQUE")));
			// A field with a reference id is typed refered_field and names the referenced module
			// by API name; when that module has no EntityDefinition row, the ref_entity key is
			// dropped.
			field.put("type", refId != null ? "refered_field" : alias.getString("FIELD_TYPE"));
			field.put("ref_entity", refId != null ? names.get(refId) : null);
			fields.put(alias.getString("API_NAME"), field);
			if (Boolean.TRUE.equals(alias.get("IDENTIFIER"))) {
				// When several fields are flagged, the last one read becomes the identifier.
				meta.put("identifier", alias.getString("API_NAME"));
			}
		}
		meta.put("fields", fields);
	}

	public static SDModule getModuleDetails(Long moduleId)
	{
		return moduleId == null ? null : getAllModules().get(moduleId);
	}

	public static SDModule getModuleDetails(String moduleName)
	{
		// A linear search in merge order, so a database module is found before a metadata module
		// with the same name; no match gives null.
		for (SDModule module : getAllModules().values()) {
			if (module.getName().equals(moduleName)) {
				return module;
			}
		}
		return null;
	}

	public static Long getEntityID(String moduleName)
	{
		SDModule module = getModuleDetails(moduleName);
		if (module != null) {
			return module.getId();
		}
		// When no module has the name, Entity.getByName is asked instead; getEntityName below does
		// the same by id.
		Entity entity = Entity.getByName(moduleName);
		return entity != null ? entity.getId() : null;
	}

	public static String getEntityName(Long moduleId)
	{
		SDModule module = getModuleDetails(moduleId);
		if (module != null) {
			return module.getName();
		}
		Entity entity = Entity.getById(moduleId);
		return entity != null ? entity.getName() : null;
	}

	public static List<SDModule> getAllModuleListByPredicate(Predicate<SDModule> predicate)
	{
		List<SDModule> list = new ArrayList<SDModule>();
		for (SDModule module : getAllModules().values()) {
			if (predicate.test(module)) {
				list.add(module);
			}
		}
		return list;
	}

	public static SDModule getParentModule(Long moduleId)
	{
		SDModule module = getModuleDetails(moduleId);
		// The parent is looked up by name, so a parent that is not a module gives null.
		return module == null || module.getParentEntityName() == null ? null : getModuleDetails(module.getParentEntityName());
	}

	/** The ancestors' ids, the root module first. */
	public static ArrayList<Long> getParentModules(Long moduleId)
	{
		ArrayList<Long> parents = new ArrayList<Long>();
		// Each ancestor is inserted at the front: when C's parent is B and B's parent is A, the
		// result is [A, B]. A module without a parent, or an unknown id, gives an empty list.
		for (SDModule parent = getParentModule(moduleId); parent != null; parent = getParentModule(parent.getId())) {
			parents.add(0, parent.getId());
		}
		return parents;
	}

	/** The ancestors, the root module first, and the module itself last. */
	public static List<SDModule> getAllParentDetails(Long moduleId)
	{
		List<SDModule> list = new ArrayList<SDModule>();
		for (Long id : getParentModules(moduleId)) {
			list.add(getModuleDetails(id));
		}
		// The module itself is always last; for an unknown id that element is null.
		list.add(getModuleDetails(moduleId));
		return list;
	}

	public static SDModule getRootModuleDetails(Long moduleId)
	{
		ArrayList<Long> parents = getParentModules(moduleId);
		// A module without ancestors is its own root.
		return getModuleDetails(parents.isEmpty() ? moduleId : parents.get(0));
	}

	/**
	 * The ids of every descendant module, each parent before its children, and of the other modules of the module's name
	 * (the CI types of one entity), whose children are the module's own: a parent is named by its name.
	 */
	public static ArrayList<Long> getChildModules(Long moduleId)
	{
		ArrayList<Long> children = new ArrayList<Long>();
		String name = getEntityName(moduleId);
		if (name == null) {
			return children;
		}
		// Selects the modules whose parent is this module's name, and the other modules that share
		// its name; the module itself is excluded by id.
		for (SDModule child : getAllModuleListByPredicate(m -> !moduleId.equals(m.getId()) && (name.equals(m.getParentEntityName()) || name.equals(m.getName())))) {
			children.add(child.getId());
			// Only children with another name are expanded, because a same-named module's children
			// are already this module's own. Example: when A has children B and C, and C has child
			// D, the result is [B, C, D].
			if (!name.equals(child.getName())) {
				children.addAll(getChildModules(child.getId()));
			}
		}
		return children;
	}

	public static List<SDModule> getFeatureEnabledModules(String featureName)
	{
		return getAllModuleListByPredicate(m -> m.isFeatureEnabled(featureName));
	}

	/** Custom modules shown as a tab of their own; onlyActive leaves out those not published. */
	public static List<SDModule> getWebTabCustomModules(boolean onlyActive)
	{
		return getAllModuleListByPredicate(m -> m.getCustomEntityType() == CustomModuleConstants.CustomEntityType.WEB_TAB && (!onlyActive || m.isActive()));
	}

	/** Configuration modules that the administrators added; onlyActive leaves out those not published. */
	public static List<SDModule> getCustomConfigurations(boolean onlyActive)
	{
		return getAllModuleListByPredicate(m -> m.getCustomEntityType() == CustomModuleConstants.CustomEntityType.CONFIGURATION && !m.isDefault() && (!onlyActive || m.isActive()));
	}

	/** Configuration modules that come with the product and can be customised. */
	public static List<SDModule> getDefaultCustomizableConfigurations()
	{
		return getAllModuleListByPredicate(m -> m.getCustomEntityType() == CustomModuleConstants.CustomEntityType.CONFIGURATION && m.isDefault());
	}

	/** Drops the modules read from the database so that the next look-up reads the changed rows. */
	public static void resetSDModule(String moduleName)
	{
		logger.log(Level.INFO, "Resetting module {0}", moduleName);
		// The whole entry is removed whatever module is named; the name is only logged, and the
		// next lookup reloads every module from the database.
		CacheManager.getCacheRepository().removeCachedData(CACHE_KEY);
	}

	/** The same reset for the module moved to every helpdesk (ESM); the modules are shared by all portals. */
	public static void resetSDModuleToESM(String moduleName)
	{
		resetSDModule(moduleName);
	}

	public static String getEntityNameFromDB(Long entityId) throws Exception
	{
		Row row = getEntityDefinitionRow(entityId);
		return row == null ? null : row.getString("API_NAME");
	}

	public static String getPrimaryFieldNameFromDB(Long entityId) throws Exception
	{
		Row row = getEntityDefinitionRow(entityId);
		return row == null ? null : row.getString("PRIMARY_FIELD");
	}

	public static String getEntityTypeFromDB(Long entityId) throws Exception
	{
		Row row = getEntityDefinitionRow(entityId);
		return row == null ? null : row.getString("ENTITY_TYPE");
	}

	/**
	 * Shared by the three FromDB readers. It reads the table directly rather than the module
	 * cache, so rows written since the last load are seen; no row gives null.
	 */
	private static Row getEntityDefinitionRow(Long entityId) throws Exception
	{
		DataObject dobj = DataAccessUtil.getInstance().get("EntityDefinition", new Criteria(Column.getColumn("EntityDefinition", "ENTITY_ID"), entityId, QueryConstants.EQUAL));
		return dobj.isEmpty() ? null : dobj.getFirstRow("EntityDefinition");
	}

	/** The module's default layout, or an empty object when it has none. */
	public static JSONObject getDefaultLayout(Entity layoutEntity, Long moduleId) throws Exception
	{
		Criteria crit = new Criteria(Column.getColumn("ModuleLayout", "MODULE_ID"), moduleId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("ModuleLayout", "IS_DEFAULT"), Boolean.TRUE, QueryConstants.EQUAL));
		DataObject dobj = DataAccessUtil.getInstance().get("ModuleLayout", crit);
		if (dobj.isEmpty()) {
			// No default layout row gives an empty object rather than null.
			return new JSONObject();
		}
		// When several rows are marked default, the first one returned is used; text that is not a
		// JSON object makes the parse throw.
		String layout = dobj.getFirstRow("ModuleLayout").getString("LAYOUT_JSON");
		return layout == null ? new JSONObject() : new JSONObject(layout);
	}

	/**
	 * One operation of a new module's entity definition: listOperation marks operations on the whole list
	 * (add, list, export) rather than on one record; params is the JSON array of its input parameters.
	 */
	public static JSONObject createOperation(String name, String method, boolean isDefault, boolean isActive, boolean listOperation, String params)
	{
		JSONObject operation = new JSONObject();
		operation.put("name", name);
		operation.put("method", method);
		operation.put("is_default", isDefault);
		operation.put("is_active", isActive);
		operation.put("is_list_operation", listOperation);
		if (params != null) {
			// params must be the text of a JSON array, such as []; a null leaves the key out, and
			// invalid text throws JSONException.
			operation.put("params", new JSONArray(params));
		}
		return operation;
	}

	/**
	 * Adds to the module's data object a field (ColumnAliases row on the module's table and column) and its
	 * mapping to the module (EntityFieldMapping).
	 */
	public static void addFieldAndMapping(DataObject dobj, String tableName, Object entityID, Long categoryId, boolean isIdentifier, String apiName, String displayKey, String columnName, String fieldType, String defaultValue, Long referenceEntityId, boolean isSystem, boolean isMandatory, boolean isUnique, boolean isEditable, boolean isSearchable, boolean isReadOnly, String uiType) throws Exception
	{
		// Nothing is written to the database here; the caller persists the data object holding
		// both rows.
		Row field = new Row("ColumnAliases");
		field.set("CATEGORY_ID", categoryId);
		field.set("TABLENAME", tableName);
		field.set("COLUMNNAME", columnName);
		field.set("API_NAME", apiName);
		field.set("ALIASNAME", displayKey);
		field.set("FIELD_TYPE", fieldType);
		field.set("DEFAULT_VALUE", defaultValue);
		field.set("REFERENCE_ENTITY_ID", referenceEntityId);
		field.set("IDENTIFIER", isIdentifier);
		// Fields added here are always marked as non-UDF.
		field.set("IS_UDF", Boolean.FALSE);
		field.set("IS_SYSTEM", isSystem);
		field.set("IS_MANDATORY", isMandatory);
		field.set("IS_UNIQUE", isUnique);
		field.set("IS_EDITABLE", isEditable);
		field.set("IS_SEARCHABLE", isSearchable);
		field.set("IS_READONLY", isReadOnly);
		field.set("UI_TYPE", uiType);
		dobj.addRow(field);
		Row mapping = new Row("EntityFieldMapping");
		mapping.set("ENTITY_ID", entityID);
		// The mapping refers to the new field through the COLUMNALIASESID value held by the field
		// row, which links the two rows within the same data object.
		mapping.set("FIELD_ID", field.get("COLUMNALIASESID"));
		mapping.set("ASSOCIATED", Boolean.TRUE);
		dobj.addRow(mapping);
	}
}
