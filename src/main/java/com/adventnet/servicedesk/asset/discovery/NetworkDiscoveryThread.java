/*
 * Runs a network scan on its own thread. For each configured network id it loads the discovery
 * range, marks the network IN_PROGRESS and works out whether the DC side can take part. It then
 * hands every address in the inclusive range to a scan manager that groups them into bundles,
 * schedules a ScanDevice task for each non-DC host in those bundles, and marks the network
 * DISCOVERED. run sets the helpdesk, user and credential context before any discovery work.
 * Afterwards it waits for sibling threads of the same scan and clears the running-scan entry keyed
 * by the audit token.
 */
package com.adventnet.servicedesk.asset.discovery;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.task.DiscoverNodeListener;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.asset.dc.DCAPIChannel;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.asset.util.SDPDCScanBundle;
import com.calvodex.servicedesk.asset.util.SDPDCScanManager;
import com.calvodex.servicedesk.asset.util.SDPJobManager;
import com.calvodex.servicedesk.asset.util.ScanUtil;
import com.calvodex.servicedesk.helpdesk.util.UEMMetaDataUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

public class NetworkDiscoveryThread extends Thread {

	/**
	 * Network ids, each parsed as a Long to look up its discovery configuration; null or empty
	 * makes handleDiscovery return at once.
	 */
	private String[] networkAddArr;
	public static final int AGENTPORT = 8001;
	private ScanCountUpdater scu = null;
	private static Logger logger ;
	/**
	 * The text before the first underscore identifies the scan while waiting for sibling threads;
	 * the full token is passed to job updates and tasks and removes the running-scan entry.
	 */
	private String auditToken = null;
	protected String site = null;
	private Long networkId = null;
	private Long userID = null;
	private Credential cred = null;

	public NetworkDiscoveryThread(String[] networkAdd, ScanCountUpdater scu, String auditTokenArg, String site,Long networkId,Long userID,Credential cred)
	{
		this.networkAddArr = networkAdd;
		logger = Logger.getLogger(NetworkDiscoveryThread.class.getName());
		this.scu = scu;
		this.auditToken = auditTokenArg;
		this.site=site;
		this.networkId=networkId;
		this.userID=userID;
		this.cred=cred;
	}
	@Override
	public void run() {
		// Kept so the finally block can put back whatever helpdesk id the thread had on entry,
		// null included.
		Long currHelpdeskId=MDHThreadLocal.getHelpdesk();
		try {
			if(currHelpdeskId==null)
			{
				// The default helpdesk applies only when the thread carries none.
				MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
			}
			if(this.userID!=null) {
				MDHThreadLocal.setUserId(this.userID);
			}
			if(this.cred!=null) {
				AuthUtil.setUserCredential(this.cred);
			}
			handleDiscovery(networkAddArr);
		}
		catch(Exception e){
			logger.log(Level.SEVERE, "Exception during discovery.", e);
		} finally {
			try {
				int retryCount = 0;
				// Polls every 3 seconds for other child threads of the same scan; for a token such
				// as "123_4" the key is "123".
				while (CommonAssetUtil.getInstance().isOtherChildThreadRunning(auditToken.split("_")[0])) {
					Thread.sleep(3000);
					logger.log(Level.INFO, "In scan {0} is waiting for other child threads to complete", auditToken.split("_")[0]);
					retryCount++;
					// Caps the wait at 200 polls, about 10 minutes, so a stuck sibling cannot hold
					// this thread forever.
					if (retryCount == 200) {
						break;
					}
				}
				logger.log(Level.INFO, "In {0} scan thread is completed", auditToken.split("_")[0]);
				// Runs whether the wait ended because siblings finished or because the cap was
				// reached.
				CommonAssetUtil.getInstance().removeRunningScanDetail(auditToken);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Exception during removeScanDetail in autoComplete Network Scan : {0}", new Object[]{e});
				try{
					// A single retry; if it also fails the entry is left and only logged.
					CommonAssetUtil.getInstance().removeRunningScanDetail(auditToken);//retry
				}catch(Exception e1){
					logger.log(Level.SEVERE, "Exception during removeScanDetail in autoComplete Network Scan : {0}", new Object[]{e});
				}
				
			}
			MDHThreadLocal.setHelpdeskId(currHelpdeskId);
		}
	}

