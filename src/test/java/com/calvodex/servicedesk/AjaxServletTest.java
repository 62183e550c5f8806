package com.calvodex.servicedesk;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** AJaxServlet's ajax calls for a signed-in technician. */
public class AjaxServletTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		ServiceDeskServer.start();
		ServiceDeskServer.newSession();
		ServiceDeskServer.signIn("administrator", "administrator");
	}

	@Test
	public void checkUserTellsWhetherTheUserExists() throws Exception
	{
		String res = ServiceDeskServer.call("GET", "/servlet/AJaxServlet?action=checkUser&search=administrator", null);
		assertTrue(res, res.startsWith("200 ") && res.contains("\"USER_PRESENT\": \"true\""));
		res = ServiceDeskServer.call("GET", "/servlet/AJaxServlet?action=checkUser&search=nobody", null);
		assertTrue(res, res.startsWith("200 ") && res.contains("\"USER_PRESENT\": \"false\""));
	}

	@Test
	public void mobileClientReadsTheSignedInUsersProperties() throws Exception
	{
		String res = ServiceDeskServer.call("GET", "/api/v3/app_resources/post_login_props", null, "APICLIENT", "sdp_mobile");
		assertTrue(res, res.startsWith("200 ") && res.contains("\"is_technician\":true") && res.contains("\"department\":null") && res.contains("\"name\":\"administrator\""));
	}
}
