/*
 * Runs asset discovery and inventory end to end against a server left with no endpoint-management
 * server. Covered: the credentials library, node and domain scans, network and agent scans,
 * reconciling, warranty notices, the scan schedule, licence types and compliance. Calls return the
 * HTTP status, a space and the body; body() strips the status before JSON parsing. Agent scans are
 * XML documents, built by scanDocument and edited with string replacement, posted to
 * ScanDataServlet; results are checked with SQL on the inventory tables or through the v3 API. The
 * loopback network scan runs once and is cached in a static map that three tests share. Background
 * work is awaited by polling with short sleeps or with waitFor.
 */
package com.calvodex.servicedesk;

import static com.calvodex.servicedesk.ServiceDeskServer.encrypted;
import static com.calvodex.servicedesk.ServiceDeskServer.first;
import static com.calvodex.servicedesk.ServiceDeskServer.moduleId;
import static com.calvodex.servicedesk.ServiceDeskServer.update;
import static com.calvodex.servicedesk.ServiceDeskServer.value;
import static com.calvodex.servicedesk.ServiceDeskServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** The asset and discovery jobs: credentials library, node and domain scans, the scan schedule, software licences and compliance. */
public class AssetsAndDiscoveryTest extends SignedInTest
{
	/**
	 * Runs once before the class: it starts the server, creates the login with no role that the
	 * refusal checks use, and clears the endpoint-management settings as administrator. Clearing
	 * those settings is why several scans below report that server as not configured.
	 */
	@BeforeClass
	public static void start() throws Exception
	{
		ServiceDeskServer.start();
		ServiceDeskServer.addLoginWithoutRole("assetsnorole", "secret");
		// No endpoint-management server: the administrator removes one that an earlier test class set up
		ServiceDeskServer.newSession();
		ServiceDeskServer.signIn("administrator", "administrator");
		ServiceDeskServer.call("POST", "/DCActions.do?action=remove_server_settings", "");
	}

	/**
	 * Strips the leading status and its space from a call result, e.g. "200 {"id":5}" gives
	 * {"id":5}; with no space, indexOf gives -1 and the whole string comes back.
	 */
	private static String body(String res)
	{
		return res.substring(res.indexOf(' ') + 1);
	}

	@Test
	public void credentialIsSavedAndReadBack() throws Exception
	{
		String res = ServiceDeskServer.call("GET", "/CredentialsLibrary.do?action=getProtocols", null);
		// Pulls the Windows protocol's id out of the XML protocol list; if the pattern does not
		// match, replaceAll leaves the whole response unchanged.
		String windows = res.replaceAll("(?s).*ProtocolId=\"(\\d+)\" ProtocolName=\"Windows\".*", "$1");
		// The password is sent in encrypted form and URL-encoded, so that every character of the
		// encrypted text survives the form body.
		res = ServiceDeskServer.call("POST", "/CredentialsLibrary.do?action=saveCredential", "popUp=true&protocolId=" + windows + "&name=assetsWinCred&userName=scanadmin&password=" + URLEncoder.encode(encrypted("s3cret"), "UTF-8"));
		// The save answers JSON with STATUS, ACTION (ADD for a new credential) and the new
		// CREDENTIALID.
		JSONObject saved = new JSONObject(body(res));
		assertEquals(res, "SUCCESS", saved.getString("STATUS"));
		assertEquals("ADD", saved.getString("ACTION"));
		// Reading the credential back gives its name, its user, a HASPWD flag and a WINDOWS flag,
		// but not the password, which is checked in the database below.
		JSONObject cred = new JSONObject(body(ServiceDeskServer.call("GET", "/CredentialsLibrary.do?action=editCredential&credentialId=" + saved.getLong("CREDENTIALID"), null)));
		assertEquals("assetsWinCred", cred.getString("NAME"));
		assertEquals("scanadmin", cred.getString("USERNAME"));
		assertTrue(cred.toString(), cred.getBoolean("HASPWD") && cred.getBoolean("WINDOWS"));
		// SELECT 0 makes first return 0 on a match, which tells it apart from the no-row result;
		// the stored password must be the plain text, not the encrypted form that was posted.
		assertEquals(0, first("SELECT 0 FROM Credentials c JOIN PasswordInfo p ON p.PASSWORDID = c.PASSWORDID WHERE c.NAME = ? AND p.DOMAINPASSWORD = ?", "assetsWinCred", "s3cret"));
		long windowsType = first("SELECT DEVICETYPEID FROM DeviceTypes WHERE DEVICETYPE = ?", "Windows");
		// The node-discovery credential list for the Windows device type must offer the new
		// credential under CredentialList1.
		res = ServiceDeskServer.call("GET", "/NodeDiscovery.do?action=getCredentialsList&deviceTypeId=" + windowsType, null);
		assertTrue(res, res.contains("<CredentialList1>") && res.contains("CredentialId=\"" + saved.getLong("CREDENTIALID") + "\" CredentialName=\"assetsWinCred\""));
	}

	@Test
	public void credentialRules() throws Exception
	{
		// The same form is posted twice: the first save succeeds, and the second is refused
		// because the name already exists.
		String form = "protocolId=1&name=assetsDupCred&userName=u&password=" + URLEncoder.encode(encrypted("p"), "UTF-8");
		assertTrue(ServiceDeskServer.call("POST", "/CredentialsLibrary.do?action=saveCredential", form).contains("\"SUCCESS\""));
		String res = ServiceDeskServer.call("POST", "/CredentialsLibrary.do?action=saveCredential", form);
		assertTrue(res, res.contains("\"FAILED\"") && res.contains("already exists"));
		// A save sent as GET is refused and stores nothing.
		res = ServiceDeskServer.call("GET", "/CredentialsLibrary.do?action=saveCredential&protocolId=1&name=assetsGetCred", null);
		assertTrue(res, res.contains("<h1>AuthError</h1>"));
		assertEquals(-1, first("SELECT CREDENTIALID FROM Credentials WHERE NAME = ?", "assetsGetCred"));
		// Under the login with no role, even listing the protocols is refused.
		ServiceDeskServer.newSession();
		ServiceDeskServer.signIn("assetsnorole", "secret");
		res = ServiceDeskServer.call("GET", "/CredentialsLibrary.do?action=getProtocols", null);
		assertTrue(res, res.contains("<h1>AuthError</h1>"));
	}

	@Test
	public void nodeScanOfThisMachineAnswersTheServerIsNotConfigured() throws Exception
	{
		// A scan that names the device type answers that the endpoint-management server is not
		// configured; without devicetype, the same scan answers a plain Discovery failed.
		String res = ServiceDeskServer.call("POST", "/NodeDiscovery.do", "startScanButton=Scan&name=127.0.0.1&devicetype=1&isWorkstation=true");
		assertTrue(res, res.contains("<td>operation_failed</td><td>The endpoint management server is not configured.</td>"));
		res = ServiceDeskServer.call("POST", "/NodeDiscovery.do", "startScanButton=Scan&name=127.0.0.1");
		assertTrue(res, res.contains("<td>operation_failed</td><td>Discovery failed</td>"));
		// The login with no role may not start a scan at all.
		ServiceDeskServer.newSession();
		ServiceDeskServer.signIn("assetsnorole", "secret");
		res = ServiceDeskServer.call("POST", "/NodeDiscovery.do", "startScanButton=Scan&name=127.0.0.1&devicetype=1");
		assertTrue(res, res.contains("<h1>AuthError</h1>"));
	}

