/*
 * Drives the /api/v3 framework end to end as a signed-in user. Each test sends JSON or multipart
 * requests through the ServiceDeskServer helpers and checks the status at the start of the reply
 * text. Where the reply cannot show a result, the test reads the tables behind it with SQL. Every
 * record a test makes carries a v3f prefix, and list searches filter on that prefix so rows made
 * elsewhere do not change the counts. The tests cover partial edits, validators that read stored
 * or parent records, free and CI-bound uploads, paging, collection fields, child paths, asset
 * lists, service action searches and records of a custom module made at run time. A reply is a
 * three-digit status, a space and the JSON body, which is why bodies are parsed from substring(4).
 */
package com.calvodex.servicedesk;

import static com.calvodex.servicedesk.ServiceDeskServer.api;
import static com.calvodex.servicedesk.ServiceDeskServer.first;
import static com.calvodex.servicedesk.ServiceDeskServer.id;
import static com.calvodex.servicedesk.ServiceDeskServer.moduleId;
import static com.calvodex.servicedesk.ServiceDeskServer.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

/** What the /api/v3 framework hands the handlers and validators: edits, child paths, uploads, searches and custom modules' records. */
public class V3FrameworkTest extends SignedInTest
{
	/**
	 * A PUT that names only some fields merges them into the stored record: the user's email_id
	 * survives a name-only edit, and the sync rule keeps the modules it was created with. The last
	 * edit maps two fields onto one destination, so the duplicate check sees the whole list sent
	 * and refuses it with 400.
	 */
	@Test
	public void anEditKeepsWhatItDoesNotName() throws Exception
	{
		// The user is made with both name and email_id so that the later name-only edit has a
		// field to leave alone.
		long user = id(api("POST", "/api/v3/users", "{\"user\":{\"name\":\"v3f Ann\",\"email_id\":\"ann@v3f.example\"}}"), "user");
		String res = api("PUT", "/api/v3/users/" + user, "{\"user\":{\"name\":\"v3f Anna\"}}");
		assertTrue(res, res.startsWith("200 ") && res.contains("\"email_id\":\"ann@v3f.example\""));
		// The rule is created with no field_mapping, so the first edit below is the one that adds
		// the mappings.
		long rule = id(api("POST", "/api/v3/sync_rules", "{\"sync_rule\":{\"source_module\":{\"id\":" + moduleId("user") + "},\"destination_module\":{\"id\":" + moduleId("department") + "}}}"), "sync_rule");
		// mappings without ids, and the modules the validator reads stay as stored
		res = api("PUT", "/api/v3/sync_rules/" + rule, "{\"sync_rule\":{\"field_mapping\":[{\"source_field\":\"name\",\"destination_field\":\"name\"}]}}");
		// source_module appears by name although the PUT body sends none, so the reply is built
		// from the stored rule merged with the edit.
		assertTrue(res, res.startsWith("200 ") && res.contains("\"destination_field\":\"name\"") && res.contains("\"source_module\":{\"name\":\"user\""));
		// Both mappings write to destination "name", one from "name" and one from "email_id",
		// which is the duplicate the validator refuses.
		res = api("PUT", "/api/v3/sync_rules/" + rule, "{\"sync_rule\":{\"field_mapping\":[{\"source_field\":\"name\",\"destination_field\":\"name\"},{\"source_field\":\"email_id\",\"destination_field\":\"name\"}]}}");
		assertTrue(res, res.startsWith("400 ") && res.contains("sync.duplicate.destination.field.error"));
	}

