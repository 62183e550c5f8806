/*
 * Tests the help desk's integration with a DC endpoint-management server, run by DCServerStandIn
 * on a loopback port and reached through the help desk's own HTTP actions. Class setup starts the
 * help desk and one shared DC server with fixed server info and key. Each test signs in, points
 * the global settings at a server through saveServerSettings, seeds database rows or DC computers,
 * and checks answers, tables or what the DC server received. Tests that use another DC server save
 * the shared one again at their end, since the settings persist across tests. Asynchronous work is
 * awaited by deadline-bounded polling.
 */
package com.calvodex.servicedesk;

import static com.calvodex.servicedesk.ServiceDeskServer.encrypted;
import static com.calvodex.servicedesk.ServiceDeskServer.first;
import static com.calvodex.servicedesk.ServiceDeskServer.update;
import static com.calvodex.servicedesk.ServiceDeskServer.value;
import static com.calvodex.servicedesk.ServiceDeskServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.Base64;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.dcserver.DCServerStandIn;
import com.calvodex.servicedesk.asset.dc.DCAPIChannel;
import com.calvodex.servicedesk.helpdesk.util.UEMMetaDataUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;

/** The integration with the DC endpoint-management server, against its stand-in on a loopback port. */
public class DCServerTest
{
	/**
	 * API key the shared server accepts. saveServerSettings sends it encrypted.
	 */
	private static final String KEY = "dcserver-test-key";
	/**
	 * One DC server for the whole class, started once and stopped after the last test.
	 */
	private static DCServerStandIn dc;

	@BeforeClass
	public static void start() throws Exception
	{
		ServiceDeskServer.start();
		// Port 0 lets the system choose a free port, which tests read back through getPort. The
		// server info set here is what the sync test expects in the help desk's configuration; for
		// example, updateUrl comes back as DC_PATCH_URL.
		dc = new DCServerStandIn(0, KEY);
		dc.setServerInfo("productCode", "DCEE");
		dc.setServerInfo("buildNumber", "114253000");
		dc.setServerInfo("productEdition", "Enterprise");
		dc.setServerInfo("licenseType", "Professional");
		dc.setServerInfo("isFIPSModeEnabled", false);
		dc.setServerInfo("isDefaultCredActive", true);
		dc.setServerInfo("updateMsg", "Security update 11.4 is available");
		dc.setServerInfo("updateUrl", "http://127.0.0.1/dcserver-test-patch");
		dc.start();
	}

	@AfterClass
	public static void stop()
	{
		dc.stop();
	}

	@Test
	public void serverSettingsAreSavedOnlyForARunningServerWithAValidKey() throws Exception
	{
		ServiceDeskServer.newSession();
		ServiceDeskServer.signIn("administrator", "administrator");
		// A wrong key is refused with failure-invalidapikey even though the server is reachable.
		assertEquals("failure-invalidapikey", saveServerSettings(dc.getPort(), "not-the-key"));
		int closedPort;
		// Binding port 0 and then closing the socket leaves a port with nothing listening. Saving
		// against it therefore reports failure-noconnect.
		try(ServerSocket socket = new ServerSocket(0))
		{
			closedPort = socket.getLocalPort();
		}
		assertEquals("failure-noconnect", saveServerSettings(closedPort, KEY));
		assertEquals("success", saveServerSettings(dc.getPort(), KEY));
		// A good save turns DC_PLUGIN_MODE on. The shared server is reached over plain HTTP, so
		// isDCHttps is 0.
		assertEquals("true", value("SELECT PARAMVALUE FROM GlobalConfig WHERE CATEGORY = 'DESKTOPCENTRAL' AND PARAMETER = 'DC_PLUGIN_MODE'"));
		String res = ServiceDeskServer.call("GET", "/DCActions.do?action=getDcHttpsStatus", null);
		assertTrue(res, res.contains("\"isDCHttps\":0") && res.contains("\"call_status\":\"success\""));
	}

