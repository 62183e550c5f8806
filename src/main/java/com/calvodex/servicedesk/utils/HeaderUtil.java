/*
 * Builds the JSON that drives the web client's header for the logged-in user: module tabs,
 * quick-action menus, scan links, search scopes, license reminders, integration menus and many
 * admin banners. getHeaderJSON is the main entry point. It reads the session user id, the build
 * type, the helpdesk context from MDHThreadLocal and the user's roles, then calls the other
 * builders (getQuickActionsMenu, getUserDetails, getScanJson, getJumpToUrl,
 * getCreatorLinkSettings, getUserTemplatesJSON) to fill its sub-objects. Several methods create a
 * bridge implementation by class name only on service desk builds. Most builders catch exceptions
 * and return whatever JSON they had built so far. The state shared between calls is the lazily
 * created singleton and two cache entries, one for creator links and one for expired license
 * details.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.home.util.LicenseReminderUtil;
import com.adventnet.servicedesk.server.utils.SDClientUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.util.ADUtil;
import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.servicedesk.setup.util.LDAPUtil;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ADAuthenticationUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.StabilityGlobalConfigUtil;
import com.adventnet.tools.prevalent.CMDClass;
import com.adventnet.tools.prevalent.DataClass;
import com.adventnet.tools.prevalent.Details;
import com.adventnet.tools.prevalent.InputFileParser;
import com.adventnet.tools.prevalent.User;
import com.adventnet.tools.prevalent.Vendee;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.adsf.authfactor.impl.MFAConfigurationUtil;
import com.calvodex.adsf.utils.SDTFAUtil;
import com.calvodex.au.SDAutoUpgradeUtil;
import com.calvodex.mdh.MDHLicense;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.mdh.MDHUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.AssetBookingUtil;
import com.calvodex.sdpod.v3api.utils.CustomWidgetUtil;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.authentication.saml.util.SDPSamlUtil;
import com.calvodex.servicedesk.common.util.PersonalizationUtil;
import com.calvodex.servicedesk.compliance.pii.PIIUtil;
import com.calvodex.servicedesk.helpdesk.util.UEMMetaDataUtil;
import com.calvodex.servicedesk.lucene.util.LuceneIndexUtil;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;
import com.calvodex.servicedesk.notification.util.TechnicianSpaceUtil;
import com.calvodex.servicedesk.perf.PerformanceUtil;
import com.calvodex.servicedesk.perf.task.DBBannerStatus;
import com.calvodex.servicedesk.setup.util.CSSUtil;
import com.calvodex.servicedesk.ssl.util.ImportSSLUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.calvodex.zrmeinteg.config.ZRConfigurator;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class HeaderUtil {
    /**
     * Used only by the two DC banner checks near the end of the class, at FINE level, to record
     * the personalization JSON they read.
     */
    private static Logger logger = Logger.getLogger(HeaderUtil.class.getName());
    /**
     * Holds the instance that getInstance hands out; once set, it is reused for every later call
     * and never reset.
     */
    private static HeaderUtil headerUtil = null;
    public static final String REQUEST_MODULE = "Requests";
    public static final String PROBLEM_MODULE = "ProblemModule";
    public static final String CHANGE_MODULE = "ChangeModule";
    /**
     * Holds the same value as CHANGE_MODULE, so isModuleEnabled(RELEASE_MODULE) tests the change
     * module. Release entries differ from change entries only in the permission they check.
     */
    public static final String RELEASE_MODULE = "ChangeModule";
    public static final String PROJECT_MODULE = "Projects";
    public static final String SOLUTION_MODULE = "Solutions";
    public static final String ASSET_MODULE = "Assets";
    public static final String PURCHASE_MODULE = "Purchase";
    public static final String PRODUCT_MODULE = "Products";
    public static final String CONTRACT_MODULE = "Contracts";
    public static final String REPORT_MODULE = "Reports";
    public static final String REMOTEDESK_MODULE = "RemoteDesktop";
    public static final String SERVICE_CATALOG_MODULE = "ServiceCatalog";
    public static final String CMDB_MODULE = "CMDBModule";
    public static final String DASHBOARD_MODULE = "Dashboard";
    public static final String SPACE_MODULE="Space";
    public static final String MAINTENANCE_MODULE="Maintenance";
    public HeaderUtil() {
    }

    /**
     * Resolves the shared instance on first use. A class registered with ServiceDeskUtil under
     * HEADER_UTIL takes precedence, so a subclass can replace these builders; when none is
     * registered, a plain HeaderUtil is created. Later calls return the stored instance without
     * consulting the registry again.
     */
    public static HeaderUtil getInstance() throws Exception {
        if (headerUtil == null) {
            // The result is ignored; only the side effect of obtaining ServiceDeskUtil's instance
            // before the registry lookup is used.
            ServiceDeskUtil.getInstance();
            headerUtil = (HeaderUtil) ServiceDeskUtil.getUtilClassInstance("HEADER_UTIL", null);
            if (headerUtil == null) {
                headerUtil = new HeaderUtil();
            }
        }
        return headerUtil;
    }

    /**
     * Decides whether the change-password option is offered. The result starts true and can only
     * be turned off: by the UI property, by a SAML or OAuth flag in the session, or, when
     * directory authentication is enabled, by the session attribute showChangePassword. Any
     * exception is printed and the value reached so far is returned, so a failure before a hiding
     * rule applies yields true.
     */
    public Boolean showChangePW(HttpServletRequest request) {
        boolean showChangePW = true;
        String changePwdVisible = null;
        try {
            changePwdVisible = ServiceDeskUtil.getInstance().getUIConfigurationPropertyValue("show.change.pwd");
            //by default show change password option        
            showChangePW = (changePwdVisible == null || "true".equals(changePwdVisible));
            // Example: show.change.pwd set to false makes showChangePW false here and skips the
            // session checks. An unset value or true continues to them.
            if (showChangePW) {
                // Uses getSession(false), so with no existing session this line throws, and the
                // catch below returns true, the value reached at this point. Attributes are
                // compared through String.valueOf, so a missing attribute becomes the text null
                // and does not match true.
                if ("true".equals(String.valueOf(request.getSession(false).getAttribute("saml"))) || "true".equals(String.valueOf(request.getSession(false).getAttribute("oauth")))) {
                    showChangePW = false;
                } else {
                    // On Windows hosts either LDAP or AD authentication hands the decision to the
                    // session attribute; on other hosts only LDAP does. A null attribute counts as
                    // shown, so only an explicit value other than true hides the option.
                    if (System.getProperty("os.name").indexOf("Windows") != -1) {
                        // getSession() creates a session when none exists, unlike the
                        // getSession(false) call above.
                        HttpSession pwSession = request.getSession();
                        if (LDAPUtil.getInstance().isLDAPAuthenticationEnabled() || ADAuthenticationUtil.getInstance().isADAuthenticationEnabled()) {
                            String changePwAttr = (String) pwSession.getAttribute("showChangePassword");
                            showChangePW = (changePwAttr == null || "true".equals(changePwAttr));
                        }
                    } else {
                        if (LDAPUtil.getInstance().isLDAPAuthenticationEnabled()) {
                            HttpSession pwSession = request.getSession();
                            String changePwAttr = (String) pwSession.getAttribute("showChangePassword");
                            showChangePW = (changePwAttr == null || "true".equals(changePwAttr));
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return showChangePW;
    }

    /**
     * Passes the remote-asset flag so ServiceDeskUtil can shape the tab list for remote setups.
     * getHeaderJSON stores the result under modules and appends custom widget tabs to it.
     */
    public JSONArray getModulesJson(HttpServletRequest request) throws Exception {
        return ServiceDeskUtil.getInstance().getModulesJson(request, AssetUtil.getIsRemote());
    }

    /**
     * Lists scan entry points on asset builds only; other builds get an empty array. Each entry
     * carries url, i18n_key and a description already localized with the request's resource
     * bundle. getHeaderJSON treats a non-empty result as scanning being enabled, and a failure
     * part-way returns the entries added before it.
     */
    public JSONArray getScanJson(HttpServletRequest request) {
        JSONArray tabsArray = new JSONArray();
        try {
            SDResourceBundle bnd = new SDResourceBundle(request);
            if (ServiceDeskUtil.getInstance().isAssetBuild()) {
                JSONObject scanLinks = new JSONObject();
                // SDAdmin gets three setup links. Example: an SDAdmin with the Scan Now role on a
                // non-demo, non-remote asset build gets five entries, in the order agent settings,
                // domain, network, device scan, CSV import.
                if (request.isUserInRole("SDAdmin")) {
                    //Agent Settings Scan
                    scanLinks.put("url", "/SetUpWizard.do?forwardTo=agentsettings");
                    scanLinks.put("i18n_key", "sdp.admin.leftpanel.assetmgmt.windowsscan.scansetting");                    
                    scanLinks.put("description", bnd.getString("sdp.asset.scan.desc.agent"));
                    tabsArray.put(scanLinks);
                    //Domain Scan
                    scanLinks = new JSONObject();
                    scanLinks.put("url", "/SetUpWizard.do?forwardTo=domain");
                    scanLinks.put("i18n_key", "common.windowscan");                    
                    scanLinks.put("description", bnd.getString("sdp.asset.scan.desc.domainscan"));
                    tabsArray.put(scanLinks);
                    //Network Scan
                    scanLinks = new JSONObject();
                    scanLinks.put("url", "/SetUpWizard.do?forwardTo=network");
                    scanLinks.put("i18n_key", "common.networkscan");
                    scanLinks.put("description", bnd.getString("sdp.asset.scan.desc.networkscan"));
                    tabsArray.put(scanLinks);
                }
                 // The device scan entry depends on the Scan Now role rather than SDAdmin and is
                 // never offered on demo builds.
                 if (request.isUserInRole("Scan Now")  && !SDDataManager.getInstance().isDemoBuild()) {
                    //Device Scan
                    scanLinks = new JSONObject();
	            scanLinks.put("url", "/NodeDiscovery.do?action=scanForm");	
                    scanLinks.put("i18n_key", "sdp.admin.leftpanel.assetmgmt.devicescan");
                    scanLinks.put("description", bnd.getString("sdp.asset.scan.desc.devicescan"));
                    tabsArray.put(scanLinks);
                }
                // CSV import is withheld on remote asset setups, even for SDAdmin.
                if (request.isUserInRole("SDAdmin") && !AssetUtil.getIsRemote()) {
                    scanLinks = new JSONObject();
                    scanLinks.put("url", "/servlet/ImportServlet?submitaction=loadImportTab&module=asset_asset");
                    scanLinks.put("i18n_key", "sdp.admin.requesterList.importFromCSV");
                    scanLinks.put("description", bnd.getString("sdp.asset.scan.desc.csvimport"));
                    tabsArray.put(scanLinks);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tabsArray;
    }

    /**
     * Builds the quick actions menu as an array of groups, each with id, i18n_key and an items
     * array of links. Every link has url, i18n_key and id; entries whose url is JavaScript also
     * carry type script, so the client runs them instead of navigating. Groups are appended in a
     * fixed order and depend on build type, user type, enabled modules and roles. Roles are
     * checked through three helpers: ServiceDeskUtil role lookups, SDAuthorizationUtil request
     * permissions and the bridge.
     */
    public JSONArray getQuickActionsMenu(HttpServletRequest request) {
        JSONArray  quickActionsMenus         = new JSONArray();
        JSONArray  createNewLinksArr         = new JSONArray();
        try {
            // The bridge is loaded by name only on service desk builds and stays null otherwise.
            // Every call on it in this method sits inside a service desk branch.
            AeSdpBridgeInterface sdpBridge = null;
            if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
                sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
            }

            SDAuthorizationUtil sdpAuthUtil = ServiceDeskUtil.getSDAuthorizationUtil();
            ServiceDeskUtil   sdUtil =  ServiceDeskUtil.getInstance();
           
            // The current user's type, compared case-insensitively with Requester and technician
            // to pick labels and to decide which groups are built.
            String uType = sdUtil.getUserType();
              
            if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
                
                //Checking full access for Request
                if(ServiceDeskUtil.getInstance().isUserContainsRole("CreateRequests")){
                    JSONObject newRequestObject = new JSONObject();
                    // Requesters and technicians reach the same new-request URL; only the label
                    // and id change. Example: a requester with the service catalog enabled gets
                    // common.issue with id issue, and without it common.request with id request. A
                    // technician gets common.newrequest with id incident.
                    if (uType.equalsIgnoreCase("Requester")) {
                        if(sdpBridge.isServiceCatalogModuleEnabled()){
                            newRequestObject.put("url", "/WorkOrder.do?woMode=newWO");            
                            newRequestObject.put("i18n_key", "common.issue");
                            newRequestObject.put("id", "issue");
                        }else{
                            newRequestObject.put("url", "/WorkOrder.do?woMode=newWO");            
                            newRequestObject.put("i18n_key", "common.request");
                            newRequestObject.put("id", "request");
                        }
                    } else {
                        newRequestObject.put("url", "/WorkOrder.do?woMode=newWO");    
                        newRequestObject.put("i18n_key", "common.newrequest");
                        newRequestObject.put("id", "incident");
                    }
                    createNewLinksArr.put(newRequestObject);
                }
                
                  //Checking full access for Problem
                if (sdUtil.isModuleEnabled(PROBLEM_MODULE) && sdpAuthUtil.isUserPermitted(request, "CreateProblems")) {
                    // Reached only when the problem module is enabled and the request carries
                    // CreateProblems. Problems, changes, releases and maintenance are checked
                    // through SDAuthorizationUtil against the request, while requests and
                    // solutions use the ServiceDeskUtil role lookup.
                    JSONObject newProblemObject = new JSONObject();
                    newProblemObject.put("url", "/ui/problems?mode=add");
                    newProblemObject.put("i18n_key", "common.newproblem");
                    newProblemObject.put("id", "problem");
                    createNewLinksArr.put(newProblemObject);
                }
                  
                 //Checking full access for Change
                if (sdUtil.isModuleEnabled(CHANGE_MODULE) && sdpAuthUtil.isUserPermitted(request, "CreateChanges")){
                    JSONObject newChangeObject = new JSONObject();
                    newChangeObject.put("url", "/ui/changes?mode=add");
                    newChangeObject.put("i18n_key", "common.change");
                    newChangeObject.put("id", "change");
                    createNewLinksArr.put(newChangeObject);
                }
                  
                  
                  //Checking full access for Project
                if (sdpBridge.isUserPermittedTo("AddProject")) {
                    // Projects are gated only by the bridge's AddProject permission; no module
                    // check is made here.
                    JSONObject newProjectObject = new JSONObject();
                    newProjectObject.put("url", "/ProjectAction.do?submitaction=NewProject");
                    newProjectObject.put("i18n_key", "common.project");
                    newProjectObject.put("id", "project");
                    createNewLinksArr.put(newProjectObject);
                }
                  
             //Checking full access for Release
                if (sdUtil.isModuleEnabled(RELEASE_MODULE) && sdpAuthUtil.isUserPermitted(request, "CreateReleases")){
                    // Because RELEASE_MODULE equals CHANGE_MODULE, this entry needs the change
                    // module enabled plus the CreateReleases permission.
                    JSONObject newReleaseObject = new JSONObject();
                    newReleaseObject.put("url", "/ui/releases?mode=add"); 
                    newReleaseObject.put("i18n_key", "common.release"); 
                    newReleaseObject.put("id", "release");
                    createNewLinksArr.put(newReleaseObject);
                }
                
                  //Checking full access for solution
                if(ServiceDeskUtil.getInstance().isUserContainsRole("CreateSolutions")){
                    // Solutions, like requests, depend only on a role and not on any module being
                    // enabled.
                    JSONObject newSolutionObject = new JSONObject();
                    newSolutionObject.put("url", "/ui/solutions?mode=add");        
                    newSolutionObject.put("i18n_key", "common.newsolution");
                    newSolutionObject.put("id", "solution");
                    createNewLinksArr.put(newSolutionObject);
                }
                // Maintenance entries use the CreateRequestMaintenances permission through
                // SDAuthorizationUtil, like problems and changes.
                if (sdUtil.isModuleEnabled(MAINTENANCE_MODULE) && sdpAuthUtil.isUserPermitted(request, "CreateRequestMaintenances")) {
                    JSONObject newMaintenanceObject = new JSONObject();
                    newMaintenanceObject.put("url", "/ui/maintenances?mode=add");
                    newMaintenanceObject.put("i18n_key", "common.maintenance");
                    newMaintenanceObject.put("id", "maintenances");
                    createNewLinksArr.put(newMaintenanceObject);
                }
                // Asset booking needs only the Assets module and booking to be enabled; no role is
                // checked for it here.
                if(sdUtil.isModuleEnabled("Assets") && AssetBookingUtil.getInstance().isBookingEnabled()){
                    JSONObject assetBooking = new JSONObject();
                    assetBooking.put("i18n_key","booking.text");
                    assetBooking.put("url","/ui/assets/bookings?mode=add");
                    assetBooking.put("id","assetbooking");
                    createNewLinksArr.put(assetBooking);
                }
              }
               //Checking full access for Asset
                if (sdUtil.isModuleEnabled("Assets") && ServiceDeskUtil.getInstance().isUserContainsRole("CreateInventoryWS")) {
                    // The asset, CMDB and later entries sit outside the service desk branch, so
                    // asset builds get them too. The add-asset link is a script the client
                    // executes.
                    JSONObject newAssetObject = new JSONObject();
                    newAssetObject.put("url", "javascript:$header.addAssetQuickAction();");      
                    newAssetObject.put("type", "script");
                    newAssetObject.put("i18n_key", "common.asset");
                    newAssetObject.put("id", "asset");
                    createNewLinksArr.put(newAssetObject);
              //Checking full access for S/W License  
                if(MDHSettings.getInstance().isDefaultHelpdesk(MDHThreadLocal.getHelpdesk()) && !AssetUtil.getIsRemote()){
                    // Software license entries are added only for the default helpdesk on
                    // non-remote setups, and the license agreement link only on asset builds. Both
                    // stay nested under the CreateInventoryWS role check above.
                    JSONObject newSoftwareLicenseObject = new JSONObject();
                    newSoftwareLicenseObject.put("url", "/SoftwareLicense.do?operation=new");      
                    newSoftwareLicenseObject.put("i18n_key", "common.swlicence");
                    newSoftwareLicenseObject.put("id", "software");
                    createNewLinksArr.put(newSoftwareLicenseObject);
                    if ( ServiceDeskUtil.getInstance().isAssetBuild()) {
                        JSONObject LicenseAgreementObject = new JSONObject();
                        LicenseAgreementObject.put("url", "/LicenseAgreement.do?operation=newagreement");      
                        LicenseAgreementObject.put("i18n_key", "sdp.software.license.agreement.new");
                        LicenseAgreementObject.put("id", "license");
                        createNewLinksArr.put(LicenseAgreementObject);
                        
                    }
                }
              }
              //Checking full access for CMDB
                if (sdUtil.isModuleEnabled(CMDB_MODULE) && ServiceDeskUtil.getInstance().isUserContainsRole("CreateCI")) {
                    // CI creation also opens through a client script, gated by the CMDB module and
                    // the CreateCI role.
                    JSONObject newCIObject = new JSONObject();
                    newCIObject.put("i18n_key", "common.cmdb");
                    newCIObject.put("url", "javascript:$header.addCIQuickAction();");
                    newCIObject.put("id", "cmdb");
                    createNewLinksArr.put(newCIObject);
                }
              //Checking full access for remaining modules
                if (!AssetUtil.getIsRemote()) {                   
                    //Checking full access for Purchase
                    if (sdUtil.isModuleEnabled(PURCHASE_MODULE)) {
                       //Enabling the Purchase Order options
                       if (ServiceDeskUtil.getInstance().isUserContainsRole("CreatePurchaseOrder")) {
                        // Purchase orders and purchase requests are independent of each other
                        // under the purchase module. None of the purchase, contract, user,
                        // product, vendor or SCP entries in this block appear on remote setups.
                        JSONObject newPurchaseObject = new JSONObject();
                        newPurchaseObject.put("i18n_key", "common.newpo");                    	
                        newPurchaseObject.put("url", "/PurchaseOrder.do?module=newPO&sectionLoad=false");
                        newPurchaseObject.put("id", "purorder");
                        createNewLinksArr.put(newPurchaseObject);                    	
                       }

                       //Enabling the Purchase Request options
                       if (ServiceDeskUtil.getInstance().isUserContainsRole("CreatePR") && ServiceDeskUtil.getInstance().isPurchaseRequestEnabled()) {
                        // The purchase request entry additionally requires that purchase requests
                        // are turned on.
                        JSONObject newPurchaseObject = new JSONObject();
                        newPurchaseObject.put("i18n_key", "common.purchase.request");                    	
                        newPurchaseObject.put("url", "/PurchaseRequest.do?task=newPR&sectionLoad=false");
                        newPurchaseObject.put("id", "purreq");
                        createNewLinksArr.put(newPurchaseObject);                   	
                       } 
                    }

                    //Checking full access for Contracts 
                    if (sdUtil.isModuleEnabled(CONTRACT_MODULE) && ServiceDeskUtil.getInstance().isUserContainsRole("CreateContract")) {
                        // Contracts need both the Contracts module and the CreateContract role.
                        JSONObject newContractObject = new JSONObject();
                        newContractObject.put("url", "/ContractDef.do?contractMode=newContract");
                        newContractObject.put("i18n_key", "common.newcontract");
                        newContractObject.put("id", "contract");
                        createNewLinksArr.put(newContractObject);
                    }

                  // Site admins outside an MDH setup get requester and technician entries. Because
                  // of the else-if, they never reach the SDAdmin branch, so a user holding both
                  // roles on a non-MDH setup gets no product or vendor entries here. The requester
                  // label is sdp.header.requester under an MSP license and sdp.header.user
                  // otherwise.
                  if(ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin") && !MDHSettings.getInstance().isMDHSetup()) {
                    JSONObject newRequesterObject = new JSONObject();
                    newRequesterObject.put("url", "/SetUpWizard.do?forwardTo=requester&isUser=true&viewType=add&tab=Admin");        
                    if(ServiceDeskUtil.isMSPLicense()){
                        newRequesterObject.put("i18n_key", "sdp.header.requester");
                    }else{
                        newRequesterObject.put("i18n_key", "sdp.header.user");
                    }
                    newRequesterObject.put("id", "requester");
                    createNewLinksArr.put(newRequesterObject);

                    // The helper builds a new object on every call, so the technician entry is
                    // always added right after the requester entry.
                    JSONObject  newTechnicianObject = getJsonObjectForTechnicianToQuickMenu();
                    if (newTechnicianObject!=null) {
                       createNewLinksArr.put(newTechnicianObject);
                    } 
                  } else if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                    // SDAdmin gets the requester and technician entries only outside MDH setups,
                    // while the product and vendor entries below depend only on the Assets module.
                    if(!MDHSettings.getInstance().isMDHSetup()) {  
                        JSONObject newRequesterObject = new JSONObject();
                        newRequesterObject.put("url", "/SetUpWizard.do?forwardTo=requester&isUser=true&viewType=add&tab=Admin");        
                        // SCP is tested before MSP, so a setup reporting both licenses gets the
                        // contact label.
                        if(ServiceDeskUtil.isSCPLicense()){
                            newRequesterObject.put("i18n_key", "scp.common.contact");
                        }else if(ServiceDeskUtil.isMSPLicense()){
                            newRequesterObject.put("i18n_key", "sdp.header.requester");
                        }else{
                            newRequesterObject.put("i18n_key", "sdp.header.user");
                        }
                        newRequesterObject.put("id", "requester");
                        createNewLinksArr.put(newRequesterObject);
                        JSONObject  newTechnicianObject = getJsonObjectForTechnicianToQuickMenu();
                        if (newTechnicianObject!=null) {
                           createNewLinksArr.put(newTechnicianObject);
                        }                     
                    }
                    //Checking full access for Product for both Asset and Non Asset Builds
                    if (sdUtil.isModuleEnabled("Assets")) {
                        // Product opens the admin product page; vendor runs a client script that
                        // loads the vendor popup in quick-action mode.
                        JSONObject newProductObject = new JSONObject();
                        newProductObject.put("url", "/app#/admin/modules/product");          
                        newProductObject.put("i18n_key", "common.newproduct");
                        newProductObject.put("id", "product");
                        createNewLinksArr.put(newProductObject);

                        JSONObject newVenderObject = new JSONObject();
                        newVenderObject.put("url", "javascript:$header.loadVendorPopup('quickAction');");
                        newVenderObject.put("i18n_key", "common.newvendor");
                        newVenderObject.put("id", "vendor");
                        createNewLinksArr.put(newVenderObject);
                    }
                  }
                  //Checking full access for SCP specific module
                  if(ServiceDeskUtil.isSCPLicense() && ServiceDeskUtil.getInstance().isModuleEnabled("BillingContract") && ServiceDeskUtil.getInstance().isUserContainsRole("AddBillingContract")){
                    // Requires an SCP license, the BillingContract module and the
                    // AddBillingContract role. The id holds two space-separated tokens.
                    JSONObject newProductObject = new JSONObject();
                    newProductObject.put("url", "/AccountContract.do?mode=addNew");
                    newProductObject.put("i18n_key", "scp.common.contract");
                    newProductObject.put("id", "accountcontract mspspr");
                    createNewLinksArr.put(newProductObject);
                   }
                    
                    // Account creation is offered under SCP licenses to holders of CreateAccounts.
                    if(ServiceDeskUtil.isSCPLicense()){
                        if( ServiceDeskUtil.getInstance().isUserContainsRole("CreateAccounts")){
                        JSONObject newAccountObject = new JSONObject();
                        newAccountObject.put("url", "/ui/accounts/add");
                        newAccountObject.put("i18n_key", "sdp.msp.common.account");
                        newAccountObject.put("id", "account");
                        createNewLinksArr.put(newAccountObject);
                       }
                    }
                          
                    //Checking full access for Product for SCP build
                    if(ServiceDeskUtil.isSCPLicense() && sdUtil.isModuleEnabled("Product") && ServiceDeskUtil.getInstance().isUserContainsRole("CreateProducts")){
                    // An SCP SDAdmin with the Assets module may already have received the product
                    // entry above, so two entries with id product and different URLs can appear.
                    JSONObject newProductObject = new JSONObject();
                    newProductObject.put("url", "/ProductDef.do?action=newForm");
                    newProductObject.put("i18n_key", "common.newproduct");
                    newProductObject.put("id", "product");
                    createNewLinksArr.put(newProductObject);
                   }
                }
                 // The create-new group is added only when at least one link qualified; otherwise
                 // the menu has no q_createnew group at all.
                 if (createNewLinksArr.length() > 0) {
                    JSONObject newlinksObject = new JSONObject();
                    newlinksObject.put("id", "q_createnew");
                    newlinksObject.put("i18n_key", "common.createnew");
                    newlinksObject.put("items", createNewLinksArr);
                    quickActionsMenus.put(newlinksObject);        		
                 }
		
		// Scheduler, task, reminder, communication and reply template groups exist only on service
		// desk builds. Technicians get all of them; other user types get only the reminder group.
		if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
                    // The technician comparison ignores case, matching the Requester comparison
                    // earlier.
                    if(uType.equalsIgnoreCase("technician")) {   
                        JSONArray  schedulerlinksArr         = new JSONArray();
                        JSONObject myScheduleObject = new JSONObject();    
                        myScheduleObject.put("url", "/ui/home?view_type=calendar");    
                        myScheduleObject.put("i18n_key", "common.myschedule");
                        myScheduleObject.put("id", "myschedule");
                        schedulerlinksArr.put(myScheduleObject);
     
                        // Technician availability and the logged-in technicians popup share the
                        // same role test: SDAdmin, SDSiteAdmin or SDCo-ordinator.
                        if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("SDCo-ordinator")) {
                           JSONObject techAvailabilityObject = new JSONObject();    
                           techAvailabilityObject.put("url", "/ui/home?view_type=schedular");    
                           techAvailabilityObject.put("i18n_key", "common.techavailability");
                           techAvailabilityObject.put("id", "tech-availability");
                           schedulerlinksArr.put(techAvailabilityObject);
                        }

                        if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("SDCo-ordinator")) {
                           JSONObject loggedTechObject = new JSONObject();   
                           loggedTechObject.put("url","javascript:NewWindow('/LoggedInTechs.do','Loggedin_Technicians', '500', '325', 'yes', 'center', '300', '200');");
                           loggedTechObject.put("type","script");
                           loggedTechObject.put("i18n_key", "common.loggedtechs");
                           loggedTechObject.put("id", "logged-techs");
                           schedulerlinksArr.put(loggedTechObject);
                        }

                        JSONObject markTechCalObject = new JSONObject();   
                        // The session's userID is concatenated into the popup URL; if the session
                        // has no such attribute, the text null ends up in it.
                        Long userId = (Long) request.getSession().getAttribute("userID");
                        markTechCalObject.put("url","javascript:NewWindow('/calendar/MarkUnavailability.jsp?TECHID="+userId+"&mode=edit&newwindow=true', 'Mark_Unavailability', '392', '490', 'yes', 'center', '300', '200');");
                        markTechCalObject.put("type","script");
                        markTechCalObject.put("i18n_key", "common.marktechiciancal");
                        markTechCalObject.put("id", "mark-unavailability");
                        schedulerlinksArr.put(markTechCalObject);

                        JSONObject schedulerlinksObject = new JSONObject();
                        schedulerlinksObject.put("id", "q_scheduler");
                        schedulerlinksObject.put("i18n_key", "common.scheduler");
                        schedulerlinksObject.put("items", schedulerlinksArr);
                        quickActionsMenus.put(schedulerlinksObject);               	

                    /*************************************************My Task*************************************************************/

                        JSONArray  taskslinksArr         = new JSONArray();
                        // The task links below are grouped under the id q_reminderDisplay_heading
                        // with the common.reminder label.
                        JSONObject myTaskObject = new JSONObject();   
                        myTaskObject.put("url","/ui/tasks?mode=list&from=showAllTasks&filter=my_all_tasks");
                        myTaskObject.put("i18n_key", "common.mytasks");
                        myTaskObject.put("id", "mytask");
                        taskslinksArr.put(myTaskObject);

                        JSONObject allTasksObject = new JSONObject();   
                        allTasksObject.put("i18n_key", "common.alltasks");
                        allTasksObject.put("url","/ui/tasks?mode=list&from=showAllTasks&filter=all_tasks");
                        allTasksObject.put("id", "alltask");
                        taskslinksArr.put(allTasksObject);

                        JSONObject addNewTaskObject = new JSONObject();   
                        addNewTaskObject.put("url","javascript:$tasks.loadTasks('form','general')");
                        addNewTaskObject.put("type","script");
                        addNewTaskObject.put("icon","add1");
                        addNewTaskObject.put("i18n_key", "common.addnew");
                        addNewTaskObject.put("id", "addnew-task");
                        taskslinksArr.put(addNewTaskObject);

                        JSONObject taskslinksObject = new JSONObject();
                        taskslinksObject.put("id", "q_reminderDisplay_heading");                    
                        taskslinksObject.put("i18n_key", "common.reminder");
                        taskslinksObject.put("items", taskslinksArr);
                        quickActionsMenus.put(taskslinksObject);  
                    }

                    // The reminder group is built for every user type on service desk builds.
                    JSONArray  reminderlinksArr         = new JSONArray();

                    // My reminders opens a preview panel through a client script; the second item
                    // adds a reminder through another script.
                    JSONObject myReminderObject = new JSONObject();    
                    myReminderObject.put("url", "javascript:$previewComponent.load('/ui/reminders?mode=view&noheader=true&externalframe=true',translate('pagescripts.request.listview',[translate('common.allreminder')]),'70%','',function(){jQuery('body').addClass('of-h');}, 'rempreview', false, '','closecallback:$remmodule.closerempreview');");  
                    myReminderObject.put("type", "script");  
                    myReminderObject.put("i18n_key", "common.myreminder");
                    myReminderObject.put("id", "myreminder");
                    reminderlinksArr.put(myReminderObject);

                    JSONObject newReminderObject = new JSONObject();    
                    newReminderObject.put("url", "javascript:$header.invokeReminders({'mode':'add','entity':'quickaction'});");
                    newReminderObject.put("type", "script");
                    newReminderObject.put("icon","add1");
                    newReminderObject.put("i18n_key", "common.addnew");
                    newReminderObject.put("id", "addnew-reminder");
                    reminderlinksArr.put(newReminderObject);

                    JSONObject reminderlinksObject = new JSONObject();
                    reminderlinksObject.put("id", "q_allReminder");
                    reminderlinksObject.put("i18n_key", "common.allreminder");
                    reminderlinksObject.put("items", reminderlinksArr);
                    quickActionsMenus.put(reminderlinksObject);	

                    /**********************************Communication Link****************************************************************************/

                    if(uType.equalsIgnoreCase("technician")) {  

                        JSONArray communicationLinksArr = new JSONArray();

                        // The broadcast entry is a script item whose url is only the root path.
                        JSONObject broad_cast_obj = new JSONObject();           	
                        broad_cast_obj.put("url", "/");
                        broad_cast_obj.put("type", "script");
                        broad_cast_obj.put("i18n_key", "broadcast.msg.label");
                        broad_cast_obj.put("id", "broadcast-msg");
                        communicationLinksArr.put(broad_cast_obj);

                        JSONObject communicationLinksObject = new JSONObject();
                        communicationLinksObject.put("id", "q_communicationLinks");                    
                        communicationLinksObject.put("i18n_key", "common.communication");
                        communicationLinksObject.put("items", communicationLinksArr);
                        quickActionsMenus.put(communicationLinksObject);   


                    /**********************************Reply Template************************************************/

                        if(request.isUserInRole("ViewRequests")  || request.isUserInRole("HelpdeskConfig")) {
                            // Users with ViewRequests get the reply template list. Users who only
                            // have HelpdeskConfig are sent to the setup wizard page instead, whose
                            // path has no leading slash.
                            JSONArray  rtLinksArr               = new JSONArray();
                            String url = "/ReplyTemplate.do?mode=rtList";
                            if(!request.isUserInRole("ViewRequests")){
                                url = "SetUpWizard.do?forwardTo=ReplyTemplate";                        
                            }

                            JSONObject manageRTObj = new JSONObject();
                            manageRTObj.put("url", url);
                            manageRTObj.put("id", "manage-reply-template");
                            manageRTObj.put("i18n_key", "sdp.admin.newreplytemplate.manage");
                            rtLinksArr.put(manageRTObj);

                            JSONObject rtLinksObject = new JSONObject();
                            rtLinksObject.put("id", "q_reply_template");                        
                            rtLinksObject.put("i18n_key", "sdp.admin.replytemplates");
                            rtLinksObject.put("items", rtLinksArr);
                            quickActionsMenus.put(rtLinksObject);

                        }
                    }
                }

                 /*****************************************AssetGroups************************************************************/   

                if(uType.equalsIgnoreCase("technician") && sdUtil.isModuleEnabled("Assets")) {  
                         // Asset group links for technicians with the Assets module. Each link
                         // needs its own role, and the group is dropped when empty or on remote
                         // setups. The scan group below is nested in the same block, so it too is
                         // built only for technicians with Assets.
                         JSONArray  assetlinksArr         = new JSONArray();
                         if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS")){
                             JSONObject manageGroupsObject = new JSONObject(); 
                             manageGroupsObject.put("url", "/ManageGroups.do?mode=get");
                             manageGroupsObject.put("i18n_key", "common.managegroups");
                             manageGroupsObject.put("id", "manage-groups");
                             assetlinksArr.put(manageGroupsObject);
                         }

                         if(ServiceDeskUtil.getInstance().isUserContainsRole("CreateInventoryWS")){
                             JSONObject newGroupObject = new JSONObject();
                             newGroupObject.put("url","/GroupResourcesDef.do?mode=get");
                             newGroupObject.put("i18n_key", "common.newgroups");
                             newGroupObject.put("id", "new-groups");
                             assetlinksArr.put(newGroupObject);
                         }

                         if(assetlinksArr.length() != 0 && !AssetUtil.getIsRemote()){
                             JSONObject assetlinksObject = new JSONObject();
                             assetlinksObject.put("id", "q_assetgroups");
                             assetlinksObject.put("i18n_key", "common.assetgroups");
                             assetlinksObject.put("items", assetlinksArr);
                             quickActionsMenus.put(assetlinksObject);	
                         }

                 /*****************************************Scan************************************************************************/ 


                    if(ServiceDeskUtil.getInstance().isServiceDeskBuild() && MDHSettings.getInstance().isITHelpdesk()) {
                        // Scan links require a service desk build on an IT helpdesk. SDAdmin adds
                        // domain and network scans, Scan Now on non-demo builds adds the
                        // workstation scan, and the group is skipped when neither applies.
                        JSONArray scanlinksArr = new JSONArray();
                        if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){	
                            //Domain Scan
                            JSONObject domainScanObject = new JSONObject();
                            domainScanObject.put("url","/SetUpWizard.do?forwardTo=domain");
                            domainScanObject.put("id", "window-domain-scan");
                            domainScanObject.put("i18n_key", "common.windowscan");
                            scanlinksArr.put(domainScanObject);
                            //Network Scan
                            JSONObject networkScanObject = new JSONObject();
                            networkScanObject.put("url","/SetUpWizard.do?forwardTo=network");
                            networkScanObject.put("id", "network-scan");
                            networkScanObject.put("i18n_key", "common.networkscan");
                            scanlinksArr.put(networkScanObject);
                        }
                        // The Scan Now role is checked here through ServiceDeskUtil, whereas
                        // getScanJson checks it on the request.
                        if(ServiceDeskUtil.getInstance().isUserContainsRole("Scan Now")  && !SDDataManager.getInstance().isDemoBuild() ){
                            //workstation Scan
                            JSONObject workstationScanObject =new JSONObject();
                            workstationScanObject.put("url","/NodeDiscovery.do?action=scanForm");
                            workstationScanObject.put("id", "workstation-scan");
                            workstationScanObject.put("i18n_key", "common.wsscan");
                            scanlinksArr.put(workstationScanObject);
                        }
                        if(scanlinksArr.length() != 0){
                            JSONObject scanlinksObject = new JSONObject();
                            scanlinksObject.put("id", "q_scan_head");
                            scanlinksObject.put("i18n_key", "common.scan.head");
                            scanlinksObject.put("items", scanlinksArr);
                            quickActionsMenus.put(scanlinksObject);	
                        }
                    }
                }


        /*************************************************Archive************************************************************************/ 
                 if(ServiceDeskUtil.getInstance().isServiceDeskBuild() && (sdpAuthUtil.isUserPermitted(request, "ViewRequests")|| request.isUserInRole("DataArchiveConfig"))) {
                    // The outer test guarantees that at least one of the two items is added, so
                    // the archive group is never empty. Unlike the other groups, it carries a url
                    // and no id.
                    JSONArray archiveReqLinksArr = new JSONArray();
                    if(sdpAuthUtil.isUserPermitted(request, "ViewRequests")){
                        JSONObject archRequestObject = new JSONObject();
                        archRequestObject.put("url","/SDArchiveWOListView.do?mode=getWindow");
                        archRequestObject.put("id", "archived-req");
                        archRequestObject.put("i18n_key", "common.arqrequests");
                        archiveReqLinksArr.put(archRequestObject);
                    }
                    if(request.isUserInRole("DataArchiveConfig")){
                        JSONObject scheduleArchiveObject = new JSONObject();
                        scheduleArchiveObject.put("url","/SDArchiveConfig.do");
                        scheduleArchiveObject.put("i18n_key", "common.dataarchieve.schedule");
                        scheduleArchiveObject.put("id", "dataarchieve-schedule");
                        archiveReqLinksArr.put(scheduleArchiveObject);
                    }
                    JSONObject archiveReqlinksObject = new JSONObject();
                    archiveReqlinksObject.put("url","/SDArchiveWOListView.do?mode=getWindow");
                    archiveReqlinksObject.put("i18n_key", "common.arqrequests");
                    archiveReqlinksObject.put("items",archiveReqLinksArr);
                    quickActionsMenus.put(archiveReqlinksObject);        		
                }

        /*****************************************Support************************************************************************/ 
                if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && !ServiceDeskUtil.isMSPLicense()){
                    JSONArray supportLinksArr =new JSONArray();
                    if(!SDDataManager.getInstance().isDemoBuild()){
                        JSONObject supportFileObject = new JSONObject();
                        supportFileObject.put("url","javascript:NewWindow('/jsp/SupportLoading.jsp','Support','500','270','No','center')");
                        supportFileObject.put("type","script");
                        supportFileObject.put("i18n_key", "common.supportfile");
                        supportFileObject.put("id", "support-file");
                        supportLinksArr.put(supportFileObject);

                        JSONObject threadDumpObject = new JSONObject();
                        threadDumpObject.put("url","javascript:window.open('/jsp/ThreadDump.jsp', 'TableData', 'width=600, height=650, scrollbars=1, location=1');");
                        threadDumpObject.put("type","script");
                        threadDumpObject.put("i18n_key", "common.threaddump");
                        threadDumpObject.put("id", "thread-dump");	
                        supportLinksArr.put(threadDumpObject);
                    }
                    JSONObject logViewerObject = new JSONObject();
                    logViewerObject.put("url", "/app#/support/systemlogs");
                    logViewerObject.put("i18n_key", "common.errorlog");
                    logViewerObject.put("id", "error-log");	
                    supportLinksArr.put(logViewerObject);

                    if(!SDDataManager.getInstance().isDemoBuild()){
                        JSONObject healthMeterObject = new JSONObject();
                        healthMeterObject.put("url", "/app#/support/healthmeter");
                        healthMeterObject.put("i18n_key", "sdp.support.healthmeter");
                        healthMeterObject.put("id", "health-meter");	
                        supportLinksArr.put(healthMeterObject);
                    }
                    JSONObject supportLinksObject = new JSONObject();
                    supportLinksObject.put("id", "q_support");	
                    supportLinksObject.put("i18n_key", "common.support");
                    supportLinksObject.put("items",supportLinksArr);
                    quickActionsMenus.put(supportLinksObject);
                }
            
        } catch (Exception e) {
            
        }
        // Exceptions above are discarded without logging, so the caller receives the groups
        // appended before the failure. Create-new links gathered so far are lost if the failure
        // comes before they are wrapped into their group.
        return quickActionsMenus;
    }

    /**
     * Collects identity fields for userId: name, email, user type, online status on service desk
     * builds, and whether a custom profile picture exists. LOGINNAME and isOrgAdmin come from the
     * current login credential and role set, not from userId, so they describe the logged-in user
     * even if another id is passed. Any exception is printed and the partly filled object is
     * returned.
     */
    public JSONObject getUserDetails(Long userId) {
        JSONObject jsonObj = new JSONObject() ;
        try {
            AeSdpBridgeInterface sdpBridge = null;
            if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
                sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
            }
	    Credential cred = AuthUtil.getUserCredential();
            String loginName = cred.getLoginName();
            ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
            String userName = sdUtil.getUserName(userId);
            String emailId = sdUtil.getUserEMailID(userId);
            String sdpUserType= sdUtil.getUserType(userId);
                    
            Boolean isOrgAdmin = false;
            // isOrgAdmin is true only under an MDH setup when the current user holds SDOrgAdmin.
            if(MDHSettings.getInstance().isMDHSetup() && ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin")){
                isOrgAdmin = true;
            }
                        
            jsonObj.put("isOrgAdmin",isOrgAdmin);            
            jsonObj.put("LOGGEDIN_USERID", userId);                    
            jsonObj.put("USERNAME", userName);                       
            jsonObj.put("USERTYPE", sdpUserType);                          
            jsonObj.put("LOGINNAME", loginName);
            
            if (ServiceDeskUtil.getInstance().isServiceDeskBuild()){
                // Online status comes from the bridge only on service desk builds; elsewhere the
                // ISTECHONLINE key is absent.
                jsonObj.put("ISTECHONLINE", sdpBridge.isTechnicianOnline(userId));
            }
            Boolean is_profilepic_existed = false;
            Row userRow = ResourcesUtil.getInstance().getSDUserProfileRow(userId);
            // A profile row with a MEDIAID value marks the picture as custom; no row, or no media
            // id, leaves the flag false.
            if (userRow != null && userRow.get("MEDIAID")!=null) {
		is_profilepic_existed = true;
            }
                
	    // JSONObject.NULL keeps the EMAILID key present with a JSON null, since putting a Java
	    // null into an org.json JSONObject removes the key instead.
	    if(emailId == null){                   
                jsonObj.put("EMAILID", JSONObject.NULL);                      
            } else {                        
                jsonObj.put("EMAILID", emailId);
            }
            
            jsonObj.put("IS_CUSTOM_PROFILEPIC", is_profilepic_existed);            
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObj;
    }

   

    /**
     * Assembles the full header payload for the user whose id is stored in the session. Each
     * section goes under its own key, in a fixed order: ESM details, build and password flags, UI
     * attributes, DB banner, user details, license messages, templates, quick actions, jump links,
     * integration menus, modules and scan, DC banners, search scopes, help, SSL, SAML and admin
     * banners. Any exception stops assembly, is printed, and the keys added so far are returned.
     */
    public JSONObject getHeaderJSON(HttpServletRequest request) {
        JSONObject headerJson = new JSONObject();
        try {
            AeSdpBridgeInterface sdpBridge = null;

            if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
                sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
            }

            ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
            boolean isAssetBuild = sdUtil.isAssetBuild();
            SDResourceBundle bnd = new SDResourceBundle(request);
            SDAuthorizationUtil sdpAuthUtil = ServiceDeskUtil.getSDAuthorizationUtil();

            // userId comes from the session attribute userID. It is reused for the user type,
            // cached user row, license reminder, templates, chat, notification and search
            // personalization lookups below.
            Long userId = (Long) request.getSession().getAttribute("userID");
            String usertype = sdUtil.getUserType(userId);

            // Put the asset build key in the headerjson
            headerJson.put("isAssetBuild", isAssetBuild);
            // Read once here and reused by the DC banner flags much further down.
            boolean isAssetModuleEnabled = sdUtil.isModuleEnabled("Assets");

            // Portal details are skipped inside the ESM directory. The name comes from the
            // helpdesk details map and falls back to getRestrictedHelpdeskName for a helpdesk
            // missing from that map.
            if(!MDHThreadLocal.isESMDirectory()){   
                JSONObject esmDetails = new JSONObject();
                    JSONObject currentPortalDetails = new JSONObject();
                    Long currHelpdeskId = MDHThreadLocal.getHelpdesk();
                    currentPortalDetails.put("id",currHelpdeskId);
                    String helpdeskName =  MDHSettings.getInstance().getHelpdeskDetails().get(currHelpdeskId);
                    if(helpdeskName == null){
                        helpdeskName =  MDHSettings.getInstance().getRestrictedHelpdeskName(currHelpdeskId);
                    }
                    currentPortalDetails.put("name",helpdeskName);
                                        
                    JSONObject logoJson = new JSONObject();
                    logoJson.put("tiny_url",MDHSettings.getInstance().getPortalLogoPath("thumb", currHelpdeskId));                    
                    logoJson.put("big_url",MDHSettings.getInstance().getPortalLogoPath("big", currHelpdeskId));                                     
                                        
                    currentPortalDetails.put("logo",logoJson);                    
                    String helpdesk_status = MDHSettings.getInstance().getHelpdeskStatus(currHelpdeskId);
                    currentPortalDetails.put("status_name",helpdesk_status);
                    // canAllowedDBOperation is derived from the status string fetched just above,
                    // so both values describe the same moment.
                    currentPortalDetails.put("canAllowedDBOperation",MDHSettings.getInstance().canAllowHelpdeskDBOperations(helpdesk_status));                    
                    currentPortalDetails.put("isRetired",MDHSettings.getInstance().isRetiredHelpdesk(currHelpdeskId));
                            
                    
                    esmDetails.put("current_portal",currentPortalDetails);
                    // While an MDH setup transition is in progress, both flags report false.
                    // Otherwise multiple_instances is true when the user can reach more than one
                    // portal; for example, two accessible portals give true and one gives false.
                    esmDetails.put("multiple_instances",MDHSettings.getInstance().isMDHSetupTransitionInProgress() ? false : MDHSettings.getInstance().getAccessiblePortals(MDHUsers.getInstance().getUserId(), true).size() > 1); 
                    esmDetails.put("mdh_setup",MDHSettings.getInstance().isMDHSetupTransitionInProgress() ? false : MDHSettings.getInstance().isMDHSetup());           
                    esmDetails.put("is_technician_any_portal",MDHUsers.getInstance().isPortalTechnician(userId) || MDHSettings.getInstance().isPortalTechnicianInAnyHelpdesk(userId));
                    headerJson.put("esm_details",esmDetails);                    
            }
            // Early access is flagged only for technicians, and only when the global config value
            // is true, compared case-insensitively.
            String value = GlobalConfigUtil.getInstance().getGlobalConfigValue("Earlier_Access_Build_SDP","EarlierAccessBuild");
            boolean isEarlyAccessBuild = false;
            if(value.equalsIgnoreCase("true")&& usertype.equalsIgnoreCase("Technician") ){
                isEarlyAccessBuild = true;
            } 
            headerJson.put("is_early_access_build", isEarlyAccessBuild);

            // is_not_demo_build is simply the negation of the demo flag.
            boolean isDemoBuild = SDDataManager.getInstance().isDemoBuild(); 
            headerJson.put("is_not_demo_build", !isDemoBuild);
            // When file protection is required, the change-password option is forced on,
            // overriding every rule in showChangePW. For example, a SAML session that showChangePW
            // hides still gets show_change_pwd true.
            String isFileProtectionRequired =  PIIUtil.getInstance().isFileProtectionRequired();          
            boolean showChangePW = showChangePW(request);            
            if(isFileProtectionRequired.equals("true")){
                showChangePW=true;
            }              
            headerJson.put("show_change_pwd", showChangePW);

            // Reads CAN_GENERATE_AUTHTOKEN from the cached user DataObject. With no cached object,
            // or no SDUser table in it, the API key option stays hidden.
            DataObject dobj = ServiceDeskUtil.getInstance().getUserFromLRUCache(userId);
            boolean isOwnApiKeyGenAllowed = false;
            if (dobj != null && dobj.containsTable("SDUser")) {
                isOwnApiKeyGenAllowed = (Boolean) dobj.getFirstValue("SDUser", "CAN_GENERATE_AUTHTOKEN");
            }
            headerJson.put("show_api_key_gen", isOwnApiKeyGenAllowed);
            headerJson.put("show_landing_page", MDHUtil.getInstance().isTechnicianAllowToCustomize());
            // Two-factor settings appear when the user has TFA enabled or admin TFA configuration
            // applies to them. Under an SCP license they also need the MSP desk utility to confirm
            // that TFA applies to this user; other licenses skip that test.
            headerJson.put("show_tfa_settings", (SDTFAUtil.getInstance().isTwoFactorAuthEnabled(userId) || MFAConfigurationUtil.isTFAForAdminConfigurationEnabled(userId)) && (!ServiceDeskUtil.isSCPLicense() || MSPFactory.getMSPDeskUtil().isTFA_ApplicableforUser(userId)));
            
           // Getting started is flagged only on MSP builds without restricted access, for SDAdmin
           // users, when isIT360 is false; otherwise the key is absent.
           if(sdUtil.isMSPBuild() && !ServiceDeskUtil.getInstance().isRestrictedAccess() && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && !ServiceDeskUtil.isIT360){
                headerJson.put("is_getting_started", true);
            } 
           
            JSONObject uiProperties = new JSONObject();
            
            // Asset builds always show the default logo; other builds use getLogoURL, which
            // honours a user-defined or rebranded logo.
            if(!isAssetBuild){
                    uiProperties.put("logo",getLogoURL(request));
                }else {
                    uiProperties.put("logo","/images/default-logo-w.svg");
                }                 
                // Theme customization is never allowed in the ESM directory; elsewhere CSSUtil
                // decides.
                boolean isUserAllowedToCustomizeTheme = MDHThreadLocal.isESMDirectory() ? false : CSSUtil.getInstance().getUserAllowedCustomizeTheme();
                 uiProperties.put("isUserAllowedToCustomizeTheme",isUserAllowedToCustomizeTheme);
            headerJson.put("ui_attributes",uiProperties);
            // The locale resolved for the request is sent in its toString form, for example en_US.
            Locale loc = ResourcesUtil.getInstance().getLocale(request);
            JSONObject personalization = new JSONObject();
            personalization.put("locale", loc.toString());
            headerJson.put("personalization", personalization);
            JSONObject dbperfJson = new JSONObject();
            String bannerStatus = StabilityGlobalConfigUtil.getInstance().getStabilityConfigValueFromCache("Show","RCSIBanner");
            // The strip defaults to hidden. For SDAdmin users with the RCSIBanner Show setting
            // true, the whole object is replaced by DBBannerStatus's status with two help links
            // added. MSP and then SCP licenses overwrite those links, so SCP wins when both apply.
            dbperfJson.put("show_strip", false);           
            if("true".equalsIgnoreCase(bannerStatus) && (request.isUserInRole("SDAdmin"))){  
                 dbperfJson = DBBannerStatus.getInstance().getStatus();
                 dbperfJson.put("autogrowthurl", "https://help.product-a.example/introduction/service-desk-system-requirements.html$AutoGrowth");
                 dbperfJson.put("snapshotisolationurl", "https://help.product-a.example/introduction/service-desk-system-requirements.html$RCSI");
                  if(ServiceDeskUtil.isMSPLicense()){
                    dbperfJson.put("autogrowthurl", "https://www.vendor.example/products/service-desk-msp/help/adminguide/introduction/service-desk-system-requirements.html#auto-growth"); 
                    dbperfJson.put("snapshotisolationurl", "https://www.vendor.example/products/service-desk-msp/help/adminguide/introduction/service-desk-system-requirements.html#rcsi");
                    }
                if(ServiceDeskUtil.isSCPLicense()){
                    dbperfJson.put("autogrowthurl", "https://help.product-b.example/portal/en/kb/articles/system-requirements#How_to_configure_File_Autogrowth_Settings");
                    dbperfJson.put("snapshotisolationurl", "https://help.product-b.example/portal/en/kb/articles/system-requirements#How_to_enable_read_committed_snapshot_isolation");
                }
            }  
            headerJson.put("dbperf", dbperfJson);            
            // User details are built for the same session user id; see getUserDetails.
            headerJson.put("user_details", getUserDetails(userId));
            
            if (!isAssetBuild) {
                // This bridge call sits inside the non-asset branch, like most bridge calls in
                // this method.
                boolean isTechAvailabilityEnabled = sdpBridge.isTechAvailabilityMarkingEnabled();
                headerJson.put("isTechAvailabilityEnabled", isTechAvailabilityEnabled);
            }
          
            // Put the service desk build key in the headerjson
            headerJson.put("isServiceDeskBuild", ServiceDeskUtil.getInstance().isServiceDeskBuild());
            // Put the ae remote build key in the headerjson
            headerJson.put("isAERemoteBuild", AssetUtil.getIsRemote());
            // License reminders are built only for SDAdmin users when LicenseReminderUtil says
            // they should be shown. LSD and d come from the LicenseDate and days entries of the
            // reminder details, and the alert and renew checks fire when d is below LSD.
            Wield wie = Wield.getInstance();
            // User License
            if (request.isUserInRole("SDAdmin") && LicenseReminderUtil.getInstance().isShown(userId)) {

                JSONObject licenseMessages = new JSONObject();
                Hashtable ht = LicenseReminderUtil.getInstance().getDetails();
                Integer LSD = (Integer) ht.get("LicenseDate");
                Integer d = (Integer) ht.get("days");
                String expiryDate = Wield.getInstance().getEvaluationExpiryDate();
                Vendee.getInstance().getEvaluationExpiryDate();
                String lType = wie.getUserType();
                // License types other than R take this branch; R goes to the renew and AMS checks
                // below. Example: d = 10 and LSD = 15, with a type that is neither R nor F, adds
                // license_alert with days 10, plus an extension link on non-asset builds.
                if (!"R".equals(lType))
                {
                    if (d < LSD && !("F".equals(lType))) {
                        JSONObject licenseAlertObj = new JSONObject();
                        licenseAlertObj.put("days", d);
                        licenseMessages.put("license_alert", licenseAlertObj);

                        if (!isAssetBuild) {
                            JSONObject extensionObj = new JSONObject();
                            String url = bnd.getString("sdp.admin.sdplicense.expiry.extension.url");
                            extensionObj.put("url", url);
                            licenseMessages.put("show_extension", extensionObj);
                        }
                    }

                    // The standard free license link depends only on the bridge, so asset builds
                    // never get it.
                    boolean showStandardFreeLicenseUrl = false;
                    if (!isAssetBuild) {
                        showStandardFreeLicenseUrl = sdpBridge.showStandardFreeLicenseUrl();
                        if (showStandardFreeLicenseUrl) {
                            JSONObject standardLicenseObj = new JSONObject();
                            String url = bnd.getString("sdp.license.standard.free.url");
                            standardLicenseObj.put("url", url);
                            licenseMessages.put("standard_free_license", standardLicenseObj);
                        }
                    }

                    JSONObject getQuotesObj = new JSONObject();
                    // Rebranded setups get no quote, online store, evaluation or renew links.
                    if (!RebrandUtil.getInstance().isRebrand()) {
                        if (!isAssetBuild) {
                            String url = bnd.getString("sdp.license.getquotelink");
                            getQuotesObj.put("url", url);
                        } else {
                            getQuotesObj.put("url", "https://www.vendor.example/products/asset-explorer/getquote.html");
                        }

                        licenseMessages.put("get_quotes", getQuotesObj);
                    }
                    // Type F is reported as isFree. Its expiry message embeds the
                    // registered-message text, switched to the trial text when an expired license
                    // file exists and its parsed licenseType is T. getExpiriedLicenseInfo sets T
                    // when that file has no LicenseDetails component.
                    if ("F".equals(lType)) {
                        JSONObject isFreeLicense = new JSONObject();
                        isFreeLicense.put("isFree", "true");
                        licenseMessages.put("isFreeLicense", isFreeLicense);
                        if (!RebrandUtil.getInstance().isRebrand()) {
                            JSONObject onlineStoreObj = new JSONObject();
                            String url = bnd.getString("sdp.license.onlinestore");
                            onlineStoreObj.put("url", url);
                            licenseMessages.put("online_store", onlineStoreObj);
                        }
                        String expiredMessage = bnd.getString("sdp.license.freeversionMsg", new Object[]{bnd.getString("sdp.license.exipred.registerdmsg")});
                        if (getExpiriedLicenseInfo() != null) {
                            licenseMessages.put("isPreviousLicense", "true");
                            String licenseTypeType = getExpiriedLicenseInfo().getProperty("licenseType");
                            if("T".equalsIgnoreCase(licenseTypeType)){
                                expiredMessage = bnd.getString("sdp.license.freeversionMsg", new Object[]{bnd.getString("sdp.license.exipred.trilmsg")});
                            }
                        }
                        licenseMessages.put("expiredMessage", expiredMessage);
                    } else if (!RebrandUtil.getInstance().isRebrand()) {
                        // Other types that are not R get the evaluation zone link with the
                        // remaining days attached; asset builds use a fixed download page instead
                        // of the bundle link.
                        JSONObject evalZoneObj = new JSONObject();
                        String url = bnd.getString("sdp.license.evalzonelink");
                        if (!isAssetBuild) {
                            evalZoneObj.put("url", url);
                        } else {
                            evalZoneObj.put("url", "https://www.vendor.example/products/asset-explorer/download.html?demo");
                        }
                        evalZoneObj.put("days", d);
                        licenseMessages.put("eval_zone", evalZoneObj);
                    }
                } else {

                    //Check for Renew Enterprise
                    if (d < LSD && !expiryDate.equals("never")) {
                        // Renewal applies when reminders are due and the evaluation expiry is not
                        // never. The renew URL appends customer id, license id, primary contact,
                        // company name and license user type, taken from the LicenseDetails
                        // properties, to the base link from the bundle.
                        Properties licenseProp = wie.getModuleProperties("LicenseDetails");
                        String custId = (String) licenseProp.get("CustomerID");
                        String licenseId = (String) licenseProp.get("LicenseID");
                        String prCont = (String) licenseProp.get("PrimaryContact");
                        String licenseUserType = (String) licenseProp.get("licenseusertype");

                        JSONObject licenseObj = new JSONObject();
                        licenseObj.put("days", d);
                        String message = bnd.getString("common.licensealert");
                        // A free-trial setup swaps in the advance expiry message and tells the
                        // client to hide the renew button.
                        if (MDHLicense.getInstance().isFreeTrailSetup()) {
                            message = bnd.getString("advance.license.expiry.alert");
                            licenseObj.put("hiderenewbutton",true);
                        }
                        licenseObj.put("message", message);
                        if (!RebrandUtil.getInstance().isRebrand()) {
                            String url = bnd.getString("sdp.license.renewlink");
                            url += "CustomerID=" + custId + "&LicenseID=" + licenseId + "&PrimaryContact=" + prCont + "&CompanyName=" + wie.getCompanyName() + "&licenseUserType=" + licenseUserType;
                            licenseObj.put("url", url);
                            licenseMessages.put("renew", licenseObj);
                        }
                    }

                    //Check for Update AMS - When AMS maintenance is never expiring and AMS if not part of the modules
                    // then the the update AMS option has to be shown                       
                    if (expiryDate.equals("never") && !Wield.getInstance().isModulePresent("AMS")) {
                        JSONObject amsObj = new JSONObject();
                        amsObj.put("showUpdateAMS", "sdp.ams.topband.update");
                        // The strip flag is added only when the AMSUpdateBand setting under
                        // LicenseReminder parses as true; otherwise only the top band key is sent.
                        boolean showUpdateBand = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("AMSUpdateBand", "LicenseReminder"));
                        if (showUpdateBand) {
                            amsObj.put("showUpdateStrip", "true");
                        }
                        licenseMessages.put("amsrenew", amsObj);
                    }

                    //Check for Renew AMS
                    if (Wield.getInstance().isModulePresent("AMS")) {
                        // AMS renewal uses its own threshold read from config, replacing LSD.
                        // Example with threshold 30: amsdays 0 sends expires-today, -3 sends
                        // expired, 12 sends only the days, and 45 sends nothing.
                        Integer amsdays = Wield.getInstance().getRemainingDaysForModule("AMS");
                        LSD = Integer.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("AMS", "LicenseReminder"));
                        if (amsdays < LSD) {
                            JSONObject amsObj = new JSONObject();
                            amsObj.put("days", amsdays);
                            if (new Integer("0").equals(amsdays)) {
                                amsObj.put("expired", "sdp.ams.expires.today");
                            } else {
                                if (amsdays < 0) {
                                    amsObj.put("expired", "sdp.ams.expired");
                                }
                            }
                            licenseMessages.put("amsrenew", amsObj);
                        }
                        try {
                            // With AMS present, the AMSUpdateBand config row is removed when one
                            // is found. A failure there is printed and does not abort the header.
                            Row updateRow = GlobalConfigUtil.getInstance().getGlobalConfigRow("LicenseReminder", "AMSUpdateBand");
                            if (updateRow != null) {
                                GlobalConfigUtil.getInstance().deleteGlobalconfigRow("AMSUpdateBand", "LicenseReminder");
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                // The license key is added only when at least one message was produced.
                if(licenseMessages.length()>0){
                headerJson.put("license", licenseMessages);
               }
            }

            // Non-rebranded technicians get invalid_license when the license user name matches
            // either of the two names tested here, compared case-insensitively.
            if ("Technician".equalsIgnoreCase(usertype) && (!SDDataManager.getInstance().isRebranded())) {
                String licenseUserName = MDHLicense.licenseUserName;
                if ("Shockie".equalsIgnoreCase(licenseUserName) || "TEAM FFF".equalsIgnoreCase(licenseUserName)) {
                        headerJson.put("invalid_license", true);
                    
                }
            }

                JSONObject templateSettings = new JSONObject();
                // Asset builds send an empty template_settings object.
                if(!isAssetBuild){
                    templateSettings = getUserTemplatesJSON(request, userId);
                }
                headerJson.put("template_settings", templateSettings);

                /*************************** QUICK ACTIONS MENU *****************************/
                boolean isQuickActionsAllowed=false;

                // ShowTask defaults to true, so on asset builds the quick-actions test passes for
                // every user type; other builds ask the bridge. The menu is never built on remote
                // setups, and an empty menu flips isenabled back to false.
                String ShowTask ="true"; 
                if (!isAssetBuild) {
                    ShowTask = sdpBridge.showTask();
                }
                JSONObject quickActionSettings = new JSONObject();
                if (!AssetUtil.getIsRemote() && (usertype.equalsIgnoreCase("Technician") || ((ShowTask != null) && ("true".equals(ShowTask))))) {
                    isQuickActionsAllowed = true;    
                    JSONArray quickActionMenus = getQuickActionsMenu(request);
                    if(quickActionMenus.length()==0){
                        isQuickActionsAllowed=false;
                    }
                    quickActionSettings.put("items", quickActionMenus);

                }
                quickActionSettings.put("isenabled", isQuickActionsAllowed);
                headerJson.put("quick_actions_menu", quickActionSettings);

                // isITHelpdesk is read once and reused by many sections below.
                boolean isITHelpdesk = MDHSettings.getInstance().isITHelpdesk();
                boolean isRebrandSetup = RebrandUtil.getInstance().isRebrand();
                
                boolean isSDAdminLogin = sdpAuthUtil.isUserPermitted(request, "SDAdmin");
                boolean isCMDBEnabled = ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule");
                boolean isAssetEnabled = ServiceDeskUtil.getInstance().isModuleEnabled("Assets");
                
                // canShowOPMPromotionIcon and canShowAPMPromotionIcon both need a non-asset,
                // non-rebranded IT helpdesk and the SDAdmin permission. The first also accepts the
                // Assets module in place of CMDB; the second needs CMDB. They filter the jump
                // links below and gate two menus built later.
                boolean canShowOPMPromotionIcon = ((!isAssetBuild) && (!isRebrandSetup) && (isSDAdminLogin) && (isITHelpdesk) && ((isCMDBEnabled) || (isAssetEnabled)));
                boolean canShowAPMPromotionIcon = ((!isAssetBuild) && (!isRebrandSetup) && (isSDAdminLogin) && (isITHelpdesk) && (isCMDBEnabled));
                
                

                //Jump to setting
                if (!isAssetBuild) {
                    boolean isJumpLinksAllowed = false;
                    JSONObject jumpLinkSettings =  new JSONObject();
                    // Jump links are offered only to technicians on an IT helpdesk with
                    // jump-to-settings enabled. usertype is null-checked explicitly here.
                    if (usertype != null && "Technician".equalsIgnoreCase(usertype) && isITHelpdesk && ServiceDeskUtil.getInstance().isJumptoSettingsEnabled()) {
                        isJumpLinksAllowed = true;
                        JSONArray jumpLinks = getJumpToUrl(request,null);
                        int jumpLinksLen = jumpLinks.length();
                        JSONArray jumpLinkItems = new JSONArray();
                        boolean isSite247Configured = false;
                        // Each link from getJumpToUrl is mapped by its name to a header icon and
                        // dialog id. The two entries tied to the promotion flags are skipped when
                        // their flag is false, and the UEM entry is renamed through
                        // DCBundlingUtil. Any unrecognised name passes through with an empty icon
                        // and dialog id.
                        for(int i=0; jumpLinks != null && i<jumpLinksLen; i++){
                            String name = jumpLinks.getJSONObject(i).getString("name");
                            String url = jumpLinks.getJSONObject(i).getString("url");
                            String icon = "";
                            String dialogId="";
                            if ("ADManager Plus".equals(name)) {
                                icon = "header-admp-icon";
                                dialogId="admp";
                            } else if ("ADSelfService Plus".equals(name)) {
                                icon = "header-adssp-icon";
                                dialogId="adssp";
                            } else if ("OpManager".equals(name)) {
                                icon = "header-opm-icon";
                                dialogId="opm";
                                if (!canShowOPMPromotionIcon) {
                                    continue;
                                }
                            } else if ("Applications Manager".equals(name)) {
                              
                                icon = "header-opm-icon";
                                dialogId="apm";
                                if(!canShowAPMPromotionIcon){
                                    continue;
                                }
                            }  else if ("Password Manager Pro".equals(name)) {
                                icon = "header-pmp-icon";
                                dialogId="pmp"; 
                            }  else if ("PAM360".equals(name)) {
                                icon = "header-pam360-icon";
                                dialogId="pam360";
                            }  else if ("Eventlog Analyzer".equals(name)) {
                                icon = "header-mesiem-icon";
                                dialogId="ela";
                            }  else if ("Mobile Device Manager Plus".equals(name)) {
                                icon = "header-mdmp-icon";
                                dialogId="mdm";
                            }  else if ("Key Manager Plus".equals(name)) {
                                icon = "header-kmp-icon";
                                dialogId="kmp";
                            } else if ("UEM Products".equals(name)) {
                                icon = "header-dc-icon";
                                dialogId="dc";
                                name = DCBundlingUtil.getInstance().getIntegProdName();

                            }else if ("Site24x7 Integration".equals(name)) {
                               icon = "header-24x7-icon";
                               dialogId="site24x7";
                               isSite247Configured = true;
                            } 

                            JSONObject linkObject = new JSONObject();
                            linkObject.put("icon", icon);
                            linkObject.put("name", name);
                            linkObject.put("url", url);
                            linkObject.put("dialogId", dialogId);
                            jumpLinkItems.put(linkObject);
                        }
                        jumpLinkSettings.put("items", jumpLinkItems);
                        
                        // items already refers to jumpLinkItems, so this fallback link, appended
                        // afterwards, still reaches the client. It is added only for SDAdmin when
                        // no listed entry set isSite247Configured.
                        if ((!isSite247Configured) && (request.isUserInRole("SDAdmin"))) {
                            String site247URL = "/html/site24x7";
                            JSONObject linkObject = new JSONObject();
                            linkObject.put("icon", "header-24x7-icon");
                            linkObject.put("dialogId", "site24x7");
                            linkObject.put("name", "Site24x7");
                            linkObject.put("url", site247URL);
                            jumpLinkItems.put(linkObject);
                        }

                        // With no items at all, the jump menu is reported as disabled.
                        if(jumpLinkItems.length()==0){
                            isJumpLinksAllowed=false;
                        }
                    }
                    jumpLinkSettings.put("isenabled", isJumpLinksAllowed);
                    headerJson.put("jump_links", jumpLinkSettings);
                }

                    JSONArray securityBannerArr = BannerUtil.getInstance().getSecurityConfigurationDetails(request, false);
                    String dc_url = DCCommonUtil.getInstance().getDCAppURL() + "/webclient#/uems/admin/user-administration/users";
                    headerJson.put("security_banner", securityBannerArr);
                    headerJson.put("security_advisory", BannerUtil.getInstance().getSecurityAdvisory(request));
                
           
                // skip_inline_validation is only ever added as true; otherwise the key is absent.
                if (!isAssetBuild && request.isUserInRole("SDAdmin") && MailUtilities.getInstance().getSkipInlineValidation()) {
                    headerJson.put("skip_inline_validation", true);
            }
            
            // The contact collection banner is offered only to organization admins on
            // non-rebranded setups.
            if ((!RebrandUtil.getInstance().isRebrand() && MDHSettings.getInstance().isOrganizationAdmin())) {
                JSONObject cntCtlObj = BannerUtil.getInstance().isShowContactBanner();
                headerJson.put("contact_collection", cntCtlObj);
            }
                
            // Inside the ESM directory the module tabs are empty, unless some helpdesk is being
            // created, in which case the normal module list is used.
            JSONArray moduleTabs =   MDHThreadLocal.isESMDirectory() && !MDHSettings.getInstance().isAnyHelpdeskCreationInProcess() ? new JSONArray() : getModulesJson(request);
            JSONObject modulesJson = new JSONObject();
            Boolean isScanEnabled = false;
            if(!MDHThreadLocal.isESMDirectory() && CustomWidgetUtil.getInstance().isCustomWidgetEnabled())
            {
               // Custom widgets are fetched through the API convenience call for web tabs. On
               // success, each widget becomes an extra tab appended to the module list. For
               // example, a widget named Stock with id 7 gets id cw_Stock7 and url
               // /ui/custom_widget?widg_id=7. A status other than success leaves the tabs
               // unchanged.
               APIRequest apireq = SDPAPIUtil.invokeConvenienceOperation(
                    "custom_app", null, "/custom_app/location_based", EntityOperation.GET,
                    new JSONObject().put("for", "web_tab"), ServiceDeskUtil.getInstance().getUserId(), "location_based",
                    null, false, false, false, true, null, true);
               if(apireq.er.getFinalStatus().equals(MessageType.SUCCESS)) {
                   JSONArray custom_widget =  apireq.result.getResultJSON(EntityOperation.GET).optJSONObject("custom_app").optJSONArray("custom_app");   
                   
                   for(int widglen = custom_widget.length(),i = 0; i < widglen; i++) {
                       JSONObject widget = new JSONObject();
                       widget.put("i18n_key", custom_widget.getJSONObject(i).getString("name"));
                       widget.put("id", "cw_" + custom_widget.getJSONObject(i).getString("name") + custom_widget.getJSONObject(i).getLong("id"));
                       widget.put("url", "/ui/custom_widget?widg_id=" + custom_widget.getJSONObject(i).getString("id"));
                       moduleTabs.put(widget);    
                   }
                }
            }
            modulesJson.put("items", moduleTabs);
            headerJson.put("modules", modulesJson);
            headerJson.put("license_modules", getLicenseEnabledModules());
            // Scanning counts as enabled whenever getScanJson returned at least one entry, so it
            // is always false outside asset builds.
            JSONArray scanmodule = getScanJson(request);
            if(scanmodule.length()>0){
                isScanEnabled = true;
            }
            JSONObject scanJson = new JSONObject();
            scanJson.put("items", scanmodule);
            scanJson.put("isscanenabled", isScanEnabled);
            headerJson.put("scan", scanJson);             

            // Add DC Menu Option to header
            boolean isDCIntegrated = IntegrationUtil.getInstance().isMEAppIntegrated("UEM Products");
            String isDCPluginMode = DCCommonUtil.getInstance().getDCPluginOption();
            boolean isDCEnabled = false;
            // The DC menu needs an IT helpdesk, DC settings enabled and plugin mode true. An
            // integrated setup also needs the DCAdmin role, a non-integrated one SDAdmin. Example:
            // integrated, plugin mode true, and a user with SDAdmin but not DCAdmin gives false.
            if(isITHelpdesk){      
                if (isDCIntegrated) {
                    if (sdUtil.isDCSettingsEnabled() && (isDCPluginMode != null) && (isDCPluginMode.equalsIgnoreCase("true")) && request.isUserInRole("DCAdmin")) {
                        isDCEnabled = true;
                    }
                } else {
                    if (sdUtil.isDCSettingsEnabled() && request.isUserInRole("SDAdmin") && (isDCPluginMode != null) && (isDCPluginMode.equalsIgnoreCase("true"))) {
                        isDCEnabled = true;
                    }
                }
            }

            JSONObject dcMenuSettings = new JSONObject();
            dcMenuSettings.put("isenabled", isDCEnabled);                
            
            DCCommonUtil.getInstance();
            boolean isWindows = DCCommonUtil.isWindows();
           
                // The download link is chosen by the server OS reported by DCCommonUtil and is
                // sent even when the menu is disabled. isintegrated and uemproduct are added only
                // when the menu is enabled.
                JSONObject dcDownloadLink = new JSONObject(); 
                if(isWindows){
                    String windowUrl = bnd.getString("sdp.dc.dcmenus.servernotconfigure.infomessage.downloadwin");
                    dcDownloadLink.put("url", windowUrl);
                    }else{
                     String linuxUrl =   bnd.getString("sdp.dc.dcmenus.servernotconfigure.infomessage.downloadlin");
                    dcDownloadLink.put("url", linuxUrl);
                } 
            
            dcMenuSettings.put("download", dcDownloadLink);
            if (isDCEnabled) {
                dcMenuSettings.put("isintegrated", isDCIntegrated);
                dcMenuSettings.put("uemproduct", GlobalConfigUtil.getInstance().getGlobalConfigValue("UEM_product","UEMPRODUCTS"));
            }                   
            headerJson.put("desktop_central_menu", dcMenuSettings);

            if (!isAssetBuild) {  

                // Check for if it is windows
                boolean isWindowsVal = sdpBridge.isWindows();                     
                // Add DCMDM Menu Option to header
                String isShowDCMDMMenu = IntegrationUtil.getInstance().isServiceEnabled("Mobile Device Manager Plus")?"true":"false";             
                boolean isDCMDMEnabled = false;

                if(isITHelpdesk){
                    if (isDCIntegrated) {
                        if (sdUtil.isModuleEnabled("Assets") && sdUtil.isDCSettingsEnabled() && (isDCPluginMode != null) && (isShowDCMDMMenu.equalsIgnoreCase("true")) && ServiceDeskUtil.getInstance().isUserContainsRole("DCAdmin")) {
                            isDCMDMEnabled = true;
                        }
                    } else {
                        if (sdUtil.isModuleEnabled("Assets") && sdUtil.isDCSettingsEnabled() && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && (isDCPluginMode != null) && (isShowDCMDMMenu.equalsIgnoreCase("true"))) {
                            isDCMDMEnabled = true;
                        }
                    }
                }
                    JSONObject dcMdmMenuSettings = new JSONObject();
                    dcMdmMenuSettings.put("iswindows", isWindowsVal);

                // checking for MDMP application integration
                boolean isMDMPIntegrated = IntegrationUtil.getInstance().isMEAppIntegrated("Mobile Device Manager Plus");

                    String isShowMDMPMenu = IntegrationUtil.getInstance().isServiceEnabled("Mobile Device Manager Plus")?"true":"false";             
                boolean isMDMPEnabled = false;

                // For this mobile device menu, both cases need the Assets module and the service
                // to be enabled. An integrated setup checks the MDMPAdmin role on the request;
                // otherwise SDAdmin is checked.
                if(isITHelpdesk){

                        if (isMDMPIntegrated) {
                            if (sdUtil.isModuleEnabled("Assets") && isShowMDMPMenu != null && isShowMDMPMenu.equalsIgnoreCase("true") && request.isUserInRole("MDMPAdmin")) {
                            isMDMPEnabled = true;
                        }
                    } else {
                        if (sdUtil.isModuleEnabled("Assets") && request.isUserInRole("SDAdmin") && (isShowMDMPMenu.equalsIgnoreCase("true"))) {
                            isMDMPEnabled = true;
                        }
                    }
                }

                    JSONObject mdmpMenuSettings = new JSONObject();
                    String windowUrl = bnd.getString("sdp.dc.dcmenus.servernotconfigure.infomessage.downloadwin");
                   JSONObject downloadlink = new JSONObject();   
                    downloadlink.put("url", windowUrl);
                    mdmpMenuSettings.put("download", downloadlink);

                    //Now check if MDMP is Enabled or not
                    if(isMDMPEnabled){
                        mdmpMenuSettings.put("isenabled",isShowMDMPMenu.equalsIgnoreCase("true"));
                        mdmpMenuSettings.put("isintegrated", isMDMPIntegrated);
                    }

                // The same mdmSettings object is placed under both menu keys. isValidLicenseType
                // is added only for the Enterprise, MSPEnterprise and Professional license types
                // and is absent otherwise.
                JSONObject mdmSettings = new JSONObject();
                    mdmSettings.put("isenabled", isMDMPEnabled);
                    mdmSettings.put("isintegrated", isMDMPIntegrated);

                    String licenseType= ServiceDeskUtil.getInstance().getLicenseType();
                    if(("Enterprise".equalsIgnoreCase(licenseType) || "MSPEnterprise".equalsIgnoreCase(licenseType) || "Professional".equalsIgnoreCase(licenseType))){
                        mdmSettings.put("isValidLicenseType", true);
                    }             
                    headerJson.put("mdm_menu", mdmSettings);
                    headerJson.put("mdmp_menu", mdmSettings);

                // Add ADMP Menu Option to header
                boolean isADMPIntegrated = IntegrationUtil.getInstance().isMEAppIntegrated("ADManager Plus");
                boolean isADMPmenuEnabled = IntegrationUtil.getInstance().isServiceEnabled("ADManager Plus");
                // This directory menu is turned off outside IT helpdesks. On an IT helpdesk it is
                // also turned off when it is not integrated and the user is not an SDAdmin. Only
                // technicians then get details; everyone else gets isenabled false.
                if (!isITHelpdesk || (!isADMPIntegrated && !sdpAuthUtil.isUserPermitted(request, "SDAdmin") && isITHelpdesk)) {
		    isADMPmenuEnabled = false;
                }
                JSONObject admpSettings = new JSONObject();
                admpSettings.put("isenabled", isADMPmenuEnabled);
                if(isADMPmenuEnabled && "Technician".equalsIgnoreCase(usertype)) {
                    admpSettings.put("isintegrated", isADMPIntegrated);
                    // When integrated, the app URL, the allowed menus from the bridge and the
                    // integration build number are sent, and an empty allowed-menus object
                    // disables the menu again. The build number config defaults to 0; non-numeric
                    // text makes Integer.parseInt throw, which ends the header early through the
                    // outer catch.
                    if(isADMPIntegrated) {
                        String appURL = IntegrationUtil.getInstance().getMEAppURL("ADManager Plus");
                        admpSettings.put("data_url", appURL);
                        JSONObject allowedMenus = sdpBridge.getAllowedAdmpMenus(request);
                        if(allowedMenus.length()==0){
                            admpSettings.put("isenabled", false);
                        }
                        String admpBuildNumber = GlobalConfigUtil.getInstance().getGlobalConfigValue("BUILD_NUMBER","ADMP_INTEGRATION","0");
                        admpSettings.put("build_number", Integer.parseInt(admpBuildNumber));
                        admpSettings.put("allowedAdmpMenus",allowedMenus);
                    } else {
                        JSONObject admpLink = new JSONObject();
                        String admpUrl = bnd.getString("admp.menu.servernotconfigure.infomessage.downloadurl");
                        admpLink.put("url", admpUrl);
                        admpSettings.put("download", admpLink);
                    }
                } else {
                    admpSettings.put("isenabled", false);
                } 
                headerJson.put("admp_menu", admpSettings);
                //Add Advanced Analytics Menu Option               
                boolean isAdv_Anal_enabled = false;
                boolean isAnalyticsIntegrated= false;
                JSONObject adv_analytic_settings = new JSONObject();
                    // The analytics menu is only for SDAdmin with the config flag true. It counts
                    // as integrated when getAdvancedAnalyticsAppUrl yields a URL, which is then
                    // sent.
                    if(sdpAuthUtil.isUserPermitted(request, "SDAdmin")){
                        String isenabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("ADVANCED_ANALYTICS_MENU_TECH","ADVANCEDANALYTICPLUS");
                        if ("true".equals(isenabled)) {
                            isAdv_Anal_enabled = true;
                        String analytics_url=getAdvancedAnalyticsAppUrl();

                        if(analytics_url!=null){
                             isAnalyticsIntegrated= true;
                             adv_analytic_settings.put("url", analytics_url);
                        }
                        adv_analytic_settings.put("isintegrated", isAnalyticsIntegrated);
                        }
                    }
                adv_analytic_settings.put("isenabled", isAdv_Anal_enabled);
                headerJson.put("adv_analytics_menu", adv_analytic_settings);

                               

                // Add OpManager Menu Option
                boolean is_opm_menu_enabled=false;
                boolean isOPMIntegrated = IntegrationUtil.getInstance().isMEAppIntegrated("OpManager");
                JSONObject opm_settings = new JSONObject();

                // Enabled when its promotion flag holds and the integration service is enabled.
                // The URL is added only when the app is integrated, so enabled does not imply
                // integrated.
                if (canShowOPMPromotionIcon) {
                        String isOPMEnabled=IntegrationUtil.getInstance().isServiceEnabled("OpManager")?"true":"false";
                        if ("true".equals(isOPMEnabled)) {
                        is_opm_menu_enabled = true;
                            opm_settings.put("isintegrated", isOPMIntegrated);
                            if (isOPMIntegrated) {
                                String opmURL = IntegrationUtil.getInstance().getMEAppURL("OpManager");
                                opm_settings.put("url", opmURL);
                            }
                    }
                }
                opm_settings.put("isenabled", is_opm_menu_enabled);

                headerJson.put("opm_menu", opm_settings);
                //Add APM Menu Option
                boolean is_apm_menu_enabled=false;
                boolean isAPMIntegrated = IntegrationUtil.getInstance().isMEAppIntegrated("Applications Manager");
                JSONObject apm_settings = new JSONObject();

                // Same pattern as the previous menu, gated by the CMDB-only promotion flag.
                if (canShowAPMPromotionIcon) {
                    String isOPMEnabled=IntegrationUtil.getInstance().isServiceEnabled("Applications Manager")?"true":"false";
                    if ("true".equals(isOPMEnabled)){
                        is_apm_menu_enabled = true;
                        apm_settings.put("isintegrated", isAPMIntegrated);
				            if (isAPMIntegrated) {
                            String opmURL = IntegrationUtil.getInstance().getMEAppURL("Applications Manager");
                            apm_settings.put("url", opmURL);
                            }
                     }
                }
                apm_settings.put("isenabled", is_apm_menu_enabled);
                 headerJson.put("apm_menu", apm_settings);
                // Add PMP Menu Option to header
                boolean is_pmp_menu_enabled=false;
                boolean isPMPIntegrated = IntegrationUtil.getInstance().isMEAppIntegrated("Password Manager Pro");
                JSONObject pmp_settings = new JSONObject();
                // Unlike the neighbouring menus, this one is reported enabled only when it is also
                // integrated. An enabled service that is not integrated yields isintegrated false
                // and isenabled false.
                if(sdpAuthUtil.isUserPermitted(request, "SDAdmin") && isITHelpdesk){
                        String isPMPEnabled=IntegrationUtil.getInstance().isServiceEnabled("Password Manager Pro")?"true":"false";
                        if ("true".equals(isPMPEnabled)) {
                        pmp_settings.put("isintegrated", isPMPIntegrated);
                            if (isPMPIntegrated) {
                                 is_pmp_menu_enabled = true;
                                 String pmpURL = IntegrationUtil.getInstance().getMEAppURL("Password Manager Pro");
                    		 pmp_settings.put("url", pmpURL);
                    }
                }
                }
                pmp_settings.put("isenabled", is_pmp_menu_enabled);
                headerJson.put("pmp_menu", pmp_settings);

                // Add PAM360 Menu Option to header
                boolean is_pam360_menu_enabled=false;
                boolean isPAM360Integrated = IntegrationUtil.getInstance().isMEAppIntegrated("PAM360");
                JSONObject pam360_settings = new JSONObject();
                // SDAdmin on an IT helpdesk with the service enabled gets this menu enabled
                // whether or not it is integrated; the URL needs integration.
                if(sdpAuthUtil.isUserPermitted(request, "SDAdmin") && isITHelpdesk){

                        String isPAM360Enabled = IntegrationUtil.getInstance().isServiceEnabled("PAM360")?"true":"false";
                        if ("true".equals(isPAM360Enabled)) {
                        is_pam360_menu_enabled = true;
                        pam360_settings.put("isintegrated", isPAM360Integrated);
				if (isPAM360Integrated) {
                                 String pam360URL = IntegrationUtil.getInstance().getMEAppURL("PAM360");
                    		 pam360_settings.put("url", pam360URL);
                            }
                    }
                }
                    pam360_settings.put("isenabled", is_pam360_menu_enabled);
                    headerJson.put("pam360_menu", pam360_settings);
                // Add EventLog Analyzer Menu Option to header
                boolean is_ela_menu_enabled=false;
                boolean isELAIntegrated = IntegrationUtil.getInstance().isMEAppIntegrated("Eventlog Analyzer");
                JSONObject ela_settings = new JSONObject();
                // Same rule as the previous menu: enabled with the service, URL only when
                // integrated.
                if(sdpAuthUtil.isUserPermitted(request, "SDAdmin") && isITHelpdesk){
                        String isELAEnabled = IntegrationUtil.getInstance().isServiceEnabled("Eventlog Analyzer")?"true":"false";
                        if ("true".equals(isELAEnabled)) {
                            is_ela_menu_enabled = true;
                            ela_settings.put("isintegrated", isELAIntegrated);
				    if (isELAIntegrated) {
                            String elaURL = IntegrationUtil.getInstance().getMEAppURL("Eventlog Analyzer");
                    		ela_settings.put("url", elaURL);
                            }
                        }
                }
                            ela_settings.put("isenabled", is_ela_menu_enabled);
                            headerJson.put("ela_menu", ela_settings);
                
                // Add ADSSSP Menu Option
                boolean isADSSPIntegrated = IntegrationUtil.getInstance().isMEAppIntegrated("ADSelfService Plus");
                boolean isADSSPPluginMode = false;
                // Plugin mode is read from a technician key or a requester key, depending on user
                // type. Technician is matched case-sensitively and requester case-insensitively,
                // and any other type leaves it off. Integrated setups send the app URL; others
                // send a download link.
                if(isITHelpdesk){
                    if ("Technician".equals(usertype)) {
                        isADSSPPluginMode = IntegrationUtil.getInstance().isMEAppEnabled("ADSELFSERVICE", "ADSSP_PLUGIN_TECH");
                    }else if (usertype.equalsIgnoreCase("requester")){
                        isADSSPPluginMode = IntegrationUtil.getInstance().isMEAppEnabled("ADSELFSERVICE", "ADSSP_PLUGIN_REQ");
                    } 
                }
                
                JSONObject adSSPSettings =  new JSONObject();
                                  
                adSSPSettings.put("isenabled", isADSSPPluginMode);
                if(isADSSPPluginMode){                   
                    adSSPSettings.put("isintegrated", isADSSPIntegrated);
                                            
                    if (isADSSPIntegrated) {
                        String appURL = IntegrationUtil.getInstance().getMEAppURL("ADSelfService Plus");
                        adSSPSettings.put("data_url", appURL);                        
                    } else {
                            JSONObject adSSPLink = new JSONObject(); 
                            String adSSPUrl = bnd.getString("sdp.adssp.menus.servernotconfigure.infomessage.downloadurl");
                            adSSPLink.put("url", adSSPUrl);
                        adSSPSettings.put("download", adSSPLink);
                    }
                }                
                headerJson.put("ad_self_service_menu", adSSPSettings);   
                    // Add External Links UI Settings
                 JSONObject creatorLinkSettings = getCreatorLinkSettings(userId);
                 // External links come from getCreatorLinkSettings for the same user and are built
                 // only in this non-asset branch.
                 headerJson.put("external_links", creatorLinkSettings);
             }
             
                //Product OverView
            boolean showTechSpace = false;
            String toShowProductOverview = GlobalConfigUtil.getInstance().getGlobalConfigValue("toShowProductOverview","Product_Overview");
            JSONObject productOverviewMenu = new JSONObject();
            boolean showProductOverviewMenu = false;
            // The product overview shows only for SDAdmin when toShowProductOverview is true.
            if("true".equals(toShowProductOverview) && sdpAuthUtil.isUserPermitted(request,"SDAdmin")){
                showProductOverviewMenu = true;
            }
            productOverviewMenu.put("isenabled", showProductOverviewMenu);
            headerJson.put("product_overview", productOverviewMenu);
            
             // Add Technician Space UI Settings
             JSONObject techSpace = new JSONObject();
             if(TechnicianSpaceUtil.getInstance().isTSEnabled()) {
                 showTechSpace = true;   
             }
             techSpace.put("isenabled", showTechSpace);
             headerJson.put("dynamic_notification_menu", techSpace);
             
             if (!isAssetBuild) {
            // To enable chat

                JSONObject chatObj = new JSONObject();
                //No chat in esm directory
                boolean isChatEnabled = !MDHThreadLocal.isESMDirectory() && sdpBridge.isChatEnabled(userId, usertype);
                // Outside the ESM directory, the bridge decides from user id and user type whether
                // chat is enabled.
                chatObj.put("isenabled", isChatEnabled);
                headerJson.put("chat_notification", chatObj);

                // To display alert over header in case of new message
                if ("Technician".equals(usertype) && isChatEnabled) {
                    // Technicians with chat enabled get is_new_chats when any in-memory chat
                    // message exists for their id; otherwise the key is absent.
                    List<Message> chatMessageList = NotificationUtil.getInstance().getUserChatMemoryMessages(userId.toString());
                    int len = chatMessageList.size();
                    if (len > 0) {
                        headerJson.put("is_new_chats", true);
                    }

                }
                //Call
                boolean isCallActive = false;
                // A call counts as active only when telephony is enabled and the bridge reports an
                // active call.
                if (sdpBridge.isTelephonyEnabled(userId) && sdpBridge.isCallActive(userId)) {
                    isCallActive = true;
                }
                headerJson.put("is_call_active", isCallActive);
            }
            // DC and UEM banners for SDAdmin users on IT helpdesks. Many flags below follow one
            // pattern: not a demo setup, admin, Assets module on, and the user preference of the
            // same name either unset or true. A user who dismissed a banner stores false and stops
            // seeing it. Example: preference dc_deploy_timeout set to false keeps that flag false
            // whatever IS_TIMEOUT says.
            if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && isITHelpdesk) {
                boolean isDCReachable = DCBundlingUtil.getInstance().isDCConfigured(false);
                boolean isDeployed = DCBundlingUtil.getInstance().isDCDeployed();
                boolean isAdmin = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
                // The integration state is read again here, replacing the value fetched earlier
                // for the DC menu.
                isDCIntegrated = IntegrationUtil.getInstance().isMEAppIntegrated("UEM Products");
                boolean ishttps = false;
                // ishttps is true only when the integration configuration's protocol is https. A
                // missing key or a failed lookup leaves it false.
                try {
                    JSONObject dcAppJSON = null;
                    dcAppJSON = IntegrationUtil.getInstance().getIntegrationServiceConfiguration("UEM Products");
                    String proto = "";
                    if (dcAppJSON.has("protocol")) {
                        proto = dcAppJSON.getString("protocol");
                    }
                    if ("https".equals(proto)) {
                        ishttps = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String old_scan_allowed = GlobalConfigUtil.getInstance().getGlobalConfigValue("OLD_SCAN_ENABLED", "DESKTOPCENTRAL", "false");
                // A null config value counts as false.
                boolean isSpecialBuild = old_scan_allowed == null ? false : Boolean.parseBoolean(old_scan_allowed);
                boolean isDemoSetup = SDDataManager.getInstance().isDemoBuild();
                boolean isDCHTTP = false;
                boolean isDCHTTPS = false;

                if (((!isDemoSetup && isAdmin) && isAssetModuleEnabled) && (ServiceDeskUtil.getInstance().getUserPreference(request, "dc_service_down_admin") == null || Boolean.parseBoolean(ServiceDeskUtil.getInstance().getUserPreference(request, "dc_service_down_admin")))) {
                    // Reported as down when DC is deployed but not reachable. The error message
                    // falls back to the DC_NOT_RUNNING text when no connection status is recorded.
                    if (!isDCReachable && isDeployed) {
                        headerJson.put("dc_service_down_admin", true);
                        headerJson.put("dc_error_message", UEMMetaDataUtil.getDcConnectionStatus() == null ? UEMMetaDataUtil.DCConnectionStatus.DC_NOT_RUNNING.message : UEMMetaDataUtil.getDcConnectionStatus().message);
                    } else {
                        headerJson.put("dc_service_down_admin", false);
                    }
                } else {
                    headerJson.put("dc_service_down_admin", false);
                }
                
               boolean isSIEMIntegrated = IntegrationUtil.getInstance().isMEAppIntegrated("Eventlog Analyzer");
               headerJson.put("isSIEMIntegrated", isSIEMIntegrated);
                // isSIEMIntegrated is always sent, the down flag only when integrated. The down
                // flag is true for non-demo admins whose server is unreachable.
                if (isSIEMIntegrated) {
			boolean isSIEMreachable = IntegrationUtil.getInstance().isSIEMServerReachable();
			if ((!isDemoSetup && isAdmin) &&  !isSIEMreachable) {
				headerJson.put("is_SIEM_Server_down", true);
			} else {
				headerJson.put("is_SIEM_Server_down", false);
			}
		}
                // The rebranding message needs a non-demo setup with OLD_SCAN_ENABLED true, admin,
                // Assets, the preference, DC deployed with installed status, and the integrated
                // product name equal to the one tested.
                headerJson.put("dc_rebranding_message", ((!isDemoSetup && isSpecialBuild) && (isAdmin) && isAssetModuleEnabled && ((ServiceDeskUtil.getInstance().getUserPreference(request, "dc_rebranding_message") == null || Boolean.parseBoolean(ServiceDeskUtil.getInstance().getUserPreference(request, "dc_rebranding_message")))) && (isDeployed) && (DCBundlingUtil.DC_STATUS_INSTALLED.equals(DCBundlingUtil.getInstance().getDCStatus()) && DCBundlingUtil.getInstance().getIntegProdName().equals("Endpoint Central"))));
                headerJson.put("uem_prods_supported_message", ((!isDemoSetup && isAdmin) && isAssetModuleEnabled && (!isDCIntegrated) && "true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("OLD_SCAN_ENABLED", "DESKTOPCENTRAL")) == true && (ServiceDeskUtil.getInstance().getUserPreference(request, "uem_prods_supported_message") == null || Boolean.parseBoolean(ServiceDeskUtil.getInstance().getUserPreference(request, "uem_prods_supported_message")))));

                if (((!isDemoSetup && isAdmin) && isDCIntegrated && isAssetModuleEnabled) && (ServiceDeskUtil.getInstance().getUserPreference(request, "dc_service_running_http") == null || Boolean.parseBoolean(ServiceDeskUtil.getInstance().getUserPreference(request, "dc_service_running_http")))) {
                    // Flags a protocol mismatch: DC reachable over plain HTTP while this request's
                    // scheme is https. The HTTPS check below handles the mirror case.
                    if (isDCReachable && !(ishttps)) {
                        new SDClientUtil();
                        isDCHTTP = "https".equalsIgnoreCase(SDClientUtil.getRequestScheme());
                    } else {
                        isDCHTTP = false;
                    }
                    headerJson.put("dc_service_running_http", isDCHTTP);

                }  else {
                    headerJson.put("dc_service_running_http", false);
                } 

                if (((!isDemoSetup && isAdmin) && isDCIntegrated && isAssetModuleEnabled) && (ServiceDeskUtil.getInstance().getUserPreference(request, "dc_service_running_https") == null || Boolean.parseBoolean(ServiceDeskUtil.getInstance().getUserPreference(request, "dc_service_running_https")))) {
                    if (isDCReachable && ishttps) {
                        new SDClientUtil();
                        isDCHTTPS = "http".equalsIgnoreCase(SDClientUtil.getRequestScheme());
                    } else {
                        isDCHTTPS = false;
                    }
                    headerJson.put("dc_service_running_https", isDCHTTPS);
                }  else {
                    headerJson.put("dc_service_running_https", false);
                }

                boolean donotShowSecurityUpdateMsg = false;
                // When the default agent message is needed, its details are always sent, but the
                // show flag is still gated by demo, admin, Assets and the preference. The details
                // also decide the suppression flag that the later banner checks use.
                if (isDCReachable && isAssetModuleEnabled && DCBundlingUtil.getInstance().isDCDefaultAgentNowMessageRequired()) {// DC is reachable and UEMS agent is in default
                    headerJson.put("show_dc_default_agent_message", !isDemoSetup && isAdmin && isAssetModuleEnabled && (ServiceDeskUtil.getInstance().getUserPreference(request, "show_dc_default_agent_message") == null || Boolean.parseBoolean(ServiceDeskUtil.getInstance().getUserPreference(request, "show_dc_default_agent_message"))));
                    JSONObject defaultMsgJSON = DCBundlingUtil.getInstance().getDefaultAgentMsgJson();
                    headerJson.put("dc_default_agent_message_details", defaultMsgJSON);
                    if (defaultMsgJSON.has("isUnsupportedVersion") && defaultMsgJSON.optBoolean("isUnsupportedVersion")) {// If server version is unsupported then donot show security update
                        donotShowSecurityUpdateMsg = true;
                    }
                }

                // donotShowSecurityUpdateMsg is reused: it becomes the dc_incompatible flag, and
                // when that is true, the upgrade banner below is suppressed. Example: a reachable,
                // incompatible, integrated DC for a non-demo admin with no preference set gives
                // dc_incompatible true and dc_upgrade_latest_version false.
                if (!donotShowSecurityUpdateMsg && UEMMetaDataUtil.getIsReachable() && !(UEMMetaDataUtil.isUEMCompatible())) {
                    donotShowSecurityUpdateMsg = !isDemoSetup && isAdmin && isAssetModuleEnabled && isDCIntegrated && isDCReachable && (ServiceDeskUtil.getInstance().getUserPreference(request, "dc_incompatible") == null || Boolean.parseBoolean(ServiceDeskUtil.getInstance().getUserPreference(request, "dc_incompatible")));
                    headerJson.put("dc_incompatible", donotShowSecurityUpdateMsg);
                }

                // The upgrade banner also needs SHOW_DC_SECURITY_UPDATE_MSG true and
                // isDCUpgMsgBanner, which is false while a stored postponement end time lies in
                // the future.
                headerJson.put("dc_upgrade_latest_version", (!isDemoSetup && isAdmin) && isAssetModuleEnabled && (isDCIntegrated && isDCReachable) && ("true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("SHOW_DC_SECURITY_UPDATE_MSG", "DESKTOPCENTRAL"))) && ((true == isDCUpgMsgBanner()) && (!donotShowSecurityUpdateMsg)));
                headerJson.put("dc_patch_url", DCBundlingUtil.getDCUpgradeLink());
                // The end-of-support flag needs a DC_EOS_MSG value other than 0 and no future
                // postponement from isDCEOSMsgBanner. The raw DC_EOS_MSG value is sent separately.
                headerJson.put("dc_eos_msg_check", (!isDemoSetup && isAdmin) && isAssetModuleEnabled && (isDCIntegrated && isDCReachable) && (!("0".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("DC_EOS_MSG", "DESKTOPCENTRAL")))) && (true == isDCEOSMsgBanner()));
                headerJson.put("dc_eos_msg", GlobalConfigUtil.getInstance().getGlobalConfigValue("DC_EOS_MSG", "DESKTOPCENTRAL"));
                headerJson.put("dc_show_https_msg", (!isDemoSetup && isAdmin) && ishttps && (ServiceDeskUtil.getInstance().getUserPreference(request, "dc_show_https_msg") == null || Boolean.parseBoolean(ServiceDeskUtil.getInstance().getUserPreference(request, "dc_show_https_msg"))) && ("true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("SHOW_HTTPS_ENFORCED_MSG", "DESKTOPCENTRAL"))));
		headerJson.put("dc_download_and_deploy_message", (!isDemoSetup && isAdmin) && isAssetModuleEnabled && ((ServiceDeskUtil.getInstance().getUserPreference(request,"dc_download_and_deploy_message") == null || Boolean.parseBoolean(ServiceDeskUtil.getInstance().getUserPreference(request,"dc_download_and_deploy_message"))) && DCBundlingUtil.getInstance().isDCDeployMessageRequired()));
		headerJson.put("dc_deploy_timeout",(((!isDemoSetup) && isAdmin) && isAssetModuleEnabled) && ((ServiceDeskUtil.getInstance().getUserPreference(request,"dc_deploy_timeout") == null || Boolean.parseBoolean(ServiceDeskUtil.getInstance().getUserPreference(request,"dc_deploy_timeout"))) &&  "true".equals(DCBundlingUtil.getInstance().getDCParameter("IS_TIMEOUT"))));
                headerJson.put("dc_deployment_success", ((!isDemoSetup && isAdmin) && isAssetModuleEnabled && isDCReachable) && ((ServiceDeskUtil.getInstance().getUserPreference(request,"dc_deployment_success") == null || Boolean.parseBoolean(ServiceDeskUtil.getInstance().getUserPreference(request,"dc_deployment_success"))) && (DCBundlingUtil.DC_STATUS_INSTALLED.equals(DCBundlingUtil.getInstance().getDCStatus())) && "true".equals(DCBundlingUtil.getInstance().getDCParameter("SHOW_HEADER_SUCCESS"))));
                // Convert-to-free depends on ViewInventoryWS instead of admin and applies only
                // when CONVERTFREE is true; dc_url is sent only in that case.
                if(isAssetModuleEnabled && "true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("CONVERTFREE", "DESKTOPCENTRAL"))) {
                    headerJson.put("dc_convert_to_free", !isDemoSetup && isAssetModuleEnabled  && ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS") && (ServiceDeskUtil.getInstance().getUserPreference(request, "dc_convert_to_free") == null || Boolean.parseBoolean(ServiceDeskUtil.getInstance().getUserPreference(request, "dc_convert_to_free")))) ;
                    headerJson.put("dc_url", DCCommonUtil.getInstance().getDCAppURL());
                } else {
                    headerJson.put("dc_convert_to_free", false);
                }
                int ecBuildNumber = UEMMetaDataUtil.getBuildNumber();
                // The connection status flag is added only when DC is integrated and reachable,
                // SHOW_SDP_REACHABLE_MESSAGE is true and the UEM build number is at least the
                // value tested. Otherwise the key is absent.
                if (isDCIntegrated && isDCReachable && "true".equals(DCBundlingUtil.getInstance().getDCParameter("SHOW_SDP_REACHABLE_MESSAGE")) && ecBuildNumber >= 114254001) {
                    headerJson.put("showSDPConnectionStatus", ((!isDemoSetup && isAdmin) && isAssetModuleEnabled && isDCReachable) && ((ServiceDeskUtil.getInstance().getUserPreference(request,"UEMwithSDPConnectionMessage") == null || Boolean.parseBoolean(ServiceDeskUtil.getInstance().getUserPreference(request,"UEMwithSDPConnectionMessage"))) && (DCBundlingUtil.DC_STATUS_INSTALLED.equals(DCBundlingUtil.getInstance().getDCStatus())) && "true".equals(DCBundlingUtil.getInstance().getDCParameter("SHOW_SDP_REACHABLE_MESSAGE"))));
                }
            } else if (isITHelpdesk && (!SDDataManager.getInstance().isDemoBuild()) && (isAssetModuleEnabled) && (ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS")) && (ServiceDeskUtil.getInstance().getUserPreference(request, "dc_service_down") == null || Boolean.parseBoolean(ServiceDeskUtil.getInstance().getUserPreference(request, "dc_service_down")))) {
                // Non-admin users with ViewInventoryWS on IT helpdesks get dc_service_down only
                // when DC is not configured but its status is installed; otherwise the key is
                // absent.
                if (!DCBundlingUtil.getInstance().isDCConfigured(false)) {
                    if (DCBundlingUtil.DC_STATUS_INSTALLED.equals(DCBundlingUtil.getInstance().getDCStatus())) {
                        headerJson.put("dc_service_down", true);
                        headerJson.put("dc_error_message", UEMMetaDataUtil.getDcConnectionStatus() == null ? UEMMetaDataUtil.DCConnectionStatus.DC_NOT_RUNNING.message : UEMMetaDataUtil.getDcConnectionStatus().message);
                    } 
                } 
            }
            // UEM product names and the Lucene search state are sent to every user.
            headerJson.put("uem_prod_names", DCBundlingUtil.getInstance().getUEMProdName());
            headerJson.put("is_lucene_search_enabled", LuceneIndexUtil.getInstance().isLuceneSearchEnabled());
             // Add the quick search content

             JSONArray searchItemArr = new JSONArray();
             JSONObject searchJson;
             String searchPersonalize = null;
             // The default request search scope comes from a per-user personalization key.
             // Technicians fall back to wo_requestid; for other users it can stay null, and then
             // the configuration key vanishes when it is put into search_items.
             if(sdUtil.isServiceDeskBuild()){
                 searchPersonalize = PersonalizationUtil.getInstance().getUserPersonalization("req_search_"+userId, "search_keyword");
             }
             //requests
             if("Technician".equals(usertype)){
                 // Global search needs a service desk build with Lucene search enabled, and under
                 // MSP or SCP also the search-across feature flag.
                 if(sdUtil.isServiceDeskBuild() && LuceneIndexUtil.getInstance().isLuceneSearchEnabled() && (!ServiceDeskUtil.isMSPOrSCP() || FeatureConfigurator.IS_SEARCH_ACROSS_ENABLED)){
                     JSONObject gsJson = new JSONObject();
                     gsJson.put("i18n_key", "sdp.search.global");
                     gsJson.put("id", "global_search");
                     gsJson.put("url", "SearchN.do?mode=GS");
                     searchItemArr.put(gsJson);
                 }
                 if(searchPersonalize == null){
                     searchPersonalize = "wo_requestid";
                 }
                 // The request scope lists its searchable sub-fields, with tags added on service
                 // desk builds. Its configuration is read from the shared req_search key with
                 // default requestid. An archived-request scope follows with a fixed configuration
                 // of requestid.
                 if(sdpAuthUtil.isUserPermitted(request, "ViewRequests")) {
                     searchJson = new JSONObject();
                     searchJson.put("i18n_key", "sdp.header.requests");
                     searchJson.put("id", "requests");
                     JSONArray subitems = new JSONArray();

                     JSONObject itemjson = new JSONObject();
                     itemjson.put("i18n_key", "sdp.admin.requestdefault.search");
                     itemjson.put("data_skey", "default");
                     subitems.put(itemjson);

                     itemjson = new JSONObject();
                     itemjson.put("i18n_key", "sdp.common.notes");
                     itemjson.put("data_skey", "notes");
                     subitems.put(itemjson);

                     itemjson = new JSONObject();
                     itemjson.put("i18n_key", "sdp.common.worklog");
                     itemjson.put("data_skey", "worklog");
                     subitems.put(itemjson);

                     itemjson = new JSONObject();
                     itemjson.put("i18n_key", "sdp.reportcols.mod1.resolution");
                     itemjson.put("data_skey", "resolution");			
                     subitems.put(itemjson);

                     itemjson = new JSONObject();
                     itemjson.put("i18n_key", "sdp.requests.common.requestid");
                     itemjson.put("data_skey", "requestid");
                     subitems.put(itemjson);
                     if(sdUtil.isServiceDeskBuild()){
                    itemjson = new JSONObject();
                    itemjson.put("i18n_key", "sdp.advsearch.tag");
                    itemjson.put("data_skey", "tags");
                    subitems.put(itemjson);
                     }

                     searchJson.put("items", subitems);
                     String personalize = PersonalizationUtil.getInstance().getUserPersonalization("req_search","search_keyword");

                     if (personalize == null) {
                         personalize = "requestid";
                     }
                     searchJson.put("configuration", personalize);
                     searchItemArr.put(searchJson);

                     JSONObject searchJson1 = new JSONObject();
                     searchJson1.put("i18n_key", "sdp.archive.arcRequests");
                     searchJson1.put("id", "arcrequests");
                     JSONArray arcSubitems = new JSONArray();		
                     itemjson = new JSONObject();
                     itemjson.put("i18n_key", "sdp.admin.requestdefault.search");
                     itemjson.put("data_skey", "default");
                     arcSubitems.put(itemjson);

                     itemjson = new JSONObject();
                     itemjson.put("i18n_key", "sdp.requests.common.requestid");
                     itemjson.put("data_skey", "requestid");		
                     arcSubitems.put(itemjson);

                     searchJson1.put("items", arcSubitems);
                     searchJson1.put("configuration", "requestid");
                     searchItemArr.put(searchJson1);
                 }

                //problems
                 if(ServiceDeskUtil.getInstance().isModuleEnabled(PROBLEM_MODULE) && sdpAuthUtil.isUserPermitted(request, "ViewProblems")) {
                     searchJson = new JSONObject();
                     searchJson.put("i18n_key", "sdp.header.problems");
                     searchJson.put("id", "problems");
                     searchItemArr.put(searchJson);
                 }
                 
                 //maintenance
                if (ServiceDeskUtil.getInstance().isModuleEnabled(MAINTENANCE_MODULE) && sdpAuthUtil.isUserPermitted(request, "ViewRequestMaintenances")) {
                    searchJson = new JSONObject();
                    searchJson.put("i18n_key", "common.maintenance");
                    searchJson.put("id", "maintenances");
                    searchItemArr.put(searchJson);
                }
                 
                 //Space
                  if ("facility".equalsIgnoreCase(MDHSettings.getInstance().getPortalShortNameForHelpdesk()) && ServiceDeskUtil.getInstance().isModuleEnabled(SPACE_MODULE) && sdpAuthUtil.isUserPermitted(request, "ViewSpace")){
                    // Space search exists only when the helpdesk's portal short name is facility,
                    // the Space module is on and ViewSpace is permitted.
                    searchJson = new JSONObject();
                    searchJson.put("i18n_key", "sdp.header.space");
                    searchJson.put("id", "spaces");
                    searchItemArr.put(searchJson);
                 }  

		//inevntory 
		if(ServiceDeskUtil.getInstance().isModuleEnabled(ASSET_MODULE) && sdpAuthUtil.isUserPermitted(request, "ViewInventoryWS")){
			searchJson = new JSONObject();
			searchJson.put("i18n_key", "sdp.header.inventory");
			searchJson.put("id", "assets");
			searchItemArr.put(searchJson);
                    // IT helpdesks add separate computer and software scopes after the assets
                    // scope.
                    if(MDHSettings.getInstance().isITHelpdesk()){
                        JSONObject searchJson1 = new JSONObject();
                        searchJson1.put("i18n_key", "sdp.inventory.detailWS.computerTitle");
                        searchJson1.put("id", "asset_computer");
                        searchItemArr.put(searchJson1);	 
                        JSONObject searchJson2 = new JSONObject();
                        searchJson2.put("i18n_key", "sdp.header.software");
                        searchJson2.put("id", "software");
                        searchItemArr.put(searchJson2);
                     }
		}

		//Cmdb
		if(ServiceDeskUtil.getInstance().isModuleEnabled(CMDB_MODULE) && sdpAuthUtil.isUserPermitted(request, "ViewCI")  && !AssetUtil.getIsRemote()){   
			searchJson = new JSONObject();
			searchJson.put("i18n_key", "ae.cmdb.search.cis");
			searchJson.put("id", "cis");
			searchItemArr.put(searchJson);
		}

		//Purchase Quick Search
		if(ServiceDeskUtil.getInstance().isModuleEnabled(PURCHASE_MODULE) && sdpAuthUtil.isUserPermitted(request, "ViewPurchaseOrder") && !AssetUtil.getIsRemote()){   
			searchJson = new JSONObject();
			searchJson.put("i18n_key", "sdp.header.purchase");
			searchJson.put("id", "purchase");
			searchItemArr.put(searchJson);
		}

                //Contracts Quick Search
		if(ServiceDeskUtil.getInstance().isModuleEnabled(CONTRACT_MODULE) && sdpAuthUtil.isUserPermitted(request, "ViewContract")  && !AssetUtil.getIsRemote()){   
			searchJson = new JSONObject();
			searchJson.put("i18n_key", "sdp.header.contracts");
			searchJson.put("id", "contracts");
			searchItemArr.put(searchJson);
		}
             }else {
                 // Non-technicians get only the request scope, when permitted, before the shared
                 // scopes below.
                 if(sdpAuthUtil.isUserPermitted(request, "ViewRequests")) {
                     searchJson = new JSONObject();
                     searchJson.put("i18n_key", "sdp.header.requests");
                     searchJson.put("id", "requests");
                     searchItemArr.put(searchJson);
                 }
             }

                // Custom modules with the lucene feature become scopes; the id drops the first
                // character of the module path, so path /vendors gives id vendors.
                if(CustomModuleUtil.isCustomModuleEnabled()) {
                    List<SDModule> customModules = SDModuleUtil.getWebTabCustomModules(false);
                    for(SDModule module: customModules) {
                        if(module.isFeatureEnabled("lucene")) {
                            JSONObject searchJson3 = new JSONObject();
                            searchJson3.put("i18n_key", module.getDisplayPluralName());
                            searchJson3.put("id", module.getPath().substring(1));
                            searchItemArr.put(searchJson3);
                        }
                    } 
                }

                //Releases and Changes Quick Search
		if(!MDHThreadLocal.isESMDirectory() && ServiceDeskUtil.getInstance().isModuleEnabled(CHANGE_MODULE) && sdpBridge.toAccessReleaseModule()){   
                    // Both this scope and the next one test the change module and are skipped in
                    // the ESM directory; the bridge decides access to each.
                    searchJson = new JSONObject();
                    searchJson.put("i18n_key", "admin.module.releases");
                    searchJson.put("id", "releases");
                    searchItemArr.put(searchJson);		
		}
                if(!MDHThreadLocal.isESMDirectory() && ServiceDeskUtil.getInstance().isModuleEnabled(CHANGE_MODULE) && sdpBridge.toAccessChangeModule()){
                    searchJson = new JSONObject();
                    searchJson.put("i18n_key", "sdp.header.changes");
                    searchJson.put("id", "changes");
                    searchItemArr.put(searchJson);
		}

                //Project Quick Search
                if(!MDHThreadLocal.isESMDirectory() && !isAssetBuild && ServiceDeskUtil.getInstance().isModuleEnabled(PROJECT_MODULE) && sdpBridge.isUserAllowedToViewProjectsTab()){
                    searchJson = new JSONObject();
                    searchJson.put("i18n_key", "sdp.header.projects");
                    searchJson.put("id", "projects");
                    searchItemArr.put(searchJson);
		}

                //Solutions Quick Search
                if(!MDHThreadLocal.isESMDirectory() && (("Technician".equals(usertype) && sdpAuthUtil.isUserPermitted(request, "ViewSolutions")) || ("Requester".equals(usertype) && sdpBridge.canRequesterAccessSolution() &&  (!ServiceDeskUtil.isMSPOrSCP() || !ServiceDeskUtil.getInstance().isSalesRepSDUserType()))))
                {   
                    // Solutions are searchable by technicians with ViewSolutions, or by requesters
                    // the bridge allows, where MSP and SCP setups also exclude sales
                    // representative users. The configuration defaults to default.
                    searchJson = new JSONObject();
                    searchJson.put("i18n_key", "sdp.header.solutions");
                    searchJson.put("id", "solutions");

                    JSONArray subitems = new JSONArray();

                    JSONObject itemjson = new JSONObject();
                    itemjson.put("i18n_key", "sdp.admin.requestdefault.search");
                    itemjson.put("data_skey", "default");
                    subitems.put(itemjson);

                    itemjson = new JSONObject();
                    itemjson.put("i18n_key", "sdp.solutions.search.fields.title");
                    itemjson.put("data_skey", "title");
                    subitems.put(itemjson);

                    itemjson = new JSONObject();
                    itemjson.put("i18n_key", "sdp.solutions.search.fields.description");
                    itemjson.put("data_skey", "description");
                    subitems.put(itemjson);

                    itemjson = new JSONObject();
                    itemjson.put("i18n_key", "sdp.solutions.search.fields.topic");
                    itemjson.put("data_skey", "topic");
                    subitems.put(itemjson);

                    itemjson = new JSONObject();
                    itemjson.put("i18n_key", "sdp.solutions.search.fields.keywords");
                    itemjson.put("data_skey", "keywords");
                    subitems.put(itemjson);

                    searchJson.put("items", subitems);
                    String personalize = PersonalizationUtil.getInstance().getUserPersonalization("sol_search","search_keyword");

                    if (personalize == null) {
                        personalize = "default";
                    }
                    searchJson.put("configuration", personalize);
                    searchItemArr.put(searchJson);
                }

                //Users Quick Search
		if("Technician".equals(usertype) && sdUtil.isUserContainsRole("SDAdmin")){
			// SDAdmin technicians get the system log scope, and outside MSP licenses also the
			// users scope.
			searchJson = new JSONObject();
			searchJson.put("i18n_key", "sdp.header.systemlog");
			searchJson.put("id", "support");
                        searchItemArr.put(searchJson); 
                        if(!ServiceDeskUtil.getInstance().isMSPLicense()) {
                            searchJson = new JSONObject();
                            searchJson.put("i18n_key", "sdp.admin.leftpanel.users");
                            searchJson.put("id", "admin");
                            searchItemArr.put(searchJson);      	
                        }
		}
                if (!isAssetBuild) {
                    // Asset builds always report recent items on and quick create off. Elsewhere,
                    // quick create needs the bridge flag, a technician and CreateRequests;
                    // is_exclude_tech is true when the requester search option is RequesterOnly.
                    boolean isRecentItemsEnabled = !(sdpBridge.isRecentItemsDisabled());
                    headerJson.put("is_recent_items_enabled", isRecentItemsEnabled);
                    headerJson.put("is_quick_create_enabled",(sdpBridge.isQuickCreateEnabled() && "Technician".equals(usertype) && sdpAuthUtil.isUserPermitted(request, "CreateRequests")));
                    headerJson.put("is_exclude_tech",("RequesterOnly".equalsIgnoreCase(ServiceDeskUtil.getInstance().getReqSearchOption())));
                } else {
                    headerJson.put("is_recent_items_enabled", true);
                    headerJson.put("is_quick_create_enabled", false);

                }

             JSONObject searchItems = new JSONObject();
             searchItems.put("items", searchItemArr);
             // configuration carries the per-user default scope resolved above, or nothing when it
             // stayed null.
             searchItems.put("configuration", searchPersonalize);
            headerJson.put("search_items", searchItems);

            // Get the help link url
            JSONObject helpLink = new JSONObject();
            String helpUrl = null;
            // The help URL comes from the resource bundle, except on asset builds, which use a
            // fixed page.
            if (!isAssetBuild) {
                helpUrl = bnd.getString("sdp.help.link");
            } else {
                helpUrl = "https://www.vendor.example/products/asset-explorer/help/index.html";
            }
            helpLink.put("url", helpUrl);
            headerJson.put("help", helpLink);  
            
            // SSL and restart notices for SDAdmin. The restart notice shows when the cache says a
            // restart is pending and this user has not marked it read; with no read map it shows
            // for every admin. Example: a pending restart with a true map entry for this user id
            // gives false.
            boolean isAdmin = ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "SDAdmin");
            if(isAdmin) {
                JSONObject sslJSON = new JSONObject();
            String isServerToBeRestarted = String.valueOf(CacheUtil.getFromCache("IS_SERVER_TO_BE_RESTARTED"));
            if("true".equalsIgnoreCase(isServerToBeRestarted)) {
                HashMap<Long,String> readServerRestartMap = (HashMap) CacheUtil.getFromCache("SERVER_RESTART_READ_MAP");
                if (readServerRestartMap != null) {
                    String ifRead = readServerRestartMap.get(ServiceDeskUtil.getInstance().getUserId());
                      if("true".equalsIgnoreCase(ifRead)) {
                       sslJSON.put("is_server_to_be_restarted",false);
                       } else {
                       sslJSON.put("is_server_to_be_restarted",true);   
                       }
                   } else {
                   sslJSON.put("is_server_to_be_restarted",true);
                 }
            } else {
                 sslJSON.put("is_server_to_be_restarted",false);
                 }
            // The renewal notice applies once the days to expiry are at or below the renewal
            // threshold, and days_left_for_expiry is sent only when the notice is shown. Example:
            // 10 days with threshold 30 and no read entry gives true and 10.
            int noOfDaysToExpiry = ImportSSLUtil.getInstance().fetchNumberofDaysToExpiry();
            
            if(noOfDaysToExpiry <= ImportSSLUtil.getInstance().getSSLRenewalThresholdInDays()) {
            HashMap<Long,String> readSSLRenewalMap = (HashMap) CacheUtil.getFromCache("SSL_RENEWAL_READ_MAP");
            if (readSSLRenewalMap != null) {
            String ifRead = readSSLRenewalMap.get(ServiceDeskUtil.getInstance().getUserId());
            if("true".equalsIgnoreCase(ifRead)) {
                sslJSON.put("is_renewal_message_to_be_displayed",false);
            } else {
                sslJSON.put("is_renewal_message_to_be_displayed",true);
                sslJSON.put("days_left_for_expiry",noOfDaysToExpiry);
            }
              } else {
                sslJSON.put("is_renewal_message_to_be_displayed",true);
                sslJSON.put("days_left_for_expiry",noOfDaysToExpiry);
                 }
            } 
            headerJson.put("ssl",sslJSON);       
            } 
            if (TechnicianSpaceUtil.getInstance().isTSEnabled()) {
                // The notification count is sent as a string.
                JSONObject countObj = TechnicianSpaceUtil.getInstance().getNotificationCount(new Long(userId));
                Integer notifCount = (Integer)countObj.get("notifCount");
                headerJson.put("tech_notif_count",notifCount.toString());
            }
            
            // Uses getSession(false), as showChangePW does. SAML sessions report whether single
            // logout is enabled and, when known, the service provider id.
            if ("true".equals(String.valueOf(request.getSession(false).getAttribute("saml")))) {
                boolean isSloEnabled = SDPSamlUtil.getInstance().isSloEnabled();
                headerJson.put("saml", isSloEnabled);
                
                Long samlSpId = SDPSamlUtil.getInstance().getSamlSpIdForCurrentUser();
		if (samlSpId != null) {
                    headerJson.put("samlSpId", samlSpId);
                }
            }

            if (!isAssetBuild) {

                if ("Technician".equals(usertype) ) {
                    // Display the SLA migration change alert info message for "SLA migration"
                    Boolean isSLAMigrationCompleted = Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("Migration_Completed", "Request_SLA_Escalation").toString());
                    // Shown to technicians while Migration_Completed is not true and the user has
                    // not set hideSLAEscMigrationMsg; any value of that preference hides it.
                    if ((!isSLAMigrationCompleted) && ServiceDeskUtil.getInstance().getUserPreference(request, "hideSLAEscMigrationMsg") == null) {
			headerJson.put("sla_migration", true);
                    }
                    if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
			// Admins see the non-processed notice when Non_Processed_Count is above zero and not
			// hidden. The cancel status link shows until CancelStatusConfigured is true.
			Integer nonProcessedCount = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("Non_Processed_Count", "Request_SLA_Escalation", "0").toString());
			if (nonProcessedCount > 0 && ServiceDeskUtil.getInstance().getUserPreference(request, "hideSLANonProcessedMsg") == null) {
                            headerJson.put("sla_migration_non_processed", Boolean.TRUE);
                        }
			headerJson.put("show_request_cancel_status_config_link",!ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("RequestFeatures", "CancelStatusConfigured") );
                    }
                    
                    if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig")) {
			headerJson.put("showInvalidRulesRequestInfo", ServiceDeskUtil.getInstance().showInvalidRequestRulesInfo());
                    }
                }
               
		boolean isSite24x7Integrated = false;
                boolean isSite247menuEnabled = false;
                
                    // These menu values come from the bridge and the integration settings only for
                    // SDAdmin technicians on IT helpdesks of service desk builds. Otherwise both
                    // stay false, but the object is still sent.
                    if (ServiceDeskUtil.getInstance().isServiceDeskBuild() && sdpAuthUtil.isUserPermitted(request, "SDAdmin") && isITHelpdesk && "Technician".equals(usertype)) {
                    isSite24x7Integrated = sdpBridge.isSite24x7Integrated();
                    isSite247menuEnabled = IntegrationUtil.getInstance().isMEAppEnabled("SITE24x7", "SITE24X7_TECH_MENU");
          		 	
                   }
                JSONObject site24x7Settings = new JSONObject();
                    site24x7Settings.put("isenabled",isSite247menuEnabled);
                    site24x7Settings.put("isintegrated", isSite24x7Integrated);
                    headerJson.put("site24x7_menu", site24x7Settings);
                
                // Add KMP Menu Option to header
                Boolean iskmpmenuEnabled = false;
                Boolean iskmpmenuIntegrated = false;
                JSONObject kmp_menu = new JSONObject();
                String serviceUrl = "";
                // Under MSP or SCP this menu also needs its visibility feature flag. The bridge's
                // service details give isEnabled, and the URL is taken from an action named Basic
                // that has request_configs.request_params.url; when several match, the last one
                // wins.
                if ((!ServiceDeskUtil.isMSPOrSCP() || FeatureConfigurator.IS_KEYMANAGERPLUS_VISIBLE_IN_UI) && (sdpAuthUtil.isUserPermitted(request, "SDAdmin") && isITHelpdesk && "Technician".equals(usertype))) {
                    JSONObject serviceDetails = new JSONObject();
                    serviceDetails = sdpBridge.getIntegrationService("Key Manager Plus");
                    iskmpmenuEnabled = serviceDetails.getBoolean("isEnabled");
                    JSONArray actions = serviceDetails.getJSONArray("actions");
                    for (int i=0; i < actions.length(); i++) {
                        JSONObject action = (JSONObject) actions.get(i);
                        if (action.getString("name").equals("Basic") && action.optJSONObject("request_configs")!=null && action.getJSONObject("request_configs").optJSONObject("request_params") != null && action.getJSONObject("request_configs").optJSONObject("request_params").has("url")) {
                            serviceUrl = action.getJSONObject("request_configs").getJSONObject("request_params").getString("url");
                            iskmpmenuIntegrated = true;
                        }
                    }
                }
                if (serviceUrl != "") {
                    iskmpmenuIntegrated = true;
                    kmp_menu.put("url", serviceUrl);
                }
                kmp_menu.put("isenabled", iskmpmenuEnabled);
                kmp_menu.put("isintegrated", iskmpmenuIntegrated);
                headerJson.put("kmp_menu", kmp_menu);
                // Admin audit banner for organization admins under MDH, or for SDAdmin otherwise.
                // The history limit is added only when the schedule info is not -1.
                if ((MDHSettings.getInstance().isMDHSetup() && MDHSettings.getInstance().isOrganizationAdmin(MDHThreadLocal.getUserId())) || (!MDHSettings.getInstance().isMDHSetup() && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))) {
                    Long adminAuditHistorySchedule = SDPAPIUtil.getAdminAuditScheduleBannerInfo();
                    headerJson.put("showAdminScheduleBanner", adminAuditHistorySchedule);
                    if (adminAuditHistorySchedule != -1L) {
                        headerJson.put("adminAuditHistoryLimit", GlobalConfigUtil.getInstance().getGlobalConfigValue("HISTORY_LIMIT","ADMIN_HISTORY"));
                    }
                } 
            }

            // The auto-upgrade banners use the same admin test. The restart banner shows whenever
            // updateAndRestartBannerContent returns non-empty text, which is also sent as the
            // message.
            if ((MDHSettings.getInstance().isMDHSetup() && MDHSettings.getInstance().isOrganizationAdmin(MDHThreadLocal.getUserId())) || (!MDHSettings.getInstance().isMDHSetup() && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))) {
                headerJson.put("showAUNotifyUserBanner", SDAutoUpgradeUtil.getInstance().showAUNotifyUserBanner());
                headerJson.put("showAUNetworkBanner",SDAutoUpgradeUtil.getInstance().showNetworkConnectivityBanner());
                String AUNetworkBanner = SDAutoUpgradeUtil.getInstance().updateAndRestartBannerContent();
                headerJson.put("showAURestartBanner", !(AUNetworkBanner.equals("")));
                headerJson.put("AURestartBannerMsg", AUNetworkBanner);
            }

            // The statistics banner appears only on the default helpdesk, for organization admins,
            // SDAdmin or HelpdeskConfig.
            if (MDHSettings.getInstance().isDefaultHelpdesk(MDHThreadLocal.getHelpdesk()) && (MDHSettings.getInstance().isOrganizationAdmin(MDHThreadLocal.getUserId()) || ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig"))) {
                headerJson.put("showUpdateDBStatisticsBanner", PerformanceUtil.showUpdateDBStatisticsBanner());
            }

            if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                headerJson.put("showAAOAuthBanner", ZRConfigurator.getInstance().showOAUTHAABanner());
                headerJson.put("showRequestAABanner", ZRConfigurator.getInstance().showRequestAABanner());
                headerJson.put("showAssetAABanner", ZRConfigurator.getInstance().showAssetAABanner());
                headerJson.put("isPremiumSupport", MDHLicense.getInstance().isShowPremiumLicenseInfo());
                // Without the Custom_Modules module, the expiry flag is sent. With the module
                // enabled and the check still true, the CUSTOM_MODULE config row is deleted
                // instead, and no flag is sent.
                if(!ServiceDeskUtil.getInstance().isModuleEnabled("Custom_Modules")) {
                    headerJson.put("isCustomModuleSupportExpired", CustomModuleUtil.checkForActiveCustomModuleInStandardLicense());
                } else {
                    if(CustomModuleUtil.checkForActiveCustomModuleInStandardLicense()) {
                         GlobalConfigUtil.getInstance().deleteGlobalconfigRow("CUSTOM_MODULE", "CUSTOM_MODULE");
                        }
                }
            }

            //Tracking whether the PGSQL or MSSQL DB is there in the current setup
            String serverName = ConnectionUtil.getActiveDBServer();

            // Any active server name other than mssql, including null, is reported as PostgreSQL.
            if ("mssql".equalsIgnoreCase(serverName)) {
                headerJson.put("isPGSQL", false);
            } else {
                headerJson.put("isPGSQL", true);
            }

            if (request.isUserInRole("SDAdmin")) {
                headerJson.put("showAntiVirusCustomizationBanner", PerformanceUtil.showAntiVirusCustomizationBanner());
            }
            
            if ((MDHSettings.getInstance().isMDHSetup() && MDHSettings.getInstance().isOrganizationAdmin(MDHThreadLocal.getUserId())) || (!MDHSettings.getInstance().isMDHSetup() && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))) {
              headerJson.put("showADScheduleUpdateBanner", ADUtil.getInstance().scheduleBannerNeeded());
            }
            headerJson.put("org_name", CommonAssetUtil.getInstance().getOrganizationName());
            // The TFA banner appears only for SDAdmin on the default helpdesk, read from the
            // security banner config.
            if (request.isUserInRole("SDAdmin") && (MDHThreadLocal.getHelpdesk().equals(MDHSettings.getInstance().getDefaultHelpdeskId()))) {
                boolean showTFABanner = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("TFA_BANNER_IN_ESM","SECURITY_BANNER"));
                headerJson.put("showTFABanner", showTFABanner);
            }
            if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") &&  ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule") && MDHSettings.getInstance().isITHelpdesk() && !ServiceDeskUtil.getInstance().isRemoteServer()) {
               headerJson.put("cmdbPostMigration", BannerUtil.getInstance().getCMDBPostMigrationBanner());
               }
            if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")  &&  !ServiceDeskUtil.getInstance().isRemoteServer()) {
               headerJson.put("cmdbV1APIUsage", BannerUtil.getInstance().getCMDBV1APIUsageBanner());
               }
            String sdpConnectionMessage = DCBundlingUtil.getInstance().getDCParameter("SHOW_SDP_CONNECTION_MESSAGE");
            String sdpConnectionStatus = DCBundlingUtil.getInstance().getDCParameter("SDP_SUCCESSFULLY_INTEGRATED");
           // Connection details are sent to SDAdmin unless the message parameter is a single dash.
           if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && !sdpConnectionMessage.equals("-")) {
               headerJson.put("sdpConnectionMessage", sdpConnectionMessage);
               headerJson.put("sdpConnectionStatus", sdpConnectionStatus);
            }
           
        } catch (Exception e) {
            // An exception anywhere above is printed, and the header built up to that point is
            // returned, so later keys are simply missing.
            e.printStackTrace();
        }
        return headerJson;
    }

    /**
     * Turns the user's recent items into header entries. Service desk builds read them through the
     * bridge, others through ServiceDeskUtil; each element is a map keyed by RECENTITEMS_ names.
     * Exceptions are printed and the entries built so far are returned.
     */
    public JSONArray getRecentItems(HttpServletRequest request) {
        JSONArray recentItemArr = new JSONArray();
        Vector recentItems = null;
        try {

            AeSdpBridgeInterface sdpBridge = null;
            if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
                sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
            }

            Long userId = (Long) request.getSession().getAttribute("userID");

            if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
                recentItems = sdpBridge.getAllRecentItems(userId, request);
            } else {
                recentItems = ServiceDeskUtil.getInstance().getAllRecentItems(userId, request);
            }

            SDResourceBundle bnd = new SDResourceBundle(request);
            // An empty vector leaves the array empty.
            if (recentItems.size() > 0) {
                for (int i = 0; i < recentItems.size(); i++) {
                    JSONObject item = new JSONObject();
                    HashMap<String, String> riDataMap = (HashMap) recentItems.get(i);
                    String itemUrl = riDataMap.get("RECENTITEMS_URL");
                    String itemStrh = riDataMap.get("RECENTITEMS_TITLE");
                    String module = riDataMap.get("RECENTITEMS_MODULE");
                    String image = riDataMap.get("RECENTITEMS_IMAGE");
                    String itemId = riDataMap.get("RECENTITEMS_DETAILID");
                    String itemDisStr = "";
                    // title gets the detail id prefix, while text keeps the trimmed title.
                    // Example: title Printer down with id 42 gives title #42 - Printer down and
                    // text Printer down. Purchase order titles in the PurchaseOrder module get a
                    // localized heading in front of the text, using the untrimmed title.
                    if (itemStrh != null) {
                        itemDisStr = itemStrh.trim();
                        int len = itemStrh.length();
                        if ((itemStrh.contains("PurchaseOrder")) && (("PurchaseOrder").equals(module))) {
                            itemDisStr = bnd.getString("sdp.purchase.addNew.view.topHead") + " " + itemStrh;
                        }
                        itemStrh = "#"+itemId+" - "+itemStrh;
                    }
                    
                     // Images are sent only for Change, CI, AdminUser and CMDBUser items that have
                     // one.
                     if ((module.equals("Change") || "CI".equals(module) || "AdminUser".equals(module) || "CMDBUser".equals(module)) &&image != null) {
                         item.put("image", image);
                     }
                    
                    item.put("url", itemUrl);
                    item.put("title", itemStrh);
                    item.put("text", itemDisStr);
                    item.put("module", module);
                    recentItemArr.put(item);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return recentItemArr;

    }

    /**
     * Copies a JSONObject by serialising and reparsing it, so the result shares no nested objects
     * with the input. A parse failure returns an empty object.
     */
    private JSONObject convertJsontoJson2(JSONObject inputJson) {
        String inputJsonString = inputJson.toString();
        JSONObject outputJson = new JSONObject();
        try {
            outputJson = new JSONObject(inputJsonString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return outputJson;
    }

    /**
     * Resolves the header logo: a user-defined upload when HeadLogo is UserDefined, otherwise the
     * rebranded HEADERLOGO value, otherwise the default image. Exceptions are discarded and the
     * default is returned.
     */
    public String getLogoURL(HttpServletRequest request) {
        String logoUrl = "/images/default-logo-w.svg";
        try {
            ServiceDeskUtil.getInstance();
            String logo = GlobalConfigUtil.getInstance().getGlobalConfigValue("HeadLogo", "SetHeadLogo");
            String fileType = GlobalConfigUtil.getInstance().getGlobalConfigValue("FILE_FORMAT", "HEADER_IMAGE");
            // The custom image extension comes from the HEADER_IMAGE FILE_FORMAT value; for
            // example, png gives Custom_HeadLogo.png followed by the current time as the query
            // string.
            if (logo != null && "UserDefined".equals(logo))
            {
                // timestamp keeps the browser from showing a cached logo
                logoUrl = "/custom/customimages/Custom_HeadLogo." + fileType+"?"+System.currentTimeMillis();
            } else {
                if (SDDataManager.getInstance().getRebrandProperties("HEADERLOGO") != null && SDDataManager.getInstance().getRebrandProperties("HEADERLOGO").get("value") != null) {
                    logoUrl = (String) SDDataManager.getInstance().getRebrandProperties("HEADERLOGO").get("value");
                    return logoUrl;
                }
            }

        } catch (Exception e) {

        }
        return logoUrl;
    }

    /**
     * Returns all CreatorLinkDetails rows sorted by ORDERID, cached under CREATORLINKDETAILS. On a
     * cache miss it queries the table and adds the result to the cache with CreatorLinkDetails as
     * its table list.
     */
    public DataObject getCreatorLinksCache() throws Exception {
        DataObject creatorLinksDO = null;
        creatorLinksDO = (DataObject) CacheUtil.getFromCache("CREATORLINKDETAILS");
        if (creatorLinksDO == null) {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("CreatorLinkDetails"));
            sq.addSelectColumn(Column.getColumn("CreatorLinkDetails", "*"));
            sq.addSortColumn(new SortColumn("CreatorLinkDetails", "ORDERID", true));
            creatorLinksDO = DataAccessUtil.getInstance().get(sq);
            ArrayList cacheTableNames = new ArrayList(1);
            cacheTableNames.add("CreatorLinkDetails");
            CacheUtil.addToCache("CREATORLINKDETAILS", creatorLinksDO, cacheTableNames);
        }
        return creatorLinksDO;
    }

    /**
     * True only when links are enabled, the display name contains creator in any case, and no link
     * rows exist. Example: enabled, display name My Creator Apps and an empty table give true. A
     * null display name throws.
     */
    public boolean showMarkettingPage(boolean isCreatorLinksEnabled, String displayName) throws Exception {
        return isCreatorLinksEnabled && displayName.toLowerCase().contains("creator") && getCreatorLinksCache().isEmpty();

    }

    /**
     * Builds the external links settings. Requesters see links only when both the global switch
     * and show_to_requesters are true, and never the marketing page. Other users follow the global
     * switch and may get the marketing page with their contact details, where a missing email or
     * phone is sent as an empty string. Exceptions are printed and the partial object is returned.
     */
    public JSONObject getCreatorLinkSettings(Long userId) {
        final String CREATOR_LINKS = "CreatorLinks";
        final String IS_ENABLED = "is_enabled";
        final String DISPLAY_NAME = "display_name";
        final String SHOW_TO_REQUESTERS = "show_to_requesters";
        JSONObject creatorLinkSettings = new JSONObject();
        try {
            boolean isCreatorLinksEnabled = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue(IS_ENABLED, CREATOR_LINKS));
            String show_to_req = GlobalConfigUtil.getInstance().getGlobalConfigValue(SHOW_TO_REQUESTERS, CREATOR_LINKS);
            String displayName = GlobalConfigUtil.getInstance().getGlobalConfigValue(DISPLAY_NAME, CREATOR_LINKS);
            if (ServiceDeskUtil.getInstance().isLoggedInUserRequester()) {
                creatorLinkSettings.put(IS_ENABLED, isCreatorLinksEnabled && Boolean.parseBoolean(show_to_req));
                creatorLinkSettings.put("show_marketing_page", false);
            } else {
                creatorLinkSettings.put(IS_ENABLED, isCreatorLinksEnabled);
                boolean isShowCreatorMarketingPage = showMarkettingPage(isCreatorLinksEnabled, displayName);
                creatorLinkSettings.put("show_marketing_page", isShowCreatorMarketingPage);
                if (isShowCreatorMarketingPage) {
                    String zc_user_email = ServiceDeskUtil.getInstance().getUserEMailID(userId);
                    if (zc_user_email == null) {
                        zc_user_email = "";
                    }
                    String zc_user_contactno = ServiceDeskUtil.getInstance().getUserContactNumber(userId);
                    if (zc_user_contactno == null) {
                        zc_user_contactno = "";
                    }
                    String zc_user_name = ServiceDeskUtil.getInstance().getUserName(userId);
                    creatorLinkSettings.put("user_email", zc_user_email);
                    creatorLinkSettings.put("user_name", zc_user_name);
                    creatorLinkSettings.put("user_contactno", zc_user_contactno);
                }
            }

	    // Links are listed only when enabled; requesters get just the rows whose
	    // SHOW_TO_REQUESTERS is true.
	    if (creatorLinkSettings.getBoolean(IS_ENABLED)) {
            JSONArray creatorLinksList = new JSONArray();
            DataObject creatorLinksDO = HeaderUtil.getInstance().getCreatorLinksCache();
            Iterator ite;
            if (ServiceDeskUtil.getInstance().isLoggedInUserRequester()) {                     // show only those links that are enabled for requesters.
                // 0 is the equality comparator
                Criteria criteria = new Criteria(Column.getColumn("CreatorLinkDetails", "SHOW_TO_REQUESTERS"), Boolean.valueOf(true), QueryConstants.EQUAL);
                ite = creatorLinksDO.getRows("CreatorLinkDetails", criteria);
            } else {
                ite = creatorLinksDO.getRows("CreatorLinkDetails");
            }
            while (ite.hasNext()) {
                            Row r = (Row) ite.next();
                            JSONObject creatorLinkJson = new JSONObject();
                            creatorLinkJson.put("name", (String) r.get("NAME"));
                            creatorLinkJson.put("url", (String) r.get("URL"));
                            creatorLinkJson.put("description", (String) r.get("DESCRIPTION"));
                            creatorLinksList.put(creatorLinkJson);
            }
            creatorLinkSettings.put("items", creatorLinksList);
            }
            // display_name is added last, whatever the enabled state; a null value removes the key
            // in org.json.
            creatorLinkSettings.put(DISPLAY_NAME, displayName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return creatorLinkSettings;
    }

    /**
     * Returns the analytics URL or null. Demo builds use APLUS_DEMO_URL. With a DBID, the
     * configured URL is passed through the configuration's client-URL conversion unless ZROP is
     * true, and then DATA_SHEET_URL and the DBID are appended. Without a DBID, the raw URL config
     * is returned.
     */
    public String getAdvancedAnalyticsAppUrl() {
        String adv_analytics_url= null;
        try{      
            ConfigurationInterface zrConfig = ConfigurationInterface.getInstance();

           String dbid = ConfigurationInterface.getConfigDetails("DBID");
           adv_analytics_url = ConfigurationInterface.getConfigDetails("URL");
           boolean isZROP = Boolean.valueOf(ConfigurationInterface.getConfigDetails("ZROP"));

            // Example: URL u, DATA_SHEET_URL s, DBID 9 and ZROP true give u, then s, then 9 joined
            // into one string.
            if (SDDataManager.getInstance().isDemoBuild()) {
                adv_analytics_url = zrConfig.getPropertyValue("APLUS_DEMO_URL");

            } else if (dbid != null) {
                String reportUrl = adv_analytics_url;

                    if (!isZROP && (reportUrl != null)) {// ZROP urls are used as they are

                        reportUrl = zrConfig.getZohoAnalyticsClientURL(reportUrl); 

                    }
                    reportUrl += zrConfig.getPropertyValue("DATA_SHEET_URL") + dbid;
                    adv_analytics_url = reportUrl;
                }
        }catch(Exception e){
            e.printStackTrace();
        }
        return adv_analytics_url;
    }

    /**
     * Builds name and url pairs for each integration service. The first action's request_params
     * url supplies protocol, host and port. A service is listed when that host is known or the
     * user is SDAdmin; with no protocol, the url points to a local marketing page instead.
     * getHeaderJSON maps these names to icons.
     */
    public JSONArray getJumpToUrl(HttpServletRequest request, HttpServletResponse response) throws Exception{
        JSONArray urlJSON =new JSONArray();
        AeSdpBridgeInterface sdpBridge =null;
        if(ServiceDeskUtil.getInstance().isServiceDeskBuild()){
            sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
        }
        // Services may lack configuration or actions; those default to empty objects, so the later
        // optString and length checks still work.
        JSONArray serviceDetails = IntegrationUtil.getInstance().getMEIntegrationServicesDetails();
        int len = serviceDetails.length();
        for (int i=0;i<len;i++) {
            JSONObject serviceObject = serviceDetails.getJSONObject(i);
            JSONObject configObject = new JSONObject();
            JSONArray actionsArray = new JSONArray();
            if (serviceObject.has("configuration")) {
                configObject = serviceObject.getJSONObject("configuration");
            }
            if(serviceObject.has("actions")){
                actionsArray = serviceObject.getJSONArray("actions");
            }
            String jProtocol =null;
            String host =null;
            Long port = null;
            if(actionsArray.length()>0){
                String url =null;
                JSONObject actionObject = actionsArray.getJSONObject(0);
                if(actionObject.has("request_configs")){
                    JSONObject reqConfigs = actionObject.getJSONObject("request_configs");
                     if(reqConfigs.has("request_params")){
                        JSONObject requestParams = reqConfigs.getJSONObject("request_params");
                        if(requestParams.has("url")){
                            url =requestParams.getString("url");
                        }
                    }
                }
                // new URL throws on an unparsable value, and the exception leaves this method;
                // getHeaderJSON's outer catch then ends the header early.
                if(url != null){
                    URL conUrl = new URL(url);
                    host = conUrl.getHost();
                    // getPort returns -1 when the URL has no explicit port; that value is left out
                    // of the jump URL below.
                    port = (long) conUrl.getPort();
                    jProtocol = conUrl.getProtocol();
               } 
            }
       
            String jPage =   configObject.optString("default_page");
            String appName = serviceObject.optString("name");
            String dispName = appName;
            // Three known application names are replaced by their rebranded names from
            // SDDataManager. Two of them also get a fixed display name, so dispName can differ
            // from appName.
            if((host !=null) || (request.isUserInRole("SDAdmin"))){
                if("OpManager".equals(appName)){
                    appName = (String) SDDataManager.getInstance().getRebrandProperties("OPMANAGER").get("name");
                }else if(appName.contains("ADManager")){
                    appName = (String) SDDataManager.getInstance().getRebrandProperties("ADMANAGER").get("name");
                    dispName = "ADManager Plus";
                }else if(appName.contains("ADSelfService")){
                    appName = (String) SDDataManager.getInstance().getRebrandProperties("ADSELFSERVICE").get("name");
                    dispName = "ADSelfService Plus";
                }
                
               StringBuffer jumpUrl = new StringBuffer();
                jumpUrl.append("");
                // Example: protocol https, host h, port 8443 and default_page home are joined as
                // https, ://, h, :8443 and /home.
                if(jProtocol  != null && !"".equals(jProtocol)){
                    jumpUrl.append(jProtocol);
                    jumpUrl.append("://");
                    jumpUrl.append(host);
                    if(port != null && (!"".equals(port) && !"null".equals(port) && port != -1L)){
                        jumpUrl.append(":");
                        jumpUrl.append(port);
                    }
                    // default_page is appended only when it is non-empty and not the text null;
                    // optString returns an empty string for a missing key.
                    if(jPage != null && (!"".equals(jPage) && !"null".equals(jPage))){
                        jumpUrl.append("/");
                        jumpUrl.append(jPage);
                    }
                     // For the app matching the integrated product name, the bridge rewrites the
                     // URL, and the current request URL is appended as baseurl.
                     if(DCBundlingUtil.getInstance().getIntegProdName().equals(appName)){
                        jumpUrl = sdpBridge.getDCJumpToURL(request, response, jumpUrl);
                        jumpUrl =jumpUrl.append("&baseurl="+String.valueOf(request.getRequestURL()));
                    }
                    if("Mobile Device Manager Plus".equals(appName)){
                        StringBuffer mdmpBaseJumpUrl = new StringBuffer(jumpUrl);
                        sdpBridge.setMDMPURLParams(request, response, mdmpBaseJumpUrl);
                    }
                }else{
                    // With no protocol, the entry points to a bundled page: /html/, an optional
                    // app folder, then marketing_page and .html. For example, marketing_page intro
                    // for an app without a folder gives /html/intro.html.
                    String marketingPage =  configObject.optString("marketing_page");
                    jumpUrl.append("/html/");
                    if ("ADManager Plus".equals(appName)) {
                        jumpUrl.append("admp/");
                    }else if("ADSelfService Plus".equals(appName)){
                        jumpUrl.append("adssp/");
                    }else if("OpManager".equals(appName)){
                        jumpUrl.append("opm/");
                    }
                    jumpUrl.append(marketingPage);
                    jumpUrl.append(".html");
                }
                String urlStr = jumpUrl.toString();
                // Each entry is a small object with name and url, the two keys getHeaderJSON
                // reads.
                urlJSON.put(new JSONObject().put("name", dispName).put("url", urlStr));
            }
        }
        
            return urlJSON;
    }
    /**
     * Reads the details of an expired license file once and caches them under
     * EXPIRED_LICENSEDETAILS. The file lives under server.home, in licenses/expiredlicense. When
     * it does not exist, null is returned and nothing is cached, so the file check repeats on
     * every call.
     */
    public Properties getExpiriedLicenseInfo() throws Exception{
          Properties expiredLicenseObj = (Properties)CacheManager.getCacheRepository().getFromCache("EXPIRED_LICENSEDETAILS");
                if(expiredLicenseObj == null){
                    String expiredLicensePath=System.getProperty("server.home")
					+ File.separator + "licenses" + File.separator
					+ "expiredlicense" + File.separator
					+ "ExpiredLicense.xml";
                        File expiredLicenseFile= new File(expiredLicensePath);
                         if(expiredLicenseFile.exists()){
                            expiredLicenseObj = new Properties();
                            InputFileParser parse = new InputFileParser(expiredLicensePath);
                            DataClass parseData = parse.getDataClass();
                            Details data = parseData.getDetails("ID");
                            CMDClass cmd = new CMDClass();
                            // The first user listed in the file is taken as the licensee.
                            String userName = (String)cmd.getUserList(expiredLicensePath).elementAt(0);
                            User user = parseData.getUserObject(userName);
                            // licenseType starts as T and becomes R, along with the expiry date,
                            // only when the LicenseDetails component exists.
                            expiredLicenseObj.put("licenseType","T");
                            expiredLicenseObj.put("companyName", user.getCompanyName());
                            expiredLicenseObj.put("sdpVersion",data.getProductLicenseType());
                            expiredLicenseObj.put("licenseTo",userName);
                           
                            Properties licenseProp = data.getComponentProperties("LicenseDetails");
                                  if(licenseProp  != null){
                                      expiredLicenseObj.put("licenseDetails",licenseProp);
                                      expiredLicenseObj.put("licenseType","R");
                                      expiredLicenseObj.put("expiredDate",user.getExpiryDate());
                                  }
                           Properties sdProp = null;
                           // Product properties come from the SupportCenter component under an SCP
                           // license and from ServiceDesk otherwise.
                           if(ServiceDeskUtil.isSCPLicense()){
                               sdProp = data.getComponentProperties("SupportCenter");
                           }else{
                               sdProp = data.getComponentProperties("ServiceDesk");
                           }
                            expiredLicenseObj.put("sdProp",sdProp );
                            // Cached only after a successful parse, so later calls reuse this same
                            // Properties object.
                            CacheManager.getCacheRepository().addToCache("EXPIRED_LICENSEDETAILS", expiredLicenseObj);
                    }
            }
        return expiredLicenseObj;
    }
    
        /**
         * Returns a new add-technician quick menu entry on each call, so callers can put it into
         * arrays independently.
         */
        public JSONObject getJsonObjectForTechnicianToQuickMenu() throws Exception{
        JSONObject newTechnicianObject = new JSONObject();    
        newTechnicianObject.put("url", "/SetUpWizard.do?forwardTo=technician&viewType=add");    
        newTechnicianObject.put("i18n_key", "common.technician");
        newTechnicianObject.put("id", "technician");
        return newTechnicianObject;

    }
        /**
         * Template settings for request creation. The role test uses the request when one is given
         * and the user id's roles otherwise. Users lacking both CreateRequests and
         * CreateRequestMaintenances get an empty object; for others, the bridge supplies catalog,
         * merge and default template details. Exceptions inside the try are printed and the keys
         * set so far are returned.
         */
        public JSONObject getUserTemplatesJSON(HttpServletRequest request, Long userId) throws Exception{
        JSONObject templateJSON = new JSONObject();
         AeSdpBridgeInterface sdpBridge = null;
        if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
            sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
        }
        try{
            boolean is_templates_available = false;
            boolean is_userInRole = false;
            if (request != null) {
                is_userInRole = (request.isUserInRole("CreateRequests") || request.isUserInRole("CreateRequestMaintenances"));
            } else {
                is_userInRole = (ServiceDeskUtil.getInstance().isUserContainsRole("CreateRequests",userId) || ServiceDeskUtil.getInstance().isUserContainsRole("CreateRequestMaintenances",userId));
            }
            if(is_userInRole){
                is_templates_available = true;
                boolean isServiceCatalogEnabled = sdpBridge.isServiceCatalogModuleEnabled();
                boolean isIncidentAndServiceMerged = sdpBridge.isIncidentAndServiceMerged();
                templateJSON.put("is_service_catalog_enabled",isServiceCatalogEnabled);
                templateJSON.put("ismerged",isIncidentAndServiceMerged);
                templateJSON.put("is_default_template_enabled",!sdpBridge.isDefaultRequestTemplateDisabled());
                templateJSON.put("is_enabled",is_templates_available);
                templateJSON.put("is_default_template_in_servicecategory",sdpBridge.isDefaultTemplateAssocToSCategory());
                templateJSON.put("default_template_id",sdpBridge.getDefaultTemplateID());

            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return templateJSON;     
    }

    /**
     * On service desk builds, reports which template kinds exist and whether new requests
     * redirect; other builds get an empty object.
     */
    public JSONObject getUserTemplateSettings() throws Exception {
        JSONObject templateSettings = new JSONObject();
        AeSdpBridgeInterface sdpBridge = null;
        if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
            sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
            try {
                boolean isIncidentTemplateAvailable = sdpBridge.isIncidentTemplatesAvailable();
                boolean isServiceTemplateAvailable = sdpBridge.isServiceTemplatesAvailable();
                templateSettings.put("is_incident_templates_available", isIncidentTemplateAvailable);
                templateSettings.put("is_service_templates_available", isServiceTemplateAvailable);
                templateSettings.put("not_redirect_to_new_request", !sdpBridge.isRedirectedToNewRequest());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return templateSettings;
    }
    
    /**
     * The upgrade banner is shown unless the DC_UPGRADE_MSG_PREFERENCE personalization holds an
     * endtime later than now. Example: an endtime one hour ahead gives false; a past or missing
     * endtime gives true.
     */
    private boolean isDCUpgMsgBanner() throws Exception{
        boolean  isDCUpgMsgBanner= true;
        JSONObject reorderJSON = PersonalizationUtil.getInstance().getPersonalization("DC_UPGRADE_MSG_PREFERENCE");
        Long endTime = 0L;
        logger.log(Level.FINE, "ReorderJSON: {0}", reorderJSON);
        if(reorderJSON != null && !reorderJSON.isEmpty() && !reorderJSON.isNull("endtime")){
            endTime = reorderJSON.getLong("endtime");    
            if(endTime>System.currentTimeMillis()){
                isDCUpgMsgBanner =  false;
            }    
        }
        return isDCUpgMsgBanner;
    }

    /**
     * Same postponement rule as the upgrade banner, read from the DC_EOS_MSG personalization.
     */
    private boolean isDCEOSMsgBanner() throws Exception{
        boolean  isDCEOSMsgBanner= true;
        JSONObject eosJSON = PersonalizationUtil.getInstance().getPersonalization("DC_EOS_MSG");
        Long endTime = 0L;
        logger.log(Level.FINE, "DCEOSMsgBannerJSON: {0}", eosJSON);
        if( eosJSON != null && !eosJSON.isEmpty() && !eosJSON.isNull("endtime")){
            endTime = eosJSON.getLong("endtime");    
            if(endTime>System.currentTimeMillis()){
                isDCEOSMsgBanner =  false;
            }            
        }
        return isDCEOSMsgBanner;
    }

    /**
     * Module enablement flags sent as license_modules. Release reads CHANGE_MODULE's value, so it
     * always equals Change. Space is included only on facility portals, Custom_Modules only when
     * some web-tab custom module has status id 2, and the billing and product keys only under SCP
     * licenses, with the two billing keys sharing one check.
     */
    private JSONObject getLicenseEnabledModules() throws Exception{
        JSONObject modules = new JSONObject();
        ServiceDeskUtil serviceDeskUtil = ServiceDeskUtil.getInstance();
        modules.put("Problem", serviceDeskUtil.isModuleEnabled(PROBLEM_MODULE));
        modules.put("Change", serviceDeskUtil.isModuleEnabled(CHANGE_MODULE));
        modules.put("Project", serviceDeskUtil.isModuleEnabled(PROJECT_MODULE));
        modules.put("Release", serviceDeskUtil.isModuleEnabled(RELEASE_MODULE));
        if(("facility".equalsIgnoreCase(MDHSettings.getInstance().getPortalShortNameForHelpdesk())))
        {
            modules.put("Space", serviceDeskUtil.isModuleEnabled(SPACE_MODULE));
        }
        modules.put("Contract", serviceDeskUtil.isModuleEnabled(CONTRACT_MODULE));
        modules.put("Purchase", serviceDeskUtil.isModuleEnabled(PURCHASE_MODULE));
        modules.put("Asset", serviceDeskUtil.isModuleEnabled(ASSET_MODULE));
        modules.put("CMDB", serviceDeskUtil.isModuleEnabled(CMDB_MODULE));
        List<SDModule> webTabCustomModules = SDModuleUtil.getWebTabCustomModules(false);
        for (SDModule module : webTabCustomModules) {
            if(module.getStatusId() == 2L) {
               modules.put("Custom_Modules", serviceDeskUtil.isModuleEnabled("Custom_Modules"));
               break;
            }
        }
        if(ServiceDeskUtil.isSCPLicense()){
        modules.put("Billing", serviceDeskUtil.isModuleEnabled("BillingContract"));
        modules.put("Billing Time_Entry", serviceDeskUtil.isModuleEnabled("BillingContract"));
        modules.put("Product", serviceDeskUtil.isModuleEnabled(PRODUCT_MODULE));
        }
        return modules;
    }

}
