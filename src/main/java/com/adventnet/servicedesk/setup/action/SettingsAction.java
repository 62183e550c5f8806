/*
 * Handles the admin settings request. execute reads the mode parameter and either saves the posted
 * SettingsForm values into GlobalConfig, approval config, role and portal tables, or loads the
 * stored values back into the form and request attributes for the page. Both save branches take a
 * snapshot of the GlobalConfig cache first, append a readable line per setting to one
 * StringBuffer, and after all writes compare the cache again to write admin audit entries. Most
 * private setters query GlobalConfig by CATEGORY and PARAMETER, add a row when none matches and
 * update it otherwise. Most settings sit in their own try block, so one failure adds a failure
 * message while the settings after it still save.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.form.SettingsForm;
import com.adventnet.servicedesk.setup.util.CalendarScheduler;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.util.TimeZoneUtil;
import com.adventnet.servicedesk.utils.AEApprovalReminderUtil;
import com.adventnet.servicedesk.utils.CurrencyUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.StabilityGlobalConfigUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.servicedesk.approval.util.ApprovalConfigUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.FeatureConfigurator;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import com.calvodex.mdh.MDHUsers;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import com.adventnet.servicedesk.action.LanguageAction;
import com.calvodex.servicedesk.authentication.saml.util.SDPSamlUtil;
import com.calvodex.servicedesk.loadbalancer.AELoadbalancerUtil;
import com.calvodex.servicedesk.utils.AuthenticationUtil;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;

// Reads and saves the application, self-service and approval settings for the requested mode.
public class SettingsAction {
    /**
     * Shared class logger. FINE messages trace form values, while INFO and SEVERE record each
     * setting's save and any failure.
     */
    private static Logger logger = Logger.getLogger(SettingsAction.class.getName());
    private static final int BUF_LEN = 1024;
    /**
     * Account admin profile id that getAccountLockedDO filters on to read the bad-login limit and
     * the lock interval of one profile.
     */
    private static final Long PROFILE_ID = new Long(2L);
    /**
     * Sentinel stored in ALLOWED_BADLOGIN: when the stored limit equals -1, the view branch
     * reports account locking as disabled on the form.
     */
    private static final Integer DISABLE_ACCOUNTLOCKED = -1;

    /**
     * Entry point for the settings page. 'updateESM' without headSubmit saves organization-level
     * settings and needs an organization admin. 'update' with a non-null save property saves the
     * full portal settings. 'view' and 'viewESM' load stored values into the form. Any other mode,
     * or updateESM with headSubmit set, only sets the common attributes. Returns the forward named
     * by returnPage: showSettingsPage, or applicationSettingsPage after updateESM or for viewESM.
     * Returns null after a redirect when the caller is not an organization admin.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Snapshot of the GlobalConfig cache taken before any write. Both save branches diff it
        // against the cache read after their writes, so it must be read here, before any branch
        // runs.
        DataObject oldDo = ServiceDeskUtil.getInstance().getGlobalConfigCache();
        DataObject oldAiDo = null;
        // Asset builds skip the prediction snapshot and leave oldAiDo null. The update branch
        // diffs prediction data only under the same condition, so the null is never compared.
        if (!ServiceDeskUtil.getInstance().isAssetBuild()) {
            // Selects the approval prediction row joined to its module mapping rows. The same
            // query is rebuilt after saving, so the mapping's ENABLED value can be compared before
            // and after the email-reply option changes.
            SelectQuery predictionQuery = new SelectQueryImpl(Table.getTable("ZIA_PREDICTIONS"));
            predictionQuery.addSelectColumn(Column.getColumn("ZIA_PREDICTIONS", "ID"));
            predictionQuery.addSelectColumn(Column.getColumn("Zia_Module_Prediction_Mapping", "ID"));
            Join predictionJoin = new Join("ZIA_PREDICTIONS", "Zia_Module_Prediction_Mapping", new String[]{"ID"}, new String[]{"PREDICTIONID"}, Join.INNER_JOIN);
            predictionQuery.addJoin(predictionJoin);
            predictionQuery.setCriteria(new Criteria(Column.getColumn("ZIA_PREDICTIONS", "INTERNALNAME"), "approvalprediction", QueryConstants.EQUAL));
            // Held until the end of the update branch, where it is diffed against a fresh read of
            // the same query.
            oldAiDo = ResourcesUtil.getInstance().get(predictionQuery);
        }
        // Maps audit field names to [category, parameter] pairs of GlobalConfig.
        // getJsonForGlobalConfig turns this into the mapping that picks which cache entries the
        // organization-level audit diff compares. For example, alias_url is diffed from the
        // SDDnsName/WEB_URL row that setDnsName writes.
        JSONObject esmGcFields = new JSONObject();
        esmGcFields.put("alias_url", Arrays.asList("SDDnsName", "WEB_URL"));
        esmGcFields.put("system_language", Arrays.asList("System", "LANGUAGE"));
        esmGcFields.put("dynamic_user_addition", Arrays.asList("Requester_Import", "Dynamic_User_Addition"));
        esmGcFields.put("dynamic_user_login", Arrays.asList("Requester_Import", "Dynamic_User_Login"));
        esmGcFields.put("enable_local_authentication", Arrays.asList("User_Login", "Enable_LocalAuthentication_Login"));
        esmGcFields.put("accept_email_from_new_user", Arrays.asList("EmailParsing", "Accept_Email_From_New_User"));
        esmGcFields.put("delete_admin_history", Arrays.asList("ADMIN_HISTORY", "HISTORY_LIMIT"));
        esmGcFields.put("hide_chatgpt_integrations", Arrays.asList("Integrations", "Hide_ChatGPT_Integrations"));
        logger.log(Level.FINE, " Inside SettingsAction .......... ");
        // Set on every path before the mode is read, so the page header and the currency picker
        // render even when no branch runs or a branch fails.
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
        request.setAttribute("currencyItr", new CurrencyUtil().getAllCurrencyItr());
        // The cast through Object lets the framework form be used as SettingsForm. A form of any
        // other type throws ClassCastException here, before any attribute below is set.
        SettingsForm settings = (SettingsForm) (Object) form;
        // mode selects the branch below. A missing parameter matches none of them, so only the
        // common attributes and returnPage showSettingsPage apply.
        String mode = request.getParameter("mode");
        String save = settings.getSave();
        String headSubmit = settings.getHeadSubmit();
        // Default forward. Only the updateESM branch and the viewESM check at the end switch it to
        // applicationSettingsPage.
        String returnPage = "showSettingsPage";
        // Read straight from the request, not from the form. Any non-null value, even an empty
        // string, triggers the reset below.
        String disableFA = request.getParameter("disableFA");
        // Publishes the configured languages under languageArrayList for the language dropdown on
        // every mode.
        ServiceDeskUtil.getAsArrayList(ResourcesUtil.getInstance().setLanguages(request), request, "languageArrayList");
        // Forces the FREEANSWERS_LINK entry to false before the mode branches run. An update
        // request in the same call then writes the posted showFreeAnswers value over it, when that
        // value is not null.
        if (disableFA != null) {
            try {
                setShowFreeAnswers("false");
            } catch (Exception e) {
                e.printStackTrace();
                logger.log(Level.INFO, "Exception while saving the settings ", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
            }
        }
        // Organization-level save. When headSubmit is set this branch is skipped, and because
        // 'updateESM' matches no other branch, nothing is saved for that request.
        if ("updateESM".equals(mode) && headSubmit == null) {
            // A caller who is not an organization admin is redirected to the authorization error
            // page. null is returned, so no setting is written and no forward is looked up.
            if (!MDHSettings.getInstance().isOrganizationAdmin()) {
                response.sendRedirect("/jsp/AuthError.jsp");
                return null;
            }
            settings.setSave(null);
            // Collects one readable line per saved setting. The whole text goes to the system log
            // under Self-Service Portal once every setting in the branch has been tried.
            StringBuffer selfservBuf = new StringBuffer();
            // Most of these helpers catch their own exceptions and add a failure message, so a
            // failure in one does not stop the next. handleUserAddInPortal runs its first delete
            // and role lookups outside its try block, so an error there leaves execute.
            setDnsName(settings, selfservBuf, request);
            setDefaultSystemLanguage(settings, selfservBuf, request);
            updateDynamicUserAddition(settings, selfservBuf, request);
            setAddLogin(settings, selfservBuf, request);
            setLocalAuth(settings, selfservBuf, request);
            setOverrideUserBasedOnEmailId(settings, selfservBuf, request);
            // Maps the posted requester-detail choice to the stored RequesterDetail value and
            // echoes it to the request as reqDetails.
            updateRequesterAllowed(settings, selfservBuf, request);
            // Replaces the portal list that lets technicians create users. Every existing
            // allowed-role row is removed first, so the posted list fully replaces the old one.
            handleUserAddInPortal(settings, selfservBuf, request);
            try {
                // The log line is appended before the write, so it appears even when
                // setProcessEmailFromNewUser throws.
                String processEmailFromNewUser = settings.getProcessEmailFromNewUser();
                selfservBuf.append("\nProcess Email From New User option is : ").append(processEmailFromNewUser).append("\n");
                setProcessEmailFromNewUser(processEmailFromNewUser);
            } catch (Exception e) {
                e.printStackTrace();
                logger.log(Level.SEVERE, "Exception while saving the process email from new user option ", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
            }
            // Catches its own errors. The log line is appended before the update runs, so it is
            // recorded even on failure.
            setHideGPTIntegrations(settings.isHideGPTConfigurations(), request, selfservBuf);
            try {
                // Writes the form's notification-preference value back to config. That method
                // swallows its own exceptions, so this catch rarely fires.
                fetchAndSetNotificationPreferencesModification(settings);
            } catch (Exception e) {
                e.printStackTrace();
                logger.log(Level.SEVERE, "Exception while saving the notification preferences ", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
            }
            // Trash and operational-hours limits exist only outside asset builds. A null form
            // value falls back to 1 for the trash limit and 2 for the version limit. A non-numeric
            // value throws NumberFormatException, which is caught, and that limit is left
            // unchanged.
            if (!ServiceDeskUtil.getInstance().isAssetBuild()) {
                try {
                    String tLimit = settings.getTrashTimeLimit();
                    // Example: a posted "7" stores 7. A missing field stores 1. "abc" throws
                    // before setTrashedRequestTimeLimit is called.
                    int trashedRequestTimeLimit = tLimit != null ? Integer.parseInt(tLimit) : 1;
                    setTrashedRequestTimeLimit(trashedRequestTimeLimit);
                    selfservBuf.append("\n Trashed Request Time Limit changed to :\"" + trashedRequestTimeLimit + "\"");
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception while saving the settings of trashed request time limit ", e);
                    ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
                }
                try {
                    String ohVersionDeleteLimit = settings.getOhVersionDeleteLimit();
                    // Same parse rule as the trash limit, with a fallback of 2 when the field is
                    // not posted.
                    int ohVersionDelLimitInt = ohVersionDeleteLimit != null ? Integer.parseInt(ohVersionDeleteLimit) : 2;
                    setOHVersionDeletionLimit(ohVersionDelLimitInt);
                    selfservBuf.append("\n OH version deletion limit changed to :\"" + ohVersionDelLimitInt + "\"");
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception while saving the settings of oh version deletion limit ", e);
                    ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
                }
            }
            try {
                // History limit falls back to 3 when not posted. Only 3 through 6 are stored, so
                // "7" or "2" is skipped without any failure message.
                String historyLimitString = settings.getHistoryRecordsLimit();
                int historyLimit = historyLimitString != null ? Integer.parseInt(historyLimitString) : 3;
                if (historyLimit >= 3 && historyLimit <= 6) {
                    GlobalConfigUtil.getInstance().updateGlobalConfigValue("HISTORY_LIMIT", "ADMIN_HISTORY", String.valueOf(historyLimit));
                    selfservBuf.append("\n Admin Audit history Limit changed to :\"" + historyLimit + "\"");
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while saving the settings of admin audit history ", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
            }
            // Writes only the logo flags that were posted; a null flag leaves its stored value
            // alone.
            saveLogoSettings(settings, selfservBuf, request);
            logger.log(Level.INFO, "default time zone value - > {0}", settings.getAppTimeZone());
            // The time zone, date format and time format helpers compare the form value with the
            // stored one and write only on change. They expect non-null form values, because they
            // call equals on them outside their try blocks.
            setDefaultTimeZone(settings, selfservBuf, request);
            logger.log(Level.INFO, "default date format value - > {0}", settings.getAppDateFormat());
            setDefaultDateFormat(settings, selfservBuf, request);
            logger.log(Level.INFO, "default time format value - > {0}", settings.getAppTimeFormat());
            setDefaultTimeFormat(settings, selfservBuf, request);
            logger.log(Level.FINE, "default personalize config values - > {0},{1},{2},{3},{4}", new Boolean[]{settings.getLangOverwrite(), settings.getSiteTimezoneOverwrite(), settings.getPersonalizeTimezoneOverwrite(), settings.getDateFormatOverwrite(), settings.getTimeFormatOverwrite()});
            setPersonalizeConfig(settings, selfservBuf, request);
            // Added whatever happened above, so the page can show this success message next to
            // failure messages from individual settings.
            ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.success.save"));
            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Self-Service Portal", selfservBuf.toString(), "", 2, 2);
            // Sends the save back to the organization-level settings page instead of the default
            // settings page.
            returnPage = "applicationSettingsPage";
            // Read after all writes. The diff against oldDo reports only the entries named in
            // esmGcFields whose value changed.
            DataObject newDo = ServiceDeskUtil.getInstance().getGlobalConfigCache();
            ArrayList<FieldDiff> fieldDiffs = AdminAuditHistoryUtil.getFieldDiffForNonEntities(oldDo, newDo, AdminAuditHistoryUtil.getJsonForGlobalConfig(esmGcFields));
            // Boolean fields drop their old values before the audit entry is written. The entry is
            // recorded as an edit of application_setting with id 1.
            if (fieldDiffs.size() > 0) {
                AdminAuditHistoryUtil.removeOldValuesForBooleanData(fieldDiffs);
                HashMap<String, Object> paramMap = AdminAuditHistoryUtil.getParamMapForAdminAudit("edit", "application_setting", Long.valueOf(1L), null);
                AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffs, null, paramMap);
            }
        } else if (save != null && "update".equals(mode)) {
            settings.setSave(null);
            StringBuffer selfservBuf = new StringBuffer();
            // Week start day goes straight to the CONFIGURED_WEEK_START_DAY row.
            String week_start_day = settings.getWeekStartDay();
            try {
                // This path only updates an existing row and has no insert when the row is absent.
                // Any exception here adds a failure message and moves on to the next setting.
                Criteria c1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "CONFIGURED_WEEK_START_DAY", QueryConstants.EQUAL);
                c1 = c1.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "WEEK_START_DAY", QueryConstants.EQUAL));
                DataObject dob = DataAccessUtil.getInstance().get("GlobalConfig", c1);
                Row row1 = dob.getRow("GlobalConfig", c1);
                row1.set("PARAMVALUE", week_start_day);
                dob.updateRow(row1);
                ResourcesUtil.getInstance().update(dob);
            } catch (Exception e) {
                e.printStackTrace();
                logger.log(Level.SEVERE, "Exception while saving the settings ", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
            }
            // setTaskDetails stores the value under RequesterFeatures/RequesterTask; a null value
            // leaves the stored value unchanged.
            String TaskShow = settings.getTaskShow();
            logger.log(Level.INFO, "Task Show : {0}", TaskShow);
            try {
                setTaskDetails(TaskShow);
                selfservBuf.append("\nShow Reminder(s) to Requesters: \"" + TaskShow + "\"");
            } catch (Exception e) {
                e.printStackTrace();
                logger.log(Level.INFO, "Exception while saving the settings of Task ", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
            }
            // Local authentication, email-ID override and dynamic login are each skipped on
            // isMDHSetup setups; the updateESM branch saves them there.
            if (!MDHSettings.getInstance().isMDHSetup()) {
                setLocalAuth(settings, selfservBuf, request);
            }
            if (!MDHSettings.getInstance().isMDHSetup()) {
                setOverrideUserBasedOnEmailId(settings, selfservBuf, request);
            }
            if (!MDHSettings.getInstance().isMDHSetup()) {
                setAddLogin(settings, selfservBuf, request);
            }
            // QuickCreate is upserted: containsTable is false when no row matched, which selects
            // the insert path. After that an UpdateQuery with the same criteria writes the same
            // value again.
            if (!ServiceDeskUtil.getInstance().isAssetBuild()) {
                String quickCreate = settings.getQuickCreate();
                Criteria qCrit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "PortalSettings", QueryConstants.EQUAL);
                Criteria qCrit1 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "QuickCreate", QueryConstants.EQUAL);
                DataObject dataObject = DataAccessUtil.getInstance().get("GlobalConfig", qCrit.and(qCrit1));
                // A matched row is updated in place. Otherwise a fresh DataObject with a new
                // PortalSettings/QuickCreate row is added.
                if (dataObject.containsTable("GlobalConfig")) {
                    Row gRow = dataObject.getRow("GlobalConfig");
                    gRow.set("PARAMVALUE", quickCreate);
                    dataObject.updateRow(gRow);
                    ResourcesUtil.getInstance().update(dataObject);
                } else {
                    dataObject = ResourcesUtil.getInstance().constructDataObject();
                    Row gRow = new Row("GlobalConfig");
                    gRow.set("CATEGORY", "PortalSettings");
                    gRow.set("PARAMETER", "QuickCreate");
                    gRow.set("PARAMVALUE", quickCreate);
                    dataObject.addRow(gRow);
                    ResourcesUtil.getInstance().add(dataObject);
                }
                // Runs after the upsert, so the row already exists and the update matches it.
                UpdateQueryImpl uql = new UpdateQueryImpl("GlobalConfig");
                uql.setUpdateColumn("PARAMVALUE", quickCreate);
                uql.setCriteria(qCrit.and(qCrit1));
                selfservBuf.append("\nShow Quick Cerate for technicians :\"" + quickCreate + "\"");
                ResourcesUtil.getInstance().update(uql);
            }
            // Saved only outside asset builds and when the Assets module is enabled. The
            // UpdateQuery changes an existing AUTOASSIGN row and adds none, so a missing row
            // leaves the setting absent.
            if (!ServiceDeskUtil.getInstance().isAssetBuild() && ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
                String selectAsset = settings.getSelectAsset();
                logger.log(Level.INFO, "Value for selectAsset field is : {0}", selectAsset);
                // Uses LIKE criteria, the same ones isAutoAssetSelectEnabled uses to read this
                // value back from the cache.
                Criteria qCrit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "AUTOASSIGN", QueryConstants.LIKE, false);
                Criteria qCrit1 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "AUTOASSIGN_OF_ASSET_IN_REQUEST", QueryConstants.LIKE, false);
                UpdateQueryImpl uql = new UpdateQueryImpl("GlobalConfig");
                uql.setUpdateColumn("PARAMVALUE", selectAsset);
                uql.setCriteria(qCrit.and(qCrit1));
                logger.log(Level.FINE, "Update Query is : {0}", uql);
                selfservBuf.append("\nAuto select Asset option is :\"" + selectAsset + "\"");
                ResourcesUtil.getInstance().update(uql);
            }
            // Process-email and the integrations hide flag are saved here only outside asset
            // builds and outside isMDHSetup setups. updateESM saves them otherwise.
            if (!ServiceDeskUtil.getInstance().isAssetBuild() && !MDHSettings.getInstance().isMDHSetup()) {
                String processEmailFromNewUser = settings.getProcessEmailFromNewUser();
                selfservBuf.append("\nProcess Email From New User option is : ").append(processEmailFromNewUser).append("\n");
                setProcessEmailFromNewUser(processEmailFromNewUser);
                setHideGPTIntegrations(settings.isHideGPTConfigurations(), request, selfservBuf);
            }
            if (!ServiceDeskUtil.getInstance().isAssetBuild() && !MDHSettings.getInstance().isMDHSetup()) {
                // The log line records the posted notification-preference value. The save itself
                // runs inside fetchAndSetNotificationPreferencesModification.
                String allowNotificationPreferenceModification = settings.getAllowNotificationPreferencesModification();
                selfservBuf.append("\nProcess Notification Preferences for user : ").append(allowNotificationPreferenceModification).append("\n");
                fetchAndSetNotificationPreferencesModification(settings);
            }
            // The currency id must be numeric. Long.valueOf throws on null or text, which is
            // caught and reported as a save failure without changing the base currency.
            String currencyId = settings.getCurrency();
            String currencySymbol = settings.getCurrencySymbol();
            try {
                // changeBaseCurrency receives the id and the symbol together; the audit lines are
                // appended only after it returns.
                new CurrencyUtil().changeBaseCurrency(Long.valueOf(currencyId), currencySymbol);
                selfservBuf.append("\nDefault Currency: \"" + currencyId + "\"");
                selfservBuf.append("\nDefault CurrencySymbol: \"" + currencySymbol + "\"");
            } catch (Exception e) {
                e.printStackTrace();
                logger.log(Level.INFO, "Exception while saving the settings of Currency to Defaultcinfigvalue table ", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
            }
            // setReqSearchDetails stores "All" for "true" and "RequesterOnly" for any other
            // non-null value. A null value changes nothing.
            String reqSearch = settings.getReqSearch();
            try {
                setReqSearchDetails(reqSearch);
            } catch (Exception e) {
                e.printStackTrace();
                logger.log(Level.INFO, "Exception while saving the settings of Requester List ", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
            }
            // Passed through unchanged; the view branch later treats only the exact string "true"
            // as enabled.
            String reqReOpenOption = settings.getReqReOpenOption();
            logger.log(Level.INFO, "Request ReOpen Requester Option : {0}", reqReOpenOption);
            try {
                ServiceDeskUtil.getInstance().setReqReOpenOption(reqReOpenOption);
            } catch (Exception e) {
                e.printStackTrace();
                logger.log(Level.INFO, "Exception while saving the settings of Requester for ReOpen Request Option", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
            }
            // A missing value is stored as "false", so the option turns off instead of keeping its
            // old value.
            String stopTimer = settings.getStopTimer();
            if (stopTimer == null) {
                stopTimer = "false";
            }
            logger.log(Level.INFO, "Stop timer for request waiting for approval  : {0}", stopTimer);
            try {
                ServiceDeskUtil.getInstance().setStopTimer(stopTimer);
            } catch (Exception e) {
                e.printStackTrace();
                logger.log(Level.INFO, "Exception while saving the settings of stop timer ", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
            }
            // Parsed as a long status id. A null or non-numeric value throws
            // NumberFormatException, which is caught, and the stored status is kept.
            String stopTimerStatus = settings.getStopTimerStatus();
            try {
                ServiceDeskUtil.getInstance().setStopTimerStatus(Long.parseLong(stopTimerStatus));
                request.setAttribute("stopTimerStatus", stopTimerStatus);
            } catch (Exception e) {
                e.printStackTrace();
                logger.log(Level.INFO, "Exception while saving the settings of stop timer status ", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
            }
            // Same null-to-"false" rule as stopTimer.
            String showApprovalTab = settings.getShowApprovalTab();
            if (showApprovalTab == null) {
                showApprovalTab = "false";
            }
            try {
                ServiceDeskUtil.getInstance().setShowApprovalTab(showApprovalTab);
            } catch (Exception e) {
                e.printStackTrace();
                logger.log(Level.INFO, "Exception while saving the settings of show approval tab to requester", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
            }
            // Null becomes "false". Only "true" or "false" in any letter case is saved; any other
            // value is logged and the stored value is kept.
            String advancedApprovalRestriction = settings.getAdvancedApprovalRestriction();
            if (advancedApprovalRestriction == null) {
                advancedApprovalRestriction = "false";
            }
            logger.log(Level.INFO, "Advanced approval enabled status : {0}", advancedApprovalRestriction);
            try {
                if (!"true".equalsIgnoreCase(advancedApprovalRestriction) && !"false".equalsIgnoreCase(advancedApprovalRestriction)) {
                    logger.log(Level.INFO, "Invalid value found while saving the settings of advanced approval restriction ", advancedApprovalRestriction);
                } else {
                    ServiceDeskUtil.getInstance().setAdvancedApprovalRestriction(advancedApprovalRestriction);
                }
            } catch (Exception e) {
                logger.log(Level.INFO, "Exception while saving the settings of advanced approval restriction", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
            }
            // Accepted values are "srapprovers" and "sysusers", in any case. "srapprovers" is
            // saved only when the ServiceCatalog module is enabled; every other value is logged
            // and ignored.
            String approvalRestrictionType = settings.getApprovalRestrictionType();
            logger.log(Level.INFO, "Approval restriction type : {0}", approvalRestrictionType);
            try {
                if ("srapprovers".equalsIgnoreCase(approvalRestrictionType)) {
                    if (ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
                        ServiceDeskUtil.getInstance().setGlobalApprovalRestrictionType(approvalRestrictionType);
                    } else {
                        logger.log(Level.INFO, "ServiceCatalog module is not enabled.So Invalid Approval Restrictiontype provided.");
                    }
                } else if ("sysusers".equalsIgnoreCase(approvalRestrictionType)) {
                    ServiceDeskUtil.getInstance().setGlobalApprovalRestrictionType(approvalRestrictionType);
                } else {
                    logger.log(Level.INFO, "Invalid value found while saving the settings of approval restriction type {0}", approvalRestrictionType);
                }
            } catch (Exception e) {
                logger.log(Level.INFO, "Exception while saving settings for approval restriction type {0}", e.getMessage());
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
            }
            // Written as posted, including null. A failure is only logged, with no failure
            // message.
            String isApprovalLoginEnabled = settings.getApprovalRequiresLogin();
            try {
                GlobalConfigUtil.getInstance().updateGlobalConfigValue("RequiresLogin", "ApprovalAction", isApprovalLoginEnabled);
                selfservBuf.append("\nAllow approvers to take approval action always through login : \"" + isApprovalLoginEnabled + "\"");
            } catch (Exception ex) {
                logger.log(Level.INFO, "Exception occurs while enabling- Allow approvers to take approval action always through login  :  {0}", ex);
            }
            // These two auto-approval flags are saved outside any try block, so an exception here
            // leaves execute, and nothing after it in this branch is saved.
            if (!ServiceDeskUtil.getInstance().isAssetBuild()) {
                boolean isApproveIfRequesterIsAppr = settings.getApproveIfRequesterIsAppr();
                GlobalConfigUtil.getInstance().updateGlobalConfigValue("ApproveIfRequesterIsAppr", "AutoApprovalAction", Boolean.toString(isApproveIfRequesterIsAppr));
                boolean isApproveIfAlreadyApproved = settings.getApproveIfAlreadyApproved();
                GlobalConfigUtil.getInstance().updateGlobalConfigValue("ApproveIfAlreadyApproved", "AutoApprovalAction", Boolean.toString(isApproveIfAlreadyApproved));
            }
            // Global reopen option; the view branch maps stored values back as New, Never,
            // TimePeriod or Always.
            String reqGlobalReOpenOption = settings.getReqGlobalReOpenOption();
            logger.log(Level.INFO, "Request Global ReOpen Request Option : {0}", reqGlobalReOpenOption);
            try {
                ServiceDeskUtil.getInstance().setGlobalReqReOpenOption(reqGlobalReOpenOption);
            } catch (Exception e) {
                e.printStackTrace();
                logger.log(Level.INFO, "Exception while saving the settings of Requester for Global ReOpen Request Option", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
            }
            // Read from the request, not the form. A missing value becomes "0" and is echoed back
            // as the reopenAge attribute for the page.
            String reopenAge = request.getParameter("reopenAge");
            logger.log(Level.INFO, "Request ReOpen Days Option : {0}", reopenAge);
            try {
                if (reopenAge == null) {
                    reopenAge = "0";
                }
                ServiceDeskUtil.getInstance().setReOpenAgingConf(reopenAge);
                request.setAttribute("reopenAge", reopenAge);
            } catch (Exception e) {
                e.printStackTrace();
                logger.log(Level.INFO, "Exception while saving the settings of Request ReOpen Days", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
            }
            // Passed as posted; the view branch treats only "true" as enabled.
            String reqCloseOption = settings.getReqCloseOption();
            logger.log(Level.INFO, "Request Close Requester Option : {0}", reqCloseOption);
            try {
                ServiceDeskUtil.getInstance().setReqCloseOption(reqCloseOption);
            } catch (Exception e) {
                e.printStackTrace();
                logger.log(Level.INFO, "Exception while saving the settings of Requester for Close Request Option", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
            }
            // Passed as posted; the view branch treats only "true" as enabled.
            String onholdOption = settings.getOnholdOption();
            logger.log(Level.INFO, "Request OnHold Option : {0}", onholdOption);
            try {
                ServiceDeskUtil.getInstance().setOnholdOption(onholdOption);
            } catch (Exception e) {
                e.printStackTrace();
                logger.log(Level.INFO, "Exception while saving the settings of onhold Option", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
            }
            // Requester detail editing is skipped on isMDHSetup setups; updateESM saves it there.
            if (!MDHSettings.getInstance().isMDHSetup()) {
                updateRequesterAllowed(settings, selfservBuf, request);
            }
            // Not wrapped in a try. An invalid restriction type or field list throws
            // SDPAPIException out of execute, which skips every later setting, the success message
            // and the audit entries.
            handleAddOrUpdateOperationOfRestrictedFields(settings, request);
            // Catches its own errors; also appends its line to the log buffer even when the flag
            // was not posted.
            updateShowOnlyAssociatedAssetsInSSP(settings, selfservBuf, request);
            // Each edit checkbox arrives as a non-null value when ticked. The pair maps to one
            // stored type.
            String editIncident = settings.getEditIncident();
            String editService = settings.getEditService();
            String editType = "None";
            // Example: both ticked gives "IncidentAndService", only the incident box gives
            // "Incident", neither gives "None".
            if (editIncident != null && editService != null) {
                editType = "IncidentAndService";
            } else if (editIncident != null) {
                editType = "Incident";
            } else if (editService != null) {
                editType = "Service";
            }
            ServiceDeskUtil.getInstance();
            // Upserts RequesterFeatures/EDIT_REQUEST_TYPE. It is outside any try, so an exception
            // leaves execute.
            ServiceDeskUtil.addOrUpdateGlobalConfig("RequesterFeatures", "EDIT_REQUEST_TYPE", editType);
            // Cost visibility exists only with ServiceCatalog. The requester option wins over the
            // approver option, so both ticked stores "Requesters".
            if (ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
                String userToView = "None";
                // The view branch reads "Requesters" back as both boxes ticked, because requesters
                // seeing cost implies approvers do too.
                if (settings.getShowCostToReq()) {
                    userToView = "Requesters";
                } else if (settings.getShowCostToApprover()) {
                    userToView = "Approvers";
                }
                ServiceDeskUtil.getInstance();
                ServiceDeskUtil.addOrUpdateGlobalConfig("ServiceCost", "UserTypesToView", userToView);
            }
            // Stored as posted under ProjectAssociation/ShowtoRequester.
            String reqProjectOption = settings.getReqProjectOption();
            try {
                ServiceDeskUtil.addOrUpdateGlobalConfig("ProjectAssociation", "ShowtoRequester", reqProjectOption);
                selfservBuf.append("\n Show reqProjectOption in Request details page:\"" + reqProjectOption + "\"");
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while saving the settings reqProjectOption ", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
            }
            // setShowSiteDetails stores exactly "true" for a case-insensitive "true", "false" for
            // any other non-empty value, and nothing for null or empty.
            String showSiteDetails = settings.getShowSiteDetails();
            try {
                setShowSiteDetails(showSiteDetails);
                selfservBuf.append("\n Show site details in Request details page:\"" + showSiteDetails + "\"");
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while saving the settings of Show Site Detail ", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
            }
            // A change of the merge option can also reset custom catalog ordering; see
            // setMergeIncidentAndService.
            String isMergeEnabled = settings.getMergeTemplates();
            try {
                setMergeIncidentAndService(isMergeEnabled);
                selfservBuf.append("\n Merge incident and service templates  in Request details page:\"" + isMergeEnabled + "\"");
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while saving the settings of merge incident and service ", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
            }
            // Normalized like the site-details flag: "TRUE" stores "true", any other non-empty
            // value stores "false".
            String isDefaultDisabled = settings.getDisableDefaultTemplate();
            try {
                setDisableDefaultTemplate(isDefaultDisabled);
                selfservBuf.append("\n Disable default template  in Request details page:\"" + isDefaultDisabled + "\"");
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while saving the settings of disabling default template ", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
            }
            // Same limits and defaults as in the updateESM branch, skipped on isMDHSetup setups
            // where updateESM saves them.
            if (!MDHSettings.getInstance().isMDHSetup() && !ServiceDeskUtil.getInstance().isAssetBuild()) {
                try {
                    String tLimit = settings.getTrashTimeLimit();
                    int trashedRequestTimeLimit = tLimit != null ? Integer.parseInt(tLimit) : 1;
                    setTrashedRequestTimeLimit(trashedRequestTimeLimit);
                    selfservBuf.append("\n Trashed Request Time Limit changed to :\"" + trashedRequestTimeLimit + "\"");
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception while saving the settings of trashed request time limit ", e);
                    ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
                }
                try {
                    String ohVersionDeleteLimit = settings.getOhVersionDeleteLimit();
                    int ohVersionDelLimitInt = ohVersionDeleteLimit != null ? Integer.parseInt(ohVersionDeleteLimit) : 2;
                    setOHVersionDeletionLimit(ohVersionDelLimitInt);
                    selfservBuf.append("\n OH version deletion limit changed to :\"" + ohVersionDelLimitInt + "\"");
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception while saving the settings of oh version deletion limit ", e);
                    ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
                }
            }
            // Same 3 to 6 range check as in the updateESM branch.
            if (!MDHSettings.getInstance().isMDHSetup()) {
                try {
                    String historyLimitString = settings.getHistoryRecordsLimit();
                    int historyLimit = historyLimitString != null ? Integer.parseInt(historyLimitString) : 3;
                    if (historyLimit >= 3 && historyLimit <= 6) {
                        GlobalConfigUtil.getInstance().updateGlobalConfigValue("HISTORY_LIMIT", "ADMIN_HISTORY", String.valueOf(historyLimit));
                        selfservBuf.append("\n Admin Audit history Limit changed to :\"" + historyLimit + "\"");
                    }
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception while saving the settings of admin audit history ", e);
                    ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
                }
            }
            // Stored as posted under ShowSuggestionsToRequesters/IsEnabled.
            String autoSugg = settings.getAutoSuggestForRequesters();
            logger.log(Level.FINE, "Updating Auto suggest for requesters ON : {0}", autoSugg);
            try {
                GlobalConfigUtil.getInstance().updateGlobalConfigValue("IsEnabled", "ShowSuggestionsToRequesters", autoSugg);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while saving auto-suggest option {0}", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
            }
            // Stored as posted under StatusChangeReason/mandatory.
            String statusComment = settings.getStatusCommentForRequest();
            try {
                GlobalConfigUtil.getInstance().updateGlobalConfigValue("mandatory", "StatusChangeReason", statusComment);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while saving status change comment mandatory option {0}", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
            }
            // Read from the request. A missing parameter reaches the equals call below as null and
            // throws after the update call, which is caught and reported as a save failure.
            String enableResolvedConfig = request.getParameter("Enable_Resolved");
            try {
                ApprovalConfigUtil.getInstance().updateApprovalConfigValue("Enable_Resolved", "Approval_Clarification", enableResolvedConfig);
                // Only the log text differs between the two cases; the stored value is whatever
                // was posted.
                if (enableResolvedConfig.equals("true")) {
                    selfservBuf.append("\nApproval Configuration to resolve clarifications by default enabled for all approval clarifications \"");
                } else {
                    selfservBuf.append("\nApproval Configuration to resolve clarifications by default disabled for all approval clarifications \"");
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while updating enableResolved configuration for Approval Clarifications ::", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
            }
            // The backup approver option is saved unless this is an MSP or SCP setup without the
            // feature flag. The same null rule as Enable_Resolved applies to the equals call.
            if (!ServiceDeskUtil.isMSPOrSCP() || FeatureConfigurator.IS_BACKUP_APPROVER_ENABLED) {
                String backupApproverConfig = request.getParameter("backupApprover");
                try {
                    ApprovalConfigUtil.getInstance().updateApprovalConfigValue("ISENABLED", "backup_approval_config", backupApproverConfig);
                    if (backupApproverConfig.equals("true")) {
                        selfservBuf.append("\nBackup Approver configuration enabled for all users and technicians in all portals \"");
                    } else {
                        selfservBuf.append("\nBackup Approver configuration disabled for all users and technicians in all portals \"");
                    }
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception while updating Backup Approver configuration ::", e);
                    ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
                }
            }
            // Current portal id, used only to tag the log messages of the approval reminder
            // settings.
            Long helpdeskid = MDHThreadLocal.getHelpdesk();
            // Null becomes "false" so that the reminder is turned off when the field is not
            // posted.
            String approvalReminder = settings.getApprovalReminder();
            if (approvalReminder == null) {
                approvalReminder = "false";
            }
            try {
                ApprovalConfigUtil.getInstance().updateApprovalConfigValue("ISENABLED", "APPROVAL_REMINDER", approvalReminder);
                selfservBuf.append("\nApproval Reminder notification enabled for pending approvals: \"" + approvalReminder + "\"");
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while updating approval reminder option {0} for Portal id::" + helpdeskid, e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
            }
            String daysToTakeAction = request.getParameter("daysToTakeAction");
            try {
                // The days value is saved only when it parses to 1 through 9. Example: "5" is
                // stored, "0" or "10" is skipped silently, and "x" throws NumberFormatException,
                // which is caught and reported.
                if ("true".endsWith(approvalReminder) && daysToTakeAction != null && Long.parseLong(daysToTakeAction) > 0L && Long.parseLong(daysToTakeAction) < 10L) {
                    ApprovalConfigUtil.getInstance().updateApprovalConfigValue("DaysToTakeAction", "APPROVAL_REMINDER", daysToTakeAction);
                    selfservBuf.append("\nNumber of days to send approval reminder notification for pending approvals : \"" + daysToTakeAction + "\"");
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while updating approval reminder days to take action for pending approvals  {0} for Portal id: " + helpdeskid, e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
            }
            // Null becomes "false". Failures in this pair of steps are only logged, without a
            // failure message.
            String approvalLimitEnabled = settings.getStopApprovalReminderNotifBasedOnCount();
            if (approvalLimitEnabled == null) {
                approvalLimitEnabled = "false";
            }
            try {
                ApprovalConfigUtil.getInstance().updateApprovalConfigValue("NotificationLimitEnabled", "Approval_Reminder", approvalLimitEnabled);
            } catch (Exception ex) {
                logger.log(Level.INFO, "Exception while updating approval limit {0} for Portal id: " + helpdeskid, ex);
            }
            // Saved only when the limit flag is "true" and the value parses to 1 through 9, for
            // example "3".
            String approvalReminderLimit = request.getParameter("approvalReminderLimit");
            try {
                if ("true".equals(approvalLimitEnabled) && approvalReminderLimit != null && Long.parseLong(approvalReminderLimit) > 0L && Long.parseLong(approvalReminderLimit) < 10L) {
                    ApprovalConfigUtil.getInstance().updateApprovalConfigValue("NotificationLimit", "Approval_Reminder", approvalReminderLimit);
                    selfservBuf.append("\nStop sending Reminder notification after : \"" + approvalReminderLimit + "\"");
                }
            } catch (Exception ex) {
                logger.log(Level.INFO, "Exception while updating approval limit {0} for Portal id: " + helpdeskid, ex);
            }
            // Clarification reminders follow the same rules as approval reminders, under the
            // APPROVAL_CLARIFICATION_REMINDER category.
            String approvalClarifReminder = settings.getApprovalClarifReminder();
            if (approvalClarifReminder == null) {
                approvalClarifReminder = "false";
            }
            try {
                ApprovalConfigUtil.getInstance().updateApprovalConfigValue("ISENABLED", "APPROVAL_CLARIFICATION_REMINDER", approvalClarifReminder);
                selfservBuf.append("\nApproval Clarification Reminder notification enabled \"" + approvalClarifReminder + "\"");
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while updating approval clarification reminder option {0}", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
            }
            // Same 1 to 9 day range as the approval reminder days.
            String daysToTakeActionOnclarif = request.getParameter("daysToTakeActionOnclarif");
            try {
                if ("true".endsWith(approvalClarifReminder) && daysToTakeActionOnclarif != null && Long.parseLong(daysToTakeActionOnclarif) > 0L && Long.parseLong(daysToTakeActionOnclarif) < 10L) {
                    ApprovalConfigUtil.getInstance().updateApprovalConfigValue("DaysToTakeAction", "APPROVAL_CLARIFICATION_REMINDER", daysToTakeActionOnclarif);
                    selfservBuf.append("\nNumber of days to send approval clarification reminder notification : \"" + daysToTakeActionOnclarif + "\"");
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while updating approval clarification reminder days to take action {0} for Portal id: " + helpdeskid, e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
            }
            // Null becomes "false" before saving, as with the approval reminder limit.
            String approvalClarifLimitEnabled = settings.getStopApprovalClarifReminderNotifBasedOnCount();
            if (approvalClarifLimitEnabled == null) {
                approvalClarifLimitEnabled = "false";
            }
            try {
                ApprovalConfigUtil.getInstance().updateApprovalConfigValue("NotificationLimitEnabled", "APPROVAL_CLARIFICATION_REMINDER", approvalClarifLimitEnabled);
            } catch (Exception ex) {
                logger.log(Level.INFO, "Exception while updating approval clarification limit {0} for Portal id: " + helpdeskid, ex);
            }
            // Same 1 to 9 range, checked only when the clarification limit flag is "true".
            String approvalClarifReminderLimit = request.getParameter("approvalClarifReminderLimit");
            try {
                if ("true".equals(approvalClarifLimitEnabled) && approvalClarifReminderLimit != null && Long.parseLong(approvalClarifReminderLimit) > 0L && Long.parseLong(approvalClarifReminderLimit) < 10L) {
                    ApprovalConfigUtil.getInstance().updateApprovalConfigValue("NotificationLimit", "APPROVAL_CLARIFICATION_REMINDER", approvalClarifReminderLimit);
                    selfservBuf.append("\nStop sending clarification Reminder notification after : \"" + approvalClarifReminderLimit + "\"");
                }
            } catch (Exception ex) {
                logger.log(Level.INFO, "Exception while updating approval clarification limit {0} for Portal id: " + helpdeskid, ex);
            }
            // These flags come from the page and decide whether the daily reminder jobs are
            // rebuilt, removed or left alone.
            String isScheduleChanged = request.getParameter("isScheduleChanged");
            String isClarifScheduleChanged = request.getParameter("isClarifScheduleChanged");
            String isApprReminderEnabled = request.getParameter("isApprReminderEnabled");
            String isApprClarifReminderEnabled = request.getParameter("isApprClarifReminderEnabled");
            // Start at "0"; they are replaced below by the stored ScheduleTime values before being
            // exposed to the page.
            String apprScheduleTimeInMins = "0";
            String apprClarifScheduleTimeInMins = "0";
            // The && binds tighter than ||, so the schedule is rebuilt when reminders are "true"
            // and either the page marked the schedule as changed or reports reminders enabled.
            // When the page reports reminders disabled, the portal's daily job is deleted instead.
            if ("true".equals(approvalReminder) && (isScheduleChanged != null && "true".equals(isScheduleChanged) || "true".equals(isApprReminderEnabled))) {
                String approvalHrs = request.getParameter("apprRemHRS");
                String approvalMins = request.getParameter("apprRemMINS");
                try {
                    if (approvalHrs != null && approvalMins != null) {
                        // Example: apprRemHRS=9 and apprRemMINS=30 give 9*60+30 = 570 minutes,
                        // within 0 to 1439, so a daily job named ApprovalReminderSchedule_ plus
                        // the portal id runs at 09:30 and 570 is stored as ScheduleTime.
                        Long apprScheduleTimeLong = Long.parseLong(approvalHrs) * 60L + Long.parseLong(approvalMins);
                        // 1440 is the number of minutes in a day. A total of 1440 or more, or a
                        // negative total, is skipped without any message.
                        if (apprScheduleTimeLong >= 0L && apprScheduleTimeLong < 1440L) {
                            AEApprovalReminderUtil.getInstance().scheduleDaily("ApprovalReminderSchedule_" + MDHThreadLocal.getHelpdesk(), Integer.parseInt(approvalHrs), Integer.parseInt(approvalMins));
                            apprScheduleTimeInMins = String.valueOf(apprScheduleTimeLong);
                            ApprovalConfigUtil.getInstance().updateApprovalConfigValue("ScheduleTime", "Approval_Reminder", apprScheduleTimeInMins);
                        }
                    }
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "EXception while updating the approval reminder schedule{0} for Portal id: " + helpdeskid, e);
                }
            } else if ("false".equals(isApprReminderEnabled)) {
                CalendarScheduler.deleteSchedule("ApprovalReminderSchedule_" + MDHThreadLocal.getHelpdesk());
            }
            // Same rebuild-or-delete rules as the approval reminder, with its own job name prefix
            // and config category.
            if ("true".equals(approvalClarifReminder) && (isClarifScheduleChanged != null && "true".equals(isClarifScheduleChanged) || "true".equals(isApprClarifReminderEnabled))) {
                String approvalClarifHrs = request.getParameter("apprClarifRemHRS");
                String approvalClarifMins = request.getParameter("apprClarifRemMINS");
                try {
                    if (approvalClarifHrs != null && approvalClarifMins != null) {
                        Long apprClarifScheduleTimeLong = Long.parseLong(approvalClarifHrs) * 60L + Long.parseLong(approvalClarifMins);
                        if (apprClarifScheduleTimeLong >= 0L && apprClarifScheduleTimeLong < 1440L) {
                            AEApprovalReminderUtil.getInstance().scheduleDaily("ApprovalClarificationReminderSchedule_" + MDHThreadLocal.getHelpdesk(), Integer.parseInt(approvalClarifHrs), Integer.parseInt(approvalClarifMins));
                            apprClarifScheduleTimeInMins = String.valueOf(apprClarifScheduleTimeLong);
                            ApprovalConfigUtil.getInstance().updateApprovalConfigValue("ScheduleTime", "APPROVAL_CLARIFICATION_REMINDER", apprClarifScheduleTimeInMins);
                        }
                    }
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "EXception while updating the approval clarification reminder schedule{0} for Portal id: " + helpdeskid, e);
                }
            } else if ("false".equals(isApprClarifReminderEnabled)) {
                CalendarScheduler.deleteSchedule("ApprovalClarificationReminderSchedule_" + MDHThreadLocal.getHelpdesk());
            }
            // The page shows the stored schedule time, not the posted one, so an invalid or
            // unchanged schedule still displays the last saved minutes.
            try {
                apprScheduleTimeInMins = ApprovalConfigUtil.getInstance().getApprovalConfigValue("ScheduleTime", "APPROVAL_REMINDER");
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception while getting Approval reminder schedule time from global config for Portal id: " + helpdeskid, ex);
            }
            // Left as "0" when the read above throws.
            request.setAttribute("ApprScheduleTimeInMins", apprScheduleTimeInMins);
            try {
                apprClarifScheduleTimeInMins = ApprovalConfigUtil.getInstance().getApprovalConfigValue("ScheduleTime", "APPROVAL_CLARIFICATION_REMINDER");
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception while getting Approval clarification reminder schedule time from global config for Portal id: " + helpdeskid, ex);
            }
            request.setAttribute("ApprClarifScheduleTimeInMins", apprClarifScheduleTimeInMins);
            // Stored in the stability config instead of GlobalConfig; failures are only logged.
            String cleanClosedWOSystemNotificationEnabled = settings.getCleanClosedWOSystemNotificationEnabled();
            try {
                StabilityGlobalConfigUtil.getInstance().updateStabilityGlobalConfigValue("ISENABLED", "CleanClosedWOSystemNotification", cleanClosedWOSystemNotificationEnabled);
                selfservBuf.append("\n Remove system generated notifications for closed (Active /Archive) request is Enabled : \"" + cleanClosedWOSystemNotificationEnabled + "\"");
            } catch (Exception ex) {
                logger.log(Level.INFO, "Exception while enabling - 'Remove system generated notification for closed request' ### {0}", ex);
            }
            // Only the listed month counts are accepted, as exact strings. "6" is stored, "7" or
            // "06" is skipped silently.
            String monthCriteria = request.getParameter("monthCriteria");
            String[] allowedMonths = {"3", "6", "12", "18", "24"};
            try {
                // The month value is saved only while the cleanup flag is "true".
                if ("true".equals(cleanClosedWOSystemNotificationEnabled) && monthCriteria != null && Arrays.asList(allowedMonths).contains(monthCriteria)) {
                    StabilityGlobalConfigUtil.getInstance().updateStabilityGlobalConfigValue("MonthCriteria", "CleanClosedWOSystemNotification", monthCriteria);
                    selfservBuf.append("\n Month Criteria for removing system generated notification of closed Active/Archive request : \"" + monthCriteria + "\"");
                }
            } catch (Exception ex) {
                logger.log(Level.INFO, "Exception while updating month criteria for removing system generated notification of closed request {0}", ex);
            }
            // Both email-reply approval options exist only outside asset builds.
            if (!ServiceDeskUtil.getInstance().isAssetBuild()) {
                String approvalReplyActionEnabled = settings.getApprovalReplyActionEnabled();
                logger.log(Level.INFO, "approvalreply::" + approvalReplyActionEnabled);
                try {
                    // The bridge implementation is loaded by class name and a new instance is made
                    // on every use.
                    AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                    // A value other than true or false, such as a missing field, saves nothing.
                    // The stored prediction state is loaded back into the form instead, so the
                    // page does not show a blank option.
                    if (!"true".equalsIgnoreCase(approvalReplyActionEnabled) && !"false".equalsIgnoreCase(approvalReplyActionEnabled)) {
                        approvalReplyActionEnabled = sdpBridge.getApprovalPrediction();
                        settings.setApprovalReplyActionEnabled(approvalReplyActionEnabled);
                    } else {
                        sdpBridge.updateApprovalPrediction(approvalReplyActionEnabled);
                        String mess = "Approval Action through Email Reply is Enabled";
                        if ("false".equalsIgnoreCase(approvalReplyActionEnabled)) {
                            mess = "Approval Action through Email Reply is Disabled";
                        }
                        ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Approval_By_Email", mess, "", 2, 2);
                    }
                    // Exposed in both cases so the page renders the effective state.
                    request.setAttribute("approvalReplyActionEnabled", approvalReplyActionEnabled);
                } catch (Exception ex) {
                    logger.log(Level.INFO, "Exception while enabling - 'Approval Action through Email Reply Option' #### {0}", ex);
                }
                // Acknowledgement depends on the email-reply approval option above.
                String enableAcknowledgeNotification = settings.getEnableAcknowledgeNotification();
                logger.log(Level.INFO, "enableacknowledgment::" + enableAcknowledgeNotification);
                try {
                    AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                    // Saving "true" needs the bridge's approval check to pass, while "false" is
                    // always saved. In any other case the stored value is put back on the form.
                    if ("true".equalsIgnoreCase(enableAcknowledgeNotification) && sdpBridge.isZiaApprovalEnabled() || "false".equalsIgnoreCase(enableAcknowledgeNotification)) {
                        GlobalConfigUtil.getInstance().updateGlobalConfigValue("EnableAcknowledgeMentNotification", "ApprovalEmailReplyAction", enableAcknowledgeNotification);
                        String mess = "Acknowledgement for Approval Action through Email Reply is Enabled";
                        if ("false".equalsIgnoreCase(enableAcknowledgeNotification)) {
                            mess = "Acknowledgement for Approval Action through Email Reply is Disabled";
                        }
                        ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Approval_By_Email", mess, "", 2, 2);
                    } else {
                        // Keeps the form in line with the stored value when the posted one is
                        // rejected.
                        settings.setEnableAcknowledgeNotification(GlobalConfigUtil.getInstance().getGlobalConfigValue("EnableAcknowledgeMentNotification", "ApprovalEmailReplyAction"));
                    }
                } catch (Exception ex) {
                    logger.log(Level.INFO, "Exception while enabling - 'Acknowledgement for Approval Action through Email Reply Option' #### {0}", ex);
                }
            }
            // SDPAPIUtil stores this requester flag; the portal audit diff below reads it back as
            // allow_mobile_app_for_requesters.
            String isMobileAppsForRequesterAllowed = settings.getAllowMobileAppsForRequester();
            try {
                SDPAPIUtil.getInstance().setAllowMobileAppsForRequester(isMobileAppsForRequesterAllowed);
                selfservBuf.append("\n Allow mobile apps for the requesters:\"" + isMobileAppsForRequesterAllowed + "\"");
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while saving the settings of allowing mobile apps for the requesters ", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
            }
            // Alias URL, language, date-time defaults and dynamic user addition are skipped on
            // isMDHSetup setups, where updateESM saves them.
            if (!MDHSettings.getInstance().isMDHSetup()) {
                setDnsName(settings, selfservBuf, request);
            }
            if (!MDHSettings.getInstance().isMDHSetup()) {
                setDefaultSystemLanguage(settings, selfservBuf, request);
            }
            if (!MDHSettings.getInstance().isMDHSetup()) {
                logger.log(Level.INFO, "default time zone value - > {0}", settings.getAppTimeZone());
                setDefaultTimeZone(settings, selfservBuf, request);
                logger.log(Level.INFO, "default date format value - > {0}", settings.getAppDateFormat());
                setDefaultDateFormat(settings, selfservBuf, request);
                logger.log(Level.INFO, "default time format value - > {0}", settings.getAppTimeFormat());
                setDefaultTimeFormat(settings, selfservBuf, request);
                logger.log(Level.FINE, "default personalize config values - > {0},{1},{2},{3},{4}", new Boolean[]{settings.getLangOverwrite(), settings.getSiteTimezoneOverwrite(), settings.getPersonalizeTimezoneOverwrite(), settings.getDateFormatOverwrite(), settings.getTimeFormatOverwrite()});
                setPersonalizeConfig(settings, selfservBuf, request);
            }
            if (!MDHSettings.getInstance().isMDHSetup()) {
                updateDynamicUserAddition(settings, selfservBuf, request);
            }
            // Can overwrite the false written by the disableFA reset earlier in the same request.
            String showFreeAnswers = settings.getShowFreeAnswers();
            logger.log(Level.INFO, "showFreeAnswers : {0}", showFreeAnswers);
            try {
                setShowFreeAnswers(showFreeAnswers);
            } catch (Exception e) {
                e.printStackTrace();
                logger.log(Level.SEVERE, "Exception while saving the settings ", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
            }
            // setSol_SelfApprove swallows its own exceptions, so only a failure in
            // setSolToRequester reaches this catch.
            String solSelfApprove = settings.getSolSelfApprove();
            boolean hideSolutionToRequester = settings.getHideSolutionToReq();
            try {
                setSol_SelfApprove(solSelfApprove);
                setSolToRequester(hideSolutionToRequester);
                selfservBuf.append("\nSelf Approve Solution: \"" + solSelfApprove + "\"");
                selfservBuf.append("\nShow Solution To Requesters: \"" + hideSolutionToRequester + "\"");
            } catch (Exception e) {
                e.printStackTrace();
                logger.log(Level.SEVERE, "Exception while saving the SolutionselfApproval ", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
            }
            // Request-history hiding exists only on MSP or SCP setups with the feature flag on.
            if (ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.IS_HIDE_REQ_HISTORY_FOR_REQUESTER_ENABLED) {
                boolean hideReqHistoryForRequesters = settings.getHideReqHistoryForRequester();
                try {
                    // Hiding removes the SDGuest to ViewRequestHistory implication, and showing
                    // adds it, because the flag is passed as deleteRole.
                    setRolesToRequester(hideReqHistoryForRequesters, "ViewRequestHistory", "SDGuest");
                    selfservBuf.append("\nHide request history tab for requester: \"" + hideReqHistoryForRequesters + "\"");
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception while saving the settings of hide request history for Requester ", e);
                    ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
                }
            }
            // The form field means hide, so the log line prints its negation as the show state.
            boolean hideForwardSolutionToRequester = settings.getHideForwardSolutionToReq();
            try {
                setSolForwardToRequester(hideForwardSolutionToRequester);
                // Example: a hide value of true logs "false" for the show button.
                selfservBuf.append("\nShow Forward Button in Solution To Requesters: \"" + !hideForwardSolutionToRequester + "\"");
            } catch (Exception e) {
                e.printStackTrace();
                logger.log(Level.SEVERE, "Exception while saving the Forward Button in Solution {0}", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
            }
            // Remote control access is saved only for IT helpdesks with the Assets module. The
            // update changes an existing row and adds none; a failure is only logged.
            if (MDHSettings.getInstance().isITHelpdesk() && ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
                String remoteDA = settings.getRemoteDA();
                try {
                    Criteria remoteCr1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "Role", QueryConstants.EQUAL);
                    Criteria remoteCr2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "Allow Remote Control Access", QueryConstants.EQUAL);
                    UpdateQueryImpl uql = new UpdateQueryImpl("GlobalConfig");
                    uql.setUpdateColumn("PARAMVALUE", remoteDA);
                    uql.setCriteria(remoteCr1.and(remoteCr2));
                    ResourcesUtil.getInstance().update(uql);
                    selfservBuf.append("\nRemote Control Access: \"" + remoteDA + "\"");
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception while saving the Remote Control Access ", e);
                }
            }
            // Worklog type mandate exists only on MSP or SCP setups with the feature flag on.
            if (ServiceDeskUtil.isMSPOrSCP() && FeatureConfigurator.IS_WORKLOG_TYPE_MANDATORY_ENABLED) {
                boolean worklogTypeMandatory = settings.getWorklogTypeMandatory();
                logger.log(Level.INFO, "worklogTypeMandatory : {0}", worklogTypeMandatory);
                try {
                    GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("Mandate_WorklogType", "Worklog", String.valueOf(worklogTypeMandatory));
                    selfservBuf.append("\nMandate Worklog Type: \"" + worklogTypeMandatory + "\"");
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception while saving Mandate Worklog Type ", e);
                }
            }
            // Applied to every listed entity type in one call, so request, problem, release,
            // change and all task kinds share one setting.
            String inc_nonoperationalhours = settings.getInc_nonOperationalHours();
            logger.log(Level.INFO, "inc_nonoperationalhours : {0}", inc_nonoperationalhours);
            try {
                // Boolean.parseBoolean gives false for null or any text but "true" in any case.
                Boolean autoFillStartEndTime = Boolean.parseBoolean(settings.getAutoFillStartEndTime());
                // On MSP or SCP setups without worklog templates, auto-fill is forced on, whatever
                // was posted. The log line still prints the posted value.
                if (ServiceDeskUtil.isMSPOrSCP() && !FeatureConfigurator.IS_WORKLOG_TEMPLATES_ENABLED) {
                    autoFillStartEndTime = true;
                }
                CommonUtil.getInstance().updateEntityConfiguration(
                        new String[]{"request", "problem", "release", "change", "base_task", "task", "project_task", "problem_task", "release_task", "change_task", "request_task"},
                        Boolean.parseBoolean(inc_nonoperationalhours), autoFillStartEndTime);
                selfservBuf.append("\nInclude non operational hours: \"" + inc_nonoperationalhours + "\"");
                selfservBuf.append("\nAutoFill Work log Start/End time based on TimeSpent: \"" + settings.getAutoFillStartEndTime() + "\"");
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while saving include non operational hours or Auto-Fill start and end time", e);
            }
            // Backup technician behaviour is upserted outside any try block, so a database error
            // here leaves execute.
            String backupTechConfig = String.valueOf(settings.getBackupTechConfiguration());
            Criteria backupTechConfigCrit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "BackupTech", QueryConstants.EQUAL);
            Criteria backupTechConfigCrit1 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "Behaviour", QueryConstants.EQUAL);
            // containsTable tells an existing BackupTech/Behaviour row apart from none; the insert
            // path also fills DESCRIPTION.
            DataObject backupTechConfigdataObject = DataAccessUtil.getInstance().get("GlobalConfig", backupTechConfigCrit.and(backupTechConfigCrit1));
            if (backupTechConfigdataObject.containsTable("GlobalConfig")) {
                Row gRow = backupTechConfigdataObject.getRow("GlobalConfig");
                gRow.set("PARAMVALUE", backupTechConfig);
                backupTechConfigdataObject.updateRow(gRow);
                ResourcesUtil.getInstance().update(backupTechConfigdataObject);
            } else {
                backupTechConfigdataObject = ResourcesUtil.getInstance().constructDataObject();
                Row gRow = new Row("GlobalConfig");
                gRow.set("CATEGORY", "BackupTech");
                gRow.set("PARAMETER", "Behaviour");
                gRow.set("PARAMVALUE", backupTechConfig);
                gRow.set("DESCRIPTION", "To assign backup technician based on CurrentTime or DueByTime");
                backupTechConfigdataObject.addRow(gRow);
                ResourcesUtil.getInstance().add(backupTechConfigdataObject);
            }
            // Logo flags are skipped on isMDHSetup setups, where updateESM saves them.
            if (!MDHSettings.getInstance().isMDHSetup()) {
                saveLogoSettings(settings, selfservBuf, request);
            }
            // Catches its own errors. Only "basic" or "advanced" change anything.
            changeSSPCustomization(settings, selfservBuf, request);
            // Stored as posted under SOLUTIONS_NONLOGIN/SOLUTION_VIEW_NONLOGIN.
            String nonLoginValue = settings.getAllowNonLoginSolutionView();
            try {
                GlobalConfigUtil.getInstance().updateGlobalConfigValue("SOLUTION_VIEW_NONLOGIN", "SOLUTIONS_NONLOGIN", nonLoginValue);
                selfservBuf.append("\nNon Login Solution View: \"" + nonLoginValue + "\"");
            } catch (Exception e) {
                e.printStackTrace();
                logger.log(Level.SEVERE, "Exception while saving the NonLoginSolutionView ", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
            }
            // Both values are read before either write, and each write has its own try block.
            String allowRTCreate = settings.getAllowTechCreateReplyTemplate();
            String notificationPreferences = settings.getAllowNotificationPreferencesModification();
            try {
                GlobalConfigUtil.getInstance().updateGlobalConfigValue("AllowCRUDToTech", "Reply_Template", allowRTCreate);
                selfservBuf.append("\nAllow technicians to create reply template: \"" + allowRTCreate + "\"");
            } catch (Exception e) {
                e.printStackTrace();
                logger.log(Level.SEVERE, "Exception while saving the AllowCRUDToTech ", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
            }
            try {
                GlobalConfigUtil.getInstance().updateGlobalConfigValue("ISENABLED", "NOTIFICATION_PREFERENCES", notificationPreferences);
                selfservBuf.append("\nAllow technicians to add notification preferences: \"" + notificationPreferences + "\"");
            } catch (Exception e) {
                e.printStackTrace();
                logger.log(Level.SEVERE, "Exception while saving the Notification Preferences ", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
            }
            // Stored as posted under REQUEST_CLOSE/RequiresLogin.
            String allowLoginClose = settings.getAllowLoginClose();
            try {
                GlobalConfigUtil.getInstance().updateGlobalConfigValue("RequiresLogin", "REQUEST_CLOSE", allowLoginClose);
                selfservBuf.append("\nNon Login Close Request Allowed: \"" + allowLoginClose + "\"");
            } catch (Exception e) {
                e.printStackTrace();
                logger.log(Level.SEVERE, "Exception while saving the close oeration in non Login settings  ", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
            }
            // Move settings: whether the base ticket is deleted or kept, and which completed
            // status and closure code it gets after a move.
            String moveConfiguration = settings.getMoveConfiguration();
            String moveStatus = settings.getMoveStatus();
            try {
                // Saved before the status is checked, so an invalid status does not stop this
                // part.
                GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("Delete_Or_Retain", "Request_Move", moveConfiguration);
                AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                // Completed statuses keyed by id, also exposed to the page so it can rebuild the
                // dropdown after saving.
                HashMap allcompletedMap = sdpBridge.getAllCompletedStatus(true);
                request.setAttribute("allCompletedStatus", allcompletedMap);
                // The status is saved only when it is one of the completed status ids. new Long
                // throws on text, which is caught and reported.
                if (moveStatus != null && allcompletedMap.keySet().contains(new Long(moveStatus))) {
                    GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("Move_Status", "Request_Move", moveStatus);
                    String moveClosureCode = settings.getMoveClosureCode();
                    // A closure code is saved only for the Closed status and only when it is an
                    // active closure code. For any other status, or no code posted, the stored
                    // code is reset to -1.
                    if (moveClosureCode != null && sdpBridge.getStatusId("Closed").equals(new Long(moveStatus))) {
                        Hashtable closureCode = sdpBridge.getAllActiveRequestClosureCodes();
                        if (closureCode.keySet().contains(new Long(moveClosureCode))) {
                            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("Move_Closure_Code", "Request_Move", moveClosureCode);
                            request.setAttribute("closureCodeAfterMove", moveClosureCode);
                        }
                    } else {
                        // Also reached when the status is Closed but no closure code was posted.
                        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("Move_Closure_Code", "Request_Move", "-1");
                    }
                    request.setAttribute("selectStatusAfterMove", moveStatus);
                }
                // Logged whether or not the status was accepted above.
                selfservBuf.append("\nBase Ticket Status after move \"" + moveStatus + "\"");
            } catch (Exception e) {
                e.printStackTrace();
                logger.log(Level.SEVERE, "Exception while saving the Ticket Status after move ", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
            }
            // Both flags are written outside any try block. The second needs a non-null form
            // value, since booleanValue is called on it.
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("AllowToCancelDirectly", "RequesterFeatures", settings.getAllowCancelRequestDirectly() ? "true" : "false");
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("OpenNotificationAsNewTab", "Notification", settings.getOpenNotificationAsNewTab().booleanValue() ? "true" : "false");
            // When comments are mandated, the action they apply to is saved too. When they are
            // not, the stored action name is left as it was.
            boolean mandateApprovalComments = settings.getMandateApprovalComments();
            try {
                ServiceDeskUtil.getInstance().setMandateApprovalComments(mandateApprovalComments);
                if (mandateApprovalComments) {
                    String actionForMandateComments = settings.getActionNameForMandateComments();
                    GlobalConfigUtil.getInstance().updateGlobalConfigValue("ActionNameForMandateComments", "ApprovalAction", actionForMandateComments);
                    selfservBuf.append("\nMandate Request Approval Comments: ").append(mandateApprovalComments).append(", for action: ").append(actionForMandateComments);
                } else {
                    selfservBuf.append("\nMandate Request Approval Comments: ").append(mandateApprovalComments);
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while updating mandateApprovalComments {0}", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
            }
            // Added after all settings, whatever individual failures occurred.
            ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.success.save"));
            // The buffered lines for every setting tried go to the system log as one entry.
            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Self-Service Portal", selfservBuf.toString(), "", 2, 2);
            // Read after all writes; both the organization-level diff and the portal diff below
            // use it.
            DataObject newDo = ServiceDeskUtil.getInstance().getGlobalConfigCache();
            ArrayList<FieldDiff> esmFieldDiffs = AdminAuditHistoryUtil.getFieldDiffForNonEntities(oldDo, newDo, AdminAuditHistoryUtil.getJsonForGlobalConfig(esmGcFields));
            if (esmFieldDiffs.size() > 0) {
                AdminAuditHistoryUtil.removeOldValuesForBooleanData(esmFieldDiffs);
                HashMap<String, Object> paramMap = AdminAuditHistoryUtil.getParamMapForAdminAudit("edit", "application_setting", Long.valueOf(1L), null);
                try {
                    // Marks this audit write as a common notification for the current thread only.
                    MDHThreadLocal.setAdditionalInfo("isCommonNotification", "true");
                    AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(esmFieldDiffs, null, paramMap);
                } finally {
                    // Removed in finally so later work on the same thread does not inherit the
                    // flag, even when the audit write throws.
                    MDHThreadLocal.removeAdditionalInfo("isCommonNotification");
                }
            }
            // Portal-level fields audited separately from esmGcFields, with the same [category,
            // parameter] mapping form.
            JSONObject portalGcFields = new JSONObject();
            portalGcFields.put("allow_mobile_app_for_requesters", Arrays.asList("RequesterFeatures", "ALLOW_MOBILEAPPS_FOR_REQUESTERS"));
            portalGcFields.put("zia_acknowledge_approval", Arrays.asList("ApprovalEmailReplyAction", "EnableAcknowledgeMentNotification"));
            portalGcFields.put("ssp_customization", Arrays.asList("HOMEPAGE_CONFIG", "ZC_BUILDER_ENABLED"));
            ArrayList<FieldDiff> portalFieldDiffs = AdminAuditHistoryUtil.getFieldDiffForNonEntities(oldDo, newDo, AdminAuditHistoryUtil.getJsonForGlobalConfig(portalGcFields));
            // Prediction data is diffed only outside asset builds, matching the condition under
            // which oldAiDo was read.
            if (!ServiceDeskUtil.getInstance().isAssetBuild()) {
                JSONObject aiMapping = new JSONObject();
                // Maps the mapping table's ENABLED column to the audit field
                // zia_allow_approval_prediction.
                aiMapping.put("Zia_Module_Prediction_Mapping", new JSONArray().put(new JSONObject().put("targets", new JSONObject().put("ENABLED", "zia_allow_approval_prediction"))));
                SelectQuery predictionQuery = new SelectQueryImpl(Table.getTable("ZIA_PREDICTIONS"));
                predictionQuery.addSelectColumn(Column.getColumn("ZIA_PREDICTIONS", "ID"));
                predictionQuery.addSelectColumn(Column.getColumn("Zia_Module_Prediction_Mapping", "ID"));
                Join predictionJoin = new Join("ZIA_PREDICTIONS", "Zia_Module_Prediction_Mapping", new String[]{"ID"}, new String[]{"PREDICTIONID"}, Join.INNER_JOIN);
                predictionQuery.addJoin(predictionJoin);
                predictionQuery.setCriteria(new Criteria(Column.getColumn("ZIA_PREDICTIONS", "INTERNALNAME"), "approvalprediction", QueryConstants.EQUAL));
                DataObject newAiDo = ResourcesUtil.getInstance().get(predictionQuery);
                // Added to the GlobalConfig diffs so one audit entry covers both kinds of change.
                portalFieldDiffs.addAll(AdminAuditHistoryUtil.getFieldDiffForNonEntities(oldAiDo, newAiDo, aiMapping));
            }
            // An audit entry is written only when at least one portal field changed.
            if (portalFieldDiffs.size() > 0) {
                AdminAuditHistoryUtil.removeOldValuesForBooleanData(portalFieldDiffs);
                HashMap<String, Object> paramMap = AdminAuditHistoryUtil.getParamMapForAdminAudit("edit", "application_setting", Long.valueOf(1L), null);
                AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(portalFieldDiffs, null, paramMap);
            }
        } else if ("view".equals(mode) || "viewESM".equals(mode)) {
            try {
                logger.log(Level.FINE, " Inside Default Settings.......... ");
                // Kept for the sdDnsName attribute set later, after the date-time attributes.
                String webUrl = ServiceDeskUtil.getInstance().getSDWebUrl();
                boolean showFreeAnswers = ServiceDeskUtil.getInstance().showFreeAnswers();
                settings.setShowFreeAnswers(Boolean.valueOf(showFreeAnswers).toString());
                String logcheck = GlobalConfigUtil.getInstance().getGlobalConfigValue("LogLogo", "SetLoglogo");
                settings.setLogCheck(logcheck);
                String headcheck = GlobalConfigUtil.getInstance().getGlobalConfigValue("HeadLogo", "SetHeadLogo");
                settings.setHeadCheck(headcheck);
                String showTask = ServiceDeskUtil.getInstance().showTask();
                settings.setTaskShow(showTask);
                // The base currency JSON supplies id, code, symbol and name. The page shows
                // "name-code", for example a name and code joined by a hyphen.
                JSONObject jsonObject = new CurrencyUtil().getBaseCurrencyJson();
                Long baseCurrencyId = (Long) jsonObject.get("baseCurrencyId");
                String baseCurrencyCode = (String) jsonObject.get("baseCurrencyCode");
                String baseCurrencySymbol = (String) jsonObject.get("baseCurrencySymbol");
                String baseCurrency = (String) jsonObject.get("baseCurrencyName") + "-" + (String) jsonObject.get("baseCurrencyCode");
                request.setAttribute("baseCurrency", baseCurrency);
                settings.setCurrency(baseCurrencyId.toString());
                settings.setCurrencySymbol(baseCurrencySymbol);
                // Restricted-field settings for requesters and technicians are loaded only for
                // 'view'.
                if ("view".equals(mode)) {
                    handleViewOperationOfRestrictedFields(settings, request, true);
                    handleViewOperationOfRestrictedFields(settings, request, false);
                }
                // Boolean flags are turned into "true" or "false" strings because the form holds
                // them as text.
                boolean isDynamicUserAddition = ServiceDeskUtil.getInstance().isDynamicUserAdditionEnabled();
                String addUser = "true";
                if (!isDynamicUserAddition) {
                    addUser = "false";
                }
                settings.setAddUser(addUser);
                String localAuth = "true";
                boolean isLocalAuth = ServiceDeskUtil.getInstance().isLocalAuthenticationEnabled();
                if (!isLocalAuth) {
                    localAuth = "false";
                }
                settings.setLocalAuth(localAuth);
                String emailIDBased = "true";
                boolean isEmailIDBased = ServiceDeskUtil.getInstance().isEmailIDBasedUserImportEnabled();
                if (!isEmailIDBased) {
                    emailIDBased = "false";
                }
                settings.setEmailIDBased(emailIDBased);
                if (!ServiceDeskUtil.getInstance().isAssetBuild()) {
                    String selectAsset = "true";
                    boolean isAutoAssetSelect = isAutoAssetSelectEnabled();
                    if (!isAutoAssetSelect) {
                        selectAsset = "false";
                    }
                    settings.setSelectAsset(selectAsset);
                    if (getProcessEmailFromNewUser()) {
                        settings.setProcessEmailFromNewUser("true");
                    } else {
                        settings.setProcessEmailFromNewUser("false");
                    }
                    String notificationPreferenceEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("ISENABLED", "NOTIFICATION_PREFERENCES");
                    settings.setAllowNotificationPreferencesModification(notificationPreferenceEnabled);
                    settings.setHideGPTConfigurations(getHideGPTIntegrations());
                }
                // The "true" default is replaced by the stored value. On an exception the form
                // field is left untouched and a failure message is added.
                String autoSugg = "true";
                try {
                    autoSugg = GlobalConfigUtil.getInstance().getGlobalConfigValue("IsEnabled", "ShowSuggestionsToRequesters");
                    settings.setAutoSuggestForRequesters(autoSugg);
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception while getting auto-suggest option value from cache:{0}", e);
                    ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
                }
                // Same pattern: the stored value replaces the default, or the form is left as is
                // on error.
                String statusComment = "false";
                try {
                    statusComment = GlobalConfigUtil.getInstance().getGlobalConfigValue("mandatory", "StatusChangeReason");
                    settings.setStatusCommentForRequest(statusComment);
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception while getting status comment mandatory option value from cache:{0}", e);
                    ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
                }
                // Failures here are only logged; the form keeps its current value.
                try {
                    String cleanClosedWoSystemNotificationEnabled = StabilityGlobalConfigUtil.getInstance().getStabilityConfigValue("ISENABLED", "CleanClosedWOSystemNotification");
                    settings.setCleanClosedWOSystemNotificationEnabled(cleanClosedWoSystemNotificationEnabled);
                } catch (Exception ex) {
                    logger.log(Level.INFO, "Exception occured while getting cleanClosedWoSystemNotificationEnabled option enabled or not from StabilityGlobalconfig :  {0}", ex);
                }
                String isApprovalRequiresLogin = "false";
                try {
                    isApprovalRequiresLogin = GlobalConfigUtil.getInstance().getGlobalConfigValue("RequiresLogin", "ApprovalAction");
                    settings.setApprovalRequiresLogin(isApprovalRequiresLogin);
                } catch (Exception ex) {
                    logger.log(Level.INFO, "Exception occured while getting approval action through login is enablled or not. :  {0} ", ex);
                }
                // Auto-approval flags default to false when their read fails, and are set on the
                // form either way.
                if (!ServiceDeskUtil.getInstance().isAssetBuild()) {
                    boolean isApproveIfRequesterIsAppr = false;
                    try {
                        isApproveIfRequesterIsAppr = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("ApproveIfRequesterIsAppr", "AutoApprovalAction"));
                    } catch (Exception ex) {
                        logger.log(Level.INFO, "Exception occured while getting approval automation is enabled or not for previous stage approvers. :  {0} ", ex);
                    }
                    settings.setApproveIfRequesterIsAppr(isApproveIfRequesterIsAppr);
                    boolean isApproveIfAlreadyApproved = false;
                    try {
                        isApproveIfAlreadyApproved = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("ApproveIfAlreadyApproved", "AutoApprovalAction"));
                    } catch (Exception ex) {
                        logger.log(Level.INFO, "Exception occured while getting approval automation is enabled or not when requester is approver. :  {0} ", ex);
                    }
                    settings.setApproveIfAlreadyApproved(isApproveIfAlreadyApproved);
                }
                // The email-reply approval state comes from the bridge, while its acknowledgement
                // comes from GlobalConfig.
                if (!ServiceDeskUtil.getInstance().isAssetBuild()) {
                    try {
                        AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                        String approvalReplyActionEnabled = sdpBridge.getApprovalPrediction();
                        settings.setApprovalReplyActionEnabled(approvalReplyActionEnabled);
                        request.setAttribute("approvalReplyActionEnabled", approvalReplyActionEnabled);
                        String enableAcknowledgeNotification = GlobalConfigUtil.getInstance().getGlobalConfigValue("EnableAcknowledgeMentNotification", "ApprovalEmailReplyAction");
                        settings.setEnableAcknowledgeNotification(enableAcknowledgeNotification);
                    } catch (Exception ex) {
                        logger.log(Level.INFO, "Exception occured while getting approval through email reply option enabled or not : {0}", ex);
                    }
                }
                // ServiceDeskUtil supplies the week start day directly.
                String weekStartDay = ServiceDeskUtil.getInstance().getWeekStartDay();
                settings.setWeekStartDay(weekStartDay);
                // QuickCreate defaults to enabled when no row exists. With a row, only the exact
                // value "true" counts as enabled.
                boolean isEnabled = true;
                Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "PortalSettings", QueryConstants.EQUAL);
                Criteria crit1 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "QuickCreate", QueryConstants.EQUAL);
                DataObject dataObject = DataAccessUtil.getInstance().get("GlobalConfig", crit.and(crit1));
                // containsTable is false when the query matched no row.
                if (dataObject.containsTable("GlobalConfig")) {
                    String isSelected = (String) dataObject.getFirstValue("GlobalConfig", "PARAMVALUE");
                    if (isSelected.equals("true")) {
                        isEnabled = true;
                    } else {
                        isEnabled = false;
                    }
                }
                // Written to the form as a string to match the other toggle fields.
                if (isEnabled) {
                    settings.setQuickCreate("true");
                } else {
                    settings.setQuickCreate("false");
                }
                boolean isDynamicLoginAddition = ServiceDeskUtil.getInstance().isDynamicUserLoginEnabled();
                String addLogin = "true";
                if (!isDynamicLoginAddition) {
                    addLogin = "false";
                }
                settings.setAddLogin(addLogin);
                // Each of the following options shows "true" only for the exact stored string
                // "true"; null or any other value shows "false".
                String reqReOpenOption = ServiceDeskUtil.getInstance().getReqReOpenOption();
                if (reqReOpenOption != null && reqReOpenOption.equals("true")) {
                    settings.setReqReOpenOption("true");
                } else {
                    settings.setReqReOpenOption("false");
                }
                String stopTimer = ServiceDeskUtil.getInstance().getStopTimer();
                if (stopTimer != null && stopTimer.equals("true")) {
                    settings.setStopTimer("true");
                } else {
                    settings.setStopTimer("false");
                }
                // Left unset on the form when no status is stored.
                Long stopTimerStatus = ServiceDeskUtil.getInstance().getStopTimerStatus();
                if (stopTimerStatus != null) {
                    settings.setStopTimerStatus(stopTimerStatus.toString());
                    request.setAttribute("stopTimerStatus", stopTimerStatus.toString());
                }
                String showApprovalTab = ServiceDeskUtil.getInstance().getShowApprovalTab();
                if (showApprovalTab != null && showApprovalTab.equals("true")) {
                    settings.setShowApprovalTab("true");
                } else {
                    settings.setShowApprovalTab("false");
                }
                String reqCloseOption = ServiceDeskUtil.getInstance().getReqCloseOption();
                if (reqCloseOption != null && reqCloseOption.equals("true")) {
                    settings.setReqCloseOption("true");
                } else {
                    settings.setReqCloseOption("false");
                }
                String onholdOption = ServiceDeskUtil.getInstance().getOnholdOption();
                if (onholdOption != null && onholdOption.equals("true")) {
                    settings.setOnholdOption("true");
                } else {
                    settings.setOnholdOption("false");
                }
                // Passed through unchanged; the form shows whatever is stored, including null.
                String approvalRestrictionType = ServiceDeskUtil.getInstance().getGlobalApprovalRestrictionType();
                settings.setApprovalRestrictionType(approvalRestrictionType);
                String advancedApprovalRestriction = ServiceDeskUtil.getInstance().getAdvancedApprovalRestriction();
                settings.setAdvancedApprovalRestriction(advancedApprovalRestriction);
                String reqGlobalReOpenOption = ServiceDeskUtil.getInstance().getGlobalReqReOpenOption();
                // Maps the stored option back to one of four form values. Null or an unknown value
                // shows "Always". Only TimePeriod loads the reopen age, with "0" on the form when
                // none is stored.
                if (reqGlobalReOpenOption != null && reqGlobalReOpenOption.equals("New")) {
                    settings.setReqGlobalReOpenOption("New");
                } else if (reqGlobalReOpenOption != null && reqGlobalReOpenOption.equals("Never")) {
                    settings.setReqGlobalReOpenOption("Never");
                } else if (reqGlobalReOpenOption != null && reqGlobalReOpenOption.equals("TimePeriod")) {
                    settings.setReqGlobalReOpenOption("TimePeriod");
                    String reopenAge = ServiceDeskUtil.getInstance().getReOpenAgingConf();
                    if (reopenAge == null) {
                        settings.setReOpenAge("0");
                    } else {
                        settings.setReOpenAge(reopenAge);
                    }
                    request.setAttribute("reopenAge", reopenAge);
                } else {
                    settings.setReqGlobalReOpenOption("Always");
                }
                // Inverse of setReqSearchDetails: "RequesterOnly" shows "false", while "All", null
                // or anything else shows "true".
                String reqSearch = ServiceDeskUtil.getInstance().getReqSearchOption();
                String solSelfApprove = getSol_SelfApprove();
                settings.setSolSelfApprove(solSelfApprove);
                settings.setHideSolutionToReq(getHideSolutionToReq());
                settings.setHideForwardSolutionToReq(getHideForwardSolutionToReq());
                if (reqSearch != null && reqSearch.equals("RequesterOnly")) {
                    settings.setReqSearch("false");
                } else {
                    settings.setReqSearch("true");
                }
                // A null language shows as "default", the same value setDefaultSystemLanguage
                // stores for languages not in the selected list.
                String language = ServiceDeskUtil.getInstance().getSystemLanguage();
                if (language == null) {
                    language = "default";
                }
                settings.setChooseLanguage(language);
                // Time zone, date format and time format come from stored defaults and prefill the
                // date-time section.
                String appTimeZone = TimeZoneUtil.getInstance().retrieveTimeZone();
                settings.setAppTimeZone(appTimeZone);
                ServiceDeskUtil.getInstance();
                String appDateFormat = ServiceDeskUtil.getDefaultDateFormat();
                settings.setAppDateFormat(appDateFormat);
                ServiceDeskUtil.getInstance();
                String appTimeFormat = ServiceDeskUtil.getDefaultTimeFormat();
                settings.setAppTimeFormat(appTimeFormat);
                // Each overwrite flag is parsed for the form, where null or any text but "true"
                // gives false. The raw string also goes into a request attribute.
                String langOverwrite = GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_OVERWRITE", "LANGUAGE");
                settings.setLangOverwrite(Boolean.parseBoolean(langOverwrite));
                request.setAttribute("langOverwrite", langOverwrite);
                String siteTimezoneOverwrite = GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_SITE_OVERWRITE", "TIMEZONE");
                settings.setSiteTimezoneOverwrite(Boolean.parseBoolean(siteTimezoneOverwrite));
                request.setAttribute("siteTimezoneOverwrite", siteTimezoneOverwrite);
                String personalizeTimezoneOverwrite = GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_PERSONALIZE_OVERWRITE", "TIMEZONE");
                settings.setPersonalizeTimezoneOverwrite(Boolean.parseBoolean(personalizeTimezoneOverwrite));
                request.setAttribute("personalizeTimezoneOverwrite", personalizeTimezoneOverwrite);
                String dateFormatOverwrite = GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_OVERWRITE", "DATE_FORMAT");
                settings.setDateFormatOverwrite(Boolean.parseBoolean(dateFormatOverwrite));
                request.setAttribute("dateFormatOverwrite", dateFormatOverwrite);
                String timeFormatOverwrite = GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_OVERWRITE", "TIME_FORMAT");
                settings.setTimeFormatOverwrite(Boolean.parseBoolean(timeFormatOverwrite));
                request.setAttribute("timeFormatOverwrite", timeFormatOverwrite);
                logger.log(Level.FINE, "globalconfig values are language:{0},timezone:{1},dateformat:{2},timeformat{3},langOverwrite:{4},siteTimezoneOverwrite:{5},personalizeTimezoneOverwrite:{6},dateFormatOverwrite:{7},timeFormatOverwrite:{8}", new String[]{language, appTimeZone, appDateFormat, appTimeFormat, langOverwrite, siteTimezoneOverwrite, personalizeTimezoneOverwrite, dateFormatOverwrite, timeFormatOverwrite});
                // Adds the current defaults, sample formatted dates and the option lists the
                // date-time section needs.
                setRequestObject(request);
                request.setAttribute("sdDnsName", webUrl);
                // Inverse of setRequesterDetails. "Hide" or an unknown value leaves the form field
                // unchanged. Only two of the three choices are also exposed as the reqdetail
                // attribute.
                String reqdetail = ServiceDeskUtil.getInstance().getReqDetailOption();
                if (reqdetail != null) {
                    if (reqdetail.equals("ShowAndEdit")) {
                        settings.setReqDetail("showandedit");
                        request.setAttribute("reqdetail", "showandedit");
                    } else if (reqdetail.equals("ShowTab")) {
                        settings.setReqDetail("show");
                    } else if (reqdetail.equals("ShowTabWithAdditionalFields")) {
                        settings.setReqDetail("showWithAdditionalFields");
                        request.setAttribute("reqdetail", "showWithAdditionalFields");
                    }
                }
                // Exposed only when at least one portal has allowed roles.
                JSONArray portalAllowRoles = getPortalListForUserAdd();
                if (portalAllowRoles != null && portalAllowRoles.length() > 0) {
                    request.setAttribute("portalList", portalAllowRoles);
                }
                // Inverse of the edit-type mapping in the update branch: "IncidentAndService"
                // ticks both boxes.
                String editType = ServiceDeskUtil.getInstance().getGlobalConfigParamValue("RequesterFeatures", "EDIT_REQUEST_TYPE");
                if ("IncidentAndService".equals(editType)) {
                    settings.setEditIncident("Incident");
                    settings.setEditService("Service");
                } else if ("Incident".equals(editType)) {
                    settings.setEditIncident(editType);
                } else if ("Service".equals(editType)) {
                    settings.setEditService(editType);
                }
                // "Requesters" ticks both cost boxes, "Approvers" ticks only the approver box, and
                // "None" or null ticks neither.
                String userAllowed = ServiceDeskUtil.getInstance().getGlobalConfigParamValue("ServiceCost", "UserTypesToView");
                if ("Requesters".equals(userAllowed)) {
                    settings.setShowCostToReq(true);
                    settings.setShowCostToApprover(true);
                } else if ("Approvers".equals(userAllowed)) {
                    settings.setShowCostToApprover(true);
                }
                // SHOWWSOFREQINSS is read from the first DefaultConfigValue row; the update path
                // writes every row with the same value.
                DataObject dcvDO = DBUtilities.getInstance().getRows("DefaultConfigValue", null);
                if (dcvDO.containsTable("DefaultConfigValue")) {
                    Row row = dcvDO.getFirstRow("DefaultConfigValue");
                    Boolean showAssocWSbool = (Boolean) row.get("SHOWWSOFREQINSS");
                    if (showAssocWSbool != null) {
                        settings.setShowAssocWS(showAssocWSbool.toString());
                    }
                }
                // A failed read of the remote control flag is only logged, and the form keeps its
                // value.
                try {
                    Criteria remoteCr1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "Role", QueryConstants.EQUAL);
                    Criteria remoteCr2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "Allow Remote Control Access", QueryConstants.EQUAL);
                    DataObject remDO = DataAccessUtil.getInstance().get("GlobalConfig", remoteCr1.and(remoteCr2));
                    if (remDO.containsTable("GlobalConfig")) {
                        String remFlag = (String) remDO.getFirstValue("GlobalConfig", "PARAMVALUE");
                        settings.setRemoteDA(remFlag);
                    }
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception while saving the Remote Control Access ", e);
                }
                // Unboxed directly, so a null from showProjAssociationtoRequester throws and ends
                // the view load.
                Boolean reqProjOption = ServiceDeskUtil.getInstance().showProjAssociationtoRequester();
                if (reqProjOption) {
                    settings.setReqProjectOption("true");
                } else {
                    settings.setReqProjectOption("false");
                }
                try {
                    String showSiteDetails = GlobalConfigUtil.getInstance().getGlobalConfigValue("SHOW_SITE_DETAILS", "RequestFeatures");
                    settings.setShowSiteDetails(showSiteDetails);
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception while setting 'SHOW_SITE_DETAILS' ", e);
                }
                try {
                    String mergeEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("MERGE_INCIDENT_SERVICE", "SSP");
                    settings.setMergeTemplates(mergeEnabled);
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception while setting 'MERGE_INCIDENT_SERVICE' ", e);
                }
                try {
                    String isDefaultTemplateDisabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("DISABLE_DEFAULT_REQUEST_TEMPLATE", "SSP");
                    settings.setDisableDefaultTemplate(isDefaultTemplateDisabled);
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception while setting 'DISABLE_DEFAULT_REQUEST_TEMPLATE' ", e);
                }
                // Same feature condition as the update branch; true means the SDGuest role does
                // not imply ViewRequestHistory.
                if (ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.IS_HIDE_REQ_HISTORY_FOR_REQUESTER_ENABLED) {
                    settings.setHideReqHistoryForRequester(getHidePermissionToReq("ViewRequestHistory", "SDGuest"));
                }
                // Trash and version limits are loaded only outside asset builds, matching where
                // they are saved.
                if (!ServiceDeskUtil.getInstance().isAssetBuild()) {
                    try {
                        String trashRequestTimeLimit = GlobalConfigUtil.getInstance().getGlobalConfigValue("DELETION_TIME_LIMIT", "TRASHED_REQUEST");
                        settings.setTrashTimeLimit(trashRequestTimeLimit);
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Exception while setting 'DELETION_TIME_LIMIT' ", e);
                    }
                    try {
                        // "2" is passed as the fallback, the same default the save path uses when
                        // no value is posted.
                        String deleteLimit = GlobalConfigUtil.getInstance().getGlobalConfigValue("OH_VERSIONS_DELETION_DURATION", "OPERATIONAL_HOURS", "2");
                        settings.setOhVersionDeleteLimit(deleteLimit);
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Exception while setting 'DELETION_TIME_LIMIT' ", e);
                    }
                }
                try {
                    String historyRecordsLimit = GlobalConfigUtil.getInstance().getGlobalConfigValue("HISTORY_LIMIT", "ADMIN_HISTORY");
                    settings.setHistoryRecordsLimit(historyRecordsLimit);
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception while setting 'HISTORY_LIMIT' ", e);
                }
                try {
                    // "DueBy" is the fallback when no backup technician behaviour is stored.
                    String backupTechConfig = GlobalConfigUtil.getInstance().getGlobalConfigValue("Behaviour", "BackupTech", "DueBy");
                    settings.setBackupTechConfiguration(backupTechConfig);
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception while setting 'BackupTech Behaviour' ", e);
                }
                // Reads the bad-login limit and the lock interval of the fixed profile. Both are
                // cast to Integer and equals is called on the limit, so a missing row or value
                // ends the view load.
                if (!ServiceDeskUtil.getInstance().isAssetBuild()) {
                    boolean isEnabledAccLocked = true;
                    DataObject dObject = getAccountLockedDO();
                    logger.log(Level.FINE, " Data Object {0}", dObject);
                    Row alloweBadLoginrow = dObject.getRow("AaaAccAdminProfile");
                    Integer allowedBadLogin = (Integer) alloweBadLoginrow.get("ALLOWED_BADLOGIN");
                    settings.setNoOfTries(allowedBadLogin);
                    Row intervalRow = dObject.getRow("AaaPasswordProfile");
                    Integer lockedInterval = (Integer) intervalRow.get("UPDATE_INTERVAL");
                    settings.setTimePeriod(lockedInterval);
                    // Example: ALLOWED_BADLOGIN of -1 shows locking disabled, and 5 shows it
                    // enabled with 5 tries.
                    if (allowedBadLogin.equals(DISABLE_ACCOUNTLOCKED)) {
                        isEnabledAccLocked = false;
                    }
                    settings.setEnableAccountLocked(isEnabledAccLocked);
                }
                // The show-all-sites flag is loaded only on MSP or SCP setups.
                if (ServiceDeskUtil.isMSPOrSCP()) {
                    settings.setShowAllSites(ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("Requester_WOAssetView", "View_All_Sites"));
                }
                // Unboxed directly; null would throw and end the view load.
                Boolean allowMobileAppsForRequester = SDPAPIUtil.getInstance().getAllowMobileAppsForRequester();
                if (allowMobileAppsForRequester) {
                    settings.setAllowMobileAppsForRequester("true");
                } else {
                    settings.setAllowMobileAppsForRequester("false");
                }
                if (ServiceDeskUtil.isMSPOrSCP() && FeatureConfigurator.IS_WORKLOG_TYPE_MANDATORY_ENABLED) {
                    boolean worklogTypeMandatory = ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("Worklog", "Mandate_WorklogType");
                    settings.setWorklogTypeMandatory(worklogTypeMandatory);
                }
                // Skipped for viewESM. These read the worklog settings of base_task only, which
                // the update path writes to all entity types at once.
                if (!"viewESM".equals(mode)) {
                    String inc_nonoperationalhours = String.valueOf(CommonUtil.getInstance().isConfigSupported("include_nonoperational_hours", "base_task", "worklogs"));
                    settings.setInc_nonOperationalHours(inc_nonoperationalhours);
                    String autoFillStartEndTime = String.valueOf(CommonUtil.getInstance().isConfigSupported("autofill_startend_time", "base_task", "worklogs"));
                    settings.setAutoFillStartEndTime(autoFillStartEndTime);
                }
                // Read without a try, so an exception here ends the view load.
                String nonLoginValue = GlobalConfigUtil.getInstance().getGlobalConfigValue("SOLUTION_VIEW_NONLOGIN", "SOLUTIONS_NONLOGIN");
                settings.setAllowNonLoginSolutionView(nonLoginValue);
                String approvalPreview = ServiceDeskUtil.getInstance().getGlobalConfigParamValue("ApprovalPreview", "DEFAULT_VIEW");
                settings.setApprovalPreview(approvalPreview);
                String printPreview = ServiceDeskUtil.getInstance().getGlobalConfigParamValue("PrintPreview", "DEFAULT_VIEW");
                settings.setPrintPreview(printPreview);
                String allowRTCreate = GlobalConfigUtil.getInstance().getGlobalConfigValue("AllowCRUDToTech", "Reply_Template");
                settings.setAllowTechCreateReplyTemplate(allowRTCreate);
                String notificationPreferences = GlobalConfigUtil.getInstance().getGlobalConfigValue("ISENABLED", "NOTIFICATION_PREFERENCES");
                settings.setAllowNotificationPreferencesModification(notificationPreferences);
                String loginCloseAllowed = GlobalConfigUtil.getInstance().getGlobalConfigValue("RequiresLogin", "REQUEST_CLOSE");
                settings.setAllowLoginClose(loginCloseAllowed);
                // Writes the value just loaded onto the form back to config unchanged, through the
                // same path the update branch uses.
                fetchAndSetNotificationPreferencesModification(settings);
                // Move settings show the stored status only when it is not "-1" and is still a
                // completed status.
                try {
                    String moveConfiguration = GlobalConfigUtil.getInstance().getGlobalConfigValue("Delete_Or_Retain", "Request_Move");
                    settings.setMoveConfiguration(moveConfiguration);
                    HashMap allcompletedMap = new HashMap();
                    AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                    allcompletedMap = sdpBridge.getAllCompletedStatus(true);
                    String moveStatus = GlobalConfigUtil.getInstance().getGlobalConfigValue("Move_Status", "Request_Move");
                    settings.setMoveStatus(moveStatus);
                    // Checked in this order so the "-1" reset value never reaches new Long; a
                    // non-numeric stored value throws and is caught below.
                    if (!"-1".equals(moveStatus) && moveStatus != null && allcompletedMap.containsKey(new Long(moveStatus))) {
                        request.setAttribute("selectStatusAfterMove", moveStatus);
                        // The closure code is shown only for the Closed status and only when it is
                        // still an active closure code.
                        if (sdpBridge.getStatusId("Closed").equals(new Long(moveStatus))) {
                            Hashtable closureCode = sdpBridge.getAllActiveRequestClosureCodes();
                            String moveClosureCode = GlobalConfigUtil.getInstance().getGlobalConfigValue("Move_Closure_Code", "Request_Move");
                            if (moveClosureCode != null) {
                                Long moveClosureCodeId = new Long(moveClosureCode);
                                if (closureCode.keySet().contains(moveClosureCodeId)) {
                                    settings.setMoveClosureCode(moveClosureCode);
                                    request.setAttribute("closureCodeAfterMove", moveClosureCode);
                                }
                            }
                        }
                    }
                    // Not reached when the code above throws, so the page then gets no
                    // completed-status list.
                    request.setAttribute("allCompletedStatus", allcompletedMap);
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.log(Level.SEVERE, "Exception while saving the move request settings ", e);
                }
                // Any value other than "true", in any case, shows the option as off.
                String allowCancelDirectly = GlobalConfigUtil.getInstance().getGlobalConfigValue("AllowToCancelDirectly", "RequesterFeatures");
                settings.setAllowCancelRequestDirectly("true".equalsIgnoreCase(allowCancelDirectly));
                try {
                    boolean mandateApprovalComments = ServiceDeskUtil.getInstance().isMandateApprovalComments();
                    settings.setMandateApprovalComments(mandateApprovalComments);
                    String actionNameForMandateComments = ServiceDeskUtil.getInstance().getGlobalConfigParamValue("ApprovalAction", "ActionNameForMandateComments");
                    settings.setActionNameForMandateComments(actionNameForMandateComments);
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception while getting mandateApprovalComments {0}", e);
                    ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
                }
                // mode is non-null here because it matched 'view' or 'viewESM'.
                if (mode.equals("view")) {
                    Boolean openNotificationAsNewTab = ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("Notification", "OpenNotificationAsNewTab");
                    settings.setOpenNotificationAsNewTab(openNotificationAsNewTab);
                }
            } catch (Exception e) {
                // Ends the view load at the first failing unguarded read; the form keeps whatever
                // was set before that point.
                e.printStackTrace();
                logger.log(Level.SEVERE, "Exception while saving the settings ", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Self-Service Portal", "Error while saving the Self-Service Portal settings.", e.toString(), 1, 2);
            }
        }
        // Self-service approval config is exposed on every mode for MSP or SCP setups with
        // unapproved requesters; setGCDataInRequest checks the same condition again.
        if (ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.isUnapprovedRequesterEnabled()) {
            setGCDataInRequest(request);
        }
        // viewESM shares the view branch but renders the organization-level page.
        if ("viewESM".equals(mode)) {
            returnPage = "applicationSettingsPage";
        }
        // A null returned by findForward depends on the mapping configuration; both names used
        // here are fixed strings.
        return mapping.findForward(returnPage);
    }

    
   
  /**
   * Rewrites a text file in place. Every line containing toBeModified is replaced as a whole by
   * toBeModified followed by toBeAddedContent, while other lines are kept. Lines are joined with
   * the platform separator, so the file always ends with one. Example: toBeModified "a=" and
   * toBeAddedContent "1" turn the line "x a=0" into "a=1". A missing file is printed and the
   * method returns without writing; other IO errors propagate after the finally block closes what
   * was opened.
   */
  private void modifyFile(File file, String toBeModified, String toBeAddedContent) throws IOException {
        FileReader fr = null;
        BufferedReader br = null;
        BufferedWriter bw = null;
        FileWriter fw = null;
       
            try {
                // Uses the platform separator instead of the file's own, so line endings may
                // change on rewrite.
                String eol = System.getProperty("line.separator");
                // Open the given file
                fr = new FileReader(file);
                br = new BufferedReader(fr);

                String line;
                // All lines are collected before the writer opens, because FileWriter truncates
                // the file on open and reading after that would see an empty file.
                StringBuilder newContent = new StringBuilder("");
                // Replace every line containing toBeModified with toBeModified + toBeAddedContent.
                while ((line = br.readLine()) != null) {
                    // Matches on containment, so every line with the text anywhere is replaced,
                    // not only the first one.
                    if (line.contains(toBeModified)) {
                        newContent.append(toBeModified + toBeAddedContent);
                    } else {
                        newContent.append(line);
                    }
                    // Added after every line, including the last.
                    newContent.append(eol);
                }

                // Open the given file to write the modified config file.
                fw = new FileWriter(file);
                bw = new BufferedWriter(fw);
                bw.write(newContent.toString());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // Returning here still runs the finally block, which closes the reader if it was
                // opened.
                return;
            }
            finally
            {
                // Closing the buffered wrappers also closes the underlying reader and writer.
                // Closing bw flushes the buffer; without it the new content might not reach the
                // file.
                if(br!=null)
                {
                    br.close();
                }
                if(bw!=null)
                {
                    bw.close();
                }
            }
      
    }

  
  
   /**
    * Upserts Other_Solutions/FREEANSWERS_LINK with the given value. A null value reads the row but
    * changes nothing.
    */
   private void setShowFreeAnswers(String showFreeAnswers) throws Exception{
        Criteria crit1 =null, crit2= null, criteria= null;
        Column column1 = Column.getColumn("GlobalConfig","CATEGORY");
        Column column2 = Column.getColumn("GlobalConfig","PARAMETER");
        crit1= new Criteria(column1,"Other_Solutions",QueryConstants.EQUAL);
        crit2= new Criteria(column2,"FREEANSWERS_LINK",QueryConstants.EQUAL);
        criteria=crit1.and(crit2);
        
        DataObject serverDO = DataAccessUtil.getInstance().get("GlobalConfig",criteria);
        logger.log(Level.FINE, "serverDO : {0}", serverDO);
        // Null means the option was not posted, so the stored value is kept.
        if(showFreeAnswers != null){
            // isEmpty means no row matched, so a new row is added to the same DataObject and
            // saved.
            if (serverDO.isEmpty()) {
                Row nameRow = new Row("GlobalConfig");
                nameRow.set("CATEGORY","Other_Solutions");
                nameRow.set("PARAMETER","FREEANSWERS_LINK");
                nameRow.set("PARAMVALUE",showFreeAnswers);
                serverDO.addRow(nameRow);
                ResourcesUtil.getInstance().add(serverDO);
            } else {
                // Sets PARAMVALUE on the fetched row and saves the DataObject back.
                serverDO.set("GlobalConfig", "PARAMVALUE" ,showFreeAnswers);
                ResourcesUtil.getInstance().update(serverDO);
            }
        } 
    }

    
    /**
     * Upserts RequesterFeatures/RequesterTask with the given value. Null leaves the stored value
     * unchanged.
     */
    private void setTaskDetails(String showTask) throws Exception 
    {
        Criteria crit1 =null, crit2= null, criteria= null;
        Column column1 = Column.getColumn("GlobalConfig","CATEGORY");
        Column column2 = Column.getColumn("GlobalConfig","PARAMETER");
        crit1= new Criteria(column1,"RequesterFeatures",QueryConstants.EQUAL);
        crit2= new Criteria(column2,"RequesterTask",QueryConstants.EQUAL);
        criteria=crit1.and(crit2);

        DataObject serverDO = DataAccessUtil.getInstance().get("GlobalConfig",criteria);
        logger.log(Level.INFO, "serverDO  of task details : {0}", serverDO);
        // Null leaves the stored value unchanged; any other string, including an empty one, is
        // stored as given.
        if(showTask != null){
            if (serverDO.isEmpty()) {
                Row nameRow = new Row("GlobalConfig");
                nameRow.set("CATEGORY","RequesterFeatures");
                nameRow.set("PARAMETER","RequesterTask");
                nameRow.set("PARAMVALUE",showTask);
                serverDO.addRow(nameRow);
                ResourcesUtil.getInstance().add(serverDO);
            } else {
                serverDO.set("GlobalConfig", "PARAMVALUE" ,showTask);
                ResourcesUtil.getInstance().update(serverDO);
            }
        }
    }

    
    /**
     * Converts the form value to the stored search scope and upserts
     * RequesterFeatures/RequesterSearch.
     */
    private void setReqSearchDetails(String reqSearch) throws Exception 
    {
        Criteria crit1 =null, crit2= null, criteria= null;
        Column column1 = Column.getColumn("GlobalConfig","CATEGORY");
        Column column2 = Column.getColumn("GlobalConfig","PARAMETER");
        crit1= new Criteria(column1,"RequesterFeatures",QueryConstants.EQUAL);
        crit2= new Criteria(column2,"RequesterSearch",QueryConstants.EQUAL);
        criteria=crit1.and(crit2);

        DataObject serverDO = DataAccessUtil.getInstance().get("GlobalConfig",criteria);
        // Null changes nothing.
        if(reqSearch != null){
            // Example: "true" stores "All"; "false", "" or "yes" stores "RequesterOnly".
            if("true".equals(reqSearch))
            {
                reqSearch = "All";
            }
            else
            {
                reqSearch = "RequesterOnly";
            }
            if (serverDO.isEmpty()) {
                Row nameRow = new Row("GlobalConfig");
                nameRow.set("CATEGORY","RequesterFeatures");
                nameRow.set("PARAMETER","RequesterSearch");
                nameRow.set("PARAMVALUE",reqSearch);
                serverDO.addRow(nameRow);
                ResourcesUtil.getInstance().add(serverDO);
            } else {
                serverDO.set("GlobalConfig", "PARAMVALUE" ,reqSearch);
                ResourcesUtil.getInstance().update(serverDO);
            }
        }
    }

    
    /**
     * Converts the form's requester-detail choice to the stored name and upserts
     * RequesterFeatures/RequesterDetail. Two of the choices are also echoed to the request as
     * reqdetail so the page keeps the selection.
     */
    private void setRequesterDetails(String reqdetail, HttpServletRequest request) throws Exception 
    {
        logger.log(Level.FINE, "in setRequesterDetails ");

        Criteria crit1 =null, crit2= null, criteria= null;
        Column column1 = Column.getColumn("GlobalConfig","CATEGORY");
        Column column2 = Column.getColumn("GlobalConfig","PARAMETER");
        crit1= new Criteria(column1,"RequesterFeatures",QueryConstants.EQUAL);
        crit2= new Criteria(column2,"RequesterDetail",QueryConstants.EQUAL);
        criteria=crit1.and(crit2);

        DataObject serverDO = DataAccessUtil.getInstance().get("GlobalConfig",criteria);
        
        // Mapping: showandedit to ShowAndEdit, show to ShowTab, showWithAdditionalFields to
        // ShowTabWithAdditionalFields, and null to Hide. Any other non-null string is stored
        // unchanged.
        if(reqdetail != null && reqdetail.equals("showandedit")) //No I18N
        { 
            reqdetail = "ShowAndEdit";
            request.setAttribute("reqdetail", "showandedit"); //No I18N
        }
        else if(reqdetail != null && reqdetail.equals("show")) //No I18N
        {
            reqdetail = "ShowTab";
        }
        else if(reqdetail != null && reqdetail.equals("showWithAdditionalFields")) //No I18N
        {
            reqdetail = "ShowTabWithAdditionalFields";
            request.setAttribute("reqdetail","showWithAdditionalFields");
        }
        else if(reqdetail == null) 
        {
            // A missing choice hides the requester details, unlike most setters here, where null
            // leaves the value unchanged.
            reqdetail = "Hide";
        } 
	  
        // Unlike the other upsert setters, this one writes even when the input was null, using the
        // Hide value.
        if (serverDO.isEmpty()) {
            Row nameRow = new Row("GlobalConfig");
            nameRow.set("CATEGORY","RequesterFeatures");
            nameRow.set("PARAMETER","RequesterDetail");
            nameRow.set("PARAMVALUE",reqdetail);
            serverDO.addRow(nameRow);
            ResourcesUtil.getInstance().add(serverDO);
        } else {
            serverDO.set("GlobalConfig", "PARAMVALUE" ,reqdetail);
            ResourcesUtil.getInstance().update(serverDO);
        }
    }

    
    /** 
     * To show only the associated assets for the requester in Requester Portal
     */
    private void updateShowOnlyAssociatedAssetsInSSP(SettingsForm settings,StringBuffer selfservBuf,HttpServletRequest request) throws Exception
    {
        try{
            // Null means the flag was not posted, so the column is left as it is, although the log
            // line is still appended.
            String showAssocWS = settings.getShowAssocWS();
            if(showAssocWS != null){
                // The update has no criteria, so every DefaultConfigValue row gets the flag; the
                // view branch reads it back from the first row.
                UpdateQueryImpl newSql = new UpdateQueryImpl("DefaultConfigValue");
                if("true".equals(showAssocWS) || "on".equals(showAssocWS)){  //No I18N
                    newSql.setUpdateColumn("SHOWWSOFREQINSS", Boolean.TRUE);
                }
                else{
                    newSql.setUpdateColumn("SHOWWSOFREQINSS", Boolean.FALSE);
                }
                ResourcesUtil.getInstance().update(newSql);
            }
            // This log line starts with a comma instead of a newline, so it joins the previous
            // line in the system log.
            selfservBuf.append(",Show WS associated to requester: \""+ showAssocWS + "\"");
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while saving the settings of Show Only Associated Assets",e);
            ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
        }
        
    }

    
    /* Sets the system language */   
    private void setSystemLanguage(String language) throws Exception
    {     
        Criteria crit1 = null, crit2 = null, criteria = null;
        Column column1 = Column.getColumn("GlobalConfig","CATEGORY");
        Column column2 = Column.getColumn("GlobalConfig","PARAMETER");
        crit1 = new Criteria(column1,"System",QueryConstants.EQUAL);
        crit2 = new Criteria(column2,"LANGUAGE",QueryConstants.EQUAL);
        criteria = crit1.and(crit2);
        
        DataObject serverDO = DataAccessUtil.getInstance().get("GlobalConfig",criteria);
        logger.log(Level.INFO, "serverDO : {0}", serverDO);
        // Null leaves the stored language as it is; setDefaultSystemLanguage never passes null,
        // because unknown values become "default".
        if(language != null){
            if (serverDO.isEmpty()) {
                Row nameRow = new Row("GlobalConfig");
                nameRow.set("CATEGORY","System");
                nameRow.set("PARAMETER","LANGUAGE");
                nameRow.set("PARAMVALUE",language);
                serverDO.addRow(nameRow);
                ResourcesUtil.getInstance().add(serverDO);
            } else {
                serverDO.set("GlobalConfig", "PARAMVALUE" ,language);
                ResourcesUtil.getInstance().update(serverDO);
            }
        }
    }

    /**
     * Sets SOLUTIONS_APPROVAL/SOLUTIONSELFAPPROVE. Only the exact strings "true" and "false"
     * change the value; anything else writes the row back unchanged. Every exception, including a
     * missing row or a null status, is logged at INFO and swallowed, so the caller never sees a
     * failure.
     */
    public void setSol_SelfApprove(String status) {
     try 
     {  
         // Selects all columns so the full row can be updated and saved back.
         SelectQuery sql = new SelectQueryImpl(Table.getTable("GlobalConfig"));
         sql.addSelectColumn(Column.getColumn("GlobalConfig","*"));
         Criteria c1 = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"SOLUTIONS_APPROVAL",QueryConstants.EQUAL);
         Criteria c2 = new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"SOLUTIONSELFAPPROVE",QueryConstants.EQUAL);
         Criteria criteria = c1.and(c2);
         sql.setCriteria(criteria);
             
         DataObject pmDO1 = DataAccessUtil.getInstance().get(sql);      
         // The first matching row is updated; there is no insert path when none exists.
         Row row1 = pmDO1.getFirstRow("GlobalConfig");
         // Compared case-sensitively, so "TRUE" leaves the stored value as it was.
         if(status.equals("true")) 
             row1.set("PARAMVALUE","true");
         else if(status.equals("false"))
             row1.set("PARAMVALUE","false");
      
         pmDO1.updateRow(row1);
         ResourcesUtil.getInstance().update(pmDO1);
    }  
    catch(Exception e) 
    {
         logger.log(Level.INFO, "ExceptionOccured while updating the Globalconfig"+e);
    }
 }

    /**
     * Returns "true" only when the stored value is "true" in any letter case. A missing row or any
     * other value returns "false".
     */
    public String getSol_SelfApprove() throws Exception
    {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("GlobalConfig"));
        sql.addSelectColumn(Column.getColumn("GlobalConfig", "GLOBALCONFIGID"));
        sql.addSelectColumn(Column.getColumn("GlobalConfig", "PARAMVALUE"));
        Criteria c1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),"SOLUTIONS_APPROVAL",QueryConstants.EQUAL);
        Criteria c2 = new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"SOLUTIONSELFAPPROVE",QueryConstants.EQUAL);
        Criteria criteria = c1.and(c2);
        sql.setCriteria(criteria);
             
        DataObject pmDO1 = DataAccessUtil.getInstance().get(sql);
        // containsTable is false when no row matched, which leads to the "false" default.
        if(pmDO1.containsTable("GlobalConfig"))
        {
             Row row1 = pmDO1.getFirstRow("GlobalConfig");
             String state = (String)row1.get("PARAMVALUE");
             // A row with a null PARAMVALUE would throw here and propagate to the caller.
             if(state.equalsIgnoreCase("true"))
                 return "true";
        }
        return "false";
    }

    
    /**
     * Reads from the GlobalConfig cache, not the database. Returns true unless the stored value is
     * "false" in any letter case, so a missing row or null value counts as enabled.
     */
    public boolean isAutoAssetSelectEnabled() throws Exception{
        boolean toReturn=true;
        
        DataObject dObj = ServiceDeskUtil.getInstance().getGlobalConfigCache();
        Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "AUTOASSIGN", QueryConstants.LIKE, false);
        Criteria criteria1 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "AUTOASSIGN_OF_ASSET_IN_REQUEST", QueryConstants.LIKE, false);
        Criteria criteria2 = criteria.and(criteria1);
        // getRow with criteria returns the matching cached row, or null when none matches, which
        // keeps the default of true.
        Row row=dObj.getRow("GlobalConfig", criteria2);
        
        if (row != null) {
           String selectAsset= (String)row.get("PARAMVALUE");
            // Example: "False" gives false, "no" or "" gives true.
            if(selectAsset!=null && selectAsset.equalsIgnoreCase("false")){
                toReturn =false;
            }
        }
        return toReturn;
    }

    
    /**
     * Same cache read and rules as isAutoAssetSelectEnabled: only a stored "false", in any case,
     * disables processing of email from new users.
     */
    public boolean getProcessEmailFromNewUser() throws Exception{
        boolean toReturn=true;
        
        DataObject dObj = ServiceDeskUtil.getInstance().getGlobalConfigCache();
        Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "EmailParsing", QueryConstants.LIKE, false);
        Criteria criteria1 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "Accept_Email_From_New_User", QueryConstants.LIKE, false);
        Criteria criteria2 = criteria.and(criteria1);
        Row row=dObj.getRow("GlobalConfig", criteria2);
        
        // A missing EmailParsing row keeps the default of true.
        if (row != null) {
           String processEmailFromNewUser= (String)row.get("PARAMVALUE");
            if(processEmailFromNewUser!=null && processEmailFromNewUser.equalsIgnoreCase("false")){
                toReturn =false;
            }
        }
        return toReturn;
    }

    /**
     * Boolean.parseBoolean returns true only for "true" in any case, so null or a missing value
     * gives false.
     */
    public boolean getNotificationPreferences() throws Exception{
        String notificationPreferenceEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("ISENABLED", "NOTIFICATION_PREFERENCES");
        return Boolean.parseBoolean(notificationPreferenceEnabled);
    }

    
    /**
     * Updates the matching EmailParsing row with the given value, null included. There is no
     * insert, so a missing row stays missing.
     */
    public void setProcessEmailFromNewUser(String value) throws Exception{
        
        // Uses the same LIKE criteria as getProcessEmailFromNewUser so both read and write the
        // same row.
        UpdateQueryImpl uq = new UpdateQueryImpl("GlobalConfig");
        Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "EmailParsing", QueryConstants.LIKE, false);
        Criteria criteria1 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "Accept_Email_From_New_User", QueryConstants.LIKE, false);
        Criteria criteria2 = criteria.and(criteria1);
        uq.setCriteria(criteria2);
        // The value is written as given; the view branch reads back anything but "false" as
        // enabled.
        uq.setUpdateColumn("PARAMVALUE", value);
        
        ResourcesUtil.getInstance().update(uq);
    }

    
    /**
     * Thin wrapper over GlobalConfigUtil that stores the value under
     * NOTIFICATION_PREFERENCES/ISENABLED.
     */
    public void setAllowNotificationPreferences(String value) throws Exception{
        GlobalConfigUtil.getInstance().updateGlobalConfigValue("ISENABLED", "NOTIFICATION_PREFERENCES", value);
    }

    /**
     * Normalizes and upserts RequestFeatures/SHOW_SITE_DETAILS. Null or empty input leaves the
     * stored value unchanged.
     */
    private void setShowSiteDetails(String showSiteDetails) throws Exception
    {

        Criteria crit1 =null, crit2= null, criteria= null;
        Column column1 = Column.getColumn("GlobalConfig","CATEGORY");
        Column column2 = Column.getColumn("GlobalConfig","PARAMETER");
        // These criteria pass false as their last argument, as the read through
        // getGlobalConfigValue in the view branch expects of the same row.
        crit1= new Criteria(column1,"RequestFeatures",QueryConstants.EQUAL,false);
        crit2= new Criteria(column2,"SHOW_SITE_DETAILS",QueryConstants.EQUAL,false);//Site details.
        criteria=crit1.and(crit2);

        DataObject serverDO = DataAccessUtil.getInstance().get("GlobalConfig",criteria);

        // Only non-empty input is saved; an empty string counts as not posted.
        if(showSiteDetails != null && !showSiteDetails.isEmpty()){
            // Example: "TRUE" stores "true", "on" stores "false".
            if(showSiteDetails.equalsIgnoreCase("true"))
            {
                showSiteDetails = "true";
            }
            else
            {
                showSiteDetails = "false";
            }
            // No matching row means a new one is added; otherwise the fetched row is updated.
            if (serverDO.isEmpty()) {
                Row nameRow = new Row("GlobalConfig");
                nameRow.set("CATEGORY","RequestFeatures");
                nameRow.set("PARAMETER","SHOW_SITE_DETAILS");
                nameRow.set("PARAMVALUE",showSiteDetails);
                serverDO.addRow(nameRow);
                ResourcesUtil.getInstance().add(serverDO);
            } else {
                serverDO.set("GlobalConfig", "PARAMVALUE" ,showSiteDetails);
                ResourcesUtil.getInstance().update(serverDO);
            }
        }
    }

    /**
     * Normalizes and upserts SSP/MERGE_INCIDENT_SERVICE. When an existing value changes while
     * custom catalog sorting is on, the reorder data is reset and sorting is turned off before the
     * new value is saved. Null or empty input changes nothing.
     */
    private void setMergeIncidentAndService(String mergeOption) throws Exception{
        
        Criteria crit1 = null, crit2 =null, criteria =null;
        Column column1 = Column.getColumn("GlobalConfig", "CATEGORY");
        Column column2 = Column.getColumn("GlobalConfig", "PARAMETER");
        crit1 = new Criteria(column1, "SSP",QueryConstants.EQUAL, false);
        crit2 =new Criteria(column2,"MERGE_INCIDENT_SERVICE",QueryConstants.EQUAL,false);
        criteria=crit1.and(crit2);
        
        DataObject serverDO = DataAccessUtil.getInstance().get("GlobalConfig",criteria);
        
        // Any non-empty value other than "true", in any case, is stored as "false".
        if(mergeOption !=null && !mergeOption.isEmpty()){
            if(mergeOption.equalsIgnoreCase("true")){
                mergeOption = "true";
            }
            else{
                mergeOption ="false";
            }
            if(serverDO.isEmpty()){
                Row nameRow = new Row("GlobalConfig");
                nameRow.set("CATEGORY","SSP");
                nameRow.set("PARAMETER","MERGE_INCIDENT_SERVICE");
                nameRow.set("PARAMVALUE",mergeOption);
                serverDO.addRow(nameRow);
                ResourcesUtil.getInstance().add(serverDO);
            }
            else{
                // The old value is read before the update so a real change can be detected.
                String oldMergeOption = (String) serverDO.getFirstValue("GlobalConfig","PARAMVALUE");
                String sortEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("Custom_Sort_Enabled","Request_Catalog");
                // A changed merge option invalidates any custom catalog ordering
                if(!mergeOption.equals(oldMergeOption)){
                    // A first insert never triggers the reset, because this check runs only when a
                    // row already exists.
                    if("true".equals(sortEnabled)){
                        AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) (Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance());
                        sdpBridge.resetReorderData();
                        GlobalConfigUtil.getInstance().updateGlobalConfigValue("Custom_Sort_Enabled","Request_Catalog","false");
                    }
                }
                // Saved after any reset so the order data and the merge option change together
                // within this call.
                serverDO.set("GlobalConfig", "PARAMVALUE" ,mergeOption);
                ResourcesUtil.getInstance().update(serverDO);
            }
        }
    }

    /**
     * Method to set the role implied to the parent role -
     * to make it act like the target role, or to delete the role imply
     *
     * @param deleteRole - Set to true to delete role imply and set it to false to insert imply role
     * @param roleName - Target role
     * @param parentRoleName - Parent role that implies the target role
     * @throws Exception 
     */
    protected void setRolesToRequester(Boolean deleteRole, String roleName, String parentRoleName) throws Exception {
        // Looks up both role ids with one query, then picks each out of the result with its own
        // name criteria.
        DBUtilities dbUtilities = DBUtilities.getInstance();
        Criteria guestRoleCrit = new Criteria(new Column("AaaRole", "NAME"), parentRoleName, QueryConstants.EQUAL, true);
        Criteria roleCrit = new Criteria(new Column("AaaRole", "NAME"), roleName, QueryConstants.EQUAL, true);
        // The OR of the two name criteria returns the target role and the parent role together.
        DataObject rolesDO = dbUtilities.getRows("AaaRole", roleCrit.or(guestRoleCrit));
        // The ids are taken from the result, and the implication row is matched on both ids.
        Long guestRoleId = (Long) rolesDO.getValue("AaaRole", "ROLE_ID", guestRoleCrit);
        Long roleId = (Long) rolesDO.getValue("AaaRole", "ROLE_ID", roleCrit);
        // One row serves both paths: the key of the row to delete, or the row to insert.
        Row row = new Row("AaaImpliedRole");
        row.set("ROLE_ID", guestRoleId);
        row.set("IMPLIEDROLE_ID", roleId);
        Criteria impliedCriteria = new Criteria(new Column("AaaImpliedRole", "ROLE_ID"), guestRoleId, QueryConstants.EQUAL, true);
        impliedCriteria = impliedCriteria.and(new Criteria(new Column("AaaImpliedRole", "IMPLIEDROLE_ID"), roleId, QueryConstants.EQUAL, true));
        DataObject impliedRolesDO = dbUtilities.getRows("AaaImpliedRole", impliedCriteria);
        // The user-role cache is dropped only when a row was actually added or removed.
        boolean dropCache = false;
        // Deleting only when the implication exists and inserting only when it is absent make
        // repeated calls with the same flag change nothing.
        if (deleteRole) {
            if (!impliedRolesDO.isEmpty()) {
                dbUtilities.delete(row);
                dropCache = true;
            }
        } else {
            // An empty lookup means the parent role does not yet imply the target role.
            if (impliedRolesDO.isEmpty()) {
                impliedRolesDO.addRow(row);
                ResourcesUtil.getInstance().add(impliedRolesDO);
                dropCache = true;
            }
        }
        // Users' cached roles are refreshed so the change takes effect without waiting for the
        // cache to expire.
        if (dropCache) {
            MDHUsers.getInstance().dropUserRolesLRUCache();
        }
    }

    
    /**
     * Passes the hide flag to the bridge, which is loaded by class name and made fresh on every
     * call.
     */
    private  void setSolToRequester(Boolean hideSolutionToRequester) throws Exception{
        // A missing bridge class or failed instantiation throws here and reaches the caller's
        // catch.
        AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) (Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance());
        sdpBridge.setSolutionToRequester(hideSolutionToRequester);
    }

    
    /**
     * Same bridge pattern as setSolToRequester, for the solution forward button.
     */
    private  void setSolForwardToRequester(Boolean hideForwardSolutionToRequester) throws Exception{
        AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) (Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance());
        sdpBridge.setForwardSolutionToRequester(hideForwardSolutionToRequester);
    }

    
    /**
     * Inverts the bridge's access check, so true means requesters cannot access solutions, as the
     * form's hide field expects.
     */
    public boolean getHideSolutionToReq() throws Exception
    {
        AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) (Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance());
        // Example: the bridge reporting access returns false, and the hide box shows unticked.
        return ! sdpBridge.canRequesterAccessSolution(); 
    }

    
    /**
     * Returns true when the parent role does not imply the target role, the reverse of what
     * setRolesToRequester adds. It mirrors the hide flag the update path passes as deleteRole.
     */
    public boolean getHidePermissionToReq(String roleName,String parentRoleName) throws Exception
    {
        Criteria guestRoleCrit = new Criteria(new Column("AaaRole", "NAME"), parentRoleName, QueryConstants.EQUAL, true);
        Criteria roleCrit = new Criteria(new Column("AaaRole", "NAME"), roleName, QueryConstants.EQUAL, true);
        DataObject rolesDO = DBUtilities.getInstance().getRows("AaaRole", roleCrit.or(guestRoleCrit));
        Long guestRoleId = (Long) rolesDO.getValue("AaaRole", "ROLE_ID", guestRoleCrit);
        Long roleId = (Long) rolesDO.getValue("AaaRole", "ROLE_ID", roleCrit);
        // Lists every role the parent role implies and checks whether the target id is among them.
        Criteria sdGuestCri = new Criteria(new Column("AaaImpliedRole", "ROLE_ID"), guestRoleId, QueryConstants.EQUAL);
        Vector impliedRoles = DBUtilities.getInstance().getResultVector("AaaImpliedRole", sdGuestCri, "IMPLIEDROLE_ID");
        // Example: when SDGuest implies ViewRequestHistory this returns false, so the hide box
        // shows unticked.
        return  !impliedRoles.contains(roleId) ;
    }

    
    /**
     * Same inversion as getHideSolutionToReq, for the forward button.
     */
    public boolean getHideForwardSolutionToReq() throws Exception
    {
        AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) (Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance());
        return !sdpBridge.canRequesterAccessForward();
    }

    /**
     * Normalizes and upserts SSP/DISABLE_DEFAULT_REQUEST_TEMPLATE. Null or empty input changes
     * nothing.
     */
    private void setDisableDefaultTemplate(String templateDisabled) throws Exception {
        Criteria crit1 = null;
        Criteria crit2 = null;
        Criteria criteria = null;
        Column column1 = Column.getColumn("GlobalConfig","CATEGORY");
        Column column2 = Column.getColumn("GlobalConfig","PARAMETER");
        crit1 = new Criteria(column1, "SSP",QueryConstants.EQUAL,false);
        crit2 = new Criteria(column2, "DISABLE_DEFAULT_REQUEST_TEMPLATE",QueryConstants.EQUAL,false);
        criteria = crit1.and(crit2);
        DataObject serverDO = DataAccessUtil.getInstance().get("GlobalConfig",criteria);
        // "TRUE" stores "true"; any other non-empty value stores "false".
        if(templateDisabled!=null && !templateDisabled.isEmpty()) {
            if(templateDisabled.equalsIgnoreCase("true")) {
                templateDisabled = "true";
            }
            else {
                templateDisabled = "false";
            }
            if(serverDO.isEmpty()){
                Row nameRow = new Row("GlobalConfig");
                nameRow.set("CATEGORY","SSP");
                nameRow.set("PARAMETER","DISABLE_DEFAULT_REQUEST_TEMPLATE");
                nameRow.set("PARAMVALUE",templateDisabled);
                serverDO.addRow(nameRow);
                ResourcesUtil.getInstance().add(serverDO);
            } else {
                serverDO.set("GlobalConfig", "PARAMVALUE", templateDisabled);
                ResourcesUtil.getInstance().update(serverDO);
            }
        }
    }

    
    /**
     * Upserts TRASHED_REQUEST/DELETION_TIME_LIMIT with an int value. The row is looked up in the
     * GlobalConfig cache instead of the database.
     */
    private void setTrashedRequestTimeLimit(int trashedRequestTimeLimit) throws Exception{
        Criteria crit = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"), "TRASHED_REQUEST", QueryConstants.EQUAL, false);
        crit= crit.and(new Criteria(Column.getColumn("GlobalConfig","PARAMETER"), "DELETION_TIME_LIMIT", QueryConstants.EQUAL, false));
        // getDataObject filters the cached DataObject down to the matching row, or to an empty
        // DataObject when none matches.
        DataObject dObj=ServiceDeskUtil.getInstance().getGlobalConfigCache();
        // The filtered DataObject is what gets saved, either with the new row added or with the
        // value updated.
        DataObject serverDO = dObj.getDataObject("GlobalConfig", crit);
        if(serverDO.isEmpty()){
             Row nameRow = new Row("GlobalConfig");
             nameRow.set("CATEGORY","TRASHED_REQUEST");
             nameRow.set("PARAMETER","DELETION_TIME_LIMIT");
             // Stored as an int here, while the view branch reads it back as a string through
             // getGlobalConfigValue.
             nameRow.set("PARAMVALUE",trashedRequestTimeLimit);
             serverDO.addRow(nameRow);
             ResourcesUtil.getInstance().add(serverDO);
        }
        else {
             serverDO.set("GlobalConfig", "PARAMVALUE", trashedRequestTimeLimit);
             ResourcesUtil.getInstance().update(serverDO);
        }
    }

    
    /**
     * Updates OPERATIONAL_HOURS/OH_VERSIONS_DELETION_DURATION only; with no matching row nothing
     * is stored, and the view branch then shows its fallback of "2".
     */
    private void setOHVersionDeletionLimit(int ohVersionDeletionLimit) throws Exception{
        UpdateQueryImpl updateQuery = new UpdateQueryImpl("GlobalConfig");
		Criteria criteria =new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"OPERATIONAL_HOURS",QueryConstants.EQUAL,false);
		criteria= criteria.and(new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"OH_VERSIONS_DELETION_DURATION",QueryConstants.EQUAL,false));
		updateQuery.setCriteria(criteria);
		// Written as an int in the same PARAMVALUE column the string settings use.
		updateQuery.setUpdateColumn("PARAMVALUE",ohVersionDeletionLimit);
		ResourcesUtil.getInstance().update(updateQuery);
    }

    /**
     * Returns the account admin profile joined with its password profile, restricted to
     * PROFILE_ID, with only the columns the view branch reads.
     */
    private DataObject getAccountLockedDO () throws Exception{
    	SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaAccAdminProfile"));
    	// The join matches ACCOUNTPROFILE_ID to PASSWDPROFILE_ID, so both rows must share the same
    	// id for any data to come back.
    	sq.addJoin(new Join("AaaAccAdminProfile","AaaPasswordProfile", new String[] {"ACCOUNTPROFILE_ID"}, new String[] {"PASSWDPROFILE_ID"}, Join.INNER_JOIN));
    	// With no profile of that id the DataObject is empty, and the view branch fails when it
    	// reads the row.
    	Criteria profileCrit = new Criteria(Column.getColumn("AaaAccAdminProfile","ACCOUNTPROFILE_ID"),PROFILE_ID,QueryConstants.EQUAL);
		sq.setCriteria(profileCrit);
		sq.addSelectColumn(Column.getColumn("AaaAccAdminProfile","ACCOUNTPROFILE_ID"));
		sq.addSelectColumn(Column.getColumn("AaaAccAdminProfile","ALLOWED_BADLOGIN"));
		sq.addSelectColumn(Column.getColumn("AaaPasswordProfile","PASSWDPROFILE_ID"));
		sq.addSelectColumn(Column.getColumn("AaaPasswordProfile","UPDATE_INTERVAL"));
		DataObject dObject = DataAccessUtil.getInstance().get(sq);
    	return dObject;
    }

    /**
     * Saves the dynamic login option and logs it. Errors are caught and turned into a failure
     * message, so the caller continues.
     */
    private void setAddLogin(SettingsForm settings, StringBuffer selfservBuf, HttpServletRequest request) throws Exception{
        String addLogin = settings.getAddLogin();
        logger.log(Level.INFO, "Add Login : {0}", addLogin);
        try{
            ServiceDeskUtil.getInstance().setDynamicUserLogin(addLogin);
            selfservBuf.append("\nUser Login Addition: \""+addLogin+"\"");
        }catch(Exception e){
            e.printStackTrace();
            logger.log(Level.SEVERE, "Exception while saving the user login addition", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
        }
    }

    /**
     * Saves the local authentication login option under the same catch-and-report pattern as
     * setAddLogin.
     */
    private void setLocalAuth(SettingsForm settings, StringBuffer selfservBuf, HttpServletRequest request) throws Exception{
        String localAuth = settings.getLocalAuth();
        logger.log(Level.INFO, "Local Authentication : {0}",localAuth);
        try{
            ServiceDeskUtil.getInstance().setLocalAuthentication(localAuth);
            selfservBuf.append("\nEnable Local Authentication Login: \""+localAuth+"\"");
        }catch(Exception e){
            e.printStackTrace();
            logger.log(Level.SEVERE, "Exception while saving the Enable Local Authentication ", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
        }
    }

    /**
     * Validates both restriction types before writing either. An invalid technician type therefore
     * also leaves the requester settings unchanged. On success both are saved, then reloaded into
     * the form and request so the page shows the stored state.
     */
    private void handleAddOrUpdateOperationOfRestrictedFields(SettingsForm settings,HttpServletRequest request) throws Exception{
        // Both form values must be non-null; toLowerCase on null throws NullPointerException out
        // of execute.
        String userRestrictedType = settings.getUserFieldRestrictionType().toLowerCase();
        String techRestrictedType = settings.getTechFieldRestrictionType().toLowerCase();
        List<String> allowedRestrictedTypes = Arrays.asList("all","include","exclude");
        // Accepted types are all, include and exclude, in any case, because they were lowercased
        // above.
        if(allowedRestrictedTypes.contains(userRestrictedType) && allowedRestrictedTypes.contains(techRestrictedType)){
            addOrUpdateUserFieldSettingsEntry(settings.getUserRestrictedFields(), userRestrictedType,"Requester");
            addOrUpdateUserFieldSettingsEntry(settings.getTechRestrictedFields(),techRestrictedType, "Technician");
            // Reloads from the settings cache right after saving, so the page reflects what was
            // stored.
            handleViewOperationOfRestrictedFields(settings,request, true);
            handleViewOperationOfRestrictedFields(settings,request, false);
        }
        else{
            // Error code 4001 with the field name RestrictType; nothing was written when this is
            // thrown.
            throw new SDPAPIException(4001, "RestrictType");
        }

    }

    /**
     * Validates and saves one user type's field restriction. Type 'all' needs an empty field array
     * and stores null fields, while include and exclude need at least one field. Every field must
     * be a configurable API key for that user type. Any violation throws SDPAPIException before
     * the write.
     */
    private void addOrUpdateUserFieldSettingsEntry(String restrictedFieldsArray, String restrictedType,String userType) throws Exception{
        // The form value must be JSON array text; invalid or null text throws from JSONArray.
        JSONArray restrictedFieldJsonArray = new JSONArray(restrictedFieldsArray);
        // Example: include with [] throws, and all with ["email"] throws.
        if(!restrictedType.equals("all") && restrictedFieldJsonArray.length() == 0 ){
            throw new SDPAPIException(4001, "RestrictedFields");
        }
        else if(restrictedType.equals("all") && restrictedFieldJsonArray.length() != 0){
            throw new SDPAPIException(4001, "RestrictedFields");
        }
        else {
            String isForData = "userRestrictedFields";
            String subModuleName = "User";
            if(userType.equals("Technician")){
                isForData = "techRestrictedFields";
                subModuleName = "Technician";
            }
            // Keys allowed for this user type, used to reject unknown field names.
            Map<String, String> allowedConfigurableFields =UserAPIUtil.getInstance().getConfigurableAPIKeysToDisplayName(isForData);
            // Stays null for 'all', so RESTRICTED_FIELDS is stored as null.
            String restrictedFields = null;
            // Builds a comma-separated list in array order. Example: ["email","phone"] gives
            // "email,phone". An unknown key in the middle throws before anything is saved.
            if (!restrictedType.equals("all")) {
                restrictedFields = "";
                for(int idx=0; idx<restrictedFieldJsonArray.length(); idx++){
                    String restrictField = restrictedFieldJsonArray.getString(idx);
                    // The comma goes in before every field except the first, so there is no
                    // leading or trailing comma.
                    if(allowedConfigurableFields.containsKey(restrictField)){
                        if(!restrictedFields.isEmpty()) restrictedFields += ",";
                        restrictedFields += restrictField;
                    }
                    else{
                        throw new SDPAPIException(4001, "RestrictedFields");
                    }

                }
            }
            // Finds the existing row for this user type that has a restriction type set.
            Criteria cri = new Criteria(Column.getColumn("UserFieldSettings", "RESTRICTED_TYPE"), null,QueryConstants.NOT_EQUAL);
            cri = cri.and(new Criteria(Column.getColumn("UserFieldSettings", "USER_TYPE"), userType,QueryConstants.EQUAL));
            DataObject dObj = DataAccessUtil.getInstance().get("UserFieldSettings", cri);
            // No existing row means a new one is inserted and logged as added; otherwise the first
            // row is updated by id and logged as updated.
            if(dObj != null && !dObj.containsTable("UserFieldSettings")){
                Row row = new Row("UserFieldSettings");
                row.set("RESTRICTED_FIELDS", restrictedFields);
                row.set("RESTRICTED_TYPE", restrictedType);
                row.set("USER_TYPE", userType);
                dObj.addRow(row);
                ResourcesUtil.getInstance().add(dObj);
                ServiceDeskUtil.getInstance().populateSystemLog("Admin",subModuleName+ " Field Restriction",subModuleName +" Fields Restriction Added",  "", 2,1);
            }
            else {
                // The update targets a single row by id, even if more rows matched the lookup.
                Long userFieldSettingsId = (Long) dObj.getFirstValue("UserFieldSettings", "ID");
                UpdateQuery qry = new UpdateQueryImpl("UserFieldSettings");
                qry.setUpdateColumn("RESTRICTED_FIELDS", restrictedFields);
                qry.setUpdateColumn("RESTRICTED_TYPE", restrictedType);
                qry.setUpdateColumn("USER_TYPE", userType);
                qry.setCriteria(new Criteria(Column.getColumn("UserFieldSettings", "ID"), userFieldSettingsId, QueryConstants.EQUAL));
                ResourcesUtil.getInstance().update(qry);
                ServiceDeskUtil.getInstance().populateSystemLog("Admin",subModuleName+ " Field Restriction",subModuleName +" Fields Restriction Updated","", 2,2);
            }

        }
    }

    /**
     * Loads one user type's stored restriction into the form and request. Fields are turned into
     * [{id, name}] using display names, and fields no longer configurable are shown with a
     * localized deleted-field label in parentheses. Nothing is set when no row exists for the
     * type.
     */
    private void handleViewOperationOfRestrictedFields(SettingsForm settings,HttpServletRequest request, Boolean isRequester) throws Exception{
        // Reads from the cached settings DataObject, so a save made earlier in the request must
        // already be reflected there for the page to show it.
        DataObject dObj = UserAPIUtil.getInstance().getUserFieldSettingsCacheDo();
        String restrictedFieldsAttribute;
        String restrictionTypeAttribute;
        Criteria userLoginTypeCriteria;
        Map<String, String> configurableAPIKeysToDisplayName;
        if(isRequester){
            restrictedFieldsAttribute = "userRestrictedFields";
            restrictionTypeAttribute = "userFieldRestrictionType";
            userLoginTypeCriteria = new Criteria(Column.getColumn("UserFieldSettings", "USER_TYPE"), "Requester", QueryConstants.EQUAL);
            configurableAPIKeysToDisplayName = UserAPIUtil.getInstance().getConfigurableAPIKeysToDisplayName("userRestrictedFields");
        }
        else{
            restrictedFieldsAttribute = "techRestrictedFields";
            restrictionTypeAttribute = "techFieldRestrictionType";
            userLoginTypeCriteria =  new Criteria(Column.getColumn("UserFieldSettings", "USER_TYPE"), "Technician", QueryConstants.EQUAL);
            configurableAPIKeysToDisplayName = UserAPIUtil.getInstance().getConfigurableAPIKeysToDisplayName("techRestrictedFields");
        }
        // Filters the cache down to the rows of the requested user type.
        dObj = dObj.getDataObject("UserFieldSettings",userLoginTypeCriteria);
        // An empty result leaves both the form field and the request attributes unset.
        if( dObj != null && !dObj.isEmpty() && dObj.containsTable("UserFieldSettings")) {
            String restrictedType = (String) dObj.getFirstValue("UserFieldSettings", "RESTRICTED_TYPE");
            if(isRequester) {
                settings.setUserFieldRestrictionType(restrictedType);
            }
            else{
                settings.setTechFieldRestrictionType(restrictedType);
            }
            request.setAttribute(restrictionTypeAttribute, restrictedType);
            String restrictedFields = (String) dObj.getFirstValue("UserFieldSettings", "RESTRICTED_FIELDS");
            JSONArray userFieldArray = new JSONArray();
            // Null or empty RESTRICTED_FIELDS, as stored for type 'all', gives an empty array.
            if (restrictedFields != null && !restrictedFields.isEmpty()) {
                for(String fieldName : restrictedFields.split(",")){
                    String fieldDisplayName = configurableAPIKeysToDisplayName.get(fieldName);
                    // Example: with "site,phone" where phone is no longer configurable, the result
                    // is site with its display name and phone with the bracketed deleted-field
                    // label.
                    if(!configurableAPIKeysToDisplayName.containsKey(fieldName)){
                        fieldDisplayName = "(" + ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg("sdp.settings.user.restriction.deleted.fields") + ")";

                    }
                    // Each entry keeps the raw key as id so the page can post it back unchanged.
                    JSONObject jObj = new JSONObject();
                    jObj.put("id",fieldName);
                    jObj.put("name",fieldDisplayName);
                    userFieldArray.put(jObj);
                }
            }
            // Set even when empty, so the page gets an array for every stored type.
            request.setAttribute(restrictedFieldsAttribute, userFieldArray);

        }
    }

    /**
     * Saves the requester-detail choice and logs it. Errors become a failure message; the choice
     * is echoed as reqDetails before the save is tried.
     */
    private void updateRequesterAllowed(SettingsForm settings, StringBuffer selfservBuf, HttpServletRequest request) throws Exception {
        String reqdetail = settings.getReqDetail();
        // Set before saving, so the page gets the posted value even when the save fails.
        request.setAttribute("reqDetails", reqdetail);
        try{
            setRequesterDetails(reqdetail,request);
            selfservBuf.append("\nRequester profile editing: \"" + reqdetail + "\"");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while saving the settings of Requester Detail ", e);
            ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
        }

    }

    /**
     * Replaces which portals allow technicians to create users. All allowed-role rows are deleted,
     * the allowed-roles cache is cleared for every portal, and one CreateRequester row is added
     * per posted portal id. The user-role cache is dropped at the end.
     */
    protected void handleUserAddInPortal(SettingsForm settings,StringBuffer selfservBuf,HttpServletRequest request) throws Exception{
        // HARoleID not-null matches every allowed-role row, so the posted list fully replaces the
        // stored one, and an empty list leaves none.
        MDHSettings.getInstance().deleteAllHelpdeskData(new Criteria(Column.getColumn("HELPDESKALLOWEDROLES","HARoleID"),null,QueryConstants.NOT_EQUAL));
        // Portal details drive the per-portal cache clearing below.
        DataObject hepdeskDO = MDHSettings.getInstance().getHelpDeskDetailsDOCache();
        if(hepdeskDO != null && hepdeskDO.containsTable("HelpDeskDetails")){
            // Clear the allowed-roles cache of every helpdesk, then restore the current one
            Long oldHelpdeskID = MDHThreadLocal.getHelpdesk();
            // The cache is scoped by the current portal id, so the id is switched on the
            // thread-local for each portal before clearing.
            Iterator itr = hepdeskDO.getRows("HelpDeskDetails");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                try {
                    // Switches the thread-local portal id so removeCachedData clears that portal's
                    // cache entry.
                    MDHThreadLocal.setHelpdeskId((Long) row.get("ID"));
                    CacheManager.getCacheRepository().removeCachedData("HELPDESK_ALLOWED_ROLES");
                } catch (Exception e) {
                    logger.log(Level.INFO, "Exception while remove the helpdeskallowedroles cache : " + e.getMessage());
                    e.printStackTrace();
                } finally {
                    // Restored in finally after each portal, so the thread ends on its original
                    // portal even when clearing fails.
                    MDHThreadLocal.setHelpdeskId(oldHelpdeskID);
                }
            }
        }
        // Each id becomes its own row; a null array makes Arrays.stream throw, which the outer
        // catch turns into a failure message.
        String[] portalIDs = settings.getPortalList();
        // Every new row gets the same CreateRequester role id.
        Long createReqRoleID = UserAPIUtil.getInstance().getRoleId("CreateRequester");
        // Shared handler for errors in single row adds and in the whole save: it logs, prints the
        // stack trace and adds a failure message. Its own errors are only logged.
        Consumer<Exception> action = (e)->{
            logger.log(Level.INFO, "Exception while saving the settings of Allow technician to create new user ", e.getMessage());
            e.printStackTrace();
            try {
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
            }catch(Exception ex){
                logger.log(Level.INFO, "Exception while setting error message ", ex.getMessage());
                e.printStackTrace();
            }
        };
        try {
            // One DataObject collects every row, so they are added in a single call.
            DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
            // A failing row add is reported through the handler, and the remaining ids are still
            // tried.
            Arrays.stream(portalIDs).forEach(portalID -> {
                Row row = new Row("HelpdeskAllowedRoles");
                row.set("ROLE_ID", createReqRoleID);
                row.set("HELPDESKID", portalID);
                try {
                    dObj.addRow(row);
                } catch (Exception e) {
                    action.accept(e);
                }
            });
            // The log lists the posted ids in array form, for example "[1, 3]".
            selfservBuf.append("\nAllow technician to create user: \"" + Arrays.toString(portalIDs) + "\"");
            // Skips the add when no rows were built, as with an empty portal list.
            if(!dObj.isEmpty()) {
                MDHSettings.getInstance().addAllHelpdeskData(dObj);
            }
            // Reloads from storage so the page shows what was actually saved.
            request.setAttribute("portalList",getPortalListForUserAdd());
        }
        catch (Exception e){
            action.accept(e);
        }
        // Runs even after a failure, so cached user roles always reflect the deletion above.
        MDHUsers.getInstance().dropUserRolesLRUCache();
    }

    /**
     * Builds a list of portals and their allowed roles, as [{id, name, roles:[{id, name}]}]. An
     * empty array is returned when no allowed-role rows exist.
     */
    private JSONArray getPortalListForUserAdd() throws Exception{
        JSONArray jArray = new JSONArray();
        SelectQuery sql =new SelectQueryImpl(Table.getTable("HelpdeskAllowedRoles"));
        sql.addSelectColumn(Column.getColumn("HelpdeskAllowedRoles", "*"));
        sql.addSelectColumn(Column.getColumn("HelpDeskDetails", "ID"));
        sql.addSelectColumn(Column.getColumn("HelpDeskDetails", "NAME"));
        // Left join from allowed roles to portal details, so only portals that have at least one
        // allowed role can appear.
        sql.addJoin(new Join("HelpdeskAllowedRoles","HelpDeskDetails",new String[]{"HELPDESKID"},new String[]{"ID"},Join.LEFT_JOIN));
        // Runs across all portals instead of the current one.
        DataObject dObj = MDHSettings.getInstance().getAllHelpdeskData(sql);
        if(dObj != null && !dObj.isEmpty()) {
            // One JSON object per portal in the result.
            Iterator itr  = dObj.getRows("HelpDeskDetails");
            while(itr.hasNext()) {
                Row row  = (Row) itr.next();
                JSONObject portalJSON = new JSONObject();
                portalJSON.put("id",row.get("ID"));
                portalJSON.put("name",row.get("NAME"));
                JSONArray rolesArray = new JSONArray();
                // The roles of each portal are picked out of the same DataObject by HELPDESKID.
                Iterator haItr = dObj.getRows("HelpdeskAllowedRoles", new Criteria(Column.getColumn("HelpdeskAllowedRoles", "HELPDESKID"), row.get("ID"), QueryConstants.EQUAL));
                while (haItr.hasNext()) {
                    Row haRow = (Row) haItr.next();
                    JSONObject jObj = new JSONObject();
                    jObj.put("id", haRow.get("ROLE_ID"));
                    // The role name is resolved per row from its id.
                    jObj.put("name", UserAdminUtil.getInstance().getRoleName(haRow.get("ROLE_ID").toString()));
                    rolesArray.put(jObj);
                }
                portalJSON.put("roles",rolesArray);
                jArray.put(portalJSON);
            }
        }
        // Example: a portal with id 5 named Help and one role gives
        // [{"id":5,"name":"Help","roles":[{"id":<role id>,"name":<role name>}]}].
        return jArray;
    }

    /**
     * Saves the override-user-by-email option and logs it. Errors become a failure message.
     */
    private void setOverrideUserBasedOnEmailId(SettingsForm settings, StringBuffer selfservBuf, HttpServletRequest request) throws Exception{
        String emailIDBased = settings.getEmailIDBased();
        try{
            ServiceDeskUtil.getInstance().setEmailIDBasedUserImport(emailIDBased);
            selfservBuf.append("\nOverride User based on Email ID: \""+emailIDBased+"\"");
        }catch(Exception e){
            e.printStackTrace();
            logger.log(Level.SEVERE, "Exception while saving the Override the user information based on EmailID", e);
            ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
        }
    }

    /**
     * Upserts the login-page and header logo flags. A null flag means not posted and keeps its
     * stored value. Errors become a failure message.
     */
    private void saveLogoSettings(SettingsForm settings, StringBuffer selfservBuf, HttpServletRequest request) throws Exception{
        try{
            String showLogLogo = settings.getLogCheck();
            // Each flag is logged only when it is written.
            if(showLogLogo != null){
                GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("LogLogo","SetLoglogo",showLogLogo);
                selfservBuf.append("\nLogin page logo: \""+showLogLogo+"\"");
            }
            String showHeadLogo = settings.getHeadCheck();
            if(showHeadLogo != null){
                GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("HeadLogo","SetHeadLogo",showHeadLogo);
                selfservBuf.append("\nHead logo: \""+showHeadLogo+"\"");
            }
        }catch(Exception e){
            e.printStackTrace();
            logger.log(Level.SEVERE, "Exception while saving the settings ", e);
            ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
        }

    }

    /**
     * Maps the self-service customization type to the homepage builder flag. "basic" stores
     * "false", "advanced" stores "true", and any other value, or null, changes nothing.
     */
    private void changeSSPCustomization(SettingsForm settings, StringBuffer selfservBuf, HttpServletRequest request) throws Exception{
        try {
            String sspCustomizationType = settings.getSSPCustomizationType();
            if (sspCustomizationType != null) {
                // Nested ternary: an unknown type yields null, which skips both the log line and
                // the write.
                String value = "basic".equals(sspCustomizationType) ? "false" : "advanced".equals(sspCustomizationType) ? "true" : null;
                if (value != null) {
                    selfservBuf.append("\nSSP Customization: \"" + sspCustomizationType + "\"");
                    GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("ZC_BUILDER_ENABLED", "HOMEPAGE_CONFIG", value);
                    // Drops the cached requester homepage of the current portal, so the next load
                    // uses the new setting.
                    ServiceDeskUtil.zcRequesterHompage.remove(String.valueOf(MDHThreadLocal.getHelpdesk()));
                }
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
            logger.log(Level.SEVERE, "Exception while saving the changeSSPCustomization", ex);
            ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
        }
    }

	/**
	 * Saves the dynamic user addition option and logs it. Errors become a failure message.
	 */
	private void updateDynamicUserAddition(SettingsForm settings, StringBuffer selfservBuf, HttpServletRequest request) throws Exception {
		String addUser = settings.getAddUser();
		logger.log(Level.INFO, "Add User : {0}", addUser);
		try {
			ServiceDeskUtil.getInstance().setDynamicUserAddition(addUser);
			selfservBuf.append("\nDynamic User Addition: \"" + addUser + "\"");
		} catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.SEVERE, "Exception while saving the dynamic user addition ", e);
			ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
		}
	}

	/**
	 * Stores the chosen system language, or "default" when the choice is not among the selected
	 * languages. Errors become a failure message.
	 */
	private void setDefaultSystemLanguage(SettingsForm settings, StringBuffer selfservBuf, HttpServletRequest request) throws Exception {
		String chooseLanguage = settings.getChooseLanguage();
		logger.log(Level.INFO, "chooseLanguage : {0}", chooseLanguage);
		try {
			HashMap languagesMap = ServiceDeskUtil.getInstance().getSelectedLanguages();
			// Example: a choice missing from the selected-languages map, or null, is stored as
			// "default".
			if (!languagesMap.containsKey(chooseLanguage)) {
				chooseLanguage = "default";
			}
			setSystemLanguage(chooseLanguage);

			selfservBuf.append("\nDisplay Language :\"" + chooseLanguage + "\"");
		} catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.SEVERE, "Exception while saving the system language ", e);
			ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
		}
	}

	/**
	 * Saves the default time zone when the form value differs from the stored one. The form holds
	 * a numeric zone id, which is converted to its zone code before storing. Only the write is
	 * inside the try; a null or non-numeric form value throws out of execute.
	 */
	private void setDefaultTimeZone(SettingsForm settings, StringBuffer selfservBuf, HttpServletRequest request) throws Exception {

		String appTimeZone = settings.getAppTimeZone();
		String timezonedb = GlobalConfigUtil.getInstance().getGlobalConfigValue("Server_Timezone", "Server_Properties");
		// Compares the posted id with the stored zone code, so the write runs whenever they differ
		// as strings.
		if (!appTimeZone.equals(timezonedb)) {
			String timezone = null;
			ServiceDeskUtil.getInstance().getAllTimeZones();
			// The form value must be a numeric id; Long.parseLong throws otherwise.
			Long timezonecode = Long.parseLong(appTimeZone);
			timezone = TimeZoneUtil.getInstance().getTimeZoneCode(timezonecode);
			logger.log(Level.INFO, "app timezone :{0}", timezone);
			try {
				// The log records both the old and the new zone code.
				GlobalConfigUtil.getInstance().updateGlobalConfigValue("Server_Timezone", "Server_Properties", timezone);
				selfservBuf.append("\nDefault Timezone changed from \"" + timezonedb + "\" to \"" + timezone + "\"");
			} catch (Exception e) {
				e.printStackTrace();
				logger.log(Level.SEVERE, "Exception while saving the application timezone ", e);
				ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
			}
		}

	}

	/**
	 * Saves the default date format when it differs from the stored one, after passing it through
	 * LanguageAction's validation. Errors in the validation or the write become a failure message;
	 * a null form value throws before the try.
	 */
	private void setDefaultDateFormat(SettingsForm settings, StringBuffer selfservBuf, HttpServletRequest request) throws Exception {
		String appDateFormat = settings.getAppDateFormat();
		String dateFormatDB = ServiceDeskUtil.getInstance().getDefaultDateFormat();
		// Compared before validation, so a posted value that validates to the stored format is
		// still written.
		if (!appDateFormat.equals(dateFormatDB)) {
			try {
				// The validated form, not the raw post, is what gets stored and logged.
				appDateFormat = LanguageAction.getInstance().getValidDateFormat(appDateFormat);
				logger.log(Level.INFO, "app dateformat :{0}", appDateFormat);
				GlobalConfigUtil.getInstance().updateGlobalConfigValue("DATE_FORMAT", "DATE_TIME_FORMAT", appDateFormat);
				selfservBuf.append("\nDefault Date format changed from \"" + dateFormatDB + "\" to \"" + appDateFormat + "\"");
			} catch (Exception e) {
				e.printStackTrace();
				logger.log(Level.SEVERE, "Exception while saving the application dateformat ", e);
				ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
			}
		}

	}

	/**
	 * Same rules as setDefaultDateFormat, applied to the time format and validated through
	 * getValidTimeFormat.
	 */
	private void setDefaultTimeFormat(SettingsForm settings, StringBuffer selfservBuf, HttpServletRequest request) throws Exception {
		String appTimeFormat = settings.getAppTimeFormat();

		String timeFormatDB = ServiceDeskUtil.getInstance().getDefaultTimeFormat();
		if (!appTimeFormat.equals(timeFormatDB)) {
			try {
				appTimeFormat = LanguageAction.getInstance().getValidTimeFormat(appTimeFormat);
				logger.log(Level.INFO, "app timeformat :{0}", appTimeFormat);
				GlobalConfigUtil.getInstance().updateGlobalConfigValue("TIME_FORMAT", "DATE_TIME_FORMAT", appTimeFormat);
				selfservBuf.append("\nDefault Time format changed from \"" + timeFormatDB + "\" to \"" + appTimeFormat + "\"");
			} catch (Exception e) {
				e.printStackTrace();
				logger.log(Level.SEVERE, "Exception while saving the application timeformat ", e);
				ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
			}
		}
	}

	/**
	 * Saves the five overwrite flags. Each becomes "true" only when its form Boolean is true, and
	 * "false" for null or false. Only changed flags are written and logged, and the request
	 * attributes are refreshed afterwards.
	 */
	private void setPersonalizeConfig(SettingsForm settings, StringBuffer selfservBuf, HttpServletRequest request) throws Exception {
		String langOverwrite = "false";
		String siteTimezoneOverwrite = "false";
		String personalizeTimezoneOverwrite = "false";
		String dateFormatOverwrite = "false";
		String timeFormatOverwrite = "false";
		// A null Boolean, such as an unticked box, keeps the "false" default.
		if (settings.getLangOverwrite() != null) {
			if (settings.getLangOverwrite().booleanValue()) {
				langOverwrite = "true";
			}
		}
		// The site time zone overwrite can only turn on when at least one site exists; with zero
		// sites it is saved as "false".
		if (ServiceDeskUtil.getInstance().getSiteCount() > 0) {
			if (settings.getSiteTimezoneOverwrite() != null) {
				if (settings.getSiteTimezoneOverwrite().booleanValue()) {
					siteTimezoneOverwrite = "true";
				}
			}
		}
		if (settings.getPersonalizeTimezoneOverwrite() != null) {
			if (settings.getPersonalizeTimezoneOverwrite().booleanValue()) {
				personalizeTimezoneOverwrite = "true";
			}
		}
		if (settings.getDateFormatOverwrite() != null) {
			if (settings.getDateFormatOverwrite().booleanValue()) {
				dateFormatOverwrite = "true";
			}
		}
		if (settings.getTimeFormatOverwrite() != null) {
			if (settings.getTimeFormatOverwrite().booleanValue()) {
				timeFormatOverwrite = "true";
			}
		}
		logger.log(Level.INFO, "langOverwrite :{0} , sitetimezoneoverwrite : {1} , personalizeTimezoneOverwrite:{2},dateFormatOverwrite: {3},timeFormatOverwrite :{4}", new String[]{langOverwrite, siteTimezoneOverwrite, personalizeTimezoneOverwrite, dateFormatOverwrite, timeFormatOverwrite});
		try {
			String langdb = GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_OVERWRITE", "LANGUAGE");
			// Compared with the stored string, so a stored null counts as different and is
			// replaced.
			if (!langOverwrite.equals(langdb)) {
				GlobalConfigUtil.getInstance().updateGlobalConfigValue("IS_OVERWRITE", "LANGUAGE", langOverwrite);
				// Changing the language overwrite also clears cached user locales, so users pick
				// up the new rule.
				CacheManager.getCacheRepository().removeCachedData("USER_LOCALE");
				selfservBuf.append("\nDefault Language checkbox changed from \"" + langdb + "\" to \"" + langOverwrite + "\"");
			}

			String timezonesitedb = GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_SITE_OVERWRITE", "TIMEZONE");
			if (!siteTimezoneOverwrite.equals(timezonesitedb)) {
				GlobalConfigUtil.getInstance().updateGlobalConfigValue("IS_SITE_OVERWRITE", "TIMEZONE", siteTimezoneOverwrite);
				selfservBuf.append("\nDefault Timezone checkbox for Site changed from \"" + timezonesitedb + "\" to \"" + siteTimezoneOverwrite + "\"");
			}
			String timezonepersdb = GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_PERSONALIZE_OVERWRITE", "TIMEZONE");
			if (!personalizeTimezoneOverwrite.equals(timezonepersdb)) {
				GlobalConfigUtil.getInstance().updateGlobalConfigValue("IS_PERSONALIZE_OVERWRITE", "TIMEZONE", personalizeTimezoneOverwrite);
				selfservBuf.append("\nDefault Timezone checkbox for Personalize changed from \"" + timezonepersdb + "\" to \"" + personalizeTimezoneOverwrite + "\"");
			}
			String datedb = GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_OVERWRITE", "DATE_FORMAT");
			if (!dateFormatOverwrite.equals(datedb)) {
				GlobalConfigUtil.getInstance().updateGlobalConfigValue("IS_OVERWRITE", "DATE_FORMAT", dateFormatOverwrite);
				selfservBuf.append("\nDefault Date format checkbox changed from \"" + datedb + "\" to \"" + dateFormatOverwrite + "\"");
			}
			String timedb = GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_OVERWRITE", "TIME_FORMAT");
			if (!timeFormatOverwrite.equals(timedb)) {
				GlobalConfigUtil.getInstance().updateGlobalConfigValue("IS_OVERWRITE", "TIME_FORMAT", timeFormatOverwrite);
				selfservBuf.append("\nDefault Time format checkbox changed from \"" + timedb + "\" to \"" + timeFormatOverwrite + "\"");
			}
			// The effective flags go to the request even when nothing changed.
			request.setAttribute("langOverwrite", langOverwrite);
			request.setAttribute("siteTimezoneOverwrite", siteTimezoneOverwrite);
			request.setAttribute("personalizeTimezoneOverwrite", personalizeTimezoneOverwrite);
			request.setAttribute("dateFormatOverwrite", dateFormatOverwrite);
			request.setAttribute("timeFormatOverwrite", timeFormatOverwrite);
			// Refreshes time zone, format samples and option lists after saving.
			setRequestObject(request);
		} catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.SEVERE, "Exception while saving the personalize config ", e);
			ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
		}

	}

	/**
	 * Puts the current date-time defaults, sample output and option lists into the request. The
	 * samples format the current time with the stored patterns; an invalid stored pattern makes
	 * SimpleDateFormat throw IllegalArgumentException to the caller.
	 */
	private void setRequestObject(HttpServletRequest request) throws Exception {
		String defaulttimezone = GlobalConfigUtil.getInstance().getGlobalConfigValue("Server_Timezone", "Server_Properties");
		request.setAttribute("defaulttimezone", defaulttimezone);
		// The stored zone code is converted back to its id for the page.
		Long defaulttimezoneid = ServiceDeskUtil.getInstance().getTimeZoneId(defaulttimezone);
		request.setAttribute("defaulttimezoneid", defaulttimezoneid);
		// issiteconfigured is "true" only when the site count is above zero.
		Integer sitecount = ServiceDeskUtil.getInstance().getSiteCount();
		String issiteconfigured = "false";
		if (sitecount > 0) {
			issiteconfigured = "true";
		}
		request.setAttribute("issiteconfigured", issiteconfigured);
		Date currDate = new Date();
		request.setAttribute("currentdate", currDate);
		String defaultdateformat = GlobalConfigUtil.getInstance().getGlobalConfigValue("DATE_FORMAT", "DATE_TIME_FORMAT");
		request.setAttribute("defaultdateformat", defaultdateformat);
		// Example: a stored "dd/MM/yyyy" formats today as day/month/year for the preview.
		SimpleDateFormat datefmt = new SimpleDateFormat(defaultdateformat);
		request.setAttribute("selecteddateformat", datefmt.format(currDate));
		String defaulttimeformat = GlobalConfigUtil.getInstance().getGlobalConfigValue("TIME_FORMAT", "DATE_TIME_FORMAT");
		request.setAttribute("defaulttimeformat", defaulttimeformat);
		SimpleDateFormat timefmt = new SimpleDateFormat(defaulttimeformat);
		request.setAttribute("selectedtimeformat", timefmt.format(currDate));

		// Iterators are put in the request as-is, so the page can walk them only once.
		Iterator dateiter = ServiceDeskUtil.getInstance().getAvailableDateFormat();
		request.setAttribute("dateiter", dateiter);

		Iterator timeiter = ServiceDeskUtil.getInstance().getAvailableTimeFormat();
		request.setAttribute("timeiter", timeiter);
		LinkedHashMap timezonemap = new LinkedHashMap();
		timezonemap = ServiceDeskUtil.getInstance().getAllTimeZones();
		request.setAttribute("timezonemap", timezonemap);
	}

	/**
	 * Saves the alias URL. The name is first checked with URI.create using the server's scheme. A
	 * blank name deletes the stored row and falls back to the server URL, and any other name is
	 * upserted. Both paths update the single sign-on service details and run the alias-change
	 * hook. Errors become a failure message.
	 */
	private void setDnsName(SettingsForm settings, StringBuffer selfservBuf, HttpServletRequest request) throws Exception {
		String dnsName = settings.getDnsName();
		logger.log(Level.INFO, "dnsName : {0}", dnsName);
		Criteria crit1 = null;
		Criteria crit2 = null;
		Criteria criteria = null;
		Column column1 = Column.getColumn("GlobalConfig", "CATEGORY");
		Column column2 = Column.getColumn("GlobalConfig", "PARAMETER");
		try {
			crit1 = new Criteria(column1, "SDDnsName", QueryConstants.EQUAL);
			crit2 = new Criteria(column2, "WEB_URL", QueryConstants.EQUAL);
			criteria = crit1.and(crit2);

			DataObject serverDO = DataAccessUtil.getInstance().get("GlobalConfig", criteria);
			logger.log(Level.FINE, "serverDO : {0}", serverDO);
			// Validates before any write, so an unparsable name changes nothing.
			try {
				// Example: "help desk" contains a space and fails URI.create. A null name fails
				// here too, on toString.
				URI.create(ServiceDeskUtil.getInstance().getScheme() + "://" + dnsName.toString());
			} catch (Exception e) {
				// The page keeps showing the current URL instead of the rejected name.
				String webUrl = ServiceDeskUtil.getInstance().getSDWebUrl();
				request.setAttribute("sdDnsName", webUrl);
				// Rethrown to the outer catch, which adds the failure message.
				throw e;
			}
			// Only whitespace counts as blank. A blank name removes the alias instead of storing
			// an empty value.
			if ((dnsName != null) && (dnsName.trim().equals("")) ) {
				// The delete runs only when a row exists.
				if (!serverDO.isEmpty()) {
					serverDO.deleteRows("GlobalConfig", criteria);
					ResourcesUtil.getInstance().update(serverDO);
				}
				String webUrl = ServiceDeskUtil.getInstance().getSDWebUrl();
				request.setAttribute("sdDnsName", webUrl);

				SDPSamlUtil.getInstance().updateCorrectSPDetails(webUrl,"SSP");
				AuthenticationUtil.onAliasUrlChange();
			} else {
				// No existing row means insert; otherwise the stored name is replaced. Both expose
				// the new name to the page.
				if (serverDO.isEmpty()) {
					Row nameRow = new Row("GlobalConfig");
					nameRow.set("CATEGORY", "SDDnsName");
					nameRow.set("PARAMETER", "WEB_URL");
					nameRow.set("PARAMVALUE", dnsName);
					serverDO.addRow(nameRow);
					ResourcesUtil.getInstance().add(serverDO);
					request.setAttribute("sdDnsName", dnsName);
				} else {
					serverDO.set("GlobalConfig", "PARAMVALUE", dnsName);
					ResourcesUtil.getInstance().update(serverDO);
					request.setAttribute("sdDnsName",dnsName);
				}
				// With the load balancer enabled, its cached server URL is rebuilt from its own
				// scheme and the new name.
				if(AELoadbalancerUtil.getInstance().isEnabled())
				{
					AELoadbalancerUtil.getInstance().updateLoadbalanerServerURLInCache(AELoadbalancerUtil.getInstance().getLoadbalancerConfigValue("loadbalancer_scheme"),dnsName);
				}
				// Passes the alias name, as in the blank path, where the server URL is passed
				// instead.
				SDPSamlUtil.getInstance().updateCorrectSPDetails(dnsName,"SSP");
				AuthenticationUtil.onAliasUrlChange();
			}
			// This log line has no leading newline, so it starts where the previous text ends.
			selfservBuf.append("Alias URL: \"" + dnsName + "\"");
		} catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.SEVERE, "Exception while saving the settings ", e);
			ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
		}
	}

	
	/**
	 * Puts the self-service GlobalConfig entries (categories matching SSP_*) and their
	 * values into the request for the self-service approval settings page. Only done
	 * for MSP/SCP setups with unapproved requesters enabled.
	 * @param request
	 * @throws Exception
	 */
	private void setGCDataInRequest(HttpServletRequest request) throws Exception{
		// Same condition as in execute, checked again here.
		if(ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.isUnapprovedRequesterEnabled()){
			JSONArray gcInputArr = new JSONArray();			
			DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
			// LIKE with the SSP_* pattern selects the self-service approval entries from the
			// cached GlobalConfig.
			Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "SSP_*", QueryConstants.LIKE);
			Iterator itr = globalConfigDO.getRows("GlobalConfig", crit);
			
			JSONObject groupGCData = new JSONObject();
			JSONObject independentGCData=new JSONObject();
			
			// Every matching row becomes one item with its value, its localized label, parameter,
			// category and element type.
			while(itr.hasNext()){
				Row gcRow = (Row) itr.next();
				JSONObject itemObj = new JSONObject();		
				String category = (String) gcRow.get("CATEGORY");
				String parameter = (String) gcRow.get("PARAMETER");
				String paramValue = (String) gcRow.get("PARAMVALUE");
				// DESCRIPTION holds the resource key for the label shown on the page.
				String uiKey = (String) gcRow.get("DESCRIPTION");
				
				// Kept as "ternary" with the raw value when the category has none of the markers
				// below.
				String elementType = "ternary";
				itemObj.put("param_value", paramValue);
				
				// A category containing BINARY after index 1 gives a text element with a boolean
				// value: "true" gives true, and anything else gives false.
				if(category.indexOf("BINARY") >1){
					elementType = "text";
					itemObj.put("param_value", ("true".equals(paramValue)));
				}
				else if(category.indexOf("TEXT") >1){
					// TEXT categories keep the raw string value.
					elementType = "text";
					itemObj.put("param_value", paramValue);
				}
				else if(category.indexOf("SELECT") > 0) {
					// SELECT categories become a three-option list with the stored value marked.
					// Example: a stored "10" gives 08, then 10 marked selected, then 12.
					elementType = "select";
					
					// Fixed option list; a stored value outside it leaves no option selected.
					String[] multiValArr = {"08","10","12"};
					JSONArray arr = new JSONArray();
			        for(int i = 0; i < 3; i++) {
			        	String val = multiValArr[i];	            
			        	JSONObject json = new JSONObject();
			            json.put("text", val);
			            json.put("id", val);
			            if(val.equals(paramValue))
			            json.put("selected", true);		            
			            arr.put(json);
			        }	
			        itemObj.put("param_value", arr);
				}		
			   			
				// The label is resolved with the request's resource bundle.
				itemObj.put("ui_key", ResourcesUtil.getInstance().getResourceBundle(request).getString(uiKey));
				itemObj.put("parameter", parameter);
				itemObj.put("category", category);
				itemObj.put("element_type", elementType);
					
				// DEFAULT_REQUESTER_APPROVAL is kept apart under random_gc, keyed by parameter,
				// while all other items form the group_gc list.
				if("DEFAULT_REQUESTER_APPROVAL".equals(parameter)){
					independentGCData.put(parameter, itemObj);
				}
				else{
					gcInputArr.put(itemObj);
				}
			}			
			// The page reads both parts from the ssp_gc_view attribute.
			groupGCData.put("group_gc",gcInputArr);
			groupGCData.put("random_gc",independentGCData);
			
			request.setAttribute("ssp_gc_view", groupGCData);
		}
	}

	
	/**
	 * Reads the Integrations hide flag from the GlobalConfig cache. Returns true only for "true"
	 * in any case; a missing row or any other value gives false.
	 */
	public boolean getHideGPTIntegrations() throws Exception {
		DataObject dObj = ServiceDeskUtil.getInstance().getGlobalConfigCache();
		// Same criteria as setHideGPTIntegrations, so the read and the write refer to one row.
		Criteria criteria = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"), "Integrations", QueryConstants.EQUAL, false);
		criteria = criteria.and(new Criteria(Column.getColumn("GlobalConfig","PARAMETER"), "Hide_ChatGPT_Integrations", QueryConstants.EQUAL, false));
		Row row = dObj.getRow("GlobalConfig", criteria);
		// A missing cached row leaves the default of false.
		if (row != null) {
			String isHideGPTIntegrations = (String) row.get("PARAMVALUE");
			if(isHideGPTIntegrations!=null && isHideGPTIntegrations.equalsIgnoreCase("true")) {
				return true;
			}
		}
		return false;
	}

	
	/**
	 * Stores the form's notification-preference value through setAllowNotificationPreferences.
	 * Exceptions are printed and logged but not rethrown, so callers continue and get no failure
	 * message.
	 */
	public void fetchAndSetNotificationPreferencesModification(SettingsForm settings) {
		try {				
			// The value is read and set back on the form unchanged before it is stored.
			String notificationPreference = settings.getAllowNotificationPreferencesModification();
			settings.setAllowNotificationPreferencesModification(notificationPreference);
			// A null value is passed on to the store as null.
			setAllowNotificationPreferences(notificationPreference);
		}catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.SEVERE, "Exception while fetching the notification Preferences Modification Value.",e);
		}
	}

	
	/**
	 * Saves the Integrations hide flag and, when hiding, has the bridge handle the dependent
	 * agents. Errors become a failure message.
	 */
	public void setHideGPTIntegrations(boolean isHideGPTIntegrations, HttpServletRequest request, StringBuffer selfservBuf) throws Exception {
		try {
			// Appended before the update, so the log line appears even when saving fails.
			selfservBuf.append("\nHide GPT Integrations option is : ").append(isHideGPTIntegrations).append("\n");
			UpdateQueryImpl updateQuery = new UpdateQueryImpl("GlobalConfig");
			Criteria criteria = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"), "Integrations", QueryConstants.EQUAL, false);
			criteria = criteria.and(new Criteria(Column.getColumn("GlobalConfig","PARAMETER"), "Hide_ChatGPT_Integrations", QueryConstants.EQUAL, false));
			updateQuery.setCriteria(criteria);			
			updateQuery.setUpdateColumn("PARAMVALUE", String.valueOf(isHideGPTIntegrations));
			// Update only: a missing row is not created, and the read then returns false.
			ResourcesUtil.getInstance().update(updateQuery);
			
			// Only turning the flag on triggers the agent handling; turning it off does nothing
			// more.
			if(isHideGPTIntegrations) {
				AeSdpBridgeInterface aeSdpBridgeInterface = (AeSdpBridgeInterface) (Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance());
				aeSdpBridgeInterface.checkAndHandleZiaAgents(null);
			}
		} catch(Exception e){
			logger.log(Level.SEVERE, "Exception while saving the Hide GPT Integrations option ", e);
			ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
		}
	}
}
