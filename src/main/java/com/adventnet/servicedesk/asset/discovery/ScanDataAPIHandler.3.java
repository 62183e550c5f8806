/*
 * Turns scan results from several sources into hardware and software tables plus a props map of
 * scan metadata, and sends them all into the ten-argument handleScanData overload, whose result is
 * returned. handleXMLData splits a scan document into delta or full handling. Full Linux, Darwin,
 * HP-UX and SunOS documents from standalone audits, script scans or SDP scans go through
 * NodeDiscovery and TelnetHandler. Other documents are parsed generically, with the OS added as a
 * software entry and Hyper-V guests attached to the host. handleVMData matches a guest to an
 * existing resource and throws when its lookups disagree.
 */
package com.adventnet.servicedesk.asset.discovery;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.ComputerSystemInfo;
import com.adventnet.servicedesk.asset.OperatingSystemInfo;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.DiscoveryUtil;
import com.adventnet.servicedesk.asset.util.XMLUtil;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.asset.util.ScanUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.w3c.dom.Document;

public class ScanDataAPIHandler {

	private static final Logger LOGGER=Logger.getLogger(ScanDataAPIHandler.class.getName());
	/**
	 * Held as a constant, so getRetainUserSiteState returns false on every call.
	 */
	private static final Boolean RETAIN_USER_SITE = Boolean.FALSE;
	public boolean getRetainUserSiteState(){
		return RETAIN_USER_SITE;
	}
	/** Returns true when scan-supplied Site should be applied to the resource. */
	private boolean shouldApplyScanSite(Long resourceId) {
        // Decision order: a failed license check counts as non-MSP, non-MSP applies the Site, a
        // null id applies it, and otherwise the Site is applied only to a resource with no owner.
        boolean isMSP;
        try {
            isMSP = ServiceDeskUtil.getInstance().isMSPLicense();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to determine MSP license. Defaulting to non-MSP behaviour (apply scan Site).", e);
            isMSP = false;
        }

        if (!isMSP) {
            // Non-MSP: always apply scan Site (no owner check)
            LOGGER.log(Level.INFO, " Non-MSP build. Applying scan-supplied Site for resourceId={0} without owner check.", resourceId);
            return true;
        }

        // A null id means there is no stored resource whose Site could be overwritten.
        if (resourceId == null) {
            return true;
        }
        try {
            boolean hasOwner = isResourceHavingOwner(resourceId);
            LOGGER.log(Level.INFO, "resourceId={0}, hasOwner={1}. {2} scan-supplied Site.",new Object[]{resourceId, hasOwner, hasOwner ? "Skipping" : "Applying"});
            return !hasOwner;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Failed to check owner for resourceId "+resourceId+"do NOT overwrite Site" ,e);
            return false;
        }
    }
	
