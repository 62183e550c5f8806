/*
 * Handles the admin screen for Windows domains. A single request entry point reads the "id" and
 * "mode" parameters and checks licence and role permissions. It then loads a domain for editing,
 * starts a scan, deletes a domain, or saves an update or a new domain, and finally rebuilds the
 * paged domain list. Updates go through handleSave, which edits a clone of each stored domain so
 * the untouched original can be diffed for the audit history; new domains go through handleAdd,
 * which builds all related rows in one data object. Both write inside a user transaction and look
 * up the domain's canonical name only after the commit, while the private helpers guard deletes
 * and saves and reset or refresh the form bean that execute shares with the page.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.discovery.DomainDiscovery;
import com.adventnet.servicedesk.asset.form.DomainForm;
import com.adventnet.servicedesk.asset.util.AssetSelectQueryUtil;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.util.ADUtil;
import com.adventnet.servicedesk.utils.ADAuthenticationUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.ads.fw.adsync.ADSyncUtil;
import com.calvodex.ads.fw.common.domain.ADSDomainHandler;
import com.calvodex.adsf.utils.SDTFAUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.asset.util.ScanUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.setup.util.O365Util;
import com.calvodex.servicedesk.utils.FeatureConfigurator;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Keeps no per-request state in fields; everything a request needs travels in the form bean and
 * request attributes, and only the static logger is shared between calls.
 */
public class DomainAction {
    private static Logger logger = Logger.getLogger(DomainAction.class.getName());

