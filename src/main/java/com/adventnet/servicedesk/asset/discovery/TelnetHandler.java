/*
 * Collects inventory from a Unix-like node over a raw Telnet socket. login opens a Session,
 * answers the login and password prompts and waits for a shell prompt. connectAndGetData then runs
 * "uname -s" and each command listed for that system, and stores each command's cleaned output
 * lines under the command string. Session.run follows every command with an echo of a marker, so
 * readUntil knows where the output ends, and convertToVector removes the echoed command and the
 * marker again. getSoftwareList either drives a session with its own package commands or reads the
 * same outputs from a scan document, and parseSoftware turns both into Name, Version and Vendor
 * sets.
 */
package com.adventnet.servicedesk.asset.discovery;

import static com.adventnet.servicedesk.asset.discovery.LinuxDataCollectionUtil.*;

import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.ComputerSystemInfo;
import com.adventnet.servicedesk.asset.OperatingSystemInfo;
import com.adventnet.servicedesk.asset.util.XMLUtil;
import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Runs commands on a Unix-like node over a Telnet session (address and credential from the scan
 * settings) and reads the installed software from their output or from a scan document. SSH needs
 * a client library this build does not have, so an SSH credential fails with a
 * ServiceDeskException.
 */
public class TelnetHandler
{
	private static Logger logger = Logger.getLogger(TelnetHandler.class.getName());
	/**
	 * A single shared instance, created lazily under the class lock in getInstance. Each data call
	 * still opens its own session.
	 */
	private static TelnetHandler instance = null;

	/**
	 * The RPM and DPKG formats print one "name|version|vendor" line per package, which
	 * parseSoftware splits on "|". These constants are also keys into the output table, so the
	 * command text must stay identical in both places.
	 */
	private static final String RPM = "rpm -qa --queryformat '%{NAME}|%{VERSION}-%{RELEASE}|%{VENDOR}\\n'";
	private static final String DPKG = "dpkg-query -W -f='${Package}|${Version}|${Maintainer}\\n'";
	private static final String PKG = "pkg list -H";
	private static final String PKGINFO = "pkginfo";
	private static final String APPS = "system_profiler SPApplicationsDataType";
	private static final String SWLIST = "swlist -l product";
	/**
	 * The command sends echo SDP""END. The shell drops the empty quotes, so the output line reads
	 * exactly the marker, while the echoed command line still holds the quotes and never matches
	 * it.
	 */
	private static final String MARKER = "SDPEND";

	public static synchronized TelnetHandler getInstance()
	{
		if (instance == null) {
			instance = new TelnetHandler();
		}
		return instance;
	}

	/**
	 * Logs in, identifies the system by "uname -s" and runs the commands the table lists for it.
	 * Each command line maps to its output lines; "OSIdentified" holds the system (Darwin as
	 * "Mac"). A VMware scan of a node that is not an ESXi host gives an empty table.
	 */
	public Hashtable connectAndGetData(String host, Properties cred, Hashtable commandTable, boolean isVMware) throws ServiceDeskException
	{
		Hashtable out = new Hashtable();
		// login runs before the try block, so a failed login throws without leaving a session for
		// finally to close.
		Session session = login(host, cred);
		try {
			// The output lines are joined and trimmed. For example, "Linux" then selects the
			// "Linux" entry of commandTable.
			String os = String.join("", convertToVector(host, "uname -s", session.run("uname -s"))).trim();
			logger.log(Level.INFO, "{0} identified as {1}", new Object[] {host, os});
			// A VMware scan of a node that is not ESXi returns the empty table. The finally block
			// still closes the session.
			if (isVMware && !"VMkernel".equals(os)) {
				return out;
			}
			ArrayList commands = (ArrayList) commandTable.get(os);
			// When the table has no entry for this system, no commands run, but OSIdentified is
			// still stored.
			for (int i = 0; commands != null && i < commands.size(); i++) {
				String cmd = (String) commands.get(i);
				out.put(cmd, convertToVector(host, cmd, session.run(cmd)));
			}
			out.put("OSIdentified", "Darwin".equals(os) ? "Mac" : os);
			// addESXiHardware reads only outputs already in out, so the esxcli and "vmware -v"
			// commands it uses must be among the VMkernel entry's commands.
			if ("VMkernel".equals(os)) {
				addESXiHardware(host, out);
			}
			return out;
		}
		catch (IOException e) {
			throw new ServiceDeskException("Error while collecting data from " + host + " : " + e.getMessage(), e);
		}
		finally {
			session.close();
		}
	}

