/*
 * Checks mails the server sends through the saved outgoing server to LoopbackSmtp. The
 * renewal-request action is run for an administrator, with the saved server gone, and for a login
 * without a role. The asset expiry notices are sent once the asset notification settings are
 * saved. Each test starts from a fresh administrator session, and saveOutgoing must report the
 * server reachable before mail is expected. The checks run on the raw SMTP transcript the listener
 * records, envelope lines included.
 */
package com.calvodex.servicedesk;

import static com.calvodex.servicedesk.ServiceDeskServer.saveOutgoing;
import static com.calvodex.servicedesk.ServiceDeskServer.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;

/** Notification mails: sent through the outgoing mail server of the mail settings to a loopback SMTP listener. */
public class NotificationsTest extends ServerTest
{
	@Before
	public void signInAsAdministrator() throws Exception
	{
		ServiceDeskServer.newSession();
		ServiceDeskServer.signIn("administrator", "administrator");
	}

	@Test
	public void renewalRequestMailGoesThroughTheOutgoingServer() throws Exception
	{
		List<String> mails = new CopyOnWriteArrayList<>();
		try(ServerSocket smtp = LoopbackSmtp.start(mails))
		{
			String res = saveOutgoing("Notify Desk", "helpdesk@notify.example.test", "127.0.0.1", smtp.getLocalPort());
			assertTrue(res, res.contains(" is reachable"));
			// In the form body "%40" encodes "@" and "+" encodes a space.
			res = ServiceDeskServer.call("POST", "/servlet/AJaxServlet?action=sendAMSRenewalMail", "type=renewAMS&mail=it.head%40notify.example.test&notes=Notify+renewal");
			assertEquals("200 success", res);
			// Mail is counted right after the response with no wait, so the send must finish
			// within the request.
			assertEquals(mails.toString(), 1, mails.size());
			String mail = mails.get(0);
			// sent as the saved sender, to the vendor with the given copy address; the unpaid licence has no days left
			assertTrue(mail, mail.contains("MAIL FROM:<helpdesk@notify.example.test>") && mail.contains("RCPT TO:<sales@vendor.example>") && mail.contains("RCPT TO:<it.head@notify.example.test>"));
			assertTrue(mail, mail.contains("Subject: AMS Renewal for ServiceDesk Plus") && mail.contains("Cc: it.head@notify.example.test") && mail.contains("expires today") && mail.contains("Notify renewal"));
		}
	}

	@Test
	public void renewalRequestFailsWhenTheOutgoingServerIsDown() throws Exception
	{
		// the saved server stops answering after it was checked
		try(ServerSocket smtp = LoopbackSmtp.start(new CopyOnWriteArrayList<>()))
		{
			assertTrue(saveOutgoing("Notify Desk", "helpdesk@notify.example.test", "127.0.0.1", smtp.getLocalPort()).contains(" is reachable"));
		}
		String res = ServiceDeskServer.call("POST", "/servlet/AJaxServlet?action=sendAMSRenewalMail", "type=updateAMS&mail=it.head%40notify.example.test&notes=Notify+down");
		// A failed send is still answered with status 200, carrying "failed" as the body.
		assertEquals("200 failed", res);
	}

	@Test
	public void renewalRequestNeedsAnAdministrator() throws Exception
	{
		// The sign-in must succeed, so the refusal comes from the missing role and not from a
		// failed login.
		ServiceDeskServer.addLoginWithoutRole("notify.norole", "Norole#2");
		ServiceDeskServer.newSession();
		assertTrue(ServiceDeskServer.signIn("notify.norole", "Norole#2").startsWith("200 "));
		List<String> mails = new CopyOnWriteArrayList<>();
		try(ServerSocket smtp = LoopbackSmtp.start(mails))
		{
			String res = ServiceDeskServer.call("POST", "/servlet/AJaxServlet?action=sendAMSRenewalMail", "type=renewAMS&mail=it.head%40notify.example.test&notes=Notify+norole");
			assertEquals("200 Not Authorized", res);
			// The refusal must come before any SMTP connection is made.
			assertEquals(0, mails.size());
		}
	}

