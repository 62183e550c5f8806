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
 * machines): the field's column is the row's column that holds the asset's id. Software given by
 * name is the software list's row of that name, added when the name is new.
 */
public class AssetSubEntityHandler extends DefaultEntityHandler
{
	public AssetSubEntityHandler(Entity entity) {
		super(entity);
	}

	private static boolean isHeldThrough(Field referringField) {
		return referringField != null && referringField.isStandaloneCRUD() && referringField.getColumnName() != null;
	}

	@Override
	public Criteria getCriteriaForRelationship(SelectQuery sq, Entity referringEntity, Long referringEntityId, Field referringField) throws SDPAPIException {
		if (isHeldThrough(referringField) && referringEntityId != null) {
			return new Criteria(Column.getColumn(getTableName(), referringField.getColumnName()), referringEntityId, QueryConstants.EQUAL);
		}
		return super.getCriteriaForRelationship(sq, referringEntity, referringEntityId, referringField);
	}

	@Override
	public void add(APIRequest apiRequest) {
		addSoftwareByName(apiRequest);
		super.add(apiRequest);
	}

	@Override
	public void edit(APIRequest apiRequest) {
		addSoftwareByName(apiRequest);
		super.edit(apiRequest);
	}

	/** Software given by name gets its id before the input is validated. */
	private void addSoftwareByName(APIRequest apiRequest) {
		EntityBeanObject[] beans = apiRequest.inputData.getBeanObjectArrayInInput();
		for (int i = 0; beans != null && i < beans.length; i++) {
			JSONObject software = beans[i] == null ? null : beans[i].optJSONObject("software");
			if (software != null && !software.has("id") && software.optString("name", null) != null) {
				try {
					software.put("id", getOrAddSoftware(software.getString("name")));
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		}
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject dobj = super.convertToDO(apiRequest);
		NavigationInfo nav = apiRequest.navigationInfo;
		if (nav != null && nav.getParentId() != null && isHeldThrough(nav.getRefField())) {
			dobj.getFirstRow(getTableName()).set(nav.getRefField().getColumnName(), nav.getParentId());
		}
		return dobj;
	}

	private Object getOrAddSoftware(String name) throws Exception {
		DataObject dobj = DataAccess.get("SoftwareList", new Criteria(Column.getColumn("SoftwareList", "SOFTWARENAME"), name, QueryConstants.EQUAL, false));
		if (!dobj.isEmpty()) {
			return dobj.getFirstValue("SoftwareList", "SOFTWAREID");
		}
		Row row = new Row("SoftwareList");
		row.set("SOFTWARENAME", name);
		dobj = new WritableDataObject();
		dobj.addRow(row);
		DataAccess.add(dobj);
		return row.get("SOFTWAREID");
	}
}
