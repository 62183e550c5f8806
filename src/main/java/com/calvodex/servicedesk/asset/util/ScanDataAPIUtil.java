/*
 * Serves the asset scan screens and the scan-import path. processLinks and getScanInfoLinks edit
 * or extend a JSON array of action links for one asset, based on integration state, product code,
 * user roles and asset type. showSoftware and getManufacturerName answer lookups for scanned
 * workstations, the latter through a cached pattern map built by getManufacturerList.
 * invokeModifyType, createEntityEventsFromQEvents, triggerSyncRuleForScan, fillRefEntityIDs and
 * handleVMPlatformUpdate support applying scan results: changing an asset's product type,
 * replaying queued events into sync rules, carrying stored ids onto incoming sub-records, and
 * clearing VM host data. The only shared state is the lazily created static instance and the
 * manufacturer cache entry.
 */
package com.calvodex.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.asset.discovery.NodeDiscovery;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.DiscoveryUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.QEvent;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;
import com.calvodex.sdpod.v3api.utils.AssetConstant;
import com.calvodex.sdpod.v3api.utils.AssetDOUtil;
import com.calvodex.sdpod.v3api.utils.AssetModuleEntityUtil;
import com.calvodex.sdpod.v3api.utils.DataSyncUtil;
import com.calvodex.servicedesk.asset.dc.DCAPIChannel;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class to hold the utility methods for Scan Data.
 */
public class ScanDataAPIUtil {

	/**
	 * Lazily created single instance, shared by every caller of getInstance.
	 */
	private static ScanDataAPIUtil util = null;
	private static final Logger LOGGER = Logger.getLogger(ScanDataAPIUtil.class.getName());

	/**
	 * Method to return instance of class.
	 * @return
	 * @throws Exception
	 */
	public static ScanDataAPIUtil getInstance() throws Exception {
		// The instance is created on the first call and the same object is returned afterwards.
		if(util == null) {
			util = new ScanDataAPIUtil();
		}
		return util;
	}

	/**
	 * Method to process links json and return it.
	 * @param apiRequest
	 * @param links
	 * @return
	 * @throws Exception
	 */
	public JSONArray processLinks(APIRequest apiRequest, JSONArray links) throws Exception {
		// Decides which pruning rule applies below; both flags are computed once, before the loop,
		// and reused for every link.
		Boolean isItAsset = AssetModuleEntityUtil.getInstance().isITAsset(apiRequest.entity.getName());
		Long assetId = apiRequest.entityId;
		Boolean isScanDisabled = DiscoveryUtil.getInstance().isScanDisabled(assetId);
		// Walks from the end so that links.remove(i) only shifts entries that have already been
		// visited; a forward loop would skip the entry after each removed one.
		for(int i = links.length()-1; i >= 0; i--) {
			JSONObject linkObject = links.getJSONObject(i);
			// A non-IT asset loses all four scan-related links regardless of roles, while an IT
			// asset keeps them unless the role or scan-state check below fails.
			if(!isItAsset) {
				if(linkObject.has("name")) { 
					if("excluded_from_scan".equals(linkObject.getString("name"))) {
						links.remove(i);
					}
					else if("change_scan_credential".equals(linkObject.getString("name"))) {
						links.remove(i);
					}
					else if("scan_now".equals(linkObject.getString("name"))) {
						links.remove(i);
					}
					else if("links_scan".equals(linkObject.getString("name"))) {
						links.remove(i);
					}
				}
			}
			else { 
				// Only scan_now and links_scan are role-checked; excluded_from_scan and
				// change_scan_credential always stay for IT assets.
				if(linkObject.has("name") && ("scan_now".equals(linkObject.getString("name")) || "links_scan".equals(linkObject.getString("name")))) {
					// Removed when the user lacks the "Scan Now" role or scanning is disabled for
					// this asset, so either condition alone hides both links.
					if(!ServiceDeskUtil.getInstance().isUserContainsRole("Scan Now") || isScanDisabled) {
						links.remove(i);
					}
				}
			}
		}
		// Runs after the removal loop, so the marker object appended here is never examined or
		// pruned by it.
		if(apiRequest.entityId != null) {
			Long resourceId = apiRequest.entityId;
			// Resolves the id of the "AIX" device type to compare with the asset's stored device
			// type.
			Long sshDeviceTypeId = DiscoveryUtil.getInstance().getDeviceTypeId("AIX");
			SelectQuery sq = new SelectQueryImpl(Table.getTable("DiscoveryDetails"));
			sq.addSelectColumn(Column.getColumn("DiscoveryDetails", "RESOURCEID"));
			sq.addSelectColumn(Column.getColumn("DiscoveryDetails", "DEVICETYPEID"));
			sq.setCriteria(new Criteria(Column.getColumn("DiscoveryDetails", "RESOURCEID"), resourceId, QueryConstants.EQUAL));
			DataObject disDo = DataAccessUtil.getInstance().get(sq);
			// With no DiscoveryDetails row for the asset, nothing is appended and the pruned array
			// is returned as is.
			if(disDo.containsTable("DiscoveryDetails")) {
				Long deviceTypeId = disDo.getFirstRow("DiscoveryDetails").getLong("DEVICETYPEID");
				// Appends a marker object with no name or href, not a link, telling the caller to
				// show the software-disabled message when the device types match.
				if(sshDeviceTypeId.equals(deviceTypeId)) {
					JSONObject swMsgJsonObj = new JSONObject();
					swMsgJsonObj.put("toShowSwDisabledMsg", true);
					links.put(swMsgJsonObj);
				}
			}
		}
		return links;
	}
	
