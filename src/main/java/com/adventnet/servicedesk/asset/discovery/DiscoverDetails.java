/*
 * Holds one discovery time, set in the constructor and never changed afterwards.
 */
package com.adventnet.servicedesk.asset.discovery;

/**
 * When a discovery happened that changed what software a device has.
 */
public class DiscoverDetails
{
	private final long discoverTime;

	public DiscoverDetails(long discoverTime)
	{
		this.discoverTime = discoverTime;
	}
}
