/*
 * Runs the domain features of the running service desk against an LDAP directory served by ad on
 * port 389, and against the DC server dc for scans. Class setup starts the server and loads three
 * OUs and three computers into the directory. It registers only SALES-PC1 with dc, signs in, saves
 * the domain and reads back its DOMAINID, which the scan tests share. Before each test a fresh
 * administrator session saves dc's port and key as server settings. After the class those settings
 * are removed and both listeners stop.
 */
package com.calvodex.servicedesk;

import static com.calvodex.servicedesk.ServiceDeskServer.first;
import static com.calvodex.servicedesk.ServiceDeskServer.value;
import static com.calvodex.servicedesk.ServiceDeskServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.calvodex.dcserver.DCServerStandIn;
import com.calvodex.domaincontroller.DomainControllerStandIn;

/** The domain's jobs against the domain controller stand-in on 127.0.0.1:389 (and the DC server stand-in for the scans). */
public class DomainControllerTest
{
	/**
	 * Naming context of the directory: every OU and computer DN is built under it, and verifyDC
	 * must report it back as default_naming_context.
	 */
	private static final String BASE = "DC=dc,DC=example,DC=test";
	private static DomainControllerStandIn ad;
	private static DCServerStandIn dc;
	/**
	 * DOMAINID of the saved domain, set once in start and used by the scan requests and by the
	 * discovery query in jobs.
	 */
	private static long domainId;

	@BeforeClass
	public static void start() throws Exception
	{
		ServiceDeskServer.start();
		ad = new DomainControllerStandIn(389, "dc.example.test", "scanner", "Passw0rd");
		StringBuilder ldif = new StringBuilder();
		// Parents are listed before their children (OU=Sales before OU=Laptops,OU=Sales), and all
		// OUs before the computers they hold.
		for(String ou : new String[]{"OU=Sales", "OU=Laptops,OU=Sales", "OU=Servers"})
		{
			ldif.append("dn: ").append(ou).append(',').append(BASE).append("\nobjectClass: top\nobjectClass: organizationalUnit\n\n");
		}
		for(String pc : new String[]{"SALES-PC1,OU=Sales", "SALES-LT1,OU=Laptops,OU=Sales", "FILESRV1,OU=Servers"})
		{
			// For "SALES-LT1,OU=Laptops,OU=Sales" the DN becomes
			// CN=SALES-LT1,OU=Laptops,OU=Sales,DC=dc,DC=example,DC=test, and the split keeps only
			// SALES-LT1 as cn.
			ldif.append("dn: CN=").append(pc).append(',').append(BASE).append("\nobjectClass: top\nobjectClass: user\nobjectClass: computer\ncn: ").append(pc.split(",")[0]).append("\n\n");
		}
		ad.addLDIF(ldif.toString());
		ad.start();
		// Port 0 lets dc take a free port, read later through dc.getPort() when the server
		// settings are saved.
		dc = new DCServerStandIn(0, "dc-test-key");
		dc.setServerInfo("buildNumber", "114253000");
		dc.setServerInfo("isFIPSModeEnabled", false);
		// Only SALES-PC1 is known to dc under id 9301, so it alone ends ONGOING in the scan
		// assertions, and the scan test checks lastJob for that id.
		dc.addComputer(9301, "SALES-PC1.dc.example.test", "127.0.0.1", System.currentTimeMillis());
		dc.start();
		ServiceDeskServer.newSession();
		ServiceDeskServer.signIn("administrator", "administrator");
		// The domain is saved with the same controller and credentials the directory accepts, so
		// the OU tree and scans of dc.example.test reach ad.
		ServiceDeskServer.call("POST", "/EditDomain.do?mode=save", "name=dc.example.test&domainController=127.0.0.1&loginName=scanner&password=Passw0rd&isPublicDomain=true&addButton=Save");
		domainId = first("SELECT DOMAINID FROM DomainInfo WHERE DOMAINNAME = ?", "dc.example.test");
	}

	@AfterClass
	public static void stop() throws Exception
	{
		ServiceDeskServer.call("POST", "/DCActions.do?action=remove_server_settings", "");
		dc.stop();
		ad.stop();
	}

	@Before
	public void signIn() throws Exception
	{
		ServiceDeskServer.newSession();
		ServiceDeskServer.signIn("administrator", "administrator");
		// The server settings are saved anew with dc's current port and key before every test.
		assertEquals("success", DCServerTest.saveServerSettings(dc.getPort(), "dc-test-key"));
	}

	private static String verifyDC(String password) throws Exception
	{
		// The password is put into the JSON unescaped, so it must hold no quote or backslash; the
		// whole JSON is then URL-encoded as one parameter.
		String input = "{\"domain_name\":\"dc.example.test\",\"domain_controller\":\"127.0.0.1\",\"user_name\":\"scanner\",\"password\":\"" + password + "\"}";
		return ServiceDeskServer.call("GET", "/servlet/AJaxServlet?action=verifyDC&input_data=" + URLEncoder.encode(input, "UTF-8"), null);
	}

