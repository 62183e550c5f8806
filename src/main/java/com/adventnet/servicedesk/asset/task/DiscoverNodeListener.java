/*
 * Keeps the ScanCountUpdater passed to its constructor in a final field that cannot be replaced
 * later.
 */
package com.adventnet.servicedesk.asset.task;

import com.adventnet.servicedesk.asset.discovery.ScanCountUpdater;

/**
 * Handed to each device scan task of a domain or network scan, so the tasks report to the
 * scan's counter.
 */
public class DiscoverNodeListener
{
	private final ScanCountUpdater scu;

	public DiscoverNodeListener(ScanCountUpdater scu)
	{
		this.scu = scu;
	}
}
