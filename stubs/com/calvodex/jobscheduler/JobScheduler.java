// Stand-in for the outside library class com.calvodex.jobscheduler.JobScheduler.
package com.calvodex.jobscheduler;

public class JobScheduler
{
}
