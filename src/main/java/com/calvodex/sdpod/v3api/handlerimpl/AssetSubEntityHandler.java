/*
 * Handles rows an asset owns through a column of its own. Queries filter by that column, and new
 * rows take the parent asset id from the navigation. References given only by name are found or
 * created before the default add or edit. Detail tables keyed by the row's own id are read,
 * written and deleted with it.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import org.json.JSONObject;

/**
 * Handler of the rows an asset holds through a field of its own (software installations, virtual
 * machines, service packs): the field's column is the row's column that holds the asset's id. A
 * referred row given by name (software, service pack) is the row of that name, added when the
 * name is new, with the rows it refers to by name (a software's type, category and manufacturer).
 * A field kept in another table (an installation's usage and product key) is that table's row
 * holding the record's id.
 */
public class AssetSubEntityHandler extends DefaultEntityHandler
{
	public AssetSubEntityHandler(Entity entity) {
		super(entity);
	}

	private static boolean isHeldThrough(Field referringField) {
		// Both a standalone CRUD field and a column are needed for the column to hold the parent's
		// id.
		return referringField != null && referringField.isStandaloneCRUD() && referringField.getColumnName() != null;
	}

	@Override
	public Criteria getCriteriaForRelationship(SelectQuery sq, Entity referringEntity, Long referringEntityId, Field referringField) throws SDPAPIException {
		if (isHeldThrough(referringField) && referringEntityId != null) {
			return new Criteria(Column.getColumn(getTableName(), referringField.getColumnName()), referringEntityId, QueryConstants.EQUAL);
		}
		// Any other relationship, or a call without a parent id, keeps the default criteria.
		return super.getCriteriaForRelationship(sq, referringEntity, referringEntityId, referringField);
	}

	@Override
	public void add(APIRequest apiRequest) {
		// Names are resolved first, so the default add sees ids in place of names.
		addReferredByName(apiRequest);
		super.add(apiRequest);
	}

	@Override
	public void edit(APIRequest apiRequest) {
		addReferredByName(apiRequest);
		super.edit(apiRequest);
	}

	/** Referred rows given by name get their ids before the input is validated. */
	private void addReferredByName(APIRequest apiRequest) {
		EntityBeanObject[] beans = apiRequest.inputData.getBeanObjectArrayInInput();
		// A null bean array or null elements are tolerated.
		for (int i = 0; beans != null && i < beans.length; i++) {
			for (Field field : entity.getFields()) {
				JSONObject value = beans[i] == null ? null : beans[i].optJSONObject(field.getName());
				// Only an object reference with a name and no id is resolved; a reference that
				// already has an id is left as given.
				if (field.getRefEntity() != null && value != null && !value.has("id") && value.optString("name", null) != null) {
					try {
						value.put("id", getOrAddByName(field.getRefEntity(), value));
					} catch (Exception e) {
						// add and edit declare no checked exceptions, so failures are wrapped
						// unchecked.
						throw new IllegalStateException(e);
					}
				}
			}
		}
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject dobj = super.convertToDO(apiRequest);
		NavigationInfo nav = apiRequest.navigationInfo;
		if (nav != null && nav.getParentId() != null && isHeldThrough(nav.getRefField())) {
			// The parent's id is written into the holding column, replacing any input value.
			dobj.getFirstRow(getTableName()).set(nav.getRefField().getColumnName(), nav.getParentId());
		}
		writeDetails(apiRequest.inputData.getCurrentBeanObject(), dobj);
		return dobj;
	}

	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		super.updateDOForEdit(apiRequest, dobj);
		writeDetails(apiRequest.inputData.getCurrentBeanObject(), dobj);
	}

	@Override
	protected void fillDOForCollectionFields(DataObject dobj, Long id) throws Exception {
		super.fillDOForCollectionFields(dobj, id);
		for (String table : getDetailTables()) {
			// Detail tables are keyed by this record's own key column, not by WORKSTATIONID.
			dobj.merge(DataAccess.get(table, new Criteria(Column.getColumn(table, getKeyColumn()), id, QueryConstants.EQUAL)));
		}
	}

	@Override
	protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
		EntityBeanObject bean = super.convertToJSON(apiRequest, dobj);
		for (Field f : entity.getFields()) {
			if (isDetailField(f) && dobj.containsTable(f.getTableName())) {
				bean.put(f.getName(), toJSONValue(f, dobj.getFirstValue(f.getTableName(), f.getColumnName())));
			}
		}
		// an installation's software carries the software's type and category
		JSONObject software = entity.getFieldByName("software") != null ? bean.optJSONObject("software") : null;
		if (software != null) {
			// Costs one extra read per converted row. getLong throws when the software object
			// lacks an id.
			EntityBeanObject stored = ((DefaultEntityHandler) entity.getFieldByName("software").getRefEntity().getHandlerInstance()).get(software.getLong("id"));
			software.put("type", stored.get("type")).put("category", stored.get("category"));
		}
		return bean;
	}

	/** The detail rows take the values the bean holds. */
	private void writeDetails(EntityBeanObject bean, DataObject dobj) throws Exception {
		Object id = dobj.getFirstRow(getTableName()).get(getKeyColumn());
		for (Field f : entity.getFields()) {
			// Only fields present in the bean are written; absent fields leave their detail rows
			// unchanged.
			if (isDetailField(f) && bean.has(f.getName())) {
				Row row = getDetailRow(dobj, f.getTableName(), getKeyColumn(), id);
				row.set(f.getColumnName(), toDBValue(f, bean.get(f.getName())));
				dobj.updateRow(row);
			}
		}
	}

	@Override
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws Exception {
		Object id = entityDO.getFirstValue(getTableName(), getKeyColumn());
		for (String table : getDetailTables()) {
			// Removes only the detail-table rows keyed by this record's id.
			DataAccess.delete(new Criteria(Column.getColumn(table, getKeyColumn()), id, QueryConstants.EQUAL));
		}
	}

	private Object getOrAddByName(Entity ref, JSONObject value) throws Exception {
		String table = ref.getTableName();
		// If a row matches the name, the first one is used and its id returned; nothing is
		// written.
		DataObject dobj = DataAccess.get(table, new Criteria(Column.getColumn(table, ref.getFieldByName("name").getColumnName()), value.get("name"), QueryConstants.EQUAL, false));
		if (!dobj.isEmpty()) {
			return dobj.getFirstValue(table, ref.getIdentifierField().getColumnName());
		}
		Row row = new Row(table);
		// A new row takes each input key that names a field with a column. A nested name-only
		// reference is found or added recursively first, so its id is stored; for example, a
		// referred {"name": "X"} yields X's id.
		for (String key : value.keySet()) {
			Field field = ref.getFieldByName(key);
			Object v = value.get(key);
			if (field != null && field.getRefEntity() != null && v instanceof JSONObject && !((JSONObject) v).has("id") && ((JSONObject) v).optString("name", null) != null) {
				v = getOrAddByName(field.getRefEntity(), (JSONObject) v);
			}
			if (field != null && field.getColumnName() != null) {
				row.set(field.getColumnName(), toDBValue(field, v));
			}
		}
		dobj = new WritableDataObject();
		dobj.addRow(row);
		DataAccess.add(dobj);
		// The id is read from the row after the add.
		return row.get(ref.getIdentifierField().getColumnName());
	}
}
