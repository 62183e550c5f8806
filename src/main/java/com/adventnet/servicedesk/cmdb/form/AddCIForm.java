/*
 * Form bean that carries a CI's history data and the channel it came from, between the request
 * handling and the code that saves it. It holds the history DataObject and id, the source flags,
 * and the module name. Each field is a plain property with one getter and one setter and no
 * checks.
 */
package com.adventnet.servicedesk.cmdb.form;

import com.adventnet.persistence.DataObject;
import com.calvodex.servicedesk.mvc.ActionForm;

public class AddCIForm extends ActionForm
{
	/**
	 * Null until a caller sets it.
	 */
	private DataObject ciHisDetailsDO = null;
	private String ciHistoryId = null;
	/**
	 * A nullable Boolean kept apart from dataFromAPI: getIsDataFromApi and isDataFromAPI read
	 * different fields, so setting one leaves the other unchanged.
	 */
	private Boolean isDataFromApi = null;
	/**
	 * Source flags start false and are set independently; nothing here stops more than one of them
	 * from being true.
	 */
	private boolean dataFromCSVFile = false;
	private boolean dataFromADImport = false;
	private boolean dataFromAzureADImport = false;
	private boolean dataFromLDAPImport = false;
	private boolean dataFromAPI = false;
	private boolean dataFromDynamicUserAdd = false;
	private boolean dataFromMailAPI = false;
	/**
	 * Null until set; holds the module name exactly as the caller gives it.
	 */
	private String fromModule = null;

	public DataObject getCiHisDetailsDO()
	{
		return ciHisDetailsDO;
	}

	public void setCiHisDetailsDO(DataObject ciHisDetailsDO)
	{
		this.ciHisDetailsDO = ciHisDetailsDO;
	}

	public String getCiHistoryId()
	{
		return ciHistoryId;
	}

	public void setCiHistoryId(String ciHistoryId)
	{
		this.ciHistoryId = ciHistoryId;
	}

	public Boolean getIsDataFromApi()
	{
		return isDataFromApi;
	}

	public void setIsDataFromApi(Boolean isDataFromApi)
	{
		this.isDataFromApi = isDataFromApi;
	}

	public boolean isDataFromCSVFile()
	{
		return dataFromCSVFile;
	}

	public void setDataFromCSVFile(boolean dataFromCSVFile)
	{
		this.dataFromCSVFile = dataFromCSVFile;
	}

	public boolean isDataFromADImport()
	{
		return dataFromADImport;
	}

	public void setDataFromADImport(boolean dataFromADImport)
	{
		this.dataFromADImport = dataFromADImport;
	}

	public boolean isDataFromAzureADImport()
	{
		return dataFromAzureADImport;
	}

	public void setDataFromAzureADImport(boolean dataFromAzureADImport)
	{
		this.dataFromAzureADImport = dataFromAzureADImport;
	}

	public boolean isDataFromLDAPImport()
	{
		return dataFromLDAPImport;
	}

	public void setDataFromLDAPImport(boolean dataFromLDAPImport)
	{
		this.dataFromLDAPImport = dataFromLDAPImport;
	}

	public boolean isDataFromAPI()
	{
		return dataFromAPI;
	}

	public void setDataFromAPI(boolean dataFromAPI)
	{
		this.dataFromAPI = dataFromAPI;
	}

	public boolean isDataFromDynamicUserAdd()
	{
		return dataFromDynamicUserAdd;
	}

	public void setDataFromDynamicUserAdd(boolean dataFromDynamicUserAdd)
	{
		this.dataFromDynamicUserAdd = dataFromDynamicUserAdd;
	}

	public boolean isDataFromMailAPI()
	{
		return dataFromMailAPI;
	}

	public void setDataFromMailAPI(boolean dataFromMailAPI)
	{
		this.dataFromMailAPI = dataFromMailAPI;
	}

	public String getFromModule()
	{
		return fromModule;
	}

	public void setFromModule(String fromModule)
	{
		this.fromModule = fromModule;
	}
}
