/*
 * Reads and updates associations between modules through the ModuleRelationship table.
 * getModuleRelationshipBean turns one row into a bean and takes its api name from
 * AssetModuleAPIUtil. getModRelIdForModule collects every association that touches a module.
 * handleStatusUpdate uses those ids to copy a module's status onto the associations'
 * EntityDefinition rows in one update. isCustomAssociation is handed on to DataSyncUtil.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.ModuleRelationship;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Associations between modules: each is an entity of its own (EntityDefinition) with a
 * ModuleRelationship row naming its source and destination modules and its association type
 * (none for a custom association).
 */
public class AssociationUtil {
	private static AssociationUtil util = null;

	public static AssociationUtil getInstance() {
		if (util == null) {
			util = new AssociationUtil();
		}
		return util;
	}

	/**
	 * The association as a bean (name, source_module, destination_module, association_type), or
	 * null when there is no such association.
	 */
	public ModuleRelationship getModuleRelationshipBean(Long moduleRelationshipID) throws Exception {
		if (moduleRelationshipID == null) {
			return null;
		}
		// Matched on ENTITY_ID, the association's own entity id, which is also the id under which
		// getApiName finds its name in EntityDefinition.
		Criteria criteria = new Criteria(Column.getColumn("ModuleRelationship", "ENTITY_ID"), moduleRelationshipID, QueryConstants.EQUAL);
		DataObject dataObject = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("ModuleRelationship", criteria);
		if (dataObject == null || !dataObject.containsTable("ModuleRelationship")) {
			return null;
		}
		// Only the first matching row is used.
		Row row = dataObject.getFirstRow("ModuleRelationship");
		ModuleRelationship bean = new ModuleRelationship();
		bean.put("id", moduleRelationshipID);
		bean.put("name", AssetModuleAPIUtil.getInstance().getApiName(moduleRelationshipID));
		// Source and destination each become a nested object holding the id and api_plural_name
		// copied straight from the row.
		bean.put("source_module", new JSONObject().put("id", row.get("SOURCE_MODULEID")).put("api_plural_name", row.get("SOURCE_API_PLURAL_NAME")));
		bean.put("destination_module", new JSONObject().put("id", row.get("DESTINATION_MODULEID")).put("api_plural_name", row.get("DESTINATION_API_PLURAL_NAME")));
		// association_type is left out rather than set to null when the row has no type id.
		if (row.get("ASSOCIATION_TYPEID") != null) {
			bean.put("association_type", new JSONObject().put("id", row.get("ASSOCIATION_TYPEID")));
		}
		return bean;
	}

	/**
	 * A module associated with itself.
	 */
	public boolean isSelfAssociation(ModuleRelationship moduleRelationship) {
		// A null bean or a null source id gives false. Source 5 with destination 5 gives true.
		return moduleRelationship != null && moduleRelationship.getSourceModuleID() != null && moduleRelationship.getSourceModuleID().equals(moduleRelationship.getDestinationModuleID());
	}

	public Boolean isCustomAssociation(ModuleRelationship moduleRelationship) throws Exception {
		return DataSyncUtil.getInstance().isCustomAssociation(moduleRelationship);
	}

	/**
	 * Ids of the associations with the module at either end.
	 */
	public List<Long> getModRelIdForModule(Long moduleID) throws Exception {
		List<Long> ids = new ArrayList<Long>();
		Criteria criteria = new Criteria(Column.getColumn("ModuleRelationship", "SOURCE_MODULEID"), moduleID, QueryConstants.EQUAL);
		// A row matches when the module is at either end, so a self-association is found by both
		// halves of the OR but comes back as one row.
		criteria = criteria.or(new Criteria(Column.getColumn("ModuleRelationship", "DESTINATION_MODULEID"), moduleID, QueryConstants.EQUAL));
		DataObject dataObject = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("ModuleRelationship", criteria);
		if (dataObject != null && dataObject.containsTable("ModuleRelationship")) {
			Iterator rows = dataObject.getRows("ModuleRelationship");
			while (rows.hasNext()) {
				Long id = (Long) ((Row) rows.next()).get("ENTITY_ID");
				// Keeps each id once, in first-seen order.
				if (!ids.contains(id)) {
					ids.add(id);
				}
			}
		}
		return ids;
	}

	/**
	 * The associations of a module take over its new status (published, draft, ...).
	 */
	public void handleStatusUpdate(EntityBeanObject moduleBean) throws Exception {
		// Returns without change when the bean has no status key or has it set to null.
		if (moduleBean == null || !moduleBean.has("status") || moduleBean.isNull("status")) {
			return;
		}
		// Only the id of the nested status object is used.
		Long statusID = moduleBean.getEntityBeanObject("status").getId();
		List<Long> ids = getModRelIdForModule(moduleBean.getId());
		// Skips the update when the status has no id or the module has no associations. This also
		// avoids building an IN criteria with no values.
		if (statusID == null || ids.isEmpty()) {
			return;
		}
		UpdateQuery updateQuery = new UpdateQueryImpl("EntityDefinition");
		updateQuery.setUpdateColumn("STATUS_ID", statusID);
		// One IN update sets STATUS_ID on every association entity together. For ids [11, 12] and
		// status 3, both rows get STATUS_ID 3.
		updateQuery.setCriteria(new Criteria(Column.getColumn("EntityDefinition", "ENTITY_ID"), ids.toArray(new Long[ids.size()]), QueryConstants.IN));
		ResourcesUtil.getInstance().update(updateQuery);
	}
}