	public ArrayList getSoftwareList(String nodeName, Properties credProp) throws ServiceDeskException
	{
		Hashtable commands = new Hashtable();
		commands.put("Linux", new ArrayList(Arrays.asList(RPM, DPKG)));
		commands.put("SunOS", new ArrayList(Arrays.asList(PKG, PKGINFO)));
		commands.put("Darwin", new ArrayList(Arrays.asList(APPS)));
		commands.put("HP-UX", new ArrayList(Arrays.asList(SWLIST)));
		// Both Linux tools run on every Linux node. Output from a missing tool, such as "command
		// not found", has no "|" field and is dropped in parseSoftware.
		return parseSoftware(connectAndGetData(nodeName, credProp, commands, false));
	}

	// The document's InstalledProgramsList entries, else the software commands among its Command elements
	public ArrayList getSoftwareList(String nodeName, Document doc)
	{
		NodeList programs = doc.getElementsByTagName("InstalledProgramsList");
		if (programs.getLength() > 0) {
			// Only the first InstalledProgramsList element is read.
			return XMLUtil.getInstance().getInfoList(programs.item(0));
		}
		// Otherwise the document's raw command outputs are split into lines as in a live session.
		// parseSoftware finds only those whose key equals one of its command constants.
		Hashtable raw = XMLUtil.getInstance().getHWDataOfLinux(doc);
		Hashtable out = new Hashtable();
		for (Enumeration e = raw.keys(); e.hasMoreElements();) {
			String cmd = (String) e.nextElement();
			out.put(cmd, convertToVector(nodeName, cmd, (String) raw.get(cmd)));
		}
		return parseSoftware(out);
	}

	public ArrayList getMacSoftwareList(String nodeName, Properties credProp, Document doc) throws ServiceDeskException
	{
		// A scan document, when given, is used instead of a live Telnet session.
		return doc != null ? getSoftwareList(nodeName, doc) : getSoftwareList(nodeName, credProp);
	}

	public ArrayList getHPUXSoftwareList(String nodeName, Properties credProp, Document doc) throws ServiceDeskException
	{
		return doc != null ? getSoftwareList(nodeName, doc) : getSoftwareList(nodeName, credProp);
	}

	// Output lines of a command, without the echoed command line and the end marker of a session
	public Vector convertToVector(String hostName, String command, String output)
	{
		Vector vec = new Vector();
		if (output == null) {
			return vec;
		}
		for (String line : output.split("\r?\n")) {
			line = line.replace("\r", "");
			// Drops the echoed command line, including any prompt text in front of it, because it
			// holds the quoted marker. Also drops the marker line the shell printed.
			if (!line.contains("echo SDP\"\"END") && !line.trim().equals(MARKER)) {
				vec.add(line);
			}
		}
		logger.log(Level.FINE, "{0} : {1} gave {2} lines", new Object[] {hostName, command, vec.size()});
		return vec;
	}