	@Test
	public void removedServerSettingsTakeTheirActionAndConfigurationWithThem() throws Exception
	{
		ServiceDeskServer.newSession();
		ServiceDeskServer.signIn("administrator", "administrator");
		assertEquals("success", saveServerSettings(dc.getPort(), KEY));
		// The UEM Products service id is read first so its ServiceAction rows can be counted after
		// removal. The next query checks that no ServiceActionConfig row outlives its action.
		long service = first("SELECT SERVICEID FROM Services WHERE SERVICENAME = 'UEM Products'");
		assertTrue(ServiceDeskServer.call("POST", "/DCActions.do?action=remove_server_settings", "").contains("\"status\":\"success\""));
		assertEquals("0", value("SELECT COUNT(*) FROM ServiceAction WHERE SERVICEID = ?", service));
		assertEquals("0", value("SELECT COUNT(*) FROM ServiceActionConfig c WHERE NOT EXISTS (SELECT 1 FROM ServiceAction a WHERE a.SERVICEACTIONID = c.SERVICEACTIONID)"));
		assertEquals("success", saveServerSettings(dc.getPort(), KEY));
		// Saving again must recreate exactly one Basic action for the service.
		assertEquals("1", value("SELECT COUNT(*) FROM ServiceAction a JOIN Services s ON s.SERVICEID = a.SERVICEID WHERE s.SERVICENAME = 'UEM Products' AND a.ACTIONNAME = 'Basic'"));
	}

	@Test
	public void serverDownIsAnsweredAsNotReachable() throws Exception
	{
		ServiceDeskServer.newSession();
		ServiceDeskServer.signIn("administrator", "administrator");
		// A second server is saved and then stopped, so the settings point at a port with nothing
		// behind it. The finally stops it even if the save fails.
		DCServerStandIn other = new DCServerStandIn(0, KEY);
		other.start();
		try
		{
			assertEquals("success", saveServerSettings(other.getPort(), KEY));
		}
		finally
		{
			other.stop();
		}
		String res = ServiceDeskServer.call("GET", "/DCActions.do?action=getDcHttpsStatus", null);
		// With that server gone, the HTTPS status is -1 and agent settings fail as not reachable.
		assertTrue(res, res.contains("\"isDCHttps\":-1"));
		res = ServiceDeskServer.call("GET", "/DCActions.do?action=get_agent_settings", null);
		assertTrue(res, res.contains("\"call_status\":\"failure\"") && res.contains("not running or cannot be reached"));
		// Points the settings back at the shared server for the tests that follow.
		assertEquals("success", saveServerSettings(dc.getPort(), KEY));
	}

	@Test
	public void synchTaskPullsTheServerConfiguration() throws Exception
	{
		ServiceDeskServer.newSession();
		ServiceDeskServer.signIn("administrator", "administrator");
		assertEquals("success", saveServerSettings(dc.getPort(), KEY));
		// Integer division truncates to the minute, then 3600000 ms takes off one hour. For
		// example, 10:47:31.250 becomes 09:47:00.000. This exact value is compared with
		// LASTCONTACTTIME at the end.
		long contacted = System.currentTimeMillis() / 60000 * 60000 - 3600000;
		dc.addComputer(9101, "dcserver-ws-1", contacted);
		dc.addComputer(9102, "dcserver-ws-2", contacted);
		// Only dcserver-ws-1 is made known to the help desk: a resource in a scannable state, a
		// SystemInfo row, and a mapping to DC computer 9101 as a UEM Agent. Computer 9102 goes on
		// the delete queue instead.
		update("INSERT INTO ResourceState (DISPLAYSTATE, ISSCANENABLED) VALUES (?, TRUE)", "dcserver-state");
		update("INSERT INTO Resources (RESOURCENAME, RESOURCESTATEID) SELECT ?, MAX(RESOURCESTATEID) FROM ResourceState WHERE DISPLAYSTATE = 'dcserver-state'", "dcserver-ws-1");
		update("INSERT INTO SystemInfo (WORKSTATIONID, WORKSTATIONNAME) SELECT RESOURCEID, RESOURCENAME FROM Resources WHERE RESOURCENAME = ?", "dcserver-ws-1");
		update("INSERT INTO Resources_OtherAppsMap (RESOURCEID, OTHERAPPID, SCANTYPE) SELECT RESOURCEID, 9101, (SELECT TYPEID FROM DiscoveryTypeConstants WHERE TYPENAME = 'UEM Agent') FROM Resources WHERE RESOURCENAME = ?", "dcserver-ws-1");
		update("INSERT INTO UEMDeleteQueue (DCRESOURCEID) VALUES (CAST(? AS BIGINT))", "9102");
		// As the task engine does when the task's time comes
		update("UPDATE Task_Input SET SCHEDULE_TIME = CAST(? AS TIMESTAMP) WHERE TASK_ID = (SELECT TASK_ID FROM TaskEngine_Task WHERE TASK_NAME = 'SynchDCConfigurationTask')", new Timestamp(System.currentTimeMillis() - 1000).toString());
		// Polls for up to a minute until the task has both removed 9102 from the DC server and
		// cleared its queue row. The asserts below then show which of the two failed.
		long end = System.currentTimeMillis() + 60000;
		while((dc.hasComputer(9102) || value("SELECT DCRESOURCEID FROM UEMDeleteQueue WHERE DCRESOURCEID = 9102") != null) && System.currentTimeMillis() < end)
		{
			Thread.sleep(500);
		}
		assertFalse("the queued computer was not removed from the DC server", dc.hasComputer(9102));
		assertTrue(dc.hasComputer(9101));
		assertEquals(null, value("SELECT DCRESOURCEID FROM UEMDeleteQueue WHERE DCRESOURCEID = 9102"));
		// The task copies the server info set at class start into GlobalConfig and DCParameters.
		assertEquals("http://127.0.0.1/dcserver-test-patch", value("SELECT PARAMVALUE FROM GlobalConfig WHERE CATEGORY = 'DESKTOPCENTRAL' AND PARAMETER = 'DC_PATCH_URL'"));
		assertEquals("true", value("SELECT PARAMVALUE FROM GlobalConfig WHERE CATEGORY = 'DESKTOPCENTRAL' AND PARAMETER = 'SHOW_DC_SECURITY_UPDATE_MSG'"));
		assertEquals("0", value("SELECT PARAMVALUE FROM GlobalConfig WHERE CATEGORY = 'DESKTOPCENTRAL' AND PARAMETER = 'DC_EOS_MSG'"));
		assertEquals("true", value("SELECT PARAMVALUE FROM DCParameters WHERE PARAMNAME = 'SHOW_PWD_RESET_MSG'"));
		assertEquals("true", value("SELECT PARAMVALUE FROM DCParameters WHERE PARAMNAME = 'IS_DC_COMPATIBLE'"));
		// The DC computer's contact time is copied into the SystemInfo row of dcserver-ws-1.
		assertEquals(String.valueOf(contacted), value("SELECT s.LASTCONTACTTIME FROM SystemInfo s JOIN Resources r ON r.RESOURCEID = s.WORKSTATIONID WHERE r.RESOURCENAME = 'dcserver-ws-1'"));
	}

