/*
 * The path of one action plus its forwards by name, with global forwards put in first and the
 * action's own ones added over them.
 */
package com.calvodex.servicedesk.mvc;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One entry of the mapping file: the .do path and the named forwards its action may return.
 */
public class ActionMapping
{
	private final String path;
	private final Map<String, ActionForward> forwards = new LinkedHashMap<String, ActionForward>();

	public ActionMapping(String path, Map<String, ActionForward> forwards)
	{
		this.path = path;
		if (forwards != null) {
			// Copies the given map, so later changes to it do not reach this mapping.
			this.forwards.putAll(forwards);
		}
	}

	public void addForward(ActionForward forward)
	{
		// A forward whose name is already present replaces the old one, which lets an action
		// override a global forward.
		forwards.put(forward.getName(), forward);
	}

	public String getPath()
	{
		return path;
	}

	/** Returns the forward of that name, or null when the mapping names none. */
	public ActionForward findForward(String name)
	{
		return forwards.get(name);
	}
}
