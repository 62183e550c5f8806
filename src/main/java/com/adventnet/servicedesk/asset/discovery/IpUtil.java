/*
 * Converts IPv4 addresses between dotted text and a long holding the unsigned 32-bit value;
 * getNetAddr chains the parse, a bitwise AND and the format.
 */
package com.adventnet.servicedesk.asset.discovery;

/**
 * IPv4 address arithmetic: dotted addresses to and from their unsigned 32-bit value.
 */
public class IpUtil
{
	// "10.0.1.5" gives 167772421; anything but four parts of 0-255 throws NumberFormatException
	public static long getAddrLong(String addr)
	{
		if (addr == null) {
			throw new NumberFormatException("No IP address given");
		}
		String[] parts = addr.trim().split("\\.");
		if (parts.length != 4) {
			throw new NumberFormatException("Invalid IP address : " + addr);
		}
		long value = 0;
		for (String part : parts) {
			int octet = Integer.parseInt(part.trim());
			if (octet < 0 || octet > 255) {
				throw new NumberFormatException("Invalid IP address : " + addr);
			}
			value = (value << 8) | octet;
		}
		return value;
	}

	/**
	 * Splits the low 32 bits into four bytes, high byte first: 3232235796 gives 192.168.1.20.
	 */
	public static String convertAddr(long addr)
	{
		return ((addr >> 24) & 0xFF) + "." + ((addr >> 16) & 0xFF) + "." + ((addr >> 8) & 0xFF) + "." + (addr & 0xFF);
	}

	// An int holds the address bits; values past 127.255.255.255 come in negative
	public static String convertAddr(int addr)
	{
		// The mask drops sign extension, so -1 becomes 4294967295 and prints as 255.255.255.255.
		return convertAddr(addr & 0xFFFFFFFFL);
	}

	// The network address of ipAddress under netMask, e.g. 192.168.1.20 / 255.255.255.0 gives 192.168.1.0
	public static String getNetAddr(String ipAddress, String netMask)
	{
		return convertAddr(getAddrLong(ipAddress) & getAddrLong(netMask));
	}
}
