/*
 * Decides whether the request's signed-in user holds a permission, by asking ServiceDeskUtil for
 * the user and their roles.
 */
package com.adventnet.servicedesk.utils;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Permission checks for a request: the signed-in user may do what one of their roles (read from
 * the database, implied roles included) names; SDAdmin may do everything but organisation tasks.
 */
public class SDAuthorizationUtil
{
	private static final Logger LOGGER = Logger.getLogger(SDAuthorizationUtil.class.getName());
	private static final SDAuthorizationUtil INSTANCE = new SDAuthorizationUtil();

	public static SDAuthorizationUtil getInstance()
	{
		return INSTANCE;
	}

	public boolean isUserPermitted(HttpServletRequest request, String permission)
	{
		Long userId = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
		if(userId == null)
		{
			return false;
		}
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		if(sdUtil.isUserContainsRole(permission, userId))
		{
			return true;
		}
		// The exact role grants it. Otherwise SDAdmin grants every permission except SDOrgAdmin,
		// which needs the role itself. With no signed-in user the answer is false before any role
		// is read.
		return !"SDOrgAdmin".equals(permission) && sdUtil.isUserContainsRole("SDAdmin", userId);
	}
}
