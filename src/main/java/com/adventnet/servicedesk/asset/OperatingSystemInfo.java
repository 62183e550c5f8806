/*
 * Holds one device's operating system details, copied as text by the constructor from a Properties
 * map of scan values and exposed read-only through getters.
 */
package com.adventnet.servicedesk.asset;

import java.util.Properties;

/**
 * Operating system details of one scanned device, as read from its scan data.
 */
public class OperatingSystemInfo
{
	private String name = null;
	private String osArchitecture = null;
	private String servicePackMajor = null;
	private String productId = null;
	private String buildNumber = null;
	private String version = null;
	private String totalVirtualMemory = null;

	// Values are read from the scan's property names; a missing property stays null
	public OperatingSystemInfo(Properties prop)
	{
		name = prop.getProperty("Name");
		osArchitecture = prop.getProperty("OSArchitecture");
		// Only the major service pack number is read.
		servicePackMajor = prop.getProperty("ServicePackMajorVersion");
		// The product id comes from the SerialNumber key.
		productId = prop.getProperty("SerialNumber");
		buildNumber = prop.getProperty("BuildNumber");
		// Version and sizes stay text, since no number parsing happens here; a missing key is null
		// and an odd value is kept as is.
		version = prop.getProperty("Version");
		totalVirtualMemory = prop.getProperty("TotalVirtualMemorySize");
	}

	public String getName()
	{
		return name;
	}

	public String getOsArchitecture()
	{
		return osArchitecture;
	}

	public String getServicePackMajor()
	{
		return servicePackMajor;
	}

	public String getProductId()
	{
		return productId;
	}

	public String getBuildNumber()
	{
		return buildNumber;
	}

	public String getVersion()
	{
		return version;
	}

	public String getTotalVirtualMemory()
	{
		return totalVirtualMemory;
	}

}
