/*
 * Drives a running ServiceDeskServer over HTTP and checks the results in its tables. It covers the
 * SAML service provider row and how it follows the alias URL, the SAML screen and metadata
 * servlet, Azure AD one-time imports and scheduled syncs, and a domain kept because an Office 365
 * account links it. Every test shares the server, its database, one AzureADStandIn tenant and the
 * azure.login.url property, so each test creates its own Azure domain name and objects. Replies
 * from call, multipart and api begin with a status code and a space, which is why bodies are read
 * from index 4.
 */
package com.calvodex.servicedesk;

import static com.calvodex.servicedesk.ServiceDeskServer.api;
import static com.calvodex.servicedesk.ServiceDeskServer.update;
import static com.calvodex.servicedesk.ServiceDeskServer.value;
import static com.calvodex.servicedesk.ServiceDeskServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ResourceBundle;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.azuread.AzureADStandIn;

/** The SAML service provider made at start and moved with the alias URL, the Azure AD one-time user import, the Office 365 domain link. */
public class DirectoryAndSamlTest extends SignedInTest
{
	/**
	 * Suffix for the shared tenant's user principal names and mail. Each test prefixes it
	 * differently (fields., wrongsecret.) so that every Azure domain it creates has a distinct
	 * name.
	 */
	private static final String DOMAIN = "idpsync.example.test";
	/**
	 * Created once for the class and read by every Azure test. The schedule test points the login
	 * property at another tenant, then back at this one.
	 */
	private static AzureADStandIn azure;

	/** What the application settings page posts, with the values of a fresh install (dnsName last, to be replaced). */
	private static final String SETTINGS = "save=Save&weekStartDay=Sunday&taskShow=true&localAuth=true&emailIDBased=false&addLogin=false&addUser=false&quickCreate=true"
		+ "&selectAsset=true&processEmailFromNewUser=true&allowNotificationPreferencesModification=false&currency=1&currencySymbol=%24&reqSearch=true&reqReOpenOption=true"
		+ "&stopTimer=false&stopTimerStatus=0&showApprovalTab=true&advancedApprovalRestriction=false&approvalRestrictionType=sysusers&approvalRequiresLogin=false"
		+ "&reqGlobalReOpenOption=Always&reopenAge=0&reqCloseOption=false&onholdOption=false&reqDetail=show&userFieldRestrictionType=all&userRestrictedFields=%5B%5D"
		+ "&techFieldRestrictionType=all&techRestrictedFields=%5B%5D&showAssocWS=false&reqProjectOption=false&showSiteDetails=false&mergeTemplates=false"
		+ "&disableDefaultTemplate=false&trashTimeLimit=1&ohVersionDeleteLimit=2&historyRecordsLimit=3&autoSuggestForRequesters=true&statusCommentForRequest=false"
		+ "&Enable_Resolved=false&backupApprover=false&approvalReminder=false&approvalClarifReminder=false&cleanClosedWOSystemNotificationEnabled=false"
		+ "&approvalReplyActionEnabled=false&enableAcknowledgeNotification=false&allowMobileAppsForRequester=false&chooseLanguage=default"
		+ "&appTimeZone=1&appDateFormat=dd%2FMM%2Fyyyy&appTimeFormat=hh%3Amm+a&showFreeAnswers=true&solSelfApprove=false&inc_nonOperationalHours=false"
		+ "&autoFillStartEndTime=false&backupTechConfiguration=DueBy&allowNonLoginSolutionView=false&allowTechCreateReplyTemplate=true&allowLoginClose=true"
		+ "&moveConfiguration=Retain&allowCancelRequestDirectly=false&openNotificationAsNewTab=false&mandateApprovalComments=false&dnsName=";

