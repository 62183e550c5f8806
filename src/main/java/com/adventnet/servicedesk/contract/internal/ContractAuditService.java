package com.adventnet.servicedesk.contract.internal;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.mfw.message.MessageListener;
import com.adventnet.mfw.message.Messenger;
import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.asset.discovery.DiscoverDetails;
import com.adventnet.servicedesk.asset.util.AssetNotificationUtil;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.software.servlet.SWCompliance;
import com.adventnet.servicedesk.software.util.ComplianceCalculationUtil;
import com.adventnet.servicedesk.task.LicenseExpire;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.util.TimeZoneUtil;
import com.adventnet.servicedesk.utils.AEApprovalReminderUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.I18NUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.StabilityGlobalConfigUtil;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.deluge.integration.CFIntegTaskConfigProvider;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.jobscheduler.JobSchedulerUtil;
import com.calvodex.mdh.IncorrectUVHValuesChecker;
import com.calvodex.mdh.MDHFactory;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.SyncConsumer;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.servicedesk.approval.util.ApprovalConfigUtil;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.authentication.saml.util.SDPSamlUtil;
import com.calvodex.servicedesk.event.util.EventNotificationUtil;
import com.calvodex.servicedesk.i18n.I18NResource;
import com.calvodex.servicedesk.perf.PerformanceUtil;
import com.calvodex.servicedesk.reports.apifw.migrate.APIReportMigrator;
import com.calvodex.servicedesk.reports.apifw.migrate.APIReportMigratorUtil;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.RebrandUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;
import com.zoho.canvas.common.CanvasConfig;
import com.zoho.servicedesk.util.SDPHAUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs the product's startup sequence. Nearly every step has its own try/catch, so a failure is
 * logged and the next step still runs. A few paths stop startup instead. Four rethrow as
 * RuntimeException: the ESM sequence check, the sequence-value check, Entity initialisation, and
 * the DB statistics / disk-space / Pg-backup schedules. An incomplete restore triggers shutdown.
 * Unguarded calls such as resumeStoppedSchedules and WorkFlowConfig.initialize propagate any
 * exception out of start().
 */
public class ContractAuditService implements ContractAuditServiceMBean, Service {

    private final Logger logger = Logger.getLogger(ContractAuditService.class.getName());

    public static AeSdpBridgeInterface sdpBridge = null;

    private static ZRMEFrameWorkHandler zrHandler = null;

