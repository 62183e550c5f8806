/*
 * Adds nothing to AdditionalFieldAgent, so every rule comes straight from the category's
 * configuration.
 */
package com.calvodex.servicedesk.additionalfields;

/**
 * The agent of field categories whose configuration names none: the configured rules as they are.
 */
public class DefaultUDFAgent extends AdditionalFieldAgent
{
	public DefaultUDFAgent(String category)
	{
		super(category);
	}
}
