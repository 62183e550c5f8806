/*
 * Carries six string values for the setup wizard, each a private field with a plain getter and
 * setter. Every value starts null and holds whatever was last set, including null or an empty
 * string, with no checks and no required call order.
 */
package com.adventnet.servicedesk.setup.form;

import com.calvodex.servicedesk.mvc.ActionForm;

public class SetUpWizardForm extends ActionForm
{
	private String showWizard = null;
	private String previousButton = null;
	private String nextButton = null;
	private String exitButton = null;
	private String setUpModule = null;
	/**
	 * The doubled prefix in getSetIsFirstLogin and setSetIsFirstLogin gives the bean property name
	 * setIsFirstLogin, which matches this field.
	 */
	private String setIsFirstLogin = null;

	public String getShowWizard()
	{
		return showWizard;
	}

	public void setShowWizard(String showWizard)
	{
		this.showWizard = showWizard;
	}

	public String getPreviousButton()
	{
		return previousButton;
	}

	public void setPreviousButton(String previousButton)
	{
		this.previousButton = previousButton;
	}

	public String getNextButton()
	{
		return nextButton;
	}

	public void setNextButton(String nextButton)
	{
		this.nextButton = nextButton;
	}

	public String getExitButton()
	{
		return exitButton;
	}

	public void setExitButton(String exitButton)
	{
		this.exitButton = exitButton;
	}

	public String getSetUpModule()
	{
		return setUpModule;
	}

	public void setSetUpModule(String setUpModule)
	{
		this.setUpModule = setUpModule;
	}

	public String getSetIsFirstLogin()
	{
		return setIsFirstLogin;
	}

	public void setSetIsFirstLogin(String setIsFirstLogin)
	{
		this.setIsFirstLogin = setIsFirstLogin;
	}
}
