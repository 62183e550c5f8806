// Stand-in for the outside library class com.calvodex.jobscheduler.JobSchedulerUtil.
package com.calvodex.jobscheduler;

public class JobSchedulerUtil
{
}