	/**
	 * Checks the order inside the sync rule validator. A missing source_module fails the mandatory
	 * check with 4012 before any lookup, and a module name that matches no module fails with 4001.
	 * A known name is resolved, so the reply carries the module's id as well. The
	 * field_relationship child path then validates against the rule in its URL, and an unknown
	 * parent id is refused on field "id".
	 */
	@Test
	public void syncRuleModulesGoByNameAfterTheMandatoryCheckAndItsChildPathRunsUnderIt() throws Exception
	{
		String res = api("POST", "/api/v3/sync_rules", "{\"sync_rule\":{\"destination_module\":{\"name\":\"department\"}}}");
		// Only destination_module is sent, so the 4012 error names source_module.
		assertTrue(res, res.startsWith("400 ") && res.contains("\"status_code\":4012") && res.contains("\"field\":\"source_module\""));
		res = api("POST", "/api/v3/sync_rules", "{\"sync_rule\":{\"source_module\":{\"name\":\"v3f_none\"},\"destination_module\":{\"name\":\"department\"}}}");
		assertTrue(res, res.startsWith("400 ") && res.contains("\"status_code\":4001") && res.contains("\"field\":\"source_module\""));
		res = api("POST", "/api/v3/sync_rules", "{\"sync_rule\":{\"source_module\":{\"name\":\"user\"},\"destination_module\":{\"name\":\"department\"},\"field_mapping\":[{\"source_field\":\"name\",\"destination_field\":\"name\"}]}}");
		// The request gave the destination by name only; the reply adds an "id" equal to
		// moduleId("department"), so the name was looked up.
		assertTrue(res, res.startsWith("201 ") && res.contains("\"destination_module\":{\"name\":\"department\",\"id\":" + moduleId("department")));
		long rule = id(res, "sync_rule");
		// the relationship's validator reads the rule it is added under
		res = api("POST", "/api/v3/sync_rules/" + rule + "/field_relationship", "{\"field_relationship\":{\"source_field\":\"v3f_no_such_field\"}}");
		assertTrue(res, res.startsWith("400 ") && res.contains("\"field\":\"source_field\"") && res.contains("sdp.cmdb.datasync.sourcefield.error"));
		// A parent rule id the test never made is refused with 400 on field "id", not with a
		// not-found status, even though source_field "name" is one the earlier mapping accepted.
		res = api("POST", "/api/v3/sync_rules/987654/field_relationship", "{\"field_relationship\":{\"source_field\":\"name\"}}");
		assertTrue(res, res.startsWith("400 ") && res.contains("\"field\":\"id\""));
	}

	/**
	 * Free uploads land in SDeskAttachment with no record. One is tied to a CI only by a PUT on
	 * the CI's attachments path, and another is uploaded straight under that path. Deletes through
	 * either path remove the attachment rows. The final CIAttachment count of 1 is the two links
	 * made (one and three) minus the one removed.
	 */
	@Test
	public void uploadedAttachmentsAreReadTiedToACiAndDeleted() throws Exception
	{
		// Two files go under the same part name "file" in one request, and new String[0][] sends
		// no other form fields.
		String res = ServiceDeskServer.multipart("/api/v3/attachments", new String[0][], "file", "v3f-one.txt", "first file", "v3f-two.txt", "second");
		// attachmentsize 6 matches the second file's content "second", which is six bytes, whereas
		// "first file" is ten; so the reply lists the second upload with its own size.
		assertTrue(res, res.startsWith("201 ") && res.contains("\"name\":\"v3f-one.txt\"") && res.contains("\"attachmentsize\":6"));
		// The reply holds both uploads, so each id is read back from the table by its unique file
		// name.
		long one = first("SELECT ATTACHMENTID FROM SDeskAttachment WHERE ATTACHMENTNAME = ?", "v3f-one.txt");
		long two = first("SELECT ATTACHMENTID FROM SDeskAttachment WHERE ATTACHMENTNAME = ?", "v3f-two.txt");
		// call gives the raw download body after the status, here the first file's stored text
		// unchanged.
		assertEquals("200 first file", ServiceDeskServer.call("GET", "/api/v3/attachments/" + one + "/_download", null));
		// a free upload is tied to a record only through the record's path
		res = api("PUT", "/api/v3/attachments/" + one, "{\"attachment\":{}}");
		// The plain attachment path has no record to tie the upload to, so the edit is refused on
		// field "id".
		assertTrue(res, res.startsWith("400 ") && res.contains("\"field\":\"id\""));
		long ci = id(api("POST", "/api/v3/cis", "{\"ci\":{\"name\":\"v3f-server\"}}"), "ci");
		res = api("PUT", "/api/v3/cis/" + ci + "/attachments/" + one, "{\"attachment\":{}}");
		assertTrue(res, res.startsWith("200 "));
		// An upload made directly under the CI path is tied at once, with no PUT needed.
		assertTrue(ServiceDeskServer.multipart("/api/v3/cis/" + ci + "/attachments", new String[0][], "file", "v3f-three.txt", "third").startsWith("201 "));
		res = api("GET", "/api/v3/cis/" + ci + "/attachments", null);
		// v3f-two.txt was never tied, so the CI's list must leave it out.
		assertTrue(res, res.contains("v3f-one.txt") && res.contains("v3f-three.txt") && !res.contains("v3f-two.txt"));
		assertTrue(api("DELETE", "/api/v3/attachments/" + two, null).startsWith("200 "));
		assertTrue(api("DELETE", "/api/v3/cis/" + ci + "/attachments/" + one, null).startsWith("200 "));
		// Both deleted ids are gone from SDeskAttachment entirely, not merely flagged, while the
		// CI keeps its link to v3f-three.txt.
		assertEquals(0, first("SELECT COUNT(*) FROM SDeskAttachment WHERE ATTACHMENTID IN (?, ?)", one, two));
		assertEquals(1, first("SELECT COUNT(*) FROM CIAttachment WHERE CIID = ?", ci));
	}

