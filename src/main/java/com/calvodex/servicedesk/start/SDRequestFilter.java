/*
 * Servlet filter that sets up per-thread context for each request: the default helpdesk id, and
 * the user id taken from the existing credential or from a key sent in the AUTHTOKEN header. The
 * header key is looked up only when no credential is present, and an unknown key stops the request
 * with 401 except on the listed paths. The finally block undoes this context on the same thread,
 * whichever way the request ends.
 */
package com.calvodex.servicedesk.start;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.servicedesk.utils.AuthenticationUtil;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Each request works in the default helpdesk, for its signed-in user (MDHThreadLocal); the
 * thread's context is cleared when the request ends, as the server reuses its threads.
 */
public class SDRequestFilter implements Filter
{
	@Override
	public void init(FilterConfig config)
	{
	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException
	{
		boolean credSet = false;
		try
		{
			// Set for every request, including those that end with 401 below.
			MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
			Credential cred = AuthUtil.getUserCredential();
			// the app signs its calls with the device key it was given at sign-in, the DC server with the integration key it was handed
			String key = ((HttpServletRequest) req).getHeader("AUTHTOKEN");
			if(cred == null && key != null)
			{
				try
				{
					cred = AuthenticationUtil.getCredentialForKey(key);
				}
				catch(Exception e)
				{
					// A lookup error becomes a ServletException; the finally block still clears
					// the thread context, and credSet is still false at this point.
					throw new ServletException(e);
				}
				AuthUtil.setUserCredential(cred);
				// Records that this filter installed the credential, so only such a credential is
				// cleared at the end; a credential that was already present is left alone.
				credSet = true;
				// a key that is gone or never was is refused; the sign-in paths (AuthenticationServlet's, a logout with the key) answer for themselves
				String path = ((HttpServletRequest) req).getServletPath();
				if(cred == null && !path.startsWith("/api/v3/app_resources") && !path.equals("/servlet/AuthenticationServlet") && !path.equals("/ResetPassword"))
				{
					((HttpServletResponse) res).sendError(HttpServletResponse.SC_UNAUTHORIZED);
					return;
				}
			}
			if(cred != null)
			{
				// Without a credential, no user id is set and the chain runs with only the
				// helpdesk id.
				MDHThreadLocal.setUserId(cred.getUserId());
			}
			chain.doFilter(req, res);
		}
		finally
		{
			MDHThreadLocal.remove();
			// Key roles that the integration key lookup sets during the request are reset after
			// every request.
			MDHUsers.getInstance().setKeyRoles(null);
			if(credSet)
			{
				AuthUtil.setUserCredential(null);
			}
		}
	}

	@Override
	public void destroy()
	{
	}
}