	// Name, Version, Vendor (and Location/Description where the tool gives them)
	private ArrayList parseSoftware(Hashtable out)
	{
		ArrayList list = new ArrayList();
		for (String cmd : new String[] {RPM, DPKG}) {
			for (Object obj : lines(out, cmd)) {
				String[] f = ((String) obj).split("\\|");
				// The name must be one plain package token, so blank lines, error lines and header
				// lines are skipped. For example, "bash|5.1-2|" gives Name bash and Version 5.1-2.
				if (f.length >= 2 && f[0].trim().matches("[\\w.+:-]+")) {
					Properties prop = new Properties();
					prop.setProperty("Name", f[0].trim());
					prop.setProperty("Version", f[1].trim());
					// "(none)" is the vendor rpm prints when it has none. Text in angle brackets,
					// such as a maintainer's mail address, is removed.
					if (f.length > 2 && !"(none)".equals(f[2].trim())) {
						set(prop, "Vendor", f[2].replaceAll("<.*>", ""));
					}
					list.add(prop);
				}
			}
		}
		for (Object obj : lines(out, PKG)) {
			String[] f = fields((String) obj);
			if (f.length >= 3) {
				// When a parenthesised publisher follows the name, the version is the next field.
				// For example, "pkgname (pub) 1.0 i--" gives version 1.0.
				list.add(software(f[0], f[1].startsWith("(") ? f[2] : f[1], null));
			}
		}
		for (Object obj : lines(out, PKGINFO)) {
			String[] f = fields((String) obj);
			if (f.length >= 3) {
				// pkginfo lines are category, package and description, and carry no version. For
				// example, "system SUNWcsr Core Solaris" gives Name SUNWcsr and Description "Core
				// Solaris".
				list.add(software(f[1], null, String.join(" ", Arrays.copyOfRange(f, 2, f.length))));
			}
		}
		for (Object obj : lines(out, SWLIST)) {
			String[] f = fields((String) obj);
			// Lines starting with "#" are swlist comments. Otherwise the fields are name,
			// revision, and an optional description made of the rest.
			if (f.length >= 2 && !f[0].startsWith("#") && f[0].length() > 0) {
				list.add(software(f[0], f[1], f.length > 2 ? String.join(" ", Arrays.copyOfRange(f, 2, f.length)) : null));
			}
		}
		// system_profiler: an application's name line ends with ":", its details follow indented
		Properties app = null;
		for (Object obj : lines(out, APPS)) {
			String line = ((String) obj).trim();
			// A name line must have exactly one colon, at its end, so detail lines such as
			// "Version: 1.0" are not taken as names. The "Applications:" heading is excluded.
			if (line.endsWith(":") && line.indexOf(':') == line.length() - 1 && !"Applications:".equals(line)) {
				app = software(line.substring(0, line.length() - 1), null, null);
				list.add(app);
			}
			else if (app != null && line.startsWith("Version:")) {
				set(app, "Version", line.substring(8));
			}
			else if (app != null && line.startsWith("Location:")) {
				set(app, "Location", line.substring(9));
			}
		}
		return list;
	}

	private static Properties software(String name, String version, String description)
	{
		Properties prop = new Properties();
		set(prop, "Name", name);
		set(prop, "Version", version);
		set(prop, "Description", description);
		return prop;
	}

	// ESXi: computer, system and processors from esxcli output
	private void addESXiHardware(String host, Hashtable out)
	{
		// The computer set is built on computerName's properties, and the esxcli platform, memory
		// and cpu values are then added to it.
		Properties computer = computerName(host, out);
		String platform = "esxcli hardware platform get";
		set(computer, "Manufacturer", value(out, platform, "Vendor Name", ":"));
		set(computer, "Model", value(out, platform, "Product Name", ":"));
		set(computer, "ServiceTag", value(out, platform, "Serial Number", ":"));
		set(computer, "TotalPhysicalMemory", number(value(out, "esxcli hardware memory get", "Physical Memory", ":")));
		set(computer, "LogicalCPUCount", value(out, "esxcli hardware cpu global get", "CPU Threads", ":"));
		out.put("Computer", new ComputerSystemInfo(computer));

		Properties os = new Properties();
		// From the first line of "vmware -v", Name is the text before the first space that is
		// followed by digits, Version is that run of digits and dots, and BuildNumber is the
		// digits after "build-".
		String version = first(out, "vmware -v");
		set(os, "Name", find(version, "^(.*?) [\\d.]+"));
		set(os, "Version", find(version, " ([\\d.]+)"));
		set(os, "BuildNumber", find(version, "build-(\\d+)"));
		out.put("OperatingSystem", new OperatingSystemInfo(os));

		// Keyed by Package Id and kept in listing order, so each physical package gives one CPU
		// entry. Later thread or core blocks of the same package are skipped.
		LinkedHashMap<String, Properties> cpus = new LinkedHashMap<String, Properties>();
		String packages = value(out, "esxcli hardware cpu global get", "CPU Packages", ":");
		String cores = value(out, "esxcli hardware cpu global get", "CPU Cores", ":");
		for (Properties block : blocks(lines(out, "esxcli hardware cpu list"), ":")) {
			String id = block.getProperty("Package Id");
			if (id != null && !cpus.containsKey(id)) {
				Properties cpu = new Properties();
				set(cpu, "CPUName", block.getProperty("Brand"));
				set(cpu, "CPUManufacturer", block.getProperty("Brand", "").contains("Intel") ? "Intel" : block.getProperty("Brand", "").contains("AMD") ? "AMD" : null);
				String hz = number(block.getProperty("Core Speed"));
				if (hz != null) {
					// Converts Core Speed from Hz to MHz with integer division, e.g. 2600000000
					// gives 2600.
					cpu.setProperty("CPUSpeed", String.valueOf(Long.parseLong(hz) / 1000000));
				}
				if (packages != null && cores != null && Integer.parseInt(packages) > 0) {
					// NumberOfCores is total cores divided by packages, e.g. 16 / 2 gives 8 per
					// CPU. A package count of 0 skips the division.
					cpu.setProperty("NumberOfCores", String.valueOf(Integer.parseInt(cores) / Integer.parseInt(packages)));
				}
				cpus.put(id, cpu);
			}
		}
		out.put("CPU", new ArrayList(cpus.values()));
	}

