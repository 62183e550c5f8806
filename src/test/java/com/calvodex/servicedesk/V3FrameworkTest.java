package com.calvodex.servicedesk;

import static com.calvodex.servicedesk.ServiceDeskServer.api;
import static com.calvodex.servicedesk.ServiceDeskServer.id;
import static com.calvodex.servicedesk.ServiceDeskServer.moduleId;
import static com.calvodex.servicedesk.ServiceDeskServer.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** What the /api/v3 framework hands the handlers and validators: edits, child paths and searches. */
public class V3FrameworkTest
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
	public void anEditKeepsWhatItDoesNotName() throws Exception
	{
		long user = id(api("POST", "/api/v3/users", "{\"user\":{\"name\":\"v3f Ann\",\"email_id\":\"ann@v3f.example\"}}"), "user");
		String res = api("PUT", "/api/v3/users/" + user, "{\"user\":{\"name\":\"v3f Anna\"}}");
		assertTrue(res, res.startsWith("200 ") && res.contains("\"email_id\":\"ann@v3f.example\""));
		long rule = id(api("POST", "/api/v3/sync_rules", "{\"sync_rule\":{\"source_module\":{\"id\":" + moduleId("user") + "},\"destination_module\":{\"id\":" + moduleId("department") + "}}}"), "sync_rule");
		// mappings without ids, and the modules the validator reads stay as stored
		res = api("PUT", "/api/v3/sync_rules/" + rule, "{\"sync_rule\":{\"field_mapping\":[{\"source_field\":\"name\",\"destination_field\":\"name\"}]}}");
		assertTrue(res, res.startsWith("200 ") && res.contains("\"destination_field\":\"name\"") && res.contains("\"source_module\":{\"name\":\"user\""));
		res = api("PUT", "/api/v3/sync_rules/" + rule, "{\"sync_rule\":{\"field_mapping\":[{\"source_field\":\"name\",\"destination_field\":\"name\"},{\"source_field\":\"email_id\",\"destination_field\":\"name\"}]}}");
		assertTrue(res, res.startsWith("400 ") && res.contains("sync.duplicate.destination.field.error"));
	}

	@Test
	public void syncRuleModulesGoByNameAfterTheMandatoryCheckAndItsChildPathRunsUnderIt() throws Exception
	{
		String res = api("POST", "/api/v3/sync_rules", "{\"sync_rule\":{\"destination_module\":{\"name\":\"department\"}}}");
		assertTrue(res, res.startsWith("400 ") && res.contains("\"status_code\":4012") && res.contains("\"field\":\"source_module\""));
		res = api("POST", "/api/v3/sync_rules", "{\"sync_rule\":{\"source_module\":{\"name\":\"v3f_none\"},\"destination_module\":{\"name\":\"department\"}}}");
		assertTrue(res, res.startsWith("400 ") && res.contains("\"status_code\":4001") && res.contains("\"field\":\"source_module\""));
		res = api("POST", "/api/v3/sync_rules", "{\"sync_rule\":{\"source_module\":{\"name\":\"user\"},\"destination_module\":{\"name\":\"department\"},\"field_mapping\":[{\"source_field\":\"name\",\"destination_field\":\"name\"}]}}");
		assertTrue(res, res.startsWith("201 ") && res.contains("\"destination_module\":{\"name\":\"department\",\"id\":" + moduleId("department")));
		long rule = id(res, "sync_rule");
		// the relationship's validator reads the rule it is added under
		res = api("POST", "/api/v3/sync_rules/" + rule + "/field_relationship", "{\"field_relationship\":{\"source_field\":\"v3f_no_such_field\"}}");
		assertTrue(res, res.startsWith("400 ") && res.contains("\"field\":\"source_field\"") && res.contains("sdp.cmdb.datasync.sourcefield.error"));
		res = api("POST", "/api/v3/sync_rules/987654/field_relationship", "{\"field_relationship\":{\"source_field\":\"name\"}}");
		assertTrue(res, res.startsWith("400 ") && res.contains("\"field\":\"id\""));
	}

	@Test
	public void aServiceActionSearchHoldsWithinTheHandlersModules() throws Exception
	{
		long a = update("INSERT INTO ServiceAction (ACTIONNAME, MODULE) VALUES (?, 'asset')", "v3f asset hook");
		update("INSERT INTO ServiceAction (ACTIONNAME) VALUES (?)", "v3f hook");
		String res = api("GET", "/api/v3/app_service_actions", "{\"list_info\":{\"search_criteria\":{\"field\":\"id\",\"condition\":\"is\",\"value\":" + a + "}}}");
		assertEquals(res, 1, new JSONObject(res.substring(4)).getJSONArray("app_service_actions").length());
		assertTrue(res, res.contains("\"name\":\"v3f asset hook\""));
	}
}
