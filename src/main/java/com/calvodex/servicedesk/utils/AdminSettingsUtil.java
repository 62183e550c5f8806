/*
 * Builds the list of administration settings the current user may open, returned as a JSON object.
 * getAdminHomePageDetails reads the user's roles from the request and from ServiceDeskUtil, along
 * with deployment flags: MDH setup, asset build, remote asset mode, rebranding and enabled
 * modules. It then appends one entry per permitted setting to a single JSONArray, passing each
 * through constructConfig. getInstance looks up a shared instance in ServiceDeskUtil's registry
 * before falling back to this class, so a registered subclass that overrides constructConfig
 * decides what each entry looks like. A user who passes none of the entry role checks gets an
 * error message instead of a list.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.utils.CustomWidgetUtil;
import com.calvodex.servicedesk.loadbalancer.AELoadbalancerUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import java.util.HashSet;
import java.util.List;
import java.util.function.Predicate;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdminSettingsUtil {
    /**
     * Cached shared instance, filled lazily by getInstance. It may hold a registered subclass
     * rather than a plain AdminSettingsUtil.
     */
    private static AdminSettingsUtil adminSettingsUtil;

    /**
     * Returns the shared instance, resolving it only while the cache is empty. It first asks
     * ServiceDeskUtil's registry for the object stored under "ADMIN_SETTINGS_UTIL". Only when that
     * lookup yields null does it create a plain AdminSettingsUtil. A registered object that is not
     * an AdminSettingsUtil makes the cast throw ClassCastException.
     */
    public static AdminSettingsUtil getInstance() throws Exception {
        if (adminSettingsUtil == null) {
            // The returned ServiceDeskUtil instance is discarded; only the call is made before the
            // static registry lookup below.
            ServiceDeskUtil.getInstance();
            adminSettingsUtil = (AdminSettingsUtil) ServiceDeskUtil.getUtilClassInstance("ADMIN_SETTINGS_UTIL",null);
        }
        // This is a separate check, so a null from the registry still leaves a usable base
        // instance in the cache.
        if (adminSettingsUtil == null) {
            adminSettingsUtil = new AdminSettingsUtil();
        }
        return adminSettingsUtil;
    }

    /**
     * Hook that turns a setting's label, target URL and id into the value stored in the list. This
     * base version ignores the label and URL and returns the id unchanged, so the result is a
     * plain array of id strings. Callers still evaluate the localized label and build the URL
     * string for each entry before this runs. Because the method is protected and not final, a
     * subclass can return a richer value built from all three arguments.
     */
    protected String constructConfig(String configName,String configUrl,String id) throws Exception {
        return id;
    }

	/**
	 * Returns {"admin_settings": [...]} for users who pass the entry check below, and {"Error":
	 * message} for everyone else. Every entry is gated by its own mix of role flags, deployment
	 * flags and module checks. Entries appear in insertion order, and some ids are added from two
	 * branches whose conditions exclude each other. Any exception from the helpers, including the
	 * reflective bridge loading, propagates to the caller.
	 */
	public JSONObject getAdminHomePageDetails(HttpServletRequest request) throws Exception {

		JSONObject adminSettingsJson = new JSONObject();
		// Bundle tied to the request, used to localize every label and the error message. The
		// error message is returned when access is denied.
		SDResourceBundle bnd = new SDResourceBundle(request);

		// Some roles come from ServiceDeskUtil.isUserContainsRole and others from
		// request.isUserInRole. Keep the same source when adding a check for an existing role.
		boolean isSDAdmin 						= ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
		boolean isITHelpDesk 					= MDHSettings.getInstance().isITHelpdesk();
		boolean isMDHSetup 						= MDHSettings.getInstance().isMDHSetup();
		boolean isOrgAdmin 						= MDHSettings.getInstance().isOrganizationAdmin();
		// Broader than isMDHSetup. It is true on an MDH setup, and also when the user can reach
		// more than one portal. For example, with no MDH setup but two accessible portals,
		// is_mdh_setup is true while isMDHSetup stays false. Most MDH branches below use
		// is_mdh_setup, but the translations label uses isMDHSetup.
		boolean is_mdh_setup 					= MDHSettings.getInstance().isMDHSetup() || MDHSettings.getInstance().getAccessiblePortals().size()>1;
		boolean isSDSiteAdmin 					= request.isUserInRole("SDSiteAdmin");
		boolean isHelpdeskConfig 				= request.isUserInRole("HelpdeskConfig");
		boolean isCSIConfig 					= request.isUserInRole("CSIConfig");
		boolean isStatusConfig 					= request.isUserInRole("StatusConfig");
		boolean isLevelConfig 					= request.isUserInRole("LevelConfig");
		boolean isModeConfig 					= request.isUserInRole("ModeConfig");
		boolean isImpactConfig 					= request.isUserInRole("ImpactConfig");
		boolean isUrgencyConfig 				= request.isUserInRole("UrgencyConfig");
		boolean isPriorityConfig 				= request.isUserInRole("PriorityConfig");
		boolean isPriorityMatrixConfig 			= request.isUserInRole("PriorityMatrixConfig");
		boolean isCommonRequestConfig 			= request.isUserInRole("CommonRequestConfig");
		boolean isWorkLogConfig 				= request.isUserInRole("WorkLogConfig");
		boolean isIncidentRequestConfig 		= request.isUserInRole("IncidentRequestConfig");
		boolean isConfigureSpace 				= request.isUserInRole("ConfigureSpace");
		boolean isConfigureCMDB 				= request.isUserInRole("ConfigureCMDB");
		boolean isSpaceAdmin 					= request.isUserInRole("SDSpaceAdmin");
		boolean isTaskConfig 					= request.isUserInRole("TaskConfig");
		boolean isIncidentBusinessRuleConfig 	= request.isUserInRole("IncidentBusinessRuleConfig");
		boolean isSLAConfig 					= request.isUserInRole("ServiceLevelAgreementConfig");
		boolean isTechnicianAutoAssignConfig 	= request.isUserInRole("TechnicianAutoAssignConfig");
		boolean isDataArchiveConfig 			= request.isUserInRole("DataArchiveConfig");
		boolean isServiceRequestConfig 			= request.isUserInRole("ServiceRequestConfig");
		boolean isDRECConfiguration 			= request.isUserInRole("RLCConfig");
		boolean isAssetBuild 					= ServiceDeskUtil.getInstance().isAssetBuild();
		boolean isCustomModuleEnabled 			= CustomModuleUtil.isCustomModuleEnabled();
		boolean isReportConfigAdmin				= ServiceDeskUtil.getInstance().isUserContainsRole("ReportConfigAdmin");
	
		// Entry check for the whole list. A site admin qualifies only if getSites(null,
		// "ForHeader") returns at least one site. Everything down to the final put of
		// admin_settings is nested inside this block, so every later condition also assumes the
		// check passed.
		if (isSDAdmin || (isSDSiteAdmin && !(ServiceDeskUtil.getInstance().getSites(null, "ForHeader").isEmpty())) || isHelpdeskConfig || isConfigureSpace || isReportConfigAdmin || isConfigureCMDB) {      
	
			// Raw set of settings granted to site admins. The contains(2), contains(3) and
			// contains(4) checks below test it for boxed Integer values.
			HashSet permittedConfigs = ServiceDeskUtil.getInstance().getSiteAdminPermittedSettings();
			JSONArray admin_setting = new JSONArray();
			JSONArray configList = new JSONArray();
	
			// MDH-only organization and mail entries. The block needs an MDH setup (or several
			// portals), a full or site admin, and a non-asset build. The non-MDH versions of the
			// same ids come from the !is_mdh_setup blocks further down, so the mail ids, sites,
			// sms_configurations and leavetypes are never added twice.
			if (is_mdh_setup && (isSDAdmin || (isSDSiteAdmin && !(ServiceDeskUtil.getInstance().getSites(null, "ForHeader").isEmpty()))) && !isAssetBuild) {
	
					// Instance settings are offered only to the portal owner, on top of the admin
					// condition of the enclosing block.
					if (is_mdh_setup && MDHSettings.getInstance().isPortalOwner()) {
						configList.put(constructConfig( bnd.getString("sdp.admin.leftpanel.helpdesk.instancesettings"), "/SetUpWizard.do?forwardTo=instancesettings", "instancesettings"));
					}
					if (isSDAdmin && !is_mdh_setup)	{
						configList.put(constructConfig( bnd.getString("sdp.gettingstarted.subhead2.organization.regions"), "/app#/admin/modules/regions", "regions"));
					}
					if (isSDAdmin || (isSDSiteAdmin && !(ServiceDeskUtil.getInstance().getSites(null, "ForHeader").isEmpty()))) { 
						configList.put(constructConfig( bnd.getString("sdp.gettingstarted.subhead2.organization.sites"), "/SetUpWizard.do?forwardTo=site", "sites"));
					} 
					if (isSDAdmin) {
						configList.put(constructConfig( bnd.getString("sdp.admin.leftpanel.helpdesk.operatinghours"), "/app#/admin/modules/operational-hours", "operational-hours"));
						if(!ServiceDeskUtil.isMSPOrSCP()){
							configList.put(constructConfig( bnd.getString("special.operationalhours"), "/app#/admin/modules/special-operational-hours", "special-operational-hours"));
						}
					}
					// A site admin sees holidays only when permitted setting 2 is in the
					// site-admin set; a full admin always does.
					if (isSDAdmin || (isSDSiteAdmin && permittedConfigs.contains(2))) {
						configList.put(constructConfig( bnd.getString("sdp.admin.leftpanel.helpdesk.holidays"), "/SetUpWizard.do?forwardTo=holidays", "holidays"));
					}
					if (isSDAdmin && is_mdh_setup) {
						configList.put(constructConfig( bnd.getString("sdp.admin.leftpanel.helpdesk.leavetype"), "/SetUpWizard.do?forwardTo=leaveType", "leavetypes"));
					}
					// A department's additional fields are limited to full admins, even when a
					// site admin can open the department list.
					if (isSDAdmin || (isSDSiteAdmin && !(ServiceDeskUtil.getInstance().getSites(null, "ForHeader").isEmpty()))) {
						configList.put(constructConfig( bnd.getString("sdp.gettingstarted.subhead2.organization.departments"), "/app#/admin/modules/department", "departments"));
						if (isSDAdmin) {
							configList.put(constructConfig( bnd.getString("department.additional.fields"), "/app#/admin/additional-fields/department", "department"));
						}
					}
					if (isSDAdmin) {
						if (!is_mdh_setup) {
							configList.put(constructConfig( bnd.getString("sdp.admin.leftpanel.helpdesk.orgroles"), "/SetUpWizard.do?forwardTo=orgroles", "organizationalroles"));
						}
						configList.put(constructConfig( bnd.getString("sdp.dc.dcmenus.admin.mail_server_settings"), "/SetUpWizard.do?forwardTo=email", "mailserversettings"));
						configList.put(constructConfig( bnd.getString("sdp.dc.dcmenus.admin.mail_server_settings"), "/EMailDef.do?mailType=outgoing&mode=view", "outgoingmail"));
						configList.put(constructConfig( bnd.getString("sdp.admin.filter.mail"), "/FilterDef.do?mode=edit&filterName=MailFilter", "spamfilter"));
						configList.put(constructConfig( bnd.getString("sdp.admin.email.mailparser.tooltip"), "/EMailDef.do?mailType=mailparser&mode=view", "emailcommand"));
						configList.put(constructConfig( bnd.getString("sdp.admin.email.delimiter.tooltip"), "/EMailDef.do?mailType=delimiter&mode=view", "delimiter"));
						// Outside MDH this is always true; on MDH it needs the IT help desk. With
						// is_mdh_setup true and isITHelpDesk false, SMS configuration is left out.
						// The same pattern gates several integrations further down.
						if (!is_mdh_setup || (is_mdh_setup && isITHelpDesk)) {
							configList.put(constructConfig( bnd.getString("admin.sms_conf"), "/app#/admin/sms_configurations", "sms_configurations"));
						}
					}
					// Windows domain scan appears here only when the Assets module is off. When it
					// is on, the same id is added from the asset section further down.
					if ( isSDAdmin && !ServiceDeskUtil.getInstance().isModuleEnabled("Assets") && isITHelpDesk ) {
						configList.put(constructConfig( bnd.getString("sdp.admin.leftpanel.assetmgmt.windowsscan"), "/SetUpWizard.do?forwardTo=domain", "windowsdomainscan"));
					}
			}
	
			// Custom global functions and the DRE connection entry need the non-remote asset mode,
			// plus either a full admin or a helpdesk configurator on a non-asset build. The
			// connection entry passes a fixed string as its label rather than a bundle lookup.
			if (!AssetUtil.isRemote && ((!isAssetBuild && isHelpdeskConfig) || isSDAdmin)) {
				configList.put(constructConfig( bnd.getString("dre.global.functions"), "/app#/admin/custom-functions/gff/global-functions", "gff"));
				configList.put(constructConfig( "dreconnections", "/app#/admin/dreconnections", "dreconnections"));
			}
			
			// Non-MDH counterpart of the mail settings added in the MDH block above. Only one of
			// the two blocks can run for a request.
			if (!is_mdh_setup && isSDAdmin) {
				if (!AssetUtil.getIsRemote()){
					configList.put(constructConfig( bnd.getString("sdp.admin.leftpanel.helpdesk.organization"), "/SetUpWizard.do?forwardTo=orgdetails", "organizationdetails"));
				}
				configList.put(constructConfig( bnd.getString("sdp.dc.dcmenus.admin.mail_server_settings"), "/SetUpWizard.do?forwardTo=email", "mailserversettings"));
				configList.put(constructConfig( bnd.getString("sdp.dc.dcmenus.admin.mail_server_settings"), "/EMailDef.do?mailType=outgoing&mode=view", "outgoingmail"));
				configList.put(constructConfig( bnd.getString("sdp.admin.filter.mail"), "/FilterDef.do?mode=edit&filterName=MailFilter", "spamfilter"));
				configList.put(constructConfig( bnd.getString("sdp.admin.email.mailparser.tooltip"), "/EMailDef.do?mailType=mailparser&mode=view", "emailcommand"));
				configList.put(constructConfig( bnd.getString("sdp.admin.email.delimiter.tooltip"), "/EMailDef.do?mailType=delimiter&mode=view", "delimiter"));
				if(!isAssetBuild){
				    configList.put(constructConfig( bnd.getString("admin.sms_conf"), "/app#/admin/sms_configurations", "sms_configurations"));
				}
			}
	
			// Non-MDH organization entries. Regions, sites and departments are also skipped in
			// remote asset mode, and operating hours and holidays are skipped on asset builds.
			if (!is_mdh_setup) {
				if (isSDAdmin && !AssetUtil.getIsRemote()) {
					configList.put(constructConfig( bnd.getString("sdp.gettingstarted.subhead2.organization.regions"), "/app#/admin/modules/regions", "regions"));
				}
				if ((isSDAdmin || (isSDSiteAdmin && !(ServiceDeskUtil.getInstance().getSites(null, "ForHeader").isEmpty()))) && !AssetUtil.getIsRemote()) {
					configList.put(constructConfig( bnd.getString("sdp.gettingstarted.subhead2.organization.sites"), "/SetUpWizard.do?forwardTo=site", "sites"));
				}
				if( !isAssetBuild ){
				    if (isSDAdmin) {
					configList.put(constructConfig( bnd.getString("sdp.admin.leftpanel.helpdesk.operatinghours"), "/app#/admin/modules/operational-hours", "operational-hours"));
					if(!ServiceDeskUtil.isMSPOrSCP()){
						configList.put(constructConfig( bnd.getString("special.operationalhours"), "/app#/admin/modules/special-operational-hours", "special-operational-hours"));
					}
				    }
				    if (isSDAdmin || (isSDSiteAdmin && permittedConfigs.contains(2))) {
					configList.put(constructConfig( bnd.getString("sdp.admin.leftpanel.helpdesk.holidays"), "/SetUpWizard.do?forwardTo=holidays", "holidays"));
				    }
				}
				// A site admin reaches departments either through permitted setting 3 or on any
				// asset build. The build check goes through ServiceDeskUtil again here rather than
				// through the isAssetBuild flag.
				if ((isSDAdmin || (isSDSiteAdmin && (permittedConfigs.contains(3) || ServiceDeskUtil.getInstance().isAssetBuild()))) && !AssetUtil.getIsRemote()) {
					configList.put(constructConfig( bnd.getString("sdp.gettingstarted.subhead2.organization.departments"), "/app#/admin/modules/department", "departments"));
					if (isSDAdmin) {
						configList.put(constructConfig( bnd.getString("department.additional.fields"), "/app#/admin/additional-fields/department", "department"));
					}
				}
				if (isSDAdmin && !isAssetBuild) {
					configList.put(constructConfig( bnd.getString("sdp.admin.leftpanel.helpdesk.orgroles"), "/SetUpWizard.do?forwardTo=orgroles", "organizationalroles"));
				}
				// Notification rules use the asset-build URL here. The non-asset-build version of
				// the same id is added in the helpdesk block below, so only one of them appears.
				if ( isSDAdmin  ||  isHelpdeskConfig  ||  isReportConfigAdmin ) {
					if( isAssetBuild ){
					    configList.put(constructConfig( bnd.getString("sdp.contract.printView.notifyRules"), "/SetUpWizard.do?forwardTo=notification", "notificationrules"));
					}
					if (!ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
					    configList.put(constructConfig( bnd.getString("sdp.admin.leftpanel.assetmgmt.windowsscan"), "/SetUpWizard.do?forwardTo=domain", "windowsdomainscan"));
					}
				}
			}
	
			// IS_TIMESHEET_ENABLED is a static flag on ServiceDeskUtil, read directly without a
			// per-user check.
			if ( isSDAdmin && ServiceDeskUtil.IS_TIMESHEET_ENABLED ) {
				configList.put(constructConfig( bnd.getString("sdp.admin.timesheet.settings"), "/SetUpWizard.do?forwardTo=TimesheetConfig", "timesheet"));
			}
	
			if ( isSDAdmin ) {
				if( !(AssetUtil.getIsRemote()) ){
				    configList.put(constructConfig( bnd.getString("sdp.admin.leftpanel.users.role"), "/SetUpWizard.do?forwardTo=role", "roles"));
				    configList.put(constructConfig( bnd.getString("sdp.admin.additionalfields.user.leftnavtext"), "/SetUpWizard.do?forwardTo=requesterUDF", "user"));
				    configList.put(constructConfig( bnd.getString("sdp.admin.additionalfields.user.leftnavtext"), "/SetUpWizard.do?forwardTo=requesterUDF", "technician"));
				}
				// One custom-function entry per module with the custom_function feature. The id is
				// the module name plus "cf": a module named foo yields id foocf and URL
				// /app#/admin/custom-functions/foocf/custom-actions. The module list is fetched
				// twice, once for the emptiness check and once for the loop.
				if ( CustomModuleUtil.isCustomModuleEnabled() && !SDModuleUtil.getFeatureEnabledModules("custom_function").isEmpty() )	{
					List<SDModule> moduleList = SDModuleUtil.getFeatureEnabledModules("custom_function");
					for (SDModule md : moduleList) {
					configList.put(constructConfig( bnd.getString("custom.customModule"), "/app#/admin/custom-functions/"+md.getName()+"cf/custom-actions", md.getName()+"cf"));
					}
				}
			}
	
			// Requester and technician lists follow the same full-admin-or-site-admin-with-sites
			// rule as the entry check.
			if ( isSDAdmin || (isSDSiteAdmin && !(ServiceDeskUtil.getInstance().getSites(null, "ForHeader").isEmpty())) ) {
				configList.put(constructConfig( bnd.getString("sdp.admin.leftpanel.users.requester"), "/SetUpWizard.do?forwardTo=requester", "requesters"));
				configList.put(constructConfig( bnd.getString("sdp.admin.leftpanel.users.technician"), "/SetUpWizard.do?forwardTo=technician", "technicians"));
			}
	
			// Support groups and group roles are opened to site admins through permitted setting
			// 4, but never on asset builds. The additional fields for support groups stay limited
			// to full admins.
			if ( (isSDAdmin || (isSDSiteAdmin && permittedConfigs.contains(4))) && !isAssetBuild ) {
				configList.put(constructConfig( bnd.getString("sdp.admin.leftpanel.helpdesk.queues"), "/app#/admin/modules/support_groups", "support_groups"));
				configList.put(constructConfig( bnd.getString("grouprole.pl"), "/app#/admin/modules/group-roles", "group-roles"));
				if ( isSDAdmin ) {
					configList.put(constructConfig( bnd.getString("admin.group.udf"), "/app#/admin/additional-fields/support_group", "support_group"));
				}
			}
	
			if ( isSDAdmin ) {
				if(!isAssetBuild){
				    configList.put(constructConfig( bnd.getString("sdp.admin.group.user"), "/app#/admin/modules/usergroups", "usergroups"));
				}
				// Directory import and single sign-on entries are offered only outside IT360 and
				// outside MDH. Both checks must hold.
				if( !ServiceDeskUtil.isIT360 && !is_mdh_setup ) {
					configList.put(constructConfig( bnd.getString("sdp.admin.leftpanel.users.activedirectory"), "/SetUpWizard.do?forwardTo=activeDirectory", "activedirectory"));
					configList.put(constructConfig( bnd.getString("sdp.admin.leftpanel.users.LDAP"), "/SetUpWizard.do?forwardTo=LDAP", "ldap"));
					configList.put(constructConfig( bnd.getString("azure.ad.import"), "/app#/admin/azuread", "azuread"));
					configList.put(constructConfig( bnd.getString("auth.oauth.providers"), "/app#/admin/oauth-providers", "oauth-providers"));
					configList.put(constructConfig( bnd.getString("sso.title"), "/SetUpWizard.do?forwardTo=sso", "sso"));
				}
				if (!is_mdh_setup && !isAssetBuild) {
					configList.put(constructConfig( bnd.getString("sdp.admin.leftpanel.helpdesk.leavetype"), "/SetUpWizard.do?forwardTo=leaveType", "leavetypes"));
				}
			}
	
			// Technician auto-assign depends only on its own role and the build type, not on the
			// admin flags. It is still inside the entry check.
			if(!isAssetBuild && isTechnicianAutoAssignConfig) {
				configList.put(constructConfig( bnd.getString("sdp.admin.techautoassign"), "/app#/admin/technicianautoassign", "technicianautoassign"));
			}
	
			// Helpdesk configuration block. Its closing brace comes after the business-rule and
			// SLA entries, so those are also limited to non-asset builds. Inside it, each group of
			// entries needs its own configuration role on top of this check.
			if ( !isAssetBuild && ( isSDAdmin || isHelpdeskConfig || isReportConfigAdmin) ) {
	
	
				if ( isCSIConfig ) {
					configList.put(constructConfig( bnd.getString("sdp.reportcols.mod1.categoryname"), "/app#/admin/modules/category", "category"));
				}
	
				if ( isStatusConfig ) {
					configList.put(constructConfig( bnd.getString("sdp.itil.common.service.item.status"), "/app#/admin/modules/status", "status"));
				}
				// Localizations need localization support from ResourcesUtil, and a full admin or
				// helpdesk configurator. On MSP or SCP deployments they also need the
				// IS_LOCALIZATION_ENABLED feature flag.
				if ( (!ServiceDeskUtil.isMSPOrSCP() || FeatureConfigurator.IS_LOCALIZATION_ENABLED) && ResourcesUtil.getInstance().isLocalizationSupported() && (isSDAdmin || isHelpdeskConfig) ) {
					configList.put(constructConfig( "localizations", "/app#/admin/localizations", "localizations"));
				}
	
				if ( isLevelConfig ) {
					configList.put(constructConfig( bnd.getString("sdp.reportcols.mod1.levelname"), "/app#/admin/modules/level", "level"));
				}
	
				if ( isModeConfig ) {
					configList.put(constructConfig( bnd.getString("sdp.requests.common.mode"), "/app#/admin/modules/mode", "mode"));
				}
	
				if ( isImpactConfig ) {
					configList.put(constructConfig( bnd.getString("sdp.problem.impact"), "/app#/admin/modules/impact", "impact"));
				}
	
				if ( isUrgencyConfig ) {
					configList.put(constructConfig( bnd.getString("sdp.admin.leftpanel.helpdesk.urgency"), "/app#/admin/modules/urgency", "urgency"));
				}
	
				if ( isPriorityConfig ) {
					configList.put(constructConfig( bnd.getString("sdp.itil.common.priority"), "/app#/admin/modules/priority", "priority"));
				}
	
				if ( isPriorityMatrixConfig ) {
					configList.put(constructConfig( bnd.getString("sdp.admin.prioritymatrix.prioritymatrix"), "/app#/admin/modules/prioritymatrix", "prioritymatrix"));
				}
	
				if ( isCommonRequestConfig ) {
					configList.put(constructConfig( bnd.getString("sdp.requests.common.requesttype"), "/app#/admin/modules/requesttype", "requesttype"));
				}
	
				if ( isWorkLogConfig ) {
					configList.put(constructConfig( bnd.getString("sdp.requests.common.worklogtype"), "/app#/admin/modules/worklogtypes","worklogtypes"));
					// Worklog templates follow the worklog role, except that MSP or SCP
					// deployments also need IS_WORKLOG_TEMPLATES_ENABLED.
					if (!ServiceDeskUtil.isMSPOrSCP() || FeatureConfigurator.IS_WORKLOG_TEMPLATES_ENABLED) {
						configList.put(constructConfig( bnd.getString("worklog.templates"), "/app#/admin/modules/worklog-templates","worklog-templates"));
					}
				}
	
				if ( isTaskConfig ) {
					configList.put(constructConfig( bnd.getString("sdp.admin.leftpanel.task.tasktypes"), "/app#/admin/modules/tasktypes", "tasktypes"));
					configList.put(constructConfig( bnd.getString("sdp.admin.tasktemplate"), "/app#/admin/task-templates", "task-templates"));
					configList.put(constructConfig( bnd.getString("sdp.admin.taskclosingrules"), "/app#/admin/modules/taskclosingrules","taskclosingrules"));
					configList.put(constructConfig( bnd.getString("sdp.admin.task.customtrigger"), "/SetUpWizard.do?forwardTo=taskautoaction", "taskcustomtriggers"));
					configList.put(constructConfig( bnd.getString("admin.taskconf.udf"), "/app#/admin/additional-fields/task", "task"));
					configList.put(constructConfig( bnd.getString("dre.task.title"), "/app#/admin/custom-functions/tcf/custom-actions", "tcf"));
				}
	
				if ( isWorkLogConfig ) {
					configList.put(constructConfig( bnd.getString("sdp.admin.leftnav.WorkLogAdditionalFields"), "/app#/admin/additional-fields/worklog", "worklog"));
				}
	
				// The enclosing block already requires one of these three roles, so within it
				// notification rules are always added.
				if ( isSDAdmin  ||  isHelpdeskConfig  ||  isReportConfigAdmin) {
					configList.put(constructConfig( bnd.getString("sdp.contract.printView.notifyRules"), "/SetUpWizard.do?forwardTo=notDefconfig", "notificationrules"));
				}
	
				if ( isSDAdmin || isHelpdeskConfig ) {
					configList.put(constructConfig( bnd.getString("sdp.header.checklist"), "/app#/admin/checklists", "checklists"));
					// Layout customization also needs custom modules enabled and a full admin,
					// even for helpdesk configurators.
					if( isCustomModuleEnabled && isSDAdmin ) {
						configList.put(constructConfig( bnd.getString("canvas.layout.custom"), "/app#/admin/layout-customization", "layout-customization"));
					}
					configList.put(constructConfig( bnd.getString("announcement.type"), "/app#/admin/modules/announcement-types", "announcement-types"));
				}
	
				if ( isIncidentRequestConfig ) {
					configList.put(constructConfig( bnd.getString("common.incident.template"), "/app#/admin/incident-templates", "incident-templates"));
					configList.put(constructConfig( bnd.getString("sdp.overview.requestMgmt.fieldAndFormRules.title"), "/app#/admin/fafr-incident-templates", "fafr-incident-templates"));
					configList.put(constructConfig( bnd.getString("sdp.admin.leftpanel.helpdesk.requestcustomfields"), "/app#/admin/additional-fields/request", "request"));
				}
	
				if ( isCommonRequestConfig ) {
					configList.put(constructConfig( bnd.getString("sdp.request.closurecode"), "/app#/admin/modules/requestclosurecode", "requestclosurecode"));
					configList.put(constructConfig( bnd.getString("sdp.admin.leftpanel.helpdesk.closerequestrule"), "/SetUpWizard.do?forwardTo=closerequestfilter", "requestclosingrules"));
				}
	
				// The request-closure, template and trigger groups use the same role check but are
				// added as separate groups, so their entries keep this order in the list.
				if ( isCommonRequestConfig ) {
					configList.put(constructConfig( bnd.getString("sdp.admin.resolutiontemplate"), "/app#/admin/modules/resolution-template", "resolution-template"));
					configList.put(constructConfig( bnd.getString("sdp.admin.replytemplate"), "/SetUpWizard.do?forwardTo=ReplyTemplate", "replytemplate"));
				}
	
				if ( isCommonRequestConfig ) {
					configList.put(constructConfig( bnd.getString("sdp.request.externalaction"), "/SetUpWizard.do?forwardTo=externalMenuAction", "requestcustommenu"));
					configList.put(constructConfig( bnd.getString("sdp.request.externalaction.autoaction"), "/app#/admin/modules/customtriggers", "customtriggers"));
					configList.put(constructConfig( bnd.getString("timer.action"), "/app#/admin/modules/request_timer", "request_timer"));
				}
	
				if ( isHelpdeskConfig ) {
					// These ids are added directly, without constructConfig. An override of
					// constructConfig therefore never sees or reshapes them, and they stay plain
					// strings in the array.
					configList.put("notecustomtriggers");
					configList.put("notebusinessrules");
					configList.put("notificationcustomtriggers");
					configList.put("notificationbusinessrules");
					configList.put("approvallevelcustomtriggers");
					configList.put("approvalcustomtriggers");
					// DRE
					configList.put("ntcf");
					configList.put("ncf");
					configList.put("alcf");
					configList.put("acf");
				}
	
				if( isHelpdeskConfig ) {
					configList.put(constructConfig( bnd.getString("dre.request.title"), "/app#/admin/custom-functions/rcf/custom-actions", "rcf"));
				}
	
				if ( isCommonRequestConfig ) {
					configList.put("request_workflow");
				}
				
				// Automation entries for custom modules, limited to full admins. The predicate
				// keeps only web-tab or configuration entities. Each module must be either active
				// and not a draft, or a draft created by the current user. It must also have a
				// module permission, or be a dynamic default entity. For example, a draft created
				// by another user is excluded even if it has a permission.
				if( isSDAdmin) {
					configList.put(constructConfig( bnd.getString("chat.settings"), "/app#/admin/chats/settings", "chats"));

					// The current user's id is read once here and captured by the predicate for
					// the draft-owner comparison.
					Long userId = ServiceDeskUtil.getInstance().getUserId();

					Predicate<SDModule> predicate = m -> (m.getCustomEntityType() == CustomModuleConstants.CustomEntityType.WEB_TAB || m.getCustomEntityType() == CustomModuleConstants.CustomEntityType.CONFIGURATION) &&
							((m.isActive() && !m.isDraft()) || (m.isDraft() && m.getCreatedBy().equals(userId))) &&
							(m.getModulePermission() != null || (m.isDynamicEntity() && m.isDefault()));

					List<SDModule> moduleList = SDModuleUtil.getAllModuleListByPredicate(predicate);

					// For a kept module named foo with automations enabled, the ids
					// foo_business_rules and foo_custom_triggers are added. foo_timer is added
					// when the simple_timers feature is on, and foo_workflow when the flow_builder
					// feature is on. The feature names come from the enum constant names in lower
					// case.
					for (SDModule module : moduleList) {
						if (CustomModuleUtil.isCustomModuleAutomationsEnabled(module.getName())) {
							configList.put(module.getName() + "_business_rules");
							configList.put(module.getName() + "_custom_triggers");
							if (module.isFeatureEnabled(SDFeatureEnum.SIMPLE_TIMERS.name().toLowerCase())) {
								configList.put(module.getName() + "_timer");
							}
							if (module.isFeatureEnabled(SDFeatureEnum.FLOW_BUILDER.name().toLowerCase())) {
								configList.put(module.getName() + "_workflow");
							}
						}
					}
				}

			// Still inside the non-asset-build helpdesk block, so business rules also need
			// !isAssetBuild. They also need the incident business rule role.
			if ( ( isSDAdmin || isHelpdeskConfig ) && isIncidentBusinessRuleConfig ) {
				configList.put(constructConfig( bnd.getString("sdp.admin.rule.addrule.rules"), "/app#/admin/modules/businessrules", "businessrules"));
			}
	
			// The SLA entry is likewise limited to non-asset builds and needs the SLA role.
			if ( ( isSDAdmin || isHelpdeskConfig ) && isSLAConfig ) {
				configList.put(constructConfig( bnd.getString("sdp.admin.leftpanel.helpdesk.sla"), "/SetUpWizard.do?forwardTo=sla", "servicelevelagreements"));
			}
		}
	
	
		// Custom configuration modules come first from getCustomConfigurations(false), then from
		// getDefaultCustomizableConfigurations. Each uses the module name as id and the plural
		// name in the URL. A space admin without any of the entry roles never reaches this point,
		// because of the outer check.
		if(isCustomModuleEnabled && (isSDAdmin || isSDSiteAdmin || isHelpdeskConfig || isSpaceAdmin)) {
	
		    List<SDModule> moduleDetails = SDModuleUtil.getCustomConfigurations(false);
		    for(SDModule module : moduleDetails) {
				configList.put(constructConfig( module.getDisplayValue(), "/app#/admin/modules/"+module.getPluralName(), module.getName()));
		    }
		    moduleDetails = SDModuleUtil.getDefaultCustomizableConfigurations();
		    for(SDModule module : moduleDetails) {
				configList.put(constructConfig( module.getDisplayValue(), "/app#/admin/modules/"+module.getPluralName(), module.getName()));
		    }
		}
	
		// Space templates and facility settings need the ConfigureSpace role and a non-asset
		// build. The helpdesk portal short name must be "facility" (case-insensitive), and the
		// Space module must be enabled.
		if (!isAssetBuild && isConfigureSpace && "facility".equalsIgnoreCase(MDHSettings.getInstance().getPortalShortNameForHelpdesk()) && ServiceDeskUtil.getInstance().isModuleEnabled("Space")) {
	
			configList.put(constructConfig( bnd.getString("campus.templates"), "/app#/admin/space-templates/campus", "campus"));
			configList.put(constructConfig( bnd.getString("structure.templates"), "/app#/admin/space-templates/structure", "structure"));
			configList.put(constructConfig( bnd.getString("floor.templates"), "/app#/admin/space-templates/floor", "floor"));
			configList.put(constructConfig( bnd.getString("room.templates"), "/app#/admin/space-templates/room", "room"));
	
			configList.put(constructConfig( bnd.getString("space.amenities"), "/app#/admin/modules/space-amenities", "space-amenities"));
			configList.put(constructConfig( bnd.getString("space.criticalities"), "/app#/admin/modules/space-criticalities", "space-criticalities"));
			configList.put(constructConfig( bnd.getString("room.layouts"), "/app#/admin/modules/room-layouts", "room-layouts"));
			configList.put(constructConfig( bnd.getString("space.status"), "/app#/admin/modules/space-statuses", "space-statuses"));
			configList.put(constructConfig( bnd.getString("space.units"), "/app#/admin/modules/space-units", "space-units"));
	
			configList.put(constructConfig( bnd.getString("space.additional.fields"), "/app#/admin/additional-fields/space", "space"));
	
			configList.put(constructConfig( bnd.getString("facility.service.templates"), "/app#/admin/space-templates/facility-service-templates", "facility-service-templates"));
	
			configList.put(constructConfig( bnd.getString("facility.service.additional.fields"), "/app#/admin/additional-fields/facility-service", "facility-service"));
		}
	
		if (!isAssetBuild) {
			// The bridge implementation is loaded by class name at runtime. A missing class or a
			// failed instantiation throws out of this method. The instance is scoped to this
			// block; the integration section creates its own.
			final AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
	
			// Problem and change entries need a full admin and at least one of the two modules.
			// Each group then checks its own module.
			if ( isSDAdmin && (ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule") || ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) ) {
	
				if ( ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule") ){
					configList.put(constructConfig( bnd.getString("sdp.admin.problemcustomfields.title"), "/app#/admin/additional-fields/problem", "problemadditionalfields"));
					configList.put(constructConfig( bnd.getString("admin.problemconf.templates"), "/app#/admin/problem-templates", "problem-templates"));
					configList.put(constructConfig( bnd.getString("sdp.admin.leftpanel.helpdesk.probclosefield"), "/SetUpWizard.do?forwardTo=problemmanclose", "problemclosurerules"));
					// These labels join two localized strings with a space, so the label of the
					// problem custom function depends on both bundle keys.
					configList.put(constructConfig( bnd.getString("common.newproblem")+" "+bnd.getString("dre.custom.function"), "/app#/admin/custom-functions/pbcf/custom-actions", "pbcf"));
					configList.put(constructConfig( bnd.getString("common.newproblem")+" "+bnd.getString("sdp.request.externalaction.autoaction"), "/app#/admin/modules/problemcustomtriggers", "problemcustomtriggers"));
				}
	
				if (ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
	
					configList.put(constructConfig( bnd.getString("sdp.admin.leftpanel.helpdesk.changetype"), "/app#/admin/modules/changetypes", "changetypes"));
					configList.put(constructConfig( bnd.getString("sdp.admin.change.risk"), "/app#/admin/modules/risk", "risk"));
					configList.put(constructConfig( bnd.getString("sdp.admin.reasonforchange"), "/app#/admin/modules/reasonforchange", "reasonforchange"));
					configList.put(constructConfig( bnd.getString("sdp.admin.leftpanel.helpdesk.cab"), "/app#/admin/modules/cabs", "cabs"));
					configList.put(constructConfig( bnd.getString("sdp.admin.change.changeroles"), "/app#/admin/modules/changeroles", "changeroles"));
					configList.put(constructConfig( bnd.getString("sdp.admin.change.changestage"), "/app#/admin/modules/change-stages", "change-stages"));
					configList.put(constructConfig( bnd.getString("sdp.admin.changeworkflow"), "/app#/admin/modules/cwf", "cwf"));
					configList.put(constructConfig( bnd.getString("sdp.admin.changecustomfields.title"), "/SetUpWizard.do?forwardTo=changeudf", "changeadditionalfields"));
					configList.put(constructConfig( bnd.getString("sdp.admin.changetemplate"), "/app#/admin/change-templates", "change-templates"));
					configList.put(constructConfig( bnd.getString("sdp.admin.change.changeclosurecode"), "/app#/admin/modules/changeclosurecode", "changeclosurecode"));
					configList.put(constructConfig( bnd.getString("sdp.admin.leftpanel.helpdesk.changeclosefield"), "/app#/admin/modules/change-closurerule", "change-closurerule"));
					configList.put(constructConfig( bnd.getString("sdp.change.sla.admin.lbl"), "/SetUpWizard.do?forwardTo=changeslalistview", "changesla"));
					configList.put(constructConfig( bnd.getString("sdp.admin.change.customtrigger"), "/SetUpWizard.do?forwardTo=changeautoaction", "changecustomtriggers"));
					configList.put(constructConfig( bnd.getString("dre.change.title"), "/app#/admin/custom-functions/ccf/custom-actions", "ccf"));
					configList.put(constructConfig( bnd.getString("admin.change.configuration"), "/SetUpWizard.do?forwardTo=changeconfiguration", "changeconfiguration"));
					configList.put(constructConfig( bnd.getString("admin.releaseconf.downtime_type"), "/app#/admin/modules/change-deploymentimpacts", "change-deploymentimpacts"));
				}
			}
	
			// Release settings are tied to the change module being enabled, not to a separate
			// release module check.
			if ( isSDAdmin && ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule") ) {
				configList.put(constructConfig( bnd.getString("admin.releaseconf.stageandstatus"), "/app#/admin/modules/release-stages", "release-stages"));
				configList.put(constructConfig( bnd.getString("admin.releaseconf.udf"), "/app#/admin/additional-fields/release", "release"));
				configList.put(constructConfig( bnd.getString("admin.releaseconf.roles"), "/app#/admin/modules/release-roles", "release-roles"));
				configList.put(constructConfig( bnd.getString("admin.releaseconf.template"), "/app#/admin/release-templates", "release-templates"));
				configList.put(constructConfig( bnd.getString("admin.releaseconf.workflow"), "/app#/admin/modules/rwf", "rwf"));
				configList.put(constructConfig( bnd.getString("admin.releaseconf.closurecode"), "/app#/admin/modules/release-closurecodes", "release-closurecodes"));
				configList.put(constructConfig( bnd.getString("admin.releaseconf.closurerule"), "/app#/admin/modules/release-closurerule", "release-closurerule"));
				configList.put(constructConfig( bnd.getString("admin.releaseconf.customfunction"), "/app#/admin/custom-functions/relcf/custom-actions", "relcf"));
				configList.put(constructConfig( bnd.getString("admin.releaseconf.customtrigger"), "/app#/admin/modules/releasecustomtriggers", "releasecustomtriggers"));
			}
	
			// Service catalog entries depend on the service request role and the ServiceCatalog
			// module, not on the admin flags.
			if( isServiceRequestConfig && ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog") ) {
	
	
				configList.put(constructConfig( bnd.getString("sdp.itil.common.service.catalog"), "/app#/admin/modules/servicecatalog", "servicecatalog"));
				configList.put(constructConfig( bnd.getString("sdp.overview.serviceCatalog.fieldAndFormRules.title"), "/app#/admin/fafr-service-templates", "fafr-service-templates"));
				configList.put(constructConfig( bnd.getString("sdp.admin.service.resourcequestions"), "/app#/admin/modules/resource-questions", "resource-questions"));
				configList.put(constructConfig( bnd.getString("resource.sections"), "/app#/admin/modules/resource-sections", "resource-sections"));
				configList.put(constructConfig( bnd.getString("sdp.admin.leftpanel.helpdesk.sla"), "/app#/admin/service-SLA/", "service-SLA"));
				configList.put(constructConfig( bnd.getString("sdp.itil.common.service.catalog") + " - "+bnd.getString("sdp.admin.leftpanel.helpdesk.rule"), "/app#/admin/modules/servicecatalogbrules", "servicecatalogbrules"));
			}
	
			if ( isSDAdmin && ServiceDeskUtil.getInstance().isModuleEnabled("Projects") ) {
				configList.put(constructConfig( bnd.getString("sdp.admin.leftpanel.project.projecttypes"), "/app#/admin/modules/projecttypes", "projecttypes"));
				configList.put(constructConfig( bnd.getString("sdp.admin.leftpanel.project.projectroles"), "/app#/admin/modules/projectroles", "projectroles"));
				configList.put(constructConfig( bnd.getString("sdp.admin.leftpanel.project.projectstatus"), "/app#/admin/modules/projectstatus", "projectstatus"));
				configList.put(constructConfig( bnd.getString("admin.leftpanel.project.settings"), "/app#/admin/projectsettings", "projectsettings"));
				configList.put(constructConfig( bnd.getString("sdp.admin.project.customfields.title"), "/app#/admin/additional-fields/project", "project"));
				configList.put(constructConfig( bnd.getString("project.templates"), "/app#/admin/project-templates", "project-templates"));
	
				// Project triggers and custom functions also need the bridge to allow the Projects
				// tab for this user.
				if( sdpBridge.isUserAllowedToViewProjectsTab() ) {
					configList.put(constructConfig( bnd.getString("sdp.admin.leftpanel.project.projectcustomtrigger"), "/SetUpWizard.do?forwardTo=projectautoaction", "projectcustomtriggers"));
					configList.put(constructConfig( bnd.getString("dre.project.title"), "/app#/admin/custom-functions/pcf/custom-actions", "pcf"));
				}
			}
		}
	
		// Asset and purchase settings for full admins. Scan and discovery entries also need the IT
		// help desk. Several entries are withheld under rebranding or remote asset mode.
		if ( isSDAdmin ) {
			if( ServiceDeskUtil.getInstance().isModuleEnabled("Assets") ) {
	
				if( isITHelpDesk ) {
					configList.put(constructConfig( bnd.getString("sdp.admin.leftpanel.assetmgmt.windowsscan.scansetting"), "/SetUpWizard.do?forwardTo=agentsettings", "windowsagentconfiguration"));
					configList.put(constructConfig( bnd.getString("sdp.admin.credentialslibrary.title"), "/SetUpWizard.do?forwardTo=credentials", "credentialslibrary"));
					configList.put(constructConfig( bnd.getString("sdp.admin.leftpanel.assetmgmt.windowsscan"), "/SetUpWizard.do?forwardTo=domain", "windowsdomainscan"));
					configList.put(constructConfig( bnd.getString("sdp.admin.leftpanel.assetmgmt.networkscan"), "/SetUpWizard.do?forwardTo=network", "networkscan"));
					configList.put(constructConfig( bnd.getString("sdp.admin.discovery.schedulescan"), "/SetUpWizard.do?forwardTo=netDefconfig", "auditsettings"));
	
					if(!RebrandUtil.getInstance().isRebrand()) {
						configList.put(constructConfig( bnd.getString("sdp.common.admin.DistributedAssetScan"), "/SetUpWizard.do?forwardTo=ExportImport", "distributedassetscan"));
					}
					configList.put(constructConfig( bnd.getString("ae.admin.discovery.rcsetting"), "/SetUpWizard.do?forwardTo=rcSettings", "remotecontroltools"));
					configList.put(constructConfig( bnd.getString("sdp.admin.discovery.scansettings"), "/SetUpWizard.do?forwardTo=aesettings", "scansettings"));
	
					if(!RebrandUtil.getInstance().isRebrand()) {
						configList.put(constructConfig( bnd.getString("sdp.discovery.sccm.sccmadminoption"), "/SetUpWizard.do?forwardTo=sccmsettings", "sccmsettings"));
						configList.put(constructConfig( bnd.getString("sdp.discovery.swintegration.swadminoption"), "/SetUpWizard.do?forwardTo=solarwindssettings", "solarwindssettings"));
					}
					configList.put(constructConfig( bnd.getString("sdp.admin.snmp.snmpconfiguration"), "/SetUpWizard.do?forwardTo=snmpConfigurations", "snmpConfigurations"));
					if (!AssetUtil.getIsRemote() && !RebrandUtil.getInstance().isRebrand()) {
						configList.put(constructConfig( bnd.getString("ae.admin.o365"), "/app#/admin/modules/office365", "office365"));
					}
					// UEM products are added here only on asset builds. The integration section
					// adds the same id for non-asset builds, so it never appears twice.
					if(isAssetBuild){
					    configList.put(constructConfig( bnd.getString("sdp.uem.products"), "/app#/admin/uemproducts", "uemproducts"));
					}
				}
				
				configList.put(constructConfig( bnd.getString("sdp.admin.product.listview.type"), "/app#/admin/all_product_types", "all_product_types"));
				if( !AssetUtil.getIsRemote() ){
					configList.put(constructConfig( bnd.getString("sdp.header.newproduct"), "/app#/admin/modules/product", "product"));
	
					// CMDB sync rules need the CMDB module and the ConfigureCMDB role, in addition
					// to the surrounding full admin, Assets and non-remote checks.
					if ( ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule") && ServiceDeskUtil.getInstance().isUserContainsRole("ConfigureCMDB") ) {
						configList.put(constructConfig( bnd.getString("ae.cmdb.sync.rules"), "/app#/admin/asset_modules/asset_sync_rules", "asset_sync_rules"));
					}
					configList.put(constructConfig( bnd.getString("sdp.admin.leftpanel.assetmgmt.vendor"), "/app#/admin/modules/vendor", "vendor"));
					configList.put(constructConfig( bnd.getString("sdp.admin.leftpanel.assetmgmt.vendor"), "/app#/admin/additional-fields/vendor_udf", "vendor_udf"));
					configList.put(constructConfig( bnd.getString("sdp.admin.leftpanel.assetmgmt.assetcustomfields"), "/app#/admin/additional-fields/asset", "asset"));
	                                if(isAssetBuild){
	                                    configList.put(constructConfig(bnd.getString("sdp.common.admin.assetmgt.ImportassetFromCSV"), "/servlet/ImportServlet?submitaction=loadImportTab&module=asset_asset", "assetImport"));
	                                }
					configList.put(constructConfig( bnd.getString("sdp.admin.assetmgt.resourcestate"), "/app#/admin/modules/assetstate", "assetstate"));
				}
	
				if( !isAssetBuild && isSDAdmin && "Enterprise".equals(ServiceDeskUtil.getInstance().getLicenseType()) ) {
					configList.put("associations");
				}
	
				// Association types check the isRemote field directly, while the neighbouring
				// blocks call getIsRemote().
				if (isSDAdmin && !AssetUtil.isRemote){
					configList.put("association_types");
				}

				if( !AssetUtil.getIsRemote() ){
	
					if( isITHelpDesk ) {
	
						configList.put(constructConfig( bnd.getString("sdp.inventory.newSW.swType"), "/SetUpWizard.do?forwardTo=softwareTypeView", "softwaretype"));
	
						configList.put(constructConfig( bnd.getString("sdp.inventory.detailWS.SWcategory"), "/SetUpWizard.do?forwardTo=softwareCategoryView", "softwarecategory"));
	
						configList.put(constructConfig( bnd.getString("sdp.admin.adminhome.licenseudf"), "/SetUpWizard.do?forwardTo=licenseudf", "licenseadditionalfields"));
	
						configList.put(constructConfig( bnd.getString("sdp.admin.software.license.types"), "/SetUpWizard.do?forwardTo=licenseTypes", "softwarelicensetypes"));
	
						configList.put(constructConfig( bnd.getString("sdp.admin.software.agreement.additionalfields"), "/SetUpWizard.do?forwardTo=agreementudf", "agreementadditionalfields"));
	
						configList.put(constructConfig( bnd.getString("sdp.admin.software.license.import"), "/SetUpWizard.do?forwardTo=importswlicenses", "importlicensesfromcsv"));

						configList.put(constructConfig( bnd.getString("sdp.inventory.home.softwaremetering"), "/app#/admin/modules/softwaremetering", "softwaremetering"));
					}
					configList.put(constructConfig( bnd.getString("sdp.common.admin.general.PurchaseAdditionalFields"), "/SetUpWizard.do?forwardTo=purchaseudf", "purchaseadditionalfields"));
	
					// Both purchase request entries depend on purchase requests being enabled.
					// Their ids and labels pair differently from their URLs.
					if ( ServiceDeskUtil.getInstance().isPurchaseRequestEnabled() ) {
						configList.put(constructConfig( bnd.getString("sdp.purchase.request.admin.settings"), "/SetUpWizard.do?forwardTo=prsettings", "purchaserequestadditionalfields"));
						configList.put(constructConfig( bnd.getString("sdp.purchase.request.additionalfields"), "/SetUpWizard.do?forwardTo=purchaserequestudf", "purchaserequestdefaultvalues"));
					}
	
					configList.put(constructConfig( bnd.getString("sdp.admin.purchasedefault.header"), "/app#/admin/modules/purchasedefaultvalues", "purchasedefaultvalues"  ));
	
					configList.put(constructConfig( bnd.getString("sdp.admin.addnew.costcenterlabel"), "/app#/admin/modules/costcenter", "costcenter"));
	
					configList.put(constructConfig( bnd.getString("sdp.admin.addnew.glcodelabel"), "/app#/admin/modules/glcode", "glcode"));
	
					// Currency is withheld on MDH setups, where is_mdh_setup is true.
					if (!is_mdh_setup) {
						configList.put(constructConfig( bnd.getString("ae.currency"), "/app#/admin/modules/currency", "currency"));
					}
	
					configList.put(constructConfig( bnd.getString("ae.admin.vendorServices"), "/app#/admin/modules/vendorServices", "vendorServices"));

					configList.put(constructConfig( bnd.getString("ae.admin.contract.contractType"), "/app#/admin/modules/contracttype", "contracttype"));

					configList.put(constructConfig( bnd.getString("sdp.admin.leftnav.ContractAdditionalFields"), "/SetUpWizard.do?forwardTo=contractsUDF", "contractadditionalfields"));
				}
			}
	
			// Survey settings are added for every full admin on non-asset builds, whether or not
			// Assets is enabled.
			if(!isAssetBuild)
			{		
				configList.put(constructConfig( bnd.getString("sdp.admin.leftpanel.survey.configuration"), "/SetUpWizard.do?forwardTo=surveyconfig", "surveysettings"));
				configList.put(constructConfig( bnd.getString("sdp.admin.leftpanel.survey.excluderules"), "/SetUpWizard.do?forwardTo=surveyglobalrules", "surveyglobalrules"));
				configList.put(constructConfig( bnd.getString("sdp.admin.leftpanel.survey.emailsettings"), "/SetUpWizard.do?forwardTo=emailsettings", "emailsettings"));
				configList.put(constructConfig( bnd.getString("sdp.admin.leftpanel.survey.reports"), "/SetUpWizard.do?forwardTo=surveyreports", "surveyreports"));
			}
		}
	
		// CMDB entries need the CMDB module, the ConfigureCMDB role and non-remote asset mode, but
		// no admin flag. Their labels and URLs are empty because the base constructConfig uses
		// only the id.
		if ( !AssetUtil.isRemote && ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule") && ServiceDeskUtil.getInstance().isUserContainsRole("ConfigureCMDB") ) {
			configList.put(constructConfig( "", "", "ci_status"));
			configList.put(constructConfig( "", "", "cmdb"));
			configList.put(constructConfig( "", "", "ci-types"));
			configList.put(constructConfig( "", "", "ae"));
			configList.put(constructConfig( "", "", "sync-rules"));
			configList.put(constructConfig( "", "", "relationship-attributes"));

			// Impact is added here only on asset builds. The helpdesk block adds the same id only
			// on non-asset builds.
			if (isAssetBuild) {
				configList.put(constructConfig(bnd.getString("sdp.problem.impact"), "/app#/admin/modules/impact", "impact"));
			}
		}
		if ( isSDAdmin ) {
			if(!isAssetBuild){
			    configList.put(constructConfig( bnd.getString("sdp.admin.leftpanel.general.settings"), "/SetUpWizard.do?forwardTo=settings", "selfserviceportalsettings"));
			}
			configList.put(constructConfig( bnd.getString("sdp.admin.security.settings.key"), "/SetUpWizard.do?forwardTo=securitysettings", "securitysettings"));
			// SSL import appears only outside MDH, when the global config value for "enabled"
			// under "importssl" is exactly the string "true". A missing value leaves the entry
			// out.
			if (!is_mdh_setup && "true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("enabled", "importssl"))) {
				configList.put(constructConfig( bnd.getString("sslimport.importsslcer"), "/SetUpWizard.do?forwardTo=importssl", "importssl"));
			}
			configList.put(constructConfig( bnd.getString("sdp.admin.css.title"), "/app#/admin/ui-customizations/themes", "themes"));

			if( isAssetBuild && !AssetUtil.getIsRemote()) {
				configList.put(constructConfig( bnd.getString("sdp.admin.zreports.zrconfiguration"), "/SetUpWizard.do?forwardTo=zrconfig", "zohoreportsintegration"));
			}

			configList.put(constructConfig( bnd.getString("ads.login.twofactor.two_factor_authentication_heading"), "/app#/admin/two-factor-auth", "two-factor-auth"));
	
			// Attachment settings, the load balancer page and auto-update are offered only outside
			// MDH. The load balancer entry also needs AELoadbalancerUtil to report the page as
			// visible.
			if (!is_mdh_setup) {
				configList.put(constructConfig( bnd.getString("admin.ssp.attachmentsettings"), "/app#/admin/attachment-settings", "attachment-settings"));
				if(!isAssetBuild && AELoadbalancerUtil.getInstance().isLoadbalancerPageVisible()){
					configList.put(constructConfig( bnd.getString("lb.settings.title"), "/app#/admin/loadbalancer", "loadbalancer"));
				}
				if (!RebrandUtil.getInstance().isRebrand()) {
					// This entry uses a fixed English label instead of a bundle key.
					configList.put(constructConfig("Auto Update", "/app#/admin/auto-update", "auto-update"));
				}
			}

			if (!is_mdh_setup) {
				  configList.put( constructConfig( bnd.getString("sdp.admin.leftpanel.general.backupschedule"), "/SetUpWizard.do?forwardTo=backupschedule", "backupscheduling"));
			}
		}
	
		// Data archiving depends only on the archive role and the build type.
		if(!isAssetBuild && isDataArchiveConfig){
		    configList.put(constructConfig( bnd.getString("sdp.archive.adminSetup.dataArchivingTitle"), "/SetUpWizard.do?forwardTo=archive", "dataarchiving"));
		}
	
		if ( isSDAdmin ) {
			if( !AssetUtil.isRemote ){
			    configList.put(constructConfig( bnd.getString("admin.custom.schedules.function"), "/app#/admin/custom-functions/csf/custom-actions", "csf"));
			    configList.put(constructConfig( bnd.getString("admin.custom.schedules"), "/app#/admin/custom-schedules", "custom-schedules"));
			}
			if(!isAssetBuild){
			    configList.put(constructConfig( bnd.getString("admin.callback.custom.function"), "/app#/admin/custom-functions/cbf/custom-actions", "cbf"));

				// The migration entry needs no rebranding and the global config value "isEnabled"
				// under "OPtoODMigration" set exactly to "true".
				if( !RebrandUtil.getInstance().isRebrand() && "true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("isEnabled", "OPtoODMigration"))) {
					configList.put(constructConfig( bnd.getString("admin.optood"),"/SetUpWizard.do?forwardTo=optood","optood"));
				}
			}   
	
			// The API key entry is offered whenever asset mode is not remote. On non-asset builds
			// it is also withheld under rebranding. For example, a rebranded asset build still
			// gets the entry, but a rebranded non-asset build does not.
			if (!(AssetUtil.getIsRemote())) {
				if( !isAssetBuild ){
					if (!RebrandUtil.getInstance().isRebrand()) {
						configList.put(constructConfig( bnd.getString("sdp.admin.api.key.head"), "/app#/admin/api", "api"));
					}
				} else {
					configList.put(constructConfig( bnd.getString("sdp.admin.api.key.head"), "/app#/admin/api", "api"));
				}
			}
			if(isCustomModuleEnabled){
			    configList.put(constructConfig( bnd.getString("custom.modules"), "/app#/admin/custom-modules", "custom-modules"));
			}
			configList.put(constructConfig( bnd.getString("user.audit.title"), "/app#/admin/modules/userauditlog", "userauditlog"));
		}
	
		if( !is_mdh_setup ) {
			if ( isSDAdmin ) {
				configList.put(constructConfig( bnd.getString("sdp.dc.dcmenus.admin.proxy_settings"), "/SetUpWizard.do?forwardTo=ProxySettings", "proxysettings"));
			}
		}
	
		// Privacy settings use a different id and URL on asset builds ("privacy-settings") than on
		// other builds ("PrivacySettings"). Maintainers must keep both when renaming.
		if ( isSDAdmin || isReportConfigAdmin ) {
	
			if( !isAssetBuild ) {
			    configList.put(constructConfig( bnd.getString("admin.privacysettings"), "/SetUpWizard.do?forwardTo=PrivacySettings", "PrivacySettings"));
			}
	
			if(isAssetBuild && !AssetUtil.getIsRemote()) {
				configList.put(constructConfig( bnd.getString("admin.privacysettings"), "/SetUpWizard.do?forwardTo=privacy-settings", "privacy-settings"));
			}
	
			if( !AssetUtil.getIsRemote() ) {
	
				// Performance settings appear only when the helpdesk bound to the current thread
				// matches the default helpdesk id.
				if( MDHSettings.getInstance().getDefaultHelpdeskId() == MDHThreadLocal.getHelpdesk() ) {
					configList.put(constructConfig( bnd.getString("admin.performancesettings"), "/SetUpWizard.do?forwardTo=PerformanceSettings", "PerformanceSettings"));
				}
	
			}
	
			// Translations and page scripts are withheld from report configuration admins, even
			// when they are also full admins. The translation label key gains a ".mdh" suffix when
			// isMDHSetup is true.
			if ( !isAssetBuild && !isReportConfigAdmin) {
				if (!RebrandUtil.getInstance().isRebrand()) {
					configList.put(constructConfig( bnd.getString("sdp.admin.translation.title"+(MDHSettings.getInstance().isMDHSetup() ? ".mdh" : "")), "/SetUpWizard.do?forwardTo=translations", "translations"));
				}
				configList.put(constructConfig( bnd.getString("admin.pagescripts"), "/app#/admin/pagescripts", "pagescripts"));
			}
			if ( !is_mdh_setup && !isReportConfigAdmin) {
				configList.put(constructConfig( bnd.getString("sdp.admin.leftpanel.fos.configuration"), "/SetUpWizard.do?forwardTo=fosconfiguration", "aesm-fosconfiguration"));
	
				// FOS replication is added only on a JVM whose os.name starts with "Windows", and
				// only with the Fos module enabled.
				if (System.getProperty("os.name").startsWith("Windows") && ServiceDeskUtil.getInstance().isModuleEnabled("Fos")) {
					configList.put(constructConfig( bnd.getString("sdp.admin.leftpanel.fos.replication"), "/SetUpWizard.do?forwardTo=fosreplication", "aesm-fosreplication"));
				}
			}
		}

		// Integration entries for full admins. Everything down to the project webhook is inside
		// the non-asset-build block and uses the bridge created there. The custom widget,
		// integration key and global variables entries come after that block and apply to every
		// build.
		if(isSDAdmin){
                
				if(!isAssetBuild) {
					AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
					if (!RebrandUtil.getInstance().isRebrand()) {
						configList.put(constructConfig( bnd.getString("admin.ziaconfiguration"), "/SetUpWizard.do?forwardTo=ziaconfiguration", "ziaconfigurations"));
						configList.put(constructConfig( bnd.getString("zia.bot.embed"), "/app#/admin/modules/embed-zia-bot", "embed-zia-bot"));
						configList.put(constructConfig( bnd.getString("admin.custom.zia.function"), "/app#/admin/custom-functions/zcf/custom-actions", "zcf"));
						// The chatbot id is added directly, without constructConfig. When the
						// bridge reports the agent feature on, mcp_tools is added the same way.
						configList.put("ziachatbot");

						if(sdpBridge.isZiaAgentEnabled()) {
							configList.put("mcp_tools");
							configList.put( constructConfig( bnd.getString("zia.agents"), "/app#/admin/modules/zia_agent", "zia_agent"));
						}
					}
                	if(!RebrandUtil.getInstance().isRebrand()){
						if(!is_mdh_setup || (is_mdh_setup && isITHelpDesk)){
							configList.put(constructConfig( bnd.getString("common.admp"), "/app#/admin/admanagerplus", "admanagerplus"));
							configList.put(constructConfig( bnd.getString("meintegration.adselfservice.title"), "/app#/admin/adselfserviceplus", "adselfserviceplus"));
						}
						// Reports integration also rechecks the SDAdmin role through
						// ServiceDeskUtil. The data manager must report no rebranding, and the
						// current thread's helpdesk must not be retired or license-expired.
						if(!SDDataManager.getInstance().isRebranded()  && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && !MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(MDHThreadLocal.getHelpdesk()))  {
							configList.put(constructConfig( bnd.getString("sdp.admin.zreports.zrconfiguration"), "/SetUpWizard.do?forwardTo=zrconfig", "zohoreportsintegration"));
						}
                	}
					if(!is_mdh_setup || (is_mdh_setup && isITHelpDesk)){
						configList.put(constructConfig( bnd.getString("sdp.uem.products"), "/app#/admin/uemproducts", "uemproducts"));
						final String licenseType = ServiceDeskUtil.getInstance().getLicenseType();
						// The mobile device manager entry needs a license type of Enterprise or
						// Professional, compared without regard to case.
						if("Enterprise".equalsIgnoreCase(licenseType) || "Professional".equalsIgnoreCase(licenseType)){
							configList.put(constructConfig( bnd.getString("meintegration.mdmp.title"), "/app#/admin/mobiledevicemanagerplus", "mobiledevicemanagerplus"));
						}
                    	if (!RebrandUtil.getInstance().isRebrand()) {
							// OpManager needs either the CMDB or the Assets module. Application
							// manager needs CMDB and, on MSP or SCP, also
							// IS_APM_INTEGRATION_ENABLED.
							if(ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule") || ServiceDeskUtil.getInstance().isModuleEnabled("Assets")){
								configList.put(constructConfig( bnd.getString("meintegration.opmanager.title"), "/app#/admin/opmanager", "opmanager"));
							}
							if(ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule") && (!ServiceDeskUtil.isMSPOrSCP() || FeatureConfigurator.IS_APM_INTEGRATION_ENABLED)){
								configList.put(constructConfig( bnd.getString("meintegration.apm.title"), "/app#/admin/appmanager", "appmanager"));
							}
							configList.put(constructConfig( bnd.getString("pmp.title"), "/app#/admin/passwordmanagerpro", "passwordmanagerpro"));
							configList.put(constructConfig( bnd.getString("pam360.title"), "/app#/admin/pam360", "pam360"));
							configList.put(constructConfig( "Site24x7", "/app#/admin/site24x7", "site24x7"));
                    	}
                	}
					if (!RebrandUtil.getInstance().isRebrand()) {
						// The custom link label is read from global config rather than the bundle.
						// A missing value is passed to constructConfig as is.
						final String creatorLinksName = GlobalConfigUtil.getInstance().getGlobalConfigValue("display_name","CreatorLinks");
						configList.put(constructConfig( creatorLinksName, "/app#/admin/custom-link", "custom-link"));
					}
					if(!is_mdh_setup || (is_mdh_setup && isITHelpDesk)) {
							if (!RebrandUtil.getInstance().isRebrand()) {
								configList.put( constructConfig(bnd.getString("msteams.title"), "/app#/admin/microsoftteams", "microsoftteams"));
								configList.put(constructConfig( bnd.getString("kmp.title"), "/app#/admin/keymanagerplus", "keymanagerplus"));
								configList.put(constructConfig( bnd.getString("meintegration.eventloganalyzer.key"), "/app#/admin/eventloganalyzer", "eventloganalyzer"));
								configList.put(constructConfig( bnd.getString("outlookoffice.title"), "/app#/admin/outlookoffice", "outlookoffice"));
								configList.put(constructConfig( bnd.getString("mscalendar.title"), "/app#/admin/mscalendar", "mscalendar"));
								configList.put(constructConfig( "whatsapp.title", "/app#/admin/whatsapp", "whatsapp"));
								configList.put(constructConfig( "officeaddin", "/app#/admin/officeaddin", "officeaddin"));
								// Widget ids are added directly, without constructConfig, so they
								// stay plain strings whatever constructConfig returns.
								configList.put("msteams.widget");
								configList.put("ai.widget");
								configList.put("jira.widget");
								configList.put("zoom.widget");
								configList.put("zohomeet.widget");
								configList.put("teamviewer.widget");
								configList.put("confluence.widget");
							}

							// Telephony needs a non-MDH setup even though the surrounding block
							// also admits MDH IT help desks.
							if(!is_mdh_setup && ServiceDeskUtil.getInstance().isCTIEnabled()){
								configList.put(constructConfig( bnd.getString("com.me.admin.telephony.title"), "/app#/admin/telephony/", "telephony"));
							}

							if (!RebrandUtil.getInstance().isRebrand()) {
								configList.put(constructConfig( bnd.getString("jira.title"), "/app#/admin/jira/", "jira"));

								if (!ServiceDeskUtil.isMSPOrSCP() || FeatureConfigurator.IS_FLOWAGENT_ENABLED) {
									configList.put(constructConfig( bnd.getString("common.zflowagent"), "/app#/admin/modules/zflowagent", "zflowagent"));
								}
							}
					}

				// The ChatGPT entry is hidden only when Hide_ChatGPT_Integrations under
				// Integrations parses as true. A missing or non-"true" value leaves it shown. The
				// Azure OpenAI entry also needs its feature flag.
				if(!RebrandUtil.getInstance().isRebrand() && !Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("Hide_ChatGPT_Integrations","Integrations"))) {
					configList.put("chatgpt");
					if(FeatureConfigurator.IS_AZURE_OPENAI_INTEG_ENABLED){
						configList.put("azureoai");
					}
				}
			
				if(!RebrandUtil.getInstance().isRebrand() && FeatureConfigurator.IS_SLACK_INTEG_ENABLED) {
						configList.put("slack");
				}
			
					// Webhooks for each module share the same label and differ only by id and URL.
					// Problem, change and release webhooks follow module enablement, task webhooks
					// follow the task role, and project webhooks need the bridge's Projects tab
					// check.
					configList.put(constructConfig( bnd.getString("common.webhooks"), "/app#/admin/modules/webhooks", "webhooks"));
					if( ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule") ) {
						configList.put(constructConfig( bnd.getString("common.webhooks"), "/app#/admin/modules/problem_webhook", "problem_webhook"));
					}
	
					if( ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule") ) {
						configList.put(constructConfig( bnd.getString("common.webhooks"), "/app#/admin/modules/change_webhook", "change_webhook"));
						configList.put(constructConfig( bnd.getString("common.webhooks"), "/app#/admin/modules/release_webhook", "release_webhook"));
					}
					if( isTaskConfig ) {
						configList.put(constructConfig( bnd.getString("common.webhooks"), "/app#/admin/modules/task_webhook", "task_webhook"));
					}
					if( ServiceDeskUtil.getInstance().isModuleEnabled("Projects") && sdpBridge.isUserAllowedToViewProjectsTab() ) {
						configList.put(constructConfig( bnd.getString("common.webhooks"), "/app#/admin/modules/project_webhook", "project_webhook"));
					}
			}
	
			// Custom widgets depend on CustomWidgetUtil, and apply to full admins on every build
			// type.
			if(CustomWidgetUtil.getInstance().isCustomWidgetEnabled()){
				configList.put(constructConfig( bnd.getString("common.custom_widget"), "/app#/admin/modules/custom_widgets", "custom_widget"));
			}
	
			configList.put(constructConfig( bnd.getString("sdp.admin.integration.name.key"), "/SetUpWizard.do?forwardTo=integrationkey", "integrationkey"));
	
			configList.put(constructConfig(bnd.getString("common.admin.globalvariables"), "/app#/admin/modules/globalvariables", "globalvariables"));
		}
	
		// Service categories are reached in one of two ways. On non-asset builds the service
		// request role is enough. On asset builds the user needs non-remote mode, a full admin and
		// the Assets module.
		if (( !isAssetBuild && isServiceRequestConfig ) || (isAssetBuild && !AssetUtil.isRemote && isSDAdmin && ServiceDeskUtil.getInstance().isModuleEnabled("Assets"))) {
			configList.put(constructConfig( bnd.getString("sdp.itil.common.service.categories.it"), "/app#/admin/modules/service-categories", "service-categories"));
		}
	
		// The array is stored only after every branch has run, so a failure partway through
		// returns no partial list.
		adminSettingsJson.put("admin_settings",configList);
	
		}else{
	
			// Users who fail the entry check get only this localized no-privilege message, with no
			// admin_settings key.
			adminSettingsJson.put("Error", bnd.getString("sdp.common.noprivilege"));
	
		}
	
		return adminSettingsJson;
    }
}
