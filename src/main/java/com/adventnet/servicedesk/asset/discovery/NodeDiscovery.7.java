/*
 * Loads stored discovery credentials from the database and turns them into settings for a device
 * scan. getCredentialsDataObject fetches one credential by id, joined to its password, protocol
 * and per-protocol detail tables, and returns the raw DataObject. getDeviceCredentails runs a
 * similar query starting from DiscoveryDetails for one device. It flattens each linked credential
 * into a Properties bag, capping large timeouts, and hands each bag to the DiscoveryObject setter
 * picked by the credential's protocol name. Both methods build their queries the same way: every
 * detail table hangs off Credentials by CREDENTIALID, and PasswordInfo is reached both directly
 * and through aliases.
 */
package com.adventnet.servicedesk.asset.discovery;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class NodeDiscovery {

/**
 * Shared by all instances and used only to record when a stored timeout is lowered to its cap.
 */
private static Logger logger = Logger.getLogger(NodeDiscovery.class.getName());
/**
 * Returns null without touching the database when credId is null; otherwise returns whatever
 * DataAccessUtil yields for a query selecting every column of Credentials and all its joined
 * detail tables, limited to the given CREDENTIALID.
 */
public DataObject getCredentialsDataObject(Long credId) throws Exception
{
		DataObject credDO=null;
		if(credId!=null){
			String credIdCol[] = new String[] {"CREDENTIALID"};
			String pwdIdCol[] = new String[] {"PASSWORDID"};
			String protocolIdCol[] = new String[] {"PROTOCOLID"};
			SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("Credentials"));
			// Credentials links to PasswordInfo by PASSWORDID, so its own user password comes back
			// under the table name PasswordInfo.
			Join credJoinPwd = new Join("Credentials", "PasswordInfo", pwdIdCol, pwdIdCol, 1);
			sqImpl.addJoin(credJoinPwd);
			
			Join credJoinProtocol = new Join("Credentials","Protocols", protocolIdCol,protocolIdCol,1);
			sqImpl.addJoin(credJoinProtocol);
			
			Join credJoinUC = new Join("Credentials", "SshTelnetCredentials", credIdCol, credIdCol, 1);
			sqImpl.addJoin(credJoinUC);
			
			Join credJoinSnmp = new Join("Credentials", "SnmpCredentials", credIdCol, credIdCol, 1);
			sqImpl.addJoin(credJoinSnmp);
			
			Join credJoinSnmpV3 = new Join("Credentials", "SnmpV3Credentials", credIdCol, credIdCol, 1);
			sqImpl.addJoin(credJoinSnmpV3);
			
			// PasswordInfo is joined again under the alias CommunityString, keyed by
			// SnmpCredentials.COMMUNITYSTRINGID. The aliases let the SNMP community string and the
			// two SNMPv3 passwords be selected as rows separate from the credential's own
			// password.
			Join snmpJoinPwd = new Join("SnmpCredentials", "PasswordInfo",
					new String[] { "COMMUNITYSTRINGID" }, pwdIdCol, "SnmpCredentials", "CommunityString", 1);
			sqImpl.addJoin(snmpJoinPwd);
			
			Join snmpV3AuthenticationPwdJoin = new Join("SnmpV3Credentials", "PasswordInfo",
					new String[] { "AUTHENTICATIONPWD" }, pwdIdCol, "SnmpV3Credentials", "AuthenticationPwd", 1);
			sqImpl.addJoin(snmpV3AuthenticationPwdJoin);
			
			Join snmpV3EncryptionPwdJoin = new Join("SnmpV3Credentials", "PasswordInfo",
					new String[] { "ENCRYPTIONPWD" }, pwdIdCol, "SnmpV3Credentials", "EncryptionPwd", 1);
			sqImpl.addJoin(snmpV3EncryptionPwdJoin);
			
			Join credJoinHttp = new Join("Credentials", "HttpCredentials", credIdCol,credIdCol,1);
			sqImpl.addJoin(credJoinHttp);
			
			Join credJoinSccm = new Join("Credentials", "SCCMCredentials", credIdCol, credIdCol, 1);
			sqImpl.addJoin(credJoinSccm);
			
			// The result of getInstance is discarded and isMSPLicense is called statically, so
			// this call only makes sure the singleton exists before the license check.
			ServiceDeskUtil.getInstance();
			// Only under an MSP license is the account mapping joined and its columns added, so
			// callers see a CredentialsAccountMapping table only in that mode.
			if (ServiceDeskUtil.isMSPLicense()) {
				Join credJoinAccount = new Join("Credentials","CredentialsAccountMapping",credIdCol,credIdCol,2);
				sqImpl.addJoin(credJoinAccount);
				sqImpl.addSelectColumn(Column.getColumn("CredentialsAccountMapping", "*"));
			}
			 
			sqImpl.addSelectColumn(Column.getColumn("Credentials", "*"));
			sqImpl.addSelectColumn(Column.getColumn("PasswordInfo", "*"));
			sqImpl.addSelectColumn(Column.getColumn("Protocols", "*"));
			sqImpl.addSelectColumn(Column.getColumn("SshTelnetCredentials", "*"));
			sqImpl.addSelectColumn(Column.getColumn("SnmpCredentials", "*"));
			sqImpl.addSelectColumn(Column.getColumn("SnmpV3Credentials", "*"));
			sqImpl.addSelectColumn(Column.getColumn("HttpCredentials", "*"));
			sqImpl.addSelectColumn(Column.getColumn("CommunityString", "*"));
			sqImpl.addSelectColumn(Column.getColumn("AuthenticationPwd", "*"));
			sqImpl.addSelectColumn(Column.getColumn("EncryptionPwd", "*"));
			sqImpl.addSelectColumn(Column.getColumn("SCCMCredentials", "*"));
			// All joined tables are filtered through this single condition on CREDENTIALID, so the
			// DataObject describes exactly one credential.
			Criteria cri=new Criteria(Column.getColumn("Credentials", "CREDENTIALID"),credId,0);
			sqImpl.setCriteria(cri);
			credDO=DataAccessUtil.getInstance().get(sqImpl);
			
		}
		return credDO;
		
}

