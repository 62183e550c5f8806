/*
 * Reads and updates custom module metadata through single-table DataAccessUtil lookups, which
 * return null or an empty collection when nothing matches. Category and status lookups translate
 * between names and ids in both directions. Field lookups go from EntityFieldMapping rows to
 * module ids, or from a module to its fields' API names through ColumnAliases. The licence and
 * feature checks delegate to ServiceDeskUtil and SDModuleUtil. moveToESM writes EntityDefinition
 * and only then resets the module through SDModuleUtil.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.DynamicMetaDataUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;

/**
 * Custom module helpers: module categories (EntityCategories), module statuses (EntityStatusDefinition),
 * the modules a field belongs to (EntityFieldMapping) and the tables of a module being created.
 */
public class CustomModuleUtil
{
	private static final Logger logger = Logger.getLogger(CustomModuleUtil.class.getName());

	/** Custom modules are a licensed module of the product. */
	public static boolean isCustomModuleEnabled()
	{
		return ServiceDeskUtil.getInstance().isModuleEnabled("Custom_Modules");
	}

	/** Business rules and custom triggers apply to a module that has the pre or post hook feature. */
	public static boolean isCustomModuleAutomationsEnabled(String moduleName) throws Exception
	{
		SDModule module = SDModuleUtil.getModuleDetails(moduleName);
		// Feature names are the enum constants lowercased, so PRE_HOOK is looked up as "pre_hook".
		// Either hook alone is enough, and an unknown module gives false.
		return module != null && (module.isFeatureEnabled(SDFeatureEnum.PRE_HOOK.name().toLowerCase()) || module.isFeatureEnabled(SDFeatureEnum.POST_HOOK.name().toLowerCase()));
	}

	/** Whether any custom module is published (the header warns when the licence no longer covers it). */
	public static boolean checkForActiveCustomModuleInStandardLicense() throws Exception
	{
		return !SDModuleUtil.getAllModuleListByPredicate(m -> m.isCustomModule() && m.isActive()).isEmpty();
	}

	public static Long getCategoryId(String categoryName) throws Exception
	{
		DataObject dobj = DataAccessUtil.getInstance().get("EntityCategories", new Criteria(Column.getColumn("EntityCategories", "NAME"), categoryName, QueryConstants.EQUAL));
		// Gives null when no category has that name; if several rows match, only the first row's
		// id is returned.
		return dobj.isEmpty() ? null : dobj.getFirstRow("EntityCategories").getLong("CATEGORY_ID");
	}

