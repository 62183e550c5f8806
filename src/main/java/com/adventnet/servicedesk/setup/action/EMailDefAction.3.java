/*
 * Builds a new incoming or outgoing mail-server configuration from a submitted settings form and
 * stores it; the form's mail type picks the side. The method reads form fields for the chosen
 * option ("javamail", "ews" or "graph") and an auth type taken from a request parameter. It builds
 * an audit string and adds rows to one data object, which is then stored with a single add call.
 * OAuth variants go through the handle* calls, which fill the same data object and parameter map.
 * After the add, the parameter map is passed to the mail configuration history, and SMTP
 * authentication is turned on when the outgoing form asked for it.
 */
package com.adventnet.servicedesk.setup.action;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.setup.form.EMailDefForm;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mailutils.MailAuthType;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.utils.SDPersistenceBeanUtil;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Holds the add path for mail settings; it keeps no per-request state in fields, so every value
 * lives in locals of addMailDetails.
 */
public class EMailDefAction{

    /**
     * Shared class-level logger, used for entry/exit tracing and for the empty-password messages.
     */
    private static Logger logger = Logger.getLogger(EMailDefAction.class.getName());

    /**
     * Returns the stored data object, or null when a required password is blank; in that case a
     * failure alert is placed on the request and nothing is added. A mail type other than
     * "incoming" or "outgoing" still reaches the add call, with an empty data object.
     */
    private DataObject addMailDetails( ActionForm form, HttpServletRequest request ) throws Exception {
        logger.entering("ConfigureIncomingEmailAction" , "addMailDetails" , form);
        // Read once up front because it decides two things later: which persistence call stores
        // the rows, and whether outgoing settings also push the common mail properties.
        boolean is_esm_operation = MDHThreadLocal.isESMDirectory();
        EMailDefForm mform = (EMailDefForm)form;
        StringBuilder incBuf = new StringBuilder();
        StringBuilder outBuf = new StringBuilder();
        // TLS flags default to "false" and are overwritten only on the paths that read them from
        // the form.
        String tlsEnabled = "false", outgoingTlsEnabled = "false";

        String incomingMailOption = mform.getIncomingMailOption();
        String outgoingMailOption = mform.getOutgoingMailOption();
        String mailConfig = mform.getMailType();
        // The port defaults "110" and "25" are replaced by the form's port on the javamail paths,
        // which are the only paths that parse a port.
        String incomingHost = null , userName=null , toEmail=null, incomingEmailType=null, incomingPort="110", retainMailOnServer, outgoingEmailType=null, outgoingPort="25", altOutgoingHost=null;
        Long incomingPortID = 0L,outgoingPortID = 0L;
        String outgoingHost = null , senderName=null , userPwd=null, fromEmail=null, requireAuthentication=null, outgoingUserName=null, outgoingUserPwd=null;
        retainMailOnServer = "false";
        String outgoingUrl = null, ewsSendersName = null, ewsReplyAddress = null;
        String incEwsUrl=null, incemailid=null, incEwsUsername=null, incEwspwd=null;
        String incJavaBasicProxyEnabled = null, incEwsBasicProxyEnabled = null, outJavaBasicProxyEnabled = null, outEwsBasicProxyEnabled = null; 
        
        // Looked up once and reused by every branch; a row gets this PROXYID only when it is
        // non-null and that branch's proxy checkbox value is exactly "true".
        Long proxyId = getProxyId(); 
        
        String incGraphEndpoint=null, incGraphEmail=null;
        String outGraphEndpoint=null, outGraphEmail=null;
        boolean resetGraphClient = false;
        
        // Collects values for the configuration-history entry: "operation" is always "add", and
        // the branches below add "module", "new_mail_option" and "new_auth_type".
        HashMap<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("operation","add");
        
        
        // Every row built below is added to this one data object, so the whole configuration is
        // stored by one add call at the end, not row by row.
        DataObject dobj1 = ResourcesUtil.getInstance().constructDataObject();
        // The incoming and outgoing blocks compare against different literals, so at most one of
        // them runs per call.
        if(mailConfig!=null && mailConfig.equals("incoming")){
            // The auth type comes from the request parameter "incAuthType", not from the form; the
            // BASIC/OAUTH comparisons below depend on it.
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
                // The password is read the same way for both auth types, then the form field is
                // cleared, so from here on only the local copy holds the submitted value.
                userPwd=mform.getUserPwd();
                mform.setUserPwd("");
                incomingEmailType=mform.getIncomingEmailType();
                incomingPort=mform.getIncomingPort();            
                incJavaBasicProxyEnabled = mform.getIncJavaBasicProxyEnabled();
                
                // TLS is read from the form only when the protocol is "imaps"; for any other type,
                // such as "pop3", the "false" default goes to applyPortDetails whatever the form's
                // TLS field holds.
                if(incomingEmailType.equals("imaps")){
                    tlsEnabled = mform.getTlsEnabled();               
                }
                // Resolves the protocol, port number and TLS flag into a port record id. new Long
                // throws NumberFormatException if the port text is not numeric, and the type must
                // be non-null for the equals call above.
                incomingPortID = MailUtilities.getInstance().applyPortDetails(incomingEmailType,new Long(incomingPort), tlsEnabled, MailAuthType.BASIC); 
                incBuf.append("Incoming Mail Server Details ");
                

                // The audit text lists only non-secret fields; passwords are never appended to
                // incBuf.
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
                // A non-blank EWS password is RSA-decrypted before storage; a null or blank one is
                // kept as it is, because this branch has no empty-password rejection.
                incEwspwd=mform.getIncomingEwsPassword();
                if(incEwspwd !=null && !incEwspwd.trim().equals("")){
                    incEwspwd = SecurityUtil.getInstance().decryptDataWithRSA(incEwspwd);
                }
                incEwsBasicProxyEnabled = mform.getIncEwsBasicProxyEnabled();
                // Clears the form's EWS password once the local copy has been taken.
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
            // Read for every incoming option, but only the basic javamail row writes it (as
            // RETAINMAIL); the other options use it only in the audit text.
            retainMailOnServer = mform.getRetainMailOnServer();

            // These common settings are appended after the option-specific part, so every incoming
            // audit entry ends with the same trailing fields.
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

        	// The auth type is recorded even for "graph", where the graph row itself ignores it.
        	paramsMap.put("new_mail_option", incomingMailOption);
        	paramsMap.put("new_auth_type", incAuthType);
        	
            if("javamail".equals(incomingMailOption)) {
            	
            	paramsMap.put("module", "incoming_javamail");
            	if(incAuthType.equals(MailAuthType.BASIC)) {
	            	// Rejects a null or empty password before decryption or any row is built, so a
	            	// rejected save leaves no rows, no system log entry and no history entry.
	            	if((userPwd==null) || (userPwd!=null && userPwd.equals(""))){
	                    MailUtilities.setFailureAlert( request , new SDResourceBundle(request).getString("sdp.admin.emailsettings.emptypassworderror") , true);
	                    logger.log(Level.INFO, "Password is Empty");
	                    return null;
	                }
	                // The submitted password is RSA-encrypted by the client, so it is decrypted
	                // here and the plain value is set on the row.
	                userPwd = SecurityUtil.getInstance().decryptDataWithRSA(userPwd);
	                Row r_org = new Row("IncomingMailServer");
	                r_org.set("AUTHTYPEID", MailAuthType.basicId());
	                r_org.set("HOSTNAME", incomingHost);
	                r_org.set("USERNAME",userName);
	                r_org.set("USERPWD", userPwd);
	                // parseBoolean gives false for null or any text other than "true"
	                // (case-insensitive), so a missing retain flag stores false.
	                r_org.set("RETAINMAIL", Boolean.parseBoolean(retainMailOnServer));
	                r_org.set("PORTID", incomingPortID);
	                r_org.set("ISENABLED", true);
	                // Example: with a proxy configured and the checkbox value "true", PROXYID is
	                // the proxy id; with "on", null or no proxy, PROXYID is explicitly set to
	                // null.
	                if(proxyId != null && "true".equals(incJavaBasicProxyEnabled)) {
	                	r_org.set("PROXYID", proxyId);
	                } else {
	                	r_org.set("PROXYID", null);
	                }
	                // The row is added first and its SERVERID is then passed to setAliasesMail, so
	                // the alias rows built there can point at this server inside the same data
	                // object.
	                dobj1.addRow(r_org);
	                setAliasesMail(toEmail, r_org.get("SERVERID"), dobj1);
	                // For basic javamail, the system log entry is written only after the password
	                // check has passed.
	                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Incoming Email Settings", incBuf.toString(), "", 2, 1);
            	} else if(incAuthType.equals(MailAuthType.OAUTH)) {
            		handleIncJavaOauth(request, dobj1, paramsMap);
            	}
                // Called for both auth types after the rows are built, with true for the incoming
                // side and the option kind "java".
                disableExcept(true, "java", incAuthType, dobj1, form);
             
            }
            else if ("ews".equals(incomingMailOption)) {
            	paramsMap.put("module", "incoming_ewsmail");
            	if(incAuthType.equals(MailAuthType.BASIC)) {
	                Row r_org = new Row("IncomingEWSServer");
					r_org.set("AUTHTYPEID", MailAuthType.basicId());
					r_org.set("SERVERURL", incEwsUrl);
	                // EMAILID is stored as the string produced by getAliasesAsString from the form
	                // input, not as the raw input.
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
                // Runs after either auth branch, as in the javamail case, with "ews" as the option
                // kind.
                disableExcept(true, "ews", incAuthType, dobj1, form);
             
            }
            else if ("graph".equals(incomingMailOption)) {
            	paramsMap.put("module", "incoming_graphmail");
            	
            	// A graph configuration has no basic mode: it always builds a server row plus an
            	// OAuth credential row, whatever the auth type parameter says.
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
				// OAuth properties are read from request parameters that share the prefix
				// "incGraphOauth"; the same prefix is given to checkClientSecret and
				// addOrUpdateOauthCred, so all three agree on the field names.
				Properties oauthDetails = MailUtilities.extractOauthPropsFromRequest(request, prefix);
				checkClientSecret(prefix, oauthDetails);
	        	// The credential row is put in the same data object, and its CREDENTIALID is
	        	// copied to the graph row before that row is added, which links the two rows in
	        	// the one add call.
	        	Row oauthRow = addOrUpdateOauthCred(dobj1, oauthDetails, prefix, graphRow.getLong("OAUTHCREDENTIALID"), paramsMap);
	        	graphRow.set("OAUTHCREDENTIALID", oauthRow.getLong("CREDENTIALID"));
				dobj1.addRow(graphRow);
				
				ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Incoming Email Settings", incBuf.toString(), "", 2, 1);
				disableExcept(true, "graph", null, dobj1, form);
				// Sets the request attribute "incGraphOauthClientSecret" to "true" (prefix plus
				// "ClientSecret").
				request.setAttribute(prefix+"ClientSecret", "true");
				resetGraphClient = true;
            }
             // Incoming saves always push the common mail properties from the form; outgoing saves
             // do this only in ESM mode.
             MailUtilities.getInstance().setCommonMailProperties(mform);
         }

        // The outgoing auth type is read from the separate request parameter "outAuthType".
        if(mailConfig!=null && mailConfig.equals("outgoing")){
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
                // The outgoing javamail fields and port id are read from the basic form fields
                // before the auth type is checked, so the OAuth path computes them too.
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
            	outgoingUserPwd = mform.getOutgoingEwsPassword();
            	if(outgoingUserPwd != null && !outgoingUserPwd.trim().equals("")){
                    outgoingUserPwd = SecurityUtil.getInstance().decryptDataWithRSA(outgoingUserPwd);
                }
            	// As on the incoming side, a non-blank password is decrypted before the form field
            	// is cleared; a blank one goes to the row unchanged.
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
        	
        	
        	// Outgoing values go under the same map keys as incoming ones; since only one block
        	// runs, neither overwrites the other.
        	paramsMap.put("new_mail_option",outgoingMailOption);
        	paramsMap.put("new_auth_type", outAuthType);
        	
        	if("javamail".equals(outgoingMailOption)) {
        		paramsMap.put("module", "outgoing_javamail");
        		if(outAuthType.equals(MailAuthType.BASIC)) {
	                // The server row is added before the alias and login rows that take its
	                // SERVERID, keeping the references inside one data object.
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
	
	                // Sender name and from address go in a separate alias row tied to the server,
	                // not in the server row itself.
	                Row r_contact = new Row("OutgoingMailAliases");
	                r_contact.set("SERVERID",r_address.get("SERVERID"));
	                r_contact.set("FROMEMAILID", fromEmail);
	                r_contact.set("SENDERNAME", senderName);
	                dobj1.addRow(r_contact);
	
	                // SMTP credentials are required only when the form's value is exactly "true";
	                // without it, no login rows and no system log entry are written on this path.
	                if("true".equals(requireAuthentication)){
	                    String smtpUserName=mform.getSmtpUserName();
	                    String smtpPassword=mform.getSmtpPassword();
	                    // The password is trimmed before the empty check, so a value made only of
	                    // spaces counts as empty and is rejected.
	                    if(smtpPassword != null) {
	                        smtpPassword = smtpPassword.trim();
	                    }
	                    mform.setSmtpPassword("");
	
	                    // An early return here skips the add call, so the server and alias rows
	                    // already in dobj1 are never stored.
	                    if( (smtpPassword==null) || (smtpPassword!=null && smtpPassword.equals("")) ){
	                        MailUtilities.setFailureAlert(request, new SDResourceBundle(request).getString("sdp.admin.emailsettings.emptypassworderror"), true);
	                        logger.log(Level.INFO, "Password is Empty");
	                        return null;
	                    }
	
	                    smtpPassword = SecurityUtil.getInstance().decryptDataWithRSA(smtpPassword);
	
	                    // The decrypted password goes in its own PasswordInfo row, and the login
	                    // row takes that row's PASSWORDID; both rows are in the same data object.
	                    Row r_passWord = new Row("PasswordInfo");
	                    r_passWord.set("DOMAINPASSWORD" , smtpPassword);
	
	                    Row r_login = new Row("SMTPAuthLoginInfo");
	                    r_login.set("SERVERID", r_address.get("SERVERID"));
	                    r_login.set("LOGINNAME", smtpUserName);
	                    r_login.set("PASSWORDID", r_passWord.get("PASSWORDID"));
	
	                    // The login row is added before the password row it points to; both are
	                    // stored together by the single add call.
	                    dobj1.addRow(r_login);
	                    dobj1.addRow(r_passWord);
	                    ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Outgoing Email Settings", outBuf.toString(), "", 2, 1);
	                }
        		} else if(outAuthType.equals(MailAuthType.OAUTH)) {
        			handleOutJavaOauth(request, dobj1, paramsMap);
        		}
                // Called for both outgoing auth types, with false marking the outgoing side.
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
                disableExcept(false, "ews", outAuthType, dobj1, form);

        	} else if("graph".equals(outgoingMailOption)) {
        		paramsMap.put("module", "outgoing_graphmail");
        		Row graphRow = new Row("GraphMailServer");
        		graphRow.set("GRAPHENDPOINT", outGraphEndpoint);
        		// The outgoing graph row stores the reply address as entered, without the alias
        		// conversion used on the incoming side.
        		graphRow.set("EMAILID",outGraphEmail);
        		graphRow.set("ISENABLED",true);
        		// Marks the new outgoing graph configuration as not yet valid and not incoming;
        		// the incoming graph row leaves both fields unset.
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
				
				// The same pattern as incoming, with the prefix "outGraphOauth", so the request
				// attribute set below is "outGraphOauthClientSecret".
				Row oauthRow = addOrUpdateOauthCred(dobj1, oauthDetails, prefix, graphRow.getLong("OAUTHCREDENTIALID"), paramsMap);
				graphRow.set("OAUTHCREDENTIALID", oauthRow.getLong("CREDENTIALID"));
				
				dobj1.addRow(graphRow);
				
				ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Outgoing Email Settings", outBuf.toString(), "", 2, 1);
				disableExcept(false, "graph", null, dobj1, form);
				
				resetGraphClient = true;
				request.setAttribute(prefix+"ClientSecret", "true");
        	}
        	
                // Common mail properties are pushed for outgoing saves only in ESM mode, unlike
                // incoming saves, which push them in every mode.
                if (is_esm_operation) {
                    MailUtilities.getInstance().setCommonMailProperties(mform);
                }
        }
        // In ESM mode the rows are stored through the all-portal persistence with notification;
        // otherwise through ResourcesUtil.add. Both return the stored data object that this method
        // returns.
        DataObject addOrgDO = null;
        if (is_esm_operation) {
            addOrgDO = SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITH_NOTIFICATION.add(dobj1);
        } else {
            addOrgDO = ResourcesUtil.getInstance().add(dobj1);
        }
        logger.exiting("ConfigureIncomingEmailAction", "addMailDetails", addOrgDO);
        // For incoming saves, requireAuthentication stays null, so this records false.
        paramsMap.put("new_authentication_required", "true".equals(requireAuthentication));
        // The history entry gets null as its first argument and the stored object second, together
        // with the collected parameters.
        MailUtilities.getInstance().populateMailConfigHistory(null, addOrgDO, paramsMap);
        // SMTP authentication is turned on only after the rows have been added; an exception from
        // the add call stops this step.
        if("true".equals(requireAuthentication)) {
            MailUtilities.getInstance().setSMTPAuthentication(true);
        }
        // The caller gets the data object returned by the add, not dobj1 itself.
        return addOrgDO;
    }
}
