/*
 * Serves the admin credentials library. It lists discovery protocols as XML, and it adds, updates,
 * loads and deletes stored login credentials as JSON. execute checks the edition, the Assets
 * module and the admin role, then dispatches on the action parameter to one handler that writes
 * the response itself. Saving builds one DataObject from three kinds of row: a Credentials row, a
 * protocol-specific detail row, and PasswordInfo rows for the secrets, which the client sends RSA-
 * or AES-encrypted and which are decrypted before storage. Protocol branches are chosen by
 * comparing the numeric protocolId with ids that getProtocolId resolves by name from a cached
 * Protocols DataObject. Every add, edit and delete is written to the admin audit history; under
 * MSP licensing, mutating actions first check that the user may reach each credential's account.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.discovery.NodeDiscovery;
import com.adventnet.servicedesk.security.Encoder;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.asset.util.SCCMUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.FIPSUtil;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * The only instance fields are the logger and constants, so all per-request data travels through
 * the request, the response and the DataObjects that each handler builds locally.
 */
public class CredentialsLibraryAction {

    private Logger logger = Logger.getLogger(CredentialsLibraryAction.class.getName());
    /**
     * Protocol name fragments passed to getProtocolId, which matches them as substrings of
     * PROTOCOLNAME, so a fragment needs only to be contained in the stored name, not equal to it.
     */
    private static final String WINDOWSPROTOCOL = "Windows";
    private static final String SSHTELNETPROTOCOL = "SSH";
    private static final String SNMPPROTOCOL = "SNMP V1/V2";
    private static final String SNMPV3PROTOCOL = "SNMP V3";
    private static final String VMWAREPROTOCOL = "VMware";
    private static final String HTTPPROTOCOL = "HTTP";
    private static final String SCCMPROTOCOL = "SCCM";
    /**
     * Keys and the failure value shared by the JSON bodies of saveCredential, deleteCredential and
     * editCredential.
     */
    private static final String STATUS = "STATUS";
    private static final String MESSAGE = "MESSAGE";
    private static final String FAILED = "FAILED";
    /**
     * Upper bound checked against each timeout parameter as typed, before storage; SSH timeouts
     * are then stored multiplied by 1000, while SNMP, SNMPv3 and HTTP timeouts are stored as
     * entered, so an SSH entry of 1000 becomes 1000000 in the row.
     */
    private static final int MAX_TIMEOUT = 1000;

    /**
     * Returns null for actions whose handler already wrote the response body, and a named forward
     * for page actions. Every other caller is sent to AuthError: it must run the help-desk edition
     * with the Assets module on, and it must hold either the SDAdmin role or, under an MSP
     * license, SDAccountAdmin.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if(MDHSettings.getInstance().isITHelpdesk() && ServiceDeskUtil.getInstance().isModuleEnabled("Assets") && (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || (ServiceDeskUtil.isMSPLicense() && ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountAdmin")))){
            request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
            // Default forward, used when action is missing, null or any value not handled below.
            String forwardStr = "CredentialsLibraryList";
            String action = request.getParameter("action");
            this.logger.log(Level.INFO, "DEBUG : action - {0}", action);
            // The MSP account check runs before dispatch and throws on the first unauthorized
            // credential, so the save, delete or edit handler is never reached. editCredential is
            // included because it returns the credential's mapped account.
            if(ServiceDeskUtil.isMSPLicense() && ("saveCredential".equals(action) || "deleteCredential".equals(action) || "editCredential".equals(action))){
                checkAccountCredentialMapping(request);
            }
            if("saveCredential".equals(action)){
                // Saving and deleting accept only POST; any other method is answered like an
                // authorization failure, and nothing is changed.
                if(!"POST".equals(request.getMethod())){
                    return mapping.findForward("AuthError");
                }
                saveCredential(request,response);
                // null tells the caller that the response body is already written and no forward
                // is wanted.
                return null;
            } else if("deleteCredential".equals(action)){
                if(!"POST".equals(request.getMethod())){
                    return mapping.findForward("AuthError");
                }
                deleteCredential(request,response);
                return null;
            } else if("getProtocols".equals(action)){
                setProtocols(request,response);
                return null;
            } else if("editCredential".equals(action)){
                // Loading a credential for editing only reads data, so it has no POST restriction.
                editCredential(request,response);
                return null;
            } else if("addNew".equals(action)){
                // addNew only switches which page is forwarded to; no parameters are read for it.
                forwardStr = "addNewCredential";
            }
            return mapping.findForward(forwardStr);
        } else{
            return mapping.findForward("AuthError");
        }
    }

    /**
     * Every non-empty credentialId value is parsed, the matching CredentialsAccountMapping rows
     * are loaded, and the method throws if the current user is not authorized for any mapped
     * account. Ids with no mapping row pass unchecked. A missing or all-empty parameter list
     * returns at once, and a non-numeric id makes Long.parseLong throw, which also aborts the
     * request.
     */
    public void checkAccountCredentialMapping(HttpServletRequest request) throws Exception{
        String[] credIds = request.getParameterValues("credentialId");
        if(credIds == null || credIds.length == 0){
            return;
        }
        // Collects only the non-empty values, so a request such as credentialId= plus
        // credentialId=12 checks just 12.
        ArrayList<Long> credentialIds = new ArrayList<>();
        for(String credId : credIds){
            if(credId != null && ! credId.isEmpty()){
                credentialIds.add(Long.parseLong(credId));
            }
        }
        if(credentialIds.isEmpty()){
            return;
        }
        SelectQuery sq1 = new SelectQueryImpl(new Table("CredentialsAccountMapping"));
        sq1.addSelectColumn(new Column("CredentialsAccountMapping", "*"));
        Criteria c1 = new Criteria(new Column("CredentialsAccountMapping","CREDENTIALID"), credentialIds.toArray(), QueryConstants.EQUAL);
        sq1.setCriteria(c1);
        // The rows are read through ResourcesUtil; an empty result leaves the table absent and the
        // loop below is skipped.
        DataObject dObj1 = ResourcesUtil.getInstance().get(sq1);
        if(dObj1.containsTable("CredentialsAccountMapping")){
            Iterator it = dObj1.getRows("CredentialsAccountMapping");
            while(it.hasNext()){
                Row row = (Row) it.next();
                Long id = row.getLong("CREDENTIALID");
                // Mapping rows for credential id 1 are skipped, so that credential never blocks
                // the request here.
                if(id.equals(1L)){
                    continue;
                }
                Long accountIdForCred = row.getLong("ACCOUNTID");
                // One mapped account the user cannot reach is enough to reject the whole batch of
                // ids.
                if(!MSPFactory.getAccountUtil().isUserAuthorizedForAccount(accountIdForCred.toString())){
                    throw new Exception("User does not have sufficient privilege");
                }
            }
        }
    }

    /**
     * Writes an XML ProtocolList of id and name pairs, sorted by PROTOCOLID in ascending order.
     * With a deviceTypeId, DiscoveryProtocols is inner-joined to DeviceTypes and Protocols, which
     * keeps only the protocols linked to that device type. Without one, the Protocols table is
     * listed in full. The rows are read through DataAccessUtil, not the cached copy that
     * getProtocolId uses.
     */
    private void setProtocols(HttpServletRequest request, HttpServletResponse response) throws Exception{
        String deviceTypeId = request.getParameter("deviceTypeId");
        SelectQuery sq = null;
        if(deviceTypeId != null){
            sq = new SelectQueryImpl(Table.getTable("DiscoveryProtocols"));
            Join dpJoinDT = new Join("DiscoveryProtocols", "DeviceTypes", new String[]{"DEVICETYPEID"}, new String[]{"DEVICETYPEID"}, Join.INNER_JOIN);
            sq.addJoin(dpJoinDT);
            Join dpJoinProt = new Join("DiscoveryProtocols", "Protocols", new String[]{"PROTOCOLID"}, new String[]{"PROTOCOLID"}, Join.INNER_JOIN);
            sq.addJoin(dpJoinProt);
            sq.addSelectColumn(Column.getColumn("DiscoveryProtocols", "*"));
            sq.addSelectColumn(Column.getColumn("DeviceTypes", "*"));
            sq.addSelectColumn(Column.getColumn("Protocols", "*"));
            // The device type id is compared as the raw request string; no number parsing happens
            // here.
            sq.setCriteria(new Criteria(Column.getColumn("DeviceTypes","DEVICETYPEID") , deviceTypeId, QueryConstants.EQUAL));
        } else {
            sq = new SelectQueryImpl(Table.getTable("Protocols"));
            sq.addSelectColumn(Column.getColumn("Protocols", "*"));
        }
        // The ascending order decides where the held SNMP V1/V2 element ends up, because it is
        // emitted only when the SNMP V3 row is reached.
        sq.addSortColumn(new SortColumn(Column.getColumn("Protocols", "PROTOCOLID"), true));
        DataObject dObject = DataAccessUtil.getInstance().get(sq);
        Iterator protocolsRows = dObject.getRows("Protocols");
        // Holds the SNMP V1/V2 element instead of appending it, so that it is written directly
        // before SNMP V3. If no SNMP V3 row comes after it in the sorted result, the held element
        // is not written at all.
        String snmpProtocolTemp ="";
        StringBuffer sb = new StringBuffer("<ProtocolList>");
        while(protocolsRows.hasNext()){
            Row protocolRow = (Row) protocolsRows.next();
            Long protocolId = (Long) protocolRow.get("PROTOCOLID");
            String protocol = (String) protocolRow.get("PROTOCOLNAME");
            //Office 365 is not listed
            if("Office 365".equals(protocol)){
                continue;
            }
            // Names are matched exactly here, unlike the substring match in getProtocolId.
            if ("SNMP V1/V2".equals(protocol)) {
                snmpProtocolTemp = "<Protocol ProtocolId=\"" + protocolId.toString() + "\" ProtocolName = \"" + XSSEncoder.getInstance().encodeXML(protocol) + "\"/>";
            } else if("SNMP V3".equals(protocol)) {
                // Prepends the held V1/V2 element, or an empty string if none was seen, to the V3
                // element. For example, with V1/V2 at id 3 and V3 at id 4, the id-3 element is
                // written immediately before the id-4 element.
                sb.append(snmpProtocolTemp).append("<Protocol ProtocolId=\"").append(protocolId).append("\" ProtocolName=\"").append(XSSEncoder.getInstance().encodeXML(protocol)).append("\"/>");
            } else {
                // Protocol names are XML-escaped before they go into the attribute, so the markup
                // holds even when a name contains quotes or angle brackets.
                sb.append("<Protocol ProtocolId=\"").append(protocolId).append("\" ProtocolName=\"").append(XSSEncoder.getInstance().encodeXML(protocol)).append("\"/>");
            }
        }
        sb.append("</ProtocolList>");

        response.setContentType("text/xml");
        response.setCharacterEncoding("UTF-8");
        // Sent as an attachment with the XML built above as the body; the header is set before
        // getWriter is obtained.
        response.setHeader("Content-disposition","attachment; filename=CredentialsLibraryList.xml");

        PrintWriter out = response.getWriter();
        out.print(sb);
        // Closing the writer ends the response; execute then returns null.
        out.close();
    }

