package com.calvodex.servicedesk;

import static com.calvodex.servicedesk.ServiceDeskServer.first;
import static com.calvodex.servicedesk.ServiceDeskServer.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.calvodex.mdh.IncorrectUVHValuesChecker;

/** The start: schema, ContractAuditService's schedules, the build information call, and the stop. */
public class StartTest extends ServerTest
{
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

	@Test
	public void aKeyCounterBehindTheLargestKeyIsReportedUncorrectedAndOnlySuchIsMoved() throws Exception
	{
		String next = "SELECT IDENTITY_BASE FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = 'SPACEDEFINITION' AND COLUMN_NAME = 'SPACEID'";
		update("INSERT INTO SpaceDefinition (SPACEID, SPACENAME) VALUES (900, 'start lag')");
		long lagging = first(next);
		assertTrue(IncorrectUVHValuesChecker.incorrectSeqValuesChanger(Boolean.FALSE));
		assertEquals(lagging, first(next));
		assertFalse(IncorrectUVHValuesChecker.incorrectSeqValuesChanger(Boolean.TRUE));
		assertEquals(901, first(next));
		// a counter past the largest key stays, so a deleted key is not handed out again
		update("DELETE FROM SpaceDefinition WHERE SPACEID = 900");
		assertFalse(IncorrectUVHValuesChecker.incorrectSeqValuesChanger(Boolean.TRUE));
		assertEquals(901, first(next));
	}

	@Test
	public void startIsAnnouncedAndStopIsRecorded() throws Exception
	{
		ServiceDeskServer.newSession();
		String res = ServiceDeskServer.call("GET", "/servlet/AuthenticationServlet?action=isServiceStarted", null);
		assertTrue(res, res.contains("\"is_service_started\":true"));
		long starts = first("SELECT COUNT(*) FROM ApplicationStatus");
		ServiceDeskServer.context().stop();
		// the service stopped while the database was open: each start's row carries its shutdown time
		assertEquals(0, first("SELECT COUNT(*) FROM ApplicationStatus WHERE SHUTDOWNTIME IS NULL"));
		ServiceDeskServer.context().start();
		assertEquals(starts + 1, first("SELECT COUNT(*) FROM ApplicationStatus"));
	}
}
