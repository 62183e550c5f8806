package com.adventnet.servicedesk.asset.discovery;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

/*
 * Holds the maps and properties that store scanned asset data, and provides
 * the accessor that returns the singleton instance.
 */
public class ScanDataAPIHandler
{
    private static final Logger LOGGER = Logger.getLogger(ScanDataAPIHandler.class.getName()); 
	/**
	 * Stays null until the first getInstance call, and nothing shown assigns it again after that.
	 */
	private static ScanDataAPIHandler scanDataAPIHandler = null;

	/**
	 * Each map is final, so the reference never changes but its entries can be added, replaced or
	 * cleared. A HashMap accepts null keys and values and keeps one value per key, so a repeated
	 * key overwrites the earlier entry.
	 */
	private final HashMap<String, String> computerInfo = new HashMap<String, String>();
	private final HashMap<String, String> agentTaskInfo = new HashMap<String, String>();
	private final HashMap<String, String> osInfo = new HashMap<String, String>();
	private final HashMap<String, String> cpuInfoMap = new HashMap<String, String>();
	private final HashMap<String, String> motherboardInfoMap = new HashMap<String, String>();
	private final HashMap<String, String> memoryModuleInfo = new HashMap<String, String>();
	private final HashMap<String, String> harddiskInfo = new HashMap<String, String>();
	private final HashMap<String, String> logicalDriveInfo = new HashMap<String, String>();
	private final HashMap<String, String> physicalDriveInfo = new HashMap<String, String>();
	private final HashMap<String, String> networkInfoMap = new HashMap<String, String>();
	private final HashMap<String, String> printerInfo = new HashMap<String, String>();
	private final HashMap<String, String> keyboardInfo = new HashMap<String, String>();
	private final HashMap<String, String> mouseInfoMap = new HashMap<String, String>();
	private final HashMap<String, String> monitorInfoMap = new HashMap<String, String>();
	private final HashMap<String, String> videocardInfo = new HashMap<String, String>();
	private final HashMap<String, String> soundcardInfo = new HashMap<String, String>();
	private final HashMap<String, String> usbInfo = new HashMap<String, String>();
	private final HashMap<String, String> resourcesInfo = new HashMap<String, String>();
	private final HashMap<String, String> vmInfo = new HashMap<String, String>();
	private final HashMap<String, String> portInfo = new HashMap<String, String>();

	/* SNMP data caches */
	public final HashMap<String, String> snmpResources = new HashMap<String, String>();
	/**
	 * These public maps can be read and changed directly by any class holding the instance,
	 * without going through a method.
	 */
	public final HashMap<String, String> snmpNetworksInfo = new HashMap<String, String>();
	public final HashMap<String, String> snmpSwitchPorts = new HashMap<String, String>();
	public final HashMap<String, String> snmpPrinterInput = new HashMap<String, String>();
	public final HashMap<String, String> snmpPrinterOutput = new HashMap<String, String>();

	/*
	 * <----------------------------Non CI resource's data----------------------------------->
	 */
	public final HashMap<String, String> printerAsset = new HashMap<String, String>();
	public final HashMap<String, String> routerAsset = new HashMap<String, String>();
	public final HashMap<String, String> switchAsset = new HashMap<String, String>();
	public final HashMap<String, String> firewallAsset = new HashMap<String, String>();
	public final HashMap<String, String> ipsAsset = new HashMap<String, String>();
	public final HashMap<String, String> ntpAsset = new HashMap<String, String>();
	public final HashMap<String, String> rackAsset = new HashMap<String, String>();
	public final HashMap<String, String> storageDeviceAsset = new HashMap<String, String>();
	private final HashMap<String, String> snmpNetAppVolume = new HashMap<String, String>();
	private final HashMap<String, String> snmpNetAppPhysicalDisk = new HashMap<String, String>();
	private final HashMap<String, String> snmpNetAppAggregator = new HashMap<String, String>();
	public final HashMap<String, String> upsAsset = new HashMap<String, String>();
	public final HashMap<String, String> videoEncoderAsset = new HashMap<String, String>();
	public final HashMap<String, String> snmpPrinterMarker = new HashMap<String, String>();
	public final HashMap<String, String> snmpPrinterMarkerSupply = new HashMap<String, String>();
	public final HashMap<String, String> snmpRouterInterfaces = new HashMap<String, String>();

	private final HashMap<String, String> ciscoIpPhoneInfo = new HashMap<String, String>();
	private final HashMap<String, String> xmlToEntity = new HashMap<String, String>();

	private final HashMap<String, String> userAccount = new HashMap<String, String>();
	// Contains Invalid Printer Names
	private final HashSet<String> invalidPrinterNames = new HashSet<String>();
	private final HashMap<String, String> softwareInfo = new HashMap<String, String>();
	private final HashMap<String, String> hotfixInfo = new HashMap<String, String>();
	private final HashMap<String, String> swMeteringInfo = new HashMap<String, String>();
	/**
	 * Properties is a Hashtable, so unlike the HashMaps above it throws NullPointerException on a
	 * null key or value.
	 */
	private final Properties secColProp = new Properties();
	private final Properties snmpSecColProp = new Properties();

	/**
	 * Each entry maps a key to its own nested map. The final modifier covers only the outer map,
	 * not the nested maps it holds.
	 */
	public final Map<String, Map<String, String>> firewallUI = new HashMap<String, Map<String, String>>();
	public final Map<String, Map<String, String>> ipsUI = new HashMap<String, Map<String, String>>();
	public final Map<String, Map<String, String>> ntpUI = new HashMap<String, Map<String, String>>();
	public final Map<String, Map<String, String>> printerUI = new HashMap<String, Map<String, String>>();
	public final Map<String, Map<String, String>> rackUI = new HashMap<String, Map<String, String>>();
	public final Map<String, Map<String, String>> routerUI = new HashMap<String, Map<String, String>>();
	public final Map<String, Map<String, String>> storageDeviceUI = new HashMap<String, Map<String, String>>();
	public final Map<String, Map<String, String>> switchUI = new HashMap<String, Map<String, String>>();
	public final Map<String, Map<String, String>> upsUI = new HashMap<String, Map<String, String>>();
	public final Map<String, Map<String, String>> videoEncoderUI = new HashMap<String, Map<String, String>>();
	public final Map<String, Map<String, String>> roomSensorUI = new HashMap<String, Map<String, String>>();
	
	/**
	 * Static, so it is created at class load and shared no matter how many instances exist. The
	 * shown code adds no entries, so it starts empty.
	 */
	public static final Map<String, String> OPERATION_TRIGGER_MAP = new HashMap<String, String>();
	private static final Boolean RETAIN_USER_SITE = Boolean.FALSE;
	
    /**
     * Creates the instance on the first call and returns that same object on every later call, so
     * all callers share one set of maps and properties.
     */
    public static ScanDataAPIHandler getInstance() {
        if (scanDataAPIHandler == null) {
            scanDataAPIHandler = new ScanDataAPIHandler();
        }
        return scanDataAPIHandler;
    }

}
