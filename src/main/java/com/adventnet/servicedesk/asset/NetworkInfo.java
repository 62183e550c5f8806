/*
 * Holds one network adapter's details from a Properties map of scan values. Name, MAC, DHCP server
 * and DHCP flag are kept as text; IP addresses, subnets and gateways become lists split from
 * comma-separated values.
 */
package com.adventnet.servicedesk.asset;

import java.util.ArrayList;
import java.util.Properties;

/**
 * One network adapter of a scanned device, as read from its scan data.
 */
public class NetworkInfo
{
	private String name = null;
	private String macAddress = null;
	/**
	 * The three list fields are never null after construction; a missing property gives an empty
	 * list.
	 */
	private ArrayList ipAddress = null;
	private ArrayList subnet = null;
	private String dhcpServer = null;
	private ArrayList gateway = null;
	private String dhcpEnabled = null;

	// Values are read from the scan's property names; a missing property stays null
	public NetworkInfo(Properties prop)
	{
		name = prop.getProperty("Name");
		macAddress = prop.getProperty("MACAddress");
		ipAddress = toList(prop.getProperty("IpAddress"));
		subnet = toList(prop.getProperty("Subnet"));
		dhcpServer = prop.getProperty("DHCPServer");
		gateway = toList(prop.getProperty("Gateway"));
		// DHCPEnabled stays raw text rather than a Boolean.
		dhcpEnabled = prop.getProperty("DHCPEnabled");
	}

	// A property may hold several values separated by commas
	private static ArrayList toList(String value)
	{
		ArrayList list = new ArrayList();
		if (value != null) {
			for (String part : value.split(",")) {
				if (!"".equals(part.trim())) {
					list.add(part.trim());
				}
			}
		}
		return list;
	}

	public String getName()
	{
		return name;
	}

	public String getMacAddress()
	{
		return macAddress;
	}

	public ArrayList getIpAddress()
	{
		return ipAddress;
	}

	public ArrayList getSubnet()
	{
		return subnet;
	}

	public String getDhcpServer()
	{
		return dhcpServer;
	}

	public ArrayList getGateway()
	{
		return gateway;
	}

	public String getDhcpEnabled()
	{
		return dhcpEnabled;
	}

}
