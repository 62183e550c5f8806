/*
 * Provides the lookups and updates that asset discovery and scanning rely on. These cover cached
 * reads of the discovery rule, formula, criteria, constant and device-type tables, and matching
 * scanned machines and virtual machines to existing workstation ids. They also normalize scanned
 * software lists and install dates, keep the scan exclude list and per-resource scan credentials,
 * track scan runs through audit tokens, and gate warranty fetches. Callers reach it through
 * getInstance, which keeps one shared object that may be a registered subclass. Reference tables
 * and the exclude list go through the cache manager keyed on their table names, while the two XML
 * name lists under conf/Asset are loaded once into fields and never reloaded. For warranty,
 * isWarrantyPreCheckValid must pass and put a resource id into the response JSON before
 * processDCResourceWarranty calls DCAPIChannel.
 */
package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.form.WsScanSettingsForm;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;
import com.calvodex.servicedesk.asset.dc.DCAPIChannel;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.asset.util.ScanUtil;
import com.calvodex.servicedesk.helpdesk.util.UEMMetaDataUtil;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Used as a singleton through getInstance; the protected constructor lets a subclass be registered
 * in its place and override hooks such as getModifiedNetworkQuery or domainLoginCriteria.
 */
public class DiscoveryUtil {

    /**
     * Shared instance filled lazily by getInstance; it stays null until the first call.
     */
    private static DiscoveryUtil util = null;
    private static Logger logger = Logger.getLogger(DiscoveryUtil.class.getName());
    /**
     * Names and addresses read from ExcludeVirtualMachines.xml by isInVMExcludeList; null means
     * not yet loaded, and the set is created before parsing, so after one attempt it stays
     * non-null even if the file could not be read and loading is not retried.
     */
    private HashSet excludedVms = null;
    /**
     * Host names read from InvalidVMHostnames.xml and shared by every instance; as with
     * excludedVms, the set is assigned before parsing, so a failed read leaves it empty for the
     * rest of the process.
     */
    static HashSet invalidHostNames = null;
    /**
     * Short manufacturer names, as returned by getManufacturerShortName, for which
     * isWarrantyPreCheckValid allows a warranty fetch; matching is exact and case-sensitive, so
     * any other bucket name, "--" or "others" is refused.
     */
    private static final Set<String> WARRANTY_SUPPORTED_VENDORS = new HashSet<>(Arrays.asList("Dell", "Toshiba", "Lenovo"));

    protected DiscoveryUtil() {
    }

    /**
     * Synchronized so concurrent first calls build a single instance. A class registered under the
     * DISCOVERY_UTIL key is preferred; if that lookup yields null a plain DiscoveryUtil is
     * created, and either way the result is stored in util and returned on every later call.
     */
    public static synchronized DiscoveryUtil getInstance() throws Exception {
        if (util == null) {
            ServiceDeskUtil.getInstance();
            util = (DiscoveryUtil) ServiceDeskUtil.getUtilClassInstance("DISCOVERY_UTIL", null);
            if (util == null) {
                util = new DiscoveryUtil();
            }
        }
        return util;
    }

    /**
     * Returns the whole DiscoveryTypeConstants table. The cache entry is tied to the table name
     * list, so the cache layer can drop it when that table changes; on a miss the table is queried
     * and stored under the same key before returning.
     */
    public DataObject getDiscoveryTypeConstantsDO() throws Exception {
        List<String> tableNames = new ArrayList<>();
        tableNames.add("DiscoveryTypeConstants");
        DataObject dObj = (DataObject) CacheUtil.getFromCache("DISCOVERYTYPECONSTANTS_DO", tableNames, true);
        if (dObj == null) {
            SelectQuery sql = new SelectQueryImpl(Table.getTable("DiscoveryTypeConstants"));
            sql.addSelectColumn(Column.getColumn("DiscoveryTypeConstants", "*"));
            dObj = DataAccessUtil.getInstance().get(sql);
            CacheUtil.addToCache("DISCOVERYTYPECONSTANTS_DO", dObj, tableNames);
        }
        return dObj;
    }

    /**
     * Returns rule id, component type and formula id for each discovery rule, ordered on PRIORITY
     * so callers walking the rows see them in that order. Uses the same cache-then-query pattern
     * as the other lookups, under the DISCOVERYRULE_CRITERIA key.
     */
    public DataObject getDiscoveryRuleDO() throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("DiscoveryRule");
        DataObject serverIdentificationDO = (DataObject) CacheManager.getCacheRepository().getFromCache("DISCOVERYRULE_CRITERIA", tableNames, true);

