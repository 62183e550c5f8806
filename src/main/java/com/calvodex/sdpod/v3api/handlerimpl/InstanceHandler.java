package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.DButilities;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONObject;

/**
 * Serves the records of a custom module (the handler CustomModuleListener names, "InstanceHandler"): the module's
 * table keys its records by INSTANCE_ID, which the handler gives out, and keeps who added and last edited a record,
 * and when. The history goes to the module's own history table (INSTANCE_ID, DESCRIPTION).
 */
public class InstanceHandler extends DefaultEntityHandler
{
	/** The last INSTANCE_ID given out per module, so that adds running together get different ids before their rows are stored. */
	private static final Map<Long, Long> LAST_IDS = new ConcurrentHashMap<>();

	public InstanceHandler(Entity entity) {
		super(entity);
	}

	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject dobj = super.convertToDO(apiRequest);
		Row row = dobj.getFirstRow(getTableName());
		SelectQuery sq = new SelectQueryImpl(Table.getTable(getTableName()));
		sq.addSelectColumn(Column.getColumn(getTableName(), getKeyColumn()).maximum());
		long next = DButilities.getInstance().executeAndGetCountFromDB(sq, 1) + 1;
		row.set(getKeyColumn(), LAST_IDS.merge(entity.getId(), next, (last, fromDB) -> Math.max(last + 1, fromDB)));
		row.set("CREATED_BY", apiRequest.userId);
		row.set("CREATED_TIME", System.currentTimeMillis());
		dobj.updateRow(row);
		return dobj;
	}

	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		super.updateDOForEdit(apiRequest, dobj);
		Row row = dobj.getFirstRow(getTableName());
		row.set("UPDATED_BY", apiRequest.userId);
		row.set("UPDATED_TIME", System.currentTimeMillis());
		dobj.updateRow(row);
	}

	/** The module's own history rows go with the record (their key refers to it), so a delete writes none there. */
	protected boolean isHistoryToBeCapturedForDelete() {
		return !"INSTANCE_ID".equals(entity.getHistoryFKColumn()) && super.isHistoryToBeCapturedForDelete();
	}

	protected void fillHistoryRow(Row historyRow, String operation, Long userId, String desc, DataObject currentOrChildEntityDO, EntityBeanObject partialChildObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
		if (!"INSTANCE_ID".equals(entity.getHistoryFKColumn())) {
			// configuration modules keep theirs in the admin audit history, under the module's name
			super.fillHistoryRow(historyRow, operation, userId, desc, currentOrChildEntityDO, partialChildObj, entityIDMap, additionalInfo);
			historyRow.set("MODULE", entity.getName());
			return;
		}
		historyRow.set("INSTANCE_ID", entityIDMap.get(entity.getName()));
		historyRow.set("OPERATION", operation);
		historyRow.set("OPERATIONOWNERID", userId != null ? userId : APIContext.getLoggedInUserId());
		historyRow.set("OPERATIONTIME", System.currentTimeMillis());
		historyRow.set("DESCRIPTION", desc);
	}
}
