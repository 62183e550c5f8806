package com.adventnet.servicedesk.utils;

public class AEApprovalReminderUtil
{
	private static final AEApprovalReminderUtil INSTANCE = new AEApprovalReminderUtil();

	public static AEApprovalReminderUtil getInstance()
	{
		return INSTANCE;
	}
}
