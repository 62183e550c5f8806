package com.calvodex.servicedesk;

import static com.calvodex.servicedesk.ServiceDeskServer.first;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The start: schema, ContractAuditService's schedules, and the build information call. */
public class StartTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		ServiceDeskServer.start();
	}

	@Test
	public void buildInfoAnswersWithoutSignIn() throws Exception
	{
		ServiceDeskServer.newSession();
		String res = ServiceDeskServer.call("GET", "/api/v3/app_resources/build_info", null);
		assertTrue(res, res.startsWith("200 ") && res.contains("\"build_number\""));
		// The licence reader answers unpaid: the free edition.
		assertTrue(res, res.contains("\"license_type\":\"Free Edition\""));
	}

	@Test
	public void contractAuditServiceSchedulesTheDCSync() throws Exception
	{
		assertTrue(first("SELECT COUNT(*) FROM Task_Input i JOIN TaskEngine_Task t ON t.TASK_ID = i.TASK_ID WHERE t.TASK_NAME = 'SynchDCConfigurationTask'") > 0);
	}
}
