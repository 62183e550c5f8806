/*
 * Turns the captured output of AIX commands, held in a table keyed by command line, into operating
 * system, computer, CPU, network, disk and device details. Parsing helpers such as first, value,
 * lines, fields, find, number, toBytes, partitions, hardDisk and ifconfigNICs come from the static
 * import of LinuxDataCollectionUtil. This class supplies only the AIX command names and field
 * layouts. Each method reads only its own commands' output and keeps no state.
 */
package com.adventnet.servicedesk.asset.discovery;

import static com.adventnet.servicedesk.asset.discovery.LinuxDataCollectionUtil.*;

import com.adventnet.servicedesk.asset.ComputerSystemInfo;
import com.adventnet.servicedesk.asset.OperatingSystemInfo;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * Reads the hardware of an AIX node from the output of oslevel, prtconf, ifconfig, netstat, df,
 * lsdev and lsattr (commands of LinuxDataCollectionUtil's "AIX" entry).
 */
public class AIXDataCollectionUtil
{
	private static Logger logger = Logger.getLogger(AIXDataCollectionUtil.class.getName());

	public OperatingSystemInfo getOSInformation(Hashtable out)
	{
		Properties prop = new Properties();
		// The version is uname -v, a dot, then uname -r: "7" and "2" give "7.2" and the Name "AIX
		// 7.2".
		String version = first(out, "uname -v") + "." + first(out, "uname -r");
		prop.setProperty("Name", "AIX " + version);
		prop.setProperty("Version", version);
		set(prop, "BuildNumber", first(out, "oslevel -s"));
		set(prop, "OSArchitecture", value(out, "prtconf", "Kernel Type", ":"));
		return new OperatingSystemInfo(prop);
	}

	public ComputerSystemInfo getComputerInformation(String machineName, Hashtable out)
	{
		Properties prop = computerName(machineName, out);
		String model = value(out, "prtconf", "System Model", ":");
		// A model such as "ABC,9009-42A" is split at the first comma into Manufacturer "ABC" and
		// Model "9009-42A". Without a comma, the whole value is the model and no manufacturer is
		// set.
		if (model != null && model.contains(",")) {
			prop.setProperty("Manufacturer", model.substring(0, model.indexOf(',')));
			model = model.substring(model.indexOf(',') + 1);
		}
		set(prop, "Model", model);
		set(prop, "ServiceTag", value(out, "prtconf", "Machine Serial Number", ":"));
		set(prop, "BiosVersion", value(out, "prtconf", "Platform Firmware level", ":"));
		set(prop, "TotalPhysicalMemory", toBytes(value(out, "prtconf", "Memory Size", ":")));
		return new ComputerSystemInfo(prop);
	}

	public ArrayList getCPUInformation(Hashtable out)
	{
		ArrayList list = new ArrayList();
		String count = number(value(out, "prtconf", "Number Of Processors", ":"));
		// Adds one entry per reported processor, all with the same type and speed; a null count
		// gives an empty list.
		for (int i = 0; count != null && i < Integer.parseInt(count); i++) {
			Properties prop = new Properties();
			set(prop, "CPUName", value(out, "prtconf", "Processor Type", ":"));
			prop.setProperty("CPUManufacturer", "IBM");
			set(prop, "CPUSpeed", number(value(out, "prtconf", "Processor Clock Speed", ":")));
			list.add(prop);
		}
		return list;
	}

	// ifconfig has no hardware address on AIX; "netstat -in" gives it on the link# lines
	public ArrayList getNICInformation(Hashtable out)
	{
		HashMap<String, String> macs = new HashMap<String, String>();
		for (Object obj : lines(out, "netstat -in")) {
			String[] f = fields((String) obj);
			// A netstat row such as "en0 1500 link#2 0.9.6b.3e.0.c" has its dotted address padded
			// to "00:09:6b:3e:00:0c" and stored under the interface name.
			if (f.length > 3 && f[2].startsWith("link#") && f[3].matches("(\\p{XDigit}{1,2}\\.){5}\\p{XDigit}{1,2}")) {
				StringBuilder mac = new StringBuilder();
				for (String part : f[3].split("\\.")) {
					mac.append(mac.length() > 0 ? ":" : "").append(part.length() == 1 ? "0" + part : part);
				}
				macs.put(f[0], mac.toString());
			}
		}
		Vector ifconfig = new Vector();
		for (Object obj : lines(out, "ifconfig -a")) {
			String line = (String) obj;
			ifconfig.add(line);
			// After each ifconfig interface header line (one not starting with whitespace, such as
			// "en0: flags=..."), an "ether" line with that interface's MAC is inserted. The colon
			// is stripped from the name so it matches the netstat key.
			if (line.length() > 0 && !Character.isWhitespace(line.charAt(0)) && macs.containsKey(fields(line)[0].replace(":", ""))) {
				ifconfig.add("\tether " + macs.get(fields(line)[0].replace(":", "")));
			}
		}
		return ifconfigNICs(ifconfig, lines(out, "netstat -rn"));
	}

	public ArrayList getDiskPartitionInformation(Hashtable out)
	{
		return partitions(lines(out, "df -k"), 0, 1, 2);
	}

	public Properties getMouseInfo(Hashtable out)
	{
		return firstDevice(out, "lsdev -Cc mouse");
	}

	public Properties getKeyboardInfo(Hashtable out)
	{
		return firstDevice(out, "lsdev -Cc keyboard");
	}

	public ArrayList getPhysicalDriveInformation(Hashtable out)
	{
		ArrayList list = new ArrayList();
		for (String[] dev : devices(out, "lsdev -Cc cdrom")) {
			Properties prop = new Properties();
			prop.setProperty("Name", dev[0]);
			prop.setProperty("Description", dev[1]);
			list.add(prop);
		}
		return list;
	}

	// "lsattr -El mem0": the size attribute in MB
	public ArrayList getMemoryModuleInformation(Hashtable out)
	{
		ArrayList list = new ArrayList();
		for (Object obj : lines(out, "lsattr -El mem0")) {
			String[] f = fields((String) obj);
			if (f.length > 1 && "size".equals(f[0]) && f[1].matches("\\d+")) {
				Properties prop = new Properties();
				prop.setProperty("Name", "mem0");
				// Shifting left by 20 multiplies by 1048576, turning MB into bytes: 8192 becomes
				// 8589934592.
				prop.setProperty("Capacity", String.valueOf(Long.parseLong(f[1]) << 20));
				list.add(prop);
			}
		}
		return list;
	}

	public ArrayList getHardDiskInfo(Hashtable out)
	{
		ArrayList list = new ArrayList();
		for (String[] dev : devices(out, "lsdev -Cc disk")) {
			list.add(hardDisk(dev[1], null, null, ""));
		}
		return list;
	}

	private static Properties firstDevice(Hashtable out, String cmd)
	{
		Properties prop = new Properties();
		ArrayList<String[]> devs = devices(out, cmd);
		if (!devs.isEmpty()) {
			// Only the first listed device's description becomes the Name; with no device, the
			// Properties stay empty.
			prop.setProperty("Name", devs.get(0)[1]);
		}
		return prop;
	}

	// lsdev lines "name Available [location] description" as {name, description}
	private static ArrayList<String[]> devices(Hashtable out, String cmd)
	{
		ArrayList<String[]> list = new ArrayList<String[]>();
		for (Object obj : lines(out, cmd)) {
			String line = (String) obj;
			// "cd0 Available 04-D0-00-4,0 SATA DVD-RW Drive" gives {cd0, "SATA DVD-RW Drive"}. The
			// optional location is a token containing a hyphen. Lines in states other than
			// Available or Defined are skipped.
			String desc = find(line, "^\\S+\\s+(?:Available|Defined)\\s+(?:\\S*-\\S*\\s+)?(.*)$");
			if (desc != null) {
				list.add(new String[] {fields(line)[0], desc.trim()});
			}
		}
		return list;
	}
}
