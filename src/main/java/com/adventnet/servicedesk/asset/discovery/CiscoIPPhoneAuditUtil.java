/*
 * Fetches a phone's device information XML over HTTP, trying each scan credential in turn, and
 * turns the first answer into an IP Phone asset. handleCiscoIPPhoneDiscovery drives the loop.
 * getDeviceInformation turns the page into a map of lower-cased element names to their text, plus
 * the resolved address. saveIPPhone uses that map to add a new asset or update the one with the
 * same name through the asset API. The class keeps no per-scan state, so the one shared instance
 * serves every caller.
 */
package com.adventnet.servicedesk.asset.discovery;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.DiscoveryUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.xml.parsers.DocumentBuilderFactory;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Audits a Cisco IP phone: reads the phone's device information page (DeviceInformationX, over
 * HTTP with the scan's HTTP credential) and adds or updates the phone as an IP Phone asset.
 */
public class CiscoIPPhoneAuditUtil
{
	private static Logger logger = Logger.getLogger(CiscoIPPhoneAuditUtil.class.getName());
	private static CiscoIPPhoneAuditUtil instance = null;

	/**
	 * Lazily creates the single instance; the lock keeps two first callers from each building one.
	 */
	public static synchronized CiscoIPPhoneAuditUtil getInstance()
	{
		if (instance == null) {
			instance = new CiscoIPPhoneAuditUtil();
		}
		return instance;
	}

	// The asset id, or null when no credential got an answer from the phone
	public Long handleCiscoIPPhoneDiscovery(DiscoveryObject disObj, ArrayList credList, Long siteId, HashMap props) throws Exception
	{
		String host = disObj.getPingableName();
		// Credentials are tried in list order and the first one that yields device information
		// wins; an empty list gives null. Exceptions from saveIPPhone are not caught here, so a
		// failed save ends the loop instead of moving on to the next credential.
		for (int i = 0; i < credList.size(); i++) {
			Hashtable info = getDeviceInformation(host, (Properties) credList.get(i));
			if (info != null) {
				Long assetId = saveIPPhone(host, info, siteId);
				disObj.setDeviceId(assetId);
				return assetId;
			}
		}
		return null;
	}

