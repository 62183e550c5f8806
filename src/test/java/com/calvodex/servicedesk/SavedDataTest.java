/*
 * Each test writes rows straight into the database or saves a form or API call, then reads the
 * result back through another screen, an ajax action or a SQL query, all as the signed-in user
 * that SignedInTest provides. The call and api helpers return the HTTP status and body joined by a
 * space, as in "200 success". The update helper's result is used as the new row's id, value
 * returns one column as text, and first returns a number. The one shared setting, the system
 * property server.home, is set by a single test and cleared in its finally block.
 */
package com.calvodex.servicedesk;

import static com.calvodex.servicedesk.ServiceDeskServer.api;
import static com.calvodex.servicedesk.ServiceDeskServer.call;
import static com.calvodex.servicedesk.ServiceDeskServer.first;
import static com.calvodex.servicedesk.ServiceDeskServer.update;
import static com.calvodex.servicedesk.ServiceDeskServer.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;

import org.junit.Test;

import com.calvodex.dcserver.DCServerStandIn;

/** The screens and ajax calls that read what other screens, the seed rows and the data files hold. */
public class SavedDataTest extends SignedInTest
{
	/**
	 * Each ajax action is checked against a row inserted just before it, so the reply can only
	 * come from what the action reads from the database.
	 */
	@Test
	public void assetCallsReadWhatIsStored() throws Exception
	{
		long sw = update("INSERT INTO SoftwareList (SOFTWARENAME) VALUES ('SavedEditor')");
		assertEquals("200 success", call("POST", "/servlet/AJaxServlet", "action=update_software_desc&swId=" + sw + "&description=Text+editor"));
		assertEquals("Text editor", value("SELECT DESCRIPTION FROM SoftwareList WHERE SOFTWAREID = ?", sw));
		long product = update("INSERT INTO ComponentDefinition (COMPONENTNAME, MANUFACTURERNAME, PARTNO) VALUES ('SavedLaptop', 'SavedMaker', 'SL-1')");
		// The fetchDepreciation reply has to carry the product's manufacturer and part number as
		// attributes, as they were inserted.
		String res = call("GET", "/servlet/AJaxServlet?action=fetchDepreciation&componentId=" + product, null);
		assertTrue(res, res.contains("MANUFACTURERNAME=\"SavedMaker\" PARTNO=\"SL-1\""));
		update("INSERT INTO RegionDefinition (REGIONNAME) VALUES ('SavedRegion')");
		res = call("POST", "/servlet/AJaxServlet", "action=get_associated_region_users");
		assertTrue(res, res.contains("REGIONNAME=\"SavedRegion\""));
		// Workstation 9201 has only this OsInfo row, and for it getShowSoftware is expected to
		// answer show_software false.
		update("INSERT INTO OsInfo (WORKSTATIONID, OSNAME) VALUES (9201, 'Ubuntu 22.04')");
		assertEquals("200 {\"show_software\":false}", call("GET", "/servlet/AJaxServlet?action=getShowSoftware&wsId=9201", null));
		// An O365Account row holding only a tenant name is enough for checkForO365AccCreds to
		// answer true.
		update("INSERT INTO O365Account (TENANTNAME) VALUES ('saved-tenant')");
		assertEquals("200 true", call("GET", "/servlet/AJaxServlet?action=checkForO365AccCreds", null));
	}

	/**
	 * The same form is posted twice: the first save must succeed without the domain list error,
	 * the second must fail with Exist, and DomainInfo must still hold exactly one row for the
	 * name.
	 */
	@Test
	public void domainIsAddedOnceAndListed() throws Exception
	{
		String form = "name=saved.example.test&domainController=127.0.0.1&loginName=scanner&password=pw&description=Saved+domain&isPublicDomain=true&addButton=Save";
		String res = call("POST", "/EditDomain.do?mode=save", form);
		assertTrue(res, res.contains("<td>operation_success</td>") && !res.contains("Problem while fetching domains list"));
		res = call("POST", "/EditDomain.do?mode=save", form);
		assertTrue(res, res.contains("<td>operation_failed</td><td>Exist</td>"));
		assertEquals("1", value("SELECT COUNT(*) FROM DomainInfo WHERE DOMAINNAME = ?", "saved.example.test"));
		assertEquals("Saved domain", value("SELECT COMMENTS FROM DomainInfo WHERE DOMAINNAME = ?", "saved.example.test"));
	}

