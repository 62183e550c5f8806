/*
 * Reads integration keys by id or by role and changes their status in bulk through setStatus.
 * setStatus loads the matching IntegrationKeyDefinition rows, rewrites each row not already
 * deleted, and stores them all in one update. User changes reach the keys through
 * handleUserUpdateForIntegrationKey, which hands off to handleUserDeleteForIntegrationKey. Owners
 * are told through a BellNotification row. The class is used as a singleton through getInstance.
 */
package com.calvodex.common.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

/**
 * Integration keys (IntegrationKeyDefinition: ID, NAME, OWNERID, STATUS active/inactive/deleted)
 * and the roles they act with (IntegrationKeyRoles). A key stops working (inactive) when its owner
 * or one of its roles goes away; the owner is told by a bell notification (BellNotification).
 */
public class IntegrationKeyUtil
{
	private static final Logger LOGGER = Logger.getLogger(IntegrationKeyUtil.class.getName());
	private static final IntegrationKeyUtil INSTANCE = new IntegrationKeyUtil();

	public static IntegrationKeyUtil getInstance()
	{
		return INSTANCE;
	}

	private Row getKeyRow(Long keyId) throws Exception
	{
		// Looks a key up by its ID; the getters below treat a null row as an unknown key and
		// answer null.
		return DataAccessUtil.getInstance().get("IntegrationKeyDefinition", new Criteria(Column.getColumn("IntegrationKeyDefinition", "ID"), keyId, QueryConstants.EQUAL)).getFirstRow("IntegrationKeyDefinition");
	}

	public Long getIntegrationKeyOwnerID(Long keyId) throws Exception
	{
		Row row = getKeyRow(keyId);
		return row == null ? null : (Long) row.get("OWNERID");
	}

	public String getIntegrationKeyStatus(Long keyId) throws Exception
	{
		Row row = getKeyRow(keyId);
		return row == null ? null : (String) row.get("STATUS");
	}

	/** The keys acting with the role, id to name. */
	public Map<Long, String> getIntegrationKeysAssociatedToRole(Long roleId) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("IntegrationKeyDefinition"));
		query.addSelectColumn(Column.getColumn("IntegrationKeyDefinition", "*"));
		query.addSelectColumn(Column.getColumn("IntegrationKeyRoles", "*"));
		// Inner join, so only keys with at least one role row are read; the ROLEID criteria then
		// keeps those acting with the given role.
		query.addJoin(new Join("IntegrationKeyDefinition", "IntegrationKeyRoles", new String[]{"ID"}, new String[]{"INTEGRATIONKEYID"}, Join.INNER_JOIN));
		query.setCriteria(new Criteria(Column.getColumn("IntegrationKeyRoles", "ROLEID"), roleId, QueryConstants.EQUAL));
		Map<Long, String> keys = new LinkedHashMap<>();
		Iterator it = DataAccessUtil.getInstance().get(query).getRows("IntegrationKeyDefinition");
		while(it.hasNext())
		{
			Row row = (Row) it.next();
			keys.put((Long) row.get("ID"), (String) row.get("NAME"));
		}
		return keys;
	}

	public boolean isRoleAssignedToIntegrationKey(Long roleId) throws Exception
	{
		// True as soon as one IntegrationKeyRoles row names the role.
		return !DataAccessUtil.getInstance().get("IntegrationKeyRoles", new Criteria(Column.getColumn("IntegrationKeyRoles", "ROLEID"), roleId, QueryConstants.EQUAL)).isEmpty();
	}

	private void setStatus(Criteria criteria, String status) throws Exception
	{
		DataObject keys = DataAccessUtil.getInstance().get("IntegrationKeyDefinition", criteria);
		Iterator it = keys.getRows("IntegrationKeyDefinition");
		while(it.hasNext())
		{
			Row row = (Row) it.next();
			// A deleted key is final: neither inactive nor deleted overwrites it, so a removed
			// user's deleted keys stay deleted when later changes mark keys inactive.
			if(!"deleted".equals(row.get("STATUS")))
			{
				row.set("STATUS", status);
				keys.updateRow(row);
			}
		}
		// All changed rows go out in a single update; when no key matches, the update carries no
		// change.
		DataAccessUtil.getInstance().update(keys);
	}

	public void markAsInActive(Long keyId) throws Exception
	{
		setStatus(new Criteria(Column.getColumn("IntegrationKeyDefinition", "ID"), keyId, QueryConstants.EQUAL), "inactive");
	}

	/** The owner's keys become inactive when the owner is removed from the helpdesk, deleted when the user is deleted. */
	public void handleUserDeleteForIntegrationKey(Long userId, boolean isUserDeleted) throws Exception
	{
		// isUserDeleted true gives deleted and false gives inactive, applied to every key the user
		// owns.
		setStatus(new Criteria(Column.getColumn("IntegrationKeyDefinition", "OWNERID"), userId, QueryConstants.EQUAL), isUserDeleted ? "deleted" : "inactive");
	}

	/** A user who is no longer a technician, or whose login is disabled, loses their keys (inactive). */
	public void handleUserUpdateForIntegrationKey(Long userId, EntityBeanObject oldBean, EntityBeanObject newBean, String entityName) throws Exception
	{
		boolean technician = ServiceDeskUtil.getInstance().isTechnicianCheck(userId);
		// Login counts as disabled only when the new bean carries is_login_enabled set to false. A
		// missing field or a null bean changes nothing.
		boolean loginDisabled = newBean != null && newBean.has("is_login_enabled") && !newBean.getBoolean("is_login_enabled");
		// Any one of the three conditions is enough, and each makes the owner's keys inactive,
		// never deleted.
		if(!technician || loginDisabled || "change_as_user".equals(entityName))
		{
			handleUserDeleteForIntegrationKey(userId, false);
		}
	}

	/** Tells the key's owner, by a bell notification, that the key was made inactive and why. */
	public void sendIntegrationKeyBellNotification(String reason, Long keyId, Long ownerId) throws Exception
	{
		Row key = getKeyRow(keyId);
		DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
		Row row = new Row("BellNotification");
		row.set("USERID", ownerId);
		row.set("MODULE", "integration_key");
		row.set("ENTITYID", keyId);
		// Uses the key's name when the key exists, otherwise its id. Underscores in reason become
		// spaces, so role_removed reads role removed; reason must not be null.
		row.set("MESSAGE", "Integration key " + (key == null ? keyId : key.get("NAME")) + " is inactive: " + reason.replace('_', ' '));
		row.set("CREATEDTIME", System.currentTimeMillis());
		// Starts unread so that the owner sees the notification as new.
		row.set("ISREAD", Boolean.FALSE);
		dataObject.addRow(row);
		DataAccessUtil.getInstance().add(dataObject);
	}
}
