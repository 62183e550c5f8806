package com.calvodex.servicedesk;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.BeforeClass;
import org.junit.Test;

/** AJaxServlet's ajax calls for a signed-in technician. */
public class AjaxServletTest
{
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
		String res = ServiceDeskServer.call("GET", "/servlet/AJaxServlet?action=checkUser&search=administrator", null);
		assertTrue(res, res.startsWith("200 ") && res.contains("\"USER_PRESENT\": \"true\""));
		res = ServiceDeskServer.call("GET", "/servlet/AJaxServlet?action=checkUser&search=nobody", null);
		assertTrue(res, res.startsWith("200 ") && res.contains("\"USER_PRESENT\": \"false\""));
	}

	@Test
	public void uploadedWorkbookIsReadAsJson() throws Exception
	{
		ByteArrayOutputStream xls = new ByteArrayOutputStream();
		try(HSSFWorkbook workbook = new HSSFWorkbook())
		{
			workbook.createSheet("Assets").createRow(0).createCell(0).setCellValue("laptop-7");
			workbook.write(xls);
		}
		HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + ServiceDeskServer.port() + "/servlet/AJaxServlet?action=convertExcelToJson").openConnection();
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "multipart/form-data; boundary=XLS");
		try(OutputStream out = con.getOutputStream())
		{
			out.write("--XLS\r\nContent-Disposition: form-data; name=\"file\"; filename=\"assets.xls\"\r\nContent-Type: application/vnd.ms-excel\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			out.write(xls.toByteArray());
			out.write("\r\n--XLS--\r\n".getBytes(StandardCharsets.US_ASCII));
		}
		try(InputStream in = con.getInputStream())
		{
			String res = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(res, res.contains("\"name\":\"Assets\"") && res.contains("[[\"laptop-7\"]]"));
		}
	}
}
