/*
 * Loads email-parser settings into a form and saves OAuth settings for two kinds of incoming mail
 * server: a host/port server and an EWS server. Both save handlers follow the same path. They read
 * prefixed properties from the request and call checkClientSecret, then find or create the server
 * row. Next, addOrUpdateOauthCred writes the credential row and records old and new values in the
 * caller's paramsMap. Finally the handler fills the server row and adds or updates it in the
 * caller's DataObject, so most changes persist only when the caller saves that DataObject.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.setup.form.EMailDefForm;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.mailutils.MailAuthType;
import com.calvodex.servicedesk.security.SecurityUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class EMailDefAction {

    /**
     * Written to only by setAliasesMail, when a server is being configured with no usable server
     * id.
     */
    private static Logger logger = Logger.getLogger(EMailDefAction.class.getName());

    /**
     * Queries all three parser parameters at once, then picks each row out of the in-memory result
     * by PARAMETER. A missing row leaves the matching form field unchanged, and no sample content
     * is built without a delimiter row.
     */
    private void populateMailConfigValues(EMailDefForm form) throws Exception {
        String category = "EMAIL_PARSER";
        Criteria crit1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, 2, false);
        String[] values = {"IS_ENABLED", "EMAIL_PARSER_SUBJECT_ID", "EMAIL_PARSER_DELIMITER"};
        Criteria crit2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), values, 8, false);
        crit1 = crit1.and(crit2);
        DataObject dobj = DataAccessUtil.getInstance().get("GlobalConfig", crit1);
        // values[0], values[1] and values[2] map to enabled flag, subject id and delimiter, so
        // reordering the array changes which form field each row fills.
        Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), values[0], 2, false);
        Row row = dobj.getRow("GlobalConfig", crit);
        if (row != null) {
            form.setParseEnabled((String) row.get("PARAMVALUE"));
        }
        crit = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), values[1], 2, false);
        row = dobj.getRow("GlobalConfig", crit);
        if (row != null) {
            form.setTitleString((String) row.get("PARAMVALUE"));
        }
        crit = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), values[2], 2, false);
        row = dobj.getRow("GlobalConfig", crit);
        String delimiter = null;
        if (row != null) {
            delimiter = (String) row.get("PARAMVALUE");
            form.setParseDelimiter(delimiter);
            String sampleContent = "";
            // The sample is generated from the stored delimiter, so the preview shown on the form
            // uses the same delimiter the parser is configured with.
            sampleContent = MailUtilities.getInstance().getEmailCommandsSampleContent(delimiter);
            form.setSampleContent(sampleContent);
        }
    }

    /**
     * Selects the alias rows for serverId from the given DataObject and returns their EMAILID
     * values in iteration order; the list is empty when the server has no aliases.
     */
    private ArrayList<String> getIncomingMailAliases(DataObject incoming, Object serverId) throws DataAccessException {
        Criteria serverIdCriteria = new Criteria(Column.getColumn("IncomingMailAliases", "SERVERID"), serverId, 0);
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
     * Replaces a server's aliases. Existing alias rows are deleted at once through ResourcesUtil,
     * while the new rows are only added to dataObject and are stored when the caller saves it.
     */
    private void setAliasesMail(String emailList, Object serverId, DataObject dataObject) throws Exception {
        // A server id of any other type, including null, skips the delete and only logs, because
        // there are no stored aliases to remove.
        if (serverId instanceof Long || serverId instanceof String) {
            Criteria criteria = new Criteria(Column.getColumn("IncomingMailAliases", "SERVERID"), serverId, 0);
            ResourcesUtil.getInstance().delete(criteria);
        } else {
            logger.log(Level.INFO, "Configuring Incoming mail server setting for the first time");
        }
        if (emailList != null) {
            StringTokenizer emails = new StringTokenizer(emailList, ", \n");
            Row r_org_address = null;
            while (emails.hasMoreTokens()) {
                String listMailId = emails.nextToken().trim();
                // The literal text "null" is skipped so that a stringified missing value never
                // becomes an alias.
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
     * Swaps between the two spellings of the debug flag: null gives "false", "true" gives "on",
     * "on" gives "true", "false" stays "false", and any other text, such as "off", gives null.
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
     * An existing credential is loaded by id and merged into dataObject, so its update is saved
     * with the caller's data. A new credential is instead stored immediately through a separate
     * tempDO, so the returned row can be referenced from the server row before the caller saves.
     */
    private Row addOrUpdateOauthCred(DataObject dataObject, Properties oauthProps, String prefix, Object oauthServerId, HashMap<String, Object> paramsMap) throws Exception {
        DataObject tempDO = ResourcesUtil.getInstance().constructDataObject();
        boolean exists = false;
        Row oauthRow = null;
        // Only a Long or String id is looked up; null or any other type always creates a new
        // credential row.
        if (oauthServerId instanceof Long || oauthServerId instanceof String) {
            Criteria pkCriteria = new Criteria(Column.getColumn("OauthCredential", "CREDENTIALID"), oauthServerId, 0);
            dataObject.merge(ResourcesUtil.getInstance().get("OauthCredential", pkCriteria));
            oauthRow = dataObject.getRow("OauthCredential", pkCriteria);
            exists = oauthRow != null;
        }
        if (!exists) {
            oauthRow = new Row("OauthCredential");
        } else {
            // Old values are captured before any setter runs, so paramsMap ends up holding before
            // and after pairs for the same fields.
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

        // A missing or empty grant type falls back to authorization_code, and that default is also
        // what gets recorded as new_grant_type.
        if (grantType == null || grantType.isEmpty()) {
            grantType = "authorization_code";
        }

        paramsMap.put("new_client_id", clientId);
        paramsMap.put("new_auth_url", authUrl);
        paramsMap.put("new_token_url", tokenUrl);
        paramsMap.put("new_scope", scope);
        paramsMap.put("new_grant_type", grantType);

        oauthRow.set("CLIENTID", clientId);
        // The secret is replaced only when changeClientSecret is "true" in any case. Otherwise an
        // existing secret is kept, and a new row leaves CLIENTSECRET unset.
        if ("true".equalsIgnoreCase(oauthProps.getProperty("changeClientSecret"))) {
            // paramsMap receives the submitted value as it arrived, before decryption.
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
            tempDO.addRow(oauthRow);
            ResourcesUtil.getInstance().add(tempDO);
        }
        return oauthRow;
    }

    /**
     * Creates or updates the OAuth row for the host/port incoming server and its credential, then
     * rewrites its aliases. The "operation" entry is set to "add" only when no OAuth row exists;
     * otherwise paramsMap keeps whatever the caller put there.
     */
    private void handleIncJavaOauth(HttpServletRequest request, DataObject dataObject, HashMap<String, Object> paramsMap) throws Exception {
        String prefix = "incJavaOauth";
        Properties oauthDetails = MailUtilities.extractOauthPropsFromRequest(request, prefix);
        checkClientSecret(prefix, oauthDetails);
        // check for existing row
        Row incJavaOauthRow = MailUtilities.getRowByAuthType(dataObject, "IncomingMailServer", "AUTHTYPEID", MailAuthType.OAUTH);
        boolean rowExists = incJavaOauthRow != null;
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
        // The username is cleared only for the client_credentials grant; any other value,
        // including a missing one, stores the submitted username.
        if (!"client_credentials".equals(javaGrantType)) {
            incJavaOauthRow.set("USERNAME", oauthDetails.getProperty(new StringBuilder().append(prefix).append("Username").toString()));
        } else {
            incJavaOauthRow.set("USERNAME", null);
        }
        // With OAuth the password column is kept blank rather than holding a secret.
        incJavaOauthRow.set("USERPWD", "");
        // The port text is parsed with Long.valueOf, so a missing or non-numeric port throws
        // NumberFormatException before the server row is added or updated.
        Long portId = MailUtilities.getInstance().applyPortDetails(oauthDetails.getProperty(new StringBuilder().append(prefix).append("Proto").toString()),
                Long.valueOf(oauthDetails.getProperty(new StringBuilder().append(prefix).append("Port").toString())), oauthDetails.getProperty(new StringBuilder().append(prefix).append("Tls").toString()), MailAuthType.OAUTH);
        incJavaOauthRow.set("PORTID", portId);
        incJavaOauthRow.set("RETAINMAIL", false);
        incJavaOauthRow.set("ISENABLED", true);
        Long proxyId = getProxyId();
        // A proxy is attached only when one is configured and the form's proxy box is "on";
        // otherwise any earlier proxy link is removed.
        if (proxyId != null && "on".equals(oauthDetails.getProperty(new StringBuilder().append(prefix).append("ProxyEnabled").toString()))) {
            incJavaOauthRow.set("PROXYID", proxyId);
        } else {
            incJavaOauthRow.set("PROXYID", null);
        }
        String emails = oauthDetails.getProperty(new StringBuilder().append(prefix).append("Email").toString());
        // SERVERID is read from the row as it stands, so an existing server has its old aliases
        // deleted, while a new row goes straight to adding aliases.
        Object serverId = incJavaOauthRow.get("SERVERID");
        setAliasesMail(emails, serverId, dataObject);
        if (!rowExists) {
            dataObject.addRow(incJavaOauthRow);
        } else {
            dataObject.updateRow(incJavaOauthRow);
        }
        // The attribute is set only after every step above succeeded, since any exception leaves
        // this method before it.
        request.setAttribute(new StringBuilder().append(prefix).append("ClientSecret").toString(), "true");
    }

    /**
     * Same flow as handleIncJavaOauth, but the EWS row stores a server URL instead of host and
     * port. It also keeps the aliases as one EMAILID string on the row rather than as separate
     * alias rows.
     */
    private void handleIncEwsOauth(HttpServletRequest request, DataObject dataObject, HashMap<String, Object> paramsMap) throws Exception {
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
        // getAliasesAsString turns the submitted alias list into the single string stored in
        // EMAILID; no IncomingMailAliases rows are written for EWS.
        incEwsOauthRow.set("EMAILID", MailUtilities.getInstance().getAliasesAsString(oauthDetails.getProperty(new StringBuilder().append(prefix).append("Email").toString())));
        incEwsOauthRow.set("USERPWD", "");
        incEwsOauthRow.set("ISENABLED", true);
        Long proxyId = getProxyId();
        // Same rule as for the host/port server: the proxy is linked only when one exists and the
        // box is "on".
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
}
