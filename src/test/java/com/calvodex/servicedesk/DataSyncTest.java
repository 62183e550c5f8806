package com.calvodex.servicedesk;

import static com.calvodex.servicedesk.ServiceDeskServer.api;
import static com.calvodex.servicedesk.ServiceDeskServer.id;
import static com.calvodex.servicedesk.ServiceDeskServer.moduleId;
import static com.calvodex.servicedesk.ServiceDeskServer.object;
import static com.calvodex.servicedesk.ServiceDeskServer.update;
import static com.calvodex.servicedesk.ServiceDeskServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Sync rules run over a module's records, and integration actions removed through the older API's executor. */
public class DataSyncTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		ServiceDeskServer.start();
	}

	@Before
	public void signIn() throws Exception
	{
		ServiceDeskServer.newSession();
		ServiceDeskServer.signIn("administrator", "administrator");
	}

	@Test
	public void runThroughFilterCopiesTheMatchingUsersIntoLinkedDepartments() throws Exception
	{
		ServiceDeskServer.addLoginWithoutRole("dsync copied user", "dsync-pass");
		ServiceDeskServer.addLoginWithoutRole("dsync other user", "dsync-pass");
		long user = moduleId("user");
		String res = api("POST", "/api/v3/sync_rules", "{\"sync_rule\":{\"source_module\":{\"id\":" + user + "},\"destination_module\":{\"id\":" + moduleId("department") + "},\"condition\":[{\"field\":\"name\",\"condition\":\"is\",\"value\":\"dsync copied user\"}]}}");
		assertTrue(res, res.startsWith("201 "));
		long rule = id(res, "sync_rule");
		res = api("POST", "/api/v3/sync_rules/" + rule + "/run_through_filter", null);
		assertTrue(res, res.startsWith("201 "));
		String link = " FROM EntityInstanceAssociation l JOIN DepartmentDefinition d ON d.DEPTID = l.ASSOCIATED_INSTANCE_ID WHERE d.DEPTNAME = ?";
		Object linked = waitFor("SELECT l.INSTANCE_ID" + link, "dsync copied user");
		assertEquals(object("SELECT USER_ID FROM AaaUser WHERE FIRST_NAME = ?", "dsync copied user"), linked);
		assertEquals(user, ((Number) object("SELECT l.ENTITY_ID" + link, "dsync copied user")).longValue());
		// a finished run no longer marks the rule running
		assertEquals(0L, ((Number) waitFor("SELECT CASE WHEN COUNT(*) = 0 THEN 0 END FROM SyncRunThroughJobDetails WHERE DATASYNC_ID = ?", rule)).longValue());
		// only the users that meet the rule's condition are copied
		assertEquals(null, object("SELECT DEPTID FROM DepartmentDefinition WHERE DEPTNAME = ?", "dsync other user"));
		// so it may run again
		res = api("POST", "/api/v3/sync_rules/" + rule + "/run_through_filter", null);
		assertTrue(res, res.startsWith("201 "));
	}

	/** An enabled rule copying workstations into CIs by name. */
	private static long workstationToCIRule() throws Exception
	{
		String res = api("POST", "/api/v3/ci_sync_rules", "{\"ci_sync_rule\":{\"is_enabled\":true,\"delete_linked_instance\":true,\"condition\":[],\"source_module\":{\"id\":" + moduleId("asset_asset") + "},\"sub_module\":{\"id\":" + moduleId("asset_workstation")
			+ "},\"destination_module\":{\"id\":" + moduleId("ci") + "},\"field_mapping\":[{\"source_field\":{\"name\":\"name\"},\"destination_field\":{\"name\":\"name\"}}]}}");
		assertTrue(res, res.startsWith("201 "));
		return id(res, "ci_sync_rule");
	}

	@Test
	public void aWorkstationAddedRenamedAndDeletedThroughTheAPIDoesSoToItsCI() throws Exception
	{
		long rule = workstationToCIRule();
		try
		{
			String res = api("POST", "/api/v3/asset_workstations", "{\"asset_workstation\":{\"name\":\"dsync-api-ws\"}}");
			Object ci = waitFor("SELECT CIID FROM CI WHERE CINAME = ?", "dsync-api-ws");
			assertTrue(res, res.startsWith("201 ") && ci != null);
			long ws = id(res, "asset_workstation");
			assertTrue(api("PUT", "/api/v3/asset_workstations/" + ws, "{\"asset_workstation\":{\"name\":\"dsync-api-renamed\"}}").startsWith("200 "));
			assertEquals(ci, waitFor("SELECT CIID FROM CI WHERE CINAME = ?", "dsync-api-renamed"));
			// the rule deletes the linked CI with its workstation
			assertTrue(api("DELETE", "/api/v3/asset_workstations/" + ws, null).startsWith("200 "));
			assertEquals(0L, ((Number) waitFor("SELECT CASE WHEN COUNT(*) = 0 THEN 0 END FROM CI WHERE CIID = ?", ci)).longValue());
		}
		finally
		{
			assertTrue(api("DELETE", "/api/v3/ci_sync_rules/" + rule, null).startsWith("200 "));
		}
	}

	@Test
	public void aScannedWorkstationGetsItsCI() throws Exception
	{
		// the free edition's licence lets a scan fill a known workstation only
		long ws = id(api("POST", "/api/v3/asset_workstations", "{\"asset_workstation\":{\"name\":\"dsync-scanned-ws\"}}"), "asset_workstation");
		long rule = workstationToCIRule();
		try
		{
			String res = ServiceDeskServer.call("POST", "/servlet/ScanDataServlet", "<ScanData><Computer><Computer_Info Name=\"dsync-scanned-ws\"/></Computer></ScanData>");
			assertTrue(res, res.contains("\"status\":\"success\""));
			assertTrue(waitFor("SELECT CIID FROM CI WHERE CINAME = ?", "dsync-scanned-ws") != null);
		}
		finally
		{
			api("DELETE", "/api/v3/asset_workstations/" + ws, null);
			assertTrue(api("DELETE", "/api/v3/ci_sync_rules/" + rule, null).startsWith("200 "));
		}
	}

	@Test
	public void anIntegrationActionIsRemovedThroughTheOlderAPIExecutor() throws Exception
	{
		update("INSERT INTO Services (SERVICENAME, ISENABLED, CONFIGURATION) VALUES (?, TRUE, ?)", "dsync Probe App", "{\"appKey\":\"dsync\"}");
		Object service = object("SELECT SERVICEID FROM Services WHERE SERVICENAME = ?", "dsync Probe App");
		update("INSERT INTO ServiceAction (ACTIONNAME, MODULE, SERVICEID) VALUES (?, 'request', ?)", "dsync probe action", service);
		Object action = object("SELECT SERVICEACTIONID FROM ServiceAction WHERE ACTIONNAME = ?", "dsync probe action");
		update("INSERT INTO MenuAction (NAME, SERVICEID, ISENABLED) VALUES (?, ?, TRUE)", "dsync probe menu", service);
		String path = "/servlet/AJaxServlet?action=deleteUEMServerIntegrationKey&userChoosedOption=no&applicationId=" + service + "&actionId=";
		// an action that does not exist is refused
		String res = ServiceDeskServer.call("POST", path + "987654", null);
		assertTrue(res, res.startsWith("200 ") && res.contains("Unable to complete integration."));
		res = ServiceDeskServer.call("POST", path + action, null);
		assertTrue(res, res.startsWith("200 ") && res.contains("Integration completed successfully."));
		assertEquals(null, object("SELECT SERVICEACTIONID FROM ServiceAction WHERE ACTIONNAME = ?", "dsync probe action"));
		// the app's menus are switched off with its action
		assertEquals(Boolean.FALSE, object("SELECT ISENABLED FROM MenuAction WHERE NAME = ?", "dsync probe menu"));
	}
}
