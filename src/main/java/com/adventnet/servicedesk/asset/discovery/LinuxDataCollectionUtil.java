/*
 * Turns the output of shell commands run on a Unix-like host into asset records. getCommandTable
 * gives the commands to run for each kernel name. The caller fills a Hashtable that maps each
 * exact command string to a Vector of its output lines, and the get... methods look output up by
 * those same strings, so a command changed in the table must be changed in its reader too. A
 * command missing from the table reads as no lines, which leaves its fields unset. The
 * package-level static helpers are shared with the Mac reader through a static import.
 */
package com.adventnet.servicedesk.asset.discovery;

import com.adventnet.servicedesk.asset.ComputerSystemInfo;
import com.adventnet.servicedesk.asset.NetworkInfo;
import com.adventnet.servicedesk.asset.OperatingSystemInfo;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The commands run on a Unix-like node (by the kernel name "uname -s" reports) and the reading of
 * their output for Linux. The output table holds each command line with its output lines (Vector),
 * as TelnetHandler collects them and as the scan XML's Command elements give them.
 */
public class LinuxDataCollectionUtil
{
	private static Logger logger = Logger.getLogger(LinuxDataCollectionUtil.class.getName());
	private static LinuxDataCollectionUtil instance = null;

	/**
	 * -H prefixes each output line with its file path, which dmi() uses as the key; the pattern
	 * "." matches only non-empty lines.
	 */
	static final String DMI = "grep -H . /sys/class/dmi/id/sys_vendor /sys/class/dmi/id/product_name /sys/class/dmi/id/product_serial /sys/class/dmi/id/bios_vendor /sys/class/dmi/id/bios_version /sys/class/dmi/id/bios_date";
	/**
	 * -P prints each device as KEY="value" pairs for lsblk(out), -b gives SIZE in bytes, -d lists
	 * whole devices without partitions, and -n drops the header line.
	 */
	static final String LSBLK = "lsblk -d -b -n -P -o NAME,TYPE,SIZE,MODEL,SERIAL,VENDOR";

	/**
	 * Creates the shared instance lazily; synchronization keeps concurrent first calls from
	 * creating two.
	 */
	public static synchronized LinuxDataCollectionUtil getInstance()
	{
		if (instance == null) {
			instance = new LinuxDataCollectionUtil();
		}
		return instance;
	}

	// Kernel name to the hardware commands run for it; TelnetHandler runs "uname -s" first
	public Hashtable getCommandTable()
	{
		// Builds a new table on every call. Keys must equal the "uname -s" output exactly, and
		// each command string is also the key its reader looks up.
		Hashtable table = new Hashtable();
		table.put("Linux", new ArrayList(Arrays.asList("hostname", "hostname -f", "uname -r", "uname -m", "cat /etc/os-release", "cat /proc/cpuinfo", "cat /proc/meminfo", DMI, "ip -o link show", "ip -o addr show", "ip route show default", "df -PkT", LSBLK, "lsusb", "dmidecode -t 17", "lspci")));
		table.put("Darwin", new ArrayList(Arrays.asList("hostname", "sw_vers", "uname -m", "system_profiler SPHardwareDataType", "ifconfig -a", "netstat -rn", "df -kP", "system_profiler SPDisplaysDataType", "system_profiler SPAudioDataType", "system_profiler SPMemoryDataType", "system_profiler SPDiscBurningDataType", "diskutil info -all", "lpstat -p", "lpstat -d")));
		table.put("SunOS", new ArrayList(Arrays.asList("hostname", "uname -r", "uname -v", "uname -p", "head -1 /etc/release", "prtconf", "psrinfo -pv", "smbios -t SMB_TYPE_SYSTEM", "ifconfig -a", "netstat -rn", "df -k", "iostat -En", "cfgadm -al", "smbios -t SMB_TYPE_MEMDEVICE")));
		table.put("AIX", new ArrayList(Arrays.asList("hostname", "oslevel -s", "uname -v", "uname -r", "prtconf", "ifconfig -a", "netstat -in", "netstat -rn", "df -k", "lsdev -Cc mouse", "lsdev -Cc keyboard", "lsdev -Cc cdrom", "lsdev -Cc disk", "lsattr -El mem0")));
		table.put("HP-UX", new ArrayList(Arrays.asList("hostname", "uname -r", "uname -m", "model", "getconf MACHINE_SERIAL", "machinfo", "lanscan", "netstat -in", "netstat -rn", "bdf", "ioscan -funC disk")));
		table.put("VMkernel", new ArrayList(Arrays.asList("hostname", "vmware -v", "esxcli hardware platform get", "esxcli hardware memory get", "esxcli hardware cpu global get", "esxcli hardware cpu list", "esxcli network nic list", "esxcli network ip interface ipv4 get")));
		return table;
	}