    /**
     * Chooses the forward to render. It returns "AuthError" for any licence, role or HTTP-method
     * refusal, and an /EditDomain.do redirect after a failed update or on a demo build. Popup or
     * ImportFromAd forwards serve the add-from-popup flow, and "domainPage" covers everything
     * else. Every branch that falls through ends by storing divToShow on the form and loading the
     * paged list into "domainModel"; the early returns skip that list.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm fm, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException, Exception {
        // First gate: the action is open on an IT helpdesk setup, or on an SCP licence whose
        // global settings include Windows domain scan. For example, a non-helpdesk setup with an
        // SCP licence but the scan flag off is refused here, before any role is checked.
        if (!MDHSettings.getInstance().isITHelpdesk() && (!ServiceDeskUtil.isSCPLicense() || !FeatureConfigurator.IS_WINDOWS_DOMAIN_SCAN_PRESENT_IN_GLOBAL_SETTINGS)) {
            return mapping.findForward("AuthError");
        }
        // Role rules: on the SCP domain-scan path only an org admin passes. Otherwise an MSP
        // licence accepts an admin or a site admin, and every other licence needs an admin.
        if (ServiceDeskUtil.isSCPLicense() && FeatureConfigurator.IS_WINDOWS_DOMAIN_SCAN_PRESENT_IN_GLOBAL_SETTINGS) {
            if (!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "SDOrgAdmin")) {
                return mapping.findForward("AuthError");
            }
        }
        else {
            ServiceDeskUtil.getInstance();
            if (ServiceDeskUtil.isMSPLicense()) {
                if (!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "SDAdmin") && !ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "SDSiteAdmin")) {
                    return mapping.findForward("AuthError");
                }
            }
            else if (!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "SDAdmin")) {
                return mapping.findForward("AuthError");
            }
        }
        // True only on the SCP domain-scan path when the MDH setup is on and the user is an org
        // admin. In that case scan mode and the save variants that also trigger a scan or a popup
        // add are refused below, while plain edit, delete and save stay open.
        final boolean isESMDirectory = ServiceDeskUtil.isSCPLicense() && FeatureConfigurator.IS_WINDOWS_DOMAIN_SCAN_PRESENT_IN_GLOBAL_SETTINGS && MDHSettings.getInstance().isMDHSetup() && ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "SDOrgAdmin");
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
        DomainForm userForm = (DomainForm)fm;
        userForm.getUpdateButton();
        String updateAndAdd = userForm.getUpdateAndAddNew();
        final String cancel = userForm.getCancel();
        userForm.getAddButton();
        String addAndNew = userForm.getAddAndAddNew();
        String addNew = userForm.getAddNew();
        // Starts on the list view. It switches to the detail view only when a domain loads for
        // editing or a save fails, so the user sees the form again with what they entered.
        String divToShow = "listView";
        // An "id" parameter selects the existing-domain branch: edit, scan, delete, or save as
        // update. Without it, the request can only save as add, cancel, or show the plain list.
        final String domain = request.getParameter("id");
        final String mode = request.getParameter("mode");
        if (domain != null && !"".equals(domain.trim())) {
            if (mode.equals("edit")) {
                try {
                    // The returned object carries the domain with its related rows, so each
                    // optional table below (controller, login, password) is checked with
                    // containsTable before its first row is read.
                    DataObject dObject = ScanUtil.getInstance().getDomainInfo(new Long(domain));
                    if (!dObject.isEmpty()) {
                        divToShow = "detView";
                        if (dObject.containsTable("DomainInfo")) {
                            Row row = dObject.getFirstRow("DomainInfo");
                            userForm.setId(row.get("DOMAINID").toString());
                            userForm.setName((String)row.get("DOMAINNAME"));
                            userForm.setDescription((String)row.get("COMMENTS"));
                            Row siteRow = null;
                            boolean isPublicDomain = true;

                            // A null ISPUBLIC is shown as public, matching the checked default
                            // that a fresh form gets.
                            if (row.get("ISPUBLIC") != null) {
                                isPublicDomain = (boolean)row.get("ISPUBLIC");
                            }
                            userForm.setIsPublicDomain("" + isPublicDomain);

                            request.setAttribute("domainID",(Long)row.get("DOMAINID"));
                            request.setAttribute("domainName",(String)row.get("DOMAINNAME"));
                        }
                        if (dObject.containsTable("SDActiveDirectoryInfo")) {
                            Row row1 = dObject.getFirstRow("SDActiveDirectoryInfo");
                            // The controller and login name are each stored twice: once in the
                            // editable field and once in a FromDB copy holding the saved value.
                            // After a failed save, updateOriginalValuesInForm refreshes only the
                            // FromDB copies.
                            userForm.setDomainController((String)row1.get("SERVER_NAME"));
                            userForm.setDomainControllerFromDB((String)row1.get("SERVER_NAME"));
                        }
                        if (dObject.containsTable("DomainLoginInfo")) {
                            Row row2 = dObject.getFirstRow("DomainLoginInfo");
                            userForm.setLoginName((String)row2.get("DOMAINLOGINNAME"));
                            userForm.setLoginNameFromDB((String)row2.get("DOMAINLOGINNAME"));
                        }
                        // Only the existence of a stored password is exposed, as the hasPassword
                        // flag; this branch never puts the password itself on the form.
                        if (dObject.containsTable("PasswordInfo")) {
                            request.setAttribute("hasPassword", true);
                        }
                        try {
                            // The other domains go to the page as name/id pairs in
                            // domainArrayList. Any ids sent back in selectedList receive the same
                            // login, password and controller changes in handleSave.
                            DataObject dObject2 = AssetUtil.getInstance().getOtherDomains(new Long(domain));
                            if (!dObject2.isEmpty()) {
                                Iterator iterator = dObject2.getRows("DomainInfo");
                                ArrayList arrayList = new ArrayList<CommonListForm>();
                                while (iterator.hasNext()) {
                                    Row row3 = (Row)iterator.next();
                                    String domainName = (String)row3.get("DOMAINNAME");
                                    Long domainId = (Long)row3.get("DOMAINID");
                                    CommonListForm userListForm = new CommonListForm();
                                    userListForm.setName(domainName);
                                    userListForm.setId(domainId.toString());
                                    arrayList.add(userListForm);
                                }
                                request.setAttribute("domainArrayList", arrayList);
                            }
                        }
                        catch (final Exception ee) {
                            logger.log(Level.SEVERE, "Exception while fetching other domain details. {0}", ee);
                            // A failure while listing the other domains only drops back to the
                            // list view; the fields already copied onto the form above stay set.
                            divToShow = "listView";
                        }
                    }
                    else {
                        // An empty result, such as a domain deleted in another session, leaves
                        // divToShow on the list view and reports that the domain is not available.
                        ServiceDeskUtil.addFailureMessage(request, "Domain details is not available in the server.  Probabaly could be deleted.", false);
                    }
                }
                catch (final Exception e) {
                    logger.log(Level.SEVERE, "Exception occurred : ", e);
                    ServiceDeskUtil.addFailureMessage(request, "Exception while fetching domain details.", true);
                }
            }
            else if (mode.equals("scan")) {
                // Scanning is refused outright in the ESM directory case computed above.
                if (isESMDirectory) {
                    return mapping.findForward("AuthError");
                }
                try {
                    final String[] domains = { domain };
                    // Runs before any success message. An unknown domain, or one without both a
                    // stored login and password, raises a ServiceDeskException and no discovery
                    // object is created.
                    checkDomainValidity(domain);
                    final String message = "Windows domain scan started.  You can view scanned workstations under inventory module.";
                    // The success message is queued before the discovery object is built and
                    // started, so a failure in either step adds a failure message alongside it.
                    ServiceDeskUtil.addSuccessMessage(request, message);
                    final Credential cred = AuthUtil.getUserCredential();
                    // Only the domain array, the "sites" request parameter, the current user id
                    // and the caller's credential are passed; the remaining constructor arguments
                    // are null for this scan.
                    final DomainDiscovery dd = new DomainDiscovery(domains, null, null, null, null, request.getParameter("sites"), null, ServiceDeskUtil.getInstance().getUserId(), cred);
                    dd.start();
                }
                catch (final ServiceDeskException sde) {
                    logger.log(Level.SEVERE, "Exception : ", (Throwable)sde);
                    // Maps error-code names to user messages, with Default_Message as the fallback
                    // entry. It is handed to AssetUtil.handleException together with the
                    // exception's own code; the same pattern repeats in the catches below.
                    final Hashtable ht = new Hashtable();
                    ht.put("ER_NO_DATA_EXISTS", "The domain invoked for scan currently does not exist in the system.  Probably it could have been deleted.");
                    ht.put("ER_INVALID_ARGUMENT", "Domain login name and password are not configured for the domain invoked for scan.  Please configure domain login name and pasword to scan the domain.");
                    ht.put("Default_Message", "Exception while assigning owner with the Workstation.");
                    AssetUtil.handleException(sde.getErrorCode(), request, ht);
                }
                catch (final Exception e) {
                    logger.log(Level.SEVERE, "Issue while discovering the domains.", e);
                    ServiceDeskUtil.addFailureMessage(request, "Issue while starting domain discovery.", true);
                }
            }
            else if (mode.equals("delete")) {
                // Deletes are accepted only as POST; any other method gets the auth error page.
                if (!"POST".equals(request.getMethod())) {
                    return mapping.findForward("AuthError");
                }
                // Read in the generic catch below to tell the users-still-linked case apart from
                // other failures, since both arrive there as a plain Exception.
                Boolean isUserExistInDomain = false;
                try {
                    final Long domainID = new Long(domain);
                    // The name is read before anything is deleted because the stored credentials
                    // are later removed by name, after the domain rows are gone.
                    final String domainName = ServiceDeskUtil.getInstance().getDomainName(domainID);
                    // Guard order: linked users block the delete first, then the public-domain
                    // rule. Only after both pass is OU data removed, so a refusal by either guard
                    // leaves the stored data unchanged.
                    if (UserAPIUtil.getInstance().isUserExistInDomain(domainID)) {
                        isUserExistInDomain = true;
                        throw new Exception("The Domain cannot be deleted as some users are associated with them.");
                    }
                    checkIfPublicDomainRemovable(domainID);
                    // Authentication settings and organizational units tied to this domain are
                    // removed before the domain rows themselves.
                    deleteOUInfoForDomain(domainID);
                    final ArrayList list = new ArrayList();
                    list.add(domainID);
                    // Fetched before deleteDomains so the audit entry can record the rows that
                    // were removed.
                    DataObject dObj = ScanUtil.getInstance().getDomainInfo(domainID);
                    HashMap<String, Object> paraMap = new HashMap();
                    paraMap.put("module", "domain");
                    paraMap.put("operation", "delete");
                    paraMap.put("entityId", domainID);
                    ScanUtil.getInstance().deleteDomains(list);
                    // Uses the name captured before the delete, since the domain can no longer be
                    // looked up by id at this point.
                    ADSDomainHandler.deleteCredentials(domainName);
                    ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.domain.updated"));
                    AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(null, dObj, paraMap);
                }
                catch (ServiceDeskException se) {
                    // The public-domain rule raises this code; any other ServiceDeskException code
                    // falls back to the default delete message.
                    final Hashtable ht = new Hashtable();
                    ht.put("ER_ADAUTH_PUBLIC_DOMAIN_REQUIRED", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.domainscan.delete.publicdomain.error"));
                    ht.put("Default_Message", "Exception while deleting the Domain.");
                    AssetUtil.handleException(se.getErrorCode(), request, ht);
                } catch (final Exception e) {
                    String message = "Issue while deleting the domains.";
                    if (isUserExistInDomain) {
                        message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.exception.user.domain.used");
                        ServiceDeskUtil.addInfoMessage(request, message);
                    }
                    else if (O365Util.getInstance().isDomainAssociatedWithO365(new Long(domain))) {
                        message = ResourcesUtil.getInstance().getResourceBundle(request).getString("o365.domain.delete.msg");
                        ServiceDeskUtil.addInfoMessage(request, message);
                    }
                    else {
                        ServiceDeskUtil.addFailureMessage(request, message, true);
                    }
                    logger.log(Level.SEVERE, message, e);
                }
            }
            else if ("save".equals(mode)) {
                // Updates are accepted only as POST.
                if (!"POST".equals(request.getMethod())) {
                    return mapping.findForward("AuthError");
                }
                // An update that also asks for a scan (updateAndAdd set) is refused in the ESM
                // directory case.
                if(updateAndAdd != null && isESMDirectory)
                {
                    return mapping.findForward("AuthError");
                }
                try {
                    // On a demo build nothing is saved; the user goes back to the edit page of the
                    // same id with the demo message.
                    if(SDDataManager.getInstance().isDemoBuild()){
                        ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.setup.orgdef.demoonline.jserror"), false);
                        return (new ActionForward("/EditDomain.do?mode=edit&id=" + domain));
                    }
                    // handleSave works from the form's id and selectedList. The form is cleared
                    // only after it returns without throwing, so a failed save keeps the entered
                    // values for redisplay.
                    handleSave(userForm, request);
                    setFormValuesNull(userForm);
                    // Without an SCP licence and without a configured DC, the page shows a DC
                    // popup and returns early. That path skips the success message and the list
                    // model below.
                    if (!ServiceDeskUtil.isSCPLicense() && !DCBundlingUtil.getInstance().isDCConfigured()) {
                        request.setAttribute("show_dc_popup", true);
                        return mapping.findForward("domainPage");
                    }
                    ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.domaindetailsupdated.message"));
                }
                catch (ServiceDeskException se) {
                    // Service errors (missing domain, password encryption failure, public-domain
                    // rule) redirect to the edit page. The finally block still runs before the
                    // redirect is returned.
                    logger.log(Level.SEVERE, "Exception occured .", se);
                    final Hashtable ht = new Hashtable();
                    ht.put("ER_NO_DATA_EXISTS", "The Domain currently does not exist in the system.  Probably it could have been deleted.");
                    ht.put("ER_PASSWORD_ENCRYPT_FAILED", ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.admin.invalid.password"));
                    ht.put("ER_ADAUTH_PUBLIC_DOMAIN_REQUIRED", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.domainscan.delete.publicdomain.error"));
                    ht.put("Default_Message", "Exception while updating the Domain.");
                    AssetUtil.handleException(se.getErrorCode(), request, ht);
                    divToShow = "detView";
                    return (new ActionForward("/EditDomain.do?mode=edit&id=" + domain));
                }
                catch (final DataAccessException dae) {
                    // Database errors, such as a duplicate domain name, stay on this request's
                    // detail view instead of redirecting.
                    logger.log(Level.SEVERE, "Exception : ", (Throwable)dae);
                    final Hashtable ht = new Hashtable();
                    ht.put("ER_DUP_ENTRY", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.domain.domainmsg.exist"));
                    ht.put("ER_NO_REFERENCED_ROW", "One of the referred value does not exist. Hence cannot update the domain");
                    ht.put("ER_BAD_NULL_ERROR", "One of the Domain attribute which is mandatory is set as NULL.  Hence cannot update domain.");
                    ht.put("Default_Message", "Database exception while updating domain.");
                    AssetUtil.handleException(dae.getErrorCode(), request, ht);
                    divToShow = "detView";
                }
                catch (final Exception e) {
                    logger.log(Level.SEVERE, "Exception occured .", e);
                    ServiceDeskUtil.addFailureMessage(request, "Issue while updating the Domain details.", true);
                    divToShow = "detView";
                }
                finally {
                    // Runs on every exit from the try, including the redirect. After a successful
                    // save the id was already cleared, so in practice it refreshes the stored
                    // controller and login values only after a failure.
                    updateOriginalValuesInForm(userForm);
                }
                userForm.setUpdateButton(null);
                userForm.setUpdateAndAddNew(null);
            }
        }
        else if ("save".equals(mode)) {
            // Adds are accepted only as POST.
            if (!"POST".equals(request.getMethod())) {
                return mapping.findForward("AuthError");
            }
            // An add that also asks for a scan (addAndNew) or comes from the popup (addNew) is
            // refused in the ESM directory case.
            if((addAndNew != null || addNew != null) && isESMDirectory)
            {
                return mapping.findForward("AuthError");
            }
            try {
                // The demo build refuses adds and returns straight to the domain page, without
                // building the list model.
                if(SDDataManager.getInstance().isDemoBuild()){
                    ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.setup.orgdef.demoonline.jserror"), false);
                    return mapping.findForward("domainPage");
                }
                // handleAdd returns the stored object, from which the new DOMAINID and name are
                // read for the follow-up forwards and attributes.
                DataObject dObject3 = handleAdd(userForm);
                // The success message is added before the DC check, so it still appears when the
                // DC popup path returns early.
                ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.domaindetailsadded.message"));
                final Long domID = (Long)dObject3.getFirstValue("DomainInfo", "DOMAINID");
                final String name = (String)dObject3.getFirstValue("DomainInfo", "DOMAINNAME");
                if (!ServiceDeskUtil.isSCPLicense() && !DCBundlingUtil.getInstance().isDCConfigured(false)) {
                    request.setAttribute("show_dc_popup", true);
                    return mapping.findForward("domainPage");
                }
                // An addNew of "true" marks an add made from a popup: the new id goes on the form
                // and the window is told to close. It forwards to ImportFromAd, preselecting the
                // new name, when the request came from there.
                if (addNew != null && addNew.equals("true")) {
                    userForm.setId(domID.toString());
                    request.setAttribute("popup", (Object)true);
                    request.setAttribute("closeWindow", "true");
                    if (request.getParameter("from") != null && request.getParameter("from").toString().equals("ImportFromAd")) {
                        request.setAttribute("selectDomain", userForm.getName());
                        return mapping.findForward("ImportFromAd");
                    }
                    return mapping.findForward("domainPopUpPage");
                }
                else {
                    // addAndNew asks for an immediate scan of the new domain; ScanNow, mode, name
                    // and ID are set as request attributes for the page.
                    if (addAndNew != null) {
                        request.setAttribute("ScanNow", "true");
                        request.setAttribute("mode", "domain");
                        request.setAttribute("name", name);
                        request.setAttribute("ID", "" + domID);
                    }
                    // Cleared so the list page offers an empty form for the next add.
                    setFormValuesNull(userForm);
                }
            }
            catch (final DataAccessException dae) {
                // On a database error the page is told the operation was an add and shows the
                // detail view. A popup add returns to the popup page with addNew kept, so the
                // retry stays in the popup.
                logger.log(Level.SEVERE, "Exception : ", (Throwable)dae);
                final Hashtable ht = new Hashtable();
                ht.put("ER_DUP_ENTRY", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.domain.domainmsg.exist"));
                ht.put("ER_BAD_NULL_ERROR", "One of the Domain attribute which is mandatory is set as NULL.  Hence cannot add domain.");
                ht.put("Default_Message", "Database exception while adding domain.");
                AssetUtil.handleException(dae.getErrorCode(), request, ht);
                logger.log(Level.SEVERE, "Going to set operation as add on DB exception");
                request.setAttribute("Operation", "Add");
                divToShow = "detView";
                if (addNew != null && addNew.equals("true")) {
                    userForm.setAddNew("true");
                    request.setAttribute("popup", (Object)true);
                    return mapping.findForward("domainPopUpPage");
                }
            }
            catch (final ServiceDeskException sde) {
                // Service errors from handleAdd, such as a password encryption failure, keep the
                // detail view. Unlike the other two catches, this one does not set Operation to
                // Add.
                logger.log(Level.SEVERE, "Exception : ", (Throwable)sde);
                final Hashtable ht = new Hashtable();
                ht.put("ER_INVALID_ARGUMENT", "Domain login name and password are not configured for the domain invoked for scan.  Please configure domain login name and pasword to scan the domain.");
                ht.put("ER_PASSWORD_ENCRYPT_FAILED", ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.admin.invalid.password"));
                ht.put("Default_Message", "Error while adding a domain.");
                AssetUtil.handleException(sde.getErrorCode(), request, ht);
                divToShow = "detView";
            }
            catch (final Exception e) {
                logger.log(Level.SEVERE, "Exception : ", e);
                ServiceDeskUtil.addFailureMessage(request, "Issue while adding Domain details.", true);
                logger.log(Level.SEVERE, "Going to set operation as add on exception");
                request.setAttribute("Operation", "Add");
                divToShow = "detView";
            }
            userForm.setUpdateButton(null);
            userForm.setUpdateAndAddNew(null);
        }
        else if (cancel != null) {
            // A cancel with no id and no save clears every form field and shows the list.
            userForm.setCancel(null);
            setFormValuesNull(userForm);
        }
        else {
            // A plain visit with nothing to do presets the public checkbox to checked.
            userForm.setIsPublicDomain("true");
        }
        userForm.setDivToShow(divToShow);
        try {
            // Rebuilt for every response that reaches this point. A FROM_INDEX request attribute,
            // with TO_INDEX alongside it, sets the visible range; otherwise the model's own start
            // and end are reused. A failure here only adds a message, so the page still renders.
            final CVTableModelImpl model = (CVTableModelImpl)AssetSelectQueryUtil.getInstance().getCVModel("domain");
            request.setAttribute("domainModel", model);
            final String startIndex = (String)request.getAttribute("FROM_INDEX");
            final String endIndex = (String)request.getAttribute("TO_INDEX");
            if (startIndex != null) {
                model.showRange(new Long(startIndex), new Long(endIndex));
            }
            else {
                model.showRange(model.getStartIndex(), model.getEndIndex());
            }
        }
        catch (final Exception e2) {
            logger.log(Level.SEVERE, "Exception occurred while fetching domain list. ", e2);
            ServiceDeskUtil.addFailureMessage(request, "Problem while fetching domains list from system.", true);
        }
        return mapping.findForward("domainPage");
    }

    /**
     * Updates the domain whose id is on the form and then each extra id in selectedList, with one
     * transaction per domain. Only the first domain gets the name, description and public flag,
     * while all of them get the login, password and controller changes. A failure on the first
     * domain is rethrown to execute, but failures on extra domains are rolled back and skipped.
     * Throws a plain Exception when the form carries no id.
     */
    public void handleSave(DomainForm df, HttpServletRequest request) throws Exception {
        final String id = df.getId();
        StringBuffer bf = new StringBuffer();
        // Counts as set unless it is null, empty or "false"; only then is the form password
        // written to PasswordInfo.
        final String pwdChanged = request.getParameter("changePwd");
        logger.log(Level.INFO, "Domain Id to be saved : {0}", id);
        if (id != null) {
            logger.log(Level.INFO, "Domain Id to be saved : {0}", id);
            final String tableName = "DomainInfo";
            final String tableName2 = "DomainLoginInfo";
            final String tableName3 = "PasswordInfo";
            final String tableName4 = "SDActiveDirectoryInfo";
            final String tableName5 = "AaaLogin";
            // Each text field is trimmed once here, staying null when absent, and the same values
            // are reused for every domain in the list.
            final String domainName = (df.getName() != null) ? df.getName().trim() : null;
            final String domainController = (df.getDomainController() != null) ? df.getDomainController().trim() : null;
            String loginName = (df.getLoginName() != null) ? df.getLoginName().trim() : null;
            String password = (df.getPassword() != null) ? df.getPassword().trim() : null;
            final String description = (df.getDescription() != null) ? df.getDescription().trim() : null;
            // Set only when the password is left unchanged and a stored PasswordInfo row exists.
            // It decides below whether the canonical-name lookup reads the stored password.
            Long pwdId = null;
            // Holds the login rows renamed to the new domain name. It is filled on the first
            // iteration only and written inside the domain's transaction.
            DataObject dObject1 = null;
            // The password handed to the domain framework sync: the form value when the password
            // changed, otherwise the stored one.
            String domainPassword = null;
            // The edited id is always element 0, so every i == 0 check below means the primary
            // domain. For example, id 3 with selectedList {"7","9"} gives [3, 7, 9].
            final ArrayList list = new ArrayList();
            list.add(new Long(id));
            final String[] selectedList = df.getSelectedList();
            if (selectedList != null && selectedList.length != 0) {
                for (int i = 0; i < selectedList.length; ++i) {
                    list.add(new Long(selectedList[i]));
                }
            }
            for (int i = 0; i < list.size(); ++i) {
                final List<FieldDiff> diffMap = new ArrayList<>();
                Long domainID = (Long)list.get(i);
                // The fetched object is kept as dObjOld and all edits go to the clone, so
                // dObjOld.diff(dObject) below yields exactly the changed rows for the audit.
                DataObject dObject = ScanUtil.getInstance().getDomainInfo(domainID);
                DataObject dObjOld = dObject;
                dObject = (DataObject) dObject.clone();
                if (!dObject.isEmpty()) {
                    final Row row = dObject.getFirstRow(tableName);
                    final Object domainNameOld = row.get("DOMAINNAME");
                    // Name, description and public flag are applied only to the primary domain.
                    if (i == 0) {
                        if (domainNameOld != null) {
                            // Login rows stored under the old domain name are loaded and renamed
                            // in memory, so they follow the rename when the transaction commits.
                            final SelectQuery sq = (SelectQuery)new SelectQueryImpl(new Table(tableName5));
                            sq.addSelectColumn(new Column(tableName5, "LOGIN_ID"));
                            sq.addSelectColumn(new Column(tableName5, "DOMAINNAME"));
                            final Criteria c1 = new Criteria(new Column(tableName5, "DOMAINNAME"), domainNameOld, QueryConstants.EQUAL);
                            sq.setCriteria(c1);
                            dObject1 = DataAccessUtil.getInstance().get(sq);
                            if (!dObject1.isEmpty()) {
                                dObject1.set(tableName5, "DOMAINNAME", (Object)domainName);
                            }
                        }
                        row.set("DOMAINNAME", (Object)domainName);
                        row.set("COMMENTS", (Object)description);
                        bf.append("Windows Domain Updated - Id: " + id);
                        bf.append(", Name: " + domainName);
                        bf.append(", Description: " + description);
                        // The checkbox counts as checked whenever the form value is non-null,
                        // whatever its text. Unchecking runs the public-domain rule, which may
                        // throw before anything is saved.
                        String publicDomain = null;
                        if (df.getIsPublicDomain() != null) {
                            publicDomain = "true";
                        }
                        else {
                            publicDomain = "false";
                            checkIfPublicDomainRemovable(domainID);
                        }
                        final Boolean isPublic = new Boolean(publicDomain);
                        row.set("ISPUBLIC", (Object)isPublic);
                        bf.append(", IsPublic: " + isPublic);
                        bf.append(", Scan using agent: " + Boolean.TRUE);
                    }
                    // Runs for every domain in the list when a login name was entered; the domain
                    // prefix is removed before any comparison with the stored name.
                    if (loginName != null && !loginName.equals("")) {
                        String temp = loginName;
                        loginName = AssetUtil.getInstance().removeDomainPrefix(temp);
                        Row row2 = null;
                        // A blank password is accepted only when the domain already has a login
                        // row with the same prefix-stripped name. For example, stored "admin" with
                        // form "admin" and no password passes, but form "admin2" with no password
                        // throws.
                        if ((password == null || password.isEmpty()) && (!dObject.containsTable(tableName2) || dObject.getRow(tableName2, new Criteria(Column.getColumn(tableName2, "DOMAINLOGINNAME"), loginName, QueryConstants.EQUAL)) == null)) {
                            throw new Exception("Login name cannot be updated without password. Please provide the password to update the login name.");
                        }
                        // Password-changed branch: a non-blank password overwrites or creates the
                        // PasswordInfo row, and the login row is then updated or created to point
                        // at it.
                        if (pwdChanged != null && !"".equals(pwdChanged) && !pwdChanged.equals("false")) {
                            if (password != null && !password.isEmpty()) {
                                if (dObject.containsTable(tableName3)) {
                                    row2 = dObject.getFirstRow(tableName3);
                                    row2.set("DOMAINPASSWORD", (Object) password);
                                    dObject.updateRow(row2);
                                } else {
                                    row2 = new Row("PasswordInfo");
                                    row2.set("DOMAINPASSWORD", (Object) password);
                                    dObject.addRow(row2);
                                }
                            }
                            if (dObject.containsTable(tableName2)) {
                                Row row1 = dObject.getFirstRow(tableName2);
                                // The change is recorded as a manual diff only when the names
                                // differ ignoring case, but the stored name is always overwritten.
                                // A case-only change is therefore saved with no manual diff entry.
                                if (!row1.getString("DOMAINLOGINNAME").equalsIgnoreCase(loginName)) {
                                    FieldDiff diff = new FieldDiff("login_name",
                                            row1.getString("DOMAINLOGINNAME"), loginName);
                                    diffMap.add(diff);
                                }
                                row1.set("DOMAINLOGINNAME", loginName);
                                dObject.updateRow(row1);
                            } else {
                                Row row1 = new Row(tableName2);
                                row1.set("DOMAINLOGINNAME", loginName);
                                // A new login row takes its PASSWORDID from the password row
                                // handled just above.
                                row1.set("PASSWORDID", row2.get("PASSWORDID"));
                                row1.set("DOMAINID", row.get("DOMAINID"));
                                dObject.addRow(row1);
                            }
                            // The form password becomes the value used for the framework sync
                            // further down.
                            domainPassword = password;
                            // The audit entry records only that the password changed, never its value
                            FieldDiff diff = new FieldDiff("password", "xxxxxxx", "xxxxxxx");
                            diffMap.add(diff);
                        }
                        else {
                            // Password-unchanged branch: an existing password row is reused and
                            // its id kept in pwdId. A domain without one gets a PasswordInfo row
                            // with an empty password, so a new login row has a PASSWORDID to point
                            // at.
                            if (dObject.containsTable(tableName3)) {
                                row2 = dObject.getFirstRow(tableName3);
                                pwdId = (Long) row2.get("PASSWORDID");
                            }
                            else {
                                row2 = new Row("PasswordInfo");
                                row2.set("DOMAINPASSWORD", (Object) "");
                                dObject.addRow(row2);
                            }
                            if (dObject.containsTable(tableName2)) {
                                Row row1 = dObject.getFirstRow(tableName2);
                                if (!row1.getString("DOMAINLOGINNAME").equalsIgnoreCase(loginName)) {
                                    FieldDiff diff = new FieldDiff("login_name",
                                            row1.getString("DOMAINLOGINNAME"), loginName);
                                    diffMap.add(diff);
                                }
                                row1.set("DOMAINLOGINNAME", loginName);
                                dObject.updateRow(row1);
                            } else {
                                Row row1 = new Row(tableName2);
                                row1.set("DOMAINLOGINNAME", loginName);
                                row1.set("PASSWORDID", row2.get("PASSWORDID"));
                                row1.set("DOMAINID", row.get("DOMAINID"));
                                dObject.addRow(row1);
                            }
                            // The stored (or newly empty) password is what the framework sync
                            // receives in this branch.
                            domainPassword = (String) row2.get("DOMAINPASSWORD");
                        }
                        // The system log records the changePwd flag as sent, never the password.
                        bf.append(", Login Name: " + loginName);
                        bf.append(", Password Changed: " + pwdChanged);
                    }
                    // A blank controller field removes an existing controller row. The
                    // public-domain rule runs first, because a domain without a controller row no
                    // longer counts in that rule's join.
                    if (dObject.containsTable(tableName4) && domainController.equals("")) {
                        checkIfPublicDomainRemovable(domainID);
                        final Row row3 = dObject.getFirstRow(tableName4);
                        dObject.deleteRow(row3);
                        FieldDiff diff = new FieldDiff("domain_controller", row3.getString("SERVER_NAME"), null);
                        diffMap.add(diff);
                    }
                    // Changing an existing controller to a different name while a login is set
                    // requires a password in the form. The diff is recorded only in that case,
                    // while the new name is written either way.
                    if (domainController != null && !domainController.equals("")) {
                        if (dObject.containsTable(tableName4)) {
                            Row row3 = dObject.getFirstRow(tableName4);
                            if (!row3.getString("SERVER_NAME").equalsIgnoreCase(domainController)
                                    && loginName != null && !loginName.isEmpty()) {
                                if (password == null || password.isEmpty()) {
                                    throw new Exception(
                                            "Domain controller cannot be updated without password. Please provide the password to update the domain controller.");
                                }

                                FieldDiff diff = new FieldDiff("domain_controller",
                                        row3.getString("SERVER_NAME"), domainController);
                                diffMap.add(diff);
                            }
                            row3.set("SERVER_NAME", domainController);
                            dObject.updateRow(row3);
                        } else {
                            // A domain with no controller row gets a new one, linked through
                            // DOMAINID and recorded as a diff from null.
                            Row row3 = new Row(tableName4);
                            FieldDiff diff = new FieldDiff("domain_controller", null, domainController);
                            diffMap.add(diff);
                            row3.set("SERVER_NAME", domainController);
                            row3.set("DOMAIN_ID", row.get("DOMAINID"));
                            dObject.addRow(row3);
                        }
                        bf.append(", Controller: " + domainController);
                    }
                    // Marks the DomainInfo row as updated, carrying the name, comment and public
                    // changes made above.
                    dObject.updateRow(row);
                    String oldDomainName = (String) domainNameOld;
                    // If the old name is known to the domain framework, its entry is rewritten
                    // with the new name, login, password and controller while keeping the stored
                    // SSL setting. The login and controller passed are the form values as entered,
                    // not the trimmed or prefix-stripped ones.
                    if(ADSDomainHandler.checkDomainExists(oldDomainName)) {
                    	String fwDomainName = (String) row.get("DOMAINNAME");
                    	JSONObject oldDomainDetails = ADSDomainHandler.getDomainDetails(oldDomainName);
                    	boolean isSSL = oldDomainDetails.getBoolean("IS_LDAP_SSL_ENABLED");
                    	String defaultNamingContextOld = oldDomainDetails.getString("DEFAULT_NAMING_CONTEXT");
                    	ADUtil.getInstance().addOrUpdateDomainDetailsInFWTable(fwDomainName, df.getLoginName(), domainPassword, df.getDomainController(), oldDomainName, isSSL);
                    	Map<String, Object> columnNValues = new HashMap<>();
                    	// The default naming context is fetched again with the new details. When
                    	// it differs from the stored one, the root OU gets it as
                    	// DISTINGUISHED_NAME and ADSPATH, and sync is enabled for that OU path. A
                    	// rename alone only updates OUNAME.
                    	String defaultNamingContextNew = ADUtil.getInstance().getDefaultNamingContext(fwDomainName, df.getDomainController(), df.getLoginName(), domainPassword, isSSL);
                    	if(!defaultNamingContextNew.equals(defaultNamingContextOld)) {
                    		columnNValues.put("DISTINGUISHED_NAME", defaultNamingContextNew);
                    		columnNValues.put("ADSPATH", defaultNamingContextNew);
                    	}
                    	if(oldDomainName != null && !oldDomainName.equals(fwDomainName)) {
                    		columnNValues.put("OUNAME", fwDomainName);
                    	}
                    	// updateRootOUColumns is called only when at least one of those columns
                    	// changed.
                    	if(!columnNValues.isEmpty()) {
                    		ADUtil.getInstance().updateRootOUColumns(oldDomainName, domainID, columnNValues);
                    	}
                    	if(!defaultNamingContextNew.equals(defaultNamingContextOld)) {
                    		ADSyncUtil.enableDisableSync(Long.valueOf(oldDomainDetails.getLong("DOMAIN_ID")), "organizationalUnit", List.of(defaultNamingContextNew));
                    	}
                    }
                    try {
                    	// The domain rows, the SDTFAUtil enrollment update for the old and new
                    	// names, and the renamed login rows are written in one transaction.
                    	ResourcesUtil.getInstance().getUserTransaction().begin();
                        dObject = ResourcesUtil.getInstance().update(dObject);
                        JSONObject tfaArguments = new JSONObject();
                        tfaArguments.put("domainNameOld", domainNameOld);
                        tfaArguments.put("domainName", domainName);
                        SDTFAUtil.getInstance().handleME1FWUserEnrollmentDetails("domainUpdate", tfaArguments);
                        ResourcesUtil.getInstance().update(dObject1);
                        ResourcesUtil.getInstance().getUserTransaction().commit();
                        // Runs after the commit, only when both a controller and a login are set,
                        // and only on hosts that are neither Linux nor Mac OS X.
                        if (domainController != null && !"".equals(domainController) && loginName != null && !"".equals(loginName)) {
                            String lookupPassword;
                            // A non-blank form password, or no stored pwdId, uses the form value
                            // ("" when null). Otherwise the stored password is read from the
                            // updated object by PASSWORDID; for example, a blank form password
                            // with pwdId 5 reads the PasswordInfo row whose PASSWORDID is 5.
                            if (password != null && !"".equals(password) || pwdId == null) {
                                lookupPassword = (password != null) ? password : "";
                            }
                            else {
                                lookupPassword = (String)dObject.getValue(tableName3, "DOMAINPASSWORD", new Criteria(Column.getColumn(tableName3, "PASSWORDID"), pwdId, QueryConstants.EQUAL));
                            }
                            final String osName = System.getProperty("os.name");
                            if ( !osName.startsWith("Linux") && !osName.startsWith("Mac OS X") )
                            {
                                ScanUtil.getInstance().updateDomainCanonicalName(domainName, domainController, loginName, lookupPassword, null);
                            }
                        }
                        ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Window Domain Scan", bf.toString(), "", 2, 2);
                        // An audit entry is written only when stored rows changed or a manual diff
                        // was recorded. It merges the entity handler's field differences with the
                        // manual login, password and controller diffs.
                        final DataObject diffDo = dObjOld.diff(dObject);
                        if (!diffDo.isEmpty() || !diffMap.isEmpty()) {
                        	HashMap<String, Object> paraMap = new HashMap();
                        	paraMap.put("module", "domain");
                            paraMap.put("operation", "edit");
                            paraMap.put("entityId", domainID);
                            Entity entity = Entity.getByName("domain");
                            DefaultEntityHandler defaultEntityHandler = (DefaultEntityHandler) entity.getHandlerInstance();
                            
                            List<FieldDiff> historyDiffValues = defaultEntityHandler.getFieldDifference(dObjOld, dObject);
                            if (!diffMap.isEmpty()) {
                                for (FieldDiff diff : diffMap) {
                                    historyDiffValues.add(diff);
                                }
                            }

                            paraMap.put("dataObject", dObjOld);
                            AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(historyDiffValues, null, paraMap);
                        }
                    }
                    catch (final Exception e) {
                        // Every failure in the block, including those after the commit, ends in
                        // AssetUtil.rollback. Only a failure on the primary domain is logged to
                        // the system log and rethrown; an extra domain just moves on to the next
                        // id.
                        AssetUtil.rollback();
                        if (i == 0) {
                            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Window Domain Scan", "Error while updating windows domain.", e.toString(), 1, 2);
                            throw e;
                        }
                    }
                    // Set on every iteration, so with extra selected domains the scan attributes
                    // end up naming the last domain processed.
                    final String updateAndAddNew = df.getUpdateAndAddNew();
                    if (updateAndAddNew != null) {
                        final Long domId = (Long)dObject.getFirstValue("DomainInfo", "DOMAINID");
                        final String name = (String)dObject.getFirstValue("DomainInfo", "DOMAINNAME");
                        request.setAttribute("ScanNow", "true");
                        request.setAttribute("mode", "domain");
                        request.setAttribute("name", name);
                        request.setAttribute("ID", "" + domId);
                    }
                }
                else {
                    // A missing primary domain raises ER_NO_DATA_EXISTS, which execute maps to its
                    // message; a missing extra domain is only logged.
                    if (i == 0) {
                        final ServiceDeskException sde = new ServiceDeskException("Data does not exist.");
                        sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
                        throw sde;
                    }
                    logger.log(Level.SEVERE, "Domain details does not exist for the domain with id : {0}", list.get(i));
                }
            }
            return;
        }
        throw new Exception("Domain id not available in the request.");
    }

