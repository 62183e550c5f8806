/*
 * Reads and writes single approval settings with plain SQL, each call on its own connection that
 * try-with-resources closes.
 */
package com.calvodex.servicedesk.approval.util;

import com.adventnet.db.api.RelationalAPI;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Approval settings (reminders, clarifications, backup approvers) in ApprovalConfig: a value per parameter
 * and category; the category is matched without regard to case.
 */
public class ApprovalConfigUtil
{
	private static final Logger logger = Logger.getLogger(ApprovalConfigUtil.class.getName());
	private static final ApprovalConfigUtil INSTANCE = new ApprovalConfigUtil();

	public static ApprovalConfigUtil getInstance()
	{
		return INSTANCE;
	}

	public String getApprovalConfigValue(String parameter, String category) throws Exception
	{
		try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement("SELECT PARAMVALUE FROM ApprovalConfig WHERE PARAMETER = ? AND CATEGORY = ?")) {
			ps.setString(1, parameter);
			// Categories are stored in upper case, and the English locale keeps the result the
			// same whatever the server's default locale. A null category throws
			// NullPointerException.
			ps.setString(2, category.toUpperCase(Locale.ENGLISH));
			try (ResultSet rs = ps.executeQuery()) {
				// Only the first matching row is read, and no row gives null.
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	public void updateApprovalConfigValue(String parameter, String category, String value) throws Exception
	{
		// MERGE with KEY inserts the row, or replaces the value of the row with the same parameter
		// and category, so a second call overwrites the first.
		try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement("MERGE INTO ApprovalConfig (PARAMETER, CATEGORY, PARAMVALUE) KEY (PARAMETER, CATEGORY) VALUES (?, ?, ?)")) {
			ps.setString(1, parameter);
			ps.setString(2, category.toUpperCase(Locale.ENGLISH));
			ps.setString(3, value);
			ps.executeUpdate();
		}
		logger.log(Level.INFO, "Approval setting {0}/{1} set to {2}", new Object[]{category, parameter, value});
	}
}