	/**
	 * Method to get Scan Info Links
	 * @param apiRequest
	 * @param links
	 * @return
	 * @throws Exception
	 */
	public JSONArray getScanInfoLinks(APIRequest apiRequest, JSONArray links) throws Exception {
		// The resource bundle follows the current user's locale, so every display_name and title
		// added below is localized for that user.
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		ResourceBundle bnd = null;
		bnd = ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(userId));
		Long assetId = apiRequest.entityId;
		String assetName = AssetUtil.getInstance().getAssetName(assetId);
		// Starts empty so that, when the integration check below fails, the later showRC test
		// finds no key and adds no asset-based remote link.
		HashMap<String, Boolean> operationAllowed = new HashMap<>();
		Boolean isScanDisabled = DiscoveryUtil.getInstance().isScanDisabled(assetId);
		// Tool links are only considered when the "UEM Products" integration is on and scanning is
		// not disabled for the asset.
		if(IntegrationUtil.getInstance().isMEAppIntegrated("UEM Products") && !isScanDisabled) {
			operationAllowed = ScanUtil.getInstance().isDCOperationAllowedForNode(assetId);
		 	// operationAllowed is reused further down for the showRC flag, so this call feeds both
		 	// the tools block and the remote-control block.
		 	if(operationAllowed != null && operationAllowed.containsKey("showTools") && operationAllowed.get("showTools")){
				JSONObject responseJSON = DCAPIChannel.getInstance().getProductMeta(DCBundlingUtil.getDCAPIKey());
				// A null response or one without productCode adds no tool links; each block below
				// then checks the code independently, so a code can earn several links.
				if(responseJSON != null && responseJSON.has("productCode")) {
					// Worked example of the blocks below: "DCEE" gets all eight tool links, "RAP"
					// gets four (shut down, chat, system manager, wake on LAN), "PMP" three (shut
					// down, restart, wake on LAN), "VMP" two (shut down, restart); any other code
					// gets none.
					if(responseJSON.optString("productCode").equals("DCEE")) {
						JSONObject lockToolsOptJson = new JSONObject();
			     		lockToolsOptJson.put("display_name", bnd.getString("sdp.admin.dcconfig.lock"));
			     		lockToolsOptJson.put("title", bnd.getString("sdp.admin.dcconfig.lock.title"));
			     		lockToolsOptJson.put("method", "get");
			     		lockToolsOptJson.put("name", "lock");
			     		lockToolsOptJson.put("header", "tools");
			     		// The asset name is appended to the href as is, without encoding.
			     		lockToolsOptJson.put("href", "/DCToolsActions.do?operation=AssetAction&dcaction=Lock&wsName="+assetName);
			     		links.put(lockToolsOptJson);
			     		
			     		JSONObject hibernateToolsOptJson = new JSONObject();
			     		hibernateToolsOptJson.put("display_name", bnd.getString("sdp.admin.dcconfig.Hibernate"));
			     		hibernateToolsOptJson.put("title", bnd.getString("sdp.admin.dcconfig.Hibernate.title"));
			     		hibernateToolsOptJson.put("method", "get");
			     		hibernateToolsOptJson.put("name", "hibernate");
			     		hibernateToolsOptJson.put("header", "tools");
			     		hibernateToolsOptJson.put("href", "/DCToolsActions.do?operation=AssetAction&dcaction=Hibernate&wsName="+assetName);
			     		links.put(hibernateToolsOptJson);
			     		
			     		JSONObject standbyToolsOptJson = new JSONObject();
			     		standbyToolsOptJson.put("display_name", bnd.getString("sdp.admin.dcconfig.StandBy"));
			     		standbyToolsOptJson.put("title", bnd.getString("sdp.admin.dcconfig.StandBy.title"));
			     		standbyToolsOptJson.put("method", "get");
			     		standbyToolsOptJson.put("name", "stand_by");
			     		standbyToolsOptJson.put("header", "tools");
			     		standbyToolsOptJson.put("href", "/DCToolsActions.do?operation=AssetAction&dcaction=Standby&wsName="+assetName);
			     		links.put(standbyToolsOptJson);
					}
					if(responseJSON.optString("productCode").equals("DCEE") || responseJSON.optString("productCode").equals("RAP") || responseJSON.optString("productCode").equals("VMP") || responseJSON.optString("productCode").equals("PMP")) {
						JSONObject shutdownToolsOptJson = new JSONObject();
			     		shutdownToolsOptJson.put("display_name", bnd.getString("sdp.admin.dcconfig.ShutDown"));
			     		shutdownToolsOptJson.put("title", bnd.getString("sdp.admin.dcconfig.ShutDown.title"));
			     		shutdownToolsOptJson.put("method", "get");
			     		shutdownToolsOptJson.put("name", "shut_down");
			     		shutdownToolsOptJson.put("header", "tools");
			     		shutdownToolsOptJson.put("href", "/DCToolsActions.do?operation=AssetAction&dcaction=Shutdown&wsName="+assetName);
			     		links.put(shutdownToolsOptJson);
					}
					if(responseJSON.optString("productCode").equals("DCEE")  || responseJSON.optString("productCode").equals("VMP")  || responseJSON.optString("productCode").equals("PMP")) {
						JSONObject restartToolsOptJson = new JSONObject();
			     		restartToolsOptJson.put("display_name", bnd.getString("sdp.admin.dcconfig.Restart"));
			     		restartToolsOptJson.put("title", bnd.getString("sdp.admin.dcconfig.Restart.title"));
			     		restartToolsOptJson.put("method", "get");
			     		restartToolsOptJson.put("name", "restart");
			     		restartToolsOptJson.put("header", "tools");
			     		restartToolsOptJson.put("href", "/DCToolsActions.do?operation=AssetAction&dcaction=Restart&wsName="+assetName);
			     		links.put(restartToolsOptJson);
					}
					if(responseJSON.optString("productCode").equals("DCEE") || responseJSON.optString("productCode").equals("RAP")) {
						JSONObject chatToolsOptJson = new JSONObject();
						chatToolsOptJson.put("display_name", bnd.getString("sdp.admin.dcconfig.Chat"));
			     		chatToolsOptJson.put("title", bnd.getString("sdp.admin.dcconfig.Chat.title"));
			     		chatToolsOptJson.put("method", "get");
			     		chatToolsOptJson.put("name", "chat");
			     		chatToolsOptJson.put("header", "tools");
			     		chatToolsOptJson.put("href", "/DCToolsActions.do?operation=AssetAction&dcaction=Chat&wsName="+assetName);
			     		links.put(chatToolsOptJson);
					}
					if(responseJSON.optString("productCode").equals("DCEE") || responseJSON.optString("productCode").equals("RAP")) {
						JSONObject sysManagerToolsOptJson = new JSONObject();
						sysManagerToolsOptJson.put("display_name", bnd.getString("sdp.admin.dcconfig.sysmanager"));
			     		sysManagerToolsOptJson.put("title", bnd.getString("sdp.admin.dcconfig.sysmanager.title"));
			     		sysManagerToolsOptJson.put("method", "get");
			     		sysManagerToolsOptJson.put("name", "system_manager");
			     		sysManagerToolsOptJson.put("header", "tools");
			     		sysManagerToolsOptJson.put("href", "/DCToolsActions.do?operation=AssetAction&dcaction=System Manager&wsName="+assetName);
			     		links.put(sysManagerToolsOptJson); 
					}
					if(responseJSON.optString("productCode").equals("DCEE") || responseJSON.optString("productCode").equals("RAP") || responseJSON.optString("productCode").equals("PMP")) {
						JSONObject wakeOnLanToolsOptJson = new JSONObject();
						wakeOnLanToolsOptJson.put("display_name", bnd.getString("sdp.admin.dcconfig.wakeonlan"));
						wakeOnLanToolsOptJson.put("title", bnd.getString("sdp.admin.dcconfig.wakeonlan.title"));
			     		wakeOnLanToolsOptJson.put("method", "get");
			     		wakeOnLanToolsOptJson.put("name", "wake_on_lan");
			     		wakeOnLanToolsOptJson.put("header", "tools");
			     		wakeOnLanToolsOptJson.put("href", "/DCToolsActions.do?operation=AssetAction&dcaction=Wakeonlan&wsName="+assetName);
			     		links.put(wakeOnLanToolsOptJson);
					}
				}
			}	
		}
		
