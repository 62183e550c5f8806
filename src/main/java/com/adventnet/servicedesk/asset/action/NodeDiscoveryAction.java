/*
 * Serves the node scan page: when the user holds the "Scan Now" permission and help desk mode is
 * on, execute either scans one named node, returns to the list on cancel, or writes an XML list of
 * networks and credentials for a device type; otherwise it forwards to the authorization error
 * page. For a scan, handleScan turns the form's text ids into Longs and calls
 * NodeDiscovery.scanDevice. execute then redirects to the asset page, or turns the
 * ServiceDeskException code into a page message or a forward. The XML path chains getNetworkList,
 * getCredentialQuery and setCredentialsList, writes straight to the response and returns null.
 * Other requests end on the discovery form with the device type list loaded.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.discovery.DiscoveryObject;
import com.adventnet.servicedesk.asset.discovery.NodeDiscovery;
import com.adventnet.servicedesk.asset.discovery.ScanDataAPIHandler;
import com.adventnet.servicedesk.asset.form.NodeDiscoveryForm;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.DiscoveryUtil;
import com.adventnet.servicedesk.software.util.ComplianceCalculationUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.asset.util.ScanUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *
 * Discovers Node
 */
public class NodeDiscoveryAction {

    /**
     * One logger shared by every instance of the action, used for scan progress and failure
     * logging.
     */
    private static Logger logger = Logger.getLogger(NodeDiscoveryAction.class.getName());

