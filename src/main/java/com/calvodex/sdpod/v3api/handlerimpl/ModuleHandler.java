package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import java.util.Map;
import org.json.JSONObject;

/** Handler of the modules of one category (custom modules ...); their audit history names the category. */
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
	}
}
