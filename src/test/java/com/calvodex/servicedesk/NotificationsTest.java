package com.calvodex.servicedesk;

import static com.calvodex.servicedesk.ServiceDeskServer.saveOutgoing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Notification mails: sent through the outgoing mail server of the mail settings to a loopback SMTP listener. */
public class NotificationsTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		ServiceDeskServer.start();
	}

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
			res = ServiceDeskServer.call("POST", "/servlet/AJaxServlet?action=sendAMSRenewalMail", "type=renewAMS&mail=it.head%40notify.example.test&notes=Notify+renewal");
			assertEquals("200 success", res);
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
		assertEquals("200 failed", res);
	}

	@Test
	public void renewalRequestNeedsAnAdministrator() throws Exception
	{
		ServiceDeskServer.addLoginWithoutRole("notify.norole", "Norole#2");
		ServiceDeskServer.newSession();
		assertTrue(ServiceDeskServer.signIn("notify.norole", "Norole#2").startsWith("200 "));
		List<String> mails = new CopyOnWriteArrayList<>();
		try(ServerSocket smtp = LoopbackSmtp.start(mails))
		{
			String res = ServiceDeskServer.call("POST", "/servlet/AJaxServlet?action=sendAMSRenewalMail", "type=renewAMS&mail=it.head%40notify.example.test&notes=Notify+norole");
			assertEquals("200 Not Authorized", res);
			assertEquals(0, mails.size());
		}
	}
}
