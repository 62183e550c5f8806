/*
 * Stores the results of a device scan and decides how its failures are reported. The first
 * scanDevice takes an XML scan document that has already arrived and passes it to
 * ScanDataAPIHandler. For other-application scans it then links the machine id, completes the DC
 * job for "UEM Agent" scans and saves a credential row. The second scanDevice picks a scan routine
 * by the device type found in the last discovery, falls back to an unknown-device scan, and turns
 * failures into a ServiceDeskException with an error code. Both methods rethrow every exception
 * they catch, and both let ER_WS_EXCLUDED, ER_STATE_SCAN_DISABLED and ER_AGENT_SCAN_CHECK_LATER
 * through without writing an audit.
 */
package com.adventnet.servicedesk.asset.discovery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.util.DiscoveryUtil;
import com.adventnet.servicedesk.asset.util.XMLUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.asset.util.SDPJobManager;
import com.calvodex.servicedesk.asset.util.ScanUtil;
import java.util.HashMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.w3c.dom.Document;

public class NodeDiscovery {

    private static Logger logger = Logger.getLogger(NodeDiscovery.class.getName());

    /**
     * The method invoked in case of data received from scan call without credential.
     */

    public void scanDevice(DiscoveryObject disObj, Document xmlDocIn, Long siteId, String auditToken, String scanType) throws Exception {

        // Declared outside the try so every catch block can pass it to addAudit. It stays null if
        // a failure happens before handleXMLData returns.
        Long deviceId = null;
        try {
               // Looked up by device name before the XML is stored. It is used only as the
               // fallback when handleXMLData returns no device id.
               Long deviceIdBeforeScan = ScanUtil.getInstance().getDeviceIdForScan(disObj.getDeviceName());
               Long dcJobId = XMLUtil.getInstance().getDCJobId(xmlDocIn);
               String wsName = XMLUtil.getInstance().getWorkstationName(xmlDocIn);
               Long otherAppId = null;
               SDPJobManager jobManager = new SDPJobManager();
               // Only "UEM Agent" scans read the other-app machine id here. Without an MSP
               // license, the siteId parameter is overwritten before it reaches handleXMLData.
               if ("UEM Agent".equals(scanType)) {
                   otherAppId = XMLUtil.getInstance().getOtherAppMachineId(xmlDocIn);
                   // Outside MSP, the site is taken from the DC job
                   if (!ServiceDeskUtil.isMSPLicense()) {
                       siteId = SDPJobManager.getSiteIdByDCJobId(dcJobId);
                       // Set before handleXMLData so the handler can see the resource id.
                       disObj.setDCResourceId(otherAppId);
                   }
               }

               deviceId = ScanDataAPIHandler.getInstance().handleXMLData(xmlDocIn, auditToken, scanType, null, false, siteId, disObj);
               // Set again after the call for every scan type and license. For scans other than
               // "UEM Agent", otherAppId is null, so this clears the resource id.
               disObj.setDCResourceId(otherAppId);
               // Stays null in this method and is what updateScanDiffForJob receives.
               Vector scanDiff = null;

               // disObj is updated only when the handler returns an id. On the fallback path the
               // local deviceId holds the pre-scan id, but disObj keeps its old value, and the
               // credential check below reads that value.
               if (deviceId != null) {
                    disObj.setDeviceId(deviceId);
                }
                else {
                        deviceId = deviceIdBeforeScan;
                }
                // Machine linking, job completion and saving the credential run only for scan
                // types that isOtherAppScan accepts.
                if (isOtherAppScan(scanType)) {

                   // Read from the XML again. A document without a machine id skips the link step
                   // but still reaches job completion.
                   Long machineId = XMLUtil.getInstance().getOtherAppMachineId(xmlDocIn);

                    if (machineId != null) {
                        addOrUdpateOtherAppDetails(deviceId, machineId, scanType, auditToken);
                    }

                    if ("UEM Agent".equals(scanType)) {
                        ScanUtil.getInstance().getIpAddress(deviceId);
                        // The DC job is completed as SUCCESS only when the XML carried a job id. A
                        // null SDP job id from completeJob skips the scan-diff update.
                        if (dcJobId != null) {
                            logger.log(Level.INFO, "Going to complete DC JOb ");
                            logger.log(Level.INFO, "deviceID :: {0}", new Object[]{deviceId});
                            logger.log(Level.INFO, "dcJobId ::{0}", new Object[]{dcJobId});
                            Long sdpJobId = jobManager.completeJob(null, dcJobId, "SUCCESS", deviceId, wsName, disObj.getAuditId(), otherAppId);
                            logger.log(Level.INFO, "sdpJobId ::{0}", new Object[]{sdpJobId});
                            if (sdpJobId != null) {
                                jobManager.updateScanDiffForJob(sdpJobId, scanDiff);
                            }
                        }
                    }
                   
                            // The credential row has null domain, network and credential, and the
                            // "windows" device type. It is skipped when neither the handler nor
                            // the caller gave disObj a device id.
                            if (disObj.getDeviceId() != null) {
                            DiscoveryUtil.getInstance().saveScanCredential(disObj.getDeviceId(),
                                                                          null, null,
                                                                          DiscoveryUtil.getInstance().getDeviceTypeId("windows"),
                                                                          null);
               }
           }
        }

        catch (ServiceDeskException sde) {

            // The numeric code is mapped to its error string first so the three pass-through codes
            // can be rethrown before any audit is written.
            String errorString = ServiceDeskUtil.getInstance().getAdventNetErrorString(new Integer(sde.getErrorCode()));
            if ("ER_WS_EXCLUDED".equals(errorString) || "ER_STATE_SCAN_DISABLED".equals(errorString) || "ER_AGENT_SCAN_CHECK_LATER".equals(errorString)) {
                throw sde;
            }
            // If there is no message for the code, the audit below falls back to a generic text
            // with code 0.
            String errorMsg = ServiceDeskUtil.getInstance().getAdventNetErrorMsg(new Integer(sde.getErrorCode()).intValue());


            if (errorMsg != null) {
                ScanUtil.getInstance().addAudit(deviceId, "FAILED", errorMsg, auditToken, sde.getErrorCode(), getDiscoveryTypeConstant(scanType), null, disObj);
            } else {
                ScanUtil.getInstance().addAudit(deviceId, "FAILED", "Workstation audit failed on application error.  Could not identify the cause.", auditToken, 0, getDiscoveryTypeConstant(scanType), null, disObj);
            }
            throw sde;
        } catch (DataAccessException dae) {
            // deviceId may still be null here if the failure came before or inside handleXMLData.
            ScanUtil.getInstance().addAudit(deviceId, "FAILED", "Workstation audit failed due to database error.  Could not identify the cause.", auditToken, 0, getDiscoveryTypeConstant(scanType), null, disObj);
            throw dae;
        } catch (Exception e) {

            ScanUtil.getInstance().addAudit(deviceId, "FAILED", "Workstation audit failed.  Could not identify the cause.", auditToken, 0, getDiscoveryTypeConstant(scanType), null, disObj);
            throw e;
        }
    }

