/*
 * Checks whether a TCP port can be bound on the loopback address by opening and at once closing a
 * server socket there.
 */
package com.adventnet.servicedesk.server.utils;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.logging.Logger;

/**
 * Whether a port on this machine is free to listen on.
 */
public class PortCheckerUtil
{
	private static final Logger LOGGER = Logger.getLogger(PortCheckerUtil.class.getName());
	private static final PortCheckerUtil INSTANCE = new PortCheckerUtil();

	public static PortCheckerUtil getInstance()
	{
		return INSTANCE;
	}

	/** True when nothing listens on the port yet. */
	public boolean checkPortAvailability(Integer port)
	{
		try(ServerSocket socket = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1")))
		{
			socket.setReuseAddress(true);
			return true;
		}
		catch(Exception e)
		{
			LOGGER.info("Port " + port + " is in use");
			return false;
		}
	}
}