	/**
	 * Fifteen users, v3fpage 10 to v3fpage 24, are read ten at a time sorted by name. The first
	 * page holds rows 1 to 10 and says more rows follow. start_index counts from 1, so 11 starts
	 * the second page at the eleventh name, "v3fpage 20", which holds the 5 left with
	 * has_more_rows false.
	 */
	@Test
	public void aListIsReadPageByPage() throws Exception
	{
		// Starting at 10 keeps every suffix two digits, so the text sort on name matches number
		// order; from 0, "v3fpage 2" would sort after "v3fpage 19".
		for(int i = 10; i < 25; i++)
		{
			// Only the list reads below are checked, not these creates.
			api("POST", "/api/v3/users", "{\"user\":{\"name\":\"v3fpage " + i + "\"}}");
		}
		String search = "\"search_criteria\":{\"field\":\"name\",\"condition\":\"starts with\",\"value\":\"v3fpage\"},\"sort_field\":\"name\"";
		// The list parameters travel as a JSON body on the GET; leaving out start_index gives the
		// first page.
		JSONObject first = new JSONObject(api("GET", "/api/v3/users", "{\"list_info\":{\"row_count\":10," + search + "}}").substring(4));
		JSONObject second = new JSONObject(api("GET", "/api/v3/users", "{\"list_info\":{\"row_count\":10,\"start_index\":11," + search + "}}").substring(4));
		assertEquals(10, first.getJSONArray("users").length());
		assertEquals("v3fpage 10", first.getJSONArray("users").getJSONObject(0).getString("name"));
		assertTrue(first.toString(), first.getJSONObject("list_info").getBoolean("has_more_rows"));
		assertEquals(5, second.getJSONArray("users").length());
		assertEquals("v3fpage 20", second.getJSONArray("users").getJSONObject(0).getString("name"));
		assertTrue(second.toString(), !second.getJSONObject("list_info").getBoolean("has_more_rows"));
	}

	/**
	 * Attachments are set through the CI's own "attachments" field. Listing them ties each row
	 * (IS_ENTITY_ASSOCIATED TRUE), and leaving one out of a later edit marks it deleted while its
	 * row stays. Deleting the CI marks the rest deleted and drops its CIAttachment links.
	 */
	@Test
	public void aCisAttachmentsAreSetListedRemovedAndGoWithTheCi() throws Exception
	{
		// The input_data form field declares the uploads for module "ci", which the later CI edit
		// accepts as attachments.
		ServiceDeskServer.multipart("/api/v3/attachments", new String[][]{{"input_data", "{\"attachment\":{\"module\":\"ci\"}}"}}, "file", "v3f-four.txt", "four", "v3f-five.txt", "five");
		long four = first("SELECT ATTACHMENTID FROM SDeskAttachment WHERE ATTACHMENTNAME = ?", "v3f-four.txt");
		long five = first("SELECT ATTACHMENTID FROM SDeskAttachment WHERE ATTACHMENTNAME = ?", "v3f-five.txt");
		long ci = id(api("POST", "/api/v3/cis", "{\"ci\":{\"name\":\"v3f-router\"}}"), "ci");
		String res = api("PUT", "/api/v3/cis/" + ci, "{\"ci\":{\"attachments\":[{\"id\":" + four + "},{\"id\":" + five + "}]}}");
		assertTrue(res, res.startsWith("200 ") && res.contains("v3f-five.txt"));
		// Joining the two flags with || and a space reads both in one value; "TRUE FALSE" means
		// tied and not deleted.
		assertEquals("TRUE FALSE", ServiceDeskServer.value("SELECT IS_ENTITY_ASSOCIATED || ' ' || ISDELETED FROM SDeskAttachment WHERE ATTACHMENTID = ?", four));
		res = api("GET", "/api/v3/cis", "{\"list_info\":{\"search_criteria\":{\"field\":\"name\",\"condition\":\"is\",\"value\":\"v3f-router\"}}}");
		// The name search on the list returns each CI with its attachments array, here holding
		// both files.
		assertEquals(res, 2, new JSONObject(res.substring(4)).getJSONArray("cis").getJSONObject(0).getJSONArray("attachments").length());
		res = api("PUT", "/api/v3/cis/" + ci, "{\"ci\":{\"attachments\":[{\"id\":" + five + "}]}}");
		assertTrue(res, res.startsWith("200 ") && !res.contains("v3f-four.txt"));
		// Dropping four from the list sets ISDELETED rather than removing the row, unlike the path
		// deletes in the upload test, which leave no row.
		assertEquals("TRUE", ServiceDeskServer.value("SELECT ISDELETED FROM SDeskAttachment WHERE ATTACHMENTID = ?", four));
		assertTrue(api("DELETE", "/api/v3/cis/" + ci, null).startsWith("200 "));
		// Deleting the CI does the same to the attachment that was still listed.
		assertEquals("TRUE", ServiceDeskServer.value("SELECT ISDELETED FROM SDeskAttachment WHERE ATTACHMENTID = ?", five));
		assertEquals(0, first("SELECT COUNT(*) FROM CIAttachment WHERE CIID = ?", ci));
	}

