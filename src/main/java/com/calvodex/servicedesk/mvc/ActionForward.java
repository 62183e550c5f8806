/*
 * Immutable dispatch target: an optional name for lookup in a mapping, a path, and whether
 * ActionServlet redirects to it instead of forwarding.
 */
package com.calvodex.servicedesk.mvc;

/**
 * Where the dispatcher goes after an action: a view or another .do path, forwarded or redirected.
 */
public class ActionForward
{
	private String name;
	private String path;
	private boolean redirect;

	public ActionForward(String path)
	{
		this(null, path, false);
	}

	public ActionForward(String name, String path, boolean redirect)
	{
		this.name = name;
		this.path = path;
		this.redirect = redirect;
	}

	public String getName()
	{
		return name;
	}

	public String getPath()
	{
		return path;
	}

	public boolean getRedirect()
	{
		return redirect;
	}
}
