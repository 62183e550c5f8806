/*
 * Serves the admin screen for defining roles. Request parameters "id" and "mode" select one path:
 * list who holds a role, load a role into the RoleDefForm for viewing or editing, prepare the
 * delete confirmation, delete a role, or save a new or edited role. A role is an AaaRole row, and
 * each permission it grants is an AaaImpliedRole row pointing at another AaaRole row, looked up by
 * name in a snapshot of the whole AaaRole table. addPermissionsIntoRoleDO builds those rows from
 * the form arrays, and setPermissionsInForm maps them back by name substrings. Saves and deletes
 * also write admin audit history and a system log line.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.setup.form.RoleDefForm;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.IntegrationKeyUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.sdpod.v3api.utils.AssetBookingUtil;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.servicedesk.asset.thread.DCBundlingThread;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no instance fields besides the static logger; every value a request needs lives in locals,
 * the RoleDefForm and request attributes, and the protected methods at the end are hooks a
 * subclass can override.
 */
public class RoleDefAction
{
	private static Logger logger = Logger.getLogger(RoleDefAction.class.getName());

	/**
	 * Dispatches on the "id" and "mode" request parameters. viewRoleToTech, edit, view,
	 * fetch_tech_dtls and delete need both; update, add and cancel are matched only when id or
	 * mode is missing, and work from the form's itemID instead. Every path that does not return
	 * early ends by loading the role list and forwarding to retPage, which is "rolePage" unless
	 * fetch_tech_dtls switched it to "techPage".
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response)
	throws Exception
	{
		// On a remote server the whole screen is refused before the form is read or any query
		// runs.
		if(ServiceDeskUtil.getInstance().isRemoteServer())
		{
			return mapping.findForward("AuthError");
		}
		
		logger.log(Level.INFO,"Inside RoleDefAction ......... ");

		// The header tab label is resolved from the request's resource bundle before any branch,
		// so every forward after this point carries it.
		request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));

		// Every form value is read once here. A permission array is null when none of its boxes
		// was ticked, and the save paths below treat null as "grant nothing from that group".
		RoleDefForm f = (RoleDefForm)form;
		String roleID=f.getItemID();
		logger.log(Level.FINEST, "roleID : {0}", roleID);
		String roleName=f.getName();
		String roleDesc=f.getDescription();
		String[] woControl=f.getWoControl();
		String[] woFGAAddControl = f.getWoFGAAddControl();
		String[] woFGAEditControl = f.getWoFGAEditControl();
		String[] woFGADeleteControl = f.getWoFGADeleteControl();
		String[] assetControl = f.getAssetControl();
		String[] wsControl = f.getWsControl();
		String[] prControl=f.getPrControl();
		String[] spaceControl=f.getSpaceControl();
		String[] maintControl=f.getMaintControl();
		String[] chControl=f.getChControl();
		String[] relControl=f.getRelControl();
		String[] cmdbControl=f.getCMDBControl();
		String[] purchaseControl=f.getPurchaseControl();
		String[] purchaseRequestControl=f.getPurchaseRequestControl();
		String[] assetFGAAddControl = f.getAssetFGAAddControl();
		String[] contractControl=f.getContractControl();
		String[] solutionControl=f.getSolutionControl();
		String[] productControl=f.getProductControl();
		String[] reportsControl=f.getReportsControl();
		String[] announcementControl=f.getAnnouncementControl();
		String[] purchaseFGAControl=f.getPurchaseFGAControl();
		String[] timesheetControl = f.getTimesheetControl();
		String[] wsFGAEditControl = f.getWsFGAEditControl();
		// showAssignedRequests is compared with equals in both save paths without a null check,
		// which is why setFormValuesNull resets it to "All" instead of null.
		String showAssignedRequests = f.getShowAssignedRequests();
		String productTypeControl=f.getProductTypeControl();
		// The button values are only logged and later cleared; the path that runs is chosen by
		// mode, and updateAndAddNew and addAndAddNew only choose the panel shown afterwards.
		String updateButton=f.getUpdateButton();
		logger.log(Level.FINEST, "updateButton : {0}", updateButton);
		String updateAndAddNew=f.getUpdateAndAddNew();
		logger.log(Level.FINEST, "updateAndAddNew : {0}", updateAndAddNew);
		String cancel=f.getCancel();
		logger.log(Level.FINEST, "cancel : {0}", cancel);
		String addButton=f.getAddButton();
		logger.log(Level.FINEST, "addButton : {0}", addButton);
		String addAndAddNew=f.getAddAndAddNew();
		logger.log(Level.FINEST, "addAndAddNew : {0}", addAndAddNew);
		String[] discoveryFGAControl=f.getDiscoveryFGAControl();   
		String[] reportsFGAControl=f.getReportsFGAControl();   
		String[] resourceMgmt=f.getResourcemgmt();
		// divToShow picks the panel: "listView" by default, "detView" after loading a role for
		// edit or view, after the save-and-add-new buttons, and after any failed save.
		String divToShow = "listView";
		String modifyUnapprovedUser = f.getModifyUnapprovedUser();
		// enableMaps starts as an empty string and takes the form value only when isMSPOrSCP and
		// IS_MAPS_ENABLED both hold; the later enableMaps != null checks sit under those same
		// conditions, so they only ever see the form value.
		String enableMaps = "";
		if(ServiceDeskUtil.isMSPOrSCP()) {
			if(ServiceDeskUtil.IS_MAPS_ENABLED) {
				enableMaps = f.getEnableMaps();
			}
		}


		// rolID, from the "id" parameter, drives the view, edit, fetch and delete modes; roleID,
		// from the form's itemID, drives update. The two values are separate.
		String rolID = request.getParameter("id");
		String mode = request.getParameter("mode");
		
		// confirm_delete is only tested for null: any value, even an empty one, makes the delete
		// branch skip the assignment checks.
		String confirm_delete = null;
		confirm_delete = request.getParameter("confirm_delete");

		// Read only by the delete path, where it is combined with isOutgoingMailConfigured before
		// any mail is sent.
		boolean enableMailNotify = f.getEnableMailNotify();

		String retPage = "rolePage";
		// roleBuf collects a plain-text description of the saved role for the system log; only the
		// update and add paths fill it.
		StringBuffer roleBuf = new StringBuffer();
		logger.log(Level.INFO,"Role id : {0}, Mode : {1}", new Object[]{rolID, mode});
		// Default role ids come back as strings, so every contains check below compares against
		// the raw id text; an id parameter of "012" would not match a stored "12".
		Vector defaultRoleIds = getDefaultRoleIds();
		// Mandatory role names are both handed to the page and used as a name-based guard: delete
		// refuses them and update sends them through the auth check.
		Vector mandatoryPermissions = ServiceDeskUtil.getMandatoryRoles();
		request.setAttribute("mandatoryPermissions",mandatoryPermissions);

		// Looked up once; the fetch, delete and list paths reuse this flag to decide whether to
		// set MailConfigured or send mail.
		boolean isOutgoingMailConfigured=ServiceDeskUtil.getInstance().isOutgoingMailConfigured();

		if(rolID != null && mode != null)
		{
			// Lists the technicians and integration keys that hold the role and returns directly,
			// skipping the list setup at the end of the method.
			if(mode.equalsIgnoreCase("viewRoleToTech"))
			{

				Long roleId = new Long(rolID);
				// The current AI-agent flag is saved, forced to true only for the technician
				// query, and restored in finally, so the thread-local keeps its earlier value even
				// when the query throws.
				boolean isAiAgentEnabled = MDHThreadLocal.isAIAgentEnabled();
				try{
					MDHThreadLocal.setAIAgentEnabled(true);
					DataObject dobj = UserAdminUtil.getInstance().getTechniciansWithRole(roleId);
					setTechnicianNames(dobj,request);
				}finally{
					MDHThreadLocal.setAIAgentEnabled(isAiAgentEnabled);
				}
				// Builds a quoted, comma-separated list in the map's iteration order. Example:
				// keys 7 and 9 named K1 and K2 give "K1", "K2" in quotes with a count of 2; an
				// empty or null map sets neither attribute.
				Map<Long, String> integKeyObj = IntegrationKeyUtil.getInstance().getIntegrationKeysAssociatedToRole(roleId);
				if(integKeyObj != null && integKeyObj.size()>0){
					String integratioKeyNames = null;
					for(Long integrationKeyID : integKeyObj.keySet()){
						if(integratioKeyNames == null){
							integratioKeyNames = "\"" + integKeyObj.get(integrationKeyID) + "\"";
						} else {
							integratioKeyNames = integratioKeyNames + ", \"" + integKeyObj.get(integrationKeyID) + "\"";
						}
					}
					request.setAttribute("INTEGRATION_KEY_NAMES", integratioKeyNames);
					request.setAttribute("INTEGRATION_KEY_COUNTS", integKeyObj.size());
				}
				return mapping.findForward("roletotech");
			}

			else if( mode.equals("edit") || "view".equals(mode) ){

				try
				{
					// Default roles are kept off this screen except the site admin role. A default
					// id reaches the AuthError forward unless the license is MSP and
					// isMSPAccAdminRole accepts it, which the base implementation here never does.
					if(defaultRoleIds.contains(rolID) && !rolID.equals(getSDSiteAdminRoleId().toString())){
						//This if condition is necessary to find out if a Role is the SDSiteAdmin Role or AccountAdmin Role
                        if(!ServiceDeskUtil.isMSPLicense() || !isMSPAccAdminRole(rolID)){
                            return mapping.findForward("AuthError");
                        }
					}

					// getRoleDetails throws a ServiceDeskException coded ER_NO_DATA_EXISTS when
					// the id has no AaaRole row, which the first catch turns into the no-data
					// message while the page keeps the list panel.
					DataObject roleDO = getRoleDetails(new Long(rolID));
					setPermissionsInForm(request,roleDO,form);
					f.setItemID(rolID);
					request.setAttribute("roleID",rolID);
					// isViewMode is stored as a Boolean, true only for mode "view"; edit and view
					// otherwise fill the form the same way.
					request.setAttribute("isViewMode", "view".equals(mode));
					divToShow = "detView";
				}
				catch(ServiceDeskException sde)
				{
					// The table maps error-code names to localized messages, with a
					// Default_Message entry; handleException receives it together with the
					// exception's code.
					Hashtable ht = new Hashtable();
					ht.put("ER_NO_DATA_EXISTS",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.nodata"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.role")));
					ht.put("Default_Message",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.role")));
					ServiceDeskUtil.getInstance().handleException(sde.getErrorCode(),request,ht);

					logger.log(Level.SEVERE, "Exception while fetching the role details ", sde);
				}catch(DataAccessException dae)
				{
					Hashtable ht = new Hashtable();
					ht.put("Default_Message",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.role")));
					ServiceDeskUtil.getInstance().handleException(dae.getErrorCode(),request,ht);

					logger.log(Level.SEVERE, "Exception while fetching the role details ", dae);
				}
				catch(Exception e)
				{
					// Any other failure adds the generic message directly; divToShow stays
					// "listView" in all three catches.
					ServiceDeskUtil.addFailureMessage(request,MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.role")),true);
					logger.log(Level.SEVERE, " Exception while trying to get the role details : ", e);
				}

			}
			else if(mode.equals("fetch_tech_dtls"))
			{

				// Prepares the delete confirmation page: technicians holding the role, integration
				// keys tied to it, mail recipients and a prefilled notification title and body. No
				// data is changed here.
				try
				{
					Hashtable ht = null;
					String title = "";
					String content = "";
					if(checkifRoleisAssigned(new Long(rolID)))
					{
						// Keys are Long user ids, or "<id>_1" strings for users whose account
						// holds no role but this one; values are first names.
						ht = getUsersforRole(new Long(rolID),request );
						if(ht.size()>0)
						{
							// Iterates a copy of the keys, so rewriting values in ht inside the
							// loop does not disturb the iteration.
							ArrayList techIdList = Collections.list(ht.keys());
							for (int i=0;i<techIdList.size();i++)
							{
								Object techKey = techIdList.get(i);
								// Recovers the numeric id from either key form; "42_1" splits to
								// "42", giving 42.
								Long techUserId = (techKey instanceof Long) ? (Long)techKey : Long.valueOf(techKey.toString().split("_")[0]);
								Hashtable<Long, String> techRoles = ServiceDeskUtil.getInstance().getAssociatedRolesForUser(techUserId);
								// The role being deleted is removed from the user's role set
								// first, so the check below judges only what the user would keep.
								techRoles.remove(new Long(rolID));
								// Skips users who would still hold a role outside the restricted
								// list. With a non-zero size the size <= 0 test is false, so the
								// condition reduces to checkModuleDependentRoles != 0. Example:
								// remaining {AERemoteControl's id} counts 0 and the user is
								// marked; remaining {AERemoteControl's id, 500} counts 1 and the
								// user is skipped.
								if(techRoles.size() != 0 && (techRoles.size() <= 0 ||  checkModuleDependentRoles(techRoles) != 0)){
									continue;
								}
								// Marked names get a "#" prefix under isAssetBuild or an MDH setup
								// and a "*" prefix otherwise, matching the two ways the delete
								// path later treats such users: change_as_user versus clearing
								// login_name.
								if(ServiceDeskUtil.getInstance().isAssetBuild() || MDHSettings.getInstance().isMDHSetup()){
									ht.put(techIdList.get(i), "#"+ht.get(techIdList.get(i)));
								}
								else{
									ht.put(techIdList.get(i), "*"+ht.get(techIdList.get(i)));
								}
							}
							// Turns the final ht into the "techArrayList" request attribute;
							// nothing is set when no technician holds the role.
							ServiceDeskUtil.getAsArrayList(ht,request,"techArrayList");
						}				
					}
					// Adds integration key owners to the recipient text in "userEMailId", which
					// getUsersforRole set above only when the role had technicians; without it the
					// text starts empty.
					if(IntegrationKeyUtil.getInstance().isRoleAssignedToIntegrationKey(new Long(rolID))){
						Map<Long, String> integKeyObj = IntegrationKeyUtil.getInstance().getIntegrationKeysAssociatedToRole(new Long(rolID));
						if(integKeyObj.size()>0){
							request.setAttribute("INTEGRATION_KEY_DETAILS",integKeyObj);
							String userEMailId = (String) request.getAttribute("userEMailId");
							List<String> userEMailIdsArray = new ArrayList<>();
							if(userEMailId != null){
								userEMailIdsArray = Arrays.asList(userEMailId.split(","));
							}else{
								userEMailId = "";
							}
							ArrayList<String> emailIDs = new ArrayList<>();
							Long ownerID = null;
							String emailID = null; 
							for(Long integrationKeyID : integKeyObj.keySet()){
								ownerID = IntegrationKeyUtil.getInstance().getIntegrationKeyOwnerID(integrationKeyID);
								if(ownerID != null){
									emailID = ServiceDeskUtil.getInstance().getUserEMailID(ownerID);
									// An owner address is added once, and only if it is in neither
									// this loop's list nor the technician list. Example: existing
									// text "A," and owners with addresses A and B give "A,B,";
									// every entry ends with a comma.
									if(emailID != null && !emailIDs.contains(emailID) && !userEMailIdsArray.contains(emailID)){
										emailIDs.add(emailID);
										userEMailId = userEMailId + emailID + ",";
									}
								}
							}
							request.setAttribute("userEMailId", userEMailId);
						}
					}
					// Loads ROLE_DELETE notifications with their descriptions through a left join;
					// only the first Notification and first NotificationToDesc rows of the sorted
					// result are read, to prefill the title and body from an earlier role delete
					// mail. With no such notification both stay empty strings.
					Criteria crit = new Criteria(Column.getColumn("Notification", "NOTIFICATIONTYPE"), "ROLE_DELETE", QueryConstants.EQUAL);
					SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("Notification"));
					sqi.addSelectColumn(Column.getColumn("Notification", "NOTIFICATIONID"));
					Join descJoin = new Join("Notification", "NotificationToDesc", new String[] {"NOTIFICATIONID"}, new String[] {"NOTIFICATIONID"}, Join.LEFT_JOIN);
					sqi.addJoin(descJoin);
					sqi.addSelectColumn(Column.getColumn("NotificationToDesc", "NOTIFICATIONID"));
					sqi.addSelectColumn(Column.getColumn("NotificationToDesc", "DESCRIPTION"));
					sqi.addSelectColumn(Column.getColumn("Notification", "NOTIFICATIONTITLE"));
					sqi.addSortColumn(new SortColumn(Column.getColumn("Notification", "NOTIFICATIONID"), false));
					sqi.setCriteria(crit);
					DataObject dataObj = DataAccessUtil.getInstance().get(sqi);
					if(dataObj!= null && !dataObj.isEmpty()){
						Row notifyRow = dataObj.getFirstRow("Notification");
						title = (String)notifyRow.get("NOTIFICATIONTITLE");
						Row notifyDesc = dataObj.getFirstRow("NotificationToDesc");
						content = (String)notifyDesc.get("DESCRIPTION");
					}
					request.setAttribute("notificationTitle", title);
					request.setAttribute("notificationContent", content);
				}
				catch(Exception e)
				{
					// On any failure the delete-failure message is added, but the method still
					// forwards to techPage.
					logger.log(Level.SEVERE,"Exception occurred while fetching tecnicians.", e);
					ServiceDeskUtil.addFailureMessage(request,MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.role")),true);
				}
								
				if(isOutgoingMailConfigured)	request.setAttribute("MailConfigured","true");
				retPage = "techPage";
			}
			else if(mode.equals("delete"))
			{
				// Deletion accepts only POST and never applies to an AI agent technician role;
				// either case answers 400 and forwards to AuthError before anything is read.
				if(!"post".equalsIgnoreCase(request.getMethod()) || RoleUtils.isAiAgentTechRole(Long.parseLong(rolID)))
                {
                    response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                    return mapping.findForward("AuthError");
                }
                try
				{
					// ret means the role is still in use and blocks deletion. On the first
					// request, without confirm_delete, it becomes true if any technician or
					// integration key holds the role; ASSIGED_FOR names the holder, with
					// INTEGRATION_KEY winning when both apply.
					boolean ret = false;
					boolean isRoleAssignedToIntegrationKey = false;
					Map<Long, String> integKeyObj = null;
					String delSuccess="false";
					if(confirm_delete == null)
					{
						ret = checkifRoleisAssigned(new Long(rolID));
						if(ret)
						{
							request.setAttribute("ASSIGED_FOR","TECHNICIAN");
						}
						isRoleAssignedToIntegrationKey = IntegrationKeyUtil.getInstance().isRoleAssignedToIntegrationKey(new Long(rolID));
						if(isRoleAssignedToIntegrationKey){
							ret = true;
							request.setAttribute("ASSIGED_FOR","INTEGRATION_KEY");
							integKeyObj = IntegrationKeyUtil.getInstance().getIntegrationKeysAssociatedToRole(new Long(rolID));
						}
					} else {
						// A confirmed request leaves ret false, so the role is deleted even while
						// assigned; the integration keys are still loaded so they can be marked
						// inactive after the delete.
						isRoleAssignedToIntegrationKey = IntegrationKeyUtil.getInstance().isRoleAssignedToIntegrationKey(new Long(rolID));
						integKeyObj = IntegrationKeyUtil.getInstance().getIntegrationKeysAssociatedToRole(new Long(rolID));
					}
					request.setAttribute("isRoleAssigned",ret);
					request.setAttribute("ROLE_ID",new Long(rolID));
					if(!ret)
					{
						// Loads the role name through SDRoles left-joined to AaaRole. The same
						// DataObject later serves as the old state in the audit entry, because it
						// is read before the row is deleted.
						SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SDRoles"));
						sql.addSelectColumn(Column.getColumn("AaaRole", "ROLE_ID"));
						sql.addSelectColumn(Column.getColumn("AaaRole", "NAME"));
						Join join = new Join("SDRoles","AaaRole", new String[]{"ROLE_ID"},new String[]{"ROLE_ID"},Join.LEFT_JOIN);
						sql.addJoin(join);

						Criteria roleCrit = new Criteria(Column.getColumn("AaaRole","ROLE_ID"),new Long(rolID),QueryConstants.EQUAL);

						sql.setCriteria(roleCrit);
						DataObject dobj = DataAccessUtil.getInstance().get(sql);
						String roleName1 = null;
						if(dobj.containsTable("AaaRole"))
						{
							roleName1=(String)dobj.getFirstRow("AaaRole").get("NAME");
						}
						// A role is deleted only when its name was found and it is neither a
						// mandatory role by name nor a default role by id; otherwise the
						// mandatory-role failure message is added with the HTML-encoded name.
						if((roleName1!= null) && (!mandatoryPermissions.contains(roleName1)) && !defaultRoleIds.contains(rolID))
						{
							RoleUtils ru = RoleUtils.getInstance();
							// Both holder lists are taken before the delete call below: techList
							// for adjusting each former holder afterwards, and userList only when
							// the role implied ViewInventoryWS or AERemoteControl, for the
							// bundling thread.
							ArrayList<Long> techList = ru.getAllUserForRole(new ArrayList<String>(Arrays.asList(roleName1)), new ArrayList<Long>());  
							ArrayList<String> impliedRoles = ru.getImpliedRolesForList(new JSONArray().put(new JSONObject().put("id", new Long(rolID))));
							ArrayList<Long> userList = null;
							if(impliedRoles != null && impliedRoles.contains("ViewInventoryWS") || impliedRoles.contains("AERemoteControl")) {
								ArrayList roleNames = new ArrayList<String>();
								roleNames.add(roleName1);
								userList = ru.getAllUserForRole(roleNames, new ArrayList<Long>());
							}
							// Deletes by AaaRole.ROLE_ID; the audit entry, success message and log
							// line follow only if this call returns normally, since a thrown
							// DataAccessException jumps to the catch below.
							ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("AaaRole","ROLE_ID"),new Long(rolID),QueryConstants.EQUAL));
							Map parameterMap = getParamMapForRoleAudit(Long.valueOf(rolID), "delete", true);
							AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(null, dobj,parameterMap);
							ServiceDeskUtil.addSuccessMessage(request,MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.success"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.role")));
							ServiceDeskUtil.getInstance().populateSystemLog("Admin","Role","Role Id: \"" + rolID + "\" has deleted.","",2,3);
							delSuccess = "true";
							request.setAttribute("deleteSuccess",delSuccess);
							// For each former holder the roles are re-read after the delete. A
							// holder left with none, or only restricted ones (count 0), is updated
							// through the change_as_user operation under isAssetBuild or MDH
							// setup, and otherwise gets login_name set to JSON null. Holders who
							// keep a standalone role get a history row instead.
							for (Long techID : techList) {
								APIRequest apiReq = null;
								Hashtable<Long, String> techRoles = ServiceDeskUtil.getInstance().getAssociatedRolesForUser(techID);
								if(techRoles.size() == 0 || (techRoles.size() > 0 && checkModuleDependentRoles(techRoles) == 0)){
									if(ServiceDeskUtil.getInstance().isAssetBuild() || MDHSettings.getInstance().isMDHSetup()){
										apiReq = SDPAPIUtil.invokeConvenienceOperation("technician", new Long[]{techID}, null, EntityOperation.UPDATE, null, MDHThreadLocal.getUserId(), false, true, "change_as_user", null, true,false,null,false);
									}
									else{
										JSONObject inputJson = new JSONObject();
										inputJson.put("login_name",JSONObject.NULL); 
										apiReq = SDPAPIUtil.invokeUpdateAPI("technician", techID, null, inputJson, MDHThreadLocal.getUserId(), false, true, true, false, null,false,false);
									}
									// apiReq is assigned in both branches above, so its response
									// status is always available to log here.
									logger.log(Level.INFO,"Response status of change_as_user/Remove login after deleting the role : " + apiReq.result.er.getResultJSON(EntityOperation.UPDATE).optJSONObject("response_status"));
								}
								else {
									handleHistroyForRoleDisassociate(techID, roleName1);
								}
							}
							// Mail goes out only when the admin ticked it and outgoing mail is set
							// up; the sent message is also recorded under ROLE_DELETE in the
							// notification table, which the fetch_tech_dtls path reads back for
							// prefilling.
							if(enableMailNotify && isOutgoingMailConfigured)
							{
								String mailToAddress = f.getMailToAddress();
								String mailccAddress = f.getMailccAddress();
								String mailSubject = f.getMailSubject();
								String mailDescription = f.getMailDescription();
								// Encoding comes before the newline replacement, so the inserted
								// <br/> tags are kept while any markup typed by the admin is
								// escaped.
								mailDescription = IAMEncoder.encodeHTML(mailDescription);
								mailDescription = mailDescription.replaceAll("\n","<br/>");

								Long userID=ServiceDeskUtil.getInstance().getLoggedInUserID(request);
								NotificationFactory notifFactory=NotificationFactory.getInstance();
								String messageId=notifFactory.sendMailNotification(mailToAddress,mailSubject,mailDescription,mailccAddress,"text/html");
								notifFactory.populateNotificationTable(null,userID,mailSubject,mailDescription,"ROLE_DELETE",messageId,mailToAddress,mailccAddress,null,null);
							}
							// Each associated key not already "deleted" is marked inactive; the
							// system log line and bell notification are added only when the key
							// has a known owner.
							if(isRoleAssignedToIntegrationKey && integKeyObj != null && integKeyObj.size()>0){
								Long ownerID = null;
								for(Long integrationKeyID : integKeyObj.keySet()){
									if(!"deleted".equals(IntegrationKeyUtil.getInstance().getIntegrationKeyStatus(integrationKeyID))){
										IntegrationKeyUtil.getInstance().markAsInActive(integrationKeyID);
										ownerID = IntegrationKeyUtil.getInstance().getIntegrationKeyOwnerID(integrationKeyID);
										if(ownerID != null) {
											ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Role", "Role [ ID : \"" + rolID + "\", NAME : \"" + roleName1+"\" ] associated with the integration key [ \"" + integKeyObj.get(integrationKeyID)+"\"] is deleted. The integration key's status is moved to inactive status.", "", 2, 3);
											IntegrationKeyUtil.getInstance().sendIntegrationKeyBellNotification("role_delete" ,integrationKeyID ,ownerID );
										}
									}
								}
							}

							// The bundling thread is started in its own try, so a failure there is
							// only logged and does not replace the success message already added.
							// Type "6" is the same value update passes when the old role implied
							// those permissions and the new one does not.
							try {
								if(userList !=null) {
									DCBundlingThread deleteThread = new DCBundlingThread("6");
									deleteThread.setUserList(userList);
									deleteThread.start();
								}
							} catch(Exception e) {
								logger.log(Level.SEVERE,"Exception while pushing users to DC based on role changes :: " + e.getMessage());
							}
						}
						else
						{
							ServiceDeskUtil.addFailureMessage(request,MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.roles.deleterole.failure.mandatory"),XSSEncoder.getInstance().encodeHTML(roleName1)),false);
						}
					}
				}
				catch(DataAccessException dae)
				{
					logger.log(Level.SEVERE,"Exception occurred while deleting role.", dae);
					// Maps ER_NO_DATA_EXISTS, ER_ROW_IS_REFERENCED and a default to
					// delete-specific messages; any other exception type is only logged and adds
					// no message to the request.
					Hashtable ht = new Hashtable();
					ht.put("ER_NO_DATA_EXISTS",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.nodata"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.role")));
					ht.put("ER_ROW_IS_REFERENCED",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.failure.referenced"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.role")));
					ht.put("Default_Message",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.role")));
					ServiceDeskUtil.getInstance().handleException(dae.getErrorCode(),request,ht);
				}
				catch(Exception e)
				{
					logger.log(Level.SEVERE,"Exception occurred while deleting role.", e);
				}
			}
		}
		else if ("update".equals(mode))
		{
			// Update works from the form, with roleID taken from itemID rather than the id
			// parameter. Only POST is accepted.
			if(!"post".equalsIgnoreCase(request.getMethod()))
            {
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                return mapping.findForward("AuthError");
            }
			Long sdSiteAdminRoleId = getSDSiteAdminRoleId();

			// Protected roles are mandatory names, default ids and AI agent technician roles; they
			// pass only when they are the site admin role, or, under an MSP license, when
			// isMSPAccAdminRole accepts them.
			if((mandatoryPermissions.contains(roleName) || defaultRoleIds.contains(roleID) || RoleUtils.isAiAgentTechRole(Long.parseLong(roleID))) && (sdSiteAdminRoleId == null || !sdSiteAdminRoleId.toString().equals(roleID)))
			{
				// A null roleID is answered with both a redirect to the auth error page and the
				// AuthError forward.
				if(roleID == null)
				{
					response.sendRedirect("/jsp/AuthError.jsp");
					return mapping.findForward("AuthError");
				}

				//This if condition is necessary to find out if a Role is the SDSiteAdmin Role or AccountAdmin Role
				if(!ServiceDeskUtil.isMSPLicense() || !isMSPAccAdminRole(roleID)){
					response.sendRedirect("/jsp/AuthError.jsp");
					return mapping.findForward("AuthError");
				}
			}



			// Every AaaRole row is loaded as a name-to-id lookup for permissions. If this load
			// fails the save is skipped without a user message, and only the button fields are
			// cleared.
			DataObject aaaRoleTbl = null;
			try
			{
				SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("AaaRole"));
				sql.addSelectColumn(Column.getColumn("AaaRole", "*"));
				aaaRoleTbl = DataAccessUtil.getInstance().get(sql);
			}catch(Exception e)
			{
				logger.log(Level.SEVERE, " Exception while trying to get the aaa role table's DO : ", e);
			}


			// Update-and-add-new keeps the detail panel open after the save.
			if(updateAndAddNew!= null)
			{
				divToShow = "detView";
			}


			if(aaaRoleTbl != null)
			{
				try
				{
					// The transaction spans the old-state read, the removal of implied roles and
					// the update, so the catches below can roll all of it back together.
					ResourcesUtil.getInstance().getUserTransaction().begin();

					// roleDO_Old keeps the state before the edit for the change check and the
					// audit entry. userList picks the users for the bundling thread after commit:
					// every holder when the old role implied ViewInventoryWS or AERemoteControl,
					// otherwise only holders whose own implied roles include none of
					// AERemoteControl, ViewInventoryWS or DCAdmin.
					DataObject roleDO_Old = getRoleDetails(new Long(roleID));
					ArrayList<Long> userList = null;
					RoleUtils ru = RoleUtils.getInstance();
					boolean oldRoleHasAESubRole = false;
					if(roleDO_Old.containsTable("AaaRole")) {
						String role = (String)roleDO_Old.getFirstValue("AaaRole","NAME");
						request.setAttribute("roleName",role);
						ArrayList roleNames = new ArrayList<String>();
						roleNames.add(role);
						ArrayList<String> impliedRoles = ru.getImpliedRolesForList(new JSONArray().put(new JSONObject().put("id", new Long(roleID))));
						ArrayList<Long> allRoleUsers = null;
						if(impliedRoles != null && (impliedRoles.contains("ViewInventoryWS") || impliedRoles.contains("AERemoteControl"))) {
							oldRoleHasAESubRole = true;
							userList = ru.getAllUserForRole(roleNames, new ArrayList<Long>());
						} else {
							allRoleUsers = ru.getAllUserForRole(roleNames, new ArrayList<Long>());
							userList = new ArrayList<Long>();
							for(Long usr : allRoleUsers) {
								ArrayList<String> userRoles = ru.getImpliedRolesForUserId(usr);
								if(userRoles != null && (userRoles.contains("AERemoteControl") || userRoles.contains("ViewInventoryWS") || userRoles.contains("DCAdmin"))) {
									continue;
								} else {
									userList.add(usr);
								}
							}
						}
					}

					// All implied permissions of the role are deleted and the role re-read, so
					// roleDO holds only the permissions added below from the form and the fixed
					// lists; an unticked box therefore drops its permission.
					Criteria crit = new Criteria(Column.getColumn("AaaImpliedRole","ROLE_ID"),new Long(roleID),QueryConstants.EQUAL);
					ResourcesUtil.getInstance().delete(crit);

					DataObject roleDO = getRoleDetails(new Long(roleID));

					if (roleDO.containsTable("AaaRole"))
					{
						// The site admin role keeps the name "SDSiteAdmin" whatever name was
						// submitted; any other role takes the submitted name.
						if(sdSiteAdminRoleId != null && roleID.equals(sdSiteAdminRoleId.toString())){
							roleDO.set("AaaRole","NAME","SDSiteAdmin");
						}
						else{
							roleDO.set("AaaRole","NAME",roleName);
						
						}
						roleDO.set("AaaRole","DESCRIPTION",roleDesc);
					}


					Long id = (Long)roleDO.getFirstValue("AaaRole","ROLE_ID");

					// Fixed permission sets are forced onto the built-in admin roles, keyed by the
					// submitted name: SDAccountAdmin under an MSP license, and SDSiteAdmin with a
					// list that depends on isServiceDeskBuild.
					if(ServiceDeskUtil.isMSPLicense() && "SDAccountAdmin".equals(roleName))
                    {
                        String[] defaultRoles = {"ViewAccounts", "CreateAccounts", "ModifyAccounts", "DeleteAccounts", "CreateRequester", "ModifyRequester", "ViewDept", "CreateDept" , "ModifyDept" , "DeleteDept" , "DeleteRequester" , "ViewRequester" , "SDSiteAdmin","InstallAndUnInstall","RunScript","ApprovePO","IncidentBusinessRuleConfig","ViewTechnician","CreateTechnician","DeleteTechnician"};
                        roleDO = addPermissionsIntoRoleDO(aaaRoleTbl,roleDO,id,defaultRoles);
                    }

					if("SDSiteAdmin".equals(roleName))
					{
						String[] defaultRoles = null;

						if(ServiceDeskUtil.getInstance().isServiceDeskBuild())
						{
							defaultRoles = new String[]{"ViewDept","CreateDept","ModifyDept","DeleteDept","ViewTechnician","CreateTechnician","DeleteTechnician","IncidentBusinessRuleConfig"};

						}else
						{
							defaultRoles = new String[]{"ViewDept","CreateDept","ModifyDept","DeleteDept","ViewTechnician","CreateTechnician","DeleteTechnician","ViewRequester","CreateRequester","ModifyRequester","DeleteRequester"};
						}
						roleDO = addPermissionsIntoRoleDO(aaaRoleTbl,roleDO,id,defaultRoles);
					}



					// roleBuf becomes the system log text. Each selected group appends a line such
					// as Inventory: "ViewInventoryWS, ModifyInventoryWS" for the array
					// {"ViewInventoryWS","ModifyInventoryWS"}, and a single name is appended
					// alone. Asset permissions are granted but not written to the log.
					roleBuf.append("Id: \""+id+"\"");
					roleBuf.append("\nName: \""+roleName+"\"");
					roleBuf.append("\nDescription: \""+roleDesc+"\"");

					if(assetControl!=null)
					{
						roleDO = addPermissionsIntoRoleDO(aaaRoleTbl,roleDO,id,assetControl);
					}
					if(wsControl!=null)
					{
						roleDO = addPermissionsIntoRoleDO(aaaRoleTbl,roleDO,id,wsControl);
						roleBuf.append("\nInventory: \"");
						for (int i=0;i<wsControl.length;i++)
						{
							if (i==0)
							{
								roleBuf.append(wsControl[i]);
							}
							else
							{
								roleBuf.append(", "+wsControl[i]);
							}
						}
						roleBuf.append("\"");
					}
					if(purchaseControl!=null)
					{
						roleDO = addPermissionsIntoRoleDO(aaaRoleTbl,roleDO,id,purchaseControl);
						roleBuf.append("\nPurchase: \"");
						for (int i=0;i<purchaseControl.length;i++)
						{
							if (i==0)
							{
								roleBuf.append(purchaseControl[i]);
							}
							else
							{
								roleBuf.append(", "+purchaseControl[i]);
							}
						}
						roleBuf.append("\"");
					}
					// Purchase request permissions are saved only while purchase requests are
					// enabled; the submitted values are otherwise dropped.
					if(purchaseRequestControl!=null && ServiceDeskUtil.getInstance().isPurchaseRequestEnabled())
					{
						roleDO = addPermissionsIntoRoleDO(aaaRoleTbl,roleDO,id,purchaseRequestControl);
						roleBuf.append("\nPurchaseRequest: \"");
						for (int i=0;i<purchaseRequestControl.length;i++)
						{
							if (i==0)
							{
								roleBuf.append(purchaseRequestControl[i]);
							}
							else
							{
								roleBuf.append(", "+purchaseRequestControl[i]);
							}
						}
						roleBuf.append("\"");
					}
					if(assetFGAAddControl != null)
					{	
						roleDO = addPermissionsIntoRoleDO(aaaRoleTbl,roleDO,id,assetFGAAddControl);
						roleBuf.append("\nPurchase Advance Permission: \"");
						for (int i=0;i<assetFGAAddControl.length;i++)
						{
							if (i==0)
							{
								roleBuf.append(assetFGAAddControl[i]);
							}
							else
							{
								roleBuf.append(", "+assetFGAAddControl[i]);
							}
						}
						roleBuf.append("\"");
					}

					if(cmdbControl!=null)
					{
						roleDO = addPermissionsIntoRoleDO(aaaRoleTbl,roleDO,id,cmdbControl);
						roleBuf.append("\nCMDb: \"");
						for (int i=0;i<cmdbControl.length;i++)
						{
							if (i==0)
							{
								roleBuf.append(cmdbControl[i]);
							}
							else
							{
								roleBuf.append(", "+cmdbControl[i]);
							}
						}
						roleBuf.append("\"");
					}

					if(purchaseFGAControl != null)
					{
						roleDO = addPermissionsIntoRoleDO(aaaRoleTbl,roleDO,id,purchaseFGAControl);
						roleBuf.append("\nPurchase Advance Permission: \"");
						for (int i=0;i<purchaseFGAControl.length;i++)
						{
							if (i==0)
							{
								roleBuf.append(purchaseFGAControl[i]);
							}
							else
							{
								roleBuf.append(", "+purchaseFGAControl[i]);
							}
						}
						roleBuf.append("\"");
					}

					// Only the label is appended here; addPermissionRole grants the names and
					// writes the list and the closing quote.
					if(timesheetControl != null)
					{
						roleBuf.append("\nTimesheet Advance Permission: \"");
						roleDO = addPermissionRole(aaaRoleTbl,roleDO, id, timesheetControl,roleBuf);
					}

					if(contractControl!=null)
					{
						roleDO = addPermissionsIntoRoleDO(aaaRoleTbl,roleDO,id,contractControl);
						roleBuf.append("\nContract: \"");
						for (int i=0;i<contractControl.length;i++)
						{
							if (i==0)
							{
								roleBuf.append(contractControl[i]);
							}
							else
							{
								roleBuf.append(", "+contractControl[i]);
							}
						}
						roleBuf.append("\"");
					}
					// Product permissions are saved only under isMSPOrSCP with
					// IS_PRODUCT_ROLES_ENABLED.
					if(ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.IS_PRODUCT_ROLES_ENABLED && productControl!=null)
					{
						roleDO = addPermissionsIntoRoleDO(aaaRoleTbl,roleDO,id,productControl);
						roleBuf.append("\nProduct: \"");
						for (int i=0;i<productControl.length;i++)
						{
							if (i==0)
							{
								roleBuf.append(productControl[i]);
							}
							else
							{
								roleBuf.append(", "+productControl[i]);
							}
						}
						roleBuf.append("\"");
					}
					if(reportsControl!=null)
					{
						roleDO = addPermissionsIntoRoleDO(aaaRoleTbl,roleDO,id,reportsControl);
						roleBuf.append("\nReport: \"");
						for (int i=0;i<reportsControl.length;i++)
						{
							if (i==0)
							{
								roleBuf.append(reportsControl[i]);
							}
							else
							{
								roleBuf.append(", "+reportsControl[i]);
							}
						}
						roleBuf.append("\"");
					}
					if(announcementControl!=null)
					{
						roleDO = addPermissionsIntoRoleDO(aaaRoleTbl,roleDO,id,announcementControl);
						roleBuf.append("\nAnnouncement: \"");
						for (int i=0;i<announcementControl.length;i++)
						{
							if (i==0)
							{
								roleBuf.append(announcementControl[i]);
							}
							else
							{
								roleBuf.append(", "+announcementControl[i]);
							}
						}
						roleBuf.append("\"");
					}


					// An "Account" scope adds ViewAssociatedAccountData and is then rewritten to
					// "Site", so the next check also adds the site scope. Example: "Account" ends
					// with ViewAssociatedAccountData, ViewAssociatedSiteData and Restrict site
					// access.
					if(showAssignedRequests.equals("Account"))
					{
						roleDO = addPermissionsIntoRoleDO(aaaRoleTbl,roleDO,id,new String[]{"ViewAssociatedAccountData"});
						showAssignedRequests="Site";
					}

					if(showAssignedRequests.equals("Site"))
					{
						roleDO = addPermissionsIntoRoleDO(aaaRoleTbl,roleDO,id,new String[]{"ViewAssociatedSiteData","Restrict site access"});
					}


					// Discovery permissions are saved only when isITHelpdesk holds.
					if(discoveryFGAControl!=null && MDHSettings.getInstance().isITHelpdesk())   
					{
						roleDO = addPermissionsIntoRoleDO(aaaRoleTbl,roleDO,id,discoveryFGAControl);
						roleBuf.append("\nDiscovery Advance Permission: \"");
						for (int i=0;i<discoveryFGAControl.length;i++)
						{
							if (i==0)
							{
								roleBuf.append(discoveryFGAControl[i]);
							}
							else
							{
								roleBuf.append(", "+discoveryFGAControl[i]);
							}
						}
						roleBuf.append("\"");
					}


					if(reportsFGAControl!=null)   
					{
						roleDO = addPermissionsIntoRoleDO(aaaRoleTbl,roleDO,id,reportsFGAControl);
						roleBuf.append("\nReports Advance Permission: \"");
						for (int i=0;i<reportsFGAControl.length;i++)
						{
							if (i==0)
							{
								roleBuf.append(reportsFGAControl[i]);
							}
							else
							{
								roleBuf.append(", "+reportsFGAControl[i]);
							}
						}
						roleBuf.append("\"");
					}

					// Below permissions are not applicable for AssetExplorer based product
					if(!ServiceDeskUtil.getInstance().isAssetBuild()){
						// Each group below follows the same pattern: grant the names through
						// addPermissionsIntoRoleDO, then log them as a comma-separated quoted list
						// under the group's label.
						if(woControl!=null)
						{
							roleDO = addPermissionsIntoRoleDO(aaaRoleTbl,roleDO,id,woControl);
							roleBuf.append("\nRequest: \"");
							for (int i=0;i<woControl.length;i++)
							{
								if (i==0)
								{
									roleBuf.append(woControl[i]);
								}
								else
								{
									roleBuf.append(", "+woControl[i]);
								}
							}
							roleBuf.append("\"");
						}


						if(woFGAAddControl!=null){

							roleDO = addPermissionsIntoRoleDO(aaaRoleTbl,roleDO,id,woFGAAddControl);
							roleBuf.append("\nAdd Request Advance Permission: \"");
							for (int i=0;i<woFGAAddControl.length;i++)
							{
								if (i==0)
									roleBuf.append(woFGAAddControl[i]);
								else
									roleBuf.append(", "+woFGAAddControl[i]);
							}
							roleBuf.append("\"");
						}
						
						// Under an SCP license, ticking ModifyRequester also grants ModifyOrgUser.
						if(woFGAEditControl!=null){
							if(ServiceDeskUtil.isSCPLicense()){
								if(isValueExistinArray(woFGAEditControl,"ModifyRequester")){
									roleDO = addPermissionsIntoRoleDO(aaaRoleTbl,roleDO,id,new String[]{"ModifyOrgUser"});
								}
							}
							roleDO = addPermissionsIntoRoleDO(aaaRoleTbl,roleDO,id,woFGAEditControl);
							roleBuf.append("\nEdit Request Advance Permission: \"");
							for (int i=0;i<woFGAEditControl.length;i++)
							{
								if (i==0)
								{
									roleBuf.append(woFGAEditControl[i]);
								}
								else
								{
									roleBuf.append(", "+woFGAEditControl[i]);
								}
							}
							roleBuf.append("\"");
						}

						if(woFGADeleteControl!=null)
						{
							roleDO = addPermissionsIntoRoleDO(aaaRoleTbl,roleDO,id,woFGADeleteControl);
							roleBuf.append("\nDelete Request Advance Permission: \"");
							for (int i=0;i<woFGADeleteControl.length;i++)
							{
								if (i==0)
								{
									roleBuf.append(woFGADeleteControl[i]);
								}
								else
								{
									roleBuf.append(", "+woFGADeleteControl[i]);
								}
							}
							roleBuf.append("\"");
						}



						if(prControl!=null)
						{
							roleDO = addPermissionsIntoRoleDO(aaaRoleTbl,roleDO,id,prControl);
							roleBuf.append("\nProblem: \"");
							for (int i=0;i<prControl.length;i++)
							{
								if (i==0)
								{
									roleBuf.append(prControl[i]);
								}
								else
								{
									roleBuf.append(", "+prControl[i]);
								}
							}
							roleBuf.append("\"");
						}

						if(spaceControl!=null)
						{
							roleDO = addPermissionsIntoRoleDO(aaaRoleTbl,roleDO,id,spaceControl);
							roleBuf.append("\n Spaces: \"");
							for (int i=0;i<spaceControl.length;i++)
							{
								if (i==0)
								{
									roleBuf.append(spaceControl[i]);
								}
								else
								{
									roleBuf.append(", "+spaceControl[i]);
								}
							}
							roleBuf.append("\"");
						}

						if(maintControl!=null)
						{
							roleDO = addPermissionsIntoRoleDO(aaaRoleTbl,roleDO,id,maintControl);
							roleBuf.append("\n Maintenances: \"");
							for (int i=0;i<maintControl.length;i++)
							{
								if (i==0)
								{
									roleBuf.append(maintControl[i]);
								}
								else
								{
									roleBuf.append(", "+maintControl[i]);
								}
							}
							roleBuf.append("\"");
						}

						if(chControl!=null)
						{
							roleDO = addPermissionsIntoRoleDO(aaaRoleTbl,roleDO,id,chControl);
							roleBuf.append("\nChange: \"");
							for (int i=0;i<chControl.length;i++)
							{
								if (i==0)
								{
									roleBuf.append(chControl[i]);
								}
								else
								{
									roleBuf.append(", "+chControl[i]);
								}
							}
							roleBuf.append("\"");
						}

						if(relControl!=null)
						{
							roleDO = addPermissionsIntoRoleDO(aaaRoleTbl,roleDO,id,relControl);
							roleBuf.append("\nRelease: \"");
							for (int i=0;i<relControl.length;i++)
							{
								if (i==0)
								{
									roleBuf.append(relControl[i]);
								}
								else
								{
									roleBuf.append(", "+relControl[i]);
								}
							}
							roleBuf.append("\"");
						}

						// Install and uninstall permissions are granted, but only an empty quoted
						// value is logged for them.
						if(wsFGAEditControl!=null){
							roleDO = addPermissionsIntoRoleDO(aaaRoleTbl,roleDO,id,wsFGAEditControl);
							roleBuf.append("\nInstall / Uninstall Permission: \"");
							roleBuf.append("\"");
						}

						if(solutionControl!=null)
						{
							roleDO = addPermissionsIntoRoleDO(aaaRoleTbl,roleDO,id,solutionControl);
							roleBuf.append("\nSolution: \"");
							for (int i=0;i<solutionControl.length;i++)
							{
								if (i==0)
									roleBuf.append(solutionControl[i]);
								else
									roleBuf.append(", "+solutionControl[i]);
							}
							roleBuf.append("\"");
						}
						if(ServiceDeskUtil.isMSPOrSCP()){
							if(ServiceDeskUtil.isUnapprovedRequesterEnabled()){		
								if(modifyUnapprovedUser!=null)
								{
									roleDO = addPermissionsIntoRoleDO(aaaRoleTbl,roleDO,id,new String[]{"ModifyUnapprovedRequester"});
									roleBuf.append("\nUnapproved Requester: \"");
									roleBuf.append(modifyUnapprovedUser);
									roleBuf.append("\"");
								}
							}
							// checkAndAddMSPRole returns the DataObject unchanged in this class; a
							// subclass override can add further permissions here.
							roleDO = checkAndAddMSPRole(f, aaaRoleTbl, roleDO, id);
						}
						if(ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.IS_PRODUCT_ROLES_ENABLED && productTypeControl!=null)
						{
							roleDO = addPermissionsIntoRoleDO(aaaRoleTbl,roleDO,id,new String[]{"AddNewProductType"});
						}
						if(resourceMgmt!=null)
						{
							roleDO = addPermissionsIntoRoleDO(aaaRoleTbl,roleDO,id,resourceMgmt);
							roleBuf.append("\nResource Management: \"");
							int reslength = resourceMgmt.length;
							for (int i=0;i<reslength;i++)
							{
								if (i==0)
								{	
									roleBuf.append(resourceMgmt[i]);
								}
								else{
									roleBuf.append(", "+resourceMgmt[i]);
								}
							}
							roleBuf.append("\"");
						}
						
						if(ServiceDeskUtil.isMSPOrSCP() ){
							if(ServiceDeskUtil.IS_MAPS_ENABLED && enableMaps !=null){
								roleDO = addPermissionsIntoRoleDO(aaaRoleTbl,roleDO,id,new String[]{"EnableMaps"});
								roleDO = addPermissionsIntoRoleDO(aaaRoleTbl,roleDO,id,new String[]{"ViewTechnician"});
								roleBuf.append("\nEnable Maps: \"");
								roleBuf.append(enableMaps);
								roleBuf.append("\"");

							}
							
						}

						// Owned and Queue scopes are applied only inside this block; each also
						// adds site restriction. Since showAssignedRequests holds one value, they
						// never combine with Account or Site.
						if(showAssignedRequests.equals("Owned"))
						{
							roleDO = addPermissionsIntoRoleDO(aaaRoleTbl,roleDO,id,new String[]{"ViewScopedReq","Restrict site access","ViewAssociatedSiteData"});
						}
						else if(showAssignedRequests.equals("Queue"))
						{
							roleDO = addPermissionsIntoRoleDO(aaaRoleTbl,roleDO,id,new String[]{"ViewQueueReq","Restrict site access","ViewAssociatedSiteData"});
						}

					}

					// CommonRole is granted to every saved role, and the three home page
					// permissions to every role outside isAssetBuild, whatever the form held.
					roleDO = addPermissionsIntoRoleDO(aaaRoleTbl,roleDO,id,new String[]{"CommonRole"});

					if(!ServiceDeskUtil.getInstance().isAssetBuild()){
						roleDO = addPermissionsIntoRoleDO(aaaRoleTbl,roleDO,id,new String[]{"MySummaryConfig","HomePageTaskConfig","HomePageConfig"});
					}

					// Changes are found by diffing both ways, which catches added and removed
					// rows. On a change, each account holding the role through SDAuthorizedRole
					// has its sessions invalidated and its cached roles removed before the update
					// is written.
					if(!roleDO.diff(roleDO_Old).isEmpty() || !roleDO_Old.diff(roleDO).isEmpty()){
						DataObject techForRoleDO = ServiceDeskUtil.getInstance().getUsersforRoleDO(id);
						if(techForRoleDO.containsTable("SDAuthorizedRole")){
								Iterator itr = techForRoleDO.get("SDAuthorizedRole","ACCOUNT_ID");
								Long accountId = null;
								while(itr.hasNext()){
									accountId=(Long)itr.next();
									UserAdminUtil.getInstance().invalidateSessions(accountId);
									MDHUsers.getInstance().removeUserRolesFromLRU(accountId, MDHThreadLocal.getHelpdesk());
								}
						}

					}

					// The audit entry compares the committed DataObject with the old state and is
					// written only when the same two-way diff finds a change; the success message
					// and log line are added either way.
					DataObject updatedRoleDO=ResourcesUtil.getInstance().update(roleDO);
					ResourcesUtil.getInstance().getUserTransaction().commit();
					Long entityId = (Long) (updatedRoleDO.getFirstValue("AaaRole", "ROLE_ID"));
					Map parameterMap = getParamMapForRoleAudit(entityId, "edit", true);
					if(!roleDO.diff(roleDO_Old).isEmpty() || !roleDO_Old.diff(roleDO).isEmpty()){
						AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(updatedRoleDO, roleDO_Old,parameterMap);
					}
					
					ServiceDeskUtil.addSuccessMessage(request,MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.success"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.role")));
					ServiceDeskUtil.getInstance().populateSystemLog("Admin","Role",roleBuf.toString(),"",2,2);

					// After commit the implied roles are re-read: losing ViewInventoryWS or
					// AERemoteControl starts thread type "6" and gaining them starts "7", both for
					// userList; no change in that status starts nothing.
					if(userList != null) {
						try {
							ArrayList<String> impliedRoles = ru.getImpliedRolesForList(new JSONArray().put(new JSONObject().put("id", new Long(roleID))));
							boolean newRoleHasAESubRole = false;
							if(impliedRoles != null && (impliedRoles.contains("ViewInventoryWS") || impliedRoles.contains("AERemoteControl"))) {
								newRoleHasAESubRole = true;
							}
							if(oldRoleHasAESubRole && !newRoleHasAESubRole) {
								DCBundlingThread deleteThread = new DCBundlingThread("6");
								deleteThread.setUserList(userList);
								deleteThread.start();
							} else if(!oldRoleHasAESubRole && newRoleHasAESubRole) {
								DCBundlingThread deleteThread = new DCBundlingThread("7");
								deleteThread.setUserList(userList);
								deleteThread.start();
							}
						} catch(Exception e) {
							logger.log(Level.SEVERE,"Exception while pushing users to DC based on role changes :: " + e.getMessage());
						}
					}

					// A successful save clears every form field, so the next screen starts empty.
					setFormValuesNull(f);

				}catch(ServiceDeskException sde)
				{
					// Each catch rolls back the open transaction before reporting and keeps the
					// detail panel open; the DataAccessException and generic catches also put
					// roleID back on the request.
					ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of Role.");
					Hashtable ht = new Hashtable();
					ht.put("ER_NO_DATA_EXISTS",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.nodata"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.role")));
					ht.put("Default_Message",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.role")));
					ServiceDeskUtil.getInstance().handleException(sde.getErrorCode(),request,ht);
					logger.log(Level.SEVERE, "Exception while saving the role.", sde);
					divToShow="detView";
				}
				catch(DataAccessException dae)
				{
					ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of Role.");
					Hashtable ht = new Hashtable();
					ht.put("ER_DUP_ENTRY",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.duplicate"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.role")));
					ht.put("ER_NO_REFERENCED_ROW",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.noreference"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.role")));
					ht.put("ER_BAD_NULL_ERROR",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.nullvalue"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.role")));
					ht.put("Default_Message",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.role")));
					ServiceDeskUtil.getInstance().handleException(dae.getErrorCode(),request,ht);
					logger.log(Level.SEVERE, "Exception while saving the role details ", dae);
					request.setAttribute("roleID",roleID);
					divToShow="detView";
				}
				catch(Exception e)
				{
					ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of Role.");
					ServiceDeskUtil.addFailureMessage(request,MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.role")),true);
					logger.log(Level.SEVERE, " Exception while saving the role details : ", e);
					request.setAttribute("roleID",roleID);
					divToShow="detView";
				}
			}
			// Button values are cleared whether the save ran, failed or was skipped.
			f.setUpdateButton(null);
			f.setUpdateAndAddNew(null);
		}
		else if("add".equals(mode))
		{
			// Adding accepts only POST. Unlike update, no role id is checked, and the rows are
			// built before any transaction starts; the transaction wraps only the single add call.
			if(!"post".equalsIgnoreCase(request.getMethod()))
            {
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                return mapping.findForward("AuthError");
            }
			DataObject aaaRoleTbl = null;
			try
			{
				SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("AaaRole"));
				sql.addSelectColumn(Column.getColumn("AaaRole", "*"));
				aaaRoleTbl = DataAccessUtil.getInstance().get(sql);
			}catch(Exception e)
			{
				logger.log(Level.SEVERE, " Exception while trying to get the aaa role table's DO : ", e);
			}



			if(addAndAddNew != null)
			{
				divToShow = "detView";
			}


			if(aaaRoleTbl != null)
			{
				try
				{
					// The new AaaRole row gets no ROLE_ID here; SDRoles and every AaaImpliedRole
					// row copy whatever roleRow.get("ROLE_ID") returns before the add call, so
					// they all carry the same value as the role row.
					DataObject roleDO = ResourcesUtil.getInstance().constructDataObject();
					Row roleRow = new Row("AaaRole");
					roleRow.set("NAME",roleName);
					roleRow.set("DESCRIPTION",roleDesc);
					Long serID = ServiceDeskUtil.getInstance().getAaaServiceID();
					roleRow.set("SERVICE_ID",serID);

					roleBuf.append("Name: \""+roleName+"\"");
					roleBuf.append("\nDescription: \""+roleDesc+"\"");

					roleDO.addRow(roleRow);
					Row sdRole = new Row("SDRoles");
					sdRole.set("ROLE_ID",roleRow.get("ROLE_ID"));
					roleDO.addRow(sdRole);

					if(assetControl!=null)
					{
						roleDO = addPermissionsIntoRoleDO(aaaRoleTbl,roleDO,roleRow.get("ROLE_ID"),assetControl);
					}
					if(wsControl!=null)
					{
						roleDO = addPermissionsIntoRoleDO(aaaRoleTbl,roleDO,roleRow.get("ROLE_ID"),wsControl);
						roleBuf.append("\nInventory: \"");
						for (int i=0;i<wsControl.length;i++)
						{
							if (i==0)
							{
								roleBuf.append(wsControl[i]);
							}
							else
							{
								roleBuf.append(", "+wsControl[i]);
							}
						}
						roleBuf.append("\"");
					}
					if(purchaseControl!=null)
					{
						roleDO = addPermissionsIntoRoleDO(aaaRoleTbl,roleDO,roleRow.get("ROLE_ID"),purchaseControl);
						roleBuf.append("\nPurchase: \"");
						for (int i=0;i<purchaseControl.length;i++)
						{
							if (i==0)
							{
								roleBuf.append(purchaseControl[i]);
							}
							else
							{
								roleBuf.append(", "+purchaseControl[i]);
							}
						}
						roleBuf.append("\"");
					}
					if(purchaseRequestControl!=null && ServiceDeskUtil.getInstance().isPurchaseRequestEnabled())
					{
						roleDO = addPermissionsIntoRoleDO(aaaRoleTbl,roleDO,roleRow.get("ROLE_ID"),purchaseRequestControl);
						roleBuf.append("\nPurchaseRequest: \"");
						for (int i=0;i<purchaseRequestControl.length;i++)
						{
							if (i==0)
							{
								roleBuf.append(purchaseRequestControl[i]);
							}
							else
							{
								roleBuf.append(", "+purchaseRequestControl[i]);
							}
						}
						roleBuf.append("\"");
					}
					if(assetFGAAddControl != null)
					{ 
						roleDO = addPermissionsIntoRoleDO(aaaRoleTbl,roleDO,roleRow.get("ROLE_ID"),assetFGAAddControl);
						roleBuf.append("\nPurchase Advance Permission: \"");
						for (int i=0;i<assetFGAAddControl.length;i++)
						{
							if (i==0)
							{
								roleBuf.append(assetFGAAddControl[i]);
							}
							else
							{
								roleBuf.append(", "+assetFGAAddControl[i]);
							}
						}
						roleBuf.append("\"");
					}
					if(cmdbControl!=null)
					{
						roleDO = addPermissionsIntoRoleDO(aaaRoleTbl,roleDO,roleRow.get("ROLE_ID"),cmdbControl);
						roleBuf.append("\nCMDb: \"");
						for (int i=0;i<cmdbControl.length;i++)
						{
							if (i==0)
							{
								roleBuf.append(cmdbControl[i]);
							}
							else
							{
								roleBuf.append(", "+cmdbControl[i]);
							}
						}
						roleBuf.append("\"");
					}
					if(purchaseFGAControl != null)
					{
						roleDO = addPermissionsIntoRoleDO(aaaRoleTbl,roleDO,roleRow.get("ROLE_ID"),purchaseFGAControl);
						roleBuf.append("\nPurchase Advance Permission: \"");
						for (int i=0;i<purchaseFGAControl.length;i++)
						{
							if (i==0)
							{
								roleBuf.append(purchaseFGAControl[i]);
							}
							else
							{
								roleBuf.append(", "+purchaseFGAControl[i]);
							}
						}
						roleBuf.append("\"");
					}

					if(timesheetControl != null)
					{
						roleBuf.append("\nTimesheet Advance Permission: \"");
						roleDO = addPermissionRole(aaaRoleTbl,roleDO, roleRow.get("ROLE_ID"), timesheetControl,roleBuf);
					}

					if(contractControl!=null)
					{
						roleDO = addPermissionsIntoRoleDO(aaaRoleTbl,roleDO,roleRow.get("ROLE_ID"),contractControl);
						roleBuf.append("\nContract: \"");
						for (int i=0;i<contractControl.length;i++)
						{
							if (i==0)
							{
								roleBuf.append(contractControl[i]);
							}
							else
							{
								roleBuf.append(", "+contractControl[i]);
							}
						}
						roleBuf.append("\"");
					}
					if(ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.IS_PRODUCT_ROLES_ENABLED && productControl!=null)
					{
						roleDO = addPermissionsIntoRoleDO(aaaRoleTbl,roleDO,roleRow.get("ROLE_ID"),productControl);
						roleBuf.append("\nProduct: \"");
						for (int i=0;i<productControl.length;i++)
						{
							if (i==0)
							{
								roleBuf.append(productControl[i]);
							}
							else
							{
								roleBuf.append(", "+productControl[i]);
							}
						}
						roleBuf.append("\"");
					}
					if(reportsControl!=null)
					{
						roleDO = addPermissionsIntoRoleDO(aaaRoleTbl,roleDO,roleRow.get("ROLE_ID"),reportsControl);
						roleBuf.append("\nReport: \"");
						for (int i=0;i<reportsControl.length;i++)
						{
							if (i==0)
							{
								roleBuf.append(reportsControl[i]);
							}
							else
							{
								roleBuf.append(", "+reportsControl[i]);
							}
						}
						roleBuf.append("\"");
					}
					if(ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.IS_PRODUCT_ROLES_ENABLED &&productTypeControl != null){
						roleDO = addPermissionsIntoRoleDO(aaaRoleTbl,roleDO,roleRow.get("ROLE_ID"),new String[]{"AddNewProductType"});
					}
					if(announcementControl!=null)
					{
						roleDO = addPermissionsIntoRoleDO(aaaRoleTbl,roleDO,roleRow.get("ROLE_ID"),announcementControl);
						roleBuf.append("\nAnnouncement: \"");
						for (int i=0;i<announcementControl.length;i++)
						{
							if (i==0)
							{
								roleBuf.append(announcementControl[i]);
							}
							else
							{
								roleBuf.append(", "+announcementControl[i]);
							}
						}
						roleBuf.append("\"");
					}
					// Same scope rewrite as update: "Account" also adds the site permissions.
					if(showAssignedRequests.equals("Account"))
					{
						roleDO = addPermissionsIntoRoleDO(aaaRoleTbl,roleDO,roleRow.get("ROLE_ID"),new String[]{"ViewAssociatedAccountData"});
						showAssignedRequests="Site";
					}
					if(showAssignedRequests.equals("Site"))
					{
						roleDO = addPermissionsIntoRoleDO(aaaRoleTbl,roleDO,roleRow.get("ROLE_ID"),new String[]{"ViewAssociatedSiteData","Restrict site access"});
					}

					// Below permissions are not applicable for AssetExplorer based product
					if(!ServiceDeskUtil.getInstance().isAssetBuild()){

						if(woControl!=null)
						{
							roleDO = addPermissionsIntoRoleDO(aaaRoleTbl,roleDO,roleRow.get("ROLE_ID"),woControl);
							roleBuf.append("\nRequest: \"");
							for (int i=0;i<woControl.length;i++)
							{
								if (i==0)
									roleBuf.append(woControl[i]);
								else
									roleBuf.append(", "+woControl[i]);
							}
							roleBuf.append("\"");
						}

						if(woFGAAddControl!=null)
						{
							roleDO = addPermissionsIntoRoleDO(aaaRoleTbl,roleDO,roleRow.get("ROLE_ID"),woFGAAddControl);
							roleBuf.append("\nAdd Request Advance Permission: \"");
							for (int i=0;i<woFGAAddControl.length;i++)
							{
								if (i==0)
								{
									roleBuf.append(woFGAAddControl[i]);
								}
								else
								{
									roleBuf.append(", "+woFGAAddControl[i]);
								}
							}
							roleBuf.append("\"");
						}

						if(woFGAEditControl!=null)
						{
							if(ServiceDeskUtil.isSCPLicense()){
								if(isValueExistinArray(woFGAEditControl,"ModifyRequester")){
									roleDO = addPermissionsIntoRoleDO(aaaRoleTbl,roleDO,roleRow.get("ROLE_ID"),new String[]{"ModifyOrgUser"});
								}
							}
							roleDO = addPermissionsIntoRoleDO(aaaRoleTbl,roleDO,roleRow.get("ROLE_ID"),woFGAEditControl);
							roleBuf.append("\nEdit Request Advance Permission: \"");
							for (int i=0;i<woFGAEditControl.length;i++)
							{
								if (i==0)
								{
									roleBuf.append(woFGAEditControl[i]);
								}
								else
								{
									roleBuf.append(", "+woFGAEditControl[i]);
								}
							}
							roleBuf.append("\"");
						}

						if(woFGADeleteControl!=null)
						{
							roleDO = addPermissionsIntoRoleDO(aaaRoleTbl,roleDO,roleRow.get("ROLE_ID"),woFGADeleteControl);
							roleBuf.append("\nDelete Request Advance Permission: \"");
							for (int i=0;i<woFGADeleteControl.length;i++)
							{
								if (i==0)
									roleBuf.append(woFGADeleteControl[i]);
								else
									roleBuf.append(", "+woFGADeleteControl[i]);
							}
							roleBuf.append("\"");

						}
						if(wsFGAEditControl!=null){
							roleDO = addPermissionsIntoRoleDO(aaaRoleTbl,roleDO,roleRow.get("ROLE_ID"),wsFGAEditControl);
							roleBuf.append("\nInstall / Uninstall Permission: \"");
							roleBuf.append("\"");
						}
						if(solutionControl!=null)
						{
							roleDO = addPermissionsIntoRoleDO(aaaRoleTbl,roleDO,roleRow.get("ROLE_ID"),solutionControl);
							roleBuf.append("\nSolution: \"");
							for (int i=0;i<solutionControl.length;i++)
							{
								if (i==0)
									roleBuf.append(solutionControl[i]);
								else
									roleBuf.append(", "+solutionControl[i]);
							}
							roleBuf.append("\"");
						}
						if(prControl!=null)
						{
							roleDO = addPermissionsIntoRoleDO(aaaRoleTbl,roleDO,roleRow.get("ROLE_ID"),prControl);
							roleBuf.append("\nProblem: \"");
							for (int i=0;i<prControl.length;i++)
							{
								if (i==0)
									roleBuf.append(prControl[i]);
								else
									roleBuf.append(", "+prControl[i]);
							}
							roleBuf.append("\"");
						}
						if(spaceControl!=null)
						{
							roleDO = addPermissionsIntoRoleDO(aaaRoleTbl,roleDO,roleRow.get("ROLE_ID"),spaceControl);
							roleBuf.append("\nSpaces: \"");
							for (int i=0;i<spaceControl.length;i++)
							{
								if (i==0){
									roleBuf.append(spaceControl[i]);
								}
								else{	
									roleBuf.append(", "+spaceControl[i]);
								}
							}
							roleBuf.append("\"");

						}
						if(maintControl!=null)
						{
							roleDO = addPermissionsIntoRoleDO(aaaRoleTbl,roleDO,roleRow.get("ROLE_ID"),maintControl);
							roleBuf.append("\nMaintenances: \"");
							for (int i=0;i<maintControl.length;i++)
							{
								if (i==0){
									roleBuf.append(maintControl[i]);
								}
								else{
									roleBuf.append(", "+maintControl[i]);
								}
							}
							roleBuf.append("\"");
						}
						if(chControl!=null)
						{
							roleDO = addPermissionsIntoRoleDO(aaaRoleTbl,roleDO,roleRow.get("ROLE_ID"),chControl);
							roleBuf.append("\nChange: \"");
							for (int i=0;i<chControl.length;i++)
							{
								if (i==0){
									roleBuf.append(chControl[i]);
								}
								else{
									roleBuf.append(", "+chControl[i]);
								}
							}
							roleBuf.append("\"");
						}

						if(ServiceDeskUtil.isMSPOrSCP()){
							roleDO = checkAndAddMSPRole(f, aaaRoleTbl, roleDO, roleRow.get("ROLE_ID"));
						}

						if(relControl!=null)
						{
							roleDO = addPermissionsIntoRoleDO(aaaRoleTbl,roleDO,roleRow.get("ROLE_ID"),relControl);
							roleBuf.append("\nRelease: \"");
							for (int i=0;i<relControl.length;i++)
							{
								if (i==0)
									roleBuf.append(relControl[i]);
								else
									roleBuf.append(", "+relControl[i]);
							}
							roleBuf.append("\"");
						}

						// Resource management names are granted, but only an empty quoted value is
						// logged, while update logs the names.
						if(resourceMgmt!=null){
							roleDO = addPermissionsIntoRoleDO(aaaRoleTbl,roleDO,roleRow.get("ROLE_ID"),resourceMgmt);
							roleBuf.append("\nResource Management: \"");
							roleBuf.append("\"");
						}

						if(showAssignedRequests.equals("Owned"))
						{
							roleDO = addPermissionsIntoRoleDO(aaaRoleTbl,roleDO,roleRow.get("ROLE_ID"),new String[]{"ViewScopedReq","Restrict site access","ViewAssociatedSiteData"});
						}
						if(showAssignedRequests.equals("Queue"))
						{
							roleDO = addPermissionsIntoRoleDO(aaaRoleTbl,roleDO,roleRow.get("ROLE_ID"),new String[]{"ViewQueueReq","Restrict site access","ViewAssociatedSiteData"});
						}
					}

					if(discoveryFGAControl!=null && MDHSettings.getInstance().isITHelpdesk())   
					{
						roleDO = addPermissionsIntoRoleDO(aaaRoleTbl,roleDO,roleRow.get("ROLE_ID"),discoveryFGAControl);
						roleBuf.append("\nDiscovery Advance Permission: \"");
						for (int i=0;i<discoveryFGAControl.length;i++)
						{
							if (i==0)
							{
								roleBuf.append(discoveryFGAControl[i]);
							}
							else
							{
								roleBuf.append(", "+discoveryFGAControl[i]);
							}
						}
						roleBuf.append("\"");
					}
					if(reportsFGAControl!=null)   
					{
						roleDO = addPermissionsIntoRoleDO(aaaRoleTbl,roleDO,roleRow.get("ROLE_ID"),reportsFGAControl);
						roleBuf.append("\nReports Advance Permission: \"");
						for (int i=0;i<reportsFGAControl.length;i++)
						{
							if (i==0)
							{
								roleBuf.append(reportsFGAControl[i]);
							}
							else
							{
								roleBuf.append(", "+reportsFGAControl[i]);
							}
						}
						roleBuf.append("\"");
					}

					roleDO = addPermissionsIntoRoleDO(aaaRoleTbl,roleDO,roleRow.get("ROLE_ID"),new String[]{"CommonRole"});

					if(!ServiceDeskUtil.getInstance().isAssetBuild()){
						roleDO = addPermissionsIntoRoleDO(aaaRoleTbl,roleDO,roleRow.get("ROLE_ID"),new String[]{"MySummaryConfig","HomePageTaskConfig","HomePageConfig"});
					}

					if(ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.isUnapprovedRequesterEnabled()){		
						if(modifyUnapprovedUser!=null)
						{
							roleDO = addPermissionsIntoRoleDO(aaaRoleTbl,roleDO,roleRow.get("ROLE_ID"),new String[]{"ModifyUnapprovedRequester"});
							roleBuf.append("\nUnapproved Requester: \"");
							roleBuf.append(modifyUnapprovedUser);
							roleBuf.append("\"");
						}
					}
					if(ServiceDeskUtil.isMSPOrSCP()){
						if(ServiceDeskUtil.IS_MAPS_ENABLED && enableMaps !=null){
							roleDO = addPermissionsIntoRoleDO(aaaRoleTbl,roleDO,roleRow.get("ROLE_ID"),new String[]{"EnableMaps"});
							roleDO = addPermissionsIntoRoleDO(aaaRoleTbl,roleDO,roleRow.get("ROLE_ID"),new String[]{"ViewTechnician"});
							roleBuf.append("\nEnable Maps: \"");
							roleBuf.append(enableMaps);
							roleBuf.append("\"");
						}
					}	
					
					// The transaction begins only once the DataObject is built; add returns the
					// stored DataObject, whose ROLE_ID is used for the audit entry, recorded with
					// no old state.
					ResourcesUtil.getInstance().getUserTransaction().begin();
					DataObject addedRoleDO = ResourcesUtil.getInstance().add(roleDO);
					ResourcesUtil.getInstance().getUserTransaction().commit();
					Long entityId = (Long) (addedRoleDO.getFirstValue("AaaRole", "ROLE_ID"));
					Map parameterMap = getParamMapForRoleAudit(entityId, "add", true);
					AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(addedRoleDO, null, parameterMap);
					ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.roles.addrole.msg.success"));
					ServiceDeskUtil.getInstance().populateSystemLog("Admin","Role",roleBuf.toString(),"",2,1);
					setFormValuesNull(f);


				}catch(DataAccessException dae)
				{
					ServiceDeskUtil.rollback("Exception while rolling back transaction, add new Role.");
					// Error-code names map to add-specific messages; both catches keep the detail
					// panel open, and the form keeps its submitted values because
					// setFormValuesNull is not reached.
					Hashtable ht = new Hashtable();
					ht.put("ER_DUP_ENTRY",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.duplicate"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.role")));
					ht.put("ER_NO_REFERENCED_ROW",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.noreference"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.role")));
					ht.put("ER_BAD_NULL_ERROR",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.nullvalue"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.role")));
					ht.put("Default_Message",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.role")));
					ServiceDeskUtil.getInstance().handleException(dae.getErrorCode(),request,ht);
					logger.log(Level.SEVERE, "Exception while adding the role details ", dae);
					divToShow="detView";
				}
				catch(Exception e)
				{
					ServiceDeskUtil.rollback("Exception while rolling back transaction, add new Role.");
					ServiceDeskUtil.addFailureMessage(request,MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.role")),true);
					logger.log(Level.SEVERE, " Exception while adding the role details : ", e);
					divToShow="detView";
				}
			}
			// Buttons are cleared whether the add ran, failed or was skipped.
			f.setAddButton(null);
			f.setAddAndAddNew(null);

		}
		else if("cancel".equals(mode))
		{
			// Cancel also requires POST; it only clears the form, so the list panel follows.
			if(!"post".equalsIgnoreCase(request.getMethod()))
            {
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                return mapping.findForward("AuthError");
            }
			f.setCancel(null);
			setFormValuesNull(f);
		}
		// Reached by every branch that did not return early; setCVToRequest fills the request for
		// the role list, and a failure there adds a list-view message without changing the
		// forward.
		f.setDivToShow(divToShow);

		try{

			AdminUtil.getInstance().setCVToRequest("role", request);

			if(isOutgoingMailConfigured){
				request.setAttribute("MailConfigured","true");
			}
		}
		catch(Exception dae)
		{
			ServiceDeskUtil.addFailureMessage(request,MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.listview.failure"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.role")),true);
			logger.log(Level.SEVERE, " Exception while trying to get the roles List.", dae);
		}

		return mapping.findForward(retPage);
	}

    /**
     * Builds the parameters passed to the admin audit history call: module "role", the entity id,
     * the operation ("add", "edit" or "delete" in this class) and the full-JSON flag, which every
     * caller here passes as true.
     */
    private Map getParamMapForRoleAudit(Long entityId, String operation, boolean captureFullJsonValue) throws Exception
	{
		Map parameterMap = new HashMap();
		parameterMap.put("module", "role");
		parameterMap.put("entityId", entityId);
		parameterMap.put("operation", operation);
		parameterMap.put("captureFullJsonValue", captureFullJsonValue);
		return parameterMap;

	}

