package com.calvodex.servicedesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.BeforeClass;
import org.junit.Test;

import com.adventnet.db.api.RelationalAPI;

/**
 * The daily licence expiry task (LicenseNotificationTemplate, scheduled at start): expiry notices of licence
 * agreements mailed through the saved outgoing mail server to a loopback SMTP listener, expired licences marked.
 */
public class LicenseExpiryTest
{
	private static final long DAY = 24L * 60 * 60 * 1000;
	private static final String OUTGOING = "mailType=outgoing&outgoingMailOption=javamail&outAuthType=basic&outgoingHost=127.0.0.1&outgoingEmailType=SMTP"
		+ "&senderName=Lexp+Desk&fromEmail=helpdesk%40lexp.example.test&requireAuthentication=false&outgoingTlsEnabled=false";

	@BeforeClass
	public static void start() throws Exception
	{
		ServiceDeskServer.start();
	}

	@Test
	public void expiringAgreementIsMailedOnceAndExpiredLicenceIsMarked() throws Exception
	{
		long now = System.currentTimeMillis();
		// the notice recipients: an escalation id's user with a mail address, as the user screens store it
		long userId = insert("INSERT INTO AaaUser (FIRST_NAME) VALUES (?)", "lexp.owner");
		long contactId = insert("INSERT INTO AaaContactInfo (EMAILID) VALUES (?)", "owner@lexp.example.test");
		insert("INSERT INTO AaaUserContactInfo (USER_ID, CONTACTINFO_ID) VALUES (?, ?)", userId, contactId);
		long escalateToId = 970001L;
		insert("INSERT INTO EscalateToN (ESCALATETOID, USERID) VALUES (?, ?)", escalateToId, userId);
		long vendorId = insert("INSERT INTO VendorDefinition (NAME) VALUES (?)", "Lexp Vendor");
		long mfgId = insert("INSERT INTO SoftwareManufacturer (NAME, VENDORID) VALUES (?, ?)", "LexpSoft Inc", vendorId);
		// a software licence covered by the agreement, and one whose own expiry date has passed
		long softwareId = insert("INSERT INTO SoftwareList (SOFTWARENAME, SWMANUFACTURERID) VALUES (?, ?)", "Lexp Office", mfgId);
		long componentId = insert("INSERT INTO ComponentDefinition (COMPONENTNAME) VALUES (?)", "Lexp Office");
		insert("INSERT INTO ComponentDefinitionSoftware (COMPONENTID, SOFTWAREID) VALUES (?, ?)", componentId, softwareId);
		long typeId = insert("INSERT INTO SoftwareLicenseTypes (LICENSETYPE, DISPLAYNAME, SWMANUFACTURERID) VALUES (?, ?, ?)", "Lexp Volume", "Lexp Volume", mfgId);
		long optionId = insert("INSERT INTO SoftwareLicenseOptions (LICENSETYPEID, OPTIONNAME) VALUES (?, ?)", typeId, "Lexp Full");
		long active = Long.parseLong(value("SELECT STATUSID FROM LicenseStatus WHERE STATUSNAME = ?", "Active"));
		long licenceId = insert("INSERT INTO Resources (RESOURCENAME, COMPONENTID, EXPIRYDATE) VALUES (?, ?, ?)", "Lexp Office licence", componentId, now + 60 * DAY);
		insert("INSERT INTO SoftwareLicenses (RESOURCEID, LICENSETYPEID, LICENSEOPTIONID, INSTALLATIONSCOUNT, LICENSEKEY, STATUSID) VALUES (?, ?, ?, ?, ?, ?)", licenceId, typeId, optionId, 25L, "LEXP-KEY-0001", active);
		insert("INSERT INTO ResourceCost (RESOURCEID, COST) VALUES (?, ?)", licenceId, 120.5);
		long pastId = insert("INSERT INTO Resources (RESOURCENAME, COMPONENTID, EXPIRYDATE) VALUES (?, ?, ?)", "Lexp old licence", componentId, now - 2 * DAY);
		insert("INSERT INTO SoftwareLicenses (RESOURCEID, LICENSETYPEID, LICENSEOPTIONID, INSTALLATIONSCOUNT, STATUSID) VALUES (?, ?, ?, ?, ?)", pastId, typeId, optionId, 5L, active);
		// agreements: expiring in 3 days with a 7-day notice, one already notified, one outside its notice window
		String activeAgreement = value("SELECT STATUSID FROM AgreementStatus WHERE STATUSNAME = ?", "Active");
		long soon = insertAgreement("LEXP-AG-SOON", vendorId, mfgId, activeAgreement, now + 3 * DAY + 3600000, escalateToId, userId, false);
		insert("INSERT INTO LAAssociation (AGREEMENTID, LICENSEID) VALUES (?, ?)", soon, licenceId);
		long notified = insertAgreement("LEXP-AG-NOTIFIED", vendorId, mfgId, activeAgreement, now + 2 * DAY, escalateToId, userId, true);
		long later = insertAgreement("LEXP-AG-LATER", vendorId, mfgId, activeAgreement, now + 30 * DAY, escalateToId, userId, false);

		List<String> mails = new CopyOnWriteArrayList<>();
		try(ServerSocket smtp = smtpServer(mails))
		{
			ServiceDeskServer.newSession();
			ServiceDeskServer.signIn("administrator", "administrator");
			String res = saveOutgoing(smtp.getLocalPort());
			assertTrue(res, res.contains(" is reachable"));
			mails.clear();
			runTaskUntilLicenceExpired(pastId);
			assertEquals(mails.toString(), 1, mails.size());
			String mail = mails.get(0);
			assertTrue(mail, mail.contains("MAIL FROM:<helpdesk@lexp.example.test>") && mail.contains("RCPT TO:<owner@lexp.example.test>"));
			assertTrue(mail, mail.contains("Subject: Agreementexpirynotification"));
			String body = mail.replace("=\n", "").replace("=3D", "=");
			assertTrue(mail, body.contains("LEXP-AG-SOON") && body.contains("LexpSoft Inc") && body.contains("Lexp Vendor") && body.contains("3 Days"));
			assertTrue(mail, body.contains("Lexp Office") && body.contains("Lexp Volume") && body.contains("Lexp Full") && body.contains("LEXP-KEY-0001") && body.contains("120.5"));
			assertTrue(mail, !body.contains("LEXP-AG-NOTIFIED") && !body.contains("LEXP-AG-LATER"));
			// the notice is kept and the agreement marked notified; the licences' own expiry dates set their status
			assertEquals("TRUE", value("SELECT ISESCALATED FROM LicenseAgreement WHERE AGREEMENTID = ?", soon));
			String notificationId = value("SELECT NOTIFICATIONID FROM LicenseAgreement WHERE AGREEMENTID = ?", soon);
			assertNotNull(notificationId);
			assertEquals("AGREEMENTEXPIRY", value("SELECT NOTIFICATIONTYPE FROM Notification WHERE NOTIFICATIONID = ?", Long.parseLong(notificationId)));
			assertEquals("FALSE", value("SELECT ISESCALATED FROM LicenseAgreement WHERE AGREEMENTID = ?", later));
			assertEquals(String.valueOf(active), value("SELECT STATUSID FROM SoftwareLicenses WHERE RESOURCEID = ?", licenceId));

			// the next day's run mails no agreement a second time
			try(Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement("UPDATE SoftwareLicenses SET STATUSID = ? WHERE RESOURCEID = ?"))
			{
				ps.setLong(1, active);
				ps.setLong(2, pastId);
				ps.executeUpdate();
			}
			runTaskUntilLicenceExpired(pastId);
			assertEquals(mails.toString(), 1, mails.size());
			assertEquals(activeAgreement, value("SELECT STATUSID FROM LicenseAgreement WHERE AGREEMENTID = ?", notified));
		}
	}

