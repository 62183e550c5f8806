/*
 * Holds the ids of a workstation scan's settings (domain, network, two credentials, CI,
 * workstation and device type) as strings. Each field starts null, is changed only by its setter,
 * and is never parsed or checked here.
 */
package com.adventnet.servicedesk.asset.form;

import com.calvodex.servicedesk.mvc.ActionForm;

public class WsScanSettingsForm extends ActionForm
{
	private String domainId = null;
	private String networkId = null;
	private String credId1 = null;
	/**
	 * A second credential id, stored apart from credId1; nothing here requires either of them or
	 * orders them.
	 */
	private String credId2 = null;
	/**
	 * A flag kept as text, so callers compare the string themselves and a null is not read as
	 * false.
	 */
	private String isCI = null;
	private String ciId = null;
	private String wsId = null;
	private String deviceTypeId = null;

	public String getDomainId()
	{
		return domainId;
	}

	public void setDomainId(String domainId)
	{
		this.domainId = domainId;
	}

	public String getNetworkId()
	{
		return networkId;
	}

	public void setNetworkId(String networkId)
	{
		this.networkId = networkId;
	}

	public String getCredId1()
	{
		return credId1;
	}

	public void setCredId1(String credId1)
	{
		this.credId1 = credId1;
	}

	public String getCredId2()
	{
		return credId2;
	}

	public void setCredId2(String credId2)
	{
		this.credId2 = credId2;
	}

	public String getIsCI()
	{
		return isCI;
	}

	public void setIsCI(String isCI)
	{
		this.isCI = isCI;
	}

	public String getCiId()
	{
		return ciId;
	}

	public void setCiId(String ciId)
	{
		this.ciId = ciId;
	}

	public String getWsId()
	{
		return wsId;
	}

	public void setWsId(String wsId)
	{
		this.wsId = wsId;
	}

	public String getDeviceTypeId()
	{
		return deviceTypeId;
	}

	public void setDeviceTypeId(String deviceTypeId)
	{
		this.deviceTypeId = deviceTypeId;
	}
}
