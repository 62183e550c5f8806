/*
 * Integration tests that drive a running service desk server over HTTP as a signed-in
 * administrator. They post the forms for application settings, mail servers, asset notification
 * defaults, the setup wizard and sign-in, then check the outcome two ways: through the view pages,
 * which render each field as a table row built by row(), and through SQL run with value().
 * Settings saved by one test persist for the next, so tests that change them post the
 * fresh-install form again at the end. Sessions live in the JVM-wide default CookieHandler, which
 * tests capture and restore to switch between users.
 */
package com.calvodex.servicedesk;

import static com.calvodex.servicedesk.ServiceDeskServer.api;
import static com.calvodex.servicedesk.ServiceDeskServer.encrypted;
import static com.calvodex.servicedesk.ServiceDeskServer.saveMailServer;
import static com.calvodex.servicedesk.ServiceDeskServer.saveOutgoing;
import static com.calvodex.servicedesk.ServiceDeskServer.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;

import com.calvodex.azuread.AzureADStandIn;

/** The settings screens, the mail servers, the asset notification defaults, the setup wizard and the sign-in options. */
public class SettingsAndMailTest extends ServerTest
{
	/** What the application settings page posts, with the values of a fresh install. */
	private static final String SETTINGS = "save=Save&weekStartDay=Sunday&taskShow=true&localAuth=true&emailIDBased=false&addLogin=false&addUser=false&quickCreate=true"
		+ "&selectAsset=true&processEmailFromNewUser=true&allowNotificationPreferencesModification=false&currency=1&currencySymbol=%24&reqSearch=true&reqReOpenOption=true"
		+ "&stopTimer=false&stopTimerStatus=0&showApprovalTab=true&advancedApprovalRestriction=false&approvalRestrictionType=sysusers&approvalRequiresLogin=false"
		+ "&reqGlobalReOpenOption=Always&reopenAge=0&reqCloseOption=false&onholdOption=false&reqDetail=show&userFieldRestrictionType=all&userRestrictedFields=%5B%5D"
		+ "&techFieldRestrictionType=all&techRestrictedFields=%5B%5D&showAssocWS=false&reqProjectOption=false&showSiteDetails=false&mergeTemplates=false"
		+ "&disableDefaultTemplate=false&trashTimeLimit=1&ohVersionDeleteLimit=2&historyRecordsLimit=3&autoSuggestForRequesters=true&statusCommentForRequest=false"
		+ "&Enable_Resolved=false&backupApprover=false&approvalReminder=false&approvalClarifReminder=false&cleanClosedWOSystemNotificationEnabled=false"
		+ "&approvalReplyActionEnabled=false&enableAcknowledgeNotification=false&allowMobileAppsForRequester=false&dnsName=localhost%3A8080&chooseLanguage=default"
		+ "&appTimeZone=1&appDateFormat=dd%2FMM%2Fyyyy&appTimeFormat=hh%3Amm+a&showFreeAnswers=true&solSelfApprove=false&inc_nonOperationalHours=false"
		+ "&autoFillStartEndTime=false&backupTechConfiguration=DueBy&allowNonLoginSolutionView=false&allowTechCreateReplyTemplate=true&allowLoginClose=true"
		+ "&moveConfiguration=Retain&allowCancelRequestDirectly=false&openNotificationAsNewTab=false&mandateApprovalComments=false";

	/**
	 * Runs before every test, so each test starts from its own administrator session; tests that
	 * need another user or no user replace this session themselves.
	 */
	@Before
	public void signInAsAdministrator() throws Exception
	{
		ServiceDeskServer.newSession();
		ServiceDeskServer.signIn("administrator", "administrator");
	}

	/** The posted settings with some fields replaced, e.g. with("historyRecordsLimit", "4"). */
	private static String settings(String... fields)
	{
		// Each pair in fields is a name followed by its value, so the count must be even; an odd
		// count fails on fields[i + 1] with ArrayIndexOutOfBoundsException.
		String form = SETTINGS;
		for(int i = 0; i < fields.length; i += 2)
		{
			// The (^|&) anchor and the '=' make the match cover a whole field name, so replacing
			// stopTimer leaves stopTimerStatus alone. Example: historyRecordsLimit, 4 turns
			// "&historyRecordsLimit=3&" into "&historyRecordsLimit=4&". A name absent from
			// SETTINGS leaves the form unchanged and must be appended instead. Names go into the
			// pattern unescaped, and values go into the replacement, where '$' and '\' are
			// special, so values are passed already URL-encoded (e.g. %24).
			form = form.replaceFirst("(^|&)" + fields[i] + "=[^&]*", "$1" + fields[i] + "=" + fields[i + 1]);
		}
		return form;
	}

