package com.adventnet.servicedesk.contract.internal;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.CalendarScheduler;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

/**
 * Scheduling and migration helpers for the contract and asset module. Each method except
 * generateApplicationEncryptionCryptTag catches and logs its own exceptions, so a failure in one
 * never propagates to its caller.
 */
public class ContractAuditService implements ContractAuditServiceMBean,Service
{
	private final Logger logger = Logger.getLogger(ContractAuditService.class.getName());

	private void migrateAuditHistoryTaskTemplate() {
		try {
			String auditHistoryMigrationStatus = (String)GlobalConfigUtil.getInstance().getGlobalConfigValue("AuditHistoryMigrationTaskStatus", "asset");
			// "Created" must match exactly, while the other three statuses are matched ignoring
			// case. Any other value, including null, schedules nothing.
			if( ("Created".equals(auditHistoryMigrationStatus)) || ("Initiated".equalsIgnoreCase(auditHistoryMigrationStatus)) || "Restart".equalsIgnoreCase(auditHistoryMigrationStatus) || "CMDB History Movement".equalsIgnoreCase(auditHistoryMigrationStatus)){
				Calendar cal = Calendar.getInstance();
				Integer hour = new Integer(cal.get(Calendar.HOUR_OF_DAY));
				// The one-time run is set ten minutes after now. The date fields below are taken
				// from the same calendar, so the run is meant for today.
				Integer minute = new Integer(cal.get(Calendar.MINUTE)+10);
				Properties prop = new Properties();
				prop.put("workflowName", "MigrateAuditHistoryTaskTemplate");
				prop.put("scheduleType", "Once");
				prop.put("scheduleName", "migrateAuditHistorySchedule");
				prop.put("timeOfDay",CalendarScheduler.getConvertedTime(hour, minute));
				prop.put("dateOfMonth",""+ cal.get(Calendar.DATE));
				// Calendar.MONTH is zero-based, so January is passed as "0".
				prop.put("monthOfYear", ""+cal.get(Calendar.MONTH));
				prop.put("yearOfDecade", ""+cal.get(Calendar.YEAR));
				prop.put("isTransactionRequired",false);//NO I18N
				prop.put("threadPool","AssetNotification");//No I18N
				CalendarScheduler scheduler = new CalendarScheduler();
				scheduler.addSchedule(prop);
				logger.log(Level.INFO, "migrateAuditHistorySchedule created.");
			}
		} catch(Exception e) {
			logger.log(Level.INFO, "Error occured while creating schedule: migrateAuditHistorySchedule.", e);//No I18N
			e.printStackTrace();
		}
	}

	private void assetCMMigrationTemplate() {
		try {
			String assetCMMigrationStatus = (String)GlobalConfigUtil.getInstance().getGlobalConfigValue("AssetCMMigrationStatus", "asset");
			// Only "Created" and "Initiated" trigger this migration; "Created" is case sensitive
			// and "Initiated" is not.
			if( ("Created".equals(assetCMMigrationStatus)) || ("Initiated".equalsIgnoreCase(assetCMMigrationStatus)) ){
				Calendar cal = Calendar.getInstance();
				Integer hour = new Integer(cal.get(Calendar.HOUR_OF_DAY));
				Integer minute = new Integer(cal.get(Calendar.MINUTE)+10);
				Properties prop = new Properties();
				prop.put("workflowName", "AssetCMMigrationTemplate");
				prop.put("scheduleType", "Once");
				prop.put("scheduleName", "assetCMMigrationSchedule");
				prop.put("timeOfDay",CalendarScheduler.getConvertedTime(hour, minute));
				prop.put("dateOfMonth",""+ cal.get(Calendar.DATE));
				prop.put("monthOfYear", ""+cal.get(Calendar.MONTH));
				prop.put("yearOfDecade", ""+cal.get(Calendar.YEAR));
				prop.put("isTransactionRequired",false);//NO I18N
				prop.put("threadPool","AssetNotification");//NO I18N
				CalendarScheduler scheduler = new CalendarScheduler();
				scheduler.addSchedule(prop);
				logger.log(Level.INFO, "assetCMMigrationSchedule created.");
			}
		} catch(Exception e) {
			logger.log(Level.INFO, "Error occured while creating schedule: assetCMMigrationSchedule.", e);//No I18N
			e.printStackTrace();
		}
	}