	// Telnet needs IS_TELNET "true"; the port is the first number of SSH_TELNET_PORTS (23 if none)
	private Session login(String host, Properties cred) throws ServiceDeskException
	{
		// Only a credential whose IS_TELNET is "true", in any letter case, gets through. Anything
		// else, including a missing value, is refused as SSH.
		if (!"true".equalsIgnoreCase(cred.getProperty("IS_TELNET"))) {
			throw new ServiceDeskException("SSH connection to " + host + " is not available; scan it with a Telnet credential.");
		}
		// Takes the first run of digits, so "2323,22" gives port 2323. A missing value gives null
		// and then the default port 23.
		String ports = find(cred.getProperty("SSH_TELNET_PORTS"), "(\\d+)");
		String timeout = find(cred.getProperty("SSH_CONNECTION_TIMEOUT"), "(\\d+)");
		int millis = timeout == null ? 30000 : Integer.parseInt(timeout);
		Session session = null;
		try {
			// A timeout below 1000 is read as seconds, so 30 becomes 30000 ms, while 5000 stays
			// 5000 ms. The same value limits the connect and every read.
			session = new Session(host, ports == null ? 23 : Integer.parseInt(ports), millis < 1000 ? millis * 1000 : millis);
			// Every prompt pattern ends with "$", so it matches only when the prompt is the last
			// text received so far.
			session.readUntil("(?i)(login|username)\\s*:\\s*$");
			session.send(cred.getProperty("USER_NAME", "") + "\r\n");
			session.readUntil("(?i)password\\s*:\\s*$");
			session.send(cred.getProperty("PASSWORD", "") + "\r\n");
			// A shell prompt, or a new password prompt or refusal when the login failed
			String failure = "(?i)(password\\s*:\\s*$|login incorrect|authentication failure|access denied)";
			// Reads until either a failure text or a prompt character ends the text. Any failure
			// anywhere in that reply then counts, even if a prompt came last.
			String reply = session.readUntil(failure + "|[$#>%]\\s*$");
			if (Pattern.compile(failure).matcher(reply).find()) {
				throw new ServiceDeskException("Login to " + host + " failed with the given credential.");
			}
			// Drains any banner before the first command
			session.run("echo");
			return session;
		}
		catch (IOException e) {
			// session is still null when the connect inside the constructor threw.
			if (session != null) {
				session.close();
			}
			throw new ServiceDeskException("Could not connect to " + host + " through Telnet : " + e.getMessage(), e);
		}
		catch (ServiceDeskException e) {
			// session is never null here, because a ServiceDeskException is thrown only after the
			// constructor has succeeded.
			session.close();
			throw e;
		}
	}

