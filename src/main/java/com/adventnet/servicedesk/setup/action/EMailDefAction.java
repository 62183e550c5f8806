/*
 * Serves the admin mail-settings page. execute checks the caller's role and works out the section
 * (incoming, outgoing, mailparser or delimiter), the server kind (javamail, ews or graph) and the
 * auth type. In add or update mode it saves the submitted settings inside one user transaction,
 * then either fetches client-credential tokens, shows an OAuth authorisation link or checks
 * connectivity. In every mode it reloads the stored server rows into the form before forwarding to
 * the page. addMailDetails and updateMailDetails build or edit the rows. Both use the handle*Oauth
 * helpers, addOrUpdateOauthCred and disableExcept, and results reach the page only as request
 * attributes.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.setup.form.EMailDefForm;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.authentication.oauth.util.OauthMailUtil;
import com.calvodex.servicedesk.authentication.oauth.util.OauthUtil;
import com.calvodex.servicedesk.mailutils.MailAuthType;
import com.calvodex.servicedesk.mailutils.MailException;
import com.calvodex.servicedesk.mailutils.graph.GraphUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.setup.util.DelimiterUtil;
import com.calvodex.servicedesk.setup.util.ProxySettingsUtil;

import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import com.calvodex.servicedesk.security.SecurityUtil;
import java.net.Proxy;
import com.calvodex.servicedesk.utils.SDPersistenceBeanUtil;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import java.util.Iterator;
import java.util.StringTokenizer;
import com.calvodex.servicedesk.setup.form.ProxySettingsForm;

/*
 * Handles the e-mail settings action: reads the request, saves, updates or checks
 * mail server settings, and fills the form with the stored values.
 */
public class EMailDefAction {

    private static Logger logger=Logger.getLogger(EMailDefAction.class.getName());
    /**
     * Field initialisers run before this body even though they are declared below it, so the adds
     * land in the two fresh lists. Each list names the server table and its alias table, so one
     * DataAccessUtil.get call returns a server row together with its aliases.
     */
    public EMailDefAction(){
        incomingTables.add("IncomingMailServer");
        incomingTables.add("IncomingMailAliases");
        outgoingTables.add("OutgoingMailServer");
        outgoingTables.add("OutgoingMailAliases");
    }
    /**
     * Read as a unit by execute and updateMailDetails. Order does not matter to the callers shown,
     * which only ask the returned DataObject for rows by table name.
     */
    List<String> incomingTables = new ArrayList<String>();
    /**
     * Starts with the server and alias tables. updateMailDetails appends SMTPAuthLoginInfo and
     * PasswordInfo when SMTP authentication is already on, each guarded by a contains check so it
     * is added at most once. Nothing here removes them, so they stay for the life of this
     * instance.
     */
    List<String> outgoingTables = new ArrayList<String>();

    /**
     * Runs in this order: role gate, section and server defaults, optional clearing of OAuth
     * tokens, then the add or update branch. After that it reloads all stored server data into the
     * form and looks up ports and TLS for the protocol the user picked. It ends with either the
     * plain-text delimiter response or a forward to the page. It returns null only in the
     * updateDelimiters mode, where the response body is written directly; every other path returns
     * a forward.
     */
    public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception
    {
       // The org-admin role counts only inside an ESM directory context. Outside that context,
       // holding SDOrgAdmin alone does not get past the gate below.
       boolean isOrgAdmin = MDHThreadLocal.isESMDirectory() && ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin");
        // A caller needs SDAdmin, or SDOrgAdmin in ESM context. Anyone else gets the AuthError
        // forward before any form field is read or written.
        if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && !isOrgAdmin)
        {
            return mapping.findForward("AuthError");
        }
        // Read once and reused. It decides the default section, wraps the outgoing connectivity
        // check with the ESM mail flag, and picks the view name forwarded to at the end.
        boolean esmOperation = MDHThreadLocal.isESMDirectory();
        logger.log(Level.INFO,"Inside EMailDefAction ......... ");
        // Bundle bound to this request's locale. Every alert and failure text set below is looked
        // up through its keys.
        SDResourceBundle bnd=new SDResourceBundle(request);
        request.setAttribute("tabName",bnd.getString("sdp.header.admin"));
        EMailDefForm mailForm =(EMailDefForm)form;
        // mode selects the work. "add" and "update" save settings, "view" only reads, and
        // "updateDelimiters" saves the base delimiter. Any other value, including null, falls
        // through to the read-only reload.
        String mode=request.getParameter("mode");
        // Audit text for the system log. At most one of the add or update branches appends to it
        // in a request, so it never mixes two messages.
        StringBuilder delBuf=new StringBuilder();
        String incomingMailOption = mailForm.getIncomingMailOption();
        String outgoingMailOption = mailForm.getOutgoingMailOption();
        // Section being edited. It may still be null here and is resolved further down from the
        // request parameter or a default.
        String mailConfig = mailForm.getMailType();
        //Added to get the user who is accessing the EmailSettings
        String userName=ServiceDeskUtil.getInstance().getLoginName();

