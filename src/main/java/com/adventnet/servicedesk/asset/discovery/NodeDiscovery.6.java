/*
 * Turns stored discovery credentials into Properties bundles keyed by fixed names such as
 * USER_NAME, PASSWORD, SNMP_PORT or SSH_CONNECTION_TIMEOUT. getNetworkCredentials reads every
 * credential linked to one network, fills one Properties per link and groups the bundles into
 * lists by device type and protocol. getDeviceCredentails handles a single credential id, fills
 * the same property names and hands each bundle to a DiscoveryObject setter chosen by protocol
 * name; with no id it delegates to getScanCredentails. Both methods cap timeouts at the same
 * limits and match names with case-insensitive regular expressions.
 */
package com.adventnet.servicedesk.asset.discovery;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Holds credential-loading helpers; its only field is the static logger that reports clamped
 * timeouts.
 */
public class NodeDiscovery {

	/**
	 * Shared by both methods to log each timeout that gets capped.
	 */
	private static Logger logger = Logger.getLogger(NodeDiscovery.class.getName());

	/**
	 * Returns null when networkId is null. Otherwise every key is present, even with an empty
	 * list: WINDOWS_CREDENTIALS, UNIX_CREDENTIALS, VMWARE_CREDENTIALS and CISCO_CREDENTIALS hold
	 * lists, SNMP_CREDENTIALS holds an inner map with SSH and SNMP lists, and SNMPV3_CREDENTIALS
	 * holds an inner map with an SNMPV3 list.
	 */
	private HashMap getNetworkCredentials(final Long networkId)
			throws Exception {
		HashMap nwCredMap = null;
		if (networkId != null) {
			nwCredMap = new HashMap();
			ArrayList windowsCredList = new ArrayList();
			ArrayList unixCredList = new ArrayList();
			ArrayList snmpCredList = new ArrayList();
			ArrayList snmpV3CredList = new ArrayList();
			ArrayList snmpSSHCredList = new ArrayList();
			ArrayList vmwareCredList = new ArrayList();
			ArrayList ciscoCredList = new ArrayList();
			// getNetworkDetails takes no network id, so this network's rows are picked out below
			// by a criteria on NETWORKID.
			DataObject nwDO = this.getNetworkDetails();
			// Tables used when building a per-credential DataObject from nwDO for each
			// NetworkCredentials row.
			final List tableNames = new ArrayList();
			tableNames.add("NetworkCredentials");
			tableNames.add("DeviceTypes");
			tableNames.add("Credentials");
			tableNames.add("PasswordInfo");
			tableNames.add("Protocols");
			tableNames.add("SshTelnetCredentials");
			tableNames.add("SnmpCredentials");
			tableNames.add("SnmpV3Credentials");
			tableNames.add("HttpCredentials");
			tableNames.add("CommunityString");
			tableNames.add("AuthenticationPwd");
			tableNames.add("EncryptionPwd");
			// One iteration and one Properties per NetworkCredentials row of this network, so a
			// credential linked more than once appears more than once.
			final Iterator nwCredItr = nwDO.getRows(
					"NetworkCredentials",
					new Criteria(Column.getColumn("NetworkCredentials",
							"NETWORKID"), networkId, 0));
			while (nwCredItr.hasNext()) {
				final Row nwCredRow = (Row) nwCredItr.next();
				// The per-credential lookups below read from nwCredDO, but the community string
				// and the SNMPv3 passwords are read from the full nwDO.
				final DataObject nwCredDO = nwDO.getDataObject(tableNames,
						nwCredRow);
				final Long credId = (Long) nwCredRow.get("CREDENTIALID");
				final Long devTypeId = (Long) nwCredRow.get("DEVICETYPEID");
				final Criteria credCri = new Criteria(Column.getColumn(
						"Credentials", "CREDENTIALID"), credId, 0);
				// Both stay null when no Credentials row is found, and a null pwdId skips the
				// password lookup.
				Long ptId = null;
				Long pwdId = null;
				final Properties credProp = new Properties();
				// CREDENTIALID is always set, and "" + credId turns a null id into the text
				// "null".
				credProp.setProperty("CREDENTIALID", credId + "");
				final Row credRow = nwCredDO.getRow("Credentials", credCri);
				if (credRow != null) {
					final String userName = (String) credRow.get("USERNAME");
					// Guarded because Properties.setProperty throws NullPointerException on a null
					// value.
					if (userName != null) {
						credProp.setProperty("USER_NAME", userName);
					}
					pwdId = (Long) credRow.get("PASSWORDID");
					ptId = (Long) credRow.get("PROTOCOLID");
				}
				if (pwdId != null) {
					final Criteria pwdCri = new Criteria(Column.getColumn(
							"PasswordInfo", "PASSWORDID"), pwdId, 0);
					final Row piRow = nwCredDO.getRow("PasswordInfo", pwdCri);
					if (piRow != null) {
						credProp.setProperty("PASSWORD",
								(String) piRow.get("DOMAINPASSWORD"));
					}
				}
				final Criteria ucCri = new Criteria(Column.getColumn(
						"SshTelnetCredentials", "CREDENTIALID"), credId, 0);
				final Row ucRow = nwCredDO.getRow("SshTelnetCredentials", ucCri);
				if (ucRow != null) {
					final String portNumber = (String) ucRow.get("PORTNUMBER");
					final Boolean isTelnet = (Boolean) ucRow.get("ISTELNET");
					Long connectionTimeout = (Long) ucRow
							.get("CONNECTIONTIMEOUT");
					// SSH/Telnet timeouts are capped at 1000000, far above the 1000 cap used for
					// SNMP and HTTP. For example, 2500000 is stored as "1000000", while 900000
					// passes unchanged.
					if (connectionTimeout != null
							&& connectionTimeout > 1000000L) {
						logger
								.log(Level.INFO,
										"SSHTELNETCREDENTIALS CONNECTIONTIMEOUT more than 1000 so setting the scan credentials to 1000");
						connectionTimeout = 1000000L;
					}
					final Boolean isSudoDisabled = (Boolean) ucRow
							.get("ISSUDODISABLED");
					if (isSudoDisabled != null) {
						credProp
								.setProperty("ISSUDODISABLED", "" + isSudoDisabled);
					}
					credProp.setProperty("SSH_TELNET_PORTS", portNumber);
					// Built by string concatenation, so a null ISTELNET or timeout column becomes
					// the text "null" instead of being left out.
					credProp.setProperty("IS_TELNET", "" + isTelnet);
					credProp.setProperty("SSH_CONNECTION_TIMEOUT", ""
							+ connectionTimeout);
					final String privateKey = (String) ucRow
							.get("PRIVATEKEY");
					if (privateKey != null) {
						credProp.setProperty("PRIVATE_KEY", privateKey);
					}
				}
				final Criteria snmpCri = new Criteria(Column.getColumn(
						"SnmpCredentials", "CREDENTIALID"), credId, 0);
				final Row snmpRow = nwCredDO.getRow("SnmpCredentials", snmpCri);
				// Set only from an SnmpCredentials row; it serves as the PASSWORDID key for the
				// CommunityString lookup below.
				Long communityStringId = null;
				if (snmpRow != null) {
					communityStringId = (Long) snmpRow.get("COMMUNITYSTRINGID");
					final Long portNumber = (Long) snmpRow.get("PORTNUMBER");
					Long timeOut = (Long) snmpRow.get("TIMEOUT");
					// The SNMP timeout is capped at 1000: a stored 5000 becomes "1000", while 800
					// stays "800".
					if (timeOut != null && timeOut > 1000L) {
						logger
								.log(Level.INFO,
										"SNMPCREDENTIALS CONNECTIONTIMEOUT more than 1000 so setting the scan credentials to 1000");
						timeOut = 1000L;
					}
					final Long retries = (Long) snmpRow.get("RETRIES");
					credProp.setProperty("SNMP_PORT", "" + portNumber);
					credProp.setProperty("SNMP_TIMEOUT", "" + timeOut);
					credProp.setProperty("SNMP_RETRIES", "" + retries);
				}

				if (communityStringId != null) {
					// Resolved from nwDO rather than nwCredDO, and the DOMAINPASSWORD value is
					// stored as SNMP_COMMUNITY exactly as read.
					final String encryptedCommunity = (String) nwDO
							.getValue(
									"CommunityString",
									"DOMAINPASSWORD",
									new Criteria(Column.getColumn(
											"CommunityString", "PASSWORDID"),
											communityStringId, 0));
					credProp.setProperty("SNMP_COMMUNITY", encryptedCommunity);
				}
				final Criteria snmpV3Cri = new Criteria(Column.getColumn(
						"SnmpV3Credentials", "CREDENTIALID"), credId, 0);
				final Row snmpV3Row = nwCredDO.getRow("SnmpV3Credentials",
						snmpV3Cri);
				Long authenticationPwd = null;
				Long encryptionPwd = null;
				// This block writes SNMP_PORT, SNMP_TIMEOUT and SNMP_RETRIES after the
				// SnmpCredentials block, so when both rows exist the v3 values win.
				if (snmpV3Row != null) {
					final Long portNumber = (Long) snmpV3Row.get("PORTNUMBER");
					Long timeOut = (Long) snmpV3Row.get("TIMEOUT");
					if (timeOut != null && timeOut > 1000L) {
						logger
								.log(Level.INFO,
										"SNMPV3CREDENTIALS CONNECTIONTIMEOUT more than 1000 so setting the scan credentials to 1000");
						timeOut = 1000L;
					}
					final Long retries = (Long) snmpV3Row.get("RETRIES");
					final String userName = (String) snmpV3Row.get("USERNAME");
					final String contextName = (String) snmpV3Row
							.get("CONTEXTNAME");
					final String authenticationProtocol = (String) snmpV3Row
							.get("AUTHENTICATIONPROTOCOL");
					final String encryptionProtocol = (String) snmpV3Row
							.get("ENCRYPTIONPROTOCOL");
					authenticationPwd = (Long) snmpV3Row
							.get("AUTHENTICATIONPWD");
					encryptionPwd = (Long) snmpV3Row.get("ENCRYPTIONPWD");
					credProp.setProperty("SNMP_PORT", "" + portNumber);
					credProp.setProperty("SNMP_TIMEOUT", "" + timeOut);
					credProp.setProperty("SNMP_RETRIES", "" + retries);
					credProp.setProperty("SNMPV3_USERNAME", userName);
					// An empty context name is treated like a missing one and is not stored.
					if (contextName != null && !"".equals(contextName)) {
						credProp.setProperty("SNMPV3_CONTEXTNAME", contextName);
					}
					if (authenticationProtocol != null) {
						credProp.setProperty("SNMPV3_AUTHENTICATIONPROTOCOL",
								authenticationProtocol);
					}
					if (encryptionProtocol != null) {
						credProp.setProperty("SNMPV3_ENCRYPTIONPROTOCOL",
								encryptionProtocol);
					}
				}
				// authenticationPwd and encryptionPwd are PASSWORDID keys taken from the v3 row,
				// and each one is looked up in its own table of nwDO.
				if (authenticationPwd != null) {
					final String authenticationPassword = (String) nwDO
							.getValue(
									"AuthenticationPwd",
									"DOMAINPASSWORD",
									new Criteria(Column.getColumn(
											"AuthenticationPwd", "PASSWORDID"),
											authenticationPwd, 0));
					credProp.setProperty("SNMPV3_AUTHENTICATIONPWD",
							authenticationPassword);
				}
				if (encryptionPwd != null) {
					final String encryptionPassword = (String) nwDO.getValue(
							"EncryptionPwd", "DOMAINPASSWORD",
							new Criteria(Column.getColumn("EncryptionPwd",
									"PASSWORDID"), encryptionPwd, 0));
					credProp
							.setProperty("SNMPV3_ENCRYPTIONPWD", encryptionPassword);
				}
				final Criteria ptCri = new Criteria(Column.getColumn(
						"Protocols", "PROTOCOLID"), ptId, 0);
				final Row protocolRow = nwCredDO.getRow("Protocols", ptCri);
				// Defaults for when no matching Protocols or DeviceTypes row exists; a credential
				// with no DeviceTypes row is therefore filed as windows below.
				String protocol = "wmi";
				if (protocolRow != null) {
					protocol = (String) protocolRow.get("PROTOCOLNAME");
				}
				final Row devTypeRow = nwCredDO.getRow("DeviceTypes",
						new Criteria(Column.getColumn("DeviceTypes",
								"DEVICETYPEID"), devTypeId, 0));
				String devType = "windows";
				if (devTypeRow != null) {
					devType = (String) devTypeRow.get("DEVICETYPE");
				}
				final Criteria vmcredCri = new Criteria(Column.getColumn(
						"HttpCredentials", "CREDENTIALID"), credId, 0);
				final Row httpRow = nwCredDO.getRow("HttpCredentials", vmcredCri);
				// Flag 2 is Pattern.CASE_INSENSITIVE. The HTTP row goes under VM_ keys only when
				// the device type contains vmware, e.g. "VMware ESX", and its timeout is capped at
				// 1000.
				if (httpRow != null && Pattern.compile("vmware", 2).matcher(devType).find()) {
					credProp.setProperty("VM_HTTP_PORT", "" + (Long) httpRow.get("PORTNUMBER"));
					Long httpTimeOut = (Long) httpRow.get("TIMEOUT");
					if (httpTimeOut != null && httpTimeOut > 1000L) {
						logger
								.log(Level.INFO,
										"HTTPCREDENTIALS TIMEOUT more than 1000 so setting the scan credentials to 1000");
						httpTimeOut = 1000L;
					}
					credProp.setProperty("VM_TIMEOUT", "" + httpTimeOut);
				}
				// The same HTTP row goes under CISCO_ keys when the device type contains cisco; a
				// type naming both gets both key sets.
				if (httpRow != null && Pattern.compile("cisco", 2).matcher(devType).find()) {
					credProp.setProperty("CISCO_HTTP_PORT", "" + (Long) httpRow.get("PORTNUMBER"));
					Long httpTimeOut = (Long) httpRow.get("TIMEOUT");
					if (httpTimeOut != null && httpTimeOut > 1000L) {
						logger
								.log(Level.INFO,
										"HTTPCREDENTIALS TIMEOUT more than 1000 so setting the scan credentials to 1000");
						httpTimeOut = 1000L;
					}
					credProp.setProperty("CISCO_TIMEOUT", "" + httpTimeOut);
				}
				// The first match in this order picks the list: windows, Solaris, switch, vmware,
				// cisco. Solaris types go to the UNIX list, and a device type matching none of
				// these is dropped.
				if (Pattern.compile("windows", 2).matcher(devType).find()) {
					windowsCredList.add(credProp);
				} else if (Pattern.compile("Solaris", 2).matcher(devType).find()) {
					unixCredList.add(credProp);
				} else if (Pattern.compile("switch", 2).matcher(devType).find()) {
					// snmp v3 is tested before snmp because any v3 name also contains snmp. For
					// example, "SNMP v3" goes to SNMPV3 and "SNMP v2" goes to SNMP, while a switch
					// protocol matching neither nor ssh is dropped.
					if (Pattern.compile("snmp v3", 2).matcher(protocol).find()) {
						snmpV3CredList.add(credProp);
					} else if (Pattern.compile("snmp", 2).matcher(protocol).find()) {
						snmpCredList.add(credProp);
					} else if (Pattern.compile("ssh", 2).matcher(protocol).find()) {
						snmpSSHCredList.add(credProp);
					}
				} else if (Pattern.compile("vmware", 2).matcher(devType).find()) {
					vmwareCredList.add(credProp);
				} else if (Pattern.compile("cisco", 2).matcher(devType).find()) {
					ciscoCredList.add(credProp);
				}
			}
			// The SSH and SNMP switch lists share one inner map under SNMP_CREDENTIALS, while the
			// v3 list sits alone under SNMPV3_CREDENTIALS.
			final HashMap snmpCredMap = new HashMap();
			final HashMap snmpV3CredMap = new HashMap();
			nwCredMap.put("WINDOWS_CREDENTIALS", windowsCredList);
			nwCredMap.put("UNIX_CREDENTIALS", unixCredList);
			nwCredMap.put("VMWARE_CREDENTIALS", vmwareCredList);
			snmpCredMap.put("SSH", snmpSSHCredList);
			snmpCredMap.put("SNMP", snmpCredList);
			snmpV3CredMap.put("SNMPV3", snmpV3CredList);
			nwCredMap.put("SNMP_CREDENTIALS", snmpCredMap);
			nwCredMap.put("SNMPV3_CREDENTIALS", snmpV3CredMap);
			nwCredMap.put("CISCO_CREDENTIALS", ciscoCredList);
		}
		return nwCredMap;
	}
	
