/*
 * Suspends or reinstates a scheduled report's task instance by setting its admin status on the
 * scheduler that AdminUtil holds.
 */
package com.adventnet.servicedesk.reports.action;

import com.adventnet.servicedesk.admin.util.AdminUtil;

/**
 * Scheduled reports run as task instances; suspending one stops its runs until it is reinstated.
 */
public class ReportRequestScheduler
{
	private static final int ENABLED = 3;
	private static final int SUSPENDED = 4;

	// suspend true suspends the scheduled report's task instance, false reinstates it
	public void changeScheduleStatus(Long taskInstanceId, Boolean suspend) throws Exception
	{
		// Only Boolean.TRUE suspends; null or false sets ENABLED, so a missing flag reinstates the
		// task.
		AdminUtil.getInstance().getScheduler().setTaskInputAdminStatus(taskInstanceId, Boolean.TRUE.equals(suspend) ? SUSPENDED : ENABLED);
	}
}
