/*
 * Validates and normalizes user and technician beans before the API adds or updates them.
 * validateAndPreProcess is the entry point: after the parent's checks it picks the update or add
 * checks from the request operation, then runs the permission and role checks (skipped for
 * scheduled runs), then email validation, and finally preProcess, which rewrites the bean in
 * place. Each check reports failure by throwing SDPAPIException with a message key, an error code
 * and usually the offending field, so the first failing check ends the call. The checks read
 * shared state from APIContext, the MDH singletons and thread-locals, and the entity passed to the
 * constructor, whose name ("technician", "user", "orguser" or an ESM directory) decides which
 * branches apply.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.admin.util.CSVAssetUtil;
import com.adventnet.servicedesk.common.LocaleUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.UserBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * It will validate user/technician related fields
 *
 */
public class UserBeanValidator extends DefaultEntityValidator {
    
    /**
     * The entity given here is kept by the parent, and entity.getName() is later compared against
     * "technician", "user" and "orguser" to choose which rules run.
     */
    public UserBeanValidator(Entity entity) {
        super(entity);
    }
    
    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        // The parent validation runs first, so its generic checks fail before any user-specific
        // rule is tried.
        super.validateAndPreProcess(oldBean, newBean);
        APIRequest apiRequest = APIContext.getAPIRequest();
        // On update, bulk requests first have the old multi-select values merged into the new
        // bean, so validateEntityForUpdate sees the merged site, group and role lists.
        if (apiRequest.operation == EntityOperation.UPDATE) {
            if (apiRequest.isBulkOperation()) {
                handleBulkOperation((UserBean) newBean, (UserBean) oldBean, apiRequest);
            }
            validateEntityForUpdate(newBean, oldBean, apiRequest);
        } else if (apiRequest.operation == EntityOperation.ADD) {
            validateEntityForAdd(newBean, apiRequest);
        }
        // Basic validation is skipped only when the thread-local "isSchedule" value equals the
        // string "true"; a missing value or any other value keeps it.
        Object isSchedule = MDHThreadLocal.getAdditionalInfo("isSchedule");
        if (isSchedule == null || !isSchedule.equals("true")) {
            basicValidation(newBean, APIContext.getLoggedInUserId(), apiRequest);
        }
        // Email validation runs for every operation, scheduled or not.
        UserAPIUtil.getInstance().emailValidation(newBean);
        // Normalization comes last, so it runs only when every check above has passed without
        // throwing.
        preProcess(newBean, apiRequest);
    }
    
    /**
     * Rewrites the bean in place: cleans the name, resolves the domain id, converts cost per hour,
     * sets DC login from roles, drops or defaults some keys, and adjusts sites and roles per
     * entity.
     */
    protected void preProcess(EntityBeanObject newBean, APIRequest apiRequest) throws Exception {
        UserBean bean = (UserBean) newBean;
        String name = bean.getName();
        if (name != null) {
            // Trims both ends and collapses runs of spaces, e.g. "  Jane   Doe " becomes "Jane
            // Doe"; tabs and other whitespace inside the name are left as they are.
            name = name.trim().replaceAll(" +", " ");
            //remove the leading white space and convert multiple whitespaces to single whitespace
            bean.setName(name);
        }
        // A domain given only by name gets its id looked up and added; a domain that already has
        // an id is left unchanged.
        Object domain = bean.getDomain();
        if (domain != null) {
            JSONObject jObj = (JSONObject) domain;
            if (!jObj.has("id") && jObj.has("name")) {
                String domainName = jObj.get("name").toString();
                // The placeholder names "", "-" and "None" are never resolved, and the lookup
                // happens only when the current user holds SDAdmin.
                if (domainName != null && !"".equals(domainName) && !"-".equals(domainName) && !"None".equals(domainName) && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                    Long id = CSVAssetUtil.getInstance().getDomainId(domainName);
                    jObj.put("id", id);
                    bean.setDomain(jObj);
                }
            }
        }
        // NaN is skipped; any other value is turned into a string, passed through the locale
        // conversion and parsed back, e.g. 12.5 goes through getLocaleValue("12.5").
        Double costPerHour = bean.getCostPerHour();
        if (costPerHour != null && !(Double.isNaN(costPerHour))) {
            costPerHour = new Double(LocaleUtil.getInstance().getLocaleValue(costPerHour.toString()));
            bean.setCostPerHout(costPerHour);
        }
        // DC login is switched on only when getDCRoleFromArray finds a role in the list; otherwise
        // the DC fields are left untouched, not cleared.
        JSONArray roles = bean.getAssociatedRoles();
        if (roles != null && roles.length() > 0) {
            String role = UserAPIUtil.getInstance().getDCRoleFromArray(roles);
            if (role != null) {
                bean.setEnableDCLogin(true);
                bean.setDCRole(role);
            }
        }
        removeUnwantedKeys(bean);
        // Site processing runs before role processing because preProcessRoleChanges reads the site
        // list it leaves behind, including the -1 placeholder for "no site".
        if ("technician".equals(apiRequest.inputData.getEntity().getName())) {
            preProcessSiteChanges(bean);
            if (bean.has("associated_roles")) {//can't process role if there is no role info
                preProcessRoleChanges(bean);
            }
        }
        // The SDGuest role is added only for the "user" entity, only on update, and only outside
        // an MDH setup.
        if (!MDHSettings.getInstance().isMDHSetup()&& "user".equals(apiRequest.inputData.getEntity().getName())) {
            if(EntityOperation.UPDATE == apiRequest.operation){
                addSDGuestRoleForUser(bean);
            }          
        }
        // org.json isNull is true both for a missing key and for JSON null, so after this step
        // email_id is always present, as JSONObject.NULL when not given.
        if (newBean.isNull("email_id")) {
            newBean.put("email_id", JSONObject.NULL);
        }
        // An explicit null approver flag becomes false; a missing key stays missing.
        if(newBean.has("service_request_approver") && newBean.isNull("service_request_approver")) {
            newBean.put("service_request_approver", false);
        }
        // A non-null login name is stored in lower case, e.g. "JDoe" becomes "jdoe".
        if(!newBean.isNull("login_name")){
            newBean.put("login_name", newBean.get("login_name").toString().toLowerCase());
        }
        // Runs on the roles left after site and role processing, so roles added above are also
        // checked against the admin list.
        if (UserAPIUtil.getInstance().jsonKeyExistCheck(newBean, "associated_roles")) {
            enableAllowedToViewCostForAdmins(newBean);
        }
    }
    
    /**
     *
     * Add the allowed_to_view_cost field to yes if admin roles are available in role list
     * @param newBean
     * @throws Exception
     */
    private void enableAllowedToViewCostForAdmins(EntityBeanObject newBean) throws Exception {
        // Walks the admin role names in order, resolves each to an id and stops at the first one
        // found in the input roles; the flag is only ever set to true here, never to false.
        JSONArray associatedRoles = newBean.getJSONArray("associated_roles");
        String[] roleNames = UserAPIUtil.getInstance().getAdminRoles();
        for (String roleName : roleNames) {
            Long roleId = UserAPIUtil.getInstance().getRoleId(roleName);
            if (UserAPIUtil.getInstance().isDataExistInInput(roleId, associatedRoles)) {
                newBean.put("allowed_to_view_cost", true);
                break;
            }
        }
    }
    
    /**
     * We should not delete the existing associated sites, support groups and roles on bulk update,
     * so we're adding back the existing data into the given multi-select values.
     * @param newBean
     * @param oldBean
     * @param apiRequest
     * @throws Exception 
     */
    public void handleBulkOperation(UserBean newBean, UserBean oldBean, APIRequest apiRequest) throws Exception {
        // Only keys whose value differs between old and new are merged, and old entries are
        // appended after the new ones, e.g. old sites [A] and new [B] give [B, A]; no
        // de-duplication is done here.
        Map<String, FieldDiff> diff = EntityBeanUtil.getDiff(oldBean, newBean);
        Set keySet = diff.keySet();
        String[] multiSelectkeys = {"associated_sites", "support_group", "associated_roles"};
        for(String key: multiSelectkeys){
            if (keySet.contains(key)) {
                // Each key here is one reported by the diff, so both beans are read as arrays for
                // it.
                JSONArray newList = newBean.getJSONArray(key);
                JSONArray oldList = oldBean.getJSONArray(key);
                if(oldList != null && oldList.length() > 0){
                    for (int index = 0; index < oldList.length(); index++) {
                        newList.put(oldList.getJSONObject(index));
                    }
                }
                // newList was already extended in place; putting it back keeps the bean's key
                // pointing at the merged array.
                newBean.put(key, newList);
            }
        }
    }

    /**
     * Adds the SDGuest role to a login-enabled user unless it is already in the list or the user
     * is a portal technician of the default helpdesk.
     */
    private void addSDGuestRoleForUser(UserBean bean) throws Exception {
        //login not enabled then no need to assign role
        if(bean.isLoginEnabled()) {
            JSONArray roleList = bean.getAssociatedRoles();
            Long roleID = UserAPIUtil.getInstance().getRoleId("SDGuest");
                
            // Both conditions must hold: the role is missing from the input and the user is not a
            // portal technician there.
            if (!UserAPIUtil.getInstance().isDataExistInInput(roleID, roleList) && !MDHUsers.getInstance().isPortalTechnician(bean.getId(), MDHSettings.getInstance().getDefaultHelpdeskId())) {
                EntityBeanObject obj = EntityBeanUtil.getTempObject("role", roleID);
                roleList.put(obj);
                bean.setAssociatedRoles(roleList);
            }
        }
    }
    /**
     * This method removes the unwanted keys from the input
     * @param bean
     * @throws Exception 
     */
    private void removeUnwantedKeys(UserBean bean) throws Exception {
        // is_online is always dropped from the input.
        if (bean.has("is_online")) {
            bean.remove("is_online");
        }
        // is_org_admin is kept only when it is true and the entity is an ESM directory; in every
        // other case the key is removed.
        if(!bean.isOrgAdmin() || !UserAPIUtil.getInstance().isEsmDirectory(entity.getName())){
            bean.remove("is_org_admin");
        }
        // An explicit null for secondary_emailids becomes an empty array; a missing key stays
        // missing.
        if(bean.has("secondary_emailids") && bean.isNull("secondary_emailids")) {
        	bean.put("secondary_emailids", new JSONArray());
        }
    }
    /**
     * This method sets the associated sites to -1 if there is no site associated
     * @param bean
     * @throws Exception 
     */
    public void preProcessSiteChanges(UserBean bean) throws Exception {
        // A missing or empty site list is replaced by one placeholder site with id -1, which
        // preProcessRoleChanges reads as "not in any site".
        JSONArray siteList = bean.getAssociatedSites();
        if (siteList == null || siteList.length() == 0) {
            EntityBeanObject obj = EntityBeanUtil.getTempObject("site", -1L);
            siteList = new JSONArray();
            siteList.put(obj);
        }
        // given_associated_sites keeps the list as given, or the -1 placeholder list when none was
        // given.
        bean.put("given_associated_sites", siteList);//copying associated sites to given associated sites
        // associated_sites gets a new array holding the same JSONObject elements, so the two keys
        // hold different arrays over shared elements.
        JSONArray siteListWithRefer = new JSONArray();
        for (int i = 0; i < siteList.length(); i++) {
            JSONObject jObj = siteList.getJSONObject(i);
            siteListWithRefer.put(jObj);
        }
        bean.setAssociatedSites(siteListWithRefer);
    }
    /**
     * This method helps to handle the association of "resources not in any site" role
     * @param bean
     * @throws Exception 
     */
    protected void preProcessRoleChanges(UserBean bean) throws Exception {//create/update
        // Decides the "not in any site" roles from the site list: a -1 site means the technician
        // is outside every site.
        JSONArray siteList = bean.getAssociatedSites();
        Boolean isNotAnySiteExist = false;
        if (siteList != null && siteList.length() > 0) {
            // With no sites the flag stays false, which leads to the removal branch below.
            isNotAnySiteExist = UserAPIUtil.getInstance().isDataExistInInput(-1l, siteList);
        }
        JSONArray roleList = bean.getAssociatedRoles();
        // Adds "Resources not in any site" and, outside the asset build,
        // "ViewRequestsNotInAnySite", each only when missing and only when some role was already
        // given.
        if (isNotAnySiteExist && roleList != null && roleList.length() > 0) {//"not in any site" is associated, so add the not-in-any-site roles if missing
            Long roleID = UserAPIUtil.getInstance().getRoleId("Resources not in any site");
            if (roleList != null && roleList.length() > 0) {
                if (!UserAPIUtil.getInstance().isDataExistInInput(roleID, roleList)) {
                    EntityBeanObject obj = EntityBeanUtil.getTempObject("role", roleID);
                    roleList.put(obj);
                }
                if (!ServiceDeskUtil.getInstance().isAssetBuild()) {
                    roleID = UserAPIUtil.getInstance().getRoleId("ViewRequestsNotInAnySite");
                    if (!UserAPIUtil.getInstance().isDataExistInInput(roleID, roleList)) {
                        EntityBeanObject obj = EntityBeanUtil.getTempObject("role", roleID);
                        roleList.put(obj);
                    }
                }
                bean.setAssociatedRoles(roleList);
            }
        } else if (!isNotAnySiteExist && roleList != null && roleList.length() > 0) {//"not in any site" is not associated, so remove the not-in-any-site roles
            Long rsRoleID = UserAPIUtil.getInstance().getRoleId("Resources not in any site");
            Long vsRoleID = UserAPIUtil.getInstance().getRoleId("ViewRequestsNotInAnySite");
            JSONArray modifedList = new JSONArray();
            for (int i = 0; i < roleList.length(); i++) {
                // Elements are cast to EntityBeanObject, so the role list must hold bean objects
                // here.
                EntityBeanObject obj = (EntityBeanObject) roleList.get(i);
                Object id = obj.getId();
                if (!id.equals(rsRoleID) && !id.equals(vsRoleID)) {
                    modifedList.put(obj);
                }
            }
            bean.setAssociatedRoles(modifedList);
        }
        // Reread because the removal branch replaced the list with a new array.
        roleList = bean.getAssociatedRoles();
        // ViewRequester is added whenever any role is present, e.g. roles [SDSiteAdmin] with sites
        // [-1] outside the asset build end as [SDSiteAdmin, Resources not in any site,
        // ViewRequestsNotInAnySite, ViewRequester].
        if (roleList != null && roleList.length() > 0) {//adding view requester role
            Long roleID = UserAPIUtil.getInstance().getRoleId("ViewRequester");
            if (!UserAPIUtil.getInstance().isDataExistInInput(roleID, roleList)) {
            	EntityBeanObject obj = EntityBeanUtil.getTempObject("role", roleID);
                roleList.put(obj);
                bean.setAssociatedRoles(roleList);
            }
        }
    }
    /**
     * This method helps to do the basic validations
     * @param newBean
     * @param loggedInUserID
     * @throws Exception 
     */
    private void basicValidation(EntityBeanObject newBean, Long loggedInUserID, APIRequest apiRequest) throws Exception {
        //At the time of helpdesk creation or update, skipping the permission check
        Boolean isHelpdesKCreation = MDHSettings.getInstance().isHelpDeskCreationInProcess();
        // Helpdesk creation and update are read as flags so that the permission check below can be
        // skipped while either is in process.
        Boolean isHelpdeskUpdation = MDHSettings.getInstance().isHelpDeskUpdateInProcess();
        UserBean inputJSON = (UserBean) newBean;
        Object isSchedule = MDHThreadLocal.getAdditionalInfo("isSchedule");
        // A transient value "true" for skipImgRefEntityValidation also skips the permission check.
        Object skipImgRefEntityValidation = apiRequest.getTransientValue("skipImgRefEntityValidation");
        //Performing permission check only for non-admin technicians
        if (!"Requester".equals(ServiceDeskUtil.getInstance().getUserType()) && !isHelpdesKCreation && !isHelpdeskUpdation && !apiRequest.requestPolicy.skipAuthorization && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")
                && !UserAPIUtil.getInstance().isEsmDirectory(entity.getName()) && (skipImgRefEntityValidation == null || !"true".equals(skipImgRefEntityValidation.toString()))) {
            // The site-admin permission check runs only when the user is not a requester, no
            // helpdesk is being created or updated, the request policy does not skip
            // authorization, the user lacks SDAdmin, the entity is not an ESM directory and the
            // skip flag is not "true".
            UserAPIUtil.getInstance().isSDSiteAdminAllowed(newBean, loggedInUserID);
        }
        if (!((isSchedule!=null) && ("true".equals(isSchedule)))){
            // In an IT helpdesk, roles given for a non-ESM entity must pass isValidateRoles; the
            // check is skipped only for SDOrgAdmin users in an MDH setup.
            if (MDHSettings.getInstance().isITHelpdesk() && newBean.has("associated_roles") && !UserAPIUtil.getInstance().isEsmDirectory(entity.getName())) {
                if (!MDHSettings.getInstance().isMDHSetup() || !ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin")) {
                    Boolean isValid = UserAPIUtil.getInstance().isValidateRoles((UserBean) newBean);
                    if (!isValid) {
                        throw new SDPAPIException("sdp.api.exception.only.one.admin.role.can.associate", 4001, "associated_roles");
                    }
                }
            }
        }
        // In the asset build, forbidden keys are rejected before mandatory keys are checked.
        if (ServiceDeskUtil.getInstance().isAssetBuild()) {
            validateRestrictedKeyForAE(inputJSON, apiRequest);
            mandatoryKeyValidationForAE(inputJSON);
        }
    }
    /**
     * It will validate the entity before Add
     * @param newBean
     * @param apiRequest
     * @throws Exception 
     */
    protected void validateEntityForAdd(EntityBeanObject newBean, APIRequest apiRequest) throws Exception {
        // Runs the add checks in a fixed order; the first failing one throws and the rest are not
        // reached.
        String entityName = entity.getName();
        // A technician given a login needs a free license; the error carries the current
        // technician count.
        if ("technician".equals(entityName) && newBean.has("login_name") && !UserAPIUtil.getInstance().isLicenseCountAvailable()) {
            throw new SDPAPIException("sdp.api.user.license.technician.unavailable", UserAdminUtil.getInstance().getTechnicianCount(), 7001, "Technician add");
        }
        // A login name requires a password, a role list for technicians, and a name not already
        // used in the bean's domain.
        if (newBean.has("login_name")) {
            if (!newBean.has("password")) {
                throw new SDPAPIException("sdp.jserror.password", 4012, "password");
            }
            if (!newBean.has("associated_roles") && "technician".equals(entityName)) {
                throw new SDPAPIException("sdp.admin.technician.assignrole.norolejserror", 4012, "associated_roles");
            }
            if (UserAPIUtil.getInstance().checkExistingLoginName(newBean.get("login_name").toString(), ((UserBean) newBean).getDomainName())) {
                throw new SDPAPIException("sdp.admin.technician.savetechnician.failure.duplicatelogin", 4008, "login_name");
            }
        }
        // The reverse direction: a password, or technician roles, without a login name are
        // rejected.
        if (newBean.has("password") && !newBean.has("login_name")) {
            throw new SDPAPIException("sdp.jserror.loginname", 4012, "login_name");
        }
        if ("technician".equals(entityName) && newBean.has("associated_roles") && !newBean.has("login_name")) {
            throw new SDPAPIException("sdp.jserror.loginname", 4012, "login_name");
        }
        // A PO approver needs an email that is not null, "-" or blank, and a limit that is -1 or
        // at least 0, e.g. -1 and 0 pass while -0.5 fails.
        if (((UserBean) newBean).isPOApprover()) {
            if (!newBean.has("email_id") || newBean.isNull("email_id") || "-".equals(newBean.get("email_id").toString()) || "".equals((newBean.get("email_id").toString()).trim())) {
                throw new SDPAPIException("sdp.purchase.requester.approver.email.errmsg", 4012, "email_id");
            }
            if (!newBean.has("purchase_approval_limit")) {
                throw new SDPAPIException("sdp.api.exception.provide.po.approval.limit", 4012, "purchase_approval_limit");
            } else {
                Double val = newBean.getDouble("purchase_approval_limit");
                if((val != -1 && val < 0)){
                    throw new SDPAPIException("sdp.security.settings.api.invalid.json.value.errmsg", "purchase_approval_limit", 4001, "purchase_approval_limit");
                }
            }
        }
        // A limit given without the approver flag is rejected; the exemption matches only when the
        // stored value equals the string "-1.00".
        if (newBean.has("purchase_approval_limit") && !"-1.00".equals(newBean.get("purchase_approval_limit")) && !((UserBean) newBean).isPOApprover()) {
            throw new SDPAPIException("sdp.api.exception.enable.po.approver.option", 4012, "purchase_approver");
        }
        // An org admin must have a non-null login name.
        if(((UserBean) newBean).isOrgAdmin() && (!newBean.has("login_name") || newBean.isNull("login_name"))){
        	throw new SDPAPIException("sdp.api.exception.provide.loginname.for.orgadmin", 4012, "is_org_admin");
        }
        // Roles on a "user" are checked unless the caller is SDOrgAdmin in an MDH setup.
        if("user".equals(entityName) && newBean.has("associated_roles") && (!MDHSettings.getInstance().isMDHSetup() || !ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin"))){
        	validatingAssociatedRolesForUser(newBean);
        }
        
        associatedSiteValidationBuildSpecific(newBean, apiRequest);
        validateTechnicianData(entityName);
        // diffKeys is null for add, which validatingCostPerHourField allows because its add branch
        // never reads it.
        validatingCostPerHourField(entityName, newBean, apiRequest, null);
        // An auth token can be requested only when login is enabled.
        if (!((UserBean) newBean).isLoginEnabled() && newBean.has("can_generate_authtoken") && newBean.getBoolean("can_generate_authtoken")) {
            throw new SDPAPIException("sdp.loginnameerror.authtoken", 4012, "login_name");
        }
        if ("user".equals(entityName) && ServiceDeskUtil.getInstance().isAssetBuild() && apiRequest.inputData.getCurrentBeanObject().getBoolean("can_generate_authtoken")) {
            throw new SDPAPIException("apicodes.4001", 4001, "can_generate_authtoken");
        }
        // An empty UserBean stands as the old bean, so every field in the input is treated as new.
        commonBeanValidationForCrudOperation((UserBean) newBean, new UserBean(), apiRequest);
    }
    /**
     * Throws an error if any role is given for a user.
     * @param newBean
     * @throws Exception 
     */
    public void validatingAssociatedRolesForUser(EntityBeanObject newBean) throws Exception {
        // Any non-empty role array fails; an empty array or a missing key passes.
        JSONArray jArray = newBean.getJSONArray("associated_roles");
    	if(jArray != null && jArray.length() > 0){
    		 throw new SDPAPIException("sdp.api.user.cannot.update.role.for.user", 4001, "associated_roles");
    	}
    }
    /**
     * Only SDAdmin can handle technicians when sites are not enabled.
     * @param entityName
     * @throws Exception 
     */
    public void validateTechnicianData(String entityName) throws Exception {
        // Without sites enabled, adding a technician needs SDAdmin; the error carries code 4002
        // and no field.
        if (!ServiceDeskUtil.getInstance().isSiteEnabled() && "technician".equals(entityName) && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
            throw new SDPAPIException("sdp.common.noprivilege", 4002);
        }
    }
    /**
     * Restricts the cost per hour key if the logged in technician isn't allowed to view cost.
     * Applicable only for SDP build.
     * @param entityName
     * @param newBean
     * @param apiRequest
     * @param diffKeys
     * @throws Exception 
     */
    protected void validatingCostPerHourField(String entityName, EntityBeanObject newBean, APIRequest apiRequest, Map<String, FieldDiff> diffKeys) throws Exception {
        // The cost rule applies only in the service desk build, for entities other than "orguser",
        // when the logged-in technician may not view cost.
        Boolean isCPHFieldInvalid = ServiceDeskUtil.getInstance().isServiceDeskBuild() && !"orguser".equals(entityName) && !UserAPIUtil.getInstance().isTechAllowedToViewCost(APIContext.getLoggedInUserId());
        if (apiRequest.operation == EntityOperation.ADD) {
            // On add any non-zero cost counts, and no cost counts as zero. On update only a change
            // counts, so diffKeys must be non-null for update calls.
            isCPHFieldInvalid = isCPHFieldInvalid && (Double.compare(0D, newBean.optDouble("cost_per_hour", 0D)) != 0);
        } else {
            isCPHFieldInvalid = isCPHFieldInvalid && (diffKeys.containsKey("cost_per_hour"));
        }

        // Example: on add a cost of 0 or no cost passes and 15 fails; on update a cost left at its
        // old value passes whatever it is.
        if (isCPHFieldInvalid) {
            throw new SDPAPIException("sdp.admin.user.not.allowed.edit.add.cost.per.hour", 4021, "cost_per_hour");
        }
    }

    /**
     * It will validate the entity before Update
     * @param newBean
     * @param apiRequest
     * @throws Exception 
     */
    protected void validateEntityForUpdate(EntityBeanObject newBean, EntityBeanObject oldBean, APIRequest apiRequest) throws Exception {
        // Runs the update checks in a fixed order, comparing new against old; the first failing
        // check throws.
        String entityName = entity.getName();
        UserBean newUserBean = (UserBean) newBean;
        UserBean oldUserBean = (UserBean) oldBean;
        // The diff is computed once and reused by the approver, cost and AI-agent checks.
        Map<String, FieldDiff> diffKeys = EntityBeanUtil.getDiff(oldBean, newBean);

        // The license check runs only when a technician's login name changes to a non-null value,
        // e.g. old "a" and new "a" skips it.
        if ("technician".equals(entityName) && newBean.has("login_name") && !newBean.isNull("login_name") && !oldBean.optString("login_name").equals(newBean.optString("login_name")) && !UserAPIUtil.getInstance().isLicenseCountAvailable()) {
            throw new SDPAPIException("sdp.api.user.license.technician.unavailable", UserAdminUtil.getInstance().getTechnicianCount(), 7001, "Technician add");
        }
        // A login granted for the first time (old login missing or JSON null) needs a password,
        // roles for technicians and a unique name in the domain.
        if (newBean.has("login_name") && !newBean.isNull("login_name") && (!oldBean.has("login_name") || oldBean.get("login_name") == null || "null".equals("login_name") || JSONObject.NULL == oldBean.get("login_name"))){
            if (!newBean.has("password")) {
                throw new SDPAPIException("sdp.jserror.password", 4012, "password");
            }
            if (!newBean.has("associated_roles") && "technician".equals(entityName)) {
                throw new SDPAPIException("sdp.admin.technician.assignrole.norolejserror", 4012, "associated_roles");
            }
            if (UserAPIUtil.getInstance().checkExistingLoginName(newBean.get("login_name").toString(), newUserBean.getDomainName())){
                throw new SDPAPIException("sdp.admin.technician.savetechnician.failure.duplicatelogin", 4008, "login_name");
            }
        }
        //changing the domain for the existing user where already the login name given.
        String domainCheckLoginName = !newBean.isNull("login_name") ? newBean.get("login_name").toString() : (!oldBean.isNull("login_name") ? oldBean.get("login_name").toString() : null);
        // Uses the new login name, or the old one when no new one is given, and checks uniqueness
        // in the new domain when compareLookUPFields returns true for domain.
        if (domainCheckLoginName != null && UserAPIUtil.getInstance().compareLookUPFields(newUserBean, oldUserBean, "domain") && UserAPIUtil.getInstance().checkExistingLoginName(domainCheckLoginName, newUserBean.getDomainName())) {
            throw new SDPAPIException("sdp.admin.technician.savetechnician.failure.duplicatelogin", 4008, "login_name");

        }
        // A technician receiving roles for the first time (old roles missing or empty) must also
        // have a login name.
        if (!newBean.isNull("associated_roles") && newBean.getJSONArray("associated_roles").length() > 0 && (!oldBean.has("associated_roles") ||  oldBean.get("associated_roles") == null || oldBean.getJSONArray("associated_roles").length() == 0) && "technician".equals(entityName) && (!newBean.has("login_name") || newBean.isNull("login_name"))) {
            throw new SDPAPIException("sdp.jserror.loginname", 4012, "login_name");
        }
        // Approver checks run only when the approver flag changed and is now on; an email from
        // either the new or the old bean is accepted.
        if (newUserBean.isPOApprover() && diffKeys.containsKey("purchase_approver")) {
            if (!(newBean.has("email_id") && !newBean.isNull("email_id") && !"-".equals(newBean.get("email_id").toString()) && !"".equals((newBean.get("email_id").toString().trim()))) && !(oldBean.has("email_id") && !oldBean.isNull("email_id") && !"-".equals(oldBean.get("email_id").toString()) && !"".equals((oldBean.get("email_id").toString().trim())))) {
                throw new SDPAPIException("sdp.purchase.requester.approver.email.errmsg", 4012, "email_id");
            }
            if (newBean.isNull("purchase_approval_limit")) {
                throw new SDPAPIException("sdp.api.exception.provide.po.approval.limit", 4012, "purchase_approval_limit");
            } else {
                Double val = newBean.getDouble("purchase_approval_limit");
                if((val != -1 && val < 0)){
                    throw new SDPAPIException("sdp.security.settings.api.invalid.json.value.errmsg", "purchase_approval_limit", 4001, "purchase_approval_limit");
                }                
            }
        }
        // A limit given while neither bean is an approver and the old bean had no limit is
        // rejected; org.json opt returns null for a missing key.
        if(newBean.has("purchase_approval_limit") && !newBean.isNull("purchase_approval_limit") && !newUserBean.isPOApprover() && !oldUserBean.isPOApprover() && oldBean.opt("purchase_approval_limit")==null){
            throw new SDPAPIException("sdp.api.exception.enable.po.approver.option", 4012, "purchase_approver");
        }
        // A technician with a login cannot have the role list emptied.
        if ("technician".equals(entityName) && newBean.has("login_name") && !newBean.isNull("login_name") && newBean.has("associated_roles") && newBean.getJSONArray("associated_roles").length() == 0) {
            throw new SDPAPIException("sdp.admin.technician.assignrole.norolejserror", 4012, "associated_roles");
        }
        if (UserAPIUtil.getInstance().isEsmDirectory(entityName) && newUserBean.isOrgAdmin() && (!newBean.has("login_name") || newBean.isNull("login_name"))) {
            throw new SDPAPIException("sdp.api.exception.provide.loginname.for.orgadmin", 4012, "is_org_admin");
        }
        // In an MDH setup the portal owner's technician record must keep SDAdmin whenever roles
        // are sent.
        if ("technician".equals(entityName) && newBean.has("associated_roles") && MDHSettings.getInstance().isMDHSetup() && MDHSettings.getInstance().isPortalOwner(newBean.getId())) {
            Boolean isRoleExist = UserAPIUtil.getInstance().isDataExistInInput(UserAPIUtil.getInstance().getRoleId("SDAdmin"), newBean.getJSONArray("associated_roles"));
            if (!isRoleExist) {
                throw new SDPAPIException("sdp.api.user.cannot.remove.sdadmin.role.of.portal.owner", 4012, "associated_roles");
            }
        }
        // Turning login on in an ESM directory needs a license in each of the user's portals; the
        // error lists the portals without one.
        if (UserAPIUtil.getInstance().isEsmDirectory(entityName) && newUserBean.isLoginEnabled() && !oldUserBean.isLoginEnabled()) {
            ArrayList portalList = UserAPIUtil.getInstance().getLicenseNotAvailablePortals(newUserBean.getId());
            if (portalList.size() > 0) {
                throw new SDPAPIException("sdp.api.servicedesk.instance.does.not.have.license.for.login", portalList, 7001, "login_name");
            }
        }
        // Role and site checks come before the login, cost and self-edit checks below.
        associatedRolesValidation(newUserBean, oldUserBean, apiRequest);
        associatedSiteValidationBuildSpecific(newBean, apiRequest);
        // Disabling login is refused for a user who owns a portal in any portal of the MDH setup.
        if (MDHSettings.getInstance().isMDHSetup() && !newUserBean.isLoginEnabled() && oldUserBean.isLoginEnabled() && MDHSettings.getInstance().isPortalOwnerInAnyPortal(newBean.getId())) {//a helpdesk owner's login can't be disabled
        	throw new SDPAPIException("sdp.api.user.remove.helpdesk.owner.loginname", 4002, "login_name");
        }
        if ("user".equals(entityName) && !newBean.isNull("requester_allowed_to_view") && MDHUsers.getInstance().isPortalTechnician(newBean.getId())) {
            // Portal Technicians are not allowed to change the requester viewing option.
            throw new SDPAPIException(4011, "requester_allowed_to_view");
        }
        // The diff map is passed here so only a changed cost is judged.
        validatingCostPerHourField(entityName, newBean, apiRequest, diffKeys);
        // Editing one's own record brings extra restrictions on admin flags, VIP flag, login name
        // and department.
        if (APIContext.getLoggedInUserId().equals(apiRequest.entityId)) {//checking if the user is trying to edit the own data
            hasPermissionToChangeOwnData(entityName, newUserBean, oldUserBean);
        }
        // Field-level limits based on the caller's login are skipped for SDOrgAdmin.
        if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin")) {
        	validateFieldsBasedOnLogin(newBean,oldBean,apiRequest);    
		}
        // An AI agent technician may change only support_group and associated_sites, e.g. a diff
        // of {support_group, email_id} fails listing [email_id].
        if (UserAPIUtil.getInstance().isAIAgentTech(newBean.getId())) {
            Set<String> allowedKeys = getAIAgentTechEditableFields();
            List<String> restrictedKeyList = diffKeys.keySet().stream().filter(k -> !allowedKeys.contains(k)).collect(Collectors.toList());
            if (!restrictedKeyList.isEmpty()) {
                throw new SDPAPIException("sdp.api.user.unauthorized.to.edit.scope.fields", restrictedKeyList, 4002, "User Update");
            }
        }
        // A password sent for an already login-enabled user is refused when the global setting is
        // the string "false", unless the request carries the forgot-password transient value
        // "true".
        if(!"true".equals(apiRequest.getTransientValue("isForgotPassword")) && newBean.has("password") && ((UserBean) oldBean).isLoginEnabled() && "false".equals(ServiceDeskUtil.getInstance().getGlobalConfigParamValue("RequesterFeatures","EnablePasswordUpdateInUserApi"))) {
            throw new SDPAPIException("sdp.common.noprivilege", 4002);
        }
        // The auth token check is skipped for bulk requests and needs login to be off in both old
        // and new beans to fail.
        if (!newUserBean.isLoginEnabled() && !oldUserBean.isLoginEnabled() && newBean.has("can_generate_authtoken") && newBean.getBoolean("can_generate_authtoken") && !apiRequest.isBulkOperation()) {
            throw new SDPAPIException("sdp.loginnameerror.authtoken", 4012, "login_name");
        }
        // In the asset build a record that is not in the technician map cannot request an auth
        // token unless the isChangeAsTech transient value is set.
        if (!ServiceDeskUtil.getInstance().getAllTechnician().containsKey(newUserBean.getId()) && apiRequest.getTransientValue("isChangeAsTech")==null && ServiceDeskUtil.getInstance().isAssetBuild() && apiRequest.inputData.getCurrentBeanObject().getBoolean("can_generate_authtoken")) {
            throw new SDPAPIException("apicodes.4001", 4011, "can_generate_authtoken");
        }
        commonBeanValidationForCrudOperation(newUserBean, oldUserBean, apiRequest);
    }
    /**
     * This method validates the associated roles
     * @param newUserBean
     * @param oldUserBean
     * @param apiRequest
     * @throws Exception 
     */
    protected void associatedRolesValidation(UserBean newUserBean, UserBean oldUserBean, APIRequest apiRequest) throws Exception {
        // Skipped while a helpdesk is being created or updated; applies to the "user" entity and
        // to anyone editing their own record.
        if (!MDHSettings.getInstance().isHelpDeskCreationInProcess() && !MDHSettings.getInstance().isHelpDeskUpdateInProcess()) {
            if ("user".equals(entity.getName()) || APIContext.getLoggedInUserId().equals(apiRequest.inputData.getEntityId())) {//if it is user or technician who edit/add the own account
                // compareJSONArray returning true is treated as a change to the roles.
                Boolean isValid = UserAPIUtil.getInstance().compareJSONArray(newUserBean.getAssociatedRoles(), oldUserBean.getAssociatedRoles());
                if (isValid) {//user can't change the associated roles of the account
                    throw new SDPAPIException("sdp.api.user.cannot.update.role.for.user", 4001, "associated_roles");
                }
            }
        }
    }
    /**
     * This method validates the associated site for only build specific
     * @param newBean
     * @param apiRequest
     * @throws Exception 
     */
    protected void associatedSiteValidationBuildSpecific(EntityBeanObject newBean, APIRequest apiRequest) throws Exception {
        // A technician who is or will be a site admin must have at least one site; site admin is
        // taken from the caller's own SDSiteAdmin role or from the new role list.
        String entityName = entity.getName();
        if (apiRequest.operation == EntityOperation.ADD) {
            // On add the new roles are inspected only when associated_roles is present.
            if (("technician".equals(entityName)) && ((ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin")) || (newBean.has("associated_roles") && (UserAPIUtil.getInstance().isDataExistInInput(UserAPIUtil.getInstance().getRoleId("SDSiteAdmin"), newBean.getJSONArray("associated_roles")))))) {
                if (!newBean.has("associated_sites") || newBean.isNull("associated_sites") || newBean.getJSONArray("associated_sites").length() == 0) {//throw an error if the associated sites empty
                    throw new SDPAPIException("sdp.api.exception.associated.sites.cannot.empty", 4001, "associated_sites");
                }
            }

        } else if ((apiRequest.operation == EntityOperation.UPDATE) && ("technician".equals(entityName)) && ((ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin")) || (UserAPIUtil.getInstance().isDataExistInInput(UserAPIUtil.getInstance().getRoleId("SDSiteAdmin"), newBean.getJSONArray("associated_roles")))) && (!MDHSettings.getInstance().isMDHSetup() || !ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin"))) {
            if (!newBean.has("associated_sites") || newBean.isNull("associated_sites") || newBean.getJSONArray("associated_sites").length() == 0) {
                throw new SDPAPIException("sdp.api.exception.associated.sites.cannot.empty", 4001, "associated_sites");
            }
        }

    }

    /**
     * Shared by add and update: negative cost, license-restricted keys, password policy,
     * module-dependent roles and approver email.
     */
    protected void commonBeanValidationForCrudOperation(UserBean newBean, UserBean oldBean, APIRequest apiRequest) throws Exception {
        if (!newBean.isNull("cost_per_hour") && newBean.getDouble("cost_per_hour") < 0) {
            throw new SDPAPIException("sdp.security.settings.api.invalid.json.value.errmsg", "cost_per_hour", 4001, "cost_per_hour");
        }
        if (!"orguser".equals(entity.getName())) {
            // For add the diff list stays empty, so the restricted-key loop relies on the
            // operation being ADD instead.
            ArrayList<String> diffKeys = new ArrayList<String>();
            if (apiRequest.operation == EntityOperation.UPDATE) {
                Map<String, FieldDiff> diff = EntityBeanUtil.getDiff(oldBean, newBean);
                Set keySet = diff.keySet();
                Iterator itr = keySet.iterator();
                while (itr.hasNext()) {
                    diffKeys.add((String) itr.next());
                }
            }
            JSONArray keyList = UserAPIUtil.getInstance().getRestrictedKeysBasedOnLicense();
            for (int i = 0; i < keyList.length(); i++) {
                String key = keyList.getString(i);
                // A restricted key fails when it is non-null and either the operation is add or
                // its value changed on update.
                if (!newBean.isNull(key) && (apiRequest.operation == EntityOperation.ADD || diffKeys.contains(key))) {
                    throw new SDPAPIException("sdp.api.invalid.fields", 4011, key);
                }
            }
        }
        // The password policy runs only when a password and a non-null login name are both given.
        if(newBean.has("password") && newBean.has("login_name") && !newBean.isNull("login_name")){
            UserAPIUtil.getInstance().doPasswordPolicyCheck(newBean, oldBean, apiRequest);
        }
        if(newBean.has("associated_roles") && !newBean.isNull("associated_roles")) {
            JSONArray rolesArray = newBean.getJSONArray("associated_roles");
            int roleSize = rolesArray.length();
            // The module-dependent roles are AERemoteControl and SDReport, plus ZiaVerifier
            // outside the asset build.
            List<Long> restrictedIDs = new ArrayList<Long>(Arrays.asList(UserAPIUtil.getInstance().getRoleId("AERemoteControl"), UserAPIUtil.getInstance().getRoleId("SDReport")));
            if(!ServiceDeskUtil.getInstance().isAssetBuild()) {
                restrictedIDs.add(UserAPIUtil.getInstance().getRoleId("ZiaVerifier"));
            }
            // Lists longer than the restricted set are not inspected; within that size the request
            // fails when every id is restricted, e.g. [SDReport] fails while [SDReport, SDAdmin]
            // passes.
            if(roleSize > 0 && roleSize <= restrictedIDs.size()) {
                ArrayList<Long> roleIds = UserAPIUtil.getInstance().getJSONArrayObjIDsList(rolesArray);
                Long count = roleIds.stream().filter(id -> !restrictedIDs.contains(id)).count();
                if(count == 0) {
                    throw new SDPAPIException("sdp.api.technician.roles.module.depedent", 4001, "associated_roles");
                }
            }
        }
        // A service request approver without login needs a non-empty email.
        if(newBean.isServiceApprover() && !newBean.isLoginEnabled() && newBean.getEmail().isEmpty()){
            throw new SDPAPIException("sdp.catalog.requester.approver.email.errmsg", 4001, "service_request_approver");
        }
    }
    
    /**
     * Builds the asset-build forbidden key set, extra keys for "user", and rejects any that the
     * input sets.
     */
    private void validateRestrictedKeyForAE(UserBean newBean, APIRequest apiRequest) throws Exception {
        Set<String> restrictedKeyList = new HashSet<>();
        // The "user" entity adds its own keys, and on update associated_roles is removed from the
        // set when the roles did not change.
        restrictedKeyList.addAll(UserAPIUtil.getInstance().getRestrickedKeysForAE());
        if ("user".equals(entity.getName())) {
            restrictedKeyList.addAll(UserAPIUtil.getInstance().getUserEntiryRestrictedKeysForAE());
            if (EntityOperation.UPDATE == apiRequest.operation) {
                // The old bean comes from the request's auth info, not from a parameter.
                UserBean oldBean = (UserBean) apiRequest.authInfo.oldBean;
                Boolean isChanged = UserAPIUtil.getInstance().compareJSONArray(newBean.getAssociatedRoles(), oldBean.getAssociatedRoles());
                if (!isChanged) {
                    restrictedKeyList.remove("associated_roles");
                }
            }
        }
        // org_user_status is always allowed, whichever list supplied it.
        restrictedKeyList.remove("org_user_status");
        Iterator itr = restrictedKeyList.iterator();
        // A cost of exactly 0 is removed from the bean before the loop, so a zero cost never
        // counts as a forbidden key.
        if (newBean.has("cost_per_hour")  && !newBean.isNull("cost_per_hour") && newBean.getDouble("cost_per_hour")==0){
            newBean.remove("cost_per_hour");
        }
        while (itr.hasNext()) {
            String key = (String) itr.next();
            // is_vipuser fails only when true, e.g. false passes; every other key fails whenever
            // it is non-null.
            if (!newBean.isNull(key) && (!"is_vipuser".equals(key) || newBean.getBoolean(key))) {
                throw new SDPAPIException("sdp.api.invalid.fields", 4011, key);
            }
        }
    }
    
    /**
     * In the asset build a technician needs both login_name and associated_roles; isNull covers
     * missing keys and JSON null alike.
     */
    private void mandatoryKeyValidationForAE(UserBean newBean) throws Exception {
        if ("technician".equals(entity.getName())) {
            String keys[] = {"login_name", "associated_roles"};
            for (int index = 0; index < keys.length; index++) {
                if (newBean.isNull(keys[index])) {
                    throw new SDPAPIException("sdp.api.validation.mandatory.notfound", "", 4012, keys[index]);
                }
            }
        }
    }
    
    /**
     * Self-edit limits: org admin flag for "orguser", VIP flag and login name for all, and
     * department in MDH unless the caller is an organization admin.
     */
    private void hasPermissionToChangeOwnData(String entityName, UserBean newUserBean, UserBean oldUserBean) throws Exception {
        if("orguser".equals(entityName) && !newUserBean.isOrgAdmin().equals(oldUserBean.isOrgAdmin())){
            throw new SDPAPIException("sdp.api.user.cannot.change.orgadmin", 4002, "is_org_admin");
        }
        if(!newUserBean.isVipUser().equals(oldUserBean.isVipUser())){
            throw new SDPAPIException("sdp.api.user.cannot.change.vipuser", 4002, "is_vipuser");
        }
        // optString gives "" for a missing key, so a missing and an empty login name compare
        // equal.
        if(!newUserBean.optString("login_name").equals(oldUserBean.optString("login_name"))){
            throw new SDPAPIException("sdp.api.user.cannot.update.loginname", 4002, "login_name");
        }
        if(MDHSettings.getInstance().isMDHSetup() && !MDHSettings.getInstance().isOrganizationAdmin() && UserAPIUtil.getInstance().compareLookUPFields(newUserBean, oldUserBean, "department")){
            throw new SDPAPIException("sdp.api.user.cannot.update.department", 4002, "department");
        }
    }
    /**
     * Two separate checks: ESM directory fields for MDH callers without ModifyOrgUser, then scope
     * fields for requesters who are not organization admins.
     */
    private void validateFieldsBasedOnLogin(EntityBeanObject newBean, EntityBeanObject oldBean, APIRequest apiRequest) throws Exception {
        String entityName  = entity.getName();
        UserBean newUserBean = (UserBean) newBean;
        UserBean oldUserBean = (UserBean) oldBean;
    	if (MDHSettings.getInstance().isMDHSetup() && !UserAPIUtil.getInstance().isEsmDirectory(entityName) && !isUserAllowedToEditESMFields()) {
            ArrayList<String> modifiedKeyList = new ArrayList<>();
            // Fetches the orguser metainfo for the id from MDHUsers.getUserId() through an
            // internal GET call, and collects ESM fields whose value differs.
            APIRequest orgApiRequest = SDPAPIUtil.invokeAPICall("orguser", MDHUsers.getInstance().getUserId(), EntityOperation.GET, null, null, "metainfo", true, null, false, null);
            JSONObject metainfo = orgApiRequest.result.er.getResultJSON(EntityOperation.GET).getJSONObject("metainfo");
            validateESMDirectoryFields(newUserBean, oldUserBean, metainfo, modifiedKeyList);
            if (modifiedKeyList.size() > 0) {
                throw new SDPAPIException("sdp.api.user.unauthorized.to.edit.esm.fields", modifiedKeyList, 4002, "User Update");
            }
        }
        Object isSchedule = MDHThreadLocal.getAdditionalInfo("isSchedule");
        // The requester check is skipped for scheduled runs, as elsewhere, when isSchedule is
        // "true".
        if (((isSchedule == null) || !"true".equals(isSchedule)) && "Requester".equals(ServiceDeskUtil.getInstance().getUserType()) && !MDHSettings.getInstance().isOrganizationAdmin()) {
            Map<String, FieldDiff> diff = EntityBeanUtil.getDiff(oldBean, newBean);
            ArrayList<String> restrictedKeyList = new ArrayList<>();
            APIRequest reqApiRequest = null;
            // In an MDH setup the metainfo comes from "orguser", otherwise from "user".
            if (MDHSettings.getInstance().isMDHSetup()) {
                reqApiRequest = SDPAPIUtil.invokeAPICall("orguser", MDHUsers.getInstance().getUserId(), EntityOperation.GET, null, null, "metainfo", true, null, false, null);
            } else {
                reqApiRequest = SDPAPIUtil.invokeAPICall("user", MDHUsers.getInstance().getUserId(), EntityOperation.GET, null, null, "metainfo", true, null, false, null);
            }
            JSONObject metainfo = reqApiRequest.result.er.getResultJSON(EntityOperation.GET).getJSONObject("metainfo");
            // UDF fields are flattened so that diff keys like udf names can be found at the top
            // level.
            metainfo = getFieldsFromMetaInfo(metainfo);
            checkAllowedValuesForReqLogin(newUserBean, oldUserBean, diff, metainfo, restrictedKeyList);
            if (restrictedKeyList.size() > 0) {
                throw new SDPAPIException("sdp.api.user.unauthorized.to.edit.scope.fields", restrictedKeyList, 4002, "User Update");
            }
        }
    }
    /**
     * Returns true only when the current user holds the ModifyOrgUser role.
     */
    public Boolean isUserAllowedToEditESMFields() throws Exception{
    	if(ServiceDeskUtil.getInstance().isUserContainsRole("ModifyOrgUser")){
    		return true;
    	}else{
    		return false;
    	}
    }
    /**
     * Copies the fields under user_udf_fields.fields to the top level and removes the container,
     * e.g. {name, user_udf_fields:{fields:{udf_x}}} becomes {name, udf_x}; the returned object is
     * the one inside metaInfo, changed in place.
     */
    private JSONObject getFieldsFromMetaInfo(JSONObject metaInfo) throws Exception {
        JSONObject jObj = metaInfo.getJSONObject("fields");
        if (jObj.has("user_udf_fields")) {
            JSONObject udfFields = jObj.getJSONObject("user_udf_fields").getJSONObject("fields");
            Iterator itr = udfFields.keys();
            while (itr.hasNext()) {
                String key = (String) itr.next();
                jObj.put(key, udfFields.getJSONObject(key));
            }
        }
        jObj.remove("user_udf_fields");
        return jObj;
    }
    /**
     * Every changed key absent from the metainfo is added to restrictedFields; reporting_to, and
     * department in MDH, are added when changed.
     */
    private void checkAllowedValuesForReqLogin(JSONObject newUserBean, JSONObject oldUserBean, Map<String, FieldDiff> diff, JSONObject metainfo, ArrayList<String> restrictedFields) throws Exception {
        Set keySet = diff.keySet();
        Iterator itr = keySet.iterator();
        while (itr.hasNext()) {
            String key = (String) itr.next();
            if ("is_vipuser".equals(key)) {
                FieldDiff fieldDiff = diff.get(key);
                Object newVal = fieldDiff.getNewValue();
                Object oldVal = fieldDiff.getOldValue();
                // A VIP flag going from null to the string "false" is not counted as a change.
                if ("false".equals(newVal) && oldVal == null) {
                    continue;
                }
            }
            if (!metainfo.has(key)) {
                restrictedFields.add(key);
            }
        }
        ArrayList<String> restrictedToEdit = new ArrayList<>();
        restrictedToEdit.add("reporting_to");//Supervisor or Reporting To
        if (MDHSettings.getInstance().isMDHSetup()) {
            restrictedToEdit.add("department");
        }
        for (String key : restrictedToEdit) {
            if (UserAPIUtil.getInstance().compareLookUPFields(newUserBean, oldUserBean, key)) {
                restrictedFields.add(key);
            }
        }
    }
    /**
     * Walks each metainfo field present in both beans and records it in modifiedKeyList when its
     * value differs, comparing by the field's type; "udf" fields recurse into the nested objects.
     */
    private void validateESMDirectoryFields(JSONObject newUserBean, JSONObject oldUserBean, JSONObject metainfo, ArrayList<String> modifiedKeyList) throws Exception {
        JSONObject jObj = metainfo.getJSONObject("fields");
        Iterator itr = jObj.keys();
        while (itr.hasNext()) {
            String key = (String) itr.next();
            JSONObject keyObj = jObj.getJSONObject(key);
            String type = keyObj.getString("type");
            String defaultValue = null;
            if (keyObj.has("default_value") && !keyObj.isNull("default_value")) {
                defaultValue = keyObj.get("default_value").toString();
            }
            if (newUserBean.has(key) && oldUserBean.has(key)) {
                if ("string".equals(type) || "long".equals(type) || "boolean".equals(type)) {
                    // Null values compare as "" and all three simple types compare by their string
                    // form.
                    String newVal = (!newUserBean.isNull(key) ? newUserBean.get(key).toString() : "");
                    String oldVal = (!oldUserBean.isNull(key) ? oldUserBean.get(key).toString() : "");
                    // For a UDF with a default, an empty old value is taken as the default, e.g.
                    // default "Low", old null and new "Low" counts as unchanged.
                    if (!"".equals(newVal) && "".equals(oldVal) && key.contains("udf_") && defaultValue != null && defaultValue != JSONObject.NULL) {
                        oldVal = defaultValue;
                    }
                    if ("description".equals(key) && "-".equals(newVal) && "".equals(oldVal)) {//an empty description is given as "-"
                        continue;
                    }
                    // Multi-valued fields are compared as string lists rather than as single
                    // strings.
                    if (keyObj.has("multiple") && keyObj.getBoolean("multiple")) {
                        if (UserAPIUtil.getInstance().compareStringList(newUserBean, oldUserBean, key)) {
                            modifiedKeyList.add(key);
                        }
                    } else if (!newVal.equals(oldVal)) {
                        modifiedKeyList.add(key);
                    }
                } else if ("lookup".equals(type) && !key.equals("profile_pic")) {
                    if (UserAPIUtil.getInstance().compareLookUPFields(newUserBean, oldUserBean, key)) {
                        modifiedKeyList.add(key);
                    }
                } else if ("datetime".equals(type)) {
                    if (UserAPIUtil.getInstance().compareDateFields(newUserBean, oldUserBean, key)) {
                        modifiedKeyList.add(key);
                    }
                } else if ("udf".equals(type)) {
                    // The nested metainfo passed here must itself hold a "fields" object, since
                    // the recursive call reads it.
                    validateESMDirectoryFields(newUserBean.getJSONObject(key), oldUserBean.getJSONObject(key), jObj.getJSONObject(key), modifiedKeyList);
                }
            }
        }
    }
    /**
     * The fields an AI agent technician may change; the set from Set.of cannot be modified.
     */
    Set<String> getAIAgentTechEditableFields() {
        return Set.of("support_group","associated_sites");
    }
}
