/*
 * Logs at SEVERE, then ends the JVM with exit status 1 on a separate ServerShutdown thread; the
 * one instance comes from the synchronized getInstance, created on the first call.
 */
package com.adventnet.servicedesk.task;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stops the server when it must not go on running (an expired licence, a failed restore, a
 * corrupted or mismatched installation).
 */
public class LicenseExpire
{
	private static final Logger LOGGER = Logger.getLogger(LicenseExpire.class.getName());
	private static LicenseExpire instance = null;

	public static synchronized LicenseExpire getInstance()
	{
		if (instance == null) {
			instance = new LicenseExpire();
		}
		return instance;
	}

	// The caller's own failure is logged first; the process then exits
	public void invokeShutDown()
	{
		LOGGER.log(Level.SEVERE, "Server shutdown invoked");
		// invokeShutDown returns as soon as this thread starts, and the exit itself runs on that
		// thread, so the caller is not held inside System.exit.
		Thread shutdown = new Thread(() -> System.exit(1), "ServerShutdown");
		shutdown.start();
	}
}
