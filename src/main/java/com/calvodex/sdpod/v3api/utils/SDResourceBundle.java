/*
 * Looks up localized messages for the calling user: every call builds a fresh bundle for the
 * current user id and then reads the key, filling in the arguments when they are given.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * Static access to the i18n messages in the current user's language, through
 * com.adventnet.servicedesk.utils.SDResourceBundle.
 */
public class SDResourceBundle {

	public static String getI18nMsg(String key) throws Exception {
		return new com.adventnet.servicedesk.utils.SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString(key);
	}

	public static String getI18nMsg(String key, Object[] args) throws Exception {
		return new com.adventnet.servicedesk.utils.SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString(key, args);
	}
}
