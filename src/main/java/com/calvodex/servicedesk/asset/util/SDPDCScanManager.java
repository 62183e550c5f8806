/*
 * Breaks a scan's device identifiers into fixed-size SDPDCScanBundle objects at construction and
 * then drives them as a group. handleDCManagedScan launches DC scans for connected bundles and
 * closes out excluded and scan-disabled devices. handleDomainScan does the same and then closes
 * devices that were not found through DC. The get methods gather each bundle's leftovers into one
 * list for the caller, in bundle order.
 */
package com.calvodex.servicedesk.asset.util;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Splits the devices of one scan (names or IP addresses) into SDPDCScanBundles of at most
 * BUNDLE_SIZE each and runs them: devices DC manages are scanned through DC, the others are left
 * to the caller (network and group scans) or closed as agent-not-installed (domain scan).
 */
public class SDPDCScanManager
{
	private static final Logger logger = Logger.getLogger(SDPDCScanManager.class.getName());
	/**
	 * Upper bound on identifiers per bundle: 250 identifiers become bundles of 100, 100 and 50,
	 * and an empty list gives no bundles at all.
	 */
	private static final int BUNDLE_SIZE = 100;

	private final List<SDPDCScanBundle> bundles = new ArrayList<SDPDCScanBundle>();
	/**
	 * Null is taken as false, so DC scans run only when readiness was passed as true.
	 */
	private final boolean isDCReady;

	public SDPDCScanManager(List<?> identifierList, String scanType, String identifierType, String auditToken, String domName, Long siteId, Long domainId, Long networkId, Boolean isAgentScan, Boolean isDCReady, String apiKey) throws Exception
	{
		this.isDCReady = isDCReady != null && isDCReady;
		for (int from = 0; from < identifierList.size(); from += BUNDLE_SIZE) {
			// subList is only a view of the caller's list, so it is copied to keep each bundle
			// independent of later changes to that list.
			List<Object> part = new ArrayList<Object>(identifierList.subList(from, Math.min(from + BUNDLE_SIZE, identifierList.size())));
			// Each bundle receives the raw isDCReady argument, null included, not the normalized
			// field.
			bundles.add(new SDPDCScanBundle(part, scanType, identifierType, auditToken, domName, siteId, domainId, networkId, isAgentScan, isDCReady, apiKey));
		}
		logger.log(Level.INFO, "{0} : {1} device(s) in {2} bundle(s)", new Object[]{scanType, identifierList.size(), bundles.size()});
	}

	/** Scans the DC-managed devices through DC and closes the jobs of down, excluded and scan-disabled ones. */
	public void handleDCManagedScan() throws Exception
	{
		for (SDPDCScanBundle bundle : bundles) {
			// A bundle is scanned only when DC is ready and the bundle reports a connection;
			// otherwise its devices are not scanned here.
			if (isDCReady && bundle.isScanBundleConnected()) {
				bundle.launchDCScan();
				// Runs right after the launch so that devices found down in this bundle get their
				// jobs updated.
				bundle.handleJobUpdateForDownedAssets();
			}
			// Excluded and scan-disabled devices are handled even when DC is not ready or the
			// bundle is not connected.
			if (bundle.hasExcudeList()) {
				bundle.handleJobUpdateForExcludeDevice();
			}
			if (bundle.hasScanDisabledList()) {
				bundle.handleJobUpdateForScanDisabledDevice();
			}
		}
	}

	/** A domain scan goes through DC only, so devices DC does not know are closed as agent-not-installed. */
	public void handleDomainScan() throws Exception
	{
		// The DC-managed pass must come first, so that the agent-not-installed step runs after
		// each bundle has done its scan.
		handleDCManagedScan();
		for (SDPDCScanBundle bundle : bundles) {
			bundle.handleJobUpdateForAgentNotInstalledAssets();
		}
	}

	public List<SDPDCScanBundle> getAllBundles()
	{
		// Returns the internal list itself, so changes made through it affect later handle calls.
		return bundles;
	}

	public ArrayList<String> getExcludeList()
	{
		ArrayList<String> list = new ArrayList<String>();
		for (SDPDCScanBundle bundle : bundles) {
			list.addAll(bundle.getExcludeList());
		}
		return list;
	}

	public ArrayList<String> getScanDisabledList()
	{
		ArrayList<String> list = new ArrayList<String>();
		for (SDPDCScanBundle bundle : bundles) {
			list.addAll(bundle.getScanDisabledList());
		}
		return list;
	}

	/**
	 * Devices left for the caller to scan some other way, gathered from all bundles.
	 */
	public ArrayList<Object> getNonDCAssets()
	{
		ArrayList<Object> list = new ArrayList<Object>();
		for (SDPDCScanBundle bundle : bundles) {
			list.addAll(bundle.getNonDCAssets());
		}
		return list;
	}
}
