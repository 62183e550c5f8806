/*
 * Answers the API for one entity from its table. handleAPICall makes the request current in
 * APIContext, then sends GET to getEntity or getList, named operations to handleOperation, and
 * writes to add, edit and delete; afterwards it restores the outer request. Reads gather the
 * entity row, its mapping rows and its link row into a DataObject, and convertToJSON turns that
 * into a bean; writes turn beans back into rows through toDBValue. Each written bean passes
 * through its validator, authorization, before-DB listeners, the database change, queued
 * sub-requests and history, all inside its own transaction. Several steps read the current request
 * from APIContext (the parent id of mapping rows, the history user), so handleAPICall or the
 * caller must have set it.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.api.validator.APIRequestValidator;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.entity.validator.DefaultEntityValidator;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EntityListenerUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.sdpod.v3api.utils.CMDBApiUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves an entity's rows from its table: get one, list (list_info), add, edit and delete, with validation by the
 * entity's validator, listeners told of each change, and history rows in the entity's history tables. Entity
 * handlers extend it and override the hooks.
 */
public class DefaultEntityHandler extends PreDefaultEntityHandler
{
	private static final Logger LOGGER = Logger.getLogger(DefaultEntityHandler.class.getName());
	/** Where a record's link to its copy or source (linked_instance, linked_entity) is kept, as the sync rules read it. */
	private static final String LINK_TABLE = "EntityInstanceAssociation";

	/**
	 * Takes the entity whose metadata (table, fields, history tables, validator) drives every
	 * query and write below.
	 */
	public DefaultEntityHandler(Entity entity) {
		super(entity);
	}

	/**
	 * The entity's base table; every query, row and history lookup of this handler starts from it.
	 */
	protected String getTableName() {
		return entity.getTableName();
	}

	/**
	 * The column of the identifier field in the base table, used for id criteria and for reading a
	 * new row's generated id after DataAccess.add.
	 */
	protected String getKeyColumn() {
		return entity.getIdentifierField().getColumnName();
	}

	/**
	 * Makes apiRequest the current request of APIContext for the call and puts the previous one
	 * back in finally, so a nested call (a sub-request run by runSubRequests) returns its parent's
	 * context intact. A named operation is checked before the operation type, so a GET with
	 * convenienceOperationName goes to handleOperation. Exceptions from the dispatch are not
	 * rethrown: an SDPAPIException goes to handleError, and any other is logged and added to er as
	 * a failure.
	 */
	public void handleAPICall(APIRequest apiRequest) throws Exception {
		APIRequest outer = APIContext.getAPIRequest();
		APIContext.setAPIRequest(apiRequest);
		try {
			// The licence check comes before any dispatch, so a disabled module fails every
			// operation, reads included, with 4002.
			if (!isApiAllowedForCurrentLicense(apiRequest)) {
				throw new SDPAPIException(4002);
			}
			if (apiRequest.convenienceOperationName != null) {
				apiRequest.result = handleOperation(apiRequest);
				apiRequest.er = apiRequest.result.er;
			} else if (apiRequest.operation == EntityOperation.GET) {
				// A path id reads one row; without one, the input's list_info drives a paged list
				// wrapped in an APIResult.
				apiRequest.result = apiRequest.entityId != null ? getEntity(apiRequest.entityId, apiRequest) : new APIResult(getList(apiRequest.inputData.getListInfo(), apiRequest));
				// callers inside the server read the outcome from the request's er
				apiRequest.er = apiRequest.result.er;
			} else if (apiRequest.operation == EntityOperation.ADD) {
				// Writes record their outcome in er themselves and set no result; finally gives
				// them one.
				add(apiRequest);
			} else if (apiRequest.operation == EntityOperation.UPDATE) {
				edit(apiRequest);
			} else if (apiRequest.operation == EntityOperation.DELETE) {
				delete(apiRequest);
			}
		} catch (SDPAPIException e) {
			handleError(apiRequest, e);
		} catch (Exception e) {
			// An unexpected exception is logged with its stack trace and reported like an API
			// failure, keyed by the path id (null for a list or an add).
			LOGGER.log(Level.SEVERE, "API call on " + entity.getName() + " failed", e);
			EntityMessages messages = new EntityMessages(apiRequest.entityId);
			messages.addFailure(e);
			apiRequest.er.addMessages(messages);
		} finally {
			// a failed read leaves no result, which callers (AssetReferEntityBCHandler) take for the failure; a write always has one
			if (apiRequest.result == null && apiRequest.operation != EntityOperation.GET) {
				apiRequest.result = new APIResult(apiRequest.er);
			}
			APIContext.setAPIRequest(outer);
		}
	}

	/**
	 * Wraps the exception in a message keyed by the path id; overriding this changes how every
	 * SDPAPIException caught by handleAPICall is reported.
	 */
	protected void handleError(APIRequest apiRequest, SDPAPIException exception) {
		EntityMessages messages = new EntityMessages(apiRequest.entityId);
		messages.addFailure(exception);
		apiRequest.er.addMessages(messages);
	}

	/** Open unless the metadata ties the entity to a module ("license") that the licence does not enable. */
	public boolean isApiAllowedForCurrentLicense(APIRequest apiRequest) {
		// A null module means the entity is open under every licence; a check that throws counts
		// as not enabled, so an error denies access rather than allowing it.
		String module = entity.getLicenseModule();
		try {
			return module == null || ServiceDeskUtil.getInstance().isModuleEnabled(module);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Licence check failed for " + module, e);
			return false;
		}
	}

