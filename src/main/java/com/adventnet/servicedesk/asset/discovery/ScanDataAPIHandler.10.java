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
import com.adventnet.servicedesk.asset.util.DiscoveryUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.asset.util.ScanDataAPIUtil;
import com.calvodex.servicedesk.asset.util.ScanUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ScanDataAPIHandler {
    
    private static final Logger LOGGER = Logger.getLogger(ScanDataAPIHandler.class.getName());
    
   
    //Bulk software add
    private List<EntityEvent> bulkSoftwareAdd( JSONArray soft_input_data, String reqConstant, NavigationInfo navInfo) throws Exception{
            int perHit = 100;
            int start = 0;
            int rem = soft_input_data.length();
            List<EntityEvent> entityEvents = new ArrayList<>();
            HashMap<String,Boolean> transientMap = new HashMap<>();
            // These transient flags are passed with every batch call in this method.
            transientMap.put("SKIP_SYNC_RULE_EXECUTION", Boolean.TRUE);
            transientMap.put("FROM_SCAN", Boolean.TRUE);
            transientMap.put("SKIP_GET",true);
            LOGGER.log(Level.INFO, "software add api call operation: ");
            // Input is sent in batches of at most perHit items. For example, 250 items go out as
            // 100, 100 and 50, with start advancing 0, 100, 200. Empty input sends nothing and
            // returns an empty list.
            while (rem > 0) {
                JSONArray softwares = new JSONArray();
                int hit = 0;
                if (rem < perHit) {
                    hit = rem;
                    rem = 0;
                } else {
                    hit = perHit;
                    rem = rem - perHit;
                }
                for (int j = start; j < (start + hit); j++) {
                    softwares.put(soft_input_data.getJSONObject(j));
                }
                start = start + hit;
                APIRequest apiRequest = SDPAPIUtil.invokeBulkOperation("software_installation", null, EntityOperation.ADD, softwares, navInfo, 
                                        reqConstant, null, true, true, null, null,null,true, false, transientMap, false, false);
                // A status other than SUCCESS or FAILED adds no events and does not stop the loop.
                // On FAILED, batches sent earlier are not undone here, and their collected events
                // are lost because the exception propagates.
                if (apiRequest.er.getFinalStatus() == MessageType.SUCCESS) {
                    LOGGER.log(Level.INFO, "Operation : Software installation in progress - success");
                    entityEvents.addAll(ScanDataAPIUtil.getInstance().createEntityEventsFromQEvents(apiRequest));
                }
                else if(apiRequest.er.getFinalStatus() == MessageType.FAILED){
                    LOGGER.log(Level.INFO, "Operation : Software installation in progress - failed");
                    // The failing batch is printed before throwing so the exact rejected input can
                    // be traced.
                    ScanUtil.getInstance().printScannedInputData(softwares);
                    List<EntityMessages> errMsgs = apiRequest.er.getMessages();
                    // Only the first entity's first message is reported. When that entity carries
                    // no messages, a fixed error code is thrown instead.
                    EntityMessages entityMsg = errMsgs.get(0);
                    List<Message> messages = entityMsg.getMessages();
                    if (messages.size() > 0) {
                        LOGGER.log(Level.SEVERE, "Error message in API : " + String.valueOf(entityMsg.getMessages().get(0).getMessageJSON()));
                        int errorCode = entityMsg.getMessages().get(0).getErrorCode();
                        throw new SDPAPIException(errorCode, entityMsg.getMessages().get(0).getMessageJSON());
                    }
                    throw new SDPAPIException(4004);
                }
            }
        return entityEvents;
    }
    
    //Bulk software update
    private List<EntityEvent> bulkSoftwareUpdate(JSONArray soft_input_data, String reqConstant, NavigationInfo navInfo) throws Exception {
            int perHit=100;
            int start=0;
            int rem=soft_input_data.length();
            List<EntityEvent> entityEvents = new ArrayList<>();
            HashMap<String,Boolean> transientMap = new HashMap<>();
            transientMap.put("SKIP_SYNC_RULE_EXECUTION", Boolean.TRUE);
            transientMap.put("FROM_SCAN", Boolean.TRUE);
            transientMap.put("SKIP_GET",true);

            LOGGER.log(Level.INFO, "Starting software update API call operation");

            while(rem>0){

                JSONArray softwares = new JSONArray();
                int hit=0;
                if(rem<perHit){
                    hit=rem;
                    rem=0;
                }
                else{
                    hit=perHit;
                    rem=rem-perHit;
                }
                for(int j=start;j<(start+hit);j++){
                    JSONObject softwareData = soft_input_data.getJSONObject(j);
                    softwares.put(softwareData);
                }
                start=start+hit;
              APIRequest apiRequest = SDPAPIUtil.invokeBulkOperation("software_installation",null,EntityOperation.UPDATE,softwares,navInfo, 
                                        reqConstant,null,true,true, null, null,null,true, false, transientMap, false, false);
              if(apiRequest.er.getFinalStatus() == MessageType.SUCCESS){
                        LOGGER.log(Level.INFO, "Operation : Software installation in progress - success");
                        entityEvents.addAll(ScanDataAPIUtil.getInstance().createEntityEventsFromQEvents(apiRequest));
                    }
                    else if(apiRequest.er.getFinalStatus() == MessageType.FAILED){
                        LOGGER.log(Level.INFO, "Operation : Software installation in progress - failed");
                        ScanUtil.getInstance().printScannedInputData(softwares);
                        List<EntityMessages> errMsgs = apiRequest.er.getMessages();
                        EntityMessages entityMsg = errMsgs.get(0);
                    List<Message> messages = entityMsg.getMessages();
                    if (messages.size() > 0) {
                        LOGGER.log(Level.SEVERE, "Error message in API : " + String.valueOf(entityMsg.getMessages().get(0).getMessageJSON()));
                        int errorCode = entityMsg.getMessages().get(0).getErrorCode();
                        throw new SDPAPIException(errorCode, entityMsg.getMessages().get(0).getMessageJSON());
                    }
                    throw new SDPAPIException(4004);
                    }
            }
        return entityEvents;
    }
    
    //Bulk software delete
    private List<EntityEvent> bulkSoftwareDelete(Long[] uninstalledList, String reqConstant, NavigationInfo navInfo) throws Exception {
		List<EntityEvent> entityEvents = new ArrayList<>();
		// An empty array skips the API entirely and returns an empty event list.
		if (uninstalledList.length != 0) {
			int perHit = 100;
			int start = 0;
			int rem = uninstalledList.length;
			HashMap<String,Boolean> transientMap = new HashMap<>();
			transientMap.put("SKIP_SYNC_RULE_EXECUTION", Boolean.TRUE);
			transientMap.put("FROM_SCAN", Boolean.TRUE);
			LOGGER.log(Level.INFO, "software delete api call operation: ");
			while (rem > 0) {
				int hit = 0;
				if (rem < perHit) {
					hit = rem;
					rem = 0;
				} else {
					hit = perHit;
					rem = rem - perHit;
				}
				int ite = 0;
				// Each batch is copied into an array sized exactly to the batch, because the API
				// takes the IDs as an array rather than as a range of the input.
				Long[] softwares = new Long[hit];
				for (int j = start; j < (start + hit); j++) {
					softwares[ite] = uninstalledList[j];
					ite += 1;

				}
				start = start + hit;
				APIRequest apiRequest = SDPAPIUtil.invokeBulkOperation("software_installation", softwares,
						EntityOperation.DELETE, null, navInfo, reqConstant, null, true, true, null, null, null,true, false, transientMap, false, false);
				if (apiRequest.er.getFinalStatus() == MessageType.SUCCESS) {
					LOGGER.log(Level.INFO, "Operation : Software installation in progress - success");
                    entityEvents.addAll(ScanDataAPIUtil.getInstance().createEntityEventsFromQEvents(apiRequest));
				} else if (apiRequest.er.getFinalStatus() == MessageType.FAILED) {
					LOGGER.log(Level.INFO, "Operation : Software installation in progress - failed");
					List<EntityMessages> errMsgs = apiRequest.er.getMessages();
					EntityMessages entityMsg = errMsgs.get(0);
                                List<Message> messages = entityMsg.getMessages();
                                if (messages.size() > 0) {
                                    LOGGER.log(Level.SEVERE, "Error message in API : {0}", entityMsg.getMessages().get(0).getMessageJSON());
                                    int errorCode = entityMsg.getMessages().get(0).getErrorCode();
                                    throw new SDPAPIException(errorCode, entityMsg.getMessages().get(0).getMessageJSON());
                                }
                                throw new SDPAPIException(4004);
				}
			}

		}
		return entityEvents;
    }
        
    
    
    private Long getScanToken(Long wsId,Long auditTokenId) throws Exception {
        Long scanTokenId = null;
        Criteria getC = new Criteria(Column.getColumn("ScanToken", "RESOURCEID"), wsId, 0);
        getC = getC.and(new Criteria(Column.getColumn("ScanToken", "AUDITTOKENID"), auditTokenId, 0));
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ScanToken"));
        selectQuery.addSelectColumn(Column.getColumn("ScanToken", "SCANTOKENID"));
        selectQuery.setCriteria(getC);
        DataObject dob = DataAccessUtil.getInstance().get(selectQuery);
        // Returns null when no token exists for this workstation and audit token pair. If several
        // rows match, the first row is used.
        if (dob != null && dob.containsTable("ScanToken")) {
            Row r = dob.getFirstRow("ScanToken");
            if (r != null) {
                scanTokenId = (Long) r.getLong("SCANTOKENID");
            }
        }
        return scanTokenId;
    }
    
    private Long addScanToken(Long wsId,Long auditTokenId) throws Exception {
        DataObject auditDO = ResourcesUtil.getInstance().constructDataObject();
        Row scanHistoryRow = new Row("ScanToken");
        scanHistoryRow.set("RESOURCEID", wsId);
        scanHistoryRow.set("AUDITTOKENID", auditTokenId);
        auditDO.addRow(scanHistoryRow);
        // SCANTOKENID is read back from the row object, so generated values must be filled in
        // before the update and the return.
        DataAccessUtil.getInstance().fillGeneratedValues(auditDO);
        DataAccessUtil.getInstance().update(auditDO);
        return (Long) scanHistoryRow.getLong("SCANTOKENID");
    }
    
    /**
     * A scan token is reused for the same workstation and audit token pair, so repeated calls for
     * one scan do not create duplicate rows.
     */
    private Long getOrAddScanToken(Long wsId,Long auditTokenId) throws Exception {
        Long getScanTokenId = getScanToken(wsId, auditTokenId);
        if (getScanTokenId != null) {
            return getScanTokenId;
        } else {
            return addScanToken(wsId, auditTokenId);
        }
    }
    
    public Long getOrGenerateToken(Long wsId,String auditToken, String scanType) throws Exception{
        Long auditTokenId = null;
        if (auditToken == null) {//scan token not received
            // A missing audit token gets a fresh name such as "<scanType>_12_<millis>" for
            // workstation 12, using the current time in milliseconds. It is registered as a new
            // audit token, so every such call starts a separate scan.
            auditToken = scanType + "_" + wsId + "_" + System.currentTimeMillis();//will generate new scan token for scan every time
            auditTokenId = DiscoveryUtil.getInstance().registerAuditToken(auditToken, 
                    NodeDiscovery.getInstance().getDiscoveryTypeConstant(scanType), "Scan initiated for workstation");
            
        } else {
            // A supplied audit token is only looked up, never registered.
            auditTokenId = DiscoveryUtil.getInstance().getAuditTokenId(auditToken);
        }
       return getOrAddScanToken(wsId, auditTokenId);
    }
    
    public void updateLastScanHistory(Long wsId,Long scanTokenId,Boolean status,DiscoveryObject disObj) throws Exception{
        Long auditId = null;
        SelectQuery selQuery = new SelectQueryImpl(Table.getTable("AssetHistory"));
        selQuery.addJoin(new Join("AssetHistory", "AssetHistoryGroup", new String[]{"GROUP_ID"}, new String[]{"HISTORYID"}, 2));
        selQuery.addSelectColumn(Column.getColumn("AssetHistory", "HISTORYID"));
        Criteria c1 = new Criteria(Column.getColumn("AssetHistory", "RESOURCEID"), wsId, 0);
        c1 = c1.and(new Criteria(Column.getColumn("AssetHistoryGroup", "OPERATION_IDENTIFIER"), scanTokenId, 0));
        selQuery.setCriteria(c1);
        DataObject dObj = DataAccessUtil.getInstance().get(selQuery);
        if (dObj != null && dObj.containsTable("AssetHistory")) {
            // When several history rows match this scan token, the last row returned is taken as
            // the audit of record.
            Row r = dObj.getLastRow("AssetHistory");
            if (r != null) {
                auditId = (Long) r.getLong("HISTORYID");
            }
        }
        // Without a matching history row, LastAuditInfo is left unchanged and disObj gets no audit
        // ID.
        if (auditId != null) {
            Criteria lastAuditCri = new Criteria(Column.getColumn("LastAuditInfo", "WORKSTATIONID"), wsId, 0);
            DataObject auditDO = DataAccessUtil.getInstance().get("LastAuditInfo", lastAuditCri);
            if (auditDO != null && auditDO.containsTable("LastAuditInfo")) {
                Row lastAuditInfoRow = auditDO.getFirstRow("LastAuditInfo");
                lastAuditInfoRow.set("LAST_AUDITID", auditId);
                // LAST_AUDITID always moves to this audit, while LAST_SUCCESS_AUDITID moves only
                // on a successful scan. A failed scan therefore keeps the previous success
                // pointer.
                if (status) {
                    lastAuditInfoRow.set("LAST_SUCCESS_AUDITID", auditId);
                }
                auditDO.updateRow(lastAuditInfoRow);
            } else {
                Row lastAuditInfoRow = new Row("LastAuditInfo");
                lastAuditInfoRow.set("WORKSTATIONID", wsId);
                lastAuditInfoRow.set("LAST_AUDITID", auditId);
                if (status) {
                    lastAuditInfoRow.set("LAST_SUCCESS_AUDITID", auditId);
                }
                auditDO.addRow(lastAuditInfoRow);
            }
            DataAccessUtil.getInstance().update(auditDO);
            if(disObj != null){
                disObj.setAuditId(auditId);
            }
        }
    }
    
    public Long discoverProductType(Properties discoveryProp, ComputerSystemInfo csi, OperatingSystemInfo osi) throws Exception {
        Long discoveredPT = null;
        Long disCompId = null;
        Long disFormId = null;
        DataObject disRuleDo = DiscoveryUtil.getInstance().getDiscoveryRuleDO();
        Iterator disRules = disRuleDo.getRows("DiscoveryRule");
        // Rules are tried in the order the data object returns them, and the first matching
        // formula decides the product type. The result is null when no rule matches.
        while (disRules.hasNext()) {
            Row disRuleRow = (Row) disRules.next();
            disCompId = (Long) disRuleRow.get("COMPONENTTYPEID");
            disFormId = (Long) disRuleRow.get("DISCOVERYFORMULAID");
            if (processDiscoveryFormula(discoveryProp, disFormId, csi, osi)) {
                discoveredPT = disCompId;
                break;
            }
        }
        return discoveredPT;
    }

    public boolean processDiscoveryFormula(Properties discoveryProp, Long disFormulaId, ComputerSystemInfo csi, OperatingSystemInfo osi) throws Exception {
        if (disFormulaId != null) {
            DataObject disFormDo = DiscoveryUtil.getInstance().getDiscoveryFormulaDO();
            Row disFormRow = disFormDo.getRow("DiscoveryFormula", new Criteria(Column.getColumn("DiscoveryFormula", "DISCOVERYFORMULAID"), disFormulaId, 0));
            Long disCriId1 = (Long) disFormRow.get("DISCOVERYCRITERIAID1");
            Long disCriId2 = (Long) disFormRow.get("DISCOVERYCRITERIAID2");
            Long disFormulaId2 = (Long) disFormRow.get("DISCOVERYFORMULAID2");
            String disOperator = (String) disFormRow.get("OPERATOR");
            // With no operator, only the first criterion is evaluated; the second criterion and
            // the nested formula are ignored.
            if (disOperator == null) {
                return processDiscoveryCriteria(discoveryProp, disCriId1, csi, osi);
            } else if (disOperator != null) {
                // OR short-circuits on the first criterion. Otherwise the second criterion is used
                // if set, else the nested formula. If neither is set, control falls through to the
                // final false.
                if ("OR".equalsIgnoreCase(disOperator)) {
                    if (processDiscoveryCriteria(discoveryProp, disCriId1, csi, osi)) {
                        return true;
                    } else if (disCriId2 != null) {
                        return processDiscoveryCriteria(discoveryProp, disCriId2, csi, osi);
                    } else if (disFormulaId2 != null) {
                        return processDiscoveryFormula(discoveryProp, disFormulaId2, csi, osi);
                    }
                } else if ("AND".equalsIgnoreCase(disOperator)) {
                    // AND returns false as soon as the first criterion fails. With a passing first
                    // criterion and no second operand set, control falls through to the final
                    // false.
                    if (!processDiscoveryCriteria(discoveryProp, disCriId1, csi, osi)) {
                        return false;
                    } else if (disCriId2 != null) {
                        return processDiscoveryCriteria(discoveryProp, disCriId2, csi, osi);
                    } else if (disFormulaId2 != null) {
                        return processDiscoveryFormula(discoveryProp, disFormulaId2, csi, osi);
                    }
                } else if ("NOT".equalsIgnoreCase(disOperator)) {
                    // NOT ignores the first criterion entirely and negates only the second
                    // operand, with the second criterion taking precedence over the nested
                    // formula.
                    if (disCriId2 != null) {
                        return !(processDiscoveryCriteria(discoveryProp, disCriId2, csi, osi));
                    } else if (disFormulaId2 != null) {
                        return !(processDiscoveryFormula(discoveryProp, disFormulaId2, csi, osi));
                    }
                }
            }
        }
        return false;
    }
    
    public boolean processDiscoveryCriteria(Properties discoveryProp, Long disCriId,   ComputerSystemInfo csi, OperatingSystemInfo osi) throws Exception {
        if (disCriId != null) {
            DataObject disCriDo = DiscoveryUtil.getInstance().getDiscoveryCriteriaDO();
            Row disFormRow = disCriDo.getRow("DiscoveryCriteria", new Criteria(Column.getColumn("DiscoveryCriteria", "DISCOVERYCRITERIAID"), disCriId, 0));
            String propRule = (String) disFormRow.get("PROPERTYRULE");
            String propValue = (String) disFormRow.get("PROPERTYVALUE");
            String propForm = (String) disFormRow.get("PROPERTYFORM");
            String propName = (String) disFormRow.get("PROPERTYNAME");
            String propertyValue = null;
            // Without a form, the value comes from the discovery properties by name. For the two
            // info forms, only CHASSISTYPEID and OSNAME are read. Any other name, or a null info
            // object, leaves the value null.
            if (propForm == null) {
                propertyValue = (String) discoveryProp.get(propName);
            } else if (propForm.equals("ComputerSystemInfo") && csi != null) {
                if ("CHASSISTYPEID".equals(propName)) {
                    propertyValue = csi.getChassisType();
                }
            } else if (propForm.equals("OperatingSystemInfo") && osi != null) {
                if ("OSNAME".equals(propName)) {
                    propertyValue = osi.getName();
                }
            }
            if ("EQUALS".equalsIgnoreCase(propRule)) {
                if (propValue.equalsIgnoreCase(propertyValue)) {
                    return true;
                }
            } else if ("NOTEQUALS".equalsIgnoreCase(propRule)) {
                // A missing property value makes equalsIgnoreCase(null) false, so NOTEQUALS
                // matches when the property is absent.
                if (!(propValue.equalsIgnoreCase(propertyValue))) {
                    return true;
                }
            } else if ("CONTAINS".equalsIgnoreCase(propRule)) {
                // CONTAINS, NOTCONTAINS, STARTSWITH and ENDSWITH never match when the property
                // value is null. An unrecognised rule also yields false.
                if ((propertyValue != null) && (propertyValue.toLowerCase().contains(propValue.toLowerCase()))) {
                    return true;
                }
            } else if ("NOTCONTAINS".equalsIgnoreCase(propRule)) {
                if ((propertyValue != null) && !(propertyValue.toLowerCase().contains(propValue.toLowerCase()))) {
                    return true;
                }
            } else if ("STARTSWITH".equalsIgnoreCase(propRule)) {
                if ((propertyValue != null) && (propertyValue.toLowerCase().startsWith(propValue.toLowerCase()))) {
                    return true;
                }
            } else if ("ENDSWITH".equalsIgnoreCase(propRule)) {
                // ENDSWITH compares case-sensitively, while EQUALS, CONTAINS and STARTSWITH ignore
                // case.
                if ((propertyValue != null) && propertyValue.endsWith(propValue)) {
                    return true;
                }
            }
        }
        return false;
    }

    private ArrayList<String> getSwNameArray(Node meterSoftwareNode) {
        NodeList nodeList = meterSoftwareNode.getChildNodes();
        ArrayList<String> swList = new ArrayList<>();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node currNode = nodeList.item(i);
            // Only children whose node name contains "MeterSoftware" and that carry attributes
            // contribute. Names are deduplicated and keep first-seen order.
            if (currNode.getNodeName().contains("MeterSoftware") && currNode.hasAttributes()) {
                NamedNodeMap attributes = currNode.getAttributes();
                String swName = attributes.getNamedItem("Name").getNodeValue();
                if (!swList.contains(swName)) {
                    swList.add(swName);
                }
            }
        }
        return swList;
    }

}
