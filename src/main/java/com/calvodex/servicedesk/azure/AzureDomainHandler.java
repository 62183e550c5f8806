/*
 * Serves the get_access_token operation of the azure_domain entity and passes every other
 * operation to the default handler. It reads the domain row, its selected fields and its field map
 * into the response data. It then asks the Azure sync library for a token built from the decrypted
 * domain configuration, and a token failure is reported in the data rather than thrown.
 */
package com.calvodex.servicedesk.azure;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.zoho.mickey.azure.AzureADSyncUtil;

/**
 * The azure_domain entity. Its get_access_token operation gives the domain (name, graph endpoint, selected
 * fields and field map) with an access token from the domain's app registration, or status "failed" and the
 * reason in message.
 */
public class AzureDomainHandler extends DefaultEntityHandler
{
	private static final Logger LOGGER = Logger.getLogger(AzureDomainHandler.class.getName());

	public AzureDomainHandler(Entity entity)
	{
		super(entity);
	}

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception
	{
		if(!"get_access_token".equals(apiRequest.convenienceOperationName))
		{
			return super.handleOperation(apiRequest);
		}
		Long domainID = apiRequest.entityId;
		// An unknown domain id is answered with error 4001 on the id field.
		DataObject domainDO = DataAccess.get("AzureDomain", new Criteria(Column.getColumn("AzureDomain", "DOMAINID"), domainID, QueryConstants.EQUAL));
		if(domainDO.isEmpty() || !domainDO.containsTable("AzureDomain"))
		{
			throw new SDPAPIException(4001, "id");
		}
		Row domainRow = domainDO.getFirstRow("AzureDomain");
		HashMap<Long, String> fieldNames = AzureADSyncUtil.getInstance().getSupportedFieldList();
		JSONArray selectedFields = new JSONArray();
		for(Row row : rows("SDAzureSelectedField", domainID))
		{
			selectedFields.put(new JSONObject().put("azure_field_id", row.get("AZURE_FIELD_ID")));
		}
		JSONArray fieldMap = new JSONArray();
		for(Row row : rows("SDAzureFieldMap", domainID))
		{
			Long fieldID = (Long) row.get("AZURE_FIELD_ID");
			// The display name comes from the supported field list; an id missing there gets a
			// null name, which org.json's put leaves out of the object.
			fieldMap.put(new JSONObject().put("sd_field_name", row.get("SDFIELDNAME")).put("azure_field_id", new JSONObject().put("id", fieldID).put("name", fieldNames.get(fieldID))));
		}
		JSONObject domain = new JSONObject().put("id", domainID).put("name", domainRow.get("DOMAINNAME")).put("graph_endpoint", domainRow.get("GRAPH_ENDPOINT"))
			.put("azure_selected_field", selectedFields).put("azure_field_map", fieldMap);
		JSONObject data = new JSONObject().put("azure_domain", domain);
		try
		{
			// getDomainDetails gives the stored client secret decrypted
			JSONObject domainConfig = (JSONObject) new SDPAzureADSyncUtil().getDomainDetails(domainID).get("domainConfig");
			// Only the accessToken entry of the token result goes into the answer.
			data.put("access_token", AzureADSyncUtil.getInstance().getLatestAccessToken(domainConfig).get("accessToken"));
			data.put("status", "success");
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Azure:::Access token of domain " + domainID + " not got:::", e);
			// the login server's error body carries the OAuth error code; an unreachable server counts as a network error
			String error = e instanceof IOException ? new JSONObject().put("error", "NETWORK_ERROR").toString() : String.valueOf(e.getMessage());
			data.put("status", "failed");
			data.put("message", UserSyncUtil.getInstance().processDomainFailureErrorFromAzure(new JSONObject().put("errorMessage", error)));
		}
		// The response is built the same way for success and failure, with an empty message set.
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(apiRequest.convenienceOperationName, false);
		er.setData(data);
		er.addMessages(new EntityMessages());
		return new APIResult(er);
	}

	/**
	 * Reads the domain's rows of the table, and a table absent from the result gives an empty
	 * sequence. The Iterable wraps a single iterator, so it can be walked only once, as the for
	 * loops do.
	 */
	private static Iterable<Row> rows(String table, Long domainID) throws Exception
	{
		DataObject dobj = DataAccess.get(table, new Criteria(Column.getColumn(table, "DOMAINID"), domainID, QueryConstants.EQUAL));
		Iterator<Row> it = dobj.containsTable(table) ? dobj.getRows(table) : null;
		return () -> it == null ? java.util.Collections.emptyIterator() : it;
	}
}
