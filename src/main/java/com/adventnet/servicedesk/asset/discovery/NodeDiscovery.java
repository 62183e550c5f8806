package com.adventnet.servicedesk.asset.discovery;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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

public class NodeDiscovery {
    private static NodeDiscovery nd = null;
    private static Logger logger;
    private static ArrayList sqlWithEdition = new ArrayList();
    private static ArrayList sqlWithoutEdition = new ArrayList();
    private static String[] sqlSoftwares = {"microsoft sql server 2000", "microsoft sql server 2005", "microsoft sql server 2008", "microsoft sql server 2008 R2", "microsoft sql server 2012", "microsoft sql server 2000 (64-bit)", "microsoft sql server 2005 (64-bit)", "microsoft sql server 2008 (64-bit)", "microsoft sql server 2008 R2 (64-bit)", "microsoft sql server 2012 (64-bit)"};

    private static final String WMI_SCAN = "WMI_SCAN";
    private static final String SSH_TELNET_SCAN = "SSH_TELNET_SCAN";
    private static final String XML_SCAN = "XML_SCAN";

    private static final String WINDOWS_CREDENTIALS = "WINDOWS_CREDENTIALS";
    private static final String UNIX_CREDENTIALS = "UNIX_CREDENTIALS";
    private static final String VMWARE_CREDENTIALS = "VMWARE_CREDENTIALS";
    private static final String SNMP_CREDENTIALS = "SNMP_CREDENTIALS";
    private static final String SNMPV3_CREDENTIALS = "SNMPV3_CREDENTIALS";
    private static final String CISCO_CREDENTIALS = "CISCO_CREDENTIALS";
    public static final String AUDIT_FAILED = "FAILED";

    private static final String INVENTORY_MODULE_NAME = "Inventory";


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
    
    private static final String NODEDISCOVERY_SQLWITHEDITION = NodeDiscovery.class.getSimpleName().toUpperCase() + "SQLWITHEDITION";
    private static final String NODEDISCOVERY_SQLWITHOUTEDITION = NodeDiscovery.class.getSimpleName().toUpperCase() + "SQLWITHOUTEDITION";
    private static final String NODEDISCOVERY_SCANSWLINUX=NodeDiscovery.class.getSimpleName().toUpperCase() + "SCANSWLINUX";
    
    private static boolean scan_sw_linux = false;

    
    private static final Pattern ENT_NAME_PATTERN = Pattern.compile("\\(([^)]+)\\)");
    private static final Pattern FLD_NAME_PATTERN = Pattern.compile("\\(([^)]+)\\)\\s*(.*)");
       
      
    /**
     * init must run first because it sets the logger. groupSQLEditions(null, null) then does the
     * full load of the SQL Server id lists.
     */
    private NodeDiscovery() throws Exception {
        init();
        groupSQLEditions(null, null);
    }

    public static void setScanSWLinux(boolean scanSWLinux) throws Exception {
        scan_sw_linux=scanSWLinux;
        ExternalCacheRepositoryImpl.getInstance().addToCache(NODEDISCOVERY_SCANSWLINUX, scanSWLinux);
    }

    /**
     * A cached value wins over the static field, so all readers of the cache see the last value
     * set. Without one, the static field's value is returned.
     */
    public static boolean getScanSWLinux() throws Exception {
        Object scanSWLinuxObj = ExternalCacheRepositoryImpl.getInstance().getFromCache(NODEDISCOVERY_SCANSWLINUX);
        if (scanSWLinuxObj != null) {
            scan_sw_linux=(Boolean) scanSWLinuxObj;
        }        
        return scan_sw_linux;
    }

    
    
    private static void setSqlWithEdition(ArrayList sqlWithEdition) throws Exception {
        NodeDiscovery.sqlWithEdition = sqlWithEdition;
        ExternalCacheRepositoryImpl.getInstance().addToCache(NODEDISCOVERY_SQLWITHEDITION, sqlWithEdition);
    }
    
