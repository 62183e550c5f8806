/*
 * Tests call the /api/v3 administration handlers while signed in as the administrator and check
 * both the JSON answers and the rows behind them. Module ids are looked up by name with moduleId,
 * new ids are pulled from answers with id, and single column values are read with object or first.
 * Several tests seed rows with update first, such as a device type, a service, sites or an
 * attachment, so that the handler has something to validate or list. The sync rule tests also
 * check that rule order lives in the INDEX column of DataSync and that refused requests leave no
 * rule behind.
 */
package com.calvodex.servicedesk;

import static com.calvodex.servicedesk.ServiceDeskServer.api;
import static com.calvodex.servicedesk.ServiceDeskServer.first;
import static com.calvodex.servicedesk.ServiceDeskServer.id;
import static com.calvodex.servicedesk.ServiceDeskServer.moduleId;
import static com.calvodex.servicedesk.ServiceDeskServer.object;
import static com.calvodex.servicedesk.ServiceDeskServer.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.Test;

/** The /api/v3 admin handlers and validators: sync rules, field relationships, integration sync rules, service actions, portals, attachments. */
public class V3HandlersTest extends SignedInTest
{
	/**
	 * Builds a sync rule body from two module ids; extra is spliced inside the sync_rule object,
	 * so a non-empty one must start with a comma, e.g. ",\"is_enabled\":false".
	 */
	private static String syncRule(long source, long destination, String extra)
	{
		return "{\"sync_rule\":{\"source_module\":{\"id\":" + source + "},\"destination_module\":{\"id\":" + destination + "}" + extra + "}}";
	}

	@Test
	public void syncRuleIsNamedByItsModulesAndReadBack() throws Exception
	{
		String res = api("POST", "/api/v3/sync_rules", syncRule(moduleId("user"), moduleId("department"), ""));
		// The rule name is built from the module names, e.g. user and department give "User to
		// Department".
		assertTrue(res, res.startsWith("201 ") && res.contains("\"name\":\"User to Department\""));
		// a rule from the user module always deletes the linked instances
		assertTrue(res, res.contains("\"delete_linked_instance\":true"));
		long rule = id(res, "sync_rule");
		res = api("GET", "/api/v3/sync_rules/" + rule, null);
		assertTrue(res, res.startsWith("200 ") && res.contains("\"source_module\":{\"name\":\"user\""));
		res = api("GET", "/api/v3/sync_rules", null);
		// The list is checked for the id followed by a comma, so that a longer id sharing the same
		// leading digits does not match.
		assertTrue(res, res.startsWith("200 ") && res.contains("\"id\":" + rule + ","));
	}

	@Test
	public void syncRuleValidatorRefusesSameCategoryAndAssetWithoutSubModule() throws Exception
	{
		// A rule from a module to itself is refused with 4001 on source_module.
		String res = api("POST", "/api/v3/sync_rules", syncRule(moduleId("user"), moduleId("user"), ""));
		assertTrue(res, res.startsWith("400 ") && res.contains("\"status_code\":4001") && res.contains("\"field\":\"source_module\""));
		// An asset source without a sub_module is refused with 4012.
		res = api("POST", "/api/v3/sync_rules", syncRule(moduleId("asset_asset"), moduleId("department"), ""));
		assertTrue(res, res.startsWith("400 ") && res.contains("\"status_code\":4012") && res.contains("\"field\":\"sub_module\""));
	}

