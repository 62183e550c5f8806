/*
 * Reads a parsed scan Document into Properties, lists and scan objects. getInfoProperty flattens
 * one element into values, and getInfoList does the same for each child element. getSectionEntry
 * finds a section by tag anywhere in the document and reads its first entry. Agent values come
 * from ScanAgentInfo and win over the Computer section where both can answer. getHardwareInfo
 * walks the root's child sections and handles each by name, leaving installed programs to
 * getSoftwareInfo and Linux command output to getHWDataOfLinux.
 */
package com.adventnet.servicedesk.asset.util;

import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.ComputerSystemInfo;
import com.adventnet.servicedesk.asset.NetworkInfo;
import com.adventnet.servicedesk.asset.OperatingSystemInfo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads scan documents. A full scan has one element per section (Computer, OperatingSystem,
 * Network, CPU, HotFix, InstalledProgramsList...) holding one element per entry, plus a
 * ScanAgentInfo element describing the scan itself; a delta scan (DELTASCAN) adds an operation
 * level (ADDED, DELETED, UPDATED) between section and entries. An entry's values are its
 * attributes and the text of its child elements. Linux commands and their output come as
 * Command elements of LinuxHWData.
 */
public class XMLUtil
{
	private static XMLUtil instance = null;

	// Sections kept as one set of values rather than a list of entries
	private static final String[] SINGLE_SECTIONS = {"Mouse", "KeyBoard", "SoundCard", "ScanAgentInfo"};

	public static synchronized XMLUtil getInstance()
	{
		if (instance == null) {
			instance = new XMLUtil();
		}
		return instance;
	}

