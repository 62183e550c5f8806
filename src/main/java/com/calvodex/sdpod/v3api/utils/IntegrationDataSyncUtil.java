/*
 * Supports syncing devices from integrated services. It reads a device type's row (name,
 * META_INFO) from IntegrationDeviceType, and finds a service's sync target in the request
 * parameters of its lowest-numbered action, held in ServiceAction and ServiceActionConfig. It also
 * maintains the IntegrationDataLink rows that tie a synced instance to an entity. validateSyncTo
 * combines getFirstServiceConf with a link count to refuse a target change once links exist, while
 * preDeleteAction, updateLink and deleteLink clean up or move links when actions or records
 * change.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Data sync from integrated monitoring services (OpManager, Applications Manager) into assets or
 * CMDB. A service reports device types (IntegrationDeviceType: TYPE_ID, SERVICE_ID, NAME and
 * META_INFO, the JSON describing the type's "fields"); each synced device is linked to the record
 * made for it (IntegrationDataLink: SERVICE_ID, TYPE_ID, INSTANCE_ID, ENTITY_ID). Where a service
 * syncs to ("asset" or "cmdb") is the sync_to request parameter of its first action.
 */
public class IntegrationDataSyncUtil {
	private static final Logger LOGGER = Logger.getLogger(IntegrationDataSyncUtil.class.getName());
	private static IntegrationDataSyncUtil util = null;

	public static IntegrationDataSyncUtil getInstance() {
		if (util == null) {
			util = new IntegrationDataSyncUtil();
		}
		return util;
	}

	/**
	 * Shared by the three device type readers; null when no row has this TYPE_ID, and the first
	 * row when several do.
	 */
	private Row getDeviceType(Long deviceTypeID) throws Exception {
		DataObject dataObject = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("IntegrationDeviceType", new Criteria(Column.getColumn("IntegrationDeviceType", "TYPE_ID"), deviceTypeID, QueryConstants.EQUAL));
		return dataObject != null && dataObject.containsTable("IntegrationDeviceType") ? dataObject.getFirstRow("IntegrationDeviceType") : null;
	}

	public String getDeviceTypeName(Long deviceTypeID) throws Exception {
		Row row = getDeviceType(deviceTypeID);
		return row == null ? null : (String) row.get("NAME");
	}

	/**
	 * The device type's description, with "fields" (source field name to its details); an empty
	 * "fields" when the type has none.
	 */
	public JSONObject getMetaInfo(Long deviceTypeID) throws Exception {
		Row row = getDeviceType(deviceTypeID);
		String metaInfo = row == null ? null : (String) row.get("META_INFO");
		// A null or blank META_INFO gives an empty object; text that is not valid JSON makes the
		// JSONObject constructor throw.
		JSONObject json = metaInfo == null || metaInfo.trim().isEmpty() ? new JSONObject() : new JSONObject(metaInfo);
		// Guarantees callers a "fields" object, so a META_INFO of {"x":1} comes back as
		// {"x":1,"fields":{}}.
		if (!json.has("fields")) {
			json.put("fields", new JSONObject());
		}
		return json;
	}

	public String getSyncToByDeviceTypeID(Long deviceTypeID) throws Exception {
		Row row = getDeviceType(deviceTypeID);
		// Goes from the device type to its service through SERVICE_ID, then reads that service's
		// first action configuration; an unknown type gives null.
		HashMap<String, Object> serviceConf = row == null ? null : getFirstServiceConf((Long) row.get("SERVICE_ID"));
		// Null when the configuration has no sync_to key.
		return serviceConf == null ? null : (String) serviceConf.get("sync_to");
	}

