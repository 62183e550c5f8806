package com.adventnet.servicedesk.asset.discovery;
import com.adventnet.servicedesk.asset.ComputerSystemInfo;
import com.adventnet.servicedesk.asset.NetworkInfo;
import com.adventnet.servicedesk.asset.OperatingSystemInfo;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.DiscoveryUtil;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns scan-result objects into JSON field values for asset entities. Each field map goes from an
 * entity field name (key) to the scan property name (value) it is read from.
 */
public class ScanDataAPIHandler {
	private static final Logger LOGGER = Logger.getLogger(ScanDataAPIHandler.class.getName());

	private final HashMap<String, String> computerInfo = new HashMap<String, String>();
	private final HashMap<String, String> osInfo = new HashMap<String, String>();
	private final HashMap<String, String> cpuInfoMap = new HashMap<String, String>();
	private final HashMap<String, String> motherboardInfoMap = new HashMap<String, String>();
	private final HashMap<String, String> memoryModuleInfo = new HashMap<String, String>();
	private final HashMap<String, String> logicalDriveInfo = new HashMap<String, String>();
	private final HashMap<String, String> networkInfoMap = new HashMap<String, String>();
	private final HashMap<String, String> printerInfo = new HashMap<String, String>();
	private final HashMap<String, String> monitorInfoMap = new HashMap<String, String>();
	private final HashSet<String> invalidPrinterNames = new HashSet<String>();

	/**
	 * returns the processed field values for the given scan node
	 **/
	private JSONArray getProcessedDataArray(String node, ArrayList list) {
		JSONArray retArray = new JSONArray();

		// Unknown node names match no case and yield an empty array. A null from a handler is also
		// replaced by an empty array, so callers never get null.
		switch (node) {
			case "MemoryModule": retArray = getProcessedMemoryModule(list);
				break;
			case "HardDisk": retArray = getProcessedHardDisk(list);
				break;
			case "PhysicalDrive": retArray = getProcessedPhysicalDrive(list);
				break;
			case "VideoCard": retArray = getProcessedVideoCard(list);
				break;
			case "SerialPort": retArray = getProcessedSerialPort(list);
				break;
			case "ParallelPort": retArray = getProcessedParallelPort(list);
				break;
			case "USB": retArray = getProcessedUSB(list);
				break;
			case "UsersAccount": retArray = getProcessedUserAccounts(list);
				break;
			case "LogicDrive": retArray = getProcessedLogicalDrive(list);
				break;
			case "Printer": retArray = getPrinterInfo(list);
				break;
			case "Monitor": retArray = getProcessedMonitor(list);
				break;
			case "Network": retArray = getNetworkInfo(list);
				break;
			case "CPU": retArray = getProcessedCPU(list);
				break;
			case "MotherBoard": retArray = getProcessedMotherboard(list);
				break;
			case "VirtualMachine": retArray = getVMInfo(list);
		}

		if (retArray == null) {
			return new JSONArray();
		}

		return retArray;
	}

	private void getComputerInfo(ComputerSystemInfo csi, JSONObject inputJson, Entity parentEntity, HashMap props) throws Exception {
		getComputerInfo(csi, inputJson, parentEntity, props, false);
	}