	@Test
	public void domainScanAnswersTheServerIsNotConfigured() throws Exception
	{
		ServiceDeskServer.call("POST", "/EditDomain.do?mode=save", "name=assets.example.test&domainController=127.0.0.1&loginName=scanner&password=pw&isPublicDomain=true&addButton=Save");
		long id = first("SELECT DOMAINID FROM DomainInfo WHERE DOMAINNAME = ?", "assets.example.test");
		// A scan by domain id answers with the domain being discovered and with the not-configured
		// error.
		String res = ServiceDeskServer.call("GET", "/DomainScan.do?scanType=domain&domain=" + id, null);
		assertTrue(res, res.contains("<td>discovering</td><td>assets.example.test</td>") && res.contains("<td>errorMessage</td><td>UEM Product has not been configured.</td>"));
		// An id with no domain behind it is answered with the not-exists message.
		res = ServiceDeskServer.call("GET", "/DomainScan.do?scanType=domain&domain=987654", null);
		assertTrue(res, res.contains("The domain does not exist."));
	}

	@Test
	public void domainScreenScanAsksTheDomainController() throws Exception
	{
		ServiceDeskServer.call("POST", "/EditDomain.do?mode=save", "name=screen.example.test&domainController=127.0.0.1&loginName=scanner&password=pw&isPublicDomain=true&addButton=Save");
		long id = first("SELECT DOMAINID FROM DomainInfo WHERE DOMAINNAME = ?", "screen.example.test");
		// The domain screen's scan runs in the background, so the reply only says it started.
		String res = ServiceDeskServer.call("GET", "/EditDomain.do?mode=scan&id=" + id, null);
		assertTrue(res, res.contains("Windows domain scan started."));
		String logged = "screen.example.test : Problem while fetching workstations in the domain.";
		// Polls the system log up to 50 times at 200 ms each, about 10 seconds, and stops at the
		// first matching line.
		for(int i = 0; i < 50 && first("SELECT COUNT(*) FROM SystemLog WHERE MESSAGE LIKE ?", logged + "%") == 0; i++)
		{
			Thread.sleep(200);
		}
		// There must be exactly one such line, filed under the Inventory module, and the domain's
		// audit token DOMAIN_<id> must count no machines.
		assertEquals(1, first("SELECT COUNT(*) FROM SystemLog WHERE MODULE = 'Inventory' AND MESSAGE LIKE ?", logged + "%"));
		assertEquals(0, first("SELECT TOTALCOUNT FROM AuditTokens WHERE AUDITTOKEN = ? AND DESCRIPTION = 'Domain scan initiated'", "DOMAIN_" + id));
	}

	/**
	 * The cache of the loopback scan, mapping address to asset id; it is null until the first call
	 * fills it.
	 */
	private static Map<String, Long> loopbackHosts;

	/** The loopback hosts 127.0.0.1-127.0.0.3 scanned once as a network, unknown hosts recorded: asset id by address. */
	private static synchronized Map<String, Long> scanLoopbackNetwork() throws Exception
	{
		// Runs the scan only on the first call. Because the method is synchronized, concurrent
		// callers wait instead of starting a second scan, and later calls reuse the map.
		if(loopbackHosts == null)
		{
			// Makes the scan record hosts it cannot identify, so each loopback address becomes a
			// workstation.
			update("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('SCAN', 'ADD_UNKNOWN_WORKSTATION', 'true')");
			long network = update("INSERT INTO DiscoveryConfiguration (NETWORKADDRESS, FROMIPADDRESS, TOIPADDRESS, ISRANGESCAN, WINDOWSAGENTSCAN) VALUES ('127.0.0.0', '127.0.0.1', '127.0.0.3', TRUE, TRUE)");
			String res = ServiceDeskServer.call("POST", "/DomainScan.do", "scanType=network&subScanType=network&action=startnetworkscan&network=" + network);
			// The start reply carries only an audit token id; the hosts are recorded in the
			// background.
			assertTrue(res, res.contains("<td>audit_token_id</td>"));
			String hosts = "SELECT COUNT(*) FROM NetworkInfo n JOIN LastAuditInfo l ON l.WORKSTATIONID = n.WORKSTATIONID WHERE n.IPADDRESS IN ('127.0.0.1', '127.0.0.2', '127.0.0.3')";
			// Waits up to 150 × 200 ms, about 30 seconds, for all three addresses to have a
			// workstation with a last-audit row. A timeout does not fail here; the lookups and
			// assertions that follow do.
			for(int i = 0; i < 150 && first(hosts) < 3; i++)
			{
				Thread.sleep(200);
			}
			loopbackHosts = new HashMap<String, Long>();
			for(int i = 1; i <= 3; i++)
			{
				// Stores each address's workstation id as first finds it.
				loopbackHosts.put("127.0.0." + i, first("SELECT WORKSTATIONID FROM NetworkInfo WHERE IPADDRESS = ?", "127.0.0." + i));
			}
		}
		return loopbackHosts;
	}

	/**
	 * Builds a full agent scan document: computer name, tag and model; Windows 10 Pro at
	 * 10.0.19045; one adapter with the given address; one program at version 1.0; and one hotfix
	 * whose id is KB- plus the tag. Tests alter the document with string replace, so these exact
	 * attribute texts matter.
	 */
	private static String scanDocument(String name, String serviceTag, String ip, String software)
	{
		return "<ScanData><Computer><Computer_Info Name=\"" + name + "\" Manufacturer=\"Dell Inc.\" Model=\"OptiPlex 7090\" ServiceTag=\"" + serviceTag + "\"/></Computer>"
			+ "<OperatingSystem><OS_Info Name=\"Windows 10 Pro\" Version=\"10.0.19045\"/></OperatingSystem>"
			+ "<Network><Adapter Name=\"Ethernet\" MACAddress=\"00:11:22:33:44:55\" IpAddress=\"" + ip + "\" Subnet=\"255.255.255.0\"/></Network>"
			+ "<InstalledProgramsList><Program Name=\"" + software + "\" Version=\"1.0\"/></InstalledProgramsList>"
			+ "<HotFix><HotFix_Info HotFixID=\"KB-" + serviceTag + "\" Description=\"Security Update\" InstalledBy=\"admin\" InstalledOn=\"9/15/2021\"/></HotFix></ScanData>";
	}