	@Test
	public void syncRuleRunsThroughFilterOnceAndIsReordered() throws Exception
	{
		long dept = moduleId("department"), user = moduleId("user");
		long first = id(api("POST", "/api/v3/sync_rules", syncRule(dept, user, "")), "sync_rule");
		long second = id(api("POST", "/api/v3/sync_rules", syncRule(dept, user, "")), "sync_rule");
		// A second rule for the same source module gets INDEX 2 in DataSync; the column name is
		// quoted because INDEX is a reserved word.
		assertEquals(2L, ((Number) object("SELECT \"INDEX\" FROM DataSync WHERE DATASYNC_ID = ?", second)).longValue());
		String res = api("POST", "/api/v3/sync_rules/" + first + "/run_through_filter", null);
		assertTrue(res, res.startsWith("201 "));
		res = api("POST", "/api/v3/sync_rules/" + first + "/run_through_filter", null);
		// A second run of the same rule is refused with the sync job error key, so a run is
		// accepted only once.
		assertTrue(res, res.startsWith("400 ") && res.contains("sdp.admin.cmdb.datasync.syncjob.error"));
		res = api("POST", "/api/v3/sync_rules/987654/run_through_filter", null);
		// An unknown rule id is refused on the id field.
		assertTrue(res, res.startsWith("400 ") && res.contains("\"field\":\"id\""));
		res = api("PUT", "/api/v3/sync_rules/" + second, syncRule(dept, user, ",\"is_enabled\":false"));
		assertTrue(res, res.startsWith("200 ") && res.contains("\"is_enabled\":false"));
		res = api("POST", "/api/v3/sync_rules/" + second + "/run_through_filter", null);
		// A disabled rule cannot be run, and the refusal names is_enabled.
		assertTrue(res, res.startsWith("400 ") && res.contains("\"field\":\"is_enabled\""));
		// every rule of the source module must be listed
		res = api("PUT", "/api/v3/sync_rules/reorder", "{\"reorder\":{\"source_module\":{\"id\":" + dept + "},\"index\":[" + second + "]}}");
		assertTrue(res, res.startsWith("400 ") && res.contains("4001"));
		res = api("PUT", "/api/v3/sync_rules/reorder", "{\"reorder\":{\"source_module\":{\"id\":" + dept + "},\"index\":[" + second + "," + first + "]}}");
		assertTrue(res, res.startsWith("200 "));
		// The reorder sets INDEX from each rule's position in the list: second gets 1 and first
		// gets 2.
		assertEquals(1L, ((Number) object("SELECT \"INDEX\" FROM DataSync WHERE DATASYNC_ID = ?", second)).longValue());
		assertEquals(2L, ((Number) object("SELECT \"INDEX\" FROM DataSync WHERE DATASYNC_ID = ?", first)).longValue());
	}

	@Test
	public void fieldRelationshipOnAFieldTheSourceLacksIsRefused() throws Exception
	{
		// The rule count is taken first so the check below can show the refused relationship left
		// no rule behind.
		long rules = first("SELECT COUNT(*) FROM DataSync");
		String res = api("POST", "/api/v3/sync_rules", syncRule(moduleId("user"), moduleId("department"), ",\"field_relationship\":[{\"source_field\":\"v3h_no_such_field\"}]"));
		assertTrue(res, res.startsWith("400 ") && res.contains("\"status_code\":4001") && res.contains("\"field\":\"field_relationship\""));
		// the refused relationship undoes the rule it came with
		assertEquals(rules, first("SELECT COUNT(*) FROM DataSync"));
	}

	@Test
	public void integrationSyncRuleChecksIdentifierRulesAndConditions() throws Exception
	{
		// The device type's META_INFO declares hostname as a string and ram as a long; the rule
		// checks below go by these types.
		update("INSERT INTO IntegrationDeviceType (NAME, META_INFO) VALUES (?, ?)", "v3h Laptop", "{\"fields\":{\"hostname\":{\"type\":\"string\"},\"ram\":{\"type\":\"long\"}}}");
		long type = ((Number) object("SELECT TYPE_ID FROM IntegrationDeviceType WHERE NAME = ?", "v3h Laptop")).longValue();
		// The source module here is the bare device type id and not an object, unlike the
		// destination module.
		String rule = "{\"integration_sync_rule\":{\"source_module\":" + type + ",\"destination_module\":{\"id\":" + moduleId("user") + "},";
		String res = api("POST", "/api/v3/integration_sync_rules", rule + "\"identifier_rule\":[{\"source_field\":\"hostname\",\"destination_field\":\"name\",\"condition\":\"is\"}],\"condition\":[{\"field\":\"ram\",\"condition\":\"gt\",\"value\":\"4\"}]}}");
		assertTrue(res, res.startsWith("201 ") && res.contains("\"name\":\"v3h Laptop to User\""));
		res = api("GET", "/api/v3/integration_sync_rules/" + id(res, "integration_sync_rule"), null);
		assertTrue(res, res.startsWith("200 ") && res.contains("\"source_field\":\"hostname\""));
		res = api("POST", "/api/v3/integration_sync_rules", rule + "\"identifier_rule\":[{\"source_field\":\"serial\",\"destination_field\":\"name\",\"condition\":\"is\"}]}}");
		// An identifier rule on a field the device type does not declare, serial, is refused.
		assertTrue(res, res.startsWith("400 ") && res.contains("\"field\":\"identifier_rule\""));
		// "greater than" is no operator for a text field
		res = api("POST", "/api/v3/integration_sync_rules", rule + "\"condition\":[{\"field\":\"hostname\",\"condition\":\"gt\",\"value\":\"a\"}]}}");
		assertTrue(res, res.startsWith("400 ") && res.contains("\"field\":\"condition\""));
	}

