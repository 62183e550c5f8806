/*
 * Keeps one lazily created ProblemNotificationAPIUtil. getInstance is synchronized so that
 * concurrent first calls cannot create two instances; all behaviour comes from
 * NotificationV3APIUtil.
 */
package com.calvodex.sdpod.v3api.notification.problem;

import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;

/** Notification handling of the problem module (NotificationV3APIUtil.getInstance("problem...") returns it). */
public class ProblemNotificationAPIUtil extends NotificationV3APIUtil
{
	private static ProblemNotificationAPIUtil instance;

	public static synchronized ProblemNotificationAPIUtil getInstance() {
		if (instance == null) {
			instance = new ProblemNotificationAPIUtil();
		}
		return instance;
	}
}
