/*
 * Integration tests of the CMDB features against a running server whose database the other test
 * classes share. They drive the server through its v3 JSON API (api), the CMDB XML API (ciApi, fed
 * by ciRequest and ciRecord) and form posts (call), then check the effects with direct SQL through
 * value and update. The post-migration tests queue a one-time task input so the task engine runs
 * the job, and poll the status setting through runPostMigrationTask. They restore every CMDB
 * GlobalConfig setting and remove their rows in finally blocks. Each test that calls an API first
 * opens a new session and signs in as administrator.
 */
package com.calvodex.servicedesk;

import static com.calvodex.servicedesk.ServiceDeskServer.api;
import static com.calvodex.servicedesk.ServiceDeskServer.moduleId;
import static com.calvodex.servicedesk.ServiceDeskServer.update;
import static com.calvodex.servicedesk.ServiceDeskServer.value;
import static com.calvodex.servicedesk.ServiceDeskServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;

import org.json.JSONObject;
import org.junit.Test;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.CMDBApiUtil;

/** CMDB: the post-migration task as the task engine runs it, CIs linked to software installations, and the CMDB XML API. */
public class CmdbTest extends ServerTest
{
	/**
	 * Reads one setting of the CMDB category in GlobalConfig by its PARAMETER name, as the string
	 * value returns.
	 */
	private static String migrationSetting(String name) throws Exception
	{
		// Every caller compares the result to a string, so the status and the flags are read as
		// the text stored in PARAMVALUE.
		return value("SELECT PARAMVALUE FROM GlobalConfig WHERE CATEGORY = 'CMDB' AND PARAMETER = ?", name);
	}

	/** Stores a one-time input of the task for the task engine, and waits until the run leaves the status at an end. */
	private static String runPostMigrationTask() throws Exception
	{
		// The status is reset before the input is queued, so a 'success' or 'failed' left by an
		// earlier run cannot end the polling loop before this run has started.
		update("UPDATE GlobalConfig SET PARAMVALUE = 'Not started' WHERE CATEGORY = 'CMDB' AND PARAMETER = 'CMDB_POST_MIGRATION_SCHEDULE_STATUS'");
		// INSERT ... SELECT adds one input row for each task named CMDBPostMigrationSchedule,
		// scheduled at the current time. If no such task exists, no row is added and the loop
		// below runs out with the status still 'Not started'.
		update("INSERT INTO Task_Input (TASK_ID, SCHEDULE_TIME) SELECT TASK_ID, CURRENT_TIMESTAMP FROM TaskEngine_Task WHERE TASK_NAME = 'CMDBPostMigrationSchedule'");
		// Polls up to 100 times with 200 ms sleeps, so it waits about 20 seconds plus query time
		// before giving up.
		for(int i = 0; i < 100; i++)
		{
			String status = migrationSetting("CMDB_POST_MIGRATION_SCHEDULE_STATUS");
			// Only these two values end the wait; any other status, such as one written while the
			// run is in progress, keeps polling.
			if("success".equals(status) || "failed".equals(status))
			{
				return status;
			}
			Thread.sleep(200);
		}
		// When the wait runs out, the last status is returned as it is, so the caller's
		// assertEquals fails and shows the value the run was stuck on.
		return migrationSetting("CMDB_POST_MIGRATION_SCHEDULE_STATUS");
	}