	private void departmentCMMigrationTemplate() {
		try {
			String departmentCMMigrationStatus = (String)GlobalConfigUtil.getInstance().getGlobalConfigValue("DepartmentCMMigrationStatus", "asset");
			// Both statuses are compared case sensitively here.
			if( ("Created".equals(departmentCMMigrationStatus)) || ("Initiated".equals(departmentCMMigrationStatus)) ){
				Calendar cal = Calendar.getInstance();
				Integer hour = new Integer(cal.get(Calendar.HOUR_OF_DAY));
				Integer minute = new Integer(cal.get(Calendar.MINUTE)+10);
				Properties prop = new Properties();
				prop.put("workflowName", "DepartmentCMMigrationTemplate");
				prop.put("scheduleType", "Once");
				prop.put("scheduleName", "departmentCMMigrationSchedule");
				prop.put("timeOfDay",CalendarScheduler.getConvertedTime(hour, minute));
				prop.put("dateOfMonth",""+ cal.get(Calendar.DATE));
				prop.put("monthOfYear", ""+cal.get(Calendar.MONTH));
				prop.put("yearOfDecade", ""+cal.get(Calendar.YEAR));
				prop.put("isTransactionRequired",false);//NO I18N
				prop.put("threadPool","AssetNotification");//NO I18N
				CalendarScheduler scheduler = new CalendarScheduler();
				scheduler.addSchedule(prop);
				logger.log(Level.INFO, "departmentCMMigrationSchedule created.");
			}
		} catch(Exception e) {
			logger.log(Level.INFO, "Error occured while creating schedule: departmentCMMigrationSchedule.", e);//No I18N
			e.printStackTrace();
		}
	}