	public OperatingSystemInfo getOSInformation(Hashtable out)
	{
		Properties prop = new Properties();
		// PRETTY_NAME is preferred and NAME is the fallback, each with one quote stripped per end.
		// value() needs "=" right after the key, so "NAME" does not take a "NAME_X=..." line.
		// TotalVirtualMemorySize keeps SwapTotal as its bare kB number, without the *1024 that
		// MemTotal gets.
		String name = value(out, "cat /etc/os-release", "PRETTY_NAME", "=");
		set(prop, "Name", unquote(name != null ? name : value(out, "cat /etc/os-release", "NAME", "=")));
		set(prop, "Version", unquote(value(out, "cat /etc/os-release", "VERSION_ID", "=")));
		set(prop, "BuildNumber", first(out, "uname -r"));
		set(prop, "OSArchitecture", first(out, "uname -m"));
		set(prop, "TotalVirtualMemorySize", number(value(out, "cat /proc/meminfo", "SwapTotal", ":")));
		return new OperatingSystemInfo(prop);
	}

	public ComputerSystemInfo getComputerInformation(String machineName, Hashtable out)
	{
		// computerName fills Name and the DNS fields first. The DMI values go in only when they
		// are non-blank, and BiosName and BiosVersion both take bios_version.
		Properties prop = computerName(machineName, out);
		set(prop, "Manufacturer", dmi(out, "sys_vendor"));
		set(prop, "Model", dmi(out, "product_name"));
		set(prop, "ServiceTag", dmi(out, "product_serial"));
		set(prop, "BiosManufacturer", dmi(out, "bios_vendor"));
		set(prop, "BiosVersion", dmi(out, "bios_version"));
		set(prop, "BiosName", dmi(out, "bios_version"));
		set(prop, "BiosDate", dmi(out, "bios_date"));
		// MemTotal is in kB: "16384256 kB" gives 16384256 * 1024 = 16777478144 bytes.
		String memKB = number(value(out, "cat /proc/meminfo", "MemTotal", ":"));
		if (memKB != null) {
			prop.setProperty("TotalPhysicalMemory", String.valueOf(Long.parseLong(memKB) * 1024));
		}
		// Counts the untrimmed lines starting with "processor"; with no cpuinfo output the field
		// stays unset.
		int logical = 0;
		for (Object line : lines(out, "cat /proc/cpuinfo")) {
			if (((String) line).startsWith("processor")) {
				logical++;
			}
		}
		if (logical > 0) {
			prop.setProperty("LogicalCPUCount", String.valueOf(logical));
		}
		return new ComputerSystemInfo(prop);
	}

