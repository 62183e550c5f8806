/*
 * Saves an administrator's incoming or outgoing mail server settings, read from an EMailDefForm
 * and the request, into the mail server tables. The one method picks a side from the form's mail
 * type, then a server kind (JavaMail, EWS or Graph) and an auth type. It then edits the matching
 * row in a loaded DataObject or builds a new row. Before any change the DataObject is cloned, so
 * the old and new states go to the mail configuration history together with a paramsMap of old and
 * new option and auth type. A readable summary built in a StringBuilder goes to the system log.
 * The OAuth variants go to helper methods that receive the same request, DataObject and paramsMap.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.setup.form.EMailDefForm;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mailutils.MailAuthType;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.utils.SDPersistenceBeanUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Holds the update routine and two table-name lists that persist on the instance between calls, so
 * whatever they gain in one call is still there in the next.
 */
public class EMailDefAction {


    /**
     * Shared by all instances; used for entry and exit tracing and for the TLS, schedule and
     * failure messages below.
     */
    private static Logger logger = Logger.getLogger(EMailDefAction.class.getName());
    /**
     * Table names passed as the list to load when the incoming JavaMail server is edited; that
     * load uses a null criteria, so every row of those tables comes back.
     */
    List<String> incomingTables = new ArrayList<String>();
    /**
     * Gains "SMTPAuthLoginInfo" and "PasswordInfo" when the current outgoing JavaMail setup
     * requires SMTP authentication; the contains checks keep each name in the list at most once,
     * even across repeated calls.
     */
    List<String> outgoingTables = new ArrayList<String>();


    
    /**
     * Runs at most one branch, because mailConfig is compared against "incoming" and then
     * "outgoing"; any other value, or null, skips both and returns false. It returns false early,
     * with a failure alert on the request, when a changed password arrives empty. Otherwise it
     * returns whether the persistence update gave back a non-null DataObject.
     */
    private boolean updateMailDetails(ActionForm form, HttpServletRequest request) throws Exception {

        logger.entering("ConfigureIncomingEmailAction", "updateMailDetails", form);
        // Read once up front and consulted only when the outgoing settings are saved, where it
        // switches to the all-portal persistence path.
        boolean esmOperation = MDHThreadLocal.isESMDirectory();
        EMailDefForm mailForm = (EMailDefForm) form;
        StringBuilder incBuf = new StringBuilder();
        StringBuilder outBuf = new StringBuilder();

        // Kept as strings because the form supplies "true"/"false" text that is passed straight to
        // applyPortDetails; tlsEnabled keeps "false" unless the incoming type is "imaps".
        String tlsEnabled = "false";
        String outgoingTlsEnabled = "false";
        String incomingHost = null;
        String userName = null;
        String toEmail = null;
        String incomingEmailType = null;
        String incomingPort;      
        Long incomingPortID;
        String incomingUrl = null;
        String incomingEwsEmailAddress = null;
        String incomingUserName = null;
        String incomingUserPwd = null;
        // Defaults that hold only if the JavaMail branch does not replace them; that branch
        // overwrites both from the form before they are used.
        incomingPort = "110";
        incomingPortID = 0L;

        //outgoing mailserver
        String outgoingHost = null;
        String senderName = null;
        String userPwd = null;
        String fromEmail = null;

        String retainMailOnServer = null;
        String outgoingEmailType = null;
        String outgoingPort;
        String altOutgoingHost = null;
        String requireAuthentication = null;
        Long outgoingPortID = 0L;
        // Default outgoing port and port id, overwritten from the form in the outgoing JavaMail
        // branch before they are written to a row.
        outgoingPort = "25";
        String outgoingUrl = null;
        String outgoingUserName = null;
        String outgoingUserPwd = null;
        String ewsSenderName = null;
        String ewsReplyAddress = null;

        // Only the literal value "true" counts as a password change; any other value, or a missing
        // parameter, leaves the stored password column untouched on edits.
        String smtpPwdChanged = request.getParameter("changePwdSmtp");
        String pwdChanged = request.getParameter("changePwd");

        String incomingMailOption = mailForm.getIncomingMailOption();
        String outgoingMailOption = mailForm.getOutgoingMailOption();
        String mailConfig = mailForm.getMailType();
        
        String incomingJavaBasicProxyEnabled = null; String incomingEwsBasicProxyEnabled = null;
        String outgoingJavaBasicProxyEnabled=null; String outgoingEwsBasicProxyEnabled = null;
        // Looked up once and shared by every branch; a server row receives this id only when it is
        // non-null and that server's proxy checkbox is "true", and otherwise PROXYID is set to
        // null.
        Long proxyId = getProxyId();
        String incGraphEndpoint = null;
        String incGraphEmail = null;
        String outGraphEndpoint = null;
        String outGraphEmail = null;
        
        // Set to true when either Graph branch saves its row.
        boolean resetGraphClient = false;
        
        boolean isUpdated = false;
        String logmsg = "";
        
        DataObject editEmailDO = null;
        DataObject oldDO = null;
        DataObject editOutgoingDO = null;
        DataObject oldOutgoingDO = null;
        // Collects the context handed to populateMailConfigHistory: "operation" starts as "edit"
        // and becomes "add" when a new server row is built, and the module, old/new option,
        // old/new auth type and a "new_password" marker are added along the way.
        HashMap<String,Object> paramsMap = new HashMap();
        paramsMap.put("operation", "edit");
        
        if (mailConfig != null && mailConfig.equals("incoming")) {

            // The auth type the user chose for the incoming server; the BASIC and OAUTH
            // comparisons below decide which set of form fields is read.
            MailAuthType incAuthType = MailAuthType.fromValue(request.getParameter("incAuthType"));
            
            // Records what was active before this save: the enabled JavaMail or EWS row supplies
            // its AUTHTYPEID, and Graph is treated as OAUTH without a lookup. With no previous
            // option, the old auth type stays null.
            String oldIncomingMailOption = MailUtilities.getInstance().getSelectedIncomingServer();
            MailAuthType oldIncAuthType = null;
            if(oldIncomingMailOption != null) {
                Row incomingRow = null;
                if("javamail".equals(oldIncomingMailOption)) {
                    incomingRow = DataAccessUtil.getInstance().get("IncomingMailServer", new Criteria(Column.getColumn("IncomingMailServer", "ISENABLED"), Boolean.TRUE, QueryConstants.EQUAL)).getRow("IncomingMailServer");
                    oldIncAuthType = MailAuthType.fromId(incomingRow.getLong("AUTHTYPEID"));
                } else if("ews".equals(oldIncomingMailOption)) {
                    incomingRow = DataAccessUtil.getInstance().get("IncomingEWSServer", new Criteria(Column.getColumn("IncomingEWSServer", "ISENABLED"), Boolean.TRUE, QueryConstants.EQUAL)).getRow("IncomingEWSServer");
                    oldIncAuthType = MailAuthType.fromId(incomingRow.getLong("AUTHTYPEID"));
                } else if("graph".equals(oldIncomingMailOption)) {
                    oldIncAuthType = MailAuthType.OAUTH;
                }
                
            }
            paramsMap.put("old_mail_option", oldIncomingMailOption);
            paramsMap.put("old_auth_type", oldIncAuthType);
            paramsMap.put("new_mail_option", incomingMailOption);
            paramsMap.put("new_auth_type", incAuthType);
            
            // Finds the JavaMail row that already exists for the newly chosen auth type; when
            // there is one, its PORTID is passed with paramsMap to getProtocolDetails before
            // anything is changed.
            Row incomingRow = DataAccessUtil.getInstance().get("IncomingMailServer", new Criteria(Column.getColumn("IncomingMailServer", "AUTHTYPEID"), MailAuthType.getId(incAuthType), QueryConstants.EQUAL)).getRow("IncomingMailServer");
            if(incomingRow != null) {
                MailUtilities.getInstance().getProtocolDetails(incomingRow.getLong("PORTID"), paramsMap, true);
            }
            
            // First pass, for JavaMail: picks values from the BASIC or the OAuth field set of the
            // form and builds the log text. The database rows are written in the second pass
            // further down.
            if ("javamail".equals(incomingMailOption)) {             
                if(incAuthType.equals(MailAuthType.BASIC)) {
                    incomingHost = mailForm.getIncomingHost();
                    userName = mailForm.getUserName();
                    toEmail = mailForm.getToEmail();
                } else if(incAuthType.equals(MailAuthType.OAUTH)) {
                    incomingHost = mailForm.getIncJavaOauthHost();
                    userName = mailForm.getIncJavaOauthUsername();
                    toEmail = mailForm.getIncJavaOauthEmail();                    
                }
                

                // The submitted password is RSA-decrypted only when it is non-blank, so a blank
                // field stays blank and is rejected later if a change was flagged. The form copy
                // is then set to an empty string.
                userPwd = mailForm.getUserPwd();
                if (userPwd != null && !userPwd.trim().equals("")) {
                    userPwd = SecurityUtil.getInstance().decryptDataWithRSA(userPwd);
                }
                mailForm.setUserPwd("");
                incomingPort = mailForm.getIncomingPort();
                incomingEmailType = mailForm.getIncomingEmailType();
                incomingJavaBasicProxyEnabled = mailForm.getIncJavaBasicProxyEnabled();
                // TLS is read only for "imaps". For example, a "pop3" submission with the TLS box
                // ticked still passes "false" to applyPortDetails.
                if (incomingEmailType.equals("imaps")) { 
                    tlsEnabled = mailForm.getTlsEnabled();
                    logger.log(Level.INFO, "tlsEnabled form component in updateMailDetails is {0} ", tlsEnabled);
                }
                // The port id is resolved from type, numeric port and TLS, with BASIC passed for
                // both auth types. new Long throws NumberFormatException if the port text is not a
                // whole number, and this aborts the save before any row is touched.
                incomingPortID = MailUtilities.getInstance().applyPortDetails(incomingEmailType, new Long(incomingPort), tlsEnabled, MailAuthType.BASIC);
                // The log summary lists hosts, user names, addresses and OAuth endpoints; no
                // password value is appended.
                incBuf.append("Incoming Mail Server Details ");
                if(incAuthType.equals(MailAuthType.BASIC)) {
                    incBuf.append("Server Name / IP Address: ").append(incomingHost).append(",");
                    incBuf.append("userName: ").append(userName).append(",");
                    incBuf.append("Email Address: ").append(toEmail).append(",");
                    incBuf.append("Incoming EmailType:").append(incomingEmailType).append(",");
                    incBuf.append("Incoming Port:").append(incomingPort).append(",");
                } else if(incAuthType.equals(MailAuthType.OAUTH)) {
                    incBuf.append("Server Name / IP Address: : ").append(mailForm.getIncJavaOauthHost()).append(",");
                    incBuf.append("userName: ").append(mailForm.getIncJavaOauthUsername()).append(",");
                    incBuf.append("Email Address: ").append(mailForm.getIncJavaOauthEmail()).append(",");
                    incBuf.append("Protocol:").append(mailForm.getIncJavaOauthPort()).append(",");
                    incBuf.append("Port:").append(mailForm.getIncJavaOauthPort()).append(",");
                    incBuf.append("Client ID:").append(mailForm.getIncJavaOauthClientId()).append(",");
                    incBuf.append("Auth URL:").append(mailForm.getIncJavaOauthAuthUrl()).append(",");
                    incBuf.append("Token URL:").append(mailForm.getIncJavaOauthTokenUrl()).append(",");
                    incBuf.append("Scope:").append(mailForm.getIncJavaOauthScope()).append(",");
                }
            } else if ("ews".equals(incomingMailOption)) {                
                if(incAuthType.equals(MailAuthType.BASIC)) {
                    incomingUrl = mailForm.getIncomingEwsUrl();
                    incomingUserName = mailForm.getIncomingEwsUsername();
                    incomingEwsEmailAddress = mailForm.getIncomingEwsEmailAddress();
                } else if(incAuthType.equals(MailAuthType.OAUTH)) {
                    incomingUrl = mailForm.getIncEwsOauthConnectUrl();
                    incomingUserName = mailForm.getIncEwsOauthUsername();
                    incomingEwsEmailAddress = mailForm.getIncEwsOauthEmail();                    
                }
                // Same handling as the JavaMail password: RSA-decrypted when non-blank, then
                // blanked on the form after it is read.
                incomingUserPwd = mailForm.getIncomingEwsPassword();
                if (incomingUserPwd != null && !incomingUserPwd.trim().equals("")) {
                    incomingUserPwd = SecurityUtil.getInstance().decryptDataWithRSA(incomingUserPwd);
                }
                incomingEwsBasicProxyEnabled = mailForm.getIncEwsBasicProxyEnabled();
                mailForm.setIncomingEwsPassword("");                
                
                incBuf.append("Incoming Mail Server Details ");
                if(incAuthType.equals(MailAuthType.BASIC)) {
                    incBuf.append("incomingURL: ").append(incomingUrl).append(",");
                    incBuf.append("incomingEwsEmailAddress: ").append(incomingEwsEmailAddress).append(",");
                    incBuf.append("userName: ").append(incomingUserName).append(",");
                } else if(incAuthType.equals(MailAuthType.OAUTH)) {
                    incBuf.append("incomingURL: ").append(mailForm.getIncEwsOauthAuthUrl()).append(",");
                    incBuf.append("incomingEwsEmailAddress: ").append(mailForm.getIncEwsOauthEmail()).append(",");
                    incBuf.append("userName: ").append(mailForm.getIncEwsOauthUsername()).append(",");
                    incBuf.append("Client ID:").append(mailForm.getIncEwsOauthClientId()).append(",");
                    incBuf.append("Auth URL:").append(mailForm.getIncEwsOauthAuthUrl()).append(",");
                    incBuf.append("Token URL:").append(mailForm.getIncEwsOauthTokenUrl()).append(",");
                    incBuf.append("Scope:").append(mailForm.getIncEwsOauthScope()).append(",");
                }
            } else if ("graph".equals(incomingMailOption)) {
                incGraphEndpoint = mailForm.getIncGraphEndpoint();
                incGraphEmail = mailForm.getIncGraphEmail();
                
                incBuf.append("Graph Endpoint : ").append(incGraphEndpoint).append(",");
                incBuf.append("Email : ").append(incGraphEmail).append(",");
                incBuf.append("Client Id : ").append(mailForm.getIncGraphOauthClientId()).append(",");
                incBuf.append("Auth url : ").append(mailForm.getIncGraphOauthAuthUrl()).append(",");
                incBuf.append("Token url : ").append(mailForm.getIncGraphOauthTokenUrl()).append(",");
                incBuf.append("Scope : ").append(mailForm.getIncGraphOauthScope()).append(",");
            }
            // Read for every incoming option, but written only to a new or edited JavaMail BASIC
            // row below.
            retainMailOnServer = mailForm.getRetainMailOnServer();
            
            // These common settings are logged whatever the option; they are stored by
            // setCommonMailProperties just before the update call.
            incBuf.append("fetchInterval: ").append(mailForm.getFetchInterval()).append(",");
            incBuf.append("disableNewRequest:").append(mailForm.getDisableNewRequest()).append(",");
            incBuf.append("enableDebug:").append(mailForm.getEnableDebug()).append(",");
            incBuf.append("mailDebugPeriodDays: ").append(mailForm.getMailDebugPeriodDays()).append(",");
            incBuf.append("exceptionList: ").append(mailForm.getExceptionList()).append(",");
            incBuf.append("errorFolderOption: ").append(mailForm.getErrorFolderOption()).append(",");
            incBuf.append("errorFolderName: ").append(mailForm.getErrorFolderName()).append(",");
            incBuf.append("errorFolderThreshold: ").append(mailForm.getErrorFolderThreshold()).append(",");
            incBuf.append("errorMailNotification: ").append(mailForm.getErrorNotification()).append(",");
            incBuf.append("retainMailOnServer: ").append(retainMailOnServer);

            // Any running fetch schedule is stopped before the rows change, with a log message
            // that records why fetching stopped.
            if (MailUtilities.getInstance().isMailFetchingScheduleRunning()) {
                logger.log(Level.INFO, "Stopping the mail fetching schedule as user saves the incoming mail settings");
                String logMessage = "Fetching stopped due to configuration changes by the user from UI";
                MailUtilities.getInstance().stopMailFetchingSchedule(logMessage);
            }

            // Second pass for JavaMail: loads every row of the incomingTables list and clones it
            // first, so the history gets the state from before the edit.
            if (("javamail").equals(incomingMailOption)) {
                paramsMap.put("module", "incoming_javamail");
                editEmailDO = (DataObject) DataAccessUtil.getInstance().get(incomingTables, (Criteria) null);
                oldDO = (DataObject) editEmailDO.clone();
                // Only the BASIC row is looked up here; OAuth rows are handled by
                // handleIncJavaOauth.
                Criteria incJavaBasicCriteria = new Criteria(Column.getColumn("IncomingMailServer", "AUTHTYPEID"), MailAuthType.basicId(), QueryConstants.EQUAL);
                Row incJavaBasicRow = editEmailDO.getRow("IncomingMailServer", incJavaBasicCriteria);
                // An existing BASIC row is edited in place; the containsTable checks guard both
                // the server row fields and the alias update.
                if(incJavaBasicRow != null && incAuthType.equals(MailAuthType.BASIC)) {
                    if (editEmailDO.containsTable("IncomingMailServer")) {
                        incJavaBasicRow.set("HOSTNAME", incomingHost);
                        incJavaBasicRow.set("USERNAME", userName);
                        // A flagged change with an empty password stops the save: it returns
                        // before the update, the system log and the history, while the fetch
                        // schedule stopped above remains stopped.
                        if ("true".equals(pwdChanged)) {
                            if (userPwd == null || (userPwd != null && userPwd.equals(""))) {
                                MailUtilities.setFailureAlert(request, new SDResourceBundle(request).getString("sdp.admin.emailsettings.emptypassworderror"), true);
                                return false;
                            }
                            incJavaBasicRow.set("USERPWD", userPwd);
                            paramsMap.put("new_password", "changed");
                        }
                        incJavaBasicRow.set("AUTHTYPEID", MailAuthType.basicId());
                        incJavaBasicRow.set("PORTID", incomingPortID);
                        incJavaBasicRow.set("RETAINMAIL", retainMailOnServer);
                        
                        incJavaBasicRow.set("ISENABLED", true);
                        // The proxy id is written only when one exists and the JavaMail BASIC
                        // proxy box is "true"; otherwise PROXYID is cleared, so unticking the box
                        // removes an earlier proxy.
                        if(proxyId != null && "true".equals(incomingJavaBasicProxyEnabled)) {
                            incJavaBasicRow.set("PROXYID", proxyId);
                        }else{
                            incJavaBasicRow.set("PROXYID", null);
                        }
                    }
                    if (editEmailDO.containsTable("IncomingMailAliases")) {
                        // The alias rows are rebuilt from the submitted address text for this
                        // server's SERVERID.
                        setAliasesMail(toEmail, (Long) incJavaBasicRow.getLong("SERVERID"), editEmailDO);
                    }
                } else if (incJavaBasicRow == null && incAuthType.equals(MailAuthType.BASIC)){
                    paramsMap.put("operation", "add");
                    logger.log(Level.FINE, "The incomingServer details is not present in DB. Hence creating a new Row");
                    //NewEntry
                    Row r_org = new Row("IncomingMailServer");
                    r_org.set("AUTHTYPEID", MailAuthType.basicId());
                    r_org.set("HOSTNAME", incomingHost);
                    r_org.set("USERNAME", userName);
                    r_org.set("USERPWD", userPwd); 
                    // Here the value is turned into a Boolean, which gives true only for "true"
                    // ignoring case and false for null; the edit path above stores the raw string.
                    r_org.set("RETAINMAIL", Boolean.valueOf(retainMailOnServer));
                    r_org.set("PORTID", incomingPortID);
                    r_org.set("ISENABLED", true);
                    if(proxyId != null && "true".equals(incomingJavaBasicProxyEnabled)) {
                        r_org.set("PROXYID", proxyId);
                    }else{
                        r_org.set("PROXYID", null);
                    }
                    editEmailDO.addRow(r_org);
                    Row r_org_address = new Row("IncomingMailAliases");
                    r_org_address.set("SERVERID", r_org.get("SERVERID"));
                    r_org_address.set("EMAILID", toEmail);
                    editEmailDO.addRow(r_org_address);
                } else if(incAuthType.equals(MailAuthType.OAUTH)) {
                    handleIncJavaOauth(request, editEmailDO, paramsMap);
                }
                // Called with the incoming flag true, the kind "java" and the chosen auth type,
                // after the selected row has been given ISENABLED true.
                disableExcept(true, "java", incAuthType, editEmailDO, mailForm);
            } else if ("ews".equals(incomingMailOption)) {
                // EWS keeps its incoming servers in the single IncomingEWSServer table; every row
                // is loaded, and the copy for the history is cloned before any edit.
                paramsMap.put("module", "incoming_ewsmail");
                editEmailDO = DataAccessUtil.getInstance().get("IncomingEWSServer", (Criteria) null);
                oldDO = (DataObject) editEmailDO.clone();
                Criteria incEwsBasicCriteria = new Criteria(Column.getColumn("IncomingEWSServer", "AUTHTYPEID"), MailAuthType.basicId(), QueryConstants.EQUAL);
                Row incEwsBasicRow = editEmailDO.getRow("IncomingEWSServer", incEwsBasicCriteria);
                if(incEwsBasicRow != null && incAuthType.equals(MailAuthType.BASIC)) {
                    incEwsBasicRow.set("SERVERURL", incomingUrl);
                    // EMAILID holds the submitted addresses after getAliasesAsString, not the raw
                    // form text.
                    incEwsBasicRow.set("EMAILID", MailUtilities.getInstance().getAliasesAsString(incomingEwsEmailAddress));
                    incEwsBasicRow.set("USERNAME", incomingUserName);
                    incEwsBasicRow.set("AUTHTYPEID", MailAuthType.basicId());
                    // The EWS incoming password uses the same "changePwd" flag as JavaMail; an
                    // empty new password returns false before anything is saved.
                    if ("true".equals(pwdChanged)) {
                        if (incomingUserPwd == null || (incomingUserPwd != null && incomingUserPwd.equals(""))) {
                            MailUtilities.setFailureAlert(request, new SDResourceBundle(request).getString("sdp.admin.emailsettings.emptypassworderror"), true);
                            return false;
                        }
                        incEwsBasicRow.set("USERPWD", incomingUserPwd);
                        paramsMap.put("new_password", "changed");
                    }
                    if(proxyId != null && "true".equals(incomingEwsBasicProxyEnabled)) {
                        incEwsBasicRow.set("PROXYID", proxyId);
                    }else{
                        incEwsBasicRow.set("PROXYID", null);
                    }
                    incEwsBasicRow.set("ISENABLED", true);
                } else if(incEwsBasicRow == null && incAuthType.equals(MailAuthType.BASIC)) {
                    paramsMap.put("operation", "add");
                    editEmailDO = ResourcesUtil.getInstance().constructDataObject();
                    Row r_org = new Row("IncomingEWSServer");
                    r_org.set("SERVERURL", incomingUrl);
                    r_org.set("EMAILID", MailUtilities.getInstance().getAliasesAsString(incomingEwsEmailAddress));
                    r_org.set("USERNAME", incomingUserName);
                    r_org.set("USERPWD", incomingUserPwd);
                    r_org.set("ISENABLED",true);
                    r_org.set("AUTHTYPEID", MailAuthType.basicId());
                    if(proxyId != null && "true".equals(incomingEwsBasicProxyEnabled)) {
                        r_org.set("PROXYID", proxyId);
                    }else{
                        r_org.set("PROXYID", null);
                    }
                    editEmailDO.addRow(r_org);
                } else {
                    handleIncEwsOauth(request, editEmailDO, paramsMap);
                }
                disableExcept(true, "ews", incAuthType, editEmailDO, mailForm);
            } else if("graph".equals(incomingMailOption)) {
                paramsMap.put("module", "incoming_graphmail");
                // An empty result means Graph was never set up; a new GraphMailServer row is then
                // built and "operation" is switched to "add".
                editEmailDO = MailUtilities.getIncomingGraphMailServer(true);
                oldDO = (DataObject) editEmailDO.clone();
                Row graphRow;
                boolean newUpdate = false;
                if(editEmailDO.isEmpty()){
                    paramsMap.put("operation", "add");
                    graphRow = new Row("GraphMailServer");
                    newUpdate = true;
                } else {
                    graphRow = editEmailDO.getRow("GraphMailServer");
                }
                graphRow.set("GRAPHENDPOINT", incGraphEndpoint);
                // EMAILID gets the alias string and PRIMARYEMAIL the single address taken from its
                // own form field.
                graphRow.set("EMAILID", MailUtilities.getInstance().getAliasesAsString(incGraphEmail));
                graphRow.set("PRIMARYEMAIL", mailForm.getIncGraphPrimaryEmail());
                graphRow.set("ISENABLED", true);
                if(proxyId != null && "true".equals(mailForm.getIncGraphOauthProxyEnabled())) {
                    graphRow.set("PROXYID", proxyId);                    
                } else {
                    graphRow.set("PROXYID", null);
                }
                
                // The OAuth values are read from request parameters that start with
                // "incGraphOauth". For a new row OAUTHCREDENTIALID is read before it has been set,
                // and the credential row that comes back supplies the CREDENTIALID stored on the
                // server row.
                String prefix = "incGraphOauth";
                Properties oauthDetails = MailUtilities.extractOauthPropsFromRequest(request, prefix);
                checkClientSecret(prefix, oauthDetails);
                Row oauthRow = addOrUpdateOauthCred(editEmailDO,oauthDetails, prefix, graphRow.getLong("OAUTHCREDENTIALID"),paramsMap);
                graphRow.set("OAUTHCREDENTIALID",oauthRow.getLong("CREDENTIALID"));
                // A row built in this call must be added, while a row obtained from the DataObject
                // is updated.
                if(newUpdate){
                    editEmailDO.addRow(graphRow);
                } else {
                    editEmailDO.updateRow(graphRow);
                }
                // The auth type is null because Graph supports only OAuth.
                disableExcept(true, "graph", null, editEmailDO, mailForm);
                resetGraphClient = true;
                // Puts "incGraphOauthClientSecret" = "true" on the request after the Graph save.
                request.setAttribute(prefix + "ClientSecret", "true");
            }
            // Common incoming settings (fetch interval, debug and error-folder options and
            // similar) are applied from the form before the server rows are persisted.
            MailUtilities.getInstance().setCommonMailProperties(mailForm);
            // The update result decides the return value; the system log and the history are
            // written whatever it is.
            DataObject updatedDO1 = ResourcesUtil.getInstance().update(editEmailDO);
            //log this action in system log
            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Incoming Email settings", incBuf.toString(), "", 2, 2);
            MailUtilities.getInstance().populateMailConfigHistory(oldDO, editEmailDO, paramsMap);
            isUpdated = (updatedDO1 != null);
        }

        // The outgoing side mirrors the incoming one, but reads the "outAuthType" parameter and
        // uses the Outgoing* tables and the outgoing Graph row.
        if (mailConfig != null && mailConfig.equals("outgoing")) {

            MailAuthType outAuthType = MailAuthType.fromValue(request.getParameter("outAuthType"));
            // As on the incoming side, the previous outgoing option and its enabled row's auth
            // type are recorded for the history; Graph counts as OAUTH.
            String oldOutgoingMailOption = MailUtilities.getInstance().getSelectedOutgoingServer();
            MailAuthType oldOutAuthType = null;
            if(oldOutgoingMailOption != null) {
                Row outgoingRow = null;
                if("javamail".equals(oldOutgoingMailOption)) {
                    outgoingRow = DataAccessUtil.getInstance().get("OutgoingMailServer", new Criteria(Column.getColumn("OutgoingMailServer", "ISENABLED"), Boolean.TRUE, QueryConstants.EQUAL)).getRow("OutgoingMailServer");
                    oldOutAuthType = MailAuthType.fromId(outgoingRow.getLong("AUTHTYPEID"));
                } else if("ews".equals(oldOutgoingMailOption)) {
                    outgoingRow = DataAccessUtil.getInstance().get("OutgoingEWSServer", new Criteria(Column.getColumn("OutgoingEWSServer", "ISENABLED"), Boolean.TRUE, QueryConstants.EQUAL)).getRow("OutgoingEWSServer");
                    oldOutAuthType = MailAuthType.fromId(outgoingRow.getLong("AUTHTYPEID"));
                } else if("graph".equals(oldOutgoingMailOption)) {
                    oldOutAuthType = MailAuthType.OAUTH;
                }
            }
            paramsMap.put("old_mail_option", oldOutgoingMailOption);
            paramsMap.put("old_auth_type", oldOutAuthType);
            paramsMap.put("new_mail_option", outgoingMailOption);
            paramsMap.put("new_auth_type", outAuthType);
            
            // The existing outgoing JavaMail row for the chosen auth type, if any, gives its
            // PORTID to getProtocolDetails with paramsMap.
            Row outgoingRow = DataAccessUtil.getInstance().get("OutgoingMailServer", new Criteria(Column.getColumn("OutgoingMailServer","AUTHTYPEID"),MailAuthType.getId(outAuthType),QueryConstants.EQUAL)).getRow("OutgoingMailServer");
            if(outgoingRow != null) {
                MailUtilities.getInstance().getProtocolDetails(outgoingRow.getLong("PORTID"), paramsMap, true);
            }

            
            // The JavaMail values come from the BASIC form fields whatever the auth type; the
            // OAuth fields appear only in the log text.
            if ("javamail".equals(outgoingMailOption)) {
                outgoingHost = mailForm.getOutgoingHost();
                senderName = mailForm.getSenderName();
                fromEmail = mailForm.getFromEmail();
                outgoingEmailType = mailForm.getOutgoingEmailType();
                outgoingPort = mailForm.getOutgoingPort();
                altOutgoingHost = mailForm.getAltOutgoingHost();
                outgoingTlsEnabled = mailForm.getOutgoingTlsEnabled();
                requireAuthentication = mailForm.getRequireAuthentication();    
                outgoingJavaBasicProxyEnabled = mailForm.getOutJavaBasicProxyEnabled();
                // As on the incoming side, BASIC is passed to applyPortDetails for both auth
                // types, and a non-numeric port throws NumberFormatException here.
                outgoingPortID = MailUtilities.getInstance().applyPortDetails(outgoingEmailType, new Long(outgoingPort), outgoingTlsEnabled, MailAuthType.BASIC);
                outBuf.append("Outgoing Mail Server Deatils :");
                if (outAuthType.equals(MailAuthType.BASIC)) {
                    outBuf.append("Server Name / IP Address: ").append(outgoingHost).append(",");
                    outBuf.append("Alternate Server Name / IP Address:").append(altOutgoingHost).append(",");
                    outBuf.append("Sender's Name: ").append(senderName).append(",");
                    outBuf.append("Reply-to Address: ").append(fromEmail).append(",");
                    outBuf.append("Outgoing EmailType:").append(outgoingEmailType).append(",");
                    outBuf.append("Outgoing Port:").append(outgoingPort).append(",");
                    outBuf.append("Requires Authentication:").append(requireAuthentication);
                } else if (outAuthType.equals(MailAuthType.OAUTH)) {
                    outBuf.append("Server Name / IP Address: ").append(mailForm.getOutJavaOauthHost()).append(",");
                    outBuf.append("senderName: ").append(mailForm.getOutJavaOauthSenderName()).append(",");
                    outBuf.append("fromEmail: ").append(mailForm.getOutJavaOauthEmail()).append(",");
                    outBuf.append("outgoingProtocol:").append(mailForm.getOutJavaOauthProto()).append(",");
                    outBuf.append("outgoingPort:").append(mailForm.getOutJavaOauthPort()).append(",");
                    outBuf.append("Alternate Server Name / IP Address:").append(mailForm.getOutJavaOauthAltHost()).append(",");                    
                    outBuf.append("Client ID:").append(mailForm.getOutJavaOauthClientId()).append(",");
                    outBuf.append("Auth URL:").append(mailForm.getOutJavaOauthAuthUrl()).append(",");
                    outBuf.append("Token URL:").append(mailForm.getOutJavaOauthTokenUrl()).append(",");
                    outBuf.append("Scope:").append(mailForm.getOutJavaOauthScope()).append(",");                    
                }
            } else if ("ews".equals(outgoingMailOption)) {
                // EWS sending reads the URL, user and password from the BASIC fields; the password
                // is decrypted only when non-blank and is then blanked on the form.
                outgoingUrl = mailForm.getOutgoingEwsUrl();
                outgoingUserName = mailForm.getOutgoingEwsUsername();
                outgoingUserPwd = mailForm.getOutgoingEwsPassword();
                if (outgoingUserPwd != null && !outgoingUserPwd.trim().equals("")) {
                    outgoingUserPwd = SecurityUtil.getInstance().decryptDataWithRSA(outgoingUserPwd);
                }
                mailForm.setOutgoingEwsPassword("");
                ewsSenderName = mailForm.getEwsSendersName();
                ewsReplyAddress = mailForm.getEwsReplyAddress();
                
                outgoingEwsBasicProxyEnabled = mailForm.getOutEwsBasicProxyEnabled();
                outBuf.append("Outgoing Mail Server Deatils :");
                if (outAuthType.equals(MailAuthType.BASIC)) {
                    outBuf.append("outgoingUrl: ").append(outgoingUrl).append(",");
                    outBuf.append("userName: ").append(outgoingUserName).append(",");
                    outBuf.append("senderName: ").append(ewsSenderName).append(",");
                    outBuf.append("replyaddress: ").append(ewsReplyAddress).append(",");
                } else if (outAuthType.equals(MailAuthType.OAUTH)) {
                    outBuf.append("outgoingUrl: ").append(mailForm.getOutEwsOauthConnectUrl()).append(",");
                    outBuf.append("userName: ").append(mailForm.getOutEwsOauthUsername()).append(",");
                    outBuf.append("senderName: ").append(mailForm.getOutEwsOauthSenderName()).append(",");
                    outBuf.append("replyAddress: ").append(mailForm.getOutEwsOauthEmail()).append(",");
                    outBuf.append("Client ID:").append(mailForm.getOutEwsOauthClientId()).append(",");
                    outBuf.append("Auth URL:").append(mailForm.getOutEwsOauthAuthUrl()).append(",");
                    outBuf.append("Token URL:").append(mailForm.getOutEwsOauthTokenUrl()).append(",");
                    outBuf.append("Scope:").append(mailForm.getOutEwsOauthScope()).append(",");
                }
            } else if ("graph".equals(outgoingMailOption)) {
                outGraphEndpoint = mailForm.getOutGraphEndpoint();
                outGraphEmail = mailForm.getOutGraphEmail();
                
                outBuf.append("Graph endpoint : ").append(outGraphEndpoint).append(",");
                outBuf.append("Reply to : ").append(outGraphEmail).append(",");
                outBuf.append("Client Id : ").append(mailForm.getOutGraphOauthClientId()).append(",");
                outBuf.append("Auth url : ").append(mailForm.getOutGraphOauthAuthUrl()).append(",");
                outBuf.append("Token url : ").append(mailForm.getOutGraphOauthTokenUrl()).append(",");
                outBuf.append("Scope : ").append(mailForm.getOutGraphOauthScope()).append(",");
                
            }
           
            // The current SMTP-auth flag is read before it is overwritten below; when it is set,
            // the two auth tables are added to outgoingTables. An exception here is logged and
            // swallowed, so "old_authentication_required" is then missing from paramsMap.
            if (("javamail").equals(outgoingMailOption) ) {
                paramsMap.put("module", "outgoing_javamail");
                try {
                    boolean isAuthRequired = isSMTPAuthRequired(form);
                    if(isAuthRequired) {
                        if(!outgoingTables.contains("SMTPAuthLoginInfo")) {
                            outgoingTables.add("SMTPAuthLoginInfo");
                        }
                        if(!outgoingTables.contains("PasswordInfo")) {
                            outgoingTables.add("PasswordInfo");
                        }
                    }                
                    paramsMap.put("old_authentication_required", isAuthRequired);
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception while fetching isSMTPAuth Required : ", e);
                }
                // The loaded DataObject is cloned twice: one copy is edited and the other is kept
                // for the history.
                editOutgoingDO = (DataObject) MailUtilities.getInstance().getOutgoingJavaMailServer().clone();
                oldOutgoingDO = (DataObject) editOutgoingDO.clone();
                
                
                Criteria outJavaBasicCriteria = new Criteria(Column.getColumn("OutgoingMailServer", "AUTHTYPEID"), MailAuthType.basicId(), QueryConstants.EQUAL);
                Row outJavaBasicRow = editOutgoingDO.getRow("OutgoingMailServer", outJavaBasicCriteria);
                // The BASIC row is edited, and its SERVERID is kept so that the alias and login
                // rows can be matched by it.
                if(outJavaBasicRow != null && outAuthType.equals(MailAuthType.BASIC)) {
                    outJavaBasicRow.set("AUTHTYPEID",MailAuthType.basicId());
                    outJavaBasicRow.set("HOSTNAME", outgoingHost);
                    outJavaBasicRow.set("PORTID", outgoingPortID);
                    outJavaBasicRow.set("ALTERNATEHOSTNAME", altOutgoingHost);
                    outJavaBasicRow.set("ISENABLED",true);
                    if(proxyId != null && "true".equals(outgoingJavaBasicProxyEnabled)) {
                        outJavaBasicRow.set("PROXYID", proxyId);
                    }else{
                        outJavaBasicRow.set("PROXYID", null);
                    }
                    Object serverId = outJavaBasicRow.get("SERVERID");
                    editOutgoingDO.updateRow(outJavaBasicRow);
                    // updating aliases mail 
                    Criteria serverIdCriteria1 = new Criteria(Column.getColumn("OutgoingMailAliases", "SERVERID"), serverId, QueryConstants.EQUAL);
                    // The alias row is changed only if one exists for this server; when it is
                    // missing, no new alias is created on this path.
                    Row outJavaOauthAliasRow = editOutgoingDO.getRow("OutgoingMailAliases", serverIdCriteria1);
                    if(outJavaOauthAliasRow != null) {
                        outJavaOauthAliasRow.set("FROMEMAILID", fromEmail);
                        outJavaOauthAliasRow.set("SENDERNAME", senderName);
                        editOutgoingDO.updateRow(outJavaOauthAliasRow);
                    }

                    // Credentials are touched only when authentication is requested; unticking the
                    // box leaves existing login and password rows in place, and the new flag is
                    // stored through setSMTPAuthRequired below.
                    if ("true".equals(requireAuthentication)) {
                        String smtpUserName = mailForm.getSmtpUserName().trim();
                        String smtpPassword = mailForm.getSmtpPassword().trim();
                        
                        // This checks the "changePwdSmtp" flag, not "changePwd"; an empty new SMTP
                        // password returns false before the update.
                        if("true".equals(smtpPwdChanged) && (smtpPassword == null || "".equals(smtpPassword))) {
                            MailUtilities.setFailureAlert(request, new SDResourceBundle(request).getString("sdp.admin.emailsettings.emptypassworderror"), true);
                            logger.log(Level.INFO, "Password is Empty");
                            return false;
                        }

                        // The decrypted password updates an existing PasswordInfo row, or goes
                        // into a new one when the table is absent.
                        if("true".equals(smtpPwdChanged)) {
                            smtpPassword = SecurityUtil.getInstance().decryptDataWithRSA(smtpPassword);
                            if (editOutgoingDO.containsTable("PasswordInfo")) {
                                editOutgoingDO.set("PasswordInfo", "DOMAINPASSWORD", smtpPassword);
                            } else {
                                Row r_passWord = new Row("PasswordInfo");
                                r_passWord.set("DOMAINPASSWORD", smtpPassword);
                                editOutgoingDO.addRow(r_passWord);
                            }
                            paramsMap.put("new_password", "changed");
                        }
                        // If login rows exist, only the row whose SERVERID matches gets the new
                        // LOGINNAME; otherwise a new login row is linked to the first PasswordInfo
                        // row in the DataObject.
                        if (editOutgoingDO.containsTable("SMTPAuthLoginInfo")) {
                            Criteria serverIdCriteria2 = new Criteria(Column.getColumn("SMTPAuthLoginInfo", "SERVERID"), serverId, QueryConstants.EQUAL);
                            editOutgoingDO.set("SMTPAuthLoginInfo", "LOGINNAME", smtpUserName, serverIdCriteria2);
                        } else {
                            Row r_login = new Row("SMTPAuthLoginInfo");
                            r_login.set("SERVERID", serverId);
                            r_login.set("LOGINNAME", smtpUserName);
                            Row r_passWord = editOutgoingDO.getFirstRow("PasswordInfo");
                            r_login.set("PASSWORDID", r_passWord.get("PASSWORDID"));
                            editOutgoingDO.addRow(r_login);
                        }
                    }
                } else if (outJavaBasicRow == null && outAuthType.equals(MailAuthType.BASIC)) {
                    paramsMap.put("operation", "add");
                    logger.log(Level.FINE, "The outgoingServer details not available in DB. Hence creating a new Row");
                    editOutgoingDO = ResourcesUtil.getInstance().constructDataObject();

                    Row r_address = new Row("OutgoingMailServer");
                    r_address.set("AUTHTYPEID", MailAuthType.basicId());
                    r_address.set("HOSTNAME", outgoingHost);
                    r_address.set("ALTERNATEHOSTNAME", altOutgoingHost);
                    r_address.set("PORTID", outgoingPortID);
                    r_address.set("ISENABLED", true);
                    if(proxyId != null && "true".equals(outgoingJavaBasicProxyEnabled)) {
                        r_address.set("PROXYID", proxyId);
                    }else{
                        r_address.set("PROXYID", null);
                    }
                    editOutgoingDO.addRow(r_address);

                    Row r_contact = new Row("OutgoingMailAliases");
                    r_contact.set("SERVERID", r_address.get("SERVERID"));
                    r_contact.set("FROMEMAILID", fromEmail);
                    r_contact.set("SENDERNAME", senderName);
                    editOutgoingDO.addRow(r_contact);

                    // The password is decrypted only when non-empty. The login row takes
                    // PASSWORDID from the new password row before either has been saved, and is
                    // added to the DataObject before the password row.
                    if ("true".equals(requireAuthentication)) {

                        String smtpUserName = mailForm.getSmtpUserName();
                        String smtpPassword = mailForm.getSmtpPassword().trim();

                        if (!smtpPassword.equals("")) {
                            smtpPassword = SecurityUtil.getInstance().decryptDataWithRSA(smtpPassword);
                        }
                        //adding Row in PasswordInfo and SMTPAuthLloginInfo
                        Row r_passWord = new Row("PasswordInfo");
                        r_passWord.set("DOMAINPASSWORD", smtpPassword);
                        Row r_login = new Row("SMTPAuthLoginInfo");
                        r_login.set("SERVERID", r_address.get("SERVERID"));
                        r_login.set("LOGINNAME", smtpUserName);
                        r_login.set("PASSWORDID", r_passWord.get("PASSWORDID"));
                        editOutgoingDO.addRow(r_login);
                        editOutgoingDO.addRow(r_passWord);
                    }
                } else {
                    // Any non-BASIC outgoing auth type for JavaMail goes to handleOutJavaOauth,
                    // which edits the same DataObject.
                    handleOutJavaOauth(request, editOutgoingDO, paramsMap);
                }

                // These steps run after all three paths: the form password is blanked, the new
                // auth-required flag is stored, and that flag is recorded as
                // "new_authentication_required".
                mailForm.setSmtpPassword("");
                setSMTPAuthRequired("true".equals(requireAuthentication), form);
                disableExcept(false, "java", outAuthType, editOutgoingDO, mailForm);
                paramsMap.put("new_authentication_required", "true".equals(requireAuthentication));
            } else if (("ews").equals(outgoingMailOption)) { // for ews                
                paramsMap.put("module", "outgoing_ewsmail");
                editOutgoingDO = (DataObject) MailUtilities.getInstance().getOutgoingEWSMailServer().clone();
                oldOutgoingDO = (DataObject) editOutgoingDO.clone();
                Criteria outEwsBasicCriteria = new Criteria(Column.getColumn("OutgoingEWSServer", "AUTHTYPEID"), MailAuthType.basicId(), QueryConstants.EQUAL);
                Row outEwsBasicRow = editOutgoingDO.getRow("OutgoingEWSServer", outEwsBasicCriteria);
                if(outEwsBasicRow != null && outAuthType.equals(MailAuthType.BASIC)) {
                    outEwsBasicRow.set("AUTHTYPEID", MailAuthType.basicId());
                    outEwsBasicRow.set("SERVERURL", outgoingUrl);
                    outEwsBasicRow.set("USERNAME", outgoingUserName);
                    // The outgoing EWS password change is keyed on "changePwdSmtp", the same flag
                    // as the SMTP password.
                    if ("true".equals(smtpPwdChanged)) {
                        if (outgoingUserPwd == null || "".equals(outgoingUserPwd)) {
                            MailUtilities.setFailureAlert(request, new SDResourceBundle(request).getString("sdp.admin.emailsettings.emptypassworderror"), true);
                            logger.log(Level.INFO, "Password is Empty");
                            return false;
                        }
                        outEwsBasicRow.set("USERPWD", outgoingUserPwd);
                        paramsMap.put("new_password", "changed");
                    }
                    outEwsBasicRow.set("ISENABLED",true);
                    outEwsBasicRow.set("SENDERNAME", ewsSenderName);
                    outEwsBasicRow.set("FROMEMAILID", ewsReplyAddress);
                    if(proxyId != null && "true".equals(outgoingEwsBasicProxyEnabled)) {
                        outEwsBasicRow.set("PROXYID", proxyId);
                    }else{
                        outEwsBasicRow.set("PROXYID", null);
                    }
                    editOutgoingDO.updateRow(outEwsBasicRow);
                } else if (outEwsBasicRow == null && outAuthType.equals(MailAuthType.BASIC)){
                    paramsMap.put("operation", "add");
                    // For a first-time setup the loaded DataObject is replaced by an empty one;
                    // oldOutgoingDO still holds the clone of the loaded state.
                    editOutgoingDO = ResourcesUtil.getInstance().constructDataObject();
                    Row r_org = new Row("OutgoingEWSServer");
                    r_org.set("AUTHTYPEID", MailAuthType.basicId());
                    r_org.set("SERVERURL", outgoingUrl);
                    r_org.set("USERNAME", outgoingUserName);
                    r_org.set("USERPWD", outgoingUserPwd);
                    r_org.set("ISENABLED",true);
                    r_org.set("SENDERNAME", ewsSenderName);
                    r_org.set("FROMEMAILID", ewsReplyAddress);
                    if(proxyId != null && "true".equals(outgoingEwsBasicProxyEnabled)) {
                        r_org.set("PROXYID", proxyId);
                    }else{
                        r_org.set("PROXYID", null);
                    }        	
                    editOutgoingDO.addRow(r_org);
                } else {
                    handleOutEwsOauth(request, editOutgoingDO, paramsMap);
                }
                disableExcept(false, "ews", outAuthType, editOutgoingDO, mailForm);
            } else if("graph".equals(outgoingMailOption)) {
                paramsMap.put("module", "outgoing_graphmail");
                // Outgoing Graph uses its own GraphMailServer row, marked with ISINCOMING false,
                // and an empty result again means "add".
                editOutgoingDO = (DataObject) MailUtilities.getOutgoingGraphMailServer().clone();
                oldOutgoingDO = (DataObject) editOutgoingDO.clone();
                Row graphRow;
                boolean newUpdate = false;
                if(editOutgoingDO.isEmpty()){
                    paramsMap.put("operation", "add");
                    graphRow = new Row("GraphMailServer");
                    newUpdate = true;
                } else {
                    graphRow = editOutgoingDO.getRow("GraphMailServer");
                }
                graphRow.set("GRAPHENDPOINT", outGraphEndpoint);
                // Unlike incoming Graph, the reply address is stored as submitted, without
                // getAliasesAsString.
                graphRow.set("EMAILID", outGraphEmail);
                graphRow.set("ISINCOMING",false);
                graphRow.set("ISENABLED", true);
                // Each save resets IS_VALID_CONFIGURATION to false.
                graphRow.set("IS_VALID_CONFIGURATION", false);                
                if(proxyId != null && "true".equals(mailForm.getOutGraphOauthProxyEnabled())) {
                    graphRow.set("PROXYID", proxyId);                    
                } else {
                    graphRow.set("PROXYID", null);
                }
                
                // Same credential handling as incoming Graph, with parameters that start with
                // "outGraphOauth"; the returned CREDENTIALID links the credential row to the
                // server row.
                String prefix = "outGraphOauth";
                Properties oauthDetails = MailUtilities.extractOauthPropsFromRequest(request, prefix);
                checkClientSecret(prefix, oauthDetails);
                Row oauthRow = addOrUpdateOauthCred(editOutgoingDO,oauthDetails, prefix, graphRow.getLong("OAUTHCREDENTIALID"),paramsMap);
                graphRow.set("OAUTHCREDENTIALID",oauthRow.getLong("CREDENTIALID"));
                
                if(newUpdate){
                    editOutgoingDO.addRow(graphRow);
                } else {
                    editOutgoingDO.updateRow(graphRow);
                }
                disableExcept(false, "graph", null, editOutgoingDO, mailForm);
                resetGraphClient = true;
                request.setAttribute(prefix + "ClientSecret", "true");
            }
            
            DataObject updatedDO2;
            // With ESM on, the common mail properties are applied and the DataObject is saved
            // through the all-portal persistence with notification. Otherwise it goes through
            // ResourcesUtil, and setCommonMailProperties is not called on the outgoing side.
            if (esmOperation) {
                MailUtilities.getInstance().setCommonMailProperties(mailForm);
                updatedDO2 = SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITH_NOTIFICATION.update(editOutgoingDO);
            } else {
                updatedDO2 = ResourcesUtil.getInstance().update(editOutgoingDO);
            }

            // The history gets the pre-edit clone and the edited DataObject, even when the update
            // returned null.
            MailUtilities.getInstance().populateMailConfigHistory(oldOutgoingDO, editOutgoingDO, paramsMap);
            //Log the action in system log
            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Outgoing Email Settings", outBuf.toString(), "", 2, 2);

            // A non-null result counts as success; after a JavaMail save,
            // setSendingUsingAlternateHost is given null.
            if (updatedDO2 != null) {
                if(("javamail").equals(outgoingMailOption)) {
                    MailUtilities.getInstance().setSendingUsingAlternateHost(null);
                }
                isUpdated = true;
            } else {
                isUpdated = false;
            }
        }
        logger.exiting("ConfigureIncomingEmailAction", "updateMailDetails", new Boolean(isUpdated));
        // After any incoming save that did not return early, an AeSdpBridgeImpl is loaded by class
        // name and its mail processing error flag is cleared, whether or not the update succeeded.
        // Failures to load or create it propagate as the method's declared Exception.
        if("incoming".equals(mailConfig)){
            AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
            sdpBridge.clearMailProcessingErrorFlag();
        }
        // The outcome of whichever branch ran; false when neither branch matched.
        return isUpdated;
    }


}
