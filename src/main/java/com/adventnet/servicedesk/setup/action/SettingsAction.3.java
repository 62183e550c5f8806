/*
 * Saves administrator settings into configuration tables and caches, and fills request attributes
 * from which the settings page is redrawn. Most helpers take the submitted form, a StringBuffer
 * that collects one audit line per saved setting, and the request. Several of them catch their own
 * failures, log them and add a localized failure message instead of rethrowing. Restricted-field
 * saving validates both user types first, writes a UserFieldSettings row for Requester and then
 * Technician, and reads both back from the cache into request attributes. Portal saving clears the
 * stored allowed roles and their per-helpdesk caches, inserts the new rows and rebuilds the portal
 * list for the view.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.setup.form.SettingsForm;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingsAction  {

    private static Logger logger = Logger.getLogger(SettingsAction.class.getName());

    /**
     * Account profile ID that getAccountLockedDO filters on; it is matched against
     * ACCOUNTPROFILE_ID.
     */
    private static final Long PROFILE_ID = new Long(2);

    /**
     * The existing row is fetched before the input is checked, but a null or empty value returns
     * without writing anything. Any other value is normalized, so "TRUE" is stored as "true" and
     * "yes" as "false". Then the row is inserted if none exists, otherwise updated.
     */
    private void setDisableDefaultTemplate(String templateDisabled) throws Exception {
        Criteria crit1 = null;
        Criteria crit2 = null;
        Criteria criteria = null;
        Column column1 = Column.getColumn("GlobalConfig","CATEGORY");
        Column column2 = Column.getColumn("GlobalConfig","PARAMETER");
        crit1 = new Criteria(column1, "SSP",0,false);
        crit2 = new Criteria(column2, "DISABLE_DEFAULT_REQUEST_TEMPLATE",0,false);
        criteria = crit1.and(crit2);
        DataObject serverDO = DataAccessUtil.getInstance().get("GlobalConfig",criteria);
        if(templateDisabled!=null && !templateDisabled.isEmpty()) {
            if(templateDisabled.equalsIgnoreCase("true")) {
                templateDisabled = "true";
            }
            else {
                templateDisabled = "false";
            }
            // An empty result means no SSP/DISABLE_DEFAULT_REQUEST_TEMPLATE row exists yet, so a
            // new row is added; otherwise the existing row's PARAMVALUE is overwritten.
            if(serverDO.isEmpty()){
                Row nameRow = new Row("GlobalConfig");
                nameRow.set("CATEGORY","SSP");
                nameRow.set("PARAMETER","DISABLE_DEFAULT_REQUEST_TEMPLATE");
                nameRow.set("PARAMVALUE",templateDisabled);
                serverDO.addRow(nameRow);
                ResourcesUtil.getInstance().add(serverDO);
            } else {
                serverDO.set("GlobalConfig", "PARAMVALUE", templateDisabled);
                ResourcesUtil.getInstance().update(serverDO);
            }
        }
    }
    
    /**
     * Looks up the row in the cached GlobalConfig data rather than querying the database, then
     * adds or updates it. The int is stored as PARAMVALUE either way.
     */
    private void setTrashedRequestTimeLimit(int trashedRequestTimeLimit) throws Exception{
        Criteria crit = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"), "TRASHED_REQUEST", 0, false);
        crit= crit.and(new Criteria(Column.getColumn("GlobalConfig","PARAMETER"), "DELETION_TIME_LIMIT", 0, false));
        DataObject dObj=ServiceDeskUtil.getInstance().getGlobalConfigCache();
        DataObject serverDO = dObj.getDataObject("GlobalConfig", crit);
        if(serverDO.isEmpty()){
             Row nameRow = new Row("GlobalConfig");
             nameRow.set("CATEGORY","TRASHED_REQUEST");
             nameRow.set("PARAMETER","DELETION_TIME_LIMIT");
             nameRow.set("PARAMVALUE",trashedRequestTimeLimit);
             serverDO.addRow(nameRow);
             ResourcesUtil.getInstance().add(serverDO);
        }
        else {
             serverDO.set("GlobalConfig", "PARAMVALUE", trashedRequestTimeLimit);
             ResourcesUtil.getInstance().update(serverDO);
        }
    }
    
    /**
     * Issues a single update with no prior read, so it changes only an existing
     * OPERATIONAL_HOURS/OH_VERSIONS_DELETION_DURATION row and never creates one.
     */
    private void setOHVersionDeletionLimit(int ohVersionDeletionLimit) throws Exception{
        UpdateQueryImpl updateQuery = new UpdateQueryImpl("GlobalConfig");
		Criteria criteria =new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"OPERATIONAL_HOURS",0,false);
		criteria= criteria.and(new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"OH_VERSIONS_DELETION_DURATION",0,false));
		updateQuery.setCriteria(criteria);
		updateQuery.setUpdateColumn("PARAMVALUE",ohVersionDeletionLimit);
		ResourcesUtil.getInstance().update(updateQuery);
    }

    /**
     * Joins the admin account profile to its password profile, matching ACCOUNTPROFILE_ID to
     * PASSWDPROFILE_ID. It returns the allowed bad-login count and the password update interval
     * for PROFILE_ID.
     */
    private DataObject getAccountLockedDO () throws Exception{
    	SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaAccAdminProfile"));
    	sq.addJoin(new Join("AaaAccAdminProfile","AaaPasswordProfile", new String[] {"ACCOUNTPROFILE_ID"}, new String[] {"PASSWDPROFILE_ID"}, 2));
    	Criteria profileCrit = new Criteria(Column.getColumn("AaaAccAdminProfile","ACCOUNTPROFILE_ID"),PROFILE_ID,0);
		sq.setCriteria(profileCrit);
		sq.addSelectColumn(Column.getColumn("AaaAccAdminProfile","ACCOUNTPROFILE_ID"));
		sq.addSelectColumn(Column.getColumn("AaaAccAdminProfile","ALLOWED_BADLOGIN"));
		sq.addSelectColumn(Column.getColumn("AaaPasswordProfile","PASSWDPROFILE_ID"));
		sq.addSelectColumn(Column.getColumn("AaaPasswordProfile","UPDATE_INTERVAL"));
		DataObject dObject = DataAccessUtil.getInstance().get(sq);
    	return dObject;
    }
    /**
     * The audit line is appended only after the setter returns, so a failed save is logged and
     * flagged to the user but not recorded in selfservBuf.
     */
    private void setAddLogin(SettingsForm settings, StringBuffer selfservBuf, HttpServletRequest request) throws Exception{
        String addLogin = settings.getAddLogin();
        logger.log(Level.INFO, "Add Login : {0}", addLogin);
        try{
            ServiceDeskUtil.getInstance().setDynamicUserLogin(addLogin);
            selfservBuf.append("\nUser Login Addition: \""+addLogin+"\"");
        }catch(Exception e){
            e.printStackTrace();
            logger.log(Level.SEVERE, "Exception while saving the user login addition", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
        }
    }

    /**
     * Same pattern as setAddLogin: the audit line is written only on success, and a failure
     * becomes a localized failure message on the request.
     */
    private void setLocalAuth(SettingsForm settings, StringBuffer selfservBuf, HttpServletRequest request) throws Exception{
        String localAuth = settings.getLocalAuth();
        logger.log(Level.INFO, "Local Authentication : {0}",localAuth);
        try{
            ServiceDeskUtil.getInstance().setLocalAuthentication(localAuth);
            selfservBuf.append("\nEnable Local Authentication Login: \""+localAuth+"\"");
        }catch(Exception e){
            e.printStackTrace();
            logger.log(Level.SEVERE, "Exception while saving the Enable Local Authentication ", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
        }
    }

    /**
     * Both restriction types are lower-cased before checking, so "Include" passes as "include".
     * Both types must be non-null and one of all/include/exclude, or neither entry is written.
     */
    private void handleAddOrUpdateOperationOfRestrictedFields(SettingsForm settings,HttpServletRequest request) throws Exception{
        String userRestrictedType = settings.getUserFieldRestrictionType().toLowerCase();
        String techRestrictedType = settings.getTechFieldRestrictionType().toLowerCase();
        List<String> allowedRestrictedTypes = Arrays.asList("all","include","exclude");
        if(allowedRestrictedTypes.contains(userRestrictedType) && allowedRestrictedTypes.contains(techRestrictedType)){
            // The Requester entry is saved before the Technician fields are validated, and both
            // views are refreshed from the cache only after both writes return.
            addOrUpdateUserFieldSettingsEntry(settings.getUserRestrictedFields(), userRestrictedType,"Requester");
            addOrUpdateUserFieldSettingsEntry(settings.getTechRestrictedFields(),techRestrictedType, "Technician");
            handleViewOperationOfRestrictedFields(settings,request, true);
            handleViewOperationOfRestrictedFields(settings,request, false);
        }
        else{
            throw new SDPAPIException(4001, "RestrictType");
        }

    }

    /**
     * Takes the fields as a JSON array string. "all" requires an empty array, while include and
     * exclude require at least one field. Each field must be a configurable API key for that user
     * type. Valid fields are joined with commas in input order, so ["a","b"] becomes "a,b",
     * duplicates included. For "all", RESTRICTED_FIELDS is stored as null.
     */
    private void addOrUpdateUserFieldSettingsEntry(String restrictedFieldsArray, String restrictedType,String userType) throws Exception{
        JSONArray restrictedFieldJsonArray = new JSONArray(restrictedFieldsArray);
        if(!restrictedType.equals("all") && restrictedFieldJsonArray.length() == 0 ){
            throw new SDPAPIException(4001, "RestrictedFields");
        }
        else if(restrictedType.equals("all") && restrictedFieldJsonArray.length() != 0){
            throw new SDPAPIException(4001, "RestrictedFields");
        }
        else {
            String isForData = "userRestrictedFields";
            String subModuleName = "User";
            // Technician entries are checked against the technician key set and logged under the
            // Technician submodule; every other userType uses the requester key set and the "User"
            // submodule name.
            if(userType.equals("Technician")){
                isForData = "techRestrictedFields";
                subModuleName = "Technician";
            }
            Map<String, String> allowedConfigurableFields =UserAPIUtil.getInstance().getConfigurableAPIKeysToDisplayName(isForData);
            String restrictedFields = null;
            if (!restrictedType.equals("all")) {
                restrictedFields = "";
                // A single unknown key rejects the whole request before anything is written, so
                // there are no partial saves of the list.
                for(int idx=0; idx<restrictedFieldJsonArray.length(); idx++){
                    String restrictField = restrictedFieldJsonArray.getString(idx);
                    if(allowedConfigurableFields.containsKey(restrictField)){
                        if(!restrictedFields.isEmpty()) restrictedFields += ",";
                        restrictedFields += restrictField;
                    }
                    else{
                        throw new SDPAPIException(4001, "RestrictedFields");
                    }

                }
            }
            // Looks up the stored settings row for this user type. A missing table in the result
            // means there is no row yet, which leads to an insert with an "Added" system log
            // entry.
            Criteria cri = new Criteria(Column.getColumn("UserFieldSettings", "RESTRICTED_TYPE"), null,1);
            cri = cri.and(new Criteria(Column.getColumn("UserFieldSettings", "USER_TYPE"), userType,0));
            DataObject dObj = DataAccessUtil.getInstance().get("UserFieldSettings", cri);
            if(dObj != null && !dObj.containsTable("UserFieldSettings")){
                Row row = new Row("UserFieldSettings");
                row.set("RESTRICTED_FIELDS", restrictedFields);
                row.set("RESTRICTED_TYPE", restrictedType);
                row.set("USER_TYPE", userType);
                dObj.addRow(row);
                ResourcesUtil.getInstance().add(dObj);
                ServiceDeskUtil.getInstance().populateSystemLog("Admin",subModuleName+ " Field Restriction",subModuleName +" Fields Restriction Added",  "", 2,1);
            }
            else {
                // Updates by the ID of the first matching row, rewriting all three columns, and
                // logs "Updated" instead of "Added".
                Long userFieldSettingsId = (Long) dObj.getFirstValue("UserFieldSettings", "ID");
                UpdateQuery qry = new UpdateQueryImpl("UserFieldSettings");
                qry.setUpdateColumn("RESTRICTED_FIELDS", restrictedFields);
                qry.setUpdateColumn("RESTRICTED_TYPE", restrictedType);
                qry.setUpdateColumn("USER_TYPE", userType);
                qry.setCriteria(new Criteria(Column.getColumn("UserFieldSettings", "ID"), userFieldSettingsId, 0));
                ResourcesUtil.getInstance().update(qry);
                ServiceDeskUtil.getInstance().populateSystemLog("Admin",subModuleName+ " Field Restriction",subModuleName +" Fields Restriction Updated","", 2,2);
            }

        }
    }

    /**
     * Reads the settings from the UserFieldSettings cache, not the database, and filters it to
     * Requester or Technician. If no row exists for that type, neither the form nor the request
     * attributes are touched.
     */
    private void handleViewOperationOfRestrictedFields(SettingsForm settings,HttpServletRequest request, Boolean isRequester) throws Exception{
        DataObject dObj = UserAPIUtil.getInstance().getUserFieldSettingsCacheDo();
        String restrictedFieldsAttribute;
        String restrictionTypeAttribute;
        Criteria userLoginTypeCriteria;
        Map<String, String> configurableAPIKeysToDisplayName;
        // The flag picks the request attribute names, the stored USER_TYPE, and the
        // key-to-display-name map used to label fields.
        if(isRequester){
            restrictedFieldsAttribute = "userRestrictedFields";
            restrictionTypeAttribute = "userFieldRestrictionType";
            userLoginTypeCriteria = new Criteria(Column.getColumn("UserFieldSettings", "USER_TYPE"), "Requester", 0);
            configurableAPIKeysToDisplayName = UserAPIUtil.getInstance().getConfigurableAPIKeysToDisplayName("userRestrictedFields");
        }
        else{
            restrictedFieldsAttribute = "techRestrictedFields";
            restrictionTypeAttribute = "techFieldRestrictionType";
            userLoginTypeCriteria =  new Criteria(Column.getColumn("UserFieldSettings", "USER_TYPE"), "Technician", 0);
            configurableAPIKeysToDisplayName = UserAPIUtil.getInstance().getConfigurableAPIKeysToDisplayName("techRestrictedFields");
        }
        dObj = dObj.getDataObject("UserFieldSettings",userLoginTypeCriteria);
        if( dObj != null && !dObj.isEmpty() && dObj.containsTable("UserFieldSettings")) {
            String restrictedType = (String) dObj.getFirstValue("UserFieldSettings", "RESTRICTED_TYPE");
            if(isRequester) {
                settings.setUserFieldRestrictionType(restrictedType);
            }
            else{
                settings.setTechFieldRestrictionType(restrictedType);
            }
            // The type is set on both the form and the request, so the page can read it either
            // way.
            request.setAttribute(restrictionTypeAttribute, restrictedType);
            String restrictedFields = (String) dObj.getFirstValue("UserFieldSettings", "RESTRICTED_FIELDS");
            JSONArray userFieldArray = new JSONArray();
            // Each comma-separated key becomes {id, name}. A key that is no longer configurable
            // keeps its id but is labelled with the localized deleted-fields text in parentheses.
            // For example, "a,b" where only "a" is known gives names of a's display name and "(…)"
            // for b.
            if (restrictedFields != null && !restrictedFields.isEmpty()) {
                for(String fieldName : restrictedFields.split(",")){
                    String fieldDisplayName = configurableAPIKeysToDisplayName.get(fieldName);
                    if(!configurableAPIKeysToDisplayName.containsKey(fieldName)){
                        fieldDisplayName = "(" + ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg("sdp.settings.user.restriction.deleted.fields") + ")";

                    }
                    JSONObject jObj = new JSONObject();
                    jObj.put("id",fieldName);
                    jObj.put("name",fieldDisplayName);
                    userFieldArray.put(jObj);
                }
            }
            // An empty or null stored list still sets an empty array, so the page always gets this
            // attribute when a row exists.
            request.setAttribute(restrictedFieldsAttribute, userFieldArray);

        }
    }

    private void updateRequesterAllowed(SettingsForm settings, StringBuffer selfservBuf, HttpServletRequest request) throws Exception {
        String reqdetail = settings.getReqDetail();
        // The attribute is set before saving, so the page shows the submitted value even when the
        // save fails.
        request.setAttribute("reqDetails", reqdetail);
        try{
            setRequesterDetails(reqdetail,request);
            selfservBuf.append("\nRequester profile editing: \"" + reqdetail + "\"");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while saving the settings of Requester Detail ", e);
            ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
        }

    }

    /**
     * Replaces, rather than extends, the set of portals where the CreateRequester role is allowed.
     * Old rows are deleted and per-helpdesk caches are cleared, then one row per submitted portal
     * ID is inserted. The portal list is rebuilt for the view, and the user-role cache is dropped
     * at the end.
     */
    protected void handleUserAddInPortal(SettingsForm settings,StringBuffer selfservBuf,HttpServletRequest request) throws Exception{
        // Deletes the existing allowed-role rows across all helpdesks first, so portals missing
        // from the form lose the role.
        MDHSettings.getInstance().deleteAllHelpdeskData(new Criteria(Column.getColumn("HELPDESKALLOWEDROLES","HARoleID"),null,1));
        DataObject hepdeskDO = MDHSettings.getInstance().getHelpDeskDetailsDOCache();
        if(hepdeskDO != null && hepdeskDO.containsTable("HelpDeskDetails")){
            // Clear the allowed-roles cache of every helpdesk, then restore the current one
            Long oldHelpdeskID = MDHThreadLocal.getHelpdesk();
            Iterator itr = hepdeskDO.getRows("HelpDeskDetails");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                try {
                    // Switching the thread's helpdesk before removing the cache entry decides
                    // which helpdesk's HELPDESK_ALLOWED_ROLES entry is removed.
                    MDHThreadLocal.setHelpdeskId((Long) row.get("ID"));
                    CacheManager.getCacheRepository().removeCachedData("HELPDESK_ALLOWED_ROLES");
                } catch (Exception e) {
                    logger.log(Level.INFO, "Exception while remove the helpdeskallowedroles cache : " + e.getMessage());
                    e.printStackTrace();
                } finally {
                    // Restored after every row, even when removal throws, so the rest of the
                    // request runs under the helpdesk it started with.
                    MDHThreadLocal.setHelpdeskId(oldHelpdeskID);
                }
            }
        }
        // A null portal list makes Arrays.stream throw inside the try, and the catch turns that
        // into a failure message. An empty list inserts nothing, leaving every portal without the
        // role.
        String[] portalIDs = settings.getPortalList();
        Long createReqRoleID = UserAPIUtil.getInstance().getRoleId("CreateRequester");
        // Shared by the per-row and the outer failure paths. Consumer.accept cannot throw checked
        // exceptions, so a failure while building the message is caught inside the lambda.
        Consumer<Exception> action = (e)->{
            logger.log(Level.INFO, "Exception while saving the settings of Allow technician to create new user ", e.getMessage());
            e.printStackTrace();
            try {
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
            }catch(Exception ex){
                logger.log(Level.INFO, "Exception while setting error message ", ex.getMessage());
                e.printStackTrace();
            }
        };
        try {
            DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
            // Each portal ID gets one row pairing it with the CreateRequester role. A failed
            // addRow is reported and the loop goes on with the next ID.
            Arrays.stream(portalIDs).forEach(portalID -> {
                Row row = new Row("HelpdeskAllowedRoles");
                row.set("ROLE_ID", createReqRoleID);
                row.set("HELPDESKID", portalID);
                try {
                    dObj.addRow(row);
                } catch (Exception e) {
                    action.accept(e);
                }
            });
            // Records the submitted IDs even if some rows failed; for example, IDs 1 and 3 append
            // "[1, 3]".
            selfservBuf.append("\nAllow technician to create user: \"" + Arrays.toString(portalIDs) + "\"");
            // The bulk insert is skipped when no rows were added, so an empty submission leaves
            // only the deletion in effect.
            if(!dObj.isEmpty()) {
                MDHSettings.getInstance().addAllHelpdeskData(dObj);
            }
            // Rebuilt from storage after the insert, so the view shows what was actually saved.
            request.setAttribute("portalList",getPortalListForUserAdd());
        }
        catch (Exception e){
            action.accept(e);
        }
        // Runs after both the success and the caught-failure paths, but not when an earlier step
        // throws out of the method.
        MDHUsers.getInstance().dropUserRolesLRUCache();
    }

    /**
     * Builds [{id, name, roles:[{id, name}]}] with one entry per helpdesk that has allowed-role
     * rows, joined from HelpdeskAllowedRoles. Each entry's roles are found by filtering the
     * fetched rows on HELPDESKID, and role names come from UserAdminUtil.
     */
    private JSONArray getPortalListForUserAdd() throws Exception{
        JSONArray jArray = new JSONArray();
        SelectQuery sql =new SelectQueryImpl(Table.getTable("HelpdeskAllowedRoles"));
        sql.addSelectColumn(Column.getColumn("HelpdeskAllowedRoles", "*"));
        sql.addSelectColumn(Column.getColumn("HelpDeskDetails", "ID"));
        sql.addSelectColumn(Column.getColumn("HelpDeskDetails", "NAME"));
        sql.addJoin(new Join("HelpdeskAllowedRoles","HelpDeskDetails",new String[]{"HELPDESKID"},new String[]{"ID"},1));
        DataObject dObj = MDHSettings.getInstance().getAllHelpdeskData(sql);
        if(dObj != null && !dObj.isEmpty()) {
            Iterator itr  = dObj.getRows("HelpDeskDetails");
            while(itr.hasNext()) {
                Row row  = (Row) itr.next();
                JSONObject portalJSON = new JSONObject();
                portalJSON.put("id",row.get("ID"));
                portalJSON.put("name",row.get("NAME"));
                JSONArray rolesArray = new JSONArray();
                // Filters the rows already fetched in dObj rather than issuing a new query per
                // helpdesk.
                Iterator haItr = dObj.getRows("HelpdeskAllowedRoles", new Criteria(Column.getColumn("HelpdeskAllowedRoles", "HELPDESKID"), row.get("ID"), 0));
                while (haItr.hasNext()) {
                    Row haRow = (Row) haItr.next();
                    JSONObject jObj = new JSONObject();
                    jObj.put("id", haRow.get("ROLE_ID"));
                    jObj.put("name", UserAdminUtil.getInstance().getRoleName(haRow.get("ROLE_ID").toString()));
                    rolesArray.put(jObj);
                }
                portalJSON.put("roles",rolesArray);
                jArray.put(portalJSON);
            }
        }
        return jArray;
    }

    /**
     * Same pattern as setAddLogin: the audit line is written only after the setter succeeds.
     */
    private void setOverrideUserBasedOnEmailId(SettingsForm settings, StringBuffer selfservBuf, HttpServletRequest request) throws Exception{
        String emailIDBased = settings.getEmailIDBased();
        try{
            ServiceDeskUtil.getInstance().setEmailIDBasedUserImport(emailIDBased);
            selfservBuf.append("\nOverride User based on Email ID: \""+emailIDBased+"\"");
        }catch(Exception e){
            e.printStackTrace();
            logger.log(Level.SEVERE, "Exception while saving the Override the user information based on EmailID", e);
            ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
        }
    }

    /**
     * Each logo flag is written only when the form supplied it, so a null leaves the stored value
     * unchanged. An exception on the login logo skips the header logo.
     */
    private void saveLogoSettings(SettingsForm settings, StringBuffer selfservBuf, HttpServletRequest request) throws Exception{
        try{
            String showLogLogo = settings.getLogCheck();
            if(showLogLogo != null){
                GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("LogLogo","SetLoglogo",showLogLogo);
                selfservBuf.append("\nLogin page logo: \""+showLogLogo+"\"");
            }
            String showHeadLogo = settings.getHeadCheck();
            if(showHeadLogo != null){
                GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("HeadLogo","SetHeadLogo",showHeadLogo);
                selfservBuf.append("\nHead logo: \""+showHeadLogo+"\"");
            }
        }catch(Exception e){
            e.printStackTrace();
            logger.log(Level.SEVERE, "Exception while saving the settings ", e);
            ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
        }

    }

    /**
     * Maps "basic" to "false" and "advanced" to "true" for ZC_BUILDER_ENABLED. Any other non-null
     * value writes nothing and adds no audit line.
     */
    private void changeSSPCustomization(SettingsForm settings, StringBuffer selfservBuf, HttpServletRequest request) throws Exception{
        try {
            String sspCustomizationType = settings.getSSPCustomizationType();
            if (sspCustomizationType != null) {
                String value = "basic".equals(sspCustomizationType) ? "false" : "advanced".equals(sspCustomizationType) ? "true" : null;
                if (value != null) {
                    selfservBuf.append("\nSSP Customization: \"" + sspCustomizationType + "\"");
                    GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("ZC_BUILDER_ENABLED", "HOMEPAGE_CONFIG", value);
                    // Drops the current helpdesk's entry from zcRequesterHompage, keyed by the
                    // helpdesk ID as a string, after the new value is stored.
                    ServiceDeskUtil.zcRequesterHompage.remove(String.valueOf(MDHThreadLocal.getHelpdesk()));
                }
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
            logger.log(Level.SEVERE, "Exception while saving the changeSSPCustomization", ex);
            ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
        }
    }

}
