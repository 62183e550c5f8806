package com.calvodex.servicedesk;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The *.do screen actions through the MVC dispatcher. */
public class ScreenActionsTest extends ServerTest
{
	@Test
	public void domainScreenForAdministrator() throws Exception
	{
		ServiceDeskServer.newSession();
		ServiceDeskServer.signIn("administrator", "administrator");
		String res = ServiceDeskServer.call("GET", "/EditDomain.do", null);
		assertTrue(res, res.startsWith("200 ") && res.contains("<h1>domainPage</h1>"));
	}

	@Test
	public void domainScreenRefusedWithoutTheAdminRole() throws Exception
	{
		ServiceDeskServer.newSession();
		String res = ServiceDeskServer.call("GET", "/EditDomain.do", null);
		assertTrue(res, res.startsWith("200 ") && res.contains("<h1>AuthError</h1>"));
		ServiceDeskServer.addLoginWithoutRole("requester1", "secret");
		res = ServiceDeskServer.signIn("requester1", "secret");
		assertTrue(res, res.startsWith("200 "));
		res = ServiceDeskServer.call("GET", "/EditDomain.do", null);
		assertTrue(res, res.startsWith("200 ") && res.contains("<h1>AuthError</h1>"));
	}
}
