/*
 * Validates an entity's input in stages against the field metadata. validateAndPreProcess checks
 * value types and trims strings in place. preValidate checks mandatory fields and turns references
 * given by name into ids. validate repeats the mandatory check and adds unique and reference-rule
 * checks, limited by the diff of changed fields. The unique check and the name lookup query the
 * database through DataAccess, and the rules come from the entity's handler, which must be a
 * DefaultEntityHandler.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Checks an entity's input against its metadata: known fields and value types (validateAndPreProcess), mandatory
 * fields, unique fields and referred rows (validate). Entities name a subclass for their own rules.
 */
public class DefaultEntityValidator
{
	protected final Entity entity;

	public DefaultEntityValidator(Entity entity) {
		this.entity = entity;
	}

	/** Values of the wrong type are 4001; strings are trimmed. */
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		for (String key : newBean.keySet().toArray(new String[0])) {
			Field field = entity.getFieldByName(key);
			Object value = newBean.get(key);
			// Keys unknown to the metadata and explicit JSON nulls pass unchecked here; nulls meet
			// the mandatory check instead.
			if (field == null || value == JSONObject.NULL) {
				continue;
			}
			FieldType type = field.getFieldType();
			try {
				switch (type) {
					case INT: case LONG: case SEQUENCE_NUMBER:
						// Numbers pass as they are, and text must parse as a whole number after
						// trimming: " 12 " passes while "12.5" is 4001. Collection values are not
						// checked here.
						if (!field.isCollection() && !(value instanceof Number)) {
							Long.parseLong(value.toString().trim());
						}
						break;
					case FLOAT: case DOUBLE: case COST: case MEMORY:
						if (!field.isCollection() && !(value instanceof Number)) {
							Double.parseDouble(value.toString().trim());
						}
						break;
					case BOOLEAN:
						// Accepts Boolean values or the text "true" or "false" in any case; "yes"
						// is 4001.
						if (!(value instanceof Boolean) && !"true".equalsIgnoreCase(value.toString()) && !"false".equalsIgnoreCase(value.toString())) {
							throw new SDPAPIException(4001, key);
						}
						break;
					case STRING: case EMAIL: case I18N_STRING: case HTML:
						if (value instanceof String) {
							// Only String values are trimmed, so a number sent for a string field
							// keeps its type.
							newBean.put(key, ((String) value).trim());
						}
						break;
					default:
				}
			} catch (NumberFormatException e) {
				throw new SDPAPIException(4001, key);
			}
		}
	}

	public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
	}

	/** A referred row given by its name ({"name": ...}) stands for its id; no such row is 4001. */
	private Object getIdByName(Field field, Object name) throws Exception {
		Entity ref = field.getRefEntity();
		Field nameField = ref.getFieldByName("name");
		// Matches the referred entity's name column exactly. When several rows match, the first
		// row's identifier is used.
		DataObject dobj = DataAccess.get(nameField.getTableName(), new Criteria(Column.getColumn(nameField.getTableName(), nameField.getColumnName()), name, QueryConstants.EQUAL));
		if (dobj.isEmpty()) {
			throw new SDPAPIException(4001, field.getName());
		}
		Field id = ref.getIdentifierField();
		return dobj.getFirstValue(id.getTableName(), id.getColumnName());
	}

	/** A mandatory field missing from an add, or emptied by an edit, is 4012. */
	public void checkMandatoryFields(EntityOperation oper, EntityBeanObject currentBean) throws SDPAPIException {
		for (Field field : entity.getFields()) {
			// The identifier field is never checked here.
			if (field != entity.getIdentifierField() && !doNullableCheck(field, oper, currentBean)) {
				throw new SDPAPIException(4012, field.getName());
			}
		}
	}

	/** Runs on the input before the entity's own rules read it: mandatory fields, and referred rows given by name get their ids (where the referred entity stores its names: a value-only entity keeps the name). */
	public void preValidate(EntityOperation oper, EntityBeanObject input) throws Exception {
		checkMandatoryFields(oper, input);
		for (String key : input.keySet()) {
			Field field = entity.getFieldByName(key);
			Object value = input.get(key);
			// Only references whose target has a column-backed name field are resolved. The JSON
			// object is changed in place, so the bean itself now carries the id.
			Field nameField = field == null || field.getRefEntity() == null ? null : field.getRefEntity().getFieldByName("name");
			if (nameField != null && nameField.getColumnName() != null && value instanceof JSONObject && !((JSONObject) value).has("id") && ((JSONObject) value).has("name")) {
				((JSONObject) value).put("id", getIdByName(field, ((JSONObject) value).get("name")));
			}
		}
	}

	/** Mandatory, unique and reference checks of every field; a failure throws. */
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
		EntityOperation oper = apiRequest.operation;
		checkMandatoryFields(oper, currentBean);
		for (Field field : entity.getFields()) {
			if (field == entity.getIdentifierField()) {
				continue;
			}
			if (field.isUnique() && !doIndividualUniqueCheck(field, oper, diff, currentBean)) {
				throw new SDPAPIException(4008, field.getName());
			}
			// With a diff, only changed reference fields are checked; with no diff, every
			// reference present in the bean is checked.
			if (field.getRefEntity() != null && currentBean.has(field.getName()) && (diff == null || diff.containsKey(field.getName()))) {
				// The rule validator comes from the entity's handler, and a field that gets none
				// is not checked.
				RuleValidator rv = ((DefaultEntityHandler) entity.getHandlerInstance()).getRuleValidatorInstance(entity, field, currentBean, "validation");
				Object value = currentBean.opt(field.getName());
				if (rv != null && field.isCollection() && value instanceof JSONArray) {
					// each value of a collection is checked, but for those it held before (an edit's)
					Object old = diff == null || diff.get(field.getName()) == null ? null : diff.get(field.getName()).getOldValue();
					Set<String> held = new HashSet<>();
					for (Object one : old instanceof JSONArray ? (JSONArray) old : new JSONArray()) {
						// Items are compared by the text of their id, or of the item itself when
						// it is not an object. Example: old [1, {"id":2}] and new [{"id":2}, 3]
						// check only 3.
						held.add(String.valueOf(one instanceof JSONObject ? ((JSONObject) one).opt("id") : one));
					}
					for (Object one : (JSONArray) value) {
						if (!held.contains(String.valueOf(one instanceof JSONObject ? ((JSONObject) one).opt("id") : one))) {
							rv.validate(one);
						}
					}
				} else if (rv != null && !field.isCollection()) {
					rv.validate(value);
				}
			}
		}
		return true;
	}

	/** A non-nullable field must have a value once the row is written. */
	protected boolean doNullableCheck(Field field, EntityOperation oper, EntityBeanObject currentBean) throws SDPAPIException {
		if (field.isNullable() || field.isInternal()) {
			return true;
		}
		// An update that does not send the field passes, while an add must carry a value for it.
		if (oper == EntityOperation.UPDATE && !currentBean.has(field.getName())) {
			return true;
		}
		Object v = currentBean.opt(field.getName());
		// Blank text counts as missing, so "  " fails just like null.
		return v != null && v != JSONObject.NULL && !v.toString().trim().isEmpty();
	}

	/** No other row of the table may hold the same value in the field's column. */
	protected boolean doIndividualUniqueCheck(Field field, EntityOperation oper, Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
		Object v = currentBean.opt(field.getName());
		// Passes without a query when the value is absent or null, the field has no column, or the
		// diff shows the field unchanged.
		if (v == null || v == JSONObject.NULL || field.getColumnName() == null || (diff != null && !diff.containsKey(field.getName()))) {
			return true;
		}
		String table = field.getTableName();
		Criteria c = new Criteria(Column.getColumn(table, field.getColumnName()), v, QueryConstants.EQUAL);
		Field id = entity.getIdentifierField();
		// The row being validated is excluded, so keeping its own value is no clash. Its id comes
		// from the bean or else from the current request's input.
		Long ownId = currentBean.getId() != null ? currentBean.getId() : (APIContext.getAPIRequest() != null ? APIContext.getAPIRequest().inputData.getCurrentEntityID() : null);
		if (ownId != null && id != null) {
			c = c.and(new Criteria(Column.getColumn(table, id.getColumnName()), ownId, QueryConstants.NOT_EQUAL));
		}
		DataObject dobj = DataAccess.get(table, c);
		// Any other row holding the value makes the check fail, and validate then throws 4008.
		return dobj.isEmpty();
	}
}
