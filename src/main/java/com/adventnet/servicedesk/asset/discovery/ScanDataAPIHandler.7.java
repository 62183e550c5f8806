/*
 * Turns scanned inventory records into JSON arrays for API entities such as hard disks, drives,
 * video cards, ports, USB controllers, user accounts, virtual machines, hotfixes and software,
 * with each record read as a Properties object from a list. Each converter walks its field map,
 * reads the scanned property for each entry, adjusts a few fields, and hands the value to
 * setValueForField along with the entity looked up by name. Every private converter catches any
 * exception, logs it and returns the array built so far. getProcessedHotfix builds the input that
 * addHotFixData sends in bulk-add batches of 100, and generateSoftwareInputJson lets its
 * exceptions propagate while it queries UsersAccountInfo for metering users.
 */
package com.adventnet.servicedesk.asset.discovery;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.DiscoveryUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.asset.util.ScanDataAPIUtil;
import com.calvodex.servicedesk.asset.util.ScanUtil;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScanDataAPIHandler
{
    private static final Logger LOGGER = Logger.getLogger(ScanDataAPIHandler.class.getName());
    
// Sub Resources: API field name -> scan property name
    private final HashMap<String, String> harddiskInfo = new HashMap<>();
    /**
     * The converters iterate these maps in HashMap order, so the order in which fields are written
     * to a record's JSON is not fixed.
     */
    private final HashMap<String, String> physicalDriveInfo = new HashMap<>();
    private final HashMap<String, String> videocardInfo = new HashMap<>();
    /**
     * The entry keyed instance_uuid is filled by getVMInfo from VMElementId or instanceUuid, not
     * from its mapped property.
     */
    private final HashMap<String, String> vmInfo = new HashMap<>();
    private final HashMap<String, String> portInfo = new HashMap<>();
    /**
     * The entry whose value is LocalAccount becomes a boolean in getProcessedUserAccounts, and
     * every other entry is copied as a string.
     */
    private final HashMap<String, String> userAccount = new HashMap<>();
    /**
     * The value (scan key) picks the target. Name, SOFTWARETYPEID, SOFTWARECATEGORYID, Description
     * and SWMANUFACTURERID go to the software object, Vendor goes to a nested manufacturer, and
     * everything else goes to the installation object.
     */
    private final HashMap<String, String> softwareInfo = new HashMap<>();
    /**
     * Only the scan keys HotFixID and Description (service pack) and InstalledBy and InstalledOn
     * (installation) are used; entries with any other value are ignored.
     */
    private final HashMap<String, String> hotfixInfo = new HashMap<>();
    /**
     * The key "user" is never read from scan properties; generateSoftwareInputJson fills it with
     * the user id resolved from the record's SID.
     */
    private final HashMap<String, String> swMeteringInfo = new HashMap<>();


    //Hard Disk
    private JSONArray getProcessedHardDisk(ArrayList list){
        // One JSON object is built per Properties record, and records that end up with no fields
        // are dropped.
        JSONArray hdList = new JSONArray();
        // The try covers the whole loop, so an exception on one record stops the remaining records
        // and the partial array is returned.
        try{
            int len = list.size();
            Entity refEntity= Entity.getByName("asset_sub_hard_disk");
            for ( int j = 0; j < len; j++ )
            {
                Properties prop = (Properties)list.get(j);
                JSONObject hInfo = new JSONObject();
                for(Map.Entry<String,String> entry: harddiskInfo.entrySet()){
                    String value = prop.getProperty(entry.getValue());
                    // Null, empty, "-" or the placeholder text HardDiskSerialNumber (any case) are
                    // all stored as "-", so the serial field always gets a value.
                    if("HDSerialNumber".equals(entry.getValue()))
                    {
                      if(value == null || value.equalsIgnoreCase("HardDiskSerialNumber") || value.equals("") || value.equals("-")){
                          value = "-";
                      }
                    }else if( "HDManufacturer".equals(entry.getValue()) && "".equals(value)){
                        // Reads disk_model from the JSON built so far, so a model is only seen if
                        // that field was already written earlier in this iteration; otherwise
                        // optString yields an empty string.
                        String hdModel = hInfo.optString("disk_model");
                        value =  ScanDataAPIUtil.getInstance().getManufacturerName(hdModel);
                        if(value == null){
                            // When no manufacturer can be derived from the model, the manufacturer
                            // field is left out of this record entirely.
                            continue;
                        }
                    }
                    setValueForField(refEntity,refEntity.getFieldByName(entry.getKey()),value,hInfo);
                }
                // hInfo is never null here; the isEmpty check is what drops a disk with no usable
                // fields.
                if(hInfo != null && !hInfo.isEmpty()){
                    hdList.put(hInfo);
                }
            }
        }catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception while getProcessedHardDisk {0}", new Object[]{e});
        }
        return hdList;
    }

    private JSONArray getProcessedPhysicalDrive(ArrayList list){
        JSONArray ldList = new JSONArray();
        try{
            int len = list.size();
            Entity refEntity= Entity.getByName("asset_sub_physical_drive");
            for ( int j = 0; j < len; j++ ){
                Properties prop = (Properties)list.get(j);
                JSONObject ldInfo = new JSONObject();
                for(Map.Entry<String,String> entry: physicalDriveInfo.entrySet()){
                    String value = prop.getProperty(entry.getValue());
                    // The manufacturer is always derived from the drive's Name first, and the
                    // scanned Manufacturer value is used only when that lookup returns null.
                    if( "Manufacturer".equals(entry.getValue())){
                        value =  ScanDataAPIUtil.getInstance().getManufacturerName((String) prop.get("Name"));
                        if(value == null){
                            value = prop.getProperty(entry.getValue());
                        }
                    }
                    setValueForField(refEntity,refEntity.getFieldByName(entry.getKey()),value,ldInfo);
                }
                if(ldInfo != null && !ldInfo.isEmpty()){
                    ldList.put(ldInfo);
                }
            }
        }catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception while getProcessedPhysicalDrive {0}", new Object[]{e});
        }
        return ldList;
    }

