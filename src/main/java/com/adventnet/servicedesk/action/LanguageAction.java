package com.adventnet.servicedesk.action;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LanguageAction
{
	private static final Logger LOGGER = Logger.getLogger(LanguageAction.class.getName());
	private static LanguageAction instance = null;

	public static synchronized LanguageAction getInstance()
	{
		if (instance == null) {
			instance = new LanguageAction();
		}
		return instance;
	}
}
