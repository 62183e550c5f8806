/*
 * Serves API requests for portal entities, plus the related associate_portal_requester and media
 * entities, by overriding the AdminEntityHandler hooks. These hooks cover authorization,
 * list-query scoping, JSON shaping (owners, license details and default-portal flags added, hidden
 * fields stripped), validated creation, side effects of edits and cleanup after deletion.
 * Convenience operations reach handleOperation and cover cross-portal search, each user's default
 * portal, the organization landing-page configuration, the ordered portal list and portal
 * reordering. Shared state sits in the MDHSettings singleton and the per-thread MDHThreadLocal
 * context. Methods that switch the thread's current portal or set thread flags put them back in
 * finally blocks. Creation sets a shared in-process flag that getFilterCriteria also reads.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.dto.DTObject;
import com.calvodex.deluge.integration.CFIntegTaskConfigProvider;
import com.calvodex.mdh.MDHFactory;
import com.calvodex.mdh.MDHLicense;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.mdh.MDHUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DepartmentApiUtil;
import com.calvodex.sdpod.v3api.utils.SDResourceBundle;
import com.calvodex.servicedesk.lucene.util.LuceneIndexUtil;
import com.calvodex.servicedesk.setup.util.SecuritySettingsUtil;
import com.calvodex.servicedesk.utils.FeatureConfigurator;
import com.calvodex.servicedesk.utils.SDPersistenceBeanUtil;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance is bound to the Entity passed to the constructor, yet several methods test
 * this.entity or apiRequest.entity by name, so the same handler carries the rules for more than
 * one entity name.
 */
public class MDHApiHandler extends AdminEntityHandler
{
	/**
	 * Fully qualified class name that is loaded with Class.forName and instantiated whenever a
	 * search needs the bridge, so this class depends at compile time only on the
	 * AeSdpBridgeInterface type.
	 */
	private static final String AESDPBRIDGE = "com.adventnet.servicedesk.utils.AeSdpBridgeImpl";
	private static final String MEDIAAPI    = "media"; 
	
	private Logger logger;
	/**
	 * Compiled once per handler; validatePortalData uses it to reject custom-portal URLs whose
	 * scheme prefix is doubled.
	 */
	private Pattern pattern;

	public MDHApiHandler(Entity entity) 
	{
		super(entity);
		logger                  = Logger.getLogger(MDHApiHandler.class.getName());
		pattern                 = Pattern.compile("^(http(s)?://http(s)?://)");
	}

	/*
	 * Extends AdminEntityHandler converToJSONArray() to add owner, license and default portal details to the portal list and hide fields the user should not see
	 */
	@Override 
	protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception
	{
		String entityName = apiRequest.entity.getName();
		
		// Only the portal entity gets post-processing here; requesters who are not organization
		// admins are refused with 4002 before the base class builds any rows.
		if(apiRequest.entity.getName().equals("portal"))
		{
			Boolean isOrgAdmin = MDHSettings.getInstance().isOrganizationAdmin();
			
			if (!isOrgAdmin && "Requester".equals(ServiceDeskUtil.getInstance().getUserType()))
			{
				throw new SDPAPIException(4002); 
			}
			
			// The base class builds the array; each element is then changed in place, so the array
			// returned at the end is this same object.
			JSONArray portalDetails = super.converToJSONArray(apiRequest, query, listInfo);
			// The user's default portal is read once, outside the loop, and compared against every
			// row; when the user has none, every row gets is_default false.
			Long userDefaultPortal  = MDHSettings.getInstance().getUserDefaultHelpdesk();
			
			for(int i=0; i<portalDetails.length(); i++)
			{
				JSONObject portal = portalDetails.getJSONObject(i);
				Long helpdeskId   = portal.getLong("id");
				
				// A null convenience operation means the plain list. There, organization admins
				// get owners and rebuilt license details, while everyone else loses
				// license_details, type and status. Convenience operations such as get_all_portals
				// drop license_details and status but keep type.
				if(apiRequest.convenienceOperationName == null)
				{
					if(isOrgAdmin)
					{
						portal.put("owners"          ,   getPortalOwnerDetails(helpdeskId));				
						setLicenseDetails(portal, helpdeskId);
					}
					
					else
					{
						portal.remove("license_details");
						portal.remove("type");
						portal.remove("status");
					}
				}
				
				else
				{
					portal.remove("license_details"); 
					portal.remove("status");
				}
				
				// Requester-association fields are stripped from every row in every mode.
				portal.remove("is_alluser_as_requester");
				portal.remove("requester_conditions");
				
				if(apiRequest.convenienceOperationName == null)
				{
					// Long.equals compares values, so a default portal of 7 marks only the row
					// whose id is 7.
					if(helpdeskId.equals(userDefaultPortal))
					{
						portal.put("is_default", true);
					}
					
					else
					{
						portal.put("is_default", false);
					}
				}
				
				// is_open_in_new_tab is always removed, but url survives for convenience
				// operations, which is why get_all_portals can return the url field it asks for by
				// default.
				portal.remove("is_open_in_new_tab"); 
				if (apiRequest.convenienceOperationName == null)
				{
					portal.remove("url");
				}
			}
			
			
		
			return portalDetails;
		}
		
		// Listing associate_portal_requester is refused outright; any other entity name falls
		// through to the base conversion unchanged.
		if("associate_portal_requester".equals(entityName))
		{
			throw new SDPAPIException(4002);
		}
			
		else
		{
			return super.converToJSONArray(apiRequest, query, listInfo); 
		}
	}
	
	
	
	/*
	 * Extends AdminEntityHandler applyScopingRulesForSelectQuery() to exclude custom portals from MDH portal list
	 */
	@Override 
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception 
	{
		// For the plain portal list, custom-type portals are filtered out through a left join on
		// the type definition. get_all_portals instead keeps every type and only adds ordering.
		if("portal".equals(apiRequest.entity.getName()))
		{
			if(apiRequest.convenienceOperationName == null)
			{
				//Excludes the portals of custom type
				query.addSelectColumn(Column.getColumn("HelpDeskTypeDefinition", "ID"));
				query.addSelectColumn(Column.getColumn("HelpDeskTypeDefinition", "NAME"));
				query.addSelectColumn(Column.getColumn("HelpDeskTypeDefinition", "SHORT_NAME"));
				query.addSelectColumn(Column.getColumn("HelpDeskTypeDefinition", "INTERNAL_NAME"));
			
				// Links HelpDeskDetails.TYPEID to HelpDeskTypeDefinition.ID so the criterion below
				// can test each portal's type INTERNAL_NAME.
				query.addJoin(new Join("HelpDeskDetails", "HelpDeskTypeDefinition", new String[] { "TYPEID" }, new String[] { "ID" }, Join.LEFT_JOIN));
			
				query.setCriteria(new Criteria(Column.getColumn("HelpDeskTypeDefinition", "INTERNAL_NAME"), "Custom", QueryConstants.NOT_EQUAL));
			}
			
			else if("get_all_portals".equals(apiRequest.convenienceOperationName))
			{
				// Ascending REORDERED_INDEX returns portals in the organization order that
				// updateOrganizationReorderPortal writes, starting from index 1.
				query.addSortColumn(new SortColumn(Column.getColumn("HelpDeskDetails", "REORDERED_INDEX"), true));
			}
		}
		
		// Base scoping runs for every entity after the portal-specific joins and sorting have been
		// added.
		super.applyScopingRulesForSelectQuery(query, apiRequest);
	}
	