	// One entry per physical processor ("physical id"), from /proc/cpuinfo
	public ArrayList getCPUInformation(Hashtable out)
	{
		// Insertion order keeps processors in cpuinfo order. Keying by physical id keeps each one
		// once: two ids with four blocks each give eight blocks and two entries.
		LinkedHashMap<String, Properties> cpus = new LinkedHashMap<String, Properties>();
		for (Properties block : blocks(lines(out, "cat /proc/cpuinfo"), ":")) {
			// Blocks without "physical id" all count as id "0" and collapse into one entry.
			String id = block.getProperty("physical id", "0");
			if (cpus.containsKey(id)) {
				continue;
			}
			Properties prop = new Properties();
			set(prop, "CPUName", block.getProperty("model name"));
			set(prop, "CPUManufacturer", block.getProperty("vendor_id"));
			set(prop, "CPUModel", block.getProperty("model"));
			set(prop, "CPUStepping", block.getProperty("stepping"));
			set(prop, "NumberOfCores", block.getProperty("cpu cores"));
			set(prop, "CPUSpeed", block.getProperty("cpu MHz"));
			cpus.put(id, prop);
		}
		return new ArrayList(cpus.values());
	}

	// Optical drives
	public ArrayList getPhysicalDriveInformation(Hashtable out)
	{
		// Only lsblk devices of TYPE rom are listed. The name falls back to NAME when MODEL is
		// missing or blank, because set() never stores blank values.
		ArrayList list = new ArrayList();
		for (Properties dev : lsblk(out)) {
			if ("rom".equals(dev.getProperty("TYPE"))) {
				Properties prop = new Properties();
				set(prop, "Name", dev.getProperty("MODEL", dev.getProperty("NAME")));
				prop.setProperty("Description", "CD-ROM Drive");
				set(prop, "Manufacturer", dev.getProperty("VENDOR"));
				list.add(prop);
			}
		}
		return list;
	}

	public ArrayList getNICInformation(Hashtable out)
	{
		// Interfaces come only from link lines carrying link/ether, which leaves out loopback. The
		// address and route passes below touch only interfaces already in this map, keyed by name.
		LinkedHashMap<String, Properties> nics = new LinkedHashMap<String, Properties>();
		for (Object obj : lines(out, "ip -o link show")) {
			String[] f = fields((String) obj);
			int ether = Arrays.asList(f).indexOf("link/ether");
			if (f.length > 1 && ether > 0 && ether + 1 < f.length) {
				Properties prop = new Properties();
				// f[1] is the name with its colon, plus an "@peer" suffix on some links:
				// "veth0@if5:" becomes "veth0".
				String name = f[1].replace(":", "").replaceAll("@.*", "");
				prop.setProperty("Name", name);
				prop.setProperty("MACAddress", f[ether + 1].toUpperCase());
				nics.put(name, prop);
			}
		}
		for (Object obj : lines(out, "ip -o addr show")) {
			String[] f = fields((String) obj);
			if (f.length > 3 && "inet".equals(f[2]) && nics.containsKey(f[1])) {
				Properties prop = nics.get(f[1]);
				String[] ip = f[3].split("/");
				append(prop, "IpAddress", ip[0]);
				append(prop, "Subnet", ip.length > 1 ? prefixToMask(Integer.parseInt(ip[1])) : null);
				// Once any address of the interface is " dynamic ", DHCPEnabled stays true through
				// later addresses.
				prop.setProperty("DHCPEnabled", String.valueOf(((String) obj).contains(" dynamic ") || Boolean.parseBoolean(prop.getProperty("DHCPEnabled"))));
			}
		}
		for (Object obj : lines(out, "ip route show default")) {
			String[] f = fields((String) obj);
			int via = Arrays.asList(f).indexOf("via");
			int dev = Arrays.asList(f).indexOf("dev");
			if (via > 0 && dev > 0 && dev + 1 < f.length && nics.containsKey(f[dev + 1])) {
				append(nics.get(f[dev + 1]), "Gateway", f[via + 1]);
			}
		}
		return toNetworkInfo(nics);
	}

	public ArrayList getDiskPartitionInformation(Hashtable out)
	{
		// df -PkT columns are device, type, size, used, free, use% and mount point, so type is
		// column 1, size column 2 and free column 4.
		return partitions(lines(out, "df -PkT"), 1, 2, 4);
	}

