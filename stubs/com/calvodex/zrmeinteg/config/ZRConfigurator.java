// Stand-in for the reports-integration setup helper: its banners ask a configured integration to finish OAuth and the request/asset data sync.
package com.calvodex.zrmeinteg.config;

public class ZRConfigurator
{
	private static final ZRConfigurator INSTANCE = new ZRConfigurator();

	public static ZRConfigurator getInstance()
	{
		return INSTANCE;
	}

	public boolean showOAUTHAABanner()
	{
		return pending("OAUTH_TOKEN");
	}

	public boolean showRequestAABanner()
	{
		return pending("REQUEST_SYNC_TIME");
	}

	public boolean showAssetAABanner()
	{
		return pending("ASSET_SYNC_TIME");
	}

	private static boolean pending(String detail)
	{
		return ConfigurationInterface.getConfigDetails("DBID") != null && ConfigurationInterface.getConfigDetails(detail) == null;
	}
}
