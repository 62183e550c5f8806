/*
 * Base for the handlers of one module category; a subclass names the category. Every new module is
 * tied to that category's id and the current helpdesk, and gets the draft status when no status
 * was given. A delete first removes the module's category configuration, its field mappings, the
 * column aliases of its current table and its operations. The superclass then deletes the module
 * itself. History rows get the category name as MODULE when history is keyed by ENTITYID, and get
 * the helpdesk outside the ESM directory.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import java.util.Map;
import org.json.JSONObject;

/**
 * Handler of the modules of one category (custom modules ...): a new module joins the category and the current
 * helpdesk in draft, and a deleted module takes its category configuration, fields and operations with it. Its
 * audit history names the category and the helpdesk.
 */
public abstract class ModuleHandler extends AdminEntityHandler
{
	public ModuleHandler(Entity entity) {
		super(entity);
	}

	protected abstract String getCategoryName();

	protected void fillHistoryRow(Row historyRow, String operation, Long userId, String desc, DataObject currentOrChildEntityDO, EntityBeanObject partialChildObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
		super.fillHistoryRow(historyRow, operation, userId, desc, currentOrChildEntityDO, partialChildObj, entityIDMap, additionalInfo);
		if ("ENTITYID".equals(entity.getHistoryFKColumn())) {
			historyRow.set("MODULE", getCategoryName());
		}
		if (!MDHThreadLocal.isESMDirectory()) {
			historyRow.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
		}
	}

	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject dobj = super.convertToDO(apiRequest);
		Row row = dobj.getFirstRow(getTableName());
		// The category id is looked up from the subclass's name each time a module is built.
		row.set("CATEGORY_ID", CustomModuleUtil.getCategoryId(getCategoryName()));
		row.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
		if (row.get("STATUS_ID") == null) {
			row.set("STATUS_ID", CustomModuleUtil.getStatusId("draft"));
		}
		dobj.updateRow(row);
		return dobj;
	}

	/** Keeps the module's category configuration for the listeners (transient "categoryConfigBean") and deletes it. */
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws Exception {
		Criteria ofModule = new Criteria(Column.getColumn("EntityCategoryConfig", "ENTITY_ID"), entityJSON.getId(), QueryConstants.EQUAL);
		DataObject config = DataAccess.get("EntityCategoryConfig", ofModule);
		if (!config.isEmpty()) {
			Entity configEntity = Entity.getByName("entity_category_config");
			// The bean is built before any rows go, so the configuration can still be read from
			// the request after the delete.
			apiRequest.setTransientValue("categoryConfigBean", ((DefaultEntityHandler) configEntity.getHandlerInstance()).convertToJSON(apiRequest, config));
			// CURRENT_TABLE is read before the configuration row is removed, because the column
			// aliases are found by this table name.
			String table = (String) config.getFirstValue("EntityCategoryConfig", "CURRENT_TABLE");
			DataAccess.delete(new Criteria(Column.getColumn("EntityFieldMapping", "ENTITY_ID"), entityJSON.getId(), QueryConstants.EQUAL));
			DataAccess.delete(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), table, QueryConstants.EQUAL));
			DataAccess.delete(ofModule);
		}
		// Operations are removed even when the module has no configuration row.
		DataAccess.delete(new Criteria(Column.getColumn("EntityOperation", "ENTITY_ID"), entityJSON.getId(), QueryConstants.EQUAL));
		super.handleDelete(entityDO, apiRequest, entityJSON);
	}
}