	@Test
	public void networkScanRecordsEachLoopbackHost() throws Exception
	{
		Map<String, Long> hosts = scanLoopbackNetwork();
		for(Map.Entry<String, Long> host : hosts.entrySet())
		{
			// Each host's add entry must be grouped as an ERROR from network_scan and carry the
			// not-configured message, since no endpoint server exists.
			assertEquals(host.getKey(), "ERROR network_scan", value("SELECT g.OPERATION_STATUS || ' ' || g.OPERATION_TRIGGER FROM AssetHistory h JOIN AssetHistoryGroup g ON g.HISTORYID = h.GROUP_ID WHERE h.RESOURCEID = ? AND h.OPERATION = 'add' AND h.DESCRIPTION = ?", host.getValue(), "The endpoint management server is not configured."));
		}
		// Exactly one network token must have counted all three hosts, with DC_STATUS false.
		assertEquals(1, first("SELECT COUNT(*) FROM AuditTokens WHERE AUDITTOKEN LIKE 'NETWORK_%' AND TOTALCOUNT = 3 AND DC_STATUS = FALSE"));
	}

	@Test
	public void agentScanDocumentsFillTheirWorkstations() throws Exception
	{
		Map<String, Long> hosts = scanLoopbackNetwork();
		// Only hosts 2 and 3 are filled here; host 1 is scanned by
		// referenceFieldsOfAScannedWorkstation with its own tag.
		for(int i = 2; i <= 3; i++)
		{
			long id = hosts.get("127.0.0." + i);
			// The document carries the workstation's recorded name, and the reply must give back
			// that same id.
			String name = value("SELECT RESOURCENAME FROM Resources WHERE RESOURCEID = ?", id);
			String res = ServiceDeskServer.call("POST", "/servlet/ScanDataServlet", scanDocument(name, "ST-SCAN-" + i, "10.0.0." + i, "Editor " + i));
			assertEquals(res, id, new JSONObject(body(res)).getLong("id"));
			assertEquals(name, "ST-SCAN-" + i + " OptiPlex 7090 Windows 10 Pro 10.0.0." + i, value("SELECT s.SERVICETAG || ' ' || s.MODEL || ' ' || o.OSNAME || ' ' || n.IPADDRESS FROM SystemInfo s JOIN OsInfo o ON o.WORKSTATIONID = s.WORKSTATIONID JOIN NetworkInfo n ON n.WORKSTATIONID = s.WORKSTATIONID WHERE s.WORKSTATIONID = ?", id));
			// The v3 software list holds both the scanned program and the OS; the service-pack
			// list holds the hotfix along with who installed it.
			res = ServiceDeskServer.call("GET", "/api/v3/asset_workstations/" + id + "/softwares", null);
			assertTrue(res, res.contains("\"name\":\"Editor " + i + "\"") && res.contains("\"name\":\"Windows 10 Pro\""));
			res = ServiceDeskServer.call("GET", "/api/v3/asset_workstations/" + id + "/service_packs", null);
			assertTrue(res, res.contains("\"name\":\"KB-ST-SCAN-" + i + "\"") && res.contains("\"installed_by\":\"admin\""));
		}
		// A scan of a name with no record is refused by the licence: the reply carries the message
		// and no resource is created.
		String res = ServiceDeskServer.call("POST", "/servlet/ScanDataServlet", scanDocument("new-computer", "ST-NEW", "10.0.0.9", "Editor"));
		assertEquals(res, "The licence does not allow more workstations.", new JSONObject(body(res)).getString("message"));
		assertEquals(-1, first("SELECT RESOURCEID FROM Resources WHERE RESOURCENAME = 'new-computer'"));
	}

	@Test
	public void scannedSoftwareKeepsWhatTheScanSaysAndAnOsUpgradeReplacesTheOs() throws Exception
	{
		// id takes the new record's id out of the v3 reply under the asset_workstation key.
		long id = ServiceDeskServer.id(ServiceDeskServer.api("POST", "/api/v3/asset_workstations", "{\"asset_workstation\":{\"name\":\"sw-kinds\"}}"), "asset_workstation");
		// Adds a product key and id to the OS entry, a vendor to the first program, and a second
		// program with no version.
		String scan = scanDocument("sw-kinds", "ST-KINDS", "10.0.4.1", "Kinds Editor").replace("Version=\"10.0.19045\"", "Version=\"10.0.19045\" ProductKey=\"AAAAA-BBBBB\" ProductID=\"00330-AA1\"")
			.replace("Version=\"1.0\"/>", "Version=\"1.0\" Vendor=\"Kinds Soft\"/><Program Name=\"Kinds Viewer\"/>");
		assertEquals(id, new JSONObject(body(ServiceDeskServer.call("POST", "/servlet/ScanDataServlet", scan))).getLong("id"));
		// Gives one string per installation, ordered by software name, as
		// name/type/category/manufacturer/usage/product key, with - for each missing part.
		String installed = "SELECT LISTAGG(l.SOFTWARENAME || '/' || COALESCE(t.SOFTWARETYPE, '-') || '/' || COALESCE(c.SOFTWARECATEGORY, '-') || '/' || COALESCE(m.NAME, '-') || '/' || COALESCE(u.TYPENAME, '-') || '/' || COALESCE(k.PRODUCTKEY, '-'), ', ') WITHIN GROUP (ORDER BY l.SOFTWARENAME)"
			+ " FROM SoftwareInfo i JOIN SoftwareList l ON l.SOFTWAREID = i.SOFTWAREID LEFT JOIN SoftwareType t ON t.SOFTWARETYPEID = l.SOFTWARETYPEID LEFT JOIN SoftwareCategory c ON c.SOFTWARECATEGORYID = l.SOFTWARECATEGORYID"
			+ " LEFT JOIN SoftwareManufacturer m ON m.SWMANUFACTURERID = l.SWMANUFACTURERID LEFT JOIN SWUsageInfo ui ON ui.SOFTWAREINFOID = i.SOFTWAREINFOID LEFT JOIN SWUsageTypes u ON u.TYPEID = ui.SOFTWAREUSAGETYPEID"
			+ " LEFT JOIN SWInstallationKeyInfo k ON k.SOFTWAREINFOID = i.SOFTWAREINFOID WHERE i.WORKSTATIONID = ?";
		// Only the OS gets a type, category, manufacturer, usage and key. The programs keep just
		// what the scan gave, so Kinds Editor has its vendor and Kinds Viewer has nothing.
		assertEquals("Kinds Editor/-/-/Kinds Soft/-/-, Kinds Viewer/-/-/-/-/-, Windows 10 Pro/Managed/Operating System/Microsoft Corporation/Frequently/AAAAA-BBBBB", value(installed, id));
		long os = first("SELECT SOFTWAREID FROM SoftwareList WHERE SOFTWARENAME = 'Windows 10 Pro'");
		// The OS's software record, read through v3, carries the same type, category and
		// manufacturer names.
		JSONObject software = new JSONObject(body(ServiceDeskServer.call("GET", "/api/v3/softwares/" + os, null))).getJSONObject("software");
		assertEquals(software.toString(), "Managed Operating System Microsoft Corporation", software.getJSONObject("type").getString("name") + " " + software.getJSONObject("category").getString("name") + " " + software.getJSONObject("manufacturer").getString("name"));
		// a delta scan with a new OS: the recorded OS, found by its category, gives way to the new one
		String delta = "<ScanData><DELTASCAN><Computer><UPDATED><Computer_Info Name=\"sw-kinds\" ServiceTag=\"ST-KINDS\"/></UPDATED></Computer>"
			+ "<OperatingSystem><UPDATED><OS_Info Name=\"Windows 11 Pro\" Version=\"10.0.22631\"/></UPDATED></OperatingSystem>"
			+ "<WindowsKey><UPDATED><Key ProductKey=\"CCCCC-DDDDD\" ProductID=\"00330-CC1\"/></UPDATED></WindowsKey></DELTASCAN></ScanData>";
		// After the delta the OS installation becomes Windows 11 Pro with the new key, while the
		// two programs stay as they were.
		assertEquals(id, new JSONObject(body(ServiceDeskServer.call("POST", "/servlet/ScanDataServlet", delta))).getLong("id"));
		assertEquals("Kinds Editor/-/-/Kinds Soft/-/-, Kinds Viewer/-/-/-/-/-, Windows 11 Pro/Managed/Operating System/Microsoft Corporation/Frequently/CCCCC-DDDDD", value(installed, id));
		// a delta scan with only a new key for the same OS
		assertEquals(id, new JSONObject(body(ServiceDeskServer.call("POST", "/servlet/ScanDataServlet", delta.replace("CCCCC-DDDDD", "EEEEE-FFFFF")))).getLong("id"));
		assertEquals("EEEEE-FFFFF", value("SELECT k.PRODUCTKEY FROM SWInstallationKeyInfo k JOIN SoftwareInfo i ON i.SOFTWAREINFOID = k.SOFTWAREINFOID WHERE i.WORKSTATIONID = ?", id));
	}

