package com.adventnet.servicedesk.contract.internal;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.message.MessageListener;
import com.adventnet.mfw.message.Messenger;
import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.task.LicenseExpire;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.mdh.MDHFactory;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Startup service that registers the recurring notification, compliance, backup and housekeeping
 * tasks with the task engine. It also prepares per-helpdesk config folders. Most schedulers
 * swallow their own failures; the MID migration, recent items, cache statistics and admin audit
 * deletion schedulers propagate them.
 */
public class ContractAuditService implements ContractAuditServiceMBean, Service
{

  private final Logger logger = Logger.getLogger(ContractAuditService.class.getName());

  private void assetReplenishmentSchedule()
  {

      // Scheduling is skipped entirely when a task for this template already exists, so restarts
      // do not reschedule it or move its start time.
      try
      {
        boolean taskExists=checkTaskExists("AssetReplenishmentTemplateTask");
        if(!taskExists){
          // First run is 45 minutes from now with seconds and milliseconds zeroed; for example,
          // 10:07:33.412 becomes 10:52:00.000.
          GregorianCalendar cal = new GregorianCalendar(Locale.US);
          cal.setTime(new Date(System.currentTimeMillis()));
          cal.add(Calendar.MINUTE, 45);
          cal.set(Calendar.SECOND,00);
          cal.set(Calendar.MILLISECOND,00);

          // The Periodic START_DATE is moved to the same computed time before scheduling, so the
          // schedule and the task input agree on the first run.
          Long scheduleId=(Long)DataAccessUtil.getInstance().get("Schedule",new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "AssetReplenishmentNotificationSchedule",0)).getFirstRow("Schedule").get("SCHEDULE_ID");
          DataObject dObject = DataAccessUtil.getInstance().get("Periodic",new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"),scheduleId,0));
          if(dObject.containsTable("Periodic")){
              Row periodicRow = dObject.getFirstRow("Periodic");
              periodicRow.set("START_DATE",new Timestamp(cal.getTimeInMillis()));
              dObject.updateRow(periodicRow);
              dObject=ResourcesUtil.getInstance().update(dObject);
          }
          logger.log(Level.INFO, "----->>>>> Going to schedule asset replenishment notification");
          DataObject spTaskInput=ResourcesUtil.getInstance().constructDataObject();
          Row taskInputRow = new Row("Task_Input");
          taskInputRow.set("SCHEDULE_TIME",new Timestamp(cal.getTimeInMillis()));
          spTaskInput.addRow(taskInputRow);

          logger.log(Level.INFO, "----->>>>> Task Input added : " + spTaskInput);
          Scheduler scheduler=ResourcesUtil.getInstance().getTaskEngine();
          logger.log(Level.INFO, "----->>>>> Going to schedule task : " );
          // The interval argument 5*60*60 equals 18000.
          spTaskInput = scheduler.scheduleTask("AssetReplenishmentNotificationSchedule","AssetReplenishmentTemplateTask",spTaskInput,1, 500, 5*60*60, "AssetNotification"); //NO I18N
          // SCHEDULE_TIME is written again on the data object returned by the scheduler and
          // persisted, keeping the computed start time.
          if(spTaskInput.containsTable("Task_Input")){
              Row row = spTaskInput.getFirstRow("Task_Input");
              row.set("SCHEDULE_TIME",new Timestamp(cal.getTimeInMillis()));
              spTaskInput.updateRow(row);
              ResourcesUtil.getInstance().update(spTaskInput);
          }
          logger.log(Level.INFO, "----->>>>>Task added : " + spTaskInput);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      logger.log(Level.SEVERE, "Exception while scheduling asset replenishment notification");
    }
  }

  private void softwareComplianceSchedule()
  {

      // Scheduling is skipped when a task for this template already exists, which leaves its
      // existing start time unchanged.
      try
      {
        boolean taskExists=checkTaskExists("ComplianceCalculationTemplate");
        if(!taskExists){
          // Same sequence as the asset replenishment schedule, but the first run is 30 minutes
          // from now; for example, 10:07:33 becomes 10:37:00.
          GregorianCalendar cal = new GregorianCalendar(Locale.US);
          cal.setTime(new Date(System.currentTimeMillis()));
          cal.add(Calendar.MINUTE, 30);
          cal.set(Calendar.SECOND,00);
          cal.set(Calendar.MILLISECOND,00);

          Long scheduleId=(Long)DataAccessUtil.getInstance().get("Schedule",new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "ComplianceCalculation",0)).getFirstRow("Schedule").get("SCHEDULE_ID");
          DataObject dObject = DataAccessUtil.getInstance().get("Periodic",new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"),scheduleId,0));
          if(dObject.containsTable("Periodic")){
              Row periodicRow = dObject.getFirstRow("Periodic");
              periodicRow.set("START_DATE",new Timestamp(cal.getTimeInMillis()));
              dObject.updateRow(periodicRow);
              dObject=ResourcesUtil.getInstance().update(dObject);
          }
          logger.log(Level.INFO, "----->>>>> Going to schedule");
          DataObject spTaskInput=ResourcesUtil.getInstance().constructDataObject();
          Row taskInputRow = new Row("Task_Input");
          taskInputRow.set("SCHEDULE_TIME",new Timestamp(cal.getTimeInMillis()));
          spTaskInput.addRow(taskInputRow);

          logger.log(Level.INFO, "----->>>>> Task Input added : " + spTaskInput);
          Scheduler scheduler=ResourcesUtil.getInstance().getTaskEngine();
          logger.log(Level.INFO, "----->>>>> Going to schedule task : " );
          spTaskInput = scheduler.scheduleTask("ComplianceCalculation","ComplianceCalculationTemplate",spTaskInput,1, 500, -1, "AssetNotification"); //NO I18N
          if(spTaskInput.containsTable("Task_Input")){
              Row row = spTaskInput.getFirstRow("Task_Input");
              row.set("SCHEDULE_TIME",new Timestamp(cal.getTimeInMillis()));
              spTaskInput.updateRow(row);
              ResourcesUtil.getInstance().update(spTaskInput);
          }
          logger.log(Level.INFO, "----->>>>>Task added : " + spTaskInput);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      logger.log(Level.SEVERE, "Exception while trying to schedule software compliance!!!");
    }
  }
  
  /**
   * Creates per-helpdesk dynamic config folders for every non-default helpdesk whose folder is
   * absent under conf/<module>/dynamic_config_files/<helpdeskId>. Any failure here stops the
   * server rather than continuing with an incomplete layout.
   */
  private void createESMDynamicConfigMissingFolders() {
      
      // The caller's helpdesk id is saved so the finally block can restore it after the loop has
      // switched the thread to each helpdesk in turn.
      Long oldHelpdeskID = MDHThreadLocal.getHelpdesk();
      try{
          // Nothing is created for asset builds or when MDH is not set up; the finally block still
          // restores the saved id.
          if(ServiceDeskUtil.getInstance().isAssetBuild() || !MDHSettings.getInstance().isMDHSetup()) {
              return;
          }
          ArrayList<String> moduleNames =new ArrayList(Arrays.asList("Asset", "CMDB", "Helpdesk", "ServiceDesk_Client"));
          // MSPDesk gets folders only under an SCP license, on top of the four base modules.
          if(ServiceDeskUtil.isSCPLicense()){
              moduleNames.add("MSPDesk");
          }
          String confFilePath = SDDataManager.getInstance().getRootDir()+File.separator+"conf";
          Long helpdeskId = null;
          Map helpdesks = MDHSettings.getInstance().getAllHelpdeskNames();
          Iterator it =  helpdesks.keySet().iterator(); 
          MDHFactory mdhFactoryObj =new MDHFactory();
          Boolean reloadConfigurationXMLs = Boolean.FALSE;
          while(it.hasNext()){
                helpdeskId = (Long)it.next();
                // The default helpdesk is skipped; only additional helpdesks get folders under
                // their own id.
                if(!helpdeskId.equals(MDHSettings.getInstance().getDefaultHelpdeskId())){
                    // The flag is raised once per helpdesk and cleared after its first folder is
                    // created. So of, say, three missing module folders for one helpdesk, only the
                    // first call asks for the configuration XMLs to be reloaded.
                    reloadConfigurationXMLs = Boolean.TRUE;
                    for(String moduleName: moduleNames){
                        if(!new File(confFilePath+File.separator+moduleName+File.separator+"dynamic_config_files"+File.separator+helpdeskId).exists()){
                            // The thread must carry the target helpdesk id while its folder is
                            // created.
                            MDHThreadLocal.setHelpdeskId(helpdeskId);
                            mdhFactoryObj.createMissingDynamicConfigFolder(moduleName, helpdeskId,reloadConfigurationXMLs);
                            reloadConfigurationXMLs = Boolean.FALSE;
                        }

                    }
                }
        }
         
      }catch(Exception e){
          e.printStackTrace();
          logger.log(Level.INFO, "Error while creating the ESM Dynamic Configuration Folder");   
          // A folder creation failure is fatal: shutdown is invoked and an unchecked exception
          // propagates to the caller.
          LicenseExpire.getInstance().invokeShutDown();
          throw new IllegalStateException();
      } finally{
          MDHThreadLocal.setHelpdeskId(oldHelpdeskID);
      }
  }

  private void backupSchedule()
  {
    try
    {
      // The backup work is deferred until the startup notification arrives. The same callback also
      // marks the service as started, before any scheduling is attempted.
      MessageListener listener = new MessageListener () {
        @Override
        public void onMessage(Object object) {
          logger.log(Level.INFO,"iS_SERVICE_STARTED is calling");
          ServiceDeskUtil.iS_SERVICE_STARTED = true;
          try{
            if(!checkTaskExists("ScheduledBackupTemplate")) {
              // No backup task is scheduled on postgres when the IS_DB_CORRUPTED flag in the
              // BACKUPSCHEDULE category is true.
              if(!("postgres".equalsIgnoreCase(ConnectionUtil.getActiveDBServer()) && Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_DB_CORRUPTED", "BACKUPSCHEDULE")))) {
                DataObject taskDo = (DataObject) ResourcesUtil.getInstance().constructDataObject();
                Row taskInputRow = new Row("Task_Input");
                taskDo.addRow(taskInputRow);
                ServiceDeskUtil.getInstance().updatePeriodicSchedule("BackupSchedule");
                Scheduler scheduler = ResourcesUtil.getInstance().getTaskEngine();
                DataObject spTaskInput = scheduler.scheduleTask("BackupSchedule", "ScheduledBackupTemplate", taskDo, 3, 500, -1, "CommonActivities");
                logger.log(Level.INFO, " BackUp Schedule DO : {0} :", spTaskInput);
              }
            }
            // This runs whether or not a backup task was just scheduled, so an existing postgres
            // backup schedule is refreshed on every startup notification.
            if(("postgres".equals(ConnectionUtil.getActiveDBServer()))) {
              ServiceDeskUtil.getInstance().updateBackupPeriodicTime();
              ServiceDeskUtil.getInstance().updateBackupScheduleStatus();
            }
          }
          catch(Exception ex) {
            // Errors inside the callback are only logged, so a failed backup schedule does not
            // affect the startup notification.
            logger.log(Level.INFO, "Exception occurs while backup adding backupschedule : {0} :", ex);
          }
        }
      };
      Messenger.subscribe("startupNotification",listener, true, null);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      logger.log(Level.SEVERE, "Exception while trying to schedule backup!!!");
    }
  }

  /**
   * Failures are logged and not rethrown, so the caller continues.
   */
  private void scheduleRememberMeLoginExpireTask(){
      try {
          scheduleTask("RememberMeNotificationTemplate", "RememberMeLoginExpireSchedule","CommonActivities");
      }
      catch (Exception e) {
          e.printStackTrace();
          logger.log(Level.SEVERE, "Exception while trying to schedule task Remember Me Login Expire NotificationTask ");
      }
  }

  private void scheduleIntegrationKeyExpiredNotificationTask(){
      try {
          scheduleTask("IntegrationKeyExpiredNotificationTemplate", "IntegrationKeyExpiredNotificationSchedule","CommonActivities");
      }
      catch (Exception e) {
          e.printStackTrace();
          logger.log(Level.INFO, "Exception while trying to schedule task :: IntegrationKeyExpiredNotificationTask...");
      }
  }

  /**
   * A failure is rethrown as a ServiceDeskException with error code 18005, so the caller sees it
   * instead of it being swallowed.
   */
  private void scheduleMIDMigrationTask() throws Exception {
      try {
          scheduleTask("MIDMigrationTemplate", "MIDMigrationSchedule","ServiceDeskCommon");
      }
      catch(Exception dae){
          logger.log(Level.SEVERE, "Exception while trying to schedule task MIDMigrationSchedule ");
          ServiceDeskException sde = new ServiceDeskException("Exception while trying to "
            + "schedule task MIDMigrationTask. MIDMigration will not happen in the system.", dae);
        sde.setErrorCode(18005);
        throw sde;
      }
  }

  private void scheduleProblemNotifcationMigrationTask(){
      try {
          boolean taskExists = checkTaskExists("ProblemMigrationHandlingTask");
          SelectQuery gblSq = new SelectQueryImpl(Table.getTable("GlobalConfig"));
          gblSq.addSelectColumn(new Column("GlobalConfig","GLOBALCONFIGID"));
          gblSq.addSelectColumn(new Column("GlobalConfig","PARAMVALUE"));
          Criteria gblCrit = new Criteria(new Column("GlobalConfig","CATEGORY"),"Problem",0);
          gblCrit = gblCrit.and(new Criteria(new Column("GlobalConfig","PARAMETER"),"ProblemMigrationHandlingTask",0));
          gblSq.setCriteria(gblCrit);
          DataObject gblDo = DataAccessUtil.getInstance().get(gblSq);
          if(gblDo.containsTable("GlobalConfig")) {
              Row gblRow = gblDo.getFirstRow("GlobalConfig");
              String paramValue = (String) gblRow.getString("PARAMVALUE");
              // The migration task is scheduled only while the GlobalConfig flag reads "Pending"
              // and no task exists for it yet. If the GlobalConfig row is absent, nothing is
              // scheduled.
              if(paramValue.equals("Pending") && !taskExists) {
                  GregorianCalendar cal = new GregorianCalendar(Locale.US);
                  cal.setTime(new Date(System.currentTimeMillis()));
                  // First run is the next local midnight; for example, any time on the 4th gives
                  // 00:00:00.000 on the 5th.
                  cal.add(Calendar.DATE, 1);
                  cal.set(Calendar.HOUR_OF_DAY,00);
                  cal.set(Calendar.MINUTE,00);
                  cal.set(Calendar.SECOND,00);
                  cal.set(Calendar.MILLISECOND,00);

                  Long scheduleId=(Long)DataAccessUtil.getInstance().get("Schedule",new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "ProblemMigrationHandlingTask",0)).getFirstRow("Schedule").get("SCHEDULE_ID");
                  DataObject dObject = DataAccessUtil.getInstance().get("Periodic",new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"),scheduleId,0));
                  if(dObject.containsTable("Periodic")){
                      Row periodicRow = dObject.getFirstRow("Periodic");
                      periodicRow.set("START_DATE",new Timestamp(cal.getTimeInMillis()));
                      dObject.updateRow(periodicRow);
                      dObject=ResourcesUtil.getInstance().update(dObject);
                  }
                  
                  logger.log(Level.INFO, "----->>>>> Going to schedule");
                  DataObject spTaskInput=ResourcesUtil.getInstance().constructDataObject();
                  Row taskInputRow = new Row("Task_Input");
                  spTaskInput.addRow(taskInputRow);

                  logger.log(Level.INFO, "----->>>>> Task Input added : " + spTaskInput);
                  Scheduler scheduler=ResourcesUtil.getInstance().getTaskEngine();
                  logger.log(Level.INFO, "----->>>>> Going to schedule task : " );
                  scheduler.scheduleTask("ProblemMigrationHandlingTask","ProblemMigrationHandlingTemplate",spTaskInput,2, 500, 0, "ServiceDeskCommon"); //NO I18N
                  logger.log(Level.INFO, "----->>>>> Task added : " + spTaskInput);
              }
          }
      }
      catch (Exception e) {
          e.printStackTrace();
          logger.log(Level.SEVERE, "Exception while trying to schedule task ProblemNotificationMigrationSchedule");
      }
      
  }
  
  
  /**
   * Failures are logged and not rethrown; the returned task data object is only logged.
   */
  private void scheduleLicenseExpiryNotificationTask(){
      try {
          DataObject spTaskInput = scheduleTask("LicenseNotificationTemplate", "SoftwareLicenseNotification","AssetNotification");
          logger.log(Level.INFO, "----->>>>> Task added : " + spTaskInput);
      }
      catch (Exception e) {
          e.printStackTrace();
          logger.log(Level.SEVERE, "Exception while trying to schedule task Software License NotificationTask ");
      }
  }
  
  private void scheduleAssetCostUpdateTask(){
      try {
          scheduleTask("AssetCostUpdateTemplate", "AssetCostUpdateSchedule","AssetNotification");
      }
      catch (Exception e) {
          e.printStackTrace();
          logger.log(Level.SEVERE, "Exception while trying to schedule task AssetCostUpdateTask ");
      }
  }
  
  private void schedulePurchaseNotificationTask(){
      try {
          scheduleTask("PurchaseNotificationTemplate", "PurchaseNotificationSchedule","AssetNotification");
      }
      catch (Exception e) {
          e.printStackTrace();
          logger.log(Level.SEVERE, "Exception while trying to schedule task PurchaseNotificationTask ");
      }
  }
  /**
   * Unlike most schedulers here, a failure is logged and then rethrown unchanged to the caller.
   */
  private void scheduleAdminAuditDeletionTask() throws Exception{
      String scheduleName = "AdminAuditHistoryDeletionTask";
      String templateName = "AdminAuditHistoryDeletionTemplate";
      DataObject spTaskInput = null;
      try {
          // Scheduling happens only when no task exists for this template, so repeated startups do
          // not add duplicates.
          boolean taskExists=checkTaskExists("AdminAuditHistoryDeletionTemplate");
          if(!taskExists){
            logger.log(Level.INFO, "Going to schedule template : {0} with schedule name : {1}",new Object[]{templateName,scheduleName});
            spTaskInput=ResourcesUtil.getInstance().constructDataObject();
            Row taskInputRow = new Row("Task_Input");
            spTaskInput.addRow(taskInputRow);
            Scheduler scheduler=ResourcesUtil.getInstance().getTaskEngine();
            scheduler.scheduleTask(scheduleName,templateName,spTaskInput,2,500,900000,"CommonActivities"); //NO I18N
            logger.log(Level.FINE, "Task added : adminaudit deletion schedule" );
          }
      }
      catch(Exception dae){
          logger.log(Level.SEVERE, "Exception while trying to schedule adminaudit deletion schedule",dae);
          throw dae;
      }
  }
  
  /**
   * Returns false only when a GlobalConfig row matching Server_Scan_Status exists with a non-null
   * PARAMVALUE. It returns true when no row matches or the value is null.
   */
  private boolean scanServer() throws Exception{
  
    logger.log(Level.INFO,"checking for Scan Server.");
    Criteria c = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"Server_Scan_Status",2); //NO I18N  
    DataObject dObject = DataAccessUtil.getInstance().get("GlobalConfig",c);
    if(dObject.containsTable("GlobalConfig")){
        String serverScanStatus = (String) dObject.getRow("GlobalConfig").get("PARAMVALUE");
        if(serverScanStatus != null) {
            return false;
        }
    }
    return true;
  
  }
  
  private void scheduleAssetLeaseExpiryNotificationTask(){
      try {
          scheduleTask("AssetLeaseExpiryNotificationTemplate", "AssetLeaseExpirySchedule","AssetNotification");
      }
      catch (Exception e) {
          e.printStackTrace();
          logger.log(Level.SEVERE, "Exception while trying to schedule task AssetLeaseExpiryTask ");
      }
  }

    private void scheduleBookingReminderNotificationTask(){
        try {
            scheduleTask("BookingReminderNotificationTemplate", "BookingReminderSchedule","AssetNotification");
        }
        catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, "Exception while trying to schedule task BookingReminderNotificationTask ");
        }
    }