    public Vector scanDevice(DiscoveryObject disObj, Long credId, Long domainId, Long networkId, Long siteId, boolean isRediscovery, String auditToken, String scanType) throws Exception {

        // Bundles the scan settings that the unix, SNMP, VMware, Cisco and unknown-device scans
        // receive as one map.
        HashMap props = new HashMap();
        props.put("scanType", scanType);
        props.put("auditToken", auditToken);
        props.put("siteId", siteId);
        props.put("isRediscovery", new Boolean(isRediscovery));

        Vector scanDiff = null;
        // Starts true and is cleared only when a unix, SNMP, VMware or Cisco scan completes. A
        // windows scan that neither returns nor throws, and any unmatched type, therefore still
        // falls through to the unknown-device scan.
        boolean isScanUnknown = true;
        int deviceTypeId = -1;
        ServiceDeskException devSde = null;
        // Captured before scanning for use in the audits. Only addUpdateFailedDevices in the
        // ServiceDeskException handler changes it.
        Long deviceId = disObj.getDeviceId();


        try { 
            disObj.setDomainId(domainId);
            disObj.setNetworkId(networkId);
            disObj.setScanTypeId(getDiscoveryTypeConstant(scanType));
            disObj.setScanType(scanType);
            if (disObj != null) {
                deviceTypeId = disObj.getLastDiscoveryDeviceTypeId();
                if (deviceTypeId == disObj.unknown_device) {
                    isScanUnknown = true;
                } else {
                        if (disObj.windows_device == deviceTypeId) {
                        // A non-null diff from the agent scan is returned at once, so no
                        // credential is saved on this path.
                        scanDiff = scanAgentDevice(disObj, siteId);



                        if (scanDiff != null) {
                            return scanDiff;
                        }
                        // The agent scan reports failure through disObj rather than by throwing. A
                        // stored exception is thrown here, and a completed scan returns null,
                        // again without saving a credential.
                        devSde = (ServiceDeskException)disObj.getExInAgentScan();
                        if (devSde != null) {
                            logger.log(Level.INFO, "devSde :: {0}", new Object[]{devSde.getMessage()});
                            throw devSde;
                        }


                        if (disObj.isScanCompleted()) {

                            return null;
                        }
                    } else if (disObj.unix_device == deviceTypeId) {
                        // A failed unix scan is not thrown here. The exception is only noted, and
                        // the unknown-device scan below is tried as a fallback.
                        scanUnixDevice(disObj, credId, props);
                        if (!disObj.isScanCompleted()) {
                            devSde = (ServiceDeskException)disObj.getExInTelnetSshScan();
                        } else {
                            isScanUnknown = false;
                        }
                    } else if (disObj.snmp_device == deviceTypeId) {
                        scanSNMPDevice(disObj, credId, siteId, props);
                        if (!disObj.isScanCompleted()) {
                            devSde = (ServiceDeskException)disObj.getExInSNMPScan();
                        } else {
                            isScanUnknown = false;
                        }
                    } else if (disObj.vmware_device == deviceTypeId) {
                        scanVMware(disObj, credId, siteId, props);
                        if (!disObj.isScanCompleted()) {
                            devSde = (ServiceDeskException)disObj.getExInVMScan();
                        } else {
                            isScanUnknown = false;
                        }
                    } else if (disObj.cisco_device == deviceTypeId) {
                        scanCiscoPhone(disObj, credId, siteId, props);
                        if (!disObj.isScanCompleted()) {
                            devSde = (ServiceDeskException)disObj.getExInCiscoScan();
                        } else {
                            isScanUnknown = false;
                        }
                    }
                }
                if (isScanUnknown) {

                    HashMap unknownScanMap = scanUnknownDevice(disObj, credId, siteId, props);
                    // The unknown scan returns a map whose AGENT_DATA entry holds the diff. A
                    // non-null diff ends the method without saving a credential.
                    scanDiff = (Vector) unknownScanMap.get("AGENT_DATA");

                    if (scanDiff != null) {
                        return scanDiff;
                    }
                    // Overwrites any exception noted by the type-specific branches above.
                    devSde = (ServiceDeskException)disObj.getExInAgentScan();

                    // The exception matching the last known device type is preferred. Otherwise
                    // the stored ones are checked in a fixed order: agent, telnet/ssh, SNMP,
                    // VMware, Cisco. Example: last type unix, no telnet/ssh or agent exception,
                    // but an SNMP one stored, so the SNMP exception is thrown. With none stored,
                    // an ER_NO_CREDENTIALS exception is built.
                    if (!disObj.isScanCompleted()) {
                        if (deviceTypeId == disObj.windows_device || deviceTypeId == disObj.unknown_device) {
                           devSde = (ServiceDeskException)disObj.getExInAgentScan();
                        } else if (deviceTypeId == disObj.unix_device) {
                                  devSde = (ServiceDeskException) disObj.getExInTelnetSshScan();
                        } else if (deviceTypeId == disObj.snmp_device) {
                                devSde = (ServiceDeskException) disObj.getExInSNMPScan();
                        } else if (deviceTypeId == disObj.vmware_device) {
                                devSde = (ServiceDeskException) disObj.getExInVMScan();
                        } else if (deviceTypeId == disObj.cisco_device) {
                                devSde = (ServiceDeskException) disObj.getExInCiscoScan();
                        }

                        if (devSde == null) {
                            devSde = (ServiceDeskException)disObj.getExInAgentScan();
                            if (devSde == null) {
                                devSde = (ServiceDeskException)disObj.getExInTelnetSshScan();
                                if (devSde == null) {
                                    devSde = (ServiceDeskException)disObj.getExInSNMPScan();
                                    if (devSde == null) {
                                        devSde = (ServiceDeskException)disObj.getExInVMScan();
                                        if (devSde == null) {
                                            devSde = (ServiceDeskException)disObj.getExInCiscoScan();
                                            if (devSde == null) {
                                                devSde = new ServiceDeskException("The scan might not be initiated and need to check with the correct credentials");
                                                devSde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_CREDENTIALS"));
                                            }
                                        }
                                     }
                                }
                            }
                        }
                        throw devSde;
                    }
                }
            }

            // Only when the caller gave neither domain nor network does the saved credential reuse
            // the values from the last discovery.
            if (domainId == null && networkId == null) {
                domainId = disObj.getLastDiscoveryDomainId();
                networkId = disObj.getLastDiscoveryNetworkId();
            }

            if (disObj.getDeviceId() != null) {
                // The int device type id is turned into a Long by way of a string.
                DiscoveryUtil.getInstance().saveScanCredential(disObj.getDeviceId(), domainId, networkId, Long.parseLong("" + disObj.getDeviceTypeId()), disObj.getScannedCredential());
            }

            // Every non-null diff was returned earlier, so a scan that ends by saving a credential
            // returns null.
            return scanDiff;
        } catch (ServiceDeskException sde) {
            // The three pass-through codes are rethrown before the exclusion checks or any failure
            // record.
            String errorString = ServiceDeskUtil.getInstance().getAdventNetErrorString(new Integer(sde.getErrorCode()));

            if ("ER_WS_EXCLUDED".equals(errorString) || "ER_STATE_SCAN_DISABLED".equals(errorString) || "ER_AGENT_SCAN_CHECK_LATER".equals(errorString)) {
                throw sde;
            }

            String errorMsg = null;
            // If disObj already has an audit id, the exception is rethrown without a failed-device
            // record or an audit.
            if (disObj.getAuditId() != null) {
                throw sde;
            } else {
                // An excluded or scan-disabled device replaces the original exception with a new
                // one carrying only that error code. The same check is repeated in each catch
                // block.
                Boolean isExcludeFromScan = DiscoveryUtil.getInstance().isExcludeFromScan(disObj.getDeviceName());
                if (isExcludeFromScan) {
                    ServiceDeskException se = new ServiceDeskException();
                    se.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_WS_EXCLUDED"));
                    throw se;
                }
                Boolean isScanDisabled = DiscoveryUtil.getInstance().isScanDisabled(disObj.getDeviceName());
                if (isScanDisabled) {
                     ServiceDeskException se = new ServiceDeskException();
                     se.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_STATE_SCAN_DISABLED"));
                     throw se;
                }
                // If the code maps to no error string, the generic audit is written, except when
                // the last discovery found an SNMP device, where nothing is audited.
                if (errorString != null) {
                    Integer errorCode = ServiceDeskUtil.getInstance().getAdventNetErrorCode(errorString);
                    errorMsg = ServiceDeskUtil.getInstance().getAdventNetErrorMsg(errorString);
                    Boolean failAdded = false;

                    // ER_NO_RESPONSE_FOR_PING creates no failed-device record. Every other code
                    // goes through addUpdateFailedDevices, and ER_PRODUCTTYPE_HIDDEN uses the
                    // exception's own localized message as the text.
                    if (!errorString.equals("ER_NO_RESPONSE_FOR_PING")) {
                        failAdded = true;
                        if (errorString.equals("ER_PRODUCTTYPE_HIDDEN")) {
                            errorMsg = sde.getLocalizedMessage();
                        }

                        deviceId = addUpdateFailedDevices(disObj, domainId, networkId, siteId, sde, "FAILED", errorMsg, auditToken, errorCode, disObj.getScanTypeId(), disObj.getScanModeId());
                        if (deviceId != null) {
                            disObj.setDeviceId(deviceId);
                        } else {
                            // If no failed-device id comes back, the exception is rethrown with no
                            // audit.
                            throw sde;
                        }
                    }
                    // Only the ping case reaches this audit. It uses deviceId as captured before
                    // the scan.
                    if (!failAdded) {
                        ScanUtil.getInstance().addAudit(deviceId, "FAILED", errorMsg, auditToken, errorCode, disObj.getScanTypeId(), disObj.getScanModeId(), disObj);
                    }
                } else {
                    if (disObj.getLastDiscoveryDeviceTypeId() != DiscoveryObject.snmp_device) {
                       ScanUtil.getInstance().addAudit(deviceId, "FAILED", "Workstation audit failed on application error.  Could not identify the cause.", auditToken, 0, disObj.getScanTypeId(), disObj.getScanModeId(), disObj);
                    }

               }
                // The original exception is always rethrown after the failure is recorded.
                throw sde;
            }
        } catch (DataAccessException dae) {
            // Database failures get the same exclusion and scan-disabled checks before the generic
            // database audit.
            Boolean isExcludeFromScan = DiscoveryUtil.getInstance().isExcludeFromScan(disObj.getDeviceName());
            if (isExcludeFromScan) {
                ServiceDeskException se = new ServiceDeskException();
                se.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_WS_EXCLUDED"));
                throw se;
            }
            Boolean isScanDisabled = DiscoveryUtil.getInstance().isScanDisabled(disObj.getDeviceName());
            if (isScanDisabled) {
                ServiceDeskException se = new ServiceDeskException();
                se.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_STATE_SCAN_DISABLED"));
                throw se;
            }
            dae.printStackTrace();
            ScanUtil.getInstance().addAudit(deviceId, "FAILED", "Workstation audit failed due to database error.  Could not identify the cause.", auditToken, 0, disObj.getScanTypeId(), disObj.getScanModeId(), disObj);
            throw dae;
        } catch (Exception e) {
            // Any other failure gets the same checks, then a stack trace and a generic audit, and
            // is rethrown unchanged.
            Boolean isExcludeFromScan = DiscoveryUtil.getInstance().isExcludeFromScan(disObj.getDeviceName());
            if (isExcludeFromScan) {
                ServiceDeskException se = new ServiceDeskException();
                se.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_WS_EXCLUDED"));
                throw se;
            }
            Boolean isScanDisabled = DiscoveryUtil.getInstance().isScanDisabled(disObj.getDeviceName());
            if (isScanDisabled) {
                ServiceDeskException se = new ServiceDeskException();
                se.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_STATE_SCAN_DISABLED"));
                throw se;
            }
            e.printStackTrace();
            ScanUtil.getInstance().addAudit(deviceId, "FAILED", "Workstation audit failed.  Could not identify the cause.", auditToken, 0, disObj.getScanTypeId(), disObj.getScanModeId(), disObj);
            throw e;
        }
    }  
}