	@Test
	public void assetExpiryNoticesAreMailedByTheirTask() throws Exception
	{
		// day is 86,400,000 ms.
		long day = 24L * 60 * 60 * 1000, now = System.currentTimeMillis();
		long tech = update("INSERT INTO AaaUser (FIRST_NAME) VALUES ('Expiry Tech')");
		long contact = update("INSERT INTO AaaContactInfo (EMAILID) VALUES ('tech@expiry.example.test')");
		update("INSERT INTO AaaUserContactInfo (USER_ID, CONTACTINFO_ID) VALUES (?, ?)", tech, contact);
		// The technician is tied to the default helpdesk with a fixed id.
		update("INSERT INTO PortalTechnicians (ID, USERID, HELPDESKID) SELECT 970201, ?, ID FROM HelpDeskDetails WHERE IS_DEFAULT = TRUE", tech);
		// two assets of each kind fall within the 10 saved days, one falls outside them
		long soonLoan = update("INSERT INTO Loan (STATUS, ENDDATE) VALUES ('Open', ?)", now + 2 * day);
		long laterLoan = update("INSERT INTO Loan (STATUS, ENDDATE) VALUES ('Open', ?)", now + 30 * day);
		for(int i = 1; i <= 3; i++)
		{
			// Asset 1 has warranty in 3 days and expiry in 4, asset 2 in 6 and 8, both inside 10
			// days; asset 3 has 40 and 50 and sits on the later loan, outside every window.
			long asset = update("INSERT INTO Resources (RESOURCENAME, WARRANTYEXPIRY, EXPIRYDATE) VALUES (?, ?, ?)", "Expiry Asset " + i, now + (i == 3 ? 40 : i * 3) * day, now + (i == 3 ? 50 : i * 4) * day);
			update("INSERT INTO LoanAssets (LOANID, RESOURCEID) VALUES (?, ?)", i == 3 ? laterLoan : soonLoan, asset);
		}
		List<String> mails = new CopyOnWriteArrayList<>();
		try(ServerSocket smtp = LoopbackSmtp.start(mails))
		{
			assertTrue(saveOutgoing("Expiry Desk", "helpdesk@expiry.example.test", "127.0.0.1", smtp.getLocalPort()).contains(" is reachable"));
			// Cleared so only the expiry notices are counted.
			mails.clear();
			// Every other asset notice is switched off, so only the three expiry notices below can
			// send mail.
			StringBuilder data = new StringBuilder("{\"notifyAuditChanges\":false,\"notifySWUnderCompliance\":false,\"notifyProhibitedSoftware\":false,\"notifyProhibitedSWToUsers\":false,\"notifyThresholdCountCrossover\":false");
			// Each triple gives the notice flag, its technician-list key and the prefix for its
			// EmailIDs, Before, After and Frequency keys; for example notifyLeaseExpiryBefore is
			// "10".
			for(String[] notice : new String[][]{{"notifyLeaseExpiry", "selectedLeaseExpiry_TechList", "notifyLeaseExpiry"}, {"notifyAssetWarrantyExpiry", "selectedNotifyAssetWarrantyExpiry_TechList", "notifyAssetWarrantyExpiry"}, {"notifyAssetExpiry", "selectedNotifyAssetExpiry_TechList", "notifyAssetExpiry"}})
			{
				data.append(",\"").append(notice[0]).append("\":true,\"").append(notice[1]).append("\":\"").append(tech).append("\",\"").append(notice[2]).append("EmailIDs\":\"assets@expiry.example.test\",\"")
					.append(notice[2]).append("Before\":\"10\",\"").append(notice[2]).append("After\":\"\",\"").append(notice[2]).append("Frequency\":\"\"");
			}
			// The settings JSON is URL-encoded as the single data parameter.
			String res = ServiceDeskServer.call("POST", "/AssetDefaultConfig.do", "isAjaxSubmit=ajaxSubmit&formName=assetForm&data=" + URLEncoder.encode(data + "}", "UTF-8"));
			assertEquals("200 success", res);
			// Polls up to 300 × 100 ms = 30 s for the three mails.
			for(int i = 0; i < 300 && mails.size() < 3; i++)
			{
				Thread.sleep(100);
			}
			assertEquals(mails.toString(), 3, mails.size());
			for(String mail : mails)
			{
				assertTrue(mail, mail.contains("RCPT TO:<tech@expiry.example.test>") && mail.contains("RCPT TO:<assets@expiry.example.test>"));
				// Every notice goes to both the technician and the extra address, listing assets 1
				// and 2 but never asset 3.
				assertTrue(mail, mail.contains("Expiry Asset 1") && mail.contains("Expiry Asset 2") && !mail.contains("Expiry Asset 3"));
			}
			String all = String.join("", mails);
			// One mail each: the loan ending, warranty ends within 10 days, and expiry dates
			// within 10 days.
			assertTrue(all, all.contains("Subject: Loan " + soonLoan + " ends on") && all.contains("warranty end within 10 days") && all.contains("expiry date within 10 days"));
		}
	}
}
