/*
 * Turns discovered hardware data, held as Hashtables of Properties and ArrayLists keyed by node
 * name, into the JSON input for an asset entity. The full-scan method writes one JSON key or field
 * group for each recognised node. The delta-scan method gathers each node's ADDED, DELETED and
 * UPDATED lists and merges them into the matching array of an older JSON through
 * getProcessedDeltaDataArray. Every scalar value goes through setValueForField, which converts it
 * to its stored form and places it at top level, under its group or under its UDF holder. The
 * instance maps decide which fields are filled and how rows are matched.
 */
package com.adventnet.servicedesk.asset.discovery;
import com.adventnet.servicedesk.asset.ComputerSystemInfo;
import com.adventnet.servicedesk.asset.OperatingSystemInfo;
import com.adventnet.servicedesk.asset.util.XMLUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.utils.ScanAPIConstants;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScanDataAPIHandler {

	private static final Logger LOGGER = Logger.getLogger(ScanDataAPIHandler.class.getName());
	/**
	 * Maps each destination field name (the key, passed to getFieldByName) to the property name
	 * read from the scanned Properties (the value); the loops below write nothing for fields that
	 * are not in the map.
	 */
	private final HashMap<String, String> agentTaskInfo = new HashMap<>();
	private final HashMap<String, String> keyboardInfo = new HashMap<>();
	private final HashMap<String, String> mouseInfoMap = new HashMap<>();
	private final HashMap<String, String> soundcardInfo = new HashMap<>();
	private final HashMap<String, String> resourcesInfo = new HashMap<>();
	private final HashMap<String, String> vmInfo = new HashMap<>();
	/**
	 * Maps a scan node name to the JSON key its array is written under; the delta path also uses
	 * it to find the old array and to spot the two port nodes, which share the key "ports".
	 */
	private final HashMap<String, String> xmlToEntity = new HashMap<>();
	/**
	 * Maps an entity JSON key to the name of the field used as a row's identity when added,
	 * deleted and updated rows are matched against old rows.
	 */
	private final Properties secColProp = new Properties();

	/**
	 * Converts currValue into the JSON form of destinationField and writes it into result, which
	 * is also returned. MEMORY values become unit/value objects, reference values become {"name"}
	 * or {"id"} objects, and DATE/DATETIME values become {"value"} objects. Everything else is
	 * stored as the entity transformer returns it.
	 */
	public static JSONObject setValueForField(Entity destinationEntity, Field destinationField, Object currValue, JSONObject result) throws Exception{
		// A field name the entity does not know resolves to null here, so that mapping is skipped
		// silently instead of failing.
		if (destinationField == null) return result;
		if(currValue == null){
			// The method continues after this, so for an ungrouped field the final put under the
			// same name replaces this NULL with whatever the transformer returns for null.
			result.put(destinationField.getName(), JSONObject.NULL);
		}
		EntityTransformer transformer = destinationEntity.getTransformer();
		Object value = null;
		if(destinationField.getFieldType() == FieldType.MEMORY && currValue != null && !"".equals(currValue)){
			// Throws NumberFormatException for non-numeric text; the exception reaches the caller,
			// and the full-scan loop logs it and moves to the next node.
			Long curentValue = Long.parseLong(currValue.toString());
			JSONObject temp = new JSONObject();
			// Example: "512" for flash_size becomes {"unit":"MB","value":512}, while nvram_size is
			// tagged KB. Any other memory field uses the field type's own display conversion.
			if(destinationField.getName().equals("flash_size") || destinationField.getName().equals("memory_reservation")){ // no i18n
				temp.put("unit", "MB"); // No I18N
				temp.put("value", curentValue); // No I18N
			} else if(destinationField.getName().equals("nvram_size")) {
				temp.put("unit", "KB"); // No I18N
				temp.put("value", curentValue); // No I18N
			} else {
				temp = (JSONObject)  destinationField.getFieldType().getValueToDisplay(curentValue, destinationField);
			}
			value = temp;
		}else {
			value = transformer.getValueToStore(destinationField, currValue);
			if(destinationField.getRefEntity() != null && value != null){
				JSONObject temp = new JSONObject();
				// Reference entities listed in NAME_REFER_FIELDS are matched by name, all others
				// by id, so "Dell" for a name-referred entity is written as {"name":"Dell"}.
				if(ScanAPIConstants.NAME_REFER_FIELDS.contains(destinationField.getRefEntity().getName()))
				{
					temp.put("name", value); // No I18N
				}
				else
				{
					temp.put("id", value); // No I18N
				}
				value = temp;
			} else if(value != null && ((destinationField.getFieldType() == FieldType.DATE) || (destinationField.getFieldType() == FieldType.DATETIME))) {
				JSONObject temp = new JSONObject();
				temp.put("value", value); // No I18N
				value = temp;
			}
		}
		if(destinationField.getGroup() != null){
			String groupholder =  destinationField.getGroup();
			// Reuses the group object if an earlier field already created it, so fields of one
			// group collect into a single nested object rather than replacing each other.
			JSONObject holder = result.optJSONObject(groupholder) == null ? new JSONObject() : result.optJSONObject(groupholder);
			result.put(groupholder, holder);
			holder.put(destinationField.getName(), value);
		}else if(destinationField.isDynamicField()){
			// Dynamic fields go under the name of their UDF holder entity, built the same way as a
			// group holder.
			String groupholder =  ((DynamicField)destinationField).getUdfHolder().getName();
			JSONObject holder = result.optJSONObject(groupholder) == null ? new JSONObject() : result.optJSONObject(groupholder);
			result.put(groupholder, holder);
			holder.put(destinationField.getName(), value);
		}else{
			if(currValue == ""){
				value = JSONObject.NULL;
			}
			result.put(destinationField.getName(),value);
		}
		return result;
	}
	
	/**
	 * Walks every key of ht and dispatches on its name. Each recognised node writes its own key
	 * into inputJson, and unrecognised keys are ignored. Because the order follows Hashtable
	 * enumeration, nodes that share an output key must append rather than overwrite.
	 */
	public JSONObject generateHardwareInputJsonFullScan(JSONObject inputJson, Entity parentEntity, Hashtable ht) throws Exception{
		// VM and VMHost default to false when absent; they only gate the VirtualMachine and
		// VirtualMachines nodes further down.
		Boolean isVMHost = (Boolean)ht.get("VMHost");
		if(isVMHost == null) {
			isVMHost = false;
		}
		Boolean isVM = (Boolean)ht.get("VM");
		if(isVM == null) {
			isVM = false;
		}
		for (Enumeration<String> e = ht.keys(); e.hasMoreElements();) {
			String key = e.nextElement();
			// Failures are caught per node, so one malformed node is logged and the remaining
			// nodes are still converted.
			try {
				if("Network".equals(key)){
					ArrayList list = (ArrayList) ht.get("Network");
					JSONArray netArr = getNetworkInfo(list);
					inputJson.put("network_adapters", netArr);	// No I18N
				}
				else if("OperatingSystem".equals(key)){
					OperatingSystemInfo osi = (OperatingSystemInfo)ht.get("OperatingSystem");
					getOSInfo(osi, inputJson, parentEntity);
				}
				else if("CPU".equals(key)){
					ArrayList list = (ArrayList) ht.get("CPU");
					JSONArray cpuList = getProcessedCPU(list);
					inputJson.put("processors", cpuList);		// No I18N
				}
				else if("MotherBoard".equals(key)){
					ArrayList list = (ArrayList) ht.get("MotherBoard");
					JSONArray motherboardList = getProcessedMotherboard(list);
					inputJson.put("motherboards", motherboardList);
				}
				else if("MemoryModule".equals(key)){
					ArrayList list =  (ArrayList)ht.get("MemoryModule");
					JSONArray ldList = getProcessedMemoryModule(list);
					inputJson.put("memory_modules", ldList);		// No I18N  
				} else if("HardDisk".equals(key)) {
					ArrayList list =  (ArrayList)ht.get("HardDisk");
					JSONArray hdList = getProcessedHardDisk(list);
					inputJson.put("hard_disks", hdList);		// No I18N 
				} else if("PhysicalDrive".equals(key)) {
					ArrayList list =  (ArrayList)ht.get("PhysicalDrive");
					JSONArray ldList = getProcessedPhysicalDrive(list);
					inputJson.put("physical_drives", ldList);		// No I18N 
				}else if("LogicDrive".equals(key)) {
					ArrayList list =  (ArrayList)ht.get("LogicDrive");
					JSONArray ldList = getProcessedLogicalDrive(list);
					inputJson.put("logical_drives", ldList);		// No I18N
				}else if("Printer".equals(key)) {
					ArrayList list = (ArrayList) ht.get("Printer");
					JSONArray prinList = getPrinterInfo(list);
					inputJson.put("printer_details", prinList);	// No I18N
				}else if("KeyBoard".equals(key)) {
					Properties prop = (Properties) ht.get("KeyBoard");
					JSONObject keyJson = new JSONObject();
					Entity refEntity = Entity.getByName("asset_sub_keyboard"); // No I18N
					for(Map.Entry<String, String> entry : keyboardInfo.entrySet()){
						setValueForField(refEntity,refEntity.getFieldByName(entry.getKey()), prop.getProperty(entry.getValue()),keyJson );
					}
					JSONArray keyArr = new JSONArray();
					// An empty keyboard object is not added, but an empty "keyboards" array is
					// still written, unlike the delta path, which writes nothing in that case.
					if(keyJson != null && !keyJson.isEmpty()){
						keyArr.put(keyJson);
					}
					inputJson.put("keyboards", keyArr);	// No I18N
				}else if("Mouse".equals(key)){
					Properties prop = (Properties) ht.get("Mouse");
					Entity refEntity = Entity.getByName("asset_sub_mouse"); // No I18N
					JSONArray mouseList = new JSONArray();
					JSONObject mouseInfo = new JSONObject();
					for(Map.Entry<String, String> entry : mouseInfoMap.entrySet()){
						setValueForField(refEntity,refEntity.getFieldByName(entry.getKey()), prop.getProperty(entry.getValue()),mouseInfo );
					}
					if(mouseInfo != null && !mouseInfo.isEmpty()){
						mouseList.put(mouseInfo);
					}
					inputJson.put("mouse_devices", mouseList);	// No I18N
				}else if("Monitor".equals(key)) {
					Object tempObj = ht.get("Monitor");
					if(tempObj != null){
						ArrayList list = new ArrayList();
						// The Monitor node can be a single Properties or a list; a single one is
						// wrapped in a one-element list so getProcessedMonitor handles both the
						// same way.
						if(tempObj.getClass().getName().equals("java.util.Properties")){
							list.add((Properties)tempObj);
						}else{
							list = (ArrayList) tempObj;
						}
						JSONArray monitorList = getProcessedMonitor(list);
						inputJson.put("monitors", monitorList);	// No I18N
					}
				}else if("VideoCard".equals(key)) {
					ArrayList list = (ArrayList) ht.get("VideoCard");
					JSONArray VCList = getProcessedVideoCard(list);
					inputJson.put("video_cards", VCList);	// No I18N
				}else if("SoundCard".equals(key)) {
					Properties prop = (Properties) ht.get("SoundCard");
					JSONObject soundJson = new JSONObject();
					Entity refSoEntity = Entity.getByName("asset_sub_sound_card"); // No I18N
					for(Map.Entry<String, String> entry : soundcardInfo.entrySet()){
						setValueForField(refSoEntity,refSoEntity.getFieldByName(entry.getKey()), prop.getProperty(entry.getValue()),soundJson );
					}
					JSONArray soArr = new JSONArray();
					if(soundJson != null && !soundJson.isEmpty()){
						soArr.put(soundJson);
					}
					inputJson.put("sound_cards", soArr);	// No I18N
				}else if("SerialPort".equals(key)) {
					// SerialPort and ParallelPort both feed "ports". Whichever node comes first
					// creates the array, and the second appends to it, so neither replaces the
					// other whatever the enumeration order.
					JSONArray portList = inputJson.has("ports") ? inputJson.getJSONArray("ports") : new JSONArray(); // No I18N
					ArrayList list = (ArrayList) ht.get("SerialPort");
					JSONArray portList2 = getProcessedSerialPort(list);
					if(portList2 != null && portList2.length() > 0){
						int len = portList2.length();
						for(int j=0;j<len;j++){
							portList.put(portList2.optJSONObject(j));
						}
					}
					inputJson.put("ports", portList);	// No I18N
				}else if("ParallelPort".equals(key)) {
					JSONArray portList = inputJson.has("ports") ? inputJson.getJSONArray("ports") : new JSONArray(); // No I18N
					ArrayList list = (ArrayList) ht.get("ParallelPort");
					JSONArray portList2 = getProcessedParallelPort(list);
					if(portList2 != null && portList2.length() > 0){
						int len = portList2.length();
						for(int j=0;j<len;j++){
							portList.put(portList2.optJSONObject(j));
						}
					}
					inputJson.put("ports", portList);	// No I18N
				}else if("USB".equals(key)) {
					ArrayList list = (ArrayList) ht.get("USB");
					JSONArray USBList = getProcessedUSB(list);
					inputJson.put("usb_controllers", USBList);	// No I18N
				}else if("UsersAccount".equals(key)) {
					ArrayList list = (ArrayList) ht.get("UsersAccount");
					JSONArray userAccountList = getProcessedUserAccounts(list);
					inputJson.put("user_accounts", userAccountList);	// No I18N
				}else if("AgentTaskInfo".equals(key)) {
					ArrayList agentTaskInfoList = (ArrayList) ht.get("AgentTaskInfo");
					// Only the first Properties of the list is used. An empty list throws here,
					// and that node is then logged and skipped by the catch below.
					Properties prop = (Properties) agentTaskInfoList.get(0);
					for(Map.Entry<String, String> entry : agentTaskInfo.entrySet()){
						setValueForField(parentEntity,parentEntity.getFieldByName(entry.getKey()), prop.get(entry.getValue()),inputJson );
					}
				}else if("Resources_Info".equals(key)){
					ArrayList list = (ArrayList<?>) ht.get("Resources_Info");
					// Unlike AgentTaskInfo, an empty or missing list is checked, so nothing is
					// written and no exception is logged.
					if(list != null && list.size() != 0) {
						Properties prop = (Properties) list.get(0);
						for(Map.Entry<String, String> entry : resourcesInfo.entrySet()){
							setValueForField(parentEntity,parentEntity.getFieldByName(entry.getKey()), prop.get(entry.getValue()),inputJson );
						}
					}
				}else if("VirtualMachine".equals(key)){
					if(isVM) {
						Properties prop = (Properties) ht.get("VirtualMachine");
						for(Map.Entry<String, String> entry : vmInfo.entrySet()){
							if(entry.getKey().equals("instance_uuid")){ // No I18N
								// The instance_uuid field prefers the VMElementId property and
								// falls back to instanceUuid when that is missing; every other VM
								// field reads its mapped property directly.
								Object instanceUuid = prop.get("VMElementId");
								if(instanceUuid == null){
									instanceUuid = prop.get("instanceUuid"); // No I18N
								}
								setValueForField(parentEntity,parentEntity.getFieldByName(entry.getKey()), instanceUuid,inputJson );
							}else{
								setValueForField(parentEntity,parentEntity.getFieldByName(entry.getKey()), prop.get(entry.getValue()),inputJson );
							}
						}
					}
				}else if("VirtualMachines".equals(key)) {
					if(isVMHost) {
						ArrayList list = (ArrayList) ht.get("VirtualMachines");
						JSONArray vmArr = getVMInfo(list);
						inputJson.put("virtual_machines", vmArr);	// No I18N
					}
				}
			}
			catch(Exception e1) {
			    LOGGER.log(Level.SEVERE, "Exception in node: {0} : {1}", new Object[]{key, e1});
			    if("Computer".equals(key)) {
					throw new SDPAPIException(4004);
				}
			}
		}
		return inputJson;
	}
	
	/**
	 * delHwHt maps each node name to a Hashtable of operation name to payload. Single-property
	 * nodes (normalProp) carry a Properties per operation and are written straight into inputJson.
	 * List nodes (normalList) carry ADDED, DELETED and UPDATED lists, which are merged against
	 * oldJson. Exceptions are not caught here, so any failure aborts the whole delta.
	 */
	public JSONObject generateHardwareInputJsonDeltaScan(JSONObject inputJson, Entity parentEntity, Hashtable delHwHt, JSONObject oldJson) throws Exception{
		HashSet normalList = new HashSet<String>(Arrays.asList("Monitor", "Network", "CPU", "MotherBoard","LogicDrive",
				"MemoryModule", "HardDisk", "PhysicalDrive", "Printer", "VideoCard", "SerialPort", "ParallelPort", "USB", "UsersAccount", "VirtualMachine"));

		HashSet normalProp = new HashSet<String>(Arrays.asList("Mouse", "KeyBoard", "SoundCard", "OperatingSystem", "Computer"));
		Enumeration<String> nodes = delHwHt.keys();
		// The two port flags and lists let SerialPort and ParallelPort, which share the "ports"
		// key, be merged into one array instead of the second overwriting the first.
		Boolean isPortSecondSet = false; // set once the first port node's lists are stored
		Boolean isPortHandled = false; // set once both port nodes are merged and processed
		ArrayList addListPort = new ArrayList();
		ArrayList delListPort = new ArrayList();
		ArrayList updListPort = new ArrayList();
		while(nodes.hasMoreElements()){
			String node = nodes.nextElement(); // node may be Computer, OperatingSystem, KeyBoard, Monitor
			Hashtable nodeValue = (Hashtable) delHwHt.get(node);
			Enumeration<String> operations = nodeValue.keys();
			ArrayList addList = new ArrayList();
			ArrayList delList = new ArrayList();
			ArrayList updList = new ArrayList();
			while(operations.hasMoreElements())	{
				String operation = operations.nextElement();
				// Single-property nodes leave the operation loop after their first operation, so
				// if a node has several operations, only the one enumerated first is applied.
				if(normalProp.contains(node)){
					Properties prop = (Properties)nodeValue.get(operation);
					switch(node){
						case "Computer" : {
							ComputerSystemInfo csi = XMLUtil.getInstance().getComputerSystemInfo(prop);
							// Computer is handled only in the delta path, which first rebuilds a
							// ComputerSystemInfo from the Properties through XMLUtil.
							getComputerInfo(csi, inputJson, parentEntity,null, true);
							break;
						}
						case "OperatingSystem" : {
							OperatingSystemInfo osi = XMLUtil.getInstance().getOperatingSystemInfo(prop);
							getOSInfo(osi, inputJson, parentEntity);
							break;
						}
						case "KeyBoard" : {
							JSONObject keyJson = new JSONObject();
							Entity refKeyEntity = Entity.getByName("asset_sub_keyboard"); // No I18N
							for(Map.Entry<String, String> entry : keyboardInfo.entrySet()){
								setValueForField(refKeyEntity,refKeyEntity.getFieldByName(entry.getKey()), prop.getProperty(entry.getValue()),keyJson );
							}
							if(keyJson != null && !keyJson.isEmpty()){
								JSONArray keyArr = new JSONArray();
								keyArr.put(keyJson);;
								inputJson.put("keyboards", keyArr);	// No I18N
							}
							break;
						}
						case "SoundCard" : {
							JSONObject soundJson = new JSONObject();
							Entity refSoEntity = Entity.getByName("asset_sub_sound_card"); // No I18N
							for(Map.Entry<String, String> entry : soundcardInfo.entrySet()){
								setValueForField(refSoEntity,refSoEntity.getFieldByName(entry.getKey()), prop.getProperty(entry.getValue()),soundJson );
							}
							if(soundJson != null && !soundJson.isEmpty()){
								JSONArray soArr = new JSONArray();
								soArr.put(soundJson);
								inputJson.put("sound_cards", soArr);	// No I18N
							}
							break;
						}
						case "Mouse" : {
							Entity refEntity = Entity.getByName("asset_sub_mouse"); // No I18N
							JSONArray mouseList = new JSONArray();
							JSONObject mouseInfo = new JSONObject();
							for(Map.Entry<String, String> entry : mouseInfoMap.entrySet()){
								setValueForField(refEntity,refEntity.getFieldByName(entry.getKey()), prop.getProperty(entry.getValue()),mouseInfo );
							}
							if(mouseInfo != null && !mouseInfo.isEmpty()){
								mouseList.put(mouseInfo);
							inputJson.put("mouse_devices", mouseList);	// No I18N
							}
							break;
						}
					}
					// only the first operation of a single-property node is processed
					break;
				}else if(normalList.contains(node)){
					// An operation name other than ADDED, DELETED or UPDATED is ignored, and a
					// missing operation leaves its list empty.
					if("ADDED".equals(operation)) {
						addList = (ArrayList) nodeValue.get(operation);
					}else if("DELETED".equals(operation)) {
						delList = (ArrayList) nodeValue.get(operation);
					}else if("UPDATED".equals(operation)) {
						updList = (ArrayList) nodeValue.get(operation);
					}
				}
			}	
			if(normalList.contains(node)){
				// The first port node only stores its lists and skips processing through continue.
				// The second adds the stored lists into its own and is processed once, carrying
				// both sets of rows.
				if(xmlToEntity.get(node).equals("ports")){ // No I18N
					if(!isPortSecondSet){
						addListPort = addList;
						updListPort = updList;
						delListPort = delList;
						isPortSecondSet = true;
						continue;
					}else {
						addList.addAll(addListPort);
						updList.addAll(updListPort);
						delList.addAll(delListPort);
						isPortHandled = true;
					}
				}
				JSONArray resArr = getProcessedDeltaDataArray(node, addList, delList, updList, oldJson);
				if(resArr != null && resArr.length()>0) {
					inputJson.put(xmlToEntity.get(node), resArr);
				}
			}
		}
		// When only one port node is present, its lists are still stashed and are processed here
		// under the name ParallelPort. When neither is present, the lists are empty and the helper
		// returns null, so "ports" is not written.
		if(!isPortHandled) {
			JSONArray resArr = getProcessedDeltaDataArray("ParallelPort",addListPort, delListPort, updListPort, oldJson); 
			if(resArr != null && resArr.length() > 0){
				inputJson.put("ports", resArr);// No I18N
			}
			
		}
		return inputJson;
	}



	/**
	 * Merges added, deleted and updated rows into the old array for this node's entity, matching
	 * rows by the identity field from secColProp. It returns null when there is nothing to merge
	 * or the result is empty, so callers then leave the key unset. A delta that deletes every row
	 * therefore writes no empty array.
	 */
	private JSONArray getProcessedDeltaDataArray(String node, ArrayList addList, ArrayList delList, ArrayList updList, JSONObject oldJson) {
		String id;
		if(addList.size() == 0 && delList.size() == 0 && updList.size() == 0) {
			return null;
		}
		String entity = xmlToEntity.get(node);
		JSONArray inputArr =  new JSONArray();
		// getProcessedDataArray builds each list into JSON rows of the same shape as the old
		// array, so identities can be compared.
		JSONArray addArr = getProcessedDataArray(node, addList);
		JSONArray delArr = getProcessedDataArray(node, delList);
		JSONArray updArr = getProcessedDataArray(node, updList);
		if(oldJson.has(entity)) {
			// optJSONArray returns the array held in oldJson itself, so the merge below also
			// changes oldJson's copy of this entity.
			inputArr = oldJson.optJSONArray(entity);
		}
		if(inputArr != null && inputArr.length()>0) {
			HashSet oldNodes = new HashSet();	
			for(int i=0;i<inputArr.length();i++){
				JSONObject jsonObject = inputArr.optJSONObject(i);
                // optString returns "" when the identity field is absent, so all rows without it
                // share the same identity and match one another.
                id = jsonObject.optString((String)secColProp.get(entity));
                oldNodes.add(id);
			}	
			for(int i=0;i<addArr.length();i++){
                JSONObject jsonObject = addArr.optJSONObject(i);
                id = jsonObject.optString((String)secColProp.get(entity));
                // An added row whose identity already exists is dropped, so re-reported rows do
                // not duplicate. Example: old [A] plus added [A, B] gives [A, B].
                if(!oldNodes.contains(id)) {
                    inputArr.put(addArr.optJSONObject(i));
                }
			}
		}  else {
			// With no old rows, the added rows become the base directly, without any duplicate
			// check among themselves.
			inputArr = addArr;
		}
		JSONObject jsonObject;
		JSONObject jsonObject2;
		if(inputArr.length() > 0) {
			HashSet delNodes = new HashSet();	
			for(int i=0;i<delArr.length();i++){
				jsonObject = delArr.optJSONObject(i);
                id = jsonObject.optString((String)secColProp.get(entity));
                delNodes.add(id);
			}
			String id2;
			if(delNodes.size() > 0) {
				for(int j=0;j<inputArr.length();j++) {
					jsonObject2 = inputArr.optJSONObject(j);
					id2 = jsonObject2.optString((String)secColProp.get(entity));
					if(delNodes.contains(id2)) {
						inputArr.remove(j);
						// Stepping back after remove keeps the index on the element that shifted
						// into the removed slot, so consecutive deleted rows are not skipped.
						j--;
					}
				}
			}
			HashSet updNodes = new HashSet();
			JSONObject updJson = new JSONObject();
			for(int i=0;i<updArr.length();i++){
				jsonObject = updArr.optJSONObject(i);
                id = jsonObject.optString((String)secColProp.get(entity));
                updNodes.add(id);
                // Keyed by identity; if two updated rows share an identity, the later one wins.
                updJson.put(id, jsonObject);
			}
			if(updNodes.size() > 0) {
				for(int j=0;j<inputArr.length();j++) {
					jsonObject2 = inputArr.optJSONObject(j);
					id2 = jsonObject2.optString((String)secColProp.get(entity));
					if(updNodes.contains(id2)) {
						jsonObject = updJson.optJSONObject(id2);
						// Only the keys present in the update are copied, so fields the update
						// omits keep their old values. Continuing the example, deleting A and
						// updating B with x=1 returns [B] with x set to 1.
						for(String key : jsonObject.keySet()) {
							Object value = jsonObject.get(key);
							jsonObject2.put(key, value);
						}
					}
				}
			}
			if(inputArr.length() > 0) {
				return inputArr;
			}
		}
		return null;
	}
}
