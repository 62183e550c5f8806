/*
 * Before every test of a subclass, JUnit opens a new session and signs in as the administrator.
 */
package com.calvodex.servicedesk;

import org.junit.Before;

/** A test class whose tests each run in a new session of the signed-in administrator. */
public abstract class SignedInTest extends ServerTest
{
	@Before
	public void signIn() throws Exception
	{
		ServiceDeskServer.newSession();
		ServiceDeskServer.signIn("administrator", "administrator");
	}
}