	@Test
	public void serviceActionsAreListedWithTheirModulesAndLimits() throws Exception
	{
		String res = api("POST", "/api/v3/app_service_actions", "{\"app_service_action\":{\"name\":\"v3h change hook\",\"module\":\"change\"}}");
		// A new service action starts active, and a run with an empty JSON payload answers with a
		// response message.
		assertTrue(res, res.startsWith("201 ") && res.contains("\"is_active\":true"));
		res = api("PUT", "/api/v3/app_service_actions/" + id(res, "app_service_action") + "/_execute", "{\"custom_function\":{\"param_details\":{\"payload\":\"{}\"}}}");
		assertTrue(res, res.contains("\"execute\":{\"response\":{\"message\""));
		res = api("GET", "/api/v3/app_service_actions", null);
		assertTrue(res, res.startsWith("200 ") && res.contains("\"name\":\"v3h change hook\""));
		res = api("GET", "/api/v3/app_service_actions/metadata", null);
		// The metadata lists the modules an action can hook into, request and change among them.
		assertTrue(res, res.startsWith("200 ") && res.contains("\"key\":\"request\"") && res.contains("\"key\":\"change\""));
		res = api("GET", "/api/v3/app_service_actions/metainfo", null);
		// The metainfo caps the payload at a max_count of 4194304.
		assertTrue(res, res.startsWith("200 ") && res.contains("\"payload\":{\"max_count\":4194304"));
	}

	@Test
	public void failedServiceActionRunsAreReportedAsFailures() throws Exception
	{
		// The value update returns is used as the id of the new Services row.
		long service = update("INSERT INTO Services (SERVICENAME, ISENABLED) VALUES ('v3h unreachable', TRUE)");
		String res = api("POST", "/api/v3/app_service_actions", "{\"app_service_action\":{\"name\":\"v3h unreachable hook\",\"module\":\"request\",\"service\":" + service + "}}");
		long action = id(res, "app_service_action");
		// a run without a payload fails
		res = api("PUT", "/api/v3/app_service_actions/" + action + "/_execute", "{\"custom_function\":{\"param_details\":{}}}");
		assertTrue(res, res.contains("\"status\":\"failed\""));
		int closed;
		// Binding port 0 takes a free local port, and closing the socket straight away leaves
		// nothing listening on it, so the hook URL below cannot be reached.
		try(ServerSocket socket = new ServerSocket(0))
		{
			closed = socket.getLocalPort();
		}
		// The action's request URL and its authentication are written straight into
		// ServiceActionConfig rather than through the API.
		update("INSERT INTO ServiceActionConfig (SERVICEACTIONID, PARAM_TYPE, PARAM_KEY, PARAM_VALUE) VALUES (?, 'request_params', 'url', ?)", action, "http://127.0.0.1:" + closed + "/hook");
		update("INSERT INTO ServiceActionConfig (SERVICEACTIONID, PARAM_TYPE, PARAM_KEY, PARAM_VALUE) VALUES (?, 'auth_details', 'auth_mechanism', 'none')", action);
		// an edit of the action drops the cached services, so the run reads the rows above
		api("PUT", "/api/v3/app_service_actions/" + action, "{\"app_service_action\":{\"name\":\"v3h unreachable hook\"}}");
		res = api("PUT", "/api/v3/app_service_actions/" + action + "/_execute", "{\"custom_function\":{\"param_details\":{\"payload\":\"{}\"}}}");
		// A call to the unreachable hook is reported with the generic scriptaction failure
		// message.
		assertTrue(res, res.contains("\"message\":\"Unable to complete scriptaction.\""));
	}

	@Test
	public void thePortalIsListedAndEditedButNoSecondOneInTheFreeEdition() throws Exception
	{
		String res = api("GET", "/api/v3/portals", null);
		assertTrue(res, res.startsWith("200 ") && res.contains("\"name\":\"IT Services\""));
		// The first listed portal is expected to be owned by the administrator, and its id is used
		// for the edit below.
		JSONObject listed = new JSONObject(res.substring(4)).getJSONArray("portals").getJSONObject(0);
		assertEquals(res, "administrator", listed.getJSONArray("owners").getJSONObject(0).getString("name"));
		long portal = listed.getLong("id");
		res = api("PUT", "/api/v3/portals/" + portal, "{\"portal\":{\"description\":\"v3h desk\"}}");
		assertTrue(res, res.startsWith("200 ") && res.contains("\"description\":\"v3h desk\""));
		Object hr = object("SELECT ID FROM HelpDeskTypeDefinition WHERE INTERNAL_NAME = 'HR'");
		res = api("POST", "/api/v3/portals", "{\"portal\":{\"name\":\"v3h portal\",\"display_name\":\"V3H\",\"type\":{\"id\":" + hr + "}}}");
		// A second portal is refused with 11031, whether its type is given by id or by internal
		// name.
		assertTrue(res, res.startsWith("400 ") && res.contains("11031"));
		res = api("POST", "/api/v3/portals", "{\"portal\":{\"name\":\"v3h portal\",\"type\":{\"internal_name\":\"HR\"}}}");
		assertTrue(res, res.startsWith("400 ") && res.contains("11031"));
		res = api("PUT", "/api/v3/portals/" + portal + "/toggle_default", null);
		// Switching the default portal answers that the operation is unsupported.
		assertTrue(res, res.contains("mdh.unsupported.operation"));
	}

