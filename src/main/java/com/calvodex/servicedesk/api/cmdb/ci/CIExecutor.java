/*
 * Translates XML requests of the legacy servicedesk API into list, add, update and delete calls on
 * the JSON entity API for configuration items, then turns the results back into XML responses. A
 * CI type name from the request is resolved to an asset entity, a CMDB entity or both. When both
 * exist, an asset and its linked CI are handled as a pair; otherwise only CI records are touched.
 * Criteria, return columns and record values in the XML are matched to API fields through entity
 * metainfo keyed by display name, and values are reshaped (lookups, dates, memory, network
 * adapters, custom fields) before sending. Paired writes run in a user transaction or are undone
 * by compensating deletes or restores when a later step fails, and API error messages are mapped
 * to localized SDPAPIException errors.
 */
package com.calvodex.servicedesk.api.cmdb.ci;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DeleteUtil;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.AllAssetBean;
import com.calvodex.sdpod.v3api.bean.Ci;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.AssetDOUtil;
import com.calvodex.sdpod.v3api.utils.DataSyncUtil;
import com.calvodex.servicedesk.api.cmdb.citype.CIAttribute;
import com.calvodex.servicedesk.api.cmdb.citype.CITypeAttributeExecutor;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.util.APIResourceBundle;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIXMLUtil;
import com.calvodex.servicedesk.sdpapi.util.XmlCriteria;
import com.calvodex.servicedesk.sdpapi.util.XmlRecordDetails;
import com.calvodex.servicedesk.sdpapi.util.XmlSortColumn;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.TransactionManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Each instance is bound to one technician, whose locale and resource bundle are used for response
 * texts; a shared instance is also cached in the static field returned by getInstance.
 */
public class CIExecutor {

	private static Logger logger = Logger.getLogger(CIExecutor.class.getName());

	private Long technicianId = -1L;
	private Locale locale = null;
	/**
	 * Bundle for the technician's locale, passed to the update-record parser and used for the
	 * delete success text; it stays null when the locale lookup in the constructor fails.
	 */
	private APIResourceBundle bnd = null;

