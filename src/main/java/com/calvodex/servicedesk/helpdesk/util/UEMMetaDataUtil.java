/*
 * Holds the state of the DC server integration in static volatile fields shared by all threads.
 * The notify methods change reachability and the connection status as calls to the server succeed
 * or fail, and setIsConfigured(false) clears everything known about the server. getBuildNumber
 * reads the build lazily, once per configuration, so isUEMCompatible can compare it with the
 * minimum for this build type. The logs-download details are a map guarded by its own lock.
 */
package com.calvodex.servicedesk.helpdesk.util;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.calvodex.mdh.MDHSettings;

/**
 * What the product knows about the integrated DC endpoint-management server (UEM product): whether
 * it is reachable, why not, its product name, build and editions, and the ongoing logs download.
 * The values are kept in memory and refreshed by the DC calls and the DC configuration sync task;
 * after a start the build of a configured server is read when a check first needs it.
 */
public class UEMMetaDataUtil
{
	private static final Logger logger = Logger.getLogger(UEMMetaDataUtil.class.getName());

	/** Oldest UEM build the integration works with; the asset-only build needs a newer one. */
	private static final int COMPATIBLE_BUILD_NUMBER = 113242701;
	private static final int ASSET_BUILD_COMPATIBLE_BUILD_NUMBER = 114250601;

	public enum DCConnectionStatus
	{
		DC_CONFIGURED_AND_RUNNING("The UEM product is configured and running"),
		DC_NOT_RUNNING("The UEM product server is not running or cannot be reached"),
		DC_INVALID_APIKEY("The API key configured for the UEM product is invalid"),
		DC_INVALID_PROTOCOL("The protocol configured for the UEM product does not match its server"),
		DC_INVALID_PKIX_PATH("The certificate of the UEM product server could not be validated (PKIX path)"),
		DC_SSL_HANDSHAKE_NOT_ESTABLISHED("An SSL handshake with the UEM product server could not be established");

		public final String message;

		DCConnectionStatus(String message)
		{
			this.message = message;
		}
	}

	private static volatile boolean isReachable = false;
	private static volatile boolean isConfigured = false;
	private static volatile boolean isFIPSEnabled = false;
	private static volatile DCConnectionStatus dcConnectionStatus = null;
	private static volatile String productName = "UEM Product";
	private static volatile int buildNumber = -1;
	/**
	 * Records that the lazy read was tried, so a failed or empty read is not repeated on every
	 * getBuildNumber call.
	 */
	private static volatile boolean isBuildRead = false;
	private static volatile String productEdition = null;
	private static volatile String licenseEdition = null;
	private static final HashMap<String, Object> ongoingLogsDownloadDetails = new HashMap<String, Object>();

	public static boolean getIsReachable()
	{
		return isReachable;
	}

	/** Marks the UEM server reachable; a configured server answering is running. */
	public static void notifyUEMServiceUp()
	{
		// Logging only on the change from unreachable keeps repeated successes out of the log.
		if (!isReachable) {
			logger.log(Level.INFO, "{0} service is reachable", productName);
		}
		isReachable = true;
		isConfigured = true;
		dcConnectionStatus = DCConnectionStatus.DC_CONFIGURED_AND_RUNNING;
	}

	public static void notifyUEMServiceDown(boolean isConnectivityIssue)
	{
		notifyUEMServiceDown(isConnectivityIssue, DCConnectionStatus.DC_NOT_RUNNING);
	}

	/**
	 * Marks the UEM server unreachable for the given reason. A connectivity issue (server down,
	 * handshake failure) is logged as a warning when the server was reachable until now.
	 */
	public static void notifyUEMServiceDown(boolean isConnectivityIssue, DCConnectionStatus status)
	{
		if (isReachable && isConnectivityIssue) {
			logger.log(Level.WARNING, "{0} service went down : {1}", new Object[]{productName, status});
		}
		// isConfigured is left as it is, so a configured server that is down stays configured.
		isReachable = false;
		dcConnectionStatus = status;
	}

	public static DCConnectionStatus getDcConnectionStatus()
	{
		return dcConnectionStatus;
	}

	public static void setDcConnectionStatus(DCConnectionStatus status)
	{
		dcConnectionStatus = status;
	}

	public static void setIsConfigured(boolean configured)
	{
		isConfigured = configured;
		// Clearing the build and isBuildRead lets the next getBuildNumber read the build of a
		// newly configured server.
		if (!configured) {
			isReachable = false;
			buildNumber = -1;
			isBuildRead = false;
			productEdition = null;
			licenseEdition = null;
		}
	}

	public static String getProductName()
	{
		return productName;
	}

	public static void setProductName(String name)
	{
		productName = name;
	}

	public static int getBuildNumber()
	{
		// -1 means unknown; once a read was tried, -1 is returned without asking again until
		// setIsConfigured(false).
		if (buildNumber == -1 && !isBuildRead) {
			readBuildNumber();
		}
		return buildNumber;
	}

	/** Asks a configured DC server for its build once, as saving its settings does; with none configured nothing is called. */
	private static synchronized void readBuildNumber()
	{
		// Checked again under the lock, so concurrent first callers start only one read.
		if (isBuildRead) {
			return;
		}
		// Set before the call, so a failing call still counts as the one attempt.
		isBuildRead = true;
		try {
			if (DCCommonUtil.getInstance().getDCApiKey() != null) {
				DCCommonUtil.getInstance().checkDCBuildCompatability();
			}
		}
		catch (Exception ex) {
			logger.log(Level.INFO, "Could not read the build of the UEM server : {0}", ex.getMessage());
		}
	}

	public static void setBuildNumber(int number)
	{
		buildNumber = number;
	}

	public static void setProductEdition(String edition)
	{
		productEdition = edition;
	}

	public static void setLicenseEdition(String edition)
	{
		licenseEdition = edition;
	}

	/** Free edition of the UEM product, as its product meta reported. */
	public static boolean isFreeEdition()
	{
		// Either edition reported as free, in any case, counts; null editions give false.
		return "free".equalsIgnoreCase(licenseEdition) || "free".equalsIgnoreCase(productEdition);
	}

	public static void setIsFIPSEnabled(boolean enabled)
	{
		isFIPSEnabled = enabled;
	}

	public static int getCompatibleBuildNumber()
	{
		try {
			// If the build type cannot be read, the general minimum is used.
			if (MDHSettings.getInstance().isAssetBuild()) {
				return ASSET_BUILD_COMPATIBLE_BUILD_NUMBER;
			}
		}
		catch (Exception ex) {
			logger.log(Level.INFO, "Could not read the build type : {0}", ex.getMessage());
		}
		return COMPATIBLE_BUILD_NUMBER;
	}

	public static boolean isUEMCompatible()
	{
		// An unknown build of -1 is below either minimum, so the server then counts as
		// incompatible.
		return getBuildNumber() >= getCompatibleBuildNumber();
	}

	public static HashMap<String, Object> getOngoingLogsDownloadDetails()
	{
		synchronized (ongoingLogsDownloadDetails) {
			// A copy is returned so callers can read it without holding the lock while updates go
			// on.
			return new HashMap<String, Object>(ongoingLogsDownloadDetails);
		}
	}

	public static void setOngoingLogsDownloadDetails(String key, Object value)
	{
		synchronized (ongoingLogsDownloadDetails) {
			ongoingLogsDownloadDetails.put(key, value);
		}
	}

	public static void flushOngoingLogsDownloadDetails()
	{
		synchronized (ongoingLogsDownloadDetails) {
			ongoingLogsDownloadDetails.clear();
		}
	}
}