	/**
	 * The daily start time lies 730 days in the past, and the saved schedule's next run must come
	 * less than one day after the current time.
	 */
	@Test
	public void dailyScanScheduleStartedLongAgoGetsItsNextRun() throws Exception
	{
		// a daily scan first set two years ago, saved again with its start date and time
		long day = 24L * 60 * 60 * 1000;
		String input = "{\"rediscoverySettings\":{\"enableRediscovery\":false},\"auditCleanupSettings\":{\"enableAuditCleanup\":false},"
			+ "\"scheduleSettings\":{\"isEnabled\":true,\"scheduleType\":\"Daily\",\"dailyTime\":" + (System.currentTimeMillis() - 730 * day) + "}}";
		call("POST", "/ScheduleScan.do?action=save&input_data=" + URLEncoder.encode(input, "UTF-8"), null);
		// value gives null when the schedule has no task row, and the assertion below treats null
		// as a failure.
		String next = value("SELECT t.SCHEDULE_TIME FROM Task_Input t JOIN Schedule s ON s.SCHEDULE_ID = t.SCHEDULE_ID WHERE s.SCHEDULE_NAME = 'WorkStationCalendarSchedule'");
		assertTrue(String.valueOf(next), next != null && Timestamp.valueOf(next).getTime() - System.currentTimeMillis() < day);
	}

	@Test
	public void weeklyScanScheduleIsReadBackAndOldScanHistoryCleanedUp() throws Exception
	{
		String input = "{\"rediscoverySettings\":{\"enableRediscovery\":false},\"auditCleanupSettings\":{\"enableAuditCleanup\":true,\"auditCleanupInterval\":30},"
			+ "\"scheduleSettings\":{\"isEnabled\":true,\"scheduleType\":\"Weekly\",\"weeklyTime\":\"14:30\",\"selectedDays\":[2,4]}}";
		// The selected days are sent as the numbers [2,4] and read back by getDetails as the
		// strings ["2","4"].
		call("POST", "/ScheduleScan.do?action=save&input_data=" + URLEncoder.encode(input, "UTF-8"), null);
		String res = call("GET", "/ScheduleScan.do?action=getDetails", null);
		assertTrue(res, res.contains("\"scheduleType\":\"Weekly\"") && res.contains("\"selectedDays\":[\"2\",\"4\"]") && res.contains("\"weeklyTime\":\"14:30\""));

		// The history group's source is the SCAN operation source; the old row's OPERATIONTIME of
		// 1000 ms lies far outside the 30 day cleanup interval, while the recent row's is the
		// current time.
		long group = update("INSERT INTO AssetHistoryGroup (SOURCE) SELECT SOURCEID FROM OperationSource WHERE NAME = 'SCAN'");
		long old = update("INSERT INTO AssetHistory (RESOURCEID, GROUP_ID, OPERATIONTIME) VALUES (9202, ?, 1000)", group);
		long recent = update("INSERT INTO AssetHistory (RESOURCEID, GROUP_ID, OPERATIONTIME) VALUES (9202, ?, ?)", group, System.currentTimeMillis());
		// An audit token from 2001 is linked to resource 9202 through ScanToken and SDPJobsInfo,
		// so the cleanup is expected to remove both links.
		long token = update("INSERT INTO AuditTokens (AUDITTOKEN, SCANSTARTTIME) VALUES ('saved-old', ?)", Timestamp.valueOf("2001-01-01 00:00:00"));
		update("INSERT INTO ScanToken (RESOURCEID, AUDITTOKENID) VALUES (9202, ?)", token);
		update("INSERT INTO SDPJobsInfo (RESOURCEID, AUDITTOKENID) VALUES (9202, ?)", token);
		// Moving the CleanupAudit task's schedule one second into the past makes it due at once.
		update("UPDATE Task_Input SET SCHEDULE_TIME = ? WHERE TASK_ID = (SELECT TASK_ID FROM TaskEngine_Task WHERE TASK_NAME = 'CleanupAudit')", new Timestamp(System.currentTimeMillis() - 1000));
		// Polls every 500 ms for at most 120 rounds, so about 60 seconds, and stops as soon as the
		// SDPJobsInfo rows for 9202 are gone.
		for(int i = 0; i < 120 && first("SELECT COUNT(*) FROM SDPJobsInfo WHERE RESOURCEID = 9202") > 0; i++)
		{
			Thread.sleep(500);
		}
		// The assertion expects first to give -1 when no row matches, so the old history row must
		// be deleted and the recent one kept.
		assertEquals(-1, first("SELECT HISTORYID FROM AssetHistory WHERE HISTORYID = ?", old));
		assertEquals(recent, first("SELECT HISTORYID FROM AssetHistory WHERE HISTORYID = ?", recent));
		// A sum of 0 means both the ScanToken and the SDPJobsInfo rows are gone.
		assertEquals(0, first("SELECT COUNT(*) FROM ScanToken WHERE AUDITTOKENID = ?", token) + first("SELECT COUNT(*) FROM SDPJobsInfo WHERE RESOURCEID = 9202"));
	}

