// Stand-in for the job scheduler's executor kinds; each kind's executor class (a java.util.function.Consumer of the job's JSON) is named by the setting jobscheduler.executor.<KIND>.
package com.calvodex.jobscheduler;

public enum JobExecutorEnum
{
	EXTERNAL_ACTION_JOB, SYNC_RUN_THROUGH;
}
