/*
 * Probes a host with SNMP GET requests that it encodes and decodes itself in BER over UDP.
 * handleNwEntitiesDiscovery walks the v1/v2c credentials and fetches the system group for each
 * through get(). On the first answer it classifies the device with further single-OID requests,
 * builds JSON from the answers and passes it to ScanDataAPIHandler.handleSnmpScan. The first
 * credential that answers decides the result, whether or not a type is found.
 */
package com.adventnet.servicedesk.asset.discovery;

import com.adventnet.servicedesk.asset.util.AssetUtil;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

/**
 * Discovers a network device (printer, router, switch) over SNMP v2c/v1: reads its system group,
 * tells its type from the printer, IP forwarding and bridge MIBs, and hands the data to the SNMP
 * scan of ScanDataAPIHandler. SNMPv3 and SSH need client libraries this build does not have;
 * such credentials are skipped.
 */
public class NetworkEntitiesAuditUtil
{
	private static Logger logger = Logger.getLogger(NetworkEntitiesAuditUtil.class.getName());

	private static final String SYS_DESCR = "1.3.6.1.2.1.1.1.0";
	private static final String SYS_OBJECT_ID = "1.3.6.1.2.1.1.2.0";
	private static final String SYS_UPTIME = "1.3.6.1.2.1.1.3.0";
	private static final String SYS_NAME = "1.3.6.1.2.1.1.5.0";
	private static final String SYS_LOCATION = "1.3.6.1.2.1.1.6.0";
	private static final String PRINTER_STATUS = "1.3.6.1.2.1.25.3.5.1.1.1";
	private static final String IP_FORWARDING = "1.3.6.1.2.1.4.1.0";
	private static final String BRIDGE_PORTS = "1.3.6.1.2.1.17.1.2.0";

	/**
	 * Tries each SNMP credential in turn; true once one of them answers and the device, being a
	 * printer, router or switch, was added or updated.
	 */
	public boolean handleNwEntitiesDiscovery(DiscoveryObject disObj, ArrayList snmpCredList, ArrayList snmpV3CredList, ArrayList sshCredList, Long siteId, HashMap props) throws Exception
	{
		String host = disObj.getPingableName();
		if (snmpV3CredList != null && !snmpV3CredList.isEmpty()) {
			logger.log(Level.INFO, "SNMPv3 credentials skipped for {0}: SNMPv3 is not available", host);
		}
		if (sshCredList != null && !sshCredList.isEmpty()) {
			logger.log(Level.INFO, "SSH credentials skipped for {0}: SSH is not available", host);
		}
		for (int i = 0; snmpCredList != null && i < snmpCredList.size(); i++) {
			Properties cred = (Properties) snmpCredList.get(i);
			// An empty map means no answer under either SNMP version, so the next credential is
			// tried.
			HashMap<String, String> sys = get(host, cred, SYS_DESCR, SYS_OBJECT_ID, SYS_UPTIME, SYS_NAME, SYS_LOCATION);
			if (sys.isEmpty()) {
				continue;
			}
			String objectId = sys.get(SYS_OBJECT_ID);
			// General purpose agents (net-snmp, Windows) are left to the other scans
			boolean generalHost = objectId != null && (objectId.startsWith("1.3.6.1.4.1.8072.") || objectId.startsWith("1.3.6.1.4.1.311."));
			// Each test is a separate request, tried in order. Any answer to the printer status
			// OID means Printer; otherwise a bridge port count above 0 means Switch; otherwise
			// ipForwarding "1" means Router.
			String type = generalHost ? null : !get(host, cred, PRINTER_STATUS).isEmpty() ? "Printer" : isPositive(get(host, cred, BRIDGE_PORTS).get(BRIDGE_PORTS)) ? "Switch" : "1".equals(get(host, cred, IP_FORWARDING).get(IP_FORWARDING)) ? "Router" : null;
			Long typeId = type == null ? null : AssetUtil.getInstance().getComponentTypeId(type, true);
			if (typeId == null) {
				logger.log(Level.INFO, "{0} answers SNMP but is no known network device type ({1})", new Object[] {host, objectId});
				// Returns without trying the remaining credentials, since this one already
				// answered.
				return false;
			}
			JSONObject resources = new JSONObject();
			// Falls back to the host name when sysName was not answered.
			resources.put("SYSNAME", sys.getOrDefault(SYS_NAME, host));
			resources.put("IPADDRESSES", InetAddress.getByName(host).getHostAddress());
			putIfPresent(resources, "DESCRIPTION", sys.get(SYS_DESCR));
			putIfPresent(resources, "LOCATION", sys.get(SYS_LOCATION));
			putIfPresent(resources, "UPTIME", sys.get(SYS_UPTIME));
			JSONObject snmpJson = new JSONObject();
			snmpJson.put("Resources", resources);
			snmpJson.put("NetworkInfo", new JSONObject().put("IPADDRESS", resources.get("IPADDRESSES")));
			JSONObject specialParams = new JSONObject();
			specialParams.put("Device_Name", host);
			specialParams.put("Component_Type_Id", typeId);
			if (siteId != null) {
				// The caller's props map is changed here, and the same map is passed on to
				// handleSnmpScan.
				props.put("siteId", siteId);
			}
			ScanDataAPIHandler.getInstance().handleSnmpScan(disObj, snmpJson, specialParams, props);
			if (cred.getProperty("CREDENTIALID") != null) {
				disObj.setScannedCredential(Long.parseLong(cred.getProperty("CREDENTIALID")));
			}
			// True only when the scan handler left a device id on disObj.
			return disObj.getDeviceId() != null;
		}
		return false;
	}

