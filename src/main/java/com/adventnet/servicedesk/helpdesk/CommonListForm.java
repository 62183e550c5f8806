/*
 * Form bean holding one id and one name for a list page; both start null and change only through
 * the setters.
 */
package com.adventnet.servicedesk.helpdesk;

import com.calvodex.servicedesk.mvc.ActionForm;

public class CommonListForm extends ActionForm
{
	private String id = null;
	private String name = null;

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}
}
