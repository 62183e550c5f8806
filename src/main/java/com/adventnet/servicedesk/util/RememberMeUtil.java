/*
 * Finds a named cookie in the request and resolves a login name and domain to a user id through
 * AaaLogin. It also ends everything a user is signed in with, in this order: RememberMeToken rows,
 * the user's sessions through UserAdminUtil, then MobileAuthKey rows.
 */
package com.adventnet.servicedesk.util;

import java.util.logging.Logger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * The "remember me" sign-in: the browser's cookies, the user behind a login name and domain, and
 * the remembered sign-ins (RememberMeToken), signed-in sessions and mobile keys a user holds, which
 * are all ended when the password is reset.
 */
public class RememberMeUtil
{
	private static final Logger LOGGER = Logger.getLogger(RememberMeUtil.class.getName());

	public String getCookieValue(HttpServletRequest request, String name)
	{
		Cookie[] cookies = request.getCookies();
		// getCookies gives null when the request carries no cookies, so the loop is skipped and
		// null is returned.
		if(cookies != null)
		{
			for(Cookie cookie : cookies)
			{
				// The first cookie with the name wins, and later cookies with the same name are
				// ignored.
				if(cookie.getName().equals(name))
				{
					return cookie.getValue();
				}
			}
		}
		return null;
	}

	/** The user of the login name in the domain (no domain: a local login). */
	public Long getUserId(String loginName, String domain) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL, false);
		// A null, empty or "-" domain matches logins stored with DOMAINNAME null or "-", and any
		// other domain must equal DOMAINNAME.
		criteria = criteria.and(domain == null || domain.isEmpty() || "-".equals(domain) ? new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), null, QueryConstants.EQUAL).or(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), "-", QueryConstants.EQUAL)) : new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domain, QueryConstants.EQUAL, false));
		// When several logins match, only the first row is used; when none matches, the result is
		// null.
		Row login = DataAccessUtil.getInstance().get("AaaLogin", criteria).getFirstRow("AaaLogin");
		return login == null ? null : (Long) login.get("USER_ID");
	}

	/** Ends the user's remembered sign-ins, signed-in sessions and mobile device keys. */
	public void removeAllActiveSessions(Long userId) throws Exception
	{
		// Each step runs only if the one before it succeeded, so if session invalidation throws,
		// the remembered sign-ins are already deleted but the mobile keys remain.
		DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("RememberMeToken", "USERID"), userId, QueryConstants.EQUAL));
		UserAdminUtil.getInstance().invalidateUserSessions(userId);
		DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("MobileAuthKey", "USER_ID"), userId, QueryConstants.EQUAL));
		LOGGER.info("Sessions, remembered sign-ins and mobile keys of user " + userId + " removed");
	}
}
