/*
 * Fills a set of string lookup tables, once, in a private constructor. They pair lower-case,
 * underscore-separated field keys with the column or attribute names for a scanned machine's
 * hardware, operating system, software, user accounts, virtual machines and SNMP-discovered
 * network devices. Several tables chain together: xmlToEntity turns a section name into an entity
 * name, secColProp gives that entity's identifying key, and that key is itself a key of the
 * matching field table. The per-device UI maps attach a display key and a value-type key to
 * upper-case device columns. The static OPERATION_TRIGGER_MAP is filled by the same constructor,
 * so it stays empty until an instance has been built.
 */
package com.adventnet.servicedesk.asset.discovery;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;

/*
 * Lookup tables and property sets used for scan data. The constructor fills the mappings for computers,
 * devices, SNMP assets, UI metadata and operation triggers.
 */
public class ScanDataAPIHandler {
    /**
     * Machine-level attributes. Every key here has a distinct target name, so the table can be
     * inverted without losing entries, unlike cpuInfoMap and networkInfoMap, where two keys share
     * one target.
     */
    private final HashMap<String, String> computerInfo = new HashMap<String, String>();
    /**
     * Holds a single entry. computerInfo maps the same agent_version key to AgentVersion, so the
     * name a key resolves to depends on which table the caller looks it up in.
     */
    private final HashMap<String, String> agentTaskInfo = new HashMap<String, String>();
    private final HashMap<String, String> osInfo = new HashMap<String, String>();
    /**
     * Two keys, name and cpu_manufacturer, both resolve to CPUName. A forward lookup works for
     * either key, but a search by value for CPUName finds two keys, and which one comes first
     * follows HashMap iteration order, not insertion order.
     */
    private final HashMap<String, String> cpuInfoMap = new HashMap<String, String>();
    private final HashMap<String, String> motherboardInfoMap = new HashMap<String, String>();
    private final HashMap<String, String> memoryModuleInfo = new HashMap<String, String>();
    private final HashMap<String, String> harddiskInfo = new HashMap<String, String>();
    private final HashMap<String, String> logicalDriveInfo = new HashMap<String, String>();
    private final HashMap<String, String> physicalDriveInfo = new HashMap<String, String>();
    /**
     * Values repeat here too: name and description both give Name, and dhcp_server and network
     * both give DHCPServer. Any code that inverts this table keeps only one key per value.
     */
    private final HashMap<String, String> networkInfoMap = new HashMap<String, String>();
    /**
     * Printer rows. The type key resolves to Network and is_default to Default, so these targets
     * do not echo their keys the way the neighbouring entries do.
     */
    private final HashMap<String, String> printerInfo = new HashMap<String, String>();
    private final HashMap<String, String> keyboardInfo = new HashMap<String, String>();
    private final HashMap<String, String> mouseInfoMap = new HashMap<String, String>();
    private final HashMap<String, String> monitorInfoMap = new HashMap<String, String>();
    private final HashMap<String, String> videocardInfo = new HashMap<String, String>();
    private final HashMap<String, String> soundcardInfo = new HashMap<String, String>();
    private final HashMap<String, String> usbInfo = new HashMap<String, String>();
    private final HashMap<String, String> resourcesInfo = new HashMap<String, String>();
    private final HashMap<String, String> vmInfo = new HashMap<String, String>();
    /**
     * One table serves two section kinds, because xmlToEntity sends both SerialPort and
     * ParallelPort to the same ports entity, and secColProp identifies that entity by name.
     */
    private final HashMap<String, String> portInfo = new HashMap<String, String>();

