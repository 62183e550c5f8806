package com.adventnet.servicedesk.asset.discovery;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.OUHandler;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.DiscoveryUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.AssetDOUtil;
import com.calvodex.servicedesk.asset.util.ScanUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.collections4.bidimap.DualHashBidiMap;
import org.json.JSONArray;
import org.json.JSONObject;

public class NodeDiscovery {
    
    private static Logger logger = Logger.getLogger(NodeDiscovery.class.getName());
    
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
        
		String workstation = disObj.getDeviceName();
		String ipAdd = null;
		String errorMsg = ServiceDeskUtil.getInstance().getAdventNetErrorMsg(new Integer(sde.getErrorCode()).intValue());
        
        Long resId;
        try {
            InetAddress ipAddress=  InetAddress.getByName(workstation);
            // A failed reverse lookup makes getCanonicalHostName return the address text, so the
            // isValidIp check keeps the given name in that case and only a real host name replaces
            // it.
            String wsName = ipAddress.getCanonicalHostName().toLowerCase();
            if (wsName != null && !ScanUtil.getInstance().isValidIp(wsName))
                workstation = wsName;
            ipAdd = ipAddress.getHostAddress();
        }
        catch (Exception e) {
            logger.log( Level.SEVERE, "Exception occurred while getting the ipaddress of the machine{0} : {1}",new Object[]{workstation, e.getMessage()});
        }
        resId = ScanUtil.getInstance().getDeviceIdForScan(workstation);
        
        // The NetworkInfo lookup by IP is tried only when the name is itself an IP literal.
        if(resId == null && ScanUtil.getInstance().isValidIp(workstation)){
            resId = (Long) DBUtilities.getInstance().getResultObject("NetworkInfo", new Criteria(Column.getColumn("NetworkInfo", "IPADDRESS"), workstation, 12), "WORKSTATIONID");
        }
        
        if (resId == null) {
            // Without a matching asset, the failure is recorded only when ADD_UNKNOWN_WORKSTATION
            // is exactly "true"; a missing value or any other text returns null and writes
            // nothing.
            String value = GlobalConfigUtil.getInstance().getGlobalConfigValue("ADD_UNKNOWN_WORKSTATION", "SCAN");
            if (!"true".equals(value))
                return null;
        }
        