    /**
     * Builds a new domain with its optional controller, password and login rows in one data
     * object, stores it in a transaction, and returns the stored object. A login name always needs
     * a non-blank password here, whereas handleSave can reuse a stored one. Nothing is written
     * before the add call, so a validation exception leaves no rows behind.
     */
    public DataObject handleAdd(DomainForm df) throws Exception {
        final String tableName = "DomainInfo";
        final String tableName2 = "DomainLoginInfo";
        final String tableName3 = "PasswordInfo";
        final String tableName4 = "SDActiveDirectoryInfo";
        final StringBuffer bf = new StringBuffer();
        String domainName = (df.getName() != null) ? df.getName().trim() : null;
        final String domainController = (df.getDomainController() != null) ? df.getDomainController().trim() : null;
        String loginName = (df.getLoginName() != null) ? df.getLoginName().trim() : null;
        final String password = (df.getPassword() != null) ? df.getPassword().trim() : null;
        final String description = (df.getDescription() != null) ? df.getDescription().trim() : null;
        DataObject dObject = ResourcesUtil.getInstance().constructDataObject();
        Row row = new Row(tableName);
        row.set("DOMAINNAME", (Object)domainName);
        row.set("COMMENTS", (Object)description);
        bf.append("Windows Domain Added - \n");
        bf.append(" Name: " + domainName);
        bf.append(", Description: " + description);
        dObject.addRow(row);
        // Any non-null checkbox value marks the new domain as public.
        final String publicDomain = (df.getIsPublicDomain() != null) ? "true" : "false";
        final Boolean isPublic = new Boolean(publicDomain);
        row.set("ISPUBLIC", (Object)isPublic);
        bf.append(", IsPublic: " + isPublic);
        bf.append(", Scan using agent: " + Boolean.TRUE);
        if (domainController != null && !domainController.equals("")) {
            Row row3 = new Row(tableName4);
            row3.set("SERVER_NAME", (Object)domainController);
            // The controller row is tied to the domain through the DOMAINID read from the unsaved
            // DomainInfo row; the same value links the login row below.
            row3.set("DOMAIN_ID", row.get("DOMAINID"));
            dObject.addRow(row3);
            bf.append(", Controller: " + domainController);
        }
        if (loginName != null && !loginName.equals("")) {
            Row row2 = null;
            // The password check runs before the prefix is stripped from the login name.
            if (password == null || password.isEmpty()) {
                throw new Exception("Login name cannot be added without password. Please provide the password to add the login name.");
            }
            row2 = new Row("PasswordInfo");
            row2.set("DOMAINPASSWORD", (Object)password);
            dObject.addRow(row2);
            Row row4 = new Row(tableName2);
            loginName = AssetUtil.getInstance().removeDomainPrefix(loginName);
            row4.set("DOMAINLOGINNAME", (Object)loginName);
            // The login row is linked both to the new password row and to the new domain row.
            row4.set("PASSWORDID", row2.get("PASSWORDID"));
            row4.set("DOMAINID", row.get("DOMAINID"));
            dObject.addRow(row4);
            bf.append(", LoginName: " + loginName);
        }
        // Separates failures before the commit, which are rolled back, from failures after it. A
        // failure in the canonical-name lookup, system log or audit leaves the domain stored but
        // is still logged and rethrown, so execute then reports a failure.
        boolean committed = false;
        try {
        	ResourcesUtil.getInstance().getUserTransaction().begin();
            dObject = ResourcesUtil.getInstance().add(dObject);
            HashMap<String, Object> paraMap = new HashMap();
            paraMap.put("module", "domain");
            paraMap.put("operation", "add");
            // The audit parameters take DOMAINID from the object returned by add.
            paraMap.put("entityId", dObject.getFirstRow("DomainInfo").getLong("DOMAINID"));
            ResourcesUtil.getInstance().getUserTransaction().commit();
            committed = true;
            // Same post-commit lookup as in handleSave, always using the form password here.
            if (domainController != null && !"".equals(domainController) && loginName != null && !"".equals(loginName)) {
                final String osName = System.getProperty("os.name");
                if ( !osName.startsWith("Linux") && !osName.startsWith("Mac OS X") )
                {
                    ScanUtil.getInstance().updateDomainCanonicalName(domainName, domainController, loginName, password, null);
                }
            }
            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Windows Domain Scan", bf.toString(), "", 2, 1);
            AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(dObject, null, paraMap);
        }
        catch (final Exception e) {
        	if (!committed) {
        		ResourcesUtil.getInstance().getUserTransaction().rollback();
        	}
            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Windows Domain Scan", "Error while adding new domain.", e.toString(), 1, 1);
            throw e;
        }
        return dObject;
    }