	@Test
	public void aDeltaScanWithABlankEntryKeepsTheRestOfItsSection() throws Exception
	{
		long id = ServiceDeskServer.id(ServiceDeskServer.api("POST", "/api/v3/asset_workstations", "{\"asset_workstation\":{\"name\":\"delta-blank\"}}"), "asset_workstation");
		// A full scan runs first, so the delta below has an OS to update.
		assertEquals(id, new JSONObject(body(ServiceDeskServer.call("POST", "/servlet/ScanDataServlet", scanDocument("delta-blank", "ST-BLANK", "10.0.6.1", "Editor")))).getLong("id"));
		// formatted XML: the DELETED entry holds only a line break
		String delta = "<ScanData><DELTASCAN><Computer><UPDATED><Computer_Info Name=\"delta-blank\" ServiceTag=\"ST-BLANK\"/></UPDATED></Computer>"
			+ "<OperatingSystem><DELETED>\n</DELETED><UPDATED><OS_Info Name=\"Windows 11 Pro\" Version=\"10.0.22631\"/></UPDATED></OperatingSystem></DELTASCAN></ScanData>";
		// The blank DELETED entry must not stop the UPDATED entry in the same section from being
		// applied.
		assertEquals(id, new JSONObject(body(ServiceDeskServer.call("POST", "/servlet/ScanDataServlet", delta))).getLong("id"));
		assertEquals("Windows 11 Pro", value("SELECT OSNAME FROM OsInfo WHERE WORKSTATIONID = ?", id));
	}

	@Test
	public void aScanOfTheNameFromAnotherMachineKeepsTheRenamedRecordsMachine() throws Exception
	{
		long id = ServiceDeskServer.id(ServiceDeskServer.api("POST", "/api/v3/asset_workstations", "{\"asset_workstation\":{\"name\":\"hr-b\"}}"), "asset_workstation");
		// The first scan ties this record to tag ST-B.
		assertEquals(id, new JSONObject(body(ServiceDeskServer.call("POST", "/servlet/ScanDataServlet", scanDocument("hr-b", "ST-B", "10.0.7.1", "Editor")))).getLong("id"));
		// the name now comes with another tag: the record is renamed "_old" and keeps its own machine
		ServiceDeskServer.call("POST", "/servlet/ScanDataServlet", scanDocument("hr-b", "ST-C", "10.0.7.2", "Editor"));
		// The first record is now named hr-b_old but still holds tag ST-B.
		assertEquals("hr-b_old ST-B", value("SELECT r.RESOURCENAME || ' ' || s.SERVICETAG FROM Resources r JOIN SystemInfo s ON s.WORKSTATIONID = r.RESOURCEID WHERE r.RESOURCEID = ?", id));
	}

	@Test
	public void aScanWithoutModelFillsAComputerStoredThroughTheApiAndReachesItsCI() throws Exception
	{
		// A CI sync rule: every computer whose name starts with pc-known gets a CI carrying its
		// name, and that CI is deleted along with the computer.
		String rule = ServiceDeskServer.api("POST", "/api/v3/ci_sync_rules", "{\"ci_sync_rule\":{\"is_enabled\":true,\"delete_linked_instance\":true,\"source_module\":{\"id\":" + moduleId("asset_asset") + "},\"sub_module\":{\"id\":" + moduleId("asset_computer")
			+ "},\"destination_module\":{\"id\":" + moduleId("ci") + "},\"condition\":[{\"field\":\"name\",\"condition\":\"starts with\",\"value\":\"pc-known\"}],\"field_mapping\":[{\"source_field\":{\"name\":\"name\"},\"destination_field\":{\"name\":\"name\"}}]}}");
		long[] ids = new long[2];
		Object[] cis = new Object[2];
		for(int i = 0; i < 2; i++)
		{
			ids[i] = ServiceDeskServer.id(ServiceDeskServer.api("POST", "/api/v3/asset_computers", "{\"asset_computer\":{\"name\":\"pc-known-" + i + "\"}}"), "asset_computer");
			// waitFor polls until each computer's CI appears; the CI ids are kept so the rename
			// below can be shown to move names, not CIs.
			cis[i] = waitFor("SELECT CIID FROM CI WHERE CINAME = ?", "pc-known-" + i);
		}
		try
		{
			// With the model attribute removed, the scan must still land on pc-known-0 by its
			// name.
			String res = ServiceDeskServer.call("POST", "/servlet/ScanDataServlet", scanDocument("pc-known-0", "ST-PCK", "10.0.5.1", "Known Editor").replace(" Model=\"OptiPlex 7090\"", ""));
			assertEquals(res, ids[0], new JSONObject(body(res)).getLong("id"));
			// it keeps its type and is filled as a workstation is
			assertEquals("asset_computer pc-known-0 ST-PCK Windows 10 Pro", value("SELECT e.API_NAME || ' ' || r.RESOURCENAME || ' ' || s.SERVICETAG || ' ' || o.OSNAME FROM Resources r JOIN EntityDefinition e ON e.ENTITY_ID = r.ENTITY_ID JOIN SystemInfo s ON s.WORKSTATIONID = r.RESOURCEID JOIN OsInfo o ON o.WORKSTATIONID = r.RESOURCEID WHERE r.RESOURCEID = ?", ids[0]));
			res = ServiceDeskServer.call("GET", "/api/v3/asset_computers/" + ids[0] + "/softwares", null);
			assertTrue(res, res.contains("\"name\":\"Known Editor\"") && res.contains("\"name\":\"Windows 10 Pro\""));
			// a scan of the other's name with that tag renames the other "_old" and takes its name, and their CIs follow
			ServiceDeskServer.call("POST", "/servlet/ScanDataServlet", "<ScanData><Computer><Computer_Info Name=\"pc-known-1\" ServiceTag=\"ST-PCK\"/></Computer></ScanData>");
			// Each CI keeps its id and takes its computer's new name.
			assertEquals(cis[1], waitFor("SELECT CIID FROM CI WHERE CINAME = ?", "pc-known-1_old"));
			assertEquals(cis[0], waitFor("SELECT CIID FROM CI WHERE CINAME = ?", "pc-known-1"));
		}
		finally
		{
			// the rule deletes the computers' CIs with them, which would otherwise stay in CmdbTest's All Assets reads
			for(long id : ids)
			{
				// Deleting each computer also deletes its CI, through the rule's
				// delete_linked_instance.
				ServiceDeskServer.api("DELETE", "/api/v3/asset_computers/" + id, null);
			}
			// The CASE yields NULL while any pc-known CI remains, so waitFor gets 0 only once all
			// of them are gone.
			assertEquals(0L, ((Number) waitFor("SELECT CASE WHEN COUNT(*) = 0 THEN 0 END FROM CI WHERE CINAME LIKE 'pc-known-%'")).longValue());
			// The rule is removed last, because the computer deletions above rely on it to take
			// the CIs with them.
			ServiceDeskServer.api("DELETE", "/api/v3/ci_sync_rules/" + ServiceDeskServer.id(rule, "ci_sync_rule"), null);
		}
	}

