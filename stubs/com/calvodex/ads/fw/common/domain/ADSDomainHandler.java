// Stand-in for the directory framework's domain store: reads a Windows domain's controller and login from the product's DomainInfo, SDActiveDirectoryInfo, DomainLoginInfo and PasswordInfo tables; it holds the domains stored in ADSDomainConfiguration.
package com.calvodex.ads.fw.common.domain;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Properties;

import org.json.JSONObject;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

public class ADSDomainHandler
{
	/** The framework holds a domain once its connection is stored in its table (ADUtil.addOrUpdateDomainDetailsInFWTable). */
	public static boolean checkDomainExists(String domainName) throws Exception
	{
		return getRow("ADSDomainConfiguration", "DOMAIN_NAME", domainName) != null;
	}

	/** DOMAIN_ID, DOMAIN_NAME, DEFAULT_NAMING_CONTEXT and IS_LDAP_SSL_ENABLED (this stand-in uses plain LDAP). */
	public static JSONObject getDomainDetails(String domainName) throws Exception
	{
		Row domain = getRow("DomainInfo", "DOMAINNAME", domainName);
		JSONObject details = new JSONObject();
		details.put("DOMAIN_ID", domain.get("DOMAINID"));
		details.put("DOMAIN_NAME", domainName);
		details.put("DEFAULT_NAMING_CONTEXT", namingContext(domainName));
		details.put("IS_LDAP_SSL_ENABLED", false);
		return details;
	}

	/** DOMAIN_NAME, DEFAULT_NAMING_CONTEXT and, when stored, SERVER_NAME, USER_NAME and PASSWORD. */
	public static Properties getDomainCredentialValues(String domainName) throws Exception
	{
		Row domain = getRow("DomainInfo", "DOMAINNAME", domainName);
		Properties props = new Properties();
		props.put("DOMAIN_NAME", domainName);
		props.put("DEFAULT_NAMING_CONTEXT", namingContext(domainName));
		Row ad = getRow("SDActiveDirectoryInfo", "DOMAIN_ID", domain.get("DOMAINID"));
		if(ad != null && ad.get("SERVER_NAME") != null)
		{
			props.put("SERVER_NAME", ad.get("SERVER_NAME"));
		}
		Row login = getRow("DomainLoginInfo", "DOMAINID", domain.get("DOMAINID"));
		if(login != null && login.get("DOMAINLOGINNAME") != null)
		{
			props.put("USER_NAME", login.get("DOMAINLOGINNAME"));
			Row pwd = login.get("PASSWORDID") == null ? null : getRow("PasswordInfo", "PASSWORDID", login.get("PASSWORDID"));
			if(pwd != null && pwd.get("DOMAINPASSWORD") != null)
			{
				props.put("PASSWORD", pwd.get("DOMAINPASSWORD"));
			}
		}
		return props;
	}

	/** Removes the login rows still stored for the domain. */
	public static void deleteCredentials(String domainName) throws Exception
	{
		try(Connection con = RelationalAPI.getInstance().getConnection();
			PreparedStatement ps = con.prepareStatement("DELETE FROM DomainLoginInfo WHERE DOMAINID IN (SELECT DOMAINID FROM DomainInfo WHERE DOMAINNAME = ?)"))
		{
			ps.setString(1, domainName);
			ps.executeUpdate();
		}
	}

	/** "corp.example.com" gives "DC=corp,DC=example,DC=com". */
	private static String namingContext(String domainName)
	{
		return "DC=" + String.join(",DC=", domainName.split("\\."));
	}

	private static Row getRow(String table, String column, Object value) throws Exception
	{
		DataObject dobj = DataAccess.get(table, new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL));
		return dobj.containsTable(table) ? dobj.getFirstRow(table) : null;
	}
}
