package com.calvodex.servicedesk;

import org.junit.BeforeClass;

/** A test class that drives the program started as web.xml joins it (one server for all test classes). */
public abstract class ServerTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		ServiceDeskServer.start();
	}
}