	/**
	 * A pending config that cannot be applied makes the run fail without completing the migration;
	 * once the config is done, the next run completes it.
	 */
	@Test
	public void postMigrationTaskStopsAtABadConfigAndCompletesOnceNoneIsPending() throws Exception
	{
		// A new database has no migration configured, so the start did not run the task.
		assertEquals("false", migrationSetting("CMDB_POST_MIGRATION_CONFIGURED"));
		// With the completed flag also false, the runs below start from an unmigrated state.
		assertEquals("false", migrationSetting("CMDB_POST_MIGRATION_SCHEDULE_COMPLETED"));
		// The administrator is stored as CONFIGED_BY, so the notifications of both runs can be
		// looked up by that user id.
		long admin = Long.parseLong(value("SELECT USER_ID FROM AaaLogin WHERE NAME = 'administrator'"));
		// update returns the generated key of the inserted row, which is used below as the
		// CONFIG_ID. STATUS FALSE leaves the config pending for the task.
		long config = update("INSERT INTO CMDBMigrationConfig (SOURCE_CITYPE_ID, TARGET_PRODUCT_TYPE, COPY_WHOLE_HIERARCHY, STATUS, CONFIGED_BY) VALUES (987654321, 987654322, FALSE, FALSE, ?)", admin);
		// One attribute row gives the config a field to migrate.
		update("INSERT INTO CMDBConfigAttributes (CONFIG_ID, FIELD_NAME) VALUES (?, 'cmdbtest_field')", config);
		// The finally block removes the rows and resets the settings even when an assertion fails
		// part way.
		try
		{
			// The config names no CI type: the run fails, logs why, tells the configuring user and leaves the config pending.
			assertEquals("failed", runPostMigrationTask());
			// toLowerCase lets the check pass whatever case the database prints the boolean in.
			assertEquals("false", value("SELECT STATUS FROM CMDBMigrationConfig WHERE CONFIG_ID = ?", config).toLowerCase());
			assertEquals("false", migrationSetting("CMDB_POST_MIGRATION_SCHEDULE_COMPLETED"));
			// Picks the newest SystemLog entry of the task with LOGTYPE 1, by descending LOGID.
			// Only its start is compared, so any detail that follows the text is not checked.
			assertTrue(value("SELECT MESSAGE FROM SystemLog WHERE SUBMODULE = 'CMDBPostMigrationSchedule' AND LOGTYPE = 1 ORDER BY LOGID DESC").startsWith("CMDB Post Migration Schedule is failed"));
			// Joins the dynamic notification to its per-user row, so the newest cmdb notice
			// addressed to the administrator must be the failure.
			assertEquals("cmdb-post-migration-failed", value("SELECT d.NOTIFY_TYPE FROM DynamicNotifications d JOIN UserNotifications u ON u.DYNAMICNOTIFICATIONID = d.DYNAMICNOTIFICATIONID WHERE d.MODULE = 'cmdb' AND u.USERID = ? ORDER BY d.DYNAMICNOTIFICATIONID DESC", admin));

			// With the config done, the next run has nothing pending and marks the migration completed.
			update("UPDATE CMDBMigrationConfig SET STATUS = TRUE WHERE CONFIG_ID = ?", config);
			// The same helper resets the status, so this run is judged only by its own result.
			assertEquals("success", runPostMigrationTask());
			assertEquals("true", migrationSetting("CMDB_POST_MIGRATION_SCHEDULE_COMPLETED"));
			// The newest log of the task of any type must be the completion message.
			assertEquals("CMDBPostMigrationSchedule schedule is completed", value("SELECT MESSAGE FROM SystemLog WHERE SUBMODULE = 'CMDBPostMigrationSchedule' ORDER BY LOGID DESC"));
			assertEquals("cmdb-post-migration-completed", value("SELECT d.NOTIFY_TYPE FROM DynamicNotifications d JOIN UserNotifications u ON u.DYNAMICNOTIFICATIONID = d.DYNAMICNOTIFICATIONID WHERE d.MODULE = 'cmdb' AND u.USERID = ? ORDER BY d.DYNAMICNOTIFICATIONID DESC", admin));
		}
		finally
		{
			// The database is shared by the other test classes: back to a new database's settings.
			update("DELETE FROM CMDBConfigAttributes WHERE CONFIG_ID = ?", config);
			update("DELETE FROM CMDBMigrationConfig WHERE CONFIG_ID = ?", config);
			// The CASE sets the status back to 'Not started' and every other CMDB-category
			// parameter to 'false', CONFIGURED and COMPLETED included.
			update("UPDATE GlobalConfig SET PARAMVALUE = CASE PARAMETER WHEN 'CMDB_POST_MIGRATION_SCHEDULE_STATUS' THEN 'Not started' ELSE 'false' END WHERE CATEGORY = 'CMDB'");
		}
	}

