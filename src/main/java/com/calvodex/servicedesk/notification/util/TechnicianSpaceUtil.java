package com.calvodex.servicedesk.notification.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/**
 * The technician space (bell notifications menu): whether it is on, a technician's unread count,
 * and whether what a notification points to still exists.
 */
public class TechnicianSpaceUtil
{
	private static TechnicianSpaceUtil instance = null;
	/** Table and key of the entity behind a notification, by module. */
	private static final Map<String, String[]> MODULE_TABLES = new HashMap<String, String[]>();

	static {
		MODULE_TABLES.put("request", new String[]{"WorkOrder", "WORKORDERID"});
		MODULE_TABLES.put("problem", new String[]{"Problem", "PROBLEMID"});
		MODULE_TABLES.put("change", new String[]{"ChangeDetails", "CHANGEID"});
		MODULE_TABLES.put("task", new String[]{"TaskDetails", "TASKID"});
	}

	public static synchronized TechnicianSpaceUtil getInstance()
	{
		if (instance == null) {
			instance = new TechnicianSpaceUtil();
		}
		return instance;
	}

	/** On unless TECHNICIAN_SPACE / IS_ENABLED is false. */
	public boolean isTSEnabled() throws Exception
	{
		return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_ENABLED", "TECHNICIAN_SPACE", "true"));
	}

	/** {"notifCount": unread bell notifications of the user} */
	public JSONObject getNotificationCount(Long userId) throws Exception
	{
		return new JSONObject().put("notifCount", Integer.valueOf(NotificationOperationHandler.getInstance().getUnreadCount(userId)));
	}

	/** Whether a notification of this type exists for the entity and the entity itself still exists. */
	public boolean isBellNotifEntityIDExist(String notifyType, Long moduleId) throws Exception
	{
		try (Connection con = RelationalAPI.getInstance().getConnection()) {
			String module = null;
			try (PreparedStatement ps = con.prepareStatement("SELECT MODULE FROM DynamicNotifications WHERE NOTIFY_TYPE = ? AND MODULEID = ?")) {
				ps.setString(1, notifyType);
				ps.setLong(2, moduleId);
				try (ResultSet rs = ps.executeQuery()) {
					if (!rs.next()) {
						return false;
					}
					module = rs.getString(1);
				}
			}
			String[] table = module == null ? null : MODULE_TABLES.get(module.toLowerCase());
			return table == null || exists(con, "SELECT 1 FROM " + table[0] + " WHERE " + table[1] + " = ?", moduleId);
		}
	}

	/** Whether the request was moved to the archive. */
	public boolean isArchieveWororder(Long workOrderId) throws Exception
	{
		try (Connection con = RelationalAPI.getInstance().getConnection()) {
			return exists(con, "SELECT 1 FROM ArchiveWorkOrder WHERE WORKORDERID = ?", workOrderId);
		}
	}

	private boolean exists(Connection con, String sql, Long id) throws Exception
	{
		try (PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setLong(1, id);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next();
			}
		}
	}
}
