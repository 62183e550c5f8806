/*
 * Handles a request to prepare or start an asset scan. After a module, role and edition gate, it
 * branches on request parameters into three paths: a domain path (OU selection page, OU scan or
 * whole-domain scan), a group scan of chosen workstations, or a network path (selection page or
 * scan). Each path that starts a scan builds a DomainScanner, reads its audit id and calls
 * startScan on a new thread under the caller's credential, so the response returns while the scan
 * is still running. checkDomainValidity and checkNetworkValidity raise ServiceDeskException with
 * error codes, which execute's catch maps to localized messages. Results reach the view only as
 * request attributes plus the returned forward name.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.OUImporter;
import com.adventnet.servicedesk.asset.discovery.DomainScanner;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.DiscoveryUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.util.ADUtil;
import com.adventnet.servicedesk.software.util.ComplianceCalculationUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.asset.dc.DCAPIChannel;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.asset.util.ScanUtil;
import com.calvodex.servicedesk.helpdesk.util.UEMMetaDataUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class DomainScanAction {
    private static Logger logger = Logger.getLogger(DomainScanAction.class.getName());

    /**
     * Entry point for every scan request; scanType, subScanType and isgroupScan pick the branch.
     * Whatever branch runs, the forward returned at the end is the last value of forwardPath, so
     * an exception caught partway through still forwards to whatever page was chosen before it, by
     * default showOUPage.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException, Exception {
        // The Assets module must be enabled, the user must hold either the CreateInventoryWS or
        // the Scan Now role, and the edition must be IT helpdesk; if any of these fails, only a
        // log line is written and AuthError is returned.
        if (ServiceDeskUtil.getInstance().isModuleEnabled("Assets") && (ServiceDeskUtil.getInstance().isUserContainsRole("CreateInventoryWS") || ServiceDeskUtil.getInstance().isUserContainsRole("Scan Now")) && MDHSettings.getInstance().isITHelpdesk()) {
            // This check sits outside the try block, so the SDPAPIException leaves execute instead
            // of being turned into a page message by the catches below.
            if (SDDataManager.getInstance().isDemoBuild())
                throw new com.calvodex.sdpod.v3api.SDPAPIException("sdp.setup.orgdef.demoonline.jserror", 4002);
            String forwardPath = "showOUPage";
            String domain = request.getParameter("domain");
            String scanType = request.getParameter("scanType");
            // Boolean.valueOf yields false for a missing or non-"true" parameter, so isRefresh
            // defaults to false.
            boolean isRefresh = Boolean.valueOf(request.getParameter("isRefresh"));
            String isgroupScan = request.getParameter("isgroupScan");
            String type = request.getParameter("type");
            try {
                request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
                // While a scheduled compliance run is active, workstation, server, network and
                // domain scans are refused: a system log entry is written and the discovery page
                // is shown with compliance_running set. For example scanType null with type
                // "Workstation" logs sub-module "Workstation scan", while scanType "network" logs
                // "network scan".
                if (ComplianceCalculationUtil.getInstance().isScheduleComplianceRunning() && ("Workstation".equals(type) || "Server".equals(type) || "network".equals(scanType) || "domain".equals(scanType))) {
                    String subModule = scanType == null ? type : scanType;
                    subModule = subModule == null ? "-" : subModule;
                    subModule += " scan";
                    ServiceDeskUtil.getInstance().populateSystemLog("Scan", subModule, "Unable to scan, CAUSE : Schedule compliance is running", "", 2, 4);
                    request.setAttribute("compliance_running", "true");
                    return mapping.findForward("showDiscoveryPage");
                }

                if (type != null) request.setAttribute("type", type);
                request.setAttribute("refresh", isRefresh);
                request.setAttribute("scanType", scanType);
                String name = "";
                // The display name comes from the stored DomainInfo row when a domain id is given,
                // otherwise from the name parameter. A non-numeric domain id makes new Long throw
                // NumberFormatException, which falls to the generic catch and its discovery-start
                // failure message.
                if (domain != null) {
                    DataObject dObject = ScanUtil.getInstance().getDomainInfo(new Long(domain));
                    // A missing domain row raises ER_NO_DATA_EXISTS; the catch maps that code to
                    // the no-domain message because scanType is "domain" here, or to the no-login
                    // message otherwise.
                    if (dObject.isEmpty()) {
                        ServiceDeskException sde = new ServiceDeskException("Data does not exist.");
                        sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
                        throw sde;
                    }
                    name = (String) dObject.getFirstValue("DomainInfo", "DOMAINNAME");
                    logger.log(Level.INFO, "DEBUG :domin");
                } else {
                    name = request.getParameter("name");
                }
                request.setAttribute("discovering", name);
                // Domain branch: checks run in order — integration configured, integration
                // reachable, configuration fetch, version compatibility, then a per-user API key —
                // and the first failing check raises its own error code.
                if (scanType != null && scanType.equalsIgnoreCase("domain")) {
                    String subScanType = request.getParameter("subScanType");

                    if (!IntegrationUtil.getInstance().isMEAppIntegrated("UEM Products")) {
                        ServiceDeskException dcse = new ServiceDeskException("UEM Product has not been configured.");
                        dcse.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_DC_NOT_CONFIGURED"));
                        throw dcse;
                    }

                    if (!DCBundlingUtil.getInstance().isDCConfigured()) {
                        ServiceDeskException dcse = new ServiceDeskException("UEM Product is not reachable.");
                        dcse.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_DC_NOT_REACHABLE"));
                        throw dcse;
                    }

                    if (DCBundlingUtil.getInstance().isDCConfigured()) {
                        try {
                            // getSDPConfiguration returns a map with an isError flag and a
                            // message; a non-empty message is logged at INFO with its kind named.
                            HashMap<String, Object> resultMap = ScanUtil.getInstance().getSDPConfiguration();
                            boolean isError = (boolean) resultMap.get("isError");
                            String message = (String) resultMap.get("message");

                            if (!message.isEmpty()) {
                                logger.log(Level.INFO, "getSDPConfiguration() " + (isError ? "errorMessage" : "infoMessage") + ": " + message);
                            }

                            if (isError) {
                                String runningApp = ServiceDeskUtil.getInstance().isAssetBuild() ? "AssetExplorer" : "ServiceDeskPlus";  //NO I18N
                                ServiceDeskException dcse = new ServiceDeskException(ServiceDeskUtil.getInstance().isAssetBuild() ? "AssetExplorer Product is not reachable." : "ServiceDeskPlus Product is not reachable."); //NO I18N
                                dcse.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode(runningApp.equals("AssetExplorer") ? "ER_AE_NOT_REACHABLE" : "ER_SDP_NOT_REACHABLE")); //NO I18N
                                throw dcse;
                            }
                        } catch (Exception e) {
                            logger.log(Level.SEVERE, "performSDPConfigurationInECTask() Exception: ", e);
                        }
                    }
                    if (!UEMMetaDataUtil.isUEMCompatible()) {
                        ServiceDeskException dcse = new ServiceDeskException("The version of " + DCBundlingUtil.getInstance().getIntegProdName() + " integrated is not compatible with ServiceDesk Plus.");
                        dcse.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_DC_NOT_COMPATIBLE"));
                        throw dcse;
                    }

                    // The API key is looked up for the current user; any failure of that lookup is
                    // rethrown as ER_DC_USER_NOT_AVAILABLE so the page shows an
                    // account-not-available message.
                    DCAPIChannel apiChannel = DCAPIChannel.getInstance();
                    String dcAPIKey = null;
                    try {
                        dcAPIKey = apiChannel.getAPIKeyOfDCForUser();
                    } catch (Exception e) {
                        ServiceDeskException dcse = new ServiceDeskException("Your account is not available in the " + DCBundlingUtil.getInstance().getIntegProdName() + " to proceed this operation.");
                        dcse.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_DC_USER_NOT_AVAILABLE"));
                        throw dcse;
                    }

                    // With no subScanType, nothing is scanned yet: the OU selection page is
                    // prepared with the sites the user may choose from, all active sites unless
                    // access is restricted.
                    if (subScanType == null) {
                        request.setAttribute("domainId", domain);
                        request.setAttribute("scanType", request.getParameter("scanType"));
                        request.setAttribute("name", name);
                        Long loggedUserID = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
                        Map userSites = null;
                        if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                            userSites = ServiceDeskUtil.getInstance().getUserSites(loggedUserID);
                        } else {
                            userSites = ServiceDeskUtil.getInstance().getAllActiveSites();
                        }

                        request.setAttribute("usersites", userSites);
                        // checkDomainValidity supplies the domain name, controller, login name and
                        // password; they are written back through ADUtil and passed to the
                        // OUImporter that the page reads as OUIMPORTER, with object type
                        // "computer".
                        Properties domainInfoProp = checkDomainValidity(domain, request);
                        String domainName = domainInfoProp.getProperty("domainName");
                        String serverName = domainInfoProp.getProperty("serverName");
                        String userName = domainInfoProp.getProperty("userName");
                        String passWord = domainInfoProp.getProperty("passWord");
                        ADUtil.getInstance().addOrUpdateDomainDetailsInFWTable(domainName, userName, passWord, serverName, null);
                        String objectType = "computer";
                        request.setAttribute("domainName", domainName);
                        request.setAttribute("isRefresh", isRefresh);
                        request.setAttribute("objectType", objectType);
                        OUImporter ouImporter = new OUImporter(domainName, serverName, null, userName, passWord, objectType, isRefresh, true);
                        request.setAttribute("OUIMPORTER", ouImporter);
                        // checkDomainValidity leaves serverName empty when no
                        // SDActiveDirectoryInfo row exists, and in that case the page is told to
                        // treat the domain as a workgroup.
                        if (serverName == null || "".equals(serverName.trim()))
                            request.setAttribute("isWorkgroup", "true");
                    } else if (subScanType.equalsIgnoreCase("ou")) {
                        // Starting a scan is accepted only through POST; any other method forwards
                        // to AuthError before a scanner or thread is created.
                        if (!"POST".equals(request.getMethod())) return mapping.findForward("AuthError");
                        // The key adds the current time to the domain id, for example domain 42 at
                        // millis 1000 gives "DOMAIN_42_1000", so repeated OU scans of one domain
                        // get distinct keys.
                        String key = "DOMAIN_" + domain + "_" + System.currentTimeMillis();
                        String[] selectedOUs = request.getParameterValues("selectedOUs");
                        request.setAttribute("id", domain);
                        // The returned properties are not needed here; the call is made for its
                        // checks (Windows host, shared-domain account, stored login and password),
                        // any of which throws before the scan starts.
                        checkDomainValidity(domain, request);
                        // The credential is captured on the request thread because the worker
                        // thread below runs outside the request and must re-install it before
                        // scanning.
                        final Credential cred = AuthUtil.getUserCredential();

                        final DomainScanner scanner = new DomainScanner(selectedOUs, subScanType, domain, request.getParameter("sites"), key, ServiceDeskUtil.getInstance().getUserId());
                        scanner.setDomainId(Long.parseLong(domain));
                        // The audit id is read before the thread starts and handed to the
                        // discovery page as audit_token_id.
                        Long auditId = scanner.getAuditId();
                        scanner.setDCAPIKey(dcAPIKey);
                        final HttpSession httpsession = request.getSession();
                        // startScan receives the session and runs on its own thread, so this
                        // request returns at once; if no credential was captured, the thread scans
                        // without setting one.
                        new Thread(new Runnable() {
                            public void run() {
                                if (cred != null) {
                                    AuthUtil.setUserCredential(cred);
                                }
                                scanner.startScan(httpsession);

                            }
                        }).start();
                        request.setAttribute("audit_token_id", auditId.toString());
                        request.setAttribute("type", "domains");
                        forwardPath = "showDiscoveryPage";
                    } else if (subScanType.equalsIgnoreCase("domain")) {
                        if (!"POST".equals(request.getMethod())) return mapping.findForward("AuthError");
                        request.setAttribute("domainId", domain);
                        String[] domains = {domain};
                        String key = "DOMAIN_" + domain;

                        // Unlike the OU scan, the domain id argument is null and setDomainId is
                        // not called; the id travels only inside the targets array.
                        final DomainScanner scanner = new DomainScanner(domains, subScanType, null, request.getParameter("sites"), key, ServiceDeskUtil.getInstance().getUserId());
                        Long auditId = scanner.getAuditId();
                        scanner.setDCAPIKey(dcAPIKey);
                        final Credential cred = AuthUtil.getUserCredential();
                        final HttpSession httpsession = request.getSession();
                        new Thread(new Runnable() {
                            public void run() {
                                if (cred != null) {
                                    AuthUtil.setUserCredential(cred);
                                }
                                scanner.startScan(httpsession);

                            }
                        }).start();
                        request.setAttribute("KEY", key);
                        request.setAttribute("audit_token_id", auditId.toString());
                        forwardPath = "showDiscoveryPage";
                    }

                } else if (isgroupScan != null && isgroupScan.equalsIgnoreCase("true")) {
                    String ciId = request.getParameter("ciId");
                    request.setAttribute("ciId", ciId);
                    StringUtil stUtil = new StringUtil();
                    Vector vs = stUtil.makeVector(ciId, ";");
                    String wsId = stUtil.makeSeparatedString(vs, ";");
                    request.setAttribute("isgroupScan", "true");
                    if (wsId != null && !wsId.trim().equals("")) {
                        // Group keys carry only a timestamp, for example "GROUP_SCAN_1000".
                        String key = "GROUP_SCAN_" + System.currentTimeMillis();
                        StringUtil strUtil = new StringUtil();
                        Vector v = strUtil.makeVector(wsId, ";");
                        String[] wsIds = new String[v.size()];
                        // Each id must parse as a long. Under restricted access, every id is
                        // checked in order, and the first asset the user may not view returns
                        // AuthError before any scan starts.
                        for (int i = 0; i < v.size(); i++) {
                            wsIds[i] = (String) v.get(i);
                            if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                                boolean isUserAllowedToViewAsset = AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), Long.parseLong(wsIds[i]));
                                if (!isUserAllowedToViewAsset) {
                                    request.setAttribute("technicianAllowed", "false");
                                    return mapping.findForward("AuthError");
                                }
                            }
                        }

                        // getComputers returns one name per id in the same order, and its length
                        // is reported as last_scan_total_count.
                        String[] workstations = getComputers(wsIds);
                        final DomainScanner scanner = new DomainScanner(workstations, "group", null, null, key, ServiceDeskUtil.getInstance().getUserId());
                        final HttpSession httpsession = request.getSession();
                        Long auditId = scanner.getAuditId();
                        final Credential cred = AuthUtil.getUserCredential();
                        new Thread(new Runnable() {
                            public void run() {
                                if (cred != null) {
                                    AuthUtil.setUserCredential(cred);
                                }
                                scanner.startScan(httpsession);

                            }
                        }).start();

                        request.setAttribute("audit_token_id", auditId.toString());
                        request.setAttribute("last_scan_total_count", Integer.toString(workstations.length));
                        // The type attribute set earlier is cleared for the group scan result
                        // page.
                        request.removeAttribute("type");
                        forwardPath = "showDiscoveryPage";
                    } else {
                        forwardPath = "showDiscoveryPage";
                    }
                } else {
                    // Network branch. Under an MSP license, starting a network scan first requires
                    // the network's account to be mapped to the user and the siteId to be among
                    // the user's sites. The plain Exception thrown here is caught by the generic
                    // catch, which adds the discovery-start failure message.
                    if (ServiceDeskUtil.isMSPLicense() && request.getParameter("action").equals("startnetworkscan")) {

                        MSPFactory.getMSPAssetUtil().checkAccountMappedToUser(Long.valueOf(request.getParameter("network")));

                        Long siteId = Long.valueOf(request.getParameter("siteId"));
                        Long userId = ServiceDeskUtil.getInstance().getUserId();
                        Map userSiteMap = MSPFactory.getMSPDeskUtil().getUserSites(userId);
                        if (!(userSiteMap.containsKey(siteId))) {
                            throw new Exception("User does not have sufficient privilege.");
                        }
                    }

                    String subScanType = request.getParameter("subScanType");
                    // A network sub-scan starts the scan at once with the siteId parameter as the
                    // site, keyed as "NETWORK_<id>_<millis>", for example "NETWORK_7_1000".
                    if (subScanType != null && subScanType.equals("network")) {
                        request.setAttribute("isNetworkScan", "true");
                        request.setAttribute("name", name);
                        String network = request.getParameter("network");
                        String key = "NETWORK_" + network + "_" + System.currentTimeMillis();
                        String[] networks = {network};

                        final DomainScanner scanner = new DomainScanner(networks, scanType, null, request.getParameter("siteId"), key, ServiceDeskUtil.getInstance().getUserId());
                        // The network id must be numeric, because it is parsed here and on the
                        // next branch for validation.
                        scanner.setNetworkId(Long.parseLong(network));
                        Long auditId = scanner.getAuditId();

                        final HttpSession httpsession = request.getSession();
                        final Credential cred = AuthUtil.getUserCredential();
                        new Thread(new Runnable() {
                            public void run() {
                                if (cred != null) {
                                    AuthUtil.setUserCredential(cred);
                                }
                                scanner.startScan(httpsession);

                            }
                        }).start();
                        request.setAttribute("id", network);
                        request.setAttribute("type", "networks");
                        request.setAttribute("audit_token_id", auditId.toString());
                        forwardPath = "showDiscoveryPage";
                    } else {
                        if (ServiceDeskUtil.isMSPLicense()) {
                            MSPFactory.getMSPAssetUtil().checkAccountMappedToUser(Long.valueOf(request.getParameter("network")));
                        }

                        request.setAttribute("isNetworkScan", "true");
                        request.setAttribute("network", request.getParameter("network"));
                        request.setAttribute("scanType", request.getParameter("scanType"));
                        request.setAttribute("name", name);
                        Long loggedUserID = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
                        Map userSites = null;
                        if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                            userSites = ServiceDeskUtil.getInstance().getUserSites(loggedUserID);
                        } else {
                            userSites = ServiceDeskUtil.getInstance().getAllActiveSites();
                        }
                        request.setAttribute("usersites", userSites);
                        String network = request.getParameter("network");
                        checkNetworkValidity(network);
                        forwardPath = "showOUPage";
                    }

                }

            } catch (ServiceDeskException sde) {
                logger.log(Level.SEVERE, "Exception while Scanning Domain  : ", sde);
                Hashtable ht = new Hashtable();
                request.setAttribute("errorMessage", sde.getMessage());
                String errMsg_1 = null;
                if ("domain".equalsIgnoreCase(scanType)) {

                    errMsg_1 = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.domainScanAction.noDomainMsg");
                } else {
                    errMsg_1 = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.nwAction.noLoginMsg");

                }
                ht.put("ER_NO_DATA_EXISTS", errMsg_1);
                String errMsg_2 = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.domainScanAction.noDomainLoginMsg");
                ht.put("ER_INVALID_ARGUMENT", errMsg_2);
                String errMsg_3 = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.domainScanAction.nonWindowsMsg");
                ht.put("ER_UNSUPPORTED_OPERATION", errMsg_3);
                String errMsg_4 = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.domainScanAction.ownerAssignException");
                ht.put("Default_Message", errMsg_4);
                String errMsg_5 = sde.getMessage();
                ht.put("ERR_SHARED_DOMAIN_SCAN_ALLACC", errMsg_5);
                // For error code 18008 the domain id is also exposed as editDomainId.
                if (sde.getErrorCode() == 18008)
                    request.setAttribute("editDomainId", domain);
                AssetUtil.handleException(sde.getErrorCode(), request, ht);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Issue while discovering the domains.", e);
                String errMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.domainScanAction.discoveryStartProblem");
                ServiceDeskUtil.addFailureMessage(request, errMsg, true);
            }
            return mapping.findForward(forwardPath);
        } else {
            logger.log(Level.SEVERE, "User does not have sufficient permission to start a scan.");
            return mapping.findForward("AuthError");
        }
    }

    /**
     * Checks that a domain can be scanned and returns its connection details as properties:
     * domainName, serverName, userName and passWord. Each failed check throws a
     * ServiceDeskException whose error code selects the message in execute's catch.
     */
    private Properties checkDomainValidity(String domain, HttpServletRequest request) throws Exception {
        Properties domainInfoProp = new Properties();
        logger.log(Level.INFO, "OS : {0}", System.getProperty("os.name"));
        // The host OS name must contain "Windows"; on any other OS this fails with
        // ER_UNSUPPORTED_OPERATION.
        if (System.getProperty("os.name").indexOf("Windows") == -1) {
            String msg = "Domain scan cannot be performed in non-windows OS.";
            logger.log(Level.SEVERE, msg);
            ServiceDeskException sde = new ServiceDeskException(msg);
            sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_UNSUPPORTED_OPERATION"));
            throw sde;
        }
        // Under an MSP license, a shared domain may be scanned only for a specific account. The
        // account id is read from key "1" of the MSPThreadLocal map; an id of 0, or an account the
        // domain is not shared with, fails with ERR_SHARED_DOMAIN_SCAN_ALLACC.
        if (ServiceDeskUtil.getInstance().isMSPLicense() && MSPFactory.getMSPAssetUtil().isSharedDomain(new Long(request.getParameter("domain")))) {
            String accId = (String) MSPThreadLocal.get().get("1");
            Long accIdL = new Long(accId);
            Long domainId = new Long(request.getParameter("domain"));
            if (accIdL == 0 || !MSPFactory.getMSPAssetUtil().isDomainSharedForAccount(domainId, accIdL)) {
                ServiceDeskException sde = new ServiceDeskException("Shared Domains can be scaned only after selecting the account. ");
                sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ERR_SHARED_DOMAIN_SCAN_ALLACC"));
                throw sde;
            }
        }
        DataObject dObject = ScanUtil.getInstance().getDomainInfo(new Long(domain));
        if (dObject.isEmpty()) {
            ServiceDeskException sde = new ServiceDeskException("Data does not exist.");
            sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
            throw sde;
        }
        dObject = (DataObject) dObject.clone();
        Row domainRow = dObject.getFirstRow("DomainInfo");
        String domainName = (String) domainRow.get("DOMAINNAME");
        // Both the login and the password tables must be present, otherwise ER_INVALID_ARGUMENT is
        // raised with the localized not-configured message. The controller name stays "" when
        // SDActiveDirectoryInfo is absent.
        if (dObject.containsTable("PasswordInfo") && dObject.containsTable("DomainLoginInfo")) {
            String domainController = "";
            String domainLoginName = "";
            String domainPassword = "";
            if (dObject.containsTable("DomainLoginInfo")) {
                Row row = dObject.getFirstRow("DomainLoginInfo");
                domainLoginName = (String) row.get("DOMAINLOGINNAME");
            }
            if (dObject.containsTable("PasswordInfo")) {
                Row row = dObject.getFirstRow("PasswordInfo");
                domainPassword = (String) row.get("DOMAINPASSWORD");
            }
            if (dObject.containsTable("SDActiveDirectoryInfo")) {
                Row row = dObject.getFirstRow("SDActiveDirectoryInfo");
                domainController = (String) row.get("SERVER_NAME");
            }
            domainInfoProp.setProperty("domainName", domainName);
            domainInfoProp.setProperty("serverName", domainController);
            domainInfoProp.setProperty("userName", domainLoginName);
            domainInfoProp.setProperty("passWord", domainPassword);
        } else {
            String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.asset.login.password.notconfigured.message");
            logger.log(Level.SEVERE, msg);
            ServiceDeskException sde = new ServiceDeskException(msg);
            sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_INVALID_ARGUMENT"));
            throw sde;
        }
        return domainInfoProp;
    }

    /**
     * Confirms that a stored network exists and can be scanned. A missing network gives
     * ER_NO_DATA_EXISTS, and a network not in Windows agent mode must also have a network
     * credential, else ER_INVALID_ARGUMENT is raised.
     */
    private void checkNetworkValidity(String network) throws Exception {
        DataObject dObject = ScanUtil.getInstance().getNetworkInfo(new Long(network));
        if (dObject.isEmpty()) {
            ServiceDeskException sde = new ServiceDeskException("Data does not exist.");
            sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
            throw sde;
        }
        Boolean isAgentModeScan = (Boolean) dObject.getFirstValue("DiscoveryConfiguration", "WINDOWSAGENTSCAN");
        if (!isAgentModeScan && !DiscoveryUtil.getInstance().isNwCredentialAvailable(Long.parseLong(network))) {
            String msg = "Credential is not configured for the network.";
            logger.log(Level.SEVERE, msg);
            ServiceDeskException sde = new ServiceDeskException(msg);
            sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_INVALID_ARGUMENT"));
            throw sde;
        }
    }

    /**
     * Maps workstation resource ids to resource names with one query per id, keeping the input
     * order and length. An id with no Resources row leaves null at that index, and a non-numeric
     * id throws NumberFormatException.
     */
    public String[] getComputers(String[] wsIds) throws Exception {
        String[] workstation = new String[wsIds.length];
        for (int i = 0; i < wsIds.length; i++) {
            Long wsId = new Long(wsIds[i]);
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("Resources"));
            // comparator 0: equality match on RESOURCEID
            Criteria c = new Criteria(com.adventnet.ds.query.Column.getColumn("Resources", "RESOURCEID"), wsId, QueryConstants.EQUAL);
            sq.setCriteria(c);
            sq.addSelectColumn(com.adventnet.ds.query.Column.getColumn("Resources", "RESOURCENAME"));
            sq.addSelectColumn(com.adventnet.ds.query.Column.getColumn("Resources", "RESOURCEID"));
            DataObject dObj = DataAccessUtil.getInstance().get(sq);
            // Only the first matching row is read, since the criteria match a single RESOURCEID.
            if (dObj.containsTable("Resources")) {
                Iterator it = dObj.getRows("Resources");
                if (it.hasNext()) {
                    Row row = (Row) it.next();
                    workstation[i] = (String) row.get("RESOURCENAME");
                }

            }
        }
        return workstation;
    }

}
