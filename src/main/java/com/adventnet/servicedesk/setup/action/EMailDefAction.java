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

/*
 * Handles the e-mail settings action: reads the request, saves, updates or checks
 * mail server settings, and fills the form with the stored values.
 */
public class EMailDefAction {

    private static Logger logger=Logger.getLogger(EMailDefAction.class.getName());
    /**
     * Java runs field initializers before the constructor body, so both lists already exist when
     * these adds run. Each instance fills its own pair of lists.
     */
    public EMailDefAction(){
        incomingTables.add("IncomingMailServer");
        incomingTables.add("IncomingMailAliases");
        outgoingTables.add("OutgoingMailServer");
        outgoingTables.add("OutgoingMailAliases");
    }
    List<String> incomingTables = new ArrayList<>();
    List<String> outgoingTables = new ArrayList<>();

    /**
     * This checks the caller's role and settles the mail type and options. It then adds or updates
     * settings when the mode and form flag ask for it, and fills the form from stored JavaMail,
     * EWS and graph settings. Finally it forwards to the email page, or for "updateDelimiters"
     * writes a plain-text reply and returns null.
     */
    public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception
    {
       // The org-admin role counts only inside an ESM directory.
       boolean isOrgAdmin = MDHThreadLocal.isESMDirectory() && ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin");
        // A user with neither SDAdmin nor the ESM org-admin role is refused before any form value
        // is read.
        if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && !isOrgAdmin)
        {
            return mapping.findForward("AuthError");
        }
        boolean esmOperation = MDHThreadLocal.isESMDirectory();
        logger.log(Level.INFO,"Inside EMailDefAction ......... ");
        SDResourceBundle bnd=new SDResourceBundle(request);
        request.setAttribute("tabName",bnd.getString("sdp.header.admin"));
        EMailDefForm mailForm =(EMailDefForm)form;
        String mode=request.getParameter("mode");
        StringBuilder delBuf=new StringBuilder();
        String incomingMailOption = mailForm.getIncomingMailOption();
        String outgoingMailOption = mailForm.getOutgoingMailOption();
        String mailConfig = mailForm.getMailType();
        //Added to get the user who is accessing the EmailSettings
        String userName=ServiceDeskUtil.getInstance().getLoginName();