	@Test
	public void collectionValuesAndChildPathsAreCheckedAndAnEditStoresACollection() throws Exception
	{
		// v3f-six.txt is uploaded for module ci and then tied to v3f-switch when that CI is
		// created.
		ServiceDeskServer.multipart("/api/v3/attachments", new String[][]{{"input_data", "{\"attachment\":{\"module\":\"ci\"}}"}}, "file", "v3f-six.txt", "six");
		long six = first("SELECT ATTACHMENTID FROM SDeskAttachment WHERE ATTACHMENTNAME = ?", "v3f-six.txt");
		assertTrue(api("POST", "/api/v3/cis", "{\"ci\":{\"name\":\"v3f-switch\",\"attachments\":[{\"id\":" + six + "}]}}").startsWith("201 "));
		long hub = id(api("POST", "/api/v3/cis", "{\"ci\":{\"name\":\"v3f-hub\"}}"), "ci");
		// an unknown attachment and another CI's are refused
		for(long attachment : new long[]{987654, six})
		{
			// 987654 is an id the test never made, and six already belongs to v3f-switch; both
			// fail with 4001 on field "attachments".
			String res = api("PUT", "/api/v3/cis/" + hub, "{\"ci\":{\"attachments\":[{\"id\":" + attachment + "}]}}");
			assertTrue(res, res.startsWith("400 ") && res.contains("\"status_code\":4001") && res.contains("\"field\":\"attachments\""));
		}
		// A refused edit leaves no link behind on the hub.
		assertEquals(0, first("SELECT COUNT(*) FROM CIAttachment WHERE CIID = ?", hub));
		// a child row is reached only under its own parent
		long ws = id(api("POST", "/api/v3/asset_workstations", "{\"asset_workstation\":{\"name\":\"v3f-ws-1\",\"softwares\":[{\"software\":{\"name\":\"v3f editor\"}}]}}"), "asset_workstation");
		long other = id(api("POST", "/api/v3/asset_workstations", "{\"asset_workstation\":{\"name\":\"v3f-ws-2\"}}"), "asset_workstation");
		// The workstation's one software row was made from the softwares array sent with the
		// create.
		long installation = first("SELECT SOFTWAREINFOID FROM SoftwareInfo WHERE WORKSTATIONID = ?", ws);
		// The installation exists but belongs to ws, so deleting it under other is refused with
		// 4001 and the row stays.
		String res = api("DELETE", "/api/v3/asset_workstations/" + other + "/softwares/" + installation, null);
		assertTrue(res, res.startsWith("400 ") && res.contains("\"status_code\":4001"));
		assertEquals(1, first("SELECT COUNT(*) FROM SoftwareInfo WHERE SOFTWAREINFOID = ?", installation));
		// an edit stores the collection's rows as the add does: the given ones stay or are added, the others go
		res = api("PUT", "/api/v3/asset_workstations/" + ws, "{\"asset_workstation\":{\"softwares\":[{\"software\":{\"name\":\"v3f viewer\"}}]}}");
		assertTrue(res, res.startsWith("200 "));
		res = api("GET", "/api/v3/asset_workstations/" + ws + "/softwares", null);
		// "v3f editor" was left out of the edit's list, so it no longer appears under the
		// workstation.
		assertTrue(res, res.contains("\"name\":\"v3f viewer\"") && !res.contains("v3f editor"));
	}

