/*
 * Holds one enabled feature's name and its configuration JSON, which is null when none was given;
 * toString returns the name.
 */
package com.calvodex.servicedesk.v3api.entity;

import org.json.JSONObject;

/**
 * A feature enabled on a module (EntityFeatureMapping) with the configuration the administrator gave it.
 */
public class SDFeature
{
	private final String name;
	private final JSONObject configurations;

	public SDFeature(String name, JSONObject configurations)
	{
		this.name = name;
		this.configurations = configurations;
	}

	public JSONObject getConfigurations()
	{
		return configurations;
	}

	public String toString()
	{
		return name;
	}
}