	/** Moves the task's time to now, as the task engine's schedule does when the day comes, and waits for the run's last licence step. */
	private static void runTaskUntilLicenceExpired(long licenceId) throws Exception
	{
		String expired = value("SELECT STATUSID FROM LicenseStatus WHERE STATUSNAME = ?", "Expired");
		try(Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement("UPDATE Task_Input SET SCHEDULE_TIME = ? WHERE TASK_ID = (SELECT TASK_ID FROM TaskEngine_Task WHERE TASK_NAME = 'LicenseNotificationTemplate')"))
		{
			ps.setTimestamp(1, new Timestamp(System.currentTimeMillis() - 1000));
			assertEquals("the task was not scheduled at start", 1, ps.executeUpdate());
		}
		long end = System.currentTimeMillis() + 60000;
		while(!expired.equals(value("SELECT STATUSID FROM SoftwareLicenses WHERE RESOURCEID = ?", licenceId)) && System.currentTimeMillis() < end)
		{
			Thread.sleep(500);
		}
		assertEquals("the expired licence was not marked", expired, value("SELECT STATUSID FROM SoftwareLicenses WHERE RESOURCEID = ?", licenceId));
	}

	private static long insertAgreement(String number, long vendorId, long mfgId, String statusId, long expiry, long notifyToId, long createdBy, boolean escalated) throws Exception
	{
		return insert("INSERT INTO LicenseAgreement (AGREEMENTNUMBER, VENDORID, SWMANUFACTURERID, STATUSID, EXPIRYDATE, NOTIFYBEFORE, NOTIFYTOID, CREATEDBY, ISESCALATED, DESCRIPTION) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
			number, vendorId, mfgId, Long.parseLong(statusId), expiry, 7L, notifyToId, createdBy, escalated, "Site licence for " + number);
	}

