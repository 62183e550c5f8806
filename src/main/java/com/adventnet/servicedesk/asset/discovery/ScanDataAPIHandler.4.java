package com.adventnet.servicedesk.asset.discovery;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.admin.util.CSVAssetUtil;
import com.adventnet.servicedesk.asset.ComputerSystemInfo;
import com.adventnet.servicedesk.asset.OperatingSystemInfo;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.DiscoveryUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.AssetDOUtil;
import com.calvodex.sdpod.v3api.utils.ComponentTypeDO;
import com.calvodex.sdpod.v3api.utils.ProductTypeEntityUtil;
import com.calvodex.servicedesk.asset.util.ScanDataAPIUtil;
import com.calvodex.servicedesk.asset.util.ScanUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Applies computer scan data to assets through the v3 entity API, matching each scanned machine to
 * an existing asset or adding a new one.
 */
public class ScanDataAPIHandler {

  private static final Logger LOGGER = Logger.getLogger(ScanDataAPIHandler.class.getName());

    /**
     * Processes the data of a computer scan: resolves the asset, updates its hardware, virtual machine,
     * software and service pack data, and commits or rolls back the surrounding transaction.
     */
    private Long handleScanData(DiscoveryObject disObj, HashMap props, Hashtable hardwareHt, ArrayList softwareLt, Properties osProp, Hashtable delHwHt, Hashtable delSwHt, Hashtable specialHt, Hashtable swMeteringHash, Hashtable hotfixHtDel) throws Exception {
        TransactionManager txnNew = null;
        Transaction txnOld = null;
        // No helpdesk on the thread means the portal is not yet known. It is chosen below from the
        // matched asset, and the credential read here supplies the user for it.
        boolean isSchedulerCall = MDHThreadLocal.getHelpdesk() == null;
        Long portalId = null;
        Long userId = null;
        Long oldUserIdFromThread = null;
        List<EntityEvent> currentScanEvents = new ArrayList<>();
        if (isSchedulerCall) {
            Credential cred = AuthUtil.getUserCredential();
            userId = cred == null ? null : cred.getUserId();
        }
        try {
            ComputerSystemInfo csi = null;
            OperatingSystemInfo osi = null;
            Boolean isOldAsset = false;
            String workstation = null;
            String serviceTag = null;
            // A service tag is kept only if isValidServiceTag accepts it.
            if(AssetUtil.getInstance().isValidServiceTag((String)props.get("serviceTag"))){
                serviceTag = (String)props.get("serviceTag");
            }
            Long siteId = (Long)props.get("siteId");
            Long sccmSiteId = null;
            Boolean isVMHost = null;
            String vmHostType = null;
            Boolean isVM = null;
            Long otherAppId = (Long)props.get("otherAppId");
            Long dcJobId = (Long)props.get("dcJobId");
            Boolean isDeltaScan = (Boolean)props.get("isDeltaScan");
            SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
            String auditComments = bnd.getString("sdp.asset.scan.inventory.success");
            // The scan type comes from the discovery object's type id, falling back to props.
            String scanType = NodeDiscovery.getInstance().getDiscoveryConstantString(disObj.getScanTypeId());
            if(scanType == null) {
                scanType = (String)props.get("scanType");
            }
            String scanMode = null;
            String auditToken = (String) props.get("auditToken");
            // All entity definitions are loaded once and used for API_NAME and API_PLURAL_NAME
            // lookups by type id.
            DataObject entDob = ComponentTypeDO.getInstance().getDataObjectWithAllRecords();
            DataObject assetDO = null;
            JSONObject oldJson = new JSONObject();
            // Compared with PRODUCT_TYPE_LAST_MODIFIED_SOURCE to tell whether the stored type was
            // last set by a scan.
            Long scanSourceId = getScanOperationSourceId("SCAN");
            Long oldProductTypeId = null;
            Long lastProdTypeModifiedSource = null;
            String oldProductType = null;
            Long discoveredPT = null;
            Long product = null;
            String apiURL = null;
            // Delta scans carry VM host data in delHwHt and never set isVM. A delta scan is
            // therefore never handled as a VM scan, so it gets no own transaction and no
            // device-name lookup.
            if(isDeltaScan != null && isDeltaScan){
               isVMHost = (Boolean)delHwHt.get("VMHost");
               vmHostType = (String)delHwHt.get("VMHostType"); 
            }
             else{
                isVMHost = (Boolean)hardwareHt.get("VMHost");
                vmHostType = (String)hardwareHt.get("VMHostType");
                isVM = (Boolean)hardwareHt.get("VM");
            }

            // Connector scans keep scanMode null but replace scanType and the audit token with the
            // connector's own. Only DC and UEM agents set "UEM Agent". A missing or malformed
            // ScanAgentInfo is only logged and the defaults are kept.
            if(isDeltaScan != null && isDeltaScan){
                scanMode = "UEM Agent";
            } else if (hardwareHt.containsKey("ScanAgentInfo")) {
                try {
                    Properties scanProp = (Properties) hardwareHt.get("ScanAgentInfo");
                    String scanAgent = scanProp.getProperty("Agent");
                    if(scanAgent != null) {
                        if(scanAgent.equals("DC Agent") || scanAgent.equals("UEM Agent")) {
                            scanMode = "UEM Agent";
                        } else if (scanAgent.equals("SCCMConnector")) {
                            scanType = "SCCM Connector";
                            auditToken = (String) scanProp.get("AuditToken");
                        } else if (scanAgent.equals("Solarwinds Connector")) {
                            scanType = "Solarwinds Connector";
                            auditToken = (String) scanProp.get("AuditToken");
                        }
                    }
                } catch(Exception e) {
                    LOGGER.log(Level.INFO,"Scan mode not found in xml");
                }
            }
            if("UEM Agent".equals(scanMode)){
                // Agent scans without a job are automatic. With a job, the token and scan type
                // come from the job's AuditTokens row, falling back to "Automatic Scan" when there
                // is no row or no type.
                if(dcJobId == null){
                    scanType = "Automatic Scan";
                } else {
                    SelectQuery selQuery = new SelectQueryImpl(Table.getTable("SDPJobsInfo"));
                    selQuery.addSelectColumn(Column.getColumn("SDPJobsInfo", "SDPJOBID"));
                    selQuery.addSelectColumn(Column.getColumn("SDPJobsInfo", "DCJOBID"));
                    selQuery.addSelectColumn(Column.getColumn("SDPJobsInfo", "USERID"));
                    selQuery.addSelectColumn(Column.getColumn("SDPJobsInfo", "AUDITTOKENID"));
                    selQuery.addSelectColumn(Column.getColumn("AuditTokens", "TOKENID"));
                    selQuery.addSelectColumn(Column.getColumn("AuditTokens", "AUDITTOKEN"));
                    selQuery.addSelectColumn(Column.getColumn("AuditTokens", "SCANTYPEID"));
                    selQuery.addJoin(new Join("SDPJobsInfo", "AuditTokens", new String[]{"AUDITTOKENID"}, new String[]{"TOKENID"}, 2));
                    selQuery.setCriteria(new Criteria(Column.getColumn("SDPJobsInfo", "DCJOBID"), dcJobId, 0));
                    DataObject dob = DataAccessUtil.getInstance().get(selQuery);

                    // Save the thread user before it is replaced with the job's owner, so finally
                    // can restore it. The restore keys on dcJobId being present in props.
                    oldUserIdFromThread = MDHThreadLocal.getUserId();
                    // Later API calls act as MDHThreadLocal.getUserId(), so the job owner becomes
                    // the acting user. When the job row has no USERID, the current user stays.
                    if(dob.containsTable("SDPJobsInfo") && dob.getFirstRow("SDPJobsInfo").getLong("USERID")!= null){
                        MDHThreadLocal.setUserId(dob.getFirstRow("SDPJobsInfo").getLong("USERID"));
                    }

                    if(dob.containsTable("AuditTokens")){
                        Row r = dob.getFirstRow("AuditTokens");
                        auditToken = r.getString("AUDITTOKEN");
                        Long typeId = r.getLong("SCANTYPEID");
                        if(typeId != null){
                           scanType = NodeDiscovery.getInstance().getDiscoveryConstantString(typeId);
                        } else {
                            scanType = "Automatic Scan";
                        }
                    } else {
                        scanType = "Automatic Scan";
                    }

                }
            } else {
                scanMode = null;
            }

            

            Long existingWSID = null;
            try{
                // Delta scans prefer FQDN over Name from specialHt. VM scans use the discovered
                // device name. Full scans use the ComputerSystemInfo name and resolve its domain
                // id when only a domain name is given.
                if(isDeltaScan != null && isDeltaScan){
                    if(specialHt.containsKey("FQDN")){
                        workstation = (String)specialHt.get("FQDN");
                    } else if(specialHt.containsKey("Name")){
                        workstation = (String)specialHt.get("Name");
                    }
                }else if(isVM != null && isVM){
                    workstation = disObj.getDeviceName();
                }
                else{
                    csi = (ComputerSystemInfo) hardwareHt.get("Computer");
                    workstation = csi.getName();
                    String DomainName = csi.getDomainName();
                    if(DomainName != null && csi.getDomainId() == null){
                         Long domainId = CSVAssetUtil.getInstance().getDomainId(DomainName, true, true, props);
                         csi.setDomainId(domainId);
                    }
                }

            }catch(Exception e){
                LOGGER.log(Level.SEVERE, "Exception in computer node :");
                throw e;
            }
            DataObject dObj = null;
            Long wsIdForName = null;
            String wsToUpdate = null;
            String existingServiceTag = null;
            Boolean ValidServiceTag = false;
            Boolean isServiceTagCheck = false;
            Criteria stCriteria = null;
            Criteria wsCriteria = new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONNAME"), workstation, 0, false);
            if(!ScanUtil.getInstance().isValidIp(workstation)){
                if(workstation.contains(".")){
                    StringTokenizer st = new StringTokenizer(workstation, ".");
                    if(st.hasMoreTokens()){
                        String simpleName = (String)st.nextElement();
                        simpleName = simpleName.trim();
                        wsCriteria = wsCriteria.or(new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONNAME"), simpleName, 0, false));
                        String fqdn = simpleName+".*";
                        wsCriteria = wsCriteria.or(new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONNAME"), fqdn, 2, false));
                    }
                } else {
                    String fqdn = workstation+".*";
                    wsCriteria = wsCriteria.or(new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONNAME"), fqdn, 2, false));
                }
            }

            // Also match records whose names start with the workstation name followed by "_old".
            Criteria criforOldWS = new Criteria(Column.getColumn("SystemInfo","WORKSTATIONNAME"),workstation+"_old*",2,false);
            Criteria c = wsCriteria;
            c = c.or(criforOldWS);
            if (isVM != null && isVM) {
                // A VM scan runs in its own transaction. The caller's transaction is suspended
                // here. The new one is committed only after every step succeeds and is rolled back
                // in the catch. Full and delta scans of other machines run inside whatever
                // transaction the caller holds.
                txnOld = ResourcesUtil.getInstance().getUserTransaction().suspend();
                txnNew = ResourcesUtil.getInstance().getUserTransaction();
                txnNew.begin();
            }
            Boolean skipStOverrideIfVm = false;
            Boolean isVirtualMachine = false;
            if (csi != null) {
                skipStOverrideIfVm = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("SKIP_ST_OVERRIDE_IF_VM", "ServiceTagOverride", "true"));
                isVirtualMachine = csi.getIsVirtualMachine()!=null?csi.getIsVirtualMachine():false;
            }
            // Service tag matching is used only for a tag that is not blank, is not "-" and
            // contains no "vmware" in any case. When SKIP_ST_OVERRIDE_IF_VM (default "true") is
            // set, a tag from a machine reported as virtual is also excluded. Otherwise matching
            // is by name only.
            if(serviceTag != null && 
                !"".equals(serviceTag.trim()) && 
                !"-".equals(serviceTag.trim()) && 
                !serviceTag.toLowerCase().contains("vmware") && 
                !(skipStOverrideIfVm && isVirtualMachine)){
                LOGGER.log(Level.INFO, "Inside ServiceTag check for: " + serviceTag);
                ValidServiceTag = true;
                stCriteria = new Criteria(Column.getColumn("SystemInfo", "SERVICETAG"), serviceTag, 0, false);
                c = c.or(stCriteria);
                dObj = DataAccessUtil.getInstance().get("SystemInfo", c);
                if(dObj != null && !dObj.isEmpty()){
                    // The combined query returns rows matched by name, old name or tag. These
                    // lookups pick out the row holding the tag.
                    existingWSID = (Long) dObj.getValue("SystemInfo", "WORKSTATIONID", stCriteria);
                    wsToUpdate = (String) dObj.getValue("SystemInfo", "WORKSTATIONNAME", stCriteria);

                    if(existingWSID != null){
                        isServiceTagCheck = true;
                        LOGGER.log(Level.INFO, "wsId of serviceTag - " + serviceTag +" is " +existingWSID );
                        wsIdForName = (Long) dObj.getValue("SystemInfo", "WORKSTATIONID", wsCriteria);
                        // The tag belongs to one record while another record holds this name,
                        // which the log explains as swapped names. The name holder is renamed and
                        // the tagged record is the one updated.
                        if(wsIdForName != null && !wsIdForName.equals(existingWSID)){
                            LOGGER.log(Level.INFO, "wsId of Workstation - " + workstation +" is " +wsIdForName );
                            String newName = AssetUtil.getInstance().renameAsset(wsIdForName, workstation);
                            if(newName != null){
                                LOGGER.log(Level.INFO, workstation +" has been renamed as " + newName + ". Reason:This could have happened if the names of the machines "+ workstation +" and "+wsToUpdate+" were swapped in the network. This was identified while scanning the machine with name as "+workstation+" in the network which had the same service tag - "+ serviceTag);
                                AssetUtil.getInstance().addErrorLog(AssetUtil.getInstance().getErrorRow(workstation +" has been renamed as " + newName + ". Reason:This could have happened if the names of the machines "+ workstation +" and "+wsToUpdate+" were swapped in the network. This was identified while scanning the machine with name as "+workstation+" in the network which had the same service tag - "+ serviceTag + ".", "Inventory", ""));
                            }
                        }

                    } else {
                        LOGGER.log(Level.INFO, "serviceTag was not found in DB 2");
                        // No record has this tag. A record with this name but a different real tag
                        // is treated as another machine: it is renamed and existingWSID stays
                        // unset. A record with this name and no usable tag (null, "" or "-") is
                        // adopted as this machine.
                        wsIdForName = (Long) dObj.getValue("SystemInfo", "WORKSTATIONID", wsCriteria);
                        if(wsIdForName != null){
                            LOGGER.log(Level.INFO, "wsId of Workstation - " + workstation +" is " +wsIdForName );
                            existingServiceTag = (String) dObj.getValue("SystemInfo", "SERVICETAG", wsCriteria);
                            if(existingServiceTag != null && !"".equals(existingServiceTag) && !"-".equals(existingServiceTag)){
                                LOGGER.log(Level.INFO, "same name exists on different physical machine(service tag)");
                                String newName = AssetUtil.getInstance().renameAsset(wsIdForName, workstation);
                                if(newName != null){
                                    LOGGER.log(Level.INFO, workstation +" has been renamed as " + newName + ". Reason: This could have happened when a old machine with name as "+ workstation +" has been removed and a new machine with the same name has been added. This could be identified as the name is identical where as the service tags ("+serviceTag+","+existingServiceTag+") are different");
                                    AssetUtil.getInstance().addErrorLog(AssetUtil.getInstance().getErrorRow(workstation +" has been renamed as " + newName + ". Reason: This could have happened when a old machine with name as "+ workstation +" has been removed and a new machine with the same name has been added. This could be identified as the name is identical where as the service tags ("+serviceTag+","+existingServiceTag+") are different.", "Inventory", ""));
                                }
                            } else {
                                LOGGER.log(Level.INFO, "existingServiceTag is null / not valid in DB");
                                existingWSID = wsIdForName;
                            }
                        }
                    }
                } else {
                    LOGGER.log(Level.INFO, "serviceTag was not found in DB 1");

                }
            } 
            if(existingWSID == null) {
                LOGGER.log(Level.INFO, "Entered non Service Tag checks");
                dObj = DataAccessUtil.getInstance().get("SystemInfo", c);

                if(dObj != null && !dObj.isEmpty()){
                    // With a valid tag only the name criteria decide, so "_old" names are not
                    // picked up here. Without one, the old-name pattern also counts.
                    if(ValidServiceTag){
                        existingWSID = (Long) dObj.getValue("SystemInfo", "WORKSTATIONID", wsCriteria);
                    } else {
                        existingWSID = (Long) dObj.getValue("SystemInfo", "WORKSTATIONID", c);
                    }
                    LOGGER.log(Level.INFO, "serviceTag was not found in scan, wsIdForName " + existingWSID);
                }
            }
            if (existingWSID == null){
                // Last resort lookup of the asset by name.
                existingWSID = AssetUtil.getInstance().getResourceID(workstation);
            }
            
            // Delta scans carry only changes and cannot create an asset, so an unmatched machine
            // fails the scan.
            if(isDeltaScan != null && isDeltaScan && existingWSID == null){
                LOGGER.log(Level.INFO, "In delta, unable to find machine");
                throw new ServiceDeskException("In delta, unable to find machine");
            }
            // The portal comes from the matched asset's HELPDESKID, so updates land in the portal
            // that holds the asset. A new asset goes to the thread's helpdesk or, failing that,
            // the default one.
            if(isSchedulerCall) {
                if(existingWSID != null){
                    Criteria resourceCriteria = new Criteria(Column.getColumn("Resources","RESOURCEID"),existingWSID,0);
                    DataObject resourceObj = DataAccessUtil.getInstance().get("Resources",resourceCriteria);
                    portalId = (Long)resourceObj.getValue("Resources", "HELPDESKID", resourceCriteria);
                }
                else{
                    portalId = MDHThreadLocal.getHelpdesk();
                    if(portalId == null) {
                        portalId = MDHSettings.getInstance().getDefaultHelpdeskId();
                    }
                }
                MDHThreadLocal.loadHelpdeskDetails(portalId);
                MDHThreadLocal.setUserId(userId);
            }
            // For a new machine the token is obtained before the asset id exists.
            // fillResourceIdForScanTokens attaches the id at the end.
            Long scanTokenId = getOrGenerateToken(existingWSID, auditToken, scanType);
            if(existingWSID != null) {
                auditComments = bnd.getString("sdp.asset.scan.inventory.success.updated");
            }
            // A hardware table may supply its own audit comment and status, and these override the
            // text chosen above. Without them the success text and "COMPLETE" are used.
            auditComments = hardwareHt != null && hardwareHt.containsKey("auditComment") ?  hardwareHt.get("auditComment").toString() : auditComments;
            String statusForHistory = hardwareHt != null && hardwareHt.containsKey("status") ?  hardwareHt.get("status").toString() : "COMPLETE";
            JSONObject assetHistoryJson = getAssetHistoryJson(scanType, scanMode, isDeltaScan, statusForHistory, auditComments, -1, scanTokenId);
            boolean isLicenseExhausted = !AssetUtil.getInstance().isLicenseCountAvailable();
            // The license limit only blocks adding. Existing assets are still updated.
            if(existingWSID == null && isLicenseExhausted){
                LOGGER.log(Level.INFO, "Asset license maxed out");
                ServiceDeskException se = new ServiceDeskException();
                se.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_LICENSE_WSCOUNT_VIOLATION"));
                throw se;
            }
             //Workstation should not be excluded from Scan
            Boolean isExcludeFromScan = DiscoveryUtil.getInstance().isExcludeFromScan(workstation);
            // Exclusion applies to new and existing assets alike.
            if(isExcludeFromScan) {
              String deviceList = "Asset Excluded during standalone workstation audit: " + workstation;
              LOGGER.log(Level.INFO,deviceList);
              ServiceDeskException se = new ServiceDeskException();
                se.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_WS_EXCLUDED"));
                throw se;
            }
            Boolean isScanDisabled = false;
            // The scan-disabled state is kept per asset, so it is checked only when one was
            // matched.
            if(existingWSID != null){
                isScanDisabled = DiscoveryUtil.getInstance().isScanDisabled(existingWSID);
            }
            if (isScanDisabled) {
                ServiceDeskException se = new ServiceDeskException();
                se.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_STATE_SCAN_DISABLED"));
                throw se;
            }

            String model = null;
            String manufacturer = null;
            String osName = null;
            String chassis = null;

            // The stored type and its last modifying source are read before discovery so they can
            // be compared with the discovered type.
            if(existingWSID != null) {
                assetDO = DataAccessUtil.getInstance().get("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), existingWSID, 0));
                oldProductTypeId = (Long) assetDO.getFirstRow("Resources").get("ENTITY_ID");
                lastProdTypeModifiedSource = (Long) assetDO.getFirstRow("Resources").get("PRODUCT_TYPE_LAST_MODIFIED_SOURCE");
                oldProductType = (String) entDob.getDataObject("EntityDefinition", new Criteria(Column.getColumn("EntityDefinition", "ENTITY_ID"), oldProductTypeId, 0)).getFirstRow("EntityDefinition").get("API_NAME");
            }
            // Delta scans bring no ComputerSystemInfo or OperatingSystemInfo, so model,
            // manufacturer, OS name and chassis stay null for them.
            if (isDeltaScan == null || !isDeltaScan) {
                if(hardwareHt.containsKey("Computer")){
                    manufacturer = csi.getManufacturer();
                    model = csi.getModel();
                    chassis = csi.getChassisType();
                }
                if(hardwareHt.containsKey("OperatingSystem")){
                    osi = (OperatingSystemInfo) hardwareHt.get("OperatingSystem");
                    osName = osi.getName();
                }
            }
            // Hints for discoverProductType. Each key is set only when the scan supplied a value.
            Properties discoveryProp = new Properties();
            discoveryProp.put("ISHYPERVVMSALLOWED", GlobalConfigUtil.getInstance().getGlobalConfigValue("ISHYPERVVMSALLOWED", "SCAN", "false"));
            if ( osName != null ) {
                discoveryProp.put("OSNAME", osName);
            }
            if ( serviceTag != null ){
                discoveryProp.put("SERVICETAG", serviceTag);
            }
            if ( chassis != null ) {
                discoveryProp.put("CHASSISTYPEID", chassis);
            }
            if ( isVM != null ) {
                discoveryProp.put("ISVM", isVM.toString());
            }
            if ( isVMHost != null ) {
                discoveryProp.put("ISVMHOST", isVMHost);
            }
            if ("HyperV".equalsIgnoreCase(vmHostType)) {
                discoveryProp.put("ISHYPERV", "true");
            } else if ("vmware".equalsIgnoreCase(vmHostType)) {
                discoveryProp.put("ISESXI", "true");
            }

            discoveredPT = discoverProductType(discoveryProp, csi, osi);

            // Without a scanned model, an existing asset keeps its stored product type instead of
            // the discovered one. This always applies to delta scans of existing assets.
            if(model == null && existingWSID != null){
                discoveredPT = AssetDOUtil.getInstance().getEntityID(existingWSID);
            }
            JSONObject hvJson = new JSONObject();
            if(isVMHost != null && isVMHost){
                if(vmHostType != null){
                    hvJson.put("name", (vmHostType));
                } else {
                    hvJson.put("name", "Others");
                }
            }
            HashMap<String, Boolean> transientMap = new HashMap<String, Boolean>();
            transientMap.put("FROM_SCAN", Boolean.TRUE);
            // Type reconciliation against a scanned model runs only when the stored type was not
            // last set by the SCAN source. Otherwise, and for new assets or a missing model, the
            // else branch applies, and there the type is changed whenever it differs.
            if(existingWSID != null && !scanSourceId.equals(lastProdTypeModifiedSource) && model != null){
                Boolean modifyType = false;

                // An incompatible new type fails the scan unless MODIFY_TYPE_IF_INCOMPATIBLE is
                // "true". An equal or compatible type keeps the stored one.
                if(!oldProductTypeId.equals(discoveredPT) && !ProductTypeEntityUtil.getInstance().isCompatibleForInstance(oldProductTypeId, discoveredPT)){
                    LOGGER.log(Level.INFO,"Old PT and New PT incompatible");
                    if ( !"true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("MODIFY_TYPE_IF_INCOMPATIBLE", "SCAN")) ){
                        ServiceDeskException se = new ServiceDeskException();
                        se.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_PRODUCTTYPE_PRODUCT_MISMATCH"));
                        throw se;
                    }
                    ServiceDeskUtil.getInstance().populateSystemLog("Scan", "Scan", "MODIFY_TYPE_IF_INCOMPATIBLE is true so PT is modified from " + oldProductTypeId + " to " + discoveredPT, "INFO", 2, 4);
                    modifyType = true;
                }else{
                    discoveredPT = oldProductTypeId;
                }
                // First look up the product by model alone. Only when none is returned, call again
                // with the resolved type.
                JSONObject productJsonRes = AssetUtil.getInstance().getOrAddProduct(true, model, null, null);
                if(productJsonRes == null)
                {
                   productJsonRes = AssetUtil.getInstance().getOrAddProduct(false, model, null, discoveredPT);
                }
                if(productJsonRes != null){
                    product = productJsonRes.optLong("id");
                    Long productProdId = productJsonRes.getJSONObject("all_product_type").getLong("id");
                    // The product's own type must equal or be compatible with the asset's type,
                    // otherwise the scan fails.
                    if(!productProdId.equals(discoveredPT) && !ProductTypeEntityUtil.getInstance().isCompatibleForInstance(productProdId, discoveredPT)){
                        LOGGER.log(Level.INFO,"Product - PT incompatible {0} {1}",new Object[]{productProdId, discoveredPT});
                        ServiceDeskException se = new ServiceDeskException();
                        se.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_PRODUCTTYPE_PRODUCT_MISMATCH"));
                        throw se;
                    }
                }
                if(modifyType){
                    ScanDataAPIUtil.getInstance().invokeModifyType(entDob,  product,  discoveredPT,  oldProductTypeId,  existingWSID, hvJson, transientMap, assetHistoryJson);
                }
            } else {
                // A new asset without a usable model (null, blank or "-") gets the model "Unknown
                // Workstation". An existing one reuses its stored component name. That name is
                // also copied into csi, so the computer info built later carries it.
                if(existingWSID == null && (model == null || model.trim().equals("") || model.trim().equals("-"))){
                    model = "Unknown Workstation";
                } else if(model == null || model.trim().equals("") || model.trim().equals("-")){
                    Table resTable = new Table("Resources");
                    SelectQuery query = new SelectQueryImpl(resTable);
                    Join compJoin = new Join("Resources", "ComponentDefinition",new String []{"COMPONENTID"} ,new String []{"COMPONENTID"},1);
                    query.addJoin(compJoin);
                    Criteria cri = new Criteria(new Column("Resources", "RESOURCEID"), existingWSID, 0);
                    query.setCriteria(cri);
                    query.addSelectColumn(new Column("Resources", "*"));
                    query.addSelectColumn(new Column("ComponentDefinition", "*"));
                    DataObject productDobj = DataAccessUtil.getInstance().get(query);
                    if(productDobj!=null && !productDobj.isEmpty()){
                        if(productDobj.containsTable("ComponentDefinition")){
                            Row compRow = productDobj.getRow("ComponentDefinition");
                            if(compRow!=null){
                                Object compNameObj = compRow.get("COMPONENTNAME");
                                if(compNameObj!=null){
                                    String compNameFromDb = (String) compNameObj.toString();
                                    if(compNameFromDb!=null && !compNameFromDb.trim().isEmpty() && !compNameFromDb.trim().equals("-")){
                                        model = compNameFromDb;
                                        if(csi!=null){
                                            csi.setModel(model);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                if(model != null){
                    JSONObject productJsonRes = AssetUtil.getInstance().getOrAddProduct(true, model, null, null);
                    if(productJsonRes != null){
                        product = productJsonRes.getLong("id");
                        Long productProdId = productJsonRes.getJSONObject("all_product_type").getLong("id");
                        if(!productProdId.equals(discoveredPT) && !ProductTypeEntityUtil.getInstance().isCompatibleForInstance(productProdId, discoveredPT)){
                            LOGGER.log(Level.INFO,"Product - PT incompatible {0} {1}",new Object[]{productProdId, discoveredPT});
                            ServiceDeskException se = new ServiceDeskException();
                            se.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_PRODUCTTYPE_PRODUCT_MISMATCH"));
                            throw se;
                        }
                    }else{
                        // Reached only when lookup by model finds nothing. The product is then
                        // added with the manufacturer and type, and its type is not checked
                        // against the asset's.
                        productJsonRes = AssetUtil.getInstance().getOrAddProduct(false, model, manufacturer, discoveredPT);
                        if(productJsonRes!=null){
                            product = productJsonRes.getLong("id");
                        }
                    }
                    if(existingWSID != null && !oldProductTypeId.equals(discoveredPT)){
                        ScanDataAPIUtil.getInstance().invokeModifyType(entDob,  product,  discoveredPT,  oldProductTypeId,  existingWSID, hvJson, transientMap, assetHistoryJson);
                    }
                }
            }
            // The API_NAME of the final type names the entity for the add or update call.
            // API_PLURAL_NAME, read later, forms the software and service pack URLs.
            apiURL = (String)entDob.getValue("EntityDefinition", "API_NAME", new Criteria(Column.getColumn("EntityDefinition", "ENTITY_ID"), discoveredPT, 0));
            Entity assetEntity = Entity.getByName(apiURL);
            ArrayList virtualMachines = new ArrayList();
            if(isVMHost != null && isVMHost){
                Boolean hasVms = null;
                if(isDeltaScan != null && isDeltaScan){
                    hasVms = delHwHt.containsKey("VirtualMachines");
                } else {
                    hasVms = hardwareHt.containsKey("VirtualMachines");
                }
                if ( hasVms ) {

                    if(isDeltaScan != null && isDeltaScan){
                        virtualMachines = (ArrayList) delHwHt.get("VirtualMachines");
                    } else {
                        virtualMachines = (ArrayList) hardwareHt.get("VirtualMachines");
                    }
                    if(virtualMachines != null && virtualMachines.size() != 0){
                        JSONArray existingVms = null;
                        if(existingWSID != null) {
                            // The host's existing VMs are fetched so that a VM already listed
                            // under the same VMName keeps its mapping id.
                            JSONObject vmJson = SDPAPIUtil.invokeListAPICall("asset_sub_virtual_machine", null, assetEntity.getPath()+"/"+existingWSID+"/"+"virtual_machines", MDHThreadLocal.getUserId(), true, false).er.getResultJSON(EntityOperation.GET);
                            JSONArray responseStatusArray = vmJson.getJSONArray("response_status");
                            JSONObject responseStatus = responseStatusArray.getJSONObject(0);
                            if("success".equals(responseStatus.getString("status"))){
                                existingVms = (JSONArray) vmJson.<JSONArray>getJSONArray("virtual_machines");
                            }
                        }
                        // Example: host "esx1.corp" gives "esx1". A VM named "esx1" that
                        // isInvalidName flags is skipped.
                        String simpleNameHost = workstation.split("\\.")[0];
                        HashSet<String> vmHostNames = new HashSet<String>();
                        HashSet<String> vmIpList =  new HashSet<String>();
                        StringBuilder errorMessage = new StringBuilder();
                        // Each VM is handled in its own try. A thrown ServiceDeskException is how
                        // a VM is skipped, and any failure is logged without stopping the host
                        // scan.
                        for (int i = 0; i < virtualMachines.size(); i++) {
                            try{
                                Properties vmProp = (Properties) virtualMachines.get(i);

                                if(existingWSID != null){
                                    vmProp.put("vmHost", existingWSID.toString());
                                }

                                String name = (String)vmProp.get("Name");
                                String vmName = (String)vmProp.get("VMName");
                                String vmIPaddress= (String)vmProp.get("VMIPAddress");
                                // For names that isInvalidName flags, the first VM with that name
                                // in this scan is kept and any later one is skipped.
                                if(name!=null && !"".equals(name=name.trim())){
                                    if(DiscoveryUtil.getInstance().isInvalidName(name))
                                    {
                                        if(name.equalsIgnoreCase(simpleNameHost))
                                        {
                                          {
                                            errorMessage.append("Skipping addition/update of the Virtual Machine as it have same simple name as that of its VMHost: ");
                                            errorMessage.append(vmName);
                                            throw new ServiceDeskException(String.valueOf(errorMessage));
                                          }
                                        }
                                        if(vmHostNames.size()>0 && vmHostNames.contains(name)){
                                            errorMessage.append("Skipping addition/update of the Virtual Machine ");
                                            errorMessage.append(vmName);
                                            errorMessage.append(" since it has the same VMHostname as that of ");
                                            errorMessage.append(name);
                                            errorMessage.append("Please add the VMHostName ");
                                            errorMessage.append(name);
                                            errorMessage.append(" to invalid vmhostnames list.\n");
                                            throw new ServiceDeskException(String.valueOf(errorMessage));
                                        }
                                        vmHostNames.add(name);
                                    }
                                }
                                // VMs that isVirtualMachineValid rejects are skipped, and the
                                // message asks for the VMIPAddress.
                                if(DiscoveryUtil.getInstance().isVirtualMachineValid(vmProp)==false){
                                    errorMessage.append("Skipping addition/update of the Virtual Machine having Name: ");
                                    errorMessage.append(name);
                                    errorMessage.append(" VMName ");
                                    errorMessage.append(vmName);
                                    errorMessage.append("Please add the VMIPAddress ");
                                    errorMessage.append(vmIPaddress);
                                    throw new ServiceDeskException(String.valueOf(errorMessage));
                                }
                                    HashMap vmMetaProp = new HashMap();
                                    if(siteId != null){
                                        vmMetaProp.put("siteId", siteId);
                                    }
                                    if ( scanType != null ) {
                                      vmMetaProp.put("scanType", scanType);
                                    }
                                    if ( scanMode != null ) {
                                      vmMetaProp.put("scanMode", scanMode);
                                    }
                                    Long vmId = handleVMData(vmMetaProp, vmProp);
                                    if ( vmId != null ) {
                                      // Reuse the id of a VM already mapped to this host under the same name
                                      boolean vmFound = false;
                                      if(existingVms != null){
                                        // The first entry whose vm_name equals VMName decides: its
                                        // virtual_machine id if present, else the id from
                                        // handleVMData. With no match, the handleVMData id is
                                        // used.
                                        for(int existingVm =0;existingVm<existingVms.length();existingVm++){
                                          JSONObject existingVmObj = existingVms.getJSONObject(existingVm);
                                          String existingVmName = existingVmObj.optString("vm_name");

                                          if(existingVmName.equals(vmProp.get("VMName"))){
                                             vmFound = true;
                                          }

                                          if(vmFound){
                                            if(existingVmObj.optJSONObject("virtual_machine")!= null){
                                              Long existingVmId = Long.parseLong((String)existingVmObj.optJSONObject("virtual_machine").opt("id"));
                                              vmProp.put("VirtualMachine",existingVmId);
                                              break;
                                            }else{
                                              vmProp.put("VirtualMachine",vmId);
                                              break;
                                            }
                                          }
                                        }

                                      }
                                      if(!vmFound){
                                        vmProp.put("VirtualMachine",vmId);
                                      }

                                      
                                      // If the VM was mapped to another host, remove it from that host's list
                                      SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("VMInfo"));
                                      selectQuery.addSelectColumn(Column.getColumn("VMInfo", "*"));
                                      Criteria criteria = new Criteria(Column.getColumn("VMInfo", "WORKSTATIONID"), vmId, 0);
                                      selectQuery.setCriteria(criteria);
                                      DataObject vmDo = DataAccessUtil.getInstance().get(selectQuery);
                                      Long hostId = null;
                                      if ( vmDo != null && vmDo.containsTable("VMInfo") ) {
                                          Row vmRow = vmDo.getFirstRow("VMInfo");
                                          hostId = (Long) vmRow.get("HOSTID");
                                          
                                          if(!Objects.equals(existingWSID, hostId)){
                                            JSONObject vmJson = SDPAPIUtil.invokeListAPICall("asset_sub_virtual_machine", null, assetEntity.getPath()+"/"+hostId+"/"+"virtual_machines", MDHThreadLocal.getUserId(), true, false).er.getResultJSON(EntityOperation.GET);
                                                  JSONArray responseStatusArray = vmJson.getJSONArray("response_status");
                                                  JSONObject responseStatus = responseStatusArray.getJSONObject(0);
                                                  if("success".equals(responseStatus.getString("status"))){
                                                       JSONArray vms = vmJson.<JSONArray>getJSONArray("virtual_machines");
                                                       for(int j=0;j<vms.length();j++){
                                                         JSONObject vm = vms.getJSONObject(j);
                                                         if(vm.has("virtual_machine")){
                                                          JSONObject vmObj = vm.getJSONObject("virtual_machine");
                                                          if(vmId.equals(vmObj.getLong("id"))){
                                                             // The loop stops right after the removal, so the
                                                             // shifted indexes are never read.
                                                             vms.remove(j); 
                                                             break;
                                                          }
                                                         }
                                                       }
                                                  }
                                                  JSONArray vmJsonInside = vmJson.<JSONArray>getJSONArray("virtual_machines");
                                                  JSONObject inputData = new JSONObject();
                                                  inputData.put("virtual_machines",vmJsonInside);
                                                  HashMap<String,Boolean> transientObj = new HashMap<String,Boolean>();
                                                  transientObj.put("FROM_SCAN",Boolean.TRUE);
                                                   transientObj.put("SKIP_SYNC_RULE_EXECUTION", Boolean.TRUE);

                                                  
                                                  // Sync rules are skipped here too. The events are
                                                  // kept for triggerSyncRuleForScan after commit.
                                                  APIRequest updateReq = SDPAPIUtil.invokeUpdateAPI(assetEntity.getName(), hostId, assetEntity.getPath(), inputData, MDHThreadLocal.getUserId(), true, true, true, false,transientObj,false,false);
                                                  if(updateReq.er.getFinalStatus() == MessageType.SUCCESS){
                                                      LOGGER.log(Level.INFO,"VM override in VM Host - so removing the mapping of VM Info"+hostId);
                                                      currentScanEvents.addAll(ScanDataAPIUtil.getInstance().createEntityEventsFromQEvents(updateReq));
                                                  } else if (updateReq.er.getFinalStatus() == MessageType.FAILED) {
                                                    LOGGER.log(Level.INFO,"Operation : failed!");
                                                      ScanUtil.getInstance().printScannedInputData(inputData);
                                                      List<EntityMessages> errMsgs = updateReq.er.getMessages();
                                                      EntityMessages entityMsg = errMsgs.get(0);
                                                      List<Message> messages = entityMsg.getMessages();
                                                      // An API failure here ends only this VM, since the
                                                      // per-VM handler catches it. Code 4004 is used when
                                                      // the API returns no message.
                                                      if (messages.size() > 0) {
                                                          LOGGER.log(Level.SEVERE, "Error message in API : "+String.valueOf(entityMsg.getMessages().get(0).getMessageJSON()));
                                                          int errorCode = entityMsg.getMessages().get(0).getErrorCode();
                                                          throw new SDPAPIException(errorCode, entityMsg.getMessages().get(0).getMessageJSON());
                                                      }
                                                      throw new SDPAPIException(4004);
                                                  }
                                           }
                                       
                                      }
                                    }
                            }catch(Exception e) {
                            LOGGER.log(Level.SEVERE, "Error while adding a VM {0}", new Object[]{ e });
                            }
                        }
                        // The processed list, now carrying vmHost and VirtualMachine ids, is put
                        // back into the hardware table so the JSON builders below use it. For
                        // delta scans it replaces ADDED only when that key exists, and the host
                        // keys are dropped from delHwHt before the delta JSON is built.
                        if(isDeltaScan != null && isDeltaScan){
                            Hashtable<String, ArrayList> innerTable = (Hashtable<String, ArrayList>) delHwHt.get("VirtualMachine");
                                if(innerTable.containsKey("ADDED")){
                                    innerTable.put("ADDED", virtualMachines);
                                }
                                delHwHt.remove("VMHost");
                                delHwHt.remove("VMHostType");
                                delHwHt.remove("VirtualMachines");
                        } else {
                            hardwareHt.put("VirtualMachines", virtualMachines);
                        }
                    }
                }
            }

            JSONObject input_data = new JSONObject();
            if(isDeltaScan != null && isDeltaScan){
                // Delta input is built against the current asset JSON. That JSON is also the
                // source of installed_vms for delta scans below.
                oldJson = getAssetJson(existingWSID, oldProductType);
                input_data = generateHardwareInputJsonDeltaScan(input_data, assetEntity, delHwHt, oldJson);
            }else{
                // VM scans skip the computer info block; only the hardware table is mapped.
                if(isVM == null || (isVM != null && !isVM)){
                    getComputerInfo(csi, input_data, assetEntity, props);
                }
                input_data = generateHardwareInputJsonFullScan(input_data, assetEntity, hardwareHt);
            }

            if (isVMHost != null && isVMHost ) {
                // accumulate adds to any value already under the key, turning it into an array.
                input_data.accumulate("vm_platform", hvJson);
            } else if ( isDeltaScan == null || !isDeltaScan ) {
                // A full scan of a machine that is not a VM host clears vm_platform, installed_vms
                // and virtual_machines, but only when the asset currently has VMs.
                if(virtualMachines.isEmpty()){
                    JSONArray hasExistingVms = new JSONArray();
                    if(existingWSID != null) {
                        JSONObject vmJson = SDPAPIUtil.invokeListAPICall("asset_sub_virtual_machine", null, assetEntity.getPath()+"/"+existingWSID+"/"+"virtual_machines", MDHThreadLocal.getUserId(), true, false).er.getResultJSON(EntityOperation.GET);
                        JSONArray responseStatusArray = vmJson.getJSONArray("response_status");
                        JSONObject responseStatus = responseStatusArray.getJSONObject(0);
                        if("success".equals(responseStatus.getString("status"))){
                            hasExistingVms = (JSONArray) vmJson.<JSONArray>getJSONArray("virtual_machines");
                        }
                    }
                    if(hasExistingVms != null && !hasExistingVms.isEmpty()){
                        input_data.accumulate("vm_platform", JSONObject.NULL);
                        input_data.accumulate("installed_vms", JSONObject.NULL);
                        input_data.accumulate("virtual_machines", JSONObject.NULL);
                    }
                }
            }
            // Full scans count the entries of the VM list. Delta scans that touched VMs count the
            // VMs on the stored asset.
            if(hardwareHt != null && hardwareHt.get("VirtualMachines") != null){
                Long installedVMsCount =  Long.valueOf(((ArrayList) hardwareHt.get("VirtualMachines")).size());
                input_data.accumulate("installed_vms", installedVMsCount);
            } else if ( delHwHt != null && delHwHt.containsKey("VirtualMachine") && oldJson.has("virtual_machines")){
                 Long installedVMsCount = Long.valueOf((( (JSONArray)oldJson.get("virtual_machines")).length()));
                 input_data.accumulate("installed_vms", installedVMsCount);
            }

            if ( product != null ) {
                setValueForField(assetEntity, assetEntity.getFieldByName("product"),product, input_data );
            }

            // History fields are copied last and overwrite any same-named keys from the hardware
            // data.
            for(String key:assetHistoryJson.keySet()){
                input_data.put(key, assetHistoryJson.get(key));
            }
            LOGGER.log(Level.INFO, "handleScanData :: workstation={0}, existingWSID={1}, scan siteId={2}", new Object[]{workstation, existingWSID, siteId});
            if (siteId == null) {
                LOGGER.log(Level.INFO, "handleScanData :: siteId is null");
            } else {
                // The scan's site and the RETAIN_USER_SITE state are set only when
                // shouldApplyScanSite allows it. The log ties a skip to an assigned owner.
                if (shouldApplyScanSite(existingWSID)) {
                    JSONObject siteJson = new JSONObject();
                    siteJson.put("id", siteId);
                    input_data.accumulate("site", siteJson);
                    input_data.put("retain_user_site", getRetainUserSiteState());
                    LOGGER.log(Level.INFO, "handleScanData :: APPLIED scan Site={0} for resourceId={1} (RETAIN_USER_SITE={2}).", new Object[]{siteId, existingWSID, getRetainUserSiteState()});
                } else {
                    LOGGER.log(Level.INFO, "handleScanData :: SKIPPED scan Site={0} for resourceId={1} because owner is assigned.", new Object[]{siteId, existingWSID});
                }
            }
            String workstationFinal = null;
            APIRequest addReq = null;
            EntityOperation operation = null;
            HashMap transientObj = new HashMap();
            transientObj.put("FROM_SCAN",Boolean.TRUE);
            transientObj.put("SKIP_SYNC_RULE_EXECUTION", Boolean.TRUE);
            if ( existingWSID != null ) { // asset already there.
                isOldAsset = true;
                //Update the asset
                LOGGER.log(Level.INFO, "Going to Update Asset :  {0}", workstation);
                operation = EntityOperation.UPDATE;
                ScanDataAPIUtil.getInstance().fillRefEntityIDs(existingWSID,input_data, apiURL);
                addReq  = SDPAPIUtil.invokeUpdateAPI(apiURL, existingWSID, assetEntity.getPath(), input_data, MDHThreadLocal.getUserId(), true, true, true,false, transientObj, false, false);
            } else {
                isOldAsset = false;
                //Add the asset.
                LOGGER.log(Level.INFO, "Going to Add Asset : {0}", workstation);
                operation = EntityOperation.ADD;
                addReq = SDPAPIUtil.invokeAddAPI(apiURL, assetEntity.getPath(), input_data, MDHThreadLocal.getUserId(), true, true, true, false, transientObj, false, false);
            }
            JSONObject responseObj = addReq.er.getResultJSON(operation);
            // On success existingWSID becomes the id returned by the API. For a new asset, every
            // later step (domain, software, service packs, tokens) uses this new id.
            if(addReq.er.getFinalStatus() == MessageType.SUCCESS){
                responseObj = responseObj.getJSONObject(assetEntity.getName());
                existingWSID = responseObj.getLong("id");
                workstationFinal = responseObj.getString("name");
                 currentScanEvents.addAll(ScanDataAPIUtil.getInstance().createEntityEventsFromQEvents(addReq));
                LOGGER.log(Level.INFO, "Operation : {0} on {1} : {2} - {3} completed successfully!", new Object[]{operation.name(), assetEntity.getName(), existingWSID, workstationFinal});
            } else if (addReq.er.getFinalStatus() == MessageType.FAILED) {
                //Message is provided in logger level INFO.
                LOGGER.log(Level.INFO, "Operation : {0} on {1} : {2} has failed!", new Object[]{operation.name(), assetEntity.getName(), workstation});
                ScanUtil.getInstance().printScannedInputData(input_data);
                List<EntityMessages> errMsgs = addReq.er.getMessages();
                    EntityMessages entityMsg = errMsgs.get(0);
                    List<Message> messages = entityMsg.getMessages();
                    // The first API message supplies the error code. With no message, 4004 is
                    // thrown.
                    if (messages.size() > 0) {
                        LOGGER.log(Level.SEVERE, "Error message in API : "+String.valueOf(entityMsg.getMessages().get(0).getMessageJSON()));
                        int errorCode = entityMsg.getMessages().get(0).getErrorCode();
                        throw new SDPAPIException(errorCode, entityMsg.getMessages().get(0).getMessageJSON());
                    }
                throw new SDPAPIException(4004);
            }
            if(csi != null) {
                Long domainId = csi.getDomainId();
                // A domain mapping is inserted only if the workstation has none; an existing
                // mapping is never changed here.
                if(domainId != null){
                    c = new Criteria(Column.getColumn("SystemInfoDomain", "WORKSTATIONID"), existingWSID, 0, false);
                    Long availableWsId = (Long) DBUtilities.getInstance().getResultObject("SystemInfoDomain", c, "WORKSTATIONID");
                    if(domainId != null && availableWsId == null){
                        Row sidRow = new Row("SystemInfoDomain");
                        sidRow.set("DOMAINID", domainId);
                        sidRow.set("WORKSTATIONID", existingWSID);
                        DataObject diDO = ResourcesUtil.getInstance().constructDataObject();
                        diDO.addRow(sidRow);
                        ResourcesUtil.getInstance().add(diDO);
                    }
                }
            }

            //software & service_pack update
            String assetURL = (String)entDob.getDataObject("EntityDefinition", new Criteria(Column.getColumn("EntityDefinition", "ENTITY_ID"), discoveredPT, 0)).getFirstRow("EntityDefinition").get("API_PLURAL_NAME");
            String url = assetURL+"/"+existingWSID+"/"+"softwares";
            HashMap<String, Long> alreadyInstalled = new HashMap<String, Long>();
            HashMap<Long, String> alreadyInstalled2 = new HashMap<Long, String>();
            HashMap<String, Long> alreadyInstalledSoftwareIds = new HashMap<String, Long>();
            ArrayList<Long> manuallyInstalledSoftwareIds = new ArrayList<Long>();
            DataObject alreadyInstalledDO = null;
            String oldOsName = null;
            // Existing software is indexed three ways: name to installation id, installation id to
            // name (the set still to be accounted for), and name to software id. Rows with ADDEDBY
            // set count as manually added and are never removed as uninstalled.
            if(isOldAsset){
                SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareInfo"));
                sql.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"));
                sql.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREID"));
                sql.addSelectColumn(Column.getColumn("SoftwareInfo", "FILESIZE"));
                sql.addSelectColumn(Column.getColumn("SoftwareInfo", "FILEVERSION"));
                sql.addSelectColumn(Column.getColumn("SoftwareInfo", "LOCATION"));
                sql.addSelectColumn(Column.getColumn("SoftwareInfo", "FILECREATEDTIME"));
                sql.addSelectColumn(Column.getColumn("SoftwareInfo", "ADDEDBY"));
                sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
                sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME"));
                sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARECATEGORYID"));
                sql.addSelectColumn(Column.getColumn("SoftwareCategory", "SOFTWARECATEGORYID"));
                sql.addSelectColumn(Column.getColumn("SoftwareCategory", "SOFTWARECATEGORY"));
                sql.addSelectColumn(Column.getColumn("SWInstallationKeyInfo", "SOFTWAREINFOID"));
                sql.addSelectColumn(Column.getColumn("SWInstallationKeyInfo", "PRODUCTKEY"));
                sql.addSelectColumn(Column.getColumn("SWInstallationKeyInfo", "PRODUCTID"));
                sql.addSelectColumn(Column.getColumn("SWUsageInfo", "SOFTWAREINFOID"));
                sql.addSelectColumn(Column.getColumn("SWUsageInfo", "SOFTWAREUSAGETYPEID"));
                sql.addSelectColumn(Column.getColumn("SWUsageTypes", "TYPEID"));
                sql.addSelectColumn(Column.getColumn("SWUsageTypes", "TYPENAME"));

                Join softJoin = new Join("SoftwareInfo", "SoftwareList", new String[]{"SOFTWAREID"}, new String[]{"SOFTWAREID"}, 2);
                sql.addJoin(softJoin);

                Join softCategoryJoin = new Join("SoftwareList", "SoftwareCategory", new String[]{"SOFTWARECATEGORYID"}, new String[]{"SOFTWARECATEGORYID"}, 1);
                sql.addJoin(softCategoryJoin);

                Join swInstallationKeyInfoJoin = new Join("SoftwareInfo", "SWInstallationKeyInfo", new String[]{"SOFTWAREINFOID"}, new String[]{"SOFTWAREINFOID"}, 1);
                sql.addJoin(swInstallationKeyInfoJoin);

                Join swUsageInfoJoin = new Join("SoftwareInfo", "SWUsageInfo", new String[]{"SOFTWAREINFOID"}, new String[]{"SOFTWAREINFOID"}, 1);
                sql.addJoin(swUsageInfoJoin);

                Join swUsageTypeJoin = new Join("SWUsageInfo", "SWUsageTypes", new String[]{"SOFTWAREUSAGETYPEID"}, new String[]{"TYPEID"}, 1);
                sql.addJoin(swUsageTypeJoin);

                Criteria criteria = new Criteria(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), existingWSID, 0);
                sql.setCriteria(criteria);
                alreadyInstalledDO = DataAccessUtil.getInstance().get(sql);

                // The recorded OS is the SoftwareList row in category "Operating System". Its name
                // is used when a delta scan reports an OS upgrade.
                Row oldOsRow = alreadyInstalledDO.getRow("SoftwareList", new Criteria(Column.getColumn("SoftwareCategory", "SOFTWARECATEGORY"), "Operating System", 0), softCategoryJoin);
                if(oldOsRow != null)
                {
                    oldOsName = (String) oldOsRow.get("SOFTWARENAME");
                }
                if ( alreadyInstalledDO != null && alreadyInstalledDO.containsTable("SoftwareInfo")) {
                    Iterator iter = alreadyInstalledDO.getRows("SoftwareInfo");
                    while (iter.hasNext()) {
                        Row r = null;
                            r = (Row)iter.next();
                            if (r != null) {

                            Long sId = (Long)r.get("SOFTWAREINFOID");
                                Row s = alreadyInstalledDO.getRow("SoftwareList", r);
                            Long slId = (Long) s.get("SOFTWAREID");
                                String sName = (String)s.get("SOFTWARENAME");
                                // If two rows share a name, alreadyInstalled keeps the later id
                                // while alreadyInstalled2 keeps both. The other id is then never
                                // matched, and a full scan treats it as uninstalled.
                                alreadyInstalled.put(sName, sId);
                            alreadyInstalled2.put(sId, sName);
                                alreadyInstalledSoftwareIds.put(sName, slId);
                                if(r.get("ADDEDBY") != null){
                                manuallyInstalledSoftwareIds.add(sId);
                            }
                        }
                    }
                }
            }
            NavigationInfo softwareNavInfo = new NavigationInfo(assetEntity, existingWSID, assetEntity.getFieldByName("softwares"), null);
            EntityBeanObject parentBean = softwareNavInfo.getParentBean();
            // The parent bean carries the history fields for the software changes. IS_FIRST_SCAN
            // marks the children of a newly added asset.
            parentBean.put("operation_status", assetHistoryJson.opt("operation_status"));
            parentBean.put("operation_identifier", assetHistoryJson.optString("operation_identifier"));
            parentBean.put("operation_data_source_info", assetHistoryJson.opt("operation_data_source_info"));
            parentBean.put("operation_status_code", assetHistoryJson.opt("operation_status_code"));
            parentBean.put("operation_triggered_by", assetHistoryJson.opt("operation_triggered_by"));
            parentBean.put("history_description", assetHistoryJson.optString("history_description"));
            parentBean.put("workstation", responseObj);
            if ( EntityOperation.ADD.equals(operation) ) {
                parentBean.put("IS_FIRST_SCAN", true);
            }
            // Delta software changes are applied per action. Hashtable key order is unspecified,
            // so ADDED, UPDATED and DELETED can run in any order. UPDATED and DELETED are skipped
            // when the asset has no recorded software.
            if(isDeltaScan != null && isDeltaScan){
                Iterator delIt = delSwHt.keySet().iterator();
                while(delIt.hasNext()){
                    JSONArray  soft_input_data=new JSONArray();
                    Object action = delIt.next();
                    ArrayList softDeltaLt = (ArrayList)delSwHt.get(action);
                    if(softDeltaLt != null && softDeltaLt.size() != 0){
                        soft_input_data = generateSoftwareInputJson(softDeltaLt, swMeteringHash);
                        if("ADDED".equals(action.toString())){
                            JSONArray toAdd = new JSONArray();
                            for(int j=0;j<soft_input_data.length();j++){
                                JSONObject softwareRow = soft_input_data.getJSONObject(j);
                                String softwareName = softwareRow.optJSONObject("software").optString("name");
                                // Names already recorded are not added again.
                                if(!alreadyInstalled.containsKey(softwareName)){
                                    toAdd.put(softwareRow);
                                }
                            }
                            currentScanEvents.addAll(bulkSoftwareAdd(toAdd,url, softwareNavInfo));
                        } else if("UPDATED".equals(action.toString()) && (!alreadyInstalled.isEmpty())){
                            JSONArray toUpdate = new JSONArray();
                            for(int j=0;j<soft_input_data.length();j++){
                                JSONObject softwareRow = soft_input_data.getJSONObject(j);
                                String softwareName = softwareRow.optJSONObject("software").optString("name");
                                if(alreadyInstalled.containsKey(softwareName)){
                                    // Removing the id from alreadyInstalled2 marks the row as
                                    // handled, so a second row with the same name in the same list
                                    // is not updated twice.
                                    if(alreadyInstalled2.containsKey(alreadyInstalled.get(softwareName))){
                                        softwareRow.optJSONObject("software").put("id",alreadyInstalledSoftwareIds.get(softwareName));
                                        softwareRow.put("id",alreadyInstalled.get(softwareName));
                                        toUpdate.put(softwareRow);
                                        alreadyInstalled2.remove(alreadyInstalled.get(softwareName));
                                    }
                                }
                                //if there is OS UPGRADE, then add new OS and delete the old OS in case of DELTA SCAN also
                                else if("Operating System".equalsIgnoreCase((softwareRow.optJSONObject("software").optJSONObject("category") == null ? "" : softwareRow.optJSONObject("software").optJSONObject("category").optString("name",""))))
                                {
                                    // An OS row in UPDATED with an unrecorded name is an OS
                                    // upgrade. The recorded OS is deleted and the new one is
                                    // added.
                                    ArrayList toDelete = new ArrayList();
                                    toDelete.add(alreadyInstalled.get(oldOsName));
                            Long[] uninstalledList = new Long[toDelete.size()];
                            uninstalledList = (Long[]) toDelete.toArray(uninstalledList);
                                    currentScanEvents.addAll(bulkSoftwareDelete(uninstalledList, url, softwareNavInfo));
                                    JSONArray toAdd = new JSONArray();
                                    toAdd.put(softwareRow);
                                    currentScanEvents.addAll(bulkSoftwareAdd(toAdd,url, softwareNavInfo));
                                }
                            }
                            currentScanEvents.addAll(bulkSoftwareUpdate(toUpdate,url, softwareNavInfo));
                        } else if("DELETED".equals(action.toString()) && (!alreadyInstalled.isEmpty())){
                            ArrayList toDelete = new ArrayList();
                            for(int j=0;j<soft_input_data.length();j++){
                                JSONObject softwareRow = soft_input_data.getJSONObject(j);
                                String softwareName = softwareRow.optJSONObject("software").optString("name");
                                if(alreadyInstalled.containsKey(softwareName)){
                                    toDelete.add(alreadyInstalled.get(softwareName));
                                }
                            }
                            Long[] uninstalledList = new Long[toDelete.size()];
                            uninstalledList = (Long[]) toDelete.toArray(uninstalledList);
                            currentScanEvents.addAll(bulkSoftwareDelete(uninstalledList, url, softwareNavInfo));
                        }
                    }
                }
            }
            else if ( isOldAsset && !alreadyInstalled.isEmpty() ){
                // Compare the scanned software with the software already recorded for the asset
                if(softwareLt != null && softwareLt.size() != 0){
                    // Example: the asset has A (id 11) and B (id 12), and the scan lists A and C.
                    // A is updated only if hasSoftwareDiff reports a change, C is added, and 12 is
                    // deleted unless it has ADDEDBY set.
                    JSONArray  soft_input_data = generateSoftwareInputJson(softwareLt, swMeteringHash);
                    JSONArray toAdd = new JSONArray();
                    JSONArray toUpdate = new JSONArray();
                    for(int j=0;j<soft_input_data.length();j++){
                        JSONObject softwareRow = soft_input_data.getJSONObject(j);
                        String softwareName = softwareRow.optJSONObject("software").optString("name");
                        if(alreadyInstalled.containsKey(softwareName)){
                            //Skips duplicate entries of the same software
                            if(alreadyInstalled2.containsKey(alreadyInstalled.get(softwareName))){
                                softwareRow.optJSONObject("software").put("id",alreadyInstalledSoftwareIds.get(softwareName));
                                softwareRow.put("id",alreadyInstalled.get(softwareName));
                                if(hasSoftwareDiff(softwareRow, alreadyInstalledDO)){
                                    toUpdate.put(softwareRow);
                                }
                                alreadyInstalled2.remove(alreadyInstalled.get(softwareName));
                            }
                        }
                        else {
                            toAdd.put(softwareRow);
                        }
                    }
                    if (!toAdd.isEmpty()){
              currentScanEvents.addAll(bulkSoftwareAdd(toAdd, url, softwareNavInfo));
                    }
                    if (!toUpdate.isEmpty()) {
                        currentScanEvents.addAll(bulkSoftwareUpdate(toUpdate, url, softwareNavInfo));
                    }
                }
                // Whatever is left in alreadyInstalled2 was not seen in this scan. With an empty
                // software list, that is every recorded entry. Manually added rows are kept.
                List<Long> uninstalledList = new ArrayList<Long>();
                for(Map.Entry<Long, String> set : alreadyInstalled2.entrySet()) {
                    //Excluding manually added software
                    Long softwareId = set.getKey();
                    if(!manuallyInstalledSoftwareIds.contains(softwareId)){
                        uninstalledList.add(softwareId);
                    }
                }
                if (!uninstalledList.isEmpty()) {
                    currentScanEvents.addAll(bulkSoftwareDelete(uninstalledList.toArray(new Long[0]), url, softwareNavInfo));
                }
            }
            else if(softwareLt != null && softwareLt.size() != 0){
                // New assets, and existing ones with no recorded software, get the whole list
                // added.
                JSONArray  soft_input_data= new JSONArray();
                soft_input_data = generateSoftwareInputJson(softwareLt, swMeteringHash);
                currentScanEvents.addAll(bulkSoftwareAdd(soft_input_data, url, softwareNavInfo));
            }

            String hotfixUrl = assetURL+"/"+existingWSID+"/"+"service_packs";
            ArrayList<String> existingServicePackNameList = new ArrayList<>();
            // A failed fetch is only logged. The name list then holds the pages read so far, and
            // the other incoming service packs count as new below.
            try{
               
            
                if ( isOldAsset && existingWSID != null ) {
                    JSONObject listInfo = new JSONObject();
                    JSONObject hotfixJson;
                    listInfo.put("get_total_count", true);
                    listInfo.put("row_count", 100);
                    // Service packs are read 100 at a time. Example: total_count 250 reads
                    // start_index 0, 100 and 200, and stops when has_more_rows is false. A missing
                    // list_info stops after the first page.
                    int start_index = 0, totalCount = 0;
                    while(start_index <= totalCount){
                        listInfo.put("start_index", start_index);
                        listInfo.put("fields_required", new JSONArray().put("service_pack.name"));
                        hotfixJson = SDPAPIUtil.invokeListAPICall("service_pack_installation", listInfo, assetEntity.getPath()+"/"+existingWSID+ "/service_packs", MDHThreadLocal.getUserId(), true, false).er.getResultJSON(EntityOperation.GET);
                        if(hotfixJson==null || hotfixJson.isEmpty() || !hotfixJson.has("response_status")){
                            LOGGER.log(Level.SEVERE, "Exception while hotfix json fetch");
                            throw new Exception("Exception while hotfix json fetch");
                        }
                        JSONArray responseStatusArray = hotfixJson.optJSONArray("response_status");
                        if(responseStatusArray == null || responseStatusArray.length()==0){
                            LOGGER.log(Level.SEVERE, "Empty response status in hotfix JSON");
                            throw new Exception("Exception while hotfix json fetch");
                        }
                        
                        String status = responseStatusArray.getJSONObject(0).optString("status","");
                        if(!"success".equals(status)){
                            LOGGER.log(Level.SEVERE, "Exception while hotfix json fetch");
                            throw new Exception("Exception while hotfix json fetch");
                        }
                        
                        
                        JSONArray servicePackJsonArr = hotfixJson.optJSONArray("service_packs");
                        if ( servicePackJsonArr != null ) {
                            for (int i = 0; i < servicePackJsonArr.length(); i++) {
                                JSONObject servicePackObject = servicePackJsonArr.getJSONObject(i);
                                    String name = servicePackObject.getJSONObject("service_pack").getString("name");
                                    existingServicePackNameList.add(name);
                            }
                        }
                        //LIST CALL PAGINATION DATA
                        JSONObject resultListJSON = hotfixJson.optJSONObject("list_info");
                        if(resultListJSON!=null){
                            totalCount = resultListJSON.optInt("total_count", 0);
                            boolean has_more_rows = resultListJSON.optBoolean("has_more_rows", false);
                            if(has_more_rows){
                                start_index += 100;
                            }else{
                                break;
                            }
                        }else{
                            break;
                        }
                    }
                }
                    
            }catch(Exception e){
                LOGGER.log(Level.SEVERE, "Exception while hotfix json: {0}", new Object[]{e});
            }
            
            // The same history fields are carried for the service pack changes.
            NavigationInfo servicepackNavInfo = new NavigationInfo(assetEntity, existingWSID, assetEntity.getFieldByName("service_packs"), null);
            EntityBeanObject servicePackParentBean = servicepackNavInfo.getParentBean();
            servicePackParentBean.put("operation_status", assetHistoryJson.opt("operation_status"));
            servicePackParentBean.put("operation_identifier", assetHistoryJson.optString("operation_identifier"));
            servicePackParentBean.put("operation_data_source_info", assetHistoryJson.opt("operation_data_source_info"));
            servicePackParentBean.put("operation_status_code", assetHistoryJson.opt("operation_status_code"));
            servicePackParentBean.put("operation_triggered_by", assetHistoryJson.opt("operation_triggered_by"));
            servicePackParentBean.put("history_description", assetHistoryJson.optString("history_description"));
            if ( EntityOperation.ADD.equals(operation) ) {
                servicePackParentBean.put("IS_FIRST_SCAN", true);
            }
            // Delta scans only add service packs; other actions in hotfixHtDel are ignored.
            if(isDeltaScan != null && isDeltaScan){
                Iterator hotDelIt = hotfixHtDel.keySet().iterator();
                while(hotDelIt.hasNext()){
                    Object action = hotDelIt.next();
                    ArrayList sservicePackDeltaLt = (ArrayList)hotfixHtDel.get(action);
                    if(sservicePackDeltaLt != null && sservicePackDeltaLt.size() != 0){
                        JSONArray servicepack_input_data = getProcessedHotfix(sservicePackDeltaLt);
                        if("ADDED".equals(action.toString())){
                            addHotFixData(servicepack_input_data, hotfixUrl, servicepackNavInfo);
                        }
                    }
                }
            }else{
                //A new asset.
                if(!isOldAsset ){
                    ArrayList HotFixList = (ArrayList) hardwareHt.get("HotFix");
                    JSONArray servicepack_input_data = getProcessedHotfix(HotFixList);
                    addHotFixData(servicepack_input_data, hotfixUrl, servicepackNavInfo);
                }
                //An Old asset data has come again while it has been existing.
                else{
                    // Incoming entries whose HotFixID matches an existing service pack name are
                    // dropped, one copy per match. The rest are stored under "HotFixID", separate
                    // from "HotFix", and added.
                    ArrayList incomingServicePackList = (ArrayList) hardwareHt.get("HotFix");
                    if(incomingServicePackList != null){
                        ArrayList tempIncomingServicePackList = new ArrayList(incomingServicePackList);
                        //Remove from the incoming list the service packs already present for the asset
                        for(int i=0;i<incomingServicePackList.size();i++){
                            String hotfixId = ((Properties) incomingServicePackList.get(i)).getProperty("HotFixID");
                            if(existingServicePackNameList.contains(hotfixId)){
                                for(int j=0;j<tempIncomingServicePackList.size();j++){
                                    if(((Properties) tempIncomingServicePackList.get(j)).getProperty("HotFixID").equals(hotfixId)){
                                        tempIncomingServicePackList.remove(j);
                                        break;
                                    }
                                }
                            }
                        }
                        if(!tempIncomingServicePackList.isEmpty()){
                            hardwareHt.put("HotFixID", tempIncomingServicePackList);
                        }else{
                            hardwareHt.remove("HotFixID");
                        }
                        ArrayList HotFixList = (ArrayList) hardwareHt.get("HotFixID");
                        JSONArray servicepack_input_data = getProcessedHotfix(HotFixList);
                        // Nothing is sent when every incoming service pack is already recorded.
                        if(servicepack_input_data.length()!=0){
                            addHotFixData(servicepack_input_data, hotfixUrl, servicepackNavInfo);
                        }
                    }
                }
            }

            if(otherAppId != null && existingWSID != null){
                // Deletes the Resources_OtherAppsMap rows for this other-app id and scan type that
                // the RESOURCEID condition (comparator 1, this asset's id) selects. It needs the
                // final asset id, so it runs after the add or update.
                Criteria deviceIdCrit = new Criteria(Column.getColumn("Resources_OtherAppsMap", "OTHERAPPID"), otherAppId, 0);
                deviceIdCrit = deviceIdCrit.and(new Criteria(Column.getColumn("Resources_OtherAppsMap", "SCANTYPE"), NodeDiscovery.getInstance().getDiscoveryTypeConstant(scanType), 0));
                deviceIdCrit = deviceIdCrit.and(new Criteria(Column.getColumn("Resources_OtherAppsMap", "RESOURCEID"), existingWSID, 1));
                ResourcesUtil.getInstance().delete(deviceIdCrit);

                LOGGER.log(Level.INFO,"removed unwanted ID");
            }

            if(isServiceTagCheck){
                try{
                    // Runs only after a service tag match under another name. Duplicate tags are
                    // updated only when the simple names differ, and equals is case-sensitive.
                    // Example: "pc1.corp" against stored "pc1" gives "pc1" on both sides and is
                    // skipped, while "pc1" against "pc2" is updated. Failures are only logged.
                    if(!workstation.equalsIgnoreCase(wsToUpdate)){
                        String currWsSimpleName = null;
                        StringTokenizer stCurrWsName = new StringTokenizer(wsToUpdate, ".");
                        if (stCurrWsName.hasMoreTokens()) {
                            currWsSimpleName = (String) stCurrWsName.nextElement();
                            currWsSimpleName = currWsSimpleName.trim();
                        }
                        String agentWsSimpleName = null;
                        StringTokenizer stAgentWsName = new StringTokenizer(workstation, ".");
                        if (stAgentWsName.hasMoreTokens()) {
                            agentWsSimpleName = (String) stAgentWsName.nextElement();
                            agentWsSimpleName = agentWsSimpleName.trim();
                        }

                        if(!currWsSimpleName.equals(agentWsSimpleName)){
                            ScanUtil.getInstance().updateDuplicateServiceTags(wsToUpdate, workstation, serviceTag, null);
                        }
                    }
                }catch(Exception e){
                    LOGGER.log(Level.SEVERE,"Exception occurred while try to update the duplicated service tags, so continue. {0}",new Object[]{e});
                }
            }
          updateLastScanHistory(existingWSID, scanTokenId, true, disObj);
            // The agent scan time uses specialHt for delta scans and hardwareHt for full scans. It
            // is skipped when isDeltaScan is absent.
            if ( isDeltaScan != null ) {
                if ( specialHt != null || hardwareHt != null ) {
                    updateLastAgentScanTime(existingWSID, isDeltaScan ? specialHt : hardwareHt);
                }
            }
            // Pairs with getOrGenerateToken, which was given a null id for a new asset.
            if (!isOldAsset) {
                fillResourceIdForScanTokens(scanTokenId, existingWSID);
            }
            // Commit comes before the sync rules are triggered, so the rules run against committed
            // data. Every add and update above passed SKIP_SYNC_RULE_EXECUTION and collected its
            // events instead.
            if(txnNew != null)
            {
               txnNew.commit();
            }
            // A sync rule failure is only logged; the asset id is still returned.
            try{
                ScanDataAPIUtil.getInstance().triggerSyncRuleForScan(currentScanEvents);
            }catch(Exception e){
                LOGGER.log(Level.SEVERE, "Exception while triggering sync rule for scan {0}", new Object[]{e});
            }
            return existingWSID;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while handle scan data {0}", new Object[]{e});
            e.printStackTrace();
            // Only the VM transaction is rolled back here. The suspended caller transaction is
            // left to the caller, and the exception is rethrown.
            if(txnNew != null)
            {
               txnNew.rollback();
            }
            throw e;
        }
        finally{
            // Thread-local portal state was loaded in the scheduler branch only when no helpdesk
            // was set on entry, so it is cleared only in that case.
            if(isSchedulerCall) {
                MDHThreadLocal.remove();
            }
            if(txnOld != null)
            {
               // JTA resume throws IllegalStateException while the thread is still bound to
               // another transaction, so this must follow the commit or rollback of txnNew. It
               // runs whether or not the VM transaction ended well.
               ResourcesUtil.getInstance().getUserTransaction().resume(txnOld);
            }
            // Restores the thread user that was replaced with the job owner after the SDPJobsInfo
            // lookup.
            if(props.get("dcJobId") != null){
               MDHThreadLocal.setUserId(oldUserIdFromThread);
            }
        }
    }
}
