/*
 * Handles the admin page that turns asset, purchase and contract notifications on or off and sets
 * who receives them. A save request first updates the purchase-order closure rules from the
 * request parameters. For an AJAX save it then parses the JSON in the data parameter and checks
 * every technician list against the technician role. It writes each notification's state and
 * recipients to the NotificationContent, EscalateToMediator and EscalateToN tables, or through
 * NotificationFactory, and records a system-log entry. A request without submit only reads the
 * eight purchase-request notification states back into the form. Either way the result is a page
 * forward carrying a task parameter, unless an AJAX reply has already been written.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.util.AssetNotificationUtil;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.setup.form.AssetDefaultConfigForm;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.io.PrintWriter;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Besides the static logger, the only instance state is strUtil. Every other value lives in locals
 * of execute, so nothing carries from one request to the next except what the persistence and
 * NotificationFactory calls store.
 */
public class AssetDefaultConfigAction {

    /**
     * Shared by all instances; the methods below use it for INFO progress lines, WARNING
     * validation rejects and SEVERE failures.
     */
    private static Logger logger = Logger.getLogger(AssetDefaultConfigAction.class.getName());
    /**
     * Used only by setNotificationValues to split the comma-separated technician and email strings
     * into vectors.
     */
    private StringUtil strUtil = new StringUtil();

    // Returns the list unchanged if every ID is a technician, null otherwise
    private String validateTechIds(String techListStr, String fieldName) throws Exception {

        // Blank allowed (not mandatory)
        if (techListStr == null || techListStr.trim().isEmpty()) {
            // A null input comes back as null, which callers read as a failure; execute only calls
            // this with non-blank text, so null never reaches this path from there.
            return techListStr;
        }

        // Splitting "12, 15,,20" gives four tokens, "12", " 15", "" and "20"; the loop below trims
        // them and drops the empty one.
        String[] inputIds = techListStr.split(",");

        // Filter out empty tokens caused by trailing/double commas
        List<String> nonEmptyIds = new ArrayList<String>();
        // Each token is trimmed before the empty check, so a token of spaces only, as in "12,
        // ,15", is also discarded.
        for (String id : inputIds) {
            String trimmed = id.trim();
            if (!trimmed.isEmpty()) {
                nonEmptyIds.add(trimmed);
            }
        }

        // Only separators (e.g. ",,"): treat as blank
        if (nonEmptyIds.isEmpty()) {
            // The original text is returned as is, so ",," passes as blank rather than as an ID
            // list.
            return techListStr;
        }

        // Stops at the first bad ID, so only the first offender in a list is logged; the IDs after
        // it are not checked.
        for (String id : nonEmptyIds) {
            try {

                // Long.parseLong accepts a leading sign, so "+12" parses to 12. Text that is not a
                // number, or a value outside the long range, throws NumberFormatException and is
                // handled by the catch below.
                Long userId = Long.parseLong(id);

                // Check technician role
                if (!MDHUsers.getInstance().isPortalTechnician(userId)) {

                    // One ID without the portal technician role rejects the whole list; the field
                    // name is logged so the caller's error can point at it.
                    logger.log(Level.WARNING,
                        "Non-technician ID {0} found in field {1}",
                        new Object[]{id, fieldName});

                    return null;
                }

            } catch (NumberFormatException nfe) {

                // A non-numeric token such as "abc" is logged and rejects the whole list in the
                // same way as a non-technician ID.
                logger.log(Level.WARNING,
                    "Invalid (non-numeric) ID {0} found in field {1}",
                    new Object[]{id, fieldName});

                return null;
            }
        }

        // Returns the caller's original string, not the trimmed tokens, so "12, 15" is later
        // stored with its space and split again by setNotificationValues.
        return techListStr;
    }