	/**
	 * Collects the ids of built-in roles from UVHValues rows whose PATTERN is LIKE
	 * "AaaRole:role_id:*", leaving out the three listed patterns so those roles are not treated as
	 * default. Each GENVALUES becomes a string, so callers test membership with the id text. No
	 * match gives an empty Vector.
	 */
	private Vector getDefaultRoleIds() throws Exception
	{
		Vector defaultRoleIds = new Vector();

		Criteria cri = new Criteria(Column.getColumn("UVHValues","PATTERN"),"AaaRole:role_id:*",QueryConstants.LIKE);
		String[] aiAgentTechRoles = {"AaaRole:role_id:3716", "AaaRole:role_id:3717", "AaaRole:role_id:3718"};
		cri = cri.and(new Criteria(Column.getColumn("UVHValues","PATTERN"),aiAgentTechRoles,QueryConstants.NOT_IN));
		DataObject dObject = DataAccessUtil.getInstance().get("UVHValues",cri);

		if(dObject.containsTable("UVHValues"))
		{
			Row rowObj=null;
			Iterator it = dObject.getRows("UVHValues");
			while( it.hasNext())
			{
				rowObj = (Row)it.next();
				defaultRoleIds.add(((Long)rowObj.get("GENVALUES")).toString());
			}
		}

		return defaultRoleIds;
	}
	