	public ArrayList getUSBInformation(Hashtable out)
	{
		ArrayList list = new ArrayList();
		for (Object obj : lines(out, "lsusb")) {
			// The text after "ID xxxx:xxxx" becomes the name; lines with nothing there are
			// skipped.
			Matcher m = Pattern.compile("ID \\p{XDigit}{4}:\\p{XDigit}{4}\\s*(.*)").matcher((String) obj);
			if (m.find() && m.group(1).trim().length() > 0) {
				Properties prop = new Properties();
				prop.setProperty("Name", m.group(1).trim());
				list.add(prop);
			}
		}
		return list;
	}

	// Installed modules from "dmidecode -t 17" (needs root; empty otherwise)
	public ArrayList getMemoryModuleInformation(Hashtable out)
	{
		ArrayList list = new ArrayList();
		for (Properties block : blocks(lines(out, "dmidecode -t 17"), ":")) {
			String size = block.getProperty("Size");
			// Only sizes such as "8192 MB" pass, so slots reporting text instead of a size are
			// skipped; that example gives 8589934592 bytes.
			if (size == null || !size.matches("\\d+\\s*[KMGT]B")) {
				continue;
			}
			Properties prop = new Properties();
			prop.setProperty("Capacity", toBytes(size));
			set(prop, "DeviceLocator", block.getProperty("Locator"));
			set(prop, "BankLabel", block.getProperty("Bank Locator"));
			set(prop, "Name", block.getProperty("Locator"));
			set(prop, "MemoryType", block.getProperty("Type"));
			set(prop, "TypeDetail", block.getProperty("Type Detail"));
			set(prop, "Speed", number(block.getProperty("Speed")));
			list.add(prop);
		}
		return list;
	}

	public ArrayList getHardDiskInfo(Hashtable out)
	{
		ArrayList list = new ArrayList();
		for (Properties dev : lsblk(out)) {
			// SIZE is already in bytes (lsblk -b); disks reporting size "0" are left out.
			if ("disk".equals(dev.getProperty("TYPE")) && !"0".equals(dev.getProperty("SIZE"))) {
				list.add(hardDisk(dev.getProperty("MODEL"), dev.getProperty("SERIAL"), dev.getProperty("SIZE"), dev.getProperty("VENDOR")));
			}
		}
		return list;
	}

	// Display controllers from lspci
	public ArrayList getMultimediaInfo(Hashtable out)
	{
		ArrayList list = new ArrayList();
		for (Object obj : lines(out, "lspci")) {
			// Any of the three controller kinds counts. "00:02.0 VGA compatible controller: X
			// Graphics" gives VideoCardName "X Graphics".
			Matcher m = Pattern.compile("(VGA compatible|3D|Display) controller:\\s*(.*)").matcher((String) obj);
			if (m.find()) {
				Properties prop = new Properties();
				prop.setProperty("VideoCardName", m.group(2).trim());
				list.add(prop);
			}
		}
		return list;
	}

	private static String dmi(Hashtable out, String file)
	{
		// Lines look like "/sys/class/dmi/id/sys_vendor:Vendor", so the full path is the key and
		// ":" the separator.
		return value(out, DMI, "/sys/class/dmi/id/" + file, ":");
	}

	private static ArrayList<Properties> lsblk(Hashtable out)
	{
		ArrayList<Properties> list = new ArrayList<Properties>();
		for (Object obj : lines(out, LSBLK)) {
			Properties prop = new Properties();
			// Gathers every KEY="value" pair on the line. Empty values are not stored, and lines
			// with no pair are dropped.
			Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher((String) obj);
			while (m.find()) {
				set(prop, m.group(1), m.group(2));
			}
			if (!prop.isEmpty()) {
				list.add(prop);
			}
		}
		return list;
	}

	/* Reading helpers shared by the collectors of this package */

