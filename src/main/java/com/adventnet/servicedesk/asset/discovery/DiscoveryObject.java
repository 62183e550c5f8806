/*
 * Carries the state of one device through a scan: who it is, which credentials and scan kinds have
 * been tried, and what each failed with. Several values are fetched lazily and then kept: the
 * device name from the asset, the ping result, and the DiscoveryDetails row left by the last
 * discovery. That row feeds the last device type, domain and network. getKnownDeviceId links these
 * lookups, using the set id or else finding one by name. Nothing in the class synchronizes access,
 * so concurrent callers share the cached fields unguarded.
 */
package com.adventnet.servicedesk.asset.discovery;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.asset.util.ScanUtil;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One device being scanned: its identity, the credentials found for it, which scans were tried
 * and the exception each scan left. The last discovery's device type, domain and network come
 * from the DiscoveryDetails row saved by the previous scan.
 */
public class DiscoveryObject
{
	private static final Logger LOGGER = Logger.getLogger(DiscoveryObject.class.getName());

	// Device type ids, the same ids as the DeviceTypes rows
	public static final int unknown_device = 0;
	public static final int windows_device = 1;
	public static final int unix_device = 2;
	public static final int snmp_device = 3;
	public static final int vmware_device = 4;
	public static final int cisco_device = 5;

	// Error keys that still count as a partial scan success
	public static final List<String> errorList = Arrays.asList("ER_PRODUCTTYPE_HIDDEN", "ER_WS_LICENSE_EXCEEDED", "ER_SCAN_SW_FAILED");

	/**
	 * Milliseconds given to InetAddress.isReachable for the single ping.
	 */
	private static final int PING_TIMEOUT = 3000;

	private Long deviceId = null;
	private String deviceName = null;
	private Long auditId = null;
	private Long dcResourceId = null;
	private Long domainId = null;
	private Long networkId = null;
	private Long scanTypeId = null;
	private String scanType = null;
	private int deviceTypeId = unknown_device;
	/**
	 * Null until the last device type is read or set; after that the cached value is returned.
	 */
	private Integer lastDiscoveryDeviceTypeId = null;
	/**
	 * The DiscoveryDetails query result, fetched at most once per object, and only once a device
	 * id is known.
	 */
	private DataObject lastDiscoveryDO = null;
	private Long scannedCredential = null;
	/**
	 * Null means not yet pinged; once set, true or false is returned without pinging again.
	 */
	private Boolean reachable = null;
	private boolean scanCompleted = false;
	private boolean scanUsingAgentInNetworkScan = false;
	private boolean windowsScanDone = false;
	private boolean unixScanDone = false;
	private boolean snmpScanDone = false;
	private boolean vmScanDone = false;
	private boolean ciscoScanDone = false;
	private boolean localCredQueried = false;
	private boolean domainCredQueried = false;
	private boolean networkCredQueried = false;
	private Properties domainCredentials = null;
	private HashMap networkCredentials = null;
	private Properties wmiCred = null;
	private Properties sshTelnetCred = null;
	private Properties snmpCred = null;
	private Properties snmpV3Cred = null;
	private Properties vmwareCred = null;
	private Properties ciscoCred = null;
	/**
	 * One slot per scan kind for the exception it ended with; a null slot means none was recorded.
	 */
	private Exception exInAgentScan = null;
	private Exception exInTelnetSshScan = null;
	private Exception exInSNMPScan = null;
	private Exception exInVMScan = null;
	private Exception exInCiscoScan = null;

	/**
	 * Either the name or the id may be missing; getDeviceName and getKnownDeviceId fill in the
	 * other side on demand.
	 */
	public DiscoveryObject(String deviceName)
	{
		this.deviceName = deviceName;
	}

	public DiscoveryObject(Long deviceId)
	{
		this.deviceId = deviceId;
	}

	public DiscoveryObject(Long deviceId, String deviceName)
	{
		this.deviceId = deviceId;
		this.deviceName = deviceName;
	}