	/**
	 * The login property is set only after azure.start(), because its value comes from getPort()
	 * on the running tenant.
	 */
	@BeforeClass
	public static void start() throws Exception
	{
		ServiceDeskServer.start();
		azure = new AzureADStandIn(0, "idp-tenant", "idp-client", "idp-secret");
		azure.start();
		// the login server the sync framework asks for tokens: the stand-in on this machine
		System.setProperty("azure.login.url", "http://127.0.0.1:" + azure.getPort());
		// Ann carries given name, surname and job title; Bob carries only display name and mail.
		// Bob is used by the wrong-secret test, which expects him never to be imported.
		azure.addUser(new JSONObject().put("id", "obj-ann").put("userPrincipalName", "ann@" + DOMAIN).put("displayName", "Idp Ann").put("givenName", "Ann")
			.put("surname", "Idp").put("mail", "ann@" + DOMAIN).put("jobTitle", "Engineer"));
		azure.addUser(new JSONObject().put("id", "obj-bob").put("userPrincipalName", "bob@" + DOMAIN).put("displayName", "Idp Bob").put("mail", "bob@" + DOMAIN));
	}

	/**
	 * Clears the property as well as stopping the tenant, so the login URL does not outlive the
	 * class.
	 */
	@AfterClass
	public static void stop() throws Exception
	{
		azure.stop();
		System.clearProperty("azure.login.url");
	}

