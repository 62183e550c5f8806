/*
 * Registers a domain or network scan under its audit token as soon as it is built. On startScan it
 * creates the progress counter and starts one worker thread over the chosen objects. A network id
 * set before startScan selects the network discovery thread; otherwise the domain discovery thread
 * runs with the scan type, domain id and dcAPIKey. Both threads get the site, the user id and the
 * current user credential.
 */
package com.adventnet.servicedesk.asset.discovery;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.servicedesk.asset.util.DiscoveryUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;

/**
 * Starts one domain, OU, group or network scan: registers its audit token when built, then runs
 * the discovery thread for the chosen objects.
 */
public class DomainScanner
{
	private static final Logger LOGGER = Logger.getLogger(DomainScanner.class.getName());

	private final String[] scanObjects;
	private final String scanType;
	private String domainId;
	private final String site;
	private final String auditToken;
	private final Long userId;
	private Long auditId = null;
	private Long networkId = null;
	private String dcAPIKey = null;

	public DomainScanner(String[] scanObjects, String scanType, String domainId, String site, String auditToken, Long userId)
	{
		this.scanObjects = scanObjects;
		this.scanType = scanType;
		this.domainId = domainId;
		this.site = site;
		this.auditToken = auditToken;
		this.userId = userId;
		try {
			// Tokens starting with "NETWORK_" register as a network scan, all others as a domain
			// scan.
			String typeName = auditToken.startsWith("NETWORK_") ? "Network scan" : "Domain scan";
			// A blank or "-1" site registers with no site. A non-numeric site throws, leaving
			// auditId null, though startScan still runs the scan.
			Long siteId = (site == null || "".equals(site.trim()) || "-1".equals(site.trim())) ? null : Long.valueOf(site.trim());
			auditId = DiscoveryUtil.getInstance().registerAuditToken(auditToken, NodeDiscovery.getInstance().getDiscoveryTypeConstant(typeName), typeName + " initiated", siteId);
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Unable to register the scan " + auditToken, e);
		}
	}

	public Long getAuditId()
	{
		return auditId;
	}

	/**
	 * Stored as text, the form DomainDiscovery receives.
	 */
	public void setDomainId(long domainId)
	{
		this.domainId = String.valueOf(domainId);
	}

	public void setNetworkId(long networkId)
	{
		this.networkId = networkId;
	}

	public void setDCAPIKey(String dcAPIKey)
	{
		this.dcAPIKey = dcAPIKey;
	}

	// The counter is kept in the session under the scan key so the progress page can read it, and
	// the scan is marked as running
	public ScanCountUpdater getCounter(HttpSession session) throws Exception
	{
		ScanCountUpdater scu = new ScanCountUpdater(auditToken, auditId);
		if (session != null) {
			session.setAttribute(auditToken, scu);
		}
		CommonAssetUtil.getInstance().addRunningScanDetail(auditToken, String.valueOf(System.currentTimeMillis()));
		return scu;
	}

	public void startScan(HttpSession session)
	{
		// Built before the try so errors can still be reported if getCounter fails. When
		// getCounter succeeds its counter, the one stored in the session, replaces this one and
		// receives later errors.
		ScanCountUpdater scu = new ScanCountUpdater(auditToken, auditId);
		try {
			scu = getCounter(session);
			Thread worker;
			if (networkId != null) {
				worker = new NetworkDiscoveryThread(scanObjects, scu, auditToken, site, networkId, userId, AuthUtil.getUserCredential());
			}
			else {
				worker = new DomainDiscovery(scanObjects, scu, scanType, domainId, auditToken, site, dcAPIKey, userId, AuthUtil.getUserCredential());
			}
			worker.start();
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Unable to start the scan " + auditToken, e);
			scu.updateErrors(e.getMessage());
		}
	}
}
