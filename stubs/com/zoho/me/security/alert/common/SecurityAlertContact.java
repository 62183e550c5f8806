// Stand-in for the security-alert client: keeps in memory the contact-refresh schedule that init sets up (no alert server is reached).
package com.zoho.me.security.alert.common;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SecurityAlertContact
{
	private static final Logger LOGGER = Logger.getLogger(SecurityAlertContact.class.getName());
	/** When the contact list is next refreshed; null before init. */
	private static volatile Long nextRefresh;

	/** Sets up the daily contact refresh; with refreshNow the first refresh is due at once. */
	public void init(boolean refreshNow)
	{
		long now = System.currentTimeMillis();
		nextRefresh = refreshNow ? now : now + 24L * 60 * 60 * 1000;
		LOGGER.log(Level.INFO, "Security alert contact refresh scheduled for {0}", new java.util.Date(nextRefresh));
	}
}
