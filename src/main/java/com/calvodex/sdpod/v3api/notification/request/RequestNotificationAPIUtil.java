/*
 * Keeps one lazily created RequestNotificationAPIUtil. getInstance is synchronized so that
 * concurrent first calls cannot create two instances; all behaviour comes from
 * NotificationV3APIUtil.
 */
package com.calvodex.sdpod.v3api.notification.request;

import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;

/** Notification handling of the request module (NotificationV3APIUtil.getInstance("request...") returns it). */
public class RequestNotificationAPIUtil extends NotificationV3APIUtil
{
	private static RequestNotificationAPIUtil instance;

	public static synchronized RequestNotificationAPIUtil getInstance() {
		if (instance == null) {
			instance = new RequestNotificationAPIUtil();
		}
		return instance;
	}
}
