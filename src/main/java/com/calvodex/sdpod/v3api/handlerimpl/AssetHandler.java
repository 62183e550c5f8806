package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handler of the asset entities (asset_asset, asset_computer and the product types under them): an
 * asset is its Resources row, typed by its entity (ENTITY_ID), with the rows of its details (one a
 * table, such as SystemInfo and OsInfo) and of its hardware collections (the rows of the collection's
 * entity, such as NetworkInfo), all holding the asset's id as WORKSTATIONID. A scan's history entry
 * goes in the group of its operation (AssetHistoryGroup), whose source is SCAN.
 */
public class AssetHandler extends DefaultEntityHandler
{
	private static final String ASSET_KEY = "WORKSTATIONID";

	public AssetHandler(Entity entity) {
		super(entity);
	}

	/** In the metainfo a single reference to an entity is a lookup of that entity, as the CMDB XML API reads it. */
	public APIResult handleOperation(APIRequest apiRequest) throws Exception {
		return withLookups(super.handleOperation(apiRequest), apiRequest);
	}

	/** A product type's asset (asset_computer, asset_workstation, ...) is also answered under asset_asset, where readers such as a scan's last-scan update read it. */
	@Override
	public void handleAPICall(APIRequest apiRequest) throws Exception {
		if (!"asset_asset".equals(entity.getName())) {
			apiRequest.er.setAlsoNamed("asset_asset");
		}
		super.handleAPICall(apiRequest);
	}

