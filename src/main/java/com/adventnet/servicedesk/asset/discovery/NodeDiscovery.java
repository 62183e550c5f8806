/*
 * Runs asset scans on devices, domains and networks, and records each result or failure through
 * the asset API. The core scanDevice picks a scanner from the device type last discovered. If that
 * fails, it falls back to scanUnknownDevice, which runs the scanners not yet tried until one
 * completes. The request overload wraps the core scanDevice, while the XML overload passes pushed
 * data to ScanDataAPIHandler. Scanners climb credentials from an explicit id to the device's, the
 * domain's and the network's, one level per getScanCredentails call. They park exceptions on the
 * DiscoveryObject for scanDevice to choose and throw.
 */
package com.adventnet.servicedesk.asset.discovery;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.software.repository.SoftwareRepository;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.externalcache.ExternalCacheRepositoryImpl;
import com.calvodex.servicedesk.loadbalancer.LoadbalancerSynchronized;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import javax.transaction.Transaction;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.servicedesk.asset.util.AuditUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.regex.Matcher;
import javax.servlet.http.HttpServletRequest;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import com.adventnet.servicedesk.asset.util.DiscoveryUtil;
import com.adventnet.servicedesk.asset.util.XMLUtil;
import com.calvodex.servicedesk.asset.util.SDPJobManager;
import com.calvodex.servicedesk.asset.util.ScanUtil;
import org.w3c.dom.Document;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.asset.dc.DCAPIChannel;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.helpdesk.util.UEMMetaDataUtil;
import java.util.Arrays;
import com.adventnet.persistence.cache.CacheManager;
import java.util.List;
import com.adventnet.servicedesk.asset.OUHandler;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.AssetDOUtil;
import java.net.InetAddress;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.servicedesk.asset.ComputerSystemInfo;
import com.adventnet.servicedesk.asset.OperatingSystemInfo;
import com.calvodex.servicedesk.asset.util.SCCMUtil;
import com.calvodex.servicedesk.asset.util.SDPDCScanBundle;

public class NodeDiscovery {
    /**
     * Holds the single instance, created on the first getInstance call. getInstance is
     * synchronized on the class, so two first callers cannot both construct it and run the startup
     * SoftwareList queries twice in this JVM.
     */
    private static NodeDiscovery nd = null;
    
    private static Logger logger = Logger.getLogger(NodeDiscovery.class.getName());
    /**
     * Hold the SOFTWAREID values of SoftwareList entries that carry an edition suffix (with) or
     * match a base name in sqlSoftwares exactly (without). These fields are only a local fallback:
     * the getters replace them with the copy in the external cache whenever the cache returns one,
     * and the setters write both.
     */
    private static ArrayList sqlWithEdition = new ArrayList();
    private static ArrayList sqlWithoutEdition = new ArrayList();
    /**
     * Base names used by groupSQLEditions. The startup query matches them exactly for the
     * without-edition list, and as the prefix of a LIKE pattern name + " (*" for the with-edition
     * list. Later single entries are checked against them by substring and by case-insensitive
     * equality.
     */
    private static String[] sqlSoftwares = {"microsoft sql server 2000", "microsoft sql server 2005", "microsoft sql server 2008", "microsoft sql server 2008 R2", "microsoft sql server 2012", "microsoft sql server 2000 (64-bit)", "microsoft sql server 2005 (64-bit)", "microsoft sql server 2008 (64-bit)", "microsoft sql server 2008 R2 (64-bit)", "microsoft sql server 2012 (64-bit)"};

    private static final String WMI_SCAN = "WMI_SCAN";
    private static final String SSH_TELNET_SCAN = "SSH_TELNET_SCAN";
    private static final String XML_SCAN = "XML_SCAN";

    /**
     * These values equal the keys getNetworkCredentials puts in its result map. The lookups in
     * scanUnixDevice, scanVMware, scanSNMPDevice and scanCiscoPhone spell the same text as
     * literals, so renaming a value here does not change the keys those methods read.
     */
    private static final String WINDOWS_CREDENTIALS = "WINDOWS_CREDENTIALS";
    private static final String UNIX_CREDENTIALS = "UNIX_CREDENTIALS";
    private static final String VMWARE_CREDENTIALS = "VMWARE_CREDENTIALS";
    private static final String SNMP_CREDENTIALS = "SNMP_CREDENTIALS";
    private static final String SNMPV3_CREDENTIALS = "SNMPV3_CREDENTIALS";
    private static final String CISCO_CREDENTIALS = "CISCO_CREDENTIALS";
    public static final String AUDIT_FAILED = "FAILED";

    private static final String INVENTORY_MODULE_NAME = "Inventory";


    /**
     * Scan type names. getDiscoveryTypeConstant resolves them to ids by looking them up as
     * TYPENAME in DiscoveryTypeConstants, so each value must equal a stored name exactly. Several
     * are also written as literals in this class, for example in isOtherAppScan and in the
     * scanType comparisons of scanAgentDevice.
     */
    public static final String DOMAIN_SCAN = "Domain scan";
    public static final String NETWORK_SCAN = "Network scan";
    public static final String SCHEDULE_SCAN = "Schedule scan";
    public static final String DISTRIBUTED_SCAN = "Distributed asset Scan";
    public static final String NEW_SCAN = "New scan";
    public static final String SCAN_NOW = "Scan now";
    public static final String STANDALONE_AUDIT = "Standalone audit";
    public static final String LISTVIEW_SCAN = "List view scan";
    public static final String SCRIPT_SCAN = "Script scan";
    public static final String SCAN_AT_BOOT = "Scan at boot";
    public static final String AGENT_MODE = "Agent mode";
    public static final String WMI_MODE = "Wmi mode";
    public static final String SCCM_SCAN = "SCCM Connector";
    public static final String AUTOMATIC_SCAN = "Automatic Scan";
    public static final String DC_SCAN = "UEM Agent";
    public static final String GROUP_SCAN = "Group Scan";
    public static final String SOLARWINDS_SCAN = "Solarwinds Connector";

    public static final String MDM_SCAN = "MDM Agent";
    
    /**
     * Keys into the external cache, built from the upper-cased simple class name plus a suffix,
     * for example NODEDISCOVERY followed by SQLWITHEDITION. Any process using the same cache reads
     * and overwrites the same entries.
     */
    private static final String NODEDISCOVERY_SQLWITHEDITION = NodeDiscovery.class.getSimpleName().toUpperCase() + "SQLWITHEDITION";
    private static final String NODEDISCOVERY_SQLWITHOUTEDITION = NodeDiscovery.class.getSimpleName().toUpperCase() + "SQLWITHOUTEDITION";
    private static final String NODEDISCOVERY_SCANSWLINUX=NodeDiscovery.class.getSimpleName().toUpperCase() + "SCANSWLINUX";
    
    /**
     * Last value of the Linux software scan flag seen here. getScanSWLinux replaces it with the
     * cached value whenever one exists, so this field decides the result only while the cache has
     * no entry.
     */
    private static boolean scan_sw_linux = false;

    
    /**
     * ENT_NAME_PATTERN captures the text inside the first pair of parentheses. FLD_NAME_PATTERN
     * also captures what follows the closing parenthesis, after any spaces. For a display name
     * "(Processor) Speed" they yield "Processor" and "Speed", which addAuditResult uses to key
     * modified-hardware messages by entity.
     */
    private static final Pattern ENT_NAME_PATTERN = Pattern.compile("\\(([^)]+)\\)");
    private static final Pattern FLD_NAME_PATTERN = Pattern.compile("\\(([^)]+)\\)\\s*(.*)");
       
      
    /**
     * Fills the edition lists once with the null-name form of groupSQLEditions. That form appends
     * the ids it finds to the lists read from the cache, without checking for ids already present.
     */
    private NodeDiscovery() throws Exception {
        init();
        groupSQLEditions(null, null);
    }

    /**
     * Writes the flag to the static field and to the external cache, so later getScanSWLinux calls
     * see it wherever the cache is shared. The flag is global, not per host: turning it on makes
     * every later unix scan collect software.
     */
    public static void setScanSWLinux(boolean scanSWLinux) throws Exception {
        scan_sw_linux=scanSWLinux;
        ExternalCacheRepositoryImpl.getInstance().addToCache(NODEDISCOVERY_SCANSWLINUX, scanSWLinux);
    }

    /**
     * Cache first. A non-null cached value overwrites the static field and is returned, while a
     * null from the cache returns the last local value. The cast relies on this key holding a
     * Boolean, which is what setScanSWLinux stores.
     */
    public static boolean getScanSWLinux() throws Exception {
        Object scanSWLinuxObj = ExternalCacheRepositoryImpl.getInstance().getFromCache(NODEDISCOVERY_SCANSWLINUX);
        if (scanSWLinuxObj != null) {
            scan_sw_linux=(Boolean) scanSWLinuxObj;
        }        
        return scan_sw_linux;
    }

    
    
    /**
     * Replaces the static reference with the given list and publishes it. groupSQLEditions passes
     * back the same list it got from getSqlWithEdition after adding ids to it, so the cache entry
     * is rewritten with the grown list.
     */
    private static void setSqlWithEdition(ArrayList sqlWithEdition) throws Exception {
        NodeDiscovery.sqlWithEdition = sqlWithEdition;
        ExternalCacheRepositoryImpl.getInstance().addToCache(NODEDISCOVERY_SQLWITHEDITION, sqlWithEdition);
    }
    
    /**
     * Same cache-first rule as getScanSWLinux: the cached list, when present, replaces the static
     * one and is returned. Callers add to the returned list in place, then hand it back to
     * setSqlWithEdition to publish it.
     */
    private static ArrayList getSqlWithEdition() throws Exception {
        Object sqlWithEditionObj = ExternalCacheRepositoryImpl.getInstance().getFromCache(NODEDISCOVERY_SQLWITHEDITION);
        if (sqlWithEditionObj != null) {
            sqlWithEdition=(ArrayList) sqlWithEditionObj;
        }        
        return sqlWithEdition;
    }

    private static void setSqlWithoutEdition(ArrayList sqlWithoutEdition) throws Exception {
        NodeDiscovery.sqlWithoutEdition = sqlWithoutEdition;
        ExternalCacheRepositoryImpl.getInstance().addToCache(NODEDISCOVERY_SQLWITHOUTEDITION, sqlWithoutEdition);
    }
    
    /**
     * Mirror of getSqlWithEdition for the base-name list; the returned list is modified by the
     * caller and republished through setSqlWithoutEdition.
     */
    private static ArrayList getSqlWithoutEdition() throws Exception {
        Object sqlWithoutEditionObj = ExternalCacheRepositoryImpl.getInstance().getFromCache(NODEDISCOVERY_SQLWITHOUTEDITION);
        if (sqlWithoutEditionObj != null) {
            sqlWithoutEdition=(ArrayList) sqlWithoutEditionObj;
        }        
        return sqlWithoutEdition;
    }
    
    private void init() throws Exception {
        logger = Logger.getLogger(NodeDiscovery.class.getName());
    }

    /**
     * Keeps the two SQL id lists current. With a null name it queries SoftwareList for every base
     * name and every edition variant, which the constructor does at startup. With a name and id it
     * classifies one newly added entry. Both modes end by writing the lists back to the external
     * cache, so the lists read at the start must be the ones modified.
     */
    private void groupSQLEditions(String softwareName, Long softId) throws Exception {
        ArrayList sqlWithEdition=getSqlWithEdition();
        ArrayList sqlWithoutEdition=getSqlWithoutEdition();
        
        if(softwareName == null) {
            // First query: the exact names in sqlSoftwares, passed as a cloned array so the
            // criteria does not hold the static table. Every matching SOFTWAREID is appended to
            // the without-edition list, with no check for ids already there.
            Criteria sqlCriteria = new Criteria(Column.getColumn("SoftwareList", "SOFTWARENAME"),sqlSoftwares.clone(), QueryConstants.IN, false);
            DataObject softwareDO = SoftwareUtil.getInstance().getAllSoftware(sqlCriteria);

            Row swRow; 
            Long softwareId;
            Iterator itr = softwareDO.getRows("SoftwareList");
            while (itr.hasNext()) {
                swRow = (Row) itr.next();
                if (swRow != null) {
                    softwareId = (Long) swRow.get("SOFTWAREID");
                    sqlWithoutEdition.add(softwareId);
                }
            }
            // Builds one OR chain of LIKE terms, one per base name, each of the form name + " (*";
            // the first term starts the chain. For ten names this gives ten terms. A stored name
            // made of a base name plus " (Standard Edition)" matches, while the bare base name
            // does not, because the pattern requires the space and the opening parenthesis.
            int i = 0;
            Criteria sqlEditionCri = null;
            int sqlSoftwaresCount=sqlSoftwares.length;
            
            for (i = 0; i < sqlSoftwaresCount; i++) {
                if (sqlEditionCri == null) {
                    sqlEditionCri = new Criteria(Column.getColumn("SoftwareList", "SOFTWARENAME"), sqlSoftwares[i] + " (*", QueryConstants.LIKE, false);
                } else {
                    sqlEditionCri = sqlEditionCri.or(new Criteria(Column.getColumn("SoftwareList", "SOFTWARENAME"), sqlSoftwares[i] + " (*", QueryConstants.LIKE, false));
                }
            }

            // Every row matching any edition pattern is appended to the with-edition list, again
            // without a duplicate check.
            DataObject sqlWithEditionDO = SoftwareUtil.getInstance().getAllSoftware(sqlEditionCri);
            Iterator itr1 = sqlWithEditionDO.getRows("SoftwareList");
            while (itr1.hasNext()) {
                swRow = (Row) itr1.next();
                if (swRow != null) {
                    softwareId = (Long) swRow.get("SOFTWAREID");
                    sqlWithEdition.add(softwareId);
                }

            }

        } else {
            // Per-entry mode runs only for a non-null id whose lower-cased name contains the
            // common prefix of the sqlSoftwares names. Anything else leaves the lists unchanged,
            // but the cache is still rewritten at the end. An id goes into at most one list: once
            // it joins the with-edition list, isSQLWithOutEdition is false and the base-name check
            // is skipped.
            if (softId != null && softwareName.toLowerCase().indexOf("microsoft sql server") != -1) {
                new SoftwareUtil();
                int i = 0, sqlSoftwaresCount=sqlSoftwares.length;
                boolean isSQLWithOutEdition = true;
                if (sqlWithEdition.indexOf(softId) == -1) {
                    for (i = 0; i < sqlSoftwaresCount; i++) {
                        // Edition test: the lower-cased name must contain one of the base names
                        // and also the word edition. For a base name followed by " Standard
                        // Edition" both substrings are found and the id joins the with-edition
                        // list. The search stops at the first base name that fits.
                        if (softwareName.toLowerCase().indexOf(sqlSoftwares[i]) != -1 && softwareName.toLowerCase().indexOf("edition") != -1) {
                            sqlWithEdition.add(softId);
                            isSQLWithOutEdition = false;
                            break;
                        }
                    }
                }
                // Base-name test: the whole name must equal a base name ignoring case, so a name
                // with any extra text is not added here. In this mode the indexOf guards keep an
                // id from being added twice to either list.
                if (sqlWithoutEdition.indexOf(softId) == -1 && isSQLWithOutEdition) {
                    for (i = 0; i < sqlSoftwaresCount; i++) {
                        if (sqlSoftwares[i].equalsIgnoreCase(softwareName.toLowerCase())) {
                            sqlWithoutEdition.add(softId);
                            break;
                        }
                    }
                }
            }
        }
        setSqlWithEdition(sqlWithEdition);
        setSqlWithoutEdition(sqlWithoutEdition);
    }
    