    /**
     * Same rule as getScanSWLinux. The cached list, when present, replaces the static field.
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
     * Keeps two lists of SoftwareList ids, sqlWithEdition and sqlWithoutEdition, and writes both
     * to the external cache at the end of either branch. With a null softwareName it reloads from
     * SoftwareList, appending to the current lists. Otherwise it files a single id.
     */
    private void groupSQLEditions(String softwareName, Long softId) throws Exception {
        ArrayList sqlWithEdition=getSqlWithEdition();
        ArrayList sqlWithoutEdition=getSqlWithoutEdition();
        
        if(softwareName == null) {
            // Rows whose name matches one of the sqlSoftwares names go to the without-edition
            // list. The array is cloned so the criteria never holds the static array.
            Criteria sqlCriteria = new Criteria(Column.getColumn("SoftwareList", "SOFTWARENAME"),sqlSoftwares.clone(), 8, false);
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
            int i = 0;
            Criteria sqlEditionCri = null;
            int sqlSoftwaresCount=sqlSoftwares.length;
            
            // ORs one criteria per known name, each built from the name plus " (*", for the
            // with-edition list.
            for (i = 0; i < sqlSoftwaresCount; i++) {
                if (sqlEditionCri == null) {
                    sqlEditionCri = new Criteria(Column.getColumn("SoftwareList", "SOFTWARENAME"), sqlSoftwares[i] + " (*", 2, false);
                } else {
                    sqlEditionCri = sqlEditionCri.or(new Criteria(Column.getColumn("SoftwareList", "SOFTWARENAME"), sqlSoftwares[i] + " (*", 2, false));
                }
            }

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
            // Only ids with a non-null softId and a name containing "microsoft sql server", in any
            // case, are filed. Any other name leaves both lists as they were.
            if (softId != null && softwareName.toLowerCase().indexOf("microsoft sql server") != -1) {
                new SoftwareUtil();
                int i = 0, sqlSoftwaresCount=sqlSoftwares.length;
                boolean isSQLWithOutEdition = true;
                // An id already in the edition list is not re-added. A name counts as an edition
                // when it contains a known name and the word "edition", for example "microsoft sql
                // server 2005 enterprise edition".
                if (sqlWithEdition.indexOf(softId) == -1) {
                    for (i = 0; i < sqlSoftwaresCount; i++) {
                        if (softwareName.toLowerCase().indexOf(sqlSoftwares[i]) != -1 && softwareName.toLowerCase().indexOf("edition") != -1) {
                            sqlWithEdition.add(softId);
                            isSQLWithOutEdition = false;
                            break;
                        }
                    }
                }
                // Filed as without-edition only if it was not just filed as an edition, is not
                // already listed, and equals a known name exactly, ignoring case.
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
     * Creates the singleton on first call only. The Linux software-scan flag is read from the
     * cache on every call. The GlobalConfig "Scan_Linux_SW" value overrides it only when the
     * instance is first built, and the result is written back to the cache each time.
     */
    public static synchronized NodeDiscovery getInstance() throws Exception {
    	// This local shadows the static field of the same name; the static is updated through
    	// setScanSWLinux below.
    	boolean scan_sw_linux=getScanSWLinux();
        if (nd == null) {
            nd = new NodeDiscovery();            
            DataObject gcDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
            if (gcDO != null && gcDO.containsTable("GlobalConfig")) {
                String tmpStr = (String) gcDO.getValue("GlobalConfig", "PARAMVALUE", new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "Scan_Linux_SW", 0));
                if (tmpStr != null) {
                    scan_sw_linux=Boolean.valueOf(tmpStr);
                    
                }
            }
        }
        setScanSWLinux(scan_sw_linux);
        return nd;
    }


    /**
     * A node counts as discovered when AssetUtil returns a workstation id for its name.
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
     * Any DiscoveryConfiguration row matching the address criteria counts as already discovered.
     */
    public boolean isNetworkAlreadyDiscovered(String networkName) throws Exception {
        Criteria c = new Criteria(Column.getColumn("DiscoveryConfiguration", "NETWORKADDRESS"), networkName, 2);
        DataObject dObject = DataAccessUtil.getInstance().get("DiscoveryConfiguration", c);
        boolean alreadyDiscovered = false;
        if (dObject.containsTable("DiscoveryConfiguration")) {
            alreadyDiscovered = true;
        }
        return alreadyDiscovered;
    }

    /**
     * Returns a new DataObject holding SoftwareInfo rows with resolved SoftwareList ids, plus the
     * input's key and usage rows. An empty input gives an empty result. Rows with a null
     * SOFTWARENAME are skipped.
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
        Long swTypeId = new SoftwareRepository().getSoftwareTypeId("UnIdentified");

        // synchronized(this) guards this JVM's callers, and the LoadbalancerSynchronized is closed
        // by try-with-resources when the block ends. Lookup and insert of SoftwareList rows both
        // happen inside, so two callers cannot both find a name missing and both insert it.
        synchronized (this) {
            try ( LoadbalancerSynchronized sync = new LoadbalancerSynchronized()){

        	ArrayList swNames = new ArrayList();
        	while(iterator.hasNext()){
                    row = (Row) iterator.next();
                    swNames.add((String)row.get("SOFTWARENAME"));
                }
            //  getting the existing list of software
            	Criteria swCriteria = new Criteria(Column.getColumn("SoftwareList", "SOFTWARENAME"),swNames.toArray(),8,false);
            	DataObject softwareDO = DataAccessUtil.getInstance().get("SoftwareList",swCriteria);
            	boolean updateSoftwareList = false;
                Iterator itr = dObject.getRows("SoftwareList");
                while (itr.hasNext()) {
                    row = (Row) itr.next();
                    softwareName = (String) row.get("SOFTWARENAME");
                    Object swId = row.get("SOFTWAREID");
                    if (softwareName == null) {
                        continue;
                    } else {
                    	// Reset for each row so an id from the previous row is never reused.
                    	softwareId = null;
                    	if(softwareDO != null && softwareDO.containsTable("SoftwareList")){
                    		Criteria Criteria1 = new Criteria(Column.getColumn("SoftwareList", "SOFTWARENAME"), softwareName, 0,false);
                    		Row swRow = softwareDO.getRow("SoftwareList", Criteria1);
                    		if(swRow != null){
                    			softwareId = (Long) swRow.get("SOFTWAREID");
                    		}              		
                    	}
                        
                        // Once set, updateSoftwareList stays true for the rest of the batch, so
                        // later rows also go to groupSQLEditions. That call skips ids already
                        // listed and non-SQL names.
                        if (softwareId == null) {
                            updateSoftwareList = true;
                            Criteria c = new Criteria(Column.getColumn("SoftwareList", "SOFTWARENAME"), softwareName, 0,false);
                            // Looks the name up again by itself before inserting.
                            DataObject tempDO = DataAccessUtil.getInstance().get("SoftwareList", c);
                            if (tempDO.isEmpty()) {
                                tempDO = com.adventnet.servicedesk.utils.ResourcesUtil.getInstance().constructDataObject();
                                Long managedSwTypeId = (Long) row.get("SOFTWARETYPEID"); 
                                if(managedSwTypeId == null){
                                    // Rows without a software type get the "UnIdentified" type id.
                                    row.set("SOFTWARETYPEID",swTypeId); 
                                }
                               
                                tempDO.addRow(row);

                                Transaction txn1 = null;
                                logger.log(Level.INFO, "Transction is being suspended to avoid dead lock .....");
                                // The insert runs with the caller's transaction suspended, so the
                                // new SoftwareList row commits independently of it. The finally
                                // block resumes the transaction on success, on failure and on the
                                // continue.
                                txn1 = com.adventnet.servicedesk.utils.ResourcesUtil.getInstance().getUserTransaction().suspend();
                                try {
                                    tempDO = com.adventnet.servicedesk.utils.ResourcesUtil.getInstance().add(tempDO);
                                } catch (DataAccessException dae) {
                                    logger.log(Level.SEVERE, "Exception while adding Software entry in SoftwareList table.", dae);
                                    // A failed insert skips this software entirely, and no
                                    // SoftwareInfo row is produced for it.
                                    continue;
                                } finally {
                                    if (txn1 != null) {
                                        com.adventnet.servicedesk.utils.ResourcesUtil.getInstance().getUserTransaction().resume(txn1);
                                        logger.log(Level.INFO, "Transaction is being resumed .....");
                                    }
                                }
                                tempRow = tempDO.getFirstRow("SoftwareList");
                                softwareId = (Long) tempRow.get("SOFTWAREID");
                                // Added to the cached batch result so a later row with the same
                                // name reuses this id instead of inserting again.
                                softwareDO.addRow(tempRow);
                            } else {
                                tempRow = tempDO.getFirstRow("SoftwareList");
                                softwareId = (Long) tempRow.get("SOFTWAREID");
                            }

                        }
                        Row swInfoRow = null;
                        // SoftwareInfo rows in the input are keyed by the input row's SOFTWAREID.
                        // They are moved to the resolved id. If none exists, a bare SoftwareInfo
                        // row carrying only the id is created.
                        Criteria c = new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"),swId,0);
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

        // Installation key and usage rows are copied through unchanged, outside the lock.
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
     * Sets the column to the trimmed property value. A missing key leaves the column untouched.
     */
    private void setIfNeeded(Row row, String column, Properties prop, String key) {
        String str = (String) prop.get(key);
        if (str != null) {
            row.set(column, str.trim());
        }
    }


    /**
     * Returns one Properties per distinct software name. A ServiceDeskException or a null list
     * from TelnetHandler gives an empty list.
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
            // Names are compared in lower case and the first occurrence is kept, so "Perl" and
            // "perl" yield one entry. Rows without a "Name" are dropped.
            if( swName != null && !uniqueSwNameSet.contains(swName.toLowerCase())) {
                uniqueSwNameSet.add(swName.toLowerCase());
                newArr.add(row);
            }
        }
        return newArr; 



}

    /**
     * Requires a SystemInfo row in agentHWData. Every resolved SoftwareInfo row is stamped with
     * its WORKSTATIONID and added to agentHWData, which is returned.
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
     * Keys of ht are commands and values their raw output. Each output is converted by
     * TelnetHandler into a Vector under the same key.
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
     * Maps each software name in swList to its software type name. swList must hold at least one
     * name, since get(0) is read before the loop. Names with no SoftwareList row are absent from
     * the map.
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
            Join join = new Join("SoftwareType", "SoftwareList", new String[]{"SOFTWARETYPEID"}, new String[]{"SOFTWARETYPEID"}, 2);
            selectQuery.addJoin(join);
            Column column = Column.getColumn("SoftwareList", "SOFTWARENAME");
            Criteria criteria = new Criteria(column, swList.get(0), 0);
            for (int i = 1; i <= swList.size()-1; i++) {
                Criteria orCriteria = new Criteria(column, swList.get(i), 0);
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
                Row typesRow = wsDo.getFirstRow("SoftwareType", typePk);
                // If the result holds two rows with the same name, the later row's type wins.
                hashMap.put(namesRow.get("SOFTWARENAME"), typesRow.get("SOFTWARETYPE"));
            }
            return hashMap;
    }
}