        DataObject entDob = DataAccessUtil.getInstance().get("EntityDefinition",(Criteria) null);  
        JSONObject input = new JSONObject();
        Entity assetEntity = null;
        String apiURL = null;
        if(resId != null){
            input.put("id", resId);

            Long comTypeId = AssetDOUtil.getInstance().getEntityID(resId);
            apiURL = (String) entDob.getValue("EntityDefinition", "API_NAME",new Criteria(Column.getColumn("EntityDefinition", "ENTITY_ID"), comTypeId, 0));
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

                Criteria criteriaForWsID = new Criteria(Column.getColumn("NetworkInfo", "WORKSTATIONID"), resId, 0);
                selectQueryForNetworkInfo.setCriteria(criteriaForWsID);

                DataObject networkInfoDO = DataAccessUtil.getInstance().get(selectQueryForNetworkInfo);

                // The asset has no stored adapters, so a single adapter carrying only the resolved
                // address is sent.
                if(networkInfoDO.isEmpty()){
                    JSONArray netArr = new JSONArray();
                    JSONObject networkInfo = new JSONObject();
                    networkInfo.put("ip_address",ipAdd);
                    netArr.put(networkInfo);
                    input.put("network_adapters",netArr);
                }

                else if(networkInfoDO.getRow("NetworkInfo",new Criteria(Column.getColumn("NetworkInfo", "IPADDRESS"), ipAdd, 22)) == null){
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
                input.accumulate("site",siteJson);
                input.put("retain_user_site", ScanDataAPIHandler.getInstance().getRetainUserSiteState());
            }
        }
        else{
            // An unknown device is always added as a Workstation with the unknown-workstation
            // product.
            Long comTypeId = AssetUtil.getInstance().getComponentTypeId("Workstation",true);
            apiURL = (String) entDob.getValue("EntityDefinition", "API_NAME",new Criteria(Column.getColumn("EntityDefinition", "ENTITY_ID"), comTypeId, 0));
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
		// An error code of -1 on the exception is replaced by the generic discovery-failure code
		// for the history entry.
		exceptionErrorCode = (exceptionErrorCode == -1) ? ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_DISCOVERY_FAILURE") : exceptionErrorCode;
		
		ScanDataAPIHandler.getInstance().setValueForField(assetEntity,assetEntity.getFieldByName("name"), workstation, input);
		
		// The token is obtained before the asset exists, so resId may be null here. For a new
		// asset the id is attached to the token after the add.
		Long scanTokenId = ScanDataAPIHandler.getInstance().getOrGenerateToken(resId, auditToken, getInstance().getDiscoveryConstantString(scanType));	
        JSONObject assetHistoryJson = ScanDataAPIHandler.getInstance().getAssetHistoryJson(getInstance().getDiscoveryConstantString(scanType), getInstance().getDiscoveryConstantString(scanMode), null, "ERROR", errorMsg, exceptionErrorCode, scanTokenId);
        // History fields are copied last, so they overwrite any input key of the same name.
        for(String key : assetHistoryJson.keySet()){
            input.put(key,assetHistoryJson.get(key));
        }

        boolean isOldAsset = false;
        APIRequest addReq = null;
        InputData data=null;

        EntityOperation operation = null;

        // FROM_SCAN marks the add or update as coming from a scan for the API layer.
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
        
        // Statuses other than SUCCESS and FAILED are neither logged nor thrown, and resId keeps
        // its earlier value.
        if(addReq.er.getFinalStatus() == MessageType.SUCCESS){
            logger.log(Level.INFO, "Api success for failure device add/update");
            
            // On success resId takes the id from the response, read under the entity's API name.
            // For an add this is the newly created asset.
            resId = responseObj.optJSONObject(apiURL).getLong("id");
            
            ScanDataAPIHandler.getInstance().updateLastScanHistory(resId,scanTokenId,false,disObj);
        }
        
        else if(addReq.er.getFinalStatus() == MessageType.FAILED){
            logger.log(Level.INFO, "Api failed for failure device add/update");
                
            List<EntityMessages> errMsgs = addReq.er.getMessages();
            // This assumes at least one entity message on failure; an empty list throws here. An
            // entity message with no messages ends in SDPAPIException(4004).
            EntityMessages entityMsg = errMsgs.get(0);
            List<Message> messages = entityMsg.getMessages();
            if(messages.size() > 0)
                    logger.log(Level.SEVERE,"Error message in API : "+entityMsg.getMessages().get(0).getMessageJSON());
            else throw new SDPAPIException(4004);

        }
        
        //fill resourceid in token table
        if(!isOldAsset){
            ScanDataAPIHandler.getInstance().fillResourceIdForScanTokens(scanTokenId, resId);
        }
        
        // Device type falls back from this discovery to the last discovery, and to windows when
        // both are unknown.
        Long deviceTypeId = (long)disObj.getDeviceTypeId();
        if (deviceTypeId == DiscoveryObject.unknown_device) {
            deviceTypeId = (long)disObj.getLastDiscoveryDeviceTypeId();
            if (deviceTypeId == DiscoveryObject.unknown_device) {
                deviceTypeId = (long)DiscoveryObject.windows_device;
            }
        }
        // The last discovery's domain and network are used only when both are null; if one is
        // given, the other stays as passed.
        if(domainId == null && networkId == null){
            domainId=disObj.getLastDiscoveryDomainId();
            networkId = disObj.getLastDiscoveryNetworkId();
        }
        // resId is null here only when an add did not return an id, and then no scan credential is
        // saved.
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
        logger.log(Level.INFO,"Rediscovery of Network Workstations called.");
        try{
        //Get all networks from DB for rediscovery
        Criteria c = new Criteria(Column.getColumn("DiscoveryConfiguration", "DISCOVERYSTATUS"), "DISCOVERED", 0, false);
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
            // Agent scan defaults to TRUE when the network has no DiscoveryConfiguration row.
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
            
            // The exception thrown for a range above 65025 addresses is caught below, so the
            // networks after it in this run are not rediscovered.
            if ( ips > MAX_VALUE ) {
				logger.log(Level.INFO,"Unable to process the rediscovery of network workstations because the IP range is either too large or invalid.");
				throw new IllegalArgumentException("IP range too large or invalid.");
			}
            
            //Get all the IP's
			String[] wss = new String[(int) ips];
			int idx = 0;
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
        logger.log(Level.INFO,"Rediscovery of workstations called.");
        String[] domains = null;
        try{
        //Get all domains from DB for rediscovery
            Criteria c = new Criteria(Column.getColumn("DomainInfo", "DISCOVERYSTATUS"), "DISCOVERED", 0, false);
            DataObject discoveredDomainsDO = DataAccessUtil.getInstance().get("DomainInfo", c);
            
            if(!discoveredDomainsDO.isEmpty() && discoveredDomainsDO.containsTable("DomainInfo")){
                Iterator domainItr = discoveredDomainsDO.get("DomainInfo","DOMAINNAME");
                int s = discoveredDomainsDO.size("DomainInfo");
                // The array is sized from the DomainInfo row count so that each name from the
                // iterator fills one slot.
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
            // A domain with no stored data is logged and skipped instead of ending the loop.
            if (dObject.isEmpty()) {
                String msg = "Domain : " + domainName + " - No Data available";
                logger.log(Level.INFO, msg);
                ServiceDeskUtil.getInstance().populateErrorLog("Inventory", msg, "-");
                continue;
            }         
            
            Long domainId = null;
            // Without a DomainInfo row, domainId stays null and the domain is still processed.
            if (dObject.containsTable("DomainInfo")) {
                domainId = (Long) dObject.getFirstRow("DomainInfo").get("DOMAINID");
                String discoveryStatus = (String) dObject.getFirstRow("DomainInfo").get("DISCOVERYSTATUS");
                // A null status counts as undiscovered, and the domain is skipped.
                if (discoveryStatus == null || discoveryStatus.equalsIgnoreCase("UNDISCOVERED")) {
                    String message = "Domain : " + domainName + " is yet be discovered.  Hence not discovering the domain during rediscovery.";
                    logger.log( Level.SEVERE, message);
                    ServiceDeskUtil.getInstance().populateErrorLog("Inventory", message, "-");
                    continue;
                }
            }
            
            //Prepare the list of workstations
            String[] wss = null;
            // A failure while listing one domain's computers skips only that domain.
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
    
}