	@Test
	public void groupScanOfAnAgentComputerIsScannedThroughTheServer() throws Exception
	{
		ServiceDeskServer.newSession();
		ServiceDeskServer.signIn("administrator", "administrator");
		assertEquals("success", saveServerSettings(dc.getPort(), KEY));
		// The DC computer carries a domain suffix while the help desk resource has none. The test
		// expects the group scan to match them anyway.
		dc.addComputer(9201, "dcserver-agent-1.corp.local", "127.0.0.1", System.currentTimeMillis());
		update("INSERT INTO ResourceState (DISPLAYSTATE, ISSCANENABLED) VALUES (?, TRUE)", "dcserver-scan-state");
		// update returns the new row's id, which is sent as ciId.
		long wsId = update("INSERT INTO Resources (RESOURCENAME, RESOURCESTATEID) SELECT ?, MAX(RESOURCESTATEID) FROM ResourceState WHERE DISPLAYSTATE = 'dcserver-scan-state'", "dcserver-agent-1");
		String res = ServiceDeskServer.call("POST", "/DomainScan.do", "isgroupScan=true&ciId=" + wsId);
		assertTrue(res, res.startsWith("200 "));
		long end = System.currentTimeMillis() + 30000;
		// first gives -1 while no SDPJobsInfo row exists, so this waits up to 30 seconds for the
		// job to be recorded.
		while(first("SELECT DCJOBID FROM SDPJobsInfo WHERE DCRESOURCEID = 9201") == -1 && System.currentTimeMillis() < end)
		{
			Thread.sleep(500);
		}
		assertTrue("the server started no scan of the computer", dc.lastJob(9201, "scan") != 0);
		assertEquals(dc.lastJob(9201, "scan"), first("SELECT DCJOBID FROM SDPJobsInfo WHERE DCRESOURCEID = 9201"));
		assertEquals("ONGOING", value("SELECT s.STATUS FROM SDPJobsInfo j JOIN ScanJobStatuses s ON s.STATUSID = j.STATUSID WHERE j.DCRESOURCEID = 9201"));
	}

