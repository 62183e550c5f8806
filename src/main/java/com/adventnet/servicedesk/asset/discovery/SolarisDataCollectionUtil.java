/*
 * Turns the output of Solaris commands into Properties sets for the asset model. Every public
 * method takes one table that maps each command string to its output lines and reads from it with
 * the helpers imported from LinuxDataCollectionUtil. A lookup therefore finds data only when its
 * command text is exactly the key used when the output was collected. iostat parses the "iostat
 * -En" output once per call, and isOptical then splits those devices: optical ones become physical
 * drives and all others become hard disks.
 */
package com.adventnet.servicedesk.asset.discovery;

import static com.adventnet.servicedesk.asset.discovery.LinuxDataCollectionUtil.*;

import com.adventnet.servicedesk.asset.ComputerSystemInfo;
import com.adventnet.servicedesk.asset.OperatingSystemInfo;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the hardware of a Solaris node from the output of /etc/release, prtconf, psrinfo,
 * smbios, ifconfig, df, iostat and cfgadm (commands of LinuxDataCollectionUtil's "SunOS" entry).
 */
public class SolarisDataCollectionUtil
{
	private static Logger logger = Logger.getLogger(SolarisDataCollectionUtil.class.getName());
	/**
	 * One command key serves the Manufacturer, Model and ServiceTag lookups. It must equal,
	 * character for character, the command that filled the table.
	 */
	private static final String SYSTEM = "smbios -t SMB_TYPE_SYSTEM";

	public OperatingSystemInfo getOSInformation(Hashtable out)
	{
		Properties prop = new Properties();
		set(prop, "Name", first(out, "head -1 /etc/release"));
		set(prop, "Version", first(out, "uname -r"));
		set(prop, "BuildNumber", first(out, "uname -v"));
		set(prop, "OSArchitecture", first(out, "uname -p"));
		return new OperatingSystemInfo(prop);
	}

	public ComputerSystemInfo getComputerInformation(String machineName, Hashtable out)
	{
		Properties prop = computerName(machineName, out);
		set(prop, "Manufacturer", value(out, SYSTEM, "Manufacturer", ":"));
		set(prop, "Model", value(out, SYSTEM, "Product", ":"));
		set(prop, "ServiceTag", value(out, SYSTEM, "Serial Number", ":"));
		set(prop, "TotalPhysicalMemory", toBytes(value(out, "prtconf", "Memory size", ":")));
		return new ComputerSystemInfo(prop);
	}

	// "psrinfo -pv": each "The physical processor ..." paragraph is one processor
	public ArrayList getCPUInformation(Hashtable out)
	{
		ArrayList list = new ArrayList();
		Properties prop = null;
		// Set after a clock line, so that the next non-empty line not starting with "The "
		// replaces the short CPUName with that line as the full processor name.
		boolean nameNext = false;
		for (Object obj : lines(out, "psrinfo -pv")) {
			String line = ((String) obj).trim();
			// Each paragraph header opens a new set, and later lines fill the newest set. For
			// example, "has 4 cores" in the header gives NumberOfCores 4.
			if (line.startsWith("The physical processor")) {
				prop = new Properties();
				list.add(prop);
				Matcher cores = Pattern.compile("has (\\d+) cores").matcher(line);
				if (cores.find()) {
					prop.setProperty("NumberOfCores", cores.group(1));
				}
				nameNext = false;
			}
			else if (prop != null && line.contains("clock")) {
				// Takes the first token and the token right after "(" from the clock line. For
				// example, "x86 (GenuineIntel ... clock 3392 MHz)" gives CPUName x86 and CPUSpeed
				// 3392.
				Matcher m = Pattern.compile("^(\\S+) \\((\\S+)").matcher(line);
				if (m.find()) {
					prop.setProperty("CPUName", m.group(1));
					// A vendor token starting with "Genuine" maps to Intel, one containing "AMD"
					// maps to AMD, and any other token maps to Oracle.
					prop.setProperty("CPUManufacturer", m.group(2).startsWith("Genuine") ? "Intel" : m.group(2).contains("AMD") ? "AMD" : "Oracle");
				}
				set(prop, "CPUModel", find(line, "model (\\S+)"));
				set(prop, "CPUStepping", find(line, "step (\\S+)"));
				set(prop, "CPUSpeed", find(line, "clock (\\d+) MHz"));
				nameNext = true;
			}
			else if (prop != null && nameNext && line.length() > 0 && !line.startsWith("The ")) {
				prop.setProperty("CPUName", line);
				nameNext = false;
			}
		}
		return list;
	}

	public ArrayList getNICInformation(Hashtable out)
	{
		return ifconfigNICs(lines(out, "ifconfig -a"), lines(out, "netstat -rn"));
	}

	public ArrayList getDiskPartitionInformation(Hashtable out)
	{
		// In "df -k" lines, columns 0, 1 and 3 are the filesystem, its size in KB and its
		// available KB.
		return partitions(lines(out, "df -k"), 0, 1, 3);
	}

	// Optical devices of "iostat -En"
	public ArrayList getPhysicalDriveInformation(Hashtable out)
	{
		ArrayList list = new ArrayList();
		for (Properties dev : iostat(out)) {
			if (isOptical(dev)) {
				Properties prop = new Properties();
				// When iostat gave no Product, the iostat device name (for example c0t0d0) is used
				// as the name instead.
				prop.setProperty("Name", dev.getProperty("Product", dev.getProperty("Device")));
				prop.setProperty("Description", "CD-ROM Drive");
				set(prop, "Manufacturer", dev.getProperty("Vendor"));
				set(prop, "Driver", dev.getProperty("Revision"));
				list.add(prop);
			}
		}
		return list;
	}

	// Connected USB attachment points of "cfgadm -al"
	public ArrayList getUSBInformation(Hashtable out)
	{
		ArrayList list = new ArrayList();
		for (Object obj : lines(out, "cfgadm -al")) {
			String[] f = fields((String) obj);
			// In "cfgadm -al" the columns are attachment point, type and receptacle state. For
			// example, "usb0/1 usb-storage connected ..." gives the name "usb-storage usb0/1".
			// Lines with fewer than three fields are skipped.
			if (f.length > 2 && f[1].startsWith("usb-") && "connected".equals(f[2])) {
				Properties prop = new Properties();
				prop.setProperty("Name", f[1] + " " + f[0]);
				list.add(prop);
			}
		}
		return list;
	}

	public ArrayList getMemoryModuleInformation(Hashtable out)
	{
		ArrayList list = new ArrayList();
		for (Properties block : blocks(lines(out, "smbios -t SMB_TYPE_MEMDEVICE"), ":")) {
			String size = block.getProperty("Size");
			// Only sizes written as a plain byte count pass, e.g. "4294967296 bytes". A block
			// whose size is missing or in any other form is skipped.
			if (size == null || !size.matches("\\d+ bytes")) {
				continue;
			}
			Properties prop = new Properties();
			prop.setProperty("Capacity", number(size));
			set(prop, "Name", block.getProperty("Location Tag"));
			set(prop, "DeviceLocator", block.getProperty("Location Tag"));
			set(prop, "BankLabel", block.getProperty("Bank Locator"));
			// Takes the text in parentheses, so "18 (DDR3)" gives DDR3. A missing Memory Type
			// becomes "", does not match, and gives null.
			Matcher type = Pattern.compile("\\((.*)\\)").matcher(block.getProperty("Memory Type", ""));
			set(prop, "MemoryType", type.find() ? type.group(1) : null);
			set(prop, "Speed", number(block.getProperty("Speed")));
			list.add(prop);
		}
		return list;
	}

	public ArrayList getHardDiskInfo(Hashtable out)
	{
		ArrayList list = new ArrayList();
		for (Properties dev : iostat(out)) {
			if (!isOptical(dev)) {
				list.add(hardDisk(dev.getProperty("Product"), dev.getProperty("Serial No"), dev.getProperty("Size"), dev.getProperty("Vendor")));
			}
		}
		return list;
	}

	private static boolean isOptical(Properties dev)
	{
		// The match is case-insensitive on Product. A device with no Product reads as "" and is
		// counted as a hard disk.
		return dev.getProperty("Product", "").matches("(?i).*(CD|DVD|ROM).*");
	}

	// One set per device: Device, Vendor, Product, Revision, Serial No, Size (bytes)
	private static ArrayList<Properties> iostat(Hashtable out)
	{
		ArrayList<Properties> list = new ArrayList<Properties>();
		Properties dev = null;
		for (Object obj : lines(out, "iostat -En")) {
			String line = ((String) obj).trim();
			// Both patterns are compiled for every line. Each line is tested as a device header
			// first, then as a vendor line, then as a size line.
			Matcher vendor = Pattern.compile("Vendor:\\s*(.*?)\\s*Product:\\s*(.*?)\\s*Revision:\\s*(\\S*)\\s*Serial No:\\s*(.*)").matcher(line);
			Matcher size = Pattern.compile("Size:.*<(\\d+) bytes>").matcher(line);
			// Each device in "iostat -En" starts with a line such as "c0t0d0 Soft Errors: ...".
			// Its first field becomes the device name, and the lines after it fill that newest
			// device.
			if (line.contains("Soft Errors:")) {
				dev = new Properties();
				dev.setProperty("Device", fields(line)[0]);
				list.add(dev);
			}
			else if (dev != null && vendor.find()) {
				set(dev, "Vendor", vendor.group(1));
				set(dev, "Product", vendor.group(2));
				set(dev, "Revision", vendor.group(3));
				set(dev, "Serial No", vendor.group(4));
			}
			else if (dev != null && size.find()) {
				// Keeps the byte count inside the angle brackets. For example, "Size: 500.11GB
				// <500107862016 bytes>" gives 500107862016.
				dev.setProperty("Size", size.group(1));
			}
		}
		return list;
	}
}