    /**
     * Execute method. Will discover the given node name.
     * @param mapping
     * @param form the NodeDiscoveryForm.
     * @param request
     * @param response
     *
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException, Exception {
        // Both checks must pass. If either fails, the request goes straight to the AuthError
        // forward and none of the branches below run.
        if (ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "Scan Now") && MDHSettings.getInstance().isITHelpdesk()) {
            request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.inventory"));
            NodeDiscoveryForm userForm = (NodeDiscoveryForm) form;
            String installAgent = request.getParameter("installAgent");
            // Only the exact string "true" counts. The Windows device type id is found by matching
            // DEVICETYPE against the "*windows*" pattern and is exposed as the DeviceTypeId
            // request attribute.
            if (installAgent != null && ("true").equals(installAgent)) {
                request.setAttribute("installAgent", "true");
                DataObject devTypeDO = DiscoveryUtil.getInstance().getDeviceTypeDO();
                Long devTypeId = (Long) devTypeDO.getValue("DeviceTypes", "DEVICETYPEID", new Criteria(Column.getColumn("DeviceTypes", "DEVICETYPE"), "*windows*", QueryConstants.LIKE, false));
                request.setAttribute("DeviceTypeId", devTypeId);
            }
            // Read here but only tested after the scan and cancel branches, so a request that
            // carries the start scan button never reaches the credential list branch.
            String action = request.getParameter("action");
            if (userForm.getStartScanButton() != null) {
                try {
                    boolean isWorkstation = false;
                    String isWorkstationStr = request.getParameter("isWorkstation");
                    if (isWorkstationStr != null) {
                        // Boolean.valueOf yields true only for "true", in any letter case; any
                        // other value leaves the flag false.
                        isWorkstation = Boolean.valueOf(isWorkstationStr);
                    }
                    // Only workstation scans wait for a scheduled compliance run. With
                    // isWorkstation=true and compliance running, the else branch writes a system
                    // log entry and sets compliance_running, and no scan starts.
                    if (!ComplianceCalculationUtil.getInstance().isScheduleComplianceRunning() || !isWorkstation) {
                        Long deviceId = null;
                        // This repeats the outer button check, so it is always true here.
                        if (userForm.getStartScanButton() != null) {
                            deviceId = handleScan(userForm, request, null);
                        }
                        // Reached only when handleScan returns without throwing; a thrown
                        // exception skips the reset and goes to the catch blocks.
                        userForm.setStartScanButton(null);

                        // A null id is turned into a plain Exception, which the last catch block
                        // below reports with the generic discoveryFailed message.
                        if (deviceId == null) {
                            throw new Exception("Asset new scan discovery failed");
                        }
                        // The URL is relative and built from the new device id and its module
                        // name, e.g. id 42 gives ui/asset?entity_id=42&module=<plural
                        // name>&mode=get. Returning null tells the caller the response is already
                        // done.
                        String reUrl = "ui/asset?entity_id="+deviceId+"&module="+ScanDataAPIHandler.getInstance().getAssetModuleApiPluralName(deviceId)+"&mode=get";
                        response.sendRedirect(reUrl);
                        return null;
                    } else {
                        ServiceDeskUtil.getInstance().populateSystemLog("Scan", "Workstation scan", "Unable to scan, CAUSE : Schedule compliance is running", "", 2, 4);
                        request.setAttribute("compliance_running", "true");
                    }
                }
                catch (ServiceDeskException ae) {
                    // The exception carries only a numeric code. getAdventNetErrorString resolves
                    // it back to a name such as ER_WS_EXCLUDED, and each known name below picks
                    // its own message or forward.
                    logger.log(Level.SEVERE, "Exception msg while discovering node ");
                    ae.printStackTrace();
                    try {
                        String errorStr = ServiceDeskUtil.getInstance().getAdventNetErrorString(new Integer(ae.getErrorCode()));
                        // An unknown code has no name, so the user sees the generic discovery
                        // failed message.
                        if (errorStr == null) {
                            String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.nodeDisAction.discoveryFailed");
                            ServiceDeskUtil.addFailureMessage(request, msg, true);
                        }
                        else if (errorStr.equals("ER_WS_ALREADY_DISCOVERED")) {
                            // For an already discovered workstation, the existing device is looked
                            // up by node name. If found, the user is sent to its details page; if
                            // not, control falls through to the form below.
                            String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.nodeDisAction.wsAlready");
                            ServiceDeskUtil.addInfoMessage(request, msg);
                            Long id = ScanUtil.getInstance().getDeviceIdForScan(userForm.getName());
                            if (id != null) {
                                ActionForward af = mapping.findForward("viewwsdetails");
                                String path = af.getPath();
                                path += "?wsId=" + id.toString();
                                // The query string is added to a copy of the mapped path, so the
                                // ActionForward held by the mapping keeps its own path.
                                af = new ActionForward(path);
                                return af;
                            }
                        }
                        else if (errorStr.equals("ER_NWE_ALREADY_DISCOVERED")) {
                            // Network elements get the same handling as workstations: an info
                            // message, then a forward to the existing device when its id is found
                            // by name.
                            String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.nodeDisAction.wsAlready");
                            ServiceDeskUtil.addInfoMessage(request, "The device was already discovered");
                            Long id = ScanUtil.getInstance().getDeviceIdForScan(userForm.getName());
                            if (id != null) {
                                ActionForward af = mapping.findForward("viewwsdetails");
                                String path = af.getPath();
                                path += "?wsId=" + id.toString();
                                af = new ActionForward(path);
                                return af;
                            }
                        }
                        else if (errorStr.equals("ER_LICENSE_WSCOUNT_VIOLATION")) {
                            // Breaking the licensed workstation count is shown as a failure and
                            // logged at SEVERE.
                            String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.nodeDisAction.licViolation");
                            ServiceDeskUtil.addFailureMessage(request, message, false);
                            logger.log(Level.SEVERE, message);
                        }
                        else if (errorStr.equals("ER_INVALID_ARGUMENT")) {
                            // For invalid arguments the exception's own message is shown to the
                            // user as is.
                            ServiceDeskUtil.addFailureMessage(request, ae.getMessage(), false);
                            logger.log(Level.SEVERE, ae.getMessage());
                        }
                        else if (errorStr.equals("ER_PASSWORD_ENCRYPT_FAILED")) {
                            // A credential password that could not be encrypted is reported with
                            // the admin invalid password message.
                            ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.admin.invalid.password"), false);
                            logger.log(Level.SEVERE, ae.getMessage());
                        }
                        else if (errorStr.equals("ER_WS_EXCLUDED")) {
                            // handleScan raises this code itself before any scan work. The node
                            // name goes to the inventory error log and the user gets an info
                            // message instead of a failure.
                            String deviceList = "Excluded Device from Scan now: " + userForm.getName();
                            ServiceDeskUtil.getInstance().populateErrorLog("Inventory", deviceList, "-");
                            String errMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.asset.listview.excludedDevice.errorMsg");
                            ServiceDeskUtil.addInfoMessage(request, errMsg);
                        }
                        else if (errorStr.equals("ER_STATE_SCAN_DISABLED")) {
                            // Same handling as the excluded case, but with the scan disabled
                            // message; this code also comes from handleScan's checks before
                            // scanning.
                            String deviceList = "Excluded Device from Scan now: " + userForm.getName();
                            ServiceDeskUtil.getInstance().populateErrorLog("Inventory", deviceList, "-");
                            String errMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.asset.listview.scanDisabled.excludedDevice.errorMsg");
                            ServiceDeskUtil.addInfoMessage(request, errMsg);
                        }
                        else {
                            // Any other named code uses its stored message. If no message exists,
                            // nothing is added to the page.
                            String errMsg = ServiceDeskUtil.getInstance().getAdventNetErrorMsg(errorStr);
                            if (errMsg != null) {
                                ServiceDeskUtil.addFailureMessage(request, errMsg, false);
                            }
                        }
                    }
                    catch (Exception ee) {
                        // If building the message fails, the generic discovery failed message is
                        // shown instead, so the page still explains the failure.
                        logger.log(Level.SEVERE, "Exception msg fetching failure info during workstation discovery: ", ee);
                        String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.nodeDisAction.discoveryFailed");
                        ServiceDeskUtil.addFailureMessage(request, msg, true);
                    }
                }
                catch (DataAccessException dae) {
                    // Maps the two known database error names to localized messages, with
                    // Default_Message as a fallback. AssetUtil.handleException chooses among them
                    // by the exception's error code.
                    dae.printStackTrace();
                    Hashtable ht = new Hashtable();
                    String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.nodeDisAction.noRefObject");
                    ht.put("ER_NO_REFERENCED_ROW", msg);
                    msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.nodeDisAction.noMandatoryData");
                    ht.put("ER_BAD_NULL_ERROR", msg);
                    msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.nodeDisAction.dbException");
                    ht.put("Default_Message", msg);
                    AssetUtil.handleException(dae.getErrorCode(), request, ht);
                }
                catch (Exception e) {
                    // Also catches the Exception thrown above when no device id came back.
                    logger.log(Level.SEVERE, "Exception msg fetching failure info during workstation discovery: ");
                    e.printStackTrace();
                    String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.nodeDisAction.discoveryFailed");
                    ServiceDeskUtil.addFailureMessage(request, msg, true);
                }
            }
            else if (userForm.getCancelButton() != null) {
                // The button is cleared before leaving, and the user returns to the workstation
                // list view.
                userForm.setCancelButton(null);
                return mapping.findForward("showListviewws");
            }
            else if (action != null && "getCredentialsList".equalsIgnoreCase(action)) {
                // The XML is written to the response inside setCredentialsList; returning null
                // stops any forward.
                setCredentialsList(request, response);
                return null;
            }
            try {
                // Runs for every request that reaches the form, including after a failed or
                // blocked scan, so the form is shown again with its device type list.
                DiscoveryUtil.getInstance().getDomainsConfigured();
                request.setAttribute("DeviceTypeList", DiscoveryUtil.getInstance().getDeviceTypeList());
            }
            catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while fetching domains info.", e);
                String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.nodeDisAction.domainListFetchExc");
                ServiceDeskUtil.addFailureMessage(request, msg, true);
            }
            return mapping.findForward("shownodediscoveryform");
        }
        else {
            return mapping.findForward("AuthError");
        }
    }

    /**
     * Discovers the given node
     *
     * @param form
     * @param request
     * @param disObj
     * @return the id of the scanned device
     * @throws Exception
     */
    protected Long handleScan(NodeDiscoveryForm form, HttpServletRequest request, DiscoveryObject disObj) throws Exception {
        // Exclusion is checked before the scan disabled state. Each throws a ServiceDeskException
        // whose code is found from its name, which lets execute's catch block map it back to the
        // matching message.
        String nodeName = form.getName();
        if (DiscoveryUtil.getInstance().isExcludeFromScan(nodeName)) {
            ServiceDeskException sde = new ServiceDeskException();
            sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_WS_EXCLUDED"));
            throw sde;
        }
        else if (DiscoveryUtil.getInstance().isScanDisabled(nodeName)) {
            ServiceDeskException sde = new ServiceDeskException();
            sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_STATE_SCAN_DISABLED"));
            throw sde;
        }
        String domainIdStr = form.getDomainId();
        String networkIdStr = form.getNetworkId();
        String credId1Str = form.getCredId1();
        logger.log(Level.INFO, "Going to discover node : {0} ", nodeName);
        String comments = null;
        // execute passes null, so a new DiscoveryObject is made from the node name; a caller may
        // instead pass one it has prepared.
        if (disObj == null) {
            disObj = new DiscoveryObject(nodeName);
        }
        // The devicetype parameter must be an integer string. A missing or non-numeric value
        // throws NumberFormatException here, outside the try block, and it reaches execute's
        // generic catch.
        disObj.setLastDiscoveryDeviceTypeId(Integer.parseInt(request.getParameter("devicetype")));
        try {
            // null, blank after trim, and "-1" all mean no selection; e.g. " 17 " becomes 17 and
            // "-1" becomes null. The trim is assigned inside the condition, so parseLong gets the
            // trimmed text.
            Long domainId = ((domainIdStr == null) || ("".equals(domainIdStr = domainIdStr.trim())) || "-1".equals(domainIdStr)) ? null : Long.valueOf(Long.parseLong(domainIdStr));
            Long networkId = ((networkIdStr == null) || ("".equals(networkIdStr = networkIdStr.trim()))|| "-1".equals(networkIdStr)) ? null : Long.valueOf(Long.parseLong(networkIdStr));
            Long credId1 = ((credId1Str == null) || ("".equals(credId1Str = credId1Str.trim())) || "-1".equals(credId1Str)) ? null : Long.valueOf(Long.parseLong(credId1Str));
            ArrayList credIdList = new ArrayList();
            if (credId1 != null) {
                credIdList.add(credId1);
            }
            Long siteid = null;
            // A site id is read only under an MSP license and only when the site parameter is
            // present. A non-numeric value throws NumberFormatException, which this try block does
            // not catch.
            if (ServiceDeskUtil.getInstance().isMSPLicense() && request.getParameter("site")!=null) {
                siteid = Long.parseLong(request.getParameter("site"));
            }
            // Only the first credential id is passed. The scanned device's id is read afterwards
            // from disObj, not from this call.
            NodeDiscovery.getInstance().scanDevice(disObj, credId1, domainId, networkId, siteid, false, null, "New scan"); //NO I18N
        }
        catch (ServiceDeskException ae) {
            // A code with no name, or a ping or reachability failure, is rethrown so execute
            // reports it.
            String errorString = ServiceDeskUtil.getInstance().getAdventNetErrorString(new Integer(ae.getErrorCode()));
            if (errorString == null) {
                throw ae;
            }
            if (errorString.equals("ER_NO_RESPONSE_FOR_PING") || errorString.equals("ER_AE_NOT_REACHABLE") || errorString.equals("ER_SDP_NOT_REACHABLE")) { //No I18N
                throw ae;
            }
            else {
                // Codes missing from DiscoveryObject.errorList are rethrown. Listed codes are
                // treated as partial success: the message is added, and the scan counts as done if
                // disObj already has a device id.
                if (DiscoveryObject.errorList.indexOf(errorString) == -1) {
                    throw ae;
                }
                comments = ServiceDeskUtil.getInstance().getAdventNetErrorMsg(errorString);
                // For a hidden product type, the exception's localized message replaces the stored
                // error message.
                if(errorString.equals("ER_PRODUCTTYPE_HIDDEN")) {
                    comments = ae.getLocalizedMessage();
                }
                ServiceDeskUtil.addFailureMessage(request, comments, false);
                Long deviceId = disObj.getDeviceId();
                if (deviceId == null) {
                    throw ae;
                }
            }
        }
        // May still be null after a scan with no exception; execute then treats the scan as
        // failed.
        return disObj.getDeviceId();
    }