    /**
     * These fields are public and final. Final fixes only the reference: any code that holds the
     * instance can still put or remove entries, and every other reader of the same instance sees
     * the change.
     */
    public final HashMap<String, String> snmpResources = new HashMap<String, String>();
    public final HashMap<String, String> snmpNetworksInfo = new HashMap<String, String>();
    public final HashMap<String, String> snmpSwitchPorts = new HashMap<String, String>();
    public final HashMap<String, String> snmpPrinterInput = new HashMap<String, String>();
    public final HashMap<String, String> snmpPrinterOutput = new HashMap<String, String>();
    public final HashMap<String, String> printerAsset = new HashMap<String, String>();
    public final HashMap<String, String> routerAsset = new HashMap<String, String>();
    public final HashMap<String, String> switchAsset = new HashMap<String, String>();
    public final HashMap<String, String> firewallAsset = new HashMap<String, String>();
    public final HashMap<String, String> ipsAsset = new HashMap<String, String>();
    public final HashMap<String, String> ntpAsset = new HashMap<String, String>();
    public final HashMap<String, String> rackAsset = new HashMap<String, String>();
    public final HashMap<String, String> storageDeviceAsset = new HashMap<String, String>();
    /**
     * The three private storage sub-unit tables are linked by a shared column. A volume's
     * aggregator_name and an aggregator's name both map to AGGREGATORNAME, so a volume row and its
     * aggregator row use the same column for the aggregator's name.
     */
    private final HashMap<String, String> snmpNetAppVolume = new HashMap<String, String>();
    private final HashMap<String, String> snmpNetAppPhysicalDisk = new HashMap<String, String>();
    private final HashMap<String, String> snmpNetAppAggregator = new HashMap<String, String>();
    public final HashMap<String, String> upsAsset = new HashMap<String, String>();
    public final HashMap<String, String> videoEncoderAsset = new HashMap<String, String>();
    public final HashMap<String, String> snmpPrinterMarker = new HashMap<String, String>();
    public final HashMap<String, String> snmpPrinterMarkerSupply = new HashMap<String, String>();
    public final HashMap<String, String> snmpRouterInterfaces = new HashMap<String, String>();

    /**
     * This table runs the other way from most: lower-case, run-together keys map to
     * underscore-separated names. Three of its values, name, discovered_serial_number and
     * ip_addresses, are keys of snmpResources, so a result can be looked up again there. For
     * example, serialnumber gives discovered_serial_number, which gives SCANSERIALNUMBER.
     */
    private final HashMap<String, String> ciscoIpPhoneInfo = new HashMap<String, String>();
    /**
     * Section name to entity name. Keys are matched exactly, so KeyBoard with a capital B is the
     * only spelling that resolves to keyboards. Two sections share the ports entity, and Computer
     * maps to nonEntity rather than to a table-style name.
     */
    private final HashMap<String, String> xmlToEntity = new HashMap<String, String>();
    private final HashMap<String, String> userAccount = new HashMap<String, String>();
    /**
     * Exact display names kept as a set. HashSet lookups match the whole string with case, so a
     * name that differs only in case or in extra characters is not found.
     */
    private final HashSet<String> invalidPrinterNames = new HashSet<String>();
    /**
     * Four targets, SOFTWARETYPEID, SOFTWARECATEGORYID, SWMANUFACTURERID and SOFTWAREUSAGETYPEID,
     * are upper-case ID columns. The other targets are mixed-case names, so callers cannot assume
     * one naming style for this table's values.
     */
    private final HashMap<String, String> softwareInfo = new HashMap<String, String>();
    private final HashMap<String, String> hotfixInfo = new HashMap<String, String>();
    private final HashMap<String, String> swMeteringInfo = new HashMap<String, String>();
    /**
     * Entity name to identifying key, stored in a Properties object. Properties is a Hashtable, so
     * putting a null key or value throws NullPointerException, and getProperty returns null for an
     * entity with no entry. Each value is a key of the matching field table: network_adapters
     * gives mac_address, and networkInfoMap turns that into MACAddress.
     */
    private final Properties secColProp = new Properties();
    /**
     * Same role as secColProp, but keyed by SNMP section names rather than entity names.
     * NetworkInfo gives ip_address, which snmpNetworksInfo maps to IPADDRESS. Each of the other
     * six sections gives index.
     */
    private final Properties snmpSecColProp = new Properties();