	public Long getDeviceId()
	{
		return deviceId;
	}

	public void setDeviceId(Long deviceId)
	{
		this.deviceId = deviceId;
	}

	// The name is looked up from the asset when the object was made from an id only
	public String getDeviceName()
	{
		// A failed lookup is only logged and leaves the name null, so the next call tries again.
		if (deviceName == null && deviceId != null) {
			try {
				deviceName = AssetUtil.getInstance().getAssetName(deviceId);
			}
			catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Unable to get the name of device " + deviceId, e);
			}
		}
		return deviceName;
	}

	// The device name when it resolves, else the IP address last recorded for the device
	public String getPingableName()
	{
		// InetAddress.getByName treats a null name as the loopback host, so a null name counts as
		// resolvable and null is returned straight away.
		String name = getDeviceName();
		try {
			InetAddress.getByName(name);
			return name;
		}
		catch (Exception e) {
			LOGGER.log(Level.INFO, "Name {0} does not resolve, trying the recorded IP address", name);
		}
		// For an unresolvable name, the NetworkInfo address of the known device is used when it is
		// non-blank. Any lookup failure falls back to the unresolvable name.
		Long wsId = getKnownDeviceId();
		if (wsId != null) {
			try {
				DataObject nwDO = DataAccessUtil.getInstance().get("NetworkInfo", new Criteria(Column.getColumn("NetworkInfo", "WORKSTATIONID"), wsId, QueryConstants.EQUAL));
				if (nwDO.containsTable("NetworkInfo")) {
					String ip = (String) nwDO.getFirstValue("NetworkInfo", "IPADDRESS");
					if (ip != null && !"".equals(ip.trim())) {
						return ip.trim();
					}
				}
			}
			catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Unable to get the IP address of device " + wsId, e);
			}
		}
		return name;
	}

	// Pinged once per object; the answer is kept for the rest of the scan
	public boolean isReachable()
	{
		// A null name, or one that cannot be resolved or pinged, is stored as false. A device down
		// at the first check therefore stays unreachable for the life of this object.
		if (reachable == null) {
			boolean result = false;
			String name = getPingableName();
			if (name != null) {
				try {
					result = InetAddress.getByName(name).isReachable(PING_TIMEOUT);
				}
				catch (Exception e) {
					LOGGER.log(Level.INFO, "Device {0} is not reachable: {1}", new Object[]{name, e.getMessage()});
				}
			}
			reachable = result;
		}
		return reachable;
	}

	public Long getAuditId()
	{
		return auditId;
	}

	public void setAuditId(Long auditId)
	{
		this.auditId = auditId;
	}

	public Long getDCResourceId()
	{
		return dcResourceId;
	}

	public void setDCResourceId(Long dcResourceId)
	{
		this.dcResourceId = dcResourceId;
	}

	public Long getDomainId()
	{
		return domainId;
	}

	public void setDomainId(Long domainId)
	{
		this.domainId = domainId;
	}

	public Long getNetworkId()
	{
		return networkId;
	}

	public void setNetworkId(Long networkId)
	{
		this.networkId = networkId;
	}

	public Long getScanTypeId()
	{
		return scanTypeId;
	}

	public void setScanTypeId(Long scanTypeId)
	{
		this.scanTypeId = scanTypeId;
	}

	public String getScanType()
	{
		return scanType;
	}

	public void setScanType(String scanType)
	{
		this.scanType = scanType;
	}

	// The mode is the kind of scan that identified the device; null while the type is unknown
	public Long getScanModeId() throws Exception
	{
		String mode = null;
		switch (deviceTypeId) {
			case windows_device: mode = "UEM Agent"; break;
			case unix_device: mode = "SSH"; break;
			case snmp_device: mode = "SNMP"; break;
			case vmware_device: mode = "VMware"; break;
			case cisco_device: mode = "Cisco"; break;
			default: break;
		}
		// Unknown or unmapped device types return null without querying NodeDiscovery. For
		// example, unix_device (2) maps to "SSH", whose discovery type id is returned.
		return mode == null ? null : NodeDiscovery.getInstance().getDiscoveryTypeConstant(mode);
	}

	public int getDeviceTypeId()
	{
		return deviceTypeId;
	}

	public void setDeviceTypeId(int deviceTypeId)
	{
		this.deviceTypeId = deviceTypeId;
	}

	public int getLastDiscoveryDeviceTypeId() throws Exception
	{
		// With no device id or no DiscoveryDetails row the type reads as unknown_device (0), and
		// that 0 is cached like a real value.
		if (lastDiscoveryDeviceTypeId == null) {
			Long typeId = (Long) getLastDiscoveryValue("DEVICETYPEID");
			lastDiscoveryDeviceTypeId = typeId == null ? unknown_device : typeId.intValue();
		}
		return lastDiscoveryDeviceTypeId;
	}

	public void setLastDiscoveryDeviceTypeId(int lastDiscoveryDeviceTypeId)
	{
		this.lastDiscoveryDeviceTypeId = lastDiscoveryDeviceTypeId;
	}

	/**
	 * The domain and network ids read the same cached DiscoveryDetails row as the last device
	 * type, so all three cost one query between them.
	 */
	public Long getLastDiscoveryDomainId() throws Exception
	{
		return (Long) getLastDiscoveryValue("DOMAINID");
	}

	public Long getLastDiscoveryNetworkId() throws Exception
	{
		return (Long) getLastDiscoveryValue("NETWORKID");
	}

	private Long getKnownDeviceId()
	{
		// An object made from a name alone looks its id up on every call, since the result is not
		// stored in deviceId; a failed lookup gives null.
		if (deviceId == null && deviceName != null) {
			try {
				return ScanUtil.getInstance().getDeviceIdForScan(deviceName);
			}
			catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Unable to find the device " + deviceName, e);
			}
		}
		return deviceId;
	}

	private Object getLastDiscoveryValue(String column) throws Exception
	{
		// When no device id can be found nothing is cached, so a later call retries. Once fetched,
		// the row stays even if setDeviceId later changes the id.
		if (lastDiscoveryDO == null) {
			Long wsId = getKnownDeviceId();
			if (wsId == null) {
				return null;
			}
			lastDiscoveryDO = DataAccessUtil.getInstance().get("DiscoveryDetails", new Criteria(Column.getColumn("DiscoveryDetails", "RESOURCEID"), wsId, QueryConstants.EQUAL));
		}
		// An empty result, meaning no earlier discovery, gives null for every column.
		return lastDiscoveryDO.containsTable("DiscoveryDetails") ? lastDiscoveryDO.getFirstValue("DiscoveryDetails", column) : null;
	}

	public Long getScannedCredential()
	{
		return scannedCredential;
	}

	/**
	 * Takes a primitive, so once set the credential can't go back to null through this setter.
	 */
	public void setScannedCredential(long scannedCredential)
	{
		this.scannedCredential = scannedCredential;
	}

	public boolean isScanCompleted()
	{
		return scanCompleted;
	}

	public void setIsScanCompleted(boolean scanCompleted)
	{
		this.scanCompleted = scanCompleted;
	}

	public boolean isScanUsingAgentInNetworkScan()
	{
		return scanUsingAgentInNetworkScan;
	}

	public void setIsScanUsingAgentInNetworkScan(Boolean scanUsingAgentInNetworkScan)
	{
		// A null argument is stored as false.
		this.scanUsingAgentInNetworkScan = Boolean.TRUE.equals(scanUsingAgentInNetworkScan);
	}

	public boolean isWindowsScanDone()
	{
		return windowsScanDone;
	}

	public void setIsWindowsScanDone(boolean windowsScanDone)
	{
		this.windowsScanDone = windowsScanDone;
	}

	public boolean isUnixScanDone()
	{
		return unixScanDone;
	}

	public void setIsUnixScanDone(boolean unixScanDone)
	{
		this.unixScanDone = unixScanDone;
	}

	public boolean isSnmpScanDone()
	{
		return snmpScanDone;
	}

	public void setIsSnmpScanDone(boolean snmpScanDone)
	{
		this.snmpScanDone = snmpScanDone;
	}

	public boolean isVMScanDone()
	{
		return vmScanDone;
	}

	public void setIsVMScanDone(boolean vmScanDone)
	{
		this.vmScanDone = vmScanDone;
	}

	public boolean isCiscoScanDone()
	{
		return ciscoScanDone;
	}

	public void setIsCiscoScanDone(boolean ciscoScanDone)
	{
		this.ciscoScanDone = ciscoScanDone;
	}

	public boolean isLocalCredQueried()
	{
		return localCredQueried;
	}

	public void setLocalCredQueried(boolean localCredQueried)
	{
		this.localCredQueried = localCredQueried;
	}

	public boolean isDomainCredQueried()
	{
		return domainCredQueried;
	}

	public void setDomainCredQueried(boolean domainCredQueried)
	{
		this.domainCredQueried = domainCredQueried;
	}

	public boolean isNetworkCredQueried()
	{
		return networkCredQueried;
	}

	public void setNetworkCredQueried(boolean networkCredQueried)
	{
		this.networkCredQueried = networkCredQueried;
	}

	public Properties getDomainCredentials()
	{
		return domainCredentials;
	}

	public void setDomainCredentials(Properties domainCredentials)
	{
		this.domainCredentials = domainCredentials;
	}

	public HashMap getNetworkCredentials()
	{
		return networkCredentials;
	}

	public void setNetworkCredentials(HashMap networkCredentials)
	{
		this.networkCredentials = networkCredentials;
	}

	public void setWmiCred(Properties wmiCred)
	{
		this.wmiCred = wmiCred;
	}

	public Properties getSshTelnetCred()
	{
		return sshTelnetCred;
	}

	public void setSshTelnetCred(Properties sshTelnetCred)
	{
		this.sshTelnetCred = sshTelnetCred;
	}

	public Properties getSnmpCred()
	{
		return snmpCred;
	}

	public void setSnmpCred(Properties snmpCred)
	{
		this.snmpCred = snmpCred;
	}

	public Properties getSnmpV3Cred()
	{
		return snmpV3Cred;
	}

	public void setSnmpV3Cred(Properties snmpV3Cred)
	{
		this.snmpV3Cred = snmpV3Cred;
	}

	public Properties getVmwareCred()
	{
		return vmwareCred;
	}

	public void setVmwareCred(Properties vmwareCred)
	{
		this.vmwareCred = vmwareCred;
	}

	public Properties getCiscoCred()
	{
		return ciscoCred;
	}

	public void setCiscoCred(Properties ciscoCred)
	{
		this.ciscoCred = ciscoCred;
	}

	public Exception getExInAgentScan()
	{
		return exInAgentScan;
	}

	public void setExInAgentScan(Exception exInAgentScan)
	{
		this.exInAgentScan = exInAgentScan;
	}

	public Exception getExInTelnetSshScan()
	{
		return exInTelnetSshScan;
	}

	public void setExInTelnetSshScan(Exception exInTelnetSshScan)
	{
		this.exInTelnetSshScan = exInTelnetSshScan;
	}

	public Exception getExInSNMPScan()
	{
		return exInSNMPScan;
	}

	public void setExInSNMPScan(Exception exInSNMPScan)
	{
		this.exInSNMPScan = exInSNMPScan;
	}

	public Exception getExInVMScan()
	{
		return exInVMScan;
	}

	public void setExInVMScan(Exception exInVMScan)
	{
		this.exInVMScan = exInVMScan;
	}

	public Exception getExInCiscoScan()
	{
		return exInCiscoScan;
	}

	public void setExInCiscoScan(Exception exInCiscoScan)
	{
		this.exInCiscoScan = exInCiscoScan;
	}
}
