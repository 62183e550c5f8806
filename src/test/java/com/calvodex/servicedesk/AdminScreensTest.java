package com.calvodex.servicedesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.BeforeClass;
import org.junit.Test;

/** What the administrator saves through the domain and role screens. */
public class AdminScreensTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		ServiceDeskServer.start();
		ServiceDeskServer.newSession();
		ServiceDeskServer.signIn("administrator", "administrator");
	}

	private static long first(String sql, String value) throws Exception
	{
		try(Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql))
		{
			ps.setString(1, value);
			try(ResultSet rs = ps.executeQuery())
			{
				return rs.next() ? rs.getLong(1) : -1;
			}
		}
	}

	@Test
	public void domainIsSavedAndShownForEditing() throws Exception
	{
		String res = ServiceDeskServer.call("POST", "/EditDomain.do?mode=save", "name=corp.example.test&domainController=127.0.0.1&loginName=scanner&password=pw&description=d&isPublicDomain=true&addButton=Save");
		assertTrue(res, res.startsWith("200 ") && res.contains("<h1>domainPage</h1>"));
		long id = first("SELECT DOMAINID FROM DomainInfo WHERE DOMAINNAME = ?", "corp.example.test");
		res = ServiceDeskServer.call("GET", "/EditDomain.do?mode=edit&id=" + id, null);
		assertTrue(res, res.contains("<td>domainControllerFromDB</td><td>127.0.0.1</td>") && res.contains("<td>loginNameFromDB</td><td>scanner</td>"));
	}

	@Test
	public void domainSaveNeedsAPost() throws Exception
	{
		String res = ServiceDeskServer.call("GET", "/EditDomain.do?mode=save&name=other.example.test", null);
		assertTrue(res, res.contains("<h1>AuthError</h1>"));
		assertEquals(-1, first("SELECT DOMAINID FROM DomainInfo WHERE DOMAINNAME = ?", "other.example.test"));
	}

	@Test
	public void roleIsAdded() throws Exception
	{
		String res = ServiceDeskServer.call("POST", "/RoleDef.do?mode=add", "name=Auditors&description=read+only&addButton=Save&wsControl=Scan+Now&showAssignedRequests=All");
		assertTrue(res, res.startsWith("200 ") && res.contains("<h1>rolePage</h1>"));
		assertTrue(first("SELECT ROLE_ID FROM AaaRole WHERE NAME = ?", "Auditors") > 0);
	}
}
