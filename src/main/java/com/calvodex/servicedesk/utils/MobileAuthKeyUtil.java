/*
 * Issues and revokes mobile login keys with direct SQL on MobileAuthKey through RelationalAPI
 * connections. Adding a key first deletes that user's key for the same device, so each user and
 * device pair keeps at most one key. Removal must match both the key and the device.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The authentication keys issued to mobile devices at login (MobileAuthKey: key, user, device).
 */
public class MobileAuthKeyUtil
{
	private static final Logger logger = Logger.getLogger(MobileAuthKeyUtil.class.getName());

	/** A new key for the user on the device; a former key of that device is replaced. */
	public static String addMobileAuthKey(Long userId, String deviceUid) throws Exception
	{
		// A random UUID, upper-cased, serves as the key and is returned to the caller after the
		// insert.
		String key = UUID.randomUUID().toString().toUpperCase();
		try (Connection conn = RelationalAPI.getInstance().getConnection()) {
			// With no device id nothing is deleted, so keys stored without a device are never
			// replaced here.
			if (deviceUid != null) {
				try (PreparedStatement ps = conn.prepareStatement("DELETE FROM MobileAuthKey WHERE USER_ID = ? AND DEVICE_UID = ?")) {
					ps.setLong(1, userId);
					ps.setString(2, deviceUid);
					ps.executeUpdate();
				}
			}
			try (PreparedStatement ps = conn.prepareStatement("INSERT INTO MobileAuthKey (AUTH_KEY, USER_ID, DEVICE_UID, CREATED_TIME) VALUES (?, ?, ?, ?)")) {
				ps.setString(1, key);
				ps.setLong(2, userId);
				ps.setString(3, deviceUid);
				ps.setLong(4, System.currentTimeMillis());
				ps.executeUpdate();
			}
		}
		return key;
	}

	/** Logout of a device: its key is removed; false when no such key of that device exists. */
	public static boolean removeMobileAuthKey(String key, String deviceUid)
	{
		// An SQL comparison with NULL never matches, so a null device needs the IS NULL form
		// rather than binding null to DEVICE_UID = ?.
		try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement(deviceUid == null ? "DELETE FROM MobileAuthKey WHERE AUTH_KEY = ? AND DEVICE_UID IS NULL" : "DELETE FROM MobileAuthKey WHERE AUTH_KEY = ? AND DEVICE_UID = ?")) {
			ps.setString(1, key);
			if (deviceUid != null) {
				ps.setString(2, deviceUid);
			}
			return ps.executeUpdate() > 0;
		}
		catch (Exception e) {
			// Errors are logged and reported as false, the same result as a key that did not
			// exist.
			logger.log(Level.SEVERE, "Cannot remove the mobile auth key", e);
			return false;
		}
	}
}