	/**
	 * The plain (not encrypted) request parameters of the service's first action, by key; a value
	 * stored as an object with a name (such as sync_to) gives that name. Null when the service has
	 * no action or no parameters.
	 */
	public HashMap<String, Object> getFirstServiceConf(Long serviceID) throws Exception {
		if (serviceID == null) {
			return null;
		}
		SelectQuery actionQuery = new SelectQueryImpl(Table.getTable("ServiceAction"));
		actionQuery.addSelectColumn(Column.getColumn("ServiceAction", "*"));
		actionQuery.setCriteria(new Criteria(Column.getColumn("ServiceAction", "SERVICEID"), serviceID, QueryConstants.EQUAL));
		// The ascending sort on SERVICEACTIONID makes the first value read below the action with
		// the lowest id.
		actionQuery.addSortColumn(new SortColumn(Column.getColumn("ServiceAction", "SERVICEACTIONID"), true));
		DataObject actions = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(actionQuery);
		if (actions == null || !actions.containsTable("ServiceAction")) {
			return null;
		}
		Long actionID = (Long) actions.getFirstValue("ServiceAction", "SERVICEACTIONID");
		Criteria criteria = new Criteria(Column.getColumn("ServiceActionConfig", "SERVICEACTIONID"), actionID, QueryConstants.EQUAL);
		// Only request_params rows are read, so other PARAM_TYPE values never reach the map.
		criteria = criteria.and(new Criteria(Column.getColumn("ServiceActionConfig", "PARAM_TYPE"), "request_params", QueryConstants.EQUAL));
		DataObject configs = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("ServiceActionConfig", criteria);
		if (configs == null || !configs.containsTable("ServiceActionConfig")) {
			return null;
		}
		HashMap<String, Object> serviceConf = new HashMap<String, Object>();
		Iterator rows = configs.getRows("ServiceActionConfig");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			// Encrypted parameters are left out of the map entirely rather than returned in stored
			// form.
			if (Boolean.TRUE.equals(row.get("IS_ENCRYPTED"))) {
				continue;
			}
			Object value = row.get("PARAM_VALUE");
			// Values that look like JSON objects are parsed: '{"name":"cmdb"}' gives "cmdb", while
			// an object without a name is kept whole as a JSONObject. A value starting with "{"
			// that is not valid JSON makes the parse throw.
			if (value instanceof String && ((String) value).trim().startsWith("{")) {
				JSONObject object = new JSONObject((String) value);
				value = object.has("name") ? object.get("name") : object;
			}
			// If two rows share a PARAM_KEY, the row read later replaces the earlier one.
			serviceConf.put((String) row.get("PARAM_KEY"), value);
		}
		return serviceConf;
	}

	/**
	 * A service that already has synced devices cannot change where it syncs to.
	 */
	public void validateSyncTo(String syncTo, String serviceName) throws Exception {
		Long serviceID = IntegrationUtil.getInstance().getServiceID(serviceName);
		HashMap<String, Object> serviceConf = getFirstServiceConf(serviceID);
		Object currentSyncTo = serviceConf == null ? null : serviceConf.get("sync_to");
		// Nothing changes when no target is configured yet or the target stays the same, so no
		// count is needed. Example: current "asset" and new "asset" returns here, while current
		// "asset" and new "cmdb" goes on to count links.
		if (currentSyncTo == null || currentSyncTo.equals(syncTo)) {
			return;
		}
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("IntegrationDataLink"));
		selectQuery.addSelectColumn(Column.getColumn("IntegrationDataLink", "INSTANCE_ID").count());
		selectQuery.setCriteria(new Criteria(Column.getColumn("IntegrationDataLink", "SERVICE_ID"), serviceID, QueryConstants.EQUAL));
		// Any link row for the service, such as a count of 3, rejects the change with error 4001
		// on sync_to.
		if (DButilities.getInstance().executeAndGetCountFromDB(selectQuery, 1) > 0) {
			throw new SDPAPIException("sdp.api.validation.invalid", 4001, "sync_to");
		}
	}

	/**
	 * Before a service's action is deleted, its synced device links and pending sync failures go.
	 */
	public void preDeleteAction(Long serviceID, Long actionID) throws Exception {
		// Links are removed by service id alone, so every link of the service goes whichever
		// action is deleted; actionID appears only in the log.
		com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("IntegrationDataLink", "SERVICE_ID"), serviceID, QueryConstants.EQUAL));
		SelectQuery typeQuery = new SelectQueryImpl(Table.getTable("IntegrationDeviceType"));
		typeQuery.addSelectColumn(Column.getColumn("IntegrationDeviceType", "TYPE_ID"));
		typeQuery.setCriteria(new Criteria(Column.getColumn("IntegrationDeviceType", "SERVICE_ID"), serviceID, QueryConstants.EQUAL));
		// Failure rows are matched through a subquery of the service's device type ids, so they
		// are removed without loading the types; the IntegrationDeviceType rows themselves stay.
		com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("IntegrationSyncFailureInfo", "TYPE_ID"), new DerivedColumn("TYPE_ID", typeQuery), QueryConstants.IN));
		LOGGER.log(Level.INFO, "Sync data of service {0} removed before deleting action {1}", new Object[] { serviceID, actionID });
	}

	/**
	 * The record changed module (product type or CI type): its device links follow.
	 */
	public void updateLink(Long instanceID, Long oldEntityID, Long newEntityID) throws Exception {
		UpdateQuery updateQuery = new UpdateQueryImpl("IntegrationDataLink");
		updateQuery.setUpdateColumn("ENTITY_ID", newEntityID);
		Criteria criteria = new Criteria(Column.getColumn("IntegrationDataLink", "INSTANCE_ID"), instanceID, QueryConstants.EQUAL);
		// Only links of this instance that still point at oldEntityID move; links already on
		// another entity are left alone.
		updateQuery.setCriteria(criteria.and(new Criteria(Column.getColumn("IntegrationDataLink", "ENTITY_ID"), oldEntityID, QueryConstants.EQUAL)));
		// The update runs through ResourcesUtil as one UpdateQuery, without loading the rows
		// first.
		ResourcesUtil.getInstance().update(updateQuery);
	}

	/**
	 * The record is gone: its device links go too.
	 */
	public void deleteLink(Long instanceID, Long entityID) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("IntegrationDataLink", "INSTANCE_ID"), instanceID, QueryConstants.EQUAL);
		// Both instance and entity must match, so links from the same instance to other entities
		// remain.
		com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().delete(criteria.and(new Criteria(Column.getColumn("IntegrationDataLink", "ENTITY_ID"), entityID, QueryConstants.EQUAL)));
	}
}