	private static boolean isPositive(String value)
	{
		// A missing or non-numeric count counts as not positive, so the device is not taken for a
		// switch.
		return value != null && value.matches("\\d+") && Long.parseLong(value) > 0;
	}

	private static void putIfPresent(JSONObject json, String key, String value)
	{
		if (value != null && value.length() > 0) {
			json.put(key, value);
		}
	}

	/**
	 * One GET request (v2c, then v1 when v2c gets no answer). The answered OIDs with their values;
	 * empty when the node does not answer or reports an error.
	 */
	private HashMap<String, String> get(String host, Properties cred, String... oids) throws Exception
	{
		// Credential values that are not plain digits fall back to 161, 5 seconds and 1 retry.
		int port = number(cred.getProperty("SNMP_PORT"), 161);
		int timeout = number(cred.getProperty("SNMP_TIMEOUT"), 5);
		int retries = number(cred.getProperty("SNMP_RETRIES"), 1);
		String community = cred.getProperty("SNMP_COMMUNITY", "public");
		InetAddress address = InetAddress.getByName(host);
		// The version field 1 is v2c and 0 is v1; v1 is tried only after every v2c attempt times
		// out.
		for (int version = 1; version >= 0; version--) {
			ByteArrayOutputStream binds = new ByteArrayOutputStream();
			for (String oid : oids) {
				// Each varbind is a SEQUENCE of the OID and a NULL (05 00), since a GET carries no
				// values.
				binds.write(tlv(0x30, concat(encodeOid(oid), new byte[] {0x05, 0x00})));
			}
			// Masking to 31 bits keeps the request id non-negative.
			int requestId = (int) (System.nanoTime() & 0x7fffffff);
			// Tag 0xA0 is GetRequest, holding the request id, error status 0, error index 0 and
			// the varbind list.
			byte[] pdu = tlv(0xA0, concat(integer(requestId), integer(0), integer(0), tlv(0x30, binds.toByteArray())));
			// The message is a SEQUENCE of the version, the community as an OCTET STRING (0x04)
			// and the PDU.
			byte[] message = tlv(0x30, concat(integer(version), tlv(0x04, community.getBytes(StandardCharsets.UTF_8)), pdu));
			try (DatagramSocket socket = new DatagramSocket()) {
				// Values under 1000 are taken as seconds and others as milliseconds: the default 5
				// becomes 5000 ms.
				socket.setSoTimeout(timeout < 1000 ? timeout * 1000 : timeout);
				// With retries 1 the message is sent twice per version, so a silent host costs
				// four timeouts (20 s by default).
				for (int attempt = 0; attempt <= retries; attempt++) {
					socket.send(new DatagramPacket(message, message.length, address, port));
					try {
						byte[] buf = new byte[65535];
						DatagramPacket reply = new DatagramPacket(buf, buf.length);
						socket.receive(reply);
						// Parses the first datagram that arrives on this socket.
						return new Response(buf).values();
					}
					catch (SocketTimeoutException e) {
						logger.log(Level.FINE, "No SNMP answer from {0}", host);
					}
				}
			}
		}
		return new HashMap<String, String>();
	}

	private static int number(String value, int defaultValue)
	{
		// Only plain digits parse; "5s" or null gives defaultValue.
		return value != null && value.matches("\\d+") ? Integer.parseInt(value) : defaultValue;
	}

