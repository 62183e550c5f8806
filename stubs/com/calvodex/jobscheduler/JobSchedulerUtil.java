// Stand-in for the job scheduler's helper: the worker may start when none runs yet.
package com.calvodex.jobscheduler;

public class JobSchedulerUtil
{
	public static boolean isJobSchedulerEnabledToStart()
	{
		return !JobScheduler.RUNNING.get();
	}
}
