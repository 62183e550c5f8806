/*
 * Gives typed access to a CMDB item row: enum-keyed presence checks, name, linked entity and
 * instance, site and UDF values. All writes go through the bean's read-only guard.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Field;
import org.json.JSONObject;

/** A configuration item of the CMDB; it may be linked to an instance of another entity (linked_entity/linked_instance). */
public class Ci extends EntityBeanObject
{
	public enum CiField
	{
		CREATED_BY("created_by"), CREATED_TIME("created_time"), LAST_UPDATED_BY("last_updated_by"), LAST_UPDATED_TIME("last_updated_time"),
		ATTACHMENTS("attachments"), LINKED_ENTITY("linked_entity"), LINKED_INSTANCE("linked_instance"), UDF_FIELDS("udf_fields");

		private final String name;

		CiField(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}

	public boolean has(CiField field) {
		// Checks the JSON key named by the enum constant, not the constant's Java name.
		return has(field.getName());
	}

	public Object remove(Field field) {
		// Removal goes through EntityBeanObject.remove, so it throws on a read-only bean.
		return remove(field.getName());
	}

	public String getName() {
		return optString("name", null);
	}

	public void setName(String name) {
		put("name", name);
	}

	public JSONObject getLinkedEntity() {
		return optJSONObject("linked_entity");
	}

	public JSONObject getLinkedInstance() {
		return optJSONObject("linked_instance");
	}

	public JSONObject getSite() {
		return optJSONObject("site");
	}

	public Long getSiteID() {
		// Reads both {"id": n} and a bare id.
		return refId("site");
	}

	public void setSiteID(Long siteId) {
		// A null id stores JSON null, which clears the site rather than removing the key. Any
		// other id is stored as {"id": ...}.
		put("site", siteId == null ? JSONObject.NULL : new JSONObject().put("id", siteId));
	}

	public JSONObject getUdfFields() {
		return optJSONObject("udf_fields");
	}
}
