/*
 * Writes administrators' audit entries as a history row plus one diff row per changed value.
 * Callers build a parameter map with getParamMapForAdminAudit. They then pass either two
 * DataObjects, whose column values getDataObjectDiffs compares, or a FieldDiff list from
 * getFieldDiffForNonEntities. getJsonForGlobalConfig builds the mapping for GlobalConfig, and
 * removeOldValuesForBooleanData trims on/off entries. populateAdminAuditHistory stores everything
 * in one DataObject, for the current helpdesk or for all helpdesks.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.FieldDiff;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The administrators' audit trail: one AdminAuditHistory row per change of a setting or configuration
 * (operation, module, record id, who, when, from where) and one AdminAuditHistoryDiff row per changed
 * column or field with its previous and current value. Data shared by all helpdesks is written for every
 * helpdesk (no HELPDESKID).
 */
public class AdminAuditHistoryUtil
{
	private static final Logger logger = Logger.getLogger(AdminAuditHistoryUtil.class.getName());
	private static final AdminAuditHistoryUtil INSTANCE = new AdminAuditHistoryUtil();

	public static AdminAuditHistoryUtil getInstance()
	{
		return INSTANCE;
	}

	/** The audit parameters: operation (add, edit, delete), module, record id and, when given, its name. */
	public static HashMap<String, Object> getParamMapForAdminAudit(String operation, String module, Long entityId, String entityName)
	{
		HashMap<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("operation", operation);
		paramMap.put("module", module);
		paramMap.put("entityId", entityId);
		// A null name is left out of the map, so the history COMMENT is then null.
		if (entityName != null) {
			paramMap.put("entityName", entityName);
		}
		return paramMap;
	}

	/**
	 * Writes one audit entry. newData is the added or changed data (a DataObject, or a list of FieldDiff
	 * already worked out), oldData the data before (for edits and deletes; paramMap "dataObject" also
	 * gives it). paramMap: operation, module, entityId, entityName, isCommonData.
	 */
	public void populateAdminAuditHistory(Object newData, DataObject oldData, Map paramMap) throws Exception
	{
		// An explicit oldData wins over the map's copy.
		if (oldData == null && paramMap.get("dataObject") instanceof DataObject) {
			oldData = (DataObject) paramMap.get("dataObject");
		}
		List<FieldDiff> diffs;
		if (newData instanceof List) {
			// The list is taken as FieldDiff without checks; any other non-null type must be a
			// DataObject, or the cast throws ClassCastException.
			diffs = (List<FieldDiff>) newData;
		}
		else {
			// A null newData also lands here, and every old value then becomes a diff with no new
			// value.
			diffs = getDataObjectDiffs(oldData, (DataObject) newData);
		}
		// An explicit operation wins; otherwise a null newData means delete, a null oldData means
		// add, and both present means edit.
		String operation = paramMap.get("operation") != null ? paramMap.get("operation").toString() : newData == null ? "delete" : oldData == null ? "add" : "edit";
		boolean common = Boolean.TRUE.equals(paramMap.get("isCommonData"));
		// Common data gets no helpdesk id, on the history row and on every diff row alike.
		Long helpdesk = common ? null : MDHThreadLocal.getHelpdesk();
		Row history = new Row("AdminAuditHistory");
		history.set("OPERATION", operation);
		history.set("ENTITY", paramMap.get("module"));
		// ENTITY and MODULE both hold the module name.
		history.set("MODULE", paramMap.get("module"));
		history.set("ENTITYID", paramMap.get("entityId"));
		history.set("COMMENT", paramMap.get("entityName"));
		history.set("OPERATIONOWNERID", MDHThreadLocal.getUserId());
		history.set("IPADDRESS", APIContext.getClientIP());
		history.set("USERAGENT", APIContext.getUserAgent());
		history.set("OPERATIONTIME", System.currentTimeMillis());
		history.set("HELPDESKID", helpdesk);
		DataObject dataObject = new WritableDataObject();
		dataObject.addRow(history);
		for (FieldDiff diff : diffs) {
			Row diffRow = new Row("AdminAuditHistoryDiff");
			// Each diff row is linked to the history row through its HISTORYID, and all rows go
			// into one DataObject so they are stored together.
			diffRow.set("HISTORYID", history.get("HISTORYID"));
			diffRow.set("COLUMNNAME", diff.getFieldOrColName());
			// Values are stored as text, but a null stays null rather than becoming the text
			// "null".
			diffRow.set("PREV_VALUE", diff.getOldValue() == null ? null : String.valueOf(diff.getOldValue()));
			diffRow.set("CURRENT_VALUE", diff.getNewValue() == null ? null : String.valueOf(diff.getNewValue()));
			diffRow.set("HELPDESKID", helpdesk);
			dataObject.addRow(diffRow);
		}
		// Common data goes through MDHSettings for every helpdesk; the rest is added for the
		// current one.
		if (common) {
			MDHSettings.getInstance().addAllHelpdeskData(dataObject);
		}
		else {
			DataAccessUtil.getInstance().add(dataObject);
		}
		logger.log(Level.FINE, "Audit {0} of {1} {2} with {3} changes", new Object[]{operation, paramMap.get("module"), paramMap.get("entityId"), diffs.size()});
	}

