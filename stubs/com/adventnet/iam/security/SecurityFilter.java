// Stand-in for the request-security library's filter: wraps each request and makes it the thread's current request.
package com.adventnet.iam.security;

import com.adventnet.authentication.util.AuthUtil;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class SecurityFilter implements Filter
{
	// the container's javax.servlet 3.1 Filter has no default init/destroy
	@Override
	public void init(FilterConfig config)
	{
	}

	@Override
	public void destroy()
	{
	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException
	{
		HttpServletRequest request = new SecurityRequestWrapper((HttpServletRequest) req);
		try
		{
			chain.doFilter(request, res);
		}
		finally
		{
			SecurityUtil.setCurrentRequest(null);
			AuthUtil.setUserCredential(null);
		}
	}
}