	/**
	 * Migrating the CI type onto workstations makes one sync rule each way. Each rule then copies
	 * its record across.
	 */
	@Test
	public void postMigrationOfTheCITypeOntoWorkstationsCreatesItsTwoSyncRules() throws Exception
	{
		ServiceDeskServer.newSession();
		ServiceDeskServer.signIn("administrator", "administrator");
		long admin = Long.parseLong(value("SELECT USER_ID FROM AaaLogin WHERE NAME = 'administrator'"));
		// moduleId gives the entity id of a module from its API name. Here it gives the CI type
		// and the workstation product type.
		long ci = moduleId("ci"), workstation = moduleId("asset_workstation");
		// A pending config from the CI type to the workstation type, configured by the
		// administrator.
		long config = update("INSERT INTO CMDBMigrationConfig (SOURCE_CITYPE_ID, TARGET_PRODUCT_TYPE, COPY_WHOLE_HIERARCHY, STATUS, CONFIGED_BY) VALUES (?, ?, FALSE, FALSE, ?)", ci, workstation, admin);
		// an attribute naming a field the CI type no longer has is passed over
		update("INSERT INTO CMDBConfigAttributes (CONFIG_ID, FIELD_NAME) VALUES (?, 'cmdbtest_gone_field')", config);
		// A CI and a workstation exist before the run, so each of the two rules has a record to
		// copy. api returns the status code, a space and the body, so only the prefix is checked.
		assertTrue(api("POST", "/api/v3/cis", "{\"ci\":{\"name\":\"cmdbtest-sync-ci\"}}").startsWith("201 "));
		// The product row is inserted directly. Its key is referred to by the workstation and
		// later expected as the COMPONENTID of the CI made from it.
		long product = update("INSERT INTO ComponentDefinition (COMPONENTNAME) VALUES ('cmdbtest-product')");
		assertTrue(api("POST", "/api/v3/asset_workstations", "{\"asset_workstation\":{\"name\":\"cmdbtest-sync-ws\",\"product\":{\"id\":" + product + "}}}").startsWith("201 "));
		try
		{
			// The run must succeed and mark the config done, which is checked next.
			assertEquals("success", runPostMigrationTask());
			assertEquals("true", value("SELECT STATUS FROM CMDBMigrationConfig WHERE CONFIG_ID = ?", config).toLowerCase());
			// workstations to CIs, the asset's user linked to a People CI as Uses / Used by; and back
			String res = api("GET", "/api/v3/ci_sync_rules/" + value("SELECT DATASYNC_ID FROM DataSync WHERE SUB_MODULE = ? AND DESTINATION_ENTITY_ID = ?", workstation, ci), null);
			// The rule's source module is the asset module, and the product is mapped onto the
			// CI's product field.
			assertTrue(res, res.startsWith("200 ") && res.contains("\"source_module\":{\"name\":\"asset_asset\"") && res.contains("\"destination_field\":{\"name\":\"product\"}"));
			// The rule's relationship row toward cmdb_people joins source field user with the
			// association type named Uses, giving "user Uses".
			assertEquals("user Uses", value("SELECT CONCAT(r.SOURCE_FIELD, ' ', t.TYPE_NAME) FROM DataSyncFieldRelationship r JOIN AssociationType t ON t.ASSOCIATION_TYPEID = r.RELATIONSHIP_TYPE JOIN EntityDefinition e ON e.ENTITY_ID = r.DESTINATION_MODULE WHERE e.API_NAME = 'cmdb_people'"));
			// The reverse rule runs from the CI type into workstations.
			String back = value("SELECT DATASYNC_ID FROM DataSync WHERE SUB_MODULE = ? AND DESTINATION_ENTITY_ID = ?", ci, workstation);
			res = api("GET", "/api/v3/asset_sync_rules/" + back, null);
			assertTrue(res, res.startsWith("200 ") && res.contains("\"source_module\":{\"name\":\"cmdb\""));
			// CMDBModifyCiType must record the reverse rule's id for this CI type and product
			// type, with Scheduled_Reverse_Sync_Id set.
			assertEquals(back, value("SELECT Reverse_Sync_Id FROM CMDBModifyCiType WHERE CiType = ? AND ProductType = ? AND Scheduled_Reverse_Sync_Id = TRUE", ci, workstation));
			// the reverse rule's queued run syncs the CI into a workstation and ends; a run of the other rule syncs the workstation into a CI
			String ended = " AND NOT EXISTS (SELECT 1 FROM SyncRunThroughJobDetails j JOIN DataSync d ON d.DATASYNC_ID = j.DATASYNC_ID WHERE ? IN (d.SUB_MODULE, d.DESTINATION_ENTITY_ID))";
			// The reverse rule's run must leave a Resources row named after the CI.
			assertTrue(waitFor("SELECT RESOURCEID FROM Resources WHERE RESOURCENAME = 'cmdbtest-sync-ci'" + ended, ci) != null);
			// The forward rule is found by its sub-module alone; posting to _run_through_filter
			// starts its run.
			res = api("POST", "/api/v3/ci_sync_rules/" + value("SELECT DATASYNC_ID FROM DataSync WHERE SUB_MODULE = ?", workstation) + "/_run_through_filter", null);
			// The parameters follow the order of the placeholders: the product for COMPONENTID,
			// then the CI module for the appended clause.
			assertTrue(res, res.startsWith("201 ") && waitFor("SELECT CIID FROM CI WHERE CINAME = 'cmdbtest-sync-ws' AND COMPONENTID = ?" + ended, product, ci) != null);
		}
		finally
		{
			// All DataSyncFieldRelationship and CMDBModifyCiType rows are removed, not only those
			// this test made, along with the rules touching the CI module.
			update("DELETE FROM DataSyncFieldRelationship");
			update("DELETE FROM DataSync WHERE ? IN (SUB_MODULE, DESTINATION_ENTITY_ID)", ci);
			update("DELETE FROM CMDBModifyCiType");
			update("DELETE FROM CMDBConfigAttributes WHERE CONFIG_ID = ?", config);
			update("DELETE FROM CMDBMigrationConfig WHERE CONFIG_ID = ?", config);
			update("UPDATE GlobalConfig SET PARAMVALUE = CASE PARAMETER WHEN 'CMDB_POST_MIGRATION_SCHEDULE_STATUS' THEN 'Not started' ELSE 'false' END WHERE CATEGORY = 'CMDB'");
		}
	}

