/*
 * Immutable holder of the plugin name, action name, record data and page data an action plugin
 * executor runs with; only the page data has a getter here.
 */
package com.calvodex.servicedesk.actionplugin.executor;

import org.json.JSONObject;

/**
 * What an action plugin executor is given: the plugin and action it runs, the record it runs for, and the
 * data the page sent.
 */
public class ExecutorData
{
	private final String pluginName;
	private final String actionName;
	private final JSONObject recordData;
	private final JSONObject htmlDataJson;

	public ExecutorData(String pluginName, String actionName, JSONObject recordData, JSONObject htmlDataJson)
	{
		this.pluginName = pluginName;
		this.actionName = actionName;
		this.recordData = recordData;
		this.htmlDataJson = htmlDataJson;
	}

	public JSONObject getHtmlDataJson()
	{
		return htmlDataJson;
	}
}
