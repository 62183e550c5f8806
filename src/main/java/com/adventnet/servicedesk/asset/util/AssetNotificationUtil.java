/*
 * Sends the asset mail notices and keeps track of which assets have already been notified. The
 * notices read their on/off switch, lead days, address list and technician group from
 * NotificationContent. They then pick the loans or assets whose dates fall between now and now
 * plus the lead days, mail them through NotificationFactory, and record them so they are not sent
 * again: loans through Loan.EXPIRYNOTIFIED, other assets through rows in AssetNotificationStatus,
 * which updateAssetNotifStatus deletes. Every SQL statement goes through query, on a connection
 * that each public method opens and closes itself.
 */
package com.adventnet.servicedesk.asset.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.notification.util.NotificationFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Asset notifications: loans about to end, assets taken from their user, and the record of
 * which assets were already told about (AssetNotificationStatus).
 */
public class AssetNotificationUtil
{
	private static final Logger LOGGER = Logger.getLogger(AssetNotificationUtil.class.getName());
	/**
	 * 86,400,000 ms. The 24L keeps the product in long arithmetic, so leadDays * DAY_MILLIS does
	 * not overflow int; for example 7 lead days give 604,800,000 ms.
	 */
	private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;
	/**
	 * Created on first use under the class lock; the class has no instance fields, so every caller
	 * shares the one instance without sharing any state.
	 */
	private static AssetNotificationUtil instance = null;

	public static synchronized AssetNotificationUtil getInstance()
	{
		if (instance == null) {
			instance = new AssetNotificationUtil();
		}
		return instance;
	}