	/**
	 * The exact row the view pages print for one field; tests match it with contains, so name and
	 * value must match character for character, and an empty value checks for an empty cell.
	 */
	private static String row(String name, String value)
	{
		return "<tr><td>" + name + "</td><td>" + value + "</td></tr>";
	}

	/** A call of the mobile app: its client type, the device and the key it was given at sign-in. */
	private static String mobileCall(String url, String device, String key, String form) throws Exception
	{
		// The mobile app's requests go straight through HttpURLConnection with their own headers,
		// including client-type, and are not sent through ServiceDeskServer.call.
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setRequestMethod("POST");
		con.setRequestProperty("client-type", "mobile_app");
		// A null device or key leaves that header out, which lets a test post a logout without the
		// device-uid header.
		if(device != null)
		{
			con.setRequestProperty("device-uid", device);
		}
		if(key != null)
		{
			con.setRequestProperty("AUTHTOKEN", key);
		}
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try(OutputStream out = con.getOutputStream())
		{
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		// For a status of 400 or more, getInputStream throws IOException, so the error stream is
		// read instead; it can be null, which gives an empty body.
		int status = con.getResponseCode();
		try(InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream())
		{
			// Returns "status body", the same shape as ServiceDeskServer.call, so the same
			// startsWith("200 ") checks apply.
			return status + " " + (in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/**
	 * A GET, the default method, carrying only the AUTHTOKEN header. Callers open a new session
	 * first, so the outcome depends on the key and not on a signed-in cookie.
	 */
	private static String keyCall(String url, String key) throws Exception
	{
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setRequestProperty("AUTHTOKEN", key);
		int status = con.getResponseCode();
		try(InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream())
		{
			return status + " " + (in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	@Test
	public void settingIsSavedAndShownOnTheView() throws Exception
	{
		// Changes two fields and expects the save's answer to list an operation_success row and no
		// operation_failed row.
		String res = ServiceDeskServer.call("POST", "/Settings.do?mode=update", settings("weekStartDay", "Monday", "historyRecordsLimit", "4"));
		assertTrue(res, res.startsWith("200 ") && res.contains("<tr><td>operation_success</td>") && !res.contains("operation_failed"));
		res = ServiceDeskServer.call("GET", "/Settings.do?mode=view", null);
		assertTrue(res, res.contains(row("weekStartDay", "Monday")) && res.contains(row("historyRecordsLimit", "4")));
		// the admin history limit keeps only 3 to 6 months
		ServiceDeskServer.call("POST", "/Settings.do?mode=update", settings("weekStartDay", "Monday", "historyRecordsLimit", "7"));
		res = ServiceDeskServer.call("GET", "/Settings.do?mode=view", null);
		// The value 7 is out of range, so the view still shows the 4 from the first save.
		assertTrue(res, res.contains(row("historyRecordsLimit", "4")));
		// Posting the unchanged form restores the fresh-install values, because saved settings
		// carry over to later tests.
		ServiceDeskServer.call("POST", "/Settings.do?mode=update", settings());
	}

	@Test
	public void settingsAreReadBackUnderTheNamesTheyAreSavedWith() throws Exception
	{
		// the page posts back the time zone it shows
		String zone = ServiceDeskServer.call("GET", "/Settings.do?mode=view", null).replaceAll("(?s).*<tr><td>appTimeZone</td><td>([^<]*)</td>.*", "$1");
		// The zone is URL-encoded because the text shown can contain characters that break a form
		// body. hideGPTConfigurations is not in SETTINGS, so settings() cannot replace it and it
		// is appended.
		String res = ServiceDeskServer.call("POST", "/Settings.do?mode=update", settings("appTimeZone", URLEncoder.encode(zone, "UTF-8"), "ohVersionDeleteLimit", "5", "processEmailFromNewUser", "false", "taskShow", "false",
			"reqSearch", "false", "showFreeAnswers", "false", "reqProjectOption", "true", "dnsName", "alias.settings.example.test%3A8443") + "&hideGPTConfigurations=true");
		assertTrue(res, res.startsWith("200 ") && !res.contains("operation_failed"));
		res = ServiceDeskServer.call("GET", "/Settings.do?mode=view", null);
		// The view reports each field under the name saved: dnsName, posted with %3A, is read back
		// as sdDnsName with a plain ':'.
		for(String[] field : new String[][]{{"appTimeZone", zone}, {"ohVersionDeleteLimit", "5"}, {"processEmailFromNewUser", "false"}, {"hideGPTConfigurations", "true"}, {"taskShow", "false"},
			{"reqSearch", "false"}, {"showFreeAnswers", "false"}, {"reqProjectOption", "true"}, {"sdDnsName", "alias.settings.example.test:8443"}})
		{
			assertTrue(field[0] + ": " + res, res.contains(row(field[0], field[1])));
		}
		ServiceDeskServer.call("POST", "/Settings.do?mode=update", settings());
	}

	@Test
	public void fieldRestrictionNeedsFieldsUnlessAll() throws Exception
	{
		// The restricted fields are a JSON array, URL-encoded inside the form.
		String res = ServiceDeskServer.call("POST", "/Settings.do?mode=update", settings("userFieldRestrictionType", "exclude", "userRestrictedFields", URLEncoder.encode("[\"mobile\"]", "UTF-8")));
		assertTrue(res, res.startsWith("200 ") && res.contains(row("userFieldRestrictionType", "exclude")));
		// The stored row holds the field name without JSON brackets or quotes, under the Requester
		// user type.
		assertEquals("mobile", value("SELECT RESTRICTED_FIELDS FROM UserFieldSettings WHERE USER_TYPE = ?", "Requester"));
		// include or exclude without fields, an unknown field and an unknown type are refused; the stored restriction stays
		for(String[] bad : new String[][]{{"include", "[]"}, {"exclude", "[\"no_such_field\"]"}, {"some", "[]"}})
		{
			res = ServiceDeskServer.call("POST", "/Settings.do?mode=update", settings("userFieldRestrictionType", bad[0], "userRestrictedFields", URLEncoder.encode(bad[1], "UTF-8")));
			// Any status other than 200 counts as a refusal here.
			assertTrue(res, !res.startsWith("200 "));
		}
		// The rejected posts left the earlier exclude type in the table.
		assertEquals("exclude", value("SELECT RESTRICTED_TYPE FROM UserFieldSettings WHERE USER_TYPE = ?", "Requester"));
		// Restores the defaults, then checks that the view shows type all with an empty field
		// list.
		ServiceDeskServer.call("POST", "/Settings.do?mode=update", settings());
		res = ServiceDeskServer.call("GET", "/Settings.do?mode=view", null);
		assertTrue(res, res.contains(row("userFieldRestrictionType", "all")) && res.contains(row("userRestrictedFields", "[]")));
	}

	@Test
	public void outgoingMailServerIsSavedCheckedAndShown() throws Exception
	{
		// The loopback listener is closed by try-with-resources when the test ends; the list it is
		// given collects received mail and is not read here.
		try(ServerSocket smtp = LoopbackSmtp.start(new CopyOnWriteArrayList<>()))
		{
			String res = saveOutgoing("Help Desk", "helpdesk@settings.example.test", "127.0.0.1", smtp.getLocalPort());
			// The save's answer reports whether the host and port could be reached, so a wrong
			// port would show up in this message.
			assertTrue(res, res.startsWith("200 ") && res.contains("Outgoing server 127.0.0.1:" + smtp.getLocalPort() + " is reachable") && !res.contains("operation_failed"));
			// Exactly one enabled outgoing server row must exist after the save.
			assertEquals("1", value("SELECT COUNT(*) FROM OutgoingMailServer WHERE ISENABLED = ?", Boolean.TRUE));
			res = ServiceDeskServer.call("GET", "/EMailDef.do?mailType=outgoing", null);
			assertTrue(res, res.contains(row("outgoingHost", "127.0.0.1")) && res.contains(row("outgoingPort", String.valueOf(smtp.getLocalPort())))
				&& res.contains(row("fromEmail", "helpdesk@settings.example.test")) && res.contains(row("outgoingMailOption", "javamail")));
		}
	}

	@Test
	public void outgoingServerTurnedBackToPasswordLeavesOnlyThatServerOn() throws Exception
	{
		try(ServerSocket smtp = LoopbackSmtp.start(new CopyOnWriteArrayList<>()))
		{
			saveOutgoing("Help Desk", "helpdesk@settings.example.test", "127.0.0.1", smtp.getLocalPort());
			// Switches the same server to OAuth. The client secret is posted in the encrypted form
			// from encrypted(), URL-encoded for the form body, and changeClientSecret=true marks
			// it as newly entered.
			String res = saveMailServer("OutgoingMailServer", "mailType=outgoing&outgoingMailOption=javamail&outAuthType=oauth&outgoingHost=127.0.0.1&outgoingEmailType=SMTP&outgoingPort=" + smtp.getLocalPort()
				+ "&outgoingTlsEnabled=false&requireAuthentication=false&senderName=Help+Desk&fromEmail=helpdesk%40settings.example.test&outJavaOauthHost=127.0.0.1&outJavaOauthProto=SMTP&outJavaOauthPort=" + smtp.getLocalPort()
				+ "&outJavaOauthTls=false&outJavaOauthUsername=helpdesk&outJavaOauthEmail=helpdesk%40settings.example.test&outJavaOauthClientId=desk&outJavaOauthClientSecret=" + URLEncoder.encode(encrypted("Secret#1"), "UTF-8")
				+ "&changeClientSecret=true&outJavaOauthAuthUrl=http%3A%2F%2F127.0.0.1%2Fauthorize&outJavaOauthTokenUrl=http%3A%2F%2F127.0.0.1%2Ftoken&outJavaOauthGrantType=authorization_code");
			assertTrue(res, res.startsWith("200 ") && !res.contains("failure"));
			// Saving the basic settings again turns the server back to password sign-in.
			saveOutgoing("Help Desk", "helpdesk@settings.example.test", "127.0.0.1", smtp.getLocalPort());
			// The row with auth type id 2 stays stored but disabled, and the view below reports
			// basic.
			assertEquals("1", value("SELECT COUNT(*) FROM OutgoingMailServer WHERE ISENABLED = ? AND AUTHTYPEID = ?", Boolean.FALSE, 2L));
			res = ServiceDeskServer.call("GET", "/EMailDef.do?mailType=outgoing", null);
			assertTrue(res, res.contains(row("outAuthType", "basic")) && res.contains(row("outgoingMailOption", "javamail")));
		}
	}

	@Test
	public void incomingMailServerIsSavedCheckedAndShown() throws Exception
	{
		// The same loopback listener serves as the POP endpoint, and the save reports it as
		// reachable.
		try(ServerSocket pop = LoopbackSmtp.start(new CopyOnWriteArrayList<>()))
		{
			// The mailbox password is posted encrypted and URL-encoded, like the outgoing secret.
			String res = saveMailServer("IncomingMailServer", "mailType=incoming&incomingMailOption=javamail&incAuthType=basic&incomingHost=127.0.0.1&incomingEmailType=pop&incomingPort=" + pop.getLocalPort()
				+ "&userName=helpdesk&toEmail=helpdesk%40settings.example.test&userPwd=" + URLEncoder.encode(encrypted("Mailbox#1"), "UTF-8"));
			assertTrue(res, res.startsWith("200 ") && res.contains("Incoming server 127.0.0.1:" + pop.getLocalPort() + " is reachable") && !res.contains("operation_failed"));
			res = ServiceDeskServer.call("GET", "/EMailDef.do?mailType=incoming", null);
			assertTrue(res, res.contains(row("incomingHost", "127.0.0.1")) && res.contains(row("userName", "helpdesk")) && res.contains(row("incomingPort", String.valueOf(pop.getLocalPort()))));
			// an edit keeps what is entered
			saveMailServer("IncomingMailServer", "mailType=incoming&incomingMailOption=javamail&incAuthType=basic&incomingHost=127.0.0.1&incomingEmailType=pop&incomingPort=" + pop.getLocalPort()
				+ "&userName=helpdesk2&toEmail=helpdesk%40settings.example.test&retainMailOnServer=true");
			// The edit posts no password and sets retainMailOnServer; the view shows the new user
			// name and the flag.
			res = ServiceDeskServer.call("GET", "/EMailDef.do?mailType=incoming", null);
			assertTrue(res, res.contains(row("userName", "helpdesk2")) && res.contains(row("retainMailOnServer", "true")));
		}
	}

	@Test
	public void graphServerWithClientCredentialsGetsItsToken() throws Exception
	{
		// Port 0 lets the token server pick a free port. Its tenant, client id and secret are the
		// ones posted in the form below, so the token request can succeed.
		AzureADStandIn azure = new AzureADStandIn(0, "mail-tenant", "mail-client", "mail-secret");
		azure.start();
		try
		{
			// The token URL is built from the running server's port and tenant and is posted as
			// both the token URL and the auth URL.
			String token = URLEncoder.encode("http://127.0.0.1:" + azure.getPort() + "/mail-tenant/oauth2/v2.0/token", "UTF-8");
			String res = saveMailServer("GraphMailServer", "mailType=incoming&incomingMailOption=graph&incAuthType=oauth&incGraphEndpoint=" + URLEncoder.encode(azure.getGraphEndPoint(), "UTF-8")
				+ "&incGraphEmail=desk%40graph.example.test&incGraphPrimaryEmail=desk%40graph.example.test&incGraphOauthClientId=mail-client&incGraphOauthClientSecret=" + URLEncoder.encode(encrypted("mail-secret"), "UTF-8")
				+ "&changeClientSecret=true&incGraphOauthTokenUrl=" + token + "&incGraphOauthAuthUrl=" + token + "&incGraphOauthGrantType=client_credentials");
			assertTrue(res, res.startsWith("200 ") && !res.contains("operation_failed"));
			// With client_credentials the save itself fetches a token: an incoming Graph server's
			// credential must now have a stored access token.
			assertEquals("1", value("SELECT COUNT(*) FROM OauthToken t JOIN GraphMailServer g ON g.OAUTHCREDENTIALID = t.CREDENTIALID WHERE g.ISINCOMING = ? AND t.ACCESSTOKEN IS NOT NULL", Boolean.TRUE));
		}
		finally
		{
			// Stopped in finally so that a failed assertion still frees the port.
			azure.stop();
		}
	}

	@Test
	public void ewsServerWithOauthIsSaved() throws Exception
	{
		String res = saveMailServer("IncomingEWSServer", "mailType=incoming&incomingMailOption=ews&incAuthType=oauth&incEwsOauthConnectUrl=http%3A%2F%2F127.0.0.1%2FEWS%2FExchange.asmx"
			+ "&incEwsOauthEmail=desk%40ews.example.test&incEwsOauthPrimaryEmail=desk%40ews.example.test&incEwsOauthUsername=desk&incEwsOauthClientId=desk&incEwsOauthClientSecret=" + URLEncoder.encode(encrypted("Secret#1"), "UTF-8")
			+ "&changeClientSecret=true&incEwsOauthAuthUrl=http%3A%2F%2F127.0.0.1%2Fauthorize&incEwsOauthTokenUrl=http%3A%2F%2F127.0.0.1%2Ftoken&incEwsOauthGrantType=authorization_code");
		assertTrue(res, res.startsWith("200 ") && !res.contains("operation_failed"));
		// The stored server URL is the decoded form of the posted value.
		assertEquals("http://127.0.0.1/EWS/Exchange.asmx", value("SELECT SERVERURL FROM IncomingEWSServer WHERE ISENABLED = ? AND USERNAME = 'desk'", Boolean.TRUE));
	}

	@Test
	public void unreachableMailServerIsReported() throws Exception
	{
		int port;
		// Binding to port 0 and closing at once yields a port that had a listener a moment ago and
		// has none now, so the save's connection attempt is refused.
		try(ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			port = closed.getLocalPort();
		}
		String res = saveOutgoing("Help Desk", "helpdesk@settings.example.test", "127.0.0.1", port);
		assertTrue(res, res.contains(row("operation_failed", "Outgoing server 127.0.0.1:" + port + " is not reachable: Connection refused")));
		// a server without a name is refused before anything is saved
		res = saveOutgoing("Help Desk", "helpdesk@settings.example.test", "", 25);
		assertTrue(res, res.contains("operation_failed"));
		// Neither a row with an empty host nor one using port 25 may exist, so the refused save
		// stored nothing.
		assertEquals("0", value("SELECT COUNT(*) FROM OutgoingMailServer WHERE HOSTNAME = ''  OR PORTID IN (SELECT PORTID FROM MailPortDetails WHERE PORT = ?)", 25L));
	}

	@Test
	public void purchaseNotificationIsSavedAndShown() throws Exception
	{
		String data = "{\"notifyPOOverdue\":false,\"notifyPORejectedForSrt\":false,\"notifyPOReceivedForSrt\":false,\"notifyPartiallyReceivedSrt\":false,\"notifyPOCanceledForSrt\":false,"
			+ "\"PRPendingApprovalNotification\":true,\"PRApprovedNotification\":false,\"PRRejectedNotification\":true,\"PRCloseNotification\":false,\"PRCancelNotification\":false,"
			+ "\"PRReceivedNotification\":false,\"PRPartiallyReceivedNotification\":false,\"PROverdueNotification\":false}";
		// The notification flags travel as one JSON object in the data field, URL-encoded.
		String res = ServiceDeskServer.call("POST", "/AssetDefaultConfig.do", "isAjaxSubmit=ajaxSubmit&formName=purchaseForm&data=" + URLEncoder.encode(data, "UTF-8"));
		// The answer is compared whole: status 200 and the bare body success.
		assertEquals("200 success", res);
		res = ServiceDeskServer.call("GET", "/AssetDefaultConfig.do", null);
		// The view uses names other than the JSON keys, e.g. PRPendingApprovalNotification becomes
		// pendingPRApproval; true shows as "on" and false as an empty cell.
		assertTrue(res, res.contains(row("pendingPRApproval", "on")) && res.contains(row("rejectedPR", "on")) && res.contains(row("approvedPR", "")));
	}

	@Test
	public void assetNotificationNeedsTechnicians() throws Exception
	{
		// An empty list, a non-numeric one, and a numeric id that the assertion expects to be
		// unknown each get the same 400 answer, naming the field.
		for(String list : new String[]{"", "abc", "987654321"})
		{
			String data = "{\"notifyAssetExpiry\":true,\"selectedNotifyAssetExpiry_TechList\":\"" + list + "\"}";
			String res = ServiceDeskServer.call("POST", "/AssetDefaultConfig.do", "isAjaxSubmit=ajaxSubmit&formName=assetForm&data=" + URLEncoder.encode(data, "UTF-8"));
			assertTrue(list + ": " + res, res.startsWith("400 Invalid or missing technician IDs for fields: [selectedNotifyAssetExpiry_TechList]"));
		}
	}

	@Test
	public void wizardMovesThroughItsSteps() throws Exception
	{
		// From the site step, Next moves to department, Previous moves to home, and Exit sets
		// exitWizard and hides the wizard.
		String res = ServiceDeskServer.call("POST", "/SetUpWizard.do", "setUpModule=site&nextButton=Next");
		assertTrue(res, res.contains("<h1>SetUpWizard</h1>") && res.contains(row("setUpModule", "department")));
		res = ServiceDeskServer.call("POST", "/SetUpWizard.do", "setUpModule=site&previousButton=Previous");
		assertTrue(res, res.contains(row("setUpModule", "home")));
		res = ServiceDeskServer.call("POST", "/SetUpWizard.do", "setUpModule=site&exitButton=Exit");
		assertTrue(res, res.contains(row("setUpModule", "exitWizard")) && res.contains(row("showWizard", "false")));
		// the first sign-in starts at the home step; a step that is a screen of its own shows that screen
		res = ServiceDeskServer.call("GET", "/SetUpWizard.do?isFirstLogin=true&forwardTo=site", null);
		assertTrue(res, res.contains(row("setUpModule", "home")) && res.contains(row("isFirstLogin", "true")));
		// The settings step forwards to the settings page and still records settings as the
		// current step.
		res = ServiceDeskServer.call("GET", "/SetUpWizard.do?forwardTo=settings", null);
		assertTrue(res, res.contains("<h1>showSettingsPage</h1>") && res.contains(row("setUpModule", "settings")));
	}

	@Test
	public void wizardUserStepsNeedAnAdministrator() throws Exception
	{
		// The administrator from the @Before session can open the technician step.
		String res = ServiceDeskServer.call("GET", "/SetUpWizard.do?forwardTo=technician", null);
		assertTrue(res, res.contains("<h1>SetUpWizard</h1>") && res.contains(row("setUpModule", "technician")));
		// A login with no role, signed in through a new session so the administrator's cookies are
		// dropped.
		ServiceDeskServer.addLoginWithoutRole("settings.norole", "Norole#1");
		ServiceDeskServer.newSession();
		res = ServiceDeskServer.signIn("settings.norole", "Norole#1");
		assertTrue(res, res.startsWith("200 "));
		res = ServiceDeskServer.call("GET", "/SetUpWizard.do?forwardTo=technician", null);
		// The wizard's user steps and the mail server page both answer with the AuthError page for
		// this user.
		assertTrue(res, res.contains("<h1>AuthError</h1>"));
		res = ServiceDeskServer.call("GET", "/EMailDef.do", null);
		assertTrue(res, res.contains("<h1>AuthError</h1>"));
	}

	@Test
	public void signInOptionsAndDomains() throws Exception
	{
		// A new session with no sign-in: the properties endpoint answers without a login.
		ServiceDeskServer.newSession();
		String res = ServiceDeskServer.call("GET", "/api/v3/app_resources/properties", null);
		assertTrue(res, res.startsWith("200 ") && res.contains("\"forgot_password_enabled\":true") && res.contains("\"domain_dropdown_enabled\":true") && res.contains("\"public_key\":\""));
		res = api("GET", "/api/v3/app_resources/domains", "{\"username\":\"administrator\",\"auth_type\":\"local_auth\"}");
		assertTrue(res, res.startsWith("200 ") && res.contains("\"domains_list\":[\"Not in Domain\""));
		res = api("GET", "/api/v3/app_resources/domains", "{\"username\":\"administrator\",\"auth_type\":\"other\"}");
		// An auth_type other than local_auth is rejected with status 400 and error code 4001.
		assertTrue(res, res.startsWith("400 ") && res.contains("4001"));
	}

	@Test
	public void mobileLogoutEndsTheDeviceKey() throws Exception
	{
		ServiceDeskServer.newSession();
		String props = ServiceDeskServer.call("GET", "/api/v3/app_resources/properties", null);
		assertTrue(props, props.startsWith("200 "));
		// The server URL given by the properties is the base for the direct mobile calls.
		String base = props.replaceAll("(?s).*\"server_url\":\"([^\"]+)\".*", "$1");
		String password = encrypted("administrator");
		// The password is sent in the encrypted form, and the device uid marks this sign-in as a
		// device's.
		String login = mobileCall(base + "/api/v3/app_resources/authenticate", "settings-device-1", null, "input_data=" + URLEncoder.encode("{\"username\":\"administrator\",\"password\":\"" + password + "\"}", "UTF-8"));
		assertTrue(login, login.startsWith("200 ") && login.contains("technician_key"));
		String key = login.replaceAll("(?s).*\"technician_key\":\"([^\"]+)\".*", "$1");
		// The issued key is stored together with the device that asked for it.
		assertEquals("settings-device-1", value("SELECT DEVICE_UID FROM MobileAuthKey WHERE AUTH_KEY = ?", key));
		// the app's calls carry the key instead of a session
		ServiceDeskServer.newSession();
		// Without a session or key the API answers 401.
		String res = ServiceDeskServer.call("GET", "/api/v3/custom_modules", null);
		assertTrue(res, res.startsWith("401 "));
		res = keyCall(base + "/api/v3/custom_modules", key);
		assertTrue(res, res.startsWith("200 ") && res.contains("\"custom_modules\""));
		res = mobileCall(base + "/api/v3/app_resources/logout", "settings-device-1", key, "");
		assertTrue(res, res.startsWith("200 ") && res.contains("\"logout_status\":\"success\""));
		// The newest logout entry in the audit log records a successful 200 mode.
		assertEquals("Success 200", value("SELECT NAME || ' ' || MODE FROM UserAuditLog WHERE ACTION = ? ORDER BY AUDIT_ID DESC", "logout"));
		// value() returns null when no row matches, so the key's row is gone.
		assertEquals(null, value("SELECT DEVICE_UID FROM MobileAuthKey WHERE AUTH_KEY = ?", key));
		res = keyCall(base + "/api/v3/custom_modules", key);
		assertTrue(res, res.startsWith("401 "));
		// This action still answers 200 with the ended key, so it does not depend on the key.
		assertTrue(keyCall(base + "/servlet/AuthenticationServlet?action=isServiceStarted", key).startsWith("200 "));
		// the key is gone: a second logout fails, and a logout without the device is refused
		res = mobileCall(base + "/api/v3/app_resources/logout", "settings-device-1", key, "");
		assertTrue(res, res.contains("\"logout_status\":\"failure\""));
		res = mobileCall(base + "/api/v3/app_resources/logout", null, key, "");
		// A logout without the device-uid header is rejected with 400 before the key is looked at.
		assertTrue(res, res.startsWith("400 ") && res.contains("device-uid is missing"));
	}

	@Test
	public void passwordResetLinkIsMailedAndTheResetEndsTheUsersSessions() throws Exception
	{
		// Creates the user through the API as the administrator and takes its id from the answer.
		String res = api("POST", "/api/v3/users", "{\"user\":{\"name\":\"Settings Reset\",\"email_id\":\"reset@settings.example.test\",\"login_name\":\"settings.reset\",\"password\":\"Secret-123\"}}");
		long user = ServiceDeskServer.id(res, "user");
		// The administrator's cookie handler is kept so that its session can be resumed later.
		CookieHandler admin = CookieHandler.getDefault();
		// two browsers of the user, the second sign-in's key as a device's
		CookieHandler[] browsers = new CookieHandler[2];
		String key = null;
		// Each round opens a new session and keeps its handler as one browser; after the loop, key
		// holds the second sign-in's key.
		for(int i = 0; i < 2; i++)
		{
			ServiceDeskServer.newSession();
			browsers[i] = CookieHandler.getDefault();
			res = ServiceDeskServer.signIn("settings.reset", "Secret-123");
			key = res.replaceAll("(?s).*\"technician_key\":\"([^\"]+)\".*", "$1");
			assertTrue(res, ServiceDeskServer.call("GET", "/api/v3/users/" + user, null).startsWith("200 "));
		}
		String keyUrl = "http://127.0.0.1:" + ServiceDeskServer.port() + "/api/v3/users/" + user;
		ServiceDeskServer.newSession();
		assertTrue(keyCall(keyUrl, key).startsWith("200 "));
		// A thread-safe list, because the SMTP listener fills it while this test polls its size.
		List<String> mails = new CopyOnWriteArrayList<>();
		try(ServerSocket smtp = LoopbackSmtp.start(mails))
		{
			// Only the administrator can save the outgoing server, so its session is restored
			// first.
			CookieHandler.setDefault(admin);
			assertTrue(saveOutgoing("Help Desk", "helpdesk@settings.example.test", "127.0.0.1", smtp.getLocalPort()).contains(" is reachable"));
			// The reset link is requested with no signed-in session, as from a sign-in page.
			ServiceDeskServer.newSession();
			res = ServiceDeskServer.call("POST", "/servlet/AuthenticationServlet?action=sendPasswordResetLink", "username=settings.reset&domain=Not+in+Domain");
			assertTrue(res, res.startsWith("200 ") && res.contains("message"));
			// The newest token issued to the user is the one the mail carries.
			String token = value("SELECT TOKEN FROM PasswordResetToken WHERE USER_ID = ? ORDER BY CREATED_TIME DESC", user);
			// an unknown user gets the same answer, so a reply never tells whether an account exists
			String unknown = ServiceDeskServer.call("POST", "/servlet/AuthenticationServlet?action=sendPasswordResetLink", "username=nobody.settings&domain=Not+in+Domain");
			assertEquals(res, unknown);
			// the link's page, and the reset that it posts: one answer
			assertTrue(ServiceDeskServer.call("GET", "/ResetPassword?token=" + token, null).startsWith("302 "));
			String pwd = URLEncoder.encode(encrypted("Renewed-456"), "UTF-8");
			res = ServiceDeskServer.call("POST", "/servlet/AuthenticationServlet?action=resetPassword", "token=" + token + "&newPwd=" + pwd + "&confirmNewPwd=" + pwd);
			// The whole trimmed answer is compared: a 200 status and the Pwdupdated message.
			assertEquals("200 {\"message\":\"Pwdupdated\"}", res.trim());
			// the task mails the link, then the confirmation
			for(int i = 0; i < 60 && mails.size() < 2; i++)
			{
				Thread.sleep(500);
			}
			// Exactly two mails: the reset link and the change confirmation.
			assertEquals(mails.toString(), 2, mails.size());
			assertTrue(mails.toString(), String.join("", mails).contains("/ResetPassword?token=" + token) && String.join("", mails).contains("password of your account was changed"));
		}
		// the user's sessions and device key are ended; the administrator's session goes on
		for(CookieHandler browser : browsers)
		{
			CookieHandler.setDefault(browser);
			res = ServiceDeskServer.call("GET", "/api/v3/users/" + user, null);
			// Each of the user's browser sessions is now refused with 401.
			assertTrue(res, res.startsWith("401 "));
		}
		ServiceDeskServer.newSession();
		// The device key from the second sign-in is refused as well, with no cookie involved.
		res = keyCall(keyUrl, key);
		assertTrue(res, res.startsWith("401 "));
		CookieHandler.setDefault(admin);
		// The administrator's session was not touched by the user's reset.
		res = ServiceDeskServer.call("GET", "/api/v3/users/" + user, null);
		assertTrue(res, res.startsWith("200 "));
		ServiceDeskServer.newSession();
		// The new password works for a fresh sign-in.
		assertTrue(ServiceDeskServer.signIn("settings.reset", "Renewed-456").startsWith("200 "));
	}
}