	static Vector lines(Hashtable out, String cmd)
	{
		// A missing command, or a value that is not a Vector, reads as no lines, so every reader
		// copes with absent output.
		Object obj = out.get(cmd);
		return obj instanceof Vector ? (Vector) obj : new Vector();
	}

	static String first(Hashtable out, String cmd)
	{
		Vector v = lines(out, cmd);
		return v.isEmpty() ? null : ((String) v.get(0)).trim();
	}

	// The value after key and sep on the first line starting with key
	static String value(Hashtable out, String cmd, String key, String sep)
	{
		for (Object obj : lines(out, cmd)) {
			String line = ((String) obj).trim();
			// Keys match as prefixes, but the separator must follow right after the key (spaces
			// allowed), so key "Size" skips a line "Size Max: 4 GB".
			if (line.startsWith(key)) {
				String rest = line.substring(key.length()).trim();
				if (rest.startsWith(sep)) {
					return rest.substring(sep.length()).trim();
				}
			}
		}
		return null;
	}

	static void set(Properties prop, String key, String value)
	{
		// Null and blank values are never stored, which lets getProperty defaults act as fallbacks
		// for them.
		if (value != null && value.trim().length() > 0) {
			prop.setProperty(key, value.trim());
		}
	}

	static void append(Properties prop, String key, String value)
	{
		if (value != null) {
			String old = prop.getProperty(key);
			prop.setProperty(key, old == null ? value : old + "," + value);
		}
	}

	static String[] fields(String line)
	{
		// Trimming first makes f[0] the first word rather than an empty string.
		return line.trim().split("\\s+");
	}

	static String unquote(String value)
	{
		// Strips one quote at each end independently: "\"X 1.0\"" gives X 1.0.
		return value == null ? null : value.replaceAll("^[\"']|[\"']$", "");
	}