	/**
	 * With a null credId, returns whatever getScanCredentails gives for disObj. Otherwise it
	 * mutates and returns disObj itself, giving each Credentials row of the loaded DataObject its
	 * own Properties, which is passed to one setter picked from the row's protocol name.
	 */
	private DiscoveryObject getDeviceCredentails(final DiscoveryObject disObj, final Long credId) throws Exception {
		DiscoveryObject resDisObj = disObj;
		Properties localCredProp = null;
		if (credId == null) {
			resDisObj = this.getScanCredentails(disObj);
		} else {
			final DataObject credDO = this.getCredentialsDataObject(credId);
			// Nothing is set when the DataObject is null or lacks a Credentials table, and disObj
			// is returned without changes made here.
			if (credDO != null && credDO.containsTable("Credentials")) {
				final Iterator lcItr = credDO.getRows("Credentials");
				while (lcItr.hasNext()) {
					// A fresh Properties per row, so one row's values never carry into the next
					// row's bundle.
					localCredProp = new Properties();
					final Row lcRow = (Row) lcItr.next();
					final Long credIdL = (Long) lcRow.get("CREDENTIALID");
					final Criteria credIdCri = new Criteria(Column.getColumn("Credentials", "CREDENTIALID"), credIdL, 0);
					// Each field is fetched through getValue with the same criteria instead of
					// being read from lcRow directly.
					final String userName = (String) credDO.getValue("Credentials", "USERNAME", credIdCri);
					final Long pwdIdL = (Long) credDO.getValue("Credentials", "PASSWORDID", credIdCri);
					final Long protocolId = (Long) credDO.getValue("Credentials", "PROTOCOLID", credIdCri);
					localCredProp.setProperty("CREDENTIALID", "" + credIdL);
					if (userName != null) {
						localCredProp.setProperty("USER_NAME", userName);
					}
					if (pwdIdL != null) {
						localCredProp.setProperty("PASSWORD",(String) credDO.getValue("PasswordInfo", "DOMAINPASSWORD",new Criteria(Column.getColumn("PasswordInfo", "PASSWORDID"), pwdIdL, 0)));
					}
					
					final Row ucRow = credDO.getRow("SshTelnetCredentials", credIdCri);
					if (ucRow != null) {
						final String portNumber = (String) ucRow.get("PORTNUMBER");
						final Boolean isTelnet = (Boolean) ucRow.get("ISTELNET");
						Long connectionTimeout = (Long) ucRow.get("CONNECTIONTIMEOUT");
						// Same cap as the network path: values over 1000000 are stored as
						// "1000000".
						if (connectionTimeout != null && connectionTimeout > 1000000L) {
							logger.log(Level.INFO, "SSHTELNETCREDENTIALS CONNECTIONTIMEOUT more than 1000 so setting the scan credentials to 1000");
							connectionTimeout = 1000000L;
						}
						localCredProp.setProperty("SSH_TELNET_PORTS", portNumber);
						localCredProp.setProperty("IS_TELNET", "" + isTelnet);
						final Boolean isSudoDisabled = (Boolean) ucRow.get("ISSUDODISABLED");
						if (isSudoDisabled != null) {
							localCredProp.setProperty("ISSUDODISABLED", "" + isSudoDisabled);
						}
						localCredProp.setProperty("SSH_CONNECTION_TIMEOUT", "" + connectionTimeout);
						final String privateKey = (String)ucRow.get("PRIVATEKEY");
							if (privateKey != null) {
								localCredProp.setProperty("PRIVATE_KEY", privateKey);
							}
					}
					// SnmpCredentials, CommunityString, SnmpV3Credentials, AuthenticationPwd,
					// EncryptionPwd and HttpCredentials are read with no criteria, unlike the SSH
					// row above, so they are not filtered by credIdL.
					final Row snmpRow = credDO.getRow("SnmpCredentials");
					if (snmpRow != null) {
						final Long portNumber = (Long) snmpRow.get("PORTNUMBER");
						Long timeOut = (Long) snmpRow.get("TIMEOUT");
						if (timeOut != null && timeOut > 1000L) {
							logger.log(Level.INFO, "SNMPCREDENTIALS CONNECTIONTIMEOUT more than 1000 so setting the scan credentials to 1000");
							timeOut = 1000L;
						}
						final Long retries = (Long) snmpRow.get("RETRIES");
						localCredProp.setProperty("SNMP_PORT", "" + portNumber);
						localCredProp.setProperty("SNMP_TIMEOUT", "" + timeOut);
						localCredProp.setProperty("SNMP_RETRIES", "" + retries);
					}
					// Here the community string comes straight from the CommunityString row in
					// credDO, with no PASSWORDID lookup as in getNetworkCredentials.
					final Row csRow = credDO.getRow("CommunityString");
					if (csRow != null) {
						final String encryptedCommunity = (String) csRow.get("DOMAINPASSWORD");
						localCredProp.setProperty("SNMP_COMMUNITY", encryptedCommunity);
					}
					final Row snmpV3Row = credDO.getRow("SnmpV3Credentials");
					// Written after the SNMP block, so the v3 port, timeout and retries replace
					// any SNMP values in the same bundle.
					if (snmpV3Row != null) {
						final Long portNumber = (Long) snmpV3Row.get("PORTNUMBER");
						Long timeOut = (Long) snmpV3Row.get("TIMEOUT");
						if (timeOut != null && timeOut > 1000L) {
							logger.log(Level.INFO,
									"SNMPV3CREDENTIALS CONNECTIONTIMEOUT more than 1000 so setting the scan credentials to 1000");
							timeOut = 1000L;
						}
						final Long retries = (Long) snmpV3Row.get("RETRIES");
						localCredProp.setProperty("SNMP_PORT", "" + portNumber);
						localCredProp.setProperty("SNMP_TIMEOUT", "" + timeOut);
						localCredProp.setProperty("SNMP_RETRIES", "" + retries);
						final String userName_snmpv3 = (String) snmpV3Row.get("USERNAME");
						final String contextName = (String) snmpV3Row.get("CONTEXTNAME");
						final String authenticationProtocol = (String) snmpV3Row.get("AUTHENTICATIONPROTOCOL");
						final String encryptionProtocol = (String) snmpV3Row.get("ENCRYPTIONPROTOCOL");
						localCredProp.setProperty("SNMPV3_USERNAME", userName_snmpv3);
						if (contextName != null && !"".equals(contextName)) {
							localCredProp.setProperty("SNMPV3_CONTEXTNAME", contextName);
						}
						if (authenticationProtocol != null) {
							localCredProp.setProperty("SNMPV3_AUTHENTICATIONPROTOCOL", authenticationProtocol);
						}
						if (encryptionProtocol != null) {
							localCredProp.setProperty("SNMPV3_ENCRYPTIONPROTOCOL", encryptionProtocol);
						}
						
					}
					final Row authenticationPwdRow = credDO.getRow("AuthenticationPwd");
					if (authenticationPwdRow != null) {
						final String authenticationPassword = (String) authenticationPwdRow.get("DOMAINPASSWORD");
						localCredProp.setProperty("SNMPV3_AUTHENTICATIONPWD", authenticationPassword);
					}
					final Row encryptionPwdRow = credDO.getRow("EncryptionPwd");
					if (encryptionPwdRow != null) {
						final String encryptionPassword = (String) encryptionPwdRow.get("DOMAINPASSWORD");
						localCredProp.setProperty("SNMPV3_ENCRYPTIONPWD", encryptionPassword);
					}
					// A Protocols row for protocolId must exist in credDO with a non-null
					// PROTOCOLNAME, because both are dereferenced without a check.
					final Row protocolRow = credDO.getRow("Protocols", new Criteria(Column.getColumn("Protocols", "PROTOCOLID"), protocolId, 0));
					final String protocol = (String) protocolRow.get("PROTOCOLNAME");
					// Unlike getNetworkCredentials, the VM_ and CISCO_ HTTP keys are chosen by
					// protocol name (vmware or http), not by device type.
					if (Pattern.compile("vmware", 2).matcher(protocol).find()){
						final Row httpRow = credDO.getRow("HttpCredentials");
						if (httpRow != null) {
							localCredProp.setProperty("VM_HTTP_PORT", "" + (Long) httpRow.get("PORTNUMBER"));
							Long httpTimeOut = (Long) httpRow.get("TIMEOUT");
							if (httpTimeOut != null && httpTimeOut > 1000L) {
								logger.log(Level.INFO, "HTTPCREDENTIALS TIMEOUT more than 1000 so setting the scan credentials to 1000");
								httpTimeOut = 1000L;
							}
							localCredProp.setProperty("VM_TIMEOUT", "" + httpTimeOut);
						}
					}
					if (Pattern.compile("http", 2).matcher(protocol).find()){
						final Row ciscoRow = credDO.getRow("HttpCredentials");
						if (ciscoRow != null) {
							localCredProp.setProperty("CISCO_HTTP_PORT", "" + (Long) ciscoRow.get("PORTNUMBER"));
							Long httpTimeOut = (Long) ciscoRow.get("TIMEOUT");
							if (httpTimeOut != null && httpTimeOut > 1000L) {
								logger.log(Level.INFO, "HTTPCREDENTIALS TIMEOUT more than 1000 so setting the scan credentials to 1000");
								httpTimeOut = 1000L;
							}
							localCredProp.setProperty("CISCO_TIMEOUT", "" + httpTimeOut);
						}
					}
					
					// The first match wins, in this order: windows, ssh, snmp V3, snmp, vmware,
					// http. snmp V3 precedes snmp because a v3 name also contains snmp, so "SNMP
					// V3" calls setSnmpV3Cred. A protocol matching none of these sets nothing for
					// this row.
					if (Pattern.compile("windows", 2).matcher(protocol).find()) {
						resDisObj.setWmiCred(localCredProp);
					} else if (Pattern.compile("ssh", 2).matcher(protocol).find()) {
						resDisObj.setSshTelnetCred(localCredProp);
					} else if (Pattern.compile("snmp V3", 2).matcher(protocol).find()) {
						resDisObj.setSnmpV3Cred(localCredProp);
					} else if (Pattern.compile("snmp", 2).matcher(protocol).find()) {
						resDisObj.setSnmpCred(localCredProp);
					} 
					else if (Pattern.compile("vmware", 2).matcher(protocol).find()) {
						resDisObj.setVmwareCred(localCredProp);
					}
					else if (Pattern.compile("http", 2).matcher(protocol).find()) {
						resDisObj.setCiscoCred(localCredProp);
					} 
				}
			}
		}
		return resDisObj;
	}

	
}
