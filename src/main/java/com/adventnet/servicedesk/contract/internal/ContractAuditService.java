/*
 * Brings the server up and down. start() runs a long, fixed sequence of startup steps: it checks
 * build, restore, sequence and license state, repairs or seeds GlobalConfig rows, initialises the
 * API entity and workflow layers, and registers recurring task-engine schedules. stop() records
 * the shutdown time and stops helper services. Many schedules go through scheduleTask, which asks
 * checkTaskExists whether the template already has a Task_Input row and wraps any failure in a
 * ServiceDeskException with error code 18005. Per-portal work selects a helpdesk by setting it in
 * MDHThreadLocal, then restores the previous id or removes the entry in a finally block.
 * startService() inserts the ApplicationStatus row that setServerShutdown() later stamps, and the
 * restore check runs before the API layer is initialised.
 */
package com.adventnet.servicedesk.contract.internal;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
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
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.server.utils.SDInstallUtil;
import com.calvodex.servicedesk.asset.util.ScanUtil;
import com.calvodex.servicedesk.loadbalancer.AELoadbalancerUtil;
import com.calvodex.servicedesk.setup.util.SnmpConfigurationUtil;
import java.io.FileInputStream;
import java.util.Properties;
import javax.xml.parsers.DocumentBuilder;
import org.apache.commons.lang3.mutable.MutableBoolean;
import org.w3c.dom.Document;
import com.adventnet.ds.query.Join;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.servicedesk.asset.util.AssetSelectQueryUtil;
import com.adventnet.servicedesk.setup.action.BackupScheduleAction;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.tools.BackUp;
import com.calvodex.servicedesk.utils.BrowserCountUtil;
import com.calvodex.servicedesk.utils.FeatureConfigurator;
import com.calvodex.servicedesk.utils.RebrandInterface;
import com.zoho.me.security.alert.common.SecurityAlertContact;
import java.util.Hashtable;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONObject;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.servicedesk.setup.util.CalendarScheduler;
import com.calvodex.servicedesk.perf.task.CheckDBConnection;
import com.calvodex.servicedesk.usermerge.UserMergeUtil;
import com.calvodex.servicedesk.utils.FIPSUtil;
import java.text.SimpleDateFormat;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.persistence.PersistenceUtil;

/**
 * Runs the product's startup sequence. Nearly every step has its own try/catch, so a failure is
 * logged and the next step still runs. A few paths stop startup instead. Four rethrow as
 * RuntimeException: the ESM sequence check, the sequence-value check, Entity initialisation, and
 * the DB statistics / disk-space / Pg-backup schedules. An incomplete restore triggers shutdown.
 * Unguarded calls such as resumeStoppedSchedules and WorkFlowConfig.initialize propagate any
 * exception out of start().
 *
 * Startup service that registers the recurring notification, compliance, backup and housekeeping
 * tasks with the task engine. It also prepares per-helpdesk config folders. Most schedulers
 * swallow their own failures; the MID migration, recent items, cache statistics and admin audit
 * deletion schedulers propagate them.
 *
 * Scheduling and migration helpers for the contract and asset module. Each method except
 * generateApplicationEncryptionCryptTag catches and logs its own exceptions, so a failure in one
 * never propagates to its caller.
 */
public class ContractAuditService implements ContractAuditServiceMBean, Service {

    private final Logger logger = Logger.getLogger(ContractAuditService.class.getName());

    /**
     * Filled by reflection in start() in two places. The reports block sets it once per helpdesk
     * when the build is not an asset build and a DBID configuration exists. The AI block sets it
     * again when the build is neither an asset build nor rebranded. Each assignment replaces the
     * previous instance, and start() never assigns it on asset builds.
     */
    public static AeSdpBridgeInterface sdpBridge = null;

    /**
     * Set in the same reports block as sdpBridge and read by that block's catch handler to fetch a
     * message text. If the failure happened before the assignment, the field is still null there,
     * and the resulting exception is absorbed by the nested catch.
     */
    private static ZRMEFrameWorkHandler zrHandler = null;

    /**
     * A few steps hand work to new threads: the JobScheduler, the SNMP mapping repair and the DB
     * connection check. The rest run in order on the calling thread. A step that rethrows or is
     * called without a try ends start() at that point, so nothing placed after it runs on that
     * path. Keep a new step after the restore check and the Entity initialisation if it relies on
     * either.
     */
    public void start() throws Exception {
        logger.log(Level.INFO, "Inside ContractAuditService start()");
        // On asset builds the packaged build number is compared with the stored one.
        // checkCompatabilityForAE logs its own failures, including the IllegalStateException it
        // raises after requesting shutdown, so this outer catch mostly sees failures of the
        // build-type lookup itself.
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
            // Canvas persistence handlers are read from conf/Asset/canvaspersistence.xml under the
            // root directory. A failure is logged and startup continues.
            CanvasConfig.populateHandlerInfo(SDDataManager.getInstance().getRootDir()+"conf"+File.separator+"Asset"+File.separator,"canvaspersistence.xml");
        } catch (Exception ex) {
            logger.log(Level.SEVERE,"Exception while initialising persistance for canvas",ex);
            ex.printStackTrace();
        }

        try{
            // The referred MDH tables are loaded before the partial-helpdesk lookup and before the
            // ESM validation below. A helpdesk id left by an unfinished creation is deleted here.
            // Every exception in this block is discarded without a log entry.
            MDHSettings.getInstance().loadReferredMDHTables();
            Long helpdeskID=MDHSettings.getInstance().getPartiallyCreatedHelpDeskID();
            if(helpdeskID!=null){
                logger.log(Level.INFO, ">>>Going to delete the partially created helpdesk ::: "+helpdeskID);
                new MDHFactory().deleteHelpdesk(helpdeskID);
            }
                

        }catch(Exception e){
        }

        try{
            // Runs only on MDH setups. The RuntimeException built from a failure carries only the
            // message text, not the original exception as its cause, so the stack trace is
            // available only from the console line above.
            if(MDHSettings.getInstance().isMDHSetup()){
                MDHUtil.getInstance().validateESMSequenceConfig();
            }
        }catch (Exception e) {
            ConsoleOut.println("\n\n "+e.getMessage()+" \n\n");
            throw new RuntimeException(e.getMessage());
        }