    /**
     * Chooses update when credentialId is present and non-empty, and add otherwise, then writes
     * one JSON object with ACTION, STATUS and, on failure, MESSAGE. Validation exceptions thrown
     * by addCredential or updateCredential, such as TIMEOUT_EXCEEDED, FIPS_RESTRICTION or an
     * invalid auth mode, become a FAILED response instead of propagating.
     */
    private void saveCredential(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject jsonObj = new JSONObject();
        response.setContentType("text/JSON");
        response.setCharacterEncoding("UTF-8");
        response.setHeader("Content-disposition","attachment; filename=saveCredentialsLibraryList.json");
        // The writer is taken before any work, so each caught failure below still reaches the
        // client as a JSON body.
        PrintWriter pout = response.getWriter();
        try{
            String credentialId = request.getParameter("credentialId");
            DataObject credDO = null;
            if(credentialId != null && !"".equals(credentialId)){
                //update cred
                credDO = updateCredential(request);
                jsonObj.put("ACTION", "UPDATE");
            } else {
                //add cred
                credDO = addCredential(request);
                jsonObj.put("ACTION", "ADD");
            }
            // For a popup caller, echoes parentElementId together with the saved credential's id
            // and name, read from the DataObject returned by add or update.
            if(request.getParameter("popUp") != null){
                jsonObj.put("CLOSEPOPUP","TRUE");
                jsonObj.put("PARENTELEMENTID", request.getParameter("parentElementId"));
                if(credDO != null && credDO.containsTable("Credentials")){
                    Long credId = (Long) credDO.getFirstValue("Credentials","CREDENTIALID");
                    String credName = (String) credDO.getFirstValue("Credentials", "NAME");
                    jsonObj.put("CREDENTIALID",credId);
                    jsonObj.put("CREDENTIALNAME",credName);
                }
            }
            jsonObj.put(STATUS, "SUCCESS");
        }catch(ServiceDeskException sde){
            sde.printStackTrace();
            jsonObj.put(STATUS, FAILED);
            String errorMsg = ServiceDeskUtil.getInstance().getAdventNetErrorMsg(new Integer(sde.getErrorCode()).intValue());
            if(errorMsg == null){
                errorMsg = sde.getMessage();
            }
            jsonObj.put(MESSAGE, errorMsg);
        } catch (DataAccessException dae) {
            this.logger.log(Level.SEVERE, "Exception during save a credential : {0}", dae.getMessage());
            dae.printStackTrace();
            String errMsg = null;
            // When the failing table is Credentials (the match ignores case), the
            // credential-exists bundle message is used; any other table, or none, gets the generic
            // save-error message.
            if(dae.getTableName() != null && dae.getTableName().equalsIgnoreCase("credentials"))
                errMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.asset.credentialslibrary.cred.exist");
            else
                errMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.archive.adminSetup.saveErrorMsg");

            jsonObj.put(STATUS, FAILED);
            jsonObj.put(MESSAGE, errMsg);
        }
        catch(Exception e){
            // TIMEOUT_EXCEEDED is the marker that the add and update branches throw when a timeout
            // is above MAX_TIMEOUT, and it is turned into a localized message here. Every other
            // exception reports its cause as MESSAGE.
            if(("TIMEOUT_EXCEEDED").equals(e.getMessage())){
                String errMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("creddential.library.troubleshoot.timeout.head");
                jsonObj.put(STATUS, FAILED);
                jsonObj.put(MESSAGE, errMsg);
            }
            else{
                e.printStackTrace();
                jsonObj.put(STATUS, FAILED);
                jsonObj.put(MESSAGE, e.getCause());
            }
        }
        pout.print(jsonObj.toString());
        pout.close();
    }

