/*
 * Runs an on-demand inventory scan of one device over one of four channels and records the outcome
 * on the DiscoveryObject: an agent scan through the DC API, a Unix scan over a telnet/SSH session,
 * a VMware host scan over the same session handler, or a Cisco IP phone scan. Failures are mostly
 * stored on the DiscoveryObject through the setExIn* setters and the method returns, so callers
 * must read those fields. Each scan method first marks its channel as attempted. The Unix and
 * VMware paths try credentials in a fixed order: the device's own credential, then domain
 * credentials, then each network credential in the list until one completes the scan.
 */
package com.adventnet.servicedesk.asset.discovery;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.util.DiscoveryUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.asset.dc.DCAPIChannel;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.asset.util.SDPJobManager;
import com.calvodex.servicedesk.asset.util.ScanUtil;
import com.calvodex.servicedesk.helpdesk.util.UEMMetaDataUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class NodeDiscovery {
    private static Logger logger = Logger.getLogger(NodeDiscovery.class.getName());

    /**
     * Asks the DC server for an immediate scan of the device and waits for the resulting job. It
     * returns the job's scan-difference Vector on completion. Every other outcome returns null,
     * and most of those outcomes first set an error through setExInAgentScan. The checks run in a
     * fixed order: scan type, integration, reachability, this server's own configuration, the
     * user's API key, version compatibility, and agent presence and liveness.
     */
    private Vector scanAgentDevice(DiscoveryObject disObj, Long siteId) throws Exception {
        // Set before any early return, so even a skipped agent scan counts as attempted.
        disObj.setIsWindowsScanDone(true);
        String scanType = disObj.getScanType();
        // A network scan reaches the agent only when its agent option is on. A schedule scan never
        // does. Neither case records an error.
        if (scanType.equals("Network scan") && (!(disObj.isScanUsingAgentInNetworkScan()))) {
            return null;
        } else if (scanType.equals("Schedule scan")) {
            logger.log(Level.INFO, "Agent scan in Schedule? DC server is already working on it");
            return null;
        }
        // Integration is checked before reachability, so an unconfigured integration reports
        // ER_DC_NOT_CONFIGURED rather than ER_DC_NOT_REACHABLE.
        if (!IntegrationUtil.getInstance().isMEAppIntegrated("UEM Products")) {
            ServiceDeskException dcse = new ServiceDeskException("UEM Product has not been configured.");
            dcse.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_DC_NOT_CONFIGURED"));
            disObj.setExInAgentScan(dcse);
            return null;
        } else if (!DCBundlingUtil.getInstance().isDCConfigured()) {
            ServiceDeskException dcse = new ServiceDeskException("UEM Product is not reachable.");
            dcse.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_DC_NOT_REACHABLE"));
            disObj.setExInAgentScan(dcse);
            return null;
        }
        if (DCBundlingUtil.getInstance().isDCConfigured()) {
            try {
                // The result map must contain both "isError" and "message". A null message would
                // throw at isEmpty, but the catch below logs that and lets the scan continue.
                HashMap<String, Object> resultMap = ScanUtil.getInstance().getSDPConfiguration();
                boolean isError = (boolean) resultMap.get("isError");
                String message = (String) resultMap.get("message");
                if (!message.isEmpty()) {
                    logger.log(Level.INFO, "getSDPConfiguration() {0}: {1}", new Object[] { isError ? "errorMessage" : "infoMessage", message });
                }
                if (isError) {
                    // The wording and the error key depend on which build is running,
                    // AssetExplorer or ServiceDeskPlus.
                    String runningApp = ServiceDeskUtil.getInstance().isAssetBuild() ? "AssetExplorer" : "ServiceDeskPlus";
                    ServiceDeskException dcse = new ServiceDeskException(ServiceDeskUtil.getInstance().isAssetBuild() ? "AssetExplorer Product is not reachable." : "ServiceDeskPlus Product is not reachable.");
                    dcse.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode(runningApp.equals("AssetExplorer") ? "ER_AE_NOT_REACHABLE" : "ER_SDP_NOT_REACHABLE"));
                    disObj.setExInAgentScan(dcse);
                    return null;
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "performSDPConfigurationInECTask() Exception: ", e);
            }
        }
        DCAPIChannel apiChannel = DCAPIChannel.getInstance();
        String dcAPIKey = null;
        try {
            // The key is fetched per user. Any exception here is reported as the user having no
            // account on the integrated product.
            dcAPIKey = apiChannel.getAPIKeyOfDCForUser();
        } catch (Exception e) {
            ServiceDeskException dcse = new ServiceDeskException("Your account is not available in the " + DCBundlingUtil.getInstance().getIntegProdName() + " to proceed this operation.");
            dcse.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_DC_USER_NOT_AVAILABLE"));
            disObj.setExInAgentScan(dcse);
            return null;
        }
        if (!UEMMetaDataUtil.isUEMCompatible()) {
            ServiceDeskException dcse = new ServiceDeskException("The version of Desktop Central integrated is not compatible with ServiceDesk Plus.");
            dcse.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_DC_NOT_COMPATIBLE"));
            disObj.setExInAgentScan(dcse);
            return null;
        }
        // The two scan types filtered at the top are not the only ones handled. A network scan
        // with the agent option on passes that check but stops here with the "Agent is not
        // installed" error. Only "Scan now" and "New scan" go on.
        if (!disObj.getScanType().equals("Scan now") && (!disObj.getScanType().equals("New scan"))) {
            ServiceDeskException dcse = new ServiceDeskException("Agent is not installed in the machine.");
            dcse.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_AGENT_NOT_AGENTLESS"));
            disObj.setExInAgentScan(dcse);
            return null;
        } else {
            String auditCommnet = "Scan now for workstation intiated";
            String wsName = disObj.getDeviceName();
            Long wsId = disObj.getDeviceId();
            Long auditId = null;
            Long auditTokenId = null;
            Long scanTypeId = disObj.getScanTypeId();
            String auditToken = null;
            if (scanType.equals("Scan now")) {
                // The token combines a prefix, the device ID and the current time. For device 42
                // it looks like SCAN_NOW_42_<millis>, which keeps repeated scans of the same
                // device distinct.
                auditToken = "SCAN_NOW_" + wsId + "_" + System.currentTimeMillis();
            } else if (scanType.equals("New scan")) {
                auditToken = "NEW_SCAN_" + wsId + "_" + System.currentTimeMillis();

            }
            // The registered token's ID is later passed to startJob, which ties the DC job back to
            // this audit request.
            auditTokenId = DiscoveryUtil.getInstance().registerAuditToken(auditToken, scanTypeId, auditCommnet, siteId);
            JSONArray response = null;
            // The device is looked up in this order: the stored DC resource ID, then the device
            // name as an IP address in the numeric form from IpUtil.getAddrLong, then the name
            // itself.
            Long otherResId = disObj.getDCResourceId();
            if (otherResId != null) {
                response = apiChannel.getWorkstationDetailsInBulk(Arrays.asList(otherResId), null, "resource_ids", dcAPIKey);
            } else if (ScanUtil.getInstance().isValidIp(wsName)) {
                long longIP = IpUtil.getAddrLong(wsName);
                response = apiChannel.getWorkstationDetailsInBulk(Arrays.asList(longIP), null, "resource_ips", dcAPIKey);
            } else {
                response = apiChannel.getWorkstationDetailsInBulk(Arrays.asList(wsName), null, "resuorce_names", dcAPIKey);
            }

            // A null or empty response means the DC server knows no such device, which is reported
            // as no agent installed.
            if(response != null && response.length()>0)
            {
                // When several devices match, only the first entry is used.
                JSONObject obj = response.getJSONObject(0);
                String liveStatus = obj.getString("liveStatus");
                if ("Live".equals(liveStatus)) {
                    SDPJobManager jobManager = new SDPJobManager();
                    Long dcResId = Long.parseLong(obj.getString("computerId"));
                    // optLong yields 0 when customerID is absent.
                    Long dcCusId = obj.optLong("customerID");
                    // Without an MSP licence, any non-zero customer ID becomes 1; for example, 7
                    // becomes 1 while 0 stays 0. With an MSP licence, only 0 is replaced by 1.
                    if (!(ServiceDeskUtil.isMSPLicense())) {
                        if (dcCusId != null && dcCusId != 0)
                        {
                            dcCusId= 1L;
                        }
                    } else if (dcCusId == 0) {
                        dcCusId= 1L;
                    }
                    JSONObject resp = apiChannel.initiateImmediateScan(dcResId, dcCusId, dcAPIKey);
                    // Only "success" and the "Scan already initiated" prefix are handled. Any
                    // other status sets no error and ends at the final return null.
                    if (resp.getString("status").equals("success")) {
                        Long dcJobId = resp.getLong("jobID");
                        Long sdpJobId = jobManager.startJob(wsId, wsName, auditTokenId, dcJobId, dcResId);
                        int limit = 0;
                        // Poll the job every 5 seconds, up to 30 times
                        do {
                            Thread.sleep(1000 * 5);
                            // A continue inside this do-while still evaluates ++limit < 30, so an
                            // unfinished poll counts toward the limit. The first check is at 5
                            // seconds and the last at 150 seconds.
                            if (!jobManager.isJobCompleted(sdpJobId)) {
                                continue;
                            } else {
                                logger.log(Level.INFO, "Job Completed");
                                disObj.setIsScanCompleted(true);
                                DataObject sdpJobDO = SDPJobManager.getScanJobDO(sdpJobId);
                                if (sdpJobDO != null && sdpJobDO.containsTable("SDPJobsInfo")) {
                                    // The job's own RESOURCEID replaces the device ID on disObj.
                                    // The scan may have matched or created a different record than
                                    // the one requested.
                                    Long scannedDeviceId = (Long) sdpJobDO.getFirstRow("SDPJobsInfo").get("RESOURCEID");
                                    Long assetHistoryId = (Long) sdpJobDO.getFirstRow("SDPJobsInfo").get("AUDITID");
                                    if(assetHistoryId != null)
                                    {
                                        disObj.setAuditId(assetHistoryId);
                                    }
                                    logger.log(Level.INFO, "scannedDeviceId:: {0}", scannedDeviceId);
                                    Long deviceIDInDisc = disObj.getDeviceId();
                                    logger.log(Level.INFO, "Device ID in disObj :: {0}", deviceIDInDisc);
                                    if (scannedDeviceId != null) {
                                        disObj.setDeviceId(scannedDeviceId);
                                    }
                                    Long statusID = (Long) sdpJobDO.getFirstRow("SDPJobsInfo").get("STATUSID");
                                    String status = SDPJobManager.getScanStatusString(statusID);
                                    logger.log(Level.INFO, "status :: {0}", status);
                                    // Excluded and disabled states are read from the stored job
                                    // status. They return without the scan-difference data,
                                    // although the scan has already been marked completed.
                                    if ("SCAN_EXCLUDED".equalsIgnoreCase(status)) {
                                        ServiceDeskException dcse = new ServiceDeskException();
                                        dcse.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_WS_EXCLUDED"));
                                        disObj.setExInAgentScan(dcse);
                                        return null;
                                    } else if ("SCAN_DISABLED".equalsIgnoreCase(status)) {
                                        ServiceDeskException dcse = new ServiceDeskException();
                                        dcse.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_STATE_SCAN_DISABLED"));
                                        disObj.setExInAgentScan(dcse);
                                        return null;
                                    }
                                    // For a failed job, the audit history entry named by AUDITID
                                    // supplies the reason. Its DESCRIPTION becomes the message,
                                    // and the linked operation code's CODE_ID becomes the error
                                    // code.
                                    if ("FAILED".equalsIgnoreCase(status)) {
                                        auditId = (Long) sdpJobDO.getFirstRow("SDPJobsInfo").get("AUDITID");
                                        if (auditId != null) {
                                            SelectQuery selQuery = new SelectQueryImpl(Table.getTable("AssetHistory"));
                                            Join join = new Join("AssetHistory", "AssetHistoryGroup", new String[] { "GROUP_ID" }, new String[] { "HISTORYID" }, 1);
                                            selQuery.addJoin(join);
                                            Join OperationCodeJoin = new Join("AssetHistoryGroup", "OperationCode", new String[] { "OPERATION_CODE" }, new String[] { "OPERATION_CODE_ID" }, 1);
                                            selQuery.addJoin(OperationCodeJoin);
                                            selQuery.addSelectColumn(Column.getColumn("AssetHistory", "DESCRIPTION"));
                                            selQuery.addSelectColumn(Column.getColumn("AssetHistory", "HISTORYID"));
                                            selQuery.addSelectColumn(Column.getColumn("AssetHistoryGroup", "OPERATION_CODE"));
                                            selQuery.addSelectColumn(Column.getColumn("AssetHistoryGroup", "HISTORYID"));
                                            selQuery.addSelectColumn(Column.getColumn("OperationCode", "OPERATION_CODE_ID"));
                                            selQuery.addSelectColumn(Column.getColumn("OperationCode", "CODE_ID"));
                                            selQuery.setCriteria(new Criteria(Column.getColumn("AssetHistory", "HISTORYID"), auditId, 0));
                                            DataObject dObj = (DataObject) DataAccessUtil.getInstance().get(selQuery);
                                            // If the history lookup finds nothing usable, no error
                                            // is set and control falls through to return the
                                            // scan-difference data like a normal completion.
                                            if (!dObj.isEmpty() && dObj.containsTable("OperationCode") && dObj.containsTable("AssetHistory")) {
                                                Row errorRow = dObj.getFirstRow("OperationCode");
                                                int errorCode = Integer.parseInt(errorRow.get("CODE_ID").toString());
                                                Row assetHistoryRow = dObj.getFirstRow("AssetHistory");
                                                String auditComment = assetHistoryRow.getString("DESCRIPTION");
                                                ServiceDeskException dcse = new ServiceDeskException(auditComment);
                                                dcse.setErrorCode(errorCode);
                                                disObj.setExInAgentScan(dcse);
                                                disObj.setAuditId(auditId);
                                                return null;
                                            }
                                        }
                                    }
                                }
                                // Reached for any completed job not returned above, including a
                                // job with no SDPJobsInfo row.
                                return (Vector) jobManager.getScanDiffHolder(sdpJobId);
                            }
                        } while (++limit < 30);
                        // All 30 polls finished without the job completing. The DC job is not
                        // cancelled; the user is told to check later.
                        ServiceDeskException dcse = new ServiceDeskException("Scan is taking longer than usual. Please check back later.");
                        dcse.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_AGENT_SCAN_CHECK_LATER"));
                        disObj.setExInAgentScan(dcse);
                        return null;
                    } else if (resp.getString("status").startsWith("Scan already initiated for the given resource")) {
                        ServiceDeskException dcse = new ServiceDeskException("Scan already initiated for the given resource. Please check back later in 30 minutes.");
                        dcse.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_AGENT_SCAN_ALREADY_RUNNING"));
                        disObj.setExInAgentScan(dcse);
                        return null;
                    }
                } else {
                    ServiceDeskException dcse = new ServiceDeskException("Agent is not live, please check its availability.");
                    dcse.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_AGENT_AGENT_NOT_LIVE"));
                    disObj.setExInAgentScan(dcse);
                    return null;
                }
            } else {
                logger.log(Level.INFO, "Agent not installed");
                ServiceDeskException dcse = new ServiceDeskException("Agent is not installed in the machine.");
                dcse.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_AGENT_NOT_AGENTLESS"));
                disObj.setExInAgentScan(dcse);
                return null;
            }
        }
        return null;
    }

    /**
     * Runs one Unix scan attempt with the given credential. A null credential is a no-op, which
     * lets callers pass a missing credential without checking it. Success is signalled only
     * through disObj, by setting the device ID, the completed flag and the Unix device type.
     * Callers read isScanCompleted to decide whether to try the next credential.
     */
    private void unixDiscovery(DiscoveryObject disObj, Properties cred, HashMap props) throws Exception {
        if (cred != null) {
            try {
                String deviceName = disObj.getPingableName();
                LinuxDataCollectionUtil ldcUtil = LinuxDataCollectionUtil.getInstance();
                TelnetHandler telnetHandler = TelnetHandler.getInstance();
                Hashtable commandTable = ldcUtil.getCommandTable();
                // Runs the command table from LinuxDataCollectionUtil over a session with the
                // device. The output table also reports the detected OS under "OSIdentified".
                Hashtable outputTable = telnetHandler.connectAndGetData(deviceName, cred, commandTable, false);
                Hashtable ht = parseHWDataForLinux(deviceName, outputTable);
                String osIdentitifed = (String) outputTable.get("OSIdentified");
                boolean scanSWForLinux = NodeDiscovery.getScanSWLinux();
                // Mac and HP-UX hosts always get a software scan. The class-level setting is also
                // switched on through setScanSWLinux, not just for this call.
                if ((osIdentitifed != null && osIdentitifed.equals("Mac")) || (osIdentitifed != null && osIdentitifed.equals("HP-UX"))) {
                    scanSWForLinux = true;
                    NodeDiscovery.setScanSWLinux(scanSWForLinux);
                }
                ArrayList sl = new ArrayList();
                if (scanSWForLinux) {
                    sl = getSWDiscoveredForLinux(deviceName, cred);
                }
                // A null workstation ID leaves the scan incomplete, so the caller moves on to its
                // next credential.
                Long wsId = ScanDataAPIHandler.getInstance().handleUnixData(disObj, props, ht, sl);
                if (wsId != null) {
                    disObj.setDeviceId(wsId);
                    disObj.setIsScanCompleted(true);
                    disObj.setDeviceTypeId(DiscoveryObject.unix_device);
                }
            } catch (ServiceDeskException sde) {
                disObj.setExInTelnetSshScan(sde);
                logger.log(Level.SEVERE, "Error while scanning the device - {0}", sde.getMessage());
            } catch (Exception e) {
                throw e;
            }
        }
    }

    /**
     * Scans a Unix device by trying each credential source in turn, stopping at the first that
     * completes. It then records the credential ID that was used.
     */
    private void scanUnixDevice(DiscoveryObject disObj, Long credId, HashMap props) throws Exception {
        // Marked before the reachability check, so an unreachable device still counts as
        // attempted.
        disObj.setIsUnixScanDone(true);
        if (disObj == null || (!disObj.isReachable())) {
            // An unreachable device gets the ping error and is not contacted with any credential.
            if (!disObj.isReachable()) {
                ServiceDeskException se = new ServiceDeskException("The device is not reachable from the server.");
                se.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_RESPONSE_FOR_PING"));
                disObj.setExInTelnetSshScan(se);
            }
            return;
        } else {
            // The device-specific credential is looked up through credId and placed on disObj.
            // getSshTelnetCred then reads it back.
            disObj = getDeviceCredentails(disObj, credId);
            Properties credProp = disObj.getSshTelnetCred();
            unixDiscovery(disObj, credProp, props);
            // Fall back to domain credentials, then to each network credential
            if (!disObj.isScanCompleted()) {
                disObj = getScanCredentails(disObj);
                unixDiscovery(disObj, disObj.getDomainCredentials(), props);
                if (!disObj.isScanCompleted()) {
                    credProp = null;
                    disObj = getScanCredentails(disObj);
                    HashMap nwCred = disObj.getNetworkCredentials();
                    if (nwCred != null) {
                        ArrayList credList = (ArrayList) nwCred.get("UNIX_CREDENTIALS");
                        if (credList != null) {
                            // Credentials are tried in list order. The first that completes the
                            // scan wins, and later ones are not tried.
                            int credCount = credList.size();
                            int scanItr = 0;
                            for (scanItr = 0; scanItr < credCount; scanItr++) {
                                credProp = (Properties) credList.get(scanItr);
                                unixDiscovery(disObj, credProp, props);
                                if (disObj.isScanCompleted()) {
                                    break;
                                }
                                // Cleared after each failed attempt, so an exhausted list leaves
                                // credProp null and no credential ID is recorded from the network
                                // list.
                                credProp = null;
                            }
                        }
                    }
                }
            }
            if (disObj.isScanCompleted() && credProp != null) {
                // The credential's Properties must carry a numeric CREDENTIALID. A missing or
                // non-numeric value throws NumberFormatException here.
                disObj.setScannedCredential(Long.parseLong(credProp.getProperty("CREDENTIALID")));
            }
        }
    }

    /**
     * Runs one VMware host scan attempt with the given credential. It uses the same session
     * handler as the Unix path but passes true for the final argument. A null credential or an
     * empty output table does nothing. Success is signalled only through disObj, with the VMware
     * device type. Only ServiceDeskException is captured, through setExInVMScan; other exceptions
     * propagate.
     */
    private void vmDiscovery(DiscoveryObject disObj, Properties cred, Long siteId, HashMap props) throws Exception {
        if (cred != null) {
            try {
                String deviceName = disObj.getPingableName();
                LinuxDataCollectionUtil ldcUtil = LinuxDataCollectionUtil.getInstance();
                TelnetHandler telnetHandler = TelnetHandler.getInstance();
                Hashtable commandTable = ldcUtil.getCommandTable();
                Hashtable outputTable = telnetHandler.connectAndGetData(deviceName, cred, commandTable, true);
                // An empty output table is treated as a failed attempt without any error being
                // recorded. The caller then tries the next credential.
                if (outputTable != null && (!(outputTable.isEmpty()))) {
                    Hashtable ht = parseHWDataForLinux(deviceName, outputTable);
                    Long wsId = ScanDataAPIHandler.getInstance().handleEsxiData(disObj, ht, props);
                    if (wsId != null) {
                        disObj.setDeviceId(wsId);
                        disObj.setIsScanCompleted(true);
                        disObj.setDeviceTypeId(DiscoveryObject.vmware_device);
                    }
                }
            } catch (ServiceDeskException sde) {
                disObj.setExInVMScan(sde);
                logger.log(Level.SEVERE, "Error while scanning the device - {0}", sde.getMessage());
            } catch (Exception e) {
                throw e;
            }
        }
    }

    /**
     * Scans a Cisco IP phone. Unlike the Unix and VMware paths, there is no reachability check and
     * no domain-credential step. The device's own Cisco credential is tried first, then the whole
     * CISCO_CREDENTIALS list in one handler call.
     */
    private void scanCiscoPhone(DiscoveryObject disObj, Long credId, Long siteId, HashMap props) throws Exception {
        disObj.setIsCiscoScanDone(true);
        CiscoIPPhoneAuditUtil ciscUtil = CiscoIPPhoneAuditUtil.getInstance();
        disObj = getDeviceCredentails(disObj, credId);
        Properties credProp = disObj.getCiscoCred();
        Long assetId = null;
        ArrayList ciscoCredList = new ArrayList();
        if (credProp != null) {
            // The handler takes a list, so the single device credential is wrapped in a
            // one-element list.
            ciscoCredList.add(credProp);
            assetId = ciscUtil.handleCiscoIPPhoneDiscovery(disObj, ciscoCredList, siteId, props);
        }
        if (assetId == null) {
            disObj = getScanCredentails(disObj);
            HashMap nwCred = disObj.getNetworkCredentials();
            if (nwCred != null) {
                ArrayList ciscoCredMap = (ArrayList) nwCred.get("CISCO_CREDENTIALS");
                if (ciscoCredMap != null && ciscoCredMap.size() > 0) {
                    // The entire network list goes to the handler at once. Choosing among those
                    // credentials is left to handleCiscoIPPhoneDiscovery.
                    assetId = ciscUtil.handleCiscoIPPhoneDiscovery(disObj, ciscoCredMap, siteId, props);
                }
            }
        }
        // A non-null asset ID from either attempt marks the scan completed with the Cisco device
        // type.
        if (assetId != null) {
            disObj.setDeviceId(assetId);
            disObj.setIsScanCompleted(true);
            disObj.setDeviceTypeId(DiscoveryObject.cisco_device);
            if (credProp != null) {
                disObj.setScannedCredential(Long.parseLong(credProp.getProperty("CREDENTIALID")));
            }
        }
    }

    /**
     * Scans a VMware host with the same credential order as the Unix path: device credential,
     * domain credentials, then each VMWARE_CREDENTIALS entry. Errors go through setExInVMScan
     * instead of setExInTelnetSshScan.
     */
    private void scanVMware(DiscoveryObject disObj, Long credId, Long siteId, HashMap props) throws Exception {
        disObj.setIsVMScanDone(true);
        if (disObj == null || (!disObj.isReachable())) {
            // An unreachable device gets the ping error and no credential is tried.
            if (!disObj.isReachable()) {
                ServiceDeskException se = new ServiceDeskException("The device is not reachable from the server.");
                se.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_RESPONSE_FOR_PING"));
                disObj.setExInVMScan(se);
            }
            return;
        } else {
            disObj = getDeviceCredentails(disObj, credId);
            Properties credProp = disObj.getVmwareCred();
            vmDiscovery(disObj, credProp, siteId, props);
            if (!disObj.isScanCompleted()) {
                disObj = getScanCredentails(disObj);
                vmDiscovery(disObj, disObj.getDomainCredentials(), siteId, props);
                if (!disObj.isScanCompleted()) {
                    disObj = getScanCredentails(disObj);
                    credProp = null;
                    HashMap nwCred = disObj.getNetworkCredentials();
                    if (nwCred != null) {
                        ArrayList credList = (ArrayList) nwCred.get("VMWARE_CREDENTIALS");
                        if (credList != null) {
                            int credCount = credList.size();
                            int scanItr = 0;
                            // Stops at the first network credential that completes the scan.
                            // credProp is reset after each failure so that only a successful
                            // entry's CREDENTIALID is recorded below.
                            for (scanItr = 0; scanItr < credCount; scanItr++) {
                                credProp = (Properties) credList.get(scanItr);
                                vmDiscovery(disObj, credProp, siteId, props);
                                if (disObj.isScanCompleted()) {
                                    break;
                                }
                                credProp = null;
                            }
                        }
                    }
                }
            }
            if (disObj.isScanCompleted() && credProp != null) {
                disObj.setScannedCredential(Long.parseLong(credProp.getProperty("CREDENTIALID")));
            }
        }
    }
}
