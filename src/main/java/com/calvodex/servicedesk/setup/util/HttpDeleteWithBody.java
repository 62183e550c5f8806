/*
 * Lets an HTTP DELETE carry a request entity by reusing the entity-enclosing request base and only
 * reporting the method as DELETE.
 */
package com.calvodex.servicedesk.setup.util;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

/**
 * HTTP DELETE that may carry a request body (HttpDelete of httpclient does not take one).
 */
public class HttpDeleteWithBody extends HttpEntityEnclosingRequestBase
{
	public static final String METHOD_NAME = "DELETE";

	public HttpDeleteWithBody(URI uri)
	{
		super();
		// The URI is set at construction, so the request is ready to send once an entity, if any,
		// is attached.
		setURI(uri);
	}

	@Override
	public String getMethod()
	{
		return METHOD_NAME;
	}
}