        if (serverIdentificationDO == null) {
            SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("DiscoveryRule"));
            sqi.addSelectColumn(Column.getColumn("DiscoveryRule", "DISCOVERYRULEID"));
            sqi.addSelectColumn(Column.getColumn("DiscoveryRule", "COMPONENTTYPEID"));
            sqi.addSelectColumn(Column.getColumn("DiscoveryRule", "DISCOVERYFORMULAID"));
            SortColumn sc = new SortColumn(Column.getColumn("DiscoveryRule", "PRIORITY"), true);
            sqi.addSortColumn(sc);
            serverIdentificationDO = DataAccessUtil.getInstance().get(sqi);
            CacheManager.getCacheRepository().addToCache("DISCOVERYRULE_CRITERIA", serverIdentificationDO, tableNames);
        }
        return serverIdentificationDO;
    }

    /**
     * Returns the formula rows, each holding two criteria ids, a second formula id and an
     * operator; read from the cache or, on a miss, queried and cached under
     * DISCOVERYFORMULA_CRITERIA tied to the DiscoveryFormula table.
     */
    public DataObject getDiscoveryFormulaDO() throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("DiscoveryFormula");
        DataObject serverIdentificationDO = (DataObject) CacheManager.getCacheRepository().getFromCache("DISCOVERYFORMULA_CRITERIA", tableNames, true);

        if (serverIdentificationDO == null) {
            SelectQuery sql = new SelectQueryImpl(Table.getTable("DiscoveryFormula"));
            sql.addSelectColumn(Column.getColumn("DiscoveryFormula", "DISCOVERYFORMULAID"));
            sql.addSelectColumn(Column.getColumn("DiscoveryFormula", "DISCOVERYCRITERIAID1"));
            sql.addSelectColumn(Column.getColumn("DiscoveryFormula", "DISCOVERYCRITERIAID2"));
            sql.addSelectColumn(Column.getColumn("DiscoveryFormula", "DISCOVERYFORMULAID2"));
            sql.addSelectColumn(Column.getColumn("DiscoveryFormula", "OPERATOR"));
            serverIdentificationDO = DataAccessUtil.getInstance().get(sql);
            CacheManager.getCacheRepository().addToCache("DISCOVERYFORMULA_CRITERIA", serverIdentificationDO, tableNames);
        }
        return serverIdentificationDO;
    }

    /**
     * Returns each criterion's property name, form, rule and value, read from the cache or, on a
     * miss, queried and cached under DISCOVERYCRITERIA_CRITERIA tied to the DiscoveryCriteria
     * table.
     */
    public DataObject getDiscoveryCriteriaDO() throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("DiscoveryCriteria");
        DataObject serverIdentificationDO = (DataObject) CacheManager.getCacheRepository().getFromCache("DISCOVERYCRITERIA_CRITERIA", tableNames, true);

        if (serverIdentificationDO == null) {
            SelectQuery sql = new SelectQueryImpl(Table.getTable("DiscoveryCriteria"));
            sql.addSelectColumn(Column.getColumn("DiscoveryCriteria", "DISCOVERYCRITERIAID"));
            sql.addSelectColumn(Column.getColumn("DiscoveryCriteria", "PROPERTYNAME"));
            sql.addSelectColumn(Column.getColumn("DiscoveryCriteria", "PROPERTYFORM"));
            sql.addSelectColumn(Column.getColumn("DiscoveryCriteria", "PROPERTYRULE"));
            sql.addSelectColumn(Column.getColumn("DiscoveryCriteria", "PROPERTYVALUE"));
            serverIdentificationDO = DataAccessUtil.getInstance().get(sql);
            CacheManager.getCacheRepository().addToCache("DISCOVERYCRITERIA_CRITERIA", serverIdentificationDO, tableNames);
        }
        return serverIdentificationDO;
    }

    /**
     * Loads the invalid VM host name list once per process from conf/Asset/InvalidVMHostnames.xml
     * under the server root directory. Only the first attribute of each VMhostname element is
     * read, whatever it is called. Any failure, including a missing file, is logged and keeps
     * whatever names were added before the error.
     */
    public void initiateInvalidHostNames() {
        if (invalidHostNames == null) {
            logger.log(Level.INFO, "Loading Invalid host names");
            String fileName = SDDataManager.getInstance().getRootDir() + "conf" + File.separator + "Asset" + File.separator + "InvalidVMHostnames.xml";
            // Assigned before reading, so later calls skip the load even when this attempt fails.
            invalidHostNames = new HashSet();
            File file = new File(fileName);
            // Opening the stream throws for a missing file, which sends control to the catch
            // before any parsing; the parser itself reads from the File object.
            try (FileInputStream is = new FileInputStream(file)) {

                DocumentBuilder db = SecurityUtil.getDocumentBuilder();
                Document doc = db.parse(file);
                Element docEle = doc.getDocumentElement();

                NodeList vms = docEle.getElementsByTagName("VMhostname");
                if (vms != null) {
                    int length = vms.getLength();
                    for (int i = 0; i < length; i++) {
                        Node vm = vms.item(i);
                        // item(0) takes the first attribute in the element's attribute map; an
                        // element with no attributes throws here and ends the load through the
                        // catch.
                        invalidHostNames.add(vm.getAttributes().item(0).getNodeValue());
                    }
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error while Loading virtual hostnames: ");
                e.printStackTrace();
            }
        }

    }

    /**
     * Looks up the workstation recorded in VMInfo for a VM name. Null returns null at once; after
     * trimming, an empty name or "-" is treated as no name and also returns null without a query.
     * Example: " vm01 " is trimmed to "vm01" before it is matched against VMNAME.
     */
    public Long getWorkstationIdForVMName(String name) throws Exception {
        Long wsId = null;
        if (name == null) {
            return null;
        }

        name = name.trim();
        if (!("".equals(name) || "-".equals(name))) {
            wsId = (Long) DBUtilities.getInstance().getResultObject("VMInfo", new Criteria(Column.getColumn("VMInfo", "VMNAME"), name, QueryConstants.EQUAL, false), "WORKSTATIONID");
        }
        return wsId;
    }

    /**
     * True only when name is in the invalid host list, loading that list first if needed; a name
     * not in the list, or a list that failed to load, gives false.
     */
    public boolean isInvalidName(String name) {
        initiateInvalidHostNames();
        if (invalidHostNames != null && invalidHostNames.contains(name)) {
            return true;
        }
        return false;
    }

    /*
     * Returns the workstation/resource id matching the given VM
     */
    public Long getWSIDForVM(Properties vmProp, Long hostId) throws Exception {
        // Resolution order is the instance UUID within the host, then the VM host name, then the
        // VM name through VMInfo, then a scan resource lookup by host name and by VM name. Each
        // later step only fills resourceId while it is still null. The host name lookup and
        // ScanUtil's VM-name lookup run regardless, so the consistency checks below can compare
        // their results.
        Long resourceId = null;
        String instanceUuid = (String) vmProp.get("instanceUuid");
        String vmHostName = (String) vmProp.get("Name");
        String vmIPAddress = (String) vmProp.get("VMIPAddress");
        String vmName = (String) vmProp.get("VMName");
        Long wsIDByUUID = null;
        Long wsIDByVMHost = null;
        Long wsIDByVMIPAddress = null;
        Long wsIDByVMName = null;
        boolean isAsset = false;

        logger.log(Level.INFO, "instanceUuid: {0}", new Object[]{instanceUuid});
        logger.log(Level.INFO, "hostId :: {0}", new Object[]{hostId});
        // The UUID is only looked up together with the host id, so both must be present.
        if (instanceUuid != null && !"".equals(instanceUuid) && hostId != null) {
            resourceId = ScanUtil.getInstance().getWorkstationIdForUuid(instanceUuid, hostId);
            wsIDByUUID = resourceId;
            logger.log(Level.INFO, "wsID by instanceUuid: {0}", new Object[]{resourceId});
        }

        logger.log(Level.INFO, "vmHostName: {0}", new Object[]{vmHostName});
        // A host name on the invalid list is dropped, so it neither matches a workstation nor
        // takes part in the consistency checks.
        if (isInvalidName(vmHostName)) {
            logger.log(Level.INFO, "Invalid VMHostname found and ignored");
            vmHostName = null;
        }
        if (vmHostName != null && !"".equals(vmHostName)) {
            // Looked up even when the UUID already matched, because this result feeds the first
            // consistency check further down.
            wsIDByVMHost = ScanUtil.getInstance().getWorkstationId(vmHostName, null, Boolean.TRUE);
            logger.log(Level.INFO, "wsID by HostName: {0}", new Object[]{wsIDByVMHost});
        }
        /*
         * If match by UUID fails, try with HostName
         */
        if (resourceId == null) {
            resourceId = wsIDByVMHost;
        }
        logger.log(Level.INFO, "VMIPAddress: {0}", new Object[]{vmIPAddress});
        /*
         * If match by HostName fails, try with vmName
         */

        logger.log(Level.INFO, "VMname: {0}, wsID: {1}", new Object[]{vmName, resourceId});
        // When an earlier step already matched, this value is the one the second consistency check
        // compares; when none matched, it is replaced by the VMInfo lookup on the next lines.
        wsIDByVMName = ScanUtil.getInstance().getWorkstationId(vmName, null, Boolean.FALSE);
        if (resourceId == null) {
            wsIDByVMName = getWorkstationIdForVMName(vmName);
            resourceId = wsIDByVMName;
        }

        // Last resort: the names are looked up as scan resources, host name first. A hit here sets
        // isAsset, which is handed back through vmProp.
        if (resourceId == null) {
            if (vmHostName != null && !"".equals(vmHostName)) {
                resourceId = ScanUtil.getInstance().getResourceIdForScan(vmHostName, null, true);
            }
            if (resourceId == null) {
                resourceId = ScanUtil.getInstance().getResourceIdForScan(vmName, null, false);
            }
            if (resourceId != null) {
                isAsset = true;
            }
            logger.log(Level.INFO, "Resource ID of VM :: {0}", new Object[]{resourceId});
        }

        // UUID and host name both matched, but to different workstations: the VM is refused with
        // an exception naming both ids and the host name, instead of one being picked.
        if (wsIDByUUID != null && wsIDByVMHost != null && !wsIDByUUID.equals(wsIDByVMHost)) {
            String message = "Skipping this VM since there is an inconsistency. It matches the workstation " + wsIDByUUID + " by InstanceUUID and matched the workstation " + wsIDByVMHost + " by vmHostName.";
            message += "This can be resolved by either adding " + vmHostName + " to Invalid VMHosts list or by deleting one ofthe two workstations.\n";
            throw new ServiceDeskException(message);
        }
        // Without a UUID match, a VM-name match and a host-name match that disagree are refused
        // the same way. Example: both 12 passes with resourceId 12, while 12 against 15 throws.
        if (wsIDByUUID == null && wsIDByVMName != null && wsIDByVMHost != null && !wsIDByVMName.equals(wsIDByVMHost)) {
            String message = "Skipping this VM since there is an inconsistency. It matches the workstation " + wsIDByVMName + " by VMName and matched the workstation " + wsIDByVMHost + " by vmHostName.";
            message += "This can be resolved by either adding " + vmHostName + " to Invalid VMHosts list or by deleting one ofthe two workstations.\n";
            throw new ServiceDeskException(message);
        }

        // The flag is written back into the caller's Properties as a second result; it is false
        // whenever the id came from the UUID, host name or VMInfo steps, or nothing matched.
        vmProp.put("isAsset", isAsset);
        return resourceId;
    }

    /**
     * Reads software entries from an imported XML document through XMLUtil and normalizes them
     * with getSwInfo. A ServiceDeskException from the reader is printed and leaves the list null,
     * which getSwInfo turns into an empty list; other exceptions propagate to the caller.
     */
    public ArrayList getSoftwareInfo(Document xmlDocument, Properties osProp) throws Exception {
        String nodeName = "XML_IMPORT";
        ArrayList list = null;
        try {
            list = XMLUtil.getInstance().getSoftwareInfo(xmlDocument, osProp);
        } catch (ServiceDeskException sde) {
            sde.printStackTrace();
        }
        return getSwInfo(list);
    }

    public String getValidIpAddress(String ipAddress) throws Exception {
        String validIP = "";
        ArrayList<String> ipList = new ArrayList<String>();
        String ipadd = "";

        if (ipAddress != null) {
            // Only the whole string is trimmed; spaces around individual entries stay and reach
            // the validators as they are.
            ipAddress = ipAddress.trim();
            if (ipAddress.contains(",")) {
                ipList = new ArrayList<String>(Arrays.asList(ipAddress.split(",")));
            } else {
                ipList.add(ipAddress);
            }
            for (int j = 0; j < ipList.size(); j++) {
                ipadd = ipList.get(j);
                if (ipadd.contains(":")) {
                    // A part after "/" is cut first and only otherwise a part after "%", so
                    // "fe80::1%3/64" is checked as "fe80::1%3".
                    if (ipadd.contains("/")) {
                        ipadd = ipadd.split("/")[0];
                    } else if (ipadd.contains("%")) {
                        ipadd = ipadd.split("%")[0];
                    }
                    if (!AssetApiUtil.isIpv6Address(ipadd)) {
                        continue;
                    }
                } else if (!ScanUtil.getInstance().isValidIp(ipadd)) {
                    continue;
                }
                validIP += ipadd + ",";
            }
            if (!validIP.equals("")) {
                validIP = validIP.substring(0, validIP.length() - 1); // remove last comma
            }
        }
        return validIP;
    }

    /**
     * Turns raw software Properties into rows ready for saving. Names are reconciled and
     * duplicates dropped, vendor and location are normalized, install dates are parsed and product
     * keys flagged. Null or empty input gives a new empty list. Only entries holding a non-blank
     * Name are returned, in input order.
     */
    private ArrayList getSwInfo(ArrayList list) throws Exception {

        if (list == null || list.size() == 0) {
            return new ArrayList();
        }
        int size = list.size();
        // All names are collected first, so reconciliation is a single lookup for the whole list
        // instead of one per entry.
        ArrayList<String> swNames = new ArrayList<>();
        Properties prop = null;
        for (Object o : list) {
            prop = (Properties) o;
            String swName = prop.getProperty("Name").trim();
            swNames.add(swName);
        }
        HashMap<String, String> reconciledSoftwareMap = SoftwareUtil.getInstance().getReconciledSoftwareMap(swNames);
        Hashtable refTable = new Hashtable();
        ArrayList softArr = new ArrayList();
        for (int i = 0; i < size; i++) {
            prop = (Properties) list.get(i);
            String swName = prop.getProperty("Name").trim();
            // A reconciled name also replaces the original in the source Properties, so the dedup
            // key and the stored Name both use it.
            if (reconciledSoftwareMap != null && !reconciledSoftwareMap.isEmpty() && reconciledSoftwareMap.containsKey(swName)) {
                swName = reconciledSoftwareMap.get(swName);
                prop.setProperty("Name", swName);
            }
            // The dedup key is the lowercased final name, so "App" and "app" count as one entry
            // and the first one seen is kept.
            String refKey = swName;
            refKey = refKey.toLowerCase();
            // Skip duplicate software names
            if (refTable.containsKey(refKey) || swName == null || swName.equals("")) {
                continue;
            }
            refTable.put(refKey, prop);

            Properties softL = new Properties();
            putIfNeeded(softL, "Name", prop, "Name");
            // put Vendor
            String fileVendor = prop.getProperty("Vendor");

            String msToken = "microsoft";
            // Vendor names are rewritten to one canonical spelling: a vendor starting with the
            // first token or containing the second, ignoring case, gets one name, and a
            // case-sensitive prefix check below gets another. Both tests read fileVendor, the
            // value before any rewrite, so if both matched the later rewrite wins.
            if (fileVendor != null && (fileVendor.toLowerCase().startsWith(msToken) || fileVendor.toLowerCase().contains("windows"))) {
                prop.setProperty("Vendor", "Microsoft Corporation");
            }

            String adobeToken = "Adobe";
            if (fileVendor != null && fileVendor.startsWith(adobeToken)) {
                prop.setProperty("Vendor", "Adobe Systems, Inc.");
            }
            // The vendor text, rewritten or not, is stored in SWMANUFACTURERID as a string; it is
            // not resolved to an id here.
            if (prop.get("Vendor") != null) {
                softL.put("SWMANUFACTURERID", prop.get("Vendor"));
            }
            putIfNeeded(softL, "Description", prop, "Description");
            // The location is cut back to the folder holding the file by dropping everything from
            // the last backslash. Example: C:\Apps\Tool\tool.exe becomes C:\Apps\Tool, while a
            // path without a backslash is kept whole; either way it is stored only if non-blank
            // after trimming.
            String tempStr = (String) prop.get("Location");
            if (tempStr != null) {
                int lastIndexOf = tempStr.lastIndexOf("\\");
                if (lastIndexOf != -1) {
                    tempStr = tempStr.substring(0, lastIndexOf);
                }
                putIfNeeded(softL, "Location", tempStr);
            }
            putIfNeeded(softL, "Version", prop, "Version");
            
            String tmpTime = prop.getProperty("InstallDate");
            if (tmpTime != null && !tmpTime.isEmpty()) {
                // Unrecognized or unparsable dates give null, and the field is then left out
                // instead of being stored empty.
                Long parsedDate = parseInstallDate(tmpTime);
                if (parsedDate != null) {
                    softL.put("InstallDate", parsedDate);
                }
            }
            String productID = (String) prop.get("ProductID");
            String productKey = (String) prop.get("ProductKey");
            // A product key, with or without an ID, marks the entry Managed; an ID alone is stored
            // but leaves SOFTWARETYPEID unset.
            if (productID != null || productKey != null) {
                putIfNeeded(softL, "ProductID", prop, "ProductID");
                putIfNeeded(softL, "ProductKey", prop, "ProductKey");
                if (productKey!=null) {
                    softL.put("SOFTWARETYPEID", "Managed");
                }
            }
            if (softL.containsKey("Name")) {
                softArr.add(softL);
            }
        }
        return softArr;
    }

    /**
     * Accepted shapes, checked in this order: eight characters as yyyyMMdd, 21 characters as
     * yyyy-MM-dd HH:mm:ss.S, ten characters containing a dash with the field order picked by
     * getDateFormat, and nine characters read as a one-digit first field. Input is trimmed first.
     * Any other length, null or empty gives null, and parse errors are logged and also give null.
     */
    public Long parseInstallDate(String tmpTime) {
        // Parses an install date given in one of several formats and returns it as a Long value
        if (tmpTime != null && !tmpTime.isEmpty()) {
            String tmpDate = tmpTime.trim();
            // 20071012
            if (tmpDate.length() == 8) {
                try {
                    // Example: 20071012 becomes 2007-10-12 and is parsed as yyyy-MM-dd.
                    String fileCreatedTime = tmpDate.substring(0, 4) + "-" + tmpDate.substring(4, 6) + "-" + tmpDate.substring(6, 8);
                    return DateTime.dateInLong(fileCreatedTime, "yyyy-MM-dd");
                } catch (Exception e) {
                    logger.log(Level.INFO, "Installed date could not be added due to an error in the date format");
                    return null;
                }
            } // 2016-08-08 14:28:13.0
            else if (tmpDate.length() == 21) {
                try {
                    return DateTime.dateInLong(tmpDate, "yyyy-MM-dd HH:mm:ss.S");
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Installed date could not be added due to an error in the date format");
                    return null;
                }
            } // 2011-12-04
            else if (tmpDate.indexOf("-") != -1 && tmpDate.length() == 10) {
                try {
                    String format = getDateFormat(tmpDate);
                    return DateTime.dateInLong(tmpDate, format);
                } catch (Exception e) {
                    logger.log(Level.INFO, "Installed date could not be added due to an error in the date format");
                    return null;
                }
            } // 8-12-2012
            else if (tmpDate.length() == 9) {
                try {
                    // A one-digit leading field is zero-padded so getDateFormat sees the
                    // ten-character shape. Example: 8-12-2012 becomes 08-12-2012, which
                    // getDateFormat reads as dd-MM-yyyy because the middle field 12 is at most 12.
                    String tmpDate2 = "0" + tmpDate.substring(0, 1) + "-" + tmpDate.substring(2, 4) + "-" + tmpDate.substring(5, 9);
                    String format = getDateFormat(tmpDate2);
                    return DateTime.dateInLong(tmpDate2, format);
                } catch (Exception e) {
                    logger.log(Level.INFO, "Installed date could not be added due to an error in the date format");
                    return null;
                }
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Picks the field order of a ten-character dashed date from where the dashes sit and which
     * field is small enough to be a month. With the first dash at index 4 the middle field
     * decides, and with the first dash at index 2 the field in the month slot of the day-first
     * reading decides. Any other dash position returns an empty format. A non-numeric field throws
     * NumberFormatException, which parseInstallDate catches.
     */
    private String getDateFormat(String dateString) throws Exception {
        String format = "";
        if (dateString.indexOf("-") == 4) { // yyyy-MM-dd or yyyy-dd-MM
            String sub2 = dateString.substring(5, 7);
            String sub3 = dateString.substring(8, 10);

            long str2 = new Long(sub2);
            long str3 = new Long(sub3);

            // Only the middle field changes the outcome. Example: 2011-12-04 has middle 12 and
            // gives yyyy-MM-dd, while 2011-25-04 has middle 25 and gives yyyy-dd-MM.
            if ((str2 < 13 && str3 < 13) || str2 < 13) {
                format = "yyyy-MM-dd";
            } else {
                format = "yyyy-dd-MM";
            }
        } else if (dateString.indexOf("-") == 2) {
            // A second dash at index 5 means the year comes last; otherwise the year sits in the
            // middle.
            if (dateString.indexOf("-", 3) == 5) // dd-MM-yyyy or MM-dd-yyyy
            {
                String sub1 = dateString.substring(0, 2);
                String sub2 = dateString.substring(3, 5);

                long str1 = new Long(sub1);
                long str2 = new Long(sub2);

                // Example: 25-12-2012 gives dd-MM-yyyy because 12 can be a month, while 12-25-2012
                // gives MM-dd-yyyy because 25 cannot.
                if ((str1 < 13 && str2 < 13) || str2 < 13) {
                    format = "dd-MM-yyyy";
                } else {
                    format = "MM-dd-yyyy";
                }
            } else {
                // dd-yyyy-MM or MM-yyyy-dd
                String sub1 = dateString.substring(0, 2);
                String sub3 = dateString.substring(8, 10);

                long str1 = new Long(sub1);
                long str3 = new Long(sub3);

                // Example: 05-2011-20 has 20 in the last field, which cannot be a month, so
                // MM-yyyy-dd is chosen.
                if ((str1 < 13 && str3 < 13) || str3 < 13) {
                    format = "dd-yyyy-MM";
                } else {
                    format = "MM-yyyy-dd";
                }
            }
        }
        return format;
    }

    /**
     * Maps a numeric memory type code given as text to a display name, for example "20" gives
     * "DDR". Codes outside the listed cases and null give "-", and text that is not an integer is
     * logged and also gives "-". getMemoryTypeId holds the reverse mapping.
     */
    public String getMemoryType(String memoryTypeId) {
        String res = "-";
        if (memoryTypeId != null) {
            try {
                int tmpId = Integer.parseInt(memoryTypeId);
                switch (tmpId) {
                    case 2:
                        res = "DRAM";
                        break;
                    case 3:
                        res = "Synchronous DRAM";
                        break;
                    case 4:
                        res = "Cache DRAM";
                        break;
                    case 5:
                        res = "EDO";
                        break;
                    case 6:
                        res = "EDRAM";
                        break;
                    case 7:
                        res = "VRAM";
                        break;
                    case 8:
                        res = "SRAM";
                        break;
                    case 9:
                        res = "RAM";
                        break;
                    case 10:
                        res = "ROM";
                        break;
                    case 11:
                        res = "Flash";
                        break;
                    case 12:
                        res = "EEPROM";
                        break;
                    case 13:
                        res = "FEPROM";
                        break;
                    case 14:
                        res = "EPROM";
                        break;
                    case 15:
                        res = "CDRAM";
                        break;
                    case 16:
                        res = "3DRAM";
                        break;
                    case 17:
                        res = "SDRAM";
                        break;
                    case 18:
                        res = "SGRAM";
                        break;
                    case 19:
                        res = "RDRAM";
                        break;
                    case 20:
                        res = "DDR";
                        break;
                    case 21:
                        res = "DDR-2";
                        break;
                }
            } catch (Exception e) {
                logger.log(Level.INFO, "Exception while geting memory type : {0}", new Object[]{e.getMessage()});
            }
        }
        return res;
    }

    /**
     * Maps a memory detail code to a label. Each case is a single power of two, so a value
     * combining bits, such as 136 (128 plus 8), matches no case and gives "-", as do 2, 4, null
     * and non-numeric text.
     */
    public String getTypeDetail(String typeDetail) {
        String res = "-";
        if (typeDetail != null) {
            try {
                int tmpId = Integer.parseInt(typeDetail);
                switch (tmpId) {
                    case 1:
                        res = "Reserved";
                        break;
                    case 2:
                        res = "-";
                        break;
                    case 4:
                        res = "-";
                        break;
                    case 8:
                        res = "Fast page mode DRAM (FPRAM)";
                        break;
                    case 16:
                        res = "Static column (SCRAM)";
                        break;
                    case 32:
                        res = "Pseudostatic RAM (PSRAM)";
                        break;
                    case 64:
                        res = "Rambus DRAM (RDRAM)";
                        break;
                    case 128:
                        res = "Synchronous (SDRAM)";
                        break;
                    case 256:
                        res = "CMOS";
                        break;
                    case 512:
                        res = "Extended Data Out DRAM (EDO)";
                        break;
                    case 1024:
                        res = "Window DRAM";
                        break;
                    case 2048:
                        res = "Cache DRAM";
                        break;
                    case 4096:
                        res = "Nonvolatile (NVRAM)";
                        break;
                }
            } catch (Exception e) {
                logger.log(Level.INFO, "Exception while geting memory type : {0}", new Object[]{e.getMessage()});
            }
        }
        return res;
    }

    /**
     * Stores str under column only when it is non-null and non-blank after trimming, and stores
     * the trimmed form, so the target never receives empty values.
     */
    private void putIfNeeded(Properties js, String column, String str) {
        if (str != null) {
            str = str.trim();
            if (!"".equals(str)) {
                js.put(column, str);
            }
        }
    }

    /**
     * Same rule as the three-argument form, with the value read from prop under key; a non-String
     * value there fails the cast.
     */
    private void putIfNeeded(Properties js, String column, Properties prop, String key) {
        String str = (String) prop.get(key);
        if (str != null) {
            str = str.trim();
            if (!"".equals(str)) {
                js.put(column, str);
            }
        }
    }

    /**
     * Selects domains whose login name is set, ruling out null, empty and "-". It is protected, so
     * a subclass can override which domains getDomainsConfigured lists.
     */
    protected Criteria domainLoginCriteria() {
        Criteria cri = new Criteria(Column.getColumn("DomainLoginInfo", "DOMAINLOGINNAME"), null, QueryConstants.NOT_EQUAL);
        cri = cri.and(new Criteria(Column.getColumn("DomainLoginInfo", "DOMAINLOGINNAME"), "", QueryConstants.NOT_EQUAL));
        cri = cri.and(new Criteria(Column.getColumn("DomainLoginInfo", "DOMAINLOGINNAME"), "-", QueryConstants.NOT_EQUAL));
        return cri;
    }

    /**
     * Builds a key-to-value map from two columns of one table's rows, has ServiceDeskUtil sort it,
     * and returns it as a list. Rows sharing a key collapse to the last one read, and an empty
     * DataObject gives an empty list.
     */
    protected ArrayList DOtoArrayList(DataObject dObj, String table, String key, String value) throws Exception {

        HashMap map = new HashMap();
        if (!dObj.isEmpty()) {
            Iterator itr = dObj.getRows(table);
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                map.put(row.get(key), row.get(value));
            }
        }

        LinkedHashMap sortedMap = ServiceDeskUtil.getInstance().getSortedMap(map);
        return ServiceDeskUtil.getAsArrayList(sortedMap);

    }

    /**
     * Lists configured domains as id/name pairs, running ScanUtil's domain query with
     * domainLoginCriteria set as its criteria.
     */
    public ArrayList getDomainsConfigured() throws Exception {

        SelectQuery sq = ScanUtil.getInstance().getDomainInfoQuery();
        sq.setCriteria(domainLoginCriteria());
        DataObject dObj = DataAccessUtil.getInstance().get(sq);
        return DOtoArrayList(dObj, "DomainInfo", "DOMAINID", "DOMAINNAME");
    }

    /**
     * Returns all device types ordered on id, cached under DEVICE_TYPES and tied to the
     * DeviceTypes table.
     */
    public DataObject getDeviceTypeDO() throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("DeviceTypes");
        DataObject devDO = (DataObject) CacheManager.getCacheRepository().getFromCache("DEVICE_TYPES", tableNames, true);
        if (devDO == null) {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("DeviceTypes"));
            sq.addSelectColumn(Column.getColumn("DeviceTypes", "DEVICETYPEID"));
            sq.addSelectColumn(Column.getColumn("DeviceTypes", "DEVICETYPE"));
            sq.addSortColumn(new SortColumn("DeviceTypes", "DEVICETYPEID", true)); //Making the column display order consistent.

            devDO = DataAccessUtil.getInstance().get(sq);
            CacheManager.getCacheRepository().addToCache("DEVICE_TYPES", devDO, tableNames);
        }
        return devDO;
    }

    /**
     * Finds the id of a device type whose name contains deviceType, using a LIKE pattern with
     * wildcards on both sides; when several match, getValue decides which id comes back. Example:
     * "Server" matches any type name containing it, and no match gives null.
     */
    public Long getDeviceTypeId(String deviceType) throws Exception {
        Long deviceTypeId = null;
        DataObject dObj = getDeviceTypeDO();
        if (dObj.containsTable("DeviceTypes")) {
            deviceTypeId = (Long) dObj.getValue("DeviceTypes", "DEVICETYPEID", new Criteria(Column.getColumn("DeviceTypes", "DEVICETYPE"), "*" + deviceType + "*", QueryConstants.LIKE, false));
        }
        return deviceTypeId;
    }

    /**
     * Builds CommonListForm id/name entries, one per device type row, in the DataObject's row
     * order; a null argument falls back to the cached table.
     */
    public ArrayList getDeviceTypeList(DataObject deviceTypesDO) throws Exception {
        ArrayList devTypeList = new ArrayList();
        DataObject dObj = deviceTypesDO;
        if (dObj == null) {
            dObj = getDeviceTypeDO();
        }
        if (!dObj.isEmpty()) {
            Iterator itr = dObj.getRows("DeviceTypes");
            while (itr.hasNext()) {
                CommonListForm clForm = new CommonListForm();
                Row credRow = (Row) itr.next();
                Long devTypeId = (Long) credRow.get("DEVICETYPEID");
                String devType = (String) credRow.get("DEVICETYPE");
                clForm.setId("" + devTypeId);
                clForm.setName(devType);
                devTypeList.add(clForm);
            }
        }
        return devTypeList;
    }

    public ArrayList getDeviceTypeList() throws Exception {
        return getDeviceTypeList(getDeviceTypeDO());
    }

    /**
     * Selects networks whose credentials are for the given device type, together with their
     * address and IP range settings. The inner join drops networks that have credentials but no
     * discovery configuration. The query passes through getModifiedNetworkQuery before it runs.
     */
    public DataObject getNetworkDO(Long devTypeId) throws Exception {

        SelectQuery sq = new SelectQueryImpl(Table.getTable("NetworkCredentials"));
        Join ncJoinDC = new Join("NetworkCredentials", "DiscoveryConfiguration", new String[]{"NETWORKID"}, new String[]{"NETWORKID"}, Join.INNER_JOIN);

        sq.addJoin(ncJoinDC);
        sq.addSelectColumn(Column.getColumn("NetworkCredentials", "NETWORKID"));
        sq.addSelectColumn(Column.getColumn("DiscoveryConfiguration", "NETWORKID"));
        sq.addSelectColumn(Column.getColumn("DiscoveryConfiguration", "NETWORKADDRESS"));
        sq.addSelectColumn(Column.getColumn("DiscoveryConfiguration", "ISRANGESCAN"));
        sq.addSelectColumn(Column.getColumn("DiscoveryConfiguration", "FROMIPADDRESS"));
        sq.addSelectColumn(Column.getColumn("DiscoveryConfiguration", "TOIPADDRESS"));
        sq.setCriteria(new Criteria(Column.getColumn("NetworkCredentials", "DEVICETYPEID"), devTypeId, QueryConstants.EQUAL));

        sq = getModifiedNetworkQuery(sq);

        return (DataAccessUtil.getInstance().get(sq));
    }

    /**
     * Hook that returns the query unchanged here; a subclass returned by getInstance can override
     * it to change what getNetworkDO runs.
     */
    public SelectQuery getModifiedNetworkQuery(SelectQuery sq) throws Exception {

        return sq;
    }

    /**
     * Saves one credential assignment per resource id in the form, replacing any earlier one. Ids
     * are separated by semicolons. A null or "-1" domain, network, device type or credential is
     * stored as null. Example: wsId "101;102" with domainId "-1" saves two rows, both with
     * DOMAINID null.
     */
    public void saveWsScanSettings(WsScanSettingsForm sForm, HttpServletRequest request) throws Exception {
        String domainIdStr = sForm.getDomainId();
        String networkIdStr = sForm.getNetworkId();
        String credId1Str = sForm.getCredId1();
        sForm.getCredId2();
        String isCI = sForm.getIsCI();
        String ciIdStr = sForm.getCiId();
        String wsIdStr = sForm.getWsId();

        String deviceTypeIdStr = sForm.getDeviceTypeId();
        StringUtil strUtil = new StringUtil();
        Vector v = strUtil.makeVector(wsIdStr, ";");
        String isBulk = request.getParameter("isBulk");
        // The CI id list replaces the workstation list only when the request has isBulk=true, the
        // form has isCI=true and the CI list is non-blank; otherwise v keeps the workstation ids.
        if (isBulk != null && "true".equalsIgnoreCase(isBulk)) {
            if (isCI != null && isCI.equalsIgnoreCase("true")) {
                if (ciIdStr != null && !"".equals(ciIdStr.trim())) {
                    v = strUtil.makeVector(ciIdStr, ";");
                    wsIdStr = strUtil.makeString(v, ";");
                }
            }
        }
        Long domainId = domainIdStr != null && !"-1".equals(domainIdStr) ? Long.valueOf(Long.parseLong(domainIdStr)) : null;
        Long networkId = networkIdStr != null && !"-1".equals(networkIdStr) ? Long.valueOf(Long.parseLong(networkIdStr)) : null;
        Long deviceTypeId = deviceTypeIdStr != null && !"-1".equals(deviceTypeIdStr) ? Long.valueOf(Long.parseLong(deviceTypeIdStr)) : null;
        Long credId = credId1Str != null && !"-1".equals(credId1Str) ? Long.valueOf(Long.parseLong(credId1Str)) : null;

        for (int i = 0; i < v.size(); i++) {
            // Each entry must be a numeric id; a non-numeric entry throws and stops the loop.
            Long wsId = new Long((String) v.get(i));
            saveScanCredential(wsId, domainId, networkId, deviceTypeId, credId);
        }
    }

    /**
     * True when the resource's DiscoveryDetails row names a domain, network or credential, or its
     * device type is the one isWindowsDeviceType matches. Only the first row is read, and a
     * resource with no row gives false.
     */
    public boolean isCredentialAvailable(Long wsId) throws Exception {
        boolean isAvail = false;
        SelectQuery sq = new SelectQueryImpl(Table.getTable("DiscoveryDetails"));
        sq.addSelectColumn(Column.getColumn("DiscoveryDetails", "*"));
        sq.setCriteria(new Criteria(Column.getColumn("DiscoveryDetails", "RESOURCEID"), wsId, QueryConstants.EQUAL));
        DataObject credDO = DataAccessUtil.getInstance().get(sq);

        if (credDO.containsTable("DiscoveryDetails")) {
            Long domainId = (Long) credDO.getFirstValue("DiscoveryDetails", "DOMAINID");
            Long nwId = (Long) credDO.getFirstValue("DiscoveryDetails", "NETWORKID");
            Long credId = (Long) credDO.getFirstValue("DiscoveryDetails", "CREDENTIALID");
            Long deviceTypeId = (Long) credDO.getFirstValue("DiscoveryDetails", "DEVICETYPEID");
            if (domainId != null || nwId != null || credId != null || (deviceTypeId != null && isWindowsDeviceType(deviceTypeId))) {
                isAvail = true;
            }
        }
        return isAvail;
    }

    /**
     * Compares against the id of the first DeviceTypes row whose name contains the fixed type
     * name. deviceTypeId must be non-null; if no row matches, the other side is null and the
     * result is false.
     */
    public boolean isWindowsDeviceType(Long deviceTypeId) throws Exception {

        return deviceTypeId.equals((Long) DataAccessUtil.getInstance().get("DeviceTypes", new Criteria(Column.getColumn("DeviceTypes", "DEVICETYPE"), "Windows", QueryConstants.CONTAINS)).getFirstValue("DeviceTypes", "DEVICETYPEID"));
    }

    /**
     * True when at least one credential row exists for the network; the rows are fetched only to
     * test whether any exist.
     */
    public boolean isNwCredentialAvailable(Long nwId) throws Exception {
        boolean isAvail = false;
        SelectQuery sq = new SelectQueryImpl(Table.getTable("NetworkCredentials"));
        sq.addSelectColumn(Column.getColumn("NetworkCredentials", "*"));
        sq.setCriteria(new Criteria(Column.getColumn("NetworkCredentials", "NETWORKID"), nwId, QueryConstants.EQUAL));
        DataObject credDO = DataAccessUtil.getInstance().get(sq);

        if (credDO.containsTable("NetworkCredentials")) {
            isAvail = true;
        }
        return isAvail;
    }

    /**
     * Replaces the resource's discovery details by deleting any existing rows for resId and then
     * adding one new row, so two calls leave one row holding the latest values. Null ids are
     * stored as null.
     */
    public void saveScanCredential(Long resId, Long domainId, Long networkId, Long deviceTypeId, Long credId) throws Exception {
        DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("DiscoveryDetails", "RESOURCEID"), resId, QueryConstants.EQUAL));
        DataObject credDO = ResourcesUtil.getInstance().constructDataObject();
        Row ddR = new Row("DiscoveryDetails");
        ddR.set("RESOURCEID", resId);
        ddR.set("DEVICETYPEID", deviceTypeId);
        ddR.set("DOMAINID", domainId);
        ddR.set("NETWORKID", networkId);
        ddR.set("CREDENTIALID", credId);
        credDO.addRow(ddR);
        ResourcesUtil.getInstance().add(credDO);
    }

    /**
     * Decides whether a machine name refers to this server. It matches "localhost", the local host
     * name or canonical name ignoring case, or the text form of the local InetAddress exactly.
     * Failing those, a dotted name matches when its first label equals the host name. Example:
     * with host name srv1, "SRV1.lan" matches through its first label. Resolution errors are
     * logged and keep the earlier result; mcName must be non-null.
     */
    public static boolean isLocalHost(String mcName) {
        boolean isServer = false;
        if ("localhost".equalsIgnoreCase(mcName.trim())) {
            isServer = true;
        }
        try {
            InetAddress localHost = InetAddress.getLocalHost();
            String serverName = localHost.getHostName();
            if (localHost.toString().trim().equals(mcName.trim()) || serverName.trim().equalsIgnoreCase(mcName.trim())) {
                isServer = true;
            }
            serverName = localHost.getCanonicalHostName();
            if (serverName.trim().equalsIgnoreCase(mcName.trim())) {
                isServer = true;
            }
            if (!isServer) {
                if ((mcName.indexOf(".")) != -1) {
                    serverName = localHost.getHostName();
                    String tmpmcName = mcName.substring(0, mcName.indexOf("."));
                    if (serverName.equalsIgnoreCase(tmpmcName)) {
                        isServer = true;
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while checking the device is localhost or not - {0} ", e.getMessage());
        }
        return isServer;
    }

    /*
     * Returns the excluded device list from the cache, loading it from the DB when it is not cached.
     */
    public LinkedList<String> getExcludedList() throws Exception {
        // Entries come from two tables, and both are listed so the cache entry is tied to changes
        // in either.
        List tableNames = new ArrayList();
        tableNames.add("ExcludeDevice");
        tableNames.add("TempExcludeDeviceList");
        LinkedList excluedDeviceList = (LinkedList) CacheManager.getCacheRepository().getFromCache("EXCLUDED_LIST", tableNames, true);
        if (excluedDeviceList == null) {
            DataObject excluedDeviceListDO = DataAccessUtil.getInstance().get("ExcludeDevice", (Criteria) null);
            DataObject tempExcluedDeviceListDO = DataAccessUtil.getInstance().get("TempExcludeDeviceList", (Criteria) null);
            // When either table has rows, names from both are concatenated, permanent entries
            // first.
            if (((excluedDeviceListDO != null) && excluedDeviceListDO.containsTable("ExcludeDevice")) || ((tempExcluedDeviceListDO != null) && tempExcluedDeviceListDO.containsTable("TempExcludeDeviceList"))) {
                LinkedList<String> temp = new LinkedList<>();
                if (excluedDeviceListDO != null) {
                    Iterator excluedDeviceListRows = excluedDeviceListDO.getRows("ExcludeDevice");
                    while (excluedDeviceListRows.hasNext()) {
                        Row excluedDeviceListRow = (Row) excluedDeviceListRows.next();
                        String excluedDevice = (String) excluedDeviceListRow.get("DEVICENAME");
                        temp.add(excluedDevice);
                    }
                }
                if (tempExcluedDeviceListDO != null) {
                    Iterator tempExcluedDeviceListRows = tempExcluedDeviceListDO.getRows("TempExcludeDeviceList");
                    while (tempExcluedDeviceListRows.hasNext()) {
                        Row excluedDeviceListRow = (Row) tempExcluedDeviceListRows.next();
                        String excluedDevice = (String) excluedDeviceListRow.get("DEVICENAME");
                        temp.add(excluedDevice);
                    }
                }
                if (temp != null) {
                    excluedDeviceList = temp;
                    CacheManager.getCacheRepository().addToCache("EXCLUDED_LIST", excluedDeviceList, tableNames);
                }
            } // If the DB tables are empty, a placeholder entry is cached
            else {
                // The placeholder keeps the empty state in the cache, so later calls skip both
                // queries until the entry is dropped; callers never see it because it is turned
                // into null below.
                LinkedList<String> temp = new LinkedList<>();
                temp.add("tempData");
                excluedDeviceList = temp;
                CacheManager.getCacheRepository().addToCache("EXCLUDED_LIST", excluedDeviceList, tableNames);
            }
        }
        // A cached list holding only the placeholder means there are no exclusions and is reported
        // as null, which callers must handle.
        if (excluedDeviceList != null && excluedDeviceList.size() == 1 && "tempData".equals(excluedDeviceList.get(0))) {
            logger.log(Level.INFO, "Returning null, since the EXCLUDEDEVICE table is empty.");
            return null;
        } else {
            return excluedDeviceList;
        }
    }

    /**
     * Checks a machine name or address against the exclude list in stages. First come an exact
     * case-insensitive entry or an address inside a listed range, then, for non-addresses, the
     * part before the first dot. After DNS resolution it checks the canonical name, its first
     * label, the resolved address and any range holding it. An unresolvable name is checked again
     * only as given. A null name or no exclusions gives false.
     */
    public boolean isExcludeFromScan(String wsName) throws Exception {
        if (wsName != null) {
            LinkedList<String> excludeList = getExcludedList();
            if (excludeList != null) {
                if (StringUtil.getInstance().containsCaseInsensitive(wsName, excludeList) || isIpAddressInRanges(excludeList, wsName)) {
                    logger.log(Level.INFO, "In scan Excluded List before ping: {0}", wsName);
                    return true;
                } else if (!ScanUtil.getInstance().isValidIp(wsName) && StringUtil.getInstance().containsCaseInsensitive(wsName.split("\\.")[0], excludeList)) {
                    logger.log(Level.INFO, "In scan Excluded List before ping: {0}", wsName);
                    return true;
                } else {
                    InetAddress ip = InetAddress.getLocalHost();
                    try {
                        // Resolution may go to DNS and throws UnknownHostException for unknown
                        // names, so it runs only after the cheaper text checks.
                        ip = InetAddress.getByName(wsName); // java.net.UnknownHostException
                        String fqdn = ip.getCanonicalHostName();
                        String simpleName = fqdn.split("\\.")[0];
                        String ipAddr = ip.getHostAddress();
                        logger.log(Level.INFO, "workstation fqdn: {0} simpleName: {1} ipaddress: {2} in LIST: {3}", new Object[]{fqdn, simpleName, ipAddr, excludeList});
                        // Case-insensitive match against the exclude list
                        if ((StringUtil.getInstance().containsCaseInsensitive(fqdn, excludeList)) || (StringUtil.getInstance().containsCaseInsensitive(simpleName, excludeList)) || (StringUtil.getInstance().containsCaseInsensitive(ipAddr, excludeList)) || isIpAddressInRanges(excludeList, ipAddr)) {
                            logger.log(Level.INFO, "In scan Excluded List after ping success: {0}", wsName);
                            return true;
                        }
                    } catch (UnknownHostException ex) {
                        if (StringUtil.getInstance().containsCaseInsensitive(wsName, excludeList)) {
                            logger.log(Level.INFO, "In scan Excluded List after ping fail: {0}", wsName);
                            return true;
                        }
                    }
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Resolves a workstation name to its id through AssetUtil and defers to the id form. A null or
     * unknown name, or any exception, gives false, meaning scanning counts as enabled.
     */
    public boolean isScanDisabled(String wsName) {
        Boolean isScanDisabled = false;
        try {
            Long resourceId = null;
            if (wsName != null) {
                resourceId = AssetUtil.getInstance().getWorkstationId(wsName);
            }
            if (resourceId != null) {
                isScanDisabled = isScanDisabled(resourceId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isScanDisabled;
    }

    /**
     * Reads the resource's state id and that state's details JSON; scanning counts as disabled
     * only when the key isscanenabled, looked up in lower case, is present and false. A missing
     * state, a missing key or any exception gives false.
     */
    public boolean isScanDisabled(Long resourceId) {
        Boolean isScanDisabled = false;
        try {
            JSONObject json = null;
            if (resourceId != null) {
                Long stateId = ScanUtil.getInstance().getResourceStateId(resourceId);
                if (stateId != null) {
                    json = ResourceStateInfoUtil.getInstance().getResourceStateDetails(stateId);
                    if (json.has("ISSCANENABLED".toLowerCase())) {
                        isScanDisabled = !json.optBoolean("ISSCANENABLED".toLowerCase());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isScanDisabled;
    }

    /**
     * Makes the stored exclude list match a comma-separated list. Names in the input but not the
     * table are inserted, names in the table but not the input are deleted, and each change goes
     * to the admin audit history and a system log summary. Tokens are not trimmed. Example: table
     * {a,b} with input "b,c" inserts c and deletes a. Null input changes nothing;
     * handleAddScanExclude, by contrast, only adds.
     */
    public void addExcluedDeviceList(String excludeListString, Long currentLoginId) throws Exception {
        DataObject excludeDeviceDO = ResourcesUtil.getInstance().constructDataObject();
        Long currentTime = System.currentTimeMillis();
        if (excludeListString != null) {
            String[] tmp = excludeListString.split(",");
            Set<String> setA = new HashSet<>(Arrays.asList(tmp));
            Set<String> setB = new HashSet<>();
            Set<String> setInsert = new HashSet<>();
            Set<String> setDelete = new HashSet<>();

            DataObject excluedDeviceListDO = DataAccessUtil.getInstance().get("ExcludeDevice", (Criteria) null);
            if (excluedDeviceListDO != null && excluedDeviceListDO.containsTable("ExcludeDevice")) {
                Iterator excluedDeviceListRows = excluedDeviceListDO.getRows("ExcludeDevice");
                while (excluedDeviceListRows.hasNext()) {
                    Row excluedDeviceListRow = (Row) excluedDeviceListRows.next();
                    String excluedDevice = (String) excluedDeviceListRow.get("DEVICENAME");
                    setB.add(excluedDevice);
                }
            }

            // setInsert holds the input names not yet stored.
            setInsert.addAll(setA);
            setInsert.removeAll(setB);

            if (!setInsert.isEmpty()) {
                Iterator<String> i = setInsert.iterator();
                while (i.hasNext()) {
                    String token = i.next();
                    // Empty tokens, such as the middle of "a,,b", are not stored.
                    if (token != null && !token.equals("")) {
                        Row excludeDeviceRow = new Row("ExcludeDevice");
                        excludeDeviceRow.set("DEVICENAME", token);
                        excludeDeviceRow.set("USERID", currentLoginId);
                        excludeDeviceRow.set("EXCLUDEDTIME", currentTime);
                        excludeDeviceDO.addRow(excludeDeviceRow);
                    }
                }
                // All new rows are added in a single call before any auditing.
                ResourcesUtil.getInstance().add(excludeDeviceDO);

                if (!setInsert.contains("")) {
                    Iterator it = excludeDeviceDO.getRows("ExcludeDevice");
                    while (it.hasNext()) {
                        Row row = (Row) it.next();
                        HashMap<String, Object> paraMap = new HashMap<>();
                        paraMap.put("module", "scan_settings_excludeip");
                        paraMap.put("operation", "add");
                        paraMap.put("entityId", row.getLong("EXCLUDEID"));
                        paraMap.put("currentValue", row.getString("DEVICENAME"));
                        DataObject dataObject = ResourcesUtil.getInstance().constructDataObject();
                        dataObject.addRow(row);
                        AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(dataObject, null, paraMap);
                    }
                }
                ServiceDeskUtil.getInstance().populateSystemLog("AESetting", "Scan Exclude", "Added device to Exclude IP/Device list : " + setInsert, "", 2, 1);

            }

            // setDelete holds stored names missing from the input.
            setDelete.addAll(setB);
            setDelete.removeAll(setA);
            if (!setDelete.isEmpty()) {
                // One paraMap is reused for every deletion, with entityId and previousValue
                // overwritten each time.
                HashMap<String, Object> paraMap = new HashMap<>();
                paraMap.put("module", "scan_settings_excludeip");
                paraMap.put("operation", "delete");
                Iterator<String> i = setDelete.iterator();
                while (i.hasNext()) {
                    String token = i.next();
                    Criteria excludeDeviceDeleteCriteria = new Criteria(new Column("ExcludeDevice", "DEVICENAME"), token, QueryConstants.EQUAL);
                    // The row is read before it is deleted, so its id and name can go into the
                    // audit entry.
                    DataObject deleteDO = ResourcesUtil.getInstance().get("ExcludeDevice", excludeDeviceDeleteCriteria);
                    paraMap.put("entityId", deleteDO.getFirstRow("ExcludeDevice").getLong("EXCLUDEID"));
                    paraMap.put("previousValue", deleteDO.getFirstRow("ExcludeDevice").getString("DEVICENAME"));
                    ResourcesUtil.getInstance().delete(excludeDeviceDeleteCriteria);
                    AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(null, deleteDO, paraMap);
                }
                ServiceDeskUtil.getInstance().populateSystemLog("AESetting", "Scan Exclude", "Deleted device from Exclude IP/Device list : " + setDelete, "", 2, 3);
            }
        }
    }

    /**
     * Adds each selected asset, given as a numeric id, to the exclude list under its asset name,
     * with one add per asset. A failure on one asset, such as an existing entry or a bad id, is
     * logged and the loop moves on. Added rows are written to the admin audit history, and one
     * system log entry at the end lists the names.
     */
    public void handleAddScanExclude(String[] selectedList, Long currentLoginId) throws Exception {
        DataObject excludeDeviceDO = null;
        Long currentTime = System.currentTimeMillis();
        if (selectedList != null) {
            String token = null;
            Set<String> setInsert = new HashSet<>();
            for (int i = 0; i < selectedList.length; i++) {
                try {
                    // A fresh DataObject per asset keeps a failed add from carrying its row into
                    // the next attempt.
                    excludeDeviceDO = ResourcesUtil.getInstance().constructDataObject();
                    token = AssetUtil.getInstance().getAssetName(new Long(selectedList[i]));
                    setInsert.add(token);
                    Row excludeDeviceRow = new Row("ExcludeDevice");
                    excludeDeviceRow.set("DEVICENAME", token);
                    excludeDeviceRow.set("USERID", currentLoginId);
                    excludeDeviceRow.set("EXCLUDEDTIME", currentTime);
                    excludeDeviceDO.addRow(excludeDeviceRow);
                    ResourcesUtil.getInstance().add(excludeDeviceDO);
                    Iterator it = excludeDeviceDO.getRows("ExcludeDevice");
                    while (it.hasNext()) {
                        Row row = (Row) it.next();
                        HashMap<String, Object> paraMap = AdminAuditHistoryUtil.getParamMapForAdminAudit("add", "scan_settings_excludeip", row.getLong("EXCLUDEID"), row.getString("DEVICENAME"));
                        DataObject dataObject = ResourcesUtil.getInstance().constructDataObject();
                        dataObject.addRow(row);
                        AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(dataObject, null, paraMap);
                    }
                } catch (Exception e) {
                    logger.log(Level.INFO, "Exclude Duplicate value - {0} ", e);
                }
            }
            ServiceDeskUtil.getInstance().populateSystemLog("AESetting", "Scan Exclude", "Added device to Exclude IP/Device list : " + setInsert, "", 2, 1);
        }
    }

    public boolean isIpAddressInRanges(List<String> ranges, String ipAdd) throws Exception {
        if (!ScanUtil.getInstance().isValidIp(ipAdd)) {
            return false;
        }
        Iterator<String> rangeIterator = ranges.iterator();
        while (rangeIterator.hasNext()) {
            String range = rangeIterator.next();
            String minIp = null;
            String maxIp = null;
            // The limit of 2 splits at the first dash only.
            List<String> ips = new ArrayList<>(Arrays.asList(range.split("-", 2)));
            if (ips.size() != 2) {
                continue;
            }
            minIp = ips.get(0);
            maxIp = ips.get(1);
            if (ScanUtil.getInstance().isValidIp(minIp) && ScanUtil.getInstance().isValidIp(maxIp) && compareIPs(maxIp, minIp) && compareIPs(ipAdd, minIp) && compareIPs(maxIp, ipAdd)) {
                return true;
            }
        }
        return false;
    }

    public boolean compareIPs(String ip1, String ip2) {
        String[] ip1AsArray = ip1.split("\\.");
        String[] ip2AsArray = ip2.split("\\.");
        for (int i = 0; i < 4; ++i) {
            int ip1Num = Integer.parseInt(ip1AsArray[i]);
            int ip2Num = Integer.parseInt(ip2AsArray[i]);
            if (ip1Num > ip2Num) {
                return true;
            } else if (ip1Num < ip2Num) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks the host name, VM name and address against conf/Asset/ExcludeVirtualMachines.xml,
     * loaded into excludedVms on first use; matching is exact and case-sensitive. The first
     * attribute of each virtualMachine element is taken as the entry, and a load failure is logged
     * and leaves the set with whatever was read.
     */
    private boolean isInVMExcludeList(String vmHostName, String vmName, String vmIPAddress) {
        logger.log(Level.INFO, "is In isInVMExcludeList:");
        if (excludedVms == null) {
            logger.log(Level.INFO, "Loading vmexcludeList");
            excludedVms = new HashSet();
            String fileName = SDDataManager.getInstance().getRootDir() + "conf" + File.separator + "Asset" + File.separator + "ExcludeVirtualMachines.xml";
            File file = new File(fileName);
            try (FileInputStream is = new FileInputStream(file)) {

                DocumentBuilder db = SecurityUtil.getDocumentBuilder();
                Document doc = db.parse(file);
                Element docEle = doc.getDocumentElement();
                NodeList vms = docEle.getElementsByTagName("virtualMachine");

                if (vms != null) {
                    int length = vms.getLength();
                    for (int i = 0; i < length; i++) {
                        Node vm = vms.item(i);
                        excludedVms.add(vm.getAttributes().item(0).getNodeValue());
                    }

                }

            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error while checking for VM in VM Exclude List: ");
                e.printStackTrace();
            }
        }
        if (excludedVms != null) {
            if (excludedVms.contains(vmHostName)) {
                logger.log(Level.INFO, "{0} in vm Exclude List.", vmHostName);
                return true;
            }
            if (excludedVms.contains(vmName)) {
                logger.log(Level.INFO, "{0} in vm Exclude List.", vmName);
                return true;
            }
            if (excludedVms.contains(vmIPAddress)) {
                logger.log(Level.INFO, "{0} in vm Exclude List.", vmIPAddress);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the TOKENID of the row holding this audit token, or null when none matches; with
     * several matches, the first row returned decides.
     */
    public Long getAuditTokenId(String auditToken) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AuditTokens"));
        query.addSelectColumn(Column.getColumn("AuditTokens", "TOKENID"));
        query.setCriteria(new Criteria(Column.getColumn("AuditTokens", "AUDITTOKEN"), auditToken, QueryConstants.EQUAL));
        DataObject dObj = DataAccessUtil.getInstance().get(query);
        if (!dObj.isEmpty()) {
            return (Long) dObj.getFirstRow("AuditTokens").get("TOKENID");
        }
        return null;
    }

    /**
     * Links a scan run to a network by setting NETWORKID on its token row;
     * getLatestRunningScanForNetwork finds runs through this column.
     */
    public void updateLastScanForNetwork(Long networkId, Long auditId) throws Exception {
        UpdateQuery upQuery = new UpdateQueryImpl("AuditTokens");
        upQuery.setUpdateColumn("NETWORKID", networkId);
        upQuery.setCriteria(new Criteria(Column.getColumn("AuditTokens", "TOKENID"), auditId, QueryConstants.EQUAL));
        DataAccessUtil.getInstance().update(upQuery);
    }

    /**
     * Domain counterpart of updateLastScanForNetwork, setting DOMAINID on the token row.
     */
    public void updateLastScanForDomain(Long domainId, Long auditId) throws Exception {
        UpdateQuery upQuery = new UpdateQueryImpl("AuditTokens");
        upQuery.setUpdateColumn("DOMAINID", domainId);
        upQuery.setCriteria(new Criteria(Column.getColumn("AuditTokens", "TOKENID"), auditId, QueryConstants.EQUAL));
        DataAccessUtil.getInstance().update(upQuery);
    }

    /**
     * Delegates with no site id.
     */
    public Long registerAuditToken(String auditToken, Long scanTypeId, String description) throws Exception {
        return registerAuditToken(auditToken, scanTypeId, description, null);
    }

    /**
     * Creates the audit token row for a new scan run, starting now with TOTALCOUNT 0 and status
     * IN_PROGRESS, and returns the TOKENID from the row that add returns. The site id is stored
     * only under an MSP license and is otherwise ignored.
     */
    public Long registerAuditToken(String auditToken, Long scanTypeId, String description, Long siteId) throws Exception {
        logger.log(Level.INFO, "Registering new scan with audit token: {0}", new Object[]{auditToken});
        Row atRow = new Row("AuditTokens");
        atRow.set("AUDITTOKEN", auditToken);
        atRow.set("SCANSTARTTIME", new Timestamp(System.currentTimeMillis()));
        atRow.set("DESCRIPTION", description);
        atRow.set("SCANTYPEID", scanTypeId);
        atRow.set("TOTALCOUNT", 0L);
        atRow.set("DISCOVERY_STATUS", "IN_PROGRESS");
        if(ServiceDeskUtil.isMSPLicense()){
            atRow.set("SITEID", siteId);
        }
        DataObject dob = DataAccessUtil.getInstance().constructDataObject();
        dob.addRow(atRow);
        dob = DataAccessUtil.getInstance().add(dob);
        return (Long) dob.getFirstRow("AuditTokens").get("TOKENID");
    }

    // Finds the latest scan started for a network that is IN_PROGRESS
    public Long getLatestRunningScanForNetwork(Long networkId) throws Exception {
        // Among the IN_PROGRESS runs linked to the network, returns the token id with the latest
        // SCANSTARTTIME, or null when there are none. A later row replaces the pick only when
        // strictly later, so ties keep the first row read.
        SelectQuery selQuery = new SelectQueryImpl(Table.getTable("AuditTokens"));
        selQuery.addSelectColumn(Column.getColumn("AuditTokens", "TOKENID"));
        selQuery.addSelectColumn(Column.getColumn("AuditTokens", "SCANSTARTTIME"));
        Criteria c = new Criteria(Column.getColumn("AuditTokens", "NETWORKID"), networkId, QueryConstants.EQUAL);
        c = c.and(new Criteria(Column.getColumn("AuditTokens", "DISCOVERY_STATUS"), "IN_PROGRESS", QueryConstants.EQUAL));
        selQuery.setCriteria(c);

        DataObject dObj = DataAccessUtil.getInstance().get(selQuery);
        // Starts at the epoch, so a start time at or before it is never picked.
        Timestamp lowestTimestamp = new Timestamp(0);
        Long auditId = null;

        if (dObj.containsTable("AuditTokens")) {
            Iterator<Row> rowiter = dObj.getRows("AuditTokens");
            Row currRow = null;
            while (rowiter.hasNext()) {
                currRow = rowiter.next();
                Timestamp currTs = (Timestamp) currRow.get("SCANSTARTTIME");
                if (currTs.after(lowestTimestamp)) {
                    lowestTimestamp = currTs;
                    auditId = (Long) currRow.get("TOKENID");
                }
            }
        } else {
            return null;
        }
        return auditId;
    }

    /**
     * Finds an existing workstation for a scanned machine, preferring its service tag and falling
     * back to its name. The tag is used only when it is non-blank, not "-", free of a fixed vendor
     * token in any case and valid by AssetUtil. It is also skipped for a virtual machine while
     * SKIP_ST_OVERRIDE_IF_VM (default true) is on. Any exception is logged, and whatever id was
     * found so far, usually null, is returned.
     */
    public Long getExistingWorkstationId(String name, String serviceTag, Document doc) {
        Long sdpID = null;
        try {
            logger.log(Level.INFO, "In getExistingWorkstationId");
            Boolean skipStOverrideIfVm = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("SKIP_ST_OVERRIDE_IF_VM", "ServiceTagOverride", "true"));
            Boolean isVirtualMachine = XMLUtil.getInstance().getIsVirtualMachine(doc);
            if ((serviceTag != null && !"".equals(serviceTag.trim()) && !"-".equals(serviceTag.trim())) && serviceTag.toLowerCase().indexOf("vmware") == -1 && (!(skipStOverrideIfVm && isVirtualMachine)) && AssetUtil.getInstance().isValidServiceTag(serviceTag)) {
                logger.log(Level.INFO, "Entered Service Tag checks");
                // Only the first SystemInfo row with that tag is used.
                Criteria stCriteria = new Criteria(Column.getColumn("SystemInfo", "SERVICETAG"), serviceTag, QueryConstants.EQUAL, false);
                DataObject dObj = DataAccessUtil.getInstance().get("SystemInfo", stCriteria);
                if (dObj != null && dObj.containsTable("SystemInfo")) {
                    logger.log(Level.INFO, "Obtaining Service tag from SYSTEMINFO");
                    Row sysRow = dObj.getFirstRow("SystemInfo");
                    sdpID = (Long) sysRow.get("WORKSTATIONID");
                    logger.log(Level.INFO, "Workstation ID from serviceTag :: {0}", new Object[]{sdpID});
                    return sdpID;
                }
            }
            if (name != null) {
                logger.log(Level.INFO, "Entered non Service Tag checks");
                sdpID = AssetUtil.getInstance().getWorkstationId(name);
                if (sdpID != null) {
                    logger.log(Level.INFO, "Workstation ID from name :: {0}", new Object[]{sdpID});
                    return sdpID;
                }
            }
            logger.log(Level.INFO, "Exit getExistingWorkstationId");
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while getting existing workstation id :: {0}", new Object[]{e.getMessage()});
        }
        return sdpID;
    }

    /**
     * A VM is valid only when none of its host name, VM name or address is on the scan exclude
     * list and none is in the VM exclude file; the checks stop at the first hit.
     */
    public boolean isVirtualMachineValid(Properties vmProp) throws Exception {
        String vmHostName = (String) vmProp.get("Name");
        String vmIPAddress = (String) vmProp.get("VMIPAddress");
        String vmName = (String) vmProp.get("VMName");
        boolean isValid = false;
        DiscoveryUtil.getInstance();
        if (isExcludeFromScan(vmHostName)) {
        } else if (isExcludeFromScan(vmName)) {
        } else if (isExcludeFromScan(vmIPAddress)) {
        } else if (isInVMExcludeList(vmHostName, vmName, vmIPAddress)) {
        } else {
            isValid = true;
        }
        return isValid;
    }
    
    /**
     * Runs the warranty preconditions in order and stops at the first failure, writing a localized
     * errorMessage into responseJSON and returning false. The checks are a minimum DC build, a
     * role to create or modify workstations, a helpdesk that is not retired, a state that is not
     * disposed or expired, a configured DC server, a known DC resource id, a valid service tag and
     * a supported manufacturer. dcResourceId is put into responseJSON once known, so it is present
     * even if the last two checks fail.
     */
    public boolean isWarrantyPreCheckValid(Long entityId, JSONObject responseJSON, SDResourceBundle bnd) throws Exception {
        int dcBuild = UEMMetaDataUtil.getBuildNumber();
        // Builds below the fixed threshold are refused with the generic unavailable message.
        if (dcBuild < 114250601) {
            logger.log(Level.WARNING, "For this DC build {0}  not support the Fetch warranty feature", dcBuild);
            responseJSON.put("errorMessage", bnd.getString("sdp.warranty.resource.unavailable"));
            return false;
        }
        boolean isAssetModifyRoleExist = ServiceDeskUtil.getInstance().isUserContainsRole("ModifyInventoryWS");
        boolean isAssetCreateRoleExist = ServiceDeskUtil.getInstance().isUserContainsRole("CreateInventoryWS");
        // Either role is enough to pass.
        if (!isAssetModifyRoleExist && !isAssetCreateRoleExist) {
            logger.log(Level.WARNING, "User does not have the required role for entityId: {0}", entityId);
            responseJSON.put("errorMessage", bnd.getString("sdp.warranty.resource.unavailable"));
            return false;
        }
        Long helpdeskId = MDHThreadLocal.getHelpdesk();
        if (MDHSettings.getInstance().isRetiredHelpdesk(helpdeskId)) {
            logger.log(Level.WARNING, "Helpdesk is retired for entityId: {0}", entityId);
            responseJSON.put("errorMessage", bnd.getString("sdp.warranty.resource.unavailable"));
            return false;
        }
        Long stateId = ScanUtil.getInstance().getResourceStateId(entityId);
        if (ResourceStateInfoUtil.getInstance().isDisposedORExpiredStateId(stateId)) {
            logger.log(Level.WARNING, "Resource is disposed or expired for entityId: {0}", entityId);
            responseJSON.put("errorMessage", bnd.getString("sdp.warranty.resource.unavailable"));
            return false;
        }
        // This is the only check that reports the server-not-reachable message; every other
        // failure uses the generic one.
        if (!DCBundlingUtil.getInstance().isDCConfigured()) {
            logger.log(Level.WARNING, "DC server not configured/reachable for entityId: {0}", entityId);
            responseJSON.put("errorMessage", bnd.getString("sdp.warranty.dcserver.notreachable"));
            return false;
        }
        Long dcResourceId = DCBundlingUtil.getInstance().getDCResourceIdFromAPI(entityId);
        // An id of -1 is treated the same as no id.
        if (dcResourceId == null || dcResourceId == -1) {
            logger.log(Level.WARNING, "Invalid resource ID for entityId: {0}", entityId);
            responseJSON.put("errorMessage", bnd.getString("sdp.warranty.resource.unavailable"));
            return false;
        }
        responseJSON.put("dcResourceId", dcResourceId);
        if (!AssetUtil.getInstance().isValidServiceTag(entityId)) {
            logger.log(Level.WARNING, "Invalid service tag for entityId: {0}", entityId);
            responseJSON.put("errorMessage", bnd.getString("sdp.warranty.resource.unavailable"));
            return false;
        }
        String manufacturerShortName = getManufacturerShortName(entityId);
        if (!WARRANTY_SUPPORTED_VENDORS.contains(manufacturerShortName)) {
            logger.log(Level.WARNING, "Unsupported manufacturer '{0}' for entityId: {1}", new Object[]{manufacturerShortName, entityId});
            responseJSON.put("errorMessage", bnd.getString("sdp.warranty.resource.unavailable"));
            return false;
        }
        return true;
    }

    /**
     * Reduces the SystemInfo manufacturer to a short bucket name through case-insensitive
     * substring checks in a fixed order, where the first hit wins. A missing row, a blank name or
     * "--" gives "--", and unmatched names give "others". Because short tokens are matched as
     * substrings, any manufacturer text containing one of them lands in that bucket.
     */
    private String getManufacturerShortName(Long entityId) throws Exception {
        logger.log(Level.INFO, "Entered getManufacturerShortName method with entityId {0}", entityId);
        Row entityRow = AssetUtil.getInstance().getSystemInfoRow(entityId);
        String manufacturerName = (entityRow != null) ? entityRow.getString("MANUFACTURER") : "--";
        logger.log(Level.INFO, "Manufacturer name for entityId {0} is {1}", new Object[]{entityId, manufacturerName});
        if (manufacturerName == null || manufacturerName.trim().isEmpty() || manufacturerName.equals("--")) {
            return "--";
        }
        String lowerCaseName = manufacturerName.toLowerCase();
        if (lowerCaseName.contains("dell")) {
            return "Dell";
        } else if (lowerCaseName.contains("hp") || lowerCaseName.contains("hewlett")) {
            return "HP";
        } else if (lowerCaseName.contains("toshiba")) {
            return "Toshiba";
        } else if (lowerCaseName.contains("lenovo")) {
            return "Lenovo";
        } else if (lowerCaseName.contains("apple") || lowerCaseName.contains("mac")) {
            return "Apple";
        } else {
            return "others";
        }
    }
    
    /**
     * Reads the stored warranty_expiry of an asset and returns it only when it is a Long; any
     * other type, null or a read error gives null.
     */
    public Long getExpiryDateOfResource(Long sdpResourceId) {
        final String methodName = "getExpiryDateOfResource";
        logger.log(Level.INFO, "Entered into {0} with resourceId: {1}", new Object[]{methodName, sdpResourceId});
        try{
            Object resourceObj = SDPAPIUtil.getFieldValueFromDB("asset", sdpResourceId, "warranty_expiry");
            if (resourceObj != null && (resourceObj instanceof Long) ) {
                Long warrantyValue = (Long)resourceObj;
                logger.log(Level.WARNING, "Warranty of this resourceId: {0} is {1}", new Object[]{sdpResourceId, warrantyValue});
                return warrantyValue;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while fetching resource info for resourceId: {0}, Error: {1}", new Object[]{sdpResourceId, e.getMessage()});
            return null;
        }
        logger.log(Level.WARNING, "Warranty of this resourceId: {0} is invalid", new Object[]{sdpResourceId});
        return null;
    }

    /**
     * Runs the pre-checks, then asks DCAPIChannel to scan the warranty for the dcResourceId they
     * stored. A non-empty reply returns with responseJSON holding only the pre-check output. A
     * null or empty reply sets errorMessage to the internal error text. Exceptions are logged and
     * rethrown.
     */
    public void processDCResourceWarranty(Long entityId, JSONObject responseJSON, SDResourceBundle bnd) throws Exception {
        final String methodName = "processDCResourceWarranty";
        logger.log(Level.INFO, "Entered into {0} action", methodName);
        try {

            boolean isPreValidation  = isWarrantyPreCheckValid(entityId, responseJSON, bnd);
            logger.log(Level.INFO, "DC warranty prevalidation status: {0}", isPreValidation);
            if(!isPreValidation) {
                return;
            }
            // Reads the id that isWarrantyPreCheckValid stored; it is there whenever the checks
            // passed.
            Long dcResourceId = responseJSON.optLong("dcResourceId");
            JSONObject warrantyResponse = DCAPIChannel.getInstance().scanSystemWarranty(dcResourceId);
            if (warrantyResponse != null && !warrantyResponse.isEmpty()) {
                return;
            }else {
                logger.log(Level.INFO, "warrantyJSON is null / empty");
                String internalError = bnd.getString("sdp.warranty.message.internalerror");
                // An empty reply has no status key, so both the null and the empty case end up
                // with the internal error text.
                responseJSON.put("errorMessage", warrantyResponse != null ? warrantyResponse.optString("status", internalError) : internalError);
            }
        }
        catch(Exception e){
            logger.log(Level.SEVERE, "Exception while process DCResource warranty {0}", e);
            throw e;
        }
    }
    
    /**
     * Sets an asset's warranty expiry from a yyyy-MM-dd date read as GMT, using the update API for
     * a workstation or a server as chosen by component type. Other component types make no call
     * and only log a failure, and any exception is logged and swallowed.
     */
    private void updateResourceWarranty(Long sdpResourceId, String expiryDate){
        final String methodName = "updateResourceWarranty";
        logger.log(Level.INFO, "Entered into {0} with resourceId {1} and expiryDate {2}", new Object[]{methodName, sdpResourceId, expiryDate});
        try{
            Long expiryDateLong = ServiceDeskUtil.getLongFromDate(expiryDate, "GMT", "yyyy-MM-dd");
            JSONObject inputData = new JSONObject();
            JSONObject warranty_expiry = new JSONObject();
            // The payload has the shape {"warranty_expiry": {"value": <long value>}}.
            warranty_expiry.put("value", expiryDateLong);
            inputData.put("warranty_expiry", warranty_expiry);
            Long componentId = new DepreciationUtil().getComponentId(sdpResourceId);
            String componentType = AssetUtil.getInstance().getComponentType(componentId);
            APIRequest apiRequest = null;
            if (componentType.equalsIgnoreCase("Workstation")) {
                apiRequest = SDPAPIUtil.invokeUpdateAPI("workstation", sdpResourceId, null, inputData, ServiceDeskUtil.getInstance().getUserId(), Boolean.TRUE, Boolean.TRUE, Boolean.TRUE, Boolean.FALSE, null, Boolean.FALSE, Boolean.FALSE);
            } else if (componentType.equalsIgnoreCase("Server")) {
                apiRequest = SDPAPIUtil.invokeUpdateAPI("server", sdpResourceId, null, inputData, ServiceDeskUtil.getInstance().getUserId(), Boolean.TRUE, Boolean.TRUE, Boolean.TRUE, Boolean.FALSE, null, Boolean.FALSE, Boolean.FALSE);
            }
            if((apiRequest != null) && SDPAPIUtil.isAPICallSuccessfull(apiRequest)){
                logger.log(Level.INFO, "Warranty of the resource {0} is {1} is updated successfully", new Object[]{sdpResourceId, expiryDateLong});
            }else {
                logger.log(Level.INFO, "Warranty api of the resource {0} is failed", new Object[]{sdpResourceId});
            }
        }
        catch(Exception e){
            logger.log(Level.SEVERE, "Exception while update resource warranty data {0}", e.getMessage());
        }
    }
    
    /**
     * Reverse of getMemoryType: maps a display name, matched exactly and case-sensitively, to its
     * code as text, for example "DDR-2" gives "21"; unknown names and null give "-".
     */
    public String getMemoryTypeId(String memoryType) {
        String res = "-";
        if (memoryType != null) {
            try {
                switch (memoryType) {
                    case "DRAM":
                        res = "2";
                        break;
                    case "Synchronous DRAM":
                        res = "3";
                        break;
                    case "Cache DRAM":
                        res = "4";
                        break;
                    case "EDO":
                        res = "5";
                        break;
                    case "EDRAM":
                        res = "6";
                        break;
                    case "VRAM":
                        res = "7";
                        break;
                    case "SRAM":
                        res = "8";
                        break;
                    case "RAM":
                        res = "9";
                        break;
                    case "ROM":
                        res = "10";
                        break;
                    case "Flash":
                        res = "11";
                        break;
                    case "EEPROM":
                        res = "12";
                        break;
                    case "FEPROM":
                        res = "13";
                        break;
                    case "EPROM":
                        res = "14";
                        break;
                    case "CDRAM":
                        res = "15";
                        break;
                    case "3DRAM":
                        res = "16";
                        break;
                    case "SDRAM":
                        res = "17";
                        break;
                    case "SGRAM":
                        res = "18";
                        break;
                    case "RDRAM":
                        res = "19";
                        break;
                    case "DDR":
                        res = "20";
                        break;
                    case "DDR-2":
                        res = "21";
                        break;
                }
            } catch (Exception e) {
                logger.log(Level.INFO, "Exception while geting memory type id : {0}", new Object[]{e.getMessage()});
            }
        }
        return res;
    }

}
