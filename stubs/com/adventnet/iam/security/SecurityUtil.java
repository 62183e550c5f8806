// Stand-in for the request-security library's helper: the current request, its validated path, pattern checks and a safe XML parser.
package com.adventnet.iam.security;

import java.net.URI;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

public class SecurityUtil
{
	private static final ThreadLocal<HttpServletRequest> CURRENT_REQUEST = new ThreadLocal<>();

	/** The request this thread serves, as set by SecurityRequestWrapper; null outside a request. */
	public static HttpServletRequest getCurrentRequest()
	{
		return CURRENT_REQUEST.get();
	}

	/** Set by the request's SecurityRequestWrapper; null clears it when the request ends. */
	public static void setCurrentRequest(HttpServletRequest request)
	{
		if(request == null)
		{
			CURRENT_REQUEST.remove();
		}
		else
		{
			CURRENT_REQUEST.set(request);
		}
	}

	/** The request URI without the context path, with "." and ".." segments resolved. */
	public static String getRequestPath(HttpServletRequest request)
	{
		String path = request.getRequestURI().substring(request.getContextPath().length());
		return URI.create(path.isEmpty() ? "/" : path.replace(" ", "%20")).normalize().getPath();
	}

	public static boolean matchPattern(String value, String regex)
	{
		return value != null && Pattern.compile(regex).matcher(value).matches();
	}

	/** A namespace-aware DocumentBuilder that refuses DOCTYPEs and external entities. */
	public static DocumentBuilder getDocumentBuilder()
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setXIncludeAware(false);
			factory.setExpandEntityReferences(false);
			return factory.newDocumentBuilder();
		}
		catch(Exception e)
		{
			throw new IllegalStateException("XML parser not available", e);
		}
	}
}
