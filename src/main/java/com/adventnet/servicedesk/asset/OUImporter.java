package com.adventnet.servicedesk.asset;

import com.calvodex.ads.fw.common.domain.ADSDomainHandler;
import com.calvodex.ads.fw.jni.ADSNativeHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Reads the OU tree of a domain from its controller and renders it as a nested HTML list of
 * checkboxes, one per OU, valued with the OU's distinguished name.
 */
public class OUImporter
{
	private static final Logger LOGGER = Logger.getLogger(OUImporter.class.getName());

	private final String domainName;
	private final String serverName;
	private final String namingContext;
	private final String userName;
	private final String password;
	private final String objectType;
	private final boolean isRefresh;
	private final boolean isFullSync;

	public OUImporter(String domainName, String serverName, String namingContext, String userName, String password, String objectType, boolean isRefresh, boolean isFullSync)
	{
		this.domainName = domainName;
		this.serverName = serverName;
		this.namingContext = namingContext;
		this.userName = userName;
		this.password = password;
		this.objectType = objectType;
		this.isRefresh = isRefresh;
		this.isFullSync = isFullSync;
	}

	// Missing connection values are taken from the domain's stored details
	public String startOUImport() throws Exception
	{
		Properties details = ADSDomainHandler.getDomainCredentialValues(domainName);
		details.setProperty("DOMAIN_NAME", domainName);
		putIfSet(details, "SERVER_NAME", serverName);
		putIfSet(details, "USER_NAME", userName);
		putIfSet(details, "PASSWORD", password);
		String baseDN = namingContext != null ? namingContext : details.getProperty("DEFAULT_NAMING_CONTEXT", "DC=" + String.join(",DC=", domainName.split("\\.")));
		ArrayList<String> attributes = new ArrayList<String>();
		attributes.add("distinguishedName");
		attributes.add("ou");
		LOGGER.log(Level.INFO, "Importing the OUs of {0} for {1} (refresh: {2}, full sync: {3})", new Object[]{domainName, objectType, isRefresh, isFullSync});
		ArrayList objects = ADSNativeHandler.getObjectsWithOutListener(details, baseDN, attributes, "(objectCategory=organizationalUnit)");
		// Keyed by the DN read from the root down, its parts joined by a character that sorts before any other, so parents sort before children
		TreeMap<String, String> tree = new TreeMap<String, String>();
		for (Object object : objects) {
			List dn = (List) ((Properties) object).get("distinguishedName");
			if (dn != null && !dn.isEmpty()) {
				tree.put(reverse(String.valueOf(dn.get(0))), String.valueOf(dn.get(0)));
			}
		}
		StringBuilder html = new StringBuilder("<ul><li>").append(StringEscapeUtils.escapeHtml4(domainName));
		int depth = 0;
		int rootDepth = baseDN.split(",").length;
		for (String dn : tree.values()) {
			int level = dn.split(",").length - rootDepth;
			boolean opened = depth < level;
			for (; depth < level; depth++) {
				html.append("<ul>");
			}
			for (; depth > level; depth--) {
				html.append("</li></ul>");
			}
			String name = dn.split(",")[0].replaceFirst("(?i)^OU=", "");
			html.append(opened ? "<li>" : "</li><li>").append("<input type=\"checkbox\" name=\"selectedOUs\" value=\"").append(StringEscapeUtils.escapeHtml4(dn)).append("\"/>").append(StringEscapeUtils.escapeHtml4(name));
		}
		for (; depth > 0; depth--) {
			html.append("</li></ul>");
		}
		return html.append("</li></ul>").toString();
	}

	private static void putIfSet(Properties props, String key, String value)
	{
		if (value != null && !"".equals(value.trim())) {
			props.setProperty(key, value);
		}
	}

	private static String reverse(String dn)
	{
		String[] parts = dn.split(",");
		StringBuilder sb = new StringBuilder();
		for (int i = parts.length - 1; i >= 0; i--) {
			sb.append(parts[i].trim()).append(i > 0 ? "\u0000" : "");
		}
		return sb.toString();
	}
}