	/** Column by column differences of the rows of two data objects (a missing side counts as no value). */
	private static List<FieldDiff> getDataObjectDiffs(DataObject oldData, DataObject newData) throws Exception
	{
		Map<String, Object> oldValues = flatten(oldData);
		Map<String, Object> newValues = flatten(newData);
		List<FieldDiff> diffs = new ArrayList<FieldDiff>();
		for (Map.Entry<String, Object> entry : newValues.entrySet()) {
			// Values are compared as text, so 1 and "1" count as equal, and a column present only
			// in the new data is always a diff. Example: old NAME=a, SIZE=1 and new NAME=b,
			// SIZE="1" give one diff, NAME from a to b.
			if (!Objects.equals(String.valueOf(entry.getValue()), String.valueOf(oldValues.get(entry.getKey()))) || !oldValues.containsKey(entry.getKey())) {
				diffs.add(new FieldDiff(entry.getKey(), oldValues.get(entry.getKey()), entry.getValue()));
			}
		}
		// Columns that vanished are reported with a null new value.
		for (Map.Entry<String, Object> entry : oldValues.entrySet()) {
			if (!newValues.containsKey(entry.getKey())) {
				diffs.add(new FieldDiff(entry.getKey(), entry.getValue(), null));
			}
		}
		return diffs;
	}

	private static Map<String, Object> flatten(DataObject dataObject) throws Exception
	{
		Map<String, Object> values = new java.util.LinkedHashMap<String, Object>();
		if (dataObject == null) {
			return values;
		}
		// Keys are bare column names across all tables and rows: the first non-null value of a
		// name is kept and later ones are ignored. Null values are skipped, so a column set to
		// null looks removed.
		for (Object table : dataObject.getTableNames()) {
			for (Iterator it = dataObject.getRows(table.toString()); it.hasNext();) {
				Row row = (Row) it.next();
				for (Object column : row.getColumns()) {
					Object value = row.get(column.toString());
					if (value != null && !values.containsKey(column.toString())) {
						values.put(column.toString(), value);
					}
				}
			}
		}
		return values;
	}

	/**
	 * The mapping for getFieldDiffForNonEntities of GlobalConfig settings: fields maps an audit field name
	 * to [CATEGORY, PARAMETER] of its setting.
	 */
	public static JSONObject getJsonForGlobalConfig(JSONObject fields)
	{
		JSONArray entries = new JSONArray();
		for (String field : fields.keySet()) {
			// Each field needs an array of at least two items, category then parameter. Example:
			// {"mail_on": ["Mail", "Enabled"]} gives one entry matching CATEGORY Mail and
			// PARAMETER Enabled, whose PARAMVALUE is audited as mail_on.
			JSONArray setting = fields.getJSONArray(field);
			entries.put(new JSONObject().put("criteria", new JSONObject().put("CATEGORY", setting.get(0)).put("PARAMETER", setting.get(1)))
					.put("targets", new JSONObject().put("PARAMVALUE", field)));
		}
		return new JSONObject().put("GlobalConfig", entries);
	}

	/**
	 * The changed fields between two data objects of tables that are no API entity. mapping: table name to a
	 * list of {"criteria": {COLUMN: value} picking the row (none: the first row), "targets": {COLUMN: audit
	 * field name}}.
	 */
	public static ArrayList<FieldDiff> getFieldDiffForNonEntities(DataObject oldDo, DataObject newDo, JSONObject mapping) throws Exception
	{
		ArrayList<FieldDiff> diffs = new ArrayList<FieldDiff>();
		for (String table : mapping.keySet()) {
			JSONArray entries = mapping.getJSONArray(table);
			for (int i = 0; i < entries.length(); i++) {
				JSONObject entry = entries.getJSONObject(i);
				Criteria crit = null;
				JSONObject criteria = entry.optJSONObject("criteria");
				// Criteria columns are joined with AND; no criteria, or an empty object, leaves
				// crit null, and the table's first row is used.
				for (String column : criteria == null ? new java.util.HashSet<String>() : criteria.keySet()) {
					Criteria c = new Criteria(Column.getColumn(table, column), criteria.get(column), QueryConstants.EQUAL);
					crit = crit == null ? c : crit.and(c);
				}
				Row oldRow = findRow(oldDo, table, crit);
				Row newRow = findRow(newDo, table, crit);
				JSONObject targets = entry.getJSONObject("targets");
				for (String column : targets.keySet()) {
					// A missing row on either side counts as null values, so an added or removed
					// row reports every target column.
					Object oldValue = oldRow == null ? null : oldRow.get(column);
					Object newValue = newRow == null ? null : newRow.get(column);
					// Compared as text, with null kept apart from the text "null".
					if (!Objects.equals(oldValue == null ? null : oldValue.toString(), newValue == null ? null : newValue.toString())) {
						diffs.add(new FieldDiff(targets.getString(column), oldValue, newValue));
					}
				}
			}
		}
		return diffs;
	}

	private static Row findRow(DataObject dataObject, String table, Criteria crit) throws Exception
	{
		// No DataObject, or no such table in it, means no row.
		if (dataObject == null || !dataObject.containsTable(table)) {
			return null;
		}
		return crit == null ? dataObject.getFirstRow(table) : dataObject.getRow(table, crit);
	}

	/** For on/off settings the new value says all: the previous value is left out of the entry. */
	public static void removeOldValuesForBooleanData(ArrayList<FieldDiff> diffs)
	{
		for (int i = 0; i < diffs.size(); i++) {
			FieldDiff diff = diffs.get(i);
			Object value = diff.getNewValue();
			// Boolean values count, as does the text true or false in any case; the entry is
			// replaced in place, so the list order stays the same.
			if (value instanceof Boolean || "true".equalsIgnoreCase(String.valueOf(value)) || "false".equalsIgnoreCase(String.valueOf(value))) {
				diffs.set(i, new FieldDiff(diff.getFieldOrColName(), null, value));
			}
		}
	}
}
