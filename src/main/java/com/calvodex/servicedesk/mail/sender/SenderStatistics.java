/*
 * Keeps per-helpdesk sent and failed counters that OutgoingMail increments and logStats reports
 * and resets; a null helpdesk id is counted under key -1.
 */
package com.calvodex.servicedesk.mail.sender;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Counts of mails sent and failed per helpdesk since they were last logged.
 */
public class SenderStatistics
{
	private static final Logger logger = Logger.getLogger(SenderStatistics.class.getName());
	/**
	 * Each value holds two counters: index 0 counts sent mails, index 1 failures.
	 */
	private static final ConcurrentHashMap<Long, AtomicLong[]> STATS = new ConcurrentHashMap<Long, AtomicLong[]>();

	public static void recordSent(Long helpdeskId)
	{
		counters(helpdeskId)[0].incrementAndGet();
	}

	public static void recordFailure(Long helpdeskId)
	{
		counters(helpdeskId)[1].incrementAndGet();
	}

	/** Logs the helpdesk's counts and starts counting afresh. */
	public static void logStats(Long helpdeskId)
	{
		AtomicLong[] counters = counters(helpdeskId);
		// Each counter is read and zeroed in one atomic step, so an increment arriving meanwhile
		// lands in the next report instead of being lost.
		long sent = counters[0].getAndSet(0);
		long failed = counters[1].getAndSet(0);
		logger.log(Level.INFO, "Mail sending stats for helpdesk {0} : sent {1}, failed {2}", new Object[]{helpdeskId, sent, failed});
	}

	private static AtomicLong[] counters(Long helpdeskId)
	{
		// computeIfAbsent creates the pair once, so concurrent first calls for a helpdesk share
		// the same counters.
		return STATS.computeIfAbsent(helpdeskId == null ? -1L : helpdeskId, id -> new AtomicLong[]{new AtomicLong(), new AtomicLong()});
	}
}
