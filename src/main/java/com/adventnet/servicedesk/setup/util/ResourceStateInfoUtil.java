/*
 * Reads asset states from the ResourceState table through DataAccessUtil. It answers which ids are
 * end states, what a state's columns hold, and whether assets in a state keep their owner. Each
 * method queries afresh with no caching, so isDisposedORExpiredStateId reruns the end-state query
 * on every call.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Asset states (ResourceState): which are the end states (Disposed, Expired), whether assets
 * in a state are scanned and keep their owner.
 */
public class ResourceStateInfoUtil
{
	private static ResourceStateInfoUtil instance = null;

	public static synchronized ResourceStateInfoUtil getInstance()
	{
		if (instance == null) {
			instance = new ResourceStateInfoUtil();
		}
		return instance;
	}

	public DataObject getAllResourceStateDO() throws Exception
	{
		// Null criteria fetches every state row.
		return DataAccessUtil.getInstance().get("ResourceState", (Criteria) null);
	}

	public ArrayList getDisposedAndExpiredStates() throws Exception
	{
		ArrayList ids = new ArrayList();
		// End states are found by their DISPLAYSTATE text, so a state whose display text is not
		// exactly "Disposed" or "Expired" is left out of the list.
		DataObject stateDO = DataAccessUtil.getInstance().get("ResourceState", new Criteria(Column.getColumn("ResourceState", "DISPLAYSTATE"), new String[]{"Disposed", "Expired"}, QueryConstants.IN));
		for (Iterator it = stateDO.getRows("ResourceState"); it.hasNext();) {
			ids.add(((Row) it.next()).get("RESOURCESTATEID"));
		}
		return ids;
	}

	public boolean isDisposedORExpiredStateId(Long stateId) throws Exception
	{
		// A null id is never an end state and skips the query.
		return stateId != null && getDisposedAndExpiredStates().contains(stateId);
	}

	// The state's columns, keyed by lower-case column name
	public JSONObject getResourceStateDetails(Long stateId) throws Exception
	{
		JSONObject json = new JSONObject();
		DataObject stateDO = DataAccessUtil.getInstance().get("ResourceState", new Criteria(Column.getColumn("ResourceState", "RESOURCESTATEID"), stateId, QueryConstants.EQUAL));
		if (stateDO.containsTable("ResourceState")) {
			Row row = stateDO.getFirstRow("ResourceState");
			// Columns holding null are left out, so a missing key means null; an unknown id gives
			// an empty object.
			for (Object column : row.getColumns()) {
				Object value = row.get((String) column);
				if (value != null) {
					json.put(((String) column).toLowerCase(), value);
				}
			}
		}
		return json;
	}

	// Assets in the state stay with their user and department
	public Boolean isOwnershipEnabled(Long stateId) throws Exception
	{
		DataObject stateDO = DataAccessUtil.getInstance().get("ResourceState", new Criteria(Column.getColumn("ResourceState", "RESOURCESTATEID"), stateId, QueryConstants.EQUAL));
		// An unknown id, or an ISOWNERSHIPENABLED value other than Boolean TRUE, gives false.
		return stateDO.containsTable("ResourceState") && Boolean.TRUE.equals(stateDO.getFirstValue("ResourceState", "ISOWNERSHIPENABLED"));
	}
}
