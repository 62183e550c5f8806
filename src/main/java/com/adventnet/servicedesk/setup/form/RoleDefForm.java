/*
 * Holds a role definition as properties: an id, a name and a description, multi-value String[]
 * permission selections for many modules, single-value flags for buttons and full-control or
 * duplicated settings, and mail notification fields. Each get/set pair reads or writes one private
 * field and nothing more, so there is no call order and no cross-field check. Array setters keep
 * the array passed in rather than copying it, so caller and form share one array. Defaults are
 * null except showAssignedRequests, which is "All", and enableMailNotify, which is a primitive
 * false.
 */
package com.adventnet.servicedesk.setup.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * The subclass adds plain state to ActionForm; none of its methods read or change more than one
 * field.
 */
public class RoleDefForm extends ActionForm
{
	private String itemID = null;
	private String name = null;
	private String description = null;
	/**
	 * The control arrays stay null until set, so getWoControl().length on a new form throws
	 * NullPointerException; a set empty array gives length 0 instead, and the two cases are
	 * distinct.
	 */
	private String[] woControl = null;
	/**
	 * FGA arrays for add, edit and delete on wo are separate fields, so choices in one do not
	 * appear in the others.
	 */
	private String[] woFGAAddControl = null;
	private String[] woFGAEditControl = null;
	private String[] woFGADeleteControl = null;
	private String[] assetControl = null;
	private String[] wsControl = null;
	private String[] prControl = null;
	private String[] spaceControl = null;
	private String[] maintControl = null;
	private String[] chControl = null;
	private String[] relControl = null;
	/**
	 * Because the first two letters are uppercase, JavaBeans naming keeps the property name
	 * CMDBControl instead of lowercasing its first letter as it does for other properties here.
	 */
	private String[] CMDBControl = null;
	private String[] purchaseControl = null;
	private String[] purchaseRequestControl = null;
	private String[] assetFGAAddControl = null;
	private String[] contractControl = null;
	private String[] solutionControl = null;
	private String[] productControl = null;
	private String[] reportsControl = null;
	private String[] announcementControl = null;
	private String[] purchaseFGAControl = null;
	private String[] timesheetControl = null;
	private String[] wsFGAEditControl = null;
	/**
	 * The only String given a non-null default, so getShowAssignedRequests returns "All" on a new
	 * form.
	 */
	private String showAssignedRequests = "All";
	private String productTypeControl = null;
	/**
	 * The button fields are single Strings, null until set; this class does not treat a non-null
	 * value as a pressed button.
	 */
	private String updateButton = null;
	private String updateAndAddNew = null;
	private String cancel = null;
	private String addButton = null;
	private String addAndAddNew = null;
	/**
	 * The discovery, reports FGA and resourcemgmt selections are String[] like the other controls
	 * and start null.
	 */
	private String[] discoveryFGAControl = null;
	private String[] reportsFGAControl = null;
	private String[] resourcemgmt = null;
	private String modifyUnapprovedUser = null;
	private String enableMaps = null;
	/**
	 * A primitive, so it starts false and can never be null.
	 */
	private boolean enableMailNotify = false;
	/**
	 * The mail address, subject and description fields are independent Strings; none is checked
	 * against enableMailNotify.
	 */
	private String mailToAddress = null;
	private String mailccAddress = null;
	private String mailSubject = null;
	private String mailDescription = null;
	private String divToShow = null;
	/**
	 * The full-control and duplicated fields are single Strings, not arrays, so each holds one
	 * value however many options exist.
	 */
	private String woFullControl = null;
	private String duplicatedModifyRequests = null;
	private String duplicatedCreateRequests = null;
	private String duplicatedDeleteRequests = null;
	private String wsFullControl = null;
	private String duplicatedModifyInventory = null;
	private String purchaseFullControl = null;
	private String duplicatedCreatePurchaseOrder = null;
	private String purchaseRequestFullControl = null;

	public String getItemID()
	{
		return itemID;
	}

