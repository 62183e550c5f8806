/*
 * Holds the values of the node scan page: the button fields, a name, the domain and network ids
 * and one credential id. All of them are strings that start null and are changed only by their
 * setters, with no parsing or checking here.
 */
package com.adventnet.servicedesk.asset.form;

import com.calvodex.servicedesk.mvc.ActionForm;

public class NodeDiscoveryForm extends ActionForm
{
	private String startScanButton = null;
	private String name = null;
	private String cancelButton = null;
	/**
	 * Ids are kept as text, so any conversion to a number, and the failure when the text is not
	 * numeric, happen in the code that reads them.
	 */
	private String domainId = null;
	private String networkId = null;
	private String credId1 = null;

	public String getStartScanButton()
	{
		return startScanButton;
	}

	public void setStartScanButton(String startScanButton)
	{
		this.startScanButton = startScanButton;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getCancelButton()
	{
		return cancelButton;
	}

	public void setCancelButton(String cancelButton)
	{
		this.cancelButton = cancelButton;
	}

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
}