		// Org admins may only view the page or work on the outgoing section. mailConfig is still
		// the raw form value at this point, so a null form value also fails this test. For
		// example, an org admin sending mode "add" with no mailType gets AuthError.
		if (isOrgAdmin && !"view".equals(mode) && !"outgoing".equals(mailConfig)) {
            return mapping.findForward("AuthError");
        }
        // These submitted protocol values drive the port and TLS lookups near the end. A non-null
        // value means the user picked a protocol on the tab, so the lookup result replaces the
        // stored one.
        String incomingEmailType = mailForm.getIncomingEmailType();
        String outgoingEmailType = mailForm.getOutgoingEmailType();
        String incJavaOauthProto = mailForm.getIncJavaOauthProto();
        String outJavaOauthProto = mailForm.getOutJavaOauthProto();
        // An empty auth-type string becomes null instead of going through fromValue. A null means
        // the form did not say which auth tab was active.
        MailAuthType incAuthType = !mailForm.getIncAuthType().isEmpty() ? MailAuthType.fromValue(mailForm.getIncAuthType()) : null;
        MailAuthType outAuthType = !mailForm.getOutAuthType().isEmpty() ? MailAuthType.fromValue(mailForm.getOutAuthType()) : null;
        // True only when the form sent neither auth type. The reload then picks each auth tab from
        // the stored rows: oauth when an enabled OAuth row exists. When either type was sent, the
        // user's choice stays on the form.
        boolean setAuthType = incAuthType == null && outAuthType == null;
        // Both counts come from the request and are passed back as attributes near the end. A
        // failed save, a failed-URL marker or a pending OAuth authorisation replaces them with
        // "-".
        String pendingMailCount = request.getParameter("pendingMailCount");
        String errorMailsCount = request.getParameter("errorMailsCount");
        // Falls back to the server kind currently selected in storage, and to "javamail" when
        // nothing is selected. Later string comparisons therefore always see a value, and the form
        // is updated so the page shows the same tab.
        if(incomingMailOption == null){
            // if none Incoming mail server type Selected then set JavaMail as default
            incomingMailOption = MailUtilities.getInstance().getSelectedIncomingServer();
            if(incomingMailOption == null){
                incomingMailOption = "javamail";
            }
            mailForm.setIncomingMailOption(incomingMailOption);
        }
        // Same fallback for the outgoing side: the stored selection, then "javamail".
        if(outgoingMailOption == null){
            // if none outgoing mail server type Selected then set JavaMail as default
            outgoingMailOption = MailUtilities.getInstance().getSelectedOutgoingServer();
            if(outgoingMailOption == null){
                outgoingMailOption = "javamail";
            }
            mailForm.setOutgoingMailOption(outgoingMailOption);
        }
        // The form value wins. The request parameter is read only when the form sent none.
        if(mailConfig == null){
            mailConfig = request.getParameter("mailType");
        }
        // Section resolution: explicit "outgoing", "mailparser" or "delimiter" values are kept.
        // Anything else, null included, becomes "outgoing" on asset builds or in ESM context, and
        // "incoming" otherwise. For example, a null mailType on a plain build ends as "incoming".
        // Every branch leaves mailConfig non-null.
        if(mailConfig != null && mailConfig.equals("outgoing")){
            mailForm.setMailType("outgoing");
        }else if(mailConfig != null && mailConfig.equals("mailparser")){
            mailForm.setMailType("mailparser");
        }
        else if (mailConfig != null && mailConfig.equals("delimiter")) {
            // Delimiter settings are refused with AuthError whenever AssetUtil.getIsRemote() is
            // true.
            if (AssetUtil.getIsRemote()) {
                return mapping.findForward("AuthError");
            }
            mailForm.setMailType("delimiter");
        }
        else if (ServiceDeskUtil.getInstance().isAssetBuild() || esmOperation){
            mailForm.setMailType("outgoing");
            mailConfig = "outgoing";
        } else {
            mailForm.setMailType("incoming");
            mailConfig = "incoming";
        }
        // incomingMailOption = incoming mail server type
        // outgoingMailOption = outgoing mail server type
        String oauthGrantType = null; // for client_credentials tokens
        // False for every section other than incoming, including mailparser and delimiter. Those
        // sections therefore read the outgoing auth type on the next line.
        boolean isIncoming = "incoming".equals(mailConfig); // form type
        MailAuthType authType = isIncoming ? incAuthType : outAuthType; // form radio
        // Any OAuth submission first deletes the tokens stored for the selected server's
        // credential, so tokens issued under the previous client settings are not kept. This runs
        // before the mode check, so it happens whatever the mode is, as long as the form carries
        // an OAuth auth type.
        if (authType != null  && authType.equals(MailAuthType.OAUTH)) { // if oauth
            if ("incoming".equals(mailConfig)) { // incoming form
                // The grant type is read from the tab of the chosen server kind: ews, graph, or
                // the Java-mail tab for any other value. Later code only compares it with
                // "client_credentials".
                oauthGrantType = "ews".equalsIgnoreCase(incomingMailOption)
                        ? mailForm.getIncEwsOauthGrantType() // EWS
                        : "graph".equalsIgnoreCase(incomingMailOption) ? mailForm.getIncGraphOauthGrantType() // Graph
                        : mailForm.getIncJavaOauthGrantType();

            } else if ("outgoing".equals(mailConfig)) { // outgoing
                oauthGrantType = "ews".equalsIgnoreCase(outgoingMailOption)
                        ? mailForm.getOutEwsOauthGrantType()
                        : "graph".equalsIgnoreCase(outgoingMailOption) ? mailForm.getOutGraphOauthGrantType()
                        : mailForm.getOutJavaOauthGrantType();
            }
            // remove the existing tokens of the selected mail server's credential
            try {
                // The credential id is looked up by direction and server kind. A null result means
                // no credential is stored yet, so there are no tokens to delete.
                Object oauthCredId = OauthMailUtil.getInstance().getOauthCredId(isIncoming, // in/out
                        isIncoming ? incomingMailOption : outgoingMailOption); // mail type
                if (oauthCredId != null) {
                    logger.log(Level.INFO, "Clearing old OAUTHTokens for this portal");
                    // Deletes every OauthToken row whose CREDENTIALID equals the id, directly
                    // through ResourcesUtil and outside the save transaction that begins further
                    // down.
                    ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("OauthToken", "CREDENTIALID"), oauthCredId, QueryConstants.EQUAL));
                }
            } catch (Exception e) {
                // A failure while clearing tokens is logged and swallowed, so the save below still
                // goes ahead.
                logger.log(Level.SEVERE, "Exception occurred while clearing the old oauth tokens", e);
            }
        }
        // A submission needs both the non-null marker and the matching mode. The marker is cleared
        // on the form at once, so a later reload of the same form object does not save a second
        // time.
        String addEmailSetting=mailForm.getAddEmailSetting();
        String editEmailSetting=mailForm.getEditEmailSetting();
        if(addEmailSetting != null && "add".equals(mode)){
            mailForm.setAddEmailSetting(null);
            DataObject addOrgDO = null;
            // First three letters of the section, for example "inc" or "out", used to read the
            // "incFailedURLSet" or "outFailedURLSet" request attribute. mailConfig is non-null
            // here because the section resolution always assigns it.
            String mailTypePrefix = mailConfig.substring(0,3);
            try{
                //Added to log the user who is accessing the EmailSettings with Message."
                delBuf.append("User:").append(userName).append(" trying to add Email Setting\n");
                // The audit entry is written before the transaction begins, so the attempt is
                // logged even when validation or the insert fails.
                ServiceDeskUtil.getInstance().populateSystemLog("Admin","Email Settings",delBuf.toString()/*No Sanitize*/,"",2,1);

                logger.log(Level.INFO, "Trying to add Email Settings");
                // Validation, row building and persistence share one user transaction. Each catch
                // below calls ServiceDeskUtil.rollback before setting its alert.
                ResourcesUtil.getInstance().getUserTransaction().begin();
                // Invalid input shows up as a thrown exception, which the catches below turn into
                // an alert after the rollback.
                MailUtilities.getInstance().validateEmailForm(((EMailDefForm)form));
                // A null result means addMailDetails stopped early and already set its own failure
                // alert, for example on an empty password. The commit on the next step still runs.
                addOrgDO = addMailDetails(form, request);//addOrgDO used to check for the email addition
                // The commit comes before the trust store, graph client and connectivity steps, so
                // those work against rows that are already saved.
                ResourcesUtil.getInstance().getUserTransaction().commit();
                // Custom trust store handling applies only to the two server sections, not to
                // mailparser or delimiter submissions.
                if(Arrays.asList("incoming", "outgoing").contains(mailConfig)) {
                    MailUtilities.getInstance().handleCustomTrustStore(((EMailDefForm) form), request);
                }
                // The graph client is rebuilt when either the incoming or the outgoing option is
                // graph. The direction passed is taken from the section being saved.
                if(Arrays.asList(incomingMailOption, outgoingMailOption).contains("graph")) { //Added to init the graph client in graph api
                    GraphUtil.getInstance().reinitializeGraphClient("incoming".equals(mailConfig));
                }
                // Follow-up steps run only after a real insert and when no failed-URL marker was
                // set for this section.
                if(addOrgDO != null && request.getAttribute(mailTypePrefix+"FailedURLSet") == null) {
                    request.setAttribute("editEmailForm", "true");
                    // proceed only when using oauth for LIG or dynamic oauth mail servers
                    // store the tokens and check connectivity
                    MailAuthType currentAuthType = isIncoming? incAuthType : outAuthType;
                    boolean proceedToConnectivity = true;
                    // Three outcomes. client_credentials fetches tokens now and checks
                    // connectivity only if that worked. Any other OAuth grant shows the
                    // authorisation link and skips the check, because no token exists until the
                    // user authorises. Basic auth goes straight to the check.
                    if ("client_credentials".equals(oauthGrantType)) {
                        // proceed only if successfully obtained client_creds tokens
                        proceedToConnectivity = obtainClientCredentialsTokens(request, isIncoming,
                                isIncoming ? incomingMailOption : outgoingMailOption);
                    } else if (MailAuthType.OAUTH.equals(currentAuthType)) {
                        // for oauth, user has to explicitly authorize
                        // show the authorize link and alert for oauth
                        setAuthUriAndAlert(request);
                        proceedToConnectivity = false;
                    }
                    if (proceedToConnectivity) {
                        if ("incoming".equals(mailConfig)) {
                            // The connectivity result comes back as JSON, and setAlert turns it
                            // into the page alert.
                            JSONObject jsonObject = MailUtilities.getInstance().checkIncomingConnectivity(request, incomingMailOption);
                            MailUtilities.setAlert(request, jsonObject);
                        } else if ("outgoing".equals(mailConfig)) { //No I18N
                            try {
                                // The ESM flag surrounds only the outgoing check and is reset in
                                // the finally block, so it is cleared even when the check throws.
                                if (esmOperation) {
                                    MailUtilities.setEsmMailOperation();
                                }
                                JSONObject outJson = MailUtilities.getInstance().checkOutgoingConnectivity(request);
                                MailUtilities.setAlert(request, outJson);
                            } finally {
                                if (esmOperation) {
                                    MailUtilities.resetEsmMailOperation();
                                }
                            }
                        }
                    }
                }
            } catch (DataAccessException dae) {
                // Database errors: ER_DUP_ENTRY picks the duplicate text as fallback, and any
                // other error string picks the default text. The props map gives setFailureAlert
                // specific texts for the error codes it names.
                ServiceDeskUtil.rollback("Exception while rolling back transaction, add Mail Server Details.");
                Properties props = new Properties();
                props.setProperty("ER_NO_REFERENCED_ROW", bnd.getString("sdp.admin.email.save.failure.noreference"));
                props.setProperty("ER_BAD_NULL_ERROR", bnd.getString("sdp.admin.email.save.failure.nullvalue"));
                if ("ER_DUP_ENTRY".equals(dae.getErrorString()))
                {
                    MailUtilities.getInstance().setFailureAlert(request, dae.getErrorCode(), props, bnd.getString("sdp.admin.email.save.failure.duplicateerr"));
                }
                else
                {
                    MailUtilities.getInstance().setFailureAlert(request, dae.getErrorCode(), props, bnd.getString("sdp.admin.email.save.failure.defaulterror"));
                }
                logger.log(Level.SEVERE, "Exception while adding the mail server details ", dae);

            } catch (ServiceDeskException sde) {
                ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of Mail Server details");
                Properties props = new Properties();
                props.setProperty("ER_NO_DATA_EXISTS", bnd.getString("sdp.admin.email.editmailsettings.failure.nodata"));
                props.setProperty("ER_PASSWORD_ENCRYPT_FAILED", bnd.getString("ae.admin.invalid.password"));
                MailUtilities.getInstance().setFailureAlert(request, sde.getErrorCode(), props, bnd.getString("sdp.admin.email.editmailsettings.failure.defaulterror"));
                logger.log(Level.SEVERE, "Exception while saving the mail server details.", sde);
                ServiceDeskUtil.getInstance().populateSystemLog("Admin","Email Settings","Exception while adding the mail server details ",sde.toString(),1,1);
            }
            catch(MailException me){
                // Each MailException code picks the text named by its resource key. 416 duplicate,
                // 417 basic error, 415 graph duplicate, 432 host unreachable, 421 and 422
                // connectivity, 428 and 429 the SAN texts, and 423, 430 and 431 empty folder name,
                // primary email or username. Any other code sets no alert and is only logged.
                ServiceDeskUtil.rollback("MailException in validating the form. So, rolling back the transaction");
                if (416 == me.getErrorCode()) {
                    MailUtilities.setFailureAlert(request, bnd.getString("mail.save.failure.duplicateerr", new Object[]{me.getMessage()}));
                }
                else if (417 == me.getErrorCode()) {
                    MailUtilities.setFailureAlert(request, bnd.getString("mail.save.basic.error"));
                }
                else if (415 == me.getErrorCode()) {
                    String message = me.getMessage();
                    // A message of exactly "ESMDir" gets the ESM-specific duplicate text plus a
                    // help link. Any other message is inserted into the client-id duplicate text
                    // as its argument.
                    String errorMessage = "ESMDir".equals(message)
                            ? bnd.getString("mail.graph.duplicate.esm") + " <a href=\"https://docs.example/configurations/helpdesk/troubleshootingmailserver$unable-to-save\" target=\"_blank\">" + bnd.getString("sdp.admin.dcconfig.tools.knowmore")+ "</a>"
                            : bnd.getString("mail.graph.duplicate.clientid", new Object[]{message});

                    MailUtilities.setFailureAlert(request, errorMessage);
                }
                else if(432 == me.getErrorCode()){
                    MailUtilities.setFailureAlert(request, bnd.getString("sdp.admin.email.outgoing.graph.outlookhost.unreachable", new Object[]{me.getMessage()}));
                }
                else if((421 == me.getErrorCode()) || (422 == me.getErrorCode())){
                    MailUtilities.setFailureAlert(request, bnd.getString("sdp.admin.email.saveandcheck.failure.connectivity"));
                }
                else if (428 == me.getErrorCode()) {
                    MailUtilities.setFailureAlert(request, bnd.getString("sdp.admin.email.no.san"));
                }
                else if (429 == me.getErrorCode()) {
                    MailUtilities.setFailureAlert(request, bnd.getString("sdp.admin.email.untrusted.san"));
                }
                else if(423 == me.getErrorCode()){
                    MailUtilities.setFailureAlert(request, bnd.getString("sdp.common.error.empty", new Object[]{bnd.getString("mail.error.folder.name")}));
                }
                else if(430 == me.getErrorCode()){
                    MailUtilities.setFailureAlert(request, bnd.getString("sdp.common.error.empty", new Object[]{bnd.getString("sdp.api.admin.user.primary.emaid")}));
                }
                else if(431 == me.getErrorCode()){
                    MailUtilities.setFailureAlert(request, bnd.getString("sdp.common.error.empty", new Object[]{bnd.getString("sdp.admin.email.incoming.username")}));
                }


                logger.log(Level.SEVERE, " Exception while adding the mail server details : ", me);
                ServiceDeskUtil.getInstance().populateSystemLog("Admin","Email Settings","Exception while adding the mail server details ",me.toString(),1,1);
            }catch(Exception e){
                // checkClientSecret throws a plain Exception with the message "Empty client
                // secret". That text is matched here, ignoring case, to show the empty-field
                // message instead of the generic one.
                ServiceDeskUtil.rollback("Exception while rolling back transaction, add Mail Server details.");
                if ("Empty client secret".equalsIgnoreCase(e.getMessage())) {
                    MailUtilities.setFailureAlert(request, bnd.getString(
                            "sdp.security.empty.value.notallowed", new String[]{bnd.getString("auth.oauth.common.clientsecret")}),
                            true);
                } else {
                    MailUtilities.setFailureAlert(request, bnd.getString("sdp.admin.email.save.failure.defaulterror"), true);
                }
                logger.log(Level.SEVERE, " Exception while adding the mail server details : ", e);
                ServiceDeskUtil.getInstance().populateSystemLog("Admin","Email Settings","Exception while adding the mail server details ",e.toString(),1,1);
            }
            // A failed-URL marker for the saved section means the counts cannot be trusted, so
            // both are shown as "-".
            if(request.getAttribute(mailTypePrefix + "FailedURLSet") != null) {
                pendingMailCount = "-";
                errorMailsCount = "-";
            }
            // The counts also become "-" when the insert did not happen, or when the incoming auth
            // type is OAuth without client_credentials. For example, incoming OAuth with grant
            // "authorization_code" shows "-" even after a good insert, because no token exists
            // until the user authorises.
            if (addOrgDO == null
					|| ((MailAuthType.OAUTH.equals(incAuthType)) && !"client_credentials".equals(oauthGrantType)))
            {
				pendingMailCount = "-";
                errorMailsCount = "-";
            }
            ((EMailDefForm)form).setIncJavaOauthClientSecret("");
            ((EMailDefForm)form).setIncEwsOauthClientSecret("");
            ((EMailDefForm)form).setOutJavaOauthClientSecret("");
            ((EMailDefForm)form).setOutEwsOauthClientSecret("");
            ((EMailDefForm)form).setIncGraphOauthClientSecret("");
            ((EMailDefForm)form).setOutGraphOauthClientSecret("");
        }else if(editEmailSetting!=null && "update".equals(mode)){
            // The same flow as add, with two differences: updateMailDetails returns a boolean, and
            // the section prefix is taken from the form's mail type, which the section resolution
            // always set.
            mailForm.setEditEmailSetting(null);
            boolean updated = false;
            // For "mailparser" the prefix is "mai", so no inc/out failed-URL marker is read for
            // that section.
            String mailTypePrefix = ((EMailDefForm)form).getMailType().substring(0,3);
            try{
                //Added to log the user who is accessing the EmailSettings with Message."
                delBuf.append("User:").append(userName).append(" trying to update Email Setting\n");
                // The last two log arguments differ from the add branch (2,2 instead of 2,1),
                // telling the system log this was an update.
                ServiceDeskUtil.getInstance().populateSystemLog("Admin","Email Settings",delBuf.toString()/*No Sanitize*/,"",2,2);

                logger.log(Level.INFO, "Trying to add/update Email Settings");
                ResourcesUtil.getInstance().getUserTransaction().begin();
                MailUtilities.getInstance().validateEmailForm(((EMailDefForm)form));
                updated = updateMailDetails(form, request);//updated used to check for the email updation
                ResourcesUtil.getInstance().getUserTransaction().commit();
                // Trust store handling again covers only the two server sections.
                if(Arrays.asList("incoming", "outgoing").contains(mailConfig)) {
                    MailUtilities.getInstance().handleCustomTrustStore(((EMailDefForm) form), request);
                    try{
                        // Rebuilds the graph client for any incoming save, or for an outgoing save
                        // when the outgoing option is graph. Failures are logged at FINE and
                        // ignored, so the save still counts.
                        if (mailConfig.equals("incoming") || outgoingMailOption.equals("graph")) { //Added to init the graph client in graph api
                            GraphUtil.getInstance().reinitializeGraphClient("incoming".equals(mailConfig));
                        }
                    }catch(Exception ex){
                        logger.log(Level.FINE,"Failed to initializeGraphClient");
                    }
                }
                // false means updateMailDetails returned early after its own alert, or the
                // persistence call returned null. Either way the generic save-failure alert is
                // added and the form stays in edit state.
                if (updated) {
                    if (request.getAttribute(mailTypePrefix + "FailedURLSet") == null) {
                        request.setAttribute("editEmailForm", "true");
                        // proceed only when using oauth for LIG or dynamic oauth mail servers
                        // store the tokens and check connectivity
                        MailAuthType currentAuthType = isIncoming? incAuthType : outAuthType;
                        boolean proceedToConnectivity = true;
                        if ("client_credentials".equals(oauthGrantType)) {
                            // proceed only if successfully obtained client_creds tokens
                            proceedToConnectivity = obtainClientCredentialsTokens(request, isIncoming,
                                    isIncoming ? incomingMailOption : outgoingMailOption);
                        } else if (MailAuthType.OAUTH.equals(currentAuthType)) {
                            // for oauth, user has to explicitly authorize
                            // show the authorize link and alert for oauth
                            setAuthUriAndAlert(request);
                            proceedToConnectivity = false;
                        }
                        if (proceedToConnectivity) {
                            if ("incoming".equals(mailConfig)) {
                                JSONObject jsonObject = MailUtilities.getInstance().checkIncomingConnectivity(request, incomingMailOption);
                                MailUtilities.setAlert(request, jsonObject);
                            } else if ("outgoing".equals(mailConfig)) { //No I18N
                                try {
                                    if (esmOperation) {
                                        MailUtilities.setEsmMailOperation();
                                    }
                                    JSONObject outJson = MailUtilities.getInstance().checkOutgoingConnectivity(request);
                                    MailUtilities.setAlert(request, outJson);
                                } finally {
                                    if (esmOperation) {
                                        MailUtilities.resetEsmMailOperation();
                                    }
                                }
                            } else if(mailConfig!=null && "mailparser".equals(mailConfig) ){ //No I18n
                                MailUtilities.setSuccessAlert(request, bnd.getString("sdp.admin.email.savemailsettings.success"));
                            }
                        }
                    }
                } else {
                	request.setAttribute("editEmailForm", "true");
                    MailUtilities.setFailureAlert(request, bnd.getString("sdp.admin.email.savemailsettings.failure"), true);
                }
            } catch (ServiceDeskException sde) {
                // Every update failure rolls back, sets an alert and keeps the editEmailForm flag,
                // so the page stays on the edit form.
                ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of Mail Server details");
                Properties props = new Properties();
                props.setProperty("ER_NO_DATA_EXISTS", bnd.getString("sdp.admin.email.editmailsettings.failure.nodata"));
                props.setProperty("ER_PASSWORD_ENCRYPT_FAILED", bnd.getString("ae.admin.invalid.password"));
                MailUtilities.getInstance().setFailureAlert(request, sde.getErrorCode(), props, bnd.getString("sdp.admin.email.editmailsettings.failure.defaulterror"));
                logger.log(Level.SEVERE, "Exception while saving the mail server details.", sde);
                request.setAttribute("editEmailForm", "true");
                ServiceDeskUtil.getInstance().populateSystemLog("Admin","Email Settings","Exception while updating the mail server details ",sde.toString(),1,2);

            } catch (DataAccessException dae) {
                // The update texts use the editmailsettings keys, except ER_DUP_ENTRY, which
                // shares the duplicate text used by add.
                ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of Mail Server details");
                Properties props = new Properties();
                props.setProperty("ER_NO_REFERENCED_ROW", bnd.getString("sdp.admin.email.editmailsettings.failure.noreference"));
                props.setProperty("ER_BAD_NULL_ERROR", bnd.getString("sdp.admin.email.editmailsettings.failure.nullvalue"));
                if ("ER_DUP_ENTRY".equals(dae.getErrorString()))
                {
                    MailUtilities.getInstance().setFailureAlert(request, dae.getErrorCode(), props, bnd.getString("sdp.admin.email.save.failure.duplicateerr"));
                }
                else
                {
                    MailUtilities.getInstance().setFailureAlert(request, dae.getErrorCode(), props, bnd.getString("sdp.admin.email.editmailsettings.failure.defaulterror"));
                }
                logger.log(Level.SEVERE, "Exception while saving the mail server details ", dae);
                request.setAttribute("editEmailForm", "true");
            }catch(MailException me){
                // Same code-to-text mapping as the add branch. Codes not listed set no alert and
                // are only logged.
                ServiceDeskUtil.rollback("MailException in validating the form. So, rolling back the transaction");
                if (416 == me.getErrorCode()) {
                    MailUtilities.setFailureAlert(request,bnd.getString("mail.save.failure.duplicateerr",new Object[]{me.getMessage()}));
                }
                else if (417 == me.getErrorCode()) {
                    MailUtilities.setFailureAlert(request, bnd.getString("mail.save.basic.error"));
                }
                else if (415 == me.getErrorCode()) {
                    String message = me.getMessage();
                    String errorMessage = "ESMDir".equals(message)
                            ? bnd.getString("mail.graph.duplicate.esm") + " <a href=\"https://docs.example/configurations/helpdesk/troubleshootingmailserver$unable-to-save\" target=\"_blank\">" + bnd.getString("sdp.admin.dcconfig.tools.knowmore")+ "</a>"
                            : bnd.getString("mail.graph.duplicate.clientid", new Object[]{message});
                    MailUtilities.setFailureAlert(request, errorMessage);
                }
                else if(432 == me.getErrorCode()){
                    MailUtilities.setFailureAlert(request, bnd.getString("sdp.admin.email.outgoing.graph.outlookhost.unreachable", new Object[]{me.getMessage()}));
                }
                else if ((421 == me.getErrorCode()) || (422 == me.getErrorCode())) {
                    MailUtilities.setFailureAlert(request, bnd.getString("sdp.admin.email.saveandcheck.failure.connectivity"));
                }
                else if (428 == me.getErrorCode()) {
                    MailUtilities.setFailureAlert(request, bnd.getString("sdp.admin.email.no.san"));
                }
                else if (429 == me.getErrorCode()) {
                    MailUtilities.setFailureAlert(request, bnd.getString("sdp.admin.email.untrusted.san"));
                }
                else if(423 == me.getErrorCode()){
                    MailUtilities.setFailureAlert(request, bnd.getString("sdp.common.error.empty", new Object[]{bnd.getString("mail.error.folder.name")}));
                }
                else if(430 == me.getErrorCode()){
                    MailUtilities.setFailureAlert(request, bnd.getString("sdp.common.error.empty", new Object[]{bnd.getString("sdp.api.admin.user.primary.emaid")}));
                }
                else if(431 == me.getErrorCode()){
                    MailUtilities.setFailureAlert(request, bnd.getString("sdp.common.error.empty", new Object[]{bnd.getString("sdp.admin.email.incoming.username")}));
                }

                logger.log(Level.SEVERE, "Exception while saving the mail server details : ",me);
                request.setAttribute("editEmailForm", "true");
            }catch(Exception e){
                // The empty-secret check is the same as in add. The fallback uses the edit-failure
                // text.
                ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of Mail Server details");
                if ("Empty client secret".equalsIgnoreCase(e.getMessage())) {
                    MailUtilities.setFailureAlert(request, bnd.getString(
                            "sdp.security.empty.value.notallowed", new String[]{bnd.getString("auth.oauth.common.clientsecret")}),
                            true);
                } else {
                    MailUtilities.setFailureAlert(request,bnd.getString("sdp.admin.email.editmailsettings.failure.defaulterror"), true);
                }
                logger.log(Level.SEVERE, " Exception while saving the mail server details : ", e);
                request.setAttribute("editEmailForm", "true");
            }
            // Same rule as in add: a failed-URL marker for this section replaces the counts with
            // "-".
            if(request.getAttribute(mailTypePrefix + "FailedURLSet") != null) {
                pendingMailCount = "-";
                errorMailsCount = "-";
            }
            // For example, an update that returned false shows "-", and so does any incoming OAuth
            // save that is not client_credentials.
            if (!updated
					|| ((MailAuthType.OAUTH.equals(incAuthType)) && !"client_credentials".equals(oauthGrantType)))
            {
				pendingMailCount = "-";
                errorMailsCount = "-";
            }
            ((EMailDefForm)form).setIncJavaOauthClientSecret("");
            ((EMailDefForm)form).setIncEwsOauthClientSecret("");
            ((EMailDefForm)form).setOutJavaOauthClientSecret("");
            ((EMailDefForm)form).setOutEwsOauthClientSecret("");
            ((EMailDefForm)form).setIncGraphOauthClientSecret("");
            ((EMailDefForm)form).setOutGraphOauthClientSecret("");
        }        
        // Counts are passed on only when present, either from the request or as the "-" set above.
        if(pendingMailCount != null) {
            request.setAttribute("pendingMailCount", pendingMailCount);
        }
        if(errorMailsCount != null) {
            request.setAttribute("errorMailsCount", errorMailsCount);
        }
        // Left null, so the queries below read every row of each table without a filter.
        Criteria c = null;
        DataObject incoming = null;
        DataObject outgoing = null;
        DataObject incomingEWS = null;
        DataObject outgoingEWS = null;
        DataObject incomingGraph = null;
        DataObject outgoingGraph = null;
        // A failure in any of these reads is logged only. Later reads then see null for the
        // DataObjects not yet assigned.
        try
        {
            // Incoming Java-mail server and alias rows arrive together in one DataObject. The
            // other five reads go through MailUtilities helpers.
            incoming = DataAccessUtil.getInstance().get(incomingTables, c);
            outgoing = MailUtilities.getInstance().getOutgoingJavaMailServer();
            incomingEWS = DataAccessUtil.getInstance().get("IncomingEWSServer", c);
            outgoingEWS = MailUtilities.getInstance().getOutgoingEWSMailServer();
            // This call passes false, while disableExcept and updateMailDetails pass true. What
            // the flag selects is decided inside MailUtilities.
            incomingGraph = MailUtilities.getIncomingGraphMailServer(false);
            outgoingGraph = MailUtilities.getOutgoingGraphMailServer();
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE ,"Exception while fetching the mail details from DB ", e);
        }
        // When no proxy is configured, every proxy checkbox on the form is cleared, so none stays
        // ticked for a missing proxy. Asset builds skip this block and do not set
        // isProxyConfigured.
        if(!ServiceDeskUtil.getInstance().isAssetBuild())
        {
            Boolean isProxyConfigured = ProxySettingsUtil.getInstance().isProxyConfigured();	
            request.setAttribute("isProxyConfigured", isProxyConfigured);
            if(Boolean.FALSE.equals(isProxyConfigured)){
                mailForm.setIncJavaBasicProxyEnabled(null);
                mailForm.setIncJavaOauthProxyEnabled(null);
                mailForm.setIncEwsBasicProxyEnabled(null);
                mailForm.setIncEwsOauthProxyEnabled(null);
                mailForm.setOutJavaBasicProxyEnabled(null);
                mailForm.setOutJavaOauthProxyEnabled(null);
                mailForm.setOutEwsBasicProxyEnabled(null);
                mailForm.setOutEwsOauthProxyEnabled(null);
                mailForm.setIncGraphOauthProxyEnabled(null);
                mailForm.setOutGraphOauthProxyEnabled(null);
            }
        }
        //Java Mail Server details if exists
        if((!incoming.isEmpty()) || (!outgoing.isEmpty())) {
            // If the user picked an incoming protocol on the form, the port for that choice and
            // auth type is looked up and handed to the page.
            if (incomingEmailType != null || (incJavaOauthProto != null && !incJavaOauthProto.isEmpty())) {
                try {
                    if (incAuthType.equals(MailAuthType.BASIC)) {
                        request.setAttribute("incomingPort", MailUtilities.getInstance().getPort(incomingEmailType, incAuthType, incomingMailOption));
                    } else if (incAuthType.equals(MailAuthType.OAUTH)) {
                        request.setAttribute("incJavaOauthPort", MailUtilities.getInstance().getPort(incJavaOauthProto, incAuthType, incomingMailOption));
                        // The secret flag is set whenever a stored incoming OAuth row exists, so
                        // the page knows a secret is on file without receiving its value.
                        if (incoming.getRow("IncomingMailServer", new Criteria(Column.getColumn("IncomingMailServer", "AUTHTYPEID"), MailAuthType.oauthId(), QueryConstants.EQUAL)) != null) {
                            request.setAttribute("incJavaOauthClientSecret", "true");
                        }
                    }
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception while fetching the incoming port ", e);
                    // The failure text names the protocol that was looked up: the basic email type
                    // or the OAuth protocol.
                    MailUtilities.setFailureAlert(request, MessageFormat.format(bnd.getString("sdp.admin.email.fetchport.failure"), incAuthType.equals(MailAuthType.BASIC) ? incomingEmailType : incJavaOauthProto), true);
                }
            }
            // Stored values are loaded into the form only when no outgoing protocol was submitted.
            // Otherwise the else branch computes just the outgoing port and TLS for the submitted
            // protocol.
            if (outgoingEmailType == null && (outJavaOauthProto == null || outJavaOauthProto.isEmpty())) {
                try {
                    //INCOMING MAIL DETAILS
                    //Javamail incoming details
                    //basic
                    Row incJavaBasicRow = MailUtilities.getRowByAuthType(incoming, "IncomingMailServer", "AUTHTYPEID", MailAuthType.BASIC);
                    //oauth
                    Row incJavaOauthRow = MailUtilities.getRowByAuthType(incoming, "IncomingMailServer", "AUTHTYPEID", MailAuthType.OAUTH);

                    // With no submitted auth type, the incoming tab shows oauth when an enabled
                    // Java-mail OAuth row exists, and basic otherwise.
                    if (setAuthType) {
                        mailForm.setIncAuthType (incJavaOauthRow != null && incJavaOauthRow.getBoolean("ISENABLED") ? "oauth" : "basic");
                    }
                    //populate auth types
                    if (incJavaBasicRow != null) {
                        mailForm.setIncomingHost(incJavaBasicRow.getString("HOSTNAME"));
                        mailForm.setUserName(incJavaBasicRow.getString("USERNAME"));

                        // RETAINMAIL is read as a Boolean and shown as the text "true" or "false".
                        mailForm.setRetainMailOnServer(String.valueOf(incJavaBasicRow.getBoolean("RETAINMAIL")));
                        // A stored PROXYID, whatever its value, ticks the proxy checkbox.
                        if(incJavaBasicRow.getLong("PROXYID") != null) {
                            mailForm.setIncJavaBasicProxyEnabled("true");
                        }
                        // Protocol, port and TLS are kept in MailPortDetails and referenced by
                        // PORTID. PORT is read as a Long and TLSENABLED as a Boolean.
                        DataObject portDetDO = MailUtilities.getInstance().getPortDetails(incJavaBasicRow.getLong("PORTID"));
                        mailForm.setIncomingEmailType((String)portDetDO.getFirstValue("MailPortDetails", "EMAILTYPE"));
                        mailForm.setTlsEnabled(((Boolean)portDetDO.getFirstValue("MailPortDetails", "TLSENABLED")).toString());
                        mailForm.setIncomingPort(((Long)portDetDO.getFirstValue("MailPortDetails", "PORT")).toString());
                    }

                    if (incJavaOauthRow != null) {
                        // Client settings come from the OauthCredential row referenced by
                        // OAUTHCREDENTIALID. The secret is never copied into the form; the page
                        // only gets a flag attribute.
                        Row oauthRow = OauthUtil.getInstance().getOauthCredentialRow(incJavaOauthRow.getLong("OAUTHCREDENTIALID"));
                        mailForm.setIncJavaOauthClientId(oauthRow.getString("CLIENTID"));
                        request.setAttribute("incJavaOauthClientSecret", "true");
                        mailForm.setIncJavaOauthAuthUrl(oauthRow.getString("AUTHURL"));
                        mailForm.setIncJavaOauthTokenUrl(oauthRow.getString("TOKENURL"));
                        mailForm.setIncJavaOauthScope(oauthRow.getString("SCOPE"));
                        mailForm.setIncJavaOauthGrantType(oauthRow.getString("OAUTHGRANTTYPE"));
                        mailForm.setIncJavaOauthHost(incJavaOauthRow.getString("HOSTNAME"));
                        mailForm.setIncJavaOauthUsername(incJavaOauthRow.getString("USERNAME"));
                        mailForm.setIncJavaOauthPrimaryEmail(incJavaOauthRow.getString("PRIMARYEMAIL"));
                        if(incJavaOauthRow.getLong("PROXYID") != null) {
                            mailForm.setIncJavaOauthProxyEnabled("true");
                        }
                        DataObject portDetDO = MailUtilities.getInstance().getPortDetails(incJavaOauthRow.getLong("PORTID"));
                        mailForm.setIncJavaOauthProto((String)portDetDO.getFirstValue("MailPortDetails", "EMAILTYPE"));
                        mailForm.setIncJavaOauthPort(((Long)portDetDO.getFirstValue("MailPortDetails", "PORT")).toString());
                        mailForm.setIncJavaOauthTls(((Boolean)portDetDO.getFirstValue("MailPortDetails", "TLSENABLED")).toString());
                    }
                    // Common mail properties are shared by every incoming server kind. They are
                    // loaded here, again in the EWS block and again in the graph block, each time
                    // from a fresh getCommonMailProperties call.
                    if (incoming.containsTable("IncomingMailServer")) {
                        HashMap<String, Object> propsMap = MailUtilities.getInstance().getCommonMailProperties();
                        // String.valueOf turns a missing key into the text "null", and the form
                        // then holds that text.
                        mailForm.setFetchInterval(String.valueOf(propsMap.get("fetchinterval")));
                        mailForm.setDisableNewRequest(String.valueOf(propsMap.get("disablenewrequest")));
                        mailForm.setExceptionList(String.valueOf(propsMap.get("exceptionlist")));
                        mailForm.setEnableDebug(String.valueOf(propsMap.get("maildebug")));
                        mailForm.setMailDebugPeriodDays(String.valueOf(propsMap.get("MAIL_DEBUG_PERIOD_DAYS")));
                        mailForm.setErrorFolderOption(String.valueOf(propsMap.get("ERRORFOLDERENABLED")));
                        mailForm.setErrorFolderName((String)propsMap.get("ERRORFOLDERNAME"));
                        mailForm.setErrorFolderThreshold(String.valueOf(propsMap.get("ERRORMAILSTHRESHOLD")));
                        mailForm.setErrorNotification(String.valueOf(propsMap.get("ERRORMAILNOTIFICATIONENABLED")));
                    }
                    if(incoming.containsTable("IncomingMailAliases")) {
                        if (incJavaBasicRow != null) {
                            // Alias addresses are joined with commas. For example, alias rows
                            // "sales" and "help" become "sales,help".
                            ArrayList<String> mailAliases = getIncomingMailAliases(incoming, incJavaBasicRow.get("SERVERID"));
                            mailForm.setToEmail(String.join(",", mailAliases));
                        }
                        if (incJavaOauthRow != null) {
                            ArrayList<String> mailAliases = getIncomingMailAliases(incoming, incJavaOauthRow.get("SERVERID"));
                            mailForm.setIncJavaOauthEmail(String.join(",", mailAliases));
                        }
                    }
                    //OUTGOING MAIL DETAILS
                    //Javamail outgoing details
                    //basic
                    Row outJavaBasicRow = MailUtilities.getRowByAuthType(outgoing, "OutgoingMailServer", "AUTHTYPEID", MailAuthType.BASIC);
                    //oauth
                    Row outJavaOauthRow = MailUtilities.getRowByAuthType(outgoing, "OutgoingMailServer", "AUTHTYPEID", MailAuthType.OAUTH);

                    // The same rule for the outgoing tab: oauth when an enabled Java-mail OAuth
                    // row exists, otherwise basic.
                    if (setAuthType) {
                        mailForm.setOutAuthType(outJavaOauthRow != null && outJavaOauthRow.getBoolean("ISENABLED") ? "oauth" : "basic");
                    }
                    if (outJavaBasicRow != null) {
                        mailForm.setOutgoingHost(outJavaBasicRow.getString("HOSTNAME"));
                        // The alternate host is kept on the same server row and shown next to the
                        // main host.
                        mailForm.setAltOutgoingHost(outJavaBasicRow.getString("ALTERNATEHOSTNAME"));
                        if(outJavaBasicRow.getLong("PROXYID") != null) {
                            mailForm.setOutJavaBasicProxyEnabled("true");
                        }
                        //setting port details and tls
                        DataObject portDetDO = MailUtilities.getInstance().getPortDetails(outJavaBasicRow.getLong("PORTID"));
                        mailForm.setOutgoingEmailType((String)portDetDO.getFirstValue("MailPortDetails", "EMAILTYPE"));
                        mailForm.setOutgoingTlsEnabled(((Boolean)portDetDO.getFirstValue("MailPortDetails", "TLSENABLED")).toString());
                        mailForm.setOutgoingPort(((Long)portDetDO.getFirstValue("MailPortDetails", "PORT")).toString());
                    }

                    if (outJavaOauthRow != null) {
                        // Outgoing OAuth client settings are read from the referenced credential
                        // row, and again only a secret flag reaches the page.
                        Row oauthCredRow = OauthUtil.getInstance().getOauthCredentialRow(outJavaOauthRow.getLong("OAUTHCREDENTIALID"));
                        mailForm.setOutJavaOauthClientId(oauthCredRow.getString("CLIENTID"));
                        request.setAttribute("outJavaOauthClientSecret", "true");
                        mailForm.setOutJavaOauthAuthUrl(oauthCredRow.getString("AUTHURL"));
                        mailForm.setOutJavaOauthTokenUrl(oauthCredRow.getString("TOKENURL"));
                        mailForm.setOutJavaOauthScope(oauthCredRow.getString("SCOPE"));
                        mailForm.setOutJavaOauthGrantType(oauthCredRow.getString("OAUTHGRANTTYPE"));
                        mailForm.setOutJavaOauthHost(outJavaOauthRow.getString("HOSTNAME"));
                        mailForm.setOutJavaOauthAltHost(outJavaOauthRow.getString("ALTERNATEHOSTNAME"));
                        if(outJavaOauthRow.getLong("PROXYID") != null) {
                            mailForm.setOutJavaOauthProxyEnabled("true");
                        }
                        DataObject portDetDO = MailUtilities.getInstance().getPortDetails(outJavaOauthRow.getLong("PORTID"));
                        mailForm.setOutJavaOauthProto((String)portDetDO.getFirstValue("MailPortDetails", "EMAILTYPE"));
                        mailForm.setOutJavaOauthTls(((Boolean)portDetDO.getFirstValue("MailPortDetails", "TLSENABLED")).toString());
                        mailForm.setOutJavaOauthPort(((Long)portDetDO.getFirstValue("MailPortDetails", "PORT")).toString());
                    }

                    // Each outgoing server has an alias row holding the reply-to address and
                    // sender name, found by matching SERVERID.
                    if(outgoing.containsTable("OutgoingMailAliases")) {
                        if (outJavaBasicRow != null) {
                            Criteria serverIdCriteria = new Criteria(Column.getColumn("OutgoingMailAliases", "SERVERID"), outJavaBasicRow.get("SERVERID"), QueryConstants.EQUAL);
                            Row outJavaBasicAliasRow = outgoing.getRow("OutgoingMailAliases", serverIdCriteria);
                            mailForm.setFromEmail(outJavaBasicAliasRow.getString("FROMEMAILID"));
                            mailForm.setSenderName(outJavaBasicAliasRow.getString("SENDERNAME"));
                        }
                        if (outJavaOauthRow != null) {
                            Criteria serverIdCriteria = new Criteria(Column.getColumn("OutgoingMailAliases", "SERVERID"), outJavaOauthRow.get("SERVERID"), QueryConstants.EQUAL);
                            Row outJavaOauthAliasRow = outgoing.getRow("OutgoingMailAliases", serverIdCriteria);
                            mailForm.setOutJavaOauthEmail(outJavaOauthAliasRow.getString("FROMEMAILID"));
                            mailForm.setOutJavaOauthSenderName(outJavaOauthAliasRow.getString("SENDERNAME"));
                        }
                        // The account hook runs only under an MSP license. Its body in this class
                        // is empty.
                        if(ServiceDeskUtil.isMSPLicense()) {
                            setAccountForOutgoingConfig(outgoing, mailForm);
                        }
                    }

                    // SMTP login rows exist only when authentication was configured. A missing
                    // basic login row leaves the username empty.
                    if(outgoing.containsTable("SMTPAuthLoginInfo")) {
                        if(outJavaBasicRow != null) {
                            Criteria serverIdCriteria = new Criteria(Column.getColumn("SMTPAuthLoginInfo", "SERVERID"), outJavaBasicRow.get("SERVERID"), QueryConstants.EQUAL);
                            Row outJavaBasicSmtpRow = outgoing.getRow("SMTPAuthLoginInfo", serverIdCriteria);
                            if(outJavaBasicSmtpRow != null){
                                mailForm.setSmtpUserName(outJavaBasicSmtpRow.getString("LOGINNAME"));
                            }
                        }
                        if (outJavaOauthRow != null) {
                            Criteria serverIdCriteria = new Criteria(Column.getColumn("SMTPAuthLoginInfo", "SERVERID"), outJavaOauthRow.get("SERVERID"), QueryConstants.EQUAL);
                            Row outJavaOauthSmtpRow = outgoing.getRow("SMTPAuthLoginInfo", serverIdCriteria);
                            mailForm.setOutJavaOauthUsername(outJavaOauthSmtpRow.getString("LOGINNAME"));
                        }
                    }
                    // Require-authentication is only ever set to "true" here. When
                    // isSMTPAuthRequired returns false, the form keeps whatever value it already
                    // held.
                    if(isSMTPAuthRequired(form)){
                        mailForm.setRequireAuthentication("true");
                    }
                } catch (Exception e) {
                    // A failure anywhere in this load is logged and shown as one generic alert.
                    // Fields set before the failure stay on the form.
                    logger.log(Level.SEVERE, "Exception while fetching and setting the incoming and outgoing mail details ", e);
                    MailUtilities.setFailureAlert(request, bnd.getString("sdp.admin.email.editmailsettings.failure"), true);
                }
            } else {
                // An outgoing protocol was submitted, so stored values are not loaded. Port, and
                // TLS when returned, for that protocol are looked up instead.
                try {
                    if (outAuthType.equals(MailAuthType.BASIC)) {
                        request.setAttribute("outgoingPort", MailUtilities.getInstance().getPort(outgoingEmailType, outAuthType, outgoingMailOption));
                        Boolean outgoingTls = MailUtilities.getInstance().getTLS(outgoingEmailType, outAuthType, outgoingMailOption);
                        if (outgoingTls != null) {
                            mailForm.setOutgoingTlsEnabled(outgoingTls.toString());
                        }
                    } else if (outAuthType.equals(MailAuthType.OAUTH)) {
                        request.setAttribute("outJavaOauthPort", MailUtilities.getInstance().getPort(outJavaOauthProto, outAuthType, outgoingMailOption));
                        // The OAuth tab gets its TLS flag from the same lookup as the port.
                        mailForm.setOutJavaOauthTls(MailUtilities.getInstance().getTLS(outJavaOauthProto, outAuthType, outgoingMailOption).toString());
                        if (outgoing.getRow("OutgoingMailServer", new Criteria(Column.getColumn("OutgoingMailServer", "AUTHTYPEID"), MailAuthType.oauthId(), QueryConstants.EQUAL)) != null) {
                            request.setAttribute("outJavaOauthClientSecret", "true");
                        }
                    }
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception while fetching the outgoing port ", e);
                    MailUtilities.setFailureAlert(request, MessageFormat.format(bnd.getString("sdp.admin.email.fetchport.failure"), outAuthType.equals(MailAuthType.BASIC) ? outgoingEmailType : outJavaOauthProto), true);
                }
            }
            request.setAttribute("editEmailForm", "true");// Flag to ensure that add or edit was done and not the form is directly loaded or called
        }

        //EWS Mail Server details if exists
        if(!incomingEWS.isEmpty() || !outgoingEWS.isEmpty()){
            //EWS INCOMING
            Row incEwsBasicRow = MailUtilities.getRowByAuthType(incomingEWS, "IncomingEWSServer", "AUTHTYPEID", MailAuthType.BASIC);
            Row incEwsOauthRow = MailUtilities.getRowByAuthType(incomingEWS, "IncomingEWSServer", "AUTHTYPEID", MailAuthType.OAUTH);
            if (setAuthType) {
                mailForm.setIncAuthType(incEwsOauthRow != null && incEwsOauthRow.getBoolean("ISENABLED") ? "oauth" : mailForm.getIncAuthType());
            }

            // Basic EWS keeps URL, address, username and proxy on one row. The password is not
            // read into the form.
            if (incEwsBasicRow != null) {
                mailForm.setIncomingEwsUrl(incEwsBasicRow.getString("SERVERURL"));
                mailForm.setIncomingEwsEmailAddress(incEwsBasicRow.getString("EMAILID"));
                mailForm.setIncomingEwsUsername(incEwsBasicRow.getString("USERNAME"));
                if (incEwsBasicRow.getLong("PROXYID") != null) {
                    mailForm.setIncEwsBasicProxyEnabled("true");
                }
            }

            // Each OAuth section reads client data from its own credential row and sets only a
            // flag for the secret.
            if (incEwsOauthRow != null) {
                Row oauthRow = OauthUtil.getInstance().getOauthCredentialRow(incEwsOauthRow.getLong("OAUTHCREDENTIALID"));
                mailForm.setIncEwsOauthClientId(oauthRow.getString("CLIENTID"));
                request.setAttribute("incEwsOauthClientSecret", "true");
                mailForm.setIncEwsOauthAuthUrl(oauthRow.getString("AUTHURL"));
                mailForm.setIncEwsOauthTokenUrl(oauthRow.getString("TOKENURL"));
                mailForm.setIncEwsOauthScope(oauthRow.getString("SCOPE"));
                mailForm.setIncEwsOauthGrantType(oauthRow.getString("OAUTHGRANTTYPE"));
                mailForm.setIncEwsOauthConnectUrl(incEwsOauthRow.getString("SERVERURL"));
                mailForm.setIncEwsOauthEmail(incEwsOauthRow.getString("EMAILID"));
                mailForm.setIncEwsOauthUsername(incEwsOauthRow.getString("USERNAME"));
                mailForm.setIncEwsOauthPrimaryEmail(incEwsOauthRow.getString("PRIMARYEMAIL"));
                if (incEwsOauthRow.getLong("PROXYID") != null) {
                    mailForm.setIncEwsOauthProxyEnabled("true");
                }
            }

            if (incomingEWS.containsTable("IncomingEWSServer")) {
                HashMap<String, Object> propsMap = MailUtilities.getInstance().getCommonMailProperties();
                mailForm.setFetchInterval(String.valueOf(propsMap.get("fetchinterval")));
                mailForm.setDisableNewRequest(String.valueOf(propsMap.get("disablenewrequest")));
                mailForm.setExceptionList(String.valueOf(propsMap.get("exceptionlist")));
                mailForm.setEnableDebug(String.valueOf(propsMap.get("maildebug")));
                mailForm.setMailDebugPeriodDays(String.valueOf(propsMap.get("MAIL_DEBUG_PERIOD_DAYS")));
                mailForm.setErrorFolderOption(String.valueOf(propsMap.get("ERRORFOLDERENABLED")));
                mailForm.setErrorFolderName((String) propsMap.get("ERRORFOLDERNAME"));
                mailForm.setErrorFolderThreshold(String.valueOf(propsMap.get("ERRORMAILSTHRESHOLD")));
                mailForm.setErrorNotification(String.valueOf(propsMap.get("ERRORMAILNOTIFICATIONENABLED")));
            }

            //EWS OUTGOING
            Row outEwsBasicRow = MailUtilities.getRowByAuthType(outgoingEWS, "OutgoingEWSServer", "AUTHTYPEID", MailAuthType.BASIC);
            Row outEwsOauthRow = MailUtilities.getRowByAuthType(outgoingEWS, "OutgoingEWSServer", "AUTHTYPEID", MailAuthType.OAUTH);
            // Same override rule for the outgoing tab.
            if (setAuthType) {
                mailForm.setOutAuthType(outEwsOauthRow != null && outEwsOauthRow.getBoolean("ISENABLED") ? "oauth" : mailForm.getOutAuthType());
            }

            if (outEwsBasicRow != null) {
                mailForm.setOutgoingEwsUrl(outEwsBasicRow.getString("SERVERURL"));
                mailForm.setOutgoingEwsUsername(outEwsBasicRow.getString("USERNAME"));
                if (outEwsBasicRow.getLong("PROXYID") != null) {
                    mailForm.setOutEwsBasicProxyEnabled("true");
                }
                // Outgoing EWS keeps the sender name and reply address on the server row itself,
                // with no alias table.
                mailForm.setEwsSendersName(outEwsBasicRow.getString("SENDERNAME"));
                mailForm.setEwsReplyAddress(outEwsBasicRow.getString("FROMEMAILID"));
            }

            if (outEwsOauthRow != null) {
                Row oauthRow = OauthUtil.getInstance().getOauthCredentialRow(outEwsOauthRow.getLong("OAUTHCREDENTIALID"));
                mailForm.setOutEwsOauthClientId(oauthRow.getString("CLIENTID"));
                request.setAttribute("outEwsOauthClientSecret", "true");
                mailForm.setOutEwsOauthAuthUrl(oauthRow.getString("AUTHURL"));
                mailForm.setOutEwsOauthTokenUrl(oauthRow.getString("TOKENURL"));
                mailForm.setOutEwsOauthScope(oauthRow.getString("SCOPE"));
                mailForm.setOutEwsOauthGrantType(oauthRow.getString("OAUTHGRANTTYPE"));
                mailForm.setOutEwsOauthConnectUrl(outEwsOauthRow.getString("SERVERURL"));
                mailForm.setOutEwsOauthUsername(outEwsOauthRow.getString("USERNAME"));
                mailForm.setOutEwsOauthSenderName(outEwsOauthRow.getString("SENDERNAME"));
                mailForm.setOutEwsOauthEmail(outEwsOauthRow.getString("FROMEMAILID"));
                if (outEwsOauthRow.getLong("PROXYID") != null) {
                    mailForm.setOutEwsOauthProxyEnabled("true");
                }
            }

            // The MSP account hook runs for EWS too, with the outgoing EWS data.
            if(ServiceDeskUtil.isMSPLicense()) {
                    setAccountForOutgoingConfig(outgoingEWS, mailForm);
            }
            request.setAttribute("editEmailForm","true");// Flag to ensure that add or edit was done and not the form is directly loaded
        }

        //MICROSOFT GRAPH Mail Server details if exists
        if(!incomingGraph.isEmpty() || !outgoingGraph.isEmpty()){
            Row incomingRow = incomingGraph.getRow("GraphMailServer"); //safely assuming that only one row will exist
            Row outgoingRow = outgoingGraph.getRow("GraphMailServer");

            if (incomingRow != null) {
                mailForm.setIncGraphEndpoint(incomingRow.getString("GRAPHENDPOINT"));
                mailForm.setIncGraphEmail(incomingRow.getString("EMAILID"));

                Row oauthRow = OauthUtil.getInstance().getOauthCredentialRow(incomingRow.getLong("OAUTHCREDENTIALID"));
                mailForm.setIncGraphOauthClientId(oauthRow.getString("CLIENTID"));
                request.setAttribute("incGraphOauthClientSecret", "true");
                mailForm.setIncGraphOauthAuthUrl(oauthRow.getString("AUTHURL"));
                mailForm.setIncGraphOauthTokenUrl(oauthRow.getString("TOKENURL"));
                mailForm.setIncGraphOauthScope(oauthRow.getString("SCOPE"));
                mailForm.setIncGraphOauthGrantType(oauthRow.getString("OAUTHGRANTTYPE"));
                mailForm.setIncGraphPrimaryEmail(incomingRow.getString("PRIMARYEMAIL"));
                if (incomingRow.getLong("PROXYID") != null) {
                    mailForm.setIncGraphOauthProxyEnabled("true");
                }
            }
            // Common properties are loaded again whenever incoming graph data exists, even when no
            // incoming graph row was found above.
            if (!incomingGraph.isEmpty()) { //set common mail properties when incoming graph mail settings are available
                HashMap<String, Object> propsMap = MailUtilities.getInstance().getCommonMailProperties();
                mailForm.setFetchInterval(String.valueOf(propsMap.get("fetchinterval")));
                mailForm.setDisableNewRequest(String.valueOf(propsMap.get("disablenewrequest")));
                mailForm.setExceptionList(String.valueOf(propsMap.get("exceptionlist")));
                mailForm.setEnableDebug(String.valueOf(propsMap.get("maildebug")));
                mailForm.setMailDebugPeriodDays(String.valueOf(propsMap.get("MAIL_DEBUG_PERIOD_DAYS")));
                mailForm.setErrorFolderOption(String.valueOf(propsMap.get("ERRORFOLDERENABLED")));
                mailForm.setErrorFolderName((String) propsMap.get("ERRORFOLDERNAME"));
                mailForm.setErrorFolderThreshold(String.valueOf(propsMap.get("ERRORMAILSTHRESHOLD")));
                mailForm.setErrorNotification(String.valueOf(propsMap.get("ERRORMAILNOTIFICATIONENABLED")));
            }
            if (outgoingRow != null) {
                mailForm.setOutGraphEndpoint(outgoingRow.getString("GRAPHENDPOINT"));
                mailForm.setOutGraphEmail(outgoingRow.getString("EMAILID"));

                Row oauthRow = OauthUtil.getInstance().getOauthCredentialRow(outgoingRow.getLong("OAUTHCREDENTIALID"));
                mailForm.setOutGraphOauthClientId(oauthRow.getString("CLIENTID"));
                request.setAttribute("outGraphOauthClientSecret", "true");
                mailForm.setOutGraphOauthAuthUrl(oauthRow.getString("AUTHURL"));
                mailForm.setOutGraphOauthTokenUrl(oauthRow.getString("TOKENURL"));
                mailForm.setOutGraphOauthScope(oauthRow.getString("SCOPE"));
                mailForm.setOutGraphOauthGrantType(oauthRow.getString("OAUTHGRANTTYPE"));
                if (outgoingRow.getLong("PROXYID") != null) {
                    mailForm.setOutGraphOauthProxyEnabled("true");
                }
            }
            request.setAttribute("editEmailForm","true");// Flag to ensure that add or edit was done and not the form is directly loaded
        }

        // In ESM context only the debug settings are refreshed from common properties, whatever
        // was loaded above.
        if (esmOperation) {
            HashMap<String, Object> propsMap = MailUtilities.getInstance().getCommonMailProperties();
            mailForm.setEnableDebug(String.valueOf(propsMap.get("maildebug")));
            mailForm.setMailDebugPeriodDays(String.valueOf(propsMap.get("MAIL_DEBUG_PERIOD_DAYS")));
        }

        // When no incoming server of any kind is stored, error notification defaults to on for a
        // first setup.
        if (incoming.isEmpty() && incomingEWS.isEmpty() && incomingGraph.isEmpty()) {
            mailForm.setErrorNotification("true");
        }
        //update after filling
        if (incomingEmailType != null || (incJavaOauthProto != null && !incJavaOauthProto.isEmpty())) {
            try {
                if (incAuthType.equals(MailAuthType.BASIC)) {
                    request.setAttribute("incomingPort", MailUtilities.getInstance().getPort(incomingEmailType, incAuthType, incomingMailOption));
                } else if (incAuthType.equals(MailAuthType.OAUTH)) {
                    request.setAttribute("incJavaOauthPort", MailUtilities.getInstance().getPort(incJavaOauthProto, incAuthType, incomingMailOption));
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while fetching the incoming port ", e);
                MailUtilities.setFailureAlert(request, MessageFormat.format(bnd.getString("sdp.admin.email.fetchport.failure"), incAuthType.equals(MailAuthType.BASIC) ? incomingEmailType : incJavaOauthProto), true);
            }
        }
        // On the outgoing side the TLS flag from the lookup is also written into the form,
        // replacing any stored value loaded above.
        if (outgoingEmailType != null || (outJavaOauthProto != null && !outJavaOauthProto.isEmpty())) {
            try {
                if (outAuthType.equals(MailAuthType.BASIC)) {
                    request.setAttribute("outgoingPort", MailUtilities.getInstance().getPort(outgoingEmailType, outAuthType, outgoingMailOption));
                    mailForm.setOutgoingTlsEnabled(MailUtilities.getInstance().getTLS(outgoingEmailType, outAuthType, outgoingMailOption).toString());
                } else if (outAuthType.equals(MailAuthType.OAUTH)) {
                    request.setAttribute("outJavaOauthPort", MailUtilities.getInstance().getPort(outJavaOauthProto, outAuthType, outgoingMailOption));
                    mailForm.setOutJavaOauthTls(MailUtilities.getInstance().getTLS(outJavaOauthProto, outAuthType, outgoingMailOption).toString());
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while fetching the outgoing port ", e);
                MailUtilities.setFailureAlert(request, MessageFormat.format(bnd.getString("sdp.admin.email.fetchport.failure"), outAuthType.equals(MailAuthType.BASIC) ? outgoingEmailType : outJavaOauthProto), true);
            }
        }

        // Mailparser settings are read from GlobalConfig rather than from the server tables.
        if(mailConfig != null && mailConfig.equalsIgnoreCase("mailparser")){
            populateMailConfigValues(mailForm);
        }
        // This mode answers in plain text with "success" or "failure" and never forwards. Invalid
        // input is sent to the auth error page instead.
        if ("updateDelimiters".equalsIgnoreCase(mode)) {
            String baseDelimiter="";
            PrintWriter pout = response.getWriter();
            response.setContentType("text/plain");
            response.setCharacterEncoding("UTF-8");
            try {
                baseDelimiter= request.getParameter("basedelimiter");
                // isValidChar returns true for an empty string, so the isEmpty check is what
                // rejects it. Allowed input is one to ten characters, each from the fixed symbol
                // set. For example "##" passes, "#a" fails on 'a', and an eleven-symbol value
                // fails the length check.
                boolean isMatch=isValidChar(baseDelimiter);
                logger.log(Level.INFO,"pattern match::{0}",isMatch);
                if(!isMatch || baseDelimiter.isEmpty() || baseDelimiter.length()>10){
                    response.sendRedirect("/jsp/AuthError.jsp?module=delimiter");
                    return null;
                }

                HashMap hashmap = new HashMap();
                hashmap.put("BaseDelimiter", baseDelimiter);
                logger.log(Level.INFO, "inside delimiter settings from emaildef :: {0}", baseDelimiter);
                // The new value goes through DelimiterUtil in a map under the key "BaseDelimiter".
                DelimiterUtil.getInstance().callForDelimiterUpdate(hashmap);
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Base Delimiter", "Base Delimiter \"" + baseDelimiter + "\" has updated.", "", 2, 2);
                pout.print("success");
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception occurred while updating delimiters", ex);
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Base Delimiter", "Error while updating Base Delimiter value: " + baseDelimiter, ex.toString(), 1, 2);
                // Any failure gives HTTP 500 and the body "failure", after a system-log entry with
                // the rejected value.
                response.setStatus(500);
                pout.print("failure");
            }
            pout.close();
            return null;
        }
        // Attributes for the page: the resolved section, plus the server kind and auth tab of that
        // section. Mailparser and delimiter get no option or auth attributes.
        request.setAttribute("mailType", mailConfig);
        if (mailConfig.equals("incoming")) {
            request.setAttribute("mailOption", mailForm.getIncomingMailOption());
            request.setAttribute("mailAuthType", mailForm.getIncAuthType());
        } else if (mailConfig.equals("outgoing")) {
            request.setAttribute("mailOption", mailForm.getOutgoingMailOption());
            request.setAttribute("mailAuthType", mailForm.getOutAuthType());
        }
        // Trust store modules and port details are sent for every section. null asks for details
        // without a filter argument.
        request.setAttribute("enabledCustomTrustStoreModules",MailUtilities.getInstance().getEnabledCustomTrustStoreModules());
        request.setAttribute("mailPortDetails", MailUtilities.getInstance().getMailPortDetailsJson(null));
        // The error folder flag is sent only for the incoming section.
        if ("incoming".equals(mailConfig)) {
            request.setAttribute("errorFolderConfigured", (Boolean) MailUtilities.getInstance().getCommonMailProperty("ERRORFOLDERENABLED"));
        }
        // ESM context has its own view name.
        return mapping.findForward(esmOperation ? "esmEmailPage" : "emailPage");
    }


    /**
     * Reads the section, server kinds and auth type from raw request parameters, not from the
     * form. For an OAuth save it sets OauthInitUri to the servlet path that starts authorisation,
     * then adds one alert: a failure when SameSite blocks the redirect, a warning when the
     * redirect URI does not suit the auth URL, or an info note.
     */
    protected void setAuthUriAndAlert(HttpServletRequest request) throws Exception {
        SDResourceBundle bnd = new SDResourceBundle(request);
        String mailConfig = request.getParameter("mailType");
        String incomingMailOption = request.getParameter("incomingMailOption");
        String outgoingMailOption = request.getParameter("outgoingMailOption");
        if ("incoming".equals(mailConfig) || "outgoing".equals(mailConfig)) {
            boolean isIncoming = "incoming".equals(mailConfig);

            if ("oauth".equals(isIncoming ? request.getParameter("incAuthType") : request.getParameter("outAuthType"))) {
                String mailType = isIncoming ? incomingMailOption : outgoingMailOption;

                MailUtilities.getInstance();
                // Example: outgoing javamail gives
                // "/servlet/OauthServlet?module=mail&isIncoming=false&mailType=javamail&esmDirectory=false"
                // when MailUtilities.isESMOperation() is false.
                String url = "/servlet/OauthServlet?module=mail&isIncoming="+isIncoming+
                             "&mailType="+mailType+"&esmDirectory="+MailUtilities.isESMOperation();
                request.setAttribute("OauthInitUri", url);

                // The OAuth redirect flow needs the SameSite cookie attribute to be "None"
                String sameSiteValue = SecurityUtil.getInstance().getSameSiteValue(request.getScheme().equalsIgnoreCase("http"));
                // A null value means nothing is configured and is let through. Any other value
                // except "None", ignoring case, removes the link and shows the SameSite failure
                // alert instead.
                if(sameSiteValue != null && !"None".equalsIgnoreCase(sameSiteValue)) {
                    String alertLink = "<a href='https://help.product.example/configurations/helpdesk/troubleshootingmailserver$samesite-cookie-attribute-issue' target='_blank' rel=\"noopener noreferrer\" class='text-link'>"+bnd.getString("sdp.admin.dcconfig.tools.knowmore")+"</a>";
                    MailUtilities.setFailureAlert(request , bnd.getString("auth.warning.samesite", new String[]{bnd.getString("common.mail.settings"), alertLink}));
                    request.removeAttribute("OauthInitUri");
                    return;
                }
                String authority = com.calvodex.servicedesk.authentication.oauth.util.OauthUtil.getRedirectUri().getAuthority();
                // The parameter name is built from direction and kind. For example, incoming ews
                // gives "incEwsOauthAuthUrl", and any kind other than javamail or ews maps to
                // "Graph". A missing parameter becomes "".
                String authUrl = request.getParameter((isIncoming ? "inc" : "out") + (mailType.equals("javamail") ? "Java" : (mailType.equals("ews") ? "Ews" : "Graph")) + "OauthAuthUrl");
                authUrl = authUrl == null ? "" :  authUrl;
                // Only the first matching substring check in the auth URL applies. The first warns
                // unless the redirect scheme starts with https. The second warns unless the
                // redirect authority ends in com, org, us or in; for example "host.example.in"
                // passes and "localhost:8080" warns.
                if (authUrl.contains("microsoft")  && !com.calvodex.servicedesk.authentication.oauth.util.OauthUtil.getRedirectUri().getScheme().startsWith("https")) {
                    MailUtilities.setWarningAlert(request, bnd.getString("auth.oauth.warning.redirecturl.invalid.exchange"));
                }
                else if (authUrl.contains("google") && !authority.endsWith("com") && !authority.endsWith("org") && !authority.endsWith("us") && !authority.endsWith("in")) {
                    MailUtilities.setWarningAlert(request, bnd.getString("auth.oauth.warning.redirecturl.invalid.google"));
                }
                else {
                    MailUtilities.setInfoAlert(request, bnd.getString("auth.oauth.common.redirect.info"));
                }
            }
        }
    }

    /**
     * Fetches tokens for a client-credentials grant right after a save, using the stored
     * credential, the server's proxy and its custom trust store module. Returns true on success.
     * Any exception is logged and shown as a failure alert, and false makes execute skip the
     * connectivity check.
     */
    private boolean obtainClientCredentialsTokens(HttpServletRequest request, boolean isIncoming, String mailType) throws Exception {
        SDResourceBundle bnd = new SDResourceBundle(request);
        try {
            Object credId = OauthMailUtil.getInstance().getOauthCredId(isIncoming, mailType);
            JSONObject oauthJson = OauthUtil.getInstance().getOauthClientJson(credId);
            Proxy proxy = MailUtilities.getProxy(isIncoming, mailType, MailAuthType.OAUTH);
            String trustStoreModule = MailUtilities.getInstance().getCustomTrustStoreModuleName(isIncoming ? "incoming" : "outgoing", mailType, MailAuthType.OAUTH);
            OauthUtil.getInstance().obtainTokensByClientCredentials(oauthJson, proxy, trustStoreModule);
            return true;
        }
        catch (Exception e) {
            // The mail type and the exception go in one parameter array, so the mail type fills
            // the {0} slot.
            logger.log(Level.SEVERE, "Failed to obtain client credentials tokens for mailType: {0}", new Object[]{mailType, e});
            MailUtilities.setFailureAlert(request, bnd.getString("auth.oauth.client.credentials.failure"));
        }
        return false;
    }

    /**
     * True when every character is one of the seven listed symbols. A string with no characters
     * returns true. indexOf gives -1 for a character not in the set, which is its only negative
     * result.
     */
    private boolean isValidChar(String delimiterValue) throws Exception{
        String allowedChars = "!@#$%^&" ;
        for(int i = 0 ; i < delimiterValue.length(); i++){
            Character char1 = delimiterValue.charAt(i);
            if(allowedChars.indexOf(char1) <= -1)
                return false;
        }
        return true;
    }

    /**
     * Rejects a submission that says the secret changed but sends it empty. When
     * changeClientSecret is not "true", an empty secret is fine because addOrUpdateOauthCred keeps
     * the stored one. execute matches the message text of the thrown exception.
     */
    private void checkClientSecret(String prefix, Properties oauthDetails) throws Exception {
        if ("true".equalsIgnoreCase(oauthDetails.getProperty("changeClientSecret")) && MailUtilities.isNullOrEmptyString(oauthDetails.getProperty(prefix + "ClientSecret"))) {
            logger.log(Level.INFO, "Client secret field is empty. Field::{0}", prefix + "ClientSecret");
            throw new Exception("Empty client secret");
        }
    }

    /**
     * Builds new rows for the chosen section and server kind in one DataObject, disables the other
     * servers of that direction and inserts the rows. It then records config history and, when
     * asked, turns SMTP authentication on. Returns the inserted DataObject, or null after setting
     * a failure alert when a required password is empty.
     */
    private DataObject addMailDetails( ActionForm form, HttpServletRequest request ) throws Exception {
        logger.entering("ConfigureIncomingEmailAction" , "addMailDetails" , form);
        boolean is_esm_operation = MDHThreadLocal.isESMDirectory();
        EMailDefForm mform = (EMailDefForm)form;
        StringBuilder incBuf = new StringBuilder();
        StringBuilder outBuf = new StringBuilder();
        // Both TLS values default to "false". Incoming TLS is taken from the form only for the
        // imaps type.
        String tlsEnabled = "false", outgoingTlsEnabled = "false";

        String incomingMailOption = mform.getIncomingMailOption();
        String outgoingMailOption = mform.getOutgoingMailOption();
        String mailConfig = mform.getMailType();
        // Port defaults of "110" and "25" are replaced from the form whenever the javamail branch
        // of that direction runs.
        String incomingHost = null , userName=null , toEmail=null, incomingEmailType=null, incomingPort="110", retainMailOnServer, outgoingEmailType=null, outgoingPort="25", altOutgoingHost=null;
        Long incomingPortID = 0L,outgoingPortID = 0L;
        String outgoingHost = null , senderName=null , userPwd=null, fromEmail=null, requireAuthentication=null, outgoingUserName=null, outgoingUserPwd=null;
        retainMailOnServer = "false";
        String outgoingUrl = null, ewsSendersName = null, ewsReplyAddress = null;
        String incEwsUrl=null, incemailid=null, incEwsUsername=null, incEwspwd=null;
        String incJavaBasicProxyEnabled = null, incEwsBasicProxyEnabled = null, outJavaBasicProxyEnabled = null, outEwsBasicProxyEnabled = null; 
        
        // Read once for the whole call. A row gets this id only when its own proxy checkbox is
        // "true".
        Long proxyId = getProxyId(); 
        
        String incGraphEndpoint=null, incGraphEmail=null;
        String outGraphEndpoint=null, outGraphEmail=null;
        boolean resetGraphClient = false;
        
        // Collects values for populateMailConfigHistory. "module", "new_mail_option" and
        // "new_auth_type" are filled as the branches run, and the OAuth helpers add credential
        // values.
        HashMap<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("operation","add");
        
        
        // Every new server, alias and login row joins this DataObject, so they are inserted
        // together at the end. OAuth credentials are the exception: addOrUpdateOauthCred inserts
        // them at once.
        DataObject dobj1 = ResourcesUtil.getInstance().constructDataObject();
        if(mailConfig!=null && mailConfig.equals("incoming")){
            // The auth type comes from the raw request parameter here, not from the form.
            MailAuthType incAuthType = MailAuthType.fromValue(request.getParameter("incAuthType"));
            if("javamail".equals(incomingMailOption)) {
            	if(incAuthType.equals(MailAuthType.BASIC)) {
            		incomingHost = mform.getIncomingHost();
                    userName=mform.getUserName();
                    toEmail=mform.getToEmail();
            	} else if(incAuthType.equals(MailAuthType.OAUTH)) {
            		incomingHost = mform.getIncJavaOauthHost();
                    userName=mform.getIncJavaOauthUsername();
                    toEmail=mform.getIncJavaOauthEmail();                    
            	}
                // The password field is cleared on the form right after reading, so it is not sent
                // back to the page.
                userPwd=mform.getUserPwd();
                mform.setUserPwd("");
                incomingEmailType=mform.getIncomingEmailType();
                incomingPort=mform.getIncomingPort();            
                incJavaBasicProxyEnabled = mform.getIncJavaBasicProxyEnabled();
                
                if(incomingEmailType.equals("imaps")){
                    tlsEnabled = mform.getTlsEnabled();               
                }
                // applyPortDetails returns the PORTID for this protocol, port and TLS combination.
                // It runs for both Java-mail tabs, using the basic-tab fields.
                incomingPortID = MailUtilities.getInstance().applyPortDetails(incomingEmailType,new Long(incomingPort), tlsEnabled, MailAuthType.BASIC); 
                // Audit text lists connection details but no password.
                incBuf.append("Incoming Mail Server Details ");
                

                if(incAuthType.equals(MailAuthType.BASIC)) {
                    incBuf.append("incomingHost: ").append(incomingHost).append(",");
                    incBuf.append("userName: ").append(userName).append(",");
                    incBuf.append("toEmail: ").append(toEmail).append(",");
                    incBuf.append("incomingEmailType:").append(incomingEmailType).append(",");
                    incBuf.append("incomingPort:").append(incomingPort).append(",");
                    incBuf.append("incomingPortID:").append(incomingPortID).append(",");
                } else if(incAuthType.equals(MailAuthType.OAUTH)) {
                	incBuf.append("incomingHost: ").append(mform.getIncJavaOauthHost()).append(",");
                	incBuf.append("userName: ").append(mform.getIncJavaOauthUsername()).append(",");
                	incBuf.append("toEmail: ").append(mform.getIncJavaOauthEmail()).append(",");
                	incBuf.append("Protocol:").append(mform.getIncJavaOauthPort()).append(",");
                	incBuf.append("Port:").append(mform.getIncJavaOauthPort()).append(",");
                	incBuf.append("Client ID:").append(mform.getIncJavaOauthClientId()).append(",");
                	incBuf.append("Auth URL:").append(mform.getIncJavaOauthAuthUrl()).append(",");
                	incBuf.append("Token URL:").append(mform.getIncJavaOauthTokenUrl()).append(",");
                	incBuf.append("Scope:").append(mform.getIncJavaOauthScope()).append(",");
                }
                
            }
            else if ("ews".equals(incomingMailOption)) {
            	if(incAuthType.equals(MailAuthType.BASIC)) {
            		incEwsUrl=mform.getIncomingEwsUrl();
            		incEwsUsername=mform.getIncomingEwsUsername();
            		incemailid=mform.getIncomingEwsEmailAddress();
            	} else if(incAuthType.equals(MailAuthType.OAUTH)) {
            		incEwsUrl=mform.getIncEwsOauthConnectUrl();
            		incEwsUsername=mform.getIncEwsOauthUsername();
            		incemailid=mform.getIncEwsOauthEmail();
            	}
                incEwspwd=mform.getIncomingEwsPassword();
                // EWS passwords arrive RSA-encrypted and are decrypted only when they are not
                // blank.
                if(incEwspwd !=null && !incEwspwd.trim().equals("")){
                    incEwspwd = SecurityUtil.getInstance().decryptDataWithRSA(incEwspwd);
                }
                incEwsBasicProxyEnabled = mform.getIncEwsBasicProxyEnabled();
                mform.setIncomingEwsPassword("");
                
                if(incAuthType.equals(MailAuthType.BASIC)) {
	                incBuf.append("incomingURL: ").append(incEwsUrl).append(",");
	                incBuf.append("incomingEwsEmailAddress: ").append(incemailid).append(",");
	                incBuf.append("userName: ").append(incEwsUsername).append(",");
                } else if(incAuthType.equals(MailAuthType.OAUTH)) {
                	incBuf.append("incomingURL: ").append(mform.getIncEwsOauthAuthUrl()).append(",");
	                incBuf.append("incomingEwsEmailAddress: ").append(mform.getIncEwsOauthEmail()).append(",");
	                incBuf.append("userName: ").append(mform.getIncEwsOauthUsername()).append(",");
	                incBuf.append("Client ID:").append(mform.getIncEwsOauthClientId()).append(",");
	                incBuf.append("Auth URL:").append(mform.getIncEwsOauthAuthUrl()).append(",");
	                incBuf.append("Token URL:").append(mform.getIncEwsOauthTokenUrl()).append(",");
	                incBuf.append("Scope:").append(mform.getIncEwsOauthScope()).append(",");
                }
            }
            else if ("graph".equals(incomingMailOption)) {
            	incGraphEndpoint = mform.getIncGraphEndpoint();
            	incGraphEmail = mform.getIncGraphEmail();
            	
                incBuf.append("Graph Endpoint : ").append(incGraphEndpoint).append(",");
                incBuf.append("Email : ").append(incGraphEmail).append(",");
                
                incBuf.append("Client Id : ").append(mform.getIncGraphOauthClientId()).append(",");
                incBuf.append("Auth url : ").append(mform.getIncGraphOauthAuthUrl()).append(",");
                incBuf.append("Token url : ").append(mform.getIncGraphOauthTokenUrl()).append(",");
                incBuf.append("Scope : ").append(mform.getIncGraphOauthScope()).append(",");
            }
            // Retain-mail is read for every incoming kind, but only the basic Java-mail row stores
            // it.
            retainMailOnServer = mform.getRetainMailOnServer();

            incBuf.append("fetchInterval: ").append(mform.getFetchInterval()).append(",");
            incBuf.append("disableNewRequest:").append(mform.getDisableNewRequest()).append(",");
            incBuf.append("enableDebug:").append(mform.getEnableDebug()).append(",");
            incBuf.append("mailDebugPeriodDays: ").append(mform.getMailDebugPeriodDays()).append(",");

            incBuf.append("exceptionList: ").append(mform.getExceptionList()).append(",");
            incBuf.append("errorFolderOption: ").append(mform.getErrorFolderOption()).append(",");
            incBuf.append("errorFolderName: ").append(mform.getErrorFolderName()).append(",");
            incBuf.append("errorFolderThreshold: ").append(mform.getErrorFolderThreshold()).append(",");
            incBuf.append("errorMailNotification: ").append(mform.getErrorNotification()).append(",");

            incBuf.append("retainMailOnServer:").append(retainMailOnServer).append(",");

        	// The new option and auth type go to history for every incoming add.
        	paramsMap.put("new_mail_option", incomingMailOption);
        	paramsMap.put("new_auth_type", incAuthType);
        	
            if("javamail".equals(incomingMailOption)) {
            	
            	paramsMap.put("module", "incoming_javamail");
            	if(incAuthType.equals(MailAuthType.BASIC)) {
	            	// Basic Java-mail needs a password on add. An empty one sets the alert and
	            	// returns null before any server row is built.
	            	if((userPwd==null) || (userPwd!=null && userPwd.equals(""))){
	                    MailUtilities.setFailureAlert( request , new SDResourceBundle(request).getString("sdp.admin.emailsettings.emptypassworderror") , true);
	                    logger.log(Level.INFO, "Password is Empty");
	                    return null;
	                }
	                // The decrypted password is what the row stores.
	                userPwd = SecurityUtil.getInstance().decryptDataWithRSA(userPwd);
	                Row r_org = new Row("IncomingMailServer");
	                r_org.set("AUTHTYPEID", MailAuthType.basicId());
	                r_org.set("HOSTNAME", incomingHost);
	                r_org.set("USERNAME",userName);
	                r_org.set("USERPWD", userPwd);
	                r_org.set("RETAINMAIL", Boolean.parseBoolean(retainMailOnServer));
	                r_org.set("PORTID", incomingPortID);
	                r_org.set("ISENABLED", true);
	                // The proxy is attached only when one exists and the basic checkbox value is
	                // "true".
	                if(proxyId != null && "true".equals(incJavaBasicProxyEnabled)) {
	                	r_org.set("PROXYID", proxyId);
	                } else {
	                	r_org.set("PROXYID", null);
	                }
	                dobj1.addRow(r_org);
	                // SERVERID is read from the row after addRow. setAliasesMail deletes stored
	                // aliases only when that id is a Long or String, then adds one alias row per
	                // address to this DataObject.
	                setAliasesMail(toEmail, r_org.get("SERVERID"), dobj1);
	                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Incoming Email Settings", incBuf.toString(), "", 2, 1);
            	} else if(incAuthType.equals(MailAuthType.OAUTH)) {
            		// OAuth rows, their credential and aliases are built by the helper into the
            		// same DataObject.
            		handleIncJavaOauth(request, dobj1, paramsMap);
            	}
                // Disables every other incoming server and re-enables the stored Java-mail row of
                // this auth type, if one exists.
                disableExcept(true, "java", incAuthType, dobj1, form);
             
            }
            else if ("ews".equals(incomingMailOption)) {
            	paramsMap.put("module", "incoming_ewsmail");
            	if(incAuthType.equals(MailAuthType.BASIC)) {
	                Row r_org = new Row("IncomingEWSServer");
					r_org.set("AUTHTYPEID", MailAuthType.basicId());
					r_org.set("SERVERURL", incEwsUrl);
	                // EWS keeps its addresses as one string in EMAILID rather than in alias rows.
	                r_org.set("EMAILID",MailUtilities.getInstance().getAliasesAsString(incemailid));
	                r_org.set("USERNAME",incEwsUsername);
	                r_org.set("USERPWD",incEwspwd);
	                r_org.set("ISENABLED",true);
	                if(proxyId != null && "true".equals(incEwsBasicProxyEnabled)) {
	                	r_org.set("PROXYID", proxyId);
	                } else {
	                	r_org.set("PROXYID", null);
	                }
	                dobj1.addRow(r_org);
	                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Incoming EWS Email Settings", incBuf.toString(), "", 2, 1);
            	} else if(incAuthType.equals(MailAuthType.OAUTH)) {
            		handleIncEwsOauth(request, dobj1, paramsMap);
            	}
                disableExcept(true, "ews", incAuthType, dobj1, form);
             
            }
            else if ("graph".equals(incomingMailOption)) {
            	// A graph row is always an OAuth configuration, so there is no basic branch.
            	paramsMap.put("module", "incoming_graphmail");
            	
            	Row graphRow = new Row("GraphMailServer");
				graphRow.set("GRAPHENDPOINT", incGraphEndpoint);
				graphRow.set("EMAILID",MailUtilities.getInstance().getAliasesAsString(incGraphEmail));
				graphRow.set("PRIMARYEMAIL",mform.getIncGraphPrimaryEmail());
				graphRow.set("ISENABLED",true);
				if(proxyId != null && "true".equals(mform.getIncGraphOauthProxyEnabled())) {
	                graphRow.set("PROXYID", proxyId);
	            } else {
	                graphRow.set("PROXYID", null);
	            }
				
				String prefix = "incGraphOauth";
				// The OAuth fields are read from request parameters starting with the prefix, not
				// from the form.
				Properties oauthDetails = MailUtilities.extractOauthPropsFromRequest(request, prefix);
				checkClientSecret(prefix, oauthDetails);
	        	// A new graph row has no credential id, so addOrUpdateOauthCred inserts a new
	        	// credential at once. Its CREDENTIALID is then copied into the graph row.
	        	Row oauthRow = addOrUpdateOauthCred(dobj1, oauthDetails, prefix, graphRow.getLong("OAUTHCREDENTIALID"), paramsMap);
	        	graphRow.set("OAUTHCREDENTIALID", oauthRow.getLong("CREDENTIALID"));
				dobj1.addRow(graphRow);
				
				ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Incoming Email Settings", incBuf.toString(), "", 2, 1);
				// null auth type: for graph, disableExcept turns off the Java-mail and EWS rows
				// and re-enables nothing, since the new graph row is saved enabled.
				disableExcept(true, "graph", null, dobj1, form);
				// Tells the page a graph client secret is now stored.
				request.setAttribute(prefix+"ClientSecret", "true");
				resetGraphClient = true;
            }
             // Common incoming properties such as fetch interval and error folder are saved on
             // every incoming add, whatever the server kind.
             MailUtilities.getInstance().setCommonMailProperties(mform);
         }

        if(mailConfig!=null && mailConfig.equals("outgoing")){
        	// The outgoing auth type also comes from the raw request parameter.
        	MailAuthType outAuthType = MailAuthType.fromValue(request.getParameter("outAuthType"));
        	if("javamail".equals(outgoingMailOption)) {
        		outgoingHost = mform.getOutgoingHost();
                senderName=mform.getSenderName();
                fromEmail=mform.getFromEmail();
                outgoingEmailType=mform.getOutgoingEmailType();
                outgoingPort=mform.getOutgoingPort();
                altOutgoingHost=mform.getAltOutgoingHost();
                requireAuthentication=mform.getRequireAuthentication();
                outgoingTlsEnabled=mform.getOutgoingTlsEnabled();
                outJavaBasicProxyEnabled = mform.getOutJavaBasicProxyEnabled();
                // The basic-tab port record is created for javamail even when the OAuth tab is
                // saved.
                outgoingPortID = MailUtilities.getInstance().applyPortDetails(outgoingEmailType,new Long(outgoingPort), outgoingTlsEnabled, MailAuthType.BASIC);
                
                if(outAuthType.equals(MailAuthType.BASIC)) {
	                outBuf.append("Server Name / IP Address: ").append(outgoingHost).append(",");
	                outBuf.append("senderName: ").append(senderName).append(",");
	                outBuf.append("fromEmail: ").append(fromEmail).append(",");
	                outBuf.append("outgoingEmailType:").append(outgoingEmailType).append(",");
	                outBuf.append("outgoingPort:").append(outgoingPort).append(",");
	                outBuf.append("Alternate Server Name / IP Address:").append(altOutgoingHost).append(",");
	                outBuf.append("Outgoing main req Authentication:").append(requireAuthentication);
	                outBuf.append("outgoingPortID:").append(outgoingPortID);
                } else if(outAuthType.equals(MailAuthType.OAUTH)) {
                	 outBuf.append("Server Name / IP Address: ").append(mform.getOutJavaOauthHost()).append(",");
 	                outBuf.append("senderName: ").append(mform.getOutJavaOauthSenderName()).append(",");
 	                outBuf.append("fromEmail: ").append(mform.getOutJavaOauthEmail()).append(",");
 	                outBuf.append("outgoingProtocol:").append(mform.getOutJavaOauthProto()).append(",");
 	                outBuf.append("outgoingPort:").append(mform.getOutJavaOauthPort()).append(",");
 	                outBuf.append("Alternate Server Name / IP Address:").append(mform.getOutJavaOauthAltHost()).append(",");
 	                outBuf.append("Client ID:").append(mform.getOutJavaOauthClientId()).append(",");
 	                outBuf.append("Auth URL:").append(mform.getOutJavaOauthAuthUrl()).append(",");
 	                outBuf.append("Token URL:").append(mform.getOutJavaOauthTokenUrl()).append(",");
 	                outBuf.append("Scope:").append(mform.getOutJavaOauthScope()).append(",");
                }
        	} else if("ews".equals(outgoingMailOption)) {
        		outgoingUrl = mform.getOutgoingEwsUrl();
            	outgoingUserName = mform.getOutgoingEwsUsername();
            	// The EWS password is decrypted only when not blank, then cleared from the form.
            	outgoingUserPwd = mform.getOutgoingEwsPassword();
            	if(outgoingUserPwd != null && !outgoingUserPwd.trim().equals("")){
                    outgoingUserPwd = SecurityUtil.getInstance().decryptDataWithRSA(outgoingUserPwd);
                }
            	mform.setOutgoingEwsPassword("");
            	ewsSendersName = mform.getEwsSendersName();
            	ewsReplyAddress = mform.getEwsReplyAddress();  
            	outEwsBasicProxyEnabled = mform.getOutEwsBasicProxyEnabled();
        		
        		if(outAuthType.equals(MailAuthType.BASIC)) {
	        		outBuf.append("outgoingUrl: ").append(outgoingUrl).append(",");
	        		outBuf.append("userName: ").append(outgoingUserName).append(",");
	        		outBuf.append("senderName: ").append(ewsSendersName).append(",");
	        		outBuf.append("replyAddress: ").append(ewsReplyAddress).append(",");
        		} else if(outAuthType.equals(MailAuthType.OAUTH)) {
        			outBuf.append("outgoingUrl: ").append(mform.getOutEwsOauthConnectUrl()).append(",");
	        		outBuf.append("userName: ").append(mform.getOutEwsOauthUsername()).append(",");
	        		outBuf.append("senderName: ").append(mform.getOutEwsOauthSenderName()).append(",");
	        		outBuf.append("replyAddress: ").append(mform.getOutEwsOauthEmail()).append(",");
	        		
	        		outBuf.append("Client ID:").append(mform.getOutEwsOauthClientId()).append(",");
	                outBuf.append("Auth URL:").append(mform.getOutEwsOauthAuthUrl()).append(",");
	                outBuf.append("Token URL:").append(mform.getOutEwsOauthTokenUrl()).append(",");
	                outBuf.append("Scope:").append(mform.getOutEwsOauthScope()).append(",");
        		}
            	
        	} else if ("graph".equals(outgoingMailOption)) {
        		outGraphEndpoint = mform.getOutGraphEndpoint();
            	outGraphEmail = mform.getOutGraphEmail();
            	
                outBuf.append("Graph endpoint : ").append(outGraphEndpoint).append(",");
                outBuf.append("Reply to : ").append(outGraphEmail).append(",");
                
                outBuf.append("Client Id : ").append(mform.getOutGraphOauthClientId()).append(",");
                outBuf.append("Auth url : ").append(mform.getOutGraphOauthAuthUrl()).append(",");
                outBuf.append("Token url : ").append(mform.getOutGraphOauthTokenUrl()).append(",");
                outBuf.append("Scope : ").append(mform.getOutGraphOauthScope()).append(",");
        	}
        	
        	
        	// The new option and auth type go to history for every outgoing add.
        	paramsMap.put("new_mail_option",outgoingMailOption);
        	paramsMap.put("new_auth_type", outAuthType);
        	
        	if("javamail".equals(outgoingMailOption)) {
        		paramsMap.put("module", "outgoing_javamail");
        		if(outAuthType.equals(MailAuthType.BASIC)) {
	                // A basic outgoing server gets its server row plus one alias row with the
	                // reply address and sender name.
	                Row r_address = new Row("OutgoingMailServer");
	                r_address.set("AUTHTYPEID", MailAuthType.basicId());
	                r_address.set("HOSTNAME", outgoingHost);
	                r_address.set("ALTERNATEHOSTNAME", altOutgoingHost);
	                r_address.set("PORTID",outgoingPortID);
	                r_address.set("ISENABLED",true);
	                if(proxyId != null && "true".equals(outJavaBasicProxyEnabled)) {
	                	r_address.set("PROXYID", proxyId);
	                } else {
	                	r_address.set("PROXYID", null);
	                }
	                dobj1.addRow(r_address);
	
	                Row r_contact = new Row("OutgoingMailAliases");
	                // The alias row takes its SERVERID from the server row in the same DataObject.
	                r_contact.set("SERVERID",r_address.get("SERVERID"));
	                r_contact.set("FROMEMAILID", fromEmail);
	                r_contact.set("SENDERNAME", senderName);
	                dobj1.addRow(r_contact);
	
	                // Login rows are created only when authentication is required. The password
	                // sits in a separate PasswordInfo row, and the login row refers to it by
	                // PASSWORDID.
	                if("true".equals(requireAuthentication)){
	                    String smtpUserName=mform.getSmtpUserName();
	                    String smtpPassword=mform.getSmtpPassword();
	                    // Only trimmed, so a password of spaces counts as empty below.
	                    if(smtpPassword != null) {
	                        smtpPassword = smtpPassword.trim();
	                    }
	                    mform.setSmtpPassword("");
	
	                    // An empty SMTP password stops the add with an alert and a null result.
	                    if( (smtpPassword==null) || (smtpPassword!=null && smtpPassword.equals("")) ){
	                        MailUtilities.setFailureAlert(request, new SDResourceBundle(request).getString("sdp.admin.emailsettings.emptypassworderror"), true);
	                        logger.log(Level.INFO, "Password is Empty");
	                        return null;
	                    }
	
	                    smtpPassword = SecurityUtil.getInstance().decryptDataWithRSA(smtpPassword);
	
	                    Row r_passWord = new Row("PasswordInfo");
	                    r_passWord.set("DOMAINPASSWORD" , smtpPassword);
	
	                    Row r_login = new Row("SMTPAuthLoginInfo");
	                    r_login.set("SERVERID", r_address.get("SERVERID"));
	                    r_login.set("LOGINNAME", smtpUserName);
	                    r_login.set("PASSWORDID", r_passWord.get("PASSWORDID"));
	
	                    dobj1.addRow(r_login);
	                    dobj1.addRow(r_passWord);
	                    // The outgoing audit entry is written only when authentication is
	                    // required.
	                    ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Outgoing Email Settings", outBuf.toString(), "", 2, 1);
	                }
        		} else if(outAuthType.equals(MailAuthType.OAUTH)) {
        			handleOutJavaOauth(request, dobj1, paramsMap);
        		}
                // Disables every other outgoing server, then re-enables the stored Java-mail row
                // of the chosen auth type, if one exists.
                disableExcept(false, "java", outAuthType, dobj1, form);
        	}
        	else if ("ews".equals(outgoingMailOption)) {
        		paramsMap.put("module", "outgoing_ewsmail");
        		
        		if(outAuthType.equals(MailAuthType.BASIC)) {
	                Row r_org = new Row("OutgoingEWSServer");
					r_org.set("AUTHTYPEID", MailAuthType.basicId());
					r_org.set("SERVERURL",outgoingUrl);
	                r_org.set("USERNAME",outgoingUserName);
	                r_org.set("USERPWD",outgoingUserPwd);
	                r_org.set("ISENABLED",true);
	                r_org.set("SENDERNAME",ewsSendersName);
	                r_org.set("FROMEMAILID",ewsReplyAddress);
	                if(proxyId != null && "true".equals(outEwsBasicProxyEnabled)) {
	                	r_org.set("PROXYID", proxyId);
	                } else {
	                	r_org.set("PROXYID", null);
	                }
	                dobj1.addRow(r_org);
	                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Outgoing EWS Email Settings", outBuf.toString(), "", 2, 1);
        		} else if(outAuthType.equals(MailAuthType.OAUTH)) {
        			handleOutEwsOauth(request, dobj1, paramsMap);
        		}
                // Same disabling rule for EWS.
                disableExcept(false, "ews", outAuthType, dobj1, form);

        	} else if("graph".equals(outgoingMailOption)) {
        		paramsMap.put("module", "outgoing_graphmail");
        		Row graphRow = new Row("GraphMailServer");
        		graphRow.set("GRAPHENDPOINT", outGraphEndpoint);
        		graphRow.set("EMAILID",outGraphEmail);
        		graphRow.set("ISENABLED",true);
        		// New outgoing graph rows start marked as not yet validated, as do outgoing OAuth
        		// rows in the helpers.
        		graphRow.set("IS_VALID_CONFIGURATION",false);
        		graphRow.set("ISINCOMING",false);
        		
        		if(proxyId != null && "true".equals(mform.getOutGraphOauthProxyEnabled())) {
                	graphRow.set("PROXYID", proxyId);
                } else {
                	graphRow.set("PROXYID", null);
                }
        		
        		String prefix = "outGraphOauth";
				Properties oauthDetails = MailUtilities.extractOauthPropsFromRequest(request, prefix);
				checkClientSecret(prefix, oauthDetails);
				
				Row oauthRow = addOrUpdateOauthCred(dobj1, oauthDetails, prefix, graphRow.getLong("OAUTHCREDENTIALID"), paramsMap);
				graphRow.set("OAUTHCREDENTIALID", oauthRow.getLong("CREDENTIALID"));
				
				dobj1.addRow(graphRow);
				
				ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Outgoing Email Settings", outBuf.toString(), "", 2, 1);
				disableExcept(false, "graph", null, dobj1, form);
				
				resetGraphClient = true;
				request.setAttribute(prefix+"ClientSecret", "true");
        	}
        	
                // Common properties are saved on the outgoing side only in ESM context.
                if (is_esm_operation) {
                    MailUtilities.getInstance().setCommonMailProperties(mform);
                }
        }
        DataObject addOrgDO = null;
        // ESM context inserts through the all-portal persistence with notification. Otherwise
        // ResourcesUtil inserts into the current portal.
        if (is_esm_operation) {
            addOrgDO = SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITH_NOTIFICATION.add(dobj1);
        } else {
            addOrgDO = ResourcesUtil.getInstance().add(dobj1);
        }
        logger.exiting("ConfigureIncomingEmailAction", "addMailDetails", addOrgDO);
        // The SMTP auth flag goes to history only at this point, after the insert.
        paramsMap.put("new_authentication_required", "true".equals(requireAuthentication));
        // No old state is passed, because nothing existed before an add.
        MailUtilities.getInstance().populateMailConfigHistory(null, addOrgDO, paramsMap);
        // SMTP authentication is only turned on here, never off. The update path sets it both
        // ways.
        if("true".equals(requireAuthentication)) {
            MailUtilities.getInstance().setSMTPAuthentication(true);
        }
        return addOrgDO;
    }


    
    private boolean updateMailDetails(ActionForm form, HttpServletRequest request) throws Exception {

        // Edits the stored rows for the chosen server kind and direction, or builds them when the
        // matching row is missing. It then disables the others and saves. History gets copies
        // taken before and after the edits. Returns true when the persistence call returned a
        // DataObject, and false early, after an alert, when a changed password is empty.
        logger.entering("ConfigureIncomingEmailAction", "updateMailDetails", form);
        boolean esmOperation = MDHThreadLocal.isESMDirectory();
        EMailDefForm mailForm = (EMailDefForm) form;
        StringBuilder incBuf = new StringBuilder();
        StringBuilder outBuf = new StringBuilder();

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
        outgoingPort = "25";
        String outgoingUrl = null;
        String outgoingUserName = null;
        String outgoingUserPwd = null;
        String ewsSenderName = null;
        String ewsReplyAddress = null;

        // These flags say whether the user typed a new password. When they are not "true", the
        // stored passwords are left untouched.
        String smtpPwdChanged = request.getParameter("changePwdSmtp");
        String pwdChanged = request.getParameter("changePwd");

        String incomingMailOption = mailForm.getIncomingMailOption();
        String outgoingMailOption = mailForm.getOutgoingMailOption();
        String mailConfig = mailForm.getMailType();
        
        String incomingJavaBasicProxyEnabled = null; String incomingEwsBasicProxyEnabled = null;
        String outgoingJavaBasicProxyEnabled=null; String outgoingEwsBasicProxyEnabled = null;
        Long proxyId = getProxyId();
        String incGraphEndpoint = null;
        String incGraphEmail = null;
        String outGraphEndpoint = null;
        String outGraphEmail = null;
        
        boolean resetGraphClient = false;
        
        boolean isUpdated = false;
        String logmsg = "";
        
        DataObject editEmailDO = null;
        DataObject oldDO = null;
        DataObject editOutgoingDO = null;
        DataObject oldOutgoingDO = null;
        // "operation" starts as "edit" and becomes "add" wherever a needed row is missing and
        // created.
        HashMap<String,Object> paramsMap = new HashMap();
        paramsMap.put("operation", "edit");
        
        if (mailConfig != null && mailConfig.equals("incoming")) {

            MailAuthType incAuthType = MailAuthType.fromValue(request.getParameter("incAuthType"));
            
            // The old server kind and auth type come from the enabled row and are used only for
            // history. Graph is always counted as OAuth.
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
            
            // Protocol details of the stored incoming Java-mail row with the submitted auth type
            // go into history. They are read whatever server kind is being saved.
            Row incomingRow = DataAccessUtil.getInstance().get("IncomingMailServer", new Criteria(Column.getColumn("IncomingMailServer", "AUTHTYPEID"), MailAuthType.getId(incAuthType), QueryConstants.EQUAL)).getRow("IncomingMailServer");
            if(incomingRow != null) {
                MailUtilities.getInstance().getProtocolDetails(incomingRow.getLong("PORTID"), paramsMap, true);
            }
            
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
                

                userPwd = mailForm.getUserPwd();
                // On update a blank password is kept blank. It is stored only when changePwd is
                // "true" and it is not empty.
                if (userPwd != null && !userPwd.trim().equals("")) {
                    userPwd = SecurityUtil.getInstance().decryptDataWithRSA(userPwd);
                }
                mailForm.setUserPwd("");
                incomingPort = mailForm.getIncomingPort();
                incomingEmailType = mailForm.getIncomingEmailType();
                incomingJavaBasicProxyEnabled = mailForm.getIncJavaBasicProxyEnabled();
                if (incomingEmailType.equals("imaps")) { 
                    tlsEnabled = mailForm.getTlsEnabled();
                    logger.log(Level.INFO, "tlsEnabled form component in updateMailDetails is {0} ", tlsEnabled);
                }
                // The basic-tab port record is created for javamail on every incoming update, as
                // in add.
                incomingPortID = MailUtilities.getInstance().applyPortDetails(incomingEmailType, new Long(incomingPort), tlsEnabled, MailAuthType.BASIC);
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
            retainMailOnServer = mailForm.getRetainMailOnServer();
            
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

            // Mail fetching is stopped before incoming settings change, and the logged reason says
            // the user changed the configuration.
            if (MailUtilities.getInstance().isMailFetchingScheduleRunning()) {
                logger.log(Level.INFO, "Stopping the mail fetching schedule as user saves the incoming mail settings");
                String logMessage = "Fetching stopped due to configuration changes by the user from UI";
                MailUtilities.getInstance().stopMailFetchingSchedule(logMessage);
            }

            if (("javamail").equals(incomingMailOption)) {
                paramsMap.put("module", "incoming_javamail");
                // editEmailDO holds the current rows and oldDO is a clone taken before any edit,
                // so history can compare the two.
                editEmailDO = DataAccessUtil.getInstance().get(incomingTables, (Criteria) null);
                oldDO = (DataObject) editEmailDO.clone();
                Criteria incJavaBasicCriteria = new Criteria(Column.getColumn("IncomingMailServer", "AUTHTYPEID"), MailAuthType.basicId(), QueryConstants.EQUAL);
                Row incJavaBasicRow = editEmailDO.getRow("IncomingMailServer", incJavaBasicCriteria);
                // Three cases: an existing basic row is edited in place, a missing basic row is
                // created with one alias row, and OAuth goes through the helper.
                if(incJavaBasicRow != null && incAuthType.equals(MailAuthType.BASIC)) {
                    if (editEmailDO.containsTable("IncomingMailServer")) {
                        incJavaBasicRow.set("HOSTNAME", incomingHost);
                        incJavaBasicRow.set("USERNAME", userName);
                        // When changePwd is "true", an empty decrypted password returns false with
                        // an alert, before anything is saved.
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
                        if(proxyId != null && "true".equals(incomingJavaBasicProxyEnabled)) {
                            incJavaBasicRow.set("PROXYID", proxyId);
                        }else{
                            incJavaBasicRow.set("PROXYID", null);
                        }
                    }
                    // Aliases are replaced only when the fetched DataObject includes the alias
                    // table.
                    if (editEmailDO.containsTable("IncomingMailAliases")) {
                        setAliasesMail(toEmail, incJavaBasicRow.getLong("SERVERID"), editEmailDO);
                    }
                } else if (incJavaBasicRow == null && incAuthType.equals(MailAuthType.BASIC)){
                    // History records this update as an add because the row did not exist.
                    paramsMap.put("operation", "add");
                    logger.log(Level.FINE, "The incomingServer details is not present in DB. Hence creating a new Row");
                    //NewEntry
                    Row r_org = new Row("IncomingMailServer");
                    r_org.set("AUTHTYPEID", MailAuthType.basicId());
                    r_org.set("HOSTNAME", incomingHost);
                    r_org.set("USERNAME", userName);
                    r_org.set("USERPWD", userPwd); 
                    r_org.set("RETAINMAIL", Boolean.valueOf(retainMailOnServer));
                    r_org.set("PORTID", incomingPortID);
                    r_org.set("ISENABLED", true);
                    if(proxyId != null && "true".equals(incomingJavaBasicProxyEnabled)) {
                        r_org.set("PROXYID", proxyId);
                    }else{
                        r_org.set("PROXYID", null);
                    }
                    editEmailDO.addRow(r_org);
                    // A new row gets one alias row holding the submitted string as entered. The
                    // edit path splits it through setAliasesMail.
                    Row r_org_address = new Row("IncomingMailAliases");
                    r_org_address.set("SERVERID", r_org.get("SERVERID"));
                    r_org_address.set("EMAILID", toEmail);
                    editEmailDO.addRow(r_org_address);
                } else if(incAuthType.equals(MailAuthType.OAUTH)) {
                    handleIncJavaOauth(request, editEmailDO, paramsMap);
                }
                // Disables all other incoming servers and re-enables the stored Java-mail row of
                // this auth type.
                disableExcept(true, "java", incAuthType, editEmailDO, mailForm);
            } else if ("ews".equals(incomingMailOption)) {
                paramsMap.put("module", "incoming_ewsmail");
                editEmailDO = DataAccessUtil.getInstance().get("IncomingEWSServer", (Criteria) null);
                oldDO = (DataObject) editEmailDO.clone();
                Criteria incEwsBasicCriteria = new Criteria(Column.getColumn("IncomingEWSServer", "AUTHTYPEID"), MailAuthType.basicId(), QueryConstants.EQUAL);
                Row incEwsBasicRow = editEmailDO.getRow("IncomingEWSServer", incEwsBasicCriteria);
                if(incEwsBasicRow != null && incAuthType.equals(MailAuthType.BASIC)) {
                    incEwsBasicRow.set("SERVERURL", incomingUrl);
                    incEwsBasicRow.set("EMAILID", MailUtilities.getInstance().getAliasesAsString(incomingEwsEmailAddress));
                    incEwsBasicRow.set("USERNAME", incomingUserName);
                    incEwsBasicRow.set("AUTHTYPEID", MailAuthType.basicId());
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
                    // A missing EWS basic row replaces the fetched DataObject with an empty one,
                    // so the update call writes only the new row.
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
                // Graph starts from the stored incoming graph rows. An empty result switches to
                // adding a new row.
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
                graphRow.set("EMAILID", MailUtilities.getInstance().getAliasesAsString(incGraphEmail));
                graphRow.set("PRIMARYEMAIL", mailForm.getIncGraphPrimaryEmail());
                graphRow.set("ISENABLED", true);
                if(proxyId != null && "true".equals(mailForm.getIncGraphOauthProxyEnabled())) {
                    graphRow.set("PROXYID", proxyId);                    
                } else {
                    graphRow.set("PROXYID", null);
                }
                
                String prefix = "incGraphOauth";
                Properties oauthDetails = MailUtilities.extractOauthPropsFromRequest(request, prefix);
                // An empty secret with changeClientSecret "true" throws before the credential is
                // touched.
                checkClientSecret(prefix, oauthDetails);
                Row oauthRow = addOrUpdateOauthCred(editEmailDO,oauthDetails, prefix, graphRow.getLong("OAUTHCREDENTIALID"),paramsMap);
                graphRow.set("OAUTHCREDENTIALID",oauthRow.getLong("CREDENTIALID"));
                // A new row is added and an existing one updated, so the final update call inserts
                // or changes it as needed.
                if(newUpdate){
                    editEmailDO.addRow(graphRow);
                } else {
                    editEmailDO.updateRow(graphRow);
                }
                disableExcept(true, "graph", null, editEmailDO, mailForm);
                resetGraphClient = true;
                request.setAttribute(prefix + "ClientSecret", "true");
            }
            // Common incoming properties are saved on every incoming update, before the server
            // rows are written.
            MailUtilities.getInstance().setCommonMailProperties(mailForm);
            // Writes every change held in editEmailDO. A non-null result counts as success below.
            DataObject updatedDO1 = ResourcesUtil.getInstance().update(editEmailDO);
            //log this action in system log
            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Incoming Email settings", incBuf.toString(), "", 2, 2);
            // History gets the before clone and the edited DataObject.
            MailUtilities.getInstance().populateMailConfigHistory(oldDO, editEmailDO, paramsMap);
            isUpdated = (updatedDO1 != null);
        }

        if (mailConfig != null && mailConfig.equals("outgoing")) {

            MailAuthType outAuthType = MailAuthType.fromValue(request.getParameter("outAuthType"));
            // The old outgoing kind and auth type for history come from the enabled row, as on the
            // incoming side.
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
            
            // The protocol of the stored Java-mail row with the submitted auth type goes into
            // history whatever kind is saved.
            Row outgoingRow = DataAccessUtil.getInstance().get("OutgoingMailServer", new Criteria(Column.getColumn("OutgoingMailServer","AUTHTYPEID"),MailAuthType.getId(outAuthType),QueryConstants.EQUAL)).getRow("OutgoingMailServer");
            if(outgoingRow != null) {
                MailUtilities.getInstance().getProtocolDetails(outgoingRow.getLong("PORTID"), paramsMap, true);
            }

            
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
                // The basic-tab port record is created for javamail even when the OAuth tab is
                // saved.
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
           
            if (("javamail").equals(outgoingMailOption) ) {
                paramsMap.put("module", "outgoing_javamail");
                try {
                    // When SMTP authentication is already on, the login and password tables are
                    // appended to outgoingTables once each, and the current flag goes to history.
                    // A failure here is logged and the update continues.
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
                // Edits work on a clone, and a second clone keeps the before state for history.
                editOutgoingDO = (DataObject) MailUtilities.getInstance().getOutgoingJavaMailServer().clone();
                oldOutgoingDO = (DataObject) editOutgoingDO.clone();
                
                
                Criteria outJavaBasicCriteria = new Criteria(Column.getColumn("OutgoingMailServer", "AUTHTYPEID"), MailAuthType.basicId(), QueryConstants.EQUAL);
                Row outJavaBasicRow = editOutgoingDO.getRow("OutgoingMailServer", outJavaBasicCriteria);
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
                    // The server id links the alias and login rows edited below.
                    Object serverId = outJavaBasicRow.get("SERVERID");
                    editOutgoingDO.updateRow(outJavaBasicRow);
                    // updating aliases mail 
                    Criteria serverIdCriteria1 = new Criteria(Column.getColumn("OutgoingMailAliases", "SERVERID"), serverId, QueryConstants.EQUAL);
                    // The alias row is changed only when it exists. A missing alias row is not
                    // created on this path.
                    Row outJavaOauthAliasRow = editOutgoingDO.getRow("OutgoingMailAliases", serverIdCriteria1);
                    if(outJavaOauthAliasRow != null) {
                        outJavaOauthAliasRow.set("FROMEMAILID", fromEmail);
                        outJavaOauthAliasRow.set("SENDERNAME", senderName);
                        editOutgoingDO.updateRow(outJavaOauthAliasRow);
                    }

                    // While authentication stays required, a changed password must not be empty.
                    // The decrypted value updates the stored PasswordInfo row or adds one. The
                    // login name is set on this server's SMTPAuthLoginInfo row, or a new row is
                    // linked to the first PasswordInfo row.
                    if ("true".equals(requireAuthentication)) {
                        String smtpUserName = mailForm.getSmtpUserName().trim();
                        String smtpPassword = mailForm.getSmtpPassword().trim();
                        
                        // An empty password is rejected only when changePwdSmtp is "true".
                        // Otherwise the stored password is kept.
                        if("true".equals(smtpPwdChanged) && (smtpPassword == null || "".equals(smtpPassword))) {
                            MailUtilities.setFailureAlert(request, new SDResourceBundle(request).getString("sdp.admin.emailsettings.emptypassworderror"), true);
                            logger.log(Level.INFO, "Password is Empty");
                            return false;
                        }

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
                    // A missing basic row starts from an empty DataObject, so only the new rows
                    // are written.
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

                    if ("true".equals(requireAuthentication)) {

                        String smtpUserName = mailForm.getSmtpUserName();
                        String smtpPassword = mailForm.getSmtpPassword().trim();

                        // On a new server an empty SMTP password is stored as empty text. Only
                        // non-empty values are decrypted.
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
                    handleOutJavaOauth(request, editOutgoingDO, paramsMap);
                }

                // Runs for every javamail outgoing update, so SMTP authentication always follows
                // the submitted checkbox. For example, an unticked box leads to
                // setSMTPAuthRequired(false).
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
                    // The outgoing EWS password change is gated by the same changePwdSmtp
                    // parameter as SMTP.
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
                    // A missing EWS basic row starts from an empty DataObject holding only the new
                    // row.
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
                // The outgoing graph rows are cloned, and a second clone keeps the before state,
                // as for the other outgoing kinds.
                editOutgoingDO = (DataObject) MailUtilities.getOutgoingGraphMailServer().clone();
                oldOutgoingDO = (DataObject) editOutgoingDO.clone();
                Row graphRow;
                boolean newUpdate = false;
                // No outgoing graph row yet means a new row is built and history records an add.
                if(editOutgoingDO.isEmpty()){
                    paramsMap.put("operation", "add");
                    graphRow = new Row("GraphMailServer");
                    newUpdate = true;
                } else {
                    graphRow = editOutgoingDO.getRow("GraphMailServer");
                }
                graphRow.set("GRAPHENDPOINT", outGraphEndpoint);
                graphRow.set("EMAILID", outGraphEmail);
                graphRow.set("ISINCOMING",false);
                graphRow.set("ISENABLED", true);
                graphRow.set("IS_VALID_CONFIGURATION", false);                
                if(proxyId != null && "true".equals(mailForm.getOutGraphOauthProxyEnabled())) {
                    graphRow.set("PROXYID", proxyId);                    
                } else {
                    graphRow.set("PROXYID", null);
                }
                
                String prefix = "outGraphOauth";
                Properties oauthDetails = MailUtilities.extractOauthPropsFromRequest(request, prefix);
                checkClientSecret(prefix, oauthDetails);
                // The credential is updated inside editOutgoingDO when it exists, or inserted at
                // once when new, and its id is copied into the graph row.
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
            // ESM context saves common properties and updates through the all-portal persistence
            // with notification. Otherwise ResourcesUtil updates the current portal.
            if (esmOperation) {
                MailUtilities.getInstance().setCommonMailProperties(mailForm);
                updatedDO2 = SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITH_NOTIFICATION.update(editOutgoingDO);
            } else {
                updatedDO2 = ResourcesUtil.getInstance().update(editOutgoingDO);
            }

            // History is written before the result is checked, so it is recorded even when the
            // update returned null.
            MailUtilities.getInstance().populateMailConfigHistory(oldOutgoingDO, editOutgoingDO, paramsMap);
            //Log the action in system log
            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Outgoing Email Settings", outBuf.toString(), "", 2, 2);

            // After a javamail outgoing save, the alternate-host sending state is set to null.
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
        // Incoming saves clear the mail-processing error flag through the bridge class loaded by
        // name at run time.
        if("incoming".equals(mailConfig)){
            AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
            sdpBridge.clearMailProcessingErrorFlag();
        }
        return isUpdated;
    }

    /**
     * Loads the three EMAIL_PARSER settings from GlobalConfig in one query, then picks each row by
     * parameter name. A missing row leaves that form field unchanged. The sample content is built
     * only when a delimiter is stored.
     */
    private void populateMailConfigValues(EMailDefForm form) throws Exception {
        String category = "EMAIL_PARSER";
        Criteria crit1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, QueryConstants.LIKE, false);
        // Order matters: index 0 is the enable flag, 1 the subject id and 2 the delimiter, read in
        // that order below.
        String[] values = {"IS_ENABLED", "EMAIL_PARSER_SUBJECT_ID", "EMAIL_PARSER_DELIMITER"};
        Criteria crit2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), values, QueryConstants.IN, false);
        crit1 = crit1.and(crit2);
        DataObject dobj = DataAccessUtil.getInstance().get("GlobalConfig", crit1);
        Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), values[0], QueryConstants.LIKE, false);
        Row row = dobj.getRow("GlobalConfig", crit);
        if (row != null) {
            form.setParseEnabled((String) row.get("PARAMVALUE"));
        }
        crit = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), values[1], QueryConstants.LIKE, false);
        row = dobj.getRow("GlobalConfig", crit);
        if (row != null) {
            form.setTitleString((String) row.get("PARAMVALUE"));
        }
        crit = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), values[2], QueryConstants.LIKE, false);
        row = dobj.getRow("GlobalConfig", crit);
        String delimiter = null;
        if (row != null) {
            delimiter = (String) row.get("PARAMVALUE");
            form.setParseDelimiter(delimiter);
            String sampleContent = "";
            sampleContent = MailUtilities.getInstance().getEmailCommandsSampleContent(delimiter);
            form.setSampleContent(sampleContent);
        }
    }

    /**
     * Returns the EMAILID of each alias row with a matching SERVERID, read from the DataObject
     * already loaded, so no new query runs. Gives an empty list when none match.
     */
    private ArrayList<String> getIncomingMailAliases(DataObject incoming, Object serverId) throws DataAccessException {
        Criteria serverIdCriteria = new Criteria(Column.getColumn("IncomingMailAliases", "SERVERID"), serverId, QueryConstants.EQUAL);
        DataObject aliasDo = incoming.getDataObject("IncomingMailAliases", serverIdCriteria);
        Iterator rowItr = aliasDo.getRows("IncomingMailAliases");
        ArrayList<String> emails = new ArrayList<String>();
        while (rowItr.hasNext()) {
            Row tmpRow = (Row) rowItr.next();
            String id = (String) tmpRow.get("EMAILID");
            emails.add(id);
        }
        return emails;
    }

    /**
     * Replaces a server's alias rows. When the id is a Long or String, the stored aliases for it
     * are deleted at once through ResourcesUtil, outside the given DataObject. Any other id value
     * skips the delete. Each address is then added to the DataObject as a new row.
     */
    private void setAliasesMail(String emailList, Object serverId, DataObject dataObject) throws Exception {
        if (serverId instanceof Long || serverId instanceof String) {
            Criteria criteria = new Criteria(Column.getColumn("IncomingMailAliases", "SERVERID"), serverId, QueryConstants.EQUAL);
            ResourcesUtil.getInstance().delete(criteria);
        } else {
            logger.log(Level.INFO, "Configuring Incoming mail server setting for the first time");
        }
        if (emailList != null) {
            // Splits on comma, space and newline, drops empty tokens and the text "null", and
            // lower-cases the rest. For example "Sales, help\nnull" gives the rows "sales" and
            // "help".
            StringTokenizer emails = new StringTokenizer(emailList, ", \n");
            Row r_org_address = null;
            while (emails.hasMoreTokens()) {
                String listMailId = emails.nextToken().trim();
                if (!("null".equals(listMailId)) && listMailId != null && !listMailId.isEmpty()) {
                    r_org_address = new Row("IncomingMailAliases");
                    r_org_address.set("SERVERID", serverId);
                    r_org_address.set("EMAILID", listMailId.trim().toLowerCase());
                    dataObject.addRow(r_org_address);
                }
            }
        }
    }

    /**
     * Maps null to "false", "true" to "on", "on" to "true" and "false" to itself. Any other input
     * gives null.
     */
    private String convertDebugStatus(String enableStatus) {
        String convertedDebugStatus = null;
        if (enableStatus == null) {
            convertedDebugStatus = "false";
        } else if ("true".equals(enableStatus)) {
            convertedDebugStatus = "on";
        } else if ("on".equals(enableStatus)) {
            convertedDebugStatus = "true";
        } else if ("false".equals(enableStatus)) {
            convertedDebugStatus = enableStatus;
        }
        return convertedDebugStatus;
    }

    /**
     * When the id is a Long or String, loads that credential into the given DataObject and updates
     * it there. Otherwise it creates a credential row and inserts it at once in its own
     * DataObject, so the caller can read CREDENTIALID before saving its own rows. Old values go to
     * paramsMap only for an existing credential; new ones always do.
     */
    private Row addOrUpdateOauthCred(DataObject dataObject, Properties oauthProps, String prefix, Object oauthServerId, HashMap<String, Object> paramsMap) throws Exception {
        DataObject tempDO = ResourcesUtil.getInstance().constructDataObject();
        boolean exists = false;
        Row oauthRow = null;
        if (oauthServerId instanceof Long || oauthServerId instanceof String) {
            Criteria pkCriteria = new Criteria(Column.getColumn("OauthCredential", "CREDENTIALID"), oauthServerId, QueryConstants.EQUAL);
            // The merge makes the credential row part of the caller's DataObject, so updateRow
            // below saves it with the caller's save.
            dataObject.merge(ResourcesUtil.getInstance().get("OauthCredential", pkCriteria));
            oauthRow = dataObject.getRow("OauthCredential", pkCriteria);
            exists = oauthRow != null;
        }
        if (!exists) {
            oauthRow = new Row("OauthCredential");
        } else {
            paramsMap.put("old_client_id", oauthRow.getString("CLIENTID"));
            paramsMap.put("old_client_secret", oauthRow.getString("CLIENTSECRET"));
            paramsMap.put("old_auth_url", oauthRow.getString("AUTHURL"));
            paramsMap.put("old_token_url", oauthRow.getString("TOKENURL"));
            paramsMap.put("old_scope", oauthRow.getString("SCOPE"));
            paramsMap.put("old_grant_type", oauthRow.getString("OAUTHGRANTTYPE"));
        }
        // set values
        String clientId = oauthProps.getProperty(new StringBuilder().append(prefix).append("ClientId").toString());
        String clientSecret = oauthProps.getProperty(new StringBuilder().append(prefix).append("ClientSecret").toString());
        String authUrl = oauthProps.getProperty(new StringBuilder().append(prefix).append("AuthUrl").toString());
        String tokenUrl = oauthProps.getProperty(new StringBuilder().append(prefix).append("TokenUrl").toString());
        String scope = oauthProps.getProperty(new StringBuilder().append(prefix).append("Scope").toString());
        String grantType = oauthProps.getProperty(new StringBuilder().append(prefix).append("GrantType").toString());

        // A missing or empty grant type is stored as "authorization_code".
        if (grantType == null || grantType.isEmpty()) {
            grantType = "authorization_code";
        }

        paramsMap.put("new_client_id", clientId);
        paramsMap.put("new_auth_url", authUrl);
        paramsMap.put("new_token_url", tokenUrl);
        paramsMap.put("new_scope", scope);
        paramsMap.put("new_grant_type", grantType);

        oauthRow.set("CLIENTID", clientId);
        // The secret is written only when changeClientSecret is "true". History gets the value as
        // submitted, before decryption, and the row gets the decrypted text.
        if ("true".equalsIgnoreCase(oauthProps.getProperty("changeClientSecret"))) {
            paramsMap.put("new_client_secret", clientSecret);
            // the submitted client secret is RSA-encrypted
            clientSecret = SecurityUtil.getInstance().decryptDataWithRSA(clientSecret);
            oauthRow.set("CLIENTSECRET", clientSecret);
        }

        oauthRow.set("AUTHURL", authUrl);
        oauthRow.set("TOKENURL", tokenUrl);
        oauthRow.set("SCOPE", scope);
        oauthRow.set("OAUTHGRANTTYPE", grantType);

        // save oauth credentials
        if (exists) {
            dataObject.updateRow(oauthRow);
        } else {
            // A new credential is inserted immediately, so a later failure in the caller's own
            // save does not remove it unless the surrounding transaction is rolled back.
            tempDO.addRow(oauthRow);
            ResourcesUtil.getInstance().add(tempDO);
        }
        return oauthRow;
    }

    private void handleIncJavaOauth(HttpServletRequest request, DataObject dataObject, HashMap<String, Object> paramsMap) throws Exception {
        // Finds or creates the incoming Java-mail OAuth row in the DataObject and saves its
        // credential. It then fills host, primary email, username (null for client_credentials),
        // an empty password, port, retain flag and proxy, replaces the aliases, and adds or
        // updates the row.
        String prefix = "incJavaOauth";
        Properties oauthDetails = MailUtilities.extractOauthPropsFromRequest(request, prefix);
        checkClientSecret(prefix, oauthDetails);
        // check for existing row
        Row incJavaOauthRow = MailUtilities.getRowByAuthType(dataObject, "IncomingMailServer", "AUTHTYPEID", MailAuthType.OAUTH);
        boolean rowExists = incJavaOauthRow != null;
        // A missing row turns the history operation into "add".
        if (!rowExists) {
            paramsMap.put("operation", "add");
            incJavaOauthRow = new Row("IncomingMailServer");
        }
        // save oauth credential
        Row oauthCredRow = addOrUpdateOauthCred(dataObject, oauthDetails, prefix, incJavaOauthRow.get("OAUTHCREDENTIALID"), paramsMap);
        // set values
        incJavaOauthRow.set("AUTHTYPEID", MailAuthType.oauthId());
        incJavaOauthRow.set("OAUTHCREDENTIALID", oauthCredRow.get("CREDENTIALID"));
        incJavaOauthRow.set("HOSTNAME", oauthDetails.getProperty(new StringBuilder().append(prefix).append("Host").toString()));
        incJavaOauthRow.set("PRIMARYEMAIL", oauthDetails.getProperty(new StringBuilder().append(prefix).append("PrimaryEmail").toString()));
        String javaGrantType = oauthDetails.getProperty(new StringBuilder().append(prefix).append("GrantType").toString());
        if (!"client_credentials".equals(javaGrantType)) {
            incJavaOauthRow.set("USERNAME", oauthDetails.getProperty(new StringBuilder().append(prefix).append("Username").toString()));
        } else {
            incJavaOauthRow.set("USERNAME", null);
        }
        incJavaOauthRow.set("USERPWD", "");
        // Port text is parsed with Long.valueOf, so a non-numeric port throws
        // NumberFormatException, which execute handles as a generic failure.
        Long portId = MailUtilities.getInstance().applyPortDetails(oauthDetails.getProperty(new StringBuilder().append(prefix).append("Proto").toString()),
                Long.valueOf(oauthDetails.getProperty(new StringBuilder().append(prefix).append("Port").toString())), oauthDetails.getProperty(new StringBuilder().append(prefix).append("Tls").toString()), MailAuthType.OAUTH);
        incJavaOauthRow.set("PORTID", portId);
        // OAuth rows never retain mail on the server.
        incJavaOauthRow.set("RETAINMAIL", false);
        incJavaOauthRow.set("ISENABLED", true);
        Long proxyId = getProxyId();
        // Proxy checkboxes arrive in raw request parameters as "on", unlike the form fields for
        // basic rows, which compare with "true".
        if (proxyId != null && "on".equals(oauthDetails.getProperty(new StringBuilder().append(prefix).append("ProxyEnabled").toString()))) {
            incJavaOauthRow.set("PROXYID", proxyId);
        } else {
            incJavaOauthRow.set("PROXYID", null);
        }
        String emails = oauthDetails.getProperty(new StringBuilder().append(prefix).append("Email").toString());
        // SERVERID is read before the row joins the DataObject, and setAliasesMail links the
        // aliases to that id.
        Object serverId = incJavaOauthRow.get("SERVERID");
        setAliasesMail(emails, serverId, dataObject);
        if (!rowExists) {
            dataObject.addRow(incJavaOauthRow);
        } else {
            dataObject.updateRow(incJavaOauthRow);
        }
        request.setAttribute(new StringBuilder().append(prefix).append("ClientSecret").toString(), "true");
    }

    private void handleIncEwsOauth(HttpServletRequest request, DataObject dataObject, HashMap<String, Object> paramsMap) throws Exception {
        // Same pattern for the incoming EWS OAuth row. Addresses are stored as one EMAILID string
        // instead of alias rows, and there is no port record.
        String prefix = "incEwsOauth";
        Properties oauthDetails = MailUtilities.extractOauthPropsFromRequest(request, prefix);
        checkClientSecret(prefix, oauthDetails);
        // check for existing row
        Row incEwsOauthRow = MailUtilities.getRowByAuthType(dataObject, "IncomingEWSServer", "AUTHTYPEID", MailAuthType.OAUTH);
        boolean rowExists = incEwsOauthRow != null;
        if (!rowExists) {
            paramsMap.put("operation", "add");
            incEwsOauthRow = new Row("IncomingEWSServer");
        }
        // save oauth credential
        Row oauthCredRow = addOrUpdateOauthCred(dataObject, oauthDetails, prefix, incEwsOauthRow.get("OAUTHCREDENTIALID"), paramsMap);
        // set values
        incEwsOauthRow.set("AUTHTYPEID", MailAuthType.oauthId());
        incEwsOauthRow.set("OAUTHCREDENTIALID", oauthCredRow.get("CREDENTIALID"));
        incEwsOauthRow.set("SERVERURL", oauthDetails.getProperty(new StringBuilder().append(prefix).append("ConnectUrl").toString()));
        incEwsOauthRow.set("PRIMARYEMAIL", oauthDetails.getProperty(new StringBuilder().append(prefix).append("PrimaryEmail").toString()));
        String ewsGrantType = oauthDetails.getProperty(new StringBuilder().append(prefix).append("GrantType").toString());
        if (!"client_credentials".equals(ewsGrantType)) {
            incEwsOauthRow.set("USERNAME", oauthDetails.getProperty(new StringBuilder().append(prefix).append("Username").toString()));
        } else {
            incEwsOauthRow.set("USERNAME", null);
        }
        // getAliasesAsString turns the submitted address list into the single EMAILID value.
        incEwsOauthRow.set("EMAILID", MailUtilities.getInstance().getAliasesAsString(oauthDetails.getProperty(new StringBuilder().append(prefix).append("Email").toString())));
        incEwsOauthRow.set("USERPWD", "");
        incEwsOauthRow.set("ISENABLED", true);
        Long proxyId = getProxyId();
        if (proxyId != null && "on".equals(oauthDetails.getProperty(new StringBuilder().append(prefix).append("ProxyEnabled").toString()))) {
            incEwsOauthRow.set("PROXYID", proxyId);
        } else {
            incEwsOauthRow.set("PROXYID", null);
        }
        // save incoming ews server details
        if (!rowExists) {
            dataObject.addRow(incEwsOauthRow);
        } else {
            dataObject.updateRow(incEwsOauthRow);
        }
        request.setAttribute(new StringBuilder().append(prefix).append("ClientSecret").toString(), "true");
    }

    /**
     * Used to set the Outgoing Java-Mail Server OAuth Details
     * @param request
     * @param dataObject
     * @param paramsMap
     * @throws Exception
     */
    private void handleOutJavaOauth(HttpServletRequest request, DataObject dataObject, HashMap<String, Object> paramsMap) throws Exception {
        // Finds or creates the outgoing Java-mail OAuth row and saves its credential. It fills
        // host, alternate host, port, proxy and a not-yet-validated flag. It then finds or creates
        // the alias and SMTP login rows for the same server id. The server, alias and login rows
        // are each added when new and updated when found.
        String prefix = "outJavaOauth";
        Properties oauthDetails = MailUtilities.extractOauthPropsFromRequest(request, prefix);
        checkClientSecret(prefix, oauthDetails);
        Row outJavaOauthRow = MailUtilities.getRowByAuthType(dataObject, "OutgoingMailServer", "AUTHTYPEID", MailAuthType.OAUTH);
        boolean mailRowExists = outJavaOauthRow != null;
        if (!mailRowExists) {
            paramsMap.put("operation", "add");
            outJavaOauthRow = new Row("OutgoingMailServer");
        }
        Row oauthCredRow = addOrUpdateOauthCred(dataObject, oauthDetails, prefix, outJavaOauthRow.get("OAUTHCREDENTIALID"), paramsMap);
        outJavaOauthRow.set("AUTHTYPEID", MailAuthType.oauthId());
        outJavaOauthRow.set("OAUTHCREDENTIALID", oauthCredRow.get("CREDENTIALID"));
        outJavaOauthRow.set("HOSTNAME", oauthDetails.getProperty(prefix + "Host"));
        outJavaOauthRow.set("ALTERNATEHOSTNAME", oauthDetails.getProperty(prefix + "AltHost"));
        Long portId = MailUtilities.getInstance().applyPortDetails(oauthDetails.getProperty(prefix + "Proto"),
                Long.valueOf(oauthDetails.getProperty(prefix + "Port")),
                oauthDetails.getProperty(prefix + "Tls"), MailAuthType.OAUTH);
        outJavaOauthRow.set("PORTID", portId);
        outJavaOauthRow.set("ISENABLED", true);
        // The outgoing OAuth row is saved as not validated on every save.
        outJavaOauthRow.set("IS_VALID_CONFIGURATION", false);
        Long proxyId = getProxyId();
        if (proxyId != null && "on".equals(oauthDetails.getProperty(prefix + "ProxyEnabled"))) {
            outJavaOauthRow.set("PROXYID", proxyId);
        } else {
            outJavaOauthRow.set("PROXYID", null);
        }
        Object serverId = outJavaOauthRow.get("SERVERID");

        // The alias row keeps the reply-to address and sender name for this server.
        Criteria serverIdAliasCriteria = new Criteria(Column.getColumn("OutgoingMailAliases", "SERVERID"), serverId, QueryConstants.EQUAL);
        Row outJavaOauthAliasRow = dataObject.getRow("OutgoingMailAliases", serverIdAliasCriteria);
        boolean aliasRowExists = outJavaOauthAliasRow != null;
        if (!aliasRowExists) {
            outJavaOauthAliasRow = new Row("OutgoingMailAliases");
        }
        outJavaOauthAliasRow.set("SERVERID", serverId);
        outJavaOauthAliasRow.set("FROMEMAILID", oauthDetails.getProperty(prefix + "Email"));
        outJavaOauthAliasRow.set("SENDERNAME", oauthDetails.getProperty(prefix + "SenderName"));

        // The login row keeps only the login name, which is null for client_credentials. No
        // PasswordInfo row is linked on this path.
        Criteria serverIdSmtpCriteria = new Criteria(Column.getColumn("SMTPAuthLoginInfo", "SERVERID"), serverId, QueryConstants.EQUAL);
        Row outJavaOauthSmtpRow = dataObject.getRow("SMTPAuthLoginInfo", serverIdSmtpCriteria);
        boolean smtpRowExists = outJavaOauthSmtpRow != null;
        if (!smtpRowExists) {
            outJavaOauthSmtpRow = new Row("SMTPAuthLoginInfo");
        }
        outJavaOauthSmtpRow.set("SERVERID", serverId);

        String outJavaGrantType = oauthDetails.getProperty(prefix + "GrantType");
        if (!"client_credentials".equals(outJavaGrantType)) {
            outJavaOauthSmtpRow.set("LOGINNAME", oauthDetails.getProperty(prefix + "Username"));
        } else {
            outJavaOauthSmtpRow.set("LOGINNAME", null);
        }

        if (!mailRowExists) {
            dataObject.addRow(outJavaOauthRow);
        } else {
            dataObject.updateRow(outJavaOauthRow);
        }

        if (!aliasRowExists) {
            dataObject.addRow(outJavaOauthAliasRow);
        } else {
            dataObject.updateRow(outJavaOauthAliasRow);
        }

        if (!smtpRowExists) {
            dataObject.addRow(outJavaOauthSmtpRow);
        } else {
            dataObject.updateRow(outJavaOauthSmtpRow);
        }
        request.setAttribute(prefix + "ClientSecret", "true");
    }

    /**
     * Used to set the Outgoing EWS Server OAuth Details
     * @param request
     * @param dataObject
     * @param paramsMap
     * @throws Exception
     */
    private void handleOutEwsOauth(HttpServletRequest request, DataObject dataObject, HashMap<String, Object> paramsMap) throws Exception {
        // Finds or creates the outgoing EWS OAuth row and saves its credential. The connect URL,
        // username (null for client_credentials), sender name, reply address, an empty password,
        // the not-validated flag and proxy are kept on that single row.
        String prefix = "outEwsOauth";
        Properties oauthDetails = MailUtilities.extractOauthPropsFromRequest(request, prefix);
        checkClientSecret(prefix, oauthDetails);
        Row outEwsOauthRow = MailUtilities.getRowByAuthType(dataObject, "OutgoingEWSServer", "AUTHTYPEID", MailAuthType.OAUTH);
        boolean rowExists = outEwsOauthRow != null;
        if (!rowExists) {
            paramsMap.put("operation", "add");
            outEwsOauthRow = new Row("OutgoingEWSServer");
        }
        Row oauthCredRow = addOrUpdateOauthCred(dataObject, oauthDetails, prefix, outEwsOauthRow.get("OAUTHCREDENTIALID"), paramsMap);
        outEwsOauthRow.set("AUTHTYPEID", MailAuthType.oauthId());
        outEwsOauthRow.set("OAUTHCREDENTIALID", oauthCredRow.get("CREDENTIALID"));
        outEwsOauthRow.set("SERVERURL", oauthDetails.getProperty(prefix + "ConnectUrl"));
        String outEwsGrantType = oauthDetails.getProperty(prefix + "GrantType");
        if (!"client_credentials".equals(outEwsGrantType)) {
            outEwsOauthRow.set("USERNAME", oauthDetails.getProperty(prefix + "Username"));
        } else {
            outEwsOauthRow.set("USERNAME", null);
        }
        outEwsOauthRow.set("SENDERNAME", oauthDetails.getProperty(prefix + "SenderName"));
        outEwsOauthRow.set("FROMEMAILID", oauthDetails.getProperty(prefix + "Email"));
        outEwsOauthRow.set("USERPWD", "");
        outEwsOauthRow.set("ISENABLED", true);
        outEwsOauthRow.set("IS_VALID_CONFIGURATION", false);
        Long proxyId = getProxyId();
        if (proxyId != null && "on".equals(oauthDetails.getProperty(prefix + "ProxyEnabled"))) {
            outEwsOauthRow.set("PROXYID", proxyId);
        } else {
            outEwsOauthRow.set("PROXYID", null);
        }
        if (!rowExists) {
            dataObject.addRow(outEwsOauthRow);
        } else {
            dataObject.updateRow(outEwsOauthRow);
        }
        request.setAttribute(prefix + "ClientSecret", "true");
    }

    /**
     * Used to Disable all mail server details except the chosen one
     * @param isIncoming
     * @param mailType : java, ews, graph
     * @param authType : password,oauth,etc
     * @param dob
     * @param form
     * @throws Exception
     */
    protected void disableExcept(boolean isIncoming, String mailType, MailAuthType authType, DataObject dob, ActionForm form) throws Exception {
    	// Loads every server row of the direction and marks each one disabled. It then re-enables
    	// the row of the chosen kind whose AUTHTYPEID matches authType, and saves. Graph rows are
    	// disabled unless graph is the chosen kind. For example, incoming ews with OAuth disables
    	// all Java-mail and EWS rows and the incoming graph rows, then turns the EWS OAuth row
    	// back on.
    	if (isIncoming){
    		// The incoming rows are read fresh from storage. A row the caller has only just built
    		// is not among them, and the caller saves it enabled itself.
    		DataObject javaDO=DataAccessUtil.getInstance().get("IncomingMailServer", (Criteria) null);
    		javaDO.set("IncomingMailServer", "ISENABLED", false);
    		DataObject ewsDO=DataAccessUtil.getInstance().get("IncomingEWSServer", (Criteria) null);
    		ewsDO.set("IncomingEWSServer", "ISENABLED", false);

    		// Graph rows are saved right away in their own update, ahead of the Java-mail and EWS
    		// updates.
    		if(!"graph".equals(mailType)){
            	DataObject graphDO = MailUtilities.getIncomingGraphMailServer(true);
            	graphDO.set("GraphMailServer", "ISENABLED", false);
            	ResourcesUtil.getInstance().update(graphDO);
            }

    		if("java".equals(mailType)){
    			// The re-enable uses the AUTHTYPEID of the given auth type.
    			Criteria criteria=new Criteria(Column.getColumn("IncomingMailServer","AUTHTYPEID"),MailAuthType.getId(authType),QueryConstants.EQUAL);
    			Row row =javaDO.getRow("IncomingMailServer",criteria);
    			if(row!=null){
    				row.set("ISENABLED", true);
    				javaDO.updateRow(row);
    			}
    		}else if ("ews".equals(mailType)){
    			Criteria criteria=new Criteria(Column.getColumn("IncomingEWSServer","AUTHTYPEID"),MailAuthType.getId(authType),QueryConstants.EQUAL);
    			Row row=ewsDO.getRow("IncomingEWSServer",criteria);
    			if(row!=null){
    				row.set("ISENABLED", true);
    				ewsDO.updateRow(row);
    			}
    		}
    		// Both DataObjects are saved even when nothing was re-enabled.
    		ResourcesUtil.getInstance().update(javaDO);
    		ResourcesUtil.getInstance().update(ewsDO);
    	}
    	else{
    		// The outgoing side works on clones of the MailUtilities DataObjects and follows the
    		// same disable-then-re-enable steps.
    		DataObject javaDO=(DataObject) MailUtilities.getInstance().getOutgoingJavaMailServer().clone();
    		javaDO.set("OutgoingMailServer", "ISENABLED", false);
    		DataObject ewsDO=(DataObject)MailUtilities.getInstance().getOutgoingEWSMailServer().clone();
    		ewsDO.set("OutgoingEWSServer", "ISENABLED", false);

    		if(!"graph".equals(mailType)){
    			DataObject graphDO =(DataObject) MailUtilities.getOutgoingGraphMailServer().clone();
    			graphDO.set("GraphMailServer", "ISENABLED", false);
            	ResourcesUtil.getInstance().update(graphDO);
            }
    		if("java".equals(mailType)){
    			Criteria criteria=new Criteria(Column.getColumn("OutgoingMailServer","AUTHTYPEID"),MailAuthType.getId(authType),QueryConstants.EQUAL);
    			Row row =javaDO.getRow("OutgoingMailServer",criteria);
    			if(row!=null){
    				row.set("ISENABLED", true);
    				javaDO.updateRow(row);
    			}
    		}else if ("ews".equals(mailType)){
    			Criteria criteria=new Criteria(Column.getColumn("OutgoingEWSServer","AUTHTYPEID"),MailAuthType.getId(authType),QueryConstants.EQUAL);
    			Row row=ewsDO.getRow("OutgoingEWSServer",criteria);
    			if(row!=null){
    				row.set("ISENABLED", true);
    				ewsDO.updateRow(row);
    			}
    		}
    		ResourcesUtil.getInstance().update(javaDO);
    		ResourcesUtil.getInstance().update(ewsDO);

    	}
    }

    /**
     * Used to fetch the Proxy ID wherever Outgoing Server is set
     * @return
     */
    private Long getProxyId() {
        // Any failure reading proxy settings is logged at INFO and treated as no proxy, so rows
        // are then saved with a null PROXYID.
        try {
            ProxySettingsForm proxyForm = ProxySettingsUtil.getInstance().getProxyDetails();
            if (proxyForm == null || proxyForm.getProxyId() == null) {
                return null;
            }
            return proxyForm.getProxyId();
        } catch (Exception e) {
            logger.log(Level.INFO, "Error while getting Proxy Details", e);
        }

        return null;
    }

    /**
     * Has an empty body in this class, so calls from execute have no effect unless a subclass
     * overrides it.
     */
    protected void setAccountForOutgoingConfig(DataObject outgoing, ActionForm mailForm) throws Exception {

	}

    protected void setSMTPAuthRequired(boolean isRequired, ActionForm form) throws Exception {
		// The flag is passed to MailUtilities with null as the second argument.
		MailUtilities.getInstance().setSMTPAuthentication(isRequired,null);
	}

    protected boolean isSMTPAuthRequired(ActionForm form) throws Exception {
		// The answer comes from MailUtilities, called with null as its argument.
		return MailUtilities.getInstance().isSMTPAuthRequired(null);
	}
}
