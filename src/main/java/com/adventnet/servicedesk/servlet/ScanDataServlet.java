/*
 * Handles a POST of scan XML. An unauthenticated call stops with 401; otherwise the body is
 * parsed, its workstation name builds a DiscoveryObject and NodeDiscovery scans the document.
 * Every call past the credential check writes one JSON object, and getReason chooses its failure
 * message.
 */
package com.adventnet.servicedesk.servlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.w3c.dom.Document;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.discovery.DiscoveryObject;
import com.adventnet.servicedesk.asset.discovery.NodeDiscovery;
import com.adventnet.servicedesk.asset.util.XMLUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * Takes the scan document that an agent posts (the XML that XMLUtil reads) and hands it to the
 * discovery as a standalone audit of the computer it names; answers with the asset id, or with
 * the reason the scan data was not taken.
 */
public class ScanDataServlet extends HttpServlet
{
	private static final Logger logger = Logger.getLogger(ScanDataServlet.class.getName());

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		response.setContentType("application/json");
		// Checked before the body is read, so an unauthenticated call never reaches the parser and
		// gets an empty body.
		if (AuthUtil.getUserCredential() == null) {
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}
		JSONObject result = new JSONObject();
		try {
			Document doc = SecurityUtil.getDocumentBuilder().parse(request.getInputStream());
			DiscoveryObject disObj = new DiscoveryObject(XMLUtil.getInstance().getWorkstationName(doc));
			// The id in the reply is read from disObj after scanDevice returns.
			NodeDiscovery.getInstance().scanDevice(disObj, doc, null, null, NodeDiscovery.STANDALONE_AUDIT);
			result.put("status", "success").put("id", disObj.getDeviceId());
		}
		catch (Exception ex) {
			logger.log(Level.INFO, "Scan data not taken : {0}", ex.getMessage());
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			result.put("status", "failed").put("message", getReason(ex));
		}
		// The status is set before the writer is opened, as it must be before the body goes out.
		try (PrintWriter out = response.getWriter()) {
			out.print(result);
		}
	}

	// The error code's message for a refused scan, else the exception's own message
	private Object getReason(Exception ex)
	{
		String message = ex.getMessage();
		try {
			// Only a ServiceDeskException whose error code has a message replaces the text. If the
			// lookup throws, it is logged and the exception's own message stays.
			if (ex instanceof ServiceDeskException && ServiceDeskUtil.getInstance().getAdventNetErrorMsg(((ServiceDeskException) ex).getErrorCode()) != null) {
				message = ServiceDeskUtil.getInstance().getAdventNetErrorMsg(((ServiceDeskException) ex).getErrorCode());
			}
		}
		catch (Exception e) {
			logger.log(Level.INFO, "No message for the error code : {0}", e.getMessage());
		}
		// JSONObject.NULL keeps the message key in the reply; putting a plain null would drop the
		// key.
		return message == null ? JSONObject.NULL : message;
	}
}
