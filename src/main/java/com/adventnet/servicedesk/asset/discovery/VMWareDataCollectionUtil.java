/*
 * Builds an ESXi host's network adapters from two esxcli tables in the command-output table.
 * Physical NICs come from the nic list, and VMkernel interfaces with their IPv4 settings come from
 * the interface table. Both go into one insertion-ordered map keyed by name, which is handed to
 * toNetworkInfo. getServiceTag reads the platform serial number.
 */
package com.adventnet.servicedesk.asset.discovery;

import static com.adventnet.servicedesk.asset.discovery.LinuxDataCollectionUtil.*;

import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Reads the network adapters and service tag of a VMware ESXi host from esxcli output
 * (commands of LinuxDataCollectionUtil's "VMkernel" entry).
 */
public class VMWareDataCollectionUtil
{
	private static Logger logger = Logger.getLogger(VMWareDataCollectionUtil.class.getName());

	// Physical NICs (vmnic) with their MAC, VMkernel interfaces (vmk) with their IPv4 settings
	public ArrayList getNICInformation(Hashtable out)
	{
		LinkedHashMap<String, Properties> nics = new LinkedHashMap<String, Properties>();
		for (Object obj : lines(out, "esxcli network nic list")) {
			String[] f = fields((String) obj);
			// Finds a MAC anywhere in the line as six colon-separated hex pairs. Header and
			// separator lines have none and are skipped.
			String mac = find((String) obj, "((\\p{XDigit}{2}:){5}\\p{XDigit}{2})");
			if (f[0].startsWith("vmnic") && mac != null) {
				Properties prop = new Properties();
				prop.setProperty("Name", f[0]);
				prop.setProperty("MACAddress", mac.toUpperCase());
				nics.put(f[0], prop);
			}
		}
		for (Object obj : lines(out, "esxcli network ip interface ipv4 get")) {
			String[] f = fields((String) obj);
			// The columns are name, address, netmask, broadcast, address type and gateway.
			// Requiring a numeric address skips the header and interfaces that have no address.
			if (f.length > 4 && f[0].startsWith("vmk") && f[1].matches("[\\d.]+")) {
				Properties prop = new Properties();
				prop.setProperty("Name", f[0]);
				prop.setProperty("IpAddress", f[1]);
				prop.setProperty("Subnet", f[2]);
				prop.setProperty("DHCPEnabled", String.valueOf("DHCP".equalsIgnoreCase(f[4])));
				if (f.length > 5 && f[5].matches("[\\d.]+") && !"0.0.0.0".equals(f[5])) {
					prop.setProperty("Gateway", f[5]);
				}
				// vmk names never clash with vmnic names, so both kinds stay in the map. A
				// repeated name replaces the earlier entry.
				nics.put(f[0], prop);
			}
		}
		return toNetworkInfo(nics);
	}

	public String getServiceTag(Hashtable out)
	{
		return value(out, "esxcli hardware platform get", "Serial Number", ":");
	}
}
