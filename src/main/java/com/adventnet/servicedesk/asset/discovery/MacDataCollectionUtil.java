/*
 * Builds a Mac's asset records from the output table keyed by the "Darwin" command strings. It
 * uses LinuxDataCollectionUtil's shared helpers for key-value, df and ifconfig parsing, and its
 * own profilerBlocks for system_profiler text. Each method reads only the commands it needs, and a
 * missing line leaves its field unset.
 */
package com.adventnet.servicedesk.asset.discovery;

import static com.adventnet.servicedesk.asset.discovery.LinuxDataCollectionUtil.*;

import com.adventnet.servicedesk.asset.ComputerSystemInfo;
import com.adventnet.servicedesk.asset.OperatingSystemInfo;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the hardware of a Mac from the output of sw_vers, system_profiler, ifconfig, df,
 * diskutil and lpstat (commands of LinuxDataCollectionUtil's "Darwin" entry).
 */
public class MacDataCollectionUtil
{
	private static Logger logger = Logger.getLogger(MacDataCollectionUtil.class.getName());
	private static final String HARDWARE = "system_profiler SPHardwareDataType";
	private static final String DISPLAYS = "system_profiler SPDisplaysDataType";

	public OperatingSystemInfo getOSInformation(Hashtable out)
	{
		// Each field comes from a "Key: value" line of sw_vers, read by value() with ":" as
		// separator.
		Properties prop = new Properties();
		set(prop, "Name", value(out, "sw_vers", "ProductName", ":"));
		set(prop, "Version", value(out, "sw_vers", "ProductVersion", ":"));
		set(prop, "BuildNumber", value(out, "sw_vers", "BuildVersion", ":"));
		set(prop, "OSArchitecture", first(out, "uname -m"));
		return new OperatingSystemInfo(prop);
	}

	public ComputerSystemInfo getComputerInformation(String machineName, Hashtable out)
	{
		Properties prop = computerName(machineName, out);
		// Manufacturer is fixed; the other fields come from SPHardwareDataType lines. Memory such
		// as "16 GB" becomes 17179869184 bytes through toBytes.
		prop.setProperty("Manufacturer", "Apple Inc.");
		set(prop, "Model", value(out, HARDWARE, "Model Name", ":"));
		set(prop, "ServiceTag", value(out, HARDWARE, "Serial Number (system)", ":"));
		// Boot ROM Version is preferred, and System Firmware Version is the fallback.
		String firmware = value(out, HARDWARE, "Boot ROM Version", ":");
		set(prop, "BiosVersion", firmware != null ? firmware : value(out, HARDWARE, "System Firmware Version", ":"));
		set(prop, "TotalPhysicalMemory", toBytes(value(out, HARDWARE, "Memory", ":")));
		return new ComputerSystemInfo(prop);
	}

	public ArrayList getCPUInformation(Hashtable out)
	{
		ArrayList list = new ArrayList();
		// Processor Name is tried first, then Chip; with neither, no CPU entry is returned.
		String name = value(out, HARDWARE, "Processor Name", ":");
		if (name == null) {
			name = value(out, HARDWARE, "Chip", ":");
		}
		if (name == null) {
			return list;
		}
		String count = number(value(out, HARDWARE, "Number of Processors", ":"));
		// Adds one identical entry per processor reported; "Number of Processors: 2" gives two,
		// and a missing count gives one.
		for (int i = 0; i < (count == null ? 1 : Integer.parseInt(count)); i++) {
			Properties prop = new Properties();
			prop.setProperty("CPUName", name);
			prop.setProperty("CPUManufacturer", name.contains("Intel") ? "Intel" : "Apple");
			set(prop, "NumberOfCores", number(value(out, HARDWARE, "Total Number of Cores", ":")));
			String speed = value(out, HARDWARE, "Processor Speed", ":");
			if (number(speed) != null) {
				// Stored in MHz: "2.6 GHz" gives 2600, and a value without GHz is taken as MHz
				// already.
				prop.setProperty("CPUSpeed", String.valueOf((long) (Double.parseDouble(number(speed)) * (speed.contains("GHz") ? 1000 : 1))));
			}
			list.add(prop);
		}
		return list;
	}

	public ArrayList getNICInformation(Hashtable out)
	{
		// netstat -rn supplies the default routes that withGateways places on interfaces.
		return ifconfigNICs(lines(out, "ifconfig -a"), lines(out, "netstat -rn"));
	}

	public ArrayList getDiskPartitionInformation(Hashtable out)
	{
		// df -kP has no type column, so size is column 1 and free space column 3.
		return partitions(lines(out, "df -kP"), 0, 1, 3);
	}

	public ArrayList getVideoCardDetailsInformation(Hashtable out)
	{
		ArrayList list = new ArrayList();
		for (Properties block : profilerBlocks(lines(out, DISPLAYS))) {
			if (block.getProperty("Chipset Model") != null) {
				Properties prop = new Properties();
				prop.setProperty("VideoCardName", block.getProperty("Chipset Model"));
				set(prop, "VideoCardChipset", block.getProperty("Vendor"));
				// Any key starting with VRAM is read; if several match, the one iterated last
				// wins.
				for (String key : block.stringPropertyNames()) {
					if (key.startsWith("VRAM")) {
						set(prop, "VideoCardMemory", toBytes(block.getProperty(key)));
					}
				}
				list.add(prop);
			}
		}
		return list;
	}

	// The first display found
	public Properties getMonitorInformation(Hashtable out)
	{
		Properties prop = new Properties();
		for (Properties block : profilerBlocks(lines(out, DISPLAYS))) {
			// Only the first block with a Resolution fills prop, because later ones find it
			// non-empty. The block's header name is the fallback MonitorType.
			if (block.getProperty("Resolution") != null && prop.isEmpty()) {
				String type = block.getProperty("Display Type");
				set(prop, "MonitorType", type != null ? type : block.getProperty("_header"));
				set(prop, "Resolution", block.getProperty("Resolution"));
				set(prop, "SerialNumber", block.getProperty("Display Serial Number"));
			}
		}
		return prop;
	}

	// The first audio device found
	public Properties getSoundCardInformation(Hashtable out)
	{
		Properties prop = new Properties();
		for (Properties block : profilerBlocks(lines(out, "system_profiler SPAudioDataType"))) {
			String header = block.getProperty("_header");
			// Headers starting with "Audio" and the "Devices" header are skipped, so the first
			// other header names the sound card.
			if (prop.isEmpty() && header != null && !header.startsWith("Audio") && !header.equals("Devices")) {
				prop.setProperty("SoundCardName", header);
			}
		}
		return prop;
	}

	public ArrayList getMemoryModulesInfo(Hashtable out)
	{
		ArrayList list = new ArrayList();
		for (Properties block : profilerBlocks(lines(out, "system_profiler SPMemoryDataType"))) {
			String header = block.getProperty("_header");
			String size = block.getProperty("Size");
			// Blocks whose Size is not like "8 GB" are skipped. BankLabel is the header up to its
			// first "/".
			if (header != null && size != null && size.matches("\\d+\\s*[KMGT]B")) {
				Properties prop = new Properties();
				prop.setProperty("Name", header);
				prop.setProperty("DeviceLocator", header);
				prop.setProperty("BankLabel", header.split("/")[0]);
				prop.setProperty("Capacity", toBytes(size));
				set(prop, "MemoryType", block.getProperty("Type"));
				set(prop, "Speed", number(block.getProperty("Speed")));
				list.add(prop);
			}
		}
		return list;
	}

	// Optical drives
	public ArrayList getPhysicalDriveInfo(Hashtable out)
	{
		ArrayList list = new ArrayList();
		for (Properties block : profilerBlocks(lines(out, "system_profiler SPDiscBurningDataType"))) {
			String header = block.getProperty("_header");
			// Every header other than those starting with "Disc Burning" is taken as a drive name,
			// with Firmware Revision as its Driver.
			if (header != null && !header.startsWith("Disc Burning")) {
				Properties prop = new Properties();
				prop.setProperty("Name", header);
				prop.setProperty("Description", "CD-ROM Drive");
				set(prop, "Driver", block.getProperty("Firmware Revision"));
				list.add(prop);
			}
		}
		return list;
	}

	// Whole disks of "diskutil info -all"; with physicalOnly, synthesized and image disks are left out
	public ArrayList getHardDiskInfo(Hashtable out, boolean physicalOnly)
	{
		ArrayList list = new ArrayList();
		for (Properties block : blocks(lines(out, "diskutil info -all"), ":")) {
			// Only blocks marked "Whole: Yes" count as disks; with physicalOnly, "Virtual: Yes"
			// ones are also dropped.
			if (!"Yes".equals(block.getProperty("Whole")) || (physicalOnly && "Yes".equals(block.getProperty("Virtual")))) {
				continue;
			}
			// Reads the exact byte count in parentheses, as in "500.3 GB (500277790720 Bytes)";
			// without it HDSize stays unset.
			Matcher m = Pattern.compile("\\((\\d+) Bytes\\)").matcher(block.getProperty("Disk Size", ""));
			String model = block.getProperty("Device / Media Name");
			// Models starting with APPLE get manufacturer Apple, others get an empty one; no
			// serial is read.
			list.add(hardDisk(model, null, m.find() ? m.group(1) : null, model != null && model.startsWith("APPLE") ? "Apple" : ""));
		}
		return list;
	}

	public ArrayList getPrinterInfo(Hashtable out)
	{
		ArrayList list = new ArrayList();
		// A printer is marked Default when its name equals the text after "system default
		// destination:", so with no default every printer is false.
		String def = value(out, "lpstat -d", "system default destination", ":");
		for (Object obj : lines(out, "lpstat -p")) {
			String[] f = fields((String) obj);
			if (f.length > 1 && "printer".equals(f[0])) {
				Properties prop = new Properties();
				prop.setProperty("Name", f[1]);
				prop.setProperty("Default", String.valueOf(f[1].equals(def)));
				list.add(prop);
			}
		}
		return list;
	}

	// system_profiler text: a line "Name:" opens a block named by it (_header); its "key: value"
	// lines follow
	private static ArrayList<Properties> profilerBlocks(Vector lines)
	{
		// A line ending in ":" starts a new block named by the text before it, and "key: value"
		// lines go to the latest block. Indentation is trimmed away, so a nested header becomes a
		// sibling block, and lines before any header are dropped.
		ArrayList<Properties> list = new ArrayList<Properties>();
		Properties block = null;
		for (Object obj : lines) {
			String line = ((String) obj).trim();
			int idx = line.indexOf(':');
			if (idx < 0) {
				continue;
			}
			if (idx == line.length() - 1) {
				block = new Properties();
				block.setProperty("_header", line.substring(0, idx).trim());
				list.add(block);
			}
			else if (block != null) {
				block.setProperty(line.substring(0, idx).trim(), line.substring(idx + 1).trim());
			}
		}
		return list;
	}
}
