/*
 * Serves GET requests for entities referenced from an asset or computer record. Each request is
 * rebuilt as a path under asset_assets or asset_computers and forwarded through SDPAPIUtil.
 * Allowed-values calls go to the target entity mapped from the field, and keys in the reply are
 * renamed using ASSET_BC_REFER_ENTITY_FIELD, with mobile product-type results also gaining an
 * is_workstation flag. Other GETs are treated as listings of software_installation, with usage
 * renamed and the software's type and category lifted to the top level. Non-GET operations,
 * unmapped fields, and an entity ID on a list call all raise error 4007.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;
import com.calvodex.sdpod.v3api.utils.AssetModuleAPIUtil;
import com.calvodex.sdpod.v3api.utils.AssetModuleEntityUtil;
import com.calvodex.sdpod.v3api.utils.BCAssetConstant;
import com.calvodex.sdpod.v3api.utils.BCUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetReferEntityBCHandler  extends DefaultEntityHandler {
	protected static final Logger LOGGER = Logger.getLogger(AssetReferEntityBCHandler.class.getName());
	
	
	public AssetReferEntityBCHandler(Entity entity){
        super(entity);
    }
	
	@Override
    public void handleAPICall(APIRequest apiRequest) throws Exception {
		if(EntityOperation.GET.equals(apiRequest.operation)){
			Long entity_Id = null;
			// The convenience parameter carries the referenced record's ID; a non-numeric value
			// throws NumberFormatException here.
			if(apiRequest.convenienceOperationParam != null) {
				 entity_Id = Long.parseLong(apiRequest.convenienceOperationParam);
			}
			
			NavigationInfo nav = apiRequest.navigationInfo;
			String refer_entity = nav.getRefField().getName();
			
			//for allowed values entity name same as fieldname
			if(BCAssetConstant.ALLOWED_VALUES_OLD_VS_NEW_FIELD_MAPPING.containsKey(refer_entity)){
				refer_entity = BCAssetConstant.ALLOWED_VALUES_OLD_VS_NEW_FIELD_MAPPING.get(refer_entity);
			}
			
			// A parent entity named asset maps to asset_assets and any other parent to
			// asset_computers; for example, parent ID 5 with product_type gives the path
			// asset_assets/5/product_type.
			String parent_entity = "asset".equals(apiRequest.navigationInfo.getParentEntity().getName())? "asset_assets" : "asset_computers";
			if(nav.getParentId() != null) {
				parent_entity = parent_entity + "/" + nav.getParentId();
			}
			String path = parent_entity + "/"+refer_entity;
			
			if(BCAssetConstant.FIELD_TO_ENTITY_NAME_MAPPING.containsKey(refer_entity)) {
				String entity_name = BCAssetConstant.FIELD_TO_ENTITY_NAME_MAPPING.get(refer_entity);
				InputData inputData =  apiRequest.inputData;
				
				JSONObject listInfo = inputData.getListInfoJSON();
				if("product_type".equals(refer_entity)&& listInfo != null) {
					// The list info is copied into a new object before modifyListInfo changes it,
					// so the request's own list info is left untouched.
					listInfo = new JSONObject(listInfo.toMap());
					BCUtil.getInstance().modifyListInfo(listInfo, "product_type");
				}
				// The caller's ListInfo, or a new one, is reused to carry the paging values copied
				// back from the forwarded reply.
				ListInfo listInfoObj = apiRequest.inputData.getListInfo()==null?new ListInfo():apiRequest.inputData.getListInfo();
				if(entity_Id != null) {
					path = path+"/"+entity_Id ;
				}
				
				
				if("allowed_values".equals(apiRequest.convenienceOperationName)) {
					HashMap transObj = null;
					// Only under an MSP license is a transient map passed, asking for account
					// names to be appended to sites for web and mobile clients; otherwise transObj
					// stays null.
					if(ServiceDeskUtil.isMSPLicense()) {
						transObj = new HashMap<>();
						if (apiRequest.isFromMobileClient() || apiRequest.isFromWebClient()) {
							transObj.put("appendAccNameToSite", true);
						} else {
							transObj.put("appendAccNameToSite", false);
						}
					}
					
					APIRequest api = SDPAPIUtil.invokeConvenienceOperation(entity_name, null, path, EntityOperation.GET, new JSONObject().put("list_info", listInfo), apiRequest.userId,"allowed_values",apiRequest.convenienceOperationParam,false,false,false,false,transObj,false);
					String refer_field = nav.getRefField().getName();
					// Without an ID the reply is a list of allowed values, and its has_more_rows,
					// start_index, row_count, sort field and sort order are copied into the local
					// ListInfo.
					if(entity_Id == null) {
						if(api.result != null) {
							AllowedValues allowedValues = (AllowedValues) api.result.er;
							
							
							JSONObject resultJson = api.result.er.getResultJSON(EntityOperation.GET).optJSONObject("list_info");
							listInfoObj.setHasMoreRows(resultJson.optBoolean("has_more_rows"));
							listInfoObj.setStartIndex(resultJson.optInt("start_index"));
							listInfoObj.setRowCount(resultJson.optInt("row_count"));
							listInfoObj.setSortField(resultJson.optString("sort_field"));
							listInfoObj.setAscending("asc".equals(resultJson.optString("sort_order")));
							
							AllowedValues allowed = new AllowedValues(refer_field,listInfoObj);
							
							//Field mapping for response has to be done in sdpod
							HashMap<String,String> field_mapping = BCAssetConstant.ASSET_BC_REFER_ENTITY_FIELD.get(refer_entity);

							boolean isFromMobile = apiRequest.getTransientValue("fromMobileClient") != null && (Boolean)apiRequest.getTransientValue("fromMobileClient") ;
							if(field_mapping != null) {
								
								List<HashMap<String, Object>> data =  allowedValues.get();
								// Each mapped key is moved to its new name in place; for a mapping
								// a→b, the entry {"a":1} becomes {"b":1}, and keys not present in
								// the map are left alone.
								for(HashMap<String,Object> map : data) {
									for(String key : field_mapping.keySet()) {
										if(map.containsKey(key)) {
											map.put(field_mapping.get(key), map.get(key));
											map.remove(key);
										}
									}
									// For mobile product-type lists, is_workstation is true when
									// the type's API name is asset_computer or the type sits in
									// the computer hierarchy.
									if(isFromMobile && refer_entity.equals("product_type")){
										Long id = Long.parseLong(map.get("id").toString());
										map.put("is_workstation", AssetModuleAPIUtil.getInstance().getApiName(id).equals("asset_computer") || AssetModuleEntityUtil.getInstance().isComputerHierarchy(id));
									}
								}
								allowed.get().addAll(data);
							}else {
								allowed.get().addAll(allowedValues.get());
							}
							allowed.addMessages(allowedValues.getMessages());
							apiRequest.result = new APIResult(allowed) ;
						}else {
							EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(refer_field);
							er.addMessages(api.er.getMessages());
							apiRequest.result = new APIResult(er) ;
						}
					}else {
						// With an ID, the response key may be renamed through
						// ALLOWED_VALUES_ENTITY_GET_FIELD_MAPPING.
						if(BCAssetConstant.ALLOWED_VALUES_ENTITY_GET_FIELD_MAPPING.containsKey(refer_field)) {
							refer_field = BCAssetConstant.ALLOWED_VALUES_ENTITY_GET_FIELD_MAPPING.get(refer_field);
						}
						EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(refer_field);
						HashMap<String,String> field_mapping = BCAssetConstant.ASSET_BC_REFER_ENTITY_FIELD.get(refer_entity);
						// When the forwarded call returned no data, the response carries only the
						// messages.
						if(api.er.getData() != null) {
							if(field_mapping != null) {
								JSONObject data = (JSONObject) api.er.getData();
								BCUtil.getInstance().postProcessData(data, field_mapping);
								if(apiRequest.getTransientValue("fromMobileClient") != null && (Boolean)apiRequest.getTransientValue("fromMobileClient") && refer_entity.equals("product_type")){
									data.put("is_workstation", (Object) (AssetModuleAPIUtil.getInstance().getApiName(entity_Id).equals("asset_computer") || AssetModuleEntityUtil.getInstance().isComputerHierarchy(entity_Id)));
								}
								er.setData(data);
							}else {
								er.setData((JSONObject) api.er.getData());
							}
							
						}
						er.addMessages(api.er.getMessages());
						apiRequest.result = new APIResult(er) ;
					}
					
				}else {
					// List requests must not target a single record, so an entity ID here is
					// rejected.
					if(apiRequest.entityId != null) {
						
						throw new SDPAPIException(4007);
					}
					handleSoftwareGetList(apiRequest, path);
				}
			}else {
				throw new SDPAPIException(4007);
			}
		}else {
			throw new SDPAPIException(4007);
		}
    }

	@Override
	public RuleValidator getRuleValidatorInstance(Entity entityForRule, Field field, EntityBeanObject currentBean, String ruleContext) throws SDPAPIException {
		return null;
	}
	
	/**
	 * When no list info is sent, an empty one is used and adjusted by modifyListInfo for the
	 * referring field. BCAssetConstant.ASSET_SOFTWARE_BC_FIELDS_REQUIRED is added only when
	 * fields_required is absent or JSON null. When the forwarded list has no data, the response is
	 * an empty array with has_more_rows false and a row count of 0.
	 */
	private void handleSoftwareGetList(APIRequest apiRequest, String path) throws Exception {
		JSONObject listInfo = apiRequest.inputData.getListInfoJSON();
		if(listInfo==null) {
			// Besides the empty JSON, a fresh ListInfo is stored on the input data for the later
			// ListResponse.
			apiRequest.inputData.listInfoObj = new ListInfo();
			listInfo = new JSONObject();
		}
		BCUtil.getInstance().modifyListInfo(listInfo, apiRequest.navigationInfo.getRefField().getName());
		if(listInfo.isNull("fields_required")) {
			listInfo.put("fields_required", BCAssetConstant.ASSET_SOFTWARE_BC_FIELDS_REQUIRED);
		}
		APIRequest api = SDPAPIUtil.invokeListAPICall("software_installation", listInfo, path, apiRequest.userId,false,false);
		EntityOrRelationshipResponse er = null;
		Boolean hasMoreRows = false;
		int rowCount = 0;
		JSONArray res = new JSONArray();
		if(api.result.er.getData() != null) {
			hasMoreRows = api.result.er.getResultJSON(EntityOperation.GET).optJSONObject("list_info").optBoolean("has_more_rows") ;
			rowCount = api.result.er.getResultJSON(EntityOperation.GET).optJSONObject("list_info").optInt("row_count") ;
			JSONObject[] result = (JSONObject[]) api.result.er.getData();
			for(JSONObject data : result) {
				if(data.has("usage")) {
					data.put("software_usage", data.opt("usage"));
					data.remove("usage");
				}
				// The software's type and category are copied to the top level as software_type
				// and software_category, and the nested software object stays in place.
				if(!data.isNull("software")) {
					JSONObject Obj = data.optJSONObject("software");
					if(Obj.has("type")) {
						data.put("software_type", Obj.opt("type"));
					}
					if(Obj.has("category")) {
						data.put("software_category", Obj.opt("category"));
					}
				}
				
			}
			// The rows were modified in place, so the array is built only after the loop.
			res = new JSONArray(Arrays.asList(result));
		}
		// The response is keyed by the referring field's name and carries the first message from
		// the forwarded call.
		er = new ListResponse(apiRequest.navigationInfo.getRefField().getName(), res, apiRequest.inputData.getListInfo(), api.result.er.getMessages().get(0), rowCount, hasMoreRows);
		apiRequest.result = new APIResult(er) ;
	}
	
	
}