	/**
	 * Each network is handled independently: an exception for one is logged by the outer catch and
	 * the loop moves to the next id.
	 */
	protected void handleDiscovery(String[] networkAddArr) throws Exception {
		if (networkAddArr == null || networkAddArr.length == 0) {
			return;
		}
		// iterating through the networks
		for (int l = 0; l < networkAddArr.length; l++) {
			String networkAddId = networkAddArr[l];
			String networkAdd = null;
			String fromNetworkAdd = null;
			String toNetworkAdd = null;
			// Stays TRUE only when the configuration has no DiscoveryConfiguration table.
			Boolean isAgentScan = Boolean.TRUE;

			logger.log(Level.INFO, "Going to start IP discovery for : {0}", networkAddId);

			try {
				DataObject dObject = ScanUtil.getInstance().getNetworkInfo(new Long(networkAddId));
				dObject = (DataObject) dObject.clone();
				// A network with no stored details is skipped without touching any counts.
				if (dObject.isEmpty()) {
					logger.log(Level.SEVERE, "Network details are missing for the network : {0}.  Hence cannot discover the network.", new Object[]{networkAddId});
					continue;
				}
				Row baseRow = null;
				if (dObject.containsTable("DiscoveryConfiguration")) {
					baseRow = dObject.getFirstRow("DiscoveryConfiguration");
					networkAdd = (String) baseRow.get("NETWORKADDRESS");
					fromNetworkAdd = (String) baseRow.get("FROMIPADDRESS");
					toNetworkAdd = (String) baseRow.get("TOIPADDRESS");
					isAgentScan = (Boolean) baseRow.get("WINDOWSAGENTSCAN");
				}
				long fromNetAddr = IpUtil.getAddrLong(fromNetworkAdd);
				long toNetAddr = IpUtil.getAddrLong(toNetworkAdd);

				long ips = (toNetAddr - fromNetAddr) + 1;

				try {
					// If this status update fails it is logged and written to the error log, but
					// the scan still goes ahead.
					baseRow.set("DISCOVERYSTATUS", "IN_PROGRESS");
					dObject.updateRow(baseRow);
					dObject=	ResourcesUtil.getInstance().update(dObject);
				}
				catch(Exception updateE) {
					String em = "Problem while setting discovery status in the network : " +networkAdd+" to IN_PROGRESS";
					logger.log(Level.SEVERE, em, updateE);
					ServiceDeskUtil.getInstance().populateErrorLog("Inventory" ,em, "-");
				}

				// Narrowed to int for the updater, while the job total below receives the full
				// long.
				scu.upDateTotalCount((int)ips);
				//adding update count for network scan
				DiscoverNodeListener list = new DiscoverNodeListener(scu);
				Long siteId = null;
				// Null and "-1" both mean no site; any other value is parsed as a number, and a
				// non-numeric site throws and skips this network.
				if(site != null && !"-1".equals(site)) {
					siteId = Long.parseLong(site);
					SDPJobManager.updateSiteIdForAuditTokens(siteId, null, this.auditToken); //NO I18N
				}

				// Readiness is narrowed step by step: DC not configured, UEM not compatible, no DC
				// API key for the user, or an SDP configuration error each turn it false.
				Boolean isDCReady = true;
				if(!DCBundlingUtil.getInstance().isDCConfigured()){
					isDCReady = false;
					logger.log(Level.INFO, "DC is not configured/reachable"); //NO I18N
				}
				SDPJobManager.setDCStatus(isDCReady, null, this.auditToken);

				String dcAPIKey = null;
				if(isDCReady && !UEMMetaDataUtil.isUEMCompatible()){
					SDPJobManager.setDCNotCompatible(false, null, this.auditToken);
					isDCReady = false;
				}
				try{
					if (isDCReady) {
						DCAPIChannel apiChannel = DCAPIChannel.getInstance();
						// An exception here is taken to mean the user does not exist in DC, which
						// is recorded as the non-DC user status.
						dcAPIKey = apiChannel.getAPIKeyOfDCForUser();
						SDPJobManager.setNonDCUserStatus(false, null, this.auditToken);
					}
				}catch(Exception e){
					isDCReady = false;
					logger.log(Level.INFO, "User is not available in DC to perform network scan"); //NO I18N
					SDPJobManager.setNonDCUserStatus(true, null, this.auditToken);
				}

				HashMap<String, Object> resultMap = ScanUtil.getInstance().getSDPConfiguration();
				boolean isError = (boolean) resultMap.get("isError"); //NO I18N
				if(isError){
					isDCReady = false;
				}

				SDPJobManager.updateTotalCountForAuditTokens(ips, null, this.auditToken); //NO i18N
				if(ServiceDeskUtil.isMSPLicense()){
					MSPFactory.getMSPDeskUtil().setThreadLocal(siteId);
				}

				// Every address in the range is boxed into one list, so its size equals ips and
				// large ranges produce large lists.
				SDPDCScanManager scanManager = new SDPDCScanManager(LongStream.rangeClosed(fromNetAddr,toNetAddr).boxed().collect(Collectors.toList()), "Network scan",
						"resource_ips", this.auditToken, null, siteId, null, this.networkId, isAgentScan, isDCReady, dcAPIKey);
				scanManager.handleDCManagedScan();

				ArrayList<String> excludeList = scanManager.getExcludeList();
				// Exclusions do not stop the scan; they are only written to the error log.
				if(excludeList.size()>0) {
					ServiceDeskUtil.getInstance().populateErrorLog("Inventory" , "Device(s) excluded during Network scan:  " +excludeList.toString(), "-");
				}

				ArrayList<String> scanDisabledList = scanManager.getScanDisabledList();
				if(scanDisabledList.size()>0) {
					ServiceDeskUtil.getInstance().populateErrorLog("Inventory" , "Device excluded during Network scan as workstation is in a resource state for which scan is disabled. " +scanDisabledList.toString(), "-");
				}

				List<SDPDCScanBundle> bundlesList = scanManager.getAllBundles();
				// Only each bundle's non-DC assets get ScanDevice tasks here, after
				// handleDCManagedScan has run.
				for(int index = 0; index < bundlesList.size(); index++){
					SDPDCScanBundle bundle = bundlesList.get(index);
					List nonDCList = bundle.getNonDCAssets();
					for(int indexJ = 0; indexJ < nonDCList.size(); indexJ++){
						String host = (String) nonDCList.get(indexJ);

						// The request count rises before scheduling, so it is counted even when
						// scheduling the task fails.
						this.scu.upDateRequestCount(host);
						try
						{
							logger.log(Level.INFO, "Going to discover the host : {0}", host);
							// Options read by the ScanDevice task; the listener wraps the shared
							// counter so task results feed the same ScanCountUpdater.
							HashMap os = new HashMap<String, Object>();
							os.put("IPDISCOVERY", "true"); //NO I18N
							os.put("WORKSTATIONNAME", host);
							os.put("ISAGENTSCAN", isAgentScan);
							os.put("NETWORKID", networkAddId);
							os.put("AUDIT_TOKEN", auditToken);
							os.put("LISTENER", list);
							os.put("userID", userID);
							os.put("cred", cred);
							// SITE is set whenever site is non-null, including "-1".
							if(this.site!=null) {
								os.put("SITE", this.site);
							}
							ResourcesUtil rUtil=ResourcesUtil.getInstance();
							Scheduler sc =rUtil.getTaskEngine();
							sc.forceExecuteTask(rUtil.getTaskClassName("ScanDevice"),10,null,null, -1, os, "AssetScan"); //NO I18N
						}
						catch (Exception ex)
						{
							String message = "Exception occured while discovering device data with ip : " + host;
							logger.log(Level.SEVERE,message,ex );
						}
					}
				}

				try {
					// The row is read again from the object returned by the earlier update before
					// setting DISCOVERED and the time.
					baseRow = dObject.getFirstRow("DiscoveryConfiguration");
					baseRow.set("DISCOVERYSTATUS", "DISCOVERED");
					baseRow.set("LASTDISCOVEREDTIME", new Long(System.currentTimeMillis()));
					dObject.updateRow(baseRow);
					dObject=	ResourcesUtil.getInstance().update(dObject);
				}
				catch(Exception updateE) {
					String em = "Problem while setting discovery status in the network : " +networkAdd+" to DISCOVERED";
					logger.log(Level.SEVERE, em, updateE);
					ServiceDeskUtil.getInstance().populateErrorLog("Inventory" ,em, "-");
				}

			} catch (Exception ex) {
				String message = "Exception while discovering network.";
				logger.log(Level.SEVERE,message,ex );
			}
		}
	}
}
