/*
 * Keeps one shared, thread-safe map of counts per name, reached through the single instance from
 * getInstance. stopService writes the whole map to the log at INFO and then empties it, so a later
 * call logs only what was added after the previous one.
 */
package com.calvodex.servicedesk.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Counts the browsers (by name) that used the server since it started; the counts are written to the log
 * when the service stops at shutdown.
 */
public class BrowserCountUtil
{
	private static final Logger logger = Logger.getLogger(BrowserCountUtil.class.getName());
	private static final BrowserCountUtil INSTANCE = new BrowserCountUtil();
	/**
	 * ConcurrentHashMap with AtomicLong values lets several request threads update counts at once
	 * without outside locking.
	 */
	private final Map<String, AtomicLong> counts = new ConcurrentHashMap<String, AtomicLong>();

	public static BrowserCountUtil getInstance()
	{
		return INSTANCE;
	}

	public void stopService()
	{
		// The map is logged before it is cleared; swapping these two lines would always log an
		// empty map.
		logger.log(Level.INFO, "Browser usage since start: {0}", counts);
		counts.clear();
	}
}