    /**
     * Resets the form for a fresh entry. Every field is cleared except the public checkbox, which
     * returns to checked, and agent mode, which returns to "false". Clearing the id also makes
     * updateOriginalValuesInForm skip its reload.
     */
    private void setFormValuesNull(DomainForm f) {
        f.setId(null);
        f.setName(null);
        f.setDomainController(null);
        f.setLoginName(null);
        f.setPassword(null);
        f.setDescription(null);
        f.setSelectedList(null);
        f.setDivToShow(null);
        f.setIsPublicDomain("true");
        f.setIsAgentMode("false");
    }

    /**
     * Scan precondition: the domain must exist (ER_NO_DATA_EXISTS otherwise) and must have both a
     * PasswordInfo and a DomainLoginInfo row (ER_INVALID_ARGUMENT otherwise); having only one of
     * the two fails.
     */
    private void checkDomainValidity(final String domain) throws Exception {
        DataObject dObject = ScanUtil.getInstance().getDomainInfo(new Long(domain));
        if (dObject.isEmpty()) {
            final ServiceDeskException sde = new ServiceDeskException("Data does not exist.");
            sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
            throw sde;
        }
        if (!dObject.containsTable("PasswordInfo") || !dObject.containsTable("DomainLoginInfo")) {
            final ServiceDeskException sde = new ServiceDeskException("Login name, password is not configured for the doamin.");
            sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_INVALID_ARGUMENT"));
            throw sde;
        }
    }