    /**
     * Deletes the Credentials rows named by the credentialId values and records one audit entry
     * for each row removed. The rows are read before deleting, so populateAuditHistory can still
     * describe them afterward. A single selected credential bearing the reserved name that
     * checkForCiscoCredential tests for is refused with its own message. In a bulk selection, that
     * credential is left out and the rest are deleted.
     */
    private void deleteCredential(HttpServletRequest request, HttpServletResponse response) throws Exception{
        this.logger.log(Level.INFO, "DEBUG : delete credential");
        JSONObject jsonObj = new JSONObject();
        response.setContentType("text/JSON");
        response.setCharacterEncoding("UTF-8");
        response.setHeader("Content-disposition","attachment; filename=deleteCredential.json");
        PrintWriter pout = response.getWriter();
        // Default failure message. It is replaced only when the reserved credential is the reason,
        // and it is sent for every caught exception.
        String errMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.admin.credentiallibrary.deletecred.failure");
        try{
            String[] credIds = request.getParameterValues("credentialId");
            Criteria c = new Criteria(Column.getColumn("Credentials", "CREDENTIALID"), credIds, QueryConstants.IN);
            // Snapshot taken before any deletion; the audit step later filters it with the same
            // criteria that were deleted, so only rows actually removed are logged.
            DataObject dObj = ResourcesUtil.getInstance().get("Credentials", c);
            // Deletion runs only for a non-empty id list; the three branches differ in how they
            // treat the reserved credential.
            if(credIds != null && credIds.length >0 ){
                if(credIds != null && credIds.length == 1) //single credential
                {
                    // With one id, finding the reserved name means the whole request fails: the
                    // exception carries the specific message to the catch below.
                    if(checkForCiscoCredential(credIds)){ //check cisco credential
                        errMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.admin.credentiallibrary.deleteciscocred.failure");
                        throw new Exception(errMsg);
                    }
                    ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("Credentials", "CREDENTIALID"), credIds, QueryConstants.IN));
                    populateAuditHistory(dObj, c);
                }
                else if(checkForCiscoCredential(credIds)){ //bulk selection (including cisco credential if selected)
                    // The set drops duplicate ids before the reserved id is removed. For example,
                    // ids 4, 7 and 7, with 7 reserved, leave only 4 to delete.
                    HashSet<String> credSet = new HashSet<>(Arrays.asList(credIds));
                    // The reserved credential's id is looked up by name as a string, so it can be
                    // compared directly with the submitted string ids.
                    String ciscoId = getCiscoCredId(); //get cisco credentialid
                    // The reserved id is removed only when it is actually among the submitted ids;
                    // otherwise the full list is deleted in the else branch.
                    if(ciscoId != null && credSet !=null && credSet.contains(ciscoId)){ //check for cisco credential
                        credSet.remove(ciscoId); //remove the cisco credential
                        String credIds2[] = new String[credSet.size()]; //create a string array
                        credSet.toArray(credIds2); //copy elements from credencial id set
                        Criteria cri = new Criteria(Column.getColumn("Credentials", "CREDENTIALID"),credIds2,QueryConstants.IN);
                        ResourcesUtil.getInstance().delete(cri); //delete remaining credentials
                        // The audit uses cri, not c, so the reserved row that was kept is not
                        // logged as deleted.
                        populateAuditHistory(dObj, cri);
                    } else {
                        ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("Credentials", "CREDENTIALID"), credIds, QueryConstants.IN));
                        populateAuditHistory(dObj, c);
                    }
                }
                else{ //Bulk delete if cisco credential is not selected
                    // No reserved credential is among several ids, so every submitted id is
                    // deleted and audited.
                    ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("Credentials", "CREDENTIALID"), credIds, QueryConstants.IN));
                    populateAuditHistory(dObj, c);
                }
            }
            jsonObj.put(STATUS, "SUCCESS");
        }catch(Exception e){
            e.printStackTrace();
            jsonObj.put(STATUS, FAILED);
            jsonObj.put(MESSAGE, errMsg);
        }
        pout.print(jsonObj.toString());
        pout.close();
    }

    /**
     * Writes one delete audit entry for each row of the pre-delete snapshot that matches c. Each
     * row is wrapped in its own new DataObject and passed as the old value, with null as the new
     * value and its CREDENTIALID as entityId, so every deleted credential gets a separate history
     * record.
     */
    private void populateAuditHistory(DataObject dObj, Criteria c) throws Exception {
        // The snapshot is filtered in memory, which is why this still works after the database
        // rows are gone.
        Iterator it = dObj.getRows("Credentials",c);
        while(it.hasNext()){
            Row row = (Row) it.next();
            HashMap<String, Object> paraMap = new HashMap<>();
            paraMap.put("module", "credential");
            paraMap.put("operation", "delete");
            Long entityId = row.getLong("CREDENTIALID");
            paraMap.put("entityId", entityId);
            DataObject dObj1 = ResourcesUtil.getInstance().constructDataObject();
            dObj1.addRow(row);
            AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(null, dObj1, paraMap);
        }
    }

    /**
     * Builds a new credential from request parameters: a Credentials row, an optional PasswordInfo
     * row for the protocol's main secret, and a protocol-specific detail row. All of them go into
     * one DataObject, saved with a single ResourcesUtil.add. protocolId is required, and a missing
     * or non-numeric value throws from Long.parseLong. Blank optional text fields are skipped, so
     * their columns keep the defaults of the new row.
     */
    private DataObject addCredential(HttpServletRequest request) throws Exception{
        DataObject credDO = DataAccessUtil.getInstance().constructDataObject();
        Long protocolIdL = Long.parseLong(request.getParameter("protocolId"));
        int protocolId = protocolIdL.intValue();
        Row credRow = new Row("Credentials");
        // One PasswordInfo row serves whichever branch runs; it is added to the DataObject only
        // when isPwdSet becomes true.
        Row pwdRow = new Row("PasswordInfo");
        boolean isPwdSet = false;
        String credName = request.getParameter("name");
        String description = request.getParameter("description");
        // The trim happens inside the condition, so the trimmed text is what gets stored; for
        // example, "  Lab  " is saved as "Lab".
        if(credName != null && !"".equals(credName=credName.trim())){
            credRow.set("NAME", credName);
        }
        if(description != null && !"".equals(description=description.trim())){
            credRow.set("DESCRIPTION", description);
        }
        // Each branch resolves its protocol id by name through getProtocolId, which reads the
        // cached Protocols DataObject on every comparison.
        if(protocolId == getProtocolId(WINDOWSPROTOCOL)){
            credRow.set("PROTOCOLID", protocolIdL);
            String userName = request.getParameter("userName");
            if(userName != null && !"".equals(userName=userName.trim())){
                credRow.set("USERNAME", userName);
            }
            String pwd = request.getParameter("password");
            if(pwd != null && !"".equals(pwd=pwd.trim())){
                // The password arrives RSA-encrypted and is decrypted before it is stored in
                // DOMAINPASSWORD. Copying the PASSWORDID value held by the new PasswordInfo row
                // into the Credentials row links the two rows inside the same DataObject.
                pwdRow.set("DOMAINPASSWORD", SecurityUtil.getInstance().decryptDataWithRSA(pwd));
                credRow.set("PASSWORDID", pwdRow.get("PASSWORDID"));
                isPwdSet = true;
            }
            // The Credentials row is added in every case in this branch; the password row only
            // when a non-blank password was sent.
            credDO.addRow(credRow);
            if(isPwdSet){
                credDO.addRow(pwdRow);
            }
        } else if(protocolId == getProtocolId(SSHTELNETPROTOCOL)){
            Row sshCredRow = new Row("SshTelnetCredentials");
            credRow.set("PROTOCOLID", protocolIdL);
            String portStr = request.getParameter("sshTelnetPort");
            if(portStr != null && !"".equals(portStr)){
                // The SSH port is stored as the raw string, whereas the SNMP and HTTP ports are
                // parsed to Long; editCredential reads it back as a String.
                sshCredRow.set("PORTNUMBER", portStr);
            }
            String isTelnetStr = request.getParameter("sshTelnetProtocol");
            // ISTELNET is set only for the exact text true; any other value leaves the column at
            // its default.
            if(isTelnetStr != null && "true".equals(isTelnetStr)){
                sshCredRow.set("ISTELNET", Boolean.TRUE);
            }
            String privateKey = request.getParameter("sshPrivateKey");
            if(privateKey != null && !"".equals(privateKey.trim())){
                String encryptedKey = request.getParameter("encryptedKey");
                String encryptedIV = request.getParameter("encryptedIV");
                // The private key arrives AES-encrypted, together with encryptedKey and
                // encryptedIV. Both of those are trimmed here, so both must be sent whenever a key
                // is; decryptAES returns the plain key that is stored.
                privateKey = SecurityUtil.getInstance().decryptAES(privateKey.trim(),encryptedKey.trim(),encryptedIV.trim());
                sshCredRow.set("PRIVATEKEY", privateKey);
            }
            String timeOut = request.getParameter("sshTelnetTimeout");
            if(timeOut != null && !"".equals(timeOut.trim())){
                // The trimmed text is parsed as an int and checked before anything is stored. A
                // value above MAX_TIMEOUT aborts the whole add with TIMEOUT_EXCEEDED, which
                // saveCredential turns into a localized message.
                int timeout = Integer.parseInt(timeOut.trim());
                if(timeout > MAX_TIMEOUT){
                    this.logger.log(Level.INFO,"SSHTELNETCREDENTIALS CONNECTIONTIMEOUT limit exceeds allowed maximum of 1000...");
                    throw new Exception("TIMEOUT_EXCEEDED");
                }
                // Stored multiplied by 1000: an entry of 30 becomes 30000, and editCredential
                // divides by 1000 to show 30 again.
                sshCredRow.set("CONNECTIONTIMEOUT", (Long.valueOf((new Long(timeOut).longValue() * 1000L))));
            }
            String sshUserName = request.getParameter("sshTelnetUsername");
            if(sshUserName != null && !"".equals(sshUserName=sshUserName.trim())){
                credRow.set("USERNAME", sshUserName);
            }
            String sshPwd = request.getParameter("sshTelnetPassword");
            if(sshPwd != null && !"".equals(sshPwd=sshPwd.trim())){
                pwdRow.set("DOMAINPASSWORD", SecurityUtil.getInstance().decryptDataWithRSA(sshPwd));
                credRow.set("PASSWORDID", pwdRow.get("PASSWORDID"));
                isPwdSet = true;
            }
            String isSudoDisabled = request.getParameter("isSudoDisabled");
            // ISSUDODISABLED is written in every case, as true only for the exact text true and
            // false otherwise.
            if(isSudoDisabled != null && "true".equals(isSudoDisabled))
                sshCredRow.set("ISSUDODISABLED", true);
            else
                sshCredRow.set("ISSUDODISABLED", false);
            credDO.addRow(credRow);
            // The detail row takes CREDENTIALID from the new Credentials row, so both rows are
            // added as one linked set.
            sshCredRow.set("CREDENTIALID", credRow.get("CREDENTIALID"));
            credDO.addRow(sshCredRow);
            if(isPwdSet){
                credDO.addRow(pwdRow);
            }
        } else if(protocolId == getProtocolId(SNMPPROTOCOL)){
            credRow.set("PROTOCOLID", protocolIdL);
            Row snmpRow = new Row("SnmpCredentials");
            String commStr = request.getParameter("snmpRead");
            if(commStr != null && !"".equals(commStr)){
                // The read community string is the SNMP secret. It is stored in PasswordInfo and
                // referenced from SnmpCredentials.COMMUNITYSTRINGID, not from
                // Credentials.PASSWORDID, and unlike the other fields it is decrypted without
                // trimming.
                pwdRow.set("DOMAINPASSWORD", SecurityUtil.getInstance().decryptDataWithRSA(commStr));
                snmpRow.set("COMMUNITYSTRINGID", pwdRow.get("PASSWORDID"));
                isPwdSet = true;
            }
            String portNo = request.getParameter("snmpPort");
            if(portNo != null && !"".equals(portNo=portNo.trim())){
                snmpRow.set("PORTNUMBER", Long.valueOf(Long.parseLong(portNo)));
            }
            String timeOut = request.getParameter("snmpTimeOut");
            if(timeOut != null && !"".equals(timeOut.trim())){
                int timeout = Integer.parseInt(timeOut.trim());
                if(timeout > MAX_TIMEOUT){
                    this.logger.log(Level.INFO,"SNMPCREDENTIALS TIMEOUT limit exceeds allowed maximum of 1000..");
                    throw new Exception("TIMEOUT_EXCEEDED");
                }
                // SNMP timeouts are stored as entered, with no scaling, once they pass the
                // MAX_TIMEOUT check.
                snmpRow.set("TIMEOUT",Long.valueOf(Long.parseLong(timeOut)));
            }
            String retries = request.getParameter("snmpRetries");
            if(retries != null && !"".equals(retries=retries.trim())){
                snmpRow.set("RETRIES", Long.valueOf(Long.parseLong(retries)));
            }
            credDO.addRow(credRow);
            snmpRow.set("CREDENTIALID", credRow.get("CREDENTIALID"));
            credDO.addRow(snmpRow);
            if(isPwdSet){
                credDO.addRow(pwdRow);
            }
        } else if(protocolId == getProtocolId(SNMPV3PROTOCOL)){

            // In FIPS mode, MD5 or SHA authentication and DES encryption are rejected before any
            // row is built. The test runs only when both protocol parameters are present, and it
            // ignores case, so "sha" is refused as well.
            if (FIPSUtil.isFIPSModeEnabled()) {
                String chosenV3AuthProto = request.getParameter("snmpV3AuthProtocol");
                String chosenV3EncProto = request.getParameter("snmpV3EncryptProtocol");
                if ((chosenV3AuthProto != null) && (chosenV3EncProto != null)) {
                    chosenV3AuthProto = chosenV3AuthProto.trim();
                    chosenV3EncProto = chosenV3EncProto.trim();
                    if (("MD5".equalsIgnoreCase(chosenV3AuthProto)) || ("SHA".equalsIgnoreCase(chosenV3AuthProto)) || ("DES".equalsIgnoreCase(chosenV3EncProto))) {
                        this.logger.log(Level.INFO, "Credential save call failed. Credentials use non-FIPS supported protocols. Please update the credentials to proceed scanning");
                        throw new Exception("FIPS_RESTRICTION");
                    }
                }
            }

            credRow.set("PROTOCOLID", protocolIdL);
            Row snmpV3Row = new Row("SnmpV3Credentials");
            String snmpV3UserName = request.getParameter( "snmpV3UserName");
            // The SNMPv3 user name is stored untrimmed, and only when non-empty.
            if(snmpV3UserName != null && !"".equals(snmpV3UserName)){
                snmpV3Row.set("USERNAME", snmpV3UserName);
            }
            String snmpV3ContextName = request.getParameter( "snmpV3ContextName");
            // CONTEXTNAME is stored whenever the parameter exists, even as an empty string, unlike
            // the other optional fields.
            if(snmpV3ContextName != null){
                snmpV3Row.set("CONTEXTNAME", snmpV3ContextName);
            }
            String snmpV3AuthenticationProtocol = request.getParameter( "snmpV3AuthProtocol");
            // "Select" is the placeholder for no protocol chosen and is treated the same as a
            // missing value.
            if("Select".equals(snmpV3AuthenticationProtocol)){
                snmpV3AuthenticationProtocol = null;
            }
            if (snmpV3AuthenticationProtocol != null && !"".equals(snmpV3AuthenticationProtocol)) {
                snmpV3Row.set("AUTHENTICATIONPROTOCOL", snmpV3AuthenticationProtocol);
            }
            String snmpV3AuthenticationPassword = request.getParameter( "snmpV3AuthPwd");
            if(snmpV3AuthenticationPassword != null && !"".equals(snmpV3AuthenticationPassword)){
                // The authentication password uses the shared pwdRow. The encryption password
                // below needs its own PasswordInfo row, because one SNMPv3 credential can carry
                // both secrets.
                pwdRow.set("DOMAINPASSWORD", SecurityUtil.getInstance().decryptDataWithRSA(snmpV3AuthenticationPassword));
                snmpV3Row.set("AUTHENTICATIONPWD", pwdRow.get("PASSWORDID"));
                isPwdSet = true;
            }
            String snmpV3EncryptionProtocol = request.getParameter( "snmpV3EncryptProtocol");
            if("Select".equals(snmpV3EncryptionProtocol)){
                snmpV3EncryptionProtocol = null;
            }
            if(snmpV3EncryptionProtocol != null && !"".equals(snmpV3EncryptionProtocol)){
                snmpV3Row.set("ENCRYPTIONPROTOCOL", snmpV3EncryptionProtocol);
            }
            String snmpV3EncryptionPassword = request.getParameter( "snmpV3EncryptPwd");
            boolean isEncryptPwdSet = false;
            Row encryptPwdRow = new Row("PasswordInfo");
            // The encryption password gets a second PasswordInfo row, referenced from
            // ENCRYPTIONPWD, and its own flag.
            if(snmpV3EncryptionPassword != null && !"".equals(snmpV3EncryptionPassword)){
                encryptPwdRow.set("DOMAINPASSWORD", SecurityUtil.getInstance().decryptDataWithRSA(snmpV3EncryptionPassword));
                snmpV3Row.set("ENCRYPTIONPWD", encryptPwdRow.get("PASSWORDID"));
                isEncryptPwdSet = true;
            }
            String snmpV3portNo = request.getParameter( "snmpV3Port");
            if(snmpV3portNo != null && !"".equals(snmpV3portNo=snmpV3portNo.trim())){
                snmpV3Row.set("PORTNUMBER", Long.valueOf(Long.parseLong(snmpV3portNo)));
            }
            String snmpV3Timeout = request.getParameter( "snmpV3Timeout");
            if(snmpV3Timeout != null && !"".equals(snmpV3Timeout.trim())){
                int timeout = Integer.parseInt(snmpV3Timeout.trim());
                if(timeout > MAX_TIMEOUT){
                    this.logger.log(Level.INFO,"SNMPV3CREDENTIALS TIMEOUT limit exceeds allowed maximum of 1000..");
                    throw new Exception("TIMEOUT_EXCEEDED");
                }
                snmpV3Row.set("TIMEOUT",Long.valueOf(Long.parseLong(snmpV3Timeout)));
            }
            String snmpV3retries = request.getParameter("snmpV3Retries");
            if(snmpV3retries != null && !"".equals(snmpV3retries=snmpV3retries.trim())){
                snmpV3Row.set("RETRIES", Long.valueOf(Long.parseLong(snmpV3retries)));
            }
            credDO.addRow(credRow);
            snmpV3Row.set("CREDENTIALID", credRow.get("CREDENTIALID"));
            credDO.addRow(snmpV3Row);
            if(isPwdSet){
                credDO.addRow(pwdRow);
                if(isEncryptPwdSet){
                    credDO.addRow(encryptPwdRow);
                }
            }
        } else if(protocolId == getProtocolId(VMWAREPROTOCOL)){
            credRow.set("PROTOCOLID", protocolIdL);
            // The VMWAREPROTOCOL branch keeps the port and timeout in HttpCredentials, and the
            // username and password on the Credentials row.
            Row httpRow = new Row("HttpCredentials");
            String portNo = request.getParameter("httpPort");
            if(portNo != null && !"".equals(portNo=portNo.trim())){
                httpRow.set("PORTNUMBER", Long.valueOf(Long.parseLong(portNo)));
            }
            String timeOut = request.getParameter("httpTimeout");
            if(timeOut != null && !"".equals(timeOut.trim())){
                int timeout = Integer.parseInt(timeOut.trim());
                if(timeout > MAX_TIMEOUT){
                    this.logger.log(Level.INFO,"HTTPCREDENTIALS TIMEOUT limit exceeds allowed maximum of 1000..");
                    throw new Exception("TIMEOUT_EXCEEDED");
                }
                httpRow.set("TIMEOUT",Long.valueOf(Long.parseLong(timeOut)));
            }
            String httpUsername = request.getParameter("httpUsername");
            if(httpUsername != null && !"".equals(httpUsername=httpUsername.trim())){
                credRow.set("USERNAME", httpUsername);
            }
            String httpPassword = request.getParameter("httpPassword");
            if(httpPassword != null && !"".equals(httpPassword=httpPassword.trim())){
                pwdRow.set("DOMAINPASSWORD", SecurityUtil.getInstance().decryptDataWithRSA(httpPassword));
                credRow.set("PASSWORDID", pwdRow.get("PASSWORDID"));
                isPwdSet = true;
            }
            credDO.addRow(credRow);
            httpRow.set("CREDENTIALID", credRow.get("CREDENTIALID"));
            credDO.addRow(httpRow);
            if(isPwdSet){
                credDO.addRow(pwdRow);
            }
        } else if(protocolId == getProtocolId(HTTPPROTOCOL)){
            this.logger.log(Level.INFO,"Debug:Message coming to save HTTP Protocol {0}", protocolId);
            // The HTTPPROTOCOL branch stores only a timeout, read from the ciscoTimeout parameter;
            // it takes no username, password or port.
            credRow.set("PROTOCOLID", protocolIdL);
            Row httpRow = new Row("HttpCredentials");
            String timeOut = request.getParameter("ciscoTimeout");
            if(timeOut != null && !"".equals(timeOut.trim())){
                int timeout = Integer.parseInt(timeOut.trim());
                if(timeout > MAX_TIMEOUT){
                    this.logger.log(Level.INFO,"HTTPCREDENTIALS TIMEOUT limit exceeds allowed maximum of 1000..");
                    throw new Exception("TIMEOUT_EXCEEDED");
                }
                httpRow.set("TIMEOUT",Long.valueOf(Long.parseLong(timeOut)));
            }
            credDO.addRow(credRow);
            httpRow.set("CREDENTIALID", credRow.get("CREDENTIALID"));
            credDO.addRow(httpRow);
        } else if(protocolId == getProtocolId(SCCMPROTOCOL)){
            credRow.set("PROTOCOLID", protocolIdL);
            String sccmUserName = request.getParameter("sccmUserName");
            if(sccmUserName != null && !"".equals(sccmUserName=sccmUserName.trim())){
                credRow.set("USERNAME", sccmUserName);
            }
            String sccmPassword = request.getParameter("sccmPassword");
            if(sccmPassword != null && !"".equals(sccmPassword=sccmPassword.trim())){
                // The SCCMPROTOCOL password is decrypted and then passed through
                // Encoder.convertToNewBase before storage, a step the other protocols do not take.
                pwdRow.set("DOMAINPASSWORD", Encoder.convertToNewBase(SecurityUtil.getInstance().decryptDataWithRSA(sccmPassword)));
                credRow.set("PASSWORDID", pwdRow.get("PASSWORDID"));
                isPwdSet = true;
            }
            Row sccmRow = new Row("SCCMCredentials");
            String sccmDomain = request.getParameter("sccmDomain");
            String sccmAuthMode = request.getParameter("sccmAuthMode");
            if(sccmDomain != null && !"".equals(sccmDomain=sccmDomain.trim())){
                sccmRow.set("DOMAIN", sccmDomain);
            }
            // Only "Windows" and "sql" are accepted, mapped to SCCMUtil constants. Anything else,
            // null included, throws IllegalArgumentException and aborts the add.
            if ("Windows".equals(sccmAuthMode))
            {
                sccmRow.set("AUTHMODE", SCCMUtil.SCCMWINDOWS);
            } else {
                if (!"sql".equals(sccmAuthMode)) {
                    throw new IllegalArgumentException("Invalid type for SCCM Authorization mode");
                }
                sccmRow.set("AUTHMODE", SCCMUtil.SCCMSQL);
            }
            credDO.addRow(credRow);
            if(isPwdSet){
                credDO.addRow(pwdRow);
            }
            sccmRow.set("CREDENTIALID", credRow.get("CREDENTIALID"));
            credDO.addRow(sccmRow);
        } else {
            // An unknown protocol is only logged. No Credentials row is added, so the check below
            // skips saving and the empty DataObject is returned.
            this.logger.log(Level.SEVERE, "Protocol is unsupported.");
        }
        // Saves only when some branch added a Credentials row. add returns the saved DataObject,
        // which replaces credDO, and saveCredential reads the id and name from it.
        if(credDO!= null && credDO.containsTable("Credentials")){
            credDO = ResourcesUtil.getInstance().add(credDO);
            // The audit entry takes its entityId from credRow's CREDENTIALID, with the saved
            // DataObject as the new value and null as the old value.
            Long entityId = credRow.getLong("CREDENTIALID");
            HashMap<String, Object> paraMap = new HashMap<>();
            paraMap.put("module", "credential");
            paraMap.put("operation", "add");
            paraMap.put("entityId", entityId);
            AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(credDO, null, paraMap);
        }
        return credDO;
    }

    /**
     * Loads the stored credential twice: one copy is kept as the before-image for the audit, the
     * other is modified. Request values are applied through the branch of the stored protocol,
     * saved with ResourcesUtil.update, and an edit audit entry is written when the copies differ.
     * Changing a credential's protocol is refused and nothing is persisted. A credential that
     * cannot be loaded is returned as loaded, without saving.
     */
    private DataObject updateCredential(HttpServletRequest request) throws Exception{
        String credId = request.getParameter("credentialId");
        // Two loads give a baseline and a working copy; the diff at the end compares them.
        DataObject dObjOld = NodeDiscovery.getInstance().getCredentialsDataObject(Long.parseLong(credId));
        DataObject credDO = NodeDiscovery.getInstance().getCredentialsDataObject(Long.parseLong(credId));
        // Extra audit fields that the DataObject diff does not carry; the list is filled only by
        // the SNMPv3 encryption-password step.
        List<FieldDiff> diffValues = new ArrayList<>();
        // Set when an existing SNMPv3 authentication password row is updated, and read by the
        // encryption-password audit check further down.
        Boolean isAuthorizationPwdChanged = Boolean.FALSE;
        if(credDO != null && !credDO.isEmpty() && credDO.containsTable("Credentials")) {
            Long oldProtocolIdL = (Long) credDO.getFirstValue("Credentials", "PROTOCOLID");
            Long protocolIdL = Long.parseLong(request.getParameter("protocolId"));
            int protocolId = protocolIdL.intValue();
            int oldProtocolId = oldProtocolIdL.intValue();
            Row credRow = credDO.getRow("Credentials");
            Row pwdRow = null;
            // isPwdAdded records that the credential had no PasswordInfo row, so a password sent
            // now must be added instead of updated.
            boolean isPwdAdded = false;
            if(credDO.containsTable("PasswordInfo")){
                pwdRow = credDO.getRow("PasswordInfo");
            } else {
                pwdRow = new Row("PasswordInfo");
                isPwdAdded = true;
            }
            credDO.getRow("PasswordInfo");
            boolean isPwdSet = false;
            String credName = request.getParameter("name");
            String description = request.getParameter("description");
            // The name is set on the working copy before the protocol comparison; it is saved only
            // if the comparison below lets the update run.
            if(credName != null && !"".equals(credName=credName.trim())){
                credRow.set("NAME", credName);
            }
            // The stored and requested protocol ids must be equal; otherwise only a log line is
            // written and update is never called.
            if(oldProtocolId == protocolId){
                // DESCRIPTION is set straight from the parameter, so an absent parameter clears
                // it, whereas add trims the value and skips blanks.
                credRow.set("DESCRIPTION", description);
                // isAddRow marks that the detail table was missing from the loaded credential, so
                // its row must be added rather than updated.
                boolean isAddRow = false;
                if(protocolId == getProtocolId(WINDOWSPROTOCOL)){
                    Row winCredRow = null;
                    String userName = request.getParameter("userName");
                    if(userName != null && !"".equals(userName=userName.trim())){
                        credRow.set("USERNAME", userName);
                    }
                    String pwd = request.getParameter("password");
                    if(pwd != null && !"".equals(pwd=pwd.trim())){
                        pwdRow.set( "DOMAINPASSWORD", SecurityUtil.getInstance().decryptDataWithRSA(pwd));
                        credRow.set( "PASSWORDID", pwdRow.get( "PASSWORDID"));
                        isPwdSet = true;
                    }
                    // An existing password row is updated in place and keeps its PASSWORDID; a
                    // newly created one is added.
                    if(isPwdSet){
                        if(isPwdAdded){
                            credDO.addRow(pwdRow);
                        } else {
                            credDO.updateRow(pwdRow);
                        }
                    }
                    credDO.updateRow(credRow);
                } else if(protocolId == getProtocolId(SSHTELNETPROTOCOL)){
                    Row sshCredRow = null;
                    // A credential stored without this detail row gets one created here, which is
                    // then added instead of updated.
                    if(!credDO.containsTable("SshTelnetCredentials")){
                        sshCredRow = new Row("SshTelnetCredentials");
                        isAddRow = true;
                    } else {
                        sshCredRow = credDO.getRow("SshTelnetCredentials");
                    }
                    String portStr = request.getParameter("sshTelnetPort");
                    if(portStr != null && !"".equals(portStr)){
                        sshCredRow.set( "PORTNUMBER", portStr);
                    }
                    String timeOut = request.getParameter("sshTelnetTimeout");
                    if(timeOut != null && !"".equals(timeOut.trim())){
                        int timeout = Integer.parseInt( timeOut.trim() );
                        if(timeout > MAX_TIMEOUT){
                            this.logger.log(Level.INFO,"SSHTELNETCREDENTIALS TIMEOUT limit exceeds allowed maximum of 1000..");
                            throw new Exception("TIMEOUT_EXCEEDED");
                        }
                        // Stored multiplied by 1000, as in addCredential, so editCredential can
                        // divide it back.
                        sshCredRow.set( "CONNECTIONTIMEOUT", Long.valueOf(new Long( timeOut ).longValue() * 1000L ) );
                    }
                    String sshUserName = request.getParameter( "sshTelnetUsername" );
                    if(sshUserName != null && !"".equals( sshUserName=sshUserName.trim() )){
                        credRow.set( "USERNAME", sshUserName );
                    }
                    String pwd = request.getParameter( "sshTelnetPassword" );
                    if(pwd != null && !"".equals( pwd=pwd.trim() )){
                        pwdRow.set( "DOMAINPASSWORD", SecurityUtil.getInstance().decryptDataWithRSA(pwd));
                        credRow.set( "PASSWORDID", pwdRow.get( "PASSWORDID") );
                        isPwdSet = true;
                    }
                    sshCredRow.set( "CREDENTIALID", credRow.get( "CREDENTIALID") );
                    String isTelnetStr = request.getParameter( "sshTelnetProtocol" );
                    // Switching to Telnet clears any stored private key. Staying on SSH without
                    // sending a new key clears it as well, so an existing key survives only if it
                    // is sent again.
                    if(isTelnetStr != null && "true".equals(isTelnetStr)){
                        sshCredRow.set( "ISTELNET", Boolean.valueOf( true ));
                        sshCredRow.set( "PRIVATEKEY", null);
                    } else {
                        sshCredRow.set( "ISTELNET", Boolean.valueOf( false ));
                        String privateKey = request.getParameter( "sshPrivateKey" );
                        if(privateKey != null && !"".equals(privateKey.trim())){
                            String encryptedKey = request.getParameter("encryptedKey");
                            String encryptedIV = request.getParameter("encryptedIV");
                            privateKey = SecurityUtil.getInstance().decryptAES(privateKey.trim(),encryptedKey.trim(),encryptedIV.trim());
                            sshCredRow.set( "PRIVATEKEY", privateKey);
                            // A new private key replaces password login. PASSWORDID is cleared,
                            // and isPwdSet is reset so that a password sent in the same request is
                            // not saved. An existing PasswordInfo row is deleted, while one
                            // created in this call was never added and is simply dropped.
                            credRow.set( "PASSWORDID", null);
                            isPwdSet = false;
                            if(pwdRow != null){
                                if(!isPwdAdded){ //delete pwdinfo table entry in db
                                    credDO.deleteRow(pwdRow);
                                }
                            }
                        } else {
                            sshCredRow.set( "PRIVATEKEY", null);
                        }
                    }
                    String isSudoDisabled = request.getParameter("isSudoDisabled");
                    if(isSudoDisabled != null && "true".equals(isSudoDisabled))
                        sshCredRow.set( "ISSUDODISABLED", true);
                    else
                        sshCredRow.set( "ISSUDODISABLED", false);
                    // The detail row is added or updated according to isAddRow, then the password
                    // row, and the Credentials row last.
                    if(isAddRow){
                        credDO.addRow(sshCredRow);
                    } else {
                        credDO.updateRow(sshCredRow);
                    }
                    if(isPwdSet){
                        if(isPwdAdded){
                            credDO.addRow(pwdRow);
                        } else {
                            credDO.updateRow(pwdRow);
                        }
                    }
                    credDO.updateRow(credRow);
                } else if(protocolId == getProtocolId(SNMPPROTOCOL)){
                    Row snmpRow = null;
                    if(!credDO.containsTable("SnmpCredentials")){
                        snmpRow = new Row("SnmpCredentials");
                        isAddRow = true;
                    } else {
                        snmpRow = credDO.getRow("SnmpCredentials");
                    }
                    String portNo = request.getParameter( "snmpPort" );
                    if(portNo != null && !"".equals( portNo=portNo.trim() )){
                        snmpRow.set( "PORTNUMBER", Long.valueOf(Long.parseLong( portNo )));
                    }
                    String timeOut = request.getParameter( "snmpTimeOut" );
                    if(timeOut != null && !"".equals( timeOut.trim() )){
                        int timeout = Integer.parseInt( timeOut.trim() );
                        if(timeout > MAX_TIMEOUT){
                            this.logger.log(Level.INFO,"SNMPCREDENTIALS TIMEOUT limit exceeds allowed maximum of 1000..");
                            throw new Exception("TIMEOUT_EXCEEDED");
                        }
                        snmpRow.set( "TIMEOUT", Long.valueOf(Long.parseLong( timeOut )));
                    }
                    String retries = request.getParameter("snmpRetries");
                    if(retries != null && !"".equals( retries=retries.trim() )){
                        snmpRow.set( "RETRIES", Long.valueOf(Long.parseLong( retries )));
                    }
                    String commStr = request.getParameter( "snmpRead" );
                    // When the loaded DataObject has a CommunityString row, it is updated in
                    // place. Otherwise a new PasswordInfo row is added. Either way, its PASSWORDID
                    // becomes COMMUNITYSTRINGID. A blank value leaves the stored string untouched.
                    if(commStr != null && !"".equals( commStr=commStr.trim() )){
                        Row communityStrRow = null;
                        if(credDO.containsTable("CommunityString")){
                            communityStrRow = credDO.getRow("CommunityString");
                            communityStrRow.set( "DOMAINPASSWORD", SecurityUtil.getInstance().decryptDataWithRSA(commStr) );
                            credDO.updateRow( communityStrRow );
                        } else {
                            communityStrRow = new Row("PasswordInfo");
                            communityStrRow.set( "DOMAINPASSWORD", SecurityUtil.getInstance().decryptDataWithRSA(commStr) );
                            credDO.addRow( communityStrRow );
                        }
                        snmpRow.set( "COMMUNITYSTRINGID", communityStrRow.get( "PASSWORDID") );
                    }
                    snmpRow.set( "CREDENTIALID", credRow.get( "CREDENTIALID") );
                    if(isAddRow){
                        credDO.addRow( snmpRow );
                    } else {
                        credDO.updateRow( snmpRow );
                    }
                    credDO.updateRow( credRow );
                } else if (protocolId == getProtocolId(SNMPV3PROTOCOL)) {
                    // The same FIPS restriction as in addCredential, checked before any SNMPv3 row
                    // is touched.
                    if (FIPSUtil.isFIPSModeEnabled()) {
                        String chosenV3AuthProto = request.getParameter("snmpV3AuthProtocol");
                        String chosenV3EncProto = request.getParameter("snmpV3EncryptProtocol");
                        if ((chosenV3AuthProto != null) && (chosenV3EncProto != null)) {
                            chosenV3AuthProto = chosenV3AuthProto.trim();
                            chosenV3EncProto = chosenV3EncProto.trim();
                            if (("MD5".equalsIgnoreCase(chosenV3AuthProto)) || ("SHA".equalsIgnoreCase(chosenV3AuthProto)) || ("DES".equalsIgnoreCase(chosenV3EncProto))) {
                                this.logger.log(Level.INFO, "Credential save call failed. Credentials use non-FIPS supported protocols. Please update the credentials to proceed scanning");
                                throw new Exception("FIPS_RESTRICTION");
                            }
                        }
                    }
                    Row snmpV3Row = null;
                    // As in the other branches, a missing SnmpV3Credentials row is created here
                    // and added instead of updated.
                    if(!credDO.containsTable("SnmpV3Credentials")){
                        snmpV3Row = new Row("SnmpV3Credentials");
                        isAddRow = true;
                    } else {
                        snmpV3Row = credDO.getRow("SnmpV3Credentials");
                    }
                    String portNo = request.getParameter( "snmpV3Port" );
                    if(portNo != null && !"".equals( portNo=portNo.trim() )){
                        snmpV3Row.set( "PORTNUMBER", Long.valueOf(Long.parseLong( portNo )));
                    }
                    String timeOut = request.getParameter( "snmpV3TimeOut" );
                    if(timeOut != null && !"".equals( timeOut.trim() )){
                        int timeout = Integer.parseInt( timeOut.trim() );
                        if(timeout > MAX_TIMEOUT){
                            this.logger.log(Level.INFO,"SNMPV3CREDENTIALS TIMEOUT limit exceeds allowed maximum of 1000..");
                            throw new Exception("TIMEOUT_EXCEEDED");
                        }
                        snmpV3Row.set( "TIMEOUT", Long.valueOf(Long.parseLong( timeOut )));
                    }
                    String retries = request.getParameter("snmpV3Retries");
                    if(retries != null && !"".equals( retries=retries.trim() )){
                        snmpV3Row.set( "RETRIES", Long.valueOf(Long.parseLong( retries )));
                    }
                    String snmpV3UserName = request.getParameter( "snmpV3UserName" );

                    if(snmpV3UserName != null && !"".equals( snmpV3UserName )){
                        snmpV3Row.set( "USERNAME", snmpV3UserName );
                    }
                    String snmpV3ContextName = request.getParameter( "snmpV3ContextName" );

                    if(snmpV3ContextName != null){
                        snmpV3Row.set( "CONTEXTNAME", snmpV3ContextName );
                    }
                    String snmpV3AuthenticationProtocol = request.getParameter( "snmpV3AuthProtocol");
                    String snmpV3EncryptionProtocol = request.getParameter( "snmpV3EncryptProtocol");
                    // A real authentication protocol is stored. If a new password is also sent,
                    // the AuthenticationPwd row is updated, or a new PasswordInfo row is added
                    // when there is none. When no password is sent, the stored one is kept.
                    if(snmpV3AuthenticationProtocol != null && !"Select".equals(snmpV3AuthenticationProtocol)){
                        snmpV3Row.set( "AUTHENTICATIONPROTOCOL", snmpV3AuthenticationProtocol );
                        String snmpV3AuthenticationPassword = request.getParameter( "snmpV3AuthPwd" );
                        if(snmpV3AuthenticationPassword != null && !"".equals( snmpV3AuthenticationPassword)){
                            Row authenticationRow = null;
                            if(credDO.containsTable("AuthenticationPwd")){
                                authenticationRow = credDO.getRow("AuthenticationPwd");
                                authenticationRow.set( "DOMAINPASSWORD", SecurityUtil.getInstance().decryptDataWithRSA(snmpV3AuthenticationPassword) );
                                credDO.updateRow( authenticationRow );
                                // This flag is raised only when an existing authentication
                                // password is updated, and the encryption-password audit check
                                // depends on it.
                                isAuthorizationPwdChanged = Boolean.TRUE;
                            } else {
                                authenticationRow = new Row("PasswordInfo");
                                authenticationRow.set( "DOMAINPASSWORD", SecurityUtil.getInstance().decryptDataWithRSA(snmpV3AuthenticationPassword) );
                                credDO.addRow( authenticationRow );
                            }
                            snmpV3Row.set("AUTHENTICATIONPWD",authenticationRow.get( "PASSWORDID"));
                            isPwdSet = true;
                        }
                    } else if("Select".equals(snmpV3AuthenticationProtocol)) {
                        snmpV3EncryptionProtocol = "Select";
                        Long oldPasswordID = (Long) snmpV3Row.get( "AUTHENTICATIONPWD");
                        snmpV3Row.set( "AUTHENTICATIONPROTOCOL", null);
                        snmpV3Row.set( "AUTHENTICATIONPWD", null);
                        if(credDO.containsTable("AuthenticationPwd")){
                            Row authPwdRow = credDO.getRow("AuthenticationPwd",new Criteria(Column.getColumn("AuthenticationPwd", "PASSWORDID"),oldPasswordID, QueryConstants.EQUAL));
                            credDO.deleteRow(authPwdRow);
                        }
                    }
                    if(snmpV3EncryptionProtocol != null && !"Select".equals(snmpV3EncryptionProtocol)){
                        snmpV3Row.set( "ENCRYPTIONPROTOCOL", snmpV3EncryptionProtocol );
                        String snmpV3EncryptionPassword = request.getParameter( "snmpV3EncryptPwd" );
                        if(snmpV3EncryptionPassword != null && !"".equals( snmpV3EncryptionPassword)){
                            Row encryptionRow = null;
                            if(credDO.containsTable("EncryptionPwd")){
                                encryptionRow = credDO.getRow("EncryptionPwd");
                                // A FieldDiff with masked placeholder values is recorded when the
                                // stored value differs from the submitted text and the
                                // authentication password was updated in the same request; the
                                // secret itself never reaches the audit.
                                if(!( encryptionRow.getString("DOMAINPASSWORD") ).equals(snmpV3EncryptionPassword) && isAuthorizationPwdChanged){
                                    FieldDiff diff = new FieldDiff("Encryption password", "xxxxxxx", "xxxxxxx");
                                    diffValues.add(diff);
                                }
                                encryptionRow.set( "DOMAINPASSWORD", SecurityUtil.getInstance().decryptDataWithRSA(snmpV3EncryptionPassword) );
                                credDO.updateRow( encryptionRow );
                            } else {
                                encryptionRow = new Row("PasswordInfo");
                                encryptionRow.set( "DOMAINPASSWORD", SecurityUtil.getInstance().decryptDataWithRSA(snmpV3EncryptionPassword) );
                                credDO.addRow( encryptionRow );
                            }
                            snmpV3Row.set("ENCRYPTIONPWD", encryptionRow.get( "PASSWORDID") );
                        }
                    } else if("Select".equals(snmpV3EncryptionProtocol)) {
                        // Clearing encryption nulls the protocol and password reference, and
                        // deletes the EncryptionPwd row found by the old PASSWORDID.
                        Long oldPasswordID = (Long) snmpV3Row.get( "ENCRYPTIONPWD");
                        snmpV3Row.set( "ENCRYPTIONPROTOCOL", null);
                        snmpV3Row.set( "ENCRYPTIONPWD", null);
                        if(credDO.containsTable("EncryptionPwd")){
                            Row encryPwdRow = credDO.getRow("EncryptionPwd",new Criteria(Column.getColumn("EncryptionPwd", "PASSWORDID"),oldPasswordID, QueryConstants.EQUAL));
                            credDO.deleteRow(encryPwdRow);
                        }
                    }
                    String snmpV3portNo = request.getParameter( "snmpV3Port" );
                    if(snmpV3portNo != null && !"".equals( snmpV3portNo=snmpV3portNo.trim() )){
                        snmpV3Row.set( "PORTNUMBER", Long.valueOf(Long.parseLong( snmpV3portNo )));
                    }
                    String snmpV3Timeout = request.getParameter( "snmpV3Timeout" );
                    if(snmpV3Timeout != null && !"".equals( snmpV3Timeout.trim() )){
                        int snmpv3out = Integer.parseInt( snmpV3Timeout.trim() );
                        if(snmpv3out > MAX_TIMEOUT){
                            this.logger.log(Level.INFO,"SNMPV3CREDENTIALS TIMEOUT limit exceeds allowed maximum of 1000..");
                            throw new Exception("TIMEOUT_EXCEEDED");
                        }
                        snmpV3Row.set( "TIMEOUT", Long.valueOf(Long.parseLong( snmpV3Timeout )));
                    }
                    String snmpV3retries = request.getParameter("snmpV3Retries");
                    if(snmpV3retries != null && !"".equals(snmpV3retries=snmpV3retries.trim())){
                        snmpV3Row.set("RETRIES",Long.valueOf(Long.parseLong(snmpV3retries )));
                    }
                    credDO.updateRow(credRow);
                    snmpV3Row.set( "CREDENTIALID", credRow.get( "CREDENTIALID"));
                    if(isAddRow){
                        credDO.addRow( snmpV3Row );
                    } else {
                        credDO.updateRow( snmpV3Row );
                    }
                    credDO.updateRow( credRow );
                } else if(protocolId == getProtocolId(VMWAREPROTOCOL)){
                    Row httpRow = null;
                    // The VMWAREPROTOCOL branch creates an HttpCredentials row when the loaded
                    // credential has none.
                    if(!credDO.containsTable("HttpCredentials")){
                        httpRow = new Row("HttpCredentials");
                        isAddRow = true;
                    } else {
                        httpRow = credDO.getRow("HttpCredentials");
                    }
                    String portNo = request.getParameter( "httpPort" );
                    if(portNo != null && !"".equals( portNo=portNo.trim() )){
                        httpRow.set( "PORTNUMBER", Long.valueOf(Long.parseLong( portNo )));
                    }
                    String timeOut = request.getParameter("httpTimeout");
                    if(timeOut != null && !"".equals( timeOut.trim() )){
                        int timeout = Integer.parseInt( timeOut.trim() );
                        if(timeout > MAX_TIMEOUT){
                            this.logger.log(Level.INFO,"HTTPCREDENTIALS TIMEOUT limit exceeds allowed maximum of 1000..");
                            throw new Exception("TIMEOUT_EXCEEDED");
                        }
                        httpRow.set( "TIMEOUT", Long.valueOf(Long.parseLong( timeOut )));
                    }
                    // The detail row is added or updated before the username and password are
                    // read; the Credentials row is updated last, once it carries them.
                    httpRow.set( "CREDENTIALID", credRow.get( "CREDENTIALID") );
                    if(isAddRow){
                        credDO.addRow( httpRow );
                    } else {
                        credDO.updateRow( httpRow );
                    }
                    String httpUsername = request.getParameter("httpUsername");
                    if(httpUsername != null && !"".equals( httpUsername=httpUsername.trim() )){
                        credRow.set( "USERNAME", httpUsername );
                    }
                    String pwd = request.getParameter("httpPassword");
                    if(pwd != null && !"".equals( pwd=pwd.trim() )){
                        pwdRow.set( "DOMAINPASSWORD", SecurityUtil.getInstance().decryptDataWithRSA(pwd));
                        credRow.set( "PASSWORDID", pwdRow.get("PASSWORDID") );
                        isPwdSet = true;
                    }
                    if(isPwdSet){
                        if(isPwdAdded){
                            credDO.addRow(pwdRow);
                        } else {
                            credDO.updateRow(pwdRow);
                        }
                    }
                    credDO.updateRow(credRow);
                } else if(protocolId == getProtocolId(HTTPPROTOCOL)){
                    Row httpRow = null;
                    // The HTTPPROTOCOL branch changes only the timeout on the loaded
                    // HttpCredentials row. isAddRow is never set in this branch, so updateRow is
                    // the call taken.
                    httpRow= credDO.getRow("HttpCredentials");
                    String timeOut = request.getParameter("ciscoTimeout");
                    if(timeOut != null && !"".equals( timeOut.trim() )){
                        int timeout = Integer.parseInt( timeOut.trim() );
                        if(timeout > MAX_TIMEOUT){
                            this.logger.log(Level.INFO,"HTTPCREDENTIALS TIMEOUT limit exceeds allowed maximum of 1000..");
                            throw new Exception("TIMEOUT_EXCEEDED");
                        }
                        httpRow.set( "TIMEOUT", Long.valueOf(Long.parseLong( timeOut )));
                    }
                    if(!isAddRow){
                        credDO.updateRow(httpRow);
                    }
                } else if(protocolId == getProtocolId(SCCMPROTOCOL)){
                    Row sccmRow = null;
                    if(!credDO.containsTable("SCCMCredentials")){
                        sccmRow = new Row("SCCMCredentials");
                        isAddRow=true;
                    }else{
                        sccmRow = credDO.getRow("SCCMCredentials");
                    }
                    // DOMAIN, AUTHMODE and USERNAME are written directly from the parameters,
                    // without trimming, so a missing parameter stores null.
                    String domName = request.getParameter("sccmDomain");
                    sccmRow.set("DOMAIN", domName);
                    String authMode= request.getParameter("sccmAuthMode");
                    sccmRow.set("AUTHMODE", authMode);
                    sccmRow.set( "CREDENTIALID", credRow.get( "CREDENTIALID") );
                    if(isAddRow){
                        credDO.addRow(sccmRow);
                    } else {
                        credDO.updateRow(sccmRow);
                    }
                    String userName = request.getParameter("sccmUserName");
                    credRow.set( "USERNAME", userName);
                    String pwd = request.getParameter("sccmPassword");
                    if(pwd != null && !"".equals(pwd=pwd.trim())){
                        // As in addCredential, the decrypted password is converted with
                        // Encoder.convertToNewBase before it is stored.
                        pwdRow.set("DOMAINPASSWORD", Encoder.convertToNewBase(SecurityUtil.getInstance().decryptDataWithRSA(pwd)));
                        credRow.set("PASSWORDID", pwdRow.get("PASSWORDID") );
                        isPwdSet = true;
                    }
                    if(isPwdSet){
                        if(isPwdAdded){
                            credDO.addRow(pwdRow);
                        } else {
                            credDO.updateRow(pwdRow);
                        }
                    }
                    credDO.updateRow(credRow);
                } else {
                    this.logger.log(Level.SEVERE, "Protocol is unsupported.");
                }
                // One update call persists every addRow, updateRow and deleteRow queued on credDO
                // above, and the DataObject it returns replaces credDO.
                credDO = ResourcesUtil.getInstance().update(credDO);
                // The diff is checked in both directions, so rows that were only added or only
                // removed also count as a change; when nothing changed, no audit entry is written.
                if(!(credDO.diff(dObjOld)).isEmpty() || !dObjOld.diff(credDO).isEmpty()){
                    HashMap<String,Object> paraMap = new HashMap<>();
                    Entity.getByName("credential");
                    paraMap.put("module","credential");
                    paraMap.put("operation", "edit");
                    paraMap.put("entityId", credId);
                    AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(credDO, dObjOld, paraMap);
                    // The masked FieldDiff list is recorded as a second entry with the same
                    // module, operation and entityId.
                    if(diffValues != null && !diffValues.isEmpty()) {
                        AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(diffValues,null,paraMap);
                    }
                }
            } else{
                this.logger.log(Level.INFO, "DEBUG : Unsupported attempt to change the protocol");
            }
        }
        return credDO;
    }

    /**
     * Returns a credential's stored settings as JSON for the edit form. Secrets are never
     * returned: passwords, keys and SNMP secrets are reported only as HAS... flags. A missing
     * credentialId, or an id with no stored credential, yields only STATUS SUCCESS with no fields,
     * and a non-numeric id leads to a FAILED response.
     */
    private void editCredential(HttpServletRequest request, HttpServletResponse response) throws Exception{
        JSONObject jsonObj = new JSONObject();
        response.setContentType("text/JSON");
        response.setCharacterEncoding("UTF-8");
        response.setHeader("Content-disposition","attachment; filename=editCredentialsLibraryList.json");
        PrintWriter pout = response.getWriter();
        try{
            String credentialId = request.getParameter("credentialId");
            if(credentialId != null){
                DataObject credDO = NodeDiscovery.getInstance().getCredentialsDataObject(Long.parseLong(credentialId));
                if(credDO != null && !credDO.isEmpty() && credDO.containsTable("Credentials")){
                    String name = (String) credDO.getFirstValue("Credentials", "NAME");
                    String description = (String) credDO.getFirstValue("Credentials", "DESCRIPTION");
                    String userName = (String) credDO.getFirstValue("Credentials", "USERNAME");
                    Long protocolIdL = (Long) credDO.getFirstValue("Credentials", "PROTOCOLID");
                    int protocolId = protocolIdL.intValue();
                    Long pwdId = (Long) credDO.getFirstValue("Credentials", "PASSWORDID");
                    // Absent text values are sent as empty strings, so the form receives a value
                    // for every one of these keys.
                    jsonObj.put("CREDENTIALID", credentialId != null ? credentialId : "");
                    jsonObj.put("NAME", name != null ? name : "");
                    jsonObj.put("DESCRIPTION", description != null ? description : "");
                    jsonObj.put("PROTOCOLID", protocolIdL != null ? protocolIdL : "");
                    jsonObj.put("USERNAME", userName != null ? userName : "");
                    // HASPWD is true when Credentials.PASSWORDID is set, so the form can show that
                    // a password exists without receiving it.
                    jsonObj.put("HASPWD", pwdId != null);
                    // One boolean key names the stored protocol, matched with the same
                    // getProtocolId lookups that the save paths use.
                    if(protocolId == getProtocolId(WINDOWSPROTOCOL)){
                        jsonObj.put("WINDOWS", true);
                    } else if (protocolId == getProtocolId(SSHTELNETPROTOCOL)){
                        jsonObj.put("SSHTELNET", true);
                    } else if (protocolId == getProtocolId(SNMPPROTOCOL)){
                        jsonObj.put("SNMP", true);
                    } else if (protocolId == getProtocolId(SNMPV3PROTOCOL)){
                        jsonObj.put("SNMPV3", true);
                    } else if (protocolId == getProtocolId(VMWAREPROTOCOL)){
                        jsonObj.put("VMWARE", true);
                    } else if (protocolId == getProtocolId(HTTPPROTOCOL)){
                        jsonObj.put("HTTP", true);
                    } else if (protocolId == getProtocolId(SCCMPROTOCOL)){
                        jsonObj.put("SCCM",true);
                    }
                    // Detail fields are chosen by which detail table the loaded DataObject
                    // contains, tested in this order; only the first matching table is reported.
                    if(credDO.containsTable("SshTelnetCredentials")){
                        boolean isTelnet = (Boolean) credDO.getFirstValue("SshTelnetCredentials", "ISTELNET");
                        String sshTelnetPort = (String) credDO.getFirstValue("SshTelnetCredentials", "PORTNUMBER");
                        String privateKey = (String) credDO.getFirstValue("SshTelnetCredentials", "PRIVATEKEY");
                        Long sshTelnetTimeout = (Long) credDO.getFirstValue("SshTelnetCredentials", "CONNECTIONTIMEOUT");
                        Boolean isSudoDisabled = (Boolean) credDO.getFirstValue("SshTelnetCredentials", "ISSUDODISABLED");
                        jsonObj.put("ISTELNET", isTelnet);
                        jsonObj.put("SSHTELNETPORT", sshTelnetPort != null ? sshTelnetPort : "");
                        jsonObj.put("HASPK", privateKey != null);
                        // The stored value is divided by 1000 to undo the scaling on save; for
                        // example, 30000 is sent as "30".
                        jsonObj.put("SSHTELNETTIMEOUT", ""+((sshTelnetTimeout.longValue()/1000)));
                        jsonObj.put("ISSUDODISABLED",isSudoDisabled);
                    } else if(credDO.containsTable("SnmpCredentials")){
                        Long snmpPort = (Long) credDO.getFirstValue("SnmpCredentials","PORTNUMBER");
                        Long snmpTimeOut = (Long) credDO.getFirstValue("SnmpCredentials","TIMEOUT");
                        Long snmpRetries = (Long) credDO.getFirstValue("SnmpCredentials","RETRIES");
                        Long communityStrId = (Long) credDO.getFirstValue("SnmpCredentials", "COMMUNITYSTRINGID");
                        jsonObj.put("SNMPPORT", snmpPort != null ? snmpPort : "");
                        jsonObj.put("SNMPTIMEOUT", snmpTimeOut != null ? snmpTimeOut : "");
                        jsonObj.put("SNMPRETRIES", snmpRetries != null ? snmpRetries : "");
                        // HASSNMPREAD reports only whether a community string is linked, never its
                        // value.
                        jsonObj.put("HASSNMPREAD", communityStrId != null);
                    } else if(credDO.containsTable("SnmpV3Credentials")){
                        Long snmpV3Port = (Long) credDO.getFirstValue("SnmpV3Credentials","PORTNUMBER");
                        Long snmpV3TimeOut = (Long) credDO.getFirstValue("SnmpV3Credentials","TIMEOUT");
                        Long snmpV3Retries = (Long) credDO.getFirstValue("SnmpV3Credentials","RETRIES");
                        String snmpV3UserName = (String) credDO.getFirstValue("SnmpV3Credentials","USERNAME");
                        String snmpV3ContextName = (String) credDO.getFirstValue("SnmpV3Credentials", "CONTEXTNAME");
                        String snmpV3AuthenticationProtocol = (String) credDO.getFirstValue("SnmpV3Credentials","AUTHENTICATIONPROTOCOL");
                        String snmpV3EncryptionProtocol = (String) credDO.getFirstValue("SnmpV3Credentials","ENCRYPTIONPROTOCOL");
                        // A stored authentication protocol is reported only when its
                        // AuthenticationPwd row is loaded too. A null protocol is sent as "Select"
                        // with no password, and an empty-string protocol writes neither key.
                        if(snmpV3AuthenticationProtocol != null && !"".equals(snmpV3AuthenticationProtocol)){
                            if(credDO.containsTable("AuthenticationPwd")){
                                jsonObj.put("SNMPV3AUTHPROTOCOL", snmpV3AuthenticationProtocol);
                                jsonObj.put("HASAUTHPWD", true);
                            }
                        } else if(snmpV3AuthenticationProtocol == null){
                            jsonObj.put("SNMPV3AUTHPROTOCOL", "Select");
                            jsonObj.put("HASAUTHPWD", false);
                        }
                        if(snmpV3EncryptionProtocol != null && !"".equals(snmpV3EncryptionProtocol)){
                            if(credDO.containsTable("EncryptionPwd")){
                                jsonObj.put("SNMPV3ENCRYPTPROTOCOL", snmpV3EncryptionProtocol);
                                jsonObj.put("HASENCRYPTPWD", true);
                            }
                        } else if(snmpV3EncryptionProtocol == null){
                            jsonObj.put("SNMPV3ENCRYPTPROTOCOL", "Select");
                            jsonObj.put("HASENCRYPTPWD", false);
                        }
                        jsonObj.put("SNMPV3USERNAME", snmpV3UserName);
                        jsonObj.put("SNMPV3CONTEXTNAME", snmpV3ContextName);
                        jsonObj.put("SNMPV3PORT", snmpV3Port != null ? snmpV3Port : "");
                        jsonObj.put("SNMPV3TIMEOUT", snmpV3TimeOut != null ? snmpV3TimeOut : "");
                        jsonObj.put("SNMPV3RETRIES", snmpV3Retries != null ? snmpV3Retries : "");
                    } else if(credDO.containsTable("HttpCredentials") && (protocolId == getProtocolId(VMWAREPROTOCOL))) {
                        Long httpPort = (Long) credDO.getFirstValue("HttpCredentials","PORTNUMBER");
                        jsonObj.put("HTTPPORT", httpPort != null ? httpPort : "");
                        Long httpTimeout = (Long) credDO.getFirstValue("HttpCredentials","TIMEOUT");
                        jsonObj.put("HTTPTIMEOUT", httpTimeout != null ? httpTimeout : "");
                    } else if(credDO.containsTable("HttpCredentials") && (protocolId == getProtocolId(HTTPPROTOCOL))) {
                        Long httpPort = (Long) credDO.getFirstValue("HttpCredentials","PORTNUMBER");
                        jsonObj.put("CISCOTIMEOUT", httpPort != null ? httpPort : "");
                        Long httpTimeout = (Long) credDO.getFirstValue("HttpCredentials","TIMEOUT");
                        jsonObj.put("CISCOTIMEOUT", httpTimeout != null ? httpTimeout : "");
                    } else if(credDO.containsTable("SCCMCredentials")){
                        String sccmDomain = (String) credDO.getFirstValue("SCCMCredentials", "DOMAIN");
                        String sccmAuthMode = (String) credDO.getFirstValue("SCCMCredentials", "AUTHMODE");
                        jsonObj.put("SCCMDOMAIN", sccmDomain != null ? sccmDomain : "");
                        jsonObj.put("SCCMAUTHMODE", sccmAuthMode != null ? sccmAuthMode : "");
                    }

                    // Under MSP licensing, the mapped ACCOUNTID is included when the credential
                    // has a CredentialsAccountMapping row.
                    if(ServiceDeskUtil.isMSPLicense()){
                        if(credDO.containsTable("CredentialsAccountMapping")){
                            Long accId = (Long) credDO.getFirstValue("CredentialsAccountMapping", "ACCOUNTID");
                            jsonObj.put("ACCOUNTID", accId);
                        }
                    }
                }
            }
            jsonObj.put(STATUS, "SUCCESS");
        }catch(Exception e){
            e.printStackTrace();
            jsonObj.put(STATUS, FAILED);
            jsonObj.put(MESSAGE, e.getCause());
        }
        pout.print(jsonObj.toString());
        pout.close();
    }

    /**
     * Returns true when any of the given ids belongs to a Credentials row whose NAME equals the
     * reserved name; ids that match no row are ignored. deleteCredential uses it to keep that
     * credential from being deleted.
     */
    private boolean checkForCiscoCredential(String[] credIDs) throws Exception{
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("Credentials"));
        sqImpl.addSelectColumn(Column.getColumn("Credentials", "*"));
        Criteria cri = new Criteria(Column.getColumn("Credentials","CREDENTIALID"),credIDs,QueryConstants.IN);
        sqImpl.setCriteria(cri);
        DataObject credDO = DataAccessUtil.getInstance().get(sqImpl);
        if(credDO!=null && !credDO.isEmpty() && credDO.containsTable("Credentials"))
        {
            Iterator iter = credDO.getRows("Credentials");
            while(iter.hasNext())
            {
                Row row = (Row)iter.next();
                String credName = (String)row.get("NAME");
                // The comparison is exact and case-sensitive, on the stored NAME.
                if(credName.equals("Cisco Phone Credential"))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the CREDENTIALID of the first Credentials row with the reserved name, as a String so
     * it can be compared with request parameters, or null when no such row exists.
     */
    private String getCiscoCredId() throws Exception {
        Criteria ciscoCriteria = new Criteria(Column.getColumn("Credentials", "NAME"), "Cisco Phone Credential", QueryConstants.EQUAL);
        DataObject credentialDataObject = DataAccessUtil.getInstance().get("Credentials", ciscoCriteria);
        if (credentialDataObject != null && !credentialDataObject.isEmpty() && credentialDataObject.containsTable("Credentials")) {
            Row row = credentialDataObject.getFirstRow("Credentials");
            return row.get("CREDENTIALID").toString();
        }
        return null;
    }

    /**
     * Maps a protocol name fragment to its PROTOCOLID by scanning the cached Protocols rows and
     * taking the first whose PROTOCOLNAME contains the fragment, then returns 0 when none does.
     * Because this is a substring test, a fragment contained in several names resolves to
     * whichever row comes first in the cached DataObject.
     */
    private int getProtocolId(String protocolStr) throws Exception {
        DataObject protocolDO = getProtocolsDO();
        Iterator itr = protocolDO.getRows("Protocols");
        int protocolId = 0;
        while (itr.hasNext()) {
            Row protRow = (Row) itr.next();
            String protocol = (String) protRow.get("PROTOCOLNAME");
            if(protocol.indexOf(protocolStr)!=-1) {
                // The Long id is narrowed to int, to match the int protocolId that the callers
                // compare against.
                protocolId = ((Long) protRow.get("PROTOCOLID")).intValue();
                break;
            }
        }
        return protocolId;
    }

    /**
     * Returns the Protocols table from the cache entry PROTOCOLS_DO, querying the database and
     * caching the result on a miss; the same single-table list is passed to both cache calls.
     */
    public DataObject getProtocolsDO() throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("Protocols");
        DataObject dObj = (DataObject) CacheUtil.getFromCache("PROTOCOLS_DO", tableNames, true);
        if (dObj == null) {
            SelectQuery sql = new SelectQueryImpl(Table.getTable("Protocols"));
            sql.addSelectColumn(Column.getColumn("Protocols", "*"));
            dObj = DataAccessUtil.getInstance().get(sql);
            CacheUtil.addToCache("PROTOCOLS_DO", dObj, tableNames);
        }
        return dObj;
    }
}