	// Attributes, then child elements that hold only text
	public Properties getInfoProperty(Node node)
	{
		// Attributes go in first, so a child element of the same name wins: <CPU
		// Name="a"><Name>b</Name></CPU> gives Name=b. Child elements that have element children of
		// their own are skipped, and only child text is trimmed.
		Properties prop = new Properties();
		NamedNodeMap attrs = node.getAttributes();
		for (int i = 0; attrs != null && i < attrs.getLength(); i++) {
			prop.setProperty(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
		}
		for (Node child : elements(node)) {
			if (elements(child).isEmpty()) {
				prop.setProperty(child.getNodeName(), child.getTextContent().trim());
			}
		}
		return prop;
	}

	// One set of values per element child
	public ArrayList getInfoList(Node node)
	{
		ArrayList list = new ArrayList();
		for (Node child : elements(node)) {
			Properties prop = getInfoProperty(child);
			// Children with no attributes and no text-only children give no values and are
			// dropped, so list positions need not match child positions.
			if (!prop.isEmpty()) {
				list.add(prop);
			}
		}
		return list;
	}

	public ArrayList getCPUInfoList(Node node)
	{
		return getInfoList(node);
	}

	public ArrayList getMotherBoardInfoList(Node node)
	{
		return getInfoList(node);
	}

	public ArrayList getMonitorInfoList(Node node)
	{
		return getInfoList(node);
	}

	public ArrayList getNetworkInfo(Node node)
	{
		ArrayList list = new ArrayList();
		for (Object prop : getInfoList(node)) {
			list.add(new NetworkInfo((Properties) prop));
		}
		return list;
	}

	public ComputerSystemInfo getComputerSystemInfo(Properties prop)
	{
		return new ComputerSystemInfo(prop);
	}

	public OperatingSystemInfo getOperatingSystemInfo(Properties prop)
	{
		return new OperatingSystemInfo(prop);
	}

	/**
	 * Direct children only, in document order; text, comment and whitespace nodes are left out.
	 */
	private static ArrayList<Node> elements(Node node)
	{
		ArrayList<Node> list = new ArrayList<Node>();
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
				list.add(children.item(i));
			}
		}
		return list;
	}

	private static Element first(Document doc, String tag)
	{
		// getElementsByTagName searches the whole document in document order, so a tag nested at
		// any depth matches; null when the tag is absent.
		NodeList nodes = doc.getElementsByTagName(tag);
		return nodes.getLength() == 0 ? null : (Element) nodes.item(0);
	}

	// The first entry of a section, e.g. Computer's Computer_Info
	private Properties getSectionEntry(Document doc, String section)
	{
		Element element = first(doc, section);
		// A missing section gives empty Properties, so callers get null from getProperty rather
		// than an exception.
		if (element == null) {
			return new Properties();
		}
		ArrayList<Node> entries = elements(element);
		// A section without entry children is read as its own values; otherwise only the first
		// entry counts, e.g. <Computer><Computer_Info Name="PC1"/></Computer> gives Name=PC1.
		return entries.isEmpty() ? getInfoProperty(element) : getInfoProperty(entries.get(0));
	}

	private String getAgentValue(Document doc, String name)
	{
		Element agent = first(doc, "ScanAgentInfo");
		String value = agent == null ? null : getInfoProperty(agent).getProperty(name);
		// Blank values become null, which makes getWorkstationName and getServiceTag fall back to
		// the Computer section.
		return value == null || "".equals(value.trim()) ? null : value.trim();
	}

	private static Long toLong(String value)
	{
		try {
			// " 42 " gives 42; null, or text such as "abc", gives null rather than an exception.
			return value == null ? null : Long.valueOf(value.trim());
		}
		catch (NumberFormatException e) {
			return null;
		}
	}

	public String getWorkstationName(Document doc)
	{
		String name = getAgentValue(doc, "WorkstationName");
		return name != null ? name : getSectionEntry(doc, "Computer").getProperty("Name");
	}

	public String getServiceTag(Document doc)
	{
		String tag = getAgentValue(doc, "ServiceTag");
		return tag != null ? tag : getSectionEntry(doc, "Computer").getProperty("ServiceTag");
	}

	public Boolean isDeltaData(Document doc)
	{
		// Any DELTASCAN element anywhere in the document makes it a delta scan.
		return first(doc, "DELTASCAN") != null;
	}

	public Long getDCJobId(Document doc)
	{
		return toLong(getAgentValue(doc, "DCJobId"));
	}

	public Long getOtherAppMachineId(Document doc)
	{
		return toLong(getAgentValue(doc, "OtherAppMachineId"));
	}

	public boolean isSDPScan(Document doc)
	{
		return "SDP".equalsIgnoreCase(getAgentValue(doc, "ScanBy"));
	}

	// The kernel name the agent reported: Windows, Linux, Darwin, HP-UX, SunOS...
	public String getOS(Document doc)
	{
		return getAgentValue(doc, "OS");
	}

	public String getDCPreviousScanTime(Document doc)
	{
		return getAgentValue(doc, "PreviousScanTime");
	}

	public Boolean getIsVirtualMachine(Document doc)
	{
		// Only "true", in any case, gives TRUE; a missing value gives FALSE, never null.
		return Boolean.valueOf(getSectionEntry(doc, "Computer").getProperty("IsVirtualMachine"));
	}

	// Command line to its output
	public Hashtable getHWDataOfLinux(Document doc)
	{
		Hashtable output = new Hashtable();
		// Every Command element in the document is taken, not only those under LinuxHWData; when a
		// name repeats, the last output is kept.
		NodeList commands = doc.getElementsByTagName("Command");
		for (int i = 0; i < commands.getLength(); i++) {
			Element command = (Element) commands.item(i);
			output.put(command.getAttribute("name"), command.getTextContent().trim());
		}
		return output;
	}

	// Computer and OperatingSystem as their objects, Network as NetworkInfo list, single sections
	// as their values, every other section as its list; VM tells whether the device is virtual
	public Hashtable getHardwareInfo(Document doc)
	{
		Hashtable hardware = new Hashtable();
		Element root = doc.getDocumentElement();
		// A section name that repeats under the root replaces the earlier entry in the table.
		for (Node section : elements(root)) {
			String name = section.getNodeName();
			if ("Computer".equals(name)) {
				// getSectionEntry looks the tag up in the whole document, so it reads the first
				// Computer or OperatingSystem element in document order, which need not be this
				// section node.
				hardware.put(name, getComputerSystemInfo(getSectionEntry(doc, name)));
			}
			else if ("OperatingSystem".equals(name)) {
				hardware.put(name, getOperatingSystemInfo(getSectionEntry(doc, name)));
			}
			else if ("Network".equals(name)) {
				hardware.put(name, getNetworkInfo(section));
			}
			else if ("VirtualMachine".equals(name)) {
				hardware.put("VirtualMachines", getInfoList(section));
			}
			else if (isSingleSection(name)) {
				hardware.put(name, elements(section).isEmpty() ? getInfoProperty(section) : getInfoProperty(elements(section).get(0)));
			}
			else if (!"InstalledProgramsList".equals(name) && !"LinuxHWData".equals(name)) {
				hardware.put(name, getInfoList(section));
			}
		}
		// Always present; FALSE when the Computer section lacks IsVirtualMachine.
		hardware.put("VM", getIsVirtualMachine(doc));
		return hardware;
	}

	private static boolean isSingleSection(String name)
	{
		for (String single : SINGLE_SECTIONS) {
			if (single.equals(name)) {
				return true;
			}
		}
		return false;
	}

	// Installed programs; osProp gets the operating system's values
	public ArrayList getSoftwareInfo(Document doc, Properties osProp) throws ServiceDeskException
	{
		// osProp is filled before the check below, so the caller's Properties holds the OS values
		// even when the exception is thrown; keys of the same name already in it are overwritten.
		osProp.putAll(getSectionEntry(doc, "OperatingSystem"));
		Element programs = first(doc, "InstalledProgramsList");
		if (programs == null) {
			// Only a missing element throws; an empty InstalledProgramsList returns an empty list.
			throw new ServiceDeskException("The scan data has no software details.");
		}
		return getInfoList(programs);
	}
}
