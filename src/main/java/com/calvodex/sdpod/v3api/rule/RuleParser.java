/*
 * Turns search_criteria JSON into either an in-memory Rule tree or a database Criteria. getRule
 * and parse build Rule nodes recursively. getCriteria walks the same shape, resolving each field
 * to a column of the entity, or for a dotted field to a column of the referred entity. Siblings
 * are joined through join. getCriteriaObject and combine build such JSON from code.
 */
package com.calvodex.sdpod.v3api.rule;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads conditions in the search_criteria form: {"field", "condition", "value", "logical_operator", "children"},
 * or an array of them; into rules (evaluated on a bean) or query criteria (on the entity's columns).
 */
public class RuleParser
{
	public static JSONObject getCriteriaObject(String field, Object value, int comparator) {
		// fromComparator maps, for example, QueryConstants.STARTS_WITH to "starts with", which
		// getConditions reads back to the same constant.
		return new JSONObject().put("field", field).put("condition", Operation.Conditions.fromComparator(comparator).getKey()).put("value", value);
	}

	/** Adds other to base's children with the logical operator; returns base. */
	public static JSONObject combine(JSONObject base, JSONObject other, String logicalOperator) {
		if (base == null) {
			// A null base returns other itself, so the first combine in a chain starts the tree
			// without a wrapper.
			return other;
		}
		if (other != null) {
			// The child is a new object built from other.toMap(), so logical_operator is put on
			// that copy and not on other. A null logicalOperator throws on trim.
			base.append("children", new JSONObject(other.toMap()).put("logical_operator", logicalOperator.trim()));
		}
		return base;
	}

	public static Rule getRule(JSONArray conditions) {
		// The root has no field, so its own result is true and each condition folds onto it with
		// its logical_operator. Null conditions give a rule that always evaluates true.
		Rule root = new Rule(null, null, null, "AND");
		for (int i = 0; conditions != null && i < conditions.length(); i++) {
			root.children.add(parse(conditions.getJSONObject(i)));
		}
		return root;
	}

	private static Rule parse(JSONObject c) {
		// A node with neither condition nor field gets no operation and serves only as a group. A
		// node with a condition but no field evaluates true on its own. An unknown condition
		// throws IllegalArgumentException here.
		Operation op = c.has("condition") || c.has("field") ? Operation.Conditions.getConditions(c.optString("condition", "is")).createNewInstance() : null;
		// values wins over value, so lists for in and between can be sent as values.
		Rule rule = new Rule(c.optString("field", null), op, c.opt("values") != null ? c.opt("values") : c.opt("value"), c.optString("logical_operator", "AND"));
		JSONArray children = c.optJSONArray("children");
		for (int i = 0; children != null && i < children.length(); i++) {
			rule.children.add(parse(children.getJSONObject(i)));
		}
		return rule;
	}

	/** Query criteria for search_criteria on the entity's own columns (a field "ref.sub" on the referred entity's sub); unknown fields are 4001. */
	public static Criteria getCriteria(Entity entity, Object searchCriteria) throws SDPAPIException {
		if (searchCriteria instanceof JSONArray) {
			Criteria all = null;
			JSONArray arr = (JSONArray) searchCriteria;
			for (int i = 0; i < arr.length(); i++) {
				// Array elements are joined in order, each with its own logical_operator; elements
				// that yield no criteria drop out in join.
				all = join(all, getCriteria(entity, arr.getJSONObject(i)), arr.getJSONObject(i).optString("logical_operator", "AND"));
			}
			return all;
		}
		if (!(searchCriteria instanceof JSONObject)) {
			// Anything that is neither an array nor an object gives null, meaning no filter.
			return null;
		}
		JSONObject c = (JSONObject) searchCriteria;
		Criteria crit = null;
		if (c.has("field")) {
			// Only the first two parts of a dotted field are used, so "requester.site.name"
			// resolves requester and site only.
			String[] path = c.getString("field").split("\\.");
			Field f = entity.getFieldByName(path[0]);
			// A field without a column cannot be queried, so it fails with 4001 like an unknown
			// field.
			if (f == null || f.getColumnName() == null) {
				throw new SDPAPIException(4001, "search_criteria");
			}
			Operation.Conditions cond;
			try {
				cond = Operation.Conditions.getConditions(c.optString("condition", "is"));
			} catch (IllegalArgumentException e) {
				throw new SDPAPIException(4001, "search_criteria");
			}
			// A values array becomes a Java array for in and between comparisons; otherwise a
			// non-array values, or else value, is used as given.
			Object value = c.optJSONArray("values") != null ? c.getJSONArray("values").toList().toArray() : c.has("values") ? c.get("values") : c.opt("value");
			if (value instanceof JSONObject) {
				// A reference value sent as an object is reduced to its id.
				value = ((JSONObject) value).opt("id");
			}
			// A sub-field is looked up only when the field refers to another entity; a dotted path
			// on a plain field falls back to the field itself.
			Field sub = path.length > 1 && f.getRefEntity() != null ? f.getRefEntity().getFieldByName(path[1]) : null;
			if (path.length > 1 && f.getRefEntity() != null && sub == null) {
				throw new SDPAPIException(4001, "search_criteria");
			}
			// A sub-field without a column also falls back to the field.
			Field on = sub != null && sub.getColumnName() != null ? sub : f;
			// JSON null becomes Java null, so the comparator tests for null.
			crit = new Criteria(Column.getColumn(on.getTableName(), on.getColumnName()), value == JSONObject.NULL ? null : value, cond.getComparator());
			if (on != f) {
				// "ref.sub": the records whose reference is one of the referred rows whose sub matches
				Field refId = f.getRefEntity().getIdentifierField();
				SelectQueryImpl refRows = new SelectQueryImpl(Table.getTable(on.getTableName()));
				refRows.addSelectColumn(Column.getColumn(refId.getTableName(), refId.getColumnName()));
				refRows.setCriteria(crit);
				// The criterion moves into a subquery. For example, status.name is Open becomes:
				// the status column IN (the identifier column of status rows whose name is Open).
				crit = new Criteria(Column.getColumn(f.getTableName(), f.getColumnName()), new DerivedColumn(refId.getColumnName(), refRows), QueryConstants.IN);
			}
		}
		JSONArray children = c.optJSONArray("children");
		for (int i = 0; children != null && i < children.length(); i++) {
			// Children join onto the node's own criterion; a node without a field yields only its
			// children's combined criteria.
			crit = join(crit, getCriteria(entity, children.getJSONObject(i)), children.getJSONObject(i).optString("logical_operator", "AND"));
		}
		return crit;
	}

	private static Criteria join(Criteria a, Criteria b, String op) {
		// A null side yields the other, so an absent criterion never narrows or widens the result.
		// Anything other than OR, ignoring case and spaces, means AND.
		if (a == null || b == null) {
			return a == null ? b : a;
		}
		return "OR".equalsIgnoreCase(op.trim()) ? a.or(b) : a.and(b);
	}
}