	@Test
	public void twoScannedWorkstationsReconcileIntoTheLaterScannedOne() throws Exception
	{
		long[] ids = new long[2];
		for(int i = 0; i < 2; i++)
		{
			ids[i] = ServiceDeskServer.id(ServiceDeskServer.api("POST", "/api/v3/asset_workstations", "{\"asset_workstation\":{\"name\":\"reconcile-" + i + "\"}}"), "asset_workstation");
		}
		// the lower id is scanned last, so it is the one kept
		for(int i = 1; i >= 0; i--)
		{
			// Each scan carries its own tag, its own address and an OS key (KKKKK-0 or KKKKK-1),
			// and must land on its own record.
			String res = ServiceDeskServer.call("POST", "/servlet/ScanDataServlet", scanDocument("reconcile-" + i, "ST-REC-" + i, "10.0.1." + i, "Editor").replace("Version=\"10.0.19045\"", "Version=\"10.0.19045\" ProductKey=\"KKKKK-" + i + "\" ProductID=\"00330-K" + i + "\""));
			assertEquals(res, ids[i], new JSONObject(body(res)).getLong("id"));
		}
		// the removed record's OS installation takes its usage and key rows with it
		String keyAndUsage = "SELECT COUNT(*) FROM SoftwareInfo i JOIN SWUsageInfo u ON u.SOFTWAREINFOID = i.SOFTWAREINFOID JOIN SWInstallationKeyInfo k ON k.SOFTWAREINFOID = i.SOFTWAREINFOID WHERE i.WORKSTATIONID = ?";
		// Counts the usage rows and key rows, in both tables together, that are left without their
		// software installation; this count must stay 0.
		String orphans = "SELECT (SELECT COUNT(*) FROM SWUsageInfo u WHERE NOT EXISTS (SELECT 1 FROM SoftwareInfo i WHERE i.SOFTWAREINFOID = u.SOFTWAREINFOID)) + (SELECT COUNT(*) FROM SWInstallationKeyInfo k WHERE NOT EXISTS (SELECT 1 FROM SoftwareInfo i WHERE i.SOFTWAREINFOID = k.SOFTWAREINFOID))";
		// Before reconciling, ids[1] has one OS installation with both a usage row and a key row.
		assertEquals("1", value(keyAndUsage, ids[1]));
		// Reconciles ids[0] with ids[1]; the checks below show that ids[1] is removed and ids[0]
		// is kept.
		String res = ServiceDeskServer.call("POST", "/servlet/AJaxServlet", "action=reconcile&resource1=" + ids[0] + "&resource2=" + ids[1] + "&assetType=asset_workstation");
		assertTrue(res, res.contains("<status>200</status>"));
		assertEquals("0", value(orphans));
		assertEquals("reconcile-0", value("SELECT LISTAGG(RESOURCENAME) FROM Resources WHERE RESOURCENAME LIKE 'reconcile-%'"));
		// ids[1]'s system row is gone as well.
		assertEquals("0", value("SELECT COUNT(*) FROM SystemInfo WHERE WORKSTATIONID = ?", ids[1]));
		// ids[0] gets an edit history entry, outside any group, that names both assets.
		assertEquals("The reconcile-1 is reconciled with reconcile-0", value("SELECT DESCRIPTION FROM AssetHistory WHERE RESOURCEID = ? AND OPERATION = 'edit' AND GROUP_ID IS NULL", ids[0]));
		// Repeating the reconcile fails because ids[1] no longer exists.
		res = ServiceDeskServer.call("POST", "/servlet/AJaxServlet", "action=reconcile&resource1=" + ids[0] + "&resource2=" + ids[1] + "&assetType=asset_workstation");
		assertTrue(res, res.contains("<error>The assets to reconcile do not exist.</error>"));
		// so does a deleted workstation's
		assertEquals("1", value(keyAndUsage, ids[0]));
		// Deleting ids[0] through v3 removes its installations and leaves no orphan rows.
		ServiceDeskServer.api("DELETE", "/api/v3/asset_workstations/" + ids[0], null);
		assertEquals("0", value("SELECT COUNT(*) FROM SoftwareInfo WHERE WORKSTATIONID = ?", ids[0]));
		assertEquals("0", value(orphans));
	}

	@Test
	public void aWorkstationAddedWithOnlyItsOsReconcilesWithAScannedOne() throws Exception
	{
		// This record has only an OS, Windows 8 at 6.2.9200, given through v3.
		long added = ServiceDeskServer.id(ServiceDeskServer.api("POST", "/api/v3/asset_workstations", "{\"asset_workstation\":{\"name\":\"os-added\",\"operating_system\":{\"os_name\":\"Windows 8\",\"os_version\":\"6.2.9200\"}}}"), "asset_workstation");
		long scanned = ServiceDeskServer.id(ServiceDeskServer.api("POST", "/api/v3/asset_workstations", "{\"asset_workstation\":{\"name\":\"os-scanned\"}}"), "asset_workstation");
		JSONObject os = new JSONObject(body(ServiceDeskServer.call("GET", "/api/v3/asset_workstations/" + added, null))).getJSONObject("asset_workstation").getJSONObject("operating_system");
		assertEquals(os.toString(), "Windows 8 6.2.9200", os.getString("os_name") + " " + os.getString("os_version"));
		// the scan gives no OS version: the kept (scanned) workstation takes the added one's
		// nor a program list: the OS is stored with its key all the same
		String res = ServiceDeskServer.call("POST", "/servlet/ScanDataServlet", scanDocument("os-scanned", "ST-OS", "10.0.3.1", "Editor").replace(" Version=\"10.0.19045\"", " ProductKey=\"GGGGG-HHHHH\" ProductID=\"00330-GG1\"").replaceAll("<InstalledProgramsList>.*</InstalledProgramsList>", ""));
		assertEquals(res, scanned, new JSONObject(body(res)).getLong("id"));
		// The OS installation is stored with its key even though there is no program list.
		assertEquals("Windows 10 Pro GGGGG-HHHHH", value("SELECT l.SOFTWARENAME || ' ' || k.PRODUCTKEY FROM SoftwareInfo i JOIN SoftwareList l ON l.SOFTWAREID = i.SOFTWAREID JOIN SWInstallationKeyInfo k ON k.SOFTWAREINFOID = i.SOFTWAREINFOID WHERE i.WORKSTATIONID = ?", scanned));
		// resource1 is the added record and resource2 the scanned one; the name check below shows
		// that the scanned one is kept.
		res = ServiceDeskServer.call("POST", "/servlet/AJaxServlet", "action=reconcile&resource1=" + added + "&resource2=" + scanned + "&assetType=asset_workstation");
		assertTrue(res, res.contains("<status>200</status>"));
		assertEquals("os-scanned", value("SELECT LISTAGG(RESOURCENAME) FROM Resources WHERE RESOURCENAME LIKE 'os-%'"));
		// The kept record has its own tag and OS name, with the version taken from the added
		// record: ST-OS Windows 10 Pro 6.2.9200.
		assertEquals("ST-OS Windows 10 Pro 6.2.9200", value("SELECT s.SERVICETAG || ' ' || o.OSNAME || ' ' || o.OSVERSION FROM SystemInfo s JOIN OsInfo o ON o.WORKSTATIONID = s.WORKSTATIONID WHERE s.WORKSTATIONID = ?", scanned));
	}

