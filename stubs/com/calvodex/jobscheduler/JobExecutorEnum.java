// Stand-in for the outside library class com.calvodex.jobscheduler.JobExecutorEnum.
package com.calvodex.jobscheduler;

public class JobExecutorEnum
{
}