	/**
	 * Lists nest by module. The workstation list holds only the workstation, the computer list
	 * holds both the computer and the workstation, and the asset list holds both as well, so each
	 * of those counts is 2.
	 */
	@Test
	public void anAssetEntitysListHoldsTheRecordsOfItsModuleAndItsChildModules() throws Exception
	{
		assertTrue(api("POST", "/api/v3/asset_computers", "{\"asset_computer\":{\"name\":\"v3f-list-pc\"}}").startsWith("201 "));
		assertTrue(api("POST", "/api/v3/asset_workstations", "{\"asset_workstation\":{\"name\":\"v3f-list-ws\"}}").startsWith("201 "));
		// Both names start with v3f-list, so the search keeps each count to these two records.
		String search = "{\"list_info\":{\"search_criteria\":{\"field\":\"name\",\"condition\":\"starts with\",\"value\":\"v3f-list\"}}}";
		String res = api("GET", "/api/v3/asset_workstations", search);
		assertTrue(res, res.contains("\"name\":\"v3f-list-ws\"") && !res.contains("v3f-list-pc"));
		for(String list : new String[]{"asset_computers", "asset_assets"})
		{
			res = api("GET", "/api/v3/" + list, search);
			assertEquals(res, 2, new JSONObject(res.substring(4)).getJSONArray(list).length());
		}
	}

	/**
	 * Two actions are inserted with SQL, one with MODULE 'asset' and one with no module. The
	 * search by the first one's id must return exactly that row, by its name.
	 */
	@Test
	public void aServiceActionSearchHoldsWithinTheHandlersModules() throws Exception
	{
		// The value update returns for this insert is used as the action's id in the search.
		long a = update("INSERT INTO ServiceAction (ACTIONNAME, MODULE) VALUES (?, 'asset')", "v3f asset hook");
		update("INSERT INTO ServiceAction (ACTIONNAME) VALUES (?)", "v3f hook");
		String res = api("GET", "/api/v3/app_service_actions", "{\"list_info\":{\"search_criteria\":{\"field\":\"id\",\"condition\":\"is\",\"value\":" + a + "}}}");
		assertEquals(res, 1, new JSONObject(res.substring(4)).getJSONArray("app_service_actions").length());
		assertTrue(res, res.contains("\"name\":\"v3f asset hook\""));
	}

	/**
	 * A custom module with api_plural_name v3f_kits opens /api/v3/v3f_kits. Records are added with
	 * empty bodies and stamped created_by and updated_by with the administrator, and edits show in
	 * _history. Deleting the module closes the path with 404.
	 */
	@Test
	public void aCustomModulesRecordsAreAddedListedEditedAndDeleted() throws Exception
	{
		long module = id(api("POST", "/api/v3/custom_modules", "{\"custom_module\":{\"name\":\"v3f_kit\",\"display_name\":\"Kits\",\"api_plural_name\":\"v3f_kits\",\"entity_type\":\"web_tab\"}}"), "custom_module");
		long kit = id(api("POST", "/api/v3/v3f_kits", "{\"v3f_kit\":{}}"), "v3f_kit");
		String res = api("POST", "/api/v3/v3f_kits", "{\"v3f_kit\":{}}");
		assertTrue(res, res.startsWith("201 ") && res.contains("\"created_by\":{\"name\":\"administrator\""));
		res = api("GET", "/api/v3/v3f_kits", null);
		assertEquals(res, 2, new JSONObject(res.substring(4)).getJSONArray("v3f_kits").length());
		res = api("PUT", "/api/v3/v3f_kits/" + kit, "{\"v3f_kit\":{}}");
		assertTrue(res, res.startsWith("200 ") && res.contains("\"updated_by\":{\"name\":\"administrator\""));
		assertTrue(api("GET", "/api/v3/v3f_kits/" + kit + "/_history", null).contains("\"operation\":\"edit\""));
		assertTrue(api("DELETE", "/api/v3/v3f_kits/" + kit, null).startsWith("200 "));
		// Two kits were added and one deleted, so one row stays in V3fKit, the table holding the
		// module's records.
		assertEquals(1, first("SELECT COUNT(*) FROM V3fKit"));
		assertTrue(api("DELETE", "/api/v3/custom_modules/" + module, null).startsWith("200 "));
		// With the module deleted, its plural path is no longer routed.
		assertTrue(api("GET", "/api/v3/v3f_kits", null).startsWith("404 "));
	}
}
