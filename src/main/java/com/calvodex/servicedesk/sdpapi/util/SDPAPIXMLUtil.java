/*
 * Parses XML API request documents into XmlCriteria, XmlSortColumn and XmlRecordDetails lists, and
 * builds response documents. Responses are assembled in order: updateTagInformation creates or
 * reuses API/response/operation, updateSuccessInformation inserts a result as the operation's
 * first child, and payload such as Details is appended after it. Parsing goes through the private
 * helpers children, childElements and child, which look only at direct child elements. The
 * criteria scan uses getElementsByTagName instead, so it finds criteria elements at any depth.
 */
package com.calvodex.servicedesk.sdpapi.util;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.adventnet.ds.query.Criteria;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;

/**
 * Reads and writes the documents of the XML API.
 * <pre>
 * Request:  &lt;API version="1.0"&gt;
 *             &lt;citype&gt;&lt;name&gt;Server&lt;/name&gt;
 *               &lt;criterias&gt;&lt;criteria&gt;&lt;parameter&gt;&lt;name compOperator="IS"&gt;CI Name&lt;/name&gt;&lt;value&gt;web01&lt;/value&gt;&lt;/parameter&gt;&lt;reloperator&gt;AND&lt;/reloperator&gt;&lt;/criteria&gt;&lt;/criterias&gt;
 *               &lt;returnFields&gt;&lt;name&gt;CI Name&lt;/name&gt;&lt;/returnFields&gt;
 *               &lt;sortFields&gt;&lt;name sortOrder="ASC"&gt;CI Name&lt;/name&gt;&lt;/sortFields&gt;
 *               &lt;range&gt;&lt;startindex&gt;1&lt;/startindex&gt;&lt;limit&gt;10&lt;/limit&gt;&lt;/range&gt;&lt;/citype&gt;
 *             &lt;records&gt;&lt;record&gt;&lt;parameter&gt;&lt;name&gt;CI Name&lt;/name&gt;&lt;value&gt;web01&lt;/value&gt;&lt;/parameter&gt;
 *               (a value holding &lt;record&gt; elements is a sub-record list)&lt;/record&gt;&lt;/records&gt;
 *           &lt;/API&gt;
 * Response: &lt;API version="1.0"&gt;&lt;response&gt;&lt;operation name="read"&gt;
 *             &lt;result&gt;&lt;statuscode&gt;200&lt;/statuscode&gt;&lt;status&gt;Success&lt;/status&gt;&lt;message&gt;..&lt;/message&gt;&lt;/result&gt;
 *             &lt;Details&gt;..&lt;/Details&gt;&lt;/operation&gt;&lt;/response&gt;&lt;/API&gt;
 * </pre>
 */
public class SDPAPIXMLUtil
{
	private static SDPAPIXMLUtil instance = null;

	public static synchronized SDPAPIXMLUtil getInstance()
	{
		if (instance == null) {
			instance = new SDPAPIXMLUtil();
		}
		return instance;
	}

	/** The API settings (APISettings: APIVERSION, REPLACENULLAS). */
	public DataObject getAPISettings() throws Exception
	{
		// Called without criteria; getDeleteResponseAsXML reads APIVERSION from the first
		// APISettings row of the result.
		return DataAccessUtil.getInstance().get("APISettings", (Criteria) null);
	}

	public String getDocumentAsString(Document doc) throws Exception
	{
		// A fresh Transformer on each call, because JAXP Transformer instances are not thread-safe
		// and this class is a shared singleton; INDENT adds line breaks and indentation to the
		// text.
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		StringWriter writer = new StringWriter();
		transformer.transform(new DOMSource(doc), new StreamResult(writer));
		return writer.toString();
	}

	/** Makes the document an API response of the operation: API (with version) / response / operation name=... */
	public void updateTagInformation(Document doc, String version, String operationName)
	{
		// Each level is reused when present and created otherwise, so a document can be turned
		// into a response in place. item(0) takes the first API element anywhere in the document.
		Element api = (Element) doc.getElementsByTagName("API").item(0);
		if (api == null) {
			api = doc.createElement("API");
			doc.appendChild(api);
		}
		api.setAttribute("version", version);
		Element response = (Element) api.getElementsByTagName("response").item(0);
		if (response == null) {
			response = doc.createElement("response");
			api.appendChild(response);
		}
		Element operation = (Element) response.getElementsByTagName("operation").item(0);
		if (operation == null) {
			operation = doc.createElement("operation");
			response.appendChild(operation);
		}
		operation.setAttribute("name", operationName);
	}

	public void updateSuccessInformation(Document doc, String message, Locale locale, Long technicianId)
	{
		// The default result is status code 200 with status Success.
		updateSuccessInformation(doc, message, locale, technicianId, "200", "Success");
	}