	public static String getCategoryName(Long categoryId) throws Exception
	{
		DataObject dobj = DataAccessUtil.getInstance().get("EntityCategories", new Criteria(Column.getColumn("EntityCategories", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL));
		return dobj.isEmpty() ? null : dobj.getFirstRow("EntityCategories").getString("NAME");
	}

	public static Long getStatusId(String statusName) throws Exception
	{
		DataObject dobj = DataAccessUtil.getInstance().get("EntityStatusDefinition", new Criteria(Column.getColumn("EntityStatusDefinition", "INTERNAL_NAME"), statusName, QueryConstants.EQUAL));
		// Status lookups match on INTERNAL_NAME, and getStatusName returns that same column, so
		// the two methods are inverses.
		return dobj.isEmpty() ? null : dobj.getFirstRow("EntityStatusDefinition").getLong("STATUS_ID");
	}

	public static String getStatusName(Long statusId) throws Exception
	{
		DataObject dobj = DataAccessUtil.getInstance().get("EntityStatusDefinition", new Criteria(Column.getColumn("EntityStatusDefinition", "STATUS_ID"), statusId, QueryConstants.EQUAL));
		return dobj.isEmpty() ? null : dobj.getFirstRow("EntityStatusDefinition").getString("INTERNAL_NAME");
	}

	/** The modules the field is mapped to. */
	public static List<Long> getEntitiesForField(Long fieldId) throws Exception
	{
		List<Long> entities = new ArrayList<Long>();
		DataObject dobj = DataAccessUtil.getInstance().get("EntityFieldMapping", new Criteria(Column.getColumn("EntityFieldMapping", "FIELD_ID"), fieldId, QueryConstants.EQUAL));
		// A field mapped several times to the same module yields that module once. The list keeps
		// the order in which rows were read, and getEntityIDForField takes its first entry.
		for (Iterator it = dobj.getRows("EntityFieldMapping"); it.hasNext();) {
			Long entityId = ((Row) it.next()).getLong("ENTITY_ID");
			if (!entities.contains(entityId)) {
				entities.add(entityId);
			}
		}
		return entities;
	}

	/** The module the field belongs to (the first it is mapped to), or null. */
	public static Long getEntityIDForField(Long fieldId) throws Exception
	{
		List<Long> entities = getEntitiesForField(fieldId);
		return entities.isEmpty() ? null : entities.get(0);
	}

	/** The modules whose reports may show the field: the modules it is mapped to. */
	public static List<Long> getReportModulesForField(long fieldId) throws Exception
	{
		return getEntitiesForField(fieldId);
	}

	/** Field id to field API name of the fields mapped to the module. */
	public static BidiMap<Long, String> getFieldIdNameMap(Long entityId) throws Exception
	{
		BidiMap<Long, String> map = new DualHashBidiMap<Long, String>();
		DataObject mappings = DataAccessUtil.getInstance().get("EntityFieldMapping", new Criteria(Column.getColumn("EntityFieldMapping", "ENTITY_ID"), entityId, QueryConstants.EQUAL));
		List<Long> fieldIds = new ArrayList<Long>();
		for (Iterator it = mappings.getRows("EntityFieldMapping"); it.hasNext();) {
			fieldIds.add(((Row) it.next()).getLong("FIELD_ID"));
		}
		// Returning here avoids running an IN query with an empty list of ids.
		if (fieldIds.isEmpty()) {
			return map;
		}
		DataObject fields = DataAccessUtil.getInstance().get("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), fieldIds.toArray(), QueryConstants.IN));
		for (Iterator it = fields.getRows("ColumnAliases"); it.hasNext();) {
			Row row = (Row) it.next();
			// The map is bidirectional, so two fields with the same API name cannot both stay: the
			// later put drops the earlier field's entry.
			map.put(row.getLong("COLUMNALIASESID"), row.getString("API_NAME"));
		}
		return map;
	}

	/** Table name of a module: "my_module" gives "MyModule". */
	public static String toCamelCase(String name)
	{
		StringBuilder sb = new StringBuilder();
		// Runs of underscores and whitespace split the name, empty parts from leading separators
		// are skipped, and only each part's first letter is raised. So "my_module" becomes
		// "MyModule", "__a  b" becomes "AB", and an empty name gives an empty string.
		for (String part : name.split("[_\\s]+")) {
			if (!part.isEmpty()) {
				sb.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
			}
		}
		return sb.toString();
	}

	/** Drops the tables that this request created for a module whose add or edit then failed. */
	public static void dropDynamicTables()
	{
		for (String table : DynamicMetaDataUtil.takeCreatedTables()) {
			// Each table is dropped on its own, so one failing drop is logged and the rest are
			// still tried.
			try {
				DynamicMetaDataUtil.dropTable(table);
			}
			catch (Exception e) {
				logger.log(Level.SEVERE, "Cannot drop table " + table, e);
			}
		}
	}

	/** Moves a module of the IT helpdesk to every helpdesk (enterprise service management): it loses its helpdesk. */
	public static void moveToESM(SDModule module, APIRequest apiRequest) throws Exception
	{
		DataObject dobj = DataAccessUtil.getInstance().get("EntityDefinition", new Criteria(Column.getColumn("EntityDefinition", "ENTITY_ID"), module.getId(), QueryConstants.EQUAL));
		// Without a definition row there is nothing to update, so the call stops with an exception
		// naming the module.
		if (dobj.isEmpty()) {
			throw new IllegalArgumentException("No module definition for " + module.getName());
		}
		Row row = dobj.getFirstRow("EntityDefinition");
		// A null HELPDESKID detaches the module from its single helpdesk.
		row.set("HELPDESKID", null);
		dobj.updateRow(row);
		DataAccessUtil.getInstance().update(dobj);
		logger.log(Level.INFO, "Module {0} moved to ESM by user {1}", new Object[]{module.getName(), apiRequest.userId});
		// The reset runs only after the update is saved, so whatever SDModuleUtil reloads for this
		// module already sees the cleared helpdesk.
		SDModuleUtil.resetSDModule(module.getName());
	}
}