	@Test
	public void warrantyAndExpiryDatesFromTheApiAndAScanReachTheirNotices() throws Exception
	{
		// day is 86,400,000 ms; every date below is a whole number of days after now.
		long day = 24L * 60 * 60 * 1000, now = System.currentTimeMillis();
		// The API record gets a warranty end at now + 3 days and an expiry at now + 4 days, sent
		// as millisecond strings.
		String res = ServiceDeskServer.api("POST", "/api/v3/asset_workstations", "{\"asset_workstation\":{\"name\":\"dated-api\",\"warranty_expiry\":{\"value\":\"" + (now + 3 * day) + "\"},\"expiry_date\":{\"value\":\"" + (now + 4 * day) + "\"}}}");
		long[] ids = {ServiceDeskServer.id(res, "asset_workstation"), ServiceDeskServer.id(ServiceDeskServer.api("POST", "/api/v3/asset_workstations", "{\"asset_workstation\":{\"name\":\"dated-scan\"}}"), "asset_workstation")};
		// The scanned record gets its dates from a Resources_Info element: now + 5 days and now +
		// 6 days.
		String scan = scanDocument("dated-scan", "ST-DATED", "10.0.2.1", "Editor").replace("</ScanData>", "<Resources_Info><Resource WarrantyExpiry=\"" + (now + 5 * day) + "\" ExpiryDate=\"" + (now + 6 * day) + "\"/></Resources_Info></ScanData>");
		assertEquals(ids[1], new JSONObject(body(ServiceDeskServer.call("POST", "/servlet/ScanDataServlet", scan))).getLong("id"));
		for(int i = 0; i < 2; i++)
		{
			JSONObject ws = new JSONObject(body(ServiceDeskServer.call("GET", "/api/v3/asset_workstations/" + ids[i], null))).getJSONObject("asset_workstation");
			// For i = 0 the pair is now+3d and now+4d; for i = 1 it is now+5d and now+6d, i.e. (3
			// + 2i) and (4 + 2i) days.
			assertEquals(ws.toString(), (now + (3 + 2 * i) * day) + " " + (now + (4 + 2 * i) * day), ws.getJSONObject("warranty_expiry").getString("value") + " " + ws.getJSONObject("expiry_date").getString("value"));
		}
		// The list is safe for concurrent use, so the mail helper can add to it while the test
		// reads it.
		List<String> mails = new CopyOnWriteArrayList<>();
		// Try-with-resources closes the loopback SMTP socket when the block ends.
		try(ServerSocket smtp = LoopbackSmtp.start(mails))
		{
			ServiceDeskServer.saveOutgoing("Dated Desk", "helpdesk@dated.example.test", "127.0.0.1", smtp.getLocalPort());
			// Drops anything received so far, so that only mails sent after the notice settings
			// are saved are counted.
			mails.clear();
			long admin = first("SELECT USER_ID FROM AaaUser WHERE FIRST_NAME = 'administrator'");
			// Turns every other asset notice off, so the two mails can only be the warranty and
			// expiry notices.
			StringBuilder data = new StringBuilder("{\"notifyAuditChanges\":false,\"notifySWUnderCompliance\":false,\"notifyProhibitedSoftware\":false,\"notifyProhibitedSWToUsers\":false,\"notifyThresholdCountCrossover\":false,\"notifyLeaseExpiry\":false");
			for(String notice : new String[]{"notifyAssetWarrantyExpiry", "notifyAssetExpiry"})
			{
				// For each notice this adds the flag and the technician key, e.g.
				// notifyAssetExpiry gives selectedNotifyAssetExpiry_TechList with the first letter
				// raised. It also adds an address, 10 days before, and empty after and frequency
				// values.
				data.append(",\"").append(notice).append("\":true,\"selected").append(notice.substring(0, 1).toUpperCase()).append(notice.substring(1)).append("_TechList\":\"").append(admin).append("\",\"").append(notice)
					.append("EmailIDs\":\"assets@dated.example.test\",\"").append(notice).append("Before\":\"10\",\"").append(notice).append("After\":\"\",\"").append(notice).append("Frequency\":\"\"");
			}
			assertEquals("200 success", ServiceDeskServer.call("POST", "/AssetDefaultConfig.do", "isAjaxSubmit=ajaxSubmit&formName=assetForm&data=" + URLEncoder.encode(data + "}", "UTF-8")));
			// Waits up to 300 × 100 ms, about 30 seconds, for two mails.
			for(int i = 0; i < 300 && mails.size() < 2; i++)
			{
				Thread.sleep(100);
			}
			String all = String.join("", mails);
			assertTrue(all, mails.size() == 2 && all.contains("warranty end within 10 days") && all.contains("expiry date within 10 days"));
			for(String mail : mails)
			{
				// Each mail must list both workstations, since all four dates fall 3 to 6 days
				// ahead, inside the 10-day window.
				assertTrue(mail, mail.contains("dated-api") && mail.contains("dated-scan"));
			}
		}
	}

	@Test
	public void productTypesOfComputersAreAssets() throws Exception
	{
		long workstation = first("SELECT COMPONENTTYPEID FROM ComponentType WHERE COMPONENTTYPENAME = 'Workstation'");
		assertEquals("200 Asset", ServiceDeskServer.call("GET", "/servlet/AJaxServlet?action=fetchComponentTypeDetails&componentTypeId=" + workstation, null));
	}

