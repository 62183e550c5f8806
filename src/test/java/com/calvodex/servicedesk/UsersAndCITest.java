/*
 * Tests drive the /api/v3 user, technician, orguser and CI endpoints through ServiceDeskServer's
 * calls, which answer with a three-digit status, a space and the JSON body. Each test then checks
 * the answer against rows read straight from the database with first and value. Some tests switch
 * identity mid-way: newSession drops the current sign-in, so each signIn that follows acts as a
 * new user. Records are created in each test with "UsersCI" names, so searches and listings can
 * pick out this class's own rows.
 */
package com.calvodex.servicedesk;

import static com.calvodex.servicedesk.ServiceDeskServer.api;
import static com.calvodex.servicedesk.ServiceDeskServer.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

/** Users, technicians and CIs through /api/v3 (UserBeanValidator, CIValidator), signed in as the administrator. */
public class UsersAndCITest extends SignedInTest
{
	/**
	 * Parses the JSON part of an answer by skipping the four-character status prefix, e.g. "201
	 * {...}" becomes "{...}".
	 */
	private static JSONObject body(String res)
	{
		return new JSONObject(res.substring(4));
	}

	/**
	 * A refusal must come back as HTTP 400 and carry both the given status_code and the name of
	 * the field that was refused.
	 */
	private static void assertRefused(String res, int code, String field)
	{
		assertTrue(res, res.startsWith("400 ") && res.contains("\"status_code\":" + code) && res.contains("\"field\":\"" + field + "\""));
	}

	@Test
	public void requesterIsAddedReadEditedAndDeleted() throws Exception
	{
		// The name carries leading, trailing and doubled spaces, and the read-back below expects
		// it trimmed to single spaces as "UsersCI Ann".
		String res = api("POST", "/api/v3/users", "{\"user\":{\"name\":\"  UsersCI   Ann \",\"email_id\":\"ann@usersci.example\"}}");
		assertTrue(res, res.startsWith("201 "));
		long id = body(res).getJSONObject("user").getLong("id");
		// Adding a user queues an "insert" entry for the User search module under the new user's
		// id.
		assertEquals("insert", ServiceDeskServer.value("SELECT q.OPERATION FROM SearchIndexQueue q JOIN SearchModule m ON m.MODULE_ID = q.MODULE_ID WHERE m.NAME = 'User' AND q.RECORD_ID = ?", id));
		res = api("GET", "/api/v3/users/" + id, null);
		JSONObject user = body(res).getJSONObject("user");
		assertEquals(res, "UsersCI Ann", user.getString("name"));
		assertEquals(res, "ann@usersci.example", user.getString("email_id"));
		res = api("PUT", "/api/v3/users/" + id, "{\"user\":{\"name\":\"UsersCI Bea\",\"email_id\":\"bea@usersci.example\"}}");
		assertTrue(res, res.startsWith("200 "));
		res = api("GET", "/api/v3/users/" + id, null);
		assertTrue(res, res.contains("\"name\":\"UsersCI Bea\"") && res.contains("bea@usersci.example"));
		// An integration key owned by the user is set up so that the delete below can be seen
		// turning its status to "deleted".
		update("INSERT INTO IntegrationKeyDefinition (NAME, OWNERID, STATUS) VALUES ('UsersCI key', ?, 'active')", id);
		res = api("DELETE", "/api/v3/users/" + id, null);
		assertTrue(res, res.startsWith("200 "));
		assertEquals("deleted", ServiceDeskServer.value("SELECT STATUS FROM IntegrationKeyDefinition WHERE NAME = 'UsersCI key'"));
		// Once deleted, the user's id is refused with 4001 on the id field.
		assertRefused(api("GET", "/api/v3/users/" + id, null), 4001, "id");
	}