	/** Puts the result (status code, status, message) into the response's operation. */
	public void updateSuccessInformation(Document doc, String message, Locale locale, Long technicianId, String statusCode, String status)
	{
		// Needs updateTagInformation first: it takes the first operation element in the document,
		// and without one, operation is null.
		Element operation = (Element) doc.getElementsByTagName("operation").item(0);
		Element result = doc.createElement("result");
		appendText(doc, result, "statuscode", statusCode);
		appendText(doc, result, "status", status);
		appendText(doc, result, "message", message);
		// Inserted before any existing child, so result always comes first inside operation. With
		// an empty operation, getFirstChild is null and insertBefore appends.
		operation.insertBefore(result, operation.getFirstChild());
	}

	/** The response to a delete of deletedRecords records. */
	public Document getDeleteResponseAsXML(int deletedRecords, Locale locale, Long technicianId) throws Exception
	{
		Document doc = SecurityUtil.getDocumentBuilder().newDocument();
		// The order matters: the operation must exist before the result and Details go under it.
		// The message is the localised text or, with no bundle entry, the key itself.
		updateTagInformation(doc, (String) getAPISettings().getFirstRow("APISettings").get("APIVERSION"), "delete");
		updateSuccessInformation(doc, new APIResourceBundle(locale).getString("sdp.admin.common.deletedsuccessfully"), locale, technicianId);
		Element details = doc.createElement("Details");
		Element records = doc.createElement("records");
		// Only the count is reported, e.g. deleted="3" for three records.
		records.setAttribute("deleted", String.valueOf(deletedRecords));
		details.appendChild(records);
		doc.getElementsByTagName("operation").item(0).appendChild(details);
		return doc;
	}

	/** Field names asked for under returnFields; ["*"] when none are named. */
	public ArrayList<String> getReturnColumnList(Document doc)
	{
		ArrayList<String> columns = new ArrayList<String>();
		// Reads the direct name children of every returnFields element, so several returnFields
		// blocks are merged in document order.
		for (Element name : children(doc, "returnFields", "name")) {
			columns.add(name.getTextContent().trim());
		}
		if (columns.isEmpty()) {
			// No named field means all fields, which "*" stands for.
			columns.add("*");
		}
		return columns;
	}

	/** The XmlCriteria of the request, in order. */
	public ArrayList<XmlCriteria> getCriterias(Document doc) throws SDPAPIException
	{
		ArrayList<XmlCriteria> criterias = new ArrayList<XmlCriteria>();
		// Every criteria element in the document counts, whatever its parent.
		NodeList list = doc.getElementsByTagName("criteria");
		for (int i = 0; i < list.getLength(); i++) {
			Element criteriaTag = (Element) list.item(i);
			// Only the first parameter and its first name are read. A criteria without either
			// aborts the whole parse with code 3026.
			Element parameter = child(criteriaTag, "parameter");
			Element name = parameter == null ? null : child(parameter, "name");
			if (name == null) {
				throw new SDPAPIException("Invalid criteria : parameter name missing", 3026);
			}
			XmlCriteria criteria = new XmlCriteria();
			criteria.fieldName = name.getTextContent().trim();
			// getAttribute returns "" when compOperator is absent, which toCondition maps to "is".
			criteria.comparisionOperator = toCondition(name.getAttribute("compOperator"));
			ArrayList<String> values = new ArrayList<String>();
			// Every direct value child becomes one value, e.g. two value elements give a
			// two-element array and none gives an empty array.
			for (Element value : childElements(parameter, "value")) {
				values.add(value.getTextContent().trim());
			}
			criteria.values = values.toArray();
			Element rel = child(criteriaTag, "reloperator");
			// reloperator is lower-cased, e.g. AND becomes and; a blank or absent one gives null.
			criteria.relOperator = rel == null || rel.getTextContent().trim().isEmpty() ? null : rel.getTextContent().trim().toLowerCase();
			criterias.add(criteria);
		}
		return criterias;
	}

	/** The XmlSortColumn of the request, in order (ascending unless sortOrder says DESC). */
	public ArrayList<XmlSortColumn> getSortColumnDetails(Document doc)
	{
		ArrayList<XmlSortColumn> sortColumns = new ArrayList<XmlSortColumn>();
		for (Element name : children(doc, "sortFields", "name")) {
			XmlSortColumn sortColumn = new XmlSortColumn();
			sortColumn.fieldName = name.getTextContent().trim();
			// Anything but DESC in any case, including a missing attribute, sorts ascending.
			sortColumn.sortOrder = "desc".equalsIgnoreCase(name.getAttribute("sortOrder")) ? "desc" : "asc";
			sortColumns.add(sortColumn);
		}
		return sortColumns;
	}