	private void supportGroupCMMigrationTemplate() {
		try {
			String supportGroupCMMigrationStatus = (String)GlobalConfigUtil.getInstance().getGlobalConfigValue("SupportGroupCMMigrationStatus", "Asset");
			// A null status means no status has been stored yet. Either outcome below is saved, so
			// later calls skip this block. If the table lookup throws, the status becomes "Not
			// Required" and nothing is scheduled.
			if(supportGroupCMMigrationStatus == null) {
				try {
					Table auditHistory = Table.getTable("AuditHistory");
					SelectQuery sq = new SelectQueryImpl(auditHistory);
					sq.addSelectColumn(Column.getColumn("AuditHistory", "*"));
					sq.setRange(new Range(0, 10));
					supportGroupCMMigrationStatus = "Created";
					GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("SupportGroupCMMigrationStatus","ASSET",supportGroupCMMigrationStatus,"Support Group Attachments Schedule");
				} catch(Exception e) {
					supportGroupCMMigrationStatus = "Not Required";
					GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("SupportGroupCMMigrationStatus","ASSET",supportGroupCMMigrationStatus,"Support Group Attachments Schedule");
				}
			}
			// Same one-time schedule as the other migrations: ten minutes from now, today, on the
			// AssetNotification pool.
			if( ("Created".equals(supportGroupCMMigrationStatus)) || ("Initiated".equals(supportGroupCMMigrationStatus)) ){
				Calendar cal = Calendar.getInstance();
				Integer hour = new Integer(cal.get(Calendar.HOUR_OF_DAY));
				Integer minute = new Integer(cal.get(Calendar.MINUTE)+10);
				Properties prop = new Properties();
				prop.put("workflowName", "SupportGroupCMMigrationTemplate");
				prop.put("scheduleType", "Once");
				prop.put("scheduleName", "supportGroupCMMigrationSchedule");
				prop.put("timeOfDay",CalendarScheduler.getConvertedTime(hour, minute));
				prop.put("dateOfMonth",""+ cal.get(Calendar.DATE));
				prop.put("monthOfYear", ""+cal.get(Calendar.MONTH));
				prop.put("yearOfDecade", ""+cal.get(Calendar.YEAR));
				prop.put("isTransactionRequired",false);//NO I18N
				prop.put("threadPool","AssetNotification");//NO I18N
				CalendarScheduler scheduler = new CalendarScheduler();
				scheduler.addSchedule(prop);
				logger.log(Level.INFO, "supportGroupCMMigrationSchedule created.");
			}
		} catch(Exception e) {
			logger.log(Level.INFO, "Error occured while creating schedule: supportGroupCMMigrationSchedule.", e);//No I18N
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs once per helpdesk. It finds technicians whose roles are all in the fixed list below, or
	 * who have no roles at all. Each one that has a login is either changed to a user or has its
	 * login removed.
	 */
	private void migrateTechWithoutRoles(){

		// The thread-local helpdesk is switched for every helpdesk in the loop. The original value
		// is kept here so the finally block can restore it, even after an exception.
		Long currentHelpDeskId = MDHThreadLocal.getHelpdesk();
		try{
			Map helpdeskIDs = MDHSettings.getInstance().getHelpdeskDetails();
			for(Object helpdeskid : helpdeskIDs.keySet()){
				MDHThreadLocal.setHelpdeskId((Long) helpdeskid);
				
				SelectQuery sql1 = new SelectQueryImpl(Table.getTable("PortalTechnicians"));
				sql1.addSelectColumn(Column.getColumn("PortalTechnicians", "USERID"));
				sql1.addJoin(new Join("PortalTechnicians","AaaLogin",new String[]{"USERID"},new String[]{"USER_ID"},2));
				sql1.addJoin(new Join("AaaLogin","AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"},"AaaLogin","AaaAccount1",1));
				sql1.addJoin(new Join("AaaAccount","SDAuthorizedRole", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"},"AaaAccount1","SDAuthorizedRole",1));
				sql1.addJoin(new Join("SDAuthorizedRole","AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"},1));

				SelectQuery subQuery = new SelectQueryImpl(Table.getTable("AaaAccount", "AaaAccount2"));
				subQuery.addJoin(new Join("AaaAccount","SDAuthorizedRole", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"},"AaaAccount2","SDAuthorizedRole",1));
				subQuery.addJoin(new Join("SDAuthorizedRole","AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"},1));
				subQuery.addSelectColumn(Column.getColumn("AaaRole", "NAME").count());

				// The subquery counts only those roles of an account that are in this list. It is
				// tied to the outer row by matching AaaAccount1 and AaaAccount2 on ACCOUNT_ID.
				Criteria crit = new Criteria(Column.getColumn("AaaRole","NAME"), new String[]{"AERemoteControl","SDReport","ZiaVerifier","ViewRequestsNotInAnySite","Resources not in any site","ViewRequester"}, 8);
				crit = SDPAPIUtil.mergeCriteria(crit, new Criteria(Column.getColumn("AaaAccount1", "ACCOUNT_ID"), Column.getColumn("AaaAccount2", "ACCOUNT_ID"), 0));
				subQuery.setCriteria(crit);
				GroupByClause subGrpCls = new GroupByClause(new ArrayList(Arrays.asList(Column.getColumn("AaaAccount2", "ACCOUNT_ID"))));
				subQuery.setGroupByClause(subGrpCls);

				Column cricolumn = new Column("AaaRole","NAME").count();

				// The HAVING clause compares an account's total role count with its count of roles
				// from the list. An account with 2 roles, both from the list, yields 2 and 2.
				GroupByClause grpCls = new GroupByClause(new ArrayList(Arrays.asList(Column.getColumn("PortalTechnicians", "USERID"), Column.getColumn("AaaAccount1", "ACCOUNT_ID"))), new Criteria(cricolumn,new DerivedColumn("ACCOUNT_ID",subQuery),6));

				sql1.setGroupByClause(grpCls);

				DataObject techDO = DataAccessUtil.getInstance().get(sql1);

				Iterator iterator1 = techDO.getRows("PortalTechnicians");
				while (iterator1.hasNext()){
					Row row = (Row) iterator1.next();
					Long techID = (Long)row.getLong("USERID");
					APIRequest apiReq = null;
					// Technicians without a login name are left unchanged.
					if(ServiceDeskUtil.getInstance().getLoginNameFor(techID) != null){
						HashMap<String,Boolean> transientObj = new HashMap<String,Boolean>();
						transientObj.put("migrate_techWithoutRole", Boolean.TRUE);

						// Asset builds and multi-helpdesk setups convert the technician through
						// the change_as_user operation. Otherwise the update sets login_name to
						// null.
						if(ServiceDeskUtil.getInstance().isAssetBuild() || MDHSettings.getInstance().isMDHSetup()) {
							apiReq = SDPAPIUtil.invokeConvenienceOperation("technician",new Long[]{techID}, null,EntityOperation.UPDATE ,null,ServiceDeskUtil.getInstance().getSystemUser(),true,true,"change_as_user",null,true,false,transientObj, Boolean.FALSE);
						}else{
							JSONObject inputJson = new JSONObject();
							inputJson.put("login_name", JSONObject.NULL);
							apiReq = SDPAPIUtil.invokeUpdateAPI("technician", techID, null, inputJson , ServiceDeskUtil.getInstance().getSystemUser(), true, true, true, false, null, false, false);
						}
						logger.log(Level.INFO, "Changed as user/Removed login for the technician techID "+apiReq.result.getResultJSON(EntityOperation.UPDATE));
					}
				}

			}
		}catch(Exception exception){
			logger.log(Level.INFO,"Exception occurred while handling migration for technicians with no roles");
		}finally{
			MDHThreadLocal.setHelpdeskId(currentHelpDeskId);
		}
	}
	
	
	private void scheduleCMDBPostMigrationOperation() {
		// Global config reads here must run against the default helpdesk.
		Long oldHelpDeskId = MDHThreadLocal.getHelpdesk(); //Storing the current helpdesk ID in a variable to revert to it later
		MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());//Changing to default helpdesk ID to perform migration related ops
			try {
				Boolean isScheduleCompleted = Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("CMDB_POST_MIGRATION_SCHEDULE_COMPLETED", "CMDB", "false"));
				Boolean isCMDBPostMigrationConfigured = Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("CMDB_POST_MIGRATION_CONFIGURED", "CMDB", "false"));
				// Missing config keys default to "false". The task is started only when the
				// migration is configured and its schedule has not yet completed.
				if((!isScheduleCompleted) && (isCMDBPostMigrationConfigured)){
					// The status is reset before the asynchronous task starts, so the task begins
					// from "Not started".
					GlobalConfigUtil.getInstance().updateGlobalConfigValue("CMDB_POST_MIGRATION_SCHEDULE_STATUS", "CMDB", "Not started");
					ResourcesUtil.getInstance().getTaskEngine().executeAsynchronously(ResourcesUtil.getInstance().getTaskClassName("CMDBPostMigrationSchedule"), 10L, null, null, -1, null, "CommonActivities");//no I18N
					logger.log(Level.INFO, "CMDBPostMigrationSchedule created.");//NO I18N
				}

			} catch (Exception e) {
				logger.log(Level.SEVERE, "Exception while trying to add schedule task for CMDB Post Migration Operation : {0}", e.getMessage());//No I18N
				e.printStackTrace();
			}finally {
				MDHThreadLocal.setHelpdeskId(oldHelpDeskId); //Reverting to current helpdesk ID
			}

	}
	
