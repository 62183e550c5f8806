/*
 * Calls AJaxServlet actions as the signed-in administrator and checks their answers, sometimes
 * after setting data up through the v3 API. Covered here: user lookups, spreadsheet upload
 * converted to JSON, department details, the mobile post-login properties, testing and saving an
 * external monitoring server over HTTPS, and the maps switch. The monitoring-server test creates a
 * key pair with keytool and starts a local HTTPS server with it. It then points the JVM's trust
 * store at that key file, and clears the settings and stops the server in a finally block. All
 * tests share the session opened in start.
 */
package com.calvodex.servicedesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.security.KeyStore;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.BeforeClass;
import org.junit.Test;

import com.calvodex.solarwinds.SolarwindsStandIn;

/** AJaxServlet's ajax calls for a signed-in technician. */
public class AjaxServletTest
{
	/**
	 * The server, a new session and the administrator sign-in are set up once for the whole class.
	 */
	@BeforeClass
	public static void start() throws Exception
	{
		ServiceDeskServer.start();
		ServiceDeskServer.newSession();
		ServiceDeskServer.signIn("administrator", "administrator");
	}

	@Test
	public void checkUserTellsWhetherTheUserExists() throws Exception
	{
		// The answer is JSON with a space after each colon and the flags as strings, so the
		// assertions match that exact text.
		String res = ServiceDeskServer.call("GET", "/servlet/AJaxServlet?action=checkUser&search=administrator", null);
		assertTrue(res, res.startsWith("200 ") && res.contains("\"USER_PRESENT\": \"true\""));
		res = ServiceDeskServer.call("GET", "/servlet/AJaxServlet?action=checkUser&search=nobody", null);
		assertTrue(res, res.startsWith("200 ") && res.contains("\"USER_PRESENT\": \"false\""));
	}

	@Test
	public void uploadedWorkbooksAreReadAsJson() throws Exception
	{
		// the old binary workbook and the OOXML one that newer Excel saves
		for(Workbook workbook : new Workbook[]{new HSSFWorkbook(), new XSSFWorkbook()})
		{
			// Each workbook gets a sheet named Assets with one cell in each of two rows, written
			// to memory and closed before upload.
			ByteArrayOutputStream file = new ByteArrayOutputStream();
			Sheet sheet = workbook.createSheet("Assets");
			sheet.createRow(0).createCell(0).setCellValue("laptop-7");
			sheet.createRow(1).createCell(0).setCellValue("printer-2");
			workbook.write(file);
			workbook.close();
			// The file name's extension matches the workbook format: .xlsx for the OOXML one and
			// .xls for the binary one.
			String name = workbook instanceof XSSFWorkbook ? "assets.xlsx" : "assets.xls";
			// The upload is multipart with no extra form fields and the file in the "file" part.
			String res = ServiceDeskServer.multipart("/servlet/AJaxServlet?action=convertExcelToJson", new String[0][], "file", name, file.toByteArray());
			// Both formats must give the sheet name and the rows as arrays of cell values.
			assertTrue(res, res.startsWith("200 ") && res.contains("\"name\":\"Assets\"") && res.contains("[[\"laptop-7\"],[\"printer-2\"]]"));
		}
	}

	@Test
	public void userAddedThroughTheApiIsInTheSiteAndFoundForPurchase() throws Exception
	{
		// A user created through the API answers 201.
		String res = ServiceDeskServer.api("POST", "/api/v3/users", "{\"user\":{\"name\":\"Ajax Buyer\"}}");
		assertTrue(res, res.startsWith("201 "));
		// The API-created user must be reported as belonging to the site.
		res = ServiceDeskServer.call("GET", "/servlet/AJaxServlet?action=checkUser&search=Ajax%20Buyer", null);
		assertTrue(res, res.contains("\"IN_SITE\": \"true\""));
		// A POST with the prefix "Ajax" must find the user, and the answer is HTML with the name
		// as element text.
		res = ServiceDeskServer.call("POST", "/servlet/AJaxServlet", "action=searchUserForPurchase&search=Ajax");
		assertTrue(res, res.startsWith("200 ") && res.contains(">Ajax Buyer<"));
	}

	@Test
	public void assetUserDetailsShowTheDepartmentGivenThroughTheApi() throws Exception
	{
		// id reads the new record's id from the answer under the given entity key.
		long dept = ServiceDeskServer.id(ServiceDeskServer.api("POST", "/api/v3/departments", "{\"department\":{\"name\":\"Ajax Finance\"}}"), "department");
		String res = ServiceDeskServer.api("POST", "/api/v3/users", "{\"user\":{\"name\":\"Ajax Owner\",\"department\":{\"id\":" + dept + "}}}");
		assertTrue(res, res.startsWith("201 "));
		// mappedId=1 is passed along, and the department appears in a hidden deptDiv element.
		res = ServiceDeskServer.call("GET", "/servlet/AJaxServlet?action=getUserDetailsForAsset&search=Ajax%20Owner&mappedId=1", null);
		assertTrue(res, res.contains("<div class='hide' id='deptDiv'>Ajax Finance</div>"));
	}

	@Test
	public void userDetailsShowTheDepartmentGivenThroughTheApi() throws Exception
	{
		long dept = ServiceDeskServer.id(ServiceDeskServer.api("POST", "/api/v3/departments", "{\"department\":{\"name\":\"Ajax Sales\"}}"), "department");
		long user = ServiceDeskServer.id(ServiceDeskServer.api("POST", "/api/v3/users", "{\"user\":{\"name\":\"Ajax Seller\",\"department\":{\"id\":" + dept + "}}}"), "user");
		// Both lookups must report the same department, in the form USER_DEPT: "Ajax Sales".
		for(String action : new String[]{"getUserDetails", "getOBOUserDetails"})
		{
			String res = ServiceDeskServer.call("GET", "/servlet/AJaxServlet?action=" + action + "&search=Ajax%20Seller&reqId=" + user, null);
			assertTrue(action + ": " + res, res.startsWith("200 ") && res.contains("USER_DEPT: \"Ajax Sales\""));
		}
	}