	private void getComputerInfo(ComputerSystemInfo csi, JSONObject inputJson, Entity parentEntity, HashMap props, boolean isDeltaScan) throws Exception {
		// Only non-null scan values are put into prop. Fields whose property is absent receive
		// null from getProperty in the loop below.
		Properties prop = new Properties();
		String Name = csi.getName();

		if (Name != null) {
			prop.setProperty("Name", Name);
		}

		String Manufacturer = csi.getManufacturer();

		if (Manufacturer != null) {
			prop.setProperty("Manufacturer", Manufacturer);
		}

		String Model = csi.getModel();

		if (Model != null) {
			prop.setProperty("Model", Model);
		}

		String UserName = csi.getUserName();

		if (UserName != null) {
			prop.setProperty("UserName", UserName);
		}

		String TotalPhysicalMemory = csi.getTotalPhysicalMemory();

		if (TotalPhysicalMemory != null) {
			prop.setProperty("TotalPhysicalMemory", TotalPhysicalMemory);
		}

		String ServiceTag = csi.getServiceTag();

		// The service tag is stored only when AssetUtil accepts it, not merely when it is
		// non-null.
		if (AssetUtil.getInstance().isValidServiceTag(ServiceTag)) {
			prop.setProperty("ServiceTag", ServiceTag);
		}

		String WorkGroup = csi.getWorkGroup();

		if (WorkGroup != null) {
			prop.setProperty("WorkGroup", WorkGroup);
		}

		if (csi.getDomainId() != null) {
			prop.setProperty("DomainName", csi.getDomainId().toString());
		}

		String BiosName = csi.getBiosName();

		if (BiosName != null) {
			prop.setProperty("BiosName", BiosName);
		}

		String BiosManufacturer = csi.getBiosManufacturer();

		if (BiosManufacturer != null) {
			prop.setProperty("BiosManufacturer", BiosManufacturer);
		}

		String BiosVersion = csi.getBiosVersion();

		if (BiosVersion != null) {
			prop.setProperty("BiosVersion", BiosVersion);
		}

		String SMBiosVersion = csi.getSmBiosVersion();

		if (SMBiosVersion != null) {
			prop.setProperty("SMBiosVersion", SMBiosVersion);
		}

		String BiosDate = csi.getBiosDate();

		if (BiosDate != null) {
			prop.setProperty("BiosDate", BiosDate);
		}

		String DNSDomain = csi.getDnsDomainName();

		if (DNSDomain != null) {
			prop.setProperty("DNSDomain", DNSDomain);
		}

		String DNSHostName = csi.getDnsHostName();

		if (DNSHostName != null) {
			prop.setProperty("DNSHostName", DNSHostName);
		}

		String MemorySlotsCount = csi.getMemorySlotsCount();

		// The literal string "null" is treated like a missing slot count.
		if ((MemorySlotsCount != null) && !MemorySlotsCount.equals("null")) {
			prop.setProperty("MemorySlotsCount", MemorySlotsCount);
		}

		String DomainRole = csi.getDomainRole();

		if (DomainRole != null) {
			prop.setProperty("DomainRole", DomainRole);
		}

		Long LogicalCPUCount = csi.getLogicalCPUCount();

		if (LogicalCPUCount != null) {
			prop.setProperty("LogicalCPUCount", LogicalCPUCount.toString());
		}

		String chassisType = csi.getChassisType();

		if (chassisType != null) {
			prop.setProperty("ChassisType", chassisType);
		}
		
		String primaryIPAddress = csi.getPrimaryIP();
		
		if (primaryIPAddress != null) {
			prop.setProperty("primaryIPAddress", primaryIPAddress);
		}
		
		String AgentVersion = csi.getAgentVersion();
		
		if (AgentVersion != null) {
			prop.setProperty("AgentVersion", AgentVersion);
		}

		Long AgentInstallDate = csi.getAgentInstalledTime();
		
		if (AgentInstallDate != null) {
			prop.setProperty("AgentInstallDate", AgentInstallDate.toString());
		}
		
		String RemoteOffice = csi.getRemoteOffice();

		if(RemoteOffice != null) {
			prop.setProperty("RemoteOffice", RemoteOffice);
		}

		Long LastContactTime = csi.getLastContactTime();

		if(LastContactTime != null) {
			prop.setProperty("LastContactTime", LastContactTime.toString());
		}

		String LoggedOnUser = csi.getLoggedOnUser();

		if(LoggedOnUser != null) {
			prop.setProperty("LoggedOnUser", LoggedOnUser);
		}

		Long LastBootTime = csi.getLastBootTime();

		if(LastBootTime != null) {
			prop.setProperty("LastBootTime", LastBootTime.toString());
		}

		for (Map.Entry<String, String> entry : computerInfo.entrySet()) {
			String value = prop.getProperty(entry.getValue());
			// In a delta scan, empty strings are not written, so existing field values are kept.
			// Null values are still passed on in both modes.
			if (isDeltaScan && value != null && value.isEmpty()) {
				continue;
			}
			setValueForField(parentEntity, parentEntity.getFieldByName(entry.getKey()), value, inputJson);
		}
	}