	/**
	 * Named operations: "history" (the row's history), "allowed_values" (rows a reference field may take) and
	 * "metainfo" (the entity's fields).
	 */
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		if ("metainfo".equals(apiRequest.convenienceOperationName)) {
			JSONObject fields = new JSONObject();
			// Only non-internal fields are described; type is the FieldType name in lower case,
			// ref_entity is JSON null for plain fields, and mandatory is the opposite of nullable.
			for (Field f : entity.getFields()) {
				if (!f.isInternal()) {
					fields.put(f.getName(), new JSONObject().put("type", f.getFieldType().name().toLowerCase()).put("display_name", f.getDisplayValue())
							.put("ref_entity", f.getRefEntityName() == null ? JSONObject.NULL : f.getRefEntityName()).put("mandatory", !f.isNullable()));
					if (f.isUDFFieldHolder()) {
						// the additional fields the holder groups (none declared)
						fields.getJSONObject(f.getName()).put("fields", new JSONObject());
					}
					if ("id".equals(f.getName())) {
						// the record's own id is no field of its form
						fields.getJSONObject(f.getName()).put("form_field", false);
					}
				}
			}
			// answered under the operation's name, as callers read it (UserBeanValidator, AssetBCUtil)
			apiRequest.er = new EntityOrRelationshipResponse("metainfo");
			apiRequest.er.setData(new JSONObject().put("name", entity.getName()).put("plural_name", entity.getPluralName()).put("fields", fields));
			apiRequest.er.addMessages(new EntityMessages());
			return new APIResult(apiRequest.er);
		}
		// history needs a history table and allowed_values needs a reference field on the path;
		// without them, as with any other name, the call fails with 4007.
		if ("history".equals(apiRequest.convenienceOperationName) && entity.getHistoryTable() != null) {
			return getHistory(apiRequest);
		}
		if ("allowed_values".equals(apiRequest.convenienceOperationName) && apiRequest.navigationInfo != null && apiRequest.navigationInfo.getRefField() != null) {
			return getAllowedValues(apiRequest);
		}
		throw new SDPAPIException(4007);
	}

	/** A metainfo answer with each single reference to an entity given as a lookup of that entity (lookup_entity), as the CMDB XML API reads it. */
	protected APIResult withLookups(APIResult result, APIRequest apiRequest) throws Exception {
		if ("metainfo".equals(apiRequest.convenienceOperationName)) {
			// Goes over the fields already in the answer, so internal fields stay left out; it
			// expects the er data to be the JSONObject that handleOperation builds, with its
			// fields object.
			JSONObject fields = ((JSONObject) result.er.getData()).getJSONObject("fields");
			for (Field f : entity.getFields()) {
				if (fields.has(f.getName()) && f.getRefEntity() != null && !f.isCollection()) {
					fields.getJSONObject(f.getName()).put("type", "lookup").put("lookup_entity", f.getRefEntityName());
				}
			}
		}
		return result;
	}

	// ---- read ----

	public EntityBeanObject get(Long id) throws Exception {
		// Reads the row with its mapping and link rows; an empty DataObject, or one without the
		// base table, means there is no such row and fails on the id field. No authorization is
		// checked here, unlike getEntity.
		DataObject dobj = getEntityDO(id);
		if (dobj.isEmpty() || !dobj.containsTable(getTableName())) {
			throw new SDPAPIException(4001, "id");
		}
		return convertToJSON(APIContext.getAPIRequest(), dobj);
	}

	public APIResult getEntity(Long id, APIRequest apiRequest) throws Exception {
		// The parent check runs first, so a row outside the path's parent fails the same way as a
		// missing one, before anything of it is read.
		if (!isUnderParent(id, apiRequest)) {
			throw new SDPAPIException(4001, "id");
		}
		EntityBeanObject bean = get(id);
		AuthInfo info = newAuthInfo(EntityOperation.GET, bean, apiRequest);
		// Authorization sees the stored bean, so row-level rules can look at its values.
		if (!isAuthorized(info, null, bean, apiRequest)) {
			throw new SDPAPIException(4002);
		}
		apiRequest.er.setData(bean);
		apiRequest.er.addMessages(new EntityMessages(id));
		return new APIResult(apiRequest.er);
	}

	public DataObject getEntityDO(Long id) throws Exception {
		// Collection rows are fetched only when the row exists, so a missing id costs a single
		// query.
		DataObject dobj = DataAccess.get(getSelectQueryForEntityGet(id));
		if (!dobj.isEmpty()) {
			fillDOForCollectionFields(dobj, id);
		}
		return dobj;
	}

	public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception {
		// Selects every column of the base table for the one row whose key equals id; detail and
		// link tables are not part of this query.
		SelectQuery sq = new SelectQueryImpl(Table.getTable(getTableName()));
		sq.addSelectColumn(Column.getColumn(getTableName(), "*"));
		sq.setCriteria(new Criteria(Column.getColumn(getTableName(), getKeyColumn()), id, QueryConstants.EQUAL));
		return sq;
	}

	/** Whether row id lies under the parent that the request's path goes through (any row, for a path without one). */
	private boolean isUnderParent(Long id, APIRequest apiRequest) throws Exception {
		// Without a parent id or a referring field the path has no parent to check, so every row
		// passes.
		NavigationInfo nav = apiRequest.navigationInfo;
		if (nav == null || nav.getParentId() == null || nav.getRefField() == null) {
			return true;
		}
		SelectQuery sq = new SelectQueryImpl(Table.getTable(getTableName()));
		sq.addSelectColumn(Column.getColumn(getTableName(), "*"));
		// Joins the id to the same relationship criteria that getList uses for a sub-entity path,
		// so a row counts as under the parent exactly when the parent's list would show it. The
		// relationship may add a join to sq.
		sq.setCriteria(and(new Criteria(Column.getColumn(getTableName(), getKeyColumn()), id, QueryConstants.EQUAL), getCriteriaForRelationship(sq, nav.getParentEntity(), nav.getParentId(), nav.getRefField())));
		return !DataAccess.get(sq).isEmpty();
	}

	/** Adds the mapping-table rows of the entity's collection fields to dobj, and the record's link row. */
	protected void fillDOForCollectionFields(DataObject dobj, Long id) throws Exception {
		for (Field f : entity.getFields()) {
			if (isMappedCollection(f)) {
				// One query per mapped collection field: all mapping rows whose referring column
				// holds id are merged into dobj, where convertToJSON and collectionOf later pick
				// them out by that column.
				dobj.merge(DataAccess.get(f.getTableName(), new Criteria(Column.getColumn(f.getTableName(), getReferringColumnName(f)), id, QueryConstants.EQUAL)));
			}
		}
		// The link row is read only when linked_instance is a link field; the query starts from
		// the base table row and selects only the link table's columns.
		if (isLinkField(entity.getFieldByName("linked_instance"))) {
			SelectQuery sq = new SelectQueryImpl(Table.getTable(getTableName()));
			sq.addSelectColumn(Column.getColumn(LINK_TABLE, "*"));
			sq.setCriteria(new Criteria(Column.getColumn(getTableName(), getKeyColumn()), id, QueryConstants.EQUAL));
			if (isOnInstanceSide() && !isCMDB()) {
				// a rule's source record of a copy that is not a CMDB record (a user's department), under its own module
				Criteria own = new Criteria(Column.getColumn(getTableName(), getKeyColumn()), Column.getColumn(LINK_TABLE, "INSTANCE_ID"), QueryConstants.EQUAL);
				own = own.and(new Criteria(Column.getColumn(LINK_TABLE, "ENTITY_ID"), getLinkEntityID(), QueryConstants.EQUAL));
				// or of a CMDB copy (a user's CI), whose row holds the source on the ASSOCIATED_ side (DataSyncUtil.getLinkedInstance)
				Criteria associated = new Criteria(Column.getColumn(getTableName(), getKeyColumn()), Column.getColumn(LINK_TABLE, "ASSOCIATED_INSTANCE_ID"), QueryConstants.EQUAL);
				sq.addJoin(new Join(getTableName(), LINK_TABLE, own.or(associated.and(new Criteria(Column.getColumn(LINK_TABLE, "ASSOCIATED_ENTITY_ID"), getLinkEntityID(), QueryConstants.EQUAL))), Join.LEFT_JOIN));
			} else {
				// Other entities get their join from
				// CMDBApiUtil.addEntityIntsanceAssociationJoinToBaseQuery, keyed by the entity
				// name.
				CMDBApiUtil.getInstance().addEntityIntsanceAssociationJoinToBaseQuery(sq, entity.getName(), getTableName(), getKeyColumn());
			}
			dobj.merge(DataAccess.get(sq));
		}
	}

	/**
	 * A field of the record's link to its copy or source: one EntityInstanceAssociation row per link, holding a CMDB
	 * record (a CI), or the source of a rule whose copy is not a CMDB record (a user), on its INSTANCE_ID/ENTITY_ID side
	 * and the other record on its ASSOCIATED_ side, the field's column on the other side.
	 */
	protected boolean isLinkField(Field f) {
		// Null-tolerant, because callers pass getFieldByName results for fields an entity may
		// lack; the table name is compared without regard to case.
		return f != null && !f.isCollection() && LINK_TABLE.equalsIgnoreCase(f.getTableName());
	}

	/** A field kept in a detail table of the record: one row a record, keyed by the record's id (not a link field). */
	protected boolean isDetailField(Field f) {
		// Fields without a column are never detail fields, even when their table differs from the
		// base table.
		return !f.isCollection() && f.getColumnName() != null && !f.getTableName().equalsIgnoreCase(getTableName()) && !isLinkField(f);
	}

	/** The tables of the record's detail fields. */
	protected Set<String> getDetailTables() {
		// The LinkedHashSet gives each table once, in the order its first field appears.
		Set<String> tables = new LinkedHashSet<>();
		for (Field f : entity.getFields()) {
			if (isDetailField(f)) {
				tables.add(f.getTableName());
			}
		}
		return tables;
	}

	/** The record's row of a detail table in dobj, added with keyColumn = id when there is none. */
	protected Row getDetailRow(DataObject dobj, String table, String keyColumn, Object id) throws Exception {
		// Reuses the table's first row when dobj has one, so several fields of the same table
		// write into one row; for example, two fields of table X for id 9 share the row that the
		// first call created with keyColumn = 9.
		Row row = dobj.containsTable(table) ? dobj.getFirstRow(table) : null;
		if (row == null) {
			row = new Row(table);
			row.set(keyColumn, id);
			dobj.addRow(row);
		}
		return row;
	}

	private boolean isCMDB() {
		// Compares the category of the entity's own module; true only for the category cmdb.
		return "cmdb".equals(SDModuleUtil.getModuleDetails(getLinkEntityID()).getCategoryName());
	}

	/** The module that the record's link row holds for it. */
	protected Long getLinkEntityID() {
		// Looked up by the entity name; setLink uses it as the record's module only when the row
		// has no ENTITY_ID of its own.
		return SDModuleUtil.getEntityID(entity.getName());
	}

	/** Whether the record sits on the INSTANCE_ID/ENTITY_ID side of its link row: its linked_instance is the row's ASSOCIATED_INSTANCE_ID. */
	private boolean isOnInstanceSide() {
		// Reads linked_instance's column on every call, so the entity must have a linked_instance
		// field.
		return "ASSOCIATED_INSTANCE_ID".equalsIgnoreCase(entity.getFieldByName("linked_instance").getColumnName());
	}

	/**
	 * Whether the record sits on the INSTANCE_ID/ENTITY_ID side of its link row with a record of linkedEntity (or of its
	 * row whose ENTITY_ID is linkedEntity): such a record does unless it is no CMDB record and linkedEntity is one, which
	 * holds that side as every CMDB record's row does (a user's CI).
	 */
	private boolean isOnInstanceSide(Object linkedEntity) {
		// For example, a non-CMDB record on the instance side that is linked to a module of
		// category cmdb gives false, because that row keeps the CMDB record on its INSTANCE_ID
		// side. A CMDB record, or a null linkedEntity, keeps the answer of isOnInstanceSide().
		return isOnInstanceSide() && (isCMDB() || linkedEntity == null || !"cmdb".equals(SDModuleUtil.getModuleDetails(Long.valueOf(linkedEntity.toString())).getCategoryName()));
	}

	/** The column of the record's link row in dobj that holds the link field: the other side's where the row holds the record on its ASSOCIATED_ side. */
	private String getLinkColumn(DataObject dobj, Field f) throws Exception {
		// Strips the ASSOCIATED_ prefix when the row holds the record on its ASSOCIATED_ side:
		// ASSOCIATED_INSTANCE_ID becomes INSTANCE_ID, which is read from the row's other side.
		// Otherwise the field's own column is used.
		return isOnInstanceSide() && !isOnInstanceSide(dobj.getFirstValue(LINK_TABLE, "ENTITY_ID")) ? f.getColumnName().substring("ASSOCIATED_".length()) : f.getColumnName();
	}

	/** The bean's linked_instance and linked_entity rewrite the record's link row in dobj, add it, or remove it when the link is emptied. */
	private void setLink(EntityBeanObject bean, Row record, DataObject dobj, Object id) throws Exception {
		Field instanceField = entity.getFieldByName("linked_instance");
		// Only a bean that names linked_instance touches the link, so an edit without it leaves
		// the stored row as it is.
		if (!isLinkField(instanceField) || !bean.has(instanceField.getName())) {
			return;
		}
		Field entityField = entity.getFieldByName("linked_entity");
		Row link = dobj.containsTable(LINK_TABLE) ? dobj.getFirstRow(LINK_TABLE) : null;
		Object instance = toDBValue(instanceField, bean.get(instanceField.getName()));
		// linked_entity comes from the bean when given, otherwise from the stored row, read
		// through getLinkColumn; with neither it stays null.
		Object linkedEntity = bean.has(entityField.getName()) ? toDBValue(entityField, bean.get(entityField.getName())) : link == null ? null : link.get(getLinkColumn(dobj, entityField));
		// An emptied linked_instance removes the link row from dobj; the caller's
		// DataAccess.update writes the deletion.
		if (instance == null) {
			if (link != null) {
				dobj.deleteRow(link);
			}
			return;
		}
		if (link == null) {
			// A new link row gets the helpdesk from MDHThreadLocal;
			// updateEntityInstanceAssociationRow fills its other columns.
			link = new Row(LINK_TABLE);
			link.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
			dobj.addRow(link);
		}
		// the record's own module: the type its row holds (a CI's type, an asset's product type), else the entity's
		Object own = record.get("ENTITY_ID") != null ? record.get("ENTITY_ID") : getLinkEntityID();
		// The arguments are swapped by side: on the instance side the record's id and own module
		// come first and the linked pair second; otherwise the linked pair comes first and the
		// record second.
		boolean instanceSide = isOnInstanceSide(linkedEntity);
		CMDBApiUtil.getInstance().updateEntityInstanceAssociationRow(dobj, instanceSide ? id : instance, instanceSide ? own : linkedEntity, instanceSide ? instance : id, instanceSide ? linkedEntity : own);
	}

	protected boolean isMappedCollection(Field f) {
		// A mapped collection lives in its own mapping table, with one row per referred id keyed
		// by the record's id in getReferringColumnName's column. Standalone CRUD collections are
		// children with a handler of their own and are excluded.
		return f.isCollection() && !f.isStandaloneCRUD() && f.getColumnName() != null && f.getTableName() != null && !f.getTableName().equalsIgnoreCase(getTableName());
	}

	public ListResponse getList(ListInfo listInfo, APIRequest apiRequest) throws Exception {
		// A missing list_info falls back to the ListInfo defaults.
		ListInfo li = listInfo != null ? listInfo : new ListInfo();
		// List-level authorization has no bean, so it can decide only on the entity and the path.
		if (!isAuthorized(newAuthInfo(EntityOperation.GET, null, apiRequest), null, null, apiRequest)) {
			throw new SDPAPIException(4002);
		}
		SelectQuery sq = new SelectQueryImpl(Table.getTable(getTableName()));
		sq.addSelectColumn(Column.getColumn(getTableName(), "*"));
		// Scoping runs first and may set criteria on sq; the search and parent criteria are ANDed
		// onto them rather than replacing them.
		applyScopingRulesForSelectQuery(sq, apiRequest);
		// the search still applies when the handler's scoping set criteria of its own
		Criteria crit = and(sq.getCriteria(), getFilterCriteria(sq, li, apiRequest.navigationInfo));
		if (crit != null) {
			sq.setCriteria(crit);
		}
		// The default sort is the identifier. A sort field that has no column or is a mapped
		// collection is rejected on sort_field, and the sort always uses the base table's column.
		Field sortField = li.getSortField() != null ? entity.getFieldByName(li.getSortField()) : entity.getIdentifierField();
		if (sortField == null || sortField.getColumnName() == null || isMappedCollection(sortField)) {
			throw new SDPAPIException(4001, "sort_field");
		}
		sq.addSortColumn(new SortColumn(Column.getColumn(getTableName(), sortField.getColumnName()), li.isAscending()));
		// total_count runs the whole query without a range and counts the rows in memory, so it
		// reads every matching row.
		if (li.getListInfo().optBoolean("get_total_count")) {
			DataObject all = DataAccess.get(sq);
			int total = 0;
			for (Iterator it = all.isEmpty() ? null : all.getRows(getTableName()); it != null && it.hasNext(); it.next()) {
				total++;
			}
			li.getListInfo().put("total_count", total);
		}
		// One row more than asked is fetched to learn whether more exist. With row_count 10, 11
		// rows back means has_more_rows is true and the 11th is dropped; 10 or fewer means false.
		sq.setRange(new Range(li.getStartIndex(), li.getRowCount() + 1));
		JSONArray rows = converToJSONArray(apiRequest, sq, li);
		boolean hasMore = rows.length() > li.getRowCount();
		if (hasMore) {
			rows.remove(rows.length() - 1);
		}
		// Under a parent path the list is named after the referring field; otherwise it takes the
		// entity's plural name.
		String name = apiRequest.navigationInfo != null && apiRequest.navigationInfo.getRefField() != null ? apiRequest.navigationInfo.getRefField().getName() : entity.getPluralName();
		return new ListResponse(name, rows, li, new EntityMessages(), rows.length(), hasMore);
	}

	/** search_criteria of list_info, and for a sub-entity path, the rows of the parent. */
	protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo) throws SDPAPIException {
		Criteria crit = RuleParser.getCriteria(entity, input.getSearchRule());
		// For a path with a parent id, the relationship criteria are ANDed onto the search and may
		// add a join to sq.
		if (navigationInfo != null && navigationInfo.getParentId() != null) {
			crit = and(crit, getCriteriaForRelationship(sq, navigationInfo.getParentEntity(), navigationInfo.getParentId(), navigationInfo.getRefField()));
		}
		return crit;
	}

	/** Rows of this entity that the referring entity's row refers to through referringField. */
	public Criteria getCriteriaForRelationship(SelectQuery sq, Entity referringEntity, Long referringEntityId, Field referringField) throws SDPAPIException {
		// Without a referring field or a parent id there is no restriction, and null tells callers
		// to add none.
		if (referringField == null || referringEntityId == null) {
			return null;
		}
		Field parentId = referringEntity.getIdentifierField();
		// First case: the child table holds the parent's id (the field has no table, lives in this
		// table, or is standalone CRUD), so the child's parent column must equal the parent id.
		if (referringField.getTableName() == null || referringField.getTableName().equalsIgnoreCase(getTableName()) || referringField.isStandaloneCRUD()) {
			return new Criteria(Column.getColumn(getTableName(), getParentColumnName(parentId, parentId.getTableName(), getTableName())), referringEntityId, QueryConstants.EQUAL);
		}
		// Second case: the parent's own row holds the child's id in the field's column, so the
		// parent row is read and the child key must equal that value. A missing parent gives a
		// criteria on null, and a failed read becomes 4004.
		if (referringField.getTableName().equalsIgnoreCase(parentId.getTableName())) {
			Object refId;
			try {
				DataObject parent = DataAccess.get(parentId.getTableName(), new Criteria(Column.getColumn(parentId.getTableName(), parentId.getColumnName()), referringEntityId, QueryConstants.EQUAL));
				refId = parent.isEmpty() ? null : parent.getFirstValue(parentId.getTableName(), referringField.getColumnName());
			} catch (Exception e) {
				throw new SDPAPIException(4004);
			}
			return new Criteria(Column.getColumn(getTableName(), getKeyColumn()), refId, QueryConstants.EQUAL);
		}
		// Third case: a mapping table links the two, so it is inner-joined on this table's key =
		// the field's column and filtered on its referring column = parent id. For example, parent
		// 7 keeps the rows whose mapping row holds 7 there.
		sq.addJoin(new Join(getTableName(), referringField.getTableName(), new String[]{getKeyColumn()}, new String[]{referringField.getColumnName()}, Join.INNER_JOIN));
		PreDefaultEntityHandler parentHandler = (PreDefaultEntityHandler) referringEntity.getHandlerInstance();
		return new Criteria(Column.getColumn(referringField.getTableName(), parentHandler.getReferringColumnName(referringField)), referringEntityId, QueryConstants.EQUAL);
	}

	/** The column of the child table that holds the parent's id. */
	public String getParentColumnName(Field identifierField, String parentTable, String childTable) {
		// Returns the parent's identifier column name, taking the child's column to be named the
		// same; the table arguments are not used here and are left for overrides.
		return identifierField.getColumnName();
	}

	/** Hook to narrow what a list may show. */
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
	}

	protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception {
		JSONArray arr = new JSONArray();
		DataObject dobj = DataAccess.get(query);
		// The rows come from one query; each row then costs the collection and link queries of
		// fillDOForCollectionFields and the name lookups of convertToJSON.
		Iterator it = dobj.isEmpty() ? null : dobj.getRows(getTableName());
		while (it != null && it.hasNext()) {
			// Each row gets its own DataObject, so that getFirstRow in convertToJSON finds that
			// row and only its mapping rows.
			DataObject one = new WritableDataObject();
			Row row = (Row) it.next();
			one.addRow(row);
			// a list row carries its collection fields as a single get does
			fillDOForCollectionFields(one, Long.valueOf(row.get(getKeyColumn()).toString()));
			arr.put(convertToJSON(apiRequest, one));
		}
		return arr;
	}

	/** The bean of the entity row in dobj (reference fields as {"id", "name"}, collections from their mapping rows). */
	protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
		// Mapped collections become arrays, and base-table and link fields are copied. Encrypted
		// fields, standalone-CRUD fields and fields without a column are left out, and
		// detail-table fields are not filled here.
		EntityBeanObject bean = entity.getNewBeanObject();
		Row row = dobj.getFirstRow(getTableName());
		Object id = row.get(getKeyColumn());
		for (Field f : entity.getFields()) {
			if (f.getColumnName() == null || f.isEncrypted() || f.isStandaloneCRUD()) {
				continue;
			}
			if (isMappedCollection(f)) {
				List<Object> ids = new ArrayList<>();
				Iterator it = dobj.containsTable(f.getTableName()) ? dobj.getRows(f.getTableName()) : null;
				while (it != null && it.hasNext()) {
					Row r = (Row) it.next();
					// Mapping rows are matched by string form, so a Long id still matches an
					// Integer or String column value.
					if (Objects.equals(String.valueOf(r.get(getReferringColumnName(f))), String.valueOf(id))) {
						ids.add(r.get(f.getColumnName()));
					}
				}
				APIHandler refHandler = f.getRefEntity() != null ? f.getRefEntity().getHandlerInstance() : null;
				// When the referred entity has a DefaultEntityHandler, the ids become full beans
				// of that entity (one read per id); otherwise the raw ids are returned.
				bean.put(f.getName(), refHandler instanceof DefaultEntityHandler ? ((DefaultEntityHandler) refHandler).getPartialData(ids.toArray(), f.getName()) : new JSONArray(ids));
			} else if (f.getTableName().equalsIgnoreCase(getTableName())) {
				bean.put(f.getName(), toJSONValue(f, row.get(f.getColumnName())));
			} else if (isLinkField(f)) {
				// A link field with no link row becomes JSON null.
				bean.put(f.getName(), toJSONValue(f, dobj.containsTable(LINK_TABLE) ? dobj.getFirstValue(LINK_TABLE, getLinkColumn(dobj, f)) : null));
			}
		}
		return bean;
	}

	protected Object toJSONValue(Field f, Object value) throws Exception {
		// A null column value becomes JSON null, so absent values still appear in the bean.
		if (value == null) {
			return JSONObject.NULL;
		}
		if (f.getRefEntity() != null || f.getFieldType() == FieldType.REFERED_FIELD) {
			// a bean of the referred entity, as the listeners read it (the sync rules' update trigger)
			JSONObject ref = (f.getRefEntity() != null ? EntityBeanObject.getNewBeanObject(f.getRefEntity()) : new JSONObject()).put("id", value);
			// The name costs one query on the referred table per value; a reference without a name
			// field keeps only its id.
			Object name = getNameForReferEntity(value, f);
			return name != null ? ref.put("name", name) : ref;
		}
		if (f.isJSON()) {
			// JSON columns are parsed by their first character: text that starts with [ becomes a
			// JSONArray, and anything else must be a JSON object.
			String s = value.toString().trim();
			return s.startsWith("[") ? new JSONArray(s) : new JSONObject(s);
		}
		FieldType type = f.getFieldType();
		if (type == FieldType.DATE || type == FieldType.DATETIME) {
			return SDPAPIUtil.getDateOrDateTimeObject(value, f);
		}
		return value;
	}

	/** The "name" of the referred row (null when the referred entity has no name field or no such row). */
	protected Object getNameForReferEntity(Object value, Field field) throws Exception {
		// A value already in bean form is a shortcut: its name is returned as given, or else its
		// id is looked up.
		if (value instanceof JSONObject) {
			JSONObject ref = (JSONObject) value;
			if (ref.has("name")) {
				return ref.get("name");
			}
			value = ref.opt("id");
		}
		Entity ref = field.getRefEntity();
		Field name = ref != null ? ref.getFieldByName("name") : null;
		// No value, no name field with a column, or a referred entity without a table gives null,
		// and no query runs.
		if (value == null || name == null || name.getColumnName() == null || ref.getTableName() == null) {
			return null;
		}
		Field refId = ref.getIdentifierField();
		DataObject d = DataAccess.get(ref.getTableName(), new Criteria(Column.getColumn(ref.getTableName(), refId.getColumnName()), value, QueryConstants.EQUAL));
		// The name is read from the name field's table, which must be the table the query read.
		return d.isEmpty() ? null : d.getFirstValue(name.getTableName(), name.getColumnName());
	}

	/** The rows of ids as this entity's beans, for a parent's collection field. */
	public JSONArray getPartialData(Object[] valArr, String fieldName) throws Exception {
		JSONArray arr = new JSONArray();
		for (Object v : valArr) {
			// One getEntityDO per id; ids whose row is gone are skipped, so the array can be
			// shorter than valArr. Each value must be a number or a numeric string.
			DataObject dobj = getEntityDO(Long.valueOf(v.toString()));
			if (!dobj.isEmpty()) {
				arr.put(convertToJSON(APIContext.getAPIRequest(), dobj));
			}
		}
		return arr;
	}

	/** The entity a bean names (the handler's own when none). */
	public Entity getRefferedEntity(EntityBeanObject beanObj) {
		// The bean's entity or relation name wins when it names a known entity; a null bean or an
		// unknown name gives this handler's entity.
		Entity named = beanObj != null && beanObj.getEntityOrRelationName() != null ? Entity.getByName(beanObj.getEntityOrRelationName()) : null;
		return named != null ? named : entity;
	}

	public RuleValidator getRuleValidatorInstance(Entity entityForRule, Field field, EntityBeanObject currentBean, String ruleContext) throws SDPAPIException {
		// A new RuleValidator on every call.
		return new RuleValidator(entityForRule, field, currentBean, ruleContext);
	}

	/** Hook of the referring entity's handler to narrow the rows its field may refer to. */
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
		return baseCrit;
	}

	/** Hook of the referred entity's handler: which of its rows any referring field may take. */
	protected Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField, Long referringEntityId, Object thisEntityData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
		return crit;
	}

	/** Whether the referred row refId is one the field of row id (null for a new row) may take. */
	public boolean isAllowedValue(Field referringField, Long id, Object refId, APIRequest apiRequest) throws Exception {
		// Builds the allowed-values query of getAllowedValues with no search and no current value,
		// then narrows it to refId. The referred handler's base criteria come first and the
		// referring handler's hook adds to them. Both hooks may add joins to the shared list, and
		// all of them go on the query.
		ArrayList<Join> joins = new ArrayList<>();
		Entity referEnt = referringField.getRefEntity();
		DefaultEntityHandler referred = (DefaultEntityHandler) referEnt.getHandlerInstance();
		Criteria crit = referred.getBaseCriteriaForAllowedValues(null, entity, referringField, id, null, null, joins, apiRequest);
		crit = modifyCriteriaForReferEntityAllowedValues(crit, referEnt, id, referringField, null, null, joins, apiRequest);
		String table = referred.getTableName();
		SelectQuery sq = new SelectQueryImpl(Table.getTable(table));
		sq.addSelectColumn(Column.getColumn(table, "*"));
		for (Join j : joins) {
			sq.addJoin(j);
		}
		sq.setCriteria(and(crit, new Criteria(Column.getColumn(table, referred.getKeyColumn()), refId, QueryConstants.EQUAL)));
		return !DataAccess.get(sq).isEmpty();
	}

	private APIResult getAllowedValues(APIRequest apiRequest) throws Exception {
		NavigationInfo nav = apiRequest.navigationInfo;
		ListInfo li = apiRequest.inputData.getListInfo() != null ? apiRequest.inputData.getListInfo() : new ListInfo();
		// A parameter is the id of one referred row, which is returned whole through the referred
		// handler's get, with no allowed-values criteria applied.
		if (apiRequest.convenienceOperationParam != null) {
			apiRequest.er.setData(((DefaultEntityHandler) nav.getRefField().getRefEntity().getHandlerInstance()).get(Long.valueOf(apiRequest.convenienceOperationParam)));
			apiRequest.er.addMessages(new EntityMessages());
			return new APIResult(apiRequest.er);
		}
		ArrayList<Join> joins = new ArrayList<>();
		Entity referEnt = nav.getRefField().getRefEntity();
		DefaultEntityHandler referred = (DefaultEntityHandler) referEnt.getHandlerInstance();
		DefaultEntityHandler referring = (DefaultEntityHandler) nav.getParentEntity().getHandlerInstance();
		// The field's value in the stored parent row is passed to both hooks; without a parent id
		// it is null.
		Object currentValue = nav.getParentId() == null ? null : referring.get(nav.getParentId()).opt(nav.getRefField().getName());
		Criteria crit = referred.getBaseCriteriaForAllowedValues(RuleParser.getCriteria(referEnt, li.getSearchRule()), nav.getParentEntity(), nav.getRefField(), nav.getParentId(), null, currentValue, joins, apiRequest);
		crit = referring.modifyCriteriaForReferEntityAllowedValues(crit, referEnt, nav.getParentId(), nav.getRefField(), null, currentValue, joins, apiRequest);
		String table = referred.getTableName();
		SelectQuery sq = new SelectQueryImpl(Table.getTable(table));
		sq.addSelectColumn(Column.getColumn(table, "*"));
		for (Join j : joins) {
			sq.addJoin(j);
		}
		if (crit != null) {
			sq.setCriteria(crit);
		}
		// Sorted by the referred key and fetched one row past row_count, as getList does, to set
		// has_more_rows.
		sq.addSortColumn(new SortColumn(Column.getColumn(table, referred.getKeyColumn()), li.isAscending()));
		sq.setRange(new Range(li.getStartIndex(), li.getRowCount() + 1));
		JSONArray rows = referred.converToJSONArray(apiRequest, sq, li);
		AllowedValues av = new AllowedValues(nav.getRefField().getName(), li);
		li.setHasMoreRows(rows.length() > li.getRowCount());
		for (int i = 0; i < Math.min(rows.length(), li.getRowCount()); i++) {
			av.get().add(new HashMap<>(rows.getJSONObject(i).toMap()));
		}
		// row_count is rewritten to the number of rows returned; for example, 10 asked with 4
		// found gives 4.
		li.setRowCount(av.get().size());
		av.addMessages(new EntityMessages());
		return new APIResult(av);
	}

	// ---- write ----

	public void add(APIRequest apiRequest) {
		EntityBeanObject[] beans = apiRequest.inputData.getBeanObjectArrayInInput();
		List<JSONObject> added = new ArrayList<>();
		// With no beans the loop still runs once, so the missing input is reported as a 4012
		// failure message.
		int count = beans == null ? 1 : beans.length;
		for (int i = 0; i < count; i++) {
			EntityMessages messages = new EntityMessages();
			try {
				// Each bean has its own transaction and messages; a failure is recorded and the
				// loop moves on to the next bean, and endTxn always runs in finally.
				apiRequest.beginTxn();
				EntityBeanObject bean = beans == null ? null : beans[i];
				if (bean == null) {
					throw new SDPAPIException(4012, entity.getName());
				}
				// convertToDO and the validator read the current bean from inputData, so it is set
				// before them.
				apiRequest.inputData.setCurrentBeanObject(bean);
				DefaultEntityValidator validator = entity.getValidatorInstance();
				// Validation order: preValidate, then the basic validateAndPreProcess unless the
				// policy skips it, then preProcess and validate on the diff. With no old bean,
				// every given key is in the diff.
				validator.preValidate(apiRequest.operation, bean);
				if (isBasicValidationNeeded(apiRequest)) {
					validator.validateAndPreProcess(null, bean);
				}
				Map<String, FieldDiff> diff = getDiffMap(null, bean);
				validator.preProcess(diff, bean);
				validator.validate(diff, bean, apiRequest);
				// Imports skip the authorization check; the check sees only the new bean.
				if (!Boolean.TRUE.equals(apiRequest.requestPolicy.isImport) && !isAuthorized(newAuthInfo(EntityOperation.ADD, null, apiRequest), null, bean, apiRequest)) {
					throw new SDPAPIException(4002);
				}
				EntityEvent event = EntityListenerUtil.getEntityEvent(apiRequest, null, bean, diff, messages);
				// Before-DB listeners run after validation and authorization and before the
				// insert.
				EntityListenerUtil.fireBeforeDBEvent(event);
				DataObject dobj = convertToDO(apiRequest);
				DataAccess.add(dobj);
				// The generated id is read back from the added DataObject. setCurrentEntityID must
				// come before setCollections, because updateMappingRows takes the parent id from
				// the current request.
				Long id = Long.valueOf(dobj.getFirstValue(getTableName(), getKeyColumn()).toString());
				bean.setId(id);
				apiRequest.inputData.setCurrentEntityID(id);
				// Only a single add sets the request's entityId, so the path-style id is set only
				// when there is one row.
				if (count == 1) {
					apiRequest.entityId = id;
				}
				addToParentMapping(apiRequest, id);
				// Mapping and link rows go into a separate DataObject, written by update after the
				// entity row exists.
				DataObject collections = new WritableDataObject();
				setCollections(bean, collections, id);
				setLink(bean, dobj.getFirstRow(getTableName()), collections, id);
				DataAccess.update(collections);
				queueStandaloneCollectionRows(apiRequest, bean, null);
				runSubRequests(apiRequest, id);
				addHistoryForOperation(id, "add", null, dobj, null, apiRequest.navigationInfo, null, bean);
				apiRequest.appendEvent(event);
				apiRequest.commitTxn();
				// The answer is read again after the commit, so it shows stored values, generated
				// fields and collections rather than the input.
				EntityBeanObject stored = get(id);
				added.add(stored);
				// The messages were created before the id existed; withId copies them under the
				// new id.
				messages = withId(messages, id);
			} catch (Exception e) {
				recordFailure(apiRequest, messages, e);
			} finally {
				apiRequest.er.addMessages(messages);
				apiRequest.endTxn();
			}
		}
		setResultData(apiRequest, added, count);
	}

	public void edit(APIRequest apiRequest) {
		Long[] ids = getInputIds(apiRequest);
		EntityBeanObject[] beans = apiRequest.inputData.getBeanObjectArrayInInput();
		List<JSONObject> updated = new ArrayList<>();
		// No ids at all gives one failure on id and no result data.
		if (ids == null || ids.length == 0) {
			EntityMessages messages = new EntityMessages();
			messages.addFailure(4012, "id");
			apiRequest.er.addMessages(messages);
			return;
		}
		for (int i = 0; i < ids.length; i++) {
			Long id = ids[i];
			EntityMessages messages = new EntityMessages(id);
			try {
				apiRequest.beginTxn();
				// Beans pair with ids by position when the counts match; otherwise the first bean
				// is applied to every id and cloned, so that removing id and merging do not change
				// the shared bean.
				EntityBeanObject input = beans == null ? null : beans[beans.length == ids.length ? i : 0];
				if (input == null) {
					throw new SDPAPIException(4012, entity.getName());
				}
				if (beans.length != ids.length) {
					input = (EntityBeanObject) input.clone();
				}
				// oldDO itself is never written: it is cloned for the update below and kept for
				// the history diff.
				DataObject oldDO = getEntityDO(id);
				if (oldDO.isEmpty() || !isUnderParent(id, apiRequest)) {
					throw new SDPAPIException(4001, "id");
				}
				apiRequest.inputData.setCurrentEntityID(id);
				EntityBeanObject oldBean = convertToJSON(apiRequest, oldDO);
				oldBean.markreadonly(true);
				// An id in the body is dropped so it can never change the key; the path or the ids
				// list has already chosen the row.
				input.remove("id");
				DefaultEntityValidator validator = entity.getValidatorInstance();
				validator.preValidate(apiRequest.operation, input);
				// the validator sees the stored record with the changes on it
				EntityBeanObject withChanges = (EntityBeanObject) oldBean.clone();
				withChanges.merge(input);
				apiRequest.inputData.setCurrentBeanObject(withChanges);
				if (isBasicValidationNeeded(apiRequest)) {
					validator.validateAndPreProcess(oldBean, withChanges);
				}
				Map<String, FieldDiff> diff = getDiffMap(oldBean, withChanges);
				validator.preProcess(diff, withChanges);
				validator.validate(diff, withChanges, apiRequest);
				// A prepared authInfo on the request is reused with oldBean set on it;
				// authorization sees only the changed fields in input, not the merged bean.
				AuthInfo info = apiRequest.authInfo != null ? apiRequest.authInfo : newAuthInfo(EntityOperation.UPDATE, oldBean, apiRequest);
				info.oldBean = oldBean;
				if (!Boolean.TRUE.equals(apiRequest.requestPolicy.isImport) && !isAuthorized(info, null, input, apiRequest)) {
					throw new SDPAPIException(4002);
				}
				EntityEvent event = EntityListenerUtil.getEntityEvent(apiRequest, oldBean, withChanges, diff, messages);
				EntityListenerUtil.fireBeforeDBEvent(event);
				// The update is built on a copy of oldDO, so getDiff can compare the stored and
				// new rows for history.
				DataObject newDO = (DataObject) oldDO.clone();
				// updateDOForEdit reads withChanges, the full merged bean, as the current bean, so
				// every field of the record is written back, changed or not.
				updateDOForEdit(apiRequest, newDO);
				DataAccess.update(newDO);
				queueStandaloneCollectionRows(apiRequest, input, id);
				runSubRequests(apiRequest, id);
				addHistoryForOperation(id, "edit", null, newDO, oldDO, apiRequest.navigationInfo, oldBean, withChanges);
				apiRequest.appendEvent(event);
				apiRequest.commitTxn();
				// Read again after the commit for the answer, as add does.
				updated.add(get(id));
			} catch (Exception e) {
				recordFailure(apiRequest, messages, e);
			} finally {
				apiRequest.er.addMessages(messages);
				apiRequest.endTxn();
			}
		}
		setResultData(apiRequest, updated, ids.length);
	}

	public void delete(APIRequest apiRequest) {
		Long[] ids = getInputIds(apiRequest);
		// A null ids array skips the loop; unlike edit, no failure message is added.
		for (int i = 0; ids != null && i < ids.length; i++) {
			Long id = ids[i];
			EntityMessages messages = new EntityMessages(id);
			try {
				apiRequest.beginTxn();
				DataObject entityDO = getEntityDO(id);
				if (entityDO.isEmpty() || !isUnderParent(id, apiRequest)) {
					throw new SDPAPIException(4001, "id");
				}
				apiRequest.inputData.setCurrentEntityID(id);
				// The stored bean is read-only and goes to authorization, listeners and history as
				// the old state.
				EntityBeanObject oldBean = convertToJSON(apiRequest, entityDO);
				oldBean.markreadonly(true);
				if (!isAuthorized(newAuthInfo(EntityOperation.DELETE, oldBean, apiRequest), null, oldBean, apiRequest)) {
					throw new SDPAPIException(4002);
				}
				EntityEvent event = EntityListenerUtil.getEntityEvent(apiRequest, oldBean, null, null, messages);
				EntityListenerUtil.fireBeforeDBEvent(event);
				// Order: the handler's hook, then setCollections empties the collections so the
				// referred handlers' modifyReferEntityData hooks see the old ids, then deleteRow.
				handleDelete(entityDO, apiRequest, oldBean);
				setCollections(null, entityDO, id);
				deleteRow(id);
				// History is written only when isHistoryToBeCapturedForDelete allows it, and it
				// reads the deleted row from entityDO.
				if (isHistoryToBeCapturedForDelete()) {
					addHistoryForOperation(id, "delete", null, null, entityDO, apiRequest.navigationInfo, oldBean, null);
				}
				apiRequest.appendEvent(event);
				apiRequest.commitTxn();
			} catch (Exception e) {
				recordFailure(apiRequest, messages, e);
			} finally {
				apiRequest.er.addMessages(messages);
				apiRequest.endTxn();
			}
		}
	}

	/** The handler's own work before the framework deletes the row (the handler's delete hook). */
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws Exception {
	}

	/** Deletes the row, its mapping-table rows, its link row and the mapping rows of the collection fields that refer to it. */
	private void deleteRow(Long id) throws Exception {
		// The mapping rows of the entity's own collections go first, then the mapping rows of any
		// entity's collection that lists this id, then the link rows, and the entity row last,
		// after every row that holds its id.
		for (Field f : entity.getFields()) {
			if (isMappedCollection(f)) {
				DataAccess.delete(new Criteria(Column.getColumn(f.getTableName(), getReferringColumnName(f)), id, QueryConstants.EQUAL));
			}
		}
		// Scans every entity's fields for a mapped collection that refers to this entity. It asks
		// the referring handler's isMappedCollection, because the table comparison depends on that
		// handler's base table.
		for (Entity referring : Entity.getAll()) {
			for (Field f : referring.getFields()) {
				if (f.getRefEntity() == entity && referring.getHandlerInstance() instanceof DefaultEntityHandler && ((DefaultEntityHandler) referring.getHandlerInstance()).isMappedCollection(f)) {
					DataAccess.delete(new Criteria(Column.getColumn(f.getTableName(), f.getColumnName()), id, QueryConstants.EQUAL));
				}
			}
		}
		if (isLinkField(entity.getFieldByName("linked_instance"))) {
			// The link row is removed by id and module, on the side that isOnInstanceSide gives.
			CMDBApiUtil.getInstance().deleteEntityInstanceAssociation(new Long[]{id}, getLinkEntityID(), isOnInstanceSide());
			if (isOnInstanceSide() && !isCMDB()) {
				// and its CMDB copy's row, which holds it on the ASSOCIATED_ side
				CMDBApiUtil.getInstance().deleteEntityInstanceAssociation(new Long[]{id}, getLinkEntityID(), false);
			}
		}
		DataAccess.delete(new Criteria(Column.getColumn(getTableName(), getKeyColumn()), id, QueryConstants.EQUAL));
	}

	private static boolean isBasicValidationNeeded(APIRequest apiRequest) {
		// Basic validation runs unless skipBasicValidation is TRUE, and it still runs then when
		// the policy lists INPUT_VALIDATION; a null flag counts as not skipping.
		return !Boolean.TRUE.equals(apiRequest.requestPolicy.skipBasicValidation) || apiRequest.requestPolicy.getValidations().contains(APIRequestValidator.ValidationType.INPUT_VALIDATION);
	}

	private void recordFailure(APIRequest apiRequest, EntityMessages messages, Exception e) {
		// SDPAPIExceptions are only reported; other exceptions are also logged with their stack
		// trace.
		if (!(e instanceof SDPAPIException)) {
			LOGGER.log(Level.SEVERE, "Write on " + entity.getName() + " failed", e);
		}
		messages.addFailure(e);
	}

	/**
	 * The new messages object carries the id and every message gathered so far for the bean.
	 */
	private static EntityMessages withId(EntityMessages messages, Long id) {
		EntityMessages em = new EntityMessages(id);
		em.getMessages().addAll(messages.getMessages());
		return em;
	}

	private void setResultData(APIRequest apiRequest, List<JSONObject> rows, int count) {
		// One input that succeeded gives a single object. Several inputs give an array of the ones
		// that succeeded, which can be shorter than count. A single failed input sets no data.
		if (count == 1 && rows.size() == 1) {
			apiRequest.er.setData(rows.get(0));
		} else if (count > 1) {
			apiRequest.er.setData(rows.toArray(new JSONObject[0]));
		}
	}

	protected Long[] getInputIds(APIRequest apiRequest) {
		// ids come from the input's id list first, then from the path id, then from each bean's
		// id; with none of them, null is returned.
		if (apiRequest.inputData.getEntityIDs() != null) {
			return apiRequest.inputData.getEntityIDs();
		}
		if (apiRequest.entityId != null) {
			return new Long[]{apiRequest.entityId};
		}
		EntityBeanObject[] beans = apiRequest.inputData.getBeanObjectArrayInInput();
		if (beans == null) {
			return null;
		}
		Long[] ids = new Long[beans.length];
		for (int i = 0; i < beans.length; i++) {
			ids[i] = beans[i].getId();
		}
		return ids;
	}

	protected NavigationInfo modifyNavigationInfo(Long id, NavigationInfo navigationInfo) {
		return navigationInfo;
	}

	private AuthInfo newAuthInfo(EntityOperation operation, EntityBeanObject oldBean, APIRequest apiRequest) {
		// Carries the named operation and, for a path through a parent, the parent info and the
		// referring field, so authorization can judge by the path.
		AuthInfo info = new AuthInfo(entity, operation, oldBean);
		info.operationName = apiRequest.convenienceOperationName;
		if (apiRequest.navigationInfo != null) {
			info.parentInfo = apiRequest.navigationInfo;
			info.referringField = apiRequest.navigationInfo.getRefField();
		}
		return info;
	}

	/** Same check for attachments read without a sign-in (through a parent's link). */
	public boolean isAuthorizedForNonLoginAttachment(AuthInfo info, EntityBeanObject parentBean, APIRequest apiRequest) throws Exception {
		// Delegates to isAuthorized with the parent bean in the place of the bean.
		return isAuthorized(info, null, parentBean, apiRequest);
	}

	/** The new row of the current bean, with the parent's id when the path goes through a parent. */
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject dobj = new WritableDataObject();
		Row row = new Row(getTableName());
		setRowValues(row, apiRequest.inputData.getCurrentBeanObject());
		NavigationInfo nav = apiRequest.navigationInfo;
		// The parent id is set on the row only when the referring field lives in this table or has
		// no table. A mapping-table relation is added by addToParentMapping after the insert, and
		// a field in the parent's table gets nothing here.
		if (nav != null && nav.getParentId() != null && nav.getRefField() != null && (nav.getRefField().getTableName() == null || nav.getRefField().getTableName().equalsIgnoreCase(getTableName()))) {
			Field parentId = nav.getParentEntity().getIdentifierField();
			row.set(getParentColumnName(parentId, parentId.getTableName(), getTableName()), nav.getParentId());
		}
		dobj.addRow(row);
		return dobj;
	}

	/** Writes the current bean's values into the entity row of dobj, and its collections into their mapping rows. */
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		EntityBeanObject bean = apiRequest.inputData.getCurrentBeanObject();
		Row row = dobj.getFirstRow(getTableName());
		setRowValues(row, bean);
		// updateRow marks the row as changed in dobj before setCollections and setLink add, change
		// or delete mapping and link rows in the same DataObject.
		dobj.updateRow(row);
		setCollections(bean, dobj, row.get(getKeyColumn()));
		setLink(bean, row, dobj, row.get(getKeyColumn()));
	}

	/**
	 * The collection fields that the bean names (all of them, emptied, for a null bean of a deleted row) go from the
	 * ids of their mapping rows in dobj to the bean's: the mapping rows change in dobj, and the referred entity's
	 * handler does its own part of the change in modifyReferEntityData.
	 */
	private void setCollections(EntityBeanObject bean, DataObject dobj, Object id) throws Exception {
		for (Field f : entity.getFields()) {
			// A bean that does not name a collection leaves it alone; a null bean (delete) empties
			// every mapped collection.
			if (isMappedCollection(f) && (bean == null || bean.has(f.getName()))) {
				// The old ids come from the mapping rows already in dobj. getEntityDO's result
				// holds them, but the fresh DataObject of add holds none, so there every given id
				// counts as new.
				JSONArray old = collectionOf(dobj, f, id);
				Object now = bean == null ? new JSONArray() : bean.get(f.getName());
				updateMappingRows(f, old, now, dobj);
				APIHandler refHandler = f.getRefEntity() != null ? f.getRefEntity().getHandlerInstance() : null;
				if (refHandler instanceof DefaultEntityHandler) {
					((DefaultEntityHandler) refHandler).modifyReferEntityData(f, old, now, dobj);
				}
			}
		}
	}

	private JSONArray collectionOf(DataObject dobj, Field f, Object id) throws Exception {
		JSONArray arr = new JSONArray();
		Iterator it = dobj.containsTable(f.getTableName()) ? dobj.getRows(f.getTableName()) : null;
		while (it != null && it.hasNext()) {
			Row r = (Row) it.next();
			// The same string matching as convertToJSON; each id is wrapped as an object with id,
			// so idsOf and sameValue read it like an API value.
			if (Objects.equals(String.valueOf(r.get(getReferringColumnName(f))), String.valueOf(id))) {
				arr.put(new JSONObject().put("id", r.get(f.getColumnName())));
			}
		}
		return arr;
	}

	/**
	 * Hook of the referred entity's handler: its own part when a collection field of a referring row (the current
	 * entity id) changes from oldValue to newValue; dataObject holds the referring row and its mapping rows.
	 */
	public void modifyReferEntityData(Field field, Object oldValue, Object newValue, DataObject dataObject) throws Exception {
	}

	/** Brings the mapping rows of a collection field in dataObject from the old ids (values, for a collection of plain values) to the new ones. */
	private void updateMappingRows(Field field, Object oldValue, Object newValue, DataObject dataObject) throws Exception {
		// Works on the string forms of the ids: for example, old [1, 2] and new [2, 3] delete the
		// mapping row of 1, add one for 3 and leave 2 as it is. The parent id comes from the
		// current request's currentEntityID, which the write methods set before this runs.
		List<String> oldIds = idsOf(oldValue);
		List<String> newIds = idsOf(newValue);
		Long parentId = APIContext.getAPIRequest().inputData.getCurrentEntityID();
		String parentCol = ((PreDefaultEntityHandler) field.getEntity().getHandlerInstance()).getReferringColumnName(field);
		for (String old : oldIds) {
			if (!newIds.contains(old)) {
				// Refer fields store their ids as Long and other collections store their plain
				// string values; the parent column is in the criteria so only this record's row is
				// deleted.
				Criteria c = new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), field.isReferField() ? Long.valueOf(old) : old, QueryConstants.EQUAL)
						.and(new Criteria(Column.getColumn(field.getTableName(), parentCol), parentId, QueryConstants.EQUAL));
				dataObject.deleteRows(field.getTableName(), c);
			}
		}
		for (String id : newIds) {
			if (!oldIds.contains(id)) {
				Row r = new Row(field.getTableName());
				r.set(parentCol, parentId);
				r.set(field.getColumnName(), field.isReferField() ? Long.valueOf(id) : id);
				dataObject.addRow(r);
			}
		}
	}

	private static List<String> idsOf(Object value) {
		List<String> ids = new ArrayList<>();
		// Anything but a JSONArray gives an empty list. Items with an id give that id and others
		// give their own string form; for example, [{id: 4}, 7] gives 4 and 7.
		JSONArray arr = value instanceof JSONArray ? (JSONArray) value : new JSONArray();
		for (int i = 0; i < arr.length(); i++) {
			Object o = arr.get(i);
			ids.add(String.valueOf(o instanceof JSONObject && ((JSONObject) o).has("id") ? ((JSONObject) o).get("id") : o));
		}
		return ids;
	}

	private void setRowValues(Row row, EntityBeanObject bean) throws Exception {
		for (String key : bean.keySet()) {
			Field f = entity.getFieldByName(key);
			// Skips unknown keys, the identifier, fields without a column, collections and fields
			// of other tables, so detail, mapping and link fields are never written to the base
			// row.
			if (f == null || f == entity.getIdentifierField() || f.getColumnName() == null || f.isCollection() || !f.getTableName().equalsIgnoreCase(getTableName())) {
				continue;
			}
			row.set(f.getColumnName(), toDBValue(f, bean.get(key)));
		}
	}

	protected Object toDBValue(Field f, Object value) {
		// Null and JSON null both store null.
		if (value == null || value == JSONObject.NULL) {
			return null;
		}
		// An object value is reduced to its id, else its value, else its name, else its text; for
		// example, {id: 5, name: x} gives 5. JSON fields keep the whole object.
		if (value instanceof JSONObject && !f.isJSON()) {
			JSONObject o = (JSONObject) value;
			value = o.has("id") ? o.get("id") : o.has("value") ? o.get("value") : o.has("name") ? o.get("name") : o.toString();
		}
		switch (f.getFieldType()) {
			case BOOLEAN: return Boolean.valueOf(value.toString());
			case INT: case LONG: case SEQUENCE_NUMBER: case DATE: case DATETIME: case REFERED_FIELD:
				// Dates, references and integers are stored as long: a Number is converted and
				// text is parsed, so 12 and the text 12 both give 12, and non-numeric text throws
				// NumberFormatException.
				return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
			case FLOAT: case DOUBLE: case COST: return Double.valueOf(value.toString());
			default:
				// A reference of any other type whose value is all digits is stored as a Long; for
				// example, the text 42 gives 42.
				if (f.getRefEntity() != null && value.toString().matches("-?\\d+")) {
					return Long.valueOf(value.toString());
				}
				String s = value instanceof JSONArray || f.isJSON() ? value.toString() : String.valueOf(value);
				// Encrypted fields are stored after AuthUtil.encryptString, and arrays and JSON
				// fields are stored as their JSON text.
				return f.isEncrypted() ? AuthUtil.encryptString(s) : s;
		}
	}

	/** For a path through a parent whose field lives in a mapping table, the mapping row of the new child. */
	private void addToParentMapping(APIRequest apiRequest, Long id) throws Exception {
		NavigationInfo nav = apiRequest.navigationInfo;
		if (nav == null || nav.getParentId() == null || nav.getRefField() == null) {
			return;
		}
		Field rf = nav.getRefField();
		String parentTable = nav.getParentEntity().getTableName();
		// Nothing is added when there is no mapping table: either the child row already holds the
		// parent id (convertToDO), or the parent row holds the reference, or the field is
		// standalone CRUD.
		if (rf.getTableName() == null || rf.getTableName().equalsIgnoreCase(getTableName()) || rf.getTableName().equalsIgnoreCase(parentTable) || rf.isStandaloneCRUD()) {
			return;
		}
		Row r = new Row(rf.getTableName());
		// The parent's handler names the referring column and the field's own column takes the new
		// child's id; the row is added at once, outside the collections DataObject.
		r.set(((PreDefaultEntityHandler) nav.getParentEntity().getHandlerInstance()).getReferringColumnName(rf), nav.getParentId());
		r.set(rf.getColumnName(), id);
		DataObject d = new WritableDataObject();
		d.addRow(r);
		DataAccess.add(d);
	}

	/**
	 * Rows given in the input for a standalone collection field (e.g. a sync rule's field_relationship) are added under
	 * the new row, unless a listener queued that field already. On an edit of row id they replace the rows stored under
	 * it: rows given with an id stay, the other stored rows are deleted and rows without an id are added.
	 */
	private void queueStandaloneCollectionRows(APIRequest apiRequest, EntityBeanObject bean, Long id) throws Exception {
		for (Field f : entity.getFields()) {
			// Only standalone collections that refer to an entity are handled; a bean without the
			// field gives null, and nothing is queued.
			JSONArray rows = f.isCollection() && f.isStandaloneCRUD() && f.getRefEntity() != null ? bean.optJSONArray(f.getName()) : null;
			// A field that a listener already queued is left to that sub-request, on add and on
			// edit alike.
			boolean queued = apiRequest.subRequest != null && apiRequest.subRequest.stream().anyMatch(s -> s.parentField == f);
			// Only an edit (id set) compares with the stored children; on an add every given row
			// is queued as new.
			if (rows != null && id != null && !queued) {
				DefaultEntityHandler child = (DefaultEntityHandler) f.getRefEntity().getHandlerInstance();
				SelectQuery sq = new SelectQueryImpl(Table.getTable(child.getTableName()));
				sq.addSelectColumn(Column.getColumn(child.getTableName(), "*"));
				// Stored children are found through the child handler's relationship criteria, as
				// a list under this parent would show them.
				sq.setCriteria(child.getCriteriaForRelationship(sq, entity, id, f));
				// For example, with stored children 4, 5 and 6 and input [{id: 4}, {name: x}], 5
				// and 6 are queued for DELETE and only {name: x} for ADD; 4 stays as stored, and
				// its given values are not applied here.
				List<String> kept = idsOf(rows);
				List<Long> stale = new ArrayList<>();
				JSONArray added = new JSONArray();
				for (Iterator it = DataAccess.get(sq).getRows(child.getTableName()); it.hasNext(); ) {
					Object stored = ((Row) it.next()).get(child.getKeyColumn());
					if (!kept.contains(String.valueOf(stored))) {
						stale.add(Long.valueOf(stored.toString()));
					}
				}
				for (int i = 0; i < rows.length(); i++) {
					if (!(rows.get(i) instanceof JSONObject) || !rows.getJSONObject(i).has("id")) {
						added.put(rows.get(i));
					}
				}
				if (!stale.isEmpty()) {
					apiRequest.addSubRequest(f, new InputData((JSONArray) null, f.getRefEntity(), stale.toArray(new Long[0])), false).operation = EntityOperation.DELETE;
				}
				rows = added;
			}
			if (rows != null && rows.length() > 0 && !queued) {
				// The added rows go into one ADD sub-request that carries the request's
				// trackInputKeys; its navigation under the new row is set when runSubRequests runs
				// it.
				apiRequest.addSubRequest(f, new InputData(rows, f.getRefEntity(), null, apiRequest.requestPolicy.trackInputKeys), false).operation = EntityOperation.ADD;
			}
		}
	}

	/** Runs the requests queued for referred entities (e.g. by a listener) under the new or edited row. */
	private void runSubRequests(APIRequest apiRequest, Long id) throws Exception {
		if (apiRequest.subRequest == null) {
			return;
		}
		List<APIRequest.SubApiRequest> subs = apiRequest.subRequest;
		// The queue is detached before running, so the next bean of the same request starts with
		// an empty queue and nothing runs twice.
		apiRequest.subRequest = null;
		for (APIRequest.SubApiRequest re : subs) {
			if (re.parentField != null) {
				// A sub-request for a field gets a path under this row, with the current path as
				// its grandparent, so its handler sets or checks the parent link.
				re.navigationInfo = new NavigationInfo(entity, id, re.parentField, apiRequest.navigationInfo);
			}
			APIHandler handler = re.entity.getHandlerInstance();
			// handleAPICall of this class records failures in er rather than throwing, so the
			// status is checked after the call.
			handler.handleAPICall(re);
			// Any failure stops the parent's write before its commit, either with the
			// sub-request's own error or with 4001 on the field name (or the entity name).
			if (re.er.getFinalStatus() == MessageType.FAILED) {
				if (isSubReqErrorMsgNeeded()) {
					com.calvodex.sdpod.v3api.message.Message m = re.er.getFailureMessage();
					throw new SDPAPIException(m.getErrorCode(), m.getMessageJSON());
				}
				throw new SDPAPIException(4001, re.parentField != null ? re.parentField.getName() : entity.getName());
			}
		}
	}

	/** Whether a failed sub-request's own message is reported instead of a 4001 on the parent's field. */
	public boolean isSubReqErrorMsgNeeded() {
		return false;
	}

	// ---- diffs and history ----

	private Map<String, FieldDiff> getDiffMap(EntityBeanObject oldBean, EntityBeanObject newBean) {
		// Lists only keys of the new bean. With no old bean (add) every key is a change; otherwise
		// only keys whose values sameValue finds different are included. Keys found only in the
		// old bean never appear.
		Map<String, FieldDiff> diff = new LinkedHashMap<>();
		for (String key : newBean.keySet()) {
			Object old = oldBean == null ? null : oldBean.opt(key);
			Object now = newBean.opt(key);
			if (oldBean == null || !sameValue(old, now)) {
				diff.put(key, new FieldDiff(key, old, now));
			}
		}
		return diff;
	}

	private static boolean sameValue(Object a, Object b) {
		// References compare by id when both have one: {id: 3, name: a} and {id: 3} are equal.
		if (a instanceof JSONObject && b instanceof JSONObject) {
			JSONObject x = (JSONObject) a, y = (JSONObject) b;
			return x.has("id") && y.has("id") ? String.valueOf(x.get("id")).equals(String.valueOf(y.get("id"))) : x.similar(y);
		}
		// An old reference equals a plain new value of its id, so {id: 3} and 3 are equal; the
		// reverse case, a plain old value and an object new one, falls to the string comparison.
		if (a instanceof JSONObject && ((JSONObject) a).has("id")) {
			return String.valueOf(((JSONObject) a).get("id")).equals(String.valueOf(b));
		}
		// Collections compare their id lists in order, so the same ids in another order count as
		// changed.
		if (a instanceof JSONArray && b instanceof JSONArray) {
			return idsOf(a).equals(idsOf(b));
		}
		// Anything else compares by string form, so 5 and the text 5 are equal, and null equals
		// null.
		return String.valueOf(a).equals(String.valueOf(b));
	}

	/** Changed columns of the entity row, as field names with old and new values (referred rows by name). */
	protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception {
		List<FieldDiff> diffs = new ArrayList<>();
		Row oldRow = olddo.getFirstRow(getTableName());
		Row newRow = newdo.getFirstRow(getTableName());
		for (Field f : entity.getFields()) {
			// Only single fields of the base table are compared, and values compare by string
			// form.
			if (f.getColumnName() == null || f.isCollection() || !f.getTableName().equalsIgnoreCase(getTableName())) {
				continue;
			}
			Object o = oldRow.get(f.getColumnName());
			Object n = newRow.get(f.getColumnName());
			if (!Objects.equals(o == null ? null : String.valueOf(o), n == null ? null : String.valueOf(n))) {
				// Changed references are recorded by the referred rows' names, which are null when
				// the referred entity has no name field.
				if (f.getRefEntityName() != null) {
					o = o == null ? null : getNameForReferEntity(o, f);
					n = n == null ? null : getNameForReferEntity(n, f);
				}
				diffs.add(new FieldDiff(getColumnNameForHistoryDiff(f), o, n));
			}
		}
		return diffs;
	}

	/** Column-level differences of two DataObjects, rows of each table paired in order. */
	public List<FieldDiff> getFieldDifference(DataObject olddo, DataObject newdo) throws Exception {
		List<FieldDiff> diffs = new ArrayList<>();
		// Rows of each table are paired by position. Extra new rows compare against nothing,
		// tables and rows found only in olddo are not looked at, and the columns compared are
		// those of the new row.
		for (Object t : newdo.getTableNames()) {
			String table = t.toString();
			Iterator oldRows = olddo.containsTable(table) ? olddo.getRows(table) : null;
			Iterator newRows = newdo.getRows(table);
			while (newRows.hasNext()) {
				Row n = (Row) newRows.next();
				Row o = oldRows != null && oldRows.hasNext() ? (Row) oldRows.next() : null;
				for (Object c : n.getColumns()) {
					String col = c.toString();
					Object ov = o == null ? null : o.get(col);
					Object nv = n.get(col);
					if (!Objects.equals(ov == null ? null : String.valueOf(ov), nv == null ? null : String.valueOf(nv))) {
						diffs.add(new FieldDiff(col, ov, nv));
					}
				}
			}
		}
		return diffs;
	}

	/**
	 * writeHistory looks the field up by this name to decide masking, so masking applies only when
	 * the name is a field name.
	 */
	protected String getColumnNameForHistoryDiff(Field field) {
		return field.getName();
	}

	protected boolean isHistoryToBeCapturedForDelete() {
		return entity.getHistoryTable() != null;
	}

	protected Map<String, Long> getEntityIDMap(NavigationInfo info, Object id) {
		Map<String, Long> ids = new HashMap<>();
		// Walks up the path, mapping each parent and grandparent entity to its id, then this
		// entity to id; for example, child 12 under parent A 7 gives {A: 7, child: 12}.
		for (NavigationInfo n = info; n != null && n.getParentEntity() != null; n = n.getGrandParentInfo()) {
			ids.put(n.getParentEntity().getName(), n.getParentId());
		}
		ids.put(entity.getName(), id == null ? null : Long.valueOf(id.toString()));
		return ids;
	}

	/** Writes the history of an add, edit or delete: on the row, or for a child row, on its parent. */
	protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		// Only an edit has column diffs here; add and delete carry none. An edit that changed no
		// base-table column and has no description writes no history.
		List<FieldDiff> diffs = "edit".equals(operation) ? getDiff(olddo, newdo) : new ArrayList<>();
		if ("edit".equals(operation) && diffs.isEmpty() && desc == null) {
			return diffs;
		}
		Map<String, Long> ids = getEntityIDMap(info, id);
		DataObject rowDO = newdo != null ? newdo : olddo;
		// A row under a parent path writes its history on the parent, not in its own history
		// table.
		if (info != null && info.getParentId() != null) {
			EntityBeanObject partial = newBean != null ? newBean : oldBean;
			propagateHistoryToParent(id, operation, desc, rowDO, info, diffs, partial, ids, null);
		} else {
			// Top-level rows get the row's name or id as the comment unless a description is
			// given.
			writeHistory(id, getOperationNameForHistory(entity, operation, ids), desc != null ? desc : getPrimaryFieldValue(entity, rowDO, diffs), rowDO, null, ids, null, diffs);
		}
		return diffs;
	}

	protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO, NavigationInfo info, List<FieldDiff> historyDiffValues, EntityBeanObject partialObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
		// The parent's handler writes the rows into the parent entity's history table. For an edit
		// this handler computes the operation name; for other operations the parent's handler
		// names it.
		DefaultEntityHandler parent = (DefaultEntityHandler) info.getParentEntity().getHandlerInstance();
		if ("edit".equals(operation)) {
			parent.addHistoryForChildUpdate(info.getParentId(), entity, getOperationNameForHistory(entity, operation, entityIDMap), desc, historyDiffValues, childDO, entityIDMap, additionalInfo);
		} else {
			parent.addHistoryForChildOperation(info.getParentId(), entity, operation, desc, partialObj, childDO, entityIDMap);
		}
	}

	/** The parent's own handling of a child's history, for parents with a history field. */
	public void preHookForChildHistory(Object id, String operation, String desc, DataObject childDO, NavigationInfo info, List<FieldDiff> historyDiffValues, EntityBeanObject partialObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
		// The child entity is the one that the path's referring field refers to, and this handler
		// acts as the parent.
		Entity child = info.getRefField().getRefEntity();
		if ("edit".equals(operation)) {
			addHistoryForChildUpdate(info.getParentId(), child, getOperationNameForHistory(child, operation, entityIDMap), desc, historyDiffValues, childDO, entityIDMap, additionalInfo);
		} else {
			addHistoryForChildOperation(info.getParentId(), child, operation, desc, partialObj, childDO, entityIDMap);
		}
	}

	protected void addHistoryForChildOperation(Long parentId, Entity childEntity, String operation, String desc, EntityBeanObject childObj, DataObject childDO, Map<String, Long> entityIDMap) throws Exception {
		// The child's own values become the diff rows, with empty previous values; without a child
		// bean there are none.
		List<FieldDiff> diffs = childObj == null ? new ArrayList<>() : getHistoryDiffValuesForChildOperation(childEntity, childObj, childDO);
		writeHistory(parentId, getOperationNameForHistory(childEntity, operation, entityIDMap), desc, childDO, childObj, entityIDMap, null, diffs);
	}

	protected void addHistoryForChildUpdate(Long parentId, Entity childEntity, String operationName, String desc, List<FieldDiff> differingValues, DataObject newdo, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
		writeHistory(parentId, operationName, desc, newdo, null, entityIDMap, additionalInfo, differingValues);
	}

	protected List<FieldDiff> getHistoryDiffValuesForChildOperation(Entity childEntity, EntityBeanObject partialObj, DataObject childDO) throws Exception {
		List<FieldDiff> diffs = new ArrayList<>();
		for (String key : partialObj.keySet()) {
			Field f = childEntity.getFieldByName(key);
			// Unknown keys, internal fields and the child's identifier are left out; references
			// are shown by name, and JSON null is stored as null.
			if (f == null || f.isInternal() || f == childEntity.getIdentifierField()) {
				continue;
			}
			Object value = partialObj.get(key);
			if (value != JSONObject.NULL && f.getRefEntityName() != null) {
				value = getNameForReferEntity(value, f);
			}
			diffs.add(new FieldDiff(getColumnNameForHistoryDiff(f), null, value == JSONObject.NULL ? null : value));
		}
		return diffs;
	}

	/** "add", "edit", "delete" for the entity itself; "child_add" and so on for a child entity. */
	protected String getOperationNameForHistory(Entity entityObj, String operation, Map<String, Long> entityIDMap) {
		// For example, for a child entity named task, add becomes task_add; this handler's own
		// entity keeps the plain name.
		return entityObj == entity ? operation : entityObj.getName() + "_" + operation;
	}

	/** The row's name (or id) for the history comment. */
	protected String getPrimaryFieldValue(Entity entityObj, DataObject dataObject, List<FieldDiff> historyDiffValues) throws Exception {
		Field name = entityObj.getFieldByName("name");
		// Falls back to the identifier when there is no name field with a column; the value is
		// read only if dataObject holds that field's table, and is null otherwise.
		Field f = name != null && name.getColumnName() != null ? name : entityObj.getIdentifierField();
		Object v = dataObject == null || !dataObject.containsTable(f.getTableName()) ? null : dataObject.getFirstValue(f.getTableName(), f.getColumnName());
		return v == null ? null : v.toString();
	}

	private void writeHistory(Object id, String operation, String desc, DataObject entityDO, EntityBeanObject partial, Map<String, Long> ids, JSONObject additionalInfo, List<FieldDiff> diffs) throws Exception {
		String historyTable = entity.getHistoryTable();
		// Entities without a history table write nothing.
		if (historyTable == null) {
			return;
		}
		Row history = new Row(historyTable);
		Map<String, Long> idMap = new HashMap<>(ids);
		// idMap always holds this entity's id as a Long parsed from id's string form; the caller's
		// map is copied, not changed.
		idMap.put(entity.getName(), Long.valueOf(id.toString()));
		APIRequest req = APIContext.getAPIRequest();
		// The user is the current request's userId, or the logged-in user when no request is set.
		fillHistoryRow(history, operation, req != null ? req.userId : APIContext.getLoggedInUserId(), desc, entityDO, partial, idMap, additionalInfo);
		DataObject hdo = new WritableDataObject();
		hdo.addRow(history);
		DataAccess.add(hdo);
		// HISTORYID is read back from the added row, so it must be generated on add; the diff rows
		// refer to it, so they are written after it.
		Object historyId = hdo.getFirstValue(historyTable, "HISTORYID");
		if (diffs == null || diffs.isEmpty()) {
			return;
		}
		DataObject ddo = new WritableDataObject();
		for (FieldDiff d : diffs) {
			Row diffRow = new Row(entity.getHistoryDiffTable());
			diffRow.set("HISTORYID", historyId);
			Field f = entity.getFieldByName(d.getFieldOrColName());
			transformHistoryDiffRow(diffRow, operation, d.getFieldOrColName(), d.getOldValue(), d.getNewValue(), f != null && f.isEncrypted());
			ddo.addRow(diffRow);
		}
		DataAccess.add(ddo);
	}

	/** Who did what to which row, when, from where. */
	protected void fillHistoryRow(Row historyRow, String operation, Long userId, String desc, DataObject currentOrChildEntityDO, EntityBeanObject partialChildObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
		// The history row points at the record through the entity's history key column; a shared
		// table keyed by ENTITYID also records the entity name, which getHistoryScopeCriteria
		// filters on.
		historyRow.set(entity.getHistoryFKColumn(), entityIDMap.get(entity.getName()));
		if ("ENTITYID".equals(entity.getHistoryFKColumn())) {
			historyRow.set("ENTITY", entity.getName());
		}
		historyRow.set("OPERATION", operation);
		historyRow.set("OPERATIONOWNERID", userId);
		// The time is in milliseconds; the client IP and user agent come from APIContext.
		historyRow.set("OPERATIONTIME", System.currentTimeMillis());
		historyRow.set("COMMENT", desc);
		historyRow.set("IPADDRESS", APIContext.getClientIP());
		historyRow.set("USERAGENT", APIContext.getUserAgent());
	}

	protected Object transformHistoryDiffRow(Row historyDiffRowData, String operationName, String fieldOrColumnName, Object previousValue, Object currentValue, boolean isEncrypted) throws Exception {
		historyDiffRowData.set("COLUMNNAME", fieldOrColumnName);
		// Encrypted fields show six asterisks instead of either value; null values stay null
		// rather than becoming the text null.
		historyDiffRowData.set("PREV_VALUE", previousValue == null ? null : (isEncrypted ? "******" : String.valueOf(previousValue)));
		historyDiffRowData.set("CURRENT_VALUE", currentValue == null ? null : (isEncrypted ? "******" : String.valueOf(currentValue)));
		return historyDiffRowData;
	}

	/** History rows of the entity (of one row when the path has its id). */
	public Criteria getHistoryFilterCriteria(ListInfo input, Long entityId, NavigationInfo navigationInfo) throws Exception {
		Criteria crit = getHistoryScopeCriteria(navigationInfo);
		// Scope criteria come first; for a path id, the history key column must also equal it.
		// With neither, the result is null and every row of the table is read.
		if (entityId != null) {
			crit = and(crit, new Criteria(Column.getColumn(entity.getHistoryTable(), entity.getHistoryFKColumn()), entityId, QueryConstants.EQUAL));
		}
		return crit;
	}

	protected Criteria getHistoryScopeCriteria(NavigationInfo navigationInfo) throws Exception {
		return "ENTITYID".equals(entity.getHistoryFKColumn()) ? new Criteria(Column.getColumn(entity.getHistoryTable(), "ENTITY"), entity.getName(), QueryConstants.EQUAL) : null;
	}

	protected JSONObject transformHistoryJson(JSONObject historyJson, Row rowData) throws Exception {
		return historyJson;
	}

	private APIResult getHistory(APIRequest apiRequest) throws Exception {
		// List-level authorization comes first. For a single row, the parent check and row-level
		// authorization on the stored bean follow, and a missing row fails in get.
		if (!isAuthorized(newAuthInfo(EntityOperation.GET, null, apiRequest), null, null, apiRequest)) {
			throw new SDPAPIException(4002);
		}
		if (apiRequest.entityId != null) {
			if (!isUnderParent(apiRequest.entityId, apiRequest)) {
				throw new SDPAPIException(4001, "id");
			}
			EntityBeanObject bean = get(apiRequest.entityId);
			if (!isAuthorized(newAuthInfo(EntityOperation.GET, bean, apiRequest), null, bean, apiRequest)) {
				throw new SDPAPIException(4002);
			}
		}
		String table = entity.getHistoryTable();
		ListInfo li = apiRequest.inputData.getListInfo() != null ? apiRequest.inputData.getListInfo() : new ListInfo();
		SelectQuery sq = new SelectQueryImpl(Table.getTable(table));
		sq.addSelectColumn(Column.getColumn(table, "*"));
		Criteria crit = getHistoryFilterCriteria(li, apiRequest.entityId, apiRequest.navigationInfo);
		if (crit != null) {
			sq.setCriteria(crit);
		}
		// Newest first, with one extra row fetched for has_more_rows, as in getList.
		sq.addSortColumn(new SortColumn(Column.getColumn(table, "OPERATIONTIME"), false));
		sq.setRange(new Range(li.getStartIndex(), li.getRowCount() + 1));
		DataObject dobj = DataAccess.get(sq);
		JSONArray arr = new JSONArray();
		Iterator it = dobj.isEmpty() ? null : dobj.getRows(table);
		// The loop stops after row_count + 1 entries, and each entry reads its diff rows with one
		// more query.
		while (it != null && it.hasNext() && arr.length() <= li.getRowCount()) {
			Row row = (Row) it.next();
			JSONObject h = new JSONObject();
			h.put("id", row.get("HISTORYID"));
			h.put("operation", row.get("OPERATION"));
			h.put("by", new JSONObject().put("id", row.get("OPERATIONOWNERID")));
			// time.value is the stored millisecond value as text.
			h.put("time", new JSONObject().put("value", String.valueOf(row.get("OPERATIONTIME"))));
			h.put("description", row.get("COMMENT") == null ? JSONObject.NULL : row.get("COMMENT"));
			DataObject diffs = DataAccess.get(entity.getHistoryDiffTable(), new Criteria(Column.getColumn(entity.getHistoryDiffTable(), "HISTORYID"), row.get("HISTORYID"), QueryConstants.EQUAL));
			Iterator dit = diffs.isEmpty() ? null : diffs.getRows(entity.getHistoryDiffTable());
			JSONArray diffArr = new JSONArray();
			while (dit != null && dit.hasNext()) {
				Row d = (Row) dit.next();
				diffArr.put(new JSONObject().put("field", d.get("COLUMNNAME")).put("previous_value", d.get("PREV_VALUE") == null ? JSONObject.NULL : d.get("PREV_VALUE"))
						.put("current_value", d.get("CURRENT_VALUE") == null ? JSONObject.NULL : d.get("CURRENT_VALUE")));
			}
			h.put("diff", diffArr);
			arr.put(transformHistoryJson(h, row));
		}
		boolean hasMore = arr.length() > li.getRowCount();
		if (hasMore) {
			arr.remove(arr.length() - 1);
		}
		return new APIResult(new ListResponse("history", arr, li, new EntityMessages(apiRequest.entityId), arr.length(), hasMore));
	}

	private static Criteria and(Criteria a, Criteria b) {
		// A null-tolerant AND: a null side gives the other side, and two nulls give null.
		return a == null ? b : (b == null ? a : a.and(b));
	}
}