	/*
	 * Used to check whether the incoming request is authorized to handle this Entity
	 */
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject beanObj, APIRequest apiRequest) throws Exception
	{
		// This checks the handler's own entity rather than the request entity, and it throws
		// instead of returning false, so non-owners get a 4002 error and not a plain denial.
		if("associate_portal_requester".equals(this.entity.getName()) && !MDHSettings.getInstance().isPortalOwner())
		{
			throw new SDPAPIException("sdp.common.noprivilege", 4002);
		}
		
		// For media under a parent portal, the parent id is the helpdesk being accessed. GET is
		// open to that portal's users and to organization admins; every other operation needs
		// ownership of that portal, or an organization admin acting on a portal whose status is
		// "New".
		if ("media".equals(apiRequest.entity.getName()) && apiRequest.navigationInfo.getParentId() != null)
		{
			 EntityOperation entityOperation = apiRequest.operation;
			 boolean orgAdmin=MDHSettings.getInstance().isOrganizationAdmin();
			 if(entityOperation == EntityOperation.GET && (MDHUsers.getInstance().isPortalUser(ServiceDeskUtil.getInstance().getUserId()) || orgAdmin))
			 {
				 return super.isAuthorized(info, definedRoles, beanObj, apiRequest);
			 }
			 
			boolean portalOwner = MDHSettings.getInstance().isPortalOwnerForHelpdesk(apiRequest.navigationInfo.getParentId(), ServiceDeskUtil.getInstance().getUserId());
			
			if (!portalOwner && !(orgAdmin && "New".equals(MDHSettings.getInstance().getHelpdeskStatus(apiRequest.navigationInfo.getParentId()))))
			{
				throw new SDPAPIException(4002);
			}
			
			// The organization-admin flag set here stays on the thread for the rest of the media
			// request; mediaPostDBOperation clears it, and getHistoryScopeCriteria skips its
			// portal-owner scoping while it is set.
			MDHThreadLocal.enableOrgAdminOperation();
		}
		
		
		// Adds, updates and deletes that name a custom portal are allowed only for organization
		// admins; anyone else gets false, before the base checks run.
		if("portal".equals(this.entity.getName()) && (apiRequest.operation == EntityOperation.ADD || apiRequest.operation == EntityOperation.UPDATE || apiRequest.operation == EntityOperation.DELETE) && beanObj !=null && beanObj.has("id") )
		{
			if(MDHSettings.getInstance().isCustomHelpdesk(beanObj.getLong("id")) && !MDHSettings.getInstance().isOrganizationAdmin())
			{
				return false;
			}
		}
		
		return super.isAuthorized(info, definedRoles, beanObj, apiRequest);
	}
	
	/*
	 * Extends AdminEntityHandler getEntity() and throws exception if the user is not authorized to view the portal.
	 */
	@Override
	public APIResult getEntity(Long id, APIRequest apiRequest) 
	{
		APIResult result = null;
		try 
		{
			// The owner check uses the thread-local user id; a non-owner who is not an
			// organization admin is stopped before the base lookup runs.
			if(!MDHSettings.getInstance().isPortalOwnerForHelpdesk(id, MDHThreadLocal.getUserId()) && !MDHSettings.getInstance().isOrganizationAdmin())
			{
				throw new SDPAPIException(4002);
			}
			result = super.getEntity(id, apiRequest);
		}
		
		catch (Exception exp) 
		{
			// Every failure here, including the 4002 thrown above and errors from the base lookup,
			// becomes a failure message tied to this id instead of propagating, and the result
			// wraps the request's response object.
			EntityMessages messages = new EntityMessages(id);
			messages.addFailure(exp);
			apiRequest.er.addMessages(messages);
			result = new APIResult(apiRequest.er);
		}
		
		return result;
	}
	
	/*
	 * Extends AdminEntityHandler add() to validate the input and create a service desk or custom portal
	 */
	@Override
	public void add(APIRequest apiRequest) 
	{
		// Failures are gathered here and attached to the response only at the end, after
		// integration metadata has been reloaded.
		EntityMessages messages = new EntityMessages();
		// Records whether this call raised the shared creation flag. Suppose a second request is
		// rejected at the in-process check: it throws before the flag is set, so its finally block
		// leaves the first request's flag alone.
		boolean isHelpdeskCreationByCurrentUser = false;
		try 
		{
			if(MDHSettings.getInstance().isAssetBuild())
			{
				throw new SDPAPIException("mdh.unsupported.operation", 11002);
			}
			
			if(MDHSettings.getInstance().isAnyHelpdeskCreationInProcess())
			{
				throw new SDPAPIException("mdh.instance.create.process.exist", 11030);
			}
			
			isHelpdeskCreationByCurrentUser = true;
			MDHSettings.getInstance().setHelpdeskCreationInProcess(true);
			
			// A per-thread marker for the duration of creation; the finally block removes it
			// whether creation succeeds or fails.
			MDHThreadLocal.setAdditionalInfo("Helpdesk_Creation_In_Progress", true);
			JSONObject input_data = apiRequest.inputData.getInputJSON();
			JSONObject portalObj  = input_data.getJSONObject("portal");
			// validatePortalData never throws. It returns a status of 200 or an error code, and it
			// rewrites portalObj in place: the type id is resolved, the owner id filled in and
			// alias_url trimmed. An error status is raised only further down, after the
			// instance-limit checks, so a limit error can be reported in its place.
			DTObject dto          = this.validatePortalData(portalObj);
			// Reads the type id that validation may have resolved from internal_name. A short name
			// of "custom" selects the custom-portal path and its separate instance limit.
			boolean isCustomPortalCreation = "custom".equals(MDHSettings.getInstance().getPortalShortName((portalObj.getJSONObject("type")).getLong("id")));
			if(isCustomPortalCreation == false && MDHSettings.getInstance().canCreateNewInstance() == false)
			{
				throw new SDPAPIException("mdh.instance.limit.exceed", MDHSettings.getInstance().getMaxHelpDeskCount(), 11031, (String) null);
			}
			
			if(isCustomPortalCreation && (MDHSettings.getInstance().canCreateNewCustomInstance() == false))
			{
				String i18nMsg="esm.custom.instance.limit.exceed";
				// The custom limit message carries MAX_CUSTOM_HELPDESK_COUNT from the ESM
				// configuration category as its parameter.
				throw new SDPAPIException(i18nMsg ,GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_CUSTOM_HELPDESK_COUNT","ESM"),11031, (String) null);
			}
			
			// Drops any top-level status key from the request body; the nested portal object is
			// not touched here.
			if(input_data.has("status"))
			{
				input_data.remove("status");
			}
			
			// Both factory calls receive the same nested portal object, already normalized by
			// validation; the custom branch holds it in portalObj and the other reads it again
			// from input_data.
			if(apiRequest.entity.getName().equals("portal") && dto.statusCode == 200)
			{
				if(isCustomPortalCreation)
				{
					dto = new MDHFactory().addNewCustomHelpdesk(portalObj);
				}
				else
				{
					dto = new MDHFactory().addNewHelpDesk(input_data.getJSONObject(apiRequest.entity.getName()));
				}
			}
			
			// Both validation errors and factory errors surface here. When no text message was
			// set, the i18n key is resolved instead, and the factory's status code becomes the
			// exception's error code.
			if(dto.statusCode != 200)
			{
				String msg = dto.message;
				
				if(msg == null)
				{
					msg = SDResourceBundle.getI18nMsg(dto.i18nKey);
				}
				
				throw new SDPAPIException(msg, dto.statusCode);
			}
			
			JSONObject responseJson = null; 

			// The new portal's id is read back from the input's portal object, so the factory must
			// have written it there; without an id, getLong throws and the request is reported as
			// a failure.
			DataObject entityDO = this.getEntityDO(input_data.getJSONObject("portal").getLong("id"));
			responseJson        = this.convertToJSON(apiRequest, entityDO);
			
			// convertToJSON has already shaped the portal by type; fields the entity marks
			// internal are then removed from the response.
			for(Field entityField : apiRequest.entity.getFields()) 
			{
				if(entityField.isInternal()) 
				{
					responseJson.remove(entityField.getName());
				}
			}

			
			if(isCustomPortalCreation)
			{
				responseJson.remove("license_details"); 
				responseJson.remove("alias_url");
				responseJson.remove("owners");
			}
			else
			{
				responseJson.remove("url");
				responseJson.remove("is_open_in_new_tab");
			}

			apiRequest.er.setData(responseJson);

			ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<>();
			// The audit entry records the portal name going from empty to the created name; the
			// custom wording is chosen from the response's type internal_name, compared
			// case-insensitively.
			fieldDiffArrayList.add(new FieldDiff("name", "", responseJson.getString("name"))); 
			HashMap<String,Object>paramMap=new HashMap<>();
			paramMap.put("module", "portal");
			paramMap.put("entityId",input_data.getJSONObject("portal").getLong("id"));
			paramMap.put("operation", "add");
			if(responseJson.has("type") && responseJson.getJSONObject("type").has("internal_name") && responseJson.getJSONObject("type").getString("internal_name").equalsIgnoreCase("Custom"))
			{
				paramMap.put("name","The  Custom portal '"+responseJson.getString("name")+"' has been successfully created.");
			}
			else
			{
				paramMap.put("name","The portal '"+responseJson.getString("name")+"' has been successfully created.");
			}
			paramMap.put("isCommonData",true);
			paramMap.put("isHelpDeskCreationInProcess",true);
			AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList,null,paramMap);
			if(isCustomPortalCreation)
			{
				
				MDHSettings.getInstance().populateCommonMessageInSystemLog("ESM","custom instance","New custom instance named "+responseJson.getString("name")+" is created","custom instance creation","Add",MDHThreadLocal.getUserId());
			}
			else
			{
				MDHSettings.getInstance().populateCommonMessageInSystemLog("ESM","servicedesk instance","New service desk instance named "+responseJson.getString("name")+" is created","service desk instance creation","Add",MDHThreadLocal.getUserId());	
			}
			
			// A copy of the input's portal object is parsed from its string form. Only a non-null
			// alias_url leads to saving it, registering the portal for the restart banner and
			// adding a success message.
			if(input_data.has("portal") && new JSONObject(input_data.get("portal").toString()).has("alias_url")) {
				JSONObject inputJSON = new JSONObject(apiRequest.inputData.getInputJSON().get("portal").toString());
				if(inputJSON.get("alias_url") != JSONObject.NULL ) {
				    MDHSettings.getInstance().saveInstanceAliasURL(apiRequest.operation, inputJSON);
					// The banner call must come before addSuccessMessage, because the message
					// lists names read back from the property this call has just written.
					showRestartBanner(inputJSON);
					addSuccessMessage(apiRequest,false);
				}
			}
		} 
		
		catch(Exception e) 
		{
			int errorCode = (e instanceof SDPAPIException) ? ((SDPAPIException)e).getErrorCode() : 0; //only SDPAPIException carries an error code
			
			// Code 11007 is what validation returns for an owner without a login name; add
			// re-raises it through the status-code exception, so it is logged at INFO without a
			// stack trace.
			if(errorCode == 11007)  
         	{
        	  logger.log(Level.INFO,"Some users do not have login access.");
         	}
         	
         	else 
         	{
         		e.printStackTrace();
         	}
			messages.addFailure(e);
		}
		
		finally
		{
			// Runs on every path: the thread marker is always removed, but the shared flag is
			// cleared only when this call was the one that set it.
			MDHThreadLocal.removeAdditionalInfo("Helpdesk_Creation_In_Progress");

			if(isHelpdeskCreationByCurrentUser)
			{
				MDHSettings.getInstance().setHelpdeskCreationInProcess(false);
			}
		}
		
		try{
			// Integration function metadata is reloaded after every add attempt, successful or
			// not; a reload failure is only logged and does not change the response.
			CFIntegTaskConfigProvider.loadIntegrationFunctionMeta(true);
		}
		catch (Exception ex) 
		{
			logger.log(Level.SEVERE, "Exception while loading entities for Custom Function Integration Functions", ex);
		}
		
		apiRequest.er.addMessages(messages);
	}
	
	/*
	 * Extends AdminEntityHandler getList() to throw exception if the API request operation is not allowed
	 */
	@Override
	public ListResponse getList(ListInfo arg0, APIRequest arg1) throws Exception 
	{
		// This check also covers get_all_portals, because handleOperation lists portals through
		// this override.
		if(MDHSettings.getInstance().isAssetBuild())
		{
			throw new SDPAPIException("mdh.unsupported.operation", 11002);
		}
		
		return super.getList(arg0, arg1);
	}

	/*
	 * Extends convertToJSON() to set the license details of portals and resolve the values of requester conditions
	 */
	@Override
	protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception
	{
		// The base class builds the bean first. Custom portals lose license, alias and owner
		// fields. Other portals have license_details rebuilt by setLicenseDetails, and the
		// custom-only url and tab fields removed.
		EntityBeanObject responseBean = super.convertToJSON(apiRequest,dobj);
		
		if(apiRequest.entity.getName().equals("portal"))
		{
			Long helpdeskID = responseBean.getId();
			if(MDHSettings.getInstance().isCustomHelpdesk(helpdeskID))
			{
				responseBean.remove("license_details");
				responseBean.remove("alias_url");
				responseBean.remove("owners");
			}
			else
			{
				setLicenseDetails(responseBean, helpdeskID);
				responseBean.remove("url");
				responseBean.remove("is_open_in_new_tab");
			}
		}
		else if(apiRequest.entity.getName().equals("associate_portal_requester"))
		{
			String value=null;
			// An empty requester_conditions array is removed, so the block below runs only when at
			// least one condition exists.
			if(responseBean.optJSONArray("requester_conditions") != null && responseBean.optJSONArray("requester_conditions").length()==0){
			responseBean.remove("requester_conditions");
			}
			if(responseBean.optJSONArray("requester_conditions") !=null )
			{
				JSONArray requesterConditions = responseBean.getJSONArray("requester_conditions");
				JSONObject criteriaJson = null;
				// Each condition's values array is rebuilt from rows whose CRITERIAID matches the
				// condition id. A condition whose field is not Site, Department or User still gets
				// an empty values array.
				for(int i=0;i<requesterConditions.length();i++)
				{
					JSONArray valuesArray = new JSONArray();
					criteriaJson = requesterConditions.getJSONObject(i);
					Long criteriaId = criteriaJson.getLong("id");
					Iterator it =null;
					JSONObject valueObj =null;
					if(criteriaJson.getString("field").equals("Site"))
					{
					 it = dobj.getRows("UserCriteriaSiteValues",new Criteria(Column.getColumn("UserCriteriaSiteValues", "CRITERIAID"),criteriaId,QueryConstants.EQUAL,false));
						while(it.hasNext()){
							valueObj = new JSONObject();
							 Long siteId= (Long) ((Row)it.next()).get("VALUEID");
							 // A Site row with a null VALUEID is reported as id -1, with the
							 // localized no-site label as its name.
							 if(siteId == null) 
							 {
								 siteId = -1l;
								 value =  SDResourceBundle.getI18nMsg("common.site.nosite");
								}else{
									 value = ServiceDeskUtil.getInstance().getSiteName(siteId);
								}
							
							 valueObj.put("id", siteId);
							 valueObj.put("name", value);
							 valuesArray.put(valueObj);
							}
				}
					else if(criteriaJson.getString("field").equals("Department"))
					{
						 // Department values carry the department's name and a deleted flag, so
						 // inactive departments can still be shown.
						 it = dobj.getRows("UserCriteriaDepartmentValues",new Criteria(Column.getColumn("UserCriteriaDepartmentValues", "CRITERIAID"),criteriaId,QueryConstants.EQUAL,false));
							while(it.hasNext()){
								valueObj = new JSONObject();
								 Long deptId= (Long) ((Row)it.next()).get("VALUEID");
								value =  DepartmentApiUtil.getInstance().getDepartmentSiteName(deptId);
								valueObj.put("id", deptId);
								valueObj.put("name", value);
								Boolean is_deleted = DepartmentApiUtil.getInstance().isInActiveDepartment(deptId);
								valueObj.put("deleted",is_deleted);
								valuesArray.put(valueObj);
								}	
						}
					else if("User".equals(criteriaJson.getString("field")))
					{
						// User conditions query PortalUserAssociation directly from the database,
						// because the table list that getEntityDO loads does not include that
						// table.
						SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("PortalUserAssociation"));
						sqImpl.addSelectColumn(Column.getColumn("PortalUserAssociation", "ID"));
						sqImpl.addSelectColumn(Column.getColumn("PortalUserAssociation", "USERID"));
						sqImpl.setCriteria(new Criteria(Column.getColumn("PortalUserAssociation", "CRITERIAID"),criteriaId,QueryConstants.EQUAL,false));

						DataObject dobject = DataAccessUtil.getInstance().get(sqImpl);
						if(dobject != null && dobject.containsTable("PortalUserAssociation")) 
						{
							it = dobject.getRows("PortalUserAssociation");
							while(it.hasNext()){
							
							Long userID = (Long)((Row)it.next()).get("USERID");						
							// Each associated user is reported in the partial reference form of
							// the orguser entity instead of as a raw id.
							JSONObject jObj  =  SDPAPIUtil.getRefEntityPartialData(Entity.getByName("orguser"), userID);  							
							valuesArray.put(jObj);
						}												
					}
									
				}
					// Replaces whatever values the base conversion produced for this condition
					// with the resolved id and name pairs.
					criteriaJson.put("values", valuesArray);
			}	
			}
		}
		return responseBean;
	}
	
	/*
	 * Get DataObject for the entity using Id from the cached helpdesk details
	 */
	@Override
	public DataObject getEntityDO(Long id) throws Exception
	{
		 // Both branches filter a cached DataObject down to the rows tied to the HelpDeskDetails
		 // row with this ID. Custom portals use the custom cache with three tables; other portals
		 // use the main cache with nine.
		 if(MDHSettings.getInstance().isCustomHelpdesk(id))
		{
			DataObject dObjet =  MDHSettings.getInstance().getCustomHelpDeskDetailsDOCache();
			
			List<String> tablenames = new ArrayList<>();
			tablenames.add("HelpDeskDetails");
			tablenames.add("HelpDeskLogo");
			tablenames.add("CustomHelpDeskDetails");

			Row rowObj=new Row("HelpDeskDetails");
			rowObj.set("ID", id);

			return dObjet.getDataObject(tablenames,rowObj);
		}
		else
		{
			List<String> tablenames = new ArrayList<>();
			tablenames.add("HelpDeskDetails");
			tablenames.add("HelpDeskOwners");
			tablenames.add("DynamicUserCriteria");
			tablenames.add("UserCriteriaFields");
			tablenames.add("UserCriteriaType");
			tablenames.add("UserCriteriaSiteValues");
			tablenames.add("UserCriteriaDepartmentValues");
			tablenames.add("HelpDeskLogo");
			tablenames.add("HelpDeskAdditionalInfo");
			
			Row row = new Row("HelpDeskDetails");
			row.set("ID", id);
			
			// When the main cache is null, null is returned to the caller unchanged.
			DataObject dObject = MDHSettings.getInstance().getHelpDeskDetailsDOCache();
			if(dObject!=null)
			{
				dObject=dObject.getDataObject(tablenames, row);		
				// Requester conditions are sorted by ascending ID so that they come out in a
				// stable order.
				if(dObject.containsTable("DynamicUserCriteria"))
				{
					dObject.sortRows("DynamicUserCriteria", new SortColumn[]{ new SortColumn(Column.getColumn("DynamicUserCriteria", "ID"), true)});
				}
			}
			return dObject;
		}
	}
	
	/*
	 * Performing necessary validations before the creation of the helpdesk portal
	 */
	protected DTObject validatePortalData(JSONObject portal)
	{
		// Validation order is type, then short name, then name, then owner, license, alias URL and
		// finally custom URL and tab, and the first failure wins. Every exception is caught and
		// turned into the returned status and message.
		DTObject dto = new DTObject();
		
		try
		{
			boolean isCustomPortalCreation=Boolean.FALSE;
			
			JSONObject portal_type = portal.getJSONObject("type");
			
			// The type may be given by id or by internal_name. A name is matched exactly against
			// the known type names and the first match wins. An unmatched name leaves typeId null,
			// which then fails the containsKey test with 11004.
			if(portal_type.has("id") || portal_type.has("internal_name")) 
			{
				try
				{
					Map<Long,String> portalTypes = MDHSettings.getInstance().getPortalTypeDetails();
					Long typeId = null;
					
					if (!portal_type.has("id")) 
					{
						String portalTypeName   = portal_type.optString("internal_name");
						if(portalTypeName.isEmpty())
						{
							throw new SDPAPIException("mdh.instance.field.empty", "type details", 11003, "type");
						}
						for(Long portalTypeId: portalTypes.keySet())
						{
							if(portalTypes.get(portalTypeId).equals(portalTypeName)) 
							{
								typeId = portalTypeId;
								break;
							}
						}
					}
					else
					{
						typeId = portal_type.getLong("id");
					}
					// Custom portals cannot be created under an SCP license unless the
					// organize-instances feature flag is on.
					isCustomPortalCreation = "custom".equals(MDHSettings.getInstance().getPortalShortName(typeId));
					if(ServiceDeskUtil.isSCPLicense() && isCustomPortalCreation && !FeatureConfigurator.IS_ORGANIZE_INSTANCES_ENABLED)
					{
						throw new SDPAPIException("mdh.unsupported.operation", 4004);
					}
					// Writes the resolved id back into the request, so add and the custom checks
					// further down read the type by id even when only a name was sent.
					if (portalTypes.containsKey(typeId)) 
					{
						portal.getJSONObject("type").put("id", typeId);
					}
					
					else 
					{
						throw new SDPAPIException("mdh.instance.field.unknown", "type details", 11004, "type");
					}
				}
				
				catch(NumberFormatException nfe)
				{
					// A number-format failure while resolving the type is reported as an unknown
					// type with the same code as an unmatched id.
					nfe.printStackTrace();
					throw new SDPAPIException("mdh.instance.field.unknown", "type details", 11004, "type");
				}
			}
			
			else 
			{
				throw new SDPAPIException("mdh.instance.field.empty", "type details", 11003, "type");
			}
			
			// For non-custom portals the trimmed short name must be 2 to 5 characters, an
			// uppercase letter followed by uppercase letters or digits, and unused. "IT" passes,
			// "I" is too short, "it1" fails the pattern and "HR2024" is too long.
			String portalShortName = portal.optString("short_name").trim();
			if(isCustomPortalCreation==false)
			{
				if((portalShortName == null || portalShortName.isEmpty() || "null".equals(portalShortName) || "".equals(portalShortName)))
				{
					String i18nMsg="esm.custom.instance.shortname.empty.error.msg";
					throw new SDPAPIException(i18nMsg, 4001);
				}
				else if(!(portalShortName.matches("^[A-Z][A-Z0-9]*$")) || portalShortName.length() <2 || portalShortName.length() >5)
				{
					String i18nMsg="esm.custom.instance.shortname.invalid.error.msg";
					throw new SDPAPIException(i18nMsg ,4001);
				}
				else if(MDHSettings.getInstance().isHelpdeskShortNameAlreadyExists(portalShortName))
				{
					String i18nMsg="esm.custom.instance.shortname.duplicate.error.msg";
					throw new SDPAPIException(i18nMsg ,4001);
				}
			}
			
			// The trimmed name must not be empty or the literal "null" and must not duplicate an
			// existing portal name. Custom and non-custom portals report these errors with
			// different keys and codes.
			String portalName = portal.optString("name").trim();

			if  (portalName.isEmpty() || "null".equals(portalName)) 
			{
				if(isCustomPortalCreation)
				{
					String i18nMsg="esm.custom.instance.name.empty.error.msg";
					throw new SDPAPIException(i18nMsg, 4001);
				}
				else
				{
					throw new SDPAPIException("mdh.instance.field.empty", "name", 11001, "name");
				}
			}
			
			else if(MDHSettings.getInstance().isHelpdeskNameAlreadyExists(portalName)) 
			{
				if(isCustomPortalCreation)
				{
					String i18nMsg="esm.custom.instance.name.duplicate.error.msg";
					throw new SDPAPIException(i18nMsg, 4001);
				}
				else
				{
					throw new SDPAPIException("mdh.instance.field.duplicate", "name", 11001, "name");
				}
			}
		
			if (isCustomPortalCreation==false)
			{
				// Only the first entry of owners is checked. An id takes precedence over a name,
				// and a name is resolved to a user id. A missing owners array throws a JSON
				// exception, which ends in the generic 11050 status.
				JSONObject owned_by = portal.getJSONArray("owners").getJSONObject(0);
				
				if(owned_by.has("id") || owned_by.has("name"))
				{
					try
					{
						Long ownedBy = null;
						
						if(owned_by.has("id")) 
						{
							ownedBy = owned_by.optLong("id");
						}
						
						else if(owned_by.has("name") && !owned_by.has("id")) 
						{
							ownedBy = ServiceDeskUtil.getInstance().getUserID(owned_by.optString("name"));
						}
						
						// An owner with no login name is rejected with 11007, and the owner's user
						// name is the message parameter.
						if(ownedBy != null && ServiceDeskUtil.getInstance().getLoginNameFor(ownedBy) == null) 
						{
							throw new SDPAPIException("mdh.instance.owners.no.login", ServiceDeskUtil.getInstance().getUserName(ownedBy), 11007, "owners");
						}
						
						portal.getJSONArray("owners").getJSONObject(0).put("id",ownedBy);
					}
					
					catch(NumberFormatException nfe)
					{
						nfe.printStackTrace();
						throw new SDPAPIException("mdh.instance.unknown.owner", 11008);
					}
				}
				
				else 
				{
					throw new SDPAPIException("mdh.instance.field.empty", "owner's details", 11005, "owners");
				}
			}
			// License details are optional. When present, they are refused on demo builds, and the
			// name must be a key of the first available-license entry; if no available-license
			// array comes back, that check is skipped.
			JSONObject allocateLicense = portal.optJSONObject("license_details");
		  	  if(null!=allocateLicense)   // license details may be absent
		     {
			if(SDDataManager.getInstance().isDemoBuild())
			{
				logger.log(Level.SEVERE,"this feature is not available for demo setup");//check for demo setup 
				throw new SDPAPIException("sdp.demo.errormsg", 4001);
			}
			
			String licenseName = allocateLicense.optString("name");
			
			JSONArray availableLicense = ServiceDeskUtil.getInstance().getAvailableLicense().optJSONArray("license_details");
			if(availableLicense !=null && (licenseName.isEmpty() || availableLicense.getJSONObject(0).optJSONObject(licenseName) == null))
			{
				throw new SDPAPIException("mdh.instance.license.invalid", 11222);
			}
		} 
					
			String aliasURL = null;
			
			// "ALIAS_URL".toLowerCase() is simply "alias_url". A blank alias is written back as
			// JSON null and skips the checks; a non-blank alias is written back trimmed.
			if(portal.has("ALIAS_URL".toLowerCase()) && portal.get("ALIAS_URL".toLowerCase()) != JSONObject.NULL)
			{
				aliasURL = portal.optString("ALIAS_URL".toLowerCase()).trim();
				
				if(aliasURL.isEmpty())
				{
					aliasURL = null;
					portal.put("alias_url", JSONObject.NULL);
				}
				else
				{
					portal.put("alias_url", aliasURL);
				}
			}
			
			// aliasURLUniqueCheck returns true when the alias is already used by some portal, so
			// true here means a duplicate.
			if(aliasURL != null)
			{
				if(aliasURLUniqueCheck(aliasURL)) 
				{
					Object[]params = new Object[1];
					params[0] =aliasURL;
					throw(new SDPAPIException("mdh.instance.aliasurl.duplicate.key",aliasURL,11090, "alias_url"));
				}
				MDHSettings.getInstance().validateInstanceAliasURL(aliasURL);
			}
			
			// Custom portals need an MDH setup, a type that still resolves to "custom", a
			// non-empty URL without a doubled scheme prefix, and a name and URL not already in the
			// custom-portal cache. is_open_in_new_tab must be present, but its value is not
			// checked.
			if(isCustomPortalCreation)
			{
				if(MDHSettings.getInstance().isMDHSetup() == false)
				{
					throw new SDPAPIException("mdh.unsupported.operation", 11002);
				}
				
				Long typeID = portal.getJSONObject("type").getLong("id");
				if("custom".equals(MDHSettings.getInstance().getPortalShortName(typeID)) == false)
				{
					throw new SDPAPIException(4001,"type");
				}
				if(portal.has("url"))
				{
					String url = portal.optString("url");
					if("".equals(url) || url == JSONObject.NULL)
					{
						 String i18nMsg="esm.custom.instance.url.empty.error.msg";
						 throw new SDPAPIException(i18nMsg, 4001);
					}
					if(pattern.matcher(url).find())
					{
						String i18nMsg="esm.custom.instance.url.invalid.error.msg";
						throw new SDPAPIException(i18nMsg, 4001);
					}
					
					DataObject dObject = MDHSettings.getInstance().getCustomHelpDeskDetailsDOCache();
					Row rowObj = null;
					if(dObject.containsTable("HelpDeskDetails"))
					{
						// This second name check runs against the custom-portal cache, in addition
						// to the general duplicate-name check above.
						rowObj=dObject.getRow("HelpDeskDetails", new Criteria(Column.getColumn("HelpDeskDetails", "NAME"),portalName, QueryConstants.EQUAL,false));
						if(rowObj != null)
						{
							String i18nMsg="esm.custom.instance.name.duplicate.error.msg";
							throw new SDPAPIException(i18nMsg, 4001);
						}
					}
					if(dObject.containsTable("CustomHelpDeskDetails"))
					{
						rowObj = dObject.getRow("CustomHelpDeskDetails", new Criteria(Column.getColumn("CustomHelpDeskDetails", "URL"),url, QueryConstants.EQUAL,false));
						if(rowObj != null)
						{
							String i18nMsg="esm.custom.instance.url.duplicate.error.msg";
							throw new SDPAPIException(i18nMsg, 4001);
						}
					}
				}
				else
				{
					throw new SDPAPIException(4001,"url");
				}

				if(portal.has("is_open_in_new_tab")==false)
				{
					throw new SDPAPIException(4001,"is_open_in_new_tab");
				}
			}
						
			// Reached only when every check above has passed; add treats 200 as the signal to go
			// ahead with creation.
			dto.statusCode = 200; 
			dto.message    = "success"; 
		}
		
		catch(SDPAPIException se)
		{
			int errorCode = se.getErrorCode();
			
			if(errorCode == 11007)  
         	{
        	  logger.log(Level.INFO,"Some users do not have login access.");
         	}
         	
         	else 
         	{
         		se.printStackTrace();
         	}
			// The status code and message of the SDPAPIException are copied into the DTObject. Any
			// other exception is reported below as 11050 with its own message.
			dto.statusCode = se.getErrorCode();
			dto.message    = se.getMessage();
		}
		
		catch(Exception e)
		{
			e.printStackTrace();
			dto.statusCode = 11050;
			dto.message    = e.getMessage();
		}
		
		return dto;
	}
	
	/**
	 * Scans every HelpDeskAdditionalInfo row in the cached helpdesk details. A stored alias
	 * "Support" matches an input of " support " once the input is trimmed and both sides are
	 * lowercased, and the match returns true. A null input returns false.
	 */
	private boolean aliasURLUniqueCheck(String aliasValue) throws Exception {
		if(aliasValue != null)
		{
			DataObject dObject = MDHSettings.getInstance().getHelpDeskDetailsDOCache();
			if(dObject.containsTable("HelpDeskAdditionalInfo")){
		        Row rowObj = null;
				String name = null;
				Iterator it = dObject.getRows("HelpDeskAdditionalInfo");
				while(it.hasNext()){
					rowObj = (Row) it.next();
					name = (String) rowObj.get("ALIAS_URL");
					if(name != null){
						if(aliasValue.trim().toLowerCase().equals(name.toLowerCase()))
							return true;
					}
		        }
			}
		}
		return false;
	}
	
	/*
	 * Set the value for the field license_details
	 */
	private void setLicenseDetails(JSONObject responseJSON, Long helpdeskId)throws Exception
	{
		// Does nothing when the key is absent, so callers may pass objects that never had
		// license_details.
		if(responseJSON.has("license_details"))
		{
			String licenseName=null;
			// JSONObject.NULL.equals(null) is true, so an explicit JSON null is caught by the
			// first test. Such portals get the sentinel NO_LICENSE_ALLOCATED_ plus the id, for
			// example NO_LICENSE_ALLOCATED_5, and no edition lookup.
			if (responseJSON.opt("license_details").equals(null) || responseJSON.opt("license_details") ==null) 
			{
				licenseName = "NO_LICENSE_ALLOCATED_"+helpdeskId;
			}
			
			if (licenseName ==null) 
			{
				try
				{
					// The value may be a JSON object whose name field holds the license, or a
					// plain string; a string that fails to parse as JSON is used as the name
					// itself.
					JSONObject licenseObject = new JSONObject (responseJSON.optString("license_details"));
					licenseName = licenseObject.optString("name");
				}
				catch(JSONException e) 
				{
					licenseName = responseJSON.optString("license_details");
				}
			}
	
			JSONObject responseLicenseObj = new JSONObject();
			
			// When neither the license nor the setup is MDH, the name is forced to a fixed edition
			// name chosen by whether an SCP license is present; this also replaces the sentinel,
			// so the edition is still looked up.
			if(!MDHLicense.getInstance().isMDHLicense() && !MDHSettings.getInstance().isMDHSetup())
			{
				licenseName = "ServiceDesk";
				
				if(MDHLicense.isSCPLicense()) 
				{
					licenseName ="SupportCenter";
				}
			}
			
			// Edition and technician count are fetched for real license names only; the sentinel
			// gets just a name entry.
			if(licenseName !=null && !licenseName.equals(("NO_LICENSE_ALLOCATED_"+helpdeskId))) 
			{
				JSONObject licenseJSON = ServiceDeskUtil.getInstance().getLicenseDetails(licenseName, helpdeskId);
	
				responseLicenseObj.put("edition"     ,licenseJSON.get("Edition"));
				responseLicenseObj.put("no_of_techs" ,licenseJSON.get("NoOfUsers"));
			}
			
			// The original value is replaced by a new object holding the name and, when looked up,
			// edition and no_of_techs.
			responseLicenseObj.put("name", licenseName);
			responseJSON.put("license_details",responseLicenseObj);
		}
	}
	
	/*
	 * Get the owners of the portal using the helpdeskId
	 */
	private JSONArray getPortalOwnerDetails(Long helpdeskId) throws Exception
	{
		// Collects every HelpDeskOwners row for the portal from the cache and reports the user's
		// id and name; a portal with no owner rows gives an empty array.
		JSONArray ownedByArray = new JSONArray();
		
		DataObject dObject = MDHSettings.getInstance().getHelpDeskDetailsDOCache();
	
		Row rowObj  = null;
		Criteria cri = new Criteria(Column.getColumn("HelpDeskOwners", "HELPDESKID"), helpdeskId,QueryConstants.EQUAL);
		
		Iterator iterator = dObject.getRows("HelpDeskOwners",cri);
	    while(iterator.hasNext())
	    {
	    	rowObj = (Row) iterator.next();
	    	Long userId       =  (Long) rowObj.get("OWNEDBY");
	    	JSONObject ownedByJSON = new JSONObject();
	    	ownedByJSON.put("id"  ,userId);
	    	ownedByJSON.put("name",ServiceDeskUtil.getInstance().getUserName(userId));
	    	ownedByArray.put(ownedByJSON);
	    }
		
		return ownedByArray;
	}
	
	/*
	 * Extends AdminEntityHandler getFilterCriteria() to remove newly created helpdesk portal from the list while a helpdesk portal is in creation process to avoid portal users from selecting it before the process's completion
	 */
	@Override
	protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input,NavigationInfo navigationInfo) throws SDPAPIException
	{
		// While any portal creation is in progress, the newly created portal id is excluded from
		// portal lists, which matches the flag that add raises and clears.
		Criteria cri = super.getFilterCriteria(sq, input, navigationInfo);
		
		
		if(this.entity.getName().equals("portal") && MDHSettings.getInstance().isAnyHelpdeskCreationInProcess())
		{
			Criteria newPortalRemoveCriteria =new Criteria(Column.getColumn("HelpDeskDetails", "ID"),MDHSettings.getInstance().getNewlyCreatedHelpdeskId(),QueryConstants.NOT_EQUAL);
			
			// When the base filter is null, the exclusion becomes the whole filter; otherwise the
			// two are joined with AND.
			return cri == null ? newPortalRemoveCriteria : cri.and(newPortalRemoveCriteria);
		}
		
		else
		{
			return cri;
		}
	}
	
	/*
	 * Extends AdminEntityHandler handleOperation() to
	 * 1) Handle the search, default portal, landing page, portal list and reorder operations
	 * 2) Throw exception if the API operation is not a history operation or not multi organization supported
	 */
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception
	{
		// Search is handled before the build and setup checks, so it answers even on asset builds
		// and non-MDH setups.
		if("search".equalsIgnoreCase(apiRequest.convenienceOperationName))
		{
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(apiRequest.convenienceOperationName,false);
			er.setData(searchAcrossPortal(apiRequest));
			er.addMessages(new EntityMessages());
			
			return new APIResult(er);
		}
		
		// All the other convenience operations require an MDH setup that is not an asset build;
		// history operations alone still reach the base class outside an MDH setup.
		if(!MDHSettings.getInstance().isAssetBuild() && MDHSettings.getInstance().isMDHSetup())
		{
			if("toggle_default".equals(apiRequest.convenienceOperationName))
			{
				
					// Throws on any failure; on success, the response echoes the request body
					// together with a success message.
					toggleUserDefaultPortal(apiRequest);
					EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(apiRequest.convenienceOperationName,false);
					EntityMessages em=new EntityMessages();
					em.addLocalizedMesasge(MessageType.SUCCESS, "sdp.api.update.default.portal.success.msg");
					er.addMessages(em);
					er.setData(apiRequest.inputData.getInputJSON());
					return new APIResult(er);
				
			}
			
			else if("get_landing_config".equals(apiRequest.convenienceOperationName))
			{
				EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("portal_landing_config",false);
				EntityMessages em               = new EntityMessages();
				em.addLocalizedMesasge(MessageType.SUCCESS,"sdp.admin.api.operation.fetched");
				er.addMessages(em);
				er.setData(getPortalLandingConfig());
				
				return new APIResult(er);
			}
			
			else if("update_landing_config".equals(apiRequest.convenienceOperationName))
			{
				updatePortalLandingConfig(apiRequest);
				EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("portal_landing_config",false);
				EntityMessages em               = new EntityMessages();
				JSONObject responseJSON =  apiRequest.inputData.getInputJSON();
				if("esm_portal".equals(responseJSON.getString("type")) && !(responseJSON.optBoolean("is_allowed_preferred_portal_for_users"))) // if is_allowed is false , then we are not allowing the user to toggle default portal
				{
					responseJSON.put("is_allowed_preferred_portal_for_users",false);
				}
				er.setData(responseJSON);
				em.addLocalizedMesasge(MessageType.SUCCESS, "sdp.api.portal.landing.page.update.success.msg");
				er.addMessages(em);

				return new APIResult(er);
			}
			
			else if("get_all_portals".equals(apiRequest.convenienceOperationName))
			{
				// Without list info, the row count is the sum of the two configured maximums, so
				// 10 service desks plus 5 custom portals gives 15 rows starting at index 1.
				// parseInt throws when a value is missing or not numeric.
				ListInfo listInfo = apiRequest.inputData.getListInfo();
				if(listInfo == null)
				{
					int maxHelpdeskCount = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_HELPDESK_COUNT","ESM"));
					int maxCustomHelpdeskCount = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_CUSTOM_HELPDESK_COUNT","ESM"));
					int count = maxHelpdeskCount + maxCustomHelpdeskCount;
					listInfo = new ListInfo();
					listInfo.setRowCount(count);
					listInfo.setStartIndex(1);
					List<String> fieldRequired = listInfo.getRequiredFields();
					if(fieldRequired == null || fieldRequired.size() == 0)
					{
						fieldRequired = new ArrayList<>();
						fieldRequired.add("id");
						fieldRequired.add("name");
						fieldRequired.add("type");
						fieldRequired.add("logo_url");
						fieldRequired.add("url");
						listInfo.setFieldsRequired(fieldRequired);
					}
					
				}
				apiRequest.inputData.setListInfo(listInfo);
				// The request goes through this class's getList, so the asset-build check, the
				// REORDERED_INDEX sort and the convenience-mode field trimming all apply.
				return new APIResult(getList(apiRequest.inputData.getListInfo(), apiRequest));
			}
			else if("reorder".equals(apiRequest.convenienceOperationName))
			{
				EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("reorder",true);
				EntityMessages em               =new EntityMessages();
				Long[] entityIDs                = apiRequest.inputData.getEntityIDs();
				// An empty ids array is reported as a failure message, not thrown.
				if(entityIDs.length > 0)
				{
					JSONObject inputData = apiRequest.inputData.getInputJSON();
					// From the organization directory, the organization-wide order is updated and
					// is_allowed is required, also setting whether users may reorder. Elsewhere
					// the user's own order is updated; the setting must allow it, and any request
					// body is refused as an extra parameter.
					if(MDHThreadLocal.isESMDirectory())
					{
						if(!inputData.has("is_allowed"))
						{
							em.addFailure(4001,"is_allowed");
						}
						else
						{
							updateOrganizationReorderPortal(entityIDs,inputData.getBoolean("is_allowed"));
							em.addLocalizedMesasge(MessageType.SUCCESS,"sdp.admin.api.operation.update");
						}
					}
					else
					{
						if(!MDHSettings.getInstance().isUserAllowedToReorderPortal())
						{
							throw new SDPAPIException("mdh.unsupported.operation", 4004);
						}
						else if(inputData != null)
						{
							throw new SDPAPIException("sdp.api.security.exception.extraparam", 4001);
						}
						updateUserReorderPortal(entityIDs,apiRequest.userId);
						em.addLocalizedMesasge(MessageType.SUCCESS,"sdp.admin.api.operation.update");
					}
				}
				else
				{
					em.addFailure(4001,"ids");
				}
				er.addMessages(em);
				return new APIResult(er);
			}
			
			else
			{
				return super.handleOperation(apiRequest);
			}
		}
		
		else if(!MDHSettings.getInstance().isAssetBuild() && ("history".equals(apiRequest.convenienceOperationName) || "get_performed_by_for_history".equals(apiRequest.convenienceOperationName) || "get_records_for_history".equals(apiRequest.convenienceOperationName)))
		{
			return super.handleOperation(apiRequest);
		}

		else
		{
			// Every other operation, including the history operations on asset builds, is refused
			// with 4004.
			throw new SDPAPIException("mdh.unsupported.operation", 4004);
		}
	}

	/*
	 * Performing the db update for the user default portal
	 */
	private void toggleUserDefaultPortal(APIRequest apiRequest)throws Exception
	{
		// Setting a personal default is allowed only when an organization default portal exists or
		// the preferred-portal setting, which defaults to false, is enabled.
		if(MDHSettings.getInstance().getOrganizationDefaultPortalID() == null && !Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("Is_Allowed_Preferred_Portal_For_Users","ESMPortalLanding","false")))
		{
			throw new SDPAPIException("mdh.unsupported.operation", 4004);
		}

		try
		{
				
				JSONObject inputDataJSON = apiRequest.inputData.getInputJSON();
				JSONObject defaultPortalObj  = inputDataJSON.getJSONObject("default_portal");
				Long portalID = null;
				// optLong returns 0 when id is absent, so a missing id and an id of 0 both leave
				// portalID null and are rejected.
				if(defaultPortalObj.optLong("id") != 0)
				{
					 portalID = defaultPortalObj.getLong("id");
				}
				Long userID = apiRequest.userId;
				
				if(userID == null || portalID == null)
				{
					throw new SDPAPIException(4001);
				}
				else if(MDHSettings.getInstance().isValidHelpdeskId(portalID) && MDHSettings.getInstance().hasUserAccessToThisPortal(portalID))
				{
					// The portal must be a valid helpdesk and accessible to the user before the
					// default row is added, changed or removed.
					addOrUpdateDefaultHelpdesk(userID,portalID);
				}
				else
				{
					throw new SDPAPIException("mdh.invalid.instance.id.provided",4001);
				}
			
		}
		catch(Exception e)
		{
			// Every failure inside the try, including the specific 4001 errors above, reaches the
			// caller as the single generic 4004 failure; only the setting check above keeps its
			// own error.
			throw new SDPAPIException("sdp.api.update.default.portal.failure.msg",4004);
		}
	}
	
	
	private JSONObject getPortalLandingConfig() throws Exception
	{
		JSONObject jObj = new JSONObject();
		Long portalID   = MDHSettings.getInstance().getOrganizationDefaultPortalID();
		
		// With an organization default portal set, the landing page is that portal, reported with
		// its id and name; otherwise the user-preference flag is reported, defaulting to false
		// when not configured.
		if(portalID !=null)
		{
			jObj.put("type","org_default_portal");
			JSONObject defaultPortalJson = new JSONObject();
			defaultPortalJson.put("id"  ,portalID);
			defaultPortalJson.put("name",MDHSettings.getInstance().getAllHelpdeskNames().get(portalID));
			jObj.put("default_portal",defaultPortalJson);
			
		}
		else
		{
			String isAllowdStr = GlobalConfigUtil.getInstance().getGlobalConfigValue("Is_Allowed_Preferred_Portal_For_Users","ESMPortalLanding","false");
			jObj.put("is_allowed_preferred_portal_for_users",Boolean.valueOf(isAllowdStr));
			
			/*
			 * The type field tells whether the landing config is org_default_portal or esm_portal.
			 * Without an organization default portal, the ESM portal is the landing page.
			 */
			
			jObj.put("type","esm_portal");
		}
		
		return jObj;
	}
	
	/*
	 *  Extends AdminEntityHandler updateDOForEdit () to perform an update of the instance alias url and showing the corresponding banners
	 */
	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception
	{
		
		// Custom portals go straight to the base update. For other portals, alias URL and display
		// name are read before and after the base applies the edit, so that only real changes
		// trigger banners.
		if(dobj.containsTable("CustomHelpDeskDetails"))
		{
			 super.updateDOForEdit(apiRequest, dobj);
		}
		else
		{
			String oldAliasUrl = (String) dobj.getFirstValue("HelpDeskAdditionalInfo", "ALIAS_URL");
			String oldHelpdeskName = (String) dobj.getFirstValue("HelpDeskDetails", "DISPLAYNAME");
			super.updateDOForEdit(apiRequest, dobj);
			String newAliasUrl = (String) dobj.getFirstValue("HelpDeskAdditionalInfo", "ALIAS_URL");
			String newHelpdeskName = (String) dobj.getFirstValue("HelpDeskDetails", "DISPLAYNAME");
			// When there was no alias before and none after, the method returns here, and the
			// rename check below is skipped too.
			if(oldAliasUrl == null && newAliasUrl == null) { 
				return;
			}
			// A rename keeps the restart-banner list of portal names in step, so it does not keep
			// showing the old name.
			if(!oldHelpdeskName.equals(newHelpdeskName)){
				updateBannerInstanceName(apiRequest, oldHelpdeskName, newHelpdeskName);
			}
			// The early return above means that by the third test both values are non-null, so
			// equals cannot be called on null.
			if((oldAliasUrl != null && newAliasUrl == null) || (oldAliasUrl == null && newAliasUrl != null) || !oldAliasUrl.equals(newAliasUrl)) 
			{
				JSONObject inputJSON = apiRequest.inputData.getCurrentBeanObject();
				MDHSettings.getInstance().saveInstanceAliasURL(apiRequest.operation, inputJSON);
				showRestartBanner(inputJSON);
				addSuccessMessage(apiRequest,false);
			}
		}	
	}
	/*
	 * Used to update the portal landing configuration of an organization and record it in the audit history and system log
	 */
	private void updatePortalLandingConfig(APIRequest apiRequest) throws Exception
	{
		 
		JSONObject inputDataJSON = apiRequest.inputData.getInputJSON();
		String landingType       = inputDataJSON.getString("type");
		Long existingportalID    = MDHSettings.getInstance().getOrganizationDefaultPortalID();
		String userName=ServiceDeskUtil.getInstance().getUserName();
		String message=null;
		String adminAuditHistory=null;
		String currentValue="true";
		String previousValue="false";
		ArrayList<FieldDiff> fieldDiffArrayList=new ArrayList<>();
		// Only the types esm_portal and org_default_portal change anything. For any other type, no
		// audit entry is written, and the system log receives a null message.
		if("esm_portal".equals(landingType))
		{
			try
			{
				// A config value that differs from the requested flag marks a change; the
				// comparison defaults to "true" when the config is absent. For example, with no
				// organization default, config "false" and a request of true, the flag is saved as
				// true, the marker is cleared again and one allow_preferred_portal_user diff from
				// false to true is recorded.
				boolean isAllowed = inputDataJSON.optBoolean("is_allowed_preferred_portal_for_users");
				if(!(GlobalConfigUtil.getInstance().getGlobalConfigValue("Is_Allowed_Preferred_Portal_For_Users","ESMPortalLanding","true")).equalsIgnoreCase(String.valueOf(isAllowed)))
				{
					adminAuditHistory="esm_portal";
				}
				if(isAllowed) 
				{
					GlobalConfigUtil.getInstance().updateGlobalConfigValue("Is_Allowed_Preferred_Portal_For_Users", "ESMPortalLanding", "true");
					message="Default landing page is configured as 'ESM Portal' by '"+ServiceDeskUtil.getInstance().getUserName()+"' and Allow users and technicians to change their default landing page.";
				}
				
				else
				{
					GlobalConfigUtil.getInstance().updateGlobalConfigValue("Is_Allowed_Preferred_Portal_For_Users", "ESMPortalLanding", "false");
					message="Default landing page is configured as 'ESM Portal' by '"+ServiceDeskUtil.getInstance().getUserName()+"'.";
				}

				// Switching away from an organization default deletes every
				// OrganizationDefaultPortal row, since the criterion matches any non-null
				// HELPDESKID, and records the old portal name as removed.
				if(existingportalID != null) 
				{
					fieldDiffArrayList.add(new FieldDiff("organization_default_instance", MDHSettings.getInstance().getHelpdeskName(existingportalID), ""));

					ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("OrganizationDefaultPortal", "HELPDESKID"),null,QueryConstants.NOT_EQUAL));
					
					if(isAllowed)
					{
						fieldDiffArrayList.add(new FieldDiff("allow_preferred_portal_user", previousValue,currentValue));
						message="\""+userName+"\" has set the default landing page as \"ESM Portal\" and has allowed users and technicians to change their default landing page.";
					}
					else
					{
						fieldDiffArrayList.add(new FieldDiff("esm_portal", "false", "true"));
						message="\""+userName+"\" has set the default landing page as \"ESM Portal\"";
					}
				}
				else if(adminAuditHistory!=null)
				{
					// The marker is cleared here because the explicit diff added in this branch
					// already records the change, which keeps the generic diff at the end from
					// adding a second one.
					adminAuditHistory=null;
					if(isAllowed)
					{
						fieldDiffArrayList.add(new FieldDiff("allow_preferred_portal_user", previousValue, currentValue));
						message="\""+userName+"\" has allowed users and technicians to change their default landing page.";
					}

					else
					{
						fieldDiffArrayList.add(new FieldDiff("allow_preferred_portal_user", "true", "false"));
						message="\""+userName+"\" has restricted users and technicians from changing their default landing page.";
					}
				}
			}
			catch(Exception e)
			{
				throw new SDPAPIException("sdp.api.portal.landing.page.update.failure.msg",4004);
			}
		}
		else if("org_default_portal".equals(landingType))
		{
			// The target must be given by a non-zero id and be a valid production helpdesk;
			// otherwise 4001 is thrown before any write.
			if(inputDataJSON.optJSONObject("default_portal") == null)
			{
				throw new SDPAPIException("mdh.invalid.instance.id.provided",4001);
			}
			JSONObject defaultPortalObj  = inputDataJSON.getJSONObject("default_portal");
			Long portalID = null;
			
			if(defaultPortalObj.optLong("id") != 0)
			{
				portalID = defaultPortalObj.getLong("id");
			}
			
			if(portalID == null || !(MDHSettings.getInstance().isValidHelpdeskId(portalID) && MDHSettings.getInstance().isProductionHelpdesk(portalID)))
			{
				throw new SDPAPIException("mdh.invalid.instance.id.provided",4001);
			}
			
			try
			{
				// Creating the first organization default inserts its row, forces the
				// preferred-portal setting to false (recording a diff if it was true) and records
				// the ESM portal being switched off.
				if(existingportalID == null)
				{
						DataObject dObject = ResourcesUtil.getInstance().constructDataObject();

						Row rowObj =new Row("OrganizationDefaultPortal");
						rowObj.set("HELPDESKID", portalID);
						dObject.addRow(rowObj);

						ResourcesUtil.getInstance().add(dObject);
						if(GlobalConfigUtil.getInstance().getGlobalConfigValue("Is_Allowed_Preferred_Portal_For_Users","ESMPortalLanding","true").equalsIgnoreCase("true")) // preferred portal for users was allowed before setting the organization default portal
						{
							fieldDiffArrayList.add(new FieldDiff("allow_preferred_portal_user", "true","false"));
							
						}
						GlobalConfigUtil.getInstance().updateGlobalConfigValue("Is_Allowed_Preferred_Portal_For_Users","ESMPortalLanding", "false");
						adminAuditHistory="organization_default_instance";
						fieldDiffArrayList.add(new FieldDiff("esm_portal", "true", "false"));
						currentValue=MDHSettings.getInstance().getHelpdeskName(portalID);
						previousValue="";
				}
				else if((existingportalID != null) && (!portalID.equals(existingportalID)))
				{
					// A different portal replaces the existing default in place; choosing the
					// current default changes nothing except the log message.
					UpdateQuery uQuery = new UpdateQueryImpl("OrganizationDefaultPortal");
					uQuery.setCriteria(new Criteria(Column.getColumn("OrganizationDefaultPortal", "HELPDESKID"),existingportalID,QueryConstants.EQUAL));
					uQuery.setUpdateColumn("HELPDESKID", portalID);
					ResourcesUtil.getInstance().update(uQuery);
					adminAuditHistory="organization_default_instance";
					currentValue=MDHSettings.getInstance().getHelpdeskName(portalID);
					previousValue=MDHSettings.getInstance().getHelpdeskName(existingportalID);
				}
				message="\""+userName+"\" has set the organization default instance as \""+MDHSettings.getInstance().getHelpdeskName(portalID)+"\"";
			}
			catch(Exception e)
			{
				throw new SDPAPIException("sdp.api.portal.landing.page.update.failure.msg",4004);
			}
		}
		
		// Audit rows are written under the fixed entity id 1 of the portalcustomizations module;
		// the system log entry below is written on every call.
		if(adminAuditHistory != null || fieldDiffArrayList.size()>0)
		{
			HashMap<String,Object>paramMap=new HashMap<>();
			paramMap.put("module","portalcustomizations");
			paramMap.put("entityId",1L);
			paramMap.put("operation","edit");
			paramMap.put("name","Portal Customizations have been successfully updated.");
			paramMap.put("subEntityModule","default_landing_page");
			if(adminAuditHistory !=null)
			{
				fieldDiffArrayList.add(new FieldDiff(adminAuditHistory, previousValue, currentValue));
			}
			AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null, paramMap);
		}
		ServiceDeskUtil.getInstance().populateSystemLog("ESM","Landing page customization",message,"",2,2);
	}
	
	/*
	 * Add, update or remove the default helpdesk portal row in the UserDefaultHelpDesk table
	 */
	private void addOrUpdateDefaultHelpdesk(Long userID,Long helpdeskID) throws Exception
	{
		try
		{
			String userName=ServiceDeskUtil.getInstance().getUserName();
			String message=null;
			// Acts as a toggle. Choosing the portal that is already the default deletes the user's
			// row, so it is removed; choosing another portal updates the row; a user with no
			// default gets a new row. The cache is updated after each write.
			if(MDHSettings.getInstance().isUserHaveAnyDefaultHelpdesk(userID))
			{
				Criteria cri = new Criteria(Column.getColumn("UserDefaultHelpDesk", "USERID"),userID,QueryConstants.EQUAL);
				if(helpdeskID.equals(MDHSettings.getInstance().getUserDefaultHelpdesk()))
				{
					MDHSettings.getInstance().deleteAllHelpdeskData(cri);
					MDHSettings.getInstance().removeUserDefaultPortalFromCache(userID,helpdeskID);
					message="\""+userName+"\" has removed \""+MDHSettings.getInstance().getHelpdeskName(helpdeskID)+"\" as default instance.";
				}
				else
				{
					UpdateQuery uQuery = new UpdateQueryImpl("UserDefaultHelpDesk");
					uQuery.setCriteria(cri);
					uQuery.setUpdateColumn("HELPDESKID", helpdeskID);
					MDHSettings.getInstance().updateAllHelpdeskData(uQuery);

					MDHSettings.getInstance().updateUserDefaultCache(userID,helpdeskID);
					message="\""+userName+"\" has set the default instance as \""+MDHSettings.getInstance().getHelpdeskName(helpdeskID)+"\"";
				}
			}

			else
			{
				DataObject dObject = ResourcesUtil.getInstance().constructDataObject();

				Row row =new Row("UserDefaultHelpDesk");
				row.set("USERID", userID);
				row.set("HELPDESKID", helpdeskID);
				dObject.addRow(row);

				MDHSettings.getInstance().addAllHelpdeskData(dObject);

				MDHSettings.getInstance().updateUserDefaultCache(userID,helpdeskID);
				message="\""+userName+"\" has set the default instance as \""+MDHSettings.getInstance().getHelpdeskName(helpdeskID)+"\"";
			}
			ServiceDeskUtil.getInstance().populateSystemLog("ESM","Default instance",message,"",2,2);
		}
		catch (Exception e)
		{
			// The failure is printed and rethrown unchanged, and toggleUserDefaultPortal then
			// turns it into its generic 4004 error.
			e.printStackTrace();
			throw e;
		}

	}
	
	private JSONObject searchInCurrentPortal(JSONObject searchInputObj) throws Exception{
		// Works in two modes: a text search, or a fetch of the given include_ids when the text is
		// missing or empty. An empty include_ids array, or having neither input, returns an empty
		// object.
		JSONObject responseJson = new JSONObject();
		String searchText = null;
		if(searchInputObj.has("search_text")){
			searchText = (String) searchInputObj.get("search_text");
		}
		boolean isSearch = true;	//false when the ids to fetch are given instead of a search text
		ArrayList<String> idList =new ArrayList<>();
		
		if(searchText == null || "".equals(searchText)) {
			if(searchInputObj.has("include_ids")){
				JSONArray includeModulesIds = searchInputObj.getJSONArray("include_ids");
				int len = includeModulesIds.length();
				if(len < 1) {
					return responseJson;	
				}
				for(int i=0;i<len;i++){
					Object moduleId = includeModulesIds.get(i);
					String id =  moduleId.toString();
					idList.add(id);
				}
				isSearch = false;
			}
			else{
				return responseJson;
			}
		}
		else{
			searchText = searchText.trim();
		}
		
		// get throws when include_modules is absent; searchAcrossPortal catches that and returns
		// whatever it had built.
		JSONArray includeModules = (JSONArray) searchInputObj.get("include_modules");
		
		if(includeModules != null){
			int rowCount = 0;
			if(searchInputObj.has("row_count")){
				rowCount = searchInputObj.getInt("row_count");
			}
			else{
				// Without row_count in the request, the configured global search limit is used;
				// getRowCountForGlobalSearch keeps it between 1 and 100.
				rowCount = getRowCountForGlobalSearch();
			}
			int moduleCount = includeModules.length();
			JSONObject searchAdditionalInfo = new JSONObject();
			AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName(AESDPBRIDGE).newInstance();
			
			boolean hasData = false;
			for(int i=0 ; i < moduleCount ; i++){
				
				String moduleName = (String) includeModules.get(i);
				// In search mode, ids are looked up per module; arc_request and asset are
				// translated to the bridge's own module names. In ids mode, the same id list is
				// reused for every module.
				if(isSearch){
					if("arc_request".equalsIgnoreCase(moduleName)){
						idList = sdpBridge.getSearchedIdsList("ArcRequest", searchText);//No i18n
					}
					else if("asset".equalsIgnoreCase(moduleName)){
						idList = sdpBridge.getSearchedIdsList("asset_asset", searchText);//No i18n
					}
					else{
						idList = sdpBridge.getSearchedIdsList(moduleName, searchText);//No i18n
					}
				}
				
				// Request and archived-request modules need ViewRequests, solutions need
				// ViewSolutions, assets need ViewInventoryWS and users need ViewRequester; change
				// has no role check here. Without the role, the module key is still written,
				// holding an empty array.
				if (idList.size() >0){
					JSONArray dataArr = new JSONArray();
					if("request".equalsIgnoreCase(moduleName)){
						JSONArray data = new JSONArray();
						if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests"))
						{
							dataArr = sdpBridge.getWOSearchObject(idList, rowCount);
							data = dataArr.getJSONArray(0);
						}
						responseJson.put("requests", data);//No i18n 
					}
					else if("arc_request".equalsIgnoreCase(moduleName)){
						JSONArray data = new JSONArray();
						if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests"))
						{
							dataArr = sdpBridge.getArcWOSearchObject(idList, rowCount);
							data = dataArr.getJSONArray(0);
						}
						responseJson.put("arc_requests", data);
					}
					else if("solution".equalsIgnoreCase(moduleName)){
						JSONArray data = new JSONArray();
						if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewSolutions"))
						{
							dataArr = sdpBridge.getSolutionSearchObject(idList, rowCount);
							data = dataArr.getJSONArray(0);
						}
						responseJson.put("solutions", data);//No i18n 
					}
					else if("change".equalsIgnoreCase(moduleName)){
						dataArr = sdpBridge.getChangeSearchObject(idList, rowCount);
						JSONArray data = dataArr.getJSONArray(0);
						responseJson.put("changes", data);//No i18n 
					}
					else if("asset".equalsIgnoreCase(moduleName)){
						JSONArray data = new JSONArray();
						if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS"))
						{
							dataArr = sdpBridge.getAssetSearchObject(idList, rowCount);
							data = dataArr.getJSONArray(0);
						}
						responseJson.put("assets", data);//No i18n 
					}
					else if("user".equalsIgnoreCase(moduleName)){//No i18n 
						JSONArray data = new JSONArray();
						if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequester"))
						{
							dataArr = sdpBridge.getUserSearchObject(idList, rowCount);
							data = dataArr.getJSONArray(0);
						}
						responseJson.put("users", data);//No i18n 
					}
					// Element 0 of the bridge result is the data; element 1, when present, holds
					// ids that are returned under the module name plus "_ids", and only in search
					// mode.
					if (isSearch)
					{
						if (dataArr.length()>1)
						{
							searchAdditionalInfo.put(moduleName+"_ids",dataArr.getJSONArray(1));//No i18n 
						}
						hasData = true;
					}
				}
			}
			if (isSearch && hasData){
				responseJson.put("search_info", searchAdditionalInfo);
			}
		}
		return responseJson;
	}
	
	private JSONObject searchAcrossPortal(APIRequest apiRequest) throws Exception
	{
		// The thread's current portal is saved here and reloaded in the finally block, because
		// narrowing the search to one portal changes it for the rest of the thread.
		Long oldHelpdeskid = MDHThreadLocal.getHelpdesk();
		JSONObject responseJson = new JSONObject();
		Long portal=0L;
		try {
			Map paramMap = apiRequest.inputData.getParams();
			// Without an input_data parameter, nothing is searched and an empty object is
			// returned.
			if(paramMap!=null&&paramMap.containsKey("input_data"))
			{
				JSONObject inputParamJSON = apiRequest.inputData.getInputJSON();
				JSONObject searchInputObj = (JSONObject) inputParamJSON.get("search");
				String searchText = null;
				if(searchInputObj.has("search_text")){
					searchText = (String) searchInputObj.get("search_text");
		
				}
				if (searchText != null) {
					searchText = searchText.trim();
				}
			
				boolean isCurrentPortalSearch = false;
				if(searchInputObj.has("current_portal")){
					isCurrentPortalSearch = searchInputObj.getBoolean("current_portal");
				}
				// The default is to search across all accessible portals. A valid portal id, or a
				// name matching an accessible portal case-insensitively, switches the thread to
				// that portal and sets the flag to "false", which the request and solution helpers
				// read.
				MDHThreadLocal.setAdditionalInfo("luceneSearchInAllPortal", "true");
				if(searchInputObj.has("portal")){
					JSONObject portalDetails = (JSONObject) searchInputObj.get("portal");
					if(portalDetails.has("id")){
						Long  portalId = portalDetails.getLong("id");
						portal=portalId;
						if(portalId != null && MDHSettings.getInstance().isValidHelpdeskId(portalId)){
							MDHThreadLocal.setHelpdeskId(portalId);	
							MDHThreadLocal.setAdditionalInfo("luceneSearchInAllPortal", "false");
						}
								
					}
					else if(portalDetails.has("name")){
						// A portal given by name sets the thread portal but not the local portal
						// variable, so the templates response then reports portalId 0.
						String portalName = (String) portalDetails.get("name");
						if(portalName != null && !"".equals(portalName.trim())){
							Map<Long,String> helpdeskDetails = MDHSettings.getInstance().getAccessiblePortals();
							for(Long helpdeskId: helpdeskDetails.keySet()){
								if(portalName.equalsIgnoreCase(helpdeskDetails.get(helpdeskId))){
									MDHThreadLocal.setHelpdeskId(helpdeskId);
									MDHThreadLocal.setAdditionalInfo("luceneSearchInAllPortal", "false");
									break;
								}
							}
						
						}
					}
				}
			
				// current_portal hands the whole request to searchInCurrentPortal; otherwise each
				// listed module is searched by its own helper below.
				if(isCurrentPortalSearch)
				{
					responseJson=searchInCurrentPortal(searchInputObj);
				}
				else {
			
					JSONArray includeModules = (JSONArray) searchInputObj.get("include_modules");
					if(includeModules != null){
						for(int i=0;i<includeModules.length();i++) {
							String moduleName = (String) includeModules.get(i);
							if("request".equalsIgnoreCase(moduleName)){
									responseJson.put("requests", luceneSearchAcrossPortalInRequest(searchText));
							}
							else if("project".equalsIgnoreCase(moduleName)){
								responseJson.put("projects", luceneSearchAcrossPortalInProject(searchText));
							}
							else if("solution".equalsIgnoreCase(moduleName)) {
								responseJson.put("solutions", luceneSearchAcrossPortalInSolution(searchText));
							}
							else if("announcement".equalsIgnoreCase(moduleName)) {
								responseJson.put("announcements", luceneSearchAcrossPortalInAnnouncement(searchText));
							}
							else if("template".equalsIgnoreCase(moduleName)) {
								// Templates are found through the list API: up to 100 rows sorted
								// by name, matching name or description containing the text, or a
								// name containing "Default", limited to the hasMergedTemplates
								// filter, in whichever portal the thread currently has.
								String options = "{\"row_count\":\"100\",\"start_index\":1,\"get_total_count\":true,\"sort_field\":\"name\",\"sort_order\":\"asc\"}";
								JSONObject list_info = new JSONObject(options);
								JSONObject cri = RuleParser.getCriteriaObject("name", searchText, QueryConstants.CONTAINS);
								cri = RuleParser.combine(cri, RuleParser.getCriteriaObject("description", searchText, QueryConstants.CONTAINS), " OR ");
								cri = RuleParser.combine(cri, RuleParser.getCriteriaObject("name", "Default", QueryConstants.CONTAINS), " OR ");
								String reqFields = "[\"name\", \"id\", \"description\", \"templates\"]";
								JSONArray fields_required = new JSONArray(reqFields);
								JSONObject filter_by = new JSONObject();
								filter_by.put("name", "hasMergedTemplates");
								list_info.put("filter_by",filter_by);
								list_info.put("fields_required",fields_required);
								list_info.put("search_criteria", cri);
								APIRequest apiResult = SDPAPIUtil.invokeListAPICall("request_template", list_info, "/requests/template", null, true,false);
								JSONArray result = apiResult.result.er.getResultJSON(EntityOperation.GET).optJSONArray("template");
								responseJson.put("portalId", portal);
								responseJson.put("portalName", MDHSettings.getInstance().getHelpdeskName(portal));
								responseJson.put("templates", result);
							}
						}
					}
				}
			}

		}
		catch(Exception e){
			// Any failure is only printed, so the caller gets the modules filled in before the
			// failure.
			e.printStackTrace();
		}
		finally {
			// Clearing the flag and reloading the saved portal restores the thread context even
			// after a failure.
			MDHThreadLocal.removeAdditionalInfo("luceneSearchInAllPortal");
			MDHThreadLocal.loadHelpdeskDetails(oldHelpdeskid);

		}
		return responseJson;
	}
		
	
		

	private JSONArray luceneSearchAcrossPortalInRequest(String searchText) throws Exception
	{
		// The anonymous HashMap subclass fills its entries in an instance initializer; it can
		// capture searchText because the parameter is effectively final.
		HashMap<String, String> searchValues = new HashMap<String, String>(){
			{
				put("SearchStr",searchText);//No i18n 
				put("subSearchStr","Default Search");//No i18n 
			}
		};

		Long oldHelpdeskId = MDHThreadLocal.getHelpdesk();
		List<Long> accessiblePortalIds = new ArrayList<>();
		// The flag value "false" limits the search to the thread's current portal; any other
		// value, including absence, searches every accessible portal.
		if("false".equalsIgnoreCase((String) MDHThreadLocal.getAdditionalInfo("luceneSearchInAllPortal")))
		{
			accessiblePortalIds.add(MDHThreadLocal.getHelpdesk());
		}
		else
		{
			accessiblePortalIds.addAll(MDHSettings.getInstance().getAccessiblePortals().keySet());
		}
		int endIndex = getRowCountForGlobalSearch();
		JSONArray requestMatchingArrays=new JSONArray();
		Map<Long,String> helpdeskNames = MDHSettings.getInstance().getAllHelpdeskNames();

		try {
			for(Long portalId : accessiblePortalIds)
			{
				MDHThreadLocal.loadHelpdeskDetails(portalId);

				// Each portal is loaded into the thread context before the role check, so
				// ViewRequests is tested per portal, and portals without it are skipped.
				if(!ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests"))
				{
					continue;
				}

				AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName(AESDPBRIDGE).newInstance();
				SelectQuery query = sdpBridge.getSelectQuery("All_Requests","SearchNWorkOrder",null,searchValues, null);//No i18n 
				// The range limits each portal's query, but the overall cap below stops the loop:
				// with a limit of 25, 20 rows from portal A and 10 from portal B return after B's
				// fifth row.
				query.setRange(new Range(1, endIndex));

				DataObject dObject = DataAccessUtil.getInstance().get(query);

				if(dObject.containsTable("wo"))
				{
					Iterator it = dObject.getRows("wo");
					while(it.hasNext()) {
						Row row =(Row) it.next();
						JSONObject requestObj = new JSONObject();
						requestObj.put("id",String.valueOf((Long)row.get("WORKORDERID")));
						requestObj.put("title", (String)row.get("TITLE"));
						requestObj.put("description", (String)row.get("DESCRIPTION"));

						requestObj.put("is_service_request",String.valueOf((Boolean)row.get("IS_CATALOG_TEMPLATE")));
						JSONObject portalDetails = new JSONObject();
						portalDetails.put("id", String.valueOf((Long)row.get("HELPDESKID")));
						portalDetails.put("name", helpdeskNames.get((Long)row.get("HELPDESKID")));//No i18n 
						requestObj.put("portal", portalDetails);

						requestMatchingArrays.put(requestObj);

						if(requestMatchingArrays.length() == endIndex)
						{
							return requestMatchingArrays;
						}
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			// The saved portal is reloaded even on the early return inside the loop.
			MDHThreadLocal.loadHelpdeskDetails(oldHelpdeskId);
		}
		return requestMatchingArrays;
	}
	
	private JSONArray luceneSearchAcrossPortalInProject(String searchText) throws Exception
	{
		JSONArray projectMatchingArray = new JSONArray();
		// With Lucene search disabled, an empty array is returned; the Lucene search for project
		// ids runs only once, across all portals.
		if(!LuceneIndexUtil.getInstance().isLuceneSearchEnabled()) {
			return projectMatchingArray;
		}
		ArrayList<Long> projectsSearchResultSet = LuceneIndexUtil.getInstance().search(LuceneIndexUtil.getInstance().getSearchModuleID("Project"), searchText);
		if(projectsSearchResultSet == null || projectsSearchResultSet.isEmpty()) {
			return projectMatchingArray;
		}

		SelectQuery projectSearchQuery = new SelectQueryImpl(Table.getTable("ProjectDetails"));
		projectSearchQuery.addSelectColumn(Column.getColumn("ProjectDetails", "PROJECTID", "Projectid"));//No i18n 
		projectSearchQuery.addSelectColumn(Column.getColumn("ProjectDetails", "*"));//No i18n 
		projectSearchQuery.addJoin(new Join("ProjectDetails", "ProjectDescription",new String[]{"PROJECTID"},new String[]{"PROJECTID"}, Join.LEFT_JOIN));//No i18n 
		projectSearchQuery.addSelectColumn(Column.getColumn("ProjectDescription", "*"));//No i18n 
		SelectQueryImpl subQuery = new SelectQueryImpl(new Table("ProjectMembers"));//No i18n
		subQuery.addSelectColumn(Column.getColumn("ProjectMembers", "PROJECTID"));//No i18n 
		subQuery.setCriteria(new Criteria(Column.getColumn("ProjectMembers", "USERID"),MDHThreadLocal.getUserId(), QueryConstants.EQUAL));//No i18n 
		// The subquery selects the project ids where the current user is a member, for use as an
		// IN criterion.
		DerivedColumn dc = new DerivedColumn("PROJECTID", subQuery);
		
		Criteria luceneCriteria = new Criteria(Column.getColumn("ProjectDetails", "PROJECTID"),projectsSearchResultSet.toArray(), QueryConstants.IN);
		Criteria projectMemberCri = new Criteria(Column.getColumn("ProjectDetails", "PROJECTID"),dc, QueryConstants.IN);
		ArrayList<Long> viewAllProjectList = new ArrayList<>();
		
		Long oldHelpdeskId = MDHThreadLocal.getHelpdesk();
		
		
		AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName(AESDPBRIDGE).newInstance();
		
		// The user's default project role is checked in each accessible portal in turn; portals
		// where it grants ViewAllProjects let the user see all of that portal's projects, not just
		// those they belong to.
		for(Long portalId : MDHSettings.getInstance().getAccessiblePortals().keySet())
		{
			 MDHThreadLocal.loadHelpdeskDetails(portalId);
			 Long defaultRole = sdpBridge.getUserDefaultProjectRole(MDHThreadLocal.getUserId());
			 Boolean viewAll = sdpBridge.checkRoleTOPermisson(defaultRole, "ViewAllProjects");//No i18n 
			 if(viewAll) {
				 viewAllProjectList.add(portalId);
			 }
		}
		
		MDHThreadLocal.loadHelpdeskDetails(oldHelpdeskId);
		
		
		if(viewAllProjectList.size()>0)
		{
			projectMemberCri = projectMemberCri.or(new Criteria(Column.getColumn("ProjectDetails", "HELPDESKID"),viewAllProjectList.toArray(), QueryConstants.IN));
		}
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ProjectMembers"));//No i18n
		sql.addSelectColumn(Column.getColumn("ProjectMembers", "PROJECTID"));//No i18n 
		// Projects where the logged-in user has an inactive membership are excluded even when
		// membership or view-all would otherwise admit them.
		Criteria criteria = new Criteria(Column.getColumn("ProjectMembers", "USERID"), SDPAPIUtil.getLoggedInUser(), QueryConstants.EQUAL);//No i18n 
		criteria = criteria.and(new Criteria(Column.getColumn("ProjectMembers", "ISACTIVE"),false, QueryConstants.EQUAL));//No i18n
		sql.setCriteria(criteria);
		DerivedColumn derivedColumn = new DerivedColumn("PROJECTID", sql);//No i18n 
		Criteria crit = new Criteria(
		                Column.getColumn("ProjectDetails", "PROJECTID"),//No i18n 
		                derivedColumn,
		                QueryConstants.NOT_IN);
		projectMemberCri = projectMemberCri.and(crit);
		
		// The final filter is: in the Lucene result, and (member or view-all portal), and not an
		// inactive member. A single query covers every portal, unlike the request and solution
		// helpers.
		projectSearchQuery.setCriteria(luceneCriteria.and(projectMemberCri));
		projectSearchQuery.addSortColumn(new SortColumn ("ProjectDetails", "SCHEDULEDSTARTTIME", true));//No i18n 
		projectSearchQuery.addSortColumn(new SortColumn ("ProjectDetails", "PROJECTID", true));//No i18n 
		
		
		
		int endIndex = getRowCountForGlobalSearch();
		// One range covers the whole result, sorted by scheduled start time and then by project
		// id.
		projectSearchQuery.setRange(new Range(1, endIndex));

		DataObject dObject = DataAccess.get(projectSearchQuery);
		if(dObject.containsTable("ProjectDetails"))
		{
			Map<Long,String> helpdeskNames = MDHSettings.getInstance().getAllHelpdeskNames();
			Iterator it = dObject.getRows("ProjectDetails");
			while(it.hasNext()) {
				Row row =(Row) it.next();
				JSONObject projectObj = new JSONObject();
				Row descriptionRow = dObject.getRow("ProjectDescription", new Criteria(Column.getColumn("ProjectDescription", "PROJECTID"), row.get("PROJECTID"), QueryConstants.EQUAL));
				projectObj.put("id",String.valueOf((Long)row.get("PROJECTID")));
				projectObj.put("title", (String)row.get("TITLE"));
				// The description comes from the joined description row, stripped of HTML and
				// trimmed to 500 characters; a null description becomes an empty string.
				projectObj.put("description", StringUtil.getInstance().getUnHTMLTrimmedString(descriptionRow.get("DESCRIPTION")!=null?(String)descriptionRow.get("DESCRIPTION"):"", 500));
				
				JSONObject portalDetails = new JSONObject();
				portalDetails.put("id", String.valueOf((Long)row.get("HELPDESKID")));
				portalDetails.put("name", helpdeskNames.get((Long)row.get("HELPDESKID")));//No i18n 
				projectObj.put("portal", portalDetails);

				projectMatchingArray.put(projectObj);
			}
		}
		return projectMatchingArray;
	}
	
	private JSONArray luceneSearchAcrossPortalInSolution(String searchText) throws Exception
	{
		JSONArray solutionMatchingArray = new JSONArray();
		if(!LuceneIndexUtil.getInstance().isLuceneSearchEnabled()) {
			return solutionMatchingArray;
		}
		// Like the request helper, this honours the "false" flag for a single-portal search and
		// restores the saved portal in the finally block.
		Long oldHelpdeskId = MDHThreadLocal.getHelpdesk();
		List<Long> accessiblePortalIds = new ArrayList<>();
		if("false".equalsIgnoreCase((String) MDHThreadLocal.getAdditionalInfo("luceneSearchInAllPortal")))
		{
			accessiblePortalIds.add(MDHThreadLocal.getHelpdesk());
		}
		else
		{
			accessiblePortalIds.addAll(MDHSettings.getInstance().getAccessiblePortals().keySet());
		}
		try {
			Long moduleID = LuceneIndexUtil.getInstance().getSearchModuleID("Solution");
			int endIndex = getRowCountForGlobalSearch();
			Map<Long,String> helpdeskNames = MDHSettings.getInstance().getAllHelpdeskNames();
			AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName(AESDPBRIDGE).newInstance();

			// The bridge query's base criteria are read once, so each portal's criteria are
			// rebuilt from them and do not pile up across iterations.
			SelectQuery solutionSearchQuery = sdpBridge.getSolutionsSelectQuery();
			Criteria solutionCriteria = solutionSearchQuery.getCriteria();
			for(Long portalId : accessiblePortalIds)
			{
				MDHThreadLocal.loadHelpdeskDetails(portalId);

				String userType = ServiceDeskUtil.getInstance().getUserType();
				// Technicians need ViewSolutions, and requesters need the bridge's solution-access
				// check; any other user type passes without a check.
				if("Technician".equals(userType))
				{
					if(!ServiceDeskUtil.getInstance().isUserContainsRole("ViewSolutions"))
					{
						continue;
					}
				}
				else if("Requester".equals(userType))
				{
					if(!sdpBridge.canRequesterAccessSolution())
					{
						continue;
					}
				}
				// The Lucene search runs once per portal, after that portal has been loaded into
				// the thread context; a portal with no hits is skipped.
				ArrayList<Long> solutionSearchResultSet = LuceneIndexUtil.getInstance().search(moduleID, searchText);
				if(solutionSearchResultSet == null || solutionSearchResultSet.isEmpty()) {
					continue;
				}

				Criteria searchCriteria = new Criteria(Column.getColumn("Solution", "SOLUTIONID"),solutionSearchResultSet.toArray(), QueryConstants.IN);
				Criteria crit = searchCriteria.and(solutionCriteria);
				solutionSearchQuery.setCriteria(crit);
				// Users who are not technicians get the requester criteria applied to the query
				// before it runs.
				if(!"Technician".equals(ServiceDeskUtil.getInstance().getUserType()))
				{
					sdpBridge.applyRequesterCriteria(solutionSearchQuery, null);
				}
				solutionSearchQuery.setRange(new Range(1, endIndex));
				DataObject solutionDObj = DataAccessUtil.getInstance().get(solutionSearchQuery);
				if(solutionDObj.containsTable("Solution"))
				{
					Iterator it = solutionDObj.getRows("Solution");
					while(it.hasNext())
					{
						Row row =(Row) it.next();
						JSONObject solutionObj = new JSONObject();
						solutionObj.put("id", String.valueOf((Long)row.get("SOLUTIONID")));
						solutionObj.put("title", (String)row.get("TITLE"));
						solutionObj.put("description",StringUtil.getInstance().getUnHTMLTrimmedString(row.get("DESCRIPTION")!=null?(String)row.get("DESCRIPTION"):"", 500));
						JSONObject portalDetails = new JSONObject();
						portalDetails.put("id", String.valueOf((Long)row.get("HELPDESKID")));

						portalDetails.put("name", helpdeskNames.get((Long)row.get("HELPDESKID")));//No i18n 
						solutionObj.put("portal", portalDetails);

						solutionMatchingArray.put(solutionObj);

						// The total across portals is capped at the configured limit, returning as
						// soon as it is reached.
						if(solutionMatchingArray.length() == endIndex)
						{
							return solutionMatchingArray;
						}
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			MDHThreadLocal.loadHelpdeskDetails(oldHelpdeskId);
		}

		return solutionMatchingArray;
	}
	
	private JSONArray luceneSearchAcrossPortalInAnnouncement(String searchText) throws Exception {
		JSONArray announcementMatchingArray = new JSONArray();
		if(!LuceneIndexUtil.getInstance().isLuceneSearchEnabled()) {
			return announcementMatchingArray;
		}
		int endIndex = getRowCountForGlobalSearch();
		Long userId = MDHThreadLocal.getUserId();
		Long oldHelpdeskId = MDHThreadLocal.getHelpdesk();
		try {
			// For an all-portal search, the thread's portal and user are cleared before the bridge
			// call, and the user id is passed to it explicitly; a single-portal search keeps the
			// thread context.
			if(!"false".equalsIgnoreCase((String) MDHThreadLocal.getAdditionalInfo("luceneSearchInAllPortal")))
			{
				 MDHThreadLocal.setHelpdeskId(null);
				 MDHThreadLocal.setUserId(null);
			}
			
			AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName(AESDPBRIDGE).newInstance();
			ArrayList<Long> result  = sdpBridge.getAnnouncementIds(searchText, endIndex, userId);
			if(result==null || result.isEmpty()) {
				return announcementMatchingArray;
			}
			JSONObject details = sdpBridge.getAnnouncementDetailsAsJSON(result, true);
			// Announcement details come back keyed, and they are appended in the key iteration
			// order of the returned JSON object.
			for(Object name : details.keySet()) {
				announcementMatchingArray.put(details.get((String) name));
			}
		}
		catch (Exception e){
			e.printStackTrace();
		}
		finally {
			 // The saved portal and user are restored with plain setters, not with
			 // loadHelpdeskDetails as in the other helpers.
			 MDHThreadLocal.setHelpdeskId(oldHelpdeskId);
			 MDHThreadLocal.setUserId(userId);
		}
		return announcementMatchingArray;
	}
	
	private int getRowCountForGlobalSearch() throws Exception
	{
		// Defaults to 25. A configured value is used only when it is positive and not 25, and it
		// is capped at 100: 40 gives 40, 150 gives 100, and 0 or -3 gives 25. A value that is not
		// numeric throws.
		int endIndex = 25;
		DataObject dObj = ServiceDeskUtil.getInstance().getGlobalConfigCache();
		Row rowObj = dObj.getRow("GlobalConfig", new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),"GLOBALSEARCHACROSSPORTAL",QueryConstants.EQUAL));//No i18n 
		if(rowObj != null)
		{
			endIndex = Integer.valueOf((String)rowObj.get("PARAMVALUE"));//No i18n 

			endIndex = (endIndex != 25) && (endIndex > 0)?Math.min(endIndex, 100):25;
		}

		return endIndex;
	}
	
	private  void  showRestartBanner(JSONObject inputJSON) throws Exception
	{
		// Alias_Url_Updated_Instances holds portal names joined by "///,///"; this adds the given
		// portal's name at most once.
		SecuritySettingsUtil sutil = new SecuritySettingsUtil();
		boolean alreadyAvailable = false;
		if(sutil.getPropertyValue("Alias_Url_Updated_Instances") != null ){  
			Map<String,String> map=new HashMap<>();
			// Names are compared exactly, so with "A" stored, adding "B" gives "A///,///B", while
			// adding "A" again leaves the value unchanged.
			String[] instances = sutil.getPropertyValue("Alias_Url_Updated_Instances").split("///,///");
			for(String instance:instances) 
			{
	            if(instance.equals(inputJSON.get("name").toString())) 
	            {
                   alreadyAvailable = true;
	               break;
	             }
	            
	          }   
			if(alreadyAvailable)
			{
				map.put("Alias_Url_Updated_Instances",sutil.getPropertyValue("Alias_Url_Updated_Instances"));  
			}
			else
			{
				map.put("Alias_Url_Updated_Instances",sutil.getPropertyValue("Alias_Url_Updated_Instances")+"///,///"+inputJSON.get("name").toString());//No i18n
			}
			ArrayList<String> deleteAttr=new ArrayList<>();
	        deleteAttr.add("Alias_Url_Updated_Instances");//No i18n
			// The old property is removed from the restart properties before the merged value is
			// written back.
			sutil.removeAttributeFromRestartProperties(deleteAttr);
			sutil.writeServerDetailsInProp(map);   
		}
		else 
		{  
			Map<String,String> map=new HashMap<>();
			map.put("Alias_Url_Updated_Instances",inputJSON.get("name").toString());//No i18n 
		    sutil.writeServerDetailsInProp(map);
		}
	}
	
	private void addSuccessMessage(APIRequest apiRequest, boolean fromUpdateBanner) throws Exception
	{
		// The restart message lists the display names of every portal in the property, so the
		// property must already exist; callers write it first.
		SecuritySettingsUtil sutil = new SecuritySettingsUtil();
		EntityMessages messages = new EntityMessages();
		Object[] helpdeskNames = new Object[1];
		helpdeskNames[0]="";  
		String[] instances = sutil.getPropertyValue("Alias_Url_Updated_Instances").split("///,///");
		helpdeskNames[0] = MDHSettings.getInstance().getAliasURLUpdatedHelpdeskName(instances);
	    messages.addLocalizedMesasge(MessageType.SUCCESS, "sdp.esm.portal.urlredirection.update.restartmessage", helpdeskNames);	  
	    // An UPDATE that did not come from a banner rename gets a second message naming the edited
	    // portal; add and updateBannerInstanceName produce only the first.
	    if(apiRequest.operation == EntityOperation.UPDATE && !fromUpdateBanner)
		{
			String[] currentUpdatedInstanceName = new String[1];
			currentUpdatedInstanceName[0] = apiRequest.inputData.getCurrentBeanObject().get("name").toString();
			messages.addLocalizedMesasge(MessageType.SUCCESS, "sdp.esm.portal.urlredirection.update.restartmessage", currentUpdatedInstanceName);
		}
	    apiRequest.er.addMessages(messages);
	}
	
	@Override
	protected Criteria getHistoryScopeCriteria(NavigationInfo navigationInfo) throws Exception
	{
	Criteria cri = null;
		// In an MDH setup without the organization-admin flag, only portal owners see history,
		// limited to entries whose ENTITYID is the current portal. Otherwise the history is
		// limited to entries with a null HELPDESKID.
		if(MDHSettings.getInstance().isMDHSetup() && !MDHThreadLocal.isOrgAdminOperationEnabled())
		{
			if(MDHSettings.getInstance().isPortalOwner())
			{
				cri =  new Criteria(Column.getColumn("AdminAuditHistory", "ENTITYID"), MDHThreadLocal.getHelpdesk(),QueryConstants.EQUAL);
			}
			else
			{
				throw new SDPAPIException(4002);
			}
		}
		else
		{
                 cri =  new Criteria(Column.getColumn("AdminAuditHistory", "HELPDESKID"), null,QueryConstants.EQUAL);
		}
		
		// The scope built here is merged with the base class scope, not used in its place.
		return APIFrameworkUtil.mergeCriteria(super.getHistoryScopeCriteria(navigationInfo), cri);
	}
	
	
	
	@Override
	protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception{
		// Differences in internalname, compared case-insensitively, are dropped from audit diffs;
		// they are collected first and removed afterwards so the list is not changed while it is
		// iterated.
		List<FieldDiff> diffs = super.getDiff(olddo, newdo);
		List<FieldDiff> toRemove = new ArrayList<>();
		for(FieldDiff diff : diffs){
			String fieldName = diff.getFieldOrColName();
			if("internalname".equalsIgnoreCase(fieldName)){
				toRemove.add(diff);
			}
		}
		diffs.removeAll(toRemove);
		return diffs;
	}
	
	private void updateBannerInstanceName(APIRequest apiRequest, String oldHelpdeskName, String newHelpdeskName) throws Exception
	{
		String helpdeskNames = "";
		boolean updatedHelpdeskAvailble = false;
		
		SecuritySettingsUtil sutil = new SecuritySettingsUtil();
		
		
			// The rename applies only while a server restart is pending and the old server
			// configuration holds the banner property.
			if(SecuritySettingsUtil.isRestartServerRequired())
			{
				if(sutil.getAllPropertyValuesOfOldServerConfig().contains("Alias_Url_Updated_Instances"))
					{
						
						// The list is rebuilt with the old name replaced in place, so "A///,///B"
						// renamed from B to C becomes "A///,///C"; the other names keep their
						// order.
						String[] instances = sutil.getPropertyValue("Alias_Url_Updated_Instances").split("///,///");
						
						for(int instanceIndex = 0; instanceIndex<instances.length ; instanceIndex++)
						{
							if(instances[instanceIndex].equals(oldHelpdeskName))
							{
								if(instanceIndex == 0){
									helpdeskNames = newHelpdeskName;
									
								} else {
								helpdeskNames += "///,///"+newHelpdeskName;
								} 
								updatedHelpdeskAvailble = true;
							} else {
								if(instanceIndex == 0){
									helpdeskNames = instances[instanceIndex];
								} else {
								helpdeskNames += "///,///"+instances[instanceIndex];
								}
							}
						}
					
							// The property is rewritten, and the restart message re-added, only
							// when the old name was actually in the list.
							if(updatedHelpdeskAvailble) {
								Map<String, String> map = new HashMap<>();
								map.put("Alias_Url_Updated_Instances", helpdeskNames);
								ArrayList<String> deleteAttr = new ArrayList<>();
								deleteAttr.add("Alias_Url_Updated_Instances");
								sutil.removeAttributeFromRestartProperties(deleteAttr);
								sutil.writeServerDetailsInProp(map);
								addSuccessMessage(apiRequest, true);
						}
					}
				
			}
					
	}
	
	
	
		public void mediaPostDBOperation(EntityEvent event ,Long entityId) throws Exception
	{
		// Clears the organization-admin flag that isAuthorized enabled for media requests.
		MDHThreadLocal.disableOrgAdminOperation();
	}
		
	private void updateOrganizationReorderPortal(Long[] entityIDs,boolean isAllowed) throws Exception
	{
		// The organization's current order; every submitted id must appear in it, or 4001 is
		// thrown before anything changes.
		List<Long> helpdeskIDs = MDHSettings.getInstance().getHelpdeskIDsByIndex();
		for(Long id : entityIDs) //for all the portal should be mapped to organization or else return invalid portal ID Exception
		{
			if(!helpdeskIDs.contains(id))
			{
				throw new SDPAPIException("mdh.invalid.instance.id.provided",4001);
			}
		}
		boolean isUpdated =false;
		for(int i=0;i<helpdeskIDs.size();i++) // isUpdated is true only when the new order differs from the current one
		{
			// Positions are compared one by one: a current order [3,5,9] against a submission of
			// [5,3,9] differs at the first position.
			if(!entityIDs[i].equals(helpdeskIDs.get(i)))
			{
				isUpdated = true;
				break;
			}
		}
		
		ArrayList<FieldDiff>fieldDiffArrayList=new ArrayList<>();
		String message = "\""+ServiceDeskUtil.getInstance().getUserName()+"\" ";
		if(isUpdated)
		{
			message+="has reordered the portals as [";
			// All HelpDeskDetails rows are loaded and REORDERED_INDEX is set from 1 in the
			// submitted order; a submitted id with no row is skipped without using up an index.
			DataObject dObject = DataAccessUtil.getInstance().get("HelpDeskDetails",(Criteria)null);
			if(dObject.containsTable("HelpDeskDetails"))
			{
				Long helpdeskID = null;
				Row rowObj      = null;
				int index = 1;						
				String helpdeskNames = null;
				for(int i=0; i< entityIDs.length; i++)
				{
					helpdeskID=entityIDs[i];
					rowObj=dObject.getRow("HelpDeskDetails",new Criteria(Column.getColumn("HelpDeskDetails", "ID"),helpdeskID, QueryConstants.EQUAL));
					
					if(rowObj != null)
					{
						if(helpdeskNames==null) 
						{
							helpdeskNames = "'"+rowObj.getString("DISPLAYNAME")+"'";
						}
						else 
						{
							helpdeskNames += ", '"+rowObj.getString("DISPLAYNAME")+"'";
						}
						rowObj.set("REORDERED_INDEX",index);
						dObject.updateRow(rowObj);
						index++;
					}
				}
				message += helpdeskNames;
				fieldDiffArrayList.add(new FieldDiff("portal_reoder_index",null, helpdeskNames));
				
				// All the new indexes are persisted in one update, after every row has been
				// changed in memory.
				ResourcesUtil.getInstance().update(dObject);
				message += "] for the organization";

			}
		}
		boolean previous_value = MDHSettings.getInstance().isUserAllowedToReorderPortal();//the setting is updated only when it changes
		// The reorder setting is written only when it changes, and its text is joined to any
		// reorder text with " and ".
		if(isAllowed != previous_value)
		{
			if (isUpdated) 
			{
				message +=" and ";
			}
			GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("IS_USER_ALLOW_TO_REORDER_INSTANCE","ESMPortalCustomization",String.valueOf(isAllowed));
			
			if(isAllowed)
			{
				message += "has allowed users and technicians to reoder their accessible portals.";	
			}
			else
			{
				message += "has restricted users and technicians to reoder their accessible portals.";
			}
			
			fieldDiffArrayList.add(new FieldDiff("allow_user_and_technician_to_reorder",previous_value,isAllowed));
		}
		
		// The system log is written only when the order changed, while the audit below also
		// records a change to the setting alone.
		if (isUpdated)
		{
			ServiceDeskUtil.getInstance().populateSystemLog("ESM","Organize instance",message,"",2, 2);
		}
		if(fieldDiffArrayList.size() > 0)
		{
			HashMap<String,Object>paramMap=new HashMap<>();
			paramMap.put("module","portalcustomizations");
			paramMap.put("entityId", 1L);
			paramMap.put("operation", "edit");
			paramMap.put("subEntityModule","organize_instances");
			paramMap.put("name","Organize Instances successfully Updated.");
			AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList,null,paramMap);
		}
			
	}
	
	private void updateUserReorderPortal(Long[] entityIDs , Long userID) throws Exception
	{
		// The user's accessible portals, in their current order; every submitted id must be among
		// them.
		Map<Long,String> accessiblePortalDetails = MDHSettings.getInstance().getAccessiblePortals(userID, true);
		
		for(Long id : entityIDs)
		{
			if(!accessiblePortalDetails.containsKey(id))
			{
				throw new SDPAPIException("mdh.invalid.instance.id.provided",4001);
			}
		}
		// The current order is taken from the map's key iteration order and compared position by
		// position with the submitted ids.
		Object[] accessiblePortalIDs = accessiblePortalDetails.keySet().toArray();
		boolean isUpdated =false;
		
		for(int j=0;j<accessiblePortalIDs.length;j++) // isUpdated is true only when the new order differs from the current one
		{
			if(!entityIDs[j].equals(Long.valueOf(accessiblePortalIDs[j].toString())))
			{
				isUpdated = true;
				break;
			}
		}
		if(isUpdated)
		{
			ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<>();
			Long oldHelpdeskID =null;
			Long helpdeskID    =null;
			Row rowObj =null;
			int index=1;
			String message="\""+ServiceDeskUtil.getInstance().getUserName()+"\" has reordered the portals as [";
			// When the user already has reorder rows, existing rows get new indexes and missing
			// portals get new rows; a user without rows gets a full set inserted below.
			DataObject dObject = SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITH_NOTIFICATION.get("UserReorderHelpDeskDetails",new Criteria(Column.getColumn("UserReorderHelpDeskDetails", "USERID"), userID,QueryConstants.EQUAL));
			if(dObject.containsTable("UserReorderHelpDeskDetails"))
			{
				for (int i = 0; i < entityIDs.length; i++)
				{
					helpdeskID = entityIDs[i];
					oldHelpdeskID = Long.valueOf(accessiblePortalIDs[i].toString());
					fieldDiffArrayList.add(new FieldDiff("ids",oldHelpdeskID,helpdeskID));
					rowObj=dObject.getRow("UserReorderHelpDeskDetails",new Criteria(Column.getColumn("UserReorderHelpDeskDetails", "HELPDESKID"),helpdeskID, QueryConstants.EQUAL));
					// The audit diff for each position records the old id at that position and the
					// newly submitted one.
					if(rowObj !=null)
					{
						rowObj.set("REORDERED_INDEX",index);
						dObject.updateRow(rowObj);
	
					}
					else
					{
						rowObj = new Row("UserReorderHelpDeskDetails");
						rowObj.set("USERID",userID);
						rowObj.set("HELPDESKID",helpdeskID);
						rowObj.set("REORDERED_INDEX",index);
						dObject.addRow(rowObj);
					}
	
					if(index !=1)
					{
						message+=", '"+MDHSettings.getInstance().getHelpdeskName(helpdeskID)+"'";
					}
					else
					{
						message+="'"+MDHSettings.getInstance().getHelpdeskName(helpdeskID)+"'";
					}
					index++;
				}
				SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITH_NOTIFICATION.update(dObject);
	
			}
			else
			{
				// The first reorder for this user inserts one row per portal, with indexes
				// starting at 1; no per-position audit diffs are collected in this branch.
				dObject = ResourcesUtil.getInstance().constructDataObject();
				for(int i = 0 ; i<entityIDs.length;i++)
				{
					helpdeskID=entityIDs[i];
					if(index!=1)
					{
						message+=", '"+MDHSettings.getInstance().getHelpdeskName(helpdeskID)+"'";
					}
					else
					{
						message +="'"+MDHSettings.getInstance().getHelpdeskName(helpdeskID)+"'";
					}
					rowObj      = new Row("UserReorderHelpDeskDetails");
					rowObj.set("USERID", userID);
					rowObj.set("HELPDESKID", helpdeskID);
					rowObj.set("REORDERED_INDEX",index);
					dObject.addRow(rowObj);
					index++;
				}
				SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITH_NOTIFICATION.add(dObject);
			}
			
			message += "].";
			ServiceDeskUtil.getInstance().populateSystemLog("ESM", "Organize instance",message, "", 2, 2);
		
			if(fieldDiffArrayList.size() > 0)
			{
				HashMap<String,Object>paramMap=new HashMap<>();
				paramMap.put("module","portalcustomizations");
				paramMap.put("subEntityModule","reorder_instances");
				paramMap.put("entityId", 1L);
				paramMap.put("operation", "edit");
				paramMap.put("name","The user portal reorder has been completed successfully.");
				boolean isOrgAdminEnabledOperation = !MDHThreadLocal.isESMDirectory() && MDHSettings.getInstance().isRetiredHelpdesk(MDHThreadLocal.getHelpdesk());  // the request is not from the org portal and the current portal is retired
				try {

					if (isOrgAdminEnabledOperation) {  // enable the org admin operation for the audit and disable it back once done
						MDHThreadLocal.setOrgAdminOperation(true);
					}
					AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null, paramMap);
				} finally {
					if (isOrgAdminEnabledOperation) {
						MDHThreadLocal.setOrgAdminOperation(false);
					}
				}
			}
				
		}
	}
	
	@Override
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception{
		Long helpdeskID = entityJSON.getLong("id");
		boolean isCustomPortal = MDHSettings.getInstance().isCustomHelpdesk(helpdeskID);
		// The custom flag and the 1-based position are read before the base delete removes the
		// portal; a portal second in the list gives index 3, since indexOf returns 1.
		int index = MDHSettings.getInstance().getHelpdeskIDsByIndex().indexOf(helpdeskID)+1;
		super.handleDelete(entityDO, apiRequest, entityJSON);
		// For custom portals only, the remaining indexes are shifted from that position, the
		// users' reorder rows for the portal are deleted and a system log entry is written.
		if(isCustomPortal)
		{
			MDHUtil.getInstance().updateHelpdeskIndex(index);
			ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("UserReorderHelpDeskDetails", "HELPDESKID"), helpdeskID, QueryConstants.EQUAL));
			MDHSettings.getInstance().populateCommonMessageInSystemLog("ESM", "custom instance", entityJSON.getString("name")+" custom instance is deleted", "custom instance deletion", "Delete", MDHThreadLocal.getUserId());
		}
	}
}