	/**
	 * Returns the SAMLSP columns in this order: 0 ACS URL, 1 logout URL, 2 entity id, 3 PEM
	 * certificate, 4 private key. It fails when the table is empty, and reads only the first row
	 * if there are more.
	 */
	private static String[] spRow() throws Exception
	{
		try(Connection con = RelationalAPI.getInstance().getConnection(); ResultSet rs = con.createStatement().executeQuery("SELECT ACS_URL, SLS_URL, ENTITY_ID, CERTIFICATE, PRIVATE_KEY FROM SAMLSP"))
		{
			assertTrue("one SP row", rs.next());
			return new String[]{rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5)};
		}
	}

	/**
	 * Checks the provider row made at start, then posts the settings form with a new dnsName and
	 * checks what the change does to that row and to AUTHCONFIG.
	 */
	@Test
	public void serviceProviderIsMadeAtStartAndFollowsTheAliasUrl() throws Exception
	{
		String[] sp = spRow();
		assertTrue(sp[0], sp[0].endsWith("/SamlResponseServlet"));
		assertTrue(sp[1], sp[1].endsWith("/SamlLogoutResponseServlet"));
		// The entity id is only length-checked; its exact form is not asserted.
		assertTrue(sp[2], sp[2].length() > 10);
		// the start gives the SP a self-signed certificate and its private key
		X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(sp[3].getBytes(StandardCharsets.UTF_8)));
		assertEquals(cert.getSubjectX500Principal(), cert.getIssuerX500Principal());
		assertTrue(sp[4].length() > 100);
		// Counted before the change so the later comparison proves the alias change wrote at least
		// one saml_auth audit entry.
		String history = value("SELECT COUNT(*) FROM AdminAuditHistory WHERE MODULE = 'saml_auth'");
		// The UPDATE covers an existing row and the INSERT covers an empty table, so AUTHCONFIG
		// ends up saying SAML either way.
		update("UPDATE AUTHCONFIG SET AUTH_MODE = 'SAML'");
		update("INSERT INTO AUTHCONFIG (AUTH_MODE) SELECT 'SAML' WHERE NOT EXISTS (SELECT 1 FROM AUTHCONFIG)");

		// a new alias URL moves the ACS and logout URLs, turns SAML off and drops the SP certificate
		ServiceDeskServer.call("POST", "/Settings.do?mode=update", SETTINGS + "saml-alias.example.test%3A8443");
		sp = spRow();
		assertEquals("http://saml-alias.example.test:8443/SamlResponseServlet", sp[0]);
		assertEquals("http://saml-alias.example.test:8443/SamlLogoutResponseServlet", sp[1]);
		assertNull(sp[3]);
		assertNull(sp[4]);
		assertEquals("GENERAL", value("SELECT AUTH_MODE FROM AUTHCONFIG"));
		assertTrue(Integer.parseInt(value("SELECT COUNT(*) FROM AdminAuditHistory WHERE MODULE = 'saml_auth'")) > Integer.parseInt(history));

		// the same alias again leaves the SP row as it is
		update("UPDATE AUTHCONFIG SET AUTH_MODE = 'SAML'");
		// Posting an unchanged alias must not switch SAML off. Because AUTH_MODE was set back to
		// SAML first, a reset would show up here as GENERAL.
		ServiceDeskServer.call("POST", "/Settings.do?mode=update", SETTINGS + "saml-alias.example.test%3A8443");
		assertEquals("SAML", value("SELECT AUTH_MODE FROM AUTHCONFIG"));
		update("UPDATE AUTHCONFIG SET AUTH_MODE = 'GENERAL'");
		// served over https, the default port is left out
		System.setProperty("server.scheme", "https");
		ServiceDeskServer.call("POST", "/Settings.do?mode=update", SETTINGS + "saml-alias.example.test%3A443");
		System.clearProperty("server.scheme");
		assertEquals("https://saml-alias.example.test/SamlResponseServlet", spRow()[0]);
		// Puts the alias back to localhost:8080, which also leaves the row with http URLs for the
		// metadata test's startsWith check.
		ServiceDeskServer.call("POST", "/Settings.do?mode=update", SETTINGS + "localhost%3A8080");
	}

	/**
	 * Walks the SAML screen in order: certificate generation, IdP upload, enabling, metadata, then
	 * disabling.
	 */
	@Test
	public void samlScreenAddsTheIdentityProviderTurnsSamlOnAndOffAndGivesTheCertificateAndMetadata() throws Exception
	{
		String page = ServiceDeskServer.call("GET", "/Saml.do", null);
		assertTrue(page, page.startsWith("200 ") && page.contains("samlProperties") && page.contains("acs_url"));
		// a new SP certificate, downloaded as the screen's link gives it
		String old = spRow()[3];
		// The earlier value may be null if an alias change dropped the certificate. The check
		// below still holds, because equals is called on the new, non-null certificate.
		assertTrue(ServiceDeskServer.call("GET", "/Saml.do?method=generateCertificate", null).startsWith("200 "));
		String certificate = spRow()[3];
		assertTrue(certificate.contains("BEGIN CERTIFICATE") && !certificate.equals(old));
		// The download body must match the stored PEM exactly, text after the status prefix
		// included.
		assertEquals("200 " + certificate, ServiceDeskServer.call("GET", "/Saml.do?method=getCertificate", null));

		// the identity provider, its certificate uploaded (here the SP's own)
		String[][] idp = {{"loginurl", "https://idp.saml.example.test/sso"}, {"logouturl", "https://idp.saml.example.test/slo"}, {"algorithm", "RSA_SHA256"},
			{"name_id_format", "urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress"}, {"defaultFields", "[]"}, {"additionalFields", "[]"}};
		// The uploaded IdP certificate is the SP's own PEM, so no second key pair is needed.
		String res = ServiceDeskServer.multipart("/Saml.do?method=addIdP", idp, "certificateFile", "idp.cer", certificate);
		assertTrue(res, res.startsWith("200 ") && res.contains("\"status\":\"success\""));
		assertEquals("https://idp.saml.example.test/sso", value("SELECT SSO_URL FROM SAMLIDP"));
		// Same certificate and fields, but a login URL that is not a URL, so only URL validation
		// can cause the failure reply.
		res = ServiceDeskServer.multipart("/Saml.do?method=addIdP", new String[][]{{"loginurl", "not a url"}, {"algorithm", "RSA_SHA256"}, {"name_id_format", idp[3][1]},
			{"defaultFields", "[]"}, {"additionalFields", "[]"}}, "certificateFile", "idp.cer", certificate);
		assertTrue(res, res.contains("\"status\":\"failure\""));

		// Runs after an IdP row has been saved; the test then reads the switch back from
		// AUTHCONFIG.
		res = ServiceDeskServer.call("POST", "/Saml.do?method=enableSaml", "");
		assertTrue(res, res.contains("\"status\":\"success\""));
		assertEquals("SAML", value("SELECT AUTH_MODE FROM AUTHCONFIG"));
		// the metadata an identity provider reads: entity id, signing certificate, logout and ACS URLs
		String[] sp = spRow();
		assertTrue(sp[0], sp[0].startsWith("http://"));
		res = ServiceDeskServer.call("GET", "/servlet/SamlMetaServlet", null);
		assertTrue(res, res.startsWith("200 ") && res.contains("entityID=\"" + sp[2] + "\"") && res.contains("Location=\"" + sp[0] + "\"") && res.contains("Location=\"" + sp[1] + "\""));
		// The regex strips the BEGIN/END armour lines and all whitespace, leaving the bare base64
		// body that the metadata embeds. The NameID format posted with the IdP must also appear.
		assertTrue(res, res.contains(certificate.replaceAll("-----[A-Z ]+-----|\\s", "")) && res.contains(idp[3][1]));
		res = ServiceDeskServer.call("POST", "/Saml.do?method=disableSaml", "");
		assertTrue(res, res.contains("\"status\":\"success\""));
		assertEquals("GENERAL", value("SELECT AUTH_MODE FROM AUTHCONFIG"));
	}

	/**
	 * Creates an Azure domain through the v3 API and returns its id. Tenant, client and graph
	 * endpoint come from the given tenant, so only the secret varies: idp-secret matches the
	 * tenants built here, anything else is refused at login.
	 */
	private static long addAzureDomain(AzureADStandIn tenant, String name, String secret) throws Exception
	{
		JSONObject domain = new JSONObject().put("name", name).put("tenant_id", "idp-tenant").put("client_id", "idp-client").put("client_secret", secret)
			.put("graph_endpoint", tenant.getGraphEndPoint());
		// attributes read from Graph (1 displayName, 2 givenName, 3 surname, 4 mail, 5 userPrincipalName, 6 jobTitle, 9 businessPhones, 18 manager) and the user fields they fill
		String[][] map = {{"name", "1"}, {"first_name", "2"}, {"last_name", "3"}, {"email_id", "4"}, {"login_name", "5"}, {"jobtitle", "6"}, {"phone", "9"}, {"reporting_to", "18"}};
		// Each attribute id goes into both arrays. JSONObject.append creates the array on its
		// first call, so eight passes give eight entries in each.
		for(String[] m : map)
		{
			domain.append("azure_selected_field", new JSONObject().put("azure_field_id", m[1]));
			domain.append("azure_field_map", new JSONObject().put("sd_field_name", m[0]).put("azure_field_id", m[1]));
		}
		String res = api("POST", "/api/v3/azure_domains", new JSONObject().put("azure_domain", domain).toString());
		// A prefix of "20" accepts any 2xx reply, for example 200 or 201.
		assertTrue(res, res.startsWith("20"));
		// The reply body is expected to wrap the created domain under azure_domain, with a numeric
		// id.
		return new JSONObject(res.substring(4)).getJSONObject("azure_domain").getLong("id");
	}

	/**
	 * Posts one comma-separated string of user principal names for a domain and returns the parsed
	 * status body. A 200 is required even when the import itself reports failure.
	 */
	private static JSONObject oneTimeImport(long domainID, String names) throws Exception
	{
		String input = new JSONObject().put("userPrincipalNames", names).put("domainID", domainID).toString();
		String res = api("POST", "/servlet/AJaxServlet?action=azureOneTimeImport", input);
		assertTrue(res, res.startsWith("200 "));
		return new JSONObject(res.substring(4));
	}

	@Test
	public void azureUsersAreImportedOnceThenUpdated() throws Exception
	{
		long domainID = addAzureDomain(azure, DOMAIN, "idp-secret");
		// ghost is not in the tenant, so two names give total 2, added 1 and failed 1.
		JSONObject status = oneTimeImport(domainID, "ann@" + DOMAIN + ", ghost@" + DOMAIN);
		assertEquals(status.toString(), "success", status.getString("status"));
		assertEquals(2, status.getInt("totalUsersCount"));
		assertEquals(1, status.getInt("addedUsersCount"));
		assertEquals(1, status.getInt("failedUsersCount"));
		String userID = value("SELECT USERID FROM AzureUserIdMap WHERE OBJECT_ID = 'obj-ann'");
		assertNotNull(userID);
		// FIRST_NAME holds the display name, because the field map sends Graph attribute 1 to the
		// name field.
		assertEquals("Idp Ann", value("SELECT FIRST_NAME FROM AaaUser WHERE USER_ID = ?", Long.valueOf(userID)));

		assertEquals("ann@" + DOMAIN, value("SELECT USERPRINCIPALNAME FROM AzureUserIdMap WHERE OBJECT_ID = 'obj-ann'"));

		// a user that an earlier sync linked to its Azure object id is found by that id and updated, not added again
		update("INSERT INTO AaaUser (FIRST_NAME) VALUES ('idpcarol')");
		// The user is created bare, with no login and no Azure data, so only the map row inserted
		// below ties them to obj-carol.
		String carol = value("SELECT USER_ID FROM AaaUser WHERE FIRST_NAME = 'idpcarol'");
		update("INSERT INTO SDUser (USERID, STATUS) VALUES (?, 'ACTIVE')", Long.valueOf(carol));
		// The stored UPN is stale, so the import can match Carol only by object id; a lookup by
		// UPN would add a second user instead.
		update("INSERT INTO AzureUserIdMap (USERID, OBJECT_ID, USERPRINCIPALNAME) VALUES (?, 'obj-carol', 'old-carol@idpsync.example.test')", Long.valueOf(carol));
		azure.addUser(new JSONObject().put("id", "obj-carol").put("userPrincipalName", "carol@" + DOMAIN).put("displayName", "Idp Carol").put("mail", "carol@" + DOMAIN));
		status = oneTimeImport(domainID, "carol@" + DOMAIN);
		assertEquals(status.toString(), 1, status.getInt("updatedUsersCount"));
		assertEquals(0, status.getInt("addedUsersCount"));
		assertEquals("Idp Carol", value("SELECT FIRST_NAME FROM AaaUser WHERE USER_ID = ?", Long.valueOf(carol)));
		// A match by object id also rewrites the map's stale UPN to the current one.
		assertEquals("carol@" + DOMAIN, value("SELECT USERPRINCIPALNAME FROM AzureUserIdMap WHERE OBJECT_ID = 'obj-carol'"));

		// Ann got her login at the first import; importing her again updates her and keeps that login
		status = oneTimeImport(domainID, "ann@" + DOMAIN);
		// A second import of an existing user counts as an update, not an add.
		assertEquals(status.toString(), 1, status.getInt("updatedUsersCount"));
	}

	/**
	 * Imports a user whose Graph record has job title, phone and manager, reads them back through
	 * the v3 users API, then edits them through it.
	 */
	@Test
	public void azureImportStoresJobTitlePhoneAndManager() throws Exception
	{
		long domainID = addAzureDomain(azure, "fields." + DOMAIN, "idp-secret");
		azure.addUser(new JSONObject().put("id", "obj-kim").put("userPrincipalName", "kim@" + DOMAIN).put("displayName", "Idp Kim").put("mail", "kim@" + DOMAIN));
		// The manager is given by Kim's object id. Both users go in one import with Joe named
		// first, and the check below still expects reporting_to to resolve to Kim.
		azure.addUser(new JSONObject().put("id", "obj-joe").put("userPrincipalName", "joe@" + DOMAIN).put("displayName", "Idp Joe").put("mail", "joe@" + DOMAIN)
			.put("jobTitle", "Buyer").put("businessPhones", new JSONArray().put("555-0101")).put("manager", new JSONObject().put("id", "obj-kim")));
		JSONObject status = oneTimeImport(domainID, "joe@" + DOMAIN + ",kim@" + DOMAIN);
		assertEquals(status.toString(), 2, status.getInt("addedUsersCount"));
		String joe = value("SELECT USERID FROM AzureUserIdMap WHERE OBJECT_ID = 'obj-joe'");
		JSONObject user = new JSONObject(api("GET", "/api/v3/users/" + joe, null).substring(4)).getJSONObject("user");
		// The three values are joined into one string so that a failure shows all of them at once.
		assertEquals(user.toString(), "Buyer 555-0101 Idp Kim", user.get("jobtitle") + " " + user.get("phone") + " " + user.getJSONObject("reporting_to").get("name"));
		// an edit through the API changes them
		String res = api("PUT", "/api/v3/users/" + joe, "{\"user\":{\"jobtitle\":\"Lead Buyer\",\"phone\":\"555-0199\",\"reporting_to\":null}}");
		user = new JSONObject(api("GET", "/api/v3/users/" + joe, null).substring(4)).getJSONObject("user");
		assertEquals(res, "Lead Buyer 555-0199 true", user.get("jobtitle") + " " + user.get("phone") + " " + user.isNull("reporting_to"));
	}

	private static JSONObject tenantUser(String name, String displayName)
	{
		return new JSONObject().put("id", "obj-" + name).put("userPrincipalName", name + "@sync.example.test").put("displayName", displayName).put("mail", name + "@sync.example.test");
	}

	/**
	 * Runs the saved schedule against its own tenant and checks adds, updates, group renames and
	 * removals done by the task engine.
	 */
	@Test
	public void savedAzureScheduleAddsUpdatesAndRemovesTheTenantsUsers() throws Exception
	{
		// a tenant of its own, so that the sync of every Azure domain finds only these users
		AzureADStandIn tenant = new AzureADStandIn(0, "idp-tenant", "idp-client", "idp-secret");
		tenant.start();
		// Points logins at this tenant. It uses the same tenant and client ids and secret as the
		// shared one, so addAzureDomain's credentials still work.
		System.setProperty("azure.login.url", "http://127.0.0.1:" + tenant.getPort());
		try
		{
			long domainID = addAzureDomain(tenant, "sync.example.test", "idp-secret");
			// the domain's sync imports the users whose mail is in the domain
			JSONObject criteria = new JSONObject().put("criteria", new JSONArray().put(new JSONObject().put("field", "mail").put("condition", "ends with").put("value", "@sync.example.test")));
			String res = api("POST", "/api/v3/azure_domains/" + domainID + "/azure_criteria", new JSONObject().put("azure_criteria", criteria).toString());
			assertTrue(res, res.startsWith("20"));
			// Puts the delete setting to automatic, so that a user gone from Azure is made
			// inactive by the delta sync checked below.
			update("INSERT INTO AzureConfig (PARAMETER, PARAM_VALUE) VALUES ('DELETE_USER_TYPE', 'automatic')");
			tenant.addUser(tenantUser("dan", "Sync Dan").put("jobTitle", "Clerk").put("manager", new JSONObject().put("id", "obj-fay")));
			tenant.addUser(tenantUser("eve", "Sync Eve"));
			// Gus's mail overrides the default and falls outside the criteria, so he must never be
			// imported.
			tenant.addUser(tenantUser("gus", "Sync Gus").put("mail", "gus@elsewhere.example.test"));
			// Fay was linked to her Azure object by an earlier sync
			long fay = update("INSERT INTO AaaUser (FIRST_NAME) VALUES ('syncfay')");
			update("INSERT INTO SDUser (USERID, STATUS) VALUES (?, 'ACTIVE')", fay);
			update("INSERT INTO AzureUserIdMap (USERID, OBJECT_ID, USERPRINCIPALNAME) VALUES (?, 'obj-fay', 'fay@sync.example.test')", fay);
			tenant.addUser(tenantUser("fay", "Sync Fay"));
			tenant.addGroup(new JSONObject().put("id", "grp-staff").put("displayName", "Sync Staff").put("members", new JSONArray().put("obj-dan")));
			// First run about two seconds from now. The asserts that follow wait for it, because
			// the sync runs on the task engine and not in this request.
			JSONObject config = new JSONObject().put("enabled", true).put("repeat_every", 1).put("start_time", new JSONObject().put("value", System.currentTimeMillis() + 2000));
			res = api("POST", "/servlet/AJaxServlet?action=saveAzureSchedule", new JSONObject().put("azureScheduleConfig", config).toString());
			assertTrue(res, res.startsWith("200 ") && res.contains("\"status\":\"Success\""));

			// the task engine runs the full sync at the start time: Dan and Eve are added, Fay is updated
			Object dan = waitFor("SELECT USERID FROM AzureUserIdMap WHERE OBJECT_ID = 'obj-dan'");
			Object eve = waitFor("SELECT USERID FROM AzureUserIdMap WHERE OBJECT_ID = 'obj-eve'");
			assertEquals("Sync Dan", value("SELECT FIRST_NAME FROM AaaUser WHERE USER_ID = ?", dan));
			// Dan's manager is Fay's object id, so REPORTINGTO must be Fay's existing user id. If
			// Fay is 42, the string is "Clerk 42".
			assertEquals("Clerk " + fay, value("SELECT JOBTITLE || ' ' || REPORTINGTO FROM SDUser WHERE USERID = ?", dan));
			// The FIRST_NAME condition makes waitFor wait until the sync has renamed Fay, not just
			// until her row exists.
			assertEquals("Sync Fay", waitFor("SELECT FIRST_NAME FROM AaaUser WHERE USER_ID = ? AND FIRST_NAME <> 'syncfay'", fay));
			assertEquals("Sync Staff", value("SELECT NAME FROM AzureGroups WHERE OBJECT_ID = 'grp-staff' AND DOMAINID = ?", domainID));

			// the groups sync of the settings page takes a renamed group
			tenant.addGroup(new JSONObject().put("id", "grp-staff").put("displayName", "Sync Crew"));
			// Runs the groups sync on request, without waiting for the schedule.
			res = ServiceDeskServer.call("GET", "/servlet/AJaxServlet?action=syncAzureGroups&domainID=" + domainID, null);
			assertTrue(res, res.startsWith("200 "));
			// No DOMAINID filter here; grp-staff is the only group of that id in the tests.
			assertEquals("Sync Crew", value("SELECT NAME FROM AzureGroups WHERE OBJECT_ID = 'grp-staff'"));

			// Eve leaves the tenant, and a user never imported comes and goes; the hourly delta sync's time comes
			tenant.remove("eve@sync.example.test");
			tenant.addUser(tenantUser("ghost", "Sync Ghost"));
			// Ghost is added and removed before any sync runs, so the delta sync must not create
			// him.
			tenant.remove("ghost@sync.example.test");
			// Moves the delta schedule's next run to now, so the test does not wait an hour.
			update("UPDATE Task_Input SET SCHEDULE_TIME = CURRENT_TIMESTAMP WHERE SCHEDULE_ID = (SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME = 'AzureDeltaUserSyncSchedule')");
			assertEquals(eve, waitFor("SELECT USERID FROM SDUser WHERE USERID = ? AND STATUS = 'INACTIVE'", eve));
			// The map row is kept and flagged rather than deleted, so Eve's account and links
			// remain.
			assertEquals("FALSE", value("SELECT IS_IN_AZURE FROM AzureUserIdMap WHERE OBJECT_ID = 'obj-eve'"));
			// Dan is still in the tenant, so the same delta run must leave him active.
			assertEquals("ACTIVE", value("SELECT STATUS FROM SDUser WHERE USERID = ?", dan));
			assertNull(value("SELECT USERID FROM AzureUserIdMap WHERE OBJECT_ID = 'obj-ghost'"));
			// the criteria left Gus out
			assertNull(value("SELECT USERID FROM AzureUserIdMap WHERE OBJECT_ID = 'obj-gus'"));
		}
		finally
		{
			// Runs even when an assertion fails, so a later test never logs in against a stopped
			// tenant.
			tenant.stop();
			// Restored to the shared tenant's port rather than cleared, because the class tenant
			// is still running for other tests.
			System.setProperty("azure.login.url", "http://127.0.0.1:" + azure.getPort());
		}
	}

	/**
	 * Both cases use a domain whose secret the tenant refuses. The first must fail before Azure is
	 * asked at all.
	 */
	@Test
	public void azureImportRefusesTooManyNamesAndAWrongSecret() throws Exception
	{
		long domainID = addAzureDomain(azure, "wrongsecret." + DOMAIN, "not-the-secret");
		StringBuilder names = new StringBuilder("u0@" + DOMAIN);
		// Counting from 1 to 15 after u0 gives 16 names, one over the limit of 15.
		for(int i = 1; i < 16; i++)
		{
			names.append(",u").append(i).append('@').append(DOMAIN);
		}
		// at most 15 names per one-time import, counted before anything is asked of Azure
		JSONObject status = oneTimeImport(domainID, names.toString());
		assertEquals("failure", status.getString("status"));
		assertEquals("INTERNAL_ERROR", status.getString("errorCause"));
		// The message must state the limit, 15.
		assertTrue(status.toString(), status.getString("errorMessage").contains("15"));

		// the login server refuses the secret: a domain error naming the client secret, no user made
		status = oneTimeImport(domainID, "bob@" + DOMAIN);
		// The cause here is DOMAIN_ERROR, not the INTERNAL_ERROR of the count check, which tells a
		// login refusal apart from input rejection.
		assertEquals(status.toString(), "DOMAIN_ERROR", status.getString("errorCause"));
		assertTrue(status.toString(), status.getString("errorMessage").contains(ResourceBundle.getBundle("ApplicationResources").getString("auth.oauth.common.clientsecret")));
		// Bob exists in the tenant, so no map row for him shows that the refused login stopped the
		// import.
		assertNull(value("SELECT USERID FROM AzureUserIdMap WHERE OBJECT_ID = 'obj-bob'"));
	}

	@Test
	public void domainLinkedToOffice365IsKeptOnDelete() throws Exception
	{
		// Creates the domain through the edit form, then looks its generated id up by name.
		ServiceDeskServer.call("POST", "/EditDomain.do?mode=save", "name=o365link.example.test&domainController=127.0.0.1&loginName=scanner&password=pw&isPublicDomain=false&addButton=Save");
		String id = value("SELECT DOMAINID FROM DomainInfo WHERE DOMAINNAME = ?", "o365link.example.test");
		// Links the domain to account 1 directly in the table; no account row is created here.
		update("INSERT INTO O365AccountDomain (ACCOUNTID, DOMAINID) VALUES (1, ?)", Long.valueOf(id));
		// the Office 365 account's domain cannot go: the page says why
		String res = ServiceDeskServer.call("POST", "/EditDomain.do?mode=delete&id=" + id, "");
		assertTrue(res, res.contains(ResourceBundle.getBundle("ApplicationResources").getString("o365.domain.delete.msg")));
		// The delete was refused, so the row is still there.
		assertEquals(id, value("SELECT DOMAINID FROM DomainInfo WHERE DOMAINID = ?", Long.valueOf(id)));
		// once the account lets it go, the domain is deleted
		update("DELETE FROM O365AccountDomain WHERE DOMAINID = ?", Long.valueOf(id));
		res = ServiceDeskServer.call("POST", "/EditDomain.do?mode=delete&id=" + id, "");
		// The reply is used only as the failure message; deletion is checked in the table.
		assertNull(res, value("SELECT DOMAINID FROM DomainInfo WHERE DOMAINID = ?", Long.valueOf(id)));
	}
}
