/*
 * Records the progress of one scan under the instance lock. upDateTotalCount adds each domain's or
 * network's device count to a running total and writes that total through SDPJobManager for the
 * scan's audit id and token. upDateRequestCount and updateErrors only keep device names and error
 * texts in memory and log them. All three methods are synchronized, so reports from several
 * threads at once leave the total and the lists consistent.
 */
package com.adventnet.servicedesk.asset.discovery;

import com.calvodex.servicedesk.asset.util.SDPJobManager;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Progress of one domain or network scan: how many devices it will cover, the devices already
 * sent for scanning and the errors met. The total is kept in the scan's AuditTokens row.
 */
public class ScanCountUpdater
{
	private static final Logger LOGGER = Logger.getLogger(ScanCountUpdater.class.getName());

	private final String auditToken;
	private final Long auditId;
	private int totalCount = 0;
	private final List<String> requested = new ArrayList<String>();
	private final List<String> errors = new ArrayList<String>();

	public ScanCountUpdater(String auditToken, Long auditId)
	{
		this.auditToken = auditToken;
		this.auditId = auditId;
	}

	// Each scanned domain or network adds its device count
	public synchronized void upDateTotalCount(int count)
	{
		// The cumulative total, not the increment, is handed on, so each write carries every count
		// added so far. A failed write is only logged and does not undo the in-memory addition.
		totalCount += count;
		try {
			SDPJobManager.updateTotalCountForAuditTokens((long) totalCount, auditId, auditToken);
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Unable to update the device count of scan " + auditToken, e);
		}
	}

	public synchronized void upDateRequestCount(String deviceName)
	{
		requested.add(deviceName);
		// Logs the devices sent so far against the current total, e.g. "3 of 10". The total may
		// still grow while other domains or networks are being counted.
		LOGGER.log(Level.FINE, "Scan {0}: {1} of {2} devices sent", new Object[]{auditToken, requested.size(), totalCount});
	}

	public synchronized void updateErrors(String error)
	{
		errors.add(error);
		LOGGER.log(Level.INFO, "Scan {0}: {1}", new Object[]{auditToken, error});
	}
}