	/** One Telnet connection; options the server offers are refused except echo and go-ahead suppression. */
	private static class Session
	{
		/**
		 * Telnet command byte values: IAC introduces a command; DO, DONT, WILL and WONT negotiate
		 * an option; SB and SE enclose a subnegotiation.
		 */
		private static final int IAC = 255, DONT = 254, DO = 253, WONT = 252, WILL = 251, SB = 250, SE = 240;
		private final Socket socket = new Socket();
		private final InputStream in;
		private final OutputStream out;
		private final StringBuilder buf = new StringBuilder();

		Session(String host, int port, int timeout) throws IOException
		{
			socket.connect(new InetSocketAddress(host, port), timeout);
			// A blocking read that waits longer than the timeout throws SocketTimeoutException.
			// That is an IOException, which the callers turn into a ServiceDeskException.
			socket.setSoTimeout(timeout);
			in = new BufferedInputStream(socket.getInputStream());
			out = socket.getOutputStream();
		}

		void send(String text) throws IOException
		{
			out.write(text.getBytes(StandardCharsets.UTF_8));
			out.flush();
		}

		// Output of the command up to the line holding the end marker
		String run(String cmd) throws IOException
		{
			// The ";" makes the marker echo run whatever the command's exit status, so readUntil
			// always has an end to wait for.
			send(cmd + "; echo SDP\"\"END\r\n");
			// Matches only when the marker is a whole line at the end of the text read, which the
			// echoed command line never is.
			return readUntil("(^|\\n)" + MARKER + "\\r?\\n$");
		}

		// Reads until the end of the text read so far matches regex; returns that text
		String readUntil(String regex) throws IOException
		{
			Pattern pattern = Pattern.compile(regex);
			while (true) {
				int b = in.read();
				if (b < 0) {
					throw new EOFException("Connection closed by the node");
				}
				if (b == IAC) {
					b = negotiate();
					if (b < 0) {
						continue;
					}
				}
				// Each byte is stored as one char from 0 to 255. Re-encoding the text as
				// ISO-8859-1 below restores the original bytes, which are then decoded as UTF-8.
				buf.append((char) b);
				// The pattern is tested only after these bytes, because every pattern used here
				// ends in one of them. This avoids running a regex on every byte.
				if (b == '\n' || b == ' ' || b == ':' || b == '$' || b == '#' || b == '>' || b == '%') {
					// Only the last 256 chars are searched, which is enough because every pattern
					// is anchored at the end.
					String tail = buf.substring(Math.max(0, buf.length() - 256));
					if (pattern.matcher(tail).find()) {
						String text = new String(buf.toString().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
						// The buffer is cleared after a match, so the next read starts fresh.
						// Bytes that arrive after the match stay in the stream for that next read.
						buf.setLength(0);
						return text;
					}
				}
			}
		}

		// Answers one option command; returns 255 for an escaped data byte, else -1
		private int negotiate() throws IOException
		{
			int cmd = in.read();
			if (cmd == IAC) {
				// IAC IAC is an escaped data byte of value 255, which readUntil keeps as data.
				return IAC;
			}
			// A subnegotiation is skipped byte by byte up to IAC SE, or up to the end of the
			// stream.
			if (cmd == SB) {
				int prev = 0;
				int c;
				while ((c = in.read()) >= 0 && !(prev == IAC && c == SE)) {
					prev = c;
				}
			}
			else if (cmd == DO || cmd == WILL || cmd == DONT || cmd == WONT) {
				int option = in.read();
				if (cmd == DO) {
					// Every DO is refused with WONT. The option byte of DONT and WONT is read but
					// gets no answer.
					out.write(new byte[] {(byte) IAC, (byte) WONT, (byte) option});
				}
				else if (cmd == WILL) {
					// WILL for option 1 (echo) or 3 (suppress go-ahead) is accepted with DO, and
					// every other option is refused with DONT.
					out.write(new byte[] {(byte) IAC, (byte) (option == 1 || option == 3 ? DO : DONT), (byte) option});
				}
				out.flush();
			}
			// Any other command, such as NOP, is consumed without an answer, and -1 tells
			// readUntil to skip it.
			return -1;
		}

		void close()
		{
			try {
				socket.close();
			}
			catch (IOException e) {
				logger.log(Level.FINE, "Closing the Telnet connection failed", e);
			}
		}
	}
}