	@Test
	public void requesterAddedWithLoginSignsInUntilDeleted() throws Exception
	{
		String res = api("POST", "/api/v3/users", "{\"user\":{\"name\":\"UsersCI Login\",\"email_id\":\"login@usersci.example\",\"login_name\":\"usersci.login\",\"password\":\"Secret-123\"}}");
		assertTrue(res, res.startsWith("201 "));
		long id = body(res).getJSONObject("user").getLong("id");
		// The login-bearing user is tied to a contact row found by its email, and that row's user
		// id must be the id the API returned.
		assertEquals(id, ServiceDeskServer.first("SELECT uc.USER_ID FROM AaaUserContactInfo uc JOIN AaaContactInfo c ON c.CONTACTINFO_ID = uc.CONTACTINFO_ID WHERE c.EMAILID = ?", "login@usersci.example"));
		assertEquals("ACTIVE", ServiceDeskServer.value("SELECT STATUS FROM SDUser WHERE USERID = ?", id));
		// A fresh session is needed so that the sign-in acts as the new user and not as the
		// administrator.
		ServiceDeskServer.newSession();
		res = ServiceDeskServer.signIn("usersci.login", "Secret-123");
		assertTrue(res, res.startsWith("200 "));
		// The stored password of the new login is expected to use PBKDF2WithHmacSHA256.
		assertEquals("PBKDF2WithHmacSHA256", ServiceDeskServer.value("SELECT p.ALGORITHM FROM AaaLogin l JOIN AaaAccount a ON a.LOGIN_ID = l.LOGIN_ID JOIN AaaAccPassword ap ON ap.ACCOUNT_ID = a.ACCOUNT_ID JOIN AaaPassword p ON p.PASSWORD_ID = ap.PASSWORD_ID WHERE l.USER_ID = ?", id));
		ServiceDeskServer.newSession();
		// Only the administrator renames the login, so the session is switched back before the
		// edit.
		ServiceDeskServer.signIn("administrator", "administrator");
		res = api("PUT", "/api/v3/users/" + id, "{\"user\":{\"login_name\":\"usersci.renamed\"}}");
		assertTrue(res, res.startsWith("200 ") && res.contains("\"login_name\":\"usersci.renamed\""));
		ServiceDeskServer.newSession();
		res = ServiceDeskServer.signIn("usersci.renamed", "Secret-123");
		assertTrue(res, res.startsWith("200 "));
		ServiceDeskServer.newSession();
		ServiceDeskServer.signIn("administrator", "administrator");
		assertTrue(api("DELETE", "/api/v3/users/" + id, null).startsWith("200 "));
		// After deletion no contact row with the user's email is expected; first answers -1 for
		// this lookup.
		assertEquals(-1, ServiceDeskServer.first("SELECT CONTACTINFO_ID FROM AaaContactInfo WHERE EMAILID = ?", "login@usersci.example"));
		ServiceDeskServer.newSession();
		res = ServiceDeskServer.signIn("usersci.renamed", "Secret-123");
		// The renamed login stops working once its user is deleted, and the sign-in is refused
		// with the generic message.
		assertTrue(res, !res.startsWith("200 ") && res.contains("Invalid username or password"));
	}

	@Test
	public void requesterEditsOwnPhoneAndMobileButNotReportingToOrLogin() throws Exception
	{
		// Both users are made while the administrator is signed in; the boss only serves as a
		// reporting_to target.
		long boss = body(api("POST", "/api/v3/users", "{\"user\":{\"name\":\"UsersCI Boss\"}}")).getJSONObject("user").getLong("id");
		long id = body(api("POST", "/api/v3/users", "{\"user\":{\"name\":\"UsersCI Self\",\"login_name\":\"usersci.self\",\"password\":\"Secret-123\"}}")).getJSONObject("user").getLong("id");
		ServiceDeskServer.newSession();
		assertTrue(ServiceDeskServer.signIn("usersci.self", "Secret-123").startsWith("200 "));
		// A requester signed in as themself may change their own phone and mobile.
		String res = api("PUT", "/api/v3/users/" + id, "{\"user\":{\"phone\":\"555-0101\",\"mobile\":\"555-0202\"}}");
		assertTrue(res, res.startsWith("200 "));
		res = api("GET", "/api/v3/users/" + id, null);
		assertTrue(res, res.contains("\"phone\":\"555-0101\"") && res.contains("\"mobile\":\"555-0202\""));
		// Setting one's own reporting_to is forbidden with 403 and status 4002, not refused as a
		// bad field.
		res = api("PUT", "/api/v3/users/" + id, "{\"user\":{\"reporting_to\":{\"id\":" + boss + "}}}");
		assertTrue(res, res.startsWith("403 ") && res.contains("\"status_code\":4002"));
		res = api("PUT", "/api/v3/users/" + id, "{\"user\":{\"login_name\":\"usersci.other\"}}");
		assertTrue(res, res.startsWith("403 ") && res.contains("\"field\":\"login_name\""));
	}

