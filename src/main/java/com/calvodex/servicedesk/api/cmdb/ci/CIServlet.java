/*
 * Serves the CMDB XML API over POST. It checks that a technician is signed in, parses input_data
 * into a DOM, hands it to the CIExecutor method chosen by operation and writes the returned XML.
 * Any exception becomes a 400 answer built by getErrorResponse, so both paths end in the same
 * UTF-8 text/xml write.
 */
package com.calvodex.servicedesk.api.cmdb.ci;

import java.io.IOException;
import java.io.StringReader;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIXMLUtil;

/**
 * The CMDB XML API (/api/cmdb/ci): POST operation (add, read, update, delete or getCount) and
 * input_data (the operation's XML; a read without it reads all CIs). The operation runs in a
 * CIExecutor for the signed-in technician and its XML is the answer; a failure answers the
 * operation's result with the error code and message.
 */
public class CIServlet extends HttpServlet
{
	private static final Logger LOGGER = Logger.getLogger(CIServlet.class.getName());

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		Credential credential = AuthUtil.getUserCredential();
		// A caller who is not signed in or is not a technician gets 401 before any parameter is
		// read.
		if (credential == null || !ServiceDeskUtil.getInstance().isTechnicianCheck(credential.getUserId()))
		{
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}
		String operation = request.getParameter("operation");
		String input = request.getParameter("input_data");
		CIExecutor executor = new CIExecutor(credential.getUserId());
		String answer;
		try
		{
			// Parse errors land in the catch below and answer with code 3001.
			Document inputXml = input == null ? null : SecurityUtil.getDocumentBuilder().parse(new InputSource(new StringReader(input)));
			if ("add".equals(operation))
			{
				answer = executor.add(inputXml);
			}
			else if ("read".equals(operation))
			{
				// The read mode is always readAll here.
				answer = executor.read(inputXml, "readAll");
			}
			else if ("update".equals(operation))
			{
				answer = executor.update(inputXml);
			}
			else if ("delete".equals(operation))
			{
				answer = executor.deleteCI(inputXml);
			}
			else if ("getCount".equals(operation))
			{
				answer = executor.getCount();
			}
			else
			{
				// This branch is also taken when operation is null; the 3026 code is carried into
				// the error answer.
				throw new SDPAPIException("Invalid operation [ " + operation + " ].", 3026);
			}
		}
		catch (Exception ex)
		{
			LOGGER.log(Level.INFO, "CMDB API " + operation + " failed", ex);
			// Every failure answers 400, whatever its cause.
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			answer = getErrorResponse(operation, ex);
		}
		response.setContentType("text/xml");
		response.setCharacterEncoding("UTF-8");
		response.getWriter().print(answer);
	}

	/** The operation's result with the exception's code (3001 when it has none) and message. */
	private String getErrorResponse(String operation, Exception ex) throws IOException
	{
		try
		{
			// For example, an unknown operation answers 3026, while a parse error or an
			// SDPAPIException with code 0 answers 3001.
			int code = ex instanceof SDPAPIException && ((SDPAPIException) ex).getErrorCode() != 0 ? ((SDPAPIException) ex).getErrorCode() : 3001;
			Document doc = SecurityUtil.getDocumentBuilder().newDocument();
			// String.valueOf turns a missing operation into "null" in the answer; the API version
			// comes from the first APISettings row.
			SDPAPIXMLUtil.getInstance().updateTagInformation(doc, (String) SDPAPIXMLUtil.getInstance().getAPISettings().getFirstRow("APISettings").get("APIVERSION"), String.valueOf(operation));
			SDPAPIXMLUtil.getInstance().updateSuccessInformation(doc, ex.getMessage(), null, null, String.valueOf(code), "Failed");
			return SDPAPIXMLUtil.getInstance().getDocumentAsString(doc);
		}
		catch (Exception e)
		{
			// A failure here leaves doPost's catch block as an IOException, so the client gets no
			// XML answer.
			throw new IOException(e);
		}
	}
}
