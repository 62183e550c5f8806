/*
 * Turns scan inventory (agent or script XML documents, Unix and hypervisor probe tables, SNMP
 * JSON) into asset records through the entity API. handleXMLData splits a document into full
 * tables or into ADDED/UPDATED/DELETED delta tables. Every computer path ends in the ten-argument
 * handleScanData: it matches an existing asset by service tag or name, chooses a product type from
 * the discovery rules, builds the payload from the constructor's field maps through
 * setValueForField, saves it, and reconciles software and service packs in batches of 100.
 * handleSnmpScan does the same matching and saving for network devices. The static
 * OPERATION_TRIGGER_MAP is filled only by the constructor, so getInstance must run before
 * getAssetHistoryJson can map trigger names.
 */
package com.adventnet.servicedesk.asset.discovery;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.ComputerSystemInfo;
import com.adventnet.servicedesk.asset.OperatingSystemInfo;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.DiscoveryUtil;
import com.adventnet.servicedesk.asset.util.XMLUtil;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.asset.util.ScanUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.logging.Level;
import org.w3c.dom.Document;
import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.admin.util.CSVAssetUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.AssetDOUtil;
import com.calvodex.sdpod.v3api.utils.ComponentTypeDO;
import com.calvodex.sdpod.v3api.utils.ProductTypeEntityUtil;
import com.calvodex.servicedesk.asset.util.ScanDataAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.StringTokenizer;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import org.json.JSONArray;
import org.json.JSONObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.utils.ScanAPIConstants;
import java.util.Arrays;
import java.util.Enumeration;
import com.adventnet.servicedesk.asset.NetworkInfo;
import java.net.InetAddress;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.calvodex.sdpod.v3api.utils.AssetOperationCodeDO;
import com.calvodex.sdpod.v3api.utils.AssetOperationDataSourceInfoDO;
import com.calvodex.sdpod.v3api.utils.AssetOperationMiddlewareDO;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.NamedNodeMap;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import org.w3c.dom.Element;

/*
 * Holds the maps and properties that store scanned asset data, and provides
 * the accessor that returns the singleton instance.
 *
 * Applies computer scan data to assets through the v3 entity API, matching each scanned machine to
 * an existing asset or adding a new one.
 *
 * Turns scan-result objects into JSON field values for asset entities. Each field map goes from an
 * entity field name (key) to the scan property name (value) it is read from.
 *
 * Reads software metering data from scan documents, updates scan tokens and
 * system records, and checks whether installed software differs from what a
 * scan reported.
 */
public class ScanDataAPIHandler
{
    private static final Logger LOGGER = Logger.getLogger(ScanDataAPIHandler.class.getName()); 
	/**
	 * Holds the one instance that getInstance creates on first use. Every field map below lives on
	 * that instance and is filled once by the private constructor.
	 */
	private static ScanDataAPIHandler scanDataAPIHandler = null;

	/**
	 * Maps asset field names to the property keys that getComputerInfo fills from
	 * ComputerSystemInfo. Keys it never sets there, namely AssignToUser, LastLoggedEmail, Site and
	 * isVirtualMachine, reach setValueForField as null.
	 */
	private final HashMap<String, String> computerInfo = new HashMap<String, String>();
	/**
	 * Only the first entry of the AgentTaskInfo list is read through this map, in
	 * generateHardwareInputJsonFullScan, so each asset stores one agent version.
	 */
	private final HashMap<String, String> agentTaskInfo = new HashMap<String, String>();
	/**
	 * Used by getOSInfo. Its values are the property names that method copies out of
	 * OperatingSystemInfo, so a new mapping here also needs the matching getter copied there.
	 */
	private final HashMap<String, String> osInfo = new HashMap<String, String>();
	/**
	 * Entity field to CPU property. Both name and cpu_manufacturer read CPUName, and speed is
	 * converted by getProcessedCPU rather than passed through.
	 */
	private final HashMap<String, String> cpuInfoMap = new HashMap<String, String>();
	/**
	 * Motherboard fields. getProcessedMotherboard drops any board whose mapped product is missing,
	 * so Product acts as the required key.
	 */
	private final HashMap<String, String> motherboardInfoMap = new HashMap<String, String>();
	/**
	 * Memory module fields. getProcessedMemoryModule rewrites MemoryType to a readable type before
	 * this map is applied.
	 */
	private final HashMap<String, String> memoryModuleInfo = new HashMap<String, String>();
	/**
	 * Hard disk fields. The serial number and manufacturer entries get special handling in
	 * getProcessedHardDisk.
	 */
	private final HashMap<String, String> harddiskInfo = new HashMap<String, String>();
	/**
	 * Logical drive fields. Name is also the identity column that secColProp uses for delta
	 * merging.
	 */
	private final HashMap<String, String> logicalDriveInfo = new HashMap<String, String>();
	/**
	 * Physical drive fields. The manufacturer is first derived from the drive Name and falls back
	 * to the Manufacturer property only when nothing can be derived.
	 */
	private final HashMap<String, String> physicalDriveInfo = new HashMap<String, String>();
	/**
	 * Network adapter fields, filled from properties that getNetworkInfo builds. name and
	 * description share Name. dhcp_server and network share DHCPServer, which holds the computed
	 * network address or, failing that, the DHCP server.
	 */
	private final HashMap<String, String> networkInfoMap = new HashMap<String, String>();
	/**
	 * Printer fields. getPrinterInfo skips the ServerName entry in its loop and sets server itself
	 * after parsing the printer path.
	 */
	private final HashMap<String, String> printerInfo = new HashMap<String, String>();
	/**
	 * Applied to a single keyboard Properties object, not a list, in both the full and the delta
	 * path.
	 */
	private final HashMap<String, String> keyboardInfo = new HashMap<String, String>();
	/**
	 * Applied to a single mouse Properties object; buttons reads the scanned button count.
	 */
	private final HashMap<String, String> mouseInfoMap = new HashMap<String, String>();
	/**
	 * Monitor fields. The scan may supply one Properties or a list, and
	 * generateHardwareInputJsonFullScan wraps a single one in a list.
	 */
	private final HashMap<String, String> monitorInfoMap = new HashMap<String, String>();
	/**
	 * Video card fields. Cards whose chipset is blank are skipped, and chipset is also the delta
	 * identity field.
	 */
	private final HashMap<String, String> videocardInfo = new HashMap<String, String>();
	/**
	 * Sound card fields, applied to a single Properties object.
	 */
	private final HashMap<String, String> soundcardInfo = new HashMap<String, String>();
	/**
	 * getProcessedUSB writes the name field directly, so this single mapping only documents the
	 * property it reads.
	 */
	private final HashMap<String, String> usbInfo = new HashMap<String, String>();
	/**
	 * Read from the first entry of the Resources_Info list; the three date fields are set on the
	 * asset itself.
	 */
	private final HashMap<String, String> resourcesInfo = new HashMap<String, String>();
	/**
	 * Used for a VM's own asset (the VirtualMachine node of a VM table) and for each VM row of a
	 * host. instance_uuid is special-cased to read VMElementId or instanceUuid.
	 */
	private final HashMap<String, String> vmInfo = new HashMap<String, String>();
	/**
	 * Shared by serial and parallel ports, which end up in one ports list.
	 */
	private final HashMap<String, String> portInfo = new HashMap<String, String>();

	/* SNMP data caches */
	public final HashMap<String, String> snmpResources = new HashMap<String, String>();
	/**
	 * SNMP adapter fields keyed by upper-case SNMP column names. convertIpPhoneHashmaptoJson looks
	 * the same column names up in lower case.
	 */
	public final HashMap<String, String> snmpNetworksInfo = new HashMap<String, String>();
	/**
	 * Switch port rows; handleSnmpScan applies them only when the product type is a switch or one
	 * of its subtypes.
	 */
	public final HashMap<String, String> snmpSwitchPorts = new HashMap<String, String>();
	/**
	 * Printer input tray rows, written to input_units only for printer types.
	 */
	public final HashMap<String, String> snmpPrinterInput = new HashMap<String, String>();
	/**
	 * Printer output tray rows, written to output_units only for printer types.
	 */
	public final HashMap<String, String> snmpPrinterOutput = new HashMap<String, String>();

	/*
	 * <----------------------------Non CI resource's data----------------------------------->
	 */
	public final HashMap<String, String> printerAsset = new HashMap<String, String>();
	/**
	 * Router fields, applied to the asset itself only when the type is a router or one of its
	 * subtypes.
	 */
	public final HashMap<String, String> routerAsset = new HashMap<String, String>();
	public final HashMap<String, String> switchAsset = new HashMap<String, String>();
	public final HashMap<String, String> firewallAsset = new HashMap<String, String>();
	public final HashMap<String, String> ipsAsset = new HashMap<String, String>();
	public final HashMap<String, String> ntpAsset = new HashMap<String, String>();
	public final HashMap<String, String> rackAsset = new HashMap<String, String>();
	public final HashMap<String, String> storageDeviceAsset = new HashMap<String, String>();
	/**
	 * Storage volume rows from the NetAppVolumes section. They are only used when the type is a
	 * storage device.
	 */
	private final HashMap<String, String> snmpNetAppVolume = new HashMap<String, String>();
	private final HashMap<String, String> snmpNetAppPhysicalDisk = new HashMap<String, String>();
	private final HashMap<String, String> snmpNetAppAggregator = new HashMap<String, String>();
	public final HashMap<String, String> upsAsset = new HashMap<String, String>();
	public final HashMap<String, String> videoEncoderAsset = new HashMap<String, String>();
	public final HashMap<String, String> snmpPrinterMarker = new HashMap<String, String>();
	public final HashMap<String, String> snmpPrinterMarkerSupply = new HashMap<String, String>();
	/**
	 * Interface rows of a router, written to the interfaces sub-list.
	 */
	public final HashMap<String, String> snmpRouterInterfaces = new HashMap<String, String>();

	/**
	 * The direction is reversed here: keys are info-table keys and values are entity field names,
	 * as convertIpPhoneHashmaptoJson reads them.
	 */
	private final HashMap<String, String> ciscoIpPhoneInfo = new HashMap<String, String>();
	/**
	 * Keys are element names in a delta document and values are payload field names.
	 * constructDeltaHt parses only the nodes listed here, plus ScanAgentInfo and Computer_Info.
	 */
	private final HashMap<String, String> xmlToEntity = new HashMap<String, String>();

	/**
	 * User account fields. sid is the delta identity, and LocalAccount is turned into a boolean by
	 * getProcessedUserAccounts.
	 */
	private final HashMap<String, String> userAccount = new HashMap<String, String>();
	// Contains Invalid Printer Names
	private final HashSet<String> invalidPrinterNames = new HashSet<String>();
	/**
	 * Values are keys inside each software Properties set. Name, type, category, description and
	 * manufacturer go to the software record, Vendor becomes a nested manufacturer, and everything
	 * else goes to the installation record.
	 */
	private final HashMap<String, String> softwareInfo = new HashMap<String, String>();
	/**
	 * HotFixID and Description fill the service pack record; InstalledBy and InstalledOn fill the
	 * installation row around it.
	 */
	private final HashMap<String, String> hotfixInfo = new HashMap<String, String>();
	/**
	 * Metering entry fields. user is filled with the user id found for the SID, not with the SID
	 * text.
	 */
	private final HashMap<String, String> swMeteringInfo = new HashMap<String, String>();
	/**
	 * Identity field per sub-list for delta merging. For example, two network adapters are the
	 * same entry when their mac_address strings match, and two user accounts when their sid
	 * matches.
	 */
	private final Properties secColProp = new Properties();
	/**
	 * Identity field per SNMP sub-list section, keyed by section name.
	 */
	private final Properties snmpSecColProp = new Properties();

	/**
	 * Per device type, maps an SNMP column name to a map holding a display resource key and a
	 * field type key. The constructor creates a separate map instance for each entry.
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
	 * Static but filled by the instance constructor, so it stays empty until getInstance has run
	 * once. It maps scan type strings to the trigger names stored in asset history.
	 */
	public static final Map<String, String> OPERATION_TRIGGER_MAP = new HashMap<String, String>();
	/**
	 * Constant sent as retain_user_site whenever a scan-supplied site is applied.
	 */
	private static final Boolean RETAIN_USER_SITE = Boolean.FALSE;
	
    /**
     * Creates the single instance on the first call and returns that same instance afterwards. The
     * constructor run here is what fills every field map and OPERATION_TRIGGER_MAP.
     */
    public static ScanDataAPIHandler getInstance() {
        if (scanDataAPIHandler == null) {
            scanDataAPIHandler = new ScanDataAPIHandler();
        }
        return scanDataAPIHandler;
    }


    /**
     * Fills the lookup maps. In most maps the key is the entity field API name and the value is
     * the scan property name, so several fields can read the same property.
     */
    private ScanDataAPIHandler() {

        computerInfo.put("bios_name", "BiosName");//NO18N
        computerInfo.put("bios_date", "BiosDate");//NO18N
        computerInfo.put("bios_version", "BiosVersion");//NO18N
        computerInfo.put("system_manufacturer", "Manufacturer");//NO18N
        computerInfo.put("service_tag", "ServiceTag");//NO18N
        computerInfo.put("ram_slots_count", "MemorySlotsCount");//NO18N
        computerInfo.put("model", "Model");//NO18N
        computerInfo.put("physical_memory", "TotalPhysicalMemory");//NO18N
        computerInfo.put("name", "Name");//NO18N
        computerInfo.put("user", "AssignToUser");//NO18N
        computerInfo.put("suggested_owner", "LastLoggedEmail");//NO18N
        computerInfo.put("last_logged_user", "UserName");//NO18N
        computerInfo.put("domain", "DomainName");//NO18N
        computerInfo.put("site", "Site");//NO18N
        computerInfo.put("logical_cpu_count", "LogicalCPUCount");//NO18N
        computerInfo.put("primary_ip", "primaryIPAddress");//NO18N
        computerInfo.put("agent_version", "AgentVersion");//NO18N
        computerInfo.put("agent_installed_time", "AgentInstallDate");//NO18N
        computerInfo.put("remote_office", "RemoteOffice");//NO18N
        computerInfo.put("last_contact_time", "LastContactTime");//NO18N
        computerInfo.put("logged_on_user", "LoggedOnUser");//NO18N
        computerInfo.put("last_boot_time", "LastBootTime");//NO18N
        computerInfo.put("bios_manufacturer", "BiosManufacturer");//NO18N
        computerInfo.put("sm_bios_version", "SMBiosVersion");//NO18N
        computerInfo.put("chassis_type", "ChassisType");//NO18N
        computerInfo.put("is_virtual_machine", "isVirtualMachine");//NO18N

        cpuInfoMap.put("name", "CPUName");//NO18N
        cpuInfoMap.put("cpu_manufacturer", "CPUName");//NO18N
        cpuInfoMap.put("manufacturer", "CPUManufacturer");//NO18N
        cpuInfoMap.put("cpu_model", "CPUModel");//NO18N
        cpuInfoMap.put("cpu_serial_number", "CPUSerialNo");//NO18N
        cpuInfoMap.put("cpu_stepping", "CPUStepping");//NO18N
        cpuInfoMap.put("number_of_cores", "NumberOfCores");//NO18N
        cpuInfoMap.put("speed", "CPUSpeed");//NO18N

        motherboardInfoMap.put("serial_number", "SerialNumber");//NO18N
        motherboardInfoMap.put("manufacturer", "Manufacturer");//NO18N
        motherboardInfoMap.put("model", "Model");//NO18N
        motherboardInfoMap.put("product", "Product");//NO18N
        motherboardInfoMap.put("version", "Version");//NO18N
        motherboardInfoMap.put("installed_date", "InstalledDate");//NO18N
        motherboardInfoMap.put("part_number", "PartNumber");//NO18N
        motherboardInfoMap.put("primary_bus_type", "PrimaryBusType");//NO18N
        motherboardInfoMap.put("secondary_bus_type", "SecondaryBusType");//NO18N
        motherboardInfoMap.put("device_status", "DeviceStatus");//NO18N
        motherboardInfoMap.put("description", "Description");//NO18N

        memoryModuleInfo.put("bank_label", "BankLabel");//NO18N
        memoryModuleInfo.put("socket", "DeviceLocator");//NO18N
        memoryModuleInfo.put("memory_capacity", "Capacity");//NO18N
        memoryModuleInfo.put("memory_type", "MemoryType");//NO18N
        memoryModuleInfo.put("module_tag", "Name");//NO18N
        memoryModuleInfo.put("frequency", "Speed");//NO18N

        harddiskInfo.put("disk_model", "HDModel");//NO18N
        harddiskInfo.put("disk_serial_number", "HDSerialNumber");//NO18N
        harddiskInfo.put("disk_capacity", "HDSize");//NO18N
        harddiskInfo.put("disk_manufacturer", "HDManufacturer");//NO18N

        physicalDriveInfo.put("name", "Name");//NO18N
        physicalDriveInfo.put("drive_type", "Description");//NO18N
        physicalDriveInfo.put("version", "Driver");//NO18N
        physicalDriveInfo.put("drive_manufacturer", "Manufacturer");//NO18N

        logicalDriveInfo.put("name", "Name");//NO18N
        logicalDriveInfo.put("drive_type", "Type");//NO18N
        logicalDriveInfo.put("file_system", "FileSystem");//NO18N
        logicalDriveInfo.put("drive_serial_number", "SerialNumber");//NO18N
        logicalDriveInfo.put("drive_capacity", "Size");//NO18N
        logicalDriveInfo.put("free_space", "FreeSpace");//NO18N
        logicalDriveInfo.put("description", "Description");//NO18N

        networkInfoMap.put("ipnet_mask", "Subnet");//NO18N
        networkInfoMap.put("mac_address", "MACAddress"); //NO18N
        networkInfoMap.put("name", "Name");//NO18N
        networkInfoMap.put("description", "Name");//NO18N
        networkInfoMap.put("dhcp_server", "DHCPServer");//NO18N
        networkInfoMap.put("network", "DHCPServer");//NO18N
        networkInfoMap.put("ip_address", "IpAddress");//NO18N
        networkInfoMap.put("gateway", "Gateway");//NO18N
        networkInfoMap.put("is_dhcp", "DHCPEnabled");//NO18N

        monitorInfoMap.put("type", "MonitorType");//NO18N
        monitorInfoMap.put("manufacturer", "Manufacturer");//NO18N
        monitorInfoMap.put("serial_number", "SerialNumber");//NO18N
        monitorInfoMap.put("resolution", "Resolution");//NO18N

        printerInfo.put("name", "Name");//NO18N
        printerInfo.put("model", "Model");//NO18N
        printerInfo.put("location", "Location");//NO18N
        // The raw Network flag is stored under type after getPrinterInfo turns it into Network,
        // Local or '-'.
        printerInfo.put("type", "Network");//NO18N
        printerInfo.put("is_default", "Default");//NO18N
        printerInfo.put("server", "ServerName");//NO18N

        // These names are compared with the printer Name exactly as scanned, before any server
        // prefix is stripped. A name carrying a server path, such as one ending in Fax, is
        // therefore not matched.
        invalidPrinterNames.add("ActiveTouch Document Loader");//NO18N
        invalidPrinterNames.add("FRx Document Image Writer");//NO18N
        invalidPrinterNames.add("SolidPDF XChange");//NO18N
        invalidPrinterNames.add("CutePDF Writer");//NO18N
        invalidPrinterNames.add("Microsoft Office Document Image Writer");//NO18N
        invalidPrinterNames.add("QuickBooks PDF Converter");//NO18N
        invalidPrinterNames.add("Microsoft Office Live Meeting Document Writer");//NO18N
        invalidPrinterNames.add("Symantec Fax Starter Edition");//NO18N
        invalidPrinterNames.add("WebEx Document Loader");//NO18N
        invalidPrinterNames.add("PDF-XChange 3.0");//NO18N
        invalidPrinterNames.add("Fax");//NO18N
        invalidPrinterNames.add("Microsoft XPS Document Writer");//NO18N
        invalidPrinterNames.add("Microsoft Print to PDF");//NO18N

        videocardInfo.put("name", "VideoCardName");//NO18N
        videocardInfo.put("chipset", "VideoCardChipset");//NO18N
        videocardInfo.put("memory", "VideoCardMemory");//NO18N

        portInfo.put("name", "Name");//NO18N
        portInfo.put("status", "Status");//NO18N

        usbInfo.put("name", "Name");//NO18N

        userAccount.put("name", "Name");//NO18N
        userAccount.put("sid", "SID");//NO18N
        userAccount.put("domain", "Domain");//NO18N
        userAccount.put("full_name", "FullName");//NO18N
        userAccount.put("description", "Description");//NO18N
        userAccount.put("status", "Status");//NO18N
        userAccount.put("is_local_account", "LocalAccount");//NO18N


        osInfo.put("os_name", "Name");//NO18N
        osInfo.put("service_pack", "ServicePackMajorVersion");//NO18N
        osInfo.put("product_id", "SerialNumber");//NO18N
        osInfo.put("build_number", "BuildNumber");//NO18N
        osInfo.put("os_version", "Version");//NO18N
        osInfo.put("system_type", "OSArchitecture");//NO18N
        osInfo.put("virtual_memory", "TotalVirtualMemorySize");//NO18N

        keyboardInfo.put("type", "Name");//NO18N
        keyboardInfo.put("serial_number", "SerialNo");//NO18N
        keyboardInfo.put("manufacturer", "Manufacturer");//NO18N

        mouseInfoMap.put("type", "Name");//NO18N
        mouseInfoMap.put("buttons", "ButtonsCount");//NO18N
        mouseInfoMap.put("manufacturer", "Manufacturer");//NO18N

        soundcardInfo.put("name", "SoundCardName");//NO18N

        agentTaskInfo.put("agent_version", "Version");//NO18N

        resourcesInfo.put("warranty_expiry", "WarrantyExpiry");//NO18N
        resourcesInfo.put("acquisition_date", "AcquisitionDate");//NO18N
        resourcesInfo.put("expiry_date", "ExpiryDate");//NO18N

        // Full and delta scans use the same node names. In the delta builder, the value chooses
        // the payload field for list nodes.
        xmlToEntity.put("Mouse", "mouse_devices");//NO18N
        xmlToEntity.put("KeyBoard", "keyboards");//NO18N
        xmlToEntity.put("SoundCard", "sound_cards");//NO18N
        xmlToEntity.put("Network", "network_adapters");//NO18N
        xmlToEntity.put("CPU", "processors");//NO18N
        xmlToEntity.put("MotherBoard", "motherboards");//NO18N
        xmlToEntity.put("Monitor", "monitors");//NO18N
        xmlToEntity.put("LogicDrive", "logical_drives");//NO18N
        xmlToEntity.put("MemoryModule", "memory_modules");//NO18N
        xmlToEntity.put("HardDisk", "hard_disks");//NO18N
        xmlToEntity.put("PhysicalDrive", "physical_drives");//NO18N
        xmlToEntity.put("Printer", "printer_details");//NO18N
        xmlToEntity.put("VideoCard", "video_cards");//NO18N
        // Both port kinds map to ports, and generateHardwareInputJsonDeltaScan relies on this to
        // merge them into one list.
        xmlToEntity.put("SerialPort", "ports");//NO18N
        xmlToEntity.put("ParallelPort", "ports");//NO18N
        xmlToEntity.put("USB", "usb_controllers");//NO18N
        xmlToEntity.put("UsersAccount", "user_accounts");//NO18N
        xmlToEntity.put("OperatingSystem", "operating_system");//NO18N
        xmlToEntity.put("InstalledProgramsList", "softwares");//NO18N
        // Computer data goes to top-level asset fields rather than a sub-list, so its value is a
        // placeholder.
        xmlToEntity.put("Computer", "nonEntity");//NO18N
        xmlToEntity.put("HotFix", "service_pack");//NO18N
        xmlToEntity.put("WindowsKey", "windows_key");//NO18N
        xmlToEntity.put("VirtualMachine", "virtual_machines");//NO18N


        // Only list-type sub-entities have an identity field; getProcessedDeltaDataArray uses it
        // to tell new, removed and changed rows apart.
        secColProp.put("mouse_devices", "type");//NO18N
        secColProp.put("keyboards", "type");//NO18N
        secColProp.put("sound_cards", "name");//NO18N
        secColProp.put("network_adapters", "mac_address");//NO18N
        secColProp.put("processors", "name");//NO18N
        secColProp.put("motherboards", "product");//NO18N
        secColProp.put("monitors", "type");//NO18N
        secColProp.put("logical_drives", "name");//NO18N
        secColProp.put("memory_modules", "module_tag");//NO18N
        secColProp.put("hard_disks", "disk_model");//NO18N
        secColProp.put("physical_drives", "name");//NO18N
        secColProp.put("printer_details", "name");//NO18N
        secColProp.put("video_cards", "chipset");//NO18N
        secColProp.put("ports", "name");//NO18N
        secColProp.put("usb_controllers", "name");//NO18N
        secColProp.put("user_accounts", "sid");//NO18N
        secColProp.put("virtual_machines", "vm_name");//NO18N


        softwareInfo.put("name", "Name");//NO18N
        softwareInfo.put("description", "Description");//NO18N
        // Type, category, manufacturer and usage are given as display names, for example Managed,
        // Operating System and Frequently for the OS row built in handleXMLData.
        softwareInfo.put("type", "SOFTWARETYPEID");//NO18N
        softwareInfo.put("category", "SOFTWARECATEGORYID");//NO18N
        softwareInfo.put("manufacturer", "SWMANUFACTURERID");//NO18N
        softwareInfo.put("manufacturer_vendor", "Vendor");//NO18N
        softwareInfo.put("location", "Location");//NO18N
        softwareInfo.put("file_size", "FILESIZE");//NO18N
        softwareInfo.put("version", "Version");//NO18N
        softwareInfo.put("installed_on", "InstallDate");//NO18N
        softwareInfo.put("product_id", "ProductID");//NO18N
        softwareInfo.put("product_key", "ProductKey");//NO18N
        softwareInfo.put("usage", "SOFTWAREUSAGETYPEID");//NO18N

        vmInfo.put("vm_name", "VMName");//NO18N
        vmInfo.put("name", "Name");//NO18N
        vmInfo.put("cpu_limit", "CPULimit");//NO18N
        vmInfo.put("cpu_limit_percentage", "CPULimitInPercentage");//NO18N
        vmInfo.put("cpu_reservation_percentage", "CPUReservationInPercentage");//NO18N
        vmInfo.put("cpu_shares", "CPUShares");//NO18N
        vmInfo.put("cpu_sharelevel", "CPUSharesLevel");//NO18N
        vmInfo.put("memory_limit", "MemoryLimit");//NO18N
        vmInfo.put("memory_shares", "MemoryShares");//NO18N
        vmInfo.put("memory_sharelevel", "MemorySharesLevel");//NO18N
        vmInfo.put("memory_reservation", "MemoryReservation");//NO18N
        vmInfo.put("virtual_machine", "VirtualMachine");//NO18N
        vmInfo.put("ip_address", "VMIPAddress");//NO18N
        vmInfo.put("instance_uuid", "VMElementId");//NO18N

        // name is skipped by handleSnmpScan, which sets the asset name itself after applying its
        // naming rules.
        snmpResources.put("name", "RESOURCENAME");//NO18N
        snmpResources.put("sys_description", "DESCRIPTION");//NO18N
        snmpResources.put("sys_location", "LOCATION");//NO18N
        snmpResources.put("sys_uptime", "UPTIME");//NO18N
        snmpResources.put("sys_name", "SYSNAME");//NO18N
        snmpResources.put("discovered_serial_number", "SCANSERIALNUMBER");//NO18N
        snmpResources.put("ip_addresses", "IPADDRESSES");//NO18N

        snmpNetworksInfo.put("ipnet_mask", "IPNETMASK");//NO18N
        snmpNetworksInfo.put("mac_address", "MACADDRESS");//NO18N
        snmpNetworksInfo.put("ip_address", "IPADDRESS");//NO18N

        snmpRouterInterfaces.put("index", "IFINDEX");//NO18N
        snmpRouterInterfaces.put("admin_status", "IFADMINSTATUS");//NO18N
        snmpRouterInterfaces.put("ip_address", "ADDRESS");//NO18N
        snmpRouterInterfaces.put("name", "IFDESCR");//NO18N
        snmpRouterInterfaces.put("netmask", "NETMASK");//NO18N
        snmpRouterInterfaces.put("operational_status", "IFOPERSTATUS");//NO18N
        snmpRouterInterfaces.put("physical_address", "IFPHYADDR");//NO18N
        snmpRouterInterfaces.put("speed", "IFSPEED");//NO18N
        snmpRouterInterfaces.put("type", "IFTYPE");//NO18N


        snmpSwitchPorts.put("index", "INDEX");//NO18N
        snmpSwitchPorts.put("description", "DESCRIPTION");//NO18N
        snmpSwitchPorts.put("admin_state", "ADMINSTATE");//NO18N
        snmpSwitchPorts.put("operational_state", "OPERATIONALSTATE");//NO18N
        snmpSwitchPorts.put("speed", "SPEED");//NO18N
        snmpSwitchPorts.put("type", "TYPE");//NO18N

        snmpPrinterInput.put("index", "INPUTINDEX");//NO18N
        snmpPrinterInput.put("capacity", "INPUTCAPACITY");//NO18N
        snmpPrinterInput.put("current_level", "INPUTCURRENTLEVEL");//NO18N
        snmpPrinterInput.put("name", "INPUTNAME");//NO18N
        snmpPrinterInput.put("type", "INPUTTYPE");//NO18N
        snmpPrinterInput.put("vendor_name", "INPUTVENDORNAME");//NO18N

        snmpPrinterOutput.put("index", "OUTPUTINDEX");//NO18N
        snmpPrinterOutput.put("capacity", "OUTPUTCAPACITY");//NO18N
        snmpPrinterOutput.put("current_level", "OUTPUTCURRENTLEVEL");//NO18N
        snmpPrinterOutput.put("name", "OUTPUTNAME");//NO18N
        snmpPrinterOutput.put("type", "OUTPUTTYPE");//NO18N
        snmpPrinterOutput.put("vendor_name", "OUTPUTVENDORNAME");//NO18N

        snmpPrinterMarker.put("index", "MARKERINDEX");//NO18N
        snmpPrinterMarker.put("life_count", "MARKERLIFECOUNT");//NO18N
        snmpPrinterMarker.put("tech", "MARKERTECH");//NO18N
        snmpPrinterMarker.put("name", "NAME");//NO18N

        snmpPrinterMarkerSupply.put("index", "MARKERSUPPINDEX");//NO18N
        snmpPrinterMarkerSupply.put("description", "MARKERSUPPDESC");//NO18N
        snmpPrinterMarkerSupply.put("level", "MARKERSUPPLEVEL");//NO18N
        snmpPrinterMarkerSupply.put("max_capacity", "MARKERSUPPMAXCAPACITY");//NO18N
        snmpPrinterMarkerSupply.put("supply_unit", "MARKERSUPPSUPPLYUNIT");//NO18N
        snmpPrinterMarkerSupply.put("type", "MARKERSUPPTYPE");//NO18N
        snmpPrinterMarkerSupply.put("name", "NAME");//NO18N

        printerAsset.put("memory_capacity", "MEMORY_CAPACITY");//NO18N
        printerAsset.put("memory_type", "MEMORY_TYPE");//NO18N
        printerAsset.put("printer_serial_number", "SERIALNUMBER");//NO18N

        routerAsset.put("config_register", "CONFIGREGISTER");//NO18N
        routerAsset.put("cpu", "CPU");//NO18N
        routerAsset.put("cpu_revision", "CPUREVISION");//NO18N
        routerAsset.put("dram_size", "DRAMSIZE");//NO18N
        routerAsset.put("estimated_bandwidth", "ESTIMATEDBW");//NO18N
        routerAsset.put("firmware_revision", "FIRMWAREREVISION");//NO18N
        routerAsset.put("flash_size", "FLASHSIZE");//NO18N
        routerAsset.put("model", "MODEL");//NO18N
        routerAsset.put("nvram_size", "NVRAMSIZE");//NO18N
        routerAsset.put("os_type", "OSTYPE");//NO18N
        routerAsset.put("os_version", "OSVERSION");//NO18N

        switchAsset.put("config_register", "CONFIGREGISTER");//NO18N
        switchAsset.put("cpu", "CPU");//NO18N
        switchAsset.put("cpu_type", "CPUTYPE");//NO18N
        switchAsset.put("dram_size", "DRAMSIZE");//NO18N
        switchAsset.put("estimated_bandwidth", "ESTIMATEDBW");//NO18N
        switchAsset.put("firmware_revision", "FIRMWAREREVISION");//NO18N
        switchAsset.put("flash_size", "FLASHSIZE");//NO18N
        switchAsset.put("num_ports", "NUMPORTS");//NO18N
        switchAsset.put("os_type", "OSTYPE");//NO18N
        switchAsset.put("os_version", "OSVERSION");//NO18N
        switchAsset.put("processor_board_id", "PROCESSORBOARDID");//NO18N

        firewallAsset.put("firmware", "FIRMWARE");//NO18N

        ipsAsset.put("hardware_version", "HARDWAREVERSION");//NO18N
        ipsAsset.put("software_version", "SOFTWAREVERSION");//NO18N

        ntpAsset.put("os_version", "OSVERSION");//NO18N
        ntpAsset.put("system_type", "SYSTEMTYPE");//NO18N

        videoEncoderAsset.put("firmware", "FIRMWARE");//NO18N

        upsAsset.put("battery_capacity", "BATTERYCAPACITY");//NO18N
        upsAsset.put("battery_current", "BATTERYCURRENT");//NO18N
        upsAsset.put("battery_time_remaining", "BATTERYTIMEREMAINING");//NO18N
        upsAsset.put("battery_voltage", "BATTERYVOLTAGE");//NO18N
        upsAsset.put("firmware", "FIRMWAREVERSION");//NO18N

        rackAsset.put("foot_print", "FOOTPRINT");//NO18N
        rackAsset.put("power_consumption", "POWERCONSUMPTION");//NO18N
        rackAsset.put("rack_in_use", "RACKUNITSINUSE");//NO18N
        rackAsset.put("rack_unit", "RACKUNITS");//NO18N
        rackAsset.put("assigned_to", "ASSIGNEDTO");//NO18N

        storageDeviceAsset.put("allocated_disks", "ALLOCATEDDISKS");//NO18N
        storageDeviceAsset.put("storage_device_type", "DEVICETYPE");//NO18N
        storageDeviceAsset.put("failed_disk", "FAILEDDISKS");//NO18N
        storageDeviceAsset.put("firmware", "FIRMWARE");//NO18N
        storageDeviceAsset.put("manufacturer", "MANUFACTURER");//NO18N
        storageDeviceAsset.put("model_number", "MODELNUMBER");//NO18N
        storageDeviceAsset.put("number_of_drives", "NOOFDRIVES");//NO18N
        storageDeviceAsset.put("os_version", "OSVERSION");//NO18N
        storageDeviceAsset.put("spared_disk", "SPAREDISKS");//NO18N
        storageDeviceAsset.put("total_aggregate", "AGGREGATES");//NO18N
        storageDeviceAsset.put("total_capacity", "TOTAL_CAPACITY");//NO18N
        storageDeviceAsset.put("total_disk", "TOTALDISKS");//NO18N
        storageDeviceAsset.put("volume", "VOLUMES");//NO18N
        storageDeviceAsset.put("netapp_aggregators", "NETAPPAGGREGATORID");//NO18N
        storageDeviceAsset.put("netapp_physical_disks", "NETAPPPHYSICALDISKID");//NO18N
        storageDeviceAsset.put("netapp_volumes", "NETAPPVOLUMEID");//NO18N

        snmpNetAppVolume.put("volume_index", "VOLUMEINDEX");//NO18N
        snmpNetAppVolume.put("aggregator_name", "AGGREGATORNAME");//NO18N
        snmpNetAppVolume.put("name", "VOLUMENAME");//NO18N
        snmpNetAppVolume.put("status", "STATUS");//NO18N

        snmpNetAppPhysicalDisk.put("raid_group_id", "RAIDGROUPID");//NO18N
        snmpNetAppPhysicalDisk.put("raid_index", "RAIDINDEX");//NO18N
        snmpNetAppPhysicalDisk.put("raid_volume_id", "RAIDVOLUMEID");//NO18N
        snmpNetAppPhysicalDisk.put("bay", "BAY");//NO18N
        snmpNetAppPhysicalDisk.put("firmware_revision", "FIRMWAREREVISION");//NO18N
        snmpNetAppPhysicalDisk.put("model", "MODEL");//NO18N
        snmpNetAppPhysicalDisk.put("name", "DISKNAME");//NO18N
        snmpNetAppPhysicalDisk.put("serial_number", "SERIALNUMBER");//NO18N
        snmpNetAppPhysicalDisk.put("shelf", "SHELF");//NO18N
        snmpNetAppPhysicalDisk.put("status", "STATUS");//NO18N
        snmpNetAppPhysicalDisk.put("total_size", "TOTALSIZE");//NO18N
        snmpNetAppPhysicalDisk.put("type", "TYPE");//NO18N
        snmpNetAppPhysicalDisk.put("used_size", "USEDSIZE");//NO18N

        snmpNetAppAggregator.put("aggregator_index", "AGGREGATORINDEX");//NO18N
        snmpNetAppAggregator.put("name", "AGGREGATORNAME");//NO18N
        snmpNetAppAggregator.put("status", "STATUS");//NO18N

        snmpSecColProp.put("NetworkInfo", "ip_address");//NO18N
        snmpSecColProp.put("NetworkDeviceInterfaces", "index");//NO18N
        snmpSecColProp.put("SwitchPort", "index");//NO18N
        snmpSecColProp.put("PrinterInputSubUnits", "index");//NO18N
        snmpSecColProp.put("PrinterOutputSubUnits", "index");//NO18N
        snmpSecColProp.put("PrinterMarkerSubUnits", "index");//NO18N
        snmpSecColProp.put("PrinterMarkerSuppSubUnits", "index");//NO18N

        // Keys are lower-case info-table keys; two of them fill the asset's discovered serial
        // number and its IP address list.
        ciscoIpPhoneInfo.put("phonedn", "phone_dn");//NO18N
        ciscoIpPhoneInfo.put("apploadid", "app_load_id");//NO18N
        ciscoIpPhoneInfo.put("messagewaiting", "message_waiting");//NO18N
        ciscoIpPhoneInfo.put("bootloadid", "boot_load_id");//NO18N
        ciscoIpPhoneInfo.put("hardwarerevision", "hardware_revision");//NO18N
        ciscoIpPhoneInfo.put("javapoolfreememory", "pool_free_memory");//NO18N
        ciscoIpPhoneInfo.put("javaheapfreememory", "heap_free_memory");//NO18N
        ciscoIpPhoneInfo.put("systemfreememory", "system_free_memory");//NO18N
        ciscoIpPhoneInfo.put("udi", "unique_device_identifier");//NO18N
        ciscoIpPhoneInfo.put("hostname", "name");//NO18N
        ciscoIpPhoneInfo.put("serialnumber", "discovered_serial_number");//NO18N
        ciscoIpPhoneInfo.put("macaddress", "mac_addresses");//NO18N
        ciscoIpPhoneInfo.put("ipaddress", "ip_addresses");//NO18N
        ciscoIpPhoneInfo.put("timezone", "timezone");//NO18N

        hotfixInfo.put("description", "Description");//NO18N
        hotfixInfo.put("name", "HotFixID");//NO18N
        hotfixInfo.put("installed_by", "InstalledBy");//NO18N
        hotfixInfo.put("installed_on", "InstalledOn");//NO18N

        // StartTime, LastUsed, RunCount and RunTime come straight from each metering entry; only
        // the SID mapping is resolved.
        swMeteringInfo.put("start_used_time", "StartTime");
        swMeteringInfo.put("last_used", "LastUsed");
        swMeteringInfo.put("run_count", "RunCount");
        swMeteringInfo.put("run_time", "RunTime");
        swMeteringInfo.put("user", "SID");

        // A fresh map is created before each put, so no two UI entries share one map object.
        Map<String, String> columnData = new HashMap();
        columnData.put("display", "ae.cmdb.storage.firmware");
        columnData.put("type", "sdp.admin.customfields.text");
        firewallUI.put("FIRMWARE", columnData);

        columnData = new HashMap();
        columnData.put("display", "ae.cmdb.storage.firmware");
        columnData.put("type", "sdp.admin.customfields.text");
        videoEncoderUI.put("FIRMWARE", columnData);

        columnData = new HashMap();
        columnData.put("display", "sdp.inventory.asset.ips.hwversion");
        columnData.put("type", "sdp.admin.customfields.text");
        ipsUI.put("HARDWAREVERSION", columnData);

        columnData = new HashMap();
        columnData.put("display", "sdp.inventory.asset.ips.swversion");
        columnData.put("type", "sdp.admin.customfields.text");
        ipsUI.put("SOFTWAREVERSION", columnData);

        columnData = new HashMap();
        columnData.put("display", "ae.mdm.detailsPage.osVersion");
        columnData.put("type", "sdp.admin.customfields.text");
        ntpUI.put("OSVERSION", columnData);

        columnData = new HashMap();
        columnData.put("display", "ae.cmdb.source.systemtype");
        columnData.put("type", "sdp.admin.customfields.text");
        ntpUI.put("SYSTEMTYPE", columnData);

        columnData = new HashMap();
        columnData.put("display", "ae.cmdb.rack.footPrint");
        columnData.put("type", "sdp.admin.customfields.text");
        rackUI.put("FOOTPRINT", columnData);

        columnData = new HashMap();
        columnData.put("display", "ae.cmdb.datacentr.powerConsump");
        columnData.put("type", "sdp.admin.customfields.text");
        rackUI.put("POWERCONSUMPTION", columnData);

        columnData = new HashMap();
        columnData.put("display", "ae.cmdb.rack.units");
        columnData.put("type", "sdp.admin.customfields.text");
        rackUI.put("RACKUNITS", columnData);

        columnData = new HashMap();
        columnData.put("display", "ae.cmdb.rack.unitsUse");
        columnData.put("type", "sdp.admin.customfields.text");
        rackUI.put("RACKUNITSINUSE", columnData);

        columnData = new HashMap();
        columnData.put("display", "ae.cmdb.storage.firmware");
        columnData.put("type", "sdp.admin.customfields.text");
        upsUI.put("FIRMWAREVERSION", columnData);

        // Battery readings are typed as numbers, while the firmware entry above is text.
        columnData = new HashMap();
        columnData.put("display", "ae.cmdb.ups.battery.timeremaining");
        columnData.put("type", "ae.cmdb.newCIType.number");
        upsUI.put("BATTERYTIMEREMAINING", columnData);

        columnData = new HashMap();
        columnData.put("display", "ae.cmdb.ups.battery.voltage");
        columnData.put("type", "ae.cmdb.newCIType.number");
        upsUI.put("BATTERYVOLTAGE", columnData);

        columnData = new HashMap();
        columnData.put("display", "ae.cmdb.ups.battery.currentmetering");
        columnData.put("type", "ae.cmdb.newCIType.number");
        upsUI.put("BATTERYCURRENT", columnData);

        columnData = new HashMap();
        columnData.put("display", "ae.cmdb.ups.battery.capacity");
        columnData.put("type", "ae.cmdb.newCIType.number");
        upsUI.put("BATTERYCAPACITY", columnData);

        columnData = new HashMap();
        columnData.put("display", "asset.total.capacity");
        columnData.put("type", "ae.cmdb.newCIType.number");
        storageDeviceUI.put("TOTAL_CAPACITY", columnData);

        columnData = new HashMap();
        columnData.put("display", "ae.cmdb.source.manufact");
        columnData.put("type", "sdp.admin.customfields.text");
        storageDeviceUI.put("MANUFACTURER", columnData);

        columnData = new HashMap();
        columnData.put("display", "sdp.inventory.wsDetailView.hw.hdModelNo");
        columnData.put("type", "sdp.admin.customfields.text");
        storageDeviceUI.put("MODELNUMBER", columnData);

        columnData = new HashMap();
        columnData.put("display", "ae.cmdb.storeDevice.driveNos");
        columnData.put("type", "sdp.admin.customfields.text");
        storageDeviceUI.put("NOOFDRIVES", columnData);

        columnData = new HashMap();
        columnData.put("display", "ae.cmdb.storage.totaldisks");
        columnData.put("type", "sdp.admin.customfields.text");
        storageDeviceUI.put("TOTALDISKS", columnData);

        columnData = new HashMap();
        columnData.put("display", "ae.cmdb.storage.firmware");
        columnData.put("type", "sdp.admin.customfields.text");
        storageDeviceUI.put("FIRMWARE", columnData);

        columnData = new HashMap();
        columnData.put("display", "ae.cmdb.storage.osversion");
        columnData.put("type", "sdp.admin.customfields.text");
        storageDeviceUI.put("OSVERSION", columnData);

        columnData = new HashMap();
        columnData.put("display", "ae.cmdb.storage.allocateddisks");
        columnData.put("type", "sdp.admin.customfields.text");
        storageDeviceUI.put("ALLOCATEDDISKS", columnData);

        columnData = new HashMap();
        columnData.put("display", "ae.cmdb.storage.sparedisks");
        columnData.put("type", "sdp.admin.customfields.text");
        storageDeviceUI.put("SPAREDISKS", columnData);

        columnData = new HashMap();
        columnData.put("display", "ae.cmdb.storage.faileddisks");
        columnData.put("type", "sdp.admin.customfields.text");
        storageDeviceUI.put("FAILEDDISKS", columnData);

        columnData = new HashMap();
        columnData.put("display", "ae.cmdb.storage.volumes");
        columnData.put("type", "sdp.admin.customfields.text");
        storageDeviceUI.put("VOLUMES", columnData);

        columnData = new HashMap();
        columnData.put("display", "ae.cmdb.storage.aggregates");
        columnData.put("type", "sdp.admin.customfields.text");
        storageDeviceUI.put("AGGREGATES", columnData);

        columnData = new HashMap();
        columnData.put("display", "sdp.inventory.printer.serialNumber");
        columnData.put("type", "sdp.admin.customfields.text");
        printerUI.put("SERIALNUMBER", columnData);

        columnData = new HashMap();
        columnData.put("display", "ae.cmdb.router.numports");
        columnData.put("type", "ae.cmdb.newCIType.number");
        switchUI.put("NUMPORTS", columnData);

        columnData = new HashMap();
        columnData.put("display", "asset.flash.size");
        columnData.put("type", "ae.cmdb.newCIType.number");
        switchUI.put("FLASHSIZE", columnData);

        columnData = new HashMap();
        columnData.put("display", "sdp.inventory.asset.routerinfo.DRAMSize");
        columnData.put("type", "ae.cmdb.newCIType.number");
        switchUI.put("DRAMSIZE", columnData);

        columnData = new HashMap();
        columnData.put("display", "asset.nvram.size");
        columnData.put("type", "ae.cmdb.newCIType.number");
        switchUI.put("NVRAMSIZE", columnData);

        columnData = new HashMap();
        columnData.put("display", "sdp.inventory.asset.routerinfo.processorboardid");
        columnData.put("type", "sdp.admin.customfields.text");
        switchUI.put("PROCESSORBOARDID", columnData);

        columnData = new HashMap();
        columnData.put("display", "ae.cmdb.router.estimateBandwidth");
        columnData.put("type", "sdp.admin.customfields.text");
        switchUI.put("ESTIMATEDBW", columnData);

        columnData = new HashMap();
        columnData.put("display", "sdp.inventory.asset.routerinfo.OSVersion");
        columnData.put("type", "sdp.admin.customfields.text");
        switchUI.put("OSVERSION", columnData);

        columnData = new HashMap();
        columnData.put("display", "sdp.inventory.asset.routerinfo.CPU");
        columnData.put("type", "sdp.admin.customfields.text");
        switchUI.put("CPU", columnData);

        columnData = new HashMap();
        columnData.put("display", "sdp.inventory.workstations.listview.cpuTypeFilter");
        columnData.put("type", "sdp.admin.customfields.text");
        switchUI.put("CPUTYPE", columnData);

        columnData = new HashMap();
        columnData.put("display", "sdp.inventory.asset.routerinfo.configregister");
        columnData.put("type", "sdp.admin.customfields.text");
        switchUI.put("CONFIGREGISTER", columnData);

        columnData = new HashMap();
        columnData.put("display", "sdp.inventory.asset.routerinfo.firwareRevision");
        columnData.put("type", "sdp.admin.customfields.text");
        switchUI.put("FIRMWAREREVISION", columnData);

        columnData = new HashMap();
        columnData.put("display", "ae.cmdb.source.ios");
        columnData.put("type", "sdp.admin.customfields.text");
        switchUI.put("OSTYPE", columnData);

        columnData = new HashMap();
        columnData.put("display", "sdp.inventory.asset.routerinfo.OSVersion");
        columnData.put("type", "sdp.admin.customfields.text");
        routerUI.put("OSVERSION", columnData);

        columnData = new HashMap();
        columnData.put("display", "sdp.inventory.asset.routerinfo.firwareRevision");
        columnData.put("type", "sdp.admin.customfields.text");
        routerUI.put("FIRMWAREREVISION", columnData);

        columnData = new HashMap();
        columnData.put("display", "ae.cmdb.router.estimateBandwidth");
        columnData.put("type", "sdp.admin.customfields.text");
        routerUI.put("ESTIMATEDBW", columnData);

        columnData = new HashMap();
        columnData.put("display", "sdp.inventory.asset.routerinfo.CPU");
        columnData.put("type", "sdp.admin.customfields.text");
        routerUI.put("CPU", columnData);

        columnData = new HashMap();
        columnData.put("display", "sdp.inventory.asset.routerinfo.CPURevision");
        columnData.put("type", "sdp.admin.customfields.text");
        routerUI.put("CPUREVISION", columnData);

        columnData = new HashMap();
        columnData.put("display", "sdp.inventory.asset.routerinfo.configregister");
        columnData.put("type", "sdp.admin.customfields.text");
        routerUI.put("CONFIGREGISTER", columnData);

        columnData = new HashMap();
        columnData.put("display", "asset.applications.os.type");
        columnData.put("type", "sdp.admin.customfields.text");
        routerUI.put("OSTYPE", columnData);

        columnData = new HashMap();
        columnData.put("display", "asset.flash.size");
        columnData.put("type", "ae.cmdb.newCIType.number");
        routerUI.put("FLASHSIZE", columnData);

        columnData = new HashMap();
        columnData.put("display", "asset.nvram.size");
        columnData.put("type", "ae.cmdb.newCIType.number");
        routerUI.put("NVRAMSIZE", columnData);

        columnData = new HashMap();
        columnData.put("display", "sdp.inventory.asset.routerinfo.DRAMSize");
        columnData.put("type", "ae.cmdb.newCIType.number");
        routerUI.put("DRAMSIZE", columnData);
        
        // Keys are the scan type strings used throughout this class, such as Standalone audit,
        // Script scan and Automatic Scan; values are the trigger names. A scan type missing from
        // this map produces no trigger in history.
        OPERATION_TRIGGER_MAP.put("New scan", "new_scan");
        OPERATION_TRIGGER_MAP.put("Domain scan", "domain_scan");
        OPERATION_TRIGGER_MAP.put("Network scan", "network_scan");
        OPERATION_TRIGGER_MAP.put("Schedule scan", "schedule_scan");
        OPERATION_TRIGGER_MAP.put("Scan now", "scan_now");
        OPERATION_TRIGGER_MAP.put("List view scan", "list_view_scan");
        OPERATION_TRIGGER_MAP.put("Scan at boot", "scan_at_boot");
        OPERATION_TRIGGER_MAP.put("Standalone audit", "standalone_audit");
        OPERATION_TRIGGER_MAP.put("Automatic Scan", "automatic_scan");
        OPERATION_TRIGGER_MAP.put("Solarwinds Connector", "solarwinds_connector");
        OPERATION_TRIGGER_MAP.put("SCCM Connector", "sccm_connector");
        OPERATION_TRIGGER_MAP.put("Distributed asset Scan", "distributed_asset_scan");
        OPERATION_TRIGGER_MAP.put("Script scan", "script_scan");
    }