	/**
	 * The same id works on the users, technicians and orgusers endpoints, so one record is edited
	 * through all three.
	 */
	@Test
	public void emailEditOfATechnicianOrOrgUserKeepsPhoneAndMobile() throws Exception
	{
		long id = body(api("POST", "/api/v3/technicians", "{\"technician\":{\"name\":\"UsersCI Numbers\"}}")).getJSONObject("technician").getLong("id");
		// Phone and mobile are set through the users endpoint first, so the later email-only edits
		// can show they leave them untouched.
		assertTrue(api("PUT", "/api/v3/users/" + id, "{\"user\":{\"phone\":\"555-0303\",\"mobile\":\"555-0404\"}}").startsWith("200 "));
		assertTrue(api("PUT", "/api/v3/technicians/" + id, "{\"technician\":{\"email_id\":\"tech@usersci.example\"}}").startsWith("200 "));
		assertTrue(api("PUT", "/api/v3/orgusers/" + id, "{\"orguser\":{\"email_id\":\"org@usersci.example\"}}").startsWith("200 "));
		String res = api("GET", "/api/v3/users/" + id, null);
		assertTrue(res, res.contains("\"email_id\":\"org@usersci.example\"") && res.contains("\"phone\":\"555-0303\"") && res.contains("\"mobile\":\"555-0404\""));
		// Through the users endpoint an explicit null clears the phone, unlike the email-only
		// edits above that leave it alone.
		assertTrue(api("PUT", "/api/v3/users/" + id, "{\"user\":{\"email_id\":\"user@usersci.example\",\"phone\":null,\"mobile\":\"555-0505\"}}").startsWith("200 "));
		res = api("GET", "/api/v3/users/" + id, null);
		assertTrue(res, res.contains("\"email_id\":\"user@usersci.example\"") && res.contains("\"phone\":null") && res.contains("\"mobile\":\"555-0505\""));
	}

	@Test
	public void userAddRefusesBadEmailTakenLoginAndPasswordWithoutLogin() throws Exception
	{
		// A malformed email is refused with 4001.
		assertRefused(api("POST", "/api/v3/users", "{\"user\":{\"name\":\"UsersCI Bad\",\"email_id\":\"not-an-email\"}}"), 4001, "email_id");
		// The existing login is "administrator", yet "Administrator" is refused as taken with
		// 4008, so the check here treats the two spellings as one.
		assertRefused(api("POST", "/api/v3/users", "{\"user\":{\"name\":\"UsersCI Dup\",\"login_name\":\"Administrator\",\"password\":\"Secret-123\"}}"), 4008, "login_name");
		// A password without a login name is refused as a missing login_name (4012).
		assertRefused(api("POST", "/api/v3/users", "{\"user\":{\"name\":\"UsersCI NoLogin\",\"password\":\"Secret-123\"}}"), 4012, "login_name");
		// A user without a name is refused with 4012 on name.
		assertRefused(api("POST", "/api/v3/users", "{\"user\":{\"email_id\":\"noname@usersci.example\"}}"), 4012, "name");
	}

	@Test
	public void userEditRefusesBadEmail() throws Exception
	{
		long id = body(api("POST", "/api/v3/users", "{\"user\":{\"name\":\"UsersCI Edit\"}}")).getJSONObject("user").getLong("id");
		// The refused edit must leave the email as it was, null, since the user was added without
		// one.
		assertRefused(api("PUT", "/api/v3/users/" + id, "{\"user\":{\"email_id\":\"bad@\"}}"), 4001, "email_id");
		assertTrue(api("GET", "/api/v3/users/" + id, null).contains("\"email_id\":null"));
	}

	@Test
	public void technicianWithLoginIsRefusedForLackOfLicence() throws Exception
	{
		String res = api("POST", "/api/v3/technicians", "{\"technician\":{\"name\":\"UsersCI Tech\",\"login_name\":\"usersci.tech\",\"password\":\"Secret-123\"}}");
		// The refusal names "Technician add" rather than a JSON field, and status 7001 stands for
		// the licence limit.
		assertRefused(res, 7001, "Technician add");
		res = api("GET", "/api/v3/technicians", "{\"list_info\":{\"row_count\":100}}");
		// The refused technician must not have been stored at all.
		assertTrue(res, res.startsWith("200 ") && !res.contains("UsersCI Tech"));
	}

