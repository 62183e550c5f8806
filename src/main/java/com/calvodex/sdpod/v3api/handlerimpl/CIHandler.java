/*
 * Adapts default entity handling for CIs. Reference fields without a target entity read as bare id
 * objects, and the CI type gains its display name. Metainfo results get lookups, and new rows take
 * ENTITY_ID from the EntityDefinition rows that match the entity's API name.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.utils.DataSyncUtil;
import java.util.Iterator;
import org.json.JSONObject;

/** Handler of configuration items (CI entities); rows are read as Ci beans. */
public class CIHandler extends DefaultEntityHandler
{
	public CIHandler(Entity entity) {
		super(entity);
	}

	/**
	 * Site and linked instance refer to rows of no fixed entity; they read back as {"id": ...}, as Ci reads them. The CI
	 * type also carries its display name, which the CMDB XML API shows.
	 */
	protected Object toJSONValue(Field f, Object value) throws Exception {
		// Bypasses the default conversion; for example, a value 12 with no referred entity gives
		// {"id": 12}.
		if (value != null && f.getFieldType() == FieldType.REFERED_FIELD && f.getRefEntity() == null) {
			return new JSONObject().put("id", value);
		}
		Object json = super.toJSONValue(f, value);
		// The default result for ci_type is cast to a JSONObject. A missing definition sets
		// display_name to JSON null.
		if (value != null && "ci_type".equals(f.getName())) {
			DataObject definition = DataAccess.get("EntityDefinition", new Criteria(Column.getColumn("EntityDefinition", "ENTITY_ID"), value, QueryConstants.EQUAL));
			((JSONObject) json).put("display_name", definition.isEmpty() ? JSONObject.NULL : definition.getFirstValue("EntityDefinition", "DISPLAY_NAME"));
		}
		return json;
	}

	/** In the metainfo a single reference to an entity is a lookup of that entity, as the CMDB XML API reads it. */
	public APIResult handleOperation(APIRequest apiRequest) throws Exception {
		return withLookups(super.handleOperation(apiRequest), apiRequest);
	}

	/**
	 * A new CI is of the CI type its entity is (the EntityDefinition row of the entity's API name), unless a type is given;
	 * of several types of that name, a copy that a sync rule makes is of the type the running rule adds it into.
	 */
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject dobj = super.convertToDO(apiRequest);
		Row row = dobj.getFirstRow(getTableName());
		if (row.get("ENTITY_ID") == null) {
			DataObject definition = DataAccess.get("EntityDefinition", new Criteria(Column.getColumn("EntityDefinition", "API_NAME"), entity.getName(), QueryConstants.EQUAL));
			// The destination module is looked up only when the request carries a fromSyncRule
			// transient value; otherwise null matches no type.
			Long destination = apiRequest.getTransientValue("fromSyncRule") != null ? DataSyncUtil.getInstance().getDestinationModuleID() : null;
			for (Iterator<?> types = definition.getRows("EntityDefinition"); types.hasNext();) {
				Long type = ((Row) types.next()).getLong("ENTITY_ID");
				// The first type fills ENTITY_ID, and a later one replaces it only if it equals
				// the destination. For example, types 10 and 20 with destination 20 give 20; with
				// no destination they give 10. No matching row leaves ENTITY_ID null.
				if (row.get("ENTITY_ID") == null || type.equals(destination)) {
					row.set("ENTITY_ID", type);
				}
			}
		}
		return dobj;
	}
}