	@Test
	public void referenceFieldsOfAScannedWorkstation() throws Exception
	{
		long id = scanLoopbackNetwork().get("127.0.0.1");
		String res = ServiceDeskServer.call("GET", "/api/v3/assets/" + id + "/product_type/allowed_values", null);
		// toList turns the JSON array into maps of plain values, so the expected entry is a Map
		// holding the entity id as an int; the cast assumes the id fits in an int.
		assertTrue(res, new JSONObject(body(res)).getJSONArray("product_type").toList().contains(Map.of("name", "Workstation", "id", (int) first("SELECT ENTITY_ID FROM Resources WHERE RESOURCEID = ?", id))));
		long product = first("SELECT COMPONENTID FROM Resources WHERE RESOURCEID = ?", id);
		res = ServiceDeskServer.call("GET", "/api/v3/assets/" + id + "/product/allowed_values/" + product, null);
		// The scanned host, which was never identified, is tied to the product Unknown
		// Workstation.
		assertEquals(res, "Unknown Workstation", new JSONObject(body(res)).getJSONObject("product").getString("name"));
		// an unknown asset answers the sub-call's own error
		res = ServiceDeskServer.call("GET", "/api/v3/assets/987654/product_type/allowed_values", null);
		// An asset id with no record answers 400 with status code 4001, on both sub-calls.
		assertTrue(res, res.startsWith("400 ") && res.contains("\"status_code\":4001"));
		res = ServiceDeskServer.call("GET", "/api/v3/assets/987654/product/allowed_values", null);
		assertTrue(res, res.startsWith("400 ") && res.contains("\"status_code\":4001"));
		String name = value("SELECT RESOURCENAME FROM Resources WHERE RESOURCEID = ?", id);
		// Rescans host 1 with a program named Viewer, then sets Viewer's type to Freeware through
		// v3.
		ServiceDeskServer.call("POST", "/servlet/ScanDataServlet", scanDocument(name, "ST-SCAN-1", "10.0.0.1", "Viewer"));
		ServiceDeskServer.api("PUT", "/api/v3/softwares/" + first("SELECT SOFTWAREID FROM SoftwareList WHERE SOFTWARENAME = 'Viewer'"), "{\"software\":{\"type\":{\"name\":\"Freeware\"}}}");
		res = ServiceDeskServer.call("GET", "/api/v3/workstations/" + id + "/software", null);
		// The workstation's software list has Viewer first and the OS second; the checks below
		// read them by position.
		assertEquals(res, "Viewer", new JSONObject(body(res)).getJSONArray("software").getJSONObject(0).getJSONObject("software").getString("name"));
		// each installation carries its software's kinds: the one given through /api/v3/softwares, and the scanned OS's
		assertEquals(res, "Freeware", new JSONObject(body(res)).getJSONArray("software").getJSONObject(0).getJSONObject("software_type").getString("name"));
		JSONObject os = new JSONObject(body(res)).getJSONArray("software").getJSONObject(1);
		assertEquals(res, "Managed Operating System", os.getJSONObject("software_type").getString("name") + " " + os.getJSONObject("software_category").getString("name"));
	}

	@Test
	public void scanScheduleIsSavedAndReadBack() throws Exception
	{
		// Asks for rediscovery every 2, cleanup after 30 and a periodic scan every 3; the
		// read-back gives these intervals as strings.
		String input = "{\"rediscoverySettings\":{\"enableRediscovery\":true,\"rediscoveryInterval\":2},\"auditCleanupSettings\":{\"enableAuditCleanup\":true,\"auditCleanupInterval\":30},"
			+ "\"scheduleSettings\":{\"isEnabled\":true,\"scheduleType\":\"Periodic\",\"scheduleInterval\":3}}";
		// as the browser posts it: the fields in the form body
		String res = ServiceDeskServer.call("POST", "/ScheduleScan.do", "action=save&input_data=" + URLEncoder.encode(input, "UTF-8"));
		JSONObject saved = new JSONObject(body(res));
		assertEquals(res, "success", saved.getString("rediscovery_save_status"));
		assertEquals("success", saved.getString("audit_cleanup_save_status"));
		JSONObject details = new JSONObject(body(ServiceDeskServer.call("GET", "/ScheduleScan.do?action=getDetails", null)));
		JSONObject schedule = details.getJSONObject("scheduleSettings");
		assertTrue(details.toString(), schedule.getBoolean("isEnabled") && "Periodic".equals(schedule.getString("scheduleType")) && "3".equals(schedule.getString("scheduleInterval")));
		assertTrue(details.toString(), details.getJSONObject("rediscoverySettings").getBoolean("enableRediscovery") && "2".equals(details.getJSONObject("rediscoverySettings").getString("rediscoveryInterval")));
		assertTrue(details.toString(), details.getJSONObject("auditCleanupSettings").getBoolean("enableAuditCleanup") && "30".equals(details.getJSONObject("auditCleanupSettings").getString("auditCleanupInterval")));
		// With no endpoint server set, the UEM schedule is not reachable; optBoolean also treats a
		// missing key as false.
		assertEquals(false, details.getJSONObject("uemScheduleSettings").optBoolean("is_reachable", false));
	}

	@Test
	public void dailyScanScheduleIsReadBackAtItsAfternoonTime() throws Exception
	{
		// Today at 14:30 local time. Seconds and milliseconds are left as they are, and the HH:mm
		// check ignores them.
		Calendar at = Calendar.getInstance();
		at.set(Calendar.HOUR_OF_DAY, 14);
		at.set(Calendar.MINUTE, 30);
		String input = "{\"rediscoverySettings\":{\"enableRediscovery\":false},\"auditCleanupSettings\":{\"enableAuditCleanup\":false},"
			+ "\"scheduleSettings\":{\"isEnabled\":true,\"scheduleType\":\"Daily\",\"dailyTime\":" + at.getTimeInMillis() + "}}";
		ServiceDeskServer.call("POST", "/ScheduleScan.do", "action=save&input_data=" + URLEncoder.encode(input, "UTF-8"));
		JSONObject schedule = new JSONObject(body(ServiceDeskServer.call("GET", "/ScheduleScan.do?action=getDetails", null))).getJSONObject("scheduleSettings");
		// Formats the stored time in the same default time zone, so it must come back as 14:30.
		assertEquals(schedule.toString(), "14:30", new SimpleDateFormat("HH:mm").format(schedule.getLong("dailyTime")));
	}

	@Test
	public void scheduledScanUpdatesTheWorkstationsLastScan() throws Exception
	{
		// a workstation with no address: the scan records that it does not answer
		String res = ServiceDeskServer.api("POST", "/api/v3/asset_workstations", "{\"asset_workstation\":{\"name\":\"assets-offline-ws\",\"computer_system\":{\"service_tag\":\"ST-OFF\"}}}");
		long id = ServiceDeskServer.id(res, "asset_workstation");
		String input = "{\"rediscoverySettings\":{\"enableRediscovery\":false},\"auditCleanupSettings\":{\"enableAuditCleanup\":false},"
			+ "\"scheduleSettings\":{\"isEnabled\":true,\"scheduleType\":\"Periodic\",\"scheduleInterval\":1}}";
		ServiceDeskServer.call("POST", "/ScheduleScan.do", "action=save&input_data=" + URLEncoder.encode(input, "UTF-8"));
		// Moves the next run of the ScheduleWorkstation task to now, so the scan happens without
		// waiting out its interval.
		update("UPDATE Task_Input SET SCHEDULE_TIME = CURRENT_TIMESTAMP WHERE TASK_ID = (SELECT TASK_ID FROM TaskEngine_Task WHERE TASK_NAME = 'ScheduleWorkstation')");
		// waitFor polls until the workstation's last audit has a grouped history entry; its
		// trigger must be schedule_scan.
		Object scanned = ServiceDeskServer.waitFor("SELECT g.OPERATION_TRIGGER FROM LastAuditInfo l JOIN AssetHistory h ON h.HISTORYID = l.LAST_AUDITID JOIN AssetHistoryGroup g ON g.HISTORYID = h.GROUP_ID WHERE l.WORKSTATIONID = ?", id);
		assertEquals("schedule_scan", scanned);
	}

