/*
 * Reads one field's metadata JSON, with a default for each property whose key is absent. A Field
 * built for an entity writes its own name into that JSON. The table, type and display lookups fall
 * back to the entity's table, STRING and the field's name.
 */
package com.calvodex.sdpod.v3api.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/** One field of an entity, as the entity metadata file describes it. */
public class Field
{
	protected final JSONObject meta;
	protected Entity entity;

	public Field(JSONObject meta) {
		this.meta = meta;
	}

	Field(Entity entity, String name, JSONObject meta) {
		// put returns the same JSON object, so the name is written into the metadata before the
		// constructor keeps it.
		this(meta.put("name", name));
		this.entity = entity;
	}

	public String getName() {
		return meta.getString("name");
	}

	public Entity getEntity() {
		return entity;
	}

	public FieldType getFieldType() {
		return FieldType.fromName(meta.optString("type", null));
	}

	public String getTableName() {
		// A field without its own table uses the entity's; a field not tied to an entity then
		// gives null.
		return meta.optString("table", entity != null ? entity.getTableName() : null);
	}

	public String getColumnName() {
		return meta.optString("column", null);
	}

	public String getRefEntityName() {
		return meta.optString("ref_entity", null);
	}

	public Entity getRefEntity() {
		// Resolved by name on every call. A reference to an entity found neither in the metadata
		// nor among the stored modules gives null.
		return getRefEntityName() == null ? null : Entity.getByName(getRefEntityName());
	}

	public String getGroup() {
		return meta.optString("group", null);
	}

	public String getDecimal() {
		return meta.optString("decimal", null);
	}

	public String getDisplayType() {
		return meta.optString("display_type", getFieldType().name());
	}

	public String getDisplayValue() {
		return meta.optString("display_name", getName());
	}

	public String getUdfTemplateTableName() {
		return meta.optString("udf_template_table", null);
	}

	public List<Object> getAllowedValues() {
		JSONArray values = meta.optJSONArray("allowed_values");
		// A missing allowed_values gives an immutable empty list; otherwise the result is a new
		// list of the array's values.
		return values == null ? Collections.emptyList() : values.toList();
	}

	public List<TupleProperty> getTuplePropertyList() {
		List<TupleProperty> list = new ArrayList<>();
		// Empty when no max_count is set; otherwise it holds a single property with that limit.
		if (meta.has("max_count")) {
			list.add(new TupleProperty(meta.getInt("max_count")));
		}
		return list;
	}

	public boolean isCollection() {
		return meta.optBoolean("collection");
	}

	public boolean isNullable() {
		// Fields are nullable unless the metadata says otherwise, while every other flag here
		// defaults to false.
		return meta.optBoolean("nullable", true);
	}

	public boolean isUnique() {
		return meta.optBoolean("unique");
	}

	public boolean isInternal() {
		return meta.optBoolean("internal");
	}

	public boolean isEncrypted() {
		return meta.optBoolean("encrypted");
	}

	public boolean isGroupHolder() {
		return meta.optBoolean("group_holder");
	}

	public boolean isStandaloneCRUD() {
		return meta.optBoolean("standalone_crud");
	}

	public boolean isUDFFieldHolder() {
		return meta.optBoolean("udf_holder");
	}

	/** Values kept as JSON text in their column (conditions, mappings). */
	public boolean isJSON() {
		return meta.optBoolean("json");
	}

	public boolean isTranslationHolder() {
		return meta.optBoolean("translation_holder");
	}

	public boolean isDummyColumn() {
		return getColumnName() == null;
	}

	public boolean isDynamicField() {
		return false;
	}

	public boolean isReferField() {
		return getFieldType() == FieldType.REFERED_FIELD || getRefEntityName() != null;
	}

	public String toString() {
		return getName();
	}
}