	/** Runs the insert and returns its generated key (0 when none). */
	private static long insert(String sql, Object... params) throws Exception
	{
		try(Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS))
		{
			for(int i = 0; i < params.length; i++)
			{
				ps.setObject(i + 1, params[i]);
			}
			ps.executeUpdate();
			try(ResultSet rs = ps.getGeneratedKeys())
			{
				return rs.next() ? rs.getLong(1) : 0;
			}
		}
	}

	private static String value(String sql, Object param) throws Exception
	{
		try(Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql))
		{
			ps.setObject(1, param);
			try(ResultSet rs = ps.executeQuery())
			{
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	/** Saves the outgoing server as the mail settings page does: the add form the first time, the edit form once one is saved. */
	private static String saveOutgoing(int port) throws Exception
	{
		boolean saved = Integer.parseInt(value("SELECT COUNT(*) FROM OutgoingMailServer WHERE ISENABLED = ?", Boolean.TRUE)) > 0;
		return ServiceDeskServer.call("POST", "/EMailDef.do?mode=" + (saved ? "update" : "add"), OUTGOING + "&outgoingPort=" + port + (saved ? "&editEmailSetting=Save" : "&addEmailSetting=Save"));
	}

	/** A loopback SMTP listener that accepts every command and keeps each mail's envelope and data. */
	private static ServerSocket smtpServer(List<String> mails) throws Exception
	{
		ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(() -> {
			while(!server.isClosed())
			{
				try(Socket socket = server.accept(); BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII)); PrintWriter out = new PrintWriter(socket.getOutputStream(), true))
				{
					out.print("220 localhost SMTP\r\n");
					out.flush();
					StringBuilder mail = new StringBuilder();
					boolean data = false;
					for(String line; (line = in.readLine()) != null;)
					{
						mail.append(line).append('\n');
						String reply = data ? (".".equals(line) ? "250 queued" : null) : line.toUpperCase().startsWith("DATA") ? "354 go ahead" : line.toUpperCase().startsWith("QUIT") ? "221 bye" : "250 ok";
						if(data && ".".equals(line))
						{
							mails.add(mail.toString());
							mail.setLength(0);
						}
						data = data ? !".".equals(line) : reply.startsWith("354");
						if(reply != null)
						{
							out.print(reply + "\r\n");
							out.flush();
						}
						if(reply != null && reply.startsWith("221"))
						{
							break;
						}
					}
				}
				catch(Exception e)
				{
					// the next client, or the listener was closed
				}
			}
		});
		thread.setDaemon(true);
		thread.start();
		return server;
	}
}
