/*
 * Saves mail-server settings taken from an HTTP request into a DataObject, and switches which mail
 * server is enabled. The two OAuth handlers follow the same path. Each reads the prefixed request
 * properties and checks the client secret. It then finds or creates the server row for the OAuth
 * auth type and links it to the credential row that addOrUpdateOauthCred returns. Finally it adds
 * or updates that row, plus the alias and SMTP login rows for the Java variant. disableExcept
 * turns off the Java, EWS and Graph servers in one direction and re-enables the row that matches
 * the chosen mail type and auth type.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.mailutils.MailAuthType;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.setup.form.ProxySettingsForm;
import com.calvodex.servicedesk.setup.util.ProxySettingsUtil;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class EMailDefAction
{
	/**
	 * Shared by the whole class; getProxyId logs its swallowed lookup failures through it.
	 */
	private static Logger logger = Logger.getLogger(EMailDefAction.class.getName());

    /**
     * Used to set the Outgoing Java-Mail Server OAuth Details
     * @param request
     * @param dataObject
     * @param paramsMap
     * @throws Exception
     */
    private void handleOutJavaOauth(HttpServletRequest request, DataObject dataObject, HashMap<String, Object> paramsMap) throws Exception {
        String prefix = "outJavaOauth";
        Properties oauthDetails = MailUtilities.extractOauthPropsFromRequest(request, prefix);
        checkClientSecret(prefix, oauthDetails);
        // Looks for an existing outgoing Java-Mail row whose auth type is OAuth. When none exists,
        // a new row is built and paramsMap gets operation "add", and addOrUpdateOauthCred then
        // receives that map.
        Row outJavaOauthRow = MailUtilities.getRowByAuthType(dataObject, "OutgoingMailServer", "AUTHTYPEID", MailAuthType.OAUTH);
        boolean mailRowExists = outJavaOauthRow != null;
        if (!mailRowExists) {
            paramsMap.put("operation", "add");
            outJavaOauthRow = new Row("OutgoingMailServer");
        }
        // Passes the row's current credential id, read from the freshly built row when no row
        // existed, so the helper can tie the credential to this server.
        Row oauthCredRow = addOrUpdateOauthCred(dataObject, oauthDetails, prefix, outJavaOauthRow.get("OAUTHCREDENTIALID"), paramsMap);
        outJavaOauthRow.set("AUTHTYPEID", MailAuthType.oauthId());
        outJavaOauthRow.set("OAUTHCREDENTIALID", oauthCredRow.get("CREDENTIALID"));
        outJavaOauthRow.set("HOSTNAME", oauthDetails.getProperty(prefix + "Host"));
        outJavaOauthRow.set("ALTERNATEHOSTNAME", oauthDetails.getProperty(prefix + "AltHost"));
        // The port property goes through Long.valueOf, so a missing or non-numeric port throws
        // here, before any of the three mail rows are added to the DataObject.
        Long portId = MailUtilities.getInstance().applyPortDetails(oauthDetails.getProperty(prefix + "Proto"),
                Long.valueOf(oauthDetails.getProperty(prefix + "Port")),
                oauthDetails.getProperty(prefix + "Tls"), MailAuthType.OAUTH);
        outJavaOauthRow.set("PORTID", portId);
        outJavaOauthRow.set("ISENABLED", true);
        // Every save marks the configuration as not yet valid; nothing in this method sets it back
        // to true.
        outJavaOauthRow.set("IS_VALID_CONFIGURATION", false);
        Long proxyId = getProxyId();
        // A proxy is attached only when one is configured and the form's ProxyEnabled value is
        // exactly "on". Otherwise PROXYID is cleared, so unticking the option removes a proxy
        // saved earlier.
        if (proxyId != null && "on".equals(oauthDetails.getProperty(prefix + "ProxyEnabled"))) {
            outJavaOauthRow.set("PROXYID", proxyId);
        } else {
            outJavaOauthRow.set("PROXYID", null);
        }
        // This SERVERID is copied into the alias and SMTP login rows, which is how those rows are
        // linked to this server.
        Object serverId = outJavaOauthRow.get("SERVERID");

        // Finds the sender-alias row already tied to this server, or builds a new one when none is
        // found.
        Criteria serverIdAliasCriteria = new Criteria(Column.getColumn("OutgoingMailAliases", "SERVERID"), serverId, 0);
        Row outJavaOauthAliasRow = dataObject.getRow("OutgoingMailAliases", serverIdAliasCriteria);
        boolean aliasRowExists = outJavaOauthAliasRow != null;
        if (!aliasRowExists) {
            outJavaOauthAliasRow = new Row("OutgoingMailAliases");
        }
        outJavaOauthAliasRow.set("SERVERID", serverId);
        outJavaOauthAliasRow.set("FROMEMAILID", oauthDetails.getProperty(prefix + "Email"));
        outJavaOauthAliasRow.set("SENDERNAME", oauthDetails.getProperty(prefix + "SenderName"));

        Criteria serverIdSmtpCriteria = new Criteria(Column.getColumn("SMTPAuthLoginInfo", "SERVERID"), serverId, 0);
        Row outJavaOauthSmtpRow = dataObject.getRow("SMTPAuthLoginInfo", serverIdSmtpCriteria);
        boolean smtpRowExists = outJavaOauthSmtpRow != null;
        if (!smtpRowExists) {
            outJavaOauthSmtpRow = new Row("SMTPAuthLoginInfo");
        }
        outJavaOauthSmtpRow.set("SERVERID", serverId);

        // The client_credentials grant has no user login, so LOGINNAME is cleared. Any other
        // grant, including a missing one, stores the submitted Username.
        String outJavaGrantType = oauthDetails.getProperty(prefix + "GrantType");
        if (!"client_credentials".equals(outJavaGrantType)) {
            outJavaOauthSmtpRow.set("LOGINNAME", oauthDetails.getProperty(prefix + "Username"));
        } else {
            outJavaOauthSmtpRow.set("LOGINNAME", null);
        }

        // All three rows are written only after every field is set. The server row goes first,
        // then the alias and SMTP rows that carry its SERVERID.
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
        // Sets "outJavaOauthClientSecret" to "true" on the request. This is only reached when no
        // earlier step threw.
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
        String prefix = "outEwsOauth";
        Properties oauthDetails = MailUtilities.extractOauthPropsFromRequest(request, prefix);
        checkClientSecret(prefix, oauthDetails);
        // Same lookup in OutgoingEWSServer. Unlike the Java variant, every EWS setting lives in
        // this single row, so there are no alias or SMTP rows.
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
        // Same rule as the Java handler: a client_credentials grant clears USERNAME, and any other
        // grant stores the submitted one.
        if (!"client_credentials".equals(outEwsGrantType)) {
            outEwsOauthRow.set("USERNAME", oauthDetails.getProperty(prefix + "Username"));
        } else {
            outEwsOauthRow.set("USERNAME", null);
        }
        outEwsOauthRow.set("SENDERNAME", oauthDetails.getProperty(prefix + "SenderName"));
        outEwsOauthRow.set("FROMEMAILID", oauthDetails.getProperty(prefix + "Email"));
        // The password column is emptied because this row authenticates through the OAuth
        // credential.
        outEwsOauthRow.set("USERPWD", "");
        outEwsOauthRow.set("ISENABLED", true);
        outEwsOauthRow.set("IS_VALID_CONFIGURATION", false);
        Long proxyId = getProxyId();
        if (proxyId != null && "on".equals(oauthDetails.getProperty(prefix + "ProxyEnabled"))) {
            outEwsOauthRow.set("PROXYID", proxyId);
        } else {
            outEwsOauthRow.set("PROXYID", null);
        }
        // The row is added when the lookup found none, and updated otherwise.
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
    	// The incoming branch loads the IncomingMailServer and IncomingEWSServer tables through
    	// DataAccessUtil with no criteria. The outgoing branch instead works on clones of the
    	// DataObjects that MailUtilities returns.
    	if (isIncoming){
    		DataObject javaDO=DataAccessUtil.getInstance().get("IncomingMailServer", (Criteria) null);
    		javaDO.set("IncomingMailServer", "ISENABLED", false);
    		DataObject ewsDO=DataAccessUtil.getInstance().get("IncomingEWSServer", (Criteria) null);
    		ewsDO.set("IncomingEWSServer", "ISENABLED", false);

    		// The Graph server is disabled and saved at once unless graph is the chosen type. When
    		// graph is chosen, its row is left as it is.
    		if(!"graph".equals(mailType)){
            	DataObject graphDO = MailUtilities.getIncomingGraphMailServer(true);
            	graphDO.set("GraphMailServer", "ISENABLED", false);
            	ResourcesUtil.getInstance().update(graphDO);
            }

    		// For "java" or "ews", the row whose AUTHTYPEID equals the chosen auth type's id is
    		// re-enabled. If no such row exists, that table stays disabled. Any other mailType
    		// re-enables nothing in these two tables.
    		if("java".equals(mailType)){
    			Criteria criteria=new Criteria(Column.getColumn("IncomingMailServer","AUTHTYPEID"),MailAuthType.getId(authType),0);
    			Row row =javaDO.getRow("IncomingMailServer",criteria);
    			if(row!=null){
    				row.set("ISENABLED", true);
    				javaDO.updateRow(row);
    			}
    		}else if ("ews".equals(mailType)){
    			Criteria criteria=new Criteria(Column.getColumn("IncomingEWSServer","AUTHTYPEID"),MailAuthType.getId(authType),0);
    			Row row=ewsDO.getRow("IncomingEWSServer",criteria);
    			if(row!=null){
    				row.set("ISENABLED", true);
    				ewsDO.updateRow(row);
    			}
    		}
    		// Both tables are saved only after the chosen row is re-enabled, so the stored state
    		// never shows every server off between the two steps.
    		ResourcesUtil.getInstance().update(javaDO);
    		ResourcesUtil.getInstance().update(ewsDO);
    	}
    	else{
    		// Flags are changed on a clone, and the result reaches storage only through the update
    		// calls at the end of this branch.
    		DataObject javaDO=(DataObject) MailUtilities.getInstance().getOutgoingJavaMailServer().clone();
    		javaDO.set("OutgoingMailServer", "ISENABLED", false);
    		DataObject ewsDO=(DataObject)MailUtilities.getInstance().getOutgoingEWSMailServer().clone();
    		ewsDO.set("OutgoingEWSServer", "ISENABLED", false);

    		// Same as the incoming branch: Graph is disabled and saved immediately unless it is
    		// the chosen type.
    		if(!"graph".equals(mailType)){
    			DataObject graphDO =(DataObject) MailUtilities.getOutgoingGraphMailServer().clone();
    			graphDO.set("GraphMailServer", "ISENABLED", false);
            	ResourcesUtil.getInstance().update(graphDO);
            }
    		// Re-enables the outgoing row that matches the chosen auth type. For example, mailType
    		// "ews" with OAuth turns back on only the OAuth row of OutgoingEWSServer.
    		if("java".equals(mailType)){
    			Criteria criteria=new Criteria(Column.getColumn("OutgoingMailServer","AUTHTYPEID"),MailAuthType.getId(authType),0);
    			Row row =javaDO.getRow("OutgoingMailServer",criteria);
    			if(row!=null){
    				row.set("ISENABLED", true);
    				javaDO.updateRow(row);
    			}
    		}else if ("ews".equals(mailType)){
    			Criteria criteria=new Criteria(Column.getColumn("OutgoingEWSServer","AUTHTYPEID"),MailAuthType.getId(authType),0);
    			Row row=ewsDO.getRow("OutgoingEWSServer",criteria);
    			if(row!=null){
    				row.set("ISENABLED", true);
    				ewsDO.updateRow(row);
    			}
    		}
    		// Saves the outgoing Java and EWS data with the chosen row enabled and the others
    		// disabled.
    		ResourcesUtil.getInstance().update(javaDO);
    		ResourcesUtil.getInstance().update(ewsDO);

    	}
    }

    /**
     * Used to fetch the Proxy ID wherever Outgoing Server is set
     * @return
     */
    private Long getProxyId() {
        // Returns null when no proxy form exists or it has no id. A lookup exception is logged at
        // INFO and also gives null, so saving mail settings goes on without a proxy.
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

    protected void setAccountForOutgoingConfig(DataObject outgoing, ActionForm mailForm) throws Exception {

	}

    protected void setSMTPAuthRequired(boolean isRequired, ActionForm form) throws Exception {
		// Delegates to MailUtilities, passing null as the second argument.
		MailUtilities.getInstance().setSMTPAuthentication(isRequired,null);
	}

    protected boolean isSMTPAuthRequired(ActionForm form) throws Exception {
		// Reads the flag from MailUtilities, again passing null.
		return MailUtilities.getInstance().isSMTPAuthRequired(null);
	}

}