	@Test
	public void userEditGivesARequesterALoginButNoTechnicianBeyondTheLicence() throws Exception
	{
		long tech = body(api("POST", "/api/v3/technicians", "{\"technician\":{\"name\":\"UsersCI Staff Edit\"}}")).getJSONObject("technician").getLong("id");
		// Giving a login to an existing technician through the users endpoint is refused with 7001
		// on login_name, and the check after it expects no AaaLogin row for that name.
		assertRefused(api("PUT", "/api/v3/users/" + tech, "{\"user\":{\"login_name\":\"usersci.agent\",\"password\":\"Secret-123\"}}"), 7001, "login_name");
		assertEquals(-1, ServiceDeskServer.first("SELECT USER_ID FROM AaaLogin WHERE NAME = 'usersci.agent'"));
		long requester = body(api("POST", "/api/v3/users", "{\"user\":{\"name\":\"UsersCI Later Login\"}}")).getJSONObject("user").getLong("id");
		// The same edit on a plain requester succeeds, so the limit applies only to technicians.
		String res = api("PUT", "/api/v3/users/" + requester, "{\"user\":{\"login_name\":\"usersci.later\",\"password\":\"Secret-123\"}}");
		assertTrue(res, res.startsWith("200 ") && res.contains("\"login_name\":\"usersci.later\""));
	}

	@Test
	public void techniciansAreTechniciansToTheScreensEditedListedAloneAndDeleted() throws Exception
	{
		// The value update returns is used as the organisation's id, and the same id then becomes
		// a site.
		long site = update("INSERT INTO SDOrganization (NAME) VALUES ('UsersCI Site')");
		update("INSERT INTO SiteDefinition (SITEID) VALUES (?)", site);
		String res = api("POST", "/api/v3/technicians", "{\"technician\":{\"name\":\"UsersCI Agent One\",\"email_id\":\"one@usersci.example\",\"associated_sites\":[{\"id\":" + site + "}]}}");
		assertTrue(res, res.startsWith("201 ") && res.contains("\"associated_sites\":[{\"id\":" + site + "}]"));
		long one = body(res).getJSONObject("technician").getLong("id");
		long two = body(api("POST", "/api/v3/technicians", "{\"technician\":{\"name\":\"UsersCI Agent Two\"}}")).getJSONObject("technician").getLong("id");
		long requester = body(api("POST", "/api/v3/users", "{\"user\":{\"name\":\"UsersCI Agent Requester\"}}")).getJSONObject("user").getLong("id");
		String bySite = "action=filterTechnicianBySite&siteId=";
		res = ServiceDeskServer.call("POST", "/servlet/AJaxServlet", bySite + site);
		// Filtering by the site lists only technicians mapped to it: One is mapped, Two is not
		// yet.
		assertTrue(res, res.contains("value='" + one + "'") && !res.contains("value='" + two + "'"));
		res = ServiceDeskServer.call("POST", "/servlet/AJaxServlet", bySite + "-2");
		// With siteId -2 both technicians are listed while the requester is not.
		assertTrue(res, res.contains("value='" + one + "'") && res.contains("value='" + two + "'") && !res.contains("value='" + requester + "'"));
		res = ServiceDeskServer.call("POST", "/servlet/AJaxServlet", "action=searchUserForPurchase&search=UsersCI%20Agent");
		assertTrue(res, res.contains(">UsersCI Agent One<") && res.contains(">UsersCI Agent Two<"));
		// A technician read through the users endpoint is flagged as a technician.
		assertTrue(api("GET", "/api/v3/users/" + two, null).contains("\"is_technician\":true"));

		res = api("PUT", "/api/v3/technicians/" + two, "{\"technician\":{\"name\":\"UsersCI Agent Twin\",\"associated_sites\":[{\"id\":" + site + "}]}}");
		assertTrue(res, res.startsWith("200 ") && res.contains("\"name\":\"UsersCI Agent Twin\""));
		// After the edit maps Two to the site, the site filter lists both technicians.
		res = ServiceDeskServer.call("POST", "/servlet/AJaxServlet", bySite + site);
		assertTrue(res, res.contains("value='" + one + "'") && res.contains("value='" + two + "'"));
		// a login beyond the free edition's technicians is refused
		assertRefused(api("PUT", "/api/v3/technicians/" + two, "{\"technician\":{\"login_name\":\"usersci.twin\",\"password\":\"Secret-123\"}}"), 7001, "Technician add");

		res = api("GET", "/api/v3/technicians", "{\"list_info\":{\"row_count\":100}}");
		// The technician list holds only technicians: neither the requester nor the "System" user
		// appears.
		assertTrue(res, res.contains("UsersCI Agent One") && res.contains("UsersCI Agent Twin") && !res.contains("UsersCI Agent Requester") && !res.contains("\"System\""));
		assertRefused(api("GET", "/api/v3/technicians/" + requester, null), 4001, "id");

		for(long id : new long[]{one, two})
		{
			assertTrue(api("DELETE", "/api/v3/technicians/" + id, null).startsWith("200 "));
			// The newest queue entry for each deleted technician must be a "delete"; ORDER BY
			// QUEUE_ID DESC puts it first for value to read.
			assertEquals("delete", ServiceDeskServer.value("SELECT q.OPERATION FROM SearchIndexQueue q JOIN SearchModule m ON m.MODULE_ID = q.MODULE_ID WHERE m.NAME = 'User' AND q.RECORD_ID = ? ORDER BY q.QUEUE_ID DESC", id));
		}
		// Deleting the technicians also removes their site mappings, so the count is "0".
		assertEquals("0", ServiceDeskServer.value("SELECT COUNT(*) FROM UserSiteMapping WHERE USERID IN (?, ?)", one, two));
		assertTrue(ServiceDeskServer.call("POST", "/servlet/AJaxServlet", bySite + "-2").indexOf("UsersCI Agent") < 0);
	}

