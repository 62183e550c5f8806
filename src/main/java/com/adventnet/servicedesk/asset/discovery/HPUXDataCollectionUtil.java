/*
 * Turns the captured output of OS commands, looked up by command line in the given table, into
 * property sets for OS, computer, CPU, network card, partition and disk data. Parsing helpers such
 * as grep, lines, fields and set come from LinuxDataCollectionUtil through the static import.
 * disks() splits the ioscan listing for both the hard disk and the optical drive methods.
 */
package com.adventnet.servicedesk.asset.discovery;

import static com.adventnet.servicedesk.asset.discovery.LinuxDataCollectionUtil.*;

import com.adventnet.servicedesk.asset.ComputerSystemInfo;
import com.adventnet.servicedesk.asset.OperatingSystemInfo;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Reads the hardware of an HP-UX node from the output of model, getconf, machinfo, lanscan,
 * netstat, bdf and ioscan (commands of LinuxDataCollectionUtil's "HP-UX" entry).
 */
public class HPUXDataCollectionUtil
{
	private static Logger logger = Logger.getLogger(HPUXDataCollectionUtil.class.getName());

	public OperatingSystemInfo getOSInformation(Hashtable out)
	{
		Properties prop = new Properties();
		prop.setProperty("Name", "HP-UX " + first(out, "uname -r"));
		set(prop, "Version", first(out, "uname -r"));
		set(prop, "OSArchitecture", first(out, "uname -m"));
		return new OperatingSystemInfo(prop);
	}

	public ComputerSystemInfo getComputerInformation(String machineName, Hashtable out)
	{
		Properties prop = computerName(machineName, out);
		prop.setProperty("Manufacturer", "HP");
		set(prop, "Model", first(out, "model"));
		set(prop, "ServiceTag", first(out, "getconf MACHINE_SERIAL"));
		set(prop, "TotalPhysicalMemory", toBytes(grep(out, "machinfo", "Memory\\s*[:=]\\s*(\\d+ MB)")));
		return new ComputerSystemInfo(prop);
	}

	// machinfo: "N Intel(R) Itanium ... (1.6 GHz, 20 MB)" per socket, or the older
	// "Number of CPUs = N" / "Clock speed = N MHz" / "processor model: ..." lines
	public ArrayList getCPUInformation(Hashtable out)
	{
		ArrayList list = new ArrayList();
		String count = grep(out, "machinfo", "^\\s*(\\d+) Intel.*\\([\\d.]+ GHz");
		String name = grep(out, "machinfo", "^\\s*\\d+ (Intel.*?)\\s*\\([\\d.]+ GHz");
		String speed = grep(out, "machinfo", "\\(([\\d.]+) GHz");
		if (speed != null) {
			// GHz becomes whole MHz: 1.6 gives 1600.
			speed = String.valueOf((long) (Double.parseDouble(speed) * 1000));
		}
		else {
			count = grep(out, "machinfo", "Number of CPUs\\s*=\\s*(\\d+)");
			name = grep(out, "machinfo", "processor model:\\s*\\d*\\s*(.*)");
			speed = grep(out, "machinfo", "Clock speed\\s*=\\s*(\\d+) MHz");
		}
		// One identical entry is added per counted processor, each with the same core count; when
		// no count is found the list is empty.
		for (int i = 0; count != null && i < Integer.parseInt(count); i++) {
			Properties prop = new Properties();
			set(prop, "CPUName", name);
			prop.setProperty("CPUManufacturer", name != null && name.contains("Intel") ? "Intel" : "HP");
			set(prop, "CPUSpeed", speed);
			set(prop, "NumberOfCores", grep(out, "machinfo", "(\\d+) cores"));
			list.add(prop);
		}
		return list;
	}

	// lanscan gives interface and station address, "netstat -in" the IP address
	public ArrayList getNICInformation(Hashtable out)
	{
		LinkedHashMap<String, Properties> nics = new LinkedHashMap<String, Properties>();
		for (Object obj : lines(out, "lanscan")) {
			String[] f = fields((String) obj);
			// Only rows whose second field is a 12-digit hex station address count. For example,
			// 0x001A4B0C1D2E becomes 00:1A:4B:0C:1D:2E, with the lookahead keeping a colon off the
			// end.
			if (f.length > 4 && f[1].matches("0x\\p{XDigit}{12}")) {
				Properties prop = new Properties();
				prop.setProperty("Name", f[4]);
				prop.setProperty("MACAddress", f[1].substring(2).replaceAll("(..)(?!$)", "$1:").toUpperCase());
				nics.put(f[4], prop);
			}
		}
		for (Object obj : lines(out, "netstat -in")) {
			String[] f = fields((String) obj);
			// An alias suffix is dropped, so "lan0:1" adds its address to lan0. Rows for
			// interfaces that lanscan did not list are ignored.
			String name = f[0].replaceAll(":\\d+$", "");
			if (f.length > 3 && nics.containsKey(name) && f[3].matches("[\\d.]+")) {
				append(nics.get(name), "IpAddress", f[3]);
			}
		}
		return withGateways(nics, lines(out, "netstat -rn"));
	}

	public ArrayList getDiskPartitionInformation(Hashtable out)
	{
		return partitions(lines(out, "bdf"), 0, 1, 3);
	}

	public ArrayList getHardDiskInfo(Hashtable out)
	{
		ArrayList list = new ArrayList();
		for (String[] disk : disks(out)) {
			// Optical drives go to getPhysicalDriveInformation instead, so each disk appears in
			// only one of the two lists.
			if (!isOptical(disk[1])) {
				list.add(hardDisk(disk[1], null, null, disk[0]));
			}
		}
		return list;
	}

	public ArrayList getPhysicalDriveInformation(Hashtable out)
	{
		ArrayList list = new ArrayList();
		for (String[] disk : disks(out)) {
			if (isOptical(disk[1])) {
				Properties prop = new Properties();
				prop.setProperty("Name", disk[1]);
				prop.setProperty("Description", "CD-ROM Drive");
				prop.setProperty("Manufacturer", disk[0]);
				list.add(prop);
			}
		}
		return list;
	}

	private static boolean isOptical(String description)
	{
		// A case-insensitive substring test, so a description containing any of these strings
		// anywhere counts as optical.
		return description.matches("(?i).*(CD|DVD|DV-|ROM).*");
	}

	// ioscan lines "disk I H/W-path driver state type description" as {vendor, description}
	private static ArrayList<String[]> disks(Hashtable out)
	{
		ArrayList<String[]> list = new ArrayList<String[]>();
		for (Object obj : lines(out, "ioscan -funC disk")) {
			String[] f = fields((String) obj);
			if (f.length > 6 && "disk".equals(f[0])) {
				// Field 6 is taken as the vendor and fields 6 onward as the description. For
				// example, "disk 0 0/1/1/0.0.0 sdisk CLAIMED DEVICE VENDOR MODEL" gives {"VENDOR",
				// "VENDOR MODEL"}.
				list.add(new String[] {f[6], String.join(" ", Arrays.copyOfRange(f, 6, f.length))});
			}
		}
		return list;
	}
}