	@Test
	public void seededStateIsAnswered() throws Exception
	{
		String res = call("GET", "/servlet/AJaxServlet?action=getScheduleDetailsForSNMPDataSync", null);
		assertTrue(res, res.startsWith("200 ") && res.contains("\"snmp_sync_status\":\"0\""));
		res = call("GET", "/DCActions.do?action=status", null);
		assertTrue(res, res.contains("\"call_status\":\"success\"") && res.contains("\"integration_error\":{\"status\":\"false\"}"));
		// The requester is made active in the default help desk's portal, which the OBO search
		// must find by its first name.
		long user = update("INSERT INTO AaaUser (FIRST_NAME) VALUES ('Saved Requester')");
		update("INSERT INTO SDUser (USERID, STATUS) VALUES (?, 'ACTIVE')", user);
		update("INSERT INTO PortalUsers (USERID, HELPDESKID, STATUS) SELECT ?, ID, 'ACTIVE' FROM HelpDeskDetails WHERE IS_DEFAULT = TRUE", user);
		res = call("GET", "/servlet/AJaxServlet?action=getOBOUserDetails&search=Saved+Requester", null);
		assertTrue(res, res.contains("USER_USERID: \"" + user + "\""));
		// the administrator owns the default portal and configures the request and task modules
		res = api("GET", "/api/v3/portals", null);
		assertTrue(res, res.contains("\"owners\":[{\"name\":\"administrator\""));
		// The action saved here must appear in the list that the next call returns.
		api("POST", "/api/v3/app_service_actions", "{\"app_service_action\":{\"name\":\"saved request hook\",\"module\":\"request\"}}");
		res = api("GET", "/api/v3/app_service_actions", null);
		assertTrue(res, res.contains("\"name\":\"saved request hook\""));
	}

