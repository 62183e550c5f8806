/*
 * Task-engine job that synchronises this helpdesk with the UEM server reached through
 * DCAPIChannel, using the stored DC API key. executeTask binds a helpdesk to MDHThreadLocal and
 * then runs a fixed sequence of steps: moving the stored integration URL to HTTPS when requested,
 * caching product metadata, refreshing the EOS and security-update flags in GlobalConfig, setting
 * the default-credential flag, syncing the schedule, paging last contact times into SystemInfo,
 * logging mail stats, deleting from UEM, running two-way sync, applying the EC configuration and
 * deleting old logs. Most steps catch their own exceptions so the next step still runs, but a
 * failed UEM deletion ends the run. The caller's helpdesk id is restored in finally.
 */
package com.calvodex.servicedesk.asset.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.servicedesk.util.TimeZoneUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.asset.dc.DCAPIChannel;
import com.calvodex.servicedesk.asset.dc.DCAPIException;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.asset.util.ScanUtil;
import com.calvodex.servicedesk.asset.util.UEMScheduleScanUtil;
import com.calvodex.servicedesk.helpdesk.util.UEMMetaDataUtil;
import com.calvodex.servicedesk.mail.sender.SenderStatistics;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SynchDCConfigurationTask implements Task{
	
	private Logger logger = Logger.getLogger(SynchDCConfigurationTask.class.getName());

	/**
	 * Each step below reads or writes GlobalConfig rows in the DESKTOPCENTRAL category, which
	 * later steps and other code read back. The two early returns, taken when there is no API key
	 * or no product metadata, still run the finally block but skip logSendingStats at the end.
	 */
	public void executeTask(TaskContext taskContext) throws TaskExecutionException {
		logger.log(Level.INFO,"SynchDCConfigurationTask Task Started");
		// The current helpdesk is saved so the finally block can put it back, even when it was
		// null and a default was bound for this run.
		Long currHelpdeskId = MDHThreadLocal.getHelpdesk();
		try {
			if(currHelpdeskId==null){
				MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
			}
			String apiKey = DCCommonUtil.getInstance().getDCApiKey();
			if(apiKey == null) {
				logger.log(Level.INFO, "UEM API Key not configured");
				// With no key, the security-update flag is set to "false" and the EOS message to
				// "0", the same values written when product metadata cannot be fetched.
				GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("SHOW_DC_SECURITY_UPDATE_MSG", "DESKTOPCENTRAL", "false" );
				GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("DC_EOS_MSG", "DESKTOPCENTRAL", "0" );
				return;
			}

			//Get https enforced details

			try {
				// Both flags are fetched in one query so their rows share gcDO and can be written
				// back together at the end of this block.
				Criteria httpsCri = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "CALL_HTTPS_API", QueryConstants.EQUAL);
				Criteria showHttpsMsgCri = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "SHOW_HTTPS_ENFORCED_MSG", QueryConstants.EQUAL);
				DataObject gcDO = DataAccessUtil.getInstance().get("GlobalConfig", httpsCri.or(showHttpsMsgCri));
				Row httpsRow = gcDO.getRow("GlobalConfig",httpsCri);
				String httpsVar  = (String) httpsRow.get("PARAMVALUE");
				if("true".equals(httpsVar)) {
					Row showHttpsMsgRow = gcDO.getRow("GlobalConfig",showHttpsMsgCri);
					JSONObject dcAppJSON = IntegrationUtil.getInstance().getIntegrationServiceConfiguration("UEM Products");
					if(dcAppJSON!=null){
						String proto = dcAppJSON.get("protocol").toString();
						// Only a configuration whose protocol is http is rewritten. For any other
						// protocol the rows are written back below with their values unchanged.
						if(apiKey != null && !"".equals(apiKey) && "http".equalsIgnoreCase(proto)) {		//NO I18N

							try {
								String response = DCAPIChannel.getInstance().getHttpsResponse(apiKey);
								JSONObject responseJSON;
								if(response != null) {
									responseJSON = new JSONObject(response);
								} else {
									logger.log(Level.INFO,"response for https enforcement api was Null" );
									responseJSON = null;
								}


								// A response without serverHTTPSPort leaves both flags as they
								// were, so the migration is tried again on the next run. A
								// non-numeric port throws NumberFormatException, which skips the
								// JSONException branch and reaches the outer catch, so nothing is
								// saved.
								if(responseJSON!=null && responseJSON.has("serverHTTPSPort")) {

									//updating the config.
									Long newPort = Long.parseLong(responseJSON.optString("serverHTTPSPort"));

									//update the Service input data
									JSONObject action = IntegrationUtil.getInstance().getFullActionDetails(IntegrationUtil.getInstance().getActionID("Basic", IntegrationUtil.getInstance().getServiceID("UEM Products")));
									JSONObject request_configs = action.getJSONObject("request_configs");
									JSONObject new_request_configs = new JSONObject();
									new_request_configs.put("request_params",request_configs.getJSONObject("request_params"));				//NO I18N
									new_request_configs.put("auth_details",request_configs.getJSONObject("auth_details"));					//NO I18N
									JSONObject newAction = new JSONObject();
									URL url = new URL(action.getJSONObject("request_configs").getJSONObject("request_params").getString("url"));		//NO I18N
									action.getJSONObject("request_configs").getJSONObject("request_params").put("url", "https://"+SecurityUtil.getInstance().removeURLCharacters(url.getHost())+":"+responseJSON.optString("serverHTTPSPort"));		//change from HTTP to HTTPS		//NO I18N
									newAction.put("request_configs",new_request_configs);									//NO I18N
									newAction.put("id",action.getLong("id"));
									JSONObject inputData = new JSONObject();
									inputData.put("actions",new JSONArray().put(newAction));								//NO I18N
									inputData.put("name","UEM Products");							//NO I18N
									// The rebuilt action, holding only request_configs and the
									// action id, is saved back under the service id of "UEM
									// Products".
									IntegrationUtil.getInstance().saveServiceDetails(inputData,IntegrationUtil.getInstance().getServiceID("UEM Products"));
									logger.log(Level.INFO, "updating the DC server settings to port {0} and https protocol." , new Object[] {responseJSON.optString("serverHTTPSPort")});
									showHttpsMsgRow.set("PARAMVALUE","true");
									httpsRow.set("PARAMVALUE","false");
								}

							}catch(JSONException ex) {
								ex.printStackTrace();
								String validateStatus = null;

								//update the Service input data
								JSONObject action = IntegrationUtil.getInstance().getFullActionDetails(IntegrationUtil.getInstance().getActionID("Basic", IntegrationUtil.getInstance().getServiceID("UEM Products")));
								JSONObject request_configs = action.getJSONObject("request_configs");
								JSONObject new_request_configs = new JSONObject();
								new_request_configs.put("request_params",request_configs.getJSONObject("request_params"));				//NO I18N
								new_request_configs.put("auth_details",request_configs.getJSONObject("auth_details"));					//NO I18N
								JSONObject newAction = new JSONObject();
								URL url = new URL(action.getJSONObject("request_configs").getJSONObject("request_params").getString("url"));		//NO I18N
								action.getJSONObject("request_configs").getJSONObject("request_params").put("url","https://"+ SecurityUtil.getInstance().removeURLCharacters(url.getHost())+ ":" +DCBundlingUtil.DC_DEFAULT_HTTPS_PORT);		//NO I18N		//change from HTTP to HTTPS with the default port
								newAction.put("request_configs",new_request_configs);									//NO I18N
								newAction.put("id",action.getLong("id"));
								JSONObject inputData = new JSONObject();
								inputData.put("actions",new JSONArray().put(newAction));								//NO I18N
								inputData.put("name","UEM Products");							//NO I18N
								IntegrationUtil.getInstance().saveServiceDetails(inputData,IntegrationUtil.getInstance().getServiceID("UEM Products"));
								logger.log(Level.INFO, "updating the DC server settings to port {0} and https protocol",DCBundlingUtil.DC_DEFAULT_HTTPS_PORT );
								showHttpsMsgRow.set("PARAMVALUE","true");
								httpsRow.set("PARAMVALUE","false");
							}
						}
						// Both rows are persisted here whether or not they were changed above. An
						// exception anywhere in this block is only logged, and the sync continues.
						gcDO.updateRow(showHttpsMsgRow);
						gcDO.updateRow(httpsRow);
						ResourcesUtil.getInstance().update(gcDO);
					}
				}
			} catch (Exception e) {
				logger.log(Level.INFO,"Error in getting https enforcement details :: ");
				e.printStackTrace();
			}

			

			JSONObject productMeta =  DCAPIChannel.getInstance().getProductMeta(apiKey);

			// No metadata is treated as the service being down. The two message flags are reset as
			// in the no-key case, and the run ends before any later step.
			if (productMeta == null) {
				UEMMetaDataUtil.notifyUEMServiceDown(false);
				GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("SHOW_DC_SECURITY_UPDATE_MSG", "DESKTOPCENTRAL", "false" );
				GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("DC_EOS_MSG", "DESKTOPCENTRAL", "0" );
				return ;
			}
			try{
				UEMMetaDataUtil.notifyUEMServiceUp();

				String productCode = productMeta.optString("productCode");
				// A product code with no entry in PRODUCT_CODE_TO_NAME gives a null product name.
				String productName = productCode == null ? null : (String) IntegrationUtil.PRODUCT_CODE_TO_NAME.get(productCode);

				UEMMetaDataUtil.setProductName(productName);
				// A missing buildNumber makes optString return "", and parseInt then throws. That
				// skips the compatibility check and the edition setters, and the exception is only
				// logged.
				UEMMetaDataUtil.setBuildNumber(Integer.parseInt(productMeta.optString("buildNumber")));		//NO I18N
				DCCommonUtil.getInstance().checkDCBuildCompatability(productMeta);
				UEMMetaDataUtil.setProductEdition(productMeta.optString("productEdition"));
				UEMMetaDataUtil.setLicenseEdition(productMeta.optString("licenseType"));

			}catch(Exception e){
				logger.log(Level.INFO, "Error while setting meta data : {0}",new Object[]{e.getMessage()});
			}

			try {
				Criteria upgMsgCri = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "DC_PATCH_URL", QueryConstants.EQUAL);
				Criteria showUpgMsgCri = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "SHOW_DC_SECURITY_UPDATE_MSG", QueryConstants.EQUAL);
				DataObject gcDO = DataAccessUtil.getInstance().get("GlobalConfig", upgMsgCri.or(showUpgMsgCri));
				// Both GlobalConfig rows must already exist, because a missing row leaves
				// showUpgMsgRow null and the first set on it fails into the catch at the end of
				// this block.
				Row showUpgMsgRow = gcDO.getRow("GlobalConfig",showUpgMsgCri);

				//GET DC EOS
				Criteria showEOSCri = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "DC_EOS_MSG", QueryConstants.EQUAL);
				showEOSCri = showEOSCri.and(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "DESKTOPCENTRAL", QueryConstants.EQUAL));
				DataObject eosDO = DataAccessUtil.getInstance().get("GlobalConfig", showEOSCri);
				Row showEOSMsgRow = eosDO.getRow("GlobalConfig",showEOSCri);
				JSONObject eosJSON;

				try{
					eosJSON = DCAPIChannel.getInstance().getDCEOSMessage(DCBundlingUtil.getDCAPIKey());
					// Both keys are needed to show a message. Anything else, including a null
					// reply, stores "0", the value that means no EOS message.
					if (eosJSON!=null && eosJSON.has("eosState") && eosJSON.has("eosVHMsgHtml")) {
						String eosState = eosJSON.get("eosState").toString();
						String eosVHMsgHtml = eosJSON.getString("eosVHMsgHtml");
						if("0".equals(eosState)){
							showEOSMsgRow.set("PARAMVALUE","0");
						}else{
							String prodName = DCBundlingUtil.getInstance().getIntegProdName();
							// List tags are flattened and "Your" is replaced with the integrated
							// product name. For example, "<ul><li>Your build ends
							// support</li></ul>" becomes " P build ends support" when the name is
							// P.
							eosVHMsgHtml = eosVHMsgHtml.replace("<li>", " ");
							eosVHMsgHtml = eosVHMsgHtml.replace("</li>", "");
							eosVHMsgHtml = eosVHMsgHtml.replace("<ul>", "");
							eosVHMsgHtml = eosVHMsgHtml.replace("</ul>", "");
							eosVHMsgHtml = eosVHMsgHtml.replace("Your", prodName);
							showEOSMsgRow.set("PARAMVALUE",eosVHMsgHtml);
						}
					}else{
						showEOSMsgRow.set("PARAMVALUE","0");
					}
					eosDO.updateRow(showEOSMsgRow);
					ResourcesUtil.getInstance().update(eosDO);
				}catch(Exception e){
					logger.log(Level.INFO,"Error in SETTING DC EOS :: {0}",new Object[]{e.getMessage()});
					e.printStackTrace();
					showEOSMsgRow.set("PARAMVALUE","0");
					eosDO.updateRow(showEOSMsgRow);
					ResourcesUtil.getInstance().update(eosDO);
				}

				JSONObject responseJSON = DCAPIChannel.getInstance().getDCUpgradeMessage(DCBundlingUtil.getDCAPIKey());
				// The match on "Security" is case-sensitive and looks anywhere in displayMsg. Any
				// other upgrade message clears the flag.
				if (responseJSON!=null && responseJSON.has("displayMsg") && responseJSON.getString("displayMsg").contains("Security")) {
					logger.log(Level.INFO,"Security update available");
					Row upgMsgRow = gcDO.getRow("GlobalConfig",upgMsgCri);
					upgMsgRow.set("PARAMVALUE", responseJSON.getString("url"));
					gcDO.updateRow(upgMsgRow);
					DataAccessUtil.getInstance().update(gcDO);
					String showMsgVar = (String) showUpgMsgRow.get("PARAMVALUE");
					
					// Only a change from "false" to "true" resets the DC_UPGRADE_MSG_PREFERENCE
					// user preference, so an already-shown flag leaves it alone.
					if("false".equals(showMsgVar)){					
						DCBundlingUtil.getInstance().resetDCUserPref("DC_UPGRADE_MSG_PREFERENCE");					
					}
					showUpgMsgRow.set("PARAMVALUE","true");		
				}
				else {
					logger.log(Level.INFO,"Upgrade message not required");
					showUpgMsgRow.set("PARAMVALUE","false");
				}
				gcDO.updateRow(showUpgMsgRow);
				ResourcesUtil.getInstance().update(gcDO);
			}catch(Exception e) {
				logger.log(Level.INFO,"Error in Upgrade message code");
				e.printStackTrace();
			}

			try {
				boolean isDefaultCred = false;
				// A missing isDefaultCredActive key counts as false, so SHOW_PWD_RESET_MSG is
				// always written as "true" or "false".
				if(productMeta != null && productMeta.has("isDefaultCredActive") && productMeta.getBoolean("isDefaultCredActive")) {
					isDefaultCred = true;
				}
				DCBundlingUtil.getInstance().setDCParameter("SHOW_PWD_RESET_MSG",String.valueOf(isDefaultCred));
			}catch(Exception e) {
				e.printStackTrace();
			}

			try {
				JSONObject uemSchedFromUem = DCAPIChannel.getInstance().getScheduleInfo();
				// The local schedule is synced only when UEM reports a taskID.
				if(uemSchedFromUem!=null && uemSchedFromUem.has("taskID")) {
					Long taskID = uemSchedFromUem.getLong("taskID");
					UEMScheduleScanUtil.synchScheduleInstanceWithUEM(taskID);
				}
			}catch(Exception ex) {
				logger.log(Level.INFO,"Error while synching uem schedule");
			}
			

			try {
				logger.log(Level.INFO,"Synching last contact time block starts");
				//use the last synced time to page through the workstations modified in uem
				//and copy their last contact time to the matching SystemInfo rows, then store the current time as the last synced time
				String isSyncVar = GlobalConfigUtil.getInstance().getGlobalConfigValue("DC_LAST_CONTACT_TIME_SYNC_ENABLED", "DESKTOPCENTRAL");
				// A page of exactly this size means more pages may follow, and a shorter or null
				// page ends the loop.
				int dcPatchSize=500;
				if("true".equals(isSyncVar)){
					logger.log(Level.INFO,"DC LAST CONTACT TIME SYNC IS ENABLED");
					// Only workstations changed since DC_LAST_CONTACT_TIME_SYNCED_TIME are
					// requested.
					Integer pageNo=0;
					int callPerThresholdTime=15;
					String lastSyncTimeVar = GlobalConfigUtil.getInstance().getGlobalConfigValue("DC_LAST_CONTACT_TIME_SYNCED_TIME", "DESKTOPCENTRAL");
					HashMap<Long,String> comIdlastContactTimeMap=null;
					do{
						//Sleep for 1 min after every 15 dc api calls[At page number multiple of 15] inorder to avoid request threshold limit
						if((pageNo+1)%callPerThresholdTime==0){
							logger.log(Level.INFO,"Sleeping for 1 min after "+callPerThresholdTime+" calls at page no "+pageNo+" for synching last contact time");
							Thread.sleep(60*1000L);
						}
						// The map is keyed by the UEM id held in
						// Resources_OtherAppsMap.OTHERAPPID, with the last contact time as its
						// value. pageNo is advanced here.
						comIdlastContactTimeMap = DCAPIChannel.getInstance().getLastContactTime(lastSyncTimeVar,pageNo++);
						if(comIdlastContactTimeMap!=null && comIdlastContactTimeMap.size()>0){
							logger.log(Level.INFO,"Synching last contact time for workstations with DC ids:"+comIdlastContactTimeMap.keySet()+" Pageno : "+pageNo);
							try{
								SelectQuery sql =  new SelectQueryImpl(Table.getTable("SystemInfo")); //NO I18N
								sql.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONID")); //NO I18N
								sql.addSelectColumn(Column.getColumn("SystemInfo", "LASTCONTACTTIME")); //NO I18N
								sql.addSelectColumn(Column.getColumn("Resources", "RESOURCEID")); //NO I18N
								sql.addSelectColumn(Column.getColumn("Resources", "RESOURCESTATEID")); //NO I18N
								sql.addSelectColumn(Column.getColumn("ResourceState", "RESOURCESTATEID")); //NO I18N
								sql.addSelectColumn(Column.getColumn("ResourceState", "ISSCANENABLED")); //NO I18N
								sql.addSelectColumn(Column.getColumn("Resources_OtherAppsMap", "RESOURCEID")); //NO I18N
								sql.addSelectColumn(Column.getColumn("Resources_OtherAppsMap", "SCANTYPE")); //NO I18N
								sql.addSelectColumn(Column.getColumn("Resources_OtherAppsMap", "MAPPINGID")); //NO I18N
								sql.addSelectColumn(Column.getColumn("Resources_OtherAppsMap", "OTHERAPPID")); //NO I18N
								sql.addSelectColumn(Column.getColumn("DiscoveryTypeConstants", "TYPEID")); //NO I18N
								sql.addSelectColumn(Column.getColumn("DiscoveryTypeConstants", "TYPENAME")); //NO I18N
								// The inner joins keep only workstations that have a Resources row
								// and an app mapping. The left joins bring in the scan-type name
								// and the scan-enabled state used in the filter.
								Join resources = new Join("SystemInfo", "Resources", new String[] {"WORKSTATIONID"}, new String[] {"RESOURCEID"}, Join.INNER_JOIN); //NO I18N
								sql.addJoin(resources);
								Join resource_OtherAppsMap = new Join("SystemInfo", "Resources_OtherAppsMap", new String[] {"WORKSTATIONID"}, new String[] {"RESOURCEID"}, Join.INNER_JOIN); //NO I18N
								sql.addJoin(resource_OtherAppsMap);
								Join resource_DiscoveryTypeConstants = new Join("Resources_OtherAppsMap", "DiscoveryTypeConstants", new String[] {"SCANTYPE"}, new String[] {"TYPEID"}, Join.LEFT_JOIN);
								sql.addJoin(resource_DiscoveryTypeConstants);
								
								Join state = new Join("Resources", "ResourceState", new String[] {"RESOURCESTATEID"}, new String[] {"RESOURCESTATEID"}, Join.LEFT_JOIN); //NO I18N
								sql.addJoin(state);
								
								// Rows are updated only for mappings of type "UEM Agent" whose id
								// is on this page and whose resource has scanning enabled. Other
								// ids on the page are ignored.
								Criteria cri = new Criteria(Column.getColumn("DiscoveryTypeConstants", "TYPENAME"), "UEM Agent", QueryConstants.EQUAL); //NO I18N
								cri = cri.and(new Criteria(Column.getColumn("Resources_OtherAppsMap", "OTHERAPPID"), comIdlastContactTimeMap.keySet().toArray(), QueryConstants.IN)); //NO I18N
								cri = cri.and(new Criteria(Column.getColumn("ResourceState", "ISSCANENABLED"), (Object)new Boolean(true), QueryConstants.EQUAL));
								sql.setCriteria(cri);
								
								DataObject dObj = DataAccessUtil.getInstance().get(sql);
								if(dObj.containsTable("SystemInfo")){ //NO I18N
									Iterator iter = dObj.getRows("SystemInfo"); //NO I18N
									JSONArray res = new JSONArray();
									while(iter.hasNext()){
										JSONObject resultData = new JSONObject();
										Row resRow = (Row) iter.next();
										// Each SystemInfo row is matched to its mapping row to
										// find the key into the page's map.
										Long otherAppId = (Long) dObj.getRow("Resources_OtherAppsMap", resRow).get("OTHERAPPID"); //NO I18N
										resRow.set("LASTCONTACTTIME",comIdlastContactTimeMap.get(otherAppId)); //NO I18N
										dObj.updateRow(resRow);
									}
									DataAccessUtil.getInstance().update(dObj);
								}
							}catch(Exception e){
								logger.log(Level.SEVERE,"Error while synching last contact time {0}",new Object[]{e});
							}
						}
					}while(comIdlastContactTimeMap!=null && comIdlastContactTimeMap.size()==dcPatchSize);
					// The new sync time is stored only after paging ends. An interrupted sleep or
					// other exception reaches the catch below and leaves the old time, so the same
					// window is requested again next run.
					GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("DC_LAST_CONTACT_TIME_SYNCED_TIME", "DESKTOPCENTRAL", TimeZoneUtil.getInstance().getCurrentTimeInISTMillis().toString());
				}else{
					logger.log(Level.INFO,"DC LAST CONTACT TIME SYNC IS NOT ENABLED");
				}
			}catch(Exception e){
				logger.log(Level.INFO,"Error while synching last contact time "+e);
			}

			try {
				// Stats are logged for the helpdesk bound now, which may be the default set at the
				// start of the run.
				SenderStatistics.logStats(MDHThreadLocal.getHelpdesk());
			}
			catch(Exception ex) {
				logger.log(Level.INFO,"Error while logging mail sending stats "+ex);
			}
			try{
				DCCommonUtil.getInstance().deleteFromUEM(apiKey);
			}catch(Exception ex){
				ex.printStackTrace();
				// Unlike the other steps, this failure is rethrown and caught by the outermost
				// handler. Two-way sync, EC configuration and log cleanup are skipped for this
				// run.
				throw new DCAPIException("Failed to delete the asset in desktop central",null);
			}

			try{
				DCCommonUtil.getInstance().handleTwoWaySync();
			}catch(Exception e){
				logger.log(Level.INFO,"Error while handling TwoWaySync ");
				e.printStackTrace();
			}

			//perform sdp config in EC task starts from EC build 114254001
			int ecBuildNumber = UEMMetaDataUtil.getBuildNumber();
			if(ecBuildNumber >= 114254001){
				performSDPConfigurationInECTask();
			}

			DCCommonUtil.getInstance().deleteOldLogFiles();
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Error in SynchDCConfigurationTask ",new Object[]{e});
		}
		finally{
			MDHThreadLocal.setHelpdeskId(currHelpdeskId);
		}
		// Reached only when executeTask does not return early.
		MailUtilities.getInstance().logSendingStats();
	}

	public void stopTask() throws TaskExecutionException {
	}
	
	/**
	 * Runs the EC configuration as the first owner of the current helpdesk and then restores the
	 * previous thread user id. The restore comes after the catch, so it also runs when there is no
	 * owner, when get(0) throws on an empty list, or when the configuration fails.
	 */
	public void performSDPConfigurationInECTask(){
		logger.log(Level.INFO,"performSDPConfigurationInECTask() starts");
		Long userId = MDHThreadLocal.getUserId();
		try{
			//Get the helpdesk owner ID and run the configuration as that user
			Long portalid = MDHThreadLocal.getHelpdesk();
			Long portalOwnerID = MDHSettings.getInstance().getHelpdeskOwnerIds(portalid).get(0);
			MDHThreadLocal.setUserId(portalOwnerID);
			ScanUtil.getInstance().handleSDPConfigurationInEC();
			logger.log(Level.INFO,"performSDPConfigurationInECTask() ends");
		}catch(Exception e){
			logger.log(Level.SEVERE,"performSDPConfigurationInECTask() Exception: ", e);
		}
		MDHThreadLocal.setUserId(userId);
	}

}
