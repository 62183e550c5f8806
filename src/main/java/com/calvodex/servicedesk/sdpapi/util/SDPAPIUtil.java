/*
 * Reads and writes flags of the SDP_API GlobalConfig category through GlobalConfigUtil, with
 * "false" as the default for both the mobile-apps flag and the close-confirmation flag.
 */
package com.calvodex.servicedesk.sdpapi.util;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.common.util.CommonAPIUtil;

/**
 * Settings of the older (XML) API and its mobile clients, kept in GlobalConfig under SDP_API.
 */
public class SDPAPIUtil extends CommonAPIUtil
{
	private static final String CATEGORY = "SDP_API";
	private static SDPAPIUtil instance = null;

	public static synchronized SDPAPIUtil getInstance()
	{
		if (instance == null) {
			instance = new SDPAPIUtil();
		}
		return instance;
	}

	/** Whether requesters may use the mobile apps (off unless allowed). */
	public Boolean getAllowMobileAppsForRequester() throws Exception
	{
		// Boolean.valueOf gives true only for "true" in any case, so an unexpected stored value
		// reads as off.
		return Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("Allow_Mobile_Apps_For_Requester", CATEGORY, "false"));
	}

	public void setAllowMobileAppsForRequester(String allowed) throws Exception
	{
		// Normalises the input before storing: "TRUE" is saved as "true", and null or any other
		// text as "false".
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("Allow_Mobile_Apps_For_Requester", CATEGORY, String.valueOf(Boolean.parseBoolean(allowed)));
	}

	/** Whether closing a request asks for a closing comment (Close_Confirmation, off unless enabled). */
	public boolean isCloseConfirmationEnabled() throws Exception
	{
		return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("Close_Confirmation", CATEGORY, "false"));
	}
}