    /**
     * Applies only on a Windows host with AD authentication enabled; anywhere else it returns
     * without querying. The inner join leaves out domains without a controller row. For example,
     * with A public and holding a controller and B public without one, making A non-public or
     * clearing its controller throws ER_ADAUTH_PUBLIC_DOMAIN_REQUIRED, because B does not count.
     */
    private void checkIfPublicDomainRemovable(final Long domainID) throws Exception {
        if (System.getProperty("os.name").indexOf("Windows") != -1) {
            ADAuthenticationUtil authUtil = null;
            authUtil = ADAuthenticationUtil.getInstance();
            final boolean isADAuthentication = authUtil.isADAuthenticationEnabled();
            if (isADAuthentication) {
                final String tableName = "DomainInfo";
                final String tableName2 = "SDActiveDirectoryInfo";
                final Table t1 = Table.getTable(tableName);
                final SelectQuery sq = (SelectQuery)new SelectQueryImpl(t1);
                sq.addSelectColumn(Column.getColumn(tableName, "DOMAINID"));
                sq.addSelectColumn(Column.getColumn(tableName, "ISPUBLIC"));
                sq.addSelectColumn(Column.getColumn(tableName2, "AD_ID"));
                sq.addSelectColumn(Column.getColumn(tableName2, "DOMAIN_ID"));
                sq.addSelectColumn(Column.getColumn(tableName2, "SERVER_NAME"));
                final String[] baseColumns = { "DOMAINID" };
                final String[] referenceColumns = { "DOMAIN_ID" };
                final Join j1 = new Join(tableName, tableName2, baseColumns, referenceColumns, Join.INNER_JOIN);
                sq.addJoin(j1);
                // Look for any other public domain with a domain controller
                final Boolean isPublic = new Boolean("true");
                Criteria c1 = new Criteria(Column.getColumn("DomainInfo", "ISPUBLIC"), isPublic, QueryConstants.EQUAL);
                final Criteria c2 = new Criteria(Column.getColumn("DomainInfo", "DOMAINID"), domainID, QueryConstants.NOT_EQUAL);
                c1 = c1.and(c2);
                sq.setCriteria(c1);

                final DataObject dObject = DataAccessUtil.getInstance().get(sq);
                if (dObject.isEmpty()) {
                    final ServiceDeskException sde = new ServiceDeskException("Atleast one Public Domain required.");
                    sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_ADAUTH_PUBLIC_DOMAIN_REQUIRED"));
                    throw sde;
                }
            }
        }
    }

