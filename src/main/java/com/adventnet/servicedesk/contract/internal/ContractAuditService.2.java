package com.adventnet.servicedesk.contract.internal;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.server.utils.SDInstallUtil;
import com.adventnet.servicedesk.task.LicenseExpire;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.asset.util.ScanUtil;
import com.calvodex.servicedesk.loadbalancer.AELoadbalancerUtil;
import com.calvodex.servicedesk.setup.util.SnmpConfigurationUtil;
import com.zoho.servicedesk.util.SDPHAUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.w3c.dom.Document;

public class ContractAuditService implements ContractAuditServiceMBean, Service {

	private final Logger logger = Logger.getLogger(ContractAuditService.class.getName());

	/**
	 * Startup guard comparing the build number in conf/buildInfo.xml with the
	 * AEBuildInfo/AE_BUILDNUMBER row in the global config cache. A missing cache, table or row
	 * leaves isSameBuild false, so it is handled as a mismatch and leads to shutdown.
	 */
	private void checkCompatabilityForAE() {
		boolean isSameBuild = false;
		String directory = SDDataManager.getInstance().getRootDir();
		try {
			String buildNumberInZipFile = getBuildNumber(directory+File.separator+"conf"+File.separator+"buildInfo.xml");
			DataObject gcDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
			Criteria c = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "AEBuildInfo", 0);
			Criteria c2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "AE_BUILDNUMBER", 0);
			c = c.and(c2);
			if(gcDO != null && gcDO.containsTable("GlobalConfig")) {
				String buildNum = (String) gcDO.getValue("GlobalConfig", "PARAMVALUE", c);
				if(buildNum != null) {
					isSameBuild = (buildNumberInZipFile.equals(buildNum) ? true : false);
					logger.log(Level.INFO, "Build Number in GlobalConfig is " + buildNum + ". Build Number in BuildInfo.xml is " + buildNumberInZipFile);
				}
			}
			if(!isSameBuild) {
				ConsoleOut.println("Error: The build number in GlobalConfig and build xml does not match!!!");
				logger.log(Level.SEVERE, "Error: The build number in GlobalConfig and build xml does not match!!!");
				logger.log(Level.SEVERE, "S H U T D O W N CALLED: The build number in GlobalConfig and build xml does not match!!!");
				try {
					ServiceDeskUtil.getInstance().populateStartupFailure("SERVER SHUTDOWN - The build number in GlobalConfig and build xml does not match");
				} catch (Exception e) {
					e.printStackTrace();
					logger.log(Level.INFO, "Error while writing startupfailure file");
				}				
				LicenseExpire.getInstance().invokeShutDown();
				throw new IllegalStateException();
			}
			
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while checking build compatability");
			e.printStackTrace();
		}
	}

	private String getBuildNumber(String fileName) throws Exception {
		DocumentBuilder docBuilder = SecurityUtil.getDocumentBuilder();
		Document doc = docBuilder.parse(new File(fileName));
		// Reads the number attribute of the first BUILD element. A missing element or attribute
		// ends in a NullPointerException, which the caller's catch block logs.
		return doc.getElementsByTagName("BUILD").item(0).getAttributes().getNamedItem("number").getNodeValue();
	}

	/**
	 * A scheduling failure is logged and not propagated, so startup continues.
	 */
	private void scheduleSynchDCConfigurationTask() {
		try {
			scheduleTask("SynchDCConfigurationTask","SynchDCConfigurationSchedule",2,-1,"AssetNotification");
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while scheduling SynchDCConfigurationTask");
			e.printStackTrace();
		}
	}

	private void scheduleSoftwareMeteringCalculator() {
		try {
			scheduleTask("SoftwareMeteringCalculationTask","SoftwareMeteringCalculatorSchedule",2,-1,"AssetNotification");
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while scheduling SoftwareMeteringCalculationTask");
			e.printStackTrace();
		}
	}

	/**
	 * HA mode needs license type "F" or the Fos module enabled. Otherwise the startup failure is
	 * recorded, each configured address is mailed, shutdown is invoked and an
	 * IllegalStateException is thrown.
	 */
	private void fosAddonCheck() throws Exception {
		// Starts empty so a failed HAMODE read falls through to the "Error in retreving" log
		// rather than the disabled-mode log.
		String isHAEnabled = "";
		String email_address = "";
		Wield w = ResourcesUtil.getInstance().getWield();
		String licenseType = w.getUserType();
		logger.log(Level.INFO, "licenseType :: " + licenseType);
		try {
			isHAEnabled = SDPHAUtil.getInstance().getHAConfigValue("HAMODE");
		} catch (Exception e) {
			logger.log(Level.SEVERE, "DB Exception occured during mode check !", e);
		}
		if("Enabled".equalsIgnoreCase(isHAEnabled)) {
			logger.log(Level.INFO, "Inside FOS start check");
			try {
				email_address = SDPHAUtil.getInstance().getHAConfigValue("EMAIL_ID");
			} catch (Exception e1) {
				logger.log(Level.SEVERE, "exception ", e1.getMessage());
			}
			if(!"F".equals(licenseType) && !ServiceDeskUtil.getInstance().isModuleEnabled("Fos"))
			{
				logger.log(Level.SEVERE, "Error: HA service can be started only with FOS Add-on license!!!");				
				try {
					ServiceDeskUtil.getInstance().populateStartupFailure("SERVER SHUTDOWN - HA service invoked without FOS Add-on license");
				} catch (Exception e) {
					e.printStackTrace();
					logger.log(Level.INFO, "Error while writing startupfailure file");
				}
				if(email_address != null && !email_address.isEmpty()) {
					// The comma-separated list is not trimmed, so "a, b" mails " b" with its
					// leading space.
					String[] toaddress = email_address.split(",");
					if(toaddress.length > 0) {
						for (String mailto : toaddress) {
							NotificationFactory.getInstance().sendMailNotification(mailto,
									"FOS License Error!!, Start server failed",
									"FOS service can be invoked only with a FOS Add-on License, Please upgrade to use this feature!");
						}
					} else {								
						NotificationFactory.getInstance().sendMailNotification(email_address,
								"FOS License Error!!, Start server failed",
								"FOS service can be invoked only with a FOS Add-on License, Please upgrade to use this feature!");
					}
				} else {
					logger.log(Level.INFO, "Email address is not configured");
				}
				LicenseExpire.getInstance().invokeShutDown();
				throw new IllegalStateException();				
			}
			// Reached only when HA is enabled and the license check passed.
			changeURLToPublicIp();
		} else {
			if(isHAEnabled != null && !isHAEnabled.isEmpty()) {
				logger.log(Level.INFO, "HA/FOS mode is disabled! Please enable FOS/HA mode");
			} else {
				logger.log(Level.SEVERE, "Error in retreving value from DB for ha mode check!");
			}
		}
		// This check runs whatever the HA mode is. The mere presence of
		// HA/module-startstop-processors.xml under the conf directory needs the same FOS license.
		String processorFile = SDDataManager.getInstance().getConfDir()+"HA"+File.separator+"module-startstop-processors.xml";
		File file = new File(processorFile);
		if(file.exists() && !"F".equals(licenseType) && !ServiceDeskUtil.getInstance().isModuleEnabled("Fos") ) 
		{
			try {
				ServiceDeskUtil.getInstance().populateStartupFailure("SERVER SHUTDOWN - HA DR service invoked without FOS Add-on license");
			} catch (Exception e) {
				e.printStackTrace();
				logger.log(Level.INFO, "Error while writing startupfailure file");
			}			
			logger.log(Level.SEVERE,"SERVER SHUTDOWN - HA DR service invoked without FOS Add-on license.");
			LicenseExpire.getInstance().invokeShutDown();
			throw new IllegalStateException();
		}
	}

	/**
	 * Runs only when the load balancer is off or this node is primary. Every failure inside is
	 * printed and swallowed; only closing the stream can throw out of this method.
	 */
	private void changeURLToPublicIp() throws Exception {
		if (!AELoadbalancerUtil.getInstance().isEnabled() || AELoadbalancerUtil.getInstance().isPrimary()) {
			String fosPropFile = ResourcesUtil.getUserDir() + File.separator + ".." + File.separator + "conf"
					+ File.separator + "ha.conf";
			FileInputStream file = null;
			try {
				file = new FileInputStream(fosPropFile);
				Properties prop = new Properties();
				prop.load(file);
				String publicIp = prop.getProperty("publicIP.ipaddr");
				String publicIPAlias = "";
				publicIPAlias = SDPHAUtil.getInstance().getHAConfigValue("COMMON_ALIAS_NAME");
				String serverXmlPath = SDDataManager.getInstance().getRootDir() + File.separator + "conf"
						+ File.separator + "server.xml";
				int webPort;
				// With the load balancer on, the port comes from the loaded server configuration;
				// otherwise it comes from server.xml.
				if (AELoadbalancerUtil.getInstance().isEnabled()) {
					ServiceDeskUtil.getInstance().setServerConfiguration();
					webPort=ServiceDeskUtil.getInstance().getPort();
				} else {
					webPort = SDInstallUtil.getWebServerPort(serverXmlPath);
				}
				String publicUrl = "http://" + publicIp + ":" + java.lang.Integer.toString(webPort);
				// A non-blank COMMON_ALIAS_NAME replaces the IP-based URL entirely.
				if (publicIPAlias != null && !publicIPAlias.trim().equals("")) {
					publicUrl = publicIPAlias;
				}
				Column column1 = Column.getColumn("GlobalConfig", "CATEGORY");
				Column column2 = Column.getColumn("GlobalConfig", "PARAMETER");
				Criteria crit1 = new Criteria(column1, "SDDnsName", 0);
				Criteria crit2 = new Criteria(column2, "WEB_URL", 0);
				Criteria criteria = crit1.and(crit2);
				DataObject serverDO = DataAccessUtil.getInstance().get("GlobalConfig", criteria);
				logger.log(Level.FINE, "serverDO : {0}", serverDO);
				if (serverDO.isEmpty()) {
					Row nameRow = new Row("GlobalConfig");
					nameRow.set("CATEGORY", "SDDnsName");
					nameRow.set("PARAMETER", "WEB_URL");
					nameRow.set("PARAMVALUE", publicUrl.replace("http://", ""));
					serverDO.addRow(nameRow);
					ResourcesUtil.getInstance().add(serverDO);
				} else {
					serverDO.set("GlobalConfig", "PARAMVALUE", publicUrl.replace("http://", ""));
					ResourcesUtil.getInstance().update(serverDO);
				}
				try
				{
					ServiceDeskUtil.getInstance().populateSystemLog("FOS", "Alias URL Change", "Alias URL changed to : " + publicUrl, "Public access url for FOS has been configured and set", 2, 4);
				}catch(Exception e)
				{
					e.printStackTrace();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if(file != null)
				{
					file.close();
				}
			}

		}
	}

	/**
	 * Fills SNMPINVENTORYTYPEID on OIDType rows where it is null. The type is looked up by
	 * (COMPONENTTYPEID, VENDORID) and created when absent. The DONE marker is written even if no
	 * rows matched, but not if an exception occurs first.
	 */
	private void addMissingSNMPInvTypeOIDMapping(){
		logger.log(Level.INFO, "addMissingSNMPInvTypeOIDMapping invoked");
		try{
			SelectQuery sq = new SelectQueryImpl(Table.getTable("OIDType"));
			sq.addSelectColumn(Column.getColumn("OIDType","*"));
			Criteria cr = new Criteria(Column.getColumn("OIDType", "SNMPINVENTORYTYPEID"), null, 0);
			sq.setCriteria(cr);
			DataObject dObj = DataAccessUtil.getInstance().get(sq);
			if (dObj.containsTable("OIDType")) {
				Iterator it = dObj.getRows("OIDType");
				while (it.hasNext()) {
					Row oidRow = (Row) it.next();
					Long manufacturerId = (Long) oidRow.get("VENDORID");
					Long productTypeId = (Long)  oidRow.get("COMPONENTTYPEID");
					Long snmpInvTypeId = SnmpConfigurationUtil.getInstance().getSnmpInventoryTypeId(productTypeId, manufacturerId);
					if(snmpInvTypeId == null){
						snmpInvTypeId = SnmpConfigurationUtil.getInstance().addSnmpInvType(productTypeId, manufacturerId);
						logger.log(Level.INFO, "SNMPINVENTORYTYPEID created for : producttypeid {0} and manufacturerId {1}", new Object[]{productTypeId, manufacturerId});
					}
					oidRow.set("SNMPINVENTORYTYPEID", snmpInvTypeId);
					dObj.updateRow(oidRow);
				}
			}
			DataAccessUtil.getInstance().update(dObj);
			Row row = new Row("GlobalConfig");
			row.set("CATEGORY","Snmp_OidType_SNMPInvType_Mapping");
			row.set("PARAMETER","DONE");
			row.set("PARAMVALUE","true");
			DataObject dataobject = DataAccessUtil.getInstance().constructDataObject();
			dataobject.addRow(row);
			DataAccessUtil.getInstance().update(dataobject);
		}catch(Exception e){
			logger.log(Level.SEVERE,"Adding Missing SNMPINVENTORYTYPE mapping failed with Exception: "+e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Runs its work only while no STD_SCAN_SCHEDULE_CHECK row exists. The marker is added only
	 * when disableScanScheduleForStd returns true, so a false result is retried on the next call.
	 */
	private void checkStandardEditionForSchedule() throws Exception{
		Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "STD_SCAN_SCHEDULE_CHECK", 0, false);
		DataObject dataobject = DataAccessUtil.getInstance().get("GlobalConfig", criteria);
		if(dataobject.isEmpty()){
			if(ScanUtil.getInstance().disableScanScheduleForStd()){
				Row row = new Row("GlobalConfig");
				row.set("CATEGORY","STD_SCAN_SCHEDULE_CHECK");
				row.set("PARAMETER", "DONE");
				row.set("PARAMVALUE", "true");
				dataobject.addRow(row);
				DataAccessUtil.getInstance().update(dataobject);
			}
		}
	}

	private void scheduleUserDeletionTask() throws Exception {
		scheduleTask("TechnicianDeletionTemplate","TechnicianDeletionSchedule",2,-1,"ServiceDeskCommon");
	}

	private void startAndHandleDCService() throws NumberFormatException, Exception{
			// Same primary-only rule as changeURLToPublicIp. The DC service is initialised before
			// its shutdown hook is registered.
			if(!AELoadbalancerUtil.getInstance().isEnabled() || (AELoadbalancerUtil.getInstance().isEnabled() && AELoadbalancerUtil.getInstance().isPrimary())){
					DCBundlingUtil.getInstance().initializeDCService();
					com.calvodex.servicedesk.security.SecurityUtil.logRemoteCommand("Scan : Start and handle DC with Add ShutdownHook","");
					DCBundlingUtil.getInstance();
					DCBundlingUtil.registerShutDown();
			}
	}

	private void scheduleUserStatusChangeTask() throws Exception {
		scheduleTask("UserStatusChangeTemplate","UserStatusChangeSchedule",2,-1,"ServiceDeskCommon");
	}


	/**
	 * Returns true exactly once. The marker row is written in the same call, so every later call
	 * returns false.
	 */
	private boolean isGlobalConfigForGroupCrit() throws Exception{
		Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "PPM_DYNAMIC_GROUP_QUERY", 0, false);
		DataObject dataobject = DataAccessUtil.getInstance().get("GlobalConfig", criteria);
		if(dataobject.isEmpty()){
			Row row = new Row("GlobalConfig");
			row.set("CATEGORY","PPM_DYNAMIC_GROUP_QUERY");
			row.set("PARAMETER", "ALREADY_DONE");
			row.set("PARAMVALUE", "true");
			dataobject.addRow(row);
			DataAccessUtil.getInstance().update(dataobject);
			logger.log(Level.INFO,"isGlobalConfigForGroupCrit row added in global config");
			return true;
		}
		return false;
	}

	/**
	 * Walks the criteria tree and rewrites each leaf on the IPADDRESS column to "*value*" with
	 * comparator 2, setting isModified. One leading star is stripped, or else one trailing star.
	 * For example, "*10.1" and "10.1*" both become "*10.1*".
	 */
	private Criteria setDynamicGroupCriteria(Criteria criteria, MutableBoolean isModified) {
		Criteria leftCriteria = criteria.getLeftCriteria();
		Criteria rightCriteria = criteria.getRightCriteria();
		if (leftCriteria == null && rightCriteria == null) {
			if ("IPADDRESS".equals(criteria.getColumn().getColumnName())) {
				String value = (String) criteria.getValue();
				// The value must be a non-empty String; an empty one throws
				// StringIndexOutOfBoundsException here.
				if (value.charAt(0) == '*') {
					value = value.substring(1);
				} else if (value.charAt(value.length() - 1) == '*') {
					value = value.substring(0, value.length() - 1);
				}
				criteria = new Criteria(criteria.getColumn(), "*" + value + "*", 2);
				isModified.setTrue();
			}
			return criteria;
		}

		if (leftCriteria != null) {
			leftCriteria = setDynamicGroupCriteria(leftCriteria, isModified);
		}

		if (rightCriteria != null) {
			rightCriteria = setDynamicGroupCriteria(rightCriteria, isModified);
		}

		// Only AND and OR nodes are rebuilt from the rewritten children.
		if (" AND ".equalsIgnoreCase(criteria.getOperator())) {
			criteria = leftCriteria.and(rightCriteria);
		} else if (" OR ".equalsIgnoreCase(criteria.getOperator())) {
			criteria = leftCriteria.or(rightCriteria);
		}
		return criteria;
	}

	/**
	 * Loads every DynamicGroup row. Each query's criteria must be non-null, since
	 * setDynamicGroupCriteria dereferences it.
	 */
	public void clearIpAddressCriteriaInDynamicGroup() throws Exception {
		DataObject dataObject = DataAccessUtil.getInstance()
				.get("DynamicGroup", (Criteria) null);

		Iterator itr = dataObject.getRows("DynamicGroup");
		while (itr.hasNext()) {
			Row row = (Row) itr.next();
			Long queryId = (Long) row.get("QUERYID");
			SelectQuery selectQuery = QueryUtil.getSelectQuery(queryId);
			logger.log(Level.INFO, "Criteria for queryId {0} is {1}", new Object[] { queryId, selectQuery.getCriteria() });
			MutableBoolean isModified = new MutableBoolean(Boolean.FALSE);
			Criteria criteria = setDynamicGroupCriteria(selectQuery.getCriteria(), isModified);
			if (isModified.booleanValue()) {
				logger.log(Level.INFO, "Criteria for queryId {0} after criteria set is {1}", new Object[] { queryId, criteria });
				selectQuery.setCriteria(criteria);

				// Adds the rewritten query to the same DataObject and points the group row at the
				// new QUERYID. The single update after the loop persists the queries and the rows
				// together.
				Row queryRow = QueryUtil.addSelectQueryIntoDO(selectQuery, dataObject);
				logger.log(Level.INFO, "selectQuery is {0}", selectQuery);
				row.set("QUERYID", queryRow.get("QUERYID"));
				dataObject.updateRow(row);
			}
		}
		DataAccessUtil.getInstance().update(dataObject);
	}
	
	private void externalCacheCleanUpSchedule(){
		try {
			scheduleTask("ExternalCacheCleanUpTemplate", "ExternalCacheCleanUpSchedule",1, 18000, "AssetNotification");
		} catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.SEVERE, "Exception while trying to schedule webRemoteCleanUpSchedule!!!");
		}
	}
	 
	/**
	 * suspendTask acts on the helpdesk set in MDHThreadLocal, so the id is switched for each
	 * helpdesk. The caller's id is restored in finally, even when a failure is rethrown.
	 */
	private void disableZRUploadSchedule() throws Exception {
		Long oldHelpdeskID = MDHThreadLocal.getHelpdesk();
		try{
			Map<Long, String> helpdeskDetails = MDHSettings.getInstance().getHelpdeskDetails();
			for(Long helpDeskID : helpdeskDetails.keySet()) {
				MDHThreadLocal.setHelpdeskId(helpDeskID);
				AdminUtil.getInstance().suspendTask("ZRScheduleDataUploaderTemplate");
				AdminUtil.getInstance().suspendTask("ZRCleanUpScheduleTemplate");
			}
		} catch(Exception e) {
			logger.log(Level.SEVERE,"Exception while trying to disabling ZR Upload Schedule ... ",e);
			throw e;
		} finally {
			MDHThreadLocal.setHelpdeskId(oldHelpdeskID);
		}

	}

}
