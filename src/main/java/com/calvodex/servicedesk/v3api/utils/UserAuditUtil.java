/*
 * Records one user-activity row per call in the UserAuditLog table: who acted (the thread's
 * current user id), what action, on which module and record, in which mode, and from which address
 * and browser. addUserAuditLogEntryForAPIConvenienceOperation builds the JSON that
 * addUserAuditLogs reads, with no request, so those two columns stay null. Both writers swallow
 * every failure after logging it, so auditing never breaks the caller's operation.
 * getUserAuditTableName is separate: it only checks that the table exists before returning its
 * name.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
import org.json.JSONObject;

/**
 * The users' activity log (UserAuditLog): who did which action on which module and record, from where.
 */
public class UserAuditUtil
{
	private static final Logger logger = Logger.getLogger(UserAuditUtil.class.getName());
	/**
	 * The single shared instance; the class keeps no mutable state, so every caller can use it at
	 * once.
	 */
	private static final UserAuditUtil INSTANCE = new UserAuditUtil();
	private static final String TABLE = "UserAuditLog";

	public static UserAuditUtil getInstance()
	{
		return INSTANCE;
	}

	/** The activity table; fails when it is missing from the database. */
	public String getUserAuditTableName() throws Exception
	{
		// The metadata lookup matches the upper-case form of the name, and only the presence of a
		// row matters; its columns are never read.
		try (Connection conn = RelationalAPI.getInstance().getConnection(); ResultSet rs = conn.getMetaData().getTables(null, null, TABLE.toUpperCase(), null)) {
			if (!rs.next()) {
				throw new IllegalStateException("Table " + TABLE + " is missing");
			}
		}
		return TABLE;
	}

	/** audit: action, module, module_id, sub_module, name, mode; the request (may be null) gives address and browser. */
	public void addUserAuditLogs(JSONObject audit, HttpServletRequest request)
	{
		String sql = "INSERT INTO " + TABLE + " (USER_ID, ACTION, MODULE, MODULE_ID, SUB_MODULE, NAME, MODE, IPADDRESS, USERAGENT, AUDIT_TIME) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		// Each call opens and closes its own connection and statement. Every exception is logged
		// and dropped, so a caller never learns that the row was not written. This includes a
		// non-numeric module_id, which makes Long.valueOf throw.
		try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setObject(1, MDHThreadLocal.getUserId());
			// get plus String.valueOf turns any JSON type into text, so an action of 5 is stored
			// as "5".
			ps.setString(2, audit.has("action") ? String.valueOf(audit.get("action")) : null);
			ps.setString(3, audit.optString("module", null));
			// Going through the string form accepts both 42 and "42", and both are stored as 42L.
			ps.setObject(4, audit.has("module_id") ? Long.valueOf(String.valueOf(audit.get("module_id"))) : null);
			ps.setString(5, audit.optString("sub_module", null));
			ps.setString(6, audit.optString("name", null));
			ps.setString(7, audit.optString("mode", null));
			ps.setString(8, request == null ? null : request.getRemoteAddr());
			ps.setString(9, request == null ? null : request.getHeader("User-Agent"));
			// The audit time is stored as epoch milliseconds taken from the server clock, not from
			// the request.
			ps.setLong(10, System.currentTimeMillis());
			ps.executeUpdate();
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "Cannot write the user audit entry " + audit, e);
		}
	}

	/** An entry for an API convenience operation (publish, move, ...) on a record. */
	public void addUserAuditLogEntryForAPIConvenienceOperation(APIRequest apiRequest)
	{
		JSONObject audit = new JSONObject();
		audit.put("action", apiRequest.convenienceOperationName);
		// org.json's put with a null value drops the key, so for a request with no entity the
		// module column gets null through optString.
		audit.put("module", apiRequest.entity == null ? null : apiRequest.entity.getName());
		// The key is set only when an id exists, because addUserAuditLogs would turn a present but
		// non-numeric value into a failed write.
		if (apiRequest.entityId != null) {
			audit.put("module_id", apiRequest.entityId);
		}
		audit.put("mode", "api");
		// There is no servlet request here, so the address and user-agent columns are written as
		// null.
		addUserAuditLogs(audit, null);
	}
}
