/*
 * Turns discovery scan data into asset data. constructDeltaHt walks a DELTASCAN XML document and
 * sorts its sections into caller-supplied hardware, software, hotfix and scan-metadata tables,
 * using the keys of xmlToEntity to decide which sections are collected. The other instance methods
 * build JSON for the v3 API: fetching one asset by id, filling an IP phone payload from a scanned
 * property table through the ciscoIpPhoneInfo and snmpNetworksInfo maps, and assembling an asset
 * history entry whose data source, trigger, status and status code come from lookup tables. Two
 * query helpers resolve an asset's entity API names, and one records a component-type mismatch at
 * most once per asset, component and scanned type.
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
import com.adventnet.servicedesk.asset.ComputerSystemInfo;
import com.adventnet.servicedesk.asset.OperatingSystemInfo;
import com.adventnet.servicedesk.asset.util.XMLUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.AssetOperationCodeDO;
import com.calvodex.sdpod.v3api.utils.AssetOperationDataSourceInfoDO;
import com.calvodex.sdpod.v3api.utils.AssetOperationMiddlewareDO;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The instance maps below are read but not filled by the methods here, so their contents decide
 * what constructDeltaHt and convertIpPhoneHashmaptoJson copy.
 */
public class ScanDataAPIHandler {

    private static final Logger LOGGER = Logger.getLogger(ScanDataAPIHandler.class.getName());

    private final HashMap<String,String> osInfo = new HashMap<>();
    /**
     * Keys are field names of the asset_sub_network_adapter entity; values, once lowercased, are
     * the keys probed in the scanned info table.
     */
    public final HashMap<String,String> snmpNetworksInfo = new HashMap<>();
    /**
     * Keys are scanned info-table keys and values are the asset entity field names they are
     * written to, the opposite direction to snmpNetworksInfo.
     */
    private final HashMap<String,String> ciscoIpPhoneInfo = new HashMap<>();

    /**
     * Only DELTASCAN sections whose element name is a key here are collected into the hardware,
     * software and hotfix tables; the values are not read in this class.
     */
    private final HashMap<String,String> xmlToEntity = new HashMap<>();
    