	/**
	 * Binds the params in order to the 1-based placeholders and copies every column of every row
	 * into an Object[]. It returns an empty list, never null, when nothing matches. The statement
	 * and the result set are closed here, but the connection belongs to the caller and stays open.
	 */
	private static List<Object[]> query(Connection con, String sql, Object... params) throws Exception
	{
		List<Object[]> rows = new ArrayList<Object[]>();
		try (PreparedStatement ps = con.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				int n = rs.getMetaData().getColumnCount();
				while (rs.next()) {
					Object[] row = new Object[n];
					for (int c = 0; c < n; c++) {
						row[c] = rs.getObject(c + 1);
					}
					rows.add(row);
				}
			}
		}
		return rows;
	}

	private static String getEmail(Connection con, Long userId) throws Exception
	{
		List<Object[]> rows = query(con, "SELECT c.EMAILID FROM AaaUserContactInfo uc JOIN AaaContactInfo c ON c.CONTACTINFO_ID = uc.CONTACTINFO_ID WHERE uc.USER_ID = ?", userId);
		// Takes the first row when a user has several contact rows (the SQL has no ORDER BY), and
		// returns null when the user has none.
		return rows.isEmpty() ? null : (String) rows.get(0)[0];
	}

	// A notice's configured addresses (comma separated) and its listed technicians' addresses
	private static List<String> getRecipients(Connection con, String configured, Object escalateToId) throws Exception
	{
		// Configured entries are trimmed and blanks are dropped, so "p, ,q" gives [p, q]. Repeats
		// inside the configured text are kept; technician addresses are added only when they are
		// not already in the list.
		List<String> to = new ArrayList<String>();
		if (configured != null) {
			for (String address : configured.split(",")) {
				if (!address.trim().isEmpty()) {
					to.add(address.trim());
				}
			}
		}
		if (escalateToId != null) {
			for (Object[] tech : query(con, "SELECT USERID FROM EscalateToN WHERE ESCALATETOID = ?", escalateToId)) {
				// The USERID value is read through Number, so any numeric column type converts to
				// a long.
				String email = getEmail(con, ((Number) tech[0]).longValue());
				if (email != null && !to.contains(email)) {
					to.add(email);
				}
			}
		}
		return to;
	}

	// The lead days were shortened: assets already told about are told again at the new time
	public static void updateAssetNotifStatus(String notificationType) throws Exception
	{
		// Deletes every status row of that type at once. The asset query in
		// sendAssetExpiryNotification excludes resources that have such a row, so they can be
		// listed again on the next run. The method is static and opens its own connection.
		try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement("DELETE FROM AssetNotificationStatus WHERE NOTIFICATIONTYPE = ?")) {
			ps.setString(1, notificationType);
			LOGGER.log(Level.INFO, "{0} assets will be notified again for {1}", new Object[]{ps.executeUpdate(), notificationType});
		}
	}

	// The former user hears that the asset is no longer assigned to him
	public void notifyDeAssignOwnerInfo(Long resourceId, Long userId) throws Exception
	{
		try (Connection con = RelationalAPI.getInstance().getConnection()) {
			String email = getEmail(con, userId);
			List<Object[]> names = query(con, "SELECT RESOURCENAME FROM Resources WHERE RESOURCEID = ?", resourceId);
			// Returns without mailing and without an error when the user has no address or the
			// resource does not exist.
			if (email == null || names.isEmpty()) {
				return;
			}
			String name = String.valueOf(names.get(0)[0]);
			NotificationFactory.getInstance().sendMailNotification(email, "Asset " + name + " is no longer assigned to you", "The asset <b>" + name + "</b> has been unassigned from you.");
		}
	}

	// Open loans ending within the configured lead days are told about once, to the configured
	// addresses and technicians and the borrower
	public void checkAndSendLoanExpiryNotification() throws Exception
	{
		try (Connection con = RelationalAPI.getInstance().getConnection()) {
			List<Object[]> config = query(con, "SELECT ISENABLED, ESCALATEBEFORE, EMAILIDS, ESCALATETOID FROM NotificationContent WHERE NOTIFICATIONTYPE = ?", "LoanExpiryNotification");
			// The notice is skipped unless its config row exists and ISENABLED is exactly Boolean
			// TRUE; no loan is read or marked in that case.
			if (config.isEmpty() || !Boolean.TRUE.equals(config.get(0)[0])) {
				return;
			}
			// With no lead days the window is [now, now], so only a loan whose ENDDATE equals the
			// current millisecond can match.
			long leadDays = config.get(0)[1] == null ? 0 : ((Number) config.get(0)[1]).longValue();
			String configured = (String) config.get(0)[2];
			long now = System.currentTimeMillis();
			Map<Long, Object[]> loans = new LinkedHashMap<Long, Object[]>();
			// ENDDATE is compared as epoch milliseconds and BETWEEN includes both ends; with 3
			// lead days the window is now to now + 259,200,000. The LinkedHashMap keeps the order
			// of the query rows, keyed by loan id.
			for (Object[] row : query(con, "SELECT LOANID, LOANEDTO, ENDDATE FROM Loan WHERE STATUS = ? AND ENDDATE BETWEEN ? AND ? AND (EXPIRYNOTIFIED IS NULL OR EXPIRYNOTIFIED = FALSE)", "Open", now, now + leadDays * DAY_MILLIS)) {
				loans.put(((Number) row[0]).longValue(), row);
			}
			for (Map.Entry<Long, Object[]> loan : loans.entrySet()) {
				StringBuilder assets = new StringBuilder();
				// Lists only the assets that are not returned yet.
				for (Object[] asset : query(con, "SELECT r.RESOURCENAME FROM LoanAssets la JOIN Resources r ON r.RESOURCEID = la.RESOURCEID WHERE la.LOANID = ? AND la.ISRETURNED = FALSE", loan.getKey())) {
					assets.append("<li>").append(asset[0]).append("</li>");
				}
				// The recipients are worked out again for each loan, and the borrower is then
				// added to that loan's own list.
				List<String> to = getRecipients(con, configured, config.get(0)[3]);
				String borrower = loan.getValue()[1] == null ? null : getEmail(con, ((Number) loan.getValue()[1]).longValue());
				if (borrower != null && !to.contains(borrower)) {
					to.add(borrower);
				}
				// No mail goes out when there is nobody to send to or every asset is already
				// returned.
				if (!to.isEmpty() && assets.length() > 0) {
					NotificationFactory.getInstance().sendMailNotification(String.join(",", to), "Loan " + loan.getKey() + " ends on " + new java.util.Date(((Number) loan.getValue()[2]).longValue()), "The loan of these assets ends soon:<ul>" + assets + "</ul>");
				}
				// The loan is marked even when no mail was sent, so it is never picked up again.
				// If the send throws, this line is skipped, and the exception also ends the loop
				// for the loans that follow.
				try (PreparedStatement ps = con.prepareStatement("UPDATE Loan SET EXPIRYNOTIFIED = TRUE WHERE LOANID = ?")) {
					ps.setLong(1, loan.getKey());
					ps.executeUpdate();
				}
			}
		}
	}

	// Assets whose warranty ends within the configured lead days are told about once
	public void checkAndSendWarrantyExpiryNotification() throws Exception
	{
		sendAssetExpiryNotification("Notify_Asset_Warranty_Expiry", "WARRANTYEXPIRY", "warranty end");
	}

	// Assets that expire within the configured lead days are told about once
	public void checkAndSendAssetExpiryNotification() throws Exception
	{
		sendAssetExpiryNotification("Notify_Asset_Expiry", "EXPIRYDATE", "expiry date");
	}

	// One mail to the notice's addresses and technicians lists the assets (software licences have
	// notices of their own) whose date column falls within its lead days and that it has not told
	// about yet; AssetNotificationStatus then records them
	private void sendAssetExpiryNotification(String notificationType, String dateColumn, String what) throws Exception
	{
		try (Connection con = RelationalAPI.getInstance().getConnection()) {
			List<Object[]> config = query(con, "SELECT ISENABLED, ESCALATEBEFORE, EMAILIDS, ESCALATETOID FROM NotificationContent WHERE NOTIFICATIONTYPE = ?", notificationType);
			if (config.isEmpty() || !Boolean.TRUE.equals(config.get(0)[0])) {
				return;
			}
			long leadDays = config.get(0)[1] == null ? 0 : ((Number) config.get(0)[1]).longValue();
			long now = System.currentTimeMillis();
			List<Long> notified = new ArrayList<Long>();
			StringBuilder assets = new StringBuilder();
			// dateColumn is placed in the SQL text rather than bound, so it has to be a Resources
			// column name; both callers pass fixed names. ORDER BY lists the soonest dates first.
			for (Object[] asset : query(con, "SELECT RESOURCEID, RESOURCENAME, " + dateColumn + " FROM Resources WHERE " + dateColumn + " BETWEEN ? AND ? AND RESOURCEID NOT IN (SELECT RESOURCEID FROM SoftwareLicenses) AND RESOURCEID NOT IN (SELECT RESOURCEID FROM AssetNotificationStatus WHERE NOTIFICATIONTYPE = ?) ORDER BY " + dateColumn, now, now + leadDays * DAY_MILLIS, notificationType)) {
				notified.add(((Number) asset[0]).longValue());
				assets.append("<li>").append(asset[1]).append(" (").append(new java.util.Date(((Number) asset[2]).longValue())).append(")</li>");
			}
			// When nothing is due, the method returns with no mail and no status rows.
			if (notified.isEmpty()) {
				return;
			}
			List<String> to = getRecipients(con, (String) config.get(0)[2], config.get(0)[3]);
			if (!to.isEmpty()) {
				// For example, "3 assets reach their warranty end within 30 days". The dates in
				// the list use Date.toString, which formats them in the JVM's default time zone.
				NotificationFactory.getInstance().sendMailNotification(String.join(",", to), notified.size() + " assets reach their " + what + " within " + leadDays + " days", "The " + what + " of these assets comes soon:<ul>" + assets + "</ul>");
			}
			// Runs even when there were no recipients, so those assets stay excluded until
			// updateAssetNotifStatus removes their rows. One statement is reused, with one insert
			// per asset.
			try (PreparedStatement ps = con.prepareStatement("INSERT INTO AssetNotificationStatus (RESOURCEID, NOTIFICATIONTYPE) VALUES (?, ?)")) {
				for (Long resourceId : notified) {
					ps.setLong(1, resourceId);
					ps.setString(2, notificationType);
					ps.executeUpdate();
				}
			}
		}
	}
}
