package com.adventnet.servicedesk.asset.discovery;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.asset.util.ScanUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

public class NodeDiscovery {

    /**
     * Tries the SNMP, SNMPv3 and SSH credentials attached to the device, then one more round with
     * the next credential source. On success it marks the scan complete and the device type as
     * snmp_device.
     */
    private boolean scanSNMPDevice(DiscoveryObject disObj, final Long credId, final Long siteId, final HashMap props) throws Exception {
        boolean isDiscovered = false;
        disObj.setIsSnmpScanDone(isDiscovered);
        if (disObj != null) {
            final NetworkEntitiesAuditUtil nwEAu = new NetworkEntitiesAuditUtil();
            disObj = this.getDeviceCredentails(disObj, credId);
            ArrayList snmpCredList = null;
            ArrayList snmpV3CredList = null;
            final ArrayList sshCredList = new ArrayList();
            final Properties snmpCredProp = disObj.getSnmpCred();
            final Properties snmpV3CredProp = disObj.getSnmpV3Cred();
            final Properties sshCredProp = disObj.getSshTelnetCred();
            // The SNMP and SNMPv3 lists stay null when the device has no credential of that kind,
            // while the SSH list is always created and may be empty.
            if (snmpCredProp != null) {
                (snmpCredList = new ArrayList()).add(snmpCredProp);
            }
            if (snmpV3CredProp != null) {
                (snmpV3CredList = new ArrayList()).add(snmpV3CredProp);
            }
            if (sshCredProp != null) {
                sshCredList.add(sshCredProp);
            }
            isDiscovered = nwEAu.handleNwEntitiesDiscovery(disObj, snmpCredList, snmpV3CredList, sshCredList, siteId, props);
            if (!isDiscovered) {
                // Retry with the next available credential source (device, domain or network)
                disObj = this.getScanCredentails(disObj);
                final HashMap nwCred = disObj.getNetworkCredentials();
                // Without network credentials there is no second round, and the first round's
                // result stands.
                if (nwCred != null) {
                    final HashMap snmpCredMap = (HashMap)nwCred.get("SNMP_CREDENTIALS");
                    final HashMap snmpV3CredMap = (HashMap)nwCred.get("SNMPV3_CREDENTIALS");
                    // The SSH list is read from the SNMP_CREDENTIALS map, not from a separate
                    // entry.
                    isDiscovered = nwEAu.handleNwEntitiesDiscovery(disObj, (ArrayList)snmpCredMap.get("SNMP"), (ArrayList)snmpV3CredMap.get("SNMPV3"), (ArrayList)snmpCredMap.get("SSH"), siteId, props);
                }
            }
        }
        if (isDiscovered) {
            disObj.setIsScanCompleted(isDiscovered);
            disObj.setDeviceTypeId(DiscoveryObject.snmp_device);
        }
        return isDiscovered;
    }

    /**
     * Tries SNMP, agent, Unix, VMware and Cisco phone scans in that order. Each later scan runs
     * only while no earlier one completed and its own done flag is unset, so reordering changes
     * which scanner identifies the device.
     */
    private HashMap scanUnknownDevice(final DiscoveryObject disObj, final Long credId, final Long siteId, final HashMap props) throws Exception {
        final HashMap resMap = new HashMap();
        final DataObject dObject = null;
        final ServiceDeskException winSde = null;
        if (disObj != null) {
            if (!disObj.isSnmpScanDone()) {
                this.scanSNMPDevice(disObj, credId, siteId, props);
            }
            if (!disObj.isScanCompleted() && !disObj.isWindowsScanDone()) {
                final Vector data = this.scanAgentDevice(disObj, siteId);
                // AGENT_DATA is present in the result only when the agent scan ran.
                resMap.put("AGENT_DATA", data);
            }
            if (!disObj.isScanCompleted() && !disObj.isUnixScanDone()) {
                this.scanUnixDevice(disObj, credId, props);
            }
            if (!disObj.isScanCompleted() && !disObj.isVMScanDone()) {
                this.scanVMware(disObj, credId, siteId, props);
            }
            if (!disObj.isScanCompleted() && !disObj.isCiscoScanDone()) {
                this.scanCiscoPhone(disObj, credId, siteId, props);
            }
            if (dObject != null) {
                resMap.put("FULL_SCAN", dObject);
            }
        }
        return resMap;
    }

