/*
 * Reads the stored proxy setting and offers it as a form bean, as a yes/no check, and as a
 * java.net.Proxy for outgoing connections. Both the check and the Proxy builder go through
 * getProxyDetails, so every call reads the table afresh and nothing is cached.
 */
package com.calvodex.servicedesk.setup.util;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.setup.form.ProxySettingsForm;

/**
 * The proxy server through which the product reaches outside servers (mail, Azure AD), as saved
 * in ProxySettings.
 */
public class ProxySettingsUtil
{
	private static final Logger logger = Logger.getLogger(ProxySettingsUtil.class.getName());
	private static ProxySettingsUtil instance = null;

	public static synchronized ProxySettingsUtil getInstance()
	{
		if (instance == null) {
			instance = new ProxySettingsUtil();
		}
		return instance;
	}

	/** The saved proxy, or null when none is configured. */
	public ProxySettingsForm getProxyDetails() throws Exception
	{
		// No criteria, so every stored row is fetched; only the first is used.
		DataObject dObj = DataAccessUtil.getInstance().get("ProxySettings", (Criteria) null);
		if (!dObj.containsTable("ProxySettings")) {
			return null;
		}
		Row row = dObj.getFirstRow("ProxySettings");
		ProxySettingsForm form = new ProxySettingsForm();
		form.setProxyId((Long) row.get("PROXYID"));
		form.setProxyHost((String) row.get("PROXYHOST"));
		// The port column is read as any Number and narrowed to Integer, keeping null when the
		// column is empty.
		form.setProxyPort(row.get("PROXYPORT") == null ? null : ((Number) row.get("PROXYPORT")).intValue());
		form.setUserName((String) row.get("USERNAME"));
		return form;
	}

	public Boolean isProxyConfigured() throws Exception
	{
		ProxySettingsForm form = getProxyDetails();
		// Only the host is checked here; a host without a port counts as configured even though
		// fetchProxy would then return NO_PROXY.
		return form != null && form.getProxyHost() != null && !form.getProxyHost().isEmpty();
	}

	/** The saved proxy as an HTTP proxy; Proxy.NO_PROXY when none is configured or it cannot be read. */
	public Proxy fetchProxy()
	{
		try {
			ProxySettingsForm form = getProxyDetails();
			// An out-of-range port makes InetSocketAddress throw IllegalArgumentException, which
			// the catch turns into NO_PROXY; the login name is not part of the Proxy.
			if (form != null && form.getProxyHost() != null && !form.getProxyHost().isEmpty() && form.getProxyPort() != null) {
				return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(form.getProxyHost(), form.getProxyPort()));
			}
		}
		catch (Exception ex) {
			// Only the message is logged, and callers get a direct connection instead of an error.
			logger.log(Level.WARNING, "Could not read the proxy settings : {0}", ex.getMessage());
		}
		return Proxy.NO_PROXY;
	}
}
