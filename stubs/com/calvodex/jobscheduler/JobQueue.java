// Stand-in for the job scheduler's queue: holds submitted one-time jobs in memory until the JobScheduler worker runs them.
package com.calvodex.jobscheduler;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class JobQueue
{
	static final BlockingQueue<Object[]> JOBS = new LinkedBlockingQueue<>();

	public static void addOneTimeJobToQueue(JobInput input, JobInputObjectStore store, JobExecutorEnum executor)
	{
		JOBS.add(new Object[]{input, executor});
	}
}
