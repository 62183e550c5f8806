package com.calvodex.servicedesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;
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

	private static String call(String method, String path, String input) throws Exception
	{
		return ServiceDeskServer.call(method, path, input == null ? null : "input_data=" + URLEncoder.encode(input, "UTF-8"));
	}

	private static long moduleId(String name) throws Exception
	{
		JSONArray modules = new JSONObject(call("GET", "/api/v3/modules", null).substring(4)).getJSONArray("modules");
		for(int i = 0; i < modules.length(); i++)
		{
			if(name.equals(modules.getJSONObject(i).getString("name")))
			{
				return modules.getJSONObject(i).getLong("id");
			}
		}
		throw new AssertionError("no module " + name);
	}

	private static Object sql(String query, Object... params) throws Exception
	{
		try(java.sql.Connection con = com.adventnet.db.api.RelationalAPI.getInstance().getConnection(); java.sql.PreparedStatement ps = con.prepareStatement(query))
		{
			for(int i = 0; i < params.length; i++)
			{
				ps.setObject(i + 1, params[i]);
			}
			if(!ps.execute())
			{
				return null;
			}
			try(java.sql.ResultSet rs = ps.getResultSet())
			{
				return rs.next() ? rs.getObject(1) : null;
			}
		}
	}

	private static Object waitFor(String query, Object... params) throws Exception
	{
		for(int i = 0; i < 100; i++)
		{
			Object value = sql(query, params);
			if(value != null)
			{
				return value;
			}
			Thread.sleep(100);
		}
		return null;
	}

	@Test
	public void runThroughFilterCopiesTheMatchingUsersIntoLinkedDepartments() throws Exception
	{
		ServiceDeskServer.addLoginWithoutRole("dsync copied user", "dsync-pass");
		ServiceDeskServer.addLoginWithoutRole("dsync other user", "dsync-pass");
		long user = moduleId("user");
		String res = call("POST", "/api/v3/sync_rules", "{\"sync_rule\":{\"source_module\":{\"id\":" + user + "},\"destination_module\":{\"id\":" + moduleId("department") + "},\"condition\":[{\"field\":\"name\",\"condition\":\"is\",\"value\":\"dsync copied user\"}]}}");
		assertTrue(res, res.startsWith("201 "));
		long rule = new JSONObject(res.substring(4)).getJSONObject("sync_rule").getLong("id");
		res = call("POST", "/api/v3/sync_rules/" + rule + "/run_through_filter", null);
		assertTrue(res, res.startsWith("201 "));
		Object linked = waitFor("SELECT LINKED_INSTANCE_ID FROM DepartmentDefinition WHERE DEPTNAME = ?", "dsync copied user");
		assertEquals(sql("SELECT USER_ID FROM AaaUser WHERE FIRST_NAME = ?", "dsync copied user"), linked);
		assertEquals(user, ((Number) sql("SELECT LINKED_ENTITY_ID FROM DepartmentDefinition WHERE DEPTNAME = ?", "dsync copied user")).longValue());
		// a finished run no longer marks the rule running
		assertEquals(0L, ((Number) waitFor("SELECT CASE WHEN COUNT(*) = 0 THEN 0 END FROM SyncRunThroughJobDetails WHERE DATASYNC_ID = ?", rule)).longValue());
		// only the users that meet the rule's condition are copied
		assertEquals(null, sql("SELECT DEPTID FROM DepartmentDefinition WHERE DEPTNAME = ?", "dsync other user"));
		// so it may run again
		res = call("POST", "/api/v3/sync_rules/" + rule + "/run_through_filter", null);
		assertTrue(res, res.startsWith("201 "));
	}

	@Test
	public void anIntegrationActionIsRemovedThroughTheOlderAPIExecutor() throws Exception
	{
		sql("INSERT INTO Services (SERVICENAME, ISENABLED, CONFIGURATION) VALUES (?, TRUE, ?)", "dsync Probe App", "{\"appKey\":\"dsync\"}");
		Object service = sql("SELECT SERVICEID FROM Services WHERE SERVICENAME = ?", "dsync Probe App");
		sql("INSERT INTO ServiceAction (ACTIONNAME, MODULE, SERVICEID) VALUES (?, 'request', ?)", "dsync probe action", service);
		Object action = sql("SELECT SERVICEACTIONID FROM ServiceAction WHERE ACTIONNAME = ?", "dsync probe action");
		sql("INSERT INTO MenuAction (NAME, SERVICEID, ISENABLED) VALUES (?, ?, TRUE)", "dsync probe menu", service);
		String path = "/servlet/AJaxServlet?action=deleteUEMServerIntegrationKey&userChoosedOption=no&applicationId=" + service + "&actionId=";
		// an action that does not exist is refused
		String res = ServiceDeskServer.call("POST", path + "987654", null);
		assertTrue(res, res.startsWith("200 ") && res.contains("Unable to complete integration."));
		res = ServiceDeskServer.call("POST", path + action, null);
		assertTrue(res, res.startsWith("200 ") && res.contains("Integration completed successfully."));
		assertEquals(null, sql("SELECT SERVICEACTIONID FROM ServiceAction WHERE ACTIONNAME = ?", "dsync probe action"));
		// the app's menus are switched off with its action
		assertEquals(Boolean.FALSE, sql("SELECT ISENABLED FROM MenuAction WHERE NAME = ?", "dsync probe menu"));
	}
}
