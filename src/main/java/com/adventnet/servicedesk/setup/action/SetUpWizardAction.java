/*
 * Routes a request for an admin setup page to a named forward, or to the "AuthError" forward when
 * the target is refused. It checks the requested forwardTo against role, license and module rules.
 * For requests that pass, it works out the final target from the first-login flag or the form's
 * exit, previous and next buttons, stepping through the ordered module list for the wizard. It
 * then applies a site-admin restriction and puts the chosen target and the wizard flag into
 * request attributes before forwarding. Each such request also rewrites the shared static
 * siteAdminPermitted list and may store the first and last wizard modules in the session.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.setup.form.SetUpWizardForm;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class SetUpWizardAction {

    private static Logger logger = Logger.getLogger(SetUpWizardAction.class.getName());
    /**
     * Shared by all requests and threads; it is replaced with a freshly built list each time a
     * request reaches the wizard branch of execute.
     */
    protected static ArrayList siteAdminPermitted = new ArrayList();
    /**
     * Targets that an organization admin in an MDH setup may open even when the site-admin check
     * near the end of execute would otherwise refuse them.
     */
    private static final ArrayList<String> ORG_ADMIN_PERMITTED = new ArrayList();
	static {
		ORG_ADMIN_PERMITTED.add("orgdetails");
		ORG_ADMIN_PERMITTED.add("location");
		ORG_ADMIN_PERMITTED.add("PrivacySettings");
		ORG_ADMIN_PERMITTED.add("ProxySettings");
		ORG_ADMIN_PERMITTED.add("securitysettings");
		ORG_ADMIN_PERMITTED.add("backupschedule");
		ORG_ADMIN_PERMITTED.add("orgroles");
		ORG_ADMIN_PERMITTED.add("announcement-types");
		ORG_ADMIN_PERMITTED.add("LDAP");
		ORG_ADMIN_PERMITTED.add("sso");
		ORG_ADMIN_PERMITTED.add("activeDirectory");
		ORG_ADMIN_PERMITTED.add("requesterUDF");
		ORG_ADMIN_PERMITTED.add("currencyConfig");		
	}

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
        ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
        String forwardTo = request.getParameter("forwardTo");
        // Used only by the "instancesettings" check below; true in an MDH setup or when more than
        // one portal is accessible.
        boolean is_mdh_setup = MDHSettings.getInstance().isMDHSetup() || MDHSettings.getInstance().getAccessiblePortals().size() > 1;
    	// "softwareMetering" is forwarded before any role or module check.
    	if("softwareMetering".equals(forwardTo)) { 
    		return mapping.findForward(forwardTo); 
    	}
        if("requester".equals(forwardTo)){
            String userViewType = request.getParameter("userViewType");
            // Only the inactive-users view of the requester list is limited to SDAdmin; other
            // requester views continue to the general check below.
            if(userViewType!=null && "inactiveUsers".equals(userViewType)){
                if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
                    return mapping.findForward("AuthError");
                }
            }
        }
        boolean isOrgAdminInESMSetup = MDHSettings.getInstance().isMDHSetup() && ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin");
        // requester and technician need one of three things: SDAdmin, SDSiteAdmin with at least
        // one site listed for the header, or org admin in an MDH setup.
        if (("requester".equals(forwardTo) || "technician".equals(forwardTo) ) && (!request.isUserInRole("SDAdmin") && (!(request.isUserInRole("SDSiteAdmin") && !ServiceDeskUtil.getInstance().getSites((Long) null, "ForHeader").isEmpty()) && !isOrgAdminInESMSetup))) {
            return mapping.findForward("AuthError");
        } else if (("changetype".equals(forwardTo) || "risk".equals(forwardTo) || "reasonforchange".equals(forwardTo) || "changeroles".equals(forwardTo) || "changestage".equals(forwardTo)
                || "stageandstatus".equals(forwardTo) || "changeworkflow".equals(forwardTo) || "changeudf".equals(forwardTo) || "changetemplate".equals(forwardTo) || "changeclosurecode".equals(forwardTo) || "changemanclose".equals(forwardTo) || "changeautoaction".equalsIgnoreCase(forwardTo)) && !ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
            // Only the change-module refusal sets an error message and clears "module" for the
            // error page.
            request.setAttribute("ErrorMsg", bnd.getString("sdp.change.license.error"));
            request.setAttribute("module", "");
            return mapping.findForward("AuthError");
        } else if (("licenseudf".equals(forwardTo) || "agreementudf".equals(forwardTo) || "licenseTypes".equals(forwardTo) || "importswlicenses".equals(forwardTo)) && (!MDHSettings.getInstance().isITHelpdesk() || !ServiceDeskUtil.getInstance().isModuleEnabled("Assets"))) {
            return mapping.findForward("AuthError");
        } else if (("purchaseudf".equals(forwardTo) || "purchaserequestudf".equals(forwardTo) || "prsettings".equals(forwardTo) || "purDefconfig".equals(forwardTo)) && !ServiceDeskUtil.getInstance().isModuleEnabled("Purchase")) {
            return mapping.findForward("AuthError");
        } else if ("contractsUDF".equals(forwardTo) && !ServiceDeskUtil.getInstance().isModuleEnabled("Contracts")) {
            return mapping.findForward("AuthError");
        } else if("translations".equals(forwardTo) && (!MDHSettings.getInstance().isOrganizationAdmin() && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))){
            return mapping.findForward("AuthError");
        } else if("instancesettings".equals(forwardTo) && (!is_mdh_setup || !MDHSettings.getInstance().isPortalOwner())) {
            return mapping.findForward("AuthError");
        } else {
            SetUpWizardForm f = (SetUpWizardForm) form;
            String showWizard = request.getParameter("showWizard");
            // showWizard is taken from the request parameter, then the form, then defaults to
            // "true"; an empty string counts as absent at each step.
            if (showWizard == null || showWizard.equals("")) {
                showWizard = f.getShowWizard();
            }
            if (showWizard == null || showWizard.equals("")) {
                showWizard = "true";
            }
            String previousButton = f.getPreviousButton();
            String nextButton = f.getNextButton();
            String exitButton = f.getExitButton();
            String setUpModule = f.getSetUpModule();
            String isFirstLogin = request.getParameter("isFirstLogin");
            String wizardName = request.getParameter("wizardName");
            List roles = ServiceDeskUtil.getInstance().getRole();
            ArrayList siteAdminPermitted = new ArrayList();
            siteAdminPermitted.add("site");
            siteAdminPermitted.add("department");
            siteAdminPermitted.add("requester");
            siteAdminPermitted.add("technician");
            siteAdminPermitted.add("home");
            siteAdminPermitted.add("exitWizard");
            // moduleVec is the ordered page list of this wizard; previous and next move by
            // position in it.
            Vector moduleVec = AdminUtil.getInstance().getModules(wizardName, siteAdminPermitted);
            // Publishes this request's list to the static field, so a concurrent reader sees
            // whichever request wrote last.
            SetUpWizardAction.siteAdminPermitted = siteAdminPermitted;
            // Session markers are written only for a non-empty list; otherwise values from an
            // earlier request stay in the session.
            if (!moduleVec.isEmpty()) {
                HttpSession session = request.getSession(true);
                session.setAttribute("firstelement", moduleVec.firstElement().toString());
                session.setAttribute("lastelement", moduleVec.lastElement().toString());
            }
            boolean isHelpdeskConfig = roles.contains("HelpdeskConfig");
            if (wizardName != null && wizardName.equals("reqFromCustom")) {
                request.setAttribute("wizardName", "reqFromCustom");
            }
            // The first-login flag outranks every button: exit, previous and next are ignored when
            // it is "true".
            if (isFirstLogin != null && isFirstLogin.equals("true")) {
                request.setAttribute("isFirstLogin", "true");
                f.setSetIsFirstLogin("true");
                try {
                    Criteria c = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "Server_StartUp", QueryConstants.EQUAL);
                    c = c.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "ISFIRSTLOGIN", QueryConstants.EQUAL));
                    // Clears the first-login marker in GlobalConfig so later logins are not
                    // treated as first; a failure is only logged and recorded, and navigation
                    // still continues.
                    DBUtilities.getInstance().updateColumnStatus("GlobalConfig", "PARAMVALUE", "false", c);
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception while trying to update ISFIRSTLOGIN as false.", e);
                    try {
                        ServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", e.getMessage(), "");
                    } catch (Exception se) {
                        logger.log(Level.SEVERE, "Exception while trying to populateErrorLog, for Exception thrown while trying to update ISFIRSTLOGIN as false.", se);
                    }
                }
                // The first login lands on "home", or on "AEGettingStarted" in an asset build.
                if(!ServiceDeskUtil.getInstance().isAssetBuild()) {
                	forwardTo = "home";
                } else {
                	forwardTo = "AEGettingStarted";
                }
            } else if (exitButton != null) {
                forwardTo = "exitWizard";
                showWizard = "false";
                request.setAttribute("isFirstLogin", "false");
                f.setSetIsFirstLogin("true");
                request.setAttribute("wizardName", null);
            } else if (previousButton != null) {
                // With moduleVec [site, department, requester] and setUpModule "department",
                // previous resolves to "site".
                int temp = moduleVec.indexOf(setUpModule);
                forwardTo = (String) moduleVec.get(temp - 1);
            } else if (nextButton != null) {
                // With the same list, next from "department" resolves to "requester".
                int temp = moduleVec.indexOf(setUpModule);
                forwardTo = (String) moduleVec.get(temp + 1);
            }
            // No parameter and no button leaves forwardTo null, which is treated as leaving the
            // wizard.
            if (forwardTo == null) {
                forwardTo = "exitWizard";
            }
            logger.log(Level.INFO, " forwardTo : {0}", forwardTo);
            request.setAttribute("setUpModule", forwardTo);
            request.setAttribute("showWizard", showWizard);
