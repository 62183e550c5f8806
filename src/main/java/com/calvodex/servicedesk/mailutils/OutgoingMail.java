/*
 * Holds one mail's fields, filled by OutgoingMailBuilder; send() delivers it. send reads the first
 * enabled non-Graph OutgoingMailServer with its port row, OAuth token or login and sender alias,
 * and turns them into JavaMail session properties. It then builds a MIME message with body, inline
 * parts and SDeskAttachment files and sends it over SMTP or SMTPS. Every send is counted in
 * SenderStatistics under the thread's helpdesk, as sent or as failed.
 */
package com.calvodex.servicedesk.mailutils;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mail.sender.SenderStatistics;

/**
 * One notification mail, built by OutgoingMailBuilder and sent with send() through the enabled
 * SMTP server of the outgoing mail settings (OutgoingMailServer with its port, sender alias and
 * login or OAuth token).
 */
public class OutgoingMail
{
	private static final Logger logger = Logger.getLogger(OutgoingMail.class.getName());

	String sender;
	String toAddress;
	String ccAddress;
	String bccAddress;
	String title;
	String description;
	String contentType;
	ArrayList<Long> attachmentIds;
	HashMap inlineAttachments;
	Long userId;
	Boolean isSystemNotification;
	Long queueId;
	String inReplyTo;
	String reportTitle;
	String module;
	Long moduleId;
	/**
	 * Defaults to true, which sets sendpartial so the mail still reaches the accepted recipients
	 * when the server rejects some addresses.
	 */
	boolean sendPartial = true;

	OutgoingMail()
	{
	}

	/** Sends the mail and returns its Message-ID. */
	public String send() throws Exception
	{
		// Read before any work so a failure at any later step, including the MailExceptions thrown
		// inside, is still counted for this helpdesk in the catch below.
		Long helpdeskId = MDHThreadLocal.getHelpdesk();
		try (Connection con = RelationalAPI.getInstance().getConnection()) {
			Properties props = new Properties();
			String user = null, password = null, accessToken = null, fromEmail = null, senderName = null;
			// Only enabled servers without a Graph endpoint qualify, lowest SERVERID first. The
			// LEFT JOIN keeps a server with no port row, leaving PORT, TLSENABLED and EMAILTYPE
			// null; a null TLSENABLED then reads as false.
			try (PreparedStatement ps = con.prepareStatement("SELECT s.SERVERID, s.HOSTNAME, s.AUTHTYPEID, s.OAUTHCREDENTIALID, p.PORT, p.TLSENABLED, p.EMAILTYPE"
					+ " FROM OutgoingMailServer s LEFT JOIN MailPortDetails p ON p.PORTID = s.PORTID WHERE s.ISENABLED = TRUE AND s.GRAPHENDPOINT IS NULL ORDER BY s.SERVERID")) {
				try (ResultSet rs = ps.executeQuery()) {
					if (!rs.next()) {
						throw new MailException(421, "No outgoing mail server is configured");
					}
					long serverId = rs.getLong("SERVERID");
					// Only EMAILTYPE SMTPS picks the smtps transport; null or any other value
					// means smtp. Every property key below is built with that name because
					// JavaMail reads mail.<protocol>.* for the chosen transport.
					boolean ssl = "SMTPS".equalsIgnoreCase(rs.getString("EMAILTYPE"));
					String protocol = ssl ? "smtps" : "smtp";
					props.put("mail.transport.protocol", protocol);
					props.put("mail." + protocol + ".host", rs.getString("HOSTNAME"));
					// Without a port row the default port applies: 465 for smtps, 25 for smtp.
					props.put("mail." + protocol + ".port", String.valueOf(rs.getObject("PORT") == null ? (ssl ? 465 : 25) : rs.getLong("PORT")));
					props.put("mail." + protocol + ".starttls.enable", String.valueOf(rs.getBoolean("TLSENABLED")));
					props.put("mail." + protocol + ".sendpartial", String.valueOf(sendPartial));
					props.put("mail." + protocol + ".connectiontimeout", "30000");
					props.put("mail." + protocol + ".timeout", "60000");
					// AUTHTYPEID 2 is OAuth, and a null type counts as basic. For OAuth the stored
					// access token replaces the password at connect, and XOAUTH2 is the only
					// mechanism offered.
					if (MailAuthType.oauthId().equals(rs.getObject("AUTHTYPEID") == null ? null : rs.getLong("AUTHTYPEID"))) {
						accessToken = getString(con, "SELECT ACCESSTOKEN FROM OauthToken WHERE CREDENTIALID = ?", rs.getLong("OAUTHCREDENTIALID"));
						if (accessToken == null) {
							throw new MailException(417, "No OAuth token stored for the outgoing mail server");
						}
						props.put("mail." + protocol + ".auth.mechanisms", "XOAUTH2");
					}
					try (PreparedStatement aps = con.prepareStatement("SELECT FROMEMAILID, SENDERNAME FROM OutgoingMailAliases WHERE SERVERID = ?")) {
						aps.setLong(1, serverId);
						try (ResultSet ars = aps.executeQuery()) {
							// Only the first alias row is used; without one, From is set only when
							// sender is given.
							if (ars.next()) {
								fromEmail = ars.getString(1);
								senderName = ars.getString(2);
							}
						}
					}
					try (PreparedStatement lps = con.prepareStatement("SELECT l.LOGINNAME, pw.DOMAINPASSWORD FROM SMTPAuthLoginInfo l LEFT JOIN PasswordInfo pw ON pw.PASSWORDID = l.PASSWORDID WHERE l.SERVERID = ?")) {
						lps.setLong(1, serverId);
						try (ResultSet lrs = lps.executeQuery()) {
							if (lrs.next()) {
								user = lrs.getString(1);
								password = lrs.getString(2);
							}
						}
					}
					// Authentication is requested only when a login row exists with a non-null
					// name, so an OAuth server also needs a login row for its token to be sent.
					props.put("mail." + protocol + ".auth", String.valueOf(user != null));
				}
			}
			Session session = Session.getInstance(props);
			MimeMessage message = new MimeMessage(session);
			// An explicit sender overrides the alias; the alias's display name is encoded as
			// UTF-8.
			if (sender != null && !sender.isEmpty()) {
				message.setFrom(new InternetAddress(sender));
			}
			else if (fromEmail != null) {
				message.setFrom(senderName == null ? new InternetAddress(fromEmail) : new InternetAddress(fromEmail, senderName, "UTF-8"));
			}
			setRecipients(message, Message.RecipientType.TO, toAddress);
			setRecipients(message, Message.RecipientType.CC, ccAddress);
			setRecipients(message, Message.RecipientType.BCC, bccAddress);
			message.setSubject(title == null ? "" : title, "UTF-8");
			message.setSentDate(new Date());
			// The same id in In-Reply-To and References lets mail clients thread the reply.
			if (inReplyTo != null && !inReplyTo.isEmpty()) {
				message.setHeader("In-Reply-To", inReplyTo);
				message.setHeader("References", inReplyTo);
			}
			// Only a content type containing "plain" in any case yields text/plain; null and
			// everything else send HTML.
			String bodyType = (contentType != null && contentType.toLowerCase().contains("plain")) ? "text/plain; charset=UTF-8" : "text/html; charset=UTF-8";
			ArrayList<File[]> files = getAttachmentFiles(con);
			// With nothing to attach, the body is the whole message; otherwise it becomes the
			// first part of a mixed multipart.
			if (files.isEmpty() && (inlineAttachments == null || inlineAttachments.isEmpty())) {
				message.setContent(description == null ? "" : description, bodyType);
			}
			else {
				MimeMultipart multipart = new MimeMultipart("mixed");
				MimeBodyPart body = new MimeBodyPart();
				body.setContent(description == null ? "" : description, bodyType);
				multipart.addBodyPart(body);
				if (inlineAttachments != null) {
					for (Object entry : inlineAttachments.entrySet()) {
						Map.Entry inline = (Map.Entry) entry;
						MimeBodyPart part = new MimeBodyPart();
						part.attachFile(new File(String.valueOf(inline.getValue())));
						// Map keys are content ids and values are file paths; wrapping the key in
						// angle brackets lets the HTML body refer to it as cid:key.
						part.setContentID("<" + inline.getKey() + ">");
						part.setDisposition(MimeBodyPart.INLINE);
						multipart.addBodyPart(part);
					}
				}
				for (File[] file : files) {
					MimeBodyPart part = new MimeBodyPart();
					part.attachFile(file[0]);
					part.setFileName(file[1].getName());
					multipart.addBodyPart(part);
				}
				message.setContent(multipart);
			}
			// saveChanges writes the headers, including the Message-ID that send returns at the
			// end.
			message.saveChanges();
			try {
				Transport transport = session.getTransport();
				try {
					transport.connect(user, accessToken != null ? accessToken : password);
					transport.sendMessage(message, message.getAllRecipients());
				}
				finally {
					transport.close();
				}
			}
			catch (javax.mail.AuthenticationFailedException ex) {
				throw new MailException(417, "Mail server refused the login : " + ex.getMessage(), ex);
			}
			catch (javax.mail.MessagingException ex) {
				throw new MailException(422, "Mail could not be sent : " + ex.getMessage(), ex);
			}
			SenderStatistics.recordSent(helpdeskId);
			logger.log(Level.INFO, "Mail \"{0}\" sent to {1}", new Object[]{title, toAddress});
			return message.getMessageID();
		}
		catch (Exception ex) {
			SenderStatistics.recordFailure(helpdeskId);
			throw ex;
		}
	}

