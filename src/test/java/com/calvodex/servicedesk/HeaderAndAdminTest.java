/*
 * Tests the header AJAX actions for three kinds of visitor: the administrator, a login without a
 * role added once in class setup, and a session with nobody signed in. header opens a fresh
 * session, signs in, fetches GetHeaderDetails and parses the JSON after the four-character "200 "
 * prefix. names flattens a module list into one space-separated string, so the list and its order
 * can be compared in a single assertion. Some tests insert rows straight into the database and
 * read how the header actions react: a banner snooze preference, recent items and a service
 * request template.
 */
package com.calvodex.servicedesk;

import static com.calvodex.servicedesk.ServiceDeskServer.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** The page header (AJaxServlet GetHeaderDetails, GetTemplateSettings, GetRecentItems) and its banners. */
public class HeaderAndAdminTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		ServiceDeskServer.start();
		// headerplain has no role; it serves as the plain requester and as the owner of the recent
		// items.
		ServiceDeskServer.addLoginWithoutRole("headerplain", "headerplain1");
	}

	private static JSONObject header(String user, String password) throws Exception
	{
		ServiceDeskServer.newSession();
		ServiceDeskServer.signIn(user, password);
		String res = ServiceDeskServer.call("GET", "/servlet/AJaxServlet?action=GetHeaderDetails", null);
		assertTrue(res, res.startsWith("200 "));
		// substring(4) drops the status code and its space, leaving only the JSON body.
		return new JSONObject(res.substring(4));
	}

	private static String names(JSONArray items)
	{
		StringBuilder names = new StringBuilder();
		for(int i = 0; i < items.length(); i++)
		{
			names.append(items.getJSONObject(i).getString("name")).append(' ');
		}
		// trim drops the trailing space; an empty array gives "".
		return names.toString().trim();
	}

	@Test
	public void headerForTheAdministratorListsTheModulesOfTheFreeEdition() throws Exception
	{
		JSONObject header = header("administrator", "administrator");
		// The expected string fixes both the set of modules and their order.
		assertEquals("Requests ProblemModule ChangeModule Projects Assets CMDBModule Purchase Contracts Solutions Reports", names(header.getJSONObject("modules").getJSONArray("items")));
		assertEquals("administrator", header.getJSONObject("user_details").getString("LOGINNAME"));
		assertEquals("Technician", header.getJSONObject("user_details").getString("USERTYPE"));
		assertEquals("IT Services", header.getJSONObject("esm_details").getJSONObject("current_portal").getString("name"));
		// free edition: the licence-enabled module keys, and no billing keys (SCP licences only)
		JSONObject licensed = header.getJSONObject("license_modules");
		// getBoolean throws when a key is missing, so Problem and CMDB must exist and be true,
		// while Billing must be absent altogether.
		assertTrue(licensed.toString(), licensed.getBoolean("Problem") && licensed.getBoolean("CMDB") && !licensed.has("Billing"));
		// the administrator's banners: CMDB migration reminder and the security banner of the free licence
		assertTrue(header.toString(), header.getJSONObject("cmdbPostMigration").has("isScheduleCompleted") && header.has("cmdbV1APIUsage"));
		// The first banner entry carries licence type "F" under the key spelled as the server
		// sends it.
		assertEquals("F", header.getJSONArray("security_banner").getJSONObject(0).getString("license_tpye"));
		String sub = ServiceDeskServer.call("GET", "/servlet/AJaxServlet?action=GetSubModuleDetails", null);
		// The sub-module answer is parsed the same way, after its "200 " prefix, and must flag
		// Contracts.
		assertTrue(sub, sub.startsWith("200 ") && new JSONObject(sub.substring(4)).getBoolean("Contracts"));
	}

	@Test
	public void headerForAUserWithoutRoleHasNoModuleTabsAndNoAdminBanners() throws Exception
	{
		JSONObject header = header("headerplain", "headerplain1");
		assertEquals(0, header.getJSONObject("modules").getJSONArray("items").length());
		assertEquals("Requester", header.getJSONObject("user_details").getString("USERTYPE"));
		// Neither CMDB banner key may appear for a requester.
		assertFalse(header.toString(), header.has("cmdbPostMigration") || header.has("cmdbV1APIUsage"));
		// isShowBanner comes as the string "false", not a JSON boolean, hence getString.
		assertEquals("false", header.getJSONArray("security_banner").getJSONObject(0).getString("isShowBanner"));
	}

	@Test
	public void headerWithNobodySignedInStopsAfterThePortal() throws Exception
	{
		ServiceDeskServer.newSession();
		String res = ServiceDeskServer.call("GET", "/servlet/AJaxServlet?action=GetHeaderDetails", null);
		JSONObject header = new JSONObject(res.substring(4));
		assertTrue(res, res.startsWith("200 ") && header.has("esm_details"));
		// Without a session user the header holds the portal details but no user or module part.
		assertFalse(res, header.has("user_details") || header.has("modules"));
	}

	@Test
	public void securityBannerNamesTheHelpdeskWithAWeakSettingUntilSnoozed() throws Exception
	{
		JSONObject security = header("administrator", "administrator").getJSONArray("security_banner").getJSONObject(0);
		assertEquals("true", security.getString("isShowBanner"));
		// approvals without login are allowed in the default helpdesk
		assertTrue(security.toString(), security.getBoolean("allowLoginUsersForApprovalAction"));
		// The instance list names the default helpdesk, IT Services, as the one allowing approvals
		// without login.
		assertEquals("IT Services", security.getString("allowLoginUsersForApprovalAction_instances"));
		assertEquals(60, security.getInt("inActiveSessionTimeoutDefaultValue"));
		// The preference holds JSON {"endtime": now + 86400000}, one day ahead, which the next
		// header must treat as an active snooze and hide the banner.
		update("INSERT INTO UserPersonalization (USER_ID, NAME, PERSONALIZATION) SELECT USER_ID, 'SECURITYBANNER_PREFERENCE', ? FROM AaaLogin WHERE NAME = 'administrator'", new JSONObject().put("endtime", System.currentTimeMillis() + 86400000L).toString());
		security = header("administrator", "administrator").getJSONArray("security_banner").getJSONObject(0);
		assertEquals("false", security.getString("isShowBanner"));
		// The snooze row is removed so later headers show the banner again.
		update("DELETE FROM UserPersonalization WHERE NAME = 'SECURITYBANNER_PREFERENCE'");
	}

	@Test
	public void recentItemsComeNewestFirstWithTheirNumber() throws Exception
	{
		// Each row gives module, detail id, title, URL, image and access time; the change has the
		// later ACCESSEDTIME (2000), so it must come first.
		Object[][] rows = {{"Request", 41L, "Header printer jam", "/WorkOrder.do?woID=41", "req.png", 1000L}, {"Change", 7L, "Header firewall", "/ui/changes?id=7", "chg.png", 2000L}};
		for(Object[] row : rows)
		{
			// The six row values fill the placeholders in order; USERID comes from headerplain's
			// login.
			update("INSERT INTO RecentItems (USERID, MODULE, DETAILID, TITLE, URL, IMAGE, ACCESSEDTIME) SELECT USER_ID, ?, ?, ?, ?, ?, ? FROM AaaLogin WHERE NAME = 'headerplain'", row);
		}
		ServiceDeskServer.newSession();
		ServiceDeskServer.signIn("headerplain", "headerplain1");
		String res = ServiceDeskServer.call("GET", "/servlet/AJaxServlet?action=GetRecentItems", null);
		JSONArray items = new JSONArray(res.substring(4));
		assertEquals(res, 2, items.length());
		// A change's title is prefixed with "#" and its DETAILID 7.
		assertEquals("#7 - Header firewall", items.getJSONObject(0).getString("title"));
		assertEquals("chg.png", items.getJSONObject(0).getString("image"));
		// The request item carries its plain title under "text".
		assertEquals("Header printer jam", items.getJSONObject(1).getString("text"));
		// images go out only for changes, CIs and users
		assertFalse(items.getJSONObject(1).has("image"));
		// the administrator sees none of another user's items
		ServiceDeskServer.newSession();
		ServiceDeskServer.signIn("administrator", "administrator");
		// Items belong to the user who owns them, so the administrator gets an empty array.
		assertEquals("200 []", ServiceDeskServer.call("GET", "/servlet/AJaxServlet?action=GetRecentItems", null));
	}

	@Test
	public void templateSettingsTellWhichRequestTemplatesExist() throws Exception
	{
		ServiceDeskServer.newSession();
		ServiceDeskServer.signIn("administrator", "administrator");
		// Only a service template is added, so service templates must show as available while
		// incident templates do not.
		update("INSERT INTO RequestTemplate_List (TEMPLATENAME, ISSERVICETEMPLATE) VALUES ('Header service template', TRUE)");
		String res = ServiceDeskServer.call("GET", "/servlet/AJaxServlet?action=GetTemplateSettings", null);
		JSONObject settings = new JSONObject(res.substring(4));
		assertTrue(res, settings.getBoolean("is_service_templates_available"));
		assertFalse(res, settings.getBoolean("is_incident_templates_available"));
		assertFalse(res, settings.getBoolean("not_redirect_to_new_request"));
	}
}
