/*
 * Checks sign-in through AuthenticationServlet and the session it leaves behind. Each test calls
 * newSession first, then signs in, and its later /api/v3 calls rely on that session's cookie.
 * Every answer is a string that starts with the HTTP status, so the assertions test the leading
 * code and search the rest of the text.
 */
package com.calvodex.servicedesk;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.net.CookieHandler;
import java.net.CookieManager;

import org.junit.Test;

/** Sign-in through AuthenticationServlet, and the /api/v3 calls that need it. */
public class SignInTest extends ServerTest
{
	@Test
	public void administratorSignsInAndReadsCustomModules() throws Exception
	{
		ServiceDeskServer.newSession();
		String res = ServiceDeskServer.signIn("administrator", "administrator");
		assertTrue(res, res.startsWith("200 ") && res.contains("technician_key") && res.contains("SDAdmin"));
		res = ServiceDeskServer.call("GET", "/api/v3/custom_modules", null);
		assertTrue(res, res.startsWith("200 ") && res.contains("\"custom_modules\""));
		res = ServiceDeskServer.call("GET", "/api/v3/custom_modules/987654321", null);
		// No custom module is expected to have id 987654321, so reading it is refused with a 400
		// that names the id field.
		assertTrue(res, res.startsWith("400 ") && res.contains("\"field\":\"id\""));
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception
	{
		ServiceDeskServer.newSession();
		String res = ServiceDeskServer.signIn("administrator", "wrong");
		// A failed sign-in leaves the session unauthenticated, so the next API call gets 401 with
		// the same 4002 code.
		assertTrue(res, !res.startsWith("200 ") && res.contains("4002"));
		res = ServiceDeskServer.call("GET", "/api/v3/custom_modules", null);
		assertTrue(res, res.startsWith("401 ") && res.contains("4002"));
	}

	@Test
	public void signInAfterAFailedOneGetsANewSessionId() throws Exception
	{
		ServiceDeskServer.newSession();
		ServiceDeskServer.signIn("administrator", "wrong");
		// The whole cookie store is captured as text, so a changed JSESSIONID after the successful
		// sign-in shows up as inequality.
		String before = ((CookieManager) CookieHandler.getDefault()).getCookieStore().getCookies().toString();
		assertTrue(before, before.contains("JSESSIONID"));
		assertTrue(ServiceDeskServer.signIn("administrator", "administrator").startsWith("200 "));
		assertNotEquals(before, ((CookieManager) CookieHandler.getDefault()).getCookieStore().getCookies().toString());
	}
}