	public void setItemID(String itemID)
	{
		this.itemID = itemID;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	/**
	 * Returns the stored array itself, so writing to an element of the result changes what the
	 * form holds.
	 */
	public String[] getWoControl()
	{
		return woControl;
	}

	/**
	 * Keeps the caller's array reference, so later edits by the caller to that array are visible
	 * through getWoControl.
	 */
	public void setWoControl(String[] woControl)
	{
		this.woControl = woControl;
	}

	public String[] getWoFGAAddControl()
	{
		return woFGAAddControl;
	}

	public void setWoFGAAddControl(String[] woFGAAddControl)
	{
		this.woFGAAddControl = woFGAAddControl;
	}

	public String[] getWoFGAEditControl()
	{
		return woFGAEditControl;
	}

	public void setWoFGAEditControl(String[] woFGAEditControl)
	{
		this.woFGAEditControl = woFGAEditControl;
	}

	public String[] getWoFGADeleteControl()
	{
		return woFGADeleteControl;
	}

	public void setWoFGADeleteControl(String[] woFGADeleteControl)
	{
		this.woFGADeleteControl = woFGADeleteControl;
	}

	public String[] getAssetControl()
	{
		return assetControl;
	}

	public void setAssetControl(String[] assetControl)
	{
		this.assetControl = assetControl;
	}

	public String[] getWsControl()
	{
		return wsControl;
	}

	public void setWsControl(String[] wsControl)
	{
		this.wsControl = wsControl;
	}

	public String[] getPrControl()
	{
		return prControl;
	}

	public void setPrControl(String[] prControl)
	{
		this.prControl = prControl;
	}

	public String[] getSpaceControl()
	{
		return spaceControl;
	}

	public void setSpaceControl(String[] spaceControl)
	{
		this.spaceControl = spaceControl;
	}

	public String[] getMaintControl()
	{
		return maintControl;
	}

	public void setMaintControl(String[] maintControl)
	{
		this.maintControl = maintControl;
	}

	public String[] getChControl()
	{
		return chControl;
	}

	public void setChControl(String[] chControl)
	{
		this.chControl = chControl;
	}

	public String[] getRelControl()
	{
		return relControl;
	}

	public void setRelControl(String[] relControl)
	{
		this.relControl = relControl;
	}

	/**
	 * Returns the same array reference that setCMDBControl stored, or null if it was never set.
	 */
	public String[] getCMDBControl()
	{
		return CMDBControl;
	}

	public void setCMDBControl(String[] CMDBControl)
	{
		this.CMDBControl = CMDBControl;
	}

	public String[] getPurchaseControl()
	{
		return purchaseControl;
	}

	public void setPurchaseControl(String[] purchaseControl)
	{
		this.purchaseControl = purchaseControl;
	}

	public String[] getPurchaseRequestControl()
	{
		return purchaseRequestControl;
	}

	public void setPurchaseRequestControl(String[] purchaseRequestControl)
	{
		this.purchaseRequestControl = purchaseRequestControl;
	}

	public String[] getAssetFGAAddControl()
	{
		return assetFGAAddControl;
	}

	public void setAssetFGAAddControl(String[] assetFGAAddControl)
	{
		this.assetFGAAddControl = assetFGAAddControl;
	}

	public String[] getContractControl()
	{
		return contractControl;
	}

	public void setContractControl(String[] contractControl)
	{
		this.contractControl = contractControl;
	}

	public String[] getSolutionControl()
	{
		return solutionControl;
	}

	public void setSolutionControl(String[] solutionControl)
	{
		this.solutionControl = solutionControl;
	}

	public String[] getProductControl()
	{
		return productControl;
	}

	public void setProductControl(String[] productControl)
	{
		this.productControl = productControl;
	}

	public String[] getReportsControl()
	{
		return reportsControl;
	}

	public void setReportsControl(String[] reportsControl)
	{
		this.reportsControl = reportsControl;
	}

	public String[] getAnnouncementControl()
	{
		return announcementControl;
	}

	public void setAnnouncementControl(String[] announcementControl)
	{
		this.announcementControl = announcementControl;
	}

	public String[] getPurchaseFGAControl()
	{
		return purchaseFGAControl;
	}

	public void setPurchaseFGAControl(String[] purchaseFGAControl)
	{
		this.purchaseFGAControl = purchaseFGAControl;
	}

	public String[] getTimesheetControl()
	{
		return timesheetControl;
	}

	public void setTimesheetControl(String[] timesheetControl)
	{
		this.timesheetControl = timesheetControl;
	}

	public String[] getWsFGAEditControl()
	{
		return wsFGAEditControl;
	}

	public void setWsFGAEditControl(String[] wsFGAEditControl)
	{
		this.wsFGAEditControl = wsFGAEditControl;
	}

	public String getShowAssignedRequests()
	{
		return showAssignedRequests;
	}

	/**
	 * A null argument replaces the "All" default, after which the getter returns null.
	 */
	public void setShowAssignedRequests(String showAssignedRequests)
	{
		this.showAssignedRequests = showAssignedRequests;
	}

	public String getProductTypeControl()
	{
		return productTypeControl;
	}

	public void setProductTypeControl(String productTypeControl)
	{
		this.productTypeControl = productTypeControl;
	}

	public String getUpdateButton()
	{
		return updateButton;
	}

	public void setUpdateButton(String updateButton)
	{
		this.updateButton = updateButton;
	}

	public String getUpdateAndAddNew()
	{
		return updateAndAddNew;
	}

	public void setUpdateAndAddNew(String updateAndAddNew)
	{
		this.updateAndAddNew = updateAndAddNew;
	}

	public String getCancel()
	{
		return cancel;
	}

	public void setCancel(String cancel)
	{
		this.cancel = cancel;
	}

	public String getAddButton()
	{
		return addButton;
	}

	public void setAddButton(String addButton)
	{
		this.addButton = addButton;
	}

	public String getAddAndAddNew()
	{
		return addAndAddNew;
	}

	public void setAddAndAddNew(String addAndAddNew)
	{
		this.addAndAddNew = addAndAddNew;
	}

	public String[] getDiscoveryFGAControl()
	{
		return discoveryFGAControl;
	}

	public void setDiscoveryFGAControl(String[] discoveryFGAControl)
	{
		this.discoveryFGAControl = discoveryFGAControl;
	}

	public String[] getReportsFGAControl()
	{
		return reportsFGAControl;
	}

	public void setReportsFGAControl(String[] reportsFGAControl)
	{
		this.reportsFGAControl = reportsFGAControl;
	}

	public String[] getResourcemgmt()
	{
		return resourcemgmt;
	}

	public void setResourcemgmt(String[] resourcemgmt)
	{
		this.resourcemgmt = resourcemgmt;
	}

	public String getModifyUnapprovedUser()
	{
		return modifyUnapprovedUser;
	}

	public void setModifyUnapprovedUser(String modifyUnapprovedUser)
	{
		this.modifyUnapprovedUser = modifyUnapprovedUser;
	}

	public String getEnableMaps()
	{
		return enableMaps;
	}

	public void setEnableMaps(String enableMaps)
	{
		this.enableMaps = enableMaps;
	}

	/**
	 * Uses the get prefix for a boolean, which JavaBeans naming allows alongside is.
	 */
	public boolean getEnableMailNotify()
	{
		return enableMailNotify;
	}

	/**
	 * Takes a primitive, so there is no way to return the property to an unset or null state.
	 */
	public void setEnableMailNotify(boolean enableMailNotify)
	{
		this.enableMailNotify = enableMailNotify;
	}

	public String getMailToAddress()
	{
		return mailToAddress;
	}

	public void setMailToAddress(String mailToAddress)
	{
		this.mailToAddress = mailToAddress;
	}

	public String getMailccAddress()
	{
		return mailccAddress;
	}

	public void setMailccAddress(String mailccAddress)
	{
		this.mailccAddress = mailccAddress;
	}

	public String getMailSubject()
	{
		return mailSubject;
	}

	public void setMailSubject(String mailSubject)
	{
		this.mailSubject = mailSubject;
	}

	public String getMailDescription()
	{
		return mailDescription;
	}

	public void setMailDescription(String mailDescription)
	{
		this.mailDescription = mailDescription;
	}

	public String getDivToShow()
	{
		return divToShow;
	}

	public void setDivToShow(String divToShow)
	{
		this.divToShow = divToShow;
	}

	public String getWoFullControl()
	{
		return woFullControl;
	}

	public void setWoFullControl(String woFullControl)
	{
		this.woFullControl = woFullControl;
	}

	public String getDuplicatedModifyRequests()
	{
		return duplicatedModifyRequests;
	}

	public void setDuplicatedModifyRequests(String duplicatedModifyRequests)
	{
		this.duplicatedModifyRequests = duplicatedModifyRequests;
	}

	public String getDuplicatedCreateRequests()
	{
		return duplicatedCreateRequests;
	}

	public void setDuplicatedCreateRequests(String duplicatedCreateRequests)
	{
		this.duplicatedCreateRequests = duplicatedCreateRequests;
	}

	public String getDuplicatedDeleteRequests()
	{
		return duplicatedDeleteRequests;
	}

	public void setDuplicatedDeleteRequests(String duplicatedDeleteRequests)
	{
		this.duplicatedDeleteRequests = duplicatedDeleteRequests;
	}

	public String getWsFullControl()
	{
		return wsFullControl;
	}

	public void setWsFullControl(String wsFullControl)
	{
		this.wsFullControl = wsFullControl;
	}

	public String getDuplicatedModifyInventory()
	{
		return duplicatedModifyInventory;
	}

	public void setDuplicatedModifyInventory(String duplicatedModifyInventory)
	{
		this.duplicatedModifyInventory = duplicatedModifyInventory;
	}

	public String getPurchaseFullControl()
	{
		return purchaseFullControl;
	}

	public void setPurchaseFullControl(String purchaseFullControl)
	{
		this.purchaseFullControl = purchaseFullControl;
	}

	public String getDuplicatedCreatePurchaseOrder()
	{
		return duplicatedCreatePurchaseOrder;
	}

	public void setDuplicatedCreatePurchaseOrder(String duplicatedCreatePurchaseOrder)
	{
		this.duplicatedCreatePurchaseOrder = duplicatedCreatePurchaseOrder;
	}

	public String getPurchaseRequestFullControl()
	{
		return purchaseRequestFullControl;
	}

	/**
	 * Like the other single-value setters, this stores the String reference and touches no other
	 * field.
	 */
	public void setPurchaseRequestFullControl(String purchaseRequestFullControl)
	{
		this.purchaseRequestFullControl = purchaseRequestFullControl;
	}
}