    /**
     * Has two branches. When submit is set, or the request is an AJAX save, it validates and
     * stores the notification settings. Otherwise it loads the purchase-request states into the
     * form. It returns null after writing a plain-text AJAX reply, either "success" or a 400
     * error. In every other case, including a save that failed with an exception, it returns the
     * defConfigPage forward with the module as its task parameter.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // Sets the admin header tab name from the request's resource bundle on every call, before
        // either branch runs.
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
        AssetDefaultConfigForm dcf = (AssetDefaultConfigForm) form;
        String submit = dcf.getSubmit();
        String defModule = request.getParameter("defModule");
        // A user in the ReportConfigAdmin role but not in SDAdmin is always sent to the
        // report_notif module, whatever defModule the request names.
        if( (request.isUserInRole("ReportConfigAdmin")) && !(request.isUserInRole("SDAdmin"))) {
        	defModule = "report_notif";
        }
        // formName stays empty unless an AJAX save sets it below, so the per-form save blocks
        // further down only run for AJAX saves.
        String formName = "";
        logger.log(Level.INFO, "defModule : {0}", defModule);
        // Only a non-empty defModule is copied into the form and the request, so an empty
        // parameter leaves the form's previous module in place.
        if( (defModule != null) && (!defModule.equals("")) ) {
        	dcf.setDefModule(defModule);
        	request.setAttribute("defModule", defModule);
        }
        if( (dcf.getDefModule() != null) && (dcf.getDefModule().equals("")) ) {
        	logger.log(Level.INFO, "dcf.getDefModule : {0}", dcf.getDefModule());
        	request.setAttribute("defModule", dcf.getDefModule());
        }
        // Runs on every request, before either branch.
        POUtil poutil = new POUtil();
        poutil.checkForAdditionalFieldChange();
        // These flags start from the bound form values. On an AJAX save, the branch matching
        // formName overwrites some of them from the JSON, and the rest keep their form values.
        Boolean notifyProhibitedSWToUsers = dcf.getNotifyProhibitedSWToUsers();
        Boolean notifyContractExpiryToTechnician = dcf.getNotifyContractExpiryToTechnician();
        Boolean notifyPOCanceled = dcf.getNotifyPOCanceled();
        Boolean notifyPOApproved = dcf.getNotifyPOApproved();
        Boolean notifyPORejected = dcf.getNotifyPORejected();
        Boolean notifyPOPendingApproval = dcf.getNotifyPOPendingApproval();
        Boolean notifyPORejectedForSrt = dcf.getNotifyPORejectedForSrt();
        Boolean notifyPOReceivedForSrt = dcf.getNotifyPOReceivedForSrt();
        Boolean notifyPOPartiallyReceivedForSrt = dcf.getNotifyPartiallyReceivedSrt();
        Boolean notifyPOCanceledForSrt = dcf.getNotifyPOCanceledForSrt();
        Boolean notifyNewLoan = dcf.getNotifyNewLoan();
        Boolean notifyReturnLoan = dcf.getNotifyReturnLoan();
        Boolean notifyExtendLoan = dcf.getNotifyExtendLoan();
        Boolean notifyAssignOwner = dcf.getNotifyAssignOwner();
        Boolean notifyDeAssignOwner = dcf.getNotifyDeAssignOwner();
        Boolean notifyNewBooking = dcf.getNotifyNewBooking();
        Boolean notifyRescheduleBooking = dcf.getNotifyRescheduleBooking();
        Boolean notifyCancelBooking = dcf.getNotifyCancelBooking();
        Boolean notifyToPickupAssets = dcf.getNotifyToPickupAssets();
        // The eight purchase-request flags default to false. Only a purchaseForm AJAX payload sets
        // them, so any other save leaves them false, although they are only read inside the
        // purchaseForm block.
        Boolean isPendingPRApprovalEnabled = false;
        Boolean isApprovedPRNotificationEnabled = false;
        Boolean rejectedPR = false;
        Boolean closedPR = false;
        Boolean cancelPR = false;
        Boolean itemReceivedPR = false;
        Boolean itemPartiallyReceivedPR = false;
        Boolean overduePR = false;
        String submitValue = request.getParameter("isAjaxSubmit");
        // An AJAX save forces submit to "Save", so it takes the save branch even when the form's
        // own submit field is null.
        if(submitValue!=null && "ajaxSubmit".equals(submitValue)){
            submit = "Save";//No I18N
        }
        if (submit!=null) {
            logger.log(Level.INFO, " Inside submit != null ");
            // Collects a readable "on/off" line for each notification that is written, and is
            // passed to populateSystemLog as one entry at the end of the save.
            StringBuffer defaultvalBuf = new StringBuffer();
            String notifyPOOverdue = dcf.getProperty6();
            String checkboxvalue = dcf.getProperty7();
            String checkboxITassets = dcf.getProperty8();
            String checkboxComptype = dcf.getProperty9();
            notifyPOOverdue = dcf.getNotifyPOOverdue();
            String terms = dcf.getTerms();
            String signauth = dcf.getSigningAuthority();
            String notifyAuditChanges = dcf.getNotifyAuditChanges();
            // The recipient and day values below start as empty strings, and each notify variable
            // that starts empty means "off". They become "on" and receive values only from the
            // AJAX JSON, so a non-AJAX save never fills them.
            String selectedNotifyAuditChanges_TechList = "";
            String notifyAuditChangesEmailIDs = "";
            String notifySWUnderCompliance = dcf.getNotifySWUnderCompliance();
            String selectedNotifySWUnderCompliance_TechList = "";
            String notifySWUnderComplianceEmailIDs = "";
            String notifyProhibitedSoftware = dcf.getNotifyProhibitedSoftware();
            String selectedNotifyProhibitedSoftware_TechList = "";
            String notifyProhibitedSoftwareEmailIDs = "";
            String notifyLeaseExpiry = dcf.getNotifyLeaseExpiry();
            String selectedLeaseExpiry_TechList = "";
            String notifyLeaseExpiryEmailIDs = "";
            String notifyLeaseExpiryBefore = "";
            String notifyLeaseExpiryAfter = "";
            String notifyLeaseExpiryFrequency = "";
            dcf.getCanOwnerApprove();
            dcf.getIsMultiApproval();
            String notifyAssetWarrantyExpiry = dcf.getNotifyAssetWarrantyExpiry();
            String selectedNotifyAssetWarrantyExpiry_TechList = "";
            String notifyAssetWarrantyExpiryEmailIDs = "";
            String notifyAssetWarrantyExpiryBefore = "";
            String notifyAssetWarrantyExpiryAfter = "";
            String notifyAssetWarrantyExpiryFrequency = "";
            String notifyAssetExpiry = dcf.getNotifyAssetExpiry();
            String selectedNotifyAssetExpiry_TechList = "";
            String notifyAssetExpiryEmailIDs = "";
            String notifyAssetExpiryBefore = "";
            String notifyAssetExpiryAfter = "";
            String notifyAssetExpiryFrequency = "";
            String notifyThresholdCountCrossover = "";
            String selectedNotifyThresholdCountCrossover_TechList = "";
            String notifyThresholdCountCrossoverEmailIDs = "";

            String notifyBookingAllocateAsset = "";
            String notifyBookingAllocateBefore = "";
            
            String notifySccmFailure = "";
            String notifySccmFailure_TechList = "";
            String notifySccmFailure_EmailIDsList = "";
            
            String notifySolarwindsFailure = "";
            String notifySolarwindsFailure_TechList = "";
            String notifySolarwindsFailure_EmailIDsList = "";
            
            // Runs before the try block and before JSON validation. Its closure-rule changes are
            // therefore kept even when validation later returns a 400, and any exception from it
            // other than DataAccessException leaves execute uncaught.
            update_POClosureRules(request);
            try {
                if(submitValue!=null && "ajaxSubmit".equals(submitValue)){
                	Boolean temp = false;
                	// Forcing defModule makes the save block below run, and sends the same value
                	// back as the forward's task parameter.
                	defModule = "assetNotDefconfig";
                	formName = request.getParameter("formName");
                	String data = request.getParameter("data");
                	// A missing data parameter or malformed JSON throws here. The general catch
                	// then adds a failure message, and no AJAX reply text is written.
                	JSONObject jObj = new JSONObject(data.trim());
                	 if(jObj!=null){
                         if("assetForm".equals(formName)){
                        	
                        	 // Technician list validation
                        	 Set<String> enabledNotifyFlags = new HashSet<>();
                        	 Iterator<String> allKeys = jObj.keys();
                        	 while (allKeys.hasNext()) {
                        	     String k = allKeys.next();
                        	     if ((k.startsWith("notify")) && Boolean.TRUE.equals(jObj.opt(k))) {
                        	         enabledNotifyFlags.add(k.toLowerCase());
                        	     }
                        	 }

                        	 // The keys are copied into a list because they are scanned twice:
                        	 // once for the technician-list checks and once for the enabled-flag
                        	 // checks below.
                        	 List<String> invalidFields = new ArrayList<>();
                        	 Iterator<String> techKeyIter = jObj.keys();
                        	 List<String> techKeyList = new ArrayList<>();
                        	 while (techKeyIter.hasNext()) {
                        	     techKeyList.add(techKeyIter.next());
                        	 }

                        	 for (String key : techKeyList) {
                        	     // endsWith also catches flag-form keys like "notifySccmFailure_TechList"
                        	     if (!key.endsWith("TechList") && !key.endsWith("_TechList")) {
                        	         continue;
                        	     }

                        	     // optString returns "" when the key is absent and the value's
                        	     // text form otherwise, so the blank test below covers both cases.
                        	     String techListValue = jObj.optString(key, "");
                        	     boolean techListBlank = (techListValue == null || techListValue.trim().isEmpty());

                        	     // Resolve whether the corresponding notification flag is enabled
                        	     boolean correspondingNotifyEnabled = false;
                        	     // Links a list key to a flag by substring on lowercased names.
                        	     // For example, "selectednotifyauditchanges_techlist" contains
                        	     // "notifyauditchanges", so that list is checked as enabled when
                        	     // the audit flag is true.
                        	     String keyLower = key.toLowerCase();
                        	     for (String flag : enabledNotifyFlags) {
                        	         if (keyLower.contains(flag)) {
                        	             correspondingNotifyEnabled = true;
                        	             break;
                        	         }
                        	     }

                        	     // Blank tech list is invalid only when the notification is enabled
                        	     if (techListBlank) {
                        	         if (correspondingNotifyEnabled) {
                        	             logger.log(Level.WARNING,
                        	                 "Notification enabled but TechList is empty for field: {0}", key);
                        	             invalidFields.add(key);
                        	         }
                        	         continue;
                        	     }

                        	     // Tech list has values — validate each technician ID
                        	     String validated = validateTechIds(techListValue, key);
                        	     if (validated == null) {
                        	         invalidFields.add(key);
                        	     }
                        	 }

                        	 // Every enabled notify flag needs a TechList key in the payload;
                        	 // a missing one counts as blank, which is invalid.
                        	 for (String flag : enabledNotifyFlags) {
                        	     boolean foundTechListKey = false;
                        	     for (String k : techKeyList) {
                        	         if (k.toLowerCase().contains(flag)) {
                        	             foundTechListKey = true;
                        	             break;
                        	         }
                        	     }
                        	     if (!foundTechListKey) {
                        	         logger.log(Level.WARNING,
                        	             "SD-143710: Enabled notify flag ''{0}'' has no corresponding TechList key in payload \u2014 treating as blank.",
                        	             flag);
                        	         invalidFields.add(flag + "_TechList_missing");
                        	     }
                        	 }

                        	 // If any invalid fields found → return error
                        	 if (!invalidFields.isEmpty()) {

                        	     // Every bad field is reported in one message, using the list's
                        	     // toString form, for example
                        	     // "[selectedNotifyAuditChanges_TechList]".
                        	     String errorMsg =
                        	         "Invalid or missing technician IDs for fields: "
                        	         + invalidFields.toString();

                        	     logger.log(Level.WARNING, "SD-143710: " + errorMsg);

                        	     // Writes a 400 plain-text reply and returns null, so no settings
                        	     // are stored and no page forward happens.
                        	     response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                        	     response.setContentType("text/plain");
                        	     response.setCharacterEncoding("UTF-8");

                        	     PrintWriter pout = response.getWriter();
                        	     pout.print(errorMsg);
                        	     pout.close();

                        	     return null;
                        	 }
                        	 
                            // The audit, compliance and prohibited-software settings are read only
                            // when isITHelpdesk is true. getBoolean throws if a flag key is
                            // absent, which ends the save in the general catch.
                            if( MDHSettings.getInstance().isITHelpdesk()){
                                temp = jObj.getBoolean("notifyAuditChanges");
                                if(temp){
                                    notifyAuditChanges = "on";
                                    // Technician and email lists are taken as the text form of
                                    // whatever JSON value they hold; they are split later in
                                    // setNotificationValues.
                                    selectedNotifyAuditChanges_TechList = jObj.get("selectedNotifyAuditChanges_TechList").toString();
                                    notifyAuditChangesEmailIDs = jObj.get("notifyAuditChangesEmailIDs").toString();
                                }
                                temp = jObj.getBoolean("notifySWUnderCompliance");
                                if(temp){
                                    notifySWUnderCompliance = "on";
                                    selectedNotifySWUnderCompliance_TechList = jObj.get("selectedNotifySWUnderCompliance_TechList").toString();
                                    notifySWUnderComplianceEmailIDs = jObj.get("notifySWUnderComplianceEmailIDs").toString();
                                }
                                temp = jObj.getBoolean("notifyProhibitedSoftware");
                                if(temp){
                                    notifyProhibitedSoftware = "on";
                                    selectedNotifyProhibitedSoftware_TechList = jObj.get("selectedNotifyProhibitedSoftware_TechList").toString();
                                    notifyProhibitedSoftwareEmailIDs = jObj.get("notifyProhibitedSoftwareEmailIDs").toString();
                                }
                                // Replaces the form value with the JSON value; the save block
                                // writes it under the notifyProhibitedSWToUsers name.
                                notifyProhibitedSWToUsers = jObj.getBoolean("notifyProhibitedSWToUsers");
                            }
                            if( !(AssetUtil.getIsRemote())){
                                // Lease-expiry and threshold settings are read only when
                                // AssetUtil.getIsRemote is false. The save block below writes them
                                // under the same condition, so the two stay in step.
                                temp = jObj.getBoolean("notifyLeaseExpiry");//No I18N
                                if(temp){
                                    notifyLeaseExpiry = "on";
                                    selectedLeaseExpiry_TechList = jObj.get("selectedLeaseExpiry_TechList").toString();//No I18N
                                    notifyLeaseExpiryEmailIDs = jObj.get("notifyLeaseExpiryEmailIDs").toString();//No I18N
                                    // Before, after and frequency are kept as text and parsed by
                                    // enableNotification and setNotificationValues. A non-numeric
                                    // before value makes the save fail with a
                                    // NumberFormatException.
                                    notifyLeaseExpiryBefore = jObj.get("notifyLeaseExpiryBefore").toString();//No I18N
                                    notifyLeaseExpiryAfter = jObj.get("notifyLeaseExpiryAfter").toString();//No I18N
                                    notifyLeaseExpiryFrequency = jObj.get("notifyLeaseExpiryFrequency").toString();//No I18N
                                }
                            }
                            // Asset expiry and warranty expiry are read without any remote or
                            // build check, and their keys must always be present because
                            // getBoolean throws when a key is missing.
                            temp = jObj.getBoolean("notifyAssetExpiry");//No I18N
                            if(temp){
                                notifyAssetExpiry = "on";
                                selectedNotifyAssetExpiry_TechList = jObj.get("selectedNotifyAssetExpiry_TechList").toString();//No I18N
                                notifyAssetExpiryEmailIDs = jObj.get("notifyAssetExpiryEmailIDs").toString();//No I18N
                                notifyAssetExpiryBefore = jObj.get("notifyAssetExpiryBefore").toString();//No I18N
                                notifyAssetExpiryAfter = jObj.get("notifyAssetExpiryAfter").toString();//No I18N
                                notifyAssetExpiryFrequency = jObj.get("notifyAssetExpiryFrequency").toString();//No I18N
                            }
                            temp = jObj.getBoolean("notifyAssetWarrantyExpiry");//No I18N
                            if(temp){
                                notifyAssetWarrantyExpiry = "on";
                                selectedNotifyAssetWarrantyExpiry_TechList = jObj.get("selectedNotifyAssetWarrantyExpiry_TechList").toString();//No I18N
                                notifyAssetWarrantyExpiryEmailIDs = jObj.get("notifyAssetWarrantyExpiryEmailIDs").toString();//No I18N
                                notifyAssetWarrantyExpiryBefore = jObj.get("notifyAssetWarrantyExpiryBefore").toString();//No I18N
                                notifyAssetWarrantyExpiryAfter = jObj.get("notifyAssetWarrantyExpiryAfter").toString();//No I18N
                                notifyAssetWarrantyExpiryFrequency = jObj.get("notifyAssetWarrantyExpiryFrequency").toString();//No I18N
                            }
                            if( !(AssetUtil.getIsRemote())){
                                 temp = jObj.getBoolean("notifyThresholdCountCrossover");//No I18N
                                if(temp){
                                    notifyThresholdCountCrossover = "on";
                                    selectedNotifyThresholdCountCrossover_TechList = jObj.get("selectedNotifyThresholdCountCrossover_TechList").toString();//No I18N
                                    notifyThresholdCountCrossoverEmailIDs = jObj.get("notifyThresholdCountCrossoverEmailIDs").toString();//No I18N
                                }
                                // Unlike getBoolean, optBoolean returns false when a key is
                                // absent, so a missing loan or owner key turns that notification
                                // off instead of failing the save.
                                notifyNewLoan = jObj.optBoolean("notifyNewLoan");
                                notifyReturnLoan = jObj.optBoolean("notifyReturnLoan");
                                notifyExtendLoan = jObj.optBoolean("notifyExtendLoan");
                                notifyAssignOwner = jObj.optBoolean("notifyAssignOwner");
                                notifyDeAssignOwner = jObj.optBoolean("notifyDeAssignOwner");
                                if(!ServiceDeskUtil.getInstance().isAssetBuild()){
                                  notifyNewBooking = jObj.optBoolean("notifyNewBooking");
                                  notifyRescheduleBooking = jObj.optBoolean("notifyRescheduleBooking");
                                  notifyCancelBooking = jObj.optBoolean("notifyCancelBooking");
                                  notifyToPickupAssets = jObj.optBoolean("notifyToPickupAssets");
                                  // When booking allocation is on, a missing
                                  // notifyBookingAllocateBefore gives "". Long.parseLong in
                                  // enableNotification then throws on it, and the save ends in the
                                  // general catch.
                                  temp = jObj.optBoolean("notifyBookingAllocateAsset");
                                  if(temp){
                                     notifyBookingAllocateAsset = "on";
                                     notifyBookingAllocateBefore = jObj.optString("notifyBookingAllocateBefore");
                                  }
                                }
                            }  
                            
                            // The has check makes an absent key mean "off" rather than an
                            // exception.
                            temp = jObj.has("notifySccmFailure") ? jObj.getBoolean("notifySccmFailure") : false;

                            if(temp) {
                                notifySccmFailure = "on";
                                notifySccmFailure_TechList = jObj.get("notifySccmFailure_TechList").toString();
                                notifySccmFailure_EmailIDsList = jObj.get("notifySccmFailure_EmailIDsList").toString();
                            }
                            
                            // This second failure notification is read only when isMSPOrSCP is
                            // false. If it stays at its empty default, the save block below
                            // disables it.
                            if(!ServiceDeskUtil.isMSPOrSCP()){
                                 temp = jObj.has("notifySolarwindsFailure") ? jObj.getBoolean("notifySolarwindsFailure") : false;

                                if(temp) {
                                    notifySolarwindsFailure = "on";
                                    notifySolarwindsFailure_TechList = jObj.get("notifySolarwindsFailure_TechList").toString();
                                    notifySolarwindsFailure_EmailIDsList = jObj.get("notifySolarwindsFailure_EmailIDsList").toString();
                                }
                            }
                            
                         }else if("purchaseForm".equals(formName)){
                             // In a purchaseForm payload, every key read here must be present,
                             // because getBoolean throws on a missing one. Note that the
                             // partially-received value is read from the key
                             // "notifyPartiallyReceivedSrt".
                             temp = jObj.getBoolean("notifyPOOverdue");
                            if(temp){
                                notifyPOOverdue = "on";
                            }
                            notifyPORejectedForSrt = jObj.getBoolean("notifyPORejectedForSrt");
                            notifyPOReceivedForSrt = jObj.getBoolean("notifyPOReceivedForSrt");
                            notifyPOPartiallyReceivedForSrt = jObj.getBoolean("notifyPartiallyReceivedSrt");
                            notifyPOCanceledForSrt = jObj.getBoolean("notifyPOCanceledForSrt");
                            // Purchase Request notification values
                            isPendingPRApprovalEnabled = jObj.getBoolean("PRPendingApprovalNotification");
                            isApprovedPRNotificationEnabled=jObj.getBoolean("PRApprovedNotification");
                            rejectedPR = jObj.getBoolean("PRRejectedNotification");
                            closedPR = jObj.getBoolean("PRCloseNotification");
                            cancelPR = jObj.getBoolean("PRCancelNotification");
                            itemReceivedPR = jObj.getBoolean("PRReceivedNotification");
                            itemPartiallyReceivedPR=jObj.getBoolean("PRPartiallyReceivedNotification");
                            overduePR=jObj.getBoolean("PROverdueNotification");
                        }else if("contractForm".equals(formName)) { //No I18N
                        	// A contractForm payload carries a single flag; all other settings
                        	// keep their defaults and are not written.
                        	notifyContractExpiryToTechnician = jObj.getBoolean("notifyContractExpiryToTechnician");
                        }
                     }
                }
                // Each matching form block below writes an enabled or disabled state for every
                // notification it covers. Turning a notification off therefore actively disables
                // its stored row rather than leaving it untouched.
                if( (defModule != null) && ( (defModule.equals("assetNotDefconfig")) ) ) {//No I18N
                    if("assetForm".equals(formName)){
                        
                        // Each of the three pairs either calls enableNotification with its
                        // recipients and then logs "on", or calls disableNotification and logs
                        // "off". No day values are passed, so only the recipients and the enabled
                        // flag change.
                        if( MDHSettings.getInstance().isITHelpdesk()){
                            if( (notifyAuditChanges != null) && (notifyAuditChanges.equals("on"))){//No I18N
                               enableNotification("Notify_Audit_Changes", selectedNotifyAuditChanges_TechList, notifyAuditChangesEmailIDs, null, null, null);//No I18N
                               defaultvalBuf.append("\nAudit Change notification : \"on\", ");//No I18N
                               defaultvalBuf.append("Technicians to notify: \""+selectedNotifyAuditChanges_TechList+"\"");//No I18N
                               defaultvalBuf.append("Extra EmailIDs to notify: \""+notifyAuditChangesEmailIDs+"\"");//No I18N
                            }
                            else {
                               disableNotification("Notify_Audit_Changes");//No I18N
                               defaultvalBuf.append("\nAudit Change notification : \"off\"");//No I18N
                            }         
                            if( (notifySWUnderCompliance != null) && (notifySWUnderCompliance.equals("on"))){//No I18N
                               enableNotification("Notify_SW_Under_Compliance", selectedNotifySWUnderCompliance_TechList, notifySWUnderComplianceEmailIDs, null, null, null);//No I18N
                               defaultvalBuf.append("\nSoftware under complicance notification : \"on\", ");//No I18N
                               defaultvalBuf.append("Technicians to notify: \""+selectedNotifySWUnderCompliance_TechList+"\"");//No I18N
                               defaultvalBuf.append("Extra EmailIDs to notify: \""+notifySWUnderComplianceEmailIDs+"\"");//No I18N
                            }
                            else {
                               disableNotification("Notify_SW_Under_Compliance");//No I18N
                               defaultvalBuf.append("\nSoftware under complicance notification : \"off\", ");//No I18N
                            }
                            if( (notifyProhibitedSoftware != null) && (notifyProhibitedSoftware.equals("on"))){//No I18N
                               enableNotification("Notify_Prohibited_Software", selectedNotifyProhibitedSoftware_TechList, notifyProhibitedSoftwareEmailIDs, null, null, null);//No I18N
                               defaultvalBuf.append("\nProhibited Software notification : \"on\", ");//No I18N
                               defaultvalBuf.append("Technicians to notify: \""+selectedNotifyProhibitedSoftware_TechList+"\"");//No I18N
                               defaultvalBuf.append("Extra EmailIDs to notify: \""+notifyProhibitedSoftwareEmailIDs+"\"");//No I18N
                            }
                            else {
                               disableNotification("Notify_Prohibited_Software");//No I18N
                               defaultvalBuf.append("\nProhibited Software notification : \"off\"");//No I18N
                            }
                            // A null Boolean counts as off, so the status is always written as an
                            // explicit TRUE or FALSE.
                            if( notifyProhibitedSWToUsers != null && notifyProhibitedSWToUsers) {
                                updateNotificationStatus("notifyProhibitedSWToUsers", Boolean.TRUE);//No I18N
                            }
                            else {
                                updateNotificationStatus("notifyProhibitedSWToUsers", Boolean.FALSE);//No I18N
                            }
                        }
                        // Becomes true if lease, warranty or asset expiry is enabled in this save;
                        // it decides whether the expiry schedule time is reset below.
                        boolean checkForSchedule=false;
                        if( !(AssetUtil.getIsRemote())){
                            // These five statuses go through NotificationFactory by name rather
                            // than through NotificationContent rows. A null flag is written as
                            // false.
                            if(notifyNewLoan != null && notifyNewLoan){
                                NotificationFactory.getInstance().setNotificationStatus("NewLoanNotification",true);//No I18N                                
                            }else{
                                NotificationFactory.getInstance().setNotificationStatus("NewLoanNotification",false);//No I18N                                  
                            }
                            if(notifyReturnLoan != null && notifyReturnLoan){
                                NotificationFactory.getInstance().setNotificationStatus("ReturnAssetNotification",true);//No I18N                                
                            }else{
                                NotificationFactory.getInstance().setNotificationStatus("ReturnAssetNotification",false);//No I18N                                
                            }
                            if(notifyAssignOwner != null && notifyAssignOwner){
                                NotificationFactory.getInstance().setNotificationStatus("AssignOwnerNotification",true);//No I18N                                
                            }else{
                                NotificationFactory.getInstance().setNotificationStatus("AssignOwnerNotification",false);//No I18N                                
                            }
                            if(notifyDeAssignOwner != null && notifyDeAssignOwner){
                                NotificationFactory.getInstance().setNotificationStatus("DeAssignOwnerNotification",true);//No I18N                                 
                            }else{
                                NotificationFactory.getInstance().setNotificationStatus("DeAssignOwnerNotification",false);//No I18N                                
                            }
                            if(notifyExtendLoan != null && notifyExtendLoan){
                                NotificationFactory.getInstance().setNotificationStatus("ExtendLoanNotification",true);//No I18N                                
                            }else{
                                NotificationFactory.getInstance().setNotificationStatus("ExtendLoanNotification",false);//No I18N                                
                            }
                            if (!ServiceDeskUtil.getInstance().isAssetBuild()) {
                                // These use plain unboxing. On the AJAX asset path the four
                                // booking flags were set by optBoolean under the same remote and
                                // build conditions, so they hold a value here.
                                if(notifyNewBooking){
                                    updateNotificationStatus("New_Booking_Notification", true);//No I18N
                                }else{
                                    updateNotificationStatus("New_Booking_Notification", false);//No I18N
                                }
                                if(notifyRescheduleBooking){
                                    updateNotificationStatus("Reschedule_Booking_Notification", true);//No I18N
                                }else{
                                    updateNotificationStatus("Reschedule_Booking_Notification", false);//No I18N
                                }
                                if(notifyCancelBooking){
                                    updateNotificationStatus("Cancel_Booking_Notification", true);//No I18N
                                }else{
                                    updateNotificationStatus("Cancel_Booking_Notification", false);//No I18N
                                }
                                if(notifyToPickupAssets){
                                    updateNotificationStatus("Notify_Ready_For_Pickup_Asset", true);//No I18N
                                }else{
                                    updateNotificationStatus("Notify_Ready_For_Pickup_Asset", false);//No I18N
                                }
                                if( (notifyBookingAllocateAsset != null) && (notifyBookingAllocateAsset.equals("on"))){//No I18N
                                   // Only the before value is passed, so enableNotification
                                   // requires it to parse to 1 through 90. For a new row,
                                   // setNotificationValues accepts any value above 0 for this
                                   // notification.
                                   enableNotification("Booking_Allocate_Notification", null, null, notifyBookingAllocateBefore, null, null);//No I18N
                                   defaultvalBuf.append("\nAsset Allocation - Booking notification : \"on\", ");//No I18N
                                   defaultvalBuf.append("Notify before hours: \""+notifyBookingAllocateBefore+"\"");//No I18N                                
                                }else {
                                   disableNotification("Booking_Allocate_Notification");//No I18N
                                   defaultvalBuf.append("\nAsset Allocation - Booking notification : \"off\"");//No I18N
                                }
                            }
                            if( (notifyLeaseExpiry != null) && (notifyLeaseExpiry.equals("on"))){//No I18N
                                 checkForSchedule=true;
                                 // Unlike the other expiry calls, this one also appends a "Notify
                                 // before days" line. enableNotification throws for a before value
                                 // outside 1 to 90, and the notifications already written in this
                                 // save stay written.
                                 enableNotification("LoanExpiryNotification", selectedLeaseExpiry_TechList, notifyLeaseExpiryEmailIDs, notifyLeaseExpiryBefore, notifyLeaseExpiryAfter, notifyLeaseExpiryFrequency);//No I18N
                                 defaultvalBuf.append("\nAsset Lease expiring notification : \"on\", ");//No I18N
                                 defaultvalBuf.append("Technicians to notify: \""+selectedLeaseExpiry_TechList+"\", ");//No I18N                
                                 defaultvalBuf.append("Extra EmailIDs to notify: \""+notifyLeaseExpiryEmailIDs+"\"");//No I18N                
                                 defaultvalBuf.append("Notify before days: \""+notifyLeaseExpiryBefore+"\"");//No I18N                
                            }
                            else {
                               disableNotification("LoanExpiryNotification");//No I18N
                               defaultvalBuf.append("\nAsset Lease expiring notification : \"off\"");//No I18N
                            }
                            if( (notifyThresholdCountCrossover != null) && (notifyThresholdCountCrossover.equals("on"))){//No I18N
                               // Passes no day values, so setNotificationValues only updates the
                               // enabled flag and the recipients.
                               enableNotification("notifyThresholdCountCrossover", selectedNotifyThresholdCountCrossover_TechList, notifyThresholdCountCrossoverEmailIDs, null, null, null);//No I18N
                               defaultvalBuf.append("\nAsset Replenishment notification : \"on\", ");//No I18N
                               defaultvalBuf.append("Technicians to notify: \""+selectedNotifyThresholdCountCrossover_TechList+"\"");//No I18N
                               defaultvalBuf.append("Extra EmailIDs to notify: \""+notifyThresholdCountCrossoverEmailIDs+"\"");//No I18N
                            }
                            else {
                               disableNotification("notifyThresholdCountCrossover");//No I18N
                               defaultvalBuf.append("\nAsset Replenishment Notification : \"off\", ");//No I18N
                            }
                         }
                        
                        // Warranty and asset expiry are handled outside the remote check. For an
                        // existing row, setNotificationValues also checks the new before value
                        // against the stored one.
                        if( (notifyAssetWarrantyExpiry != null) && (notifyAssetWarrantyExpiry.equals("on"))){//No I18N
                              checkForSchedule=true;
                               enableNotification("Notify_Asset_Warranty_Expiry", selectedNotifyAssetWarrantyExpiry_TechList, notifyAssetWarrantyExpiryEmailIDs, notifyAssetWarrantyExpiryBefore, notifyAssetWarrantyExpiryAfter, notifyAssetWarrantyExpiryFrequency);//No I18N
                               defaultvalBuf.append("\nAsset Warranty Expiry notification : \"on\", ");//No I18N
                               defaultvalBuf.append("Technicians to notify: \""+selectedNotifyAssetWarrantyExpiry_TechList+"\"");//No I18N                
                               defaultvalBuf.append("Extra EmailIDs to notify: \""+notifyAssetWarrantyExpiryEmailIDs+"\"");//No I18N                
                               defaultvalBuf.append("Notify before days: \""+notifyAssetWarrantyExpiryBefore+"\"");//No I18N 
                         }
                        else {
                           disableNotification("Notify_Asset_Warranty_Expiry");//No I18N
                           defaultvalBuf.append("\nAsset Warranty Expiry Notification : \"off\", ");//No I18N
                        }
                        if( (notifyAssetExpiry != null) && (notifyAssetExpiry.equals("on"))){//No I18N
                           checkForSchedule=true;
                           enableNotification("Notify_Asset_Expiry", selectedNotifyAssetExpiry_TechList, notifyAssetExpiryEmailIDs, notifyAssetExpiryBefore, notifyAssetExpiryAfter, notifyAssetExpiryFrequency);//No I18N
                           defaultvalBuf.append("\nAsset Expiry notification : \"on\", ");//No I18N
                           defaultvalBuf.append("Technicians to notify: \""+selectedNotifyAssetExpiry_TechList+"\"");//No I18N                
                           defaultvalBuf.append("Extra EmailIDs to notify: \""+notifyAssetExpiryEmailIDs+"\"");//No I18N                
                           defaultvalBuf.append("Notify before days: \""+notifyAssetExpiryBefore+"\"");//No I18N                
                        }
                        else {
                           disableNotification("Notify_Asset_Expiry");//No I18N
                           defaultvalBuf.append("\nAsset Expiry Notification : \"off\", ");//No I18N
                        }
                        
                        // Runs once after all expiry rows are written, even if several expiry
                        // notifications are on. It moves the AssetLeaseExpirySchedule task time to
                        // the current second.
                        if(checkForSchedule){
                            triggerSchedule("AssetLeaseExpirySchedule");
                        }
                        // Schedule-failure notifications carry recipients but no day values. When
                        // off, disableNotification keeps their stored recipients and only clears
                        // the enabled flag.
                        if( (notifySccmFailure != null) && (notifySccmFailure.equals("on"))){//No I18N
                           enableNotification("Notify_Sccm_Failure", notifySccmFailure_TechList, notifySccmFailure_EmailIDsList, null, null, null);//No I18N
                           defaultvalBuf.append("\nSCCM schedule failure notification : \"on\", ");//No I18N
                           defaultvalBuf.append("Technicians to notify: \""+notifySccmFailure_TechList+"\"");//No I18N
                        }
                        else {
                           disableNotification("Notify_Sccm_Failure");//No I18N
                           defaultvalBuf.append("\nSCCM schedule failure notification : \"off\"");//No I18N
                        }
                        
                        if( (notifySolarwindsFailure != null) && (notifySolarwindsFailure.equals("on"))){//No I18N
                           enableNotification("Notify_Solarwinds_Failure", notifySolarwindsFailure_TechList, notifySolarwindsFailure_EmailIDsList, null, null, null);//No I18N
                           defaultvalBuf.append("\nSolarwinds schedule failure notification : \"on\", ");//No I18N
                           defaultvalBuf.append("Technicians to notify: \""+notifySolarwindsFailure_TechList+"\"");//No I18N
                        }
                        else {
                           disableNotification("Notify_Solarwinds_Failure");//No I18N
                           defaultvalBuf.append("\nSolarwinds schedule failure notification : \"off\"");//No I18N
                        }
                    }
                   if("purchaseForm".equals(formName)){
                       // The purchase-order overdue flag is stored as "on" text, not as a Boolean,
                       // so it is tested by string comparison.
                       if( (notifyPOOverdue != null) && (notifyPOOverdue.equals("on"))){//No I18N
                            updateNotificationStatus("Purchase_Notification", Boolean.TRUE);//No I18N
                            defaultvalBuf.append("Purchase order overdue mail notification: \"on\"");//No I18N
                       }                     
                       else {
                            updateNotificationStatus("Purchase_Notification", Boolean.FALSE);//No I18N
                            defaultvalBuf.append("Purchase order overdue mail notification: \"off\"");//No I18N
                       }
                       // Purchase Request
                       if(isPendingPRApprovalEnabled){
                           // Purchase-request states go through NotificationFactory, which is also
                           // what the load branch below reads back with isNotificationEnabled.
                           NotificationFactory.getInstance().setNotificationStatus("PRPendingApprovalNotification", Boolean.TRUE);
                            defaultvalBuf.append("Purchase request 'Pending approval' mail notification: \"on\"");//No I18N
                       }else{
                           NotificationFactory.getInstance().setNotificationStatus("PRPendingApprovalNotification", Boolean.FALSE);
                           defaultvalBuf.append("Purchase request 'Pending approval' mail notification: \"off\"");//No I18N
                       }
                       if(isApprovedPRNotificationEnabled){
                           NotificationFactory.getInstance().setNotificationStatus("PRApprovedNotification", Boolean.TRUE);
                           defaultvalBuf.append("Purchase request 'Approved' mail notification: \"on\"");//No I18N
                       }else{
                           NotificationFactory.getInstance().setNotificationStatus("PRApprovedNotification", Boolean.FALSE);
                           defaultvalBuf.append("Purchase request 'Approved' mail notification: \"off\"");//No I18N
                       }
                       if(rejectedPR){                         
                         NotificationFactory.getInstance().setNotificationStatus("PRRejectedNotification", Boolean.TRUE);
                         defaultvalBuf.append("Purchase request 'Rejected' mail notification: \"on\"");//No I18N
                       }
                       else{
                         NotificationFactory.getInstance().setNotificationStatus("PRRejectedNotification", Boolean.FALSE);
                         defaultvalBuf.append("Purchase request 'Rejected' mail notification: \"off\"");//No I18N
                       }
                       if(closedPR){                     
                         NotificationFactory.getInstance().setNotificationStatus("PRCloseNotification", Boolean.TRUE);
                         defaultvalBuf.append("Purchase request 'Close' mail notification: \"on\"");//No I18N
                       }
                       else{
                         NotificationFactory.getInstance().setNotificationStatus("PRCloseNotification", Boolean.FALSE);
                         defaultvalBuf.append("Purchase request 'Close' mail notification: \"off\"");//No I18N
                       }
                       if(cancelPR){                     
                         NotificationFactory.getInstance().setNotificationStatus("PRCancelNotification", Boolean.TRUE);
                         defaultvalBuf.append("Purchase request 'Cancel' mail notification: \"on\"");//No I18N
                       }else{                         
                         NotificationFactory.getInstance().setNotificationStatus("PRCancelNotification", Boolean.FALSE);
                         defaultvalBuf.append("Purchase request 'Cancel' mail notification: \"off\"");//No I18N
                       }
                       if(overduePR){                     
                         NotificationFactory.getInstance().setNotificationStatus("PROverdueNotification", Boolean.TRUE);
                         defaultvalBuf.append("Purchase request 'Overdue' mail notification: \"on\"");//No I18N
                       }else{                         
                         NotificationFactory.getInstance().setNotificationStatus("PROverdueNotification", Boolean.FALSE);
                         defaultvalBuf.append("Purchase request 'Overdue' mail notification: \"off\"");//No I18N
                       }
                       if(itemReceivedPR){                     
                         NotificationFactory.getInstance().setNotificationStatus("PRReceivedNotification", Boolean.TRUE);
                         defaultvalBuf.append("Purchase request 'Item Received' mail notification: \"on\"");//No I18N
                       }else{                         
                         NotificationFactory.getInstance().setNotificationStatus("PRReceivedNotification", Boolean.FALSE);
                         defaultvalBuf.append("Purchase request 'Item Received' mail notification: \"off\"");//No I18N
                       }
                       if(itemPartiallyReceivedPR){                     
                         NotificationFactory.getInstance().setNotificationStatus("PRPartiallyReceivedNotification", Boolean.TRUE);
                         defaultvalBuf.append("Purchase request 'Partially Received' mail notification: \"on\"");//No I18N
                       }else{                         
                         NotificationFactory.getInstance().setNotificationStatus("PRPartiallyReceivedNotification", Boolean.FALSE);
                         defaultvalBuf.append("Purchase request 'Partially Received' mail notification: \"off\"");//No I18N
                       }
                       // SRT purchase-order statuses are written only when isAssetBuild is false;
                       // otherwise the existing stored values are left unchanged.
                       if (!ServiceDeskUtil.getInstance().isAssetBuild()) {
                           if( (notifyPORejectedForSrt != null) && (notifyPORejectedForSrt )){
                               updateNotificationStatus("PORejectedNotificationForSRT", Boolean.TRUE);//No I18N
                               defaultvalBuf.append("Purchase Order Rejected Notification For SRT mail Notification : \"on\" ");//No I18N
                          }                     
                          else {
                               updateNotificationStatus("PORejectedNotificationForSRT", Boolean.FALSE);//No I18N
                               defaultvalBuf.append("Purchase Order Rejected Notification For SRT mail Notification : \"off\" ");//No I18N
                          }
                          if( (notifyPOCanceledForSrt != null) && (notifyPOCanceledForSrt )){
                               updateNotificationStatus("POCanceledNotificationForSRT", Boolean.TRUE);//No I18N
                               defaultvalBuf.append("Purchase Order cancelled Notification For SRT mail Notification : \"on\" ");//No I18N
                          }                    
                          else {
                               updateNotificationStatus("POCanceledNotificationForSRT", Boolean.FALSE);//No I18N
                               defaultvalBuf.append("Purchase Order cancelled Notification For SRT mail Notification : \"off\" ");//No I18N
                          }
                          if( (notifyPOReceivedForSrt != null) && (notifyPOReceivedForSrt )){
                               updateNotificationStatus("POReceivedNotificationForSRT", Boolean.TRUE);//No I18N
                               defaultvalBuf.append("Purchase Order received Notification For SRT mail Notification : \"on\" ");//No I18N
                          }                     
                          else {
                               updateNotificationStatus("POReceivedNotificationForSRT", Boolean.FALSE);//No I18N
                               defaultvalBuf.append("Purchase Order received Notification For SRT mail Notification : \"off\" ");//No I18N
                          }
                          if( (notifyPOPartiallyReceivedForSrt != null) && (notifyPOPartiallyReceivedForSrt )){
                               updateNotificationStatus("POPartiallyReceivedNotificationForSRT", Boolean.TRUE);//No I18N
                               defaultvalBuf.append("Purchase order partially received Notification for SRT Mail Notification : \"on\" ");//No I18N
                          }                     
                          else {
                               updateNotificationStatus("POPartiallyReceivedNotificationForSRT", Boolean.FALSE);//No I18N
                               defaultvalBuf.append("Purchase order partially received Notification for SRT Mail Notification : \"off\" ");//No I18N
                          }
                       }
                   }
                   // The contract form writes a single Contract_Notification status, taking null
                   // as off.
                   if("contractForm".equals(formName)) { //No I18N
                       if( (notifyContractExpiryToTechnician != null) && (notifyContractExpiryToTechnician )){
                            updateNotificationStatus("Contract_Notification", Boolean.TRUE);//No I18N
                            defaultvalBuf.append("contract Expiry Notification : \"on\" ");//No I18N
                       }                     
                       else {
                            updateNotificationStatus("Contract_Notification", Boolean.FALSE);//No I18N
                            defaultvalBuf.append("contract Expiry Notification : \"off\" ");//No I18N
                       }
                   }
                   // Writes one system-log entry per save. If formName matched none of the three
                   // forms, the text is empty but the entry is still written.
                   ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Asset Notification Rules",defaultvalBuf.toString(), "", 2,2);//No I18N
                   // An AJAX save that succeeds answers with the plain text "success" and returns
                   // null, so the success message and forward below are skipped.
                   if(submitValue!=null && "ajaxSubmit".equals(submitValue)){
                       PrintWriter pout = response.getWriter();
                       response.setContentType("text/plain");                    
                       response.setCharacterEncoding("UTF-8");
                       pout.print("success");//No I18N
                       pout.close();
                       return null;
                   }
               }   
                // Reached by a non-AJAX save, which stored nothing beyond the closure rules, or by
                // any save whose defModule is not assetNotDefconfig.
                ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.defaultconfiguration.save.success"));
            }
            catch (ServiceDeskException se) {
                // The exception's own message is shown to the user. Like the other catches,
                // execute then continues to the forward instead of writing an AJAX reply.
                logger.log(Level.SEVERE, "ServiceDesk exception :", se);
                ServiceDeskUtil.addFailureMessage(request, se.getMessage(), false);
            }
            catch (DataAccessException dae) {
                logger.log(Level.SEVERE, "Exception occurred.", dae);
                // Maps message keys to localized text and passes them, with the database error
                // code, to handleException, which adds the matching failure message to the
                // request.
                Hashtable ht = new Hashtable();
                ht.put("ER_NO_REFERENCED_ROW", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.defaultconfiguration.failure.noreference"));
                ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.defaultconfiguration.failure.defaulterror"));
                handleException(dae.getErrorCode(), request, ht);
            }
            catch (Exception e) {
                // Besides the failure message, this records a separate system-log entry that
                // contains the exception text.
                logger.log(Level.SEVERE, "Exception while trying to add values for Default Configuration table", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.defaultconfiguration.failure.defaulterror"), true);
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Purchase Default Value", "Error while updating values for default configuration", e.toString(), 1, 2);
            }
            // Clears submit after every save attempt, whether it succeeded or failed.
            dcf.setSubmit(null);
        }
        else {
            // The load branch fills only the eight purchase-request fields, each set to "on" when
            // enabled and null otherwise. The other settings keep whatever the bound form holds.
            logger.log(Level.INFO, " Inside submit == null ");
            try {
                boolean isNotificationEnabled = false;
                isNotificationEnabled = NotificationFactory.getInstance().isNotificationEnabled("PRPendingApprovalNotification");
                if(isNotificationEnabled){
                    dcf.setPendingPRApproval("on");
                }else{
                    dcf.setPendingPRApproval(null);
                }
                isNotificationEnabled = NotificationFactory.getInstance().isNotificationEnabled("PRApprovedNotification");
                if(isNotificationEnabled){
                    dcf.setApprovedPR("on");
                }else{
                    dcf.setApprovedPR(null);
                }
                isNotificationEnabled = NotificationFactory.getInstance().isNotificationEnabled("PRRejectedNotification");
                if (isNotificationEnabled) {
                    dcf.setRejectedPR("on");
                } else {
                    dcf.setRejectedPR(null);
                }
                isNotificationEnabled = NotificationFactory.getInstance().isNotificationEnabled("PRCloseNotification");
                if (isNotificationEnabled) {
                    dcf.setClosedPR("on");
                } else {
                    dcf.setClosedPR(null);
                }
                isNotificationEnabled = NotificationFactory.getInstance().isNotificationEnabled("PROverdueNotification");
                if (isNotificationEnabled) {
                    dcf.setOverduePR("on");
                } else {
                    dcf.setOverduePR(null);
                }
                isNotificationEnabled = NotificationFactory.getInstance().isNotificationEnabled("PRCancelNotification");
                if (isNotificationEnabled) {
                    dcf.setCancelPR("on");
                } else {
                    dcf.setCancelPR(null);
                }
                isNotificationEnabled = NotificationFactory.getInstance().isNotificationEnabled("PRReceivedNotification");
                if (isNotificationEnabled) {
                    dcf.setItemReceivedPR("on");
                } else {
                    dcf.setItemReceivedPR(null);
                }
                isNotificationEnabled = NotificationFactory.getInstance().isNotificationEnabled("PRPartiallyReceivedNotification");
                if (isNotificationEnabled) {
                    dcf.setItemPartiallyReceivedPR("on");
                } else {
                    dcf.setItemPartiallyReceivedPR(null);
                }
            }
            catch (DataAccessException dae) {
                // A read failure uses the fetch-specific default message; this map has no entry
                // for the no-referenced-row case.
                logger.log(Level.SEVERE, "Exception occurred.", dae);
                Hashtable ht = new Hashtable();
                ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.defaultconfiguration.fetch.failure.defaulterror"));
                handleException(dae.getErrorCode(), request, ht);
            }
            catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while trying to get values from Default Configuration table", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.defaultconfiguration.fetch.failure.defaulterror"), true);
            }
        }
        // Appends the module as the task parameter after the directory-traversal characters are
        // removed. For example, a cleaned value of "assetNotDefconfig" gives
        // "<path>?task=assetNotDefconfig".
        ActionForward af = mapping.findForward("defConfigPage");
        String str = af.getPath();
        str += "?task="+SecurityUtil.getInstance().removeDirectoryTraversalChars(defModule);
        return new ActionForward(str);
    }
    /**
     * Finds the schedule by name, left-joined to its Task_Input row, and sets that row's
     * SCHEDULE_TIME to now. It returns true when the Schedule table is present in the result and
     * false when no schedule matched.
     */
    private boolean triggerSchedule(String scheduleName) throws RemoteException,DataAccessException,Exception{
        boolean success = false;    
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("Schedule"));
        sq.addSelectColumn(Column.getColumn("Schedule", "*"));
        sq.addSelectColumn(Column.getColumn("Task_Input", "*"));
        String column1[] = {"SCHEDULE_ID"};
        String column2[] = {"SCHEDULE_ID"};
        // The left join makes the Schedule row load even when it has no Task_Input row; the
        // Task_Input row is then picked out again by SCHEDULE_ID.
        Join j1 = new Join("Schedule","Task_Input",column1,column2,Join.LEFT_JOIN);  
        sq.addJoin(j1);  
        Criteria c = new Criteria( Column.getColumn("Schedule","SCHEDULE_NAME"),scheduleName, QueryConstants.EQUAL  );
        sq.setCriteria(c);    
        DataObject doObject = DataAccessUtil.getInstance().get(sq);
        if( doObject.containsTable("Schedule"))
        {
             Row schedule_row = doObject.getFirstRow("Schedule");
             Long schedule_id = (Long)schedule_row.get("SCHEDULE_ID");
             Criteria task_inputCriteria = new Criteria(Column.getColumn("Task_Input","SCHEDULE_ID"),schedule_id, QueryConstants.EQUAL  );
             Row task_inputRow = doObject.getRow("Task_Input",task_inputCriteria);
             Date date = new Date();
             // Formatting to "yyyy-MM-dd HH:mm:ss" and parsing back drops the milliseconds, so
             // 10:15:30.789 is stored as 10:15:30.000.
             String modifiedDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
             GregorianCalendar cal = new GregorianCalendar(Locale.US);
             SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
             cal.setTime(format.parse(modifiedDate));
             task_inputRow.set("SCHEDULE_TIME", new Timestamp(cal.getTime().getTime()));
             doObject.updateRow(task_inputRow);
             // The DataObject is written through ResourcesUtil.update after updateRow marks the
             // row; updateRow alone only changes the in-memory object.
             ResourcesUtil.getInstance().update(doObject);
             success = true;
        }
        return success;
     }
    /**
     * Hands the error code and message map to ServiceDeskUtil. If that call itself throws, the
     * exception is logged and replaced by the generic failure message, so nothing from the
     * delegate leaves this method.
     */
    private void handleException(int errorCode, HttpServletRequest request, Hashtable ht) throws Exception {
        try {
            ServiceDeskUtil.getInstance().handleException(errorCode, request, ht);
        }
        catch (Exception innerE) {
            logger.log(Level.SEVERE, "Exception while handling exception.", innerE);
            ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.defaultconfiguration.failure.defaulterror"), true);
        }
    }
    /**
     * When notifyBefore is given, it must parse to a value from 1 to 90. For example, "30" is
     * stored, while "0" or "91" throws a plain Exception and non-numeric text throws
     * NumberFormatException. When notifyBefore is null, as for recipient-only notifications, it
     * goes straight to setNotificationValues.
     */
    private void enableNotification(String assetNotificationName, String selectedTechniciansList, String selectedEmailIDsList, String notifyBefore, String notifyAfter, String frequency) throws Exception {
        if (notifyBefore != null) {
            Long min_days = 0L;
                if (Long.parseLong(notifyBefore) > min_days && Long.parseLong(notifyBefore) < 91L ) {
                setNotificationValues(assetNotificationName, true, selectedTechniciansList, selectedEmailIDsList, notifyBefore, notifyAfter, frequency);//No I18N
            }
            else{
                  throw new Exception();
              }
        }    
        else{
            setNotificationValues(assetNotificationName, true, selectedTechniciansList, selectedEmailIDsList, notifyBefore, notifyAfter, frequency);//No I18N
        }
    }
    /**
     * Passes isEnabled false, so for an existing row only ISENABLED changes and its stored
     * recipients and days stay in place; a missing row is created as disabled.
     */
    private void disableNotification(String assetNotificationName) throws Exception {
        setNotificationValues(assetNotificationName, false, null, null, null, null, null);//No I18N
    }
    /**
     * Reads the NotificationContent row for the given type and either updates it or, if none
     * exists, builds and adds a new one. Recipients are kept as one EscalateToMediator ID, one
     * EscalateToN row per technician and a comma-joined EMAILIDS column. Day values and recipients
     * are only written when isEnabled is true.
     */
    private void setNotificationValues(String assetNotificationName, boolean isEnabled, String selectedTechniciansList, String selectedEmailIDsList, String notifyBefore, String notifyAfter, String frequency) throws Exception {
        String table = "NotificationContent";//No I18N
        SelectQuery sq = new SelectQueryImpl(Table.getTable(table));
        sq.addSelectColumn(Column.getColumn(table, "*"));//No I18N
        Criteria ct1 = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), assetNotificationName, QueryConstants.EQUAL);//No I18N
        sq.setCriteria(ct1);
        DataObject dObject = DataAccessUtil.getInstance().get(sq);
        // An existing row keeps its NOTIFICATIONCONTENTID; only its enabled flag, days and
        // recipients are updated, and the whole DataObject is saved through ResourcesUtil.update.
        if (!dObject.isEmpty()) {
            Row row = dObject.getFirstRow(table);
            Long assetnotificationId = (Long) row.get("NOTIFICATIONCONTENTID");//No I18N
            row.set("ISENABLED", Boolean.valueOf(isEnabled));//No I18N
            if (isEnabled) {
                // The 1 to 90 range is checked again here. A before value outside it leaves
                // ESCALATEBEFORE, ESCALATEAFTER and FREQUENCY as they were stored.
                if (notifyBefore != null) {
                    Long min_days = 0L;
                    Long notifyBeforeValue = Long.parseLong(notifyBefore);
                    if (notifyBeforeValue > min_days && notifyBeforeValue < 91L) {//No I18N
                        // For asset expiry and warranty expiry only, a new before value smaller
                        // than the stored one triggers updateAssetNotifStatus before the row
                        // changes. For example, a stored 30 replaced by 10 makes that call, while
                        // 30 replaced by 45 does not.
                        if( ("Notify_Asset_Expiry".equals(assetNotificationName)) || ("Notify_Asset_Warranty_Expiry".equals(assetNotificationName)) ){
                              Long currentEscalation = (Long) row.get("ESCALATEBEFORE");//No I18N
                              if(currentEscalation != null){
                                 if(notifyBeforeValue < currentEscalation ){
                                     AssetNotificationUtil.updateAssetNotifStatus(assetNotificationName);
                                 }
                              }
                        }
                        row.set("ESCALATEBEFORE", Long.valueOf(Long.parseLong(notifyBefore)));//No I18N
                        // An after value is kept only when it is from 1 to 90; a blank value or
                        // one out of range clears ESCALATEAFTER to null.
                        if(notifyAfter != null && notifyAfter.length() > 0){
                            Long notifyAfterValue = Long.parseLong(notifyAfter);
                            if(notifyAfterValue > min_days && notifyAfterValue < 91L)//No I18N
                                row.set("ESCALATEAFTER", Long.valueOf(Long.parseLong(notifyAfter)));//No I18N
                            else
                                row.set("ESCALATEAFTER", null);//No I18N
                        }
                        else
                            row.set("ESCALATEAFTER", null);//No I18N
                        // Frequency must also be no greater than the before value. With before 30,
                        // a frequency of 7 is stored, while 45 or a blank value clears FREQUENCY
                        // to null.
                        if(frequency != null && frequency.length() > 0){
                            Long frequencyvalue = Long.parseLong(frequency);
                            if(frequencyvalue > min_days && frequencyvalue < 91L && frequencyvalue <= notifyBeforeValue)//No I18N
                                row.set("FREQUENCY", Long.valueOf(Long.parseLong(frequency)));//No I18N
                            else
                                row.set("FREQUENCY", null);//No I18N
                        }
                        else
                            row.set("FREQUENCY", null);//No I18N
                    }
                }
                // Recipients are rewritten only when at least one of the two lists is non-empty.
                // When both are empty, the existing EscalateTo rows and EMAILIDS stay as stored.
                if (selectedTechniciansList != null || selectedEmailIDsList != null) {
                    if (!selectedTechniciansList.equals("") || !selectedEmailIDsList.equals("")) {
                        Long escalateToID = (Long) row.get("ESCALATETOID");//No I18N
                        Row escalationToIDRow = new Row("EscalateToMediator");//No I18N
                        // With no mediator yet, a new EscalateToMediator row is added and its
                        // ESCALATETOID is copied to the content row, so the EscalateToN rows below
                        // can reference it.
                        if (escalateToID == null) {
                            dObject.addRow(escalationToIDRow);
                            row.set("ESCALATETOID", escalationToIDRow.get("ESCALATETOID"));//No I18N
                        }
                        else {
                            // With an existing mediator, its old EscalateToN rows are deleted at
                            // once through ResourcesUtil, and the new rows are added under the
                            // same ID, so the technician list is replaced rather than merged.
                            Criteria deleteCriteria = new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), escalateToID, QueryConstants.EQUAL);//No I18N
                            ResourcesUtil.getInstance().delete(deleteCriteria);
                            escalationToIDRow.set("ESCALATETOID", escalateToID);//No I18N
                        }
                        Vector notifyTechniciansList = new Vector();
                        notifyTechniciansList = strUtil.makeVector(selectedTechniciansList, ",");//No I18N
                        Vector notifyEmailIDsList = new Vector();
                        notifyEmailIDsList = strUtil.makeVector(selectedEmailIDsList, ",");//No I18N
                        if (notifyTechniciansList.size() > 0) {
                            int notifyTechniciansListSize = notifyTechniciansList.size();
                            int notifyEmailIDsListSize = notifyEmailIDsList.size();
                            for (int j = 0; j < notifyTechniciansListSize; j++) {
                                Row escalateToNRow = new Row("EscalateToN");//No I18N
                                escalateToNRow.set("ESCALATETOID", escalationToIDRow.get("ESCALATETOID"));//No I18N
                                // Each technician token is parsed as a Long user ID, one
                                // EscalateToN row per token; validateTechIds accepted these IDs
                                // earlier on the AJAX path.
                                Long userID = new Long((String) notifyTechniciansList.get(j));
                                escalateToNRow.set("USERID", userID);//No I18N
                                dObject.addRow(escalateToNRow);
                            }
                        }
                        selectedEmailIDsList = selectedEmailIDsList.replaceAll("\\s", "");
                        if (selectedEmailIDsList != null && selectedEmailIDsList.length() > 0) {
                            row.set("EMAILIDS", selectedEmailIDsList);//No I18N
                        }
                        else {
                            row.set("EMAILIDS", null);//No I18N
                        }
                    }
                }
            }
            // The content row is marked for update and saved together with any new mediator and
            // EscalateToN rows in the same DataObject.
            dObject.updateRow(row);
            ResourcesUtil.getInstance().update(dObject);
        }
        else {
            // No row exists for this type, so a fresh DataObject is built and a new
            // NotificationContent row is added with the type and enabled flag.
            dObject = ResourcesUtil.getInstance().constructDataObject();
            Row gConRow = new Row("NotificationContent");//No I18N
            gConRow.set("NOTIFICATIONTYPE", assetNotificationName);//No I18N
            gConRow.set("ISENABLED", Boolean.valueOf(isEnabled));//No I18N
            if (isEnabled) {
                if (notifyBefore != null) {
                    // A new row uses a stricter lower bound than an update. The before value must
                    // exceed 6, except for lease and booking allocation, where it must exceed 0.
                    // For example, a warranty value of 5 passes enableNotification but is not
                    // stored here.
                    Long min_days = 6L;
                    if("LoanExpiryNotification".equals(assetNotificationName)||"Booking_Allocate_Notification".equals(assetNotificationName)){//No i18n
                       min_days = 0L;
                    }
                    Long notifyBeforeValue = Long.parseLong(notifyBefore);
                    if (notifyBeforeValue > min_days && notifyBeforeValue < 91L) {//No I18N
                        gConRow.set("ESCALATEBEFORE", Long.valueOf(Long.parseLong(notifyBefore)));//No I18N
                    }
                }
                // A new row never gets ESCALATEAFTER or FREQUENCY. It gets a new mediator and one
                // EscalateToN row per technician when either list is non-empty.
                if (selectedTechniciansList != null || selectedEmailIDsList != null) {
                    if (!selectedTechniciansList.equals("") || !selectedEmailIDsList.equals("")) {
                        Row escalationToIDRow = new Row("EscalateToMediator");//No I18N
                        dObject.addRow(escalationToIDRow);
                        gConRow.set("ESCALATETOID", escalationToIDRow.get("ESCALATETOID"));//No I18N
                        Vector notifyTechniciansList = new Vector();
                        notifyTechniciansList = strUtil.makeVector(selectedTechniciansList, ",");//No I18N
                        Vector notifyEmailIDsList = new Vector();
                        Vector notifyEmailIDsListRemovedDuplicates = new Vector();
                        notifyEmailIDsList = strUtil.makeVector(selectedEmailIDsList, ",");//No I18N
                        for (int j = 0; j < notifyEmailIDsList.size(); j++) {//to remove duplicate emails added by user
                            if (!notifyEmailIDsListRemovedDuplicates.contains(notifyEmailIDsList.get(j))) {
                                notifyEmailIDsListRemovedDuplicates.add(notifyEmailIDsList.get(j));
                            }
                        }
                        if (notifyTechniciansList.size() > 0) {
                            int notifyTechniciansListSize = notifyTechniciansList.size();
                            int notifyEmailIDsListSize = notifyEmailIDsListRemovedDuplicates.size();
                            for (int j = 0; j < notifyTechniciansListSize; j++) {
                                Row escalateToNRow = new Row("EscalateToN");//No I18N
                                escalateToNRow.set("ESCALATETOID", escalationToIDRow.get("ESCALATETOID"));//No I18N
                                Long userID = new Long((String) notifyTechniciansList.get(j));
                                escalateToNRow.set("USERID", userID);//No I18N
                                dObject.addRow(escalateToNRow);
                            }
                        }
                        // Whitespace is removed as in the update path; an empty result leaves
                        // EMAILIDS unset on the new row.
                        selectedEmailIDsList = selectedEmailIDsList.replaceAll("\\s", "");
                        if (selectedEmailIDsList != null && selectedEmailIDsList.length() > 0) {
                            gConRow.set("EMAILIDS", selectedEmailIDsList);//No I18N
                        }
                    }
                }
            }
            // The content row is added last, after the mediator and EscalateToN rows, and
            // everything is written in a single ResourcesUtil.add call.
            dObject.addRow(gConRow);
            ResourcesUtil.getInstance().add(dObject);
        }
    }
    /**
     * Sets only ISENABLED on the NotificationContent row of the given type, selecting just the ID,
     * type and enabled columns. If no row exists, it adds one with only the type and flag, reusing
     * the empty result object for the insert.
     */
    private void updateNotificationStatus(String notificationTemplateName, Boolean enableNotification) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("NotificationContent"));//No I18N
        Criteria cri = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), notificationTemplateName, QueryConstants.EQUAL, false);//No I18N
        sql.addSelectColumn(Column.getColumn("NotificationContent", "NOTIFICATIONCONTENTID"));//No I18N
        sql.addSelectColumn(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"));//No I18N
        sql.addSelectColumn(Column.getColumn("NotificationContent", "ISENABLED"));//No I18N
        sql.setCriteria(cri);
        DataObject dObject = DataAccessUtil.getInstance().get(sql);
        if (dObject.containsTable("NotificationContent")) {//No I18N
            Row row = dObject.getFirstRow("NotificationContent");//No I18N
            row.set("ISENABLED", enableNotification);//No I18N
            dObject.updateRow(row);
            ResourcesUtil.getInstance().update(dObject);
        }
        else {
            Row gConRow = new Row("NotificationContent");//No I18N
            gConRow.set("NOTIFICATIONTYPE", notificationTemplateName);//No I18N
            gConRow.set("ISENABLED", enableNotification);//No I18N
            dObject.addRow(gConRow);
            ResourcesUtil.getInstance().add(dObject);
        }
    }
    /**
     * For every Close_Mandatory row of the Purchase_Order module, MANDATORY is set from whether
     * the request has a parameter named after the row's FIELD_NAME. Only the parameter's presence
     * counts, not its value, so an absent parameter makes the field optional. A
     * DataAccessException is logged at INFO and swallowed, while other exceptions reach the
     * caller.
     */
    public void update_POClosureRules(HttpServletRequest request) throws Exception {
        try {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Close_Mandatory"));
            sql.addSelectColumn(Column.getColumn("Close_Mandatory", "*"));
            Criteria crit = new Criteria(Column.getColumn("Close_Mandatory", "MODULE"), "Purchase_Order", QueryConstants.EQUAL);
            sql.setCriteria(crit);
            DataObject manDo = DataAccessUtil.getInstance().get(sql);
            Iterator iter = manDo.getRows("Close_Mandatory");
            while (iter.hasNext()) {
                Row curRow = (Row) iter.next();
                String fieldName = (String) curRow.get("FIELD_NAME");
                if (request.getParameter(fieldName) != null) {
                    curRow.set("MANDATORY", Boolean.TRUE);
                }
                else {
                    curRow.set("MANDATORY", Boolean.FALSE);
                }
                // Each row is marked for update in the loop, and all of them are written by the
                // single update call after it.
                manDo.updateRow(curRow);
            }
            manDo = ResourcesUtil.getInstance().update(manDo);
        }
        catch (DataAccessException dae) {
            logger.log(Level.INFO, "Exception :", dae);
        }
    }
    
}
