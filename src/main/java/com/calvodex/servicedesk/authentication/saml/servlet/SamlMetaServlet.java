/*
 * Builds the SP metadata with the DOM API and streams it as an XML attachment. The request's SP
 * properties give the entity id, the logout URL and the ACS URLs, and the SP certificate fills the
 * signing key. The identity provider's properties add the name id format, while child and service
 * append namespaced elements under the SPSSODescriptor. Any failure is logged and rethrown as a
 * ServletException.
 */
package com.calvodex.servicedesk.authentication.saml.servlet;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.authentication.saml.util.SDPSamlUtil;

/**
 * The SP metadata (SDPSamlUtil.SPMETASERVLET, downloaded as metadata.xml) that an identity provider
 * reads: the entity id, the signing certificate, the logout URL, the name id format of the identity
 * provider's settings and the ACS URLs of the SAMLSP row.
 */
public class SamlMetaServlet extends HttpServlet
{
	private static final Logger LOGGER = Logger.getLogger(SamlMetaServlet.class.getName());
	private static final String MD = "urn:oasis:names:tc:SAML:2.0:metadata";
	private static final String DS = "http://www.w3.org/2000/09/xmldsig#";

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		try
		{
			SDPSamlUtil samlUtil = SDPSamlUtil.getInstance();
			JSONObject sp = samlUtil.getSPProperties(new SDResourceBundle(request), samlUtil.getSpId(request));
			// Without SP properties there is nothing to describe, so the answer is a 404 with the
			// metadata file name.
			if (sp == null)
			{
				response.sendError(HttpServletResponse.SC_NOT_FOUND, SDPSamlUtil.SP_METADATA_FILE);
				return;
			}
			Document doc = SecurityUtil.getDocumentBuilder().newDocument();
			Element entity = doc.createElementNS(MD, "md:EntityDescriptor");
			entity.setAttribute("entityID", sp.getJSONObject("entityid").getString("value"));
			doc.appendChild(entity);
			Element descriptor = child(doc, entity, MD, "md:SPSSODescriptor");
			descriptor.setAttribute("AuthnRequestsSigned", "true");
			descriptor.setAttribute("WantAssertionsSigned", "true");
			descriptor.setAttribute("protocolSupportEnumeration", "urn:oasis:names:tc:SAML:2.0:protocol");
			// The KeyDescriptor is written only when a certificate exists; an empty string leaves
			// it out.
			String certificate = samlUtil.checkForCertificateExists("getCertificateContent", request);
			if (!certificate.isEmpty())
			{
				Element key = child(doc, descriptor, MD, "md:KeyDescriptor");
				key.setAttribute("use", "signing");
				Element x509 = child(doc, child(doc, child(doc, key, DS, "ds:KeyInfo"), DS, "ds:X509Data"), DS, "ds:X509Certificate");
				// X509Certificate takes bare Base64, so the PEM armour lines and all whitespace
				// are stripped: a BEGIN line, the body lines and an END line become one unbroken
				// Base64 string.
				x509.setTextContent(certificate.replaceAll("-----[A-Z ]+-----|\\s", ""));
			}
			service(doc, descriptor, "md:SingleLogoutService", sp.getJSONObject("sls_url").getString("value"));
			JSONObject idp = samlUtil.getIDPProperties(samlUtil.getSpId(request));
			if (idp != null)
			{
				// Appended after SingleLogoutService and before the ACS entries, which keeps the
				// element order of the SAML metadata schema.
				child(doc, descriptor, MD, "md:NameIDFormat").setTextContent(idp.getString("name_id_format"));
			}
			// When an alternate ACS URL exists it is joined with a comma, so one split serves
			// both: acs_url A and alt_acs_url B give A,B, which becomes two services with index 0
			// and 1.
			String acsUrls = sp.getJSONObject("acs_url").getString("value") + (sp.has("alt_acs_url") ? "," + sp.getJSONObject("alt_acs_url").getString("value") : "");
			String[] acs = acsUrls.split(",");
			for (int i = 0; i < acs.length; i++)
			{
				Element service = service(doc, descriptor, "md:AssertionConsumerService", acs[i].trim());
				// Replaces the HTTP-Redirect binding that service set, since setAttribute
				// overwrites the earlier value.
				service.setAttribute("Binding", "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST");
				service.setAttribute("index", String.valueOf(i));
			}
			// Headers are set before getWriter so that the UTF-8 encoding applies to the written
			// XML.
			response.setContentType("application/xml");
			response.setCharacterEncoding("UTF-8");
			response.setHeader("Content-Disposition", "attachment; filename=" + SDPSamlUtil.SP_METADATA_FILE);
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.transform(new DOMSource(doc), new StreamResult(response.getWriter()));
		}
		catch (Exception ex)
		{
			LOGGER.log(Level.SEVERE, "SP metadata not written", ex);
			throw new ServletException(ex);
		}
	}

	/**
	 * Creates the element in the given namespace, appends it to parent and returns it so calls can
	 * nest, as for KeyInfo, X509Data and X509Certificate.
	 */
	private static Element child(Document doc, Element parent, String namespace, String name)
	{
		Element element = doc.createElementNS(namespace, name);
		parent.appendChild(element);
		return element;
	}

	/** A service element with the HTTP-Redirect binding at location. */
	private static Element service(Document doc, Element parent, String name, String location)
	{
		Element service = child(doc, parent, MD, name);
		service.setAttribute("Binding", "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect");
		service.setAttribute("Location", location);
		return service;
	}
}
