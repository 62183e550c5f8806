/*
 * Holds one device's computer, BIOS, domain and agent details, filled once by the constructor from
 * a Properties map of scan values. Text values are kept as given. Domain id, logical CPU count,
 * agent install time, last contact time and last boot time are parsed to Long, and the virtual
 * machine flag to Boolean. After construction, only domain id, model and service tag can change,
 * through their setters.
 */
package com.adventnet.servicedesk.asset;

import java.util.Properties;

/**
 * Computer details of one scanned device, as read from its scan data.
 */
public class ComputerSystemInfo
{
	private String name = null;
	private String manufacturer = null;
	private String model = null;
	private String userName = null;
	private String totalPhysicalMemory = null;
	private String serviceTag = null;
	private String workGroup = null;
	private String domainName = null;
	/**
	 * Null when DomainId is missing, blank or not a whole number; setDomainId can replace it
	 * later.
	 */
	private Long domainId = null;
	private String biosName = null;
	private String biosManufacturer = null;
	private String biosVersion = null;
	private String smBiosVersion = null;
	private String biosDate = null;
	private String dnsDomainName = null;
	private String dnsHostName = null;
	/**
	 * The slot count stays text, unlike the CPU count, which is parsed.
	 */
	private String memorySlotsCount = null;
	private String domainRole = null;
	private Long logicalCPUCount = null;
	private String chassisType = null;
	private String primaryIP = null;
	private String agentVersion = null;
	/**
	 * The times are kept as the parsed numbers; no unit conversion happens here.
	 */
	private Long agentInstalledTime = null;
	private String remoteOffice = null;
	private Long lastContactTime = null;
	private String loggedOnUser = null;
	private Long lastBootTime = null;
	/**
	 * Has three states: null when the scan had no flag, otherwise true or false.
	 */
	private Boolean isVirtualMachine = null;

	// Values are read from the scan's property names; a missing property stays null
	public ComputerSystemInfo(Properties prop)
	{
		// Every key is case-sensitive, as Properties lookups are, so a key spelled with different
		// case counts as missing.
		name = prop.getProperty("Name");
		manufacturer = prop.getProperty("Manufacturer");
		model = prop.getProperty("Model");
		userName = prop.getProperty("UserName");
		// Memory stays text, so its unit is whatever the scan supplied.
		totalPhysicalMemory = prop.getProperty("TotalPhysicalMemory");
		serviceTag = prop.getProperty("ServiceTag");
		workGroup = prop.getProperty("WorkGroup");
		domainName = prop.getProperty("DomainName");
		domainId = toLong(prop.getProperty("DomainId"));
		biosName = prop.getProperty("BiosName");
		biosManufacturer = prop.getProperty("BiosManufacturer");
		biosVersion = prop.getProperty("BiosVersion");
		smBiosVersion = prop.getProperty("SMBiosVersion");
		biosDate = prop.getProperty("BiosDate");
		// The property key is DNSDomain, not DNSDomainName.
		dnsDomainName = prop.getProperty("DNSDomain");
		dnsHostName = prop.getProperty("DNSHostName");
		memorySlotsCount = prop.getProperty("MemorySlotsCount");
		domainRole = prop.getProperty("DomainRole");
		logicalCPUCount = toLong(prop.getProperty("LogicalCPUCount"));
		chassisType = prop.getProperty("ChassisType");
		// Unlike the other keys, this one starts in lowercase.
		primaryIP = prop.getProperty("primaryIPAddress");
		agentVersion = prop.getProperty("AgentVersion");
		agentInstalledTime = toLong(prop.getProperty("AgentInstallDate"));
		remoteOffice = prop.getProperty("RemoteOffice");
		lastContactTime = toLong(prop.getProperty("LastContactTime"));
		loggedOnUser = prop.getProperty("LoggedOnUser");
		lastBootTime = toLong(prop.getProperty("LastBootTime"));
		// Boolean.valueOf gives true only for "true" in any case, so "yes" or "1" give false; a
		// missing key stays null.
		isVirtualMachine = prop.getProperty("IsVirtualMachine") == null ? null : Boolean.valueOf(prop.getProperty("IsVirtualMachine"));
	}

	private static Long toLong(String value)
	{
		// Blank and unparsable values both become null, so " 12 " gives 12, while "12.5" or "abc"
		// give null without an exception.
		if (value == null || "".equals(value.trim())) {
			return null;
		}
		try {
			return Long.valueOf(value.trim());
		}
		catch (NumberFormatException e) {
			return null;
		}
	}

	public String getName()
	{
		return name;
	}

	public String getManufacturer()
	{
		return manufacturer;
	}

	public String getModel()
	{
		return model;
	}

	public String getUserName()
	{
		return userName;
	}

	public String getTotalPhysicalMemory()
	{
		return totalPhysicalMemory;
	}

	public String getServiceTag()
	{
		return serviceTag;
	}

	public String getWorkGroup()
	{
		return workGroup;
	}

	public String getDomainName()
	{
		return domainName;
	}

	public Long getDomainId()
	{
		return domainId;
	}

	public String getBiosName()
	{
		return biosName;
	}

	public String getBiosManufacturer()
	{
		return biosManufacturer;
	}

	public String getBiosVersion()
	{
		return biosVersion;
	}

	public String getSmBiosVersion()
	{
		return smBiosVersion;
	}

	public String getBiosDate()
	{
		return biosDate;
	}

	public String getDnsDomainName()
	{
		return dnsDomainName;
	}

	public String getDnsHostName()
	{
		return dnsHostName;
	}

	public String getMemorySlotsCount()
	{
		return memorySlotsCount;
	}

	public String getDomainRole()
	{
		return domainRole;
	}

	public Long getLogicalCPUCount()
	{
		return logicalCPUCount;
	}

	public String getChassisType()
	{
		return chassisType;
	}

	public String getPrimaryIP()
	{
		return primaryIP;
	}

	public String getAgentVersion()
	{
		return agentVersion;
	}

	public Long getAgentInstalledTime()
	{
		return agentInstalledTime;
	}

	public String getRemoteOffice()
	{
		return remoteOffice;
	}

	public Long getLastContactTime()
	{
		return lastContactTime;
	}

	public String getLoggedOnUser()
	{
		return loggedOnUser;
	}

	public Long getLastBootTime()
	{
		return lastBootTime;
	}

	public Boolean getIsVirtualMachine()
	{
		return isVirtualMachine;
	}

	public void setDomainId(Long domainId)
	{
		this.domainId = domainId;
	}

	public void setModel(String model)
	{
		this.model = model;
	}

	public void setServiceTag(String serviceTag)
	{
		this.serviceTag = serviceTag;
	}
}