    /**
     * Outer key: an upper-case device column. Inner map: exactly two entries, display and type.
     * The constructor gives each column its own inner map object.
     */
    public final Map<String, Map<String, String>> firewallUI = new HashMap();
    public final Map<String, Map<String, String>> ipsUI = new HashMap();
    public final Map<String, Map<String, String>> ntpUI = new HashMap();
    public final Map<String, Map<String, String>> printerUI = new HashMap();
    public final Map<String, Map<String, String>> rackUI = new HashMap();
    public final Map<String, Map<String, String>> routerUI = new HashMap();
    public final Map<String, Map<String, String>> storageDeviceUI = new HashMap();
    public final Map<String, Map<String, String>> switchUI = new HashMap();
    public final Map<String, Map<String, String>> upsUI = new HashMap();
    public final Map<String, Map<String, String>> videoEncoderUI = new HashMap();

    /**
     * This map is static but is filled in the instance constructor, so it is empty until the first
     * instance exists. Each later construction puts the same thirteen pairs again, which leaves
     * the contents unchanged.
     */
    public static final Map<String, String> OPERATION_TRIGGER_MAP = new HashMap<>();

    /**
     * Each put touches only its own table, and no table is read while the tables are filled, so
     * reordering these blocks does not change the result. The one ordering rule is in the UI
     * section: columnData must be replaced before each new entry.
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
        // Three user-related keys go to three different targets, AssignToUser, LastLoggedEmail and
        // UserName. Merging any of them would overwrite one attribute with another.
        computerInfo.put("user", "AssignToUser");//NO18N
        computerInfo.put("suggested_owner", "LastLoggedEmail");//NO18N
        computerInfo.put("last_logged_user", "UserName");//NO18N
        computerInfo.put("domain", "DomainName");//NO18N
        computerInfo.put("site", "Site");//NO18N
        computerInfo.put("logical_cpu_count", "LogicalCPUCount");//NO18N
        // The target starts with a lower-case letter, unlike its neighbours. Any lookup by value
        // must use exactly primaryIPAddress.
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
        // Like primaryIPAddress, isVirtualMachine starts in lower case.
        computerInfo.put("is_virtual_machine", "isVirtualMachine");//NO18N

        cpuInfoMap.put("name", "CPUName");//NO18N
        // A HashMap keeps only the last put per key. This key differs from name on the previous
        // line, so both entries remain, each pointing at CPUName.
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
        // socket resolves to DeviceLocator, and module_tag resolves to Name. secColProp names
        // module_tag as the identifying key for memory_modules, so rows are identified by the
        // value that lands in Name.
        memoryModuleInfo.put("socket", "DeviceLocator");//NO18N
        memoryModuleInfo.put("memory_capacity", "Capacity");//NO18N
        memoryModuleInfo.put("memory_type", "MemoryType");//NO18N
        memoryModuleInfo.put("module_tag", "Name");//NO18N
        memoryModuleInfo.put("frequency", "Speed");//NO18N

        // disk_model is the identifying key that secColProp gives for hard_disks, so it resolves
        // to HDModel, not to a serial number.
        harddiskInfo.put("disk_model", "HDModel");//NO18N
        harddiskInfo.put("disk_serial_number", "HDSerialNumber");//NO18N
        harddiskInfo.put("disk_capacity", "HDSize");//NO18N
        harddiskInfo.put("disk_manufacturer", "HDManufacturer");//NO18N

        physicalDriveInfo.put("name", "Name");//NO18N
        // The same key, drive_type, resolves to Description here but to Type in logicalDriveInfo
        // below. The table in use decides the target.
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

        // mac_address, not ip_address, is the identifying key that secColProp gives for
        // network_adapters.
        networkInfoMap.put("ipnet_mask", "Subnet");//NO18N
        networkInfoMap.put("mac_address", "MACAddress"); //NO18N
        networkInfoMap.put("name", "Name");//NO18N
        networkInfoMap.put("description", "Name");//NO18N
        networkInfoMap.put("dhcp_server", "DHCPServer");//NO18N
        // network shares its target with dhcp_server on the line above.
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
        // type and is_default map to the names Network and Default.
        printerInfo.put("type", "Network");//NO18N
        printerInfo.put("is_default", "Default");//NO18N
        printerInfo.put("server", "ServerName");//NO18N

        // Thirteen exact names. Adding one that is already present leaves the set unchanged.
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
        // This entry matches only the exact string Fax. A longer name that contains it is not
        // matched by contains.
        invalidPrinterNames.add("Fax");//NO18N
        invalidPrinterNames.add("Microsoft XPS Document Writer");//NO18N
        invalidPrinterNames.add("Microsoft Print to PDF");//NO18N

        videocardInfo.put("name", "VideoCardName");//NO18N
        videocardInfo.put("chipset", "VideoCardChipset");//NO18N
        videocardInfo.put("memory", "VideoCardMemory");//NO18N

        portInfo.put("name", "Name");//NO18N
        portInfo.put("status", "Status");//NO18N

        usbInfo.put("name", "Name");//NO18N

        // sid, not name, is the identifying key that secColProp gives for user_accounts.
        // swMeteringInfo also maps its user key to SID.
        userAccount.put("name", "Name");//NO18N
        userAccount.put("sid", "SID");//NO18N
        userAccount.put("domain", "Domain");//NO18N
        userAccount.put("full_name", "FullName");//NO18N
        userAccount.put("description", "Description");//NO18N
        userAccount.put("status", "Status");//NO18N
        userAccount.put("is_local_account", "LocalAccount");//NO18N


        osInfo.put("os_name", "Name");//NO18N
        // The key names and target names diverge: service_pack gives ServicePackMajorVersion and
        // product_id gives SerialNumber.
        osInfo.put("service_pack", "ServicePackMajorVersion");//NO18N
        osInfo.put("product_id", "SerialNumber");//NO18N
        osInfo.put("build_number", "BuildNumber");//NO18N
        osInfo.put("os_version", "Version");//NO18N
        osInfo.put("system_type", "OSArchitecture");//NO18N
        osInfo.put("virtual_memory", "TotalVirtualMemorySize");//NO18N

        // For both keyboards and mice, type resolves to Name, and secColProp uses type as the
        // identifying key for both entities.
        keyboardInfo.put("type", "Name");//NO18N
        keyboardInfo.put("serial_number", "SerialNo");//NO18N
        keyboardInfo.put("manufacturer", "Manufacturer");//NO18N

        mouseInfoMap.put("type", "Name");//NO18N
        mouseInfoMap.put("buttons", "ButtonsCount");//NO18N
        mouseInfoMap.put("manufacturer", "Manufacturer");//NO18N

        soundcardInfo.put("name", "SoundCardName");//NO18N

        // The only entry in agentTaskInfo.
        agentTaskInfo.put("agent_version", "Version");//NO18N

        // Three date fields: warranty expiry, acquisition date and expiry date.
        resourcesInfo.put("warranty_expiry", "WarrantyExpiry");//NO18N
        resourcesInfo.put("acquisition_date", "AcquisitionDate");//NO18N
        resourcesInfo.put("expiry_date", "ExpiryDate");//NO18N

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
        // Together with the next line, two section names resolve to the single entity ports.
        xmlToEntity.put("SerialPort", "ports");//NO18N
        xmlToEntity.put("ParallelPort", "ports");//NO18N
        xmlToEntity.put("USB", "usb_controllers");//NO18N
        xmlToEntity.put("UsersAccount", "user_accounts");//NO18N
        xmlToEntity.put("OperatingSystem", "operating_system");//NO18N
        xmlToEntity.put("InstalledProgramsList", "softwares");//NO18N
        // No secColProp entry exists for nonEntity, so asking secColProp for an identifying key of
        // Computer rows gives null.
        xmlToEntity.put("Computer", "nonEntity");//NO18N
        // HotFix resolves to service_pack, and hotfixInfo maps its name key to HotFixID.
        xmlToEntity.put("HotFix", "service_pack");//NO18N
        xmlToEntity.put("WindowsKey", "windows_key");//NO18N
        xmlToEntity.put("VirtualMachine", "virtual_machines");//NO18N


        // Seventeen entities have an identifying key. Five entity names from xmlToEntity have
        // none: operating_system, softwares, nonEntity, service_pack and windows_key, so
        // getProperty returns null for each.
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
        // virtual_machines is identified by vm_name, which vmInfo maps to VMName.
        secColProp.put("virtual_machines", "vm_name");//NO18N


        softwareInfo.put("name", "Name");//NO18N
        softwareInfo.put("description", "Description");//NO18N
        softwareInfo.put("type", "SOFTWARETYPEID");//NO18N
        softwareInfo.put("category", "SOFTWARECATEGORYID");//NO18N
        softwareInfo.put("manufacturer", "SWMANUFACTURERID");//NO18N
        // manufacturer and manufacturer_vendor are separate keys. The first goes to
        // SWMANUFACTURERID, the second to Vendor.
        softwareInfo.put("manufacturer_vendor", "Vendor");//NO18N
        softwareInfo.put("location", "Location");//NO18N
        softwareInfo.put("file_size", "FILESIZE");//NO18N
        softwareInfo.put("version", "Version");//NO18N
        softwareInfo.put("installed_on", "InstallDate");//NO18N
        softwareInfo.put("product_id", "ProductID");//NO18N
        softwareInfo.put("product_key", "ProductKey");//NO18N
        softwareInfo.put("usage", "SOFTWAREUSAGETYPEID");//NO18N

        // vm_name and name are separate entries, giving VMName and Name. The identifying key is
        // vm_name.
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
        // instance_uuid resolves to VMElementId, not to a name containing UUID.
        vmInfo.put("instance_uuid", "VMElementId");//NO18N

        // Device-level SNMP columns. Three of these keys are also values of ciscoIpPhoneInfo.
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

        // Interface rows. ip_address resolves to ADDRESS here, but to IPADDRESS in
        // snmpNetworksInfo.
        snmpRouterInterfaces.put("index", "IFINDEX");//NO18N
        snmpRouterInterfaces.put("admin_status", "IFADMINSTATUS");//NO18N
        snmpRouterInterfaces.put("ip_address", "ADDRESS");//NO18N
        snmpRouterInterfaces.put("name", "IFDESCR");//NO18N
        snmpRouterInterfaces.put("netmask", "NETMASK");//NO18N
        snmpRouterInterfaces.put("operational_status", "IFOPERSTATUS");//NO18N
        snmpRouterInterfaces.put("physical_address", "IFPHYADDR");//NO18N
        snmpRouterInterfaces.put("speed", "IFSPEED");//NO18N
        snmpRouterInterfaces.put("type", "IFTYPE");//NO18N


        // index is the identifying key that snmpSecColProp gives for SwitchPort rows.
        snmpSwitchPorts.put("index", "INDEX");//NO18N
        snmpSwitchPorts.put("description", "DESCRIPTION");//NO18N
        snmpSwitchPorts.put("admin_state", "ADMINSTATE");//NO18N
        snmpSwitchPorts.put("operational_state", "OPERATIONALSTATE");//NO18N
        snmpSwitchPorts.put("speed", "SPEED");//NO18N
        snmpSwitchPorts.put("type", "TYPE");//NO18N

        // The input and output tables have the same six keys. Only the column prefix differs:
        // INPUT here, OUTPUT in the next table.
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
        // name resolves to the unprefixed NAME here and in snmpPrinterMarkerSupply, unlike the
        // MARKER-prefixed columns beside it, so both tables give the same column for it.
        snmpPrinterMarker.put("name", "NAME");//NO18N

        snmpPrinterMarkerSupply.put("index", "MARKERSUPPINDEX");//NO18N
        snmpPrinterMarkerSupply.put("description", "MARKERSUPPDESC");//NO18N
        snmpPrinterMarkerSupply.put("level", "MARKERSUPPLEVEL");//NO18N
        snmpPrinterMarkerSupply.put("max_capacity", "MARKERSUPPMAXCAPACITY");//NO18N
        snmpPrinterMarkerSupply.put("supply_unit", "MARKERSUPPSUPPLYUNIT");//NO18N
        snmpPrinterMarkerSupply.put("type", "MARKERSUPPTYPE");//NO18N
        snmpPrinterMarkerSupply.put("name", "NAME");//NO18N

        // Only printer_serial_number has an entry in printerUI, under SERIALNUMBER.
        printerAsset.put("memory_capacity", "MEMORY_CAPACITY");//NO18N
        printerAsset.put("memory_type", "MEMORY_TYPE");//NO18N
        printerAsset.put("printer_serial_number", "SERIALNUMBER");//NO18N

        // Router and switch share eight keys. The router table alone has cpu_revision, model and
        // nvram_size.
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

        // The switch table alone has cpu_type, num_ports and processor_board_id.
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

        // firmware resolves to FIRMWARE for firewalls, video encoders and storage devices, but to
        // FIRMWAREVERSION for UPS devices.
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
        // Because the target is FIRMWAREVERSION, upsUI keys its firmware entry by FIRMWAREVERSION
        // rather than FIRMWARE.
        upsAsset.put("firmware", "FIRMWAREVERSION");//NO18N

        rackAsset.put("foot_print", "FOOTPRINT");//NO18N
        rackAsset.put("power_consumption", "POWERCONSUMPTION");//NO18N
        rackAsset.put("rack_in_use", "RACKUNITSINUSE");//NO18N
        rackAsset.put("rack_unit", "RACKUNITS");//NO18N
        // assigned_to has no rackUI entry. The UI map covers the other four rack columns.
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
        // These three keys lead to ID columns, while total_aggregate, volume and total_disk on
        // nearby lines lead to the AGGREGATES, VOLUMES and TOTALDISKS columns.
        storageDeviceAsset.put("netapp_aggregators", "NETAPPAGGREGATORID");//NO18N
        storageDeviceAsset.put("netapp_physical_disks", "NETAPPPHYSICALDISKID");//NO18N
        storageDeviceAsset.put("netapp_volumes", "NETAPPVOLUMEID");//NO18N

        // Volume rows carry both their own index and the aggregator name that ties them to
        // aggregator rows.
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
        // Disk rows keep total_size and used_size as separate columns.
        snmpNetAppPhysicalDisk.put("used_size", "USEDSIZE");//NO18N

        // aggregator_index and name identify an aggregator row. The name column matches the one
        // used by volume rows.
        snmpNetAppAggregator.put("aggregator_index", "AGGREGATORINDEX");//NO18N
        snmpNetAppAggregator.put("name", "AGGREGATORNAME");//NO18N
        snmpNetAppAggregator.put("status", "STATUS");//NO18N

        // One identifying key per SNMP section. The sections are named here by section, not by the
        // table field names.
        snmpSecColProp.put("NetworkInfo", "ip_address");//NO18N
        snmpSecColProp.put("NetworkDeviceInterfaces", "index");//NO18N
        snmpSecColProp.put("SwitchPort", "index");//NO18N
        snmpSecColProp.put("PrinterInputSubUnits", "index");//NO18N
        snmpSecColProp.put("PrinterOutputSubUnits", "index");//NO18N
        snmpSecColProp.put("PrinterMarkerSubUnits", "index");//NO18N
        snmpSecColProp.put("PrinterMarkerSuppSubUnits", "index");//NO18N

        // Each key is the run-together lower-case form of its value, apart from the entries from
        // udi onward, where the targets take other names.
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
        // Worked example: serialnumber gives discovered_serial_number, then snmpResources gives
        // SCANSERIALNUMBER.
        ciscoIpPhoneInfo.put("serialnumber", "discovered_serial_number");//NO18N
        ciscoIpPhoneInfo.put("macaddress", "mac_addresses");//NO18N
        ciscoIpPhoneInfo.put("ipaddress", "ip_addresses");//NO18N
        ciscoIpPhoneInfo.put("timezone", "timezone");//NO18N

        // name resolves to HotFixID. HotFix sections map to the service_pack entity.
        hotfixInfo.put("description", "Description");//NO18N
        hotfixInfo.put("name", "HotFixID");//NO18N
        hotfixInfo.put("installed_by", "InstalledBy");//NO18N
        hotfixInfo.put("installed_on", "InstalledOn");//NO18N

        // Software metering fields. The user key resolves to SID, the same target as userAccount's
        // sid.
        swMeteringInfo.put("start_used_time", "StartTime");
        swMeteringInfo.put("last_used", "LastUsed");
        swMeteringInfo.put("run_count", "RunCount");
        swMeteringInfo.put("run_time", "RunTime");
        swMeteringInfo.put("user", "SID");

        // Each UI entry needs its own inner map. The outer map stores a reference, so reusing one
        // map and overwriting display and type would change every entry already stored.
        Map<String, String> columnData = new HashMap();
        columnData.put("display", "ae.cmdb.storage.firmware");
        columnData.put("type", "sdp.admin.customfields.text");
        firewallUI.put("FIRMWARE", columnData);

        // A fresh map is required before every put. Without it, the firewall and video encoder
        // entries would share one object.
        columnData = new HashMap();
        columnData.put("display", "ae.cmdb.storage.firmware");
        columnData.put("type", "sdp.admin.customfields.text");
        videoEncoderUI.put("FIRMWARE", columnData);

        // The two IPS entries each get their own map and display key.
        columnData = new HashMap();
        columnData.put("display", "sdp.inventory.asset.ips.hwversion");
        columnData.put("type", "sdp.admin.customfields.text");
        ipsUI.put("HARDWAREVERSION", columnData);

        columnData = new HashMap();
        columnData.put("display", "sdp.inventory.asset.ips.swversion");
        columnData.put("type", "sdp.admin.customfields.text");
        ipsUI.put("SOFTWAREVERSION", columnData);

        // NTP rows show OSVERSION and SYSTEMTYPE, the two columns ntpAsset produces.
        columnData = new HashMap();
        columnData.put("display", "ae.mdm.detailsPage.osVersion");
        columnData.put("type", "sdp.admin.customfields.text");
        ntpUI.put("OSVERSION", columnData);

        columnData = new HashMap();
        columnData.put("display", "ae.cmdb.source.systemtype");
        columnData.put("type", "sdp.admin.customfields.text");
        ntpUI.put("SYSTEMTYPE", columnData);

        // Rack columns shown as text-typed entries.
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

        // Keyed by FIRMWAREVERSION to match upsAsset's target for firmware.
        columnData = new HashMap();
        columnData.put("display", "ae.cmdb.storage.firmware");
        columnData.put("type", "sdp.admin.customfields.text");
        upsUI.put("FIRMWAREVERSION", columnData);

        // Battery readings use the number type key. The firmware entry above uses the text type
        // key.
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

        // TOTAL_CAPACITY is the only number-typed entry among the twelve storage device columns.
        columnData = new HashMap();
        columnData.put("display", "asset.total.capacity");
        columnData.put("type", "ae.cmdb.newCIType.number");
        storageDeviceUI.put("TOTAL_CAPACITY", columnData);

        // Remaining storage columns from here on use the text type key. DEVICETYPE and the three
        // ID columns get no UI entry.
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

        // The only printerUI entry.
        columnData = new HashMap();
        columnData.put("display", "sdp.inventory.printer.serialNumber");
        columnData.put("type", "sdp.admin.customfields.text");
        printerUI.put("SERIALNUMBER", columnData);

        // switchUI gets twelve entries. NUMPORTS, FLASHSIZE, DRAMSIZE and NVRAMSIZE are
        // number-typed, and the rest use the text type key.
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
        // The switch OSTYPE entry uses a different display key from the router OSTYPE entry added
        // later.
        switchUI.put("OSTYPE", columnData);

        // routerUI gets ten entries. Each one is keyed by a value of routerAsset, and MODEL is the
        // only routerAsset column without one.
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

        // The router's three memory-size columns are number-typed, as in switchUI.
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
        
        // Human-readable trigger labels map to lower-case codes. Keys match exactly with case, so
        // Automatic Scan and Scan now must be looked up with their own capitalisation. A label
        // with different case returns null.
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
        // The last of the thirteen trigger pairs.
        OPERATION_TRIGGER_MAP.put("Script scan", "script_scan");
    }

}