// Video card
    private JSONArray getProcessedVideoCard(ArrayList list) {
        JSONArray VCList = new JSONArray();
        try{
            int len = list.size();
            Entity refEntity = Entity.getByName("asset_sub_multimedia");
            for ( int j = 0; j < len; j++ )
            {
                Properties prop = (Properties)list.get(j);
                JSONObject VCInfo = new JSONObject();
                String chipSet  = prop.getProperty("VideoCardChipset");
                // Video cards whose chipset is missing, blank or "-" after trimming are skipped
                // entirely.
                if(chipSet != null && !"".equals(chipSet.trim()) && !"-".equals(chipSet.trim())){
                    for(Map.Entry<String,String> entry: videocardInfo.entrySet())
                    {
                        // A negative memory value is stored as 0. For example "-1" becomes 0,
                        // while a non-numeric value is passed through unchanged.
                        if(entry.getValue().equals("VideoCardMemory") && isNegativeLong(prop.getProperty(entry.getValue()))){
                            setValueForField(refEntity,refEntity.getFieldByName(entry.getKey()),0L,VCInfo);
                        }else
                        setValueForField(refEntity,refEntity.getFieldByName(entry.getKey()),prop.getProperty(entry.getValue()),VCInfo);
                    }
                    if(VCInfo != null && !VCInfo.isEmpty()) {
                        VCList.put(VCInfo);
                    }
                }
            }
        }catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception while getProcessedVideoCard {0}", new Object[]{e});
        }
        return VCList;
    }

    /**
     * Returns false for anything that does not parse as a long, null included, because
     * Long.parseLong throws NumberFormatException for null.
     */
    private static boolean isNegativeLong(String value) {
        try {
            return Long.parseLong(value) < 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

//serialPort
    private JSONArray getProcessedSerialPort(ArrayList list) {
        JSONArray portList = new JSONArray();
        try{
            int len = list.size();
            Entity refEntity = Entity.getByName("asset_sub_port");
            for ( int j = 0; j < len; j++ )
            {
                Properties prop = (Properties)list.get(j);
                JSONObject SPInfo = new JSONObject();
                String name  = prop.getProperty("Name");
                // Serial ports without a Name (null or empty, not trimmed) are skipped. Parallel
                // ports below have no such filter but use the same entity and field map.
                if(name != null && !"".equals(name)) {
                    for(Map.Entry<String,String> entry: portInfo.entrySet())
                    {
                        setValueForField(refEntity,refEntity.getFieldByName(entry.getKey()),prop.getProperty(entry.getValue()),SPInfo);
                    }
                    if(SPInfo != null && !SPInfo.isEmpty()){
                        portList.put(SPInfo);
                    }
                }

            }
        }catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception while getProcessedSerialPort {0}", new Object[]{e});
        }
        return portList;
    }

//parallelPort
    private JSONArray getProcessedParallelPort(ArrayList list) {
        JSONArray portList = new JSONArray();
        try{
            int len = list.size();
            Entity refEntity = Entity.getByName("asset_sub_port");
            for ( int j = 0; j < len; j++ )
            {
                Properties prop = (Properties)list.get(j);
                JSONObject PPInfo = new JSONObject();
                // Every parallel port record is mapped. Only records that set no field at all are
                // dropped by the isEmpty check.
                for(Map.Entry<String,String> entry: portInfo.entrySet())
                {
                    setValueForField(refEntity,refEntity.getFieldByName(entry.getKey()),prop.getProperty(entry.getValue()),PPInfo);
                }
                if(PPInfo != null && !PPInfo.isEmpty()){
                    portList.put(PPInfo);
                }
            }
        }catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception while getProcessedParallelPort {0}", new Object[]{e});
        }
        return portList;
    }