	@Test
	public void mobileClientReadsTheSignedInUsersProperties() throws Exception
	{
		// The extra arguments send an APICLIENT header of sdp_mobile. The administrator has no
		// department, so it comes back null.
		String res = ServiceDeskServer.call("GET", "/api/v3/app_resources/post_login_props", null, "APICLIENT", "sdp_mobile");
		assertTrue(res, res.startsWith("200 ") && res.contains("\"is_technician\":true") && res.contains("\"department\":null") && res.contains("\"name\":\"administrator\""));
	}

	@Test
	public void solarwindsServerIsSavedOnlyWhenItsInformationServiceTakesTheLogin() throws Exception
	{
		// the server's key, made with keytool as its administrator makes it; the program's JVM trusts its certificate
		File keys = new File("target/solarwinds-test.p12");
		// The old key file is removed first, since keytool fails when the alias already exists in
		// the store.
		keys.delete();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "solarwinds", "-keyalg", "RSA", "-dname", "CN=localhost",
			"-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", keys.getPath(), "-storepass", "changeit").inheritIO().start();
		// A non-zero exit code means no key was made, so the test stops here.
		assertTrue(keytool.waitFor() == 0);
		KeyStore store = KeyStore.getInstance("PKCS12");
		try(InputStream in = new FileInputStream(keys))
		{
			store.load(in, "changeit".toCharArray());
		}
		// The HTTPS server listens on port 17778 with the generated key, accepts only the given
		// login, and reports one node.
		SolarwindsStandIn solarwinds = new SolarwindsStandIn(17778, store, "changeit".toCharArray(), "orion-admin", "orion-pass");
		solarwinds.addNode("orion-node-1", "127.0.0.1", "Windows");
		solarwinds.start();
		// The trust store properties are set only for this test and cleared in finally, so later
		// HTTPS calls in the JVM go back to the default trust.
		System.setProperty("javax.net.ssl.trustStore", keys.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		try
		{
			String form = "action=testAndSaveSolarwindsServerDetails&serverName=localhost&userName=orion-admin&password=";
			// The password is sent encrypted as the browser does, then URL-encoded. A wrong
			// password is refused and leaves nothing configured.
			String res = ServiceDeskServer.call("POST", "/servlet/AJaxServlet", form + URLEncoder.encode(ServiceDeskServer.encrypted("wrong"), "UTF-8"));
			assertTrue(res, res.contains("\"msg\":\"Invalid user name or password\""));
			res = ServiceDeskServer.call("GET", "/servlet/AJaxServlet?action=getSolarwindsServerDetails", null);
			assertTrue(res, res.contains("\"configured\":false"));
			res = ServiceDeskServer.call("POST", "/servlet/AJaxServlet", form + URLEncoder.encode(ServiceDeskServer.encrypted("orion-pass"), "UTF-8"));
			assertTrue(res, res.contains("\"status\":\"Success\""));
			res = ServiceDeskServer.call("GET", "/servlet/AJaxServlet?action=getSolarwindsServerDetails", null);
			assertTrue(res, res.contains("\"configured\":true") && res.contains("\"serverName\":\"localhost\"") && res.contains("\"userName\":\"orion-admin\""));
			// Removing the settings answers true with no message and leaves the server
			// unconfigured again.
			res = ServiceDeskServer.call("POST", "/servlet/AJaxServlet", "action=removeSolarwindsSettings");
			assertTrue(res, res.contains("\"status\":true") && !res.contains("msg"));
			res = ServiceDeskServer.call("GET", "/servlet/AJaxServlet?action=getSolarwindsServerDetails", null);
			assertTrue(res, res.contains("\"configured\":false"));
		}
		finally
		{
			System.clearProperty("javax.net.ssl.trustStore");
			System.clearProperty("javax.net.ssl.trustStorePassword");
			solarwinds.stop();
		}
	}

	@Test
	public void mapsSwitchIsSaved() throws Exception
	{
		// Enabling both switches stores "true" under the Maps and Google_Maps categories.
		String res = ServiceDeskServer.call("POST", "/servlet/AJaxServlet", "action=saveMapsConfiguration&isEnabled=true&isGmapsEnabled=true&apikey=maps-key");
		assertTrue(res, res.contains("\"statusmessage\":\"success\""));
		// Sorting by category descending puts Maps before Google_Maps, so the expected text is
		// Maps' value followed by Google_Maps' value.
		assertEquals("true true", ServiceDeskServer.value("SELECT LISTAGG(PARAMVALUE, ' ') WITHIN GROUP (ORDER BY CATEGORY DESC) FROM GlobalConfig WHERE PARAMETER = 'Enabled' AND CATEGORY IN ('Maps', 'Google_Maps')"));
		// Sending only isEnabled=false must succeed, and Maps' flag becomes false.
		res = ServiceDeskServer.call("POST", "/servlet/AJaxServlet", "action=saveMapsConfiguration&isEnabled=false");
		assertTrue(res, res.contains("\"statusmessage\":\"success\""));
		assertEquals("false", ServiceDeskServer.value("SELECT PARAMVALUE FROM GlobalConfig WHERE CATEGORY = 'Maps' AND PARAMETER = 'Enabled'"));
	}
}