    /**
     * The order of the steps matters. The restore check sits before the API framework and schedule
     * setup, so a failed restore stops the server before any schedule is added. The
     * CreatorSchedule calendar is randomised before CreatorSchedule is scheduled further down.
     */
    public void start() throws Exception {
        logger.log(Level.INFO, "Inside ContractAuditService start()");
        try {
            if (ServiceDeskUtil.getInstance().isAssetBuild()) {
                checkCompatabilityForAE();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            ServiceDeskUtil.getInstance().checkGlobalConfigOldAndNewBuildNumber();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while checking build number in database", ex);
        }

        try {
            CanvasConfig.populateHandlerInfo(SDDataManager.getInstance().getRootDir()+"conf"+File.separator+"Asset"+File.separator,"canvaspersistence.xml");
        } catch (Exception ex) {
            logger.log(Level.SEVERE,"Exception while initialising persistance for canvas",ex);
            ex.printStackTrace();
        }

        try{
            MDHSettings.getInstance().loadReferredMDHTables();
            Long helpdeskID=MDHSettings.getInstance().getPartiallyCreatedHelpDeskID();
            if(helpdeskID!=null){
                logger.log(Level.INFO, ">>>Going to delete the partially created helpdesk ::: "+helpdeskID);
                new MDHFactory().deleteHelpdesk(helpdeskID);
            }
                

        }catch(Exception e){
        }

        try{
            if(MDHSettings.getInstance().isMDHSetup()){
                MDHUtil.getInstance().validateESMSequenceConfig();
            }
        }catch (Exception e) {
            ConsoleOut.println("\n\n "+e.getMessage()+" \n\n");
            // Unlike most steps, a failed ESM sequence validation on an MDH setup aborts start().
            // The message is printed to the console first so it appears even without logs.
            throw new RuntimeException(e.getMessage());
        }

        try{
            if(!ServiceDeskUtil.getInstance().isAssetBuild()){
                // Only on non-asset builds. When the checker reports true, the startup-failure
                // text is recorded and printed, and shutdown is invoked. Any exception from the
                // check also aborts start().
                if(IncorrectUVHValuesChecker.incorrectSeqValuesChanger(Boolean.TRUE)){
                    String errorMsg="\n\n The SD/Seqgenstate table is corrupted. Please refer logs for more information. \n\n";
                    ServiceDeskUtil.getInstance().populateStartupFailure(errorMsg);
                    ConsoleOut.println(errorMsg);
                    LicenseExpire.getInstance().invokeShutDown();
                }
            }
        }catch(Exception e){
            throw new RuntimeException(e);
        }
        
        createESMDynamicConfigMissingFolders();

        try {
            // Runs on cold start only, so the offset chosen here stays fixed across later
            // restarts. The subquery picks the SCHEDULE_ID of the schedule named CreatorSchedule.
            // The update then rewrites the Calendar rows tied to that id. If no such schedule
            // exists, the subquery is empty and no Calendar row changes.
            if (PersistenceInitializer.isColdStart()) {
                SelectQuery selectQueryCreator = new SelectQueryImpl(new Table("Schedule"));
                Column col1 = new Column("Schedule", "SCHEDULE_ID");
                selectQueryCreator.addSelectColumn(col1);
                Criteria criteriaForCreator = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "CreatorSchedule", 0);
                selectQueryCreator.setCriteria(criteriaForCreator);
                Column dc = new DerivedColumn("DerivedColAlias", selectQueryCreator);
                SecureRandom random = new SecureRandom();
                // nextInt's bound is exclusive, so TIME_OF_DAY falls between 0 and 120 and is
                // stored with the unit Minutes. A draw of 95 becomes 95 minutes.
                int time_of_day = random.nextInt(121);
                UpdateQuery u = new UpdateQueryImpl("Calendar");
                Criteria c = new Criteria(new Column("Calendar", "SCHEDULE_ID"), dc, 8);
                u.setCriteria(c);
                u.setUpdateColumn("TIME_OF_DAY", time_of_day);
                u.setUpdateColumn("UNIT_OF_TIME", "Minutes");
                ResourcesUtil.getInstance().update(u);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while setting Random time for CreatorSchedule", e);
        }

        logger.log(Level.INFO, "Checking for restore status using restorestatus.txt file");

        try {
            Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "SCHEDULE_COMPLIANCE_CALCULATION", 0);
            DataObject dObj = DataAccessUtil.getInstance().get("GlobalConfig", criteria);
            if (dObj.containsTable("GlobalConfig")) {
                // parseBoolean treats anything other than "true" (case-insensitive) as false, so
                // an odd value takes the disabled path.
                boolean isScheduleEnabled = Boolean.parseBoolean(dObj.getRow("GlobalConfig").get("PARAMVALUE").toString());
                if (!isScheduleEnabled) {
                    criteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "MISMATCH_COMPLIANCE", 0);
                    dObj = DataAccessUtil.getInstance().get("GlobalConfig", criteria);
                    if (!dObj.containsTable("GlobalConfig")) {
                        DataObject dObject = DataAccessUtil.getInstance().constructDataObject();
                        Row requestObj = new Row("GlobalConfig");
                        requestObj.set("CATEGORY", "SOFTWARE");
                        requestObj.set("PARAMETER", "COMPLIANCE_MISMATCH");
                        requestObj.set("PARAMVALUE", "true");
                        requestObj.set("DESCRIPTION", "To calculate compliance when there is a discrepancy in the installation count.");
                        dObject.addRow(requestObj);
                        ResourcesUtil.getInstance().add(dObject);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.INFO, "Error while adding software compliance related entries in GlobalConfig table.");
        }

        updateAuthenticationModuleDetails();
        try {
            DCBundlingUtil dcb = DCBundlingUtil.getInstance();
            // IS_OLD_CUSTOMER is resolved only while it still reads check_for_license. A null
            // license type leaves it unresolved, so the check repeats next start. Once set to true
            // or false, this block is skipped.
            if ("check_for_license".equals(dcb.getDCParameter("IS_OLD_CUSTOMER"))) {
                Wield w = ResourcesUtil.getInstance().getWield();
                String licenseType = w.getUserType();
                logger.log(Level.INFO, "licenseType :: " + licenseType);
                if (licenseType != null) {
                    // Only license type R with the Assets module enabled counts as an old
                    // customer.
                    if ("R".equals(licenseType) && ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
                        dcb.setDCParameter("IS_OLD_CUSTOMER", "true");
                    } else {
                        dcb.setDCParameter("IS_OLD_CUSTOMER", "false");
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while updating IS_OLD_CUSTOMER : " + e.getMessage());
        }

        try {
            startPerformanceMonitoringTask();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("CompliancePendingList"));
            query.addSelectColumn(Column.getColumn("CompliancePendingList", "SOFTWAREID"));
            DataObject dObject = DataAccessUtil.getInstance().get(query);
            if (dObject.containsTable("CompliancePendingList")) {
                Row row = null;
                Iterator it = dObject.getRows("CompliancePendingList");
                while (it.hasNext()) {
                    row = (Row) it.next();
                    // Each pending software id is queued with discover details stamped at the
                    // current time.
                    ComplianceCalculationUtil.getInstance().addSoftwareToModifiedList((Long) row.get("SOFTWAREID"), new DiscoverDetails(System.currentTimeMillis()),false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Matches every GlobalConfig parameter fitting the UPDATE_COMPLIANCE_FOR_SUITE*
            // pattern. The same criteria deletes those rows at the end of the block, which makes
            // the suite recalculation one-shot.
            Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "UPDATE_COMPLIANCE_FOR_SUITE*", 2);
            DataObject dObject = DataAccessUtil.getInstance().get("GlobalConfig", criteria);
            logger.log(Level.INFO, "Compliance re-calculation is enabled for suite component software related entries in GlobalConfig table. : {0}", dObject);
            if (dObject.containsTable("GlobalConfig")) {
                DataObject suiteDetails = CommonAssetUtil.getInstance().getSuiteDetails();
                if (suiteDetails.containsTable("SuiteSoftwares")) {
                    List<Long> softwareIds = new ArrayList<>();
                    Long softwareId = null;
                    Row rowObj = null;
                    Iterator it = suiteDetails.getRows("SuiteSoftwares");
                    while (it.hasNext()) {
                        rowObj = (Row) it.next();
                        softwareId = (Long) rowObj.get("SUITESOFTWAREID");
                        // Both the suite id and the component id of each row are queued, with
                        // duplicates dropped. For example, rows (S1, A) and (S1, B) give [S1, A,
                        // B].
                        if (!softwareIds.contains(softwareId)) {
                            softwareIds.add(softwareId);
                        }
                        softwareId = (Long) rowObj.get("SOFTWAREID");
                        if (!softwareIds.contains(softwareId)) {
                            softwareIds.add(softwareId);
                        }
                    }

                    if (softwareIds.size() > 0) {
                        Long[] allSoftwareIds = new Long[softwareIds.size()];
                        int index = 0;
                        for (Long tmpSoftwareId : softwareIds) {
                            allSoftwareIds[index++] = tmpSoftwareId;
                        }

                        logger.log(Level.INFO, "Going to calculate the compliance for the suite component software ids : " + allSoftwareIds);
                        new SWCompliance().calculateCompliance(allSoftwareIds);
                    }
                }
                // Runs even when no SuiteSoftwares rows were found, which clears the flag anyway.
                // If calculateCompliance throws, this delete is skipped and the recalculation is
                // retried on the next start.
                DataAccessUtil.getInstance().delete(criteria);
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.INFO, "Error while updating software compliance software suite component.");
        }
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            // Unlike the suite flag, the UPDATE_COMPLIANCE_CALCULATION row is not deleted here.
            // The recalculation therefore runs on every start while the row exists.
            Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "UPDATE_COMPLIANCE_CALCULATION", 0);
            DataObject dObject = DataAccessUtil.getInstance().get("GlobalConfig", criteria);
            if (dObject.containsTable("GlobalConfig")) {
                conn = RelationalAPI.getInstance().getConnection();
                stmt = conn.createStatement();
                Map helpdesks = MDHSettings.getInstance().getITPortals();
                if (helpdesks != null) {
                    Iterator it = helpdesks.keySet().iterator();
                    while (it.hasNext()) {
                        // Each IT portal gets its own thread-local helpdesk context. The query
                        // text is rewritten per helpdesk by updateHelpdeskCriteriaForReport, and
                        // the context is removed after each portal.
                        MDHThreadLocal.loadHelpdeskDetails((Long) it.next());
                        // Selects software whose counted installations differ from the recorded
                        // SWComplianceDetails.INSTALLED. Suite installations and resources in the
                        // excluded states are not counted. A software with 3 qualifying
                        // installations and INSTALLED = 2 is recalculated.
                        rs = stmt.executeQuery(MDHSettings.getInstance().updateHelpdeskCriteriaForReport("select slist.SOFTWAREID from SoftwareList slist LEFT JOIN SoftwareInfo ON slist.SOFTWAREID = SoftwareInfo.SOFTWAREID "
                                + "LEFT JOIN SystemInfo ON SoftwareInfo.WORKSTATIONID = SystemInfo.WORKSTATIONID LEFT JOIN Resources ON SystemInfo.WORKSTATIONID = Resources.RESOURCEID "
                                + "LEFT JOIN SWComplianceDetails on slist.SOFTWAREID =SWComplianceDetails.SOFTWAREID where (Resources.RESOURCESTATEID NOT IN (4,5) "
                                + "OR Resources.RESOURCESTATEID IS NULL) AND (SoftwareInfo.ISSUITEINSTALLATION = '0' OR SoftwareInfo.ISSUITEINSTALLATION IS NULL) GROUP BY slist.SOFTWAREID "
                                + "HAVING COUNT(SoftwareInfo.SOFTWAREINFOID) != max(SWComplianceDetails.INSTALLED)"));
                        List<Long> softwareIds = new ArrayList<>();
                        while (rs.next()) {
                            softwareIds.add(rs.getLong(1));
                        }
                        new SWCompliance().calculateCompliance(softwareIds.toArray(new Long[softwareIds.size()]));
                        MDHThreadLocal.remove();
                    }
                }

            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Error while updating compliance for the software.");
            e.printStackTrace();
        } finally {
            DBUtilities.closeQuietly(rs);
            DBUtilities.closeQuietly(stmt);
            DBUtilities.closeQuietly(conn);
            // Cleared again here so that an exception in the middle of the loop does not leave the
            // startup thread bound to a portal.
            MDHThreadLocal.remove();
        }

        // If the last restore is not complete, the server writes a startup-failure message (worded
        // per build), invokes shutdown and throws IllegalStateException. Nothing after this point
        // runs. The compliance steps above have already run by then.
        if (!ResourcesUtil.isRestoreComplete()) {
            logger.log(Level.INFO, "Shutting down");
            logger.log(Level.SEVERE, "Error: Restore Incomplete");
            logger.log(Level.SEVERE, "S H U T D O W N CALLED:Recent Restoration failed and hence stopping Server");
            try {
                if (ServiceDeskUtil.getInstance().isAssetBuild()) {
                    ServiceDeskUtil.getInstance().populateStartupFailure("SERVER SHUTDOWN - Recent Restoration failed and hence stopping AssetExplorer");
                } else {
                    ServiceDeskUtil.getInstance().populateStartupFailure("SERVER SHUTDOWN - Recent Restoration failed and hence stopping ServiceDesk");
                }
            } catch (Exception e) {
                e.printStackTrace();
                logger.log(Level.INFO, "Error while writing startupfailure file");
            }
            LicenseExpire.getInstance().invokeShutDown();
            throw new java.lang.IllegalStateException();
        }
        try {
            String errorCodeFileLoc = SDDataManager.getInstance().getRootDir()+"conf"+File.separator+"Asset"+File.separator+"error-codes.xml";
            if(ServiceDeskUtil.getInstance().isAssetBuild()){
                errorCodeFileLoc = SDDataManager.getInstance().getRootDir()+"conf"+File.separator+"Asset"+File.separator+"error-codes.xml";
            }
            PersistenceInitializer.loadErrorCodes(errorCodeFileLoc);
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.log(Level.INFO, "Exception while adding error code");
        }

        try {
            if (PersistenceInitializer.isColdStart()) {
                // The crypt tag is generated only on cold start, and later starts keep the
                // existing one.
                generateApplicationEncryptionCryptTag();
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception during generation of application encrption crypt tag", e);

        }

        // These properties are set before the API framework initialisation below.
        System.setProperty("v3api.interface.impl", "com.calvodex.servicedesk.v3api.impl.ApiImpl");
        System.setProperty("v3api.txn.interface.impl", "com.calvodex.servicedesk.v3api.impl.TxnImpl");
        System.setProperty("v3api.transformer.impl", "com.calvodex.sdpod.v3api.transformer.DefaultEntityTransformer");
        try {
            // A failure here aborts start() rather than letting the server continue without API
            // entity data.
            Entity.initialize(SDDataManager.getInstance().getConfDir(), false,false);
        } catch (Exception e) {
            logger.severe("Error while initializing Entity data for API");
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        logger.log(Level.INFO, "API Framework initialized");
        // Not guarded: an exception propagates out of start().
        WorkFlowConfig.initialize(SDDataManager.getInstance().getConfDir());
        
        try {
            scheduleRememberMeLoginExpireTask();
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, "Exception while trying to schedule task RememberMeLoginExpire");
        }
        
        try {
            scheduleAdminAuditDeletionTask();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while trying to schedule AdminAuditHistoryDeletionTask");
        }
        
        try {
            scheduleIntegrationKeyExpiredNotificationTask();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if(!ServiceDeskUtil.getInstance().isAssetBuild()){
                scheduleProblemNotifcationMigrationTask();
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, "Exception while trying to schedule task ProblemMigration");
        }
        // zrHandler and sdpBridge are reassigned for every helpdesk that passes the check, so the
        // last one wins. sdpBridge is assigned again at the ZIA step below. The finally clears the
        // helpdesk context loaded in the loop.
        try {
            try {
                Map helpdeskDetails=MDHSettings.getInstance().getHelpdeskDetails();
                    for(Object keyObj : helpdeskDetails.keySet()){
                        MDHThreadLocal.loadHelpdeskDetails((Long)keyObj);
                        //SDPBridge Interface creation
                        if((!ServiceDeskUtil.getInstance().isAssetBuild()) && (ConfigurationInterface.getConfigDetails("DBID")!=null)){
                            try{
                                zrHandler = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL();
                                sdpBridge = (AeSdpBridgeInterface)(Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance());
                            }catch(Exception e){
                                logger.log(Level.INFO,"Exception in creating SDPBridge interface",e);
                            }
                        }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                logger.log(Level.INFO, "Exception while adding error code");
                try {
                    String errorMessage = zrHandler.getResourceBuldleString("sdp.admin.zreports.ignored.srlist.errorhandle.sendmail");
                    String emailID = ConfigurationInterface.getConfigDetails("EmailID");
                    ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().sendMailNotification(emailID, errorMessage, errorMessage, true, true);
                } catch (Exception e2) {
                    e2.printStackTrace();
                    logger.log(Level.INFO, "Exception in sending mail to configured zoho reports users that handling population in zrmemodules.xml");
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while trying to start WorkEngine-Reports", e);
            try {
                ServiceDeskUtil.getInstance().populateErrorLog("Unable to initiate schedule reports", e.getMessage(), "");
            } catch (Exception nestedException) {
                logger.log(Level.SEVERE, "Exception while trying to populateErrorLog", nestedException);
            }
        } finally {
            MDHThreadLocal.remove();
        }

        try {
            scheduleContractNotificationTask();
        } catch (ServiceDeskException sde) {

            logger.log(Level.SEVERE, "Exception while trying to schedule task ContractNotificationTask ");
            try {
                ServiceDeskUtil.getInstance().populateErrorLog("Contract", sde.getMessage(), "");
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while trying to populateErrorLog");
            }
        }
        if (RebrandUtil.getInstance().isRebrand()) {
            try {
                // Cached resource bundles are cleared before the rebranded keys are rewritten for
                // each allowed language.
                ResourceBundle.clearCache();
                String[] rebrandLanguages = RebrandUtil.getInstance().getAllowedLanguages();
                for (String locale : rebrandLanguages) {
                    RebrandUtil.getInstance().updateRebrandKeys(locale);
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while updating rebranded keys", e);
                e.printStackTrace();
            }
        }
        I18NUtil.getInstance().addCustomScriptsFile();
        I18NResource.PLAIN_JS.createI18NJsFiles();

        try {
            schedulePurchaseNotificationTask();
        } catch(Exception e) {
            logger.log(Level.INFO, "Exception while checking for PO expiry");
        }
        try {
            scheduleAssetCostUpdateTask();
        } catch(Exception e) {
            logger.log(Level.INFO, "Exception while updating the cost ");
        }
        try {
            scheduleLicenseExpiryNotificationTask();
        } catch(Exception e) {
            logger.log(Level.INFO, "Exception while checking for software license expiry");
        }
        try {
            scannedXMLDataTask();
        } catch(Exception e) {
            logger.log(Level.INFO, "Exception while checking for scanned xml schedule");
        }
        try {
            processRemoteDataTask();
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while scheduling task which processes the remote data in central server");
        }
        try {
            setCSVUserImportSchedule();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while trying to CSV User Import Schedule.");
        }

        try {
            populateDefaultPasswordForScheduledBackup();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while trying to populate default password for scheduled backup.");
            e.printStackTrace();
        }

        try {
            populateADSSecretKey();

        } catch (Exception e) {
             try {
                ServiceDeskUtil.getInstance().populateSystemLog("Admin","TFA", "ADSSecretKey population Exception: "+e.getMessage(), "", 2, 1);
            } catch (Exception ee) {
                logger.log(Level.SEVERE, "Exception while trying to populate ADSSecretKeys for TFA trust this browser option.");
                ee.printStackTrace();
            }
            logger.log(Level.SEVERE, "Exception while trying to populate ADSSecretKeys for TFA trust this browser option.");
            e.printStackTrace();
        }
        
        try {
            populateDefaultPasswordForScheduledBackup();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while trying to populate default password for scheduled backup.");
            e.printStackTrace();
        }

        try {
            String userCreated = ReportDataUtil.getInstance().getReportConfigParamValue("ROUser", "Use_ROUser");
            DBAdapter dbAdapter = RelationalAPI.getInstance().getDBAdapter();
            // Table access is revoked only on a bundled DB when Use_ROUser is set and not "true".
            // configureReadOnlyUser runs regardless.
            if (userCreated != null && !Boolean.parseBoolean(userCreated) && dbAdapter.isBundledDB()) {
                ReportUtil.getInstance().revokeTableAccessPermissions();
            }
            ReportUtil.getInstance().configureReadOnlyUser();
        } catch (Exception exception) {
            exception.printStackTrace();
            logger.log(Level.INFO, "Exception while read only user creation : " + exception.getMessage());
        }
        
        try {
            backupSchedule();
        } catch(Exception e) {
            logger.log(Level.INFO, "Exception while checking for backup scheduling");
        }
        
        try {
            // Any arch ending in 64, such as amd64 or aarch64, counts as 64-bit. x86 or a missing
            // property counts as 32-bit. The cleanup schedule is added only on 64-bit ServiceDesk
            // builds.
            String arch = System.getProperty("os.arch");
            String realArch = arch != null && arch.endsWith("64")
                ? "64"
                : "32";
            if (realArch != null && realArch.equals("64") && ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
                externalCacheCleanUpSchedule();
            }
        } catch(Exception e) {
            logger.log(Level.INFO, "Exception while checking for Redis Cache clean up scheduling");
        }

        try {
            assetReplenishmentSchedule();
        } catch(Exception e) {
            logger.log(Level.INFO, "Exception while checking for asset replenishment notification schedule");
        }
        try {
            softwareComplianceSchedule();
        } catch(Exception e) {
            logger.log(Level.INFO, "Exception while checking for software compliance scheduling");
        }
        try {
            scheduleRecentItems();
        } catch(Exception e) {
            logger.log(Level.INFO, "Exception while checking for flush recentitems scheduling");
        }

        try {
            scheduleCacheStatisticsTask();
        } catch(Exception e) {
            logger.log(Level.INFO, "Exception while checking for flush cache statistics scheduling");
        }

        try {
            logger.log(Level.INFO, "processLuceneIndexerTask is calling");
            processLuceneIndexerTask();
        } catch(Exception e) {
            logger.log(Level.INFO, "Exception while scheduling lucene indexer." +e);
        }

        try {
            scheduleSCCMCleanUpTask();
        } 
        catch(Exception e) 
        {
            logger.log(Level.INFO, "Exception while scheduling SCCM clean up schedule", e);
        }

        try {
            scheduleSDModuleCleanUpTask();
        } 
        catch(Exception e) 
        {
            logger.log(Level.INFO, "Exception while scheduling Custom Module clean up schedule", e);
        }
        
        try {
            scheduleSDPJobCleanUpTask();
        } 
        catch (Exception e) 
        {
            logger.log(Level.INFO, "Exception while scheduling SDP Job clean up schedule", e);
        }
        try {
            scheduleQueryMonitoringTask();
        } 
        catch (Exception e) 
        {
            logger.log(Level.INFO, "Exception while scheduling Query Monitoring schedule", e);
            e.printStackTrace();
        }
         try {
            scheduleRecreateMissingIndex();
        } 
        catch (Exception e) 
        {
            logger.log(Level.INFO, "Exception while scheduling Missing Index Recreation", e);
            e.printStackTrace();
        }
        try {
            logger.log(Level.INFO, "processSDPHASchedule is calling");
            processSDPHASchedule();
        } catch(Exception e) {
            logger.log(Level.INFO, "Exception while scheduling FOSSDPSchedule." +e);
        }
        try {

            logger.log(Level.INFO, "Inside LicenseExpireService constructor ");
            scheduleTask("LicenseExpireTemplate", "LicenseExpireSchedule", "CommonActivities");
        } catch (ServiceDeskException sde) {
            sde.printStackTrace();
            logger.log(Level.SEVERE, "Exception while trying to schedule task LicenseExpireTask ");
        } catch (Exception e){
            e.printStackTrace();
            logger.log(Level.SEVERE, "Exception while trying to schedule task LicenseExpireTask");
        }
	
        try {
            scheduleAssetLeaseExpiryNotificationTask();
        } catch (Exception sde) {
            logger.log(Level.SEVERE, "Exception while trying to schedule task -- Asset Lease Expiry Notification ");
            try {
                ServiceDeskUtil.getInstance().populateErrorLog("Asset", sde.getMessage(), "");
            }catch(Exception e){
                logger.log(Level.SEVERE, "Exception while trying to populateErrorLog");
            }
        }
        try {
            scheduleBookingReminderNotificationTask();
        } catch (Exception sde) {
            logger.log(Level.SEVERE, "Exception while trying to schedule task -- Booked Asset Pickup Notification ");
            try {
                ServiceDeskUtil.getInstance().populateErrorLog("Asset", sde.getMessage(), "");
            }catch(Exception e){
                logger.log(Level.SEVERE, "Exception while trying to populateErrorLog");
            }
        }

        try{
            // The Zoho Reports upload schedule is disabled only outside production setups on
            // non-asset builds.
            if(!isProductionSetup() && !ServiceDeskUtil.getInstance().isAssetBuild()){
                disableZRUploadSchedule();
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while trying to stop Zoho reports schedule (or) stop mail fetching schedule (or) removing outgoing mail server details");
            try {
                 ServiceDeskUtil.getInstance().populateErrorLog("Asset", e.getMessage(), "");
            } catch (Exception e1) {
                 logger.log(Level.SEVERE, "Exception while trying to populateErrorLog"+e1.getMessage());
            }
        }
        
        try {
            //Scan Domain Controller
            if (!ServiceDeskUtil.getInstance().isMSPLicense() &&  !ServiceDeskUtil.getInstance().isSCPLicense()) {
                new SetDomainScanStatus().start();
            }
        } catch(Exception e) {
            logger.log(Level.SEVERE, "Exception thrown ..", e);
        }
        
        try {
            if (ServiceDeskUtil.getInstance().isAssetBuild()) {
                GlobalConfigUtil.getInstance().updateGlobalConfigValue("RequiresLogin", "ApprovalAction", "false");
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception when disabling approval login for AssetExplorer .. {0}", ex);
            ex.printStackTrace();
        }

        try {
            migrateStateHistorySchedule();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Creation of migrate state history schedule failed", e);
        }
        DataObject dataobject = null;
        try {
            Criteria criteria = null;
            Row globalConfigRow = null;
            dataobject = DataAccessUtil.getInstance().get("GlobalConfig", criteria);
            if (dataobject.containsTable("GlobalConfig")) {
                criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "IsRemoteServer", 0);
                globalConfigRow = dataobject.getRow("GlobalConfig", criteria);
                // PARAMVALUE "true" marks this server as remote in both AssetUtil and
                // CommonAssetUtil. Any other value clears both. With no IsRemoteServer row,
                // neither is touched.
                if (globalConfigRow != null) {
                    String isRemote = (String) globalConfigRow.get("PARAMVALUE");
                    if (isRemote.equals("true")) {
                        AssetUtil.setIsRemote(true);
                        CommonAssetUtil.getInstance().setRemoteServer(true);
                    } else {
                        CommonAssetUtil.getInstance().setRemoteServer(false);
                        AssetUtil.setIsRemote(false);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, "Exception thrown ..", e);
        }
        try {
            // dataobject is the GlobalConfig snapshot read above. The values below are read from
            // that snapshot, not re-queried.
            if ((dataobject != null) && (!dataobject.isEmpty())) {
                String serverName = (String) dataobject.getValue("GlobalConfig", "PARAMVALUE", new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "SERVERNAME", 0, false));
                // Null or "-" (after trimming) counts as unset and is filled with the local host
                // name. The UpdateQuery only changes existing SERVERNAME rows, so if the row is
                // absent nothing is written.
                if (serverName == null || "-".equals(serverName.trim())) {
                    UpdateQuery uquery = new UpdateQueryImpl("GlobalConfig");
                    uquery.setCriteria(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "SERVERNAME", 0, false));
                    serverName = InetAddress.getLocalHost().getHostName();
                    uquery.setUpdateColumn("PARAMVALUE", serverName);
                    ResourcesUtil.getInstance().update(uquery);
                }

                String serverIP = (String) dataobject.getValue("GlobalConfig", "PARAMVALUE", new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "AGENT", 0, false).and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "SERVERIP", 0, false)));
                // Same rule for AGENT/SERVERIP, filled with the local host address.
                if (serverIP == null || "-".equals(serverIP.trim())) {
                    UpdateQuery uquery = new UpdateQueryImpl("GlobalConfig");
                    uquery.setCriteria(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "AGENT", 0, false).and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "SERVERIP", 0, false)));
                    serverIP = InetAddress.getLocalHost().getHostAddress();
                    uquery.setUpdateColumn("PARAMVALUE", serverIP);
                    ResourcesUtil.getInstance().update(uquery);
                }

                String serverPort = (String) dataobject.getValue("GlobalConfig", "PARAMVALUE", new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "AGENT", 0, false).and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "SERVERPORT", 0, false)));
                // Same rule for AGENT/SERVERPORT, filled with the server's configured port.
                if (serverPort == null || "-".equals(serverPort.trim())) {
                    UpdateQuery uquery = new UpdateQueryImpl("GlobalConfig");
                    uquery.setCriteria(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "AGENT", 0, false).and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "SERVERPORT", 0, false)));
                    serverPort = ServiceDeskUtil.getInstance().getPort().toString();
                    uquery.setUpdateColumn("PARAMVALUE", serverPort);
                    ResourcesUtil.getInstance().update(uquery);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while populating server details");
            e.printStackTrace();
        }

        try {
            File delFile = new File(SDDataManager.getInstance().getRootDir() + "lib" + File.separator + "j2ssh-core.jar");
            delFile.delete();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception  while deleting j2ssh-core.jar");
            e.printStackTrace();
        }

        // Not guarded: an exception propagates out of start() and the remaining steps do not run.
        resumeStoppedSchedules();
        try {
            startService();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception when invoking startService()", e);
        }
        try {

            logger.log(Level.INFO, "Inside add task for Storing actions performed section. ");
            scheduleTask("StoreActionsTemplate", "StoreActionsPerformedSchedule", "CommonActivities");
        } catch (ServiceDeskException sde) {
            logger.log(Level.SEVERE, "Exception while trying to schedule task ActionsPerformed Schedule ");
            try {
                ServiceDeskUtil.getInstance().populateErrorLog("Asset", sde.getMessage(), "");
            }catch(Exception e){
                logger.log(Level.SEVERE, "Exception while trying to populateErrorLog");
            }
        }
        
        try {
            logger.log(Level.INFO, "Inside add task for storing browser login count section. ");
            scheduleTask("StoreBrowserLoginTemplate", "StoreBrowserLoginSchedule", "CommonActivities");
        } catch (ServiceDeskException sde) {
            String errMsg = "Exception while trying to schedule task Browser login count Schedule ";
            logger.log(Level.SEVERE, errMsg, sde);
            try {
                ServiceDeskUtil.getInstance().populateErrorLog("Asset", errMsg + " : " + sde.getMessage(), "");
            }catch(Exception e){
                logger.log(Level.SEVERE, "Exception while trying to populateErrorLog");
            }
        }
        
        try {
            if(!ServiceDeskUtil.getInstance().isAssetBuild()){
                scheduleMIDMigrationTask();
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.INFO, "Exception while trying to schedule task for NotificationMessageIDMigration");
        }
        
        try{
            logger.log(Level.INFO, "Initiating task for PII Handler schedule.");
            scheduleTask("PIIHandlerTemplate", "PIIHandlerSchedule",1,-1, "CommonActivities");
        }catch(Exception e){
            logger.log(Level.SEVERE, "Exception while trying to initiate task for PII Handler : {0}", e.getMessage());
            e.printStackTrace();
        }
        
        // Each of the three counters is reset once per helpdesk. With no helpdesk map, only the
        // default helpdesk is reset. These calls are not guarded, so an exception propagates out
        // of start().
        Map helpdesks = MDHSettings.getInstance().getHelpdeskDetails();
        if (helpdesks != null) {
            Iterator it = helpdesks.keySet().iterator();
            while (it.hasNext()) {
                resetRequestIdCounter("PurchaseRequest", "REQUESTID", "PurchaseRequest.REQUESTID", (Long) it.next());
            }
        } else {
            resetRequestIdCounter("PurchaseRequest", "REQUESTID", "PurchaseRequest.REQUESTID", MDHSettings.getInstance().getDefaultHelpdeskId());
        }
        if (helpdesks != null) {
            Iterator it = helpdesks.keySet().iterator();
            while (it.hasNext()) {
                resetRequestIdCounter("Loan", "LOANID", "Loan.LOANID", (Long) it.next());
            }
        } else {
            resetRequestIdCounter("Loan", "LOANID", "Loan.LOANID", MDHSettings.getInstance().getDefaultHelpdeskId());
        }
        if (helpdesks != null) {
            Iterator it = helpdesks.keySet().iterator();
            while (it.hasNext()) {
                resetRequestIdCounter("AssetBooking", "BOOKINGID", "AssetBooking.BOOKINGID", (Long) it.next());
            }
        } else {
            resetRequestIdCounter("AssetBooking", "BOOKINGID", "AssetBooking.BOOKINGID", MDHSettings.getInstance().getDefaultHelpdeskId());
        }

        // The caller's helpdesk id is captured here and restored in the finally. The loop sets a
        // different helpdesk id for each portal.
        Long currentHelpdeskId = MDHThreadLocal.getHelpdesk();
        try {
            if (!(ServiceDeskUtil.getInstance().isAssetBuild()) && (helpdesks != null)) {
                Iterator it = helpdesks.keySet().iterator();
                while (it.hasNext()) {
                    Long helpdeskid =  (Long) it.next();
                    MDHThreadLocal.setHelpdeskId(helpdeskid);
                    String approvalReminder = ApprovalConfigUtil.getInstance().getApprovalConfigValue("ISENABLED", "APPROVAL_REMINDER");
                    String approvalClarificationReminder = ApprovalConfigUtil.getInstance().getApprovalConfigValue("ISENABLED", "APPROVAL_CLARIFICATION_REMINDER");
                    String approvalScheduleName = "ApprovalReminderSchedule_" + helpdeskid;
                    String approvalClarifScheduleName = "ApprovalClarificationReminderSchedule_" + helpdeskid;
                    // One query fetches every schedule matching approval*schedule_<id> for this
                    // portal. The two named schedules are then looked up in that result. A
                    // reminder schedule is created only when its config is "true" and no schedule
                    // with that exact name exists yet, so restarts don't add duplicates.
                    DataObject portalApprovalScheduleTasks = portalApprovalScheduleTaskDO("approval*schedule_" + helpdeskid);
                    Row approvalScheduleTaskRow = portalApprovalScheduleTasks.getRow("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), approvalScheduleName, 2));
                    Row approvalClarifScheduleTaskRow = portalApprovalScheduleTasks.getRow("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), approvalClarifScheduleName, 2));
                    if ((approvalReminder != null && "true".equals(approvalReminder)) && (approvalScheduleTaskRow == null)) {
                        String ApprovalScheduleTimeInMins = ApprovalConfigUtil.getInstance().getApprovalConfigValue("ScheduleTime", "APPROVAL_REMINDER");
                        if (ApprovalScheduleTimeInMins == null) {
                            ApprovalScheduleTimeInMins = "600";
                        }
                        // ScheduleTime is in minutes and is split into hour and minute for
                        // scheduleDaily. The default 600 gives 10 and 0, and 615 gives 10 and 15.
                        // A non-numeric value throws NumberFormatException, which the outer catch
                        // logs, and the remaining portals are skipped.
                        Integer remindTimeInMins = Integer.valueOf(ApprovalScheduleTimeInMins);
                        AEApprovalReminderUtil.getInstance().scheduleDaily(approvalScheduleName, remindTimeInMins / 60, remindTimeInMins % 60);
                    }

                    if ((approvalClarificationReminder != null && "true".equals(approvalClarificationReminder)) && (approvalClarifScheduleTaskRow == null)) {
                        String ApprovalClarificationScheduleTimeInMins = ApprovalConfigUtil.getInstance().getApprovalConfigValue("ScheduleTime", "APPROVAL_CLARIFICATION_REMINDER");
                        if (ApprovalClarificationScheduleTimeInMins == null) {
                            ApprovalClarificationScheduleTimeInMins = "600";
                        }
                        Integer remindTimeInMins = Integer.valueOf(ApprovalClarificationScheduleTimeInMins);
                        AEApprovalReminderUtil.getInstance().scheduleDaily(approvalClarifScheduleName, remindTimeInMins / 60, remindTimeInMins % 60);
                    }
                }

            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while scheduling approval reminder", ex);
        } finally {
            MDHThreadLocal.setHelpdeskId(currentHelpdeskId);
        }

        try {
            ServiceDeskUtil.getInstance().loadFCMKeyToDB();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while loading FCM serviceJSON to DB", e);
        }

        handleRebrandSettings();

        try
        {
            // JobScheduler runs on its own thread, and start() continues without waiting for it.
            if(JobSchedulerUtil.isJobSchedulerEnabledToStart()){
                logger.log(Level.INFO, "About to start JobScheduler.");
                new Thread(new JobScheduler()).start();
            }
            else{
                logger.log(Level.WARNING, "JobScheduler not started as its not enabled to start.");
            }
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE, "Exception while starting JobScheduler", e);
            e.printStackTrace();
        }
        
        String isAppServerStartedCheck = SDDataManager.getInstance().getRootDir() + "bin"+ File.separator + "trayiconstartup.txt";
        try{
            // The tray marker file is removed once startup reaches this point. A missing file is
            // only logged.
            if(new File(isAppServerStartedCheck).exists()){
                if(new File(isAppServerStartedCheck).delete()){
                    logger.log(Level.FINE, "trayiconstartup.txt file deleted");
                }
             }else{
                logger.log(Level.SEVERE, "trayiconstartup.txt not present.");
            }
        }catch(Exception e){
                logger.log(Level.SEVERE, "Exception while deleting trayiconstartup.txt file");
        }
        
        try {
            String is_personalize_timezone_overwrite = GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_PERSONALIZE_OVERWRITE", "TIMEZONE");
            String is_site_timezone_overwrite = GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_SITE_OVERWRITE", "TIMEZONE");
            // Applies only when both overwrite flags are exactly "false"; null or any other value
            // skips the whole check. When the JVM default zone differs from the stored one, for
            // example stored Asia/Kolkata against a JVM in UTC, the new zone is stored, a system
            // log entry is written and viewable timezones are updated.
            if ("false".equals(is_personalize_timezone_overwrite) && "false".equals(is_site_timezone_overwrite)) {
                String serverTimezone = TimeZoneUtil.getInstance().retrieveTimeZone();
                if (serverTimezone != null) {
                    String currentServerTimezone = TimeZone.getDefault().getID();
                    if (!currentServerTimezone.equals(serverTimezone)) {
                        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("Server_Timezone", "Server_Properties", currentServerTimezone);
                        ServiceDeskUtil.getInstance().populateSystemLog("Admin", "General", "Server timezone changed from : " + serverTimezone + " to : " + currentServerTimezone, "Change of server timezone.", 2, 1);
                        EventNotificationUtil.getInstance().updateViewableTimezone();    
                    }
                }
            }        
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in setting/updating server timezone from/into GLOBALCONFIG or invoking updateViewableTimezone method of EventNotificationUtil: {0}", e.getMessage());
        }
        
        try {
            String isFirsLoginFromGC = GlobalConfigUtil.getInstance().getGlobalConfigValue("ISFIRSTLOGIN", "Server_StartUp");
            Boolean isTesting = EventNotificationUtil.getInstance().fetchIsTesting();
            Boolean isBaseTablePopulated = EventNotificationUtil.getInstance().isBaseTablePopulated();
            Boolean isPersonalizedTablePopulated = EventNotificationUtil.getInstance().isPersonalizedTablePopulated(null);
            // Runs the event pull in any of three cases: testing is on, the base table is empty,
            // or the personalized table is empty while ISFIRSTLOGIN is not "true". A null from
            // either Boolean call throws on unboxing, and the catch logs it.
            if (isTesting || !isBaseTablePopulated || (!isPersonalizedTablePopulated && !"true".equals(isFirsLoginFromGC))) {
                EventNotificationUtil.getInstance().eventSchedule();
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in invoking the testing/default pull mechanism of Event Notification feature on product startup: {0}", e.getMessage());
        }

        try {
            userMergeSchedule();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while trying to  addschedule User Merge Task : {0}", e.getMessage());
        }
        
        try {
            logger.log(Level.SEVERE, "Trying to  add schedule for Site Ip Mapping");
            scheduleTask("SiteIpMapTemplate", "SiteIpMapSchedule",1,-1, "CommonActivities");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while trying to  add schedule for Site Ip Mapping : {0}", e.getMessage());
        }

        try {
            // This schedule's calendar time was randomised on cold start above.
            scheduleTask("CreatorTemplate", "CreatorSchedule",0,-1, "CommonActivities");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while trying to  add schedule for Site Ip Mapping : {0}", e.getMessage());
        }

        try {
            logger.log(Level.SEVERE, "Trying to  add schedule for SNMP data sync between remote-central");
             scheduleTask("SnmpDataSyncTemplate", "SnmpDataSyncSchedule", 1, -1, "CommonActivities");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while trying to  add schedule for SNMP data sync between remote-central : {0}", e.getMessage());
            e.printStackTrace();
        }

        try {
            populateCountries();
        } catch (Exception e) {
            try {
                ServiceDeskUtil.getInstance().populateSystemLog("Admin","Country", "Country population Exception: "+e.getMessage(), "", 1, 1);
            } catch (Exception ee) {
                logger.log(Level.SEVERE, "Exception while trying to populate Country");
                ee.printStackTrace();
            }
            logger.log(Level.SEVERE, "Exception while trying to populate Country");
            e.printStackTrace();
        }
        
        try
        {
            logger.log(Level.INFO, "ZIA starts");
            // ZIA setup is skipped on asset builds and rebranded installs. Whenever it runs,
            // sdpBridge is replaced with a new instance.
            if(!ServiceDeskUtil.getInstance().isAssetBuild()&&!RebrandUtil.getInstance().isRebrand()){
                sdpBridge = (AeSdpBridgeInterface)(Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance());
                // With AI configurations initialised, default training is always added. Approval
                // prediction, vector search and the ONNX flag depend on MLAP: enabled when it is
                // initialised, disabled when it is not. Without AI configurations, all predictions
                // are disabled. The bot, folder correction and MCP servers load in every case.
                if (sdpBridge.isAIConfigurationsInitialized()) {
                    sdpBridge.addDefaultAITraining();
                    if (sdpBridge.isMLAPInitialized()) {
                        sdpBridge.addApprovalPredictionTraining();
                        sdpBridge.addVectorSolutionSearchSchedule();
                        sdpBridge.updateOnnxJarEnabledProperty(true);
                    } else {
                        sdpBridge.disableApprovalPredictionsAndNotifyUsers();
                        sdpBridge.disablePlatformAIUsecase("solution_suggestion_curation");
                        sdpBridge.updateOnnxJarEnabledProperty(false);
                    }
                } else {
                    sdpBridge.disableAllPredictionsAndNotifyUsers();
                }
                sdpBridge.loadZiaBotInStartup();
                sdpBridge.doPlatformAIFolderCorrection();
                sdpBridge.initializeMCPServers();
            }
            logger.log(Level.INFO, "ZIA ends");
        }  
        catch(Exception e) 
        {
            logger.log(Level.INFO, "Exception while ZIA training.");
            e.printStackTrace();
        }
        
        try {
                Map helpdeskDetails=MDHSettings.getInstance().getHelpdeskDetails();
                // Each helpdesk has its own try, so one failing portal does not stop loan-expiry
                // notices for the rest. The context is cleared after each one.
                for(Object keyObj : helpdeskDetails.keySet()){
                    try{
                        MDHThreadLocal.loadHelpdeskDetails((Long)keyObj);
                        logger.log(Level.INFO,"Executing Asset Loan Expiry Notification in thread : {0}",Thread.currentThread().getName());
                        AssetNotificationUtil.getInstance().checkAndSendLoanExpiryNotification();
                    }catch(Exception sde){
                        logger.log(Level.SEVERE, " Exception while trying to send notification for loan expiry of the assets." + sde.getMessage());
                    }finally{
                        MDHThreadLocal.remove();
                    }
                }
            }catch(Exception sde){
                logger.log(Level.SEVERE, "Exception while trying to schedule task -- Asset Lease Expiry Notification ");
                try {
                    ServiceDeskUtil.getInstance().populateErrorLog("Asset", sde.getMessage(), "");
                }catch(Exception e){
                    logger.log(Level.SEVERE, "Exception while trying to populateErrorLog");
                }
        }
        try {
            if (isGlobalConfigForGroupCrit()) {
                logger.log(Level.INFO, "Going to perform clearIpAddressCriteriaInDynamicGroup");
                clearIpAddressCriteriaInDynamicGroup();
            } else {
                logger.log(Level.INFO, "clearIpAddressCriteriaInDynamicGroup already done");
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, "Exception occurred in clearIpAddressCriteriaInDynamicGroup");
        }
        

        try {
           startAndHandleDCService();
        } catch (Exception e) {
           e.printStackTrace();
           logger.log(Level.SEVERE,"Unhandled/Unforeseen error occured during the start of DC service.");
        }
        
        scheduleSynchDCConfigurationTask();
        
        //Scheduling for software metering calculation
        scheduleSoftwareMeteringCalculator();
        
        try {
            if ("MSSQL".equalsIgnoreCase(ConnectionUtil.getActiveDBServer())) {
                startDBConnectionCheckIfEnabled();
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Cannot start checkDBConnection Thread");
            e.printStackTrace();
        }
        try {
            // Any UpdateDBStatistics value other than "off" (case-insensitive), including null,
            // schedules the statistics task. "off" suspends UpdateDBStatisticsTemplate. Any
            // exception here, and in the two schedule blocks that follow, aborts start().
            String isEnabled = StabilityGlobalConfigUtil.getInstance().getStabilityConfigValue(ConnectionUtil.getActiveDBServer().toLowerCase(),"UpdateDBStatistics");
            if (!"off".equalsIgnoreCase(isEnabled)) {
                initializeUpdateDBStatisticsSchedule();
            } else {
                AdminUtil.getInstance().suspendTask("UpdateDBStatisticsTemplate");
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        try
        {
            PerformanceUtil.scheduleDiskSpaceLogFileSizeNotification();
        }
        catch(Exception e)
        {
            logger.log(Level.INFO, "Cannot start Disk Space and Log file size Notification Schedule");
            throw new RuntimeException(e);
        }
        
        try
        {
            PerformanceUtil.scheduleDailyPgBackUp();
        }
        catch(Exception e)
        {
            logger.log(Level.INFO, "Cannot start Daily Pg Backup Schedule");
            throw new RuntimeException(e);
        }
        try{
        	
        	logger.log(Level.INFO,"######### Going to construct SP details");
            SDPSamlUtil.getInstance().constructSPDetails();

        }catch(Exception ex){
            ex.printStackTrace();
        }
        
        try{
            logger.log(Level.INFO, "starting BackupApprover Schedule");
            scheduleTask("BackupApproverTemplate", "BackupApproverSchedule",2, -1,"ServiceDeskCommon");
        }catch(ServiceDeskException sde){
             logger.log(Level.SEVERE, "Exception while trying to BackupApproverSchedule task ");
            try{
                ServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", sde.getMessage(), "");
            }catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while trying to populateErrorLog");
            }
        }catch (Exception e) {
            logger.log(Level.SEVERE, "Unknown Exception while trying to BackupApproverSchedule task ");
        }
        
        try{
            if(ServiceDeskUtil.getInstance().isServiceDeskBuild()){
                scheduleUserDeletionTask();
                scheduleUserStatusChangeTask();
            }
        }catch(Exception e){
            logger.log(Level.INFO, "Exception occurred while calling the scheduleuser deletion task : "+e.getMessage());
            e.printStackTrace();
        }
        
        //To clean up business_view_exported files which are not deleted previously
        try{
            // Removes businessview_export_* entries under custom/customimages, one level deep.
            // File.delete cannot remove a non-empty folder, so an entry with nested subfolders
            // survives. If customimages is missing or an entry is a plain file, listFiles returns
            // null, the loop throws, and the catch logs it.
            File root = new File(ServiceDeskUtil.getInstance().getServerHomeDir()+"custom"+File.separator+"customimages");
            FilenameFilter beginswithm = new FilenameFilter(){
                @Override
                public boolean accept(File directory, String filename) {
                    return filename.startsWith("businessview_export_");
                }
            };
            File[] files = root.listFiles(beginswithm);
            for( File f : files){
                if(f.exists()){
                    for(File subFile : f.listFiles()){
                        subFile.delete();
                    }
                    f.delete();
                }
            }
        }catch(Exception e){
            logger.log(Level.INFO, "Exception while deleting the unwanted business view related directory " +e.getMessage());
            e.printStackTrace();
        }

        Long oldHelpDeskID = null;
        try {
            oldHelpDeskID = MDHThreadLocal.getHelpdesk();
            // CMDB setup runs in the default helpdesk and the default API portal. The finally
            // restores the previous helpdesk, drops SKIP_LICENSE_VALIDATION and resets the portal
            // to fw_default.
            MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
            APIContext.storeCurrentPortal(MDHSettings.getInstance().getDefaultHelpdeskId().toString());
            Criteria cmdbExistanceCriteria = new Criteria(Column.getColumn("EntityDefinition", "API_NAME"), "cmdb", 0);
            cmdbExistanceCriteria = SDPAPIUtil.mergeCriteria(cmdbExistanceCriteria, new Criteria(Column.getColumn("EntityDefinition", "STATUS_ID"), CustomModuleUtil.getStatusId("published"), 0));

            DataObject cmdbDO = DataAccessUtil.getInstance().get("EntityDefinition", cmdbExistanceCriteria);
            // Initialises CMDB only when there is no published EntityDefinition with API_NAME
            // cmdb. License validation is skipped for the duration of the call.
            if (cmdbDO.isEmpty()) {
                MDHThreadLocal.setAdditionalInfo("SKIP_LICENSE_VALIDATION", true);
                MDHUtil.getInstance().initializeCMDBModule("cmdb.json");
            }
            // The Sync_Queue subscription sits after CMDB initialisation in the same try. If
            // initialisation throws, the SyncConsumer is never subscribed.
            MessageListener listener = new SyncConsumer();
            Messenger.subscribe("Sync_Queue", listener, false, null);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while initialize CMDB Module attributes : " + e.getMessage());
        } finally {
            MDHThreadLocal.setHelpdeskId(oldHelpDeskID);
            MDHThreadLocal.removeAdditionalInfo("SKIP_LICENSE_VALIDATION");
            APIContext.storeCurrentPortal("fw_default");
        }

        //To clean up business_view_exported files which are not deleted previously
        try{
            File root = new File(ServiceDeskUtil.getInstance().getServerHomeDir()+"custom"+File.separator+"customimages");
            FilenameFilter beginswithm = new FilenameFilter(){
                @Override
                public boolean accept(File directory, String filename) {
                    return filename.startsWith("businessview_export_");
                }
            };
            File[] files = root.listFiles(beginswithm);
            for( File f : files){
                if(f.exists()){
                    for(File subFile : f.listFiles()){
                        subFile.delete();
                    }
                    f.delete();
                }
            }
        }catch(Exception e){
            logger.log(Level.INFO, "Exception while deleting the unwanted business view related directory " +e.getMessage());
            e.printStackTrace();
        }
        
        try{
            logger.log(Level.INFO, "starting FileCleanupSchedule");
            scheduleTask("FileCleanupTemplate", "FileCleanupSchedule",2, -1,"CommonActivities");
        }catch (Exception e) {
            logger.log(Level.INFO, "Exception while scheduling FileCleanupSchedule.");
            e.printStackTrace();
        }

        try {
            if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
                checkStandardEditionForSchedule();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "Snmp_OidType_SNMPInvType_Mapping", 0,false);
            DataObject dataobject1 = DataAccessUtil.getInstance().get("GlobalConfig", criteria);
            // The mapping is added only when no Snmp_OidType_SNMPInvType_Mapping row exists. It
            // runs on its own thread, so start() does not wait for it, and exceptions inside run()
            // are not caught here.
            if (dataobject1.isEmpty()) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        addMissingSNMPInvTypeOIDMapping();
                    }
                }).start();
            }
        } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while adding missing SNMP Inv TYpe - OID mapping: "+e.getMessage());
                e.printStackTrace();
        }