  /**
   * A failure is rethrown as a ServiceDeskException with error code 18005 after logging.
   */
  private void scheduleRecentItems() throws ServiceDeskException {
    try {
        scheduleTask("FlushRecentItemsTemplate", "FlushRecentItemsSchedule", 2, -1, "CommonActivities");
    } catch (Exception dae) {
        logger.log(Level.SEVERE, "Exception while trying to schedule task FlushRecentItems ");
        dae.printStackTrace();
        ServiceDeskException sde = new ServiceDeskException("Exception while trying to "
        + "schedule task ContractNotificationTask. ContractNotification will not happen in the system.", dae);
        sde.setErrorCode(18005);
        throw sde;
    }
  }

  /**
   * A failure is rethrown as a ServiceDeskException with error code 18005 after logging.
   */
  private void scheduleCacheStatisticsTask() throws ServiceDeskException {
    try {
        scheduleTask("FlushCacheStatisticsTemplate", "FlushCacheStatisticsSchedule", 2, 1800, "CommonActivities");
    } catch (Exception dae) {
        logger.log(Level.SEVERE, "Exception while trying to schedule task  FlushCacheStatisticsSchedule");
        dae.printStackTrace();
        ServiceDeskException sde = new ServiceDeskException("Exception while trying to "
        					+ "schedule task ContractNotificationTask. ContractNotification will not happen in the system.", dae);
        sde.setErrorCode(18005);
        throw sde;
    }
  }

}