	/**
	 * A CI linked to a software installation takes the site of the installation's workstation. A
	 * link without a workstation gives no site, and a link to an unknown installation is refused.
	 */
	@Test
	public void ciLinkedToASoftwareInstallationTakesItsWorkstationsSite() throws Exception
	{
		ServiceDeskServer.newSession();
		ServiceDeskServer.signIn("administrator", "administrator");
		// The entity id of the software installation module, used as linked_entity in each
		// request.
		long module = Long.parseLong(value("SELECT ENTITY_ID FROM EntityDefinition WHERE API_NAME = 'software_installation'"));
		// The workstation is inserted directly with site 5151, the value the CI must take over.
		long workstation = update("INSERT INTO Resources (RESOURCENAME, SITEID) VALUES ('cmdbtest-ws', 5151)");
		long installation = update("INSERT INTO SoftwareInfo (WORKSTATIONID) VALUES (?)", workstation);
		// The CI names only the module and the installation. The site in the response and in the
		// CI row can only come from the installation's workstation.
		String res = api("POST", "/api/v3/cis", "{\"ci\":{\"name\":\"cmdbtest-install\",\"linked_entity\":{\"id\":" + module + "},\"linked_instance\":{\"id\":" + installation + "}}}");
		assertTrue(res, res.startsWith("201 ") && res.contains("\"site\":{\"id\":5151}"));
		assertEquals("5151", value("SELECT SITEID FROM CI WHERE CINAME = 'cmdbtest-install'"));

		// An installation without a workstation gives no site; an unknown installation is refused.
		long loose = update("INSERT INTO SoftwareInfo (WORKSTATIONID) VALUES (NULL)");
		// Creation still succeeds without a workstation; the CI row is then read for its site.
		res = api("POST", "/api/v3/cis", "{\"ci\":{\"name\":\"cmdbtest-loose\",\"linked_entity\":{\"id\":" + module + "},\"linked_instance\":{\"id\":" + loose + "}}}");
		assertTrue(res, res.startsWith("201 "));
		// value gives null here for the NULL SITEID.
		assertEquals(null, value("SELECT SITEID FROM CI WHERE CINAME = 'cmdbtest-loose'"));
		// 987654 is used as an installation id with no SoftwareInfo row. The response must be a
		// 400 with code 4001 naming linked_instance.
		res = api("POST", "/api/v3/cis", "{\"ci\":{\"name\":\"cmdbtest-none\",\"linked_entity\":{\"id\":" + module + "},\"linked_instance\":{\"id\":987654}}}");
		assertTrue(res, res.startsWith("400 ") && res.contains("\"status_code\":4001") && res.contains("\"field\":\"linked_instance\""));
		// The refused request leaves no CI row behind.
		assertEquals(null, value("SELECT CIID FROM CI WHERE CINAME = 'cmdbtest-none'"));
	}

	/**
	 * A technician holds two roles, and one of them is deleted. The deletion must be written into
	 * that user's department history.
	 */
	@Test
	public void deletingARoleRecordsItInTheHistoryOfTechniciansLeftWithAnotherRole() throws Exception
	{
		ServiceDeskServer.newSession();
		ServiceDeskServer.signIn("administrator", "administrator");
		for(String role : new String[]{"CmdbTestKept", "CmdbTestGone"})
		{
			// call posts a form body to a servlet path. Each role is added with the fields the
			// role form sends and must answer 200.
			String res = ServiceDeskServer.call("POST", "/RoleDef.do?mode=add", "name=" + role + "&description=cmdbtest&addButton=Save&wsControl=Scan+Now&showAssignedRequests=All");
			assertTrue(res, res.startsWith("200 "));
		}
		// The login starts with no role, so the two inserts below give it exactly the two test
		// roles.
		ServiceDeskServer.addLoginWithoutRole("cmdbtest.tech", "Secret-123");
		long user = Long.parseLong(value("SELECT USER_ID FROM AaaLogin WHERE NAME = 'cmdbtest.tech'"));
		// The comma join pairs the technician's account with every role whose name starts with
		// CmdbTest, giving one AaaAuthorizedRole row per role.
		update("INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) SELECT a.ACCOUNT_ID, r.ROLE_ID FROM AaaAccount a JOIN AaaLogin l ON l.LOGIN_ID = a.LOGIN_ID, AaaRole r WHERE l.NAME = 'cmdbtest.tech' AND r.NAME LIKE 'CmdbTest%'");
		// The same account and role pairs are copied into SDAuthorizedRole, the table the history
		// detail below names.
		update("INSERT INTO SDAuthorizedRole (ACCOUNT_ID, ROLE_ID) SELECT ACCOUNT_ID, ROLE_ID FROM AaaAuthorizedRole WHERE ROLE_ID IN (SELECT ROLE_ID FROM AaaRole WHERE NAME LIKE 'CmdbTest%')");
		String gone = value("SELECT ROLE_ID FROM AaaRole WHERE NAME = 'CmdbTestGone'");

		// The delete is posted with confirm_delete=true and must answer 200.
		String res = ServiceDeskServer.call("POST", "/RoleDef.do?mode=delete&id=" + gone + "&confirm_delete=true", "");
		assertTrue(res, res.startsWith("200 "));
		assertEquals(null, value("SELECT ROLE_ID FROM AaaRole WHERE NAME = 'CmdbTestGone'"));
		// The history row for the user must carry the manual edit mode.
		assertEquals("sdp.history.manual", value("SELECT EDITMODE FROM UserDeptHistory WHERE USERID = ?", user));
		// The detail row on SDAuthorizedRole with OPERATION 3 must carry the deleted role's name
		// as its additional info.
		assertEquals("CmdbTestGone", value("SELECT d.ADDITIONALINFO FROM UserDeptHistoryDetails d JOIN UserDeptHistory h ON h.HISTORYID = d.HISTORYID WHERE h.USERID = ? AND d.TABLENAME = 'SDAuthorizedRole' AND d.OPERATION = 3", user));
	}
	/** The CMDB XML API's operation on the XML input (none: no input_data). */
	private static String ciApi(String operation, String xml) throws Exception
	{
		// The XML is URL-encoded as UTF-8, so its angle brackets, quotes, ampersands and spaces
		// survive the form body. With null, the input_data parameter is left out altogether, as
		// getCount is sent.
		return ServiceDeskServer.call("POST", "/api/cmdb/ci", "operation=" + operation + (xml == null ? "" : "&input_data=" + URLEncoder.encode(xml, "UTF-8")));
	}