// The site-admin restriction is skipped entirely in an asset build.
if (!ServiceDeskUtil.getInstance().isAssetBuild()) {
            boolean isSDSiteAdmin = roles.contains("SDSiteAdmin");
            if (ServiceDeskUtil.getInstance().isMSPLicense()) {
                // Under an MSP license, an account admin who also holds SDSiteAdmin is not
                // restricted as a site admin.
                isSDSiteAdmin = isSDSiteAdmin & !roles.contains("SDAccountAdmin");
            }
            // A restricted site admin is refused when the target is outside the site-admin list or
            // no site is available for admin settings, unless they hold HelpdeskConfig, are an org
            // admin in an MDH setup, or the target is org-admin permitted. For example, "priority"
            // is refused for a plain site admin even when sites exist.
            if (isSDSiteAdmin && (!siteAdminPermitted.contains(forwardTo) || ServiceDeskUtil.getInstance().getSites((Long) null, "AdminSettings").isEmpty()) && !isHelpdeskConfig && !isOrgAdminInESMSetup && !ORG_ADMIN_PERMITTED.contains(forwardTo)) {
                return mapping.findForward("AuthError");
            }
}            
        // These checks run on the resolved target because previous or next can land on a page that
        // the forwardTo checks above never saw.
        if (forwardTo.equals("servicecatalogudf") && (!ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog"))) {
                return mapping.findForward("AuthError");
            } else if (forwardTo.equals("PerformanceSettings") && (!MDHSettings.getInstance().isDefaultHelpdesk(MDHThreadLocal.getHelpdesk()))) {
                return mapping.findForward("AuthError");
            }
            if ("servicecatalogudf".equals(forwardTo)) {
                request.setAttribute("forwardName", "servicecatalogudf");
            }
            request.setAttribute("forwardTo", forwardTo);
            if (nextButton != null || previousButton != null) {
                // For these three pages, reached by previous or next, the target is also passed as
                // a forwardTo query parameter. For example, "priority" gets the mapped path with
                // "&forwardTo=priority" appended.
                if ("changetype".equalsIgnoreCase(forwardTo) || "leaveType".equalsIgnoreCase(forwardTo) || "priority".equalsIgnoreCase(forwardTo)) {
                    ActionForward actionForward = mapping.findForward(forwardTo);
                    String path = actionForward.getPath();
                    path += "&forwardTo=" + forwardTo;
                    return new ActionForward(path);
                } else {
                    return mapping.findForward(forwardTo);
                }

            } else {
                return mapping.findForward(forwardTo);
            }
        }
    }
}
