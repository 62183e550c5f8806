/*
 * Form bean that holds a contract definition as seventeen String properties on top of UDFForm,
 * each with a plain getter and setter. Nothing here converts, checks or links the values, so every
 * rule about dates, prices, IDs or checkboxes has to be applied by whatever reads the bean.
 */
package com.adventnet.servicedesk.contract.form;

import com.adventnet.servicedesk.UDFForm;

/**
 * Adds only accessors; any other behaviour comes from UDFForm.
 */
public class ContractDefForm extends UDFForm
{
	/**
	 * Every property starts as null, so each getter returns null until its setter has been called.
	 */
	private String custContractID = null;
	private String contractName = null;
	/**
	 * Both dates are plain text; nothing here makes toDate come after fromDate.
	 */
	private String toDate = null;
	private String categoryID = null;
	private String selectedAsset = null;
	private String vendorID = null;
	private String fromDate = null;
	private String comments = null;
	private String supportDetails = null;
	/**
	 * Kept as text, so a non-numeric price is stored without complaint and only fails where
	 * someone parses it.
	 */
	private String totalPrice = null;
	private String selected = null;
	private String checkboxNotify = null;
	private String contractID = null;
	private String parentID = null;
	/**
	 * Stored as one String; nothing here splits it into separate addresses.
	 */
	private String notifyMailIds = null;
	/**
	 * A String rather than a boolean, so any checked state is just whatever text was set.
	 */
	private String renewCheckbox = null;
	private String contractMode = null;

	public String getCustContractID()
	{
		return custContractID;
	}

	/**
	 * Like every setter in this class, it stores the value as given, null included, with no check.
	 */
	public void setCustContractID(String custContractID)
	{
		this.custContractID = custContractID;
	}

	public String getContractName()
	{
		return contractName;
	}

	public void setContractName(String contractName)
	{
		this.contractName = contractName;
	}

	public String getToDate()
	{
		return toDate;
	}

	public void setToDate(String toDate)
	{
		this.toDate = toDate;
	}

	public String getCategoryID()
	{
		return categoryID;
	}

	public void setCategoryID(String categoryID)
	{
		this.categoryID = categoryID;
	}

	public String getSelectedAsset()
	{
		return selectedAsset;
	}

	public void setSelectedAsset(String selectedAsset)
	{
		this.selectedAsset = selectedAsset;
	}

	public String getVendorID()
	{
		return vendorID;
	}

	public void setVendorID(String vendorID)
	{
		this.vendorID = vendorID;
	}

	public String getFromDate()
	{
		return fromDate;
	}

	public void setFromDate(String fromDate)
	{
		this.fromDate = fromDate;
	}

	public String getComments()
	{
		return comments;
	}

	public void setComments(String comments)
	{
		this.comments = comments;
	}

	public String getSupportDetails()
	{
		return supportDetails;
	}

	public void setSupportDetails(String supportDetails)
	{
		this.supportDetails = supportDetails;
	}

	public String getTotalPrice()
	{
		return totalPrice;
	}

	public void setTotalPrice(String totalPrice)
	{
		this.totalPrice = totalPrice;
	}

	public String getSelected()
	{
		return selected;
	}

	public void setSelected(String selected)
	{
		this.selected = selected;
	}

	public String getCheckboxNotify()
	{
		return checkboxNotify;
	}

	public void setCheckboxNotify(String checkboxNotify)
	{
		this.checkboxNotify = checkboxNotify;
	}

	public String getContractID()
	{
		return contractID;
	}

	public void setContractID(String contractID)
	{
		this.contractID = contractID;
	}

	public String getParentID()
	{
		return parentID;
	}

	public void setParentID(String parentID)
	{
		this.parentID = parentID;
	}

	public String getNotifyMailIds()
	{
		return notifyMailIds;
	}

	public void setNotifyMailIds(String notifyMailIds)
	{
		this.notifyMailIds = notifyMailIds;
	}

	public String getRenewCheckbox()
	{
		return renewCheckbox;
	}

	public void setRenewCheckbox(String renewCheckbox)
	{
		this.renewCheckbox = renewCheckbox;
	}

	public String getContractMode()
	{
		return contractMode;
	}

	/**
	 * A later call overwrites the earlier value; passing null puts the property back to its
	 * initial state.
	 */
	public void setContractMode(String contractMode)
	{
		this.contractMode = contractMode;
	}
}
