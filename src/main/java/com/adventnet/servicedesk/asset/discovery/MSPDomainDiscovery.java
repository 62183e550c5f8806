/*
 * One public static field holds the account id; it stays null until some caller sets it.
 */
package com.adventnet.servicedesk.asset.discovery;

/**
 * Domain discovery for a service provider: the account whose domains are being scanned, set on
 * the scan thread before the endpoint-management key of that account is looked up.
 */
public class MSPDomainDiscovery
{
	public static String accid = null;
}
