package com.calvodex.servicedesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.db.api.RelationalAPI;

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
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Notification mails: sent through the outgoing mail server of the mail settings to a loopback SMTP listener. */
public class NotificationsTest
{
	private static final String OUTGOING = "mailType=outgoing&outgoingMailOption=javamail&outAuthType=basic&outgoingHost=127.0.0.1&outgoingEmailType=SMTP"
		+ "&senderName=Notify+Desk&fromEmail=helpdesk%40notify.example.test&requireAuthentication=false&outgoingTlsEnabled=false";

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

	@Test
	public void renewalRequestMailGoesThroughTheOutgoingServer() throws Exception
	{
		List<String> mails = new CopyOnWriteArrayList<>();
		try(ServerSocket smtp = smtpServer(mails))
		{
			String res = saveOutgoing(smtp.getLocalPort());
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
		try(ServerSocket smtp = smtpServer(new CopyOnWriteArrayList<>()))
		{
			assertTrue(saveOutgoing(smtp.getLocalPort()).contains(" is reachable"));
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
		try(ServerSocket smtp = smtpServer(mails))
		{
			String res = ServiceDeskServer.call("POST", "/servlet/AJaxServlet?action=sendAMSRenewalMail", "type=renewAMS&mail=it.head%40notify.example.test&notes=Notify+norole");
			assertEquals("200 Not Authorized", res);
			assertEquals(0, mails.size());
		}
	}
}
