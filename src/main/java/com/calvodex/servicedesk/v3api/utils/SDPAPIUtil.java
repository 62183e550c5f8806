/*
 * Static helpers for the v3 entity API. The invoke methods build an APIRequest for get, add,
 * update, delete, list, convenience or bulk calls and run it either through V3APIServlet.invoke
 * (by way of invokeBulkOperation) or directly through an entity handler's handleAPICall. Many of
 * them first throw SDPAPIException 12000 when Entity is not initialized, and several return a
 * request whose er holds the failure instead of throwing. Other methods format values for JSON
 * output using the user's date, time and number settings, map IAMSecurityException codes to JSON
 * failure bodies with HTTP statuses, stream files into responses and log file operations. Class
 * loading fills the entity license and demo restriction maps, caches decimal formats and reads the
 * application crypt tag. On a primary node it also schedules a job that moves the API usage counts
 * gathered by trackExternalAPIUsage into the ExternalAPIUsage table.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.CommonAPIUtil;
import com.calvodex.externalcache.ExternalCacheRepositoryImpl;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FileResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.V3APIServlet;
import com.calvodex.sdpod.v3api.api.validator.APIRequestValidator;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Constraint;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.operation.Operation;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.loadbalancer.AELoadbalancerUtil;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIConstants;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.framework.utils.crypto.EnDecryptAESImpl;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.RegExUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SDPAPIUtil extends CommonAPIUtil {

    /**
     * Maps an entity name to the module license it needs, as a String or a String[];
     * validateLicenseForEntity accepts both shapes. It is filled once in the static block and only
     * read by the methods shown, so a plain HashMap is shared across request threads.
     */
    private static final Map<String, Object> ENTITY_LICENSE_MAP = new HashMap(); //NO I18N
    private static final Logger LOGGER = Logger.getLogger(SDPAPIUtil.class.getName());
    public static final Logger FILE_LOGGER = Logger.getLogger("FileMonitoring");

    /**
     * One thread runs the usage flush from scheduleAPITracking; the pool is created at class load
     * whether or not a task is ever scheduled on it.
     */
    private static final ScheduledExecutorService SCHEDULER = Executors.newScheduledThreadPool(1);
    /**
     * In-memory usage counters for API calls, keyed as "client:METHOD:url/" with the client part
     * left out when it is null. Each value holds flags about the first request seen, a count and
     * the last-used date. trackExternalAPIUsage adds to it and the scheduled job drains it into
     * the ExternalAPIUsage table.
     */
    private static final Map<String, Map<String, Object>> URL_LIST = new ConcurrentHashMap<>();
    /**
     * Entity name to the operations still permitted in a demo setup; isAPIAllowedInDemoSetup
     * refuses any other operation on a listed entity and allows everything on entities that are
     * not listed.
     */
    private static final HashMap<String, List<EntityOperation>> RESTRICTED_APIS_FOR_DEMO = new HashMap();
    private static final String TECHNICIAN_KEY = "TECHNICIAN_KEY";
    private static final String ACCEPT_HEADER = "Accept";
    private static final String INPUT_DATA = "INPUT_DATA";
    private static final String AUTHTOKEN = "AUTHTOKEN";
    private static final String FORMAT = "format";
    private static final String METHOD = "method";
    private static final String PORTALID = "PORTALID";
    private static final String DATE = "date";
    private static final String COUNT = "count";
    private static final String APICLIENT = "APICLIENT";
    private static final String SDPMOBILEHEADER = "sdp_mobile";
    private static final String IMAGEURL = "/images";
    private static final String IMAGEUNDERSCOREURL = "/_images";
    /**
     * DecimalFormat patterns keyed by number of fraction digits, prefilled for 1 to 3 and extended
     * by getDisplayValue for other precisions. Entries are shared templates, and callers clone
     * them before changing or using them because DecimalFormat keeps mutable state.
     */
    private static final Map<Integer, DecimalFormat> DECIMAL_FORMAT_HASH_MAP;
    /**
     * Set by initializeAppCryptTag from the static block. This null initializer sits above the
     * static block, so it runs first and does not undo the value read there; moving the field
     * below the block would reset the tag to null.
     */
    private static String app_crypt_tag = null;
    private static final EnDecryptAESImpl EN_DECRYPT_AES_IMPL;

    static {
        // These steps run in this order at class load, and each writes a static field declared
        // above. An exception escaping the block would fail class initialisation for every caller
        // of this class.
        populateENTITY_LICENSE_MAP();
        scheduleAPITracking();
        populateRestrictedAPIsForDemo();
        DECIMAL_FORMAT_HASH_MAP = new ConcurrentHashMap<>();
        DECIMAL_FORMAT_HASH_MAP.put(1, new DecimalFormat("#.#"));
        DECIMAL_FORMAT_HASH_MAP.put(2, new DecimalFormat("#.##"));
        DECIMAL_FORMAT_HASH_MAP.put(3, new DecimalFormat("#.###"));
        // Must run before any encrypt or decrypt call. If the lookup fails, the tag stays null and
        // both methods pass null to EN_DECRYPT_AES_IMPL.
        initializeAppCryptTag();
        EN_DECRYPT_AES_IMPL = new EnDecryptAESImpl(2048, 256) {};
    }
    
    /**
     * A later put replaces an earlier one for the same key. Where an isSCPLicense block puts an
     * entity again after its common entry, the value from that block wins.
     */
    private static void populateENTITY_LICENSE_MAP() {
        // Automation entities get a license entry only when the SCP license check holds; without
        // it they are absent from the map, and validateLicenseForEntity lets them through.
        if(ServiceDeskUtil.isSCPLicense()){
            ENTITY_LICENSE_MAP.put("request_custom_trigger", "AutomationBundle");
            ENTITY_LICENSE_MAP.put("request_custom_trigger_group", "AutomationBundle");
            ENTITY_LICENSE_MAP.put("flow_builder", "AutomationBundle");
            ENTITY_LICENSE_MAP.put("request_workflow_builder", "AutomationBundle");
            ENTITY_LICENSE_MAP.put("request_timer", "AutomationBundle");
            ENTITY_LICENSE_MAP.put("custom_function", "AutomationBundle");
            ENTITY_LICENSE_MAP.put("note_custom_trigger", "AutomationBundle");
            ENTITY_LICENSE_MAP.put("note_custom_trigger_group", "AutomationBundle");
            ENTITY_LICENSE_MAP.put("approval_custom_trigger", "AutomationBundle");
            ENTITY_LICENSE_MAP.put("approval_custom_trigger_group", "AutomationBundle");
            ENTITY_LICENSE_MAP.put("approval_level_custom_trigger", "AutomationBundle");
            ENTITY_LICENSE_MAP.put("approval_level_custom_trigger_group", "AutomationBundle");
            ENTITY_LICENSE_MAP.put("notification_custom_trigger", "AutomationBundle");
            ENTITY_LICENSE_MAP.put("notification_custom_trigger_group", "AutomationBundle");
        }
        ENTITY_LICENSE_MAP.put("request", "Requests");
        ENTITY_LICENSE_MAP.put("project", "Projects");
        ENTITY_LICENSE_MAP.put("asset", "Assets");
        ENTITY_LICENSE_MAP.put("problem", "ProblemModule");
        ENTITY_LICENSE_MAP.put("problem_custom_trigger", "ProblemModule");
        ENTITY_LICENSE_MAP.put("problem_custom_trigger_group", "ProblemModule");
        ENTITY_LICENSE_MAP.put("problem_notification_rule", "ProblemModule");
        ENTITY_LICENSE_MAP.put("problem_template", "ProblemModule");
        ENTITY_LICENSE_MAP.put("project_permission", "Projects");
        ENTITY_LICENSE_MAP.put("project_role", "Projects");
        ENTITY_LICENSE_MAP.put("project_status", "Projects");
        ENTITY_LICENSE_MAP.put("project_type", "Projects");
        ENTITY_LICENSE_MAP.put("project_settings", "Projects");
        ENTITY_LICENSE_MAP.put("project_template", "Projects");
        ENTITY_LICENSE_MAP.put("project_udf_fields", "Projects");
        ENTITY_LICENSE_MAP.put("milestone_template", "Projects");
        ENTITY_LICENSE_MAP.put("servicecategory", "ServiceCatalog");
        ENTITY_LICENSE_MAP.put("service_template_sla_association", "ServiceCatalog");
        ENTITY_LICENSE_MAP.put("service_udf_field", "ServiceCatalog");
        ENTITY_LICENSE_MAP.put("associated_asset", "Assets");
        ENTITY_LICENSE_MAP.put("associated_license", "Assets");

        ENTITY_LICENSE_MAP.put("change", "ChangeModule");
        ENTITY_LICENSE_MAP.put("change_closure_code", "ChangeModule");
        ENTITY_LICENSE_MAP.put("change_approvallevel", "ChangeModule");
        ENTITY_LICENSE_MAP.put("change_closure_rule", "ChangeModule");
        ENTITY_LICENSE_MAP.put("change_role", "ChangeModule");
        ENTITY_LICENSE_MAP.put("change_stage", "ChangeModule");
        ENTITY_LICENSE_MAP.put("change_status", "ChangeModule");
        ENTITY_LICENSE_MAP.put("change_template", "ChangeModule");
        ENTITY_LICENSE_MAP.put("change_type", "ChangeModule");
        ENTITY_LICENSE_MAP.put("workflow", "ChangeModule");
        ENTITY_LICENSE_MAP.put("reason_for_change", "ChangeModule");
        ENTITY_LICENSE_MAP.put("risk", "ChangeModule");
        ENTITY_LICENSE_MAP.put("cab", "ChangeModule");
        ENTITY_LICENSE_MAP.put("project_task_template", "Projects");
        ENTITY_LICENSE_MAP.put("assetci", "Assets");
        ENTITY_LICENSE_MAP.put("workstation", "Assets");
        ENTITY_LICENSE_MAP.put("workstationci", "Assets");
        ENTITY_LICENSE_MAP.put("virtual_host", "Assets");
        ENTITY_LICENSE_MAP.put("virtual_machine", "Assets");
        ENTITY_LICENSE_MAP.put("ci", "CMDBModule");
        ENTITY_LICENSE_MAP.put("citype", "CMDBModule");
        ENTITY_LICENSE_MAP.put("software", "Assets");
        ENTITY_LICENSE_MAP.put("resource_section", "ServiceCatalog");
        ENTITY_LICENSE_MAP.put("resource_question_association", "ServiceCatalog");
        ENTITY_LICENSE_MAP.put("resource_template_association", "ServiceCatalog");
        ENTITY_LICENSE_MAP.put("solution", "Solutions");
        ENTITY_LICENSE_MAP.put("solution_notification_rule", "Solutions");
        ENTITY_LICENSE_MAP.put("topic", "Solutions");
        ENTITY_LICENSE_MAP.put("solution_status", "Solutions");
        ENTITY_LICENSE_MAP.put("question", "ServiceCatalog");
        ENTITY_LICENSE_MAP.put("priority_matrix", "ProblemModule");
        ENTITY_LICENSE_MAP.put("asset_state", "Assets");
        ENTITY_LICENSE_MAP.put("product", "Assets");
        if(ServiceDeskUtil.isSCPLicense()){
            // Replaces the "Assets" entry put just above for "product"; the order of these two
            // puts decides which license is checked.
            ENTITY_LICENSE_MAP.put("product", "Product");
            ENTITY_LICENSE_MAP.put("webhook", "AutomationBundle");
        }
        ENTITY_LICENSE_MAP.put("product_type", "Assets");
        ENTITY_LICENSE_MAP.put("vendor", "Assets");
        ENTITY_LICENSE_MAP.put("product_vendor_association", "Assets");
        if(ServiceDeskUtil.isSCPLicense()){
            ENTITY_LICENSE_MAP.put("customer_portal", "CustomerPortal");
            // Replaces the "Assets" value put for "product_type" a few lines earlier, following
            // the same pattern as "product".
            ENTITY_LICENSE_MAP.put("product_type", "Product");
        }

        ENTITY_LICENSE_MAP.put("o365_account", "Assets");
        ENTITY_LICENSE_MAP.put("o365_account_domain", "Assets");
        ENTITY_LICENSE_MAP.put("o365_account_license_detail", "Assets");
        ENTITY_LICENSE_MAP.put("o365_account_license_service", "Assets");
        ENTITY_LICENSE_MAP.put("o365_account_status", "Assets");
        ENTITY_LICENSE_MAP.put("o365_license_sku", "Assets");
        ENTITY_LICENSE_MAP.put("o365_service", "Assets");
        ENTITY_LICENSE_MAP.put("o365_user", "Assets");
        ENTITY_LICENSE_MAP.put("o365_user_license", "Assets");
        ENTITY_LICENSE_MAP.put("o365_user_service", "Assets");
        ENTITY_LICENSE_MAP.put("release", "ChangeModule");
        ENTITY_LICENSE_MAP.put("release_role", "ChangeModule");
        ENTITY_LICENSE_MAP.put("release_stage", "ChangeModule");
        ENTITY_LICENSE_MAP.put("release_status", "ChangeModule");
        ENTITY_LICENSE_MAP.put("release_template", "ChangeModule");
        ENTITY_LICENSE_MAP.put("releaserole_permission", "ChangeModule");
        ENTITY_LICENSE_MAP.put("release_closure_rule", "ChangeModule");
        ENTITY_LICENSE_MAP.put("release_summary", "ChangeModule");
        ENTITY_LICENSE_MAP.put("downtime_type", "ChangeModule");

        ENTITY_LICENSE_MAP.put("cost_center", "Purchase");
        ENTITY_LICENSE_MAP.put("gl_code", "Purchase");
        ENTITY_LICENSE_MAP.put("po_closure_field", "Purchase");
        ENTITY_LICENSE_MAP.put("purchase_default_value","Purchase");
        ENTITY_LICENSE_MAP.put("vendor_service","Purchase");
        ENTITY_LICENSE_MAP.put("vendor_service_type","Purchase");
        ENTITY_LICENSE_MAP.put("vendor_service_association","Purchase");
        ENTITY_LICENSE_MAP.put("contract_type","Purchase");
        ENTITY_LICENSE_MAP.put("purchase_order","Purchase");
        ENTITY_LICENSE_MAP.put("purchase_request","Purchase");

        ENTITY_LICENSE_MAP.put("asset_replenishment", "Assets");
        ENTITY_LICENSE_MAP.put("asset_replenishment_state", "Assets");
        ENTITY_LICENSE_MAP.put("custom_module", "Custom_Modules");
        ENTITY_LICENSE_MAP.put("space","Space");
        ENTITY_LICENSE_MAP.put("space_campus","Space");
        ENTITY_LICENSE_MAP.put("space_structure","Space");
        ENTITY_LICENSE_MAP.put("space_building","Space");
        ENTITY_LICENSE_MAP.put("space_nonbuilding","Space");
        ENTITY_LICENSE_MAP.put("space_floor","Space");
        ENTITY_LICENSE_MAP.put("space_room","Space");
        ENTITY_LICENSE_MAP.put("space_roompartition","Space");
        ENTITY_LICENSE_MAP.put("room_layout","Space");
        ENTITY_LICENSE_MAP.put("space_amenity","Space");
        ENTITY_LICENSE_MAP.put("space_criticality","Space");
        ENTITY_LICENSE_MAP.put("space_document","Space");
        ENTITY_LICENSE_MAP.put("space_facility_service_association","Space");
        ENTITY_LICENSE_MAP.put("space_status","Space");
        ENTITY_LICENSE_MAP.put("space_template","Space");
        ENTITY_LICENSE_MAP.put("space_unit","Space");
        ENTITY_LICENSE_MAP.put("facility_service","Space");
        ENTITY_LICENSE_MAP.put("facility_service_template","Space");
        ENTITY_LICENSE_MAP.put("space_request_association","Space");
        ENTITY_LICENSE_MAP.put("space_asset_association","Space");
        ENTITY_LICENSE_MAP.put("asset_booking", "Assets");
        ENTITY_LICENSE_MAP.put("booked_asset", "Assets");
        ENTITY_LICENSE_MAP.put("booking_item", "Assets");
        ENTITY_LICENSE_MAP.put("booking_field", "Assets");
        ENTITY_LICENSE_MAP.put("booking_purpose", "Assets");
        ENTITY_LICENSE_MAP.put("asset_booking_setting", "Assets");
        ENTITY_LICENSE_MAP.put("asset_booking_status", "Assets");
        ENTITY_LICENSE_MAP.put("asset_loan", "Assets");
        ENTITY_LICENSE_MAP.put("loaned_asset", "Assets");
        ENTITY_LICENSE_MAP.put("module_relationship", "Associations");
        ENTITY_LICENSE_MAP.put("all_product_type", "Assets");
        ENTITY_LICENSE_MAP.put("ci_type", "CMDBModule");
        ENTITY_LICENSE_MAP.put("ci_status", "CMDBModule");
        ENTITY_LICENSE_MAP.put("ci_sync_rule", "CMDBModule");
        if(ServiceDeskUtil.isSCPLicense()){
             // The same override for "all_product_type": the common "Assets" entry becomes
             // "Product" when the SCP check holds.
             ENTITY_LICENSE_MAP.put("all_product_type", "Product");
        }
    }

    /**
     * Turns a stored date into the JSON form the API returns. "0", whether a number or a string,
     * means no date and becomes JSONObject.NULL; a java.util.Date is reduced to epoch
     * milliseconds; the field type then picks a date-only or a date-time display. Example: 0L
     * gives NULL, and a DATETIME field with a millisecond value gives a value/display_value pair
     * from getDateTimeObject.
     */
    public static Object getDateOrDateTimeObject(Object value, Field field) throws Exception {
        if (String.valueOf(value).equals("0")) {
            return JSONObject.NULL;
        }
        if (value instanceof Date) {
            value = ((Date) value).getTime();
        }
        if (field.getFieldType() == FieldType.DATE) {
            return getDateObject(value);
        }
        return getDateTimeObject(value);
    }

    /**
     * Returns {"value": the raw value as text, "display_value": the time formatted for the
     * logged-in user}, with "-" passed as the last argument to getTimeAsString. The value must
     * parse as a long, or NumberFormatException is thrown.
     */
    public static JSONObject getDateTimeObject(Object value) throws Exception {
        JSONObject obj = new JSONObject();
        obj.put("value", String.valueOf(value));
        obj.put("display_value", ServiceDeskUtil.getTimeAsString(APIContext.getLoggedInUserId(), Long.valueOf(Long.parseLong(value.toString())), "-"));
        return obj;
    }

    /**
     * Date-only counterpart of getDateTimeObject: same shape and parsing rule, but the display
     * value comes from ServiceDeskUtil.getDateAsString.
     */
    public static JSONObject getDateObject(Object value) throws Exception {
        JSONObject obj = new JSONObject();
        obj.put("value", String.valueOf(value));
        obj.put("display_value", ServiceDeskUtil.getDateAsString(APIContext.getLoggedInUserId(), Long.valueOf(Long.parseLong(value.toString())), "-"));
        return obj;
    }

    /**
     * Adds separate "date" and "time" strings built by getClientDate and getClientTime. Those
     * methods reuse formatter pairs cached on the current APIRequest, so a response with many
     * values creates the pairs only once.
     */
    public static JSONObject getClientDateTimeObj(Object value) throws Exception {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("value", String.valueOf(value));
        jsonObject.put("display_value", ServiceDeskUtil.getTimeAsString(APIContext.getLoggedInUserId(), Long.valueOf(Long.parseLong(value.toString())), "-"));
        jsonObject.put(SDPAPIUtil.DATE, getClientDate(new Long(value.toString())));
        jsonObject.put("time", getClientTime(new Long(value.toString())));
        return jsonObject;
    }

    /**
     * Falls back to the system user when no user is bound to the API context. If that lookup
     * fails, the error is logged and null is returned.
     */
    public static Long getCurrentUser() {
        Long userId = APIContext.getLoggedInUserId();
        if (userId == null) {
            try {
                userId = ServiceDeskUtil.getInstance().getSystemUser();
            } catch (Exception ex) {
                SDPAPIUtil.LOGGER.log(Level.SEVERE, "Exception occured while fetching System User", ex);  // NO I18N
            }
        }
        return userId;
    }

    /**
     * Like getCurrentUser, but the fallback is ServiceDeskUtil's current user id rather than the
     * system user; a failed lookup is logged and yields null.
     */
    public static Long getLoggedInUser() {
        Long userId = APIContext.getLoggedInUserId();
        if (userId == null) {
            try {
                userId = ServiceDeskUtil.getInstance().getUserId();
            } catch (Exception ex) {
                SDPAPIUtil.LOGGER.log(Level.SEVERE, "Exception occured while fetching Loggedin User", ex);  // NO I18N
            }
        }
        return userId;
    }

    /**
     * Splits the "HH:MM:SS" text from getTimeDiffDisplayValue and keeps only hours and minutes,
     * both as zero-padded strings. Example: 3723000 ms gives "01:02:03", so the result is
     * {"hours":"01","minutes":"02"} and the seconds are dropped.
     */
    public static Object getTimeDiffObject(Object value) {
        String time = getTimeDiffDisplayValue(value);
        String timeArr[] = time.split(":");
        JSONObject obj = new JSONObject();
        obj.put("hours", timeArr[0]);
        obj.put("minutes", timeArr[1]);
        return obj;
    }

    /**
     * @param obj
     *
     * @return Long
     *
     * @desc Returns Long value of the object, works with Long, Double and Float Objects, otherwise parses its string form
     */
    private static Long getLong(Object obj) {
        // Double and Float are truncated toward zero, so 12.9 gives 12. A String such as "12.5"
        // goes to parseLong and throws NumberFormatException, and null reaches toString and throws
        // NullPointerException.
        if (obj instanceof Long) {
            return (Long) obj;
        }
        if (obj instanceof Double) {
            return ((Double) obj).longValue();
        }
        if (obj instanceof Float) {
            return ((Float) obj).longValue();
        } else {
            return Long.parseLong(obj.toString());
        }
    }

    /**
     * The checks run in a fixed order, so a value can match an earlier branch before its own. Any
     * java.util.Date is shown as a date whatever the field type, and a Double on a PASSWORD field
     * is formatted as a number rather than decrypted. Sequence numbers give null, and everything
     * else falls back to toString.
     */
    public static String getDisplayValue(Field field, Object value) throws Exception {
        if (FieldType.DATETIME.equals(field.getFieldType()) || FieldType.DATE.equals(field.getFieldType()) || (value instanceof java.util.Date)) {
            return (getDateTimeDisplayValue(value, field));
        } else if (FieldType.TIMEDIFF.equals(field.getFieldType())) {
            return (getTimeDiffDisplayValue(value));
        } else if (FieldType.SEQUENCE_NUMBER.equals(field.getFieldType())) {
            return null;
        } else if (value instanceof Double) {
            // Precision comes from the field's decimal setting and defaults to 2. Example:
            // precision 3 and 2.5 give "2.500"; the default precision with 1.0 gives "1.00",
            // because the minimum fraction digits is set equal to the maximum.
            String decimalValue = field.getDecimal();
            int precision = 2;
            if (decimalValue != null) {
                precision = Integer.parseInt(decimalValue);
            }
            DecimalFormat decimalFormat = DECIMAL_FORMAT_HASH_MAP.get(precision);
            if (decimalFormat == null) {
                // Builds "#." followed by one "#" per digit, so precision 4 gives "#.####", and
                // caches it for later calls. Two threads racing here only put equal formats.
                decimalFormat = new DecimalFormat("#." + String.join("", Collections.nCopies(precision, "#")));
                DECIMAL_FORMAT_HASH_MAP.put(precision, decimalFormat);
            }
            // The cached format is shared between threads, and DecimalFormat is not thread-safe.
            // Cloning first keeps setMinimumFractionDigits and format from touching the shared
            // instance.
            decimalFormat = (DecimalFormat) decimalFormat.clone();
            decimalFormat.setMinimumFractionDigits(precision);
            return decimalFormat.format(value);
        } else if (FieldType.PASSWORD.equals(field.getFieldType())) {
            // PASSWORD values are passed through CryptoUtil.decrypt before they are shown.
            return CryptoUtil.decrypt(value.toString());
        }
        return value.toString();
    }

    /**
     * Text counterpart of getDateOrDateTimeObject. "0" yields null instead of JSONObject.NULL, a
     * Date becomes epoch milliseconds, DATE fields use the date formatter and every other type
     * uses the time formatter.
     */
    public static String getDateTimeDisplayValue(Object value, Field field) throws Exception {
        if (String.valueOf(value).equals("0")) {
            return null;
        }
        if (value instanceof Date) {
            value = ((Date) value).getTime();
        }
        if (field.getFieldType() == FieldType.DATE) {
            // Dynamic DATE fields use the five-argument getDateAsString with the extra flags false
            // and true; other DATE fields use the three-argument form.
            if (field.isDynamicField()) {
                return ServiceDeskUtil.getDateAsString(APIContext.getLoggedInUserId(), Long.valueOf(Long.parseLong(value.toString())), "-", false, true);
            } else {
                return ServiceDeskUtil.getDateAsString(APIContext.getLoggedInUserId(), Long.valueOf(Long.parseLong(value.toString())), "-");
            }
        } else {
            return ServiceDeskUtil.getTimeAsString(APIContext.getLoggedInUserId(), Long.valueOf(Long.parseLong(value.toString())), "-");
        }
    }

    /**
     * Formats a duration in milliseconds as "HH:MM:SS", and the hours do not wrap at 24. Example:
     * 3723500 ms has its 500 ms cleared to give 3723000, so 3723 seconds become 1 hour, 2 minutes
     * and 3 seconds, "01:02:03"; 360000000 ms gives "100:00:00".
     */
    public static String getTimeDiffDisplayValue(Object value) {
        Long millis = getLong(value);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        // Clearing MILLISECOND drops the sub-second part of the value, so the division below works
        // on whole seconds.
        cal.clear(Calendar.MILLISECOND);
        millis = cal.getTimeInMillis();
        long ms = millis.longValue();
        long seconds = ms / 1000;
        long mins = seconds % 3600 / 60;
        long hrs = seconds / 3600;
        seconds = seconds % 60;
        // Only values below 10 get a leading zero, so hours of 100 or more print in full.
        String hours = hrs < 10 ? "0" + (hrs) : String.valueOf(hrs);
        String minutes = mins < 10 ? "0" + (mins) : String.valueOf(mins);
        String sec = seconds < 10 ? "0" + (seconds) : String.valueOf(seconds);
        return hours + ":" + minutes + ":" + sec;
    }

    /**
     * Returns a Double as it is and parses anything else from its string form. Null becomes an
     * empty string, which Double.parseDouble rejects with NumberFormatException, so callers get an
     * exception rather than null.
     */
    public static Double getDoubleObject(Object value) {
        value = (value == null) ? "" : value; //No I18N
        if (!(value instanceof Double)) {
            value = Double.parseDouble(value.toString());
        }
        return (Double) value;
    }

    /**
     * Builds the failure body for a security exception when there is no servlet request. Without a
     * request, the message is resolved through getI18NString and the current thread's resource
     * bundle.
     */
    public static JSONObject getSecurityErrorResponse(IAMSecurityException ex) {
        JSONObject error = getSecurityError(ex, null);
        return getSecurityErrorResponse(error.getInt("error_code"), error.getString("i18n_msg"), (String) error.opt("field_name"));
    }

    /**
     * Maps the exception's error code to an API error code and an i18n key; codes not listed are
     * logged at SEVERE and get the generic unknown-exception key. The field reported is the
     * embedded parameter name, then the parameter name, and for occurrence errors the field name.
     * Example: MORE_THAN_MAX_LENGTH keeps code 4001 with the "toolong" key, and UNAUTHORISED gives
     * 4002.
     */
    private static JSONObject getSecurityError(IAMSecurityException ex, HttpServletRequest request) {
        String errorMsg = ex.getMessage();
        String paramName = ex.getEmbedParameterName();
        if (paramName == null) {
            paramName = ex.getParameterName();
        }
        // 4001 stays the code for every case below that does not set its own; only the URL errors
        // (4007), UNAUTHORISED (4002) and INVALID_METHOD change it.
        int errorCode = 4001;
        String exception = ex.getErrorCode();
        if ("URL_ACTION_PARAM_MISSING".equals(exception) || "URL_RULE_NOT_CONFIGURED".equals(exception)) { //NO I18N
            errorMsg = "sdp.api.error.url.invalid";
            errorCode = 4007;
        } else if ("DATATYPE_NOT_MATCHED".equals(exception)) { //NO I18N
            errorMsg = "sdp.api.errormessage.invalid.inputdata";
        } else if ("LESS_THAN_MIN_LENGTH".equals(exception)) { //NO I18N
            errorMsg = "sdp.api.security.exception.value.tooshort";
        } else if ("MORE_THAN_MAX_LENGTH".equals(exception)) { //NO I18N
            errorMsg = "sdp.api.security.exception.value.toolong";
        } else if ("MORE_THAN_MAX_OCCURANCE".equals(exception)) { //NO I18N
            if (paramName == null) {
                paramName = ex.getFieldName();
            }
            errorMsg = "sdp.api.security.exception.exceed.max.occurance";
        } else if ("PATTERN_NOT_MATCHED".equals(exception)) { //NO I18N
            // A parameter whose allowed-value regex is named "filename" gets the file-name
            // message; every other pattern failure gets the generic invalid-value key.
            if ("filename".equals(ex.getParameterRule().getAllowedValueRegex())) {
                errorMsg = "sdp.security.filname.notmatched";
            } else {
                errorMsg = "sdp.api.security.exception.value.invalid";
            }
        } else if ("UNABLE_TO_PARSE_DATA_TYPE".equals(exception)) { //NO I18N
            errorMsg = "sdp.api.security.exception.parse";
        } else if ("LESS_THAN_MIN_OCCURANCE".equals(exception)) {  //NO I18N
            if (paramName == null) {
                paramName = ex.getFieldName();
            }
            errorMsg = "sdp.api.security.exception.value.notpresent";
        } else if ("JSON_PARSE_ERROR".equals(exception)) {   //NO I18N
            if (paramName != null) {
                errorMsg = "sdp.api.security.exception.json.parse";
            }
        } else if ("UNAUTHORISED".equals(exception)) {  //NO I18N
            errorCode = 4002;
            errorMsg = "sdp.api.unauthorized";
        } else if ("EXTRA_KEY_FOUND_IN_JSON".equals(exception)) {  //NO I18N
            errorMsg = "sdp.api.security.exception.json.extrakey";
        } else if ("EMPTY_VALUE_NOT_ALLOWED".equals(exception)) { //NO I18N
            errorMsg = "sdp.api.security.exception.value.empty";
        } else if ("INVALID_FILE_EXTENSION".equals(exception)) {  //NO I18N
            errorMsg = "sdp.security.invalid.file.extension";
        } else if ("FILE_SIZE_MORE_THAN_ALLOWED_SIZE".equals(exception)) {  //NO I18N
            errorMsg = "sdp.security.filesize.morethan.allowedsize";
        } else if ("EMPTY_FILE_NOT_ALLOWED".equals(exception)) {   //NO I18N
            errorMsg = "sdp.security.empty.file.not.allowed";
        } else if ("INVALID_METHOD".equals(exception)) {    //NO I18N
            // INVALID_METHOD takes its numeric code from APICodes, so getHttpStatusCode picks its
            // HTTP status from that value.
            errorCode = APICodes.CodeEnum.INVALID_METHOD.getCode();
            errorMsg = "sdp.api.security.exception.method.invalid";
        } else if ("INVALID_VALUE_NOT_ALLOWED".equals(exception)) { //NO I18N
            errorMsg = "sdp.api.security.exception.value.invalid";
        } else if ("ARRAY_SIZE_OUT_OF_RANGE".equals(exception)) { //NO I18N
            errorMsg = "security.arraysize.morethan.allowedsize";
        } else if ("EXTRA_PARAM_FOUND".equals(exception) || "EXTRA_PARAM_LIMIT_EXCEEDED".equals(exception)) {  //NO I18N
            errorMsg = "sdp.api.security.exception.extraparam";
        } else if ("REMOTE_IP_LOCKED".equals(exception)) {   //NO I18N
            errorMsg = "sdp.security.toomany.attempt.blocked";
        } else if ("AUTHENTICATION_FAILED".equals(exception)) { //NO I18N
            errorMsg = "sdp.api.authentication.failed";
        } else if ("URL_FIXED_THROTTLES_LIMIT_EXCEEDED".equals(exception) || "URL_LIVE_THROTTLES_LIMIT_EXCEEDED".equals(exception) || "URL_ROLLING_THROTTLES_LIMIT_EXCEEDED".equals(exception) || "URL_SLIDING_THROTTLES_LIMIT_EXCEEDED".equals(exception)) { //NO I18N
            errorMsg = "sdp.security.threshold.blocked";
        } else if ("UNMATCHED_FILE_CONTENT_TYPE".equals(exception)) { //NO I18N
            errorMsg = "sdp.security.invalid.contenttype";
        } else if ("ARRAY_SIZE_OUT_OF_RANGE".equals(exception)) {
			errorMsg = "apicodes.4018";
		}
        else if("VIRUS_DETECTED".equals(exception)){
            errorMsg = "sdp.av.scan.error.message";
        }
        else {
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
            errorMsg = "sdp.vulnerability.error.unknownexception.msg";
        }

        // The key is resolved against the request's resource bundle when a request is given,
        // otherwise through getI18NString. If the lookup throws, the raw key is sent as the
        // message.
        String i18nMsg = null;
        try {
            if (request != null) {
                i18nMsg = ServiceDeskUtil.getInstance().getResourceBundleObject(request).getString(errorMsg);
            } else {
                i18nMsg = getI18NString(errorMsg);
            }
        } catch (Exception e) {
            i18nMsg = errorMsg;
        }
        JSONObject obj = new JSONObject();
        obj.put("error_code", errorCode);
        obj.put("i18n_msg", i18nMsg);
        obj.put("field_name", paramName);
        return obj;
    }

    /**
     * Writes the failure body as JSON with the HTTP status from getHttpStatusCode. Example:
     * URL_RULE_NOT_CONFIGURED gives code 4007 and status 404, and DATATYPE_NOT_MATCHED gives 4001
     * and status 400.
     */
    public static void sendSecurityErrorResponse(IAMSecurityException ex, HttpServletRequest request, HttpServletResponse response) {
        JSONObject error = getSecurityError(ex, request);
        int errorCode = error.getInt("error_code");
        JSONObject obj = getSecurityErrorResponse(errorCode, error.getString("i18n_msg"), (String) error.opt("field_name"));
        int httpStatusCode = getHttpStatusCode(errorCode);
        writeResponse(response, obj.toString(), "application/json", httpStatusCode);
    }

    /**
     * Produces {"response_status": {"status": "failed", "status_code": ..., "messages": [{"type":
     * "failed", "status_code": errorCode, "message": i18nMsg, "field": fieldName}]}}. The outer
     * status_code is MessageType.FAILED's code, while the message carries the API error code.
     */
    private static JSONObject getSecurityErrorResponse(int errorCode, String i18nMsg, String fieldName) {
        JSONObject obj = new JSONObject();
        JSONObject response_status = new JSONObject(); 
        response_status.put("status", MessageType.FAILED.name().toLowerCase());
        response_status.put("status_code", MessageType.FAILED.getStatusCode());

        JSONArray messages = new JSONArray();
        JSONObject message = new JSONObject();
        message.put("type", MessageType.FAILED.name().toLowerCase());
        message.put("status_code", errorCode);
        message.put("message", i18nMsg);
        // org.json drops a key that is put with a null value, so the "field" entry is absent when
        // no field name is known.
        message.put("field", fieldName);
        messages.put(message);

        obj.put("response_status", response_status);
        response_status.put("messages", messages);
        return obj;
    }

    /**
     * For callers that already have an i18n message: wraps it in the same failure body and uses
     * the same status mapping as sendSecurityErrorResponse.
     */
    public static void writeFailureResponse(HttpServletResponse response, int errorCode, String i18nMsg, String fieldName) {
        JSONObject obj = getSecurityErrorResponse(errorCode, i18nMsg, fieldName);
        int httpStatusCode = getHttpStatusCode(errorCode);
        writeResponse(response, obj.toString(), "application/json", httpStatusCode);
    }

    /**
     * Loads one record through the entity's handler. The cast requires the handler to be a
     * DefaultEntityHandler; any other handler type throws ClassCastException.
     */
    public static EntityBeanObject getEntityBeanObject(String entityName, Long entityId) throws Exception {
        Entity entity = Entity.getByName(entityName);
        DefaultEntityHandler handler = (DefaultEntityHandler) entity.getHandlerInstance();
        EntityBeanObject beanObj = handler.get(entityId);
        return beanObj;
    }

    @Deprecated
    public static APIRequest invokeAPICall(String entityName, Long entityID, EntityOperation operationName, JSONObject inputData, NavigationInfo navInfo, Boolean skipAuthorization, HashMap transientObj) throws Exception {
        // Forwards with no convenience operation, no user and trackKeys false. The ten-argument
        // form then fixes skipBasicValidation to true, fromClient to false and isImport to false.
        return invokeAPICall(entityName, entityID, operationName, inputData, navInfo, null, skipAuthorization, null, false, transientObj);
    }

    @Deprecated
    public static APIRequest invokeAPICall(String entityName, Long entityID, EntityOperation operationName, JSONObject inputData, NavigationInfo navInfo, String conveinenceOperation, Boolean skipAuthorization, Long userId, Boolean trackKeys, HashMap transientObj) throws Exception {
        return invokeAPICall(entityName, entityID, operationName, inputData, navInfo, conveinenceOperation, null, skipAuthorization, true, false, userId, trackKeys, transientObj, false);
    }

    /**
     * Fails fast with SDPAPIException 12000 while the entity registry is not ready, then delegates
     * with fromReport false.
     */
    public static APIRequest invokeListAPICall(String entityName, JSONObject inputData, NavigationInfo navInfo, String reqPath, String firstTokenInPath, Long userId, Boolean skipAuthorization, Boolean fromClient, String convenienceOperationName, String convenienceOperationParam, HashMap transientObj, Boolean skipBasicValidation) throws Exception {
        if (!Entity.isInitialized()) {
            LOGGER.log(Level.WARNING, "Entity is not initialized");
            throw new SDPAPIException(12000);
        }
        return invokeListAPICall(entityName, inputData, navInfo, reqPath, firstTokenInPath, userId, skipAuthorization, fromClient, convenienceOperationName, convenienceOperationParam, transientObj, skipBasicValidation, false);
    }
    
    /**
     * Adds fromReport and leaves validationNeeded false.
     */
    public static APIRequest invokeListAPICall(String entityName, JSONObject inputData, NavigationInfo navInfo, String reqPath, String firstTokenInPath, Long userId, Boolean skipAuthorization, Boolean fromClient, String convenienceOperationName, String convenienceOperationParam, HashMap transientObj, Boolean skipBasicValidation, Boolean fromReport) throws Exception {
        APIRequest newAPIRequest = invokeListAPICall(entityName, inputData, navInfo, reqPath, firstTokenInPath, userId, skipAuthorization, fromClient, convenienceOperationName, convenienceOperationParam, transientObj, skipBasicValidation, fromReport, false);
        return newAPIRequest;
    }
    
    /**
     * Runs a GET list call straight through the entity handler rather than V3APIServlet.invoke.
     * Failures inside the try are logged and added to the request's er as a failure message, so
     * the caller gets an APIRequest in both cases and must check er. Only a failure while the
     * request itself is being built escapes as an exception.
     */
    public static APIRequest invokeListAPICall(String entityName, JSONObject inputData, NavigationInfo navInfo, String reqPath, String firstTokenInPath, Long userId, Boolean skipAuthorization, Boolean fromClient, String convenienceOperationName, String convenienceOperationParam, HashMap transientObj, Boolean skipBasicValidation, Boolean fromReport, Boolean validationNeeded) throws Exception {
        Entity entity = Entity.getByName(entityName);
        
        // The caller's row_count is read before InputData is built, so it can be applied again
        // below. A missing list_info or row_count counts as 0, and then nothing is reapplied.
        int origRowCount = (inputData != null && !inputData.isNull("list_info")) 
                && inputData.getJSONObject("list_info").has("row_count") 
                ? inputData.getJSONObject("list_info").getInt("row_count") : 0;
        
        APIRequest newAPIRequest = APIRequest.getInstance(InputData.getInputDataForCustomOperation(inputData, entity, null), navInfo, skipBasicValidation, EntityOperation.GET, false, userId);
        try {
            EntityHandler eHandler = (EntityHandler) entity.getHandlerInstance();
            // A navigation passed in wins. The request path is parsed only when no navigation is
            // given, and the parsed result is stored on the request as well as in the local
            // variable.
            if (navInfo == null && reqPath != null && !reqPath.isEmpty()) {
                navInfo = getNavigationInfo(reqPath);
                newAPIRequest.navigationInfo = navInfo;
            }
            newAPIRequest.reqPath = reqPath;
            newAPIRequest.firstTokenInPath = firstTokenInPath;
            newAPIRequest.requestPolicy.fromClient = fromClient;
            newAPIRequest.requestPolicy.fromReport = fromReport;
            
            // Report calls, and calls carrying a "fromZia" transient key, get the caller's
            // row_count set on the list info again when it was positive. Example: fromReport true
            // with row_count 500 sets 500, while row_count 0 leaves the built value alone.
            if ((fromReport || (transientObj != null && transientObj.containsKey("fromZia"))) && (origRowCount > 0)) {
                newAPIRequest.inputData.getListInfo().setRowCount(origRowCount);
            }
            newAPIRequest.requestPolicy.skipAuthorization = skipAuthorization;
            if (convenienceOperationName != null) {
                newAPIRequest.convenienceOperationName = convenienceOperationName;
                newAPIRequest.convenienceOperationParam = convenienceOperationParam;
            }
            // With validationNeeded, input validation and the role check are added to the request
            // policy; otherwise the policy keeps what APIRequest.getInstance set.
            if(validationNeeded){
                newAPIRequest.requestPolicy.includeValidation(APIRequestValidator.ValidationType.INPUT_VALIDATION);
                newAPIRequest.requestPolicy.includeValidation(APIRequestValidator.ValidationType.ROLE_CHECK);
                
            }
            // Copies every transient entry onto the request under its key's toString before the
            // handler runs, so the handler can read the entries with getTransientValue.
            if(transientObj != null && !transientObj.isEmpty()){
                Iterator it = transientObj.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry pair = (Map.Entry)it.next();
                    newAPIRequest.setTransientValue(pair.getKey().toString(), pair.getValue());
                }
            }
            
            eHandler.handleAPICall(newAPIRequest);
            // For client calls without a convenience operation, the entity's internal fields are
            // stripped from the result before it is returned.
            if (fromClient) {
                if ((newAPIRequest.convenienceOperationName == null || newAPIRequest.convenienceOperationName.trim().isEmpty())) {
                    if((newAPIRequest.result != null))
                    {
                        newAPIRequest.result.removeInternalFields(entity);
                    }
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
            EntityMessages messages = new EntityMessages();
            messages.addFailure(ex);
            newAPIRequest.er.addMessages(messages);
            newAPIRequest.er.getResultJSON(EntityOperation.GET);
        }

        return newAPIRequest;
    }

    @Deprecated
    public static APIRequest invokeAPICall(String entityName, Long[] entityIDs, EntityOperation operationName) throws Exception {
        APIRequest apiRequest = null;
        try {
            if (!Entity.isInitialized()) {
                LOGGER.log(Level.WARNING, "Entity is not initialized");
                throw new SDPAPIException(12000);
            }
            Entity entity = Entity.getByName(entityName);
            APIHandler handler = entity.getHandlerInstance();
            InputData input = new InputData((JSONArray) null, entity, entityIDs, false);
            apiRequest = APIRequest.getInstance(input, null, true, operationName);
            handler.handleAPICall(apiRequest);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
            EntityMessages messages = new EntityMessages();
            messages.addFailure(ex);
            apiRequest.er.addMessages(messages);
        }
        return apiRequest;
    }

    /**
     * Formats the time of day for the current user. Within an API call, the formatter pair is
     * cached on the request under "TimeFormatterPair", and the pattern is "hh:mm a" when the
     * user's format contains it, else "HH:mm". Example: a user format containing "hh:mm a" gives
     * "03:05 PM", and any other format gives "15:05".
     */
    public static String getClientTime(Long time) throws Exception {
        AbstractMap.SimpleEntry<SimpleDateFormat, GregorianCalendar> formatterPair = null;
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        APIRequest apiRequest = APIContext.getAPIRequest();
        if (apiRequest != null) {
            formatterPair = (AbstractMap.SimpleEntry<SimpleDateFormat, GregorianCalendar>) apiRequest.getTransientValue("TimeFormatterPair");
            if (formatterPair == null) {
                String timeFormat = ResourcesUtil.getInstance().getUserDateFormat(userId);
                if(timeFormat == null){
                    timeFormat = ServiceDeskUtil.getInstance().getDefaultTimeFormat();
                }
                if (timeFormat.contains("hh:mm a")) {
                    timeFormat = "hh:mm a";
                } else {
                    timeFormat = "HH:mm";
                }
                formatterPair = getDateFormatObj(userId, timeFormat);
                apiRequest.setTransientValue("TimeFormatterPair", formatterPair);
            }
        } else {
            // Outside an API call, nothing is cached and a fresh pair is built from
            // getDateFormatForUser rather than from the two time patterns above.
            formatterPair = getDateFormatObj(userId, ServiceDeskUtil.getInstance().getDateFormatForUser(userId));
        }

        SimpleDateFormat simpleDateFormat = formatterPair.getKey();
        GregorianCalendar gregorianCalendar = formatterPair.getValue();
        // The pair's calendar is reused across calls on one request; setting it and then
        // formatting at once yields the given instant.
        gregorianCalendar.setTime(new Date(time));
        return simpleDateFormat.format(gregorianCalendar.getTime());
    }

    /**
     * Date counterpart of getClientTime. It caches under "DateFormatterPair" and builds the pair
     * from the user's format returned by getDateFormatForUser.
     */
    public static String getClientDate(Long time) throws Exception {
        AbstractMap.SimpleEntry<SimpleDateFormat, GregorianCalendar> formatterPair = null;
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        APIRequest apiRequest = APIContext.getAPIRequest();
        if (apiRequest != null) {
            formatterPair = (AbstractMap.SimpleEntry<SimpleDateFormat, GregorianCalendar>) apiRequest.getTransientValue("DateFormatterPair");
            if (formatterPair == null) {
                formatterPair = getDateFormatObj(userId, ServiceDeskUtil.getInstance().getDateFormatForUser(userId));
                apiRequest.setTransientValue("DateFormatterPair", formatterPair);
            }
        } else {
            formatterPair = getDateFormatObj(userId, ServiceDeskUtil.getInstance().getDateFormatForUser(userId));
        }
        SimpleDateFormat simpleDateFormat = formatterPair.getKey();
        GregorianCalendar gregorianCalendar = formatterPair.getValue();
        gregorianCalendar.setTime(new Date(time));
        return simpleDateFormat.format(gregorianCalendar.getTime());
    }

    /**
     * Builds a formatter and a calendar, both set to the user's time zone id. TimeZone.getTimeZone
     * returns GMT for an id it does not recognise, so a bad setting shows GMT times rather than
     * failing.
     */
    private static AbstractMap.SimpleEntry<SimpleDateFormat, GregorianCalendar> getDateFormatObj(Long userId, String timeFormat) throws Exception {
        String timeZoneCode = ResourcesUtil.getInstance().getUserTimeZone(userId);
        TimeZone timeZone = TimeZone.getTimeZone(timeZoneCode);
        GregorianCalendar gregorianCalendar = new GregorianCalendar(timeZone);
        // Locale.US fixes month names and AM/PM markers to English, whatever the user's language.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(timeFormat, Locale.US);
        simpleDateFormat.setTimeZone(timeZone);
        AbstractMap.SimpleEntry<SimpleDateFormat, GregorianCalendar> formatterPair = new AbstractMap.SimpleEntry<>(simpleDateFormat, gregorianCalendar);
        return formatterPair;
    }

    /**
     * Prefers the bundle stored on the current thread under "SDResourceBundle"; otherwise it
     * builds a new one for ServiceDeskUtil's current user on each call.
     */
    private static SDResourceBundle getResourceBundle() throws Exception {
        SDResourceBundle bnd = (SDResourceBundle) MDHThreadLocal.getAdditionalInfo("SDResourceBundle"); //No I18N
        if (bnd == null) {
            bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        }
        return bnd;
    }

    /**
     * Any failure, including a failure to build the bundle, returns the key itself, so callers
     * always get a string back.
     */
    public static String getI18NString(String i18NKey) {
        try {
            SDResourceBundle bnd = getResourceBundle();
            return bnd.getString(i18NKey);
        } catch (Exception e) {
            return i18NKey;
        }
    }

    /**
     * On failure the key is used as a MessageFormat pattern. Example: key "Saved {0}" with params
     * ["x"] gives "Saved x".
     */
    public static String getI18NString(String i18NKey, Object[] params) {
        try {
            SDResourceBundle bnd = getResourceBundle();
            return bnd.getString(i18NKey, params);
        } catch (Exception e) {
            return MessageFormat.format(i18NKey, params);
        }
    }

    /**
     * A request with no er counts as failed; otherwise only a final status of SUCCESS counts as
     * success.
     */
    public static boolean isAPICallSuccessfull(APIRequest apiRequest) {
        if (apiRequest.er != null) {
            return apiRequest.er.getFinalStatus() == MessageType.SUCCESS;
        }
        return false;
    }
    
    /**
     * True when either transient flag is true. Both flags must be present as Booleans, because
     * unboxing a null value throws.
     */
    public static boolean isRequestFromOurOwnClient(APIRequest apiRequest) {
        return (Boolean) apiRequest.getTransientValue("fromWebClient") || (Boolean) apiRequest.getTransientValue("fromMobileClient");
    }

    /**
     * Parses reqPath into a navigation and a convenience operation, then runs a list call with
     * listInfo as "list_info" and basic validation skipped. It returns the array under the
     * entity's plural name, or null when the result has no such array.
     */
    public static JSONArray getJSONArrayForEntity(String entityName, JSONObject listInfo, String reqPath, Boolean skipAuthorization, Boolean fromClient) throws Exception {
        JSONArray toReturn = null;
        URIParseResult uriContext = null;
        NavigationInfo navInfo = null;
        String convOperation = null;
        String convenienceOperationParam = null;
        String firstTokenInPath = null;
        if (reqPath != null) {
            uriContext = EntityLocator.getURIParseResult(reqPath);
            navInfo = uriContext.navigationInfo;
            convOperation = uriContext.convenienceOperationName;
            convenienceOperationParam = uriContext.convenienceOperationParam;
            firstTokenInPath = uriContext.firstTokenInPath;
        }
        APIRequest apiRequest = invokeListAPICall(entityName, new JSONObject().put("list_info", listInfo), navInfo, reqPath, firstTokenInPath, null, skipAuthorization, fromClient, convOperation, convenienceOperationParam, null, true);
        toReturn = apiRequest.er.getResultJSON(EntityOperation.GET).optJSONArray(apiRequest.entity.getPluralName());
        return toReturn;
    }

    /**
     * Runs the deprecated single-record call and returns the object under the entity's name in the
     * result. The result JSON is read with EntityOperation.GET whichever operation was run.
     */
    public static JSONObject getJSONObjectForEntity(String entityName, Long entityID, EntityOperation operationName, JSONObject inputData, NavigationInfo navInfo, Boolean skipAuthorization, HashMap operationFrom) throws Exception {

        JSONObject toReturn = null;
        APIRequest apiRequest = invokeAPICall(entityName, entityID, operationName, inputData, navInfo, skipAuthorization, operationFrom);
        toReturn = apiRequest.er.getResultJSON(EntityOperation.GET).optJSONObject(entityName);
        return toReturn;
    }

    /**
     * Linear search by exact name; the first match wins, and null means the entity has no such
     * operation.
     */
    public static Operation getEntityOperation(Entity entity, String operation) {
        List<Operation> operList = entity.getOperationList();

        for (Operation oper : operList) {
            if (oper.getName().equals(operation)) {
                return oper;
            }
        }
        return null;
    }
    
    /**
     * Returns the String or String[] stored for the entity, or null when the entity needs no
     * license.
     */
    public static Object getLicenseToCheck(String entityName) {
        Object licenseToCheck = null;
        if (ENTITY_LICENSE_MAP.containsKey(entityName)) {
            licenseToCheck = ENTITY_LICENSE_MAP.get(entityName);
        }
        return licenseToCheck;
    }
    
    /**
     * True for entities outside the map. For a listed entity every license must be enabled, and
     * the first disabled module returns false; for example, "problem" is false when
     * "ProblemModule" is off. A check that throws is printed and skipped, so it does not block the
     * entity.
     */
    public static boolean validateLicenseForEntity(String entityName){
        Object license = null;
         if (ENTITY_LICENSE_MAP.containsKey(entityName)) {
            license = ENTITY_LICENSE_MAP.get(entityName);
        }
        if (license != null) {
            String[] licToCheck;
            if (license instanceof String) {
                licToCheck = new String[] {license.toString()};
            } else {
                licToCheck = (String[]) license;
            }
            for (int i = 0; i < licToCheck.length; i++) {
                try {
                    boolean isEnabled = ServiceDeskUtil.getInstance().isModuleEnabled(licToCheck[i].toString()); //No I18N
                    if (!isEnabled) {
                        return false;
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }
    
     /**
      * Shorthand list call: parses reqPath for a navigation and a convenience operation, wraps
      * listInfo as "list_info", passes no transient values and skips basic validation.
      */
     public static APIRequest invokeListAPICall(String entityName, JSONObject listInfo, String reqPath, Long userId, Boolean skipAuthorization, Boolean fromClient) throws Exception {
        URIParseResult uriContext = null;
        NavigationInfo navInfo = null;
        String convOperation = null;
        String convenienceOperationParam = null;
        String firstTokenInPath = null;
        if (!Entity.isInitialized()) {
            LOGGER.log(Level.WARNING, "Entity is not initialized");
            throw new SDPAPIException(12000);
        }
        if (reqPath != null) {
            uriContext = EntityLocator.getURIParseResult(reqPath);
            navInfo = uriContext.navigationInfo;
            convOperation = uriContext.convenienceOperationName;
            convenienceOperationParam = uriContext.convenienceOperationParam;
            firstTokenInPath = uriContext.firstTokenInPath;
        }
        return invokeListAPICall(entityName, new JSONObject().put("list_info", listInfo), navInfo, reqPath, firstTokenInPath, userId, skipAuthorization, fromClient, convOperation, convenienceOperationParam, null, true);
    }
    
    /**
     * Used to invoke GET API call
     *
     * @param entityName
     * @param entityId
     * @param reqPath
     * @param userId
     * @param skipAuthorization
     * @param skipBasicValidation
     * @param fromClient
     * @param transientObj
     * @return
     * @throws Exception
     */
    public static APIRequest invokeGetAPI(String entityName, Long entityId, String reqPath, Long userId, Boolean skipAuthorization, Boolean skipBasicValidation, Boolean fromClient, HashMap transientObj) throws Exception {

        // Passes no input data and leaves validationNeeded false.
        return invokeGetAPI(entityName, entityId, null, reqPath, userId, skipAuthorization, skipBasicValidation, fromClient, transientObj);
    }
    
    /**
     * Used to invoke GET API call
     *
     * @param entityName
     * @param entityId
     * @param inputData
     * @param reqPath
     * @param userId
     * @param skipAuthorization
     * @param skipBasicValidation
     * @param fromClient
     * @param transientObj
     * @param validationNeeded
     * @return
     * @throws Exception
     */
    public static APIRequest invokeGetAPI(String entityName, Long entityId, JSONObject inputData, String reqPath, Long userId, Boolean skipAuthorization, Boolean skipBasicValidation, Boolean fromClient, HashMap transientObj, Boolean validationNeeded) throws Exception {
        URIParseResult uriParseResult = null;
        if (!Entity.isInitialized()) {
            LOGGER.log(Level.WARNING, "Entity is not initialized");
            throw new SDPAPIException(12000);
        }
        // A null or empty path means the call has no navigation, first token or convenience
        // operation.
        if (StringUtils.isNotEmpty(reqPath)) {
            uriParseResult = EntityLocator.getURIParseResult(reqPath);
        }
        // GET never tracks keys and is never an import. Failures come back inside the returned
        // request rather than as exceptions, by way of invokeAPIInternally.
        return invokeAPIInternally(entityName, entityId, EntityOperation.GET, inputData, uriParseResult, null, null, skipAuthorization, skipBasicValidation, fromClient, userId, false, transientObj,false,false,reqPath,validationNeeded);
    }
    
    public static APIRequest invokeGetAPI(String entityName, Long entityId, JSONObject inputData, String reqPath, Long userId, Boolean skipAuthorization, Boolean skipBasicValidation, Boolean fromClient, HashMap transientObj) throws Exception {
        // Delegates with validationNeeded false.
        return invokeGetAPI(entityName, entityId, inputData, reqPath, userId, skipAuthorization, skipBasicValidation, fromClient, transientObj, false); 
    }

    /**
     * Used to invoke ADD API call
     *
     * @param entityName
     * @param reqPath
     * @param inputData
     * @param userId
     * @param skipAuthorization
     * @param skipBasicValidation
     * @param trackKeys
     * @param fromClient
     * @param transientObj
     * @param isImport
     * @return
     * @throws Exception
     */
    public static APIRequest invokeAddAPI(String entityName, String reqPath, JSONObject inputData, Long userId, Boolean skipAuthorization, Boolean skipBasicValidation, Boolean trackKeys, Boolean fromClient, HashMap transientObj, Boolean isImport, Boolean validationNeeded) throws Exception {
        URIParseResult uriParseResult = null;
        if (!Entity.isInitialized()) {
            LOGGER.log(Level.WARNING, "Entity is not initialized");
            throw new SDPAPIException(12000);
        }
        if (StringUtils.isNotEmpty(reqPath)) {
            uriParseResult = EntityLocator.getURIParseResult(reqPath);
        }
        // ADD carries no entity id; the record to create comes entirely from inputData.
        return invokeAPIInternally(entityName, null, EntityOperation.ADD, inputData, uriParseResult, null, null, skipAuthorization, skipBasicValidation, fromClient, userId, trackKeys, transientObj,isImport,false,reqPath,validationNeeded);
    }
    
    /**
     * Used to invoke ADD API call
     *
     * @param entityName
     * @param reqPath
     * @param inputData
     * @param userId
     * @param skipAuthorization
     * @param skipBasicValidation
     * @param trackKeys
     * @param fromClient
     * @param transientObj
     * @param isImport
     * @param isRetrospectiveImport
     * @return
     * @throws Exception
     */
    public static APIRequest invokeAddAPI(String entityName, String reqPath, JSONObject inputData, Long userId, Boolean skipAuthorization, Boolean skipBasicValidation, Boolean trackKeys, Boolean fromClient, HashMap transientObj, Boolean isImport, Boolean isRetrospectiveImport, Boolean validationNeeded) throws Exception {
        URIParseResult uriParseResult = null;
        if (!Entity.isInitialized()) {
            LOGGER.log(Level.WARNING, "Entity is not initialized");
            throw new SDPAPIException(12000);
        }
        if (StringUtils.isNotEmpty(reqPath)) {
            uriParseResult = EntityLocator.getURIParseResult(reqPath);
        }
        // Same as the eleven-argument form, but isRetrospectiveImport is passed on; invokeAPICall
        // later turns it into a transient value.
        return invokeAPIInternally(entityName, null, EntityOperation.ADD, inputData, uriParseResult, null, null, skipAuthorization, skipBasicValidation, fromClient, userId, trackKeys, transientObj,isImport,isRetrospectiveImport,reqPath,validationNeeded);
    }
 
    /**
     * Used to invoke UPDATE API call
     *
     * @param entityName
     * @param entityID
     * @param reqPath
     * @param inputData
     * @param userId
     * @param skipAuthorization
     * @param skipBasicValidation
     * @param trackKeys
     * @param fromClient
     * @param transientObj
     * @param isImport
     * @return
     * @throws Exception
     */
    public static APIRequest invokeUpdateAPI(String entityName, Long entityID, String reqPath, JSONObject inputData, Long userId, Boolean skipAuthorization, Boolean skipBasicValidation, Boolean trackKeys, Boolean fromClient, HashMap transientObj, Boolean isImport, Boolean validationNeeded) throws Exception {
        URIParseResult uriParseResult = null;
        if (!Entity.isInitialized()) {
            LOGGER.log(Level.WARNING, "Entity is not initialized");
            throw new SDPAPIException(12000);
        }
        if (StringUtils.isNotEmpty(reqPath)) {
            uriParseResult = EntityLocator.getURIParseResult(reqPath);
        }
        // UPDATE targets the single entityID. This path does not go through the overload that
        // marks bulk edits, so the response covers one record.
        return invokeAPIInternally(entityName, entityID, EntityOperation.UPDATE, inputData, uriParseResult, null, null, skipAuthorization, skipBasicValidation, fromClient, userId, trackKeys, transientObj,isImport,false,reqPath,validationNeeded);
    }
    
     /**
     * Used to invoke UPDATE API call
     *
     * @param entityName
     * @param entityID
     * @param reqPath
     * @param inputData
     * @param userId
     * @param skipAuthorization
     * @param skipBasicValidation
     * @param trackKeys
     * @param fromClient
     * @param transientObj
     * @param isImport
     * @param isRetrospectiveImport
     * @return
     * @throws Exception
     */
    public static APIRequest invokeUpdateAPI(String entityName, Long entityID, String reqPath, JSONObject inputData, Long userId, Boolean skipAuthorization, Boolean skipBasicValidation, Boolean trackKeys, Boolean fromClient, HashMap transientObj, Boolean isImport, Boolean isRetrospectiveImport, Boolean validationNeeded) throws Exception {
        URIParseResult uriParseResult = null;
        if (!Entity.isInitialized()) {
            LOGGER.log(Level.WARNING, "Entity is not initialized");
            throw new SDPAPIException(12000);
        }
        if (StringUtils.isNotEmpty(reqPath)) {
            uriParseResult = EntityLocator.getURIParseResult(reqPath);
        }
        return invokeAPIInternally(entityName, entityID, EntityOperation.UPDATE, inputData, uriParseResult, null, null, skipAuthorization, skipBasicValidation, fromClient, userId, trackKeys, transientObj,isImport,isRetrospectiveImport,reqPath,validationNeeded);
    }

    /**
     * Used to invoke DELETE API call
     *
     * @param entityName
     * @param entityID
     * @param reqPath
     * @param userId
     * @param skipAuthorization
     * @param skipBasicValidation
     * @param fromClient
     * @param transientObj
     * @return
     * @throws Exception
     */
    public static APIRequest invokeDeleteAPI(String entityName, Long entityID, String reqPath, Long userId, Boolean skipAuthorization, Boolean skipBasicValidation, Boolean fromClient, HashMap transientObj,Boolean validationNeeded) throws Exception {
        URIParseResult uriParseResult = null;
        if (!Entity.isInitialized()) {
            LOGGER.log(Level.WARNING, "Entity is not initialized");
            throw new SDPAPIException(12000);
        }
        if (StringUtils.isNotEmpty(reqPath)) {
            uriParseResult = EntityLocator.getURIParseResult(reqPath);
        }
        // DELETE sends no input data, never tracks keys and is never an import.
        return invokeAPIInternally(entityName, entityID, EntityOperation.DELETE, null, uriParseResult, null, null, skipAuthorization, skipBasicValidation, fromClient, userId, false, transientObj,false,false,reqPath,validationNeeded);
    }
    
    /**
     * Used to invoke DELETE API call
     *
     * @param entityName
     * @param entityID
     * @param reqPath
     * @param userId
     * @param skipAuthorization
     * @param skipBasicValidation
     * @param fromClient
     * @param transientObj
     * @return
     * @throws Exception
     */
    public static APIRequest invokeDeleteAPI(String entityName, Long entityID, String reqPath, Long userId, Boolean skipAuthorization, Boolean skipBasicValidation, Boolean fromClient, HashMap transientObj) throws Exception {
        // Delegates with validationNeeded false.
        return invokeDeleteAPI(entityName, entityID, reqPath, userId, skipAuthorization, skipBasicValidation, fromClient, transientObj, false);
    }

    /**
     * Used to invoke the API call that is attached to a entity
     *
     * @param entityName
     * @param entityID
     * @param reqPath
     * @param operationName
     * @param inputData
     * @param userId
     * @param convenienceOperation
     * @param convenienceOperationParam
     * @param skipAuthorization
     * @param skipBasicValidation
     * @param trackKeys
     * @param fromClient
     * @param transientObj
     * @return
     * @throws Exception
     */
    public static APIRequest invokeConvenienceOperation(String entityName, Long entityID, String reqPath, EntityOperation operationName, JSONObject inputData, Long userId, String convenienceOperation, String convenienceOperationParam, Boolean skipAuthorization, Boolean skipBasicValidation, Boolean trackKeys, Boolean fromClient, HashMap transientObj, Boolean validationNeeded) throws Exception {
        URIParseResult uriParseResult = null;
        if (!Entity.isInitialized()) {
            LOGGER.log(Level.WARNING, "Entity is not initialized");
            throw new SDPAPIException(12000);
        }
        // When a path is given, the convenience operation and its parameter parsed from it replace
        // the values passed in, even when the path has none.
        if (StringUtils.isNotEmpty(reqPath)) {
            uriParseResult = EntityLocator.getURIParseResult(reqPath);
            convenienceOperation = uriParseResult.convenienceOperationName;
            convenienceOperationParam = uriParseResult.convenienceOperationParam;
        }
        return invokeAPIInternally(entityName, entityID, operationName, inputData, uriParseResult, convenienceOperation, convenienceOperationParam, skipAuthorization, skipBasicValidation, fromClient, userId, trackKeys, transientObj,false,false,reqPath,validationNeeded);
    }

    /**
     * Used to invoke the API call that is attached to multiple entites
     *
     * @param entityName
     * @param entityIDs
     * @param reqPath
     * @param operationName
     * @param inputData
     * @param userId
     * @param skipAuthorization
     * @param skipBasicValidation
     * @param convenienceOperation
     * @param convenienceOperationParam
     * @param trackKeys
     * @param fromClient
     * @param transientObj
     * @return
     * @throws Exception
     */
    public static APIRequest invokeConvenienceOperation(String entityName, Long[] entityIDs, String reqPath, EntityOperation operationName, Object inputData, Long userId, Boolean skipAuthorization, Boolean skipBasicValidation, String convenienceOperation, String convenienceOperationParam, Boolean trackKeys, Boolean fromClient, HashMap transientObj, Boolean validationNeeded) throws Exception {
        // For several ids the call skips invokeAPIInternally and goes straight to
        // invokeBulkOperation, so exceptions from the call propagate instead of being wrapped in a
        // failed request.
        return invokeBulkOperation(entityName, entityIDs, operationName, inputData, reqPath, skipAuthorization, skipBasicValidation, convenienceOperation, convenienceOperationParam, userId, trackKeys, fromClient, transientObj, false, validationNeeded);
    }

    /**
     * Used to invoke Bulk Add API call
     *
     * @param entityName
     * @param reqPath
     * @param data
     * @param userId
     * @param skipAuthorization
     * @param skipBasicValidation
     * @param trackKeys
     * @param fromClient
     * @param transientObj
     * @param isImport
     * @return
     * @throws Exception
     */
    public static APIRequest invokeBulkAddAPI(String entityName, String reqPath, JSONArray data, Long userId, Boolean skipAuthorization, Boolean skipBasicValidation, Boolean trackKeys, Boolean fromClient, HashMap transientObj, Boolean isImport, Boolean validationNeeded) throws Exception {
        // No ids are given; each element of the array is one record to add.
        return invokeBulkOperation(entityName, null, EntityOperation.ADD, data, reqPath, skipAuthorization, skipBasicValidation, null, null, userId, trackKeys, fromClient, transientObj, isImport, validationNeeded);
    }

    /**
     * Used to invoke Bulk Update API call with same data to all entities
     *
     * @param entityName
     * @param entityIDs
     * @param reqPath
     * @param data
     * @param userId
     * @param skipAuthorization
     * @param skipBasicValidation
     * @param trackKeys
     * @param fromClient
     * @param transientObj
     * @param isImport
     * @return
     * @throws Exception
     */
    public static APIRequest invokeBulkUpdateAPI(String entityName, Long[] entityIDs, String reqPath, JSONObject data, Long userId, Boolean skipAuthorization, Boolean skipBasicValidation, Boolean trackKeys, Boolean fromClient, HashMap transientObj, Boolean isImport, Boolean validationNeeded) throws Exception {
        // The same JSONObject is applied to every id. With no convenience operation the result is
        // marked bulk, which gives one response_status per id.
        return invokeBulkOperation(entityName, entityIDs, EntityOperation.UPDATE, data, reqPath, skipAuthorization, skipBasicValidation, null, null, userId, trackKeys, fromClient, transientObj, isImport, validationNeeded);
    }

    /**
     * Used to invoke Bulk Update API call with individual data for each entity
     *
     * @param entityName
     * @param reqPath
     * @param data
     * @param userId
     * @param skipAuthorization
     * @param skipBasicValidation
     * @param trackKeys
     * @param fromClient
     * @param transientObj
     * @param isImport
     * @return
     * @throws Exception
     */
    public static APIRequest invokeBulkUpdateAPI(String entityName, String reqPath, JSONArray data, Long userId, Boolean skipAuthorization, Boolean skipBasicValidation, Boolean trackKeys, Boolean fromClient, HashMap transientObj, Boolean isImport, Boolean validationNeeded) throws Exception {
        // Each array element carries its own record. entityIDs is null, so invokeBulkOperation
        // does not mark the result bulk.
        return invokeBulkOperation(entityName, null, EntityOperation.UPDATE, data, reqPath, skipAuthorization, skipBasicValidation, null, null, userId, trackKeys, fromClient, transientObj, isImport, validationNeeded);
    }

    /**
     * Used to invoke Bulk Delete API call
     *
     * @param entityName
     * @param entityIDs
     * @param reqPath
     * @param userId
     * @param skipBasicValidation
     * @param skipAuthorization
     * @param fromClient
     * @param transientObj
     * @return
     * @throws Exception
     */
    public static APIRequest invokeBulkDelete(String entityName, Long[] entityIDs, String reqPath, Long userId, Boolean skipBasicValidation, Boolean skipAuthorization, Boolean fromClient, HashMap transientObj,Boolean validationNeeded) throws Exception {
        // This method takes skipBasicValidation before skipAuthorization, the reverse of the other
        // methods. They are passed on in the callee's order, so callers must follow this
        // signature.
        return invokeBulkOperation(entityName, entityIDs, EntityOperation.DELETE, null, reqPath, skipAuthorization, skipBasicValidation, null, null, userId, false, fromClient, transientObj, false, validationNeeded);
    }

    /**
     * Common path of the single-record invoke methods. Exceptions from the call are caught, and a
     * new request is built for the same entity, id and input with the failure recorded on er, so
     * callers check er instead of catching. The initialisation check still throws.
     */
    private static APIRequest invokeAPIInternally(String entityName, Long entityID, EntityOperation operationName, JSONObject inputData, URIParseResult uriParseResult, String convenienceOperation, String convenienceOperationParam, Boolean skipAuthorization, Boolean skipBasicValidation, Boolean fromClient, Long userId, Boolean trackKeys, HashMap transientObj, Boolean isImport, Boolean isRetrospectiveImport, String reqPath, Boolean validationNeeded) throws Exception {
        APIRequest apiRequest = null;
        NavigationInfo navInfo = null;
        String firstTokenInPath = null;
        if (!Entity.isInitialized()) {
            LOGGER.log(Level.WARNING, "Entity is not initialized");
            throw new SDPAPIException(12000);
        }
        if (uriParseResult != null) {
            navInfo = uriParseResult.navigationInfo;
            firstTokenInPath = uriParseResult.firstTokenInPath;
        }
        try {
            apiRequest = invokeAPICall(entityName, entityID, operationName, inputData, navInfo, convenienceOperation, convenienceOperationParam, skipAuthorization, skipBasicValidation, fromClient, userId, trackKeys, transientObj,isImport,isRetrospectiveImport,reqPath,firstTokenInPath,validationNeeded);
        } catch (Exception exception) {
            apiRequest = APIRequest.getInstance(new InputData(inputData, Entity.getByName(entityName), entityID), navInfo, skipBasicValidation, operationName);
            EntityMessages messages = new EntityMessages();
            messages.addFailure(exception);
            apiRequest.er.addMessages(messages);
            apiRequest.er.getResultJSON(operationName);
        }
        return apiRequest;
    }

    /**
     * Reads one stored value by the entity's identifier. With fieldName null it returns the whole
     * DataObject of the identifier field's table; otherwise it returns the first value of that
     * field's column. It returns null for an unknown field, for no matching row, or on any error,
     * which is printed.
     */
    public static Object getFieldValueFromDB(String entityName, Long entityId, String fieldName) {
        Entity parentEntity = Entity.getByName(entityName);
        Field identifierField = EntityFields.getIdentifierField(parentEntity);
        Field relationshipField = fieldName == null ? identifierField : parentEntity.getFieldByName(fieldName);
        if (relationshipField != null) {
            String tableName = relationshipField.getTableName();
            String columnName = relationshipField.getColumnName();
            try {
                // The criteria use the identifier's column name on the field's table, so the
                // field's table must also hold the identifier column.
                DataObject parentDO = DataAccessUtil.getInstance().get(tableName, new Criteria(Column.getColumn(tableName, identifierField.getColumnName()), entityId, QueryConstants.EQUAL));
                if (!parentDO.containsTable(tableName)) {
                    return null;
                }
                return fieldName == null ? parentDO : parentDO.getFirstValue(tableName, columnName);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Runs a prepared request through its entity's handler and returns the result; errors
     * propagate, and er holds the messages.
     */
    public static APIResult invokeAPIRequest(APIRequest apiRequest) throws Exception {
        APIHandler handler = apiRequest.entity.getHandlerInstance();
        handler.handleAPICall(apiRequest);
        return apiRequest.result;
    }

    /**
     * Only download and export paths (with or without a leading underscore) and image or video
     * paths get a header; other operations return null. Example: a path ending in "/download" for
     * "a.pdf" with mode=view is sent as a preview, and a video path is treated as "images" and
     * sent inline.
     */
    public static String getContentDispositionForFileResponse(HttpServletRequest request, String fileName) {
        String contentDisposition = null;
        String requestPath = SecurityUtil.getRequestPath(request);
        String operationName = null;
        if (!requestPath.contains(IMAGEURL) && !requestPath.contains("/videos")) {
            operationName = requestPath.substring(requestPath.lastIndexOf("/") + 1);
        } else {
            operationName = "images";
        }
        String agent = request.getHeader("USER-AGENT");
        // The extension is the text after the last dot. A name with no dot gives the whole name as
        // its extension, which then never equals "pdf".
        if ("download".equals(operationName) || "_download".equals(operationName) || "export".equals(operationName) || "_export".equals(operationName)) {
            String extension = fileName.substring(fileName.lastIndexOf('.') + 1, fileName.length());
            boolean isPreview = "pdf".equalsIgnoreCase(extension) ? "view".equals(request.getParameter("mode")) : false;
            contentDisposition = AttachmentUtil.getInstance().getFileName(fileName, agent, isPreview) + ";";
        } else if ("images".equals(operationName)) {
            contentDisposition = "inline;" + AttachmentUtil.getInstance().getFileName(fileName, agent, true) + ";";
        }
        return contentDisposition;
    }

    /**
     * The request must be a SecurityRequestWrapper, or the cast throws. Image and video paths get
     * fixed JPEG and MP4 types; download gives PDF for a pdf extension in any case and a generic
     * download type otherwise; export asks ReportUtil and stays null on failure; anything else
     * gives null.
     */
    public static String getContentTypeForFileResponse(HttpServletRequest request, String fileName) {
        String contentType = null;
        String requestPath = ((SecurityRequestWrapper) request).getValidatedRequestPath();
        String operationName = null;
        if (requestPath.contains(IMAGEURL)) {
            operationName = "images";
        } else if (requestPath.contains("/videos")) {
            operationName = "videos";
        } else {
            operationName = requestPath.substring(requestPath.lastIndexOf("/") + 1);
        }
        String extension = fileName.substring(fileName.lastIndexOf('.') + 1, fileName.length());
        if ("images".equals(operationName)) {
            contentType = "image/jpeg";
        } else if ("videos".equals(operationName)) {
            contentType = "video/mp4";
        } else if ("_download".equals(operationName) || "download".equals(operationName)) {
            if ("pdf".equalsIgnoreCase(extension)) {
                return "application/pdf";
            } else {
                return "application/x-download";
            }
        } else if ("export".equals(operationName)) {
            try {
                contentType = ReportUtil.getInstance().getAttachmentType(extension);
            } catch (Exception e) {
                // do nothing
            }
        }
        return contentType;
    }

    /**
     * Resolves each prefix of a dotted path, longest first, and inserts each field at the front so
     * the list runs from the first step to the full path. Example: "a.b.c" gives the fields for
     * "a", "a.b" and "a.b.c". An empty string gives an empty list, and a missing step adds a null
     * entry.
     */
    public static List<Field> parseFieldsFromXPath(Entity referredEntity, String fieldString) {
        List<Field> fields = new ArrayList();
        // Dropping the last token shrinks the path each round. After "a", joining no tokens gives
        // "", which ends the loop.
        while (!fieldString.isEmpty()) {
            fields.add(0, getFieldForXPath(referredEntity, fieldString));
            String[] tokens = fieldString.split("\\.");
            tokens = Arrays.copyOf(tokens, tokens.length - 1);
            fieldString = String.join(".", tokens);
        }
        return fields;
    }

    /**
     * The first field's entity path starts the result, and each field name is appended after a
     * slash. Example: entity path P with fields x and y gives "P/x/y"; an empty list gives "".
     */
    public static String constructPath(List<Field> fields) {
        StringBuilder path = new StringBuilder();
        for (Field field : fields) {
            if (path.length() == 0) {
                path.append(field.getEntity().getPath());
            }
            path.append("/").append(field.getName());
        }
        return path.toString();
    }

    /**
     * Joins tokens with single leading slashes, skipping nulls and removing one leading slash per
     * token. Example: ("/api", "v3", null, "requests") gives "/api/v3/requests", and a trailing
     * slash is kept, so ("a/", "b") gives "/a//b". A null array gives null, and an empty array
     * gives "".
     */
    public static String joinPaths(String... tokens) {
        if (tokens == null) {
            return null;
        }
        StringBuilder path = new StringBuilder();
        for (String token : tokens) {
            if (token != null) {
                if (token.startsWith("/")) {
                    token = token.substring(1);
                }
                path.append("/").append(token);
            }
        }
        return path.toString();
    }

    /**
     * Reads CRYPT_TAG from the first EncryptionCryptTags row whose CATEGORY is
     * "ApplicationEncryption". Any exception is logged and leaves the tag as it was.
     */
    private static void initializeAppCryptTag() {
        try {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("EncryptionCryptTags"));

            sql.addSelectColumn(Column.getColumn("EncryptionCryptTags", "ID"));
            sql.addSelectColumn(Column.getColumn("EncryptionCryptTags", "CRYPT_TAG"));
            sql.setCriteria(new Criteria(Column.getColumn("EncryptionCryptTags", "CATEGORY"), "ApplicationEncryption", QueryConstants.EQUAL));
            DataObject dobj = DataAccessUtil.getInstance().get(sql);
            Row row = dobj.getFirstRow("EncryptionCryptTags");
            String cryptTag = (String) row.get("CRYPT_TAG");
            app_crypt_tag = cryptTag;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while initializing Encryption Decryption", e);
        }
    }

    /**
     * encrypt and decrypt share EN_DECRYPT_AES_IMPL and the crypt tag read once at class load.
     */
    public static String encrypt(String plainText) {
        return EN_DECRYPT_AES_IMPL.encrypt(plainText, app_crypt_tag); // No I18N
    }

    public static String decrypt(String cypherText) {
        return EN_DECRYPT_AES_IMPL.decrypt(cypherText, app_crypt_tag); // No I18N
    }
    /**
     * Takes the HTTP method from the request; with no request, the method is recorded as null.
     */
    public static void trackExternalAPIUsage(String uri, HttpServletRequest req, String apiClient){
        String method = req != null ? req.getMethod() : null;
        trackExternalAPIUsage(uri,req,method,apiClient);
    }
    
    /**
     * Counts one call in URL_LIST and writes the cached list back to the external cache. Image
     * paths, and calls that isRequestFromClient reports as coming from a client, are not counted.
     */
    public static void trackExternalAPIUsage(String uri, HttpServletRequest req, String method, String apiClient){
        boolean isReqNotNull = req != null;
        if(uri.contains(IMAGEURL) || uri.contains(IMAGEUNDERSCOREURL) // skip image requests
                || (isReqNotNull && isRequestFromClient(req))) //to return when apirequest is from client.
            return;
        
        Map<String, Object> m = new HashMap<>();
        Date date = new Date();
        // The list held in the external cache is read first, and the local URL_LIST stands in when
        // it is absent; this map is the one stored back under "url_list" at the end.
        Map<String, Map<String, Object>> urlsList = (Map<String, Map<String, Object>>) ExternalCacheRepositoryImpl.getInstance().getFromCache("url_list");
        if (urlsList == null) {
            urlsList = URL_LIST;
        }
        
        String url = isReqNotNull ?  SecurityUtil.getRequestPath(req) : uri;
        // Only the part after "/api/v3" has its digit runs replaced by the literal text "(\d+)",
        // so the "3" of "v3" stays. Example: "/api/v3/requests/42/notes" becomes
        // "/api/v3/requests/(\d+)/notes/", and with client "c" and GET the key is
        // "c:GET:/api/v3/requests/(\d+)/notes/".
        if(url.startsWith("/api/v3/")){
            url = url.substring(7);
            url = RegExUtils.replaceAll(url,"\\d+", "(\\\\d+)");
            url = "/api/v3"+url;
        }
        // A trailing slash is added when missing, so paths with and without one share a key.
        url = url.endsWith("/") ? url : url + "/";
        String key = (apiClient!=null?apiClient+":":"")+method+":"+url;
       
        // An existing key gets its count raised by one and its date refreshed; the request flags
        // stay as they were first recorded.
        if (URL_LIST.containsKey(key)) {
            Map<String, Object> temp = URL_LIST.get(key);
            temp.replace(COUNT, (Long) temp.get(COUNT) + 1);
            temp.replace(DATE, date.toString());
        } else {
            // The flags record only whether each header or parameter was present, except Accept,
            // whose value is kept. Without a request, every flag is false.
            if(isReqNotNull){
                m.put(TECHNICIAN_KEY, req.getHeader(TECHNICIAN_KEY) != null ? Boolean.TRUE : req.getParameter(TECHNICIAN_KEY) != null ? Boolean.TRUE : Boolean.FALSE);
                m.put(ACCEPT_HEADER, req.getHeader(ACCEPT_HEADER) == null ? null : req.getHeader(ACCEPT_HEADER));
                m.put(INPUT_DATA, req.getParameter(INPUT_DATA) != null ? Boolean.TRUE : Boolean.FALSE);
                m.put(AUTHTOKEN, req.getParameter(AUTHTOKEN) != null ? Boolean.TRUE : Boolean.FALSE);
                m.put(FORMAT, req.getParameter(FORMAT) != null ? Boolean.TRUE : Boolean.FALSE);
                m.put(PORTALID, req.getParameter(PORTALID) != null ? Boolean.TRUE : Boolean.FALSE);
                m.put(DATE, date.toString());
                m.put(APICLIENT, apiClient);
                m.put(COUNT, 1l);
                m.put(METHOD, method);
            } else{
                m.put(TECHNICIAN_KEY, Boolean.FALSE);
                m.put(ACCEPT_HEADER, null);
                m.put(INPUT_DATA, Boolean.FALSE);
                m.put(AUTHTOKEN, Boolean.FALSE);
                m.put(FORMAT, Boolean.FALSE);
                m.put(PORTALID, Boolean.FALSE);
                m.put(DATE, date.toString());
                m.put(APICLIENT, apiClient);
                m.put(COUNT, 1l);
                m.put(METHOD, method);
            }
            URL_LIST.put(key, m);
        }
        ExternalCacheRepositoryImpl.getInstance().addToCache("url_list", urlsList);
    }

    /**
     * Schedules the flush only when this node is primary at class load; other nodes keep counting
     * in URL_LIST with no flush task. The first run is ten hours after load, and then it runs
     * every ten hours.
     */
    private static void scheduleAPITracking() {
        if (AELoadbalancerUtil.getInstance().isPrimary()) {
            Runnable updateScheduler = new Runnable() {
                @Override
                public void run() {
                    Map<String, Map<String, Object>> urlsList = (Map<String, Map<String, Object>>) ExternalCacheRepositoryImpl.getInstance().getFromCache("url_list");
                    if (urlsList == null) {
                        urlsList = URL_LIST;
                    }
                    // Loads the ExternalAPIUsage rows once. For each counted key it either adds a
                    // new row or adds the pending count to the matching row and stamps the
                    // last-used date, and a single update call writes all the changes.
                    if (!URL_LIST.isEmpty()) {
                        try {
                            boolean[] isLeftJoins = new boolean[1];
                            SelectQuery sq = QueryConstructor.get(Arrays.asList("ExternalAPIUsage"), isLeftJoins, null);
                            DataObject dobj = DataAccessUtil.getInstance().get(sq);
                            DataObject obj = (DataObject) dobj.clone();
                            for (Map.Entry<String, Map<String, Object>> entry : URL_LIST.entrySet()) {

                                Map<String, Object> m = entry.getValue();
                                String url = entry.getKey();
                                // The URL is the text after the last colon of the key
                                // "client:METHOD:url/", so a counted URL must not contain a colon;
                                // the method and client come from the stored map.
                                url = url.substring(url.lastIndexOf(":")+1);
                                Criteria crit = new Criteria(Column.getColumn("ExternalAPIUsage", "URL"), url,QueryConstants.EQUAL);
                                crit = crit.and(new Criteria(Column.getColumn("ExternalAPIUsage", "METHOD_PARAM"), m.get(METHOD),QueryConstants.EQUAL));
                                crit = crit.and(new Criteria(Column.getColumn("ExternalAPIUsage", "APICLIENT"), m.get(APICLIENT),QueryConstants.EQUAL));
                                // Rows are matched on URL, method and client together, so the same
                                // URL under another client or method gets its own row.
                                Iterator itr = obj.getRows("ExternalAPIUsage", crit);
                                if (!itr.hasNext()) {
                                    Row row = new Row("ExternalAPIUsage");

                                    row.set("URL", url);
                                    row.set("METHOD_PARAM", m.get(METHOD));
                                    row.set("TECHNICIAN_KEY", m.get(TECHNICIAN_KEY));
                                    row.set("ACCEPT_HEADER", m.get(ACCEPT_HEADER));
                                    row.set("APICLIENT", m.get(APICLIENT));
                                    row.set("AUTHTOKEN_PARAM", m.get(AUTHTOKEN));
                                    row.set("PORTALID_PARAM", m.get(PORTALID));
                                    row.set("FORMAT_PARAM", m.get(FORMAT));
                                    row.set("INPUTDATA_PARAM", m.get(INPUT_DATA));
                                    row.set("COUNT", m.get(COUNT));
                                    row.set("LAST_USED_TIME", m.get(DATE));
                                    obj.addRow(row);

                                } else {
                                    Row r = (Row) itr.next();
                                    Long currentCount = (Long) r.get("COUNT");
                                    // Pending counts add to the stored total. Example: a stored 40
                                    // and a pending 3 give 43.
                                    r.set("COUNT", currentCount + (((Long) m.get(COUNT))));
                                    r.set("LAST_USED_TIME", m.get(DATE));
                                    obj.updateRow(r);
                                }
                            }
                            DataAccessUtil.getInstance().update(obj);
                        } catch (Exception e) {
                            LOGGER.log(Level.SEVERE, e.getMessage(), e);
                        }
                        // The clear sits after the try block, so pending counts are removed after
                        // a successful update and after a logged failure alike.
                        URL_LIST.clear();
                        ExternalCacheRepositoryImpl.getInstance().addToCache("url_list", urlsList);
                    }
                }
            };
            // Fixed rate: if a run takes longer than ten hours, the next one starts right after
            // it. Runs do not overlap on this single thread.
            SCHEDULER.scheduleAtFixedRate(updateScheduler, 10, 10, TimeUnit.HOURS);
        }
    }

    /**
     * True for mobile clients marked by the APICLIENT header "sdp_mobile" or the "requestfrom"
     * header "sdpmobilenative". Otherwise a request counts as from a client only when it carries
     * no TECHNICIAN_KEY and no AUTHTOKEN, in either header or parameter; a request with either one
     * is treated as external and gets counted.
     */
    private static boolean isRequestFromClient(HttpServletRequest req) {
        String techKey = req.getHeader(TECHNICIAN_KEY) != null ? req.getHeader(TECHNICIAN_KEY) : req.getParameter(TECHNICIAN_KEY);
        if (req.getHeader(APICLIENT) != null && req.getHeader(APICLIENT).equals(SDPMOBILEHEADER) || req.getHeader("requestfrom") != null && req.getHeader("requestfrom").equals("sdpmobilenative")) {
            return true;
        }
        if (techKey == null) {
            // For both keys, a header value takes precedence over a parameter.
            techKey = req.getHeader(AUTHTOKEN) != null ? req.getHeader(AUTHTOKEN) : req.getParameter(AUTHTOKEN);
        }
        return techKey == null;
    }
    
    /**
     * Reads "id" as a long from each element in order; every element must be an object with a
     * numeric id.
     */
    public static List<Long> getIDListFromResponse(JSONArray response){
        List<Long> ids = new ArrayList<Long>();
        for(int i=0;i<response.length();i++){
            ids.add(response.optJSONObject(i).getLong("id"));
        }
        return ids;
    }
    
    /**
     * Same as invokeAPIRequest, except that the handler comes from the given entity rather than
     * from the request's entity.
     */
    public static APIResult getAPIResultForAPIRequest(Entity entity, APIRequest apiRequest) throws Exception{
        APIHandler handler = entity.getHandlerInstance();
        handler.handleAPICall(apiRequest);
        return apiRequest.result;
    }
    
    /**
     * Returns the raw field names from the message, not display names. The "fields" array wins
     * over a single "field" string, and a message with neither gives an empty list.
     */
    public static List<String> getMessageFieldDisplayNames(Message msg, Entity entity) throws Exception{
        JSONArray fieldNames = new JSONArray();
        if(msg.getMessageJSON().has("fields"))
            fieldNames = msg.getMessageJSON().optJSONArray("fields");
        else if(msg.getMessageJSON().has("field"))
            fieldNames.put(msg.getMessageJSON().optString("field"));
        List<String> fieldDispNames = new ArrayList<String>();
        for(int i=0; i<fieldNames.length();i++) {
            fieldDispNames.add(fieldNames.getString(i));
        }
        return fieldDispNames;
    }
    
    /**
     * Used to write file content in Api response
     *
     * @param request
     * @param response
     * @param fr
     * @throws Exception
     */
    public static void writeFileInResponse(HttpServletRequest request, HttpServletResponse response, FileResponse fr) throws Exception {
        ServletOutputStream outs = null;
        BufferedInputStream bis = null;
        String path = fr.getFilePath();
        boolean isSecureFileExist = false;
        File file = new File(path);
        try {
            // Password-protected zips are unpacked to a separate file for this response;
            // isSecureFileExist makes the finally block delete that file.
            if (AttachmentUtil.getInstance().isPasswordProtectedZipFileExist(path)) {
                file = AttachmentUtil.getInstance().unzipEncryptedFile(path, fr.getAuthenticationID(), fr.getFileName());
                isSecureFileExist = true;
            }
            // When the file is missing, nothing is written and no headers are set, yet the
            // download is still logged below with length 0.
            if (file.exists()) {
                String fileName = fr.getFileName();
                // A content type set on the FileResponse wins over the one derived from the
                // request path.
                String contentType = fr.getContentType() != null ? fr.getContentType() : getContentTypeForFileResponse(request, fileName);
                int BUF_LEN = 4096; // 4 kB
                byte[] bufr = new byte[BUF_LEN];

                // The length is set before the headers, because setResponseHeaders copies it into
                // Content-Length.
                fr.setFileLength((int) file.length());
                bis = AttachmentAPIUtil.getInstance().getBufferedInputStreamForResponse(fr, file);
                setResponseHeaders(request, response, fr, fileName, contentType);
                outs = response.getOutputStream();
                int c;
                // Copies in 4096-byte chunks until read returns -1, writing only the bytes read
                // each time.
                while ((c = bis.read(bufr, 0, BUF_LEN)) != -1) {
                    outs.write(bufr, 0, c);
                }
            }           
            String requestPath = SecurityUtil.getRequestPath(request);
            // Image requests are not logged; any path containing "images" counts as one, including
            // "_images".
            if(!requestPath.contains("images")) {
                logFileIO(requestPath, file.getName(), file.length(), file.getParent(), ServiceDeskUtil.getInstance().getUserId(), null, getClientIP(request), false);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            throw e;
        } finally {          
            // For files flagged for deletion, the input stream is closed first so the file is not
            // held open when it is deleted; the stream is closed again below.
            if (fr.isToDelete()) {
                if (bis != null) {
                    bis.close();
                }
                file.delete();
            }
            if (outs != null) {
                outs.flush();
                outs.close();
            }
            if (bis != null) {
                 bis.close();
            }
            // The unpacked copy is removed after the streams close, whether or not writing
            // succeeded.
            if(isSecureFileExist) {
                AttachmentUtil.getInstance().deleteUnzippedFile(file);
            }
        }
    }

    private static void setResponseHeaders(HttpServletRequest request, HttpServletResponse response, FileResponse fr, String fileName, String contentType) {
        if (fr.getCacheControl() == null) {
            response.setDateHeader("Expires", 0); //NO I18N
            response.setHeader("Pragma", "noCache"); //NO I18N
            if (request.getProtocol().equals("HTTP/1.1")) {
                response.setHeader("Cache-Control", "no-cache"); //NO I18N
            }
            response.setHeader("Pragma", "public"); //NO I18N
            response.setHeader("Cache-Control", "max-age=0"); //NO I18N
        } else {
            response.setHeader("Pragma", "cache"); //NO I18N
            response.setHeader("Cache-Control", fr.getCacheControl()); //NO I18N
            response.setHeader("Last-Modified", InlineImageUtil.getMStoRFC()); //NO I18N
        }
        response.setHeader("Content-Disposition", getContentDispositionForFileResponse(request, fileName));
        response.setContentType(contentType);
        response.setContentLength(fr.getFileLength());
    }
    
    /**
     * Canonicalises the path and removes the attachment directory prefix, or else the canonical
     * server home prefix, before the path is logged. Example: home "/srv/app" and path
     * "/srv/app/files/a.txt" log "/files/a.txt". On any error it logs and returns the path as far
     * as it was processed.
     */
    private static String maskFilePath(String pathToLog){
        try{
            String serverHomeDir = ServiceDeskUtil.getInstance().getServerHomeDir();
            String attachmentPath = ServiceDeskUtil.getInstance().getAttachmentPath();
            String serverHomeDirCanonicalPath = null;
            try{
                serverHomeDirCanonicalPath = new File(serverHomeDir).getCanonicalPath();
                pathToLog = new File(pathToLog).getCanonicalPath();
            }catch(Exception e){
                //Intentionally Left Blank
            }
            // The attachment path is compared as returned by ServiceDeskUtil, without
            // canonicalising, while pathToLog has been canonicalised.
            if(pathToLog.startsWith(attachmentPath)){
                pathToLog = StringUtils.replace(pathToLog, attachmentPath, "");
            }
            else if(pathToLog.startsWith(serverHomeDirCanonicalPath)){
                pathToLog = StringUtils.replace(pathToLog, serverHomeDirCanonicalPath, "");
            }
        }catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception while masking file path for logs.");  // NO I18N 
        }
        return pathToLog;
    }

    /**
     * Writes one line per file read or write to the FileMonitoring logger: operation, request
     * path, file name, size, masked directory, user and module, separated by "##".
     */
    public static void logFileIO(String reqPath, String fileName,Long fileSize, String path, Long userId, String module, String ipAddress, boolean isUploadOperation) {
        String op = isUploadOperation ? "Upload" : "Download";  //NO I18N
        FILE_LOGGER.log(Level.INFO, "{0} -->  {1} ## {2} ##  {3} ## {4} ## {5} ## {6} ", new Object[]{op,reqPath, fileName,fileSize, maskFilePath(path),userId, module });  //NO I18N
    }
    
    /**
     * The same kind of log line for deletions: file name, size, masked directory and module.
     */
    public static void logFileDelete(String fileName,Long fileSize, String path, String module, String deletedIn) {
        FILE_LOGGER.log(Level.INFO, "Delete--> ## {0} ## {1} ## {2} ## {3}", new Object[]{fileName, fileSize, maskFilePath(path), module});  //NO I18N
    }
    
    public static void logFileOperationError(String fileName, String errorMsg) {        
        FILE_LOGGER.log(Level.INFO, "Invalid file--> {0} ## {1}", new Object[]{fileName, errorMsg});  //NO I18N
    }
    
    /**
     * Uses the first comma-separated entry of X-Forwarded-For, untrimmed, when the header exists,
     * else the socket's remote address.
     */
    public static String getClientIP(HttpServletRequest request) {
        return request.getHeader("X-Forwarded-For") != null ? request.getHeader("X-Forwarded-For").split(",")[0] : request.getRemoteAddr();  //NO I18N
    }
    
     /**
      * Also true when the thread carries a TEST_MODE flag set to true, so test runs behave like
      * web client calls.
      */
     public static boolean fromWebClient(APIRequest apiRequest) {
        return apiRequest.isFromWebClient() 
                || (MDHThreadLocal.getAdditionalInfo("TEST_MODE") != null && (Boolean) MDHThreadLocal.getAdditionalInfo("TEST_MODE"));
    }
     
     /**
      * Returns how many whole days remain before the scheduled admin audit history deletion when
      * that number is 1 to 6, and -1 in every other case, including any exception.
      */
     public static long getAdminAuditScheduleBannerInfo() {
        try {
            String bannerPreview = GlobalConfigUtil.getInstance().getGlobalConfigValue("BANNER_PREVIEW", "ADMIN_HISTORY");
            // A null BANNER_PREVIEW throws here, and the catch returns -1.
            if(bannerPreview.equals("false")){
                return -1L;
            }
            else{
                Long countInDb = (Long) CacheUtil.getFromCache("ADMINAUDITHISTORYBANNER");
                // A cached count of 0 keeps the banner off without touching the database.
                if(countInDb!=null && countInDb==0){
                    return -1L;
                }
                else{
                    String bannerEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("BANNER_ENABLED", "ADMIN_HISTORY");
                    // The count query runs only when neither the BANNER_ENABLED setting nor a
                    // cached count exists. It counts audit rows older than three years that the
                    // system user does not own, caches the number tied to AdminAuditHistory, and
                    // sets BANNER_ENABLED when the number is positive.
                    if(bannerEnabled==null && countInDb==null){
                        Calendar calendar = Calendar.getInstance();
                        calendar.add(Calendar.YEAR, -3);
                        Long timeStamp=calendar.getTimeInMillis();
                        Column historyIdColumn = new Column("AdminAuditHistory", "HISTORYID");
                        Criteria timeCriteria = new Criteria(new Column("AdminAuditHistory", "OPERATIONTIME"), timeStamp, QueryConstants.LESS_THAN);
                        Criteria ownerCriteria = new Criteria(new Column("AdminAuditHistory", "OPERATIONOWNERID"), ServiceDeskUtil.getInstance().getSystemUser(), QueryConstants.NOT_EQUAL);
                        SelectQuery sq = new SelectQueryImpl(Table.getTable("AdminAuditHistory"));
                        sq.addSelectColumn(historyIdColumn.count());
                        sq.setCriteria(timeCriteria.and(ownerCriteria));
                        Long count = executeAndGetCountFromDB(sq, 1);
                        CacheUtil.addToCache("ADMINAUDITHISTORYBANNER", count, Arrays.asList("AdminAuditHistory"));
                        if(count<=0L){
                            return -1L;
                        }
                        else{
                            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("BANNER_ENABLED", "ADMIN_HISTORY", "true"); // No I18N
                        }
                    }
                    // Reads the schedule of AdminAuditHistoryDeletionTask; a missing schedule or a
                    // missing input row turns the banner off.
                    DataObject dObject = AdminUtil.getInstance().getExistingTaskInputDO(AdminUtil.getInstance().getExistingScheduleDO("AdminAuditHistoryDeletionTask")); // No I18N
                    if (dObject == null || dObject.isEmpty()) {
                        return -1L;
                    }
                    Row row = dObject.getFirstRow("Task_Input"); // No I18N
                    if(row==null){
                        return -1L;
                    }
                    Date timePeriod = (Date) row.get("SCHEDULE_TIME"); // No I18N
                    long diff = timePeriod.getTime() - (new Date()).getTime();
                    // TimeUnit.convert truncates, so 6.9 days left gives 6, which is returned. 0.5
                    // days gives 0 and a past schedule gives a negative number; both return -1, as
                    // does a value of 7 or more.
                    long daysDiff = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
                    if(daysDiff>=7 || daysDiff<=0){
                        return -1L;
                    }
                    else{
                        return daysDiff;
                    }
                }
            }
        } catch (Exception e) {
            return -1L;
        }
    }
     /**
      * Reads column col of the first row as a long; no row or a null value gives 0.
      */
     private static Long executeAndGetCountFromDB(SelectQuery sqImpl, int col) throws Exception {
        return SDQueryExecutor.execQuery(sqImpl, new SDQueryExecutor.SDDataSetTransformer<Long>() {
            public Long transform(DataSet ds) throws SQLException {
                Long value = 0L;
                if (ds.next() && ds.getValue(col) != null) {
                    value = Long.parseLong("" + ds.getValue(col));
                }

                return value;
            }
        });
    }
     
    /**
     * The isEmpty guard fills the map only once. Most entities allow only GET, while "portal" and
     * "integration" also allow ADD.
     */
    private static void populateRestrictedAPIsForDemo() {
        if (RESTRICTED_APIS_FOR_DEMO.isEmpty()) {
            RESTRICTED_APIS_FOR_DEMO.put("custom_function", Arrays.asList(EntityOperation.GET));
            RESTRICTED_APIS_FOR_DEMO.put("business_rule", Arrays.asList(EntityOperation.GET));
            RESTRICTED_APIS_FOR_DEMO.put("custom_trigger", Arrays.asList(EntityOperation.GET));
            RESTRICTED_APIS_FOR_DEMO.put("request_business_rule", Arrays.asList(EntityOperation.GET));
            RESTRICTED_APIS_FOR_DEMO.put("note_business_rule", Arrays.asList(EntityOperation.GET));
            RESTRICTED_APIS_FOR_DEMO.put("notification_business_rule", Arrays.asList(EntityOperation.GET));
            RESTRICTED_APIS_FOR_DEMO.put("request_custom_trigger", Arrays.asList(EntityOperation.GET));
            RESTRICTED_APIS_FOR_DEMO.put("problem_custom_trigger", Arrays.asList(EntityOperation.GET));
            RESTRICTED_APIS_FOR_DEMO.put("release_custom_trigger", Arrays.asList(EntityOperation.GET));
            RESTRICTED_APIS_FOR_DEMO.put("note_custom_trigger", Arrays.asList(EntityOperation.GET));
            RESTRICTED_APIS_FOR_DEMO.put("notification_custom_trigger", Arrays.asList(EntityOperation.GET));
            RESTRICTED_APIS_FOR_DEMO.put("approval_level_custom_trigger", Arrays.asList(EntityOperation.GET));
            RESTRICTED_APIS_FOR_DEMO.put("approval_custom_trigger", Arrays.asList(EntityOperation.GET));
            RESTRICTED_APIS_FOR_DEMO.put("task_custom_trigger", Arrays.asList(EntityOperation.GET));
            RESTRICTED_APIS_FOR_DEMO.put("project_custom_trigger", Arrays.asList(EntityOperation.GET));
            RESTRICTED_APIS_FOR_DEMO.put("request_timer", Arrays.asList(EntityOperation.GET));
            RESTRICTED_APIS_FOR_DEMO.put("request_pre_rule", Arrays.asList(EntityOperation.GET));
            RESTRICTED_APIS_FOR_DEMO.put("request_post_rule", Arrays.asList(EntityOperation.GET));
            RESTRICTED_APIS_FOR_DEMO.put("request_workflow_builder", Arrays.asList(EntityOperation.GET));
            RESTRICTED_APIS_FOR_DEMO.put("custom_schedule", Arrays.asList(EntityOperation.GET));
            RESTRICTED_APIS_FOR_DEMO.put("custom_menu", Arrays.asList(EntityOperation.GET));
            RESTRICTED_APIS_FOR_DEMO.put("portal", Arrays.asList(EntityOperation.GET,EntityOperation.ADD));
            RESTRICTED_APIS_FOR_DEMO.put("integration", Arrays.asList(EntityOperation.GET,EntityOperation.ADD));
            RESTRICTED_APIS_FOR_DEMO.put("app_integrations", Arrays.asList(EntityOperation.GET));
            RESTRICTED_APIS_FOR_DEMO.put("load_balancer", Arrays.asList(EntityOperation.GET));
            RESTRICTED_APIS_FOR_DEMO.put("load_balancer_server", Arrays.asList(EntityOperation.GET));
            if(ServiceDeskUtil.isSCPLicense()){
                RESTRICTED_APIS_FOR_DEMO.put("customer_portal_link_conf",Arrays.asList(EntityOperation.GET));
            }
        }

    }
    
    /**
     * Example: GET on "custom_function" is allowed and UPDATE is not; any operation on an entity
     * absent from the map is allowed.
     */
    public static boolean isAPIAllowedInDemoSetup(Entity entity, EntityOperation operation) {
                if (RESTRICTED_APIS_FOR_DEMO.containsKey(entity.getName())) {
                    if (!RESTRICTED_APIS_FOR_DEMO.get(entity.getName()).contains(operation)) {
                        return false;
                    }
                }
        return true;
    }
    
    /**
     * Builds a one-off non-atomic constraint and lets its field constraint check the value,
     * passing the same value for both value arguments.
     */
    public static void validateByConstraint(Field field, Object value, String constraintName, Object constraintValue) throws SDPAPIException {
        Constraint constraint = new Constraint(constraintName, constraintValue);
        constraint.setAtomic(false);
        Constraint.FieldConstraint fieldConstraint = constraint.getFieldConstraint();
        fieldConstraint.validate(field, constraint, value, value);
    }

    /**
     * Converts a memory value to bytes. A non-null "base_value" is returned as given after a
     * negativity check. Otherwise "value" and "unit" are read, the value is checked against a
     * "decimal" constraint of 3, and it is multiplied by 1024 per unit step above bytes and
     * rounded. Example: 1.5 GB gives 1610612736.
     */
    public static Long validateMemoryFieldAndGetBaseValue(JSONObject memoryObj, Field field) throws Exception {
        if (!memoryObj.isNull("base_value")) {
            long baseValue = memoryObj.getLong("base_value");
            if (baseValue < 0 || baseValue > Long.MAX_VALUE) {
                throw new SDPAPIException(4001, "value");
            }
            return baseValue;
        }
        // A missing unit is read as "" and a missing value as NaN; the NaN fails the check below.
        String unit = memoryObj.optString("unit");
        double valueToStore = memoryObj.optDouble("value");
        if (unit != null && SDPAPIConstants.MEMORY_ALLOWED_UNITS.contains(unit)) {
            if (valueToStore < 0 || Double.isNaN(valueToStore)) {
                throw new SDPAPIException(4001, "value");
            }
            validateByConstraint(field, valueToStore, "decimal", 3);
            // Each unit has its own upper bound on the value before scaling. A value above it, or
            // an allowed unit that is not listed here, falls through to the "value" error.
            switch (unit) {
                case "PB":
                    if (valueToStore <= (8192)) {
                        return Math.round(valueToStore * 1024 * 1024 * 1024 * 1024 * 1024);
                    }
                    break;
                case "TB":
                    if (valueToStore <= (8388607)) {
                        return Math.round(valueToStore * 1024 * 1024 * 1024 * 1024);
                    }
                    break;
                case "GB":
                    if (valueToStore <= (8589934591L)) {
                        return Math.round(valueToStore * 1024 * 1024 * 1024);
                    }
                    break;
                case "MB":
                    if (valueToStore <= (8796093022207L)) {
                        return Math.round(valueToStore * 1024 * 1024);
                    }
                    break;
                case "KB":
                    if (valueToStore <= (9007199254740991L)) {
                        return Math.round(valueToStore * 1024);
                    }
                    break;
                case "B":
                    if (valueToStore <= (9223372036854775807L)) {
                        return Math.round(valueToStore);
                    }
                    break;
                default:
                    break;
            }
            throw new SDPAPIException(4001, "value");
        }
        // Reached when the unit is null or not in MEMORY_ALLOWED_UNITS.
        throw new SDPAPIException(4001, "unit");
    }

    /**
     * Treats null, "null" in any case, "0", "-" and "" as empty: two empty values never differ,
     * and otherwise the string forms are compared. Example: null and "0" do not differ, 5 and "5"
     * do not differ, but 5L and 5.0 do, as "5" and "5.0".
     */
    public static boolean valueDiffers(Object value1, Object value2) {
        String strObj1 = String.valueOf(value1);
        String strObj2 = String.valueOf(value2);
        if ((!"null".equalsIgnoreCase(strObj1) && !"0".equals(strObj1) && !"-".equals(strObj1) && !strObj1.isEmpty())//No I18N
                || (!"null".equalsIgnoreCase(strObj2) && !"0".equals(strObj2) && !"-".equals(strObj2) && !strObj2.isEmpty())) { //No I18N
            return !strObj1.equals(strObj2);
        }
        return false;
    }

    /**
     * First step of the overload chain: this adds isRetrospectiveImport false, the next overload
     * adds a null path and first token with validation off, and the last one hands off to
     * invokeBulkOperation.
     */
    public static APIRequest invokeAPICall(String entityName, Long entityID, EntityOperation operationName, JSONObject inputData, NavigationInfo navInfo, String convenienceOperation, String convenienceOperationParam, Boolean skipAuthorization, Boolean skipBasicValidation, Boolean fromClient, Long userId, Boolean trackKeys, HashMap transientObj, Boolean isImport) throws Exception {
        return invokeAPICall(entityName, entityID, operationName, inputData, navInfo, convenienceOperation, convenienceOperationParam, skipAuthorization, skipBasicValidation, fromClient, userId, trackKeys, transientObj, isImport, false);
    }

    /**
     * Adds no request path, no first token and validationNeeded false.
     */
    public static APIRequest invokeAPICall(String entityName, Long entityID, EntityOperation operationName, JSONObject inputData, NavigationInfo navInfo, String convenienceOperation, String convenienceOperationParam, Boolean skipAuthorization, Boolean skipBasicValidation, Boolean fromClient, Long userId, Boolean trackKeys, HashMap transientObj, Boolean isImport, Boolean isRetrospectiveImport) throws Exception {
        return invokeAPICall(entityName, entityID, operationName, inputData, navInfo, convenienceOperation, convenienceOperationParam, skipAuthorization, skipBasicValidation, fromClient, userId, trackKeys, transientObj, isImport, isRetrospectiveImport, null, null, false);
    }

    /**
     * Runs one API call on the same path as the servlet. A retrospective import is handed to the
     * handler as the transient value "isRetrospectiveImport"; the first token of the path is taken
     * from reqPath again by the servlet's invoke.
     */
    public static APIRequest invokeAPICall(String entityName, Long entityID, EntityOperation operationName, JSONObject inputData, NavigationInfo navInfo, String convenienceOperation, String convenienceOperationParam, Boolean skipAuthorization, Boolean skipBasicValidation, Boolean fromClient, Long userId, Boolean trackKeys, HashMap transientObj, Boolean isImport, Boolean isRetrospectiveImport, String reqPath, String firstTokenInPath, Boolean validationNeeded) throws Exception {
        // The caller's map is copied before the flag is added, so a transient map shared by the
        // caller is not changed here.
        if (Boolean.TRUE.equals(isRetrospectiveImport)) {
            transientObj = transientObj == null ? new HashMap() : new HashMap(transientObj);
            transientObj.put("isRetrospectiveImport", Boolean.TRUE);
        }
        // A single id becomes a one-element array, and null stays null. This calls the overload
        // that does not mark bulk, so a single-id update gets one response_status.
        return invokeBulkOperation(entityName, entityID == null ? null : new Long[]{entityID}, operationName, inputData, navInfo, reqPath, firstTokenInPath, skipAuthorization, skipBasicValidation, convenienceOperation, convenienceOperationParam, userId, trackKeys, fromClient, transientObj, isImport, validationNeeded);
    }

    public static APIRequest invokeBulkOperation(String entityName, Long[] entityIDs, EntityOperation operationName, Object inputData, String reqPath, Boolean skipAuthorization, Boolean skipBasicValidation, String convenienceOperation, String convenienceOperationParam, Long userId, Boolean trackKeys, Boolean fromClient, HashMap transientObj, Boolean isImport, Boolean validationNeeded) throws Exception {
        APIRequest request = invokeBulkOperation(entityName, entityIDs, operationName, inputData, null, reqPath, null, skipAuthorization, skipBasicValidation, convenienceOperation, convenienceOperationParam, userId, trackKeys, fromClient, transientObj, isImport, validationNeeded);
        // an edit of a list of ids answers a response_status per id, even for one; an edit of one id answers one
        request.er.setBulk(operationName == EntityOperation.UPDATE && convenienceOperation == null && entityIDs != null);
        return request;
    }

    /**
     * inputData is a JSONObject (one record, or the same data for all entityIDs) or a JSONArray (a
     * record each). The outcome is in the request's er and result.
     */
    public static APIRequest invokeBulkOperation(String entityName, Long[] entityIDs, EntityOperation operationName, Object inputData, NavigationInfo navInfo, String reqPath, String firstTokenInPath, Boolean skipAuthorization, Boolean skipBasicValidation, String convenienceOperation, String convenienceOperationParam, Long userId, Boolean trackKeys, Boolean fromClient, HashMap transientObj, Boolean isImport, Boolean validationNeeded) throws Exception {
        if (!Entity.isInitialized()) {
            LOGGER.log(Level.WARNING, "Entity is not initialized");
            throw new SDPAPIException(12000);
        }
        // Null Boolean flags are read as false through Boolean.TRUE.equals, so callers may pass
        // null for any of them.
        return V3APIServlet.invoke(entityName, entityIDs, operationName, inputData, navInfo, reqPath, convenienceOperation, convenienceOperationParam, userId, Boolean.TRUE.equals(skipAuthorization), Boolean.TRUE.equals(skipBasicValidation),
                Boolean.TRUE.equals(fromClient), Boolean.TRUE.equals(trackKeys), Boolean.TRUE.equals(isImport), Boolean.TRUE.equals(validationNeeded), transientObj, null);
    }

    /** Both criteria with AND; a null side gives the other. */
    public static Criteria mergeCriteria(Criteria criteria, Criteria otherCriteria) {
        return APIFrameworkUtil.mergeCriteria(criteria, otherCriteria);
    }

    /** Both criteria with AND (isAnd) or OR; a null side gives the other. */
    public static Criteria mergeCriteria(Criteria criteria, Criteria otherCriteria, boolean isAnd) {
        return APIFrameworkUtil.mergeCriteria(criteria, otherCriteria, isAnd);
    }

    /** The HTTP status an API error code is sent with. */
    public static int getHttpStatusCode(int errorCode) {
        // Codes not listed, including the default 4001 from getSecurityError, map to 400.
        switch (errorCode) {
            case 4002:
                return HttpServletResponse.SC_FORBIDDEN;
            case 4004:
                return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
            case 4007:
                return HttpServletResponse.SC_NOT_FOUND;
            case 4009:
                return HttpServletResponse.SC_METHOD_NOT_ALLOWED;
            default:
                return HttpServletResponse.SC_BAD_REQUEST;
        }
    }

    /**
     * An IOException while writing is logged and not thrown, so the caller cannot tell whether the
     * body reached the client.
     */
    public static void writeResponse(HttpServletResponse response, String body, String contentType, int httpStatusCode) {
        try {
            APIFrameworkUtil.writeResponse(response, body, contentType, httpStatusCode);
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Cannot write the response", e);
        }
    }

    /** The navigation (parent entity, id and field) of an API path such as "requests/5/notes". */
    public static NavigationInfo getNavigationInfo(String path) throws SDPAPIException {
        return EntityLocator.getURIParseResult(path).navigationInfo;
    }

    /** The field at a dotted path from the entity, such as "requester.site"; null when a step is missing. */
    public static Field getFieldForXPath(Entity entity, String xPath) {
        return APIFrameworkUtil.getFieldForXPath(entity, xPath);
    }

    /** The id and name of the record as a partial bean of the entity; null when there is no such record. */
    public static JSONObject getRefEntityPartialData(Entity entity, Long id) throws Exception {
        JSONObject data = APIFrameworkUtil.getRefEntityPartialData(entity, id);
        if (data == null) {
            return null;
        }
        EntityBeanObject bean = EntityBeanObject.getNewBeanObject(entity, data);
        bean.setPartialObject(Boolean.TRUE);
        return bean;
    }

    /** Authorization details for a named operation, reached through the navigation's parent when there is one. */
    public static AuthInfo getAuthInfoForCustomOperation(Entity entity, EntityOperation operation, NavigationInfo navInfo, String operationName, boolean fromLinks) {
        AuthInfo authInfo = new AuthInfo(entity, operation, fromLinks);
        authInfo.operationName = operationName;
        if (navInfo != null) {
            authInfo.parentInfo = navInfo;
            authInfo.referringField = navInfo.getRefField();
        }
        return authInfo;
    }
}