	public ArrayList<XmlRecordDetails> getAddRecords(Document doc, APIResourceBundle bnd) throws SDPAPIException
	{
		// Add and update share one parser, since their record layout is the same.
		return getRecords(doc, bnd);
	}

	public ArrayList<XmlRecordDetails> getUpdateRecord(Document doc, APIResourceBundle bnd) throws SDPAPIException
	{
		return getRecords(doc, bnd);
	}

	private ArrayList<XmlRecordDetails> getRecords(Document doc, APIResourceBundle bnd) throws SDPAPIException
	{
		ArrayList<XmlRecordDetails> records = new ArrayList<XmlRecordDetails>();
		// Records are read from every records element. Each parameter is either plain or, when its
		// value holds record elements, a sub-record list.
		for (Element recordTag : children(doc, "records", "record")) {
			XmlRecordDetails record = new XmlRecordDetails();
			for (Element parameter : childElements(recordTag, "parameter")) {
				Element name = child(parameter, "name");
				Element value = child(parameter, "value");
				// A parameter without name fails the whole request with code 3026 and a localised
				// message.
				if (name == null) {
					throw new SDPAPIException(bnd.getString("sdp.api.validation.mandatory.notfound"), 3026);
				}
				// A missing value is treated as having no sub-records, so the parameter is stored
				// as the empty string.
				ArrayList<Element> subRecordTags = value == null ? new ArrayList<Element>() : childElements(value, "record");
				if (subRecordTags.isEmpty()) {
					// Plain values go to getRecords; a repeated name keeps the last value, because
					// this is a HashMap put.
					record.getRecords().put(name.getTextContent().trim(), value == null ? "" : value.getTextContent().trim());
					continue;
				}
				ArrayList<Properties> subRecords = new ArrayList<Properties>();
				for (Element subRecordTag : subRecordTags) {
					Properties props = new Properties();
					for (Element subParameter : childElements(subRecordTag, "parameter")) {
						Element subName = child(subParameter, "name");
						Element subValue = child(subParameter, "value");
						// Sub-parameters without name are skipped, not rejected as top-level ones
						// are.
						if (subName != null) {
							props.setProperty(subName.getTextContent().trim(), subValue == null ? "" : subValue.getTextContent().trim());
						}
					}
					subRecords.add(props);
				}
				// Keyed by the parameter name, e.g. two nested record elements under one value
				// give a list of two Properties.
				record.getSubRecords().put(name.getTextContent().trim(), subRecords);
			}
			records.add(record);
		}
		return records;
	}

	private String toCondition(String operator)
	{
		// Normalised first (trimmed, lower-cased, underscores to spaces), so NOT_EQUALS and not
		// equals both match.
		String op = operator == null ? "" : operator.trim().toLowerCase().replace('_', ' ');
		if (op.isEmpty() || "=".equals(op) || "equals".equals(op)) {
			return "is";
		}
		if ("!=".equals(op) || "not equals".equals(op)) {
			return "is not";
		}
		if ("less than".equals(op) || "<".equals(op)) {
			return "lesser than";
		}
		if (">".equals(op)) {
			return "greater than";
		}
		if ("like".equals(op)) {
			return "contains";
		}
		// Unknown operators pass through in normalised form, e.g. STARTS_WITH becomes starts with.
		return op;
	}

	/** The child elements named child of every element named parent. */
	private ArrayList<Element> children(Document doc, String parent, String child)
	{
		ArrayList<Element> found = new ArrayList<Element>();
		NodeList parents = doc.getElementsByTagName(parent);
		for (int i = 0; i < parents.getLength(); i++) {
			found.addAll(childElements((Element) parents.item(i), child));
		}
		return found;
	}

	private ArrayList<Element> childElements(Element parent, String name)
	{
		ArrayList<Element> found = new ArrayList<Element>();
		// Walks only direct children, unlike getElementsByTagName, and skips text and comment
		// nodes.
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE && name.equals(node.getNodeName())) {
				found.add((Element) node);
			}
		}
		return found;
	}

	private Element child(Element parent, String name)
	{
		ArrayList<Element> found = childElements(parent, name);
		// Returns the first matching child or null; later children with the same name are ignored.
		return found.isEmpty() ? null : found.get(0);
	}

	private void appendText(Document doc, Element parent, String name, String text)
	{
		Element element = doc.createElement(name);
		// A null text is written as an empty text node.
		element.appendChild(doc.createTextNode(text == null ? "" : text));
		parent.appendChild(element);
	}
}
