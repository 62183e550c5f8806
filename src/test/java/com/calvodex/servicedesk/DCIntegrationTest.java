/*
 * Posts to two servlet callbacks of the running help desk through ServiceDeskServer, and each test
 * calls newSession first so that no sign-in carries over from another test. Answers come back as
 * the status, a space and the body, so "200 " is a 200 answer with an empty body.
 */
package com.calvodex.servicedesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The endpoint-management server's callbacks (DCIntegrationServlet, SDPAERequestHandler). */
public class DCIntegrationTest extends ServerTest
{
	@Test
	public void serviceStatusIsTakenOnlyFromAnAdministrator() throws Exception
	{
		ServiceDeskServer.newSession();
		// Before sign-in this form gets an empty 200 answer. Once the administrator is signed in,
		// the same form gets a JSON answer with a status_code.
		assertEquals("200 ", ServiceDeskServer.call("POST", "/servlet/DCIntegrationServlet", "operation=post_service_status&status_code=100&message=failed"));
		ServiceDeskServer.signIn("administrator", "administrator");
		String res = ServiceDeskServer.call("POST", "/servlet/DCIntegrationServlet", "operation=post_service_status&status_code=100&message=failed");
		assertTrue(res, res.contains("\"status_code\":\"2000\""));
		// Only the posted status_code differs from the call above (500 instead of 100), and the
		// answer's status_code changes with it.
		res = ServiceDeskServer.call("POST", "/servlet/DCIntegrationServlet", "operation=post_service_status&status_code=500&message=failed");
		assertTrue(res, res.contains("\"status_code\":\"4001\""));
	}

	@Test
	public void aeRequestHandlerAnswersOnlyServerInfoSync() throws Exception
	{
		ServiceDeskServer.newSession();
		assertEquals("200 ", ServiceDeskServer.call("POST", "/servlet/SDPAERequestHandler", "action=other"));
	}
}