	private static byte[] tlv(int tag, byte[] value)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(tag);
		// Lengths under 128 take one byte. Longer ones use 0x82 plus two bytes, which covers
		// lengths up to 65535: 300 becomes 82 01 2C.
		if (value.length < 128) {
			out.write(value.length);
		}
		else {
			out.write(0x82);
			out.write(value.length >> 8);
			out.write(value.length & 255);
		}
		out.write(value, 0, value.length);
		return out.toByteArray();
	}

	private static byte[] concat(byte[]... parts)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			out.write(part, 0, part.length);
		}
		return out.toByteArray();
	}

	private static byte[] integer(long value)
	{
		// toByteArray gives the minimal two's-complement bytes BER expects: 0 encodes as 02 01 00
		// and 128 as 02 02 00 80.
		return tlv(0x02, BigInteger.valueOf(value).toByteArray());
	}

	private static byte[] encodeOid(String oid)
	{
		String[] parts = oid.split("\\.");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The first two arcs share one byte, 40*a+b, so "1.3" gives 43.
		out.write(40 * Integer.parseInt(parts[0]) + Integer.parseInt(parts[1]));
		for (int i = 2; i < parts.length; i++) {
			long value = Long.parseLong(parts[i]);
			// Later arcs go out in base-128 with 0x80 set on every group but the last. 8072 gives
			// BF 08, and Math.max makes arc 0 a single 00 byte.
			for (int s = (63 - Long.numberOfLeadingZeros(Math.max(value, 1))) / 7 * 7; s > 0; s -= 7) {
				out.write((int) ((value >> s) & 0x7f) | 0x80);
			}
			out.write((int) (value & 0x7f));
		}
		return tlv(0x06, out.toByteArray());
	}

	/** Reads a GetResponse message. */
	private static class Response
	{
		private final byte[] data;
		private int pos = 0;

		Response(byte[] data)
		{
			this.data = data;
		}

		// {tag, length}; the position moves to the value
		private int[] header()
		{
			int tag = data[pos++] & 255;
			// A length byte above 127 gives, in its low 7 bits, the count of length bytes that
			// follow.
			int len = data[pos++] & 255;
			if (len > 127) {
				int n = len & 127;
				len = 0;
				for (int i = 0; i < n; i++) {
					len = (len << 8) | (data[pos++] & 255);
				}
			}
			return new int[] {tag, len};
		}

		private byte[] value(int len)
		{
			byte[] value = new byte[len];
			System.arraycopy(data, pos, value, 0, len);
			pos += len;
			return value;
		}

		HashMap<String, String> values()
		{
			HashMap<String, String> values = new HashMap<String, String>();
			// Steps through the outer SEQUENCE, version, community, PDU header, request id, error
			// status and error index to reach the varbind list, whose length marks end.
			header();
			value(header()[1]);
			value(header()[1]);
			header();
			value(header()[1]);
			int errorStatus = new BigInteger(value(header()[1])).intValue();
			value(header()[1]);
			int end = pos + header()[1];
			// A non-zero error status, such as a v1 agent lacking an OID, yields an empty map.
			if (errorStatus != 0) {
				return values;
			}
			while (pos < end) {
				header();
				String oid = decodeOid(value(header()[1]));
				int[] h = header();
				byte[] raw = value(h[1]);
				// Values of other tags decode to null and are left out, so v2c noSuchObject and
				// noSuchInstance answers add nothing.
				String text = decode(h[0], raw);
				if (text != null) {
					values.put(oid, text);
				}
			}
			return values;
		}

		private static String decode(int tag, byte[] raw)
		{
			switch (tag) {
				case 0x02:
					// INTEGER is signed, while Counter32, Gauge32, TimeTicks and Counter64 are
					// read as unsigned.
					return new BigInteger(raw).toString();
				case 0x41:
				case 0x42:
				case 0x43:
				case 0x46:
					return new BigInteger(1, raw).toString();
				case 0x04:
					String text = new String(raw, StandardCharsets.UTF_8);
					// Printable text is returned trimmed; anything else becomes upper-case hex,
					// two digits per byte, so 0A 1B gives "0A1B".
					return text.matches("[\\p{Print}\\s]*") ? text.trim() : String.format("%0" + raw.length * 2 + "X", new BigInteger(1, raw));
				case 0x06:
					return decodeOid(raw);
				case 0x40:
					// IpAddress is four bytes printed as dotted decimal.
					return (raw[0] & 255) + "." + (raw[1] & 255) + "." + (raw[2] & 255) + "." + (raw[3] & 255);
				default:
					return null;
			}
		}

		private static String decodeOid(byte[] raw)
		{
			StringBuilder oid = new StringBuilder();
			// The first byte splits back into two arcs: 43 gives 1.3.
			oid.append((raw[0] & 255) / 40).append('.').append((raw[0] & 255) % 40);
			long value = 0;
			for (int i = 1; i < raw.length; i++) {
				value = (value << 7) | (raw[i] & 0x7f);
				// An arc ends at a byte without 0x80, after its 7-bit groups are accumulated: BF
				// 08 gives 8072.
				if ((raw[i] & 0x80) == 0) {
					oid.append('.').append(value);
					value = 0;
				}
			}
			return oid.toString();
		}
	}
}
