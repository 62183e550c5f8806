/*
 * Tests data sync rules through the v3 API of the signed-in session that SignedInTest provides.
 * Tests make rules with api, then add, edit or delete records, and poll with waitFor until the
 * sync has copied, linked, renamed or deleted what they expect. Rules are removed in finally
 * blocks, either through the API or by deleting their DataSync rows, so a rule from one test
 * cannot act on another test's records. The helpers build rule JSON by string concatenation from
 * module ids that moduleId looks up. runThrough starts a run over existing records and waits until
 * SyncRunThroughJobDetails no longer lists the rule. The last test drives AJaxServlet's
 * deleteUEMServerIntegrationKey action against a service made in SQL.
 */
package com.calvodex.servicedesk;

import static com.calvodex.servicedesk.ServiceDeskServer.api;
import static com.calvodex.servicedesk.ServiceDeskServer.first;
import static com.calvodex.servicedesk.ServiceDeskServer.id;
import static com.calvodex.servicedesk.ServiceDeskServer.moduleId;
import static com.calvodex.servicedesk.ServiceDeskServer.object;
import static com.calvodex.servicedesk.ServiceDeskServer.update;
import static com.calvodex.servicedesk.ServiceDeskServer.value;
import static com.calvodex.servicedesk.ServiceDeskServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

