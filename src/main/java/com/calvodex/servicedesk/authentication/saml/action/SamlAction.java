package com.calvodex.servicedesk.authentication.saml.action;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * SAML settings screen actions; answers are written to the browser as JSON.
 */
public class SamlAction
{
	public static void writeResponse(HttpServletResponse response, JSONObject json) throws IOException
	{
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		out.print(json.toString());
		out.flush();
	}
}
