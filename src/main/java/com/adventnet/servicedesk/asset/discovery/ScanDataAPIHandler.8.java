/*
 * Turns one SNMP scan result into an asset create or update through the entity API. handleSnmpScan
 * first finds an existing asset by OR-matching the given name, its resolved host name, the device
 * sysname and the IP. It then runs license, exclusion and scan-disabled checks inside a new
 * transaction, with the caller's transaction suspended. Next it settles the product type and
 * product, picks the final asset name, and copies each scan JSON section into API input through
 * the public field maps. Each map entry pairs an entity field name (key) with a scan JSON key
 * (value). After the save it records scan history and any type mismatch, commits, and only then
 * fires sync rules.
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
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.DiscoveryUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.ProductTypeEntityUtil;
import com.calvodex.servicedesk.asset.util.ScanDataAPIUtil;
import com.calvodex.servicedesk.asset.util.ScanUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScanDataAPIHandler {
	private static final Logger LOGGER = Logger.getLogger(ScanDataAPIHandler.class.getName());
	
	/**
	 * Maps asset field names to keys inside the "Resources" section; its "name" entry is always
	 * skipped because the name is chosen separately. An empty map adds no fields.
	 */
	public final HashMap<String,String> snmpResources = new HashMap<>();
	
	
	/**
	 * Applied to the single "NetworkInfo" object; the result becomes the only element of
	 * "network_adapters".
	 */
	public final HashMap<String,String> snmpNetworksInfo = new HashMap<>();
	/**
	 * This map and the printer input, output, marker and supply maps are each applied to every
	 * element of an array section, producing one sub-entity object per element.
	 */
	public final HashMap<String,String> snmpSwitchPorts = new HashMap<>();
	public final HashMap<String,String> snmpPrinterInput = new HashMap<>();
	public final HashMap<String,String> snmpPrinterOutput = new HashMap<>();
	/**
	 * These per-family maps fill top-level asset fields, but only when the asset's type, or one of
	 * its parent types, is that family's component type.
	 */
	public final HashMap<String,String> printerAsset = new HashMap<>();
	public final HashMap<String,String> routerAsset = new HashMap<>();
	public final HashMap<String,String> switchAsset = new HashMap<>();
	public final HashMap<String,String> firewallAsset = new HashMap<>();
	public final HashMap<String,String> ipsAsset = new HashMap<>();
	public final HashMap<String,String> ntpAsset = new HashMap<>();
	public final HashMap<String,String> rackAsset = new HashMap<>();
	public final HashMap<String,String> storageDeviceAsset = new HashMap<>();
	/**
	 * Read only by the three NetApp array sections, which run only for storage device types.
	 */
	private final HashMap<String,String> snmpNetAppVolume = new HashMap<>();
	private final HashMap<String,String> snmpNetAppPhysicalDisk = new HashMap<>();
	private final HashMap<String,String> snmpNetAppAggregator = new HashMap<>();
	public final HashMap<String,String> upsAsset = new HashMap<>();
	public final HashMap<String,String> videoEncoderAsset = new HashMap<>();
	public final HashMap<String,String> snmpPrinterMarker = new HashMap<>();
	public final HashMap<String,String> snmpPrinterMarkerSupply = new HashMap<>();
	public final HashMap<String,String> snmpRouterInterfaces = new HashMap<>();
	
	
	/**
	 * Parameters: specialParams supplies Device_Name, Component_Type_Id, Vendor_Id and
	 * Product_Name. props supplies siteId, auditToken and a scanType fallback. disObj receives the
	 * saved asset id. Any exception rolls back the inner transaction and is rethrown, and the
	 * caller's transaction is resumed in every case.
	 */
	public void handleSnmpScan(DiscoveryObject disObj, JSONObject snmpJson, JSONObject specialParams, HashMap props) throws Exception {
		// Captured only in the branch that protects a type set by a non-scan source; after the
		// save they decide whether a mismatch row is written.
		String mismatchProduct = null;
		String mismatchDiscoveredPT = null;
		String mismatchAsset = null;
		String oldProductTypeNameForMismatch = null;
		// Declared outside the try so the catch can roll back the new transaction and the finally
		// can resume the old one.
		TransactionManager txnNew = null;
		Transaction txnOld = null;
		// Filled from the successful add or update and consumed only after commit, so sync rules
		// see committed data.
		List<EntityEvent> currentScanEvents = new ArrayList();
		try {
			String name = null;
			String deviceNameObtainedFromDevice = null;
			String ip = null;
			Long compId = null;
			Long vendroId = null;
			String prodName = null;
			String deviceName = null;
			Long availableResourceId = null;
			JSONObject inputJson = new JSONObject();
			// The casts require Component_Type_Id and Vendor_Id to be Long and the names to be
			// String. A wrong type throws ClassCastException before any transaction is started, so
			// there is nothing to roll back or resume.
			if(specialParams.has("Device_Name"))
				name = (String)specialParams.get("Device_Name");
			if(specialParams.has("Component_Type_Id"))
				compId =  (Long)specialParams.get("Component_Type_Id");
			if(specialParams.has("Vendor_Id"))
				vendroId = (Long)specialParams.get("Vendor_Id");
			if(specialParams.has("Product_Name"))
				prodName = (String)specialParams.get("Product_Name");
			// IPADDRESSES is read as one string and matched as a whole against the asset's
			// IPADDRESSES column.
			if(snmpJson.has("Resources")){
				JSONObject resourcesJson = snmpJson.getJSONObject("Resources");
				if(resourcesJson.has("SYSNAME")){
					deviceNameObtainedFromDevice = (String)resourcesJson.get("SYSNAME");
				}
				if(resourcesJson.has("IPADDRESSES")){
					ip = (String)resourcesJson.get("IPADDRESSES");	
				}
			}
			try {
				InetAddress addr = InetAddress.getByName(name);  
				deviceName = addr.getHostName().trim();
			} catch (Exception ex) {
				LOGGER.log(Level.SEVERE, "Exception while handle SNMP data {0}", new Object[]{ex});
			}
			LOGGER.log(Level.SEVERE, "Device_Name: "+name+" Device_Name(ping): "+deviceName+" Sys_Name: "+deviceNameObtainedFromDevice+" IP: "+ip);
     	    // Resources is joined to NetworkInfo on RESOURCEID = WORKSTATIONID, so an IP in
     	    // Device_Name can also match an adapter address recorded for the asset.
     	    SelectQuery sq = new SelectQueryImpl(Table.getTable("Resources"));
		   	String[] base = {"RESOURCEID"};
	  	  	String[] ref = {"WORKSTATIONID"};
		    Join j = new Join("Resources","NetworkInfo", base, ref, 1);
		    sq.addJoin(j);
		    Criteria cri = null;
		    if(deviceName != null){
		    	cri = new Criteria(Column.getColumn("Resources", "RESOURCENAME"), deviceName, 0,false);
		    }
		    if(deviceNameObtainedFromDevice != null){
		    	if(cri != null){
		    		cri = cri.or(new Criteria(Column.getColumn("Resources", "RESOURCENAME"), deviceNameObtainedFromDevice, 0,false));
		    	}else{
		    		cri = new Criteria(Column.getColumn("Resources", "RESOURCENAME"), deviceNameObtainedFromDevice, 0,false);
		    	}
		    }
		    if(ip != null){
		    	if(cri != null){
		    		cri = cri.or(new Criteria(Column.getColumn("Resources", "IPADDRESSES"), ip, 0,false));
		    	}else{
		    		cri = new Criteria(Column.getColumn("Resources", "IPADDRESSES"), ip, 0,false);
		    	}
		    }
		    if(name != null){
		    	if(cri != null){
		    		cri = cri.or(new Criteria(Column.getColumn("Resources", "RESOURCENAME"), name, 0,false));
		    	}else{
		    		cri = new Criteria(Column.getColumn("Resources", "RESOURCENAME"), name, 0,false);
		    	}
		    	// The name may be an IP address; match it against network adapter IPs as well
		    	if(ScanUtil.getInstance().isValidIp(name)){
		    		cri = cri.or(new Criteria(Column.getColumn("NetworkInfo", "IPADDRESS"), name, 0,false));
		    	}
		    }		    
		    sq.setCriteria(cri);
		    sq.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
		    // Only RESOURCEID is selected. When several assets match, the first returned row wins,
		    // so the chosen asset depends on row order.
		    DataObject dObject = DataAccessUtil.getInstance().get(sq);
		    if(dObject.containsTable("Resources")){
		    	Row resourceRow = dObject.getFirstRow("Resources");
		    	availableResourceId = (Long)resourceRow.get("RESOURCEID");
		    }
		    LOGGER.log(Level.INFO, "Existing Device identified: " + availableResourceId);
		    // The audit text defaults to the plain success message and switches to the "updated"
		    // message once an existing asset is known.
		    SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		    String auditComments = bnd.getString("sdp.asset.scan.inventory.success");
		    // The scan type name comes from the discovery constant for the object's scan type id;
		    // props "scanType" is used only when that yields null.
		    String scanType = NodeDiscovery.getInstance().getDiscoveryConstantString(disObj.getScanTypeId());
			if(scanType == null){
				scanType = (String)props.get("scanType");
			}
		   	String scanMode = null;
		    // The caller's transaction is suspended and a new one begun; every write until commit
		    // belongs to it. The finally block resumes the suspended one even after a failure.
		    txnOld = ResourcesUtil.getInstance().getUserTransaction().suspend();
		    txnNew = ResourcesUtil.getInstance().getUserTransaction();
		    txnNew.begin();
		    String auditToken = (String)props.get("auditToken"); 
		    // The token is fetched or created inside the new transaction, so a later failure rolls
		    // its creation back as well.
		    Long scanTokenId = getOrGenerateToken(availableResourceId, auditToken, scanType); 
			if(availableResourceId != null){
		    	auditComments = bnd.getString("sdp.asset.scan.inventory.success.updated");
		   	}
			// scanMode is still null here. The returned history JSON is later merged into the API
			// input and also passed to every modify-type call.
			JSONObject assetHistoryJson = getAssetHistoryJson(scanType, scanMode, null, "COMPLETE", auditComments, -1, scanTokenId); 
		    // The license check blocks only new assets; an asset that already exists is always
		    // updated even when the count is used up.
		    boolean isLicenseExhausted = !AssetUtil.getInstance().isLicenseCountAvailable();
            if(availableResourceId == null && isLicenseExhausted){
            	LOGGER.log(Level.INFO, "Asset license maxed out");
            	ServiceDeskException se = new ServiceDeskException();
           		se.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_LICENSE_WSCOUNT_VIOLATION"));
           		throw se;
            }
            // Exclusion is tested for four identities in order: Device_Name, sysname, resolved
            // host name, then IP. The first hit throws ER_WS_EXCLUDED, which the outer catch rolls
            // back and rethrows.
            Boolean isExcludeFromScanName = DiscoveryUtil.getInstance().isExcludeFromScan(name);
            if(isExcludeFromScanName){
           		String deviceList = "Asset Excluded during audit: " + name;
           		LOGGER.log(Level.INFO, deviceList);
                ServiceDeskException se = new ServiceDeskException();
                se.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_WS_EXCLUDED"));
                throw se;
            }
            Boolean isExcludeFromScanDevice = DiscoveryUtil.getInstance().isExcludeFromScan(deviceNameObtainedFromDevice);
            if(isExcludeFromScanDevice){
           		String deviceList = "Asset Excluded during audit: (sysname) " + deviceNameObtainedFromDevice;
           		LOGGER.log(Level.INFO, deviceList);
                ServiceDeskException se = new ServiceDeskException();
                se.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_WS_EXCLUDED"));
                throw se;
            }
            Boolean isExcludeFromScanPing = DiscoveryUtil.getInstance().isExcludeFromScan(deviceName);
            if(isExcludeFromScanPing){
           		String deviceList = "Asset Excluded during audit: (ping) " + deviceName;
           		LOGGER.log(Level.INFO, deviceList);
                ServiceDeskException se = new ServiceDeskException();
                se.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_WS_EXCLUDED"));
                throw se;
            }
            Boolean isExcludeFromScanIP = DiscoveryUtil.getInstance().isExcludeFromScan(ip);
            if(isExcludeFromScanIP){
           		String deviceList = "Asset Excluded during audit: (IP) " + ip; 
           		LOGGER.log(Level.INFO, deviceList);
                ServiceDeskException se = new ServiceDeskException();
                se.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_WS_EXCLUDED"));
                throw se;
            }
          	Boolean isScanDisabled = false;
            // The scan-disabled flag is looked up only for existing assets; a new asset can't be
            // disabled.
            if(availableResourceId != null){
            	isScanDisabled = DiscoveryUtil.getInstance().isScanDisabled(availableResourceId);
            }
          	if(isScanDisabled){
           		ServiceDeskException se = new ServiceDeskException();
           		se.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_STATE_SCAN_DISABLED"));
           		throw se;
            }
			
           	//add or modify component
           	String apiURL = null;
           	Long finalCompId = null;
           	Long prodId = null;
           	
           	// The whole EntityDefinition table is loaded once and reused for the display-name
           	// lookup and by the modify-type calls.
           	DataObject entDob = DataAccessUtil.getInstance().get("EntityDefinition", (Criteria) null);
       	   
 	  	  	DataObject assetDO = null;
       	   
	  	  	// SOURCEID of the operation source named SCAN, compared below with the source that
	  	  	// last changed the asset's product type.
	  	  	Long scanSourceId = (Long)DataAccessUtil.getInstance().get("OperationSource", new Criteria(Column.getColumn("OperationSource", "NAME"), "SCAN", 0)).getFirstRow("OperationSource").get("SOURCEID");
	  	  	Long oldProductTypeId = null;
	  	  	Long lastProdTypeModifiedSource = null;
	  	  	// For an existing asset, its current product type (ENTITY_ID) and the source that last
	  	  	// set that type are read from its Resources row.
	  	  	if(availableResourceId != null) {
	  	  		assetDO = DataAccessUtil.getInstance().get("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), availableResourceId, 0));
	  	  		oldProductTypeId = (Long) assetDO.getFirstRow("Resources").get("ENTITY_ID");
	  	  		lastProdTypeModifiedSource = (Long) assetDO.getFirstRow("Resources").get("PRODUCT_TYPE_LAST_MODIFIED_SOURCE");
	  	  	}
	  	  	// Marks modify-type calls as coming from a scan.
	  	  	HashMap<String,Boolean> transientMap = new HashMap<String,Boolean>();
	  	    transientMap.put("FROM_SCAN", Boolean.TRUE);
	  	    
			finalCompId = compId;
			
			// The type of an existing asset is protected when its last change came from a non-scan
			// source, and also when no source is recorded, since null never equals scanSourceId.
			// In that case an incompatible scanned type either throws a mismatch or, when
			// MODIFY_TYPE_IF_INCOMPATIBLE is "true", replaces the old type. An equal or compatible
			// type keeps the old one.
			if(availableResourceId != null && !(scanSourceId.equals(lastProdTypeModifiedSource))) {
				
				Boolean modifyType = false;
				
				// Example: old type 5 and scanned type 5 go to the else branch and keep 5. Old 5
				// and scanned 7, if compatible, also keep 5. If incompatible and the config value
				// is not "true", ER_PRODUCTTYPE_PRODUCT_MISMATCH is thrown.
				if(!oldProductTypeId.equals(finalCompId) && !ProductTypeEntityUtil.getInstance().isCompatibleForInstance(oldProductTypeId, finalCompId)) {
				
					LOGGER.log(Level.INFO,"Old PT and New PT incompatible");
					
					if("true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("MODIFY_TYPE_IF_INCOMPATIBLE", "SCAN"))) {
						
						ServiceDeskUtil.getInstance().populateSystemLog("Scan", "Scan", "MODIFY_TYPE_IF_INCOMPATIBLE is true so PT is modified from "+oldProductTypeId+" to "+finalCompId, "INFO", 2, 4);
						modifyType = true;
					}
					else {
						ServiceDeskException se = new ServiceDeskException();
						se.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_PRODUCTTYPE_PRODUCT_MISMATCH"));
						throw se;
					}
					
				}
				else {
					finalCompId = oldProductTypeId;
				}
				// The first call passes true with no type. Only if it returns null is a second
				// call made with false and finalCompId.
				JSONObject productJsonRes = AssetUtil.getInstance().getOrAddProduct(true, prodName, null, null);
				if(productJsonRes == null) {
					productJsonRes = AssetUtil.getInstance().getOrAddProduct(false, prodName, null, finalCompId);
				}
				
				if(productJsonRes != null){
					prodId = productJsonRes.optLong("id");
					// The product's own type, from all_product_type, must equal or be compatible
					// with the asset type already settled; otherwise the scan fails with a
					// mismatch.
					Long productProdId = productJsonRes.getJSONObject("all_product_type").getLong("id");
					if(!productProdId.equals(finalCompId) && !ProductTypeEntityUtil.getInstance().isCompatibleForInstance(productProdId, finalCompId)){
						ServiceDeskException se = new ServiceDeskException();
						se.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_PRODUCTTYPE_PRODUCT_MISMATCH"));
						throw se;
					}
					// Records the product name, the product's product_type name, the asset name
					// and the old type's display name. The mismatch row is written after the save,
					// and only when the discovered type name differs from the old one.
					mismatchProduct = productJsonRes.getString("name");
					mismatchDiscoveredPT = productJsonRes.getJSONObject("product_type").getString("name");
					mismatchAsset = AssetUtil.getInstance().getAssetName(availableResourceId);
					oldProductTypeNameForMismatch = (String) entDob.getValue("EntityDefinition", "DISPLAY_NAME", new Criteria(Column.getColumn("EntityDefinition", "ENTITY_ID"), oldProductTypeId, 0));
				}
				
				// Runs after the product is resolved so the new prodId goes with the type change.
				if(modifyType) {
					ScanDataAPIUtil.getInstance().invokeModifyType(entDob, prodId, finalCompId, oldProductTypeId, availableResourceId, null, transientMap, assetHistoryJson);
				}
			} 
			else {
				// Reached for a new asset, or for an existing one whose type was last set by a
				// scan. A null, blank or "-" product name becomes "Unknown " plus the component
				// type name; for a type named Router that gives "Unknown Router".
				if(prodName == null || prodName.trim().equals("") || prodName.trim().equals("-")) {
					DataObject proTypeDob = DataAccessUtil.getInstance().get("ComponentType", (Criteria) null);
					String compDisplayName = (String) proTypeDob.getDataObject("ComponentType", new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"), finalCompId, 0)).getFirstRow("ComponentType").get("COMPONENTTYPENAME");
					prodName = "Unknown "+compDisplayName;
				}
				
				// A product that is found must have a compatible type. When none is found, the
				// second call with finalCompId supplies prodId, or leaves it null if that also
				// returns nothing.
				JSONObject productJsonRes = AssetUtil.getInstance().getOrAddProduct(true, prodName, null, null);
				if(productJsonRes != null){
					prodId = productJsonRes.getLong("id");
					Long productProdId = productJsonRes.getJSONObject("all_product_type").getLong("id");
					if(!productProdId.equals(finalCompId) && !ProductTypeEntityUtil.getInstance().isCompatibleForInstance(productProdId, finalCompId)){
						ServiceDeskException se = new ServiceDeskException();
						se.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_PRODUCTTYPE_PRODUCT_MISMATCH"));
						throw se;
					}
				} 
				else{
					
					JSONObject productJsonRes2 = AssetUtil.getInstance().getOrAddProduct(false, prodName, null, finalCompId);
					if(productJsonRes2 != null){
						prodId = productJsonRes2.getLong("id");
					} 
					
				}
				
				// Here the scan owns the type, so an existing asset is moved to the scanned type
				// whenever the two differ.
				if(availableResourceId != null && !(oldProductTypeId.equals(finalCompId))) {
					ScanDataAPIUtil.getInstance().invokeModifyType(entDob, prodId, finalCompId, oldProductTypeId, availableResourceId, null, transientMap, assetHistoryJson);
				}
				
			}
			
			// The entity definition of the final type supplies the API name. That name selects the
			// entity used for the metainfo call, the field lookups and the add or update.
			Row entityRow = DataAccessUtil.getInstance().get("EntityDefinition", new Criteria(Column.getColumn("EntityDefinition", "ENTITY_ID"), finalCompId, 0)).getFirstRow("EntityDefinition");
			apiURL = (String)entityRow.get("API_NAME");
			
			HashSet<String> ptFields = new HashSet<String>();
			// Collects the type's user-defined field keys from the metainfo response. On any
			// failure ptFields stays empty and no AssetAdditionalFields entry is copied.
			try {
				String apiPluralURL = (String) entityRow.get("API_PLURAL_NAME");
				APIRequest req = SDPAPIUtil.invokeConvenienceOperation(apiURL, null, apiPluralURL+"/_metainfo", EntityOperation.GET, null, null, "metainfo", null, false, false, false, false, null, false);
				JSONObject response =  (JSONObject)req.result.er.getData();
				if(response!=null && !response.isEmpty() && response.has("fields") && response.getJSONObject("fields").has("udf_fields")){
					LOGGER.log(Level.SEVERE, "PT field list fetched successfully");
					JSONObject fieldsJsonObj = response.getJSONObject("fields").getJSONObject("udf_fields").getJSONObject("fields");
					Iterator<String> keys = fieldsJsonObj.keys();
					while(keys.hasNext()) {
						String key = keys.next();
						ptFields.add(key);
					}
				}
				else {
					LOGGER.log(Level.SEVERE, "Exception while asset json fetch");
				}
			} catch(Exception e) {
				LOGGER.log(Level.SEVERE, "Exception while asset json: {0}", new Object[] {e});
			}
			
			//for SNMP name over DnsName (full)
			String sysnameOverDnsname = GlobalConfigUtil.getInstance().getGlobalConfigValue("SYSNAME_OVER_DNSNAME", "SNMPSCAN", "false");
			boolean isSecondaryCheckRequired = true;
			if(sysnameOverDnsname != null && !("0".equals(sysnameOverDnsname)))
			{
				if(("1".equals(sysnameOverDnsname)) && deviceNameObtainedFromDevice != null) 
				{
					name = deviceNameObtainedFromDevice;
					isSecondaryCheckRequired = false;
					LOGGER.log(Level.INFO, "Add Asset -> Setting Sysname as device name");
				}
				else if(("2".equals(sysnameOverDnsname))) // fetch IP
				{
					// A non-IP name is resolved forward, and only a valid IP result replaces it.
					// If resolution fails, the name is kept and the secondary check still runs.
					if(!ScanUtil.getInstance().isValidIp(name)){
						try {
							InetAddress addr = InetAddress.getByName(name);
							String address = addr.getHostAddress();
							if(ScanUtil.getInstance().isValidIp(address)) {
								isSecondaryCheckRequired = false;
								name = address;
								LOGGER.log(Level.INFO, "Add Asset -> Setting IP Address after Inet as device name");
							} 					
						} catch (Exception ex) {
							LOGGER.log(Level.SEVERE, "Problem while fetching IP Address of the device. {0}", new Object[] {ex});
		
						}					
					}
					else
					{
						// The name is already an IP, so it stays as the asset name.
						isSecondaryCheckRequired = false;
						LOGGER.log(Level.INFO, "Add Asset -> Setting IP Address as device name");
					}
				}
			}
				
			// A name that is still an IP is replaced by its reverse-resolved host name. The
			// sysname fallback below runs only when resolution throws and the name still equals
			// the original IP.
			if(name != null && isSecondaryCheckRequired && ScanUtil.getInstance().isValidIp(name)){
				String deviceNameAsIP = name;
				Boolean dnsNameFound = false;
				try {
					InetAddress addr = InetAddress.getByName(name);
					name = addr.getHostName().trim();
					LOGGER.log(Level.INFO, "Setting DNS Name after Inet as device name");
					dnsNameFound = true;
				} catch (Exception ex) {
					LOGGER.log(Level.INFO, "Problem while fetching DNS name of the device {0}", new Object[] {ex});
				}
					
				if(!dnsNameFound){ // No DNS name resolved; fall back to the SNMP sysname
					if (name.equals(deviceNameAsIP)&& deviceNameObtainedFromDevice != null) {
						name = deviceNameObtainedFromDevice;
						LOGGER.log(Level.INFO, "Setting Sys name as device name");
					}
				}
			}
			LOGGER.log(Level.INFO, "##: Final Name of the asset while adding :## >> " + name);
			
			// The type plus all its ancestors. A subtype of Printer therefore still receives
			// printer sections, because each family section checks for its type id in this list.
			List<Long>  parentCts = SDModuleUtil.getParentModules(finalCompId);
			parentCts.add(finalCompId);
			
			// The family type ids are looked up by name on every call and compared against
			// parentCts.
			Long componentTypeIdPrinter = AssetUtil.getInstance().getComponentTypeId("Printer", true);
		    Long componentTypeIdSwitch = AssetUtil.getInstance().getComponentTypeId("Switch", true);
		    Long componentTypeIdRouter = AssetUtil.getInstance().getComponentTypeId("Router", true);
		    Long componentTypeIdFirewall = AssetUtil.getInstance().getComponentTypeId("Firewall", true);
		    Long componentTypeIdVideoencoder = AssetUtil.getInstance().getComponentTypeId("Video Encoder", true);
		    Long componentTypeIdIps = AssetUtil.getInstance().getComponentTypeId("IPS", true);
		    Long componentTypeIdNtp = AssetUtil.getInstance().getComponentTypeId("NTP", true);
		    Long componentTypeIdRack = AssetUtil.getInstance().getComponentTypeId("Rack", true);
		    Long componentTypeIdUps = AssetUtil.getInstance().getComponentTypeId("Ups", true);
		    Long componentTypeIdStoragedevice = AssetUtil.getInstance().getComponentTypeId("Storage Device", true);
		    		    
		    Entity parentEntity = Entity.getByName(apiURL);

		    // Name and product are set before the sections are copied, and "name" is skipped below
		    // so the chosen name survives.
		    setValueForField(parentEntity, parentEntity.getFieldByName("name"), name, inputJson);
		    setValueForField(parentEntity, parentEntity.getFieldByName("product"), prodId, inputJson);
			// Every top-level scan key is visited. Keys with no branch, or whose family type isn't
			// in parentCts, are ignored.
			for(String key : snmpJson.keySet()){
				if("Resources".equals(key)){
					
					JSONObject resourceJson = snmpJson.getJSONObject(key);
					for(Map.Entry<String, String> entry : this.snmpResources.entrySet()){
						// Besides the reserved "name", an entry is skipped when the section lacks
						// its scan key, so absent values never overwrite fields.
						if("name".equals(entry.getKey()) || !resourceJson.has(entry.getValue())){ // skip name , duplicate
							continue;
						}
						setValueForField(parentEntity, parentEntity.getFieldByName(entry.getKey()), resourceJson.get(entry.getValue()), inputJson);
					}
				} 
				else if("AssetAdditionalFields".equals(key)) {

					// Only keys whose lower-cased form is a user-defined field of the type are
					// copied, keeping their original case. The udf_fields object is added only
					// when something matched.
					JSONObject udfJson = new JSONObject();

					JSONObject rawJson = snmpJson.getJSONObject(key);
					Iterator keys = rawJson.keys();
					while(keys.hasNext()) {
						String rKey = (String)keys.next();
						String rValue = rawJson.getString(rKey);
						if(ptFields.contains(rKey.toLowerCase())) {
							udfJson.put(rKey, rValue);
						}
					}
					if(udfJson != null && !udfJson.isEmpty()){
						inputJson.put("udf_fields", udfJson);
					}
				}
				else if("NetworkInfo".equals(key)){
					// Only mapped keys present in the object are written. An empty result adds no
					// network_adapters entry.
					JSONObject outJson = new JSONObject();
					JSONObject inJson = snmpJson.getJSONObject(key);
					
					Entity networkParentEntity = Entity.getByName("asset_sub_network_adapter");
				    for(Map.Entry<String, String> entry : this.snmpNetworksInfo.entrySet()){
				    	if(inJson.has(entry.getValue())){
				    		setValueForField(networkParentEntity, networkParentEntity.getFieldByName(entry.getKey()), inJson.get(entry.getValue()), outJson);
				    	} 
					}
				    if(outJson != null && !outJson.isEmpty()){
				    	JSONArray finalOut = new JSONArray();
				    	finalOut.put(outJson);
				    	inputJson.put("network_adapters", finalOut);
				    }
				} 
				else if("RouterAsset".equals(key) && parentCts.contains(componentTypeIdRouter)){
					JSONObject resourceJson = snmpJson.getJSONObject(key);
					for(Map.Entry<String, String> entry : this.routerAsset.entrySet()){
						if(resourceJson.has(entry.getValue())){
							setValueForField(parentEntity, parentEntity.getFieldByName(entry.getKey()), resourceJson.get(entry.getValue()), inputJson);
						}
					}
				}
				else if("NetworkDeviceInterfaces".equals(key) && parentCts.contains(componentTypeIdRouter)){
					// Each interface becomes one sub-entity object. Elements that produce no
					// fields are dropped, and "interfaces" is set only when at least one object
					// remains. The other array sections below follow the same pattern.
					JSONArray outPorts = new JSONArray();
					
					JSONArray netIns= snmpJson.getJSONArray(key);
					
					Entity routerEntity = Entity.getByName("asset_sub_device_interface");
					for(int i=0; i < netIns.length(); i++){
						JSONObject outPort = new JSONObject();
						JSONObject portJson = netIns.getJSONObject(i);
						for(Map.Entry<String, String> entry : this.snmpRouterInterfaces.entrySet()){
							if(portJson.has(entry.getValue())){
								setValueForField(routerEntity, routerEntity.getFieldByName(entry.getKey()), portJson.get(entry.getValue()), outPort);
							} 
						}
						if(outPort != null && !outPort.isEmpty()){
							outPorts.put(outPort);
						}
					}
					
					if(outPorts != null && !outPorts.isEmpty()){
						inputJson.put("interfaces", outPorts);
					}
				}
				else if("SwitchAsset".equals(key)  && parentCts.contains(componentTypeIdSwitch)){
					JSONObject resourceJson = snmpJson.getJSONObject(key);
					for(Map.Entry<String, String> entry : this.switchAsset.entrySet()){
						if(resourceJson.has(entry.getValue())){
							setValueForField(parentEntity, parentEntity.getFieldByName(entry.getKey()), resourceJson.get(entry.getValue()), inputJson);
						}
					}
				}
				else if("SwitchPort".equals(key)  && parentCts.contains(componentTypeIdSwitch)){
					// Switch ports are kept only for assets whose type is Switch or one of its
					// subtypes.
					JSONArray outPorts = new JSONArray();
					
					JSONArray sPorts= snmpJson.getJSONArray(key);
					
					Entity spParentEntity = Entity.getByName("asset_sub_switch_port");
					for(int i=0; i< sPorts.length() ; i++){
						JSONObject outPort = new JSONObject();
						JSONObject portJson = sPorts.getJSONObject(i);
						for(Map.Entry<String, String> entry : this.snmpSwitchPorts.entrySet()){
							if(portJson.has(entry.getValue())){
								setValueForField(spParentEntity, spParentEntity.getFieldByName(entry.getKey()), portJson.get(entry.getValue()), outPort);
							}
						}
						if(outPort != null && !outPort.isEmpty()){
							outPorts.put(outPort);
						}
					}
					
					if(outPorts != null && !outPorts.isEmpty()){
						inputJson.put("switch_ports", outPorts);
					}
				} 
				else if("PrinterAsset".equals(key)  && parentCts.contains(componentTypeIdPrinter)){
					JSONObject resourceJson = snmpJson.getJSONObject(key);
					for(Map.Entry<String, String> entry : this.printerAsset.entrySet()){
						if(resourceJson.has(entry.getValue())){
							setValueForField(parentEntity, parentEntity.getFieldByName(entry.getKey()), resourceJson.get(entry.getValue()), inputJson);
						}
					}
				} 
				else if("PrinterInputSubUnits".equals(key)  && parentCts.contains(componentTypeIdPrinter)){
					// Printer input, output, marker and marker supply arrays go to their own
					// sub-entity lists under the same printer-type check.
					JSONArray outPorts = new JSONArray();
					
					JSONArray sPorts= snmpJson.getJSONArray(key);
					
					Entity spParentEntity = Entity.getByName("asset_sub_input_unit");
					for(int i=0; i < sPorts.length() ; i++){
						JSONObject outPort = new JSONObject();
						JSONObject portJson = sPorts.getJSONObject(i);
						for(Map.Entry<String, String> entry : this.snmpPrinterInput.entrySet()){
							if(portJson.has(entry.getValue())){
								setValueForField(spParentEntity, spParentEntity.getFieldByName(entry.getKey()), portJson.get(entry.getValue()), outPort);
							}
						}
						if(outPort != null && !outPort.isEmpty()){
							outPorts.put(outPort);
						}
					}
					
					if(outPorts != null && !outPorts.isEmpty()){
						inputJson.put("input_units", outPorts);
					}
				}
				else if("PrinterOutputSubUnits".equals(key)  && parentCts.contains(componentTypeIdPrinter)){
					JSONArray outPorts = new JSONArray();
					
					JSONArray sPorts= snmpJson.getJSONArray(key);
					
					Entity spParentEntity = Entity.getByName("asset_sub_output_unit");
					for(int i=0; i< sPorts.length() ; i++){
						JSONObject outPort = new JSONObject();
						JSONObject portJson = sPorts.getJSONObject(i);
						for(Map.Entry<String, String> entry : this.snmpPrinterOutput.entrySet()){
							if(portJson.has(entry.getValue())){
								setValueForField(spParentEntity, spParentEntity.getFieldByName(entry.getKey()), portJson.get(entry.getValue()), outPort);
							}
						}
						if(outPort != null && !outPort.isEmpty()){
							outPorts.put(outPort);
						}
					}
					
					if(outPorts != null && !outPorts.isEmpty()){
						inputJson.put("output_units", outPorts);
					}
				}
				else if("PrinterMarkerSubUnits".equals(key)  && parentCts.contains(componentTypeIdPrinter)){
					JSONArray outPorts = new JSONArray();
					
					JSONArray sPorts= snmpJson.getJSONArray(key);
					
					Entity spParentEntity = Entity.getByName("asset_sub_marker_sub_unit");
					for(int i=0; i< sPorts.length() ; i++){
						JSONObject outPort = new JSONObject();
						JSONObject portJson = sPorts.getJSONObject(i);
						for(Map.Entry<String, String> entry : this.snmpPrinterMarker.entrySet()){
							if(portJson.has(entry.getValue())){
								setValueForField(spParentEntity, spParentEntity.getFieldByName(entry.getKey()), portJson.get(entry.getValue()), outPort);
							}
						}
						if(outPort != null && !outPort.isEmpty()){
							outPorts.put(outPort);
						}
					}
					
					if(outPorts != null && !outPorts.isEmpty()){
						inputJson.put("marker_sub_units", outPorts);
					}
				}
				else if("PrinterMarkerSuppSubUnits".equals(key)  && parentCts.contains(componentTypeIdPrinter)){
					JSONArray outPorts = new JSONArray();
					
					JSONArray sPorts= snmpJson.getJSONArray(key);
					
					Entity spParentEntity = Entity.getByName("asset_sub_marker_supply_unit");
					for(int i=0; i< sPorts.length() ; i++){
						JSONObject outPort = new JSONObject();
						JSONObject portJson = sPorts.getJSONObject(i);
						for(Map.Entry<String, String> entry : this.snmpPrinterMarkerSupply.entrySet()){
							if(portJson.has(entry.getValue()) ){
								setValueForField(spParentEntity, spParentEntity.getFieldByName(entry.getKey()), portJson.get(entry.getValue()), outPort);
							}
						}
						if(outPort != null && !outPort.isEmpty() ){
							outPorts.put(outPort);
						}
					}
					
					if(outPorts != null && !outPorts.isEmpty()){
						inputJson.put("marker_supply_units", outPorts);
					}
				}
				else if("FirewallAsset".equals(key)  && parentCts.contains(componentTypeIdFirewall)){
					JSONObject resourceJson = snmpJson.getJSONObject(key);
					for(Map.Entry<String, String> entry : this.firewallAsset.entrySet()){
						if(resourceJson.has(entry.getValue())){
							setValueForField(parentEntity, parentEntity.getFieldByName(entry.getKey()), resourceJson.get(entry.getValue()), inputJson);
						}
					}
				}
				else if("IPSAsset".equals(key)  && parentCts.contains(componentTypeIdIps)){
					JSONObject resourceJson = snmpJson.getJSONObject(key);
					for(Map.Entry<String, String> entry : this.ipsAsset.entrySet()){
						if(resourceJson.has(entry.getValue())){
							setValueForField(parentEntity, parentEntity.getFieldByName(entry.getKey()), resourceJson.get(entry.getValue()), inputJson);
						}
					}
				}
				else if("NTPAsset".equals(key)  && parentCts.contains(componentTypeIdNtp)){
					JSONObject resourceJson = snmpJson.getJSONObject(key);
					for(Map.Entry<String, String> entry : this.ntpAsset.entrySet()){
						if(resourceJson.has(entry.getValue())){
							setValueForField(parentEntity, parentEntity.getFieldByName(entry.getKey()), resourceJson.get(entry.getValue()), inputJson);
						}
					}
				}
				else if("RackAsset".equals(key)  && parentCts.contains(componentTypeIdRack)){
					JSONObject resourceJson = snmpJson.getJSONObject(key);
					for(Map.Entry<String, String> entry : this.rackAsset.entrySet()){
						if(resourceJson.has(entry.getValue())){
							setValueForField(parentEntity, parentEntity.getFieldByName(entry.getKey()), resourceJson.get(entry.getValue()), inputJson);
						}
					}
				}
				else if("StorageDeviceAsset".equals(key)  && parentCts.contains(componentTypeIdStoragedevice)){
					JSONObject resourceJson = snmpJson.getJSONObject(key);
					for(Map.Entry<String, String> entry : this.storageDeviceAsset.entrySet()){
						if(resourceJson.has(entry.getValue())){
							setValueForField(parentEntity, parentEntity.getFieldByName(entry.getKey()), resourceJson.get(entry.getValue()), inputJson);
						}
					}
				}
				else if("UPSAsset".equals(key)  && parentCts.contains(componentTypeIdUps)){
					JSONObject resourceJson = snmpJson.getJSONObject(key);
					for(Map.Entry<String, String> entry : this.upsAsset.entrySet()){
						if(resourceJson.has(entry.getValue())){
							setValueForField(parentEntity, parentEntity.getFieldByName(entry.getKey()), resourceJson.get(entry.getValue()), inputJson);
						}
					}
				}
				else if("VideoEncoderAsset".equals(key)  && parentCts.contains(componentTypeIdVideoencoder)){
					JSONObject resourceJson = snmpJson.getJSONObject(key);
					for(Map.Entry<String, String> entry : this.videoEncoderAsset.entrySet()){
						if(resourceJson.has(entry.getValue())){
							setValueForField(parentEntity, parentEntity.getFieldByName(entry.getKey()), resourceJson.get(entry.getValue()), inputJson);
						}
					}
				}
				else if("NetAppVolumes".equals(key)  && parentCts.contains(componentTypeIdStoragedevice)){
					// The three NetApp arrays require the Storage Device type and use the private
					// NetApp maps.
					JSONArray outPorts = new JSONArray();
					
					JSONArray netIns= snmpJson.getJSONArray(key);
					
					Entity routerEntity = Entity.getByName("asset_sub_netapp_volume");
					for(int i=0; i < netIns.length(); i++){
						JSONObject outPort = new JSONObject();
						JSONObject portJson = netIns.getJSONObject(i);
						for(Map.Entry<String, String> entry : this.snmpNetAppVolume.entrySet()){
							if(portJson.has(entry.getValue())){
								setValueForField(routerEntity, routerEntity.getFieldByName(entry.getKey()), portJson.get(entry.getValue()), outPort);
							} 
						}
						if(outPort != null && !outPort.isEmpty()){
							outPorts.put(outPort);
						}
					}
					
					if(outPorts != null && !outPorts.isEmpty()){
						inputJson.put("netapp_volumes", outPorts);
					}
				}
				else if("NetAppPhysicalDisks".equals(key)  && parentCts.contains(componentTypeIdStoragedevice)){
					JSONArray outPorts = new JSONArray();
					
					JSONArray netIns= snmpJson.getJSONArray(key);
					
					Entity routerEntity = Entity.getByName("asset_sub_netapp_physical_disk");
					for(int i=0; i < netIns.length(); i++){
						JSONObject outPort = new JSONObject();
						JSONObject portJson = netIns.getJSONObject(i);
						for(Map.Entry<String, String> entry : this.snmpNetAppPhysicalDisk.entrySet()){
							if(portJson.has(entry.getValue())){
								setValueForField(routerEntity, routerEntity.getFieldByName(entry.getKey()), portJson.get(entry.getValue()), outPort);
							} 
						}
						if(outPort != null && !outPort.isEmpty()){
							outPorts.put(outPort);
						}
					}
					
					if(outPorts != null && !outPorts.isEmpty()){
						inputJson.put("netapp_physical_disks", outPorts);
					}
				}
				else if("NetAppAggregators".equals(key)  && parentCts.contains(componentTypeIdStoragedevice)){
					JSONArray outPorts = new JSONArray();
					
					JSONArray netIns= snmpJson.getJSONArray(key);
					
					Entity routerEntity = Entity.getByName("asset_sub_netapp_aggregator");
					for(int i=0; i < netIns.length(); i++){
						JSONObject outPort = new JSONObject();
						JSONObject portJson = netIns.getJSONObject(i);
						for(Map.Entry<String, String> entry : this.snmpNetAppAggregator.entrySet()){
							if(portJson.has(entry.getValue())){
								setValueForField(routerEntity, routerEntity.getFieldByName(entry.getKey()), portJson.get(entry.getValue()), outPort);
							} 
						}
						if(outPort != null && !outPort.isEmpty()){
							outPorts.put(outPort);
						}
					}
					
					if(outPorts != null && !outPorts.isEmpty()){
						inputJson.put("netapp_aggregators", outPorts);
					}
				} 
			}
						
		    // History keys are copied to the top level and overwrite any same-named key set from
		    // the scan sections.
		    for(String key : assetHistoryJson.keySet()){
		        inputJson.put(key, assetHistoryJson.get(key));
		    }

		    // SITE: Apply site from scan data
		    Long siteId =  (Long) props.get("siteId");
		    LOGGER.log(Level.INFO, "[SITE-GUARD] SNMP scan :: availableResourceId={0}, scan siteId={1}", new Object[]{availableResourceId, siteId});

		    if (siteId == null) {
		        LOGGER.log(Level.INFO, "[SITE-GUARD] SNMP scan :: siteId is null in scan payload; nothing to apply.");
		    } else if (shouldApplyScanSite(availableResourceId)) {
		        JSONObject siteJson = new JSONObject();
		        siteJson.put("id", siteId);
		        inputJson.accumulate("site", siteJson);
		        inputJson.put("retain_user_site", getRetainUserSiteState());
		        LOGGER.log(Level.INFO, "[SITE-GUARD] SNMP scan :: APPLIED scan Site={0} for resourceId={1} (RETAIN_USER_SITE={2}).", new Object[]{siteId, availableResourceId, getRetainUserSiteState()});
		    } else {
		        LOGGER.log(Level.INFO, "[SITE-GUARD] SNMP scan :: SKIPPED scan Site={0} for resourceId={1} because owner is assigned.", new Object[]{siteId, availableResourceId});
		    }
		   	    
    	  	APIRequest addReq = null;
	   	  	EntityOperation operation = null;
	   	  	Boolean isOldAsset = false;
	   	  	// Sync rule execution is skipped inside the API call because it is triggered
	   	  	// explicitly after commit, using the collected events.
	   	  	HashMap transientObj = new HashMap();
			transientObj.put("FROM_SCAN", Boolean.TRUE);
			transientObj.put("SKIP_SYNC_RULE_EXECUTION", Boolean.TRUE);
			transientObj.put("is_scan_data", true);
	   	    // An existing asset is updated after fillRefEntityIDs fills reference ids into the
	   	    // input; otherwise a new asset is added.
	   	    if(availableResourceId != null){
			    isOldAsset = true;
			    LOGGER.log(Level.INFO, "Going to Update Asset :  ");
	   	  		operation = EntityOperation.UPDATE;
	   	  		ScanDataAPIUtil.getInstance().fillRefEntityIDs(availableResourceId, inputJson, parentEntity.getName());
	   	  		addReq = SDPAPIUtil.invokeUpdateAPI(parentEntity.getName(), availableResourceId, parentEntity.getPath(), inputJson, MDHThreadLocal.getUserId(), true, true, true, false, transientObj, false, false);
	   	  	} else{
	   	  		LOGGER.log(Level.INFO, "Going to Add Asset ");
		   	  	operation = EntityOperation.ADD;
		   	  	addReq = SDPAPIUtil.invokeAddAPI(parentEntity.getName(), parentEntity.getPath(), inputJson, MDHThreadLocal.getUserId(), true, true, true, false, transientObj, false, false);
	   	  	}
		   	// On SUCCESS the id is read from the object under the entity name, which gives the new
		   	// id after an add. On FAILED the first message's error code is thrown, or 4004 when
		   	// there are no messages. Any other status keeps the earlier id.
		   	JSONObject responseObj = addReq.er.getResultJSON(operation);
		   	if (addReq.er.getFinalStatus() == MessageType.SUCCESS) {
		   		LOGGER.log(Level.INFO, "Operation : success");
		   		responseObj = responseObj.getJSONObject(parentEntity.getName());
		   		availableResourceId =  responseObj.getLong("id");
		   		currentScanEvents.addAll(ScanDataAPIUtil.getInstance().createEntityEventsFromQEvents(addReq));
		   	} else if (addReq.er.getFinalStatus() == MessageType.FAILED) {
		   		LOGGER.log(Level.INFO, "Operation : failed!");
		   		ScanUtil.getInstance().printScannedInputData(inputJson);
		   		List<EntityMessages> errMsgs = addReq.er.getMessages();
		   		EntityMessages entityMsg =  errMsgs.get(0);
		   		List<Message> messages =entityMsg.getMessages();
		   		if(messages.size() > 0 ) {
		   			LOGGER.log(Level.SEVERE, "Error message in API : " + entityMsg.getMessages().get(0).getMessageJSON() );
		   			int errorCode =  entityMsg.getMessages().get(0).getErrorCode();
		   			throw new SDPAPIException(errorCode,entityMsg.getMessages().get(0).getMessageJSON());
		   		}
		   		
		   		throw new SDPAPIException(4004);
		   	}
		   	// History is recorded against the final id. The scan token is linked to the resource
		   	// only for a new asset, because an existing id was already known when the token was
		   	// created.
		   	updateLastScanHistory(availableResourceId, scanTokenId, true, disObj); 
		    if(!isOldAsset){
		    	fillResourceIdForScanTokens(scanTokenId, availableResourceId);
		    }
		    disObj.setDeviceId(availableResourceId);

		    // mismatchProduct is set only in the protected-type branch, so this row can't appear
		    // for new or scan-owned assets.
		    if(mismatchProduct != null && !mismatchDiscoveredPT.equals(oldProductTypeNameForMismatch)) {
				addMismatchComponentTypeRow(mismatchAsset, mismatchProduct, mismatchDiscoveredPT, oldProductTypeNameForMismatch, false, null);
			}

		    // Committing before sync rules means a rule failure is only logged and never undoes
		    // the saved scan.
		    if(txnNew != null){
				txnNew.commit();
		    }
		    
		    try {
		    	ScanDataAPIUtil.getInstance().triggerSyncRuleForScan(currentScanEvents);
			} catch(Exception e) {
		    	LOGGER.log(Level.SEVERE, "Exception while triggering sync rule for SNMP scan {0}", new Object[]{e});
			}
		}
		catch (Exception e) {
			// Every failure, including the license, exclusion and mismatch errors, rolls back the
			// new transaction when one was started, then propagates to the caller.
			LOGGER.log(Level.SEVERE, "Exception while handle SNMP scan data {0}", new Object[]{e}); 
			if(txnNew != null){
				txnNew.rollback();
			}
			throw e;
		}
		finally {
			// Runs on both success and failure, so the caller's suspended transaction is always
			// resumed once it was taken.
			if(txnOld != null){
				ResourcesUtil.getInstance().getUserTransaction().resume(txnOld);
			}
		}
	}	
}