    /**
     * Returns the singleton, creating it on first use. The flag is read from the cache before
     * creation, and on the first call a Scan_Linux_SW value in the GlobalConfig cache overrides
     * it. Each call then writes the flag back with setScanSWLinux, so the cache entry is
     * republished even when nothing changed. The local scan_sw_linux shadows the static field of
     * the same name.
     */
    public static synchronized NodeDiscovery getInstance() throws Exception {
    	boolean scan_sw_linux=getScanSWLinux();
        if (nd == null) {
            nd = new NodeDiscovery();            
            DataObject gcDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
            if (gcDO != null && gcDO.containsTable("GlobalConfig")) {
                // The stored PARAMVALUE is text. Boolean.valueOf gives true only for "true" in any
                // letter case, so any other non-null text turns the flag off. A missing row keeps
                // the value read from the cache.
                String tmpStr = (String) gcDO.getValue("GlobalConfig", "PARAMVALUE", new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "Scan_Linux_SW", QueryConstants.EQUAL));
                if (tmpStr != null) {
                    scan_sw_linux=Boolean.valueOf(tmpStr);
                    
                }
            }
        }
        setScanSWLinux(scan_sw_linux);
        return nd;
    }


    /**
     * True exactly when AssetUtil finds a workstation id for the name; no other state is
     * consulted.
     */
    public boolean isNodeAlreadyDiscovered(String nodeName) throws Exception {
        boolean alreadyDiscovered = false;

        if (AssetUtil.getInstance().getWorkstationId(nodeName) != null) {
            alreadyDiscovered = true;
        } else {
            alreadyDiscovered = false;
        }
        return alreadyDiscovered;
    }

    /**
     * LIKE with no added wildcard, so a plain name matches only itself, while a '*' in the name
     * acts as a wildcard, as in the patterns groupSQLEditions builds. True when at least one
     * DiscoveryConfiguration row matches.
     */
    public boolean isNetworkAlreadyDiscovered(String networkName) throws Exception {
        Criteria c = new Criteria(Column.getColumn("DiscoveryConfiguration", "NETWORKADDRESS"), networkName, QueryConstants.LIKE);
        DataObject dObject = DataAccessUtil.getInstance().get("DiscoveryConfiguration", c);
        boolean alreadyDiscovered = false;
        if (dObject.containsTable("DiscoveryConfiguration")) {
            alreadyDiscovered = true;
        }
        return alreadyDiscovered;
    }

    /**
     * Maps scanned software onto stored SoftwareList rows. Each incoming SoftwareList name is
     * resolved to a stored SOFTWAREID, and the name is inserted when missing. The incoming
     * SoftwareInfo row that used the incoming id is rewritten with the stored id into the returned
     * DataObject. SWInstallationKeyInfo and SWUsageInfo rows are copied across unchanged. An empty
     * input returns an empty DataObject, and rows with a null name are skipped.
     */
    private DataObject addSoftwareList(DataObject dObject) throws Exception {
        DataObject returnDO = com.adventnet.servicedesk.utils.ResourcesUtil.getInstance().constructDataObject();
        if (dObject.isEmpty()) {
            return  returnDO;
        }
        Iterator iterator = dObject.getRows("SoftwareList");
        Row tempRow = null, row = null;
        String softwareName = "";
        Long softwareId = null;
        // Type id given to inserted software whose incoming row carries no SOFTWARETYPEID.
        Long swTypeId = new SoftwareRepository().getSoftwareTypeId("UnIdentified");

        // Name lookups and inserts run while holding this singleton's monitor and a
        // LoadbalancerSynchronized resource, which try-with-resources closes when the block exits,
        // normally or by exception. Within one JVM this keeps two scans from both missing the same
        // name and both inserting it.
        synchronized (this) {
            try ( LoadbalancerSynchronized sync = new LoadbalancerSynchronized()){

        	// One pass collects all names, so the existing rows can be fetched with a single IN
        	// query instead of one query per name.
        	ArrayList swNames = new ArrayList();
        	while(iterator.hasNext()){
                    row = (Row) iterator.next();
                    swNames.add((String)row.get("SOFTWARENAME"));
                }
            //  getting the existing list of software
            	Criteria swCriteria = new Criteria(Column.getColumn("SoftwareList", "SOFTWARENAME"),swNames.toArray(),QueryConstants.IN,false);
            	DataObject softwareDO = DataAccessUtil.getInstance().get("SoftwareList",swCriteria);
            	// Turns true at the first name not found in the prefetched rows and is never reset
            	// within this call. From that row on, groupSQLEditions runs for every later row
            	// too. That method changes nothing for names without the common SQL prefix.
            	boolean updateSoftwareList = false;
                Iterator itr = dObject.getRows("SoftwareList");
                while (itr.hasNext()) {
                    row = (Row) itr.next();
                    softwareName = (String) row.get("SOFTWARENAME");
                    // The incoming row's own SOFTWAREID, read before any lookup. It is only the
                    // key linking this row to its SoftwareInfo row in the input, not a stored id.
                    Object swId = row.get("SOFTWAREID");
                    if (softwareName == null) {
                        continue;
                    } else {
                    	softwareId = null;
                    	if(softwareDO != null && softwareDO.containsTable("SoftwareList")){
                    		Criteria Criteria1 = new Criteria(Column.getColumn("SoftwareList", "SOFTWARENAME"), softwareName, QueryConstants.EQUAL,false);
                    		Row swRow = softwareDO.getRow("SoftwareList", Criteria1);
                    		if(swRow != null){
                    			softwareId = (Long) swRow.get("SOFTWAREID");
                    		}              		
                    	}
                        
                        // Not in the prefetched set, so the table is queried again by name before
                        // inserting. A row added since the prefetch is then reused rather than
                        // inserted a second time.
                        if (softwareId == null) {
                            updateSoftwareList = true;
                            Criteria c = new Criteria(Column.getColumn("SoftwareList", "SOFTWARENAME"), softwareName, QueryConstants.EQUAL,false);
                            DataObject tempDO = DataAccessUtil.getInstance().get("SoftwareList", c);
                            if (tempDO.isEmpty()) {
                                tempDO = com.adventnet.servicedesk.utils.ResourcesUtil.getInstance().constructDataObject();
                                Long managedSwTypeId = (Long) row.get("SOFTWARETYPEID"); 
                                if(managedSwTypeId == null){
                                    row.set("SOFTWARETYPEID",swTypeId); 
                                }
                               
                                tempDO.addRow(row);

                                // The insert runs outside the caller's transaction: that
                                // transaction is suspended first and resumed in finally, so the
                                // new SoftwareList row is committed on its own. On a
                                // DataAccessException the name is skipped with continue after
                                // finally has resumed the transaction. In that case no
                                // SoftwareInfo row is returned for the name.
                                Transaction txn1 = null;
                                logger.log(Level.INFO, "Transction is being suspended to avoid dead lock .....");
                                txn1 = com.adventnet.servicedesk.utils.ResourcesUtil.getInstance().getUserTransaction().suspend();
                                try {
                                    tempDO = com.adventnet.servicedesk.utils.ResourcesUtil.getInstance().add(tempDO);
                                } catch (DataAccessException dae) {
                                    logger.log(Level.SEVERE, "Exception while adding Software entry in SoftwareList table.", dae);
                                    continue;
                                } finally {
                                    if (txn1 != null) {
                                        com.adventnet.servicedesk.utils.ResourcesUtil.getInstance().getUserTransaction().resume(txn1);
                                        logger.log(Level.INFO, "Transaction is being resumed .....");
                                    }
                                }
                                tempRow = tempDO.getFirstRow("SoftwareList");
                                softwareId = (Long) tempRow.get("SOFTWAREID");
                                // The inserted row is added to the prefetched set, so a repeated
                                // name later in the same input is found there and not inserted
                                // again.
                                softwareDO.addRow(tempRow);
                            } else {
                                tempRow = tempDO.getFirstRow("SoftwareList");
                                softwareId = (Long) tempRow.get("SOFTWAREID");
                            }

                        }
                        // Only the first SoftwareInfo row carrying the incoming id is taken. If
                        // none exists, a bare SoftwareInfo row holding just SOFTWAREID is
                        // returned, so every resolved name yields exactly one SoftwareInfo row.
                        Row swInfoRow = null;
                        Criteria c = new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"),swId,QueryConstants.EQUAL);
                        Iterator tempIterator = dObject.getRows("SoftwareInfo", c);
                        if(tempIterator.hasNext()){
                        	 swInfoRow = (Row)tempIterator.next();
                             swInfoRow.set("SOFTWAREID", softwareId);
                             returnDO.addRow(swInfoRow);
                        } else {
                             swInfoRow = new Row("SoftwareInfo");
                             swInfoRow.set("SOFTWAREID", softwareId);
                             returnDO.addRow(swInfoRow);
                        }
                        
                       if(updateSoftwareList){
                    	  groupSQLEditions(softwareName, softwareId);
                       }
                    }
                }
            }
        }

        // Installation-key and usage rows are passed through as they are; their software ids are
        // not remapped here.
        Iterator tempIterator = dObject.getRows("SWInstallationKeyInfo");
        while (tempIterator.hasNext()) {            
            Row keyRow = (Row)tempIterator.next();
            returnDO.addRow(keyRow);
        }

        tempIterator = dObject.getRows("SWUsageInfo");
        while(tempIterator.hasNext()){            
            Row swUsageInfoRow = (Row)tempIterator.next();            
            returnDO.addRow(swUsageInfoRow);
        }
        return returnDO;
    }



    /**
     * Sets the column to the trimmed property text only when the key is present, leaving the row's
     * existing value otherwise; for example " abc " is stored as "abc".
     */
    private void setIfNeeded(Row row, String column, Properties prop, String key) {
        String str = (String) prop.get(key);
        if (str != null) {
            row.set(column, str.trim());
        }
    }


    /**
     * Fetches the installed software over the telnet/SSH handler and removes duplicates. A
     * ServiceDeskException from the handler is logged and yields an empty list, so a software
     * failure does not fail the hardware scan. Names are compared lower-cased and the first row
     * wins. For example, rows named Foo, foo and Bar, plus one with no Name, give Foo and Bar.
     */
    private ArrayList getSWDiscoveredForLinux(String nodeName, Properties credProp) throws Exception {
        ArrayList list = null;
        try {
            list = TelnetHandler.getInstance().getSoftwareList(nodeName, credProp);
        } catch (ServiceDeskException sde) {
            logger.log(Level.INFO,"Software discovery Exception for workstation : {0}", nodeName);
            sde.printStackTrace();
        }
        
        
        ArrayList<Properties> newArr=new ArrayList<>();
        if (list == null) {
            return newArr;
        }
        
        Set uniqueSwNameSet=new HashSet();
        
        
        for (int i = 0; i < list.size(); i++) {
            Properties row = (Properties) list.get(i);
            Object swNameObj = row.get("Name");
            String swName = swNameObj != null ? swNameObj.toString() : null;
            if( swName != null && !uniqueSwNameSet.contains(swName.toLowerCase())) {
                uniqueSwNameSet.add(swName.toLowerCase());
                newArr.add(row);
            }
        }
        return newArr; 



}

    /**
     * Resolves the scanned software with addSoftwareList. It then stamps every returned
     * SoftwareInfo row with the WORKSTATIONID of the first SystemInfo row and adds it to
     * agentHWData. A SystemInfo row must exist whenever any software resolves. With no software,
     * agentHWData is returned untouched.
     */
    private DataObject updateSWtoHWDO(DataObject agentHWData, DataObject swDO)throws Exception{        
        swDO = addSoftwareList(swDO);
        
        if(!swDO.isEmpty()){
           
           Row tempRow = agentHWData.getFirstRow("SystemInfo"); 
           Object wsId= tempRow.get("WORKSTATIONID");
           
           Long workstationId = (Long)tempRow.get("WORKSTATIONID");

           Iterator iterator = swDO.getRows("SoftwareInfo");
           while(iterator.hasNext()){
               tempRow = (Row) iterator.next();               
               tempRow.set("WORKSTATIONID", wsId);     
               Long softwareId = (Long) tempRow.get("SOFTWAREID");
               agentHWData.addRow(tempRow);
         }
           
        }
       return agentHWData;
    }

    /**
     * Turns each raw command output into a Vector through TelnetHandler.convertToVector, keyed by
     * the same command name; the input table is not changed.
     */
    public Hashtable modifyTheDataForLinuxScan( String hostName, Hashtable ht) throws Exception{
        Hashtable outputHash = new Hashtable();
        Enumeration e = ht.keys();
        while(e.hasMoreElements()){
            String command = (String)e.nextElement();
            Vector vec = TelnetHandler.getInstance().convertToVector(hostName, command, (String)ht.get(command));
            outputHash.put(command, vec);
        }
        return outputHash;
    }
    /**
     * Maps each given software name to its type name. The join is an inner one, so a name without
     * a matching SoftwareType row is missing from the map, as is any name not stored at all. The
     * list must hold at least one name, since the first one seeds the criteria. For example,
     * ["A","B"] gives name = A OR name = B.
     */
    private HashMap getSoftwareType(ArrayList swList) throws Exception{
            Table table = Table.getTable("SoftwareType");
            SelectQueryImpl selectQuery = new SelectQueryImpl(table);
            Column selectColumn1 = Column.getColumn("SoftwareList", "SOFTWARENAME");
            Column selectColumn2 = Column.getColumn("SoftwareType", "SOFTWARETYPE");
            Column selectColumn3 = Column.getColumn("SoftwareList", "SOFTWAREID");
            Column selectColumn4 = Column.getColumn("SoftwareType", "SOFTWARETYPEID");
            Column selectColumn5 = Column.getColumn("SoftwareList", "SOFTWARETYPEID");
            selectQuery.addSelectColumn(selectColumn1);
            selectQuery.addSelectColumn(selectColumn2);
            selectQuery.addSelectColumn(selectColumn3);
            selectQuery.addSelectColumn(selectColumn4);
            selectQuery.addSelectColumn(selectColumn5);
            Join join = new Join("SoftwareType", "SoftwareList", new String[]{"SOFTWARETYPEID"}, new String[]{"SOFTWARETYPEID"}, Join.INNER_JOIN);
            selectQuery.addJoin(join);
            Column column = Column.getColumn("SoftwareList", "SOFTWARENAME");
            Criteria criteria = new Criteria(column, swList.get(0), QueryConstants.EQUAL);
            for (int i = 1; i <= swList.size()-1; i++) {
                Criteria orCriteria = new Criteria(column, swList.get(i), QueryConstants.EQUAL);
                criteria = criteria.or(orCriteria);
            }
            selectQuery.setCriteria(criteria);
            DataObject wsDo = DataAccessUtil.getInstance().get(selectQuery);            
            HashMap hashMap = new HashMap();
            Iterator namesIterator = wsDo.getRows("SoftwareList");
            while (namesIterator.hasNext()) {
                Row namesRow = (Row) namesIterator.next();
                Row typePk = new Row("SoftwareType");
                typePk.set("SOFTWARETYPEID", namesRow.get("SOFTWARETYPEID"));
                // The type row is found within the same result by its primary key, using a Row
                // that holds only SOFTWARETYPEID.
                Row typesRow = wsDo.getFirstRow("SoftwareType", typePk);
                hashMap.put(namesRow.get("SOFTWARENAME"), typesRow.get("SOFTWARETYPE"));
            }
            return hashMap;
    }

   
    /**
     * Builds the scan-result view for a request from the asset's latest history entry. It reads
     * the OPERATION_IDENTIFIER of the history group linked to the audit id. It then asks the asset
     * API for the newest _history entry with that identifier. Its diff items are sorted into
     * software added/deleted lists and hardware added/removed/modified maps keyed by entity name.
     * These become request attributes, and the success message depends on whether any change was
     * found. Every exception is logged and swallowed.
     */
    private void addAuditResult(HttpServletRequest request, DiscoveryObject disObj)
	{
		try
		{
			Boolean diffSet= false;
			Long wsId = disObj.getDeviceId();
			Long assetHistoryId =  disObj.getAuditId();
			String tokenId=null;
			SelectQuery selQuery = new SelectQueryImpl(Table.getTable("AssetHistory"));
			// join type 2: inner join
			selQuery.addJoin(new Join("AssetHistory", "AssetHistoryGroup", new String[]{"GROUP_ID"}, new String[]{"HISTORYID"}, Join.INNER_JOIN));
			// When the audit id has no group row, tokenId stays null and the API search below runs
			// with a null value.
			selQuery.addSelectColumn(Column.getColumn("AssetHistory", "HISTORYID"));
			selQuery.addSelectColumn(Column.getColumn("AssetHistory", "RESOURCEID"));
	        selQuery.addSelectColumn(Column.getColumn("AssetHistoryGroup", "HISTORYID"));
	        selQuery.addSelectColumn(Column.getColumn("AssetHistoryGroup", "OPERATION_IDENTIFIER"));
			// comparator 0: equal
			Criteria c1 = new Criteria(Column.getColumn("AssetHistory", "HISTORYID"), assetHistoryId, QueryConstants.EQUAL);
			selQuery.setCriteria(c1);
			DataObject dObj = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(selQuery);
			if (dObj != null && dObj.containsTable("AssetHistoryGroup")) 
			{
				Row row = dObj.getFirstRow("AssetHistoryGroup");
				tokenId = row.getString("OPERATION_IDENTIFIER");
			}
			JSONObject inputData = new JSONObject();
			JSONObject listInfo = new JSONObject();
			// Paging asks for one row sorted by id descending from index 1, so only the newest
			// history entry matching the identifier comes back.
			listInfo.put("sort_order","desc");
			listInfo.put("sort_field","id");
			listInfo.put("start_index",1);
			listInfo.put("row_count",1);
			JSONObject searchCriteria = new JSONObject();
			searchCriteria.put( "field", "operation_identifier");
			searchCriteria.put( "condition", "is"); 
			searchCriteria.put("value",tokenId);
			listInfo.put("search_criteria", searchCriteria);
			inputData.put("list_info", listInfo);
			String apiName = ScanDataAPIHandler.getInstance().getAssetModuleApiName(wsId);
			String apiPluralName = ScanDataAPIHandler.getInstance().getAssetModuleApiPluralName(wsId);
			HashMap addedHWHashMap = new HashMap();
			HashMap removedHWHashMap = new HashMap();
			HashMap modifiedHWHashMap = new HashMap();	
			ArrayList addList = new ArrayList();
			ArrayList deleteList = new ArrayList();
			// GET on apiPluralName/wsId/_history as the logged-in user, with the search built
			// above. The API names come from the module the asset id belongs to.
			APIRequest apiRequest = SDPAPIUtil.invokeConvenienceOperation(apiName, null , apiPluralName + "/" + wsId + "/_history", EntityOperation.GET, inputData, SDPAPIUtil.getLoggedInUser(), "_history", null, true, true, false, false,null,false);
			JSONObject response = apiRequest.result.er.getResultJSON(EntityOperation.GET);
			// Diffs are read only when the response carries both response_status and history and
			// the id is a workstation. Otherwise an error is logged and every collection stays
			// empty, which leads to the no-change message below.
			if(response!=null && !response.isEmpty() && response.has("response_status") && response.has("history") && AssetUtil.getInstance().isWorkstation(wsId))
			{
                String getStatus = response.optJSONArray("response_status").getJSONObject(0).optString("status");
				if(getStatus!= null && "success".equals(getStatus))
				{
					logger.log(Level.SEVERE, "asset history fetched successfully");
					JSONArray historyArr = response.optJSONArray("history");
					// Only the first history entry is used, which with the paging above is the
					// newest match. A missing diff array makes length() throw, and the outer catch
					// logs it.
					JSONArray diffArr = historyArr.optJSONObject(0).optJSONArray("diff");
					for(int i=0;i<diffArr.length();i++)
					{
						try
						{
							JSONObject diffObject = diffArr.optJSONObject(i);
							JSONObject fieldObject = diffObject.optJSONObject("field");
							String disName = fieldObject.optString("display_name");
							// Software items are those whose display name contains "softwares" in
							// any letter case; "Added" and "Deleted" are matched case-sensitively.
							// current_value holds the software name, later passed to
							// getSoftwareType. optString returns an empty string, not null, for a
							// missing value.
							if(disName.toLowerCase().contains("softwares"))
							{
								if(disName.contains("Added"))
								{
									String secPk = diffObject.optString("current_value");
									if(secPk!=null)addList.add(secPk);
								}
								else if(disName.contains("Deleted"))
								{
									String secPk = diffObject.optString("current_value");
									if(secPk!=null)deleteList.add(secPk);
								
								}
							}
							else
							{
								if(disName.contains("Added"))
								{
									String secPk = diffObject.optString("current_value");
									ArrayList ll = new ArrayList();
									// The entity name is the display name with "Added" removed and
									// trimmed, so "Memory Module Added" becomes "Memory Module".
									// Values for the same entity collect in one list.
									String entityName = StringUtils.replace(disName, "Added", "");
									entityName=entityName.trim();
									if(addedHWHashMap.containsKey(entityName)) 
									{
										ll = (ArrayList) addedHWHashMap.get(entityName);
                                        ll.add(secPk);
									}
									else{
										if(secPk!=null)ll.add(secPk);
									}
									addedHWHashMap.put(entityName,ll);
								}
								else if(disName.contains("Deleted"))
								{
									String secPk = diffObject.optString("current_value");
                                    ArrayList ll = new ArrayList();
                                    String entityName = StringUtils.replace(disName, "Deleted", "");
                                    entityName=entityName.trim();
                                    if(removedHWHashMap.containsKey(entityName)) 
									{
									   ll = (ArrayList) removedHWHashMap.get(entityName);
                                        ll.add(secPk);
									}
									else{
										if(secPk!=null)ll.add(secPk);
									}
									removedHWHashMap.put(entityName,ll);
								} 
								else 
								{
									// Neither added nor deleted, so this is a field change. The
									// value's runtime class decides how it is read. A JSONObject
									// gives its display_value, a class whose simple name contains
									// Bean is read through optJSONObject with the key name, and
									// anything else is read as text. A missing value makes
									// getClass throw, and the per-item catch skips that item.
									String prevValueDataType = diffObject.opt("previous_value").getClass().getSimpleName();
                                    String currValueDataType = diffObject.opt("current_value").getClass().getSimpleName();
                                    String secPkOld=null;
                                    String secPkNew=null;
                                    if(prevValueDataType.equals("JSONObject"))
                                    {
                                        secPkOld = diffObject.optJSONObject("previous_value").optString("display_value");
                                    }
                                    else if(prevValueDataType.contains("Bean"))
                                    {
                                        secPkOld = diffObject.optJSONObject("previous_value").optString("name");
                                    }
                                    else
                                    {
                                        secPkOld = diffObject.optString("previous_value");  
                                    }
                                    if(currValueDataType.equals("JSONObject")){
                                        secPkNew = diffObject.optJSONObject("current_value").optString("display_value");
                                    }
                                    else if(currValueDataType.contains("Bean"))
                                    {
                                        secPkNew = diffObject.optJSONObject("current_value").optString("name");
                                    }
                                    else{
                                        secPkNew = diffObject.optString("current_value");
                                    }
                                    ArrayList ll = new ArrayList();
                                    // Entity and field come from the display name, e.g.
                                    // "(Processor) Speed" gives entity Processor and field Speed.
                                    Matcher matcherForEntity = ENT_NAME_PATTERN.matcher(disName);
                                    String entityName =null;
                                    if (matcherForEntity.find()) {
                                        entityName = matcherForEntity.group(1);
                                    }
                                    Matcher matcherForFieldName =FLD_NAME_PATTERN.matcher(disName);
                                    String fieldName=null;
                                    if(matcherForFieldName.find()){
                                        fieldName = matcherForFieldName.group(2);
                                    }
                                    if(secPkOld!=null && secPkNew!=null)
                                    {
                                        // Empty old or new values print as "-". For example,
                                        // "(Processor) Speed" going from empty to 2400 reads
                                        // "Speed changed from - to 2400". Without parentheses the
                                        // whole display name becomes both the key and the subject
                                        // of the message.
                                        if(secPkOld.equals(""))secPkOld="-";
                                        if(secPkNew.equals(""))secPkNew="-";
                                        if( entityName!=null && fieldName!=null && modifiedHWHashMap.containsKey(entityName))
                                        {
                                            ll = (ArrayList) modifiedHWHashMap.get(entityName);
                                            ll.add(fieldName +" changed from "+ secPkOld +" to " +secPkNew);
                                        }
                                        else if(entityName!=null && fieldName!=null)
                                        {
                                            ll.add(fieldName +" changed from "+ secPkOld +" to " +secPkNew);
                                        }
                                        else{
                                            entityName = disName;
                                            ll.add(entityName +" changed from "+ secPkOld +" to " +secPkNew);
                                        }
                                    }
                                    modifiedHWHashMap.put(entityName,ll);

								}
							}
						}
						catch(Exception ex){
							// A failure in one diff item is logged, and the loop continues with
							// the next item.
							logger.log(Level.SEVERE, "Exception in one asset history row");
						}
                     }
				}
				else{
				   logger.log(Level.SEVERE, "Exception while asset history fetch");
				}
			}
			else{
				logger.log(Level.SEVERE, "Exception while asset history fetch");
			}
			if(!addedHWHashMap.isEmpty())
			{
				request.setAttribute("HW_Added",addedHWHashMap);
				diffSet = true;
			}
			if(!removedHWHashMap.isEmpty())
			{
				request.setAttribute("HW_Removed",removedHWHashMap);
                diffSet = true;
			}
			if(!modifiedHWHashMap.isEmpty())
			{
				request.setAttribute("HW_Modified",modifiedHWHashMap);
                diffSet = true;
			}
			// Software names are turned into a name-to-type map with getSoftwareType before being
			// set; the hardware maps are set as built.
			if(!addList.isEmpty())
			{
				request.setAttribute("Sw_Added",getSoftwareType(addList));
				diffSet = true;
			}
			if(!deleteList.isEmpty())
			{
				request.setAttribute("Sw_Deleted",getSoftwareType(deleteList));
				diffSet = true;
			}
			// With no change found, the page gets the deviceMsg text and the deviceScanned flag.
			// Otherwise it gets the changesMsg text alongside the change attributes set above.
			if(!diffSet)
			{
				ServiceDeskUtil.addSuccessMessage
						(request,
						ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.scanWSAction.deviceMsg"));
				request.setAttribute("deviceScanned", "true");
			}
			else
			{
				ServiceDeskUtil.addSuccessMessage
						(request,
						ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.scanWSAction.changesMsg"));
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception in asset history set");
		}
	}

	/**
	 * Result builder that works from ActionInfo changes instead of the history API. Software rows
	 * are resolved to names and classed as added or deleted. Other rows are kept as added or
	 * removed rows, or as the whole ActionInfo when modified, and AuditUtil turns each group into
	 * a map for the request. A null or empty diff does nothing.
	 */
	private void addAuditResult(HttpServletRequest request, Vector diff)
	{
		if ((diff == null) || (diff.size() == 0)) 
		{
			return;
		}

		ArrayList addList = new ArrayList();
		ArrayList deleteList = new ArrayList();
		ArrayList modifiedHWList = new ArrayList();
		ArrayList addedHWList = new ArrayList();
		ArrayList removedHWList = new ArrayList();

		for (int i = 0; i < diff.size(); i++)
		{
			try
			{
				ActionInfo ai = (ActionInfo)diff.elementAt(i);
				Row row = ai.getValue();
				int operation =  ai.getOperation();
				String tableName = row.getTableName();
				// operation 1: added, 3: deleted, otherwise modified
				if(tableName.equals("SoftwareInfo"))
				{
					Long swId = (Long) row.get("SOFTWAREID");
					// The SoftwareInfo row is replaced by a SoftwareList key row for the lookup.
					// Unknown ids are logged and dropped, and other operations on software rows
					// are ignored.
					row = new Row("SoftwareList");
					row.set("SOFTWAREID",swId);
					DataObject dObject = DataAccessUtil.getInstance().get("SoftwareList",row);
					if(!dObject.isEmpty())
					{
						row =dObject.getFirstRow("SoftwareList");
						String swName=(String) row.get("SOFTWARENAME");
						if(operation==1)
						{
							addList.add(swName);
						}
						else if(operation==3)
						{
							deleteList.add(swName);
						}
					}
					else{
						logger.log(Level.SEVERE, "No sw details available for the softwareid : {0}", swId);
					}
				}
				else{
					// Modified rows keep the whole ActionInfo rather than just its row; that is
					// what processHWModification receives.
					if(operation==1)
						addedHWList.add(row);
					else if(operation==3)
                        removedHWList.add(row);
					else
						modifiedHWList.add(ai);
				}
			}
			catch(Exception e)
			{
				logger.log(Level.SEVERE, "Exception while fetching sw details after audit.",e);
			}
		}

		try
		{
			// Each group is converted and set only when non-empty. One failure here stops the
			// remaining groups, since they share a single try.
			if(addList.size()>0)
			{
				request.setAttribute("Sw_Added",getSoftwareType(addList));
			}
			if(deleteList.size()>0)
			{
				request.setAttribute("Sw_Deleted",getSoftwareType(deleteList));
			}
            if(addedHWList.size()>0)
			{
				logger.log(Level.SEVERE, "!!!!! addedHWList Size - {0}", addedHWList.size());
				HashMap addedHWHashMap = AuditUtil.getInstance().processHWAdditionRemoval(addedHWList);
				if(!addedHWHashMap.isEmpty())
				{
					request.setAttribute("HW_Added",addedHWHashMap);
				}
			}
			if(removedHWList.size()>0)
			{
				logger.log(Level.SEVERE, "!!!!! removedHWList ize - {0}", removedHWList.size());
				HashMap removedHWHashMap = AuditUtil.getInstance().processHWAdditionRemoval(removedHWList);
				if(!removedHWHashMap.isEmpty())
				{
					request.setAttribute("HW_Removed",removedHWHashMap);
				}
			}
			if(modifiedHWList.size()>0)
			{
				logger.log(Level.SEVERE, "!!!!! Size - {0}", modifiedHWList.size());
				HashMap modifiedHWHashMap = AuditUtil.getInstance().processHWModification(modifiedHWList);
				if(!modifiedHWHashMap.isEmpty())
				{
					request.setAttribute("HW_Modified",modifiedHWHashMap);
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Error occurred while processing Hardware changess",e);
		}
	}

	/**
	 * Without a request there is nowhere to show the message, so it is dropped.
	 */
	private void addFailureMessage(HttpServletRequest request, String message, 
			boolean showErrorCode)
	{
		if(request != null)
		{
			ServiceDeskUtil.addFailureMessage(request, message, showErrorCode);
		} 
	}


    /**
     * Scans one device for a UI request. It runs the core scanDevice knowing only the device id,
     * with no credentials, domain or network. On a completed scan it sets the change attributes
     * from the asset history. Excluded and scan-disabled errors are rethrown as they are. Other
     * ServiceDeskExceptions become failure messages on the request and are not rethrown.
     * DataAccessException and other exceptions add a message and are rethrown.
     */
    public void scanDevice(Long deviceId, String auditToken, HttpServletRequest request, String scanType) throws Exception
	{
		DiscoveryObject disObj = null;	
		try  
		{
			disObj = new DiscoveryObject(deviceId, null);
			scanDevice(disObj, null, null, null, null, false, auditToken, scanType);
                      
			if(request != null) 
			{
				Long scannedWsId = disObj.getDeviceId();
			   // The id may have changed during the scan, since the agent path adopts the id its
			   // job reported. Results are added only when an id is set and the scan is marked
			   // complete.
			   if(scannedWsId != null && disObj.isScanCompleted()) 
				{
					addAuditResult(request, disObj);
			}
		    }
	    }
		 catch(ServiceDeskException ae) 
        {
				// The numeric code is mapped back to its error name. Excluded and scan-disabled
				// errors are left for the caller to handle.
				String errorStr = ServiceDeskUtil.getInstance().getAdventNetErrorString(new Integer(ae.getErrorCode()));
				if("ER_WS_EXCLUDED".equals(errorStr) || "ER_STATE_SCAN_DISABLED".equals(errorStr))
				{
					throw ae;
				}

			try
           {
         	if(request != null)
            {
            	if(errorStr != null) 
            	{
                	String errorMsg = ServiceDeskUtil.getInstance().getAdventNetErrorMsg(new Integer(ae.getErrorCode()).intValue());			
                    // Errors listed in DiscoveryObject.errorList show their message without the
                    // error code and also set ErrorStr for the page; other known errors show the
                    // message with the code.
                    if(DiscoveryObject.errorList.indexOf(errorStr) != -1) 
                    {
                    	logger.log(Level.SEVERE, errorMsg);
                        addFailureMessage(request, errorMsg, false);
                        request.setAttribute("ErrorStr", errorStr);
                    }
                	else
                	{
                    	addFailureMessage(request, errorMsg, true);
                	}
            	}
            	else
            	{
                    // No name is mapped for the code, so the exception's own message is shown, or
                    // the generic scanProblemMsg text when it has none.
                    String aeerrorMSG = ae.getMessage();
                    if (aeerrorMSG != null) 
                    {
                    	addFailureMessage(request, aeerrorMSG, false);
                    } 
                    else 
                    {
                         String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.scanWSAction.scanProblemMsg");
						 addFailureMessage(request, msg, true);
					}
               }
           }
         }
         catch(Exception e1)
         {
				// Reporting the failure itself failed, so the generic text is shown and the new
				// exception is rethrown in place of the original.
				String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.scanWSAction.scanProblemMsg");
				if(request != null)
				{
					addFailureMessage(request, msg, true);
				}
				throw e1;
         }
    }
	catch(DataAccessException dae)
	{
        if(request != null)
		{
            logger.log(Level.SEVERE, "Exception occurred.",dae);
            // Messages keyed by error name, with Default_Message as the fallback text, are handed
            // to AssetUtil.handleException together with the database error code.
            Hashtable ht = new Hashtable();
            ht.put("ER_NO_REFERENCED_ROW", "One of the value with which the Workstation is added " +
                    "depends on another Object which does not exist.  Hence cannot add this Workstation.");
            ht.put("ER_BAD_NULL_ERROR", "One of the Workstation attribute which is mandatory is " +
                    "set as NULL.  Hence cannot add this workstation.");
            String msg = "Database exception while updating Workstation.";
            ht.put("Default_Message", msg);
            AssetUtil.handleException(dae.getErrorCode(), request, ht);
        } 
        throw dae;
      }
      catch(Exception e)
      {
        logger.log(Level.SEVERE, "Problem while analysing exception caused during workstation scan.", e);
		String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.scanWSAction.scanProblemMsg");
		if(request != null)
			{
				addFailureMessage(request, msg, true);
			}
            throw e;
        }
        finally
         {
            // Runs after success and failure alike, so the page can link to the asset whenever the
            // scan got as far as an id.
            if(request != null && disObj != null && disObj.getDeviceId() != null) 
			{
				request.setAttribute("wsId",disObj.getDeviceId());
				request.setAttribute("assetModule",ScanDataAPIHandler.getInstance().getAssetModuleApiPluralName(disObj.getDeviceId()));
			}
         }
	}

    /**
     * The method invoked in case of data received from scan call without credential.
     */

    public void scanDevice(DiscoveryObject disObj, Document xmlDocIn, Long siteId, String auditToken, String scanType) throws Exception {

        // Handles XML pushed by another application, without credentials. The id found by device
        // name before the scan is the fallback when handleXMLData returns none. After saving,
        // other-application scans record their id mapping, DC_SCAN also completes its DC job, and
        // the scan credential is saved. ER_WS_EXCLUDED, ER_STATE_SCAN_DISABLED and
        // ER_AGENT_SCAN_CHECK_LATER are rethrown unchanged. Other failures are audited as FAILED
        // and rethrown.
        Long deviceId = null;
        try {
               Long deviceIdBeforeScan = ScanUtil.getInstance().getDeviceIdForScan(disObj.getDeviceName());
               Long dcJobId = XMLUtil.getInstance().getDCJobId(xmlDocIn);
               String wsName = XMLUtil.getInstance().getWorkstationName(xmlDocIn);
               Long otherAppId = null;
               SDPJobManager jobManager = new SDPJobManager();
               if ("UEM Agent".equals(scanType)) {
                   otherAppId = XMLUtil.getInstance().getOtherAppMachineId(xmlDocIn);
                   // Outside MSP, the site is taken from the DC job
                   if (!ServiceDeskUtil.isMSPLicense()) {
                       // Outside an MSP license the caller's siteId is replaced by the site tied
                       // to the DC job; under an MSP license the given siteId is kept.
                       siteId = SDPJobManager.getSiteIdByDCJobId(dcJobId);
                       disObj.setDCResourceId(otherAppId);
                   }
               }

               deviceId = ScanDataAPIHandler.getInstance().handleXMLData(xmlDocIn, auditToken, scanType, null, false, siteId, disObj);
               // Set again after the save for every scan type, so a scan type other than DC_SCAN
               // leaves the DC resource id null on the DiscoveryObject.
               disObj.setDCResourceId(otherAppId);
               Vector scanDiff = null;

               // Only a returned id is copied onto the DiscoveryObject. The fallback id is used
               // for the steps below but not stored on it.
               if (deviceId != null) {
                    disObj.setDeviceId(deviceId);
                }
                else {
                        deviceId = deviceIdBeforeScan;
                }
                if (isOtherAppScan(scanType)) {

                   Long machineId = XMLUtil.getInstance().getOtherAppMachineId(xmlDocIn);

                    if (machineId != null) {
                        // The mapping row is written only when the XML carries a machine id.
                        addOrUdpateOtherAppDetails(deviceId, machineId, scanType, auditToken);
                    }

                    if ("UEM Agent".equals(scanType)) {
                        ScanUtil.getInstance().getIpAddress(deviceId);
                        if (dcJobId != null) {
                            logger.log(Level.INFO, "Going to complete DC JOb ");
                            logger.log(Level.INFO, "deviceID :: {0}", new Object[]{deviceId});
                            logger.log(Level.INFO, "dcJobId ::{0}", new Object[]{dcJobId});
                            // The DC job is closed as SUCCESS with the device, name, audit id and
                            // machine id. When that yields an SDP job id, the job's scan diff
                            // holder is updated.
                            Long sdpJobId = jobManager.completeJob(null, dcJobId, "SUCCESS", deviceId, wsName, disObj.getAuditId(), otherAppId);
                            logger.log(Level.INFO, "sdpJobId ::{0}", new Object[]{sdpJobId});
                            if (sdpJobId != null) {
                                jobManager.updateScanDiffForJob(sdpJobId, scanDiff);
                            }
                        }
                    }
                   
                            // Uses the DiscoveryObject's id, so this runs only when handleXMLData
                            // returned an id or the caller's object already held one. The
                            // credential is saved with the windows device type and no domain,
                            // network or credential.
                            if (disObj.getDeviceId() != null) {
                            DiscoveryUtil.getInstance().saveScanCredential(disObj.getDeviceId(),
                                                                          null, null,
                                                                          DiscoveryUtil.getInstance().getDeviceTypeId("windows"),
                                                                          null);
               }
           }
        }

        catch (ServiceDeskException sde) {

            String errorString = ServiceDeskUtil.getInstance().getAdventNetErrorString(new Integer(sde.getErrorCode()));
            if ("ER_WS_EXCLUDED".equals(errorString) || "ER_STATE_SCAN_DISABLED".equals(errorString) || "ER_AGENT_SCAN_CHECK_LATER".equals(errorString)) {
                throw sde;
            }
            String errorMsg = ServiceDeskUtil.getInstance().getAdventNetErrorMsg(new Integer(sde.getErrorCode()).intValue());


            if (errorMsg != null) {
                // deviceId is still null if the failure came before handleXMLData returned, so the
                // audit is then recorded without a device. The message comes from the error code;
                // without one, a generic text and code 0 are used.
                ScanUtil.getInstance().addAudit(deviceId, "FAILED", errorMsg, auditToken, sde.getErrorCode(), getDiscoveryTypeConstant(scanType), null, disObj);
            } else {
                ScanUtil.getInstance().addAudit(deviceId, "FAILED", "Workstation audit failed on application error.  Could not identify the cause.", auditToken, 0, getDiscoveryTypeConstant(scanType), null, disObj);
            }
            throw sde;
        } catch (DataAccessException dae) {
            ScanUtil.getInstance().addAudit(deviceId, "FAILED", "Workstation audit failed due to database error.  Could not identify the cause.", auditToken, 0, getDiscoveryTypeConstant(scanType), null, disObj);
            throw dae;
        } catch (Exception e) {

            ScanUtil.getInstance().addAudit(deviceId, "FAILED", "Workstation audit failed.  Could not identify the cause.", auditToken, 0, getDiscoveryTypeConstant(scanType), null, disObj);
            throw e;
        }
    }

    /**
     * Core single-device scan. The device type from the last discovery picks one scanner, and a
     * failure there, or an unknown type, falls through to scanUnknownDevice. On success the scan
     * credential is saved and the agent's diff, if any, is returned. On failure one parked
     * exception is chosen, the failure is recorded, and the exception is thrown. Excluded,
     * scan-disabled and check-later errors, and scans that already have an audit id, are rethrown
     * without a new record.
     */
    public Vector scanDevice(DiscoveryObject disObj, Long credId, Long domainId, Long networkId, Long siteId, boolean isRediscovery, String auditToken, String scanType) throws Exception {

        // Scan settings forwarded to every non-agent scanner and from there to ScanDataAPIHandler.
        HashMap props = new HashMap();
        props.put("scanType", scanType);
        props.put("auditToken", auditToken);
        props.put("siteId", siteId);
        props.put("isRediscovery", new Boolean(isRediscovery));

        Vector scanDiff = null;
        // Starts true and turns false only after a non-agent scanner succeeds. Any failure there,
        // or a windows device whose agent scan neither returned data nor parked an error,
        // therefore leads into scanUnknownDevice.
        boolean isScanUnknown = true;
        int deviceTypeId = -1;
        ServiceDeskException devSde = null;
        // Id captured before the scan. The catch blocks use this value for audits, not an id a
        // scanner sets later, unless addUpdateFailedDevices supplies one.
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
                        // Agent path. A non-null diff is returned at once. A parked agent
                        // exception is thrown inside the try, so it reaches the
                        // ServiceDeskException handler below. A completed scan without a diff
                        // returns null, which skips the credential save at the end.
                        scanDiff = scanAgentDevice(disObj, siteId);



                        if (scanDiff != null) {
                            return scanDiff;
                        }
                        devSde = (ServiceDeskException)disObj.getExInAgentScan();
                        if (devSde != null) {
                            logger.log(Level.INFO, "devSde :: {0}", new Object[]{devSde.getMessage()});
                            throw devSde;
                        }


                        if (disObj.isScanCompleted()) {

                            return null;
                        }
                    } else if (disObj.unix_device == deviceTypeId) {
                        // In each non-agent branch, success clears isScanUnknown. A failure leaves
                        // that scanner's exception in devSde, and the unknown-device path below
                        // chooses the exception again.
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

                    // Only AGENT_DATA is read from the result, and a non-null diff is returned
                    // immediately.
                    HashMap unknownScanMap = scanUnknownDevice(disObj, credId, siteId, props);
                    scanDiff = (Vector) unknownScanMap.get("AGENT_DATA");

                    if (scanDiff != null) {
                        return scanDiff;
                    }
                    devSde = (ServiceDeskException)disObj.getExInAgentScan();

                    // Exception choice when nothing succeeded. The one for the last known device
                    // type comes first. Next comes the first non-null in the order agent,
                    // telnet/SSH, SNMP, VM, phone. Last, a new ER_NO_CREDENTIALS error is used
                    // when no scanner parked one. A completed scan skips all of this and goes on
                    // to save the credential.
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
                        // Thrown inside the try, so the ServiceDeskException handler of this same
                        // method records the failure.
                        throw devSde;
                    }
                }
            }

            // Both ids null means the caller supplied neither, so the ones from the last discovery
            // are used for the saved credential.
            if (domainId == null && networkId == null) {
                domainId = disObj.getLastDiscoveryDomainId();
                networkId = disObj.getLastDiscoveryNetworkId();
            }

            if (disObj.getDeviceId() != null) {
                // The int device type becomes a Long through its decimal text, e.g. 2 becomes "2"
                // and then 2L.
                DiscoveryUtil.getInstance().saveScanCredential(disObj.getDeviceId(), domainId, networkId, Long.parseLong("" + disObj.getDeviceTypeId()), disObj.getScannedCredential());
            }

            return scanDiff;
        } catch (ServiceDeskException sde) {
            String errorString = ServiceDeskUtil.getInstance().getAdventNetErrorString(new Integer(sde.getErrorCode()));

            // These three errors pass straight through, without an audit or a failed-device
            // record.
            if ("ER_WS_EXCLUDED".equals(errorString) || "ER_STATE_SCAN_DISABLED".equals(errorString) || "ER_AGENT_SCAN_CHECK_LATER".equals(errorString)) {
                throw sde;
            }

            String errorMsg = null;
            // An audit id already on the DiscoveryObject means a record exists for this scan, as
            // when the agent job reported a failure, so the exception is rethrown without another
            // record.
            if (disObj.getAuditId() != null) {
                throw sde;
            } else {
                // Exclusion and scan-disabled state are checked again by device name. Either one
                // replaces the original error, so callers see ER_WS_EXCLUDED or
                // ER_STATE_SCAN_DISABLED as in the pass-through case.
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
                if (errorString != null) {
                    Integer errorCode = ServiceDeskUtil.getInstance().getAdventNetErrorCode(errorString);
                    errorMsg = ServiceDeskUtil.getInstance().getAdventNetErrorMsg(errorString);
                    Boolean failAdded = false;

                    // Every known error except a failed ping goes to addUpdateFailedDevices, which
                    // updates or creates the asset with an ERROR history entry. A null result
                    // rethrows the original exception. A failed ping only gets a FAILED audit. For
                    // ER_PRODUCTTYPE_HIDDEN, the exception's localized message replaces the stored
                    // text.
                    if (!errorString.equals("ER_NO_RESPONSE_FOR_PING")) {
                        failAdded = true;
                        if (errorString.equals("ER_PRODUCTTYPE_HIDDEN")) {
                            errorMsg = sde.getLocalizedMessage();
                        }

                        deviceId = addUpdateFailedDevices(disObj, domainId, networkId, siteId, sde, "FAILED", errorMsg, auditToken, errorCode, disObj.getScanTypeId(), disObj.getScanModeId());
                        if (deviceId != null) {
                            disObj.setDeviceId(deviceId);
                        } else {
                            throw sde;
                        }
                    }
                    if (!failAdded) {
                        ScanUtil.getInstance().addAudit(deviceId, "FAILED", errorMsg, auditToken, errorCode, disObj.getScanTypeId(), disObj.getScanModeId(), disObj);
                    }
                } else {
                    // For an unknown error name a generic FAILED audit is written, except when the
                    // last discovered type was SNMP, which gets none here.
                    if (disObj.getLastDiscoveryDeviceTypeId() != DiscoveryObject.snmp_device) {
                       ScanUtil.getInstance().addAudit(deviceId, "FAILED", "Workstation audit failed on application error.  Could not identify the cause.", auditToken, 0, disObj.getScanTypeId(), disObj.getScanModeId(), disObj);
                    }

               }
                throw sde;
            }
        } catch (DataAccessException dae) {
            // Database failures, and below any other exception, get the same exclusion and
            // scan-disabled checks, then a generic FAILED audit, and are rethrown.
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

    /**
     * Runs an agent scan through the DC server and waits for its job. It returns the job's diff,
     * or null with the reason parked in ExInAgentScan. Preconditions are checked in this order:
     * integration enabled, DC configured, this product reachable, a DC API key for the user, a
     * compatible version, and a Scan now or New scan type. Then the DC workstation is looked up,
     * must be live, and a scan is started and polled.
     */
    private Vector scanAgentDevice(DiscoveryObject disObj, Long siteId) throws Exception {
        // Marked done first, so scanUnknownDevice will not call this again for the same
        // DiscoveryObject whatever the outcome.
        disObj.setIsWindowsScanDone(true);
        String scanType = disObj.getScanType();
        // scanType must be non-null, since equals is called on it. A network scan without the
        // agent option and a schedule scan both return null without parking any reason, so they
        // count as neither success nor failure here.
        if (scanType.equals("Network scan") && (!(disObj.isScanUsingAgentInNetworkScan()))) {
            return null;
        } else if (scanType.equals("Schedule scan")) {
            logger.log(Level.INFO, "Agent scan in Schedule? DC server is already working on it");
            return null;
        }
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
        // A failure while reading the configuration is only logged and the scan goes on; only a
        // result flagged isError stops it.
        if (DCBundlingUtil.getInstance().isDCConfigured()) {
            try {
                HashMap<String, Object> resultMap = ScanUtil.getInstance().getSDPConfiguration();
                boolean isError = (boolean) resultMap.get("isError");
                String message = (String) resultMap.get("message");
                if (!message.isEmpty()) {
                    logger.log(Level.INFO, "getSDPConfiguration() {0}: {1}", new Object[] { isError ? "errorMessage" : "infoMessage", message });
                }
                if (isError) {
                    // The error code depends on which build is running, as reported by
                    // isAssetBuild.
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
            // Any failure to get a key is reported as the user missing in the integrated product.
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
        // Only the two interactive types may start an agent scan; every other type gets
        // ER_NO_AGENT_NOT_AGENTLESS here.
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
            // The token text is the type prefix, the device id and the current time in
            // milliseconds, e.g. SCAN_NOW_42_ followed by the millisecond count. A null id is
            // written as the text null.
            if (scanType.equals("Scan now")) {
                auditToken = "SCAN_NOW_" + wsId + "_" + System.currentTimeMillis();
            } else if (scanType.equals("New scan")) {
                auditToken = "NEW_SCAN_" + wsId + "_" + System.currentTimeMillis();

            }
            // Registering returns the token's id, which ties the SDP job to this audit.
            auditTokenId = DiscoveryUtil.getInstance().registerAuditToken(auditToken, scanTypeId, auditCommnet, siteId);
            JSONArray response = null;
            Long otherResId = disObj.getDCResourceId();
            // The DC workstation is looked up by the known DC resource id first. Failing that, it
            // is looked up by IP address, converted to a number by IpUtil, when the name is a
            // valid IP, and otherwise by name. Only the first entry of the response is used.
            if (otherResId != null) {
                response = apiChannel.getWorkstationDetailsInBulk(Arrays.asList(otherResId), null, "resource_ids", dcAPIKey);
            } else if (ScanUtil.getInstance().isValidIp(wsName)) {
                long longIP = IpUtil.getAddrLong(wsName);
                response = apiChannel.getWorkstationDetailsInBulk(Arrays.asList(longIP), null, "resource_ips", dcAPIKey);
            } else {
                response = apiChannel.getWorkstationDetailsInBulk(Arrays.asList(wsName), null, "resuorce_names", dcAPIKey);
            }

            // An empty or missing response means no matching workstation, which is reported as no
            // agent installed.
            if(response != null && response.length()>0)
            {
                JSONObject obj = response.getJSONObject(0);
                String liveStatus = obj.getString("liveStatus");
                if ("Live".equals(liveStatus)) {
                    SDPJobManager jobManager = new SDPJobManager();
                    Long dcResId = Long.parseLong(obj.getString("computerId"));
                    // Customer id normalization. Without an MSP license any non-zero id becomes 1
                    // and 0 stays 0. With one, 0 becomes 1 and other ids are kept. optLong gives 0
                    // when the key is missing, so a missing id becomes 1 only under an MSP
                    // license.
                    Long dcCusId = obj.optLong("customerID");
                    if (!(ServiceDeskUtil.isMSPLicense())) {
                        if (dcCusId != null && dcCusId != 0)
                        {
                            dcCusId= 1L;
                        }
                    } else if (dcCusId == 0) {
                        dcCusId= 1L;
                    }
                    JSONObject resp = apiChannel.initiateImmediateScan(dcResId, dcCusId, dcAPIKey);
                    if (resp.getString("status").equals("success")) {
                        Long dcJobId = resp.getLong("jobID");
                        // Starts the SDP-side job linking the device, its name, the audit token
                        // id, the DC job and the DC resource.
                        Long sdpJobId = jobManager.startJob(wsId, wsName, auditTokenId, dcJobId, dcResId);
                        int limit = 0;
                        // Poll the job every 5 seconds, up to 30 times
                        do {
                            // The sleep comes before each check, so even a job already done waits
                            // five seconds. The calling thread is blocked for about 150 seconds in
                            // total before the check-later error below.
                            Thread.sleep(1000 * 5);
                            if (!jobManager.isJobCompleted(sdpJobId)) {
                                continue;
                            } else {
                                logger.log(Level.INFO, "Job Completed");
                                // Marked complete as soon as the job ends, before its status is
                                // read. Excluded, disabled and failed outcomes still park an
                                // exception, which scanDevice then throws.
                                disObj.setIsScanCompleted(true);
                                DataObject sdpJobDO = SDPJobManager.getScanJobDO(sdpJobId);
                                if (sdpJobDO != null && sdpJobDO.containsTable("SDPJobsInfo")) {
                                    Long scannedDeviceId = (Long) sdpJobDO.getFirstRow("SDPJobsInfo").get("RESOURCEID");
                                    Long assetHistoryId = (Long) sdpJobDO.getFirstRow("SDPJobsInfo").get("AUDITID");
                                    if(assetHistoryId != null)
                                    {
                                        disObj.setAuditId(assetHistoryId);
                                    }
                                    logger.log(Level.INFO, "scannedDeviceId:: {0}", scannedDeviceId);
                                    Long deviceIDInDisc = disObj.getDeviceId();
                                    logger.log(Level.INFO, "Device ID in disObj :: {0}", deviceIDInDisc);
                                    // The job's RESOURCEID and AUDITID, when present, replace
                                    // those on the DiscoveryObject, so later steps use the ids the
                                    // job recorded.
                                    if (scannedDeviceId != null) {
                                        disObj.setDeviceId(scannedDeviceId);
                                    }
                                    Long statusID = (Long) sdpJobDO.getFirstRow("SDPJobsInfo").get("STATUSID");
                                    String status = SDPJobManager.getScanStatusString(statusID);
                                    logger.log(Level.INFO, "status :: {0}", status);
                                    // Excluded and scan-disabled job outcomes become the same
                                    // errors that scanDevice passes straight through.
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
                                    // For a FAILED job the reason comes from the job's asset
                                    // history: CODE_ID of its OperationCode becomes the error code
                                    // and DESCRIPTION the message. The audit id is set, so
                                    // scanDevice rethrows without another record. If the history
                                    // lacks either row, the method falls through and returns the
                                    // diff holder as on success.
                                    if ("FAILED".equalsIgnoreCase(status)) {
                                        auditId = (Long) sdpJobDO.getFirstRow("SDPJobsInfo").get("AUDITID");
                                        if (auditId != null) {
                                            SelectQuery selQuery = new SelectQueryImpl(Table.getTable("AssetHistory"));
                                            // Left joins keep the history row even when no group
                                            // or code exists; the containsTable checks below then
                                            // decide whether a reason can be built.
                                            Join join = new Join("AssetHistory", "AssetHistoryGroup", new String[] { "GROUP_ID" }, new String[] { "HISTORYID" }, Join.LEFT_JOIN);
                                            selQuery.addJoin(join);
                                            Join OperationCodeJoin = new Join("AssetHistoryGroup", "OperationCode", new String[] { "OPERATION_CODE" }, new String[] { "OPERATION_CODE_ID" }, Join.LEFT_JOIN);
                                            selQuery.addJoin(OperationCodeJoin);
                                            selQuery.addSelectColumn(Column.getColumn("AssetHistory", "DESCRIPTION"));
                                            selQuery.addSelectColumn(Column.getColumn("AssetHistory", "HISTORYID"));
                                            selQuery.addSelectColumn(Column.getColumn("AssetHistoryGroup", "OPERATION_CODE"));
                                            selQuery.addSelectColumn(Column.getColumn("AssetHistoryGroup", "HISTORYID"));
                                            selQuery.addSelectColumn(Column.getColumn("OperationCode", "OPERATION_CODE_ID"));
                                            selQuery.addSelectColumn(Column.getColumn("OperationCode", "CODE_ID"));
                                            selQuery.setCriteria(new Criteria(Column.getColumn("AssetHistory", "HISTORYID"), auditId, QueryConstants.EQUAL));
                                            DataObject dObj = DataAccessUtil.getInstance().get(selQuery);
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
                                // Success path, and failures without a readable reason: the diff
                                // kept for the job, cast to Vector.
                                return (Vector) jobManager.getScanDiffHolder(sdpJobId);
                            }
                        } while (++limit < 30);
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
                    // The workstation is known but not live, so no scan is started.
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
        // Reached when starting the scan returned a status that was neither success nor already
        // initiated.
        return null;
    }

    /**
     * One telnet/SSH attempt with a single credential; a null credential does nothing. It runs the
     * command table, parses hardware with parseHWDataForLinux, optionally collects software, and
     * saves through handleUnixData. A returned id marks the scan complete as a unix device.
     * ServiceDeskExceptions, including the unsupported-OS error from parsing, are parked in
     * ExInTelnetSshScan, while any other exception propagates.
     */
    private void unixDiscovery(DiscoveryObject disObj, Properties cred, HashMap props) throws Exception {
        if (cred != null) {
            try {
                String deviceName = disObj.getPingableName();
                LinuxDataCollectionUtil ldcUtil = LinuxDataCollectionUtil.getInstance();
                TelnetHandler telnetHandler = TelnetHandler.getInstance();
                Hashtable commandTable = ldcUtil.getCommandTable();
                Hashtable outputTable = telnetHandler.connectAndGetData(deviceName, cred, commandTable, false);
                Hashtable ht = parseHWDataForLinux(deviceName, outputTable);
                String osIdentitifed = (String) outputTable.get("OSIdentified");
                // The shared flag is read on every attempt, so a change made by setScanSWLinux
                // applies to the next credential tried.
                boolean scanSWForLinux = NodeDiscovery.getScanSWLinux();
                // For these two OSIdentified values software is always collected for this host,
                // and setScanSWLinux also persists the switch for later scans.
                if ((osIdentitifed != null && osIdentitifed.equals("Mac")) || (osIdentitifed != null && osIdentitifed.equals("HP-UX"))) {
                    scanSWForLinux = true;
                    NodeDiscovery.setScanSWLinux(scanSWForLinux);
                }
                ArrayList sl = new ArrayList();
                if (scanSWForLinux) {
                    sl = getSWDiscoveredForLinux(deviceName, cred);
                }
                // handleUnixData receives the parsed hardware, the software rows (empty when not
                // collected) and the scan settings. A null id leaves the scan incomplete, so the
                // caller tries the next credential.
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
     * Unix scan with credential fallback. An unreachable device parks ER_NO_RESPONSE_FOR_PING and
     * returns. Otherwise it tries the device's telnet/SSH credential, then the domain credentials,
     * then each network UNIX credential until one completes. Each getScanCredentails call loads
     * the next unqueried level. With a null credId and both device and domain ids set, the device
     * level was used inside getDeviceCredentails, the next call loads the domain, and the one
     * after loads the network.
     */
    private void scanUnixDevice(DiscoveryObject disObj, Long credId, HashMap props) throws Exception {
        disObj.setIsUnixScanDone(true);
        if (disObj == null || (!disObj.isReachable())) {
            if (!disObj.isReachable()) {
                ServiceDeskException se = new ServiceDeskException("The device is not reachable from the server.");
                se.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_RESPONSE_FOR_PING"));
                disObj.setExInTelnetSshScan(se);
            }
            return;
        } else {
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
                            int credCount = credList.size();
                            int scanItr = 0;
                            for (scanItr = 0; scanItr < credCount; scanItr++) {
                                credProp = (Properties) credList.get(scanItr);
                                unixDiscovery(disObj, credProp, props);
                                if (disObj.isScanCompleted()) {
                                    break;
                                }
                                credProp = null;
                            }
                        }
                    }
                }
            }
            // The credential id recorded is whatever credProp holds at this point. That is the
            // first credential fetched when the first two attempts completed the scan, or the
            // network credential that worked, since credProp is cleared before and during the
            // network loop.
            if (disObj.isScanCompleted() && credProp != null) {
                disObj.setScannedCredential(Long.parseLong(credProp.getProperty("CREDENTIALID")));
            }
        }
    }

    /**
     * VM-host counterpart of unixDiscovery. connectAndGetData runs with true as its last argument,
     * an empty or null output is skipped without a parked error, and data is saved through
     * handleEsxiData. Success marks the device as vmware_device, and ServiceDeskExceptions are
     * parked in ExInVMScan.
     */
    private void vmDiscovery(DiscoveryObject disObj, Properties cred, Long siteId, HashMap props) throws Exception {
        if (cred != null) {
            try {
                String deviceName = disObj.getPingableName();
                LinuxDataCollectionUtil ldcUtil = LinuxDataCollectionUtil.getInstance();
                TelnetHandler telnetHandler = TelnetHandler.getInstance();
                Hashtable commandTable = ldcUtil.getCommandTable();
                Hashtable outputTable = telnetHandler.connectAndGetData(deviceName, cred, commandTable, true);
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
     * Phone scan. The device's http credential is tried alone first, then the whole
     * CISCO_CREDENTIALS list of the network in one call. There is no reachability check. On
     * success the device id and type are set, and the scanned credential is recorded only when the
     * direct credential existed.
     */
    private void scanCiscoPhone(DiscoveryObject disObj, Long credId, Long siteId, HashMap props) throws Exception {
        disObj.setIsCiscoScanDone(true);
        CiscoIPPhoneAuditUtil ciscUtil = CiscoIPPhoneAuditUtil.getInstance();
        disObj = getDeviceCredentails(disObj, credId);
        Properties credProp = disObj.getCiscoCred();
        Long assetId = null;
        ArrayList ciscoCredList = new ArrayList();
        if (credProp != null) {
            ciscoCredList.add(credProp);
            assetId = ciscUtil.handleCiscoIPPhoneDiscovery(disObj, ciscoCredList, siteId, props);
        }
        if (assetId == null) {
            // One step up the credential levels. Only the network list is read afterwards, so
            // device or domain credentials loaded by this step are not tried here.
            disObj = getScanCredentails(disObj);
            HashMap nwCred = disObj.getNetworkCredentials();
            if (nwCred != null) {
                ArrayList ciscoCredMap = (ArrayList) nwCred.get("CISCO_CREDENTIALS");
                if (ciscoCredMap != null && ciscoCredMap.size() > 0) {
                    assetId = ciscUtil.handleCiscoIPPhoneDiscovery(disObj, ciscoCredMap, siteId, props);
                }
            }
        }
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
     * Counterpart of scanUnixDevice, with the same reachability check and the same three attempts.
     * It tries the device's VM credential, then the domain credentials, then each
     * VMWARE_CREDENTIALS entry of the network until one completes.
     */
    private void scanVMware(DiscoveryObject disObj, Long credId, Long siteId, HashMap props) throws Exception {
        disObj.setIsVMScanDone(true);
        if (disObj == null || (!disObj.isReachable())) {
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

    /**
     * SNMP scan through NetworkEntitiesAuditUtil, which receives SNMP, SNMPv3 and SSH credential
     * lists together. The device's own credentials go first, one per list: the SNMP and SNMPv3
     * lists stay null when absent and the SSH list is empty. If nothing is discovered, one
     * getScanCredentails step is taken and the network lists are tried. Success marks the scan
     * complete as snmp_device, and the return value says whether it was discovered.
     */
    private boolean scanSNMPDevice(DiscoveryObject disObj, final Long credId, final Long siteId, final HashMap props) throws Exception {
        boolean isDiscovered = false;
        disObj.setIsSnmpScanDone(isDiscovered);
        if (disObj != null) {
            final NetworkEntitiesAuditUtil nwEAu = new NetworkEntitiesAuditUtil();
            disObj = this.getDeviceCredentails(disObj, credId);
            ArrayList snmpCredList = null;
            ArrayList snmpV3CredList = null;
            final ArrayList sshCredList = new ArrayList();
            final Properties snmpCredProp = disObj.getSnmpCred();
            final Properties snmpV3CredProp = disObj.getSnmpV3Cred();
            final Properties sshCredProp = disObj.getSshTelnetCred();
            if (snmpCredProp != null) {
                (snmpCredList = new ArrayList()).add(snmpCredProp);
            }
            if (snmpV3CredProp != null) {
                (snmpV3CredList = new ArrayList()).add(snmpV3CredProp);
            }
            if (sshCredProp != null) {
                sshCredList.add(sshCredProp);
            }
            isDiscovered = nwEAu.handleNwEntitiesDiscovery(disObj, snmpCredList, snmpV3CredList, sshCredList, siteId, props);
            if (!isDiscovered) {
                // Retry with the next available credential source (device, domain or network)
                disObj = this.getScanCredentails(disObj);
                final HashMap nwCred = disObj.getNetworkCredentials();
                if (nwCred != null) {
                    final HashMap snmpCredMap = (HashMap)nwCred.get("SNMP_CREDENTIALS");
                    final HashMap snmpV3CredMap = (HashMap)nwCred.get("SNMPV3_CREDENTIALS");
                    // Network SNMP credentials are nested: SNMP_CREDENTIALS maps SNMP and SSH to
                    // lists, and SNMPV3_CREDENTIALS maps SNMPV3 to a list. getNetworkCredentials
                    // builds them that way and always includes both maps once a network is loaded.
                    isDiscovered = nwEAu.handleNwEntitiesDiscovery(disObj, (ArrayList)snmpCredMap.get("SNMP"), (ArrayList)snmpV3CredMap.get("SNMPV3"), (ArrayList)snmpCredMap.get("SSH"), siteId, props);
                }
            }
        }
        if (isDiscovered) {
            disObj.setIsScanCompleted(isDiscovered);
            disObj.setDeviceTypeId(DiscoveryObject.snmp_device);
        }
        return isDiscovered;
    }

    /**
     * Tries the scanners that have not yet run for this DiscoveryObject, in the order SNMP, agent,
     * unix, VM host, phone, stopping once one completes. Each scanner's done flag keeps it from
     * running twice. The agent result is stored under AGENT_DATA whenever the agent runs, possibly
     * as null.
     */
    private HashMap scanUnknownDevice(final DiscoveryObject disObj, final Long credId, final Long siteId, final HashMap props) throws Exception {
        final HashMap resMap = new HashMap();
        final DataObject dObject = null;
        final ServiceDeskException winSde = null;
        if (disObj != null) {
            if (!disObj.isSnmpScanDone()) {
                this.scanSNMPDevice(disObj, credId, siteId, props);
            }
            if (!disObj.isScanCompleted() && !disObj.isWindowsScanDone()) {
                final Vector data = this.scanAgentDevice(disObj, siteId);
                resMap.put("AGENT_DATA", data);
            }
            if (!disObj.isScanCompleted() && !disObj.isUnixScanDone()) {
                this.scanUnixDevice(disObj, credId, props);
            }
            if (!disObj.isScanCompleted() && !disObj.isVMScanDone()) {
                this.scanVMware(disObj, credId, siteId, props);
            }
            if (!disObj.isScanCompleted() && !disObj.isCiscoScanDone()) {
                this.scanCiscoPhone(disObj, credId, siteId, props);
            }
            if (dObject != null) {
                resMap.put("FULL_SCAN", dObject);
            }
        }
        return resMap;
    }

    /**
     * Moves one step up the credential levels and loads that level into the DiscoveryObject. It
     * loads device credentials when there is a device id not yet queried, else the domain's, else
     * the network's. Each level is marked queried, so repeated calls walk device, domain, network
     * and then do nothing. Without a domain or network id, the last discovered ones are used.
     */
    private DiscoveryObject getScanCredentails(DiscoveryObject disObj) throws Exception {
        final Long deviceId = disObj.getDeviceId();
        Long domainId = disObj.getDomainId();
        Long networkId = disObj.getNetworkId();
        if (domainId == null && networkId == null) {
            domainId = disObj.getLastDiscoveryDomainId();
            networkId = disObj.getLastDiscoveryNetworkId();
        }
        if (deviceId != null && !disObj.isLocalCredQueried()) {
            disObj.setLocalCredQueried(true);
            disObj = this.getDeviceCredentails(disObj);
        }
        else if (domainId != null && !disObj.isDomainCredQueried()) {
            disObj.setDomainCredQueried(true);
            final DataObject domainCredDO = ScanUtil.getInstance().getDomainInfo(domainId);
            if (!domainCredDO.isEmpty()) {
                final Row row = domainCredDO.getRow("DomainInfo");
                final Properties domainCredProp = new Properties();
                // Domain credentials are a Properties with DOMAIN_NAME, plus USER_NAME and
                // PASSWORD when the login and password rows exist. The password is copied as
                // stored.
                domainCredProp.setProperty("DOMAIN_NAME", (String)row.get("DOMAINNAME"));
                if (domainCredDO.containsTable("DomainLoginInfo")) {
                    final Row domainloginRow = domainCredDO.getRow("DomainLoginInfo");
                    domainCredProp.setProperty("USER_NAME", (String)domainloginRow.get("DOMAINLOGINNAME"));
                }
                if (domainCredDO.containsTable("PasswordInfo")) {
                    final Row passRow = domainCredDO.getRow("PasswordInfo");
                    domainCredProp.setProperty("PASSWORD", (String)passRow.get("DOMAINPASSWORD"));
                }
                disObj.setDomainCredentials(domainCredProp);
            }
        }
        else if (networkId != null && !disObj.isNetworkCredQueried()) {
            // The flag is set after loading, so an exception from getNetworkCredentials leaves the
            // network level unqueried.
            disObj.setNetworkCredentials(this.getNetworkCredentials(networkId));
            disObj.setNetworkCredQueried(true);
        }
        return disObj;
    }

    // Returns the network credential tables from the cache, loading and caching them on a miss
    private DataObject getNetworkDetails() throws Exception {
        // Read from the cache repository with the ten base table names. PasswordInfo is joined
        // three more times under the aliases CommunityString, AuthenticationPwd and EncryptionPwd,
        // so each kind of secret lands in its own table of the result. The result is cached only
        // when it has NetworkCredentials rows, so an empty configuration is queried on every call.
        final List tableNames = new ArrayList();
        tableNames.add("NetworkCredentials");
        tableNames.add("DeviceTypes");
        tableNames.add("Credentials");
        tableNames.add("PasswordInfo");
        tableNames.add("Protocols");
        tableNames.add("SshTelnetCredentials");
        tableNames.add("SnmpCredentials");
        tableNames.add("SnmpV3Credentials");
        tableNames.add("HttpCredentials");
        tableNames.add("CommunityString");
        DataObject nwconfDO = (DataObject)CacheManager.getCacheRepository().getFromCache("NETWORKS_CREDENTIALS", tableNames, true);
        if (nwconfDO == null) {
            final String[] credIdCol = { "CREDENTIALID" };
            final String[] pwdIdCol = { "PASSWORDID" };
            final String[] protocolIdCol = { "PROTOCOLID" };
            final String[] devTypeIdCol = { "DEVICETYPEID" };
            final SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("NetworkCredentials"));
            final Join ncJoinDT = new Join("NetworkCredentials", "DeviceTypes", devTypeIdCol, devTypeIdCol, Join.LEFT_JOIN);
            sqImpl.addJoin(ncJoinDT);
            final Join ncJoinCred = new Join("NetworkCredentials", "Credentials", credIdCol, credIdCol, Join.LEFT_JOIN);
            sqImpl.addJoin(ncJoinCred);
            final Join credJoinPwd = new Join("Credentials", "PasswordInfo", pwdIdCol, pwdIdCol, Join.LEFT_JOIN);
            sqImpl.addJoin(credJoinPwd);
            final Join credJoinProtocol = new Join("Credentials", "Protocols", protocolIdCol, protocolIdCol, Join.LEFT_JOIN);
            sqImpl.addJoin(credJoinProtocol);
            final Join credJoinUC = new Join("Credentials", "SshTelnetCredentials", credIdCol, credIdCol, Join.LEFT_JOIN);
            sqImpl.addJoin(credJoinUC);
            final Join credJoinSnmp = new Join("Credentials", "SnmpCredentials", credIdCol, credIdCol, Join.LEFT_JOIN);
            sqImpl.addJoin(credJoinSnmp);
            final Join credJoinSnmpV3 = new Join("Credentials", "SnmpV3Credentials", credIdCol, credIdCol, Join.LEFT_JOIN);
            sqImpl.addJoin(credJoinSnmpV3);
            // Second PasswordInfo join, SnmpCredentials.COMMUNITYSTRINGID to PASSWORDID, aliased
            // CommunityString. The two SnmpV3 joins below do the same for the authentication and
            // encryption password ids.
            final Join snmpJoinPwd = new Join("SnmpCredentials", "PasswordInfo", new String[] { "COMMUNITYSTRINGID" }, pwdIdCol, "SnmpCredentials", "CommunityString", Join.LEFT_JOIN);
            sqImpl.addJoin(snmpJoinPwd);
            final Join snmpV3AuthenticationPwdJoin = new Join("SnmpV3Credentials", "PasswordInfo", new String[] { "AUTHENTICATIONPWD" }, pwdIdCol, "SnmpV3Credentials", "AuthenticationPwd", Join.LEFT_JOIN);
            sqImpl.addJoin(snmpV3AuthenticationPwdJoin);
            final Join snmpV3EncryptionPwdJoin = new Join("SnmpV3Credentials", "PasswordInfo", new String[] { "ENCRYPTIONPWD" }, pwdIdCol, "SnmpV3Credentials", "EncryptionPwd", Join.LEFT_JOIN);
            sqImpl.addJoin(snmpV3EncryptionPwdJoin);
            final Join credJoinHttp = new Join("Credentials", "HttpCredentials", credIdCol, credIdCol, Join.LEFT_JOIN);
            sqImpl.addJoin(credJoinHttp);
            sqImpl.addSelectColumn(Column.getColumn("NetworkCredentials", "*"));
            sqImpl.addSelectColumn(Column.getColumn("DeviceTypes", "*"));
            sqImpl.addSelectColumn(Column.getColumn("Credentials", "*"));
            sqImpl.addSelectColumn(Column.getColumn("PasswordInfo", "*"));
            sqImpl.addSelectColumn(Column.getColumn("Protocols", "*"));
            sqImpl.addSelectColumn(Column.getColumn("SshTelnetCredentials", "*"));
            sqImpl.addSelectColumn(Column.getColumn("SnmpCredentials", "*"));
            sqImpl.addSelectColumn(Column.getColumn("SnmpV3Credentials", "*"));
            sqImpl.addSelectColumn(Column.getColumn("HttpCredentials", "*"));
            sqImpl.addSelectColumn(Column.getColumn("CommunityString", "*"));
            sqImpl.addSelectColumn(Column.getColumn("AuthenticationPwd", "*"));
            sqImpl.addSelectColumn(Column.getColumn("EncryptionPwd", "*"));
            nwconfDO = DataAccessUtil.getInstance().get(sqImpl);
            if (nwconfDO.containsTable("NetworkCredentials")) {
                CacheManager.getCacheRepository().addToCache("NETWORKS_CREDENTIALS", nwconfDO, tableNames);
            }
        }
        return nwconfDO;
    }

	/**
	 * Builds a map of credential lists for one network, or null for a null id. Each
	 * NetworkCredentials row of the network becomes one Properties holding CREDENTIALID plus
	 * whatever user, password, SSH, SNMP, SNMPv3 and http settings exist. Each Properties is filed
	 * by device type and protocol name. Lists sit under WINDOWS_CREDENTIALS, UNIX_CREDENTIALS,
	 * VMWARE_CREDENTIALS and CISCO_CREDENTIALS, and nested maps under SNMP_CREDENTIALS (SNMP, SSH)
	 * and SNMPV3_CREDENTIALS (SNMPV3). Every key is present, possibly with empty lists.
	 */
	private HashMap getNetworkCredentials(final Long networkId)
			throws Exception {
		HashMap nwCredMap = null;
		if (networkId != null) {
			nwCredMap = new HashMap();
			ArrayList windowsCredList = new ArrayList();
			ArrayList unixCredList = new ArrayList();
			ArrayList snmpCredList = new ArrayList();
			ArrayList snmpV3CredList = new ArrayList();
			ArrayList snmpSSHCredList = new ArrayList();
			ArrayList vmwareCredList = new ArrayList();
			ArrayList ciscoCredList = new ArrayList();
			// Every network's credentials come from the shared, cached result and are filtered by
			// NETWORKID below.
			DataObject nwDO = this.getNetworkDetails();
			final List tableNames = new ArrayList();
			tableNames.add("NetworkCredentials");
			tableNames.add("DeviceTypes");
			tableNames.add("Credentials");
			tableNames.add("PasswordInfo");
			tableNames.add("Protocols");
			tableNames.add("SshTelnetCredentials");
			tableNames.add("SnmpCredentials");
			tableNames.add("SnmpV3Credentials");
			tableNames.add("HttpCredentials");
			tableNames.add("CommunityString");
			tableNames.add("AuthenticationPwd");
			tableNames.add("EncryptionPwd");
			final Iterator nwCredItr = nwDO.getRows(
					"NetworkCredentials",
					new Criteria(Column.getColumn("NetworkCredentials",
							"NETWORKID"), networkId, QueryConstants.EQUAL));
			while (nwCredItr.hasNext()) {
				final Row nwCredRow = (Row) nwCredItr.next();
				// Takes from the shared result the rows linked to this NetworkCredentials row
				// across the listed tables, so the getRow lookups below work on one credential.
				final DataObject nwCredDO = nwDO.getDataObject(tableNames,
						nwCredRow);
				final Long credId = (Long) nwCredRow.get("CREDENTIALID");
				final Long devTypeId = (Long) nwCredRow.get("DEVICETYPEID");
				final Criteria credCri = new Criteria(Column.getColumn(
						"Credentials", "CREDENTIALID"), credId, QueryConstants.EQUAL);
				Long ptId = null;
				Long pwdId = null;
				final Properties credProp = new Properties();
				credProp.setProperty("CREDENTIALID", credId + "");
				final Row credRow = nwCredDO.getRow("Credentials", credCri);
				if (credRow != null) {
					final String userName = (String) credRow.get("USERNAME");
					if (userName != null) {
						credProp.setProperty("USER_NAME", userName);
					}
					pwdId = (Long) credRow.get("PASSWORDID");
					ptId = (Long) credRow.get("PROTOCOLID");
				}
				if (pwdId != null) {
					final Criteria pwdCri = new Criteria(Column.getColumn(
							"PasswordInfo", "PASSWORDID"), pwdId, QueryConstants.EQUAL);
					final Row piRow = nwCredDO.getRow("PasswordInfo", pwdCri);
					if (piRow != null) {
						credProp.setProperty("PASSWORD",
								(String) piRow.get("DOMAINPASSWORD"));
					}
				}
				final Criteria ucCri = new Criteria(Column.getColumn(
						"SshTelnetCredentials", "CREDENTIALID"), credId, QueryConstants.EQUAL);
				final Row ucRow = nwCredDO.getRow("SshTelnetCredentials", ucCri);
				if (ucRow != null) {
					final String portNumber = (String) ucRow.get("PORTNUMBER");
					final Boolean isTelnet = (Boolean) ucRow.get("ISTELNET");
					Long connectionTimeout = (Long) ucRow
							.get("CONNECTIONTIMEOUT");
					// SSH connection timeouts above 1000000 are cut to 1000000, so 2500000 becomes
					// 1000000. A null timeout stays null and is stored as the text null.
					if (connectionTimeout != null
							&& connectionTimeout > 1000000L) {
						logger
								.log(Level.INFO,
										"SSHTELNETCREDENTIALS CONNECTIONTIMEOUT more than 1000 so setting the scan credentials to 1000");
						connectionTimeout = 1000000L;
					}
					final Boolean isSudoDisabled = (Boolean) ucRow
							.get("ISSUDODISABLED");
					if (isSudoDisabled != null) {
						credProp
								.setProperty("ISSUDODISABLED", "" + isSudoDisabled);
					}
					credProp.setProperty("SSH_TELNET_PORTS", portNumber);
					credProp.setProperty("IS_TELNET", "" + isTelnet);
					credProp.setProperty("SSH_CONNECTION_TIMEOUT", ""
							+ connectionTimeout);
					final String privateKey = (String) ucRow
							.get("PRIVATEKEY");
					if (privateKey != null) {
						credProp.setProperty("PRIVATE_KEY", privateKey);
					}
				}
				final Criteria snmpCri = new Criteria(Column.getColumn(
						"SnmpCredentials", "CREDENTIALID"), credId, QueryConstants.EQUAL);
				final Row snmpRow = nwCredDO.getRow("SnmpCredentials", snmpCri);
				Long communityStringId = null;
				if (snmpRow != null) {
					communityStringId = (Long) snmpRow.get("COMMUNITYSTRINGID");
					final Long portNumber = (Long) snmpRow.get("PORTNUMBER");
					Long timeOut = (Long) snmpRow.get("TIMEOUT");
					// SNMP timeouts above 1000 are cut to 1000, e.g. 5000 becomes 1000. Port,
					// timeout and retries are stored as text, so a null value becomes the string
					// null.
					if (timeOut != null && timeOut > 1000L) {
						logger
								.log(Level.INFO,
										"SNMPCREDENTIALS CONNECTIONTIMEOUT more than 1000 so setting the scan credentials to 1000");
						timeOut = 1000L;
					}
					final Long retries = (Long) snmpRow.get("RETRIES");
					credProp.setProperty("SNMP_PORT", "" + portNumber);
					credProp.setProperty("SNMP_TIMEOUT", "" + timeOut);
					credProp.setProperty("SNMP_RETRIES", "" + retries);
				}

				// The community secret is read from the whole cached result through the
				// CommunityString alias, by its PASSWORDID, and stored as held in the table.
				if (communityStringId != null) {
					final String encryptedCommunity = (String) nwDO
							.getValue(
									"CommunityString",
									"DOMAINPASSWORD",
									new Criteria(Column.getColumn(
											"CommunityString", "PASSWORDID"),
											communityStringId, QueryConstants.EQUAL));
					credProp.setProperty("SNMP_COMMUNITY", encryptedCommunity);
				}
				final Criteria snmpV3Cri = new Criteria(Column.getColumn(
						"SnmpV3Credentials", "CREDENTIALID"), credId, QueryConstants.EQUAL);
				final Row snmpV3Row = nwCredDO.getRow("SnmpV3Credentials",
						snmpV3Cri);
				Long authenticationPwd = null;
				Long encryptionPwd = null;
				if (snmpV3Row != null) {
					final Long portNumber = (Long) snmpV3Row.get("PORTNUMBER");
					Long timeOut = (Long) snmpV3Row.get("TIMEOUT");
					if (timeOut != null && timeOut > 1000L) {
						logger
								.log(Level.INFO,
										"SNMPV3CREDENTIALS CONNECTIONTIMEOUT more than 1000 so setting the scan credentials to 1000");
						timeOut = 1000L;
					}
					final Long retries = (Long) snmpV3Row.get("RETRIES");
					final String userName = (String) snmpV3Row.get("USERNAME");
					final String contextName = (String) snmpV3Row
							.get("CONTEXTNAME");
					final String authenticationProtocol = (String) snmpV3Row
							.get("AUTHENTICATIONPROTOCOL");
					final String encryptionProtocol = (String) snmpV3Row
							.get("ENCRYPTIONPROTOCOL");
					authenticationPwd = (Long) snmpV3Row
							.get("AUTHENTICATIONPWD");
					encryptionPwd = (Long) snmpV3Row.get("ENCRYPTIONPWD");
					// An SNMPv3 row overwrites SNMP_PORT, SNMP_TIMEOUT and SNMP_RETRIES when the
					// same credential also had an SNMP row. The context name is set only when
					// non-empty.
					credProp.setProperty("SNMP_PORT", "" + portNumber);
					credProp.setProperty("SNMP_TIMEOUT", "" + timeOut);
					credProp.setProperty("SNMP_RETRIES", "" + retries);
					credProp.setProperty("SNMPV3_USERNAME", userName);
					if (contextName != null && !"".equals(contextName)) {
						credProp.setProperty("SNMPV3_CONTEXTNAME", contextName);
					}
					if (authenticationProtocol != null) {
						credProp.setProperty("SNMPV3_AUTHENTICATIONPROTOCOL",
								authenticationProtocol);
					}
					if (encryptionProtocol != null) {
						credProp.setProperty("SNMPV3_ENCRYPTIONPROTOCOL",
								encryptionProtocol);
					}
				}
				if (authenticationPwd != null) {
					final String authenticationPassword = (String) nwDO
							.getValue(
									"AuthenticationPwd",
									"DOMAINPASSWORD",
									new Criteria(Column.getColumn(
											"AuthenticationPwd", "PASSWORDID"),
											authenticationPwd, QueryConstants.EQUAL));
					credProp.setProperty("SNMPV3_AUTHENTICATIONPWD",
							authenticationPassword);
				}
				if (encryptionPwd != null) {
					final String encryptionPassword = (String) nwDO.getValue(
							"EncryptionPwd", "DOMAINPASSWORD",
							new Criteria(Column.getColumn("EncryptionPwd",
									"PASSWORDID"), encryptionPwd, QueryConstants.EQUAL));
					credProp
							.setProperty("SNMPV3_ENCRYPTIONPWD", encryptionPassword);
				}
				// Defaults apply when no row is found: protocol wmi and device type windows, so a
				// credential with no device type lands in the windows list.
				final Criteria ptCri = new Criteria(Column.getColumn(
						"Protocols", "PROTOCOLID"), ptId, QueryConstants.EQUAL);
				final Row protocolRow = nwCredDO.getRow("Protocols", ptCri);
				String protocol = "wmi";
				if (protocolRow != null) {
					protocol = (String) protocolRow.get("PROTOCOLNAME");
				}
				final Row devTypeRow = nwCredDO.getRow("DeviceTypes",
						new Criteria(Column.getColumn("DeviceTypes",
								"DEVICETYPEID"), devTypeId, QueryConstants.EQUAL));
				String devType = "windows";
				if (devTypeRow != null) {
					devType = (String) devTypeRow.get("DEVICETYPE");
				}
				final Criteria vmcredCri = new Criteria(Column.getColumn(
						"HttpCredentials", "CREDENTIALID"), credId, QueryConstants.EQUAL);
				final Row httpRow = nwCredDO.getRow("HttpCredentials", vmcredCri);
				// http port and timeout are stored under VM_ keys or CISCO_ keys, depending on
				// which device type text matches case-insensitively. The timeout is capped at 1000
				// as above.
				if (httpRow != null && Pattern.compile("vmware", 2).matcher(devType).find()) {
					credProp.setProperty("VM_HTTP_PORT", "" + (Long) httpRow.get("PORTNUMBER"));
					Long httpTimeOut = (Long) httpRow.get("TIMEOUT");
					if (httpTimeOut != null && httpTimeOut > 1000L) {
						logger
								.log(Level.INFO,
										"HTTPCREDENTIALS TIMEOUT more than 1000 so setting the scan credentials to 1000");
						httpTimeOut = 1000L;
					}
					credProp.setProperty("VM_TIMEOUT", "" + httpTimeOut);
				}
				if (httpRow != null && Pattern.compile("cisco", 2).matcher(devType).find()) {
					credProp.setProperty("CISCO_HTTP_PORT", "" + (Long) httpRow.get("PORTNUMBER"));
					Long httpTimeOut = (Long) httpRow.get("TIMEOUT");
					if (httpTimeOut != null && httpTimeOut > 1000L) {
						logger
								.log(Level.INFO,
										"HTTPCREDENTIALS TIMEOUT more than 1000 so setting the scan credentials to 1000");
						httpTimeOut = 1000L;
					}
					credProp.setProperty("CISCO_TIMEOUT", "" + httpTimeOut);
				}
				// Filing order matters, since the first matching device type wins. For switch-type
				// devices "snmp v3" is tested before "snmp", because "snmp" also matches "snmp
				// v3". Flag 2 is Pattern.CASE_INSENSITIVE. A device type matching none of these,
				// or a switch with another protocol, is dropped.
				if (Pattern.compile("windows", 2).matcher(devType).find()) {
					windowsCredList.add(credProp);
				} else if (Pattern.compile("Solaris", 2).matcher(devType).find()) {
					unixCredList.add(credProp);
				} else if (Pattern.compile("switch", 2).matcher(devType).find()) {
					if (Pattern.compile("snmp v3", 2).matcher(protocol).find()) {
						snmpV3CredList.add(credProp);
					} else if (Pattern.compile("snmp", 2).matcher(protocol).find()) {
						snmpCredList.add(credProp);
					} else if (Pattern.compile("ssh", 2).matcher(protocol).find()) {
						snmpSSHCredList.add(credProp);
					}
				} else if (Pattern.compile("vmware", 2).matcher(devType).find()) {
					vmwareCredList.add(credProp);
				} else if (Pattern.compile("cisco", 2).matcher(devType).find()) {
					ciscoCredList.add(credProp);
				}
			}
			final HashMap snmpCredMap = new HashMap();
			final HashMap snmpV3CredMap = new HashMap();
			nwCredMap.put("WINDOWS_CREDENTIALS", windowsCredList);
			nwCredMap.put("UNIX_CREDENTIALS", unixCredList);
			nwCredMap.put("VMWARE_CREDENTIALS", vmwareCredList);
			snmpCredMap.put("SSH", snmpSSHCredList);
			snmpCredMap.put("SNMP", snmpCredList);
			snmpV3CredMap.put("SNMPV3", snmpV3CredList);
			nwCredMap.put("SNMP_CREDENTIALS", snmpCredMap);
			nwCredMap.put("SNMPV3_CREDENTIALS", snmpV3CredMap);
			nwCredMap.put("CISCO_CREDENTIALS", ciscoCredList);
		}
		return nwCredMap;
	}

	
	/**
	 * Loads one credential by id into the matching slot of the DiscoveryObject; a null id instead
	 * takes one getScanCredentails step. Each Credentials row becomes a Properties with
	 * CREDENTIALID, user, password and any SSH, SNMP, SNMPv3 and http settings, capped as in
	 * getNetworkCredentials. The slot is chosen by protocol name, tested in the order windows,
	 * ssh, snmp V3, snmp, then the VM and http patterns, so snmp V3 is checked before snmp.
	 */
	private DiscoveryObject getDeviceCredentails(final DiscoveryObject disObj, final Long credId) throws Exception {
		DiscoveryObject resDisObj = disObj;
		Properties localCredProp = null;
		if (credId == null) {
			resDisObj = this.getScanCredentails(disObj);
		} else {
			// Each Credentials row of the result is processed; querying one id normally yields one
			// row.
			final DataObject credDO = this.getCredentialsDataObject(credId);
			if (credDO != null && credDO.containsTable("Credentials")) {
				final Iterator lcItr = credDO.getRows("Credentials");
				while (lcItr.hasNext()) {
					localCredProp = new Properties();
					final Row lcRow = (Row) lcItr.next();
					final Long credIdL = (Long) lcRow.get("CREDENTIALID");
					final Criteria credIdCri = new Criteria(Column.getColumn("Credentials", "CREDENTIALID"), credIdL, QueryConstants.EQUAL);
					final String userName = (String) credDO.getValue("Credentials", "USERNAME", credIdCri);
					final Long pwdIdL = (Long) credDO.getValue("Credentials", "PASSWORDID", credIdCri);
					final Long protocolId = (Long) credDO.getValue("Credentials", "PROTOCOLID", credIdCri);
					localCredProp.setProperty("CREDENTIALID", "" + credIdL);
					if (userName != null) {
						localCredProp.setProperty("USER_NAME", userName);
					}
					if (pwdIdL != null) {
						localCredProp.setProperty("PASSWORD",(String) credDO.getValue("PasswordInfo", "DOMAINPASSWORD",new Criteria(Column.getColumn("PasswordInfo", "PASSWORDID"), pwdIdL, QueryConstants.EQUAL)));
					}
					
					final Row ucRow = credDO.getRow("SshTelnetCredentials", credIdCri);
					if (ucRow != null) {
						final String portNumber = (String) ucRow.get("PORTNUMBER");
						final Boolean isTelnet = (Boolean) ucRow.get("ISTELNET");
						Long connectionTimeout = (Long) ucRow.get("CONNECTIONTIMEOUT");
						if (connectionTimeout != null && connectionTimeout > 1000000L) {
							logger.log(Level.INFO, "SSHTELNETCREDENTIALS CONNECTIONTIMEOUT more than 1000 so setting the scan credentials to 1000");
							connectionTimeout = 1000000L;
						}
						localCredProp.setProperty("SSH_TELNET_PORTS", portNumber);
						localCredProp.setProperty("IS_TELNET", "" + isTelnet);
						final Boolean isSudoDisabled = (Boolean) ucRow.get("ISSUDODISABLED");
						if (isSudoDisabled != null) {
							localCredProp.setProperty("ISSUDODISABLED", "" + isSudoDisabled);
						}
						localCredProp.setProperty("SSH_CONNECTION_TIMEOUT", "" + connectionTimeout);
						final String privateKey = (String)ucRow.get("PRIVATEKEY");
							if (privateKey != null) {
								localCredProp.setProperty("PRIVATE_KEY", privateKey);
							}
					}
					// The SNMP, community, SNMPv3 and secret rows are each taken as the first row
					// of their table, which fits because the query covers one credential.
					final Row snmpRow = credDO.getRow("SnmpCredentials");
					if (snmpRow != null) {
						final Long portNumber = (Long) snmpRow.get("PORTNUMBER");
						Long timeOut = (Long) snmpRow.get("TIMEOUT");
						if (timeOut != null && timeOut > 1000L) {
							logger.log(Level.INFO, "SNMPCREDENTIALS CONNECTIONTIMEOUT more than 1000 so setting the scan credentials to 1000");
							timeOut = 1000L;
						}
						final Long retries = (Long) snmpRow.get("RETRIES");
						localCredProp.setProperty("SNMP_PORT", "" + portNumber);
						localCredProp.setProperty("SNMP_TIMEOUT", "" + timeOut);
						localCredProp.setProperty("SNMP_RETRIES", "" + retries);
					}
					final Row csRow = credDO.getRow("CommunityString");
					if (csRow != null) {
						final String encryptedCommunity = (String) csRow.get("DOMAINPASSWORD");
						localCredProp.setProperty("SNMP_COMMUNITY", encryptedCommunity);
					}
					final Row snmpV3Row = credDO.getRow("SnmpV3Credentials");
					if (snmpV3Row != null) {
						final Long portNumber = (Long) snmpV3Row.get("PORTNUMBER");
						Long timeOut = (Long) snmpV3Row.get("TIMEOUT");
						if (timeOut != null && timeOut > 1000L) {
							logger.log(Level.INFO,
									"SNMPV3CREDENTIALS CONNECTIONTIMEOUT more than 1000 so setting the scan credentials to 1000");
							timeOut = 1000L;
						}
						final Long retries = (Long) snmpV3Row.get("RETRIES");
						localCredProp.setProperty("SNMP_PORT", "" + portNumber);
						localCredProp.setProperty("SNMP_TIMEOUT", "" + timeOut);
						localCredProp.setProperty("SNMP_RETRIES", "" + retries);
						final String userName_snmpv3 = (String) snmpV3Row.get("USERNAME");
						final String contextName = (String) snmpV3Row.get("CONTEXTNAME");
						final String authenticationProtocol = (String) snmpV3Row.get("AUTHENTICATIONPROTOCOL");
						final String encryptionProtocol = (String) snmpV3Row.get("ENCRYPTIONPROTOCOL");
						localCredProp.setProperty("SNMPV3_USERNAME", userName_snmpv3);
						if (contextName != null && !"".equals(contextName)) {
							localCredProp.setProperty("SNMPV3_CONTEXTNAME", contextName);
						}
						if (authenticationProtocol != null) {
							localCredProp.setProperty("SNMPV3_AUTHENTICATIONPROTOCOL", authenticationProtocol);
						}
						if (encryptionProtocol != null) {
							localCredProp.setProperty("SNMPV3_ENCRYPTIONPROTOCOL", encryptionProtocol);
						}
						
					}
					final Row authenticationPwdRow = credDO.getRow("AuthenticationPwd");
					if (authenticationPwdRow != null) {
						final String authenticationPassword = (String) authenticationPwdRow.get("DOMAINPASSWORD");
						localCredProp.setProperty("SNMPV3_AUTHENTICATIONPWD", authenticationPassword);
					}
					final Row encryptionPwdRow = credDO.getRow("EncryptionPwd");
					if (encryptionPwdRow != null) {
						final String encryptionPassword = (String) encryptionPwdRow.get("DOMAINPASSWORD");
						localCredProp.setProperty("SNMPV3_ENCRYPTIONPWD", encryptionPassword);
					}
					// A Protocols row for the credential's PROTOCOLID must exist. Its name decides
					// both which http settings are added and which slot receives the Properties.
					final Row protocolRow = credDO.getRow("Protocols", new Criteria(Column.getColumn("Protocols", "PROTOCOLID"), protocolId, QueryConstants.EQUAL));
					final String protocol = (String) protocolRow.get("PROTOCOLNAME");
					if (Pattern.compile("vmware", 2).matcher(protocol).find()){
						final Row httpRow = credDO.getRow("HttpCredentials");
						if (httpRow != null) {
							localCredProp.setProperty("VM_HTTP_PORT", "" + (Long) httpRow.get("PORTNUMBER"));
							Long httpTimeOut = (Long) httpRow.get("TIMEOUT");
							if (httpTimeOut != null && httpTimeOut > 1000L) {
								logger.log(Level.INFO, "HTTPCREDENTIALS TIMEOUT more than 1000 so setting the scan credentials to 1000");
								httpTimeOut = 1000L;
							}
							localCredProp.setProperty("VM_TIMEOUT", "" + httpTimeOut);
						}
					}
					if (Pattern.compile("http", 2).matcher(protocol).find()){
						final Row ciscoRow = credDO.getRow("HttpCredentials");
						if (ciscoRow != null) {
							localCredProp.setProperty("CISCO_HTTP_PORT", "" + (Long) ciscoRow.get("PORTNUMBER"));
							Long httpTimeOut = (Long) ciscoRow.get("TIMEOUT");
							if (httpTimeOut != null && httpTimeOut > 1000L) {
								logger.log(Level.INFO, "HTTPCREDENTIALS TIMEOUT more than 1000 so setting the scan credentials to 1000");
								httpTimeOut = 1000L;
							}
							localCredProp.setProperty("CISCO_TIMEOUT", "" + httpTimeOut);
						}
					}
					
					if (Pattern.compile("windows", 2).matcher(protocol).find()) {
						resDisObj.setWmiCred(localCredProp);
					} else if (Pattern.compile("ssh", 2).matcher(protocol).find()) {
						resDisObj.setSshTelnetCred(localCredProp);
					} else if (Pattern.compile("snmp V3", 2).matcher(protocol).find()) {
						resDisObj.setSnmpV3Cred(localCredProp);
					} else if (Pattern.compile("snmp", 2).matcher(protocol).find()) {
						resDisObj.setSnmpCred(localCredProp);
					} 
					else if (Pattern.compile("vmware", 2).matcher(protocol).find()) {
						resDisObj.setVmwareCred(localCredProp);
					}
					else if (Pattern.compile("http", 2).matcher(protocol).find()) {
						resDisObj.setCiscoCred(localCredProp);
					} 
				}
			}
		}
		return resDisObj;
	}

/**
 * Queries one credential with all its side tables by id; a null id returns null. Under an MSP
 * license, an inner join on CredentialsAccountMapping means a credential with no mapping row
 * returns no Credentials rows. The secret joins reuse the alias scheme of getNetworkDetails.
 */
public DataObject getCredentialsDataObject(Long credId) throws Exception
{
		DataObject credDO=null;
		if(credId!=null){
			String credIdCol[] = new String[] {"CREDENTIALID"};
			String pwdIdCol[] = new String[] {"PASSWORDID"};
			String protocolIdCol[] = new String[] {"PROTOCOLID"};
			SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("Credentials"));
			Join credJoinPwd = new Join("Credentials", "PasswordInfo", pwdIdCol, pwdIdCol, Join.LEFT_JOIN);
			sqImpl.addJoin(credJoinPwd);
			
			Join credJoinProtocol = new Join("Credentials","Protocols", protocolIdCol,protocolIdCol,Join.LEFT_JOIN);
			sqImpl.addJoin(credJoinProtocol);
			
			Join credJoinUC = new Join("Credentials", "SshTelnetCredentials", credIdCol, credIdCol, Join.LEFT_JOIN);
			sqImpl.addJoin(credJoinUC);
			
			Join credJoinSnmp = new Join("Credentials", "SnmpCredentials", credIdCol, credIdCol, Join.LEFT_JOIN);
			sqImpl.addJoin(credJoinSnmp);
			
			Join credJoinSnmpV3 = new Join("Credentials", "SnmpV3Credentials", credIdCol, credIdCol, Join.LEFT_JOIN);
			sqImpl.addJoin(credJoinSnmpV3);
			
			Join snmpJoinPwd = new Join("SnmpCredentials", "PasswordInfo",
					new String[] { "COMMUNITYSTRINGID" }, pwdIdCol, "SnmpCredentials", "CommunityString", Join.LEFT_JOIN);
			sqImpl.addJoin(snmpJoinPwd);
			
			Join snmpV3AuthenticationPwdJoin = new Join("SnmpV3Credentials", "PasswordInfo",
					new String[] { "AUTHENTICATIONPWD" }, pwdIdCol, "SnmpV3Credentials", "AuthenticationPwd", Join.LEFT_JOIN);
			sqImpl.addJoin(snmpV3AuthenticationPwdJoin);
			
			Join snmpV3EncryptionPwdJoin = new Join("SnmpV3Credentials", "PasswordInfo",
					new String[] { "ENCRYPTIONPWD" }, pwdIdCol, "SnmpV3Credentials", "EncryptionPwd", Join.LEFT_JOIN);
			sqImpl.addJoin(snmpV3EncryptionPwdJoin);
			
			Join credJoinHttp = new Join("Credentials", "HttpCredentials", credIdCol,credIdCol,Join.LEFT_JOIN);
			sqImpl.addJoin(credJoinHttp);
			
			Join credJoinSccm = new Join("Credentials", "SCCMCredentials", credIdCol, credIdCol, Join.LEFT_JOIN);
			sqImpl.addJoin(credJoinSccm);
			
			ServiceDeskUtil.getInstance();
			if (ServiceDeskUtil.isMSPLicense()) {
				Join credJoinAccount = new Join("Credentials","CredentialsAccountMapping",credIdCol,credIdCol,Join.INNER_JOIN);
				sqImpl.addJoin(credJoinAccount);
				sqImpl.addSelectColumn(Column.getColumn("CredentialsAccountMapping", "*"));
			}
			 
			sqImpl.addSelectColumn(Column.getColumn("Credentials", "*"));
			sqImpl.addSelectColumn(Column.getColumn("PasswordInfo", "*"));
			sqImpl.addSelectColumn(Column.getColumn("Protocols", "*"));
			sqImpl.addSelectColumn(Column.getColumn("SshTelnetCredentials", "*"));
			sqImpl.addSelectColumn(Column.getColumn("SnmpCredentials", "*"));
			sqImpl.addSelectColumn(Column.getColumn("SnmpV3Credentials", "*"));
			sqImpl.addSelectColumn(Column.getColumn("HttpCredentials", "*"));
			sqImpl.addSelectColumn(Column.getColumn("CommunityString", "*"));
			sqImpl.addSelectColumn(Column.getColumn("AuthenticationPwd", "*"));
			sqImpl.addSelectColumn(Column.getColumn("EncryptionPwd", "*"));
			sqImpl.addSelectColumn(Column.getColumn("SCCMCredentials", "*"));
			Criteria cri=new Criteria(Column.getColumn("Credentials", "CREDENTIALID"),credId,QueryConstants.EQUAL);
			sqImpl.setCriteria(cri);
			credDO=DataAccessUtil.getInstance().get(sqImpl);
			
		}
		return credDO;
		
}

/**
 * Loads the credentials stored against the device in DiscoveryDetails into the DiscoveryObject's
 * slots, the same way the id-based overload handles one credential. Without a device id the object
 * is returned unchanged. When several stored credentials share a protocol, the last one read fills
 * the slot.
 */
private DiscoveryObject  getDeviceCredentails(DiscoveryObject disObj)
		throws Exception {
DiscoveryObject resDisObj=disObj;
	Properties localCredProp=null;

	Long deviceId= resDisObj.getDeviceId();
	if(deviceId!=null){
		
		String credIdCol[] = new String[] {"CREDENTIALID"};
		String pwdIdCol[] = new String[] {"PASSWORDID"};
		String protocolIdCol[] = new String[] {"PROTOCOLID"};
		
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("DiscoveryDetails"));
		
		Join lcJoinCred = new Join("DiscoveryDetails", "Credentials", credIdCol, credIdCol, Join.LEFT_JOIN);
		sqImpl.addJoin(lcJoinCred);
		
		
		Join credJoinPwd = new Join("Credentials", "PasswordInfo", pwdIdCol, pwdIdCol, Join.LEFT_JOIN);
		sqImpl.addJoin(credJoinPwd);
		
		Join credJoinProtocol = new Join("Credentials","Protocols", protocolIdCol,protocolIdCol,Join.LEFT_JOIN);
		sqImpl.addJoin(credJoinProtocol);
		
		Join credJoinUC = new Join("Credentials", "SshTelnetCredentials", credIdCol, credIdCol, Join.LEFT_JOIN);
		sqImpl.addJoin(credJoinUC);
		
		Join credJoinSnmp = new Join("Credentials", "SnmpCredentials", credIdCol, credIdCol, Join.LEFT_JOIN);
		sqImpl.addJoin(credJoinSnmp);
		
		Join credJoinSnmpV3 = new Join("Credentials", "SnmpV3Credentials", credIdCol, credIdCol, Join.LEFT_JOIN);
		sqImpl.addJoin(credJoinSnmpV3);
		
		Join snmpJoinPwd = new Join("SnmpCredentials", "PasswordInfo",
				new String[] { "COMMUNITYSTRINGID" }, pwdIdCol, "SnmpCredentials", "CommunityString", Join.LEFT_JOIN);
		sqImpl.addJoin(snmpJoinPwd);
		
		Join snmpV3AuthenticationPwdJoin = new Join("SnmpV3Credentials", "PasswordInfo",
				new String[] { "AUTHENTICATIONPWD" }, pwdIdCol, "SnmpV3Credentials", "AuthenticationPwd", Join.LEFT_JOIN);
		sqImpl.addJoin(snmpV3AuthenticationPwdJoin);
		
		Join snmpV3EncryptionPwdJoin = new Join("SnmpV3Credentials", "PasswordInfo",
				new String[] { "ENCRYPTIONPWD" }, pwdIdCol, "SnmpV3Credentials", "EncryptionPwd", Join.LEFT_JOIN);
		sqImpl.addJoin(snmpV3EncryptionPwdJoin);
		
		Join credJoinHttp = new Join("Credentials", "HttpCredentials", credIdCol,credIdCol,Join.LEFT_JOIN);
		sqImpl.addJoin(credJoinHttp);
		
			
		sqImpl.addSelectColumn(Column.getColumn("DiscoveryDetails", "*"));
		sqImpl.addSelectColumn(Column.getColumn("Credentials", "*"));
		sqImpl.addSelectColumn(Column.getColumn("PasswordInfo", "*"));
		sqImpl.addSelectColumn(Column.getColumn("Protocols", "*"));
		sqImpl.addSelectColumn(Column.getColumn("SshTelnetCredentials", "*"));
		sqImpl.addSelectColumn(Column.getColumn("SnmpCredentials", "*"));
		sqImpl.addSelectColumn(Column.getColumn("SnmpV3Credentials", "*"));
		sqImpl.addSelectColumn(Column.getColumn("HttpCredentials", "*"));
		sqImpl.addSelectColumn(Column.getColumn("CommunityString", "*"));
		sqImpl.addSelectColumn(Column.getColumn("AuthenticationPwd", "*"));
		sqImpl.addSelectColumn(Column.getColumn("EncryptionPwd", "*"));
		
		
		Criteria lcCri=new Criteria(Column.getColumn("DiscoveryDetails", "RESOURCEID"),deviceId,QueryConstants.EQUAL);
		// Excludes DiscoveryDetails rows that have no credential.
		lcCri=lcCri.and(new Criteria(Column.getColumn("DiscoveryDetails", "CREDENTIALID"),null,QueryConstants.NOT_EQUAL));
		sqImpl.setCriteria(lcCri);
		
		// The result holds rows for every credential linked to the device; each DiscoveryDetails
		// row names one of them.
		DataObject localCredDO=DataAccessUtil.getInstance().get(sqImpl);
	if(localCredDO.containsTable("DiscoveryDetails")){
			Iterator lcItr=localCredDO.getRows("DiscoveryDetails");
							
				while(lcItr.hasNext()){
				localCredProp= new Properties();
				Row lcRow=(Row)lcItr.next();
				Long credIdL=(Long)lcRow.get("CREDENTIALID");
				//get username and password id
				Criteria credIdCri=new Criteria(Column.getColumn("Credentials", "CREDENTIALID"),credIdL,QueryConstants.EQUAL);
				String userName= (String) localCredDO.getValue("Credentials", "USERNAME", credIdCri);
				Long pwdIdL= (Long)localCredDO.getValue("Credentials", "PASSWORDID", credIdCri);
				localCredProp.setProperty("CREDENTIALID", credIdL+"");
				if(userName!=null)
				localCredProp.setProperty("USER_NAME", userName);
				if(pwdIdL!=null)
				localCredProp.setProperty("PASSWORD", (String)localCredDO.getValue("PasswordInfo", "DOMAINPASSWORD", new Criteria(Column.getColumn("PasswordInfo", "PASSWORDID"),pwdIdL,QueryConstants.EQUAL)));
				
				Row ucRow=localCredDO.getRow("SshTelnetCredentials",credIdCri);
				if(ucRow!=null){
					String portNumber =(String) ucRow.get("PORTNUMBER");
					Boolean isTelnet =(Boolean) ucRow.get("ISTELNET");
					Long connectionTimeout = (Long) ucRow.get("CONNECTIONTIMEOUT");
					if(connectionTimeout!=null && connectionTimeout>1000000)
					{
						logger.log(Level.INFO,"SSHTELNETCREDENTIALS CONNECTIONTIMEOUT more than 1000 so setting the scan credentials to 1000");
						connectionTimeout = (long) 1000000;
					}
					localCredProp.setProperty("SSH_TELNET_PORTS", portNumber);
					localCredProp.setProperty("IS_TELNET", isTelnet+"");
					localCredProp.setProperty("SSH_CONNECTION_TIMEOUT", connectionTimeout+"");
					
					Boolean isSudoDisabled=(Boolean) ucRow.get("ISSUDODISABLED");
					if(isSudoDisabled!=null){
						localCredProp.setProperty("ISSUDODISABLED", isSudoDisabled+"");
					}
					String privateKey=(String) ucRow.get("PRIVATEKEY");
					if(privateKey!=null){
						localCredProp.setProperty("PRIVATE_KEY", privateKey);
					}
					
				}
				Row snmpRow=localCredDO.getRow("SnmpCredentials", new Criteria(Column.getColumn("SnmpCredentials", "CREDENTIALID"),credIdL,QueryConstants.EQUAL));
				if(snmpRow!=null)
				{
					Long portNumber = (Long)snmpRow.get("PORTNUMBER");
					Long timeOut =(Long) snmpRow.get("TIMEOUT");
					if(timeOut!=null && timeOut>1000)
					{
						logger.log(Level.INFO,"SNMPCREDENTIALS CONNECTIONTIMEOUT more than 1000 so setting the scan credentials to 1000");
						timeOut = (long) 1000;
					}
					Long retries = (Long)snmpRow.get("RETRIES");
					localCredProp.setProperty("SNMP_PORT", portNumber+"");
					localCredProp.setProperty("SNMP_TIMEOUT", timeOut+"");
					localCredProp.setProperty("SNMP_RETRIES", retries+"");
				}
				
				// The community row is picked by the SNMP row's COMMUNITYSTRINGID, and the SNMPv3
				// secrets by that row's password ids, because this result can hold several
				// credentials at once.
				Row csRow=snmpRow==null ? null : localCredDO.getRow("CommunityString", new Criteria(Column.getColumn("CommunityString", "PASSWORDID"),snmpRow.get("COMMUNITYSTRINGID"),QueryConstants.EQUAL));
				if(csRow!=null)
				{
					localCredProp.setProperty("SNMP_COMMUNITY", (String)csRow.get("DOMAINPASSWORD"));
				}
				
				Row snmpV3Row=localCredDO.getRow("SnmpV3Credentials", new Criteria(Column.getColumn("SnmpV3Credentials", "CREDENTIALID"),credIdL,QueryConstants.EQUAL));
				if(snmpV3Row!=null)
				{
					Long portNumber = (Long)snmpV3Row.get("PORTNUMBER");
					Long timeOut = (Long)snmpV3Row.get("TIMEOUT");
					if(timeOut!=null && timeOut > 1000)
					{
						logger.log(Level.INFO,"SNMPV3CREDENTIALS CONNECTIONTIMEOUT more than 1000 so setting the scan credentials to 1000");
						timeOut= (long) 1000;
					}
					Long retries = (Long)snmpV3Row.get("RETRIES");
					localCredProp.setProperty("SNMP_PORT", portNumber+"");
					localCredProp.setProperty("SNMP_TIMEOUT", timeOut+"");
					localCredProp.setProperty("SNMP_RETRIES", retries+"");
					String userName_snmpv3 = (String)snmpV3Row.get("USERNAME");
					String contextName = (String)snmpV3Row.get("CONTEXTNAME");
					String authenticationProtocol  = (String)snmpV3Row.get("AUTHENTICATIONPROTOCOL");
					String encryptionProtocol = (String)snmpV3Row.get("ENCRYPTIONPROTOCOL");
					localCredProp.setProperty("SNMPV3_USERNAME", userName_snmpv3);
					if(contextName!=null&&!"".equals(contextName))
					{
						localCredProp.setProperty("SNMPV3_CONTEXTNAME", contextName); 
					}
					if(authenticationProtocol!=null){
						localCredProp.setProperty("SNMPV3_AUTHENTICATIONPROTOCOL",authenticationProtocol);
					}
					if(encryptionProtocol!=null){
						localCredProp.setProperty("SNMPV3_ENCRYPTIONPROTOCOL", encryptionProtocol);
					}
					
				}
				
				Row authenticationPwdRow=snmpV3Row==null ? null : localCredDO.getRow("AuthenticationPwd", new Criteria(Column.getColumn("AuthenticationPwd", "PASSWORDID"),snmpV3Row.get("AUTHENTICATIONPWD"),QueryConstants.EQUAL));
				if(authenticationPwdRow!=null)
				{
					localCredProp.setProperty("SNMPV3_AUTHENTICATIONPWD", (String)authenticationPwdRow.get("DOMAINPASSWORD"));
					
				}
				Row encryptionPwdRow=snmpV3Row==null ? null : localCredDO.getRow("EncryptionPwd", new Criteria(Column.getColumn("EncryptionPwd", "PASSWORDID"),snmpV3Row.get("ENCRYPTIONPWD"),QueryConstants.EQUAL));
				if(encryptionPwdRow!=null)
				{
					localCredProp.setProperty("SNMPV3_ENCRYPTIONPWD", (String)encryptionPwdRow.get("DOMAINPASSWORD"));
				}
				
				// The protocol id is read from this credential's own Credentials row.
				Row protocolRow=localCredDO.getRow("Protocols", new Criteria(Column.getColumn("Protocols", "PROTOCOLID"), localCredDO.getValue("Credentials", "PROTOCOLID", credIdCri), QueryConstants.EQUAL));
				
				String protocol=(String)protocolRow.get("PROTOCOLNAME"); 
				if(Pattern.compile("vmware",Pattern.CASE_INSENSITIVE).matcher(protocol).find())
				{
					Row httpRow=localCredDO.getRow("HttpCredentials", new Criteria(Column.getColumn("HttpCredentials", "CREDENTIALID"),credIdL,QueryConstants.EQUAL));
					if(httpRow!=null){
						localCredProp.setProperty("VM_HTTP_PORT", ""+(Long)httpRow.get("PORTNUMBER"));
						Long httpTimeOut = (Long)httpRow.get("TIMEOUT");
						if(httpTimeOut!=null && httpTimeOut > 1000)
						{	logger.log(Level.INFO,"HTTPCREDENTIALS TIMEOUT more than 1000 so setting the scan credentials to 1000");
							httpTimeOut = (long) 1000;
						}
						localCredProp.setProperty("VM_TIMEOUT",""+httpTimeOut);
					}
				}
				if(Pattern.compile("http",Pattern.CASE_INSENSITIVE).matcher(protocol).find())
				{
					Row httpRow=localCredDO.getRow("HttpCredentials", new Criteria(Column.getColumn("HttpCredentials", "CREDENTIALID"),credIdL,QueryConstants.EQUAL));
					if(httpRow!=null){
						localCredProp.setProperty("CISCO_HTTP_PORT", ""+(Long)httpRow.get("PORTNUMBER"));
						Long httpTimeOut =(Long) httpRow.get("TIMEOUT");
						if(httpTimeOut!=null && httpTimeOut > 1000){
							logger.log(Level.INFO,"HTTPCREDENTIALS TIMEOUT more than 1000 so setting the scan credentials to 1000");
							httpTimeOut = (long) 1000;
						}
						localCredProp.setProperty("CISCO_TIMEOUT",""+httpTimeOut);
					}
				}
				if(Pattern.compile("windows",Pattern.CASE_INSENSITIVE).matcher(protocol).find()){
					resDisObj.setWmiCred(localCredProp);
				}else if(Pattern.compile("ssh",Pattern.CASE_INSENSITIVE).matcher(protocol).find()){
					resDisObj.setSshTelnetCred(localCredProp);
				}else if(Pattern.compile("snmp v3",Pattern.CASE_INSENSITIVE).matcher(protocol).find()){
					resDisObj.setSnmpV3Cred(localCredProp);
				}else if(Pattern.compile("snmp",Pattern.CASE_INSENSITIVE).matcher(protocol).find()){
					resDisObj.setSnmpCred(localCredProp);
				}else if(Pattern.compile("vmware",Pattern.CASE_INSENSITIVE).matcher(protocol).find()){
					resDisObj.setVmwareCred(localCredProp);
				}else if(Pattern.compile("http",Pattern.CASE_INSENSITIVE).matcher(protocol).find()){
					resDisObj.setCiscoCred(localCredProp);
				}
				
			
				}
		}		
	
	}
	return resDisObj;
}

    
    /**
     * Add / update the failed device information in the database.
     * @param disObj - DiscoveryObject
     * @param domainId - Domain ID
     * @param networkId - Network ID
     * @param siteId - Site ID
     * @param sde - ServiceDeskException
     * @param status - Status of the discovery
     * @param commentsEng - Description
     * @param auditToken - Audit Token
     * @param errorCode - int errorcode data
     * @param scanType - Scan Type
     * @param scanMode - Scan Mode
     * @throws Exception - Exceptions
     * @return Long resId - Resource ID
     */
    public Long addUpdateFailedDevices(DiscoveryObject disObj, Long domainId, Long networkId, Long siteId, ServiceDeskException sde,String status, String commentsEng, String auditToken, int errorCode, Long scanType, Long scanMode) throws Exception {
        
		// Records a failed scan on an asset. The name is resolved through DNS, and an existing
		// asset is found by name, else by IP address. If none exists and the global config
		// ADD_UNKNOWN_WORKSTATION under SCAN is not "true", it returns null. Otherwise it updates
		// or adds the asset through the API with an ERROR history entry built from the exception's
		// error code. It then saves the scan credential and returns the asset id.
		String workstation = disObj.getDeviceName();
		String ipAdd = null;
		String errorMsg = ServiceDeskUtil.getInstance().getAdventNetErrorMsg(new Integer(sde.getErrorCode()).intValue());
        
        Long resId;
        try {
            // DNS lookup: the canonical host name, lower-cased, replaces the given name unless it
            // is itself an IP address, and the address is kept for the adapter data. Any failure
            // is logged and leaves the given name and a null address.
            InetAddress ipAddress=  InetAddress.getByName(workstation);
            String wsName = ipAddress.getCanonicalHostName().toLowerCase();
            if (wsName != null && !ScanUtil.getInstance().isValidIp(wsName))
                workstation = wsName;
            ipAdd = ipAddress.getHostAddress();
        }
        catch (Exception e) {
            logger.log( Level.SEVERE, "Exception occurred while getting the ipaddress of the machine{0} : {1}",new Object[]{workstation, e.getMessage()});
        }
        resId = ScanUtil.getInstance().getDeviceIdForScan(workstation);
        
        if(resId == null && ScanUtil.getInstance().isValidIp(workstation)){
            // Fallback for an IP name. NetworkInfo is searched with CONTAINS, a text match, so a
            // row whose IPADDRESS holds this address among other text also matches.
            resId = (Long) DBUtilities.getInstance().getResultObject("NetworkInfo", new Criteria(Column.getColumn("NetworkInfo", "IPADDRESS"), workstation, QueryConstants.CONTAINS), "WORKSTATIONID");
        }
        
        if (resId == null) {
            String value = GlobalConfigUtil.getInstance().getGlobalConfigValue("ADD_UNKNOWN_WORKSTATION", "SCAN");
            if (!"true".equals(value))
                return null;
        }
        
        // All entity definitions are read once, to map a component type id to its API name on both
        // the update and the add path.
        DataObject entDob = DataAccessUtil.getInstance().get("EntityDefinition",(Criteria) null);  
        JSONObject input = new JSONObject();
        Entity assetEntity = null;
        String apiURL = null;
        if(resId != null){
            input.put("id", resId);

            Long comTypeId = AssetDOUtil.getInstance().getEntityID(resId);
            apiURL = (String) entDob.getValue("EntityDefinition", "API_NAME",new Criteria(Column.getColumn("EntityDefinition", "ENTITY_ID"), comTypeId, QueryConstants.EQUAL));
            assetEntity = Entity.getByName(apiURL);

            if(ipAdd != null){

                SelectQuery selectQueryForNetworkInfo = new SelectQueryImpl(Table.getTable("NetworkInfo"));
                selectQueryForNetworkInfo.addSelectColumn(Column.getColumn("NetworkInfo", "WORKSTATIONID"));
                selectQueryForNetworkInfo.addSelectColumn(Column.getColumn("NetworkInfo", "NETWORKID"));
                selectQueryForNetworkInfo.addSelectColumn(Column.getColumn("NetworkInfo", "IPADDRESS"));
                selectQueryForNetworkInfo.addSelectColumn(Column.getColumn("NetworkInfo", "NETWORK"));
                selectQueryForNetworkInfo.addSelectColumn(Column.getColumn("NetworkInfo", "NICNAME"));
                selectQueryForNetworkInfo.addSelectColumn(Column.getColumn("NetworkInfo", "DHCPSERVER"));
                selectQueryForNetworkInfo.addSelectColumn(Column.getColumn("NetworkInfo", "GATEWAY"));
                selectQueryForNetworkInfo.addSelectColumn(Column.getColumn("NetworkInfo", "IPNETMASK"));
                selectQueryForNetworkInfo.addSelectColumn(Column.getColumn("NetworkInfo", "IS_DHCP"));
                selectQueryForNetworkInfo.addSelectColumn(Column.getColumn("NetworkInfo", "MACADDRESS"));
                selectQueryForNetworkInfo.addSelectColumn(Column.getColumn("NetworkInfo", "NICDESCRIPTION"));
                selectQueryForNetworkInfo.addSelectColumn(Column.getColumn("NetworkInfo", "NICLEASE"));

                Criteria criteriaForWsID = new Criteria(Column.getColumn("NetworkInfo", "WORKSTATIONID"), resId, QueryConstants.EQUAL);
                selectQueryForNetworkInfo.setCriteria(criteriaForWsID);

                DataObject networkInfoDO = DataAccessUtil.getInstance().get(selectQueryForNetworkInfo);

                // Network adapters sent on update depend on what is stored. With no stored
                // adapter, one holding only the new address is sent. When no stored IPADDRESS
                // contains the address, every stored adapter is resent, the first one with the new
                // address. When an adapter already has it, no adapters are sent.
                if(networkInfoDO.isEmpty()){
                    JSONArray netArr = new JSONArray();
                    JSONObject networkInfo = new JSONObject();
                    networkInfo.put("ip_address",ipAdd);
                    netArr.put(networkInfo);
                    input.put("network_adapters",netArr);
                }

                else if(networkInfoDO.getRow("NetworkInfo",new Criteria(Column.getColumn("NetworkInfo", "IPADDRESS"), ipAdd, QueryConstants.CONTAINS_TEXT)) == null){
                    JSONArray netArr = new JSONArray();
                    boolean isFirstRow = true;
                    Iterator networkIterator = networkInfoDO.getRows("NetworkInfo");
                    while (networkIterator.hasNext()) {
                        Row networkRow = (Row) networkIterator.next();
                        if(isFirstRow){
                            JSONObject networkInfo = createNetworkInfoJSON(networkRow,ipAdd);
                            netArr.put(networkInfo);
                            isFirstRow = false;
                        }
                        else{
                            JSONObject networkInfo = createNetworkInfoJSON(networkRow,null);
                            netArr.put(networkInfo);
                        }

                    }
                    input.put("network_adapters",netArr);
                }
            }
            if(siteId != null){
                JSONObject siteJson = new JSONObject();
                siteJson.put("id",siteId);
                // accumulate on a key not yet present stores the object as a plain value, so site
                // is sent as an object, not an array.
                input.accumulate("site",siteJson);
                input.put("retain_user_site", ScanDataAPIHandler.getInstance().getRetainUserSiteState());
            }
        }
        else{
            // New asset: a workstation under the Unknown Workstation product, found or added by
            // getOrAddUnknownWorkstationProduct.
            Long comTypeId = AssetUtil.getInstance().getComponentTypeId("Workstation",true);
            apiURL = (String) entDob.getValue("EntityDefinition", "API_NAME",new Criteria(Column.getColumn("EntityDefinition", "ENTITY_ID"), comTypeId, QueryConstants.EQUAL));
            assetEntity = Entity.getByName(apiURL);

            JSONObject productJson = getOrAddUnknownWorkstationProduct(comTypeId);
            input.put("product", productJson);

            if(ipAdd != null){
                JSONArray netArr = new JSONArray();
                JSONObject networkInfo = new JSONObject();
                networkInfo.put("ip_address",ipAdd);
                netArr.put(networkInfo);

                input.put("network_adapters",netArr);
            }

            if(siteId != null){
                JSONObject siteJson = new JSONObject();
                siteJson.put("id",siteId);
                input.accumulate("site",siteJson);
                input.put("retain_user_site", ScanDataAPIHandler.getInstance().getRetainUserSiteState());
            }
        }
        
        int exceptionErrorCode = sde.getErrorCode(); //SDException error code
		// An error code of -1 is replaced by the code of ER_DISCOVERY_FAILURE; any other code is
		// kept.
		exceptionErrorCode = (exceptionErrorCode == -1) ? ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_DISCOVERY_FAILURE") : exceptionErrorCode;
		
		ScanDataAPIHandler.getInstance().setValueForField(assetEntity,assetEntity.getFieldByName("name"), workstation, input);
		
		// The scan type and mode ids are turned back into names for the token and the history;
		// getInstance() here is this class's singleton.
		Long scanTokenId = ScanDataAPIHandler.getInstance().getOrGenerateToken(resId, auditToken, getInstance().getDiscoveryConstantString(scanType));	
        JSONObject assetHistoryJson = ScanDataAPIHandler.getInstance().getAssetHistoryJson(getInstance().getDiscoveryConstantString(scanType), getInstance().getDiscoveryConstantString(scanMode), null, "ERROR", errorMsg, exceptionErrorCode, scanTokenId);
        // History fields are merged into the request body, replacing any key of the same name.
        for(String key : assetHistoryJson.keySet()){
            input.put(key,assetHistoryJson.get(key));
        }

        boolean isOldAsset = false;
        APIRequest addReq = null;
        InputData data=null;

        EntityOperation operation = null;

        HashMap transientObj = new HashMap();
        transientObj.put("FROM_SCAN", Boolean.TRUE);

        if(resId != null){
            isOldAsset = true;
            operation = EntityOperation.UPDATE;
            addReq = SDPAPIUtil.invokeUpdateAPI(apiURL, resId,assetEntity.getPath(),input,
                    MDHThreadLocal.getUserId(),true,true,true,false,transientObj,false,false);
        }
        else{
            operation = EntityOperation.ADD;
            addReq = SDPAPIUtil.invokeAddAPI(apiURL, assetEntity.getPath(),input,
                    MDHThreadLocal.getUserId(),true,true,true,false,transientObj,false,false);
        }

        JSONObject responseObj  = addReq.er.getResultJSON(operation);
        
        // On success the id is taken from the response object under the entity's API name, and the
        // last-scan history is updated. On failure the first entity message is logged, or
        // SDPAPIException 4004 is thrown when it has none. In that case resId keeps its earlier
        // value.
        if(addReq.er.getFinalStatus() == MessageType.SUCCESS){
            logger.log(Level.INFO, "Api success for failure device add/update");
            
            resId = responseObj.optJSONObject(apiURL).getLong("id");
            
            ScanDataAPIHandler.getInstance().updateLastScanHistory(resId,scanTokenId,false,disObj);
        }
        
        else if(addReq.er.getFinalStatus() == MessageType.FAILED){
            logger.log(Level.INFO, "Api failed for failure device add/update");
                
            List<EntityMessages> errMsgs = addReq.er.getMessages();
            EntityMessages entityMsg = errMsgs.get(0);
            List<Message> messages = entityMsg.getMessages();
            if(messages.size() > 0)
                    logger.log(Level.SEVERE,"Error message in API : "+entityMsg.getMessages().get(0).getMessageJSON());
            else throw new SDPAPIException(4004);

        }
        
        //fill resourceid in token table
        if(!isOldAsset){
            // Only a newly added asset needs its id written into the scan token.
            ScanDataAPIHandler.getInstance().fillResourceIdForScanTokens(scanTokenId, resId);
        }
        
        // Device type for the saved credential: the current one, else the last discovered, else
        // windows.
        Long deviceTypeId = (long)disObj.getDeviceTypeId();
        if (deviceTypeId == DiscoveryObject.unknown_device) {
            deviceTypeId = (long)disObj.getLastDiscoveryDeviceTypeId();
            if (deviceTypeId == DiscoveryObject.unknown_device) {
                deviceTypeId = (long)DiscoveryObject.windows_device;
            }
        }
        if(domainId == null && networkId == null){
            domainId=disObj.getLastDiscoveryDomainId();
            networkId = disObj.getLastDiscoveryNetworkId();
        }
        if(resId != null){
            DiscoveryUtil.getInstance().saveScanCredential(resId, domainId, networkId, deviceTypeId, null);
        }
        return resId;
    }

    
    /** Get DiscoveryType constant id using a string
     *@param typeName type name 
     *@throws Exception
     *@return type Id 
     */
    public Long getDiscoveryTypeConstant(String typeName) throws Exception {
   // A null or empty name gives null, as does a name not in the table.
   Long typeId = null;
   if (typeName != null && !"".equals(typeName)) {
       DualHashBidiMap<String, Long> map = getDiscoveryConstantCache();
       typeId = map.getOrDefault(typeName, null);
   }
   return typeId;
 }

    
    /** Get Discovery type name using an id
     *@param typeId type id
     *@throws Exception
     *@return type name 
     */
   public String getDiscoveryConstantString(Long typeId) throws Exception {
        String typeName = null;
        if (typeId != null && !"".equals(typeId)) {
            DualHashBidiMap<String, Long> map = getDiscoveryConstantCache();
            // Reverse lookup in the same bidirectional map; an unknown id gives null.
            typeName = map.getKey(typeId);
        }
        return typeName;

    }

    
   
   
    /**
     * Get the Discovery TypeConstant from Cache, loading it from the database when absent.
     * @return 
     * @throws Exception 
     */
    private DualHashBidiMap<String, Long> getDiscoveryConstantCache()
            throws Exception {
        // Loads every TYPENAME/TYPEID pair into a bidirectional map and caches it under
        // DISCOVERY_TYPES. In a DualHashBidiMap, a put whose value is already mapped removes the
        // old key. If two rows shared an id, the later name would win in both directions.
        List tableNames = new ArrayList();
        tableNames.add("DiscoveryTypeConstants");
        DualHashBidiMap<String, Long> map = (DualHashBidiMap<String, Long>) CacheManager.getCacheRepository().getFromCache("DISCOVERY_TYPES", tableNames, true);
        if (map == null) {
            map = new DualHashBidiMap<String, Long>();
            SelectQuery sql = new SelectQueryImpl(Table.getTable("DiscoveryTypeConstants"));
            sql.addSelectColumn(Column.getColumn("DiscoveryTypeConstants", "TYPEID"));
            sql.addSelectColumn(Column.getColumn("DiscoveryTypeConstants", "TYPENAME"));

            DataObject dataObject = DataAccessUtil.getInstance().get(sql);
            for (Iterator<Row> rows = dataObject.getRows("DiscoveryTypeConstants"); rows.hasNext();) {
                Row row = rows.next();
                String displayName = (String) row.get("TYPENAME");
                Long middlewareId = (Long) row.get("TYPEID");
                map.put(displayName, middlewareId);
            }
            CacheUtil.addToCache("DISCOVERY_TYPES", map, tableNames);
        }
        return map;
    }

    /**
     * Entry point to start rediscovery of workstations from domains and networks.
     */
    public void rediscoverWorkstations(){

        // Domain and network passes have separate try blocks, so a failure in the first still lets
        // the second run.
        try{
            ServiceDeskUtil.getInstance().populateErrorLog("Inventory", "Going to Start Workstations Rediscovery for Domains. ", "-");
                rediscoverDomainWorkstations();
            ServiceDeskUtil.getInstance().populateErrorLog("Inventory", "Workstations Rediscovery for Domains - Completed. ", "-");
        }
        catch(Exception e){
            logger.log(Level.SEVERE,"Exception while Domain Rediscovery " );
            e.printStackTrace();
        }

        try{
            ServiceDeskUtil.getInstance().populateErrorLog("Inventory", "Going to Start Workstations Rediscovery for Network. ", "-");
                rediscoverNetworkWorkstations();
            ServiceDeskUtil.getInstance().populateErrorLog("Inventory", "Workstations Rediscovery for Network - Completed. ", "-");
        }
        catch(Exception e){
            logger.log(Level.SEVERE,"Exception while Network Rediscovery " );
            e.printStackTrace();
        }
    }

    /**
     * Rediscovery of Network Workstations.
     */
    public void rediscoverNetworkWorkstations() throws Exception {
        // Rescans every IP in the range of each network whose DISCOVERYSTATUS is DISCOVERED,
        // compared case-insensitively. Each scan receives the network's id and its
        // WINDOWSAGENTSCAN choice. An exception outside the per-workstation handling ends the
        // whole pass after logging.
        logger.log(Level.INFO,"Rediscovery of Network Workstations called.");
        try{
        //Get all networks from DB for rediscovery
        Criteria c = new Criteria(Column.getColumn("DiscoveryConfiguration", "DISCOVERYSTATUS"), "DISCOVERED", QueryConstants.EQUAL, false);
        DataObject discoveredNetworksDO = DataAccessUtil.getInstance().get("DiscoveryConfiguration", c);
        if (discoveredNetworksDO.isEmpty()) {            
            return;
        }
        
        //Get the list of Network ID's 
        Iterator networkIdItr = discoveredNetworksDO.get("DiscoveryConfiguration","NETWORKID");
        
        //Process each Network for rediscovery
        while (networkIdItr.hasNext()){
            Long networkId = (Long) networkIdItr.next();
                    
            //Get Network Data
            DataObject dObject = ScanUtil.getInstance().getNetworkInfo(networkId);
            
            String networkAdd = null,                       
            fromNetworkAdd = null,
            toNetworkAdd = null;
            // Default kept if the network has no configuration row.
            Boolean isAgentScan = Boolean.TRUE;

            Row baseRow = null;
            if (dObject.containsTable("DiscoveryConfiguration")) {
                
                baseRow = dObject.getFirstRow("DiscoveryConfiguration"); 
                networkAdd = (String) baseRow.get("NETWORKADDRESS");
                fromNetworkAdd = (String) baseRow.get("FROMIPADDRESS");
                toNetworkAdd = (String) baseRow.get("TOIPADDRESS");
                isAgentScan = (Boolean) dObject.getFirstValue("DiscoveryConfiguration", "WINDOWSAGENTSCAN");
            }
            
            //Prepare a list of all IP's from the FromNetworkAddress and ToNetworkAddress
            long fromNetAddr = IpUtil.getAddrLong(fromNetworkAdd);
            long toNetAddr = IpUtil.getAddrLong(toNetworkAdd);
            long ips = toNetAddr - fromNetAddr + 1L;
            int MAX_VALUE = 65025;
            
            // A network whose range is above 65025 addresses is logged and skipped, and the
            // networks after it in this run are still rediscovered.
            if ( ips > MAX_VALUE ) {
				logger.log(Level.INFO,"Unable to process the rediscovery of network workstations because the IP range is either too large or invalid.");
				continue;
			}
            
            //Get all the IP's
			String[] wss = new String[(int) ips];
			int idx = 0;
			// Addresses are walked as int values and converted back to text one by one, filling
			// the array in order.
			for (int i = (int) fromNetAddr; i <= (int) toNetAddr; i++) {
				wss[idx] = IpUtil.convertAddr(i);
				idx++;
			}
                        
            if(wss == null || wss.length == 0){
                String msg = "No workstation listed in the Network : " + networkAdd;
                logger.log(Level.INFO, msg);
                ServiceDeskUtil.getInstance().populateErrorLog("Inventory", msg, "-");
                continue;
            }
                        
            //Rediscover the workstations of the Network
            rediscoverWorkstationsList(wss, null, networkId, isAgentScan);
            }
        }
        catch(Exception e){
            logger.log(Level.SEVERE,"Exception while fetching Networks.",e);
            ServiceDeskUtil.getInstance().populateErrorLog("Inventory", "Exception while fetching domains for rediscovery.", "-");
        }
    }

    

    /**
     * Rediscovery of Workstations in all domains.
     */
    public void rediscoverDomainWorkstations() throws Exception {
        // Rescans the computers of every domain whose DISCOVERYSTATUS is DISCOVERED. Names are
        // collected first, then each domain's details are fetched again. A domain with no data, a
        // null or UNDISCOVERED status, a failure listing its computers, or no computers is logged
        // to the error log and skipped. The rest go to rediscoverWorkstationsList with the domain
        // id and agent scans allowed.
        logger.log(Level.INFO,"Rediscovery of workstations called.");
        String[] domains = null;
        try{
        //Get all domains from DB for rediscovery
            Criteria c = new Criteria(Column.getColumn("DomainInfo", "DISCOVERYSTATUS"), "DISCOVERED", QueryConstants.EQUAL, false);
            DataObject discoveredDomainsDO = DataAccessUtil.getInstance().get("DomainInfo", c);
            
            if(!discoveredDomainsDO.isEmpty() && discoveredDomainsDO.containsTable("DomainInfo")){
                Iterator domainItr = discoveredDomainsDO.get("DomainInfo","DOMAINNAME");
                // The array is sized to the row count and filled in iteration order.
                int s = discoveredDomainsDO.size("DomainInfo");
                domains = new String[s];
                int idx = 0;
                while (domainItr.hasNext()){
                    domains[idx] = (String) domainItr.next();                
                    idx++;
                }
            }
        }
        catch(Exception e){
            logger.log(Level.SEVERE,"Exception while fetching domains.",e);
            ServiceDeskUtil.getInstance().populateErrorLog("Inventory", "Exception while fetching domains for rediscovery.", "-");
            return;
        }
        
        if(domains == null || domains.length == 0){
            logger.log( Level.INFO,"No domains available for rediscovery.");
            return;
        }
                
        
        for(int i=0;i<domains.length;i++){
            
            String domainName = domains[i];
            
            //Get Domain Data
            DataObject dObject = ScanUtil.getInstance().getDomainInfo(domainName);
            if (dObject.isEmpty()) {
                String msg = "Domain : " + domainName + " - No Data available";
                logger.log(Level.INFO, msg);
                ServiceDeskUtil.getInstance().populateErrorLog("Inventory", msg, "-");
                continue;
            }         
            
            Long domainId = null;
            if (dObject.containsTable("DomainInfo")) {
                domainId = (Long) dObject.getFirstRow("DomainInfo").get("DOMAINID");
                String discoveryStatus = (String) dObject.getFirstRow("DomainInfo").get("DISCOVERYSTATUS");
                // The status here comes from getDomainInfo's result rather than the list query
                // above; a null or UNDISCOVERED value skips the domain.
                if (discoveryStatus == null || discoveryStatus.equalsIgnoreCase("UNDISCOVERED")) {
                    String message = "Domain : " + domainName + " is yet be discovered.  Hence not discovering the domain during rediscovery.";
                    logger.log( Level.SEVERE, message);
                    ServiceDeskUtil.getInstance().populateErrorLog("Inventory", message, "-");
                    continue;
                }
            }
            
            //Prepare the list of workstations
            String[] wss = null;
            try {
                OUHandler ouHandlerObj = new OUHandler();
                wss = ouHandlerObj.getComputersForRediscovery(domainId);
            }        
            catch (Exception domainE) {
                String em = domainName + " : Problem while fetching workstations in the domain.  ";
                logger.log(Level.SEVERE, em, domainE);
                ServiceDeskUtil.getInstance().populateErrorLog("Inventory", em, "-");
                continue;
            }
            
            if(wss == null || wss.length == 0){
                String msg = "No workstation listed in the domain : " + domainName;
                logger.log(Level.INFO, msg);
                ServiceDeskUtil.getInstance().populateErrorLog("Inventory", msg, "-");
                continue;
            }
            
            //Rediscover the workstations of the domain
            rediscoverWorkstationsList(wss, domainId, null, true);
            
        }
        
    }

	
	/**
	 * Rescans each listed name not yet discovered as a Schedule scan with the rediscovery flag;
	 * names already discovered are skipped. Excluded names are gathered into one error-log line
	 * and scan-disabled names into another, whether found up front or reported by scanDevice. Each
	 * name's failure is handled on its own, so one failing name does not stop the rest. With the
	 * Schedule scan type, scanAgentDevice returns at once, so the agent path is not used here.
	 */
	private void rediscoverWorkstationsList(final String[] wss, final Long domainId, final Long networkId, final Boolean isAgentScan) throws Exception {
        String deviceList = null;
        final ArrayList<String> scanDisabledList = new ArrayList<String>();
        for (int j = 0; j < wss.length; ++j) {
            String workstation = wss[j];
            try {
                if (!ScanUtil.getInstance().isNodeAlreadyDiscovered(workstation)) {
                    final Boolean isExcludeFromScan = DiscoveryUtil.getInstance().isExcludeFromScan(workstation);
                    if (isExcludeFromScan) {
                        NodeDiscovery.logger.log(Level.INFO, "schedule scan for  excluded host: {0}", workstation);
                        // The first excluded name starts the message and later ones are appended
                        // with commas, so a then b gives the prefix text followed by a,b.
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
                        	// A DiscoveryObject built from the name alone, carrying the network's
                        	// agent choice, or true for domains.
                        	final DiscoveryObject disObj = new DiscoveryObject(workstation);
                        	disObj.setIsScanUsingAgentInNetworkScan(isAgentScan);
                            scanDevice(disObj, null, domainId, networkId, null, true, null, "Schedule scan");
                        }
                    }
                }
            }
            catch (final ServiceDeskException ae) {
                // Errors are sorted by name. Excluded and scan-disabled names join the summary
                // lists, others get an error-log line with the name and message, and an unmapped
                // code gets a general failure line.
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
                        final String comments = workstation + " : " + ServiceDeskUtil.getInstance().getAdventNetErrorMsg(errorStr);
                        ServiceDeskUtil.getInstance().populateErrorLog("Inventory", comments, "-");
                        NodeDiscovery.logger.log(Level.SEVERE, comments);
                    }
                }
                else {
                    ServiceDeskUtil.getInstance().populateErrorLog("Inventory", workstation + ": General failure while performing the re-discovering workstation.", "-");
                }
            }
            catch (final DataAccessException dae) {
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
        NodeDiscovery.logger.log(Level.WARNING, "Total size of scan disabled list is: {0}", new Object[] {scanDisabledList.size()});
        if (deviceList != null) {
            ServiceDeskUtil.getInstance().populateErrorLog("Inventory", deviceList, "-");
        }
        if (!scanDisabledList.isEmpty()) {
        	ServiceDeskUtil.getInstance().populateErrorLog("Inventory", "Excluded Device from schedule scan as the device is in a resource state for which scan is disabled :" + scanDisabledList.toString(), "-");
        }
    }

	
	/**
	 * Turns raw command output into hardware data keyed by section, choosing a collector by the
	 * OSIdentified value. The choices are MacDataCollectionUtil, SolarisDataCollectionUtil,
	 * AIXDataCollectionUtil, HPUXDataCollectionUtil, VMWareDataCollectionUtil or
	 * LinuxDataCollectionUtil. Each collector fills its own set of keys, so USB, Mouse, Printer
	 * and the like appear only for some systems. A null value or Linux uses
	 * LinuxDataCollectionUtil; any other unlisted value throws an unsupported-operation error.
	 */
	public static Hashtable parseHWDataForLinux(final String machineName, final Hashtable outputTable) throws Exception {
        final LinuxDataCollectionUtil ldcUtil = LinuxDataCollectionUtil.getInstance();
        final Hashtable resultHashTable = new Hashtable();
        String osIdentitifed = (String)outputTable.get("OSIdentified");
        NodeDiscovery.logger.log(Level.INFO, "OSIdentified as {0}", osIdentitifed);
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
        // This value is compared ignoring case; the others must match exactly.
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
        	// This branch adds to the input table itself and returns it rather than a new table. A
        	// service tag, when found, is written into the ComputerSystemInfo already stored under
        	// Computer, which must exist. An empty NIC list leaves any existing Network entry as
        	// it is.
        	final VMWareDataCollectionUtil vmwareDCU = new VMWareDataCollectionUtil();
        	final ArrayList networkInformation = vmwareDCU.getNICInformation(outputTable);
        	final String servicetag = vmwareDCU.getServiceTag(outputTable);
        	if(servicetag != null) {
        		final ComputerSystemInfo csi = (ComputerSystemInfo)outputTable.get("Computer");
            	csi.setServiceTag(servicetag);
            	outputTable.put("Computer", csi);
        	}
        	if(networkInformation.size() != 0){
        		outputTable.put("Network", networkInformation);
        	}
        	outputTable.put("VMHost", true);
        	outputTable.put("VMHostType", "VMware");
        	return outputTable;
        }
        if (osIdentitifed != null && !osIdentitifed.equals("Linux")) {
			NodeDiscovery.logger.log(Level.INFO, "OS Version Not Supported - {0} ", osIdentitifed);
			// fallback code used when no error code is registered for the key
			int errorCode = 12001;
			// A return of 0 from getAdventNetErrorCode is taken to mean no code is registered for
			// the name.
			int tempErrorCode = ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_UNSUPPORTED_OPERATION");
			if (tempErrorCode != 0) {
				errorCode = tempErrorCode;
			}
			final ServiceDeskException sdException = new ServiceDeskException();
			sdException.setErrorCode(errorCode);
			throw sdException;
		}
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
	 * True only for the three other-application types, by exact, case-sensitive match with the
	 * values of SCCM_SCAN, DC_SCAN and SOLARWINDS_SCAN. A null type gives false.
	 */
	public boolean isOtherAppScan(String scanType) {
		String[] otherApps = {"SCCM Connector", "UEM Agent", "Solarwinds Connector"};
		if(Arrays.asList(otherApps).contains(scanType)) {
			return true;
		}
		return false;
	}

	
	/**
	 * Upserts the mapping of a resource to its id in another application for one scan type. An
	 * existing row for the pair gets its OTHERAPPID replaced and is read again; otherwise a new
	 * row is added. Either way the returned DataObject carries a Resources_OtherAppsMap row whose
	 * MAPPINGID callers use.
	 */
	private DataObject addOrUdpateOtherAppId(Long deviceId, Long machineId, String scanType) throws Exception {
		Long scanTypeId = getDiscoveryTypeConstant(scanType);
		SelectQuery mappingQuery = new SelectQueryImpl(Table.getTable("Resources_OtherAppsMap"));
		mappingQuery.addSelectColumn(Column.getColumn("Resources_OtherAppsMap", "MAPPINGID"));
		Criteria deviceIdCrit = new Criteria(Column.getColumn("Resources_OtherAppsMap", "RESOURCEID"), deviceId, QueryConstants.EQUAL);
		Criteria scanTypeCriteria = new Criteria(Column.getColumn("Resources_OtherAppsMap", "SCANTYPE"), scanTypeId, QueryConstants.EQUAL);
		scanTypeCriteria = scanTypeCriteria.and(deviceIdCrit);
		mappingQuery.setCriteria(scanTypeCriteria);
		DataObject mappingDO =  ResourcesUtil.getInstance().get(mappingQuery);
		if(mappingDO.containsTable("Resources_OtherAppsMap")) {
			UpdateQuery updQuery = new UpdateQueryImpl("Resources_OtherAppsMap");
			updQuery.setUpdateColumn("OTHERAPPID", machineId);
			updQuery.setCriteria(scanTypeCriteria);
			ResourcesUtil.getInstance().update(updQuery);
			// The re-read selects only MAPPINGID, so the returned row carries no other columns.
			return ResourcesUtil.getInstance().get(mappingQuery);
		}
		else {
			DataObject mapDO = ResourcesUtil.getInstance().constructDataObject();
			Row mapRow = new Row("Resources_OtherAppsMap");
			mapRow.set("RESOURCEID", deviceId);
			mapRow.set("OTHERAPPID", machineId);
			mapRow.set("SCANTYPE", scanTypeId);
			mapDO.addRow(mapRow);
			return ResourcesUtil.getInstance().add(mapDO);
		}
	}

	
	/**
	 * After the upsert, and only with an audit token, an SCCM_SCAN mapping is linked to the
	 * configuration whose SCCMID is in its SCCMScanAudit row. A missing OtherApp_SCCMConfigMap row
	 * for the mapping and SCCMID is added. An audit row with no SCCMID deletes the mapping just
	 * written. Other types only log.
	 */
	public void addOrUdpateOtherAppDetails(Long deviceId, Long machineId, String scanType, String auditToken) throws Exception {
		DataObject mappingDO = addOrUdpateOtherAppId(deviceId, machineId, scanType);
		if(mappingDO.containsTable("Resources_OtherAppsMap")) {
			Long mappingId = (Long)mappingDO.getFirstRow("Resources_OtherAppsMap").get("MAPPINGID");
			if(auditToken != null) {
				if("SCCM Connector".equals(scanType)) {
					DataObject sccmAuditDO = SCCMUtil.getSCCMAuditRow(auditToken, "AUDITTOKEN");
					if(sccmAuditDO.containsTable("SCCMScanAudit")) {
						Long sccmId = (Long)sccmAuditDO.getFirstRow("SCCMScanAudit").get("SCCMID");
						if(sccmId != null) {
							SelectQuery mapQuery = new SelectQueryImpl(Table.getTable("OtherApp_SCCMConfigMap"));
							mapQuery.addSelectColumn(Column.getColumn("OtherApp_SCCMConfigMap", "*"));
							Criteria c1 = new Criteria(Column.getColumn("OtherApp_SCCMConfigMap", "MAPPINGID"), mappingId, QueryConstants.EQUAL);
							Criteria c2 = new Criteria(Column.getColumn("OtherApp_SCCMConfigMap", "SCCMID"), sccmId, QueryConstants.EQUAL);
							c1 = c1.and(c2);
							mapQuery.setCriteria(c1);
							DataObject mapDO = ResourcesUtil.getInstance().get(mapQuery);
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
							// Deletes by MAPPINGID, removing the mapping row this call just
							// upserted.
							ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("Resources_OtherAppsMap", "MAPPINGID"), mappingId, QueryConstants.EQUAL));
						}
					}
				}
				NodeDiscovery.logger.log(Level.INFO, "Updated valid other app details!");
			}
		}
	}

	
	/**
	 * Returns the OTHERAPPID of the first mapping row for the resource and scan type, or null when
	 * there is none.
	 */
	public Long getOtherAppIdForAsset(Long resourceId, String scanType) throws Exception {
		Long scanTypeId = getDiscoveryTypeConstant(scanType);
		SelectQuery selQuery = new SelectQueryImpl(Table.getTable("Resources_OtherAppsMap"));
		selQuery.addSelectColumn(Column.getColumn("Resources_OtherAppsMap", "MAPPINGID"));
		selQuery.addSelectColumn(Column.getColumn("Resources_OtherAppsMap", "RESOURCEID"));
		selQuery.addSelectColumn(Column.getColumn("Resources_OtherAppsMap", "OTHERAPPID"));
		selQuery.addSelectColumn(Column.getColumn("Resources_OtherAppsMap", "SCANTYPE"));
		Criteria c = new Criteria(Column.getColumn("Resources_OtherAppsMap", "RESOURCEID"), resourceId, QueryConstants.EQUAL);
		c = c.and(new Criteria(Column.getColumn("Resources_OtherAppsMap", "SCANTYPE"), scanTypeId, QueryConstants.EQUAL));
		selQuery.setCriteria(c);
		DataObject dobj = DataAccessUtil.getInstance().get(selQuery);
		if (dobj.containsTable("Resources_OtherAppsMap")) {
			return (Long)dobj.getFirstRow("Resources_OtherAppsMap").get("OTHERAPPID");
		}		
		return null;
	}

    /**
     * Method used to get the resourceid for the other application asset id
     * @param otherAppAssetId id of the asset in the other application
     * @param scanType name of the discovery type
     * @return the mapped resourceid, or null if there is no mapping
     * @throws Exception
     */
    public Long getResourceIdForOtherAppId(Long otherAppAssetId, String scanType) throws Exception
    {
        Long scanTypeId = getDiscoveryTypeConstant(scanType);

        SelectQuery selQuery    =   new SelectQueryImpl( Table.getTable("Resources_OtherAppsMap"));
        selQuery.addSelectColumn(Column.getColumn("Resources_OtherAppsMap", "MAPPINGID"));
        selQuery.addSelectColumn(Column.getColumn("Resources_OtherAppsMap", "RESOURCEID"));
        selQuery.addSelectColumn(Column.getColumn("Resources_OtherAppsMap", "OTHERAPPID"));
        selQuery.addSelectColumn(Column.getColumn("Resources_OtherAppsMap", "SCANTYPE"));

        // 0 is the "equal" comparator
        Criteria c =    new Criteria(Column.getColumn("Resources_OtherAppsMap", "OTHERAPPID"), otherAppAssetId, QueryConstants.EQUAL);
        c   =   c.and(new Criteria(Column.getColumn("Resources_OtherAppsMap", "SCANTYPE"), scanTypeId, QueryConstants.EQUAL));
        selQuery.setCriteria(c);

        DataObject dobj =   DataAccessUtil.getInstance().get(selQuery);

        // With several mappings to the same other-application id, the first row's resource is
        // returned.
        if( dobj.containsTable("Resources_OtherAppsMap") )
        {
            Row     row =   dobj.getFirstRow("Resources_OtherAppsMap");
            return (Long)row.get("RESOURCEID");
        }

        return null;
    }

    /**
     * This method will return the data object with the resources and their
     * Resources_OtherAppsMap rows for the given scan type
     * @param scanType name of the discovery type
     * @return the data object holding the mapped resources
     * @throws Exception
     */
    public DataObject getResourcesOtherAppDO(String scanType) throws Exception
    {
        Long scanTypeId = getDiscoveryTypeConstant(scanType);

        SelectQuery selQuery    =   new SelectQueryImpl( Table.getTable("Resources"));
        String[]    resId       =   {"RESOURCEID"};

        // join type 2 is the inner join
        selQuery.addJoin(new Join("Resources", "Resources_OtherAppsMap", resId, resId, Join.INNER_JOIN));

        selQuery.addSelectColumn(Column.getColumn("Resources_OtherAppsMap", "MAPPINGID"));
        selQuery.addSelectColumn(Column.getColumn("Resources_OtherAppsMap", "RESOURCEID"));
        selQuery.addSelectColumn(Column.getColumn("Resources_OtherAppsMap", "OTHERAPPID"));
        selQuery.addSelectColumn(Column.getColumn("Resources_OtherAppsMap", "SCANTYPE"));
        selQuery.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
        selQuery.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME"));

        Criteria    c       =   new Criteria(Column.getColumn("Resources_OtherAppsMap", "SCANTYPE"), scanTypeId, QueryConstants.EQUAL);
        selQuery.setCriteria(c);

        // Because of the inner join, only resources with a mapping for this scan type are
        // returned.
        DataObject  dobj    =   DataAccessUtil.getInstance().get(selQuery);

        return dobj;
    }

    /**
     * Launch a bulk scan in DC for the DC resource ids of the bundle, store the returned
     * job id in the bundle and schedule the jobs in SDP
     * @param scanBundle the bundle to scan
     * @return the same bundle
     * @throws Exception
     */
    public SDPDCScanBundle launchBulkScanInDC(SDPDCScanBundle scanBundle) throws Exception {
        DCAPIChannel apiChannel = DCAPIChannel.getInstance();
        List<Long> dcResIds = scanBundle.getAllDCResourceIds();
        logger.log(Level.INFO, "Scanning DC Ids{0}", new Object[]{dcResIds});
        // An empty id list returns the bundle without calling the DC server. On success with a
        // non-zero jobID the bundle takes the id and schedules its jobs, and a failed schedule is
        // only logged. A success with no jobID schedules the jobs as SCAN_ALREADY_INITIATED when
        // the status message says so. Any other outcome leaves the bundle unchanged.
        if(!dcResIds.isEmpty()) {
            JSONObject response = apiChannel.initiateBulkWorkstationScan(dcResIds, scanBundle.getApiKey());
            logger.log(Level.INFO, "bulk scan initiate response :: {0}", new Object[]{response});
            if("success".equals(response.getString("status"))) {  // no i18n
                Long dcJobId = response.optLong("jobID"); // no i18n
                if(dcJobId != null && dcJobId != 0)
                {
                    scanBundle.setDCJobId(dcJobId);
                    Boolean isJobScheduled = scanBundle.scheduleJobs(scanBundle.getAudiToken());
                    if(!isJobScheduled)
                    {
                        logger.log(Level.SEVERE, "Failed to schedule job in SDP for the following SDP-DC scan bundle: "); // no i18n
                    }
                }
                else
                {
                    String statusMessage = response.optString("statusMessage");
                    if("Scan already initiated for the given resource".equals(statusMessage)) // no i18n
                    {
                        scanBundle.scheduleJobs(scanBundle.getAudiToken(), "SCAN_ALREADY_INITIATED");   // no i18n
                    }
                }
            }
        }
        return scanBundle;
    }

    /**
     * The product is first requested with true as the first argument. The call is repeated with
     * false only when that returns null.
     */
    private JSONObject getOrAddUnknownWorkstationProduct(Long componentTypeId) throws Exception
    {
        JSONObject productJsonRes   =   AssetUtil.getInstance().getOrAddProduct(true, "Unknown Workstation", null, componentTypeId);
        if(productJsonRes!=null)
        {
            return productJsonRes;
        }
        return AssetUtil.getInstance().getOrAddProduct(false, "Unknown Workstation", null, componentTypeId);
    }

    /**
     * Maps a NetworkInfo row onto the API's adapter fields. A non-null ipAddress overrides the
     * stored address, and the row's NETWORKID is sent as id.
     */
    private JSONObject createNetworkInfoJSON(Row networkRow, String ipAddress) throws Exception
    {
        JSONObject networkInfo  =   new JSONObject();
        if(ipAddress != null)
        {
            networkInfo.put("ip_address", ipAddress);
        }
        else {
            networkInfo.put("ip_address", networkRow.getString("IPADDRESS"));
        }
        networkInfo.put("id", networkRow.getLong("NETWORKID"));
        networkInfo.put("description", networkRow.getString("NICDESCRIPTION"));
        networkInfo.put("dhcp_server", networkRow.getString("DHCPSERVER"));
        networkInfo.put("gateway", networkRow.getString("GATEWAY"));
        networkInfo.put("ipnet_mask", networkRow.getString("IPNETMASK"));
        networkInfo.put("is_dhcp", networkRow.getBoolean("IS_DHCP"));
        networkInfo.put("mac_address", networkRow.getString("MACADDRESS"));
        networkInfo.put("network", networkRow.getString("NETWORK"));
        networkInfo.put("nic_lease", networkRow.getString("NICLEASE"));
        networkInfo.put("name", networkRow.getString("NICNAME"));

        return networkInfo;
    }
}