        try {
            createAllowedOriginsTxtFile();
        } catch (Exception e) {
            e.printStackTrace();
        }


        try{
            HashMap<Long, List<Long>> moduleIds=APIReportMigratorUtil.getInstance().getModuleIdToBeMigrated();
            // Migration is skipped only when there are no modules to migrate and no post-migration
            // is required. Otherwise APIReportMigrator runs synchronously on the startup thread,
            // and start() waits for it.
            if(moduleIds.isEmpty() && !APIReportMigratorUtil.getInstance().isPostMigrationRequired()){
                logger.log(Level.INFO, "API Reports Migration :: Migration skipped, since there are no modules to be migrated. \nModule Ids: {0}", moduleIds);
            } else {
                ResourcesUtil resourcesUtil=ResourcesUtil.getInstance();
                resourcesUtil.getTaskEngine();
                logger.log(Level.INFO, "API Reports Migration :: Going to Invoke API Report Migrator Task");
                TaskContext context=new TaskContext();
                context.setUserObject(moduleIds);
                // The migrator task runs synchronously here
                logger.log(Level.INFO,"Gonna start the API Report Mig without async");
                APIReportMigrator apiReportMigrator = new APIReportMigrator();
                apiReportMigrator.executeTask(context);
            }
                    // This part sits outside the if/else, so getDataLossReports runs whether
                    // migration was skipped or not. Its failure is logged separately and does not
                    // reach the outer catch.
                    logger.log(Level.INFO, "API Reports Migration :: Post migration is required. Invoking postMigrationOperations");
                    try{
                        APIReportMigratorUtil.getInstance().getDataLossReports();
                     }
                    catch(Exception exception){ 
                        logger.log(Level.INFO,"API Report Migration :: Post migration failed with following exception traces",exception);
                    }
        }  
        catch(Exception e) 
        {
            logger.log(Level.SEVERE,"API Reports Migration :: Exception occurred while invoking APIReportMigrationTask");
            e.printStackTrace();
        }
        