    /**
     * Builds a NetworkList XML fragment from the DiscoveryConfiguration rows for the device type.
     * devTypeId must parse as a long. With no rows the result is just the empty NetworkList pair
     * of tags.
     */
    private StringBuffer getNetworkList(String devTypeId) throws Exception {
        DataObject dObj = DiscoveryUtil.getInstance().getNetworkDO(Long.parseLong(devTypeId));
        StringBuffer sb = new StringBuffer("<NetworkList>");
        if (!dObj.isEmpty() && dObj.containsTable("DiscoveryConfiguration")) {
            Iterator itr = dObj.getRows("DiscoveryConfiguration");
            while (itr.hasNext()) {
                Row nwRow = (Row) itr.next();
                Long nwId = (Long) nwRow.get("NETWORKID");
                String nwName = (String) nwRow.get("NETWORKADDRESS");
                // The cast unboxes, so ISRANGESCAN must hold a non-null Boolean on every row.
                boolean isRangeScan = (Boolean) nwRow.get("ISRANGESCAN");
                if (isRangeScan) {
                    nwName = (String) nwRow.get("FROMIPADDRESS") + " - " + (String) nwRow.get("TOIPADDRESS");
                }
                // Names are XML-encoded before they go inside the attribute; ids are numbers and
                // are appended as they are.
                sb.append("<Network NetworkId=\"").append(nwId).append("\" NetworkName=\"").append(XSSEncoder.getInstance().encodeXML(nwName)).append("\"/>");
            }
        }
        sb.append("</NetworkList>");
        return sb;
    }

