/*
 * Holds the values of the domain add and edit page as plain strings, with one field per button,
 * one per domain setting and a list of selected entries. Every field starts null and changes only
 * through its own setter, and each getter returns exactly what was last set. The class does no
 * parsing, checking or defaulting, so the code that reads the form must do any conversion and
 * handle nulls.
 */
package com.adventnet.servicedesk.asset.form;

import com.calvodex.servicedesk.mvc.ActionForm;

public class DomainForm extends ActionForm
{
	/**
	 * The button fields are independent strings; the class never compares them or clears one when
	 * another is set.
	 */
	private String updateButton = null;
	private String updateAndAddNew = null;
	private String cancel = null;
	private String addButton = null;
	private String addAndAddNew = null;
	private String addNew = null;
	private String name = null;
	private String description = null;
	/**
	 * Kept as text rather than a boolean, so readers have to compare the string themselves; a null
	 * here is not turned into false.
	 */
	private String isPublicDomain = null;
	private String domainController = null;
	/**
	 * Stored apart from domainController; nothing in the class keeps the two equal or copies one
	 * into the other.
	 */
	private String domainControllerFromDB = null;
	private String loginName = null;
	/**
	 * Independent of loginName in the same way, so both values can be held at once and compared by
	 * the caller.
	 */
	private String loginNameFromDB = null;
	private String id = null;
	private String divToShow = null;
	/**
	 * Held as the given String and handed back unchanged by its getter.
	 */
	private String password = null;
	/**
	 * Null until set; it stays null rather than becoming an empty array when nothing is chosen.
	 */
	private String[] selectedList = null;
	private String isAgentMode = null;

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

	public String getAddNew()
	{
		return addNew;
	}

	public void setAddNew(String addNew)
	{
		this.addNew = addNew;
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

	public String getIsPublicDomain()
	{
		return isPublicDomain;
	}

	public void setIsPublicDomain(String isPublicDomain)
	{
		this.isPublicDomain = isPublicDomain;
	}

	public String getDomainController()
	{
		return domainController;
	}

	public void setDomainController(String domainController)
	{
		this.domainController = domainController;
	}

	public String getDomainControllerFromDB()
	{
		return domainControllerFromDB;
	}

	public void setDomainControllerFromDB(String domainControllerFromDB)
	{
		this.domainControllerFromDB = domainControllerFromDB;
	}

	public String getLoginName()
	{
		return loginName;
	}

	public void setLoginName(String loginName)
	{
		this.loginName = loginName;
	}

	public String getLoginNameFromDB()
	{
		return loginNameFromDB;
	}

	public void setLoginNameFromDB(String loginNameFromDB)
	{
		this.loginNameFromDB = loginNameFromDB;
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getDivToShow()
	{
		return divToShow;
	}

	public void setDivToShow(String divToShow)
	{
		this.divToShow = divToShow;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public String[] getSelectedList()
	{
		return selectedList;
	}

	public void setSelectedList(String[] selectedList)
	{
		// Keeps the caller's array reference itself, so later changes to that array show through
		// getSelectedList.
		this.selectedList = selectedList;
	}

	public String getIsAgentMode()
	{
		return isAgentMode;
	}

	public void setIsAgentMode(String isAgentMode)
	{
		this.isAgentMode = isAgentMode;
	}
}