    /**
     * Removes the domain's AD authentication rows and its organizational units. The OU ids are
     * collected first, so the ADOUsRelationInfo rows pointing at those OUIDs are deleted before
     * the ADOrganizationalUnits rows themselves. With no OUs, only the two criteria deletes run.
     */
    private void deleteOUInfoForDomain(final Long domainID) throws Exception {
        Criteria adCrit0 = new Criteria(Column.getColumn("ADAuthenticationInfo", "DOMAIN_ID"), domainID, QueryConstants.EQUAL);
        ResourcesUtil.getInstance().delete(adCrit0);
        final Criteria adCrit1 = new Criteria(Column.getColumn("ADOrganizationalUnits", "DOMAINID"), domainID, QueryConstants.EQUAL);
        final DataObject ouDataObj = DataAccessUtil.getInstance().get("ADOrganizationalUnits", adCrit1);
        if (!ouDataObj.isEmpty()) {
            final Iterator dataItr = ouDataObj.get("ADOrganizationalUnits", "OUID");
            final int size = ouDataObj.size("ADOrganizationalUnits");
            // Sized from the row count of the same object the iterator walks, so each OUID gets
            // exactly one slot.
            final long[] ouIdArray = new long[size];
            int idx = 0;
            while (dataItr.hasNext()) {
                final Long l = (Long)dataItr.next();
                ouIdArray[idx++] = l;
            }
            final Criteria ouRelCrit = new Criteria(Column.getColumn("ADOUsRelationInfo", "OUID"), ouIdArray, QueryConstants.IN);
            ResourcesUtil.getInstance().delete(ouRelCrit);
        }
        ResourcesUtil.getInstance().delete(adCrit1);
    }
    
    /**
     * Reloads the stored controller and login name into the FromDB fields, so a redisplayed form
     * compares against what is actually saved. It does nothing when the form has no id and only
     * logs its own failures, so the error execute is already reporting stays the one shown.
     */
    private void updateOriginalValuesInForm(DomainForm form) {
    	try {
			if (form.getId() != null) {
				DataObject domainDetails = ScanUtil.getInstance().getDomainInfo(Long.valueOf(form.getId()));
				if(domainDetails == null) {
					throw new Exception("Domain details not found.");
				}
				if(domainDetails.containsTable("SDActiveDirectoryInfo")) {
					Row domainControllerRow = domainDetails.getFirstRow("SDActiveDirectoryInfo");
					form.setDomainControllerFromDB((String) domainControllerRow.get("SERVER_NAME"));
				}
				if(domainDetails.containsTable("DomainLoginInfo")) {
					Row domainLoginRow = domainDetails.getFirstRow("DomainLoginInfo");
					form.setLoginNameFromDB((String) domainLoginRow.get("DOMAINLOGINNAME"));
				}
			}
    	} catch (Exception e) {
    		logger.log(Level.SEVERE, "Error occurred while updating original values in form", e);
    	}
        
    }
}
