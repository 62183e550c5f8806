/*
 * Finds the workflow rule helper for a module, finds the root entity whose workflows apply, and
 * deletes a module's rules. getInstance builds the subclass named in the entity metadata by
 * reflection. The base class's modifyClientConfigurationValues leaves every value as it is.
 */
package com.calvodex.sdpod.v3api.workflow.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

/** Workflow rules of a module; a module may name its own subclass ("workflow_rule_util" in the entity metadata). */
public class WorkFlowRuleUtil
{
	public static Optional<WorkFlowRuleUtil> getInstance(String module) {
		Entity e = Entity.getByName(module);
		String cls = e == null ? null : e.getWorkFlowRuleUtilClass();
		// An unknown module, or one that names no class, gives an empty Optional rather than the
		// base class.
		if (cls == null) {
			return Optional.empty();
		}
		try {
			// The named class needs a public no-argument constructor and must extend
			// WorkFlowRuleUtil, or the cast throws ClassCastException.
			return Optional.of((WorkFlowRuleUtil) Class.forName(cls).getConstructor().newInstance());
		} catch (ReflectiveOperationException ex) {
			throw new IllegalStateException("Cannot create " + cls, ex);
		}
	}

	/** The entity whose workflows apply to entityName: the top of its parent entities. */
	public static String getBaseWorkFlowEntityName(String entityName) {
		Entity e = Entity.getByName(entityName);
		if (e == null) {
			// A name with no entity is returned unchanged.
			return entityName;
		}
		// Climbs to the topmost parent: for C whose parent is B whose parent is A, the result is
		// A's name.
		while (e.getParentEntity() != null) {
			e = e.getParentEntity();
		}
		return e.getName();
	}

	/** Hook for a module to change a workflow setting before the client sees it. */
	public Object modifyClientConfigurationValues(String key, Object value, Enum<?> workFlowType) {
		return value;
	}

	/** Deletes the workflow rules of a module (WFRule.MODULE_ID) and their action mappings. */
	public static void deleteSDPActions(APIRequest apiRequest, Long moduleId) throws Exception {
		DataObject rules = DataAccess.get("WFRule", new Criteria(Column.getColumn("WFRule", "MODULE_ID"), moduleId, QueryConstants.EQUAL));
		// Rule ids are gathered first because the mapping table is matched on RULEID, not
		// MODULE_ID.
		List<Object> ruleIds = new ArrayList<>();
		Iterator it = rules.isEmpty() ? null : rules.getRows("WFRule");
		while (it != null && it.hasNext()) {
			ruleIds.add(((Row) it.next()).get("RULEID"));
		}
		// With no rules there is nothing to delete, and no IN criterion is built over an empty
		// list.
		if (ruleIds.isEmpty()) {
			return;
		}
		// The mappings are deleted before the rules they point at.
		DataAccess.delete(new Criteria(Column.getColumn("WFRule_Action_Map", "RULEID"), ruleIds.toArray(), QueryConstants.IN));
		DataAccess.delete(new Criteria(Column.getColumn("WFRule", "MODULE_ID"), moduleId, QueryConstants.EQUAL));
	}
}