    private DiscoveryObject getScanCredentails(DiscoveryObject disObj) throws Exception {
        final Long deviceId = disObj.getDeviceId();
        Long domainId = disObj.getDomainId();
        Long networkId = disObj.getNetworkId();
        // The last-discovery domain and network are used only when the object has neither a domain
        // nor a network of its own.
        if (domainId == null && networkId == null) {
            domainId = disObj.getLastDiscoveryDomainId();
            networkId = disObj.getLastDiscoveryNetworkId();
        }
        // Each call consults at most one source, in the order device, domain, network, and sets
        // that source's flag. Repeated calls walk down the chain, and once all three flags are set
        // the object comes back unchanged.
        if (deviceId != null && !disObj.isLocalCredQueried()) {
            disObj.setLocalCredQueried(true);
            disObj = this.getDeviceCredentails(disObj);
        }
        else if (domainId != null && !disObj.isDomainCredQueried()) {
            // The flag is set before the lookup, so an empty domain result is not queried again.
            disObj.setDomainCredQueried(true);
            final DataObject domainCredDO = ScanUtil.getInstance().getDomainInfo(domainId);
            if (!domainCredDO.isEmpty()) {
                final Row row = domainCredDO.getRow("DomainInfo");
                final Properties domainCredProp = new Properties();
                // The user name and password are added only when their tables are present;
                // otherwise the properties hold just DOMAIN_NAME.
                domainCredProp.setProperty("DOMAIN_NAME", (String)row.get("DOMAINNAME"));
                if (domainCredDO.containsTable("DomainLoginInfo")) {
                    final Row domainloginRow = domainCredDO.getRow("DomainLoginInfo");
                    domainCredProp.setProperty("USER_NAME", (String)domainloginRow.get("DOMAINLOGINNAME"));
                }
                if (domainCredDO.containsTable("PasswordInfo")) {
                    final Row passRow = domainCredDO.getRow("PasswordInfo");
                    domainCredProp.setProperty("PASSWORD", (String)passRow.get("DOMAINPASSWORD"));
                }
                disObj.setDomainCredentials(domainCredProp);
            }
        }
        else if (networkId != null && !disObj.isNetworkCredQueried()) {
            disObj.setNetworkCredentials(this.getNetworkCredentials(networkId));
            // The flag is set after the lookup, so if getNetworkCredentials throws, the next call
            // tries the network again.
            disObj.setNetworkCredQueried(true);
        }
        return disObj;
    }

    // Returns the network credential tables from the cache, loading and caching them on a miss
    private DataObject getNetworkDetails() throws Exception {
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
        // This key and table list must match the ones given to addToCache below, or a cached entry
        // is never hit.
        DataObject nwconfDO = (DataObject)CacheManager.getCacheRepository().getFromCache("NETWORKS_CREDENTIALS", tableNames, true);
        if (nwconfDO == null) {
            final String[] credIdCol = { "CREDENTIALID" };
            final String[] pwdIdCol = { "PASSWORDID" };
            final String[] protocolIdCol = { "PROTOCOLID" };
            final String[] devTypeIdCol = { "DEVICETYPEID" };
            final SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("NetworkCredentials"));
            final Join ncJoinDT = new Join("NetworkCredentials", "DeviceTypes", devTypeIdCol, devTypeIdCol, 1);
            sqImpl.addJoin(ncJoinDT);
            final Join ncJoinCred = new Join("NetworkCredentials", "Credentials", credIdCol, credIdCol, 1);
            sqImpl.addJoin(ncJoinCred);
            final Join credJoinPwd = new Join("Credentials", "PasswordInfo", pwdIdCol, pwdIdCol, 1);
            sqImpl.addJoin(credJoinPwd);
            final Join credJoinProtocol = new Join("Credentials", "Protocols", protocolIdCol, protocolIdCol, 1);
            sqImpl.addJoin(credJoinProtocol);
            final Join credJoinUC = new Join("Credentials", "SshTelnetCredentials", credIdCol, credIdCol, 1);
            sqImpl.addJoin(credJoinUC);
            final Join credJoinSnmp = new Join("Credentials", "SnmpCredentials", credIdCol, credIdCol, 1);
            sqImpl.addJoin(credJoinSnmp);
            final Join credJoinSnmpV3 = new Join("Credentials", "SnmpV3Credentials", credIdCol, credIdCol, 1);
            sqImpl.addJoin(credJoinSnmpV3);
            // CommunityString is PasswordInfo joined again under its own alias on
            // SnmpCredentials.COMMUNITYSTRINGID, so community strings stay apart from the
            // credential passwords reached through Credentials.PASSWORDID.
            final Join snmpJoinPwd = new Join("SnmpCredentials", "PasswordInfo", new String[] { "COMMUNITYSTRINGID" }, pwdIdCol, "SnmpCredentials", "CommunityString", 1);
            sqImpl.addJoin(snmpJoinPwd);
            // The SNMPv3 authentication and encryption passwords are also PasswordInfo rows, each
            // joined under a separate alias; the PasswordInfo joins must keep distinct aliases to
            // stay apart.
            final Join snmpV3AuthenticationPwdJoin = new Join("SnmpV3Credentials", "PasswordInfo", new String[] { "AUTHENTICATIONPWD" }, pwdIdCol, "SnmpV3Credentials", "AuthenticationPwd", 1);
            sqImpl.addJoin(snmpV3AuthenticationPwdJoin);
            final Join snmpV3EncryptionPwdJoin = new Join("SnmpV3Credentials", "PasswordInfo", new String[] { "ENCRYPTIONPWD" }, pwdIdCol, "SnmpV3Credentials", "EncryptionPwd", 1);
            sqImpl.addJoin(snmpV3EncryptionPwdJoin);
            final Join credJoinHttp = new Join("Credentials", "HttpCredentials", credIdCol, credIdCol, 1);
            sqImpl.addJoin(credJoinHttp);
            sqImpl.addSelectColumn(Column.getColumn("NetworkCredentials", "*"));
            sqImpl.addSelectColumn(Column.getColumn("DeviceTypes", "*"));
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
            nwconfDO = DataAccessUtil.getInstance().get(sqImpl);
            // Only a result holding NetworkCredentials rows is cached, so with no network
            // credentials configured the query runs again on every call.
            if (nwconfDO.containsTable("NetworkCredentials")) {
                CacheManager.getCacheRepository().addToCache("NETWORKS_CREDENTIALS", nwconfDO, tableNames);
            }
        }
        return nwconfDO;
    }
}
