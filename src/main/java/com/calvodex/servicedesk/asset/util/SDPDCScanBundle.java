/*
 * Builds a per-scan bundle from a list of machine names or numeric IPs, sorts each machine into a
 * group, and then records a scan job for each machine in a group. The constructor does all the
 * sorting. It filters every identifier through DiscoveryUtil and seeds resourceIdMapping with null
 * values. When the DC channel is ready, it asks DCAPIChannel in bulk which machines it knows and
 * fills in computer IDs or LIVESTATUS_DOWN. Keys still null at the end go to nonDCList. Callers
 * then set the DC job id and call scheduleJobs and the handleJobUpdateFor methods, which start and
 * complete SDPJobManager jobs under the bundle's audit token. The mapping and lists are shared
 * mutable state, and the getters hand them out directly.
 */
package com.calvodex.servicedesk.asset.util;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.discovery.DiscoveryObject;
import com.adventnet.servicedesk.asset.discovery.IpUtil;
import com.adventnet.servicedesk.asset.discovery.NodeDiscovery;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.DiscoveryUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.asset.dc.DCAPIChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDPDCScanBundle {

    private Logger logger = Logger.getLogger(SDPDCScanBundle.class.getName());

    /**
     * Keys are lowercased names or dotted IP strings. A null value means no DC record matched the
     * key, a computer ID means the machine is live, and LIVESTATUS_DOWN means it was found but is
     * not live.
     */
    private HashMap<Object, Long> resourceIdMapping;

    /**
     * Set through setDCJobId. scheduleJobs refuses to run while this is null unless its status is
     * SCAN_ALREADY_INITIATED.
     */
    private Long dcJobId;
    /**
     * Kept only so isScanBundleConnected can report it; the constructor's own checks use the
     * parameter of the same name.
     */
    private boolean isDCReady;

    /**
     * The constructor sorts only the names and IPs types. For any other type the mapping and every
     * list stay empty, but the job handlers still read IDENTIFIER_IDS keys as Long asset ids.
     */
    public static final String IDENTIFIER_IDS = "resource_ids";
    public static final String IDENTIFIER_NAMES = "resuorce_names";
    public static final String IDENTIFIER_IPS = "resource_ips";

    /**
     * Stored in resourceIdMapping for machines whose DC live status is not "Live". Being non-null,
     * isAssetInDC counts these machines as present in DC.
     */
    public static final Long LIVESTATUS_DOWN = -1L;

    /**
     * Decides whether the job handlers cast keys to Long asset ids or to String names.
     */
    private String defIdentifierType;
    private String domainName;

    /**
     * Set once scheduleJobs gets past its checks, so a second call on the same bundle returns
     * false.
     */
    private Boolean isJobScheduled = false;
    private String auditToken;
    private String scanType;

    private Long siteId;
    private Long domainId;
    private Long networkId;
    private String apiKey;

    /**
     * Holds names or IP strings that DiscoveryUtil marks as excluded from scan. These are never
     * added to resourceIdMapping.
     */
    private ArrayList<String> excludeList = new ArrayList<>();
    private ArrayList<String> scanDisabledList = new ArrayList<>();

    /**
     * Keyed like resourceIdMapping. activeList holds live machines and inActiveList holds non-live
     * ones, and both store the real DC computer ID as the value.
     */
    private HashMap<Object, Long> activeList = new HashMap<>();
    private HashMap<Object, Long> inActiveList = new HashMap<>();
    /**
     * Keys whose mapping value is still null after every lookup pass, filled by findNonDCAssets.
     */
    private ArrayList<Object> nonDCList = new ArrayList<>();
    private Boolean hasExcludeList = false;
    private Boolean hasScanDisabledList =false;


    /**
     * Classification happens entirely here. Each identifier lands in exactly one of excludeList,
     * scanDisabledList or resourceIdMapping. Mapped entries then end up in activeList,
     * inActiveList or nonDCList depending on the DC response. A response record that lacks a
     * required field, or has a non-numeric computerId, throws and aborts construction.
     */
    public SDPDCScanBundle(List<Object> identifierList, String scanType, String identifierType, String auditToken, String domName, Long siteId, Long domainId, Long networkId, Boolean isAgentScan, Boolean isDCReady, String apiKey) throws Exception {

        // The channel is fetched only when DC is ready. Every later use of it sits under an
        // isDCReady check.
        DCAPIChannel apiChannel = null;
        if (isDCReady) {
            apiChannel = DCAPIChannel.getInstance();
        }
        this.isDCReady = isDCReady;

        // A null domName leaves domainName null, and that null is what the name-based bulk lookup
        // receives.
        if (domName != null) {
            this.domainName = domName;
        }

        this.scanType = scanType;
        this.auditToken = auditToken;

        this.siteId = siteId;
        this.domainId = domainId;
        this.networkId = networkId;
        this.apiKey = apiKey;

        this.defIdentifierType = identifierType;

        this.resourceIdMapping = new HashMap<>();
        // Elements are cast to String in the names branch and to Long in the IPs branch, so a list
        // of the wrong element type throws ClassCastException.
        Iterator<Object> iter = identifierList.iterator();

        if (IDENTIFIER_NAMES.equals(identifierType)) {
            Boolean isScanRequired = false;
            while (iter.hasNext()) {
                String name = (String) iter.next();
                logger.log(Level.INFO, "scanning DC machine list in scanbundle : {0}", name);
                // Exclusion is checked before the scan-disabled state, so a name that is both goes
                // only to excludeList.
                if (DiscoveryUtil.getInstance().isExcludeFromScan(name)) {
                    this.excludeList.add(name);
                    this.hasExcludeList = true;
                }
                else if (DiscoveryUtil.getInstance().isScanDisabled(name))
                {
                    this.scanDisabledList.add(name);
                    this.hasScanDisabledList = true;
                }
                else if ("Domain scan".equals(scanType) || "Group Scan".equals(scanType)) {
                    isScanRequired = true;
                    // Domain and group scans match on the host part only
                    if(name.contains(".")) {
                        // Example: "WS01.corp.example" yields the first token "WS01" and the key
                        // "ws01". Leading dots are skipped by the tokenizer, so ".ws01" also
                        // becomes "ws01".
                        StringTokenizer st = new StringTokenizer(name, ".");
                        if ( st.hasMoreTokens() ) {
                            String simpleName = (String) st.nextElement();
                            simpleName = simpleName.trim();
                            this.resourceIdMapping.put(simpleName.toLowerCase(), null);
                        }
                        continue;
                    }

                    this.resourceIdMapping.put(name.toLowerCase(), null);
                    continue;
                } else {
                    // Other scan types keep the full name but drop any trailing dots. For example,
                    // "ws01.corp.." becomes the key "ws01.corp".
                    name = name.replaceAll("\\.+$", "");
                    this.resourceIdMapping.put(name.toLowerCase(), null);
                    isScanRequired = true;
                }
            }
            logger.log(Level.INFO, "Exclude machine list in scanbundle : {0}", this.excludeList.toString());
            logger.log(Level.INFO, "scan disabled machine list in scanbundle : {0}", this.scanDisabledList.toString());
          // If any condition fails, no lookup happens and every mapped key stays null, so all of
          // them end up in nonDCList through the call after this block.
          if (isDCReady && isAgentScan && isScanRequired && this.apiKey != null) {


            logger.log(Level.INFO, "scanning DC machine list in scanbundle : {0}", this.resourceIdMapping.keySet());
            // The site id is placed on the thread before the bulk call, which runs on this same
            // thread.
            if (ServiceDeskUtil.isMSPLicense()) {
                MSPFactory.getMSPDeskUtil().setThreadLocal(siteId);
            }

            // Sends the filtered, lowercased keys, not the raw identifier list.
            JSONArray response = apiChannel.getWorkstationDetailsInBulk(Arrays.asList(this.resourceIdMapping.keySet().toArray()), this.domainName, identifierType, this.apiKey);

            for (int i = 0; i < response.length(); i++) {
                JSONObject obj = response.getJSONObject(i);
                // getString throws when a field is absent, which fails the whole constructor.
                String fullName = obj.getString("computerFQDNName");
                String simpleName = obj.getString("computerFullName");
                String machineDomainName = obj.getString("domainName");
                String liveStatus = obj.getString("liveStatus");

                // Builds a third candidate key from the short name plus the reported domain, for
                // requests given as short name with a domain.
                String fqdnName = simpleName+"."+machineDomainName;
                logger.log(Level.INFO, "Identifed DC Full machine : {0}, SimpleName : {1}, liveStatus: {2}", new Object[] {fullName, simpleName, liveStatus});

                // Keys are tried in order: reported FQDN, then short name, then short name plus
                // domain. Only the first hit is updated. Example: the key "ws01" with a record of
                // FQDN "ws01.corp.local" and full name "WS01" misses the first test and matches
                // the second.
                if (this.resourceIdMapping.containsKey(fullName.toLowerCase())) {
                    if("Live".equals(liveStatus))
                    {
                        // Live machines get the DC id in both maps. The else branches store the id
                        // only in inActiveList and put LIVESTATUS_DOWN in the mapping.
                        this.activeList.put(fullName.toLowerCase(), Long.parseLong(obj.getString("computerId")));
                        this.resourceIdMapping.put(fullName.toLowerCase(), Long.parseLong(obj.getString("computerId")));
                    }  else
                    {
                        this.inActiveList.put(fullName.toLowerCase(), Long.parseLong(obj.getString("computerId")));
                        this.resourceIdMapping.put(fullName.toLowerCase(), SDPDCScanBundle.LIVESTATUS_DOWN);
                    }
                } else if (this.resourceIdMapping.containsKey(simpleName.toLowerCase())) {
                    if("Live".equals(liveStatus))
                    {
                        this.activeList.put(simpleName.toLowerCase(), Long.parseLong(obj.getString("computerId")));
                        this.resourceIdMapping.put(simpleName.toLowerCase(), Long.parseLong(obj.getString("computerId")));
                    }  else
                    {
                        this.inActiveList.put(simpleName.toLowerCase(), Long.parseLong(obj.getString("computerId")));
                        this.resourceIdMapping.put(simpleName.toLowerCase(), SDPDCScanBundle.LIVESTATUS_DOWN);
                    }
                } else if (this.resourceIdMapping.containsKey(fqdnName.toLowerCase())) {
                if("Live".equals(liveStatus))
                {
                    this.activeList.put(fqdnName.toLowerCase(), Long.parseLong(obj.getString("computerId")));
                    this.resourceIdMapping.put(fqdnName.toLowerCase(), Long.parseLong(obj.getString("computerId")));
                }  else
                {
                    this.inActiveList.put(fqdnName.toLowerCase(), Long.parseLong(obj.getString("computerId")));
                    this.resourceIdMapping.put(fqdnName.toLowerCase(), SDPDCScanBundle.LIVESTATUS_DOWN);
                }
            }
            }
            // Group scans get a second pass. Keys left unmatched are resolved to workstation ids,
            // and then to their agent-side resource ids. DC is queried again by those ids.
            if("Group Scan".equals(scanType)){
                logger.log(Level.INFO, "GROUP_SCAN with wsnames check");
                // Fills nonDCList temporarily with the keys still null. The list is reset after
                // this pass.
                findNonDCAssets();
                ArrayList<Long> resIdsInDC = new ArrayList<>();
                for (int index = 0; index < nonDCList.size(); index++ ){
                    
                    String wsName=(String)nonDCList.get(index);
                    // A name with no agent-side id for the agent discovery type is skipped and
                    // stays unmatched.
                    Long wsId=  AssetUtil.getInstance().getWorkstationId(wsName);
                    Long dcResId = NodeDiscovery.getInstance().getOtherAppIdForAsset(wsId, "UEM Agent");
                    if( dcResId != null){
                        resIdsInDC.add(dcResId);
                    }

                }
                if(resIdsInDC.size()>0){
                    logger.log(Level.INFO, "resIdsInDC :: {0}", new Object[]{resIdsInDC});
                    // Queries by resource ids, so no domain is passed.
                    response = apiChannel.getWorkstationDetailsInBulk(resIdsInDC, null, "resource_ids", this.apiKey);

                    for (int i = 0; i < response.length(); i++) {
                        JSONObject obj = response.getJSONObject(i);
                        String fullName = obj.getString("computerFQDNName");
                        String simpleName = obj.getString("computerFullName");
                        String machineDomainName = obj.getString("domainName");
                        String liveStatus = obj.getString("liveStatus");

                        // Lowercased here already, unlike in the first pass, because it is used
                        // directly as a key.
                        String fqdnName = (simpleName+"."+machineDomainName).toLowerCase();
                        logger.log(Level.INFO, "Identifed DC Full machine : {0}, SimpleName : {1}, liveStatus: {2}", new Object[] {fullName, simpleName, liveStatus});
                        String finalName = fullName.toLowerCase();
                        // Also accepts the key with one trailing dot, and prefers that form when
                        // present. Example: the key "ws01.corp." and the FQDN "WS01.corp" give
                        // finalName "ws01.corp.".
                        if (this.resourceIdMapping.containsKey(finalName)|| this.resourceIdMapping.containsKey(finalName+".")) {
                            if(this.resourceIdMapping.containsKey(finalName+".")){
                                finalName = finalName+".";
                            }
                            if("Live".equals(liveStatus))
                            {
                                this.activeList.put(finalName, Long.parseLong(obj.getString("computerId")));
                                this.resourceIdMapping.put(finalName, Long.parseLong(obj.getString("computerId")));
                            }  else
                            {
                                this.inActiveList.put(finalName, Long.parseLong(obj.getString("computerId")));
                                this.resourceIdMapping.put(finalName, SDPDCScanBundle.LIVESTATUS_DOWN);
                            }
                        } else if (this.resourceIdMapping.containsKey(simpleName.toLowerCase())) {
                            if("Live".equals(liveStatus))
                            {
                                this.activeList.put(simpleName.toLowerCase(), Long.parseLong(obj.getString("computerId")));
                                this.resourceIdMapping.put(simpleName.toLowerCase(), Long.parseLong(obj.getString("computerId")));
                            }  else
                            {
                                this.inActiveList.put(simpleName.toLowerCase(), Long.parseLong(obj.getString("computerId")));
                                this.resourceIdMapping.put(simpleName.toLowerCase(), SDPDCScanBundle.LIVESTATUS_DOWN);
                            }
                        } else if (this.resourceIdMapping.containsKey(fqdnName)|| this.resourceIdMapping.containsKey(fqdnName+".")) {
                            if(this.resourceIdMapping.containsKey(fqdnName+".")){
                                fqdnName = fqdnName+".";
                            }
                        if("Live".equals(liveStatus))
                        {
                            this.activeList.put(fqdnName, Long.parseLong(obj.getString("computerId")));
                            this.resourceIdMapping.put(fqdnName, Long.parseLong(obj.getString("computerId")));
                        }  else
                        {
                            this.inActiveList.put(fqdnName, Long.parseLong(obj.getString("computerId")));
                            this.resourceIdMapping.put(fqdnName, SDPDCScanBundle.LIVESTATUS_DOWN);
                        }
                        }
                    }
                }
                // findNonDCAssets appends without clearing. Without this reset, the call below
                // would list every unmatched key twice.
                nonDCList =new ArrayList<>();
            }
          }

            // Final pass: every key whose value is still null becomes a non-DC asset.
            findNonDCAssets();

        } else if (IDENTIFIER_IPS.equals(identifierType)) {
            Boolean isScanRequired = false;
            while (iter.hasNext()) {
                // IPs arrive as Long values and are turned into dotted strings, which become the
                // mapping keys.
                Long id = (Long) iter.next();
                String ipAddr = IpUtil.convertAddr(id);
                if (DiscoveryUtil.getInstance().isExcludeFromScan(ipAddr)) {
                    this.excludeList.add(ipAddr);
                    this.hasExcludeList = true;
                }
                else if (DiscoveryUtil.getInstance().isScanDisabled(ipAddr)) {
                    this.scanDisabledList.add(ipAddr);
                    this.hasScanDisabledList = true;
                } else {
                    this.resourceIdMapping.put(ipAddr, null);
                    isScanRequired = true;
                }
            }
            logger.log(Level.INFO, "Exclude machine list in scanbundle : {0}", this.excludeList.toString());
            logger.log(Level.INFO, "scan disabled machine list in scanbundle : {0}", this.scanDisabledList.toString());
            // Unlike the names branch, this condition does not require a non-null apiKey.
            if (isDCReady && isAgentScan && isScanRequired ) {

                logger.log(Level.INFO, "scanning DC machine list in scanbundle : {0}", this.resourceIdMapping.keySet());
                if (ServiceDeskUtil.isMSPLicense()) {
                    MSPFactory.getMSPDeskUtil().setThreadLocal(siteId);
                }


                // Sends every identifier passed in, including excluded and scan-disabled ones.
                // Their records match no key and are ignored.
                JSONArray response = apiChannel.getWorkstationDetailsInBulk(Arrays.asList(identifierList.toArray()), null, identifierType, this.apiKey);

                for (int i = 0; i < response.length(); i++) {
                    JSONObject obj = response.getJSONObject(i);
                    String fullName = obj.getString("computerFQDNName");
                    String simpleName = obj.getString("computerFullName");
                    // ipAddress is optional and may hold several comma-separated addresses.
                    // Entries are not trimmed, so each must equal a key exactly.
                    String ipAdder = obj.optString("ipAddress");
                    String liveStatus = obj.getString("liveStatus");

                    String[] ipAddresses = new String[] {};
                    if (ipAdder != null && !ipAdder.equalsIgnoreCase("")) {
                        ipAddresses = ipAdder.split(",");
                    }
                    logger.log(Level.INFO, "Identifed DC Full machine : {0}, SimpleName : {1}, liveStatus: {2}", new Object[] {fullName, simpleName, liveStatus});

                    for(int indexI=0; indexI< ipAddresses.length; indexI++) {
                        String ip = ipAddresses[indexI];
                        if (this.resourceIdMapping.containsKey(ip)) {
                            if("Live".equals(liveStatus))
                            {
                                this.activeList.put(ip, Long.parseLong(obj.getString("computerId")));
                                this.resourceIdMapping.put(ip, Long.parseLong(obj.getString("computerId")));
                            }  else
                            {
                                this.inActiveList.put(ip, Long.parseLong(obj.getString("computerId")));
                                this.resourceIdMapping.put(ip, SDPDCScanBundle.LIVESTATUS_DOWN);
                            }
                            break;
                       }
                    }
                }
                // The group-scan second pass for IPs. Each unmatched IP string is passed to
                // getWorkstationId as the workstation name.
                if("Group Scan".equals(scanType)){
                    logger.log(Level.INFO, "GROUP_SCAN with ips check");
                    findNonDCAssets();
                    ArrayList<Long> resIdsInDC = new ArrayList<>();
                    for (int index = 0; index < nonDCList.size(); index++ ){
                        
                        String wsName=(String)nonDCList.get(index);
                        Long wsId=  AssetUtil.getInstance().getWorkstationId(wsName);
                        Long dcResId = NodeDiscovery.getInstance().getOtherAppIdForAsset(wsId, "UEM Agent");
                        if( dcResId != null){
                            resIdsInDC.add(dcResId);
                        }
    
                    }
                    if(resIdsInDC.size()>0){
                        logger.log(Level.INFO, "resIdsInDC :: {0}", new Object[]{resIdsInDC});
                        // Matches this reply on its IP addresses only, in the same way as the
                        // first IP pass.
                        response = apiChannel.getWorkstationDetailsInBulk(resIdsInDC, null, "resource_ids", this.apiKey);
                        for (int i = 0; i < response.length(); i++) {
                            JSONObject obj = response.getJSONObject(i);
                            String fullName = obj.getString("computerFQDNName");
                            String simpleName = obj.getString("computerFullName");
                            String ipAdder = obj.optString("ipAddress");
                            String liveStatus = obj.getString("liveStatus");

                            String[] ipAddresses = new String[] {};
                            if (ipAdder != null && !ipAdder.equalsIgnoreCase("")) {
                                ipAddresses = ipAdder.split(",");
                            }
                            logger.log(Level.INFO, "Identifed DC Full machine : {0}, SimpleName : {1}, liveStatus: {2}", new Object[] {fullName, simpleName, liveStatus});
                            for(int indexI=0; indexI< ipAddresses.length; indexI++) {
                                String ip = ipAddresses[indexI];
                                if (this.resourceIdMapping.containsKey(ip)) {
                                    if("Live".equals(liveStatus))
                                    {
                                        this.activeList.put(ip, Long.parseLong(obj.getString("computerId")));
                                        this.resourceIdMapping.put(ip, Long.parseLong(obj.getString("computerId")));
                                    }  else
                                    {
                                        this.inActiveList.put(ip, Long.parseLong(obj.getString("computerId")));
                                        this.resourceIdMapping.put(ip, SDPDCScanBundle.LIVESTATUS_DOWN);
                                    }
                                    break;
                               }
                            }
                        }
                    }
                    // Reset for the same reason as in the names branch: the final findNonDCAssets
                    // call would otherwise add duplicates.
                    nonDCList =new ArrayList<>();
                }
            }
            findNonDCAssets();
        }
    }

    public String getScanType()
    {
        return this.scanType;
    }

    public String getAudiToken()
    {
        return this.auditToken;
    }

    public Long getNetworkId()
    {
        return this.networkId;
    }
    
    public Long getDomainId()
    {
        return this.domainId;
    }

    public String getApiKey()
    {
        return this.apiKey;
    }
    /**
     * The key is read only during construction, so setting it afterwards does not change
     * classification. It only changes what getApiKey returns.
     */
    public void setApiKey(String apiKey)
    {
        this.apiKey = apiKey;
    }
    public Boolean hasExcudeList()
    {
        return this.hasExcludeList;
    }
    
    public Boolean hasScanDisabledList()
    {
        return this.hasScanDisabledList;
    }
    
    /**
     * Must be called before scheduleJobs, unless that method is given the status
     * SCAN_ALREADY_INITIATED.
     */
    public void setDCJobId(Long dcJobIdReceived) {
        this.dcJobId = dcJobIdReceived;
    }

    public Long getDCJobId() {
        return this.dcJobId;
    }

    /**
     * Hands the whole bundle to NodeDiscovery, which reads its lists and ids through the getters.
     */
    public void launchDCScan() throws Exception {
        NodeDiscovery.getInstance().launchBulkScanInDC(this);
    }

    /**
     * Adds each key whose value is null and never clears the list first. Keys marked
     * LIVESTATUS_DOWN are not added.
     */
    private void findNonDCAssets() {
        Set<Object> allkeys = this.resourceIdMapping.keySet();
        Iterator<Object> iter = allkeys.iterator();
        while (iter.hasNext()) {
            Object key = iter.next();
            if (this.resourceIdMapping.get(key) == null) {
                this.nonDCList.add(key);
            }
        }
    }

    /**
     * Returns the live list itself, so a caller's changes alter what the handler methods process.
     */
    public ArrayList<String> getExcludeList() {
        return this.excludeList;
    }

    public ArrayList<String> getScanDisabledList(){
        return this.scanDisabledList;
    }

    public HashMap<Object, Long> getActiveList() {
        return this.activeList;
    }

    public HashMap<Object, Long> getInactiveList() {
        return this.inActiveList;
    }

    public ArrayList<Object> getNonDCAssets() {
        return this.nonDCList;
    }

    /**
     * activeList is created with the object and never reassigned, so this returns a new copy of
     * the live machines' DC ids. Ids of non-live machines are not included.
     */
    public List<Long> getAllDCResourceIds() {
        List<Long> dcResourceIds = null;
        if (this.activeList != null) {
            dcResourceIds = new ArrayList<>(this.activeList.values());
        }
        return dcResourceIds;
    }

    /**
     * A null status is later treated as "ONGOING".
     */
    public Boolean scheduleJobs(String auditToken) throws DataAccessException, Exception {
        return scheduleJobs(auditToken, null);
    }

   

    /**
     * Starts one job per live machine, tied to the DC job and that machine's DC computer id. It
     * returns false without side effects if the audit token is unregistered, the DC job id is
     * missing, or jobs were already scheduled. The scheduled flag is set before the loop, so an
     * exception partway through still blocks a retry on this bundle.
     */
    public Boolean scheduleJobs(String auditToken, String status) throws DataAccessException, Exception {

        Long tokenId = DiscoveryUtil.getInstance().getAuditTokenId(auditToken);
        if (tokenId == null) {
            logger.log(Level.WARNING, "Audit token not registered: {0}", new Object[] {auditToken});
            return false;
        }

        if (this.dcJobId == null && ! "SCAN_ALREADY_INITIATED".equals(status)) {
            logger.log(Level.WARNING, "DC job ID is not assigned. Cannot schedule Jobs.");
            return false;
        }

        if (this.isJobScheduled) {
            logger.log(Level.WARNING, "Already scheduled jobs for this bundle.");
            return false;
        }

        logger.log(Level.INFO, "Scheduling scan jobs for bundle.");
        this.isJobScheduled = Boolean.TRUE;

        // Despite the local name, this holds the live machines from getActiveList.
        HashMap<Object, Long> inactiveList = getActiveList();
        if (inactiveList != null) {
            Set<Object> allkeys = inactiveList.keySet();
            Iterator<Object> iter = allkeys.iterator();
            while (iter.hasNext()) {
                String deviceName = null;
                Long deviceId = null;
                Long dcResId = null;

                // With the ids type, keys are asset ids and the name is looked up. Otherwise keys
                // are names or IP strings, and the device id comes from ScanUtil.
                if (IDENTIFIER_IDS.equals(this.defIdentifierType)) {
                    deviceId = (Long) iter.next();
                    dcResId = inactiveList.get(deviceId);
                    deviceName = AssetUtil.getInstance().getAssetName(deviceId);
                } else {
                    deviceName = (String) iter.next();
                    dcResId = inactiveList.get(deviceName);
                    deviceId = ScanUtil.getInstance().getDeviceIdForScan(deviceName);
                }

                SDPJobManager manager = new SDPJobManager();
                Long sdpJobId = manager.startJob(deviceId, deviceName, tokenId, this.dcJobId, dcResId);
                // The default is written back to status, so every later iteration uses "ONGOING"
                // too.
                if (status == null) {
                    status = "ONGOING";
                }

                // A status that SDPJobManager treats as final closes the job right away. "ONGOING"
                // leaves it open for later updates.
                if (SDPJobManager.isJobStateFinal(SDPJobManager.getScanStatusId(status))) {
                    manager.completeJob(sdpJobId, null, status, null, null, null);
                }
            }
        }
        return true;
    }

    /**
     * Each non-live machine gets a job completed with AGENT_DOWN. If the machine is reachable, it
     * is first recorded as a failed device carrying the no-agent error. Jobs here carry no DC job
     * or resource id.
     */
    public Boolean handleJobUpdateForDownedAssets() throws DataAccessException, Exception {

        Long tokenId = DiscoveryUtil.getInstance().getAuditTokenId(auditToken);
        if (tokenId == null) {
            logger.log(Level.WARNING, "Audit token not registered: {0}", new Object[] {auditToken});
            return false;
        }

        HashMap<Object, Long> inactiveList = getInactiveList();

        // Built once and shared by every device in the loop.
        ServiceDeskException sde = new ServiceDeskException("Agent is not installed in the machine.");
        sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_AGENT_NOT_AGENTLESS"));

        if (inactiveList != null) {
            Set<Object> allkeys = inactiveList.keySet();
            Iterator<Object> iter = allkeys.iterator();

            while (iter.hasNext()) {
                String deviceName = null;
                Long deviceId = null;

                if (IDENTIFIER_IDS.equals(this.defIdentifierType)) {
                    deviceId = (Long) iter.next();
                    deviceName = AssetUtil.getInstance().getAssetName(deviceId);
                } else {
                    deviceName = (String) iter.next();
                    deviceId = ScanUtil.getInstance().getDeviceIdForScan(deviceName);
                }

                DiscoveryObject disObj = new DiscoveryObject(deviceId, deviceName);

                if(disObj.isReachable() == true) {
                    // Turns the numeric code into its error key, then reads back the code and the
                    // user-facing message for that key.
                    String errorString = ServiceDeskUtil.getInstance().getAdventNetErrorString(new Integer(sde.getErrorCode()));
                    Integer errorCode = ServiceDeskUtil.getInstance().getAdventNetErrorCode(errorString);
                    String errorMsg = ServiceDeskUtil.getInstance().getAdventNetErrorMsg(errorString);
                    try
                    {
                        // The returned id replaces deviceId, so the job below refers to the device
                        // record written here. If this call throws, the error is only logged and
                        // the job still uses the earlier id.
                        deviceId = NodeDiscovery.getInstance().addUpdateFailedDevices(disObj, domainId, networkId, siteId, sde, "FAILED", errorMsg, auditToken, errorCode,NodeDiscovery.getInstance().getDiscoveryTypeConstant("UEM Agent"), null);
                    } catch(Exception e)
                    {
                        logger.log(Level.SEVERE,"License limit Exceeded for scanning the workstations.");
                    }
                }
                SDPJobManager manager = new SDPJobManager();
                Long sdpJobId = manager.startJob(deviceId, deviceName, tokenId, null);

                manager.completeJob(sdpJobId, null, "AGENT_DOWN", null, null, disObj.getAuditId());
            }
        }

        return true;
    }

    /**
     * Same flow as the downed-asset handler, but over nonDCList, and each job completes with
     * AGENT_NOT_INSTALLED.
     */
    public Boolean handleJobUpdateForAgentNotInstalledAssets() throws DataAccessException, Exception {

        Long tokenId = DiscoveryUtil.getInstance().getAuditTokenId(auditToken);
        if (tokenId == null) {
            logger.log(Level.WARNING, "Audit token not registered: {0}", new Object[] {auditToken});
            return false;
        }

        ArrayList<Object> nonDCList = getNonDCAssets();

        ServiceDeskException sde = new ServiceDeskException("Agent is not installed in the machine.");
        sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_AGENT_NOT_AGENTLESS"));

        for (int index = 0; index < nonDCList.size(); index++) {
            String deviceName = null;
            Long deviceId = null;

            if (IDENTIFIER_IDS.equals(this.defIdentifierType)) {
                // Any IDENTIFIER_IDS keys are read as asset ids. The constructor only stores
                // String keys in nonDCList.
                deviceId = (Long) nonDCList.get(index);
                deviceName = AssetUtil.getInstance().getAssetName(deviceId);
            } else {
                deviceName = (String) nonDCList.get(index);
                deviceId = ScanUtil.getInstance().getDeviceIdForScan(deviceName);
            }

            DiscoveryObject disObj = new DiscoveryObject(deviceId, deviceName);

           if(disObj.isReachable() == true) {
                String errorString = ServiceDeskUtil.getInstance().getAdventNetErrorString(new Integer(sde.getErrorCode()));
                Integer errorCode = ServiceDeskUtil.getInstance().getAdventNetErrorCode(errorString);
                String errorMsg = ServiceDeskUtil.getInstance().getAdventNetErrorMsg(errorString);
                try
                {
                    deviceId = NodeDiscovery.getInstance().addUpdateFailedDevices(disObj, domainId, networkId, siteId, sde, "FAILED", errorMsg, auditToken, errorCode,NodeDiscovery.getInstance().getDiscoveryTypeConstant("UEM Agent"), null);
                } catch(Exception e)
                {
                    logger.log(Level.SEVERE,"License limit Exceeded for scanning the workstations.");
                }
            }
            SDPJobManager manager = new SDPJobManager();
            Long sdpJobId = manager.startJob(deviceId, deviceName, tokenId, null);

            manager.completeJob(sdpJobId, null, "AGENT_NOT_INSTALLED", null, null, disObj.getAuditId());
        }

        return true;
    }

    /**
     * Excluded entries are always strings, either names or dotted IPs, so they are resolved by
     * name only. No reachability check or failed-device record is made, and each job completes
     * with SCAN_EXCLUDED.
     */
    public Boolean handleJobUpdateForExcludeDevice() throws Exception {

        Long tokenId = DiscoveryUtil.getInstance().getAuditTokenId(auditToken);
        if (tokenId == null) {
            logger.log(Level.WARNING, "Audit token not registered: {0}", new Object[] {auditToken});
            return false;
        }

        ArrayList<String> excludedList = getExcludeList();

        for (int index = 0; index < excludedList.size(); index++) {
            String deviceName = excludedList.get(index);
            Long deviceId = ScanUtil.getInstance().getDeviceIdForScan(deviceName);
            SDPJobManager manager = new SDPJobManager();

            Long sdpJobId = manager.startJob(deviceId, deviceName, tokenId, null);
            manager.completeJob(sdpJobId, null, "SCAN_EXCLUDED", null, null, null);
        }

        return true;
    }
    
    /**
     * Same as the excluded handler, but for scan-disabled entries, and each job completes with
     * SCAN_DISABLED.
     */
    public Boolean handleJobUpdateForScanDisabledDevice() throws Exception {

        Long tokenId = DiscoveryUtil.getInstance().getAuditTokenId(auditToken);
        if (tokenId == null) {
            logger.log(Level.WARNING, "Audit token not registered: {0}", new Object[] {auditToken});
            return false;
        }

        ArrayList<String> scanDisabledList = getScanDisabledList();

        for (int index = 0; index < scanDisabledList.size(); index++) {
            String deviceName = scanDisabledList.get(index);
            Long deviceId = ScanUtil.getInstance().getDeviceIdForScan(deviceName);
            SDPJobManager manager = new SDPJobManager();

            Long sdpJobId = manager.startJob(deviceId, deviceName, tokenId, null);
            manager.completeJob(sdpJobId, null, "SCAN_DISABLED", null, null, null);
        }

        return true;
    }

    /**
     * Returns true when the key was matched to a DC record, whether live or down. For names the
     * identifier is lowercased first: "WS01" is found if "ws01" maps to an id or to
     * LIVESTATUS_DOWN. Other types are looked up exactly as given, so IPs must be passed as dotted
     * strings, not Long values. A null identifier throws on the names path.
     */
    public Boolean isAssetInDC(Object identifier) {
        if (this.defIdentifierType.equals(IDENTIFIER_NAMES)) {
            if (!this.resourceIdMapping.containsKey(identifier.toString().toLowerCase()) || this.resourceIdMapping.get(identifier.toString().toLowerCase()) == null) {
                return false;
            } else {
                return true;
            }
        } else {
            if (!this.resourceIdMapping.containsKey(identifier) || this.resourceIdMapping.get(identifier) == null) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Shows only the key-to-id mapping, not the other lists.
     */
    @Override
        public String toString() {
            return this.resourceIdMapping.toString();
        }

    /**
     * Reports the DC readiness flag given to the constructor.
     */
    public boolean isScanBundleConnected() {
         return this.isDCReady;
    }

}