/** Sync rules run over a module's records, and integration actions removed through the older API's executor. */
public class DataSyncTest extends SignedInTest
{
	@Test
	public void runThroughFilterCopiesTheMatchingUsersIntoLinkedDepartments() throws Exception
	{
		// Two users, of which only the first meets the rule's "is" condition on the name.
		ServiceDeskServer.addLoginWithoutRole("dsync copied user", "dsync-pass");
		ServiceDeskServer.addLoginWithoutRole("dsync other user", "dsync-pass");
		long user = moduleId("user");
		String res = api("POST", "/api/v3/sync_rules", "{\"sync_rule\":{\"source_module\":{\"id\":" + user + "},\"destination_module\":{\"id\":" + moduleId("department") + "},\"condition\":[{\"field\":\"name\",\"condition\":\"is\",\"value\":\"dsync copied user\"}]}}");
		assertTrue(res, res.startsWith("201 "));
		long rule = id(res, "sync_rule");
		// This path has no leading underscore, while runThrough posts to _run_through_filter. Both
		// must answer 201.
		res = api("POST", "/api/v3/sync_rules/" + rule + "/run_through_filter", null);
		assertTrue(res, res.startsWith("201 "));
		// Finds the department named after the user through EntityInstanceAssociation. The
		// department sits on the ASSOCIATED_ side and the source user on the INSTANCE_ side.
		String link = " FROM EntityInstanceAssociation l JOIN DepartmentDefinition d ON d.DEPTID = l.ASSOCIATED_INSTANCE_ID JOIN EntityDefinition e ON e.ENTITY_ID = l.ASSOCIATED_ENTITY_ID"
			+ " WHERE e.API_NAME = 'department' AND d.DEPTNAME = ?";
		Object linked = waitFor("SELECT l.INSTANCE_ID" + link, "dsync copied user");
		// The link's INSTANCE_ID must be the user's USER_ID, and its ENTITY_ID must be the user
		// module.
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

	/** An enabled rule copying workstations into CIs by name and product. */
	private static long workstationToCIRule() throws Exception
	{
		// Enabled, with an empty condition so that every workstation qualifies. It maps name and
		// product onto the CI, and delete_linked_instance makes a workstation's delete remove its
		// CI.
		String res = api("POST", "/api/v3/ci_sync_rules", "{\"ci_sync_rule\":{\"is_enabled\":true,\"delete_linked_instance\":true,\"condition\":[],\"source_module\":{\"id\":" + moduleId("asset_asset") + "},\"sub_module\":{\"id\":" + moduleId("asset_workstation")
			+ "},\"destination_module\":{\"id\":" + moduleId("ci") + "},\"field_mapping\":[{\"source_field\":{\"name\":\"name\"},\"destination_field\":{\"name\":\"name\"}},{\"source_field\":{\"name\":\"product\"},\"destination_field\":{\"name\":\"product\"}}]}}");
		assertTrue(res, res.startsWith("201 "));
		return id(res, "ci_sync_rule");
	}

	@Test
	public void aWorkstationAddedRenamedAndDeletedThroughTheAPIDoesSoToItsCI() throws Exception
	{
		long rule = workstationToCIRule();
		// Two products made in SQL, whose ids show which product the CI ends up with.
		long laptop = update("INSERT INTO ComponentDefinition (COMPONENTNAME) VALUES ('dsync-laptop')"), desktop = update("INSERT INTO ComponentDefinition (COMPONENTNAME) VALUES ('dsync-desktop')");
		try
		{
			String res = api("POST", "/api/v3/asset_workstations", "{\"asset_workstation\":{\"name\":\"dsync-api-ws\"}}");
			// Because the rule is enabled, a workstation added after it gets a CI without any run.
			Object ci = waitFor("SELECT CIID FROM CI WHERE CINAME = ?", "dsync-api-ws");
			assertTrue(res, res.startsWith("201 ") && ci != null);
			// the CI takes the stored product, whether the workstation's was given by id or by name
			api("POST", "/api/v3/asset_workstations", "{\"asset_workstation\":{\"name\":\"dsync-api-by-id\",\"product\":{\"id\":" + laptop + "}}}");
			api("POST", "/api/v3/asset_workstations", "{\"asset_workstation\":{\"name\":\"dsync-api-by-name\",\"product\":{\"name\":\"dsync-laptop\"}}}");
			// Whether the product was given by id or by name, the CI must hold the laptop's
			// COMPONENTID.
			assertEquals(laptop, ((Number) waitFor("SELECT COMPONENTID FROM CI WHERE CINAME = ?", "dsync-api-by-id")).longValue());
			assertEquals(laptop, ((Number) waitFor("SELECT COMPONENTID FROM CI WHERE CINAME = ?", "dsync-api-by-name")).longValue());
			long ws = id(res, "asset_workstation");
			assertTrue(api("PUT", "/api/v3/asset_workstations/" + ws, "{\"asset_workstation\":{\"name\":\"dsync-api-renamed\",\"product\":{\"id\":" + desktop + "}}}").startsWith("200 "));
			// The same CIID must now carry the new name and the desktop product, so an edit
			// updates the linked CI in place rather than adding one.
			assertEquals(ci, waitFor("SELECT CIID FROM CI WHERE CINAME = ? AND COMPONENTID = ?", "dsync-api-renamed", desktop));
			// the rule deletes the linked CI with its workstation
			assertTrue(api("DELETE", "/api/v3/asset_workstations/" + ws, null).startsWith("200 "));
			// The deleted workstation's CI must be gone as well.
			assertEquals(0L, ((Number) waitFor("SELECT CASE WHEN COUNT(*) = 0 THEN 0 END FROM CI WHERE CIID = ?", ci)).longValue());
		}
		finally
		{
			// Deleted through the API even when an assert fails, because the rule's empty
			// condition matches every workstation.
			assertTrue(api("DELETE", "/api/v3/ci_sync_rules/" + rule, null).startsWith("200 "));
		}
	}

	/** A rule of the asset or CMDB sub module onto the destination, for the records of that name. */
	private static String rule(String key, String source, String sub, String destination, String recordName, String extra) throws Exception
	{
		// Gives the rule a single condition, name is recordName. extra is spliced in as raw JSON
		// before the closing braces, so a non-empty value must start with a comma, for example
		// ",\"is_enabled\":true".
		return "{\"" + key + "\":{\"source_module\":{\"id\":" + moduleId(source) + "},\"sub_module\":{\"id\":" + moduleId(sub) + "},\"destination_module\":{\"id\":" + moduleId(destination)
			+ "},\"condition\":[{\"field\":\"name\",\"condition\":\"is\",\"value\":\"" + recordName + "\"}]" + extra + "}}";
	}

	/** Runs the rule over its records and waits until the run is over. */
	private static void runThrough(String rules, long rule) throws Exception
	{
		// The run is expected to be accepted with 201.
		String res = api("POST", "/api/v3/" + rules + "/" + rule + "/_run_through_filter", null);
		assertTrue(res, res.startsWith("201 "));
		// The CASE gives 0 only when the rule has no job rows, and NULL otherwise. waitFor keeps
		// polling while the result is null, so it returns once the run is over.
		assertEquals(0L, ((Number) waitFor("SELECT CASE WHEN COUNT(*) = 0 THEN 0 END FROM SyncRunThroughJobDetails WHERE DATASYNC_ID = ?", rule)).longValue());
	}

	private static JSONObject get(String path, String key) throws Exception
	{
		// Drops the four-character status prefix, for example "200 ", and returns the object under
		// key.
		return new JSONObject(api("GET", path, null).substring(4)).getJSONObject(key);
	}

	@Test
	public void aCopyIsLinkedBothWaysSoARunAgainAndTheReverseRuleUpdateIt() throws Exception
	{
		// The workstation exists before either rule. toCI copies workstations named dsync-ws into
		// CIs, and back copies CIs named dsync-ws-ci into workstations.
		long station = id(api("POST", "/api/v3/asset_workstations", "{\"asset_workstation\":{\"name\":\"dsync-ws\"}}"), "asset_workstation");
		long toCI = id(api("POST", "/api/v3/ci_sync_rules", rule("ci_sync_rule", "asset_asset", "asset_workstation", "ci", "dsync-ws", "")), "ci_sync_rule");
		long back = id(api("POST", "/api/v3/asset_sync_rules", rule("asset_sync_rule", "cmdb", "ci", "asset_workstation", "dsync-ws-ci", "")), "asset_sync_rule");
		try
		{
			runThrough("ci_sync_rules", toCI);
			// A second run over the same record must not add a second CI, as the count of one
			// shows.
			runThrough("ci_sync_rules", toCI);
			assertEquals("1", value("SELECT COUNT(*) FROM CI WHERE CINAME = 'dsync-ws'"));
			long copy = first("SELECT CIID FROM CI WHERE CINAME = 'dsync-ws'");
			JSONObject ci = get("/api/v3/cis/" + copy, "ci"), workstation = get("/api/v3/asset_workstations/" + station, "asset_workstation");
			// Each side must name the other as its linked instance and the other's module as its
			// linked entity.
			assertEquals(station, ci.getJSONObject("linked_instance").getLong("id"));
			assertEquals(moduleId("asset_workstation"), ci.getJSONObject("linked_entity").getLong("id"));
			assertEquals(copy, workstation.getJSONObject("linked_instance").getLong("id"));
			assertEquals(moduleId("ci"), workstation.getJSONObject("linked_entity").getLong("id"));
			// the reverse rule takes the CI's new name into its linked workstation instead of adding one
			update("UPDATE CI SET CINAME = 'dsync-ws-ci' WHERE CIID = ?", copy);
			runThrough("asset_sync_rules", back);
			assertEquals("dsync-ws-ci", value("SELECT RESOURCENAME FROM Resources WHERE RESOURCEID = ?", station));
			// A single Resources row with the new name shows the reverse rule updated the linked
			// workstation instead of adding one.
			assertEquals("1", value("SELECT COUNT(*) FROM Resources WHERE RESOURCENAME = 'dsync-ws-ci'"));
		}
		finally
		{
			// Removes only the rules; the CI and the workstation are left in place.
			update("DELETE FROM DataSync WHERE DATASYNC_ID IN (?, ?)", toCI, back);
		}
	}

	@Test
	public void aComputerStoredBeforeItsRuleGetsItsCIByARunThroughAndItsRenameRenamesIt() throws Exception
	{
		// The computer exists before its rule, so only a run can give it a CI.
		long pc = id(api("POST", "/api/v3/asset_computers", "{\"asset_computer\":{\"name\":\"dsync-pc\"}}"), "asset_computer");
		long rule = id(api("POST", "/api/v3/ci_sync_rules", rule("ci_sync_rule", "asset_asset", "asset_computer", "ci", "dsync-pc", ",\"is_enabled\":true")), "ci_sync_rule");
		try
		{
			runThrough("ci_sync_rules", rule);
			assertEquals("1", value("SELECT COUNT(*) FROM CI WHERE CINAME = 'dsync-pc'"));
			long ci = first("SELECT CIID FROM CI WHERE CINAME = 'dsync-pc'");
			// The enabled rule must rename the same CI when its computer is renamed through the
			// API.
			assertTrue(api("PUT", "/api/v3/asset_computers/" + pc, "{\"asset_computer\":{\"name\":\"dsync-pc-renamed\"}}").startsWith("200 "));
			assertEquals(ci, ((Number) waitFor("SELECT CIID FROM CI WHERE CINAME = ?", "dsync-pc-renamed")).longValue());
		}
		finally
		{
			// The computer is deleted before its rule.
			api("DELETE", "/api/v3/asset_computers/" + pc, null);
			update("DELETE FROM DataSync WHERE DATASYNC_ID = ?", rule);
		}
	}

	/** An enabled rule copying computers whose name starts so into the CI type, deleting or keeping the CI with its computer. */
	private static long computerRule(String prefix, long type, boolean delete) throws Exception
	{
		// Matches computers whose names start with prefix. The destination is a CI type given by
		// its module id.
		return id(api("POST", "/api/v3/ci_sync_rules", "{\"ci_sync_rule\":{\"is_enabled\":true,\"delete_linked_instance\":" + delete + ",\"source_module\":{\"id\":" + moduleId("asset_asset") + "},\"sub_module\":{\"id\":" + moduleId("asset_computer")
			+ "},\"destination_module\":{\"id\":" + type + "},\"condition\":[{\"field\":\"name\",\"condition\":\"starts with\",\"value\":\"" + prefix + "\"}]}}"), "ci_sync_rule");
	}

	@Test
	public void eachOfTwoComputerRulesMakesCIsOfItsOwnTypeWhoseDeleteFollowsIt() throws Exception
	{
		long item = moduleId("ci");
		// A new CI type module under the cmdb category, deleted through the API in the finally
		// block.
		long rack = id(api("POST", "/api/v3/modules", "{\"module\":{\"name\":\"ci\",\"display_name\":\"dsync Rack Unit\",\"api_plural_name\":\"cis\",\"category\":" + value("SELECT CATEGORY_ID FROM EntityCategories WHERE NAME = 'cmdb'") + "}}"), "module");
		// Slots 2 and 3 stay 0 until the two computers added after the runs fill them.
		long[] pcs = {id(api("POST", "/api/v3/asset_computers", "{\"asset_computer\":{\"name\":\"dsync-rack-hxsrv-1\"}}"), "asset_computer"), id(api("POST", "/api/v3/asset_computers", "{\"asset_computer\":{\"name\":\"dsync-rack-pc\"}}"), "asset_computer"), 0, 0};
		// the first rule takes the hxsrv- computers into the new type and keeps their CIs, the second the others into Configuration Item and deletes them
		long first = computerRule("dsync-rack-hxsrv-", rack, false), second = computerRule("dsync-rack-", item, true);
		// Gives the CI's ENTITY_ID and its association's ENTITY_ID joined by a space. For example,
		// a CI of a type with id 42 linked under that same id reads "42 42".
		String type = "SELECT CONCAT(c.ENTITY_ID, ' ', a.ENTITY_ID) FROM CI c JOIN EntityInstanceAssociation a ON a.INSTANCE_ID = c.CIID WHERE c.CINAME = ?";
		try
		{
			runThrough("ci_sync_rules", first);
			// Names starting with dsync-rack-hxsrv- also start with the second rule's prefix. The
			// checks below still expect those CIs to be of the rack type.
			runThrough("ci_sync_rules", second);
			// Added after both runs, so these two get their CIs from the enabled rules without a
			// run.
			pcs[2] = id(api("POST", "/api/v3/asset_computers", "{\"asset_computer\":{\"name\":\"dsync-rack-hxsrv-2\"}}"), "asset_computer");
			pcs[3] = id(api("POST", "/api/v3/asset_computers", "{\"asset_computer\":{\"name\":\"dsync-rack-pc2\"}}"), "asset_computer");
			for(String name : new String[] {"dsync-rack-pc", "dsync-rack-pc2"})
			{
				assertEquals(name, item + " " + item, waitFor(type, name));
			}
			for(String name : new String[] {"dsync-rack-hxsrv-1", "dsync-rack-hxsrv-2"})
			{
				assertEquals(name, rack + " " + rack, waitFor(type, name));
			}
			for(long pc : pcs)
			{
				// All four computers are deleted through the API.
				assertTrue(api("DELETE", "/api/v3/asset_computers/" + pc, null).startsWith("200 "));
			}
			// the deletes run in turn, so with the last computer's CI gone the first rule has kept its two
			assertEquals(0L, ((Number) waitFor("SELECT CASE WHEN COUNT(*) = 0 THEN 0 END FROM CI WHERE CINAME LIKE 'dsync-rack-pc%'")).longValue());
			// Both rack CIs remain, because the first rule was made with delete_linked_instance
			// false.
			assertEquals("2", value("SELECT COUNT(*) FROM CI WHERE CINAME LIKE 'dsync-rack-hxsrv-%' AND ENTITY_ID = ?", rack));
		}
		finally
		{
			update("DELETE FROM DataSync WHERE DATASYNC_ID IN (?, ?)", first, second);
			// Removes the kept rack CIs before the rack module itself is deleted.
			update("DELETE FROM CI WHERE CINAME LIKE 'dsync-rack-%'");
			assertTrue(api("DELETE", "/api/v3/modules/" + rack, null).startsWith("200 "));
		}
	}

	/** An enabled rule that copies each user's name into a new record of the module. */
	private static long userRule(String module) throws Exception
	{
		// The condition is empty and the rule is enabled, so every user added afterwards gets a
		// record of the module named after them.
		return id(api("POST", "/api/v3/sync_rules", "{\"sync_rule\":{\"is_enabled\":true,\"condition\":[],\"source_module\":{\"id\":" + moduleId("user") + "},\"destination_module\":{\"id\":" + moduleId(module)
			+ "},\"field_mapping\":[{\"source_field\":{\"name\":\"name\"},\"destination_field\":{\"name\":\"name\"}}]}}"), "sync_rule");
	}

	@Test
	public void aUsersEditsChangeTheOneDepartmentItsRuleMade() throws Exception
	{
		long rule = userRule("department");
		try
		{
			long user = id(api("POST", "/api/v3/users", "{\"user\":{\"name\":\"dsync-linked-user\"}}"), "user");
			// The department made for the user. Its DEPTID must stay the same through both
			// renames.
			Object dept = waitFor("SELECT DEPTID FROM DepartmentDefinition WHERE DEPTNAME = ?", "dsync-linked-user");
			assertTrue(api("PUT", "/api/v3/users/" + user, "{\"user\":{\"name\":\"dsync-renamed-user\"}}").startsWith("200 "));
			assertEquals(dept, waitFor("SELECT DEPTID FROM DepartmentDefinition WHERE DEPTNAME = ?", "dsync-renamed-user"));
			// the same through /orgusers, which the rules take as the user
			assertTrue(api("PUT", "/api/v3/orgusers/" + user, "{\"orguser\":{\"name\":\"dsync-org-renamed\"}}").startsWith("200 "));
			assertEquals(dept, waitFor("SELECT DEPTID FROM DepartmentDefinition WHERE DEPTNAME = ?", "dsync-org-renamed"));
			// The user's read must name that same department as its linked instance.
			assertEquals(((Number) dept).longValue(), get("/api/v3/users/" + user, "user").getJSONObject("linked_instance").getLong("id"));
		}
		finally
		{
			update("DELETE FROM DataSync WHERE DATASYNC_ID = ?", rule);
		}
	}

	@Test
	public void aUsersEditsAndDeleteChangeTheOneCIItsRuleMade() throws Exception
	{
		long rule = userRule("ci");
		try
		{
			long user = id(api("POST", "/api/v3/users", "{\"user\":{\"name\":\"dsync-ci-user\"}}"), "user");
			// The CI's id is kept to check that later renames and the delete reach this same CI.
			long ci = ((Number) waitFor("SELECT CIID FROM CI WHERE CINAME = ?", "dsync-ci-user")).longValue();
			// the CI's row holds the user on its ASSOCIATED_ side, where the user's read finds it
			assertEquals(ci, get("/api/v3/users/" + user, "user").getJSONObject("linked_instance").getLong("id"));
			assertTrue(api("PUT", "/api/v3/users/" + user, "{\"user\":{\"name\":\"dsync-ci-renamed\"}}").startsWith("200 "));
			assertEquals(ci, ((Number) waitFor("SELECT CIID FROM CI WHERE CINAME = ?", "dsync-ci-renamed")).longValue());
			// Exactly one CI with the dsync-ci- prefix, so the rename updated the CI instead of
			// adding one.
			assertEquals("1", value("SELECT COUNT(*) FROM CI WHERE CINAME LIKE 'dsync-ci-%'"));
			// the rule deletes the CI with its user, and their row
			assertTrue(api("DELETE", "/api/v3/users/" + user, null).startsWith("200 "));
			assertEquals(0L, ((Number) waitFor("SELECT CASE WHEN COUNT(*) = 0 THEN 0 END FROM CI WHERE CIID = ?", ci)).longValue());
			// No association row may remain with the CI as INSTANCE_ID or the user as
			// ASSOCIATED_INSTANCE_ID.
			assertEquals("0", value("SELECT COUNT(*) FROM EntityInstanceAssociation WHERE INSTANCE_ID = ? OR ASSOCIATED_INSTANCE_ID = ?", ci, user));
		}
		finally
		{
			update("DELETE FROM DataSync WHERE DATASYNC_ID = ?", rule);
		}
	}

	@Test
	public void aScannedWorkstationGetsItsCI() throws Exception
	{
		// the free edition's licence lets a scan fill a known workstation only
		long ws = id(api("POST", "/api/v3/asset_workstations", "{\"asset_workstation\":{\"name\":\"dsync-scanned-ws\"}}"), "asset_workstation");
		// ws exists before the rule, so it gets no CI until the scan updates it.
		long rule = workstationToCIRule();
		// Added after the enabled rule, so it gets its CI at once; that CI is looked up below.
		long other = id(api("POST", "/api/v3/asset_workstations", "{\"asset_workstation\":{\"name\":\"dsync-scanned-other\"}}"), "asset_workstation");
		try
		{
			// The scan names the existing workstation and gives it a Dell manufacturer, a model
			// and the service tag DSYNC-ST.
			String res = ServiceDeskServer.call("POST", "/servlet/ScanDataServlet", "<ScanData><Computer><Computer_Info Name=\"dsync-scanned-ws\" Manufacturer=\"Dell Inc.\" Model=\"dsync-scanned-model\" ServiceTag=\"DSYNC-ST\"/></Computer>"
				+ "<OperatingSystem><OS_Info Name=\"Windows 10 Pro\"/></OperatingSystem></ScanData>");
			assertTrue(res, res.contains("\"status\":\"success\""));
			// with the product the scan found for its model
			assertEquals("dsync-scanned-model", waitFor("SELECT p.COMPONENTNAME FROM CI c JOIN ComponentDefinition p ON p.COMPONENTID = c.COMPONENTID WHERE c.CINAME = ?", "dsync-scanned-ws"));
			// a scan of another workstation's name with that tag renames that workstation "_old", and its CI with it
			Object ci = waitFor("SELECT CIID FROM CI WHERE CINAME = ?", "dsync-scanned-other");
			// A second scan with the same service tag under the other workstation's name.
			ServiceDeskServer.call("POST", "/servlet/ScanDataServlet", "<ScanData><Computer><Computer_Info Name=\"dsync-scanned-other\" ServiceTag=\"DSYNC-ST\"/></Computer></ScanData>");
			// The other workstation's CI keeps its CIID and takes the _old name.
			assertEquals(ci, waitFor("SELECT CIID FROM CI WHERE CINAME = ?", "dsync-scanned-other_old"));
		}
		finally
		{
			// Removes both workstations and then the rule, which matches every workstation.
			api("DELETE", "/api/v3/asset_workstations/" + ws, null);
			api("DELETE", "/api/v3/asset_workstations/" + other, null);
			assertTrue(api("DELETE", "/api/v3/ci_sync_rules/" + rule, null).startsWith("200 "));
		}
	}

	@Test
	public void aSyncThatFailsLeavesItsErrorLogRow() throws Exception
	{
		// The workstation is added before its rule, so only the run reaches it.
		long station = id(api("POST", "/api/v3/asset_workstations", "{\"asset_workstation\":{\"name\":\"dsync-failing-ws\"}}"), "asset_workstation");
		// the CI's product would be the product of the workstation's name, which there is not
		long rule = id(api("POST", "/api/v3/ci_sync_rules", rule("ci_sync_rule", "asset_asset", "asset_workstation", "ci", "dsync-failing-ws",
			",\"is_enabled\":true,\"field_mapping\":[{\"source_field\":\"name\",\"destination_field\":\"product\"}]")), "ci_sync_rule");
		try
		{
			// The run ends without a CI. Instead, an error row with operation ADD, this
			// workstation as INSTANCE_ID and a message naming the product field must remain.
			runThrough("ci_sync_rules", rule);
			assertEquals(null, object("SELECT CIID FROM CI WHERE CINAME = 'dsync-failing-ws'"));
			assertEquals("ADD", value("SELECT OPERATION FROM SyncRuleErrorLog WHERE DATASYNC_ID = ? AND INSTANCE_ID = ?", rule, station));
			assertTrue(value("SELECT MESSAGE FROM SyncRuleErrorLog WHERE DATASYNC_ID = ?", rule).contains("\"field\":\"product\""));
			// a linked CI that the edit of its workstation fails to update leaves its row too
			assertTrue(api("POST", "/api/v3/cis", "{\"ci\":{\"name\":\"dsync-failing-ci\",\"linked_entity\":{\"id\":" + moduleId("asset_workstation") + "},\"linked_instance\":{\"id\":" + station + "}}}").startsWith("201 "));
			// The CI posted above links this workstation, so editing the workstation makes the
			// rule try, and fail, to update that CI.
			assertTrue(api("PUT", "/api/v3/asset_workstations/" + station, "{\"asset_workstation\":{\"name\":\"dsync-failing-ws2\"}}").startsWith("200 "));
			// The failed update must leave an UPDATE row for this workstation.
			assertEquals(station, ((Number) waitFor("SELECT INSTANCE_ID FROM SyncRuleErrorLog WHERE DATASYNC_ID = ? AND OPERATION = 'UPDATE'", rule)).longValue());
		}
		finally
		{
			update("DELETE FROM DataSync WHERE DATASYNC_ID = ?", rule);
		}
	}

	@Test
	public void anIntegrationActionIsRemovedThroughTheOlderAPIExecutor() throws Exception
	{
		// A service with an appKey configuration, given one action and one enabled menu directly
		// in SQL.
		update("INSERT INTO Services (SERVICENAME, ISENABLED, CONFIGURATION) VALUES (?, TRUE, ?)", "dsync Probe App", "{\"appKey\":\"dsync\"}");
		Object service = object("SELECT SERVICEID FROM Services WHERE SERVICENAME = ?", "dsync Probe App");
		update("INSERT INTO ServiceAction (ACTIONNAME, MODULE, SERVICEID) VALUES (?, 'request', ?)", "dsync probe action", service);
		Object action = object("SELECT SERVICEACTIONID FROM ServiceAction WHERE ACTIONNAME = ?", "dsync probe action");
		update("INSERT INTO MenuAction (NAME, SERVICEID, ISENABLED) VALUES (?, ?, TRUE)", "dsync probe menu", service);
		// applicationId is the new service and userChoosedOption is no; each call appends the
		// actionId it tries.
		String path = "/servlet/AJaxServlet?action=deleteUEMServerIntegrationKey&userChoosedOption=no&applicationId=" + service + "&actionId=";
		// an action that does not exist is refused
		String res = ServiceDeskServer.call("POST", path + "987654", null);
		// The refusal comes as a 200 answer with the failure text in the body.
		assertTrue(res, res.startsWith("200 ") && res.contains("Unable to complete integration."));
		// An action that exists is removed, and the success text comes back in a 200 answer.
		res = ServiceDeskServer.call("POST", path + action, null);
		assertTrue(res, res.startsWith("200 ") && res.contains("Integration completed successfully."));
		assertEquals(null, object("SELECT SERVICEACTIONID FROM ServiceAction WHERE ACTIONNAME = ?", "dsync probe action"));
		// the app's menus are switched off with its action
		assertEquals(Boolean.FALSE, object("SELECT ISENABLED FROM MenuAction WHERE NAME = ?", "dsync probe menu"));
	}
}