	private void setRecipients(MimeMessage message, Message.RecipientType type, String addresses) throws Exception
	{
		if (addresses != null && !addresses.trim().isEmpty()) {
			// Semicolon lists become comma lists and are parsed non-strictly; null or blank input
			// leaves that header unset.
			message.setRecipients(type, InternetAddress.parse(addresses.replace(';', ','), false));
		}
	}

	/** {stored file, file named as attached} for each attachment id. */
	private ArrayList<File[]> getAttachmentFiles(Connection con) throws Exception
	{
		ArrayList<File[]> files = new ArrayList<File[]>();
		if (attachmentIds == null) {
			return files;
		}
		for (Long attachmentId : attachmentIds) {
			try (PreparedStatement ps = con.prepareStatement("SELECT ATTACHMENTNAME, ATTACHMENTPATH FROM SDeskAttachment WHERE ATTACHMENTID = ?")) {
				ps.setLong(1, attachmentId);
				try (ResultSet rs = ps.executeQuery()) {
					// A missing row, a null path or a path that is not a regular file only logs a
					// warning, and the mail goes out without that attachment.
					if (rs.next() && rs.getString(2) != null && new File(rs.getString(2)).isFile()) {
						// The second File only carries the display name: the stored name, or the
						// stored file's own name when that is null.
						files.add(new File[]{new File(rs.getString(2)), new File(rs.getString(1) == null ? new File(rs.getString(2)).getName() : rs.getString(1))});
					}
					else {
						logger.log(Level.WARNING, "Attachment {0} not found, mail sent without it", attachmentId);
					}
				}
			}
		}
		return files;
	}

	private static String getString(Connection con, String sql, Long id) throws Exception
	{
		try (PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setLong(1, id);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}
}