	/** A request on the CIs of type Configuration Item whose name is one of the names, with the records given. */
	private static String ciRequest(String records, String... names)
	{
		// Every name becomes a value element of one IS parameter, so the criterion matches a CI
		// whose name is any of them.
		StringBuilder values = new StringBuilder();
		for(String name : names)
		{
			values.append("<value>").append(name).append("</value>");
		}
		// Callers replace "CI Name" or "IS" in the result to change the field or operator. With
		// records null, no records element is written, as read and delete need.
		return "<API version=\"1.0\"><citype><name>Configuration Item</name><criterias><criteria><parameter><name compOperator=\"IS\">CI Name</name>" + values
			+ "</parameter></criteria></criterias></citype>" + (records == null ? "" : "<records>" + records + "</records>") + "</API>";
	}

	private static String ciRecord(String name)
	{
		// Each added CI gets a name and the type Configuration Item. Callers replace that type
		// string to add to another type.
		return "<record><parameter><name>CI Name</name><value>" + name + "</value></parameter><parameter><name>CI Type</name><value>Configuration Item</value></parameter></record>";
	}

	/**
	 * The XML API adds, reads, updates, counts and deletes CIs, and answers bad input with the
	 * executor's own errors.
	 */
	@Test
	public void xmlApiAddsReadsUpdatesCountsAndDeletesCIs() throws Exception
	{
		ServiceDeskServer.newSession();
		ServiceDeskServer.signIn("administrator", "administrator");
		// Two records in one add must both succeed, counted in the success attribute.
		String res = ciApi("add", "<API version=\"1.0\"><records>" + ciRecord("cmdbxml-one") + ciRecord("cmdbxml-two") + "</records></API>");
		assertTrue(res, res.startsWith("200 ") && res.contains("success=\"2\"") && res.contains("<statuscode>200</statuscode>"));
		String one = value("SELECT CIID FROM CI WHERE CINAME = 'cmdbxml-one'");
		// The response lists each added CI with its new id and name.
		assertTrue(res, res.contains("<ci id=\"" + one + "\">cmdbxml-one</ci>"));
		assertEquals("2", value("SELECT COUNT(*) FROM CI c JOIN EntityDefinition e ON e.ENTITY_ID = c.ENTITY_ID WHERE e.DISPLAY_NAME = 'Configuration Item' AND c.CINAME LIKE 'cmdbxml-%'"));
		// an unknown CI type gets the executor's own error, and no CI
		res = ciApi("add", "<API version=\"1.0\"><records>" + ciRecord("cmdbxml-odd").replace("Configuration Item", "No Such Type") + "</records></API>");
		// The HTTP status stays 200; the failure shows in failed="1" and the record's status code
		// 3016.
		assertTrue(res, res.startsWith("200 ") && res.contains("failed=\"1\"") && res.contains("<statuscode>3016</statuscode>") && res.contains("<error>Unknown</error>"));
		assertEquals(null, value("SELECT CIID FROM CI WHERE CINAME = 'cmdbxml-odd'"));

		res = ciApi("read", ciRequest(null, "cmdbxml-one"));
		// An IS read on one name must return only that CI, with its type among the values.
		assertTrue(res, res.startsWith("200 ") && res.contains("<value>cmdbxml-one</value>") && !res.contains("cmdbxml-two") && res.contains("totalRecords=\"1\"") && res.contains("<value>Configuration Item</value>"));
		// With CONTAINS, the fragment "xml-tw" matches only cmdbxml-two.
		res = ciApi("read", ciRequest(null, "xml-tw").replace("\"IS\"", "\"CONTAINS\""));
		assertTrue(res, res.startsWith("200 ") && res.contains("<value>cmdbxml-two</value>") && !res.contains("cmdbxml-one"));
		// a lookup criterion is on the referred row's name: the CIs of that product
		update("UPDATE CI SET COMPONENTID = ? WHERE CINAME = 'cmdbxml-two'", update("INSERT INTO ComponentDefinition (COMPONENTNAME) VALUES ('cmdbxml-product')"));
		// Swapping "CI Name" for "product" makes the criterion compare the referred product's
		// name.
		res = ciApi("read", ciRequest(null, "cmdbxml-product").replace("CI Name", "product"));
		assertTrue(res, res.startsWith("200 ") && res.contains("<value>cmdbxml-two</value>") && res.contains("totalRecords=\"1\""));
		// A v3 search on a subfield the product has not got is refused with a 400 and code 4001
		// naming search_criteria.
		res = api("GET", "/api/v3/cis", "{\"list_info\":{\"search_criteria\":{\"field\":\"product.nosuch\",\"condition\":\"is\",\"value\":\"x\"}}}");
		assertTrue(res, res.startsWith("400 ") && res.contains("\"status_code\":4001") && res.contains("\"field\":\"search_criteria\""));
		// The criteria select the CI by its old name; the record sets the new one.
		res = ciApi("update", ciRequest("<record><parameter><name>Name</name><value>cmdbxml-2b</value></parameter></record>", "cmdbxml-two"));
		assertTrue(res, res.startsWith("200 ") && res.contains("updated=\"1\""));
		assertEquals("cmdbxml-2b", value("SELECT CINAME FROM CI WHERE CINAME LIKE 'cmdbxml-2%'"));
		// one record for two CIs updates both
		res = ciApi("update", ciRequest("<record><parameter><name>Name</name><value>cmdbxml-both</value></parameter></record>", "cmdbxml-one", "cmdbxml-2b"));
		assertTrue(res, res.startsWith("200 ") && res.contains("updated=\"2\""));
		// a failed update (no name) of a type without additional fields gets the CI's own error
		res = ciApi("update", ciRequest("<record><parameter><name>Name</name><value></value></parameter></record>", "cmdbxml-both"));
		// Only the status code and message are checked, not the HTTP status.
		assertTrue(res, res.contains("<statuscode>3024</statuscode>") && res.contains("<message>Invalid</message>"));
		res = ciApi("getCount", null);
		// The count covers every CI in the shared database, so it is compared with a live COUNT(*)
		// rather than a constant.
		assertTrue(res, res.contains("value=\"" + value("SELECT COUNT(*) FROM CI") + "\""));

		res = ciApi("delete", ciRequest(null, "cmdbxml-both"));
		assertTrue(res, res.startsWith("200 ") && res.contains("deleted=\"2\""));
		assertEquals("0", value("SELECT COUNT(*) FROM CI WHERE CINAME LIKE 'cmdbxml-%'"));
		// a read of a CI that is not there gets the executor's own error
		res = ciApi("read", ciRequest(null, "cmdbxml-one"));
		// Once the CIs are deleted, the read must fail with a 400 and the no-rows message.
		assertTrue(res, res.startsWith("400 ") && res.contains("No rows found for the specified criteria"));
	}