	/**
	 * Runs only when no CMDBV1APIUsage task exists. The first run is placed 45 minutes from now,
	 * on a whole minute.
	 */
	private void scheduleCMDBV1APIUsage() {
		try {
			boolean taskExists = checkTaskExists("CMDBV1APIUsage");
			if (!taskExists) {
				GregorianCalendar cal = new GregorianCalendar(Locale.US);
				cal.setTime(new Date(System.currentTimeMillis()));
				cal.add(GregorianCalendar.MINUTE, 45);
				cal.set(GregorianCalendar.SECOND, 0);
				cal.set(GregorianCalendar.MILLISECOND, 0);

				// getFirstRow assumes a Schedule row named CMDBV1APIUsageSchedule already exists.
				// If it does not, the exception is caught below and no task is scheduled.
				Long scheduleId=(Long) DataAccessUtil.getInstance().get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "CMDBV1APIUsageSchedule", 0)).getFirstRow("Schedule").get("SCHEDULE_ID");//No i18n
				DataObject dObject = DataAccessUtil.getInstance().get("Periodic", new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"), scheduleId, 0));
				// The periodic schedule's start date is moved to the same time as the first run.
				if(dObject.containsTable("Periodic")){
					Row periodicRow =dObject.getFirstRow("Periodic");
					periodicRow.set("START_DATE", new Timestamp(cal.getTimeInMillis()));
					dObject.updateRow(periodicRow);
					dObject = ResourcesUtil.getInstance().update(dObject);
				}

				logger.log(Level.INFO, "----->>>>> Going to schedule asset replenishment notification");//No i18N
				DataObject spTaskInput = ResourcesUtil.getInstance().constructDataObject();
				Row taskInputRow = new Row("Task_Input");//No i18N
				taskInputRow.set("SCHEDULE_TIME",new Timestamp(cal.getTimeInMillis()));
				spTaskInput.addRow(taskInputRow);
				logger.log(Level.INFO, "----->>>>> Task Input added : "+spTaskInput);//No i18N
				Scheduler scheduler = ResourcesUtil.getInstance().getTaskEngine();
				logger.log(Level.INFO, "----->>>>> Going to schedule task : ");//No i18N
				spTaskInput = scheduler.scheduleTask("CMDBV1APIUsageSchedule", "CMDBV1APIUsage", spTaskInput, 1, 500, 18000, "AssetNotification");//No i18N
				// The returned data object's Task_Input row is set again to the computed time and
				// saved.
				if(spTaskInput.containsTable("Task_Input")) {
					Row row = spTaskInput.getFirstRow("Task_Input");
					row.set("SCHEDULE_TIME",new Timestamp(cal.getTimeInMillis()));
					spTaskInput.updateRow(row);
					ResourcesUtil.getInstance().update(spTaskInput);
				}

				logger.log(Level.INFO, "----->>>>>Task added : "+spTaskInput);//NO I18N
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.SEVERE, "Exception while scheduling cmdb v1 api usage check");//No i18N
		}
	}
	private void scheduleErrorLogCleanup() {
		try{
			logger.log(Level.INFO,"Setting Errorlog Cleanup schedule");
			// If scheduling fails, the failure is logged and also written to the error log. An
			// error while writing that entry is only logged.
			scheduleTask("ErrorlogCleanupTemplate", "ErrorlogCleanupSchedule","CommonActivities");
		}catch(Exception ex){
			logger.log(Level.SEVERE,"Exception while trying errorlog cleanup  task ",ex);//NO I18N
			try{
				ServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", ex.getMessage(), "");//NO I18N
			}catch(Exception e){
				logger.log(Level.SEVERE, "Exception while trying to populateErrorLog");
			}
		}
	}

	
	/**
	 * Every call adds a new ApplicationEncryption row with a fresh 20-character random tag, and no
	 * existing rows are checked. Exceptions from the add reach the caller.
	 */
	private void generateApplicationEncryptionCryptTag() throws Exception {

		logger.log(Level.INFO,"into generateApplicationEncryptionCryptTag ");
		String newCryptTag = PersistenceUtil.generateRandomValue(20);
		Row cryptRow = new Row("EncryptionCryptTags"); //NO I18N
		cryptRow.set("CRYPT_TAG", newCryptTag);
		cryptRow.set("CATEGORY", "ApplicationEncryption");
		DataObject cryptDO = ResourcesUtil.getInstance().constructDataObject();
		cryptDO.addRow(cryptRow);
		ResourcesUtil.getInstance().add(cryptDO);
		logger.log(Level.INFO,"completed generateApplicationEncryptionCryptTag ");
	}

}