        try {
            fosAddonCheck();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception In FOS check process");
            ex.printStackTrace();
        }
        
        try {
            SDPHAUtil.getInstance().updateScheduleTimePeriod();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while updating time period for FOSSDPSchedule", e);
        }

        try {
            migrateAuditHistoryTaskTemplate();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception during migrateAuditHistoryTaskTemplate", e);
        }

        try {
            assetCMMigrationTemplate();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception during assetCMMigrationTemplate", e);
        }

        try {
            if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
                supportGroupCMMigrationTemplate();
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception during supportGroupCMMigrationTemplate", e);
        }

        try {
            departmentCMMigrationTemplate();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception during departmentCMMigrationTemplate", e);
        }
        
        try {
            // A ThresholdTime of "0" is replaced with a timestamp 59 days ahead. That is now plus
            // 5,097,600,000 ms. Any other stored value is left alone.
            if (GlobalConfigUtil.getInstance().getGlobalConfigValue("ThresholdTime", "SecurityAlerts").equals("0")) {
                GlobalConfigUtil.getInstance().updateGlobalConfigValue("ThresholdTime", "SecurityAlerts", String.valueOf(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(59)));
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while updating globalconfig param for security alerts", ex);
        }
        try {
            //to update the custom functions integ functions entities
            CFIntegTaskConfigProvider.loadIntegrationFunctionMeta(true);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while loading entities for Custom Function Integration Functions", ex);
        }
        
        try {
            scheduleCMDBPostMigrationOperation();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception during scheduleCMDBPostMigrationOperation", e);
        }

        try {
            scheduleCMDBV1APIUsage();
        } catch (Exception e) { }


        Long currentHelpdeskId1 = MDHThreadLocal.getHelpdesk();
        try {
            // SHOW_EWS_O365_USAGE_NOTIFICATION holds a comma-separated list of portal ids. For
            // example, "1,2" notifies portals 1 and 2.
            String incorrectPortals = MailUtilities.getInstance()
                    .getApplicationSpecificMailConfigValue("NOTIFICATION", "SHOW_EWS_O365_USAGE_NOTIFICATION");
            logger.log(Level.INFO, "incorrect portals :: {0}", incorrectPortals);
            if(!MailUtilities.isNullOrEmptyString(incorrectPortals)) {
                logger.log(Level.INFO, "Going to trigger bell notifications for ews o365 usage");
                Criteria notificationCriteria = new Criteria(Column.getColumn("MAILCONFIG", "CATEGORY"), "NOTIFICATION", 0);
                notificationCriteria = notificationCriteria.and(new Criteria(Column.getColumn("MAILCONFIG", "PARAMETER"), "SHOW_EWS_O365_USAGE_NOTIFICATION", 0));
                try{
                    // The entry is deleted across all helpdesks before any notification is sent,
                    // so the notifications fire once. If parsing or notifying fails later, the
                    // entry is already gone.
                    MDHSettings.getInstance().deleteAllHelpdeskData(notificationCriteria);
                }catch(DataAccessException dae){
                    logger.log(Level.SEVERE, "SHOW_EWS_O365_USAGE_NOTIFICATION notification entry in MailConfig is not deleted");
                }
                String[] portalIds = incorrectPortals.split(",");
                for (String portalId : portalIds) {
                    // Long.parseLong rejects blanks and spaces, so "1, 2" throws at the second id.
                    // The catch then skips the remaining portals. Retired helpdesks are not
                    // notified.
                    Long helpdeskId = Long.parseLong(portalId);
                    if (!MDHSettings.getInstance().isRetiredHelpdesk(helpdeskId)) {
                        MDHThreadLocal.setHelpdeskId(helpdeskId);
                        MailUtilities.getInstance().notifyTechSpace("mail-ews-o365-error");
                        logger.log(Level.INFO, "Triggered the bell notifications for portal :: {0}", helpdeskId);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally{
            // Restores the helpdesk id that was current before the notification loop.
            MDHThreadLocal.setHelpdeskId(currentHelpdeskId1);
        }

        try{
            // If the audit table name lookup throws, the audit schedule is not added.
            UserAuditUtil.getInstance().getUserAuditTableName();
            scheduleTask("UserAuditActivity", "UserAuditActivitySchedule", "CommonActivities");
        }  catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while trying to schedule audit log table creation task ", e);
        }

        try {
            scheduleErrorLogCleanup();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while scheduling ErrorLogCleanup", e);
        }
	}
}
