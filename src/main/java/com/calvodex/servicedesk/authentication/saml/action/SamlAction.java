/*
 * Dispatches an administrator's SAML settings requests to SDPSamlUtil by the method parameter. The
 * JSON and download branches write the response themselves and return no forward.
 * generateCertificate, and any other or absent method, falls through: it loads the primary
 * identity provider's SAML properties into the request and forwards to the settings screen.
 */
package com.calvodex.servicedesk.authentication.saml.action;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.authentication.saml.util.SDPSamlUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

/**
 * SAML settings screen actions (/Saml.do, administrators only), by the method parameter: addIdP (a
 * multipart form with the certificateFile), enableSaml and disableSaml answer the browser as JSON;
 * getCertificate downloads the SP certificate; generateCertificate gives the SP a new certificate
 * and, like no method, shows the screen with the SAML properties.
 */
public class SamlAction
{
	private static final Logger LOGGER = Logger.getLogger(SamlAction.class.getName());

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// Checked before any parameter is read, so a non-administrator gets the AuthError forward
		// whatever the method.
		if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))
		{
			return mapping.findForward("AuthError");
		}
		SDPSamlUtil samlUtil = SDPSamlUtil.getInstance();
		String method = request.getParameter("method");
		LOGGER.log(Level.INFO, "SAML settings method :: {0}", method);
		if ("addIdP".equals(method))
		{
			try
			{
				samlUtil.addIdP(request, response);
			}
			catch (ServiceDeskException ex)
			{
				// Only a ServiceDeskException becomes a failure answer here; any other exception
				// leaves execute.
				writeResponse(response, new JSONObject().put("status", "failure").put("message", ex.getMessage()));
			}
			return null;
		}
		if ("enableSaml".equals(method) || "disableSaml".equals(method))
		{
			JSONObject status = new JSONObject();
			// Both branches fill the same status object, which is then written as the JSON answer.
			if ("enableSaml".equals(method))
			{
				samlUtil.enableSaml(request, status);
			}
			else
			{
				samlUtil.disableSaml(request, status);
			}
			writeResponse(response, status);
			return null;
		}
		if ("getCertificate".equals(method))
		{
			// An empty string means there is no SP certificate, and the answer is a 404 with the
			// certificate file name as its message.
			String certificate = samlUtil.checkForCertificateExists("getCertificateContent", request);
			if (certificate.isEmpty())
			{
				response.sendError(HttpServletResponse.SC_NOT_FOUND, SDPSamlUtil.SP_CERTIFICATE_FILE);
				return null;
			}
			response.setContentType("application/x-x509-ca-cert");
			response.setHeader("Content-Disposition", "attachment; filename=" + SDPSamlUtil.SP_CERTIFICATE_FILE);
			response.getWriter().print(certificate);
			return null;
		}
		if ("generateCertificate".equals(method))
		{
			// There is no return here: once the new certificate is made, the screen is shown with
			// the refreshed properties.
			samlUtil.generateCertificate(samlUtil.getSpId(request));
		}
		request.setAttribute("samlProperties", samlUtil.getSamlProperties(SDPSamlUtil.getPrimaryIdpId(), new SDResourceBundle(request)));
		return mapping.findForward("samlPage");
	}

	/**
	 * Content type and character encoding are set before getWriter, because an encoding set after
	 * the writer is taken has no effect.
	 */
	public static void writeResponse(HttpServletResponse response, JSONObject json) throws IOException
	{
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		out.print(json.toString());
		out.flush();
	}
}