	/**
	 * The All Assets type reads assets of every kind. A CI type matching the Workstation product
	 * type, with a sync rule into it, adds, reads, updates and deletes through both the asset and
	 * its CI.
	 */
	@Test
	public void xmlApiReadsAllAssetsAndAddsThroughAnAssetBackedCIType() throws Exception
	{
		ServiceDeskServer.newSession();
		ServiceDeskServer.signIn("administrator", "administrator");
		String[] warranty = new String[2];
		for(int i = 0; i < 2; i++)
		{
			// The two workstations get warranty expiries 86400000 ms, one day, apart.
			String res = api("POST", "/api/v3/asset_workstations", "{\"asset_workstation\":{\"name\":\"cmdbxml-ws-" + i + "\",\"warranty_expiry\":{\"value\":\"" + (1893456000000L + i * 86400000L) + "\"}}}");
			// substring(4) drops the status code and space. The display value is kept because the
			// XML read returns dates in that form.
			warranty[i] = new JSONObject(res.substring(4)).getJSONObject("asset_workstation").getJSONObject("warranty_expiry").getString("display_value");
		}
		String res = ciApi("read", "<API version=\"1.0\"><citype><name>All Assets</name><criterias><criteria><parameter><name compOperator=\"IS\">CI Name</name><value>cmdbxml-ws-0</value><value>cmdbxml-ws-1</value></parameter></criteria></criterias></citype></API>");
		// Splitting on "<record>" gives one more piece than there are records, so a length of 3
		// means two records.
		assertTrue(res, res.startsWith("200 ") && res.contains("<name content=\"warranty_expiry\" type=\"date\"/>") && res.split("<record>").length == 3);
		assertTrue(res, res.contains("<value>" + warranty[0] + "</value>") && res.contains("<value>" + warranty[1] + "</value>"));
		// a value for each column named, the product type by its name
		assertEquals(res, res.split("<name content=").length, res.substring(res.indexOf("<record>"), res.indexOf("</record>")).split("<value>").length);
		assertTrue(res, res.contains("<value>Workstation</value>"));
		// a product type criterion (by the type's name): just the assets of that type
		res = api("POST", "/api/v3/products", "{\"product\":{\"name\":\"cmdbxml-pc-product\",\"all_product_type\":{\"name\":\"asset_computer\"}}}");
		// The id is read from the response body after the status prefix.
		long product = new JSONObject(res.substring(4)).getJSONObject("product").getLong("id");
		assertTrue(api("POST", "/api/v3/asset_computers", "{\"asset_computer\":{\"name\":\"cmdbxml-pc\",\"product\":{\"id\":" + product + "}}}").startsWith("201 "));
		// A CI Type criterion of Computer must return the computer and its product, and no
		// workstation.
		res = ciApi("read", "<API version=\"1.0\"><citype><name>All Assets</name><criterias><criteria><parameter><name compOperator=\"IS\">CI Type</name><value>Computer</value></parameter></criteria></criterias></citype></API>");
		assertTrue(res, res.startsWith("200 ") && res.contains("<value>Computer</value>") && res.contains("<value>cmdbxml-pc-product</value>") && !res.contains("<value>Workstation</value>"));

		// a CI type named as the Workstation product type, and a rule copying workstations into it: the add makes the workstation and fills in the CI the rule linked to it
		res = api("POST", "/api/v3/modules", "{\"module\":{\"name\":\"ci\",\"display_name\":\"Workstation\",\"api_plural_name\":\"cis\",\"category\":" + value("SELECT CATEGORY_ID FROM EntityCategories WHERE NAME = 'cmdb'") + "}}");
		long type = new JSONObject(res.substring(4)).getJSONObject("module").getLong("id");
		// The rule copies the name of each workstation into the new type, which links each new
		// workstation to a CI.
		res = api("POST", "/api/v3/ci_sync_rules", "{\"ci_sync_rule\":{\"is_enabled\":true,\"condition\":[],\"source_module\":{\"id\":" + moduleId("asset_asset") + "},\"sub_module\":{\"id\":" + moduleId("asset_workstation")
			+ "},\"destination_module\":{\"id\":" + type + "},\"field_mapping\":[{\"source_field\":{\"name\":\"name\"},\"destination_field\":{\"name\":\"name\"}}]}}");
		// The rule and the type are removed in the finally block, even when an assertion fails.
		long rule = new JSONObject(res.substring(4)).getJSONObject("ci_sync_rule").getLong("id");
		try
		{
			// the product named is added for the type once, and found by the next add
			for(int i = 0; i < 2; i++)
			{
				// Each record targets the Workstation type and names the same product, which the
				// first add has to create.
				String record = ciRecord("xmlasset-" + i).replace("Configuration Item", "Workstation").replace("</record>", "<parameter><name>Product name</name><value>cmdbxml-new-product</value></parameter></record>");
				res = ciApi("add", "<API version=\"1.0\"><records>" + record + "</records></API>");
				// Finds the CI of the new type whose association points at a resource of the same
				// name. This proves the rule made and linked the CI.
				String ci = value("SELECT a.INSTANCE_ID FROM EntityInstanceAssociation a JOIN Resources r ON r.RESOURCEID = a.ASSOCIATED_INSTANCE_ID JOIN CI c ON c.CIID = a.INSTANCE_ID AND c.ENTITY_ID = a.ENTITY_ID WHERE r.RESOURCENAME = ? AND c.CINAME = ? AND a.ENTITY_ID = ?", "xmlasset-" + i, "xmlasset-" + i, type);
				assertTrue(res, ci != null && res.contains("success=\"1\"") && res.contains("<ci id=\"" + ci + "\">xmlasset-" + i + "</ci>"));
				// The count is 1 after both adds, so the second add reused the product made by the
				// first.
				assertEquals("1", value("SELECT COUNT(*) FROM ComponentDefinition WHERE COMPONENTNAME = 'cmdbxml-new-product' AND COMPONENTTYPEID = ?", moduleId("asset_workstation")));
			}
			// CI Name is the asset's name on this type and on All Assets: a read, update and delete reach the one record, an unknown name none
			String byName = "<API version=\"1.0\"><citype><name>Workstation</name><criterias><criteria><parameter><name compOperator=\"IS\">CI Name</name><value>xmlasset-0</value></parameter></criteria></criterias></citype>";
			res = ciApi("read", byName + "</API>");
			assertTrue(res, res.startsWith("200 ") && res.contains("totalRecords=\"1\"") && res.contains("<value>xmlasset-0</value>") && !res.contains("xmlasset-1"));
			res = ciApi("read", byName.replace("Workstation", "All Assets").replace("xmlasset-0", "xmlasset-1") + "</API>");
			// Through All Assets, the name also reaches exactly one record, as the split length of
			// 2 shows.
			assertTrue(res, res.startsWith("200 ") && res.split("<record>").length == 2 && res.contains("<value>xmlasset-1</value>"));
			res = ciApi("read", byName.replace("xmlasset-0", "xmlasset-none") + "</API>");
			assertTrue(res, res.startsWith("400 ") && res.contains("No rows found for the specified criteria"));
			res = ciApi("update", byName + "<records><record><parameter><name>Name</name><value>xmlasset-0b</value></parameter></record></records></API>");
			// The update answer names the CI under its new name.
			assertTrue(res, res.startsWith("200 ") && res.contains("updated=\"1\"") && res.contains(">xmlasset-0b</ci>"));
			// Both the resource and its linked CI carry the new name.
			assertEquals("xmlasset-0b xmlasset-0b", value("SELECT CONCAT(r.RESOURCENAME, ' ', c.CINAME) FROM Resources r JOIN EntityInstanceAssociation a ON a.ASSOCIATED_INSTANCE_ID = r.RESOURCEID JOIN CI c ON c.CIID = a.INSTANCE_ID WHERE a.ENTITY_ID = ? AND r.RESOURCENAME LIKE 'xmlasset-0%'", type));
			res = ciApi("delete", byName.replace("xmlasset-0", "xmlasset-0b") + "</API>");
			assertTrue(res, res.startsWith("200 ") && res.contains("deleted=\"1\""));
			// Only the second asset remains after the delete.
			assertEquals("xmlasset-1", value("SELECT GROUP_CONCAT(RESOURCENAME) FROM Resources WHERE RESOURCENAME LIKE 'xmlasset-%'"));
			// the CI of this type shows its asset, so a CI field (Name) as criterion reaches the asset too: an update and delete change or remove both
			res = api("GET", "/api/v3/cis/" + value("SELECT CIID FROM CI WHERE CINAME = 'xmlasset-1'"), null);
			assertTrue(res, res.contains("\"linked_instance\":{\"id\":" + value("SELECT RESOURCEID FROM Resources WHERE RESOURCENAME = 'xmlasset-1'") + "}"));
			// The criterion becomes the CI's own Name field, aimed at the second asset.
			String byCIField = byName.replace("CI Name", "Name").replace("xmlasset-0", "xmlasset-1");
			res = ciApi("update", byCIField + "<records><record><parameter><name>Name</name><value>xmlasset-1b</value></parameter></record></records></API>");
			assertTrue(res, res.startsWith("200 ") && res.contains("updated=\"1\""));
			assertEquals("xmlasset-1b xmlasset-1b", value("SELECT CONCAT(r.RESOURCENAME, ' ', c.CINAME) FROM Resources r JOIN EntityInstanceAssociation a ON a.ASSOCIATED_INSTANCE_ID = r.RESOURCEID JOIN CI c ON c.CIID = a.INSTANCE_ID WHERE a.ENTITY_ID = ? AND r.RESOURCENAME LIKE 'xmlasset-%'", type));
			res = ciApi("delete", byCIField.replace("xmlasset-1", "xmlasset-1b") + "</API>");
			assertTrue(res, res.startsWith("200 ") && res.contains("deleted=\"1\""));
			// Both the asset and its CI are gone, so each count is 0.
			assertEquals("0 0", value("SELECT CONCAT((SELECT COUNT(*) FROM Resources WHERE RESOURCENAME LIKE 'xmlasset-%'), ' ', (SELECT COUNT(*) FROM CI WHERE CINAME LIKE 'xmlasset-%'))"));
		}
		finally
		{
			// The rule is deleted before its destination module.
			assertTrue(api("DELETE", "/api/v3/ci_sync_rules/" + rule, null).startsWith("200 "));
			assertTrue(api("DELETE", "/api/v3/modules/" + type, null).startsWith("200 "));
		}
	}