//USB
    private JSONArray getProcessedUSB(ArrayList list) {
        JSONArray USBList = new JSONArray();
        try{
            int len = list.size();
            Entity refEntity = Entity.getByName("asset_sub_usb_controller");
            for ( int j = 0; j < len; j++ )
            {
                Properties prop = (Properties)list.get(j);
                JSONObject USBInfo = new JSONObject();
                String usbName = prop.getProperty("Name");
                // The assignment inside the condition trims the name, so "  Hub " is stored as
                // "Hub". Blank names are skipped.
                if(usbName != null && !"".equals(usbName = usbName.trim())) {
                    setValueForField(refEntity,refEntity.getFieldByName("name"),usbName,USBInfo);
                    // Only the name field is set, and the record is added without an emptiness
                    // check.
                    USBList.put(USBInfo);
                }
            }
        }catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception while getProcessedUSB {0}", new Object[]{e});
        }
        return USBList;
    }

    private JSONArray getProcessedHotfix(ArrayList HotFixList){
        JSONArray hotfix_input_data = new JSONArray();
        try{
            // A null or empty list returns an empty array without looking up any entity.
            if(HotFixList != null && !HotFixList.isEmpty()){
            Entity servicepackEntity = Entity.getByName("service_pack");
            Entity servicepackInfoEntity = Entity.getByName("service_pack_installation");
            for(int i=0; i<HotFixList.size();i++){
                Properties servicepackProp = (Properties) HotFixList.get(i);
                JSONObject servicepackInfoJson = new JSONObject();
                JSONObject servicepackJson = new JSONObject();
               
                for(Map.Entry<String,String> entry : hotfixInfo.entrySet())
                {
                    String key = entry.getValue();
                    String apiKey = entry.getKey();
                    Object apiValue = servicepackProp.get(key);
                    // Missing scan values are skipped, so the matching API fields are simply
                    // absent.
                    if(apiValue != null){
                        if(key.equals("HotFixID") || key.equals("Description")){
                           setValueForField(servicepackEntity, servicepackEntity.getFieldByName(apiKey), apiValue, servicepackJson);
                        }else if(key.equals("InstalledBy") || key.equals("InstalledOn")){
                           setValueForField(servicepackInfoEntity, servicepackInfoEntity.getFieldByName(apiKey), apiValue, servicepackInfoJson);
                        }
                    }
                }
                // A hotfix is kept only if its service pack part got a name. The service pack
                // object is then nested under the installation object.
                if(servicepackJson.has("name")){
                    servicepackInfoJson.accumulate("service_pack", servicepackJson);
                    hotfix_input_data.put(servicepackInfoJson);
                }
            }
        }
        }catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception while getProcessedHotfix {0}", new Object[]{e});
        }
        return hotfix_input_data;
    }

    /**
     * Exceptions are not caught here. A failed batch throws, and the remaining batches are not
     * sent.
     */
    private void addHotFixData(JSONArray servicepack_input_data, String url,NavigationInfo navInfo) throws Exception
    {
        // Splits the input into chunks of at most perHit. For example 250 entries give batches of
        // 100, 100 and 50 starting at 0, 100 and 200.
        int perHit = 100;
        int start = 0;
        int rem = servicepack_input_data.length();
        HashMap<String, Boolean> transientMap = new HashMap<>();
        // These transient flags travel with every batch request.
        transientMap.put("FROM_SCAN", Boolean.TRUE);
        transientMap.put("SKIP_GET", true); 
        LOGGER.log(Level.INFO, "software hotfix add api call operation: ");
        while(rem > 0){
            JSONArray servicePacks = new JSONArray();
            int hit = 0;
            // The last partial batch sets rem to 0, which ends the loop after it is sent.
            if(rem < perHit){
                hit = rem;
                rem = 0;
            }else{
                hit = perHit;
                rem -= perHit;
            }            
            for(int j = start; j < (start + hit); j++){
                servicePacks.put(servicepack_input_data.getJSONObject(j));
            }
            start += hit;
            
           APIRequest apiRequest = SDPAPIUtil.invokeBulkOperation("service_pack_installation", null, EntityOperation.ADD, servicePacks,navInfo, url, null, Boolean.valueOf(true), Boolean.valueOf(true), null, null, null, Boolean.valueOf(true), Boolean.valueOf(false), transientMap, Boolean.valueOf(false), Boolean.valueOf(false));
 
            // SUCCESS only logs. FAILED dumps the batch and throws. Any other final status falls
            // through and the next batch is sent.
            if(apiRequest.er.getFinalStatus() == MessageType.SUCCESS){
                LOGGER.log(Level.INFO, "Operation : Software hotfix in progress - success");
            }else if(apiRequest.er.getFinalStatus() == MessageType.FAILED){
                LOGGER.log(Level.INFO, "Operation : Software hotfix in progress - failed");
                ScanUtil.getInstance().printScannedInputData(servicePacks);
                
                List<EntityMessages> errMsgs = apiRequest.er.getMessages();
                EntityMessages entityMsg = errMsgs.get(0);
                List<Message> messages = entityMsg.getMessages();
                // The exception carries the error code and JSON of the first message of the first
                // entity message.
                if (messages.size() > 0)
                {
                    LOGGER.log(Level.SEVERE, "Error message in API : " + ((Message)entityMsg.getMessages().get(0)).getMessageJSON());
                    int errorCode = ((Message)entityMsg.getMessages().get(0)).getErrorCode();
                    throw new SDPAPIException(errorCode, ((Message)entityMsg.getMessages().get(0)).getMessageJSON());
                }
                // Fallback code used when the first entity message holds no messages.
                throw new SDPAPIException(4004);
            }
        }
    }

    //User A/C
    private JSONArray getProcessedUserAccounts(ArrayList list) {
        JSONArray userAccountList = new JSONArray();
        try{
            int len = list.size();
            Entity refEntity = Entity.getByName("asset_sub_user_account");
            for ( int j = 0; j < len; j++ )
            {
                Properties prop = (Properties)list.get(j);
                JSONObject userAccountInfo = new JSONObject();
                for(Map.Entry<String, String> entry : userAccount.entrySet())
                {
                    // LocalAccount becomes a boolean: "false" in any case or "0" give false, and
                    // any other non-empty text such as "1" or "yes" gives true.
                    if("LocalAccount".equals(entry.getValue())){
                        String value = prop.getProperty("LocalAccount");
                        // When CommonUtil.isEmpty reports the value empty, the field is omitted
                        // rather than stored as false.
                        if(!CommonUtil.isEmpty(value)){
                            setValueForField(refEntity, refEntity.getFieldByName(entry.getKey()),!"false".equalsIgnoreCase(value) && !"0".equals(value), userAccountInfo);
                        }
                    }else{
                        setValueForField(refEntity, refEntity.getFieldByName(entry.getKey()),prop.getProperty(entry.getValue()), userAccountInfo);
                    }
                }
                if(userAccountInfo != null && !userAccountInfo.isEmpty()){
                    userAccountList.put(userAccountInfo);
                }
            }
        }catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception while getProcessedUserAccounts {0}", new Object[]{e});
        }
        return userAccountList;
    }

    /**
     * Unlike the other converters, every record is added even if no field was set.
     */
    private JSONArray getVMInfo(ArrayList list)
    {
        JSONArray virtualMachineInfo = new JSONArray();
        try{
            Entity refEntity = Entity.getByName("asset_sub_virtual_machine");
            for(int i = 0; i < list.size(); i++)
            {
                Properties prop = (Properties)list.get(i);
                JSONObject vm = new JSONObject();
                for(Map.Entry<String, String> entry : vmInfo.entrySet())
                {
                    // VMElementId takes precedence. instanceUuid is only read when VMElementId is
                    // absent.
                    if(entry.getKey().equals("instance_uuid")){
                        Object instanceUuid = prop.get("VMElementId");
                        if(instanceUuid == null){
                            instanceUuid = prop.get("instanceUuid");
                        }
                        setValueForField(refEntity, refEntity.getFieldByName(entry.getKey()),instanceUuid, vm);
                    }else{
                        // Values are read with get rather than getProperty, so non-string values
                        // stored in the Properties are passed on as objects.
                        setValueForField(refEntity, refEntity.getFieldByName(entry.getKey()), prop.get(entry.getValue()), vm);
                    }
                }
                virtualMachineInfo.put(vm);
            }
        }catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception while getVMInfo {0}", new Object[]{e});
        }
        return virtualMachineInfo;
    }

    /**
     * Unlike the sub-resource converters, this method does not catch exceptions, so a failed
     * entity lookup or metering query propagates to the caller. Each element of softwareLt must be
     * a Properties object.
     */
    public JSONArray generateSoftwareInputJson(ArrayList softwareLt, Hashtable swMeteringHash) throws Exception
    {
        JSONArray soft_input = new JSONArray();
        Entity softwareEntity=Entity.getByName("software");
        Entity swInfoEntity=Entity.getByName("software_installation");
        Entity swMEntity=Entity.getByName("software_manufacturer");
        for(int i=0; i<softwareLt.size();i++)
        {
            Properties softwareProp=(Properties) softwareLt.get(i);
            JSONObject softwareInfoJson = new JSONObject();
            JSONObject softwareJson = new JSONObject();
        
            // Software Metering Requirements starts
            JSONArray swMeterInfoArray = new JSONArray();
            // Software Metering Requirements ends
            for(Map.Entry<String,String> entry : softwareInfo.entrySet())
            {
                String key = entry.getValue();
                String apiKey = entry.getKey();
                // Absent scan keys are skipped, so each field is only set when the record carries
                // it.
                Object apiValue = softwareProp.get(key);
                if(apiValue!=null)
                {
                    if(key.equals("Name") || key.equals("SOFTWARETYPEID") || key.equals("SOFTWARECATEGORYID") || key.equals("Description") || key.equals("SWMANUFACTURERID"))
                    {
                        setValueForField(softwareEntity,softwareEntity.getFieldByName(apiKey),apiValue,softwareJson);
                    }
                    else if(key.equals("Vendor")){
                        // The vendor becomes a nested manufacturer object on the software, added
                        // only if a value was actually written.
                        JSONObject swMJson = new JSONObject();
                        setValueForField(swMEntity, softwareEntity.getFieldByName("name"), apiValue, swMJson);
                        if(!swMJson.isEmpty()){
                            softwareJson.accumulate("manufacturer", swMJson);
                        }
                    }
                    else if("InstallDate".equals(key) && apiValue instanceof String){
                        try {
                            Long parsedDate = DiscoveryUtil.getInstance().parseInstallDate((String) apiValue);
                            if(parsedDate != null) {
                                setValueForField(swInfoEntity, swInfoEntity.getFieldByName(apiKey), parsedDate, softwareInfoJson);
                            }
                        } catch (Exception e) {
                            LOGGER.log(Level.WARNING, "Could not parse InstallDate string ''{0}'' during delta scan", new Object[]{apiValue});
                        }
                    }
                    else
                    {
                        setValueForField(swInfoEntity,swInfoEntity.getFieldByName(apiKey),apiValue,softwareInfoJson);
                    }

                    // Metering is looked up by the software name, so it is only collected when the
                    // Name entry is processed and swMeteringHash has a list for that exact value.
                    if(key.equals("Name") && swMeteringHash != null && swMeteringHash.containsKey(apiValue))
                    {
                        ArrayList softwareMeteringArray = (ArrayList)swMeteringHash.get(apiValue);
                        int swMeteringHashLen = softwareMeteringArray.size();
                        Entity swMeteringDataEntity = Entity.getByName("software_metering_data");

                        // Runs one UsersAccountInfo query per metering record, filtered on that
                        // record's SID.
                        for(int j = 0; j < swMeteringHashLen; j++)
                        {
                            Properties prop = (Properties) softwareMeteringArray.get(j);
                            String sid = prop.getProperty("SID");
                            Long userIdForSid = null;
                            // Resolve the user id that owns this SID
                            SelectQuery usersAccSql = new SelectQueryImpl(Table.getTable("UsersAccountInfo"));
                            usersAccSql.addSelectColumn(Column.getColumn("UsersAccountInfo", "USERID"));
                            usersAccSql.addSelectColumn(Column.getColumn("UsersAccountInfo", "SID"));
                            usersAccSql.setCriteria(new Criteria(Column.getColumn("UsersAccountInfo", "SID"), sid, 0));
                            DataObject usersAccDobj = DataAccessUtil.getInstance().get(usersAccSql);
                            if(!usersAccDobj.isEmpty()){
                                // Takes the first matching row. When no account matches, the user
                                // id stays null and is still passed for the user field.
                                Row usersAccRow = usersAccDobj.getRow("UsersAccountInfo");
                                if (usersAccRow != null) {
                                    userIdForSid = (Long)usersAccRow.get("USERID");
                                }
                            }
                            JSONObject singleSoftwareMeteringJson = new JSONObject();
                            for(Map.Entry<String, String> swMetEntry : swMeteringInfo.entrySet())
                            {
                                // The user field comes from the SID lookup, and all other metering
                                // fields come from the metering record's properties.
                                if(swMetEntry.getKey().equals("user")) {
                                    setValueForField(swMeteringDataEntity, swMeteringDataEntity.getFieldByName(swMetEntry.getKey()), userIdForSid, singleSoftwareMeteringJson);
                                    continue;
                                }
                                setValueForField(swMeteringDataEntity, swMeteringDataEntity.getFieldByName(swMetEntry.getKey()), prop.getProperty(swMetEntry.getValue()), singleSoftwareMeteringJson);
                            }
                            swMeterInfoArray.put(singleSoftwareMeteringJson);
                        }
                    }
                }
            }
            // Software without a name is dropped, together with any metering data collected for
            // it.
            if(softwareJson.has("name"))
            {
                softwareInfoJson.accumulate("software", softwareJson);
                // Software Metering Requirements starts
                if(swMeterInfoArray.length() != 0)
                {
                    // metering_data is attached only when at least one metering record was built.
                    softwareInfoJson.put("metering_data", swMeterInfoArray);
                }
                // Software Metering Requirements ends
                soft_input.put(softwareInfoJson);
            }
        }
        return soft_input;
    }
}