	/** The list of an asset entity holds the records of its module and of its child modules (asset_asset all, asset_computer computers and workstations). */
	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		Long module = SDModuleUtil.getEntityID(entity.getName());
		List<Long> modules = SDModuleUtil.getChildModules(module);
		modules.add(module);
		query.setCriteria(new Criteria(Column.getColumn(getTableName(), "ENTITY_ID"), modules.toArray(), QueryConstants.IN));
	}

	/** A collection of rows the asset holds in its sub-entity's table. */
	private boolean isHardwareCollection(Field f) {
		return f.isCollection() && !f.isStandaloneCRUD() && f.getColumnName() == null && f.getRefEntity() != null;
	}

	/** The detail tables, and the tables of the asset's hardware collections. */
	@Override
	protected Set<String> getDetailTables() {
		Set<String> tables = super.getDetailTables();
		for (Field f : entity.getFields()) {
			if (isHardwareCollection(f)) {
				tables.add(f.getRefEntity().getTableName());
			}
		}
		return tables;
	}

	@Override
	public DataObject getEntityDO(Long id) throws Exception {
		DataObject dobj = super.getEntityDO(id);
		if (!dobj.isEmpty()) {
			for (String table : getDetailTables()) {
				dobj.merge(DataAccess.get(table, new Criteria(Column.getColumn(table, ASSET_KEY), id, QueryConstants.EQUAL)));
			}
		}
		return dobj;
	}

	@Override
	protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
		EntityBeanObject bean = super.convertToJSON(apiRequest, dobj);
		for (Field f : entity.getFields()) {
			if (isDetailField(f) && dobj.containsTable(f.getTableName())) {
				Object value = toJSONValue(f, dobj.getFirstValue(f.getTableName(), f.getColumnName()));
				if (f.getGroup() == null) {
					bean.put(f.getName(), value);
				} else {
					JSONObject holder = bean.optJSONObject(f.getGroup()) == null ? new JSONObject() : bean.optJSONObject(f.getGroup());
					bean.put(f.getGroup(), holder.put(f.getName(), value));
				}
			} else if (isHardwareCollection(f) && dobj.containsTable(f.getRefEntity().getTableName())) {
				DefaultEntityHandler sub = (DefaultEntityHandler) f.getRefEntity().getHandlerInstance();
				JSONArray rows = new JSONArray();
				for (Iterator it = dobj.getRows(f.getRefEntity().getTableName()); it.hasNext();) {
					DataObject one = new WritableDataObject();
					one.addRow((Row) it.next());
					rows.put(sub.convertToJSON(apiRequest, one));
				}
				bean.put(f.getName(), rows);
			}
		}
		return bean;
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject dobj = super.convertToDO(apiRequest);
		Row asset = dobj.getFirstRow(getTableName());
		if (asset.get("ENTITY_ID") == null) {
			asset.set("ENTITY_ID", SDModuleUtil.getEntityID(entity.getName()));
		}
		writeDetails(apiRequest.inputData.getCurrentBeanObject(), asset.get(getKeyColumn()), dobj);
		return dobj;
	}

	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		super.updateDOForEdit(apiRequest, dobj);
		Object assetId = dobj.getFirstValue(getTableName(), getKeyColumn());
		if (!getDetailTables().contains("SystemInfo")) {
			dobj.merge(DataAccess.get("SystemInfo", new Criteria(Column.getColumn("SystemInfo", ASSET_KEY), assetId, QueryConstants.EQUAL)));
		}
		writeDetails(apiRequest.inputData.getCurrentBeanObject(), assetId, dobj);
	}

	/**
	 * The detail rows take the values the bean holds (a grouped field under its group); each hardware
	 * collection the bean holds replaces the asset's rows of its table. An asset with SystemInfo fields
	 * (a workstation) gets its SystemInfo row with its name, as a scan writes it, even without a
	 * computer_system value: the readers of its details (AssetUtil.getHWInfo) start from that row. An
	 * asset edited through an entity without them (asset_asset, as a scan's rename) has its name written
	 * to the SystemInfo row its record holds, where a scan looks the name up.
	 */
	private void writeDetails(EntityBeanObject bean, Object assetId, DataObject dobj) throws Exception {
		for (Field f : entity.getFields()) {
			JSONObject holder = f.getGroup() == null ? bean : bean.optJSONObject(f.getGroup());
			if (isDetailField(f) && holder != null && holder.has(f.getName())) {
				Row row = getDetailRow(dobj, f.getTableName(), ASSET_KEY, assetId);
				row.set(f.getColumnName(), toDBValue(f, holder.get(f.getName())));
				dobj.updateRow(row);
			} else if (isHardwareCollection(f) && bean.optJSONArray(f.getName()) != null) {
				Entity sub = f.getRefEntity();
				String table = sub.getTableName();
				if (dobj.containsTable(table)) {
					dobj.deleteRows(table, new Criteria(Column.getColumn(table, ASSET_KEY), assetId, QueryConstants.EQUAL));
				}
				JSONArray rows = bean.getJSONArray(f.getName());
				for (int i = 0; i < rows.length(); i++) {
					JSONObject values = rows.getJSONObject(i);
					Row row = new Row(table);
					row.set(ASSET_KEY, assetId);
					for (Field sf : sub.getFields()) {
						if (sf != sub.getIdentifierField() && sf.getColumnName() != null && values.has(sf.getName())) {
							row.set(sf.getColumnName(), toDBValue(sf, values.get(sf.getName())));
						}
					}
					dobj.addRow(row);
				}
			}
		}
		if ((getDetailTables().contains("SystemInfo") || dobj.containsTable("SystemInfo")) && bean.has("name")) {
			Row row = getDetailRow(dobj, "SystemInfo", ASSET_KEY, assetId);
			row.set("WORKSTATIONNAME", bean.get("name"));
			dobj.updateRow(row);
		}
	}

	/** The asset's detail, hardware, software and service pack rows (all holding its id as WORKSTATIONID) go with it, so a later scan of its name finds none. */
	@Override
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws Exception {
		Object assetId = entityDO.getFirstValue(getTableName(), getKeyColumn());
		Set<String> tables = getDetailTables();
		for (Field f : entity.getFields()) {
			if (f.isCollection() && f.getRefEntity() != null && ASSET_KEY.equalsIgnoreCase(f.getColumnName())) {
				tables.add(f.getRefEntity().getTableName());
			}
		}
		for (String table : tables) {
			DataAccess.delete(new Criteria(Column.getColumn(table, ASSET_KEY), assetId, QueryConstants.EQUAL));
		}
	}

	/** A scan that changed no column of the asset is still an operation on it, and has its history entry; so has an edit that only describes itself (a reconcile's history_description). */
	@Override
	protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		List<FieldDiff> diffs = super.addHistoryForOperation(id, operation, desc, newdo, olddo, info, oldBean, newBean);
		if ("edit".equals(operation) && diffs.isEmpty() && getOperation() != null) {
			super.addHistoryForOperation(id, "scan", desc, newdo, olddo, info, oldBean, newBean);
		} else if ("edit".equals(operation) && diffs.isEmpty() && getHistoryDescription() != null) {
			super.addHistoryForOperation(id, operation, getHistoryDescription(), newdo, olddo, info, oldBean, newBean);
		}
		return diffs;
	}

	/** The operation (operation_identifier, status, trigger and code) that the request's bean carries; null when none. */
	private EntityBeanObject getOperation() {
		APIRequest req = APIContext.getAPIRequest();
		EntityBeanObject bean = req == null ? null : req.inputData.getCurrentBeanObject();
		return bean != null && bean.has("operation_identifier") ? bean : null;
	}

	/** The history_description that the request's bean carries; null when none. */
	private String getHistoryDescription() {
		APIRequest req = APIContext.getAPIRequest();
		EntityBeanObject bean = req == null ? null : req.inputData.getCurrentBeanObject();
		return bean != null && bean.opt("history_description") instanceof String ? bean.getString("history_description") : null;
	}

	@Override
	protected void fillHistoryRow(Row historyRow, String operation, Long userId, String desc, DataObject currentOrChildEntityDO, EntityBeanObject partialChildObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
		super.fillHistoryRow(historyRow, operation, userId, desc, currentOrChildEntityDO, partialChildObj, entityIDMap, additionalInfo);
		historyRow.set("DESCRIPTION", getHistoryDescription());
		EntityBeanObject bean = getOperation();
		if (bean == null) {
			return;
		}
		Row group = new Row("AssetHistoryGroup");
		DataObject source = DataAccess.get("OperationSource", new Criteria(Column.getColumn("OperationSource", "NAME"), "SCAN", QueryConstants.EQUAL));
		group.set("SOURCE", source.isEmpty() ? null : source.getFirstValue("OperationSource", "SOURCEID"));
		group.set("OPERATION_IDENTIFIER", bean.optString("operation_identifier"));
		group.set("OPERATION_STATUS", bean.optJSONObject("operation_status") == null ? null : bean.getJSONObject("operation_status").opt("name"));
		group.set("OPERATION_TRIGGER", bean.optJSONObject("operation_triggered_by") == null ? null : bean.getJSONObject("operation_triggered_by").opt("name"));
		group.set("OPERATION_CODE", bean.optJSONObject("operation_status_code") == null ? null : bean.getJSONObject("operation_status_code").opt("id"));
		DataObject gdo = new WritableDataObject();
		gdo.addRow(group);
		DataAccess.add(gdo);
		historyRow.set("GROUP_ID", group.get("HISTORYID"));
	}
}