	@Test
	public void assetNotificationKeepsItsTechnicians() throws Exception
	{
		// Only the asset expiry notice is turned on, with the administrator's user id as its
		// technician list.
		long admin = first("SELECT USER_ID FROM AaaUser WHERE FIRST_NAME = 'administrator'");
		String data = "{\"notifyAuditChanges\":false,\"notifySWUnderCompliance\":false,\"notifyProhibitedSoftware\":false,\"notifyProhibitedSWToUsers\":false,\"notifyLeaseExpiry\":false,"
			+ "\"notifyAssetWarrantyExpiry\":false,\"notifyThresholdCountCrossover\":false,\"notifyAssetExpiry\":true,\"selectedNotifyAssetExpiry_TechList\":\"" + admin + "\","
			+ "\"notifyAssetExpiryEmailIDs\":\"assets@saved.example.test\",\"notifyAssetExpiryBefore\":\"10\",\"notifyAssetExpiryAfter\":\"\",\"notifyAssetExpiryFrequency\":\"\"}";
		call("POST", "/AssetDefaultConfig.do", "isAjaxSubmit=ajaxSubmit&formName=assetForm&data=" + URLEncoder.encode(data, "UTF-8"));
		// The technician is followed from the notification through the escalation mediator to its
		// EscalateToN row.
		assertEquals(admin, first("SELECT e.USERID FROM NotificationContent n JOIN EscalateToMediator m ON m.ESCALATETOID = n.ESCALATETOID JOIN EscalateToN e ON e.ESCALATETOID = m.ESCALATETOID WHERE n.NOTIFICATIONTYPE = 'Notify_Asset_Expiry'"));
	}

	@Test
	public void dataFilesAndMessagesAreServed() throws Exception
	{
		String res = call("GET", "/servlet/AJaxServlet?action=whats_new&version=14500", null);
		// The regex takes the first "id" value; when the reply has none, replaceAll leaves the
		// text unchanged, so slide equals res and the next assertion fails.
		String slide = res.replaceAll("(?s).*?\"id\":\"([^\"]+)\".*", "$1");
		assertTrue(res, res.startsWith("200 {") && !slide.equals(res));
		// Once the slide is recorded as the last one seen, it must be missing from the next
		// whats_new reply.
		assertTrue(call("POST", "/servlet/AJaxServlet", "action=whatsnew_lastslide&version=14500&slide=" + slide).contains("success"));
		res = call("GET", "/servlet/AJaxServlet?action=whats_new&version=14500", null);
		assertTrue(res, !res.contains("\"id\":\"" + slide + "\""));
		assertEquals("200 {}", call("GET", "/servlet/AJaxServlet?action=getSMSConfigJSON", null));
		// Reconciling resources 1 and 2 is expected to fail with status 500 and a resolved message
		// rather than the raw key asset.actions.reconcile.
		res = call("POST", "/servlet/AJaxServlet", "action=reconcile&resource1=1&resource2=2&assetType=asset_asset");
		assertTrue(res, res.contains("<status>500</status>") && !res.contains("asset.actions.reconcile"));

		// the DC deployment page's licence agreement and download link, from the shipped details file pointed at a stand-in's port
		DCServerStandIn dc = new DCServerStandIn(0, "saved-key");
		dc.setDownload("license-agreement.html", "Saved agreement text");
		dc.start();
		Path home = Files.createTempDirectory("sd-home");
		Files.createDirectories(home.resolve("conf"));
		String details = new String(Files.readAllBytes(Paths.get("conf", "dcpluginUpdateDetails.json")), StandardCharsets.UTF_8);
		Files.write(home.resolve("conf").resolve("dcpluginUpdateDetails.json"), details.replace("127.0.0.1:8392", "127.0.0.1:" + dc.getPort()).getBytes(StandardCharsets.UTF_8));
		System.setProperty("server.home", home.toString());
		try
		{
			res = call("GET", "/DCActions.do?action=show_dc_license_agreement", null);
			assertTrue(res, res.contains("<td>agreement_content</td><td>Saved agreement text</td>"));
			res = call("GET", "/DCActions.do?action=get_dc_download_link", null);
			assertTrue(res, res.contains("\"dc_download_link\":\"http://127.0.0.1:" + dc.getPort() + "/downloads/dc_setup.exe\""));
		}
		finally
		{
			System.clearProperty("server.home");
			dc.stop();
		}
	}
}