	/**
	 * Returns the constant RETAIN_USER_SITE, which is false. It is sent as retain_user_site
	 * alongside any scan-supplied site.
	 */
	public boolean getRetainUserSiteState(){
		return RETAIN_USER_SITE;
	}

	/** Returns true when scan-supplied Site should be applied to the resource. */
	private boolean shouldApplyScanSite(Long resourceId) {
        // Outcomes: without an MSP license, or when the license check itself fails, the site is
        // applied. With an MSP license, a new asset (null id) gets the site, an asset with an
        // owner does not, and a failed owner lookup also keeps the current site.
        boolean isMSP;
        try {
            isMSP = ServiceDeskUtil.getInstance().isMSPLicense();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to determine MSP license. Defaulting to non-MSP behaviour (apply scan Site).", e);
            isMSP = false;
        }

        if (!isMSP) {
            // Non-MSP: always apply scan Site (no owner check)
            LOGGER.log(Level.INFO, " Non-MSP build. Applying scan-supplied Site for resourceId={0} without owner check.", resourceId);
            return true;
        }

        // A null id means the asset is being created, so there is no owner to protect yet.
        if (resourceId == null) {
            return true;
        }
        try {
            // The owner check returns true only when a ResourceOwner row with a non-null owner id
            // is found.
            boolean hasOwner = isResourceHavingOwner(resourceId);
            LOGGER.log(Level.INFO, "resourceId={0}, hasOwner={1}. {2} scan-supplied Site.",new Object[]{resourceId, hasOwner, hasOwner ? "Skipping" : "Applying"});
            return !hasOwner;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Failed to check owner for resourceId "+resourceId+"do NOT overwrite Site" ,e);
            return false;
        }
    }

	
	/**
	 * Returns true only when the first ResourceOwner row joined to the resource has a non-null
	 * owner id. A null id returns false without running a query.
	 */
	private boolean isResourceHavingOwner(Long resId) throws Exception {
	    if (resId == null) {
	    	return false;
	    }
	    // Fetch the owner of the resource, if any
    	SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("Resources")); 
    	sqImpl.addSelectColumn(Column.getColumn("ResourceOwner", "RESOURCEOWNERID")); 
		String[] cols = new String[] { "RESOURCEID" }; 
		// The left join returns the resource even when it has no owner; containsTable then shows
		// whether any owner row came back.
		sqImpl.addJoin(new Join("Resources", "ResourceOwner", cols, cols, Join.LEFT_JOIN)); 
		sqImpl.setCriteria(new Criteria(Column.getColumn("Resources", "RESOURCEID"), resId, QueryConstants.EQUAL));
		DataObject astObjects = DataAccessUtil.getInstance().get(sqImpl); 
		if (astObjects.containsTable("ResourceOwner")) { 
        	Row resOwn = astObjects.getFirstRow("ResourceOwner"); 
        	if(resOwn != null &&  resOwn.get("RESOURCEOWNERID") != null) return true;
		}
        return false;
    }

	
	/**
	 * Entry point for a scan document. It reads identity fields into props, then takes the delta
	 * path when the document is marked as delta data and the full path otherwise. Both paths end
	 * in handleScanData and return the asset id; the method returns null when a Unix-like document
	 * has no hardware output.
	 */
	public Long handleXMLData(Document doc, String auditToken, String scanType, String scanMode, Boolean isRediscovery, 
			Long siteId, DiscoveryObject disObj) throws Exception{
		LOGGER.log(Level.INFO, "Inside handleXMLData method.");
		// props carries identity and context for handleScanData: workstation, serviceTag,
		// isDeltaScan, an optional dcJobId, scanMode, scanType, auditToken, siteId, isRediscovery
		// and otherAppId.
		HashMap props = new HashMap();
		String workstationName = XMLUtil.getInstance().getWorkstationName(doc);
		props.put("workstation",workstationName);
		String sTag = XMLUtil.getInstance().getServiceTag(doc);
		props.put("serviceTag",sTag);
		Boolean deltaXml = XMLUtil.getInstance().isDeltaData(doc);
		props.put("isDeltaScan", deltaXml);
		Long dcJobId = XMLUtil.getInstance().getDCJobId(doc);
		// dcJobId is stored only when present. handleScanData uses its presence both to look up
		// the job and to restore the thread user afterwards.
		if(dcJobId != null){
			props.put("dcJobId", dcJobId);
		}
		boolean isSDPScan = XMLUtil.getInstance().isSDPScan(doc);
		props.put("scanMode", scanMode);
    	props.put("scanType",scanType);
    	props.put("auditToken",auditToken);
		props.put("siteId", siteId);
		props.put("isRediscovery", isRediscovery);
		props.put("otherAppId", XMLUtil.getInstance().getOtherAppMachineId(doc));
		if(deltaXml){	//handle delta data
			Hashtable hardwareHtDel = new Hashtable();
			Hashtable softwareHtDel = new Hashtable();
			Hashtable specialScanHtDel = new Hashtable();
			Hashtable hotfixHtDel = new Hashtable();
			// Fills four tables: hardware nodes by operation, software by operation, flat identity
			// and agent values, and hotfixes by operation.
			constructDeltaHt(doc, hardwareHtDel, softwareHtDel, specialScanHtDel, hotfixHtDel);
			
			// The OS is also sent as an installed software row. Name and version come from its
			// UPDATED properties, and the first UPDATED entry of the key node supplies product key
			// and id.
			if(hardwareHtDel.get("OperatingSystem")!=null){
				Hashtable osHash = (Hashtable) hardwareHtDel.get("OperatingSystem");
				Hashtable updatedOsHash = (Hashtable) osHash.get("UPDATED");	
				Hashtable osKeyInfo = (Hashtable)hardwareHtDel.get("WindowsKey");
				Properties osKeyProp = null;
				if(osKeyInfo!=null && osKeyInfo.get("UPDATED")!=null && !((ArrayList)osKeyInfo.get("UPDATED")).isEmpty()) {
					osKeyProp = (Properties)((ArrayList)osKeyInfo.get("UPDATED")).get(0);
				}
				String osNameFromXML = (String)updatedOsHash.get("Name");
				String osVersionFromXML = (String)updatedOsHash.get("Version");
				if(osNameFromXML!=null) {
					// When the reconciliation map is not empty, the OS name is replaced by its
					// reconciled catalogue name so that it lines up with software names already
					// stored.
					HashMap<String, String> reconciledSwData = SoftwareUtil.getInstance().getReconciledSoftwareMap(new ArrayList<>(Collections.singletonList(osNameFromXML)));
					if(reconciledSwData!=null && !reconciledSwData.isEmpty()) {
						osNameFromXML = reconciledSwData.get(osNameFromXML);
					}
				}
				// The OS row is appended to the UPDATED software list. In handleScanData, an
				// UPDATED row whose name is not installed and whose category is Operating System
				// triggers the upgrade path, which deletes the old OS and adds the new one.
				ArrayList updatedSwList = new ArrayList();
				if((ArrayList)softwareHtDel.get("UPDATED")!=null){
					updatedSwList = (ArrayList)softwareHtDel.get("UPDATED");
				}			
				Properties osPropFromXML = new Properties();
				osPropFromXML.put("Name",osNameFromXML);
				if(osVersionFromXML != null){
					osPropFromXML.put("Version",osVersionFromXML);
				}	
				if(osKeyInfo!=null && !osKeyInfo.isEmpty()) {
					// Product key and id are copied only when both keys are present.
					if(osKeyProp!=null && osKeyProp.containsKey("ProductKey") && osKeyProp.containsKey("ProductID")) {
						osPropFromXML.put("ProductKey", osKeyProp.get("ProductKey"));
						osPropFromXML.put("ProductID", osKeyProp.get("ProductID"));
					}
				}
				// Fixed display values, which the software entity resolves to type, category and
				// usage.
				osPropFromXML.put("SOFTWARETYPEID","Managed");
				osPropFromXML.put("SOFTWARECATEGORYID","Operating System");
				osPropFromXML.put("SOFTWAREUSAGETYPEID","Frequently");
				// The manufacturer comes from a lower-case substring test on the OS name. A name
				// containing either of the two vendor words checked here gets that vendor; any
				// other name, such as a Linux distribution, gets Others.
				if(!osNameFromXML.toLowerCase().contains("microsoft") && !osNameFromXML.toLowerCase().contains("windows")){
					osPropFromXML.put("SWMANUFACTURERID","Others");
				}
				else{
					osPropFromXML.put("SWMANUFACTURERID","Microsoft Corporation");
				}
				updatedSwList.add(osPropFromXML);
				softwareHtDel.put("UPDATED", updatedSwList);	
			}
			// Maps a reconciled software name to its usage entries; generateSoftwareInputJson
			// attaches them by name.
			Hashtable<String,ArrayList> swMeteringHash = retrieveSoftwareMeteringData(doc);	//fetch metering xml install + usage
			
			// To display the Hyper-V details of the Delta scan, since this is handled only for Full XML. 
			ArrayList addedVmList= new ArrayList(); 
			// Delta documents list new VMs under the VirtualMachine ADDED operation, and only
			// those are promoted to a host VM list.
			if(hardwareHtDel.containsKey("VirtualMachine")){
				Hashtable<String,ArrayList> vmTable = (Hashtable)hardwareHtDel.get("VirtualMachine");
				if(vmTable.containsKey("ADDED")){
					addedVmList = vmTable.get("ADDED");
				}
			}
			// These three markers make handleScanData treat the machine as a host and process each
			// VM. handleScanData removes them from the delta table before the payload is built.
			if(addedVmList.size()!=0){
				hardwareHtDel.put("VMHost", true);
				hardwareHtDel.put("VMHostType", "HyperV");
				hardwareHtDel.put("VirtualMachines", addedVmList);
			}
			
			// The delta overload leaves hardwareHt and softwareLt null; handleScanData branches on
			// isDeltaScan from props to pick the right tables.
			return handleScanData(disObj,props,hardwareHtDel,softwareHtDel,specialScanHtDel,swMeteringHash,hotfixHtDel);

		}else{//handle full audit data

		/*
		 * Post process the Linux, Mac, HP-UX and SunOS scan data
		 */

		String osName = XMLUtil.getInstance().getOS(doc);
		LOGGER.log(Level.INFO, "osName parsed from Full xml is {0}", osName);
		// Unix-like documents go through the host-name based parsers only for Standalone audit,
		// Script scan, or documents flagged as SDP scans. Any other Unix-like document falls
		// through to the generic parser below.
		if(osName != null && ("Linux".equalsIgnoreCase(osName) || "Darwin".equalsIgnoreCase(osName) || 
				"HP-UX".equalsIgnoreCase(osName) || "SunOS".equalsIgnoreCase(osName))) {
			if((scanType != null && (scanType.equals("Standalone audit") || scanType.equals("Script scan"))) || isSDPScan) {
				Hashtable hwOutput =  XMLUtil.getInstance().getHWDataOfLinux(doc);
				if(hwOutput != null && hwOutput.size() > 0){
					// The output of the fully qualified hostname command is preferred over the
					// short hostname.
					String nodeName = (String)hwOutput.get("hostname -f");
					if(nodeName == null){
						nodeName = (String)hwOutput.get("hostname");
					}
					// modifyTheDataForLinuxScan reshapes the raw command output keyed by command
					// text; parseHWDataForLinux then produces the usual node table.
					Hashtable modifiedHwTable = com.adventnet.servicedesk.asset.discovery.NodeDiscovery.getInstance().modifyTheDataForLinuxScan(nodeName, hwOutput);
					// The Darwin value is relabeled so that OSIdentified and the software branch
					// below use the same label.
					if("Darwin".equalsIgnoreCase(osName)){
						osName = "Mac";
					}
					modifiedHwTable.put("OSIdentified", osName);
					Hashtable hwData = NodeDiscovery.parseHWDataForLinux(nodeName, modifiedHwTable);
					
						// process software
					ArrayList swList = null; 
					// Each OS family has its own software parser in TelnetHandler; any family not
					// matched by the first two tests takes the last branch.
					if("Mac".equalsIgnoreCase(osName)){
						swList = TelnetHandler.getInstance().getMacSoftwareList(nodeName, null, doc);
					}
					else if("Linux".equalsIgnoreCase(osName)|| "SunOS".equalsIgnoreCase(osName)){
						swList = TelnetHandler.getInstance().getSoftwareList(nodeName, doc);						
					}
					else{
						swList = TelnetHandler.getInstance().getHPUXSoftwareList(nodeName, null, doc);
					}
					// Uses the overload without OS properties or metering data.
					return handleScanData(disObj,props,hwData,swList,null,null);			
				}
				// Returns null rather than throwing when a Unix-like document carries no hardware
				// output.
				return null;
			}
		}
		
		Hashtable hardwareHt = XMLUtil.getInstance().getHardwareInfo(doc);  
		Properties osProp = new Properties();
		// getSoftwareInfo also fills osProp, which later supplies the OS product key and id.
		ArrayList softwareInfoList = DiscoveryUtil.getInstance().getSoftwareInfo(doc,osProp);	
			
		//adding os to InstalledSoftware
		OperatingSystemInfo osObjInfo  = (OperatingSystemInfo) hardwareHt.get("OperatingSystem");  
		// Builds the same OS-as-software row as the delta path, this time from OperatingSystemInfo
		// and the key values read into osProp.
		if(osObjInfo!=null) {
			String osNameFromXML = osObjInfo.getName();
			String osVersionFromXML = osObjInfo.getVersion();	
			if(osNameFromXML!=null) {
				HashMap<String, String> reconciledSwData = SoftwareUtil.getInstance().getReconciledSoftwareMap(new ArrayList<>(Collections.singletonList(osNameFromXML)));
				if(reconciledSwData!=null && !reconciledSwData.isEmpty()) {
					osNameFromXML = reconciledSwData.get(osNameFromXML);
				}
			}
			Properties osPropFromXML = new Properties();
			osPropFromXML.put("Name",osNameFromXML);
			if(osVersionFromXML != null){
				osPropFromXML.put("Version",osVersionFromXML);
			}
			if(!osProp.isEmpty()) {
				// Product key and id are copied only as a pair.
				if(osProp.containsKey("ProductKey") && osProp.containsKey("ProductID")) {
					osPropFromXML.put("ProductKey", osProp.get("ProductKey"));
					osPropFromXML.put("ProductID", osProp.get("ProductID"));
				}
			}
			osPropFromXML.put("SOFTWARETYPEID","Managed");
			osPropFromXML.put("SOFTWARECATEGORYID","Operating System");
			osPropFromXML.put("SOFTWAREUSAGETYPEID","Frequently");
			if(!osNameFromXML.toLowerCase().contains("microsoft") && !osNameFromXML.toLowerCase().contains("windows")){
				osPropFromXML.put("SWMANUFACTURERID","Others");
			}
			else{
				osPropFromXML.put("SWMANUFACTURERID","Microsoft Corporation");
			}
		
			softwareInfoList.add(osPropFromXML);
		}
		
		// Metering data is read for the full path exactly as for the delta path.
		Hashtable<String,ArrayList> swMeteringHash = retrieveSoftwareMeteringData(doc);	//fetch metering xml install + usage
		
		// Each VM is a Properties set with keys such as Name, VMName and VMIPAddress.
		ArrayList virtualMachines = new HyperVDiscovery().getVirtualMachines(doc);
		int vmSize = virtualMachines.size();
		
		// Skip excluded VMs and the VM that is the scanned host itself
		if (workstationName != null && vmSize > 0) {
			// The host's simple name is its first dot-separated label: hv01.corp.local gives hv01.
			// A VM whose name is excluded, or whose Name equals the simple name ignoring case, is
			// removed. i-- together with the refreshed vmSize keeps the loop on the element that
			// slid into the removed slot.
			String simpleName = workstationName.split("\\.")[0];
			for (int i = 0; i < vmSize; i++) {
				Properties vmProp = (Properties) virtualMachines.get(i);
				String name = (String) vmProp.get("Name");
				if (DiscoveryUtil.getInstance().isExcludeFromScan(name)) {
					virtualMachines.remove(i);
					i--;
					vmSize = virtualMachines.size();
				} else if (name.equalsIgnoreCase(simpleName)) {
					virtualMachines.remove(i);
					i--;
					vmSize = virtualMachines.size();
				}
			}
		}
		// Only a non-empty list marks the machine as a VM host; handleScanData reads these keys
		// back.
		if(virtualMachines.size()!=0){
			hardwareHt.put("VMHost", true);
			hardwareHt.put("VMHostType", "HyperV");
			hardwareHt.put("VirtualMachines", virtualMachines);
		}
		
		// The full path passes hardware, software, OS key properties and metering to
		// handleScanData.
		return handleScanData(disObj,props,hardwareHt,softwareInfoList,osProp,swMeteringHash);
	
	 }
	}

	
	
	//for processing the esxi scan data
	public  Long handleEsxiData(DiscoveryObject disObj,Hashtable ht,HashMap props) throws Exception{
		// Copies name and service tag from the Computer entry into props, because handleScanData
		// reads serviceTag from props, then tags the device type before the full-scan path runs.
		if(ht.containsKey("Computer")){
			ComputerSystemInfo csi = (ComputerSystemInfo)ht.get("Computer");
				props.put("workstation", csi.getName());
				props.put("serviceTag", csi.getServiceTag());
		}
		props.put("deviceType","vmware");
		return handleScanData(disObj,props,ht);
	}

	
	/**
	 * Finds or creates the asset for one VM reported by a host. Lookups run in order: instance
	 * UUID within the host, the guest's host name, the VM name, then a scan-level resource search.
	 * Conflicting matches throw, so the caller skips that VM. The chosen resource is scanned
	 * through handleScanData with a VM-only table; the method returns its id, or null when
	 * creating VMs is disabled.
	 */
	private  Long handleVMData(HashMap vmMetaProp,Properties vmProp) throws Exception{
		Long resourceId=null;
		Long hostId = null;			
		// handleScanData sets vmHost only when the host already has an id; without it the UUID
		// lookup is skipped.
		if(vmProp.getProperty("vmHost") != null){
			hostId = Long.valueOf(vmProp.getProperty("vmHost"));
		}
		
		// The UUID can arrive as VMElementId or as instanceUuid, depending on the source.
		String instanceUuid=(String)vmProp.get("VMElementId");
		if(instanceUuid == null){
			instanceUuid=(String)vmProp.get("instanceUuid");
		}
		String name=(String)vmProp.get("Name");
		// name and vmHostName both start as the guest's own host name from Name; VMName is the
		// hypervisor's label for the VM.
		String vmHostName=(String)vmProp.get("Name");
		String vmIPAddress=(String)vmProp.get("VMIPAddress");
		String vmName=(String)vmProp.get("VMName");
		Long wsIDByUUID = null;
		Long wsIDByVMHost = null;
		Long wsIDByVMIPAddress = null;
		Long wsIDByVMName = null;
		String wsNameInDB = null;
		boolean isAsset=false;	
		
		LOGGER.log(Level.INFO, "hostId :: {0} instanceUuid: {1}", new Object[]{hostId, instanceUuid});
		// A UUID identifies a VM only together with its host, so both must be present.
		if(instanceUuid!=null && !"".equals(instanceUuid) && hostId!= null){
			resourceId = ScanUtil.getInstance().getWorkstationIdForUuid(instanceUuid,hostId);
			wsIDByUUID = resourceId;
			LOGGER.log(Level.INFO, "wsID by instanceUuid: " + resourceId);
		}
		
		// Names flagged invalid are cleared, so a shared placeholder hostname cannot tie this VM
		// to an unrelated asset.
		if(DiscoveryUtil.getInstance().isInvalidName(vmHostName)){
			LOGGER.log(Level.INFO, "Invalid VMHostname found and ignored :: "+vmHostName);
			vmHostName = null;
			name = null;
		}
		
		if(vmHostName!=null && !"".equals(vmHostName)){
			wsIDByVMHost = ScanUtil.getInstance().getWorkstationId(vmHostName,null,Boolean.valueOf(true));
			LOGGER.log(Level.INFO, "wsID by HostName: " + wsIDByVMHost);
		}
		if(resourceId == null){
			resourceId = wsIDByVMHost;
		}		
		
		
		LOGGER.log(Level.INFO, "VMname: " + vmName);
		// This result is kept for the consistency check further down. When nothing has matched
		// yet, it is replaced by the VM-name lookup in DiscoveryUtil.
		wsIDByVMName = ScanUtil.getInstance().getWorkstationId(vmName,null,Boolean.valueOf(false));
		LOGGER.log(Level.INFO, "wsID by VMName: " +resourceId );
		if(resourceId==null){
			wsIDByVMName = DiscoveryUtil.getInstance().getWorkstationIdForVMName(vmName);
			resourceId = wsIDByVMName;
		}
		// Last resort: the scan-level resource search, by host name first and then by VM name.
		if(resourceId == null){
			if(vmHostName!=null && !"".equals(vmHostName)){
				resourceId=ScanUtil.getInstance().getResourceIdForScan(vmHostName,null,true);
			}
			if(resourceId == null){
				resourceId = ScanUtil.getInstance().getResourceIdForScan(vmName,null,false);
			}
			if(resourceId!=null){
				isAsset = true;
			}
			LOGGER.log(Level.INFO, "Resource ID of VM :: "+resourceId);
		}
			
			// A VM resolving to its own host's id would overwrite the host, so it is rejected.
			if(hostId != null && hostId.equals(resourceId)){
				String message = "Skipping this VM:"+vmName+" since there is an inconsistency. It matches the Virtual Host.\n ";
				throw new ServiceDeskException(message);
			}
			// When the UUID and the host name point at different assets, the VM is rejected with a
			// message naming both ids.
			if(wsIDByUUID!=null && wsIDByVMHost!=null && !wsIDByUUID.equals(wsIDByVMHost)){
				String message = "Skipping this VM:"+vmName+" since there is an inconsistency. It matches the workstation "+wsIDByUUID+
													" by InstanceUUID and matched the workstation "+wsIDByVMHost+" by vmHostName.";
				message = message+"This can be resolved by either adding "+vmHostName+" to Invalid VMHosts list or by deleting one of"+
													"the two workstations.\n";
				throw new ServiceDeskException(message);
			}
			// Without a UUID match, when name and host name find different assets, the host-name
			// match wins if its stored name is dotted, for example pc7.corp.local; otherwise the
			// VM-name match wins. The dotted name is remembered for the name expansion below.
			if(wsIDByUUID==null && wsIDByVMName!=null && wsIDByVMHost!=null && !wsIDByVMName.equals(wsIDByVMHost)){
				String wsNameByVMHostName = AssetUtil.getInstance().getWorkstationName(wsIDByVMHost);
				if(wsNameByVMHostName.contains(".")){
					wsNameInDB = wsNameByVMHostName;
					resourceId = wsIDByVMHost;	
				}else{					
					resourceId = wsIDByVMName;
				}
			}
			
			// A missing, blank or '-' Name falls back to VMName and is written back into vmProp,
			// so the VM's own name field uses it.
			if(name==null || "".equals(name) || "-".equals(name)){
				name = (String)vmProp.get("VMName");
				vmProp.put("Name", name);
			}
			LOGGER.log(Level.INFO, "Final name: " + name);
		
		DiscoveryObject disObj = null;
		if (resourceId==null){
			// When CREATE_ASSET_FOR_VM is the string false, unknown VMs are not created and null
			// is returned.
			if("false".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("CREATE_ASSET_FOR_VM","SCAN"))){
				return null;
			}
			// A short name gets one more exact lookup. A hit is returned immediately, without
			// scanning that asset.
			if(!name.contains(".")){
				resourceId = ScanUtil.getInstance().getWorkstationId(name,null,Boolean.valueOf(true));
				if(resourceId!=null){
					return resourceId;
				}
			}
			// A discovery object built from a name means the nested handleScanData adds a new
			// asset.
			disObj = new DiscoveryObject(name);
		}
		else{
			// A resource that has no workstation name is returned as is.
			if(AssetUtil.getInstance().getWorkstationName(resourceId)==null){
				// Returned without a nested scan.
				return resourceId;
			}
			// For an existing asset, a short name is expanded to the stored dotted name when it
			// equals that name's first label: vm7 with stored vm7.corp.local becomes
			// vm7.corp.local.
			if(!name.contains(".")){
				if(wsNameInDB == null){
				wsNameInDB = AssetUtil.getInstance().getWorkstationName(resourceId);
				}
				if(wsNameInDB.contains(".") && name.equals(wsNameInDB.split("\\.")[0])){
					name = wsNameInDB;
				}
			}
			LOGGER.log(Level.INFO, "Name after fqdn check : " + name);
			disObj = new DiscoveryObject(resourceId);
		}
		// The VM table holds only the VirtualMachine node and the VM flag. status is empty, so the
		// history JSON built in handleScanData carries no operation status for this VM.
		Hashtable hwHt = new Hashtable();
		hwHt.put("VirtualMachine",vmProp);
		hwHt.put("VM", true);
		hwHt.put("status", "");
		
		// Runs inside the host's handleScanData. The VM flag makes this nested call suspend the
		// host's transaction and run its own.
		return handleScanData(disObj,vmMetaProp,hwHt);	
	}

	
	/**
	 * Like handleEsxiData without the device type: it copies identity from Computer into props and
	 * passes the software list without OS properties or metering.
	 */
	public Long handleUnixData(DiscoveryObject disObj,HashMap props,Hashtable ht,ArrayList sl) throws Exception{
		if(ht.containsKey("Computer")){
			ComputerSystemInfo csi = (ComputerSystemInfo)ht.get("Computer");
				props.put("workstation", csi.getName());
				props.put("serviceTag", csi.getServiceTag());
		}
		return handleScanData(disObj,props,ht,sl, null, null);
	}

	
	/**
	 * Every overload fills the unused slots with null and calls the ten-argument handleScanData.
	 * Delta callers pass delHwHt, delSwHt, specialHt and hotfixHtDel in place of hardwareHt and
	 * softwareLt.
	 */
	public Long handleScanData(DiscoveryObject disObj,HashMap props,Hashtable hardwareHt, ArrayList softwareLt, Hashtable swMeteringHash) throws Exception {	
		return handleScanData(disObj,props,hardwareHt, softwareLt, null, null, null,null, swMeteringHash, null);
	}

	private Long handleScanData(DiscoveryObject disObj,HashMap props,Hashtable hardwareHt) throws Exception {
		return handleScanData(disObj,props,hardwareHt, null, null, null, null,null, null, null);
	}

	
	private Long handleScanData(DiscoveryObject disObj,HashMap props, Hashtable delHwHt,Hashtable delSwHt,Hashtable specialHt, Hashtable swMeteringHash, Hashtable hotfixHtDel) throws Exception{
		return handleScanData(disObj, props, null, null, null, delHwHt, delSwHt,specialHt, swMeteringHash, hotfixHtDel);
	}

	
	private Long handleScanData(DiscoveryObject disObj,HashMap props,Hashtable hardwareHt, ArrayList softwareLt,  Properties osProp, Hashtable swMeteringHash) throws Exception {
		return handleScanData(disObj,props,hardwareHt, softwareLt,  osProp, null, null,null, swMeteringHash, null);
	}

    /**
     * Processes the data of a computer scan: resolves the asset, updates its hardware, virtual machine,
     * software and service pack data, and commits or rolls back the surrounding transaction.
     */
    private Long handleScanData(DiscoveryObject disObj, HashMap props, Hashtable hardwareHt, ArrayList softwareLt, Properties osProp, Hashtable delHwHt, Hashtable delSwHt, Hashtable specialHt, Hashtable swMeteringHash, Hashtable hotfixHtDel) throws Exception {
        // Only VM scans use these. The caller's transaction is suspended into txnOld and a new one
        // is started; it is committed on success, rolled back on failure, and the old one is
        // resumed in finally.
        TransactionManager txnNew = null;
        Transaction txnOld = null;
        // A call with no helpdesk on the thread, such as a scheduled job, takes the user from the
        // current credential and loads the portal itself later; finally clears the thread locals
        // for it.
        boolean isSchedulerCall = MDHThreadLocal.getHelpdesk() == null;
        Long portalId = null;
        Long userId = null;
        Long oldUserIdFromThread = null;
        List<EntityEvent> currentScanEvents = new ArrayList<>();
        if (isSchedulerCall) {
            Credential cred = AuthUtil.getUserCredential();
            userId = cred == null ? null : cred.getUserId();
        }
        try {
            ComputerSystemInfo csi = null;
            OperatingSystemInfo osi = null;
            Boolean isOldAsset = false;
            String workstation = null;
            String serviceTag = null;
            // Only a service tag that isValidServiceTag accepts is used for matching.
            if(AssetUtil.getInstance().isValidServiceTag((String)props.get("serviceTag"))){
                serviceTag = (String)props.get("serviceTag");
            }
            Long siteId = (Long)props.get("siteId");
            Long sccmSiteId = null;
            Boolean isVMHost = null;
            String vmHostType = null;
            Boolean isVM = null;
            Long otherAppId = (Long)props.get("otherAppId");
            Long dcJobId = (Long)props.get("dcJobId");
            Boolean isDeltaScan = (Boolean)props.get("isDeltaScan");
            SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
            String auditComments = bnd.getString("sdp.asset.scan.inventory.success");
            // The scan type derived from the discovery object's type id wins, and props is the
            // fallback.
            String scanType = NodeDiscovery.getInstance().getDiscoveryConstantString(disObj.getScanTypeId());
            if(scanType == null) {
                scanType = (String)props.get("scanType");
            }
            String scanMode = null;
            String auditToken = (String) props.get("auditToken");
            // All entity definitions are loaded once and used to turn product type ids into API
            // names.
            DataObject entDob = ComponentTypeDO.getInstance().getDataObjectWithAllRecords();
            DataObject assetDO = null;
            JSONObject oldJson = new JSONObject();
            // The id of the SCAN operation source is compared below with the source that last
            // changed the asset's type.
            Long scanSourceId = getScanOperationSourceId("SCAN");
            Long oldProductTypeId = null;
            Long lastProdTypeModifiedSource = null;
            String oldProductType = null;
            Long discoveredPT = null;
            Long product = null;
            String apiURL = null;
            // For delta scans the host markers sit on delHwHt. isVM is read only from full tables,
            // so it stays null for delta scans.
            if(isDeltaScan != null && isDeltaScan){
               isVMHost = (Boolean)delHwHt.get("VMHost");
               vmHostType = (String)delHwHt.get("VMHostType"); 
            }
             else{
                isVMHost = (Boolean)hardwareHt.get("VMHost");
                vmHostType = (String)hardwareHt.get("VMHostType");
                isVM = (Boolean)hardwareHt.get("VM");
            }

            // Every delta document is in agent mode. For full documents, ScanAgentInfo's Agent
            // value either selects agent mode or, for the two connector agents, replaces scanType
            // and takes the audit token from the document.
            if(isDeltaScan != null && isDeltaScan){
                scanMode = "UEM Agent";
            } else if (hardwareHt.containsKey("ScanAgentInfo")) {
                try {
                    Properties scanProp = (Properties) hardwareHt.get("ScanAgentInfo");
                    String scanAgent = scanProp.getProperty("Agent");
                    if(scanAgent != null) {
                        if(scanAgent.equals("DC Agent") || scanAgent.equals("UEM Agent")) {
                            scanMode = "UEM Agent";
                        } else if (scanAgent.equals("SCCMConnector")) {
                            scanType = "SCCM Connector";
                            auditToken = (String) scanProp.get("AuditToken");
                        } else if (scanAgent.equals("Solarwinds Connector")) {
                            scanType = "Solarwinds Connector";
                            auditToken = (String) scanProp.get("AuditToken");
                        }
                    }
                } catch(Exception e) {
                    LOGGER.log(Level.INFO,"Scan mode not found in xml");
                }
            }
            // Agent scans without a job id are recorded as Automatic Scan. With a job id, the job
            // row supplies the audit token and scan type (Automatic Scan when either is missing),
            // and the job's user becomes the thread user; finally restores the previous user
            // because props holds dcJobId.
            if("UEM Agent".equals(scanMode)){
                if(dcJobId == null){
                    scanType = "Automatic Scan";
                } else {
                    SelectQuery selQuery = new SelectQueryImpl(Table.getTable("SDPJobsInfo"));
                    selQuery.addSelectColumn(Column.getColumn("SDPJobsInfo", "SDPJOBID"));
                    selQuery.addSelectColumn(Column.getColumn("SDPJobsInfo", "DCJOBID"));
                    selQuery.addSelectColumn(Column.getColumn("SDPJobsInfo", "USERID"));
                    selQuery.addSelectColumn(Column.getColumn("SDPJobsInfo", "AUDITTOKENID"));
                    selQuery.addSelectColumn(Column.getColumn("AuditTokens", "TOKENID"));
                    selQuery.addSelectColumn(Column.getColumn("AuditTokens", "AUDITTOKEN"));
                    selQuery.addSelectColumn(Column.getColumn("AuditTokens", "SCANTYPEID"));
                    selQuery.addJoin(new Join("SDPJobsInfo", "AuditTokens", new String[]{"AUDITTOKENID"}, new String[]{"TOKENID"}, Join.INNER_JOIN));
                    selQuery.setCriteria(new Criteria(Column.getColumn("SDPJobsInfo", "DCJOBID"), dcJobId, QueryConstants.EQUAL));
                    DataObject dob = DataAccessUtil.getInstance().get(selQuery);

                    // Saved so that finally can put the thread user back.
                    oldUserIdFromThread = MDHThreadLocal.getUserId();
                    if(dob.containsTable("SDPJobsInfo") && dob.getFirstRow("SDPJobsInfo").getLong("USERID")!= null){
                        MDHThreadLocal.setUserId(dob.getFirstRow("SDPJobsInfo").getLong("USERID"));
                    }

                    if(dob.containsTable("AuditTokens")){
                        Row r = dob.getFirstRow("AuditTokens");
                        auditToken = r.getString("AUDITTOKEN");
                        Long typeId = r.getLong("SCANTYPEID");
                        if(typeId != null){
                           scanType = NodeDiscovery.getInstance().getDiscoveryConstantString(typeId);
                        } else {
                            scanType = "Automatic Scan";
                        }
                    } else {
                        scanType = "Automatic Scan";
                    }

                }
            } else {
                scanMode = null;
            }

            

            // The name to match on: delta documents use FQDN, else Name, from specialHt; VM scans
            // use the discovery object's device name; full scans use the Computer name and resolve
            // the domain name to an id when the entry has none.
            Long existingWSID = null;
            try{
                if(isDeltaScan != null && isDeltaScan){
                    if(specialHt.containsKey("FQDN")){
                        workstation = (String)specialHt.get("FQDN");
                    } else if(specialHt.containsKey("Name")){
                        workstation = (String)specialHt.get("Name");
                    }
                }else if(isVM != null && isVM){
                    workstation = disObj.getDeviceName();
                }
                else{
                    csi = (ComputerSystemInfo) hardwareHt.get("Computer");
                    workstation = csi.getName();
                    String DomainName = csi.getDomainName();
                    if(DomainName != null && csi.getDomainId() == null){
                         Long domainId = CSVAssetUtil.getInstance().getDomainId(DomainName, true, true, props);
                         csi.setDomainId(domainId);
                    }
                }

            }catch(Exception e){
                LOGGER.log(Level.SEVERE, "Exception in computer node :");
                throw e;
            }
            DataObject dObj = null;
            Long wsIdForName = null;
            String wsToUpdate = null;
            String existingServiceTag = null;
            Boolean ValidServiceTag = false;
            Boolean isServiceTagCheck = false;
            Criteria stCriteria = null;
            // Name criteria are case-insensitive. For pc1.corp.local they match pc1.corp.local,
            // pc1, or any name like pc1.*; for pc1 they match pc1 or pc1.*. An IP address is
            // matched exactly.
            Criteria wsCriteria = new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONNAME"), workstation, QueryConstants.EQUAL, false);
            if(!ScanUtil.getInstance().isValidIp(workstation)){
                if(workstation.contains(".")){
                    StringTokenizer st = new StringTokenizer(workstation, ".");
                    if(st.hasMoreTokens()){
                        String simpleName = (String)st.nextElement();
                        simpleName = simpleName.trim();
                        wsCriteria = wsCriteria.or(new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONNAME"), simpleName, QueryConstants.EQUAL, false));
                        String fqdn = simpleName+".*";
                        wsCriteria = wsCriteria.or(new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONNAME"), fqdn, QueryConstants.LIKE, false));
                    }
                } else {
                    String fqdn = workstation+".*";
                    wsCriteria = wsCriteria.or(new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONNAME"), fqdn, QueryConstants.LIKE, false));
                }
            }

            // Names made of the workstation name followed by _old are also included in the
            // combined criteria.
            Criteria criforOldWS = new Criteria(Column.getColumn("SystemInfo","WORKSTATIONNAME"),workstation+"_old*",QueryConstants.LIKE,false);
            Criteria c = wsCriteria;
            c = c.or(criforOldWS);
            // A VM scan runs in its own transaction so that it can fail without undoing the host's
            // work.
            if (isVM != null && isVM) {
                txnOld = ResourcesUtil.getInstance().getUserTransaction().suspend();
                txnNew = ResourcesUtil.getInstance().getUserTransaction();
                txnNew.begin();
            }
            Boolean skipStOverrideIfVm = false;
            Boolean isVirtualMachine = false;
            if (csi != null) {
                // With SKIP_ST_OVERRIDE_IF_VM true (the default argument here), a machine that
                // reports itself as virtual is not matched by service tag.
                skipStOverrideIfVm = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("SKIP_ST_OVERRIDE_IF_VM", "ServiceTagOverride", "true"));
                isVirtualMachine = csi.getIsVirtualMachine()!=null?csi.getIsVirtualMachine():false;
            }
            // A tag is used for matching only when it is non-blank, not '-', does not contain the
            // virtual-platform word tested here, and the VM skip above does not apply.
            if(serviceTag != null && 
                !"".equals(serviceTag.trim()) && 
                !"-".equals(serviceTag.trim()) && 
                !serviceTag.toLowerCase().contains("vmware") && 
                !(skipStOverrideIfVm && isVirtualMachine)){
                LOGGER.log(Level.INFO, "Inside ServiceTag check for: " + serviceTag);
                ValidServiceTag = true;
                stCriteria = new Criteria(Column.getColumn("SystemInfo", "SERVICETAG"), serviceTag, QueryConstants.EQUAL, false);
                c = c.or(stCriteria);
                // One query fetches rows matching name, old name or tag. The rows are then
                // filtered in memory with each criteria separately, to tell tag matches from name
                // matches.
                dObj = DataAccessUtil.getInstance().get("SystemInfo", c);
                if(dObj != null && !dObj.isEmpty()){
                    existingWSID = (Long) dObj.getValue("SystemInfo", "WORKSTATIONID", stCriteria);
                    wsToUpdate = (String) dObj.getValue("SystemInfo", "WORKSTATIONNAME", stCriteria);

                    // Tag match: the asset holding this tag is reused. If a different asset holds
                    // the scanned name, that asset is renamed, because the two machines have
                    // swapped names.
                    if(existingWSID != null){
                        isServiceTagCheck = true;
                        LOGGER.log(Level.INFO, "wsId of serviceTag - " + serviceTag +" is " +existingWSID );
                        wsIdForName = (Long) dObj.getValue("SystemInfo", "WORKSTATIONID", wsCriteria);
                        if(wsIdForName != null && !wsIdForName.equals(existingWSID)){
                            LOGGER.log(Level.INFO, "wsId of Workstation - " + workstation +" is " +wsIdForName );
                            String newName = AssetUtil.getInstance().renameAsset(wsIdForName, workstation);
                            if(newName != null){
                                LOGGER.log(Level.INFO, workstation +" has been renamed as " + newName + ". Reason:This could have happened if the names of the machines "+ workstation +" and "+wsToUpdate+" were swapped in the network. This was identified while scanning the machine with name as "+workstation+" in the network which had the same service tag - "+ serviceTag);
                                AssetUtil.getInstance().addErrorLog(AssetUtil.getInstance().getErrorRow(workstation +" has been renamed as " + newName + ". Reason:This could have happened if the names of the machines "+ workstation +" and "+wsToUpdate+" were swapped in the network. This was identified while scanning the machine with name as "+workstation+" in the network which had the same service tag - "+ serviceTag + ".", "Inventory", ""));
                            }
                        }

                    } else {
                        // No tag match: a same-name asset with its own real tag is a different
                        // machine and is renamed, while a same-name asset with no usable tag is
                        // taken over.
                        LOGGER.log(Level.INFO, "serviceTag was not found in DB 2");
                        wsIdForName = (Long) dObj.getValue("SystemInfo", "WORKSTATIONID", wsCriteria);
                        if(wsIdForName != null){
                            LOGGER.log(Level.INFO, "wsId of Workstation - " + workstation +" is " +wsIdForName );
                            existingServiceTag = (String) dObj.getValue("SystemInfo", "SERVICETAG", wsCriteria);
                            if(existingServiceTag != null && !"".equals(existingServiceTag) && !"-".equals(existingServiceTag)){
                                LOGGER.log(Level.INFO, "same name exists on different physical machine(service tag)");
                                String newName = AssetUtil.getInstance().renameAsset(wsIdForName, workstation);
                                if(newName != null){
                                    LOGGER.log(Level.INFO, workstation +" has been renamed as " + newName + ". Reason: This could have happened when a old machine with name as "+ workstation +" has been removed and a new machine with the same name has been added. This could be identified as the name is identical where as the service tags ("+serviceTag+","+existingServiceTag+") are different");
                                    AssetUtil.getInstance().addErrorLog(AssetUtil.getInstance().getErrorRow(workstation +" has been renamed as " + newName + ". Reason: This could have happened when a old machine with name as "+ workstation +" has been removed and a new machine with the same name has been added. This could be identified as the name is identical where as the service tags ("+serviceTag+","+existingServiceTag+") are different.", "Inventory", ""));
                                }
                            } else {
                                LOGGER.log(Level.INFO, "existingServiceTag is null / not valid in DB");
                                existingWSID = wsIdForName;
                            }
                        }
                    }
                } else {
                    LOGGER.log(Level.INFO, "serviceTag was not found in DB 1");

                }
            } 
            // Still unmatched: with a valid tag only the name criteria decide, because the tag
            // search already failed; without one, the full criteria including _old names pick the
            // first row.
            if(existingWSID == null) {
                LOGGER.log(Level.INFO, "Entered non Service Tag checks");
                dObj = DataAccessUtil.getInstance().get("SystemInfo", c);

                if(dObj != null && !dObj.isEmpty()){
                    if(ValidServiceTag){
                        existingWSID = (Long) dObj.getValue("SystemInfo", "WORKSTATIONID", wsCriteria);
                    } else {
                        existingWSID = (Long) dObj.getValue("SystemInfo", "WORKSTATIONID", c);
                    }
                    LOGGER.log(Level.INFO, "serviceTag was not found in scan, wsIdForName " + existingWSID);
                }
            }
            if (existingWSID == null){
                // Final lookup by resource name.
                existingWSID = AssetUtil.getInstance().getResourceID(workstation);
            }
            
            // A delta document can only update, so it is rejected when no existing asset is found.
            if(isDeltaScan != null && isDeltaScan && existingWSID == null){
                LOGGER.log(Level.INFO, "In delta, unable to find machine");
                throw new ServiceDeskException("In delta, unable to find machine");
            }
            if(isSchedulerCall) {
                // The portal comes from the matched resource, otherwise from the thread, otherwise
                // the default helpdesk.
                if(existingWSID != null){
                    Criteria resourceCriteria = new Criteria(Column.getColumn("Resources","RESOURCEID"),existingWSID,QueryConstants.EQUAL);
                    DataObject resourceObj = DataAccessUtil.getInstance().get("Resources",resourceCriteria);
                    portalId = (Long)resourceObj.getValue("Resources", "HELPDESKID", resourceCriteria);
                }
                else{
                    portalId = MDHThreadLocal.getHelpdesk();
                    if(portalId == null) {
                        portalId = MDHSettings.getInstance().getDefaultHelpdeskId();
                    }
                }
                MDHThreadLocal.loadHelpdeskDetails(portalId);
                MDHThreadLocal.setUserId(userId);
            }
            // The scan token is created before the checks below, so a rejected scan still has a
            // token. For a new asset the token is stored without a resource id and filled in after
            // the add.
            Long scanTokenId = getOrGenerateToken(existingWSID, auditToken, scanType);
            if(existingWSID != null) {
                auditComments = bnd.getString("sdp.asset.scan.inventory.success.updated");
            }
            // A hardware table can override the comment and the status; VM tables set status to an
            // empty string.
            auditComments = hardwareHt != null && hardwareHt.containsKey("auditComment") ?  hardwareHt.get("auditComment").toString() : auditComments;
            String statusForHistory = hardwareHt != null && hardwareHt.containsKey("status") ?  hardwareHt.get("status").toString() : "COMPLETE";
            // -1 tells getAssetHistoryJson not to add a status code.
            JSONObject assetHistoryJson = getAssetHistoryJson(scanType, scanMode, isDeltaScan, statusForHistory, auditComments, -1, scanTokenId);
            boolean isLicenseExhausted = !AssetUtil.getInstance().isLicenseCountAvailable();
            // License exhaustion blocks only new assets; existing ones keep updating.
            if(existingWSID == null && isLicenseExhausted){
                LOGGER.log(Level.INFO, "Asset license maxed out");
                ServiceDeskException se = new ServiceDeskException();
                se.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_LICENSE_WSCOUNT_VIOLATION"));
                throw se;
            }
             //Workstation should not be excluded from Scan
            Boolean isExcludeFromScan = DiscoveryUtil.getInstance().isExcludeFromScan(workstation);
            // Exclusion by name applies to existing assets as well as new ones.
            if(isExcludeFromScan) {
              String deviceList = "Asset Excluded during standalone workstation audit: " + workstation;
              LOGGER.log(Level.INFO,deviceList);
              ServiceDeskException se = new ServiceDeskException();
                se.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_WS_EXCLUDED"));
                throw se;
            }
            Boolean isScanDisabled = false;
            // Only an existing asset can have scanning disabled.
            if(existingWSID != null){
                isScanDisabled = DiscoveryUtil.getInstance().isScanDisabled(existingWSID);
            }
            if (isScanDisabled) {
                ServiceDeskException se = new ServiceDeskException();
                se.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_STATE_SCAN_DISABLED"));
                throw se;
            }

            String model = null;
            String manufacturer = null;
            String osName = null;
            String chassis = null;

            if(existingWSID != null) {
                // For an existing asset, the current product type id and the source that last
                // changed it decide below whether the scan may change the type.
                assetDO = DataAccessUtil.getInstance().get("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), existingWSID, QueryConstants.EQUAL));
                oldProductTypeId = (Long) assetDO.getFirstRow("Resources").get("ENTITY_ID");
                lastProdTypeModifiedSource = (Long) assetDO.getFirstRow("Resources").get("PRODUCT_TYPE_LAST_MODIFIED_SOURCE");
                oldProductType = (String) entDob.getDataObject("EntityDefinition", new Criteria(Column.getColumn("EntityDefinition", "ENTITY_ID"), oldProductTypeId, QueryConstants.EQUAL)).getFirstRow("EntityDefinition").get("API_NAME");
            }
            // Model, manufacturer, chassis and OS name come only from full tables, so delta scans
            // always reach the keep-existing-type step below.
            if (isDeltaScan == null || !isDeltaScan) {
                if(hardwareHt.containsKey("Computer")){
                    manufacturer = csi.getManufacturer();
                    model = csi.getModel();
                    chassis = csi.getChassisType();
                }
                if(hardwareHt.containsKey("OperatingSystem")){
                    osi = (OperatingSystemInfo) hardwareHt.get("OperatingSystem");
                    osName = osi.getName();
                }
            }
            Properties discoveryProp = new Properties();
            // Properties that discovery criteria can test by name; ISHYPERVVMSALLOWED comes from
            // global config with a false fallback.
            discoveryProp.put("ISHYPERVVMSALLOWED", GlobalConfigUtil.getInstance().getGlobalConfigValue("ISHYPERVVMSALLOWED", "SCAN", "false"));
            if ( osName != null ) {
                discoveryProp.put("OSNAME", osName);
            }
            if ( serviceTag != null ){
                discoveryProp.put("SERVICETAG", serviceTag);
            }
            if ( chassis != null ) {
                discoveryProp.put("CHASSISTYPEID", chassis);
            }
            if ( isVM != null ) {
                discoveryProp.put("ISVM", isVM.toString());
            }
            if ( isVMHost != null ) {
                discoveryProp.put("ISVMHOST", isVMHost);
            }
            // The host type becomes one of two flag properties for the rules.
            if ("HyperV".equalsIgnoreCase(vmHostType)) {
                discoveryProp.put("ISHYPERV", "true");
            } else if ("vmware".equalsIgnoreCase(vmHostType)) {
                discoveryProp.put("ISESXI", "true");
            }

            // The first discovery rule whose formula matches gives the product type; null when
            // none matches.
            discoveredPT = discoverProductType(discoveryProp, csi, osi);

            // Without a model, an existing asset keeps its stored entity id.
            if(model == null && existingWSID != null){
                discoveredPT = AssetDOUtil.getInstance().getEntityID(existingWSID);
            }
            JSONObject hvJson = new JSONObject();
            // A host's vm_platform is named after its host type, or Others when none is known.
            if(isVMHost != null && isVMHost){
                if(vmHostType != null){
                    hvJson.put("name", (vmHostType));
                } else {
                    hvJson.put("name", "Others");
                }
            }
            HashMap<String, Boolean> transientMap = new HashMap<String, Boolean>();
            transientMap.put("FROM_SCAN", Boolean.TRUE);
            // Existing asset whose type was last set by something other than a scan, and which has
            // a model: an incompatible new type is applied only when MODIFY_TYPE_IF_INCOMPATIBLE
            // is true, otherwise the scan fails; a compatible type is ignored and the old type
            // stays.
            if(existingWSID != null && !scanSourceId.equals(lastProdTypeModifiedSource) && model != null){
                Boolean modifyType = false;

                if(!oldProductTypeId.equals(discoveredPT) && !ProductTypeEntityUtil.getInstance().isCompatibleForInstance(oldProductTypeId, discoveredPT)){
                    LOGGER.log(Level.INFO,"Old PT and New PT incompatible");
                    if ( !"true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("MODIFY_TYPE_IF_INCOMPATIBLE", "SCAN")) ){
                        ServiceDeskException se = new ServiceDeskException();
                        se.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_PRODUCTTYPE_PRODUCT_MISMATCH"));
                        throw se;
                    }
                    ServiceDeskUtil.getInstance().populateSystemLog("Scan", "Scan", "MODIFY_TYPE_IF_INCOMPATIBLE is true so PT is modified from " + oldProductTypeId + " to " + discoveredPT, "INFO", 2, 4);
                    modifyType = true;
                }else{
                    discoveredPT = oldProductTypeId;
                }
                // The product is looked up with flag true first. If that returns nothing, it is
                // requested again with flag false and the type. The product's own type must then
                // equal the chosen type or be compatible with it.
                JSONObject productJsonRes = AssetUtil.getInstance().getOrAddProduct(true, model, null, null);
                if(productJsonRes == null)
                {
                   productJsonRes = AssetUtil.getInstance().getOrAddProduct(false, model, null, discoveredPT);
                }
                if(productJsonRes != null){
                    product = productJsonRes.optLong("id");
                    Long productProdId = productJsonRes.getJSONObject("all_product_type").getLong("id");
                    if(!productProdId.equals(discoveredPT) && !ProductTypeEntityUtil.getInstance().isCompatibleForInstance(productProdId, discoveredPT)){
                        LOGGER.log(Level.INFO,"Product - PT incompatible {0} {1}",new Object[]{productProdId, discoveredPT});
                        ServiceDeskException se = new ServiceDeskException();
                        se.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_PRODUCTTYPE_PRODUCT_MISMATCH"));
                        throw se;
                    }
                }
                // invokeModifyType also receives the host platform JSON and the history JSON, so
                // the type change is recorded under this scan.
                if(modifyType){
                    ScanDataAPIUtil.getInstance().invokeModifyType(entDob,  product,  discoveredPT,  oldProductTypeId,  existingWSID, hvJson, transientMap, assetHistoryJson);
                }
            } else {
                // Blank model (null, empty or '-'): a new asset gets Unknown Workstation, while an
                // existing one reuses its stored component name and writes it back into csi.
                if(existingWSID == null && (model == null || model.trim().equals("") || model.trim().equals("-"))){
                    model = "Unknown Workstation";
                } else if(model == null || model.trim().equals("") || model.trim().equals("-")){
                    Table resTable = new Table("Resources");
                    SelectQuery query = new SelectQueryImpl(resTable);
                    Join compJoin = new Join("Resources", "ComponentDefinition",new String []{"COMPONENTID"} ,new String []{"COMPONENTID"},Join.LEFT_JOIN);
                    query.addJoin(compJoin);
                    Criteria cri = new Criteria(new Column("Resources", "RESOURCEID"), existingWSID, QueryConstants.EQUAL);
                    query.setCriteria(cri);
                    query.addSelectColumn(new Column("Resources", "*"));
                    query.addSelectColumn(new Column("ComponentDefinition", "*"));
                    DataObject productDobj = DataAccessUtil.getInstance().get(query);
                    if(productDobj!=null && !productDobj.isEmpty()){
                        if(productDobj.containsTable("ComponentDefinition")){
                            Row compRow = productDobj.getRow("ComponentDefinition");
                            if(compRow!=null){
                                Object compNameObj = compRow.get("COMPONENTNAME");
                                if(compNameObj!=null){
                                    String compNameFromDb = compNameObj.toString();
                                    if(compNameFromDb!=null && !compNameFromDb.trim().isEmpty() && !compNameFromDb.trim().equals("-")){
                                        model = compNameFromDb;
                                        if(csi!=null){
                                            csi.setModel(model);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                if(model != null){
                    // Same product lookup as above; here the second call also passes the scanned
                    // manufacturer.
                    JSONObject productJsonRes = AssetUtil.getInstance().getOrAddProduct(true, model, null, null);
                    if(productJsonRes != null){
                        product = productJsonRes.getLong("id");
                        Long productProdId = productJsonRes.getJSONObject("all_product_type").getLong("id");
                        if(!productProdId.equals(discoveredPT) && !ProductTypeEntityUtil.getInstance().isCompatibleForInstance(productProdId, discoveredPT)){
                            LOGGER.log(Level.INFO,"Product - PT incompatible {0} {1}",new Object[]{productProdId, discoveredPT});
                            ServiceDeskException se = new ServiceDeskException();
                            se.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_PRODUCTTYPE_PRODUCT_MISMATCH"));
                            throw se;
                        }
                    }else{
                        productJsonRes = AssetUtil.getInstance().getOrAddProduct(false, model, manufacturer, discoveredPT);
                        if(productJsonRes!=null){
                            product = productJsonRes.getLong("id");
                        }
                    }
                    // In this branch the type changes whenever it differs, with no compatibility
                    // gate.
                    if(existingWSID != null && !oldProductTypeId.equals(discoveredPT)){
                        ScanDataAPIUtil.getInstance().invokeModifyType(entDob,  product,  discoveredPT,  oldProductTypeId,  existingWSID, hvJson, transientMap, assetHistoryJson);
                    }
                }
            }
            // API name of the chosen type; the payload is sent to that entity.
            apiURL = (String)entDob.getValue("EntityDefinition", "API_NAME", new Criteria(Column.getColumn("EntityDefinition", "ENTITY_ID"), discoveredPT, QueryConstants.EQUAL));
            Entity assetEntity = Entity.getByName(apiURL);
            ArrayList virtualMachines = new ArrayList();
            // Host processing: each reported VM is matched or created as its own asset, and the
            // host's VM list is rewritten with those ids.
            if(isVMHost != null && isVMHost){
                Boolean hasVms = null;
                if(isDeltaScan != null && isDeltaScan){
                    hasVms = delHwHt.containsKey("VirtualMachines");
                } else {
                    hasVms = hardwareHt.containsKey("VirtualMachines");
                }
                if ( hasVms ) {

                    if(isDeltaScan != null && isDeltaScan){
                        virtualMachines = (ArrayList) delHwHt.get("VirtualMachines");
                    } else {
                        virtualMachines = (ArrayList) hardwareHt.get("VirtualMachines");
                    }
                    if(virtualMachines != null && virtualMachines.size() != 0){
                        JSONArray existingVms = null;
                        if(existingWSID != null) {
                            // The host's current VM rows, used to reuse the id already linked
                            // under the same VM name.
                            JSONObject vmJson = SDPAPIUtil.invokeListAPICall("asset_sub_virtual_machine", null, assetEntity.getPath()+"/"+existingWSID+"/"+"virtual_machines", MDHThreadLocal.getUserId(), true, false).er.getResultJSON(EntityOperation.GET);
                            JSONArray responseStatusArray = vmJson.getJSONArray("response_status");
                            JSONObject responseStatus = responseStatusArray.getJSONObject(0);
                            if("success".equals(responseStatus.getString("status"))){
                                existingVms = vmJson.<JSONArray>getJSONArray("virtual_machines");
                            }
                        }
                        // Example: host "esx1.corp" gives "esx1". A VM named "esx1" that
                        // isInvalidName does not flag is skipped.
                        String simpleNameHost = workstation.split("\\.")[0];
                        HashSet<String> vmHostNames = new HashSet<String>();
                        HashSet<String> vmIpList =  new HashSet<String>();
                        StringBuilder errorMessage = new StringBuilder();
                        // Each VM has its own try block. A rejected VM is logged and the loop goes
                        // on, and its entry stays in virtualMachines, which is stored back after
                        // the loop.
                        for (int i = 0; i < virtualMachines.size(); i++) {
                            try{
                                Properties vmProp = (Properties) virtualMachines.get(i);

                                if(existingWSID != null){
                                    // Tells handleVMData which host to match the UUID against.
                                    vmProp.put("vmHost", existingWSID.toString());
                                }

                                String name = (String)vmProp.get("Name");
                                String vmName = (String)vmProp.get("VMName");
                                String vmIPaddress= (String)vmProp.get("VMIPAddress");
                                // For names that isInvalidName does not flag, the first VM with that name
                                // in this scan is kept and any later one is skipped.
                                if(name!=null && !"".equals(name=name.trim())){
                                    if(!DiscoveryUtil.getInstance().isInvalidName(name))
                                    {
                                        if(name.equalsIgnoreCase(simpleNameHost))
                                        {
                                          {
                                            errorMessage.append("Skipping addition/update of the Virtual Machine as it have same simple name as that of its VMHost: ");
                                            errorMessage.append(vmName);
                                            throw new ServiceDeskException(String.valueOf(errorMessage));
                                          }
                                        }
                                        if(vmHostNames.size()>0 && vmHostNames.contains(name)){
                                            errorMessage.append("Skipping addition/update of the Virtual Machine ");
                                            errorMessage.append(vmName);
                                            errorMessage.append(" since it has the same VMHostname as that of ");
                                            errorMessage.append(name);
                                            errorMessage.append("Please add the VMHostName ");
                                            errorMessage.append(name);
                                            errorMessage.append(" to invalid vmhostnames list.\n");
                                            throw new ServiceDeskException(String.valueOf(errorMessage));
                                        }
                                        vmHostNames.add(name);
                                    }
                                }
                                // VMs that DiscoveryUtil reports as invalid are rejected before
                                // any lookup.
                                if(DiscoveryUtil.getInstance().isVirtualMachineValid(vmProp)==false){
                                    errorMessage.append("Skipping addition/update of the Virtual Machine having Name: ");
                                    errorMessage.append(name);
                                    errorMessage.append(" VMName ");
                                    errorMessage.append(vmName);
                                    errorMessage.append("Please add the VMIPAddress ");
                                    errorMessage.append(vmIPaddress);
                                    throw new ServiceDeskException(String.valueOf(errorMessage));
                                }
                                    // Carries site, scan type and scan mode into the nested scan
                                    // of the VM.
                                    HashMap vmMetaProp = new HashMap();
                                    if(siteId != null){
                                        vmMetaProp.put("siteId", siteId);
                                    }
                                    if ( scanType != null ) {
                                      vmMetaProp.put("scanType", scanType);
                                    }
                                    if ( scanMode != null ) {
                                      vmMetaProp.put("scanMode", scanMode);
                                    }
                                    // Returns the VM's asset id, or null when no asset was found
                                    // or created.
                                    Long vmId = handleVMData(vmMetaProp, vmProp);
                                    if ( vmId != null ) {
                                      // Reuse the id of a VM already mapped to this host under the same name
                                      boolean vmFound = false;
                                      // The first stored row whose vm_name equals this VMName
                                      // decides: its linked virtual_machine id is reused when
                                      // present, otherwise the resolved vmId is used. With no
                                      // matching row, vmId is used.
                                      if(existingVms != null){
                                        for(int existingVm =0;existingVm<existingVms.length();existingVm++){
                                          JSONObject existingVmObj = existingVms.getJSONObject(existingVm);
                                          String existingVmName = existingVmObj.optString("vm_name");

                                          if(existingVmName.equals(vmProp.get("VMName"))){
                                             vmFound = true;
                                          }

                                          if(vmFound){
                                            if(existingVmObj.optJSONObject("virtual_machine")!= null){
                                              // The linked id arrives as a string and is parsed.
                                              Long existingVmId = Long.parseLong((String)existingVmObj.optJSONObject("virtual_machine").opt("id"));
                                              vmProp.put("VirtualMachine",existingVmId);
                                              break;
                                            }else{
                                              vmProp.put("VirtualMachine",vmId);
                                              break;
                                            }
                                          }
                                        }

                                      }
                                      if(!vmFound){
                                        vmProp.put("VirtualMachine",vmId);
                                      }

                                      
                                      // If the VM was mapped to another host, remove it from that host's list
                                      SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("VMInfo"));
                                      // VMInfo records the host a VM belongs to. If it names a
                                      // different host, this VM is removed from that host's list
                                      // and that host is updated, so a VM is never listed under
                                      // two hosts.
                                      selectQuery.addSelectColumn(Column.getColumn("VMInfo", "*"));
                                      Criteria criteria = new Criteria(Column.getColumn("VMInfo", "WORKSTATIONID"), vmId, QueryConstants.EQUAL);
                                      selectQuery.setCriteria(criteria);
                                      DataObject vmDo = DataAccessUtil.getInstance().get(selectQuery);
                                      Long hostId = null;
                                      if ( vmDo != null && vmDo.containsTable("VMInfo") ) {
                                          Row vmRow = vmDo.getFirstRow("VMInfo");
                                          hostId = (Long) vmRow.get("HOSTID");
                                          
                                          if(!Objects.equals(existingWSID, hostId)){
                                            JSONObject vmJson = SDPAPIUtil.invokeListAPICall("asset_sub_virtual_machine", null, assetEntity.getPath()+"/"+hostId+"/"+"virtual_machines", MDHThreadLocal.getUserId(), true, false).er.getResultJSON(EntityOperation.GET);
                                                  JSONArray responseStatusArray = vmJson.getJSONArray("response_status");
                                                  JSONObject responseStatus = responseStatusArray.getJSONObject(0);
                                                  if("success".equals(responseStatus.getString("status"))){
                                                       JSONArray vms = vmJson.<JSONArray>getJSONArray("virtual_machines");
                                                       for(int j=0;j<vms.length();j++){
                                                         JSONObject vm = vms.getJSONObject(j);
                                                         if(vm.has("virtual_machine")){
                                                          JSONObject vmObj = vm.getJSONObject("virtual_machine");
                                                          if(vmId.equals(vmObj.getLong("id"))){
                                                             // Only the first row carrying the VM's id is
                                                             // removed.
                                                             vms.remove(j); 
                                                             break;
                                                          }
                                                         }
                                                       }
                                                  }
                                                  // The remaining rows are sent as the other host's
                                                  // complete VM list.
                                                  JSONArray vmJsonInside = vmJson.<JSONArray>getJSONArray("virtual_machines");
                                                  JSONObject inputData = new JSONObject();
                                                  inputData.put("virtual_machines",vmJsonInside);
                                                  HashMap<String,Boolean> transientObj = new HashMap<String,Boolean>();
                                                  transientObj.put("FROM_SCAN",Boolean.TRUE);
                                                   transientObj.put("SKIP_SYNC_RULE_EXECUTION", Boolean.TRUE);

                                                  
                                                  // Saved without running sync rules; its events join
                                                  // the scan's list and are triggered together after
                                                  // commit.
                                                  APIRequest updateReq = SDPAPIUtil.invokeUpdateAPI(assetEntity.getName(), hostId, assetEntity.getPath(), inputData, MDHThreadLocal.getUserId(), true, true, true, false,transientObj,false,false);
                                                  if(updateReq.er.getFinalStatus() == MessageType.SUCCESS){
                                                      LOGGER.log(Level.INFO,"VM override in VM Host - so removing the mapping of VM Info"+hostId);
                                                      currentScanEvents.addAll(ScanDataAPIUtil.getInstance().createEntityEventsFromQEvents(updateReq));
                                                  } else if (updateReq.er.getFinalStatus() == MessageType.FAILED) {
                                                    LOGGER.log(Level.INFO,"Operation : failed!");
                                                      ScanUtil.getInstance().printScannedInputData(inputData);
                                                      List<EntityMessages> errMsgs = updateReq.er.getMessages();
                                                      EntityMessages entityMsg = errMsgs.get(0);
                                                      List<Message> messages = entityMsg.getMessages();
                                                      if (messages.size() > 0) {
                                                          LOGGER.log(Level.SEVERE, "Error message in API : "+String.valueOf(entityMsg.getMessages().get(0).getMessageJSON()));
                                                          int errorCode = entityMsg.getMessages().get(0).getErrorCode();
                                                          throw new SDPAPIException(errorCode, entityMsg.getMessages().get(0).getMessageJSON());
                                                      }
                                                      throw new SDPAPIException(4004);
                                                  }
                                           }
                                       
                                      }
                                    }
                            }catch(Exception e) {
                            LOGGER.log(Level.SEVERE, "Error while adding a VM {0}", new Object[]{ e });
                            }
                        }
                        // Delta: the processed list replaces ADDED, and the three host markers are
                        // removed, because generateHardwareInputJsonDeltaScan casts every value in
                        // the table to Hashtable.
                        if(isDeltaScan != null && isDeltaScan){
                            Hashtable<String, ArrayList> innerTable = (Hashtable<String, ArrayList>) delHwHt.get("VirtualMachine");
                                if(innerTable.containsKey("ADDED")){
                                    innerTable.put("ADDED", virtualMachines);
                                }
                                delHwHt.remove("VMHost");
                                delHwHt.remove("VMHostType");
                                delHwHt.remove("VirtualMachines");
                        } else {
                            // Full: the list now carries VirtualMachine ids, which getVMInfo
                            // writes out.
                            hardwareHt.put("VirtualMachines", virtualMachines);
                        }
                    }
                }
            }

            JSONObject input_data = new JSONObject();
            if(isDeltaScan != null && isDeltaScan){
                // Delta payloads start from the stored asset, so that getProcessedDeltaDataArray
                // can merge changes into complete sub-lists.
                oldJson = getAssetJson(existingWSID, oldProductType);
                input_data = generateHardwareInputJsonDeltaScan(input_data, assetEntity, delHwHt, oldJson);
            }else{
                // Computer fields go in only for non-VM full scans; a VM's fields come from its
                // VirtualMachine node.
                if(isVM == null || (isVM != null && !isVM)){
                    getComputerInfo(csi, input_data, assetEntity, props);
                }
                input_data = generateHardwareInputJsonFullScan(input_data, assetEntity, hardwareHt);
            }

            // A host gets vm_platform. A full-scan non-host with no VMs that still has stored VMs
            // gets vm_platform, installed_vms and virtual_machines cleared to null.
            if (isVMHost != null && isVMHost ) {
                input_data.accumulate("vm_platform", hvJson);
            } else if ( isDeltaScan == null || !isDeltaScan ) {
                if(virtualMachines.isEmpty()){
                    JSONArray hasExistingVms = new JSONArray();
                    if(existingWSID != null) {
                        JSONObject vmJson = SDPAPIUtil.invokeListAPICall("asset_sub_virtual_machine", null, assetEntity.getPath()+"/"+existingWSID+"/"+"virtual_machines", MDHThreadLocal.getUserId(), true, false).er.getResultJSON(EntityOperation.GET);
                        JSONArray responseStatusArray = vmJson.getJSONArray("response_status");
                        JSONObject responseStatus = responseStatusArray.getJSONObject(0);
                        if("success".equals(responseStatus.getString("status"))){
                            hasExistingVms = vmJson.<JSONArray>getJSONArray("virtual_machines");
                        }
                    }
                    if(hasExistingVms != null && !hasExistingVms.isEmpty()){
                        input_data.accumulate("vm_platform", JSONObject.NULL);
                        input_data.accumulate("installed_vms", JSONObject.NULL);
                        input_data.accumulate("virtual_machines", JSONObject.NULL);
                    }
                }
            }
            // installed_vms is the size of the full-scan VM list (three VMs give 3), or for delta
            // scans the size of the stored virtual_machines list.
            if(hardwareHt != null && hardwareHt.get("VirtualMachines") != null){
                Long installedVMsCount =  Long.valueOf(((ArrayList) hardwareHt.get("VirtualMachines")).size());
                input_data.accumulate("installed_vms", installedVMsCount);
            } else if ( delHwHt != null && delHwHt.containsKey("VirtualMachine") && oldJson.has("virtual_machines")){
                 Long installedVMsCount = Long.valueOf((( (JSONArray)oldJson.get("virtual_machines")).length()));
                 input_data.accumulate("installed_vms", installedVMsCount);
            }

            // Set through setValueForField so that the product is wrapped as a reference object.
            if ( product != null ) {
                setValueForField(assetEntity, assetEntity.getFieldByName("product"),product, input_data );
            }

            // History fields travel inside the asset payload itself.
            for(String key:assetHistoryJson.keySet()){
                input_data.put(key, assetHistoryJson.get(key));
            }
            LOGGER.log(Level.INFO, "handleScanData :: workstation={0}, existingWSID={1}, scan siteId={2}", new Object[]{workstation, existingWSID, siteId});
            // A null site in the scan leaves the asset's site untouched; otherwise
            // shouldApplyScanSite decides.
            if (siteId == null) {
                LOGGER.log(Level.INFO, "handleScanData :: siteId is null");
            } else {
                if (shouldApplyScanSite(existingWSID)) {
                    JSONObject siteJson = new JSONObject();
                    siteJson.put("id", siteId);
                    input_data.accumulate("site", siteJson);
                    input_data.put("retain_user_site", getRetainUserSiteState());
                    LOGGER.log(Level.INFO, "handleScanData :: APPLIED scan Site={0} for resourceId={1} (RETAIN_USER_SITE={2}).", new Object[]{siteId, existingWSID, getRetainUserSiteState()});
                } else {
                    LOGGER.log(Level.INFO, "handleScanData :: SKIPPED scan Site={0} for resourceId={1} because owner is assigned.", new Object[]{siteId, existingWSID});
                }
            }
            String workstationFinal = null;
            APIRequest addReq = null;
            EntityOperation operation = null;
            // FROM_SCAN marks the scan origin. Sync rules are skipped for each save and run once
            // at the end from currentScanEvents.
            HashMap transientObj = new HashMap();
            transientObj.put("FROM_SCAN",Boolean.TRUE);
            transientObj.put("SKIP_SYNC_RULE_EXECUTION", Boolean.TRUE);
            if ( existingWSID != null ) { // asset already there.
                isOldAsset = true;
                //Update the asset
                LOGGER.log(Level.INFO, "Going to Update Asset :  {0}", workstation);
                operation = EntityOperation.UPDATE;
                // fillRefEntityIDs runs on the payload with the asset's API name before the update
                // is sent.
                ScanDataAPIUtil.getInstance().fillRefEntityIDs(existingWSID,input_data, apiURL);
                addReq  = SDPAPIUtil.invokeUpdateAPI(apiURL, existingWSID, assetEntity.getPath(), input_data, MDHThreadLocal.getUserId(), true, true, true,false, transientObj, false, false);
            } else {
                isOldAsset = false;
                //Add the asset.
                LOGGER.log(Level.INFO, "Going to Add Asset : {0}", workstation);
                operation = EntityOperation.ADD;
                addReq = SDPAPIUtil.invokeAddAPI(apiURL, assetEntity.getPath(), input_data, MDHThreadLocal.getUserId(), true, true, true, false, transientObj, false, false);
            }
            // On success the returned id and name replace the local values, which is how a new
            // asset gets its id. On failure the first API message's code is thrown, or 4004 when
            // there is no message.
            JSONObject responseObj = addReq.er.getResultJSON(operation);
            if(addReq.er.getFinalStatus() == MessageType.SUCCESS){
                responseObj = responseObj.getJSONObject(assetEntity.getName());
                existingWSID = responseObj.getLong("id");
                workstationFinal = responseObj.getString("name");
                 currentScanEvents.addAll(ScanDataAPIUtil.getInstance().createEntityEventsFromQEvents(addReq));
                LOGGER.log(Level.INFO, "Operation : {0} on {1} : {2} - {3} completed successfully!", new Object[]{operation.name(), assetEntity.getName(), existingWSID, workstationFinal});
            } else if (addReq.er.getFinalStatus() == MessageType.FAILED) {
                //Message is provided in logger level INFO.
                LOGGER.log(Level.INFO, "Operation : {0} on {1} : {2} has failed!", new Object[]{operation.name(), assetEntity.getName(), workstation});
                ScanUtil.getInstance().printScannedInputData(input_data);
                List<EntityMessages> errMsgs = addReq.er.getMessages();
                    EntityMessages entityMsg = errMsgs.get(0);
                    List<Message> messages = entityMsg.getMessages();
                    if (messages.size() > 0) {
                        LOGGER.log(Level.SEVERE, "Error message in API : "+String.valueOf(entityMsg.getMessages().get(0).getMessageJSON()));
                        int errorCode = entityMsg.getMessages().get(0).getErrorCode();
                        throw new SDPAPIException(errorCode, entityMsg.getMessages().get(0).getMessageJSON());
                    }
                throw new SDPAPIException(4004);
            }
            // The domain link row is added only when the asset has no SystemInfoDomain row yet.
            if(csi != null) {
                Long domainId = csi.getDomainId();
                if(domainId != null){
                    c = new Criteria(Column.getColumn("SystemInfoDomain", "WORKSTATIONID"), existingWSID, QueryConstants.EQUAL, false);
                    Long availableWsId = (Long) DBUtilities.getInstance().getResultObject("SystemInfoDomain", c, "WORKSTATIONID");
                    if(domainId != null && availableWsId == null){
                        Row sidRow = new Row("SystemInfoDomain");
                        sidRow.set("DOMAINID", domainId);
                        sidRow.set("WORKSTATIONID", existingWSID);
                        DataObject diDO = ResourcesUtil.getInstance().constructDataObject();
                        diDO.addRow(sidRow);
                        ResourcesUtil.getInstance().add(diDO);
                    }
                }
            }

            //software & service_pack update
            String assetURL = (String)entDob.getDataObject("EntityDefinition", new Criteria(Column.getColumn("EntityDefinition", "ENTITY_ID"), discoveredPT, QueryConstants.EQUAL)).getFirstRow("EntityDefinition").get("API_PLURAL_NAME");
            String url = assetURL+"/"+existingWSID+"/"+"softwares";
            // alreadyInstalled maps name to installation id. alreadyInstalled2 maps installation
            // id to name; matched ids are removed from it, so the leftovers become uninstalls.
            // alreadyInstalledSoftwareIds maps name to catalogue software id.
            // manuallyInstalledSoftwareIds lists rows with ADDEDBY set, which are never deleted.
            HashMap<String, Long> alreadyInstalled = new HashMap<String, Long>();
            HashMap<Long, String> alreadyInstalled2 = new HashMap<Long, String>();
            HashMap<String, Long> alreadyInstalledSoftwareIds = new HashMap<String, Long>();
            ArrayList<Long> manuallyInstalledSoftwareIds = new ArrayList<Long>();
            DataObject alreadyInstalledDO = null;
            String oldOsName = null;
            if(isOldAsset){
                // One query loads every installation of the asset with its catalogue name,
                // category, key and usage; hasSoftwareDiff compares against the same rows later.
                SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareInfo"));
                sql.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"));
                sql.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREID"));
                sql.addSelectColumn(Column.getColumn("SoftwareInfo", "FILESIZE"));
                sql.addSelectColumn(Column.getColumn("SoftwareInfo", "FILEVERSION"));
                sql.addSelectColumn(Column.getColumn("SoftwareInfo", "LOCATION"));
                sql.addSelectColumn(Column.getColumn("SoftwareInfo", "FILECREATEDTIME"));
                sql.addSelectColumn(Column.getColumn("SoftwareInfo", "ADDEDBY"));
                sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
                sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME"));
                sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARECATEGORYID"));
                sql.addSelectColumn(Column.getColumn("SoftwareCategory", "SOFTWARECATEGORYID"));
                sql.addSelectColumn(Column.getColumn("SoftwareCategory", "SOFTWARECATEGORY"));
                sql.addSelectColumn(Column.getColumn("SWInstallationKeyInfo", "SOFTWAREINFOID"));
                sql.addSelectColumn(Column.getColumn("SWInstallationKeyInfo", "PRODUCTKEY"));
                sql.addSelectColumn(Column.getColumn("SWInstallationKeyInfo", "PRODUCTID"));
                sql.addSelectColumn(Column.getColumn("SWUsageInfo", "SOFTWAREINFOID"));
                sql.addSelectColumn(Column.getColumn("SWUsageInfo", "SOFTWAREUSAGETYPEID"));
                sql.addSelectColumn(Column.getColumn("SWUsageTypes", "TYPEID"));
                sql.addSelectColumn(Column.getColumn("SWUsageTypes", "TYPENAME"));

                Join softJoin = new Join("SoftwareInfo", "SoftwareList", new String[]{"SOFTWAREID"}, new String[]{"SOFTWAREID"}, Join.INNER_JOIN);
                sql.addJoin(softJoin);

                Join softCategoryJoin = new Join("SoftwareList", "SoftwareCategory", new String[]{"SOFTWARECATEGORYID"}, new String[]{"SOFTWARECATEGORYID"}, Join.LEFT_JOIN);
                sql.addJoin(softCategoryJoin);

                Join swInstallationKeyInfoJoin = new Join("SoftwareInfo", "SWInstallationKeyInfo", new String[]{"SOFTWAREINFOID"}, new String[]{"SOFTWAREINFOID"}, Join.LEFT_JOIN);
                sql.addJoin(swInstallationKeyInfoJoin);

                Join swUsageInfoJoin = new Join("SoftwareInfo", "SWUsageInfo", new String[]{"SOFTWAREINFOID"}, new String[]{"SOFTWAREINFOID"}, Join.LEFT_JOIN);
                sql.addJoin(swUsageInfoJoin);

                Join swUsageTypeJoin = new Join("SWUsageInfo", "SWUsageTypes", new String[]{"SOFTWAREUSAGETYPEID"}, new String[]{"TYPEID"}, Join.LEFT_JOIN);
                sql.addJoin(swUsageTypeJoin);

                Criteria criteria = new Criteria(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), existingWSID, QueryConstants.EQUAL);
                sql.setCriteria(criteria);
                alreadyInstalledDO = DataAccessUtil.getInstance().get(sql);

                // The stored OS is the software row whose category is Operating System; the delta
                // upgrade path deletes it by this name.
                Row oldOsRow = alreadyInstalledDO.getRow("SoftwareList", new Criteria(Column.getColumn("SoftwareCategory", "SOFTWARECATEGORY"), "Operating System", QueryConstants.EQUAL), softCategoryJoin);
                if(oldOsRow != null)
                {
                    oldOsName = (String) oldOsRow.get("SOFTWARENAME");
                }
                if ( alreadyInstalledDO != null && alreadyInstalledDO.containsTable("SoftwareInfo")) {
                    Iterator iter = alreadyInstalledDO.getRows("SoftwareInfo");
                    while (iter.hasNext()) {
                        Row r = null;
                            r = (Row)iter.next();
                            if (r != null) {

                            Long sId = (Long)r.get("SOFTWAREINFOID");
                                Row s = alreadyInstalledDO.getRow("SoftwareList", r);
                            Long slId = (Long) s.get("SOFTWAREID");
                                String sName = (String)s.get("SOFTWARENAME");
                                // When two installations share a name, alreadyInstalled keeps the
                                // later id, while both ids stay in alreadyInstalled2.
                                alreadyInstalled.put(sName, sId);
                            alreadyInstalled2.put(sId, sName);
                                alreadyInstalledSoftwareIds.put(sName, slId);
                                if(r.get("ADDEDBY") != null){
                                manuallyInstalledSoftwareIds.add(sId);
                            }
                        }
                    }
                }
            }
            // The parent bean passed to the bulk calls carries the scan's history fields and the
            // saved asset; IS_FIRST_SCAN marks an add.
            NavigationInfo softwareNavInfo = new NavigationInfo(assetEntity, existingWSID, assetEntity.getFieldByName("softwares"), null);
            EntityBeanObject parentBean = softwareNavInfo.getParentBean();
            parentBean.put("operation_status", assetHistoryJson.opt("operation_status"));
            parentBean.put("operation_identifier", assetHistoryJson.optString("operation_identifier"));
            parentBean.put("operation_data_source_info", assetHistoryJson.opt("operation_data_source_info"));
            parentBean.put("operation_status_code", assetHistoryJson.opt("operation_status_code"));
            parentBean.put("operation_triggered_by", assetHistoryJson.opt("operation_triggered_by"));
            parentBean.put("history_description", assetHistoryJson.optString("history_description"));
            parentBean.put("workstation", responseObj);
            if ( EntityOperation.ADD.equals(operation) ) {
                parentBean.put("IS_FIRST_SCAN", true);
            }
            if(isDeltaScan != null && isDeltaScan){
                // Delta software is applied per operation key, in the Hashtable's iteration order.
                Iterator delIt = delSwHt.keySet().iterator();
                while(delIt.hasNext()){
                    JSONArray  soft_input_data=new JSONArray();
                    Object action = delIt.next();
                    ArrayList softDeltaLt = (ArrayList)delSwHt.get(action);
                    if(softDeltaLt != null && softDeltaLt.size() != 0){
                        soft_input_data = generateSoftwareInputJson(softDeltaLt, swMeteringHash);
                        // ADDED rows whose name is already installed are dropped.
                        if("ADDED".equals(action.toString())){
                            JSONArray toAdd = new JSONArray();
                            for(int j=0;j<soft_input_data.length();j++){
                                JSONObject softwareRow = soft_input_data.getJSONObject(j);
                                String softwareName = softwareRow.optJSONObject("software").optString("name");
                                if(!alreadyInstalled.containsKey(softwareName)){
                                    toAdd.put(softwareRow);
                                }
                            }
                            currentScanEvents.addAll(bulkSoftwareAdd(toAdd,url, softwareNavInfo));
                        } else if("UPDATED".equals(action.toString()) && (!alreadyInstalled.isEmpty())){
                            // UPDATED rows are matched by name and given their installation and
                            // software ids. Removing the id from alreadyInstalled2 makes a
                            // repeated name update only once: two UPDATED rows named Editor update
                            // a single installation.
                            JSONArray toUpdate = new JSONArray();
                            for(int j=0;j<soft_input_data.length();j++){
                                JSONObject softwareRow = soft_input_data.getJSONObject(j);
                                String softwareName = softwareRow.optJSONObject("software").optString("name");
                                if(alreadyInstalled.containsKey(softwareName)){
                                    if(alreadyInstalled2.containsKey(alreadyInstalled.get(softwareName))){
                                        softwareRow.optJSONObject("software").put("id",alreadyInstalledSoftwareIds.get(softwareName));
                                        softwareRow.put("id",alreadyInstalled.get(softwareName));
                                        toUpdate.put(softwareRow);
                                        alreadyInstalled2.remove(alreadyInstalled.get(softwareName));
                                    }
                                }
                                //if there is OS UPGRADE, then add new OS and delete the old OS in case of DELTA SCAN also
                                else if("Operating System".equalsIgnoreCase((softwareRow.optJSONObject("software").optJSONObject("category") == null ? "" : softwareRow.optJSONObject("software").optJSONObject("category").optString("name",""))))
                                {
                                    // OS upgrade: the stored OS installation is deleted and the
                                    // new OS row is added.
                                    ArrayList toDelete = new ArrayList();
                                    toDelete.add(alreadyInstalled.get(oldOsName));
                            Long[] uninstalledList = new Long[toDelete.size()];
                            uninstalledList = (Long[]) toDelete.toArray(uninstalledList);
                                    currentScanEvents.addAll(bulkSoftwareDelete(uninstalledList, url, softwareNavInfo));
                                    JSONArray toAdd = new JSONArray();
                                    toAdd.put(softwareRow);
                                    currentScanEvents.addAll(bulkSoftwareAdd(toAdd,url, softwareNavInfo));
                                }
                            }
                            currentScanEvents.addAll(bulkSoftwareUpdate(toUpdate,url, softwareNavInfo));
                        } else if("DELETED".equals(action.toString()) && (!alreadyInstalled.isEmpty())){
                            // DELETED rows are turned into installation ids by name; unknown names
                            // are ignored.
                            ArrayList toDelete = new ArrayList();
                            for(int j=0;j<soft_input_data.length();j++){
                                JSONObject softwareRow = soft_input_data.getJSONObject(j);
                                String softwareName = softwareRow.optJSONObject("software").optString("name");
                                if(alreadyInstalled.containsKey(softwareName)){
                                    toDelete.add(alreadyInstalled.get(softwareName));
                                }
                            }
                            Long[] uninstalledList = new Long[toDelete.size()];
                            uninstalledList = (Long[]) toDelete.toArray(uninstalledList);
                            currentScanEvents.addAll(bulkSoftwareDelete(uninstalledList, url, softwareNavInfo));
                        }
                    }
                }
            }
            else if ( isOldAsset && !alreadyInstalled.isEmpty() ){
                // Compare the scanned software with the software already recorded for the asset
                if(softwareLt != null && softwareLt.size() != 0){
                    // Full scan of an asset with stored software: unknown names are added, and
                    // known ones get their ids and are updated only when hasSoftwareDiff finds a
                    // change.
                    JSONArray  soft_input_data = generateSoftwareInputJson(softwareLt, swMeteringHash);
                    JSONArray toAdd = new JSONArray();
                    JSONArray toUpdate = new JSONArray();
                    for(int j=0;j<soft_input_data.length();j++){
                        JSONObject softwareRow = soft_input_data.getJSONObject(j);
                        String softwareName = softwareRow.optJSONObject("software").optString("name");
                        if(alreadyInstalled.containsKey(softwareName)){
                            //Skips duplicate entries of the same software
                            if(alreadyInstalled2.containsKey(alreadyInstalled.get(softwareName))){
                                softwareRow.optJSONObject("software").put("id",alreadyInstalledSoftwareIds.get(softwareName));
                                softwareRow.put("id",alreadyInstalled.get(softwareName));
                                if(hasSoftwareDiff(softwareRow, alreadyInstalledDO)){
                                    toUpdate.put(softwareRow);
                                }
                                alreadyInstalled2.remove(alreadyInstalled.get(softwareName));
                            }
                        }
                        else {
                            toAdd.put(softwareRow);
                        }
                    }
                    if (!toAdd.isEmpty()){
              currentScanEvents.addAll(bulkSoftwareAdd(toAdd, url, softwareNavInfo));
                    }
                    if (!toUpdate.isEmpty()) {
                        currentScanEvents.addAll(bulkSoftwareUpdate(toUpdate, url, softwareNavInfo));
                    }
                }
                // Stored installations the scan did not match are deleted unless they were added
                // manually. With an empty or missing software list nothing is matched, so every
                // non-manual installation is deleted.
                List<Long> uninstalledList = new ArrayList<Long>();
                for(Map.Entry<Long, String> set : alreadyInstalled2.entrySet()) {
                    //Excluding manually added software
                    Long softwareId = set.getKey();
                    if(!manuallyInstalledSoftwareIds.contains(softwareId)){
                        uninstalledList.add(softwareId);
                    }
                }
                if (!uninstalledList.isEmpty()) {
                    currentScanEvents.addAll(bulkSoftwareDelete(uninstalledList.toArray(new Long[0]), url, softwareNavInfo));
                }
            }
            else if(softwareLt != null && softwareLt.size() != 0){
                // New asset, or an asset without stored software: every row is added.
                JSONArray  soft_input_data= new JSONArray();
                soft_input_data = generateSoftwareInputJson(softwareLt, swMeteringHash);
                currentScanEvents.addAll(bulkSoftwareAdd(soft_input_data, url, softwareNavInfo));
            }

            String hotfixUrl = assetURL+"/"+existingWSID+"/"+"service_packs";
            ArrayList<String> existingServicePackNameList = new ArrayList<>();
            try{
               
            
                // Existing service pack names are read page by page, 100 rows per page.
                if ( isOldAsset && existingWSID != null ) {
                    JSONObject listInfo = new JSONObject();
                    JSONObject hotfixJson;
                    listInfo.put("get_total_count", true);
                    listInfo.put("row_count", 100);
                    int start_index = 0, totalCount = 0;
                    // start_index starts at 0 and grows by 100 while has_more_rows is true. 250
                    // packs are read at 0, 100 and 200, and the third page ends the loop.
                    while(start_index <= totalCount){
                        listInfo.put("start_index", start_index);
                        listInfo.put("fields_required", new JSONArray().put("service_pack.name"));
                        hotfixJson = SDPAPIUtil.invokeListAPICall("service_pack_installation", listInfo, assetEntity.getPath()+"/"+existingWSID+ "/service_packs", MDHThreadLocal.getUserId(), true, false).er.getResultJSON(EntityOperation.GET);
                        // A missing or non-success response throws into the catch below.
                        if(hotfixJson==null || hotfixJson.isEmpty() || !hotfixJson.has("response_status")){
                            LOGGER.log(Level.SEVERE, "Exception while hotfix json fetch");
                            throw new Exception("Exception while hotfix json fetch");
                        }
                        JSONArray responseStatusArray = hotfixJson.optJSONArray("response_status");
                        if(responseStatusArray == null || responseStatusArray.length()==0){
                            LOGGER.log(Level.SEVERE, "Empty response status in hotfix JSON");
                            throw new Exception("Exception while hotfix json fetch");
                        }
                        
                        String status = responseStatusArray.getJSONObject(0).optString("status","");
                        if(!"success".equals(status)){
                            LOGGER.log(Level.SEVERE, "Exception while hotfix json fetch");
                            throw new Exception("Exception while hotfix json fetch");
                        }
                        
                        
                        JSONArray servicePackJsonArr = hotfixJson.optJSONArray("service_packs");
                        if ( servicePackJsonArr != null ) {
                            for (int i = 0; i < servicePackJsonArr.length(); i++) {
                                JSONObject servicePackObject = servicePackJsonArr.getJSONObject(i);
                                    String name = servicePackObject.getJSONObject("service_pack").getString("name");
                                    existingServicePackNameList.add(name);
                            }
                        }
                        //LIST CALL PAGINATION DATA
                        JSONObject resultListJSON = hotfixJson.optJSONObject("list_info");
                        if(resultListJSON!=null){
                            totalCount = resultListJSON.optInt("total_count", 0);
                            boolean has_more_rows = resultListJSON.optBoolean("has_more_rows", false);
                            if(has_more_rows){
                                start_index += 100;
                            }else{
                                break;
                            }
                        }else{
                            break;
                        }
                    }
                }
                    
            }catch(Exception e){
                // A failed fetch is only logged; the comparison below then uses whatever names
                // were gathered.
                LOGGER.log(Level.SEVERE, "Exception while hotfix json: {0}", new Object[]{e});
            }
            
            NavigationInfo servicepackNavInfo = new NavigationInfo(assetEntity, existingWSID, assetEntity.getFieldByName("service_packs"), null);
            EntityBeanObject servicePackParentBean = servicepackNavInfo.getParentBean();
            servicePackParentBean.put("operation_status", assetHistoryJson.opt("operation_status"));
            servicePackParentBean.put("operation_identifier", assetHistoryJson.optString("operation_identifier"));
            servicePackParentBean.put("operation_data_source_info", assetHistoryJson.opt("operation_data_source_info"));
            servicePackParentBean.put("operation_status_code", assetHistoryJson.opt("operation_status_code"));
            servicePackParentBean.put("operation_triggered_by", assetHistoryJson.opt("operation_triggered_by"));
            servicePackParentBean.put("history_description", assetHistoryJson.optString("history_description"));
            if ( EntityOperation.ADD.equals(operation) ) {
                servicePackParentBean.put("IS_FIRST_SCAN", true);
            }
            // Delta hotfixes: only the ADDED operation is applied.
            if(isDeltaScan != null && isDeltaScan){
                Iterator hotDelIt = hotfixHtDel.keySet().iterator();
                while(hotDelIt.hasNext()){
                    Object action = hotDelIt.next();
                    ArrayList sservicePackDeltaLt = (ArrayList)hotfixHtDel.get(action);
                    if(sservicePackDeltaLt != null && sservicePackDeltaLt.size() != 0){
                        JSONArray servicepack_input_data = getProcessedHotfix(sservicePackDeltaLt);
                        if("ADDED".equals(action.toString())){
                            addHotFixData(servicepack_input_data, hotfixUrl, servicepackNavInfo);
                        }
                    }
                }
            }else{
                //A new asset.
                if(!isOldAsset ){
                    // A new asset gets every hotfix.
                    ArrayList HotFixList = (ArrayList) hardwareHt.get("HotFix");
                    JSONArray servicepack_input_data = getProcessedHotfix(HotFixList);
                    addHotFixData(servicepack_input_data, hotfixUrl, servicepackNavInfo);
                }
                //An Old asset data has come again while it has been existing.
                else{
                    ArrayList incomingServicePackList = (ArrayList) hardwareHt.get("HotFix");
                    if(incomingServicePackList != null){
                        // Incoming hotfixes whose HotFixID is already stored are removed from a
                        // copy: incoming A and B with A stored leaves B. The remainder is kept
                        // under the HotFixID key of hardwareHt and added.
                        ArrayList tempIncomingServicePackList = new ArrayList(incomingServicePackList);
                        //Remove from the incoming list the service packs already present for the asset
                        for(int i=0;i<incomingServicePackList.size();i++){
                            String hotfixId = ((Properties) incomingServicePackList.get(i)).getProperty("HotFixID");
                            if(existingServicePackNameList.contains(hotfixId)){
                                for(int j=0;j<tempIncomingServicePackList.size();j++){
                                    if(((Properties) tempIncomingServicePackList.get(j)).getProperty("HotFixID").equals(hotfixId)){
                                        tempIncomingServicePackList.remove(j);
                                        break;
                                    }
                                }
                            }
                        }
                        if(!tempIncomingServicePackList.isEmpty()){
                            hardwareHt.put("HotFixID", tempIncomingServicePackList);
                        }else{
                            hardwareHt.remove("HotFixID");
                        }
                        ArrayList HotFixList = (ArrayList) hardwareHt.get("HotFixID");
                        JSONArray servicepack_input_data = getProcessedHotfix(HotFixList);
                        // Nothing left means no add call.
                        if(servicepack_input_data.length()!=0){
                            addHotFixData(servicepack_input_data, hotfixUrl, servicepackNavInfo);
                        }
                    }
                }
            }

            if(otherAppId != null && existingWSID != null){
                // Mappings with the same other-app id and scan type that point at other resources
                // are deleted, so that id maps only to this asset.
                Criteria deviceIdCrit = new Criteria(Column.getColumn("Resources_OtherAppsMap", "OTHERAPPID"), otherAppId, QueryConstants.EQUAL);
                deviceIdCrit = deviceIdCrit.and(new Criteria(Column.getColumn("Resources_OtherAppsMap", "SCANTYPE"), NodeDiscovery.getInstance().getDiscoveryTypeConstant(scanType), QueryConstants.EQUAL));
                deviceIdCrit = deviceIdCrit.and(new Criteria(Column.getColumn("Resources_OtherAppsMap", "RESOURCEID"), existingWSID, QueryConstants.NOT_EQUAL));
                ResourcesUtil.getInstance().delete(deviceIdCrit);

                LOGGER.log(Level.INFO,"removed unwanted ID");
            }

            if(isServiceTagCheck){
                try{
                    // After a tag match with a differently named record, duplicate tags are
                    // updated only when the first labels differ: pc1.corp and pc1 share pc1 and
                    // skip the update, while pc1 and pc2 do not.
                    if(!workstation.equalsIgnoreCase(wsToUpdate)){
                        String currWsSimpleName = null;
                        StringTokenizer stCurrWsName = new StringTokenizer(wsToUpdate, ".");
                        if (stCurrWsName.hasMoreTokens()) {
                            currWsSimpleName = (String) stCurrWsName.nextElement();
                            currWsSimpleName = currWsSimpleName.trim();
                        }
                        String agentWsSimpleName = null;
                        StringTokenizer stAgentWsName = new StringTokenizer(workstation, ".");
                        if (stAgentWsName.hasMoreTokens()) {
                            agentWsSimpleName = (String) stAgentWsName.nextElement();
                            agentWsSimpleName = agentWsSimpleName.trim();
                        }

                        if(!currWsSimpleName.equals(agentWsSimpleName)){
                            ScanUtil.getInstance().updateDuplicateServiceTags(wsToUpdate, workstation, serviceTag, null);
                        }
                    }
                }catch(Exception e){
                    LOGGER.log(Level.SEVERE,"Exception occurred while try to update the duplicated service tags, so continue. {0}",new Object[]{e});
                }
            }
          // Points the asset's last audit at the history row written for this scan token.
          updateLastScanHistory(existingWSID, scanTokenId, true, disObj);
            if ( isDeltaScan != null ) {
                // Agent scan time is read from specialHt for delta scans and from hardwareHt for
                // full scans; paths whose props lack isDeltaScan skip it.
                if ( specialHt != null || hardwareHt != null ) {
                    updateLastAgentScanTime(existingWSID, isDeltaScan ? specialHt : hardwareHt);
                }
            }
            // A new asset's token was stored without a resource id, so the id is filled in now.
            if (!isOldAsset) {
                fillResourceIdForScanTokens(scanTokenId, existingWSID);
            }
            // Only the VM's own transaction is committed here.
            if(txnNew != null)
            {
               txnNew.commit();
            }
            try{
                // Sync rules run once, after the commit, with every event collected during this
                // scan. A failure is logged and the id is still returned.
                ScanDataAPIUtil.getInstance().triggerSyncRuleForScan(currentScanEvents);
            }catch(Exception e){
                LOGGER.log(Level.SEVERE, "Exception while triggering sync rule for scan {0}", new Object[]{e});
            }
            return existingWSID;
        } catch (Exception e) {
            // Any failure rolls back the VM transaction and is rethrown; the host's VM loop
            // catches it for that VM alone.
            LOGGER.log(Level.SEVERE, "Exception while handle scan data {0}", new Object[]{e});
            e.printStackTrace();
            if(txnNew != null)
            {
               txnNew.rollback();
            }
            throw e;
        }
        finally{
            // Scheduler calls clear the thread locals they loaded.
            if(isSchedulerCall) {
                MDHThreadLocal.remove();
            }
            if(txnOld != null)
            {
               ResourcesUtil.getInstance().getUserTransaction().resume(txnOld);
            }
            // The user swapped in for a job is restored.
            if(props.get("dcJobId") != null){
               MDHThreadLocal.setUserId(oldUserIdFromThread);
            }
        }
    }

	/**
	 * Writes one converted value into result and returns result; a null field leaves result
	 * unchanged. Memory values become {unit, value}: MB for flash_size and memory_reservation, KB
	 * for nvram_size, otherwise the field type's display form, so nvram_size 512 gives {unit: KB,
	 * value: 512}. Reference values become {name} or {id}, and dates become {value}. Grouped and
	 * dynamic fields go inside a holder object that is created on first use.
	 */
	public static JSONObject setValueForField(Entity destinationEntity, Field destinationField, Object currValue, JSONObject result) throws Exception{
		if (destinationField == null) return result;
		if(currValue == null){
			result.put(destinationField.getName(), JSONObject.NULL);
		}
		EntityTransformer transformer = destinationEntity.getTransformer();
		Object value = null;
		if(destinationField.getFieldType() == FieldType.MEMORY && currValue != null && !"".equals(currValue)){
			// A non-numeric memory value throws from Long.parseLong to the caller.
			Long curentValue = Long.parseLong(currValue.toString());
			JSONObject temp = new JSONObject();
			if(destinationField.getName().equals("flash_size") || destinationField.getName().equals("memory_reservation")){ // no i18n
				temp.put("unit", "MB"); // No I18N
				temp.put("value", curentValue); // No I18N
			} else if(destinationField.getName().equals("nvram_size")) {
				temp.put("unit", "KB"); // No I18N
				temp.put("value", curentValue); // No I18N
			} else {
				temp = (JSONObject)  destinationField.getFieldType().getValueToDisplay(curentValue, destinationField);
			}
			value = temp;
		}else {
			value = transformer.getValueToStore(destinationField, currValue);
			if(destinationField.getRefEntity() != null && value != null){
				JSONObject temp = new JSONObject();
				// Reference entities listed in NAME_REFER_FIELDS are referred to by name; all
				// others are referred to by id.
				if(ScanAPIConstants.NAME_REFER_FIELDS.contains(destinationField.getRefEntity().getName()))
				{
					temp.put("name", value); // No I18N
				}
				else
				{
					temp.put("id", value); // No I18N
				}
				value = temp;
			} else if(value != null && ((destinationField.getFieldType() == FieldType.DATE) || (destinationField.getFieldType() == FieldType.DATETIME))) {
				JSONObject temp = new JSONObject();
				temp.put("value", value); // No I18N
				value = temp;
			}
		}
		if(destinationField.getGroup() != null){
			String groupholder =  destinationField.getGroup();
			// The holder is reused, so several fields of one group collect in the same object.
			JSONObject holder = result.optJSONObject(groupholder) == null ? new JSONObject() : result.optJSONObject(groupholder);
			result.put(groupholder, holder);
			holder.put(destinationField.getName(), value);
		}else if(destinationField.isDynamicField()){
			String groupholder =  ((DynamicField)destinationField).getUdfHolder().getName();
			JSONObject holder = result.optJSONObject(groupholder) == null ? new JSONObject() : result.optJSONObject(groupholder);
			result.put(groupholder, holder);
			holder.put(destinationField.getName(), value);
		}else{
			if(currValue == ""){
				value = JSONObject.NULL;
			}
			result.put(destinationField.getName(),value);
		}
		return result;
	}

	
	/**
	 * Builds the full-scan payload by walking every key of the hardware table; each known node
	 * becomes a sub-list or top-level fields. An exception in one node is logged, and the
	 * remaining nodes still go in.
	 */
	public JSONObject generateHardwareInputJsonFullScan(JSONObject inputJson, Entity parentEntity, Hashtable ht) throws Exception{
		Boolean isVMHost = (Boolean)ht.get("VMHost");
		if(isVMHost == null) {
			isVMHost = false;
		}
		Boolean isVM = (Boolean)ht.get("VM");
		if(isVM == null) {
			isVM = false;
		}
		// Hashtable order is not fixed, which is why both port branches append to any ports array
		// already present.
		for (Enumeration<String> e = ht.keys(); e.hasMoreElements();) {
			String key = e.nextElement();
			try {
				if("Network".equals(key)){
					ArrayList list = (ArrayList) ht.get("Network");
					JSONArray netArr = getNetworkInfo(list);
					inputJson.put("network_adapters", netArr);	// No I18N
				}
				else if("OperatingSystem".equals(key)){
					OperatingSystemInfo osi = (OperatingSystemInfo)ht.get("OperatingSystem");
					getOSInfo(osi, inputJson, parentEntity);
				}
				else if("CPU".equals(key)){
					ArrayList list = (ArrayList) ht.get("CPU");
					JSONArray cpuList = getProcessedCPU(list);
					inputJson.put("processors", cpuList);		// No I18N
				}
				else if("MotherBoard".equals(key)){
					ArrayList list = (ArrayList) ht.get("MotherBoard");
					JSONArray motherboardList = getProcessedMotherboard(list);
					inputJson.put("motherboards", motherboardList);
				}
				else if("MemoryModule".equals(key)){
					ArrayList list =  (ArrayList)ht.get("MemoryModule");
					JSONArray ldList = getProcessedMemoryModule(list);
					inputJson.put("memory_modules", ldList);		// No I18N  
				} else if("HardDisk".equals(key)) {
					ArrayList list =  (ArrayList)ht.get("HardDisk");
					JSONArray hdList = getProcessedHardDisk(list);
					inputJson.put("hard_disks", hdList);		// No I18N 
				} else if("PhysicalDrive".equals(key)) {
					ArrayList list =  (ArrayList)ht.get("PhysicalDrive");
					JSONArray ldList = getProcessedPhysicalDrive(list);
					inputJson.put("physical_drives", ldList);		// No I18N 
				}else if("LogicDrive".equals(key)) {
					ArrayList list =  (ArrayList)ht.get("LogicDrive");
					JSONArray ldList = getProcessedLogicalDrive(list);
					inputJson.put("logical_drives", ldList);		// No I18N
				}else if("Printer".equals(key)) {
					ArrayList list = (ArrayList) ht.get("Printer");
					JSONArray prinList = getPrinterInfo(list);
					inputJson.put("printer_details", prinList);	// No I18N
				}else if("KeyBoard".equals(key)) {
					Properties prop = (Properties) ht.get("KeyBoard");
					JSONObject keyJson = new JSONObject();
					Entity refEntity = Entity.getByName("asset_sub_keyboard"); // No I18N
					for(Map.Entry<String, String> entry : keyboardInfo.entrySet()){
						setValueForField(refEntity,refEntity.getFieldByName(entry.getKey()), prop.getProperty(entry.getValue()),keyJson );
					}
					JSONArray keyArr = new JSONArray();
					if(keyJson != null && !keyJson.isEmpty()){
						keyArr.put(keyJson);
					}
					// An empty keyboard still writes an empty array here, unlike the delta path,
					// which leaves it out.
					inputJson.put("keyboards", keyArr);	// No I18N
				}else if("Mouse".equals(key)){
					Properties prop = (Properties) ht.get("Mouse");
					Entity refEntity = Entity.getByName("asset_sub_mouse"); // No I18N
					JSONArray mouseList = new JSONArray();
					JSONObject mouseInfo = new JSONObject();
					for(Map.Entry<String, String> entry : mouseInfoMap.entrySet()){
						setValueForField(refEntity,refEntity.getFieldByName(entry.getKey()), prop.getProperty(entry.getValue()),mouseInfo );
					}
					if(mouseInfo != null && !mouseInfo.isEmpty()){
						mouseList.put(mouseInfo);
					}
					inputJson.put("mouse_devices", mouseList);	// No I18N
				}else if("Monitor".equals(key)) {
					Object tempObj = ht.get("Monitor");
					if(tempObj != null){
						ArrayList list = new ArrayList();
						// A single monitor arrives as Properties and is wrapped in a list.
						if(tempObj.getClass().getName().equals("java.util.Properties")){
							list.add((Properties)tempObj);
						}else{
							list = (ArrayList) tempObj;
						}
						JSONArray monitorList = getProcessedMonitor(list);
						inputJson.put("monitors", monitorList);	// No I18N
					}
				}else if("VideoCard".equals(key)) {
					ArrayList list = (ArrayList) ht.get("VideoCard");
					JSONArray VCList = getProcessedVideoCard(list);
					inputJson.put("video_cards", VCList);	// No I18N
				}else if("SoundCard".equals(key)) {
					Properties prop = (Properties) ht.get("SoundCard");
					JSONObject soundJson = new JSONObject();
					Entity refSoEntity = Entity.getByName("asset_sub_sound_card"); // No I18N
					for(Map.Entry<String, String> entry : soundcardInfo.entrySet()){
						setValueForField(refSoEntity,refSoEntity.getFieldByName(entry.getKey()), prop.getProperty(entry.getValue()),soundJson );
					}
					JSONArray soArr = new JSONArray();
					if(soundJson != null && !soundJson.isEmpty()){
						soArr.put(soundJson);
					}
					inputJson.put("sound_cards", soArr);	// No I18N
				}else if("SerialPort".equals(key)) {
					// Serial and parallel ports share the ports field, whichever node comes first.
					JSONArray portList = inputJson.has("ports") ? inputJson.getJSONArray("ports") : new JSONArray(); // No I18N
					ArrayList list = (ArrayList) ht.get("SerialPort");
					JSONArray portList2 = getProcessedSerialPort(list);
					if(portList2 != null && portList2.length() > 0){
						int len = portList2.length();
						for(int j=0;j<len;j++){
							portList.put(portList2.optJSONObject(j));
						}
					}
					inputJson.put("ports", portList);	// No I18N
				}else if("ParallelPort".equals(key)) {
					JSONArray portList = inputJson.has("ports") ? inputJson.getJSONArray("ports") : new JSONArray(); // No I18N
					ArrayList list = (ArrayList) ht.get("ParallelPort");
					JSONArray portList2 = getProcessedParallelPort(list);
					if(portList2 != null && portList2.length() > 0){
						int len = portList2.length();
						for(int j=0;j<len;j++){
							portList.put(portList2.optJSONObject(j));
						}
					}
					inputJson.put("ports", portList);	// No I18N
				}else if("USB".equals(key)) {
					ArrayList list = (ArrayList) ht.get("USB");
					JSONArray USBList = getProcessedUSB(list);
					inputJson.put("usb_controllers", USBList);	// No I18N
				}else if("UsersAccount".equals(key)) {
					ArrayList list = (ArrayList) ht.get("UsersAccount");
					JSONArray userAccountList = getProcessedUserAccounts(list);
					inputJson.put("user_accounts", userAccountList);	// No I18N
				}else if("AgentTaskInfo".equals(key)) {
					ArrayList agentTaskInfoList = (ArrayList) ht.get("AgentTaskInfo");
					// Only the first AgentTaskInfo entry is used.
					Properties prop = (Properties) agentTaskInfoList.get(0);
					for(Map.Entry<String, String> entry : agentTaskInfo.entrySet()){
						setValueForField(parentEntity,parentEntity.getFieldByName(entry.getKey()), prop.get(entry.getValue()),inputJson );
					}
				}else if("Resources_Info".equals(key)){
					ArrayList list = (ArrayList<?>) ht.get("Resources_Info");
					if(list != null && list.size() != 0) {
						Properties prop = (Properties) list.get(0);
						for(Map.Entry<String, String> entry : resourcesInfo.entrySet()){
							setValueForField(parentEntity,parentEntity.getFieldByName(entry.getKey()), prop.get(entry.getValue()),inputJson );
						}
					}
				}else if("VirtualMachine".equals(key)){
					// VirtualMachine holds the VM's own data and is used only for VM tables; the
					// UUID falls back from VMElementId to instanceUuid.
					if(isVM) {
						Properties prop = (Properties) ht.get("VirtualMachine");
						for(Map.Entry<String, String> entry : vmInfo.entrySet()){
							if(entry.getKey().equals("instance_uuid")){ // No I18N
								Object instanceUuid = prop.get("VMElementId");
								if(instanceUuid == null){
									instanceUuid = prop.get("instanceUuid"); // No I18N
								}
								setValueForField(parentEntity,parentEntity.getFieldByName(entry.getKey()), instanceUuid,inputJson );
							}else{
								setValueForField(parentEntity,parentEntity.getFieldByName(entry.getKey()), prop.get(entry.getValue()),inputJson );
							}
						}
					}
				}else if("VirtualMachines".equals(key)) {
					// The VM list is written only for hosts.
					if(isVMHost) {
						ArrayList list = (ArrayList) ht.get("VirtualMachines");
						JSONArray vmArr = getVMInfo(list);
						inputJson.put("virtual_machines", vmArr);	// No I18N
					}
				}
			}
			catch(Exception e1) {
			    LOGGER.log(Level.SEVERE, "Exception in node: {0} : {1}", new Object[]{key, e1});
			    if("Computer".equals(key)) {
					throw new SDPAPIException(4004);
				}
			}
		}
		return inputJson;
	}

	
	/**
	 * Builds the delta payload from operation tables. Single-property nodes (normalProp) write
	 * top-level or one-element fields from their first operation only. List nodes (normalList)
	 * collect ADDED, DELETED and UPDATED lists and merge them with the stored asset through
	 * getProcessedDeltaDataArray. Nodes in neither set are ignored.
	 */
	public JSONObject generateHardwareInputJsonDeltaScan(JSONObject inputJson, Entity parentEntity, Hashtable delHwHt, JSONObject oldJson) throws Exception{
		HashSet normalList = new HashSet<String>(Arrays.asList("Monitor", "Network", "CPU", "MotherBoard","LogicDrive",
				"MemoryModule", "HardDisk", "PhysicalDrive", "Printer", "VideoCard", "SerialPort", "ParallelPort", "USB", "UsersAccount", "VirtualMachine"));

		HashSet normalProp = new HashSet<String>(Arrays.asList("Mouse", "KeyBoard", "SoundCard", "OperatingSystem", "Computer"));
		Enumeration<String> nodes = delHwHt.keys();
		Boolean isPortSecondSet = false; // set once the first port node's lists are stored
		Boolean isPortHandled = false; // set once both port nodes are merged and processed
		ArrayList addListPort = new ArrayList();
		ArrayList delListPort = new ArrayList();
		ArrayList updListPort = new ArrayList();
		while(nodes.hasMoreElements()){
			String node = nodes.nextElement(); // node may be Computer, OperatingSystem, KeyBoard, Monitor
			// Every value must be a Hashtable of operations, which is why handleScanData removes
			// its non-table host markers before this runs.
			Hashtable nodeValue = (Hashtable) delHwHt.get(node);
			Enumeration<String> operations = nodeValue.keys();
			ArrayList addList = new ArrayList();
			ArrayList delList = new ArrayList();
			ArrayList updList = new ArrayList();
			while(operations.hasMoreElements())	{
				String operation = operations.nextElement();
				if(normalProp.contains(node)){
					Properties prop = (Properties)nodeValue.get(operation);
					switch(node){
						case "Computer" : {
							ComputerSystemInfo csi = XMLUtil.getInstance().getComputerSystemInfo(prop);
							// Delta computer fields skip empty strings so they do not blank stored
							// values.
							getComputerInfo(csi, inputJson, parentEntity,null, true);
							break;
						}
						case "OperatingSystem" : {
							OperatingSystemInfo osi = XMLUtil.getInstance().getOperatingSystemInfo(prop);
							getOSInfo(osi, inputJson, parentEntity);
							break;
						}
						case "KeyBoard" : {
							JSONObject keyJson = new JSONObject();
							Entity refKeyEntity = Entity.getByName("asset_sub_keyboard"); // No I18N
							for(Map.Entry<String, String> entry : keyboardInfo.entrySet()){
								setValueForField(refKeyEntity,refKeyEntity.getFieldByName(entry.getKey()), prop.getProperty(entry.getValue()),keyJson );
							}
							if(keyJson != null && !keyJson.isEmpty()){
								JSONArray keyArr = new JSONArray();
								keyArr.put(keyJson);;
								inputJson.put("keyboards", keyArr);	// No I18N
							}
							break;
						}
						case "SoundCard" : {
							JSONObject soundJson = new JSONObject();
							Entity refSoEntity = Entity.getByName("asset_sub_sound_card"); // No I18N
							for(Map.Entry<String, String> entry : soundcardInfo.entrySet()){
								setValueForField(refSoEntity,refSoEntity.getFieldByName(entry.getKey()), prop.getProperty(entry.getValue()),soundJson );
							}
							if(soundJson != null && !soundJson.isEmpty()){
								JSONArray soArr = new JSONArray();
								soArr.put(soundJson);
								inputJson.put("sound_cards", soArr);	// No I18N
							}
							break;
						}
						case "Mouse" : {
							Entity refEntity = Entity.getByName("asset_sub_mouse"); // No I18N
							JSONArray mouseList = new JSONArray();
							JSONObject mouseInfo = new JSONObject();
							for(Map.Entry<String, String> entry : mouseInfoMap.entrySet()){
								setValueForField(refEntity,refEntity.getFieldByName(entry.getKey()), prop.getProperty(entry.getValue()),mouseInfo );
							}
							if(mouseInfo != null && !mouseInfo.isEmpty()){
								mouseList.put(mouseInfo);
							inputJson.put("mouse_devices", mouseList);	// No I18N
							}
							break;
						}
					}
					// only the first operation of a single-property node is processed
					break;
				}else if(normalList.contains(node)){
					if("ADDED".equals(operation)) {
						addList = (ArrayList) nodeValue.get(operation);
					}else if("DELETED".equals(operation)) {
						delList = (ArrayList) nodeValue.get(operation);
					}else if("UPDATED".equals(operation)) {
						updList = (ArrayList) nodeValue.get(operation);
					}
				}
			}	
			if(normalList.contains(node)){
				// The first port node's lists are held and the loop moves on; when the second port
				// node arrives, both are merged and processed once.
				if(xmlToEntity.get(node).equals("ports")){ // No I18N
					if(!isPortSecondSet){
						addListPort = addList;
						updListPort = updList;
						delListPort = delList;
						isPortSecondSet = true;
						continue;
					}else {
						addList.addAll(addListPort);
						updList.addAll(updListPort);
						delList.addAll(delListPort);
						isPortHandled = true;
					}
				}
				// Null means no change for this node, so its field is left out and the stored
				// value stays.
				JSONArray resArr = getProcessedDeltaDataArray(node, addList, delList, updList, oldJson);
				if(resArr != null && resArr.length()>0) {
					inputJson.put(xmlToEntity.get(node), resArr);
				}
			}
		}
		// A lone port node is processed here, after the loop. With no port node the three lists
		// are empty and nothing is written.
		if(!isPortHandled) {
			JSONArray resArr = getProcessedDeltaDataArray("ParallelPort",addListPort, delListPort, updListPort, oldJson); 
			if(resArr != null && resArr.length() > 0){
				inputJson.put("ports", resArr);// No I18N
			}
			
		}
		return inputJson;
	}



	/**
	 * Rebuilds a full sub-list from the stored one. Adds with a new identity are appended, deletes
	 * are removed by identity, and updates overwrite matching entries field by field; identity
	 * comes from secColProp, and a missing one reads as an empty string. Example by mac_address:
	 * stored [A, B], add C, delete A, update B gives [B', C]. Returns null when there are no
	 * changes or the result is empty.
	 */
	private JSONArray getProcessedDeltaDataArray(String node, ArrayList addList, ArrayList delList, ArrayList updList, JSONObject oldJson) {
		String id;
		if(addList.size() == 0 && delList.size() == 0 && updList.size() == 0) {
			return null;
		}
		String entity = xmlToEntity.get(node);
		JSONArray inputArr =  new JSONArray();
		JSONArray addArr = getProcessedDataArray(node, addList);
		JSONArray delArr = getProcessedDataArray(node, delList);
		JSONArray updArr = getProcessedDataArray(node, updList);
		if(oldJson.has(entity)) {
			// Without a stored list, the adds alone form the result.
			inputArr = oldJson.optJSONArray(entity);
		}
		if(inputArr != null && inputArr.length()>0) {
			HashSet oldNodes = new HashSet();	
			for(int i=0;i<inputArr.length();i++){
				JSONObject jsonObject = inputArr.optJSONObject(i);
                id = jsonObject.optString((String)secColProp.get(entity));
                oldNodes.add(id);
			}	
			for(int i=0;i<addArr.length();i++){
                JSONObject jsonObject = addArr.optJSONObject(i);
                id = jsonObject.optString((String)secColProp.get(entity));
                if(!oldNodes.contains(id)) {
                    inputArr.put(addArr.optJSONObject(i));
                }
			}
		}  else {
			inputArr = addArr;
		}
		JSONObject jsonObject;
		JSONObject jsonObject2;
		if(inputArr.length() > 0) {
			HashSet delNodes = new HashSet();	
			for(int i=0;i<delArr.length();i++){
				jsonObject = delArr.optJSONObject(i);
                id = jsonObject.optString((String)secColProp.get(entity));
                delNodes.add(id);
			}
			String id2;
			if(delNodes.size() > 0) {
				for(int j=0;j<inputArr.length();j++) {
					jsonObject2 = inputArr.optJSONObject(j);
					id2 = jsonObject2.optString((String)secColProp.get(entity));
					if(delNodes.contains(id2)) {
						// j-- keeps the index on the entry that moved into the removed slot.
						inputArr.remove(j);
						j--;
					}
				}
			}
			HashSet updNodes = new HashSet();
			JSONObject updJson = new JSONObject();
			for(int i=0;i<updArr.length();i++){
				jsonObject = updArr.optJSONObject(i);
                id = jsonObject.optString((String)secColProp.get(entity));
                updNodes.add(id);
                updJson.put(id, jsonObject);
			}
			if(updNodes.size() > 0) {
				for(int j=0;j<inputArr.length();j++) {
					jsonObject2 = inputArr.optJSONObject(j);
					id2 = jsonObject2.optString((String)secColProp.get(entity));
					if(updNodes.contains(id2)) {
						jsonObject = updJson.optJSONObject(id2);
						// Only keys present in the update are overwritten; other stored keys stay.
						for(String key : jsonObject.keySet()) {
							Object value = jsonObject.get(key);
							jsonObject2.put(key, value);
						}
					}
				}
			}
			if(inputArr.length() > 0) {
				return inputArr;
			}
		}
		return null;
	}

	/**
	 * returns the processed field values for the given scan node
	 **/
	private JSONArray getProcessedDataArray(String node, ArrayList list) {
		// Dispatches a node name to its processor; an unknown node or a null result gives an empty
		// array.
		JSONArray retArray = new JSONArray();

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
		// The full-scan form, which writes every mapped field, including nulls.
		getComputerInfo(csi, inputJson, parentEntity, props, false);
	}

	private void getComputerInfo(ComputerSystemInfo csi, JSONObject inputJson, Entity parentEntity, HashMap props, boolean isDeltaScan) throws Exception {
		// Copies the non-null ComputerSystemInfo values into Properties keyed as computerInfo
		// expects, then maps each entry to a field. DomainName holds the domain id, not the name,
		// and a MemorySlotsCount equal to the text null is dropped. In delta mode only empty
		// strings are skipped; keys absent from prop still pass null.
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

							if ((ipAddress != null) && !ipAddress.trim().equals("") && netMask != null) {
								if (ipAddress.contains(",")) {
									// Only the first IP is paired with the first subnet mask to
									// compute the network address; if that gives null, the DHCP
									// server is used.
									ipAddress = ipAddress.substring(0, ipAddress.indexOf(','));
								}

								String netAddress = IpUtil.getNetAddr(ipAddress, netMask);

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
		// Copies non-null OS values and maps them through osInfo. Each field is set in its own try
		// block, so one bad value does not stop the rest.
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
			try {
				setValueForField(parentEntity, parentEntity.getFieldByName(entry.getKey()), prop.getProperty(entry.getValue()), inputJson);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE,"Exception while setting value for OS info field {0}", new Object[] {e});
			}
		}
	}


	private JSONArray getPrinterInfo(ArrayList list) {
		// A printer is dropped when its name is missing, invalid, or repeats name plus server
		// within this list. A name such as \\print01\Office gives server print01 and name Office;
		// otherwise the name's last path part is kept and ServerName loses its leading double
		// backslash. A server other than blank or '-' becomes its lower-case canonical host name
		// when DNS resolves it.
		JSONArray ldList = new JSONArray();

		try {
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

					if ("ServerName".equals(key)) {
						continue;
					} else if ("Name".equals(key)) {
						String serverName = prop.getProperty("ServerName");
						// The dedupe key is name and server joined with no separator.
						String printerFullName = (serverName == null) ? value : value + serverName;

						if ((value == null) || printerNameList.contains(printerFullName) || invalidPrinterNames.contains(value)) {
							isPrinterValid = false;
							continue;
						} else {
							printerNameList.add(printerFullName);
						}

						int nameindex = value.lastIndexOf("\\");
						int serverindex = value.lastIndexOf("\\\\");
						String server = "-";

						if (serverindex >= 0) {
							server = value.substring(serverindex + 2, nameindex);
							value = value.substring(nameindex + 1);
						} 
						else {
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
							prop.put("Name", value);
						}

						if (server != null) {
							if (!server.equals("") && !server.equals("-")) {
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
							// The Network flag becomes Network for True in any case, Local for any
							// other value, and '-' when missing.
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

				// An invalid printer still runs through the map but is never added.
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
		// Speed is divided by 1000, so 2400 becomes 2.4; empty, missing and 0.0 speeds are left
		// out. core_count is the number of CPU entries in the list, so two entries give 2 on each
		// entry. Any exception stops the list and returns the CPUs done so far.
		JSONArray cpuList = new JSONArray();

		try {
			int len = list.size();
			Entity refEntity = Entity.getByName("asset_sub_processor");

			for (int j = 0; j < len; j++) {
				Properties prop = (Properties) list.get(j);
				JSONObject cpuInfo = new JSONObject();

				for (Map.Entry<String, String> entry : cpuInfoMap.entrySet()) {
					if ("CPUSpeed".equals(entry.getValue())) {
						if ((prop.getProperty(entry.getValue()) != null) && !"".equals(prop.getProperty(entry.getValue())) && !"0.0".equals(prop.getProperty(entry.getValue()))) {
							setValueForField(refEntity, refEntity.getFieldByName(entry.getKey()), new Double(new Double(prop.getProperty(entry.getValue())).doubleValue() / 1000.0).toString(), cpuInfo);
						}
					} 
					else {
						setValueForField(refEntity, refEntity.getFieldByName(entry.getKey()), prop.getProperty(entry.getValue()), cpuInfo);
					}
				}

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

				// A board is kept only when it has a non-null product.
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
		// MemoryType codes are translated by getMemoryType; when that gives '-', TypeDetail is
		// translated instead. The translated value is written back into the scan Properties.
		JSONArray ldList = new JSONArray();

		try {
			Entity refEntity = Entity.getByName("asset_sub_memory_module");
			int alen = list.size();

			for (int j = 0; j < alen; j++) {
				Properties prop = (Properties) list.get(j);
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


    //Hard Disk
    private JSONArray getProcessedHardDisk(ArrayList list){
        // Serial numbers that are missing, empty, '-' or the literal HardDiskSerialNumber are
        // stored as '-'.
        JSONArray hdList = new JSONArray();
        try{
            int len = list.size();
            Entity refEntity= Entity.getByName("asset_sub_hard_disk");
            for ( int j = 0; j < len; j++ )
            {
                Properties prop = (Properties)list.get(j);
                JSONObject hInfo = new JSONObject();
                for(Map.Entry<String,String> entry: harddiskInfo.entrySet()){
                    String value = prop.getProperty(entry.getValue());
                    if("HDSerialNumber".equals(entry.getValue()))
                    {
                      if(value == null || value.equalsIgnoreCase("HardDiskSerialNumber") || value.equals("") || value.equals("-")){
                          value = "-";
                      }
                    }else if( "HDManufacturer".equals(entry.getValue()) && "".equals(value)){
                        // An empty manufacturer is derived from the scanned disk model; if
                        // nothing can be derived, the manufacturer field is left out
                        // instead of being stored empty.
                        String hdModel = prop.getProperty("HDModel");
                        value = hdModel == null ? null : ScanDataAPIUtil.getInstance().getManufacturerName(hdModel);
                        if(value == null){
                            continue;
                        }
                    }
                    setValueForField(refEntity,refEntity.getFieldByName(entry.getKey()),value,hInfo);
                }
                if(hInfo != null && !hInfo.isEmpty()){
                    hdList.put(hInfo);
                }
            }
        }catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception while getProcessedHardDisk {0}", new Object[]{e});
        }
        return hdList;
    }

    private JSONArray getProcessedPhysicalDrive(ArrayList list){
        // The manufacturer is derived from the drive Name first and falls back to the scanned
        // Manufacturer.
        JSONArray ldList = new JSONArray();
        try{
            int len = list.size();
            Entity refEntity= Entity.getByName("asset_sub_physical_drive");
            for ( int j = 0; j < len; j++ ){
                Properties prop = (Properties)list.get(j);
                JSONObject ldInfo = new JSONObject();
                for(Map.Entry<String,String> entry: physicalDriveInfo.entrySet()){
                    String value = prop.getProperty(entry.getValue());
                    if( "Manufacturer".equals(entry.getValue())){
                        value =  ScanDataAPIUtil.getInstance().getManufacturerName((String) prop.get("Name"));
                        if(value == null){
                            value = prop.getProperty(entry.getValue());
                        }
                    }
                    setValueForField(refEntity,refEntity.getFieldByName(entry.getKey()),value,ldInfo);
                }
                if(ldInfo != null && !ldInfo.isEmpty()){
                    ldList.put(ldInfo);
                }
            }
        }catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception while getProcessedPhysicalDrive {0}", new Object[]{e});
        }
        return ldList;
    }

// Video card
    private JSONArray getProcessedVideoCard(ArrayList list) {
        // Cards with a blank or '-' chipset are skipped, and a negative memory value such as -1 is
        // stored as 0. A non-numeric memory value throws and ends the whole list, keeping the
        // cards already done.
        JSONArray VCList = new JSONArray();
        try{
            int len = list.size();
            Entity refEntity = Entity.getByName("asset_sub_multimedia");
            for ( int j = 0; j < len; j++ )
            {
                Properties prop = (Properties)list.get(j);
                JSONObject VCInfo = new JSONObject();
                String chipSet  = prop.getProperty("VideoCardChipset");
                if(chipSet != null && !"".equals(chipSet.trim()) && !"-".equals(chipSet.trim())){
                    for(Map.Entry<String,String> entry: videocardInfo.entrySet())
                    {
                        if(entry.getValue().equals("VideoCardMemory") && prop.getProperty(entry.getValue()) != null && !"".equals(prop.getProperty(entry.getValue())) && Long.parseLong(prop.getProperty(entry.getValue())) < 0){
                            setValueForField(refEntity,refEntity.getFieldByName(entry.getKey()),0L,VCInfo);
                        }else
                        setValueForField(refEntity,refEntity.getFieldByName(entry.getKey()),prop.getProperty(entry.getValue()),VCInfo);
                    }
                    if(VCInfo != null && !VCInfo.isEmpty()) {
                        VCList.put(VCInfo);
                    }
                }
            }
        }catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception while getProcessedVideoCard {0}", new Object[]{e});
        }
        return VCList;
    }

//serialPort
    private JSONArray getProcessedSerialPort(ArrayList list) {
        // A serial port needs a non-empty Name; the parallel ports below have no such check.
        JSONArray portList = new JSONArray();
        try{
            int len = list.size();
            Entity refEntity = Entity.getByName("asset_sub_port");
            for ( int j = 0; j < len; j++ )
            {
                Properties prop = (Properties)list.get(j);
                JSONObject SPInfo = new JSONObject();
                String name  = prop.getProperty("Name");
                if(name != null && !"".equals(name)) {
                    for(Map.Entry<String,String> entry: portInfo.entrySet())
                    {
                        setValueForField(refEntity,refEntity.getFieldByName(entry.getKey()),prop.getProperty(entry.getValue()),SPInfo);
                    }
                    if(SPInfo != null && !SPInfo.isEmpty()){
                        portList.put(SPInfo);
                    }
                }

            }
        }catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception while getProcessedSerialPort {0}", new Object[]{e});
        }
        return portList;
    }

//parallelPort
    private JSONArray getProcessedParallelPort(ArrayList list) {
        // Parallel ports use the same field map as serial ports and end up in the same ports list.
        JSONArray portList = new JSONArray();
        try{
            int len = list.size();
            Entity refEntity = Entity.getByName("asset_sub_port");
            for ( int j = 0; j < len; j++ )
            {
                Properties prop = (Properties)list.get(j);
                JSONObject PPInfo = new JSONObject();
                for(Map.Entry<String,String> entry: portInfo.entrySet())
                {
                    setValueForField(refEntity,refEntity.getFieldByName(entry.getKey()),prop.getProperty(entry.getValue()),PPInfo);
                }
                if(PPInfo != null && !PPInfo.isEmpty()){
                    portList.put(PPInfo);
                }
            }
        }catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception while getProcessedParallelPort {0}", new Object[]{e});
        }
        return portList;
    }

//USB
    private JSONArray getProcessedUSB(ArrayList list) {
        // Only the trimmed name is stored; blank names are skipped.
        JSONArray USBList = new JSONArray();
        try{
            int len = list.size();
            Entity refEntity = Entity.getByName("asset_sub_usb_controller");
            for ( int j = 0; j < len; j++ )
            {
                Properties prop = (Properties)list.get(j);
                JSONObject USBInfo = new JSONObject();
                String usbName = prop.getProperty("Name");
                if(usbName != null && !"".equals(usbName = usbName.trim())) {
                    setValueForField(refEntity,refEntity.getFieldByName("name"),usbName,USBInfo);
                    USBList.put(USBInfo);
                }
            }
        }catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception while getProcessedUSB {0}", new Object[]{e});
        }
        return USBList;
    }

    private JSONArray getProcessedHotfix(ArrayList HotFixList){
        // HotFixID and Description fill the service pack, while InstalledBy and InstalledOn fill
        // the installation row that wraps it. An entry whose pack gets no name is dropped, and a
        // null or empty list gives an empty array.
        JSONArray hotfix_input_data = new JSONArray();
        try{
            if(HotFixList != null && !HotFixList.isEmpty()){
            Entity servicepackEntity = Entity.getByName("service_pack");
            Entity servicepackInfoEntity = Entity.getByName("service_pack_installation");
            for(int i=0; i<HotFixList.size();i++){
                Properties servicepackProp = (Properties) HotFixList.get(i);
                JSONObject servicepackInfoJson = new JSONObject();
                JSONObject servicepackJson = new JSONObject();
               
                for(Map.Entry<String,String> entry : hotfixInfo.entrySet())
                {
                    String key = entry.getValue();
                    String apiKey = entry.getKey();
                    Object apiValue = servicepackProp.get(key);
                    if(apiValue != null){
                        if(key.equals("HotFixID") || key.equals("Description")){
                           setValueForField(servicepackEntity, servicepackEntity.getFieldByName(apiKey), apiValue, servicepackJson);
                        }else if(key.equals("InstalledBy") || key.equals("InstalledOn")){
                           setValueForField(servicepackInfoEntity, servicepackInfoEntity.getFieldByName(apiKey), apiValue, servicepackInfoJson);
                        }
                    }
                }
                if(servicepackJson.has("name")){
                    servicepackInfoJson.accumulate("service_pack", servicepackJson);
                    hotfix_input_data.put(servicepackInfoJson);
                }
            }
        }
        }catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception while getProcessedHotfix {0}", new Object[]{e});
        }
        return hotfix_input_data;
    }

    private void addHotFixData(JSONArray servicepack_input_data, String url,NavigationInfo navInfo) throws Exception
    {
        // Sends the rows in batches of 100, so 250 rows go as 100, 100 and 50. A failed batch
        // throws with the first API message's code, or 4004; batches already sent are not undone
        // here.
        int perHit = 100;
        int start = 0;
        int rem = servicepack_input_data.length();
        HashMap<String, Boolean> transientMap = new HashMap<>();
        transientMap.put("FROM_SCAN", Boolean.TRUE);
        transientMap.put("SKIP_GET", true); 
        LOGGER.log(Level.INFO, "software hotfix add api call operation: ");
        while(rem > 0){
            JSONArray servicePacks = new JSONArray();
            int hit = 0;
            if(rem < perHit){
                hit = rem;
                rem = 0;
            }else{
                hit = perHit;
                rem -= perHit;
            }            
            for(int j = start; j < (start + hit); j++){
                servicePacks.put(servicepack_input_data.getJSONObject(j));
            }
            start += hit;
            
           APIRequest apiRequest = SDPAPIUtil.invokeBulkOperation("service_pack_installation", null, EntityOperation.ADD, servicePacks,navInfo, url, null, Boolean.valueOf(true), Boolean.valueOf(true), null, null, null, Boolean.valueOf(true), Boolean.valueOf(false), transientMap, Boolean.valueOf(false), Boolean.valueOf(false));
 
            if(apiRequest.er.getFinalStatus() == MessageType.SUCCESS){
                LOGGER.log(Level.INFO, "Operation : Software hotfix in progress - success");
            }else if(apiRequest.er.getFinalStatus() == MessageType.FAILED){
                LOGGER.log(Level.INFO, "Operation : Software hotfix in progress - failed");
                ScanUtil.getInstance().printScannedInputData(servicePacks);
                
                List<EntityMessages> errMsgs = apiRequest.er.getMessages();
                EntityMessages entityMsg = errMsgs.get(0);
                List<Message> messages = entityMsg.getMessages();
                if (messages.size() > 0)
                {
                    LOGGER.log(Level.SEVERE, "Error message in API : " + entityMsg.getMessages().get(0).getMessageJSON());
                    int errorCode = entityMsg.getMessages().get(0).getErrorCode();
                    throw new SDPAPIException(errorCode, entityMsg.getMessages().get(0).getMessageJSON());
                }
                throw new SDPAPIException(4004);
            }
        }
    }

    //User A/C
    private JSONArray getProcessedUserAccounts(ArrayList list) {
        // LocalAccount is stored as a boolean: false for false in any case or for 0, true for any
        // other non-empty value; an empty value is left out.
        JSONArray userAccountList = new JSONArray();
        try{
            int len = list.size();
            Entity refEntity = Entity.getByName("asset_sub_user_account");
            for ( int j = 0; j < len; j++ )
            {
                Properties prop = (Properties)list.get(j);
                JSONObject userAccountInfo = new JSONObject();
                for(Map.Entry<String, String> entry : userAccount.entrySet())
                {
                    if("LocalAccount".equals(entry.getValue())){
                        String value = prop.getProperty("LocalAccount");
                        if(!CommonUtil.isEmpty(value)){
                            setValueForField(refEntity, refEntity.getFieldByName(entry.getKey()),!"false".equalsIgnoreCase(value) && !"0".equals(value), userAccountInfo);
                        }
                    }else{
                        setValueForField(refEntity, refEntity.getFieldByName(entry.getKey()),prop.getProperty(entry.getValue()), userAccountInfo);
                    }
                }
                if(userAccountInfo != null && !userAccountInfo.isEmpty()){
                    userAccountList.put(userAccountInfo);
                }
            }
        }catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception while getProcessedUserAccounts {0}", new Object[]{e});
        }
        return userAccountList;
    }

    private JSONArray getVMInfo(ArrayList list)
    {
        // Every VM becomes an entry, even one with no mapped values.
        JSONArray virtualMachineInfo = new JSONArray();
        try{
            Entity refEntity = Entity.getByName("asset_sub_virtual_machine");
            for(int i = 0; i < list.size(); i++)
            {
                Properties prop = (Properties)list.get(i);
                JSONObject vm = new JSONObject();
                for(Map.Entry<String, String> entry : vmInfo.entrySet())
                {
                    if(entry.getKey().equals("instance_uuid")){
                        Object instanceUuid = prop.get("VMElementId");
                        if(instanceUuid == null){
                            instanceUuid = prop.get("instanceUuid");
                        }
                        setValueForField(refEntity, refEntity.getFieldByName(entry.getKey()),instanceUuid, vm);
                    }else{
                        setValueForField(refEntity, refEntity.getFieldByName(entry.getKey()), prop.get(entry.getValue()), vm);
                    }
                }
                virtualMachineInfo.put(vm);
            }
        }catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception while getVMInfo {0}", new Object[]{e});
        }
        return virtualMachineInfo;
    }

    public JSONArray generateSoftwareInputJson(ArrayList softwareLt, Hashtable swMeteringHash) throws Exception
    {
        // Builds one installation row per software Properties set. A row is kept only when its
        // software part received a name, and metering entries are attached when swMeteringHash has
        // the same name.
        JSONArray soft_input = new JSONArray();
        Entity softwareEntity=Entity.getByName("software");
        Entity swInfoEntity=Entity.getByName("software_installation");
        Entity swMEntity=Entity.getByName("software_manufacturer");
        for(int i=0; i<softwareLt.size();i++)
        {
            Properties softwareProp=(Properties) softwareLt.get(i);
            JSONObject softwareInfoJson = new JSONObject();
            JSONObject softwareJson = new JSONObject();
        
            // Software Metering Requirements starts
            JSONArray swMeterInfoArray = new JSONArray();
            // Software Metering Requirements ends
            for(Map.Entry<String,String> entry : softwareInfo.entrySet())
            {
                String key = entry.getValue();
                String apiKey = entry.getKey();
                Object apiValue = softwareProp.get(key);
                if(apiValue!=null)
                {
                    if(key.equals("Name") || key.equals("SOFTWARETYPEID") || key.equals("SOFTWARECATEGORYID") || key.equals("Description") || key.equals("SWMANUFACTURERID"))
                    {
                        setValueForField(softwareEntity,softwareEntity.getFieldByName(apiKey),apiValue,softwareJson);
                    }
                    else if(key.equals("Vendor")){
                        // Vendor becomes a nested manufacturer object, added only when it is not
                        // empty.
                        JSONObject swMJson = new JSONObject();
                        setValueForField(swMEntity, softwareEntity.getFieldByName("name"), apiValue, swMJson);
                        if(!swMJson.isEmpty()){
                            softwareJson.accumulate("manufacturer", swMJson);
                        }
                    }
                    else if("InstallDate".equals(key) && apiValue instanceof String){
                        // A string InstallDate is parsed by parseInstallDate; a null result or a
                        // parse error leaves the date out.
                        try {
                            Long parsedDate = DiscoveryUtil.getInstance().parseInstallDate((String) apiValue);
                            if(parsedDate != null) {
                                setValueForField(swInfoEntity, swInfoEntity.getFieldByName(apiKey), parsedDate, softwareInfoJson);
                            }
                        } catch (Exception e) {
                            LOGGER.log(Level.WARNING, "Could not parse InstallDate string ''{0}'' during delta scan", new Object[]{apiValue});
                        }
                    }
                    else
                    {
                        setValueForField(swInfoEntity,swInfoEntity.getFieldByName(apiKey),apiValue,softwareInfoJson);
                    }

                    // Metering is looked up by the software's Name value, so the names must match
                    // the reconciled names used as keys.
                    if(key.equals("Name") && swMeteringHash != null && swMeteringHash.containsKey(apiValue))
                    {
                        ArrayList softwareMeteringArray = (ArrayList)swMeteringHash.get(apiValue);
                        int swMeteringHashLen = softwareMeteringArray.size();
                        Entity swMeteringDataEntity = Entity.getByName("software_metering_data");

                        for(int j = 0; j < swMeteringHashLen; j++)
                        {
                            Properties prop = (Properties) softwareMeteringArray.get(j);
                            String sid = prop.getProperty("SID");
                            Long userIdForSid = null;
                            // Resolve the user id that owns this SID
                            SelectQuery usersAccSql = new SelectQueryImpl(Table.getTable("UsersAccountInfo"));
                            // Each metering entry's SID is looked up in UsersAccountInfo; its user
                            // id fills the user field, or null when no account has that SID. This
                            // runs one query per entry.
                            usersAccSql.addSelectColumn(Column.getColumn("UsersAccountInfo", "USERID"));
                            usersAccSql.addSelectColumn(Column.getColumn("UsersAccountInfo", "SID"));
                            usersAccSql.setCriteria(new Criteria(Column.getColumn("UsersAccountInfo", "SID"), sid, QueryConstants.EQUAL));
                            DataObject usersAccDobj = DataAccessUtil.getInstance().get(usersAccSql);
                            if(!usersAccDobj.isEmpty()){
                                Row usersAccRow = usersAccDobj.getRow("UsersAccountInfo");
                                if (usersAccRow != null) {
                                    userIdForSid = (Long)usersAccRow.get("USERID");
                                }
                            }
                            JSONObject singleSoftwareMeteringJson = new JSONObject();
                            for(Map.Entry<String, String> swMetEntry : swMeteringInfo.entrySet())
                            {
                                if(swMetEntry.getKey().equals("user")) {
                                    setValueForField(swMeteringDataEntity, swMeteringDataEntity.getFieldByName(swMetEntry.getKey()), userIdForSid, singleSoftwareMeteringJson);
                                    continue;
                                }
                                setValueForField(swMeteringDataEntity, swMeteringDataEntity.getFieldByName(swMetEntry.getKey()), prop.getProperty(swMetEntry.getValue()), singleSoftwareMeteringJson);
                            }
                            swMeterInfoArray.put(singleSoftwareMeteringJson);
                        }
                    }
                }
            }
            if(softwareJson.has("name"))
            {
                softwareInfoJson.accumulate("software", softwareJson);
                // Software Metering Requirements starts
                if(swMeterInfoArray.length() != 0)
                {
                    softwareInfoJson.put("metering_data", swMeterInfoArray);
                }
                // Software Metering Requirements ends
                soft_input.put(softwareInfoJson);
            }
        }
        return soft_input;
    }

	
	
	public void handleSnmpScan(DiscoveryObject disObj, JSONObject snmpJson, JSONObject specialParams, HashMap props) throws Exception {
		// Saves one SNMP-discovered device. It matches an existing resource, then runs exclusion,
		// license and disabled checks in its own transaction, picks product type and product, and
		// builds the payload from the SNMP sections allowed for that type. It then adds or updates
		// the device, records history and any type mismatch, commits, and triggers sync rules.
		String mismatchProduct = null;
		String mismatchDiscoveredPT = null;
		String mismatchAsset = null;
		String oldProductTypeNameForMismatch = null;
		TransactionManager txnNew = null;
		Transaction txnOld = null;
		List<EntityEvent> currentScanEvents = new ArrayList();
		try {
			String name = null;
			String deviceNameObtainedFromDevice = null;
			String ip = null;
			Long compId = null;
			Long vendroId = null;
			String prodName = null;
			String deviceName = null;
			Long availableResourceId = null;
			JSONObject inputJson = new JSONObject();
			// specialParams supplies the requested name, product type id, vendor id and product
			// name; snmpJson supplies the sysName and the IP list.
			if(specialParams.has("Device_Name"))
				name = (String)specialParams.get("Device_Name");
			if(specialParams.has("Component_Type_Id"))
				compId =  (Long)specialParams.get("Component_Type_Id");
			if(specialParams.has("Vendor_Id"))
				vendroId = (Long)specialParams.get("Vendor_Id");
			if(specialParams.has("Product_Name"))
				prodName = (String)specialParams.get("Product_Name");
			if(snmpJson.has("Resources")){
				JSONObject resourcesJson = snmpJson.getJSONObject("Resources");
				if(resourcesJson.has("SYSNAME")){
					deviceNameObtainedFromDevice = (String)resourcesJson.get("SYSNAME");
				}
				if(resourcesJson.has("IPADDRESSES")){
					ip = (String)resourcesJson.get("IPADDRESSES");	
				}
			}
			try {
				// The requested name is passed through a DNS lookup; a failure leaves deviceName
				// null.
				InetAddress addr = InetAddress.getByName(name);  
				deviceName = addr.getHostName().trim();
			} catch (Exception ex) {
				LOGGER.log(Level.SEVERE, "Exception while handle SNMP data {0}", new Object[]{ex});
			}
			LOGGER.log(Level.SEVERE, "Device_Name: "+name+" Device_Name(ping): "+deviceName+" Sys_Name: "+deviceNameObtainedFromDevice+" IP: "+ip);
     	    SelectQuery sq = new SelectQueryImpl(Table.getTable("Resources"));
		   	String[] base = {"RESOURCEID"};
	  	  	String[] ref = {"WORKSTATIONID"};
		    Join j = new Join("Resources","NetworkInfo", base, ref, Join.LEFT_JOIN);
		    sq.addJoin(j);
		    Criteria cri = null;
		    // Matches on any of the resolved name, sysName, IP list or requested name,
		    // case-insensitively; a requested name that is an IP also matches adapter IPs. The
		    // first row returned is used.
		    if(deviceName != null){
		    	cri = new Criteria(Column.getColumn("Resources", "RESOURCENAME"), deviceName, QueryConstants.EQUAL,false);
		    }
		    if(deviceNameObtainedFromDevice != null){
		    	if(cri != null){
		    		cri = cri.or(new Criteria(Column.getColumn("Resources", "RESOURCENAME"), deviceNameObtainedFromDevice, QueryConstants.EQUAL,false));
		    	}else{
		    		cri = new Criteria(Column.getColumn("Resources", "RESOURCENAME"), deviceNameObtainedFromDevice, QueryConstants.EQUAL,false);
		    	}
		    }
		    if(ip != null){
		    	if(cri != null){
		    		cri = cri.or(new Criteria(Column.getColumn("Resources", "IPADDRESSES"), ip, QueryConstants.EQUAL,false));
		    	}else{
		    		cri = new Criteria(Column.getColumn("Resources", "IPADDRESSES"), ip, QueryConstants.EQUAL,false);
		    	}
		    }
		    if(name != null){
		    	if(cri != null){
		    		cri = cri.or(new Criteria(Column.getColumn("Resources", "RESOURCENAME"), name, QueryConstants.EQUAL,false));
		    	}else{
		    		cri = new Criteria(Column.getColumn("Resources", "RESOURCENAME"), name, QueryConstants.EQUAL,false);
		    	}
		    	// The name may be an IP address; match it against network adapter IPs as well
		    	if(ScanUtil.getInstance().isValidIp(name)){
		    		cri = cri.or(new Criteria(Column.getColumn("NetworkInfo", "IPADDRESS"), name, QueryConstants.EQUAL,false));
		    	}
		    }		    
		    sq.setCriteria(cri);
		    sq.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
		    DataObject dObject = DataAccessUtil.getInstance().get(sq);
		    if(dObject.containsTable("Resources")){
		    	Row resourceRow = dObject.getFirstRow("Resources");
		    	availableResourceId = (Long)resourceRow.get("RESOURCEID");
		    }
		    LOGGER.log(Level.INFO, "Existing Device identified: " + availableResourceId);
		    SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		    String auditComments = bnd.getString("sdp.asset.scan.inventory.success");
		    String scanType = NodeDiscovery.getInstance().getDiscoveryConstantString(disObj.getScanTypeId());
			if(scanType == null){
				scanType = (String)props.get("scanType");
			}
		   	String scanMode = null;
		    // The whole save runs in a new transaction; the caller's transaction is suspended and
		    // resumed in finally.
		    txnOld = ResourcesUtil.getInstance().getUserTransaction().suspend();
		    txnNew = ResourcesUtil.getInstance().getUserTransaction();
		    txnNew.begin();
		    String auditToken = (String)props.get("auditToken"); 
		    // The token is created before the checks, as in handleScanData, and tied to the
		    // resource after a first add.
		    Long scanTokenId = getOrGenerateToken(availableResourceId, auditToken, scanType); 
			if(availableResourceId != null){
		    	auditComments = bnd.getString("sdp.asset.scan.inventory.success.updated");
		   	}
			JSONObject assetHistoryJson = getAssetHistoryJson(scanType, scanMode, null, "COMPLETE", auditComments, -1, scanTokenId); 
		    boolean isLicenseExhausted = !AssetUtil.getInstance().isLicenseCountAvailable();
            if(availableResourceId == null && isLicenseExhausted){
            	LOGGER.log(Level.INFO, "Asset license maxed out");
            	ServiceDeskException se = new ServiceDeskException();
           		se.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_LICENSE_WSCOUNT_VIOLATION"));
           		throw se;
            }
            // Exclusion is checked separately for the requested name, sysName, resolved name and
            // IP.
            Boolean isExcludeFromScanName = DiscoveryUtil.getInstance().isExcludeFromScan(name);
            if(isExcludeFromScanName){
           		String deviceList = "Asset Excluded during audit: " + name;
           		LOGGER.log(Level.INFO, deviceList);
                ServiceDeskException se = new ServiceDeskException();
                se.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_WS_EXCLUDED"));
                throw se;
            }
            Boolean isExcludeFromScanDevice = DiscoveryUtil.getInstance().isExcludeFromScan(deviceNameObtainedFromDevice);
            if(isExcludeFromScanDevice){
           		String deviceList = "Asset Excluded during audit: (sysname) " + deviceNameObtainedFromDevice;
           		LOGGER.log(Level.INFO, deviceList);
                ServiceDeskException se = new ServiceDeskException();
                se.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_WS_EXCLUDED"));
                throw se;
            }
            Boolean isExcludeFromScanPing = DiscoveryUtil.getInstance().isExcludeFromScan(deviceName);
            if(isExcludeFromScanPing){
           		String deviceList = "Asset Excluded during audit: (ping) " + deviceName;
           		LOGGER.log(Level.INFO, deviceList);
                ServiceDeskException se = new ServiceDeskException();
                se.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_WS_EXCLUDED"));
                throw se;
            }
            Boolean isExcludeFromScanIP = DiscoveryUtil.getInstance().isExcludeFromScan(ip);
            if(isExcludeFromScanIP){
           		String deviceList = "Asset Excluded during audit: (IP) " + ip; 
           		LOGGER.log(Level.INFO, deviceList);
                ServiceDeskException se = new ServiceDeskException();
                se.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_WS_EXCLUDED"));
                throw se;
            }
          	Boolean isScanDisabled = false;
            if(availableResourceId != null){
            	isScanDisabled = DiscoveryUtil.getInstance().isScanDisabled(availableResourceId);
            }
          	if(isScanDisabled){
           		ServiceDeskException se = new ServiceDeskException();
           		se.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_STATE_SCAN_DISABLED"));
           		throw se;
            }
			
           	//add or modify component
           	String apiURL = null;
           	Long finalCompId = null;
           	Long prodId = null;
           	
           	// All entity definitions, used for the old type's display name in the mismatch record.
           	DataObject entDob = DataAccessUtil.getInstance().get("EntityDefinition", (Criteria) null);
       	   
 	  	  	DataObject assetDO = null;
       	   
	  	  	// The SCAN source id is read directly from OperationSource by name.
	  	  	Long scanSourceId = (Long)DataAccessUtil.getInstance().get("OperationSource", new Criteria(Column.getColumn("OperationSource", "NAME"), "SCAN", QueryConstants.EQUAL)).getFirstRow("OperationSource").get("SOURCEID");
	  	  	Long oldProductTypeId = null;
	  	  	Long lastProdTypeModifiedSource = null;
	  	  	if(availableResourceId != null) {
	  	  		assetDO = DataAccessUtil.getInstance().get("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), availableResourceId, QueryConstants.EQUAL));
	  	  		oldProductTypeId = (Long) assetDO.getFirstRow("Resources").get("ENTITY_ID");
	  	  		lastProdTypeModifiedSource = (Long) assetDO.getFirstRow("Resources").get("PRODUCT_TYPE_LAST_MODIFIED_SOURCE");
	  	  	}
	  	  	HashMap<String,Boolean> transientMap = new HashMap<String,Boolean>();
	  	    transientMap.put("FROM_SCAN", Boolean.TRUE);
	  	    
			finalCompId = compId;
			
			// Existing device whose type was not last set by a scan: an incompatible requested
			// type needs MODIFY_TYPE_IF_INCOMPATIBLE true, otherwise the scan fails, and a
			// compatible type keeps the old one. Mismatch details are gathered for the record
			// added after the save.
			if(availableResourceId != null && !(scanSourceId.equals(lastProdTypeModifiedSource))) {
				
				Boolean modifyType = false;
				
				if(!oldProductTypeId.equals(finalCompId) && !ProductTypeEntityUtil.getInstance().isCompatibleForInstance(oldProductTypeId, finalCompId)) {
				
					LOGGER.log(Level.INFO,"Old PT and New PT incompatible");
					
					if("true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("MODIFY_TYPE_IF_INCOMPATIBLE", "SCAN"))) {
						
						ServiceDeskUtil.getInstance().populateSystemLog("Scan", "Scan", "MODIFY_TYPE_IF_INCOMPATIBLE is true so PT is modified from "+oldProductTypeId+" to "+finalCompId, "INFO", 2, 4);
						modifyType = true;
					}
					else {
						ServiceDeskException se = new ServiceDeskException();
						se.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_PRODUCTTYPE_PRODUCT_MISMATCH"));
						throw se;
					}
					
				}
				else {
					finalCompId = oldProductTypeId;
				}
				JSONObject productJsonRes = AssetUtil.getInstance().getOrAddProduct(true, prodName, null, null);
				if(productJsonRes == null) {
					productJsonRes = AssetUtil.getInstance().getOrAddProduct(false, prodName, null, finalCompId);
				}
				
				if(productJsonRes != null){
					prodId = productJsonRes.optLong("id");
					Long productProdId = productJsonRes.getJSONObject("all_product_type").getLong("id");
					if(!productProdId.equals(finalCompId) && !ProductTypeEntityUtil.getInstance().isCompatibleForInstance(productProdId, finalCompId)){
						ServiceDeskException se = new ServiceDeskException();
						se.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_PRODUCTTYPE_PRODUCT_MISMATCH"));
						throw se;
					}
					mismatchProduct = productJsonRes.getString("name");
					mismatchDiscoveredPT = productJsonRes.getJSONObject("product_type").getString("name");
					mismatchAsset = AssetUtil.getInstance().getAssetName(availableResourceId);
					oldProductTypeNameForMismatch = (String) entDob.getValue("EntityDefinition", "DISPLAY_NAME", new Criteria(Column.getColumn("EntityDefinition", "ENTITY_ID"), oldProductTypeId, QueryConstants.EQUAL));
				}
				
				if(modifyType) {
					ScanDataAPIUtil.getInstance().invokeModifyType(entDob, prodId, finalCompId, oldProductTypeId, availableResourceId, null, transientMap, assetHistoryJson);
				}
			} 
			else {
				// A blank product name becomes Unknown followed by the type's name, for example
				// Unknown Router.
				if(prodName == null || prodName.trim().equals("") || prodName.trim().equals("-")) {
					DataObject proTypeDob = DataAccessUtil.getInstance().get("ComponentType", (Criteria) null);
					String compDisplayName = (String) proTypeDob.getDataObject("ComponentType", new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"), finalCompId, QueryConstants.EQUAL)).getFirstRow("ComponentType").get("COMPONENTTYPENAME");
					prodName = "Unknown "+compDisplayName;
				}
				
				JSONObject productJsonRes = AssetUtil.getInstance().getOrAddProduct(true, prodName, null, null);
				if(productJsonRes != null){
					prodId = productJsonRes.getLong("id");
					Long productProdId = productJsonRes.getJSONObject("all_product_type").getLong("id");
					if(!productProdId.equals(finalCompId) && !ProductTypeEntityUtil.getInstance().isCompatibleForInstance(productProdId, finalCompId)){
						ServiceDeskException se = new ServiceDeskException();
						se.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_PRODUCTTYPE_PRODUCT_MISMATCH"));
						throw se;
					}
				} 
				else{
					
					JSONObject productJsonRes2 = AssetUtil.getInstance().getOrAddProduct(false, prodName, null, finalCompId);
					if(productJsonRes2 != null){
						prodId = productJsonRes2.getLong("id");
					} 
					
				}
				
				// The type is changed whenever it differs, without the compatibility gate.
				if(availableResourceId != null && !(oldProductTypeId.equals(finalCompId))) {
					ScanDataAPIUtil.getInstance().invokeModifyType(entDob, prodId, finalCompId, oldProductTypeId, availableResourceId, null, transientMap, assetHistoryJson);
				}
				
			}
			
			Row entityRow = DataAccessUtil.getInstance().get("EntityDefinition", new Criteria(Column.getColumn("EntityDefinition", "ENTITY_ID"), finalCompId, QueryConstants.EQUAL)).getFirstRow("EntityDefinition");
			apiURL = (String)entityRow.get("API_NAME");
			
			HashSet<String> ptFields = new HashSet<String>();
			// Field names of the type's user-defined fields, read from its metainfo; only these
			// are copied from AssetAdditionalFields. A failure leaves the set empty, so no
			// additional fields are sent.
			try {
				String apiPluralURL = (String) entityRow.get("API_PLURAL_NAME");
				APIRequest req = SDPAPIUtil.invokeConvenienceOperation(apiURL, null, apiPluralURL+"/_metainfo", EntityOperation.GET, null, null, "metainfo", null, false, false, false, false, null, false);
				JSONObject response =  (JSONObject)req.result.er.getData();
				if(response!=null && !response.isEmpty() && response.has("fields") && response.getJSONObject("fields").has("udf_fields")){
					LOGGER.log(Level.SEVERE, "PT field list fetched successfully");
					JSONObject fieldsJsonObj = response.getJSONObject("fields").getJSONObject("udf_fields").getJSONObject("fields");
					Iterator<String> keys = fieldsJsonObj.keys();
					while(keys.hasNext()) {
						String key = keys.next();
						ptFields.add(key);
					}
				}
				else {
					LOGGER.log(Level.SEVERE, "Exception while asset json fetch");
				}
			} catch(Exception e) {
				LOGGER.log(Level.SEVERE, "Exception while asset json: {0}", new Object[] {e});
			}
			
			//for SNMP name over DnsName (full)
			String sysnameOverDnsname = GlobalConfigUtil.getInstance().getGlobalConfigValue("SYSNAME_OVER_DNSNAME", "SNMPSCAN", "false");
			// SYSNAME_OVER_DNSNAME: 1 uses sysName when present; 2 uses an IP, resolving the name
			// when it is not one already; any other value, including the false fallback, keeps the
			// name for the check below.
			boolean isSecondaryCheckRequired = true;
			if(sysnameOverDnsname != null && !("0".equals(sysnameOverDnsname)))
			{
				if(("1".equals(sysnameOverDnsname)) && deviceNameObtainedFromDevice != null) 
				{
					name = deviceNameObtainedFromDevice;
					isSecondaryCheckRequired = false;
					LOGGER.log(Level.INFO, "Add Asset -> Setting Sysname as device name");
				}
				else if(("2".equals(sysnameOverDnsname))) // fetch IP
				{
					if(!ScanUtil.getInstance().isValidIp(name)){
						try {
							InetAddress addr = InetAddress.getByName(name);
							String address = addr.getHostAddress();
							if(ScanUtil.getInstance().isValidIp(address)) {
								isSecondaryCheckRequired = false;
								name = address;
								LOGGER.log(Level.INFO, "Add Asset -> Setting IP Address after Inet as device name");
							} 					
						} catch (Exception ex) {
							LOGGER.log(Level.SEVERE, "Problem while fetching IP Address of the device. {0}", new Object[] {ex});
		
						}					
					}
					else
					{
						isSecondaryCheckRequired = false;
						LOGGER.log(Level.INFO, "Add Asset -> Setting IP Address as device name");
					}
				}
			}
				
			if(name != null && isSecondaryCheckRequired && ScanUtil.getInstance().isValidIp(name)){
				String deviceNameAsIP = name;
				Boolean dnsNameFound = false;
				try {
					InetAddress addr = InetAddress.getByName(name);
					name = addr.getHostName().trim();
					LOGGER.log(Level.INFO, "Setting DNS Name after Inet as device name");
					dnsNameFound = true;
				} catch (Exception ex) {
					LOGGER.log(Level.INFO, "Problem while fetching DNS name of the device {0}", new Object[] {ex});
				}
					
				if(!dnsNameFound){ // No DNS name resolved; fall back to the SNMP sysname
					if (name.equals(deviceNameAsIP)&& deviceNameObtainedFromDevice != null) {
						name = deviceNameObtainedFromDevice;
						LOGGER.log(Level.INFO, "Setting Sys name as device name");
					}
				}
			}
			LOGGER.log(Level.INFO, "##: Final Name of the asset while adding :## >> " + name);
			
			// Ancestors of the type are included, so a subtype of Router still accepts router
			// sections.
			List<Long>  parentCts = SDModuleUtil.getParentModules(finalCompId);
			parentCts.add(finalCompId);
			
			Long componentTypeIdPrinter = AssetUtil.getInstance().getComponentTypeId("Printer", true);
		    Long componentTypeIdSwitch = AssetUtil.getInstance().getComponentTypeId("Switch", true);
		    Long componentTypeIdRouter = AssetUtil.getInstance().getComponentTypeId("Router", true);
		    Long componentTypeIdFirewall = AssetUtil.getInstance().getComponentTypeId("Firewall", true);
		    Long componentTypeIdVideoencoder = AssetUtil.getInstance().getComponentTypeId("Video Encoder", true);
		    Long componentTypeIdIps = AssetUtil.getInstance().getComponentTypeId("IPS", true);
		    Long componentTypeIdNtp = AssetUtil.getInstance().getComponentTypeId("NTP", true);
		    Long componentTypeIdRack = AssetUtil.getInstance().getComponentTypeId("Rack", true);
		    Long componentTypeIdUps = AssetUtil.getInstance().getComponentTypeId("Ups", true);
		    Long componentTypeIdStoragedevice = AssetUtil.getInstance().getComponentTypeId("Storage Device", true);
		    		    
		    Entity parentEntity = Entity.getByName(apiURL);

		    // Name and product are set first, and the Resources section skips name so this value
		    // is kept.
		    setValueForField(parentEntity, parentEntity.getFieldByName("name"), name, inputJson);
		    setValueForField(parentEntity, parentEntity.getFieldByName("product"), prodId, inputJson);
			for(String key : snmpJson.keySet()){
				if("Resources".equals(key)){
					
					JSONObject resourceJson = snmpJson.getJSONObject(key);
					for(Map.Entry<String, String> entry : this.snmpResources.entrySet()){
						if("name".equals(entry.getKey()) || !resourceJson.has(entry.getValue())){ // skip name , duplicate
							continue;
						}
						setValueForField(parentEntity, parentEntity.getFieldByName(entry.getKey()), resourceJson.get(entry.getValue()), inputJson);
					}
				} 
				else if("AssetAdditionalFields".equals(key)) {

					JSONObject udfJson = new JSONObject();

					JSONObject rawJson = snmpJson.getJSONObject(key);
					Iterator keys = rawJson.keys();
					while(keys.hasNext()) {
						String rKey = (String)keys.next();
						String rValue = rawJson.getString(rKey);
						// Additional field keys are compared in lower case with the metainfo names
						// and copied under their original key.
						if(ptFields.contains(rKey.toLowerCase())) {
							udfJson.put(rKey, rValue);
						}
					}
					if(udfJson != null && !udfJson.isEmpty()){
						inputJson.put("udf_fields", udfJson);
					}
				}
				else if("NetworkInfo".equals(key)){
					// The SNMP adapter data forms a single adapter entry.
					JSONObject outJson = new JSONObject();
					JSONObject inJson = snmpJson.getJSONObject(key);
					
					Entity networkParentEntity = Entity.getByName("asset_sub_network_adapter");
				    for(Map.Entry<String, String> entry : this.snmpNetworksInfo.entrySet()){
				    	if(inJson.has(entry.getValue())){
				    		setValueForField(networkParentEntity, networkParentEntity.getFieldByName(entry.getKey()), inJson.get(entry.getValue()), outJson);
				    	} 
					}
				    if(outJson != null && !outJson.isEmpty()){
				    	JSONArray finalOut = new JSONArray();
				    	finalOut.put(outJson);
				    	inputJson.put("network_adapters", finalOut);
				    }
				} 
				else if("RouterAsset".equals(key) && parentCts.contains(componentTypeIdRouter)){
					JSONObject resourceJson = snmpJson.getJSONObject(key);
					for(Map.Entry<String, String> entry : this.routerAsset.entrySet()){
						if(resourceJson.has(entry.getValue())){
							setValueForField(parentEntity, parentEntity.getFieldByName(entry.getKey()), resourceJson.get(entry.getValue()), inputJson);
						}
					}
				}
				else if("NetworkDeviceInterfaces".equals(key) && parentCts.contains(componentTypeIdRouter)){
					// Each list section maps its entries to sub-entity rows, drops empty rows, and
					// writes the array only when it has rows; the same pattern repeats for the
					// sections below.
					JSONArray outPorts = new JSONArray();
					
					JSONArray netIns= snmpJson.getJSONArray(key);
					
					Entity routerEntity = Entity.getByName("asset_sub_device_interface");
					for(int i=0; i < netIns.length(); i++){
						JSONObject outPort = new JSONObject();
						JSONObject portJson = netIns.getJSONObject(i);
						for(Map.Entry<String, String> entry : this.snmpRouterInterfaces.entrySet()){
							if(portJson.has(entry.getValue())){
								setValueForField(routerEntity, routerEntity.getFieldByName(entry.getKey()), portJson.get(entry.getValue()), outPort);
							} 
						}
						if(outPort != null && !outPort.isEmpty()){
							outPorts.put(outPort);
						}
					}
					
					if(outPorts != null && !outPorts.isEmpty()){
						inputJson.put("interfaces", outPorts);
					}
				}
				else if("SwitchAsset".equals(key)  && parentCts.contains(componentTypeIdSwitch)){
					JSONObject resourceJson = snmpJson.getJSONObject(key);
					for(Map.Entry<String, String> entry : this.switchAsset.entrySet()){
						if(resourceJson.has(entry.getValue())){
							setValueForField(parentEntity, parentEntity.getFieldByName(entry.getKey()), resourceJson.get(entry.getValue()), inputJson);
						}
					}
				}
				else if("SwitchPort".equals(key)  && parentCts.contains(componentTypeIdSwitch)){
					JSONArray outPorts = new JSONArray();
					
					JSONArray sPorts= snmpJson.getJSONArray(key);
					
					Entity spParentEntity = Entity.getByName("asset_sub_switch_port");
					for(int i=0; i< sPorts.length() ; i++){
						JSONObject outPort = new JSONObject();
						JSONObject portJson = sPorts.getJSONObject(i);
						for(Map.Entry<String, String> entry : this.snmpSwitchPorts.entrySet()){
							if(portJson.has(entry.getValue())){
								setValueForField(spParentEntity, spParentEntity.getFieldByName(entry.getKey()), portJson.get(entry.getValue()), outPort);
							}
						}
						if(outPort != null && !outPort.isEmpty()){
							outPorts.put(outPort);
						}
					}
					
					if(outPorts != null && !outPorts.isEmpty()){
						inputJson.put("switch_ports", outPorts);
					}
				} 
				else if("PrinterAsset".equals(key)  && parentCts.contains(componentTypeIdPrinter)){
					JSONObject resourceJson = snmpJson.getJSONObject(key);
					for(Map.Entry<String, String> entry : this.printerAsset.entrySet()){
						if(resourceJson.has(entry.getValue())){
							setValueForField(parentEntity, parentEntity.getFieldByName(entry.getKey()), resourceJson.get(entry.getValue()), inputJson);
						}
					}
				} 
				else if("PrinterInputSubUnits".equals(key)  && parentCts.contains(componentTypeIdPrinter)){
					JSONArray outPorts = new JSONArray();
					
					JSONArray sPorts= snmpJson.getJSONArray(key);
					
					Entity spParentEntity = Entity.getByName("asset_sub_input_unit");
					for(int i=0; i < sPorts.length() ; i++){
						JSONObject outPort = new JSONObject();
						JSONObject portJson = sPorts.getJSONObject(i);
						for(Map.Entry<String, String> entry : this.snmpPrinterInput.entrySet()){
							if(portJson.has(entry.getValue())){
								setValueForField(spParentEntity, spParentEntity.getFieldByName(entry.getKey()), portJson.get(entry.getValue()), outPort);
							}
						}
						if(outPort != null && !outPort.isEmpty()){
							outPorts.put(outPort);
						}
					}
					
					if(outPorts != null && !outPorts.isEmpty()){
						inputJson.put("input_units", outPorts);
					}
				}
				else if("PrinterOutputSubUnits".equals(key)  && parentCts.contains(componentTypeIdPrinter)){
					JSONArray outPorts = new JSONArray();
					
					JSONArray sPorts= snmpJson.getJSONArray(key);
					
					Entity spParentEntity = Entity.getByName("asset_sub_output_unit");
					for(int i=0; i< sPorts.length() ; i++){
						JSONObject outPort = new JSONObject();
						JSONObject portJson = sPorts.getJSONObject(i);
						for(Map.Entry<String, String> entry : this.snmpPrinterOutput.entrySet()){
							if(portJson.has(entry.getValue())){
								setValueForField(spParentEntity, spParentEntity.getFieldByName(entry.getKey()), portJson.get(entry.getValue()), outPort);
							}
						}
						if(outPort != null && !outPort.isEmpty()){
							outPorts.put(outPort);
						}
					}
					
					if(outPorts != null && !outPorts.isEmpty()){
						inputJson.put("output_units", outPorts);
					}
				}
				else if("PrinterMarkerSubUnits".equals(key)  && parentCts.contains(componentTypeIdPrinter)){
					JSONArray outPorts = new JSONArray();
					
					JSONArray sPorts= snmpJson.getJSONArray(key);
					
					Entity spParentEntity = Entity.getByName("asset_sub_marker_sub_unit");
					for(int i=0; i< sPorts.length() ; i++){
						JSONObject outPort = new JSONObject();
						JSONObject portJson = sPorts.getJSONObject(i);
						for(Map.Entry<String, String> entry : this.snmpPrinterMarker.entrySet()){
							if(portJson.has(entry.getValue())){
								setValueForField(spParentEntity, spParentEntity.getFieldByName(entry.getKey()), portJson.get(entry.getValue()), outPort);
							}
						}
						if(outPort != null && !outPort.isEmpty()){
							outPorts.put(outPort);
						}
					}
					
					if(outPorts != null && !outPorts.isEmpty()){
						inputJson.put("marker_sub_units", outPorts);
					}
				}
				else if("PrinterMarkerSuppSubUnits".equals(key)  && parentCts.contains(componentTypeIdPrinter)){
					JSONArray outPorts = new JSONArray();
					
					JSONArray sPorts= snmpJson.getJSONArray(key);
					
					Entity spParentEntity = Entity.getByName("asset_sub_marker_supply_unit");
					for(int i=0; i< sPorts.length() ; i++){
						JSONObject outPort = new JSONObject();
						JSONObject portJson = sPorts.getJSONObject(i);
						for(Map.Entry<String, String> entry : this.snmpPrinterMarkerSupply.entrySet()){
							if(portJson.has(entry.getValue()) ){
								setValueForField(spParentEntity, spParentEntity.getFieldByName(entry.getKey()), portJson.get(entry.getValue()), outPort);
							}
						}
						if(outPort != null && !outPort.isEmpty() ){
							outPorts.put(outPort);
						}
					}
					
					if(outPorts != null && !outPorts.isEmpty()){
						inputJson.put("marker_supply_units", outPorts);
					}
				}
				else if("FirewallAsset".equals(key)  && parentCts.contains(componentTypeIdFirewall)){
					JSONObject resourceJson = snmpJson.getJSONObject(key);
					for(Map.Entry<String, String> entry : this.firewallAsset.entrySet()){
						if(resourceJson.has(entry.getValue())){
							setValueForField(parentEntity, parentEntity.getFieldByName(entry.getKey()), resourceJson.get(entry.getValue()), inputJson);
						}
					}
				}
				else if("IPSAsset".equals(key)  && parentCts.contains(componentTypeIdIps)){
					JSONObject resourceJson = snmpJson.getJSONObject(key);
					for(Map.Entry<String, String> entry : this.ipsAsset.entrySet()){
						if(resourceJson.has(entry.getValue())){
							setValueForField(parentEntity, parentEntity.getFieldByName(entry.getKey()), resourceJson.get(entry.getValue()), inputJson);
						}
					}
				}
				else if("NTPAsset".equals(key)  && parentCts.contains(componentTypeIdNtp)){
					JSONObject resourceJson = snmpJson.getJSONObject(key);
					for(Map.Entry<String, String> entry : this.ntpAsset.entrySet()){
						if(resourceJson.has(entry.getValue())){
							setValueForField(parentEntity, parentEntity.getFieldByName(entry.getKey()), resourceJson.get(entry.getValue()), inputJson);
						}
					}
				}
				else if("RackAsset".equals(key)  && parentCts.contains(componentTypeIdRack)){
					JSONObject resourceJson = snmpJson.getJSONObject(key);
					for(Map.Entry<String, String> entry : this.rackAsset.entrySet()){
						if(resourceJson.has(entry.getValue())){
							setValueForField(parentEntity, parentEntity.getFieldByName(entry.getKey()), resourceJson.get(entry.getValue()), inputJson);
						}
					}
				}
				else if("StorageDeviceAsset".equals(key)  && parentCts.contains(componentTypeIdStoragedevice)){
					JSONObject resourceJson = snmpJson.getJSONObject(key);
					for(Map.Entry<String, String> entry : this.storageDeviceAsset.entrySet()){
						if(resourceJson.has(entry.getValue())){
							setValueForField(parentEntity, parentEntity.getFieldByName(entry.getKey()), resourceJson.get(entry.getValue()), inputJson);
						}
					}
				}
				else if("UPSAsset".equals(key)  && parentCts.contains(componentTypeIdUps)){
					JSONObject resourceJson = snmpJson.getJSONObject(key);
					for(Map.Entry<String, String> entry : this.upsAsset.entrySet()){
						if(resourceJson.has(entry.getValue())){
							setValueForField(parentEntity, parentEntity.getFieldByName(entry.getKey()), resourceJson.get(entry.getValue()), inputJson);
						}
					}
				}
				else if("VideoEncoderAsset".equals(key)  && parentCts.contains(componentTypeIdVideoencoder)){
					JSONObject resourceJson = snmpJson.getJSONObject(key);
					for(Map.Entry<String, String> entry : this.videoEncoderAsset.entrySet()){
						if(resourceJson.has(entry.getValue())){
							setValueForField(parentEntity, parentEntity.getFieldByName(entry.getKey()), resourceJson.get(entry.getValue()), inputJson);
						}
					}
				}
				else if("NetAppVolumes".equals(key)  && parentCts.contains(componentTypeIdStoragedevice)){
					JSONArray outPorts = new JSONArray();
					
					JSONArray netIns= snmpJson.getJSONArray(key);
					
					Entity routerEntity = Entity.getByName("asset_sub_netapp_volume");
					for(int i=0; i < netIns.length(); i++){
						JSONObject outPort = new JSONObject();
						JSONObject portJson = netIns.getJSONObject(i);
						for(Map.Entry<String, String> entry : this.snmpNetAppVolume.entrySet()){
							if(portJson.has(entry.getValue())){
								setValueForField(routerEntity, routerEntity.getFieldByName(entry.getKey()), portJson.get(entry.getValue()), outPort);
							} 
						}
						if(outPort != null && !outPort.isEmpty()){
							outPorts.put(outPort);
						}
					}
					
					if(outPorts != null && !outPorts.isEmpty()){
						inputJson.put("netapp_volumes", outPorts);
					}
				}
				else if("NetAppPhysicalDisks".equals(key)  && parentCts.contains(componentTypeIdStoragedevice)){
					JSONArray outPorts = new JSONArray();
					
					JSONArray netIns= snmpJson.getJSONArray(key);
					
					Entity routerEntity = Entity.getByName("asset_sub_netapp_physical_disk");
					for(int i=0; i < netIns.length(); i++){
						JSONObject outPort = new JSONObject();
						JSONObject portJson = netIns.getJSONObject(i);
						for(Map.Entry<String, String> entry : this.snmpNetAppPhysicalDisk.entrySet()){
							if(portJson.has(entry.getValue())){
								setValueForField(routerEntity, routerEntity.getFieldByName(entry.getKey()), portJson.get(entry.getValue()), outPort);
							} 
						}
						if(outPort != null && !outPort.isEmpty()){
							outPorts.put(outPort);
						}
					}
					
					if(outPorts != null && !outPorts.isEmpty()){
						inputJson.put("netapp_physical_disks", outPorts);
					}
				}
				else if("NetAppAggregators".equals(key)  && parentCts.contains(componentTypeIdStoragedevice)){
					JSONArray outPorts = new JSONArray();
					
					JSONArray netIns= snmpJson.getJSONArray(key);
					
					Entity routerEntity = Entity.getByName("asset_sub_netapp_aggregator");
					for(int i=0; i < netIns.length(); i++){
						JSONObject outPort = new JSONObject();
						JSONObject portJson = netIns.getJSONObject(i);
						for(Map.Entry<String, String> entry : this.snmpNetAppAggregator.entrySet()){
							if(portJson.has(entry.getValue())){
								setValueForField(routerEntity, routerEntity.getFieldByName(entry.getKey()), portJson.get(entry.getValue()), outPort);
							} 
						}
						if(outPort != null && !outPort.isEmpty()){
							outPorts.put(outPort);
						}
					}
					
					if(outPorts != null && !outPorts.isEmpty()){
						inputJson.put("netapp_aggregators", outPorts);
					}
				} 
			}
						
		    for(String key : assetHistoryJson.keySet()){
		        inputJson.put(key, assetHistoryJson.get(key));
		    }

		    // SITE: Apply site from scan data
		    Long siteId =  (Long) props.get("siteId");
		    // Same site rule as handleScanData: a null site leaves the device untouched, otherwise
		    // shouldApplyScanSite decides.
		    LOGGER.log(Level.INFO, "[SITE-GUARD] SNMP scan :: availableResourceId={0}, scan siteId={1}", new Object[]{availableResourceId, siteId});

		    if (siteId == null) {
		        LOGGER.log(Level.INFO, "[SITE-GUARD] SNMP scan :: siteId is null in scan payload; nothing to apply.");
		    } else if (shouldApplyScanSite(availableResourceId)) {
		        JSONObject siteJson = new JSONObject();
		        siteJson.put("id", siteId);
		        inputJson.accumulate("site", siteJson);
		        inputJson.put("retain_user_site", getRetainUserSiteState());
		        LOGGER.log(Level.INFO, "[SITE-GUARD] SNMP scan :: APPLIED scan Site={0} for resourceId={1} (RETAIN_USER_SITE={2}).", new Object[]{siteId, availableResourceId, getRetainUserSiteState()});
		    } else {
		        LOGGER.log(Level.INFO, "[SITE-GUARD] SNMP scan :: SKIPPED scan Site={0} for resourceId={1} because owner is assigned.", new Object[]{siteId, availableResourceId});
		    }
		   	    
    	  	APIRequest addReq = null;
	   	  	EntityOperation operation = null;
	   	  	Boolean isOldAsset = false;
	   	  	HashMap transientObj = new HashMap();
			transientObj.put("FROM_SCAN", Boolean.TRUE);
			transientObj.put("SKIP_SYNC_RULE_EXECUTION", Boolean.TRUE);
			// is_scan_data is set only on the SNMP save.
			transientObj.put("is_scan_data", true);
	   	    if(availableResourceId != null){
			    isOldAsset = true;
			    LOGGER.log(Level.INFO, "Going to Update Asset :  ");
	   	  		operation = EntityOperation.UPDATE;
	   	  		ScanDataAPIUtil.getInstance().fillRefEntityIDs(availableResourceId, inputJson, parentEntity.getName());
	   	  		addReq = SDPAPIUtil.invokeUpdateAPI(parentEntity.getName(), availableResourceId, parentEntity.getPath(), inputJson, MDHThreadLocal.getUserId(), true, true, true, false, transientObj, false, false);
	   	  	} else{
	   	  		LOGGER.log(Level.INFO, "Going to Add Asset ");
		   	  	operation = EntityOperation.ADD;
		   	  	addReq = SDPAPIUtil.invokeAddAPI(parentEntity.getName(), parentEntity.getPath(), inputJson, MDHThreadLocal.getUserId(), true, true, true, false, transientObj, false, false);
	   	  	}
		   	// Success gives a new device its id; failure throws the first API message's code, or
		   	// 4004.
		   	JSONObject responseObj = addReq.er.getResultJSON(operation);
		   	if (addReq.er.getFinalStatus() == MessageType.SUCCESS) {
		   		LOGGER.log(Level.INFO, "Operation : success");
		   		responseObj = responseObj.getJSONObject(parentEntity.getName());
		   		availableResourceId =  responseObj.getLong("id");
		   		currentScanEvents.addAll(ScanDataAPIUtil.getInstance().createEntityEventsFromQEvents(addReq));
		   	} else if (addReq.er.getFinalStatus() == MessageType.FAILED) {
		   		LOGGER.log(Level.INFO, "Operation : failed!");
		   		ScanUtil.getInstance().printScannedInputData(inputJson);
		   		List<EntityMessages> errMsgs = addReq.er.getMessages();
		   		EntityMessages entityMsg =  errMsgs.get(0);
		   		List<Message> messages =entityMsg.getMessages();
		   		if(messages.size() > 0 ) {
		   			LOGGER.log(Level.SEVERE, "Error message in API : " + entityMsg.getMessages().get(0).getMessageJSON() );
		   			int errorCode =  entityMsg.getMessages().get(0).getErrorCode();
		   			throw new SDPAPIException(errorCode,entityMsg.getMessages().get(0).getMessageJSON());
		   		}
		   		
		   		throw new SDPAPIException(4004);
		   	}
		   	// Points the device's last audit at the history row for this token.
		   	updateLastScanHistory(availableResourceId, scanTokenId, true, disObj); 
		    if(!isOldAsset){
		    	fillResourceIdForScanTokens(scanTokenId, availableResourceId);
		    }
		    // The discovery object receives the saved id for the caller.
		    disObj.setDeviceId(availableResourceId);

		    // A mismatch row is added when product data was read and the product's type name
		    // differs from the old type's display name.
		    if(mismatchProduct != null && !mismatchDiscoveredPT.equals(oldProductTypeNameForMismatch)) {
				addMismatchComponentTypeRow(mismatchAsset, mismatchProduct, mismatchDiscoveredPT, oldProductTypeNameForMismatch, false, null);
			}

		    if(txnNew != null){
				txnNew.commit();
		    }
		    
		    try {
		    	ScanDataAPIUtil.getInstance().triggerSyncRuleForScan(currentScanEvents);
			} catch(Exception e) {
		    	LOGGER.log(Level.SEVERE, "Exception while triggering sync rule for SNMP scan {0}", new Object[]{e});
			}
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while handle SNMP scan data {0}", new Object[]{e}); 
			if(txnNew != null){
				txnNew.rollback();
			}
			throw e;
		}
		finally {
			if(txnOld != null){
				ResourcesUtil.getInstance().getUserTransaction().resume(txnOld);
			}
		}
	}

    
    
    public void constructDeltaHt(Document doc, Hashtable hardwareHt, Hashtable softwareHt, Hashtable specialScanHt, Hashtable hotfixHtDel) throws Exception{
        
        HashSet normalList = new HashSet<>(Arrays.asList("LogicDrive","MemoryModule","HardDisk","PhysicalDrive","Printer","VideoCard","SerialPort","ParallelPort","USB","UsersAccount"));
        HashSet normalProp = new HashSet<>(Arrays.asList("Mouse","KeyBoard","SoundCard","Computer","OperatingSystem"));
        try {
            NodeList nodeList = doc.getElementsByTagName("DELTASCAN");
            Node node = nodeList.item(0);
            NodeList childNodeList = node.getChildNodes();
            int childLength = childNodeList.getLength();
            
            for (int i = 0; i < childLength; i++) {
                Node childNode = childNodeList.item(i);
                if (childNode.getNodeType() == Node.ELEMENT_NODE) {
                    try {
                        String childNodeName = childNode.getNodeName();
                        LOGGER.log(Level.INFO,"Node: "+childNodeName);
                            if(xmlToEntity.containsKey(childNodeName)) {
                                Hashtable parseEntity = new Hashtable();
                                NodeList gchildNodeList = childNode.getChildNodes();
                                int gchildLength = gchildNodeList.getLength();
                                for (int j = 0; j < gchildLength; j++) {
                                   ArrayList refList = new ArrayList();
                                   Properties refProp = new Properties();
                                   Node gchildNode = gchildNodeList.item(j);
                                   if (gchildNode.getNodeType() == Node.ELEMENT_NODE) {
                                       String gchildNodeName = gchildNode.getNodeName();                                       
                                            // Single-property nodes take the first element child
                                            // of each operation as one Properties. OperatingSystem
                                            // and Computer also record osName and FQDN in
                                            // specialScanHt.
                                            if (normalProp.contains(childNodeName)) {
                                                NodeList ggchildNodeList = gchildNode.getChildNodes();
                                                int ggcLen = ggchildNodeList.getLength();
                                                if (ggcLen > 0) {
                                                    int k =0;
                                                    Node ggchildNode = ggchildNodeList.item(k);
                                                    // skip to the first element child
                                                    while (ggchildNode != null && ggchildNode.getNodeType() != Node.ELEMENT_NODE) {
                                                        ggchildNode = ggchildNodeList.item(k++);
                                                    }
                                                    if (ggchildNode != null) {
                                                        refProp = XMLUtil.getInstance().getInfoProperty(ggchildNode);
                                                    }
                                                }
                                            if( refProp != null && refProp.size()>0 ) {
                                                parseEntity.put(gchildNodeName, refProp);
                                            }
                                            if ("OperatingSystem".equals(childNodeName)) {
                                                OperatingSystemInfo osInfo = XMLUtil.getInstance().getOperatingSystemInfo(refProp);
                                                if (osInfo != null && osInfo.getName() != null) {
                                                    specialScanHt.put("osName", osInfo.getName());
                                                }
                                            }
                                            if ("Computer".equals(childNodeName)) {
                                                ComputerSystemInfo csInfo = XMLUtil.getInstance().getComputerSystemInfo(refProp);
                                                if (csInfo != null && csInfo.getName() != null) {
                                                    specialScanHt.put("FQDN", csInfo.getName());
                                                }
                                            }
                                            
                                        } else if (normalList.contains(childNodeName)) {  
                                            // List nodes store one list per operation, and empty
                                            // lists are left out.
                                            refList = XMLUtil.getInstance().getInfoList(gchildNode);
                                            if( refList != null && !refList.isEmpty() ) {
                                                parseEntity.put(gchildNodeName, refList);
                                            }

                                        } else if ("CPU".equals(childNodeName)) {
                                            refList = XMLUtil.getInstance().getCPUInfoList(gchildNode);
                                            if( refList != null && !refList.isEmpty() ){
                                                parseEntity.put(gchildNodeName,refList);
                                            }
                                        } else if ("MotherBoard".equals(childNodeName)) {
                                            refList = XMLUtil.getInstance().getMotherBoardInfoList(gchildNode);
                                            if (refList != null && !refList.isEmpty()) {
                                                parseEntity.put(gchildNodeName,refList);
                                            }
                                        } else if ("Network".equals(childNodeName)) {
                                            refList = XMLUtil.getInstance().getNetworkInfo(gchildNode);
                                            if (refList != null && !refList.isEmpty()) {
                                                parseEntity.put(gchildNodeName,refList);
                                            }
                                        } else if ("Monitor".equals(childNodeName)) {
                                            refList = XMLUtil.getInstance().getMonitorInfoList(gchildNode);
                                            if (refList != null && !refList.isEmpty()) {
                                                parseEntity.put(gchildNodeName ,refList);
                                            }
                                        } else if ("WindowsKey".equals(childNodeName)) {
                                            refList = XMLUtil.getInstance().getInfoList(gchildNode);
                                            if (refList != null && !refList.isEmpty()) {
                                                parseEntity.put(gchildNodeName,refList);
                                            }
                                        } else if ("InstalledProgramsList".equals(childNodeName)) {
                                            // Software and hotfix lists are stored under their
                                            // operation even when empty.
                                            refList = XMLUtil.getInstance().getInfoList(gchildNode);
                                            softwareHt.put(gchildNodeName, refList); //for software scan
                                        } else if ("HotFix".equals(childNodeName)) {
                                            refList = XMLUtil.getInstance().getInfoList(gchildNode);
                                            hotfixHtDel.put(gchildNodeName, refList);
                                        } else if ("VirtualMachine".equals(childNodeName)) {
                                            refList = XMLUtil.getInstance().getInfoList(gchildNode);
                                            if (refList != null && !refList.isEmpty()) {
                                                parseEntity.put(gchildNodeName ,refList);
                                            }
                                        }

                                       
                                    }
                                }
                                // A node is added only when at least one operation produced data.
                                if (parseEntity != null ) {
                                    if(!parseEntity.isEmpty()){
                                        hardwareHt.put(childNodeName, parseEntity);
                                    }
                                }
                        } else if ("ScanAgentInfo".equals(childNodeName)) {
                            // These flat keys are what handleScanData reads for FQDN, Name and the
                            // agent scan time.
                            Properties scanProp = XMLUtil.getInstance().getInfoProperty(childNode);
                            for (String key : scanProp.stringPropertyNames()) {
                                specialScanHt.put(key, scanProp.getProperty(key));
                            }
                        } else if ("Computer_Info".equals(childNodeName)) {
                            NodeList comNodeList = childNode.getChildNodes();
                            int ggcLen = comNodeList.getLength();
                            if (ggcLen > 0) {
                                int k = 0;
                                Node ggchildNode = comNodeList.item(k);
                                while (ggchildNode.getNodeType() != Node.ELEMENT_NODE) {
                                    ggchildNode = comNodeList.item(k++);
                                }
                                Properties refProp = XMLUtil.getInstance().getInfoProperty(ggchildNode);
                                for (String key : refProp.stringPropertyNames()) {
                                    specialScanHt.put(key, refProp.getProperty(key));
                                }
                            }
                        }
                    
                    } catch (Exception e) {
                        // A failure in one node is logged and parsing goes on with the next node.
                        LOGGER.log(Level.SEVERE, "Exception while parsing a node: {0}", new Object[]{e});
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while parsing DELTA xml: {0}", new Object[]{e});
        }
    }

     
    public JSONObject getAssetJson(Long wsId, String compType) throws Exception{
        // Fetches the stored asset as JSON by entity API name. An empty or failed response throws,
        // which aborts a delta scan.
        JSONObject assetJson = new JSONObject();
        try{
            Entity assetEntity= Entity.getByName(compType);
            APIRequest apiRequest = SDPAPIUtil.invokeGetAPI(assetEntity.getName(), wsId, assetEntity.getPath() + "/" + wsId, null,true, true, false, null);
            JSONObject response = apiRequest.er.getResultJSON(EntityOperation.GET);
            if(response == null || response.isEmpty() || !response.has("response_status") || !response.has(compType)){
                LOGGER.log(Level.SEVERE, "Exception while asset json fetch");
                throw new Exception("Exception while asset json fetch");
            }
            JSONObject getStatus= response.optJSONObject("response_status");
            if(getStatus == null || getStatus.isEmpty() || !getStatus.has("status") || !"success".equals(getStatus.optString("status"))){
                LOGGER.log(Level.SEVERE, "Exception while asset json fetch");
                throw new Exception("Exception while asset json fetch");
            }
            assetJson = response.optJSONObject(compType);
        }catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception while asset json: {0}", new Object[]{e});
        }
        if(assetJson == null || assetJson.isEmpty()){
            LOGGER.log(Level.SEVERE, "Exception while asset json fetch");
            throw new Exception("Exception while asset json fetch");
        }
        return assetJson;
    }

    
    	public String getAssetModuleApiPluralName(Long wsId) {
		// API plural name of a resource's entity: null for a null id or when no row is found;
		// query errors are rethrown unchecked.
		String modName = null;
		if(wsId != null) {
			try {
				SelectQuery sql = new SelectQueryImpl(Table.getTable("Resources"));
				Join entityDefn = new Join("Resources", "EntityDefinition", new String[]{"ENTITY_ID"},new String[]{"ENTITY_ID"}, Join.INNER_JOIN);
				sql.addJoin(entityDefn);
				sql.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
				sql.addSelectColumn(Column.getColumn("Resources", "ENTITY_ID"));
				sql.addSelectColumn(Column.getColumn("EntityDefinition", "ENTITY_ID"));
				sql.addSelectColumn(Column.getColumn("EntityDefinition", "API_PLURAL_NAME"));
				Criteria typeC = new Criteria(Column.getColumn("Resources", "RESOURCEID"), wsId, QueryConstants.EQUAL);
				sql.setCriteria(typeC);
				DataObject dob = DataAccessUtil.getInstance().get(sql);
				if (dob != null && dob.containsTable("EntityDefinition")) {
					Row ent = dob.getFirstRow("EntityDefinition");
					modName = ent.getString("API_PLURAL_NAME");
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return modName;
	}

	
	public String getAssetModuleApiName(Long wsId) {
		// API name of a resource's entity, with the same null and error rules as the plural
		// variant.
		String modName = null;
		if(wsId != null) {
			try {
				SelectQuery sql = new SelectQueryImpl(Table.getTable("Resources"));
				Join entityDefn = new Join("Resources", "EntityDefinition", new String[]{"ENTITY_ID"},new String[]{"ENTITY_ID"}, Join.INNER_JOIN);
				sql.addJoin(entityDefn);
				sql.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
				sql.addSelectColumn(Column.getColumn("Resources", "ENTITY_ID"));
				sql.addSelectColumn(Column.getColumn("EntityDefinition", "ENTITY_ID"));
				sql.addSelectColumn(Column.getColumn("EntityDefinition", "API_NAME"));
				Criteria typeC = new Criteria(Column.getColumn("Resources", "RESOURCEID"), wsId, QueryConstants.EQUAL);
				sql.setCriteria(typeC);
				DataObject dob = DataAccessUtil.getInstance().get(sql);
				if (dob != null && dob.containsTable("EntityDefinition")) {
					Row ent = dob.getFirstRow("EntityDefinition");
					modName = ent.getString("API_NAME");
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return modName;
	}

    
    public void convertIpPhoneHashmaptoJson(JSONObject inputData, Hashtable infoTable, Entity assetEntity, Long finalPT, Long product,Long existingWSID) throws Exception{
        // Maps each info-table key to its asset field, then builds one adapter from the
        // lower-cased SNMP keys and keeps it only with an IP or MAC. An existing asset gets its id
        // in the payload; a new one gets the In Store state. The product is added as an {id}
        // reference.
        for (Map.Entry<String, String> entry : ciscoIpPhoneInfo.entrySet()) {
            if(infoTable.containsKey(entry.getKey())){
                try{
                    setValueForField(assetEntity, assetEntity.getFieldByName(entry.getValue()), infoTable.get(entry.getKey()),inputData);
                }catch(Exception e){
                    LOGGER.log(Level.SEVERE, "Exception while setting the field: " + entry.getValue());
                }
            }
        }
        JSONObject outJson = new JSONObject();
        Entity networkParentEntity= Entity.getByName("asset_sub_network_adapter");
        for (Map.Entry<String, String> entry : snmpNetworksInfo.entrySet()) {
            if(infoTable.containsKey(entry.getValue().toLowerCase())){
                setValueForField(networkParentEntity, networkParentEntity.getFieldByName(entry.getKey()), infoTable.get(entry.getValue().toLowerCase()),outJson);
            }
        }
        if(outJson != null && !outJson.isEmpty() && (outJson.has("ip_address") || outJson.has("mac_address"))){
            JSONArray finalOut = new JSONArray().put(outJson);
            inputData.put("network_adapters", finalOut);
        }
        if(existingWSID != null){
           inputData.put("id",existingWSID);
        }else{            
            setValueForField(assetEntity, assetEntity.getFieldByName("state"), CommonAssetUtil.getInstance().getAssetStateId("In Store"),inputData);
        }
        JSONObject productJson = new JSONObject();
        productJson.put("id", product);
        inputData.accumulate("product", productJson);
    }

    
    public static Long getMiddlewareConstant(String typeName){
        // Middleware id for a display name, from the cached table; null or empty names give null.
        Long typeId = null;
        try{
            if(typeName != null && !"".equals(typeName)){
            DataObject dob = AssetOperationMiddlewareDO.getInstance().getDataObjectWithAllRecords();
            typeId = (Long) dob.getValue("Middleware", "MIDDLEWARE_ID", new Criteria(Column.getColumn("Middleware", "DISPLAY_NAME"), typeName, QueryConstants.EQUAL));
            }
        }catch(Exception e){
            throw new RuntimeException(e);
        }
        return typeId;
    }

    private Long getDataSourceInfoId(String middlewareString, Boolean isDelta) {
        // Data source info id for a middleware and delta flag; a null delta flag or a blank
        // middleware gives null.
        Long dataSourceInfoId = null;
        try {
        if (middlewareString != null && !"".equals(middlewareString) && isDelta != null) {
            DataObject dtDO = AssetOperationDataSourceInfoDO.getInstance().getDataObjectWithAllRecords();
            dataSourceInfoId = (Long) dtDO.getValue("DataSourceInfo", "INFO_ID", new Criteria(Column.getColumn("DataSourceInfo", "MIDDLEWARE_ID"), getMiddlewareConstant(middlewareString), QueryConstants.EQUAL).and(new Criteria(Column.getColumn("DataSourceInfo", "IS_DELTA"), isDelta, QueryConstants.EQUAL)));          
            
        }
        }catch(Exception e){
            throw new RuntimeException(e);
        }
        return dataSourceInfoId;
    }

    
    
    public JSONObject getAssetHistoryJson(String trigger, String middleware, Boolean isDelta, String status, String comment, int code, Long operationIdentifier) throws Exception{
        // Builds the history fields merged into every scan payload. The data source is added only
        // when both middleware and delta flag are known, so full scans without a scan mode carry
        // none.
        JSONObject assetHistory = new JSONObject();
        if(middleware != null && isDelta != null){
            Long dataSourceInfoId = getDataSourceInfoId(middleware,isDelta);
            if(dataSourceInfoId != null){
                EntityBeanObject datasourceEbo = EntityBeanUtil.getTempObject("asset_operation_data_source_info", dataSourceInfoId);
                assetHistory.put("operation_data_source_info", datasourceEbo);
            }
        }
      
        // Triggers missing from OPERATION_TRIGGER_MAP are left out.
        if (trigger != null && OPERATION_TRIGGER_MAP.containsKey(trigger)) {
		EntityBeanObject triggerEbo = EntityBeanObject.getNewBeanObject(Entity.getByName("asset_operation_trigger"));
                triggerEbo.put("name", OPERATION_TRIGGER_MAP.get(trigger));
		assetHistory.put("operation_triggered_by", triggerEbo);
	}  
        if(status != null && !status.isEmpty()){
            EntityBeanObject triggerEbo = EntityBeanObject.getNewBeanObject(Entity.getByName("asset_operation_status"));
		triggerEbo.put("name", status);
		assetHistory.put("operation_status", triggerEbo);     
        }
        
        // The scan token id is the operation identifier that updateLastScanHistory searches for
        // later.
        if(operationIdentifier != null){
                assetHistory.put("operation_identifier", operationIdentifier.toString());
        }
        
        if (comment != null) {
		assetHistory.put("history_description", comment);
	}
       
        // -1 means no status code; 0 falls back to the generic discovery failure code
        if(code != -1){
            // Code 0 is swapped for ER_DISCOVERY_FAILURE's code, and the id of that operation code
            // row is stored.
            if(code == 0){
                try{
                    code = ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_DISCOVERY_FAILURE");
                }catch(Exception e){
                    throw new RuntimeException(e);
                }
            }
            if(code != 0){
                long operationCodeId = AssetOperationCodeDO.getInstance().getDataObject(Long.valueOf(code)).getFirstRow("OperationCode").getLong("OPERATION_CODE_ID");
                 assetHistory.put("operation_status_code", new JSONObject().put("id",operationCodeId));   
            }
        }

        return assetHistory;
    }

    
    public void addMismatchComponentTypeRow(String assetName, String compName, String scannedCompType, String oldCompType, Boolean hide, String comments){
        // Inserts a mismatch row only when none exists for the same product, scanned type and
        // resource name; errors are logged, not thrown.
        try {
		Boolean isHide = false;

		Criteria conditionCheck = new Criteria(Column.getColumn("MismatchedComponentTypeHistory", "COMPONENTNAME"), compName, QueryConstants.EQUAL);
		conditionCheck = conditionCheck.and(new Criteria(Column.getColumn("MismatchedComponentTypeHistory", "SCANNEDCOMPONENTTYPENAME"), scannedCompType, QueryConstants.EQUAL));
		conditionCheck = conditionCheck.and(new Criteria(Column.getColumn("MismatchedComponentTypeHistory", "RESOURCENAME"), assetName, QueryConstants.EQUAL));
		DataObject entDob = DataAccessUtil.getInstance().get("MismatchedComponentTypeHistory", conditionCheck);
		
		if(entDob.containsTable("MismatchedComponentTypeHistory")){
			Row row = entDob.getFirstRow("MismatchedComponentTypeHistory");
			isHide = row.getBoolean("ISHIDDEN");
		}
		
		if (!entDob.containsTable("MismatchedComponentTypeHistory")&&!isHide) {
			DataObject credDO = ResourcesUtil.getInstance().constructDataObject();
			Row ddR = new Row("MismatchedComponentTypeHistory");
			ddR.set("COMPONENTNAME", compName);
			ddR.set("SCANNEDCOMPONENTTYPENAME", scannedCompType);
                        ddR.set("OLDCOMPONENTTYPENAME", oldCompType);
			if (assetName != null) {
                                ddR.set("RESOURCENAME", assetName);
                        }
                        if (comments != null) {
                                ddR.set("COMMENTS", comments);
                        }
			if (hide != null) {
                                ddR.set("ISHIDDEN", hide);
                        } else {
				ddR.set("ISHIDDEN", false);
			}
			credDO.addRow(ddR);
			ResourcesUtil.getInstance().add(credDO);
		}
		
		} catch (Exception e) {
			LOGGER.severe("Exception in addMismatchComponentTypeRow: "+e.getMessage());
		}
    }

    
   
    //Bulk software add
    private List<EntityEvent> bulkSoftwareAdd( JSONArray soft_input_data, String reqConstant, NavigationInfo navInfo) throws Exception{
            // Adds installation rows in batches of 100 (250 rows go as 100, 100, 50), collecting
            // each batch's events. A failed batch throws; earlier batches stay saved.
            int perHit = 100;
            int start = 0;
            int rem = soft_input_data.length();
            List<EntityEvent> entityEvents = new ArrayList<>();
            HashMap<String,Boolean> transientMap = new HashMap<>();
            transientMap.put("SKIP_SYNC_RULE_EXECUTION", Boolean.TRUE);
            transientMap.put("FROM_SCAN", Boolean.TRUE);
            transientMap.put("SKIP_GET",true);
            LOGGER.log(Level.INFO, "software add api call operation: ");
            while (rem > 0) {
                JSONArray softwares = new JSONArray();
                int hit = 0;
                if (rem < perHit) {
                    hit = rem;
                    rem = 0;
                } else {
                    hit = perHit;
                    rem = rem - perHit;
                }
                for (int j = start; j < (start + hit); j++) {
                    softwares.put(soft_input_data.getJSONObject(j));
                }
                start = start + hit;
                APIRequest apiRequest = SDPAPIUtil.invokeBulkOperation("software_installation", null, EntityOperation.ADD, softwares, navInfo, 
                                        reqConstant, null, true, true, null, null,null,true, false, transientMap, false, false);
                if (apiRequest.er.getFinalStatus() == MessageType.SUCCESS) {
                    LOGGER.log(Level.INFO, "Operation : Software installation in progress - success");
                    entityEvents.addAll(ScanDataAPIUtil.getInstance().createEntityEventsFromQEvents(apiRequest));
                }
                else if(apiRequest.er.getFinalStatus() == MessageType.FAILED){
                    LOGGER.log(Level.INFO, "Operation : Software installation in progress - failed");
                    ScanUtil.getInstance().printScannedInputData(softwares);
                    List<EntityMessages> errMsgs = apiRequest.er.getMessages();
                    EntityMessages entityMsg = errMsgs.get(0);
                    List<Message> messages = entityMsg.getMessages();
                    if (messages.size() > 0) {
                        LOGGER.log(Level.SEVERE, "Error message in API : " + String.valueOf(entityMsg.getMessages().get(0).getMessageJSON()));
                        int errorCode = entityMsg.getMessages().get(0).getErrorCode();
                        throw new SDPAPIException(errorCode, entityMsg.getMessages().get(0).getMessageJSON());
                    }
                    throw new SDPAPIException(4004);
                }
            }
        return entityEvents;
    }

    
    //Bulk software update
    private List<EntityEvent> bulkSoftwareUpdate(JSONArray soft_input_data, String reqConstant, NavigationInfo navInfo) throws Exception {
            // Same batching as bulkSoftwareAdd, with the UPDATE operation; rows must already carry
            // their installation ids.
            int perHit=100;
            int start=0;
            int rem=soft_input_data.length();
            List<EntityEvent> entityEvents = new ArrayList<>();
            HashMap<String,Boolean> transientMap = new HashMap<>();
            transientMap.put("SKIP_SYNC_RULE_EXECUTION", Boolean.TRUE);
            transientMap.put("FROM_SCAN", Boolean.TRUE);
            transientMap.put("SKIP_GET",true);

            LOGGER.log(Level.INFO, "Starting software update API call operation");

            while(rem>0){

                JSONArray softwares = new JSONArray();
                int hit=0;
                if(rem<perHit){
                    hit=rem;
                    rem=0;
                }
                else{
                    hit=perHit;
                    rem=rem-perHit;
                }
                for(int j=start;j<(start+hit);j++){
                    JSONObject softwareData = soft_input_data.getJSONObject(j);
                    softwares.put(softwareData);
                }
                start=start+hit;
              APIRequest apiRequest = SDPAPIUtil.invokeBulkOperation("software_installation",null,EntityOperation.UPDATE,softwares,navInfo, 
                                        reqConstant,null,true,true, null, null,null,true, false, transientMap, false, false);
              if(apiRequest.er.getFinalStatus() == MessageType.SUCCESS){
                        LOGGER.log(Level.INFO, "Operation : Software installation in progress - success");
                        entityEvents.addAll(ScanDataAPIUtil.getInstance().createEntityEventsFromQEvents(apiRequest));
                    }
                    else if(apiRequest.er.getFinalStatus() == MessageType.FAILED){
                        LOGGER.log(Level.INFO, "Operation : Software installation in progress - failed");
                        ScanUtil.getInstance().printScannedInputData(softwares);
                        List<EntityMessages> errMsgs = apiRequest.er.getMessages();
                        EntityMessages entityMsg = errMsgs.get(0);
                    List<Message> messages = entityMsg.getMessages();
                    if (messages.size() > 0) {
                        LOGGER.log(Level.SEVERE, "Error message in API : " + String.valueOf(entityMsg.getMessages().get(0).getMessageJSON()));
                        int errorCode = entityMsg.getMessages().get(0).getErrorCode();
                        throw new SDPAPIException(errorCode, entityMsg.getMessages().get(0).getMessageJSON());
                    }
                    throw new SDPAPIException(4004);
                    }
            }
        return entityEvents;
    }

    
    //Bulk software delete
    private List<EntityEvent> bulkSoftwareDelete(Long[] uninstalledList, String reqConstant, NavigationInfo navInfo) throws Exception {
		// Deletes installation ids in batches of 100; an empty array makes no call and returns no
		// events.
		List<EntityEvent> entityEvents = new ArrayList<>();
		if (uninstalledList.length != 0) {
			int perHit = 100;
			int start = 0;
			int rem = uninstalledList.length;
			HashMap<String,Boolean> transientMap = new HashMap<>();
			transientMap.put("SKIP_SYNC_RULE_EXECUTION", Boolean.TRUE);
			transientMap.put("FROM_SCAN", Boolean.TRUE);
			LOGGER.log(Level.INFO, "software delete api call operation: ");
			while (rem > 0) {
				int hit = 0;
				if (rem < perHit) {
					hit = rem;
					rem = 0;
				} else {
					hit = perHit;
					rem = rem - perHit;
				}
				int ite = 0;
				Long[] softwares = new Long[hit];
				for (int j = start; j < (start + hit); j++) {
					softwares[ite] = uninstalledList[j];
					ite += 1;

				}
				start = start + hit;
				APIRequest apiRequest = SDPAPIUtil.invokeBulkOperation("software_installation", softwares,
						EntityOperation.DELETE, null, navInfo, reqConstant, null, true, true, null, null, null,true, false, transientMap, false, false);
				if (apiRequest.er.getFinalStatus() == MessageType.SUCCESS) {
					LOGGER.log(Level.INFO, "Operation : Software installation in progress - success");
                    entityEvents.addAll(ScanDataAPIUtil.getInstance().createEntityEventsFromQEvents(apiRequest));
				} else if (apiRequest.er.getFinalStatus() == MessageType.FAILED) {
					LOGGER.log(Level.INFO, "Operation : Software installation in progress - failed");
					List<EntityMessages> errMsgs = apiRequest.er.getMessages();
					EntityMessages entityMsg = errMsgs.get(0);
                                List<Message> messages = entityMsg.getMessages();
                                if (messages.size() > 0) {
                                    LOGGER.log(Level.SEVERE, "Error message in API : {0}", entityMsg.getMessages().get(0).getMessageJSON());
                                    int errorCode = entityMsg.getMessages().get(0).getErrorCode();
                                    throw new SDPAPIException(errorCode, entityMsg.getMessages().get(0).getMessageJSON());
                                }
                                throw new SDPAPIException(4004);
				}
			}

		}
		return entityEvents;
    }

        
    
    
    private Long getScanToken(Long wsId,Long auditTokenId) throws Exception {
        // Token for a resource and audit token pair, or null. A null resource id matches tokens
        // stored for a new asset.
        Long scanTokenId = null;
        Criteria getC = new Criteria(Column.getColumn("ScanToken", "RESOURCEID"), wsId, QueryConstants.EQUAL);
        getC = getC.and(new Criteria(Column.getColumn("ScanToken", "AUDITTOKENID"), auditTokenId, QueryConstants.EQUAL));
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ScanToken"));
        selectQuery.addSelectColumn(Column.getColumn("ScanToken", "SCANTOKENID"));
        selectQuery.setCriteria(getC);
        DataObject dob = DataAccessUtil.getInstance().get(selectQuery);
        if (dob != null && dob.containsTable("ScanToken")) {
            Row r = dob.getFirstRow("ScanToken");
            if (r != null) {
                scanTokenId = r.getLong("SCANTOKENID");
            }
        }
        return scanTokenId;
    }

    
    private Long addScanToken(Long wsId,Long auditTokenId) throws Exception {
        // fillGeneratedValues assigns SCANTOKENID before the write, so the id can be returned.
        DataObject auditDO = ResourcesUtil.getInstance().constructDataObject();
        Row scanHistoryRow = new Row("ScanToken");
        scanHistoryRow.set("RESOURCEID", wsId);
        scanHistoryRow.set("AUDITTOKENID", auditTokenId);
        auditDO.addRow(scanHistoryRow);
        DataAccessUtil.getInstance().fillGeneratedValues(auditDO);
        DataAccessUtil.getInstance().update(auditDO);
        return scanHistoryRow.getLong("SCANTOKENID");
    }

    
    private Long getOrAddScanToken(Long wsId,Long auditTokenId) throws Exception {
        // Reuses the token for the pair when one exists; otherwise adds a new one.
        Long getScanTokenId = getScanToken(wsId, auditTokenId);
        if (getScanTokenId != null) {
            return getScanTokenId;
        } else {
            return addScanToken(wsId, auditTokenId);
        }
    }

    
    public Long getOrGenerateToken(Long wsId,String auditToken, String scanType) throws Exception{
        // Without an audit token, a new one named <scanType>_<wsId>_<current millis> is
        // registered, for example Scan now_42_ followed by the time; a new asset puts null in the
        // middle. A given token is resolved to its id.
        Long auditTokenId = null;
        if (auditToken == null) {//scan token not received
            auditToken = scanType + "_" + wsId + "_" + System.currentTimeMillis();//will generate new scan token for scan every time
            auditTokenId = DiscoveryUtil.getInstance().registerAuditToken(auditToken, 
                    NodeDiscovery.getInstance().getDiscoveryTypeConstant(scanType), "Scan initiated for workstation");
            
        } else {
            auditTokenId = DiscoveryUtil.getInstance().getAuditTokenId(auditToken);
        }
       return getOrAddScanToken(wsId, auditTokenId);
    }

    
    public void updateLastScanHistory(Long wsId,Long scanTokenId,Boolean status,DiscoveryObject disObj) throws Exception{
        // Finds the last AssetHistory row of the resource whose group carries this scan token,
        // then upserts LastAuditInfo. LAST_SUCCESS_AUDITID is set only when status is true.
        // Without a matching history row, nothing is written.
        Long auditId = null;
        SelectQuery selQuery = new SelectQueryImpl(Table.getTable("AssetHistory"));
        selQuery.addJoin(new Join("AssetHistory", "AssetHistoryGroup", new String[]{"GROUP_ID"}, new String[]{"HISTORYID"}, Join.INNER_JOIN));
        selQuery.addSelectColumn(Column.getColumn("AssetHistory", "HISTORYID"));
        Criteria c1 = new Criteria(Column.getColumn("AssetHistory", "RESOURCEID"), wsId, QueryConstants.EQUAL);
        c1 = c1.and(new Criteria(Column.getColumn("AssetHistoryGroup", "OPERATION_IDENTIFIER"), scanTokenId, QueryConstants.EQUAL));
        selQuery.setCriteria(c1);
        DataObject dObj = DataAccessUtil.getInstance().get(selQuery);
        if (dObj != null && dObj.containsTable("AssetHistory")) {
            Row r = dObj.getLastRow("AssetHistory");
            if (r != null) {
                auditId = r.getLong("HISTORYID");
            }
        }
        if (auditId != null) {
            Criteria lastAuditCri = new Criteria(Column.getColumn("LastAuditInfo", "WORKSTATIONID"), wsId, QueryConstants.EQUAL);
            DataObject auditDO = DataAccessUtil.getInstance().get("LastAuditInfo", lastAuditCri);
            if (auditDO != null && auditDO.containsTable("LastAuditInfo")) {
                Row lastAuditInfoRow = auditDO.getFirstRow("LastAuditInfo");
                lastAuditInfoRow.set("LAST_AUDITID", auditId);
                if (status) {
                    lastAuditInfoRow.set("LAST_SUCCESS_AUDITID", auditId);
                }
                auditDO.updateRow(lastAuditInfoRow);
            } else {
                Row lastAuditInfoRow = new Row("LastAuditInfo");
                lastAuditInfoRow.set("WORKSTATIONID", wsId);
                lastAuditInfoRow.set("LAST_AUDITID", auditId);
                if (status) {
                    lastAuditInfoRow.set("LAST_SUCCESS_AUDITID", auditId);
                }
                auditDO.addRow(lastAuditInfoRow);
            }
            DataAccessUtil.getInstance().update(auditDO);
            if(disObj != null){
                disObj.setAuditId(auditId);
            }
        }
    }

    
    public Long discoverProductType(Properties discoveryProp, ComputerSystemInfo csi, OperatingSystemInfo osi) throws Exception {
        // The first rule, in the order of the rule data object, whose formula matches gives the
        // type id; null when none matches.
        Long discoveredPT = null;
        Long disCompId = null;
        Long disFormId = null;
        DataObject disRuleDo = DiscoveryUtil.getInstance().getDiscoveryRuleDO();
        Iterator disRules = disRuleDo.getRows("DiscoveryRule");
        while (disRules.hasNext()) {
            Row disRuleRow = (Row) disRules.next();
            disCompId = (Long) disRuleRow.get("COMPONENTTYPEID");
            disFormId = (Long) disRuleRow.get("DISCOVERYFORMULAID");
            if (processDiscoveryFormula(discoveryProp, disFormId, csi, osi)) {
                discoveredPT = disCompId;
                break;
            }
        }
        return discoveredPT;
    }

    public boolean processDiscoveryFormula(Properties discoveryProp, Long disFormulaId, ComputerSystemInfo csi, OperatingSystemInfo osi) throws Exception {
        // No operator: criterion 1 alone. OR returns true when criterion 1 matches, otherwise the
        // result of criterion 2 or the nested formula. AND returns false when criterion 1 fails,
        // otherwise the second operand. NOT negates the second operand and ignores criterion 1. A
        // missing second operand or an unknown operator gives false.
        if (disFormulaId != null) {
            DataObject disFormDo = DiscoveryUtil.getInstance().getDiscoveryFormulaDO();
            Row disFormRow = disFormDo.getRow("DiscoveryFormula", new Criteria(Column.getColumn("DiscoveryFormula", "DISCOVERYFORMULAID"), disFormulaId, QueryConstants.EQUAL));
            Long disCriId1 = (Long) disFormRow.get("DISCOVERYCRITERIAID1");
            Long disCriId2 = (Long) disFormRow.get("DISCOVERYCRITERIAID2");
            Long disFormulaId2 = (Long) disFormRow.get("DISCOVERYFORMULAID2");
            String disOperator = (String) disFormRow.get("OPERATOR");
            if (disOperator == null) {
                return processDiscoveryCriteria(discoveryProp, disCriId1, csi, osi);
            } else if (disOperator != null) {
                if ("OR".equalsIgnoreCase(disOperator)) {
                    if (processDiscoveryCriteria(discoveryProp, disCriId1, csi, osi)) {
                        return true;
                    } else if (disCriId2 != null) {
                        return processDiscoveryCriteria(discoveryProp, disCriId2, csi, osi);
                    } else if (disFormulaId2 != null) {
                        return processDiscoveryFormula(discoveryProp, disFormulaId2, csi, osi);
                    }
                } else if ("AND".equalsIgnoreCase(disOperator)) {
                    if (!processDiscoveryCriteria(discoveryProp, disCriId1, csi, osi)) {
                        return false;
                    } else if (disCriId2 != null) {
                        return processDiscoveryCriteria(discoveryProp, disCriId2, csi, osi);
                    } else if (disFormulaId2 != null) {
                        return processDiscoveryFormula(discoveryProp, disFormulaId2, csi, osi);
                    }
                } else if ("NOT".equalsIgnoreCase(disOperator)) {
                    if (disCriId2 != null) {
                        return !(processDiscoveryCriteria(discoveryProp, disCriId2, csi, osi));
                    } else if (disFormulaId2 != null) {
                        return !(processDiscoveryFormula(discoveryProp, disFormulaId2, csi, osi));
                    }
                }
            }
        }
        return false;
    }

    
    public boolean processDiscoveryCriteria(Properties discoveryProp, Long disCriId,   ComputerSystemInfo csi, OperatingSystemInfo osi) throws Exception {
        // The value comes from discoveryProp by name, unless the form names ComputerSystemInfo
        // (chassis type) or OperatingSystemInfo (OS name). EQUALS and NOTEQUALS ignore case, so a
        // null value fails EQUALS and passes NOTEQUALS. CONTAINS, NOTCONTAINS and STARTSWITH
        // ignore case and need a value; ENDSWITH is case-sensitive. Example: CONTAINS server on
        // Acme Server OS is true.
        if (disCriId != null) {
            DataObject disCriDo = DiscoveryUtil.getInstance().getDiscoveryCriteriaDO();
            Row disFormRow = disCriDo.getRow("DiscoveryCriteria", new Criteria(Column.getColumn("DiscoveryCriteria", "DISCOVERYCRITERIAID"), disCriId, QueryConstants.EQUAL));
            String propRule = (String) disFormRow.get("PROPERTYRULE");
            String propValue = (String) disFormRow.get("PROPERTYVALUE");
            String propForm = (String) disFormRow.get("PROPERTYFORM");
            String propName = (String) disFormRow.get("PROPERTYNAME");
            String propertyValue = null;
            if (propForm == null) {
                propertyValue = (String) discoveryProp.get(propName);
            } else if (propForm.equals("ComputerSystemInfo") && csi != null) {
                if ("CHASSISTYPEID".equals(propName)) {
                    propertyValue = csi.getChassisType();
                }
            } else if (propForm.equals("OperatingSystemInfo") && osi != null) {
                if ("OSNAME".equals(propName)) {
                    propertyValue = osi.getName();
                }
            }
            if ("EQUALS".equalsIgnoreCase(propRule)) {
                if (propValue.equalsIgnoreCase(propertyValue)) {
                    return true;
                }
            } else if ("NOTEQUALS".equalsIgnoreCase(propRule)) {
                if (!(propValue.equalsIgnoreCase(propertyValue))) {
                    return true;
                }
            } else if ("CONTAINS".equalsIgnoreCase(propRule)) {
                if ((propertyValue != null) && (propertyValue.toLowerCase().contains(propValue.toLowerCase()))) {
                    return true;
                }
            } else if ("NOTCONTAINS".equalsIgnoreCase(propRule)) {
                if ((propertyValue != null) && !(propertyValue.toLowerCase().contains(propValue.toLowerCase()))) {
                    return true;
                }
            } else if ("STARTSWITH".equalsIgnoreCase(propRule)) {
                if ((propertyValue != null) && (propertyValue.toLowerCase().startsWith(propValue.toLowerCase()))) {
                    return true;
                }
            } else if ("ENDSWITH".equalsIgnoreCase(propRule)) {
                if ((propertyValue != null) && propertyValue.endsWith(propValue)) {
                    return true;
                }
            }
        }
        return false;
    }

    private ArrayList<String> getSwNameArray(Node meterSoftwareNode) {
        // Distinct Name attributes of child elements whose name contains MeterSoftware and that
        // have attributes, kept in first-seen order.
        NodeList nodeList = meterSoftwareNode.getChildNodes();
        ArrayList<String> swList = new ArrayList<>();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node currNode = nodeList.item(i);
            if (currNode.getNodeName().contains("MeterSoftware") && currNode.hasAttributes()) {
                NamedNodeMap attributes = currNode.getAttributes();
                String swName = attributes.getNamedItem("Name").getNodeValue();
                if (!swList.contains(swName)) {
                    swList.add(swName);
                }
            }
        }
        return swList;
    }

    private Hashtable<String, ArrayList> retrieveSoftwareMeteringData(Document doc) {
        // Reads the first MeterSoftware element. Each child's entries are stored under its
        // reconciled name, or its raw name when it has none; a later child with the same name
        // replaces the earlier one. Failures are logged and give an empty or partial table.
        Hashtable<String, ArrayList> swMeteringHash = new Hashtable<>();
        try {
            Node meterSoftwareNode = doc.getElementsByTagName("MeterSoftware").item(0);
            if (meterSoftwareNode != null) {
                ArrayList<String> swList = getSwNameArray(meterSoftwareNode);
                HashMap<String, String> reconciledSwMap = SoftwareUtil.getInstance().getReconciledSoftwareMap(swList);
                NodeList nodeList = meterSoftwareNode.getChildNodes();
                for (int i = 0; i < nodeList.getLength(); i++) {
                    Node currNode = nodeList.item(i);
                    if (currNode.getNodeName().contains("MeterSoftware") && currNode.hasAttributes()) {
                        ArrayList<String> meterUsersList = XMLUtil.getInstance().getInfoList(currNode);
                        String meterSwName = ((Element) currNode).getAttribute("Name");
                        if (reconciledSwMap != null && reconciledSwMap.containsKey(meterSwName)) {
                            meterSwName = reconciledSwMap.get(meterSwName);
                        }
                        swMeteringHash.put(meterSwName, meterUsersList);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while retrieving SWMeteringData {0}", new Object[]{e});
        }
        return swMeteringHash;
    }

    /**
     * Once the system is added , we need to update the resource id in scantoken
     * table
     *
     * @param scanTokenId
     * @param resourceId
     * @throws Exception
     */
    public void fillResourceIdForScanTokens(Long scanTokenId, Long resourceId) throws Exception {
        UpdateQueryImpl uql = new UpdateQueryImpl("ScanToken");
        Criteria crit = new Criteria(Column.getColumn("ScanToken", "SCANTOKENID"), scanTokenId, QueryConstants.EQUAL);
        uql.setCriteria(crit);
        uql.setUpdateColumn("RESOURCEID", resourceId);
        DataAccessUtil.getInstance().update(uql);
    }

    private Long getScanOperationSourceId(String name) throws Exception {

        JSONObject listInfo = new JSONObject();

        JSONObject searchCriteria = new JSONObject();
        searchCriteria.put("field", "name");
        searchCriteria.put("values", name);
        searchCriteria.put("condition", "eq");
        searchCriteria.put("logical_operator", "and");
        listInfo.put("search_criteria", searchCriteria);
        APIRequest apiReq = SDPAPIUtil.invokeListAPICall("asset_operation_source", listInfo, null, null, Boolean.TRUE, Boolean.TRUE);
        if (!SDPAPIUtil.isAPICallSuccessfull(apiReq)) {
            throw new Exception("Exception while getting the Scan operation.");
        }
        return apiReq.er.getResultJSON(EntityOperation.GET).getJSONArray("asset_operation_source").getJSONObject(0).getLong("id");
    }

    private void updateLastAgentScanTime(Long ws, Hashtable ht) {
        // The scan time comes from ScanAgentInfo when the table has it, otherwise from the table
        // itself, as flattened delta values are. An empty value only logs a warning.
        try {
            Properties scanAgentInfo = (Properties) ht.get("ScanAgentInfo");
            String lastAgentScanTime = scanAgentInfo == null ? (String) ht.get("currentScanTime") : (String) scanAgentInfo.get("currentScanTime");
            if (lastAgentScanTime != null && !lastAgentScanTime.isEmpty())  {
                UpdateQuery updateQuery = new UpdateQueryImpl("SystemInfo");
                updateQuery.setCriteria(new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), ws, QueryConstants.EQUAL));
                updateQuery.setUpdateColumn("LASTAGENTSCANTIME", lastAgentScanTime);
                ResourcesUtil.getInstance().update(updateQuery);
            } else {
                LOGGER.log(Level.WARNING, "lastAgentScanTime is null or empty for wsId: {0}", new Object[]{ws});
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while updating lastagentscantime to systeminfo table {0}", new Object[]{e});
        }
    }

    private boolean hasSoftwareDiff(JSONObject softwareRow, DataObject alreadyInstalledDO) throws Exception {
        // Returns true at the first stored field that differs from the scanned row; a field is
        // compared only when both sides have it. A blank product id or key is read as '-', and
        // installed_on is compared by its numeric value.
        Long id = softwareRow.getLong("id");
        Row softwareInfoRow = alreadyInstalledDO.getRow("SoftwareInfo", new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"), id, QueryConstants.EQUAL));
        String version = softwareInfoRow.getString("FILEVERSION");
        if (softwareRow.has("version") && version != null && !(version.equals(softwareRow.getString("version")))) {
            return true;
        }
        String location = softwareInfoRow.getString("LOCATION");
        if (softwareRow.has("location") && location != null && !(location.equals(softwareRow.getString("location")))) {
            return true;
        }
        String file_size = softwareInfoRow.getString("FILESIZE");
        if (softwareRow.has("file_size") && file_size != null && !(file_size.equals(softwareRow.getString("file_size")))) {
            return true;
        }
        Long installedOn = softwareInfoRow.getLong("FILECREATEDTIME");
        if (softwareRow.has("installed_on") && installedOn != null) {
            Long installedOnTime = softwareRow.getJSONObject("installed_on").getLong("value");
            if (!installedOn.equals(installedOnTime)) {
                return true;
            }
        }
        Row swInstallationKeyInfoRow = alreadyInstalledDO.getRow("SWInstallationKeyInfo", new Criteria(Column.getColumn("SWInstallationKeyInfo", "SOFTWAREINFOID"), id, QueryConstants.EQUAL));
        if (swInstallationKeyInfoRow != null) {
            String productId = swInstallationKeyInfoRow.getString("PRODUCTID");
            if (softwareRow.has("product_id") && productId != null) {
                String productIdToCheck = softwareRow.optString("product_id");
                if ("".equals(productIdToCheck)) {
                    productIdToCheck = "-";
                }
                if (!productId.equals(productIdToCheck)) {
                    return true;
                }
            }
            String productKey = swInstallationKeyInfoRow.getString("PRODUCTKEY");
            if (softwareRow.has("product_key") && productKey != null) {
                String productKeyToCheck = softwareRow.optString("product_key");
                if ("".equals(productKeyToCheck)) {
                    productKeyToCheck = "-";
                }
                if (!productKey.equals(productKeyToCheck)) {
                    return true;
                }
            }
        }
        Row swUsageInfoRow = alreadyInstalledDO.getRow("SWUsageInfo", new Criteria(Column.getColumn("SWUsageInfo", "SOFTWAREINFOID"), id, QueryConstants.EQUAL));
        if (swUsageInfoRow != null) {
            Long typeId = swUsageInfoRow.getLong("SOFTWAREUSAGETYPEID");
            Row swUsageTypeRow = alreadyInstalledDO.getRow("SWUsageTypes", new Criteria(Column.getColumn("SWUsageTypes", "TYPEID"), typeId, QueryConstants.EQUAL));
            String typeName = swUsageTypeRow.getString("TYPENAME");
            if (softwareRow.has("usage") && typeName != null) {
                String typeNameFromJson = softwareRow.getJSONObject("usage").getString("name");
                if (!typeName.equals(typeNameFromJson)) {
                    return true;
                }
            }
        }
        return false;
    }
}