	@Test
	public void groupScanCountsOnlyDownAgentsAsAgentDown() throws Exception
	{
		ServiceDeskServer.newSession();
		ServiceDeskServer.signIn("administrator", "administrator");
		assertEquals("success", saveServerSettings(dc.getPort(), KEY));
		// Last contact five hours ago makes 9211 a down agent. The two expired workstations are
		// known only to the help desk and are put in the Expired state, so the expected agent-down
		// count is 1.
		dc.addComputer(9211, "dcserver-down-1.corp.local", "127.0.0.21", System.currentTimeMillis() - 5 * 3600000L);
		String ids = "";
		for(String name : new String[]{"dcserver-down-1", "dcserver-expired-1", "dcserver-expired-2"})
		{
			// Builds a list of ids, each preceded by ';'; substring(1) later drops the leading
			// separator.
			ids += ";" + ServiceDeskServer.id(ServiceDeskServer.api("POST", "/api/v3/asset_workstations", "{\"asset_workstation\":{\"name\":\"" + name + "\"}}"), "asset_workstation");
		}
		update("UPDATE Resources SET RESOURCESTATEID = (SELECT RESOURCESTATEID FROM ResourceState WHERE DISPLAYSTATE = 'Expired') WHERE RESOURCENAME LIKE 'dcserver-expired-%'");
		String res = ServiceDeskServer.call("POST", "/DomainScan.do", "isgroupScan=true&ciId=" + ids.substring(1));
		// Cuts the token id out of the audit_token_id table cell in the HTML answer. waitFor polls
		// until discovery of that token is COMPLETED.
		String token = res.replaceAll("(?s).*<td>audit_token_id</td><td>([0-9]+)</td>.*", "$1");
		assertEquals(1L, ((Number) waitFor("SELECT AGENT_NOT_LIVE_FINAL_COUNT FROM AuditTokens WHERE TOKENID = ? AND DISCOVERY_STATUS = 'COMPLETED'", Long.valueOf(token))).longValue());
	}