	// The first group of regex on the first output line of cmd where it matches
	static String grep(Hashtable out, String cmd, String regex)
	{
		for (Object obj : lines(out, cmd)) {
			String found = find((String) obj, regex);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	// The first group of regex in line
	static String find(String line, String regex)
	{
		// A null line is matched as empty text; regex must define group 1.
		Matcher m = Pattern.compile(regex).matcher(line == null ? "" : line);
		return m.find() ? m.group(1) : null;
	}

	// The leading number of a value such as "16384256 kB" or "2667 MT/s"
	static String number(String value)
	{
		// Takes the first run of digits, with an optional decimal part, and returns null when
		// there is none.
		Matcher m = Pattern.compile("(\\d+(\\.\\d+)?)").matcher(value == null ? "" : value);
		return m.find() ? m.group(1) : null;
	}

	// "8192 MB", "8 GB", "16.0 GB" to bytes
	static String toBytes(String value)
	{
		// Upper-casing lets "8 gb" match. The unit letter is optional, so a bare number counts as
		// bytes, and any "B" after the letter is ignored. Factors are binary: "16.0 GB" gives 16 *
		// 2^30 = 17179869184. The result is truncated to whole bytes.
		Matcher m = Pattern.compile("(\\d+(\\.\\d+)?)\\s*([KMGT]?)").matcher(value == null ? "" : value.toUpperCase());
		if (!m.find()) {
			return null;
		}
		String unit = m.group(3);
		double factor = "T".equals(unit) ? 1L << 40 : "G".equals(unit) ? 1L << 30 : "M".equals(unit) ? 1L << 20 : "K".equals(unit) ? 1024 : 1;
		return String.valueOf((long) (Double.parseDouble(m.group(1)) * factor));
	}

	static String prefixToMask(int prefix)
	{
		long mask = prefix == 0 ? 0 : (0xFFFFFFFFL << (32 - prefix)) & 0xFFFFFFFFL;
		return ((mask >> 24) & 255) + "." + ((mask >> 16) & 255) + "." + ((mask >> 8) & 255) + "." + (mask & 255);
	}

	// "0xffffff00" or "ffffff00" to dotted form
	static String hexToMask(String hex)
	{
		// Parsed as hex: "0xffffff00" gives 4294967040, printed as 255.255.255.0.
		long mask = Long.parseLong(hex.startsWith("0x") ? hex.substring(2) : hex, 16);
		return ((mask >> 24) & 255) + "." + ((mask >> 16) & 255) + "." + ((mask >> 8) & 255) + "." + (mask & 255);
	}

	// Blocks of "key sep value" lines, separated by blank lines or lines without sep
	static ArrayList<Properties> blocks(Vector lines, String sep)
	{
		ArrayList<Properties> list = new ArrayList<Properties>();
		Properties block = new Properties();
		for (Object obj : lines) {
			String line = ((String) obj).trim();
			int idx = line.indexOf(sep);
			// idx > 0 requires a non-empty key, and the upper bound requires at least one
			// character after sep. A "key:" line with no value therefore closes the block, as a
			// blank line does.
			if (idx > 0 && idx < line.length() - sep.length()) {
				String key = line.substring(0, idx).trim();
				// A repeated key also closes the block, which splits /proc/cpuinfo entries even
				// when no blank line separates them.
				if (block.containsKey(key)) {
					list.add(block);
					block = new Properties();
				}
				block.setProperty(key, line.substring(idx + sep.length()).trim());
			}
			else if (!block.isEmpty()) {
				list.add(block);
				block = new Properties();
			}
		}
		if (!block.isEmpty()) {
			list.add(block);
		}
		return list;
	}

	// df style output in KB: device, sizes in the given columns, mount point last; a device name
	// wrapped onto its own line is joined with the next line.
	static ArrayList partitions(Vector lines, int typeCol, int sizeCol, int freeCol)
	{
		ArrayList list = new ArrayList();
		String carry = "";
		// Starts at 1 to skip df's header line.
		for (int i = 1; i < lines.size(); i++) {
			// A device name printed alone (f.length 1) waits in carry and is prefixed to the next
			// line, so a long device name followed by "ext4 1000 ..." parses as one row. When
			// carry is empty, the leading space is trimmed by fields().
			String line = carry + " " + lines.get(i);
			String[] f = fields(line);
			if (f.length == 1) {
				carry = f[0];
				continue;
			}
			carry = "";
			// Pseudo file systems have no "/" in their name, or are named after their mount point
			if (f.length <= Math.max(sizeCol, freeCol) || !f[0].contains("/") || f[0].equals(f[f.length - 1]) || !f[sizeCol].matches("[1-9]\\d*") || !f[freeCol].matches("\\d+")) {
				continue;
			}
			Properties prop = new Properties();
			// For "/dev/sda1 ext4 41152736 12000000 27039200 31% /" with columns 1, 2 and 4, this
			// gives Name "/", Description "/dev/sda1", FileSystem ext4, Size 42140401664 and
			// FreeSpace 27688140800.
			prop.setProperty("Name", f[f.length - 1]);
			prop.setProperty("Description", f[0]);
			prop.setProperty("Type", "Local Disk");
			// typeCol 0 means there is no type column, since column 0 is always the device.
			if (typeCol > 0) {
				prop.setProperty("FileSystem", f[typeCol]);
			}
			prop.setProperty("Size", String.valueOf(Long.parseLong(f[sizeCol]) * 1024));
			prop.setProperty("FreeSpace", String.valueOf(Long.parseLong(f[freeCol]) * 1024));
			list.add(prop);
		}
		return list;
	}

	// BSD style "ifconfig -a": a line "name: flags=..." opens an interface, "ether", "inet"
	// lines fill it. Loopback interfaces are left out.
	static ArrayList ifconfigNICs(Vector lines, Vector routes)
	{
		LinkedHashMap<String, Properties> nics = new LinkedHashMap<String, Properties>();
		Properties current = null;
		for (Object obj : lines) {
			String line = (String) obj;
			String[] f = fields(line);
			// An unindented line whose first word ends in ":", as in "en0: flags=...", opens an
			// interface; indented lines belong to the last one opened.
			if (line.length() > 0 && !Character.isWhitespace(line.charAt(0)) && f[0].endsWith(":")) {
				String name = f[0].substring(0, f[0].length() - 1);
				// A loopback name sets current to null, so its detail lines are skipped; a name
				// seen again reuses its entry.
				current = name.startsWith("lo") ? null : nics.get(name);
				if (current == null && !name.startsWith("lo")) {
					current = new Properties();
					current.setProperty("Name", name);
					nics.put(name, current);
				}
			}
			else if (current != null && f.length > 1 && "ether".equals(f[0])) {
				// Single hex digits are zero-padded: "a:b:c:1:2:3" becomes "0A:0B:0C:01:02:03".
				current.setProperty("MACAddress", f[1].replaceAll("\\b(\\p{XDigit})\\b", "0$1").toUpperCase());
			}
			else if (current != null && f.length > 3 && "inet".equals(f[0]) && "netmask".equals(f[2])) {
				append(current, "IpAddress", f[1]);
				append(current, "Subnet", hexToMask(f[3]));
			}
		}
		return withGateways(nics, routes);
	}

	// Interfaces with an address, each default route's gateway set on the route's interface (else
	// on the first interface with an IP address)
	static ArrayList withGateways(LinkedHashMap<String, Properties> nics, Vector routes)
	{
		// Interfaces with neither MAC nor IP are dropped before gateways are placed, so the
		// fallback below picks only among kept interfaces.
		nics.values().removeIf(nic -> nic.getProperty("MACAddress") == null && nic.getProperty("IpAddress") == null);
		for (Object obj : routes) {
			String[] f = fields((String) obj);
			// Only default routes with a dotted gateway count, so IPv6 and "link#" gateways are
			// skipped. The route's interface is the first field that names a kept interface.
			if (f.length > 1 && ("default".equals(f[0]) || "0.0.0.0".equals(f[0])) && f[1].matches("[\\d.]+")) {
				Properties nic = null;
				for (String field : f) {
					nic = nic == null ? nics.get(field) : nic;
				}
				for (Properties each : nics.values()) {
					// When no field names an interface, the first kept interface with an IP
					// address takes the gateway.
					nic = nic == null && each.getProperty("IpAddress") != null ? each : nic;
				}
				// Only the first matching default route sets an interface's Gateway.
				if (nic != null && nic.getProperty("Gateway") == null) {
					nic.setProperty("Gateway", f[1]);
				}
			}
		}
		return toNetworkInfo(nics);
	}

	static ArrayList toNetworkInfo(LinkedHashMap<String, Properties> nics)
	{
		ArrayList list = new ArrayList();
		for (Properties prop : nics.values()) {
			list.add(new NetworkInfo(prop));
		}
		return list;
	}

	// An empty manufacturer lets the scan derive it from the model
	static Properties hardDisk(String model, String serial, String sizeBytes, String vendor)
	{
		Properties prop = new Properties();
		set(prop, "HDModel", model);
		set(prop, "HDSerialNumber", serial);
		set(prop, "HDSize", sizeBytes);
		prop.setProperty("HDManufacturer", vendor == null ? "" : vendor.trim());
		return prop;
	}

	// Name is the scanned name; the host's own name fills DNSHostName and DNSDomain
	static Properties computerName(String machineName, Hashtable out)
	{
		Properties prop = new Properties();
		String host = first(out, "hostname");
		String fqdn = first(out, "hostname -f");
		set(prop, "Name", machineName != null ? machineName : host);
		set(prop, "DNSHostName", host);
		// With no dot, or a dot at index 0, DNSDomain stays unset; "h.d1.d2" gives d1.d2.
		if (fqdn != null && fqdn.indexOf('.') > 0) {
			set(prop, "DNSDomain", fqdn.substring(fqdn.indexOf('.') + 1));
		}
		return prop;
	}
}
