/*
 * Drives the daily licence task by moving its schedule time into the past, then polls until a
 * chosen licence whose own expiry date has passed is marked Expired, the step the tests treat as
 * the end of a run. The first test builds a full chain in the database: a recipient reached
 * through an escalation id, vendor and manufacturer, a licence covered by one agreement, an
 * already lapsed licence, three agreements in different notice states and a lapsed open quote. It
 * points the outgoing mail server at LoopbackSmtp, runs the task twice and expects one mail in
 * all. The second test checks that an agreement without notice days is still expired.
 */
package com.calvodex.servicedesk;

import static com.calvodex.servicedesk.ServiceDeskServer.saveOutgoing;
import static com.calvodex.servicedesk.ServiceDeskServer.update;
import static com.calvodex.servicedesk.ServiceDeskServer.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import com.adventnet.db.api.RelationalAPI;

/**
 * The daily licence expiry task (LicenseNotificationTemplate, scheduled at start): expiry notices of licence
 * agreements mailed through the saved outgoing mail server to a loopback SMTP listener, expired licences and quotes marked.
 */
public class LicenseExpiryTest extends ServerTest
{
	/**
	 * Milliseconds in a day: 24 × 60 × 60 × 1000 = 86,400,000.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	@Test
	public void expiringAgreementIsMailedOnceAndExpiredLicenceIsMarked() throws Exception
	{
		long now = System.currentTimeMillis();
		// the notice recipients: an escalation id's user with a mail address, as the user screens store it
		long userId = update("INSERT INTO AaaUser (FIRST_NAME) VALUES (?)", "lexp.owner");
		long contactId = update("INSERT INTO AaaContactInfo (EMAILID) VALUES (?)", "owner@lexp.example.test");
		update("INSERT INTO AaaUserContactInfo (USER_ID, CONTACTINFO_ID) VALUES (?, ?)", userId, contactId);
		// The ESCALATETOID is given by the insert itself, and the agreements use it as their
		// NOTIFYTOID, so the notice reaches the user linked to it.
		long escalateToId = 970001L;
		update("INSERT INTO EscalateToN (ESCALATETOID, USERID) VALUES (?, ?)", escalateToId, userId);
		long vendorId = update("INSERT INTO VendorDefinition (NAME) VALUES (?)", "Lexp Vendor");
		long mfgId = update("INSERT INTO SoftwareManufacturer (NAME, VENDORID) VALUES (?, ?)", "LexpSoft Inc", vendorId);
		// a software licence covered by the agreement, and one whose own expiry date has passed
		long softwareId = update("INSERT INTO SoftwareList (SOFTWARENAME, SWMANUFACTURERID) VALUES (?, ?)", "Lexp Office", mfgId);
		long componentId = update("INSERT INTO ComponentDefinition (COMPONENTNAME) VALUES (?)", "Lexp Office");
		update("INSERT INTO ComponentDefinitionSoftware (COMPONENTID, SOFTWAREID) VALUES (?, ?)", componentId, softwareId);
		long typeId = update("INSERT INTO SoftwareLicenseTypes (LICENSETYPE, DISPLAYNAME, SWMANUFACTURERID) VALUES (?, ?, ?)", "Lexp Volume", "Lexp Volume", mfgId);
		long optionId = update("INSERT INTO SoftwareLicenseOptions (LICENSETYPEID, OPTIONNAME) VALUES (?, ?)", typeId, "Lexp Full");
		// value returns text, so the status id is parsed to a long for the licence inserts and
		// compared back as a String later.
		long active = Long.parseLong(value("SELECT STATUSID FROM LicenseStatus WHERE STATUSNAME = ?", "Active"));
		// This licence expires in 60 days, so the run must leave it Active.
		long licenceId = update("INSERT INTO Resources (RESOURCENAME, COMPONENTID, EXPIRYDATE) VALUES (?, ?, ?)", "Lexp Office licence", componentId, now + 60 * DAY);
		update("INSERT INTO SoftwareLicenses (RESOURCEID, LICENSETYPEID, LICENSEOPTIONID, INSTALLATIONSCOUNT, LICENSEKEY, STATUSID) VALUES (?, ?, ?, ?, ?, ?)", licenceId, typeId, optionId, 25L, "LEXP-KEY-0001", active);
		update("INSERT INTO ResourceCost (RESOURCEID, COST) VALUES (?, ?)", licenceId, 120.5);
		// Expired two days ago: the run marks it Expired, and runTaskUntilLicenceExpired waits on
		// exactly that.
		long pastId = update("INSERT INTO Resources (RESOURCENAME, COMPONENTID, EXPIRYDATE) VALUES (?, ?, ?)", "Lexp old licence", componentId, now - 2 * DAY);
		update("INSERT INTO SoftwareLicenses (RESOURCEID, LICENSETYPEID, LICENSEOPTIONID, INSTALLATIONSCOUNT, STATUSID) VALUES (?, ?, ?, ?, ?)", pastId, typeId, optionId, 5L, active);
		// agreements: expiring in 3 days with a 7-day notice, one already notified, one outside its notice window
		String activeAgreement = value("SELECT STATUSID FROM AgreementStatus WHERE STATUSNAME = ?", "Active");
		// It expires in 3 days plus one hour, within its 7-day notice; the extra hour keeps more
		// than three whole days left while setup and the task run, matching the "3 Days" the mail
		// must show.
		long soon = insertAgreement("LEXP-AG-SOON", vendorId, mfgId, activeAgreement, now + 3 * DAY + 3600000, escalateToId, userId, false);
		update("INSERT INTO LAAssociation (AGREEMENTID, LICENSEID) VALUES (?, ?)", soon, licenceId);
		// Already ISESCALATED, so it is not mailed, though it expires within its notice window.
		long notified = insertAgreement("LEXP-AG-NOTIFIED", vendorId, mfgId, activeAgreement, now + 2 * DAY, escalateToId, userId, true);
		// 30 days out lies beyond the 7-day notice, so no mail and ISESCALATED stays FALSE.
		long later = insertAgreement("LEXP-AG-LATER", vendorId, mfgId, activeAgreement, now + 30 * DAY, escalateToId, userId, false);
		// an open purchase quote whose validity has passed
		long quote = update("INSERT INTO PurchaseQuotes (QUOTEVALIDITY, STATUSID) SELECT ?, STATUSID FROM PurchaseQuoteStatus WHERE STATUSNAME = 'Open'", now - DAY);

		// The listener thread adds mails while the test thread reads them, hence a thread-safe
		// list.
		List<String> mails = new CopyOnWriteArrayList<>();
		try(ServerSocket smtp = LoopbackSmtp.start(mails))
		{
			ServiceDeskServer.newSession();
			ServiceDeskServer.signIn("administrator", "administrator");
			String res = saveOutgoing("Lexp Desk", "helpdesk@lexp.example.test", "127.0.0.1", smtp.getLocalPort());
			assertTrue(res, res.contains(" is reachable"));
			// Cleared so only mails sent by the task run are counted.
			mails.clear();
			runTaskUntilLicenceExpired(pastId);
			assertEquals(mails.toString(), 1, mails.size());
			String mail = mails.get(0);
			assertTrue(mail, mail.contains("MAIL FROM:<helpdesk@lexp.example.test>") && mail.contains("RCPT TO:<owner@lexp.example.test>"));
			assertTrue(mail, mail.contains("Subject: Agreementexpirynotification"));
			// Undoes quoted-printable soft line breaks ("=" at a line end) and escaped equals
			// signs ("=3D"), so values split across lines can be searched.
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
			// The covered licence's own date is 60 days out, so its status is untouched even
			// though its agreement was mailed.
			assertEquals(String.valueOf(active), value("SELECT STATUSID FROM SoftwareLicenses WHERE RESOURCEID = ?", licenceId));
			String expiredQuote = value("SELECT STATUSID FROM PurchaseQuoteStatus WHERE STATUSNAME = 'Expired'");
			// The quote is not part of the awaited licence step, so it is polled up to 50 × 200 ms
			// = 10 s.
			for(int i = 0; i < 50 && !expiredQuote.equals(value("SELECT STATUSID FROM PurchaseQuotes WHERE QUOTEID = ?", quote)); i++)
			{
				Thread.sleep(200);
			}
			assertEquals(expiredQuote, value("SELECT STATUSID FROM PurchaseQuotes WHERE QUOTEID = ?", quote));

			// the next day's run mails no agreement a second time
			update("UPDATE SoftwareLicenses SET STATUSID = ? WHERE RESOURCEID = ?", active, pastId);
			runTaskUntilLicenceExpired(pastId);
			// Still one mail: the soon agreement is now ISESCALATED and is not mailed again.
			assertEquals(mails.toString(), 1, mails.size());
			// The notified agreement's expiry is two days ahead, so it must keep the Active
			// status.
			assertEquals(activeAgreement, value("SELECT STATUSID FROM LicenseAgreement WHERE AGREEMENTID = ?", notified));
		}
	}

	@Test
	public void agreementWithoutNoticeDaysIsStillMarkedExpired() throws Exception
	{
		long now = System.currentTimeMillis();
		// an agreement saved with no notify-before value, past its date, and a licence the same run marks last
		long agreement = update("INSERT INTO LicenseAgreement (AGREEMENTNUMBER, STATUSID, EXPIRYDATE) SELECT ?, STATUSID, ? FROM AgreementStatus WHERE STATUSNAME = 'Active'", "LEXP-AG-NONOTICE", now - 2 * DAY);
		long licenceId = update("INSERT INTO Resources (RESOURCENAME, EXPIRYDATE) VALUES (?, ?)", "Lexp lapsed licence", now - DAY);
		update("INSERT INTO SoftwareLicenses (RESOURCEID, STATUSID) SELECT ?, STATUSID FROM LicenseStatus WHERE STATUSNAME = 'Active'", licenceId);
		runTaskUntilLicenceExpired(licenceId);
		assertEquals(value("SELECT STATUSID FROM AgreementStatus WHERE STATUSNAME = 'Expired'"), value("SELECT STATUSID FROM LicenseAgreement WHERE AGREEMENTID = ?", agreement));
	}

	/** Moves the task's time to now, as the task engine's schedule does when the day comes, and waits for the run's last licence step. */
	private static void runTaskUntilLicenceExpired(long licenceId) throws Exception
	{
		// Kept as text so it compares directly with what value returns.
		String expired = value("SELECT STATUSID FROM LicenseStatus WHERE STATUSNAME = ?", "Expired");
		// Sets SCHEDULE_TIME one second into the past for the task LicenseNotificationTemplate;
		// exactly one updated row proves the task was scheduled at start.
		try(Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement("UPDATE Task_Input SET SCHEDULE_TIME = ? WHERE TASK_ID = (SELECT TASK_ID FROM TaskEngine_Task WHERE TASK_NAME = 'LicenseNotificationTemplate')"))
		{
			ps.setTimestamp(1, new Timestamp(System.currentTimeMillis() - 1000));
			assertEquals("the task was not scheduled at start", 1, ps.executeUpdate());
		}
		// Polls every 500 ms for up to 60 s.
		long end = System.currentTimeMillis() + 60000;
		while(!expired.equals(value("SELECT STATUSID FROM SoftwareLicenses WHERE RESOURCEID = ?", licenceId)) && System.currentTimeMillis() < end)
		{
			Thread.sleep(500);
		}
		// Checked once more after the deadline, so a run that never marked the licence fails here.
		assertEquals("the expired licence was not marked", expired, value("SELECT STATUSID FROM SoftwareLicenses WHERE RESOURCEID = ?", licenceId));
	}

	private static long insertAgreement(String number, long vendorId, long mfgId, String statusId, long expiry, long notifyToId, long createdBy, boolean escalated) throws Exception
	{
		// Every agreement gets NOTIFYBEFORE 7, a status parsed from the looked-up text and a
		// description built from its number.
		return update("INSERT INTO LicenseAgreement (AGREEMENTNUMBER, VENDORID, SWMANUFACTURERID, STATUSID, EXPIRYDATE, NOTIFYBEFORE, NOTIFYTOID, CREATEDBY, ISESCALATED, DESCRIPTION) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
			number, vendorId, mfgId, Long.parseLong(statusId), expiry, 7L, notifyToId, createdBy, escalated, "Site licence for " + number);
	}
}
