// Stand-in for the reports-integration framework: reads its messages from ApplicationResources; has no mail server, so notifications are only logged.
package com.calvodex.zrmeinteg.framework;

import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ZRMEFrameWorkHandler
{
	private static final Logger LOGGER = Logger.getLogger(ZRMEFrameWorkHandler.class.getName());
	private static final ZRMEFrameWorkHandler INSTANCE = new ZRMEFrameWorkHandler();

	public static ZRMEFrameWorkHandler getZRMEFrameWorkIMPL()
	{
		return INSTANCE;
	}

	/** The message for the key; the key itself when the bundle lacks it. */
	public String getResourceBuldleString(String key)
	{
		try
		{
			return ResourceBundle.getBundle("ApplicationResources").getString(key);
		}
		catch(MissingResourceException e)
		{
			return key;
		}
	}

	public void sendMailNotification(String toAddress, String subject, String message, boolean isHtml, boolean toAdmins)
	{
		LOGGER.log(Level.WARNING, "Reports integration mail to {0} not sent (no mail server): {1}", new Object[]{toAddress, subject});
	}
}