		// This check reads the mail type from the form only, before the request-parameter fallback
		// below. An org admin with no mail type in the form is refused unless the mode is "view".
		// Outside "view", an org admin may act only on the outgoing form.
		if (isOrgAdmin && !"view".equals(mode) && !"outgoing".equals(mailConfig)) {
            return mapping.findForward("AuthError");
        }
        String incomingEmailType = mailForm.getIncomingEmailType();
        String outgoingEmailType = mailForm.getOutgoingEmailType();
        String incJavaOauthProto = mailForm.getIncJavaOauthProto();
        String outJavaOauthProto = mailForm.getOutJavaOauthProto();
        // The form getters must return non-null strings here, because a null would throw on
        // isEmpty. An empty string means no radio was chosen and maps to null rather than going
        // through fromValue.
        MailAuthType incAuthType = !mailForm.getIncAuthType().isEmpty() ? MailAuthType.fromValue(mailForm.getIncAuthType()) : null;
        MailAuthType outAuthType = !mailForm.getOutAuthType().isEmpty() ? MailAuthType.fromValue(mailForm.getOutAuthType()) : null;
        // This is true only when neither auth radio was posted, as on a plain page load. In that
        // case the radios are filled from the stored rows further down. When either radio was
        // posted, the posted values are kept.
        boolean setAuthType = incAuthType == null && outAuthType == null;
        String pendingMailCount = request.getParameter("pendingMailCount");
        String errorMailsCount = request.getParameter("errorMailsCount");
        // The order of preference is the posted option, then the stored selection, then
        // "javamail". It is written back so the page shows the option in use.
        if(incomingMailOption == null){
            // if none Incoming mail server type Selected then set JavaMail as default
            incomingMailOption = MailUtilities.getInstance().getSelectedIncomingServer();
            if(incomingMailOption == null){
                incomingMailOption = "javamail";
            }
            mailForm.setIncomingMailOption(incomingMailOption);
        }
        // The outgoing option follows the same order: posted, then stored, then "javamail".
        if(outgoingMailOption == null){
            // if none outgoing mail server type Selected then set JavaMail as default
            outgoingMailOption = MailUtilities.getInstance().getSelectedOutgoingServer();
            if(outgoingMailOption == null){
                outgoingMailOption = "javamail";
            }
            mailForm.setOutgoingMailOption(outgoingMailOption);
        }
        if(mailConfig == null){
            mailConfig = request.getParameter("mailType");
        }
        // After this chain, mailConfig is never null. It holds either the value it was given
        // ("outgoing", "mailparser" or "delimiter") or the fallback "incoming" or "outgoing". The
        // form's mail type is set to the same value.
        if(mailConfig != null && mailConfig.equals("outgoing")){
            mailForm.setMailType("outgoing");
        }else if(mailConfig != null && mailConfig.equals("mailparser")){
            mailForm.setMailType("mailparser");
        }
        else if (mailConfig != null && mailConfig.equals("delimiter")) {
            // The delimiter form is refused outright when AssetUtil reports a remote setup.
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
        // Only "incoming" counts as incoming. The mailparser and delimiter forms fall to the
        // outgoing side, so they read outAuthType on the next line.
        boolean isIncoming = "incoming".equals(mailConfig); // form type
        MailAuthType authType = isIncoming ? incAuthType : outAuthType; // form radio
        // This block runs for every mode, not only add and update, whenever the chosen radio is
        // OAuth. For mailparser and delimiter, oauthGrantType stays null even with OAuth chosen,
        // because neither inner branch matches.
        if (authType != null  && authType.equals(MailAuthType.OAUTH)) { // if oauth
            if ("incoming".equals(mailConfig)) { // incoming form
                // The grant type is read from the field set that matches the mail option. "ews"
                // and "graph" are compared without regard to case, and any other option uses the
                // JavaMail fields.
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
                // Stored tokens for the selected server's credential are deleted before saving.
                // After this the server needs fresh tokens: client-credentials tokens are fetched
                // again below, and other OAuth grants need the user to authorize.
                Object oauthCredId = OauthMailUtil.getInstance().getOauthCredId(isIncoming, // in/out
                        isIncoming ? incomingMailOption : outgoingMailOption); // mail type
                if (oauthCredId != null) {
                    logger.log(Level.INFO, "Clearing old OAUTHTokens for this portal");
                    ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("OauthToken", "CREDENTIALID"), oauthCredId, 0));
                }
            } catch (Exception e) {
                // A failure here is only logged, so the add or update still goes ahead with the
                // old tokens in place.
                logger.log(Level.SEVERE, "Exception occurred while clearing the old oauth tokens", e);
            }
        }
        String addEmailSetting=mailForm.getAddEmailSetting();
        String editEmailSetting=mailForm.getEditEmailSetting();
        // Both the add flag and mode "add" are required. The flag is cleared at once so the
        // re-rendered form does not carry it.
        if(addEmailSetting != null && "add".equals(mode)){
            mailForm.setAddEmailSetting(null);
            DataObject addOrgDO = null;
            // The prefix is the first three letters of the mail type, and every reachable value
            // has at least three. For example, "incoming" gives "inc", so the failure flag read
            // below is "incFailedURLSet".
            String mailTypePrefix = mailConfig.substring(0,3);
            try{
                //Added to log the user who is accessing the EmailSettings with Message."
                delBuf.append("User:").append(userName).append(" trying to add Email Setting\n");
                // The attempt is logged before the transaction begins, so a failed save still
                // leaves an entry.
                ServiceDeskUtil.getInstance().populateSystemLog("Admin","Email Settings",delBuf.toString()/*No Sanitize*/,"",2,1);

                logger.log(Level.INFO, "Trying to add Email Settings");
                // Validation runs inside the transaction, so a MailException from it lands in the
                // catch below, which rolls back. The trust store, graph client and connectivity
                // steps that follow run only after the commit.
                ResourcesUtil.getInstance().getUserTransaction().begin();
                MailUtilities.getInstance().validateEmailForm(((EMailDefForm)form));
                addOrgDO = addMailDetails(form, request);//addOrgDO used to check for the email addition
                ResourcesUtil.getInstance().getUserTransaction().commit();
                // The custom trust store applies only to the incoming and outgoing forms, never to
                // mailparser or delimiter.
                if(Arrays.asList("incoming", "outgoing").contains(mailConfig)) {
                    MailUtilities.getInstance().handleCustomTrustStore(((EMailDefForm) form), request);
                }
                // The graph client is rebuilt when either the incoming or the outgoing option is
                // graph, whichever form was saved. The argument is true only for the incoming
                // form.
                if(Arrays.asList(incomingMailOption, outgoingMailOption).contains("graph")) { //Added to init the graph client in graph api
                    GraphUtil.getInstance().reinitializeGraphClient("incoming".equals(mailConfig));
                }
                // The connectivity check needs both a saved row set and no failed-URL flag under
                // this mail type's prefix.
                if(addOrgDO != null && request.getAttribute(mailTypePrefix+"FailedURLSet") == null) {
                    request.setAttribute("editEmailForm", "true");
                    // proceed only when using oauth for LIG or dynamic oauth mail servers
                    // store the tokens and check connectivity
                    MailAuthType currentAuthType = isIncoming? incAuthType : outAuthType;
                    boolean proceedToConnectivity = true;
                    // With client credentials, tokens can be fetched without the user, so the
                    // check runs only if fetching succeeds. Other OAuth grants lost their tokens
                    // above, so the user is shown the authorize link and the check is skipped.
                    // Basic auth goes straight to the check.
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
                                // The ESM mail flag is set only around the outgoing check and
                                // cleared in finally. An exception from the check therefore cannot
                                // leave the flag set.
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
                ServiceDeskUtil.rollback("Exception while rolling back transaction, add Mail Server Details.");
                // The props map an error string to its message. setFailureAlert falls back to the
                // default message passed last when the error has no entry here.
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
                ServiceDeskUtil.rollback("MailException in validating the form. So, rolling back the transaction");
                // Each listed error code gets its own message. A code not listed here shows no
                // alert but is still logged and written to the system log below.
                if (416 == me.getErrorCode()) {
                    MailUtilities.setFailureAlert(request, bnd.getString("mail.save.failure.duplicateerr", new Object[]{me.getMessage()}));
                }
                else if (417 == me.getErrorCode()) {
                    MailUtilities.setFailureAlert(request, bnd.getString("mail.save.basic.error"));
                }
                else if (415 == me.getErrorCode()) {
                    String message = me.getMessage();
                    // A message of exactly "ESMDir" gets a fixed message with a help link. Any
                    // other message text is put into the client-id duplicate message.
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
                ServiceDeskUtil.rollback("Exception while rolling back transaction, add Mail Server details.");
                // This matches on the exception's message text, ignoring case, so changing the
                // wording where it is thrown changes which alert appears.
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
            // Both counts show "-" when a failed URL was flagged for this mail type.
            if(request.getAttribute(mailTypePrefix + "FailedURLSet") != null) {
                pendingMailCount = "-";
                errorMailsCount = "-";
            }
            // The counts also show "-" when nothing was saved, or when incoming OAuth uses a grant
            // other than client credentials. In that second case the tokens were just cleared and
            // nothing can be fetched until the user authorizes. This test reads incAuthType
            // whichever form was saved.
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
            // Both the edit flag and mode "update" are required. The flag is cleared at once so
            // the re-rendered form does not carry it.
            mailForm.setEditEmailSetting(null);
            boolean updated = false;
            // The form's mail type was set to mailConfig above, so this prefix matches the add
            // path's. For example, "outgoing" gives "out".
            String mailTypePrefix = ((EMailDefForm)form).getMailType().substring(0,3);
            try{
                //Added to log the user who is accessing the EmailSettings with Message."
                delBuf.append("User:").append(userName).append(" trying to update Email Setting\n");
                ServiceDeskUtil.getInstance().populateSystemLog("Admin","Email Settings",delBuf.toString()/*No Sanitize*/,"",2,2);

                logger.log(Level.INFO, "Trying to add/update Email Settings");
                ResourcesUtil.getInstance().getUserTransaction().begin();
                MailUtilities.getInstance().validateEmailForm(((EMailDefForm)form));
                updated = updateMailDetails(form, request);//updated used to check for the email updation
                ResourcesUtil.getInstance().getUserTransaction().commit();
                if(Arrays.asList("incoming", "outgoing").contains(mailConfig)) {
                    MailUtilities.getInstance().handleCustomTrustStore(((EMailDefForm) form), request);
                    try{
                        // On update, the graph client is rebuilt for the incoming form with any
                        // option, but for outgoing only when the option is graph. Failures are
                        // logged at FINE and do not undo the save.
                        if (mailConfig.equals("incoming") || outgoingMailOption.equals("graph")) { //Added to init the graph client in graph api
                            GraphUtil.getInstance().reinitializeGraphClient("incoming".equals(mailConfig));
                        }
                    }catch(Exception ex){
                        logger.log(Level.FINE,"Failed to initializeGraphClient");
                    }
                }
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
                ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of Mail Server details");
                Properties props = new Properties();
                props.setProperty("ER_NO_DATA_EXISTS", bnd.getString("sdp.admin.email.editmailsettings.failure.nodata"));
                props.setProperty("ER_PASSWORD_ENCRYPT_FAILED", bnd.getString("ae.admin.invalid.password"));
                MailUtilities.getInstance().setFailureAlert(request, sde.getErrorCode(), props, bnd.getString("sdp.admin.email.editmailsettings.failure.defaulterror"));
                logger.log(Level.SEVERE, "Exception while saving the mail server details.", sde);
                // Every update failure keeps the form in edit state, unlike the add path, where
                // only a successful save sets the flag.
                request.setAttribute("editEmailForm", "true");
                ServiceDeskUtil.getInstance().populateSystemLog("Admin","Email Settings","Exception while updating the mail server details ",sde.toString(),1,2);

            } catch (DataAccessException dae) {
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
            if(request.getAttribute(mailTypePrefix + "FailedURLSet") != null) {
                pendingMailCount = "-";
                errorMailsCount = "-";
            }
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
        // Counts posted with the request are passed through, with "-" taking the place of any
        // value above. Absent counts set no attribute.
        if(pendingMailCount != null) {
            request.setAttribute("pendingMailCount", pendingMailCount);
        }
        if(errorMailsCount != null) {
            request.setAttribute("errorMailsCount", errorMailsCount);
        }
        // c is never assigned, so both lookups below pass a null criteria.
        Criteria c = null;
        DataObject incoming = null;
        DataObject outgoing = null;
        DataObject incomingEWS = null;
        DataObject outgoingEWS = null;
        DataObject incomingGraph = null;
        DataObject outgoingGraph = null;
        try
        {
            // incomingTables brings IncomingMailServer and IncomingMailAliases back in one
            // DataObject. The alias lookup at 588 depends on this.
            incoming = DataAccessUtil.getInstance().get(incomingTables, c);
            outgoing = MailUtilities.getInstance().getOutgoingJavaMailServer();
            incomingEWS = DataAccessUtil.getInstance().get("IncomingEWSServer", c);
            outgoingEWS = MailUtilities.getInstance().getOutgoingEWSMailServer();
            incomingGraph = MailUtilities.getIncomingGraphMailServer(false);
            outgoingGraph = MailUtilities.getOutgoingGraphMailServer();
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE ,"Exception while fetching the mail details from DB ", e);
        }
        if(!ServiceDeskUtil.getInstance().isAssetBuild())
        {
            // Submitted proxy flags are cleared only when the result is exactly FALSE; a null
            // result leaves them as posted. Stored rows with a PROXYID set the flags back to
            // "true" below.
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
            // A posted incoming protocol means the page was re-rendered after a protocol change,
            // so the default port for that protocol is computed here.
            if (incomingEmailType != null || (incJavaOauthProto != null && !incJavaOauthProto.isEmpty())) {
                try {
                    if (incAuthType.equals(MailAuthType.BASIC)) {
                        request.setAttribute("incomingPort", MailUtilities.getInstance().getPort(incomingEmailType, incAuthType, incomingMailOption));
                    } else if (incAuthType.equals(MailAuthType.OAUTH)) {
                        request.setAttribute("incJavaOauthPort", MailUtilities.getInstance().getPort(incJavaOauthProto, incAuthType, incomingMailOption));
                        if (incoming.getRow("IncomingMailServer", new Criteria(Column.getColumn("IncomingMailServer", "AUTHTYPEID"), MailAuthType.oauthId(), 0)) != null) {
                            request.setAttribute("incJavaOauthClientSecret", "true");
                        }
                    }
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception while fetching the incoming port ", e);
                    MailUtilities.setFailureAlert(request, MessageFormat.format(bnd.getString("sdp.admin.email.fetchport.failure"), incAuthType.equals(MailAuthType.BASIC) ? incomingEmailType : incJavaOauthProto), true);
                }
            }
            // Stored JavaMail values, both incoming and outgoing, are loaded only when no outgoing
            // protocol was posted. Otherwise the else branch computes only the outgoing port and
            // TLS and keeps the posted values.
            if (outgoingEmailType == null && (outJavaOauthProto == null || outJavaOauthProto.isEmpty())) {
                try {
                    //INCOMING MAIL DETAILS
                    //Javamail incoming details
                    //basic
                    Row incJavaBasicRow = MailUtilities.getRowByAuthType(incoming, "IncomingMailServer", "AUTHTYPEID", MailAuthType.BASIC);
                    //oauth
                    Row incJavaOauthRow = MailUtilities.getRowByAuthType(incoming, "IncomingMailServer", "AUTHTYPEID", MailAuthType.OAUTH);

                    if (setAuthType) {
                        // The OAuth radio is chosen only when an enabled OAuth row exists. A
                        // disabled OAuth row or no row gives "basic".
                        mailForm.setIncAuthType (incJavaOauthRow != null && incJavaOauthRow.getBoolean("ISENABLED") ? "oauth" : "basic");
                    }
                    //populate auth types
                    if (incJavaBasicRow != null) {
                        mailForm.setIncomingHost(incJavaBasicRow.getString("HOSTNAME"));
                        mailForm.setUserName(incJavaBasicRow.getString("USERNAME"));

                        mailForm.setRetainMailOnServer(String.valueOf(incJavaBasicRow.getBoolean("RETAINMAIL")));
                        if(incJavaBasicRow.getLong("PROXYID") != null) {
                            mailForm.setIncJavaBasicProxyEnabled("true");
                        }
                        // Port, protocol and TLS live in MailPortDetails and are reached through
                        // the row's PORTID.
                        DataObject portDetDO = MailUtilities.getInstance().getPortDetails(incJavaBasicRow.getLong("PORTID"));
                        mailForm.setIncomingEmailType((String)portDetDO.getFirstValue("MailPortDetails", "EMAILTYPE"));
                        mailForm.setTlsEnabled(((Boolean)portDetDO.getFirstValue("MailPortDetails", "TLSENABLED")).toString());
                        mailForm.setIncomingPort(((Long)portDetDO.getFirstValue("MailPortDetails", "PORT")).toString());
                    }

                    if (incJavaOauthRow != null) {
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
                    // The common mail properties are loaded again in the EWS and graph sections
                    // from the same source, so later sections overwrite these with equal values.
                    if (incoming.containsTable("IncomingMailServer")) {
                        HashMap<String, Object> propsMap = MailUtilities.getInstance().getCommonMailProperties();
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
                            // Aliases are matched by SERVERID and joined with commas. For example,
                            // two aliases give "a@x,b@x".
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

                    if (setAuthType) {
                        mailForm.setOutAuthType(outJavaOauthRow != null && outJavaOauthRow.getBoolean("ISENABLED") ? "oauth" : "basic");
                    }
                    if (outJavaBasicRow != null) {
                        mailForm.setOutgoingHost(outJavaBasicRow.getString("HOSTNAME"));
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

                    if(outgoing.containsTable("OutgoingMailAliases")) {
                        if (outJavaBasicRow != null) {
                            Criteria serverIdCriteria = new Criteria(Column.getColumn("OutgoingMailAliases", "SERVERID"), outJavaBasicRow.get("SERVERID"), 0);
                            Row outJavaBasicAliasRow = outgoing.getRow("OutgoingMailAliases", serverIdCriteria);
                            mailForm.setFromEmail(outJavaBasicAliasRow.getString("FROMEMAILID"));
                            mailForm.setSenderName(outJavaBasicAliasRow.getString("SENDERNAME"));
                        }
                        if (outJavaOauthRow != null) {
                            Criteria serverIdCriteria = new Criteria(Column.getColumn("OutgoingMailAliases", "SERVERID"), outJavaOauthRow.get("SERVERID"), 0);
                            Row outJavaOauthAliasRow = outgoing.getRow("OutgoingMailAliases", serverIdCriteria);
                            mailForm.setOutJavaOauthEmail(outJavaOauthAliasRow.getString("FROMEMAILID"));
                            mailForm.setOutJavaOauthSenderName(outJavaOauthAliasRow.getString("SENDERNAME"));
                        }
                        // Outgoing account settings are filled only under an MSP license.
                        if(ServiceDeskUtil.isMSPLicense()) {
                            setAccountForOutgoingConfig(outgoing, mailForm);
                        }
                    }

                    if(outgoing.containsTable("SMTPAuthLoginInfo")) {
                        if(outJavaBasicRow != null) {
                            Criteria serverIdCriteria = new Criteria(Column.getColumn("SMTPAuthLoginInfo", "SERVERID"), outJavaBasicRow.get("SERVERID"), 0);
                            Row outJavaBasicSmtpRow = outgoing.getRow("SMTPAuthLoginInfo", serverIdCriteria);
                            // A basic JavaMail server may have no SMTP login row. The username
                            // stays unset in that case.
                            if(outJavaBasicSmtpRow != null){
                                mailForm.setSmtpUserName(outJavaBasicSmtpRow.getString("LOGINNAME"));
                            }
                        }
                        if (outJavaOauthRow != null) {
                            Criteria serverIdCriteria = new Criteria(Column.getColumn("SMTPAuthLoginInfo", "SERVERID"), outJavaOauthRow.get("SERVERID"), 0);
                            Row outJavaOauthSmtpRow = outgoing.getRow("SMTPAuthLoginInfo", serverIdCriteria);
                            mailForm.setOutJavaOauthUsername(outJavaOauthSmtpRow.getString("LOGINNAME"));
                        }
                    }
                    // This can only switch authentication on. The form's value is not set to false
                    // here.
                    if(isSMTPAuthRequired(form)){
                        mailForm.setRequireAuthentication("true");
                    }
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception while fetching and setting the incoming and outgoing mail details ", e);
                    MailUtilities.setFailureAlert(request, bnd.getString("sdp.admin.email.editmailsettings.failure"), true);
                }
            } else {
                try {
                    if (outAuthType.equals(MailAuthType.BASIC)) {
                        request.setAttribute("outgoingPort", MailUtilities.getInstance().getPort(outgoingEmailType, outAuthType, outgoingMailOption));
                        Boolean outgoingTls = MailUtilities.getInstance().getTLS(outgoingEmailType, outAuthType, outgoingMailOption);
                        if (outgoingTls != null) {
                            mailForm.setOutgoingTlsEnabled(outgoingTls.toString());
                        }
                    } else if (outAuthType.equals(MailAuthType.OAUTH)) {
                        request.setAttribute("outJavaOauthPort", MailUtilities.getInstance().getPort(outJavaOauthProto, outAuthType, outgoingMailOption));
                        mailForm.setOutJavaOauthTls(MailUtilities.getInstance().getTLS(outJavaOauthProto, outAuthType, outgoingMailOption).toString());
                        if (outgoing.getRow("OutgoingMailServer", new Criteria(Column.getColumn("OutgoingMailServer", "AUTHTYPEID"), MailAuthType.oauthId(), 0)) != null) {
                            request.setAttribute("outJavaOauthClientSecret", "true");
                        }
                    }
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception while fetching the outgoing port ", e);
                    MailUtilities.setFailureAlert(request, MessageFormat.format(bnd.getString("sdp.admin.email.fetchport.failure"), outAuthType.equals(MailAuthType.BASIC) ? outgoingEmailType : outJavaOauthProto), true);
                }
            }
            // This flag marks the form as showing stored settings rather than a blank first load.
            // The EWS and graph sections set it too.
            request.setAttribute("editEmailForm", "true");// Flag to ensure that add or edit was done and not the form is directly loaded or called
        }

        //EWS Mail Server details if exists
        if(!incomingEWS.isEmpty() || !outgoingEWS.isEmpty()){
            //EWS INCOMING
            Row incEwsBasicRow = MailUtilities.getRowByAuthType(incomingEWS, "IncomingEWSServer", "AUTHTYPEID", MailAuthType.BASIC);
            Row incEwsOauthRow = MailUtilities.getRowByAuthType(incomingEWS, "IncomingEWSServer", "AUTHTYPEID", MailAuthType.OAUTH);
            if (setAuthType) {
                // This runs after the JavaMail section, so an enabled EWS OAuth row switches the
                // radio to "oauth". Otherwise it keeps whatever the JavaMail section set.
                mailForm.setIncAuthType(incEwsOauthRow != null && incEwsOauthRow.getBoolean("ISENABLED") ? "oauth" : mailForm.getIncAuthType());
            }

            if (incEwsBasicRow != null) {
                mailForm.setIncomingEwsUrl(incEwsBasicRow.getString("SERVERURL"));
                mailForm.setIncomingEwsEmailAddress(incEwsBasicRow.getString("EMAILID"));
                mailForm.setIncomingEwsUsername(incEwsBasicRow.getString("USERNAME"));
                if (incEwsBasicRow.getLong("PROXYID") != null) {
                    mailForm.setIncEwsBasicProxyEnabled("true");
                }
            }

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
            if (setAuthType) {
                // The same rule applies as for incoming: an enabled EWS OAuth row wins, and
                // otherwise the JavaMail result stays.
                mailForm.setOutAuthType(outEwsOauthRow != null && outEwsOauthRow.getBoolean("ISENABLED") ? "oauth" : mailForm.getOutAuthType());
            }

            if (outEwsBasicRow != null) {
                mailForm.setOutgoingEwsUrl(outEwsBasicRow.getString("SERVERURL"));
                mailForm.setOutgoingEwsUsername(outEwsBasicRow.getString("USERNAME"));
                if (outEwsBasicRow.getLong("PROXYID") != null) {
                    mailForm.setOutEwsBasicProxyEnabled("true");
                }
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

            if(ServiceDeskUtil.isMSPLicense()) {
                    setAccountForOutgoingConfig(outgoingEWS, mailForm);
            }
            request.setAttribute("editEmailForm","true");// Flag to ensure that add or edit was done and not the form is directly loaded
        }

        //MICROSOFT GRAPH Mail Server details if exists
        if(!incomingGraph.isEmpty() || !outgoingGraph.isEmpty()){
            // Each graph DataObject is taken to hold a single GraphMailServer row, and getRow
            // returns the first.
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
            // The common properties are loaded only when incoming graph settings exist. Outgoing
            // graph alone does not load them.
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

        // ESM pages always get the debug settings, even when no server is configured.
        if (esmOperation) {
            HashMap<String, Object> propsMap = MailUtilities.getInstance().getCommonMailProperties();
            mailForm.setEnableDebug(String.valueOf(propsMap.get("maildebug")));
            mailForm.setMailDebugPeriodDays(String.valueOf(propsMap.get("MAIL_DEBUG_PERIOD_DAYS")));
        }

        // With no incoming server of any kind, error notification defaults to on.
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
        // The same applies to outgoing: the posted protocol's port and TLS replace the stored
        // ones.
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

        if(mailConfig != null && mailConfig.equalsIgnoreCase("mailparser")){
            populateMailConfigValues(mailForm);
        }
        // The delimiter update is answered as plain text ("success" or "failure") and returns
        // null, so no page is forwarded. All the loading above still runs first.
        if ("updateDelimiters".equalsIgnoreCase(mode)) {
            String baseDelimiter="";
            PrintWriter pout = response.getWriter();
            response.setContentType("text/plain");
            response.setCharacterEncoding("UTF-8");
            try {
                baseDelimiter= request.getParameter("basedelimiter");
                boolean isMatch=isValidChar(baseDelimiter);
                logger.log(Level.INFO,"pattern match::{0}",isMatch);
                // The delimiter must pass isValidChar, be non-empty and be at most 10 characters
                // long. For example, "##" passes and an 11-character value is redirected. The
                // isEmpty and length checks are reached only after isValidChar has accepted the
                // value.
                if(!isMatch || baseDelimiter.isEmpty() || baseDelimiter.length()>10){
                    response.sendRedirect("/jsp/AuthError.jsp?module=delimiter");
                    return null;
                }

                HashMap hashmap = new HashMap();
                hashmap.put("BaseDelimiter", baseDelimiter);
                logger.log(Level.INFO, "inside delimiter settings from emaildef :: {0}", baseDelimiter);
                DelimiterUtil.getInstance().callForDelimiterUpdate(hashmap);
                // Only a successful update is written to the system log as a change. A failure is
                // logged with the exception and answered with status 500.
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Base Delimiter", "Base Delimiter \"" + baseDelimiter + "\" has updated.", "", 2, 2);
                pout.print("success");
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception occurred while updating delimiters", ex);
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Base Delimiter", "Error while updating Base Delimiter value: " + baseDelimiter, ex.toString(), 1, 2);
                response.setStatus(500);
                pout.print("failure");
            }
            pout.close();
            return null;
        }
        // mailConfig is non-null here, so these equals calls cannot throw. Mailparser and
        // delimiter pages get no mailOption or mailAuthType attributes.
        request.setAttribute("mailType", mailConfig);
        if (mailConfig.equals("incoming")) {
            request.setAttribute("mailOption", mailForm.getIncomingMailOption());
            request.setAttribute("mailAuthType", mailForm.getIncAuthType());
        } else if (mailConfig.equals("outgoing")) {
            request.setAttribute("mailOption", mailForm.getOutgoingMailOption());
            request.setAttribute("mailAuthType", mailForm.getOutAuthType());
        }
        request.setAttribute("enabledCustomTrustStoreModules",MailUtilities.getInstance().getEnabledCustomTrustStoreModules());
        request.setAttribute("mailPortDetails", MailUtilities.getInstance().getMailPortDetailsJson(null));
        if ("incoming".equals(mailConfig)) {
            // The error-folder state is needed only by the incoming page.
            request.setAttribute("errorFolderConfigured", (Boolean) MailUtilities.getInstance().getCommonMailProperty("ERRORFOLDERENABLED"));
        }
        // ESM directories render their own email page.
        return mapping.findForward(esmOperation ? "esmEmailPage" : "emailPage");
    }

}
