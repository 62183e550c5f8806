// Stand-in for the auto-upgrade client: auto-upgrade is off on this machine (no upgrade server), so no update is pending and no banner shows.
package com.calvodex.au;

import com.adventnet.servicedesk.server.utils.SDDataManager;

public class SDAutoUpgradeUtil
{
	private static final SDAutoUpgradeUtil INSTANCE = new SDAutoUpgradeUtil();
	/** Set when an upgrade has been downloaded and waits for a restart; nothing downloads here. */
	private volatile String downloadedBuild;
	private volatile boolean enabled;
	/** Time of the last successful contact with the upgrade server; none here. */
	private volatile Long lastServerContact;

	public static SDAutoUpgradeUtil getInstance()
	{
		return INSTANCE;
	}

	public boolean isAUEnabled()
	{
		return enabled;
	}

	/** Users are told about a downloaded upgrade. */
	public boolean showAUNotifyUserBanner()
	{
		return enabled && downloadedBuild != null;
	}

	/** Auto-upgrade that is on but has reached no upgrade server yet asks to check the network. */
	public boolean showNetworkConnectivityBanner()
	{
		return enabled && lastServerContact == null;
	}

	/** The restart message for a downloaded upgrade; empty when none waits. */
	public String updateAndRestartBannerContent()
	{
		return downloadedBuild == null ? "" : "Build " + downloadedBuild + " is downloaded. Restart the server to complete the upgrade.";
	}

	public String getCurrentBuildNumber()
	{
		return SDDataManager.getInstance().getBuildNumber();
	}
}
