/*
 * Builds mails with OutgoingMailBuilder, sends them and returns the id each send produces, and
 * records notifications as rows. An SMS goes out the same way, as a plain-text mail tagged with
 * module, record and user. Recording is separate from sending: populateNotificationTable takes the
 * Message-ID a send returned. NotificationContent holds one on/off flag per type, read by
 * isNotificationEnabled and written by setNotificationStatus.
 */
package com.adventnet.servicedesk.notification.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.calvodex.servicedesk.mailutils.OutgoingMailBuilder;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sends notification mails (and SMS, as plain mails to the recipients' SMS gateway addresses)
 * through the outgoing mail settings, keeps a record of each in Notification, and tells which
 * notification kinds are on (NotificationContent ISENABLED).
 */
public class NotificationFactory
{
	private static final Logger LOGGER = Logger.getLogger(NotificationFactory.class.getName());
	private static NotificationFactory instance = null;

	public static synchronized NotificationFactory getInstance()
	{
		if (instance == null) {
			instance = new NotificationFactory();
		}
		return instance;
	}

	public String sendMail(OutgoingMail outgoingMail) throws Exception
	{
		// The mail goes out as built; nothing is recorded here.
		return outgoingMail.send();
	}

	public String sendMailNotification(String toAddress, String subject, String description) throws Exception
	{
		// No copy recipients and HTML content.
		return sendMailNotification(toAddress, subject, description, null, "text/html");
	}

	// Returns the sent mail's Message-ID
	public String sendMailNotification(String toAddress, String subject, String description, String ccAddress, String contentType) throws Exception
	{
		// A null content type falls back to HTML, and every mail built here is flagged as a system
		// notification.
		OutgoingMail mail = new OutgoingMailBuilder().setToAddress(toAddress).setCcAddress(ccAddress).setTitle(subject).setDescription(description).setContentType(contentType == null ? "text/html" : contentType).setSystemNotification(Boolean.TRUE).build();
		return mail.send();
	}

	public String sendSMSNotification(String module, Long moduleId, String toAddress, String subject, String description, Long userId) throws Exception
	{
		// Plain text, and tagged with module, record and user, which the mail methods do not set.
		OutgoingMail sms = new OutgoingMailBuilder().setToAddress(toAddress).setTitle(subject).setDescription(description).setContentType("text/plain").setUserId(userId).setModule(module).setModuleId(moduleId).setSystemNotification(Boolean.TRUE).build();
		String messageId = sms.send();
		LOGGER.log(Level.FINE, "SMS for {0} {1} sent", new Object[]{module, moduleId});
		return messageId;
	}

	public Long populateNotificationTable(Long fromUserId, Long toUserId, String subject, String description, String type, String messageId) throws Exception
	{
		// Addresses, module and record stay null.
		return populateNotificationTable(fromUserId, toUserId, subject, description, type, messageId, null, null, null, null);
	}

	// A notification with no subject is titled by its description; returns its id
	public Long populateNotificationTable(Long fromUserId, Long toUserId, String subject, String description, String type, String messageId, String toAddress, String ccAddress, Long moduleId, String module) throws Exception
	{
		DataObject notifyDO = DataAccessUtil.getInstance().constructDataObject();
		Row row = new Row("Notification");
		// With no subject the description serves as the title and is not stored a second time; the
		// description row below is written only when both are present.
		row.set("NOTIFICATIONTITLE", subject != null ? subject : description);
		row.set("NOTIFICATIONTYPE", type);
		row.set("SENDERID", fromUserId);
		row.set("RECIPIENTID", toUserId);
		row.set("MESSAGEID", messageId);
		row.set("TOADDRESS", toAddress);
		row.set("CCADDRESS", ccAddress);
		row.set("MODULE", module);
		row.set("MODULEID", moduleId);
		row.set("NOTIFICATIONDATE", System.currentTimeMillis());
		notifyDO.addRow(row);
		// add returns the stored object carrying the generated NOTIFICATIONID.
		notifyDO = DataAccessUtil.getInstance().add(notifyDO);
		Long notificationId = (Long) notifyDO.getFirstValue("Notification", "NOTIFICATIONID");
		if (subject != null && description != null) {
			// The description goes into its own NotificationToDesc row, keyed by the new id, in a
			// second add after the notification row exists.
			DataObject descDO = DataAccessUtil.getInstance().constructDataObject();
			Row descRow = new Row("NotificationToDesc");
			descRow.set("NOTIFICATIONID", notificationId);
			descRow.set("DESCRIPTION", description);
			descDO.addRow(descRow);
			DataAccessUtil.getInstance().add(descDO);
		}
		return notificationId;
	}

	// A kind never configured is off
	public boolean isNotificationEnabled(String notificationType) throws Exception
	{
		DataObject contentDO = DataAccessUtil.getInstance().get("NotificationContent", new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), notificationType, QueryConstants.EQUAL, false));
		// Only the first matching row counts, and a null or false ISENABLED means off.
		return contentDO.containsTable("NotificationContent") && Boolean.TRUE.equals(contentDO.getFirstValue("NotificationContent", "ISENABLED"));
	}

	public void setNotificationStatus(String notificationType, boolean enabled) throws Exception
	{
		DataObject contentDO = DataAccessUtil.getInstance().get("NotificationContent", new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), notificationType, QueryConstants.EQUAL, false));
		if (contentDO.containsTable("NotificationContent")) {
			Row row = contentDO.getFirstRow("NotificationContent");
			// An existing row is changed in place, so repeated calls do not add a second row for
			// the type.
			row.set("ISENABLED", enabled);
			contentDO.updateRow(row);
			DataAccessUtil.getInstance().update(contentDO);
		}
		else {
			Row row = new Row("NotificationContent");
			row.set("NOTIFICATIONTYPE", notificationType);
			row.set("ISENABLED", enabled);
			contentDO.addRow(row);
			DataAccessUtil.getInstance().add(contentDO);
		}
	}
}