        try{
            // Non-asset builds only. When incorrectSeqValuesChanger(TRUE) returns true, the
            // failure text is recorded and printed and shutdown is requested. Nothing in this
            // block throws after that, so start() carries on to the next step once invokeShutDown
            // returns.
            if(!ServiceDeskUtil.getInstance().isAssetBuild()){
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
        
        // Called without a try. On failure it requests shutdown and throws IllegalStateException,
        // which leaves start() immediately.
        createESMDynamicConfigMissingFolders();

        try {
            // Cold start only. The subquery selects the SCHEDULE_ID of the schedule named
            // CreatorSchedule, and a single update statement rewrites TIME_OF_DAY and UNIT_OF_TIME
            // on every Calendar row whose SCHEDULE_ID is in that result.
            if (PersistenceInitializer.isColdStart()) {
                SelectQuery selectQueryCreator = new SelectQueryImpl(new Table("Schedule"));
                Column col1 = new Column("Schedule", "SCHEDULE_ID");
                selectQueryCreator.addSelectColumn(col1);
                Criteria criteriaForCreator = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "CreatorSchedule", QueryConstants.EQUAL);
                selectQueryCreator.setCriteria(criteriaForCreator);
                Column dc = new DerivedColumn("DerivedColAlias", selectQueryCreator);
                SecureRandom random = new SecureRandom();
                // nextInt(121) yields 0 to 120 inclusive, so each cold start stores a different
                // value in that range with unit Minutes. A draw of 47 stores TIME_OF_DAY 47. The
                // same schedule is registered with rescheduleMode 0 later in start().
                int time_of_day = random.nextInt(121);
                UpdateQuery u = new UpdateQueryImpl("Calendar");
                Criteria c = new Criteria(new Column("Calendar", "SCHEDULE_ID"), dc, QueryConstants.IN);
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
            // Acts only when SCHEDULE_COMPLIANCE_CALCULATION exists and the PARAMVALUE of its
            // first row parses as false. Boolean.parseBoolean treats anything other than a
            // case-insensitive "true" as false, and a null PARAMVALUE throws on toString and is
            // logged by the catch.
            Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "SCHEDULE_COMPLIANCE_CALCULATION", QueryConstants.EQUAL);
            DataObject dObj = DataAccessUtil.getInstance().get("GlobalConfig", criteria);
            if (dObj.containsTable("GlobalConfig")) {
                boolean isScheduleEnabled = Boolean.parseBoolean(dObj.getRow("GlobalConfig").get("PARAMVALUE").toString());
                if (!isScheduleEnabled) {
                    criteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "MISMATCH_COMPLIANCE", QueryConstants.EQUAL);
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
            // IS_OLD_CUSTOMER holds the literal check_for_license until it is resolved. It becomes
            // "true" only for license user type "R" with the Assets module enabled, and "false"
            // otherwise. A null user type leaves the marker in place, so the check repeats on the
            // next start.
            DCBundlingUtil dcb = DCBundlingUtil.getInstance();
            if ("check_for_license".equals(dcb.getDCParameter("IS_OLD_CUSTOMER"))) {
                Wield w = ResourcesUtil.getInstance().getWield();
                String licenseType = w.getUserType();
                logger.log(Level.INFO, "licenseType :: " + licenseType);
                if (licenseType != null) {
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
            // Wrapped here because startPerformanceMonitoringTask declares its exceptions. A
            // missing Periodic row or a task-engine failure inside it does not stop startup.
            startPerformanceMonitoringTask();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Every SOFTWAREID still listed in CompliancePendingList is queued again for
            // compliance calculation, each with a DiscoverDetails stamped with the current time.
            // The pending rows themselves are not removed by this block.
            SelectQuery query = new SelectQueryImpl(Table.getTable("CompliancePendingList"));
            query.addSelectColumn(Column.getColumn("CompliancePendingList", "SOFTWAREID"));
            DataObject dObject = DataAccessUtil.getInstance().get(query);
            if (dObject.containsTable("CompliancePendingList")) {
                Row row = null;
                Iterator it = dObject.getRows("CompliancePendingList");
                while (it.hasNext()) {
                    row = (Row) it.next();
                    ComplianceCalculationUtil.getInstance().addSoftwareToModifiedList((Long) row.get("SOFTWAREID"), new DiscoverDetails(System.currentTimeMillis()),false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // The flag rows are matched with LIKE against a pattern ending in *. The same criteria
            // object deletes them once the recalculation is done, so a given set of flags triggers
            // the recalculation once.
            Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "UPDATE_COMPLIANCE_FOR_SUITE*", QueryConstants.LIKE);
            DataObject dObject = DataAccessUtil.getInstance().get("GlobalConfig", criteria);
            logger.log(Level.INFO, "Compliance re-calculation is enabled for suite component software related entries in GlobalConfig table. : {0}", dObject);
            if (dObject.containsTable("GlobalConfig")) {
                DataObject suiteDetails = CommonAssetUtil.getInstance().getSuiteDetails();
                if (suiteDetails.containsTable("SuiteSoftwares")) {
                    // Both the suite id and the component id of each SuiteSoftwares row go into
                    // one list, kept in first-seen order without duplicates. Rows (10, 11) and
                    // (10, 12) give [10, 11, 12]. contains is a linear scan, so the cost grows
                    // with the square of the number of distinct ids.
                    List<Long> softwareIds = new ArrayList<>();
                    Long softwareId = null;
                    Row rowObj = null;
                    Iterator it = suiteDetails.getRows("SuiteSoftwares");
                    while (it.hasNext()) {
                        rowObj = (Row) it.next();
                        softwareId = (Long) rowObj.get("SUITESOFTWAREID");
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
                // Runs after the recalculation, and also when no SuiteSoftwares rows exist, so the
                // flag rows are consumed either way. An exception thrown earlier in the block
                // skips the delete and leaves the flags for the next start.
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
            // When UPDATE_COMPLIANCE_CALCULATION exists, each IT portal is loaded into
            // MDHThreadLocal in turn. One raw SQL statement is then run per portal, after passing
            // through updateHelpdeskCriteriaForReport, on a single shared connection and
            // statement.
            Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "UPDATE_COMPLIANCE_CALCULATION", QueryConstants.EQUAL);
            DataObject dObject = DataAccessUtil.getInstance().get("GlobalConfig", criteria);
            if (dObject.containsTable("GlobalConfig")) {
                conn = RelationalAPI.getInstance().getConnection();
                stmt = conn.createStatement();
                Map helpdesks = MDHSettings.getInstance().getITPortals();
                if (helpdesks != null) {
                    Iterator it = helpdesks.keySet().iterator();
                    while (it.hasNext()) {
                        MDHThreadLocal.loadHelpdeskDetails((Long) it.next());
                        // A software id is selected when the count of its non-suite SoftwareInfo
                        // rows differs from the largest INSTALLED value in SWComplianceDetails.
                        // Only rows on resources whose state is not 4 or 5, or that have no
                        // resource state, are counted. For example, 3 such rows against INSTALLED
                        // 2 selects it. With no joined SWComplianceDetails row the maximum is
                        // NULL, the SQL inequality is not true, and that software is skipped.
                        rs = stmt.executeQuery(MDHSettings.getInstance().updateHelpdeskCriteriaForReport("select slist.SOFTWAREID from SoftwareList slist LEFT JOIN SoftwareInfo ON slist.SOFTWAREID = SoftwareInfo.SOFTWAREID "
                                + "LEFT JOIN SystemInfo ON SoftwareInfo.WORKSTATIONID = SystemInfo.WORKSTATIONID LEFT JOIN Resources ON SystemInfo.WORKSTATIONID = Resources.RESOURCEID "
                                + "LEFT JOIN SWComplianceDetails on slist.SOFTWAREID =SWComplianceDetails.SOFTWAREID where (Resources.RESOURCESTATEID NOT IN (4,5) "
                                + "OR Resources.RESOURCESTATEID IS NULL) AND (SoftwareInfo.ISSUITEINSTALLATION = '0' OR SoftwareInfo.ISSUITEINSTALLATION IS NULL) GROUP BY slist.SOFTWAREID "
                                + "HAVING COUNT(SoftwareInfo.SOFTWAREINFOID) != max(SWComplianceDetails.INSTALLED)"));
                        List<Long> softwareIds = new ArrayList<>();
                        while (rs.next()) {
                            softwareIds.add(rs.getLong(1));
                        }
                        // An empty result still calls calculateCompliance with an empty array. The
                        // portal context is removed after each portal so the next iteration starts
                        // clean.
                        new SWCompliance().calculateCompliance(softwareIds.toArray(new Long[softwareIds.size()]));
                        MDHThreadLocal.remove();
                    }
                }

            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Error while updating compliance for the software.");
            e.printStackTrace();
        } finally {
            // The close calls cover the last ResultSet, the shared statement and the connection.
            // The thread-local portal is also removed here in case the loop threw while a portal
            // was loaded.
            DBUtilities.closeQuietly(rs);
            DBUtilities.closeQuietly(stmt);
            DBUtilities.closeQuietly(conn);
            MDHThreadLocal.remove();
        }

        // Runs after the compliance steps and before the API layer is initialised. An incomplete
        // restore records a build-specific startup failure text, requests shutdown and throws
        // IllegalStateException outside any try, so no later step of start() runs.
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
            // Loads error codes from conf/Asset/error-codes.xml under the root directory. A
            // missing or unreadable file is logged and startup continues.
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
            // Cold start only, so the ApplicationEncryption crypt tag row is added once per fresh
            // database. Any exception from the generator is logged and startup continues.
            if (PersistenceInitializer.isColdStart()) {
                generateApplicationEncryptionCryptTag();
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception during generation of application encrption crypt tag", e);

        }

        // These properties are set for the whole JVM and name the v3 API implementation classes.
        // They are set just before the entity layer is initialised from the configuration
        // directory.
        System.setProperty("v3api.interface.impl", "com.calvodex.servicedesk.v3api.impl.ApiImpl");
        System.setProperty("v3api.txn.interface.impl", "com.calvodex.servicedesk.v3api.impl.TxnImpl");
        System.setProperty("v3api.transformer.impl", "com.calvodex.sdpod.v3api.transformer.DefaultEntityTransformer");
        try {
            Entity.initialize(SDDataManager.getInstance().getConfDir(), false,false);
        } catch (Exception e) {
            logger.severe("Error while initializing Entity data for API");
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        logger.log(Level.INFO, "API Framework initialized");
        WorkFlowConfig.initialize(SDDataManager.getInstance().getConfDir());
        
        try {
            scheduleRememberMeLoginExpireTask();
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, "Exception while trying to schedule task RememberMeLoginExpire");
        }
        
        try {
            // scheduleAdminAuditDeletionTask rethrows its exceptions unchanged. This catch logs a
            // fixed message without the exception, so the cause is visible only in that method's
            // own log entry.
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
            // The problem notification migration is considered only on non-asset builds.
            // scheduleProblemNotifcationMigrationTask then also requires its GlobalConfig status
            // to be Pending.
            if(!ServiceDeskUtil.getInstance().isAssetBuild()){
                scheduleProblemNotifcationMigrationTask();
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, "Exception while trying to schedule task ProblemMigration");
        }
        try {
            try {
                // If getHelpdeskDetails returns null, the enhanced for loop throws
                // NullPointerException, which lands in the catch below. For each helpdesk the
                // portal is loaded, and on non-asset builds with a DBID configuration the handler
                // and bridge are created again. Nothing is stored per helpdesk, so the instances
                // from the last iteration remain.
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
                // Tries to mail the configured EmailID a resource-bundle message through the
                // handler. If zrHandler was never assigned or the mail fails, the nested catch
                // logs it and startup continues.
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
            // Removes the portal loaded by the last iteration, whether the loop finished or
            // failed.
            MDHThreadLocal.remove();
        }

        try {
            // Only ServiceDeskException is caught, which is what scheduleContractNotificationTask
            // declares. Its message is copied into the error log under the Contract module.
            scheduleContractNotificationTask();
        } catch (ServiceDeskException sde) {

            logger.log(Level.SEVERE, "Exception while trying to schedule task ContractNotificationTask ");
            try {
                ServiceDeskUtil.getInstance().populateErrorLog("Contract", sde.getMessage(), "");
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while trying to populateErrorLog");
            }
        }
        // ResourceBundle.clearCache drops the JDK's cached bundles for the caller's class loader
        // before updateRebrandKeys runs for each allowed language. Later lookups therefore load
        // bundles again instead of reusing cached copies.
        if (RebrandUtil.getInstance().isRebrand()) {
            try {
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
        // Neither I18N call is wrapped, so an exception from either ends start() here.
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
            // Stores a default scheduled-backup password only when the SCHEDULE_BACKUP_PASSWORD
            // reference is empty. See populateDefaultPasswordForScheduledBackup for the
            // notification rules.
            populateDefaultPasswordForScheduledBackup();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while trying to populate default password for scheduled backup.");
            e.printStackTrace();
        }

        try {
            // On failure the message goes to the system log under Admin/TFA as well as to the
            // logger. A failure to write the system log is itself only logged.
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
            // Access permissions are revoked first, and only when the ROUser Use_ROUser value is
            // present, parses as false and the database is the bundled one. configureReadOnlyUser
            // then runs on every path that gets past the first two lines.
            String userCreated = ReportDataUtil.getInstance().getReportConfigParamValue("ROUser", "Use_ROUser");
            DBAdapter dbAdapter = RelationalAPI.getInstance().getDBAdapter();
            if (userCreated != null && !Boolean.parseBoolean(userCreated) && dbAdapter.isBundledDB()) {
                ReportUtil.getInstance().revokeTableAccessPermissions();
            }
            ReportUtil.getInstance().configureReadOnlyUser();
        } catch (Exception exception) {
            exception.printStackTrace();
            logger.log(Level.INFO, "Exception while read only user creation : " + exception.getMessage());
        }
        
        try {
            // Only subscribes a listener. The backup task itself is scheduled when a
            // startupNotification message arrives, which may be after start() has returned.
            backupSchedule();
        } catch(Exception e) {
            logger.log(Level.INFO, "Exception while checking for backup scheduling");
        }
        
        try {
            // Architecture strings ending in 64, such as amd64, map to "64". Anything else,
            // including a missing os.arch property, maps to "32". The external cache clean-up
            // schedule is added only for "64" on ServiceDesk builds.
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
            // scheduleRecentItems and scheduleCacheStatisticsTask rethrow as ServiceDeskException.
            // These catches log a fixed message without the exception and continue.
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
            // scheduleSCCMCleanUpTask and scheduleSDModuleCleanUpTask call scheduleTask directly
            // and let its ServiceDeskException through. It is logged here with its stack trace.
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
            // Uses the three-argument scheduleTask, so rescheduleMode 2 and a transaction timeout
            // of 0 apply. An existing LicenseExpireTemplate task makes this call a no-op.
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
            // isProductionSetup counts a missing BUILDTYPE row as production. The ZR schedules are
            // therefore suspended only when BUILDTYPE holds a value other than "true", and never
            // on asset builds.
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
                // Domain controller scanning starts only when the license is neither MSP nor SCP.
                new SetDomainScanStatus().start();
            }
        } catch(Exception e) {
            logger.log(Level.SEVERE, "Exception thrown ..", e);
        }
        
        try {
            // On asset builds the ApprovalAction RequiresLogin value is forced to false on every
            // start, overwriting any stored value.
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
        // The whole GlobalConfig table is read once with a null criteria. The in-memory filter for
        // IsRemoteServer and the server-detail block after this both use this snapshot instead of
        // querying again.
        DataObject dataobject = null;
        try {
            Criteria criteria = null;
            Row globalConfigRow = null;
            dataobject = DataAccessUtil.getInstance().get("GlobalConfig", criteria);
            if (dataobject.containsTable("GlobalConfig")) {
                // Only the exact string "true" marks a remote server. Any other value clears both
                // flags, and a missing IsRemoteServer row leaves them as they were. A null
                // PARAMVALUE throws on equals and is logged.
                criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "IsRemoteServer", QueryConstants.EQUAL);
                globalConfigRow = dataobject.getRow("GlobalConfig", criteria);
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
            // Server name, agent IP and agent port are filled only when their stored value is null
            // or "-" after trimming. The values come from the snapshot above. Each UpdateQuery
            // rewrites only rows that match its criteria, so a missing row is never created here.
            if ((dataobject != null) && (!dataobject.isEmpty())) {
                String serverName = (String) dataobject.getValue("GlobalConfig", "PARAMVALUE", new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "SERVERNAME", QueryConstants.EQUAL, false));
                if (serverName == null || "-".equals(serverName.trim())) {
                    UpdateQuery uquery = new UpdateQueryImpl("GlobalConfig");
                    uquery.setCriteria(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "SERVERNAME", QueryConstants.EQUAL, false));
                    // Local host lookup. An exception here, or in the address lookup below,
                    // abandons the rest of the block, so the later fields stay unfilled for this
                    // start.
                    serverName = InetAddress.getLocalHost().getHostName();
                    uquery.setUpdateColumn("PARAMVALUE", serverName);
                    ResourcesUtil.getInstance().update(uquery);
                }

                String serverIP = (String) dataobject.getValue("GlobalConfig", "PARAMVALUE", new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "AGENT", QueryConstants.EQUAL, false).and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "SERVERIP", QueryConstants.EQUAL, false)));
                if (serverIP == null || "-".equals(serverIP.trim())) {
                    UpdateQuery uquery = new UpdateQueryImpl("GlobalConfig");
                    uquery.setCriteria(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "AGENT", QueryConstants.EQUAL, false).and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "SERVERIP", QueryConstants.EQUAL, false)));
                    serverIP = InetAddress.getLocalHost().getHostAddress();
                    uquery.setUpdateColumn("PARAMVALUE", serverIP);
                    ResourcesUtil.getInstance().update(uquery);
                }

                String serverPort = (String) dataobject.getValue("GlobalConfig", "PARAMVALUE", new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "AGENT", QueryConstants.EQUAL, false).and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "SERVERPORT", QueryConstants.EQUAL, false)));
                if (serverPort == null || "-".equals(serverPort.trim())) {
                    UpdateQuery uquery = new UpdateQueryImpl("GlobalConfig");
                    uquery.setCriteria(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "AGENT", QueryConstants.EQUAL, false).and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "SERVERPORT", QueryConstants.EQUAL, false)));
                    // The port comes from ServiceDeskUtil's configured port and is stored as its
                    // decimal text.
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
            // File.delete returns false without throwing when the jar is absent, so once the file
            // is gone this step has no effect on later starts.
            File delFile = new File(SDDataManager.getInstance().getRootDir() + "lib" + File.separator + "j2ssh-core.jar");
            delFile.delete();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception  while deleting j2ssh-core.jar");
            e.printStackTrace();
        }

        resumeStoppedSchedules();
        try {
            // Inserts the ApplicationStatus start-up row that stop() later completes through
            // setServerShutdown(). A failure is logged and startup continues.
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
                // scheduleMIDMigrationTask wraps the ServiceDeskException that scheduleTask
                // already threw in another one, so the logged cause chain has two levels.
                scheduleMIDMigrationTask();
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.INFO, "Exception while trying to schedule task for NotificationMessageIDMigration");
        }
        
        try{
            logger.log(Level.INFO, "Initiating task for PII Handler schedule.");
            // Registers PIIHandlerSchedule with rescheduleMode 1 and a transaction timeout of -1
            // on the CommonActivities pool.
            scheduleTask("PIIHandlerTemplate", "PIIHandlerSchedule",1,-1, "CommonActivities");
        }catch(Exception e){
            logger.log(Level.SEVERE, "Exception while trying to initiate task for PII Handler : {0}", e.getMessage());
            e.printStackTrace();
        }
        
        // Resets one counter per portal for each of PurchaseRequest, Loan and AssetBooking. When
        // getHelpdeskDetails returns null, only the default helpdesk is reset.
        // resetRequestIdCounter catches its own exceptions, so a failing portal does not stop the
        // others.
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

        // The caller's helpdesk id is saved and restored in the finally block, because the loop
        // switches MDHThreadLocal to each portal in turn.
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
                    // One query fetches every schedule for this portal whose name matches the
                    // pattern and that has a Task_Input row. The two getRow calls then pick the
                    // approval and clarification schedules from that result in memory. A reminder
                    // is created only when it is enabled and has no such schedule yet.
                    DataObject portalApprovalScheduleTasks = portalApprovalScheduleTaskDO("approval*schedule_" + helpdeskid);
                    Row approvalScheduleTaskRow = portalApprovalScheduleTasks.getRow("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), approvalScheduleName, QueryConstants.LIKE));
                    Row approvalClarifScheduleTaskRow = portalApprovalScheduleTasks.getRow("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), approvalClarifScheduleName, QueryConstants.LIKE));
                    if ((approvalReminder != null && "true".equals(approvalReminder)) && (approvalScheduleTaskRow == null)) {
                        // The configured time is a count of minutes, split into hours and minutes.
                        // The default "600" gives 600 / 60 = 10 and 600 % 60 = 0, a daily run at
                        // 10:00; "615" gives 10:15. A non-numeric value throws
                        // NumberFormatException, which ends the loop for all remaining portals.
                        String ApprovalScheduleTimeInMins = ApprovalConfigUtil.getInstance().getApprovalConfigValue("ScheduleTime", "APPROVAL_REMINDER");
                        if (ApprovalScheduleTimeInMins == null) {
                            ApprovalScheduleTimeInMins = "600";
                        }
                        Integer remindTimeInMins = Integer.valueOf(ApprovalScheduleTimeInMins);
                        AEApprovalReminderUtil.getInstance().scheduleDaily(approvalScheduleName, remindTimeInMins / 60, remindTimeInMins % 60);
                    }

                    // Same rule as the approval reminder, using the
                    // APPROVAL_CLARIFICATION_REMINDER settings and its own per-portal schedule
                    // name.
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
            // JobScheduler runs on a new thread and start() does not wait for it. When the utility
            // reports that it is not enabled, only a warning is logged.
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
        
        // bin/trayiconstartup.txt under the root directory is deleted when present, and its
        // absence is logged at SEVERE. destroy() performs the same deletion.
        String isAppServerStartedCheck = SDDataManager.getInstance().getRootDir() + "bin"+ File.separator + "trayiconstartup.txt";
        try{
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
            // Runs only when both overwrite flags read exactly "false". The stored Server_Timezone
            // is compared with the JVM default zone ID. For example, a stored "GMT" against a
            // current "UTC" stores "UTC", writes a system log entry naming both and refreshes the
            // viewable time zone. A null stored zone skips the comparison.
            String is_personalize_timezone_overwrite = GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_PERSONALIZE_OVERWRITE", "TIMEZONE");
            String is_site_timezone_overwrite = GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_SITE_OVERWRITE", "TIMEZONE");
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
            // The event pull runs when testing mode is on, when the base table is empty, or when
            // the personalized table is empty and ISFIRSTLOGIN is not "true". The Boolean results
            // are unboxed in the condition, so a null from any of the three calls throws
            // NullPointerException, which is logged.
            String isFirsLoginFromGC = GlobalConfigUtil.getInstance().getGlobalConfigValue("ISFIRSTLOGIN", "Server_StartUp");
            Boolean isTesting = EventNotificationUtil.getInstance().fetchIsTesting();
            Boolean isBaseTablePopulated = EventNotificationUtil.getInstance().isBaseTablePopulated();
            Boolean isPersonalizedTablePopulated = EventNotificationUtil.getInstance().isPersonalizedTablePopulated(null);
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
            // Registers CreatorSchedule with rescheduleMode 0. Its Calendar TIME_OF_DAY is the
            // value randomised on a cold start near the top of start().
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
            // On failure the message is written to the system log under Admin/Country. Countries
            // added before the failure stay stored, and populateCountries does nothing once any
            // country exists.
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
            // Runs only on non-asset, non-rebranded builds and replaces sdpBridge with a fresh
            // reflective instance. With AI configurations initialised, default training is added.
            // Approval prediction and vector search are then enabled when MLAP is initialised, or
            // disabled with users notified when it is not. Without AI configurations, all
            // predictions are disabled. The bot load, folder correction and server initialisation
            // calls run in every case of this branch.
            if(!ServiceDeskUtil.getInstance().isAssetBuild()&&!RebrandUtil.getInstance().isRebrand()){
                sdpBridge = (AeSdpBridgeInterface)(Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance());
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
                // Sends loan expiry notifications immediately for every helpdesk rather than
                // scheduling them. Each portal has its own try, so one failure is logged and the
                // next portal still runs, and the thread-local is removed after each. Only a
                // failure to read the helpdesk map reaches the outer catch.
                Map helpdeskDetails=MDHSettings.getInstance().getHelpdeskDetails();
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
            // isGlobalConfigForGroupCrit writes its marker row before returning true, so the
            // dynamic-group rewrite is attempted on exactly one start. If the rewrite then fails,
            // the marker stays and the rewrite is not attempted again.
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
           // startAndHandleDCService does anything only when load balancing is off or this node is
           // primary.
           startAndHandleDCService();
        } catch (Exception e) {
           e.printStackTrace();
           logger.log(Level.SEVERE,"Unhandled/Unforeseen error occured during the start of DC service.");
        }
        
        // Neither scheduler call is wrapped here, because both catch and log their own exceptions.
        scheduleSynchDCConfigurationTask();
        
        //Scheduling for software metering calculation
        scheduleSoftwareMeteringCalculator();
        
        try {
            // The DB connection check is considered only on MSSQL. It starts only when its
            // stability setting reads exactly "true".
            if ("MSSQL".equalsIgnoreCase(ConnectionUtil.getActiveDBServer())) {
                startDBConnectionCheckIfEnabled();
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Cannot start checkDBConnection Thread");
            e.printStackTrace();
        }
        try {
            // The stability setting is keyed by the lowercased active database server name. Any
            // value other than a case-insensitive "off", null included, builds the statistics
            // schedule. Only "off" suspends UpdateDBStatisticsTemplate.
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
            // rescheduleMode 2, no transaction timeout (-1), ServiceDeskCommon pool. A
            // ServiceDeskException from scheduleTask is written to the error log under Helpdesk;
            // any other exception is only logged.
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
            // ServiceDesk builds only. If scheduling the deletion task throws, the status change
            // task is not scheduled this start.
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
            // Removes each entry under custom/customimages whose name starts with
            // businessview_export_, deleting its direct children first and then the entry itself.
            // File.delete cannot remove a non-empty directory, so a nested subfolder keeps its
            // parent in place. A missing customimages folder makes listFiles return null, and the
            // resulting NullPointerException is logged.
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
            // The default helpdesk is selected in both MDHThreadLocal and APIContext for the CMDB
            // check. The cmdb module is initialised from cmdb.json only when no published cmdb
            // EntityDefinition exists, with SKIP_LICENSE_VALIDATION set for that call. The
            // Sync_Queue subscription sits in the same try, so it is skipped if the CMDB step
            // throws.
            oldHelpDeskID = MDHThreadLocal.getHelpdesk();
            MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
            APIContext.storeCurrentPortal(MDHSettings.getInstance().getDefaultHelpdeskId().toString());
            Criteria cmdbExistanceCriteria = new Criteria(Column.getColumn("EntityDefinition", "API_NAME"), "cmdb", QueryConstants.EQUAL);
            cmdbExistanceCriteria = SDPAPIUtil.mergeCriteria(cmdbExistanceCriteria, new Criteria(Column.getColumn("EntityDefinition", "STATUS_ID"), CustomModuleUtil.getStatusId("published"), QueryConstants.EQUAL));

            DataObject cmdbDO = DataAccessUtil.getInstance().get("EntityDefinition", cmdbExistanceCriteria);
            if (cmdbDO.isEmpty()) {
                MDHThreadLocal.setAdditionalInfo("SKIP_LICENSE_VALIDATION", true);
                MDHUtil.getInstance().initializeCMDBModule("cmdb.json");
            }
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
            // When no Snmp_OidType_SNMPInvType_Mapping marker exists, the repair runs on a
            // separate thread and start() continues without waiting. The repair writes the marker
            // only after it completes, so a repair that fails is attempted again on the next
            // start.
            Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "Snmp_OidType_SNMPInvType_Mapping", QueryConstants.EQUAL,false);
            DataObject dataobject1 = DataAccessUtil.getInstance().get("GlobalConfig", criteria);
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
            // Skipped only when there are no module ids and no post-migration is required.
            // Otherwise APIReportMigrator.executeTask runs on this thread, with the module-id map
            // as the TaskContext user object, so start() waits for the whole migration.
            HashMap<Long, List<Long>> moduleIds=APIReportMigratorUtil.getInstance().getModuleIdToBeMigrated();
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
                    // getDataLossReports runs after either branch. It sits inside its own try, so
                    // its failure is logged without reaching the outer catch.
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
            // fosAddonCheck may request shutdown and then throw IllegalStateException. Here that
            // exception is logged and startup goes on to the next step.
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
            // Each migration scheduler reads its own GlobalConfig status and, when the status
            // calls for it, adds a one-time calendar schedule about ten minutes ahead. The
            // support-group scheduler runs on ServiceDesk builds only.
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
            // A ThresholdTime of "0" is replaced by the current time plus 59 days in milliseconds:
            // 59 × 86,400,000 = 5,097,600,000 ms ahead. A missing value makes equals throw
            // NullPointerException, which is logged.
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


        // The caller's helpdesk id is saved here because the loop below switches portals; it is
        // restored in finally.
        Long currentHelpdeskId1 = MDHThreadLocal.getHelpdesk();
        try {
            // SHOW_EWS_O365_USAGE_NOTIFICATION holds a comma-separated list of portal ids. The
            // MailConfig entry is deleted for all helpdesks before any notification is sent, so
            // each stored list is acted on once. If the deletion fails, that is logged and the
            // notifications still go out.
            String incorrectPortals = MailUtilities.getInstance()
                    .getApplicationSpecificMailConfigValue("NOTIFICATION", "SHOW_EWS_O365_USAGE_NOTIFICATION");
            logger.log(Level.INFO, "incorrect portals :: {0}", incorrectPortals);
            if(!MailUtilities.isNullOrEmptyString(incorrectPortals)) {
                logger.log(Level.INFO, "Going to trigger bell notifications for ews o365 usage");
                Criteria notificationCriteria = new Criteria(Column.getColumn("MAILCONFIG", "CATEGORY"), "NOTIFICATION", QueryConstants.EQUAL);
                notificationCriteria = notificationCriteria.and(new Criteria(Column.getColumn("MAILCONFIG", "PARAMETER"), "SHOW_EWS_O365_USAGE_NOTIFICATION", QueryConstants.EQUAL));
                try{
                    MDHSettings.getInstance().deleteAllHelpdeskData(notificationCriteria);
                }catch(DataAccessException dae){
                    logger.log(Level.SEVERE, "SHOW_EWS_O365_USAGE_NOTIFICATION notification entry in MailConfig is not deleted");
                }
                // For "3,7", portals 3 and 7 each get the mail-ews-o365-error tech-space
                // notification unless they are retired. A non-numeric id throws
                // NumberFormatException and stops the remaining portals, after the entry has
                // already been deleted.
                String[] portalIds = incorrectPortals.split(",");
                for (String portalId : portalIds) {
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
            MDHThreadLocal.setHelpdeskId(currentHelpdeskId1);
        }

        try{
            // getUserAuditTableName is called before scheduling. If it throws, the audit activity
            // schedule is not added on this start.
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

	/**
	 * Reads the BUILD number from conf/buildInfo.xml and compares it with the
	 * AEBuildInfo/AE_BUILDNUMBER value in the cached GlobalConfig. A mismatch, a missing row or an
	 * absent cache all leave isSameBuild false. That records a startup failure and requests
	 * shutdown, and the IllegalStateException thrown afterwards is caught and only logged by this
	 * method's own handler.
	 */
	private void checkCompatabilityForAE() {
		boolean isSameBuild = false;
		String directory = SDDataManager.getInstance().getRootDir();
		try {
			String buildNumberInZipFile = getBuildNumber(directory+File.separator+"conf"+File.separator+"buildInfo.xml");
			DataObject gcDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
			Criteria c = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "AEBuildInfo", QueryConstants.EQUAL);
			Criteria c2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "AE_BUILDNUMBER", QueryConstants.EQUAL);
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

	/**
	 * Parses the file with the DocumentBuilder from SecurityUtil and returns the number attribute
	 * of the first BUILD element. A file without that element or attribute throws
	 * NullPointerException, which the caller's catch logs.
	 */
	private String getBuildNumber(String fileName) throws Exception {
		DocumentBuilder docBuilder = SecurityUtil.getDocumentBuilder();
		Document doc = docBuilder.parse(new File(fileName));
		return doc.getElementsByTagName("BUILD").item(0).getAttributes().getNamedItem("number").getNodeValue();
	}

	/**
	 * rescheduleMode 2, transaction timeout -1, AssetNotification pool. Failures are logged and
	 * stay inside this method.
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
	 * Applies two license gates, and license user type "F" or an enabled Fos module satisfies
	 * both. The first applies when HAMODE reads "Enabled" in any case; passing it updates the
	 * public URL through changeURLToPublicIp. The second applies whenever
	 * conf/HA/module-startstop-processors.xml exists. Failing either gate records a startup
	 * failure, requests shutdown and throws IllegalStateException.
	 */
	private void fosAddonCheck() throws Exception {
		String isHAEnabled = "";
		String email_address = "";
		// The license user type is read once and used by both gates. A null type never equals "F",
		// so only the Fos module check can pass it.
		Wield w = ResourcesUtil.getInstance().getWield();
		String licenseType = w.getUserType();
		logger.log(Level.INFO, "licenseType :: " + licenseType);
		try {
			// If the lookup throws, isHAEnabled stays "" and the final else branch logs a
			// retrieval error instead of the disabled message.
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
					// Each comma-separated address gets its own mail, so "first,second" sends two.
					// A value made only of commas splits into an empty array, and the raw value is
					// then used as the single recipient.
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
			changeURLToPublicIp();
		} else {
			if(isHAEnabled != null && !isHAEnabled.isEmpty()) {
				logger.log(Level.INFO, "HA/FOS mode is disabled! Please enable FOS/HA mode");
			} else {
				logger.log(Level.SEVERE, "Error in retreving value from DB for ha mode check!");
			}
		}
		// This check does not depend on HAMODE, so the presence of the processors file alone
		// requires the FOS license.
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
	 * Acts only when load balancing is off or this node is primary. The public address comes from
	 * publicIP.ipaddr in ha.conf, located relative to the user directory. The port comes from the
	 * server configuration under load balancing, or from server.xml otherwise.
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
				if (AELoadbalancerUtil.getInstance().isEnabled()) {
					ServiceDeskUtil.getInstance().setServerConfiguration();
					webPort=ServiceDeskUtil.getInstance().getPort();
				} else {
					webPort = SDInstallUtil.getWebServerPort(serverXmlPath);
				}
				String publicUrl = "http://" + publicIp + ":" + java.lang.Integer.toString(webPort);
				if (publicIPAlias != null && !publicIPAlias.trim().equals("")) {
					publicUrl = publicIPAlias;
				}
				Column column1 = Column.getColumn("GlobalConfig", "CATEGORY");
				Column column2 = Column.getColumn("GlobalConfig", "PARAMETER");
				Criteria crit1 = new Criteria(column1, "SDDnsName", QueryConstants.EQUAL);
				Criteria crit2 = new Criteria(column2, "WEB_URL", QueryConstants.EQUAL);
				Criteria criteria = crit1.and(crit2);
				DataObject serverDO = DataAccessUtil.getInstance().get("GlobalConfig", criteria);
				logger.log(Level.FINE, "serverDO : {0}", serverDO);
				// Inserts the SDDnsName/WEB_URL row when none exists, and otherwise sets
				// PARAMVALUE on the fetched row and saves it.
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
	 * Runs on the thread started by start(). Each OIDType row with a null SNMPINVENTORYTYPEID gets
	 * the inventory type for its (COMPONENTTYPEID, VENDORID) pair, which is created when none
	 * exists. All rows are saved in one update, and then the marker row that start() checks for is
	 * written. An exception anywhere skips the marker, so the repair runs again on the next start.
	 */
	private void addMissingSNMPInvTypeOIDMapping(){
		logger.log(Level.INFO, "addMissingSNMPInvTypeOIDMapping invoked");
		try{
			SelectQuery sq = new SelectQueryImpl(Table.getTable("OIDType"));
			sq.addSelectColumn(Column.getColumn("OIDType","*"));
			Criteria cr = new Criteria(Column.getColumn("OIDType", "SNMPINVENTORYTYPEID"), null, QueryConstants.EQUAL);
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
	 * Writes the STD_SCAN_SCHEDULE_CHECK marker only when disableScanScheduleForStd returns true.
	 * A false result repeats the attempt on every start.
	 */
	private void checkStandardEditionForSchedule() throws Exception{
		Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "STD_SCAN_SCHEDULE_CHECK", QueryConstants.EQUAL, false);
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

	/**
	 * The condition reduces to "load balancing is off or this node is primary". In that case the
	 * DC service is initialised, the action is logged as a remote command and registerShutDown is
	 * called.
	 */
	private void startAndHandleDCService() throws NumberFormatException, Exception{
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
	 * Returns true only on the call that finds no PPM_DYNAMIC_GROUP_QUERY row, and writes that row
	 * before returning, so every later call returns false.
	 */
	private boolean isGlobalConfigForGroupCrit() throws Exception{
		Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "PPM_DYNAMIC_GROUP_QUERY", QueryConstants.EQUAL, false);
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
	 * Recursively rebuilds a criteria tree. A leaf on the IPADDRESS column loses one leading *, or
	 * else one trailing *, and is replaced by a LIKE on *value*. So "pre*" becomes "*pre*", "*suf"
	 * becomes "*suf*" and "mid" becomes "*mid*". isModified is set for every such leaf. An empty
	 * value throws StringIndexOutOfBoundsException.
	 */
	private Criteria setDynamicGroupCriteria(Criteria criteria, MutableBoolean isModified) {
		Criteria leftCriteria = criteria.getLeftCriteria();
		Criteria rightCriteria = criteria.getRightCriteria();
		if (leftCriteria == null && rightCriteria == null) {
			if ("IPADDRESS".equals(criteria.getColumn().getColumnName())) {
				String value = (String) criteria.getValue();
				if (value.charAt(0) == '*') {
					value = value.substring(1);
				} else if (value.charAt(value.length() - 1) == '*') {
					value = value.substring(0, value.length() - 1);
				}
				criteria = new Criteria(criteria.getColumn(), "*" + value + "*", QueryConstants.LIKE);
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

		// Inner nodes are rebuilt from the rewritten children only for the operators " AND " and "
		// OR " (with the surrounding spaces, in any case). Any other operator returns the original
		// node unchanged.
		if (" AND ".equalsIgnoreCase(criteria.getOperator())) {
			criteria = leftCriteria.and(rightCriteria);
		} else if (" OR ".equalsIgnoreCase(criteria.getOperator())) {
			criteria = leftCriteria.or(rightCriteria);
		}
		return criteria;
	}

	/**
	 * Loads every DynamicGroup row and the stored select query behind each QUERYID. A group whose
	 * criteria changed gets a new query added to the same DataObject, and its QUERYID is pointed
	 * at that query. A single update at the end persists all groups, so an exception on any group
	 * saves none of them.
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

				Row queryRow = QueryUtil.addSelectQueryIntoDO(selectQuery, dataObject);
				logger.log(Level.INFO, "selectQuery is {0}", selectQuery);
				row.set("QUERYID", queryRow.get("QUERYID"));
				dataObject.updateRow(row);
			}
		}
		DataAccessUtil.getInstance().update(dataObject);
	}

	
	/**
	 * rescheduleMode 1 with a transaction timeout of 18000 seconds on the AssetNotification pool.
	 */
	private void externalCacheCleanUpSchedule(){
		try {
			scheduleTask("ExternalCacheCleanUpTemplate", "ExternalCacheCleanUpSchedule",1, 18000, "AssetNotification");
		} catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.SEVERE, "Exception while trying to schedule webRemoteCleanUpSchedule!!!");
		}
	}

	 
	/**
	 * Suspends both ZR templates in every helpdesk, switching MDHThreadLocal per portal and
	 * restoring the caller's id in finally. The first failure is logged and rethrown, so later
	 * portals are left untouched.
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

    /**
     * Returns true when no BUILDTYPE row exists or its value is exactly "true", and false for any
     * other value. A row with a null PARAMVALUE throws NullPointerException.
     */
    public static boolean isProductionSetup() throws Exception{
        Criteria criteria = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"BUILDTYPE",QueryConstants.EQUAL,false);
        DataObject dataobject = DataAccessUtil.getInstance().get("GlobalConfig", criteria);
        Row globalConfigRow = dataobject.getRow("GlobalConfig", criteria);
        String tmpStr = null;
        if(globalConfigRow != null){
            tmpStr= (String)globalConfigRow.get("PARAMVALUE");
            if(tmpStr.equals("true")){
                return true;
            }else{
                return false;
            }
        }
        return true;
    }

    /**
     * Reads the REBRANDCLASS properties, loads the class named by the name entry and calls startUp
     * on a new instance made with its no-argument constructor. handleRebrandShutDown creates a
     * separate instance, so nothing held in instance fields carries over from startUp to shutDown.
     * Failures, including a missing class, are logged.
     */
    public void handleRebrandSettings(){
        try {
            Hashtable ht =  SDDataManager.getInstance().getRebrandProperties("REBRANDCLASS");
            if(ht!=null) {
                String className = (String) ht.get("name");
                logger.log(Level.INFO, "Rebrand class name : {0}", className);
                logger.log(Level.INFO, "Going to create rebrand class");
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

    /**
     * Shutdown steps run in a fixed order, each in its own try so one failure does not skip the
     * next. The load-balancer shutdown flag is cached first, recent items are pushed to the
     * database, the shutdown time is recorded, browser counting and the ME tracker stop, and the
     * rebrand hook runs last.
     */
    public void stop() {

        logger.log(Level.INFO, "Inside stopService");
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
        handleRebrandShutDown();
    }

    /**
     * Runs only when the country API returns no records. Each two-letter code from
     * Locale.getISOCountries is added through the internal API as the system user, named by its
     * English display name; "DE" becomes "Germany". The first response message that is not SUCCESS
     * throws and stops the loop, with the earlier countries already added.
     */
    private void populateCountries() throws Exception
    {
        logger.log(Level.INFO, "Inside populateCountries");
        {
            JSONArray  result = SDPAPIUtil.getJSONArrayForEntity("country", null, null, true, true);
            if(result.length() == 0)
            {
                String[] locales = Locale.getISOCountries();
                Long systemUserID = ServiceDeskUtil.getInstance().getSystemUser();
                for (String countryCode : locales) 
                {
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
                        // The status check sits in finally. When invokeAPICall itself throws,
                        // apiRequest is null, the check is skipped and the original exception
                        // propagates.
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

    /**
     * When the ADS_ENCRYPT_DECRYPT row is missing, or its SECRET_VALUE is null or blank, the row
     * is created or updated with a fixed literal value and saved. A non-blank value is left
     * untouched.
     */
    private void populateADSSecretKey () throws Exception {
        logger.log(Level.INFO,"Inside populateADSSecretKey");
        {
            DataObject adsSecretKeyDO = DataAccessUtil.getInstance().get("ADSSecretKeys", new Criteria(Column.getColumn("ADSSecretKeys", "SECRET_KEY"), "ADS_ENCRYPT_DECRYPT", QueryConstants.EQUAL));
            String adsSecretKeyValue = null;
            Row adsSecretKeyRow = null;
            if(adsSecretKeyDO.containsTable("ADSSecretKeys")) {
                adsSecretKeyRow = adsSecretKeyDO.getFirstRow("ADSSecretKeys");
                adsSecretKeyValue = adsSecretKeyRow.getString("SECRET_VALUE");
            }
            if(adsSecretKeyValue == null || "".equals(adsSecretKeyValue.trim())){
                logger.log(Level.INFO,"Going to set adsSecretKeyValue");
                if(adsSecretKeyRow == null){
                    adsSecretKeyRow = new Row("ADSSecretKeys");
                    adsSecretKeyRow.set("SECRET_KEY", "ADS_ENCRYPT_DECRYPT");
                }
                adsSecretKeyRow.set("SECRET_VALUE", "ADS_SECRET_VALUE_PLACEHOLDER");
                if(adsSecretKeyDO.containsTable("ADSSecretKeys")) {
                    adsSecretKeyDO.updateRow(adsSecretKeyRow);
                }else{
                    adsSecretKeyDO.addRow(adsSecretKeyRow);
                }
                DataAccessUtil.getInstance().update(adsSecretKeyDO);
            }
        }
    }

    /**
     * When the SCHEDULE_BACKUP_PASSWORD reference is null or blank, the default backup password is
     * stored through BackupScheduleAction. A notification goes to the NOTIFYPASSWORD recipients,
     * or to NOTIFYTO when NOTIFYPASSWORD is null. The system log entry is written only when the
     * notification call reports success.
     */
    private void populateDefaultPasswordForScheduledBackup () throws Exception {
        logger.log(Level.INFO,"Inside populateDefaultPasswordForScheduledBackup");
        {
            String backupPasswordReferenceId =  GlobalConfigUtil.getInstance().getGlobalConfigValue("-","SCHEDULE_BACKUP_PASSWORD");
            if(backupPasswordReferenceId == null || "".equals(backupPasswordReferenceId.trim())){
                logger.log(Level.INFO,"Going to set default password");
                BackupScheduleAction bsa = new BackupScheduleAction();
                String defaultPassword = BackUp.getInstance().getDefaultBackupPassword();
                bsa.addScheduledBackupPassword(defaultPassword);
                StringBuilder passwordUpdateMessage =new StringBuilder("The default backup password has been configured in the application by System.");
                String passwordMailTo = GlobalConfigUtil.getInstance().getGlobalConfigValue("NOTIFYPASSWORD","BACKUPSCHEDULE");
                if(passwordMailTo==null){
                    passwordMailTo  = GlobalConfigUtil.getInstance().getGlobalConfigValue("NOTIFYTO","BACKUPSCHEDULE");
                }
                if(bsa.sendNotificationForBackupPasswordUpdate(false,passwordMailTo,defaultPassword,true)){
                    passwordUpdateMessage.append("\nNotification for password update sent to the configured email addresses.");
                    ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Backup Scheduling", passwordUpdateMessage.toString(), "", 2, 2);
                }
            }
        }
    }

    /**
     * Counterpart of handleRebrandSettings for shutdown: a fresh instance of the configured class
     * receives shutDown.
     */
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

    /**
     * Runs the default database credential check first, which catches its own exceptions. Then
     * comes FIPS validation, whose IllegalStateException leaves create(). The build mismatch check
     * and the security alert contact init run only if FIPS validation passes.
     */
    public void create(DataObject serviceDO) {
        logger.log(Level.INFO, "Inside createService");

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

    /**
     * Defaults to rescheduleMode 2 and a transaction timeout of 0.
     */
    private DataObject scheduleTask(String templateName,String scheduleName,String threadPool) throws ServiceDeskException {

        return scheduleTask(templateName, scheduleName, 2, 0, threadPool);

    }

    /**
     * Existence is keyed on the template name, not the schedule name. When the template already
     * has a task, nothing is scheduled and null is returned. Otherwise a single empty Task_Input
     * row is the task input, a null pool name becomes "default", and the periodic schedule is
     * updated by name before the task is registered. Any failure becomes a ServiceDeskException
     * with error code 18005 that carries the cause.
     */
    private DataObject scheduleTask(String templateName,String scheduleName, int rescheduleMode, int transactionTimeoutInSeconds,String threadPoolName) throws ServiceDeskException{
        DataObject spTaskInput = null;
        try {
            boolean taskExists = checkTaskExists(templateName);
            if(!taskExists) {
                logger.log(Level.INFO, "Going to schedule template : {0} with schedule name : {1}", new Object[]{templateName, scheduleName});
                spTaskInput = ResourcesUtil.getInstance().constructDataObject();
                Row taskInputRow = new Row("Task_Input");
                spTaskInput.addRow(taskInputRow);
                logger.log(Level.FINE, "Task Input added : " + spTaskInput);
                Scheduler scheduler = ResourcesUtil.getInstance().getTaskEngine();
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

    /**
     * Sets the sequence's CURRENTBATCHEND to the largest id already used in the table for one
     * portal. No row, a null maximum or a maximum of 0 leaves the sequence alone. Portal id 1
     * updates SeqGenState by sequence name; other portals update SDSeqGenState filtered by name
     * and HELPDESKID. A highest REQUESTID of 250 in portal 3 writes 250. A null portal id throws
     * at the comparison and is logged.
     */
    private void resetRequestIdCounter(String tableName, String columnName, String seqName, Long portalId) {
        try {
            logger.log(Level.INFO, "Going to reset the PurchaseRequestId counter in SeqGenState table.");
            SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
            Column col = Column.getColumn(tableName, columnName);
            col = col.maximum();
            sq.addSelectColumn(col);
            sq.setCriteria(new Criteria(Column.getColumn(tableName,"HELPDESKID"), portalId, QueryConstants.EQUAL));
            CVTableModel reqModel = AssetSelectQueryUtil.getInstance().getModuleTableModel(sq);
            logger.log(Level.FINE, "Max id in table model : {0}", reqModel);
            Object obj = reqModel.getValueAt(0, 0);
            logger.log(Level.INFO, "Max id in PurchaseRequest : {0}", obj);
            if (obj == null) {
                return;
            }
            Long prId = (Long) obj;
            if (prId == 0) {
                return;
            }

            if(portalId == 1) {
                sq = new SelectQueryImpl(Table.getTable("SeqGenState"));
                Criteria c = new Criteria(Column.getColumn("SeqGenState", "SEQNAME"), seqName, QueryConstants.LIKE);
                sq.setCriteria(c);
                col = Column.getColumn("SeqGenState", "*");
                sq.addSelectColumn(col);
                DataObject dObj = DataAccessUtil.getInstance().get(sq);
                if (dObj.containsTable("SeqGenState")) {
                    Row row = dObj.getRow("SeqGenState");
                    row.set("CURRENTBATCHEND", obj);
                    dObj.updateRow(row);
                    dObj = DataAccessUtil.getInstance().update(dObj);
                }
            }else{
                sq = new SelectQueryImpl(Table.getTable("SDSeqGenState"));
                Criteria c = new Criteria(Column.getColumn("SDSeqGenState", "SEQNAME"), seqName, QueryConstants.LIKE);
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

    /**
     * Wraps the ServiceDeskException from scheduleTask in another one with code 18005, so the
     * caller sees a Contract-specific message.
     */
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

    /**
     * Inner-joins TaskEngine_Task to Task_Input on TASK_ID and filters on TASK_NAME equal to the
     * template name. A task without a Task_Input row therefore counts as absent.
     */
    public boolean checkTaskExists(String templateName) throws Exception{
        boolean exists = false;
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("TaskEngine_Task"));
        sq.addSelectColumn(Column.getColumn("TaskEngine_Task", "*"));
        sq.addSelectColumn(Column.getColumn("Task_Input","*"));
        Criteria c = new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"), templateName, QueryConstants.EQUAL);
        sq.setCriteria(c);
        String[] column1 = {"TASK_ID"};
        String[] column2 = {"TASK_ID"};
        Join j1 = new Join("TaskEngine_Task", "Task_Input", column1, column2, Join.INNER_JOIN);
        sq.addJoin(j1);
        DataObject doObject = DataAccessUtil.getInstance().get(sq);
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
     * Returns the Schedule names matching the LIKE pattern that have a Task_Input row joined
     * through SCHEDULE_ID. start() filters this result in memory for each approval schedule name.
     */
    public DataObject portalApprovalScheduleTaskDO(String scheduleName) throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("Schedule"));
        sq.addSelectColumn(Column.getColumn("Schedule", "SCHEDULE_NAME"));
        Criteria c = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, QueryConstants.LIKE);
        sq.setCriteria(c);
        String[] column1 = {"SCHEDULE_ID"};
        String[] column2 = {"SCHEDULE_ID"};
        Join j1 = new Join("Schedule", "Task_Input", column1, column2, Join.INNER_JOIN);
        sq.addJoin(j1);
        DataObject doObject = DataAccessUtil.getInstance().get(sq);
        return doObject;
    }

    private void scannedXMLDataTask(){
        try {
            // Skipped for MSP/SCP setups unless scanned XML is explicitly enabled
            if (!ServiceDeskUtil.isMSPOrSCP() || FeatureConfigurator.IS_SCANNED_XML_ENABLED) {
                scheduleTask("ScannedXMLDataTemplate", "ScannedXMLDataSchedule", 2, -1, "Asset");
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, "Exception while trying to schedule task Scanned XML Data");
        }
    }

    /**
     * Lets scheduleTask's ServiceDeskException through, and uses a transaction timeout of 36000
     * seconds.
     */
    private void scheduleSCCMCleanUpTask() throws ServiceDeskException {
            scheduleTask("SCCMCleanUpTask","SCCMCleanUpSchedule", 2,36000,"AssetNotification");
    }

    private void scheduleSDModuleCleanUpTask() throws ServiceDeskException {
            scheduleTask("SDModuleCleanUpTask","SDModuleCleanUpSchedule", 2,-1,"CommonActivities");
    }

    private void scheduleSDPJobCleanUpTask() throws ServiceDeskException {
        try {
            scheduleTask("SDPJobCleanUpTask", "SDPJobCleanUpSchedule", 2, -1, "AssetNotification");
        }catch (Exception e){
            e.printStackTrace();
            logger.log(Level.SEVERE, "Exception while trying to schedule SDPJobCleanUptask");
        }
    }

    /**
     * Transaction timeout of 3600 seconds on the Asset pool. Failures are logged and not rethrown.
     */
    private void processRemoteDataTask(){
        try {
            scheduleTask("RemoteDataProcessorTemplate", "RemoteDataProcessorSchedule", 2, 3600, "Asset");
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, "Exception while trying to schedule remote data processor task");
        }
    }


    /**
     * Calls the task engine directly rather than scheduleTask, so no updatePeriodicSchedule runs
     * and rescheduleMode 1 applies. Failures are logged and written to the error log under Users,
     * never rethrown.
     */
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
                scheduler.scheduleTask("CSVUserImportSchedule", "ScheduledCSVUserImportTemplate", spTaskInput, 1, 500, -1, "CommonActivities");
                logger.log(Level.INFO, "----->>>>> Task added : " + spTaskInput);
            }
        }catch (Exception e){
            e.printStackTrace();
            logger.log(Level.SEVERE, "Exception while trying to schedule csv User Import task!!!");
            try {
                ServiceDeskUtil.getInstance().populateErrorLog("Users", e.getMessage(), "");
            }catch (Exception ex){
                logger.log(Level.SEVERE, "Exception while trying to populateErrorLog for schedule csv User Import task failure.");
            }
        }
    }

  /**
   * When the task is absent, the first run is set to now plus 45 minutes, truncated to the whole
   * minute: a start at 10:20:37.5 gives 11:05:00.000. That time is written to the schedule's
   * Periodic START_DATE, and to the Task_Input SCHEDULE_TIME both before and after the task is
   * registered. A missing AssetReplenishmentNotificationSchedule row throws and is logged.
   */
  private void assetReplenishmentSchedule()
  {

      try
      {
        boolean taskExists=checkTaskExists("AssetReplenishmentTemplateTask");
        if(!taskExists){
          GregorianCalendar cal = new GregorianCalendar(Locale.US);
          cal.setTime(new Date(System.currentTimeMillis()));
          cal.add(Calendar.MINUTE, 45);
          cal.set(Calendar.SECOND,00);
          cal.set(Calendar.MILLISECOND,00);

          Long scheduleId=(Long)DataAccessUtil.getInstance().get("Schedule",new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "AssetReplenishmentNotificationSchedule",QueryConstants.EQUAL)).getFirstRow("Schedule").get("SCHEDULE_ID");
          DataObject dObject = DataAccessUtil.getInstance().get("Periodic",new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"),scheduleId,QueryConstants.EQUAL));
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
          // Transaction timeout 5*60*60 = 18000 seconds. The returned DataObject has its
          // SCHEDULE_TIME set again and saved.
          spTaskInput = scheduler.scheduleTask("AssetReplenishmentNotificationSchedule","AssetReplenishmentTemplateTask",spTaskInput,1, 500, 5*60*60, "AssetNotification"); //NO I18N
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

  /**
   * Same steps as the replenishment schedule, but with a 30-minute lead: a start at 09:50:12 gives
   * 10:20:00.000. No transaction timeout is set (-1).
   */
  private void softwareComplianceSchedule()
  {

      try
      {
        boolean taskExists=checkTaskExists("ComplianceCalculationTemplate");
        if(!taskExists){
          GregorianCalendar cal = new GregorianCalendar(Locale.US);
          cal.setTime(new Date(System.currentTimeMillis()));
          cal.add(Calendar.MINUTE, 30);
          cal.set(Calendar.SECOND,00);
          cal.set(Calendar.MILLISECOND,00);

          Long scheduleId=(Long)DataAccessUtil.getInstance().get("Schedule",new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "ComplianceCalculation",QueryConstants.EQUAL)).getFirstRow("Schedule").get("SCHEDULE_ID");
          DataObject dObject = DataAccessUtil.getInstance().get("Periodic",new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"),scheduleId,QueryConstants.EQUAL));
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
   * Skips asset builds and non-MDH setups. For every helpdesk other than the default, each folder
   * conf/<module>/dynamic_config_files/<helpdeskId> is checked, with MSPDesk added to the modules
   * under an SCP license. Missing folders are created with that portal selected. Any failure
   * requests shutdown and throws IllegalStateException, and the caller's helpdesk id is restored
   * in finally.
   */
  private void createESMDynamicConfigMissingFolders() {
      
      Long oldHelpdeskID = MDHThreadLocal.getHelpdesk();
      try{
          if(ServiceDeskUtil.getInstance().isAssetBuild() || !MDHSettings.getInstance().isMDHSetup()) {
              return;
          }
          ArrayList<String> moduleNames =new ArrayList(Arrays.asList("Asset", "CMDB", "Helpdesk", "ServiceDesk_Client"));
          if(ServiceDeskUtil.isSCPLicense()){
              moduleNames.add("MSPDesk");
          }
          String confFilePath = SDDataManager.getInstance().getRootDir()+File.separator+"conf";
          Long helpdeskId = null;
          Map helpdesks = MDHSettings.getInstance().getAllHelpdeskNames();
          Iterator it =  helpdesks.keySet().iterator(); 
          MDHFactory mdhFactoryObj =new MDHFactory();
          // The reload flag is set true at the start of each helpdesk and cleared after its first
          // creation, so only the first missing folder per helpdesk asks for the XMLs to be
          // reloaded. Helpdesk 5 missing Asset and CMDB passes true for Asset and false for CMDB.
          Boolean reloadConfigurationXMLs = Boolean.FALSE;
          while(it.hasNext()){
                helpdeskId = (Long)it.next();
                if(!helpdeskId.equals(MDHSettings.getInstance().getDefaultHelpdeskId())){
                    reloadConfigurationXMLs = Boolean.TRUE;
                    for(String moduleName: moduleNames){
                        if(!new File(confFilePath+File.separator+moduleName+File.separator+"dynamic_config_files"+File.separator+helpdeskId).exists()){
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
          LicenseExpire.getInstance().invokeShutDown();
          throw new IllegalStateException();
      } finally{
          MDHThreadLocal.setHelpdeskId(oldHelpdeskID);
      }
  }

  /**
   * Subscribes to startupNotification; the listener, not this method, sets
   * ServiceDeskUtil.iS_SERVICE_STARTED and schedules the backup. Scheduling is skipped when the
   * task exists, or when the database is postgres and IS_DB_CORRUPTED under BACKUPSCHEDULE parses
   * as true. On postgres the backup period and status are refreshed on every notification.
   * Listener errors are logged inside onMessage.
   */
  private void backupSchedule()
  {
    try
    {
      MessageListener listener = new MessageListener () {
        @Override
        public void onMessage(Object object) {
          logger.log(Level.INFO,"iS_SERVICE_STARTED is calling");
          ServiceDeskUtil.iS_SERVICE_STARTED = true;
          try{
            if(!checkTaskExists("ScheduledBackupTemplate")) {
              if(!("postgres".equalsIgnoreCase(ConnectionUtil.getActiveDBServer()) && Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_DB_CORRUPTED", "BACKUPSCHEDULE")))) {
                DataObject taskDo = ResourcesUtil.getInstance().constructDataObject();
                Row taskInputRow = new Row("Task_Input");
                taskDo.addRow(taskInputRow);
                ServiceDeskUtil.getInstance().updatePeriodicSchedule("BackupSchedule");
                Scheduler scheduler = ResourcesUtil.getInstance().getTaskEngine();
                // rescheduleMode 3 and no transaction timeout, after the BackupSchedule periodic
                // entry has been updated.
                DataObject spTaskInput = scheduler.scheduleTask("BackupSchedule", "ScheduledBackupTemplate", taskDo, 3, 500, -1, "CommonActivities");
                logger.log(Level.INFO, " BackUp Schedule DO : {0} :", spTaskInput);
              }
            }
            if(("postgres".equals(ConnectionUtil.getActiveDBServer()))) {
              ServiceDeskUtil.getInstance().updateBackupPeriodicTime();
              ServiceDeskUtil.getInstance().updateBackupScheduleStatus();
            }
          }
          catch(Exception ex) {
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
   * Uses the default mode and timeout of the three-argument scheduleTask. Failures are logged
   * only.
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
   * Any failure, including the ServiceDeskException that scheduleTask throws, is wrapped again
   * with code 18005 and rethrown.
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

  /**
   * Acts only when the Problem/ProblemMigrationHandlingTask GlobalConfig value is "Pending" and no
   * ProblemMigrationHandlingTask task exists. The start date is the next local midnight: a start
   * at 15:42 gives 00:00:00.000 on the following day. A null PARAMVALUE throws on equals and is
   * logged.
   */
  private void scheduleProblemNotifcationMigrationTask(){
      try {
          boolean taskExists = checkTaskExists("ProblemMigrationHandlingTask");
          SelectQuery gblSq = new SelectQueryImpl(Table.getTable("GlobalConfig"));
          gblSq.addSelectColumn(new Column("GlobalConfig","GLOBALCONFIGID"));
          gblSq.addSelectColumn(new Column("GlobalConfig","PARAMVALUE"));
          Criteria gblCrit = new Criteria(new Column("GlobalConfig","CATEGORY"),"Problem",QueryConstants.EQUAL);
          gblCrit = gblCrit.and(new Criteria(new Column("GlobalConfig","PARAMETER"),"ProblemMigrationHandlingTask",QueryConstants.EQUAL));
          gblSq.setCriteria(gblCrit);
          DataObject gblDo = DataAccessUtil.getInstance().get(gblSq);
          if(gblDo.containsTable("GlobalConfig")) {
              Row gblRow = gblDo.getFirstRow("GlobalConfig");
              String paramValue = gblRow.getString("PARAMVALUE");
              if(paramValue.equals("Pending") && !taskExists) {
                  GregorianCalendar cal = new GregorianCalendar(Locale.US);
                  cal.setTime(new Date(System.currentTimeMillis()));
                  cal.add(Calendar.DATE, 1);
                  cal.set(Calendar.HOUR_OF_DAY,00);
                  cal.set(Calendar.MINUTE,00);
                  cal.set(Calendar.SECOND,00);
                  cal.set(Calendar.MILLISECOND,00);

                  Long scheduleId=(Long)DataAccessUtil.getInstance().get("Schedule",new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "ProblemMigrationHandlingTask",QueryConstants.EQUAL)).getFirstRow("Schedule").get("SCHEDULE_ID");
                  DataObject dObject = DataAccessUtil.getInstance().get("Periodic",new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"),scheduleId,QueryConstants.EQUAL));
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
                  // rescheduleMode 2 and a transaction timeout of 0 on the ServiceDeskCommon pool.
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
   * scheduleTask returns null when the template already exists, so the log line then shows null.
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
   * Calls the task engine directly with a transaction timeout of 900000 seconds, so no
   * updatePeriodicSchedule runs. Any exception is logged and rethrown unchanged.
   */
  private void scheduleAdminAuditDeletionTask() throws Exception{
      String scheduleName = "AdminAuditHistoryDeletionTask";
      String templateName = "AdminAuditHistoryDeletionTemplate";
      DataObject spTaskInput = null;
      try {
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
   * Returns false when the Server_Scan_Status row read first has a non-null value. Returns true
   * when no row exists or that value is null.
   */
  private boolean scanServer() throws Exception{
  
    logger.log(Level.INFO,"checking for Scan Server.");
    Criteria c = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"Server_Scan_Status",QueryConstants.LIKE); //NO I18N  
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
   * Wraps any scheduling failure in a ServiceDeskException with code 18005 and rethrows it.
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
   * Transaction timeout of 1800 seconds. Failures are wrapped and rethrown the same way as in
   * scheduleRecentItems.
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

    
	/**
	 * Direct task engine call with rescheduleMode 2 and no timeout on the ServiceDeskCommon pool,
	 * skipped when the template already has a task.
	 */
	private void processLuceneIndexerTask(){
		try{
			boolean taskExists = checkTaskExists("LuceneIndexerTemplate");
			if(!taskExists){
                logger.log(Level.INFO,"----->>>>> Going to schedule");
                DataObject spTaskInput = ResourcesUtil.getInstance().constructDataObject();
                Row taskInputRow=new Row("Task_Input");
                spTaskInput.addRow(taskInputRow);
                logger.log(Level.INFO, "----->>>>> Task Input added : "+spTaskInput);
                
                Scheduler scheduler = ResourcesUtil.getInstance().getTaskEngine(); 
		        logger.log(Level.INFO, "----->>>>> Going to schedule task : ");
                scheduler.scheduleTask("LuceneIndexerSchedule", "LuceneIndexerTemplate",
                                   spTaskInput,2,500,-1,"ServiceDeskCommon"); 
                logger.log(Level.INFO, "----->>>>> Task added : "+spTaskInput);
			}
		}catch(Exception e){
			e.printStackTrace();
			logger.log(Level.SEVERE, "Exception while trying to schedule lucene indexer.");
		}
	}

	/*
	 * Schedules the FOS SDP HA task if it is not scheduled yet
	 */
	private void processSDPHASchedule(){
		// Direct task engine call with rescheduleMode 2 and no timeout on the ServiceDeskCommon
		// pool. Later in start(), SDPHAUtil adjusts this schedule's time period.
		try{
			boolean taskExists = checkTaskExists("FOSSDPTemplate");
			if(!taskExists){
                logger.log(Level.INFO,"----->>>>> Going to schedule");
                DataObject spTaskInput = ResourcesUtil.getInstance().constructDataObject();
                Row taskInputRow=new Row("Task_Input");
                spTaskInput.addRow(taskInputRow);
                logger.log(Level.INFO, "----->>>>> Task Input added : "+spTaskInput);
                
                Scheduler scheduler = ResourcesUtil.getInstance().getTaskEngine(); 
		        logger.log(Level.INFO, "----->>>>> Going to schedule task : ");
                scheduler.scheduleTask("FOSSDPSchedule", "FOSSDPTemplate",
                                   spTaskInput,2,500,-1,"ServiceDeskCommon"); 
                logger.log(Level.INFO, "----->>>>> Task added : "+spTaskInput);
			}
		}catch(Exception e){
			e.printStackTrace();
			logger.log(Level.SEVERE, "Exception while trying to schedule FOSSDPSchedule.");
		}
	}

    /**
     * Uses the default mode and timeout of the three-argument scheduleTask. Errors are logged and
     * never rethrown.
     */
    private void scheduleQueryMonitoringTask() {
        try {
            scheduleTask("QueryMonitoringTemplate", "QueryMonitoringSchedule", "CommonActivities");
            logger.log(Level.INFO,"Entered QueryMonitoring Schedule");
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, "Exception while scheduling QueryMonitoring task");
            e.printStackTrace();
        }
    }

    private void scheduleRecreateMissingIndex() {
        try {
            scheduleTask("RecreateMissingIndexTemplate", "RecreateMissingIndexSchedule", 2, -1, "CommonActivities");
            logger.log(Level.INFO,"Entered RecreateMissingIndex Schedule");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while scheduling RecreateMissingIndex task");
            e.printStackTrace();
        }
    }

    
    
    /**
     * Deletes bin/trayiconstartup.txt the same way as the end of start(). Errors are logged, not
     * thrown, despite the throws clause.
     */
    public void destroy() throws Exception {
        String isAppServerStartedCheck = SDDataManager.getInstance().getRootDir()+"bin"+File.separator+"trayiconstartup.txt";
        try{
            if(new File(isAppServerStartedCheck).exists()) {
            	if(new File(isAppServerStartedCheck).delete()){
            	logger.log(Level.FINE, "trayiconstartup.txt file deleted");
            	}
            } else {
                logger.log(Level.SEVERE,"trayiconstartup.txt not present.");
            }
        }
        catch(Exception ex){
            logger.log(Level.SEVERE,"Exception while deleting trayiconstartup.txt file");
        }
    	
    }

    
    /**
     * Reads the PAM configuration rows for four login modules and applies at most one change per
     * call. A required ChallengeResponseLoginModule makes RememberMeLoginModule required and
     * deletes the challenge row. A required SDRelationalLoginModule or LDAPLoginModule removes the
     * RememberMeLoginModule row. Either case saves and returns at once, so the module row order
     * decides which case applies when both could.
     */
    private void updateAuthenticationModuleDetails() {
    	try{
    	String pamModuleTable = "AaaPamModule";
    	String pamConfTable = "AaaPamConf";
    	String moduleId = "PAMMODULE_ID";
    	String module = "NAME";
    	String ctrlFlag = "CONTROL_FLAG";
    	String challengeModule = "ChallengeResponseLoginModule";
	    String keepmeSignedinModule = "RememberMeLoginModule";
	    String adModule = "SDRelationalLoginModule";
	    String ldapModule = "LDAPLoginModule";
	    String required = "required";
	    String requisite = "requisite";
	    
		SelectQuery query = new SelectQueryImpl(Table.getTable(pamConfTable));
		query.addSelectColumn(Column.getColumn(pamConfTable, "*"));
		query.addSelectColumn(Column.getColumn(pamModuleTable, moduleId));
		query.addSelectColumn(Column.getColumn(pamModuleTable, module));
			
		query.setCriteria(new Criteria(Column.getColumn(pamModuleTable, module),new String[]{challengeModule,keepmeSignedinModule,adModule,ldapModule},QueryConstants.IN));
			
		Join pamJoin = new Join(pamConfTable, pamModuleTable, new String[]{moduleId}, new String[]{moduleId}, Join.LEFT_JOIN);
		query.addJoin(pamJoin);
		DataObject dObj = DataAccessUtil.getInstance().get(query);
		
		if(dObj.containsTable(pamConfTable)){
			Row rowObj = null;
			Row confRow = null;
			Long pamModuleId = null;
			String moduleName = null;
			String controlFlag = null;
			Iterator it = dObj.getRows(pamModuleTable);
			
			while(it.hasNext()){
				rowObj = (Row)it.next();
				pamModuleId = (Long)rowObj.get(moduleId);
				moduleName = (String)rowObj.get(module);
				// The configuration row is found by PAMMODULE_ID. If it is missing, confRow is
				// null, the get below throws, and the outer catch prints the exception.
				confRow = dObj.getRow(pamConfTable , new Criteria(Column.getColumn(pamConfTable, moduleId),pamModuleId,QueryConstants.EQUAL));
				controlFlag = (String)confRow.get(ctrlFlag);
				if(challengeModule.equals(moduleName) && required.equals(controlFlag)) {
					Row keepMeSignedInModuleRow = dObj.getRow(pamConfTable , new Criteria(Column.getColumn(pamModuleTable, module),keepmeSignedinModule,QueryConstants.EQUAL));
					if(keepMeSignedInModuleRow != null) {
					keepMeSignedInModuleRow.set(ctrlFlag, required);
					dObj.updateRow(keepMeSignedInModuleRow);
					dObj.deleteRow(confRow);
					DataAccessUtil.getInstance().update(dObj);
					return;
					}
				} else if((adModule.equals(moduleName) || ldapModule.equals(moduleName)) && required.equals(controlFlag)) {
					Row keepMeSignedInModuleRow = dObj.getRow(pamConfTable , new Criteria(Column.getColumn(pamModuleTable, module),keepmeSignedinModule,QueryConstants.EQUAL));
					if(keepMeSignedInModuleRow != null) {
					dObj.deleteRow(keepMeSignedInModuleRow);
					DataAccessUtil.getInstance().update(dObj);
					return;
					}
				}
			}	
		}
    	}
		catch(Exception e)	{
			e.printStackTrace();
		}
    }

    
    /**
     * Unless isMigrateStateHistoryData is "true", a one-time calendar schedule for
     * MigrateStateHistoryTemplate is added for today at the current hour plus ten minutes.
     * Calendar.MONTH is zero-based, so January is passed as 0.
     */
    private void migrateStateHistorySchedule() {
        try {
            Boolean isAssetCleanupDone = Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("isMigrateStateHistoryData", "ASSET", "false"));
            if (!isAssetCleanupDone) {
                Calendar cal = Calendar.getInstance();
                Integer hour = new Integer(cal.get(Calendar.HOUR_OF_DAY));
                // The minute is not wrapped into the next hour here: at 14:55 the values passed to
                // getConvertedTime are hour 14 and minute 65.
                Integer minute = new Integer(cal.get(Calendar.MINUTE) + 10);
                Properties prop = new Properties();
                prop.put("workflowName", "MigrateStateHistoryTemplate");
                prop.put("scheduleType", "Once");
                prop.put("scheduleName", "migrateStateHistorySchedule");
                prop.put("timeOfDay", CalendarScheduler.getConvertedTime(hour, minute));
                prop.put("dateOfMonth",""+cal.get(Calendar.DAY_OF_MONTH));
                prop.put("monthOfYear",""+ cal.get(Calendar.MONTH));
                prop.put("yearOfDecade",""+ cal.get(Calendar.YEAR));
                CalendarScheduler scheduler = new CalendarScheduler();
                scheduler.addSchedule(prop);
                logger.log(Level.INFO, "migrateStateHistorySchedule created.");
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Error occured while creating schedule: migrateStateHistorySchedule.", e);
        }
    }

    
    private void userMergeSchedule(){
    	try{
    		UserMergeUtil.getInstance().enableUserMergeSchedule();
    	}catch(Exception e){
    		logger.log(Level.SEVERE, "Exception while trying to add schedule task for User Merge : {0}", e.getMessage());
		    e.printStackTrace();
    	}
    }

    /**
     * Runs only when PerformanceMonitoringTemplate has no task. The existing
     * PerformanceMonitoringSchedule Periodic row is set to repeat every 2 minutes, starting now,
     * formatted as yyyy-MM-dd HH:mm:ss in the JVM default zone. Then the task is registered.
     * Without a Periodic row the update throws, and the exception reaches start()'s catch.
     */
    private void startPerformanceMonitoringTask() throws Exception {
        boolean taskExists = checkTaskExists("PerformanceMonitoringTemplate");
        if (!taskExists) {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("Schedule"));
            sq.addSelectColumn(Column.getColumn("Schedule", "SCHEDULE_ID"));
            sq.addSelectColumn(Column.getColumn("Schedule", "SCHEDULE_NAME"));
            sq.addSelectColumn(Column.getColumn("Periodic", "SCHEDULE_ID"));
            sq.addSelectColumn(Column.getColumn("Periodic", "START_DATE"));
            sq.addSelectColumn(Column.getColumn("Periodic", "TIME_PERIOD"));
            sq.addSelectColumn(Column.getColumn("Periodic", "UNIT_OF_TIME"));
            sq.addJoin(new Join("Schedule","Periodic",new String[]{"SCHEDULE_ID"},new String[]{"SCHEDULE_ID"},Join.INNER_JOIN));
            sq.setCriteria(new Criteria(Column.getColumn("Schedule","SCHEDULE_NAME"),"PerformanceMonitoringSchedule",QueryConstants.EQUAL));
            DataObject dObj = DataAccessUtil.getInstance().get(sq);
            Row periodicRow = dObj.getFirstRow("Periodic");
            periodicRow.set("TIME_PERIOD",2);
            periodicRow.set("UNIT_OF_TIME","Minutes");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String startDateStr = sdf.format(new Date(System.currentTimeMillis()));
            periodicRow.set("START_DATE",startDateStr);
            dObj.updateRow(periodicRow);
            logger.log(Level.INFO, "Going to update time period : {0} ",periodicRow);
            ResourcesUtil.getInstance().update(dObj);

            logger.log(Level.INFO, "Going to add new schedule.");
            DataObject spTaskInput = ResourcesUtil.getInstance().constructDataObject();
            Row taskInputRow=new Row("Task_Input");
            spTaskInput.addRow(taskInputRow);
            logger.log(Level.INFO, "Task Input added : {0} ",spTaskInput);
            ResourcesUtil.getInstance().getTaskEngine().scheduleTask("PerformanceMonitoringSchedule", "PerformanceMonitoringTemplate", spTaskInput,2,500,-1,"CommonActivities");
            logger.log(Level.INFO, "Task added : {0}",spTaskInput);
        }
    }

    
    /**
     * Starts a CheckDBConnection thread only when the value is exactly "true". Null or any other
     * value just logs that the check is disabled.
     */
    private void startDBConnectionCheckIfEnabled() throws Exception
    {
    	String paramValue = "false";
    	paramValue = StabilityGlobalConfigUtil.getInstance().getStabilityConfigValue("ISENABLED", "DBConnectionCheck");
    	if( "true".equals(paramValue) )
    	{
	    	CheckDBConnection cdc = new CheckDBConnection();
	        Thread t1 = new Thread(cdc);
	        t1.start();
	        logger.log(Level.SEVERE, "DBConnectioncheck Started");
	    }
    	else
    	{
    		logger.log(Level.INFO, "CheckDBConnection Disabled");    		
    	}		
    }

    
    /**
     * Validates the UpdateDBStatistics schedule string before handing it to PerformanceUtil. The
     * accepted forms are Daily:<minutes> and Weekly:<minutes>:<day>, with minutes from 0 to 1439
     * (below 24*60), day from 1 to 7, and the frequency name in any case. "Daily:120" gives time
     * 120 and day -1; "Weekly:90:3" gives time 90 and day 3. "Weekly:90" is rejected with a
     * RuntimeException quoting the string.
     */
    private void initializeUpdateDBStatisticsSchedule() throws Exception {
    	
    	boolean isEntryValid = false;
    	long time = -1;
    	int dayOfTheWeek = -1;
    	String frequency = "-1";
    	
    	String scheduleString = StabilityGlobalConfigUtil.getInstance().getStabilityConfigValue("Schedule", "UpdateDBStatistics");
    	String[] scheduleArray = scheduleString.split(":");
    	
    	int length = scheduleArray.length;
    	
    	if ((length >= 1) && (length <= 3) && (scheduleArray[0].equalsIgnoreCase("Daily") || scheduleArray[0].equalsIgnoreCase("Weekly"))) {
    	
    		frequency = scheduleArray[0];
    		// A single-field string such as "Daily" passes the length test but fails here with
    		// ArrayIndexOutOfBoundsException. A non-numeric time fails with NumberFormatException.
    		time = Long.parseLong(scheduleArray[1]);
    		
    		if ((time >= 0) && (time < 24*60)) {
    		
    			if ((frequency.equalsIgnoreCase("Weekly")) && (length == 3)) {
    			
    				dayOfTheWeek  = Integer.parseInt(scheduleArray[2]);
    				
    				if ((dayOfTheWeek >= 1) && (dayOfTheWeek <= 7)) {
    				
    					isEntryValid = true;
    				}
    			}
    			else if((frequency.equalsIgnoreCase("Daily")) && (length==2)) {
    		
    				isEntryValid = true;
    			}
    		}
    	}    	

		if(!isEntryValid) {
		
			throw new RuntimeException("Entry in stabilityglobalconfig for updatedbstatisticsschedule is invalid : "+scheduleString);
		}
		PerformanceUtil.scheduleUpdateDBStatisticsTask(frequency, time, dayOfTheWeek);
    }

    /**
     * Creates an empty conf/allowed_origins.txt when none exists; an existing file is left as it
     * is.
     */
    private void createAllowedOriginsTxtFile(){
        try{
            File file =
        new File(SDDataManager.getInstance().getRootDir() + File.separator + "conf" + File.separator + "allowed_origins.txt");

        if (!file.exists()) {
            file.createNewFile();
        }
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Applies only to a bundled database whose DBName is postgres. The username and password from
     * the DB params file are compared with built-in default pairs, the second pair counting only
     * under an SCP license. A match prints guidance, requests shutdown and throws
     * IllegalStateException, which this method's own catch prints.
     */
    private void checkPostgresDBUserDefaultPassword() {
    	try{
    		String databaseName = PersistenceInitializer.getConfigurationValue("DBName");
	    	
	        if("postgres".equals(databaseName)){
		        DBAdapter dbAdapter = RelationalAPI.getInstance().getDBAdapter();
	    		if(dbAdapter.isBundledDB()){
			        Properties dbProps=PersistenceInitializer.getDBProps(PersistenceInitializer.getDBParamsFilePath());
			        String username = dbProps.getProperty("username");
					String password = dbProps.getProperty("password");
					if(("sdpadmin".equals(username) && "sdp@123".equals(password)) || (ServiceDeskUtil.isSCPLicense() && "scpadmin".equals(username) && "scp@123".equals(password))){ //default password has to be changed.
						String message = "The bundled postgres database has default password for '" + username + "' user, so going to stop the build. Please reset it to continue using the application";
						logger.log(Level.SEVERE,message);
						ConsoleOut.println("Change the default PGSQL password for "+username+" and restart the application. Learn how: https://docs.example/change-postgres-user-password");
						LicenseExpire.getInstance().invokeShutDown();
						throw new IllegalStateException(message);
					}
	    		}
	        }
    	}
    	catch(Exception e){
    		e.printStackTrace();
    	}
    }

    
    
/**
 * A FIPS validation failure is logged and printed, shutdown is requested, and an
 * IllegalStateException is thrown out to create().
 */
private void checkFIPSModeconsistency() {
    	
    	try {
			FIPSUtil.getInstance().validateFIPSMode();
		} catch (Exception e) {
			String message = "FIPS Validation Error : ";
			logger.log(Level.SEVERE, message, e);
			com.adventnet.tools.prevalent.ConsoleOut.println(message);
			LicenseExpire.getInstance().invokeShutDown();
			throw new IllegalStateException(message);
		}
    	
    }

	@Override
	public void startService() throws Exception {
		logger.log(Level.INFO, "Start service invoked");
		Row row = new Row("ApplicationStatus");
		row.set("STARTUPTIME", System.currentTimeMillis());
		DataObject dobj = ResourcesUtil.getInstance().constructDataObject();
		dobj.addRow(row);
		dobj = ResourcesUtil.getInstance().add(dobj);
		if(AELoadbalancerUtil.getInstance().isEnabled()){
			long serverID = AELoadbalancerUtil.getInstance().getCurrentServerID();
			Row AppServerRow = new Row ("AppServerApplicationStatus");
			AppServerRow.set("APPSERVER_ID", serverID);
			AppServerRow.set("APPLICATIONSTATUS_ID",dobj.getRow("ApplicationStatus").getLong("UID"));
			DataObject dobject = ResourcesUtil.getInstance().constructDataObject();
			dobject.addRow(AppServerRow);
			ResourcesUtil.getInstance().add(dobject);
			}   
	}

	
	/**
	 * Selects ApplicationStatus rows, limited under load balancing to UIDs linked to this server.
	 * The query is sorted on UID with the ascending flag false and restricted by Range(0, 1), so
	 * it reads the newest start-up row. SHUTDOWNTIME is written only when empty, so a second stop
	 * keeps the first value.
	 */
	private void setServerShutdown() throws Exception{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("ApplicationStatus"));
		/*Update the Server Shut-down in application status table in Failover Environment*/
		if(AELoadbalancerUtil.getInstance().isEnabled()) {
		SelectQuery sqlQuery = new SelectQueryImpl(Table.getTable("AppServerApplicationStatus"));
		sqlQuery.addSelectColumn(Column.getColumn("AppServerApplicationStatus", "APPLICATIONSTATUS_ID"));
		Criteria criteria = new Criteria(Column.getColumn("AppServerApplicationStatus", "APPSERVER_ID"),AELoadbalancerUtil.getInstance().getCurrentServerID(),QueryConstants.EQUAL);
		sqlQuery.setCriteria(criteria);
		Column dc = new DerivedColumn("AppServerApplicationStatus",sqlQuery);            
		Criteria cri=new Criteria(Column.getColumn("ApplicationStatus","UID"),dc,QueryConstants.IN);
		sq.setCriteria(cri);
		}
		sq.addSelectColumn(Column.getColumn("ApplicationStatus", "*"));
    	SortColumn sc = new SortColumn(Column.getColumn("ApplicationStatus", "UID"), false);
		sq.addSortColumn(sc);
		Range range = new Range(0, 1);
		sq.setRange(range);
		DataObject dobj = ResourcesUtil.getInstance().get(sq);
		if(!dobj.isEmpty()){
		Row row = dobj.getRow("ApplicationStatus");
		if (row.get("SHUTDOWNTIME") == null) {
			row.set("SHUTDOWNTIME", System.currentTimeMillis());
			dobj.updateRow(row);
			ResourcesUtil.getInstance().update(dobj);
		}
		}else{
			logger.log(Level.INFO, "No data is available for Server start up and hence shut down entry is not added");
		}
	}

	/**
	 * Schedules the audit history migration once, ten minutes ahead. It triggers on "Created" in
	 * exact case, or on "Initiated", "Restart" or "CMDB History Movement" in any case. The task
	 * runs without a transaction on the AssetNotification pool.
	 */
	private void migrateAuditHistoryTaskTemplate() {
		try {
			String auditHistoryMigrationStatus = GlobalConfigUtil.getInstance().getGlobalConfigValue("AuditHistoryMigrationTaskStatus", "asset");
			if( ("Created".equals(auditHistoryMigrationStatus)) || ("Initiated".equalsIgnoreCase(auditHistoryMigrationStatus)) || "Restart".equalsIgnoreCase(auditHistoryMigrationStatus) || "CMDB History Movement".equalsIgnoreCase(auditHistoryMigrationStatus)){
				Calendar cal = Calendar.getInstance();
				Integer hour = new Integer(cal.get(Calendar.HOUR_OF_DAY));
				Integer minute = new Integer(cal.get(Calendar.MINUTE)+10);
				Properties prop = new Properties();
				prop.put("workflowName", "MigrateAuditHistoryTaskTemplate");
				prop.put("scheduleType", "Once");
				prop.put("scheduleName", "migrateAuditHistorySchedule");
				prop.put("timeOfDay",CalendarScheduler.getConvertedTime(hour, minute));
				prop.put("dateOfMonth",""+ cal.get(Calendar.DATE));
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

	/**
	 * Same one-time schedule pattern, triggered by "Created" in exact case or "Initiated" in any
	 * case.
	 */
	private void assetCMMigrationTemplate() {
		try {
			String assetCMMigrationStatus = GlobalConfigUtil.getInstance().getGlobalConfigValue("AssetCMMigrationStatus", "asset");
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

	/**
	 * Same one-time schedule pattern, but both "Created" and "Initiated" must match in exact case.
	 */
	private void departmentCMMigrationTemplate() {
		try {
			String departmentCMMigrationStatus = GlobalConfigUtil.getInstance().getGlobalConfigValue("DepartmentCMMigrationStatus", "asset");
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

	/**
	 * With no stored status, a ten-row query on AuditHistory is built and the status is stored as
	 * "Created", or as "Not Required" if building that query throws. "Created" or "Initiated" then
	 * adds the one-time schedule ten minutes ahead.
	 */
	private void supportGroupCMMigrationTemplate() {
		try {
			String supportGroupCMMigrationStatus = GlobalConfigUtil.getInstance().getGlobalConfigValue("SupportGroupCMMigrationStatus", "Asset");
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
	 * For every helpdesk, finds technicians whose role count is no greater than the count of their
	 * roles drawn from a fixed list of role names, that is, technicians holding only roles from
	 * that list. For those with a login name, asset builds and MDH setups run the change_as_user
	 * convenience operation; other setups clear login_name through the update API. Both run as the
	 * system user. Any exception ends the whole migration and is logged.
	 */
	private void migrateTechWithoutRoles(){

		Long currentHelpDeskId = MDHThreadLocal.getHelpdesk();
		try{
			Map helpdeskIDs = MDHSettings.getInstance().getHelpdeskDetails();
			for(Object helpdeskid : helpdeskIDs.keySet()){
				MDHThreadLocal.setHelpdeskId((Long) helpdeskid);
				
				SelectQuery sql1 = new SelectQueryImpl(Table.getTable("PortalTechnicians"));
				sql1.addSelectColumn(Column.getColumn("PortalTechnicians", "USERID"));
				sql1.addJoin(new Join("PortalTechnicians","AaaLogin",new String[]{"USERID"},new String[]{"USER_ID"},Join.INNER_JOIN));
				sql1.addJoin(new Join("AaaLogin","AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"},"AaaLogin","AaaAccount1",Join.LEFT_JOIN));
				sql1.addJoin(new Join("AaaAccount","SDAuthorizedRole", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"},"AaaAccount1","SDAuthorizedRole",Join.LEFT_JOIN));
				sql1.addJoin(new Join("SDAuthorizedRole","AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"},Join.LEFT_JOIN));

				SelectQuery subQuery = new SelectQueryImpl(Table.getTable("AaaAccount", "AaaAccount2"));
				subQuery.addJoin(new Join("AaaAccount","SDAuthorizedRole", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"},"AaaAccount2","SDAuthorizedRole",Join.LEFT_JOIN));
				subQuery.addJoin(new Join("SDAuthorizedRole","AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"},Join.LEFT_JOIN));
				subQuery.addSelectColumn(Column.getColumn("AaaRole", "NAME").count());

				Criteria crit = new Criteria(Column.getColumn("AaaRole","NAME"), new String[]{"AERemoteControl","SDReport","ZiaVerifier","ViewRequestsNotInAnySite","Resources not in any site","ViewRequester"}, QueryConstants.IN);
				crit = SDPAPIUtil.mergeCriteria(crit, new Criteria(Column.getColumn("AaaAccount1", "ACCOUNT_ID"), Column.getColumn("AaaAccount2", "ACCOUNT_ID"), QueryConstants.EQUAL));
				subQuery.setCriteria(crit);
				GroupByClause subGrpCls = new GroupByClause(new ArrayList(Arrays.asList(Column.getColumn("AaaAccount2", "ACCOUNT_ID"))));
				subQuery.setGroupByClause(subGrpCls);

				Column cricolumn = new Column("AaaRole","NAME").count();

				// The grouping criteria compares this technician's role count with the derived
				// subquery, which counts the same account's roles from the list by matching the
				// AaaAccount1 and AaaAccount2 aliases.
				GroupByClause grpCls = new GroupByClause(new ArrayList(Arrays.asList(Column.getColumn("PortalTechnicians", "USERID"), Column.getColumn("AaaAccount1", "ACCOUNT_ID"))), new Criteria(cricolumn,new DerivedColumn("ACCOUNT_ID",subQuery),QueryConstants.LESS_EQUAL));

				sql1.setGroupByClause(grpCls);

				DataObject techDO = DataAccessUtil.getInstance().get(sql1);

				Iterator iterator1 = techDO.getRows("PortalTechnicians");
				while (iterator1.hasNext()){
					Row row = (Row) iterator1.next();
					Long techID = row.getLong("USERID");
					APIRequest apiReq = null;
					if(ServiceDeskUtil.getInstance().getLoginNameFor(techID) != null){
						HashMap<String,Boolean> transientObj = new HashMap<String,Boolean>();
						transientObj.put("migrate_techWithoutRole", Boolean.TRUE);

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

	
	
	/**
	 * Runs only when the post-migration is configured and not yet marked completed. The status
	 * becomes "Not started", and the task class registered for CMDBPostMigrationSchedule is run
	 * asynchronously on the CommonActivities pool.
	 */
	private void scheduleCMDBPostMigrationOperation() {
		Long oldHelpDeskId = MDHThreadLocal.getHelpdesk(); //Storing the current helpdesk ID in a variable to revert to it later
		MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());//Changing to default helpdesk ID to perform migration related ops
			try {
				Boolean isScheduleCompleted = Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("CMDB_POST_MIGRATION_SCHEDULE_COMPLETED", "CMDB", "false"));
				Boolean isCMDBPostMigrationConfigured = Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("CMDB_POST_MIGRATION_CONFIGURED", "CMDB", "false"));
				if((!isScheduleCompleted) && (isCMDBPostMigrationConfigured)){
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
	 * Same pattern as the replenishment schedule. When CMDBV1APIUsage has no task, the first run
	 * is now plus 45 minutes truncated to the minute, written to Periodic START_DATE and
	 * Task_Input SCHEDULE_TIME. The task is registered with rescheduleMode 1 and an 18000-second
	 * timeout, and the time is written again on the returned task input.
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

				Long scheduleId=(Long) DataAccessUtil.getInstance().get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "CMDBV1APIUsageSchedule", QueryConstants.EQUAL)).getFirstRow("Schedule").get("SCHEDULE_ID");//No i18n
				DataObject dObject = DataAccessUtil.getInstance().get("Periodic", new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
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

	/**
	 * Failures are logged and copied to the error log under Helpdesk, never rethrown.
	 */
	private void scheduleErrorLogCleanup() {
		try{
			logger.log(Level.INFO,"Setting Errorlog Cleanup schedule");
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
	 * Adds one EncryptionCryptTags row in the ApplicationEncryption category, holding the value
	 * returned by PersistenceUtil.generateRandomValue(20). start() calls this only on a cold start
	 * and logs any exception it throws.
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