	/**
	 * Resolves the technician's locale and builds the bundle from it. Any failure is only printed,
	 * so locale and bnd stay null and the object is still returned.
	 */
	public CIExecutor(Long technicianId) {

		this.technicianId = technicianId;
		try {
			this.locale = ResourcesUtil.getInstance().getLocale(technicianId);
			this.bnd = new APIResourceBundle(this.locale);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	public String getCount() throws Exception {

		// Only the id field is requested because just list_info.total_count from the response is
		// used.
		JSONObject inputDate = new JSONObject();
		JSONObject listInfo = new JSONObject();
		listInfo.put("get_total_count", "true");
		listInfo.put("fields_required", new JSONArray().put("id"));
		inputDate.put("list_info", listInfo);

		// Lists the generic "cmdb" entity, so the count covers CIs of every type.
		APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("cmdb", inputDate, null, null, null, ServiceDeskUtil.getInstance().getUserId(), false, true,
				null, null, null, false);

		if (SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {

			// The total is wrapped by getResultAsXMLDocument in "getCount" mode as a single record
			// with a Count column.
			return SDPAPIXMLUtil.getInstance().getDocumentAsString(this.getResultAsXMLDocument(null, null, false, null, "getCount",
					apiRequest.er.getResultJSON(EntityOperation.GET).getJSONObject("list_info").getLong("total_count")));

		} else {
			logger.log(Level.INFO, "Error occured while fetching the CI count->" + apiRequest.er.getResultJSON(EntityOperation.GET).toString());
			throw new SDPAPIException(SDPAPIUtil.getI18NString("sdp.api.internalerror"));
		}
	}

	/**
	 * Deletes by a "CIType:CIName" string; the CI type is resolved first, and an unknown type is
	 * reported as error 3026 whatever the lookup failure was.
	 */
	public String deleteCI(String ci) throws Exception {

		if (ci.indexOf(":") < 0) {
			logger.log(Level.INFO, "Cannot delete the CI without CIType, please specify CIType as CIType:CIName");
			throw new SDPAPIException(SDPAPIUtil.getI18NString("sdp.admin.api.ci.cannot.delete"), 3013);
		}
		// Splits on every colon and keeps only the first two parts, so "Server:a:b" deletes name
		// "a". If nothing follows the colon, split returns one element and reading index 1 throws.
		String ciType = ci.split(":")[0];
		String ciName = ci.split(":")[1];
		JSONObject entityDetails = null;

		try {
			entityDetails = getEntityDetails(ciType);
		} catch (Exception e) {
			throw new SDPAPIException(SDPAPIUtil.getI18NString("sdp.admin.api.citypeattribute.invalidcitype"), 3026);
		}

		JSONObject searchCriteria = new JSONObject();
		// The name must match exactly ("is"), and each match returns its id plus linked_instance.
		searchCriteria.put("field", "name").put("values", ciName).put("condition", "is").put("logical_operator", "AND");
		ArrayList<Long> ciIds = new ArrayList<Long>();

		JSONObject listInfo = new JSONObject();
		listInfo.put("search_criteria", searchCriteria);
		listInfo.put("fields_required", new JSONArray().put("id").put("linked_instance"));
		int deletedRecords = 0;

		// Types with both an asset and a CMDB entity are searched on the asset side. Types with
		// only a CMDB entity fall to the next branch.
		if (entityDetails.has("asset") && entityDetails.has("cmdb")) {

			APIRequest assetGetApi = SDPAPIUtil.invokeListAPICall(entityDetails.getJSONObject("asset").getString("apiName"), (new JSONObject()).put("list_info", listInfo), null, null,
					null, ServiceDeskUtil.getInstance().getUserId(), false, true, null, null, null, false);

			if (SDPAPIUtil.isAPICallSuccessfull(assetGetApi)) {

				// More than one asset with the same name is refused, not deleted in bulk; zero
				// matches leave deletedRecords at 0 and still give a normal response.
				if (((JSONObject[]) assetGetApi.result.er.getData()).length > 1) {
					throw new SDPAPIException("Bulk delete is not supported ");
				} else if (((JSONObject[]) assetGetApi.result.er.getData()).length > 0) {

					JSONObject assetObject = ((JSONObject[]) assetGetApi.result.er.getData())[0];
					Long assetId = assetObject.getLong("id");

					try {

						// Only the asset delete API is called in this branch, and on success the
						// response reports one deleted record.
						APIRequest assetDeleteApi = SDPAPIUtil.invokeDeleteAPI(entityDetails.getJSONObject("asset").getString("apiName"), assetId, null,
								ServiceDeskUtil.getInstance().getUserId(), false, false, false,
								null);

						if (SDPAPIUtil.isAPICallSuccessfull(assetDeleteApi)) {
							deletedRecords = 1;
						} else {
							logger.log(Level.INFO, "Error occured while deleting assets->" + assetDeleteApi.er.getResultJSON(EntityOperation.DELETE).toString());
						}
					} catch (Exception e) {

						throw e;
					}
				}
			} else {
				logger.log(Level.INFO, "Error occured while fetching asset details->" + assetGetApi.er.getResultJSON(EntityOperation.GET).toString());
			}
		} else if (entityDetails.has("cmdb")) {

			// CI-only types: every CI with the given name is collected and removed in one bulk
			// delete call.
			APIRequest cmdbGetApi = SDPAPIUtil.invokeListAPICall(entityDetails.getJSONObject("cmdb").getString("apiName"), (new JSONObject()).put("list_info", listInfo), null, null,
					null, ServiceDeskUtil.getInstance().getUserId(), false, true, null, null, null, false);

			if (SDPAPIUtil.isAPICallSuccessfull(cmdbGetApi)) {

				for (Object obj : (JSONObject[]) cmdbGetApi.result.er.getData()) {
					ciIds.add(((JSONObject) obj).getLong("id"));
				}
				if (!ciIds.isEmpty()) {
					APIRequest cmdbDeleteApi = SDPAPIUtil.invokeBulkDelete(entityDetails.getJSONObject("cmdb").getString("apiName"), ciIds.toArray(new Long[0]), null, ServiceDeskUtil
							.getInstance().getUserId(), false, false, false, null, false);
					if (SDPAPIUtil.isAPICallSuccessfull(cmdbDeleteApi)) {
						// The count is the number of ids sent, taken from a single success flag on
						// the whole bulk call rather than checked per record.
						deletedRecords = ciIds.size();
					} else {
						logger.log(Level.INFO, "Error occured while deleting ci's->" + cmdbDeleteApi.er.getResultJSON(EntityOperation.DELETE).toString());
					}

				}
			} else {
				logger.log(Level.INFO, "Error occured while fetching the ci details->" + cmdbGetApi.er.getResultJSON(EntityOperation.GET).toString());

			}
		}

		// Failed lookups or deletes are only logged, so the response is still built, with the
		// count left at 0.
		Document doc = SDPAPIXMLUtil.getInstance().getDeleteResponseAsXML(deletedRecords, this.locale, this.technicianId);
		return SDPAPIXMLUtil.getInstance().getDocumentAsString(doc);

	}

	/**
	 * Deletes by XML criteria. For paired types, exactly one matching asset and its linked CI are
	 * removed in a transaction; for CI-only types, each matching CI is deleted in turn. The
	 * response lists the removed CI ids and names.
	 */
	public String deleteCI(Document inputXml) throws Exception {

		String ciType = getCiType(inputXml);
		if (ciType == null) {
			throw new SDPAPIException(SDPAPIUtil.getI18NString("sdp.admin.api.citype.name.notfound"), 3021);
		}

		JSONObject entityDetails = getEntityDetails(ciType);
		// Either side is null when the type has no entity of that category; getEntityDetails
		// already throws when neither exists.
		JSONObject assetEntityDetails = (entityDetails != null && entityDetails.has("asset")) ? entityDetails.getJSONObject("asset") : null;
		JSONObject cmdbEntityDetails = (entityDetails != null && entityDetails.has("cmdb")) ? entityDetails.getJSONObject("cmdb") : null;
		APIRequest assetMetainfo = null;
		APIRequest ciMetainfo = null;
		JSONObject criteriaId = null;
		ArrayList<Long> cmdbCriCiId = null;
		HashMap deletedRecords = new LinkedHashMap<>();
		if (entityDetails.has("asset") && entityDetails.has("cmdb")) {

			assetMetainfo = SDPAPIUtil.invokeConvenienceOperation(assetEntityDetails.getString("apiName"), null, assetEntityDetails.getString("apiPluralName") + "/metainfo", EntityOperation.GET,
					null, ServiceDeskUtil.getInstance().getUserId(), "metainfo", null, true, false, false, false, null, false);
			ciMetainfo = SDPAPIUtil.invokeConvenienceOperation(cmdbEntityDetails.getString("apiName"), null, cmdbEntityDetails.getString("apiPluralName") + "/metainfo", EntityOperation.GET,
					null, ServiceDeskUtil.getInstance().getUserId(), "metainfo", null, true, false, false, false, null, false);

			if (!SDPAPIUtil.isAPICallSuccessfull(assetMetainfo)) {
				logger.log(Level.INFO, "Error occured while fetching asset metainfo->" + assetMetainfo.er.getResultJSON(EntityOperation.GET).toString());
			}
			if (!SDPAPIUtil.isAPICallSuccessfull(ciMetainfo)) {
				logger.log(Level.INFO, "Error occured while fetching asset metainfo->" + ciMetainfo.er.getResultJSON(EntityOperation.GET).toString());
			}
			// Maps display name to field metadata, so criteria written with UI labels can be
			// matched to API field keys.
			HashMap<String, JSONObject> assetFeildsMap = getFieldsMapping((JSONObject) assetMetainfo.result.er.getData(), true);
			HashMap<String, JSONObject> ciFeildsMap = getFieldsMapping((JSONObject) ciMetainfo.result.er.getData(), false);

			// Criteria may name asset fields or CI fields but not both; the side chosen decides
			// which entity is listed to find the pair.
			String criteriaType = getCriteriaType(assetFeildsMap.keySet(), ciFeildsMap.keySet(), inputXml);

			if ("both".equals(criteriaType)) {
				logger.log(Level.INFO, "criteria contains both asset and ci fields");
				throw new SDPAPIException("Criteria contains both asset and ci fields");
			} else if ("asset".equals(criteriaType)) {

				criteriaId = getCiDetailsForCriteria(inputXml, assetFeildsMap, null, entityDetails, true, false);
			} else {
				criteriaId = getCiDetailsForCriteria(inputXml, null, ciFeildsMap, entityDetails, false, false);
			}

			// Both arrays come from one listing, so in a match each asset id sits next to the id
			// of its linked CI.
			JSONArray assetIds = criteriaId.getJSONArray("assetId");
			JSONArray ciIds = criteriaId.getJSONArray("ciid");

			// Order of checks: several assets → bulk refused; nothing on either side → 3018;
			// unequal counts (an asset without a linked CI, or a CI without its asset) → refused.
			// Only a single complete pair goes on.
			if (assetIds.length() > 1) {
				logger.log(Level.INFO, "Bulk delete is not supported.");
				throw new SDPAPIException("Bulk delete is not supported.");
			} else if (assetIds.isEmpty() || ciIds.isEmpty()) {
				throw new SDPAPIException(SDPAPIUtil.getI18NString("sdp.api.errormessage.norows.matched.todelete"), 3018);
			} else if (assetIds.length() != ciIds.length()) {
				logger.log(Level.INFO, "Linked ci not found for the given criteria");
				throw new SDPAPIException("Linked ci not found for the given criteria");

			} else {

				// Status starts as "failure", so an exception thrown during the deletes leads to a
				// rollback in finally before it propagates.
				TransactionManager txnMgr = ResourcesUtil.getInstance().getUserTransaction();
				String ciDeleteStatus = "failure";

				try {
					txnMgr.begin();

					APIRequest assetDeleteApi = SDPAPIUtil.invokeDeleteAPI(entityDetails.getJSONObject("asset").getString("apiName"), assetIds.getLong(0), null,
							ServiceDeskUtil.getInstance().getUserId(), false, false, false,
							null);

					if (SDPAPIUtil.isAPICallSuccessfull(assetDeleteApi)) {

						// The CI name is read before the delete, because the response lists it and
						// the record is gone afterwards.
						String ciName = APIFrameworkUtil.getRefEntityPartialData(Entity.getByName(entityDetails.getJSONObject("cmdb").getString("apiName")), ciIds.getLong(0)).getString("name");
						APIRequest ciDeleteApi = SDPAPIUtil.invokeDeleteAPI(entityDetails.getJSONObject("cmdb").getString("apiName"), ciIds.getLong(0), null,
								ServiceDeskUtil.getInstance().getUserId(), false, false, false,
								null);

						if (SDPAPIUtil.isAPICallSuccessfull(ciDeleteApi)) {
							ciDeleteStatus = "success";
							deletedRecords.put(ciIds.getLong(0), ciName);
						} else {
							logger.log(Level.INFO, "Error occured while deleting ci ->" + ciDeleteApi.er.getResultJSON(EntityOperation.DELETE).toString());
							ciDeleteStatus = "failure";
						}
					} else {
						logger.log(Level.INFO, "Error occured while deleting assets->" + assetDeleteApi.er.getResultJSON(EntityOperation.DELETE).toString());
					}

				} catch (Exception e) {
					throw e;
				} finally {

					// Commits only when both deletes succeeded; a failed asset or CI delete leaves
					// the status at "failure" and rolls back.
					if ("success".equals(ciDeleteStatus)) {
						txnMgr.commit();
					} else if ("failure".equals(ciDeleteStatus)) {
						txnMgr.rollback();
					}
				}

			}

		} else if (entityDetails.has("cmdb")) {
			ciMetainfo = SDPAPIUtil.invokeConvenienceOperation(cmdbEntityDetails.getString("apiName"), null, cmdbEntityDetails.getString("apiPluralName") + "/metainfo", EntityOperation.GET, null,
					ServiceDeskUtil.getInstance().getUserId(), "metainfo", null, true, true, false, false, null, false);

			if (SDPAPIUtil.isAPICallSuccessfull(ciMetainfo)) {
				HashMap<String, JSONObject> ciFeildsMap = getFieldsMapping((JSONObject) ciMetainfo.result.er.getData(), false);
				criteriaId = getCiDetailsForCriteria(inputXml, null, ciFeildsMap, entityDetails, false, false);
				// Ids from the CI listing; an empty list means no CI matched, which is reported as
				// 3018.
				cmdbCriCiId = (ArrayList) criteriaId.getJSONArray("ciid").toList();
				if (cmdbCriCiId.isEmpty()) {
					throw new SDPAPIException(SDPAPIUtil.getI18NString("sdp.api.errormessage.norows.matched.todelete"), 3018);
				}
				// Each CI is deleted on its own. A failed delete is only logged and left out of
				// deletedRecords, so the response shows only the ones that succeeded.
				for (Long ciid : cmdbCriCiId) {
					String ciName = APIFrameworkUtil.getRefEntityPartialData(Entity.getByName(entityDetails.getJSONObject("cmdb").getString("apiName")), ciid).getString("name");
					APIRequest cmdbDeleteApi = SDPAPIUtil.invokeDeleteAPI(entityDetails.getJSONObject("cmdb").getString("apiName"), ciid, null, ServiceDeskUtil.getInstance().getUserId(), false,
							false, false, null);
					if (SDPAPIUtil.isAPICallSuccessfull(cmdbDeleteApi)) {
						deletedRecords.put(ciid, ciName);
					} else {
						logger.log(Level.INFO, "Error occured while deleting ci's->" + cmdbDeleteApi.er.getResultJSON(EntityOperation.DELETE).toString());
					}

				}
			} else {
				logger.log(Level.INFO, "Error occured while fetching metainfo for ci->" + ciMetainfo.er.getResultJSON(EntityOperation.GET).toString());
			}
		}

		// The request document is reused as the response: the citype element is removed and the
		// result is appended under the API tag.
		Element apitag = (Element) inputXml.getElementsByTagName("API").item(0);
		apitag.removeChild((Element) inputXml.getElementsByTagName("citype").item(0));

		// The operation is labelled "add" here, the same label update and add use.
		SDPAPIXMLUtil.getInstance().updateTagInformation(inputXml, SDPAPIXMLUtil.getInstance().getAPISettings().getFirstRow("APISettings").get("APIVERSION").toString(), "add");
		SDPAPIXMLUtil.getInstance().updateSuccessInformation(inputXml, this.bnd.getString("sdp.admin.common.deletedsuccessfully"), this.locale, this.technicianId);
		Element detailsTag = inputXml.createElement("Details");
		apitag.appendChild(detailsTag);
		Element recordsTag = inputXml.createElement("records");
		// The deleted count is the size of the name map, so it matches the ci elements written
		// below.
		recordsTag.setAttribute("deleted", "" + deletedRecords.size());
		Long ciId = null;
		Iterator it = deletedRecords.keySet().iterator();
		while (it.hasNext()) {
			ciId = (Long) it.next();
			Element ciElement = inputXml.createElement("ci");
			ciElement.setAttribute("id", ciId.toString());
			ciElement.appendChild(inputXml.createTextNode(deletedRecords.get(ciId).toString()));
			recordsTag.appendChild(ciElement);

		}
		detailsTag.appendChild(recordsTag);

		Element operationTag = (Element) inputXml.getElementsByTagName("operation").item(0);
		// A DOM node has one parent, so appending detailsTag here moves it from the API tag into
		// the operation element.
		operationTag.appendChild(detailsTag);

		return SDPAPIXMLUtil.getInstance().getDocumentAsString(inputXml);

	}

	/**
	 * Returns the trimmed text of the first "name" child of the first citype element. A missing
	 * citype or name gives null; an empty name element makes getFirstChild null, which the catch
	 * also turns into null.
	 */
	public String getCiType(Document inputXML) {

		String ciType = null;
		if (inputXML.getElementsByTagName("citype").item(0) != null) {

			try {
				NodeList ciTypeTags = inputXML.getElementsByTagName("citype").item(0).getChildNodes();
				int length = ciTypeTags.getLength();
				for (int i = 0; i < length; i++) {

					// Whitespace text nodes between elements are skipped so only element children
					// are compared.
					if ((ciTypeTags.item(i).getNodeName()).equals("#text")) {
						continue;
					}
					if ("name".equals(ciTypeTags.item(i).getNodeName())) {
						ciType = ciTypeTags.item(i).getFirstChild().getNodeValue();
						ciType = ciType.trim();
						break;
					}

				}
			} catch (Exception exp) {

				ciType = null;
			}
		}
		return ciType;
	}

	/**
	 * Builds a map from display name to field metadata, adding field_key_name to each entry and
	 * is_udf_field to custom fields. Fields without display_name are skipped. When two fields
	 * share a display name the later one wins, so a custom field replaces a standard one with the
	 * same label.
	 */
	private HashMap<String, JSONObject> getFieldsMapping(JSONObject metainfo, boolean isAsset) {
		JSONObject metaData = metainfo.getJSONObject("fields");
		HashMap<String, JSONObject> fieldsMap = new HashMap<String, JSONObject>();

		for (String field : metaData.keySet()) {
			JSONObject currentFieldObj = metaData.getJSONObject(field);
			if (currentFieldObj.has("display_name")) {
				currentFieldObj.put("field_key_name", field);
				fieldsMap.put(currentFieldObj.getString("display_name"), currentFieldObj);
			}
		}

		// Custom fields sit under fields.udf_fields.fields and are added only when that block is
		// present and not null.
		if (metaData.has("udf_fields") && !metaData.isNull("udf_fields") && metaData.getJSONObject("udf_fields").has("fields")) {

			JSONObject udfFields = metaData.getJSONObject("udf_fields").getJSONObject("fields");
			for (String field : udfFields.keySet()) {

				JSONObject currentFieldObj = udfFields.getJSONObject(field);
				if (currentFieldObj.has("display_name")) {
					currentFieldObj.put("field_key_name", field);
					currentFieldObj.put("is_udf_field", true);
					fieldsMap.put(currentFieldObj.getString("display_name"), currentFieldObj);
				}
			}
		}

		return fieldsMap;
	}

	/**
	 * Lists the chosen side (asset when isAsset, else CI) with criteria, sort and range from the
	 * XML and returns ids as "assetId" and "ciid". In read mode it also lists the other side by id
	 * and adds "assetDetails" and "ciDetails" with the raw rows under apiResponse.
	 */
	private JSONObject getCiDetailsForCriteria(Document inputXML, HashMap<String, JSONObject> assetFieldsMap, HashMap<String, JSONObject> ciFieldsMap, JSONObject entityDetails, boolean isAsset,
			boolean isRead) throws Exception {

		JSONObject listInfo = new JSONObject();
		JSONObject assetEntityDetails = (entityDetails.has("asset")) ? entityDetails.getJSONObject("asset") : null;
		JSONObject ciEntityDetails = (entityDetails.has("cmdb")) ? entityDetails.getJSONObject("cmdb") : null;
		// The map for the side being listed must be non-null; the other map is only needed in read
		// mode.
		String apiName = (isAsset) ? assetEntityDetails.getString("apiName") : ciEntityDetails.getString("apiName");

		ArrayList<Long> assetIds = new ArrayList<Long>();
		ArrayList<Long> ciids = new ArrayList<Long>();

		HashMap<String, JSONObject> fieldsMap = (isAsset) ? assetFieldsMap : ciFieldsMap;

		// setListInfo must come first because it builds search_criteria, sort and range, to which
		// setFieldsRequired then adds fields_required.
		setListInfo(fieldsMap, inputXML, listInfo, isAsset);
		setFieldsRequired(fieldsMap, inputXML, isRead, listInfo, isAsset);

		APIRequest apiRequest = SDPAPIUtil.invokeListAPICall(apiName, (new JSONObject()).put("list_info", listInfo), null, null, null, ServiceDeskUtil.getInstance().getUserId(), false, true,
				null, null, null, false);

		if (SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
			// A failed listing is only logged and leaves both id lists empty, which callers report
			// as no match.
			for (Object obj : (JSONObject[]) apiRequest.result.er.getData()) {

				JSONObject currentObj = (JSONObject) obj;
				if (isAsset) {

					assetIds.add(currentObj.getLong("id"));
					// Asset rows carry linked_instance as an object; a row without a linked CI
					// adds only its asset id, so the two lists can differ in length.
					if (currentObj.has("linked_instance") && !currentObj.isNull("linked_instance") && currentObj.getJSONObject("linked_instance").has("id")) {
						ciids.add(currentObj.getJSONObject("linked_instance").getLong("id"));
					}

				} else {

					ciids.add(currentObj.getLong("id"));
					// CI rows can hold linked_instance either as an object with an id or as a bare
					// number, so both forms are read.
					if (currentObj.has("linked_instance") && currentObj.get("linked_instance") != JSONObject.NULL) {
						if (currentObj.get("linked_instance") instanceof JSONObject) {
							assetIds.add(currentObj.getJSONObject("linked_instance").getLong("id"));
						} else {
							assetIds.add(currentObj.getLong("linked_instance"));
						}

					}

				}
			}
		} else {
			logger.log(Level.INFO, "Error occured while getting ci details->" + apiRequest.er.getResultJSON(EntityOperation.GET).toString());
		}

		// The ArrayLists are put into the JSONObject as JSONArrays, which callers read back with
		// getJSONArray.
		JSONObject result = new JSONObject();
		result.put("assetId", assetIds);
		result.put("ciid", ciids);

		if (isRead) {

			if (isAsset) {
				result.put("assetDetails", new JSONObject().put("apiResponse", apiRequest.result.er.getData()));

				listInfo = new JSONObject();
				JSONObject searchCriteriaObj = new JSONObject();
				searchCriteriaObj.put("field", "id");
				// The CI side is fetched with an "in" search on the linked CI ids found on the
				// asset side.
				searchCriteriaObj.put("values", ciids.toArray());
				searchCriteriaObj.put("condition", "in");
				searchCriteriaObj.put("logical_operator", "AND");
				listInfo.put("search_criteria", searchCriteriaObj);

				setFieldsRequired(ciFieldsMap, inputXML, true, listInfo, false);

				APIRequest ciApiRequest = SDPAPIUtil.invokeListAPICall(ciEntityDetails.getString("apiName"), (new JSONObject()).put("list_info", listInfo), null, null, null,
						ServiceDeskUtil.getInstance().getUserId(), false, true, null, null, null, false);

				if (SDPAPIUtil.isAPICallSuccessfull(ciApiRequest)) {
					result.put("ciDetails", new JSONObject().put("apiResponse", ciApiRequest.result.er.getData()));
				} else {
					logger.log(Level.INFO, "Error occured while fetching the CI details->" + ciApiRequest.er.getResultJSON(EntityOperation.GET).toString());
				}

			} else {
				result.put("ciDetails", new JSONObject().put("apiResponse", apiRequest.result.er.getData()));

				// Only when an asset field map was given; for CI-only types assetDetails is never
				// added.
				if (assetFieldsMap != null) {

					listInfo = new JSONObject();
					JSONObject searchCriteriaObj = new JSONObject();
					searchCriteriaObj.put("field", "id");
					searchCriteriaObj.put("values", assetIds.toArray());
					searchCriteriaObj.put("condition", "in");
					searchCriteriaObj.put("logical_operator", "AND");
					listInfo.put("search_criteria", searchCriteriaObj);

					setFieldsRequired(assetFieldsMap, inputXML, true, listInfo, true);

					APIRequest assetApiRequest = SDPAPIUtil.invokeListAPICall(assetEntityDetails.getString("apiName"), (new JSONObject()).put("list_info", listInfo), null, null, null,
							ServiceDeskUtil.getInstance().getUserId(), false, true, null, null, null, false);

					if (SDPAPIUtil.isAPICallSuccessfull(assetApiRequest)) {
						result.put("assetDetails", new JSONObject().put("apiResponse", assetApiRequest.result.er.getData()));
					} else {
						logger.log(Level.INFO, "Error occured while fetching asset details->" + assetApiRequest.er.getResultJSON(EntityOperation.GET).toString());
					}

				}

			}
		}
		return result;
	}

	/**
	 * Non-read calls ask for just id, module and linked_instance, enough to pair records. Read
	 * calls turn the XML return columns into API field keys, and unknown columns are dropped
	 * silently.
	 */
	private void setFieldsRequired(HashMap<String, JSONObject> fieldsMap, Document inputXML, Boolean isRead, JSONObject listInfo, Boolean isAsset) throws SDPAPIException {

		ArrayList<String> fieldsRequired = new ArrayList<String>();

		fieldsRequired.add("linked_instance");
		if (!isRead) {
			fieldsRequired.add("id");
			fieldsRequired.add("module");
			listInfo.put("fields_required", fieldsRequired);
		} else {
			ArrayList returnColumns = SDPAPIXMLUtil.getInstance().getReturnColumnList(inputXML);
			// With "*", fields_required is not set at all, leaving the list API to pick its
			// default fields.
			if (returnColumns.contains("*")) {
				return;
			} else {
				for (Object obj : returnColumns) {

					String columnName = obj.toString();
					// Legacy column names are renamed to the UI labels used as map keys: "CI Name"
					// becomes "Asset Name" or "Name", and "ciid" in any case becomes "ID".
					if ("CI Name".equals(columnName)) {
						columnName = (isAsset.booleanValue()) ? "Asset Name" : "Name";
					} else if ("ciid".equalsIgnoreCase(columnName)) {
						columnName = "ID";
					}

					if (fieldsMap.containsKey(columnName)) {
						JSONObject field = fieldsMap.get(columnName);
						String fieldName = field.getString("field_key_name");
						// Custom fields are requested with a "udf_fields." prefix, e.g. key
						// udf_sline_1 → "udf_fields.udf_sline_1".
						if (field.has("is_udf_field") && field.getBoolean("is_udf_field")) {
							fieldName = "udf_fields." + fieldName;
						}
						fieldsRequired.add(fieldName);
					}

				}
				listInfo.put("fields_required", fieldsRequired);
			}
		}

	}

	/**
	 * Converts XML criteria, sort columns and range into list_info. Only criteria and sort columns
	 * whose display name exists in fieldsMap are used; others are dropped silently.
	 */
	private void setListInfo(HashMap<String, JSONObject> fieldsMap, Document inputXML, JSONObject listInfo, boolean isAsset) throws Exception {

		JSONArray searchCriterias = new JSONArray();
		JSONArray sortFields = new JSONArray();

		String Logical_operator = "and";
		for (Object obj : SDPAPIXMLUtil.getInstance().getCriterias(inputXML)) {

			XmlCriteria criteria = (XmlCriteria) obj;
			// The localized CI-name label becomes the name field of the side being searched; "CI
			// Type" maps to the product-type label on assets, and "ciid" maps to "ID" on CIs.
			if (criteria.fieldName.equals(SDPAPIUtil.getI18NString("ae.cmdb.asset.addrelationship.search.columnCIName"))) {
				criteria.fieldName = (isAsset) ? "Asset Name" : "Name";

			}
			if (isAsset) {
				if (criteria.fieldName.equals("CI Type")) {
					criteria.fieldName = SDPAPIUtil.getI18NString("sdp.admin.product.addproduct.type");
				}
			} else {
				if (criteria.fieldName.equalsIgnoreCase("ciid")) {
					criteria.fieldName = "ID";
				}
			}

			if (fieldsMap.containsKey(criteria.fieldName)) {
				JSONObject fieldObj = fieldsMap.get(criteria.fieldName);
				String fieldType = fieldObj.getString("type");
				String fieldName = fieldObj.getString("field_key_name");

				Object[] values = criteria.values;
				// Lookups are searched by name, except module, which is searched by display_name.
				if ("lookup".equals(fieldType) && !("module".equals(fieldName))) {
					fieldName = fieldName + ".name";
				}else if("lookup".equals(fieldType) && ("module".equals(fieldName))) {
					fieldName = fieldName + ".display_name";
				}
				else if ("long".equals(fieldType)) {
					// Long and date fields use only the first criterion value; further values are
					// discarded.
					values = new Long[] { Long.parseLong((String) criteria.values[0]) };
				} else if ("date".equals(fieldType) || "datetime".equals(fieldType)) {
					values = new String[] { convertDateToLong((String) criteria.values[0]) };
				}

				JSONObject searchCriteriaObj = new JSONObject();
				searchCriteriaObj.put("field", fieldName);
				searchCriteriaObj.put("values", values);
				searchCriteriaObj.put("condition", criteria.comparisionOperator);
				searchCriteriaObj.put("logical_operator", Logical_operator);

				searchCriterias.put(searchCriteriaObj);

				// Each criterion's relation operator applies to the next criterion, and the first
				// one always gets "and". Example: A(rel and), B(rel null), C → A "and", B "and", C
				// "or".
				Logical_operator = (criteria.relOperator != null) ? criteria.relOperator : "or";
			}
		}

		for (Object obj : SDPAPIXMLUtil.getInstance().getSortColumnDetails(inputXML)) {
			XmlSortColumn sortColumn = (XmlSortColumn) obj;
			// Sort columns keep the label "Name" on both sides, unlike criteria, where the asset
			// side uses "Asset Name".
			if (sortColumn.fieldName.equals(SDPAPIUtil.getI18NString("ae.cmdb.asset.addrelationship.search.columnCIName"))) {
				sortColumn.fieldName = "Name";
			}
			if (fieldsMap.containsKey(sortColumn.fieldName)) {

				JSONObject fieldObj = fieldsMap.get(sortColumn.fieldName);
				JSONObject sortFieldObje = new JSONObject();
				sortFieldObje.put("field", fieldObj.getString("field_key_name"));
				sortFieldObje.put("order", sortColumn.sortOrder);
				sortFields.put(sortFieldObje);
			}
		}

		listInfo.put("search_criteria", searchCriterias);
		listInfo.put("sort_fields", sortFields);
		// Range values are passed as strings: startindex becomes start_index and limit becomes
		// row_count.
		Properties range = getReturnRangeDetails(inputXML);
		if (range.getProperty("startindex") != null) {
			listInfo.put("start_index", range.getProperty("startindex"));
		}
		if (range.getProperty("limit") != null) {
			listInfo.put("row_count", range.getProperty("limit"));
		}
	}

	/**
	 * Collects startindex and limit from every range element; a later range overrides an earlier
	 * one. Any other child gives 3026, and other failures, such as an empty element, are wrapped
	 * as 3001.
	 */
	private Properties getReturnRangeDetails(Document doc) throws SDPAPIException {
		try {
			Properties prop = new Properties();
			NodeList nlist = doc.getElementsByTagName("range");
			int rangeCriteriaLength = nlist.getLength();
			String emptyText = "#text";
			String startIndex = "startindex";
			String limit = "limit";

			if (rangeCriteriaLength > 0) {

				for (int i = 0; i < rangeCriteriaLength; i++) {

					NodeList cris = nlist.item(i).getChildNodes();

					int length = cris.getLength();
					String nodeName = null;
					for (int j = 0; j < length; j++) {
						nodeName = cris.item(j).getNodeName();
						if (emptyText.equals(nodeName)) {
							continue;
						}
						// Node names are compared exactly, so "StartIndex" is rejected as invalid
						// syntax.
						if (startIndex.equals(nodeName) || limit.equals(nodeName)) {
							prop.put(nodeName.toLowerCase(), cris.item(j).getChildNodes().item(0).getNodeValue());
						} else {
							throw new SDPAPIException("Invalid Range Syntax [ " + nodeName + " ].", 3026);
						}
					}
				}
			}

			return prop;
		} catch (SDPAPIException sdex) {
			throw sdex;
		} catch (Exception ex) {

			ex.printStackTrace();
			throw new SDPAPIException(ex.getMessage(), 3001);

		}
	}

	/**
	 * Updates by XML criteria. Paired types allow exactly one asset–CI pair, updated in a
	 * transaction with a manual restore of the CI when its update fails. CI-only types are updated
	 * in bulk for every match. The response lists updated CI ids and names; nothing updated gives
	 * 3019.
	 */
	public String update(Document inputXML) throws Exception {

		String ciType = getCiType(inputXML);
		if (ciType == null) {
			throw new SDPAPIException(SDPAPIUtil.getI18NString("sdp.admin.api.citype.name.notfound"), 3021);
		}

		JSONObject entityDetails = getEntityDetails(ciType);
		JSONObject assetEntityDetails = (entityDetails != null && entityDetails.has("asset")) ? entityDetails.getJSONObject("asset") : null;
		JSONObject cmdbEntityDetails = (entityDetails != null && entityDetails.has("cmdb")) ? entityDetails.getJSONObject("cmdb") : null;
		// Shared by every record and both sides, so columns accepted for one record or side also
		// pass the unknown-column check for later ones.
		ArrayList<String> validColumns = new ArrayList<String>();
		APIRequest assetMetainfo = null;
		APIRequest ciMetainfo = null;
		JSONObject criteriaId = null;
		ArrayList<Long> cmdbCriCiId = null;
		HashMap updatedRecords = new LinkedHashMap<>();
		JSONObject assetInputData = null;
		JSONObject cmdbInputData = null;
		if (entityDetails.has("asset") && entityDetails.has("cmdb")) {

			assetMetainfo = SDPAPIUtil.invokeConvenienceOperation(assetEntityDetails.getString("apiName"), null, assetEntityDetails.getString("apiPluralName") + "/metainfo", EntityOperation.GET,
					null, ServiceDeskUtil.getInstance().getUserId(), "metainfo", null, true, false, false, false, null, false);
			ciMetainfo = SDPAPIUtil.invokeConvenienceOperation(cmdbEntityDetails.getString("apiName"), null, cmdbEntityDetails.getString("apiPluralName") + "/metainfo", EntityOperation.GET,
					null, ServiceDeskUtil.getInstance().getUserId(), "metainfo", null, true, false, false, false, null, false);

			if (!SDPAPIUtil.isAPICallSuccessfull(assetMetainfo)) {
				logger.log(Level.INFO, "Error occured while fetching asset metainfo->" + assetMetainfo.er.getResultJSON(EntityOperation.GET).toString());
			}
			if (!SDPAPIUtil.isAPICallSuccessfull(ciMetainfo)) {
				logger.log(Level.INFO, "Error occured while fetching asset metainfo->" + ciMetainfo.er.getResultJSON(EntityOperation.GET).toString());
			}
			HashMap<String, JSONObject> assetFeildsMap = getFieldsMapping((JSONObject) assetMetainfo.result.er.getData(), true);
			HashMap<String, JSONObject> ciFeildsMap = getFieldsMapping((JSONObject) ciMetainfo.result.er.getData(), false);

			String criteriaType = getCriteriaType(assetFeildsMap.keySet(), ciFeildsMap.keySet(), inputXML);

			if ("both".equals(criteriaType)) {
				logger.log(Level.INFO, "criteria contains both asset and ci fields");
				throw new SDPAPIException("Criteria contains both asset and ci fields");
			} else if ("asset".equals(criteriaType)) {

				criteriaId = getCiDetailsForCriteria(inputXML, assetFeildsMap, null, entityDetails, true, false);
			} else {
				criteriaId = getCiDetailsForCriteria(inputXML, null, ciFeildsMap, entityDetails, false, false);
			}

			JSONArray assetIds = criteriaId.getJSONArray("assetId");
			JSONArray ciIds = criteriaId.getJSONArray("ciid");

			// Same pairing checks as delete, but the empty case reports 3019 (no rows to update).
			if (assetIds.length() > 1) {
				logger.log(Level.SEVERE, "Multiple CI's found for the given criteria");
				throw new SDPAPIException("Bulk update is not supported.");
			} else if (assetIds.length() == 0 || ciIds.length() == 0) {
				throw new SDPAPIException(SDPAPIUtil.getI18NString("sdp.api.errormessage.norows.matched.toupdate"), 3019);
			} else if (assetIds.length() != ciIds.length()) {
				logger.log(Level.SEVERE, "Linked ci not found for the given criteria");
				throw new SDPAPIException("Linked ci not found for the given criteria");

			} else {

				ArrayList<XmlRecordDetails> records = SDPAPIXMLUtil.getInstance().getUpdateRecord(inputXML, this.bnd);

				for (XmlRecordDetails record : records) {

					// Column names are lowercased because constructInputData matches them against
					// lowercased display names.
					HashMap<String, String> mainColumns = record.getRecords();
					HashMap<String, String> updatedMainColumns = new HashMap<String, String>();
					for (Map.Entry<String, String> entry : mainColumns.entrySet()) {
						updatedMainColumns.put(entry.getKey().toLowerCase(), entry.getValue());
					}
					mainColumns = updatedMainColumns;
					HashMap<String, ArrayList> subColumns = record.getSubRecords();

					// The asset payload is built before the CI payload, so columns the asset side
					// accepted are already in validColumns when the CI side is built.
					assetInputData = xmltoJsonConvertor(assetEntityDetails, mainColumns, subColumns, validColumns, true, false);
					cmdbInputData = xmltoJsonConvertor(cmdbEntityDetails, mainColumns, subColumns, validColumns, false, false);

					// Runs on a clone, so removing accepted columns does not touch mainColumns,
					// which is needed again for the VM host update.
					checkForUnknownColumns((HashMap) mainColumns.clone(), validColumns);

					APIRequest ciApiRequest = SDPAPIUtil.invokeGetAPI(cmdbEntityDetails.getString("apiName"), ciIds.getLong(0), null, ServiceDeskUtil.getInstance().getUserId(), false, false,
							true, null);

					if (!SDPAPIUtil.isAPICallSuccessfull(ciApiRequest)) {
						logger.log(Level.INFO, "Error occured while fetching CI details->" + ciApiRequest.er.getResultJSON(EntityOperation.GET).toString());

					}
					JSONObject ciData = (JSONObject) ciApiRequest.result.er.getData();
					// Snapshot of name, site, description and custom fields taken before the
					// update, used to write the CI back if its update fails after the asset was
					// saved.
					JSONObject ciInputDataBeforeUpdate = new JSONObject();
					ciInputDataBeforeUpdate.put("name", (ciData.has("name") && !ciData.isNull("name")) ? ciData.getString("name") : null);
					ciInputDataBeforeUpdate.put("site", (ciData.has("site") && !ciData.isNull("site")) ? ciData.getJSONObject("site") : null);
					ciInputDataBeforeUpdate.put("description", (ciData.has("description") && !ciData.isNull("description")) ? ciData.getString("description") : null);
					ciInputDataBeforeUpdate.put("udf_fields", (ciData.has("udf_fields") && !ciData.isNull("udf_fields")) ? ciData.getJSONObject("udf_fields") : null);
					// Marks the start of this update so history rows written from here on can be
					// deleted on failure.
					Long startTime = System.currentTimeMillis();
					String ciUpdateStatus = "failure";
					TransactionManager txnMgr = ResourcesUtil.getInstance().getUserTransaction();
					try {

						txnMgr.begin();

						APIRequest assetUpd = SDPAPIUtil.invokeUpdateAPI(assetEntityDetails.getString("apiName"), assetIds.getLong(0), null, assetInputData,
								ServiceDeskUtil.getInstance().getUserId(), false, false, false, false, null,
								false, true);

						if (SDPAPIUtil.isAPICallSuccessfull(assetUpd)) {

							// An empty CI payload means the record has no CI-side columns, so only
							// the asset is updated and the asset's name is reported.
							if (!cmdbInputData.isEmpty()) {
								APIRequest ciUpd = SDPAPIUtil.invokeUpdateAPI(cmdbEntityDetails.getString("apiName"), ciIds.getLong(0), null, cmdbInputData,
										ServiceDeskUtil.getInstance().getUserId(), false, false, false, false, null,
										false, true);

								if (SDPAPIUtil.isAPICallSuccessfull(ciUpd)) {
									ciUpdateStatus = "success";
									updatedRecords.put(ciIds.getLong(0), ((JSONObject) ciUpd.result.er.getData()).getString("name"));
								} else {
									ciUpdateStatus = "failure_updateci";
									logger.log(Level.INFO, "Error occured while updating ci->" + Level.INFO, ciUpd.er.getResultJSON(EntityOperation.UPDATE).toString());
									// handleErrorResponse always throws, so finally runs with
									// status "failure_updateci" and the exception then propagates.
									handleErrorResponse(ciUpd.er.getResultJSON(EntityOperation.ADD).getJSONObject("response_status").getJSONArray("messages").getJSONObject(0),
											cmdbInputData);
								}
							} else {
								ciUpdateStatus = "success";
								updatedRecords.put(ciIds.getLong(0), ((JSONObject) assetUpd.result.er.getData()).getString("name"));
							}
							// After a successful asset update, VM host membership is adjusted from
							// the "is virtual machine" and "vm host" columns.
							this.udpateVirtualMachineDetails(mainColumns, assetIds.getLong(0));
						} else {

							logger.log(Level.INFO, "Error occured while updating asset" + assetUpd.er.getResultJSON(EntityOperation.UPDATE).toString());
							handleErrorResponse(assetUpd.er.getResultJSON(EntityOperation.ADD).getJSONObject("response_status").getJSONArray("messages").getJSONObject(0), assetInputData);

						}
					} catch (Exception e) {

						throw e;

					} finally {

						if ("success".equals(ciUpdateStatus)) {
							txnMgr.commit();
						} else if ("failure".equals(ciUpdateStatus)) {
							txnMgr.rollback();
						} else if ("failure_updateci".equals(ciUpdateStatus)) {
							// Besides rolling back, the CI is rewritten with the pre-update
							// snapshot and the CMDB history logged since startTime for this CI is
							// deleted.
							txnMgr.rollback();
							APIRequest apiRequest = SDPAPIUtil.invokeUpdateAPI(cmdbEntityDetails.getString("apiName"), ciIds.getLong(0), null, ciInputDataBeforeUpdate,
									ServiceDeskUtil.getInstance().getUserId(), false, false, false, false, null,
									false, true);
							if (!SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
								logger.log(Level.INFO, "Error occured while updating the old ci details->" + apiRequest.er.getResultJSON(EntityOperation.UPDATE).toString());

							}
							this.deleteCmdbHistory(startTime, ciIds.getLong(0));
						}

					}

				}

			}

		} else if (entityDetails.has("cmdb")) {
			ciMetainfo = SDPAPIUtil.invokeConvenienceOperation(cmdbEntityDetails.getString("apiName"), null, cmdbEntityDetails.getString("apiPluralName") + "/metainfo", EntityOperation.GET, null,
					ServiceDeskUtil.getInstance().getUserId(), "metainfo", null, true, true, false, false, null, false);

			if (SDPAPIUtil.isAPICallSuccessfull(ciMetainfo)) {
				HashMap<String, JSONObject> ciFeildsMap = getFieldsMapping((JSONObject) ciMetainfo.result.er.getData(), false);

				criteriaId = getCiDetailsForCriteria(inputXML, null, ciFeildsMap, entityDetails, false, false);
				// CI-only types: every matching CI is updated with the same payload in one bulk
				// call.
				cmdbCriCiId = (ArrayList) criteriaId.getJSONArray("ciid").toList();

				if (cmdbCriCiId.isEmpty()) {
					throw new SDPAPIException(SDPAPIUtil.getI18NString("sdp.api.errormessage.norows.matched.toupdate"), 3019);
				}
				ArrayList<XmlRecordDetails> records = SDPAPIXMLUtil.getInstance().getUpdateRecord(inputXML, this.bnd);
				for (XmlRecordDetails record : records) {

					HashMap<String, String> mainColumns = record.getRecords();
					HashMap<String, String> updatedMainColumns = new HashMap<String, String>();
					for (Map.Entry<String, String> entry : mainColumns.entrySet()) {
						updatedMainColumns.put(entry.getKey().toLowerCase(), entry.getValue());
					}
					mainColumns = updatedMainColumns;
					HashMap<String, ArrayList> subColumns = record.getSubRecords();

					cmdbInputData = xmltoJsonConvertor(cmdbEntityDetails, mainColumns, subColumns, validColumns, false, false);
					checkForUnknownColumns((HashMap) mainColumns.clone(), validColumns);

					HashMap transientObj = new HashMap<String, Object>();
					// Marks the write as coming from the API, as addCi does for CI adds.
					transientObj.put("data_from", "API");

					APIRequest ciUpd = SDPAPIUtil.invokeBulkUpdateAPI(cmdbEntityDetails.getString("apiName"), cmdbCriCiId.toArray(new Long[0]), null, cmdbInputData,
							ServiceDeskUtil.getInstance().getUserId(), false, false, false, false, transientObj,
							false, true);
					if (SDPAPIUtil.isAPICallSuccessfull(ciUpd)) {
						JSONObject response = ciUpd.er.getResultJSON(EntityOperation.UPDATE);
						for (int itr = 0; itr < response.getJSONArray("response_status").length(); itr++) {

							JSONObject respStatus = response.getJSONArray("response_status").getJSONObject(itr);

							// With several ids, the data is an array aligned by index with
							// response_status; with one id it is a single object, so it is cast
							// differently. Example: two ids → data[0], data[1]; one id → data
							// itself.
							if (respStatus.getString("status").equals("success") && response.getJSONArray("response_status").length() > 1) {
								updatedRecords.put(respStatus.getLong("id"), ((JSONObject[]) ciUpd.result.er.getData())[itr].getString("name"));
							} else if (respStatus.getString("status").equals("success") && response.getJSONArray("response_status").length() == 1) {
								updatedRecords.put(respStatus.getLong("id"), ((JSONObject) ciUpd.result.er.getData()).getString("name"));
							} else {
								// A failed entry throws through handleErrorResponse, ending the
								// loop; successes recorded earlier are discarded with the
								// exception.
								handleErrorResponse(respStatus, cmdbInputData);
							}

						}
					} else {

						logger.log(Level.INFO, "Error occured while updating ci's" + ciUpd.er.getResultJSON(EntityOperation.UPDATE).toString());
						handleErrorResponse(ciUpd.er.getResultJSON(EntityOperation.ADD).getJSONArray("response_status").getJSONObject(0).getJSONArray("messages").getJSONObject(0),
								cmdbInputData);

					}

				}

			} else {
				logger.log(Level.INFO, "Error occured while fetching metainfo for ci->" + ciMetainfo.er.getResultJSON(EntityOperation.GET).toString());
			}
		}

		// The response is built only when at least one record was updated; otherwise 3019 is
		// thrown.
		if (updatedRecords.size() > 0) {
			Element apitag = (Element) inputXML.getElementsByTagName("API").item(0);
			apitag.removeChild((Element) inputXML.getElementsByTagName("citype").item(0));
			SDPAPIXMLUtil.getInstance().updateTagInformation(inputXML, SDPAPIXMLUtil.getInstance().getAPISettings().getFirstRow("APISettings").get("APIVERSION").toString(), "add");
			SDPAPIXMLUtil.getInstance().updateSuccessInformation(inputXML, SDPAPIUtil.getI18NString("sdp.admin.common.updatedsuccessfully"), this.locale, this.technicianId);

			Element detailsTag = inputXML.createElement("Details");
			apitag.appendChild(detailsTag);
			Element recordsTag = inputXML.createElement("records");
			recordsTag.setAttribute("updated", "" + updatedRecords.size());
			Long ciId = null;
			Iterator it = updatedRecords.keySet().iterator();
			while (it.hasNext()) {
				ciId = (Long) it.next();
				Element ciElement = inputXML.createElement("ci");
				ciElement.setAttribute("id", ciId.toString());
				ciElement.appendChild(inputXML.createTextNode(updatedRecords.get(ciId).toString()));
				recordsTag.appendChild(ciElement);

			}
			detailsTag.appendChild(recordsTag);

			Element operationTag = (Element) inputXML.getElementsByTagName("operation").item(0);
			operationTag.appendChild(detailsTag);

			return SDPAPIXMLUtil.getInstance().getDocumentAsString(inputXML);

		} else {
			throw new SDPAPIException(3019);
		}

	}

	/**
	 * Removes CMDBModuleHistory rows for the CI whose operation time falls between startTime and
	 * now, inclusive on both ends.
	 */
	private void deleteCmdbHistory(Long startTime, Long ciid) throws DataAccessException {

		DeleteQuery deleteQuery = new DeleteQueryImpl("CMDBModuleHistory");
		Criteria criteria = new Criteria(Column.getColumn("CMDBModuleHistory", "OPERATIONTIME"), startTime, QueryConstants.GREATER_EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("CMDBModuleHistory", "OPERATIONTIME"), System.currentTimeMillis(), QueryConstants.LESS_EQUAL));
		criteria = criteria.and(new Criteria(Column.getColumn("CMDBModuleHistory", "CIID"), ciid, QueryConstants.EQUAL));
		deleteQuery.setCriteria(criteria);
		DeleteUtil.executeDelete(deleteQuery);

	}

	/**
	 * Decides whether criteria target asset fields or CI fields. "CI Name" and "CI Type" are
	 * skipped, any field in neither map (other than ciid) throws 3025, and "both" is returned as
	 * soon as both sides have been seen.
	 */
	private String getCriteriaType(Set<String> assetFields, Set<String> ciFields, Document inputXML) throws SDPAPIException {

		Boolean hasAssetCriterias = false;
		Boolean hasCiCriterias = false;
		ArrayList<String> skipFields = new ArrayList<String>();
		skipFields.add("CI Name");
		skipFields.add("CI Type");

		for (Object obj : SDPAPIXMLUtil.getInstance().getCriterias(inputXML)) {

			XmlCriteria cri = (XmlCriteria) obj;

			String fieldName = cri.fieldName;
			if (skipFields.contains(fieldName)) {
				continue;
			} else if ("ciid".equalsIgnoreCase(fieldName) || assetFields.contains(fieldName) || ciFields.contains(fieldName)) {
				if (assetFields.contains(fieldName) && !ciFields.contains(fieldName)) {
					hasAssetCriterias = true;
				}
				if ((ciFields.contains(fieldName) && !assetFields.contains(fieldName)) || "ciid".equalsIgnoreCase(fieldName)) {
					hasCiCriterias = true;
				}
				if (hasAssetCriterias && hasCiCriterias) {
					return "both";
				}

			} else {
				Object[] param = new Object[] { fieldName };
				throw new SDPAPIException(SDPAPIUtil.getI18NString("sdp.admin.api.column.invalid", param), 3025);
			}
		}

		// Returns "ci" when some CI-only or ciid criterion was seen and no asset-only one; every
		// other case returns "asset", including no criteria or only skipped or shared fields.
		return (!hasAssetCriterias && (hasAssetCriterias || hasCiCriterias)) ? (hasCiCriterias ? "ci" : "both") : "asset";

	}

	/**
	 * Finds the entity definitions whose display name equals the CI type and whose category is
	 * asset or cmdb. Returns keys "asset" and/or "cmdb", each with entityId, apiName and
	 * apiPluralName; no match throws 3021.
	 */
	public JSONObject getEntityDetails(String citype) throws Exception {

		ArrayList<Column> columns = new ArrayList<Column>();
		columns.add(Column.getColumn("EntityDefinition", "ENTITY_ID"));
		columns.add(Column.getColumn("EntityDefinition", "DISPLAY_NAME"));
		columns.add(Column.getColumn("EntityDefinition", "CATEGORY_ID"));
		columns.add(Column.getColumn("EntityDefinition", "API_PLURAL_NAME"));
		columns.add(Column.getColumn("EntityDefinition", "API_NAME"));
		columns.add(Column.getColumn("EntityCategories", "CATEGORY_ID"));
		columns.add(Column.getColumn("EntityCategories", "NAME"));

		ArrayList<Join> joins = new ArrayList<Join>();
		// The left join brings in each definition's category name, read back per row through its
		// CATEGORY_ID.
		joins.add(new Join("EntityDefinition", "EntityCategories", new String[] { "CATEGORY_ID" }, new String[] { "CATEGORY_ID" }, Join.LEFT_JOIN));
		Criteria criteria = new Criteria(Column.getColumn("EntityCategories", "NAME"), new String[] { "asset", "cmdb" }, QueryConstants.IN);

		criteria = criteria.and(new Criteria(Column.getColumn("EntityDefinition", "DISPLAY_NAME"), citype, QueryConstants.EQUAL));

		JSONObject result = new JSONObject();

		DataObject entityDefinition = this.getDataObject(Table.getTable("EntityDefinition"), columns, criteria, joins);
		Iterator iterator = entityDefinition.getRows("EntityDefinition");

		while (iterator.hasNext()) {
			Row row = (Row) iterator.next();
			String categoryName = entityDefinition.getRow("EntityCategories", new Criteria(Column.getColumn("EntityCategories", "CATEGORY_ID"), row.getLong("CATEGORY_ID"), QueryConstants.EQUAL))
					.getString("NAME");
			// If two definitions share a category, the later row overwrites the earlier one under
			// the same key.
			if ("asset".equals(categoryName)) {
				result.put("asset", new JSONObject().put("entityId", row.getLong("ENTITY_ID")).put("apiName", row.getString("API_NAME")).put("apiPluralName", row.getString("API_PLURAL_NAME")));
			} else if ("cmdb".equals(categoryName)) {
				result.put("cmdb", new JSONObject().put("entityId", row.getLong("ENTITY_ID")).put("apiName", row.getString("API_NAME")).put("apiPluralName", row.getString("API_PLURAL_NAME")));
			}
		}
		if (result.length() == 0) {
			throw new SDPAPIException(SDPAPIUtil.getI18NString("sdp.admin.api.citype.unknown", new Object[] { citype }), 3021);
		}

		return result;

	}

	/**
	 * Maps the first API error message to a localized error. Every branch throws, so callers never
	 * continue past this call; a message without a field gives the generic 4001 text.
	 */
	public void handleErrorResponse(JSONObject message, JSONObject inputData) throws Exception {

		if (!message.has("field")) {
			throw new SDPAPIException(SDPAPIUtil.getI18NString("apicodes.4001"));
		}

		String field = message.getString("field");
		String msg = message.getString("message");

		// Checked before the general "Value not provided" case, so an empty name gets its own text
		// and is thrown as a plain Exception, not SDPAPIException.
		if (msg.equals("Value not provided") && field.equals("name")) {
			throw new Exception(SDPAPIUtil.getI18NString("sdp.admin.api.ciname.cannot.empty"));
		} else if (msg.contains("Given field is not unique") && field.equals("name")) {
			throw new SDPAPIException(SDPAPIUtil.getI18NString("sdp.admin.api.resource.already.exists", new Object[] { inputData.get(field) }), 3024);
		} else if (msg.contains("Invalid Input") && field.equals("product")) {
			throw new SDPAPIException(SDPAPIUtil.getI18NString("sdp.admin.api.data.invalid", new Object[] { field, this.getNameFromObj(inputData, field) }), 3024);
		} else if (msg.contains("Value not provided")) {
			throw new SDPAPIException(SDPAPIUtil.getI18NString("sdp.common.error.empty", new Object[] { field }), 3024);
		} else if (msg.contains("Invalid Input") && field.equals("site")) {
			throw new SDPAPIException(SDPAPIUtil.getI18NString("sdp.admin.api.site.notfound", new Object[] { this.getNameFromObj(inputData, field) }), 3020);
		} else if (msg.contains("Invalid Input") && field.equals("vendor")) {
			throw new SDPAPIException(SDPAPIUtil.getI18NString("sdp.admin.api.vendor.notfound", new Object[] { this.getNameFromObj(inputData, field) }), 3020);
		} else if (msg.contains("Given field is not unique") && field.equals("barcode")) {
			throw new SDPAPIException(SDPAPIUtil.getI18NString("sdp.admin.api.barcode.already.exists", new Object[] { inputData.get(field) }), 3024);
		} else if (msg.contains("Please provide atleast one of these values: used_by_asset OR user and/or department.")) {
			throw new SDPAPIException(SDPAPIUtil.getI18NString("sdp.admin.api.owner.notfound"), 3021);
		} else if (msg.contains("Invalid Input") && field.equals("user")) {
			throw new SDPAPIException(SDPAPIUtil.getI18NString("sdp.admin.api.owner.unknown.specified", new Object[] { this.getNameFromObj(inputData, field) }), 3020);
		} else if (msg.contains("Invalid Input") && field.equals("used_by_asset")) {
			throw new SDPAPIException(SDPAPIUtil.getI18NString("sdp.admin.api.nosuchasset.available", new Object[] { inputData.get("used_by_asset") }), 3020);
		} else {
			// Fallback for any other field or message: invalid data, naming the field and the
			// value that was sent.
			throw new SDPAPIException(SDPAPIUtil.getI18NString("sdp.admin.api.data.invalid", new Object[] { message.getString("field"), this.getNameFromObj(inputData, field) }), 3024);
		}

	}

	/**
	 * Finds the sent value of a field for error texts: top-level first, then udf_fields. Lookup
	 * objects are reduced to their name, and null means the value was not sent.
	 */
	private Object getNameFromObj(JSONObject inputData, String field) {

		Object obj = (inputData.has(field)) ? inputData.get(field) : (inputData.has("udf_fields") && inputData.getJSONObject("udf_fields").has(field)) ? inputData.getJSONObject("udf_fields").get(field) : null;
		// ip_address is sent inside the first network adapter, so it is read from there instead of
		// from the top level.
		if ("ip_address".equals(field)) {
			obj = (inputData.has("network_adapters") && inputData.getJSONArray("network_adapters").getJSONObject(0).has("ip_address")) ? inputData.getJSONArray("network_adapters").getJSONObject(0)
					.get("ip_address") : null;
		} else {
			if (obj != null && obj instanceof JSONObject && ((JSONObject) obj).has("name")) {
				return ((JSONObject) obj).get("name");
			}
		}
		return obj;

	}

	/**
	 * Builds a fresh response document for the given mode: "getCount" writes one Count record,
	 * "readAll" writes CI Name and Site for each listed CI, and any other mode writes the asset
	 * and CI rows with headers from metainfo.
	 */
	public Document getResultAsXMLDocument(JSONObject asset, JSONObject ci, boolean isAsset, JSONObject entityDetails, String operation, Long count) throws Exception {

		Document doc = SecurityUtil.getDocumentBuilder().newDocument();
		Row apisettings = SDPAPIXMLUtil.getInstance().getAPISettings().getFirstRow("APISettings");
		SDPAPIXMLUtil.getInstance().updateTagInformation(doc, (String) apisettings.get("APIVERSION"), SDPAPIUtil.getI18NString("sdp.admin.api.operation.read"));
		// Text written in place of missing values, taken from the API settings.
		String replaceNullAs = (String) apisettings.get("REPLACENULLAS");
		SDPAPIXMLUtil.getInstance().updateSuccessInformation(doc, SDPAPIUtil.getI18NString("sdp.admin.api.operation.fetched"), this.locale, ServiceDeskUtil.getInstance().getLoginId());
		String name = "name";
		String value = "value";
		String record = "record";
		Element headTag = (Element) doc.getElementsByTagName("API").item(0);
		Element detailsTag = doc.createElement("Details");

		headTag.appendChild(detailsTag);
		Element field_names = doc.createElement("field-names");
		detailsTag.appendChild(field_names);
		Element records = doc.createElement("field-values");
		detailsTag.appendChild(records);

		// appendChild moves detailsTag from the API tag into the operation element, where it ends
		// up.
		Element operationTag = (Element) doc.getElementsByTagName("operation").item(0);
		operationTag.appendChild(detailsTag);

		if (operation.equals("getCount")) {

			Element nodeValue = doc.createElement(name);
			nodeValue.setAttribute("type", "Integer");
			nodeValue.setAttribute("content", "Count");
			field_names.appendChild(nodeValue);

			Element row = doc.createElement(record);
			records.appendChild(row);
			row.setAttribute("value", count.toString());

			// Count mode always has exactly one record holding the total as a value attribute.
			records.setAttribute("totalRecords", "1");

		} else if (operation.equals("readAll")) {

			Element ciNode = doc.createElement(name);
			ciNode.setAttribute("type", "String");
			ciNode.setAttribute("content", "CI Name");
			field_names.appendChild(ciNode);

			Element siteNode = doc.createElement(name);
			siteNode.setAttribute("type", "String");
			siteNode.setAttribute("content", "Site");
			field_names.appendChild(siteNode);

			// One record per listed CI with name and site values; a missing name or site becomes
			// the null replacement text.
			for (Object obj : ci.getJSONArray("cmdb")) {

				Element row = doc.createElement(record);
				JSONObject currentObj = (JSONObject) obj;
				records.appendChild(row);

				Element nodeValue = doc.createElement(value);
				String ciName = replaceNullAs;
				if (currentObj != null && currentObj.has("name")) {
					ciName = currentObj.getString("name");
				}
				nodeValue.appendChild(doc.createTextNode(ciName));
				row.appendChild(nodeValue);

				Element nodeValue1 = doc.createElement(value);
				String siteName = replaceNullAs;
				if (currentObj != null && currentObj.has("site") && !currentObj.isNull("site") && currentObj.getJSONObject("site").has("name")) {
					siteName = currentObj.getJSONObject("site").getString("name");
				}
				nodeValue1.appendChild(doc.createTextNode(siteName));
				row.appendChild(nodeValue1);

			}

			// totalRecords comes from list_info.row_count of the list response, not from the
			// number of rows written.
			records.setAttribute("totalRecords", String.valueOf(ci.getJSONObject("list_info").getLong("row_count")));

		} else {

			// Headers come from asset fields first and then CI fields, sharing addedFields, so a
			// display name already used by the asset side is not repeated for the CI.
			if (isAsset) {
				ArrayList<String> addedFields = new ArrayList<String>();
				if (((JSONObject[]) asset.get("apiResponse")).length > 0) {
					createFieldName(field_names, asset, doc, name, true, addedFields);
				}
				if (((JSONObject[]) ci.get("apiResponse")).length > 0) {
					createFieldName(field_names, ci, doc, name, false, addedFields);

				}

				createFieldValues(doc, records, asset, ci, entityDetails, name, value, record, replaceNullAs, true);

			} else {

				createFieldName(field_names, ci, doc, name, false, new ArrayList<String>());
				createFieldValues(doc, records, asset, ci, entityDetails, name, value, record, replaceNullAs, false);
			}
		}

		return doc;
	}
	/**
	 * linked_instance and linked_entity are link references and are never shown as columns or
	 * values.
	 */
	private boolean isSkipField(String fieldName) {
		ArrayList<String> skipFields = new ArrayList<String>();
		skipFields.add("linked_instance");
		skipFields.add("linked_entity");
		return skipFields.contains(fieldName);
	}

	/**
	 * Writes one header element per field of the first response row. A field is shown when
	 * metainfo knows it, it is a form field or in fieldsToInclude, it is not a link field, and its
	 * display name is not already in addedFields.
	 */
	private void createFieldName(Element field_names, JSONObject object, Document doc, String name, boolean skipDefaultFields, ArrayList<String> addedFields) {

		ArrayList<String> fieldsToInclude = new ArrayList<String>();
		fieldsToInclude.add("module");
		fieldsToInclude.add("ip_addresses");
		fieldsToInclude.add("mac_addresses");
		// On the asset side (skipDefaultFields), name and module are skipped and id is not forced
		// in, leaving them to the CI side, as addRecords leaves their values.
		if (!skipDefaultFields) {
			fieldsToInclude.add("id");
		}

		// id and name keep the legacy labels CIID and CI Name in headers; other fields use their
		// display name.
		HashMap<String, String> oldFieldNames = new HashMap<String, String>();
		oldFieldNames.put("id", "CIID");
		oldFieldNames.put("name", "CI Name");

		JSONObject fields = object.getJSONObject("metainfo").getJSONObject("fields");
		JSONObject udf_fields = fields.getJSONObject("udf_fields").getJSONObject("fields");

		// Header columns are taken from the first row's keys, with custom field keys flattened in,
		// so rows with other keys are not reflected in the headers.
		ArrayList<String> fieldsRequired = new ArrayList<String>(((JSONObject[]) object.get("apiResponse"))[0].keySet());

		if (fieldsRequired.contains("udf_fields")) {
			fieldsRequired.addAll(((JSONObject[]) object.get("apiResponse"))[0].getJSONObject("udf_fields").keySet());
			fieldsRequired.remove("udf_fields");
		}

		for (String fieldName : fieldsRequired) {
			if (skipDefaultFields && ("name".equals(fieldName) || "module".equals(fieldName))) {
				continue;
			}

			JSONObject fieldData = null;
			if (fields.has(fieldName)) {
				fieldData = fields.getJSONObject(fieldName);
			} else if (udf_fields.has(fieldName)) {
				fieldData = udf_fields.getJSONObject(fieldName);
			}
			if (fieldData != null && (!fieldData.has("form_field") || fieldData.getBoolean("form_field") || fieldsToInclude.contains(fieldName)) && !this.isSkipField(fieldName)
					&& !addedFields.contains(fieldData.getString("display_name"))) {
				Element nodeValue = doc.createElement(name);
				nodeValue.setAttribute("type", fieldData.getString("type"));
				nodeValue.setAttribute("content", oldFieldNames.getOrDefault(fieldName, fieldData.getString("display_name")));
				field_names.appendChild(nodeValue);
				addedFields.add(fieldData.getString("display_name"));
			}
		}
	}

	/**
	 * Turns one field value into text by metainfo type: strings and longs as text, memory and
	 * dates from their value/display_value, lookups by display_name for ci_type or name otherwise.
	 * Null or any other type gives replaceAsNull.
	 */
	private String getColValue(Object object, JSONObject fieldData, String replaceAsNull) {

		if (object == null) {
			return replaceAsNull;
		}
		String fieldType = fieldData.getString("type");

		if ("string".equals(fieldType) || "long".equals(fieldType)) {

			return String.valueOf(object);
		} else if ("memory".equals(fieldType) && (object instanceof JSONObject)) {
			return ((JSONObject) object).getString("value");
		} else if (("date".equals(fieldType) || "datetime".equals(fieldType)) && (object instanceof JSONObject)) {
			return ((JSONObject) object).getString("display_value");
		} else if ("lookup".equals(fieldType) && (object instanceof JSONObject)) {
			String lookupEntity = fieldData.getString("lookup_entity");
			if ("ci_type".equals(lookupEntity)) {
				return ((JSONObject) object).getString("display_name");

			} else if ("ci_status".equals(lookupEntity)) {
				return ((JSONObject) object).getString("name");
			} else {
				return (((JSONObject) object).has("name")) ? ((JSONObject) object).getString("name") : replaceAsNull;
			}
		}
		return replaceAsNull;

	}

	/**
	 * Linear search of the asset rows for the given id; returns null when the linked asset is not
	 * among them.
	 */
	private AllAssetBean getAssetObj(Long assetId, JSONObject asset) {

		for (Object itr : (JSONObject[]) asset.get("apiResponse")) {
			AllAssetBean currentObj = (AllAssetBean) itr;
			if (assetId.equals(currentObj.getId())) {
				return currentObj;
			}
		}
		return null;

	}

	/**
	 * Appends one value element per shown field to the row, with the same filter and dedup as
	 * createFieldName. Asset beans skip module, name and id so the CI side supplies them; values
	 * come from the object or its custom fields.
	 */
	private void addRecords(ArrayList<String> fieldsRequired, JSONObject fields, JSONObject udf_fields, Object object, Element row, Document doc, String value, String replaceNullAs,
			ArrayList<String> addedFields) {

		ArrayList<String> fieldsToInclude = new ArrayList<String>();
		fieldsToInclude.add("module");
		fieldsToInclude.add("ip_addresses");
		fieldsToInclude.add("mac_addresses");
		fieldsToInclude.add("id");
		for (String key : fieldsRequired) {
			JSONObject fieldData = null;
			if (fields.has(key)) {
				fieldData = fields.getJSONObject(key);
			} else if (udf_fields.has(key)) {
				fieldData = udf_fields.getJSONObject(key);
			}
			if (fieldData != null && (!fieldData.has("form_field") || fieldData.getBoolean("form_field") || fieldsToInclude.contains(key)) && !this.isSkipField(key)
					&& !addedFields.contains(fieldData.getString("display_name"))) {
				Element nodeValue = doc.createElement(value);
				Object currentObj = null;
				if (object instanceof Ci) {

					Ci ciObj = (Ci) object;
					currentObj = (ciObj.has(key)) ? ciObj.get(key) : (ciObj.getUdfFields() != null && ciObj.getUdfFields().has(key)) ? ciObj.getUdfFields().get(key) : null;
				} else {
					// continue skips before addedFields is updated, leaving these display names
					// free for the CI side.
					if ("module".equals(key) || "name".equals(key) || "id".equals(key)) {
						continue;
					}

					AllAssetBean assetObj = (AllAssetBean) object;

					currentObj = (assetObj.has(key)) ? assetObj.get(key)
							: (assetObj.getUdfFields() != null && assetObj.getUdfFields().has(key)) ? assetObj.getUdfFields().get(key)
									: null;
				}

				nodeValue.appendChild(doc.createTextNode(getColValue(currentObj, fieldData, replaceNullAs)));
				row.appendChild(nodeValue);
				addedFields.add(fieldData.getString("display_name"));
			}
		}
	}

	private void createFieldValues(Document doc, Element records, JSONObject asset, JSONObject ci, JSONObject entityDetails, String name, String value, String record, String replaceNullAs,
			boolean isAsset) {

		JSONObject ciFields = ci.getJSONObject("metainfo").getJSONObject("fields");
		JSONObject ciUdf_fields = ciFields.getJSONObject("udf_fields").getJSONObject("fields");
		// With CI rows present, each CI becomes one record, holding its linked asset's values
		// first (when found among the asset rows) and then its own. Otherwise asset rows alone are
		// written.
		if (((JSONObject[]) ci.get("apiResponse")).length > 0) {

			ArrayList<String> ciFieldsRequired = new ArrayList<String>(((JSONObject[]) ci.get("apiResponse"))[0].keySet());

			if (ciFieldsRequired.contains("udf_fields")) {
				ciFieldsRequired.addAll(((JSONObject[]) ci.get("apiResponse"))[0].getJSONObject("udf_fields").keySet());
				ciFieldsRequired.remove("udf_fields");
			}

			for (Object obj : (JSONObject[]) ci.get("apiResponse")) {

				Element row = doc.createElement(record);
				records.appendChild(row);
				Ci ciObj = (Ci) obj;
				// Fresh per row and shared by the asset and CI calls, so a display name filled by
				// the asset is not written again for the CI.
				ArrayList<String> addedFields = new ArrayList<String>();
				if (asset != null && ciObj.getLinkedInstance() != null && ciObj.getLinkedInstance().has("id")) {
					AllAssetBean assetObj = this.getAssetObj(ciObj.getLinkedInstance().getLong("id"), asset);
					if (assetObj != null) {
						JSONObject assetFields = asset.getJSONObject("metainfo").getJSONObject("fields");
						JSONObject assetUdf_fields = assetFields.getJSONObject("udf_fields").getJSONObject("fields");
						ArrayList<String> assetFieldsRequired = new ArrayList<String>(((JSONObject[]) asset.get("apiResponse"))[0].keySet());

						if (assetFieldsRequired.contains("udf_fields")) {
							assetFieldsRequired.addAll(((JSONObject[]) asset.get("apiResponse"))[0].getJSONObject("udf_fields").keySet());
							assetFieldsRequired.remove("udf_fields");
						}
						this.addRecords(assetFieldsRequired, assetFields, assetUdf_fields, assetObj, row, doc, value, replaceNullAs, addedFields);
					}
				}
				// CI values use the key set of the first CI row for every row, as the headers do.
				this.addRecords(ciFieldsRequired, ciFields, ciUdf_fields, ciObj, row, doc, value, replaceNullAs, addedFields);
			}

		} else {

			if (asset != null && ((JSONObject[]) asset.get("apiResponse")).length > 0) {
				ArrayList<String> assetFieldsRequired = new ArrayList<String>(((JSONObject[]) asset.get("apiResponse"))[0].keySet());

				if (assetFieldsRequired.contains("udf_fields")) {
					assetFieldsRequired.addAll(((JSONObject[]) asset.get("apiResponse"))[0].getJSONObject("udf_fields").keySet());
					assetFieldsRequired.remove("udf_fields");
				}

				for (Object obj : (JSONObject[]) asset.get("apiResponse")) {

					Element row = doc.createElement(record);
					records.appendChild(row);
					AllAssetBean assetObj = (AllAssetBean) obj;
					if (assetObj != null) {
						JSONObject assetFields = asset.getJSONObject("metainfo").getJSONObject("fields");
						JSONObject assetUdf_fields = assetFields.getJSONObject("udf_fields").getJSONObject("fields");
						this.addRecords(assetFieldsRequired, assetFields, assetUdf_fields, assetObj, row, doc, value, replaceNullAs, new ArrayList<String>());
					}
				}

			}

		}
		// totalRecords is the number of CI rows, also in the asset-only branch.
		records.setAttribute("totalRecords", String.valueOf(((JSONObject[]) ci.get("apiResponse")).length));

	}

	/**
	 * Adds one XML record. For paired types the asset is added, the CI linked to it is found and
	 * updated, or on MSP created; for CI-only types the CI is added directly. Returns the new CI's
	 * id and name. Empty records throw 3018.
	 */
	private JSONObject addCi(XmlRecordDetails record) throws Exception {
		HashMap<String, String> mainColumns = record.getRecords();
		JSONObject entityDetails = null;

		ArrayList<String> validColumns = new ArrayList<String>();
		if (mainColumns.size() > 0) {

			// A name is required under either the localized CI-name label or the localized name
			// label; the value is copied to "name", and the name label wins when both are present.
			if (!(mainColumns.containsKey(SDPAPIUtil.getI18NString("ae.cmdb.asset.addrelationship.search.columnCIName").trim()) || mainColumns.containsKey(SDPAPIUtil.getI18NString("sdp.common.name").trim()))) {
				throw new Exception(SDPAPIUtil.getI18NString("sdp.admin.api.ciname.cannot.empty"));
			} else {
				if (mainColumns.containsKey(SDPAPIUtil.getI18NString("ae.cmdb.asset.addrelationship.search.columnCIName").trim())) {
					mainColumns.put("name", mainColumns.get(SDPAPIUtil.getI18NString("ae.cmdb.asset.addrelationship.search.columnCIName").trim()));
					mainColumns.remove(SDPAPIUtil.getI18NString("ae.cmdb.asset.addrelationship.search.columnCIName"));
				}
				if (mainColumns.containsKey(SDPAPIUtil.getI18NString("sdp.common.name").trim())) {
					mainColumns.put("name", mainColumns.get(SDPAPIUtil.getI18NString("sdp.common.name").trim()));
					mainColumns.remove(SDPAPIUtil.getI18NString("sdp.common.name"));
				}
			}
			// The CI type comes from the localized CI-type column before keys are lowercased; an
			// unknown type throws from getEntityDetails.
			entityDetails = getEntityDetails(mainColumns.get(SDPAPIUtil.getI18NString("ae.cmdb.asset.addrelationship.search.columnCIType").trim()));

			HashMap<String, String> updatedMainColumns = new HashMap<String, String>();
			for (Map.Entry<String, String> entry : mainColumns.entrySet()) {
				updatedMainColumns.put(entry.getKey().toLowerCase(), entry.getValue());
			}
			mainColumns = updatedMainColumns;
			HashMap<String, ArrayList> subColumns = record.getSubRecords();

			if (entityDetails.has("asset") && entityDetails.has("cmdb")) {
				String ciAddStatus = "failure";
				Long ciid = null;
				Long assetId = null;

				try {

					// Both payloads share validColumns, so the unknown-column check covers columns
					// consumed by either side.
					JSONObject assetInputData = xmltoJsonConvertor(entityDetails.getJSONObject("asset"), mainColumns, subColumns, validColumns, true, false);
					JSONObject cmdbInputData = xmltoJsonConvertor(entityDetails.getJSONObject("cmdb"), mainColumns, subColumns, validColumns, false, false);
					this.checkForUnknownColumns((HashMap) mainColumns.clone(), validColumns);

					APIRequest assetApi = SDPAPIUtil.invokeAddAPI(entityDetails.getJSONObject("asset").getString("apiName"), null, assetInputData, ServiceDeskUtil.getInstance().getUserId(),
							false, false, false, false, null, false, true);

					// Pauses 1500 ms after the asset add, before its result is checked and the
					// linked CI is looked up.
					Thread.sleep(1500);

					if (SDPAPIUtil.isAPICallSuccessfull(assetApi)) {

						JSONObject assetResponse = (JSONObject) assetApi.result.er.getData();
						Long destinationModuleID = entityDetails.getJSONObject("cmdb").getLong("entityId");
						Long sourceModuleId = entityDetails.getJSONObject("asset").getLong("entityId");
						assetId = assetResponse.getLong("id");
						// Looks up the CI linked to the new asset, using the cmdb entity as
						// destination and the asset entity as source; null means none was found.
						ciid = DataSyncUtil.getInstance().getLinkedInstance(destinationModuleID, sourceModuleId, assetId);

						APIRequest cmdbApi = null;
						boolean isNewCICreated = false;

						// Without a linked CI, only an MSP license creates one here, explicitly
						// linked to the asset; in every other case the add fails and the asset is
						// removed in finally.
						if (ciid == null) {
							if (ServiceDeskUtil.isMSPLicense()) {
								HashMap transientObj = new HashMap<String, Object>();
								transientObj.put("data_from", "API");
								if (assetId != null) {
									cmdbInputData.put("linked_entity", new JSONObject().put("id", sourceModuleId));
									cmdbInputData.put("linked_instance", new JSONObject().put("id", assetId));
								}
								cmdbApi = SDPAPIUtil.invokeAddAPI(entityDetails.getJSONObject("cmdb").getString("apiName"), null, cmdbInputData, ServiceDeskUtil.getInstance().getUserId(), false,
										false, false, false, transientObj, false, true);
							}

							if (cmdbApi != null && SDPAPIUtil.isAPICallSuccessfull(cmdbApi)) {
								isNewCICreated = true;
							}

							if (!isNewCICreated) {
								logger.log(Level.INFO, "Ci is not created via sync rule");
								throw new SDPAPIException("Ci is not created via sync rule");
							}

						}

						// When a linked CI already exists, it is filled with the CMDB payload by
						// an update rather than a second add.
						if (!isNewCICreated) {
							cmdbApi = SDPAPIUtil.invokeUpdateAPI(entityDetails.getJSONObject("cmdb").getString("apiName"), ciid, null, cmdbInputData, ServiceDeskUtil.getInstance().getUserId(),
									false, false, false, false, null, false, true);
						}

						// The status is set only after the CI write succeeds, so any earlier throw
						// leaves "failure" and triggers the cleanup in finally.
						if (SDPAPIUtil.isAPICallSuccessfull(cmdbApi)) {
							ciAddStatus = "success";
							JSONObject ciResponse = (JSONObject) cmdbApi.result.er.getData();
							this.udpateVirtualMachineDetails(mainColumns, assetId);
							return (new JSONObject()).put("ciid", ciResponse.getLong("id")).put("name", ciResponse.get("name"));
						} else {
							logger.log(Level.INFO, "Error occured while updating ci details ->" + String.valueOf(cmdbApi.er.getResultJSON(EntityOperation.UPDATE)));
							this.handleErrorResponse(cmdbApi.er.getResultJSON(EntityOperation.ADD).getJSONObject("response_status").getJSONArray("messages").getJSONObject(0),
									cmdbInputData);
						}

					} else {
						logger.log(Level.INFO, "Error occured while adding asset ->" + assetApi.er.getResultJSON(EntityOperation.ADD).toString());
						this.handleErrorResponse(assetApi.er.getResultJSON(EntityOperation.ADD).getJSONObject("response_status").getJSONArray("messages").getJSONObject(0), assetInputData);
					}

				} catch (Exception e) {

					throw e;

				} finally {

					// remove the partially created asset and ci when the add did not complete
					if ("failure".equals(ciAddStatus)) {

						// ciid is set only when a linked CI was found, so a CI created through the
						// MSP add is not deleted by this cleanup.
						if (assetId != null) {
							APIRequest AssetDeleteApi = SDPAPIUtil.invokeDeleteAPI(entityDetails.getJSONObject("asset").getString("apiName"), assetId, null, ServiceDeskUtil.getInstance()
									.getUserId(), false, false, false, null);

							if (!SDPAPIUtil.isAPICallSuccessfull(AssetDeleteApi)) {
								logger.log(Level.INFO, "Error occured while deleting the asset ->" + AssetDeleteApi.er.getResultJSON(EntityOperation.DELETE).toString());
							}
						}
						if (ciid != null) {
							APIRequest ciDeleteApi = SDPAPIUtil.invokeDeleteAPI(entityDetails.getJSONObject("cmdb").getString("apiName"), ciid, null, ServiceDeskUtil.getInstance().getUserId(),
									false, false, false, null);

							if (!SDPAPIUtil.isAPICallSuccessfull(ciDeleteApi)) {
								logger.log(Level.INFO, "Error occured while deleting the linked ci ->" + ciDeleteApi.er.getResultJSON(EntityOperation.DELETE).toString());
							}
						}
					}
				}
				return null;

			} else if (entityDetails.has("cmdb")) {

				// isCiAdd is true only here, which lets constructInputData handle Asset Product
				// and create an IP Address attribute when needed.
				JSONObject cmdbInputData = xmltoJsonConvertor(entityDetails.getJSONObject("cmdb"), mainColumns, subColumns, validColumns, false, true);
				this.checkForUnknownColumns((HashMap) mainColumns.clone(), validColumns);

				HashMap transientObj = new HashMap<String, Object>();
				transientObj.put("data_from", "API");
				APIRequest cmdbApi = SDPAPIUtil.invokeAddAPI(entityDetails.getJSONObject("cmdb").getString("apiName"), null, cmdbInputData, ServiceDeskUtil.getInstance().getUserId(), false,
						false, false, false, transientObj, false, true);

				if (SDPAPIUtil.isAPICallSuccessfull(cmdbApi)) {
					JSONObject response = (JSONObject) cmdbApi.result.er.getData();
					return (new JSONObject()).put("ciid", response.getLong("id")).put("name", response.get("name"));
				}

				logger.log(Level.INFO, "Error occured while adding ci ->" + cmdbApi.er.getResultJSON(EntityOperation.ADD).toString());
				// handleErrorResponse throws, so the null return after it is not reached on this
				// path.
				this.handleErrorResponse(cmdbApi.er.getResultJSON(EntityOperation.ADD).getJSONObject("response_status").getJSONArray("messages").getJSONObject(0), cmdbInputData);

			}

			return null;
		} else {
			throw new SDPAPIException(3018);
		}

	}

	/**
	 * Keeps VM host membership in step with the record. With "is virtual machine" on and a "vm
	 * host" name, the asset is appended to that host's virtual_machines list. With it set to
	 * anything else, the asset is removed from its current host's list. Without the column nothing
	 * happens.
	 */
	private void udpateVirtualMachineDetails(HashMap<String, String> mainColumns, Long assetId) throws Exception {

		if (mainColumns.containsKey("is virtual machine") && "on".equals(mainColumns.get("is virtual machine")) && mainColumns.containsKey("vm host")) {

			String vmHost = mainColumns.get("vm host");
			// The host is found by resource name; an unknown name is only logged.
			Long vmHostId = AssetDOUtil.getInstance().getResourceID(vmHost);

			if (vmHostId != null) {
				// Logic to add vm to new vm host

				APIRequest apiRequest = SDPAPIUtil.invokeGetAPI("asset_server", vmHostId, null, null, ServiceDeskUtil.getInstance().getUserId(), false, false, false, null);

				if (SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {

					JSONObject assetObject = (JSONObject) apiRequest.result.er.getData();

					// Only hosts with a vm_platform set are updated; others are logged as not
					// found.
					if (assetObject.has("vm_platform") && !assetObject.isNull("vm_platform")) {

						JSONObject updateData = new JSONObject();
						JSONArray virtualMachines = new JSONArray();
						// A one-element array because the lambda can only change an effectively
						// final variable.
						final boolean[] isVmAlreadyExist = { false };

						if (assetObject.has("virtual_machines") && !assetObject.isNull("virtual_machines")) {

							JSONArray existingVms = assetObject.getJSONArray("virtual_machines");
							existingVms.forEach(vm -> {
								JSONObject vmObject = (JSONObject) vm;
								virtualMachines.put(modifyVMObjectForUpdate(vmObject));
								if (!isVmAlreadyExist[0] && vmObject.getJSONObject("virtual_machine").getLong("id") == assetId) {
									isVmAlreadyExist[0] = true;
								}
							});

						}

						// The full list is resent, existing entries reduced to their VM id plus
						// this asset; if the asset is already listed, no update is sent.
						if (!isVmAlreadyExist[0]) {
							virtualMachines.put(new JSONObject().put("virtual_machine", new JSONObject().put("id", assetId)));
							updateData.put("virtual_machines", virtualMachines);

							APIRequest updateApi = SDPAPIUtil.invokeUpdateAPI("asset_server", vmHostId, null, updateData, ServiceDeskUtil.getInstance().getUserId(), false, false, false, false,
									null, false, true);

							if (!SDPAPIUtil.isAPICallSuccessfull(updateApi)) {
								logger.log(Level.INFO, "Error occured while updating vm host details ->" + updateApi.er.getResultJSON(EntityOperation.UPDATE).toString());
							}
						}

					} else {
						logger.log(Level.INFO, "No vm host found with the given name");
					}

				} else {
					logger.log(Level.INFO, "Error occured while fetching vm host details ->" + apiRequest.er.getResultJSON(EntityOperation.GET).toString());
				}

			} else {

				logger.log(Level.INFO, "No vm host found with the given name");
			}

		} else if (mainColumns.containsKey("is virtual machine") && !"on".equals(mainColumns.get("is virtual machine"))) {

			// check existing vm host and delete vm from it
			APIRequest apiRequest = SDPAPIUtil.invokeGetAPI("asset_server", assetId, null, null, ServiceDeskUtil.getInstance().getUserId(), false, false, false, null);
			// Removal: the asset's own record gives its current host, and that host is rewritten
			// with every VM except this asset.
			if (SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {

				JSONObject assetObject = (JSONObject) apiRequest.result.er.getData();

				if (assetObject.has("vm_host") && !assetObject.isNull("vm_host")) {

					Long vmHostId = assetObject.getJSONObject("vm_host").getLong("id");
					APIRequest vmHostApi = SDPAPIUtil.invokeGetAPI("asset_server", vmHostId, null, null, ServiceDeskUtil.getInstance().getUserId(), false, false, false, null);
					if (SDPAPIUtil.isAPICallSuccessfull(vmHostApi)) {

						JSONObject vmHostObject = (JSONObject) vmHostApi.result.er.getData();

						if (vmHostObject.has("virtual_machines") && !vmHostObject.isNull("virtual_machines")) {
							JSONArray existingVms = vmHostObject.getJSONArray("virtual_machines");
							JSONArray updatedVms = new JSONArray();
							existingVms.forEach(vm -> {
								JSONObject vmObject = (JSONObject) vm;
								if (vmObject.getJSONObject("virtual_machine").getLong("id") != assetId) {
									updatedVms.put(modifyVMObjectForUpdate(vmObject));
								}

							});

							JSONObject updateData = new JSONObject();
							updateData.put("virtual_machines", updatedVms);
							APIRequest updateApi = SDPAPIUtil.invokeUpdateAPI("asset_server", vmHostId, null, updateData, ServiceDeskUtil.getInstance().getUserId(), false, false, false, false,
									null, false, true);

							if (!SDPAPIUtil.isAPICallSuccessfull(updateApi)) {
								logger.log(Level.INFO, "Error occured while updating vm host details ->" + updateApi.er.getResultJSON(EntityOperation.UPDATE).toString());
							}

						}

					} else {
						logger.log(Level.INFO, "Error occured while fetching vm host details ->" + vmHostApi.er.getResultJSON(EntityOperation.GET).toString());
					}
				}
			}
		}
	}

	/**
	 * Changes the VM entry in place and returns it: listed keys are removed and virtual_machine is
	 * reduced to its id, with 0 when the id is missing.
	 */
	private JSONObject modifyVMObjectForUpdate(JSONObject vmObject) {

		vmObject.remove("computer_id");
		vmObject.remove("asset_id");
		vmObject.remove("name");
		vmObject.remove("id");
		vmObject.remove("vm_host");
		vmObject.remove("instance_uuid");

		if (vmObject.has("virtual_machine") && !vmObject.isNull("virtual_machine")) {

			Long vmId = vmObject.getJSONObject("virtual_machine").optLong("id");
			vmObject.put("virtual_machine", new JSONObject().put("id", vmId));
		}

		return vmObject;

	}

	/**
	 * Expects a copy of the record's columns: accepted columns and those handled elsewhere (CI
	 * type, VM columns and, on MSP, manufacturer and status) are removed. Whatever remains is
	 * reported as invalid with 3025.
	 */
	private void checkForUnknownColumns(HashMap mainColumnsClone, ArrayList<String> validColumns) throws SDPAPIException {

		mainColumnsClone.keySet().removeAll(validColumns);

		if (mainColumnsClone.containsKey(SDPAPIUtil.getI18NString("ae.cmdb.asset.addrelationship.search.columnCIType").toLowerCase())) {

			mainColumnsClone.remove(SDPAPIUtil.getI18NString("ae.cmdb.asset.addrelationship.search.columnCIType").toLowerCase());

		}
		mainColumnsClone.remove("is virtual machine");
		mainColumnsClone.remove("vm host");
		if (ServiceDeskUtil.isMSPLicense()) {

			mainColumnsClone.remove("manufacturer");
			mainColumnsClone.remove("status");
		}

		if (mainColumnsClone.size() > 0) {

			// The message lists the remaining keys, e.g. "[color, rack]".
			Object[] param = new Object[] { mainColumnsClone.keySet().toString() };
			throw new SDPAPIException(SDPAPIUtil.getI18NString("sdp.admin.api.column.invalid", param), 3025);
		}
	}

	/**
	 * Adds every record in the request independently. One failing record does not stop the others;
	 * the response reports the successes by CI id and the failures by name with their error text.
	 */
	public String add(Document inputXML) throws Exception {

		ArrayList<XmlRecordDetails> records = SDPAPIXMLUtil.getInstance().getAddRecords(inputXML, this.bnd);
		HashMap success = new LinkedHashMap<>();
		HashMap failed = new LinkedHashMap<>();

		for (XmlRecordDetails record : records) {

			try {
				JSONObject response = this.addCi(record);
				// Successes are keyed by CI id, so each added CI gets its own entry.
				success.put(response.get("ciid"), response.get("name"));

			} catch (Exception ex) {

				ex.printStackTrace();
				// Failures are keyed by name; records without a name all share one placeholder
				// key, and two failures with the same name keep only the last message.
				if (record.getRecords().get("name") == null) {
					failed.put(SDPAPIUtil.getI18NString("sdp.api.validation.mandatory.notfound"), SDPAPIUtil.getI18NString("sdp.api.validation.mandatory.notfound"));
				} else {
					failed.put(record.getRecords().get("name"), ex.getMessage());
				}

			}

		}

		Element apitag = (Element) inputXML.getElementsByTagName("API").item(0);

		// The input records element is removed before the result is appended to the same document.
		apitag.removeChild((Element) inputXML.getElementsByTagName("records").item(0));

		SDPAPIXMLUtil.getInstance().updateTagInformation(inputXML, SDPAPIXMLUtil.getInstance().getAPISettings().getFirstRow("APISettings").get("APIVERSION").toString(), "add");

		// All succeeded → success text; mixed → 3002 partial; none succeeded, including an empty
		// request → 3016.
		if (failed.size() == 0 && success.size() > 0) {
			SDPAPIXMLUtil.getInstance().updateSuccessInformation(inputXML, SDPAPIUtil.getI18NString("ae.cmdb.addRelForWs.success"), this.locale, this.technicianId);
		}
		else if (success.size() > 0 && failed.size() > 0) {
			SDPAPIXMLUtil.getInstance().updateSuccessInformation(inputXML, SDPAPIUtil.getI18NString("sdp.admin.api.add.failed"), this.locale, this.technicianId, "3002",
					SDPAPIUtil.getI18NString("sdp.admin.api.partiallyadded"));
		}
		else {
			SDPAPIXMLUtil.getInstance().updateSuccessInformation(inputXML, SDPAPIUtil.getI18NString("sdp.admin.api.add.error.message"), this.locale, this.technicianId, "3016",
					SDPAPIUtil.getI18NString("sdp.common.failed"));
		}

		Element detailsTag = inputXML.createElement("Details");
		apitag.appendChild(detailsTag);
		Element recordsTag = inputXML.createElement("records");
		recordsTag.setAttribute("failed", "" + failed.size());
		recordsTag.setAttribute("success", "" + success.size());
		// total is the count of input records, so it can be larger than success plus failed when
		// failure keys coincided.
		recordsTag.setAttribute("total", "" + records.size());

		if (success.size() > 0) {
			Element successTag = inputXML.createElement("success");
			Object ciId = null;
			Iterator it = success.keySet().iterator();
			while (it.hasNext()) {
				ciId = it.next();
				Element ciElement = inputXML.createElement("ci");
				ciElement.setAttribute("id", ciId.toString());
				ciElement.appendChild(inputXML.createTextNode(success.get(ciId).toString()));
				successTag.appendChild(ciElement);

			}
			recordsTag.appendChild(successTag);
		}

		if (failed.size() > 0) {
			Element failedTag = inputXML.createElement("failed");
			Object ciNameValue = null;
			Iterator it = failed.keySet().iterator();
			while (it.hasNext()) {
				ciNameValue = it.next();
				Element ciElement = inputXML.createElement("ci");
				Element ciNameEle = inputXML.createElement("name");
				if (ciNameValue == null) {
					ciNameEle.appendChild(inputXML.createTextNode(SDPAPIUtil.getI18NString("sdp.api.validation.mandatory.notfound")));
				} else {
					ciNameEle.appendChild(inputXML.createTextNode(ciNameValue.toString()));
				}
				ciElement.appendChild(ciNameEle);
				Element ciError = inputXML.createElement("error");
				if (ciNameValue != null && failed.get(ciNameValue) != null) {
					ciError.appendChild(inputXML.createTextNode(failed.get(ciNameValue).toString()));
				} else {
					ciError.appendChild(inputXML.createTextNode(SDPAPIUtil.getI18NString("sdp.api.validation.mandatory.notfound")));
				}
				ciElement.appendChild(ciError);
				failedTag.appendChild(ciElement);

			}
			recordsTag.appendChild(failedTag);
		}
		detailsTag.appendChild(recordsTag);
		Element operationTag = (Element) inputXML.getElementsByTagName("operation").item(0);
		operationTag.appendChild(detailsTag);

		return SDPAPIXMLUtil.getInstance().getDocumentAsString(inputXML);

	}

	/**
	 * Builds the JSON payload for one entity from the lowercased record columns, using that
	 * entity's metainfo: custom fields nested under udf_fields, then standard fields. Asset
	 * payloads also get sub-records and VM host settings, and on MSP an account and site pair is
	 * turned into a site id.
	 */
	public JSONObject xmltoJsonConvertor(JSONObject entityDetails, HashMap<String, String> mainColumns, HashMap subColumns, ArrayList<String> validColumns, boolean isAsset, boolean isCiAdd)
			throws Exception {
		JSONObject toReturn = new JSONObject();
		APIRequest metainfo = null;
		metainfo = SDPAPIUtil.invokeConvenienceOperation(entityDetails.getString("apiName"), null, entityDetails.getString("apiPluralName") + "/metainfo", EntityOperation.GET, null,
				ServiceDeskUtil.getInstance().getUserId(), "metainfo", null, true, true, false, false, null, false);

		if (!SDPAPIUtil.isAPICallSuccessfull(metainfo)) {
			logger.log(Level.INFO, "Error occured while fetching metainfo->" + metainfo.er.getResultJSON(EntityOperation.GET).toString());
		}

		JSONObject metainfoObj = (JSONObject) metainfo.result.er.getData();
		JSONObject fields = metainfoObj.getJSONObject("fields");
		JSONObject udfFields = fields.getJSONObject("udf_fields").getJSONObject("fields");
		// custom fields are built first and nested under udf_fields
		this.constructInputData(udfFields, toReturn, mainColumns, validColumns, isAsset, entityDetails.getString("apiName"), isCiAdd);

		// Custom fields are built into a separate object first and nested only when something
		// matched, so an empty udf_fields is never sent.
		JSONObject udfFieldsInput = toReturn;
		toReturn = new JSONObject();
		if (!udfFieldsInput.isEmpty()) {
			toReturn.put("udf_fields", udfFieldsInput);
		}
		this.constructInputData(fields, toReturn, mainColumns, validColumns, isAsset, entityDetails.getString("apiName"), isCiAdd);

		// Sub-records are applied after the standard fields, so a network_adapters array built
		// from IP or MAC columns is replaced when network details are also given.
		if (isAsset && subColumns.size() > 0) {

			this.addSubRecords(toReturn, subColumns);

		}
		if (isAsset) {
			this.appendVirtualHostDetails(toReturn, mainColumns, validColumns);
		}
		// When the account and site names resolve to a site id, the account is dropped and the id
		// is added to the site object; otherwise both names are sent unchanged.
		if (ServiceDeskUtil.isMSPLicense() && toReturn.has("account") && toReturn.has("site") && !toReturn.isNull("account") && !toReturn.isNull("site")
				&& toReturn.getJSONObject("account").has("name") && toReturn.getJSONObject("site").has("name")) {
			String accName = toReturn.getJSONObject("account").getString("name");
			String siteName = toReturn.getJSONObject("site").getString("name");
			Long siteId = MSPFactory.getAccountUtil().getSiteForAccountNameAndSiteName(accName, siteName);
			if (siteId != null) {
				toReturn.remove("account");
				toReturn.getJSONObject("site").put("id", siteId);
			}

		}
		return toReturn;
	}

	/**
	 * "is vm host" set to "on" makes the asset a host with platform "Others" and the given allowed
	 * VM count, defaulting to "0". Any other value clears vm_platform. Both cases mark the two
	 * columns as valid.
	 */
	private void appendVirtualHostDetails(JSONObject toReturn, HashMap<String, String> mainColumns, ArrayList<String> validColumns) {

		if (mainColumns.containsKey("is vm host") && "on".equals(mainColumns.get("is vm host"))) {

			toReturn.put("vm_platform", (new JSONObject()).put("name", "Others"));

			String allowedVms = "0";
			if (mainColumns.containsKey("allowed vms")) {
				allowedVms = mainColumns.get("allowed vms");
			}
			toReturn.put("allowed_vms", allowedVms);
			validColumns.add("is vm host");
			validColumns.add("allowed vms");

		} else if (mainColumns.containsKey("is vm host") && !"on".equals(mainColumns.get("is vm host"))) {

			toReturn.put("vm_platform", "");
			validColumns.add("is vm host");
			validColumns.add("allowed vms");
		}

	}

	/**
	 * Turns XML sub-records into asset payload parts: owner (user, department, used-by asset),
	 * processors and network adapters, matched by localized labels.
	 */
	private void addSubRecords(JSONObject toReturn, HashMap<String, ArrayList> subColumns) {

		if (subColumns.containsKey(SDPAPIUtil.getI18NString("sdp.inventory.wsRtPanel.assignOwnership"))) {
			ArrayList owner = subColumns.get(SDPAPIUtil.getI18NString("sdp.inventory.wsRtPanel.assignOwnership"));

			// Only the first owner entry is used.
			Properties ownerInfo = (Properties) owner.get(0);

			if (ownerInfo.containsKey(SDPAPIUtil.getI18NString("sdp.inventory.resource.state.user"))) {
				toReturn.put("user", new JSONObject().put("name", ownerInfo.getProperty(SDPAPIUtil.getI18NString("sdp.inventory.resource.state.user"))));
			}

			if (ownerInfo.containsKey(SDPAPIUtil.getI18NString("sdp.inventory.resource.state.department"))) {
				toReturn.put("department", new JSONObject().put("name", ownerInfo.getProperty(SDPAPIUtil.getI18NString("sdp.inventory.resource.state.department"))));
			}

			if (ownerInfo.containsKey(SDPAPIUtil.getI18NString("sdp.inventory.asset.addnew.associatetoasset"))) {
				toReturn.put("used_by_asset", new JSONObject().put("name", ownerInfo.getProperty(SDPAPIUtil.getI18NString("sdp.inventory.asset.addnew.associatetoasset"))));
			}

		}

		if (subColumns.containsKey(SDPAPIUtil.getI18NString("sdp.inventory.detailWS.processorDetails"))) {

			JSONArray processors = new JSONArray();
			ArrayList processorData = subColumns.get(SDPAPIUtil.getI18NString("sdp.inventory.detailWS.processorDetails"));
			for (Object obj : processorData) {

				JSONObject processorObj = new JSONObject();
				Properties processor = (Properties) obj;
				if (processor.containsKey(SDPAPIUtil.getI18NString("sdp.inventory.detailWS.processorCount"))) {
					processorObj.put("core_count", processor.getProperty(SDPAPIUtil.getI18NString("sdp.inventory.detailWS.processorCount")));
				}
				if (processor.containsKey(SDPAPIUtil.getI18NString("sdp.inventory.dynamicgroups.processortype"))) {
					processorObj.put("name", processor.getProperty(SDPAPIUtil.getI18NString("sdp.inventory.dynamicgroups.processortype")));
				}
				if (processor.containsKey(SDPAPIUtil.getI18NString("sdp.inventory.assetImport.stepTwo.processorspeed"))) {
					processorObj.put("speed", processor.getProperty(SDPAPIUtil.getI18NString("sdp.inventory.assetImport.stepTwo.processorspeed")));
				}
				if (processor.containsKey(SDPAPIUtil.getI18NString("sdp.inventory.detailWS.processorvendor"))) {
					processorObj.put("manufacturer", processor.getProperty(SDPAPIUtil.getI18NString("sdp.inventory.detailWS.processorvendor")));
				}

				processors.put(processorObj);
			}

			toReturn.put("processors", processors);

		}

		if (subColumns.containsKey(SDPAPIUtil.getI18NString("sdp.inventory.wsDetailView.netdets.title"))) {

			ArrayList networkData = subColumns.get(SDPAPIUtil.getI18NString("sdp.inventory.wsDetailView.netdets.title"));
			JSONArray networks = new JSONArray();
			for (Object obj : networkData) {
				JSONObject networkObj = new JSONObject();
				Properties network = (Properties) obj;

				if (network.containsKey(SDPAPIUtil.getI18NString("sdp.inventory.detailWS.nic"))) {
					networkObj.put("name", network.getProperty(SDPAPIUtil.getI18NString("sdp.inventory.detailWS.nic")));
				}
				if (network.containsKey(SDPAPIUtil.getI18NString("sdp.inventory.detailWS.networkTitle"))) {
					networkObj.put("network", network.getProperty(SDPAPIUtil.getI18NString("sdp.inventory.detailWS.networkTitle")));
				}
				if (network.containsKey(SDPAPIUtil.getI18NString("sdp.inventory.detailWS.macAddress"))) {
					networkObj.put("mac_address", network.getProperty(SDPAPIUtil.getI18NString("sdp.inventory.detailWS.macAddress")));
				}

				if (network.containsKey(SDPAPIUtil.getI18NString("sdp.inventory.detailWS.ipAddress"))) {
					networkObj.put("ip_address", network.getProperty(SDPAPIUtil.getI18NString("sdp.inventory.detailWS.ipAddress")));
				}

				if (network.containsKey(SDPAPIUtil.getI18NString("sdp.inventory.wsDetailView.hw.dhcpServer"))) {
					networkObj.put("dhcp_server", network.getProperty(SDPAPIUtil.getI18NString("sdp.inventory.wsDetailView.hw.dhcpServer")));
				}

				if (network.containsKey(SDPAPIUtil.getI18NString("sdp.inventory.detailWS.defGateway"))) {
					networkObj.put("gateway", network.getProperty(SDPAPIUtil.getI18NString("sdp.inventory.detailWS.defGateway")));
				}

				networks.put(networkObj);
			}

			toReturn.put("network_adapters", networks);

		}

	}

	/**
	 * Ensures a product with this name exists for the given product type: looks it up by name and
	 * type, and adds it when absent. A failed add throws; a failed lookup is only logged and
	 * nothing is added.
	 */
	private void checkAndAddProduct(String productName, String apiName) throws Exception {

		JSONArray searchCriteria = new JSONArray();

		searchCriteria.put((new JSONObject()).put("field", "name").put("values", productName).put("condition", "is").put("logical_operator", "AND"));
		searchCriteria.put((new JSONObject()).put("field", "all_product_type.name").put("values", apiName).put("condition", "is").put("logical_operator", "AND"));

		JSONObject listInfo = new JSONObject();
		listInfo.put("search_criteria", searchCriteria);
		listInfo.put("fields_required", new JSONArray().put("name"));

		APIRequest productGetRequest = SDPAPIUtil.invokeListAPICall("product", (new JSONObject()).put("list_info", listInfo), null, null, null, ServiceDeskUtil.getInstance().getUserId(), false,
				true, null, null, null, false);

		if (SDPAPIUtil.isAPICallSuccessfull(productGetRequest)) {

			if (((JSONObject[]) productGetRequest.result.er.getData()).length == 0) {

				JSONObject inputData = new JSONObject();

				inputData.put("name", productName);
				inputData.put("all_product_type", new JSONObject().put("name", apiName));

				APIRequest productAdd = SDPAPIUtil.invokeAddAPI("product", null, inputData, ServiceDeskUtil.getInstance().getUserId(), false, false, false, false, null, false, true);

				if (!SDPAPIUtil.isAPICallSuccessfull(productAdd)) {
					logger.log(Level.INFO, "Error occured while adding product " + productAdd.result.getResultJSON(EntityOperation.ADD));
					throw new Exception(SDPAPIUtil.getI18NString("Unable to add the CI : Product Type configured for this product is incorrect."));
				}

			}

		} else {
			logger.log(Level.INFO, "Error occured while fetching product details->" + productGetRequest.er.getResultJSON(EntityOperation.GET).toString());
		}

	}

	/**
	 * Copies record columns into toReturn for each field whose lowercased display name is a column
	 * key, skipping history_description, module and read-only fields. Each accepted column is
	 * added to validColumns. The product, manufacturer, asset product and IP address columns get
	 * special handling.
	 */
	private void constructInputData(JSONObject fields, JSONObject toReturn, HashMap mainColumns, ArrayList<String> validColumns, boolean isAsset, String apiName, boolean isCiAdd)
			throws Exception {

		ArrayList<String> skipFields = new ArrayList<String>();
		skipFields.add("history_description");
		skipFields.add("module");
		// On assets, the localized product-name column is renamed to "product" and the product is
		// created first if it does not exist.
		if ((mainColumns.containsKey(SDPAPIUtil.getI18NString("sdp.inventory.detailAsset.productName").toLowerCase()) && isAsset)) {
			mainColumns.put("product", mainColumns.get(SDPAPIUtil.getI18NString("sdp.inventory.detailAsset.productName").toLowerCase()));
			mainColumns.remove(SDPAPIUtil.getI18NString("sdp.inventory.detailAsset.productName").toLowerCase());
		}

		if (mainColumns.containsKey("product") && isAsset) {
			this.checkAndAddProduct((String) mainColumns.get("product"), apiName);
		}
		// Network adapter IP and MAC fields are copied into the top-level field metadata when
		// missing there, so record columns with those labels can match below; this changes the
		// metainfo object passed in.
		if (isAsset && (!fields.has("ip_address") || fields.has("mac_address")) && fields.has("network_adapters") && !fields.isNull("network_adapters")) {

			JSONObject networkAdapters = fields.getJSONObject("network_adapters");
			if (networkAdapters.has("fields") && !networkAdapters.isNull("fields")) {
				JSONObject networkAdaptersFields = networkAdapters.getJSONObject("fields");
				if (!fields.has("ip_address") && networkAdaptersFields.has("ip_address")) {
					fields.put("ip_address", networkAdaptersFields.getJSONObject("ip_address"));
				}
				if (!fields.has("mac_address") && networkAdaptersFields.has("mac_address")) {
					fields.put("mac_address", networkAdaptersFields.getJSONObject("mac_address"));
				}
			}
		}

		for (String fieldKey : fields.keySet()) {
			JSONObject currentField = fields.getJSONObject(fieldKey);

			// On the CI side a field is skipped when its display name is already in validColumns;
			// assets accept every matching field.
			if (!skipFields.contains(fieldKey) && currentField.has("display_name") && mainColumns.containsKey(currentField.getString("display_name").toLowerCase())
					&& (isAsset || !validColumns.contains(currentField.getString("display_name"))) && (!currentField.has("read_only") || !currentField.getBoolean("read_only"))) {

				String fieldType = currentField.getString("type");

				// Dates are sent as {value: epoch millis}, lookups as {name}, memory as {value,
				// unit "MB"}, everything else as the raw string.
				if ("date".equals(fieldType) || "datetime".equals(fieldType)) {
					toReturn.put(fieldKey, new JSONObject().put("value", this.convertDateToLong((String) mainColumns.get(currentField.getString("display_name").toLowerCase()))));
				} else if ("lookup".equals(fieldType)) {
					toReturn.put(fieldKey, new JSONObject().put("name", mainColumns.get(currentField.getString("display_name").toLowerCase())));
				} else if ("memory".equals(fieldType)) {
					toReturn.put(fieldKey, new JSONObject().put("value", mainColumns.get(currentField.getString("display_name").toLowerCase())).put("unit", "MB"));
				} else {

					// Asset IP and MAC values go into one network adapter object, which is reused
					// so both land in the same adapter.
					if (("ip_address".equals(fieldKey) || "mac_address".equals(fieldKey)) && isAsset) {
						JSONObject networkAdapter = (toReturn.has("network_adapters")) ? toReturn.getJSONArray("network_adapters").getJSONObject(0) : new JSONObject();
						networkAdapter.put(fieldKey, mainColumns.get(currentField.getString("display_name").toLowerCase()));
						toReturn.put("network_adapters", (new JSONArray()).put(networkAdapter));
					} else {
						toReturn.put(fieldKey, mainColumns.get(currentField.getString("display_name").toLowerCase()));
					}

				}

				validColumns.add(currentField.getString("display_name").toLowerCase());

			}
			else if (isAsset && "name".equals(fieldKey) && mainColumns.containsKey("name")) {
				// The asset name comes from the normalized "name" column, which addCi sets from
				// either name label.
				toReturn.put(fieldKey, mainColumns.get("name"));
			} else if (currentField.has("display_name") && currentField.getString("display_name").contains("Manufacturer") && !isAsset && !validColumns.contains(currentField.getString("display_name"))
					&& (!currentField.has("read_only") || !currentField.getBoolean("read_only"))) {
				// Manufacturer fields on the CI side take the localized manufacturer column, or
				// null when that column is absent.
				toReturn.put(fieldKey, mainColumns.get(SDPAPIUtil.getI18NString("sdp.inventory.detailWS.manufacturer").toLowerCase()));
				validColumns.add(SDPAPIUtil.getI18NString("sdp.inventory.detailWS.manufacturer").toLowerCase());
			} else if (currentField.has("display_name") && currentField.getString("display_name").equals("Asset Product") && isCiAdd) {
				// Asset Product on a CI add ensures the product exists under the matching asset
				// type before sending it as a lookup by name.
				String assetApiName = this.getEquivalentAssetAPIName(apiName);
				this.checkAndAddProduct((String) mainColumns.get(SDPAPIUtil.getI18NString("sdp.inventory.detailAsset.productName").toLowerCase()), assetApiName);
				toReturn.put(fieldKey, new JSONObject().put("name", mainColumns.get(SDPAPIUtil.getI18NString("sdp.inventory.detailAsset.productName").toLowerCase())));
				validColumns.add(SDPAPIUtil.getI18NString("sdp.inventory.detailAsset.productName").toLowerCase());
			}

		}

		// On CI adds, an "ip address" column left unmatched makes a new single-line IP Address
		// attribute, links it to this CI type and stores the value under the attribute's returned
		// key; if linking fails the column stays unaccepted.
		if (isCiAdd && mainColumns.containsKey("ip address") && (!validColumns.contains("ip address"))) {

			CIAttribute ipAddress = new CIAttribute();
			ipAddress.dataType = "Single-Line";
			ipAddress.attribute = "IP Address";

			JSONObject response = (new CITypeAttributeExecutor(ServiceDeskUtil.getInstance().getUserId())).addCITypeAttribute(ipAddress);
			if ("success".equals(response.getString("status"))) {

				JSONArray fieldsToAssociate = new JSONArray();
				String ipAddressFieldKey = response.getString("name");
				fieldsToAssociate.put((new JSONObject()).put("name", ipAddressFieldKey));
				APIRequest updateApi = SDPAPIUtil.invokeUpdateAPI("ci_type", SDModuleUtil.getEntityID(apiName), null, (new JSONObject()).put("fields", fieldsToAssociate),
						ServiceDeskUtil.getInstance().getUserId(), false, false, false, false, null,
						false, false);

				if (SDPAPIUtil.isAPICallSuccessfull(updateApi)) {
					logger.log(Level.INFO, "Ip Address field associated to " + apiName + " citype");
					toReturn.put(ipAddressFieldKey, mainColumns.get("ip address"));
					validColumns.add("ip address");
				} else {

					logger.log(Level.INFO, "Error occured while updating the fields to the section->" + updateApi.er.getResultJSON(EntityOperation.UPDATE).toString());
				}

			}
		}

	}

	/**
	 * Finds the asset API name for a CI entity through its parent list: the entry at index 1 is
	 * looked up as a CI type, and its asset apiName is returned, or null when it has no asset
	 * entity. Fewer than two parents throws.
	 */
	private String getEquivalentAssetAPIName(String apiName) throws Exception {

		String toReturn = null;

		Long moduleId = SDModuleUtil.getEntityID(apiName);
		List<SDModule> parentList = SDModuleUtil.getAllParentDetails(moduleId);
		String parentCiType = parentList.get(1).getDisplayValue();
		JSONObject entityDetails = getEntityDetails(parentCiType);
		if (entityDetails.has("asset")) {
			toReturn = entityDetails.getJSONObject("asset").getString("apiName");
		}

		return toReturn;

	}

	/**
	 * Validates the date, then converts it to epoch milliseconds as a string, using midnight of
	 * that day.
	 */
	public String convertDateToLong(String datevalues) throws Exception {

		CMDBUtil.getInstance().validateDateFormat(datevalues);

		try {

			String months[] = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };
			String date[] = datevalues.split("-");
			// The input is split on hyphens as year-month-day; the month number picks its
			// abbreviation, so month 3 uses index 2, "Mar", giving "day Mar year, 00:00:00".
			String datevalue = date[2] + " " + months[(Integer.parseInt(date[1]) - 1)] + " " + date[0] + ", 00:00:00"; // No I18N
			if (datevalue.equals("NULL")) {

				return "0";

			} else {
				if ((datevalue != null) && (!datevalue.equals(""))) {

					if (ServiceDeskUtil.getInstance().isMSPLicense()) {
						try {

							return String.valueOf(Long.valueOf(datevalue));
						} catch (NumberFormatException nf) {

							logger.log(Level.FINE, "Input Value {0} is not a long", datevalue); // No I18N

						}
					}

					DateFormat formatter;
					// Parsed in the JVM default locale and time zone, so the milliseconds depend
					// on the server zone.
					formatter = new SimpleDateFormat("dd MMM yyyy, HH:mm:ss"); // No I18N
					Date resultDate = formatter.parse(datevalue);

					return String.valueOf(resultDate.getTime());

				} else {
					return null;
				}
			}
		} catch (Exception e) {
			return e.getMessage();
		}

	}

	public static CIExecutor ciExecutor = null;

	/**
	 * Lazily creates one shared executor bound to the thread-local user at the first call; later
	 * callers reuse it with that first user's technician id and locale.
	 */
	public static CIExecutor getInstance() {
		if (ciExecutor == null) {
			ciExecutor = new CIExecutor(MDHThreadLocal.getUserId());
		}
		return ciExecutor;
	}

	/**
	 * Runs a select on the table with the given columns, and the criteria and joins when non-null.
	 */
	public DataObject getDataObject(Table table, ArrayList<Column> columns, Criteria criteria, ArrayList<Join> joins) throws Exception {

		SelectQuery selectQuery = new SelectQueryImpl(table);
		selectQuery.addSelectColumns(columns);
		if (criteria != null) {
			selectQuery.setCriteria(criteria);
		}
		if (joins != null) {
			for (Join join : joins) {
				selectQuery.addJoin(join);
			}
		}

		DataObject dataObject = null;
		dataObject = DataAccessUtil.getInstance().get(selectQuery);

		return dataObject;

	}

	/**
	 * With no document and "readAll", lists the first 50 CIs by name and site. With a document,
	 * reads CIs, and for paired types their assets too, matching the criteria and return columns.
	 * Other combinations return null.
	 */
	public String read(Document inputXML, String ciType) throws Exception {
		if (inputXML == null && ciType.equals("readAll")) {
			JSONObject inputData = new JSONObject();

			JSONObject listInfo = new JSONObject();
			listInfo.put("fields_required", new JSONArray().put("name").put("site"));
			listInfo.put("row_count", 50);
			inputData.put("list_info", listInfo);

			APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("cmdb", inputData, null, null, null, ServiceDeskUtil.getInstance().getUserId(), false, true, null, null, null, false);

			if (SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {

				return SDPAPIXMLUtil.getInstance().getDocumentAsString(this.getResultAsXMLDocument(null, apiRequest.er.getResultJSON(EntityOperation.GET), false, null, "readAll", null));

			} else {
				logger.log(Level.INFO, "Error occured while fetching ci" + apiRequest.er.getResultJSON(EntityOperation.GET).toString());
				throw new Exception(SDPAPIUtil.getI18NString("sdp.api.internalerror"));
			}
		}
		if (inputXML != null) {
			ciType = this.getCiType(inputXML);

			APIRequest assetMetainfo = null;
			APIRequest ciMetainfo = null;
			JSONObject criteriaId = null;
			JSONObject ciDetails = null;
			JSONObject assetDetails = null;
			JSONObject entityDetails = new JSONObject();
			// Defaults to the generic asset and CMDB entities; the asset side is added only when a
			// CI type was given.
			JSONObject assetEntityDetails = new JSONObject().put("apiName", "asset_asset").put("apiPluralName", "asset_assets");
			JSONObject cmdbEntityDetails = new JSONObject().put("apiName", "cmdb").put("apiPluralName", "cmdb");
			entityDetails.put("cmdb", cmdbEntityDetails);
			if (ciType != null) {
				entityDetails.put("asset", assetEntityDetails);
			}
			// A specific type replaces the defaults with its own entities; "All Assets" and "Base
			// Element" keep the generic pair, while no type keeps only the generic CMDB entity.
			if (!"All Assets".equals(ciType) && ciType != null && !"Base Element".equalsIgnoreCase(ciType)) {
				entityDetails = getEntityDetails(ciType);
				assetEntityDetails = (entityDetails != null && entityDetails.has("asset")) ? entityDetails.getJSONObject("asset") : null;
				cmdbEntityDetails = (entityDetails != null && entityDetails.has("cmdb")) ? entityDetails.getJSONObject("cmdb") : null;
			}

			// Asset reads reject sort columns and range, because the paired result is built from
			// two separate listings.
			if ("All Assets".equals(ciType) || (entityDetails.has("asset") && entityDetails.has("cmdb"))) {
				if ((!SDPAPIXMLUtil.getInstance().getSortColumnDetails(inputXML).isEmpty())) {
					logger.log(Level.INFO, "sort fields is not supported for assets");
					throw new SDPAPIException("sort fields is not supported for assets");
				}

				if ((!getReturnRangeDetails(inputXML).isEmpty())) {
					logger.log(Level.INFO, "Range  is not supported for assets");
					throw new SDPAPIException("Range is not supported for assets");

				}
				assetMetainfo = SDPAPIUtil.invokeConvenienceOperation(assetEntityDetails.getString("apiName"), null, assetEntityDetails.getString("apiPluralName") + "/metainfo", EntityOperation.GET,
						null, ServiceDeskUtil.getInstance().getUserId(), "metainfo", null, false, false, false, false, null, false);
				ciMetainfo = SDPAPIUtil.invokeConvenienceOperation(cmdbEntityDetails.getString("apiName"), null, cmdbEntityDetails.getString("apiPluralName") + "/metainfo", EntityOperation.GET,
						null, ServiceDeskUtil.getInstance().getUserId(), "metainfo", null, false, false, false, false, null, false);

				if (!SDPAPIUtil.isAPICallSuccessfull(assetMetainfo)) {
					logger.log(Level.INFO, "Error occured while fetching asset metainfo->" + assetMetainfo.er.getResultJSON(EntityOperation.GET).toString());
				}
				if (!SDPAPIUtil.isAPICallSuccessfull(ciMetainfo)) {
					logger.log(Level.INFO, "Error occured while fetching ci metainfo->" + ciMetainfo.er.getResultJSON(EntityOperation.GET).toString());
				}
				HashMap<String, JSONObject> assetFeildsMap = getFieldsMapping((JSONObject) assetMetainfo.result.er.getData(), true);
				HashMap<String, JSONObject> ciFeildsMap = getFieldsMapping((JSONObject) ciMetainfo.result.er.getData(), false);

				String criteriaType = getCriteriaType(assetFeildsMap.keySet(), ciFeildsMap.keySet(), inputXML);

				if ("both".equals(criteriaType)) {
					logger.log(Level.INFO, "criteria contains both asset and ci fields");
					throw new SDPAPIException("Criteria contains both asset and ci fields");
				} else if ("asset".equals(criteriaType)) {
					// Read mode also fetches the other side, so both the asset and the CI details
					// are available for the response.
					criteriaId = getCiDetailsForCriteria(inputXML, assetFeildsMap, ciFeildsMap, entityDetails, true, true);
				} else {
					criteriaId = getCiDetailsForCriteria(inputXML, assetFeildsMap, ciFeildsMap, entityDetails, false, true);
				}
				assetDetails = criteriaId.getJSONObject("assetDetails");
				assetDetails.put("metainfo", (JSONObject) assetMetainfo.result.er.getData());
				ciDetails = criteriaId.getJSONObject("ciDetails");
				ciDetails.put("metainfo", (JSONObject) ciMetainfo.result.er.getData());
				// Fails with 3000 only when both sides returned no rows.
				if (((JSONObject[]) assetDetails.get("apiResponse")).length == 0 && ((JSONObject[]) ciDetails.get("apiResponse")).length == 0) {
					logger.log(Level.INFO, "No rows matched to get");
					throw new SDPAPIException("No rows found for the specified criteria", 3000);
				} else {
					return SDPAPIXMLUtil.getInstance().getDocumentAsString(this.getResultAsXMLDocument(assetDetails, ciDetails, true, entityDetails, "read", null));
				}
			} else if (entityDetails.has("cmdb")) {

				ciMetainfo = SDPAPIUtil.invokeConvenienceOperation(cmdbEntityDetails.getString("apiName"), null, cmdbEntityDetails.getString("apiPluralName") + "/metainfo", EntityOperation.GET,
						null, ServiceDeskUtil.getInstance().getUserId(), "metainfo", null, true, true, false, false, null, false);
				if (SDPAPIUtil.isAPICallSuccessfull(ciMetainfo)) {
					HashMap<String, JSONObject> ciFeildsMap = getFieldsMapping((JSONObject) ciMetainfo.result.er.getData(), false);

					criteriaId = getCiDetailsForCriteria(inputXML, null, ciFeildsMap, entityDetails, false, true);
					ciDetails = criteriaId.getJSONObject("ciDetails");
					ciDetails.put("metainfo", (JSONObject) ciMetainfo.result.er.getData());
					// An empty CI result is rejected without an error code, unlike the paired
					// branch.
					if (((JSONObject[]) ciDetails.get("apiResponse")).length == 0) {
						logger.log(Level.INFO, "No rows matched to get");
						throw new SDPAPIException("No rows found for the specified criteria");
					}
				} else {
					logger.log(Level.INFO, "Error occured while fetching ci metainfo->" + ciMetainfo.er.getResultJSON(EntityOperation.GET).toString());
				}
				// If the metainfo call failed, ciDetails is still null when passed here.
				return SDPAPIXMLUtil.getInstance().getDocumentAsString(this.getResultAsXMLDocument(null, ciDetails, false, entityDetails, "read", null));

			}
		}
		// Reached when there is no document and the type is not "readAll", or when no branch above
		// returned.
		return null;
	}
}