	/**
	 * Reads the owner id through a Resources-to-ResourceOwner join on RESOURCEID for this one
	 * resource. Only the first ResourceOwner row is checked, and it counts only when
	 * RESOURCEOWNERID is non-null.
	 */
	private boolean isResourceHavingOwner(Long resId) throws Exception {
	    if (resId == null) {
	    	return false;
	    }
	    // Fetch the owner of the resource, if any
    	SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("Resources")); 
    	sqImpl.addSelectColumn(Column.getColumn("ResourceOwner", "RESOURCEOWNERID")); 
		String[] cols = new String[] { "RESOURCEID" }; 
		sqImpl.addJoin(new Join("Resources", "ResourceOwner", cols, cols, 1)); 
		sqImpl.setCriteria(new Criteria(Column.getColumn("Resources", "RESOURCEID"), resId, 0));
		DataObject astObjects = DataAccessUtil.getInstance().get(sqImpl); 
		// When no owner row is fetched the table is absent, so the method falls through to false.
		if (astObjects.containsTable("ResourceOwner")) { 
        	Row resOwn = astObjects.getFirstRow("ResourceOwner"); 
        	if(resOwn != null &&  resOwn.get("RESOURCEOWNERID") != null) return true;
		}
        return false;
    }
	
	/**
	 * Returns what handleScanData returns. It returns null without calling handleScanData when a
	 * full Unix-type document yields no hardware output.
	 */
	public Long handleXMLData(Document doc, String auditToken, String scanType, String scanMode, Boolean isRediscovery, 
			Long siteId, DiscoveryObject disObj) throws Exception{
		LOGGER.log(Level.INFO, "Inside handleXMLData method.");
		// The props keys set here are the scan metadata read by handleScanData. siteId and
		// isRediscovery are stored even when null.
		HashMap props = new HashMap();
		String workstationName = XMLUtil.getInstance().getWorkstationName(doc);
		props.put("workstation",workstationName);
		String sTag = XMLUtil.getInstance().getServiceTag(doc);
		props.put("serviceTag",sTag);
		Boolean deltaXml = XMLUtil.getInstance().isDeltaData(doc);
		props.put("isDeltaScan", deltaXml);
		Long dcJobId = XMLUtil.getInstance().getDCJobId(doc);
		// The key is added only when the document has a job id, so a missing key and a null value
		// are not the same thing.
		if(dcJobId != null){
			props.put("dcJobId", dcJobId);
		}
		boolean isSDPScan = XMLUtil.getInstance().isSDPScan(doc);
		props.put("scanMode", scanMode);
    	props.put("scanType",scanType);
    	props.put("auditToken",auditToken);
		props.put("siteId", siteId);
		props.put("isRediscovery", isRediscovery);
		props.put("otherAppId", XMLUtil.getInstance().getOtherAppMachineId(doc));
		if(deltaXml){	//handle delta data
			Hashtable hardwareHtDel = new Hashtable();
			Hashtable softwareHtDel = new Hashtable();
			Hashtable specialScanHtDel = new Hashtable();
			Hashtable hotfixHtDel = new Hashtable();
			// The four empty tables are read back after this call, so constructDeltaHt fills them
			// in place. Each is keyed by change kind such as "ADDED" or "UPDATED".
			constructDeltaHt(doc, hardwareHtDel, softwareHtDel, specialScanHtDel, hotfixHtDel);
			
			// An OS change arrives in the OS table's "UPDATED" section and is turned into a
			// software entry.
			if(hardwareHtDel.get("OperatingSystem")!=null){
				Hashtable osHash = (Hashtable) hardwareHtDel.get("OperatingSystem");
				Hashtable updatedOsHash = (Hashtable) osHash.get("UPDATED");	
				Hashtable osKeyInfo = (Hashtable)hardwareHtDel.get("WindowsKey");
				Properties osKeyProp = null;
				// Only the first "UPDATED" Windows key entry is used, and an empty list is
				// skipped.
				if(osKeyInfo!=null && osKeyInfo.get("UPDATED")!=null && !((ArrayList)osKeyInfo.get("UPDATED")).isEmpty()) {
					osKeyProp = (Properties)((ArrayList)osKeyInfo.get("UPDATED")).get(0);
				}
				String osNameFromXML = (String)updatedOsHash.get("Name");
				String osVersionFromXML = (String)updatedOsHash.get("Version");
				if(osNameFromXML!=null) {
					// Reconciliation may map the raw OS name to a stored software name. The name
					// is replaced only when a non-empty map comes back.
					HashMap<String, String> reconciledSwData = SoftwareUtil.getInstance().getReconciledSoftwareMap(new ArrayList<>(Collections.singletonList(osNameFromXML)));
					if(reconciledSwData!=null && !reconciledSwData.isEmpty()) {
						osNameFromXML = reconciledSwData.get(osNameFromXML);
					}
				}
				ArrayList updatedSwList = new ArrayList();
				// Without an "UPDATED" software list a fresh list is used, and the put at the end
				// of the block stores it.
				if((ArrayList)softwareHtDel.get("UPDATED")!=null){
					updatedSwList = (ArrayList)softwareHtDel.get("UPDATED");
				}			
				Properties osPropFromXML = new Properties();
				osPropFromXML.put("Name",osNameFromXML);
				if(osVersionFromXML != null){
					osPropFromXML.put("Version",osVersionFromXML);
				}	
				if(osKeyProp!=null && !osKeyProp.isEmpty()) {
					// ProductKey and ProductID are copied only as a pair. If either is missing,
					// neither is added.
					if(osKeyProp.containsKey("ProductKey") && osKeyProp.containsKey("ProductID")) {
						osPropFromXML.put("ProductKey", osKeyProp.get("ProductKey"));
						osPropFromXML.put("ProductID", osKeyProp.get("ProductID"));
					}
				}
				osPropFromXML.put("SOFTWARETYPEID","Managed");
				osPropFromXML.put("SOFTWARECATEGORYID","Operating System");
				osPropFromXML.put("SOFTWAREUSAGETYPEID","Frequently");
				// The match ignores case. An OS named "Ubuntu" gets "Others", while "Windows 11
				// Pro" or any name containing "microsoft" gets "Microsoft Corporation".
				if(!osNameFromXML.toLowerCase().contains("microsoft") && !osNameFromXML.toLowerCase().contains("windows")){
					osPropFromXML.put("SWMANUFACTURERID","Others");
				}
				else{
					osPropFromXML.put("SWMANUFACTURERID","Microsoft Corporation");
				}
				updatedSwList.add(osPropFromXML);
				softwareHtDel.put("UPDATED", updatedSwList);	
			}
			// Metering data is read the same way for delta and full documents.
			Hashtable<String,ArrayList> swMeteringHash = retrieveSoftwareMeteringData(doc);	//fetch metering xml install + usage
			
			// To display the Hyper-V details of the Delta scan, since this is handled only for Full XML. 
			ArrayList addedVmList= new ArrayList(); 
			// Only newly added guests are reported as Hyper-V guests. Updated or deleted guests do
			// not set the host flags.
			if(hardwareHtDel.containsKey("VirtualMachine")){
				Hashtable<String,ArrayList> vmTable = (Hashtable)hardwareHtDel.get("VirtualMachine");
				if(vmTable.containsKey("ADDED")){
					addedVmList = vmTable.get("ADDED");
				}
			}
			if(addedVmList.size()!=0){
				hardwareHtDel.put("VMHost", true);
				hardwareHtDel.put("VMHostType", "HyperV");
				hardwareHtDel.put("VirtualMachines", addedVmList);
			}
			
			// This seven-argument overload puts the tables into the delta slots, leaving the full
			// hardware, software and OS slots null.
			return handleScanData(disObj,props,hardwareHtDel,softwareHtDel,specialScanHtDel,swMeteringHash,hotfixHtDel);

		}else{//handle full audit data

		/*
		 * Post process the Linux, Mac, HP-UX and SunOS scan data
		 */

		String osName = XMLUtil.getInstance().getOS(doc);
		// A full document is handled separately only for these four OS names. All others fall
		// through to the generic parsing below.
		LOGGER.log(Level.INFO, "osName parsed from Full xml is {0}", osName);
		if(osName != null && ("Linux".equalsIgnoreCase(osName) || "Darwin".equalsIgnoreCase(osName) || 
				"HP-UX".equalsIgnoreCase(osName) || "SunOS".equalsIgnoreCase(osName))) {
			// The Unix-type path runs only for these two scan types or for SDP scans. Any other
			// scan of such a machine is parsed generically.
			if((scanType != null && (scanType.equals("Standalone audit") || scanType.equals("Script scan"))) || isSDPScan) {
				Hashtable hwOutput =  XMLUtil.getInstance().getHWDataOfLinux(doc);
				if(hwOutput != null && hwOutput.size() > 0){
					// The output of "hostname -f" is preferred over "hostname" as the node name.
					String nodeName = (String)hwOutput.get("hostname -f");
					if(nodeName == null){
						nodeName = (String)hwOutput.get("hostname");
					}
					Hashtable modifiedHwTable = com.adventnet.servicedesk.asset.discovery.NodeDiscovery.getInstance().modifyTheDataForLinuxScan(nodeName, hwOutput);
					// Darwin is renamed to Mac before being stored and before the software branch
					// below, so the Mac branch handles Darwin documents.
					if("Darwin".equalsIgnoreCase(osName)){
						osName = "Mac";
					}
					modifiedHwTable.put("OSIdentified", osName);
					Hashtable hwData = NodeDiscovery.parseHWDataForLinux(nodeName, modifiedHwTable);
					
						// process software
					ArrayList swList = null; 
					if("Mac".equalsIgnoreCase(osName)){
						swList = TelnetHandler.getInstance().getMacSoftwareList(nodeName, null, doc);
					}
					else if("Linux".equalsIgnoreCase(osName)|| "SunOS".equalsIgnoreCase(osName)){
						// Linux and SunOS share one software reader. The final else covers HP-UX,
						// the only other OS name that reaches this point.
						swList = TelnetHandler.getInstance().getSoftwareList(nodeName, doc);						
					}
					else{
						swList = TelnetHandler.getInstance().getHPUXSoftwareList(nodeName, null, doc);
					}
					// No OS properties or metering data are passed for Unix-type documents.
					return handleScanData(disObj,props,hwData,swList,null,null);			
				}
				return null;
			}
		}
		
		// osProp starts empty and is read after getSoftwareInfo. ProductKey and ProductID can only
		// come from what that call puts into it.
		Hashtable hardwareHt = XMLUtil.getInstance().getHardwareInfo(doc);  
		Properties osProp = new Properties();
		ArrayList softwareInfoList = DiscoveryUtil.getInstance().getSoftwareInfo(doc,osProp);	
			
		//adding os to InstalledSoftware
		OperatingSystemInfo osObjInfo  = (OperatingSystemInfo) hardwareHt.get("OperatingSystem");  
		if(osObjInfo!=null) {
			String osNameFromXML = osObjInfo.getName();
			String osVersionFromXML = osObjInfo.getVersion();	
			if(osNameFromXML!=null) {
				HashMap<String, String> reconciledSwData = SoftwareUtil.getInstance().getReconciledSoftwareMap(new ArrayList<>(Collections.singletonList(osNameFromXML)));
				if(reconciledSwData!=null && !reconciledSwData.isEmpty()) {
					osNameFromXML = reconciledSwData.get(osNameFromXML);
				}
			}
			Properties osPropFromXML = new Properties();
			osPropFromXML.put("Name",osNameFromXML);
			if(osVersionFromXML != null){
				osPropFromXML.put("Version",osVersionFromXML);
			}
			if(!osProp.isEmpty()) {
				if(osProp.containsKey("ProductKey") && osProp.containsKey("ProductID")) {
					osPropFromXML.put("ProductKey", osProp.get("ProductKey"));
					osPropFromXML.put("ProductID", osProp.get("ProductID"));
				}
			}
			osPropFromXML.put("SOFTWARETYPEID","Managed");
			osPropFromXML.put("SOFTWARECATEGORYID","Operating System");
			osPropFromXML.put("SOFTWAREUSAGETYPEID","Frequently");
			if(!osNameFromXML.toLowerCase().contains("microsoft") && !osNameFromXML.toLowerCase().contains("windows")){
				osPropFromXML.put("SWMANUFACTURERID","Others");
			}
			else{
				osPropFromXML.put("SWMANUFACTURERID","Microsoft Corporation");
			}
		
			softwareInfoList.add(osPropFromXML);
		}
		
		Hashtable<String,ArrayList> swMeteringHash = retrieveSoftwareMeteringData(doc);	//fetch metering xml install + usage
		
		// Guest VMs are read from the document for every generic full scan, and the host flags
		// depend on how many remain after filtering.
		ArrayList virtualMachines = new HyperVDiscovery().getVirtualMachines(doc);
		int vmSize = virtualMachines.size();
		
		// Skip excluded VMs and the VM that is the scanned host itself
		if (workstationName != null && vmSize > 0) {
			// The host's short name is compared with each guest name. For workstation
			// "host01.corp.local" the short name is "host01", so a guest named "HOST01" is
			// removed.
			String simpleName = workstationName.split("\\.")[0];
			for (int i = 0; i < vmSize; i++) {
				Properties vmProp = (Properties) virtualMachines.get(i);
				String name = (String) vmProp.get("Name");
				if (DiscoveryUtil.getInstance().isExcludeFromScan(name)) {
					// After a removal the index steps back and vmSize is refreshed, so the element
					// shifted into slot i is not skipped.
					virtualMachines.remove(i);
					i--;
					vmSize = virtualMachines.size();
				} else if (name.equalsIgnoreCase(simpleName)) {
					virtualMachines.remove(i);
					i--;
					vmSize = virtualMachines.size();
				}
			}
		}
		// The host is marked as a Hyper-V host only when at least one guest survives the
		// filtering.
		if(virtualMachines.size()!=0){
			hardwareHt.put("VMHost", true);
			hardwareHt.put("VMHostType", "HyperV");
			hardwareHt.put("VirtualMachines", virtualMachines);
		}
		
		return handleScanData(disObj,props,hardwareHt,softwareInfoList,osProp,swMeteringHash);
	
	 }
	}
	
	
	//for processing the esxi scan data
	public  Long handleEsxiData(DiscoveryObject disObj,Hashtable ht,HashMap props) throws Exception{
		// Changes the caller's props map in place. Workstation and service tag come from the
		// Computer entry when present, and deviceType is always "vmware".
		if(ht.containsKey("Computer")){
			ComputerSystemInfo csi = (ComputerSystemInfo)ht.get("Computer");
				props.put("workstation", csi.getName());
				props.put("serviceTag", csi.getServiceTag());
		}
		props.put("deviceType","vmware");
		return handleScanData(disObj,props,ht);
	}
	
	/**
	 * Resolves a guest to a resource id. It tries UUID with host first, then hostname, then VM
	 * name, then the scan lookups, and finally either creates a DiscoveryObject or returns early.
	 */
	private  Long handleVMData(HashMap vmMetaProp,Properties vmProp) throws Exception{
		Long resourceId=null;
		Long hostId = null;			
		if(vmProp.getProperty("vmHost") != null){
			// A vmHost value that is not numeric makes Long.valueOf throw, which aborts the whole
			// method.
			hostId = Long.valueOf(vmProp.getProperty("vmHost"));
		}
		
		// VMElementId is preferred, and instanceUuid is used only when VMElementId is absent.
		String instanceUuid=(String)vmProp.get("VMElementId");
		if(instanceUuid == null){
			instanceUuid=(String)vmProp.get("instanceUuid");
		}
		String name=(String)vmProp.get("Name");
		String vmHostName=(String)vmProp.get("Name");
		String vmIPAddress=(String)vmProp.get("VMIPAddress");
		String vmName=(String)vmProp.get("VMName");
		Long wsIDByUUID = null;
		Long wsIDByVMHost = null;
		Long wsIDByVMIPAddress = null;
		Long wsIDByVMName = null;
		String wsNameInDB = null;
		boolean isAsset=false;	
		
		LOGGER.log(Level.INFO, "hostId :: {0} instanceUuid: {1}", new Object[]{hostId, instanceUuid});
		// A UUID match needs both a non-empty UUID and a host id.
		if(instanceUuid!=null && !"".equals(instanceUuid) && hostId!= null){
			resourceId = ScanUtil.getInstance().getWorkstationIdForUuid(instanceUuid,hostId);
			wsIDByUUID = resourceId;
			LOGGER.log(Level.INFO, "wsID by instanceUuid: " + resourceId);
		}
		
		// Clearing both names skips the hostname lookups and makes the name fall back to VMName
		// further down.
		if(DiscoveryUtil.getInstance().isInvalidName(vmHostName)){
			LOGGER.log(Level.INFO, "Invalid VMHostname found and ignored :: "+vmHostName);
			vmHostName = null;
			name = null;
		}
		
		if(vmHostName!=null && !"".equals(vmHostName)){
			wsIDByVMHost = ScanUtil.getInstance().getWorkstationId(vmHostName,null,Boolean.valueOf(true));
			LOGGER.log(Level.INFO, "wsID by HostName: " + wsIDByVMHost);
		}
		// A UUID match takes precedence over a hostname match.
		if(resourceId == null){
			resourceId = wsIDByVMHost;
		}		
		
		
		LOGGER.log(Level.INFO, "VMname: " + vmName);
		wsIDByVMName = ScanUtil.getInstance().getWorkstationId(vmName,null,Boolean.valueOf(false));
		LOGGER.log(Level.INFO, "wsID by VMName: " +resourceId );
		if(resourceId==null){
			wsIDByVMName = DiscoveryUtil.getInstance().getWorkstationIdForVMName(vmName);
			resourceId = wsIDByVMName;
		}
		// getResourceIdForScan is tried with the hostname, then with the VM name. A hit here sets
		// isAsset.
		if(resourceId == null){
			if(vmHostName!=null && !"".equals(vmHostName)){
				resourceId=ScanUtil.getInstance().getResourceIdForScan(vmHostName,null,true);
			}
			if(resourceId == null){
				resourceId = ScanUtil.getInstance().getResourceIdForScan(vmName,null,false);
			}
			if(resourceId!=null){
				isAsset = true;
			}
			LOGGER.log(Level.INFO, "Resource ID of VM :: "+resourceId);
		}
			
			// A guest that resolves to its own host is rejected with an exception instead of being
			// merged into the host record.
			if(hostId != null && hostId.equals(resourceId)){
				String message = "Skipping this VM:"+vmName+" since there is an inconsistency. It matches the Virtual Host.\n ";
				throw new ServiceDeskException(message);
			}
			// When UUID and hostname point at different workstations, the guest is rejected, since
			// either choice could merge two machines.
			if(wsIDByUUID!=null && wsIDByVMHost!=null && !wsIDByUUID.equals(wsIDByVMHost)){
				String message = "Skipping this VM:"+vmName+" since there is an inconsistency. It matches the workstation "+wsIDByUUID+
													" by InstanceUUID and matched the workstation "+wsIDByVMHost+" by vmHostName.";
				message = message+"This can be resolved by either adding "+vmHostName+" to Invalid VMHosts list or by deleting one of"+
													"the two workstations.\n";
				throw new ServiceDeskException(message);
			}
			// With no UUID match and a VM-name match that differs from the hostname match, the
			// hostname match wins only when its stored name contains a dot. That stored name is
			// kept for the FQDN check below.
			if(wsIDByUUID==null && wsIDByVMName!=null && wsIDByVMHost!=null && !wsIDByVMName.equals(wsIDByVMHost)){
				String wsNameByVMHostName = AssetUtil.getInstance().getWorkstationName(wsIDByVMHost);
				if(wsNameByVMHostName.contains(".")){
					wsNameInDB = wsNameByVMHostName;
					resourceId = wsIDByVMHost;	
				}else{					
					resourceId = wsIDByVMName;
				}
			}
			
			// Empty, null or "-" names fall back to VMName, and vmProp is updated so the stored
			// record carries the same name.
			if(name==null || "".equals(name) || "-".equals(name)){
				name = (String)vmProp.get("VMName");
				vmProp.put("Name", name);
			}
			LOGGER.log(Level.INFO, "Final name: " + name);
		
		DiscoveryObject disObj = null;
		if (resourceId==null){
			// When creating assets for VMs is switched off, an unmatched guest produces no record
			// and null is returned.
			if("false".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("CREATE_ASSET_FOR_VM","SCAN"))){
				return null;
			}
			// A short name gets one more hostname lookup, and a hit returns that id without
			// processing the scan.
			if(!name.contains(".")){
				resourceId = ScanUtil.getInstance().getWorkstationId(name,null,Boolean.valueOf(true));
				if(resourceId!=null){
					return resourceId;
				}
			}
			disObj = new DiscoveryObject(name);
		}
		else{
			// A resource that has no workstation name is returned as is.
			if(AssetUtil.getInstance().getWorkstationName(resourceId)==null){
				return resourceId;
			}
			if(!name.contains(".")){
				if(wsNameInDB == null){
				wsNameInDB = AssetUtil.getInstance().getWorkstationName(resourceId);
				}
				// A short name is widened to the stored FQDN when it matches its first label. For
				// example, "vm01" becomes "vm01.corp.local".
				if(wsNameInDB != null && wsNameInDB.contains(".") && name.equals(wsNameInDB.split("\\.")[0])){
					name = wsNameInDB;
				}
			}
			LOGGER.log(Level.INFO, "Name after fqdn check : " + name);
			disObj = new DiscoveryObject(resourceId);
		}
		// The guest's data goes in as a one-entry hardware table, with the VM flag set and an
		// empty status.
		Hashtable hwHt = new Hashtable();
		hwHt.put("VirtualMachine",vmProp);
		hwHt.put("VM", true);
		hwHt.put("status", "");
		
		return handleScanData(disObj,vmMetaProp,hwHt);	
	}
	
	public Long handleUnixData(DiscoveryObject disObj,HashMap props,Hashtable ht,ArrayList sl) throws Exception{
		// Like handleEsxiData, this writes the Computer name and service tag into the caller's
		// props before forwarding.
		if(ht.containsKey("Computer")){
			ComputerSystemInfo csi = (ComputerSystemInfo)ht.get("Computer");
				props.put("workstation", csi.getName());
				props.put("serviceTag", csi.getServiceTag());
		}
		return handleScanData(disObj,props,ht,sl, null, null);
	}
	
	public Long handleScanData(DiscoveryObject disObj,HashMap props,Hashtable hardwareHt, ArrayList softwareLt, Hashtable swMeteringHash) throws Exception {	
		// Public entry for callers that have full hardware and software data but no OS properties,
		// delta tables or hotfixes.
		return handleScanData(disObj,props,hardwareHt, softwareLt, null, null, null,null, swMeteringHash, null);
	}

	private Long handleScanData(DiscoveryObject disObj,HashMap props,Hashtable hardwareHt) throws Exception {
		// Hardware-only form, used for ESXi hosts and guest VMs.
		return handleScanData(disObj,props,hardwareHt, null, null, null, null,null, null, null);
	}
	
	private Long handleScanData(DiscoveryObject disObj,HashMap props, Hashtable delHwHt,Hashtable delSwHt,Hashtable specialHt, Hashtable swMeteringHash, Hashtable hotfixHtDel) throws Exception{
		// Delta form. The full-data slots are null and the hotfix table is passed through.
		return handleScanData(disObj, props, null, null, null, delHwHt, delSwHt,specialHt, swMeteringHash, hotfixHtDel);
	}
	
	private Long handleScanData(DiscoveryObject disObj,HashMap props,Hashtable hardwareHt, ArrayList softwareLt,  Properties osProp, Hashtable swMeteringHash) throws Exception {
		// Full-data form. The delta slots and hotfix slot are null.
		return handleScanData(disObj,props,hardwareHt, softwareLt,  osProp, null, null,null, swMeteringHash, null);
	}
 
}