    /**
     * Credentials are left-joined to Protocols and DiscoveryProtocols on PROTOCOLID and sorted by
     * name in ascending order. Because the criteria sits on DiscoveryProtocols.DEVICETYPEID, only
     * credentials whose protocol is linked to the given device type are returned.
     */
    protected SelectQuery getCredentialQuery(String devTypeId, HttpServletRequest request) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("Credentials"));
        Join crJoinPr = new Join("Credentials", "Protocols", new String[]{"PROTOCOLID"}, new String[]{"PROTOCOLID"}, Join.LEFT_JOIN);
        Join prJoinDP = new Join("Protocols", "DiscoveryProtocols", new String[]{"PROTOCOLID"}, new String[]{"PROTOCOLID"}, Join.LEFT_JOIN);
        sq.addJoin(crJoinPr);
        sq.addJoin(prJoinDP);
        sq.addSelectColumn(Column.getColumn("Credentials", "CREDENTIALID"));
        sq.addSelectColumn(Column.getColumn("Credentials", "NAME"));
        sq.addSelectColumn(Column.getColumn("Credentials", "PROTOCOLID"));
        sq.addSelectColumn(Column.getColumn("Protocols", "PROTOCOLID"));
        sq.addSelectColumn(Column.getColumn("Protocols", "PROTOCOLNAME"));
        sq.addSelectColumn(Column.getColumn("DiscoveryProtocols", "PROTOCOLID"));
        sq.setCriteria(new Criteria(Column.getColumn("DiscoveryProtocols", "DEVICETYPEID"), devTypeId, QueryConstants.EQUAL));
        sq.addSortColumn(new SortColumn(Column.getColumn("Credentials", "NAME"), true));
        return sq;
    }

    /**
     * Writes the networks and credentials of the requested device type as XML.
     *
     * @param request
     * @param response
     */
    private void setCredentialsList(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The same deviceTypeId parameter feeds the network list, the credential query and the
        // device type name lookup.
        String devTypeId = request.getParameter("deviceTypeId");
        StringBuffer nwSB = getNetworkList(devTypeId);
        SelectQuery sq = getCredentialQuery(devTypeId, request);
        String devType = (String) DBUtilities.getInstance().getResultObject("DeviceTypes", new Criteria(Column.getColumn("DeviceTypes", "DEVICETYPEID"), devTypeId, QueryConstants.EQUAL), "DEVICETYPE");
        logger.log(Level.INFO, "DEBUG : device Type - {0}", devType);
        DataObject dObj = DataAccessUtil.getInstance().get(sq);
        // This join is not added to the query. It is passed to getRows below to filter the fetched
        // credentials by protocol name in memory.
        Join crJoinPr = new Join("Credentials", "Protocols", new String[]{"PROTOCOLID"}, new String[]{"PROTOCOLID"}, Join.LEFT_JOIN);
        // If no credentials match, the response holds only the network list.
        if (!dObj.isEmpty() && dObj.containsTable("Credentials")) {
            // The match is case-sensitive on the type name. Any type whose name contains neither
            // "Router" nor "Switch" gets one list with every matching credential.
            if (devType.indexOf("Router") == -1 && devType.indexOf("Switch") == -1) {
                StringBuffer sb = new StringBuffer("<CredentialList1>");
                Iterator itr = dObj.getRows("Credentials");
                while (itr.hasNext()) {
                    Row nwRow = (Row) itr.next();
                    Long nwId = (Long) nwRow.get("CREDENTIALID");
                    String nwName = (String) nwRow.get("NAME");
                    sb.append("<Credential CredentialId=\"").append(nwId).append("\" CredentialName=\"").append(XSSEncoder.getInstance().encodeXML(nwName)).append("\"/>");
                }
                sb.append("</CredentialList1>");
                nwSB.append(sb);
            }
            else {
                // Routers and switches: SNMP credentials first, Telnet/SSH credentials second
                StringBuffer sb1 = new StringBuffer("<CredentialList1>");
                // Only credentials whose protocol is SNMP V1/V2 or SNMP V3 go into the first list.
                Iterator itr = dObj.getRows("Credentials", new Criteria(Column.getColumn("Protocols", "PROTOCOLNAME"), new String[]{"SNMP V1/V2", "SNMP V3"}, QueryConstants.IN, false), crJoinPr);
                while (itr.hasNext()) {
                    Row nwRow = (Row) itr.next();
                    Long nwId = (Long) nwRow.get("CREDENTIALID");
                    String nwName = (String) nwRow.get("NAME");
                    sb1.append("<Credential CredentialId=\"").append(nwId).append("\" CredentialName=\"").append(XSSEncoder.getInstance().encodeXML(nwName)).append("\"/>");
                }
                sb1.append("</CredentialList1>");
                nwSB.append(sb1);
                StringBuffer sb2 = new StringBuffer("<CredentialList2>");
                // The second list holds credentials whose protocol name equals Telnet/SSH.
                itr = dObj.getRows("Credentials", new Criteria(Column.getColumn("Protocols", "PROTOCOLNAME"), "Telnet/SSH", QueryConstants.EQUAL, false), crJoinPr);
                while (itr.hasNext()) {
                    Row nwRow = (Row) itr.next();
                    Long nwId = (Long) nwRow.get("CREDENTIALID");
                    String nwName = (String) nwRow.get("NAME");
                    sb2.append("<Credential CredentialId=\"").append(nwId).append("\" CredentialName=\"").append(XSSEncoder.getInstance().encodeXML(nwName)).append("\"/>");
                }
                sb2.append("</CredentialList2>");
                nwSB.append(sb2);
            }
        }
        // The XML is sent as a UTF-8 attachment named getCredentialsList.xml.
        response.setContentType("application/xml");
        response.setCharacterEncoding("UTF-8");
        response.setHeader("Content-disposition", "attachment; filename=getCredentialsList.xml");
        PrintWriter out = response.getWriter();
        // The final document is the Credentials root, then NetworkList, then CredentialList1, plus
        // CredentialList2 for router and switch types.
        out.print("<Credentials>" + nwSB + "</Credentials>");
        out.close();
    }
}