	private JSONArray getNetworkInfo(ArrayList list) {
		Entity networkParentEntity = Entity.getByName("asset_sub_network_adapter");

		JSONArray ldList = new JSONArray();
		int len = list.size();

		for (int j = 0; j < len; j++) {
			try {
				JSONObject networkInfo = new JSONObject();
				NetworkInfo ni = (NetworkInfo) list.get(j);
				Properties prop = new Properties();
				String Name = ni.getName();

				if (Name != null) {
					prop.setProperty("Name", Name);
				}

				String MACAddress = ni.getMacAddress();

				if (MACAddress != null) {
					prop.setProperty("MACAddress", MACAddress);
				}

				String ipAddress = "";
				ArrayList tempList = ni.getIpAddress();

				if ((tempList != null) && (tempList.size() != 0)) {
					Iterator itr = tempList.iterator();

					while (itr.hasNext()) {
						String currIp = (String) itr.next();

						// skip blank, loopback and unspecified addresses
						if ((currIp == null) || (!"".equals(currIp.trim())) && (!"127.0.0.1".equals(currIp.trim())) && (!"0.0.0.0".equals(currIp.trim()))) {
							ipAddress += currIp + ",";
						}
					}

					// Adapters with no remaining address produce no entry at all. Subnet, gateway
					// and DHCP fields are read only when at least one address survives.
					if ((ipAddress != null) && !"".equals(ipAddress)) {
						ipAddress = ipAddress.substring(0, ipAddress.length() - 1);

						String validIp = DiscoveryUtil.getInstance().getValidIpAddress(ipAddress);

						prop.setProperty("IpAddress", validIp);

						ArrayList tempList2 = ni.getSubnet();

						if ((tempList2 != null) && (tempList2.size() != 0)) {
							String netMask = (String) tempList2.get(0);

							if (netMask != null) {
								prop.setProperty("Subnet", netMask);
							}

							// Only the first address and the first subnet mask are used to compute
							// the network address.
							if ((ipAddress != null) && !ipAddress.trim().equals("") && netMask != null) {
								if (ipAddress.contains(",")) {
									ipAddress = ipAddress.substring(0, ipAddress.indexOf(','));
								}

								String netAddress = IpUtil.getNetAddr(ipAddress, netMask);

								// DHCPServer receives the computed network address, falling back
								// to the adapter's own DHCP server when none could be computed.
								if (netAddress == null) {
									netAddress = ni.getDhcpServer();
								}

								if (netAddress != null) {
									prop.setProperty("DHCPServer", netAddress);
								}
							}
						}

						ArrayList Gateway = ni.getGateway();

						if ((Gateway != null) && (Gateway.size() != 0)) {
							String gateway = (String) Gateway.get(0);

							if (gateway != null) {
								prop.setProperty("Gateway", gateway);
							}
						}

						String DHCPEnabled = ni.getDhcpEnabled();

						if (DHCPEnabled != null) {
							prop.setProperty("DHCPEnabled", DHCPEnabled);
						}

						for (Map.Entry<String, String> entry : networkInfoMap.entrySet()) {
							setValueForField(networkParentEntity, networkParentEntity.getFieldByName(entry.getKey()), prop.getProperty(entry.getValue()), networkInfo);
						}

						if (networkInfo != null && !networkInfo.isEmpty()) {
							ldList.put(networkInfo);
						}
					}
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE,"Exception while fetching network info {0}", new Object[] {e});
			}
		}

		return ldList;
	}