/**
 * Fills the given DiscoveryObject with one Properties bag per credential linked to the device in
 * DiscoveryDetails and returns it. The query matches getCredentialsDataObject's joins but has no
 * SCCMCredentials or account mapping.
 */
private DiscoveryObject  getDeviceCredentails(DiscoveryObject disObj)
		throws Exception {
// The caller's object is mutated in place and returned, not copied, so the caller's reference sees
// every setter call made below.
DiscoveryObject resDisObj=disObj;
	Properties localCredProp=null;

	Long deviceId= resDisObj.getDeviceId();
	// With no device id no query runs and the object comes back unchanged.
	if(deviceId!=null){
		
		String credIdCol[] = new String[] {"CREDENTIALID"};
		String pwdIdCol[] = new String[] {"PASSWORDID"};
		String protocolIdCol[] = new String[] {"PROTOCOLID"};
		
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("DiscoveryDetails"));
		
		Join lcJoinCred = new Join("DiscoveryDetails", "Credentials", credIdCol, credIdCol, 1);
		sqImpl.addJoin(lcJoinCred);
		
		
		Join credJoinPwd = new Join("Credentials", "PasswordInfo", pwdIdCol, pwdIdCol, 1);
		sqImpl.addJoin(credJoinPwd);
		
		Join credJoinProtocol = new Join("Credentials","Protocols", protocolIdCol,protocolIdCol,1);
		sqImpl.addJoin(credJoinProtocol);
		
		Join credJoinUC = new Join("Credentials", "SshTelnetCredentials", credIdCol, credIdCol, 1);
		sqImpl.addJoin(credJoinUC);
		
		Join credJoinSnmp = new Join("Credentials", "SnmpCredentials", credIdCol, credIdCol, 1);
		sqImpl.addJoin(credJoinSnmp);
		
		Join credJoinSnmpV3 = new Join("Credentials", "SnmpV3Credentials", credIdCol, credIdCol, 1);
		sqImpl.addJoin(credJoinSnmpV3);
		
		Join snmpJoinPwd = new Join("SnmpCredentials", "PasswordInfo",
				new String[] { "COMMUNITYSTRINGID" }, pwdIdCol, "SnmpCredentials", "CommunityString", 1);
		sqImpl.addJoin(snmpJoinPwd);
		
		Join snmpV3AuthenticationPwdJoin = new Join("SnmpV3Credentials", "PasswordInfo",
				new String[] { "AUTHENTICATIONPWD" }, pwdIdCol, "SnmpV3Credentials", "AuthenticationPwd", 1);
		sqImpl.addJoin(snmpV3AuthenticationPwdJoin);
		
		Join snmpV3EncryptionPwdJoin = new Join("SnmpV3Credentials", "PasswordInfo",
				new String[] { "ENCRYPTIONPWD" }, pwdIdCol, "SnmpV3Credentials", "EncryptionPwd", 1);
		sqImpl.addJoin(snmpV3EncryptionPwdJoin);
		
		Join credJoinHttp = new Join("Credentials", "HttpCredentials", credIdCol,credIdCol,1);
		sqImpl.addJoin(credJoinHttp);
		
			
		sqImpl.addSelectColumn(Column.getColumn("DiscoveryDetails", "*"));
		sqImpl.addSelectColumn(Column.getColumn("Credentials", "*"));
		sqImpl.addSelectColumn(Column.getColumn("PasswordInfo", "*"));
		sqImpl.addSelectColumn(Column.getColumn("Protocols", "*"));
		sqImpl.addSelectColumn(Column.getColumn("SshTelnetCredentials", "*"));
		sqImpl.addSelectColumn(Column.getColumn("SnmpCredentials", "*"));
		sqImpl.addSelectColumn(Column.getColumn("SnmpV3Credentials", "*"));
		sqImpl.addSelectColumn(Column.getColumn("HttpCredentials", "*"));
		sqImpl.addSelectColumn(Column.getColumn("CommunityString", "*"));
		sqImpl.addSelectColumn(Column.getColumn("AuthenticationPwd", "*"));
		sqImpl.addSelectColumn(Column.getColumn("EncryptionPwd", "*"));
		
		
		// The device id is matched against RESOURCEID, and a second condition on CREDENTIALID
		// against null is ANDed on, so only DiscoveryDetails rows meeting both are fetched.
		Criteria lcCri=new Criteria(Column.getColumn("DiscoveryDetails", "RESOURCEID"),deviceId,0);
		lcCri=lcCri.and(new Criteria(Column.getColumn("DiscoveryDetails", "CREDENTIALID"),null,1));
		sqImpl.setCriteria(lcCri);
		
		DataObject localCredDO=DataAccessUtil.getInstance().get(sqImpl);
	// If no DiscoveryDetails rows came back, the loop is skipped and no credential setter is
	// called.
	if(localCredDO.containsTable("DiscoveryDetails")){
			Iterator lcItr=localCredDO.getRows("DiscoveryDetails");
							
				while(lcItr.hasNext()){
				// A fresh bag per DiscoveryDetails row keeps one credential's values from leaking
				// into the next row's settings.
				localCredProp= new Properties();
				Row lcRow=(Row)lcItr.next();
				Long credIdL=(Long)lcRow.get("CREDENTIALID");
				//get username and password id
				Criteria credIdCri=new Criteria(Column.getColumn("Credentials", "CREDENTIALID"),credIdL,0);
				String userName= (String) localCredDO.getValue("Credentials", "USERNAME", credIdCri);
				Long pwdIdL= (Long)localCredDO.getValue("Credentials", "PASSWORDID", credIdCri);
				localCredProp.setProperty("CREDENTIALID", credIdL+"");
				if(userName!=null)
				localCredProp.setProperty("USER_NAME", userName);
				// The password text is looked up through PasswordInfo by the credential's
				// PASSWORDID, not read from Credentials itself.
				if(pwdIdL!=null)
				localCredProp.setProperty("PASSWORD", (String)localCredDO.getValue("PasswordInfo", "DOMAINPASSWORD", new Criteria(Column.getColumn("PasswordInfo", "PASSWORDID"),pwdIdL,0)));
				
				Row ucRow=localCredDO.getRow("SshTelnetCredentials",credIdCri);
				if(ucRow!=null){
					String portNumber =(String) ucRow.get("PORTNUMBER");
					Boolean isTelnet =(Boolean) ucRow.get("ISTELNET");
					Long connectionTimeout = (Long) ucRow.get("CONNECTIONTIMEOUT");
					// The SSH/Telnet connection timeout is capped at 1000000, so a stored 2500000
					// is sent as 1000000 while 500000 is left alone.
					if(connectionTimeout!=null && connectionTimeout>1000000)
					{
						logger.log(Level.INFO,"SSHTELNETCREDENTIALS CONNECTIONTIMEOUT more than 1000 so setting the scan credentials to 1000");
						connectionTimeout = (long) 1000000;
					}
					localCredProp.setProperty("SSH_TELNET_PORTS", portNumber);
					// String concatenation turns a null ISTELNET or CONNECTIONTIMEOUT into the
					// text "null" rather than leaving the property unset.
					localCredProp.setProperty("IS_TELNET", isTelnet+"");
					localCredProp.setProperty("SSH_CONNECTION_TIMEOUT", connectionTimeout+"");
					
					Boolean isSudoDisabled=(Boolean) ucRow.get("ISSUDODISABLED");
					if(isSudoDisabled!=null){
						localCredProp.setProperty("ISSUDODISABLED", isSudoDisabled+"");
					}
					String privateKey=(String) ucRow.get("PRIVATEKEY");
					if(privateKey!=null){
						localCredProp.setProperty("PRIVATE_KEY", privateKey);
					}
					
				}
				// SNMP fields are read only when an SnmpCredentials row exists for this
				// credential; otherwise no SNMP_* keys are set here.
				Row snmpRow=localCredDO.getRow("SnmpCredentials", new Criteria(Column.getColumn("SnmpCredentials", "CREDENTIALID"),credIdL,0));
				if(snmpRow!=null)
				{
					Long portNumber = (Long)snmpRow.get("PORTNUMBER");
					Long timeOut =(Long) snmpRow.get("TIMEOUT");
					// The SNMP timeout is capped at 1000, so a stored 1500 becomes "1000", and a
					// null timeout is written as "null".
					if(timeOut!=null && timeOut>1000)
					{
						logger.log(Level.INFO,"SNMPCREDENTIALS CONNECTIONTIMEOUT more than 1000 so setting the scan credentials to 1000");
						timeOut = (long) 1000;
					}
					Long retries = (Long)snmpRow.get("RETRIES");
					localCredProp.setProperty("SNMP_PORT", portNumber+"");
					localCredProp.setProperty("SNMP_TIMEOUT", timeOut+"");
					localCredProp.setProperty("SNMP_RETRIES", retries+"");
				}
				
				// The community string row is looked up in the CommunityString alias by the SNMP
				// row's COMMUNITYSTRINGID. Without an SNMP row this lookup is skipped entirely.
				Row csRow=snmpRow==null ? null : localCredDO.getRow("CommunityString", new Criteria(Column.getColumn("CommunityString", "PASSWORDID"),snmpRow.get("COMMUNITYSTRINGID"),0));
				if(csRow!=null)
				{
					localCredProp.setProperty("SNMP_COMMUNITY", (String)csRow.get("DOMAINPASSWORD"));
				}
				
				// SNMPv3 writes the same SNMP_PORT, SNMP_TIMEOUT and SNMP_RETRIES keys as plain
				// SNMP. If both detail rows exist, the SNMPv3 values win because they are set
				// last.
				Row snmpV3Row=localCredDO.getRow("SnmpV3Credentials", new Criteria(Column.getColumn("SnmpV3Credentials", "CREDENTIALID"),credIdL,0));
				if(snmpV3Row!=null)
				{
					Long portNumber = (Long)snmpV3Row.get("PORTNUMBER");
					Long timeOut = (Long)snmpV3Row.get("TIMEOUT");
					if(timeOut!=null && timeOut > 1000)
					{
						logger.log(Level.INFO,"SNMPV3CREDENTIALS CONNECTIONTIMEOUT more than 1000 so setting the scan credentials to 1000");
						timeOut= (long) 1000;
					}
					Long retries = (Long)snmpV3Row.get("RETRIES");
					localCredProp.setProperty("SNMP_PORT", portNumber+"");
					localCredProp.setProperty("SNMP_TIMEOUT", timeOut+"");
					localCredProp.setProperty("SNMP_RETRIES", retries+"");
					String userName_snmpv3 = (String)snmpV3Row.get("USERNAME");
					String contextName = (String)snmpV3Row.get("CONTEXTNAME");
					String authenticationProtocol  = (String)snmpV3Row.get("AUTHENTICATIONPROTOCOL");
					String encryptionProtocol = (String)snmpV3Row.get("ENCRYPTIONPROTOCOL");
					localCredProp.setProperty("SNMPV3_USERNAME", userName_snmpv3);
					// An empty or null context name leaves SNMPV3_CONTEXTNAME unset rather than
					// storing an empty value.
					if(contextName!=null&&!"".equals(contextName))
					{
						localCredProp.setProperty("SNMPV3_CONTEXTNAME", contextName); 
					}
					if(authenticationProtocol!=null){
						localCredProp.setProperty("SNMPV3_AUTHENTICATIONPROTOCOL",authenticationProtocol);
					}
					if(encryptionProtocol!=null){
						localCredProp.setProperty("SNMPV3_ENCRYPTIONPROTOCOL", encryptionProtocol);
					}
					
				}
				
				// Both SNMPv3 passwords come from their own PasswordInfo aliases, keyed by the
				// AUTHENTICATIONPWD and ENCRYPTIONPWD ids on the SNMPv3 row.
				Row authenticationPwdRow=snmpV3Row==null ? null : localCredDO.getRow("AuthenticationPwd", new Criteria(Column.getColumn("AuthenticationPwd", "PASSWORDID"),snmpV3Row.get("AUTHENTICATIONPWD"),0));
				if(authenticationPwdRow!=null)
				{
					localCredProp.setProperty("SNMPV3_AUTHENTICATIONPWD", (String)authenticationPwdRow.get("DOMAINPASSWORD"));
					
				}
				Row encryptionPwdRow=snmpV3Row==null ? null : localCredDO.getRow("EncryptionPwd", new Criteria(Column.getColumn("EncryptionPwd", "PASSWORDID"),snmpV3Row.get("ENCRYPTIONPWD"),0));
				if(encryptionPwdRow!=null)
				{
					localCredProp.setProperty("SNMPV3_ENCRYPTIONPWD", (String)encryptionPwdRow.get("DOMAINPASSWORD"));
				}
				
				// The protocol row is found through the credential's PROTOCOLID. Its PROTOCOLNAME
				// drives both the HTTP settings below and the choice of setter.
				Row protocolRow=localCredDO.getRow("Protocols", new Criteria(Column.getColumn("Protocols", "PROTOCOLID"),localCredDO.getValue("Credentials", "PROTOCOLID", credIdCri),0));
				
				String protocol=(String)protocolRow.get("PROTOCOLNAME"); 
				// Matching is a case-insensitive substring search, so any protocol name containing
				// "vmware" gets the VM_* port and timeout, capped at 1000 like SNMP.
				if(Pattern.compile("vmware",Pattern.CASE_INSENSITIVE).matcher(protocol).find())
				{
					Row httpRow=localCredDO.getRow("HttpCredentials", new Criteria(Column.getColumn("HttpCredentials", "CREDENTIALID"),credIdL,0));
					if(httpRow!=null){
						localCredProp.setProperty("VM_HTTP_PORT", ""+(Long)httpRow.get("PORTNUMBER"));
						Long httpTimeOut = (Long)httpRow.get("TIMEOUT");
						if(httpTimeOut!=null && httpTimeOut > 1000)
						{	logger.log(Level.INFO,"HTTPCREDENTIALS TIMEOUT more than 1000 so setting the scan credentials to 1000");
							httpTimeOut = (long) 1000;
						}
						localCredProp.setProperty("VM_TIMEOUT",""+httpTimeOut);
					}
				}
				// This check is separate from the vmware one, so a name containing both words
				// fills both the VM_* and the CISCO_* keys from the same HttpCredentials row.
				if(Pattern.compile("http",Pattern.CASE_INSENSITIVE).matcher(protocol).find())
				{
					Row httpRow=localCredDO.getRow("HttpCredentials", new Criteria(Column.getColumn("HttpCredentials", "CREDENTIALID"),credIdL,0));
					if(httpRow!=null){
						localCredProp.setProperty("CISCO_HTTP_PORT", ""+(Long)httpRow.get("PORTNUMBER"));
						Long httpTimeOut =(Long) httpRow.get("TIMEOUT");
						if(httpTimeOut!=null && httpTimeOut > 1000){
							logger.log(Level.INFO,"HTTPCREDENTIALS TIMEOUT more than 1000 so setting the scan credentials to 1000");
							httpTimeOut = (long) 1000;
						}
						localCredProp.setProperty("CISCO_TIMEOUT",""+httpTimeOut);
					}
				}
				// Only the first matching branch receives the bag. When several rows map to the
				// same branch, the setter is called once per row and the last row's bag is passed
				// last.
				if(Pattern.compile("windows",Pattern.CASE_INSENSITIVE).matcher(protocol).find()){
					resDisObj.setWmiCred(localCredProp);
				}else if(Pattern.compile("ssh",Pattern.CASE_INSENSITIVE).matcher(protocol).find()){
					resDisObj.setSshTelnetCred(localCredProp);
				}else if(Pattern.compile("snmp v3",Pattern.CASE_INSENSITIVE).matcher(protocol).find()){
					resDisObj.setSnmpV3Cred(localCredProp);
				}else if(Pattern.compile("snmp",Pattern.CASE_INSENSITIVE).matcher(protocol).find()){
					resDisObj.setSnmpCred(localCredProp);
				}else if(Pattern.compile("vmware",Pattern.CASE_INSENSITIVE).matcher(protocol).find()){
					resDisObj.setVmwareCred(localCredProp);
				}else if(Pattern.compile("http",Pattern.CASE_INSENSITIVE).matcher(protocol).find()){
					resDisObj.setCiscoCred(localCredProp);
				}
				
			
				}
		}		
	
	}
	// Returns the same instance that was passed in, now carrying whatever credential bags were set
	// above.
	return resDisObj;
}

}