	@Test
	public void serverInfoSyncReachesTheServerOverHttps() throws Exception
	{
		ServiceDeskServer.newSession();
		ServiceDeskServer.signIn("administrator", "administrator");
		// A separate server that also listens over HTTPS. The saved settings use its plain port
		// with is_https false, so only the sync can report HTTPS.
		DCServerStandIn secure = new DCServerStandIn(0, KEY);
		secure.setServerInfo("buildNumber", "114253000");
		secure.setServerInfo("isFIPSModeEnabled", false);
		secure.start();
		try
		{
			secure.startHttps(0);
			assertEquals("success", saveServerSettings(secure.getPort(), KEY));
			// The underscore is escaped for LIKE. The count is kept to check later that the syncs
			// added no KEY_ rows.
			String renamed = value("SELECT COUNT(*) FROM IntegrationKeyDefinition WHERE NAME LIKE 'KEY\\_%'");
			// the DC server syncs without a session
			ServiceDeskServer.newSession();
			// The fresh session has no sign-in; only the API key is sent, as a form field.
			String res = ServiceDeskServer.call("POST", "/servlet/SDPAERequestHandler?action=syncServerInfo", "apiKey=" + KEY);
			assertTrue(res, res.contains("<Result>Success</Result>"));
			ServiceDeskServer.signIn("administrator", "administrator");
			res = ServiceDeskServer.call("GET", "/DCActions.do?action=getDcHttpsStatus", null);
			assertTrue(res, res.contains("\"isDCHttps\":1"));
			// the first sync makes the help desk's integration key (stored encrypted, no expiry) and hands it to the server (after its answer)
			String key = CryptoUtil.decrypt(String.valueOf(waitFor("SELECT KEY FROM IntegrationKeyDefinition WHERE NAME = 'UEMS SERVER SILENT INSTALLATION INTEGRATION KEY' AND VALIDITY = -1")));
			assertEquals(key, helpDeskKey(secure, key));
			// the server is given another key for the help desk; the next sync hands it the stored key again
			JSONObject stale = new JSONObject().put("serverProtocol", "http").put("serverName", "127.0.0.1").put("serverPort", ServiceDeskServer.port()).put("sdpAuthKey", Base64.getEncoder().encodeToString("stale".getBytes()));
			HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + secure.getPort() + "/dcapi/integrations/connection/configure?application=SDP")).header("Authorization", KEY)
				.POST(HttpRequest.BodyPublishers.ofString(stale.toString())).build(), HttpResponse.BodyHandlers.ofString());
			assertEquals("stale", secure.getHelpDeskKey("ServiceDeskPlus"));
			ServiceDeskServer.newSession();
			res = ServiceDeskServer.call("POST", "/servlet/SDPAERequestHandler?action=syncServerInfo", "apiKey=" + KEY);
			assertTrue(res, res.contains("<Result>Success</Result>"));
			assertEquals(key, helpDeskKey(secure, key));
			assertEquals("1", value("SELECT COUNT(*) FROM IntegrationKeyDefinition WHERE NAME = 'UEMS SERVER SILENT INSTALLATION INTEGRATION KEY'"));
			assertEquals(renamed, value("SELECT COUNT(*) FROM IntegrationKeyDefinition WHERE NAME LIKE 'KEY\\_%'"));
			ServiceDeskServer.signIn("administrator", "administrator");
			// the key signs the server in: it uploads the logs it collects to the help desk's address (this test server's) with it
			update("MERGE INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) KEY (CATEGORY, PARAMETER) VALUES ('SDDnsName', 'WEB_URL', ?)", "127.0.0.1:" + ServiceDeskServer.port());
			assertTrue(ServiceDeskServer.call("POST", "/servlet/SDPAERequestHandler?action=syncServerInfo", "apiKey=" + KEY).contains("<Result>Success</Result>"));
			// The directory is deleted first, so list() returns null until the upload writes a
			// file. The loop waits up to 30 seconds for that.
			File logs = new File(SDDataManager.getInstance().getRootDir(), "logs/UEM logs");
			FileUtils.deleteDirectory(logs);
			assertTrue(ServiceDeskServer.call("POST", "/DCActions.do", "action=ec_logs_download").contains("\"dc_logs_download_status\":\"initiated\""));
			for(long end = System.currentTimeMillis() + 30000; logs.list() == null && System.currentTimeMillis() < end; )
			{
				Thread.sleep(300);
			}
			assertTrue(logs.list()[0], logs.list()[0].endsWith("_logs_1.zip"));
			long keyId = first("SELECT ID FROM IntegrationKeyDefinition WHERE NAME = 'UEMS SERVER SILENT INSTALLATION INTEGRATION KEY'");
			ServiceDeskServer.newSession();
			// The key alone, as an AUTHTOKEN header without a session, is accepted; an unknown
			// token gets 401.
			assertTrue(ServiceDeskServer.call("GET", "/api/v3/integration_keys/" + keyId, null, "AUTHTOKEN", key).startsWith("200 "));
			assertTrue(ServiceDeskServer.call("POST", "/servlet/DCIntegrationServlet", "operation=uploadLogs", "AUTHTOKEN", "not-a-key").startsWith("401 "));
			// a deleted key signs nobody in
			ServiceDeskServer.signIn("administrator", "administrator");
			assertTrue(ServiceDeskServer.call("DELETE", "/api/v3/integration_keys/" + keyId, null).startsWith("200 "));
			ServiceDeskServer.newSession();
			assertTrue(ServiceDeskServer.call("POST", "/servlet/DCIntegrationServlet", "operation=uploadLogs", "AUTHTOKEN", key).startsWith("401 "));
			ServiceDeskServer.signIn("administrator", "administrator");
			// a key acts with its own roles: the administrator's key that holds CommonRole alone may not upload (SDAdmin)
			String res2 = ServiceDeskServer.api("POST", "/api/v3/integration_keys", "{\"integration_key\":{\"name\":\"guest\",\"status\":\"active\",\"technician_id\":" + value("SELECT USER_ID FROM AaaLogin WHERE NAME = 'administrator'")
				+ ",\"roles\":[" + value("SELECT ROLE_ID FROM AaaRole WHERE NAME = 'CommonRole'") + "]}}");
			String guest = new JSONObject(res2.substring(4)).getJSONObject("integration_key").getString("key");
			ServiceDeskServer.newSession();
			// The whole answer is compared: status 200 with an empty body.
			assertEquals("200 ", ServiceDeskServer.call("POST", "/servlet/DCIntegrationServlet", "operation=uploadLogs", "AUTHTOKEN", guest));
			// only SDAdmin reads, makes, edits and deletes keys: neither that key nor a requester (no roles) nor a technician without SDAdmin may
			String input = "input_data=" + URLEncoder.encode("{\"integration_key\":{\"name\":\"guest2\"}}", "UTF-8");
			assertTrue(ServiceDeskServer.call("POST", "/api/v3/integration_keys", input, "AUTHTOKEN", guest).contains("\"status_code\":4002"));
			ServiceDeskServer.addLoginWithoutRole("dcserver.requester", "Secret-123");
			ServiceDeskServer.addLoginWithoutRole("dcserver.technician", "Secret-123");
			// The technician login gets a PortalTechnicians row in the default help desk but no
			// role. That row is its only difference from the requester.
			update("INSERT INTO PortalTechnicians (ID, USERID, HELPDESKID) SELECT 970301, USER_ID, (SELECT ID FROM HelpDeskDetails WHERE IS_DEFAULT = TRUE) FROM AaaLogin WHERE NAME = 'dcserver.technician'");
			String guestKey = "/api/v3/integration_keys/" + first("SELECT ID FROM IntegrationKeyDefinition WHERE NAME = 'guest'");
			for(String user : new String[]{"dcserver.requester", "dcserver.technician"})
			{
				ServiceDeskServer.newSession();
				ServiceDeskServer.signIn(user, "Secret-123");
				for(String[] call : new String[][]{{"GET", "/api/v3/integration_keys", null}, {"POST", "/api/v3/integration_keys", input}, {"PUT", guestKey, input}, {"DELETE", guestKey, null}})
				{
					assertTrue(user + " " + call[0], ServiceDeskServer.call(call[0], call[1], call[2]).contains("\"status_code\":4002"));
				}
			}
			// Restores the administrator session for the tests that follow.
			ServiceDeskServer.newSession();
			ServiceDeskServer.signIn("administrator", "administrator");
		}
		finally
		{
			// Runs even when an assertion fails. The line after it points the settings back at the
			// shared server.
			secure.stop();
		}
		assertEquals("success", saveServerSettings(dc.getPort(), KEY));
	}

	@Test
	public void customerDetailsUpdateIsTakenAsDoneWhenTheServerAnswersSuccess() throws Exception
	{
		ServiceDeskServer.newSession();
		ServiceDeskServer.signIn("administrator", "administrator");
		assertEquals("success", saveServerSettings(dc.getPort(), KEY));
		// no route of the program reaches this call (its one caller, DCBundlingUtil.handleDCSyncForStartUp, has none)
		assertTrue(DCAPIChannel.getInstance().updateSDPCustomerDetailsToDC(KEY));
	}

	/** The key the server holds for the help desk, once it is the expected one (or after 30 seconds). */
	private static String helpDeskKey(DCServerStandIn server, String expected) throws Exception
	{
		// Polls every 200 ms because the key reaches the server after the sync has answered. At
		// the deadline it returns whatever is held, so the caller's assertEquals shows the actual
		// key.
		long end = System.currentTimeMillis() + 30000;
		while(!expected.equals(server.getHelpDeskKey("ServiceDeskPlus")) && System.currentTimeMillis() < end)
		{
			Thread.sleep(200);
		}
		return server.getHelpDeskKey("ServiceDeskPlus");
	}

	@Test
	public void remoteControlConnectsKnownComputersThroughTheServer() throws Exception
	{
		ServiceDeskServer.newSession();
		ServiceDeskServer.signIn("administrator", "administrator");
		assertEquals("success", saveServerSettings(dc.getPort(), KEY));
		dc.addComputer(9301, "dcserver-rc-1.corp.local", "127.0.0.31", System.currentTimeMillis());
		dc.addComputer(9302, "dcserver-rc-2.corp.local", "127.0.0.32", System.currentTimeMillis());
		// The new WorkOrder id is used as requestId and for the Notes check.
		long request = update("INSERT INTO WorkOrder (TITLE) VALUES ('dcserver remote help')");
		for(long id = 9301; id <= 9302; id++)
		{
			// For id 9301 the name is dcserver-rc-1.
			String name = "dcserver-rc-" + (id - 9300);
			JSONObject res = invokeTool(new JSONObject().put("action", "remotecontrol").put("computerName", name + ".corp.local").put("requestId", String.valueOf(request)).put("reasonMessage", "Printer setup"));
			assertEquals(res.toString(), "success", res.getString("sdp_status"));
			String uri = res.getString("rds_uri");
			// The viewer URL must carry the shared server's port, the DC resource id, the reason
			// and the short name.
			assertTrue(uri, uri.startsWith("http://127.0.0.1:" + dc.getPort() + "/htmlViewer?resourceId=" + id + "&connectReason=Printer setup&connectTo=Desktop&displayname=" + name + "&viewerkey="));
			assertTrue(uri, uri.contains("&osName=Windows&") && uri.contains("&agent_ipaddress=127.0.0." + (id - 9270) + "&") && uri.contains("&viewOnlyMode=false&") && uri.contains("&authticket=") && uri.contains("&integrationMode=true"));
			// the history of the connection made becomes a note of the request
			invokeTool(new JSONObject().put("action", "getRemoteControlHistory").put("connectionid", res.get("connection_id")).put("requestId", String.valueOf(request)));
			assertEquals("1", value("SELECT COUNT(*) FROM Notes WHERE WORKORDERID = ? AND NOTESTEXT LIKE ?", request, "%Remote Control Successfully Initiated%ComputerName </b></td><td>: " + name + "</td>%"));
		}
		// A computer the DC server does not know answers computernotavailable.
		JSONObject res = invokeTool(new JSONObject().put("action", "remotecontrol").put("computerName", "dcserver-rc-9.corp.local").put("reasonMessage", "Printer setup"));
		assertEquals(res.toString(), "computernotavailable", res.getString("sdp_status"));
	}

	@Test
	public void warrantyOfAKnownDellWorkstationIsScannedByTheServer() throws Exception
	{
		ServiceDeskServer.newSession();
		ServiceDeskServer.signIn("administrator", "administrator");
		assertEquals("success", saveServerSettings(dc.getPort(), KEY));
		// Only dcserver-dell-1 exists on the DC server.
		dc.addComputer(9401, "dcserver-dell-1", System.currentTimeMillis());
		long[] ids = new long[2];
		// Both workstations are Dell machines with service tags, so they differ only in whether
		// the DC server knows them.
		for(int i = 0; i < 2; i++)
		{
			ids[i] = update("INSERT INTO Resources (RESOURCENAME) VALUES (?)", "dcserver-dell-" + (i + 1));
			update("INSERT INTO SystemInfo (WORKSTATIONID, WORKSTATIONNAME, MANUFACTURER, SERVICETAG) VALUES (?, ?, 'Dell Inc.', ?)", ids[i], "dcserver-dell-" + (i + 1), "ST-DELL-" + i);
		}
		String res = ServiceDeskServer.call("POST", "/servlet/AJaxServlet", "action=getDCWarranty&entityId=" + ids[0]);
		// The known workstation answers with its DC resource id, and the server must have recorded
		// a warranty job for it.
		assertEquals("200 {\"dcResourceId\":9401}", res);
		assertTrue("the server ran no warranty scan", dc.lastJob(9401, "warranty") != 0);
		res = ServiceDeskServer.call("POST", "/servlet/AJaxServlet", "action=getDCWarranty&entityId=" + ids[1]);
		// The second workstation is unknown to the DC server and answers Unavailable.
		assertEquals("200 {\"errorMessage\":\"Unavailable\"}", res);
	}

	@Test
	public void serverBuildIsKnownAgainAfterARestart() throws Exception
	{
		ServiceDeskServer.newSession();
		ServiceDeskServer.signIn("administrator", "administrator");
		// A server with a different build, already holding the computer the warranty call needs.
		DCServerStandIn current = new DCServerStandIn(0, KEY);
		current.setServerInfo("buildNumber", "114254100");
		current.setServerInfo("isFIPSModeEnabled", false);
		current.addComputer(9501, "dcserver-restart-1", System.currentTimeMillis());
		current.start();
		try
		{
			assertEquals("success", saveServerSettings(current.getPort(), KEY));
			long id = update("INSERT INTO Resources (RESOURCENAME) VALUES (?)", "dcserver-restart-1");
			update("INSERT INTO SystemInfo (WORKSTATIONID, WORKSTATIONNAME, MANUFACTURER, SERVICETAG) VALUES (?, ?, 'Dell Inc.', 'ST-RESTART')", id, "dcserver-restart-1");
			// calls[0] saves the help desk config on the DC server; calls[1] asks for a warranty.
			// Each answer is recorded for comparison after a simulated restart.
			String[] calls = {"action=saveSDPConfig&protocol=http&serverName=127.0.0.1&authKey=restart-key&port=" + ServiceDeskServer.port(), "action=getDCWarranty&entityId=" + id};
			String[] answers = {ServiceDeskServer.call("POST", "/servlet/AJaxServlet", calls[0]), ServiceDeskServer.call("POST", "/servlet/AJaxServlet", calls[1])};
			assertTrue(answers[0], answers[0].contains("\"connectionStatus\":true"));
			assertEquals("200 {\"dcResourceId\":9501}", answers[1]);
			// a new start holds no build in memory until a check needs it
			for(int i = 0; i < calls.length; i++)
			{
				// setIsConfigured(false) clears the in-memory state, as a new start would. Each
				// call must still give its recorded answer.
				UEMMetaDataUtil.setIsConfigured(false);
				assertEquals(answers[i], ServiceDeskServer.call("POST", "/servlet/AJaxServlet", calls[i]));
			}
			// with the settings removed the answers are not configured and not compatible, as before
			ServiceDeskServer.call("POST", "/DCActions.do?action=remove_server_settings", "");
			// After removal, calls[0] gives errorCode 1001 and the warranty answers Unavailable.
			UEMMetaDataUtil.setIsConfigured(false);
			assertTrue(ServiceDeskServer.call("POST", "/servlet/AJaxServlet", calls[0]).contains("\"errorCode\":\"1001\""));
			assertEquals("200 {\"errorMessage\":\"Unavailable\"}", ServiceDeskServer.call("POST", "/servlet/AJaxServlet", calls[1]));
		}
		finally
		{
			current.stop();
		}
		assertEquals("success", saveServerSettings(dc.getPort(), KEY));
	}

	@Test
	public void aDeploymentWhoseDownloadFailsIsLeftToBeDoneByHand() throws Exception
	{
		ServiceDeskServer.newSession();
		ServiceDeskServer.signIn("administrator", "administrator");
		int closed;
		// Same closed-port trick as above: nothing listens on the port after the socket closes.
		try(ServerSocket socket = new ServerSocket(0))
		{
			closed = socket.getLocalPort();
		}
		Path home = Files.createTempDirectory("sd-home");
		Files.createDirectories(home.resolve("conf"));
		String details = new String(Files.readAllBytes(Paths.get("conf", "dcpluginUpdateDetails.json")), StandardCharsets.UTF_8);
		Files.write(home.resolve("conf").resolve("dcpluginUpdateDetails.json"), details.replace("127.0.0.1:8392", "127.0.0.1:" + closed).getBytes(StandardCharsets.UTF_8));
		System.setProperty("server.home", home.toString());
		// The returned row id lets the finally delete exactly this row.
		long ports = update("INSERT INTO DCParameters (PARAMNAME, PARAMVALUE) VALUES ('REQUIRED_PORTS', ?)", String.valueOf(closed));
		try
		{
			// a second request while a download runs leaves it running
			update("UPDATE GlobalConfig SET PARAMVALUE = '1' WHERE CATEGORY = 'DESKTOPCENTRAL' AND PARAMETER = 'DEPLOYMENTSTATUS'");
			String res = ServiceDeskServer.call("POST", "/DCActions.do", "action=download");
			assertTrue(res, res.contains("\"init_status\":\"invalid_state\""));
			assertEquals("1", value("SELECT PARAMVALUE FROM GlobalConfig WHERE CATEGORY = 'DESKTOPCENTRAL' AND PARAMETER = 'DEPLOYMENTSTATUS'"));
			update("UPDATE GlobalConfig SET PARAMVALUE = '0' WHERE CATEGORY = 'DESKTOPCENTRAL' AND PARAMETER = 'DEPLOYMENTSTATUS'");
			res = ServiceDeskServer.call("POST", "/DCActions.do", "action=download");
			assertTrue(res, res.contains("\"init_status\":\"success\""));
			// the files cannot be fetched, so nothing is installed and the page offers the manual way
			assertEquals("true", waitFor("SELECT PARAMVALUE FROM DCParameters WHERE PARAMNAME = 'IS_PROCEED_MANUAL' AND PARAMVALUE = 'true'"));
			assertEquals("0", value("SELECT PARAMVALUE FROM GlobalConfig WHERE CATEGORY = 'DESKTOPCENTRAL' AND PARAMETER = 'DEPLOYMENTSTATUS'"));
		}
		finally
		{
			// Removes the added parameter and server.home whatever the outcome, so later tests see
			// neither.
			update("DELETE FROM DCParameters WHERE PARAMID = ?", ports);
			System.clearProperty("server.home");
		}
	}

	/** Runs a DC tool as the asset screens do (DCToolsActions.do, action InvokeTools); returns the answer. */
	private static JSONObject invokeTool(JSONObject data) throws Exception
	{
		// The tool request is URL-encoded JSON inside a form body. The answer must be 200, and
		// substring(4) drops the "200 " prefix before parsing.
		String res = ServiceDeskServer.call("POST", "/DCToolsActions.do", "action=InvokeTools&data=" + URLEncoder.encode(data.toString(), "UTF-8"));
		assertTrue(res, res.startsWith("200 "));
		return new JSONObject(res.substring(4));
	}

	/** Saves the DC server settings as the settings screen does; returns the answer's status. */
	static String saveServerSettings(int port, String apiKey) throws Exception
	{
		// The settings go as a JSON body, not a form, with the key passed through encrypted and
		// is_https always false.
		JSONObject settings = new JSONObject().put("server_name", "127.0.0.1").put("server_port", String.valueOf(port)).put("is_https", "false").put("api_key", encrypted(apiKey));
		HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + ServiceDeskServer.port() + "/DCActions.do?action=modify_server_settings").openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "application/json");
		try(OutputStream out = con.getOutputStream())
		{
			out.write(settings.toString().getBytes(StandardCharsets.UTF_8));
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// getInputStream throws on an error status, so only a success answer reaches the parse.
		// The status field of that answer is returned.
		try(InputStream in = con.getInputStream())
		{
			in.transferTo(body);
		}
		return new JSONObject(body.toString(StandardCharsets.UTF_8)).getString("status");
	}
}
