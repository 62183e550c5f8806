/*
 * Holds one saved proxy server's id, host, port and login name as a plain bean that the proxy
 * lookup fills from the stored row.
 */
package com.calvodex.servicedesk.setup.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * The proxy server settings form: the saved proxy (id), its host, port and login name.
 */
public class ProxySettingsForm extends ActionForm
{
	/**
	 * All fields start as null; a null host or port means the stored row had no value there, which
	 * the proxy checks read as an incomplete setting.
	 */
	private Long proxyId = null;
	private String proxyHost = null;
	private Integer proxyPort = null;
	private String userName = null;

	public Long getProxyId()
	{
		return proxyId;
	}

	public void setProxyId(Long proxyId)
	{
		this.proxyId = proxyId;
	}

	public String getProxyHost()
	{
		return proxyHost;
	}

	public void setProxyHost(String proxyHost)
	{
		this.proxyHost = proxyHost;
	}

	public Integer getProxyPort()
	{
		return proxyPort;
	}

	public void setProxyPort(Integer proxyPort)
	{
		this.proxyPort = proxyPort;
	}

	public String getUserName()
	{
		return userName;
	}

	public void setUserName(String userName)
	{
		this.userName = userName;
	}
}