	@Test
	public void verifyDCReadsTheNamingContextAndRefusesAWrongPassword() throws Exception
	{
		String res = verifyDC("Passw0rd");
		assertTrue(res, res.contains("\"status\":\"success\"") && res.contains("\"default_naming_context\":\"" + BASE + "\""));
		res = verifyDC("wrong");
		// Result code 49 is LDAP's invalid-credentials code, which the bind with the wrong
		// password must surface in the failure text.
		assertTrue(res, res.contains("\"status\":\"failure\"") && res.contains("error code 49"));
	}

	@Test
	public void ouTreeOfTheScreensDomainComesFromItsController() throws Exception
	{
		String res = ServiceDeskServer.call("POST", "/servlet/AJaxServlet", "action=loadOUsTree&objectType=computer&domainName=dc.example.test");
		for(String ou : new String[]{"OU=Sales,", "OU=Laptops,OU=Sales,", "OU=Servers,"})
		{
			assertTrue(res, res.contains("name=\"selectedOUs\" value=\"" + ou + BASE + "\""));
		}
		// The body follows the "200 " status, with the domain as the root item; no "<ul></li>"
		// means no child list is opened and then left without items.
		assertTrue(res, res.startsWith("200 <ul><li>dc.example.test<ul><li><input") && res.contains("Sales<ul><li><input") && !res.contains("<ul></li>"));
	}

	@Test
	public void ouTreeKeepsChildrenUnderTheirParentBesideALongerSiblingName() throws Exception
	{
		// "Sales East" starts with the same text as "Sales" and is longer; Laptops must still nest
		// under Sales, with its list closed before the next sibling item. The entry stays in ad
		// for later tests of the class.
		ad.addLDIF("dn: OU=Sales East," + BASE + "\nobjectClass: top\nobjectClass: organizationalUnit\n\n");
		String res = ServiceDeskServer.call("POST", "/servlet/AJaxServlet", "action=loadOUsTree&objectType=computer&domainName=dc.example.test");
		assertTrue(res, res.contains("Sales<ul><li><input type=\"checkbox\" name=\"selectedOUs\" value=\"OU=Laptops,OU=Sales," + BASE + "\"/>Laptops</li></ul></li><li>"));
	}

	/** The scan's job status of each computer, by name, once the domain is marked discovered after since. */
	private static String jobs(String token, long since) throws Exception
	{
		// The since bound keeps a discovery left over from an earlier scan from satisfying the
		// wait.
		assertNotNull("the domain was not marked discovered", waitFor("SELECT DOMAINID FROM DomainInfo WHERE DOMAINID = ? AND DISCOVERYSTATUS = 'DISCOVERED' AND LASTDISCOVEREDTIME >= ?", domainId, since));
		// In LIKE each "_" matches any one character, so "DOMAIN_<id>" matches only tokens of that
		// length, while "DOMAIN_<id>_%" needs at least one more character. Names are lower-cased
		// and sorted, giving for example "filesrv1=AGENT_NOT_INSTALLED sales-lt1=...
		// sales-pc1=ONGOING".
		return value("SELECT LISTAGG(LOWER(j.RESOURCENAME) || '=' || s.STATUS, ' ') WITHIN GROUP (ORDER BY LOWER(j.RESOURCENAME)) FROM SDPJobsInfo j JOIN ScanJobStatuses s ON s.STATUSID = j.STATUSID"
			+ " JOIN AuditTokens t ON t.TOKENID = j.AUDITTOKENID WHERE t.AUDITTOKEN LIKE ?", token);
	}

	@Test
	public void domainScanScansEachComputerOfTheController() throws Exception
	{
		long since = System.currentTimeMillis();
		String res = ServiceDeskServer.call("POST", "/DomainScan.do", "scanType=domain&subScanType=domain&domain=" + domainId);
		// The response shows the scan key DOMAIN_ plus the domain id, the same token jobs then
		// matches.
		assertTrue(res, res.contains("<td>KEY</td><td>DOMAIN_" + domainId + "</td>"));
		assertEquals("filesrv1=AGENT_NOT_INSTALLED sales-lt1=AGENT_NOT_INSTALLED sales-pc1=ONGOING", jobs("DOMAIN_" + domainId, since));
		assertTrue("the DC server started no scan of its computer", dc.lastJob(9301, "scan") != 0);
	}

	@Test
	public void ouScanScansTheComputersOfTheSelectedOU() throws Exception
	{
		long since = System.currentTimeMillis();
		// The property is saved and restored in finally, so the Windows value never outlives the
		// one call, even when the call throws.
		String os = System.getProperty("os.name");
		// The product scans domains from a Windows server only
		System.setProperty("os.name", "Windows Server 2022");
		String res;
		try
		{
			// Selecting OU=Sales covers its child OU=Laptops too, so FILESRV1 in OU=Servers gets
			// no job.
			res = ServiceDeskServer.call("POST", "/DomainScan.do", "scanType=domain&subScanType=ou&domain=" + domainId + "&selectedOUs=" + URLEncoder.encode("OU=Sales," + BASE, "UTF-8"));
		}
		finally
		{
			System.setProperty("os.name", os);
		}
		assertTrue(res, res.contains("<td>type</td><td>domains</td>"));
		// The "_%" suffix picks the OU scan's longer tokens and leaves out the plain domain-scan
		// token from the other test.
		assertEquals("sales-lt1=AGENT_NOT_INSTALLED sales-pc1=ONGOING", jobs("DOMAIN_" + domainId + "_%", since));
	}
}
