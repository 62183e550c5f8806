/*
 * Runs an asset scan on its own thread, over whole domains, over chosen OUs of one domain, or over
 * a list of named workstations. The constructor keeps the arguments, and run then picks the path
 * from scanType. The domain and OU paths read the stored domain record and get computer names from
 * Active Directory. They mark the record IN_PROGRESS, hand the names to discoverWorkstations, and
 * then mark the record DISCOVERED. The group path gives the names to SDPDCScanManager and
 * schedules a ScanDevice task for each asset it returns as not DC-managed. Progress is kept in
 * SDPJobManager under auditToken. On exit, run removes the running-scan entry for that token.
 */
package com.adventnet.servicedesk.asset.discovery;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.OUHandler;
import com.adventnet.servicedesk.asset.task.DiscoverNodeListener;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.ads.fw.common.domain.ADSDomainHandler;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.asset.dc.DCAPIChannel;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.asset.util.SDPDCScanManager;
import com.calvodex.servicedesk.asset.util.SDPJobManager;
import com.calvodex.servicedesk.asset.util.ScanUtil;
import com.calvodex.servicedesk.helpdesk.util.UEMMetaDataUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DomainDiscovery extends Thread {

	private Logger logger = Logger.getLogger(DomainDiscovery.class.getName());

	/**
	 * Domain ids for a domain scan, OU names for an OU scan, and workstation names for a group
	 * scan.
	 */
	private String[] scanObjectsList;
	/**
	 * Counter that receives total counts, error codes and per-workstation request counts; the
	 * domain and OU paths call it without a null check.
	 */
	private ScanCountUpdater scu = null;
	private String scanType;
	private String domainID;
	/**
	 * Key for every SDPJobManager entry and the running-scan entry. run splits it on "_" in its
	 * finally block, so it must be non-null by then.
	 */
	private String auditToken;	
	/**
	 * Site id as text. discoverWorkstations treats "-1" as no site, but the group path passes any
	 * non-null value on to its tasks.
	 */
	private String site;
	/**
	 * Used only by discoverWorkstations: when it is null the domain scan is skipped and the user
	 * is flagged as a non-DC user.
	 */
	private String dcAPIKey;
	private Long userID = null;
	private Credential cred = null;


	/**
	 * run dispatches on scanType, so a caller that supplies an audit token must also supply a scan
	 * type.
	 */
	public DomainDiscovery(String[] scanObjects, ScanCountUpdater scu, String scanTypeArg, String domainIDArg, String auditTokenArg,String site,String dcAPIkeyStr, Long userID, Credential cred) {
		this.scanObjectsList = scanObjects;
		this.scu = scu;
		this.scanType = scanTypeArg;
		this.domainID=domainIDArg;
		this.auditToken = auditTokenArg;		
		this.site = site;
		this.dcAPIKey = dcAPIkeyStr;
		this.userID = userID;
		this.cred=cred;
		// The domain screen starts its scan with no type, counter or token of its own: it is a
		// whole-domain scan, registered as the scan page registers one
		if (auditTokenArg == null && scanObjects != null && scanObjects.length > 0) {
			this.scanType = "domain";
			// Only the first id names the token: ids {"7","9"} give "DOMAIN_7", whose prefix
			// before "_" is "DOMAIN".
			this.auditToken = "DOMAIN_" + scanObjects[0];
			try {
				// If registration throws, the failure is logged and scu keeps whatever the caller
				// passed in.
				this.scu = new DomainScanner(scanObjects, this.scanType, domainIDArg, site, this.auditToken, userID).getCounter(null);
			}
			catch (Exception e) {
				logger.log(Level.SEVERE, "Unable to register the scan " + this.auditToken, e);
			}
		}
	}

	@Override
	public void run() {
		// Saved so that the finally block can put the caller's helpdesk back, because the
		// thread-local value is replaced below.
		Long currHelpdeskId = MDHThreadLocal.getHelpdesk();		
		try {
			if(currHelpdeskId == null){
				MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());				
			}
			if(this.userID != null){
				MDHThreadLocal.setUserId(this.userID);
			}
			if(cred != null){
				AuthUtil.setUserCredential(cred);
			}
			// Only "domain" and "ou" are matched, ignoring case; any other type runs the group
			// path.
			if (scanType.equalsIgnoreCase("domain")) {
				handleDomainDiscovery(this.scanObjectsList);
			}
			else if (scanType.equalsIgnoreCase("ou")) {
				handleOUDiscovery(this.domainID,this.scanObjectsList);
			}
			else { // group
				handleGroupDiscovery(this.scanObjectsList);
			}

		} catch (Exception e) {
			// Exceptions from the scan are only printed, so the cleanup in finally always runs.
			e.printStackTrace();

		}finally{
			try{
				int retryCount = 0;
				// The check uses only the token prefix, for example "DOMAIN" from "DOMAIN_7". Each
				// pass sleeps 3000 ms and the loop gives up after 200 passes, about 600 seconds.
				// The entry is then removed even if other threads are still running.
				while(CommonAssetUtil.getInstance().isOtherChildThreadRunning(auditToken.split("_")[0]))
				{
					Thread.sleep(3000);
					logger.log(Level.INFO,"In scan is waiting for other child threads to complete",auditToken.split("_")[0]);
					retryCount++;
					if(retryCount == 200)
						break;
				}

				logger.log(Level.INFO,"In {0} scan thread is completed",auditToken.split("_")[0]);
				CommonAssetUtil.getInstance().removeRunningScanDetail(auditToken);
			}
			catch(Exception e1)
			{
				logger.log(Level.SEVERE,"Exception during removeScanDetail in autoComplete Domain Scan :{0}",e1);
				try
				{
					// A second try at removal, so that one failure does not leave the scan marked
					// as running.
					CommonAssetUtil.getInstance().removeRunningScanDetail(auditToken);	
				}
				catch(Exception e2)
				{
					logger.log(Level.SEVERE,"Exception during removeScanDetail in autoComplete Domain Scan :{0}",e1);
				}
			}
			// If no helpdesk was set on entry, this sets it back to null.
			MDHThreadLocal.setHelpdeskId(currHelpdeskId);
		}
	}

	/**
	 * Works through the domain ids in order. A domain with no record, a failed lookup or no
	 * computers is logged and skipped, and the next id is processed. A non-numeric id throws here
	 * and ends the whole method.
	 */
	private void handleDomainDiscovery(String[] domains) throws Exception {
		DataObject errorLog = ResourcesUtil.getInstance().constructDataObject();
		logger.log(Level.INFO, "Discovery started.");

		if (domains != null && domains.length > 0) {

			String em = null;
			for (int i = 0; i < domains.length; i++) {
				// Get Domain infromation
				String domainIdStr = domains[i];
				Long domainId = new Long(domainIdStr);

				DataObject dObject = ScanUtil.getInstance().getDomainInfo(domainId);

				if (dObject.isEmpty()) {
					em = "Domain details does not exist for domain id : " + domainId + "Hence cannot proceed with discovery for the domain.";
					logger.log(Level.SEVERE, em);
					ServiceDeskUtil.getInstance().populateErrorLog("Inventory", em, "The domain details could have been deleted from the system.");
					continue;
				} else {
					// Status changes are made on a copy rather than on the object that
					// getDomainInfo returned.
					dObject = (DataObject) dObject.clone();
					Row row = dObject.getFirstRow("DomainInfo");
					String domainName = (String) row.get("DOMAINNAME");
					String domainController = null;
					String domainLoginName = null;
					String password = null;
					// The login, password and controller tables are optional; any value whose
					// table is missing stays null.
					if (dObject.containsTable("DomainLoginInfo")) {
						Row loginRow = dObject.getFirstRow("DomainLoginInfo");
						domainLoginName = (String) loginRow.get("DOMAINLOGINNAME");						
					}
					if (dObject.containsTable("PasswordInfo")) {
						Row passRow = dObject.getFirstRow("PasswordInfo");
						password = (String) passRow.get("DOMAINPASSWORD");					
					}
					if (dObject.containsTable("SDActiveDirectoryInfo")) {
						Row loginRow = dObject.getFirstRow("SDActiveDirectoryInfo");
						domainController = (String) loginRow.get("SERVER_NAME");
					}
					logger.log(Level.INFO, "Going to start discovery for the domain : {0}", domainName);
					String[] workstations = null;
					// Get workstations
					try {
						// The connection properties come from the domain name alone. Their
						// DEFAULT_NAMING_CONTEXT is the base under which all computer objects are
						// searched.
						Properties domainDetails = ADSDomainHandler.getDomainCredentialValues(domainName);
						String distinguishedName = (String) domainDetails.get("DEFAULT_NAMING_CONTEXT");
						ArrayList<String> attributeList = new ArrayList<String>();
						attributeList.add("objectGUID");
						attributeList.add("sAMAccountName");
						attributeList.add("cn");
						String searchString = "(objectCategory=Computer)";
						ArrayList computersListArray = ADSNativeHandler.getObjectsWithOutListener(domainDetails, 
								distinguishedName,attributeList, searchString);						
						ArrayList<String> computersOnlyList = new ArrayList<String>();
						for(int j=0;j<computersListArray.size();j++){
							// Each result maps an attribute name to a list of values. Only the
							// first "cn" value is kept; the other two requested attributes are not
							// read.
							String cnName = (String)((ArrayList)(((Properties)computersListArray.get(j)).get("cn"))).get(0);
							computersOnlyList.add(cnName);
						}
						// The array stays null when the search finds nothing, so the empty check
						// below deals with it.
						if(!computersOnlyList.isEmpty()){
							workstations = computersOnlyList.toArray(new String[computersOnlyList.size()]);
						}
						logger.log(Level.INFO, "Workstations in the domain : {0} are fetched.", domainName);
						logger.log(Level.INFO, "No. of Workstations in the domain : {0}", workstations == null ? 0 : workstations.length);
					} catch (Exception domainE) {
						em = domainName + " : Problem while fetching workstations in the domain.  ";
						logger.log(Level.SEVERE, em, domainE);
						ServiceDeskUtil.getInstance().populateErrorLog("Inventory", em, "-");						
						// Reports a total of zero for a domain whose computer list could not be
						// fetched, before moving to the next id.
						scu.upDateTotalCount(0);
						continue;
					}

					// A domain with no computers is still stamped DISCOVERED with the current
					// time, and no scan is started for it.
					if (workstations == null || workstations.length == 0) {
						em = domainName + " : No workstations available in the domain.";
						logger.log(Level.SEVERE, em);
						ServiceDeskUtil.getInstance().populateErrorLog("Inventory", em, "Workstations might not been configured in the domain.");
						try{							
							row.set("DISCOVERYSTATUS", "DISCOVERED");
							row.set("LASTDISCOVEREDTIME", new Long(System.currentTimeMillis()));
							dObject.updateRow(row);
							// The returned object replaces dObject, so later updates start from
							// the stored state.
							dObject = ResourcesUtil.getInstance().update(dObject);	
						} catch (Exception updateE) {
							em = "Problem while setting discovery status in the domain : " + domainName + " to DISCOVERED";
							logger.log(Level.SEVERE, em, updateE);
							ServiceDeskUtil.getInstance().populateErrorLog("Inventory", em, "-");
						}
						scu.upDateTotalCount(0);
						continue;
					}

					// Set status to inprogress
					try {
						// A failure to set IN_PROGRESS is only logged; discovery still goes ahead.
						row.set("DISCOVERYSTATUS", "IN_PROGRESS");						
						dObject.updateRow(row);
						dObject = ResourcesUtil.getInstance().update(dObject);						
					} catch (Exception updateE) {
						em = "Problem while setting discovery status in the domain : " + domainName + " to IN_PROGRESS";
						logger.log(Level.SEVERE, em, updateE);
						ServiceDeskUtil.getInstance().populateErrorLog("Inventory", em, "-");
					}
					// Discover workstations
					try {
						discoverWorkstations(workstations, domainIdStr, domainName, domainLoginName, password);
					} catch (Exception e) {	
						em = "Problem while discovering workstations in the Domain -" + domainName;
						logger.log(Level.SEVERE, em, e);
						ServiceDeskUtil.getInstance().populateErrorLog("Inventory", em, "-");
					}

					// Set last discovered time and status
					try {
						// The row is read again from the object returned by the IN_PROGRESS
						// update, because the earlier row belongs to the replaced copy.
						row = dObject.getFirstRow("DomainInfo");

						row.set("DISCOVERYSTATUS", "DISCOVERED");
						row.set("LASTDISCOVEREDTIME", new Long(System.currentTimeMillis()));
						dObject.updateRow(row);
						
						ResourcesUtil.getInstance().update(dObject);	
					} catch (Exception updateE) {
						em = "Problem while setting discovery status in the domain : " + domainName + " to DISCOVERED";
						logger.log(Level.SEVERE, em, updateE);
						ServiceDeskUtil.getInstance().populateErrorLog("Inventory", em, "-");
					}
				}//else
			}
		}

		if (!errorLog.isEmpty()) {
			try {
				ResourcesUtil.getInstance().add(errorLog);
			} catch (Exception e) {
				String em = "Exception while adding error log messages into database : " + errorLog;
				logger.log(Level.SEVERE, em, e);
			}
		}
		logger.log(Level.INFO, "Discovery completed.");	

	}	//method

	/**
	 * Records the scan size, site and DC state under auditToken. It then runs a DC domain scan
	 * only when there are workstations, DC is ready and an API key is present. When the count is
	 * zero it marks the audit COMPLETED; otherwise it sets no progress state itself.
	 */
	private void discoverWorkstations(String[] workstations,String domainIdStr,String domainName,String domainLoginName,String password) throws Exception {
		logger.log(Level.INFO, "Discovery started for the domain : {0}",domainName);
		Long totalCount = 0L;
		if(workstations != null)
		{
			// The length is never negative, so this is the plain count: 25 workstations give 25L,
			// and a null array leaves 0.
			totalCount =  Integer.toUnsignedLong(workstations.length);
		}
		SDPJobManager.updateTotalCountForAuditTokens(totalCount, null, auditToken);
		//For getting total count in API 
		UpdateQuery upQuery = new UpdateQueryImpl("DomainInfo");
		upQuery.setUpdateColumn("LASTSCANTOTALCOUNT", totalCount);
		upQuery.setCriteria(new Criteria(Column.getColumn("DomainInfo","DOMAINID"),new Long(domainIdStr),QueryConstants.EQUAL));
		// Also stores the count on the DomainInfo row for this domain id, where the API reads it.
		DataAccessUtil.getInstance().update(upQuery);
		Long siteId = null; 
		// For example, site "3" gives siteId 3, which is recorded on the token; null or "-1"
		// leaves siteId null.
		if(this.site != null && !"-1".equals(this.site))
		{
			siteId = Long.parseLong(this.site);
			SDPJobManager.updateSiteIdForAuditTokens(siteId, null, auditToken);
		}

		Long domainId = null;
		// Taken from the domainIdStr parameter, the domain currently being discovered.
		if(domainIdStr != null)
		{
			domainId = Long.parseLong(domainIdStr);
		}
		logger.log(Level.INFO, "Domain scan info: siteid {0},domainId {1},auditToken:{2}", new Object[]{siteId, domainId, auditToken});
		Boolean isDCReady = true;
		if(!DCBundlingUtil.getInstance().isDCConfigured())
		{
			isDCReady = false;
			logger.log(Level.INFO, "DC is not configured/reachable");
		}
		// The status is recorded before the compatibility check, so a configured but incompatible
		// DC still shows as ready here while the scan itself is disabled.
		SDPJobManager.setDCStatus(isDCReady, null, auditToken);
		if(isDCReady)
		{
			if(!UEMMetaDataUtil.isUEMCompatible())
			{
				SDPJobManager.setDCNotCompatible(false, null, auditToken);
				isDCReady = false;
			}
		}
		// The non-DC user flag depends only on whether an API key was supplied.
		if(this.dcAPIKey != null){
			SDPJobManager.setNonDCUserStatus(false, null, auditToken);
		}
		else{
			SDPJobManager.setNonDCUserStatus(true, null, auditToken);
		}
		// If any of the three conditions fails, no workstation is scanned by this method, although
		// the total has already been recorded.
		if(totalCount > 0 && isDCReady && dcAPIKey != null)
		{
			SDPDCScanManager scanManager = new SDPDCScanManager(Arrays.asList((Object[]) workstations),"Domain scan","resuorce_names",auditToken,domainName,siteId,domainId,null,true,isDCReady,dcAPIKey);
			scanManager.handleDomainScan();
			ArrayList<String> excludeList = scanManager.getExcludeList();
			if(excludeList.size() > 0)
			{

				ServiceDeskUtil.getInstance().populateErrorLog("Inventory", "Device(s) excluded during Domain scan: "+excludeList.toString(), "-");
			}
			ArrayList<String> scanDisabledList = scanManager.getScanDisabledList();
			if(scanDisabledList != null && scanDisabledList.size() > 0)
			{
				ServiceDeskUtil.getInstance().populateErrorLog("Inventory", "Device excluded during Domain scan as workstation is in a resource state for which scan is disabled. "+scanDisabledList.toString(), "-");
			}
		}

		if(totalCount == 0)
		{
			SDPJobManager.setAuditProgress(auditToken, null, "COMPLETED");
		}
		logger.log(Level.INFO, "Discovery completed for the domain : {0}",domainName);
	}
	/**
	 * Handles the chosen OUs of one domain; selectedOUs must be non-null because its length is
	 * read. Unlike the domain path, an empty or failed fetch does not return early. The record is
	 * stamped DISCOVERED, set to IN_PROGRESS, passed to discoverWorkstations with no names, which
	 * marks the audit COMPLETED, and then stamped DISCOVERED again.
	 */
	protected void handleOUDiscovery(String domainIdStr,String[] selectedOUs) throws Exception {
		logger.log(Level.INFO, "OU Discovery started.");

		if (domainIdStr != null && selectedOUs.length > 0) {

			String em = null;
			String[] workstations = null;
			Long domainId = new Long(domainIdStr);
			DataObject dObject = ScanUtil.getInstance().getDomainInfo(domainId);

			if (dObject.isEmpty()) {
				em = "Domain details does not exist for domain id : " + domainId + "Hence cannot proceed with discovery for the domain.";
				logger.log(Level.SEVERE, em);
				ServiceDeskUtil.getInstance().populateErrorLog("Inventory", em, "The domain details could have been deleted from the system.");
				return;
			}
			dObject = (DataObject) dObject.clone();
			Row row = dObject.getFirstRow("DomainInfo");
			String domainName = (String) row.get("DOMAINNAME");
			String domainController = null;
			String domainLoginName = null;
			String password = null;

			if (dObject.containsTable("DomainLoginInfo")) {
				Row loginRow = dObject.getFirstRow("DomainLoginInfo");
				domainLoginName = (String) loginRow.get("DOMAINLOGINNAME");

			}
			if (dObject.containsTable("PasswordInfo")) {
				Row passRow = dObject.getFirstRow("PasswordInfo");
				password = (String) passRow.get("DOMAINPASSWORD");
			}
			if (dObject.containsTable("SDActiveDirectoryInfo")) {
				Row loginRow = dObject.getFirstRow("SDActiveDirectoryInfo");
				domainController = (String) loginRow.get("SERVER_NAME");
			}
						
			logger.log(Level.INFO, "Going to start discovery for the domain : {0}", domainName);

			// Get workstations 
			try {
				OUHandler ouHandler = new OUHandler();
				// Unlike the domain path, this lookup uses the stored controller name and login
				// credentials, restricted to the selected OUs.
				workstations = ouHandler.getADComputers(domainController, domainName, domainLoginName, password, selectedOUs);
				logger.log(Level.INFO, "Workstations in the OU for Domain : {0} are fetched.", domainName);
			} catch (Exception domainE) {
				em = domainName + " : Problem while fetching workstations in the domain.  ";
				logger.log(Level.SEVERE, em, domainE);
				ServiceDeskUtil.getInstance().populateErrorLog("Inventory", em, "-");
				// Records an error code on the counter; workstations stays null, so the empty-list
				// handling below runs.
				this.scu.updateErrors("FETCHOUS_AGAIN");
			}

			if (workstations == null || workstations.length == 0) {
				em = domainName + " : No workstations available in the domain.";
				logger.log(Level.SEVERE, em);
				ServiceDeskUtil.getInstance().populateErrorLog("Inventory", em, "Workstations might not been configured in the domain.");
				try{					
					row.set("DISCOVERYSTATUS", "DISCOVERED");
					row.set("LASTDISCOVEREDTIME", new Long(System.currentTimeMillis()));
					dObject.updateRow(row);
					dObject = ResourcesUtil.getInstance().update(dObject);	
				} catch (Exception updateE) {
					em = "Problem while setting discovery status in the domain : " + domainName + " to DISCOVERED";
					logger.log(Level.SEVERE, em, updateE);
					ServiceDeskUtil.getInstance().populateErrorLog("Inventory", em, "-");
				}
			}

			if (workstations == null || workstations.length == 0) {
				this.scu.upDateTotalCount(0);
			}

			// Set status to inprogress
			try {
				row.set("DISCOVERYSTATUS", "IN_PROGRESS");				
				dObject.updateRow(row);
				dObject = ResourcesUtil.getInstance().update(dObject);	
			} catch (Exception updateE) {
				em = "Problem while setting discovery status in the domain : " + domainName + " to IN_PROGRESS";
				logger.log(Level.SEVERE, em, updateE);
				ServiceDeskUtil.getInstance().populateErrorLog("Inventory", em, "-");
			}
			// Discover workstations
			try {
				// With a null or empty array the total is 0, so discoverWorkstations only records
				// that count and completes the audit.
				discoverWorkstations(workstations, domainIdStr, domainName, domainLoginName, password);				
			} catch (Exception e) {		
				em = "Problem while discovering workstations in the Domain -" + domainName;
				logger.log(Level.SEVERE, em, e);
				ServiceDeskUtil.getInstance().populateErrorLog("Inventory", em, "-");
			}

			// Set last discovered time and status
			try {
				row = dObject.getFirstRow("DomainInfo");

				row.set("DISCOVERYSTATUS", "DISCOVERED");
				row.set("LASTDISCOVEREDTIME", new Long(System.currentTimeMillis()));
				dObject.updateRow(row);

				ResourcesUtil.getInstance().update(dObject);	
			} catch (Exception updateE) {
				em = "Problem while setting discovery status in the domain : " + domainName + " to DISCOVERED";
				logger.log(Level.SEVERE, em, updateE);
				ServiceDeskUtil.getInstance().populateErrorLog("Inventory", em, "-");
			}
		}
		logger.log(Level.INFO, "Discovery completed.");			
	}

	@SuppressWarnings("unchecked")
	private void handleGroupDiscovery(String[] workstations) throws Exception {
		ResourcesUtil.getInstance().constructDataObject();

		String em = null;
		Long totalCount = (long)(workstations.length);
		SDPJobManager.updateTotalCountForAuditTokens(totalCount, null, auditToken);
		logger.log(Level.INFO, "Group scan info: auditToken:{0},totalCount:{1}", new Object[]{auditToken, totalCount});
		Boolean isDCReady = true;
		if(!DCBundlingUtil.getInstance().isDCConfigured())
		{
			isDCReady = false;
			logger.log(Level.INFO, "DC is not configured/reachable");
		}
		SDPJobManager.setDCStatus(isDCReady, null, auditToken);
		if(isDCReady)
		{
			if(!UEMMetaDataUtil.isUEMCompatible())
			{
				isDCReady = false;
				SDPJobManager.setDCNotCompatible(false, null, auditToken);
			}
				
		}
		// An error in the stored configuration also disables the DC path.
		HashMap<String,Object> resultMap = ScanUtil.getInstance().getSDPConfiguration();
		boolean isError = (boolean) resultMap.get("isError");
		if(isError)
		{
			isDCReady = false;
		}
		// This local key hides the field, so the key passed to the constructor is not used for
		// group scans.
		String dcAPIKey = null;
		try {
			if (isDCReady) {
				// Under an MSP license the account from MSPDomainDiscovery.accid is put into the
				// thread local before the DC key is fetched.
				if (ServiceDeskUtil.isMSPLicense()) {
					logger.log(Level.INFO, "MSPDomainDiscovery.accid: {0}", MSPDomainDiscovery.accid);					
					MSPFactory.getMSPDeskUtil().setAccountInThreadLocal(MSPDomainDiscovery.accid);
				}
				DCAPIChannel apiChannel = DCAPIChannel.getInstance();
				// If this throws, the key stays null and the user is flagged as non-DC. If DC is
				// not ready, neither flag is set.
				dcAPIKey = apiChannel.getAPIKeyOfDCForUser();
				SDPJobManager.setNonDCUserStatus(false, null, auditToken);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "User is not available in DC to perform group scan");
			SDPJobManager.setNonDCUserStatus(true, null, auditToken);
		}
		// The full count is reported before the scan manager decides which devices it handles.
		scu.upDateTotalCount(totalCount.intValue());
		// Runs even when DC is not ready, because the readiness flag is passed in for the manager
		// to act on.
		SDPDCScanManager scanManager = new SDPDCScanManager(Arrays.asList((Object[]) workstations),"Group Scan","resuorce_names",auditToken,null,null,null,null,true,isDCReady,dcAPIKey);
		scanManager.handleDCManagedScan();
		ArrayList<String> excludeList = scanManager.getExcludeList();
		if(excludeList.size() > 0)
		{

			ServiceDeskUtil.getInstance().populateErrorLog("Inventory", "Device(s) excluded during Group scan: "+excludeList.toString(), "-");
		}
		ArrayList<String> scanDisabledList = scanManager.getScanDisabledList();
		if(scanDisabledList != null && scanDisabledList.size() > 0)
		{
			ServiceDeskUtil.getInstance().populateErrorLog("Inventory", "Device excluded during Group scan as workstation is in a resource state for which scan is disabled. "+scanDisabledList.toString(), "-");
		}
		ArrayList<Object> workstationList = scanManager.getNonDCAssets();
		// One listener, bound to the same counter, is shared by every task queued below.
		DiscoverNodeListener list = new DiscoverNodeListener(scu);
		for(int i=0;i<workstationList.size();i++)
		{
			String wsName=(String)workstationList.get(i);
			// The request count is raised before scheduling, so it also counts workstations whose
			// task fails to be queued.
			this.scu.upDateRequestCount(wsName);
			try {
				// Task properties. The site is added whenever it is non-null, including "-1".
				HashMap os = new HashMap();
				os.put("GROUPDISCOVERY", "true");
				os.put("WORKSTATIONNAME", wsName);
				os.put("AUDIT_TOKEN", auditToken);
				os.put("LISTENER", list);
				os.put("userID", userID);	
				if(this.site != null)
				{
					os.put("SITE", this.site);
				}
				ResourcesUtil rUtil=ResourcesUtil.getInstance();
				Scheduler sc=rUtil.getTaskEngine();
				sc.forceExecuteTask(rUtil.getTaskClassName("ScanDevice"),10,null,null,-1,os,"AssetScan");
			} 
			catch (Exception e) {
				em = " Issue while fetching details for the workstation :" + wsName;
				logger.log(Level.SEVERE, em, e);
				ServiceDeskUtil.getInstance().populateErrorLog("Inventory", em, "-");
			}					
		}
		logger.log(Level.INFO, "Discovery completed.");
	}
}