	/**
	 * Linear scan with equals; an empty array gives false. Example: ({"A","ModifyRequester"},
	 * "ModifyRequester") gives true.
	 */
	private Boolean isValueExistinArray(String[] array , String value){
		for(String element : array){
			if(element.equals(value))
				return true;
		}
		return false;
	}

	/**
	 * Resolves the site admin role's id from the one UVHValues pattern chosen by isAssetBuild.
	 * Returns null when no row matches, and reads only the first row if several do.
	 */
	private Long getSDSiteAdminRoleId() throws Exception
	{
		Long roleId = null;
		Criteria cri = null;
		if(ServiceDeskUtil.getInstance().isAssetBuild()){
			cri=new Criteria(Column.getColumn("UVHValues","PATTERN"),"AaaRole:role_id:35",QueryConstants.LIKE);
		}
		else{
			cri=new Criteria(Column.getColumn("UVHValues","PATTERN"),"AaaRole:role_id:38",QueryConstants.LIKE);
		}

		DataObject dObject= DataAccessUtil.getInstance().get("UVHValues",cri);

		if(dObject.containsTable("UVHValues"))
		{
			Row uvhRow = dObject.getFirstRow("UVHValues");
			roleId = (Long)uvhRow.get("GENVALUES");
		}

		return roleId;
	}
	
	
	/**
	 * Loads one role with all columns, left-joined to AaaImpliedRole and SDRoles, so the result
	 * holds the role row, each implied permission row and its SDRoles row. A missing role raises a
	 * ServiceDeskException coded ER_NO_DATA_EXISTS instead of returning an empty DataObject.
	 */
	private DataObject getRoleDetails(Long id)
	throws Exception
	{
		logger.entering("RoleAction", "getRoleDetails", id);
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AaaRole"));
		Criteria crit = new Criteria(Column.getColumn("AaaRole","ROLE_ID"),id,QueryConstants.EQUAL);
		sq.setCriteria(crit);


		String [] baseTableColumns = new String[]{"ROLE_ID"};
		String [] referencedTableColumns = new String[]{"ROLE_ID"};
		Join join = new Join("AaaRole","AaaImpliedRole",baseTableColumns,referencedTableColumns,Join.LEFT_JOIN);
		sq.addJoin(join);
		Join sdroles = new Join("AaaRole","SDRoles",baseTableColumns,baseTableColumns,Join.LEFT_JOIN);
		sq.addJoin(sdroles);


		sq.addSelectColumn(Column.getColumn(null,"*"));
		DataObject roleDO = DataAccessUtil.getInstance().get(sq);

		if(roleDO.isEmpty())
		{
			ServiceDeskException sde = new ServiceDeskException("Role does not exist.");
			sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
			throw sde;
		}
		logger.exiting("RoleAction", "getRoleDetails", roleDO);
		return roleDO;
	}