	// Element names in lower case to their text, plus the phone's IP address
	private Hashtable getDeviceInformation(String host, Properties cred)
	{
		try {
			// A port or timeout that is missing or not all digits falls back to 80 or 10. An
			// all-digit value too large for an int makes parseInt throw, which the catch below
			// turns into null.
			int port = cred.getProperty("CISCO_HTTP_PORT", "").matches("\\d+") ? Integer.parseInt(cred.getProperty("CISCO_HTTP_PORT")) : 80;
			int timeout = cred.getProperty("CISCO_TIMEOUT", "").matches("\\d+") ? Integer.parseInt(cred.getProperty("CISCO_TIMEOUT")) : 10;
			HttpURLConnection con = (HttpURLConnection) new URL("http", host, port, "/DeviceInformationX").openConnection();
			// Values under 1000 are read as seconds and larger ones as milliseconds: 10 becomes
			// 10000 ms, while 5000 stays 5000 ms.
			con.setConnectTimeout(timeout < 1000 ? timeout * 1000 : timeout);
			con.setReadTimeout(timeout < 1000 ? timeout * 1000 : timeout);
			// Basic authentication is sent only when the credential has a user name; a missing
			// password is sent as an empty one.
			if (cred.getProperty("USER_NAME") != null) {
				String auth = cred.getProperty("USER_NAME") + ":" + cred.getProperty("PASSWORD", "");
				con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8)));
			}
			// getResponseCode sends the request. Any status other than 200, such as 401 for a
			// rejected credential, returns null so the caller tries the next credential.
			if (con.getResponseCode() != 200) {
				logger.log(Level.INFO, "{0} answered {1} for the device information", new Object[] {host, con.getResponseCode()});
				return null;
			}
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// With this feature on, a page carrying a DOCTYPE fails to parse, and the exception
			// ends in the catch below.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document doc;
			try (InputStream in = con.getInputStream()) {
				doc = factory.newDocumentBuilder().parse(in);
			}
			Hashtable info = new Hashtable();
			// Only direct children of the root are read. A child with nested elements contributes
			// all its descendant text, blank children are skipped, and a repeated name keeps the
			// last value.
			for (Node node = doc.getDocumentElement().getFirstChild(); node != null; node = node.getNextSibling()) {
				if (node.getNodeType() == Node.ELEMENT_NODE && node.getTextContent().trim().length() > 0) {
					info.put(node.getNodeName().toLowerCase(), node.getTextContent().trim());
				}
			}
			// Resolving the host gives a literal address even when host is a name; a lookup
			// failure here also makes the whole result null.
			info.put("ipaddress", InetAddress.getByName(host).getHostAddress());
			return info;
		}
		catch (Exception e) {
			logger.log(Level.INFO, "No device information from {0} : {1}", new Object[] {host, e.getMessage()});
			return null;
		}
	}

	// Adds the phone, or updates the asset of that name, through the asset API
	private Long saveIPPhone(String host, Hashtable info, Long siteId) throws Exception
	{
		// The phone's own hostname element names the asset when present; otherwise the scanned
		// host string does.
		String name = info.containsKey("hostname") ? (String) info.get("hostname") : host;
		if (DiscoveryUtil.getInstance().isExcludeFromScan(name)) {
			ServiceDeskException se = new ServiceDeskException("Asset Excluded during audit: " + name);
			se.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_WS_EXCLUDED"));
			throw se;
		}
		// The existing asset is found by name, and the licence count is checked only when none
		// exists, so updates still go through once the limit is reached.
		DataObject existing = DataAccessUtil.getInstance().get("Resources", new Criteria(Column.getColumn("Resources", "RESOURCENAME"), name, QueryConstants.EQUAL, false));
		Long existingId = existing.containsTable("Resources") ? (Long) existing.getFirstRow("Resources").get("RESOURCEID") : null;
		if (existingId == null && !AssetUtil.getInstance().isLicenseCountAvailable()) {
			ServiceDeskException se = new ServiceDeskException("Asset licence count exhausted");
			se.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_LICENSE_WSCOUNT_VIOLATION"));
			throw se;
		}
		Long typeId = AssetUtil.getInstance().getComponentTypeId("IP Phone", true);
		if (typeId == null) {
			throw new ServiceDeskException("No IP Phone product type to add " + name + " to.");
		}
		// The model number names the product. A second getOrAddProduct call, this time passing the
		// IP Phone type id, is made only when the first returns null.
		String prodName = info.containsKey("modelnumber") ? (String) info.get("modelnumber") : "Unknown IP Phone";
		JSONObject product = AssetUtil.getInstance().getOrAddProduct(true, prodName, null, null);
		if (product == null) {
			product = AssetUtil.getInstance().getOrAddProduct(false, prodName, null, typeId);
		}
		// The entity definition row for the type id gives the API name, which selects the entity
		// whose name and path the add or update call uses.
		Row entityRow = DataAccessUtil.getInstance().get("EntityDefinition", new Criteria(Column.getColumn("EntityDefinition", "ENTITY_ID"), typeId, QueryConstants.EQUAL)).getFirstRow("EntityDefinition");
		Entity assetEntity = Entity.getByName((String) entityRow.get("API_NAME"));
		JSONObject input = new JSONObject();
		ScanDataAPIHandler.getInstance().convertIpPhoneHashmaptoJson(input, info, assetEntity, typeId, product.getLong("id"), existingId);
		// A site is set only on new assets, so an update never moves an existing asset to another
		// site.
		if (existingId == null && siteId != null) {
			input.accumulate("site", new JSONObject().put("id", siteId));
		}
		HashMap transientObj = new HashMap();
		transientObj.put("FROM_SCAN", Boolean.TRUE);
		transientObj.put("is_scan_data", true);
		EntityOperation operation = existingId != null ? EntityOperation.UPDATE : EntityOperation.ADD;
		APIRequest req = existingId != null
				? SDPAPIUtil.invokeUpdateAPI(assetEntity.getName(), existingId, assetEntity.getPath(), input, MDHThreadLocal.getUserId(), true, true, true, false, transientObj, false, false)
				: SDPAPIUtil.invokeAddAPI(assetEntity.getName(), assetEntity.getPath(), input, MDHThreadLocal.getUserId(), true, true, true, false, transientObj, false, false);
		// The operation passed here matches the call made above, so the result is read for the
		// same action; the id is then taken from the object under the entity's name.
		JSONObject response = req.er.getResultJSON(operation);
		if (req.er.getFinalStatus() != MessageType.SUCCESS) {
			throw new ServiceDeskException("IP phone " + name + " could not be saved: " + response);
		}
		return response.getJSONObject(assetEntity.getName()).getLong("id");
	}
}
