package com.adventnet.servicedesk.contract.internal;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.service.Service;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.util.AssetSelectQueryUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.action.BackupScheduleAction;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.loadbalancer.AELoadbalancerUtil;
import com.calvodex.servicedesk.tools.BackUp;
import com.calvodex.servicedesk.utils.BrowserCountUtil;
import com.calvodex.servicedesk.utils.FeatureConfigurator;
import com.calvodex.servicedesk.utils.RebrandInterface;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.zoho.me.security.alert.common.SecurityAlertContact;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class ContractAuditService implements ContractAuditServiceMBean, Service {

    private final Logger logger = Logger.getLogger(ContractAuditService.class.getName());

    public static boolean isProductionSetup() throws Exception{
        // A missing BUILDTYPE row counts as production. If the row exists, only the exact value
        // "true" counts, and the comparison is case-sensitive.
        Criteria criteria = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"BUILDTYPE",0,false);
        DataObject dataobject = DataAccessUtil.getInstance().get("GlobalConfig", criteria);
        Row globalConfigRow = dataobject.getRow("GlobalConfig", criteria);
        String tmpStr = null;
        if(globalConfigRow != null){
            tmpStr= (String)globalConfigRow.get("PARAMVALUE");
            // Any other value, including "TRUE" or an empty string, makes this return false.
            if(tmpStr.equals("true")){
                return true;
            }else{
                return false;
            }
        }
        return true;
    }

    public void handleRebrandSettings(){
        try {
            Hashtable ht =  SDDataManager.getInstance().getRebrandProperties("REBRANDCLASS");
            if(ht!=null) {
                String className = (String) ht.get("name");
                logger.log(Level.INFO, "Rebrand class name : {0}", className);
                logger.log(Level.INFO, "Going to create rebrand class");
                // The class is loaded by reflection from the configured name. Any load, cast or
                // startUp failure is logged below and does not stop startup.
                RebrandInterface ri = (RebrandInterface) Class.forName(className).newInstance();
                logger.log(Level.INFO, "Going to invoke start up of rebrand class");
                ri.startUp();
            }
            else {
                logger.log(Level.INFO, "Rebrand class not configured");
            }
        }
        catch (Exception e){
            logger.log(Level.SEVERE,"Exception when invoking rebrand settings.", e );
        }
    }

    public void resumeStoppedSchedules() {
    }
    public void stop() {

        logger.log(Level.INFO, "Inside stopService");
        // Each shutdown step has its own try block, so one failure does not skip the steps after
        // it. The load-balancer flag is cached first, before any other step runs.
        try  {
            if(AELoadbalancerUtil.getInstance().isEnabled()) {
                CacheUtil.addToCache("LOAD_BALANCER_SHUTDOWN", "fromShutdown", null);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        try {
            ServiceDeskUtil.getInstance().pushRecentItemsToDB();
        }catch (Exception e) {
            logger.log(Level.INFO,"Exception occured while pushing recentitems data to database");
            e.printStackTrace();
        }
        try{
            setServerShutdown();
        }catch (Exception e){
            logger.log(Level.SEVERE,"Exception when invoking setServerShutdown()", e );
        }
        try{
            BrowserCountUtil.getInstance().stopService();
        }catch (Exception e){
            logger.log(Level.SEVERE,"Exception when invoking BrowserCountUtil.stopService()", e );
        }
        try {
            ServiceDeskUtil.getInstance().stopMETracker();
        }catch (Exception e){
            logger.log(Level.SEVERE,"Exception while stopping ME tracker.", e );
        }
        // Rebrand shutdown runs last and catches its own exceptions.
        handleRebrandShutDown();
    }

    private void populateCountries() throws Exception
    {
        logger.log(Level.INFO, "Inside populateCountries");
        {
            JSONArray  result = SDPAPIUtil.getJSONArrayForEntity("country", null, null, true, true);
            // Countries are seeded only when none exist, so a partly filled table is never topped
            // up.
            if(result.length() == 0)
            {
                String[] locales = Locale.getISOCountries();
                Long systemUserID = ServiceDeskUtil.getInstance().getSystemUser();
                for (String countryCode : locales) 
                {
                    // Every ISO country code is stored with its English display name, whatever the
                    // server locale is.
                    Locale obj = new Locale("en", countryCode);
                    String countryDisplayName = obj.getDisplayCountry(Locale.ENGLISH);
                    JSONObject country=new JSONObject();
                    country.put("country_code", countryCode);
                    country.put("name", countryDisplayName);
                    APIRequest apiRequest = null;
                    try
                    {
                         apiRequest = SDPAPIUtil.invokeAPICall("country", null, EntityOperation.ADD, country, null, null, true, systemUserID, false, null);
                    }
                    finally
                    {
                        // apiRequest is only assigned when invokeAPICall returns, so this check
                        // never replaces an exception thrown by the call. On success, any
                        // non-SUCCESS message aborts the loop, and the remaining countries are not
                        // added in this run.
                        if(apiRequest!=null)
                        {
                            List<EntityMessages> responseMsgs = apiRequest.er.getMessages();
                            for (EntityMessages msg : responseMsgs)
                            {
                                if(MessageType.SUCCESS != msg.getFinalStatus())
                                {
                                    String exception = "Exception in internalAPI call, country name: "+ countryDisplayName;
                                    throw new Exception(exception);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    private void populateADSSecretKey () throws Exception {
        logger.log(Level.INFO,"Inside populateADSSecretKey");
        {
            DataObject adsSecretKeyDO = DataAccessUtil.getInstance().get("ADSSecretKeys", new Criteria(Column.getColumn("ADSSecretKeys", "SECRET_KEY"), "ADS_ENCRYPT_DECRYPT", 0));
            String adsSecretKeyValue = null;
            Row adsSecretKeyRow = null;
            // The key row is written only when its value is missing or blank. A non-blank value
            // already stored is never overwritten.
            if(adsSecretKeyDO.containsTable("ADSSecretKeys")) {
                adsSecretKeyRow = adsSecretKeyDO.getFirstRow("ADSSecretKeys");
                adsSecretKeyValue = (String) adsSecretKeyRow.getString("SECRET_VALUE");
            }
            if(adsSecretKeyValue == null || "".equals(adsSecretKeyValue.trim())){
                logger.log(Level.INFO,"Going to set adsSecretKeyValue");
                if(adsSecretKeyRow == null){
                    adsSecretKeyRow = new Row("ADSSecretKeys");
                    adsSecretKeyRow.set("SECRET_KEY", "ADS_ENCRYPT_DECRYPT");
                }
                adsSecretKeyRow.set("SECRET_VALUE", "ADS_SECRET_VALUE_PLACEHOLDER");
                // An existing row is updated in place, and the row is added only when the key row
                // was absent.
                if(adsSecretKeyDO.containsTable("ADSSecretKeys")) {
                    adsSecretKeyDO.updateRow(adsSecretKeyRow);
                }else{
                    adsSecretKeyDO.addRow(adsSecretKeyRow);
                }
                DataAccessUtil.getInstance().update(adsSecretKeyDO);
            }
        }
    }

    private void populateDefaultPasswordForScheduledBackup () throws Exception {
        logger.log(Level.INFO,"Inside populateDefaultPasswordForScheduledBackup");
        {
            String backupPasswordReferenceId =  GlobalConfigUtil.getInstance().getGlobalConfigValue("-","SCHEDULE_BACKUP_PASSWORD");
            // The default password is set only when no reference is stored, so a password already
            // configured is kept.
            if(backupPasswordReferenceId == null || "".equals(backupPasswordReferenceId.trim())){
                logger.log(Level.INFO,"Going to set default password");
                BackupScheduleAction bsa = new BackupScheduleAction();
                String defaultPassword = BackUp.getInstance().getDefaultBackupPassword();
                bsa.addScheduledBackupPassword(defaultPassword);
                StringBuilder passwordUpdateMessage =new StringBuilder("The default backup password has been configured in the application by System.");
                String passwordMailTo = GlobalConfigUtil.getInstance().getGlobalConfigValue("NOTIFYPASSWORD","BACKUPSCHEDULE");
                // NOTIFYTO is used only when NOTIFYPASSWORD is null. A blank NOTIFYPASSWORD is
                // passed as it is.
                if(passwordMailTo==null){
                    passwordMailTo  = GlobalConfigUtil.getInstance().getGlobalConfigValue("NOTIFYTO","BACKUPSCHEDULE");
                }
                // The system log entry is written only when the notification was actually sent.
                if(bsa.sendNotificationForBackupPasswordUpdate(false,passwordMailTo,defaultPassword,true)){
                    passwordUpdateMessage.append("\nNotification for password update sent to the configured email addresses.");
                    ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Backup Scheduling", passwordUpdateMessage.toString(), "", 2, 2);
                }
            }
        }
    }

    public void handleRebrandShutDown(){
        try {
            Hashtable ht =  SDDataManager.getInstance().getRebrandProperties("REBRANDCLASS");
            if(ht!=null) {
                String className = (String) ht.get("name");
                logger.log(Level.INFO, "Rebrand class name : {0}", className);
                logger.log(Level.INFO, "Going to create rebrand class");
                RebrandInterface ri = (RebrandInterface) Class.forName(className).newInstance();
                logger.log(Level.INFO, "Going to invoke shut down of rebrand class");
                ri.shutDown();
            }
            else {
                logger.log(Level.INFO, "Rebrand class not configured");
            }
        }
        catch (Exception e){
            logger.log(Level.SEVERE,"Exception when invoking rebrand settings.", e );
        }
    }

    public void create(DataObject serviceDO) {
        logger.log(Level.INFO, "Inside createService");

        // These checks run before the build-number check. A build-number mismatch failure is only
        // logged, so service creation continues.
        checkPostgresDBUserDefaultPassword();

        checkFIPSModeconsistency();
            try {
                ServiceDeskUtil.getInstance().checkForBuildNumberMisMatch();
            }catch (Exception ex){
                logger.log(Level.SEVERE,"Exception during build number mismatch check",ex);
                }
        logger.log(Level.INFO, "initializing securityalertcontact class to create a contact schedule");
        SecurityAlertContact sac=new SecurityAlertContact();
        sac.init(false);
    }

    public void destory() {
        logger.log(Level.INFO, "Inside destoryService");
    }

    private DataObject scheduleTask(String templateName,String scheduleName,String threadPool) throws ServiceDeskException {

        // Defaults to reschedule mode 2 and a transaction timeout of 0.
        return scheduleTask(templateName, scheduleName, 2, 0, threadPool);

    }

    private DataObject scheduleTask(String templateName,String scheduleName, int rescheduleMode, int transactionTimeoutInSeconds,String threadPoolName) throws ServiceDeskException{
        DataObject spTaskInput = null;
        try {
            // Scheduling is skipped when a task for this template already exists, which makes
            // repeated calls harmless. In that case the method returns null.
            boolean taskExists = checkTaskExists(templateName);
            if(!taskExists) {
                logger.log(Level.INFO, "Going to schedule template : {0} with schedule name : {1}", new Object[]{templateName, scheduleName});
                spTaskInput = ResourcesUtil.getInstance().constructDataObject();
                Row taskInputRow = new Row("Task_Input");
                spTaskInput.addRow(taskInputRow);
                logger.log(Level.FINE, "Task Input added : " + spTaskInput);
                Scheduler scheduler = ResourcesUtil.getInstance().getTaskEngine();
                // A null pool name falls back to the "default" thread pool.
                if(threadPoolName==null)
                {
                    threadPoolName = "default";
                }
                ServiceDeskUtil.getInstance().updatePeriodicSchedule(scheduleName);
                scheduler.scheduleTask(scheduleName, templateName, spTaskInput, rescheduleMode, 500, transactionTimeoutInSeconds, threadPoolName);
                logger.log(Level.INFO, "Going to invoke schedule task : ");
                logger.log(Level.FINE, "Task added : " + spTaskInput);
            }else{
                logger.log(Level.INFO, "Task - {0} already exists, hence not going to add again.", templateName);
            }
            return spTaskInput;
        }catch (Exception dae) {
            logger.log(Level.SEVERE, "Exception while trying to schedule " + scheduleName, dae);
            ServiceDeskException sde = new ServiceDeskException("Exception while trying to schedule "+scheduleName+". "+templateName+" will not happen in the system.", dae);
            sde.setErrorCode(18005);
            throw sde;
        }
    }

    private void resetRequestIdCounter(String tableName, String columnName, String seqName, Long portalId) {
        try {
            logger.log(Level.INFO, "Going to reset the PurchaseRequestId counter in SeqGenState table.");
            SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
            Column col = Column.getColumn(tableName, columnName);
            col = col.maximum();
            sq.addSelectColumn(col);
            sq.setCriteria(new Criteria(Column.getColumn(tableName,"HELPDESKID"), portalId, 0));
            CVTableModel reqModel = AssetSelectQueryUtil.getInstance().getModuleTableModel(sq);
            logger.log(Level.FINE, "Max id in table model : {0}", reqModel);
            // Single-row result holding the per-portal maximum. It is null when the portal has no
            // rows in the table.
            Object obj = reqModel.getValueAt(0, 0);
            logger.log(Level.INFO, "Max id in PurchaseRequest : {0}", obj);
            if (obj == null) {
                return;
            }
            Long prId = (Long) obj;
            // The stored batch end is left alone when the maximum id is 0.
            if (prId == 0) {
                return;
            }

            // Portal 1 keeps its counter in SeqGenState, matched by sequence name only. Other
            // portals use SDSeqGenState, matched by both sequence name and HELPDESKID.
            if(portalId == 1) {
                sq = new SelectQueryImpl(Table.getTable("SeqGenState"));
                Criteria c = new Criteria(Column.getColumn("SeqGenState", "SEQNAME"), seqName, 2);
                sq.setCriteria(c);
                col = Column.getColumn("SeqGenState", "*");
                sq.addSelectColumn(col);
                DataObject dObj = DataAccessUtil.getInstance().get(sq);
                if (dObj.containsTable("SeqGenState")) {
                    Row row = dObj.getRow("SeqGenState");
                    // The batch end becomes the current maximum id. For example, a max id of 250
                    // sets CURRENTBATCHEND to 250. Nothing is written when no sequence row
                    // matches.
                    row.set("CURRENTBATCHEND", obj);
                    dObj.updateRow(row);
                    dObj = DataAccessUtil.getInstance().update(dObj);
                }
            }else{
                sq = new SelectQueryImpl(Table.getTable("SDSeqGenState"));
                Criteria c = new Criteria(Column.getColumn("SDSeqGenState", "SEQNAME"), seqName, 2);
                c=c.and(Column.getColumn("SDSeqGenState", "HELPDESKID"), portalId, 0);
                sq.setCriteria(c);
                col = Column.getColumn("SDSeqGenState", "*");
                sq.addSelectColumn(col);
                DataObject dObj = DataAccessUtil.getInstance().get(sq);
                if (dObj.containsTable("SDSeqGenState")) {
                    Row row = dObj.getRow("SDSeqGenState");
                    row.set("CURRENTBATCHEND", obj);
                    dObj.updateRow(row);
                    dObj = DataAccessUtil.getInstance().update(dObj);
                }
            }
        } catch (Exception ee) {
            logger.log(Level.SEVERE,"Exception while fetching and setting max id for the PurchaseRequest.",ee);
        }
    }

    private void scheduleContractNotificationTask() throws ServiceDeskException {
        try {
            scheduleTask("ContractNotificationTemplate","ContractNotificationSchedule","AssetNotification");
        } catch (Exception dae) {
            logger.log(Level.SEVERE, "Exception while trying to schedule task ContractNotificationTask ");
            ServiceDeskException sde = new ServiceDeskException("Exception while trying to schedule task ContractNotificationTask. ContractNotification will not happen in the system.", dae);
            sde.setErrorCode(18005);
            throw sde;
        }

    }

    public boolean checkTaskExists(String templateName) throws Exception{
        boolean exists = false;
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("TaskEngine_Task"));
        sq.addSelectColumn(Column.getColumn("TaskEngine_Task", "*"));
        sq.addSelectColumn(Column.getColumn("Task_Input","*"));
        Criteria c = new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"), templateName, 0);
        sq.setCriteria(c);
        String[] column1 = {"TASK_ID"};
        String[] column2 = {"TASK_ID"};
        Join j1 = new Join("TaskEngine_Task", "Task_Input", column1, column2, 2);
        sq.addJoin(j1);
        DataObject doObject = DataAccessUtil.getInstance().get(sq);
        // A task counts as existing only when the result carries a non-null Task_Input TASK_ID. A
        // TaskEngine_Task name match alone does not count.
        if (!doObject.isEmpty()) {
            Long wfID = (Long) doObject.getFirstValue("Task_Input","TASK_ID");
            if(wfID != null){
                exists = true;
                logger.log(Level.INFO, "----->>>>> Task for {0} exists already ",new Object[]{templateName});
            }
        }
        return exists;
    }

    /**
     * Only SCHEDULE_NAME is selected. Callers get the raw DataObject and must check it for
     * emptiness themselves.
     */
    public DataObject portalApprovalScheduleTaskDO(String scheduleName) throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("Schedule"));
        sq.addSelectColumn(Column.getColumn("Schedule", "SCHEDULE_NAME"));
        Criteria c = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, 2);
        sq.setCriteria(c);
        String[] column1 = {"SCHEDULE_ID"};
        String[] column2 = {"SCHEDULE_ID"};
        Join j1 = new Join("Schedule", "Task_Input", column1, column2, 2);
        sq.addJoin(j1);
        DataObject doObject = DataAccessUtil.getInstance().get(sq);
        return doObject;
    }

    private void scannedXMLDataTask(){
        try {
            // Skipped for MSP/SCP setups unless scanned XML is explicitly enabled
            if (!ServiceDeskUtil.isMSPOrSCP() || FeatureConfigurator.IS_SCANNED_XML_ENABLED) {
                // Scheduling failures here are logged and not propagated, so startup continues.
                scheduleTask("ScannedXMLDataTemplate", "ScannedXMLDataSchedule", 2, -1, "Asset");
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, "Exception while trying to schedule task Scanned XML Data");
        }
    }

    private void scheduleSCCMCleanUpTask() throws ServiceDeskException {
            // The transaction timeout is 36000 s, which is 10 hours. Exceptions propagate to the
            // caller.
            scheduleTask("SCCMCleanUpTask","SCCMCleanUpSchedule", 2,36000,"AssetNotification");
    }

    private void scheduleSDModuleCleanUpTask() throws ServiceDeskException {
            // Unlike the neighbouring tasks, exceptions here propagate to the caller.
            scheduleTask("SDModuleCleanUpTask","SDModuleCleanUpSchedule", 2,-1,"CommonActivities");
    }

    private void scheduleSDPJobCleanUpTask() throws ServiceDeskException {
        // All exceptions are caught here despite the throws clause, so callers never see a
        // failure.
        try {
            scheduleTask("SDPJobCleanUpTask", "SDPJobCleanUpSchedule", 2, -1, "AssetNotification");
        }catch (Exception e){
            e.printStackTrace();
            logger.log(Level.SEVERE, "Exception while trying to schedule SDPJobCleanUptask");
        }
    }

    private void processRemoteDataTask(){
        try {
            // The transaction timeout is 3600 s, which is 1 hour.
            scheduleTask("RemoteDataProcessorTemplate", "RemoteDataProcessorSchedule", 2, 3600, "Asset");
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, "Exception while trying to schedule remote data processor task");
        }
    }


    private void setCSVUserImportSchedule () throws ServiceDeskException {
        try {
            boolean taskExists = checkTaskExists("ScheduledCSVUserImportTemplate");
            if(!taskExists) {
                logger.log(Level.INFO, "----->>>>> Going to schedule CSV User Import task");
                DataObject spTaskInput = ResourcesUtil.getInstance().constructDataObject();
                Row taskInputRow = new Row("Task_Input");
                spTaskInput.addRow(taskInputRow);
                logger.log(Level.INFO, "----->>>>> Task Input added : " + spTaskInput);
                Scheduler scheduler = ResourcesUtil.getInstance().getTaskEngine();
                // This uses reschedule mode 1 instead of scheduleTask's 2, and it does not call
                // updatePeriodicSchedule first.
                scheduler.scheduleTask("CSVUserImportSchedule", "ScheduledCSVUserImportTemplate", spTaskInput, 1, 500, -1, "CommonActivities");
                logger.log(Level.INFO, "----->>>>> Task added : " + spTaskInput);
            }
        }catch (Exception e){
            e.printStackTrace();
            logger.log(Level.SEVERE, "Exception while trying to schedule csv User Import task!!!");
            // The failure is also recorded in the error log under "Users". If that logging fails
            // too, only a log line remains.
            try {
                ServiceDeskUtil.getInstance().populateErrorLog("Users", e.getMessage(), "");
            }catch (Exception ex){
                logger.log(Level.SEVERE, "Exception while trying to populateErrorLog for schedule csv User Import task failure.");
            }
        }
    }

}