	@Test
	public void technicianIsReadWithTheRolesOfItsLogin() throws Exception
	{
		// The administrator's user id is looked up through its login, and the technician read
		// returns the roles of that login.
		String res = api("GET", "/api/v3/technicians/" + ServiceDeskServer.first("SELECT USER_ID FROM AaaLogin WHERE NAME = 'administrator'"), null);
		assertTrue(res, res.startsWith("200 ") && res.contains("\"name\":\"SDAdmin\"") && res.contains("\"name\":\"SDOrgAdmin\""));
	}

	@Test
	public void ciIsAddedAndRead() throws Exception
	{
		String res = api("POST", "/api/v3/cis", "{\"ci\":{\"name\":\"usersci-server\"}}");
		assertTrue(res, res.startsWith("201 "));
		long id = body(res).getJSONObject("ci").getLong("id");
		res = api("GET", "/api/v3/cis/" + id, null);
		assertTrue(res, res.startsWith("200 ") && res.contains("\"name\":\"usersci-server\""));
		res = api("GET", "/api/v3/cis", "{\"list_info\":{\"row_count\":100}}");
		assertTrue(res, res.startsWith("200 ") && res.contains("usersci-server"));
	}

	@Test
	public void ciChecksNameAndLinkedInstanceAndTakesTheLinkedUsersSite() throws Exception
	{
		// A CI without a name is refused with 4012.
		assertRefused(api("POST", "/api/v3/cis", "{\"ci\":{\"inactive\":true}}"), 4012, "name");
		String res = api("GET", "/api/v3/modules", "{\"list_info\":{\"search_criteria\":{\"field\":\"name\",\"condition\":\"is\",\"value\":\"user\"}}}");
		// The id of the user module is looked up through the modules list, searching by name, so
		// the CI can link to a user.
		long userModule = body(res).getJSONArray("modules").getJSONObject(0).getLong("id");
		// A linked entity without a linked instance is refused with 4012, and an instance id that
		// matches no user (987654) with 4001.
		assertRefused(api("POST", "/api/v3/cis", "{\"ci\":{\"name\":\"usersci-a\",\"linked_entity\":{\"id\":" + userModule + "}}}"), 4012, "linked_instance");
		assertRefused(api("POST", "/api/v3/cis", "{\"ci\":{\"name\":\"usersci-b\",\"linked_entity\":{\"id\":" + userModule + "},\"linked_instance\":{\"id\":987654}}}"), 4001, "linked_instance");
		long userId = body(api("POST", "/api/v3/users", "{\"user\":{\"name\":\"UsersCI Owner\"}}")).getJSONObject("user").getLong("id");
		update("INSERT INTO DepartmentDefinition (DEPTNAME, SITEID) VALUES ('UsersCI Dept', 4242)");
		// The user is placed in a department of site 4242, and the CI linked to that user is
		// expected to take site 4242.
		update("INSERT INTO UserDepartment (USERID, DEPTID) SELECT " + userId + ", DEPTID FROM DepartmentDefinition WHERE DEPTNAME = 'UsersCI Dept'");
		res = api("POST", "/api/v3/cis", "{\"ci\":{\"name\":\"usersci-c\",\"linked_entity\":{\"id\":" + userModule + "},\"linked_instance\":{\"id\":" + userId + "}}}");
		assertTrue(res, res.startsWith("201 ") && res.contains("\"site\":{\"id\":4242}") && res.contains("\"linked_instance\":{\"id\":" + userId + "}"));
	}
}