	@Test
	public void aCIWhoseTypeChangeFailsKeepsItsType() throws Exception
	{
		// No servlet or v3 entity calls the CI type change, so it is called directly in the running program.
		ServiceDeskServer.newSession();
		ServiceDeskServer.signIn("administrator", "administrator");
		assertTrue(api("POST", "/api/v3/cis", "{\"ci\":{\"name\":\"cmdbtest-move\"}}").startsWith("201 "));
		long ciid = Long.parseLong(value("SELECT CIID FROM CI WHERE CINAME = 'cmdbtest-move'"));
		long admin = Long.parseLong(value("SELECT USER_ID FROM AaaLogin WHERE NAME = 'administrator'"));
		// a type id that names no type: the history step of the move fails after the type was changed
		InputData input = new InputData(new JSONObject("{\"ci_type\":{\"id\":987654321}}"), Entity.getByName("ci"), ciid);
		// The request is an UPDATE made as the administrator.
		APIRequest request = APIRequest.getInstance(input, null, false, EntityOperation.UPDATE, false, admin);
		CMDBApiUtil.getInstance().modifyCIType(request);
		// The first message of the request must report FAILED.
		assertEquals(MessageType.FAILED, request.er.getMessages().get(0).getFinalStatus());
		// The CI's ENTITY_ID is still the CI module, so the type change made before the failing
		// history step did not stay.
		assertEquals(String.valueOf(moduleId("ci")), value("SELECT ENTITY_ID FROM CI WHERE CIID = ?", ciid));
	}
}