	/**
	 * Fills the form from a loaded role: name, description and, for each implied permission, every
	 * form array whose substring rule its name matches. A name can land in several arrays;
	 * AddingNewProduct goes to both the advanced purchase list and the product list because it
	 * contains "Product". Summary flags such as woFullControl are then derived from the array
	 * sizes.
	 */
	private void setPermissionsInForm(HttpServletRequest request,DataObject roleDO,ActionForm form)
	throws Exception
	{
		logger.entering("RoleAction", "setPermissionsInForm", new Object[]{roleDO,form});
		Vector mandatoryPermissions = ServiceDeskUtil.getMandatoryRoles();
		RoleDefForm f= (RoleDefForm) form;
		DataObject aaaRoleDO = null;

		if(roleDO.containsTable("AaaRole"))
		{

			String name = (String)roleDO.getFirstValue("AaaRole","NAME");
			f.setName(name);
			request.setAttribute("roleName",name);

			String desc = (String)roleDO.getFirstValue("AaaRole","DESCRIPTION");
			f.setDescription(desc);

			if(roleDO.containsTable("AaaImpliedRole"))
			{
				Iterator it = roleDO.getRows("AaaImpliedRole");


				ArrayList woArray=new ArrayList();
				ArrayList woFGAAddArray = new ArrayList();
				ArrayList woFGAEditArray = new ArrayList();
				ArrayList woFGADeleteArray = new ArrayList();
				ArrayList prArray=new ArrayList();
				ArrayList spaceArray=new ArrayList();
				ArrayList maintArray=new ArrayList();
				ArrayList chArray=new ArrayList();
				ArrayList relArray=new ArrayList();
				ArrayList cmdbArray=new ArrayList();
				ArrayList assetArray = new ArrayList();
				ArrayList wsArray = new ArrayList();
				ArrayList purchaseArray = new ArrayList();
				ArrayList purchaseRequestArray = new ArrayList();
				ArrayList purchaseFGAAddArray = new ArrayList();
				ArrayList contractArray = new ArrayList();
				ArrayList solutionArray = new ArrayList();
				ArrayList productArray = new ArrayList();
				ArrayList reportsArray = new ArrayList();
				ArrayList announcementArray = new ArrayList();
				ArrayList discoveryFGAControl = new ArrayList();
				ArrayList reportFGAControl = new ArrayList();
				ArrayList purchasePermissionArray = new ArrayList();
				ArrayList resourceMgmtArray = new ArrayList();
				ArrayList timesheetPermissionArray = new ArrayList();
				ArrayList accountArray = new ArrayList();
				ArrayList billingContractArray = new ArrayList();
				ArrayList wsFGAEditArray = new ArrayList();
				

				try
				{
					// Loaded only when the role has implied permissions; each IMPLIEDROLE_ID is
					// resolved to its name through this snapshot, and a failure is rethrown to the
					// caller.
					SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("AaaRole"));
					sql.addSelectColumn(Column.getColumn("AaaRole", "*"));
					aaaRoleDO = DataAccessUtil.getInstance().get(sql);
				}catch(Exception e)
				{
					logger.log(Level.SEVERE, " Exception while trying to get the aaa role table's DO : ", e);
					throw e;
				}




				while(it.hasNext())
				{
					Row aceRow = (Row)it.next();
					Long permissionID = (Long)aceRow.get("IMPLIEDROLE_ID");

					Criteria permissionCrit = new Criteria(Column.getColumn("AaaRole","ROLE_ID"),permissionID,QueryConstants.EQUAL);
					String permissionName = (String)aaaRoleDO.getValue("AaaRole","NAME",permissionCrit);

					// Each of the four checks accepts any name containing "Requests", so such a
					// name is added to woArray four times, while ShareRequest,
					// TaskTechnicianViewRequest, TaskGroupTechnicianViewRequest and MoveRequest
					// are added once each.
					if((permissionName.indexOf("Requests") != -1 )|| permissionName.equals("ShareRequest")) 
					{
						woArray.add(permissionName);
					}
					
					if((permissionName.indexOf("Requests") != -1 )|| permissionName.equals("TaskTechnicianViewRequest")) 
					{
						woArray.add(permissionName);
					}
					
					if((permissionName.indexOf("Requests") != -1 )|| permissionName.equals("TaskGroupTechnicianViewRequest")) 
					{
						woArray.add(permissionName);
					}
					
					if((permissionName.indexOf("Requests") != -1 )|| permissionName.equals("MoveRequest")) 
					{
						woArray.add(permissionName);
					}

					if(permissionName.indexOf("AddingRequestTasks") != -1 || permissionName.indexOf("CreateRequester") != -1)
					{
						woFGAAddArray.add(permissionName);
					}

					// Edit permissions are collected by substring; together with
					// AssociateWorkFlow, DissociateWorkFlow and RunScript below, the size of this
					// list is what the full-control checks after the loop count.
					if(permissionName.indexOf("ResolvingRequest") != -1||
							permissionName.indexOf("ClosingRequest") != -1 ||
							permissionName.indexOf("ReOpeningRequest") != -1 ||
							permissionName.indexOf("DisablingStopTimer") != -1 ||
							permissionName.indexOf("ModifyingDueTime") != -1 ||
							permissionName.indexOf("AssigningTechnician") != -1 ||
							permissionName.indexOf("MergingRequests") != -1 ||  
							permissionName.indexOf("ModifyResolution") != -1 ||   
							permissionName.indexOf("ModifyRequester") != -1 ||
							permissionName.indexOf("EditClosedRequest") != -1 ||
							permissionName.indexOf("AddReqApproval") != -1 ||
							permissionName.indexOf("DeleteReqApproval") != -1 ||
							permissionName.indexOf("CancelRequest") != -1)
					{
						woFGAEditArray.add(permissionName);
					}
					
if(permissionName.contains("AssociateWorkFlow") || permissionName.contains("DissociateWorkFlow")) 
                    {
                      woFGAEditArray.add(permissionName);
                    }


					if(permissionName.indexOf("DeletingOthersNotes") != -1 ||
							permissionName.indexOf("DeletingOthersTimeEntry") != -1 ||
							permissionName.indexOf("DeletingRequestTasks") != -1 ||
							permissionName.indexOf("EditDeleteOwnNotes") != -1)
					{
						woFGADeleteArray.add(permissionName);
					}
					if(permissionName.indexOf("Problems") != -1)
					{
						prArray.add(permissionName);
					}
					if(permissionName.indexOf("Space") != -1)
					{
						spaceArray.add(permissionName);
					}
					if(permissionName.indexOf("Maintenance") != -1)
					{
						maintArray.add(permissionName);
					}
					if(permissionName.indexOf("Changes") != -1)
					{
						chArray.add(permissionName);
					}
					if(permissionName.indexOf("Releases") != -1)
					{
						relArray.add(permissionName);
					}

					if(permissionName.endsWith("CI"))
					{
						cmdbArray.add(permissionName);
					}
					if(permissionName.indexOf("InventoryAssets") != -1 )
					{
						assetArray.add(permissionName);
					}
					if(permissionName.indexOf("InventoryWS") != -1 )
					{
						wsArray.add(permissionName);
					}
					if(permissionName.indexOf("InstallAndUnInstall") != -1)
					{
						wsFGAEditArray.add(permissionName);
					}
					
					if(permissionName.indexOf("RunScript") != -1)
					{
						woFGAEditArray.add(permissionName);
					}
					
					// Every name containing "Purchase" goes to purchaseArray except
					// CancelPurchaseOrder, which joins the advanced purchase list along with
					// AddingNewVendorService.
					if(permissionName.indexOf("Purchase") != -1 )
					{
						if(!"CancelPurchaseOrder".equals(permissionName)){
							purchaseArray.add(permissionName);
						}
						else{
							purchasePermissionArray.add(permissionName);
						}
						
						
					}
					if(permissionName.indexOf("AddingNewVendorService") != -1 ){
						purchasePermissionArray.add(permissionName);
					}
					// Any name containing the capital letters "PR" is taken as a purchase request
					// permission.
					if(permissionName.indexOf("PR") != -1 )
					{
						purchaseRequestArray.add(permissionName);
					}
					if(permissionName.indexOf("AddingNewProduct") != -1 ||    
							permissionName.indexOf("AddingNewVendor") != -1 ||
							permissionName.indexOf("ViewAssociatedCI") != -1)
					{
						purchaseFGAAddArray.add(permissionName);
					}

					// BookingTechnician is shown only while booking is enabled and outside
					// isAssetBuild, the same rule addPermissionsIntoRoleDO uses to skip it when
					// saving.
					if(AssetBookingUtil.getInstance().isBookingEnabled() && permissionName.indexOf("BookingTechnician") != -1  && !ServiceDeskUtil.getInstance().isAssetBuild()){ // No I18N
						purchaseFGAAddArray.add(permissionName);
					}

					if(permissionName.indexOf("Scan Now") != -1 )    
					{
						discoveryFGAControl.add(permissionName);
					}

					if(permissionName.indexOf("Contract") != -1 )
					{
						contractArray.add(permissionName);
					}
					if(permissionName.indexOf("Solutions") != -1 )
					{
						solutionArray.add(permissionName);
					}
					if(permissionName.indexOf("Product") != -1 )
					{
						productArray.add(permissionName);
					}
					if(permissionName.indexOf("Reports") != -1 )
					{
						reportsArray.add(permissionName);
					}
					if(permissionName.indexOf("Announcement") != -1 )
					{
						announcementArray.add(permissionName);
					}
					if(permissionName.indexOf("CreateQueryReport") != -1 )  
					{
						reportFGAControl.add(permissionName);
					}
					// Account and billing contract names are gathered only under isMSPOrSCP and
					// only for names that are not ViewResourceManagement; they go to
					// setMSPRoleInForm after the loop.
					if(permissionName.indexOf("ViewResourceManagement") != -1)
					{
						resourceMgmtArray.add(permissionName);
					}else{
						if(ServiceDeskUtil.getInstance().isMSPOrSCP()){
							if(permissionName.indexOf("Account") != -1){
								accountArray.add(permissionName);
							}
							if(permissionName.indexOf("AddBillingContract") != -1 || permissionName.indexOf("EditBillingContract") != -1 || permissionName.indexOf("ViewBillingContract") != -1 ){
								billingContractArray.add(permissionName);
							}
						}
					}

					if(permissionName.indexOf("ApproveTimesheet") != -1 || permissionName.indexOf("ViewTimesheet") != -1)
					{
						timesheetPermissionArray.add(permissionName);
					}

					// The request scope is decided across all rows: Owned, Queue and Account each
					// overwrite it, while Site is set only when none of those three is already
					// present. Example: rows ViewScopedReq then ViewAssociatedSiteData leave
					// "Owned", and the reverse order also ends with "Owned".
					if (permissionName.equals("ViewScopedReq")) 
					{
						f.setShowAssignedRequests("Owned");
					}

					else if(permissionName.equals("ViewQueueReq"))
					{ 
						f.setShowAssignedRequests("Queue");
					}

					else if(permissionName.equals("ViewAssociatedAccountData"))
					{ 
						f.setShowAssignedRequests("Account");
					}

					else if(permissionName.equals("ViewAssociatedSiteData") && (!f.getShowAssignedRequests().equals("Owned")) && (!f.getShowAssignedRequests().equals("Queue")) && (!f.getShowAssignedRequests().equals("Account")))
					{ 
						f.setShowAssignedRequests("Site");
					}
					if(ServiceDeskUtil.isMSPOrSCP()){
						if(ServiceDeskUtil.isUnapprovedRequesterEnabled())
						{
							if (permissionName.equals("ModifyUnapprovedRequester")) 
							{
							f.setModifyUnapprovedUser("ModifyUnapprovedRequester");
							}
						}
					}
					if(ServiceDeskUtil.isMSPOrSCP() )
					{
						if(ServiceDeskUtil.IS_PRODUCT_ROLES_ENABLED && permissionName.equals("AddNewProductType"))
						{ 
							f.setProductTypeControl("AddNewProductType");
						}
					}
					if(ServiceDeskUtil.isMSPOrSCP()){
						if(ServiceDeskUtil.IS_MAPS_ENABLED && permissionName.equals("EnableMaps")){
						f.setEnableMaps("EnableMaps");
						}
					}
				}


				// Each array is written even when empty, so a loaded role replaces every group the
				// form held before.
				f.setWoControl((String[])woArray.toArray(new String[0]));
				f.setPrControl((String[])prArray.toArray(new String[0]));
				f.setSpaceControl((String[])spaceArray.toArray(new String[0]));
				f.setMaintControl((String[])maintArray.toArray(new String[0]));
				f.setChControl((String[])chArray.toArray(new String[0]));
				f.setRelControl((String[])relArray.toArray(new String[0]));
				f.setCMDBControl((String[])cmdbArray.toArray(new String[0]));
				f.setAssetControl((String[])assetArray.toArray(new String[0]));
				f.setWsControl((String[])wsArray.toArray(new String[0]));
				f.setPurchaseControl((String[])purchaseArray.toArray(new String[0]));
				f.setPurchaseRequestControl((String[])purchaseRequestArray.toArray(new String[0]));
				f.setPurchaseFGAControl((String[])purchasePermissionArray.toArray(new String[0]));
				f.setTimesheetControl((String[])timesheetPermissionArray.toArray(new String[0]));

				f.setContractControl((String[])contractArray.toArray(new String[0]));
				f.setSolutionControl((String[])solutionArray.toArray(new String[0]));
				f.setProductControl((String[])productArray.toArray(new String[0]));
				f.setReportsControl((String[])reportsArray.toArray(new String[0]));
				f.setAnnouncementControl((String[])announcementArray.toArray(new String[0]));

			
				f.setWoFGAAddControl((String[]) woFGAAddArray.toArray(new String[0]));
				f.setWoFGAEditControl((String[]) woFGAEditArray.toArray(new String[0]));
				f.setWoFGADeleteControl((String[]) woFGADeleteArray.toArray(new String[0]));
				f.setWsFGAEditControl((String[]) wsFGAEditArray.toArray(new String[0]));
				f.setAssetFGAAddControl((String[]) purchaseFGAAddArray.toArray(new String[0]));

				f.setDiscoveryFGAControl((String[])discoveryFGAControl.toArray(new String[0]));
				f.setReportsFGAControl((String[]) reportFGAControl.toArray(new String[0]));
				f.setResourcemgmt((String[]) resourceMgmtArray.toArray(new String[0]));
			
			// setMSPRoleInForm receives the account and billing contract lists under the keys
			// "Account" and "BillingContract"; the base implementation ignores them.
			if(ServiceDeskUtil.getInstance().isMSPOrSCP()){
					HashMap mspRolesHashMap = new HashMap();
				mspRolesHashMap.put("Account", accountArray);
				mspRolesHashMap.put("BillingContract", billingContractArray);

				setMSPRoleInForm(f, mspRolesHashMap);
		}
      
                        // Full request control needs 2 add, 4 delete and a set count of edit
                        // permissions: 16 when the integration checked here is present or
                        // RunScript is among the edit entries, otherwise 15. Example: no
                        // integration and no RunScript with sizes 2, 15 and 4 sets woFullControl.
                        boolean isDCintegrated = IntegrationUtil.getInstance().isMEAppIntegrated("UEM Products");
                        if(isDCintegrated) {
				if(woFGAAddArray.size() == 2 && woFGAEditArray.size() == 16 && woFGADeleteArray.size() == 4)
				{
					f.setWoFullControl("woFullControl"); //No I18N
				}
				if(woFGAEditArray.size()==16)
				{
					f.setDuplicatedModifyRequests("duplicatedModifyRequests"); 
				}
			} else {
				if(woFGAEditArray.contains("RunScript")){
					if(woFGAAddArray.size() == 2 && woFGAEditArray.size() == 16 && woFGADeleteArray.size() == 4)
					{
						f.setWoFullControl("woFullControl"); //No I18N
					}
					if(woFGAEditArray.size()==16)
					{
						f.setDuplicatedModifyRequests("duplicatedModifyRequests"); 
					}
				}
                            else {            
                                        if(woFGAAddArray.size() == 2 && woFGAEditArray.size() == 15 && woFGADeleteArray.size() == 4)
                                        {
                                                f.setWoFullControl("woFullControl"); //No I18N
                                        }
                                        if(woFGAEditArray.size()==15)
                                        {
                                                f.setDuplicatedModifyRequests("duplicatedModifyRequests"); 
                                        }
				}
			}
			// Each duplicated flag is set when its group reaches the checked size: 2 add
			// permissions, 4 delete permissions, or CreatePurchaseOrder present; wsFullControl
			// needs 1 install permission.
			if(woFGAAddArray.size() == 2){
				f.setDuplicatedCreateRequests("duplicatedCreateRequests"); //No I18N
			}

			if (woFGADeleteArray.size() == 4 ){
				f.setDuplicatedDeleteRequests("duplicatedDeleteRequests"); //No I18N
			}

			if (wsFGAEditArray.size()==1){
				f.setWsFullControl("wsFullControl"); //No I18N
			}

			if(wsArray.contains("ModifyInventoryWS")){
				f.setDuplicatedModifyInventory("duplicatedModifyInventory"); //No I18N
			}

			// Full purchase control needs exactly 3 advanced add entries and 4 purchase entries,
			// plus CancelPurchaseOrder among the advanced purchase ones.
			if(purchaseFGAAddArray.size() == 3 && purchaseArray.size() == 4 && purchasePermissionArray.size() >= 1 && purchasePermissionArray.contains("CancelPurchaseOrder")) {
				f.setPurchaseFullControl("purchaseFullControl"); //No I18N
			}
			
			if(purchaseArray.contains("CreatePurchaseOrder")){
				f.setDuplicatedCreatePurchaseOrder("duplicatedCreatePurchaseOrder"); //No I18N
			}

		}

		// Marks the role as mandatory for the page when its name is in the mandatory list.
		if(mandatoryPermissions.contains(name))
			request.setAttribute("mandatoryRole","true"); //No I18N
	}
		logger.exiting("RoleAction", "setPermissionsInForm");
	}

	/**
	 * Grants each named permission to roleID by adding an AaaImpliedRole row to doToBeUpdated, and
	 * returns that same object. Names become ids through the aaaRoleTbl snapshot. A permission
	 * whose id already has a row is skipped, so Site and Owned, which both add Restrict site
	 * access, yield one row. BookingTechnician is dropped while booking is off or under
	 * isAssetBuild.
	 */
	protected DataObject addPermissionsIntoRoleDO(DataObject aaaRoleTbl,DataObject doToBeUpdated,Object roleID,String permissionArray[])
	throws Exception
	{
		logger.entering("RoleAction", "addPermissionsIntoRoleDO", new Object[]{doToBeUpdated,roleID});
		for(int i=0;i<permissionArray.length;i++)
		{
			String permissionName = permissionArray[i];
			if("BookingTechnician".equals(permissionName) && ((!AssetBookingUtil.getInstance().isBookingEnabled())||(ServiceDeskUtil.getInstance().isAssetBuild()))){ // No I18N
				continue;
			}
			Criteria c = new Criteria(Column.getColumn("AaaRole","NAME"),permissionArray[i],QueryConstants.EQUAL);
			Long permissionID = (Long)aaaRoleTbl.getValue("AaaRole","ROLE_ID",c);
			Row aceRow = new Row("AaaImpliedRole");
			aceRow.set("IMPLIEDROLE_ID",permissionID);
			aceRow.set("ROLE_ID",roleID);


			// The duplicate check matches on IMPLIEDROLE_ID alone, which is enough because the
			// object carries the rows of one role.
			Row chekDuplicateRow = doToBeUpdated.getRow("AaaImpliedRole",new Criteria(Column.getColumn("AaaImpliedRole","IMPLIEDROLE_ID"),permissionID,QueryConstants.EQUAL));
			if(chekDuplicateRow ==null){
				doToBeUpdated.addRow(aceRow);
			}
		}
		logger.exiting("RoleAction", "addPermissionsIntoRoleDO", doToBeUpdated);
		return doToBeUpdated;

	}

	/**
	 * Grants the names like addPermissionsIntoRoleDO and appends them to roleBuf as a
	 * comma-separated list with the closing quote; the caller appends the label and opening quote
	 * first.
	 */
	private DataObject addPermissionRole(DataObject aaaRoleTbl,DataObject roleDO,Object roleID,String[] permissionArray,StringBuffer roleBuf)throws Exception
	{
		roleDO = addPermissionsIntoRoleDO(aaaRoleTbl,roleDO,roleID,permissionArray);
		for (int i=0;i<permissionArray.length;i++)
		{
			if (i==0){
				roleBuf.append(permissionArray[i]);
			}
			else{
				roleBuf.append(", "+permissionArray[i]);
			}
		}
		roleBuf.append("\"");
		return roleDO;
	}
	
	/**
	 * True when at least one SDAuthorizedRole row links any account to the role; only the presence
	 * of rows matters.
	 */
	private boolean checkifRoleisAssigned(Long id)
	throws Exception
	{
		boolean isRoleAssigned = false;
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("SDAuthorizedRole"));

		Criteria crit = new Criteria(Column.getColumn("SDAuthorizedRole","ROLE_ID"),id,QueryConstants.EQUAL);
		sq.setCriteria(crit);

		sq.addSelectColumn(Column.getColumn("SDAuthorizedRole", "ACCOUNT_ID"));
		sq.addSelectColumn(Column.getColumn("SDAuthorizedRole", "ROLE_ID"));
		sq.addSelectColumn(Column.getColumn("SDAuthorizedRole", "SDROLEID"));

		DataObject roleDO = DataAccessUtil.getInstance().get(sq);

		if(roleDO.containsTable("SDAuthorizedRole"))
		{
			int size = roleDO.size("SDAuthorizedRole");
			if (size > 0)
			{
				isRoleAssigned = true;
			}	
		}
		return isRoleAssigned;

	}


	/**
	 * Returns the role's technicians keyed by user id with first names as values, and stores their
	 * comma-terminated address list in "userEMailId". Each account holding the role is then
	 * re-queried for all its roles; when this is the only one, the user's entry is re-keyed to
	 * "<userId>_1". Example: user 42 with only this role ends under "42_1", while users with more
	 * roles keep their Long key.
	 */
	public Hashtable getUsersforRole(Long id,HttpServletRequest request)
	throws Exception
	{

		Hashtable techDetails = new Hashtable();
		String userEMail = "";
		String userMail = "";
		DataObject techDO = UserAdminUtil.getInstance().getTechniciansWithRole(id);
		if (techDO.containsTable("AaaUser")) 
		{
			Iterator techDtls = techDO.getRows("AaaUser");
			while(techDtls.hasNext())
			{
				Row row = (Row)techDtls.next();
				Long usrId = (Long)row.get("USER_ID");
				String usrName  = (String)row.get("FIRST_NAME");
				techDetails.put(usrId,usrName);	
				// Users without an address are left out rather than adding an empty entry.
				userMail = ServiceDeskUtil.getInstance().getUserEMailID(usrId);
				if(userMail != null)
				{
					userEMail = userEMail+userMail+",";	
				}

			}

			request.setAttribute("userEMailId",userEMail);	

			Iterator iter = techDO.get("SDAuthorizedRole", "ACCOUNT_ID");
			while(iter.hasNext())
			{
				Object obj = iter.next();
				Criteria acctCrit = new Criteria(Column.getColumn("SDAuthorizedRole", "ACCOUNT_ID"), obj,
				QueryConstants.EQUAL);

				SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("SDAuthorizedRole"));
				sqi.addSelectColumn(Column.getColumn("SDAuthorizedRole", "ROLE_ID"));
				sqi.addSelectColumn(Column.getColumn("SDAuthorizedRole", "ACCOUNT_ID"));
				sqi.addSelectColumn(Column.getColumn("SDAuthorizedRole", "SDROLEID"));
				sqi.setCriteria(acctCrit);
				DataObject dataObj = DataAccessUtil.getInstance().get(sqi);
				// Exactly one row means the account holds no other role; the user id is found
				// through AaaAccount.LOGIN_ID and then AaaLogin.USER_ID in the technician
				// DataObject.
				if(dataObj.size("SDAuthorizedRole") == 1)
				{
					Iterator techDtls1 = dataObj.getRows("SDAuthorizedRole");
					while(techDtls1.hasNext())
					{
						Row row = (Row)techDtls1.next();
						Long accountId = (Long)row.get("ACCOUNT_ID");	
						Long loginId = (Long)techDO.getValue("AaaAccount", "LOGIN_ID", new Criteria(Column.getColumn("AaaAccount", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
						Long userId = (Long)techDO.getValue("AaaLogin", "USER_ID", new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
						String userName =(String)techDetails.remove(userId);
						techDetails.put(userId + "_1",userName);
					}	
				}

			}

		}

		return techDetails;
	}


	/**
	 * Clears the role fields after a save, add or cancel. showAssignedRequests is reset to "All"
	 * rather than null because both save paths call equals on it, and the unapproved-requester
	 * field is cleared only where that feature applies.
	 */
	protected void setFormValuesNull(RoleDefForm f)
	{
		f.setName(null);
		f.setItemID(null);
		f.setDescription(null);
		f.setWoControl(null);
		f.setAssetControl(null);
		f.setWsControl(null);
		f.setPurchaseControl(null);
		f.setPurchaseRequestControl(null);
		f.setContractControl(null);
		f.setSolutionControl(null);
		f.setReportsControl(null);
		f.setAnnouncementControl(null);
		f.setShowAssignedRequests("All");
		f.setChControl(null);
		f.setRelControl(null);
		f.setCMDBControl(null);
		f.setPrControl(null);
		f.setSpaceControl(null);
		f.setMaintControl(null);         
		f.setWoFGAAddControl(null);
		f.setWoFGAEditControl(null);
		f.setWoFGADeleteControl(null);
		f.setWoFullControl(null);
		f.setDuplicatedCreateRequests(null);
		f.setDuplicatedModifyRequests(null);
		f.setDuplicatedDeleteRequests(null);
		f.setPurchaseFullControl(null);
		f.setPurchaseRequestFullControl(null);
		f.setDuplicatedCreatePurchaseOrder(null);
		f.setAssetFGAAddControl(null);
		f.setWsFullControl(null);
		f.setWsFGAEditControl(null);
		f.setDuplicatedCreatePurchaseOrder(null);
		f.setPurchaseFGAControl(null);
		f.setDiscoveryFGAControl(null); 
		f.setReportsFGAControl(null); 
		f.setResourcemgmt(null);
		f.setProductControl(null);
		f.setTimesheetControl(null);
		if(ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.isUnapprovedRequesterEnabled()) f.setModifyUnapprovedUser(null);
		
		
	}

	/**
	 * Builds a quoted, comma-separated list of first names and a count. Example: two users give
	 * "N1", "N2" in quotes and TechCount 2; an empty DataObject gives "" and 0.
	 */
	public void setTechnicianNames(DataObject dobj,HttpServletRequest request) throws Exception {
		int i=0;
		StringBuffer sb = new StringBuffer();
		Row row = null;
		String name;
		if(!dobj.isEmpty()){
			Iterator iter = dobj.getRows("AaaUser");
			for(;iter.hasNext(); i++){
				row = (Row)iter.next();
				name = (String)row.get("FIRST_NAME");
				if(i!=0){
					sb.append(", ");
				}
				sb.append("\"").append(name).append("\"");
			}
		}
		request.setAttribute("TechCount",i);
		request.setAttribute("TechNames",sb.toString());
	}
	
	/**
	 * Records a history entry naming the removed role for a technician who keeps other roles. The
	 * isUserHistoryInfo thread-local flag is set only around the add and removed in finally; any
	 * failure is logged at INFO and swallowed, so the delete loop goes on with the next
	 * technician.
	 */
	public void handleHistroyForRoleDisassociate(Long techID, String roleName) {
		try {
			DataObject userDeptHistoryDO = CMDBUtil.getInstance().constructDOForUserDeptHistory(techID, null, "sdp.history.manual", null);
			Object userDeptHistoryID=  CMDBUtil.getInstance().getUserDeptHistoryId(userDeptHistoryDO);

			Row row =CMDBUtil.getInstance().constructRowForCIHistory(userDeptHistoryID,"SDAuthorizedRole", "-", "-", "-", "-", "-", 3,roleName,"UserDeptHistoryDetails");
			DataObject userDeptHistoryDetailsDO =DataAccessUtil.getInstance().constructDataObject();
			userDeptHistoryDetailsDO.addRow(row);
			userDeptHistoryDO.merge(userDeptHistoryDetailsDO);

			MDHThreadLocal.setAdditionalInfo("isUserHistoryInfo", String.valueOf(true)); // No I18N
			ResourcesUtil.getInstance().add(userDeptHistoryDO); 
			}catch (Exception exception) {
				logger.log(Level.INFO,"Exception occured while handling history for role disassociation " + exception);
			}finally{
				MDHThreadLocal.removeAdditionalInfo("isUserHistoryInfo"); // No I18N
			}
	}
	
	
	/**
	 * Counts the roles in techRoles that are not in the restricted list. An empty techRoles gives
	 * 0. Example with 3 restricted ids: {AERemoteControl's id, 500} gives 1, {AERemoteControl's
	 * id} gives 0, and any 4 roles give at least 1. Callers read 0 as "no standalone role left".
	 */
	public Long checkModuleDependentRoles(Hashtable<Long, String> techRoles) throws Exception {
		// The restricted list is built on every call; ZiaVerifier is added only outside
		// isAssetBuild, so in that build a set holding just ZiaVerifier's id counts 1. The
		// stream's count is returned boxed as a Long.
		int roleSize = techRoles.size();
		Long count = 0l;
		List<Long> restrictedIDs = new ArrayList<Long>(Arrays.asList(UserAPIUtil.getInstance().getRoleId("AERemoteControl"),UserAPIUtil.getInstance().getRoleId("SDReport"))); //No 18N
		if(!ServiceDeskUtil.getInstance().isAssetBuild()){
			restrictedIDs.add(UserAPIUtil.getInstance().getRoleId("ZiaVerifier")); //No 18N
		}
		if(roleSize>0){
			ArrayList<Long> roleIdList = new ArrayList<Long>(techRoles.keySet());
			count = roleIdList.stream().filter(id -> !restrictedIDs.contains(id)).count();
		}
		return count;
	}
	
	
	/**
	 * Hook for subclasses; this class returns ruleDO unchanged, so no further permissions are
	 * added here.
	 */
	protected DataObject checkAndAddMSPRole(ActionForm f, DataObject aaaRoleTbl, DataObject ruleDO, Object roleID) throws Exception{
		return ruleDO;
	}
	
	/**
	 * Hook for subclasses to fill extra form fields from the account and billing contract lists;
	 * it does nothing in this class.
	 */
	protected void setMSPRoleInForm(ActionForm f, HashMap mspRolesHashMap) throws Exception
	{
	}
	
	/**
	 * Hook; returning false here means edit, view and update refuse every protected role other
	 * than the site admin role, under any license.
	 */
	protected boolean isMSPAccAdminRole(String roleID) throws Exception
	{
		return false;
	}
}