	@Test
	public void aSearchNamingThePortalByItsIdSearchesThatPortal() throws Exception
	{
		// The portal with the lowest id is used, the same one the site search test below gives its
		// portal user.
		long portal = first("SELECT MIN(ID) FROM HelpDeskDetails");
		String res = api("GET", "/api/v3/portals/search", "{\"search\":{\"search_text\":\"v3h\",\"portal\":{\"id\":" + portal + "},\"include_modules\":[\"request\"]}}");
		assertTrue(res, res.startsWith("200 ") && res.contains("\"requests\":["));
	}

	@Test
	public void aRequestSearchFindsTheTitleOnlyInTheSitesOfAUserRestrictedToThem() throws Exception
	{
		// The login starts without a role and is given ViewRequests, created only when missing,
		// together with "Restrict site access".
		ServiceDeskServer.addLoginWithoutRole("v3h.north", "V3hNorth#1");
		update("INSERT INTO AaaRole (NAME) SELECT 'ViewRequests' WHERE NOT EXISTS (SELECT 1 FROM AaaRole WHERE NAME = 'ViewRequests')");
		update("INSERT INTO SDAuthorizedRole (ACCOUNT_ID, ROLE_ID) SELECT a.ACCOUNT_ID, r.ROLE_ID FROM AaaAccount a JOIN AaaLogin l ON l.LOGIN_ID = a.LOGIN_ID, AaaRole r WHERE l.NAME = ? AND r.NAME IN ('ViewRequests', 'Restrict site access')", "v3h.north");
		update("INSERT INTO PortalUsers (USERID, HELPDESKID, STATUS) SELECT USER_ID, (SELECT MIN(ID) FROM HelpDeskDetails), 'ACTIVE' FROM AaaUser WHERE FIRST_NAME = ?", "v3h.north");
		long north = update("INSERT INTO SDOrganization (NAME) VALUES ('v3h north')"), south = update("INSERT INTO SDOrganization (NAME) VALUES ('v3h south')");
		update("INSERT INTO SiteDefinition (SITEID) SELECT ORG_ID FROM SDOrganization WHERE ORG_ID IN (?, ?)", north, south);
		// One work order is created per site, each titled with its site's name, so the search can
		// tell them apart.
		update("INSERT INTO WorkOrder (TITLE, SITEID) SELECT 'v3h printer in ' || NAME, ORG_ID FROM SDOrganization WHERE ORG_ID IN (?, ?)", north, south);
		// The user is mapped only to the north site, so the search must find the north title and
		// nothing from south.
		update("INSERT INTO UserSiteMapping (USERID, SITEID) SELECT USER_ID, ? FROM AaaUser WHERE FIRST_NAME = ?", north, "v3h.north");
		ServiceDeskServer.signIn("v3h.north", "V3hNorth#1");
		String res = api("GET", "/api/v3/portals/search", "{\"search\":{\"search_text\":\"v3h printer\",\"include_modules\":[\"request\"]}}");
		assertTrue(res, res.contains("\"title\":\"v3h printer in v3h north\"") && !res.contains("v3h south"));
	}

	@Test
	public void attachmentsAreListedAndTheirSettingsRead() throws Exception
	{
		// The attachment row is seeded directly as attached by the administrator, so the read
		// below can check attached_by.
		update("INSERT INTO SDeskAttachment (ATTACHMENTNAME, ATTACHMENTPATH, ATTACHMENTSIZE, ATTACHEDBY, MODULE) SELECT ?, ?, 3, USER_ID, 'request' FROM AaaUser WHERE FIRST_NAME = 'administrator'", "v3h-note.txt", "v3h/v3h-note.txt");
		String res = api("GET", "/api/v3/attachments", null);
		assertTrue(res, res.startsWith("200 ") && res.contains("\"name\":\"v3h-note.txt\""));
		long att = ((Number) object("SELECT ATTACHMENTID FROM SDeskAttachment WHERE ATTACHMENTNAME = ?", "v3h-note.txt")).longValue();
		res = api("GET", "/api/v3/attachments/" + att, null);
		assertTrue(res, res.startsWith("200 ") && res.contains("\"attached_by\":{\"name\":\"administrator\""));
		res = api("GET", "/api/v3/attachments/get_config", null);
		assertTrue(res, res.startsWith("200 ") && res.contains("\"attachment_settings\""));
	}
}