	private void getOSInfo(OperatingSystemInfo osi, JSONObject inputJson, Entity parentEntity) {
		Properties prop = new Properties();
		String name = osi.getName();

		if (name != null) {
			prop.setProperty("Name", name);
		}

		String osArchitecture = osi.getOsArchitecture();

		if (osArchitecture != null) {
			prop.setProperty("OSArchitecture", osArchitecture);
		}

		String ServicePackMajorVersion = osi.getServicePackMajor();

		if (ServicePackMajorVersion != null) {
			prop.setProperty("ServicePackMajorVersion", ServicePackMajorVersion);
		}

		String SerialNumber = osi.getProductId();

		if (SerialNumber != null) {
			prop.setProperty("SerialNumber", SerialNumber);
		}

		String BuildNumber = osi.getBuildNumber();

		if (BuildNumber != null) {
			prop.setProperty("BuildNumber", BuildNumber);
		}

		String Version = osi.getVersion();

		if (Version != null) {
			prop.setProperty("Version", Version);
		}

		String virtualMemory = osi.getTotalVirtualMemory();

		if (virtualMemory != null) {
			prop.setProperty("TotalVirtualMemorySize", virtualMemory);
		}

		for (Map.Entry<String, String> entry : osInfo.entrySet()) {
			// Each field has its own try, so one failing field does not stop the others.
			try {
				setValueForField(parentEntity, parentEntity.getFieldByName(entry.getKey()), prop.getProperty(entry.getValue()), inputJson);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE,"Exception while setting value for OS info field {0}", new Object[] {e});
			}
		}
	}


	private JSONArray getPrinterInfo(ArrayList list) {
		JSONArray ldList = new JSONArray();

		try {
			// A null list is treated as empty here, while the other handlers call list.size()
			// directly.
			int len = list == null ? 0 : list.size();
			Entity refEntity = Entity.getByName("asset_sub_printer");
			ArrayList printerNameList = new ArrayList();

			for (int j = 0; j < len; j++) {
				Properties prop = (Properties) list.get(j);
				JSONObject ldInfo = new JSONObject();
				boolean isPrinterValid = true;

				for (Map.Entry<String, String> entry : printerInfo.entrySet()) {
					String value = prop.getProperty(entry.getValue());
					String key = entry.getValue();

					// ServerName is never written from the map loop. The server field is set only
					// inside the Name branch below, so the result does not depend on HashMap
					// iteration order.
					if ("ServerName".equals(key)) {
						continue;
					} else if ("Name".equals(key)) {
						String serverName = prop.getProperty("ServerName");
						String printerFullName = (serverName == null) ? value : value + serverName;

						// Drops printers with no name, ones whose name plus server was already
						// seen in this call, and ones listed in invalidPrinterNames. The remaining
						// fields are still set on ldInfo, but the whole entry is discarded at the
						// end.
						if ((value == null) || printerNameList.contains(printerFullName) || invalidPrinterNames.contains(value)) {
							isPrinterValid = false;
							continue;
						} else {
							printerNameList.add(printerFullName);
						}

						// Splits a UNC-style name into server and printer. For example,
						// \\print01\HP-4 gives server "print01" and name "HP-4", because the last
						// double backslash marks the server start and the last single backslash
						// marks the name start.
						int nameindex = value.lastIndexOf("\\");
						int serverindex = value.lastIndexOf("\\\\");
						String server = "-";

						if (serverindex >= 0) {
							server = value.substring(serverindex + 2, nameindex);
							value = value.substring(nameindex + 1);
						} 
						else {
							// Without a leading \\ in the name, the server comes from the separate
							// ServerName property, with any \\ prefix removed. The name keeps only
							// the part after the last backslash.
							server = prop.getProperty("ServerName");

							if (server != null) {
								serverindex = server.lastIndexOf("\\\\");

								if (serverindex != -1) {
									server = server.substring(serverindex + 2);
								}
							}

							if (value != null) {
								nameindex = value.lastIndexOf("\\");

								if (nameindex != -1) {
									value = value.substring(nameindex + 1);
								}
							}
						}

						if (value != null) {
							// Overwrites Name in the caller's Properties with the stripped name,
							// and ServerName with the resolved server.
							prop.put("Name", value);
						}

						if (server != null) {
							if (!server.equals("") && !server.equals("-")) {
								// Resolves the server to its lowercase canonical host name. If the
								// lookup fails, the exception is logged and the unresolved server
								// string is kept. Empty and "-" servers are never looked up.
								try {
									InetAddress ipAddress1 = InetAddress.getByName(server);
									server = ipAddress1.getCanonicalHostName().toLowerCase();
								} catch (Exception e) {
									LOGGER.log(Level.SEVERE,"Exception while finding the Canonical name of printer server. {0}", new Object[] {e});
								}	
							}

							prop.put("ServerName", server);
							setValueForField(refEntity, refEntity.getFieldByName("server"), server, ldInfo);
						}
					} 
					else if ("Network".equals(key)) {
						if (value != null) {
							// Any casing of "True" becomes "Network", any other value becomes
							// "Local", and a missing value becomes "-".
							if ("True".equalsIgnoreCase(value)) {
								value = "Network";
							} 
							else {
								value = "Local";
							}
						} 
						else {
							value = "-";
						}
					}

					setValueForField(refEntity, refEntity.getFieldByName(entry.getKey()), value, ldInfo);
				}

				if (isPrinterValid) {
					if ((ldInfo != null) && !ldInfo.isEmpty()) {
						ldList.put(ldInfo);
					}
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception while printer info {0}", new Object[] {e});
		}

		return ldList;
	}

	private JSONArray getProcessedCPU(ArrayList list) {
		JSONArray cpuList = new JSONArray();

		try {
			int len = list.size();
			Entity refEntity = Entity.getByName("asset_sub_processor");

			for (int j = 0; j < len; j++) {
				Properties prop = (Properties) list.get(j);
				JSONObject cpuInfo = new JSONObject();

				for (Map.Entry<String, String> entry : cpuInfoMap.entrySet()) {
					if ("CPUSpeed".equals(entry.getValue())) {
						// Speed is divided by 1000, so "2400" becomes "2.4". Empty and "0.0"
						// speeds are left unset. A non-numeric speed throws, which stops the
						// remaining CPUs but keeps those already collected.
						if ((prop.getProperty(entry.getValue()) != null) && !"".equals(prop.getProperty(entry.getValue())) && !"0.0".equals(prop.getProperty(entry.getValue()))) {
							setValueForField(refEntity, refEntity.getFieldByName(entry.getKey()), new Double(new Double(prop.getProperty(entry.getValue())).doubleValue() / 1000.0).toString(), cpuInfo);
						}
					} 
					else {
						setValueForField(refEntity, refEntity.getFieldByName(entry.getKey()), prop.getProperty(entry.getValue()), cpuInfo);
					}
				}

				// core_count is the size of the whole list, so every entry gets the same count.
				setValueForField(refEntity, refEntity.getFieldByName("core_count"), len, cpuInfo);

				if (cpuInfo != null && !cpuInfo.isEmpty()) {
					cpuList.put(cpuInfo);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception while getProcessedCPU {0}", new Object[] {e});
		}

		return cpuList;
	}

	private JSONArray getProcessedMotherboard(ArrayList list) {
		JSONArray motherboardList = new JSONArray();

		try {
			int len = list.size();
			Entity refEntity = Entity.getByName("asset_sub_motherboard");

			for (int j = 0; j < len; j++) {
				Properties prop = (Properties) list.get(j);
				JSONObject motherboardInfo = new JSONObject();

				for (Map.Entry<String, String> entry : motherboardInfoMap.entrySet()) {
					setValueForField(refEntity, refEntity.getFieldByName(entry.getKey()), prop.getProperty(entry.getValue()), motherboardInfo);
				}

				// JSONObject.NULL.equals(null) is true in org.json. So a board is kept only when
				// "product" is present and holds a real value.
				if (motherboardInfo != null && !motherboardInfo.isEmpty() && motherboardInfo.has("product") && !motherboardInfo.get("product").equals(null)) {
					motherboardList.put(motherboardInfo);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception while getProcessedMotherboard {0}", new Object[] {e});
		}

		return motherboardList;
	}

	private JSONArray getProcessedMonitor(ArrayList list) {
		JSONArray monitorList = new JSONArray();

		try {
			int len = list.size();
			Entity refEntity = Entity.getByName("asset_sub_monitor");

			for (int j = 0; j < len; j++) {
				JSONObject monitorInfo = new JSONObject();
				Properties prop = (Properties) list.get(j);
				int k = 0;

				for (Map.Entry<String, String> entry : monitorInfoMap.entrySet()) {
					String val = prop.getProperty(entry.getValue());

					setValueForField(refEntity, refEntity.getFieldByName(entry.getKey()), val, monitorInfo);
				}

				if (monitorInfo != null && !monitorInfo.isEmpty()) {
					monitorList.put(monitorInfo);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception while getProcessedMonitor {0}", new Object[] {e});
		}

		return monitorList;
	}

	private JSONArray getProcessedLogicalDrive(ArrayList list) {
		JSONArray ldList = new JSONArray();

		try {
			int len = list.size();
			Entity refEntity = Entity.getByName("asset_sub_logical_drive");

			for (int j = 0; j < len; j++) {
				Properties prop = (Properties) list.get(j);
				JSONObject ldInfo = new JSONObject();

				for (Map.Entry<String, String> entry : logicalDriveInfo.entrySet()) {
					setValueForField(refEntity, refEntity.getFieldByName(entry.getKey()), prop.getProperty(entry.getValue()), ldInfo);
				}

				if (ldInfo != null && !ldInfo.isEmpty()) {
					ldList.put(ldInfo);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception while getProcessedLogicalDrive {0}", new Object[] {e});
		}

		return ldList;
	}

	private JSONArray getProcessedMemoryModule(ArrayList list) {
		JSONArray ldList = new JSONArray();

		try {
			Entity refEntity = Entity.getByName("asset_sub_memory_module");
			int alen = list.size();

			for (int j = 0; j < alen; j++) {
				Properties prop = (Properties) list.get(j);
				// A "-" result means MemoryType could not be mapped, so TypeDetail is tried
				// instead. The mapped value overwrites MemoryType in the caller's Properties
				// object.
				String memoryType = DiscoveryUtil.getInstance().getMemoryType(prop.getProperty("MemoryType"));

				if ("-".equals(memoryType)) {
					memoryType = DiscoveryUtil.getInstance().getTypeDetail(prop.getProperty("TypeDetail"));
				}

				prop.setProperty("MemoryType", memoryType);

				JSONObject ldInfo = new JSONObject();

				for (Map.Entry<String, String> entry : memoryModuleInfo.entrySet()) {
					setValueForField(refEntity, refEntity.getFieldByName(entry.getKey()), prop.getProperty(entry.getValue()), ldInfo);
				}

				if (ldInfo != null && !ldInfo.isEmpty()) {
					ldList.put(ldInfo);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception while getProcessedMemoryModule {0}", new Object[] {e});
		}

		return ldList;
	}

}
