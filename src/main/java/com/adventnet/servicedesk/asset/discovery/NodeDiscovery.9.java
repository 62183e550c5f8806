/*
 * Handles three parts of asset discovery. It rescans a batch of workstations and turns exclusions
 * and failures into inventory error-log entries without stopping the batch. It converts a table of
 * collected output for one machine into a hardware table keyed by category, choosing a collector
 * by the OS value the table reports. It also keeps a per-scan-type mapping from an asset's
 * resource id to an external id in Resources_OtherAppsMap. addOrUdpateOtherAppDetails writes that
 * mapping through the private upsert and then links an audit record, and getOtherAppIdForAsset
 * reads the stored id back.
 */
package com.adventnet.servicedesk.asset.discovery;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.ComputerSystemInfo;
import com.adventnet.servicedesk.asset.OperatingSystemInfo;
import com.adventnet.servicedesk.asset.util.DiscoveryUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.asset.util.SCCMUtil;
import com.calvodex.servicedesk.asset.util.ScanUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NodeDiscovery {
	private static Logger logger = Logger.getLogger(NodeDiscovery.class.getName());
	
	/**
	 * Rescans each workstation in wss that is not yet discovered. Hosts that pass both the
	 * exclusion check and the scan-disabled check are handed to scanDevice with the agent flag.
	 * Excluded and scan-disabled hosts are gathered and reported once after the loop rather than
	 * per host.
	 */
	private void rediscoverWorkstationsList(final String[] wss, final Long domainId, final Long networkId, final Boolean isAgentScan) throws Exception {
        // Stays null until the first excluded host. It then holds the prefix plus that name, and
        // later names are appended with commas, e.g. hosts a then b give "...workstation: a,b".
        String deviceList = null;
        // Collected across the loop and written as one entry in List.toString form, e.g. "[ws1,
        // ws2]".
        final ArrayList<String> scanDisabledList = new ArrayList<String>();
        for (int j = 0; j < wss.length; ++j) {
            String workstation = wss[j];
            // Each host has its own try, so a failure on one host is logged and the loop moves on
            // to the next.
            try {
                // Hosts that are already discovered are skipped silently, with no log or error-log
                // entry.
                if (!ScanUtil.getInstance().isNodeAlreadyDiscovered(workstation)) {
                    final Boolean isExcludeFromScan = DiscoveryUtil.getInstance().isExcludeFromScan(workstation);
                    if (isExcludeFromScan) {
                        NodeDiscovery.logger.log(Level.INFO, "schedule scan for  excluded host: {0}", workstation);
                        if (deviceList == null) {
                            deviceList = "Excluded Device from schedule scan for newly added workstation: " + workstation;
                        }
                        else {
                            deviceList = deviceList + "," + workstation;
                        }
                    }
                    else {
                        final Boolean isScanDisabled = DiscoveryUtil.getInstance().isScanDisabled(workstation);
                        if (isScanDisabled) {
                        	NodeDiscovery.logger.log(Level.INFO, "schedule scan for scan disabled host: {0}", workstation);
                        	scanDisabledList.add(workstation);
                        }
                        else {
                        	// A fresh DiscoveryObject is built per host so the agent-scan flag
                        	// applies only to this scan.
                        	final DiscoveryObject disObj = new DiscoveryObject(workstation);
                        	disObj.setIsScanUsingAgentInNetworkScan(isAgentScan);
                            scanDevice(disObj, null, domainId, networkId, null, true, null, "Schedule scan");
                        }
                    }
                }
            }
            catch (final ServiceDeskException ae) {
                // The numeric error code is translated to a string key. The two keys checked below
                // route the host into the same two summary collections as the pre-checks, so an
                // exclusion reported by the scan path joins the same summary entry.
                final String errorStr = ServiceDeskUtil.getInstance().getAdventNetErrorString(new Integer(ae.getErrorCode()));
                if (errorStr != null) {
                    if (errorStr.equals("ER_WS_EXCLUDED")) {
                        if (deviceList == null) {
                            deviceList = "Excluded Device from schedule scan for newly added workstation: " + workstation;
                        }
                        else {
                            deviceList = deviceList + "," + workstation;
                        }
                    }
                    else if (errorStr.equals("ER_STATE_SCAN_DISABLED")) {
                    	scanDisabledList.add(workstation);
                    }
                    else {
                        // Any other known key produces an error-log entry and a SEVERE log line,
                        // both prefixed with the host name.
                        final String comments = workstation + " : " + ServiceDeskUtil.getInstance().getAdventNetErrorMsg(errorStr);
                        ServiceDeskUtil.getInstance().populateErrorLog("Inventory", comments, "-");
                        NodeDiscovery.logger.log(Level.SEVERE, comments);
                    }
                }
                else {
                    // When the code has no registered key, only a generic error-log entry is
                    // written and nothing goes to the logger.
                    ServiceDeskUtil.getInstance().populateErrorLog("Inventory", workstation + ": General failure while performing the re-discovering workstation.", "-");
                }
            }
            catch (final DataAccessException dae) {
            	// The stack trace goes to the logger, while the error-log text is built only from
            	// the exception's error code.
            	NodeDiscovery.logger.log(Level.SEVERE, "Exception on re-discovering workstation.", dae);
                String message = "Exception while re-discovering workstation :";
                final String errMsg = ServiceDeskUtil.getInstance().getAdventNetErrorMsg(dae.getErrorCode());
                if (errMsg != null) {
                    message += errMsg;
                }
                ServiceDeskUtil.getInstance().populateErrorLog("Inventory", message, "-");
            }
            catch (final Exception e) {
                final String em = workstation + " : Issue while fetching details for the workstation.";
                NodeDiscovery.logger.log(Level.SEVERE, em, e);
                ServiceDeskUtil.getInstance().populateErrorLog("Inventory", em, "-");
            }
        }
        // Logged on every run, even when the count is zero.
        NodeDiscovery.logger.log(Level.WARNING, "Total size of scan disabled list is: {0}", new Object[] {scanDisabledList.size()});
        // Written after the loop, so each run adds at most one entry per category.
        if (deviceList != null) {
            ServiceDeskUtil.getInstance().populateErrorLog("Inventory", deviceList, "-");
        }
        if (!scanDisabledList.isEmpty()) {
        	ServiceDeskUtil.getInstance().populateErrorLog("Inventory", "Excluded Device from schedule scan as the device is in a resource state for which scan is disabled :" + scanDisabledList.toString(), "-");
        }
    }
	
	/**
	 * Reads "OSIdentified" and dispatches to the matching collector. Each recognised branch fills
	 * a new Hashtable keyed by category and returns at once. Hashtable rejects null values, so a
	 * collector that returns null makes put throw NullPointerException. A null OSIdentified skips
	 * every branch and falls to the default collector at the end, while a non-null value matching
	 * no branch causes a throw.
	 */
	public static Hashtable parseHWDataForLinux(final String machineName, final Hashtable outputTable) throws Exception {
        // Obtained up front but used only by the default branch at the end.
        final LinuxDataCollectionUtil ldcUtil = LinuxDataCollectionUtil.getInstance();
        final Hashtable resultHashTable = new Hashtable();
        String osIdentitifed = (String)outputTable.get("OSIdentified");
        NodeDiscovery.logger.log(Level.INFO, "OSIdentified as {0}", osIdentitifed);
        // The OS checks are exact and case-sensitive, except the fourth check, which uses
        // equalsIgnoreCase.
        if (osIdentitifed != null && osIdentitifed.equals("Mac")) {
            final MacDataCollectionUtil macDCU = new MacDataCollectionUtil();
            final OperatingSystemInfo osInformation = macDCU.getOSInformation(outputTable);
            resultHashTable.put("OperatingSystem", osInformation);
            final ComputerSystemInfo computerInformation = macDCU.getComputerInformation(machineName, outputTable);
            resultHashTable.put("Computer", computerInformation);
            final ArrayList cpuProperty = macDCU.getCPUInformation(outputTable);
            resultHashTable.put("CPU", cpuProperty);
            final ArrayList networkInformation = macDCU.getNICInformation(outputTable);
            resultHashTable.put("Network", networkInformation);
            final ArrayList diskPartitionArrayList = macDCU.getDiskPartitionInformation(outputTable);
            resultHashTable.put("LogicDrive", diskPartitionArrayList);
            final ArrayList videoCardDetailsList = macDCU.getVideoCardDetailsInformation(outputTable);
            resultHashTable.put("VideoCard", videoCardDetailsList);
            final Properties monitorInformation = macDCU.getMonitorInformation(outputTable);
            resultHashTable.put("Monitor", monitorInformation);
            final Properties soundCardInformation = macDCU.getSoundCardInformation(outputTable);
            resultHashTable.put("SoundCard", soundCardInformation);
            final ArrayList memoryModulesInfoList = macDCU.getMemoryModulesInfo(outputTable);
            resultHashTable.put("MemoryModule", memoryModulesInfoList);
            final ArrayList physicalDriveInfoList = macDCU.getPhysicalDriveInfo(outputTable);
            resultHashTable.put("PhysicalDrive", physicalDriveInfoList);
            final ArrayList hardDiskInfoList = macDCU.getHardDiskInfo(outputTable, true);
            resultHashTable.put("HardDisk", hardDiskInfoList);
            final ArrayList printerInfoList = macDCU.getPrinterInfo(outputTable);
            resultHashTable.put("Printer", printerInfoList);
            return resultHashTable;
        }
        // Reads the same key again; the branch above returns before reaching here, so the value is
        // unchanged.
        osIdentitifed = (String)outputTable.get("OSIdentified");
        if (osIdentitifed != null && osIdentitifed.equals("SunOS")) {
            final SolarisDataCollectionUtil solarisDCU = new SolarisDataCollectionUtil();
            final OperatingSystemInfo osInformation = solarisDCU.getOSInformation(outputTable);
            resultHashTable.put("OperatingSystem", osInformation);
            final ComputerSystemInfo computerInformation = solarisDCU.getComputerInformation(machineName, outputTable);
            resultHashTable.put("Computer", computerInformation);
            final ArrayList cpuArrayList = solarisDCU.getCPUInformation(outputTable);
            resultHashTable.put("CPU", cpuArrayList);
            final ArrayList networkInformation = solarisDCU.getNICInformation(outputTable);
            resultHashTable.put("Network", networkInformation);
            final ArrayList diskPartitionArrayList = solarisDCU.getDiskPartitionInformation(outputTable);
            resultHashTable.put("LogicDrive", diskPartitionArrayList);
            final ArrayList hardDiskInfoList = solarisDCU.getPhysicalDriveInformation(outputTable);
            resultHashTable.put("PhysicalDrive", hardDiskInfoList);
            final ArrayList usbArrayList = solarisDCU.getUSBInformation(outputTable);
            resultHashTable.put("USB", usbArrayList);
            final ArrayList memoryModuleArrayList = solarisDCU.getMemoryModuleInformation(outputTable);
            resultHashTable.put("MemoryModule", memoryModuleArrayList);
            final ArrayList hardDiskInfo = solarisDCU.getHardDiskInfo(outputTable);
            resultHashTable.put("HardDisk", hardDiskInfo);
            return resultHashTable;
        }
        if (osIdentitifed != null && osIdentitifed.equals("AIX")) {
            final AIXDataCollectionUtil aixDCU = new AIXDataCollectionUtil();
            final OperatingSystemInfo osInformation = aixDCU.getOSInformation(outputTable);
            resultHashTable.put("OperatingSystem", osInformation);
            final ComputerSystemInfo computerInformation = aixDCU.getComputerInformation(machineName, outputTable);
            resultHashTable.put("Computer", computerInformation);
            final ArrayList cpuArrayList = aixDCU.getCPUInformation(outputTable);
            resultHashTable.put("CPU", cpuArrayList);
            final ArrayList networkInformation = aixDCU.getNICInformation(outputTable);
            resultHashTable.put("Network", networkInformation);
            final ArrayList diskPartitionArrayList = aixDCU.getDiskPartitionInformation(outputTable);
            resultHashTable.put("LogicDrive", diskPartitionArrayList);
            // Only this branch fills "Mouse" and "KeyBoard"; note the capital B, since Hashtable
            // keys match by exact string.
            final Properties mouseProperties = aixDCU.getMouseInfo(outputTable);
            resultHashTable.put("Mouse", mouseProperties);
            final Properties keyboardProperties = aixDCU.getKeyboardInfo(outputTable);
            resultHashTable.put("KeyBoard", keyboardProperties);
            final ArrayList physicalDriveInfoList = aixDCU.getPhysicalDriveInformation(outputTable);
            resultHashTable.put("PhysicalDrive", physicalDriveInfoList);
            final ArrayList memoryModuleArrayList = aixDCU.getMemoryModuleInformation(outputTable);
            resultHashTable.put("MemoryModule", memoryModuleArrayList);
            final ArrayList hardDiskInfoList = aixDCU.getHardDiskInfo(outputTable);
            resultHashTable.put("HardDisk", hardDiskInfoList);
            return resultHashTable;
        }
        if (osIdentitifed != null && osIdentitifed.equalsIgnoreCase("HP-UX")) {
            final HPUXDataCollectionUtil hpuxDCU = new HPUXDataCollectionUtil();
            final OperatingSystemInfo osInformation = hpuxDCU.getOSInformation(outputTable);
            resultHashTable.put("OperatingSystem", osInformation);
            final ComputerSystemInfo computerInformation = hpuxDCU.getComputerInformation(machineName, outputTable);
            resultHashTable.put("Computer", computerInformation);
            final ArrayList cpuProperty = hpuxDCU.getCPUInformation(outputTable);
            resultHashTable.put("CPU", cpuProperty);
            final ArrayList networkInformation = hpuxDCU.getNICInformation(outputTable);
            resultHashTable.put("Network", networkInformation);
            final ArrayList diskPartitionArrayList = hpuxDCU.getDiskPartitionInformation(outputTable);
            resultHashTable.put("LogicDrive", diskPartitionArrayList);
            final ArrayList hardDiskInfoList = hpuxDCU.getHardDiskInfo(outputTable);
            resultHashTable.put("HardDisk", hardDiskInfoList);
            final ArrayList physicalDriveArrayList = hpuxDCU.getPhysicalDriveInformation(outputTable);
            resultHashTable.put("PhysicalDrive", physicalDriveArrayList);
            return resultHashTable;
        }
        // VMware hosts: enrich the collected table itself and return it
        if (osIdentitifed != null && osIdentitifed.equals("VMkernel")) {
        	final VMWareDataCollectionUtil vmwareDCU = new VMWareDataCollectionUtil();
        	final ArrayList networkInformation = vmwareDCU.getNICInformation(outputTable);
        	final String servicetag = vmwareDCU.getServiceTag(outputTable);
        	// The tag is written onto the ComputerSystemInfo already stored under "Computer", so
        	// the table must hold that entry whenever a tag is found. Putting it back stores the
        	// same object.
        	if(servicetag != null) {
        		final ComputerSystemInfo csi = (ComputerSystemInfo)outputTable.get("Computer");
            	csi.setServiceTag(servicetag);
            	outputTable.put("Computer", csi);
        	}
        	// "Network" is replaced only when the collected list is non-empty, so an empty result
        	// keeps any entry the table already had.
        	if(networkInformation.size() != 0){
        		outputTable.put("Network", networkInformation);
        	}
        	// Autoboxed to Boolean; these two keys mark the returned table as a host.
        	outputTable.put("VMHost", true);
        	outputTable.put("VMHostType", "VMware");
        	return outputTable;
        }
        // Reached only when no branch above matched. A null value skips this check, and the exact
        // Linux literal passes through to the default collector.
        if (osIdentitifed != null && !osIdentitifed.equals("Linux")) {
			NodeDiscovery.logger.log(Level.INFO, "OS Version Not Supported - {0} ", osIdentitifed);
			// fallback code used when no error code is registered for the key
			int errorCode = 12001;
			// The looked-up code replaces the fallback only when it is non-zero.
			int tempErrorCode = ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_UNSUPPORTED_OPERATION");
			if (tempErrorCode != 0) {
				errorCode = tempErrorCode;
			}
			// The exception carries only the error code, with no message.
			final ServiceDeskException sdException = new ServiceDeskException();
			sdException.setErrorCode(errorCode);
			throw sdException;
		}
        // The default collector stores its multimedia list under "VideoCard", the key that another
        // branch uses for video-card details.
        final OperatingSystemInfo osInformation = ldcUtil.getOSInformation(outputTable);
        resultHashTable.put("OperatingSystem", osInformation);
        final ComputerSystemInfo computerInformation = ldcUtil.getComputerInformation(machineName, outputTable);
        resultHashTable.put("Computer", computerInformation);
        final ArrayList cpuProperty = ldcUtil.getCPUInformation(outputTable);
        resultHashTable.put("CPU", cpuProperty);
        final ArrayList physicalDriveArrayList = ldcUtil.getPhysicalDriveInformation(outputTable);
        resultHashTable.put("PhysicalDrive", physicalDriveArrayList);
        final ArrayList networkInformation = ldcUtil.getNICInformation(outputTable);
        resultHashTable.put("Network", networkInformation);
        final ArrayList diskPartitionArrayList = ldcUtil.getDiskPartitionInformation(outputTable);
        resultHashTable.put("LogicDrive", diskPartitionArrayList);
        final ArrayList usbArrayList = ldcUtil.getUSBInformation(outputTable);
        resultHashTable.put("USB", usbArrayList);
        final ArrayList memoryModuleArrayList = ldcUtil.getMemoryModuleInformation(outputTable);
        resultHashTable.put("MemoryModule", memoryModuleArrayList);
        final ArrayList hardDiskInfoList = ldcUtil.getHardDiskInfo(outputTable);
        resultHashTable.put("HardDisk", hardDiskInfoList);
        final ArrayList multimediaInfoList = ldcUtil.getMultimediaInfo(outputTable);
        resultHashTable.put("VideoCard", multimediaInfoList);
        return resultHashTable;
    }
	
	/**
	 * Exact, case-sensitive match against the three literals; a null scanType yields false.
	 */
	public boolean isOtherAppScan(String scanType) {
		String[] otherApps = {"SCCM Connector", "UEM Agent", "Solarwinds Connector"};
		if(Arrays.asList(otherApps).contains(scanType)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Upserts the mapping row for the resource and the scan-type id returned by
	 * getDiscoveryTypeConstant. It returns a DataObject holding the mapping row so the caller can
	 * read MAPPINGID.
	 */
	private DataObject addOrUdpateOtherAppId(Long deviceId, Long machineId, String scanType) throws Exception {
		Long scanTypeId = getDiscoveryTypeConstant(scanType);
		SelectQuery mappingQuery = new SelectQueryImpl(Table.getTable("Resources_OtherAppsMap"));
		mappingQuery.addSelectColumn(Column.getColumn("Resources_OtherAppsMap", "MAPPINGID"));
		Criteria deviceIdCrit = new Criteria(Column.getColumn("Resources_OtherAppsMap", "RESOURCEID"), deviceId, 0);
		Criteria scanTypeCriteria = new Criteria(Column.getColumn("Resources_OtherAppsMap", "SCANTYPE"), scanTypeId, 0);
		scanTypeCriteria = scanTypeCriteria.and(deviceIdCrit);
		mappingQuery.setCriteria(scanTypeCriteria);
		DataObject mappingDO =  ResourcesUtil.getInstance().get(mappingQuery);
		// containsTable is true when at least one row matched the resource and scan type.
		if(mappingDO.containsTable("Resources_OtherAppsMap")) {
			UpdateQuery updQuery = new UpdateQueryImpl("Resources_OtherAppsMap");
			// The update reuses the select criteria, so every matching row gets the new external
			// id, not just the first.
			updQuery.setUpdateColumn("OTHERAPPID", machineId);
			updQuery.setCriteria(scanTypeCriteria);
			ResourcesUtil.getInstance().update(updQuery);
			// Re-queried after the update so the caller gets the mapping rows; the select holds
			// only MAPPINGID.
			return ResourcesUtil.getInstance().get(mappingQuery);
		}
		else {
			DataObject mapDO = ResourcesUtil.getInstance().constructDataObject();
			Row mapRow = new Row("Resources_OtherAppsMap");
			mapRow.set("RESOURCEID", deviceId);
			mapRow.set("OTHERAPPID", machineId);
			mapRow.set("SCANTYPE", scanTypeId);
			mapDO.addRow(mapRow);
			// Returns whatever add gives back for the inserted row; the caller reads MAPPINGID
			// from it.
			return ResourcesUtil.getInstance().add(mapDO);
		}
	}
	
	/**
	 * Stores the external id through the upsert. Only when auditToken is non-null and scanType is
	 * the connector literal does it also link the mapping to the config id found on the audit row.
	 */
	public void addOrUdpateOtherAppDetails(Long deviceId, Long machineId, String scanType, String auditToken) throws Exception {
		DataObject mappingDO = addOrUdpateOtherAppId(deviceId, machineId, scanType);
		if(mappingDO.containsTable("Resources_OtherAppsMap")) {
			// If several rows match, only the first row's MAPPINGID is used.
			Long mappingId = (Long)mappingDO.getFirstRow("Resources_OtherAppsMap").get("MAPPINGID");
			if(auditToken != null) {
				if("SCCM Connector".equals(scanType)) {
					// The audit row is looked up by matching the token against its AUDITTOKEN
					// column.
					DataObject sccmAuditDO = SCCMUtil.getSCCMAuditRow(auditToken, "AUDITTOKEN");
					if(sccmAuditDO.containsTable("SCCMScanAudit")) {
						Long sccmId = (Long)sccmAuditDO.getFirstRow("SCCMScanAudit").get("SCCMID");
						if(sccmId != null) {
							SelectQuery mapQuery = new SelectQueryImpl(Table.getTable("OtherApp_SCCMConfigMap"));
							mapQuery.addSelectColumn(Column.getColumn("OtherApp_SCCMConfigMap", "*"));
							Criteria c1 = new Criteria(Column.getColumn("OtherApp_SCCMConfigMap", "MAPPINGID"), mappingId, 0);
							Criteria c2 = new Criteria(Column.getColumn("OtherApp_SCCMConfigMap", "SCCMID"), sccmId, 0);
							c1 = c1.and(c2);
							mapQuery.setCriteria(c1);
							DataObject mapDO = ResourcesUtil.getInstance().get(mapQuery);
							// A link row is inserted only when none exists for this mapping and
							// config pair, so repeated calls with the same audit add no
							// duplicates.
							if(!mapDO.containsTable("OtherApp_SCCMConfigMap")) {
								mapDO = ResourcesUtil.getInstance().constructDataObject();
								Row mapRow = new Row("OtherApp_SCCMConfigMap");
								mapRow.set("MAPPINGID", mappingId);
								mapRow.set("SCCMID", sccmId);
								mapDO.addRow(mapRow);
								ResourcesUtil.getInstance().add(mapDO);
							}
						}
						else {
							// The audit row exists but has no config id, so the mapping row just
							// written is deleted by MAPPINGID. The asset then has no mapping for
							// this scan type.
							ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("Resources_OtherAppsMap", "MAPPINGID"), mappingId, 0));
						}
					}
				}
				// Logged for any non-null token whatever the scan type, including after the delete
				// branch.
				NodeDiscovery.logger.log(Level.INFO, "Updated valid other app details!");
			}
		}
	}
	
	/**
	 * Reads back the id stored by the upsert, using the same resource-plus-scan-type key. Returns
	 * the first matching row's OTHERAPPID, or null when no row matches. It reads through
	 * DataAccessUtil, whereas the write path uses ResourcesUtil.
	 */
	public Long getOtherAppIdForAsset(Long resourceId, String scanType) throws Exception {
		Long scanTypeId = getDiscoveryTypeConstant(scanType);
		SelectQuery selQuery = new SelectQueryImpl(Table.getTable("Resources_OtherAppsMap"));
		selQuery.addSelectColumn(Column.getColumn("Resources_OtherAppsMap", "MAPPINGID"));
		selQuery.addSelectColumn(Column.getColumn("Resources_OtherAppsMap", "RESOURCEID"));
		selQuery.addSelectColumn(Column.getColumn("Resources_OtherAppsMap", "OTHERAPPID"));
		selQuery.addSelectColumn(Column.getColumn("Resources_OtherAppsMap", "SCANTYPE"));
		Criteria c = new Criteria(Column.getColumn("Resources_OtherAppsMap", "RESOURCEID"), resourceId, 0);
		c = c.and(new Criteria(Column.getColumn("Resources_OtherAppsMap", "SCANTYPE"), scanTypeId, 0));
		selQuery.setCriteria(c);
		DataObject dobj = DataAccessUtil.getInstance().get(selQuery);
		if (dobj.containsTable("Resources_OtherAppsMap")) {
			return (Long)dobj.getFirstRow("Resources_OtherAppsMap").get("OTHERAPPID");
		}		
		return null;
	}
}