		//Checking the Assets asset is for computer model.
	     Long entityId = AssetDOUtil.getInstance().getEntityID(assetId);
	     boolean isComputerHierarchy = AssetModuleEntityUtil.getInstance().isComputerHierarchy(entityId);
	     boolean isItAsset = AssetDOUtil.getInstance().isITAsset(assetId);
	     if(isItAsset && isComputerHierarchy && !Wield.getInstance().getUserType().equals("F") && ServiceDeskUtil.getInstance().isModuleEnabled("RemoteDesktop")) {
	     	if(!ScanUtil.getInstance().isWSInExpiredDisposedState(assetId)) {
	     		if(AssetApiUtil.getInstance().checkGlobalRemoteRole()){
			     	if(ServiceDeskUtil.getInstance().isUserContainsRole("AERemoteControl") && ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS")) {
			     		// The remote methods are picked from the asset's OS name; each element is
			     		// a Hashtable whose values are Properties carrying at least a "name".
			     		ArrayList remoteControlLinks = AssetUtil.getInstance().getRDSMethods(ScanUtil.getInstance().getOSName(assetId));
			     		//Enable Remote Option Products
			     		for(int i = 0; i < remoteControlLinks.size(); i++) {
			     			Hashtable link = (Hashtable)remoteControlLinks.get(i);
			     			Enumeration e = link.keys();
			     			while(e.hasMoreElements()) { 
			     				Long key = (Long)e.nextElement();
			     				Properties props = (Properties)link.get(key);
			     				String name = (String)props.get("name");
			     				String url = null;
			     				String assetNameForRemote = null; 
			     				// Re-read for every entry rather than once, so the result matches
			     				// the integration state at that moment.
			     				Boolean isDCIntegrated = IntegrationUtil.getInstance().isMEAppIntegrated("UEM Products");
			     				// Without the integration, only the entry named "UEM Product"
			     				// yields a link, and it carries a fixed external url with no
			     				// asset.
			     				if((!isDCIntegrated) && (name.equals("UEM Product"))) {
			     					url = "https://www.vendor.example/products/system-tools-plugin.html?sdprds";
			     				}
			     				else if(operationAllowed != null && operationAllowed.containsKey("showRC") && operationAllowed.get("showRC")){
			     					assetNameForRemote=XSSEncoder.getInstance().encodeHTMLAttribute(assetName);
			     				}
			     				// Entries matching neither branch leave both values null and add
			     				// nothing, so the number of links added equals the number of
			     				// qualifying Properties entries.
			     				if((url != null && !url.equals("")) || assetNameForRemote != null) {
			     					JSONObject dc = new JSONObject();
			     					dc.put("method", "get");
			     					dc.put("name", "agent_remote_setting");
			     					dc.put("header", "remote_control");
			     					dc.put("href", url);
			     					dc.put("asset", assetNameForRemote);
			     					dc.put("display_name", bnd.getString("sdp.uemproduct.remote"));
			     					links.put(dc);
			     				}
			     			}
			     		}

			     	}
		     	}
	     	}
	     }
		return links;
	}
	
	/**
	 * Method to determine if software is supported for the WS.
	 * @param wsId
	 * @return
	 * @throws Exception
	 */
	public Boolean showSoftware(Long wsId) throws Exception {
		// Answers false only when all of these hold: no software recorded, Linux software scanning
		// off, a known OS name (not null, empty or "-"), and that name containing neither
		// "windows" nor "mac" in any case.
		boolean softwarePresent = AssetApiUtil.getInstance().isSoftwarePresent(wsId);
		String osName = ScanUtil.getInstance().getOSName(wsId);
		// Example: no software, flag off and OS "Red Hat Linux" gives false; the same asset with
		// "Windows 10", or with OS "-", gives true.
		if(!softwarePresent && !NodeDiscovery.getScanSWLinux() && (osName != null && (!"".equals(osName)) && !("-".equals(osName))) &&
		(osName.toLowerCase().indexOf("windows") == -1) && (osName.toLowerCase().indexOf("mac") == -1)) {
			return false;
		}
		return true;
	}
	
	/**
	 * Method to find manufacturer name.
	 * @param model
	 * @return
	 * @throws Exception
	 */
	public String getManufacturerName(String model) throws Exception {
		// Stays null when model is null or no pattern prefixes it.
		String manufacturerName=null;
		if (model != null) {
			HashMap manufacturerList = getManufacturerList();
			if (!manufacturerList.isEmpty()) {
				Iterator itr = manufacturerList.keySet().iterator();
				while (itr.hasNext()) {
					String key = (String) itr.next();
					// Patterns are matched as plain prefixes, not regular expressions; the first
					// key that matches in the map's iteration order wins, and no ordering among
					// patterns is applied.
					if(model.startsWith(key)) {
						manufacturerName = (String) manufacturerList.get(key);
						return manufacturerName;
					}
				}
			}
		}
		return manufacturerName;

	}
	
	/**
	 * Method to return list of manufacturers.
	 * @return
	 * @throws Exception
	 */
	private HashMap getManufacturerList() throws Exception {
		List tableNames = new ArrayList();
		tableNames.add("ManufacturerIdentification");
		HashMap<String,String> manufacturerList = new HashMap<>();
		// The cache entry "MANUFACTURER_LIST" is registered together with the
		// ManufacturerIdentification table name; a miss returns null and triggers the reload
		// below.
		manufacturerList = (HashMap) CacheManager.getCacheRepository().getFromCache("MANUFACTURER_LIST", tableNames, true);

		if (manufacturerList == null) {
			manufacturerList = new HashMap<>();
			// A null criteria loads every row of the table.
			DataObject manufacturerListDO = DataAccessUtil.getInstance().get("ManufacturerIdentification", (Criteria) null);
			if (manufacturerListDO != null && manufacturerListDO.containsTable("ManufacturerIdentification")) {
				List overrideTaskList = new LinkedList();
				Iterator manufacturerListRows = manufacturerListDO.getRows("ManufacturerIdentification");
				while (manufacturerListRows.hasNext()) {
					Row manufacturerListRow = (Row) manufacturerListRows.next();
					String pattern = (String) manufacturerListRow.get("PATTERN");
					String manufacturerName = (String) manufacturerListRow.get("MANUFACTURERNAME");
					
					// PATTERN is the map key, so a pattern repeated across rows keeps the
					// manufacturer of the last row read.
					manufacturerList.put(pattern, manufacturerName);
				}
			}
			// Stored even when empty, so an empty table yields a cached empty map and
			// getManufacturerName then returns null for every model.
			CacheManager.getCacheRepository().addToCache("MANUFACTURER_LIST",
					manufacturerList, tableNames);
		}
		
		return manufacturerList;

	}

	/**
	 * Method to update product type for asset if connector detects different product type.
	 * @param entDob
	 * @param product
	 * @param discoveredPT
	 * @param oldProductTypeId
	 * @param existingWSID
	 * @param hvJson
	 * @param transientMap
	 * @param assetHistoryJson
	 * @throws Exception
	 */
	public void invokeModifyType(DataObject entDob, Long product, Long discoveredPT, Long oldProductTypeId, Long existingWSID, JSONObject hvJson, HashMap transientMap, JSONObject assetHistoryJson) throws Exception {
		// Builds the update body: product id, new product type under "module", the VM platform
		// JSON when it is non-empty, then every history key copied over, which replaces any of the
		// earlier keys with the same name.
		JSONObject input = new JSONObject();
		JSONObject productJson = new JSONObject();
		productJson.put("id", product);
		input.put("product", productJson);
		JSONObject productType = new JSONObject();
		productType.put("id", discoveredPT);
		// accumulate on a key that is still absent behaves like put, so "module" and "vm_platform"
		// hold single objects here.
		input.accumulate("module", productType);
		if(hvJson != null && !hvJson.isEmpty()) {
			input.accumulate("vm_platform", hvJson);
		}
		if(assetHistoryJson != null) {
			for(String key : assetHistoryJson.keySet()) {
				input.put(key, assetHistoryJson.get(key));
			}
		}
		// entDob must already contain the EntityDefinition row for oldProductTypeId; its API_NAME
		// picks the entity the update is sent to.
		String oldApiName = (String) entDob.getValue("EntityDefinition", "API_NAME", new Criteria(Column.getColumn("EntityDefinition", "ENTITY_ID"), oldProductTypeId, QueryConstants.EQUAL));
		APIRequest parentApiRequest = null;
		// Runs an UPDATE on the existing workstation as the "modify_type" convenience operation,
		// passing transientMap through to it.
		parentApiRequest = SDPAPIUtil.invokeConvenienceOperation(oldApiName, existingWSID, null, EntityOperation.UPDATE, input, null, "modify_type", null, true, true, false, true, transientMap, false);
		// Success is only logged; statuses other than SUCCESS and FAILED are neither logged nor
		// raised.
		if (parentApiRequest.er.getFinalStatus() == MessageType.SUCCESS) {
			LOGGER.log(Level.INFO, "Operation : Asset Discovery rule - success");
		} else if (parentApiRequest.er.getFinalStatus() == MessageType.FAILED) {
			LOGGER.log(Level.INFO, "Operation :  Asset Discovery rule - failed");
			List<EntityMessages> errMsgs = parentApiRequest.er.getMessages();
			// Only the first entity message and its first message are reported; their error code
			// and message JSON become the thrown exception.
			EntityMessages entityMsg = errMsgs.get(0);
			List<Message> messages = entityMsg.getMessages();
			if (messages.size() > 0) {
				LOGGER.log(Level.SEVERE, "Error message in API : "+entityMsg.getMessages().get(0).getMessageJSON());
				int errorCode = entityMsg.getMessages().get(0).getErrorCode();
				throw new SDPAPIException(errorCode, entityMsg.getMessages().get(0).getMessageJSON());
			} else {
				// A failure with no message detail is raised with the fixed code 4004.
				throw new SDPAPIException(4004);
			}
		}
	}

	/**
	 * Sets SKIP_SYNC_RULE_EXECUTION to false on each event's request before passing the event to
	 * the data-sync listener, so sync rules run for scan changes; a null or empty list does
	 * nothing.
	 */
	public void triggerSyncRuleForScan(List<EntityEvent> scanEvents) throws Exception {
		if(scanEvents != null && !scanEvents.isEmpty()) {
			for(EntityEvent event : scanEvents) {
				event.request.setTransientValue("SKIP_SYNC_RULE_EXECUTION", Boolean.FALSE);
				DataSyncUtil.getInstance().handleModuleCRUDListener(event);
			}
		}
	}

	/**
		Generates the entity event objects from qevents and returns them for sync rule processing
	 */
	public List<EntityEvent> createEntityEventsFromQEvents(APIRequest apiRequest) throws Exception {
		// Intended to be called before triggerSyncRuleForScan; all events share the given
		// apiRequest, so the transient value set later applies to that one request.
		List<EntityEvent> entityEvents = new ArrayList<>();
		if(apiRequest == null || apiRequest.qEvents == null || apiRequest.qEvents.isEmpty()) {
			return entityEvents;
		}
		ArrayList<String> allowedEntities = DataSyncUtil.getInstance().getAllowedEntites();
		for(QEvent qEvent : apiRequest.qEvents) {
			if(qEvent == null || qEvent.getEntity() == null) {
				continue;
			}
			String beanName = qEvent.getEntity().getBeanName();
			String entityName = qEvent.getEntity().getName();
			// An event is kept when its bean is "AllAssetBean" (case-insensitive) or its entity
			// name is in the sync-allowed list; null events or events without an entity are
			// skipped.
			if(!"AllAssetBean".equalsIgnoreCase(beanName) && !allowedEntities.contains(entityName)) {
				continue;
			}
			EntityBeanObject oldBean = qEvent.getOldBean();
			EntityBeanObject newBean = qEvent.getBean();
			// Pairs the old and new beans of the queued event; the last constructor argument is
			// null for every event built here.
			EntityEvent event = new EntityEvent(apiRequest, oldBean, newBean, null);
			entityEvents.add(event);
		}
		return entityEvents;
	}

	public void fillRefEntityIDs(Long assetId, JSONObject currentJson, String entityName) throws Exception {
		// Reads the stored record through the GET API so that ids of existing sub-records can be
		// copied onto incoming ones that lack an id.
		JSONObject oldBean = (JSONObject) SDPAPIUtil.invokeGetAPI(entityName, assetId, null, null, true, false, false, null).er.getData();

		Iterator iter = AssetConstant.SECONDARY_PK.keySet().iterator();
		while(iter.hasNext()) {
			String refEntity = iter.next().toString();
			// Only reference keys listed in SECONDARY_PK, present in both records and holding an
			// array in the incoming JSON, are processed.
			if(currentJson.has(refEntity) && oldBean != null && oldBean.has(refEntity)
					&& currentJson.get(refEntity) instanceof JSONArray) {
				JSONArray refEntityArr = currentJson.getJSONArray(refEntity);
				// Works on a copy made through a string round trip, so removing matched entries
				// never alters the fetched oldBean.
				JSONArray oldRefEntityArrDuplicate = new JSONArray(oldBean.getJSONArray(refEntity).toString());
				for(Object obj : refEntityArr) {
					JSONObject curJsonObj = (JSONObject) obj;
					// Entries that already carry an id keep it and are not matched.
					if(curJsonObj.has("id")) {
						continue;
					}

					String critVal = null, oldVal = null;
					String critField = AssetConstant.SECONDARY_PK.get(refEntity);
					if(critField == null) {
						// cannot match without a key field
						continue;
					}
					// A missing or JSON-null key value in the incoming entry leaves critVal null,
					// so that entry never matches.
					if(curJsonObj.has(critField) && curJsonObj.opt(critField) != JSONObject.NULL ) {
						critVal = curJsonObj.get(critField).toString();
					}
					for(int i = 0; i < oldRefEntityArrDuplicate.length(); i++) {
						JSONObject oldJsonObj = (JSONObject) oldRefEntityArrDuplicate.get(i);
						oldVal = (oldJsonObj.has(critField) && oldJsonObj.opt(critField) != JSONObject.NULL) ? oldJsonObj.get(critField).toString() : null;
						// Values are compared as strings. Example: stored
						// [{id:5,f:"a"},{id:6,f:"a"}] and incoming [{f:"a"},{f:"a"}] with key
						// field f gives ids 5 then 6.
						if (critVal != null && oldVal != null && critVal.equals(oldVal)) {
							curJsonObj.put("id", oldJsonObj.opt("id"));
							// Removing the matched stored entry lets each stored id be given to at
							// most one incoming entry.
							oldRefEntityArrDuplicate.remove(i);
							break;
						}
					}
				}
			}
		}
	}

	public void handleVMPlatformUpdate(Long hostId) throws Exception{
		// Clears the host's virtualization data: VMHosts rows whose WORKSTATIONID is the host,
		// then VMInfo rows whose HOSTID is the host.
		Criteria hostCriteria = new Criteria(Column.getColumn("VMHosts", "WORKSTATIONID"), hostId, QueryConstants.EQUAL);
		Criteria vmCriteria = new Criteria(Column.getColumn("VMInfo", "HOSTID"), hostId, QueryConstants.EQUAL);
		ResourcesUtil.getInstance().delete(hostCriteria);
		ResourcesUtil.getInstance().delete(vmCriteria);
	}
}
