/*
 * Stores the scheduled backup password encrypted in the BACKUPSCHEDULE global config and mails a
 * notice carrying the new password. Neither method calls the other, so a failed mail does not undo
 * a saved password.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Scheduled backup settings (BACKUPSCHEDULE global config): the password that protects
 * scheduled backups, kept encrypted, and the notice sent when it changes.
 */
public class BackupScheduleAction
{
	private static final Logger LOGGER = Logger.getLogger(BackupScheduleAction.class.getName());

	public void addScheduledBackupPassword(String password) throws Exception
	{
		// Each call replaces the PASSWORD value with the newly encrypted one.
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("PASSWORD", "BACKUPSCHEDULE", CryptoUtil.encrypt(password));
	}

	// The new password goes to the given addresses (comma separated); false when none are given or sending fails
	public boolean sendNotificationForBackupPasswordUpdate(boolean isUserUpdate, String mailTo, String password, boolean isDefaultPassword)
	{
		if (mailTo == null || "".equals(mailTo.trim())) {
			return false;
		}
		// isDefaultPassword wins over isUserUpdate; e.g. both true gives the default password
		// wording.
		String who = isDefaultPassword ? "the system (default password)" : isUserUpdate ? "an administrator" : "the system";
		String description = "The password of scheduled backups was set by " + who + ".<br>Backups made from now on open with this password: <b>" + password + "</b>";
		try {
			// The notice goes as HTML to the trimmed address list. Success means
			// sendMailNotification returned non-null; any exception is logged and gives false.
			return NotificationFactory.getInstance().sendMailNotification(mailTo.trim(), "Backup password updated", description, null, "text/html") != null;
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Backup password notice not sent", e);
			return false;
		}
	}
}