    /**
     * Translates trigger keys passed to getAssetHistoryJson into asset_operation_trigger names; a
     * trigger that is not a key here leaves the entry without operation_triggered_by.
     */
    public static final Map<String, String> OPERATION_TRIGGER_MAP = new HashMap<>();
    
    
    /**
     * Fills the four caller-owned tables in place and returns nothing. hardwareHt maps a section
     * name to a Hashtable keyed by item element name, whose values are a Properties for
     * single-record sections and a list for repeating ones. Failures are logged instead of thrown:
     * a bad section is skipped while the rest still parse, and a document with no DELTASCAN
     * element leaves every table as it was.
     */
    public void constructDeltaHt(Document doc, Hashtable hardwareHt, Hashtable softwareHt, Hashtable specialScanHt, Hashtable hotfixHtDel) throws Exception{
        
        // Sections whose items each hold a repeating list of records, parsed by the generic
        // getInfoList.
        HashSet normalList = new HashSet<>(Arrays.asList("LogicDrive","MemoryModule","HardDisk","PhysicalDrive","Printer","VideoCard","SerialPort","ParallelPort","USB","UsersAccount"));
        // Sections whose items each hold one record, read as a single Properties from the item's
        // first element child.
        HashSet normalProp = new HashSet<>(Arrays.asList("Mouse","KeyBoard","SoundCard","Computer","OperatingSystem"));
        try {
            // Only the first DELTASCAN element is read; if there is none, item(0) returns null and
            // the next call throws into the outer catch.
            NodeList nodeList = doc.getElementsByTagName("DELTASCAN");
            Node node = nodeList.item(0);
            NodeList childNodeList = node.getChildNodes();
            int childLength = childNodeList.getLength();
            
            for (int i = 0; i < childLength; i++) {
                Node childNode = childNodeList.item(i);
                // Text and comment nodes between elements are skipped here and at each deeper
                // level.
                if (childNode.getNodeType() == Node.ELEMENT_NODE) {
                    try {
                        String childNodeName = childNode.getNodeName();
                        LOGGER.log(Level.INFO,"Node: "+childNodeName);
                            if(xmlToEntity.containsKey(childNodeName)) {
                                // Collects one entry per item element of this section; it reaches
                                // hardwareHt only if something was added.
                                Hashtable parseEntity = new Hashtable();
                                NodeList gchildNodeList = childNode.getChildNodes();
                                int gchildLength = gchildNodeList.getLength();
                                for (int j = 0; j < gchildLength; j++) {
                                   // Both start fresh for each item, so an item with no element
                                   // child keeps an empty Properties and is not stored.
                                   ArrayList refList = new ArrayList();
                                   Properties refProp = new Properties();
                                   Node gchildNode = gchildNodeList.item(j);
                                   if (gchildNode.getNodeType() == Node.ELEMENT_NODE) {
                                       String gchildNodeName = gchildNode.getNodeName();                                       
                                            if (normalProp.contains(childNodeName)) {
                                                NodeList ggchildNodeList = gchildNode.getChildNodes();
                                                int ggcLen = ggchildNodeList.getLength();
                                                if (ggcLen > 0) {
                                                    int k =0;
                                                    Node ggchildNode = ggchildNodeList.item(k);
                                                    // skip to the first element child
                                                    while (ggchildNode != null && ggchildNode.getNodeType() != Node.ELEMENT_NODE) {
                                                        ggchildNode = ggchildNodeList.item(k++);
                                                    }
                                                    if (ggchildNode != null) {
                                                        refProp = XMLUtil.getInstance().getInfoProperty(ggchildNode);
                                                    }
                                                }
                                            if( refProp != null && refProp.size()>0 ) {
                                                parseEntity.put(gchildNodeName, refProp);
                                            }
                                            // The record just stored also feeds specialScanHt: its
                                            // operating system name becomes osName; with several
                                            // items, the last one with a name wins because put
                                            // replaces the earlier value.
                                            if ("OperatingSystem".equals(childNodeName)) {
                                                OperatingSystemInfo osInfo = XMLUtil.getInstance().getOperatingSystemInfo(refProp);
                                                if (osInfo != null && osInfo.getName() != null) {
                                                    specialScanHt.put("osName", osInfo.getName());
                                                }
                                            }
                                            // Likewise the computer record's name is published as
                                            // FQDN, overwriting any earlier item's value.
                                            if ("Computer".equals(childNodeName)) {
                                                ComputerSystemInfo csInfo = XMLUtil.getInstance().getComputerSystemInfo(refProp);
                                                if (csInfo != null && csInfo.getName() != null) {
                                                    specialScanHt.put("FQDN", csInfo.getName());
                                                }
                                            }
                                            
                                        } else if (normalList.contains(childNodeName)) {  
                                            // Every section in normalList shares the generic list
                                            // parser; CPU, MotherBoard, Network and Monitor below
                                            // need their own parsers.
                                            refList = XMLUtil.getInstance().getInfoList(gchildNode);
                                            if( refList != null && !refList.isEmpty() ) {
                                                parseEntity.put(gchildNodeName, refList);
                                            }

                                        } else if ("CPU".equals(childNodeName)) {
                                            refList = XMLUtil.getInstance().getCPUInfoList(gchildNode);
                                            if( refList != null && !refList.isEmpty() ){
                                                parseEntity.put(gchildNodeName,refList);
                                            }
                                        } else if ("MotherBoard".equals(childNodeName)) {
                                            refList = XMLUtil.getInstance().getMotherBoardInfoList(gchildNode);
                                            if (refList != null && !refList.isEmpty()) {
                                                parseEntity.put(gchildNodeName,refList);
                                            }
                                        } else if ("Network".equals(childNodeName)) {
                                            refList = XMLUtil.getInstance().getNetworkInfo(gchildNode);
                                            if (refList != null && !refList.isEmpty()) {
                                                parseEntity.put(gchildNodeName,refList);
                                            }
                                        } else if ("Monitor".equals(childNodeName)) {
                                            refList = XMLUtil.getInstance().getMonitorInfoList(gchildNode);
                                            if (refList != null && !refList.isEmpty()) {
                                                parseEntity.put(gchildNodeName ,refList);
                                            }
                                        } else if ("WindowsKey".equals(childNodeName)) {
                                            refList = XMLUtil.getInstance().getInfoList(gchildNode);
                                            if (refList != null && !refList.isEmpty()) {
                                                parseEntity.put(gchildNodeName,refList);
                                            }
                                        } else if ("InstalledProgramsList".equals(childNodeName)) {
                                            refList = XMLUtil.getInstance().getInfoList(gchildNode);
                                            // Installed programs and hotfixes do not go into
                                            // parseEntity; each list goes straight to its own
                                            // table keyed by item name, without the empty-list
                                            // check used for hardware sections.
                                            softwareHt.put(gchildNodeName, refList); //for software scan
                                        } else if ("HotFix".equals(childNodeName)) {
                                            refList = XMLUtil.getInstance().getInfoList(gchildNode);
                                            hotfixHtDel.put(gchildNodeName, refList);
                                        } else if ("VirtualMachine".equals(childNodeName)) {
                                            refList = XMLUtil.getInstance().getInfoList(gchildNode);
                                            if (refList != null && !refList.isEmpty()) {
                                                parseEntity.put(gchildNodeName ,refList);
                                            }
                                        }

                                       
                                    }
                                }
                                // A section whose items all parsed to nothing is left out of
                                // hardwareHt instead of being stored as an empty table.
                                if (parseEntity != null ) {
                                    if(!parseEntity.isEmpty()){
                                        hardwareHt.put(childNodeName, parseEntity);
                                    }
                                }
                        } else if ("ScanAgentInfo".equals(childNodeName)) {
                            // Scan agent properties are flattened straight into specialScanHt; a
                            // key set by an earlier section is overwritten by the later value.
                            Properties scanProp = XMLUtil.getInstance().getInfoProperty(childNode);
                            for (String key : scanProp.stringPropertyNames()) {
                                specialScanHt.put(key, scanProp.getProperty(key));
                            }
                        } else if ("Computer_Info".equals(childNodeName)) {
                            // Computer_Info contributes only its first element child's properties,
                            // merged into specialScanHt the same way as ScanAgentInfo.
                            NodeList comNodeList = childNode.getChildNodes();
                            int ggcLen = comNodeList.getLength();
                            if (ggcLen > 0) {
                                int k = 0;
                                Node ggchildNode = comNodeList.item(k);
                                while (ggchildNode.getNodeType() != Node.ELEMENT_NODE) {
                                    ggchildNode = comNodeList.item(k++);
                                }
                                Properties refProp = XMLUtil.getInstance().getInfoProperty(ggchildNode);
                                for (String key : refProp.stringPropertyNames()) {
                                    specialScanHt.put(key, refProp.getProperty(key));
                                }
                            }
                        }
                    
                    } catch (Exception e) {
                        // Per-section catch: the loop goes on with the next sibling, so one
                        // malformed section does not lose the others.
                        LOGGER.log(Level.SEVERE, "Exception while parsing a node: {0}", new Object[]{e});
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while parsing DELTA xml: {0}", new Object[]{e});
        }
    }
     
    /**
     * Fetches one asset by id through the v3 GET API for the entity named compType and returns the
     * object held under the compType key of the response. Any failure during the call is logged
     * inside and then surfaces as the single exception thrown at the end, because assetJson is
     * still the empty object it started as.
     */
    public JSONObject getAssetJson(Long wsId, String compType) throws Exception{
        JSONObject assetJson = new JSONObject();
        try{
            Entity assetEntity= Entity.getByName(compType);
            // The request path is the entity path plus the id, so a path P and id 42 request P/42.
            APIRequest apiRequest = SDPAPIUtil.invokeGetAPI(assetEntity.getName(), wsId, assetEntity.getPath() + "/" + wsId, null,true, true, false, null);
            JSONObject response = apiRequest.er.getResultJSON(EntityOperation.GET);
            // Both the status block and the payload under compType must be present before the
            // status itself is checked.
            if(response == null || response.isEmpty() || !response.has("response_status") || !response.has(compType)){
                LOGGER.log(Level.SEVERE, "Exception while asset json fetch");
                throw new Exception("Exception while asset json fetch");
            }
            JSONObject getStatus= response.optJSONObject("response_status");
            // Only an explicit status of success is accepted; any other value, or a missing one,
            // is a failure.
            if(getStatus == null || getStatus.isEmpty() || !getStatus.has("status") || !"success".equals(getStatus.optString("status"))){
                LOGGER.log(Level.SEVERE, "Exception while asset json fetch");
                throw new Exception("Exception while asset json fetch");
            }
            assetJson = response.optJSONObject(compType);
        }catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception while asset json: {0}", new Object[]{e});
        }
        // Reached both on success and after a caught failure; the empty initial object turns a
        // swallowed exception into this throw, so callers never receive an empty asset.
        if(assetJson == null || assetJson.isEmpty()){
            LOGGER.log(Level.SEVERE, "Exception while asset json fetch");
            throw new Exception("Exception while asset json fetch");
        }
        return assetJson;
    }
    
    	/**
    	 * Resolves the API plural name of the entity an asset resource belongs to by joining
    	 * Resources to EntityDefinition on ENTITY_ID and filtering on RESOURCEID. Returns null for
    	 * a null id or when no EntityDefinition row comes back; database errors are rethrown
    	 * unchecked.
    	 */
    	public String getAssetModuleApiPluralName(Long wsId) {
		String modName = null;
		if(wsId != null) {
			try {
				SelectQuery sql = new SelectQueryImpl(Table.getTable("Resources"));
				Join entityDefn = new Join("Resources", "EntityDefinition", new String[]{"ENTITY_ID"},new String[]{"ENTITY_ID"}, 2);
				sql.addJoin(entityDefn);
				sql.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
				sql.addSelectColumn(Column.getColumn("Resources", "ENTITY_ID"));
				sql.addSelectColumn(Column.getColumn("EntityDefinition", "ENTITY_ID"));
				sql.addSelectColumn(Column.getColumn("EntityDefinition", "API_PLURAL_NAME"));
				Criteria typeC = new Criteria(Column.getColumn("Resources", "RESOURCEID"), wsId, 0);
				sql.setCriteria(typeC);
				DataObject dob = DataAccessUtil.getInstance().get(sql);
				if (dob != null && dob.containsTable("EntityDefinition")) {
					Row ent = dob.getFirstRow("EntityDefinition");
					modName = ent.getString("API_PLURAL_NAME");
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return modName;
	}
	
	/**
	 * Same query as getAssetModuleApiPluralName but returns API_NAME, with the same null and
	 * exception behaviour.
	 */
	public String getAssetModuleApiName(Long wsId) {
		String modName = null;
		if(wsId != null) {
			try {
				SelectQuery sql = new SelectQueryImpl(Table.getTable("Resources"));
				Join entityDefn = new Join("Resources", "EntityDefinition", new String[]{"ENTITY_ID"},new String[]{"ENTITY_ID"}, 2);
				sql.addJoin(entityDefn);
				sql.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
				sql.addSelectColumn(Column.getColumn("Resources", "ENTITY_ID"));
				sql.addSelectColumn(Column.getColumn("EntityDefinition", "ENTITY_ID"));
				sql.addSelectColumn(Column.getColumn("EntityDefinition", "API_NAME"));
				Criteria typeC = new Criteria(Column.getColumn("Resources", "RESOURCEID"), wsId, 0);
				sql.setCriteria(typeC);
				DataObject dob = DataAccessUtil.getInstance().get(sql);
				if (dob != null && dob.containsTable("EntityDefinition")) {
					Row ent = dob.getFirstRow("EntityDefinition");
					modName = ent.getString("API_NAME");
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return modName;
	}
    
    /**
     * Fills inputData in place for an IP phone asset from the scanned infoTable: direct asset
     * fields through ciscoIpPhoneInfo, one network adapter through snmpNetworksInfo, then either
     * the existing id or an initial In Store state, and last the product reference.
     */
    public void convertIpPhoneHashmaptoJson(JSONObject inputData, Hashtable infoTable, Entity assetEntity, Long finalPT, Long product,Long existingWSID) throws Exception{
        // A field that fails to set is logged and skipped, so the remaining fields still go in.
        for (Map.Entry<String, String> entry : ciscoIpPhoneInfo.entrySet()) {
            if(infoTable.containsKey(entry.getKey())){
                try{
                    setValueForField(assetEntity, assetEntity.getFieldByName(entry.getValue()), infoTable.get(entry.getKey()),inputData);
                }catch(Exception e){
                    LOGGER.log(Level.SEVERE, "Exception while setting the field: " + entry.getValue());
                }
            }
        }
        JSONObject outJson = new JSONObject();
        Entity networkParentEntity= Entity.getByName("asset_sub_network_adapter");
        // Adapter lookups lowercase the map value before probing infoTable, so only lowercase keys
        // match; a value of IPAddress looks for ipaddress. Unlike the asset fields above, a
        // failure here is not caught and ends the method.
        for (Map.Entry<String, String> entry : snmpNetworksInfo.entrySet()) {
            if(infoTable.containsKey(entry.getValue().toLowerCase())){
                setValueForField(networkParentEntity, networkParentEntity.getFieldByName(entry.getKey()), infoTable.get(entry.getValue().toLowerCase()),outJson);
            }
        }
        // The adapter is attached only when it carries an IP or MAC address, as a one-element
        // network_adapters array; an adapter with only other fields is dropped.
        if(outJson != null && !outJson.isEmpty() && (outJson.has("ip_address") || outJson.has("mac_address"))){
            JSONArray finalOut = new JSONArray().put(outJson);
            inputData.put("network_adapters", finalOut);
        }
        // An existing asset id makes the payload target that record; only a new asset is given the
        // In Store state.
        if(existingWSID != null){
           inputData.put("id",existingWSID);
        }else{            
            setValueForField(assetEntity, assetEntity.getFieldByName("state"), CommonAssetUtil.getInstance().getAssetStateId("In Store"),inputData);
        }
        JSONObject productJson = new JSONObject();
        productJson.put("id", product);
        // accumulate instead of put: if inputData already holds a product value, org.json turns it
        // into an array holding both instead of replacing it.
        inputData.accumulate("product", productJson);
    }
    
    /**
     * Returns the MIDDLEWARE_ID whose DISPLAY_NAME equals typeName, searched in the data object
     * holding all Middleware records; a null or empty name gives null without a lookup, and lookup
     * errors are rethrown unchecked.
     */
    public static Long getMiddlewareConstant(String typeName){
        Long typeId = null;
        try{
            if(typeName != null && !"".equals(typeName)){
            DataObject dob = AssetOperationMiddlewareDO.getInstance().getDataObjectWithAllRecords();
            typeId = (Long) dob.getValue("Middleware", "MIDDLEWARE_ID", new Criteria(Column.getColumn("Middleware", "DISPLAY_NAME"), typeName, 0));
            }
        }catch(Exception e){
            throw new RuntimeException(e);
        }
        return typeId;
    }

    /**
     * Matches on both the middleware id for the given display name and the delta flag, so one
     * middleware name can map to separate records for delta and non-delta scans. Null or empty
     * input gives null; errors are rethrown unchecked.
     */
    private Long getDataSourceInfoId(String middlewareString, Boolean isDelta) {
        Long dataSourceInfoId = null;
        try {
        if (middlewareString != null && !"".equals(middlewareString) && isDelta != null) {
            DataObject dtDO = AssetOperationDataSourceInfoDO.getInstance().getDataObjectWithAllRecords();
            dataSourceInfoId = (Long) dtDO.getValue("DataSourceInfo", "INFO_ID", new Criteria(Column.getColumn("DataSourceInfo", "MIDDLEWARE_ID"), getMiddlewareConstant(middlewareString), 0).and(new Criteria(Column.getColumn("DataSourceInfo", "IS_DELTA"), isDelta, 0)));          
            
        }
        }catch(Exception e){
            throw new RuntimeException(e);
        }
        return dataSourceInfoId;
    }
    
    
    /**
     * Builds the history entry for one asset operation, adding each part only when its input is
     * given: data source info needs middleware, isDelta and a matching record; the trigger must be
     * a key of OPERATION_TRIGGER_MAP; status must be non-empty. For code, -1 omits the status
     * code, 0 substitutes the discovery-failure code, and any other value is looked up as an
     * OperationCode.
     */
    public JSONObject getAssetHistoryJson(String trigger, String middleware, Boolean isDelta, String status, String comment, int code, Long operationIdentifier) throws Exception{
        JSONObject assetHistory = new JSONObject();
        if(middleware != null && isDelta != null){
            Long dataSourceInfoId = getDataSourceInfoId(middleware,isDelta);
            if(dataSourceInfoId != null){
                // References the existing data source record by the id found above.
                EntityBeanObject datasourceEbo = EntityBeanUtil.getTempObject("asset_operation_data_source_info", dataSourceInfoId);
                assetHistory.put("operation_data_source_info", datasourceEbo);
            }
        }
      
        if (trigger != null && OPERATION_TRIGGER_MAP.containsKey(trigger)) {
		// Trigger and status are sent as new beans carrying only a name.
		EntityBeanObject triggerEbo = EntityBeanObject.getNewBeanObject(Entity.getByName("asset_operation_trigger"));
                triggerEbo.put("name", OPERATION_TRIGGER_MAP.get(trigger));
		assetHistory.put("operation_triggered_by", triggerEbo);
	}  
        if(status != null && !status.isEmpty()){
            EntityBeanObject triggerEbo = EntityBeanObject.getNewBeanObject(Entity.getByName("asset_operation_status"));
		triggerEbo.put("name", status);
		assetHistory.put("operation_status", triggerEbo);     
        }
        
        if(operationIdentifier != null){
                // The identifier is sent as a string, not a number.
                assetHistory.put("operation_identifier", operationIdentifier.toString());
        }
        
        if (comment != null) {
		assetHistory.put("history_description", comment);
	}
       
        // -1 means no status code; 0 falls back to the generic discovery failure code
        if(code != -1){
            if(code == 0){
                try{
                    code = ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_DISCOVERY_FAILURE");
                }catch(Exception e){
                    throw new RuntimeException(e);
                }
            }
            // Rechecked because the error-code lookup may itself return 0; code 0 whose
            // replacement is also 0 adds no status code, while code 5 is looked up directly.
            if(code != 0){
                // The numeric code is mapped to its OperationCode row id, which is what the
                // history entry references.
                long operationCodeId = AssetOperationCodeDO.getInstance().getDataObject(Long.valueOf(code)).getFirstRow("OperationCode").getLong("OPERATION_CODE_ID");
                 assetHistory.put("operation_status_code", new JSONObject().put("id",operationCodeId));   
            }
        }

        return assetHistory;
    }
    
    /**
     * Records that a component was scanned with a type different from its old one, at most once
     * per component name, scanned type and asset name. Exceptions are logged and swallowed, so a
     * failed insert does not reach the caller.
     */
    public void addMismatchComponentTypeRow(String assetName, String compName, String scannedCompType, String oldCompType, Boolean hide, String comments){
        try {
		Boolean isHide = false;

		Criteria conditionCheck = new Criteria(Column.getColumn("MismatchedComponentTypeHistory", "COMPONENTNAME"), compName, 0);
		conditionCheck = conditionCheck.and(new Criteria(Column.getColumn("MismatchedComponentTypeHistory", "SCANNEDCOMPONENTTYPENAME"), scannedCompType, 0));
		conditionCheck = conditionCheck.and(new Criteria(Column.getColumn("MismatchedComponentTypeHistory", "RESOURCENAME"), assetName, 0));
		DataObject entDob = DataAccessUtil.getInstance().get("MismatchedComponentTypeHistory", conditionCheck);
		
		// An existing row, hidden or not, blocks a new insert; isHide can only become true when
		// such a row exists, so the check below comes down to whether a match was found.
		if(entDob.containsTable("MismatchedComponentTypeHistory")){
			Row row = entDob.getFirstRow("MismatchedComponentTypeHistory");
			isHide = row.getBoolean("ISHIDDEN");
		}
		
		if (!entDob.containsTable("MismatchedComponentTypeHistory")&&!isHide) {
			DataObject credDO = ResourcesUtil.getInstance().constructDataObject();
			Row ddR = new Row("MismatchedComponentTypeHistory");
			ddR.set("COMPONENTNAME", compName);
			ddR.set("SCANNEDCOMPONENTTYPENAME", scannedCompType);
                        ddR.set("OLDCOMPONENTTYPENAME", oldCompType);
			// Resource name and comments are set only when given; ISHIDDEN defaults to false when
			// hide is null.
			if (assetName != null) {
                                ddR.set("RESOURCENAME", assetName);
                        }
                        if (comments != null) {
                                ddR.set("COMMENTS", comments);
                        }
			if (hide != null) {
                                ddR.set("ISHIDDEN", hide);
                        } else {
				ddR.set("ISHIDDEN", false);
			}
			credDO.addRow(ddR);
			// The single-row data object is persisted here; nothing is written when a matching row
			// already exists.
			ResourcesUtil.getInstance().add(credDO);
		}
		
		} catch (Exception e) {
			LOGGER.severe("Exception in addMismatchComponentTypeRow: "+e.getMessage());
		}
    }
	
 
}