	@Test
	public void scanScheduleRules() throws Exception
	{
		// Intervals of 0 and -1 are both refused.
		String input = "{\"rediscoverySettings\":{\"enableRediscovery\":true,\"rediscoveryInterval\":0},\"auditCleanupSettings\":{\"enableAuditCleanup\":true,\"auditCleanupInterval\":-1}}";
		// The input goes in the query string with no body, and a POST is still accepted.
		String res = ServiceDeskServer.call("POST", "/ScheduleScan.do?action=save&input_data=" + URLEncoder.encode(input, "UTF-8"), null);
		assertTrue(res, res.contains("\"rediscovery_save_status\":\"failure\"") && res.contains("\"audit_cleanup_save_status\":\"failure\""));
		// The same request sent as GET is refused.
		res = ServiceDeskServer.call("GET", "/ScheduleScan.do?action=save&input_data=" + URLEncoder.encode(input, "UTF-8"), null);
		assertTrue(res, res.contains("<h1>AuthError</h1>"));
		// An empty JSON object ({} URL-encoded) is refused as a whole.
		res = ServiceDeskServer.call("POST", "/ScheduleScan.do?action=save&input_data=%7B%7D", null);
		assertTrue(res, res.contains("\"status\":\"failure\""));
	}

	@Test
	public void softwareLicenseTypeIsAddedForAManufacturer() throws Exception
	{
		String res = ServiceDeskServer.call("POST", "/servlet/AJaxServlet?action=add_sw_mfg", "name=AssetsSoftCo&swvendor=1&description=d");
		// Pulls the new manufacturer's id out of the XML reply with a regex.
		String mfg = res.replaceAll("(?s).*<SoftwareManufacturer SWMANUFACTURERID=\"(\\d+)\" NAME=\"AssetsSoftCo\".*", "$1");
		res = ServiceDeskServer.call("GET", "/servlet/AJaxServlet?action=fetchLicenseTypes&swManufacturer=" + mfg, null);
		// A new manufacturer starts with no licence types.
		assertTrue(res, res.contains("No license types found for this manufacturer."));
		// isPerpetual=on marks the type as perpetual; the reply shows it as perpetual and not
		// free.
		res = ServiceDeskServer.call("POST", "/servlet/AJaxServlet?action=add_software_license_type", "mode=add&licenseType=AssetsSiteLicense&swManufacturer=" + mfg + "&swInstallationType=1&swComplianceType=1&isPerpetual=on");
		assertTrue(res, res.contains("LICENSETYPE=\"AssetsSiteLicense\"") && res.contains("ISPERPETUAL=\"true\"") && res.contains("ISFREE=\"false\""));
		res = ServiceDeskServer.call("GET", "/servlet/AJaxServlet?action=fetchLicenseTypes&swManufacturer=" + mfg, null);
		assertTrue(res, res.contains("LICENSETYPE=\"AssetsSiteLicense\""));
		ServiceDeskServer.newSession();
		ServiceDeskServer.signIn("assetsnorole", "secret");
		// The add by the login with no role must leave no row; its reply is not checked.
		res = ServiceDeskServer.call("POST", "/servlet/AJaxServlet?action=add_software_license_type", "mode=add&licenseType=AssetsNoRoleLicense&swManufacturer=" + mfg + "&swInstallationType=1&swComplianceType=1");
		assertEquals(-1, first("SELECT LICENSETYPEID FROM SoftwareLicenseTypes WHERE LICENSETYPE = ?", "AssetsNoRoleLicense"));
	}

	@Test
	public void softwareComplianceIsCalculated() throws Exception
	{
		update("INSERT INTO SoftwareList (SOFTWARENAME) VALUES ('AssetsEditor')");
		// Installs the software on workstation 9001 directly in the database; no licences are
		// bought.
		update("INSERT INTO SoftwareInfo (WORKSTATIONID, SOFTWAREID) SELECT 9001, SOFTWAREID FROM SoftwareList WHERE SOFTWARENAME = 'AssetsEditor'");
		long sw = first("SELECT SOFTWAREID FROM SoftwareList WHERE SOFTWARENAME = ?", "AssetsEditor");
		// Compliance runs on request: the reply says started, and the progress answer is 1.
		String res = ServiceDeskServer.call("POST", "/servlet/AJaxServlet?action=calculateSoftwareCompliance", "softwareId=" + sw);
		assertEquals("200 started", res);
		assertEquals("200 1", ServiceDeskServer.call("GET", "/servlet/AJaxServlet?action=getSoftwareComplianceProgress", null));
		// One installation against none purchased gives Under Licensed.
		assertEquals(1, first("SELECT INSTALLED FROM SWComplianceDetails WHERE SOFTWAREID = ? AND PURCHASED = 0 AND COMPLIANCESTATUS = 'Under Licensed'", sw));
	}

	@Test
	public void assetUserDepartmentIsAnswered() throws Exception
	{
		update("INSERT INTO DepartmentDefinition (DEPTNAME) VALUES ('AssetsDept')");
		// Links the login with no role to the new department.
		update("INSERT INTO UserDepartment (USERID, DEPTID) SELECT u.USER_ID, d.DEPTID FROM AaaUser u, DepartmentDefinition d WHERE u.FIRST_NAME = 'assetsnorole' AND d.DEPTNAME = 'AssetsDept'");
		long user = first("SELECT USER_ID FROM AaaUser WHERE FIRST_NAME = ?", "assetsnorole");
		// The answer names the department and gives its id.
		JSONObject res = new JSONObject(body(ServiceDeskServer.call("POST", "/servlet/AJaxServlet?action=get_associated_user_dept_for_assets", "userId=" + user)));
		assertEquals(res.toString(), "AssetsDept", res.getJSONObject("department").getString("name"));
		assertEquals(first("SELECT DEPTID FROM DepartmentDefinition WHERE DEPTNAME = ?", "AssetsDept"), res.getJSONObject("department").getLong("id"));
		// A user id with no user behind it gets an empty department, while the allowed flag is
		// still true.
		res = new JSONObject(body(ServiceDeskServer.call("POST", "/servlet/AJaxServlet?action=get_associated_user_dept_for_assets", "userId=987654")));
		assertTrue(res.toString(), res.getJSONObject("department").isEmpty() && res.getBoolean("isLoggedUserAllowedForUser"));
	}
}
